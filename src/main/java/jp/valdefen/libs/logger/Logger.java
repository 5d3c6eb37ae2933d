/*
 * Switches all logging through android.util.Log on and off: every method writes only while the
 * public logEnabled flag is true, and otherwise does nothing. Debug messages from dLog are written
 * at error level whenever they are written.
 */
package jp.valdefen.libs.logger;

import android.util.Log;

public class Logger {
    /**
     * Off by default, so nothing is logged until a caller sets it to true.
     */
    public static boolean logEnabled = false;

    public static boolean isEnabled() {
        return logEnabled;
    }

    /**
     * Whenever logging is enabled, the message goes out through Log.e and the method returns.
     */
    public static void dLog(String TAG, String msg) {
        if (isEnabled()) {
            if (logEnabled) {
                Log.e(TAG, msg);
                return;
            }
            Log.d(TAG, msg);
        }
    }

    public static void dLog(String TAG, String msg, Throwable tr) {
        if (isEnabled()) {
            if (logEnabled) {
                Log.e(TAG, msg, tr);
                return;
            }
            Log.d(TAG, msg, tr);
        }
    }

    public static void eLog(String TAG, String msg) {
        if (isEnabled()) {
            Log.e(TAG, msg);
        }
    }

    public static void eLog(String TAG, String msg, Throwable tr) {
        if (isEnabled()) {
            Log.e(TAG, msg, tr);
        }
    }

    public static void iLog(String TAG, String msg) {
        if (isEnabled()) {
            Log.i(TAG, msg);
        }
    }

    public static void iLog(String TAG, String msg, Throwable tr) {
        if (isEnabled()) {
            Log.i(TAG, msg, tr);
        }
    }

    public static void wLog(String TAG, String msg) {
        if (isEnabled()) {
            Log.w(TAG, msg);
        }
    }

    public static void wLog(String TAG, String msg, Throwable tr) {
        if (isEnabled()) {
            Log.w(TAG, msg, tr);
        }
    }
}
