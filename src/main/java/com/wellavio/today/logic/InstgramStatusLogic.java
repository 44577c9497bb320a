/*
 * Stores Instagram media for the given dates in StatusDao. requestStatuses checks the store first.
 * If the first date has nothing, RequestStatusAsyncTask reads the saved user from ConfigManager
 * and fetches on the thread pool through InstagramStatusApi. It then inserts the result on the
 * main thread and reports back. saveUser and saveRequestToken put sign-in results into
 * ConfigManager for these later fetches.
 */
package com.wellavio.today.logic;

import android.content.Context;
import android.os.AsyncTask;

import com.wellavio.today.api.InstagramStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.model.InstagramUser;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;

import java.util.List;

/**
 * Instagram statuses use source 5.
 */
public class InstgramStatusLogic implements IStatusesLogic {
    /**
     * Created once; later getInstance calls keep the Context passed first.
     */
    private static InstgramStatusLogic sInstgramStatusLogic;
    private Context mContext;

    private InstgramStatusLogic(Context context) {
        mContext = context;
    }

    public static synchronized InstgramStatusLogic getInstance(Context context) {
        if (sInstgramStatusLogic == null) {
            sInstgramStatusLogic = new InstgramStatusLogic(context);
        }
        return sInstgramStatusLogic;
    }

    public void saveUser(InstagramUser user) {
        ConfigManager.getInstance(mContext).setInstagramUser(user);
    }

    public void saveRequestToken(String requestToken) {
        ConfigManager.getInstance(mContext).setInstagramRequestToken(requestToken);
    }

    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        // As for Flickr: a stored Instagram status on the first date's month/day, from any year,
        // skips the fetch.
        String[] ymd = TimeUtils.getYMD(dates[0]);
        if (StatusDao.getInstance(mContext).existStatus(Status.SOURCE_INSTAGRAM, ymd[1], ymd[2])) {
            if (callback != null) {
                callback.onCompleted(Status.SOURCE_INSTAGRAM);
            }
        } else {
            // The dates and the callback travel as task parameters, so the task needs no
            // constructor and picks up the callback in doInBackground.
            new RequestStatusAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dates, callback);
        }
    }

    @Override
    public int getStatusSource() {
        return Status.SOURCE_INSTAGRAM;
    }

    // Status is written out in full here because AsyncTask.Status would shadow it
    private class RequestStatusAsyncTask extends AsyncTask<Object, Void, List<com.wellavio.today.model.Status>> {
        private RequestStatusesCallback mCallback;

        @Override
        protected List<com.wellavio.today.model.Status> doInBackground(Object... params) {
            String[] dates = (String[]) params[0];
            // Set on the background thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground.
            mCallback = (RequestStatusesCallback) params[1];
            InstagramUser user = ConfigManager.getInstance(mContext).getInstagramUser();
            // If getInstagramUser gives null, reading its id fails inside getStatusByDates's try,
            // and the result is an empty list.
            return InstagramStatusApi.getStatusByDates(dates, user);
        }

        @Override
        protected void onPostExecute(List<com.wellavio.today.model.Status> result) {
            // Runs on the main thread. getStatusByDates never returns null, so a failed fetch
            // inserts an empty list.
            StatusDao.getInstance(mContext).insertStatuses(result);
            if (mCallback != null) {
                // Reported after the insert, so the stored media is in StatusDao when the callback
                // runs.
                mCallback.onCompleted(com.wellavio.today.model.Status.SOURCE_INSTAGRAM);
            }
        }
    }
}
