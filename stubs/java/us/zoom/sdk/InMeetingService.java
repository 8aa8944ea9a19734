/*
 * Part of the stand-in for the Zoom meeting SDK (neither the SDK nor its servers can be had here).
 * It keeps the display name that the app sets for itself in the meeting.
 */
package us.zoom.sdk;

public class InMeetingService {
    private static final long MY_USER_ID = 1;
    private String myName;

    public long getMyUserID() {
        return MY_USER_ID;
    }

    public boolean changeName(String name, long userId) {
        if (userId != MY_USER_ID || name == null || name.isEmpty()) return false;
        myName = name;
        return true;
    }

    public String getMyName() {
        return myName;
    }
}
