/*
 * Robolectric tests of the FileDownloader service against a local MediaServer. Each start sends
 * one URL to be saved as clip.wav in the cache directory, asking for audio and refusing text/html.
 * Because the worker runs off the main thread, the recorder waits by the real clock for the
 * service's broadcasts. The tests cover a full download, a refused content type, and a cancel sent
 * mid-download.
 */
package com.mivorio.dev27966.app213458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.mivorio.dev27966.app213458.media.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private MediaServer server;
    private Context context;
    private BroadcastRecorder recorder;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer(0).start();
        context = RuntimeEnvironment.getApplication();
        recorder = new BroadcastRecorder(context, FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        target = new File(context.getCacheDir(), "clip.wav");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ServiceController<FileDownloader> start(String url) {
        // putStringArrayListExtra takes only an ArrayList, hence the copy of the one-element list.
        Intent intent = new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Collections.singletonList("text/html")));
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadBroadcastsProgressAndWritesTheFile() throws Exception {
        start(server.url("/Audio20644/remote.wav"));

        // The download runs on a worker thread, so the wait allows up to 10 s.
        Intent done = recorder.await(FileDownloader.BROADCAST_DOWNLOADED, 10000);
        assertNotNull(done);
        assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // DOWNLOADING comes before any progress report.
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, recorder.actions().get(0));
        assertTrue(recorder.actions().contains(FileDownloader.BROADCAST_PROGRESS));
        // The whole response is written: a 44-byte WAV header plus 32000 data bytes.
        assertEquals(44 + 2 * 2 * 8000, target.length());
    }

    @Test
    public void refusedContentTypeEndsInError() throws Exception {
        start(server.url("/index.html"));

        Intent error = recorder.await(FileDownloader.BROADCAST_ERROR, 10000);
        assertNotNull(error);
        // The error names the refused type, and no file is left behind.
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(target.exists());
        assertFalse(recorder.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // The long clip keeps the download running while the cancel is sent.
        String url = server.url("/Audio20644/long.wav?seconds=600");
        ServiceController<FileDownloader> controller = start(url);
        assertNotNull(recorder.await(FileDownloader.BROADCAST_DOWNLOADING, 10000));

        // The cancel is a second command naming the same URL, with start id 2.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)).startCommand(0, 2);

        // The first CANCELLED answers the cancel command itself.
        assertNotNull(recorder.await(FileDownloader.BROADCAST_CANCELLED, 10000));
        // the worker stops at its next progress report and reports CANCELLED again
        for (int i = 0; i < 1000 && Collections.frequency(recorder.actions(),
                FileDownloader.BROADCAST_CANCELLED) < 2; i++) {
            recorder.await("none", 10);
        }
        // Exactly two, so the worker reported its stop only once.
        assertEquals(2, Collections.frequency(recorder.actions(), FileDownloader.BROADCAST_CANCELLED));
        // the queued cancel request comes next and starts no download
        assertNull(recorder.await(FileDownloader.BROADCAST_ERROR, 500));
        // The cancelled download neither finished nor left a partial file.
        assertFalse(recorder.actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(target.exists());
    }
}
