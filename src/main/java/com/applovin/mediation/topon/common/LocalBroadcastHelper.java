/*
 * A process-wide wrapper around LocalBroadcastManager, so intents sent through it stay inside the
 * app process. Register, unregister and send all catch any Throwable; only send prints it.
 */
package com.applovin.mediation.topon.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcastHelper {
    Context context;

    private LocalBroadcastHelper(Context context) {
        this.context = context;
    }

    private static volatile LocalBroadcastHelper instance;

    public static LocalBroadcastHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalBroadcastHelper.class) {
                if (instance == null) {
                    // Keeps the application context so the singleton does not hold an Activity.
                    // The first caller's context is used for every later call.
                    instance = new LocalBroadcastHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (Throwable e) {

        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Throwable e) {
        }
    }

    public void sendBroadcast(Intent intent) {
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
