package com.zendavo.retailcashier.util;

import android.util.Log;

/**
 * Info logging used for messages that carry whole orders and lists as JSON.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
