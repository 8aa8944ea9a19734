package com.drabetec.vcloud

import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.WindowManager
import com.drabetec.vcloud.Activities.BaseActivity
import com.drabetec.vcloud.Activities.LoginActivity
import com.drabetec.vcloud.Activities.MainActivity
import com.drabetec.vcloud.Activities.QRCodeActivity
import com.drabetec.vcloud.Managers.AppPrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BridgeTest : AppTest() {

    @Test
    fun pageOpensReadersAppsAndUrls() {
        val main = mainScreen()
        val js = bridge(main)
        // Both reader calls are checked the same way: the QR screen is started for a result with
        // QR_CODE, and the extra tells which call made it.
        for (forLogin in listOf(false, true)) {
            if (forLogin) js.openScannerForQRLogin() else js.openQrReader()
            shadowOf(Looper.getMainLooper()).idle()
            val reader = shadowOf(main).nextStartedActivityForResult
            assertEquals(QRCodeActivity::class.java.name, reader.intent.component!!.className)
            assertEquals(BaseActivity.QR_CODE, reader.requestCode)
            // The default is the opposite of the expected value, so a missing extra fails.
            assertEquals(forLogin, reader.intent.getBooleanExtra("isForLogin", !forLogin))
        }
        js.runApplication("vitaminlab")
        js.downloadUrl("https://www.cloudclass.example/odev.zip")
        val pm = shadowOf(main.packageManager)
        val installed = ComponentName("com.example.sozluk", "com.example.sozluk.Main")
        // Registers a launchable app with a MAIN/LAUNCHER activity. The first StartExternalApp
        // then finds a launch intent, and the second, for an uninstalled package, falls back to
        // the store.
        pm.addActivityIfNotPresent(installed)
        pm.addIntentFilterForActivity(installed, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        js.StartExternalApp("com.example.sozluk")
        js.StartExternalApp("com.example.yok")
        settle()
        // Other apps' intents, in order: the deep link built from the app name, the installed
        // app's launch intent (no data, so null) and the store link. The download is not among
        // them.
        assertEquals(listOf("vitaminlab://", null,
            "market://details?id=com.example.yok"), Start.started.map { it.dataString })
        assertEquals(installed, Start.started[1].component)
        // The download address is loaded in the page itself.
        assertEquals("https://www.cloudclass.example/odev.zip", page(main).lastLoadedUrl)
    }

    @Test
    fun pageGetsDeviceInfoViewPathsAndPreferences() {
        val main = mainScreen()
        val js = bridge(main)
        js.callBridgeReady(null)
        settle()
        // callBridgeReady answers by calling the page's callBridge with setDeviceInfo and a
        // comma-joined pair.
        assertEquals("callBridge('setDeviceInfo','robolectric,1.0.6')", page(main).lastEvaluatedJavascript)
        // Saved as key|path; reading the key back passes the path JSON-encoded, with slashes
        // escaped as \/.
        js.saveViewPaths("dersler|/ders/5/konu/2")
        js.getViewPaths("dersler")
        settle()
        assertEquals("callBridge(\"viewPaths\",\"\\/ders\\/5\\/konu\\/2\")", page(main).lastEvaluatedJavascript)
        js.setPreferenceValue("{\"key\":\"tema\",\"value\":\"koyu\"}")
        // The get request names the page function that receives the stored value as a JSON string.
        js.getPreferenceValue("{\"key\":\"tema\",\"method\":\"applyTheme\"}")
        settle()
        assertEquals("applyTheme(\"koyu\")", page(main).lastEvaluatedJavascript)
        // Text that is not JSON changes nothing.
        js.setPreferenceValue("bozuk")
        assertEquals("koyu", AppPrefManager.getString("tema"))

        // a page of another site reads and writes no preference
        main.webView.loadUrl("https://baska.example/sayfa")
        js.setPreferenceValue("{\"key\":\"tema\",\"value\":\"acik\"}")
        js.saveViewPaths("dersler|/baska")
        js.getPreferenceValue("{\"key\":\"password\",\"method\":\"steal\"}")
        js.getViewPaths("password")
        settle()
        // Neither the other site's writes nor its reads had any effect: both stored values stay
        // and no new script ran.
        assertEquals(listOf("koyu", "/ders/5/konu/2"), listOf(AppPrefManager.getString("tema"), AppPrefManager.getString("dersler")))
        assertEquals("applyTheme(\"koyu\")", page(main).lastEvaluatedJavascript)
    }

    @Test
    fun spinnersAndOrientationFollowThePage() {
        val main = mainScreen()
        val js = bridge(main)
        js.showSpinner()
        settle()
        // showSpinner puts up a ProgressDialog, and hideSpinner dismisses it.
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog && ShadowDialog.getLatestDialog().isShowing)
        js.hideSpinner()
        settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        js.lockOrientationLandscape()
        settle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        // The landscape lock also goes fullscreen, and unlocking undoes both.
        assertNotEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        js.unlockOrientation()
        settle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.requestedOrientation)
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @Test
    fun renewSessionKeepsAValidPageAndLogsInAgainForAnExpiredOne() {
        val main = mainScreen()
        val start = page(main).lastLoadedUrl
        bridge(main).renewSession()
        settle()
        // With a live session, renewal leaves the page where it was and no dialog showing.
        assertEquals(start, page(main).lastLoadedUrl)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val sid = AppPrefManager.getSID()
        // An expired session is renewed by logging in again without the user: there is a new SID,
        // and the page loads the entrance URL for the address it started on.
        server.expireSessions()
        bridge(main).renewSession()
        settle()
        assertNotEquals(sid, AppPrefManager.getSID())
        assertEquals(AppPrefManager.getEntranceUrl(start), page(main).lastLoadedUrl)

        server.expireSessions()
        server.overrides["account.ogrenci"] = "YeniSifre|Ayşe|Yılmaz|1001"
        bridge(main).renewSession()
        assertTrue(settle() is LoginActivity)
    }

    @Test
    fun removeAllCookieLogsOutAndDropsThePushToken() {
        val main = mainScreen()
        // Login registered a push token under the account's id.
        assertTrue(server.pushTokens.containsKey("1001"))
        // Logging out ends every server session, drops that token, clears the saved login and SID,
        // and returns to the login screen.
        bridge(main).removeAllCookie()
        assertTrue(settle() is LoginActivity)
        assertTrue(server.sessions.isEmpty())
        assertNull(server.pushTokens["1001"])
        assertFalse(AppPrefManager.isUserLoggedIn())
        assertNull(AppPrefManager.getSID())
    }

    @Test
    fun portalAddressLogsOutAndOtherAddressesOpen() {
        val main = mainScreen()
        bridge(main).openUrl("www.cloudclass.example/yardim")
        assertTrue(settle() is MainActivity)
        assertEquals("http://www.cloudclass.example/yardim", Start.started.last().dataString)
        // The portal address is not opened; the app logs out instead, and every server session
        // ends.
        bridge(main).openUrl("https://portal.example/")
        assertTrue(settle() is LoginActivity)
        assertTrue(server.sessions.isEmpty())
    }
}
