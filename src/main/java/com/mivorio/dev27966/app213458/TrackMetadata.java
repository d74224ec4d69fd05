/*
 * Holds the listener stats and current song title from a streaming server's 7.html page. parse
 * cuts the text between the body tags into six integers and a title. empty() returns one shared
 * blank instance, with zero counts and an empty title, that callers can tell apart by reference.
 */
package com.mivorio.dev27966.app213458;

import java.util.Locale;

/**
 * The stats a SHOUTcast server gives for its live stream in the 7.html page, whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class TrackMetadata {
    /**
     * Built once at class load, so every call to empty() returns this same object.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    /** the server's status: non-zero while the stream's source is connected */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** in kbit/s */
    public int bitrate;
    private String description = "";

    /** The instance that stands for "no stats"; the screens compare it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song now playing; empty, never null, when there is none. */
    public String getDescription() {
        return description;
    }

    /** The stats in a 7.html page; null when the page is not of that shape. */
    static TrackMetadata parse(String html) {
        // The lowercased copy is used only to find the tags, so "<BODY>" matches too; the fields
        // are then cut from the original html at the same offsets.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The search for the end tag starts at the body tag, so a stray end tag before it is not
        // used; a missing start tag is rejected by the next test.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title comes last and may hold commas itself.
        String[] fields = html.substring(start + 6, end).split(",", 7);
        // Fewer than six commas means the page is not a stats page.
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Trimmed like the numbers, so spaces around the title are dropped.
        metadata.description = fields[6].trim();
        return metadata;
    }
}
