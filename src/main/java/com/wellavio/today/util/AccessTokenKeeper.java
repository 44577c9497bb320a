package com.wellavio.today.util;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class AccessTokenKeeper {
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
