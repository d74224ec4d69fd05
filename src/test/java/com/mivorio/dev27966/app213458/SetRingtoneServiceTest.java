/*
 * Starts SetRingtoneService with the extras the screens send, then checks which of its two
 * broadcasts it ends with and what the MediaStore serves as the default sound. The cases are an
 * asset, a file downloaded from a local MediaServer, a cached file whose server no longer listens,
 * and two items that cannot be copied. set() clears the recorder before each run, so the first
 * recorded action is that run's result.
 */
package com.mivorio.dev27966.app213458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.mivorio.dev27966.app213458.media.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private MediaServer server;
    private Context context;
    private BroadcastRecorder recorder;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer(0).start();
        context = RuntimeEnvironment.getApplication();
        recorder = new BroadcastRecorder(context, SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the service with the intent the screens send and returns the broadcast it ends with. */
    private String set(AudioItem item, String folder, int type) throws InterruptedException {
        recorder.received.clear();
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // A new service for each call, with start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits up to 1000 × 10 ms for an action nobody sends, which just lets time pass until any
        // broadcast arrives.
        for (int i = 0; i < 1000 && recorder.received.isEmpty(); i++) {
            recorder.await("none", 10);
        }
        // If no broadcast came, the list is empty and get(0) throws.
        return recorder.actions().get(0);
    }

    /** The length of the default sound of that type, read back through the MediaStore. */
    private long defaultSoundLength(int type) throws Exception {
        // The default URI the service set for this type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertNotNull(uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            long length = 0;
            // Counts the bytes one at a time; the total is compared with the length of the source.
            while (in.read() != -1) {
                length++;
            }
            return length;
        }
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws Exception {
        AudioItem clip = new AudioItem("clip_1.wav", AudioItem.Source.ASSET, "Clip", null);
        // The same clip is set as ringtone, notification and alarm in turn.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE,
                RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(clip, "Audio20644", type));
            assertEquals(16044, defaultSoundLength(type));
        }
    }

    @Test
    public void remoteFileIsDownloadedAndSet() throws Exception {
        AudioItem remote = new AudioItem(server.url("/Audio20644/remote.wav"),
                AudioItem.Source.FILE, "Remote", null);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET,
                set(remote, "Audio20644", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(44 + 2 * 2 * 8000, defaultSoundLength(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadedFileIsTakenFromTheCache() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        // Binding a socket and closing it gives a port where nothing listens, so any download from
        // url fails.
        closed.close();
        String url = "http://localhost:" + closed.getLocalPort() + "/gone.wav";
        File file = new File(context.getCacheDir(), "gone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000]);
        }
        // A cache map that marks url as cached at the local 1000-byte file, put under the registry
        // name ScreenHost also resets.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        cache.setPath(url, file.getPath());
        cache.setCached(url, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            // No folder is sent here.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(new AudioItem(url,
                    AudioItem.Source.FILE, "Gone", null), null, RingtoneManager.TYPE_RINGTONE));
            // Reading back 1000 bytes shows the cached file was used, since url itself cannot be
            // fetched.
            assertEquals(1000, defaultSoundLength(RingtoneManager.TYPE_RINGTONE));
        } finally {
            // Clears the static registry so later tests do not see this map.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void trackThatCannotBeCopiedEndsInError() throws Exception {
        // Two items the service fails to copy: an asset name with no such asset, and a URL at
        // /index.html on the server.
        AudioItem missing = new AudioItem("missing.wav", AudioItem.Source.ASSET, "Missing", null);
        AudioItem page = new AudioItem(server.url("/index.html"), AudioItem.Source.FILE, "Page", null);

        assertEquals(SetRingtoneService.BROADCAST_ERROR,
                set(missing, "Audio20644", RingtoneManager.TYPE_ALARM));
        assertEquals(SetRingtoneService.BROADCAST_ERROR,
                set(page, "Audio20644", RingtoneManager.TYPE_ALARM));
        // Neither failure leaves an alarm default set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
