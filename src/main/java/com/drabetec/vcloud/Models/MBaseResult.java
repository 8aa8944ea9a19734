package com.drabetec.vcloud.Models;

import com.drabetec.vcloud.Managers.GsonManager;

public class MBaseResult {
    public boolean success;

    /**
     * An answer that arrived is read for its own "success" field; an error answer is a failure.
     */
    public static MBaseResult parse(String response, boolean success, int errorCode) {
        MBaseResult result = success ? GsonManager.parse(response, MBaseResult.class) : null;
        if (result == null) {
            result = new MBaseResult();
            result.success = false;
        }
        return result;
    }
}
