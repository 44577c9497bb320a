package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isSessionValid() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
