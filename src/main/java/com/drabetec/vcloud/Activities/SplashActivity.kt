/*
 * Decides at launch whether to ask for an app update, then resumes a saved session or sends the
 * user on to login. KKTCEBA and VCloudMaya builds skip the version service. Other builds fetch
 * version info, and a failed request, unparsed data or a missing version all fall through to
 * startFlow. startFlow either restores the saved login or, after a 1.5 second delay, checks
 * connectivity through TimeManager before navigating. It also stores any "qrcode" deep-link
 * parameter and the incoming remote notification in AppDelegate.
 */
package com.drabetec.vcloud.Activities

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper

import com.drabetec.vcloud.Managers.AppDelegate
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.KKTCLogin
import com.drabetec.vcloud.Managers.Network.APIManager
import com.drabetec.vcloud.Managers.Network.ApiLoginFlow
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetResponseListener
import com.drabetec.vcloud.Managers.TimeManager
import com.drabetec.vcloud.Managers.Utils
import com.drabetec.vcloud.Models.MRemoteNotification
import com.drabetec.vcloud.Models.MUpdateData
import com.drabetec.vcloud.R

class SplashActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initView() {
    }

    override fun initData() {
        checkVersion()
    }

    private fun checkVersion() {
        if(AppDelegate.isKKTCEBA()){
            startFlow()
        }else if(AppDelegate.isVCloudMaya()){
            startFlow()
        } else {
            // The platform parameter is "Vitamin" for VCloudIndividual builds and "8" otherwise;
            // the response is parsed with MUpdateData.parse.
            APIManager.connect(APIManager.GET, "https://app.example/VCloudFrontEndService/external/version/getversioninfo?platform=" + (if (AppDelegate.isVCloudIndividual()) "Vitamin" else "8") + "&product=vCloud", null, OnGetResponseListener { ok, response, errorCode ->
                if (ok) {
                    processUpdateData(MUpdateData.parse(response))
                } else {
                    startFlow()
                }
            }, null)
        }
    }

    private fun processUpdateData(data: MUpdateData.MVersionInfoResult?) {
        if (data == null) {
            startFlow()
        } else if (data.version != null) {
            // Version names are compared part by part as numbers; "1.2.0" is older than "1.3.0"
            // and "1.0.10" is newer than "1.0.9".
            if (compareVersions(Utils.getVersionName(), data.version!!) < 0) {
                // A forced update gives only OK, which logs out, opens data.url and closes the app
                // screen, so there is no way to continue. An optional update offers update or
                // cancel, with Turkish labels when the default language is "tr" in any case;
                // cancel continues with startFlow.
                if (data.force) {
                    Utils.showAlertWithOkay(this, data.message, DialogInterface.OnClickListener { di, i ->
                        AppPrefManager.logout()
                        Utils.openUrl(this, data.url)
                        finish()
                    })
                }else{
                    Utils.showAlertWithOkay(this, "", data.message, if (AppPrefManager.getDefaultLanguage().equals("tr", true))"GÜNCELLE" else "UPDATE", DialogInterface.OnClickListener { dialog, which ->
                        Utils.openAppUpdate(this)
                        this.finish()
                    },
                    if (AppPrefManager.getDefaultLanguage().equals("tr", true))"Vazgeç" else "Cancel", DialogInterface.OnClickListener { dialog, which ->
                        startFlow()
                    })
                }
            } else {
                startFlow()
            }
        } else {
            startFlow()
        }
    }

    /**
     * Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0". The function returns the
     * difference at the first part that differs: "1.4.2" against "1.6.0" gives -2. The caller uses
     * only the sign.
     */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".")
        val y = b.split(".")
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = (x.getOrNull(i)?.toIntOrNull() ?: 0) - (y.getOrNull(i)?.toIntOrNull() ?: 0)
            if (d != 0) return d
        }
        return 0
    }

    private fun startFlow() {
        controlAndStartTimer()

        intent?.let {
            it.data?.let {
                it.query?.let {
                    // The substring test comes first, so a query like "myqrcode=X" passes it.
                    // getQueryParameter may then store null; "?qrcode=ABC" stores "ABC".
                    if(it.contains("qrcode")) {
                        AppDelegate.getAppDelegate().qrcode = intent?.data?.getQueryParameter("qrcode")
                    }
                }

            }
        }
        AppDelegate.getAppDelegate().remoteNotification = MRemoteNotification.checkNotification(intent)
    }

    private fun controlAndStartTimer() {
        // Logged-in users skip both the splash delay and the connection check.
        if (AppPrefManager.isUserLoggedIn()) {
            controlSession()
        } else {
            startSplashTimer()
        }
    }

    private fun controlSession() {
        if(AppDelegate.isKKTCEBA()){
            KKTCLogin(this, AppPrefManager.getUsername(), AppPrefManager.getPassword())
        }else{
            ApiLoginFlow(this, AppPrefManager.getUsername(), AppPrefManager.getPassword(), false, true, false)
        }
    }

    private fun startSplashTimer() {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            checkConnection()
        }, 1500)
    }

    private fun checkConnection() {
        // Only opError is read; the success flag does not affect navigation. runOnUiThread keeps
        // the navigation and the dialog on the main thread.
        TimeManager.getInstance().getTime { success, opError ->
            runOnUiThread {
                if (!opError) {
                    // enableWebLogin picks navigateUser; otherwise navigateToLogin(true) is
                    // called.
                    if(AppDelegate.enableWebLogin()){
                        navigateUser()
                    }else {
                        navigateToLogin(true)
                    }
                } else {
                    Utils.showAlertWithOkay(this, "İnternet bağlantınız bulunmamaktadır. Uygulamayı kullanabilmek için aktif bir bağlantınız olması gerekmektedir.", DialogInterface.OnClickListener { p0, p1 ->
                        finish()
                    })
                }
            }
        }
    }
}
