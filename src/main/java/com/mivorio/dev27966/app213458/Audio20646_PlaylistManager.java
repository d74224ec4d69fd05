/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * and reports each outcome as a local broadcast. The static playlist slot is what links requests:
 * a load stores the parsed playlist there, an expand reads it and replaces it with the expanded
 * result, and a save writes whatever it holds. So LOAD has to finish before EXPAND or SAVE can do
 * useful work. Every status change is also written to shared preferences, so other components can
 * poll progress through the static status readers while broadcasts carry the final results.
 */
package com.mivorio.dev27966.app213458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20646_PlaylistManager extends IntentService {
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev27966.app213458.Audio20646.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev27966.app213458.Audio20646.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev27966.app213458.Audio20646.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app213458.Audio20646.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app213458.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app213458.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app213458.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev27966.app213458.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev27966.app213458.Audio20646.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Broadcast actions reuse the action prefix with "broadcast." appended, so receivers can tell
     * result broadcasts apart from the request actions sent to this service.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev27966.app213458.Audio20646.PlaylistManager.broadcast.";

    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = BROADCAST_PREFIX +
            "ERROR";

    /**
     * Static, so it outlives each service instance and is shared by every request in the process;
     * it is read and replaced without synchronization, from the worker thread and through the
     * static accessors.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread replaces these and the main thread reads them in
     * onStartCommand and onDestroy to cancel work that is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel request, this stays true for the rest of this service instance, so any
     * LOAD or EXPAND it handles afterwards takes its cancelled branch.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the common prefix of the request action strings above, so callers can match or build
     * actions that belong to this service.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app213458.Audio20646.PlaylistManager.";
    }

    /**
     * Returns an intent which starts this service, specifying the playlist
     * filename to load.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio20646_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would use its 24-hour default and could report the file as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio20646_PlaylistManager() {
        super("Audio20646_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write that is under way is not cancelled, so the file is not left half-written; in
        // every other state the loader's read or write is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            //If we're not writing, cancel any reads or writes
            if ((null != this.loader) && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if ((null != this.expander) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // The status is set to LOADING before the filename is checked, so pollers see the
                // request even if it fails right away.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; the default applies only when the intent has no max-age
                // extra at all, and createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

                // An empty or missing name is reported as ERROR_LOADING through the error
                // broadcast, and nothing is loaded.
                if ((fileName == null) || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    //Load the playlist and broadcast the result, unless cancelled
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // A cancel raised on the service, on the loader or on an expander from an
                    // earlier request all suppress the success or not-loaded broadcast in favour
                    // of CANCELLED_LOADING.
                    if (!this.cancelled &&
                            ((null == this.loader) || !this.loader.isCancelled()) &&
                            ((null == this.expander) || !this.expander.isCancelled())
                            ) {
                        if (playlist != null) {
                            if (playlist != null) {
                                //Broadcast that the playlist was loaded
                                final Intent localIntent = new Intent();
                                localIntent.setAction(ACTION_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The result is cached before the broadcast goes out, so a
                                // receiver that reacts by sending EXPAND or SAVE finds the
                                // playlist already in place.
                                Audio20646_PlaylistManager.lastPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, fileName);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here comes from loadPlaylist: NOT_FOUND, STALE,
                            // ERROR_LOADING, or still LOADING if the loader failed without
                            // throwing.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever playlist is in the static slot; if nothing has been loaded,
                // the code below skips expansion and ends in ERROR_EXPANDING with no playlist id.
                Playlist rawPlaylist = Audio20646_PlaylistManager.lastPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean doSave = false;
                String fileName = null;
                if (null != rawPlaylist) {
                    playlistId = rawPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is made only when the flag is set and the name is not empty. A
                    // missing (null) name still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    doSave = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!this.cancelled) {
                        if (rawPlaylist != null) {
                            Resources resources = this.getResources();
                            if (null != resources) {
                                // The expander is kept in the field before it runs, so a cancel
                                // arriving on the main thread during expand() can reach it.
                                this.expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                                if (null != this.expander) {
                                    // The four resource ids come from the intent extras, which
                                    // default to 0 when absent, and are resolved into parallel
                                    // string arrays for the expander.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    //Copy the playlist's properties and expand it with the resource arrays
                                    Playlist.PlaylistExpander playlistExpander = this.expander;
                                    playlistExpander.author = rawPlaylist.author;
                                    playlistExpander.imageUrl = rawPlaylist.imageUrl;
                                    playlistExpander.album = rawPlaylist.album;
                                    playlistExpander.genre = rawPlaylist.genre;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // rawPlaylist is known to be non-null here, because this branch sits
                        // inside the null check above.
                        this.broadcastError(null, rawPlaylist.id);
                        return;
                    }
                }
                // The cancel check comes first, so an expansion cancelled midway is reported as
                // CANCELLED_EXPANDING even if build() still returned a playlist.
                if ((null != rawPlaylist) && (null != this.expander) && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    //Hand the expanded playlist to AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        //Broadcast that the playlist has been expanded
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the raw one, so a later SAVE without a
                        // new LOAD writes the expanded form.
                        Audio20646_PlaylistManager.lastPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    if (doSave) {
                        // The save runs on this same worker call after the EXPANDED broadcast, so
                        // receivers hear of the expansion before the save result.
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the cached playlist as it stands, raw or expanded; savePlaylist reports
                // ERROR_SAVING if nothing is cached or the name is missing.
                this.savePlaylist(Audio20646_PlaylistManager.lastPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file
     *
     * @param fileName        - The name of the playlist file
     * @param maxAgeMillisecs - Maximum age in millisecs; older playlists are reported as stale (0 disables the check)
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (null != this.loader) {
            try {
                // The clock is read before the synchronous load, so the time spent loading does
                // not count toward the file's age.
                long now = System.currentTimeMillis();
                //Load the playlist synchronously
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() &&
                    !this.loader.hasFailed()) {
                    // Example: with maxAgeMillisecs 86400000 and a loader timestamp 90000000 ms
                    // before now, age 90000000 exceeds the limit, so the result is STALE and null
                    // is returned. A timestamp in the future gives a negative age and is also
                    // STALE.
                    long age = now - this.loader.timestamp;
                    if ((maxAgeMillisecs > 0) &&
                            ((age < 0) || (age > maxAgeMillisecs))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        //Build an in-memory representation of the playlist
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale, cancelled or
                        // failed loads return null without notifying it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file gets its own NOT_FOUND status instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status this service last stored; with no stored value the result is UNKNOWN.
     * valueOf needs the stored string to be an exact constant name, which storeStatus guarantees
     * by writing name().
     */
    static boolean isExpanding(ContextWrapper cw) {
        final SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if ((null != sharedPreferences) && sharedPreferences
                .contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences
                    .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy loading as well as LOADING, since expansion also works on the
     * loaded playlist.
     */
    static boolean isBusyLoading(ContextWrapper cw) {
        final SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if ((null != sharedPreferences) && sharedPreferences
                .contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences
                    .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as busy saving here, since an expand request may end with a save.
     */
    static boolean isBusySaving(ContextWrapper cw) {
        final SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if ((null != sharedPreferences) && sharedPreferences
                .contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences
                    .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * General form of the three checks above: it returns the raw stored status, or UNKNOWN when
     * none has been written.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        final SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if ((null != sharedPreferences) && sharedPreferences
                .contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences
                    .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets other code replace the cached playlist that EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist lastPlaylist) {
        Audio20646_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Writes a playlist object to disk
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Rejects a missing playlist or a null or empty name before any loader is created, so the
        // loader that was active stays in place.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with a save loader, so onDestroy and cancel requests act on
        // this write. onDestroy leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (null == this.loader) {
            return;
        }
        try {
            //Write the playlist synchronously
            this.loader.save(this, fileName);
            // SAVED is set only after save() returns without throwing, and the saved broadcast
            // follows it.
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the in-memory status and the preference copy in step. Callers set the status before
     * calling broadcastError, which puts this field into the error intent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.storeStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String fileName) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    //Handles cancel requests immediately, before queued intents are processed
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != this.loader) {
                    this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (null != this.expander) {
                    this.expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then cancels any expander that
                // is still running or pending.
                this.stopSelf();
            }
        }
        // The superclass call still queues the cancel intent for the worker, where onHandleIntent
        // accepts it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows, and pollers reading it then see the value the broadcast reports.
                editor.commit();
            }
        }
    }

    /**
     * Only the identifiers that are known are added, so receivers have to allow for an error
     * intent that carries a status but neither a filename nor a playlist id.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
