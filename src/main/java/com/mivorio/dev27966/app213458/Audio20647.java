package com.mivorio.dev27966.app213458;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as its own row-click and row-context-menu listener for PlaylistAdapter, which
 * receives this instance in refreshPlaylistView, and as the click listener for the transport
 * buttons, which onClick tells apart by view id.
 */
public class Audio20647 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Receives the audio service broadcasts registered in onStart. Every action is dropped unless
     * the service currently holds this screen's playlist, so position and error updates from
     * another list never move this seek bar or overwrite this status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev27966.app213458.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev27966.app213458.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 0);
                // A state change may alter the play, pause or download indicator of any row, so
                // the whole adapter is redrawn instead of a single item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app213458.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop sets seekBar to null, so the view is looked up again on the first
                // position broadcast after the screen returns.
                if (seekBar == null)
                    seekBar = findViewById(R.id.seek_bar);
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing; for example a broadcast
                    // carrying 65000 sets the bar progress to 65000 and shows
                    // TimeFormatter.format(65000) as the current time.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev27966.app213458.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev27966.app213458.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev27966.app213458.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev27966.app213458.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev27966.app213458.extra.ERROR_MESSAGE");
                // A missing message leaves the status text unchanged; a present one replaces the
                // track title text and is kept in statusText for onSaveInstanceState.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev27966.app213458.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio20647_PlaylistManager. The manager hands the list over through its
     * static current playlist instead of the intent, so the LOADED and EXPANDED branches read
     * getCurrentPlaylist() and take it over, NOT_LOADED falls back to expanding from resources,
     * and an ERROR with ERROR_EXPANDING status ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the field is replaced, because it compares the service's list
                // with the list shown so far; a service holding no list counts as playing this
                // one, so the new list is pushed to it.
                boolean playingThis;
                if (audioService != null) {
                    playingThis = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                } else {
                    playingThis = false;
                }
                // Read before the swap so the modes chosen on screen carry over to the loaded list
                // instead of whatever modes the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio20647_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    // After a load the list is written back through saveCurrentPlaylist, which
                    // also sets it as the manager's current playlist; the EXPANDED branch skips
                    // this because the expand intent already asks the manager to save.
                    saveCurrentPlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner that the EXPANDED or ERROR
                // broadcast later stops.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThis;
                if (audioService != null) {
                    playingThis = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                } else {
                    playingThis = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio20647_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the progress started by expandPlaylist, whether or not a playlist came
                // back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the extra is not the exact name
                    // of a PlaylistStatus constant; only ERROR_EXPANDING has an effect, other
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs once per connection of the cache service, started from cacheConnection. In the
     * background it walks the playlist and brings each cached entry's pinned flag and state in
     * line with whether its file still exists, the cache settings and what the audio service is
     * playing. It returns true when it changed anything, and onPostExecute then redraws the rows.
     * onStop cancels it, and both loops check isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Set whenever an entry's flag or state is written, so the rows are redrawn only when
            // something may look different.
            boolean dirty = false;
            if (playlist != null && cacheService != null) {
                // With cache files turned off, keep is always false below, so every pinned entry
                // is unpinned and every downloaded entry is reset to NONE.
                final boolean remember = CacheSettings.useCacheFiles();
                final boolean autoDownload = CacheSettings.downloadQueued();
                if (audioService != null) {
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty() rather than the service's track, and the current-track
                    // step further down also requires currentIsSame, so no row of this list is
                    // treated as playing.
                    boolean currentIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = currentIsSame ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A pinned entry is unpinned when its file is gone or caching is
                                // off; one that stays pinned is left as is and does not set dirty.
                                if (cacheItem.pinned) {
                                    boolean keep = remember && isCacheFilePresent(cacheItem.path);
                                    if (!keep) {
                                        cacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean keep = remember && isCacheFilePresent(cacheItem.path);
                                    if (keep) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    dirty = true;
                                }
                                // Taken from cacheItem as fetched at the top of this item, not
                                // fetched again after the writes above.
                                CacheItem.Status cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.Status.QUEUED) {
                                    // Live sources and unplayable items stay queued even with
                                    // auto-download on.
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        cacheService.download(item.url);
                                    }
                                } else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track, for example after playback moved on
                                    // while the screen was away, is set to STOPPED.
                                    if (!currentIsSame || !isCurrent) {
                                        cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; in any other service state its cache state
                            // is left unchanged.
                            if (currentIsSame && isCurrent) {
                                if (audioService.isPlaying()) {
                                    cacheService.setItemStatus(url, audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING
                                    );
                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and reset part runs: queued items
                    // are not downloaded and no playing state is touched.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean keep = remember && isCacheFilePresent(cacheItem.path);
                                    if (!keep) {
                                        cacheService.setItemFlag(url, false);
                                    } else {
                                        // A pinned entry whose file is still present and allowed
                                        // needs no write, so it moves to the next item without
                                        // setting dirty.
                                        continue;
                                    }
                                    dirty = true;
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean keep = remember && isCacheFilePresent(cacheItem.path);
                                    if (keep) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // A task cancelled in onStop does not touch the adapter, even if its background pass
            // already finished.
            if (!isCancelled()) {
                if (dirty && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Key under which the repeat mode name is stored in the shared preferences file used by
     * setRepeatMode and loadRepeatMode.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * SET_RINGTONE, SET_NOTIFICATION and SET_ALARM serve three roles at once: context-menu group
     * ids, runtime permission request codes and pendingRequestCode values, which
     * setRingtoneWithPermission and onRequestPermissionsResult map to RingtoneManager sound types;
     * the share entry uses group 4.
     */
    private static final int SET_ALARM = 3;
    /**
     * Non-null, so getShuffleMode never reaches its fallbacks and always returns SEQUENTIAL.
     */
    private static final Playlist.ShuffleMode SET_SHUFFLE_MODE_AT_START = Playlist.ShuffleMode.SEQUENTIAL;
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;

    private static boolean sFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper sParentChecker = new MivorioActivity.NavigationHelper();
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; null until the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The fields from here to trackInfoDescription hold what dialog 2 shows; they are filled by
     * showTrackInfoDialog or the info callbacks and saved in onSaveInstanceState so the dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; saved as GettingTrackInfo and, when present on
     * restore, makes onCreate pass a maximum age of 0 to loadPlaylist.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result is shown.
     */
    InfoLoadTask infoTask;
    /**
     * Value last passed to onError with a bad-URL or not-stats status; onPrepareDialog compares
     * live item URLs with it to skip a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays contain expandable tracks; only then does the screen keep a
     * refresh action, load and save the JSON file, and reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the platform calls between onStop and
     * onDestroy when the activity is being recreated; while set, onDestroy and onUserLeaveHint
     * leave playback running. onPause clears it again.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress; null before the menu is
     * created or when the screen has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it; also saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown; onServiceConnected may replace it with the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheListener pendingRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    int stationId;
    /**
     * pendingRequestCode and pendingTrackIndex carry the sound type and row across the permission
     * dialog, the system settings screen and the permission result; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playbackMode;
    private Toast toast;
    private int unsetPositionA;
    private int unsetPositionB;
    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is outstanding;
     * onStop unbinds when either flag is set and resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * These flags gate the matching context-menu entries and their handlers; all are true from the
     * constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareContextEnabled;
    private boolean shareVisible;
    private boolean blinkVisible;
    /**
     * Created during construction, so it posts to the main thread; track-info results use it to
     * change dialogs from task callbacks.
     */
    private final Handler uiHandler;
    /**
     * Display rotation captured in onCreate; onPause stops playback only while the rotation still
     * equals it, so a rotation does not stop the audio.
     */
    private int initialRotation;
    /**
     * Row to start playing, taken from the launching intent's AutoPlayTrack extra; -1 means none,
     * and it is reset to -1 once used.
     */
    private int autoPlayTrack;

    /**
     * Sets the starting values; -1 in stationId, the pending fields, initialRotation and
     * autoPlayTrack marks them as not yet known.
     */
    public Audio20647() {
        super();
        this.stationId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.unsetPositionA = -536870913;
        this.unsetPositionB = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareContextEnabled = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.initialRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Builds the share text for one item: the title, then the non-empty album, artist and year in
     * parentheses, then the URL. For title Bell, empty album, artist Band, year 1999 and URL
     * bell.mp3 it gives Bell (Band, 1999) bell.mp3. Without a title only the URL is used, and with
     * neither the text is empty. The result is always the listening_to string formatted with that
     * text, even when the text is empty.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String detail = title;
                if (hasAlbum || hasArtist || hasYear) {
                    detail = detail + " (";
                    if (hasAlbum) {
                        detail = detail + album;
                        if (hasArtist) {
                            detail = detail + ", " + artist;
                        }
                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasArtist) {
                        detail = detail + artist;
                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasYear) {
                        detail = detail + year;
                    }
                    detail = detail + ")";
                }
                if (item.hasUrl()) {
                    if (detail.length() > 0) {
                        detail = detail + " ";
                    }
                    detail = detail + item.url;
                }
                trackDesc = detail;
            } else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    trackDesc = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Second permission step for setting a system sound. When storage write access is missing it
     * either explains first through a confirm dialog or asks at once; the answer arrives in
     * onRequestPermissionsResult with the sound type as request code. When access is already
     * granted it calls setSystemSound right away and clears the pending values.
     */
    private void setRingtoneWithPermission(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than OK, and the cancel listener below, drop the
                        // pending request so a later result cannot act on a stale row.
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with pendingRequestCode, which at this point equals
                                // soundType, so onRequestPermissionsResult can map the code back
                                // to a sound type.
                                ActivityCompat.requestPermissions(Audio20647.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the pending values stay set; onRequestPermissionsResult
                // reads pendingTrackIndex and clears both.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType);
            }
        } else {
            // Each request code maps to a RingtoneManager type; any other code does nothing.
            switch (soundType) {
                default:
                    break;
                case SET_RINGTONE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the age limit as its
     * MAX_AGE_MILLISECS extra; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.action.LOAD", null, this,
                Audio20647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20647_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the live-metadata callback. It clears the running task and pending item at once,
     * then on the UI thread closes progress dialog 3, fills the dialog fields and opens dialog 2.
     * With metadata, a non-empty description is appended to the title after two line separators,
     * and the stream block lists online state, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Null or empty metadata leaves only the title and an empty stream
     * block, which onPrepareDialog hides; artist, album and year are always cleared.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio20647.this.removeDialog(3);
                    String numbers;
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getDescription().length() > 0) ? item.title +
                                newline + newline + metadata.getDescription() : item.title;
                        numbers = getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        numbers = "";
                    }
                    trackInfoShoutcast = numbers;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the list, stores its name under REPEAT_MODE with
     * commit, which writes synchronously, and shows statusText as a short toast when non-empty.
     * The options-menu callers pass null, so they change the mode silently. One Toast instance is
     * created lazily and reused, so repeated taps replace its text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev27966.app213458.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            String description = statusText;
            if (description != null && description.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; a back press
     * or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // True when the cached file behind the given cache path still exists.
    private boolean isCacheFilePresent(String path) {
        // The stored path is mapped through getItemPath before the file check; a null or empty
        // path, or no bound cache service, counts as absent.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    private boolean isDifferentFromLastBad(String html) {
        // Uses equals, so while lastBadHtml is still null every non-null value counts as
        // different.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First permission step when Settings.System.canWrite is false. After the user agrees it opens
     * the system write-settings screen for this app's package with request code 50, and
     * onActivityResult then checks again and goes on to the storage permission step with the
     * pending values.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app213458"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Adopts the position of the service's current track into a newly loaded playlist and hands it to the service.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Without a service nothing happens; without a new list the service keeps its current one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // matches is checked against the list shown before the swap, not against
                // newPlaylist; when the service's list neither matches it nor is the same playlist
                // as the new one, the method returns without handing the new list to the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the service's
                    // current item; otherwise that item is looked up in the new list first by item
                    // and then by URL. For example, if the service plays b.mp3 and the new list
                    // holds it at row 5, indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing yields -1, so the new list keeps whatever
                    // current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    // The service's current index is copied onto the new list when the matches
                    // check skipped the index search.
                    newPlaylist.currentIndex = audioService.getCurrentIndex();
                }
            }
            // Also reached when the service holds no list at all, so a fresh service receives the
            // new list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setStatusText(String text) {
        // Kept so onSaveInstanceState can restore the text; the view is looked up lazily because
        // onStop and playTrack set the cached reference to null.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the list's cursor, then plays the row through the service. The item is read from the
     * adapter, so recyclerView must already be set up by onCreate. Without a bound service only
     * the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // The service is started with the play action and the TRACK_INDEX extra, and the same
            // intent is used to bind again when the connection was lost.
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next status update to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not live, and, for ringtones, that the device has telephony; each failure shows a
     * long toast. Only when all pass does it start SetRingtoneService with the item, the list
     * folder and the RingtoneManager type.
     */
    private void setSystemSound(int index, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                    Toast.LENGTH_LONG)
                            .show();
                } else {
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and every caller
     * here passes one of the three supported types.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases Soundboard and appends _event, giving soundboard_event.
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist built from the expander, using the same cache key and id as the direct build
     * in onCreate but without tracks, into the manager's static slot, then asks the manager to
     * fill it from the four resource arrays and save it to the JSON file. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner started here is stopped there.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio20647_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio20647/playlist_4";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio20647_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20647_track_files);
        intent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20647_track_titles);
        intent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20647_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20647_track_types);
        intent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20647_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then restores the
     * saved scroll row. With a bound service it may start playback: an AutoPlayTrack row, or row 0
     * when pendingAutoPlay is set, plays if the service is loading or is paused on another list,
     * since && binds tighter than ||.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio20647
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading()
                        || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // The requested row is used at most once, whether or not playback started.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading()
                        || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The stored preference wins and defaults to OFF when the key is missing; the playlist,
     * service and OFF fallbacks apply only when no preferences object is returned. A stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The starting value is a non-null constant, so the fallback branches never run and the result
     * is always SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = SET_SHUFFLE_MODE_AT_START;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev27966.app213458.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString(
                    PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(s);
        } else {
            return null;
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily because the reference may be unset when a position broadcast or the
        // progress updater arrives.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void restoreScrollPosition() {
        // Reads the row stored by saveScrollPosition in this activity's own preferences, 0 when
        // none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0 so
            // restoreScrollPosition never scrolls to -1.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not it is playing, paused or
     * stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean same = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    same = true;
                }
            }
        }
        return same;
    }

    private boolean canWriteSettings() {
        boolean writable = true;
        // Before API 23 apps need no runtime grant to write system settings, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writable = Settings.System.canWrite(this);
        }
        return writable;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on Wi-Fi-only
        // tablets, counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // mounted is the value of Environment.MEDIA_MOUNTED, meaning readable and writable.
        return "mounted".equals(state);
    }

    private void startRefreshProgress() {
        // With the menu item present the spinner starts now and the flag is cleared; otherwise the
        // flag is set and onCreateOptionsMenu starts it once the item exists.
        boolean start = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            start = true;
        }
        startProgressWhenReady = start;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager reads the list from its static current playlist, so it is set before the save
     * action is started.
     */
    private void saveCurrentPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.action.SAVE", null, this,
                Audio20647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20647_playlist.json");
        Audio20647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as item id and the action as group id, which
     * onContextItemSelected reads back; invalid positions get no entries. The ringtone entry
     * appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(SET_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(SET_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(SET_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20647_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. When the grant now holds and
        // a request is pending, the flow continues into the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this list to the service and starts it at the list's current index, or 0 when
        // there is no list, with PLAYER_TYPE 1.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service is not on this list, previous and next only move the list's own
            // cursor and redraw the rows; otherwise the service gets the prev or next action.
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.next) {
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle mode stays fixed; only the status text is resolved.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the new mode
            // as a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Item id -1 marks an entry that did not come from a row menu, so the base class handles
        // it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Shows progress dialog 3; the fetch itself starts in onPrepareDialog, which reads
        // pendingInfoItem.
        if (groupId == PlaylistAdapter.ACTION_TRACK_INFO) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem != null) {
                    pendingInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            default:
                return super.onContextItemSelected(item);
            // For the three sound types the write-settings grant is checked first and the storage
            // permission second; a disabled feature flag makes the entry do nothing.
            case SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, index);
                    }
                }
                break;
            case SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION, index);
                    }
                }
                break;
            case SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM, index);
                    }
                }
                break;
            case 4:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(index);
                        if (clickedItem != null) {
                            String description = describeTrack(clickedItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        NameHelper.getName(this, stationId)
                                );
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: a PendingIntent for the service's play action carries the row,
            // list id, manager prefix, title and a second PendingIntent that reloads the playlist
            // file, and the cache service receives it so playback can start after the download.
            // Live or unplayable items do nothing.
            case PlaylistAdapter.ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);
                    if (playItem != null && playItem.isPlayable() && !playItem.source.isLive()) {
                        // With flags 0 a PendingIntent equal in intent and request code to an
                        // existing one is returned with the old extras, so each gets a fresh code
                        // from IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist playbackPlaylist = playlist;
                        String title = playItem.title;
                        Intent avPlay = new Intent("com.mivorio.dev27966.app213458.audio.action.PLAY",
                                null, this, AudioService.class);
                        avPlay.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", index);
                        avPlay.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
                        if (playbackPlaylist != null) {
                            avPlay.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_ID", playbackPlaylist.id);
                        }
                        avPlay.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio20647_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            avPlay.putExtra("com.mivorio.dev27966.app213458.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio20647_PlaylistManager.createLoadIntent(
                                this,
                                "Audio20647_playlist.json"
                        );
                        avPlay.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                        );
                        PendingIntent sender = PendingIntent.getService(this, requestCode, avPlay, 0);
                        if (sender != null) {
                            // Without a bound cache service the download is started by intent,
                            // passing the same autoplay PendingIntent as an extra.
                            if (cacheService != null) {
                                cacheService.startDownload(playItem.url, false, true, sender);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI",
                                        playItem.url
                                );
                                cacheIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY_INTENT", sender);
                                startService(cacheIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            // Live or unplayable items are not downloaded; without a bound cache service the
            // download goes through a DOWNLOAD intent instead.
            case PlaylistAdapter.ACTION_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isPlayable() && !downloadItem.source.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(downloadItem.url);
                        }
                    }
                }
                break;
            case PlaylistAdapter.ACTION_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;
            case PlaylistAdapter.ACTION_PLAY:
            case 15:
                playTrack(index);
                trackEvent = true;
                break;
            case PlaylistAdapter.ACTION_PAUSE:
                // Pause and stop act only when the service holds this list and the row is its
                // current track, so a row menu cannot stop another list's playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case PlaylistAdapter.ACTION_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case PlaylistAdapter.ACTION_RESET_PROGRESS:
                // For the service's current track the playback is reset and the cached progress
                // set to 0; for any other row only the cached progress is reset, which needs a
                // bound cache service.
                if (audioService != null && playlist != null) {
                    boolean listUpdated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 1;
                        audioService.setPlayWhenReady(false);
                        audioService.resetTrack();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        }
                        listUpdated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        listUpdated = true;
                    }
                    if (listUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case PlaylistAdapter.ACTION_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        // Without a bound cache service the delete goes through a DELETE intent to
                        // the cache service.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI",
                                    deleteItem.url
                            );
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(deleteItem.url);
                        }
                    }
                }
                break;
        }
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group returns true, even when a guard stopped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20647_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = NameHelper.getAppNameId(this);
        }
        boolean freshFetchNeeded;
        // On a fresh start nothing is restored; on recreation the dialog fields, status text and
        // menu flags come back from the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            freshFetchNeeded = false;
        } else {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            freshFetchNeeded = (pendingInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is idle, expandable lists are loaded from the saved file, with a
        // maximum age of 0 instead of one day (86400000 ms) when a track-info dialog was shown or
        // being fetched; other lists are built from the resource arrays and shown at once.
        if (!Audio20647_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio20647_track_types,
                    R.array.Audio20647_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || freshFetchNeeded) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio20647/playlist_4";
                expander = expander.withTracks(this, R.array.Audio20647_track_files,
                        R.array.Audio20647_track_titles,
                        R.array.Audio20647_track_descriptions,
                        R.array.Audio20647_track_types
                );
                expander.origin = Playlist.PlaylistOrigin.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy the list arrives later by broadcast; on a fresh
            // start only the refresh action flag is decided here, and an expansion in progress
            // restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio20647_track_types,
                        R.array.Audio20647_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio20647_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adView);
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Kept for onPause, which compares the rotation at pause time with this value.
            initialRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info; OK or cancel clears
     * showingTrackInfo so it is not restored after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancel cancels the running fetch and removes the dialog, so the next
     * showDialog(3) builds it again and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
            case 3:
                if (id == 2) {
                    trackInfoView = LayoutInflater.from(this)
                            .inflate(R.layout.audio_track_info, null);
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    builder.setView(trackInfoView);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();
                } else {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share stays pinned to the action bar when visible and is removed otherwise.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the list can be expanded; a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adView);
    }

    @Override
    public void onDestroy() {
        boolean playing = false;
        if (audioService != null) {
            // Playback is stopped when the activity is destroyed for good, but not during a
            // configuration change.
            if (!configurationChanging && audioService.isPlaying()) {
                playing = true;
            }
        }
        if (playing) {
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            default:
                handled = false;
                break;
            case R.id.refresh:
                // The scroll row is saved first because the expanded list will be shown through
                // refreshPlaylistView, which restores it.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text prefers the service's title, unless it is the no_track placeholder,
                // followed by the current item's URL; without a track in the service it uses
                // describeTrack on the list's current item. If all give nothing it falls back to
                // listening_to with the app name for stationId.
                String shareTrackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                shareTrackName = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (shareTrackName.length() > 0) {
                                shareTrackName = shareTrackName + " ";
                            }
                            shareTrackName = shareTrackName + currentItem.url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareTrackName = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareTrackName.length() == 0) {
                    shareTrackName = getString(R.string.listening_to,
                            NameHelper.getName(this, stationId)
                    );
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareTrackName);
                startActivity(intent);
                break;
            // Shuffle entries are not handled here, so they go to the base class through the
            // handled flag.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped on pause only while the rotation equals the one from onCreate, so
        // turning the device keeps the audio going.
        boolean shouldStop = false;
        if (audioService != null) {
            if (audioService.isPlaying()) {
                shouldStop = true;
            }
        }
        if (shouldStop) {
            Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        // The flag is cleared here; onRetainCustomNonConfigurationInstance sets it again after
        // this when the pause is part of a recreation.
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections of dialog 2, artist, album, year, stream data and description,
        // shows its heading, divider and text only when its field is non-empty; the title falls
        // back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title =
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (hasAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (hasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (hasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = (trackInfoDescription != null
                        && trackInfoDescription.length() > 0);
                if (hasDescription) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog content has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingInfoItem: live items use MetadataFetchTask,
            // asset items AssetInfoTask on a descriptor from the app assets, and other items
            // RemoteTrackInfoTask. Each result closes dialog 3 and opens dialog 2.
            final AudioItem clickedItem = pendingInfoItem;
            if (clickedItem != null) {
                if (clickedItem.source.isLive()) {
                    // A live item whose URL equals the last value stored by onError, or that
                    // has no URL, gets the dialog without stream data at once instead of starting
                    // a new fetch.
                    if (!isDifferentFromLastBad(clickedItem.url)) {
                        showTrackInfoDialog(clickedItem, TrackMetadata.empty());
                        return;
                    }
                    pendingInfoItem = clickedItem;
                    MetadataFetchTask.MetadataCallback metaCallback = new MetadataFetchTask.MetadataCallback() {
                        @Override
                        public final void onMetadata(TrackMetadata info) {
                            showTrackInfoDialog(clickedItem, info);
                        }

                        @Override
                        public final void onError(String html, int status) {
                            // Only these two statuses are remembered, so other failures lead to a
                            // new fetch the next time.
                            if (status == MetadataFetchTask.ERROR_BAD_URL || status == MetadataFetchTask.ERROR_NOT_STATS) {
                                lastBadHtml = html;
                            }
                        }
                    };
                    MetadataFetchTask task = new MetadataFetchTask(metaCallback);
                    infoTask = task;
                    String url = clickedItem.url;
                    task.execute(new String[]{url});
                    return;
                }
                pendingInfoItem = clickedItem;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // Reached with the info result; a null result leaves artist, album and
                        // year empty.
                        removeDialog(3);
                        pendingInfoItem = null;
                        trackInfoTitle = clickedItem.title;
                        if (info != null) {
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                        } else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = clickedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        infoTask = null;
                        showDialog(2);
                    }
                };
                if (clickedItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String assetName = clickedItem.url;
                        // A non-empty list folder is put in front of the asset name, for example
                        // folder sounds and URL bell.mp3 give sounds/bell.mp3.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(assetName);
                        task.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        // When the asset cannot be opened, dialog 2 still opens with only the
                        // title and description.
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    pendingInfoItem = null;
                                    infoTask = null;
                                    trackInfoTitle = clickedItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = clickedItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                infoTask = task;
                String url = clickedItem.url;
                task.execute(new String[]{url});
                return;
            }
            // With no pending item, for example after a recreation without a saved one, dialog 3
            // is closed and a toast reports that no info could be fetched.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio20647.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Checks the repeat submenu entry that matches the current mode; modes other than
                // ONE_TRACK and ALL_TRACKS check OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(optionId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
                break;
            // Codes 1 to 3 come from setRingtoneWithPermission; the first result must be granted,
            // and the row comes from pendingTrackIndex.
            case SET_RINGTONE:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        // The pending request is dropped for every code, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload: an EXPANDED manager status triggers a new expansion, a
        // SAVED status reloads the file with a one-day limit; DAY is 24 times 60 times 60 times
        // 1000, which is 86400000 ms.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio20647_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long DAY = 24 * 60 * 60 * 1000;
                loadPlaylist(DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called between onStop and onDestroy when the activity is recreated, so onDestroy sees
        // the flag and keeps playback running.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int scrollY;
        View child;
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // The key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset of the info text is read from the view only while dialog 2 is shown;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                scrollY = child.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds the audio service once per start; serviceBindRequested blocks a second bind until
        // onStop resets it.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent svc = new Intent("com.mivorio.dev27966.app213458.soundboard.action.START", null, this, SoundboardService.class);
                svc.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, so a repeated onStart cannot
        // register it twice; onStop unregisters it and clears the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver recv = new AudioServiceReceiver();
            audioServiceReceiver = recv;
            if (recv != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app213458.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver recv = new SetRingtoneReceiver();
            ringtoneReceiver = recv;
            if (recv != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app213458.Audio20647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver recv = new PlaylistManagerReceiver();
            playlistManagerReceiver = recv;
            if (recv != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio20647_PlaylistManager.isSavingOrExpanding(this)) {
            saveCurrentPlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was only requested too, so a connection still pending at stop is
        // released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped here and looked up again on the next update.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int displaySwatch, int gradientSwatch) {
        // -1 means no swatch was found, so the previous color is kept.
        if (displaySwatch != -1) {
            toolbarColor = displaySwatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or a switch to another app stops playback, except during a
        // configuration change.
        boolean shouldStop = false;
        if (audioService != null) {
            if (!configurationChanging && audioService.isPlaying()) {
                shouldStop = true;
            }
        }
        if (shouldStop) {
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect, a service already holding a non-empty copy of the same playlist keeps its
     * instance, which becomes this screen's list too so both share one cursor; otherwise the
     * service receives this list. A pending AutoPlayTrack row, or row 0 when pendingAutoPlay is
     * set, then starts. If the list is not yet loaded nothing happens here, and
     * refreshPlaylistView handles autoplay once it arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is selected, this screen's own cache file merged in, and only then is
            // the sync task started.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio20647_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The service reference stays set until onStop clears it.
            pendingRequest = null;
        }
    };
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run flips the time view between visible and invisible; without the view the
                // state does not change.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // A position of -1 sets the progress to -1 and shows 0:00; any other value is
                // shown through TimeFormatter.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Reschedules itself every 1000 ms while the service plays, and stops once
                // playback stops or the seek bar is gone.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
