/*
 * Shows Zoom meetings with its own layout, always full screen and turning with the device sensor,
 * and leaves the current meeting when the screen is destroyed.
 */
package com.drabetec.vcloud.Activities

import android.os.Bundle
import com.drabetec.vcloud.R
import us.zoom.sdk.MeetingService
import us.zoom.sdk.ZoomSDK

class MeetingActivity : us.zoom.sdk.MeetingActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting)
    }

     override fun isAlwaysFullScreen(): Boolean {
        return true
    }

    override fun isSensorOrientationEnabled(): Boolean {
        return true
    }

    override fun onDestroy() {
        // The ?. calls skip the leave if the SDK instance or its meeting service is null.
        ZoomSDK.getInstance()?.meetingService?.leaveCurrentMeeting(true)
        super.onDestroy()
    }
}
