/*
 * Checks whether the gallery holds photos taken on this calendar day one to four years back and,
 * if it does, posts one notification that opens MainActivity. getInstance keeps a single scheduler
 * holding the Context it was first given. schedule builds the four dates with TimeUtils and passes
 * them to GalleryScaner.scanPhoto. The notification is built only when that result is not empty,
 * so a call that finds nothing posts nothing and leaves any earlier notification as it is.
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
import com.wellavio.today.gallery.GalleryScaner;
import com.wellavio.today.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Posts notification id 1 when the phone's gallery holds photos taken on today's month and day
 * in the four earlier years.
 */
public class PhotosNotificationScheduler {

	/**
	 * The Context of the first getInstance call; later calls that pass another Context still get
	 * this one.
	 */
	private Context mContext;
	private static PhotosNotificationScheduler sInstance;

	private PhotosNotificationScheduler(Context context) {
		mContext = context;
	}

	public static synchronized PhotosNotificationScheduler getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PhotosNotificationScheduler(context);
		}

		return sInstance;
	}

	public void schedule() {
		// Index i holds the date i + 1 years ago, so dates[0] is one year back and dates[3] is
		// four years back.
		String[] dates = new String[4];
		for (int i = 0; i < dates.length; i++) {
			dates[i] = TimeUtils.getYearsAgoTodayInFbFormat(i + 1);
		}

		if (!GalleryScaner.scanPhoto(mContext, dates).isEmpty()) {
			schedulePhotosNotification();
		}
	}

	private void schedulePhotosNotification() {
		MobclickAgent.onEvent(mContext, "032");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setSmallIcon(R.drawable.ic_launcher);

		// The cast holds only while ic_launcher resolves to a bitmap drawable; any other drawable
		// type throws ClassCastException here.
		BitmapDrawable iconBitmapDrawable = (BitmapDrawable) mContext.getResources()
				.getDrawable(R.drawable.ic_launcher);
		builder.setLargeIcon(iconBitmapDrawable.getBitmap());

		builder.setContentTitle(mContext.getResources().getString(R.string.app_name));
		builder.setContentText(mContext.getResources().getString(R.string.photos_notification));
		builder.setAutoCancel(true);

		Intent intent = new Intent(mContext, MainActivity.class);
		// With request code 0 and no flags, a later call with an equal Intent gets back the same
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		builder.setContentIntent(contentIntent);

		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Id 1 keeps this apart from the festival (2), birthday (3) and connect (4) notifications.
		nm.notify(1, builder.build());
	}
}
