/*
 * Part of the stand-in for the Zoom meeting SDK (neither the SDK nor its servers can be had here).
 */
package us.zoom.sdk;

public class JoinMeetingOptions {
    public int meeting_views_options;
    public String custom_meeting_id;
    public boolean no_invite;
    public boolean no_audio;
    public int invite_options;
    public String webinar_token;
}
