/*
 * Tests the QR reader that the page opens through the bridge. Scanned or typed codes return to the
 * main activity as a callBridge('qrId', …) script. Empty codes are refused, login codes are sent
 * to the server, and a camera denial closes the reader. A launch link's qrcode reaches the page
 * once. Scans are simulated by clearing the scanner's private result handler by reflection and
 * calling handleResult, as the scanner library does. The reader's result is handed back with
 * receiveResult, and the page's last evaluated script is compared.
 */
package com.drabetec.vcloud

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.drabetec.vcloud.Activities.MainActivity
import com.drabetec.vcloud.Activities.QRCodeActivity
import com.drabetec.vcloud.Activities.SplashActivity
import com.drabetec.vcloud.Managers.AppDelegate
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.karumi.dexter.DexterActivity
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

/**
 * The RecordingWebView shadow keeps the scripts that were run, so the launch-link test can count
 * how many times one was delivered.
 */
@Config(shadows = [RecordingWebView::class])
class QrCodeTest : AppTest() {

    @Before
    fun camera() {
        // Registers one camera with Robolectric, so the scanner has a camera to open and
        // cameraOn() can be true.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    }

    private fun openReader(main: MainActivity, forLogin: Boolean): QRCodeActivity {
        // Both bridge calls open QRCodeActivity, in login or plain mode; settle() must then report
        // that activity or the cast fails.
        if (forLogin) bridge(main).openScannerForQRLogin() else bridge(main).openQrReader()
        return settle() as QRCodeActivity
    }

    private fun scanner(qr: QRCodeActivity) = qr.findViewById<ZXingScannerView>(R.id.scannerView)

    /**
     * A non-null private mCameraWrapper means the scanner's camera is open.
     */
    private fun cameraOn(qr: QRCodeActivity) = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper")
        .apply { isAccessible = true }.get(scanner(qr)) != null

    /**
     * Returns the Field itself, so callers can both read and overwrite the handler.
     */
    private fun resultHandler(qr: QRCodeActivity) = ZXingScannerView::class.java.getDeclaredField("mResultHandler")
        .apply { isAccessible = true }

    /** Delivers decoded text as the scanner does: its handler is taken until the preview resumes. */
    private fun scan(qr: QRCodeActivity, text: String) {
        // The scanner's handler must be cleared here; the empty-code test relies on it staying
        // null while the invalid-code alert shows and being restored after OK.
        resultHandler(qr).set(scanner(qr), null)
        qr.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        settle()
    }

    private fun backToPage(main: MainActivity, qr: QRCodeActivity): String {
        assertTrue(qr.isFinishing)
        // Feeds the finished reader's result code and intent to the main activity's result
        // handling, with the reader's own intent as the request.
        shadowOf(main).receiveResult(qr.intent, shadowOf(qr).resultCode, shadowOf(qr).resultIntent)
        return page(main).lastEvaluatedJavascript
    }

    @Test
    fun scannedAndTypedCodesGoBackToThePage() {
        val main = mainScreen()
        // A qrcode query parameter is taken alone, a /qr/ path gives its last segment, and other
        // text such as a phone URI passes through unchanged.
        for ((text, code) in listOf("https://www.cloudclass.example/giris?qrcode=ABC123" to "ABC123",
            "https://www.cloudclass.example/qr/KOD7" to "KOD7", "tel:+905551112233" to "tel:+905551112233")) {
            val qr = openReader(main, false)
            assertEquals(ContextCompat.getColor(qr, R.color.colorOrange),
                qr.findViewById<TextView>(R.id.scanQrCodeTextView).currentTextColor)
            assertEquals(View.VISIBLE, qr.findViewById<View>(R.id.scanQrCodeIndicator).visibility)
            assertEquals(View.GONE, qr.findViewById<View>(R.id.enterQrCodeIndicator).visibility)
            assertTrue(cameraOn(qr))
            scan(qr, text)
            // This result script has no "javascript:" prefix and quotes the code with double
            // quotes, unlike the launch-link script.
            assertEquals("callBridge('qrId',\"$code\")", backToPage(main, qr))
        }
        val qr = openReader(main, false)
        qr.onClickEnterQrCode(null)
        assertEquals(View.VISIBLE, qr.findViewById<View>(R.id.layEnterCode).visibility)
        assertEquals(ContextCompat.getColor(qr, R.color.colorOrange),
            qr.findViewById<TextView>(R.id.enterQrCodeTextView).currentTextColor)
        // Switching to typed entry releases the camera.
        assertFalse(cameraOn(qr))
        // The surrounding spaces must be trimmed, giving DERS-42.
        qr.findViewById<EditText>(R.id.qrCodeEditText).setText("  DERS-42 ")
        qr.onClickSearchCode(null)
        assertEquals("callBridge('qrId',\"DERS-42\")", backToPage(main, qr))
    }

    @Test
    fun emptyCodesAreRefusedAndScanningGoesOn() {
        val qr = openReader(mainScreen(), false)
        qr.onClickEnterQrCode(null)
        qr.onClickSearchCode(null)
        assertEquals(qr.getString(R.string.please_enter_qr_code), ShadowToast.getTextOfLatestToast())
        assertFalse(qr.isFinishing)
        qr.onClickScanQrCode(null)
        // An empty scan shows the invalid-code alert instead of finishing.
        scan(qr, "")
        assertEquals(qr.getString(R.string.invalid_qr_code), shadowOf(alert()!!).message)
        assertNull(resultHandler(qr).get(scanner(qr)))
        tap(android.content.DialogInterface.BUTTON_POSITIVE)
        assertNotNull(resultHandler(qr).get(scanner(qr)))
        assertFalse(qr.isFinishing)
    }

    @Test
    fun loginQrSignsTheBrowserIn() {
        val main = mainScreen()
        var qr = openReader(main, true)
        // Login mode hides the section tabs and changes the title.
        assertEquals(View.GONE, qr.findViewById<View>(R.id.laySection).visibility)
        assertEquals(qr.getString(R.string.login_by_qrcode), qr.title)
        // This code leaves the reader open with scanning resumed. Only the next code finishes it
        // and is recorded by the server as used.
        scan(qr, "vcloudlogincode=WEB-YOK")
        assertFalse(qr.isFinishing)
        assertNotNull(resultHandler(qr).get(scanner(qr)))
        scan(qr, "vcloudlogincode=WEB-7731")
        assertTrue(qr.isFinishing)
        assertEquals(qr.getString(R.string.login_success_please_follow_on_browser), ShadowToast.getTextOfLatestToast())
        assertTrue(server.usedQrCodes.contains("WEB-7731"))
    }

    @Test
    fun deniedCameraShowsItsToastAndCloses() {
        // With the camera denied, Dexter's permission activity comes up on top; the reader behind
        // it is taken from AppDelegate's current activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val main = mainScreen()
        bridge(main).openQrReader()
        val dexter = settle() as DexterActivity
        val qr = AppDelegate.getAppDelegate().currentActivity as QRCodeActivity
        dexter.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        assertEquals(qr.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(qr.isFinishing)
    }

    @Test
    fun launchLinkCodeReachesThePageOnceItIsReady() {
        // a tapped link opens the activity that the system resolves for it
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cloudclass.example/ders/ac?qrcode=LINK-5"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving the browsable link checks that the manifest routes it to SplashActivity, which
        // is then used as the login's opening intent.
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(SplashActivity::class.java.name, target.name)
        val main = login("ogrenci", "Sifre123", opening = link.setClassName(target.packageName, target.name)) as MainActivity
        bridge(main).callBridgeReady(null)
        // Readiness is reported twice, yet the count must stay 1, so the link's code is delivered
        // only once.
        bridge(main).callBridgeReady(null)
        settle()
        assertEquals(1, RecordingWebView.scripts.count { it == "javascript:callBridge('qrId','LINK-5')" })
    }
}
