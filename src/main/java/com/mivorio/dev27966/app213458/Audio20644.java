/*
 * Activity that shows a fixed list of audio tracks defined in resource arrays and plays them
 * through a bound audio service. From each track's context menu the user can set it as a ringtone,
 * notification or alarm sound, share it, download or cache it, and view its track info. The
 * playlist comes either straight from the arrays in onCreate or asynchronously from the playlist
 * manager service. That service answers with local broadcasts that PlaylistManagerReceiver turns
 * into setupList and syncServicePlaylist calls. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes each of these. Sound-setting requests pass through
 * write-settings and storage permission gates, with pendingType and pendingItemId carrying the
 * request across dialogs and results; track info uses dialogs 3 and 2, with its content held in
 * the trackInfo fields and saved across recreation.
 */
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen itself is the click and context-menu listener handed to PlaylistAdapter. Row taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu; the chosen menu entry then
 * comes back through onContextItemSelected.
 */
public class Audio20644 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Shared by every instance; read only by isParentReachable, which asks it about this activity
     * with the key "material".
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private static boolean firstRun = true;
    /**
     * The playlist currently on screen. Its identity can change: a manager broadcast may replace
     * it, or onServiceConnected may swap in the service's own instance. The adapter and
     * CacheSyncTask (on its worker thread) read whichever instance is current.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most the latest
     * task is referenced here.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True while track-info dialog 2 is meant to be visible. It is saved under "ShowingTrackInfo",
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it; a freshly filled dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown in dialog 2. showTrackInfo or the TrackInfoCallback fills these, onPrepareDialog
     * reads them, and each is persisted under a matching "TrackInfo..." key. An empty value hides
     * that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as
     * "GettingTrackInfo", so a recreated activity knows a fetch was interrupted and onCreate
     * requests a reload with max age 0.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    InfoLoadTask infoTask;
    /**
     * Written by the metadata fetch error callback and read by hasNewErrorHtml. A live item whose
     * url equals this value is not fetched again; the info dialog opens with empty metadata
     * instead.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource track types contain expandable tracks. In that case the playlist is
     * loaded, expanded and saved through the manager service instead of being built inline.
     */
    private boolean playlistExpandable;
    /**
     * Records a showRefreshItem call made before the options menu existed, so onCreateOptionsMenu
     * can start the refresh progress once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu. It is only set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs when the activity is torn down for
     * a configuration change. While it is set, onDestroy and onUserLeaveHint leave playback
     * running; onPause clears it again.
     */
    private boolean retainingConfig;
    /**
     * One-shot auto-play request. autoPlayTrack comes from the launching intent's "AutoPlayTrack"
     * extra, with -1 meaning none. It is consumed by setupList or onServiceConnected, whichever
     * first runs with both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    private MenuItem refreshItem;
    private AudioCacheService audioCacheService;
    /**
     * Sound-setting request held while permissions are sought. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and it doubles as the permission request code; -1 means no
     * request.
     */
    private int pendingType;
    private int pendingItemId;
    /**
     * Display rotation recorded in onCreate. onPause compares it to decide whether to stop
     * playback.
     */
    private int initialRotation;
    private PlayerType playerType;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private String statusText;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private int toolbarSwatch;
    /**
     * String resource for the name used in the fallback share text. It stays -1 until onCreate
     * fills it from NameHelper.getAppNameId.
     */
    int labelRes;
    /**
     * One Toast reused by setRepeatMode, so repeated indicator taps replace the text instead of
     * queueing new toasts.
     */
    private Toast toast;
    private int unsetIndex = -536870913;
    private int unsetPosition = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested turns true as soon as
     * bindService is called. onStart binds only while both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature switches, all true from the constructor. They decide which context-menu entries are
     * added and whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareContextEnabled;
    private boolean shareActionEnabled;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it uses the looper of the thread that builds the activity,
     * the main thread. Posting through it moves track-info results onto the UI thread.
     */
    private final Handler handler;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * The constructor sets every sentinel to -1 and the feature switches to true, then builds the
     * blink and progress runnables that close over this instance's views.
     */
    public Audio20644() {
        pendingType = -1;
        pendingItemId = -1;
        playerType = PlayerType.STREAM;
        labelRes = -1;
        toast = null;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareContextEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        initialRotation = -1;
        autoPlayTrack = -1;
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each run shows or hides the time label according to blinkVisible and then flips
                // the flag, so successive runs alternate between visible and invisible.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Needs both a service and a seek bar. The seek bar is looked up lazily by
                // AudioServiceReceiver and dropped in onStop, so after stopping this does nothing
                // until a position broadcast finds the bar again.
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service means there is none. The label then reads
                    // "0:00" instead of a formatted -1.
                    if (position == -1) {
                        seekBar.setProgress(position);
                        // The label is found lazily and cached, because the view may be absent;
                        // onStop does not clear it.
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                    // It reschedules itself every 1000 ms only while the service reports playing,
                    // so the chain ends by itself once playback pauses or stops. Posting on the
                    // seek bar ties the callbacks to that view's queue.
                    if (audioService.isPlaying()) {
                        // Schedule the next update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is already
     * granted, it sets the sound at once and clears the request. Otherwise it asks for the
     * permission, either after a rationale dialog or directly. The answer arrives in
     * onRequestPermissionsResult, whose cases 1 to 3 match these types and read pendingItemId.
     */
    private void checkStoragePermissionThenSet(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The platform says to explain first. The request is sent only if the user accepts the
            // confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK, negative included, drops the pending
                                // request, so a later permission result cannot act on a stale
                                // item.
                                switch (which) {
                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code, so the result callback
                                        // can map it back to the sound kind; the pending fields
                                        // stay set for that callback.
                                        ActivityCompat.requestPermissions(Audio20644.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            } else {
                // A direct request keeps the pending fields; onRequestPermissionsResult uses them
                // and then clears them.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }
        // With the permission already held, the type maps to a RingtoneManager constant, for
        // example 2 to TYPE_NOTIFICATION. Any other type value sets nothing.
        switch (type) {
            case 1:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year
     * "1999", url "u" gives "Song (A, 1999) u", which is then formatted into
     * R.string.listening_to. With no title the url alone is used. With neither title nor url, the
     * empty text is still passed through the format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket group is added only when at least one of artist, album or year is
                // present. The parts are joined with ", " in that order, skipping absent ones.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The url is appended after a space, for items whose hasUrl() is true.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlayingText = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        // Every path ends here, so the result is the formatted listening_to string, even when
        // nowPlayingText stayed empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing expiryMillis as the
     * MAX_AGE_MILLISECS extra. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the receiver turns the latter into expandPlaylist.
     */
    private void loadPlaylistIfStale(long expiryMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.action.LOAD", null, this, Audio20644_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20644_playlist.json");
        loadIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        this.startService(loadIntent);
    }

    /**
     * Shows metadata for a live item. The fetch callback may call this on any thread, so all view
     * and dialog work is posted to the handler. It drops progress dialog 3, fills the trackInfo
     * fields, and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title;
                    String description;
                    // Metadata equal to TrackMetadata.empty() is treated like null: the dialog
                    // shows only the item title and description.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        title = metadata.getDescription();
                        // Example: title "Radio" with metadata description "Jazz" gives "Radio",
                        // two line separators, then "Jazz". With an empty description only "Radio"
                        // is shown.
                        if (title.length() > 0) {
                            title = item.title + newline + newline + title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        String onlineText;
                        // Any non-zero online value counts as online.
                        if (metadata.online != 0) {
                            onlineText = getString(R.string.metadata_status_online);
                        } else {
                            onlineText = getString(R.string.metadata_status_offline);
                        }
                        String currentListenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // Five lines: online state, current and unique listeners, peak, maximum
                        // and bitrate. They go into trackInfoShoutcast and fill the dialog's
                        // shoutcast row.
                        description = onlineText + newline + currentListenersText + newline + peakListenersText + newline + maxListenersText + newline + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // live items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog once through onCreateDialog and fills it
                    // through onPrepareDialog on each showing.
                    showDialog(2);
                    hasNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE.
     * getRepeatMode prefers this stored value from then on. commit writes synchronously. A toast
     * appears only for non-empty text; the options menu passes null, and the repeat indicator
     * passes text.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app213458.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", newMode.name());
                prefsEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null value that differs from lastErrorHtml. While lastErrorHtml is null, any
     * non-null value counts as new.
     */
    private boolean hasNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * False without a bound cache service or for an empty path. Otherwise it resolves the path
     * through getItemPath and checks that the file exists. CacheSyncTask calls this from its
     * worker thread.
     */
    private boolean isCacheFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Keeps the text so onSaveInstanceState can store it under "StatusText", then shows it in the
     * title view if one is found. The view is cached, but onStop and playTrack clear the cache so
     * the view is looked up again.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Used on API 23 and later when the app cannot write system settings. OK opens the system
     * write-settings screen with request code 50, and onActivityResult then re-checks the grant
     * and continues to the storage step. Every other outcome drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app213458"));
                        Audio20644.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Hands a newly delivered playlist to the service while keeping the service's place in it. If
     * the service's list matches the old screen playlist, its index is copied over. If it is
     * another version of the same playlist, the current item is looked up again. If it is a
     * different playlist, nothing is handed over. With no service list, the new list is handed
     * over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                // Case for a service list that is another version of the new playlist.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The saved index is trusted only if it still points at the item the service
                    // reports as current. Example: service index 4, but the current item now sits
                    // at 2 in the new list, so it is found by item (or by url) and 2 is used.
                    int savedIndex = serviceList.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(serviceList.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            savedIndex = newPlaylist.indexOf(currentItem);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    // An index that cannot be found, -1, is left unapplied, and the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                } else {
                    // The service list matches the screen's playlist, so its index is copied
                    // directly.
                    newPlaylist.currentIndex = audioService.getCurrentIndex();
                }
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Makes trackIndex current and asks the service to play it. The item is taken from the
     * adapter, so setupList must already have attached one. The service first receives this
     * playlist with play-when-ready off. The play action with TRACK_INDEX is then sent through
     * startService. If the service is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlayWhenReady(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);

            // Cleared so the next setStatusText looks the view up again.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // bindRequested keeps onStart from binding a second time.
                this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Passes a chain of checks before starting SetRingtoneService: external storage mounted,
     * playlist present, index valid with an item, item not live, and a telephony-capable device
     * when the type is TYPE_RINGTONE. Each failed check shows its own long toast naming the
     * problem. The service reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // the ringtone type is refused there.
                        if (isTelephonyAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE have labels, and any other value throws
     * IllegalArgumentException. Each caller in this class passes one of those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist is built
     * without withTracks, carrying the cache key, manual origin, current modes and the class name
     * as id, and stored in the manager's static slot. Then EXPAND is sent with the four array ids,
     * the file name and a save flag. The refresh progress stays visible until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio20644_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio20644/playlist_0";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The manager's static slot is how playlists pass between this screen and the manager; the
        // receiver reads the result back with getLoadedPlaylist.
        Audio20644_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20644_track_files);
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20644_track_titles);
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20644_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20644_track_types);
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20644_playlist.json");
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Attaches the playlist to the list and then handles any pending auto-play. The adapter is
     * created on the first call and later only given the new playlist. The saved scroll position
     * is restored each time. Auto-play needs both a playlist and a service; if the service
     * connects later, onServiceConnected performs the same step.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio20644);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playNow = false;

            // A specific track was requested at launch. It plays when the service has a track, or
            // when it is paused on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.hasTrack()) {
                    playNow = true;
                } else if (audioService.isPaused()) {
                    // The service status is paused. If the playlist is same, leave it paused;
                    // otherwise start specified track
                    if (!samePlaylist) {
                        playNow = true;
                    }
                }
                if (playNow) {
                    playTrack(autoPlayTrack);
                }

                // Both flags are cleared even when nothing was played, so the request is tried
                // only once here.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.hasTrack()) {
                    playNow = true;
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playNow = true;
                    }
                }
                if (playNow) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Order of preference: the stored preference, then the playlist's mode, then the service's,
     * then OFF. loadRepeatMode already returns OFF when the key is missing, so the fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle mode given to every playlist this screen builds or receives from the manager; the
     * starting value is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws for an unknown name. The stored names come from RepeatMode.name() in
     * setRepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app213458.SoundBoardActivity", Context.MODE_PRIVATE);
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity, so the "listIndex" key does not clash
        // with other screens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            // Defaults to 0, so a first visit starts at the top; saveListPosition writes this key.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, returned when no row is fully visible (for
     * example an empty list), is stored as 0. onPause and the refresh action call this.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleChild = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleChild == RecyclerView.NO_POSITION) {
                firstVisibleChild = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", firstVisibleChild);
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same playlist shown here. Previous and next use
     * this to decide between the service and the local cursor, and AudioServiceReceiver ignores
     * broadcasts when it is false.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE makes this false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh item's action view shows its progress. Without a menu yet, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later does not start the progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the current playlist in the manager's static slot and sends SAVE with the playlist file
     * name. The manager reports PLAYLIST_SAVED when done.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.action.SAVE", null, this,
                Audio20644_PlaylistManager.class);
        i.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME",
                "Audio20644_playlist.json");
        Audio20644_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(i);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, which the adapter can report for rows with no valid position, are
        // ignored.
        if (index >= 0) {

            playTrack(index);

            String event = Audio20644.getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share). The item id
     * carries the playlist index, which onContextItemSelected reads back. The ringtone entry is
     * added only on telephony-capable devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20644_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. resultCode is not consulted;
     * canWriteSettings checks the real grant, and only then does the flow continue to the storage
     * check for the saved type and item.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returned from the write settings screen
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemId != -1) {
                        checkStoragePermissionThenSet(pendingType, pendingItemId);
                    }
                } else {
                    pendingType = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport controls. Play hands the playlist to the service and sends the play action with
     * the current index (0 without a playlist). Pause and stop forward to the service. Previous
     * and next go to the service only while it plays this playlist; otherwise they move the local
     * cursor and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
     * with a toast each time.
     */
    @Override
    public void onClick(View view) {
        Intent i;
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    i.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
                    this.startService(i);

                    String event = Audio20644.getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    this.startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    this.startService(i);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on another playlist, only the list's highlighted track
                // moves; nothing is played.
                if (isServicePlayingPlaylist()) {
                    i = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    this.startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    this.startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Example: from ONE_TRACK one tap stores ALL_TRACKS and toasts
                // repeating_all_songs.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The group id chosen in onCreateItemContextMenu, or by the adapter's own actions, selects the
     * branch, and the item id is the playlist index. An item id of -1, or an unknown group, is
     * passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            handled = true;
            int type;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound. Their type value equals the group id and later serves
                // as the permission request code. The write-settings permission is needed first,
                // then storage.
                case 1:
                    if (this.ringtoneEnabled) {
                        type = 1;
                        if (this.canWriteSettings()) {
                            checkStoragePermissionThenSet(type, itemId);
                        } else {
                            requestWriteSettingsPermission(type, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        type = 2;
                        if (this.canWriteSettings()) {
                            checkStoragePermissionThenSet(type, itemId);
                        } else {
                            requestWriteSettingsPermission(type, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        type = 3;
                        if (this.canWriteSettings()) {
                            checkStoragePermissionThenSet(type, itemId);
                        } else {
                            requestWriteSettingsPermission(type, itemId);
                        }
                    }
                    break;
                // Shares the row's item as plain text through ACTION_SEND, using the same text
                // builder as the options-menu share.
                case 4:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackStatus = buildNowPlayingText(audioItem);
                                if (trackStatus.length() == 0) {
                                    trackStatus = getString(R.string.listening_to, NameHelper.getName(this, labelRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackStatus);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3; onPrepareDialog(3) starts the
                // actual fetch.
                case PlaylistAdapter.ACTION_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a playable, non-live item and plays it once the download finishes. The
                // play intent carries the index, player type, playlist id, the manager's action
                // prefix, the title, and a PendingIntent that reloads the saved playlist. It is
                // wrapped as a PendingIntent with a fresh IdGenerator request code, so requests
                // for different items are not merged into one PendingIntent.
                case PlaylistAdapter.ACTION_DOWNLOAD_AND_PLAY:
                    AudioCacheService cacheSvc;
                    if (playlist != null) {
                        AudioItem playableItem = playlist
                                .getItem(itemId);
                        if (playableItem != null && playableItem.isPlayable() && !playableItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist pl = this.playlist;
                            String itemName = playableItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev27966.app213458.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);

                            if (pl != null) {
                                playIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_ID", pl.id);
                            }
                            String actionPrefix = Audio20644_PlaylistManager.getActionPrefix();

                            playIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                            if (itemName != null && !itemName.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev27966.app213458.extra.TITLE", itemName);
                            }
                            Intent loadIntent = Audio20644_PlaylistManager
                                    .buildLoadIntent(this, "Audio20644_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if ((cacheSvc = audioCacheService) != null) {
                                    cacheSvc.startDownload(playableItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", playableItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                String event = Audio20644.getAnalyticsEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download of a playable, non-live item, with AUTOPLAY false when sent by
                // intent. The break inside the if leaves the switch after the intent is started.
                case PlaylistAdapter.ACTION_DOWNLOAD:
                    AudioItem selectionItem;
                    if (this.playlist != null) {
                        selectionItem = this.playlist.getItem(itemId);
                        if (selectionItem != null && selectionItem.isPlayable() && !selectionItem.source.isLive()) {
                            Intent cacheIntent;
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", selectionItem.url);
                                cacheIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                                break;
                            } else {
                                audioCacheService.download(selectionItem.url);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one this entry does nothing.
                case PlaylistAdapter.ACTION_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelPlaylistItem = playlist.getItem(itemId);
                        if (cancelPlaylistItem != null) {
                            audioCacheService.cancelDownload(cancelPlaylistItem.url);
                        }
                    }
                    break;
                // ACTION_PLAY and group 15 both play the row's track.
                case PlaylistAdapter.ACTION_PLAY:
                case 15:
                    playTrack(itemId);

                    String event = Audio20644.getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case PlaylistAdapter.ACTION_PAUSE:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrent(itemId)) {
                            audioService.playerType = 1;
                            audioService.setPlayWhenReady(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case PlaylistAdapter.ACTION_STOP:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrent(itemId)) {
                            audioService.playerType = 1;
                            audioService.setPlayWhenReady(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                // For the service's current track, playback is reset as well as the stored
                // progress. For any other row only the cache's stored progress is reset, which
                // needs a bound cache service.
                case PlaylistAdapter.ACTION_RESET_PROGRESS:
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrent(itemId)) {
                            audioService.playerType = 1;
                            audioService.setPlayWhenReady(false);
                            audioService.resetTrack();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
                            }
                            // progressReset decides whether the list is redrawn.
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
                            progressReset = true;
                        }

                        // Notify the adapter of data change
                        if (progressReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly through a bound service or through a DELETE
                // intent otherwise.
                case PlaylistAdapter.ACTION_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem deleteCacheItem = playlist.getItem(itemId);
                        Intent deleteIntent;
                        if (deleteCacheItem != null) {
                            if (audioCacheService == null) {
                                deleteIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", deleteCacheItem.url);
                                this.startService(deleteIntent);
                                break;
                            } else {
                                audioCacheService.deleteCache(deleteCacheItem.url);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Restores saved state, reads the auto-play extra, then obtains the playlist. If the manager
     * is idle, an expandable playlist is requested from it, and any other playlist is built at
     * once from the arrays and shown. If the manager is already loading or expanding, the screen
     * waits for its broadcast and shows refresh progress while it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio20644_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelRes == -1) {
            labelRes = NameHelper.getAppNameId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info fetch was interrupted; this forces a playlist
            // reload with max age 0 below.
            trackInfoPending = pendingItem != null;
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status back into the title view.
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Manager idle: this screen starts the playlist work itself.
        if (!Audio20644_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio20644_track_types,
                    R.array.Audio20644_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours is 24 × 3,600,000 = 86,400,000 ms. Zero is used while track info is
                // pending or showing.
                loadPlaylistIfStale(trackInfoPending || showingTrackInfo ? 0
                        : 24 * android.text.format.DateUtils.HOUR_IN_MILLIS);
            } else {
                // Non-expandable: the playlist is built synchronously from the four arrays, with
                // no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.cacheKey = "Audio20644/playlist_0";
                Playlist.PlaylistExpander trackExpander = expander
                        .withTracks(this, R.array.Audio20644_track_files, R.array.Audio20644_track_titles,
                                R.array.Audio20644_track_descriptions,
                                R.array.Audio20644_track_types);
                trackExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                this.playlist = trackExpander.build();
                setupList();
            }
        } else {
            // Manager busy: on a fresh start the expandable flags are computed here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio20644_track_types,
                        R.array.Audio20644_track_files);
            }
            if (Audio20644_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Recorded for onPause, which stops playback only when the rotation is unchanged.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Dialogs are built once per id and cached by the activity until removeDialog. Each showing
     * then goes through onPrepareDialog, which fills dialog 2 and starts the fetch for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // 2: track info dialog, 3: progress while the track info is fetched
        switch (id) {
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and forgets the
                                // item. removeDialog discards the instance so the next request
                                // builds a fresh one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            case 2:
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so it is not
                                // reopened after recreation.
                                Audio20644.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio20644.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Sets up the share and refresh actions from the feature flags. The share item is pinned to
     * the toolbar with its own icon, or removed. The refresh item is kept and remembered when
     * needRefreshAction is set, and progress requested earlier starts now; otherwise the item is
     * removed and the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        MenuItem item = null;
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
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
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A real finish stops playback; a configuration change keeps it. Any info fetch is cancelled
     * and the service reference dropped.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingConfig) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                this.startService(stopIntent);
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. Share prefers what the
     * service is playing, then the playlist's current item, then the app name. Repeat entries need
     * a playlist and show no toast. The shuffle entries return unhandled, which sends them to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                String analyticsEvent = Audio20644
                        .getAnalyticsEventName();
                String analyticsActivityTitle = this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            case R.id.share:
                String trackStatus = "";
                // Example: service title "Song" with url "u" gives listening_to("Song") followed
                // by " u". A title equal to the no_track placeholder is left out, so the text
                // becomes just "u".
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title != null
                            && title.length() > 0
                            && !title
                            .equals(this
                                    .getString(R.string.no_track))) {
                        trackStatus = this.getString(
                                R.string.listening_to, title);
                    }

                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (trackStatus.length() > 0) {
                            trackStatus += " ";
                        }
                        trackStatus += item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackStatus = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackStatus.length() == 0) {
                    trackStatus = this.getString(R.string.listening_to, NameHelper.getName(this, labelRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackStatus);
                this.startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            default:
                break;
        }

        return handled
                || super.onOptionsItemSelected(menuItem);
    }

    /**
     * While the service plays, pausing stops playback only when the display rotation still equals
     * the one recorded in onCreate; a rotation change skips the stop. The list position is then
     * saved and retainingConfig cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
            }
        }

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2: fills the title (falling back to track_has_no_title) and five optional rows. Each
     * row's heading, divider and text are hidden together when the value is empty. Dialog 3:
     * starts the fetch that matches the pending item, or reports failure when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleText;

                    titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : this.getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView labeledText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (labeledText != null) {
                            labeledText.setText(trackInfoArtist);
                            labeledText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (labeledText != null) labeledText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    labeledText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (labeledText != null) {
                            labeledText.setText(trackInfoAlbum);
                            labeledText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (labeledText != null) labeledText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    labeledText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (labeledText != null) {
                            labeledText.setText(trackInfoYear);
                            labeledText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (labeledText != null) labeledText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    labeledText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (labeledText != null) {
                            labeledText.setText(trackInfoShoutcast);
                            labeledText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (labeledText != null) labeledText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    labeledText = trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (labeledText != null) {
                            labeledText.setText(trackInfoDescription);
                            labeledText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the new text has been laid out,
                                // so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (labeledText != null) labeledText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live items get metadata from MetadataFetchTask, which calls showTrackInfo on
                    // success. A url that equals lastErrorHtml skips the fetch and shows empty
                    // metadata directly.
                    if (item.source.isLive()) {
                        if (hasNewErrorHtml(item.url)) {
                            pendingItem = item;
                            MetadataFetchTask.MetadataCallback callback = new MetadataFetchTask.MetadataCallback() {
                                @Override
                                public final void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public final void onError(String html, int errorCode) {
                                    // Only bad-url and not-stats errors are recorded in
                                    // lastErrorHtml.
                                    if (errorCode == MetadataFetchTask.ERROR_BAD_URL || errorCode == MetadataFetchTask.ERROR_NOT_STATS) {
                                        lastErrorHtml = html;
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            infoTask = fetchTask;
                            fetchTask.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Shared callback for asset and remote lookups. It drops the progress
                        // dialog, copies artist, album and year when info is present (blanks when
                        // null), and opens dialog 2.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                removeDialog(3);

                                pendingItem = null;
                                trackInfoTitle = item.title;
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
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                infoTask = null;

                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String url = item.url;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Assets inside a playlist folder are opened by relative path.
                                // Example: folder "sounds" with url "a.mp3" opens "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                // AssetManager.openFd throws an IOException when the asset cannot
                                // be opened as a file descriptor, for instance when it is stored
                                // compressed.
                                assetInfoTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // On failure, the info dialog still opens, with only the title and
                                // description.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            pendingItem = null;
                                            infoTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteInfoTask =
                                    new RemoteTrackInfoTask(callback);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    // Nothing pending, for example when the activity was restored without an item.
                    // The dialog is dropped and a toast explains.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio20644.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; OFF's entry is the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int resId;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from the sound-setting flow and set the sound for pendingItemId only when
     * the permission was granted. The pending request is cleared afterwards for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Coming back to an expandable playlist: a manager status of EXPANDED triggers another expand,
     * and SAVED triggers a load with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio20644_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * android.text.format.DateUtils.HOUR_IN_MILLIS);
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

    /**
     * Runs only when the activity is recreated for a configuration change, before onDestroy, so
     * the flag tells onDestroy not to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate restores. The info dialog's live scroll offset is captured only
     * while the dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html",
                lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services if needed, and registers three
     * local receivers. Each receiver is registered only if its field is null; onStop unregisters
     * and nulls them, so they are live between start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Ensure Android service is started
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev27966.app213458.soundboard.action.START", null, this, SoundboardService.class);
            startServiceIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);

            // BIND_AUTO_CREATE creates the service if it is not running yet.
            this.bindService(startServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while unbound; its connection starts a
        // CacheSyncTask each time.
        if (!audioCacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app213458.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app213458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app213458.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app213458.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app213458.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev27966.app213458.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * cancels the sync task, unbinds both services, unregisters the receivers, drops cached views
     * and hides refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio20644_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            // A bind that was requested but has not connected yet is still unbound, since
            // bindService was called.
            this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            this.unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so later updates look the views up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBackground) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    /**
     * Leaving via Home or a similar user action stops playback unless a configuration change is in
     * progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingConfig) {
                if (audioService.isPlaying()) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    this.startService(stopIntent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }


    /**
     * On connect the screen adopts the service. If the service already holds a non-empty version
     * of this playlist, that instance replaces the screen's so both share one current index. If it
     * holds nothing or an empty list, the screen's playlist is pushed. A different non-empty
     * playlist is left alone. Then any auto-play request that setupList could not run is carried
     * out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setPlayWhenReady(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                }

                // Mirrors setupList's auto-play step for when the service connects after the
                // playlist was set up.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file and merges in this screen's own cache data. A CacheSyncTask
     * then reconciles cache entries with the playlist off the main thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio20644.this.audioCacheBound = true;
            Audio20644.this.audioCacheService.selectCache("audio_cache.dat");
            Audio20644.this.audioCacheService.loadAndMerge("Audio20644_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio20644.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio20644.this.audioCacheBound = false;
            Audio20644.this.cacheListener = null;
        }
    };
    private boolean audioCacheBound;

    private AudioCacheListener cacheListener;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev27966.app213458.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * LOADED: adopt the loaded playlist with the current modes, sync it with the service, show it
     * and save it. NOT_LOADED: rebuild it through expandPlaylist. EXPANDED: like LOADED but
     * without the save, since the expand request asked for one, and refresh progress is hidden.
     * ERROR: only ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the new list goes to the service when it
                // has none or is playing the old version of this playlist.
                boolean transferPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    transferPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio20644_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();

                    // transferPlaylist is only true when audioService was non-null, so the service
                    // is present here.
                    if (transferPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                }
            } else if ("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean transferPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    transferPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio20644_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupList();

                    if (transferPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts only while the service is playing this screen's playlist. State changes redraw the
     * list. Position changes move the seek bar and time label, looking both up lazily. Errors show
     * the message through setStatusText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev27966.app213458.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.mivorio.dev27966.app213458.extra.STATE");

                    int playerTypeCode = intent.getIntExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev27966.app213458.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null)
                        seekBar = findViewById(R.id.seek_bar);
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev27966.app213458.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter
                                    .format(seekPosition));
                    }
                } else if ("com.mivorio.dev27966.app213458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev27966.app213458.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev27966.app213458.broadcast.ERROR".equals(action)) {
                    String statusMsg = intent
                            .getStringExtra("com.mivorio.dev27966.app213458.extra.ERROR_MESSAGE");
                    if (statusMsg != null) {
                        setStatusText(statusMsg);
                    }
                }
            }
        }
    }


    /**
     * Reconciles cache entries with the playlist on a worker thread, reading the activity's fields
     * directly and checking for cancellation before each item. For cached items, a set pinned
     * marker is cleared when the file is missing or cache files are off, and DOWNLOADED items get
     * the flag or fall back to NONE. With a service, queued items may start downloading and stale
     * PLAYING or STREAMING states become STOPPED; the current item takes the service's state. The
     * result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio20644 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean useCache = CacheSettings.useCacheFiles();
                boolean downloadQueuedTracks = CacheSettings.downloadQueued();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService
                            .getCurrentItem()
                            : AudioItem.empty();

                    int playlistLen = activity.playlist.size();
                    for (int i = 0; i < playlistLen && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.pinned) {
                                    // A pinned entry stays only if cache files are enabled and its
                                    // file exists.
                                    if (!(useCache && activity.isCacheFilePresent(item.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.Status.DOWNLOADED) {
                                    if (useCache && activity.isCacheFilePresent(item.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = item.state;
                                // Queued entries are downloaded only when the setting allows it,
                                // and only for playable, non-live tracks.
                                if (downloadQueuedTracks
                                        && state == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isPlayable()
                                            && !playlistItem.source.isLive()) {
                                        activity.audioCacheService.download(playlistItem.url);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state skips the update
                            // and leaves changed as it was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.Status state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.Status.STREAMING;
                                    } else {
                                        state = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and DOWNLOADED rules apply.
                    int playlistLen = activity.playlist.size();
                    for (int i = 0; i < playlistLen && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService
                                        .getItem(url);
                                if (item.pinned) {
                                    if (useCache && activity.isCacheFilePresent(item.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (item.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.isCacheFilePresent(item.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                // Reached for every cached entry that no continue skipped. Pinned
                                // entries with a usable file and unpinned entries that are not
                                // DOWNLOADED are skipped.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean result comes from doInBackground. The list is redrawn only when the task was
         * not cancelled, something changed and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
