/*
 * Sends login requests. A username and password go to the login endpoint, where success means a
 * session id was found in the answer and stored. A QR code goes to the QR login endpoint, and its
 * result is passed on as is.
 */
package com.drabetec.vcloud.Managers.Network.Apis;

import com.drabetec.vcloud.Managers.AppPrefManager;
import com.drabetec.vcloud.Managers.Network.APIManager;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetMBaseResultListener;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetResponseListener;
import com.drabetec.vcloud.Managers.Network.RequestParams;
import com.drabetec.vcloud.Managers.Utils;

public class LoginAPI {

    /**
     * The login answer is a redirect that carries the session id. Without one the login failed:
     * the listener gets a message for the user and the HTTP error code.
     */
    public static void login(String username, String password, final OnGetResponseListener listener) {
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        APIManager.loginAPI(APIManager.POST, "login", params, new OnGetResponseListener() {
            @Override
            public void onGetResponse(boolean success, String response, int errorCode) {
                // A failed request is not parsed; sid stays null, which leads to the generic error
                // branch.
                String sid = success ? Utils.parseUrlAndGetSID(response) : null;
                if (sid != null && !sid.isEmpty()) {
                    // The SID is stored before the listener is told, so the listener already finds
                    // it in AppPrefManager.
                    AppPrefManager.setSID(sid);
                    listener.onGetResponse(true, response, errorCode);
                } else if (success) {
                    listener.onGetResponse(false, "Kullanıcı adı veya şifre hatalı.", errorCode);
                } else {
                    listener.onGetResponse(false, "Bir hata meydana geldi. Lütfen tekrar deneyiniz.", errorCode);
                }
            }
        });
    }

    public static void QRCodeLogin(String code, OnGetMBaseResultListener listener) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        APIManager.frontEndApi(APIManager.POST, "QRLogin/login", params, listener);
    }
}
