/*
 * Builds, for one screen class, the world the screen expects before it starts. It wires the player
 * and cache services to answer the screen's binds, mounts storage and registers every clip, remote
 * file and stream with the shadow media player. It then drives the screen's list, context menus
 * and dialogs the way a user would. The constructor sets all of this up before start() is called,
 * and stop() closes the activity first and then every service the pump created.
 */
package com.mivorio.dev27966.app213458;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts a soundboard screen as the launcher starts it, with the host's part done.
 * The player (SoundboardService) and the cache (AudioCacheService) connect when the screen binds
 * them, the services the screen starts run through a ServicePump (the bound ones in the same
 * instance), the storage is mounted, and the screen's clips, the remote files of its folder on
 * the media stand-in and the live stream are media the player can play.
 */
class ScreenHost<T extends Activity> {
    /**
     * Fixed port; the media entries below are keyed by these exact URLs.
     */
    static final String SERVER = "http://localhost:8089/";
    static final String STREAM = SERVER + "stream";

    final Application app = RuntimeEnvironment.getApplication();
    final ServicePump pump = new ServicePump(app);
    /**
     * Created before the screen binds, so the screen's bind returns this instance.
     */
    final SoundboardService player;
    final AudioCacheService cache;
    /**
     * The screen's simple class name, e.g. Audio20644, naming its asset folder, its remote folder
     * and its cache file.
     */
    final String folder;
    private final Class<T> type;
    ActivityController<T> controller;

    ScreenHost(Class<T> type) throws IOException {
        this.type = type;
        folder = type.getSimpleName();
        // Unbinding then does not call onServiceDisconnected on the screen's connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The cache keeps its maps in a static registry; a new process starts without them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(folder + "_cache.dat", null);
        Intent start = new Intent("com.mivorio.dev27966.app213458.soundboard.action.START", null, app,
                SoundboardService.class);
        // The same intent is created through the pump and registered with the shadow, so a
        // matching bindService gets this service's binder.
        player = pump.bind(SoundboardService.class, start);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, SoundboardService.class), player.onBind(start));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        // Same wiring as the player, for the cache.
        cache = pump.bind(AudioCacheService.class, bindCache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Tags are read from an asset's descriptor: it is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Each asset clip is registered under the key the transform above derives from its
        // descriptor's offset.
        for (String clip : new String[]{"clip_1.wav", "clip_2.wav"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + clip)) {
                addMedia(DataSource.toDataSource(afd), 1000);
            }
        }
        for (String file : new String[]{"remote.wav", "more_1.wav", "more_2.wav"}) {
            // played from the network, or from the cache once downloaded
            addMedia(DataSource.toDataSource(SERVER + folder + "/" + file), 2000);
            // Registered under the path createPath gives for this URL, so the cached copy is known
            // to the player as well.
            addMedia(DataSource.toDataSource(AudioCacheMap.EMPTY.createPath(SERVER + folder + "/" + file)), 2000);
        }
        // 3 600 000 ms is one hour, so the stream does not end during a test.
        addMedia(DataSource.toDataSource(STREAM), 3600000);
    }

    private static void addMedia(DataSource source, int duration) {
        // Durations are in ms: 1000 for clips and 2000 for remote files.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** Starts the screen as the launcher does. */
    T start() {
        // setup takes the activity through create, start, resume and on to visible.
        controller = Robolectric.buildActivity(type).setup();
        return controller.get();
    }

    /** Runs started services and the main looper until done holds. */
    void until(BooleanSupplier done) throws Exception {
        pump.until(done);
    }

    RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    int rows() {
        RecyclerView.Adapter adapter = list().getAdapter();
        // 0 while the list has no adapter yet.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /** Lets the screen draw its next frame (and the clock move on by a frame). */
    void draw() {
        // idleFor moves the shadow clock on 50 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The row at the index, scrolled into view as the user would. */
    View row(int index) {
        list().scrollToPosition(index);
        draw();
        // Throws if the row is still not laid out after the frame, since the holder is then null.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and returns its context menu. */
    List<MenuItem> contextMenu(int index) {
        row(index).performLongClick();
        // The long-press shows an alert dialog whose list entries are the menu's MenuItems.
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            items.add((MenuItem) entries.getItemAtPosition(i));
        }
        return items;
    }

    /** Picks the context menu entry of the row with the action (its group). */
    void pick(int index, int action) {
        List<MenuItem> items = contextMenu(index);
        for (int i = 0; i < items.size(); i++) {
            // The action is matched against each entry's group id, and the first match is clicked.
            if (items.get(i).getGroupId() == action) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                // Runs the click's handlers before returning, so the caller sees their effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A row lacking the action fails the test.
        throw new AssertionError("no entry " + action + " for row " + index);
    }

    /** The latest dialog's button (DialogInterface.BUTTON_POSITIVE, ...) is pressed. */
    void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the button's handlers before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen's control with the id. */
    void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    /** Closes the screen and its services, which would otherwise stay registered for broadcasts. */
    void stop() {
        // Guards against a screen that was never started or has already finished itself.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Every service the pump created is destroyed, bound ones included.
        pump.destroy();
    }
}
