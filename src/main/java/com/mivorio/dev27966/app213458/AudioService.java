package com.mivorio.dev27966.app213458;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. This is its first part: the playlist managers hand it the playlists they
 * load and expand, on their worker threads, and the player takes them from here.
 */
public class AudioService extends Service {
    /** The playlist a manager loaded last (fresh from its file). */
    static volatile Playlist loadedPlaylist;
    /** The playlist a manager expanded last, as it was before expanding. */
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
