/*
 * Subclasses AudioService with an action prefix of its own. A bind whose action is START first
 * takes playerType from the EXTRA_PLAYER_TYPE extra, keeping the current value when the extra is
 * absent, and then binds as AudioService does.
 */
package com.mivorio.dev27966.app213458;

import android.content.Intent;
import android.os.IBinder;

/**
 * The player the soundboard screens bind, with START. It is an {@link AudioService} with actions
 * of its own, so the screens' commands reach this player and not a plain AudioService.
 */
public class SoundboardService extends AudioService {
    private static final String ACTION_PREFIX = "com.mivorio.dev27966.app213458.soundboard.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";

    /** A START bind says who hands the playlists over. */
    @Override
    public IBinder onBind(Intent intent) {
        // A bind with any other action, or with no action, leaves playerType unchanged.
        if (ACTION_START.equals(intent.getAction())) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return super.onBind(intent);
    }

    @Override
    String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
