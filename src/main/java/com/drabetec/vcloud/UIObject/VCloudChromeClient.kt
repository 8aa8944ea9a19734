/*
 * Routes a page's file-upload requests to the system chooser and logs page console output.
 * onShowFileChooser stores the page's callback on the web view's mFilePathCallback field. It then
 * launches a chooser with request code BaseActivity.FILE_CHOOSER, so the chosen Uris must be
 * passed back through that stored field.
 */
package com.drabetec.vcloud.UIObject

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.drabetec.vcloud.Activities.BaseActivity
import com.drabetec.vcloud.R

class VCloudChromeClient(private val activity: BaseActivity,
                         private val webView: VCloudWebView) : WebChromeClient() {
    // android-all's WebChromeClient has a hidden openFileChooser of the same JVM signature
    @JvmName("openFileChooserForPaths")
    fun openFileChooser(uploadMsg: ValueCallback<Array<Uri>>,
                        acceptType: String?, capture: String?) {
        // Each request overwrites any callback still stored from an earlier request.
        webView.mFilePathCallback = uploadMsg

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("*/*")
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.file_choose)),
            BaseActivity.FILE_CHOOSER
        )
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>,
                                   fileChooserParams: FileChooserParams?): Boolean {
        openFileChooser(filePathCallback, "", "")
        // Returning true tells the WebView this client owns filePathCallback and will invoke it.
        // The page's FileChooserParams are not used.
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.e("WebView", consoleMessage.message())
        // Returning true marks the message as handled, so it appears only through this error-level
        // log.
        return true
    }
}
