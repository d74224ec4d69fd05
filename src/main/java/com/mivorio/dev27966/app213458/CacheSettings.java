package com.mivorio.dev27966.app213458;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its downloads. The files go to the app's folder on the external
 * storage, which needs no Context to find.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether the external storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The absolute path of the folder that holds the downloaded files. */
    public static String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev27966.app213458/cache").getAbsolutePath(); // $NON-NLS$
    }
}
