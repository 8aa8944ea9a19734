/*
 * Reads the server time from a JSON answer. The result is null when the text is null or
 * unparseable, and serverTime is 0 when the field is missing.
 */
package com.drabetec.vcloud.Models;

import com.drabetec.vcloud.Managers.GsonManager;

public class MServerTimeResult {
    public long serverTime;

    public static MServerTimeResult parse(String response) {
        return GsonManager.parse(response, MServerTimeResult.class);
    }
}
