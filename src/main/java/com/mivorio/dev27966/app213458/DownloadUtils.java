/*
 * Downloads one HTTP resource into a file. open connects and turns away non-2xx answers. download
 * then rejects listed content types, streams the body into a sibling ".part" file with progress
 * reports, and renames it onto the target only after the final report. reportProgress returning
 * true abandons the transfer and deletes the part file, and the connection is disconnected on
 * every exit.
 */
package com.mivorio.dev27966.app213458;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file, reporting progress to a listener that can stop the transfer. The
 * data goes to a temporary file that is renamed once complete, so an existing file is always a
 * complete download.
 */
public final class DownloadUtils {

    public interface ProgressListener {
        /** @return how many bytes to read between progress reports */
        int getChunkSize();

        /** @return true if the download should stop */
        boolean reportProgress(long totalRead);

        /**
         * Receives the Content-Length before any data is read; HttpURLConnection gives -1 when the
         * server sends no length.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * @return the file written, or null if the listener stopped the download
     * @throws IOException on a network error, a response that isn't 2xx, or a content type in
     *                     unacceptableMimeTypes
     */
    public static File download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters counts, ignoring case: "audio/mpeg;
                // charset=x" is compared as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType
                                + " from " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            File parent = toFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // Creates missing folders; a failure here shows up later, when the part file can't
                // be opened.
                parent.mkdirs();
            }
            File partFile = new File(toFile.getPath() + ".part");
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long totalRead = 0;
                // With a chunk size of 65536 and 8192-byte reads, the first report comes after the
                // eighth read; each next threshold is measured from the count actually reached.
                long nextReport = listener.getChunkSize();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    totalRead += read;
                    if (totalRead >= nextReport) {
                        if (listener.reportProgress(totalRead)) {
                            return null;
                        }
                        nextReport = totalRead + listener.getChunkSize();
                    }
                }
                // A final report always follows the loop, so the listener sees the full total even
                // when the last chunk was short, and it may still refuse the file.
                if (listener.reportProgress(totalRead)) {
                    return null;
                }
                complete = true;
            } finally {
                // Covers a stop by the listener as well as a read or write error, so no part file
                // is left behind; on success the file stays for the rename.
                if (!complete) {
                    partFile.delete();
                }
            }
            if (!partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + toFile);
            }
            return toFile;
        } finally {
            connection.disconnect();
        }
    }

    /** Connects and checks for a 2xx answer. */
    private static HttpURLConnection open(String fromUri, String acceptHeader)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // Reading the code sends the request; on a bad code the connection is closed here, since
        // the caller never receives it.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + fromUri);
        }
        return connection;
    }
}
