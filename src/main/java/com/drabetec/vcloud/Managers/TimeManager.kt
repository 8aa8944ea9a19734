/*
 * Checks whether a fixed HTTPS host can be reached and reports the outcome on the main thread.
 * getTime starts a worker thread that runs getTimeOverUrl. getTimeOverUrl sends one GET request
 * and reads the status code and the Date header. It then posts listener(success, unknownHost)
 * through a main-looper Handler, so callers may touch UI inside the listener.
 */
package com.drabetec.vcloud.Managers

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Date

class TimeManager {
    companion object {
        @Volatile
        private var instance: TimeManager? = null

        /**
         * Creates the shared instance lazily on the first call and returns that same field
         * afterwards.
         */
        fun getInstance(): TimeManager {
            if (instance == null) {
                instance = TimeManager()
            }

            return instance ?: TimeManager()
        }
    }

    // listener(success, unknownHost) is invoked on the main thread
    fun getTime(listener: (Boolean, Boolean) -> Unit) {
        object : Thread() {
            override fun run() {
                getTimeOverUrl("https://google.com", listener)
            }
        }.start()
    }

    private fun getTimeOverUrl(url: String, listener: (Boolean, Boolean) -> Unit) {
        try {
            val url = URL(url)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Reading responseCode sends the request and blocks this worker thread. Because
            // redirects are followed by default, this is the status of the final response.
            val statusCode = connection.responseCode
            val dateMillis = connection.getHeaderFieldDate("Date", Date().time)
            val diffSeconds = (dateMillis - Date().time) / 1000

            connection.disconnect()
            // Only 200 counts as success. Any other status still means the host answered, so
            // unknownHost stays false.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Handler(Looper.getMainLooper()).post {
                    listener(true, false)
                }

            }
            else {
                Log.e("REQUEST FAIL", "$url Status = $statusCode")
                // the host answered, so the connection works
                Handler(Looper.getMainLooper()).post {
                    listener(false, false)
                }
            }
        }
        catch (ex: Exception) {
            Handler(Looper.getMainLooper()).post {
                // An UnknownHostException means the name could not be resolved, which is the only
                // case that sets the second flag. Timeouts and other I/O errors report (false,
                // false).
                if (ex is UnknownHostException) {
                    listener(false, true)
                }
                else {
                    listener(false, false)
                }
            }
        }
    }
}
