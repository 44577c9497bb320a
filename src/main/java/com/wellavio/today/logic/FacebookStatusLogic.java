/*
 * Fetches Facebook statuses for the given dates through FacebookStatusApi, using a Session set
 * beforehand with setSession, and stores them in StatusDao. If Facebook rows for the first date
 * are already stored, the callback fires at once without a request.
 */
package com.wellavio.today.logic;

import android.content.Context;

import com.facebook.Session;
import com.wellavio.today.api.FacebookStatusApi;
import com.wellavio.today.dao.StatusDao;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;

import java.util.List;

public class FacebookStatusLogic implements IStatusesLogic {
    /**
     * Set by callers through setSession; requestStatuses passes it to the API unchecked, so it
     * must be set before a fetch.
     */
    private Session mSession;
    private Context mContext;
    private static FacebookStatusLogic sInstance;
   
    
    private FacebookStatusLogic(Context context) {
        mContext = context;
    }
    
    public static synchronized FacebookStatusLogic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FacebookStatusLogic(context);
        }
        
        return sInstance;
    }
    
    public void setSession(Session session) {
        mSession = session;
    }
    
    public Session getSession() {
        return mSession;
    }
    
    /**
     * A birthday status carries the user's name in its message and the birthday in its date.
     */
    private void saveUserInfo(Status status) {
    	ConfigManager.getInstance(mContext).setUserName(status.getMessage());
    	ConfigManager.getInstance(mContext).setUserBirthday(status.getDate());
    }
    
    
    @Override
    public void requestStatuses(String[] dates, final RequestStatusesCallback callback) {
        String[] ymd = TimeUtils.getYMD(dates[0]);
        boolean isRequestCompleted = StatusDao.getInstance(mContext)
                .existStatus(Status.SOURCE_FACEBOOK, ymd[1], ymd[2]);
        
        if (isRequestCompleted) {
            if (callback != null) {
                callback.onCompleted(Status.SOURCE_FACEBOOK);
            }
        }
        else {
            FacebookStatusApi.getStatusByDates(mSession, dates, new FacebookStatusApi.Callback() {
                @Override
                public void onCompleted(List<Status> statuses) {
                    // Each returned status is routed by source: Facebook ones are stored, birthday
                    // ones update the profile in ConfigManager, and any other source is dropped.
                    for (Status status : statuses) {
                        // 放到状态列表中
                        if (status.getSource() == Status.SOURCE_FACEBOOK) {
                            StatusDao.getInstance(mContext).insertStatus(status);
                        }
                        // 放到用户信息中
                        else if (status.getSource() == Status.SOURCE_BIRTHDAY) {
                        	saveUserInfo(status);
                        }
                    }
                    
                    // Completion is reported only after every status has been handled.
                    if (callback != null) {
                    	callback.onCompleted(Status.SOURCE_FACEBOOK);
                    }
                }
            });
        }
    }

    @Override
    public int getStatusSource() {
        return Status.SOURCE_FACEBOOK;
    }
}
