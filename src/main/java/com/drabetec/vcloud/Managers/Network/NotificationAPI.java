/*
 * Registers or removes this device's push token with the notification service by building form
 * parameters and sending them through APIManager.notificationAPI. Both methods are synchronized on
 * the class, so parameter building and dispatch do not interleave, although the requests still
 * complete asynchronously.
 */
package com.drabetec.vcloud.Managers.Network;

import com.drabetec.vcloud.Managers.AppPrefManager;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetMBaseResultListener;
import com.drabetec.vcloud.Managers.Utils;

public class NotificationAPI {
    synchronized public static void setAccessToken(String token, OnGetMBaseResultListener resultListener) {
        RequestParams requestParams = new RequestParams();
        // A fixed platform code and Firebase flag are sent with each registration, along with the
        // user ID, app version, product and token.
        requestParams.put("platformType", 8);
        requestParams.put("firebaseEnabled", "true");
        requestParams.put("userId", AppPrefManager.getUserId());
        requestParams.put("version", Utils.getVersionName());
        requestParams.put("product", "vcloud");
        requestParams.put("token", token);
        APIManager.notificationAPI(APIManager.POST, "v1/notifications/token", requestParams, resultListener);
    }

    /**
     * Deletion identifies the registration by user ID and product only; no token value is sent.
     */
    synchronized public static void deleteAccessToken(OnGetMBaseResultListener resultListener) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("userId", AppPrefManager.getUserId());
        requestParams.put("product", "vcloud");
        APIManager.notificationAPI(APIManager.DELETE, "v1/notifications/token", requestParams, resultListener);
    }
}
