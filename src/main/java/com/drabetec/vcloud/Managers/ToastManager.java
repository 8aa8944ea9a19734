/*
 * Shows toasts on the application context, so callers need no activity. Errors stay for the long
 * duration and the other types for the short one. Resource ids are resolved to text first.
 */
package com.drabetec.vcloud.Managers;

import android.widget.Toast;

import com.drabetec.vcloud.Models.ToastType;

public class ToastManager {

    public static void show(String message, ToastType type) {
        Toast.makeText(AppDelegate.getAppDelegate(), message,
                type == ToastType.ERROR ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void show(int message, ToastType type) {
        show(AppDelegate.getAppDelegate().getString(message), type);
    }
}
