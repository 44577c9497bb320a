/*
 * Fills StatusDao with photos found on the device for the given dates. requestStatuses first
 * checks the store. When nothing matches, ScanAsyncTask runs GalleryScaner off the main thread,
 * stores the result, and then reports on the main thread. One instance is shared, holding the
 * Context of the first getInstance call.
 */
package com.wellavio.today.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.gallery.GalleryScaner;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.TimeUtils;

import java.util.List;

/**
 * Gallery statuses use source 1 (WeChat photos, found in the same scan, 12).
 */
public class GalleryStatusLogic implements IStatusesLogic {
    /**
     * Created once; later getInstance calls keep the Context passed first.
     */
    private static GalleryStatusLogic sInstance;
    private Context mContext;

    private GalleryStatusLogic(Context context) {
        mContext = context;
    }

    public static synchronized GalleryStatusLogic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GalleryStatusLogic(context);
        }
        return sInstance;
    }

    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        // As for Dropbox: a stored gallery or WeChat photo on the first date's month/day, from any
        // year, skips the scan.
        String[] ymd = TimeUtils.getYMD(dates[0]);
        // Only the first date is checked, so once anything is stored for that day, later dates in
        // the array are neither checked nor scanned.
        if (StatusDao.getInstance(mContext).existGalleryStatus(ymd[1], ymd[2])) {
            if (callback != null) {
                // The callback may be null; then the result is only stored.
                callback.onCompleted(Status.SOURCE_GALLERY);
            }
            return;
        }
        ScanAsyncTask task = new ScanAsyncTask(callback);
        // executeOnExecutor exists only from Honeycomb on; older systems fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dates);
        } else {
            task.execute(dates);
        }
    }

    @Override
    public int getStatusSource() {
        return Status.SOURCE_GALLERY;
    }

    private class ScanAsyncTask extends AsyncTask<String[], Void, Void> {
        private RequestStatusesCallback mCallback;

        ScanAsyncTask(RequestStatusesCallback callback) {
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(String[]... params) {
            List<com.wellavio.today.model.Status> statuses = GalleryScaner.scan(mContext, params[0]);
            // The insert also runs in the background, so the main thread never waits on the
            // database here.
            StatusDao.getInstance(mContext).insertStatuses(statuses);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mCallback != null) {
                // Called after the insert, even when the scan found nothing, so a listener that
                // reads StatusDao sees the scanned photos.
                mCallback.onCompleted(com.wellavio.today.model.Status.SOURCE_GALLERY);
            }
        }
    }
}
