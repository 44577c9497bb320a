/*
 * Loads Flickr photos as Status rows for the given dates, skipping the request when rows for the
 * first date are already stored. The fetch runs in an AsyncTask that reads the saved Flickr user
 * from ConfigManager. Back on the main thread, the task stores the results in StatusDao and calls
 * the callback.
 */
package com.wellavio.today.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.wellavio.today.api.FlickrStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.model.FlickrUser;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;

import java.util.List;

public class FlickrStatusLogic implements IStatusesLogic {
    private static FlickrStatusLogic sFlickrStatusLogic;
    private Context mContext;
    
    public FlickrStatusLogic(Context context) {
        mContext = context;
    }
    
    public static FlickrStatusLogic getInstance(Context context) {
        if (sFlickrStatusLogic == null) {
            sFlickrStatusLogic = new FlickrStatusLogic(context);
        }
        
        return sFlickrStatusLogic;
    }
    
    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        String[] ymd = TimeUtils.getYMD(dates[0]);
        // Only dates[0] is checked, using the second and third parts of getYMD's split.
        boolean isRequestCompleted = StatusDao.getInstance(mContext)
                .existStatus(Status.SOURCE_FLICKR, ymd[1], ymd[2]);
        
        if (isRequestCompleted) {
            if (callback != null) {
                callback.onCompleted(Status.SOURCE_FLICKR);
            }
        }
        else {
            RequestStatusAsyncTask task = new RequestStatusAsyncTask();
            
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	// The params are dates, callback and context in that order; doInBackground reads
	        	// the first two and uses the outer mContext instead of the third.
	        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dates, callback, mContext);
	        } else {
	        	task.execute(dates, callback, mContext);
	        }
        }
    }

    @Override
    public int getStatusSource() {
    	return Status.SOURCE_FLICKR;
    }

    // Status is written out in full here because AsyncTask.Status would shadow it
    private class RequestStatusAsyncTask extends AsyncTask<Object, Void, List<com.wellavio.today.model.Status>> {
        private RequestStatusesCallback mCallback;
        
        @Override
        protected List<com.wellavio.today.model.Status> doInBackground(Object... params) {
            String[] dates = (String[]) params[0];
            mCallback = (RequestStatusesCallback) params[1];
            // The Flickr user is taken from ConfigManager when the task runs, not when
            // requestStatuses is called.
            FlickrUser user = ConfigManager.getInstance(mContext).getFlickrUser();
            return FlickrStatusApi.getStatusByDates(dates, user);
        }

        @Override
        protected void onPostExecute(List<com.wellavio.today.model.Status> result) {
            // Results are stored whether or not a callback was supplied.
            StatusDao.getInstance(mContext).insertStatuses(result);
            // Completion is reported after the insert call, so listeners are told only once the
            // rows have been handed to StatusDao.
            if (mCallback != null) {
                mCallback.onCompleted(com.wellavio.today.model.Status.SOURCE_FLICKR);
            }
        }
    }
    
}
