/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras
 * and calls setSound. setSound maps the type to a shared folder and a MediaStore flag column, gets
 * a stream from openTrack, writes the copy in the way the SDK level allows, and sets the default
 * sound. Each handled outcome ends in exactly one local broadcast, so a listening screen hears
 * back on success and on failure.
 */
package com.mivorio.dev27966.app213458;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The screens start it with
 * AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). It copies the track (an
 * asset, the downloaded file or else the URL) into the shared folder for that type, adds the copy
 * to the MediaStore and makes it the default sound; then it broadcasts RINGTONE_SET, or ERROR
 * when any step fails. The screens ask for the storage and write-settings permissions before.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM
            = "com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER
            = "com.mivorio.dev27966.app213458.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE
            = "com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET
            = "com.mivorio.dev27966.app213458.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR
            = "com.mivorio.dev27966.app213458.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item or URL skips setSound and ends in ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        boolean set = false;
        try {
            // A missing type reads as 0, which matches none of the RingtoneManager types, so
            // setSound returns false.
            set = item != null && item.url != null && setSound(item,
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's filter must list CATEGORY_DEFAULT as well, since a filter matches only when
        // it holds every category of the intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** @return false for an unknown type or when the MediaStore takes no entry */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String typeColumn;
        // Each type picks the shared folder for the copy and the MediaStore column that marks the
        // entry as that kind of sound.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        // the file name of the asset or URL, e.g. "clip_1.wav"
        String name = Uri.parse(item.url).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(typeColumn, true);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // a remote track is fetched into this file first (one intent at a time, so one name)
        File download = new File(getCacheDir(), TAG + ".tmp");
        try (InputStream in = openTrack(item, folder, download)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the shared folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The entry is made first and then filled; a null URI means nothing is written and
                // the method returns false.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
            } else {
                // Before Q the copy is written straight into the public folder, replacing any file
                // of the same name there.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked; a folder that can't be made shows up as the
                // IOException of the FileOutputStream.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // DATA points the entry at the file just written.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The entry of an earlier copy to the same path would make the insert fail.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            // Runs on every path, also when an asset or cached file was read and no temp file
            // exists.
            download.delete();
        }
        if (uri == null) {
            return false;
        }
        // The type goes through unchanged, since the three cases are RingtoneManager's own
        // constants.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Opens an asset (relative to the folder, if any), else the file the screens' audio cache
     * ("audio_cache.dat") downloaded, else downloads the URL into the given file and opens that.
     */
    private InputStream openTrack(AudioItem item, String folder, File download) throws IOException {
        // With folder sounds and URL clip_1.wav the asset opened is sounds/clip_1.wav; a null or
        // empty folder opens the URL as the asset name.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.url : item.url);
        }
        String cached = CacheSettings.getDownloadedPath(item.url);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        // A download that throws ends the intent in ERROR through the catch in onHandleIntent.
        DownloadUtils.download(item.url, download, "audio/*",
                Collections.singletonList("text/html"), NO_PROGRESS);
        return new FileInputStream(download);
    }

    /**
     * Copies until read returns -1; the callers' try-with-resources blocks close both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Passed to every remote download: the largest chunk size, false for every progress report,
     * and nothing done with the total.
     */
    private static final DownloadUtils.ProgressListener NO_PROGRESS =
            new DownloadUtils.ProgressListener() {
                @Override
                public int getChunkSize() {
                    return Integer.MAX_VALUE;
                }

                @Override
                public boolean reportProgress(long totalRead) {
                    return false;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }
            };
}
