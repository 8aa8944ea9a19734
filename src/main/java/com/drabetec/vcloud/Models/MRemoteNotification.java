/*
 * Builds a notification model from an intent's extras and tells whether it points at something to
 * open.
 */
package com.drabetec.vcloud.Models;

import android.content.Intent;

/**
 * The push that opened the app, read from the extras that MyFirebaseMessagingService puts.
 */
public class MRemoteNotification {
    public String message;
    public String type;
    public String resourceID;

    /**
     * Needs both a type and a resource id; a push carrying only a message gives false.
     */
    public boolean hasAction() {
        return type != null && !type.isEmpty() && resourceID != null && !resourceID.isEmpty();
    }

    public static MRemoteNotification checkNotification(Intent intent) {
        // Returns null unless at least one of the four keys is present. An intent with only "link"
        // still gives a model, but link is not read, so that model's fields are all null.
        if (intent == null || !(intent.hasExtra("notificationType") || intent.hasExtra("resourceId")
                || intent.hasExtra("link") || intent.hasExtra("message"))) {
            return null;
        }
        MRemoteNotification notification = new MRemoteNotification();
        notification.message = intent.getStringExtra("message");
        notification.type = intent.getStringExtra("notificationType");
        notification.resourceID = intent.getStringExtra("resourceId");
        return notification;
    }
}
