/*
 * Robolectric tests of AudioCacheService and AudioCacheMap. A local MediaServer serves the files
 * to download, a BroadcastRecorder collects the service's local broadcasts, and a ServicePump is
 * used to wait for the broadcasts the service sends and for helper services. Each test binds a
 * fresh service in setUp, drives it through direct calls or through action intents sent via the
 * controller, and then checks broadcasts, files in the app's storage and item state. tearDown
 * unregisters every cache map the tests may have put in the static registry, so no map leaks from
 * one test into the next.
 */
package com.mivorio.dev27966.app213458;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.mivorio.dev27966.app213458.media.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, extra and broadcast names are spelled out in full, so the tests break if the names
     * the service uses change.
     */
    private static final String P = "com.mivorio.dev27966.app213458.";
    private static final String X = P + "extra.";
    private static final String AC = P + "AudioCache.broadcast.";
    /**
     * Every cache file name a test may create; the first is the cache most tests select.
     */
    private static final String[] FILES = {"audio_cache.dat", "other_cache.dat", "Audio20644_cache.dat"};
    private static final String CACHE = FILES[0];

    private Application app;
    private MediaServer server;
    private BroadcastRecorder recorder;
    private ServicePump pump;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A local HTTP server gives the downloads real responses; url() builds addresses on it.
        server = new MediaServer(0).start();
        url = server.url("/Audio20644/remote.wav");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before the service is bound, so broadcasts sent during start-up are recorded
        // too; the recorder also listens for FileDownloader's CANCELLED.
        recorder = new BroadcastRecorder(app, AC + "STATUS_CHANGE", AC + "SAVED", AC + "LOADED",
                AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE", AC + "DELETED", AC + "ERROR",
                FileDownloader.BROADCAST_CANCELLED);
        pump = new ServicePump(app);
        service = bind();
    }

    @After
    public void tearDown() {
        controller.destroy();
        pump.destroy();
        server.stop();
        // putCacheMap with null drops any registered map, so a later selectCache has to start from
        // the file rather than from memory.
        for (String file : FILES) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    /** Creates the service and binds it as the screens do. */
    private AudioCacheService bind() {
        // onBind is called by hand instead of through bindService; the controller is kept so
        // tearDown and the restart test can destroy this instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class));
        // The binder carries the service instance through serviceRef, and the tests call that
        // instance directly.
        return (AudioCacheService) binder.serviceRef.get();
    }

    private void send(String action, Intent extras) {
        // The action gets the service's full action prefix and goes through startCommand, as a
        // screen's intent would; every command uses start id 1.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtras(extras))
                .startCommand(0, 1);
    }

    private static Intent extra(String name, String value) {
        return new Intent().putExtra(X + name, value);
    }

    /** Selects a cache that has no file yet: the loader finds none and reports an error. */
    private void selectNew(String file) throws Exception {
        service.selectCache(file);
        // Waiting for the ERROR keeps the failed load from showing up in a later assertion, and
        // clearing the list afterwards hides it.
        pump.await(recorder, AC + "ERROR");
        recorder.received.clear();
    }

    private List<String> statuses() {
        // Collects the STATUS extra of each STATUS_CHANGE in arrival order; one download gives
        // QUEUED, DOWNLOADING, DOWNLOADED.
        List<String> statuses = new ArrayList<>();
        for (Intent intent : recorder.received) {
            if (intent.getAction().equals(AC + "STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    private static void writeCache(File file, String key, CacheItem.Status status) throws Exception {
        // A separate map with capacity 8 and no removal listener is saved to the file, and stands
        // in for a cache written by an earlier run.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus(key, status);
        map.save(file);
    }

    private String download() throws Exception {
        // Starts from an empty cache and returns the TO_PATH of the DOWNLOADED broadcast.
        selectNew(CACHE);
        send("DOWNLOAD", extra("FROM_URI", url));
        return pump.await(recorder, AC + "DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void switchingCachesSavesTheOldOneAndStartsTheNewOneEmpty() throws Exception {
        selectNew(CACHE);
        service.setItemStatus(url, CacheItem.Status.PLAYING);

        // Switching saves the current map under its own file name, and the new file does not exist
        // yet, so the service is left empty.
        service.selectCache("other_cache.dat");

        assertEquals(CACHE, pump.await(recorder, AC + "SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath(CACHE).exists());
        assertFalse(service.containsItem(url));
    }

    @Test
    public void savedCacheIsLoadedWhenSelectedAgain() throws Exception {
        selectNew(CACHE);
        service.setItemStatus(url, CacheItem.Status.PAUSED);
        service.setItemFlag(url, true);
        service.setItemProgress(url, 42);
        // SAVE_CACHE writes the file, and waiting for SAVED makes sure it is on disk before the
        // restart.
        send("SAVE_CACHE", new Intent());
        pump.await(recorder, AC + "SAVED");
        // as after a restart: a new service, nothing registered
        AudioCacheService.putCacheMap(CACHE, null);
        controller.destroy();
        service = bind();

        // With nothing registered, selectCache reads the file, so status, pinned flag and progress
        // must all come back as they were set.
        service.selectCache(CACHE);

        assertEquals(CACHE, pump.await(recorder, AC + "LOADED").getStringExtra(X + "FILENAME"));
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.PAUSED, item.state);
        assertTrue(item.pinned);
        assertEquals(42, item.progress);
    }

    @Test
    public void loadCacheReadsTheCurrentFileAgain() throws Exception {
        writeCache(app.getFileStreamPath(CACHE), url, CacheItem.Status.STOPPED);
        service.selectCache(CACHE);
        pump.await(recorder, AC + "LOADED");
        recorder.received.clear();
        Thread.sleep(5); // app code reads the real clock
        // The file is rewritten behind the service's back, so LOAD_CACHE has to replace STOPPED
        // with DOWNLOADED.
        writeCache(app.getFileStreamPath(CACHE), url, CacheItem.Status.DOWNLOADED);

        send("LOAD_CACHE", new Intent());

        pump.await(recorder, AC + "LOADED");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).state);
    }

    @Test
    public void loadAndMergeJoinsAScreensOldCacheAndDeletesIt() throws Exception {
        String old = "Audio20644_cache.dat";
        String oldUrl = server.url("/Audio20644/old.wav");
        writeCache(app.getFileStreamPath(old), oldUrl, CacheItem.Status.STOPPED);
        selectNew(CACHE);
        service.setItemStatus(url, CacheItem.Status.PLAYING);

        // Items from the old file join the current ones, and LOADED names the old file, not the
        // selected one.
        service.loadAndMerge(old);

        assertEquals(old, pump.await(recorder, AC + "LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.Status.STOPPED, service.getItem(oldUrl).state);
        assertEquals(CacheItem.Status.PLAYING, service.getItem(url).state);
        // The deletion is polled for rather than checked at once, because it need not be done when
        // LOADED arrives.
        pump.until(() -> !app.getFileStreamPath(old).exists());
    }

    @Test
    public void downloadCachesTheFileAndPlaysItWhenAsked() throws Exception {
        selectNew(CACHE);
        // The intent the service is to fire once the download has finished; its broadcast is
        // looked for among the context's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        send("DOWNLOAD", extra("FROM_URI", url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));

        String path = pump.await(recorder, AC + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        // Exactly three status changes, in this order, with no error or retry in between.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(new File(CacheSettings.getCacheDirectory()), new File(path).getParentFile());
        // The whole response lands on disk: a 44-byte WAV header plus 32000 data bytes.
        assertEquals(44 + 2 * 2 * 8000, new File(path).length());
        assertTrue(service.isCached(url));
        assertEquals(path, service.getItemPath(url));
        // the screens pass a stored file name too
        assertEquals(path, service.getItemPath(new File(path).getName()));
        // Local broadcasts do not go through the context, so the autoplay broadcast is the first
        // one recorded there.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // the finished download is saved, by a foreground service
        assertEquals(CACHE, pump.await(recorder, AC + "SAVED").getStringExtra(X + "FILENAME"));
        assertNotNull(shadowOf(pump.get(AudioCacheSaver.class)).getLastForegroundNotification());

        send("DOWNLOAD", extra("FROM_URI", url));
        // A second request for a cached URL answers ALREADY_IN_CACHE with the same path instead of
        // downloading again.
        assertEquals(path, pump.await(recorder, AC + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // nothing is downloading, so the service leaves the foreground again
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForACacheSwitchedMeanwhileIsRecordedInItsFile() throws Exception {
        selectNew(CACHE);
        // download returns true once the request is accepted; the switch below happens while the
        // download is still running.
        assertTrue(service.download(url));
        service.selectCache("other_cache.dat");

        String path = pump.await(recorder, AC + "DOWNLOADED").getStringExtra(X + "TO_PATH");

        // The finished item is written into the saved file of the cache it started from, not into
        // the map selected now.
        assertFalse(service.containsItem(url));
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath(CACHE), 8);
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download();

        send("DELETE", extra("FROM_URI", url));

        assertEquals(path, pump.await(recorder, AC + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Deleting removes only the file; the item stays in the map with its status back at READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).state);
    }

    @Test
    public void deleteThatFailsReportsAnError() throws Exception {
        String path = download();
        // a folder with a file in it can't be deleted
        new File(path).delete();
        new File(path, "x").mkdirs();

        // deleteCache accepts the request, and the failure arrives later as an ERROR broadcast.
        assertTrue(service.deleteCache(url));

        Intent error = pump.await(recorder, AC + "ERROR");
        assertEquals(url, error.getStringExtra(X + "FILE"));
        // The error names both the URL and the path it could not delete, and the item still counts
        // as cached.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(path));
        assertTrue(service.isCached(url));
    }

    @Test
    public void refusedDownloadEndsInError() throws Exception {
        selectNew(CACHE);
        // An HTML page, whose content the download turns away.
        String page = server.url("/index.html");

        service.download(page);

        pump.await(recorder, AC + "ERROR");
        // The item stays in the map, marked ERROR, and has no cached file.
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).state);
        assertFalse(service.isCached(page));
    }

    @Test
    public void mergeKeepsTheNewerItem() throws Exception {
        AudioCacheMap current = new AudioCacheMap(8, null);
        AudioCacheMap loaded = new AudioCacheMap(8, null);
        // Timeline: a is set in loaded first and later in current, while b is set in current first
        // and later in loaded, so each map holds one newer item.
        loaded.setStatus("a", CacheItem.Status.QUEUED);
        current.setStatus("b", CacheItem.Status.STOPPED);
        Thread.sleep(5); // app code reads the real clock
        current.setStatus("a", CacheItem.Status.DOWNLOADED);
        loaded.setStatus("b", CacheItem.Status.PAUSED);

        // For each key, merge keeps the item with the later time: a comes over from current as
        // DOWNLOADED, and b stays PAUSED.
        loaded.merge(current);

        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("a"));
        assertEquals(CacheItem.Status.PAUSED, loaded.getStatus("b"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Capacity 2; the listener records each removal as the key plus whether deleting its file
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> removed.add(key + " " + ok));
        File file = new File(app.getCacheDir(), "a.wav");
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a makes it the most recently used item, so b is now the oldest.
        map.getItem("a");

        // c takes the map over its capacity of 2 and b is dropped; b had no file, and the listener
        // got no call for it.
        map.setStatus("c", CacheItem.Status.READY);

        assertFalse(map.contains("b"));
        assertTrue(map.contains("a") && map.contains("c"));
        assertTrue(removed.isEmpty());
        // The order is now a, c, so d evicts a, whose file is deleted and reported as "a true".
        map.setStatus("d", CacheItem.Status.READY);
        assertEquals(asList("a true"), removed);
        assertFalse(file.exists());
    }
}
