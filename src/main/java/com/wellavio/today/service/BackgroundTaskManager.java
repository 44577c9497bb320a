/*
 * Keeps named recurring tasks in a map and drives each one with a single AlarmManager alarm.
 * registerTask stores the task and calls setAlarm. setAlarm moves startTime into the future and
 * sets an exact wake-up alarm; the alarm's broadcast carries the task name in a task: URI. The
 * receiver registered in the constructor looks the task up by that name, runs it, advances
 * startTime by one gapUnit and calls setAlarm again, so each run schedules the next.
 */
package com.wellavio.today.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs each registered task at its startTime and then every gapUnit. Each task has one alarm,
 * told apart by its name; the alarm's broadcast comes back to this manager's receiver, which
 * runs the task and sets the alarm for its next run.
 */
public class BackgroundTaskManager {
    private static final String ACTION_RUN_TASK = "com.wellavio.today.action.RUN_BACKGROUND_TASK";
    private static final String SCHEME_TASK = "task";

    private static BackgroundTaskManager sInstance;
    private Context mContext;
    private AlarmManager mAlarmManager;
    private Map<String, BgTaskFactory.BackgroundTask> mTasks = new HashMap<String, BgTaskFactory.BackgroundTask>();

    private BackgroundTaskManager(Context context) {
        // The application context is kept, so the singleton and the receiver registered below hold
        // no Activity.
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_RUN_TASK);
        // Matching on the task scheme lets one receiver take the alarms of every task, with the
        // name carried in the rest of the URI.
        filter.addDataScheme(SCHEME_TASK);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For a URI built as task:name, getSchemeSpecificPart returns name.
                BgTaskFactory.BackgroundTask task = mTasks.get(intent.getData().getSchemeSpecificPart());
                task.run();
                // Advancing before setAlarm means setAlarm only has to add further gaps when this
                // run came so late that the next time has already passed.
                task.startTime += task.gapUnit;
                setAlarm(task);
            }
        }, filter);
    }

    public static synchronized BackgroundTaskManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BackgroundTaskManager(context);
        }
        return sInstance;
    }

    /**
     * A task with the name of an earlier one replaces it, alarm included.
     */
    public void registerTask(BgTaskFactory.BackgroundTask task) {
        mTasks.put(task.name, task);
        setAlarm(task);
    }

    /**
     * Runs that were missed are not made up: a start time already past moves on to the first
     * startTime + k * gapUnit still to come, e.g. a 20:00 task registered at 21:00 runs tomorrow
     * at 20:00.
     */
    private void setAlarm(BgTaskFactory.BackgroundTask task) {
        long now = System.currentTimeMillis();
        if (task.startTime <= now) {
            // Example with gapUnit 24 h and now 3 h past startTime: 3 / 24 gives 0 whole gaps,
            // plus one, so startTime moves ahead 24 h. A startTime exactly equal to now also moves
            // one gap.
            task.startTime += ((now - task.startTime) / task.gapUnit + 1) * task.gapUnit;
        }

        Intent intent = new Intent(ACTION_RUN_TASK, Uri.fromParts(SCHEME_TASK, task.name, null));
        // Every task uses request code 0, but the intents differ in their data URI, so each name
        // gets its own PendingIntent. FLAG_UPDATE_CURRENT and the new set call replace only that
        // task's earlier alarm.
        PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Since KitKat set() may be put off to batch alarms; the 8:00 and 20:00 tasks are meant
        // for that hour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, task.startTime, operation);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, task.startTime, operation);
        }
    }
}
