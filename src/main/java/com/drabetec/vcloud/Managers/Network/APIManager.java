/*
 * Routes every app request through the AndroidNetworking client: init installs a shared OkHttp
 * client with 60-second timeouts, and connect builds a POST, GET, DELETE or PUT request, attaches
 * the session cookie and delivers the string result. connect reports each outcome to up to two
 * listeners: a raw string callback and an MBaseResult callback. On a 412 or 401 error it also logs
 * the user out and sends the current screen to login, unless that screen is already the login
 * screen. The thin wrappers prefix a base URL taken from GlobalVariables or AppPrefManager.
 * prepareHeaders runs before each request so the shared headers map carries the current SID.
 */
package com.drabetec.vcloud.Managers.Network;

import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.drabetec.vcloud.Activities.BaseActivity;
import com.drabetec.vcloud.Activities.LoginActivity;
import com.drabetec.vcloud.Managers.AppDelegate;
import com.drabetec.vcloud.Managers.AppPrefManager;
import com.drabetec.vcloud.Managers.GlobalVariables;
import com.drabetec.vcloud.Managers.GsonManager;
import com.drabetec.vcloud.Managers.Network.Apis.UserAPI;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetKKTCRedirectUrl;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetMBaseResultListener;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetResponseListener;
import com.drabetec.vcloud.Managers.Network.Listeners.OnRequestStatusListener;
import com.drabetec.vcloud.Models.KKTC.KKTCEbaRedirect;
import com.drabetec.vcloud.Models.MBaseResult;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class APIManager {

    /**
     * Shared by every request and refreshed in place by prepareHeaders; the only entry set here is
     * Cookie, and the map is null until the first prepareHeaders call.
     */
    public static HashMap<String, String>   headers; 

    /**
     * Request type codes passed to connect; a value other than these four builds no request and
     * calls neither listener.
     */
    public static final int POST   = 1;
    public static final int GET    = 2;
    public static final int DELETE = 3;
    public static final int PUT    = 4;

    /**
     * Connect, read and write timeouts are each 60 seconds, and requests built afterwards through
     * AndroidNetworking run on this client.
     */
    public static void init(Context context) {
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(context, okHttpClient);
    }

    /**
     * Either listener may be null; when both are set, the string listener is called first and the
     * parsed MBaseResult listener second. The URL doubles as the request tag.
     */
    public static void connect(int type, final String url, RequestParams params, final OnGetResponseListener listener, final OnGetMBaseResultListener baseResultListener) {
        StringRequestListener requestListener = new StringRequestListener() {
            @Override
            public void onResponse(String response) {
                // Success is always reported with code 200, whatever the actual 2xx status was,
                // because this callback only receives the body.
                if (listener != null)
                    listener.onGetResponse(true, response, HttpURLConnection.HTTP_OK);
                if (baseResultListener != null)
                    baseResultListener.onGetResponse(MBaseResult.parse(response, true, HttpURLConnection.HTTP_OK));
            }

            @Override
            public void onError(ANError anError) {
                if (listener != null)
                    listener.onGetResponse(false, null, anError.getErrorCode());
                if (baseResultListener != null) {
                    // Parsing with a null body still gives the result listener a model that
                    // carries the failure code.
                    MBaseResult model = MBaseResult.parse(null, false, anError.getErrorCode());
                    baseResultListener.onGetResponse(model);
                }
                // 412 and 401 are treated as a lost session. The listeners have already heard
                // about the failure; then the stored login state is cleared and the user is sent
                // to login. On the login screen itself nothing more happens, so a failed login
                // does not bounce back to the same screen.
                if (anError.getErrorCode() == HttpURLConnection.HTTP_PRECON_FAILED || anError.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    final BaseActivity currentActivity = AppDelegate.getAppDelegate().currentActivity;
                    if (!(currentActivity instanceof LoginActivity)) {
                        AppPrefManager.setIsUserLoggedIn(false);
                        AppPrefManager.logout();
                        currentActivity.navigateToLogin(true);
                    }
                }
            }
        };
        // Rebuild the cookie header from the current SID, so a login or logout since the previous
        // request is reflected in this one.
        prepareHeaders();
        if (type == POST) {
            ANRequest.PostRequestBuilder builder = AndroidNetworking.post(url).setTag(url);
            builder.addHeaders(headers);
            // POST sends params as a form body, which matches the explicit form-urlencoded
            // Content-Type added next.
            builder.addBodyParameter(params);
            builder.addHeaders("Content-Type", "application/x-www-form-urlencoded");
            builder.build().getAsString(requestListener);
        } else if (type == GET) {
            ANRequest.GetRequestBuilder builder = AndroidNetworking.get(url).setTag(url);
            builder.addHeaders(headers);
            // For GET, params become URL query parameters instead of a body.
            if (params != null) {
                builder.addQueryParameter(params);
            }
            builder.build().getAsString(requestListener);
        } else if (type == DELETE) {
            // DELETE, like PUT below, sends params as body parameters but adds no explicit
            // Content-Type header.
            ANRequest.DeleteRequestBuilder builder = AndroidNetworking.delete(url);
            builder.setTag(url);
            builder.addHeaders(headers);
            if (params != null) {
                builder.addBodyParameter(params);
            }
            builder.build().getAsString(requestListener);
        }else if(type == PUT){
            ANRequest.PutRequestBuilder builder = AndroidNetworking.put(url);
            builder.setTag(url);
            builder.addHeaders(headers);
            if (params != null) {
                builder.addBodyParameter(params);
            }
            builder.build().getAsString(requestListener);
        }
    }

    /**
     * Posts to the calendar server-time endpoint on the frontend URL with only the cookie header,
     * tagged with the path rather than the full URL. Unlike connect, a 401 or 412 here only
     * reaches the listener and does not log the user out, so the caller can treat a rejected SID
     * as an ordinary failure.
     */
    public static void connectForSIDServerTime(final OnGetResponseListener listener) {
        StringRequestListener requestListener = new StringRequestListener() {
            @Override
            public void onResponse(String response) {
                if (listener != null)
                    listener.onGetResponse(true, response, HttpURLConnection.HTTP_OK);
            }

            @Override
            public void onError(ANError anError) {
                if (listener != null)
                    listener.onGetResponse(false, null, anError.getErrorCode());
            }
        };
        prepareHeaders();
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(AppPrefManager.getFrontendUrl() + "CalendarSystem/calendar/getservertime").setTag("CalendarSystem/calendar/getservertime");
        builder.addHeaders(headers);
        builder.build().getAsString(requestListener);
    }

    /**
     * Creates the map on first use. When a SID is stored, Cookie becomes sid=<SID> (a SID of abc
     * gives sid=abc); when none is stored, Cookie is removed so a cleared session stops sending
     * the old value.
     */
    public static void prepareHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        if (AppPrefManager.getSID() != null) {
            headers.put("Cookie", "sid=" + AppPrefManager.getSID());
        } else {
            headers.remove("Cookie");
        }
    }

    /**
     * Prefixes the login server base URL; only the raw string listener is used.
     */
    public static void loginAPI(int type, final String url, RequestParams params, final OnGetResponseListener listener) {
        connect(type, GlobalVariables.getLoginUrl() + url, params, listener, null);
    }

    public static void frontEndApi(int type, String url, RequestParams params, OnGetResponseListener listener) {
        connect(type, AppPrefManager.getFrontendUrl() + url, params, listener, null);
    }

    /**
     * Overload chosen by listener type: this one delivers a parsed MBaseResult instead of the raw
     * string.
     */
    public static void frontEndApi(int type, String url, RequestParams params, OnGetMBaseResultListener resultListener) {
        connect(type, AppPrefManager.getFrontendUrl() + url, params, null, resultListener);
    }

    /**
     * Same pattern against the notification service base URL, with a parsed MBaseResult result.
     */
    public static void notificationAPI(int type, String url, RequestParams params, OnGetMBaseResultListener resultListener) {
        connect(type, AppPrefManager.getNotificationSystemUrl() + url, params, null, resultListener);
    }

    /**
     * Fetches redirect data for a token and parses it as KKTCEbaRedirect. The listener gets null
     * on request failure, on JSON that does not parse, or when redirectionURL is missing. The
     * token is appended to the query string exactly as given.
     */
    public static void kktcGetRedirectData(String token, final OnGetKKTCRedirectUrl listener) {
        connect(GET, "https://portal.example/kktcders/mverifyredirect?token=" + token, null, new OnGetResponseListener() {
            @Override
            public void onGetResponse(boolean success, String response, int errorCode) {
                if (success) {
                    KKTCEbaRedirect redirect = GsonManager.parse(response, KKTCEbaRedirect.class);
                    if (redirect == null || redirect.redirectionURL == null) {
                        listener.onGetData(null);
                    } else {
                        // When the response carries a session cookie, its value becomes the stored
                        // SID, and auth info then user info are loaded in the background. The
                        // listener below is called right away and does not wait for them.
                        if (redirect.sessionCookie != null && redirect.sessionCookie.value != null) {
                            AppPrefManager.setSID(redirect.sessionCookie.value);
                            UserAPI.getAuthInfo(new OnRequestStatusListener() {
                                @Override
                                public void onGetResponse(boolean success) {
                                    if (success)
                                        UserAPI.getUserInfo(null);
                                }
                            });
                        }
                        // Kept globally; ApiLoginFlow.loginUser reads it to refuse an
                        // individual-app login whose redirect target contains vlgs.
                        GlobalVariables.redirectUrl = redirect.redirectionURL;
                        listener.onGetData(redirect);
                    }
                } else {
                    listener.onGetData(null);
                }
            }
        }, null);
    }
}
