package com.selnelor.dashcam.utils;

import android.content.Context;
import android.util.Log;

/**
 * Utility class to filter customized log.
 *
 */
public class LogAgent {
    private static boolean DEBUG = true;
    private static final String TAG = "DashCam_";

    /** Logs go to logcat alone, so there is nothing to set up, print or filter beyond DEBUG. */
    public static void init(Context context) {
    }

    public static void setPrinterType(int type) {
    }

    public static void setFilterType(int type) {
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(TAG + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(TAG + tag, msg);
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(TAG + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(TAG + tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (DEBUG) {
            Log.e(TAG + tag, msg, throwable);
        }
    }

    /**
     * Send a DEBUG log message
     * @param format The message or format string you would like logged.
     */
    public static void d(String format, Object... args) {
        if (DEBUG) {
            String msg = args.length==0 ? format : String.format(format, args);
            Log.d(TAG, msg);
        }
    }

    /**
     * Send an ERROR log message and log the exception.
     * @param tr An exception to log
     * @param format The message or format string you would like logged.
     */
    public static void e(Throwable tr, String format, Object... args) {
        if (DEBUG) {
            String msg = args.length==0 ? format : String.format(format, args);
            Log.e(TAG, msg, tr);
        }
    }
}
