/*
 * Shows an audio playlist in a RecyclerView and drives playback of it through a bound audio
 * service, while a second bound cache service tracks downloads and per-track cache state. The
 * playlist comes either straight from resource arrays or, when some tracks need expanding, from a
 * playlist manager service that loads, expands and saves a JSON file and reports back through
 * local broadcasts. Three receivers registered in onStart and removed in onStop feed service
 * state, ringtone results and playlist results back into the activity. The activity fields
 * playlist, audioService and cacheService are shared by every path, and most actions do nothing
 * while the matching service is unbound. Per-track context menu actions run ringtone, share,
 * download and track info flows, and pendingRequestCode with pendingTrackIndex carry a ringtone
 * choice across permission prompts.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the item click and context menu
 * listener handed to the PlaylistAdapter in refreshList, so list rows report back into this
 * activity.
 */
public class Audio20648 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
   private static boolean enabled = true;
   /**
    * Shared by all instances of the activity and read only by isParentReachable.
    */
   private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Set when the refresh action should show progress but the menu item does not exist yet.
    * onCreateOptionsMenu then expands the action late. It survives recreation under the key
    * StartProgressWhenActionReady.
    */
   private boolean progressPending;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the playlist
    * has expandable tracks, and it is restored from the key NeedRefreshAction.
    */
   private boolean refreshNeeded;
   /**
    * True while the track info dialog (id 2) is up. The dialog's OK and cancel handlers clear it,
    * and onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * Computed from the track type and file arrays. It gates playlist saving in onStop and
    * reloading in onRestart.
    */
   private boolean playlistExpandable;
   private boolean playFirstOnConnect;
   private Playlist playlist;
   /**
    * Becomes true only in audioConnection.onServiceConnected. onServiceDisconnected clears it but
    * leaves audioService as it was.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as bindService is called, before any connection arrives. onStop unbinds when
    * either this or serviceBound is set, so a bind still in flight is also released.
    */
   private boolean serviceStartRequested = false;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareVisible = true;
   private SeekBar seekBar;
   private TextView currentTimeView;
   /**
    * Flipped by each blinker tick so the current time view alternates between visible and
    * invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Built with the no-argument constructor while the activity is created, so it posts to the
    * looper of that thread. The track info callbacks use it to run dialog work there.
    */
   private final Handler handler = new Handler();
   /**
    * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
    * onPrepareDialog re-applies it. It is reset to 0 whenever new info is shown.
    */
   int trackInfoScrollY;
   /**
    * Along with the five fields below, this holds the text that onPrepareDialog puts into the info
    * dialog. Each is filled before showDialog(2) and saved across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null while info for this item is being fetched. It is saved as GettingTrackInfo, and
    * onCreate treats a restored value as an info dialog in progress, which changes the playlist
    * max age it requests.
    */
   AudioItem trackInfoItem;
   /**
    * The running info loader. It is kept so the progress dialog's cancel handler and onDestroy can
    * cancel it.
    */
   InfoLoadTask infoTask;
   /**
    * Written by the metadata fetch error callback and compared in isNewError. Being volatile, a
    * write from any thread is seen by later reads.
    */
   volatile String lastBadHtml;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
    * onDestroy and onUserLeaveHint do not send the stop action, so a configuration change does not
    * cut playback.
    */
   private boolean retaining;
   private int toolbarSwatch;
   /**
    * Last text given to showStatus. It is saved as StatusText and shown again in onCreate.
    */
   private String statusText;
   /**
    * -1 until onCreate reads it from NameHelper.getAppNameId.
    */
   int labelRes = -1;
   /**
    * Ringtone request kind waiting for a permission answer: 1 ringtone, 2 notification sound, 3
    * alarm sound, and -1 when nothing is pending. It doubles as the permission request code.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist position that goes with pendingRequestCode, or -1. onRequestPermissionsResult reads
    * it instead of a parameter.
    */
   private int pendingTrackIndex = -1;
   private AudioService audioService;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private AudioCacheListener cacheListener;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerMode = PlayerType.STREAM;
   private TextView trackTitleView;
   private Toast repeatToast = null;
   private int lastPosition = -536870913;
   private int lastDuration = -536870913;
   private View trackInfoView;
   /**
    * Display rotation captured in onCreate. onPause compares it with the current rotation to
    * decide whether to stop playback.
    */
   private int lastRotation = -1;
   private CacheSyncTask cacheSyncTask;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of the service
    * connection or refreshList can act first plays it, and that path resets it to -1 so it plays
    * only once.
    */
   private int autoPlayTrack = -1;

   /**
    * Links this screen's playlist with the service's when the service connects. If the service
    * already holds a non-empty playlist, the screen adopts the service's instance only when both
    * are the same playlist. A different non-empty playlist in the service is left untouched. If
    * the service holds none or an empty one, it is given this screen's playlist.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The binder exposes the service through serviceRef. The check below also covers a null
         // result of get().
         Audio20648.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         Audio20648.this.serviceBound = true;
         if(Audio20648.this.playlist != null && Audio20648.this.audioService != null) {
            Playlist servicePlaylist = Audio20648.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               // Adopting the service's instance means that later index changes on either side are
               // seen by both, and the adapter is pointed at that same object.
               if(Audio20648.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio20648.this.playlist = servicePlaylist;
                  Audio20648.this.audioService.playerType = 1;
                  Audio20648.this.audioService.setPlayWhenReady(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio20648.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio20648.this.audioService.setPlaylist(Audio20648.this.playlist);
               Audio20648.this.audioService.playerType = 1;
               Audio20648.this.audioService.setPlayWhenReady(false);
            }

            // A launch track wins over playFirstOnConnect. For example, with AutoPlayTrack set to
            // 2, track 2 starts as soon as the service connects. The field is then cleared, so a
            // later reconnect does not start it again.
            if(Audio20648.this.autoPlayTrack >= 0) {
               Audio20648.this.playTrack(Audio20648.this.autoPlayTrack);
               Audio20648.this.autoPlayTrack = -1;
               Audio20648.this.playFirstOnConnect = false;
               return;
            }

            if(Audio20648.this.playFirstOnConnect) {
               Audio20648.this.playTrack(0);
               Audio20648.this.playFirstOnConnect = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared here. audioService keeps its last value, and the checks
         // elsewhere test that reference and not this flag.
         Audio20648.this.serviceBound = false;
      }
   };

   /**
    * The cache file names are set on every connect. A disconnect also drops cacheListener.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         Audio20648.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         Audio20648.this.cacheBound = true;
         Audio20648.this.cacheService.selectCache("audio_cache.dat");
         Audio20648.this.cacheService.loadAndMerge("Audio20648_cache.dat");
         // A new sync task is made on each connect and started only after selectCache and
         // loadAndMerge, so it reads the merged cache entries. onStop cancels it.
         Audio20648.this.cacheSyncTask = Audio20648.this.new CacheSyncTask();
         // doInBackground reads everything through this field, so it has to be set before execute.
         Audio20648.this.cacheSyncTask.activity = Audio20648.this;
         Audio20648.this.cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         Audio20648.this.cacheBound = false;
         Audio20648.this.cacheListener = null;
      }
   };

   /**
    * Each tick shows currentTimeView if it was hidden and hides it if it was shown. Nothing
    * happens until setCurrentTime has looked the view up.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Audio20648.this.currentTimeView != null) {
            TextView view;
            int visibility;
            if(Audio20648.this.blinkVisible) {
               view = Audio20648.this.currentTimeView;
               visibility = View.VISIBLE;
            } else {
               view = Audio20648.this.currentTimeView;
               visibility = View.INVISIBLE;
            }

            view.setVisibility(visibility);
            Audio20648.this.blinkVisible = !Audio20648.this.blinkVisible;
         }
      }
   });

   /**
    * Copies the service position into the seek bar and time label, then posts itself again one
    * second later for as long as the service reports playing. Once playback stops, the loop ends.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if(Audio20648.this.audioService != null && Audio20648.this.seekBar != null) {
            int position = Audio20648.this.audioService.getPosition();
            // A position of -1 means the service has none. The bar still gets -1, but the label
            // shows 0:00 and not a formatted time.
            if(position != -1) {
               Audio20648.this.seekBar.setProgress(position);
               Audio20648.this.setCurrentTime(TimeFormatter.format(position));
            } else {
               Audio20648.this.seekBar.setProgress(position);
               Audio20648.this.setCurrentTime("0:00");
            }

            if(Audio20648.this.audioService.isPlaying()) {
               Audio20648.this.seekBar.postDelayed(Audio20648.this.progressRunnable, 1000L);
            }
         }
      }
   };

   private String buildTrackLabel(AudioItem audioItem) {
      String label = "";
      if(audioItem != null) {
         String title = audioItem.title;
         if(title != null && title.length() > 0) {
            String artistName = audioItem.artist;
            String composerName = audioItem.composer;
            String instructorName = audioItem.instructor;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasComposer = composerName != null && composerName.length() > 0;
            boolean hasInstructor = instructorName != null && instructorName.length() > 0;
            if(hasArtist || hasComposer || hasInstructor) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artistName;
                  if(hasComposer) {
                     details = details + ", " + composerName;
                  }

                  if(hasInstructor) {
                     details = details + ", " + instructorName;
                  }
               } else if(hasComposer) {
                  details = details + composerName;
                  if(hasInstructor) {
                     details = details + ", " + instructorName;
                  }
               } else if(hasInstructor) {
                  details = details + instructorName;
               }

               title = details + ")";
            }

            if(audioItem.hasUrl()) {
               label = (title.length() > 0 ? title + " " : title) + audioItem.url;
            } else {
               label = title;
            }
         } else {
            String uri = audioItem.url;
            if(uri != null && uri.length() > 0) {
               label = audioItem.url;
            }
         }
      }

      return this.getString(R.string.listening_to, label);
   }

   /**
    * Stores the request, then checks the external storage write permission. If it is missing,
    * either a rationale dialog or a direct system request follows, and the answer arrives in
    * onRequestPermissionsResult. If it is granted, codes 1, 2 and 3 set the ringtone, notification
    * or alarm sound at once.
    */
   private void applyRingtoneChoice(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio20648.this.pendingRequestCode = -1;
                     Audio20648.this.pendingTrackIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     // Uses the stored pendingRequestCode, not the parameter, because the listener
                     // runs later. The system then returns that code to
                     // onRequestPermissionsResult.
                     ActivityCompat.requestPermissions(Audio20648.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio20648.this.pendingRequestCode);
                     break;
                  default:
                     Audio20648.this.pendingRequestCode = -1;
                     Audio20648.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  Audio20648.this.pendingRequestCode = -1;
                  Audio20648.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         // The request code is the same 1, 2 or 3, so onRequestPermissionsResult can map it back
         // to a ringtone type.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      switch(requestCode) {
      case 1:
         this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      // Cleared after any direct attempt, including an unknown code that did nothing, so a later
      // permission result cannot replay it.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Starts the playlist manager's LOAD action on the JSON file, passing maxAge in milliseconds.
    * onCreate passes 0 while a track info dialog is showing or loading, and one day (86400000)
    * otherwise, as does onRestart. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast.
    */
   private void loadPlaylist(long maxAge) {
      Intent request = new Intent("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.action.LOAD", null, this, Audio20648_PlaylistManager.class);
      request.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20648_playlist.json");
      request.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(request);
   }

   /**
    * Fills the track info fields for a live stream. TrackMetadata.empty() is compared by identity,
    * so only that exact instance counts as having no data. A non-empty stream title is appended
    * after a blank line. An online value of 0 reads as offline, and any other value as online.
    * Artist, album and year are always blank for streams.
    */
   private void setTrackInfo(AudioItem item, TrackMetadata stats) {
      String shoutcastText;
      if(stats != null && stats != TrackMetadata.empty()) {
         String newline = System.getProperty("line.separator");
         this.trackInfoTitle = stats.getDescription().length() > 0 ? item.title + newline + newline + stats.getDescription() : item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newline)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(newline)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(newline)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Clears the task and item references at once, then posts the dialog work through handler. That
    * work dismisses the progress dialog (id 3), fills the fields from the stream stats and opens
    * the info dialog (id 2) scrolled to the top.
    */
   private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata stats) {
      this.infoTask = null;
      this.trackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public void run() {
               Audio20648.this.removeDialog(3);
               Audio20648.this.setTrackInfo(item, stats);
               Audio20648.this.trackInfoScrollY = 0;
               Audio20648.this.showingTrackInfo = true;
               Audio20648.this.showDialog(2);
               Audio20648.this.isNewError(item.url);
            }
         });
      }
   }

   /**
    * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
    * the shared preferences file that loadRepeatMode reads. That file is the first place
    * getRepeatMode looks.
    */
   private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeat);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeat;
      }

      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev27966.app213458.SoundBoardActivity", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeat.name());
            // commit writes synchronously, so an immediate getRepeatMode call already sees the new
            // mode.
            editor.commit();
         }
      }

      // A null or empty message means no toast, as for the menu items. The single toast is reused,
      // so quick repeated taps replace its text instead of stacking toasts.
      if(message != null && message.length() > 0 && message != null && message.length() > 0) {
         if(this.repeatToast == null) {
            this.repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.repeatToast != null) {
            this.repeatToast.setText(message);
            this.repeatToast.show();
         }
      }
   }

   /**
    * The same click listener is attached to both buttons, so it tells them apart by the which
    * argument. The cancel listener covers back presses and outside touches, where neither button
    * fires.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener endListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(endListener).create().show();
   }

   /**
    * False while no cache service is bound or the name is null or empty. Otherwise it asks the
    * cache service for the item's path and checks that the file exists.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
   }

   /**
    * True for a non-null URL that differs from the last value recorded by the metadata error
    * callback. A null URL never counts as new.
    */
   private boolean isNewError(String badHtml) {
      return badHtml != null && !badHtml.equals(this.lastBadHtml);
   }

   /**
    * On OK it opens the system screen for this package's write-settings permission with request
    * code 50. onActivityResult then resumes the stored choice if the permission was granted.
    * Cancel and back clear the pending request.
    */
   private void requestWriteSettings(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio20648.this.pendingRequestCode = -1;
               Audio20648.this.pendingTrackIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev27966.app213458"));
               Audio20648.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio20648.this.pendingRequestCode = -1;
               Audio20648.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            Audio20648.this.pendingRequestCode = -1;
            Audio20648.this.pendingTrackIndex = -1;
         }
      });
   }

   // Hands the loaded playlist to the service, keeping the service's current track selected.
   private void setLoadedPlaylistSync(Playlist loaded) {
      if(this.audioService != null && loaded != null) {
         Playlist current = this.audioService.getPlaylist();
         if(current != null) {
            Playlist.isDebugEnabled();
            // When the service's playlist is not this screen's, only a loaded playlist that is the
            // same one as the service's goes on. Its current index is carried over. The service's
            // index is kept if it still points at the service's current item. Otherwise the item
            // is searched in loaded, first as an item and then by URL.
            if(!current.matches(this.playlist)) {
               if(!current.isSamePlaylist(loaded)) {
                  return;
               }

               int index = current.getCurrentIndex();
               // For example, the service's index is 3 but its current item now sits at 5 in
               // loaded. The mismatch triggers the search, indexOf returns 5, and loaded's current
               // index becomes 5. If the search finds nothing, the index is -1 and loaded keeps
               // its own.
               if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem item = this.audioService.getCurrentItem();
                  if(item != null) {
                     index = loaded.indexOf(item);
                     if(index == -1) {
                        index = loaded.indexOfUrl(item.url);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(loaded.isValidIndex(index)) {
                  loaded.setCurrentIndex(index);
               }
            } else {
               // The current index is taken from the service when its playlist is this screen's
               // own.
               loaded.currentIndex = this.audioService.getCurrentIndex();
            }
         }

         // Reached both after matching and when the service had no playlist at all. In both cases
         // the service ends up holding loaded.
         this.audioService.setPlaylist(loaded);
         this.audioService.playerType = 1;
      }
   }

   /**
    * Looks the title view up lazily because playTrack and onStop drop the cached reference. The
    * text is stored first, so it is saved even when no view is found.
    */
   private void showStatus(String status) {
      this.statusText = status;
      if(this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(status);
      }
   }

   private void setCurrentTime(String time) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }
   }

   /**
    * Marks the index as current in the playlist, then needs the adapter to return an item and a
    * service reference before it sends the play action with TRACK_INDEX. Without an adapter or
    * service only the index changes.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      // recyclerView is set in onCreate, and the adapter exists once refreshList has run.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem audioItem = null;
      if(adapter != null) {
         audioItem = adapter.getItem(trackIndex);
      }

      if(audioItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 1;
         this.audioService.setPlayWhenReady(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         this.trackTitleView = null;
         // When not bound, the same play intent is also used to bind, and serviceStartRequested
         // records the pending bind for onStop.
         if(!this.serviceBound) {
            this.serviceStartRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Checks run in order: external storage is mounted, a playlist exists, the index is valid and
    * the item exists. Live streams are refused, and the ringtone type is refused on devices with
    * no phone radio. Each failure shows a toast. Success hands the item, its folder and the type
    * to SetRingtoneService.
    */
   private void setAsRingtone(int trackIndex, int ringtoneType) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem audioItem;
            if(this.playlist.isValidIndex(trackIndex)) {
               audioItem = this.playlist.getItem(trackIndex);
            } else {
               audioItem = null;
            }

            if(audioItem != null) {
               if(audioItem.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to display names. Any other value throws
    * IllegalArgumentException: 3 throws, while TYPE_ALARM, which is 4, maps to the alarm name.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int name;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         name = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         name = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case RingtoneManager.TYPE_ALARM:
         name = R.string.alarm_sound;
      }

      return this.getString(name);
   }

   private static String getAnalyticsEventName() {
      // Yields "soundboard_event".
      return "Soundboard".toLowerCase() + "_event";
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static helper with the key "material".
      return activityHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio20648_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Soundboard";
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Publishes a fresh playlist shell to the manager and starts its EXPAND action with the track
    * resource arrays, asking it to save afterwards. The refresh action shows progress until
    * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, collapses it.
    */
   private void expandPlaylist() {
      Intent request = new Intent("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio20648_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      // Same cache key as the playlist built directly in onCreate.
      expander.cacheKey = "Audio20648/playlist_5";
      expander.origin = Playlist.PlaylistOrigin.MANUAL;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.id = this.getClass().getName();
      // The manager is given a playlist with name, modes and owner, built without the withTracks
      // step used in onCreate. The resource ids in the extras below describe the tracks. The
      // playlist is handed over before the service is started.
      Audio20648_PlaylistManager.setLoadedPlaylist(expander.build());
      request.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20648_track_files);
      request.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20648_track_titles);
      request.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20648_track_descriptions);
      request.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20648_track_types);
      request.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20648_playlist.json");
      request.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(request);
      this.expandRefreshAction();
   }

   /**
    * Makes the adapter on first use, with this activity as both listeners and this screen's row
    * layout. Later calls only swap in the current playlist. After restoring the saved scroll
    * position, it starts a pending launch track if the service can take one.
    */
   private void refreshList() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio20648));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean correctPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Since && binds tighter than ||, this reads as stopped, or paused on a different
            // playlist. With AutoPlayTrack 1 and the service paused on this same playlist, nothing
            // plays, but the request is still dropped.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !correctPlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if(!this.playFirstOnConnect) {
               return;
            }

            boolean correctPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !correctPlaylist) {
               this.playTrack(0);
            }
         }

         this.playFirstOnConnect = false;
      }
   }

   /**
    * The stored preference wins. loadRepeatMode defaults to OFF, so it returns null only when no
    * preferences object is available, and only then are the playlist, the service or OFF
    * consulted.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = this.loadRepeatMode();
      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Enum.valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
    * constant.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev27966.app213458.SoundBoardActivity", Context.MODE_PRIVATE);
      Playlist.RepeatMode repeatMode = null;
      if(prefs != null) {
         String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
      }

      return repeatMode;
   }

   /**
    * Reads the activity-private preferences, which differ from the shared file used for the repeat
    * mode. Position 0 is used when nothing was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
         int firstVisibleItem = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(firstVisibleItem);
         }
      }
   }

   /**
    * Stores the first fully visible row. -1, which is returned when no row is fully visible (for
    * example an empty list), is stored as 0.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisibleItem == -1) {
            firstVisibleItem = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisibleItem);
               editor.commit();
            }
         }
      }
   }

   /**
    * True whenever the bound service holds the same playlist as this screen, whether it is
    * playing, paused or stopped.
    */
   private boolean isPlaylistPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * From API 23 the system setting decides. Earlier versions need no runtime grant, so true is
    * returned.
    */
   private boolean canWriteSettings() {
      boolean granted;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         granted = Settings.System.canWrite(this);
      } else {
         granted = true;
      }

      return granted;
   }

   /**
    * Only a TelephonyManager that reports PHONE_TYPE_NONE makes this false. A missing service
    * counts as capable.
    */
   private boolean isPhoneCapable() {
      boolean capable = true;
      TelephonyManager service = (TelephonyManager)this.getSystemService("phone");
      if(service != null && service.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         capable = false;
      }

      return capable;
   }

   private static boolean isExternalStorageMounted() {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Shows progress in the refresh action view. If the menu is not built yet, progressPending
    * records the request so onCreateOptionsMenu can expand it later.
    */
   private void expandRefreshAction() {
      boolean pending = true;
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         pending = false;
      }

      this.progressPending = pending;
   }

   private void collapseRefreshAction() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.progressPending = false;
   }

   /**
    * Hands the playlist over through the manager's static slot before starting SAVE, in the same
    * way expandPlaylist does.
    */
   private void savePlaylist() {
      Intent request = new Intent("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.action.SAVE", null, this, Audio20648_PlaylistManager.class);
      request.putExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.FILENAME", "Audio20648_playlist.json");
      Audio20648_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(request);
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes come from rows with no position and are ignored.
      if(index < 0) {
         return;
      }

      this.playTrack(index);
      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Each entry's group encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and its
    * item id carries the list position. onContextItemSelected decodes both.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int listItemIndex) {
      if(this.playlist != null && this.playlist.isValidIndex(listItemIndex)) {
         AudioItem audioItem = this.playlist.getItem(listItemIndex);
         if(audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.isPhoneCapable()) {
            contextMenu.add(1, listItemIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            contextMenu.add(2, listItemIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            contextMenu.add(3, listItemIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            contextMenu.add(4, listItemIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int colorIndex) {
      // -1 means no swatch was found, so the previous colour is kept.
      if(swatch != -1) {
         this.toolbarSwatch = swatch;
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.load(this, this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Restores dialog and progress state, reads the launch track, and then picks one of three
    * playlist paths. If the manager is already loading, the screen waits for its broadcast. If
    * there are expandable tracks, the saved JSON is loaded. Otherwise the playlist is built
    * straight from the resource arrays and shown.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio20648_activity_title);
      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      boolean showingInfoDialog = false;
      // NameHelper supplies the resource used for the app name in share texts.
      if(this.labelRes == -1) {
         this.labelRes = NameHelper.getAppNameId(this);
      }

      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Keys must match those in onSaveInstanceState exactly, including this one's spelling.
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.trackInfoItem != null) {
            showingInfoDialog = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.showStatus(this.statusText);
         }

         this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.playFirstOnConnect = false;
      // While a load is already running, expandable state is recomputed only on a fresh start,
      // because a recreation restored both flags above. Progress is shown only while the manager
      // is expanding.
      if(Audio20648_PlaylistManager.isLoading(this)) {
         if(savedInstanceState == null) {
            this.refreshNeeded = this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio20648_track_types, R.array.Audio20648_track_files);
         }

         if(Audio20648_PlaylistManager.isExpanding(this)) {
            this.expandRefreshAction();
         }
      } else {
         this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio20648_track_types, R.array.Audio20648_track_files);
         if(this.playlistExpandable) {
            this.refreshNeeded = true;
            long maxAgeInMs = 0L;
            // A dialog that is showing or loading makes the request use a max age of 0. Otherwise
            // the max age is one day.
            if(!this.showingTrackInfo && !showingInfoDialog) {
               maxAgeInMs = 86400000L;
            }

            this.loadPlaylist(maxAgeInMs);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.cacheKey = "Audio20648/playlist_5";
            expander = expander.withTracks(this, R.array.Audio20648_track_files, R.array.Audio20648_track_titles, R.array.Audio20648_track_descriptions, R.array.Audio20648_track_types);
            expander.origin = Playlist.PlaylistOrigin.MANUAL;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.id = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshList();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.load(this, this.findViewById(R.id.contentAdLayout));
      // Recorded for onPause's rotation comparison.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }
   }

   /**
    * Ids 2 (track info) and 3 (loading progress) are the same values passed to showDialog and
    * removeDialog elsewhere in this class. All other ids go to super.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         // The inflated view is kept, so onPrepareDialog can fill it and onSaveInstanceState can
         // read its scroll offset.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
               Audio20648.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               Audio20648.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog loadingDialog = new ProgressDialog(this);
         dialog = loadingDialog;
         loadingDialog.setMessage(this.getString(R.string.getting_track_info));
         loadingDialog.setIndeterminate(true);
         // Cancelling the progress dialog interrupts the loader and removes the dialog. The next
         // showDialog(3) builds a new one, and onPrepareDialog then starts a new load.
         loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               if(Audio20648.this.infoTask != null) {
                  Audio20648.this.infoTask.cancel(true);
                  Audio20648.this.infoTask = null;
                  Audio20648.this.trackInfoItem = null;
                  Audio20648.this.removeDialog(3);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   /**
    * Pins the share item to the action bar with its icon, or removes it. The refresh item is kept
    * and remembered only when refreshNeeded holds, and a progress request made before the menu
    * existed is applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, menu);
      if(this.shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.refreshNeeded) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.progressPending) {
            this.expandRefreshAction();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDestroy() {
      // The stop action is skipped while retaining, because the activity is only being recreated.
      if(this.audioService != null && !this.retaining && this.audioService.isPlaying()) {
         Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
         this.startService(intent);
      }

      // Cancelled with interruption, so a late callback is not started for a destroyed activity.
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.trackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled = true;
      switch(menuItem.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      // Saves the scroll position before expanding, because refreshList restores it once the
      // expanded playlist arrives.
      case R.id.refresh:
         this.saveListPosition();
         this.expandPlaylist();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         break;
      // Each repeat item needs a playlist. Without one it is reported as unhandled and passed on
      // to super.
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            break;
         }

         handled = false;
         break;
      case R.id.share:
         // The text is taken from the first source that gives one: the service's current title and
         // URL, then the label of the playlist's current item, then the app name. A title equal to
         // the no_track string is skipped.
         String message = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String trackTitle = this.audioService.getTitle();
            if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
               message = this.getString(R.string.listening_to, trackTitle);
            }

            AudioItem track = this.audioService.getCurrentItem();
            if(track != null && track.hasUrl()) {
               if(message.length() > 0) {
                  message = message + " ";
               }

               message = message + track.url;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            message = this.buildTrackLabel(this.playlist.getCurrentItem());
         }

         if(message.length() == 0) {
            message = this.getString(R.string.listening_to, NameHelper.getName(this, this.labelRes));
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", message);
         this.startActivity(shareIntent);
         break;
      case R.id.shuffle_mode_off:
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
         }
         break;
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Playback is stopped only when the display rotation still matches the one from onCreate.
      // For example, created at ROTATION_0 and paused after a turn to ROTATION_90, the values
      // differ and playback goes on.
      if(this.audioService != null && this.audioService.isPlaying()) {
         Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
         if(display != null) {
            int rotation = display.getRotation();
            if(this.lastRotation == rotation) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         }
      }

      this.saveListPosition();
      // Reset here, so that only a retain that follows this pause protects the next onDestroy.
      this.retaining = false;
   }

   /**
    * For id 2, fills the info view. The title falls back to track_has_no_title, and each of
    * artist, album, year, stream stats and description is shown with its heading and divider when
    * non-empty, or hidden with GONE. For id 3, starts the loader that fits the item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch(id) {
      case 2:
         // Skips filling when the dialog is being prepared without current info, or before its
         // view exists.
         if(!this.showingTrackInfo || this.trackInfoView == null) {
            return;
         }

         TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
         if(titleText != null) {
            String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
            titleText.setText(title);
         }

         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
         if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }

            if(artistText != null) {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         } else {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }

            if(artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }

         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
         if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }

            if(albumText != null) {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }

            if(albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
         if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }

            if(yearText != null) {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }

            if(yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
         if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }

            if(shoutcastText != null) {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         } else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }

            if(shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descText = this.trackInfoView.findViewById(R.id.description_text);
         if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(descHeading != null) {
               descHeading.setVisibility(View.VISIBLE);
            }

            if(descLine != null) {
               descLine.setVisibility(View.VISIBLE);
            }

            if(descText != null) {
               descText.setText(this.trackInfoDescription);
               descText.setVisibility(View.VISIBLE);
               final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  // Posted so the scroll is applied after layout has measured the description.
                  // Scrolling earlier could be clamped to zero.
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, Audio20648.this.trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if(descHeading != null) {
               descHeading.setVisibility(View.GONE);
            }

            if(descLine != null) {
               descLine.setVisibility(View.GONE);
            }

            if(descText != null) {
               descText.setVisibility(View.GONE);
            }
         }
         break;
      case 3: {
         // Set by onContextItemSelected or restored in onCreate. Live streams, local assets and
         // remote files each take a different loader.
         final AudioItem item = this.trackInfoItem;
         if(item != null) {
            if(item.source.isLive()) {
               // A live stream fetches stream stats only when isNewError(item.url) holds.
               // Otherwise the info dialog opens at once with TrackMetadata.empty().
               if(this.isNewError(item.url)) {
                  this.trackInfoItem = item;
                  MetadataFetchTask.MetadataCallback metadataCallback = new MetadataFetchTask.MetadataCallback() {
                     @Override
                     public void onMetadata(TrackMetadata value) {
                        Audio20648.this.onTrackInfoLoaded(item, value);
                     }

                     @Override
                     public void onError(String html, int errorCode) {
                        // Only these two error codes record the value, which isNewError then
                        // compares against later requests.
                        if(errorCode == MetadataFetchTask.ERROR_BAD_URL || errorCode == MetadataFetchTask.ERROR_NOT_STATS) {
                           Audio20648.this.lastBadHtml = html;
                        }
                     }
                  };
                  MetadataFetchTask loader = new MetadataFetchTask(metadataCallback);
                  this.infoTask = loader;
                  loader.execute(new String[]{item.url});
               } else {
                  this.onTrackInfoLoaded(item, TrackMetadata.empty());
               }
            } else {
               this.trackInfoItem = item;
               // Shared by the asset and remote loaders. It dismisses the progress dialog and
               // shows title, tag fields and description. A null result leaves the tag fields
               // blank, and stream stats are always cleared.
               TrackInfoCallback callback = new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo trackInfo) {
                     Audio20648.this.removeDialog(3);
                     Audio20648.this.trackInfoItem = null;
                     Audio20648.this.trackInfoTitle = item.title;
                     if(trackInfo != null) {
                        Audio20648.this.trackInfoArtist = trackInfo.artist;
                        Audio20648.this.trackInfoAlbum = trackInfo.album;
                        Audio20648.this.trackInfoYear = trackInfo.year;
                     } else {
                        Audio20648.this.trackInfoArtist = "";
                        Audio20648.this.trackInfoAlbum = "";
                        Audio20648.this.trackInfoYear = "";
                     }

                     Audio20648.this.trackInfoShoutcast = "";
                     Audio20648.this.trackInfoDescription = item.description;
                     Audio20648.this.trackInfoScrollY = 0;
                     Audio20648.this.showingTrackInfo = true;
                     Audio20648.this.infoTask = null;
                     Audio20648.this.showDialog(2);
                  }
               };
               // Assets are read through a file descriptor, and anything else is fetched by URL.
               if(item.isAsset()) {
                  AssetInfoTask infoLoader = new AssetInfoTask(callback);
                  this.infoTask = infoLoader;

                  try {
                     String assetName = item.url;
                     // The playlist is null until it has loaded, as after a recreation. With
                     // audioFolder "sounds" and URI "a.mp3", the asset opened is "sounds/a.mp3". A
                     // null or empty folder leaves the URI unchanged.
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     if(folder != null && !"".equals(folder)) {
                        assetName = folder + "/" + assetName;
                     }

                     // openFd throws IOException when the asset cannot be opened as a descriptor,
                     // which leads to the fallback below.
                     AssetFileDescriptor assetFd = this.getAssets().openFd(assetName);
                     infoLoader.execute(new AssetFileDescriptor[]{assetFd});
                  } catch (IOException e) {
                     // On failure the dialog still opens, posted through handler, with only the
                     // playlist's title and description.
                     e.printStackTrace();
                     this.infoTask = null;
                     this.trackInfoItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public void run() {
                              Audio20648.this.removeDialog(3);
                              Audio20648.this.trackInfoItem = null;
                              Audio20648.this.infoTask = null;
                              Audio20648.this.trackInfoTitle = item.title;
                              Audio20648.this.trackInfoArtist = "";
                              Audio20648.this.trackInfoAlbum = "";
                              Audio20648.this.trackInfoYear = "";
                              Audio20648.this.trackInfoShoutcast = "";
                              Audio20648.this.trackInfoDescription = item.description;
                              Audio20648.this.trackInfoScrollY = 0;
                              Audio20648.this.showingTrackInfo = true;
                              Audio20648.this.showDialog(2);
                           }
                        });
                     }
                  }
               } else {
                  RemoteTrackInfoTask remoteLoader = new RemoteTrackInfoTask(callback);
                  this.infoTask = remoteLoader;
                  remoteLoader.execute(new String[]{item.url});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public void run() {
                  Audio20648.this.removeDialog(3);
                  Toast.makeText(Audio20648.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
               }
            });
         }
         break;
      }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu entry for the current repeat mode. OFF, and any mode not listed, checks
      // repeat_mode_off.
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu repeatSubMenu = repeatItem.getSubMenu();
         if(repeatSubMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int modeId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               modeId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               modeId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem modeItem = repeatSubMenu.findItem(modeId);
            if(modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // The item id carries the list position set in onCreateItemContextMenu. -1 means no position, and
      // the item goes to super.
      int position = menuItem.getItemId();
      if(position == -1) {
         return super.onContextItemSelected(menuItem);
      }

      // The track info action is handled before the switch, and it needs a playlist and an item at
      // that position.
      int groupId = menuItem.getGroupId();
      if(groupId == PlaylistAdapter.ACTION_TRACK_INFO) {
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
               this.trackInfoItem = item;
               this.showDialog(3);
            }
         }

         return true;
      }

      switch(groupId) {
      // Write-settings access is checked first and storage permission second, inside
      // applyRingtoneChoice. A missing write-settings grant detours through the system screen and
      // onActivityResult.
      case 1:
         if(this.ringtoneEnabled) {
            if(this.canWriteSettings()) {
               this.applyRingtoneChoice(1, position);
            } else {
               this.requestWriteSettings(1, position);
            }
         }
         break;
      case 2:
         if(this.notificationEnabled) {
            if(this.canWriteSettings()) {
               this.applyRingtoneChoice(2, position);
            } else {
               this.requestWriteSettings(2, position);
            }
         }
         break;
      case 3:
         if(this.alarmEnabled) {
            if(this.canWriteSettings()) {
               this.applyRingtoneChoice(3, position);
            } else {
               this.requestWriteSettings(3, position);
            }
         }
         break;
      case 4:
         // The text comes from the tapped row, not from the track playing. If that text is empty,
         // the app name is used.
         if(this.shareEnabled) {
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(position);
               if(track != null) {
                  String message = this.buildTrackLabel(track);
                  if(message.length() == 0) {
                     message = this.getString(R.string.listening_to, NameHelper.getName(this, this.labelRes));
                  }

                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", message);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         break;
      // Download, then play. The play intent is wrapped in a PendingIntent and passed along with
      // the download request. Each PendingIntent gets its own code from IdGenerator.next, so the
      // two stay distinct and neither replaces the other.
      case PlaylistAdapter.ACTION_DOWNLOAD_AND_PLAY:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            // Only playable, non-live items can be queued for download.
            if(item != null && item.isPlayable() && !item.source.isLive()) {
               int requestId = IdGenerator.next();
               Playlist currentPlaylist = this.playlist;
               String title = item.title;
               // The play request names AudioService directly and carries the index, player type,
               // playlist id, manager prefix, optional title, and a pending load of the playlist
               // file. These describe which playlist and track to play once the download
               // completes.
               Intent serviceIntent = new Intent("com.mivorio.dev27966.app213458.audio.action.PLAY", null, this, AudioService.class);
               serviceIntent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", position);
               serviceIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
               if(currentPlaylist != null) {
                  serviceIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               serviceIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_MANAGER_PREFIX", Audio20648_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  serviceIntent.putExtra("com.mivorio.dev27966.app213458.extra.TITLE", title);
               }

               Intent loadIntent = Audio20648_PlaylistManager.createLoadIntent(this, "Audio20648_playlist.json");
               serviceIntent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
               if(autoPlayIntent != null) {
                  // A bound cache service takes the request directly. Otherwise the same data goes
                  // in a DOWNLOAD intent started on the cache service with AUTOPLAY set.
                  if(this.cacheService != null) {
                     this.cacheService.startDownload(item.url, false, true, autoPlayIntent);
                  } else {
                     Intent queueIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     queueIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", item.url);
                     queueIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", true);
                     queueIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY_INTENT", autoPlayIntent);
                     this.startService(queueIntent);
                  }

                  getAnalyticsEventName();
                  this.getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      case PlaylistAdapter.ACTION_DOWNLOAD:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null && item.isPlayable() && !item.source.isLive()) {
               // The download is queued through the service intent when unbound, with AUTOPLAY
               // false, or by a direct call when bound.
               if(this.cacheService == null) {
                  Intent queueIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  queueIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", item.url);
                  queueIntent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", false);
                  this.startService(queueIntent);
               } else {
                  this.cacheService.download(item.url);
               }
            }
         }
         break;
      case PlaylistAdapter.ACTION_CANCEL_DOWNLOAD:
         // Cancelling needs a bound cache service. There is no intent path for it.
         if(this.playlist != null && this.cacheService != null) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
               this.cacheService.cancelDownload(item.url);
            }
         }
         break;
      case PlaylistAdapter.ACTION_PLAY:
      // Group 15 is treated exactly like ACTION_PLAY.
      case 15:
         this.playTrack(position);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         break;
      case PlaylistAdapter.ACTION_PAUSE:
         // Pause acts only when the service holds this playlist and the tapped row is its current
         // track. Taps on other rows are ignored.
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
            this.audioService.playerType = 1;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(intent);
         }
         break;
      case PlaylistAdapter.ACTION_STOP:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
            this.audioService.playerType = 1;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
         }
         break;
      case PlaylistAdapter.ACTION_RESET_PROGRESS:
         // For the current track, the player is reset and its cached progress set to 0. For any
         // other track, only the cached progress is reset, and only while the cache service is
         // bound. The list is redrawn only if something changed.
         if(this.audioService != null && this.playlist != null) {
            boolean modified = false;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
               this.audioService.playerType = 1;
               this.audioService.setPlayWhenReady(false);
               this.audioService.resetTrack();
               if(this.cacheService != null) {
                  this.cacheService.setItemProgress(this.playlist.getItemUrl(position), 0);
               }

               modified = true;
            } else if(this.cacheService != null) {
               this.cacheService.setItemProgress(this.playlist.getItemUrl(position), 0);
               modified = true;
            }

            if(modified) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      case PlaylistAdapter.ACTION_DELETE_DOWNLOAD:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
               if(this.cacheService == null) {
                  Intent serviceIntent = new Intent("com.mivorio.dev27966.app213458.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", item.url);
                  this.startService(serviceIntent);
               } else {
                  this.cacheService.deleteCache(item.url);
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // After a restart, an expandable playlist is re-expanded if the manager last reported
      // EXPANDED, or reloaded with a one-day max age if it last reported SAVED.
      if(this.playlistExpandable) {
         AdHelper.resume();
         PlaylistStatus status = Audio20648_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
      // Returning a retained instance means the activity is being recreated. This flag keeps the
      // following onDestroy from stopping playback.
      this.retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read only while the info dialog is showing. Otherwise the last stored
      // value is saved unchanged.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   public void onStart() {
      super.onStart();
      this.playerMode = PodcastPreferences.getPlayerType(this);
      // Binds through the soundboard start intent only when no bind is active or pending, and
      // marks it pending so onStop releases it even if no connection arrives.
      if(!this.serviceBound && !this.serviceStartRequested) {
         this.serviceStartRequested = true;
         Intent intent = new Intent("com.mivorio.dev27966.app213458.soundboard.action.START", null, this, SoundboardService.class);
         intent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered once and kept until onStop unregisters it and clears the
      // field. The null checks stop a double registration.
      if(this.audioReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app213458.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev27966.app213458.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev27966.app213458.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev27966.app213458.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev27966.app213458.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev27966.app213458.SetRingtoneService.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
         }
      }
   }

   @Override
   public void onStop() {
      super.onStop();
      // An expandable playlist is saved on each stop unless the manager is already saving.
      if(this.playlistExpandable && !Audio20648_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding here undoes the bind from onStart or playTrack. The service reference itself
      // survives until onDestroy.
      if(this.serviceBound || this.serviceStartRequested) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.serviceStartRequested = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.cacheService = null;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // View references are dropped so they are looked up again after the next start.
      this.trackTitleView = null;
      this.seekBar = null;
      this.collapseRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
      // Leaving through the home button or similar stops playback, unless the activity is only
      // being recreated.
      if(this.audioService != null && !this.retaining && this.audioService.isPlaying()) {
         Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
         this.startService(intent);
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the code used by requestWriteSettings. A grant resumes the stored choice, which may
      // still ask for storage permission. A refusal clears it.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.applyRingtoneChoice(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         // Play hands the service this screen's playlist and starts from the playlist's current
         // index, or from 0 when there is no playlist.
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 1;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex = 0;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               }

               intent.putExtra("com.mivorio.dev27966.app213458.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 1);
               this.startService(intent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.prev) {
            // When the service holds this playlist, the previous and next actions go to it.
            // Otherwise only the local current index moves, and the list is redrawn to show the
            // new selection.
            if(this.isPlaylistPlaying()) {
               Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlaylistPlaying()) {
               Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceTrigger.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.getString(R.string.audio_shuffle_is_on);
            } else {
               this.getString(R.string.audio_shuffle_is_off);
            }
         } else if(id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               return;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               return;
            default:
               break;
            }
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1 to 3 come from applyRingtoneChoice, and the track comes from pendingTrackIndex.
      // The pending request is cleared on every result, granted or not, including codes handled by
      // super.
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev27966.app213458.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Turns manager results into screen state. LOADED and EXPANDED both adopt the manager's
    * playlist with the stored modes, sync it with the service and redraw. Only LOADED saves the
    * playlist again, and only EXPANDED collapses the refresh progress. NOT_LOADED starts an
    * expansion, SAVED is ignored, and an ERROR collapses progress only for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist field is replaced, so it compares the service's playlist
            // with the one this screen had.
            boolean autoPlay = false;
            if(Audio20648.this.audioService != null) {
               Playlist currentPlaylist = Audio20648.this.audioService.getPlaylist();
               if(currentPlaylist == null || currentPlaylist.isSamePlaylist(Audio20648.this.playlist)) {
                  autoPlay = true;
               }
            }

            Playlist.RepeatMode repeatMode = Audio20648.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio20648.this.getShuffleMode();
            Playlist loadedPlaylist = Audio20648_PlaylistManager.getLoadedPlaylist();
            if(loadedPlaylist != null) {
               Audio20648.this.playlist = loadedPlaylist;
               // The stored repeat mode and the shuffle mode overwrite whatever the manager's copy
               // carries.
               Audio20648.this.playlist.repeatMode = repeatMode;
               Audio20648.this.playlist.shuffleMode = shuffleMode;
               Audio20648.this.setLoadedPlaylistSync(Audio20648.this.playlist);
               Audio20648.this.refreshList();
               Audio20648.this.savePlaylist();
               if(autoPlay) {
                  Audio20648.this.audioService.setPlaylist(Audio20648.this.playlist);
                  Audio20648.this.audioService.playerType = 1;
               }
            }
         } else if("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio20648.this.expandPlaylist();
         } else if("com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean autoPlay = false;
            if(Audio20648.this.audioService != null) {
               Playlist currentPlaylist = Audio20648.this.audioService.getPlaylist();
               if(currentPlaylist == null || currentPlaylist.isSamePlaylist(Audio20648.this.playlist)) {
                  autoPlay = true;
               }
            }

            Playlist.RepeatMode repeatMode = Audio20648.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio20648.this.getShuffleMode();
            Playlist expandedPlaylist = Audio20648_PlaylistManager.getLoadedPlaylist();
            if(expandedPlaylist != null) {
               Audio20648.this.playlist = expandedPlaylist;
               Audio20648.this.playlist.repeatMode = repeatMode;
               Audio20648.this.playlist.shuffleMode = shuffleMode;
               Audio20648.this.setLoadedPlaylistSync(Audio20648.this.playlist);
               Audio20648.this.refreshList();
               if(autoPlay) {
                  Audio20648.this.audioService.setPlaylist(Audio20648.this.playlist);
                  Audio20648.this.audioService.playerType = 1;
               }
            }

            Audio20648.this.collapseRefreshAction();
         } else if(!"com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev27966.app213458.Audio20648.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev27966.app213458.PlaylistManager.extra.STATUS");
            if(status != null) {
               // Enum.valueOf throws IllegalArgumentException for a status name that matches no
               // PlaylistStatus constant.
               PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
               switch(statusCode) {
               case ERROR_EXPANDING:
                  Audio20648.this.collapseRefreshAction();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Acts only while the service holds this screen's playlist. STATE_CHANGED redraws the list,
    * POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message as status
    * text. Broadcasts about other playlists are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio20648.this.isPlaylistPlaying()) {
            return;
         }

         if("com.mivorio.dev27966.app213458.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.mivorio.dev27966.app213458.extra.STATE");
            intent.getIntExtra("com.mivorio.dev27966.app213458.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = Audio20648.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.mivorio.dev27966.app213458.broadcast.POSITION_CHANGED".equals(action)) {
            // seekBar is null after onStop until it is looked up again.
            if(Audio20648.this.seekBar == null) {
               Audio20648.this.seekBar = Audio20648.this.findViewById(R.id.seek_bar);
            }

            if(Audio20648.this.seekBar != null) {
               int seekPosition = intent.getIntExtra("com.mivorio.dev27966.app213458.extra.SEEK_POSITION", 0);
               Audio20648.this.seekBar.setProgress(seekPosition);
               Audio20648.this.setCurrentTime(TimeFormatter.format(seekPosition));
            }
         } else if("com.mivorio.dev27966.app213458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            return;
         } else if(!"com.mivorio.dev27966.app213458.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev27966.app213458.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio20648.this.showStatus(errorMessage);
            }
         }
      }
   }

   // Brings the cache states of the playlist's items in line with the files on disk and the player.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute, because doInBackground reads all state through this reference.
       */
      Audio20648 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean modified = false;
         if(playlist != null && this.activity.cacheService != null) {
            boolean caching = CacheSettings.useCacheFiles();
            boolean autoDownload = CacheSettings.downloadQueued();
            if(this.activity.audioService != null) {
               boolean correctPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // AudioItem.empty() is used as the current item when the service plays another
               // playlist.
               AudioItem currentAudioItem = correctPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int length = this.activity.playlist.size();

               // Cancellation is checked before each item, so onStop's cancel stops the loop
               // between items.
               for(int i = 0; i < length && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String trackUrl = item.url;
                     boolean correctTrack = item.isSameAs(currentAudioItem);
                     if(this.activity.cacheService.containsItem(trackUrl)) {
                        CacheItem cachedTrack = this.activity.cacheService.getItem(trackUrl);
                        if(cachedTrack.pinned) {
                           // For example, a pinned item whose file was deleted, or any pinned item
                           // while cache files are turned off, is unpinned and the list is marked
                           // for redraw.
                           if(!(caching && this.activity.isCachedFileAvailable(cachedTrack.path))) {
                              this.activity.cacheService.setItemFlag(trackUrl, false);
                              modified = true;
                           }
                        } else if(cachedTrack.state == CacheItem.Status.DOWNLOADED) {
                           if(caching && this.activity.isCachedFileAvailable(cachedTrack.path)) {
                              this.activity.cacheService.setItemFlag(trackUrl, true);
                           } else {
                              this.activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.NONE);
                           }

                           modified = true;
                        }

                        // The state is read from cachedTrack as it was fetched at the start of
                        // this item.
                        CacheItem.Status queueItemState = cachedTrack.state;
                        if(autoDownload && queueItemState == CacheItem.Status.QUEUED) {
                           if(item.isPlayable() && !item.source.isLive()) {
                              this.activity.cacheService.download(item.url);
                           }
                        } else if((queueItemState == CacheItem.Status.PLAYING || queueItemState == CacheItem.Status.STREAMING) && (!correctPlaylist || !correctTrack)) {
                           this.activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.STOPPED);
                           modified = true;
                        }
                     }

                     if(correctPlaylist && correctTrack) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.STREAMING);
                           } else {
                              this.activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.PLAYING);
                           }

                           modified = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.PAUSED);
                           modified = true;
                        }
                     }
                  }
               }
            } else {
               int length = this.activity.playlist.size();

               for(int i = 0; i < length && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String trackUrl = item.url;
                     if(this.activity.cacheService.containsItem(trackUrl)) {
                        CacheItem cachedTrack = this.activity.cacheService.getItem(trackUrl);
                        if(cachedTrack.pinned) {
                           if(caching && this.activity.isCachedFileAvailable(cachedTrack.path)) {
                              continue;
                           }

                           this.activity.cacheService.setItemFlag(trackUrl, false);
                        } else {
                           if(cachedTrack.state != CacheItem.Status.DOWNLOADED) {
                              continue;
                           }

                           if(caching && this.activity.isCachedFileAvailable(cachedTrack.path)) {
                              this.activity.cacheService.setItemFlag(trackUrl, true);
                           } else {
                              this.activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.NONE);
                           }
                        }

                        modified = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.cacheService;
         }

         return modified;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean modified = (Boolean)result;
         if(!this.isCancelled() && modified && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
