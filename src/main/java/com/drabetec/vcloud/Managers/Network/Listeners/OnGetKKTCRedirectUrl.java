/*
 * Callback that receives a parsed redirect, with the URL to open and its session cookie.
 */
package com.drabetec.vcloud.Managers.Network.Listeners;

import com.drabetec.vcloud.Models.KKTC.KKTCEbaRedirect;

public interface OnGetKKTCRedirectUrl {
    void onGetData(KKTCEbaRedirect data);
}
