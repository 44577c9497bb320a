/*
 * Fills StatusDao with OneDrive photos through OneDriveStatusApi.getPhotos, which tracks what it
 * has already returned. requestStatuses skips the fetch when the first date already has stored
 * OneDrive photos, and requestAllStatuses always fetches. Every fetch goes through fetch, which
 * queues RequestStatusAsyncTask on the serial executor. The task then stores the photos and
 * reports on the main thread.
 */
package com.wellavio.today.logic;

import android.content.Context;
import android.os.AsyncTask;

import com.wellavio.today.api.OneDriveStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.TimeUtils;

import java.util.List;

/**
 * OneDrive statuses use source 9. Each fetch stores the photos added since the last one.
 */
public class OneDriveStatusLogic implements IStatusesLogic {
    private static OneDriveStatusLogic sOneDriveStatusLogic;
    /**
     * Holds the Context from the first getInstance call for the life of the shared instance.
     */
    private Context mContext;

    private OneDriveStatusLogic(Context context) {
        mContext = context;
    }

    public static synchronized OneDriveStatusLogic getInstance(Context context) {
        if (sOneDriveStatusLogic == null) {
            sOneDriveStatusLogic = new OneDriveStatusLogic(context);
        }
        return sOneDriveStatusLogic;
    }

    @Override
    public int getStatusSource() {
        return Status.SOURCE_ONE_DRIVE;
    }

    /**
     * Fetches every photo of the drive right after the login.
     */
    public void requestAllStatuses() {
        // No callback, so nothing is told when this fetch ends.
        fetch(null);
    }

    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        // As for Dropbox, only the first date is checked, by month and day.
        String[] ymd = TimeUtils.getYMD(dates[0]);
        // Month and day only: a stored OneDrive photo from any year on that day skips the fetch.
        if (StatusDao.getInstance(mContext).existStatus(Status.SOURCE_ONE_DRIVE, ymd[1], ymd[2])) {
            if (callback != null) {
                callback.onCompleted(Status.SOURCE_ONE_DRIVE);
            }
        } else {
            fetch(callback);
        }
    }

    /**
     * Fetches run one after another (SERIAL_EXECUTOR), so a request made while the full fetch
     * after the login runs waits for it and then asks only for what was added since.
     */
    private void fetch(RequestStatusesCallback callback) {
        // The serial executor is shared across the process, so these fetches also queue behind any
        // other task started on it.
        new RequestStatusAsyncTask(callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    // Status is written out in full here because AsyncTask.Status would shadow it
    private class RequestStatusAsyncTask extends AsyncTask<Void, Void, List<com.wellavio.today.model.Status>> {
        private RequestStatusesCallback mCallback;

        RequestStatusAsyncTask(RequestStatusesCallback callback) {
            mCallback = callback;
        }

        @Override
        protected List<com.wellavio.today.model.Status> doInBackground(Void... params) {
            return OneDriveStatusApi.getPhotos(mContext);
        }

        @Override
        protected void onPostExecute(List<com.wellavio.today.model.Status> result) {
            // Runs on the main thread. A failed run gives an empty list, so nothing is stored, but
            // the callback still fires.
            StatusDao.getInstance(mContext).insertStatuses(result);
            if (mCallback != null) {
                mCallback.onCompleted(com.wellavio.today.model.Status.SOURCE_ONE_DRIVE);
            }
        }
    }
}
