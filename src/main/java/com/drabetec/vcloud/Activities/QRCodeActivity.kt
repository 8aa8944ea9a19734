/*
 * Scans a QR code with the camera or takes one typed by hand, then hands it back to the calling
 * activity as a "qrCode" result extra. initView sets the ZXingScannerView to decode only QR codes,
 * makes this activity its result handler and checks the camera permission. A decoded code arrives
 * in handleResult, which stores it in qrCode and validates it. Text containing "vcloudlogincode="
 * goes to the login API; anything else ends the screen. The overridden finish reads the shared
 * qrCode field to build the result, so qrCode must be set before any finish call.
 */
package com.drabetec.vcloud.Activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.drabetec.vcloud.Managers.Network.Apis.LoginAPI
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetMBaseResultListener
import com.drabetec.vcloud.Managers.ToastManager
import com.drabetec.vcloud.Managers.Utils
import com.drabetec.vcloud.Models.ToastType
import com.drabetec.vcloud.R

import me.dm7.barcodescanner.zxing.ZXingScannerView

class QRCodeActivity : BaseActivity(), ZXingScannerView.ResultHandler {
    // region Variables
    var TAG = "QR"
    private var mScannerView: ZXingScannerView? = null
    /**
     * Starts empty, so finish sets no result until a scan or typed code fills it; a permission
     * denial therefore returns nothing.
     */
    private var qrCode: String? = ""
    private var enterQrCodeIndicator: View? = null
    private var enterQrCodeTextView: TextView? = null
    private var scanQrCodeTextView: TextView? = null
    private var scanQrCodeIndicator: View? = null
    // endregion

    private var isForLogin: Boolean = false

    //region Initialize
    override fun getLayoutId(): Int {
        return R.layout.activity_q_r_code
    }

    override fun initData() {

    }

    override fun initView() {
        enterQrCodeTextView = findViewById(R.id.enterQrCodeTextView)
        scanQrCodeTextView = findViewById(R.id.scanQrCodeTextView)
        scanQrCodeIndicator = findViewById(R.id.scanQrCodeIndicator)
        enterQrCodeIndicator = findViewById(R.id.enterQrCodeIndicator)

        // With "isForLogin" true, the tab section is hidden and the title changes; scanning itself
        // works the same.
        isForLogin = intent.getBooleanExtra("isForLogin",false)
        if(isForLogin){
            val laySection = findViewById<View>(R.id.laySection)
            laySection!!.visibility = View.GONE
            setTitle(R.string.login_by_qrcode)
        }

        mScannerView = findViewById(R.id.scannerView)
        mScannerView?.setResultHandler(this)
        val formats = ArrayList<BarcodeFormat>()
        formats.add(BarcodeFormat.QR_CODE)

        showBackButton()
        mScannerView?.setFormats(formats)

        checkCameraPermission()
    }

    override fun handleResult(rawResult: Result?) {
        Log.v(TAG, rawResult!!.text)
        Log.v(TAG, rawResult.barcodeFormat.toString())
        // Stored in the field first because validateQRCode and finish both read qrCode rather than
        // taking a parameter.
        qrCode = rawResult.text
        validateQRCode()
    }
    //endregion


    /**
     *
     * Check camera permission if already granted or not. If permission not granted then request permission.
     */
    private fun checkCameraPermission() {
        // If the permission is already granted, onClickScanQrCode starts the camera and also sets
        // the tab highlights. A fresh grant only starts the camera. A denial shows an error toast
        // and finishes with qrCode still empty.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        mScannerView!!.startCamera()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        ToastManager.show(R.string.camera_permission, ToastType.ERROR)
                        finish()
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest,
                        token: PermissionToken
                    ) {
                        // Continues the request without showing any explanation first.
                        token.continuePermissionRequest()
                    }
                }).check()
        } else {
            onClickScanQrCode(null)
        }
    }

    /**
     *
     * Check QR Code is valid or not.
     */
    private fun validateQRCode() {
        if (qrCode == null || qrCode!!.length == 0) {
            // After an empty scan, OK resumes the preview with this handler so the user can scan
            // again.
            Utils.showAlertWithOkay(this, getString(R.string.invalid_qr_code), DialogInterface.OnClickListener { p0, p1 ->
                mScannerView!!.resumeCameraPreview(this)
            })
        } else {
            if(qrCode!!.contains("vcloudlogincode=")) {
                // Every "vcloudlogincode=" is removed, so "vcloudlogincode=AB12" gives "AB12". On
                // success, finish still returns the full scanned text, because qrCode is not
                // changed here.
                processLoginQR(qrCode!!.replace("vcloudlogincode=", ""))
            }else {
                finish()
            }
        }
    }

    /**
     *
     * If some qr is found then return it on previous activity.
     */
    override fun finish() {
        // Runs for every finish call, including those after login and permission denial. With an
        // empty qrCode no result is set, so the caller gets the default result.
        if (qrCode != null && qrCode!!.isNotEmpty()) {
            var resultIntent = Intent()

            var uri = Uri.parse(qrCode)
            // A "qrcode" query parameter wins. Otherwise a "/qr/" link is cut to its last path
            // segment ("x/qr/ABC" gives "ABC"). Otherwise the whole text is returned trimmed. Text
            // such as "tel:123" has no query to look in.
            var qrCodeParam = if (uri.isHierarchical) uri.getQueryParameter("qrcode") else null
            if(qrCodeParam != null) {
                resultIntent.putExtra("qrCode", qrCodeParam.trim())
            }else{
                if(qrCode!!.contains("/qr/")) {
                    qrCode = "${uri.lastPathSegment}"
                }
                resultIntent.putExtra("qrCode", qrCode!!.trim())
            }
            setResult(Activity.RESULT_OK, resultIntent)
        }
        super.finish()
    }

    private fun processLoginQR(loginQR: String) {

        // The progress dialog stays up until the QRCodeLogin callback dismisses it.
        showProgressDialog(false)

        LoginAPI.QRCodeLogin(loginQR.trim(), OnGetMBaseResultListener {
            dismissProgressDialog()

            if(it.success){
                ToastManager.show(R.string.login_success_please_follow_on_browser, ToastType.SUCCESS)
                finish()
            }else{
                // A failed login shows no message here; the preview resumes so another code can be
                // scanned.
                mScannerView!!.resumeCameraPreview(this@QRCodeActivity)
            }
        })
    }

    //region onClick
    fun onClickScanQrCode(view: View?) {
        scanQrCodeTextView!!.setTextColor(ContextCompat.getColor(this, R.color.colorOrange))
        scanQrCodeIndicator!!.visibility = View.VISIBLE
        enterQrCodeTextView!!.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark))
        enterQrCodeIndicator!!.visibility = View.GONE

        // Re-registers the handler before starting the camera, so scanning restarts after
        // onClickEnterQrCode stopped it.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
        val layEnterCode = findViewById<View>(R.id.layEnterCode)
        layEnterCode!!.visibility = View.GONE
    }

    fun onClickEnterQrCode(view: View?) {
        val layEnterCode = findViewById<View>(R.id.layEnterCode)
        layEnterCode!!.visibility = View.VISIBLE
        scanQrCodeTextView!!.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark))
        scanQrCodeIndicator!!.visibility = View.GONE
        enterQrCodeTextView!!.setTextColor(ContextCompat.getColor(this, R.color.colorOrange))
        enterQrCodeIndicator!!.visibility = View.VISIBLE
        // Stopping the camera means no scan result can arrive while the user types.
        mScannerView!!.stopCamera()
    }

    fun onClickSearchCode(view: View?) {
        val qrCodeEditText = findViewById<EditText>(R.id.qrCodeEditText)!!

        // The trim removes leading and trailing characters at or below space, which includes
        // control characters.
        qrCode = qrCodeEditText.text.toString().trim { it <= ' ' }
        if (qrCode!!.isEmpty()) {
            ToastManager.show(R.string.please_enter_qr_code, ToastType.INFO)
        } else {
            // Typed text skips validateQRCode, so it never takes the login path. It passes through
            // the same query and "/qr/" parsing in finish as a scanned code.
            finish()
        }
    }

    //endregion
}
