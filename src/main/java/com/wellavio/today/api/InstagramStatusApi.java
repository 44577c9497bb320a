package com.wellavio.today.api;

import com.wellavio.today.model.InstagramUser;

public class InstagramStatusApi {
    public static String buildAuthUrl() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static InstagramUser getUser(String requestToken) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
