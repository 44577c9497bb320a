/*
 * Talks to Dropbox API v2 through HttpUtils. buildAuthUrl gives the sign-in page, whose redirect
 * carries the token. getPhotos reads the folder listing from the stored cursor page by page, keeps
 * only photos through toStatus and stores the final cursor in ConfigManager. Every host goes
 * through getUrl, so the system property today.dropbox.url can point all requests at one other
 * base.
 */
package com.wellavio.today.api;

import android.content.Context;
import android.net.Uri;

import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.HttpUtils;
import com.wellavio.today.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dropbox API v2: token-flow sign-in, and the photos added to the user's Dropbox since the last
 * look, as source 7 statuses.
 */
public class DropboxStatusApi {
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    // DropboxLoginActivity cuts the token from the first "=" of this redirect to the next "&".
    private static final String REDIRECT_URI = "https://today.example/";

    private static String getUrl(String host, String path) {
        return System.getProperty("today.dropbox.url", "https://" + host) + path;
    }

    public static String buildAuthUrl() {
        // response_type=token asks for the token itself in the redirect, so no code exchange
        // follows.
        return getUrl("www.dropbox.com", "/oauth2/authorize") + "?response_type=token&client_id="
                + APP_KEY + "&redirect_uri=" + Uri.encode(REDIRECT_URI);
    }

    /**
     * Lists what changed in the whole Dropbox since the stored cursor (everything on the first
     * call) and keeps the new cursor, so each photo is given once. Photos count by when they were
     * taken. Runs synchronously; an empty list, and the cursor kept, when a request fails.
     */
    public static List<Status> getPhotos(Context context) {
        ConfigManager config = ConfigManager.getInstance(context);
        String token = config.getDropboxToken();
        List<Status> statuses = new ArrayList<Status>();
        try {
            String cursor = config.getDropboxCursor();
            // An empty cursor means nothing has been read yet, so the first request lists from the
            // root, recursively and with media info.
            String path = cursor.isEmpty() ? "/2/files/list_folder" : "/2/files/list_folder/continue";
            JSONObject request = cursor.isEmpty()
                    ? new JSONObject().put("path", "").put("recursive", true).put("include_media_info", true)
                    : new JSONObject().put("cursor", cursor);
            JSONObject result;
            do {
                result = new JSONObject(HttpUtils.request(getUrl("api.dropboxapi.com", path),
                        "Bearer " + token, "application/json", request.toString()));
                JSONArray entries = result.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    Status status = toStatus(entries.getJSONObject(i), token);
                    if (status != null) {
                        statuses.add(status);
                    }
                }
                // After the first page the continue endpoint is used with that page's cursor,
                // until has_more is false.
                path = "/2/files/list_folder/continue";
                request = new JSONObject().put("cursor", result.getString("cursor"));
            } while (result.getBoolean("has_more"));
            // The cursor is saved only after every page has succeeded. If a later page fails, the
            // photos from earlier pages are not kept and come back on the next call.
            config.setDropboxCursor(result.getString("cursor"));
        } catch (Exception e) {
            return new ArrayList<Status>();
        }
        return statuses;
    }

    /**
     * A photo with its time taken, or null for any other entry. The image address is the
     * photo's thumbnail, authorized by the token in the address.
     */
    private static Status toStatus(JSONObject entry, String token) throws Exception {
        JSONObject mediaInfo = entry.optJSONObject("media_info");
        JSONObject metadata = mediaInfo == null ? null : mediaInfo.optJSONObject("metadata");
        if (metadata == null || !"photo".equals(metadata.optString(".tag")) || !metadata.has("time_taken")) {
            return null;
        }
        // The trailing Z is matched as a literal, so the UTC zone comes from setTimeZone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(
                format.parse(metadata.getString("time_taken")).getTime());
        // The entry id names the file, and w1024h768 is the thumbnail size that is asked for.
        String arg = new JSONObject().put("path", entry.getString("id")).put("size", "w1024h768").toString();
        String image = getUrl("content.dropboxapi.com", "/2/files/get_thumbnail") + "?authorization="
                + Uri.encode("Bearer " + token) + "&arg=" + Uri.encode(arg);
        // The status keeps the photo's own dimensions rather than the thumbnail's, and an empty
        // message.
        JSONObject dimensions = metadata.getJSONObject("dimensions");
        return new Status(dateTime[0], dateTime[1], "", new ImageData(image,
                dimensions.getInt("width"), dimensions.getInt("height")), Status.SOURCE_DROPBOX);
    }
}
