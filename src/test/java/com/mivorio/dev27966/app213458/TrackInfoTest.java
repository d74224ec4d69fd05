/*
 * Runs MetadataFetchTask against a MediaServer on a free port and records every callback in order,
 * failing if any callback runs off the main thread. awaitCalls drives the main looper until the
 * expected number of calls has arrived, so results posted to the main thread are delivered inside
 * the test. One test checks the stats parsed for a live stream with one listener. The other checks
 * that a failed fetch gives onError and then the empty metadata.
 */
package com.mivorio.dev27966.app213458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivorio.dev27966.app213458.media.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The stream-stats task the screens' info dialog starts; results must arrive on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private MediaServer server;
    /** what the callbacks got, in order, each checked to come on the main thread */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, so URLs are built with server.url.
        server = new MediaServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void record(Object... values) {
        // Fails inside the callback if it runs on a worker thread.
        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
        Collections.addAll(calls, values);
    }

    private final MetadataFetchTask.MetadataCallback metadataCallback =
            new MetadataFetchTask.MetadataCallback() {
                @Override
                public void onMetadata(TrackMetadata metadata) {
                    record(metadata);
                }

                @Override
                public void onError(String html, int errorCode) {
                    record(html, errorCode);
                }
            };

    /** Runs the main looper until the callbacks were called count times in all. */
    private void awaitCalls(int count) throws InterruptedException {
        // Polls for at most 10 s, idling the main looper so posted callbacks run and sleeping 10
        // ms so the worker can go on. The final check is exact, so extra calls fail too.
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, calls.size());
    }

    @Test
    public void streamStatsComeFromTheSevenHtmlNextToTheStream() throws Exception {
        // A listener is kept on the stream so the stats count one current, one peak and one unique
        // listener. It is closed in finally so the server's stream loop ends.
        InputStream listener = new URL(server.url("/stream")).openStream();
        try {
            new MetadataFetchTask(metadataCallback).execute(server.url("/stream"));
            awaitCalls(1);
        } finally {
            listener.close();
        }
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals("Mivorio Live", metadata.getDescription());
        assertEquals(1, metadata.online);
        assertEquals(1, metadata.currentListeners);
        assertEquals(1, metadata.uniqueListeners);
        assertEquals(1, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        // 128 is MediaServer's 8000 Hz times 16 bits, divided by 1000.
        assertEquals(128, metadata.bitrate);
    }

    @Test
    public void answersOtherThanStatsReportAnErrorAndStillEndTheFetch() throws Exception {
        // /other/7.html is a plain HTML page on the stand-in
        new MetadataFetchTask(metadataCallback).execute(server.url("/other/stream"));
        // A page that is not stats gives onError with the page and -1, then onMetadata with the
        // shared empty metadata.
        awaitCalls(3);
        assertTrue(((String) calls.get(0)).contains("<h1>Not a media file</h1>"));
        assertEquals(-1, calls.get(1));
        assertSame(TrackMetadata.empty(), calls.get(2));

        calls.clear();
        // A string that is not a URL gives onError with that string and -3, then the same empty
        // metadata.
        new MetadataFetchTask(metadataCallback).execute("no url");
        awaitCalls(3);
        assertEquals("no url", calls.get(0));
        assertEquals(-3, calls.get(1));
        assertSame(TrackMetadata.empty(), calls.get(2));
    }
}
