/*
 * Stand-in for Umeng's online parameters (com.umeng.onlineconfig), which no registry serves. The
 * parameters that Umeng's console would set are read from the Java system properties
 * today.online.<name>, where a test or the start sets them; an unset one is null.
 */
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {
    private static final OnlineConfigAgent sInstance = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return sInstance;
    }

    /**
     * The console's parameters are read on each call, so there is nothing to fetch here.
     */
    public void updateOnlineConfig(Context context) {
    }

    public String getConfigParams(Context context, String name) {
        return System.getProperty("today.online." + name);
    }
}
