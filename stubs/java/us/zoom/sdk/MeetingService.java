/*
 * Part of the stand-in for the Zoom meeting SDK (neither the SDK nor its servers can be had here).
 * It keeps the start or join that it is given, opens the app's meeting screen for it, and reports
 * the meeting status to its listeners. One who joins takes the display name in the meeting. The
 * status of a running meeting comes from the meeting servers: a run delivers it with
 * deliverMeetingStatus.
 */
package us.zoom.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class MeetingService {
    private final List<MeetingServiceListener> listeners = new ArrayList<>();
    private MeetingStatus status = MeetingStatus.MEETING_STATUS_IDLE;
    private Activity meetingScreen;
    private JoinMeetingParams joinParams;
    private JoinMeetingOptions joinOptions;
    private StartMeetingParams4NormalUser startParams;
    private StartMeetingOptions startOptions;
    private final InMeetingService inMeetingService;

    MeetingService(InMeetingService inMeetingService) {
        this.inMeetingService = inMeetingService;
    }

    public void addListener(MeetingServiceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(MeetingServiceListener listener) {
        listeners.remove(listener);
    }

    public MeetingStatus getMeetingStatus() {
        return status;
    }

    public int startMeetingWithParams(Context context, StartMeetingParams4NormalUser params, StartMeetingOptions options) {
        if (status != MeetingStatus.MEETING_STATUS_IDLE || params == null || isEmpty(params.meetingNo)) {
            return ZoomError.ZOOM_ERROR_INVALID_ARGUMENTS;
        }
        startParams = params;
        startOptions = options;
        return openMeeting(context);
    }

    public int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options) {
        if (status != MeetingStatus.MEETING_STATUS_IDLE || params == null || isEmpty(params.meetingNo)
                || isEmpty(params.displayName)) {
            return ZoomError.ZOOM_ERROR_INVALID_ARGUMENTS;
        }
        joinParams = params;
        joinOptions = options;
        // one who joins is known in the meeting by the display name
        inMeetingService.changeName(params.displayName, inMeetingService.getMyUserID());
        return openMeeting(context);
    }

    /** Leaving reports DISCONNECTING, then IDLE, and closes the meeting screen. */
    public void leaveCurrentMeeting(boolean endMeeting) {
        if (status == MeetingStatus.MEETING_STATUS_IDLE || status == MeetingStatus.MEETING_STATUS_DISCONNECTING) {
            return;
        }
        deliverMeetingStatus(MeetingStatus.MEETING_STATUS_DISCONNECTING, 0, 0);
        if (meetingScreen != null && !meetingScreen.isFinishing()) meetingScreen.finish();
        meetingScreen = null;
        deliverMeetingStatus(MeetingStatus.MEETING_STATUS_IDLE, 0, 0);
    }

    /** A status change that the meeting servers report. */
    public void deliverMeetingStatus(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
        status = meetingStatus;
        for (MeetingServiceListener listener : new ArrayList<>(listeners)) {
            listener.onMeetingStatusChanged(meetingStatus, errorCode, internalErrorCode);
        }
    }

    public JoinMeetingParams getJoinParams() {
        return joinParams;
    }

    public JoinMeetingOptions getJoinOptions() {
        return joinOptions;
    }

    public StartMeetingParams4NormalUser getStartParams() {
        return startParams;
    }

    public StartMeetingOptions getStartOptions() {
        return startOptions;
    }

    void setMeetingScreen(Activity activity) {
        meetingScreen = activity;
    }

    // Opens the activity of the app's manifest that extends MeetingActivity; the meeting is then
    // connecting until the servers report its status.
    private int openMeeting(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                Class<?> type = Class.forName(info.name, false, MeetingActivity.class.getClassLoader());
                if (MeetingActivity.class.isAssignableFrom(type)) {
                    Intent intent = new Intent(context, type);
                    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    status = MeetingStatus.MEETING_STATUS_CONNECTING;
                    return ZoomError.ZOOM_ERROR_SUCCESS;
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // no meeting screen to open
        }
        return ZoomError.ZOOM_ERROR_INVALID_ARGUMENTS;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
