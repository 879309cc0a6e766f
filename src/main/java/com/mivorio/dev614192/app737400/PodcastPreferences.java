/*
 * Reads the player type from the default shared preferences; valueOf throws
 * IllegalArgumentException if the stored name matches no PlayerType constant.
 */
package com.mivorio.dev614192.app737400;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("playerType", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
