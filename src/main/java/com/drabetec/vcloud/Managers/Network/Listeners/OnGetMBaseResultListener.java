/*
 * Callback for requests whose answer is reduced to an MBaseResult, as QR code login uses.
 */
package com.drabetec.vcloud.Managers.Network.Listeners;

import com.drabetec.vcloud.Models.MBaseResult;

public interface OnGetMBaseResultListener {
    void onGetResponse(MBaseResult result);
}
