/*
 * Removes the given paths on an AsyncTask worker and hands one combined success flag to an
 * optional callback on the main thread.
 */
package com.mivorio.dev27966.app213458;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean ok);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; a path that
            // is already gone counts as a failure.
            ok &= new File(path).delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) {
            callback.onDeleted(ok);
        }
    }
}
