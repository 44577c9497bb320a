package com.wellavio.today.logic;

import android.content.Context;

public class PhotosNotificationScheduler {
    public static PhotosNotificationScheduler getInstance(Context context) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void schedule() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
