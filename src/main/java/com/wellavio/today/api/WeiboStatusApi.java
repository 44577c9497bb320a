/*
 * Builds a Weibo user-timeline request from the token and optional paging bounds, and runs it on
 * the thread pool in RequestStatusesAsyncTask. The task parses the statuses array into statuses.
 * It reports through Callback with the page it was asked for and the ids of the reply's first and
 * last items, which the caller can send back as sinceId or maxId. Each call makes its own task, so
 * concurrent calls share no state.
 */
package com.wellavio.today.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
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
 * Reads the signed-in user's Weibo timeline, one page a call, as source 4 statuses.
 */
public class WeiboStatusApi {

    /**
     * A maxId, sinceId or page of 0 is not sent. The request runs off the main thread whichever
     * thread calls this, and the callback is called on the main thread.
     */
    public static void getStatuses(Context context, Oauth2AccessToken token, long maxId, long sinceId,
            int page, Callback callback) {
        // The property swaps only the host; the builder encodes the token as a query parameter.
        Uri.Builder builder = Uri.parse(System.getProperty("today.weibo.url", "https://api.weibo.com")
                + "/2/statuses/user_timeline.json").buildUpon()
                .appendQueryParameter("access_token", token.getToken());
        if (maxId != 0) {
            builder.appendQueryParameter("max_id", String.valueOf(maxId));
        }
        if (sinceId != 0) {
            builder.appendQueryParameter("since_id", String.valueOf(sinceId));
        }
        if (page != 0) {
            builder.appendQueryParameter("page", String.valueOf(page));
        }
        new RequestStatusesAsyncTask(page, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder.build().toString());
    }

    /**
     * onLoaded gets back the page number unchanged, along with the reply's first and last ids.
     */
    public interface Callback {
        void onLoaded(int page, long firstSinceId, long lastSinceId, List<Status> statuses);

        void onError();
    }

    // Status is written out in full here because AsyncTask.Status would shadow it
    private static class RequestStatusesAsyncTask extends AsyncTask<String, Void, List<com.wellavio.today.model.Status>> {
        private int mPage;
        private Callback mCallback;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it. Both
         * stay 0 for an empty page, a value getStatuses treats as not sent.
         */
        private long mFirstId;
        private long mLastId;

        RequestStatusesAsyncTask(int page, Callback callback) {
            mPage = page;
            mCallback = callback;
        }

        @Override
        protected List<com.wellavio.today.model.Status> doInBackground(String... params) {
            try {
                // A refused request (an HTTP error) throws here and ends in onError.
                String body = HttpUtils.request(params[0], null, null, null);
                JSONArray items = new JSONObject(body).getJSONArray("statuses");
                // Parses English day and month names, then time, zone offset and year. Locale.US
                // keeps this working whatever the device's language.
                SimpleDateFormat createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
                List<com.wellavio.today.model.Status> statuses = new ArrayList<com.wellavio.today.model.Status>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(
                            createdAt.parse(item.getString("created_at")).getTime());
                    statuses.add(new com.wellavio.today.model.Status(dateTime[0], dateTime[1], item.getString("text"),
                            new ImageData(item.optString("original_pic")), com.wellavio.today.model.Status.SOURCE_WEIBO));
                    // The timeline comes newest first: the first id is the newest of the page.
                    if (i == 0) {
                        mFirstId = item.getLong("id");
                    }
                    mLastId = item.getLong("id");
                }
                return statuses;
            } catch (Exception e) {
                // Any network or parsing failure becomes null, which onPostExecute turns into
                // onError. An empty page still returns an empty list and goes to onLoaded.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<com.wellavio.today.model.Status> statuses) {
            if (statuses == null) {
                mCallback.onError();
            } else {
                mCallback.onLoaded(mPage, mFirstId, mLastId, statuses);
            }
        }
    }
}
