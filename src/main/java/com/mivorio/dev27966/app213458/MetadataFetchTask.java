/*
 * Looks up a stream's stats page in the background. doInBackground turns the stream URL into the
 * page URL, reads about 64 KB of it at most and parses it, recording any failure in the errorHtml
 * and errorCode fields instead of throwing. onPostExecute reads those fields on the main thread,
 * so the two halves share state through the task object.
 */
package com.mivorio.dev27966.app213458;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the SHOUTcast stats page 7.html next to a live stream's URL (for
 * http://host:port/stream that is http://host:port/7.html) on a worker thread. On the main thread
 * it then calls onError when the fetch failed and, in every case, onMetadata, so the screen's
 * progress dialog always closes: with the stats, or with TrackMetadata.empty() after an error.
 */
public class MetadataFetchTask extends InfoLoadTask<String, TrackMetadata> {

    public interface MetadataCallback {
        void onMetadata(TrackMetadata metadata);

        /**
         * errorCode -1: the answer was not a stats page, html is that answer; -2: no answer
         * (html is the reason); -3: a bad URL, html is that URL.
         */
        void onError(String html, int errorCode);
    }

    static final int ERROR_NOT_STATS = -1;
    static final int ERROR_NO_ANSWER = -2;
    static final int ERROR_BAD_URL = -3;

    private final MetadataCallback callback;
    private String errorHtml;
    private int errorCode;

    public MetadataFetchTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        URL statsUrl;
        try {
            statsUrl = new URL(new URL(urls[0]), "7.html");
        } catch (MalformedURLException e) {
            return fail(urls[0], ERROR_BAD_URL);
        }
        // Accepts http and https; any other scheme, such as file or ftp, is reported as a bad URL.
        if (!statsUrl.getProtocol().startsWith("http")) {
            return fail(urls[0], ERROR_BAD_URL);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast sends 7.html to browsers only; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // An answer with a code of 400 or more is still read, from the error stream, so its
            // body can be handed on with ERROR_NOT_STATS when it does not parse.
            String html = readText(connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream());
            TrackMetadata metadata = TrackMetadata.parse(html);
            return metadata != null ? metadata : fail(html, ERROR_NOT_STATS);
        } catch (IOException e) {
            return fail(e.toString(), ERROR_NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Stores the failure for onPostExecute and returns the empty metadata that onMetadata then
     * receives.
     */
    private TrackMetadata fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return TrackMetadata.empty();
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // a stats page is small; more than 64 KB is not one
            for (int n; out.size() < 65536 && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // errorCode stays 0 only when parsing succeeded, since every failure code is negative.
        if (errorCode != 0) {
            callback.onError(errorHtml, errorCode);
        }
        callback.onMetadata(metadata);
    }
}
