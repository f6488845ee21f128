/*
 * Checks whether external storage is mounted for reading and writing, by comparing the current
 * storage state string.
 */
package com.mivorio.dev459376.app963635;

import android.os.Environment;

public class StorageUtil {
    /**
     * True when the external storage is mounted for writing.
     */
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
