/*
 * Loads Dropbox photos as Status rows for a set of dates, unless rows for the first date are
 * already stored. When stored rows exist, the callback fires at once on the calling thread.
 * Otherwise an AsyncTask fetches in the background, then on the main thread inserts the result
 * into StatusDao and reports completion. getStatusSource identifies this logic by SOURCE_DROPBOX.
 */
package com.wellavio.today.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.wellavio.today.api.DropboxStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.TimeUtils;

import java.util.List;

public class DropboxStatusLogic implements IStatusesLogic {
    private static DropboxStatusLogic sDropboxStatusLogic;
    private Context mContext;
    
    public DropboxStatusLogic(Context context) {
        mContext = context;
    }

    @Override
    public int getStatusSource() {
        return Status.SOURCE_DROPBOX;
    }

    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        String[] ymd = TimeUtils.getYMD(dates[0]);
        // Only dates[0] is checked, using the second and third parts of its split, so dates must
        // hold at least one element.
        boolean isRequestCompleted = StatusDao.getInstance(mContext)
                .existStatus(Status.SOURCE_DROPBOX, ymd[1], ymd[2]);
        
        if (isRequestCompleted) {
            if (callback != null) {
                callback.onCompleted(Status.SOURCE_DROPBOX);
            }
        }
        else {
            RequestStatusAsyncTask task = new RequestStatusAsyncTask();
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                 // From Honeycomb the default execute runs tasks one at a time, so the thread pool
                 // lets this fetch run beside other tasks; the argument order dates, callback,
                 // context must match the indices read in doInBackground.
                 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dates, callback, mContext);
            }
            else {
                task.execute(dates, callback, mContext);
            }
        }
        
    }
    
    public static DropboxStatusLogic getInstance(Context context) {
        if (sDropboxStatusLogic == null) {
            sDropboxStatusLogic = new DropboxStatusLogic(context);
        }
        
        return sDropboxStatusLogic;
    }
    
    // Status is written out in full here because AsyncTask.Status would shadow it
    private class RequestStatusAsyncTask extends AsyncTask<Object, Void, List<com.wellavio.today.model.Status>> {
        private RequestStatusesCallback mCallback;
        
        @Override
        protected List<com.wellavio.today.model.Status> doInBackground(Object... params) {
            mCallback = (RequestStatusesCallback) params[1];
            Context context = (Context)params[2];
            
            // The dates are not passed on; the API call gets only the context.
            return DropboxStatusApi.getPhotos(context);
        }

        @Override
        protected void onPostExecute(List<com.wellavio.today.model.Status> result) {
            // Results are stored whether or not a callback was supplied.
            StatusDao.getInstance(mContext).insertStatuses(result);
            if (mCallback != null) {
                mCallback.onCompleted(com.wellavio.today.model.Status.SOURCE_DROPBOX);
            }
        }
    }
}
