/*
 * Stands in for the Weibo SDK's AuthInfo: the app key, redirect address and scope of a sign-in,
 * and the Weibo authorize address they make (host from today.weibo.url).
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.net.Uri;

public class AuthInfo {
    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    /**
     * The context is ignored, unlike the Weibo SDK, which reads the app's package name and
     * signature from it.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }

    public String getAuthorizeUrl() {
        return Uri.parse(System.getProperty("today.weibo.url", "https://api.weibo.com") + "/oauth2/authorize")
                .buildUpon()
                .appendQueryParameter("client_id", mAppKey)
                .appendQueryParameter("redirect_uri", mRedirectUrl)
                .appendQueryParameter("scope", mScope)
                .build().toString();
    }
}
