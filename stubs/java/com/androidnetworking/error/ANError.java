/*
 * Stand-in for the Fast Android Networking library's error (not served by any registry): the HTTP
 * status of a failed answer, or 0 when no answer came.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;

    public ANError(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
