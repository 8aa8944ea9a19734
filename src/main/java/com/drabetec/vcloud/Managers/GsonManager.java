/*
 * Parses JSON into a given class with one shared Gson instance, and returns null for null input or
 * any parse failure instead of throwing.
 */
package com.drabetec.vcloud.Managers;

import com.google.gson.Gson;

public class GsonManager {
    private static final Gson gson = new Gson();

    public static <T> T parse(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
