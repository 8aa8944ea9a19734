package com.drabetec.vcloud

import android.content.DialogInterface.BUTTON_POSITIVE
import com.drabetec.vcloud.Activities.MeetingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import us.zoom.sdk.MeetingStatus
import us.zoom.sdk.ZoomSDK

class LiveLessonTest : AppTest() {

    @Before
    fun freshMeetingSdk() {
        ZoomSDK::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(null, ZoomSDK::class.java.getDeclaredConstructor().newInstance())
    }

    private val zoom get() = ZoomSDK.getInstance()

    @Test
    fun studentJoinsTheLessonAndLeavesWithItsScreen() {
        val main = mainScreen()
        bridge(main).zoomOperations("8451236790&sayfa&ders42&_&Ayşe&Yılmaz")
        val meeting = settle()
        assertTrue(meeting is MeetingActivity)
        assertEquals("Canlı Ders Başlatılıyor...", shadowOf(alert()!!).message)
        assertEquals("eyJhbGciOiJIUzI1NiJ9.eyJyb2xlIjoxfQ.c3RhbmRpbg", zoom.initParams.jwtToken)
        assertEquals("meetings.example", zoom.initParams.domain)
        val join = zoom.meetingService.joinParams
        assertEquals(listOf("8451236790", "Ayşe Yılmaz", "ders42pw"), listOf(join.meetingNo, join.displayName, join.password))
        assertTrue(zoom.meetingService.joinOptions.webinar_token.matches(Regex("[0-9a-f]{32}")))

        zoom.meetingService.deliverMeetingStatus(MeetingStatus.MEETING_STATUS_INMEETING, 0, 0)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        meeting.finish()
        settle()
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, zoom.meetingService.meetingStatus)

        // seven fields, with the JWT in the third and an empty surname
        bridge(main).zoomOperations("8451236790&sayfa&jwt&ders42&_&Ayşe&")
        assertTrue(settle() is MeetingActivity)
        assertEquals("ders42pw", zoom.meetingService.joinParams.password)
    }

    private val ownerLesson = "{\"meetingId\":\"8451236790\",\"userName\":\"Mehmet\",\"userSuname\":\"Demir\"," +
        "\"token\":\"ders42\",\"owner\":true}"

    @Test
    fun ownerStartsTheLessonAfterTheLoginResult() {
        val main = mainScreen()
        bridge(main).zoomOperations(ownerLesson)
        settle()
        assertNull(zoom.meetingService.startParams)
        zoom.deliverLoginResult(0)
        assertTrue(settle() is MeetingActivity)
        assertEquals("8451236790", zoom.meetingService.startParams.meetingNo)
        val options = zoom.meetingService.startOptions
        assertEquals(96, options.meeting_views_options)
        assertEquals("Canlı Ders", options.custom_meeting_id)
        assertTrue(options.no_disconnect_audio && options.no_driving_mode && options.no_invite)
        assertTrue(zoom.meetingSettingsHelper.noLeaveMeetingButtonForHostEnabled)
        zoom.meetingService.deliverMeetingStatus(MeetingStatus.MEETING_STATUS_INMEETING, 0, 0)
        assertEquals("Mehmet Demir", zoom.inMeetingService.myName)

        // once that lesson is over, its flow no longer renames the user in the next one
        settle().finish()
        settle()
        bridge(main).zoomOperations("8451236790&sayfa&ders42&_&Ayşe&Yılmaz")
        settle()
        zoom.meetingService.deliverMeetingStatus(MeetingStatus.MEETING_STATUS_INMEETING, 0, 0)
        assertEquals("Ayşe Yılmaz", zoom.inMeetingService.myName)
    }

    @Test
    fun ownerStillLoggedInStartsTheLessonOnceLoggedOut() {
        val main = mainScreen()
        zoom.deliverLoginResult(0)
        bridge(main).zoomOperations(ownerLesson)
        assertTrue(settle() is MeetingActivity)
        assertEquals("8451236790", zoom.meetingService.startParams.meetingNo)
    }

    @Test
    fun lessonErrorsEndAsTheFlowSays() {
        val main = mainScreen()
        for ((lesson, toast) in listOf("yok" to "Bir hata meydana geldi. Lütfen tekrar deneyiniz!",
            "sifresiz" to "Bir hata meydana geldi. Lütfen tekrar deneyiniz! Hata Kodu 911",
            "jwtsiz" to "Derse katılırken bir hata meydana geldi. Hata kodu: 1-0")) {
            bridge(main).zoomOperations("8451236790&sayfa&$lesson&_&Ayşe&Yılmaz")
            assertTrue(settle() === main)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        bridge(main).zoomOperations("")
        settle()
        assertTrue(shadowOf(alert()!!).message.endsWith("Hata Kodu 101"))
        tap(BUTTON_POSITIVE)
        assertFalse(main.isFinishing)
    }
}
