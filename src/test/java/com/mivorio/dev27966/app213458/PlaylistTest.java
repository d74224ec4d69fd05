/*
 * Checks the Playlist model the managers rely on, against a local MediaServer on a free port that
 * serves remote lists, files and a stream. It covers a round trip through the saved file,
 * including an AudioItem passed through a parcelled Bundle. It also covers expanding playlist
 * entries into the tracks they list, cancelling an expansion from another thread, and how the
 * cursor moves under each repeat mode.
 */
package com.mivorio.dev27966.app213458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import com.mivorio.dev27966.app213458.Playlist.AdvanceTrigger;
import com.mivorio.dev27966.app213458.Playlist.RepeatMode;
import com.mivorio.dev27966.app213458.media.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** The rules the playlist managers rest on: the file, expansion, staleness and the cursor. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Same file name the Audio20644 manager uses.
     */
    private static final String FILE = "Audio20644_playlist.json";
    private Application context;
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; server.url builds addresses on it.
        server = new MediaServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Audio20644's playlist from its four track arrays; cursorMovesByTheRepeatMode needs it to
     * have at least two tracks.
     */
    private Playlist screenPlaylist() {
        return new Playlist.PlaylistExpander(PlaylistManagersTest.PKG + "Audio20644", "Clips")
                .withTracks(context, R.array.Audio20644_track_files, R.array.Audio20644_track_titles,
                        R.array.Audio20644_track_descriptions, R.array.Audio20644_track_types)
                .build();
    }

    @Test
    public void playlistSurvivesSaveAndLoad() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Clips");
        expander.author = "Mivorio";
        expander.genre = "Tones";
        expander.repeatMode = RepeatMode.ALL_TRACKS;
        // One asset and one live stream on the test server, so both kinds of source go through the
        // file.
        Playlist playlist = expander.expand(new String[]{"a.wav", server.url("/s")},
                new String[]{"A", "S"}, new String[]{"first", "live"},
                new String[]{"asset", "stream"}).build();
        // The cursor and an item's artist change after build, so the file must keep more than the
        // expander's input.
        playlist.setCurrentIndex(1);
        playlist.getItem(0).artist = "Someone";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, FILE);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        Playlist loaded = loader.getPlaylist(context);

        // Equal timestamps show the save time is read from the file, not taken at load.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loaded.matches(playlist));
        assertEquals("Mivorio", loaded.author);
        assertEquals("Tones", loaded.genre);
        assertEquals("owner", loaded.folder);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        // Index 1 comes back as current, and its source still reads as live.
        assertTrue(loaded.getCurrentItem().source.isLive());
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Someone", loaded.getItem(0).artist);
        assertEquals("first", loaded.getItem(0).description);

        // The screens keep an item in their saved state.
        Bundle state = new Bundle();
        state.putParcelable("item", loaded.getItem(0));
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading it back runs the item's Parcelable code, which a Bundle
        // alone would not.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // AudioItem's class loader is needed to recreate the item from the parcel.
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem item = restored.getParcelable("item");
        assertTrue(item.isSameAs(loaded.getItem(0)) && item.isAsset());
        assertEquals("Someone", item.artist);
    }

    @Test
    public void expandPutsTheListsTracksInItsPlaceAndLeavesOutAMissingList() {
        // Audio20644's arrays hold at least one entry that can be expanded.
        assertTrue(Playlist.hasExpandableTracks(context, R.array.Audio20644_track_types,
                R.array.Audio20644_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");

        // Four entries: an asset kept as is, a remote m3u list, a list address that yields
        // nothing, and a stream; this expands to 1 + 2 + 0 + 1 = 4 tracks.
        Playlist playlist = expander.expand(
                new String[]{"clip_1.wav", server.url("/Audio20644/more.m3u"),
                        server.url("/Audio20644/gone"), server.url("/stream")},
                new String[]{"Clip", "More", "Gone", "Live"}, new String[]{"", "more", "", ""},
                new String[]{"asset", "playlist", "playlist", "stream"}).build();

        // expand ran to the end in this thread, so none of its flags is left set.
        assertFalse(expander.isCancelled() || expander.isRunning() || expander.isPending());
        assertEquals(4, playlist.size());
        assertEquals("clip_1.wav", playlist.getItemUrl(0));
        // The list's two tracks take its place at indices 1 and 2; titles come from the list,
        // while the entry's description "more" is carried to them.
        assertEquals(server.url("/Audio20644/more_1.wav"), playlist.getItemUrl(1));
        assertEquals("more part 2", playlist.getItem(2).title);
        assertEquals("more", playlist.getItem(2).description);
        assertTrue(playlist.getItem(2).isPlayable() && playlist.getItem(2).hasUrl());
        // The stream stays at index 3 because the missing list added nothing.
        assertTrue(playlist.getItem(3).source.isLive());
    }

    @Test
    public void cancelFromAnotherThreadBreaksOffARunningExpansion() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // A server that takes the connection and never answers: the fetch blocks until cancelled.
        ServerSocket silent = new ServerSocket(0);
        // accept is never called, yet the connection completes in the socket backlog, so the fetch
        // waits for a reply that never comes.
        String list = "http://localhost:" + silent.getLocalPort() + "/more.m3u";
        Thread worker = new Thread(() -> expander.expand(
                new String[]{list, "clip_1.wav"}, new String[]{"", ""},
                new String[]{"", ""}, new String[]{"playlist", "asset"}));
        worker.start();
        // Waits up to 500 × 10 ms = 5 s for the expansion to start, then 300 ms more so the fetch
        // is likely blocked when cancel comes.
        for (int i = 0; i < 500 && !expander.isRunning(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);

        // cancel from this thread must end the blocked expand; join gives it 5 s.
        expander.cancel();
        worker.join(5000);
        silent.close();

        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // The asset after the list is never reached: a cancelled expansion builds an empty
        // playlist.
        assertEquals(0, expander.build().size());
    }

    @Test
    public void cursorMovesByTheRepeatMode() {
        Playlist playlist = screenPlaylist();
        int last = playlist.size() - 1;
        playlist.setCurrentIndex(last);

        // At the last track, with the repeat mode the builder left, an automatic advance returns
        // false and the cursor stays.
        assertFalse(playlist.advance(AdvanceTrigger.AUTO));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track to 0, and previous wraps back from 0 to the last.
        assertTrue(playlist.advance(AdvanceTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertTrue(playlist.isCurrent(last));

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on an automatic advance, but a manual advance still moves from 0 to 1.
        assertTrue(playlist.advance(AdvanceTrigger.AUTO));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertTrue(playlist.advance(AdvanceTrigger.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // An index one past the end is accepted and leaves no current item.
        playlist.setCurrentIndex(last + 1);
        assertNull(playlist.getCurrentItem());
    }
}
