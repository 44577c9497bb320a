package com.wellavio.today.api;

import android.content.Context;

import com.wellavio.today.model.Status;

import java.util.List;

public class DropboxStatusApi {
    public static String buildAuthUrl() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static List<Status> getPhotos(Context context) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
