package com.ralreria.Jannine;

import android.os.Environment;

/**
 * Storage checks for the audio screens and the cache.
 */
public final class AudioFragment {
    private AudioFragment() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
