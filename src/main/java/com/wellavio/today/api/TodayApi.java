package com.wellavio.today.api;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's own server: it keeps which accounts a push registration id belongs to.
 */
public class TodayApi {
    private static String getBaseUrl() {
        return System.getProperty("today.today.url", "https://api.today.example");
    }

    /**
     * Synchronous; true only when the server took the registration.
     */
    public static boolean registerUser(int source, String umengAccount, String accessToken,
            String accessTokenSecret, String userId) {
        String form = new Uri.Builder()
                .appendQueryParameter("source", String.valueOf(source))
                .appendQueryParameter("umeng_id", umengAccount)
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("access_token_secret", accessTokenSecret)
                .appendQueryParameter("user_id", userId)
                .build().getEncodedQuery();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getBaseUrl() + "/user/register").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
