/*
 * Sends one account's source, tokens and user id, with the push registration id, to the app's
 * server in a single form POST on the calling thread.
 */
package com.wellavio.today.api;

import android.net.Uri;

import com.wellavio.today.util.HttpUtils;

import java.io.IOException;

/**
 * The app's own server: it keeps which accounts a push registration id belongs to.
 */
public class TodayApi {
    private static String getBaseUrl() {
        // today.today.url replaces the host; it is read on every call.
        return System.getProperty("today.today.url", "https://api.today.example");
    }

    /**
     * Synchronous; true only when the server took the registration.
     */
    public static boolean registerUser(int source, String umengAccount, String accessToken,
            String accessTokenSecret, String userId) {
        // Uri.Builder encodes each value, and the encoded query becomes the form body, so token
        // characters stay within their own field.
        String form = new Uri.Builder()
                .appendQueryParameter("source", String.valueOf(source))
                .appendQueryParameter("umeng_id", umengAccount)
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("access_token_secret", accessTokenSecret)
                .appendQueryParameter("user_id", userId)
                .build().getEncodedQuery();
        try {
            // The reply body is ignored. Only IOException is caught, so any other exception from
            // the request reaches the caller.
            HttpUtils.request(getBaseUrl() + "/user/register", null, "application/x-www-form-urlencoded", form);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
