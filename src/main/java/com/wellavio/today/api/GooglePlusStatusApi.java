/*
 * Signs in to Google with OAuth 2.0 and reads the user's library through the Photos Library API,
 * under Google+ names. buildAuthUrl asks for a code with offline access, and getUser exchanges
 * that code for an access token and a refresh token. getPhotos later uses the refresh token to get
 * a fresh access token, reads every media page, keeps the photos and stores them through
 * StatusDao. Token requests and reads both go through request, and every host goes through url,
 * whose base the system property today.google.url can replace.
 */
package com.wellavio.today.api;

import android.content.Context;
import android.net.Uri;

import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.model.GooglePlusUser;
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
import java.util.concurrent.TimeUnit;

public class GooglePlusStatusApi {
    private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    private static final String REDIRECT_URI = "https://www.example.com/oauth2callback";
    private static final String SCOPE = "https://www.googleapis.com/auth/photoslibrary.readonly";

    private static String url(String host, String path) {
        return System.getProperty("today.google.url", "https://" + host) + path;
    }

    /**
     * The sign-in page; Google sends the user back to the redirect address with code= first.
     */
    public static String buildAuthUrl() {
        // access_type=offline together with prompt=consent makes Google return a refresh token on
        // every sign-in, which getUser requires.
        return url("accounts.google.com", "/o/oauth2/v2/auth") + "?client_id=" + CLIENT_ID
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=code"
                + "&access_type=offline&prompt=consent&scope=" + Uri.encode(SCOPE);
    }

    /**
     * Trades the code (as cut from the redirect address, still encoded) for the user's tokens;
     * null when Google refuses it.
     */
    public static GooglePlusUser getUser(String code) {
        try {
            // Decoding and then encoding normalises the code, so a code that is already encoded in
            // the address is not encoded twice.
            JSONObject json = requestToken("grant_type=authorization_code&code=" + Uri.encode(Uri.decode(code))
                    + "&redirect_uri=" + Uri.encode(REDIRECT_URI));
            GooglePlusUser user = new GooglePlusUser();
            user.accessToken = json.getString("access_token");
            // getString throws when no refresh token came back, so the sign-in counts as failed
            // and null is returned.
            user.refreshToken = json.getString("refresh_token");
            return user;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * While Google+ is connected, at most once an hour: refreshes the access token and stores the
     * user's photos as source-11 statuses, each with its file name as message, by which a photo
     * already stored is updated in place. Synchronized, so a second caller waits for a running
     * fetch and then finds it done.
     */
    public static synchronized void getPhotos(Context context) {
        ConfigManager cm = ConfigManager.getInstance(context);
        // For example, a call 40 minutes after the last successful fetch returns at once, while
        // one 60 minutes after fetches again.
        if (!cm.isGooglePlusLogin()
                || System.currentTimeMillis() - cm.getLastGooglePhotosRequestTime() < TimeUnit.HOURS.toMillis(1)) {
            return;
        }
        try {
            String accessToken = requestToken("grant_type=refresh_token&refresh_token="
                    + Uri.encode(cm.getGooglePlusRefreshToken())).getString("access_token");
            // The new access token is stored before any page is read, so it stays stored even if
            // reading fails later.
            cm.setGooglePlusToken(accessToken);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            List<Status> statuses = new ArrayList<Status>();
            // An empty pageToken asks for the first page. The loop ends when an answer has no
            // nextPageToken, since optString then gives an empty string.
            String pageToken = "";
            do {
                JSONObject page = request(url("photoslibrary.googleapis.com", "/v1/mediaItems?pageSize=100&pageToken="
                        + Uri.encode(pageToken)), null, accessToken);
                JSONArray items = page.optJSONArray("mediaItems");
                // A page without mediaItems adds nothing, but it can still carry the next token.
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject meta = item.getJSONObject("mediaMetadata");
                    // Videos have no photo entry in mediaMetadata, so they are skipped.
                    if (!meta.has("photo")) {
                        continue;
                    }
                    // Only the first 19 characters, up to the seconds, are parsed as UTC, which
                    // drops any fraction and the trailing Z.
                    long taken = format.parse(meta.getString("creationTime").substring(0, 19)).getTime();
                    String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(taken);
                    ImageData imageData = new ImageData(item.getString("baseUrl"), meta.getInt("width"), meta.getInt("height"));
                    statuses.add(new Status(dateTime[0], dateTime[1], item.getString("filename"), imageData, Status.SOURCE_GPLUS));
                }
                pageToken = page.optString("nextPageToken");
            } while (!pageToken.isEmpty());
            // All pages are stored together, and only after every page has been read.
            StatusDao.getInstance(context).insertStatusesIfNotExist(statuses);
            cm.setLastGooglePhotosRequestTime(System.currentTimeMillis());
        } catch (Exception e) {
            // Nothing is stored and the time is not saved, so the next resume tries again.
        }
    }

    private static JSONObject requestToken(String form) throws Exception {
        return request(url("oauth2.googleapis.com", "/token"), form + "&client_id=" + CLIENT_ID
                + "&client_secret=" + CLIENT_SECRET, null);
    }

    /**
     * A POST of the form when there is one, else a GET; the JSON answer.
     */
    private static JSONObject request(String address, String form, String accessToken) throws Exception {
        // Token requests pass no access token, and reads pass no form.
        return new JSONObject(HttpUtils.request(address, accessToken == null ? null : "Bearer " + accessToken,
                "application/x-www-form-urlencoded", form));
    }
}
