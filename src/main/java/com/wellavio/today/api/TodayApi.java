package com.wellavio.today.api;

public class TodayApi {
    public static boolean registerUser(int source, String umengAccount, String accessToken,
            String accessTokenSecret, String userId) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
