/*
 * Each level method reads the logger once into a local, so a setLogger(null) on another thread
 * between the check and the call can't cause a NullPointerException.
 */
package com.yy.abtest.utils;

import android.util.Log;

import com.yy.abtest.IYYABTestLog;

/**
 * Sends the library's log lines to the app's logger, or to android.util.Log when none is set.
 */
public class YYSDKLog {
    private static final String TAG = "YYABTestSDK";
    /**
     * volatile so a logger set on one thread is used at once by logging on others.
     */
    private static volatile IYYABTestLog mLogger = null;

    public static void setLogger(IYYABTestLog logger) {
        mLogger = logger;
    }

    public static void info(String msg) {
        IYYABTestLog logger = mLogger;
        if (logger != null) {
            logger.info(msg);
        } else {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        IYYABTestLog logger = mLogger;
        if (logger != null) {
            logger.warn(msg);
        } else {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg) {
        IYYABTestLog logger = mLogger;
        if (logger != null) {
            logger.error(msg);
        } else {
            Log.e(TAG, msg);
        }
    }
}
