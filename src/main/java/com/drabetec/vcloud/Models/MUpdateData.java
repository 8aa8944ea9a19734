/*
 * Reads the version-check answer, whose details sit under "result", and returns just that inner
 * object. The result is null when the answer cannot be parsed or has no result.
 */
package com.drabetec.vcloud.Models;

import com.drabetec.vcloud.Managers.GsonManager;

public class MUpdateData {
    public MVersionInfoResult result;

    public static class MVersionInfoResult {
        public String version;
        public boolean force;
        public String message;
        public String url;
    }

    public static MVersionInfoResult parse(String response) {
        MUpdateData data = GsonManager.parse(response, MUpdateData.class);
        return data == null ? null : data.result;
    }
}
