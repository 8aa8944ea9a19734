/*
 * Callback that reports only whether a request succeeded, for calls that store their parsed data
 * elsewhere.
 */
package com.drabetec.vcloud.Managers.Network.Listeners;

public interface OnRequestStatusListener {
    void onGetResponse(boolean success);
}
