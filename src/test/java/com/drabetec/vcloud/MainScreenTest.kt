package com.drabetec.vcloud

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.TextView
import com.drabetec.vcloud.Activities.BaseActivity
import com.drabetec.vcloud.Activities.LoginActivity
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {

    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun downloads(main: Activity) = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Test
    fun pageDownloadGoesToDownloadManagerWithCookiesAndUserAgent() {
        val main = mainScreen()
        CookieManager.getInstance().setCookie("https://www.cloudclass.example/files/", "JSESSIONID=42")
        page(main).downloadListener.onDownloadStart("https://www.cloudclass.example/files/odev.pdf",
            main.webView.settings.userAgentString, "attachment; filename=odev.pdf", "application/pdf", 10)
        val request = shadowOf(downloads(main).getRequest(0))
        assertEquals("odev.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "JSESSIONID=42" })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second.endsWith(" CloudClassApp") })
        assertEquals("Dosya indiriliyor", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun attachmentLinksDownloadWithStoragePermissionAndAskWithout() {
        val main = mainScreen()
        val client = page(main).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(main.webView, link("https://www.cloudclass.example/report/file?name=karne")))
        val request = shadowOf(downloads(main).getRequest(0))
        assertEquals(listOf("Cookie" to "sid=" + AppPrefManager.getSID()), request.requestHeaders.map { it.first to it.second })
        assertEquals(request.title, request.destination.lastPathSegment)
        assertEquals("application/pdf", Utils.getMimeType("https://www.cloudclass.example/odev.pdf"))

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertTrue(client.shouldOverrideUrlLoading(main.webView, link("https://www.cloudclass.example/odev.pdf")))
        assertEquals(1, downloads(main).requestCount)
        assertEquals("com.karumi.dexter.DexterActivity", shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(client.shouldOverrideUrlLoading(main.webView, link("https://www.cloudclass.example/ders")))
    }

    @Test
    fun sessionEndPageLogsOutToTheLoginScreen() {
        val main = mainScreen()
        page(main).webViewClient.shouldOverrideUrlLoading(main.webView, link("https://mebeba.mebnet.net/Default.aspx"))
        assertTrue(settle() is LoginActivity)
        assertFalse(AppPrefManager.isUserLoggedIn())
    }

    @Test
    fun fileChooserHandsThePickedFileOrNothingBack() {
        val main = mainScreen()
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        assertTrue(page(main).webChromeClient.onShowFileChooser(main.webView, callback, null))
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(BaseActivity.FILE_CHOOSER, chooser.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, (chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://files/1")), picked[0])

        page(main).webChromeClient.onShowFileChooser(main.webView, callback, null)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked[1])
    }

    @Test
    fun debugUrlBarShowsThePageAndLoadsTheTypedUrl() {
        val main = mainScreen("ogrenci@debug")
        page(main).webViewClient.onPageFinished(main.webView, "https://www.cloudclass.example/ders")
        val bar = main.findViewById<TextView>(R.id.tvSettings)
        assertEquals("https://www.cloudclass.example/ders", bar.text.toString())
        bar.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etUrl).setText(" https://www.cloudclass.example/test ")
        dialog.findViewById<View>(R.id.tvApply).performClick()
        assertEquals("https://www.cloudclass.example/test", page(main).lastLoadedUrl)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backGoesBackInThePageElseLeaves() {
        val main = mainScreen()
        page(main).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, page(main).goBackInvocations)
        assertFalse(main.isFinishing)
        page(main).setCanGoBack(false)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
