/*
 * Callback with a request's outcome, its answer text and the HTTP error code; LoginAPI puts user
 * messages in the text.
 */
package com.drabetec.vcloud.Managers.Network.Listeners;

public interface OnGetResponseListener {
    void onGetResponse(boolean success, String response, int errorCode);
}
