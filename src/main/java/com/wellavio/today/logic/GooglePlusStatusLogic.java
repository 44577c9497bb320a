/*
 * Asks GooglePlusStatusApi to fetch photos into StatusDao on the thread pool, then reports
 * completion on the main thread. The dates are ignored, and there is no stored-status check, so
 * every request fetches again.
 */
package com.wellavio.today.logic;

import android.content.Context;
import android.os.AsyncTask;

import com.wellavio.today.api.GooglePlusStatusApi;
import com.wellavio.today.model.Status;

/**
 * Google+ statuses use source 11. The photos are fetched into StatusDao by GooglePlusStatusApi.
 */
public class GooglePlusStatusLogic implements IStatusesLogic {
    private static GooglePlusStatusLogic sInstance;
    private Context mContext;

    private GooglePlusStatusLogic(Context context) {
        mContext = context;
    }

    public static synchronized GooglePlusStatusLogic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GooglePlusStatusLogic(context);
        }
        return sInstance;
    }

    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        new RequestStatusAsyncTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getStatusSource() {
        return Status.SOURCE_GPLUS;
    }

    private class RequestStatusAsyncTask extends AsyncTask<Void, Void, Void> {
        private RequestStatusesCallback mCallback;

        RequestStatusAsyncTask(RequestStatusesCallback callback) {
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Whatever getPhotos returns is not read here, and completion is reported whether it
            // fetched anything or not.
            GooglePlusStatusApi.getPhotos(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mCallback != null) {
                // The callback may be null, for a fetch nobody waits on.
                mCallback.onCompleted(com.wellavio.today.model.Status.SOURCE_GPLUS);
            }
        }
    }
}
