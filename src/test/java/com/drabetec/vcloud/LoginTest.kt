package com.drabetec.vcloud

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import com.drabetec.vcloud.Activities.LoginActivity
import com.drabetec.vcloud.Activities.MainActivity
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.GlobalVariables
import com.drabetec.vcloud.Managers.Network.Apis.UserAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    private fun startPage(main: MainActivity): String = page(main).lastLoadedUrl

    @Test
    fun goodCredentialsOpenTheStartPageWithTheSession() {
        val main = login("ogrenci", "Sifre123") as MainActivity
        val sid = AppPrefManager.getSID()
        assertEquals(GlobalVariables.redirectUrl, startPage(main))
        assertTrue(startPage(main).contains("sid=$sid"))
        val cookies = CookieManager.getInstance().getCookie(".cloudclass.example")
        assertTrue(cookies.contains("sid=$sid") && cookies.contains("locale=tr-tr"))
        assertTrue(main.webView.settings.userAgentString.endsWith(" CloudClassApp"))
        assertEquals("Ayşe", AppPrefManager.getUserFirstName())
    }

    @Test
    fun emptyFieldsAreAskedForAndNothingIsSent() {
        Start.launchApp()
        val screen = settle()
        screen.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(screen.getString(R.string.please_enter_your_username), shadowOf(alert()!!).message)
        screen.findViewById<TextView>(R.id.usernameEditText).text = "ogrenci"
        screen.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(screen.getString(R.string.please_enter_your_password), shadowOf(alert()!!).message)
        settle()
        assertTrue(server.sessions.isEmpty())
    }

    @Test
    fun wrongPasswordShowsAReadableAlert() {
        assertTrue(login("ogrenci", "yanlis") is LoginActivity)
        assertEquals("Kullanıcı adı veya şifre hatalı.", shadowOf(alert()!!).message)
        assertFalse(AppPrefManager.isUserLoggedIn())
    }

    @Test
    fun accountsOfOtherProductsAreSentToTheirStorePage() {
        for ((user, store) in listOf("okul" to "com.dogakoleji.mdoga", "kurum" to "com.drabetec.vcloud",
            "lgs" to "com.drabetec.vcloud.lgs")) {
            val screen = login(user, "Sifre123")
            tap(BUTTON_POSITIVE)
            assertTrue(screen.isFinishing)
            settle()
            assertEquals("market://details?id=$store", Start.started.last().dataString)
        }
    }

    @Test
    fun betaUsersGetPreProductionAndDebugUsersTheUrlBar() {
        login("vbeta.ogretmen", "Sifre123")
        AppPrefManager.logout()
        assertTrue(AppPrefManager.getFrontendUrl().startsWith("https://app.staging.example/beta/"))
        val main = login("ogrenci@debug", "Sifre123")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvSettings).visibility)
        assertTrue(AppPrefManager.getFrontendUrl().startsWith("https://app.production.example/"))
    }

    @Test
    fun rememberedUserLogsInAgainAtTheNextLaunch() {
        login("ogrenci", "Sifre123")
        val sid = AppPrefManager.getSID()
        var main = relaunch() as MainActivity
        assertEquals(AppPrefManager.getEntranceUrl(), startPage(main))
        assertTrue(startPage(main).contains("sid=$sid&playerUrl=https://www.cloudclass.example/player/index.html"))

        server.expireSessions()
        main = relaunch() as MainActivity
        assertFalse(AppPrefManager.getSID() == sid)
        assertEquals(GlobalVariables.redirectUrl, startPage(main))

        server.expireSessions()
        server.overrides["account.ogrenci"] = "YeniSifre|Ayşe|Yılmaz|1001"
        assertTrue(relaunch() is LoginActivity)
        assertFalse(AppPrefManager.isUserLoggedIn())
    }

    @Test
    fun languageSwitchFlipsTurkishAndEnglish() {
        Start.launchApp()
        val screen = settle() as LoginActivity
        val button = screen.findViewById<TextView>(R.id.loginButton)
        val flag = screen.findViewById<ImageView>(R.id.iconLanguage)
        screen.onClickChangeLanguage(button)
        assertEquals("en", AppPrefManager.getDefaultLanguage())
        assertEquals("Login", button.text)
        assertEquals("Username", screen.findViewById<TextView>(R.id.usernameEditText).hint)
        assertEquals(R.drawable.englishicon, shadowOf(flag.drawable).createdFromResId)
        screen.onClickChangeLanguage(button)
        assertEquals("tr", AppPrefManager.getDefaultLanguage())
        assertEquals("Giriş Yap", button.text)
        assertEquals("Şifre", screen.findViewById<TextView>(R.id.passwordEditText).hint)
        assertEquals(R.drawable.turkishicon, shadowOf(flag.drawable).createdFromResId)
    }

    @Test
    fun unauthorizedAnswerLogsOutToTheLoginScreenUnlessItShows() {
        login("ogrenci", "Sifre123")
        server.expireSessions()
        UserAPI.getUserInfo(null)
        val screen = settle()
        assertTrue(screen is LoginActivity)
        assertFalse(AppPrefManager.isUserLoggedIn())

        UserAPI.getUserInfo(null)
        assertSame(screen, settle())
    }
}
