/*
 * Shows a birthday notification when UserLogic reports that today is the user's birthday, and does
 * nothing on other days. getInstance keeps one scheduler bound to the first Context passed in, and
 * schedule is its only public entry point.
 */
package com.wellavio.today.logic;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;

import com.wellavio.today.MainActivity;
import com.wellavio.today.R;
import com.umeng.analytics.MobclickAgent;

public class BirthdayNotificationScheduler {

	private Context mContext;
	private static BirthdayNotificationScheduler sInstance;
	
	private BirthdayNotificationScheduler(Context context) {
		mContext = context;
	}
	
	public static synchronized BirthdayNotificationScheduler getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BirthdayNotificationScheduler(context);
		}
		
		return sInstance;
	}

	public void schedule() {
		if (UserLogic.getInstance(mContext).todayIsBirthday()) {
			scheduleBirthdayNotification();
		}
	}
	
	private void scheduleBirthdayNotification() {
	    //生日通知显示
        MobclickAgent.onEvent(mContext, "033");
		String contentText = mContext.getResources().getString(R.string.happy_birthday);
				
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_birth);
        
        // The cast requires ic_birth to be a bitmap drawable; any other drawable type would throw
        // ClassCastException here.
        BitmapDrawable iconBitmapDrawable = (BitmapDrawable) mContext.getResources()
                .getDrawable(R.drawable.ic_birth);
        builder.setLargeIcon(iconBitmapDrawable.getBitmap());
        
        builder.setContentTitle(UserLogic.getInstance(mContext).getUserName());
		builder.setContentText(contentText);
		builder.setAutoCancel(true);
		
		Intent intent = new Intent(mContext, MainActivity.class); 
		// Tapping opens MainActivity, and autoCancel removes the notification at the same time.
		PendingIntent contentIntent =  PendingIntent.getActivity(mContext, 0, intent, 0);
		builder.setContentIntent(contentIntent);
		
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Id 3 means a later birthday notification replaces this one instead of stacking beside
		// it.
		nm.notify(3, builder.build());
	}
}
