/*
 * Robolectric tests of where the app's first screen leads. Each test launches through Start, lets
 * pending work settle, then checks the resulting activity or alert. Server overrides must be
 * written before Start.launchApp() to shape the version answer. withHosts changes host lookup only
 * inside its block.
 */
package com.drabetec.vcloud

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import com.drabetec.vcloud.Activities.LoginActivity
import com.drabetec.vcloud.Managers.AppPrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.drabetec.standin.StandInServer
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress

class SplashTest : AppTest() {

    @Test
    fun freshInstallGoesOnToTheLoginScreen() {
        Start.launchApp()
        assertTrue(settle() is LoginActivity)
    }

    @Test
    fun forcedUpdateShowsItsMessageThenOpensItsUrl() {
        server.overrides["version.version"] = "1.0.7"
        server.overrides["version.force"] = "true"
        val splash = Start.launchApp()
        settle()
        val dialog = alert()!!
        assertEquals("Uygulamanın yeni bir sürümü var.", shadowOf(dialog).message.toString())
        dialog.getButton(BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(splash.isFinishing)
        assertEquals("https://www.cloudclass.example/indir", Start.started.last().dataString)
    }

    @Test
    fun optionalUpdateOffersTheStoreInTheSavedLanguageOrGoesOn() {
        server.overrides["version.version"] = "1.0.10"
        val splash = Start.launchApp()
        settle()
        assertEquals("Vazgeç", alert()!!.getButton(BUTTON_NEGATIVE).text)
        tap(BUTTON_POSITIVE)
        settle()
        assertTrue(splash.isFinishing)
        assertEquals("market://details?id=com.drabetec.vitamin", Start.started.last().dataString)

        AppPrefManager.setDefaultLanguage("en")
        Start.launchApp()
        settle()
        assertEquals("UPDATE", alert()!!.getButton(BUTTON_POSITIVE).text)
        // Declining an optional update does not finish the app; it goes on to LoginActivity.
        tap(BUTTON_NEGATIVE)
        assertTrue(settle() is LoginActivity)
    }

    @Test
    fun withoutAConnectionTheAlertClosesTheApp() {
        // The lambda removes every " google.com" from the host text, so the connection check
        // cannot reach it.
        withHosts({ it.replace(" google.com", "") }) {
            val splash = Start.launchApp()
            settle()
            assertTrue(Start.describe(splash).contains("İnternet bağlantınız bulunmamaktadır."))
            tap(BUTTON_POSITIVE)
            assertTrue(splash.isFinishing)
        }
    }

    @Test
    fun aConnectionCheckAnsweredWithAnErrorStatusStillGoesOn() {
        // google.com moves to a server of its own that answers 503
        val clock = HttpsServer.create(InetSocketAddress("127.0.0.2", 443), 0)
        clock.httpsConfigurator = StandInServer.tls()
        // Status 503 with length -1 sends no body. The connection check must treat this error
        // answer as a connection.
        clock.createContext("/") { it.responseHeaders.add("Connection", "close"); it.sendResponseHeaders(503, -1); it.close() }
        clock.start()
        try {
            withHosts({ it.replace(" google.com", "") + "127.0.0.2 google.com\n" }) {
                Start.launchApp()
                assertTrue(settle() is LoginActivity)
            }
        } finally {
            // Stopping in finally frees the address and port even when an assertion fails, so
            // later tests can bind them again.
            clock.stop(0)
        }
    }
}
