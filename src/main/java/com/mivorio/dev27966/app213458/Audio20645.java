/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound audio service,
 * with a second bound service that tracks downloaded or cached copies of the tracks. The playlist
 * is either built at once from resource arrays in onCreate or loaded and expanded by the
 * Audio20645_PlaylistManager service, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new shown list, a hand-over to the audio service and an
 * adapter refresh. onStart binds both services and registers the receivers; onStop saves the list,
 * cancels the cache sync, unbinds and unregisters, and onDestroy drops the service reference. The
 * fields playlist, audioService and audioCacheService are shared by the connections, receivers,
 * menus and dialogs, and any of them may be null at a given moment. Long-press actions set a track
 * as ringtone, notification or alarm sound after a write-settings and storage-permission chain, or
 * share, download, play, pause, stop or reset it.
 */
package com.mivorio.dev27966.app213458;

import android.Manifest;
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
import android.text.format.DateUtils;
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
 * Acts as its own view click, row click and row context-menu listener: refreshAdapter passes this
 * three times to the PlaylistAdapter, so row taps arrive in onItemClick and long-press menus are
 * built by onCreateItemContextMenu and handled by onContextItemSelected.
 */
public class Audio20645 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Handles the results the playlist manager service broadcasts. A loaded or expanded list
     * replaces the shown one while keeping the current repeat and shuffle modes, a list that could
     * not be loaded triggers an expansion from the resource arrays, and an expansion error hides
     * the refresh spinner. It is registered in onStart and unregistered in onStop, so results
     * broadcast while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playingThis must be worked out against the old playlist before it is replaced,
            // because isSamePlaylist compares with the list the service knew. A service with no list
            // counts as playing this one, so it adopts the loaded list.
            if ("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingThis stays false while no audio service is bound, so in that case the
                // service is not told about the new list here.
                boolean playingThis = false;
                if (audioService != null) {
                    Playlist service_list = audioService.getPlaylist();
                    if (service_list == null || service_list.isSamePlaylist(playlist)) {
                        playingThis = true;
                    }
                }
                // The modes are read while playlist still refers to the old list, so any fallback
                // in repeatMode to playlist.repeatMode takes the mode of the list being replaced
                // rather than whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                // The manager hands the list over through a static getter rather than in the
                // broadcast; a null result leaves the shown list and the service untouched.
                Playlist list = Audio20645_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's play position into the new list object before the
                    // adapter sees it, so the playing row keeps its play or pause state after the
                    // swap.
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // Written back through the manager only on load; the expand branch below does
                    // not save because the expand request already sets SAVE_AFTER_EXPANDING to
                    // true.
                    savePlaylist();
                    if (playingThis) {
                        // Reached only when the service had no list or one with the same base;
                        // playerType 1 is the value every hand-over in this activity sets on the
                        // service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list was available, so the tracks are rebuilt from the resource
                // arrays; the manager then answers with PLAYLIST_EXPANDED or with an ERROR whose
                // status is ERROR_EXPANDING, and both paths hide the spinner that expandPlaylist
                // shows.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the PLAYLIST_LOADED branch, including the rule that playingThis is
                // decided against the old list before it is replaced, but without the save step.
                boolean playingThis = false;
                if (audioService != null) {
                    Playlist service_list = audioService.getPlaylist();
                    if (service_list == null || service_list.isSamePlaylist(playlist)) {
                        playingThis = true;
                    }
                }
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist list = Audio20645_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Collapses the spinner whether or not a list arrived; with a null list the
                // previous list simply stays on screen.
                hideRefreshAction();
            } else if ("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a string that names no constant. Only
                // ERROR_EXPANDING gets handling, which clears the spinner started by
                // expandPlaylist; other statuses leave the screen as it is.
                String status_msg = intent.getStringExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.STATUS");
                if (status_msg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_msg);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Receives the outcome of the SetRingtoneService request that setSound starts; both the
     * success and the error action are accepted without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev27966.app213458.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }
    
    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the audio service is doing, then redraws the list if any record changed. The
     * activity field must be set before execute, as cacheServiceConnection does; onStop cancels
     * the task. doInBackground returns the changed flag as a Boolean for onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio20645 activity;
        @Override protected Object doInBackground(Object[] params) {
            // When CacheSettings.useCacheFiles() is false, each file_exists test below is false,
            // so pinned items lose their flag and DOWNLOADED items fall back to NONE.
            boolean use_cache_files = false;
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                use_cache_files = CacheSettings.useCacheFiles();
                boolean download_queued = CacheSettings.downloadQueued();
                if (activity.audioService != null) {
                    // is_playlist_playing tells whether the service holds the same base list; when
                    // it does not, active_item is the AudioItem.empty() placeholder, and
                    // is_current is only acted on together with is_playlist_playing.
                    boolean is_playlist_playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem active_item = is_playlist_playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel(true) from onStop ends
                    // the loop between items instead of after the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean is_current = item.isSameAs(active_item);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(url);
                                // A pinned item whose file is gone has its flag cleared and counts
                                // as a change; a pinned item whose file still exists is left as is
                                // and sets nothing.
                                if (cache_item.pinned) {
                                    // Download was cancelled.
                                    boolean file_exists = (use_cache_files && activity.audioCacheService != null && cache_item.path != null && cache_item.path.length() > 0 && (new File(activity.audioCacheService.getItemPath(cache_item.path))).exists());
                                    if (!file_exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cache_item.state == CacheItem.Status.DOWNLOADED) {
                                    // Check if file is still present.
                                    boolean file_exists = (use_cache_files && activity.audioCacheService != null && cache_item.path != null && cache_item.path.length() > 0 && (new File(activity.audioCacheService.getItemPath(cache_item.path))).exists());
                                    if (file_exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // state is read from cache_item as fetched before the setItemStatus
                                // calls above.
                                CacheItem.Status state = cache_item.state;
                                // Queued downloads are started from here only when
                                // CacheSettings.downloadQueued() allows it, and the item must be
                                // playable and not from a live source, the same test the download
                                // menu actions use.
                                if (download_queued && state == CacheItem.Status.QUEUED) {
                                    // Start download only if allowed for item.
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    // Cache state says playing, but the service is not playing this item.
                                    if (!is_playlist_playing || !is_current) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache holds a record for the URL: the
                            // item the service is on gets its status written from the service's
                            // live state. Example: playing and streaming gives STREAMING, playing
                            // from a file gives PLAYING, paused gives PAUSED, and a stopped
                            // service leaves the status unchanged.
                            if (is_playlist_playing && is_current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; the play-state
                    // reconciliation is skipped because there is no service state to compare with.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(url);
                                if (cache_item.pinned) {
                                    // Download was cancelled.
                                    boolean file_exists = (use_cache_files && activity.audioCacheService != null && cache_item.path != null && cache_item.path.length() > 0 && (new File(activity.audioCacheService.getItemPath(cache_item.path))).exists());
                                    if (!file_exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cache_item.state == CacheItem.Status.DOWNLOADED) {
                                    // Check if file is still present.
                                    boolean file_exists = (use_cache_files && activity.audioCacheService != null && cache_item.path != null && cache_item.path.length() > 0 && (new File(activity.audioCacheService.getItemPath(cache_item.path))).exists());
                                    if (file_exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxed to Boolean here and unboxed in onPostExecute.
            return changed;
        }
        @Override protected void onCancelled() {}
        /**
         * Runs on the main thread after the background pass; the refresh is skipped when the task
         * was cancelled or nothing changed. notifyDataSetChanged redraws every row, since the
         * changed records may sit at any index.
         */
        @Override protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    protected boolean isToolbarEnabled() { return true; }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    protected boolean isDetailActivity() {
        return false;
    }
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20645_activity_title);
    }
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * One helper is shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    private static boolean enabled = true;
    /**
     * -1 means not yet resolved; onCreate fills it from NameHelper.getAppNameId, and both share
     * paths use it for the fallback text when no track text can be built.
     */
    int labelRes = -1;
    /**
     * True while the track info dialog (id 2) is meant to be open; it is saved across recreation
     * and cleared by the dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * pendingRequestCode holds the kind of sound request (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex its row, while a write-settings screen, rationale dialog or permission
     * prompt is outstanding; -1 in either means nothing pending. Both are reset once the request
     * completes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list the recycler shows. It can be swapped for the service's own list object in
     * onServiceConnected or for the manager's list in PlaylistManagerReceiver, and it stays null
     * until the first build or load finishes.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * One toast is reused, so quick repeat-mode taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    private int flagsOne = 0XDFFFFFFF;
    private int flagsTwo = 0XDFFFFFFF;
    /**
     * Only set when onToolbarSwatchReady reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last status or error text put in the title view; saved and restored across recreation so the
     * message survives rotation.
     */
    private String statusText;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested marks a bindService call already made, so onStart and playTrack do not bind
     * twice and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The allow flags gate both the context-menu entries in onCreateItemContextMenu and the
     * matching actions in onContextItemSelected; showShareOption decides whether the share options
     * item is kept or removed.
     */
    private boolean allowRingtoneAction = true;
    private boolean allowNotificationAction = true;
    private boolean allowAlarmAction = true;
    private boolean allowShareAction = true;
    private boolean showShareOption = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the track-info
     * callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean audioCacheBound;
    /**
     * Each tick shows or hides the current-time view and flips blinkOn, so successive ticks
     * alternate visible and invisible; with no view found yet the tick does nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { @Override public void run() {
        if (currentTimeView == null) {
            return;
        }
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
    }});
    /**
     * Rotation captured in onCreate; onPause compares the current rotation with it to decide
     * whether playback should stop.
     */
    private int displayRotation = -1;
    
    /**
     * Takes the service object from the binder's reference and casts it to AudioService. If the
     * service already holds a non-empty list with the same base, that object replaces the local
     * one so its index and changes made while unbound are kept; if it holds none or an empty one,
     * the local list is handed over. A different base list is left playing. Any pending autoplay
     * then runs, with autoPlayTrack taking precedence over playFirstTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() { @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audioService = (AudioService) ((ServiceBinder)iBinder).serviceRef.get();
        serviceBound = true;
        if (playlist != null && audioService != null) {
            Playlist service_list = audioService.getPlaylist();
            boolean has_current_list = (service_list != null && service_list.size() != 0);
            if (has_current_list) {
                if (playlist.isSamePlaylist(service_list)) {
                    // Use the service's current list, which may have been changed while unbound.
                    playlist = service_list;
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_list);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setPlayWhenReady(false);
            }
            // Example: launched with AutoPlayTrack 4, this plays row 4 and resets autoPlayTrack to
            // -1 so a later reconnect does not start it again.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                playTrack(0);
                playFirstTrack = false;
            }
        }
    }
    // Only the bound flag is cleared here; audioService keeps its reference until onDestroy sets
    // it to null.
    @Override public void onServiceDisconnected(ComponentName componentName) {
        serviceBound = false;
    }
    };
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause; onDestroy and
     * onUserLeaveHint read it so a configuration change does not stop playback.
     */
    private boolean configChanging;
    /**
     * Lower-cases the base and appends the suffix, giving "soundboard_event".
     */
    private static String eventName() {
        String event_base = "Soundboard";
        return event_base.toLowerCase() + "_event";
    }
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettings. The result
     * code is ignored and canWriteSettings is checked again instead; if writing is now allowed and
     * a request is pending, requestSetSound resumes it, which may still ask for storage
     * permission, and otherwise the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Hands targetList to the service while keeping the service's play position. If the service's
     * list matches the shown one, the service's index is copied. Otherwise it goes on only when
     * the service list has the same base; the position is the service list's index if that still
     * points at the playing item, else the playing item's index in targetList, by identity and
     * then by URL. With no service list it goes straight to the hand-over.
     */
    private void updateServicePlaylist(Playlist targetList) {
        if (audioService == null || targetList == null) {
            return;
        }
        Playlist service_list = audioService.getPlaylist();
        if (service_list != null) {
            Playlist.isDebugEnabled();
            if (!service_list.matches(this.playlist)) {
                // Not the current list; only update if both have the same base.
                if (!service_list.isSamePlaylist(targetList)) {
                    return;
                }
                int position = service_list.getCurrentIndex();
                // Example: the service list's index is 2 but the service plays item C; C found at
                // 5 in targetList makes position 5, and if C is not found at all position stays
                // -1.
                if (position == -1 || !AudioItem.areSame(service_list.getItem(position), audioService.getCurrentItem())) {
                    // The service may be playing an item at another position in the updated list.
                    AudioItem active = audioService.getCurrentItem();
                    if (active != null) {
                        position = targetList.indexOf(active);
                        if (position == -1) {
                            position = targetList.indexOfUrl(active.url);
                        }
                    } else {
                        position = -1;
                    }
                }
                // An index of -1 or one past the end leaves targetList's own index unchanged.
                if (targetList.isValidIndex(position)) {
                    targetList.setCurrentIndex(position);
                }
            } else {
                // The service's index is carried over from the shown list, so the adapter shows
                // the right play/pause state for the new list object.
                targetList.currentIndex = audioService.getCurrentIndex();
            }
        }
        audioService.setPlaylist(targetList);
        audioService.playerType = 1;
    }
    /**
     * Creates the adapter on the first call and otherwise swaps the current list into it, then
     * scrolls to the saved row. A pending autoplay starts only when the service is stopped, or
     * paused on a different list, so returning to this screen does not restart a track of this
     * list; in both cases the request is consumed.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            // Built with this activity as click and context-menu listener and the row layout used
            // for every track.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio20645));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && !currentPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && !currentPlaylist))) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }
    /**
     * The stored preference wins; savedRepeatMode returns null only when getSharedPreferences
     * yields null, and then the mode falls back to the shown list, then the service, then OFF.
     */
    private Playlist.RepeatMode repeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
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
     * Supplies the shuffle mode stamped on each playlist this activity builds, expands or adopts.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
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
    /**
     * The same preferences file and key serve savedRepeatMode and setRepeatMode, so the repeat
     * mode persists across launches of this activity.
     */
    private static final String REPEAT_MODE_PREFS_NAME = "com.mivorio.dev27966.app213458.SoundBoardActivity";
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
    /**
     * Stored values are written as mode.name() by setRepeatMode; RepeatMode.valueOf throws
     * IllegalArgumentException if the stored string names no constant. An unset key reads as OFF.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences settings = getSharedPreferences(REPEAT_MODE_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String default_value = Playlist.RepeatMode.OFF.name();
            return Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREF_KEY, default_value));
        }
        return null;
    }
    /**
     * Reads the row index from the activity's own preferences (getPreferences); a missing key
     * gives 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int pos = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }
    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible such as with
     * an empty list, is stored as 0. commit writes synchronously. Called from onPause and before a
     * manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    editor.commit();
                }
            }
        }
    }
    /**
     * Applies the mode to the service, the shown list and the stored preference so repeatMode
     * returns it next time; a null or empty msg shows no toast, which is how the options menu
     * calls it, while the repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences(REPEAT_MODE_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(msg);
                    this.toast.show();
                }
            }
        }
    }
    /**
     * The same listener serves OK and Cancel, so callers switch on the button id; dismissing with
     * back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }
    /**
     * Builds the share text for an item. With a title, author, link and license are added in
     * brackets in that order, then the item URL if it has one; without a title, only the URL is
     * used; a null item gives empty text. Example: title "Bell", author "A", no link, license "L"
     * and URL u gives "Bell (A, L) u", formatted into listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String listening_to = "";
        String clip_name = "";
        if (item == null) {
        } else {
            clip_name = item.title;
            boolean has_clip_name = (clip_name != null && clip_name.length() > 0);
            if (!has_clip_name) {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    listening_to = item.url;
                }
            } else {
                String author = item.author;
                String url = item.link;
                String license = item.license;
                boolean has_author = (author != null && author.length() > 0);
                boolean has_url = (url != null && url.length() > 0);
                boolean has_license = (license != null && license.length() > 0);
                if (has_author || has_url || has_license) {
                    clip_name += " (";
                    if (has_author) {
                        clip_name += author;
                        if (has_url) {
                            clip_name += ", " + url;
                        }
                        if (has_license) {
                            clip_name += ", " + license;
                        }
                    } else if (has_url) {
                        clip_name += url;
                        if (has_license) {
                            clip_name += ", " + license;
                        }
                    } else if (has_license) {
                        clip_name += license;
                    }
                    clip_name += ")";
                }
                if (item.hasUrl()) {
                    if (clip_name.length() > 0) {
                        clip_name += " " + item.url;
                    } else {
                        clip_name = item.url;
                    }
                }
                listening_to = clip_name;
            }
        }
        return getString(R.string.listening_to, listening_to);
    }

    /**
     * True for a non-null URL other than the one whose stats lookup last failed, so
     * onPrepareDialog does not retry a known bad URL.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it; titleView is looked up
     * again when null because playTrack and onStop clear it.
     */
    private void showStatus(String msg) {
        statusText = msg;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    protected void onToolbarSwatchReady(int color, int index) {
        if (color != -1) {
            toolbarColor = color;
        }
    }
    /**
     * If the spinner is requested before the options menu exists, progressRequested remembers it
     * and onCreateOptionsMenu expands the action once refreshItem is set; the flag is also saved
     * across recreation.
     */
    private MenuItem refreshItem;
    private boolean progressRequested;
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }
    /**
     * Clears progressRequested in every case, so a spinner requested before the menu existed is
     * not shown later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRequested = false;
    }

    /**
     * Drops every broadcast unless this activity's list has the same base as the service's list. A
     * state change redraws all rows, a position change moves the seek bar and time label, and an
     * error message goes to the title through showStatus.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                // Ignore actions for other playlists.
                return;
            }
            if ("com.mivorio.dev27966.app213458.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app213458.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seek_bar);
                }
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing and is shown through
                    // TimeFormatter, like the polling updater.
                    int position = intent.getIntExtra("com.mivorio.dev27966.app213458.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String pos_str = TimeFormatter.format(position);
                        currentTimeView.setText(pos_str);
                    }
                }
            } else if ("com.mivorio.dev27966.app213458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev27966.app213458.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev27966.app213458.broadcast.ERROR".equals(action)) {
                String error_message = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    showStatus(error_message);
                }
            }
        }
    }

    /**
     * Polls the service position and shows it; -1 means no position and shows "0:00". While the
     * service plays it posts itself again through the seek bar every 1000 ms, and the chain ends
     * once playback stops or the service or seek bar is gone.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    String pos_str = TimeFormatter.format(position);
                    currentTimeView.setText(pos_str);
                }
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    /**
     * Selects the shared cache file, merges this activity's own cache file into it, then starts a
     * CacheSyncTask, in that order so the sync reads the merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio20645_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio20645.this;
            syncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its reference here; onStop is where it is set to null.
            audioCacheBound = false;
            cacheListener = null;
        }
    };
    
    /**
     * Item whose details are being fetched for the info dialog; it is saved as a Parcelable and
     * restored in onCreate, so a re-shown progress dialog (id 3) can start the lookup again.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
     * and set to null once a result is shown.
     */
    InfoLoadTask loadTask;
    /**
     * These strings fill the info dialog in onPrepareDialog; a null or empty value hides that
     * section. They are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved only while the dialog shows and restored into its
     * scroll view after layout.
     */
    int trackInfoScrollY;
    /**
     * Callback target of the live metadata lookup. It clears the task state, then on the main
     * thread closes the progress dialog and opens the info dialog. With real metadata the title
     * gains the stream description and the stats text lists online state, listeners, peaks and
     * bitrate; with null or the TrackMetadata.empty() placeholder only the title and item
     * description show.
     */
    private void showTrackInfo(final AudioItem pending, final TrackMetadata metadata) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackTitle = (metadata.getDescription().length() > 0 ? (pending.title + newline + newline + metadata.getDescription()) : pending.title);
                        // Each part is a formatted string resource, joined by the platform line
                        // separator into one block for the stats section.
                        trackShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = pending.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = pending.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(pending.url);
                }
            });
        }
    }
    /**
     * Written from the metadata error callback and read on the main thread, hence volatile; saved
     * and restored with the instance state.
     */
    volatile String lastBadUrl;

    private TextView titleView;
    
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    /**
     * playlistExpandable is true when the track arrays hold entries that need expanding; then the
     * list comes from the manager and onStop saves it. autoPlayTrack is the row to start once the
     * service is ready, -1 for none. refreshNeeded keeps the refresh item in the menu.
     */
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    private int autoPlayTrack = -1;
    private boolean refreshNeeded;
    /**
     * Asks the manager to load the stored JSON list with the given MAX_AGE_MILLISECS; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.action.LOAD", null, this, Audio20645_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20645_playlist.json");
        loadIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }
    /**
     * The manager is seeded with a playlist holding path, modes and class name but no tracks; the
     * tracks come from the resource-array extras instead of withTracks. The spinner shows until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio20645_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio20645.this);
        expander.cacheKey = "Audio20645/playlist_2";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        expander.id = getClass().getName();
        Audio20645_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20645_track_files);
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20645_track_titles);
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20645_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20645_track_types);
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20645_playlist.json");
        expandIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Called after the intent is sent; if the menu is not built yet, showRefreshAction only
        // records the request in progressRequested.
        showRefreshAction();
    }
    /**
     * The SAVE intent carries only the file name, so the list itself reaches the manager through
     * setCurrentPlaylist, which runs before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.action.SAVE", null, this, Audio20645_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20645_playlist.json");
        Audio20645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * False when no service is bound or no list is shown; otherwise compares base lists, not
     * object identity.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Negative ids mean no row and are ignored.
     */
    @Override
    public void onItemClick(int id) {
        if (id < 0) {
            return;
        }
        playTrack(id);
        eventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Moves the local index first, then takes the row's item from the adapter; without an item or
     * a bound service nothing starts. The service gets the list and a play request with
     * TRACK_INDEX; titleView is cleared so the next status lookup finds the view again, and the
     * service is bound if it is not yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    // Stores the request, asks for storage permission if needed, then sets the sound.
    private void requestSetSound(int ringtoneType, int trackIndex) {
        // The request is stored before any check so the rationale dialog,
        // onRequestPermissionsResult and onActivityResult can resume or clear it. The ringtone
        // type doubles as the permission request code, which onRequestPermissionsResult maps back.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio20645.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }}, new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }});
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
                return;
            }
        }
        // Maps 1, 2 and 3 to the RingtoneManager types; any other value does nothing, but the
        // pending request is still cleared below.
        switch (ringtoneType) {
        case 1:
            setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item id carries the row index and the group id the action. Groups 1 to 4 come from
     * onCreateItemContextMenu; the others are PlaylistAdapter actions. Handled cases return true,
     * and an id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == PlaylistAdapter.ACTION_TRACK_INFO) { // more info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        case 1: { // ringtone
            if (allowRingtoneAction) {
                // The sound chain is: write-settings screen (request 50) and onActivityResult,
                // then requestSetSound with its storage permission, then
                // onRequestPermissionsResult, then setSound.
                if (canWriteSettings()) {
                    requestSetSound(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
            }
            break;
        }
        case 2: { // notification
            if (allowNotificationAction) {
                if (canWriteSettings()) {
                    requestSetSound(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
            }
            break;
        }
        case 3: { // alarm
            if (allowAlarmAction) {
                if (canWriteSettings()) {
                    requestSetSound(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
            }
            break;
        }
        case 4: { // share
            Intent shareIntent = null;
            if (allowShareAction) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String listening_to = buildListeningText(audioItem);
                        // Falls back to a text naming the app when the item text comes out empty.
                        if (listening_to.length() == 0) {
                            listening_to = getString(R.string.listening_to, NameHelper.getName(this, labelRes));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to);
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
        }
        case PlaylistAdapter.ACTION_DOWNLOAD_AND_PLAY: { // stream
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                    // A fresh request code per PendingIntent keeps getService with flags 0 from
                    // returning an earlier matching PendingIntent that would carry old extras.
                    int requestCode = IdGenerator.next();
                    Playlist proxyList = playlist;
                    String title = audioItem.title;
                    Intent intent = new Intent("com.mivorio.dev27966.app213458.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
                    if (proxyList != null) {
                        intent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_ID", proxyList.id);
                    }
                    intent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_MANAGER_PREFIX", Audio20645_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev27966.app213458.extra.TITLE", title);
                    }
                    Intent playlistIntent = Audio20645_PlaylistManager.createLoadIntent(this, "Audio20645_playlist.json");
                    // The play request carries the playlist id, the manager's action prefix and a
                    // PendingIntent that loads the stored playlist file.
                    intent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (playIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // With the cache service bound the download starts directly with the play
                    // PendingIntent; otherwise the same request goes to the cache service by a
                    // DOWNLOAD intent with AUTOPLAY and AUTOPLAY_INTENT extras.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.url, false, true, playIntent);
                    } else {
                        Intent startIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", audioItem.url);
                        startIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", true);
                        startIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY_INTENT", playIntent);
                        startService(startIntent);
                    }
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        }
        case PlaylistAdapter.ACTION_DOWNLOAD:  {// download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        }
        case PlaylistAdapter.ACTION_CANCEL_DOWNLOAD:  {// cancel
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                }
            }
            break;
        }
        // Both play groups start the row through playTrack.
        case PlaylistAdapter.ACTION_PLAY: // play_0
        case 15: { // play_1
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
            break;
        }
        case PlaylistAdapter.ACTION_PAUSE: { // pause
            // Pause and stop only act when the row is the current item of the service's list; on
            // any other row they do nothing.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                audioService.playerType = 1;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case PlaylistAdapter.ACTION_STOP: { // stop
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                audioService.playerType = 1;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case PlaylistAdapter.ACTION_RESET_PROGRESS: { // clear
            if (audioService != null && playlist != null) {
                // If the row is playing, the service resets the track and the cache progress is
                // set to 0; otherwise only the cache progress is reset, which needs the cache
                // service. Rows are redrawn only when something was cleared.
                boolean itemIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
                boolean itemCleared = false;
                if (itemIsPlaying) {
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                    audioService.resetTrack();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                    }
                    itemCleared = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        itemCleared = true;
                    }
                }
                if (itemCleared) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case PlaylistAdapter.ACTION_DELETE_DOWNLOAD:  {// delete
            // With the cache service bound the cached copy is deleted directly; otherwise a DELETE
            // intent with the URL is sent to the cache service.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.url);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks in order: external storage mounted, a list shown, a valid index, a non-live source,
     * and a phone for ringtones. Each failure shows a toast naming the sound type; on success
     * SetRingtoneService gets the item, the list folder and the type, and reports to
     * SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        boolean storageMounted = isStorageMounted();
        if (!storageMounted) {
            String err_str = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, err_str, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String err_str = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, err_str,Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. setSound is called only with these three.
     */
    private String soundTypeName(int ringtoneType) {
        int res_id = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            res_id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res_id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            res_id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(res_id);
    }
    
    /**
     * Reads the player type, binds the playback service through a START intent, binds the cache
     * service, and registers the three receivers. Each receiver is created only when its field is
     * null; onStop sets them to null, so each start registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev27966.app213458.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213458.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213458.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213458.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213458.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app213458.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app213458.Audio20645.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so they
     * are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio20645_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds when a bind was requested even if the connection never arrived, because
        // bindService was already called.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    /**
     * Stores the request, then asks the user; OK opens the system write-settings screen for this
     * package as request 50, handled in onActivityResult, while Cancel, any other button or
     * dismissing clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case Dialog.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            case Dialog.BUTTON_POSITIVE:
                Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Uri uri = Uri.parse("package:com.mivorio.dev27966.app213458");
                writeSettingsIntent.setData(uri);
                startActivityForResult(writeSettingsIntent, 50);
                break;
            default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
        }}, new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }});
    }

    /**
     * A missing telephony manager counts as a phone; PHONE_TYPE_NONE returns false, which hides
     * the ringtone entry and blocks the ringtone type in setSound.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Only the MEDIA_MOUNTED state counts, so storage mounted read-only gives false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }
    
    /**
     * When the activity pauses while playing, playback is stopped unless the display rotation
     * differs from the one seen in onCreate. Example: created at ROTATION_0 and paused at
     * ROTATION_90 keeps playing, paused at ROTATION_0 stops. The list position is then saved and
     * configChanging reset.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                boolean sameRotation = false;
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    sameRotation = (displayRotation == rotation);
                }
                if (sameRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveListPosition();
        configChanging = false;
    }

    /**
     * The broadcast manager serves every receiver; audioCacheService is set by
     * cacheServiceConnection and cleared in onStop; audioService is set by serviceConnection and
     * cleared in onDestroy; syncTask is the running cache pass.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private CacheSyncTask syncTask;
    /**
     * Sets up the recycler, restores saved state and the launch intent's AutoPlayTrack, then
     * decides how the list is obtained. If the manager is idle, a list without expandable tracks
     * is built at once from the arrays, otherwise a load starts; if the manager is busy, the
     * result comes later to PlaylistManagerReceiver and the spinner shows while it expands.
     * Finally records the display rotation.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20645_activity_title);
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        boolean savedShowingTrackInfo = false;
        if (labelRes == -1) {
            labelRes = NameHelper.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A restored pending lookup counts as the info dialog showing, which makes the
                // load below pass 0 instead of a day.
                savedShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        if (!Audio20645_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio20645_track_types, R.array.Audio20645_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio20645.this);
                expander.cacheKey = "Audio20645/playlist_2";
                expander = expander.withTracks(this, R.array.Audio20645_track_files, R.array.Audio20645_track_titles, R.array.Audio20645_track_descriptions, R.array.Audio20645_track_types);
                expander.origin = Playlist.PlaylistOrigin.MANUAL;
                expander.shuffleMode = shuffleMode();
                expander.repeatMode = repeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            } else {
                refreshNeeded = true;
                // Example: a fresh launch with no info dialog passes DAY_IN_MILLIS; a recreation
                // while the info dialog showed passes 0.
                loadPlaylist((!showingTrackInfo && !savedShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            }
        } else {
            // With saved state the restored playlistExpandable and refreshNeeded are kept; only a
            // fresh launch works them out from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio20645_track_types, R.array.Audio20645_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio20645_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Transport controls. Play hands the list over and starts at its current index, 0 with no
     * list. Prev and next go to the service when it holds this list, otherwise only the local
     * index moves and rows redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF with a toast each time.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            switch (repeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Share is shown when there is room, or removed; the refresh item is kept only when
     * refreshNeeded, and a spinner requested before the menu existed is started now that
     * refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching repeatMode(); OFF is the default for any other
     * value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode()) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries need a shown list and otherwise go to the base class, as do the shuffle
     * entries and unknown items. Share builds its text from the service's title and URL, or from
     * the list's current item, or falls back to the app name. Refresh saves the list position and
     * expands the list again.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        }
        case R.id.share: {
            String listening_to = "";
            if (audioService != null && audioService.hasTrack()) {
                String name = audioService.getTitle();
                // A title equal to the no_track string is treated as no title, so the share text
                // does not name the placeholder.
                boolean has_name = (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)));
                if (has_name) {
                    listening_to = getString(R.string.listening_to, name);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.hasUrl()) {
                    if (listening_to.length() > 0) {
                        listening_to += " ";
                    }
                    listening_to += playingItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                listening_to = buildListeningText(currentItem);
            }
            if (listening_to.length() == 0) {
                listening_to = getString(R.string.listening_to, NameHelper.getName(this, labelRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to);
            startActivity(shareIntent);
            break;
        }
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            break;
        default:
            handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Request codes 1 to 3 come from requestSetSound's ringtone types; on grant, setSound runs for
     * the stored row. The pending request is cleared in every case, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, resyncs with the manager's stored status: EXPANDED expands again,
     * SAVED reloads; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio20645_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // Get update, if last one was a day ago.
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is going away for a configuration change, cancels any
     * info lookup, and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is written only while the info dialog
     * shows and its view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRequested);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Id 2 is the info dialog built around an inflated view kept in trackInfoView for
     * onPrepareDialog and scroll saving; closing it either way clears showingTrackInfo. Id 3 is an
     * indeterminate progress dialog whose cancel also cancels the lookup. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder = null;
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
            }});
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }});
            dialog = builder.create();
            break;
        case 3:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialogInterface) {
                if (loadTask != null) {
                    loadTask.cancel(true);
                    loadTask = null;
                    pendingItem = null;
                    // Removing the managed dialog drops its saved state, so it is not shown again
                    // after recreation.
                    removeDialog(3);
                }
            }});
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Id 2 fills the info view: each of artist, album, year, stats and description is shown only
     * when non-empty and set GONE otherwise. Id 3 starts the lookup: a live source fetches stream
     * metadata unless its URL failed before, an asset is read from the list folder, anything else
     * goes to the remote task; with no pending item the progress dialog closes with a toast.
     */
    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after layout, when the scroll view has measured
                            // content to scroll within.
                            scrollView.post(new Runnable() { @Override public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pending = pendingItem;
            if (pending != null) {
                if (pending.source.isLive()) {
                    if (isNewUrl(pending.url)) {
                        pendingItem = pending;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.MetadataCallback() {
                            @Override public void onMetadata(TrackMetadata metadata) {
                                showTrackInfo(pending, metadata);
                            }
                            @Override public void onError(String url, int code) {
                                // Only bad-URL and not-stats errors record the URL, so later
                                // requests for it skip the fetch and show empty metadata.
                                if (code == MetadataFetchTask.ERROR_BAD_URL || code == MetadataFetchTask.ERROR_NOT_STATS) {
                                    lastBadUrl = url;
                                }
                            }
                        });
                        loadTask = metadataTask;
                        metadataTask.execute(new String [] { pending.url });
                    } else {
                        // The URL failed before, so the info shows at once with the empty metadata
                        // placeholder.
                        showTrackInfo(pending, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = pending;
                    final TrackInfoCallback infoCallback = new TrackInfoCallback() {
                        @Override public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            pendingItem = null;
                            trackTitle = pending.title;
                            if (trackInfo != null) {
                                trackArtist = trackInfo.artist;
                                trackAlbum = trackInfo.album;
                                trackYear = trackInfo.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            loadTask = null;
                            showDialog(2);
                        }
                    };
                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        loadTask = assetTask;
                        try {
                            String uri = pending.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "sounds" and url "bell.mp3" open the asset
                                // "sounds/bell.mp3"; an empty or null folder uses the url alone.
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor [] { afd });
                        } catch (IOException eek) {
                            eek.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() { @Override public void run() {
                                    removeDialog(3);
                                    pendingItem = null;
                                    loadTask = null;
                                    trackTitle = pending.title;
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                    trackShoutcast = "";
                                    trackDescription = pending.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }});
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoCallback);
                        loadTask = remoteTask;
                        remoteTask.execute(new String [] { pending.url });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() { @Override public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio20645.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }});
                }
            }
        }
    }
    
    /**
     * Called while the activity is torn down for a configuration change, so the following
     * onDestroy sees configChanging and leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs when the user leaves for another task; playback is stopped unless a configuration
     * change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!configChanging) {
                if (audioService.isPlaying()) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
    }

    /**
     * Each entry uses its action as group id and the row index as item id, which
     * onContextItemSelected decodes. The ringtone entry needs a phone; the header falls back to a
     * generic title for a null item, and an invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtoneAction) {
                    if (isPhone()) {
                        contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (allowNotificationAction) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmAction) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShareAction) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so this returns true; from API 23 it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M  || Settings.System.canWrite(this));
    }
}
