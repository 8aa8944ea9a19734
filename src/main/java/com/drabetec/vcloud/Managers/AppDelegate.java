/*
 * Application subclass used as a process-wide singleton. onCreate sets up networking and fonts and
 * publishes the instance through getAppDelegate, so static helpers can reach a Context. The
 * instance holds the in-memory session: user, auth info, a pending notification, a redirect and
 * the current activity. logout clears that session and chains two network calls, then wipes
 * persisted session data and returns to login. The static is... checks compare the running package
 * name, ignoring case, with fixed package constants to switch build-specific behaviour.
 */
package com.drabetec.vcloud.Managers;

import android.app.Application;

import com.drabetec.vcloud.Activities.BaseActivity;
import com.drabetec.vcloud.Managers.Network.APIManager;
import com.drabetec.vcloud.Managers.Network.Apis.FrontEndAPI;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetMBaseResultListener;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetResponseListener;
import com.drabetec.vcloud.Managers.Network.NotificationAPI;
import com.drabetec.vcloud.Models.KKTC.KKTCEbaRedirect;
import com.drabetec.vcloud.Models.MAuthInfoResult;
import com.drabetec.vcloud.Models.MBaseResult;
import com.drabetec.vcloud.Models.MRemoteNotification;
import com.drabetec.vcloud.Models.MUser;

public class AppDelegate extends Application {
    private static AppDelegate appDelegate = null;
    public String qrcode = null;

    public MUser user;
    public MAuthInfoResult.MAuthInfo authInfo;
    public MRemoteNotification remoteNotification;
    public KKTCEbaRedirect kktcEbaRedirect;

    public BaseActivity currentActivity;

    private final static String kktcEbaPackageName = "net.mebeba.kktceba.aos";
    private final static String vCloudIndividualPackageName = "com.drabetec.vitamin";
    private final static String vCloudMayaPackageName = "com.drabetec.maya";
    private final static String vCloudPackageName = "com.drabetec.vcloud";

    @Override
    public void onCreate() {
        super.onCreate();
        APIManager.init(this);
        // appDelegate is set after APIManager.init but before FontManager.initFont. initFont calls
        // isKKTCEBA, which dereferences getAppDelegate(), so it would see null if these two lines
        // swapped.
        appDelegate = this;
        FontManager.initFont(this);
    }

    /**
     * Returns null until onCreate has run, and every static check below dereferences it.
     */
    public static AppDelegate getAppDelegate() {
        return appDelegate;
    }

    /**
     * FrontEndAPI.logOut is started only inside the token-deletion callback, so the two requests
     * run in order. Preferences are cleared and navigation happens when logOut answers, whatever
     * its success flag. currentActivity must be non-null by then.
     */
    public void logout() {
        if (authInfo != null)
            authInfo = null;
        if (user != null)
            user = null;

        NotificationAPI.deleteAccessToken(new OnGetMBaseResultListener() {
            @Override
            public void onGetResponse(MBaseResult result) {
                FrontEndAPI.logOut(new OnGetResponseListener() {
                    @Override
                    public void onGetResponse(boolean success, String message, int errorCode) {
                        AppPrefManager.logout();
                        AppDelegate.this.currentActivity.navigateToLogin(true);
                    }
                });
            }
        });

    }

    public static boolean isKKTCEBA() {
        return (getAppDelegate().getPackageName().equalsIgnoreCase(kktcEbaPackageName));
    }

    public static boolean isVCloudIndividual() {
        return (getAppDelegate().getPackageName().equalsIgnoreCase(vCloudIndividualPackageName));
    }

    public static boolean isVCloudMaya() {
        return (getAppDelegate().getPackageName().equalsIgnoreCase(vCloudMayaPackageName));
    }

    public static boolean isVCloud() {
        return (getAppDelegate().getPackageName().equalsIgnoreCase(vCloudPackageName));
    }

    /**
     * True for two of the four package constants, and false for the other two.
     */
    public static boolean enableWebLogin() {
        return (getAppDelegate().getPackageName().equalsIgnoreCase(vCloudMayaPackageName) || getAppDelegate().getPackageName().equalsIgnoreCase(vCloudPackageName));
    }
}
