/*
 * Stand-in for Umeng's push tags (com.umeng.message), which no registry serves: the device's tags
 * are kept in the preferences file "umeng_push" under "tags".
 */
package com.umeng.message;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TagManager {
    private static final String KEY_TAGS = "tags";
    private final SharedPreferences mPrefs;

    TagManager(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * Tags are only stored locally and nothing is returned, whereas Umeng's TagManager sends them
     * to its server and returns a Result.
     */
    public synchronized void add(String... tags) throws Exception {
        Set<String> current = new HashSet<String>(mPrefs.getStringSet(KEY_TAGS, new HashSet<String>()));
        current.addAll(Arrays.asList(tags));
        mPrefs.edit().putStringSet(KEY_TAGS, current).commit();
    }

    public synchronized void delete(String... tags) throws Exception {
        Set<String> current = new HashSet<String>(mPrefs.getStringSet(KEY_TAGS, new HashSet<String>()));
        current.removeAll(Arrays.asList(tags));
        mPrefs.edit().putStringSet(KEY_TAGS, current).commit();
    }
}
