/*
 * Reads the player type saved under PLAYER_TYPE in a private preferences file, with STREAM as the
 * fallback.
 */
package com.mivorio.dev27966.app213458;

import android.content.Context;
import android.content.SharedPreferences;

/** The player settings, kept in their own preferences file. */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.mivorio.dev27966.app213458.PodcastPreferences"; // $NON-NLS$
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE"; // $NON-NLS$

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Matching names in a loop, not with valueOf, makes an unknown or removed name fall back
        // to STREAM instead of throwing IllegalArgumentException.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
