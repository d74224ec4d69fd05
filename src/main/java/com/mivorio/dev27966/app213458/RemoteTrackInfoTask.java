/*
 * Passes one URL to TrackInfo.read in doInBackground and hands the result, unchanged and possibly
 * null, to the callback in onPostExecute.
 */
package com.mivorio.dev27966.app213458;

/**
 * Reads the tags of a remote track file from its URL on a worker thread and hands them to the
 * callback on the main thread.
 */
public class RemoteTrackInfoTask extends InfoLoadTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL is read; executing with no URL throws ArrayIndexOutOfBoundsException.
        return TrackInfo.read(null, urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
