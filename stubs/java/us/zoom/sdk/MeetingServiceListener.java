/*
 * Part of the stand-in for the Zoom meeting SDK (neither the SDK nor its servers can be had here).
 */
package us.zoom.sdk;

public interface MeetingServiceListener {
    void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode);
}
