/*
 * Stand-in for Umeng's push SDK log (com.umeng.common.message), which no registry serves: it writes
 * to Android's log.
 */
package com.umeng.common.message;

public class Log {
    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
