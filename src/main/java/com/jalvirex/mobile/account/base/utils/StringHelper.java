/*
 * Delegates to Utilities: true for null or zero-length strings.
 */
package com.jalvirex.mobile.account.base.utils;

import com.jalvirex.adf.tools.Utilities;

public class StringHelper {

    public static boolean isEmpty(String str) {
        return Utilities.isEmptyAsString(str);
    }
}
