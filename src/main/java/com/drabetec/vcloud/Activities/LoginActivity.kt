/*
 * Shows the login form, fixes the app language to Turkish on start, and hands the entered
 * credentials to one of two login flows. initView does the setup: it stores and applies the "tr"
 * locale, hides the language switcher, binds the views and pre-fills the username saved in
 * AppPrefManager. onClickLogin reads the bound fields, so it needs initView to have run first.
 * onClickChangeLanguage toggles the stored language and rewrites the texts already on screen.
 */
package com.drabetec.vcloud.Activities

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.drabetec.vcloud.Managers.AppDelegate
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.KKTCLogin
import com.drabetec.vcloud.Managers.LocaleHelper
import com.drabetec.vcloud.Managers.Network.ApiLoginFlow
import com.drabetec.vcloud.Managers.Utils
import com.drabetec.vcloud.R
import java.util.Locale

class LoginActivity : BaseActivity() {

    private var languageTextView: TextView? = null
    private var loginButton: TextView? = null
    private var iconLanguage: ImageView? = null
    private var usernameEditText: EditText? = null
    private var passwordEditText: EditText? = null


    override fun initData() {
        // No Action
    }

    override fun initView() {
        // setDefaultLanguage is called here with a language code and again below with a flag;
        // onClickChangeLanguage later reads the stored value back through getDefaultLanguage.
        AppPrefManager.setDefaultLanguage("tr")
        val layChangeLanguage = findViewById<View>(R.id.layChangeLanguage)
        layChangeLanguage.visibility = View.GONE

        Locale.setDefault(Locale("tr"))
        LocaleHelper.setLocale(this, "tr")
        AppPrefManager.setDefaultLanguage(true)

        languageTextView = findViewById(R.id.languageTextView)
        loginButton = findViewById(R.id.loginButton)
        iconLanguage = findViewById(R.id.iconLanguage)
        usernameEditText = findViewById(R.id.usernameEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        // Pre-fills the username stored in AppPrefManager, so only the password has to be typed
        // again.
        usernameEditText?.setText(AppPrefManager.getUsername())
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    fun onClickLogin(view: View) {
        // The !! throws if initView has not assigned these fields. Because of the trim, input made
        // only of spaces counts as empty in the checks below.
        val username = usernameEditText!!.text.toString().trim()
        val password = passwordEditText!!.text.toString().trim()

        if (username.isEmpty()) {
            Utils.showAlertWithOkay(this, R.string.please_enter_your_username)
            return
        }

        if (password.isEmpty()) {
            Utils.showAlertWithOkay(this, R.string.please_enter_your_password)
            return
        }

        // Each tap that passes both checks starts exactly one login flow, and both flows get this
        // activity and the trimmed credentials.
        if (AppDelegate.isKKTCEBA()) {
            KKTCLogin(this, username, password)
        } else {
            ApiLoginFlow(this, username, password, false, false, true)
        }
    }

    fun onClickChangeLanguage(view: View) {
        // This toggles the language: a stored "tr" (any letter case) gives isTurkish = false and
        // switches to "en", and any other stored value switches to "tr".
        var isTurkish = !AppPrefManager.getDefaultLanguage().equals("tr", true)
        AppPrefManager.setDefaultLanguage(isTurkish)

        Locale.setDefault(Locale(if (isTurkish) "tr" else "en"))
        LocaleHelper.setLocale(this, if (isTurkish) "tr" else "en")

        if (isTurkish) {
            iconLanguage?.setImageResource(R.drawable.turkishicon)
        } else {
            iconLanguage?.setImageResource(R.drawable.englishicon)
        }

        // Views already on screen keep the strings of the old locale, so each visible text and
        // hint is reloaded from resources after the locale change.
        languageTextView?.setText(R.string.language)
        passwordEditText?.setHint(R.string.password_placeholder)
        usernameEditText?.setHint(R.string.username_placeholder)
        loginButton?.setText(R.string.login_button_text)
    }
}
