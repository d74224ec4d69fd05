/*
 * An in-memory track list for one screen, with navigation and persistence. PlaylistExpander
 * collects tracks from parallel string arrays, fetching remote M3U lists and putting their entries
 * in place when asked. Its build() copies them into a new Playlist whose folder comes from the
 * owning class name. previous and advance then move the current index according to the repeat
 * mode. PlaylistLoader writes the playlist with toJson through a temporary file and restores it
 * with fromJson, and both helpers expose volatile flags so the main thread can cancel or watch
 * work running on another thread.
 */
package com.mivorio.dev27966.app213458;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one screen with a current index and the repeat and shuffle modes. A
 * {@link PlaylistExpander} builds it from the screen's resource arrays, and a
 * {@link PlaylistLoader} reads and writes it as the JSON playlist file in the app's files dir.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    /**
     * Stored by name in the playlist file and read back with valueOf, so a renamed constant makes
     * older files fail to load.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Saved and restored with the playlist; previous and advance here always move in list order,
     * whatever its value.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the playlist moves on: the user asked for it, or the current track ended. */
    public enum AdvanceTrigger {
        MANUAL, AUTO
    }

    /** How a playlist came about; the screens build theirs by hand from their arrays. */
    public enum PlaylistOrigin {
        MANUAL
    }

    /** Identity of the logical playlist: the class name of the screen that owns it. */
    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String album;
    public String genre;
    public String protocol;
    /** The assets folder that asset tracks are relative to; null or "" for the assets root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Index of the current track, -1 for none. */
    public int currentIndex = -1;
    /**
     * Filled only by build and fromJson; nothing in the class removes or reorders tracks, so
     * indices keep their meaning for the playlist's life.
     */
    private final List<AudioItem> items = new ArrayList<>();

    private Playlist() {
    }

    /**
     * True when the log level set on the device for this tag is DEBUG or lower.
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** True when the arrays hold a remote list, which only the playlist manager can expand. */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Walks only as far as the shorter array, and a PLAYLIST entry with an empty file name is
        // not counted: with a PLAYLIST type in second place but files {"a.mp3", ""}, the result is
        // false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Same logical playlist (same id), whatever its tracks; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same logical playlist with the same tracks in the same order. */
    public boolean matches(Playlist other) {
        // Checks identity and length first, then compares tracks pairwise with isSameAs, so the
        // same tracks in another order do not match.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        // With three tracks, setCurrentIndex(3) and setCurrentIndex(-5) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The validity check means -1 is never current, although currentIndex may hold it.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return item != null ? indexOfUrl(item.url) : -1;
    }

    public int indexOfUrl(String url) {
        // Returns the first match, so of two tracks with the same URL the later one is never
        // found; a null URL gives -1.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track; before the first it wraps to the last when repeating all tracks. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From index 0, or from -1 when nothing is current, it goes to the last track under
        // ALL_TRACKS and to 0 otherwise: five tracks at 0 end at 4 with ALL_TRACKS and stay at 0
        // with OFF.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the next track. When a track ends (AUTO) and one track repeats, it stays; past the
     * last track it wraps only when repeating all tracks.
     *
     * @return false when there is no next track, the index is then unchanged.
     */
    public boolean advance(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an ended track with a valid current index repeats. A manual skip under ONE_TRACK
        // moves on as if repeat were off, and with no current track, AUTO starts at 0.
        if (trigger == AdvanceTrigger.AUTO && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this starts at track 0. With three tracks at index 2, OFF and ONE_TRACK return
        // false and keep 2, while ALL_TRACKS wraps to 0.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * On Android, putting a null value removes the key, so unset fields are left out of the file
     * and fromJson reads them back as null through its optString fallbacks.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("description", description);
        json.put("link", link);
        json.put("album", album);
        json.put("genre", genre);
        json.put("protocol", protocol);
        json.put("folder", folder);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * The mode fields, currentIndex and tracks must be present. A missing one throws JSONException
     * and an unknown mode name throws IllegalArgumentException, which load turns into an
     * IOException. currentIndex is taken as stored.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.description = json.optString("description", null);
        playlist.link = json.optString("link", null);
        playlist.album = json.optString("album", null);
        playlist.genre = json.optString("genre", null);
        playlist.protocol = json.optString("protocol", null);
        playlist.folder = json.optString("folder", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        return playlist;
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types
     * ("asset", "file", "stream", "playlist"). {@link #expand} runs on a worker thread and replaces
     * each "playlist" entry by the tracks of the M3U list it names; {@link #cancel} may come from
     * the main thread.
     */
    public static class PlaylistExpander {
        /**
         * Applies in milliseconds to both connecting to and reading each M3U list.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String album;
        public String genre;
        public String protocol;
        /** The screen's key for its playlist, e.g. "Audio20644/playlist_0". */
        public String cacheKey;
        /**
         * cacheKey and origin stay with the expander; build copies neither into the Playlist.
         */
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because addTracks writes these on the worker while isPending, isRunning and
         * isCancelled may be read from the main thread.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /** The list being fetched, so that cancel can break off a read that blocks. */
        private volatile HttpURLConnection connection;

        /** An expander for the playlist of the given screen. */
        public PlaylistExpander(Context context) {
            // Uses the screen's fully qualified class name as the id, which build cuts down to the
            // assets folder name; the title stays null.
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the arrays as they are, without fetching anything. */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes,
                                           int descriptionsRes, int typesRes) {
            // A PLAYLIST entry stays a single item pointing at the list itself; titles,
            // descriptions and types need at least as many entries as files.
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes),
                    false);
        }

        /**
         * Adds the tracks, putting the entries of each remote list in its place. A list that
         * can't be fetched is left out and the rest stays. Blocks while fetching.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            return addTracks(files, titles, descriptions, types, true);
        }

        private PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                           String[] types, boolean expand) {
            // Set before the loop, while finished is set after it even when cancelled, so
            // isRunning is true only while tracks are being added. Calling again appends to the
            // tracks already collected.
            started = true;
            // Cancellation is checked before each entry, so tracks added before a cancel are still
            // in a later build.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                if (expand && source == AudioItem.Source.PLAYLIST) {
                    items.addAll(fetchList(files[i], titles[i], descriptions[i]));
                } else {
                    items.add(new AudioItem(files[i], source, titles[i], descriptions[i]));
                }
            }
            finished = true;
            return this;
        }

        /** The entries of an M3U list as remote files; none when it can't be fetched. */
        private List<AudioItem> fetchList(String listUrl, String title, String description) {
            List<AudioItem> entries = new ArrayList<>();
            HttpURLConnection conn = null;
            try {
                URL base = new URL(listUrl);
                conn = (HttpURLConnection) base.openConnection();
                // Published before the request is sent, so a cancel from another thread can
                // disconnect even a connect that blocks.
                connection = conn;
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 yields an empty list, and a cancel that came first
                // skips the request altogether.
                if (cancelled || conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return entries;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" names the next entry "Artist - Song"; without a
                    // comma the name is dropped and the given title is used.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new AudioItem(new URL(base, line).toString(), AudioItem.Source.FILE,
                                entryTitle != null ? entryTitle : title, description));
                        // A name applies to one entry only, so an entry without its own #EXTINF
                        // takes the given title.
                        entryTitle = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any failure, including a malformed entry or a disconnect by cancel, drops the
                // whole list; a cancel noticed by the loop condition instead keeps the entries
                // read so far.
                entries.clear();
            } finally {
                // Cleared so that a later cancel does not disconnect a connection this method is
                // done with.
                connection = null;
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return entries;
        }

        /**
         * Copies the collected list into a new Playlist, so adding to the expander afterwards does
         * not change playlists built earlier; the AudioItem objects themselves are shared.
         * currentIndex starts at -1.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            playlist.protocol = protocol;
            // Each screen keeps its clips in an assets folder named after it, e.g. Audio20644.
            playlist.folder = id != null ? id.substring(id.lastIndexOf('.') + 1) : null;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            // Pending until addTracks runs; a cancel before that leaves the expander neither
            // pending nor running.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the expansion, also in the middle of a fetch; safe from any thread. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, because fetchList may clear the field between the null check
            // and the disconnect.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir, with the save time as
     * "timestamp". Used on a manager's worker thread; {@link #cancelState} may be set from the
     * main thread.
     */
    public static class PlaylistLoader {
        public enum CancelState {
            NONE, CANCELLED
        }

        /**
         * Only load looks at it; save runs to the end whatever its value.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * The playlist to save, or the one read by load; null for a reading loader until a load
         * completes.
         */
        private Playlist playlist;
        /**
         * Volatile so another thread can poll progress. failed is never reset, so once one
         * operation has failed, the loader reports a failure for good.
         */
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        /** A loader that reads a playlist. */
        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file and its save time, unless cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a playlist
         */
        public void load(Context context, String fileName) throws IOException {
            loading = true;
            // getFileStreamPath resolves the name inside the app's files dir; a missing file
            // throws FileNotFoundException, an IOException, which marks the loader failed.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops the reading between buffers and skips the parsing, so playlist
                // and timestamp keep their old values and no exception is thrown.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    // A file without a timestamp throws JSONException and is reported as not a
                    // playlist.
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Not a playlist file: " + fileName, e);
            } finally {
                loading = false;
            }
        }

        /** The playlist that {@link #load} read. */
        public Playlist getPlaylist(Context context) {
            // Null until a load has parsed a file, for a loader made without a playlist.
            return playlist;
        }

        /** Writes the playlist with the current time, through a temporary file. */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            // Needs the playlist given to the constructor. The JSON goes to a ".tmp" sibling first
            // and is renamed over the file, so an interrupted write leaves the previous save in
            // place.
            File file = context.getFileStreamPath(fileName);
            File temp = new File(file.getPath() + ".tmp");
            try {
                long now = System.currentTimeMillis();
                JSONObject json = playlist.toJson();
                json.put("timestamp", now);
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                // Set only after the rename succeeded, so a failed save keeps the previous value.
                timestamp = now;
            } catch (IOException e) {
                failed = true;
                // Removes a half-written temp file; the saved file itself is left untouched.
                temp.delete();
                throw e;
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
