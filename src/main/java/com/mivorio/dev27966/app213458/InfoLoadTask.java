package com.mivorio.dev27966.app213458;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks (MetadataFetchTask, AssetInfoTask, RemoteTrackInfoTask).
 * A screen keeps whichever one runs in a single field, so that cancelling the progress dialog or
 * destroying the screen can cancel it. A cancelled task calls back nothing.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
