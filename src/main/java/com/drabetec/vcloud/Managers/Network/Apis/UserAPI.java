/*
 * Fetches the signed-in user's service addresses and profile from the front end and parses them
 * with GsonManager. The result is kept in AppDelegate for the running app and saved through
 * AppPrefManager, then a boolean goes to the listener.
 */
package com.drabetec.vcloud.Managers.Network.Apis;

import com.drabetec.vcloud.Managers.AppDelegate;
import com.drabetec.vcloud.Managers.AppPrefManager;
import com.drabetec.vcloud.Managers.GsonManager;
import com.drabetec.vcloud.Managers.Network.APIManager;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetResponseListener;
import com.drabetec.vcloud.Managers.Network.Listeners.OnRequestStatusListener;
import com.drabetec.vcloud.Models.MAuthInfoResult;
import com.drabetec.vcloud.Models.MUser;

public class UserAPI {

    public static void getAuthInfo(final OnRequestStatusListener listener) {
        APIManager.frontEndApi(APIManager.GET, "UserSystem/user/getauthinfo", null, new OnGetResponseListener() {
            @Override
            public void onGetResponse(boolean success, String response, int errorCode) {
                // A failed request, unreadable JSON or an answer without authInfo all count as not
                // found. In that case the earlier AppDelegate and saved values stay as they were.
                MAuthInfoResult result = success ? GsonManager.parse(response, MAuthInfoResult.class) : null;
                boolean found = result != null && result.authInfo != null;
                if (found) {
                    AppDelegate.getAppDelegate().authInfo = result.authInfo;
                    AppPrefManager.saveAuthData(result.authInfo);
                }
                // The listener is called without a null check, so this caller must pass one.
                listener.onGetResponse(found);
            }
        });
    }

    /**
     * An answer that is not a user leaves AppDelegate.user null; the caller tells that case apart.
     */
    public static void getUserInfo(final OnRequestStatusListener listener) {
        APIManager.frontEndApi(APIManager.GET, "UserSystem/user/getuserinfo", null, new OnGetResponseListener() {
            @Override
            public void onGetResponse(boolean success, String response, int errorCode) {
                if (success) {
                    MUser user = GsonManager.parse(response, MUser.class);
                    // Set on every successful request, even to null when the body is not a user,
                    // so an earlier user is cleared. The saved copy is written only for a parsed
                    // user.
                    AppDelegate.getAppDelegate().user = user;
                    if (user != null) {
                        AppPrefManager.saveUserData(user);
                    }
                }
                if (listener != null) {
                    // Reports whether the request succeeded, not whether a user was parsed.
                    listener.onGetResponse(success);
                }
            }
        });
    }
}
