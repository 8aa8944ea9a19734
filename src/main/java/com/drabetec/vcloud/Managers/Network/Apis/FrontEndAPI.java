/*
 * Thin wrappers that send three front-end requests through APIManager and hand the raw answer to
 * the caller's listener unchanged.
 */
package com.drabetec.vcloud.Managers.Network.Apis;

import com.drabetec.vcloud.Managers.GlobalVariables;
import com.drabetec.vcloud.Managers.Network.APIManager;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetResponseListener;

public class FrontEndAPI {

    public static void logOut(OnGetResponseListener listener) {
        APIManager.frontEndApi(APIManager.POST, "logout", null, listener);
    }

    public static void getServerTimeForSID(OnGetResponseListener listener) {
        APIManager.connectForSIDServerTime(listener);
    }

    /**
     * The answer is "token|jwt|password" for the live lesson of that key.
     */
    public static void getLiveMeetingData(String liveTokenKey, OnGetResponseListener listener) {
        // The key goes on the end of the lesson query URL as given, with no separator added here.
        APIManager.connect(APIManager.GET, GlobalVariables.getCanliDersSorguUrl() + liveTokenKey, null, listener, null);
    }
}
