/*
 * Static checks: whether external storage is mounted read-write, and whether a string is null or
 * zero-length.
 */
package com.jalvirex.adf.tools;

import android.os.Environment;

public class Utilities {

    /**
     * 是否有可读写的SD卡
     */
    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEmptyAsString(String str) {
        return str == null || str.length() == 0;
    }
}
