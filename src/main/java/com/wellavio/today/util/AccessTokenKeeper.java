/*
 * Saves and loads the Weibo OAuth token and its expiry time in the private preferences file
 * weibo_access_token.
 */
package com.wellavio.today.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in a preferences file of its own.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "weibo_access_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
        // commit writes synchronously, so a read made right after this call sees the new token.
        editor.commit();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // When nothing has been stored, the token is built from an empty string and an expiry of
        // 0.
        return new Oauth2AccessToken(sp.getString(KEY_ACCESS_TOKEN, ""), sp.getLong(KEY_EXPIRES_TIME, 0));
    }
}
