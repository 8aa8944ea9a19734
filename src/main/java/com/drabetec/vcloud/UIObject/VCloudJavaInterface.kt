/*
 * A bridge that the WebView's page script calls by name to drive the hosting activity: scanners,
 * orientation, spinners, external URLs, session renewal and stored preferences. Each exposed
 * method is invoked on a WebView-owned thread rather than the UI thread, so any work touching
 * views, the activity or webView.url is posted with runOnUiThread or a main-looper Handler.
 * Replies go back to the page through evaluateJavascript, calling either callBridge or a function
 * the page names. Preference reads and writes happen only when isAppPage accepts the current URL.
 * Session renewal and cookie removal reload a login or redirect page and then clear the back
 * history.
 */
package com.drabetec.vcloud.UIObject

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import com.drabetec.vcloud.Activities.BaseActivity
import com.drabetec.vcloud.Activities.MainActivity
import com.drabetec.vcloud.Managers.AppDelegate
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.GlobalVariables
import com.drabetec.vcloud.Managers.KKTCLogin
import com.drabetec.vcloud.Managers.Network.ApiRefreshSession
import com.drabetec.vcloud.Managers.Utils
import java.net.URLEncoder
import org.json.JSONObject

class VCloudJavaInterface(
    private val activity: BaseActivity,
    private val webView: VCloudWebView
) {

    // Preferences go only to the app's own pages: its site (where it sets the session cookie), the
    // page that login sent it to, and the web login pages. Call on the main thread.
    private fun isAppPage(): Boolean {
        // Returns false when the WebView has no URL yet or the URL has no host, as with
        // about:blank.
        val host = Uri.parse(webView.url ?: return false).host ?: return false
        // Only hosts are compared, so scheme and path never matter. "a.cloudclass.example" passes
        // the suffix test, but bare "cloudclass.example" does not, because of the leading dot. A
        // null list entry parses to a null host and so never matches.
        return host.endsWith(".cloudclass.example") || listOf(GlobalVariables.redirectUrl,
            GlobalVariables.getWebLoginUrl(), "https://webview-login.example/").any { Uri.parse(it ?: "").host == host }
    }

    /**
     * Passes true to openQRReader, whereas openQrReader below passes false. Both hop to the UI
     * thread.
     */
    @JavascriptInterface
    fun openScannerForQRLogin() {
        Log.e("JSInterface", "openScannerForQRLogin")
        activity.runOnUiThread {
            activity.openQRReader(true)
        }
    }

    @JavascriptInterface
    fun runApplication(bridgeUrl: String) {
        Log.e("JSInterface", "runApplication")
        activity.runOnUiThread {
            activity.openApplicationWithBridgeUrl(bridgeUrl)
        }
    }


    /**
     * This method and getSystemName return the same fixed identifier.
     */
    @JavascriptInterface
    fun getProductName(): String {
        return "androidCrosswalkTablet"
    }

    @JavascriptInterface
    fun getSystemName(): String {
        return "androidCrosswalkTablet"
    }


    /**
     * Runs once the page reports it is ready. On a MainActivity it first signals webIsReady, then
     * pushes "<manufacturer>,<versionName>" back through callBridge('setDeviceInfo', ...).
     */
    @JavascriptInterface
    fun callBridgeReady(data: String?) {
        activity.runOnUiThread {
            if (activity is MainActivity) activity.webIsReady()

            val devInfo = Build.MANUFACTURER + "," + Utils.getVersionName()
            webView.evaluateJavascript(
                String.format("callBridge('setDeviceInfo','%s')", devInfo),
                ValueCallback<String?> {})
        }
    }


    @JavascriptInterface
    fun zoomOperations(data: String) {
        Log.e("JSInterface", "zoomOperation=$data")
        activity.runOnUiThread {
            activity.openCanliDers(data)
        }
    }

    /**
     * Expects "key|value". For "a|b|c" the key is "a" and only "b" is stored. The isAppPage check
     * is deferred to the UI thread because it reads webView.url.
     */
    @JavascriptInterface
    fun saveViewPaths(data: String?) {
        data?.let {
            val entry = it.split("|")
            val value = entry[1]
            activity.runOnUiThread { if (isAppPage()) AppPrefManager.setString(entry[0], value) }
        }
    }

    /**
     * data is the preference key. JSONObject.quote escapes the stored value into a valid JS string
     * literal for callBridge("viewPaths", ...).
     */
    @JavascriptInterface
    fun getViewPaths(data: String?) {
        data?.let {
            activity.runOnUiThread {
                if (isAppPage()) webView.evaluateJavascript(
                    "callBridge(\"viewPaths\"," + JSONObject.quote(AppPrefManager.getString(it)) + ")",
                    null
                )
            }
        }
    }

    @JavascriptInterface
    fun openQrReader() {
        activity.runOnUiThread { activity.openQRReader(false) }
    }

    @JavascriptInterface
    fun enableDebug() {
        // A static switch, so remote debugging is turned on for every WebView in the process, not
        // just this one.
        WebView.setWebContentsDebuggingEnabled(true)
    }

    @JavascriptInterface
    fun showSpinner() {
        activity.runOnUiThread { activity.showProgressDialog(false) }
    }

    /**
     * Landscape also adds the fullscreen flag. The portrait and unlock methods clear it, so
     * leaving landscape brings the status bar back.
     */
    @JavascriptInterface
    fun lockOrientationLandscape() {
        Log.e("JSInterface", "lockOrientationLandscape")
        activity.runOnUiThread {

            activity.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
    }

    @JavascriptInterface
    fun lockOrientationPortraid() {
        Log.e("JSInterface", "lockOrientationPortraid")
        activity.runOnUiThread {
            activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    @JavascriptInterface
    fun unlockOrientation() {
        Log.e("JSInterface", "unlockOrientation")
        activity.runOnUiThread {
            activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }
    }

    @JavascriptInterface
    fun hideSpinner() {
        activity.runOnUiThread { activity.dismissProgressDialog() }
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        var localURL = url
        Log.e("JSInterface", "openUrl")
        if (!localURL.startsWith("http")) localURL = "http://$url"

        // This exact string, trailing slash included, is treated as a logout request rather than a
        // page to open.
        if (localURL == "https://portal.example/") {
            activity.runOnUiThread {
                CookieManager.getInstance().removeAllCookies(ValueCallback<Boolean?> {
                    Log.e("CookieManager oURL", "REMOVED")
                    // Logout runs inside the removal callback, so it happens only after the
                    // cookies have been cleared.
                    AppDelegate.getAppDelegate().logout()
                })
            }
        } else activity.runOnUiThread {
            Utils.openUrl(
                activity,
                localURL
            )
        }
    }

    @JavascriptInterface
    fun hideAllSpinner() {
        activity.runOnUiThread { activity.dismissProgressDialog() }
    }

    @JavascriptInterface
    fun renewSession() {
        Log.e("JSInterface", "renewSession")

        activity.runOnUiThread {
            // Three renewal paths: a native re-login with the stored username and password, a
            // reload of the web login page, or an ApiRefreshSession.
            if (AppDelegate.isKKTCEBA()) {
                KKTCLogin(
                    activity, false,
                    AppPrefManager.getUsername(),
                    AppPrefManager.getPassword(),
                    object : KKTCLogin.KKTCLoginListener {
                        override fun onLogin(success: Boolean) {
                            if (success) {
                                // The refreshed cookies are set before the reload, so the redirect
                                // page loads with the new session.
                                webView.setCookieData()
                                val currentUrl = webView.url

                                val playerUrl = GlobalVariables.redirectUrl + "&playerUrl=" + URLEncoder.encode(currentUrl, "utf-8")
                                webView.loadUrl(playerUrl)
                            } else
                                activity.navigateToLogin(true)
                        }
                    }
                )
            }
            else
                if (AppDelegate.enableWebLogin()) {
                    val callBack = GlobalVariables.getWebLoginUrl() +
                            "&sessionRedirectUrl=" + URLEncoder.encode(webView.url, "utf-8")
                    webView.loadUrl(callBack)

                    // Posting defers clearHistory to a later main-loop turn, after loadUrl has
                    // been issued for the login page.
                    Handler(Looper.getMainLooper()).post {
                        webView.clearHistory()
                    }
                } else ApiRefreshSession(activity as MainActivity)
        }
    }

    @JavascriptInterface
    fun navigateToLoginUrl() {
        Log.e("JSInterface", "navigateToLoginUrl")
    }

    @JavascriptInterface
    fun removeAllCookie() {
        Log.e("JSInterface", "removeAllCookie")

        activity.runOnUiThread {
            CookieManager.getInstance().removeAllCookies(ValueCallback<Boolean?> {
                if (AppDelegate.enableWebLogin()) {
                    // A stored "user|secret" becomes "user|". Values without "|" are written back
                    // unchanged.
                    var credentials = AppPrefManager.getString("credentials", "")

                    // Keep only the part before the first "|" of the stored credentials
                    if (!credentials.isNullOrEmpty() && credentials!!.contains("|") &&
                        !credentials!!.split("|").isNullOrEmpty())
                        credentials = credentials!!.split("|")[0] + "|"

                    AppPrefManager.setString("credentials", credentials)
                    webView.loadUrl(GlobalVariables.getWebLoginUrl())

                    Handler(Looper.getMainLooper()).post {
                        webView.clearHistory()
                    }
                } else AppDelegate.getAppDelegate().logout()
            })
        }
    }

    @JavascriptInterface
    fun displayAttachment(data: String?) {
        Log.e("JSInterface", "displayAttachment")
    }

    @JavascriptInterface
    fun StartExternalApp(data: String?) {
        data?.let {
            activity.runOnUiThread { activity.startExternalApp(it) }
        }
    }

    /**
     * A null URL is ignored. Otherwise the URL is loaded into this same WebView.
     */
    @JavascriptInterface
    fun downloadUrl(url: String?) {
        Log.e("JSInterface", "downloadUrl")
        activity.runOnUiThread {
            url?.let {
                webView.loadUrl(it)
            }
        }
    }

    /**
     * Expects JSON such as {"key":"k","value":"v"}. Malformed JSON or a missing field throws and
     * is swallowed, so nothing is stored.
     */
    @JavascriptInterface
    fun setPreferenceValue(data: String) {
        try {
            val jsonObject = JSONObject(data)
            val key = jsonObject.getString("key")
            val value = jsonObject.getString("value")
            if (!key.isNullOrEmpty()) activity.runOnUiThread { if (isAppPage()) AppPrefManager.setString(key, value) }
        } catch (e: Exception) {
        }

        // This sits outside the try, so history is cleared even when parsing failed.
        Handler(Looper.getMainLooper()).post {
            webView.clearHistory()
        }
    }

    @JavascriptInterface
    fun getPreferenceValue(data: String) {
        // The whole body runs on the main looper because isAppPage and evaluateJavascript both
        // need the UI thread.
        Handler(Looper.getMainLooper()).post {
            try {
                val jsonObject = JSONObject(data)
                val key = jsonObject.getString("key")
                val method = jsonObject.getString("method")
                if (!key.isNullOrEmpty() && isAppPage()) {
                    // For {"key":"theme","method":"onPref"} this evaluates onPref("<stored
                    // value>"), or onPref("") when the key is unset.
                    if (!method.isNullOrEmpty()) webView.evaluateJavascript(
                        method + "(" + JSONObject.quote(AppPrefManager.getString(key, "")) + ")", null
                    )
                }
            } catch (e: Exception) {
            }
        }
    }
}
