package com.mivorio.dev27966.app213458;

/** Receives the result of an AssetInfoTask or a RemoteTrackInfoTask, on the main thread. */
public interface TrackInfoCallback {
    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
