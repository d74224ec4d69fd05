/*
 * Takes one asset descriptor, reads its track tags with TrackInfo.read in doInBackground, closes
 * the descriptor and hands the TrackInfo to the callback in onPostExecute. A failed close is
 * ignored because the result is already in hand.
 */
package com.mivorio.dev27966.app213458;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track (from getAssets().openFd) on a worker thread and hands them to
 * the callback on the main thread. The descriptor is closed when done.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read and closed.
        TrackInfo info = TrackInfo.read(descriptors[0], null);
        try {
            descriptors[0].close();
        } catch (IOException ignored) {
            // the tags are read already
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
