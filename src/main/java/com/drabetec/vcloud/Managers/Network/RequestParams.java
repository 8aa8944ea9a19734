package com.drabetec.vcloud.Managers.Network;

import java.util.LinkedHashMap;

/**
 * Form or query fields of a request. Values are sent as text; a null value is left out.
 */
public class RequestParams extends LinkedHashMap<String, String> {

    @Override
    public String put(String key, String value) {
        return value == null ? remove(key) : super.put(key, value);
    }

    public void put(String key, Object value) {
        put(key, value == null ? null : String.valueOf(value));
    }
}
