/*
 * Robolectric tests of AudioService, run through a SoundboardService bound with START and player
 * type 1. ShadowMediaPlayer is given the durations of two asset clips and a stream, and the
 * playlist is built from the Audio20644 resource arrays. Each test sends action intents and
 * advances the main looper's clock to move playback forward. Broadcasts are recorded, and
 * lastState also checks that every state broadcast carries player type 1. The last test instead
 * starts a plain AudioService that first has to load its playlist through a pending intent.
 */
package com.mivorio.dev27966.app213458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The player's jobs, driven with the intents the screens send to the service they bind. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * This URL is only registered with ShadowMediaPlayer, which plays from the registered info and
     * needs no server behind it.
     */
    private static final String STREAM = "http://localhost:8089/stream";

    private Application context;
    private BroadcastRecorder recorder;
    private Playlist playlist;
    private ServiceController<SoundboardService> controller;
    private AudioService service;
    /**
     * Raised for each command, so every startCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        recorder = new BroadcastRecorder(context, AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR);
        // The host's part: the media the player may open, 1 s and 1.5 s long.
        addAsset("Audio20644/clip_1.wav", 1000);
        addAsset("Audio20644/clip_2.wav", 1500);
        // A live stream does not end; an hour stands in.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // As the tests use it, indexes 0 and 1 are the two clips, 2 a remote file and 3 the live
        // stream.
        playlist = new Playlist.PlaylistExpander("com.mivorio.dev27966.app213458.Audio20644", "Audio20644")
                .withTracks(context, R.array.Audio20644_track_files, R.array.Audio20644_track_titles,
                        R.array.Audio20644_track_descriptions, R.array.Audio20644_track_types)
                .build();

        // Bound as the screens bind it, and handed the screen's playlist.
        Intent start = new Intent(SoundboardService.ACTION_START, null, context, SoundboardService.class)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);
        // The same START intent goes to create and onBind, so playerType becomes 1 before any
        // command arrives.
        controller = Robolectric.buildService(SoundboardService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        service.setPlayWhenReady(false);
    }

    /**
     * ShadowMediaPlayer matches a source by its DataSource, so each asset is registered through
     * its own descriptor; the descriptor is closed afterwards.
     */
    private void addAsset(String path, int duration) throws IOException {
        try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    /**
     * An index of -1 adds no track extra. idle(0) then runs whatever the command posted, so its
     * state and broadcasts exist before the assertions.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    /**
     * Moves the paused main looper's clock forward and runs everything that falls due; the shadow
     * player's playback advances with it.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The state from the last STATE_CHANGED broadcast, or null when none came.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : recorder.received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getStringExtra(AudioService.EXTRA_STATE);
                assertEquals(1, intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
            }
        }
        return state;
    }

    @Test
    public void playPlaysTheAssetAtTheIndexAndReportsItsPosition() {
        send(service.getPlayAction(), 1);
        // 1200 ms is still inside clip two's 1500 ms, so it is playing.
        idle(1200);

        assertTrue(service.isPlaying());
        assertEquals("PLAYING", lastState());
        assertEquals("Clip two", service.getTitle());
        assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(1)));
        assertTrue(recorder.actions().contains(AudioService.BROADCAST_TRACK_CHANGED));
        // The last position broadcast went out at 1000 ms, while getPosition reads the player at
        // 1200 ms.
        Intent position = recorder.received.get(recorder.received.size() - 1);
        assertEquals(AudioService.BROADCAST_POSITION_CHANGED, position.getAction());
        assertEquals(1000, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        assertEquals(1200, service.getPosition());
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesIt() {
        send(service.getPlayAction(), 0);
        idle(400);
        send(service.getPauseAction(), -1);
        // Read right after pausing; the next 400 ms on the clock must not move it.
        int position = service.getPosition();
        idle(400);

        assertTrue(service.isPaused());
        assertEquals("PAUSED", lastState());
        assertEquals(position, service.getPosition());

        send(service.getPlayAction(), 0);
        idle(100);
        assertTrue(service.isPlaying());
        // Play resumes from the held position rather than from the start.
        assertTrue(service.getPosition() > position);
    }

    @Test
    public void stopDropsTheTrack() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop there is no track, so the position reads -1 and the title falls back to the
        // no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(context.getString(R.string.no_track), service.getTitle());
        assertEquals("STOPPED", lastState());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, service.getCurrentIndex());
        assertEquals("Clip two", service.getTitle());
        assertTrue(service.isPlaying());

        send(service.getPrevAction(), -1);
        assertEquals(0, service.getCurrentIndex());
        assertEquals("Clip one", service.getTitle());
    }

    @Test
    public void trackEndPlaysTheNextTrackAndRepeatsOneTrack() {
        send(service.getPlayAction(), 0);
        // 1100 ms passes clip one's 1000 ms end, so the player moves on to index 1 by itself.
        idle(1100);
        assertEquals(1, service.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Clip two started at about 1000 ms and stands near 100 ms; 1500 ms more passes its 1500
        // ms end, and ONE_TRACK restarts it, leaving it near 100 ms again.
        idle(1500);
        assertEquals(1, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 500);
    }

    @Test
    public void downloadedTrackPlaysFromItsFile() throws Exception {
        File file = new File(context.getCacheDir(), "remote.wav");
        assertTrue(file.createNewFile());
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(playlist.getItemUrl(2), file.getPath());
        cache.setCached(playlist.getItemUrl(2), true);
        // The cache map is registered under the selected cache's name, marking the remote track as
        // downloaded to the file.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // Only the file is known to the host: the URL would not play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        try {
            send(service.getPlayAction(), 2);
            assertTrue(service.isPlaying());
        } finally {
            // Unregistered in finally, so the map never reaches another test even when an
            // assertion fails.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void liveStreamStreamsFromItsUrl() {
        // Index 3 is the stream's URL, which the player streams rather than opening as a file.
        send(service.getPlayAction(), 3);

        assertTrue(service.isStreaming());
    }

    @Test
    public void trackThatCannotBePlayedReportsAnError() {
        // Opening the remote URL now throws, which the player must turn into an error broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUrl(2)),
                new IOException("unreachable"));
        send(service.getPlayAction(), 2);

        Intent error = recorder.received.get(recorder.received.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        // The message carries the track's title, and the player ends up stopped.
        assertEquals(context.getString(R.string.error_unable_to_play, "Remote clip"),
                error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    @Test
    public void playWithALoadIntentLoadsThePlaylistThenPlays() throws Exception {
        // Writes the playlist to a file that the load intent below names.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio20644_playlist.json");
        // The download-and-play intent of a screen, to a plain AudioService without a playlist.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio20644_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_TITLE, "Clip two")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1,
                        Audio20644_PlaylistManager.buildLoadIntent(context, "Audio20644_playlist.json"), 0));
        // A fresh AudioService shows EXTRA_TITLE right away, before it has any playlist.
        AudioService player = Robolectric.buildService(AudioService.class, play).create()
                .startCommand(0, 1).get();
        assertEquals("Clip two", player.getTitle());

        // Robolectric only records started services, so the manager that the pending intent asked
        // for is built and started by hand.
        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(Audio20644_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Robolectric.buildService(Audio20644_PlaylistManager.class, load).create().startCommand(0, 1);

        // The load finishes off the main thread, so the wait runs by the real clock for up to 10 s
        // until the track changes.
        assertNotNull(recorder.await(AudioService.BROADCAST_TRACK_CHANGED, 10000));
        // Runs what the load posted, after which the player plays index 1 of the loaded playlist.
        idle(0);
        assertTrue(player.isPlaying());
        assertEquals(playlist.id, player.getPlaylist().id);
        assertEquals(1, player.getCurrentIndex());
    }
}
