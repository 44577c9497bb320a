/*
 * Signs the user in to OneDrive and turns their photos into statuses. buildAuthUrl opens the
 * sign-in, and getUser turns the returned code into tokens. On each call, getPhotos first
 * refreshes the tokens, then walks the delta listing page by page from the link saved in
 * ConfigManager. It saves the next link only after every page was read. requestToken and request
 * are the shared helpers for the token endpoint and for JSON replies. The refreshed user and the
 * delta link are the state kept across calls, both in ConfigManager.
 */
package com.wellavio.today.api;

import android.content.Context;
import android.net.Uri;

import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.OneDriveUser;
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
 * OneDrive sign-in (Microsoft's OAuth 2.0 code flow) and the user's photos from Microsoft Graph,
 * as source 9 statuses. Both addresses take their scheme and host from today.onedrive.url when
 * it is set.
 */
public class OneDriveStatusApi {
    /**
     * Sent both in the sign-in address and in the code exchange; OAuth requires the two to match.
     */
    public static final String REDIRECT_URL = "https://login.microsoftonline.com/common/oauth2/nativeclient";
    private static final String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
    /**
     * ConfigManager key of the link to start the next listing from; until it is set, the full
     * listing is used.
     */
    private static final String PREF_KEY_DELTA_LINK = "pref_key_one_drive_delta_link";

    private static String getLoginUrl() {
        // The property replaces only the scheme and host; the path is appended either way.
        return System.getProperty("today.onedrive.url", "https://login.microsoftonline.com") + "/common/oauth2/v2.0/";
    }

    public static String buildAuthUrl() {
        // offline_access is the scope that makes the token reply carry a refresh token, which
        // requestToken requires.
        return getLoginUrl() + "authorize?client_id=" + CLIENT_ID + "&response_type=code&redirect_uri="
                + Uri.encode(REDIRECT_URL) + "&scope=" + Uri.encode("offline_access Files.Read");
    }

    /**
     * Trades the sign-in code for the user's tokens; null when the code is refused.
     */
    public static OneDriveUser getUser(String code) {
        return requestToken("grant_type=authorization_code&redirect_uri=" + Uri.encode(REDIRECT_URL)
                + "&code=" + Uri.encode(code));
    }

    /**
     * The photos added to the drive since the last call, all of them on the first. The access
     * token lasts an hour, so a new one is asked for with the refresh token first. On an error
     * the list is empty and the next call asks again from the same point.
     */
    public static List<Status> getPhotos(Context context) {
        List<Status> statuses = new ArrayList<Status>();
        ConfigManager config = ConfigManager.getInstance(context);
        // Runs before any listing, so a refresh token that is no longer accepted ends the call
        // with an empty list and leaves the stored user and delta link as they were.
        OneDriveUser user = requestToken("grant_type=refresh_token&refresh_token="
                + Uri.encode(config.getOneDriveUser().refreshToken));
        if (user == null) {
            return statuses;
        }
        // The reply holds a new refresh token too, so it is stored at once, and it stays stored
        // even if the listing then fails.
        config.setOneDriveUser(user);
        // Graph's delta listing walks the whole drive in pages, then gives a link for what changes
        // after it.
        String url = config.getValue(PREF_KEY_DELTA_LINK,
                System.getProperty("today.onedrive.url", "https://graph.microsoft.com") + "/v1.0/me/drive/root/delta");
        // Updated from every page, so after the loop it holds the value from the last page read.
        String deltaLink = null;
        // takenDateTime is read as UTC; the pattern stops at seconds, and parse ignores any text
        // after that, such as a trailing Z.
        SimpleDateFormat takenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        takenFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            while (url != null) {
                JSONObject page = request(url, user.accessToken, null);
                JSONArray items = page.getJSONArray("value");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject photo = item.optJSONObject("photo");
                    // Only items with a photo facet and a taken time become statuses; folders,
                    // other files and photos without that time are skipped.
                    if (photo != null && photo.has("takenDateTime")) {
                        String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(
                                takenFormat.parse(photo.getString("takenDateTime")).getTime());
                        // A missing image facet throws and fails the whole run; a missing width or
                        // height becomes 0.
                        JSONObject image = item.getJSONObject("image");
                        // The file name becomes the status text, and the download address goes
                        // into ImageData; a missing download address throws.
                        statuses.add(new Status(dateTime[0], dateTime[1], item.getString("name"),
                                new ImageData(item.getString("@microsoft.graph.downloadUrl"),
                                        image.optInt("width"), image.optInt("height")),
                                Status.SOURCE_ONE_DRIVE));
                    }
                }
                deltaLink = page.optString("@odata.deltaLink", null);
                // A missing next link gives null, which ends the loop after this page.
                url = page.optString("@odata.nextLink", null);
            }
        } catch (Exception e) {
            // Statuses from pages already read are thrown away with the rest, and the saved link
            // is not moved.
            return new ArrayList<Status>();
        }
        // Reached only when the loop ends without an error, so the saved link always comes from a
        // completed walk.
        config.setValue(PREF_KEY_DELTA_LINK, deltaLink);
        return statuses;
    }

    /**
     * Shared by the code and refresh grants, with the client id put in front of either. Both
     * tokens must be in the reply, or the result is null, so a reply without a refresh token
     * counts as a failure.
     */
    private static OneDriveUser requestToken(String grant) {
        try {
            JSONObject json = request(getLoginUrl() + "token", null, "client_id=" + CLIENT_ID + "&" + grant);
            OneDriveUser user = new OneDriveUser();
            user.accessToken = json.getString("access_token");
            user.refreshToken = json.getString("refresh_token");
            return user;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A GET, or a form POST when form is given. An HTTP error throws.
     */
    private static JSONObject request(String url, String accessToken, String form) throws Exception {
        // The bearer header is added only when a token is given, so token requests go without one.
        return new JSONObject(HttpUtils.request(url, accessToken == null ? null : "Bearer " + accessToken,
                "application/x-www-form-urlencoded", form));
    }
}
