package com.mivorio.dev27966.app213458;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand runs on the main thread. This is how a cancel request can reach a download that
 * is still running.
 */
public class FileDownloader extends IntentService {
    /**
     * cancels the download whose FROM_URI matches, or the current download if no FROM_URI is
     * given
     */
    public static final String ACTION_CANCEL
            = "com.mivorio.dev27966.app213458.FileDownloader.action.CANCEL";

    /* broadcast messages */
    /**
     * broadcast DOWNLOADING with extras FROM_URI and TO_PATH whenever a new download is started
     */
    public static final String BROADCAST_DOWNLOADING
            = "com.mivorio.dev27966.app213458.FileDownloader.broadcast.DOWNLOADING";
    /**
     * broadcast DOWNLOADED with extras FROM_URI and TO_PATH when a download is complete
     */
    public static final String BROADCAST_DOWNLOADED
            = "com.mivorio.dev27966.app213458.FileDownloader.broadcast.DOWNLOADED";
    /**
     * broadcast PROGRESS with extras FROM_URI, PROGRESS_BYTES and TOTAL_BYTES whenever progress
     * is reported.
     */
    public static final String BROADCAST_PROGRESS
            = "com.mivorio.dev27966.app213458.FileDownloader.broadcast.PROGRESS";
    /* broadcast ERROR when the download errors */
    public static final String BROADCAST_ERROR
            = "com.mivorio.dev27966.app213458.FileDownloader.broadcast.ERROR";
    /**
     * broadcast CANCELLED when an inprogress download is cancelled
     */
    public static final String BROADCAST_CANCELLED
            = "com.mivorio.dev27966.app213458.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev27966.app213458.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev27966.app213458.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER
            = "com.mivorio.dev27966.app213458.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.mivorio.dev27966.app213458.extra.UNACCEPTABLE_MIME_TYPES";
    // Boolean. If true, an existing file is downloaded again.
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev27966.app213458.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES
            = "com.mivorio.dev27966.app213458.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES
            = "com.mivorio.dev27966.app213458.extra.TOTAL_BYTES";
    /* a cancel request with a timestamp older than the current download's is ignored */
    public static final String EXTRA_TIMESTAMP
            = "com.mivorio.dev27966.app213458.extra.TIMESTAMP";
    /* error message Extra for use with BROADCAST_ERROR */
    public static final String EXTRA_ERROR_MESSAGE
            = "com.mivorio.dev27966.app213458.extra.ERROR_MESSAGE";
    DownloadListener progressListener;
    /**
     * set when the service is destroyed or a matching cancel request is received
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the download in progress, which onStartCommand matches cancel
     * requests against.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;


    /**
     * Downloads a file, unless it already exists and overwrite is false
     *
     * @param fromUri       - the complete file uri to download from
     * @param toPath        - where to put the file once downloaded, could just be a directory,
     *                      in which case the filename will be guessed from fromUri
     * @param unaccMimes    - mime-types that are not acceptable for this download
     * @param overwrite     - will always retrieve file fresh from the network if true
     * @param originalIntent the original intent used to start this download
     * @return downloaded file or null
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader,
                              Collection<String> unaccMimes, boolean overwrite,
                              Intent originalIntent) {
        File toFile = null;
        if ((fromUri != null) && (toPath != null)) {
            File exist = new File(toPath);
            if (exist.isDirectory()) {
                // With no headers available yet, the name is guessed from the URL alone.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    exist = new File(exist, filename);
                } else {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
            }
            // An existing file is returned without any network access, and no DOWNLOADING is
            // broadcast for it.
            if (overwrite || !exist.exists()) {
                // keep Wi-Fi awake while downloading
                WifiManager wm =
                        (WifiManager) getApplicationContext().getSystemService(
                                Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock =
                        wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // With reference counting off, a single release frees the lock however
                        // many acquires came before, which matches the isHeld check in finally.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }
                    String toPathAbsolute = exist.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    if (originalIntent != null) {
                        Bundle extras = originalIntent.getExtras();
                        // The original extras are copied first, so the FROM_URI and TO_PATH put
                        // after them replace any values with the same keys.
                        downloadingIntent.putExtras(extras);
                    }
                    downloadingIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPathAbsolute);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                    // The listener is stored before the download starts so that a cancel from
                    // onStartCommand can flag it.
                    progressListener =
                            new DownloadListener(fromUri, new Intent(originalIntent));
                    DownloadUtils.download(fromUri, exist, acceptHeader, unaccMimes,
                            progressListener);
                    // Set only when the download returns normally. On IOException this stays null,
                    // so no DOWNLOADED follows.
                    toFile = exist;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    broadcastError(fromUri, ioe.getMessage(), originalIntent);
                } finally {
                    // Runs on every exit, including exceptions, so the lock is never left held.
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            } else {
                toFile = exist;
            }
        }
        return toFile;
    }


    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(FileDownloader.BROADCAST_CANCELLED);
        cancelledIntent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            cancelledIntent.putExtras(extras);
        }
        cancelledIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(FileDownloader.BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            errorIntent.putExtras(extras);
        }
        errorIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops an in-flight download at its next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unaccMimes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, the file is always downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File outputFile = downloadFile(fromUri, toPath, acceptHeader, unaccMimes, overwrite,
                    intent);
            // This is checked before outputFile, so a cancelled download reports CANCELLED even
            // when a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                // A null result means an error was already broadcast.
                if (outputFile != null) {
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
                    downloadedIntent.addCategory("android.intent.category.DEFAULT");
                    if (intent != null) {
                        Bundle extras = intent.getExtras();
                        downloadedIntent.putExtras(extras);
                    }
                    downloadedIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                    downloadedIntent.putExtra(FileDownloader.EXTRA_TO_PATH,
                            outputFile.getAbsolutePath());
                    localBroadcastManager.sendBroadcast(downloadedIntent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(FileDownloader.ACTION_CANCEL)) {
                String stopUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelledTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is ignored only when both timestamps are nonzero and the cancel is
                // older. With a download stamped 2000, a cancel stamped 1500 is ignored, and one
                // stamped 0 applies.
                boolean timeClear = !((cancelledTimestamp != 0) && (timestamp != 0)
                        && (cancelledTimestamp < timestamp));
                if (stopUri != null) {
                    // An empty URI never matches. Only the download with the same URI is
                    // cancelled.
                    if ((stopUri.length() > 0) && stopUri.equals(fromUri) && timeClear) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                } else {
                    // Without FROM_URI, whatever is running is cancelled. CANCELLED is broadcast
                    // even when nothing is running, and fromUri may then be null.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, including cancel requests, is still queued for onHandleIntent, which
        // ignores cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadListener implements DownloadUtils.ProgressListener {

        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, and 0 is what the progress broadcasts carry until
         * then.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadListener(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Provides suggested chunking size for the downloader: 5% of the total, at least 2 MiB
         */
        @Override
        public final int getChunkSize() {
            // For example, 100 MiB gives 5 MiB and 10 MiB gives 2 MiB. Before setTotalBytes is
            // called, totalBytes is 0, so the result is 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        /**
         * Progress reporting callback. Broadcasts PROGRESS unless the download was cancelled.
         *
         * @param totalRead - total read for this download thus far
         * @return true if the download should stop
         */
        @Override
        public final boolean reportProgress(long totalRead) {

            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
                progressIntent.addCategory("android.intent.category.DEFAULT");
                if (originalIntent != null) {
                    Bundle extras = originalIntent.getExtras();
                    progressIntent.putExtras(extras);
                }
                progressIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, totalRead);
                progressIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            // Returns the flag even when nothing was broadcast; true stops the download.
            return cancelled;
        }

        /**
         * Receives the total length of this download, used for the chunk size and the
         * progress broadcasts.
         *
         * @param totalBytes - total length of this download in bytes
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
