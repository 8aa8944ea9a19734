/*
 * Wraps a WebView so that, at construction, it accepts cookies, writes session and locale cookies,
 * turns on JavaScript and storage settings, attaches a JavaScript bridge and a chrome client, and
 * tags the user agent. After each page load, webClient pushes the app version into the page and
 * reports the URL to urlListener. Report-file and PDF links are downloaded instead of opened.
 * Known landing pages, or a failed load of the redirect URL, log the user out and return to login.
 * The hosting code must assign mFilePathCallback before chosenFile is called.
 */
package com.drabetec.vcloud.UIObject

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.drabetec.vcloud.Activities.BaseActivity
import com.drabetec.vcloud.Managers.AppDelegate
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.GlobalVariables
import com.drabetec.vcloud.Managers.Utils

import org.json.JSONObject

class VCloudWebView: WebView {

    /**
     * Filled from the constructor context or setActivity, and read for the bridge, the chrome
     * client, the login navigation and the storage permission check.
     */
    private var activity: BaseActivity? = null
    /**
     * Must be assigned before chosenFile runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFilePathCallback: ValueCallback<Array<Uri>>
    private var mCapturedImageURI: Uri? = null

    /**
     * Called with the URL of every page that finishes loading.
     */
    var urlListener : ((url:String?)->Unit)? = null


    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initViews(context)
    }

    /**
     * Calling this after construction does not rebind the bridge or the chrome client, which
     * received the earlier activity in setSettings.
     */
    fun setActivity(act: BaseActivity) {
        activity = act
    }


    private fun initViews(context: Context) {
        // If the context is not a BaseActivity, activity stays null and the activity!! calls in
        // setSettings throw.
        if(context is BaseActivity)
            setActivity(context)

        setSettings()
    }

    fun setSettings(){

        CookieManager.getInstance().setAcceptCookie(true)

        // Runs from the constructor, so the cookies exist before any page is loaded.
        setCookieData()

        val webSettings = settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.allowFileAccess = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.allowContentAccess = true
        webSettings.domStorageEnabled = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        this.addJavascriptInterface(VCloudJavaInterface(activity!!,this), "JsInterface")

        // The suffix is appended to the default agent string, so the page can tell which app
        // variant is calling.
        if (AppDelegate.isKKTCEBA()) {
            webSettings.userAgentString = webSettings.userAgentString + " Android EbaMobil"
        } else {
            webSettings.userAgentString = webSettings.userAgentString + " CloudClassApp"
        }

        webChromeClient = VCloudChromeClient(activity!!, this)
        webViewClient = webClient
    }

    fun setCookieData(){

        if (AppDelegate.isKKTCEBA()) {

            val cookieModel = AppDelegate.getAppDelegate().kktcEbaRedirect.sessionCookie

            // Without a session cookie model, no cookies are written in this branch.
            if(cookieModel != null){
                // Both cookies carry the same SID: checkSid goes to the redirect URL and sid goes
                // to the model's domain.
                val cookieString = "sid=" + AppPrefManager.getSID() + ";"
                var checkCookieString = "checkSid=" +  AppPrefManager.getSID() + ";"

                // Called before the domain is read in the setCookie call below.
                cookieModel.prepareCookieUrl()

                CookieManager.getInstance().setCookie(GlobalVariables.redirectUrl, checkCookieString)
                // The callback only logs the outcome; a failure does not stop setup.
                CookieManager.getInstance().setCookie(cookieModel.domain, cookieString,object: ValueCallback<Boolean>{
                    override fun onReceiveValue(success: Boolean) {
                        if (success == true){
                            Log.e("CookieManager TRUE", cookieString)
                            Log.e("CookieManager C", cookieModel.domain+"="+CookieManager.getInstance().getCookie(cookieModel.domain))

                        }else{
                            Log.e("CookieManager FALSE", cookieString)
                        }
                    }
                })
            }
        }else{
            var cookieManager = CookieManager.getInstance()

            // The match ignores case, so "tr" or "TR" gives "tr-tr", while any other value, such
            // as "de", gives "en-us".
            var localeCookie = "locale=" + (if(AppPrefManager.getDefaultLanguage().equals("tr", true))
                    "tr-tr"
                else
                    "en-us")

            // setCookie takes one cookie a call
            cookieManager.setCookie(".cloudclass.example", localeCookie)
            cookieManager.setCookie(".cloudclass.example", "sid=" + AppPrefManager.getSID() + ";")
        }
    }

    fun scannedQRCode(code: String){
        // The scanned text is passed as a quoted JS string literal
        this.evaluateJavascript("callBridge(\'qrId\'," + JSONObject.quote(code) + ")",null)
    }

    /**
     * Kotlin runs property initializers after the super call but before the constructor bodies, so
     * this is set when setSettings assigns it.
     */
    var webClient: WebViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            setAppVersion()
            urlListener?.invoke(url)
        }

        // Returns true only for attachments, so the page stays put while the file downloads; a
        // login landing page returns false and still loads.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            Log.e("OverrideUrl", request.url.toString())
            var url = request.url
            if(url != null){
                if(shouldOverrideToOpenAttachment(url.toString())){
                    openAttachment(url.toString())
                    return true
                }

                // Exact string match; a URL with a query string does not count.
                if(canDirectToLogin(url.toString())){
                    AppPrefManager.logout()
                    activity?.navigateToLogin(true)
                }

            }
            return false

        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            request?.url?.let {
                Log.e("Failed URL",it.toString())
                // A failed load of the redirect URL is treated as an ended session.
                if(it.toString() == GlobalVariables.redirectUrl){
                    AppPrefManager.logout()
                    activity?.navigateToLogin(true)
                }
            }

        }

    }

    /**
     * Passes the picked URIs, or null, to the pending file chooser callback.
     */
    fun chosenFile(uri: Array<Uri>?){
        mFilePathCallback.onReceiveValue(uri)
    }

    fun shouldOverrideToOpenAttachment(url: String): Boolean{
        // For example, ".../report/file?id=3" matches, but "notes.PDF" does not, because endsWith
        // is case-sensitive.
        return (url.contains("/report/file") || url.endsWith(".pdf"))
    }

    fun openAttachment( url: String?) {
        // Nothing downloads when the permission check returns false.
        if(activity?.checkExternalStoragePermission()!!){
            Utils.downloadFile(activity, url)
        }
    }

    fun setAppVersion(){
        // The guard skips the call on pages without setAppVersion; the version goes in as a
        // single-quoted JS string.
        this.evaluateJavascript("if(setAppVersion){ setAppVersion('" + Utils.getVersionName() + "'); }",null)
    }

    // Landing pages that mean the session has ended
    fun canDirectToLogin(url: String): Boolean{
        // Lists both schemes, with and without the trailing slash, because the comparison is an
        // exact match.
        var arr = ArrayList<String>()
        arr.add("https://mebeba.mebnet.net/")
        arr.add("https://mebeba.mebnet.net")
        arr.add("https://mebeba.mebnet.net/Default.aspx")
        arr.add("http://mebeba.mebnet.net/")
        arr.add("http://mebeba.mebnet.net")
        arr.add("http://mebeba.mebnet.net/Default.aspx")

        return arr.contains(url)
    }

}
