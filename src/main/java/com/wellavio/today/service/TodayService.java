/*
 * An unbound service whose creation hands five BgTaskFactory tasks to the shared
 * BackgroundTaskManager. Starting it is the only way to use it, since binding yields no interface.
 */
package com.wellavio.today.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Registers the periodic background tasks on creation.
 */
public class TodayService extends Service {

    BackgroundTaskManager mAmPollingManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it must be started instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a field so the tasks are registered on the same manager instance that
        // getInstance returned at creation.
        mAmPollingManager = BackgroundTaskManager.getInstance(this);
        startPolling();
    }

    /**
     * Tasks are registered in this order: photos, birthday, festival, user submit, connect tips.
     */
    private void startPolling() {
        mAmPollingManager.registerTask(BgTaskFactory.getSchedulePhotosNotificationBgTask(this));
        mAmPollingManager.registerTask(BgTaskFactory.getScheduleBirthdayNotificationBgTask(this));
        mAmPollingManager.registerTask(BgTaskFactory.getScheduleFestivalNotificationBgTask(this));
        mAmPollingManager.registerTask(BgTaskFactory.getSubmitUserBgTask(this));
        mAmPollingManager.registerTask(BgTaskFactory.getShowConnectTipsBgTask(this));
    }
}
