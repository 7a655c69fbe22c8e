/*
 * Tells whether external storage can be written; only the MEDIA_MOUNTED state counts, so a
 * read-only mount or any other state gives false.
 */
package com.taldeza.musicloaderomega.utils;

import android.os.Environment;

public class StorageHelper {

    /**
     * True when the external storage is mounted with write access.
     */
    public boolean isExternalStorageAvailableAndWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
