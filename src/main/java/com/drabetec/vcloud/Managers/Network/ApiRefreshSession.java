/*
 * Revalidates the session for MainActivity. A GET to getclock.jsp tests the current cookie; if it
 * fails, the stored username and password are used to log in again, and auth info is reloaded.
 * Work begins in the constructor, so creating an instance starts the check, with progress shown
 * until one branch ends. A failed login or auth-info load sends the user to the login screen,
 * while success calls sessionRefreshed.
 */
package com.drabetec.vcloud.Managers.Network;

import com.drabetec.vcloud.Activities.MainActivity;
import com.drabetec.vcloud.Managers.AppPrefManager;
import com.drabetec.vcloud.Managers.Network.Apis.LoginAPI;
import com.drabetec.vcloud.Managers.Network.Apis.UserAPI;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetResponseListener;
import com.drabetec.vcloud.Managers.Network.Listeners.OnRequestStatusListener;

public class ApiRefreshSession {

    public OnRequestStatusListener requestStatusListener;
    private MainActivity activity;

    public ApiRefreshSession(MainActivity activity) {
        this.activity = activity;
        activity.showProgressDialog(false);
        checkSession();
    }

    private void checkSession() {
        // Any failure of this request, not only a 401 or 412, is treated as an expired session and
        // triggers a fresh login.
        APIManager.frontEndApi(APIManager.GET, "getclock.jsp", null, new OnGetResponseListener() {
            @Override
            public void onGetResponse(boolean success, String response, int errorCode) {
                if (success) {
                    activity.dismissProgressDialog();
                } else {
                    loginUser();
                }
            }
        });
    }

    private void loginUser() {
        LoginAPI.login(AppPrefManager.getUsername(), AppPrefManager.getPassword(), new OnGetResponseListener() {
            @Override
            public void onGetResponse(boolean success, String response, int errorCode) {
                if (success) {
                    AppPrefManager.setIsUserLoggedIn(true);
                    getAuthInfoData();
                } else {
                    activity.dismissProgressDialog();
                    activity.navigateToLogin(true);
                }
            }
        });
    }

    private void getAuthInfoData() {
        UserAPI.getAuthInfo(new OnRequestStatusListener() {
            @Override
            public void onGetResponse(boolean success) {
                if (success) {
                    // User info is requested but not awaited: sessionRefreshed runs as soon as
                    // auth info succeeds, and the user-info result is discarded.
                    getUserInfoResult();
                    activity.dismissProgressDialog();
                    activity.sessionRefreshed();
                } else {
                    activity.dismissProgressDialog();
                    activity.navigateToLogin(true);
                }
            }
        });
    }

    private void getUserInfoResult() {
        UserAPI.getUserInfo(new OnRequestStatusListener() {
            @Override
            public void onGetResponse(boolean success) {
            }
        });
    }
}
