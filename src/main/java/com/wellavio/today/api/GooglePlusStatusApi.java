package com.wellavio.today.api;

import android.content.Context;

import com.wellavio.today.model.GooglePlusUser;

public class GooglePlusStatusApi {
    public static String buildAuthUrl() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static GooglePlusUser getUser(String code) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void getPhotos(Context context) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
