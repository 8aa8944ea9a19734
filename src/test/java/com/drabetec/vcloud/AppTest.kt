package com.drabetec.vcloud

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.drabetec.standin.StandInServer
import android.webkit.ValueCallback
import android.webkit.WebView
import com.drabetec.vcloud.Activities.LoginActivity
import com.drabetec.vcloud.Activities.MainActivity
import com.drabetec.vcloud.UIObject.VCloudJavaInterface
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.GlobalVariables
import com.drabetec.vcloud.Managers.Network.APIManager
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File

/** Runs each test on a fresh install against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server: StandInServer = StandInServer.start()

    @Before
    fun freshInstall() {
        // The app's own statics outlive a test in Robolectric's sandbox
        for (name in listOf("SID", "pref", "prefEditor")) {
            AppPrefManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        APIManager.headers = null
        GlobalVariables.isDebugModeActive = false
        GlobalVariables.isPreProd = false
        GlobalVariables.redirectUrl = null
        server.overrides.clear()
        server.expireSessions()
        server.pushTokens.clear()
        server.usedQrCodes.clear()
        Start.started.clear()
        RecordingWebView.scripts.clear()
        // the system's permission dialogs are answered by the tests that need them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /** A later launch of the app: what only lived in memory is gone, the saved data stays. */
    fun relaunch(): Activity {
        GlobalVariables.redirectUrl = null
        Start.launchApp()
        return settle()
    }

    fun settle(): Activity = Start.settle(700)

    /** Runs with the hosts file changed, as when a name stops resolving or moves elsewhere. */
    fun <T> withHosts(change: (String) -> String, run: () -> T): T {
        val hosts = File(System.getProperty("jdk.net.hosts.file"))
        val saved = hosts.readText()
        try {
            hosts.writeText(change(saved))
            return run()
        } finally {
            hosts.writeText(saved)
        }
    }

    /** Types the credentials on the login screen, taps Login and lets the app settle. */
    fun login(username: String, password: String, opening: Intent? = null): Activity {
        if (opening == null) Start.launchApp() else Start.open(opening)
        val screen = settle() as LoginActivity
        screen.findViewById<EditText>(R.id.usernameEditText).setText(username)
        screen.findViewById<EditText>(R.id.passwordEditText).setText(password)
        screen.findViewById<android.view.View>(R.id.loginButton).performClick()
        return settle()
    }

    fun mainScreen(username: String = "ogrenci"): MainActivity = login(username, "Sifre123") as MainActivity

    fun page(main: MainActivity): ShadowWebView = shadowOf(main.webView as WebView)

    /** The object that the page reaches as JsInterface. */
    fun bridge(main: MainActivity) = page(main).getJavascriptInterface("JsInterface") as VCloudJavaInterface

    fun alert(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** Taps a button of the alert in front; its listener runs on the main looper. */
    fun tap(button: Int) {
        alert()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The web view's shadow, keeping every script that the app has the page run. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}
