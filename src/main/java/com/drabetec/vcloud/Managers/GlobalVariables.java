/*
 * Static switches and URL selectors. Each getter reads isPreProd when called and returns either a
 * staging or a production endpoint. Changing the flag therefore affects later calls but not URLs
 * already saved in preferences. getProxyUrl checks isKKTCEBA first, so in that build it ignores
 * isPreProd. getFrontendUrl is the fallback AppPrefManager uses when no frontend URL has been
 * saved. The web-login URL appends the running package name as a query parameter.
 */
package com.drabetec.vcloud.Managers;

public class GlobalVariables {
    public static boolean isDebugModeActive;
    public static boolean isPreProd;
    public static String redirectUrl;

    public static String getWebLoginUrl() {
        if (isPreProd) // debug url
            return "https://web.staging.example/beta/VCollabSite/webview-login.jsp?packageName=" + AppDelegate.getAppDelegate().getPackageName();
        else // prod url
            return "https://web.production.example/VCollabSite/webview-login.jsp?packageName=" + AppDelegate.getAppDelegate().getPackageName();
    }

    public static String getLoginUrl() {
        if (isPreProd) {
            // debug url
            return "http://api.staging.example/beta/VitaminAPI/Login/";
        } else {
            // prod url
            return "https://api.production.example/Login/";
        }
    }

    /**
     * Returns exactly the same two values as getLoginUrl, chosen by the same flag.
     */
    public static String getRedirectUrl() {
        if (isPreProd) {
            // debug url
            return "http://api.staging.example/beta/VitaminAPI/Login/";
        } else {
            // prod url
            return "https://api.production.example/Login/";
        }
    }

    public static String getProxyUrl() {
        // The package check wins, so that build gets its own proxy whatever isPreProd is.
        if (AppDelegate.isKKTCEBA())
            return "https://lessons.partner.example/lessons/";
        else if (isPreProd)
            return "https://web.staging.example/beta/proxy/";
        else
            return "https://web.production.example/proxy/";
    }

    public static String getFrontendUrl() {
        if (isPreProd) // debug url
            return "https://app.staging.example/beta/VCloudFrontEndService/";
        else // prod url
            return "https://app.production.example/VCloudFrontEndService/";

    }

    /**
     * Both variants end with "livelesson/nonce/" under the frontend service path.
     */
    public static String getCanliDersSorguUrl() {
        if (isPreProd) // debug url
            return "https://app.staging.example/beta/VCloudFrontEndService//livelesson/nonce/";
        else // prod url
            return "https://app.production.example/VCloudFrontEndService/livelesson/nonce/";

    }


}
