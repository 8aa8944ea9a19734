/*
 * Registers the device's Firebase push token with the app's server and unregisters it. init builds
 * a throwaway instance whose getToken asks Firebase for the instance ID asynchronously and passes
 * a successful token to sendTokenToServer. That method compares the token with the one saved in
 * preferences and calls the server only when they differ. The saved token is the state kept
 * between runs: a successful reply stores the new token, and a failed one stores an empty string
 * so the next init sends again. deinit asks the server to delete the token and ignores the reply.
 */
package com.drabetec.vcloud.Managers.FCM;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.drabetec.vcloud.Managers.AppPrefManager;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetMBaseResultListener;
import com.drabetec.vcloud.Managers.Network.NotificationAPI;
import com.drabetec.vcloud.Models.MBaseResult;

import java.util.ArrayList;

public class FCMManager {

    private FirebaseMessaging firebaseMessaging = null;
    private ArrayList<String> topics = new ArrayList<>();

    public FCMManager() {
        firebaseMessaging = FirebaseMessaging.getInstance();
    }

    public static void init() {
        FCMManager fcmManager = new FCMManager();
        fcmManager.getToken();
    }

    public static void deinit() {
        NotificationAPI.deleteAccessToken(new OnGetMBaseResultListener() {
            @Override
            public void onGetResponse(MBaseResult response) {
                // no need to ui actions
            }
        });
    }

    private void getToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // A failed task is dropped without a retry; the token is only requested again on
                // the next init.
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();
                    sendTokenToServer(token);
                }
            }
        });
    }

    private void sendTokenToServer(final String token) {
        String registeredToken = AppPrefManager.getSavedPushToken();
        // A null, empty or different saved token all mean the server may not hold this token. For
        // example, after a failed send the saved value is "", so the next call sends the token
        // again.
        if (registeredToken == null || registeredToken.isEmpty() || !registeredToken.equals(token)) {
            NotificationAPI.setAccessToken(token, new OnGetMBaseResultListener() {
                @Override
                public void onGetResponse(MBaseResult response) {
                    if (response.success)
                        AppPrefManager.setSavedPushToken(token);
                    else
                        AppPrefManager.setSavedPushToken("");
                }
            });
        }
    }
}
