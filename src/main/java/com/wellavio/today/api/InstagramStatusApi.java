/*
 * Handles Instagram sign-in and reading the user's media as statuses. buildAuthUrl gives the
 * sign-in page, and getUser trades the code from the redirect for an InstagramUser.
 * getStatusByDates uses that user's id and token to ask for media one date at a time, and toStatus
 * turns each item into a Status. Every address starts from getBaseUrl, so the today.instagram.url
 * system property moves all calls to another host. Nothing is kept between calls: the caller holds
 * the user.
 */
package com.wellavio.today.api;

import android.net.Uri;

import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.InstagramUser;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.HttpUtils;
import com.wellavio.today.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Instagram's API: sign-in with a code that is exchanged for the user's access token, and the
 * user's media of given dates as source 5 statuses.
 */
public class InstagramStatusApi {
    private static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
    // InstagramLoginActivity takes a URL starting with this as the redirect, and what follows its
    // first "=" as the code, so the code must be the redirect's first parameter.
    private static final String REDIRECT_URI = "http://today.example";

    /**
     * Read on every call rather than cached, so a property set while the app runs applies to the
     * next request.
     */
    private static String getBaseUrl() {
        return System.getProperty("today.instagram.url", "https://api.instagram.com");
    }

    public static String buildAuthUrl() {
        // The redirect address is percent-encoded so its colon and slashes stay inside the one
        // query parameter.
        return getBaseUrl() + "/oauth/authorize/?client_id=" + CLIENT_ID
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=code";
    }

    /**
     * Exchanges the code of the redirect for the user's access token and id; null when the
     * service refuses it or cannot be reached.
     */
    public static InstagramUser getUser(String requestToken) {
        try {
            // The code is encoded too, so an & or = inside it cannot split the form into extra
            // fields.
            String body = "client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET
                    + "&grant_type=authorization_code&redirect_uri=" + Uri.encode(REDIRECT_URI)
                    + "&code=" + Uri.encode(requestToken);
            // A body is passed, so this goes out as a form POST; the same call with a null body
            // below is a GET.
            JSONObject result = new JSONObject(HttpUtils.request(getBaseUrl() + "/oauth/access_token",
                    null, "application/x-www-form-urlencoded", body));
            InstagramUser user = new InstagramUser();
            // getString throws when a field is missing, so a reply without the token or the nested
            // user id ends in the catch and never yields a half-filled user.
            user.accessToken = result.getString("access_token");
            user.userId = result.getJSONObject("user").getString("id");
            return user;
        } catch (Exception e) {
            // Network, HTTP and JSON failures all end here, so callers cannot tell a refused code
            // from an unreachable host.
            return null;
        }
    }

    /**
     * The user's photos and videos created on the given dates (local days). Runs synchronously;
     * an empty list when any request fails.
     */
    public static List<Status> getStatusByDates(String[] dates, InstagramUser user) {
        List<Status> statuses = new ArrayList<Status>();
        try {
            for (String date : dates) {
                // The range is in milliseconds, but the API takes seconds, so both ends are
                // divided by 1000; for example, 1700000000999 becomes 1700000000, with the
                // remainder dropped.
                long[] range = TimeUtils.fbFormatDateToUnixTimeRangeInMillis(date);
                String url = getBaseUrl() + "/v1/users/" + user.userId + "/media/recent/?access_token="
                        + Uri.encode(user.accessToken) + "&min_timestamp=" + range[0] / 1000
                        + "&max_timestamp=" + range[1] / 1000;
                JSONArray media = new JSONObject(HttpUtils.request(url, null, null, null)).getJSONArray("data");
                for (int i = 0; i < media.length(); i++) {
                    statuses.add(toStatus(media.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            // All or nothing: a failure on a later date also drops the statuses already gathered
            // for earlier dates.
            return new ArrayList<Status>();
        }
        return statuses;
    }

    private static Status toStatus(JSONObject item) throws Exception {
        // created_time is in seconds, and times 1000 gives the milliseconds TimeUtils takes; the
        // result holds a date part and a time part.
        String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(item.getLong("created_time") * 1000);
        // The caption may be absent; optJSONObject then gives null, and the status text becomes an
        // empty string.
        JSONObject caption = item.optJSONObject("caption");
        // Read for every item, videos included, so an item without this block throws and fails the
        // whole request.
        JSONObject image = item.getJSONObject("images").getJSONObject("standard_resolution");
        // An empty string, not null, marks an item without a video; only items typed video get an
        // address.
        String video = "";
        if ("video".equals(item.optString("type"))) {
            video = item.getJSONObject("videos").getJSONObject("standard_resolution").getString("url");
        }
        return new Status(dateTime[0], dateTime[1], caption == null ? "" : caption.optString("text"),
                new ImageData(image.getString("url"), image.getInt("width"), image.getInt("height")),
                video, Status.SOURCE_INSTAGRAM);
    }
}
