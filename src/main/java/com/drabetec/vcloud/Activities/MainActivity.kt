/*
 * Hosts the app's web content in a VCloudWebView and links it to native features: file downloads,
 * file and QR-code results, push notifications and a debug URL bar. initView binds the web view
 * and installs the download listener. initData then schedules the first page load one second later
 * on the main looper, so the lateinit webView must already be set by then. Results from other
 * activities, and data kept on AppDelegate, are passed into the page through chosenFile,
 * scannedQRCode or JavaScript callBridge calls; the last happen once the page reports it is ready
 * through webIsReady. onDestroy tears the web view down and removes all cookies.
 */
package com.drabetec.vcloud.Activities

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.TextView
import com.drabetec.vcloud.Managers.AppDelegate
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.FCM.FCMManager
import com.drabetec.vcloud.Managers.GlobalVariables
import com.drabetec.vcloud.Managers.ToastManager
import com.drabetec.vcloud.Managers.Utils
import com.drabetec.vcloud.Models.ToastType
import com.drabetec.vcloud.R
import com.drabetec.vcloud.UIObject.DebugDialog
import com.drabetec.vcloud.UIObject.VCloudWebView

class MainActivity : BaseActivity() {

    private var downloadListenerWeb: DownloadListener? = null
    lateinit var webView: VCloudWebView

    override fun initData() {
        Handler(Looper.getMainLooper()).postDelayed({
            Log.e("CookieManager TWEB", "LOADING")
            if (AppDelegate.enableWebLogin()) {
                var appDelegate = AppDelegate.getAppDelegate()
                // With web login enabled, the start page gets this app's package name as a query
                // parameter.
                webView.loadUrl(
                    "https://webview-login.example/beta/VCollabSite/webview-login.jsp?packageName=${appDelegate.packageName}"
                )
            } else {
                // a session kept from an earlier launch has no login redirect: open its entrance
                webView.loadUrl(GlobalVariables.redirectUrl ?: AppPrefManager.getEntranceUrl())
            }
        }, 1000)
        // These two calls run right away, before the delayed page load fires.
        checkExternalStoragePermission()
        FCMManager.init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Blanks the page and clears the cache before destroy, because the view cannot be used
        // after destroy. removeAllCookies empties the app-wide cookie store, and its callback logs
        // asynchronously once that is done.
        webView.loadUrl("")
        webView.clearCache(true)
        webView.destroy()
        CookieManager.getInstance().removeAllCookies {
            Log.e("CookieManager DEs", "REMOVED")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView() {
        webView = findViewById(R.id.webview)
        webView.setActivity(this)
        listenForDownload()
        if (GlobalVariables.isDebugModeActive) {
            val tvSettings = findViewById<TextView>(R.id.tvSettings)
            tvSettings.visibility = View.VISIBLE
            tvSettings.setOnClickListener {
                openSettingsAlert()
            }
            // In debug mode, the settings label shows each URL the web view reports.
            webView.urlListener = { url -> tvSettings.text = url }
        }
    }

    private fun listenForDownload() {
        downloadListenerWeb = DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
            // Create a DownloadManager.Request with all the information gathered
            // by the web view; the session cookie goes with it, so it keeps the page's https.
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            // getCookie returns the cookies the web view holds for this URL, so the download
            // request carries the page's session. The cookies are sent under both header
            // spellings.
            val cookies = CookieManager.getInstance().getCookie(url)

            request.addRequestHeader("Cookie", cookies)
            request.addRequestHeader("cookie", cookies)
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Dosya indiriliyor...")
            request.setTitle(filename)
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )

            // choose the download destination
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 (Q) on, the file goes to the shared Downloads folder. On older
                // versions it goes to this app's own external Downloads directory.
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, filename
                )
            } else {
                request.setDestinationInExternalFilesDir(
                    this@MainActivity, Environment.DIRECTORY_DOWNLOADS, filename
                )
            }

            // start download
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            // The toast only confirms that the request was queued; the end of the download is
            // reported by the system notification set above.
            ToastManager.show("Dosya indiriliyor", ToastType.INFO)
        }
        webView.setDownloadListener(downloadListenerWeb)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelling the picker passes null, so the page learns that no file was chosen. On
        // success only the single data URI is forwarded.
        if (requestCode == FILE_CHOOSER) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    val results = arrayOf(Uri.parse(data.dataString))
                    webView.chosenFile(results)
                }
            } else {
                webView.chosenFile(null)
            }
        } else if (resultCode == RESULT_OK && requestCode == QR_CODE) {
            if (data != null && data.hasExtra("qrCode")) {
                val qrCode = data.getStringExtra("qrCode")!!
                webView.scannedQRCode(qrCode)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun clearNotification() {
        AppDelegate.getAppDelegate().remoteNotification = null
    }

    fun webIsReady() {
        // Handles a notification kept on AppDelegate. If it has an action, the dialog offers open
        // and close; open calls the page's callBridge with the escaped type and resource ID, and
        // the user ID unquoted. Either button clears the notification. Without an action, the
        // dialog offers only close.
        if (AppDelegate.getAppDelegate().remoteNotification != null) {
            var notification = AppDelegate.getAppDelegate().remoteNotification!!
            if (notification.hasAction()) {
                Utils.showAlertWithOkay(this, getString(R.string.app_name), notification.message, getString(R.string.open_button_text), { dialog, which ->
                    webView.evaluateJavascript("javascript:callBridge('${escapeJsString(notification.type)}','${escapeJsString(notification.resourceID)}',${AppPrefManager.getUserId()})", null)
                    clearNotification()
                }, getString(R.string.close), { dialog, which ->
                    clearNotification()
                })
            } else {
                Utils.showAlertWithOkay(this, getString(R.string.app_name), notification.message, getString(R.string.close), { dialog, which ->
                    clearNotification()
                })
            }
        }
        if (AppDelegate.getAppDelegate().qrcode != null) {
            var qrcode = AppDelegate.getAppDelegate().qrcode!!
            // escape the value so it stays inside the quoted JS string
            val escapedQrcode = qrcode.replace("\\", "\\\\").replace("'", "\\'")
            // Backslashes are doubled before quotes are escaped, so a'b becomes a\'b and the added
            // backslash is not doubled again. The qrcode is cleared right after it is sent, so the
            // page receives it once.
            webView.evaluateJavascript("javascript:callBridge('qrId','${escapedQrcode}')", null)
            AppDelegate.getAppDelegate().qrcode = null
        }
    }

    /**
     * Turns any value into text that can sit between single quotes in JavaScript; a null becomes
     * the text "null". The backslash is replaced first for the same reason as above. U+2028 and
     * U+2029 are escaped because older JavaScript treats them as line ends inside string literals.
     */
    private fun escapeJsString(value: Any?): String {
        return value.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }

    private fun openSettingsAlert() {
        // Opens a dialog filled in with the current URL; any non-null value it returns is loaded
        // in the web view.
        val dialog = DebugDialog(
            this, webView.url
        ) { value ->
            if (value != null) {
                this.webView.loadUrl(value)
            }
        }
        dialog.show()
    }

    fun sessionRefreshed() {
        var url = webView.url
        // Reloads the entrance URL that AppPrefManager derives from the current page URL.
        var entranceUrl = AppPrefManager.getEntranceUrl(url)
        Log.e("sessionRefreshed", entranceUrl)
        webView.loadUrl(entranceUrl)
    }

    override fun onBackPressed() {
        // In landscape, back presses are swallowed. In other orientations they walk back through
        // the web history and leave the activity only when no history is left.
        if (resources?.configuration?.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (!webView.canGoBack()) {
                super.onBackPressed()
            } else {
                webView.goBack()
            }
        }
    }
}
