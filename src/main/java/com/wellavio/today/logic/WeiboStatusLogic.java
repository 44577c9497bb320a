/*
 * Loads Weibo statuses into StatusDao, first through a rate-limited paging run on a single-thread
 * executor and then by newer-than-max-id requests. requestStatuses always reports completion to
 * its caller at once; while the full load is unfinished it also keeps the callback, so the paging
 * run can report once more when it ends. mRequestWeiboCallback handles every WeiboStatusApi
 * response: it saves the max id, stores each page and queues the next one, and sets the loaded
 * flag when a page comes back empty or repeated. The loaded page, the ids, the request count and
 * the start of the hourly window are kept in ConfigManager, so a later run continues from the
 * saved page.
 */
package com.wellavio.today.logic;

import android.content.Context;

import com.wellavio.today.api.WeiboStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.AccessTokenKeeper;
import com.wellavio.today.util.ConfigManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Logic for status source 4. It pages through the history until a page ends the full load. After
 * that, requests ask only for statuses newer than the saved max id.
 */
public class WeiboStatusLogic implements IStatusesLogic {
    private static WeiboStatusLogic sInstance;

    private Context mContext;
    private IStatusesLogic.RequestStatusesCallback mRequestStatusesCallback;
    private ConfigManager mConfigManager;
    private ExecutorService mExecutorService;
    private boolean mIsRequesting;

    public static synchronized WeiboStatusLogic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WeiboStatusLogic(context);
        }
        return sInstance;
    }

    private WeiboStatusLogic(Context context) {
        mContext = context;
        mConfigManager = ConfigManager.getInstance(mContext);
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void requestStatuses(String[] dates, IStatusesLogic.RequestStatusesCallback callback) {
        boolean isAllStatusLoaded = ConfigManager.getInstance(mContext).isAllWeiboStatusLoaded();
        if (isAllStatusLoaded) {
            // Clearing the saved callback keeps a late paging response from reporting again; the
            // page-0 request here runs on the calling thread, not on the executor.
            mRequestStatusesCallback = null;
            callback.onCompleted(Status.SOURCE_WEIBO);
            loadStatusesByPage(0);
        } else {
            // The callback hears about this source now and again when paging ends, so the batch
            // can complete twice.
            mRequestStatusesCallback = callback;
            callback.onCompleted(Status.SOURCE_WEIBO);
            // Prevents a second paging run. The flag is cleared on error, at the hourly limit, or
            // when paging ends with a callback set.
            if (!mIsRequesting) {
                mIsRequesting = true;
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadAllStatuses();
                    }
                });
            }
        }
    }

    @Override
    public int getStatusSource() {
        return Status.SOURCE_WEIBO;
    }

    private void loadAllStatuses() {
        if (!ConfigManager.getInstance(mContext).isAllWeiboStatusLoaded()) {
            // Requests are counted in windows of one hour. When more than an hour has passed since
            // the window began, the count goes back to 0 and a new window starts. Otherwise, when
            // the count has reached the limit, the run stops. For example, a count of 140 ten
            // minutes into a window stops paging until that hour is over.
            if (isLastRequestExceedOneHour()) {
                ConfigManager.getInstance(mContext).setCurrentRequestWeiboStatusCount(0);
                ConfigManager.getInstance(mContext).setLastRequestWeiboStatusTime(System.currentTimeMillis());
            } else if (isRequestCountExceedLimit()) {
                mIsRequesting = false;
                return;
            }
            // Paging continues after the last stored page: if page 3 was saved, page 4 is
            // requested next.
            int page = mConfigManager.getWeiboStatusLoadedPage() + 1;
            loadStatusesByPage(page);
        }
    }

    private void loadStatusesByPage(int page) {
        // The limit is checked before every page because paging continues page after page.
        // Reaching it goes through onError, which clears the running flag and reports to any saved
        // callback.
        if (isRequestCountExceedLimit()) {
            mRequestWeiboCallback.onError();
        } else {
            if (mConfigManager.isAllWeiboStatusLoaded()) {
                long lastMaxId = ConfigManager.getInstance(mContext).getWeiboLastMaxId();
                // Asks for the statuses newer than the newest stored one: Weibo's since_id.
                WeiboStatusApi.getStatuses(mContext, AccessTokenKeeper.readAccessToken(mContext), 0l, lastMaxId, page, mRequestWeiboCallback);
            } else {
                // Only paging requests add to the count; incremental requests do not.
                ConfigManager.getInstance(mContext).incrCurrentRequestWeiboStatusCount();
                // Pages by number alone: with since_id Weibo keeps only statuses newer than it.
                WeiboStatusApi.getStatuses(mContext, AccessTokenKeeper.readAccessToken(mContext), 0l, 0l, page, mRequestWeiboCallback);
            }
        }
    }

    private boolean isLastRequestExceedOneHour() {
        long lastRequestTime = ConfigManager.getInstance(mContext).getLastRequestWeiboStatusTime();
        long now = System.currentTimeMillis();
        return now - lastRequestTime > TimeUnit.HOURS.toMillis(1);
    }

    private boolean isRequestCountExceedLimit() {
        int requestCount = ConfigManager.getInstance(mContext).getCurrentRequestWeiboStatusCount();
        // At most 140 paging requests are made in one window.
        return requestCount >= 140;
    }

    private WeiboStatusApi.Callback mRequestWeiboCallback = new WeiboStatusApi.Callback() {
        @Override
        public void onLoaded(final int page, final long firstSinceId, final long lastSinceId, final List<Status> statuses) {
            // The max id is written on the first response when none is saved yet, and on every
            // response once loading is complete, provided the API returns a positive firstSinceId.
            // During paging, later pages leave it unchanged, so it keeps the newest id from the
            // first page.
            if ((mConfigManager.getWeiboLastMaxId() <= 0 ||
                        mConfigManager.isAllWeiboStatusLoaded()) &&
                        firstSinceId > 0) {
                mConfigManager.setWeiboLastMaxId(firstSinceId);
            }
            if (mConfigManager.isAllWeiboStatusLoaded()) {
                if (statuses != null && !statuses.isEmpty()) {
                    StatusDao.getInstance(mContext).insertStatuses(statuses);
                }
            } else {
                // A page continues the run only if it has statuses and its lastSinceId differs
                // from the saved one; an empty page, or a repeat of the previous page's
                // lastSinceId, ends paging.
                if (statuses != null && !statuses.isEmpty()
                        && lastSinceId != ConfigManager.getInstance(mContext).getWeiboLastSinceId()) {
                    // The store and the next request are queued on the single-thread executor, so
                    // pages are handled one after another in order.
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!statuses.isEmpty() && lastSinceId > 0) {
                                mConfigManager.setWeiboLastSinceId(lastSinceId);
                            }
                            StatusDao.getInstance(mContext).insertStatuses(statuses);
                            mConfigManager.setWeiboStatusLoadedPage(page);
                            loadStatusesByPage(page + 1);
                        }
                    });
                } else {
                    mConfigManager.setWeiboStatusLoadedPage(page);
                    // From now on, requestStatuses takes the loaded branch and loadStatusesByPage
                    // passes the max id.
                    mConfigManager.setAllWeiboStatusLoaded(true);

                    if (mRequestStatusesCallback != null) {
                        mRequestStatusesCallback.onCompleted(Status.SOURCE_WEIBO);
                        mIsRequesting = false;
                    }
                }
            }
        }

        @Override
        public void onError() {
            // Clearing the flag lets the next requestStatuses start a new paging run from the
            // saved page.
            mIsRequesting = false;
            if (mRequestStatusesCallback != null) {
                mRequestStatusesCallback.onCompleted(Status.SOURCE_WEIBO);
            }
        }
    };
}
