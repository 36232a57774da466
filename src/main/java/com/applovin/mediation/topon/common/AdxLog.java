/*
 * Writes Android logs under the fixed tag TopOn_Adx only while TopOnLog.debug is true; info and
 * warn put the caller's tag and a comma before the message.
 */
package com.applovin.mediation.topon.common;

import android.util.Log;

import com.applovin.mediation.topon.TopOnLog;

class AdxLog {
    private static final String TAG = "TopOn_Adx";

    static void debug(String msg) {
        if (TopOnLog.debug) {
            Log.d(TAG, msg);
        }
    }

    static void info(String tag, String msg) {
        if (TopOnLog.debug) {
            Log.i(TAG, tag + ", " + msg);
        }
    }

    static void warn(String tag, String msg) {
        if (TopOnLog.debug) {
            Log.w(TAG, tag + ", " + msg);
        }
    }
}
