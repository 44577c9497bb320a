package com.wellavio.today.util;

import twitter4j.auth.AccessToken;

public class TwitterUtil {
    public static TwitterUtil getInstance() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setTwitterFactory(AccessToken accessToken) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
