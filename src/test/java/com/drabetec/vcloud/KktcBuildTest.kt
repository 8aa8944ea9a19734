package com.drabetec.vcloud

import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.webkit.CookieManager
import com.drabetec.vcloud.Activities.LoginActivity
import com.drabetec.vcloud.Activities.MainActivity
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.GlobalVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder

/** The KKTC EBA build (net.mebeba.kktceba.aos), run by its own surefire execution. */
class KktcBuildTest : AppTest() {

    @Test
    fun portalLoginOpensTheRedirectionUrlWithItsCookies() {
        server.overrides["version.version"] = "9.0.0"
        server.overrides["version.force"] = "true"
        val main = login("kktcogrenci", "Sifre123") as MainActivity
        val sid = AppPrefManager.getSID()
        assertEquals("https://lessons.partner.example/lessons/index.jsp?ticket=$sid", page(main).lastLoadedUrl)
        assertEquals("checkSid=$sid; sid=$sid", CookieManager.getInstance().getCookie("https://lessons.partner.example/lessons/"))
        assertTrue(main.webView.settings.userAgentString.endsWith(" Android EbaMobil"))
        assertEquals("Ali", AppPrefManager.getUserFirstName())

        page(main).downloadListener.onDownloadStart("https://lessons.partner.example/files/odev.pdf",
            main.webView.settings.userAgentString, "attachment; filename=odev.pdf", "application/pdf", 10)
        val downloads = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals("https", shadowOf(downloads.getRequest(0)).uri.scheme)
    }

    @Test
    fun unreachablePortalEndsTheLoginWithAnError() {
        withHosts({ it.replace("portal.mebnet.net ", "") }) {
            assertTrue(login("kktcogrenci", "Sifre123") is LoginActivity)
            assertEquals("Bir hata meydana geldi. Lütfen tekrar deneyiniz.", shadowOf(alert()!!).message)
            assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
        }
    }

    @Test
    fun wrongPasswordShowsThePortalMessageAndSavesNothing() {
        assertTrue(login("kktcogrenci", "yanlis") is LoginActivity)
        assertEquals("Kullanıcı adı veya şifre hatalı.", shadowOf(alert()!!).message)
        assertFalse(AppPrefManager.isUserLoggedIn())
        assertNull(AppPrefManager.getUsername())
    }

    @Test
    fun rememberedUserLogsInAgainAndRenewalReloadsThePage() {
        login("kktcogrenci", "Sifre123")
        val main = relaunch() as MainActivity
        val current = page(main).lastLoadedUrl
        bridge(main).renewSession()
        assertSame(main, settle())
        assertEquals(GlobalVariables.redirectUrl + "&playerUrl=" + URLEncoder.encode(current, "utf-8"), page(main).lastLoadedUrl)
        val sid = AppPrefManager.getSID()
        assertEquals("checkSid=$sid; sid=$sid", CookieManager.getInstance().getCookie("https://lessons.partner.example/"))
    }
}
