/*
 * True only while external storage is mounted with read and write access.
 */
package com.calvotro.edsheeran;

import android.os.Environment;

public class Storage {

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
