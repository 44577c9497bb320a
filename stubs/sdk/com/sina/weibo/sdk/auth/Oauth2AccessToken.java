/*
 * Stands in for the Weibo SDK's Oauth2AccessToken: the access token of a Weibo sign-in and the
 * moment it expires.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String mToken;
    private final long mExpiresTime;

    public Oauth2AccessToken(String token, long expiresTime) {
        mToken = token;
        mExpiresTime = expiresTime;
    }

    /**
     * Reads access_token and expires_in (seconds from now) as the sign-in gives them.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        long expiresIn = Long.parseLong(values.getString("expires_in", "0"));
        return new Oauth2AccessToken(values.getString("access_token", ""),
                System.currentTimeMillis() + expiresIn * 1000);
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }
}
