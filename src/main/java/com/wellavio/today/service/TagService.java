/*
 * Keeps push tags in line with the current login state of five services. On each intent it reads a
 * login flag per service from ConfigManager and passes it to processNoLoginTag with a fixed tag
 * name. Logged-in services have their "_no_login" tag deleted, and logged-out ones have it added.
 * As an IntentService it handles intents one at a time on a worker thread, so the blocking tag
 * calls stay off the main thread.
 */
package com.wellavio.today.service;

import android.app.IntentService;
import android.content.Intent;

import com.wellavio.today.util.ConfigManager;
import com.umeng.common.message.Log;
import com.umeng.message.PushAgent;

public class TagService extends IntentService {

	private static final String TAG = "Today:Dev:TagService";

	public TagService() {
		super("TagService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ConfigManager cm = ConfigManager.getInstance(this);
		processNoLoginTag(cm.isFacebookLogin(), "facebook_no_login");
		processNoLoginTag(cm.isInstagramLogin(), "instagram_no_login");
		processNoLoginTag(cm.isTwitterLogin(), "twitter_no_login");
		processNoLoginTag(cm.isGooglePlusLogin(), "google_no_login");
		processNoLoginTag(cm.isFlickrLogin(), "flickr_no_login");
	}

	/**
	 * Any exception from the tag manager is logged and swallowed, so one failing tag does not stop
	 * the calls for the remaining services.
	 */
	void processNoLoginTag(boolean isLogin, String tagName) {
		PushAgent pushAgent = PushAgent.getInstance(this);
		try {
			if (isLogin) {
				pushAgent.getTagManager().delete(tagName);
			} else {
				pushAgent.getTagManager().add(tagName);
			}
		} catch (Exception e) {
			Log.e(TAG, "processLoginTag :" + e);
		}
	}
}
