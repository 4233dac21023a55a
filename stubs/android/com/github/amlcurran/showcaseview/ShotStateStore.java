/*
 * Stand-in for ShowcaseView's ShotStateStore: remembers the ids of single-shot showcases that have
 * been shown, in private SharedPreferences of its own ("showcaseview_shots"). reset forgets them.
 */
package com.github.amlcurran.showcaseview;

import android.content.Context;
import android.content.SharedPreferences;

public final class ShotStateStore {

    private static final String PREFS_NAME = "showcaseview_shots";

    private ShotStateStore() {
    }

    /** Forgets all shown ids, so every showcase with an id is shown again. */
    public static void reset(Context context) {
        prefs(context).edit().clear().apply();
    }

    static boolean hasShot(Context context, String id) {
        return prefs(context).getBoolean(id, false);
    }

    static void storeShot(Context context, String id) {
        prefs(context).edit().putBoolean(id, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
