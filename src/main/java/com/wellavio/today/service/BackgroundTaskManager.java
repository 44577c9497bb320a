package com.wellavio.today.service;

import android.content.Context;

public class BackgroundTaskManager {
    public static BackgroundTaskManager getInstance(Context context) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void registerTask(BgTaskFactory.BackgroundTask task) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
