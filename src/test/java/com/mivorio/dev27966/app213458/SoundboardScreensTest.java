/*
 * Drives each of the four soundboard screens through Robolectric. Every test starts a MediaServer
 * on port 8089, starts the screen through ScreenHost and waits for its six rows. It then works a
 * control, a context-menu action or a lifecycle step and checks the player, the cache, the
 * recorded broadcasts, the started intents or the dialogs. The parameterized runner makes one
 * instance per row of screens(), so each test runs four times with that screen's class, title,
 * remote URL and broadcast prefix. Helpers such as play, download and trackInfo wait on host.until
 * for a condition rather than sleeping for a fixed time.
 */
package com.mivorio.dev27966.app213458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivorio.dev27966.app213458.media.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each job of the four soundboard screens from its own control, each screen started as the
 * launcher does. The screens are separate code of the same shape, so every test runs on each.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardScreensTest {
    /**
     * Each row is {simple class name, screen class, expected action bar title}. The first element
     * is also the test's display name, through the "{0}" pattern, and the folder name used in the
     * remote URL, the asset path and the broadcast prefix.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio20644.class.getSimpleName(), Audio20644.class, "Soundboard"},
                {Audio20645.class.getSimpleName(), Audio20645.class, "Soundboard 2"},
                {Audio20647.class.getSimpleName(), Audio20647.class, "Soundboard 3"},
                {Audio20648.class.getSimpleName(), Audio20648.class, "Soundboard 4"}});
    }

    private final String name;
    private final Class<? extends MivorioActivity> type;
    private final String title;
    /**
     * Full URL of the remote WAV row: for Audio20644 it is ScreenHost.SERVER +
     * "Audio20644/remote.wav". Tests use it as the cache key and as the retriever's metadata key.
     */
    private final String remote;
    /**
     * Prefix of the PlaylistManager broadcast actions: for Audio20644 it is
     * "com.mivorio.dev27966.app213458.Audio20644.PlaylistManager.broadcast.", to which
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED is appended.
     */
    private final String pm;

    public SoundboardScreensTest(String name, Class<? extends MivorioActivity> type, String title) {
        this.name = name;
        this.type = type;
        this.title = title;
        remote = ScreenHost.SERVER + name + "/remote.wav";
        pm = "com.mivorio.dev27966.app213458." + name + ".PlaylistManager.broadcast.";
    }

    private MediaServer server;
    private ScreenHost<? extends MivorioActivity> host;
    private BroadcastRecorder manager;
    private MivorioActivity screen;

    @Before
    public void setUp() throws Exception {
        // The port is fixed rather than free because cancelStopsARunningDownload binds a silent
        // socket to this same port and expects the remote row's download to reach it.
        server = new MediaServer(8089).start();
        host = new ScreenHost<>(type);
        // The recorder is registered on the application before the screen starts, so the broadcast
        // of the first start is caught. It lives for the whole test, so it also sees the
        // broadcasts of a second screen when a test starts one.
        manager = new BroadcastRecorder(host.app, pm + "PLAYLIST_LOADED", pm + "PLAYLIST_EXPANDED");
        screen = host.start();
        // the clips, the remote file, the stream and the two entries of the remote list
        host.until(() -> host.rows() == 6);
    }

    @After
    public void tearDown() {
        host.stop();
        // The server is null after cancelStopsARunningDownload, which stops it itself to free the
        // port.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Taps the row, then waits until the player reports playing. Tests that need a current track
     * call this first.
     */
    private void play(int row) throws Exception {
        host.row(row).performClick();
        host.until(() -> host.player.isPlaying());
    }

    private String title(int row) {
        return ((TextView) host.row(row).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Returns a row's context menu as the list of its action group ids, in menu order. Every item
     * must carry the row as its item id. The menu's dialog is then dismissed so it does not stay
     * up as the latest dialog for the next call.
     */
    private List<Integer> actions(int row) {
        List<Integer> actions = new ArrayList<>();
        for (MenuItem item : host.contextMenu(row)) {
            assertEquals(row, item.getItemId());
            actions.add(item.getGroupId());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return actions;
    }

    @Test
    public void firstStartExpandsTheListThenTheSavedFileIsLoaded() throws Exception {
        // Checks the screen from setUp, whose first start found no saved list file.
        assertEquals(title, screen.getSupportActionBar().getTitle());
        // no parent screen, so no Up
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("Clip one", title(0));
        assertEquals("more part 2", title(5));
        // Exactly one broadcast: the first start expands the remote list and loads no saved one.
        assertEquals(1, manager.actions().size());
        assertEquals(pm + "PLAYLIST_EXPANDED", manager.actions().get(0));

        // Destroying and starting again makes a new screen instance. The recorder keeps both
        // broadcasts, so the second one is at index 1.
        host.controller.pause().stop().destroy();
        screen = host.start();
        // Waits for both the second broadcast and the six rows, because the rows of the loaded
        // list may come later than the broadcast.
        host.until(() -> manager.actions().size() == 2 && host.rows() == 6);
        assertEquals(pm + "PLAYLIST_LOADED", manager.actions().get(1));
        assertEquals("more part 2", title(5));
    }

    @Test
    public void rowTapPlaysItsTrack() throws Exception {
        play(1);
        assertEquals("Clip two", host.player.getCurrentItem().title);
    }

    @Test
    public void fiveButtonsDriveThePlayer() throws Exception {
        // Each click is followed by a wait on the player's state, because the player changes state
        // asynchronously. Play starts at row 0, and next followed by prev returns to it.
        host.click(R.id.play);
        host.until(() -> host.player.isPlaying());
        assertEquals("Clip one", host.player.getCurrentItem().title);
        host.click(R.id.next);
        host.until(() -> "Clip two".equals(host.player.getCurrentItem().title));
        host.click(R.id.prev);
        host.until(() -> "Clip one".equals(host.player.getCurrentItem().title));
        host.click(R.id.pause);
        host.until(() -> host.player.isPaused());
        // Stop must both stop the player and drop its current track.
        host.click(R.id.stop);
        host.until(() -> host.player.isStopped() && !host.player.hasTrack());
    }

    @Test
    public void repeatIndicatorAndMenuSetTheRepeatMode() {
        // The indicator click switches to one-track repeat and shows a toast naming that mode.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());

        // The options menu is built by hand on a MenuBuilder so its checked items can be read.
        // onPrepareOptionsMenu has to run again after each change for the check marks to follow
        // the player's mode.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromTheRowAndFromTheActionBar() throws Exception {
        // Action 4 of row 0's context menu shares the clip, and for a clip the text is only its
        // title.
        host.pick(0, 4);
        Intent shared = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Clip one", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The action bar share works on the current track, so the remote row is played first, and
        // its text then ends with the remote URL.
        play(2);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        shared = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Listening to Remote clip " + remote, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Runs the ringtone service the screen started; the sound of the type is then set. */
    private void awaitSound(int type) throws Exception {
        // Done once a default URI of that type is set in the system settings; nothing else about
        // the sound is checked.
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
    }

    /** The system's answer to the storage permission request: granted. */
    private void grantStorage() {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The application is granted the permission before the result is delivered, so a later
        // permission check agrees with the GRANTED result the screen receives.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void ringtoneIsSetAfterTheSettingsAndStoragePrompts() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings app op errored, confirming action 1 on row 0 must open the
        // system's write-settings page for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        host.pick(0, 1);
        host.press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // the user allows it in the settings and comes back
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning with RESULT_OK lets the screen go on to the storage request, which
        // grantStorage answers.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage();
        awaitSound(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void notificationAfterTheStorageRationaleAndAlarmAtOnce() throws Exception {
        // With a rationale due, action 2 on row 1 first shows the rationale dialog, and its
        // positive button leads to the permission request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.pick(1, 2);
        host.press(DialogInterface.BUTTON_POSITIVE);
        grantStorage();
        awaitSound(RingtoneManager.TYPE_NOTIFICATION);

        // Storage is granted by now, so the alarm must be set with no dialog and no request.
        host.pick(1, 3);
        awaitSound(RingtoneManager.TYPE_ALARM);
    }

    /** The info dialog the screen shows for the row. */
    private Dialog trackInfo(int row) throws Exception {
        // Android prepares the screen's dialog each time it is shown, Robolectric only when it
        // makes it: dropping it gets it made again.
        screen.removeDialog(2);
        host.pick(row, 6);
        // The latest dialog is taken only once the flag is set, so an earlier dialog is not read
        // by mistake.
        host.until(this::showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** The screen's own flag for its info dialog being up. */
    private boolean showingTrackInfo() {
        return (Boolean) field("showingTrackInfo");
    }

    /** The value of the screen's own field with the name. */
    private Object field(String name) {
        try {
            // getDeclaredField looks only at the concrete screen class, so the field must be
            // declared on each screen itself, not inherited. A missing field fails the test as an
            // AssertionError.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfAClipARemoteFileAndTheStream() throws Exception {
        try (AssetFileDescriptor clip = host.app.getAssets().openFd(name + "/clip_1.wav")) {
            // The retriever's shadow matches metadata by data source, so the key is built from the
            // asset's own descriptor, start offset and length. The try block closes the descriptor
            // once the metadata is registered.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getFileDescriptor(),
                    clip.getStartOffset(), clip.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        }
        Dialog dialog = trackInfo(0);
        assertEquals("Clip one", text(dialog, R.id.title_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        host.press(DialogInterface.BUTTON_POSITIVE);

        // The remote file's metadata is keyed by its URL string.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        dialog = trackInfo(2);
        assertEquals("Mivorio", text(dialog, R.id.artist_text));
        host.press(DialogInterface.BUTTON_POSITIVE);

        // The stream row shows the stream title and status returned by the stats fetch.
        dialog = trackInfo(3);
        assertTrue(text(dialog, R.id.title_text).endsWith("Mivorio Live"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void trackInfoStillReadingWhenTheScreenIsRecreated() throws Exception {
        // the clip's tags are still being read, and the list is loaded again after the recreation
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Action 6 on row 0 opens the info dialog for Clip one while its read is stalled.
        host.pick(0, 6);
        host.controller.recreate();
        screen = host.controller.get();
        // Android shows the saved progress dialog again; Robolectric keeps no dialogs of a screen
        screen.showDialog(3);
        host.until(this::showingTrackInfo);
        assertEquals("Clip one", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** Downloads the remote file from its row as the user would and returns the file. */
    private File download() throws Exception {
        // Action 12 on the remote row starts the download, and the cache entry reaches DOWNLOADED
        // only once the transfer ends.
        host.pick(2, 12);
        host.until(() -> host.cache.getItem(remote).state == CacheItem.Status.DOWNLOADED);
        return new File(host.cache.getItemPath(remote));
    }

    @Test
    public void downloadThenDeleteTheDownload() throws Exception {
        File file = download();
        assertTrue(file.exists());
        assertTrue(host.cache.isCached(remote));

        // Action 19 deletes the download.
        host.pick(2, 19);
        // the file goes on a worker, then the cache records it on the main thread
        host.until(() -> !host.cache.isCached(remote));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        // Action 11 downloads and plays in one step.
        host.pick(2, 11);
        // the play intent that comes with the download goes to AudioService
        host.until(() -> host.pump.get(AudioService.class) != null && host.pump.get(AudioService.class).isPlaying());
        assertTrue(host.cache.isCached(remote));
        // The service must be playing the entry whose url is the remote URL.
        assertEquals(remote, host.pump.get(AudioService.class).getCurrentItem().url);
    }

    @Test
    public void downloadWhoseFileIsGoneIsDroppedWhenTheScreenComesBack() throws Exception {
        File file = download();
        // The file is deleted while the screen is stopped, so the check on restart finds it gone.
        host.controller.pause().stop();
        assertTrue(file.delete());
        host.controller.restart();
        host.until(() -> !host.cache.isCached(remote));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        server.stop();
        server = null;
        // a server that takes the request and does not answer
        try (ServerSocket silent = new ServerSocket(8089)) {
            host.pick(2, 12);
            host.until(() -> host.cache.getItem(remote).state == CacheItem.Status.DOWNLOADING);
            host.pick(2, 13);
            host.until(() -> host.cache.getItem(remote).state == CacheItem.Status.CANCELLED);
        }
        assertFalse(host.cache.isCached(remote));
    }

    @Test
    public void resetProgressRestartsTheCurrentTrack() throws Exception {
        play(2);
        // Progress 1500 is set by hand on the playing remote track. Action 18 must then bring it
        // back to 0 and drop the track from the player.
        host.cache.setItemProgress(remote, 1500);
        host.pick(2, 18);
        host.until(() -> !host.player.hasTrack());
        assertEquals(0, host.cache.getItem(remote).progress);
    }

    @Test
    public void contextMenuOffersDownloadsForFilesAndPlaybackForTheCurrentTrack() throws Exception {
        play(0);
        // Row 0 is the current track and gets 16, 17 and 18. Row 2 is a remote file that is not
        // playing, and it gets 11, 12, 13 and 19 instead.
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 14, 16, 17, 18), actions(0));
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 14, 11, 12, 13, 19), actions(2));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinnerShown() throws Exception {
        // The refresh item's action view shows as a spinner while the list is expanded again and
        // collapses when the second PLAYLIST_EXPANDED arrives. The row count stays at 6, so the
        // refresh adds no duplicate rows.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        MenuItem refresh = (MenuItem) field("refreshItem");
        assertTrue(refresh.isActionViewExpanded());
        host.until(() -> manager.actions().size() == 2);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(pm + "PLAYLIST_EXPANDED", manager.actions().get(1));
        assertEquals(6, host.rows());
    }

    @Test
    public void positionIsShownWhilePlaying() throws Exception {
        play(3);
        // Plays the stream, then moves the paused main looper 2500 ms ahead. The shown time counts
        // whole seconds, so 2.5 s reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void playbackStopsWhenLeavingButNotOnRotation() throws Exception {
        play(3);
        WindowManager windows = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        // The rotation makes the recreate a configuration change, after which the stream must
        // still be playing.
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.controller.recreate();
        screen = host.controller.get();
        host.until(() -> host.rows() == 6);
        assertTrue(host.player.isPlaying());

        // The player must stop when the user leaves: userLeaving comes before pause and stop, as
        // when the user goes Home.
        host.controller.userLeaving();
        host.controller.pause().stop();
        host.until(() -> host.player.isStopped());
    }

    @Test
    public void listPositionIsRemembered() throws Exception {
        host.list().scrollToPosition(5);
        // draw lays the list out so the layout manager reports real visible positions. first must
        // be past 0, or the check after the restart would prove nothing.
        host.draw();
        int first = ((LinearLayoutManager) host.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        host.controller.pause().stop().destroy();

        screen = host.start();
        host.until(() -> host.rows() == 6);
        host.draw();
        // The new screen must scroll back to the same first fully visible row.
        assertEquals(first, ((LinearLayoutManager) host.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
