/*
 * Part of the stand-in for the Zoom meeting SDK (neither the SDK nor its servers can be had here).
 */
package us.zoom.sdk;

public class StartMeetingOptions {
    public int meeting_views_options;
    public String custom_meeting_id;
    public boolean no_disconnect_audio;
    public boolean no_driving_mode;
    public boolean no_invite;
}
