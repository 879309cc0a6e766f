/*
 * Reads the cache switches from the default shared preferences and builds the cache folder path
 * inside the app's files directory. Every method needs init() to have run first. Before that, the
 * folder is "" and every flag reads true.
 */
package com.mivorio.dev614192.app737400;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

// Cache settings from the default shared preferences, read through the application context that
// AudioCacheService stores in onCreate. Both flags default to true.
public final class CachePreferences {
    private static Context context;

    private CachePreferences() {
    }

    static void init(Context c) {
        // Only the application context is kept, so the static field does not hold an activity.
        context = c.getApplicationContext();
    }

    // Folder that holds the downloaded files ("" before init).
    static String getCacheDirectory() {
        // E.g. a files directory of /data/x/files gives /data/x/files/audio_cache.
        return context != null ? new File(context.getFilesDir(), "audio_cache").getPath() : "";
    }

    public static boolean isCacheEnabled() {
        return getFlag("cache_enabled");
    }

    // Whether QUEUED items may be downloaded again when the screens resync the cache.
    public static boolean isDownloadAllowed() {
        return getFlag("download_allowed");
    }

    private static boolean getFlag(String key) {
        // Before init() the preferences are not read at all and the answer is true. After init() a
        // key that was never set also gives true.
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }
}
