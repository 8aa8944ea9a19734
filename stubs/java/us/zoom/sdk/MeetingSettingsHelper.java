/*
 * Part of the stand-in for the Zoom meeting SDK (neither the SDK nor its servers can be had here).
 * It keeps the settings that it is given.
 */
package us.zoom.sdk;

public class MeetingSettingsHelper {
    public boolean galleryVideoViewDisabled;
    public boolean autoConnectVoIPWhenJoinMeeting;
    public boolean noLeaveMeetingButtonForHostEnabled;
    public boolean muteMyMicrophoneWhenJoinMeeting;

    public void setGalleryVideoViewDisabled(boolean disabled) {
        galleryVideoViewDisabled = disabled;
    }

    public void setAutoConnectVoIPWhenJoinMeeting(boolean enabled) {
        autoConnectVoIPWhenJoinMeeting = enabled;
    }

    public void setNoLeaveMeetingButtonForHostEnabled(boolean enabled) {
        noLeaveMeetingButtonForHostEnabled = enabled;
    }

    public void setMuteMyMicrophoneWhenJoinMeeting(boolean enabled) {
        muteMyMicrophoneWhenJoinMeeting = enabled;
    }
}
