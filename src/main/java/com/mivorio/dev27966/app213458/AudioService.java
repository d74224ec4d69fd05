/*
 * Runs one MediaPlayer at a time for the current playlist and tracks its state as STOPPED,
 * PREPARING, PLAYING or PAUSED. Every state change, track switch, title change and error goes out
 * as a local broadcast, and so does the position once a second while playing. A PLAY intent either
 * plays a track of the playlist in hand, resumes a paused one, or, when it names another playlist
 * with a load intent, fires that intent and waits for the manager's broadcast before playing.
 * Player callbacks check that they come from the current player, so a replaced player can't change
 * the state.
 */
package com.mivorio.dev27966.app213458;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service. It plays the tracks of a playlist with a {@link MediaPlayer}: assets from
 * the playlist's folder, remote files from the cache when it holds them, else (like live streams)
 * from their URLs. The screens bind it
 * (through {@link SoundboardService}), hand it their playlist and drive it with intents whose
 * actions come from {@link #getPlayAction()} and the other getters; it reports through local
 * broadcasts. The playlist managers hand it the playlists they load and expand, on their worker
 * threads.
 */
public class AudioService extends Service {
    private static final String PREFIX = "com.mivorio.dev27966.app213458.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * This extra carries the manager's action prefix; the three broadcast suffixes below are
     * appended to it to build the wait filter.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The playlist managers' extras, and their broadcasts after their action prefix. */
    private static final String MANAGER_EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";
    private static final String MANAGER_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String MANAGER_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String MANAGER_ERROR = "broadcast.ERROR";

    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** What the player does; its name goes out as the STATE extra. */
    private enum State {
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    /** The playlist a manager loaded last (fresh from its file). */
    static volatile Playlist loadedPlaylist;
    /** The playlist a manager expanded last. */
    static volatile Playlist expandedPlaylist;

    /**
     * The managers call this from their worker threads, hence the volatile fields; the main thread
     * reads loadedPlaylist when the loaded broadcast arrives.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    /** Who handed the playlist over (1: a soundboard screen); sent with each state change. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True once the current player has finished preparing. releasePlayer resets it, so getPosition
     * and resume know whether the player can be started.
     */
    private boolean prepared;
    private State state = State.STOPPED;
    /** The track in the player, null when stopped. */
    private AudioItem currentItem;
    /** The now playing text, null for none. */
    private String title;

    /** A PLAY whose playlist is being loaded: the track starts once the manager has it. */
    private boolean playWhenReady;
    private BroadcastReceiver playlistReceiver;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * Sends the position and reposts itself every POSITION_INTERVAL_MILLIS while PLAYING. In any
     * other state it stops reposting, which ends the chain.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The Handler is bound to the main thread's looper because onCreate runs there, so the
        // position updater also runs on the main thread.
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // An intent without PLAYER_TYPE keeps the previous value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (action.equals(getPlayAction())) {
            onPlay(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            // STOP clears the player and any playlist wait before stopSelf ends the service.
            resetTrack();
            cancelPlaylistWait();
            stopSelf();
        } else if (action.equals(getPrevAction())) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            // advance decides, with the MANUAL trigger, whether there is a next track; when it
            // returns false nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The wait receiver is unregistered and the player released, so nothing outlives the
        // service.
        cancelPlaylistWait();
        releasePlayer();
        super.onDestroy();
    }

    /** The start of this player's action names: PLAY, PAUSE, STOP, PREV and NEXT follow it. */
    String getActionPrefix() {
        // Every action getter builds on this prefix, and onStartCommand compares against the
        // getters, so a subclass that returns another prefix answers only its own actions.
        return ACTION_PREFIX;
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist the next PLAY, PREV and NEXT work on; a track in the player plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a PLAY that waits for its playlist to load starts the track once the playlist is
     * there. The screens turn it off when they hand over their own playlist.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public int getCurrentIndex() {
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Position in the track in ms, -1 when no track is ready. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Playing, or getting ready to play. */
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /** Idle: neither playing nor paused. */
    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** Playing a live stream. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.source.isLive();
    }

    /** Getting a track ready to play. */
    public boolean isLoading() {
        return state == State.PREPARING;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The now playing text, or the "no track" text. */
    public String getTitle() {
        return title != null ? title : getString(R.string.no_track);
    }

    /** Drops the track from the player, so that it starts from the beginning when played again. */
    public void resetTrack() {
        // The player is released before the state goes to STOPPED, so receivers of that broadcast
        // already see getPosition return -1.
        releasePlayer();
        currentItem = null;
        setTitle(null);
        setState(State.STOPPED);
    }

    private void onPlay(Intent intent) {
        // Without TRACK_INDEX the current index is used. With no playlist that index is -1, which
        // becomes track 0 below, and startTrack then returns because there is no item.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, getCurrentIndex());
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // All three extras must be present, and the playlist in hand must not carry that id;
        // otherwise the PLAY is served from the current playlist.
        if (loadIntent != null && playlistId != null && managerPrefix != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            playWhenLoaded(playlistId, managerPrefix, index, loadIntent);
            String pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            // The pending title replaces the text only while no track is in the player.
            if (pendingTitle != null && currentItem == null) {
                setTitle(pendingTitle);
            }
        } else if (state == State.PAUSED && playlist != null && playlist.isCurrent(index)
                && playlist.getItem(index).isSameAs(currentItem)) {
            // The track resumes only when the player is paused on that same index and the item
            // there has the same url as the paused track; otherwise the track restarts.
            resume();
        } else {
            startTrack(index < 0 ? 0 : index);
        }
    }

    /** Fires the manager's load and waits for its broadcast to play the track. */
    private void playWhenLoaded(String playlistId, String managerPrefix, int index,
                                PendingIntent loadIntent) {
        // Any earlier wait is dropped first, so at most one receiver is registered and only the
        // latest PLAY is served.
        cancelPlaylistWait();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        playWhenReady = true;
        IntentFilter filter = new IntentFilter(managerPrefix + MANAGER_PLAYLIST_LOADED);
        filter.addAction(managerPrefix + MANAGER_PLAYLIST_NOT_LOADED);
        filter.addAction(managerPrefix + MANAGER_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onManagerBroadcast(intent);
            }
        };
        // The receiver is registered before the load is sent, so a quick answer from the manager
        // is not missed.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent ends the wait at once and reports a load error.
            cancelPlaylistWait();
            broadcastError(getString(R.string.error_loading_playlist));
        }
    }

    private void onManagerBroadcast(Intent intent) {
        String action = intent.getAction();
        // Actions are matched by suffix, because the prefix belongs to the manager.
        if (action.endsWith(MANAGER_PLAYLIST_LOADED)) {
            // The manager hands the playlist over before it broadcasts.
            Playlist loaded = loadedPlaylist;
            // A load of another playlist leaves the wait in place until the awaited playlist
            // arrives or fails.
            if (loaded == null || !pendingPlaylistId.equals(loaded.id)) {
                return;
            }
            // These are read before cancelPlaylistWait, which clears playWhenReady. If a screen
            // turned playWhenReady off, the wait ends without touching the playlist or the player.
            boolean play = playWhenReady;
            int index = pendingTrackIndex;
            cancelPlaylistWait();
            if (play) {
                setPlaylist(loaded);
                startTrack(index < 0 ? 0 : index);
            }
        } else if (action.endsWith(MANAGER_PLAYLIST_NOT_LOADED)
                || isFailedLoadStatus(intent.getStringExtra(MANAGER_EXTRA_STATUS))) {
            // An ERROR about a save carries another status and is ignored, which leaves the wait
            // in place.
            cancelPlaylistWait();
            broadcastError(getString(R.string.error_loading_playlist));
        }
    }

    /** True for the statuses of a failed load (a manager's ERROR may also be about a save). */
    private static boolean isFailedLoadStatus(String status) {
        return PlaylistStatus.ERROR_LOADING.name().equals(status)
                || PlaylistStatus.CANCELLED_LOADING.name().equals(status);
    }

    private void cancelPlaylistWait() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        pendingPlaylistId = null;
        playWhenReady = false;
    }

    /** Plays the track at the index of the playlist from its beginning. */
    private void startTrack(int index) {
        // A missing playlist, or an index with no item, leaves everything as it was.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        // An empty or missing title shows the url instead.
        setTitle(item.title != null && item.title.length() > 0 ? item.title : item.url);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        final MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Callbacks from a player that has since been released and replaced are ignored by
                // comparing it with player.
                if (mediaPlayer == player) {
                    prepared = true;
                    // If pause came during preparation, the state is PAUSED, so the track waits
                    // here for resume.
                    if (state == State.PREPARING) {
                        startPlayer();
                    }
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (mediaPlayer == player) {
                    onTrackEnded();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (mediaPlayer == player) {
                    failTrack();
                }
                // Returning true marks the error as handled, so the MediaPlayer doesn't also call
                // the completion listener and advance the playlist.
                return true;
            }
        });
        // The player is assigned before the data source is set, so a failure below releases this
        // player through failTrack.
        player = mp;
        try {
            setDataSource(mp, item);
            // PREPARING is set before prepareAsync so that onPrepared finds it and starts
            // playback.
            setState(State.PREPARING);
            mp.prepareAsync();
        } catch (IOException e) {
            failTrack();
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor afd = getAssets().openFd(
                    folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
            try {
                // The AssetFileDescriptor overload exists from N on; before that, the offset and
                // length locate the asset inside the file it shares.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mp.setDataSource(afd);
                } else {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } finally {
                // The descriptor is closed once setDataSource returns, whether or not it
                // succeeded.
                afd.close();
            }
        } else {
            // Live streams always play from their URL. Other remote files use the downloaded path
            // when getDownloadedPath returns one.
            String path = item.source.isLive() ? null : CacheSettings.getDownloadedPath(item.url);
            mp.setDataSource(path != null ? path : item.url);
        }
    }

    /** At the end of a track the next one plays as the repeat mode says; else the player stops. */
    private void onTrackEnded() {
        if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.AUTO)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            resetTrack();
            stopSelf();
        }
    }

    private void failTrack() {
        // The message is built before resetTrack, which clears the title; afterwards getTitle
        // would give the no-track text.
        String message = getString(R.string.error_unable_to_play, getTitle());
        resetTrack();
        broadcastError(message);
    }

    private void startPlayer() {
        player.start();
        setState(State.PLAYING);
        // Removing any queued updater first keeps a single updater chain running after a resume.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        // A pause in STOPPED or PAUSED changes nothing.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        } else if (state == State.PREPARING) {
            // Paused during preparation: the player keeps preparing, and onPrepared won't start
            // it.
            setState(State.PAUSED);
        }
    }

    private void resume() {
        if (prepared) {
            startPlayer();
        } else {
            // Not prepared yet: going back to PREPARING lets onPrepared start the track when it is
            // ready.
            setState(State.PREPARING);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there is no player, so a new player is never taken as
        // prepared.
        prepared = false;
    }

    private void setState(State newState) {
        // A repeated state sends no broadcast.
        if (state != newState) {
            state = newState;
            Intent intent = new Intent(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, newState.name());
            intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
            broadcast(intent);
        }
    }

    private void setTitle(String newTitle) {
        // The comparison is null-safe, and a broadcast goes out only on a real change, including a
        // change to or from null.
        if (newTitle == null ? title != null : !newTitle.equals(title)) {
            title = newTitle;
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receiver filters must include it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
