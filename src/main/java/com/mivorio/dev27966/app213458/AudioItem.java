/*
 * Holds one playlist track as eleven text fields and a Source. It moves between JSON for the
 * playlist file and a Parcel for intents and saved state. Both formats go through values() and
 * setValues, which rely on the same fixed field order as KEYS. Identity is the url alone.
 */
package com.mivorio.dev27966.app213458;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable (and not Serializable, which would make putExtra ambiguous),
 * since the screens keep it in their saved state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from: the track types of the resource arrays and the playlist file. */
    public enum Source {
        /** a file in the APK assets, relative to the playlist's folder */
        ASSET,
        /** a remote file, which can be downloaded */
        FILE,
        /** a live stream */
        STREAM,
        /** a remote M3U list, which PlaylistExpander.expand replaces by its entries */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /** The source for a track type such as "asset" (case does not matter). */
        static Source fromType(String type) {
            // The type is trimmed and upper-cased in Locale.US, so " asset" and "Asset" both give
            // ASSET whatever the device locale. An unknown type throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    /** The JSON keys of the text fields, in the order of {@link #values()}. */
    private static final String[] KEYS = {"url", "title", "description", "artist", "album", "year",
            "author", "link", "license", "composer", "instructor"};

    /**
     * Its url is null, so isSameAs is false against every item, even itself; areSame(EMPTY, EMPTY)
     * is still true through ==.
     */
    private static final AudioItem EMPTY = new AudioItem(null, Source.FILE, null, null);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String author;
    public String link;
    public String license;
    public String composer;
    public String instructor;
    public Source source;

    AudioItem(String url, Source source, String title, String description) {
        this.url = url;
        this.source = source;
        this.title = title;
        this.description = description;
    }

    /** The item that stands for "no item"; it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** True when the other item is the same track, i.e. has the same url. */
    public boolean isSameAs(AudioItem other) {
        // A null url never matches, so two items without urls are not the same.
        return other != null && url != null && url.equals(other.url);
    }

    /** True when the url is a network address that can be shared. */
    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Assets and remote files are played from start to end; streams and lists are not. */
    public boolean isPlayable() {
        return source == Source.ASSET || source == Source.FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    private String[] values() {
        return new String[]{url, title, description, artist, album, year, author, link, license,
                composer, instructor};
    }

    /**
     * Index i must match KEYS[i] and values()[i], so a new field has to be added at the same place
     * in all three.
     */
    private void setValues(String[] v) {
        url = v[0];
        title = v[1];
        description = v[2];
        artist = v[3];
        album = v[4];
        year = v[5];
        author = v[6];
        link = v[7];
        license = v[8];
        composer = v[9];
        instructor = v[10];
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", source.name().toLowerCase(Locale.US));
        String[] values = values();
        for (int i = 0; i < KEYS.length; i++) {
            // A null value leaves the key out, because JSONObject.put with null removes the
            // mapping.
            json.put(KEYS[i], values[i]);
        }
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(null, Source.fromType(json.getString("type")), null, null);
        String[] values = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            // isNull is true both for a missing key and for JSON null, so a field that toJson left
            // out reads back as null.
            values[i] = json.isNull(KEYS[i]) ? null : json.getString(KEYS[i]);
        }
        item.setValues(values);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The source goes first as its name, then the values array, and createFromParcel reads
        // them in that order. source must be set, because its name() is called here.
        out.writeString(source.name());
        out.writeStringArray(values());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(null, Source.valueOf(in.readString()), null, null);
            item.setValues(in.createStringArray());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
