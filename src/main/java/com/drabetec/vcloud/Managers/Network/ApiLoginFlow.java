/*
 * Runs one login attempt for a screen, starting in the constructor: it either validates a stored
 * SID by fetching the server time or logs in with the given credentials, then loads auth info,
 * then user info, and finally navigates onward. Each step is an asynchronous callback that starts
 * the next, so the order is checkSID or loginUser, then getAuthInfoData, getUserInfoResult and
 * processResult. Failures either show a dialog whose retry reruns the failed step, or end in
 * userCanceledLoginTry, which clears the session and, for auto-login, returns to the login screen.
 * The progress dialog stays up across the chain and is dismissed by processResult and the
 * login-failure and cancel paths.
 */
package com.drabetec.vcloud.Managers.Network;

import android.content.DialogInterface;

import com.drabetec.vcloud.Activities.BaseActivity;
import com.drabetec.vcloud.Managers.AppDelegate;
import com.drabetec.vcloud.Managers.AppPrefManager;
import com.drabetec.vcloud.Managers.GlobalVariables;
import com.drabetec.vcloud.Managers.Network.Apis.FrontEndAPI;
import com.drabetec.vcloud.Managers.Network.Apis.LoginAPI;
import com.drabetec.vcloud.Managers.Network.Apis.UserAPI;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetResponseListener;
import com.drabetec.vcloud.Managers.Network.Listeners.OnRequestStatusListener;
import com.drabetec.vcloud.Managers.Utils;
import com.drabetec.vcloud.Models.MServerTimeResult;
import com.drabetec.vcloud.R;

public class ApiLoginFlow {

    /**
     * Credentials as passed in; they are written to preferences only on a manual login with
     * rememberMe set.
     */
    private BaseActivity activity;
    private String       username;
    private String       password;
    /**
     * When true, a user-info failure or a missing user ends the flow through userCanceledLoginTry
     * instead of offering a retry.
     */
    private boolean      sessionExpired;
    /**
     * Selects the SID check at start, skips saving credentials, and makes a login failure return
     * quietly to the login screen instead of showing the server message.
     */
    private boolean      isAutoLogin;
    private boolean      rememberMe;

    public ApiLoginFlow(BaseActivity activity, String username, String password, boolean sessionExpired, boolean isAutoLogin, boolean rememberMe) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.sessionExpired = sessionExpired;
        this.isAutoLogin = isAutoLogin;
        this.rememberMe = rememberMe;

        // Both flags are reset on every attempt so an earlier username's mode does not carry over.
        // The username then sets them: for example, "vbeta.user" turns on pre-prod and
        // "user@debug" turns on debug mode.
        GlobalVariables.isDebugModeActive = false;
        GlobalVariables.isPreProd = false;

        if (username != null && username.startsWith("vbeta.")) {
            GlobalVariables.isPreProd = true;
        }
        if (username != null && username.contains("@debug")) {
            GlobalVariables.isDebugModeActive = true;
        }
        activity.showProgressDialog(false);
        // Current user data is cleared before any request. The SID check is used only for
        // auto-login with a non-empty stored SID; every other case starts with a password login.
        AppPrefManager.clearCurrentUserData();
        String sidVal = AppPrefManager.getSID();
        if (isAutoLogin && sidVal != null && !sidVal.isEmpty())
            checkSID();
        else
            loginUser();
    }

    /**
     * Confirms the stored SID by asking for the server time; a failed request, or a result whose
     * serverTime is missing or zero, falls back to a password login.
     */
    public void checkSID() {
        FrontEndAPI.getServerTimeForSID(new OnGetResponseListener() {
            @Override
            public void onGetResponse(boolean success, String response, int errorCode) {
                if (success) {
                    MServerTimeResult model = MServerTimeResult.parse(response);
                    if (model == null || model.serverTime == 0) {
                        loginUser();
                    } else {
                        // Stores local time minus server time: a local clock of 1,000,500 ms
                        // against a server time of 1,000,000 ms stores 500.
                        AppPrefManager.setServerTimeDifference(System.currentTimeMillis() - model.serverTime);
                        getAuthInfoData();
                    }
                } else {
                    loginUser();
                }
            }
        });
    }

    public void loginUser() {
        // Shown again because loginUser is also reached from checkSID's fallback, not only from
        // the constructor.
        activity.showProgressDialog(false);
        LoginAPI.login(username, password, new OnGetResponseListener() {
            @Override
            public void onGetResponse(boolean success, String response, int errorCode) {
                if (success) {
                    // For the individual app, a successful login whose redirect URL contains vlgs.
                    // is refused. Saved credentials are wiped, a notice is shown, and its OK
                    // button opens another app's store page and closes this screen. The logged-in
                    // flag is never set on this path.
                    if (AppDelegate.isVCloudIndividual() && GlobalVariables.redirectUrl != null && GlobalVariables.redirectUrl.contains("vlgs.")) {
                        AppPrefManager.setUsername(null);
                        AppPrefManager.setPassword(null);
                        Utils.showAlertWithOkay(activity, "",
                                "Vitamin içerikleri, Vitamin LGS’deki etkileşimli öğretmen anlatımları içerisindeki uygun bölümlere yerleştirilmiştir. Vitamin Cep Uygulaması'ndan " +
                                        "veya tarayıcınızdan Vitamin LGS’ye giriş yaparak etkileşimli öğretmen anlatımları içerisinden Vitamin içeriklerine ulaşabilirsiniz.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.openAppOnStore(activity, "com.drabetec.vcloud.lgs");
                                        activity.finish();
                                    }
                                });
                        return;
                    }
                    AppPrefManager.setIsUserLoggedIn(true);
                    // Credentials are written only on a manual login; an auto-login leaves the
                    // stored ones untouched.
                    if (!isAutoLogin) {
                        if (rememberMe) {
                            AppPrefManager.setUsername(username);
                            AppPrefManager.setPassword(password);
                        } else {
                            AppPrefManager.setUsername(null);
                            AppPrefManager.setPassword(null);
                        }
                    }
                    getAuthInfoData();
                } else {
                    activity.dismissProgressDialog();
                    if (AppDelegate.isVCloudIndividual()) {
                        String msg = null;
                        // In the individual app, codes 311 and 312 each get their own notice, and
                        // OK opens a store package chosen by the code before closing the screen.
                        // Any other code falls through to the generic handling below.
                        if (errorCode == 311 || errorCode == 312) {
                            if (errorCode == 311) {
                                msg = "Bu uygulama store.example sayfasından satın aldığınız bireysel ürünleri kullanmanız içindir. Okulunuza ait sisteme erişmek için lütfen mDoğa uygulamasını kullanınız.";
                            } else {
                                msg = "Bu uygulama store.example sayfasından satın aldığınız bireysel ürünleri kullanmanız içindir. Okulunuza ait sisteme erişmek için lütfen DrabetecVCloud uygulamasını kullanınız.";
                            }
                            // Captured for the click listener, which uses it to pick the store
                            // package.
                            final int finalErrorCode = errorCode;
                            Utils.showAlertWithOkay(activity, "Uyarı",
                                    msg,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Utils.openAppOnStore(activity, (finalErrorCode == 311) ? "com.dogakoleji.mdoga" : "com.drabetec.vcloud");
                                            activity.finish();
                                        }
                                    });
                        } else {
                            // A manual login shows the server response text as the error. An
                            // auto-login failure instead clears the session and returns to the
                            // login screen.
                            if (!isAutoLogin)
                                Utils.showAlertWithOkay(activity, response);
                            else
                                userCanceledLoginTry();
                        }
                    } else {
                        if (!isAutoLogin)
                            Utils.showAlertWithOkay(activity, response);
                        else
                            userCanceledLoginTry();
                    }
                }
            }
        });
    }

    /**
     * Loads auth info. On failure, a dialog lets the user retry this same step, with no limit on
     * retries, or cancel, which ends the flow.
     */
    private void getAuthInfoData() {
        UserAPI.getAuthInfo(new OnRequestStatusListener() {
            @Override
            public void onGetResponse(boolean success) {
                if (success) {
                    getUserInfoResult();
                } else {
                    Utils.showAlertWithOkay(activity,
                            R.string.app_name, R.string.error_101,
                            R.string.try_again,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getAuthInfoData();
                                }
                            }, R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    userCanceledLoginTry();
                                }
                            });
                }
            }
        });
    }

    /**
     * Loads user info. On failure, a session-expired flow ends at once, while a normal login
     * offers retry or cancel.
     */
    private void getUserInfoResult() {
        UserAPI.getUserInfo(new OnRequestStatusListener() {
            @Override
            public void onGetResponse(boolean success) {
                if (success) {
                    processResult();
                } else {
                    if (sessionExpired) {
                        userCanceledLoginTry();
                    } else {
                        Utils.showAlertWithOkay(activity,
                                R.string.app_name, R.string.error_101,
                                R.string.try_again,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getUserInfoResult();
                                    }
                                }, R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        userCanceledLoginTry();
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Ends the flow: hides progress and logs out both the app delegate and the stored preferences.
     * Only an auto-login then moves to the login screen and finishes this activity; a manual login
     * stays on the current screen.
     */
    private void userCanceledLoginTry() {
        activity.dismissProgressDialog();
        AppDelegate.getAppDelegate().logout();
        AppPrefManager.logout();
        if (isAutoLogin) {
            activity.navigateToLogin(true);
            activity.finish();
        }
    }

    /**
     * A successful user-info call can still leave user null. That case is handled like a failure,
     * and retry goes back to getUserInfoResult, not to auth info.
     */
    private void processResult() {
        activity.dismissProgressDialog();
        if (AppDelegate.getAppDelegate().user == null) {
            if (sessionExpired) {
                userCanceledLoginTry();
            } else {
                Utils.showAlertWithOkay(activity,
                        R.string.error_101, R.string.login_other_error,
                        R.string.try_again,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getUserInfoResult();
                            }
                        }, R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                userCanceledLoginTry();

                            }
                        });
            }
        } else {
            // Navigation happens only once a user object has been loaded.
            activity.navigateUser();
        }
    }
}
