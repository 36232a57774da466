/*
 * Wraps a private SharedPreferences file chosen by name; putString uses apply, which returns at
 * once and writes to disk in the background.
 */
package com.applovin.mediation.topon.common;

import android.content.Context;

import java.util.Map;

class LocalStore {
    static Map<String, ?> getAll(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
    }

    static void putString(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
