/*
 * Collects statuses from several sources and reads them back by date. Each source logic is stored
 * under its source id, so registering a second logic with the same id replaces the first.
 * loadStatusByDate asks every registered logic to fetch, and all of them share one BatchCallback
 * that calls the caller back with SOURCE_ALL once each registered source has reported.
 * getStatusByDate reads stored statuses and adds an idle placeholder for each requested date that
 * has none.
 */
package com.wellavio.today.logic;

import android.content.Context;

import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.TimeUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatusLogic {

    private static StatusLogic sInstance;
    private Context mContext;
    private Map<Integer, IStatusesLogic> mSourceToLogic;

    /**
     * The context from the first call is kept, and later contexts are ignored.
     */
    public static StatusLogic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatusLogic(context);
        }
        return sInstance;
    }

    private StatusLogic(Context context) {
        mContext = context;
        mSourceToLogic = new HashMap<Integer, IStatusesLogic>();
    }

    public void registerStatusLogic(IStatusesLogic statusLogic) {
        mSourceToLogic.put(statusLogic.getStatusSource(), statusLogic);
    }

    public void removeStatusLogic(IStatusesLogic statusLogic) {
        mSourceToLogic.remove(statusLogic.getStatusSource());
    }

    /**
     * With no logic registered, no request is made and the caller's callback is never called.
     */
    public void loadStatusByDate(String[] dates, IStatusesLogic.RequestStatusesCallback callback) {
        BatchCallback batchCallback = new BatchCallback(callback);
        for (IStatusesLogic logic : mSourceToLogic.values()) {
            logic.requestStatuses(dates, batchCallback);
        }
    }

    public List<Status> getStatusByDate(String[] dates) {
        // Only dates[0] is used for the query, through parts 1 and 2 of TimeUtils.getYMD; the
        // other dates only decide which idle entries are added. An empty array fails here.
        String[] dateParts  = TimeUtils.getYMD(dates[0]);
        List<Status> localStatuses = StatusDao.getInstance(mContext).getStatusByDate(dateParts[1], dateParts[2]);
        // appendIdleStatus adds to the list it is given, so the list returned by StatusDao must
        // accept additions.
        appendIdleStatus(dates, localStatuses);
        return localStatuses;
    }

    /**
     * History events do not mark a date as covered. For example, with dates d1 and d2, a normal
     * status on d1 and only a history event on d2, a single idle status is added, for d2.
     */
    private void appendIdleStatus(String[] dates, List<Status> localStatuses) {
        Set<String> localStatusDateSet = new HashSet<String>();
        for (Status status : localStatuses) {
            if (status.getSource() == Status.SOURCE_HISTORY_EVENT) continue;
            localStatusDateSet.add(status.getDate());
        }
        for (int i=0;i<dates.length;i++) {
            if (!localStatusDateSet.contains(dates[i])) {
                localStatuses.add(Status.createIdle(dates[i]));
            }
        }
    }

    private class BatchCallback implements IStatusesLogic.RequestStatusesCallback {
        private IStatusesLogic.RequestStatusesCallback mCallback;
        // 用于保存已经获取数据的logic source
        private Set<Integer> mCompletedSources = new HashSet<Integer>();

        public BatchCallback(IStatusesLogic.RequestStatusesCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onCompleted(int statusSource) {
            mCompletedSources.add(statusSource);
            if (isBatchCompleted()) {
                onBatchFetchCompleted();
            }
        }

        private boolean isBatchCompleted() {
            // The completed sources are compared with the map's current keys at each report. A
            // source that reports again after the batch is complete calls the caller back again,
            // and a logic registered while a batch is running must also report before the batch
            // counts as complete.
            return mCompletedSources.equals(mSourceToLogic.keySet());
        }

        private void onBatchFetchCompleted() {
            if (mCallback != null) {
                mCallback.onCompleted(Status.SOURCE_ALL);
            }
        }
    }
}
