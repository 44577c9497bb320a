/*
 * Builds the app's recurring background jobs as BackgroundTask objects that pair a first start
 * time in milliseconds, a repeat gap in milliseconds and a name with a run() body. Each factory
 * method captures the given Context and defers all work to a singleton scheduler or, for the
 * user-submit task, to PushLogic and ConfigManager. The tasks do nothing when built; they only run
 * when whatever holds them calls run(), which is package-private, so only code in this package can
 * trigger them.
 */
package com.wellavio.today.service;

import android.content.Context;

import com.facebook.Session;
import com.wellavio.today.logic.BirthdayNotificationScheduler;
import com.wellavio.today.logic.ConnectNotificationScheduler;
import com.wellavio.today.logic.FacebookStatusLogic;
import com.wellavio.today.logic.FestivalNotificationScheduler;
import com.wellavio.today.logic.PhotosNotificationScheduler;
import com.wellavio.today.logic.PushLogic;
import com.wellavio.today.model.InstagramUser;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;
import com.wellavio.today.util.Utils;
import com.umeng.message.PushAgent;

import java.util.concurrent.TimeUnit;

public class BgTaskFactory {
	/**
	 * First due at TimeUtils.getTodayTime(20, 0), then repeated every TimeUnit.DAYS.toMillis(1) =
	 * 86,400,000 ms.
	 */
	public static BackgroundTask getSchedulePhotosNotificationBgTask(final Context context) {
		return new BackgroundTask(
				TimeUtils.getTodayTime(20, 0),
				TimeUnit.DAYS.toMillis(1), "SCHEDULE_PHOTOS_NOTIFICATION_TASK") {
			@Override
			void run() {
				PhotosNotificationScheduler.getInstance(context).schedule();
			}
		};
	}

	/**
	 * Same daily gap as the photos task, but starting from TimeUtils.getTodayTime(8, 0).
	 */
	public static BackgroundTask getScheduleFestivalNotificationBgTask(final Context context) {
		return new BackgroundTask(
				TimeUtils.getTodayTime(8, 0),
				TimeUnit.DAYS.toMillis(1), "SCHEDULE_FESTIVAL_NOTIFICATION_TASK") {
			@Override
			void run() {
				FestivalNotificationScheduler.getInstance(context).schedule();
			}
		};
	}

	/**
	 * Shares the festival task's start time and daily gap; only the scheduler it calls differs.
	 */
	public static BackgroundTask getScheduleBirthdayNotificationBgTask(final Context context) {
		return new BackgroundTask(
				TimeUtils.getTodayTime(8, 0),
				TimeUnit.DAYS.toMillis(1), "SCHEDULE_BIRTHDAY_NOTIFICATION_TASK") {
			@Override
			void run() {
				BirthdayNotificationScheduler.getInstance(context).schedule();
			}
		};
	}

	/**
	 * Starts 60,000 ms after the task is built and repeats every TimeUnit.HOURS.toMillis(4) =
	 * 14,400,000 ms.
	 */
	public static BackgroundTask getSubmitUserBgTask(final Context context) {
		return new BackgroundTask(
				System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1),
				TimeUnit.HOURS.toMillis(4), "SUBMIT_USER_TASK") {
			@Override
			void run() {
				PushAgent pushAgent = PushAgent.getInstance(context);
				// Without a push registration there is no id to pair accounts with, so nothing is
				// sent until a later run.
				if (pushAgent.isRegistered()) {
					String umengId = pushAgent.getRegistrationId();
					Session session = FacebookStatusLogic.getInstance(context).getSession();
					// Each account below is checked and sent on its own, so a missing Facebook
					// session does not stop the Instagram, Dropbox or Twitter submits.
					if (session != null) {
						String accessToken = session.getAccessToken();
						PushLogic.getInstance(context).registerFacebookUser(umengId, accessToken);
					}
					InstagramUser user = ConfigManager.getInstance(context).getInstagramUser();
					if (user != null) {
						PushLogic.getInstance(context).registerInstagramUser(umengId, user);
					}
					String accessToken = ConfigManager.getInstance(context).getDropboxToken();
					if (Utils.isStringNotEmpty(accessToken)) {
						PushLogic.getInstance(context).registerDropboxUser(umengId, accessToken);
					}
					// The accessToken variable is reused here for the Twitter token.
					accessToken = ConfigManager.getInstance(context).getTwitterToken();
					String tokenSecret = ConfigManager.getInstance(context).getTwitterTokenSecret();
					// Twitter needs both the token and its secret; if either one fails the check,
					// nothing is sent for Twitter.
					if (Utils.isStringNotEmpty(accessToken) && Utils.isStringNotEmpty(tokenSecret)) {
						PushLogic.getInstance(context).registerTwitterUser(umengId, accessToken, tokenSecret);
					}
				}
			}
		};
	}

	/**
	 * Waits 300,000 ms (five minutes) before the first run, then repeats daily.
	 */
	public static BackgroundTask getShowConnectTipsBgTask(final Context context) {
		return new BackgroundTask(
				System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5),
				TimeUnit.DAYS.toMillis(1), "SHOW_CONNECT_TIPS") {
			@Override
			void run() {
				ConnectNotificationScheduler.getInstance(context).schedule();
			}
		};
	}

	/**
	 * Fields are public and mutable; startTime is an absolute time in epoch milliseconds and
	 * gapUnit is the repeat period in milliseconds.
	 */
	public static abstract class BackgroundTask {
		public long startTime;

		public long gapUnit;

		public String name;

		public BackgroundTask(long startTime, long gapUnit, String name) {
			this.startTime = startTime;
			this.gapUnit = gapUnit;
			this.name = name;
		}

		/**
		 * Package-private, so only code in this package can invoke a task.
		 */
		abstract void run();
	}
}
