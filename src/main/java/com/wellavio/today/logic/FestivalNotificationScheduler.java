/*
 * Posts a notification naming today's festival, with today's local month and day as its text, when
 * FestivalLogic finds one. On other days schedule does nothing.
 */
package com.wellavio.today.logic;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.wellavio.today.MainActivity;
import com.wellavio.today.R;
import com.wellavio.today.model.Festival;
import com.wellavio.today.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

public class FestivalNotificationScheduler {

	private Context mContext;
	private static FestivalNotificationScheduler sInstance;
	
	private FestivalNotificationScheduler(Context context) {
		mContext = context;
	}
	
	public static synchronized FestivalNotificationScheduler getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FestivalNotificationScheduler(context);
		}
		
		return sInstance;
	}

	public void schedule() {
		// This call may also fill the festival table on first use.
		Festival festival = FestivalLogic.getInstance(mContext).getTodayFestival();
		
		if (festival != null) {
			scheduleNotification(festival);
		}
	}
	
	private void scheduleNotification(Festival festival) {
	    //节日通知显示
        MobclickAgent.onEvent(mContext, "034");
        String contentText = TimeUtils.getTodayLocalMonthDay();
        
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(festival.name);
		builder.setContentText(contentText);
		builder.setAutoCancel(true);
		
		Intent intent = new Intent(mContext, MainActivity.class); 
		// Tapping opens MainActivity, and autoCancel removes the notification.
		PendingIntent contentIntent =  PendingIntent.getActivity(mContext, 0, intent, 0);
		builder.setContentIntent(contentIntent);
		
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Id 2 keeps festival notifications apart from the birthday (3) and connect (4) ones; a
		// repeat call replaces the earlier festival notification.
		nm.notify(2, builder.build());
	}
}
