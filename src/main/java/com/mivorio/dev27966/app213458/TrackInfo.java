/*
 * Reads a track's artist, album and year tags with the platform's MediaMetadataRetriever. read
 * opens the retriever on exactly one source, an asset descriptor if given and the URL otherwise,
 * and copies the three tags into a fresh TrackInfo. It always releases the retriever, and any
 * runtime failure while opening or reading becomes a null result.
 */
package com.mivorio.dev27966.app213458;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** The tags of a track file, as the track-info dialog shows them. Missing tags are null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of an asset (descriptor) or else of a URL. Null when the source could not be
     * read. Blocks, so it runs on the tasks' worker threads.
     */
    static TrackInfo read(AssetFileDescriptor descriptor, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (descriptor != null) {
                // An asset's descriptor can point into a larger file, so the offset and length
                // limit the read to that asset's bytes.
                retriever.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            } else {
                // Only the form with headers reads network URLs; the plain one takes file paths.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release runs on every path, and anything it throws is swallowed so it never replaces
            // the info or null already chosen.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing left to free
            }
        }
    }
}
