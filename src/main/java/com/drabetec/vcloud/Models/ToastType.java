/*
 * The kind of a toast: ToastManager shows ERROR longer, and the other two the same way.
 */
package com.drabetec.vcloud.Models;

public enum ToastType {
    INFO,
    ERROR,
    SUCCESS
}
