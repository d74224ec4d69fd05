/*
 * Runs the same intent-driven jobs against each of five playlist manager services, chosen by the
 * parameter name and loaded by reflection from the package. Each test prepares either the playlist
 * file in the app's private storage or the manager's static staged playlist. It then starts the
 * manager with an action intent built from the per-manager prefix and waits on a BroadcastRecorder
 * for the named broadcast. Finally it checks the reported status, the staged playlist and what
 * AudioService holds. The staged playlist is static, so setUp clears it before every test.
 */
package com.mivorio.dev27966.app213458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.mivorio.dev27966.app213458.media.MediaServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** Each job of each of the five playlist managers, started by intent as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Package prefix, ending in a dot, from which both manager class names and playlist ids are
     * built; PlaylistTest reuses it.
     */
    static final String PKG = "com.mivorio.dev27966.app213458.";
    /**
     * Extra names share this one prefix across all five managers, while action and broadcast names
     * carry the manager's own name (see prefix).
     */
    static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86 400 000, sent as the maximum age on LOAD; the
     * 1000L keeps the product a long.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * Each row becomes one constructor call, and {0} puts the manager name in each test's display
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{{"Audio20644"}, {"Audio20645"}, {"Audio20646"},
                {"Audio20647"}, {"Audio20648"}});
    }

    private final String name;
    /**
     * Name of the file in private storage, e.g. Audio20644_playlist.json; sent with every job and
     * read back by readBack.
     */
    private final String file;
    /**
     * Actions and broadcasts are this prefix plus action.X or broadcast.X, e.g. PKG +
     * "Audio20644.PlaylistManager.broadcast.PLAYLIST_SAVED".
     */
    private final String prefix;
    private Application context;
    private Class<? extends Service> manager;
    private BroadcastRecorder recorder;

    public PlaylistManagersTest(String name) {
        this.name = name;
        this.file = name + "_playlist.json";
        this.prefix = PKG + name + ".PlaylistManager.";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Manager class is PKG + name + "_PlaylistManager", e.g. the Audio20645_PlaylistManager
        // class; the unchecked cast is what the suppression covers.
        manager = (Class<? extends Service>) Class.forName(PKG + name + "_PlaylistManager");
        // Registers for all five broadcasts up front, so one sent before await is called is not
        // missed.
        recorder = new BroadcastRecorder(context, prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The staged playlist is a static slot on the manager class, so without clearing it a
        // playlist staged by an earlier test would still be there.
        stage(null);
    }

    /** The manager's own static setter, getter and status reader. */
    private void stage(Playlist p) {
        // The managers name their accessors differently (loaded or current), so the call is picked
        // by name; default covers Audio20648.
        switch (name) {
            case "Audio20644": Audio20644_PlaylistManager.setLoadedPlaylist(p); break;
            case "Audio20645": Audio20645_PlaylistManager.setCurrentPlaylist(p); break;
            case "Audio20646": Audio20646_PlaylistManager.setCurrentPlaylist(p); break;
            case "Audio20647": Audio20647_PlaylistManager.setCurrentPlaylist(p); break;
            default: Audio20648_PlaylistManager.setLoadedPlaylist(p);
        }
    }

    private Playlist staged() {
        switch (name) {
            case "Audio20644": return Audio20644_PlaylistManager.getLoadedPlaylist();
            case "Audio20645": return Audio20645_PlaylistManager.getCurrentPlaylist();
            case "Audio20646": return Audio20646_PlaylistManager.getCurrentPlaylist();
            case "Audio20647": return Audio20647_PlaylistManager.getCurrentPlaylist();
            default: return Audio20648_PlaylistManager.getLoadedPlaylist();
        }
    }

    private PlaylistStatus status() {
        switch (name) {
            case "Audio20644": return Audio20644_PlaylistManager.readStatus(context);
            case "Audio20645": return Audio20645_PlaylistManager.readStatus(context);
            case "Audio20646": return Audio20646_PlaylistManager.readStatus(context);
            // Audio20647 reads its status through getStatus rather than readStatus.
            case "Audio20647": return Audio20647_PlaylistManager.getStatus(context);
            default: return Audio20648_PlaylistManager.readStatus(context);
        }
    }

    /** A string array of the screen (20646 has none and borrows 20644's). */
    private int array(String kind) {
        String owner = name.equals("Audio20646") ? "Audio20644" : name;
        // Resource name is owner_track_kind, e.g. Audio20644_track_files; getIdentifier returns 0
        // when no such array exists.
        return context.getResources().getIdentifier(owner + "_track_" + kind, "array", context.getPackageName());
    }

    private Playlist playlist() {
        // The playlist id is the package-qualified manager name, the value later compared with the
        // PLAYLIST_ID extra.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + name, "Clips");
        expander.author = "Mivorio";
        return expander.withTracks(context, array("files"), array("titles"), array("descriptions"),
                array("types")).build();
    }

    private Intent intent(String action) {
        // Explicit intent to the manager class; every job carries the file name, whatever its
        // action.
        return new Intent(prefix + "action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", file);
    }

    private Intent load() {
        // A file saved longer than one day before the load is reported as STALE.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private ServiceController<? extends Service> start(Intent intent) {
        // Creates the service and delivers a single start with start id 1; results are then
        // awaited by broadcast, not read straight after.
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    private Intent await(String broadcast) throws InterruptedException {
        // Waits up to 10 000 ms; callers pass only the suffix, e.g. PLAYLIST_LOADED.
        Intent received = recorder.await(prefix + "broadcast." + broadcast, 10000);
        assertNotNull(broadcast, received);
        return received;
    }

    private Playlist readBack() throws Exception {
        // Reads the file with a separate loader, so a save is checked by what is on disk, not by
        // the manager's memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, file);
        return loader.getPlaylist(context);
    }

    /** Moves the save time in the playlist file (the clock here is the real one). */
    static void shiftSaveTime(Context context, String file, long millis) throws Exception {
        File path = context.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), "UTF-8"));
        // Only the stored timestamp moves: with millis = -90 000 000, a file saved at T reads as
        // saved 25 hours before T.
        json.put("timestamp", json.getLong("timestamp") + millis);
        Files.write(path.toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void loadOfAFreshFileBroadcastsLoadedAndHandsItOver() throws Exception {
        Playlist saved = playlist();
        new Playlist.PlaylistLoader(saved).save(context, file);

        start(load());

        assertEquals(PKG + name, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        // The loaded playlist is checked by content against the one written to the file.
        assertTrue(staged().matches(saved));
        // The manager gives AudioService the very instance it staged.
        assertSame(staged(), AudioService.loadedPlaylist);
    }

    @Test
    public void loadOfAnOldFileIsStale() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(context, file);
        // 25 hours back is one hour past the one-day limit that load() sends.
        shiftSaveTime(context, file, -25 * 3600 * 1000L);

        start(load());

        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
        // A stale file is not staged, so the slot stays as setUp left it.
        assertNull(staged());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        start(load());

        // NOT_FOUND arrives in the STATUS extra of the same PLAYLIST_NOT_LOADED broadcast used for
        // STALE and ERROR_LOADING.
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void loadOfABrokenFileIsAnError() throws Exception {
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            // An unclosed JSON array: the file exists but cannot be parsed.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }

        start(load());

        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelMakesTheNextLoadCancelled() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(context, file);
        // The controller is kept so the later LOAD reaches the same instance that got CANCEL.
        ServiceController<? extends Service> controller = start(intent("CANCEL"));

        // Second start on that instance, id 2; after the cancel it ends with the ERROR broadcast,
        // not PLAYLIST_NOT_LOADED.
        controller.withIntent(load()).startCommand(0, 2);

        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // The file is fresh, yet nothing is staged because of the earlier cancel.
        assertNull(staged());
    }

    @Test
    public void expandFetchesTheRemoteListAndSaves() throws Exception {
        // Fixed port 8089, the same as ScreenHost.SERVER; stopped in finally so a failed assertion
        // does not keep the port bound.
        MediaServer server = new MediaServer(8089).start();
        try {
            // Built without tracks and staged, for EXPAND to fill in.
            Playlist.PlaylistExpander collapsed = new Playlist.PlaylistExpander(PKG + name, null);
            collapsed.author = "Mivorio";
            Playlist raw = collapsed.build();
            stage(raw);

            // EXPAND takes the four array resource ids as extras; SAVE_AFTER_EXPANDING makes it
            // also write the file and send PLAYLIST_SAVED.
            start(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

            assertEquals(PKG + name, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(file, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, status());
            // The expanded playlist replaces the staged one and is the same instance AudioService
            // holds.
            assertSame(staged(), AudioService.expandedPlaylist);
            Playlist expanded = staged();
            // Six tracks, the last (index 5) ending in the remote more_2.wav, so the remote list
            // was fetched and spliced in.
            assertEquals(6, expanded.size());
            assertTrue(expanded.getItemUrl(5).endsWith("/more_2.wav"));
            // The author survives expansion, and folder is the manager name.
            assertEquals("Mivorio", expanded.author);
            assertEquals(name, expanded.folder);
            assertTrue(readBack().matches(expanded));
        } finally {
            server.stop();
        }
    }

    @Test
    public void saveWritesTheStagedPlaylist() throws Exception {
        Playlist staged = playlist();
        stage(staged);

        // SAVE writes whatever is staged; no playlist travels in the intent.
        start(intent("SAVE"));

        assertEquals(file, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(readBack().matches(staged));
    }
}
