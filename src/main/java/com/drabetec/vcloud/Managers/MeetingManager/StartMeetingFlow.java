/*
 * Opens a live lesson in the Zoom SDK, starting it as host or joining as a participant. The first
 * constructor fetches live meeting data from the server, stores its token, JWT and password, and
 * initializes the SDK; each later step runs from an SDK callback. After initialization the meeting
 * listener is registered and authUser runs: a participant goes straight to checkMeeting, while an
 * owner is logged out first and continues from the logout or login result. checkMeeting starts the
 * lesson once, when the SDK is idle, and onMeetingStatusChanged renames the host and, on
 * disconnect, leaves and logs out.
 */
package com.drabetec.vcloud.Managers.MeetingManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.drabetec.vcloud.Activities.BaseActivity;
import com.drabetec.vcloud.Managers.Network.Apis.FrontEndAPI;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetResponseListener;
import com.drabetec.vcloud.Managers.ToastManager;
import com.drabetec.vcloud.Models.ToastType;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingSettingsHelper;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.StartMeetingOptions;
import us.zoom.sdk.StartMeetingParams4NormalUser;
import us.zoom.sdk.ZoomError;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKAuthenticationListener;
import us.zoom.sdk.ZoomSDKInitParams;
import us.zoom.sdk.ZoomSDKInitializeListener;

public class StartMeetingFlow implements ZoomSDKInitializeListener,
        MeetingServiceListener, ZoomSDKAuthenticationListener {

    public static final String SDK_KEY = "dsadas";
    public static final String SDK_SECRET = "dasdsa";
    public final String WEB_DOMAIN = "meetings.example";
    /**
     * Filled by the constructor and then updated with the token, JWT and password from the server;
     * later steps read isOwner, the meeting id and the names from it.
     */
    private MeetingLoginParams meetingLoginParams;
    private static final boolean openCanliDersApp = false;
    public BaseActivity activity;
    private static final String TAG = "Zoom Raunt Example";
    /**
     * One dialog reference shared by all steps: showError and initZoomSDK each assign it, and the
     * callbacks dismiss whichever was shown last.
     */
    private AlertDialog alertDialog;
    /**
     * Set once startMeeting proceeds. checkMeeting can be reached from authUser and from the login
     * and logout results, and this flag stops a second start.
     */
    public boolean didStartLesson;
    public String lp = "";
    /**
     * When true, the activity is closed after the error dialog's button is pressed and after any
     * login result.
     */
    public boolean finishExistingActivity;
    /**
     * Used as the custom meeting id label; when null, startMeeting uses a fixed default.
     */
    public String dersAdi;

    public StartMeetingFlow(MeetingLoginParams params, BaseActivity activity, boolean finishExistingActivity) {
        this.finishExistingActivity = finishExistingActivity;
        this.activity = activity;
        this.meetingLoginParams = params;

        // With null params only the error dialog is shown; no server call is made and the flow
        // stops here.
        if (params == null) {
            showThereIsErrorWithParams();
        } else {
            getPassword(params.token);
        }
    }

    /**
     * Starts no step by itself; it stores only the activity and the label.
     */
    public StartMeetingFlow(String dersAdi, String result, BaseActivity activity) {

        this.activity = activity;
        this.dersAdi = dersAdi;
    }

    private void getPassword(final String liveTokenKey) {
        FrontEndAPI.getLiveMeetingData(liveTokenKey, new OnGetResponseListener() {
            @Override
            public void onGetResponse(boolean success, String response, int errorCode) {
                if (success) {
                    // the response carries tokens and the meeting password, so only its arrival is logged
                    Log.i("getPassword", "live meeting data received");

                    // The reply is a quoted, pipe-separated string, and the quotes are removed
                    // before splitting. For example, "\"a|b|c\"" gives token a, JWT b and password
                    // c.
                    String[] parts = response.replace("\"", "").trim().split("\\|");
                    // Five or more parts and three or four parts are read the same way: only the
                    // first three are used, and any further parts are ignored.
                    if (parts.length >= 5) {
                        meetingLoginParams.setToken(parts[0]);
                        meetingLoginParams.setJWTToken(parts[1]);
                        meetingLoginParams.setPassword(parts[2]);
                        initZoomSDK();
                    } else if (parts.length >= 3) {
                        meetingLoginParams.setToken(parts[0]);
                        meetingLoginParams.setJWTToken(parts[1]);
                        meetingLoginParams.setPassword(parts[2]);
                        initZoomSDK();
                    } else {
                        ToastManager.show("Bir hata meydana geldi. Lütfen tekrar deneyiniz! Hata Kodu 911", ToastType.ERROR);
                        activity.dismissProgressDialog();
                    }


                } else {
                    ToastManager.show("Bir hata meydana geldi. Lütfen tekrar deneyiniz!", ToastType.ERROR);
                    activity.dismissProgressDialog();
                }
            }
        });
    }

    private void showThereIsErrorWithParams() {
        showError("Canlı dersi açmak için gerekli parametrelerde bir hata bulunmakta. Hata Kodu 101");
    }

    private void showError(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(
                "Tamam",
                new DialogInterface.OnClickListener() {
                    // The dialog cannot be cancelled, so this button is the only way out; it
                    // closes the activity only when finishExistingActivity is set.
                    public void onClick(DialogInterface dialog, int id) {
                        if (finishExistingActivity)
                            activity.finish();
                    }
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

    private void initZoomSDK() {

        // Başlatılıyor bilgilendirmesi yapılıyor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage("Canlı Ders Başlatılıyor...");
        builder.setCancelable(false);


        alertDialog = builder.create();
        alertDialog.show();

        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        ZoomSDKInitParams initParams = new ZoomSDKInitParams();

        // A JWT from the server takes precedence; without one the fixed app key and secret are
        // used. Both paths use the same domain.
        if (meetingLoginParams.getJWTToken() == null) {
            initParams.appKey = SDK_KEY;
            initParams.appSecret = SDK_SECRET;
            initParams.domain = WEB_DOMAIN;
        } else {

            initParams.jwtToken = meetingLoginParams.getJWTToken();
            initParams.domain = WEB_DOMAIN;
        }

        // The result arrives asynchronously in onZoomSDKInitializeResult, with this object as the
        // listener.
        zoomSDK.initialize(activity, this, initParams);
    }

    private void registerMeetingServiceListener() {
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        MeetingService meetingService = zoomSDK.getMeetingService();
        if (null != meetingService) {
            meetingService.addListener(this);
        }
    }

    @Override
    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
        activity.dismissProgressDialog();
        Log.i(TAG, "onZoomSDKInitializeResult, errorCode=" + errorCode + ", internalErrorCode=" + internalErrorCode);

        // On failure the flow ends here with both codes shown in the toast. On success the meeting
        // listener is registered before authUser, so status changes from the start or join are
        // received.
        if (errorCode != ZoomError.ZOOM_ERROR_SUCCESS) {
            activity.dismissProgressDialog();
            alertDialog.dismiss();
            ToastManager.show("Derse katılırken bir hata meydana geldi. Hata kodu: " + errorCode + "-" + internalErrorCode, ToastType.ERROR);
        } else {
            registerMeetingServiceListener();
            authUser();
        }
    }

    @Override
    public void onZoomSDKLoginResult(long result) {
        Log.e(TAG, "onZoomSDKLoginResult" + String.valueOf(result));

        // Any login result, success or failure, continues to checkMeeting; didStartLesson keeps a
        // lesson that has already started from starting again.
        checkMeeting();

        if (finishExistingActivity)
            activity.finish();
    }

    @Override
    public void onZoomSDKLogoutResult(long result) {
        Log.e(TAG, "onZoomSDKLogoutResult" + String.valueOf(result));

        // The owner's own logout in authUser succeeded: go on to the meeting step.
        if (result == ZoomError.ZOOM_ERROR_SUCCESS) {
            checkMeeting();
            return;
        }
        // Any other logout result ends the flow: the listener is removed and the dialogs are
        // closed.
        ZoomSDK.getInstance().removeAuthenticationListener(this);
        alertDialog.dismiss();
        activity.dismissProgressDialog();
        ToastManager.show("Derse katılırken bir hata meydana geldi. Hata kodu: A1001", ToastType.ERROR);
    }

    @Override
    public void onZoomIdentityExpired() {
        Log.e(TAG, "onZoomIdentityExpired");

        ZoomSDK.getInstance().removeAuthenticationListener(this);
        activity.dismissProgressDialog();
        alertDialog.dismiss();
        ToastManager.show("Derse katılırken bir hata meydana geldi. Hata kodu: A1002", ToastType.ERROR);
    }

    @Override
    public void onZoomAuthIdentityExpired() {
        ZoomSDK.getInstance().removeAuthenticationListener(this);
        activity.dismissProgressDialog();
        alertDialog.dismiss();
        ToastManager.show("Derse katılırken bir hata meydana geldi. Hata kodu: A1003", ToastType.ERROR);
    }

    private void authUser() {

        // A flow built with the label-only constructor has no params and stops here.
        if (meetingLoginParams == null) {
            return;
        }

        // Participants join without signing in, so they go straight to the meeting step.
        if (!meetingLoginParams.isOwner) {
            checkMeeting();
            return;
        }

        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        // The listener is added after logoutZoom() is called. The logout result or a login result
        // continues the flow in the overrides above.
        zoomSDK.logoutZoom(); // cihazda login olmuş ise logout edilir
        zoomSDK.addAuthenticationListener(this);
    }

    private void checkMeeting() {

        // Guards against a second start when more than one authentication result arrives.
        if (didStartLesson)
            return;

        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        if (!zoomSDK.isInitialized()) {
            // Initialize zoom sdk before start meeting
            return;
        }

        // The listener is removed before starting so that later login or logout events, such as
        // the logout on disconnect, do not reach this flow again.
        zoomSDK.removeAuthenticationListener(this);

        final MeetingService meetingService = zoomSDK.getMeetingService();
        if (meetingService == null) {
            // No reference for meeting service
            return;
        }

        Log.e("status", meetingService.getMeetingStatus().toString());

        // Only an idle SDK starts the lesson. If another meeting is in progress, it is left and
        // the starting dialog is closed, and this call does not start the lesson.
        if (meetingService.getMeetingStatus() == MeetingStatus.MEETING_STATUS_IDLE) {
            startMeeting();
        } else {
            meetingService.leaveCurrentMeeting(true);
            alertDialog.dismiss();
        }


        // Turns off the transition animation for the pending activity change.
        activity.overridePendingTransition(0, 0);
    }

    public void startMeeting() {
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        // As a public method it can be called directly, so it checks again and reports code R1002
        // rather than starting twice.
        if (!zoomSDK.isInitialized() || didStartLesson) {
            ToastManager.show("Derse katılırken bir hata meydana geldi. Hata kodu: R1002", ToastType.ERROR);
            return;
        }

        // Set before the SDK call, so even a failed start or join is not retried by later
        // callbacks.
        didStartLesson = true;

        MeetingService meetingService = zoomSDK.getMeetingService();
        MeetingSettingsHelper meetingSettingsHelper = zoomSDK.getMeetingSettingsHelper();
        meetingSettingsHelper.setGalleryVideoViewDisabled(false);
        meetingSettingsHelper.setAutoConnectVoIPWhenJoinMeeting(true);

        // Owners start as host with the meeting number only; participants join with the number, a
        // display name, the password and a webinar token.
        if (meetingLoginParams.isOwner) {

            meetingSettingsHelper.setNoLeaveMeetingButtonForHostEnabled(true);

            StartMeetingParams4NormalUser params = new StartMeetingParams4NormalUser();
            params.meetingNo = meetingLoginParams.getMeetingId();

            StartMeetingOptions opts = new StartMeetingOptions();
            opts.meeting_views_options = 96;

            if (dersAdi == null)
                opts.custom_meeting_id = "Canlı Ders";
            else
                opts.custom_meeting_id = dersAdi;

            opts.no_disconnect_audio = true;
            opts.no_driving_mode = true;
            opts.no_invite = true;

            int ret = meetingService.startMeetingWithParams(activity, params, opts);
            Log.e(TAG, "startMeetingWithParams, ret=" + ret);
            if (ret != 0) {
                ToastManager.show("Derse katılırken bir hata meydana geldi. Hata kodu: 102 - " + ret, ToastType.ERROR);
                return;
            }
        } else {
            meetingSettingsHelper.setMuteMyMicrophoneWhenJoinMeeting(true);

            JoinMeetingOptions opts = new JoinMeetingOptions();
            opts.meeting_views_options = 96;
            opts.no_invite = true;
            opts.no_audio = false;
            opts.invite_options = 0;

            if (dersAdi == null)
                opts.custom_meeting_id = "Canlı Ders";
            else
                opts.custom_meeting_id = dersAdi;

            // Only the part before "&pwd=" is kept as the webinar token; for example,
            // "abc&pwd=xyz" gives "abc". A token without that marker is used whole.
            if (meetingLoginParams.token.contains("&pwd=")) {
                String webinarToken = meetingLoginParams.token.split("&pwd=")[0];
                opts.webinar_token = webinarToken;
            } else {
                opts.webinar_token = meetingLoginParams.token;
            }

            JoinMeetingParams params = new JoinMeetingParams();
            params.meetingNo = meetingLoginParams.getMeetingId();
            params.displayName = meetingLoginParams.userName + " " + meetingLoginParams.userSurname;
            params.password = meetingLoginParams.getPassword();

            int ret = meetingService.joinMeetingWithParams(activity, params, opts);
            Log.i(TAG, "onClickBtnStartMeeting, ret=" + ret);
            if (ret != 0) {
                ToastManager.show("Derse katılırken bir hata meydana geldi. Hata kodu: 102 - " + ret, ToastType.ERROR);
                return;

            }
        }

        // Reached only when the start or join call returned 0.
        registerMeetingServiceListener();
    }

    private static int counter = 0;

    @Override
    public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {

        // Any status change closes the starting dialog.
        alertDialog.dismiss();

        if (meetingStatus == MeetingStatus.MEETING_STATUS_INMEETING) {
            // The host's in-meeting name is set from the params after entering, because the start
            // call above passes no display name.
            if (meetingLoginParams.isOwner)
                ZoomSDK.getInstance().getInMeetingService()
                        .changeName(meetingLoginParams.userName + " " + meetingLoginParams.userSurname, ZoomSDK.getInstance().getInMeetingService().getMyUserID());

        } else if (meetingStatus == MeetingStatus.MEETING_STATUS_DISCONNECTING) {

            // On disconnect the app leaves the meeting and logs out, so the SDK returns to a
            // logged-out state. The lesson is over, so this flow stops listening.
            ZoomSDK zoomSDK = ZoomSDK.getInstance();

            if (zoomSDK != null) {
                MeetingService meetingService = zoomSDK.getMeetingService();

                if (meetingService != null) {
                    meetingService.removeListener(this);
                    meetingService.leaveCurrentMeeting(true);
                }

                zoomSDK.logoutZoom();
            }
        }
    }
}
