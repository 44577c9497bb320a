/*
 * Reads Facebook data through the Graph API with the session's access token. getStatusByDates runs
 * readStatuses on a pool thread. readStatuses fetches the user's name and birthday first, then for
 * each date reads the posts, photos and videos edges; readEdge reads each edge page by page and
 * toStatus turns each item into a status. Everything goes into one list, which the callback
 * receives on the main thread. buildUrl builds every address, and the system property
 * today.facebook.url can replace its base.
 */
package com.wellavio.today.api;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.Session;
import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.HttpUtils;
import com.wellavio.today.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the user's Facebook posts, photos and videos of given dates from the Graph API, and the
 * user's name and birthday.
 */
public class FacebookStatusApi {
    private static final String TAG = "Today:D:FacebookStatusApi";
    private static final String POST_FIELDS = "message,created_time,type";
    private static final String PHOTO_FIELDS = "name,created_time,source,width,height";
    private static final String VIDEO_FIELDS = "description,created_time,source,picture";

    /**
     * Source-0 statuses of each date, and one source-8 status whose message is the user's name and
     * whose date is the MM/dd/yyyy birthday. A failed request ends the reading: the callback gets
     * what was read before it, on the main thread.
     */
    public static void getStatusByDates(final Session session, final String[] dates, final Callback callback) {
        // Inside the task, Status alone would name AsyncTask.Status.
        new AsyncTask<Void, Void, List<Status>>() {
            @Override
            protected List<com.wellavio.today.model.Status> doInBackground(Void... params) {
                return readStatuses(session.getAccessToken(), dates);
            }

            @Override
            protected void onPostExecute(List<com.wellavio.today.model.Status> statuses) {
                // The callback always gets a list, even after a failure, and it may then hold only
                // the birthday status or nothing at all.
                callback.onCompleted(statuses);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static List<Status> readStatuses(String token, String[] dates) {
        List<Status> statuses = new ArrayList<Status>();
        try {
            JSONObject me = get(buildUrl("me", "name,birthday", token));
            // The birthday status always comes first, with the name in its message field.
            // optString gives empty strings for missing fields.
            statuses.add(new Status(me.optString("birthday"), "", me.optString("name"), null, Status.SOURCE_BIRTHDAY));
            for (String date : dates) {
                // since and until take seconds, so the millisecond bounds are divided by 1000; for
                // example, 1000000000000 ms becomes 1000000000.
                long[] range = TimeUtils.fbFormatDateToUnixTimeRangeInMillis(date);
                String since = "&since=" + range[0] / 1000 + "&until=" + range[1] / 1000;
                readEdge("posts", POST_FIELDS, since, token, statuses);
                // type=uploaded limits the photos and videos to those the user uploaded.
                readEdge("photos", PHOTO_FIELDS, "&type=uploaded" + since, token, statuses);
                readEdge("videos", VIDEO_FIELDS, "&type=uploaded" + since, token, statuses);
            }
        } catch (Exception e) {
            Log.e(TAG, "Graph request failed", e);
        }
        return statuses;
    }

    private static String buildUrl(String edge, String fields, String token) {
        return System.getProperty("today.facebook.url", "https://graph.facebook.com") + "/v2.3/" + edge
                + "?fields=" + fields + "&access_token=" + token;
    }

    /**
     * Reads every page of one edge of the user, following paging.next.
     */
    private static void readEdge(String edge, String fields, String query, String token, List<Status> statuses)
            throws Exception {
        String url = buildUrl("me/" + edge, fields, token) + query;
        // paging.next is a full address that already holds the token and query, so it is loaded as
        // it is. A page without paging or next returns null from optString and ends the loop.
        while (url != null) {
            JSONObject page = get(url);
            JSONArray data = page.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                Status status = toStatus(edge, data.getJSONObject(i));
                if (status != null) {
                    statuses.add(status);
                }
            }
            JSONObject paging = page.optJSONObject("paging");
            url = paging == null ? null : paging.optString("next", null);
        }
    }

    /**
     * Photo and video posts are left out, as the photos and videos edges give them with their
     * media; so are posts without text.
     */
    private static Status toStatus(String edge, JSONObject item) throws Exception {
        // Graph times carry a numeric zone such as +0000, which Z parses, so the instant is exact
        // before TimeUtils formats it.
        SimpleDateFormat graphTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(
                graphTime.parse(item.getString("created_time")).getTime());
        if ("photos".equals(edge)) {
            ImageData image = new ImageData(item.getString("source"), item.getInt("width"), item.getInt("height"));
            return new Status(dateTime[0], dateTime[1], item.optString("name"), image, Status.SOURCE_FACEBOOK);
        }
        if ("videos".equals(edge)) {
            // A video's status keeps its picture as the preview and its source address as a
            // separate argument.
            return new Status(dateTime[0], dateTime[1], item.optString("description"),
                    new ImageData(item.optString("picture")), item.getString("source"), Status.SOURCE_FACEBOOK);
        }
        // A missing type gives an empty string, so the item counts as a text post.
        String type = item.optString("type");
        String message = item.optString("message");
        if ("photo".equals(type) || "video".equals(type) || message.isEmpty()) {
            return null;
        }
        return new Status(dateTime[0], dateTime[1], message, null, Status.SOURCE_FACEBOOK);
    }

    private static JSONObject get(String url) throws Exception {
        // No auth header is sent, because the token already travels in the address.
        return new JSONObject(HttpUtils.request(url, null, null, null));
    }

    public interface Callback {
        void onCompleted(List<Status> statuses);
    }
}
