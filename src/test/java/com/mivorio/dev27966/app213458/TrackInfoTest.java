package com.mivorio.dev27966.app213458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.mivorio.dev27966.app213458.media.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The track-info tasks the screens' info dialog starts; results must arrive on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private MediaServer server;
    /** what the callbacks got, in order, each checked to come on the main thread */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MediaServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void record(Object... values) {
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

    private final TrackInfoCallback infoCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            record(info);
        }
    };

    /** Runs the main looper until the callbacks were called count times in all. */
    private void awaitCalls(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, calls.size());
    }

    @Test
    public void streamStatsComeFromTheSevenHtmlNextToTheStream() throws Exception {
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
        assertEquals(128, metadata.bitrate);
    }

    @Test
    public void answersOtherThanStatsReportAnErrorAndStillEndTheFetch() throws Exception {
        // /other/7.html is a plain HTML page on the stand-in
        new MetadataFetchTask(metadataCallback).execute(server.url("/other/stream"));
        awaitCalls(3);
        assertTrue(((String) calls.get(0)).contains("<h1>Not a media file</h1>"));
        assertEquals(-1, calls.get(1));
        assertSame(TrackMetadata.empty(), calls.get(2));

        calls.clear();
        new MetadataFetchTask(metadataCallback).execute("no url");
        awaitCalls(3);
        assertEquals("no url", calls.get(0));
        assertEquals(-3, calls.get(1));
        assertSame(TrackMetadata.empty(), calls.get(2));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio20644/clip_1.wav");
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        new AssetInfoTask(infoCallback).execute(descriptor);
        awaitCalls(1);
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Mivorio", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void remoteTagsAreRead() throws Exception {
        String url = server.url("/Audio20644/remote.wav");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");

        new RemoteTrackInfoTask(infoCallback).execute(url);
        awaitCalls(1);
        TrackInfo info = (TrackInfo) calls.get(0);
        assertNotNull(info);
        assertEquals("Mivorio", info.artist);
        assertNull(info.album);
        assertEquals("2023", info.year);
    }
}
