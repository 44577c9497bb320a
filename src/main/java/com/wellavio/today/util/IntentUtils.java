/*
 * Gathers the Intents that open the app's screens, the browser and TodayService. Plain starts go
 * through start, which adds FLAG_ACTIVITY_NEW_TASK when the caller is not an Activity, so services
 * and receivers can use these helpers too. Each login screen is started for a result with its own
 * fixed request code from 1 to 6, which is how the result handler tells the services apart.
 * Changing a number here means changing the matching one where the result is read.
 */
package com.wellavio.today.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.wellavio.today.DropboxLoginActivity;
import com.wellavio.today.FacebookIntroActivity;
import com.wellavio.today.FlickrLoginActivity;
import com.wellavio.today.GooglePlusLoginActivity;
import com.wellavio.today.InstagramIntroActivity;
import com.wellavio.today.InstagramLoginActivity;
import com.wellavio.today.OneDriveLoginActivity;
import com.wellavio.today.TodayActivity;
import com.wellavio.today.TwitterLoginActivity;
import com.wellavio.today.WeiboIntroActivity;
import com.wellavio.today.service.TodayService;

/**
 * Starts the app's screens and its service. The request codes of the login screens are the ones
 * TodayActivity.onActivityResult reads.
 */
public class IntentUtils {

	private static void start(Context context, Intent intent) {
		// Android refuses startActivity from a non-Activity context that lacks
		// FLAG_ACTIVITY_NEW_TASK and throws an AndroidRuntimeException.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void startTodayActivity(Context context) {
		start(context, new Intent(context, TodayActivity.class));
	}

	public static void startTodayService(Context context) {
		// This starts a service rather than an activity, so no task flag is needed. Calling it
		// while the service is already running delivers another onStartCommand.
		context.startService(new Intent(context, TodayService.class));
	}

	public static void startBrowser(Context context, String url) {
		// An implicit VIEW intent, so the system picks whichever app handles the URL's scheme.
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void startFacebookIntroActivity(Context context) {
		start(context, new Intent(context, FacebookIntroActivity.class));
	}

	public static void startInstagramIntroActivity(Context context) {
		start(context, new Intent(context, InstagramIntroActivity.class));
	}

	public static void startWeiboIntroActivity(Context context) {
		start(context, new Intent(context, WeiboIntroActivity.class));
	}

	public static void startInstagramLoginActivityForResult(Activity activity) {
		// These helpers take an Activity rather than a Context because only an Activity can
		// receive onActivityResult.
		activity.startActivityForResult(new Intent(activity, InstagramLoginActivity.class), 1);
	}

	public static void startFlickrLoginActivityForResult(Activity activity) {
		activity.startActivityForResult(new Intent(activity, FlickrLoginActivity.class), 2);
	}

	public static void startDropboxLoginActivityForResult(Activity activity) {
		activity.startActivityForResult(new Intent(activity, DropboxLoginActivity.class), 3);
	}

	public static void startOneDriveLoginActivityForResult(Activity activity) {
		activity.startActivityForResult(new Intent(activity, OneDriveLoginActivity.class), 4);
	}

	public static void startTwitterLoginActivityForResult(Activity activity) {
		activity.startActivityForResult(new Intent(activity, TwitterLoginActivity.class), 5);
	}

	public static void startGPlusLoginActivityForResult(Activity activity) {
		activity.startActivityForResult(new Intent(activity, GooglePlusLoginActivity.class), 6);
	}
}
