/*
 * Fetches Twitter statuses in the background and writes them to StatusDao. requestStatuses records
 * an analytics event and tells the callback the source is complete before the fetch starts, so
 * batch completion does not wait for Twitter data. The statuses reach the store later, when
 * onPostExecute inserts them on the main thread. setAccessToken passes the token to the shared
 * TwitterUtil factory.
 */
package com.wellavio.today.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.wellavio.today.api.TwitterStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.TwitterUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import twitter4j.auth.AccessToken;

public class TwitterStatusLogic implements IStatusesLogic {

    private static TwitterStatusLogic sInstance;

    private Context mContext;

    public static synchronized TwitterStatusLogic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TwitterStatusLogic(context);
        }
        return sInstance;
    }

    private TwitterStatusLogic(Context context) {
        mContext = context;
    }

    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        MobclickAgent.onEvent(mContext, "069");
        // The callback may be null; completion is reported here, before the task below has fetched
        // anything.
        if (callback != null) {
            callback.onCompleted(Status.SOURCE_TWITTER);
        }
        RequestStatusAsyncTask asyncTask = new RequestStatusAsyncTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    public void setAccessToken(AccessToken accessToken) {
        TwitterUtil.getInstance().setTwitterFactory(accessToken);
    }

    @Override
    public int getStatusSource() {
        return Status.SOURCE_TWITTER;
    }

    // Status is written out in full here because AsyncTask.Status would shadow it
    private class RequestStatusAsyncTask extends AsyncTask<Void, Void, List<com.wellavio.today.model.Status>> {
        @Override
        protected List<com.wellavio.today.model.Status> doInBackground(Void... params) {
            // The requested dates are not passed on; the API call is given only the context.
            return TwitterStatusApi.getStatusByDates(mContext);
        }

        @Override
        protected void onPostExecute(List<com.wellavio.today.model.Status> result) {
            StatusDao.getInstance(mContext).insertStatuses(result);
        }
    }
}
