/*
 * Part of the stand-in for the Zoom meeting SDK (neither the SDK nor its servers can be had here).
 * It keeps the parameters that it is given, answers initialize and logout on the main looper,
 * and hands out the meeting service. The login result comes from the meeting servers: a run
 * delivers it with deliverLoginResult.
 */
package us.zoom.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ZoomSDK {
    private static ZoomSDK instance = new ZoomSDK();

    private final List<ZoomSDKAuthenticationListener> authListeners = new ArrayList<>();
    private final InMeetingService inMeetingService = new InMeetingService();
    private final MeetingService meetingService = new MeetingService(inMeetingService);
    private final MeetingSettingsHelper meetingSettingsHelper = new MeetingSettingsHelper();
    private ZoomSDKInitParams initParams;
    private boolean initialized;
    private boolean loggedIn;

    public static ZoomSDK getInstance() {
        return instance;
    }

    /** A JWT, or an app key and secret, and a domain are needed. */
    public void initialize(android.content.Context context, final ZoomSDKInitializeListener listener, ZoomSDKInitParams params) {
        initParams = params;
        boolean valid = params != null && !isEmpty(params.domain)
                && (!isEmpty(params.jwtToken) || (!isEmpty(params.appKey) && !isEmpty(params.appSecret)));
        initialized = initialized || valid;
        final int result = valid ? ZoomError.ZOOM_ERROR_SUCCESS : ZoomError.ZOOM_ERROR_INVALID_ARGUMENTS;
        new Handler(Looper.getMainLooper()).post(() -> listener.onZoomSDKInitializeResult(result, 0));
    }

    public boolean isInitialized() {
        return initialized;
    }

    public ZoomSDKInitParams getInitParams() {
        return initParams;
    }

    public MeetingService getMeetingService() {
        return initialized ? meetingService : null;
    }

    public MeetingSettingsHelper getMeetingSettingsHelper() {
        return meetingSettingsHelper;
    }

    public InMeetingService getInMeetingService() {
        return inMeetingService;
    }

    /**
     * Logs out a logged-in user; the listeners hear of it on the main looper. Without a login there
     * is nothing to do.
     */
    public boolean logoutZoom() {
        if (!loggedIn) return false;
        loggedIn = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ZoomSDKAuthenticationListener listener : new ArrayList<>(authListeners)) {
                listener.onZoomSDKLogoutResult(ZoomError.ZOOM_ERROR_SUCCESS);
            }
        });
        return true;
    }

    public void addAuthenticationListener(ZoomSDKAuthenticationListener listener) {
        if (!authListeners.contains(listener)) authListeners.add(listener);
    }

    public void removeAuthenticationListener(ZoomSDKAuthenticationListener listener) {
        authListeners.remove(listener);
    }

    /** A login result that the meeting servers report. */
    public void deliverLoginResult(long result) {
        loggedIn = result == ZoomError.ZOOM_ERROR_SUCCESS;
        for (ZoomSDKAuthenticationListener listener : new ArrayList<>(authListeners)) {
            listener.onZoomSDKLoginResult(result);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
