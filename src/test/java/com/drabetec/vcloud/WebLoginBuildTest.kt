/*
 * Tests of the web-login build. The splash goes straight to MainActivity. page() and bridge()
 * expose the loaded page and the calls that the web content can make.
 */
package com.drabetec.vcloud

import com.drabetec.vcloud.Activities.MainActivity
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.GlobalVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URLEncoder

/** The web-login build of Maya (com.drabetec.maya), run by its own surefire execution. */
class WebLoginBuildTest : AppTest() {

    @Test
    fun splashGoesStraightToTheWebLoginPage() {
        Start.launchApp()
        val main = settle() as MainActivity
        assertEquals("https://webview-login.example/beta/VCollabSite/webview-login.jsp?packageName=com.drabetec.maya",
            page(main).lastLoadedUrl)
    }

    @Test
    fun renewalAndCookieRemovalLoadTheWebLoginPage() {
        Start.launchApp()
        val main = settle() as MainActivity
        main.webView.loadUrl("https://www.cloudclass.example/ders?id=5")
        bridge(main).renewSession()
        settle()
        // The current page address is URL-encoded, so "?id=5" goes in as "%3Fid%3D5".
        assertEquals(GlobalVariables.getWebLoginUrl() + "&sessionRedirectUrl=" +
            URLEncoder.encode("https://www.cloudclass.example/ders?id=5", "utf-8"), page(main).lastLoadedUrl)
        assertTrue(page(main).lastLoadedUrl.startsWith("https://web.production.example/"))
        assertTrue(page(main).wasClearHistoryCalled())

        AppPrefManager.setString("credentials", "ogretmen|gizli")
        bridge(main).removeAllCookie()
        settle()
        // Cookie removal keeps the user part of the saved credentials up to "|" and drops the
        // rest: "ogretmen|gizli" becomes "ogretmen|".
        assertEquals("ogretmen|", AppPrefManager.getString("credentials"))
        assertEquals(GlobalVariables.getWebLoginUrl(), page(main).lastLoadedUrl)
    }
}
