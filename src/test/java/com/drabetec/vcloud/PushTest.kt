/*
 * Tests push handling: token registration with the test server, and notifications whose tap opens
 * the main page with an alert for the push. A push is delivered by starting the messaging service
 * under Robolectric and calling onMessageReceived directly. Posted notifications are read back
 * from the shadow NotificationManager, and open() replays a notification's tap intent. Each test
 * checks the server's recorded tokens, the alert's buttons, the last JavaScript the page ran, and
 * whether AppDelegate still holds the push.
 */
package com.drabetec.vcloud

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import com.drabetec.vcloud.Activities.MainActivity
import com.drabetec.vcloud.Managers.AppDelegate
import com.drabetec.vcloud.Managers.AppPrefManager
import com.drabetec.vcloud.Managers.FCM.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    /**
     * An empty body builds a data-only message with no notification part, as in the call sending
     * only resourceId 1; title and channel may be null.
     */
    private fun push(title: String?, body: String, channel: String?, data: Map<String, String>) =
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage(if (body.isEmpty()) null else RemoteMessage.Notification(title, body, channel), data))

    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Taps the notification and logs in; the page then reports that it is ready. */
    private fun open(notification: Notification): MainActivity {
        // The PendingIntent's saved intent is the Intent that a tap on the notification would
        // start.
        val tapped = shadowOf(notification.contentIntent).savedIntent
        // A logged-in user gets the tapped intent started directly, and the activity that settle()
        // reports is kept. Otherwise the login flow runs with the tapped intent as its opening, so
        // the push outlives the login. Either way, the cast fails if the main screen is not on
        // top.
        val main = (if (AppPrefManager.isUserLoggedIn()) Start.open(tapped).let { settle() }
        else login("ogrenci", "Sifre123", opening = tapped)) as MainActivity
        bridge(main).callBridgeReady(null)
        settle()
        return main
    }

    @Test
    fun tokenIsSentOnceAndAgainAfterARefusal() {
        // With this override the server refuses user 1001's token, so nothing is saved (empty
        // string) and nothing is recorded until the override is cleared.
        server.overrides["push.refused"] = "1001"
        mainScreen()
        assertEquals("", AppPrefManager.getSavedPushToken())
        assertTrue(server.pushTokens.isEmpty())

        server.overrides.clear()
        relaunch()
        val sent = server.pushTokens["1001"]!!
        assertEquals(AppPrefManager.getSavedPushToken(), sent["token"])
        assertEquals(mapOf("platformType" to "8", "firebaseEnabled" to "true", "userId" to "1001",
            "version" to "1.0.6", "product" to "vcloud"), sent - "token")

        // After a successful send, a further launch must send nothing; this is the "once" in the
        // test name.
        server.pushTokens.clear()
        relaunch()
        assertTrue(server.pushTokens.isEmpty())
    }

    @Test
    fun pushWithAnActionOpensItsResourceOnThePage() {
        push("Ödev", "Yeni ödev var", null, mapOf("notificationType" to "homework", "resourceId" to "77"))
        // This data-only message must post no notification, so single() passes only with the
        // homework push.
        push(null, "", null, mapOf("resourceId" to "1"))
        val shown = notifications().single()
        assertEquals("Ödev", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Yeni ödev var", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("vcloud_default", shown.channelId)

        val main = open(shown)
        assertEquals("Yeni ödev var", shadowOf(alert()!!).message)
        tap(BUTTON_POSITIVE)
        // The script carries the push's type and resource id, then 1001, the user id seen in the
        // token fields.
        assertEquals("javascript:callBridge('homework','77',1001)", page(main).lastEvaluatedJavascript)
        assertNull(AppDelegate.getAppDelegate().remoteNotification)
    }

    @Test
    fun closeOnlyClearsThePushAndOneWithoutActionHasCloseAlone() {
        // An empty title falls back to "Vitamin", while a given channel is used as is. Empty data
        // means no action, so only a close button is shown.
        push("", "Yarın okul tatil", "duyurular", emptyMap())
        val shown = notifications().single()
        assertEquals("Vitamin", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("duyurular", shown.channelId)
        val main = open(shown)
        assertEquals(View.GONE, alert()!!.getButton(BUTTON_NEGATIVE).visibility)
        assertEquals(main.getString(R.string.close), alert()!!.getButton(BUTTON_POSITIVE).text)
        tap(BUTTON_POSITIVE)
        assertNull(AppDelegate.getAppDelegate().remoteNotification)

        push("Sınav", "Sınav sonucu", null, mapOf("notificationType" to "exam", "resourceId" to "9"))
        // The earlier announcement may still be listed, so the exam push is picked by its title.
        val withAction = open(notifications().first { it.extras.getString(Notification.EXTRA_TITLE) == "Sınav" })
        val before = page(withAction).lastEvaluatedJavascript
        tap(BUTTON_NEGATIVE)
        // The negative button runs no script but still clears the stored push.
        assertEquals(before, page(withAction).lastEvaluatedJavascript)
        assertNull(AppDelegate.getAppDelegate().remoteNotification)
    }
}
