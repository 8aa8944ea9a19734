/*
 * Part of the stand-in for the Zoom meeting SDK (neither the SDK nor its servers can be had here).
 * The meeting screen that the SDK opens; the app's manifest names its subclass.
 */
package us.zoom.sdk;

import android.app.Activity;
import android.os.Bundle;

public class MeetingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
        if (meetingService != null) meetingService.setMeetingScreen(this);
    }

    protected boolean isAlwaysFullScreen() {
        return false;
    }

    protected boolean isSensorOrientationEnabled() {
        return false;
    }
}
