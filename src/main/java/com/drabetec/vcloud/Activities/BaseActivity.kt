/*
 * Base of the app's screens. onCreate records the activity in AppDelegate as the current one, sets
 * the layout from getLayoutId, then runs initView before initData, so the data code finds the
 * views already in place. onResume records the activity again, so AppDelegate follows whichever
 * screen is in front. The helpers keep one progress dialog at a time, move to the login or main
 * screen while finishing this one, start the QR reader for a result, start a live lesson, open
 * other apps or their store page, and check the storage permission.
 */
package com.drabetec.vcloud.Activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.drabetec.vcloud.Managers.AppDelegate
import com.drabetec.vcloud.Managers.GsonManager
import com.drabetec.vcloud.Managers.MeetingManager.MeetingLoginParams
import com.drabetec.vcloud.Managers.MeetingManager.StartMeetingFlow
import com.drabetec.vcloud.Managers.Utils
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import io.github.inflationx.viewpump.ViewPumpContextWrapper

abstract class BaseActivity : Activity() {

    companion object {
        /**
         * Request codes for startActivityForResult; openQRReader passes QR_CODE.
         */
        const val FILE_CHOOSER = 1001
        const val QR_CODE = 1002
    }

    /**
     * The dialog from showProgressDialog, or null when none has been shown since the last dismiss.
     */
    private var progressDialog: ProgressDialog? = null

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()

    /**
     * Wrapping the base context with ViewPump routes this screen's view inflation through
     * ViewPump's interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppDelegate.getAppDelegate().currentActivity = this
        setContentView(getLayoutId())
        initView()
        initData()
    }

    override fun onResume() {
        super.onResume()
        AppDelegate.getAppDelegate().currentActivity = this
    }

    fun showProgressDialog(cancelable: Boolean) {
        // A dialog already on screen is kept as it is, so a second call does not change its
        // cancelable setting.
        if (progressDialog?.isShowing == true) return
        progressDialog = ProgressDialog(this).apply {
            setCancelable(cancelable)
            show()
        }
    }

    fun dismissProgressDialog() {
        // There is no dismiss once the activity is destroyed. The reference is dropped either way,
        // so the next show builds a new dialog.
        if (progressDialog?.isShowing == true && !isDestroyed) progressDialog?.dismiss()
        progressDialog = null
    }

    fun navigateToLogin(clear: Boolean) {
        val intent = Intent(this, LoginActivity::class.java)
        // With clear, the login screen starts a fresh task that replaces every earlier screen;
        // without it, the screens under this one stay behind it.
        if (clear) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    fun navigateUser() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    fun openQRReader(isForLogin: Boolean) {
        val intent = Intent(this, QRCodeActivity::class.java)
        intent.putExtra("isForLogin", isForLogin)
        startActivityForResult(intent, QR_CODE)
    }

    // The page hands the lesson either as JSON (the owner's start needs "owner") or as the
    // '&'-separated form that MeetingLoginParams.parse reads.
    fun openCanliDers(data: String) {
        val params = if (data.trim().startsWith("{")) GsonManager.parse(data, MeetingLoginParams::class.java)
        else runCatching { MeetingLoginParams.parse(data) }.getOrNull()
        // The spinner is shown only when one of the two forms parsed. The flow is started either
        // way, with null when neither form parsed.
        if (params != null) showProgressDialog(false)
        StartMeetingFlow(params, this, false)
    }

    fun openApplicationWithBridgeUrl(bridgeUrl: String) {
        Utils.openDeepLink(this, bridgeUrl)
    }

    fun startExternalApp(packageName: String) {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // A null launch intent means the package is not installed or has no launcher screen, and
        // the package's store page is opened instead.
        if (intent != null) startActivity(intent) else Utils.openAppOnStore(this, packageName)
    }

    fun checkExternalStoragePermission(): Boolean {
        // Returns true only when the permission is already granted. Otherwise the request goes out
        // through Dexter and false returns at once, before any answer, so callers must check again
        // later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) return true
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {}

                override fun onPermissionDenied(response: PermissionDeniedResponse) {}

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                    // Continuing the request lets the system dialog appear instead of stopping at
                    // the rationale.
                    token.continuePermissionRequest()
                }
            }).check()
        return false
    }

    fun showBackButton() {
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the up arrow that showBackButton turns on; here it just closes this
        // screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
