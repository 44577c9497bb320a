/*
 * Keeps the app's persistent settings in one SharedPreferences file and exposes a typed getter and
 * setter for each: sign-in flags and tokens for several services, paging and since/max ids for
 * feed loading, ad and notification switches, and the user's name and birthday. One process-wide
 * instance, created by getInstance, owns the handle sp, and every stored-value accessor reads or
 * writes through it. Each setter opens an editor, puts one or a few values and commits at once, so
 * writes are never batched across calls. Getters fall back to fixed defaults when a key is absent.
 * The banner-ad checks instead read remote string parameters from OnlineConfigAgent and treat a
 * missing value as enabled.
 */
package com.wellavio.today.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.wellavio.today.model.FlickrUser;
import com.wellavio.today.model.InstagramUser;
import com.wellavio.today.model.OneDriveUser;
import com.umeng.onlineconfig.OnlineConfigAgent;

/**
 * Construction is private, so all access goes through getInstance and shares one SharedPreferences
 * handle.
 */
public class ConfigManager {

	/**
	 * Created lazily by getInstance and kept for the rest of the process; nothing in the class
	 * resets it, so sp keeps pointing at the same file.
	 */
	private static ConfigManager instance;
	
	/**
	 * Each string below is the key written into the preferences file. Changing a string's value
	 * leaves earlier data stored under the old key, so existing installs would read the default
	 * instead of their saved value.
	 */
	private static String PREF_KEY_WEIBO_STATUS_LOADED_PAGE = "pref_key_weibo_status_loaded_page";
	private static String PREF_KEY_WEIBO_STATUS_ALL_LOADED = "pref_key_weibo_status_all_loaded";
	private static String PREF_KEY_WEIBO_STATUS_LAST_REQUEST_TIME = "pref_key_weibo_status_last_request_time";
	private static String PREF_KEY_WEIBO_STATUS_CURRENT_REQUEST_COUNT = "pref_key_weibo_status_current_request_count";
	private static String PREF_KEY_IS_FACEBOOK_LOGIN = "perf_key_is_facebook_login";
	private static String PREF_KEY_IS_INSTAGRAM_LOGIN = "pref_key_is_instagram_login";
	private static String PREF_KEY_IS_FLICKR_LOGIN = "pref_key_is_flickr_login";
	private static String PREF_KEY_CAN_SHOW_BANNER_AD = "pref_key_can_show_banner_ad";
	private static String PREF_KEY_CAN_SHOW_INTERSTITIAL_AD = "pref_key_can_show_interstitial_ad";
	private static String PREF_KEY_INSTAGRAM_REQUEST_TOKEN = "pref_key_instgram_request_token";
	private static String PREF_KEY_INSTAGRAM_ACCESS_TOKEN = "pref_key_instgram_access_token";
	private static String PREF_KEY_INSTAGRAM_USER_ID = "pref_key_instagram_user_id";
	private static String PREF_KEY_IS_FIRST_RUN = "pref_key_is_first_run";
	private static String PREF_KEY_FLICKR_USER_ID = "pref_key_flickr_user_id";
	private static String PREF_KEY_FLICKR_TOKEN = "pref_key_flickr_token";
	private static String PREF_KEY_FLICKR_TOKEN_SECRET = "pref_key_flickr_token_secret";
	private static String PREF_KEY_IS_PREMIUM = "pref_key_is_premium";
	private static String PREF_KEY_IS_THIS_VERSION_FIRST_RUN = "pref_key_is_this_version_first_run";
	private static String PREF_KEY_GOOGLE_PLUS_TOKEN = "pref_key_google_plus_token";
	private static String PREF_KEY_GOOGLE_PLUS_REFRESH_TOKEN = "pref_key_google_plus_refresh_token";
	private static String PREF_KEY_IS_GOOGLE_PLUS_LOGIN = "pref_key_is_google_plus_LOGIN";
	private static String PREF_KEY_DROPBOX_TOKEN = "pref_key_dropbox_token";
	private static String PREF_KEY_IS_DROPBOX_LOGIN = "pref_key_is_dropbox_login";
	private static String PREF_KEY_IS_WEIBO_LOGIN = "pref_key_is_weibo_login";
	private static String PREF_KEY_DROPBOX_CURSOR = "pref_key_dropbox_cursor";
	private static String PREF_KEY_USER_INFO_NAME = "pref_key_user_info_name";
	private static String PREF_KEY_USER_INFO_BIRTHDAY = "pref_key_user_info_birthday";
	private static String PREF_KEY_IS_INSERT_US_FESTIVALS = "pref_key_is_insert_festivals";
	private static String PREF_KEY_ONE_DRIVE_ACCESS_TOKEN = "pref_key_one_drive_access_token";
	private static String PREF_KEY_ONE_DRIVE_REFRESH_TOKEN = "pref_key_one_drive_refresh_token";
	private static String PREF_KEY_IS_ONE_DRIVE_LOGIN = "pref_key_is_one_drive_login";
	private static String PREF_KEY_IS_TWITTER_LOGIN = "pref_key_is_twitter_login";
	private static String PREF_KEY_IS_CLICK_INSTALL_BTN = "pref_key_is_clock_install_btn";
	private static String PREF_KEY_REGISTER_FACEBOOK_ACCESS_TOKEN = "pref_key_register_facebook_access_token";
	private static String PREF_KEY_LAST_TIME_SHOW_LAUNCH_AD = "pref_key_last_time_show_launch_ad";
	private static String PREF_KEY_REGISTER_INSTAGRAM_ACCESS_TOKEN = "pref_key_register_instagram_access_token";
	private static String PREF_KEY_REGISTER_DROPBOX_ACCESS_TOKEN = "pref_key_register_dropbox_access_token";
	private static String PREF_KEY_REGISTER_TWITTER_ACCESS_TOKEN = "pref_key_register_twitter_access_token";
	private static String PREF_KEY_TWITTER_TOKEN = "pref_key_twitter_token";
	private static String PREF_KEY_TWITTER_TOKEN_SECRET = "pref_key_twitter_token_secret";
	private static String PREF_KEY_TWITTER_LAST_SINCE_ID = "pref_key_twitter_since_id";
	private static String PREF_KEY_WEIBO_LAST_SINCE_ID = "pref_key_weibo_since_id";
	private static String PREF_KEY_WEIBO_LAST_MAX_ID = "pref_key_weibo_max_id";
	private static String PREF_KEY_IS_SHOW_CONNECT_FACEBOOK_NOTIFICATION = "pref_key_is_show_connect_facebook_notification";
	private static String PREF_KEY_IS_SHOW_CONNECT_INSTAGRAM_NOTIFICATION = "pref_key_is_show_connect_instagram_notification";
	private static String PREF_KEY_IS_SHOW_CONNECT_TWITTER_NOTIFICATION = "pref_key_is_show_connect_twitter_notification";
	private static String PREF_KEY_IS_SHOW_CONNECT_FLICKR_NOTIFICATION = "pref_key_is_show_connect_flickr_notification";
	private static String PREF_KEY_IS_SHOW_CONNECT_GOOGLE_NOTIFICATION = "pref_key_is_show_connect_google_notification";
	/**
	 * Handle to the single preferences file opened in the constructor; every getter and setter
	 * here goes through it.
	 */
	private SharedPreferences sp;
	
	/**
	 * Key for the time passed to setLastGooglePhotosRequestTime; it is read back as 0 when never
	 * set.
	 */
	private static String PREF_KEY_LAST_GOOGLE_PHOTOS_REQUEST_TIME = "pref_key_last_google_photos_request_time";
	
	/**
	 * Picks the opening mode from the result of Utils.hasHoneycomb(); in both branches the file is
	 * private to the app and named by getDefaultSharedPreferencesName.
	 */
	private ConfigManager(Context context) {
		if(Utils.hasHoneycomb()) {
			sp = context.getSharedPreferences(
					getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
		} else {
			// MODE_MULTI_PROCESS is added only on versions before Honeycomb. Both branches open the
			// same file name, so either branch reads and writes the same stored values.
			sp = context.getSharedPreferences(
					getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		}
	}
	
	/**
	 * Synchronized so two threads racing on the first call cannot build two instances. The
	 * application context is stored rather than the caller's own context, so the instance is not
	 * tied to whichever component happened to call first.
	 */
	public synchronized static ConfigManager getInstance(Context context) {
		if(instance == null) {
			instance = new ConfigManager(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * This builds the file name as the package name plus "_preferences", for example
	 * "com.wellavio.today_preferences". That is the file
	 * PreferenceManager.getDefaultSharedPreferences opens, so these values are shared with
	 * anything using the default preferences.
	 */
	private String getDefaultSharedPreferencesName(Context context) {
		return new StringBuilder()
				.append(context.getPackageName())
				.append("_preferences")
				.toString();
	}
	
	/**
	 * Generic string setter for keys the named accessors do not cover. commit writes the file
	 * before returning, so it blocks the calling thread for the duration of the disk write.
	 */
	public void setValue(String key, String value) {
		Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns def when the key is absent. A key that was stored with the int overload makes
	 * getString throw ClassCastException, so read each key with the same type it was written with.
	 */
	public String getValue(String key, String def) {
		return sp.getString(key, def);
	}
	
	/**
	 * The overload is chosen by argument type: setValue(key, 3) stores an int while setValue(key,
	 * "3") stores a string, and each must be read back with the matching getValue.
	 */
	public void setValue(String key, int value) {
		Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public int getValue(String key, int def) {
		return sp.getInt(key, def);
	}

	/**
	 * Returns 0 until setWeiboStatusLoadedPage has stored a page.
	 */
	public int getWeiboStatusLoadedPage() {
		return sp.getInt(PREF_KEY_WEIBO_STATUS_LOADED_PAGE, 0);
	}

	public void setWeiboStatusLoadedPage(int page) {
		Editor editor = sp.edit();
		editor.putInt(PREF_KEY_WEIBO_STATUS_LOADED_PAGE, page);
		editor.commit();
	}

	/**
	 * Defaults to false, so a fresh install reports that loading has not finished.
	 */
	public boolean isAllWeiboStatusLoaded() {
		return sp.getBoolean(PREF_KEY_WEIBO_STATUS_ALL_LOADED, false);
	}

	public void setAllWeiboStatusLoaded(boolean allWeiboStatusLoaded) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_WEIBO_STATUS_ALL_LOADED, allWeiboStatusLoaded);
		editor.commit();
	}

	/**
	 * The long is stored unchanged; getLastRequestWeiboStatusTime returns 0 when nothing has been
	 * saved.
	 */
	public void setLastRequestWeiboStatusTime(long time) {
		Editor editor = sp.edit();
		editor.putLong(PREF_KEY_WEIBO_STATUS_LAST_REQUEST_TIME, time);
		editor.commit();
	}

	public long getLastRequestWeiboStatusTime() {
		return sp.getLong(PREF_KEY_WEIBO_STATUS_LAST_REQUEST_TIME, 0);
	}
	
	/**
	 * Overwrites the count outright; incrCurrentRequestWeiboStatusCount builds on this setter.
	 */
	public void setCurrentRequestWeiboStatusCount(int count) {
		Editor editor = sp.edit();
		editor.putInt(PREF_KEY_WEIBO_STATUS_CURRENT_REQUEST_COUNT, count);
		editor.commit();
	}

	public int getCurrentRequestWeiboStatusCount() {
		return sp.getInt(PREF_KEY_WEIBO_STATUS_CURRENT_REQUEST_COUNT, 0);
	}
	
	/**
	 * Reads the stored count, which is 0 when absent, and writes it back plus one, as two separate
	 * preference operations. For example, a stored 4 becomes 5, and the first call on a fresh
	 * store writes 1.
	 */
	public void incrCurrentRequestWeiboStatusCount() {
		int count = getCurrentRequestWeiboStatusCount();
		setCurrentRequestWeiboStatusCount(count+1);
	}
	
	/**
	 * All service login flags in this class default to false, so a fresh install reports no
	 * service connected until its setter stores true.
	 */
	public void setFacebookLogin(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_FACEBOOK_LOGIN, val);
		editor.commit();
	}
	
	public boolean isFacebookLogin() {
		return sp.getBoolean(PREF_KEY_IS_FACEBOOK_LOGIN, false);
	}
	
	public void setInstagramLogin(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_INSTAGRAM_LOGIN, val);
		editor.commit();
	}
	
	public void setOneDriveLogin(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_ONE_DRIVE_LOGIN, val);
		editor.commit();
	}
	
	public boolean isOneDriveLogin() {
		return sp.getBoolean(PREF_KEY_IS_ONE_DRIVE_LOGIN, false);
	}
	
	public boolean isInstagramLogin() {
		return sp.getBoolean(PREF_KEY_IS_INSTAGRAM_LOGIN, false);
	}
	
	public void setFlickrLogin(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_FLICKR_LOGIN, val);
		editor.commit();
	}
	
	public boolean isFlickrLogin() {
		return sp.getBoolean(PREF_KEY_IS_FLICKR_LOGIN, false);
	}
	
	public void setTwitterLogin(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_TWITTER_LOGIN, val);
		editor.commit();
	}
	
	public boolean isTwitterLogin() {
		return sp.getBoolean(PREF_KEY_IS_TWITTER_LOGIN, false);
	}

	/**
	 * Defaults to true, unlike most flags here, so interstitials are allowed until
	 * setShowInterstitialAd(false) has been stored.
	 */
	public boolean canShowInterstitialAd() {
		return sp.getBoolean(PREF_KEY_CAN_SHOW_INTERSTITIAL_AD, true);
	}
	
	public void setShowInterstitialAd(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_CAN_SHOW_INTERSTITIAL_AD, val);
		editor.commit();
	}
	
	public void setInstagramRequestToken(String token) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_INSTAGRAM_REQUEST_TOKEN, token);
		editor.commit();
	}
	
	/**
	 * Returns an empty string, not null, when no request token has been saved.
	 */
	public String getInstagramRequestToken() {
		return sp.getString(PREF_KEY_INSTAGRAM_REQUEST_TOKEN, "");
	}
	
	/**
	 * Both fields go into one editor and one commit, so the token and user id are written
	 * together. A null user throws NullPointerException on the field access before anything is
	 * written.
	 */
	public void setInstagramUser(InstagramUser user) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_INSTAGRAM_ACCESS_TOKEN, user.accessToken);
		editor.putString(PREF_KEY_INSTAGRAM_USER_ID, user.userId);
		editor.commit();
	}
	
	/**
	 * Always builds a new InstagramUser and never returns null. Fields that were never stored come
	 * back as empty strings, so callers check emptiness rather than null to tell whether a user is
	 * saved.
	 */
	public InstagramUser getInstagramUser() {
		InstagramUser user = new InstagramUser();
		user.accessToken = sp.getString(PREF_KEY_INSTAGRAM_ACCESS_TOKEN, "");
		user.userId = sp.getString(PREF_KEY_INSTAGRAM_USER_ID, "");
		return user;
	}
	
	/**
	 * Access and refresh tokens are written in a single commit, mirroring setInstagramUser.
	 */
	public void setOneDriveUser(OneDriveUser user) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_ONE_DRIVE_ACCESS_TOKEN , user.accessToken);
		editor.putString(PREF_KEY_ONE_DRIVE_REFRESH_TOKEN , user.refreshToken);
		editor.commit();
	}
	
	/**
	 * Returns a fresh object with empty strings for missing tokens; it never returns null.
	 */
	public OneDriveUser getOneDriveUser() {
		OneDriveUser user = new OneDriveUser();
		user.accessToken = sp.getString(PREF_KEY_ONE_DRIVE_ACCESS_TOKEN, "");
		user.refreshToken = sp.getString(PREF_KEY_ONE_DRIVE_REFRESH_TOKEN, "");
		return user;
	}
	
	public void setFirstRun(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_FIRST_RUN, val);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so the very first read on a new install reports a first run until
	 * setFirstRun(false) is stored.
	 */
	public boolean isFirstRun() {
		return sp.getBoolean(PREF_KEY_IS_FIRST_RUN, true);
	}
	
	/**
	 * All three Flickr values share one commit, so a later read sees the id, token and secret from
	 * the same call.
	 */
	public void setFlickrUser(FlickrUser user) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_FLICKR_USER_ID, user.id);
		editor.putString(PREF_KEY_FLICKR_TOKEN, user.token);
		editor.putString(PREF_KEY_FLICKR_TOKEN_SECRET, user.tokenSecret);
		editor.commit();
	}
	
	/**
	 * Each missing value reads as an empty string; the returned object is never null.
	 */
	public FlickrUser getFlickrUser() {
		FlickrUser user = new FlickrUser();
		user.id = sp.getString(PREF_KEY_FLICKR_USER_ID, "");
		user.token = sp.getString(PREF_KEY_FLICKR_TOKEN, "");
		user.tokenSecret = sp.getString(PREF_KEY_FLICKR_TOKEN_SECRET, "");
		return user;
	}
	
	public void setPremium(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_PREMIUM, val);
		editor.commit();
	}
	
	/**
	 * Defaults to false when never set.
	 */
	public boolean isPremium() {
		return sp.getBoolean(PREF_KEY_IS_PREMIUM, false);
	}
	
	/**
	 * The key is the base key with a fixed literal suffix appended, so this flag is separate from
	 * any flag stored under another suffix. Changing the literal makes every install read the
	 * default of true again.
	 */
	public void setIsThisVersionFirstRun(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_THIS_VERSION_FIRST_RUN+"1.9.46", val);
		editor.commit();
	}
	
	/**
	 * Must use the same suffixed key as the setter; otherwise the two would read and write
	 * different entries.
	 */
	public boolean isThisVersionFirstRun() {
		return sp.getBoolean(PREF_KEY_IS_THIS_VERSION_FIRST_RUN+"1.9.46", true);
	}
	
	/**
	 * The token and refresh token have separate setters and commits, so updating one leaves the
	 * other as it was.
	 */
	public void setGooglePlusToken(String val) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_GOOGLE_PLUS_TOKEN, val);
		editor.commit();
	}
	
	public String getGooglePlusToken() {
		return sp.getString(PREF_KEY_GOOGLE_PLUS_TOKEN, "");
	}
	
	public void setGooglePlusRefreshToken(String val) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_GOOGLE_PLUS_REFRESH_TOKEN, val);
		editor.commit();
	}
	
	public String getGooglePlusRefreshToken() {
		return sp.getString(PREF_KEY_GOOGLE_PLUS_REFRESH_TOKEN, "");
	}
	
	public void setGooglePlusLogin(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_GOOGLE_PLUS_LOGIN, val);
		editor.commit();
	}
	
	public void setLastGooglePhotosRequestTime(long val) {
		Editor editor = sp.edit();
		editor.putLong(PREF_KEY_LAST_GOOGLE_PHOTOS_REQUEST_TIME, val);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no request time has been stored.
	 */
	public long getLastGooglePhotosRequestTime() {
		return sp.getLong(PREF_KEY_LAST_GOOGLE_PHOTOS_REQUEST_TIME, 0);
	}
	
	public boolean isGooglePlusLogin() {
		return sp.getBoolean(PREF_KEY_IS_GOOGLE_PLUS_LOGIN, false);
	}
	
	/**
	 * Stored independently of the login flag; setDropboxLogin must be called separately to change
	 * isDropboxLogin.
	 */
	public void setDropboxToken(String val) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_DROPBOX_TOKEN, val);
		editor.commit();
	}
	
	public String getDropboxToken() {
		return sp.getString(PREF_KEY_DROPBOX_TOKEN, "");
	}
	
	public void setDropboxLogin(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_DROPBOX_LOGIN, val);
		editor.commit();
	}
	
	public boolean isDropboxLogin() {
		return sp.getBoolean(PREF_KEY_IS_DROPBOX_LOGIN, false);
	}
	
	public void setWeiboLogin(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_WEIBO_LOGIN, val);
		editor.commit();
	}
	
	public boolean isWeiboLogin() {
		return sp.getBoolean(PREF_KEY_IS_WEIBO_LOGIN, false);
	}
	
	/**
	 * An empty string means no cursor has been saved.
	 */
	public String getDropboxCursor() {
		return sp.getString(PREF_KEY_DROPBOX_CURSOR, "");
	}
	
	public void setDropboxCursor(String cursor) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_DROPBOX_CURSOR, cursor);
		editor.commit();
	}
	
	/**
	 * The name and birthday are kept as free strings; no format is checked on write.
	 */
	public String getUserName() {
		return sp.getString(PREF_KEY_USER_INFO_NAME, "");
	}
	
	public void setUserName(String name) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_USER_INFO_NAME, name);
		editor.commit();
	}
	
	public String getUserBirthday() {
		return sp.getString(PREF_KEY_USER_INFO_BIRTHDAY, "");
	}
	
	public void setUserBirthday(String birthday) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_USER_INFO_BIRTHDAY, birthday);
		editor.commit();
	}
	
	public void setInsertUSFestivals(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_INSERT_US_FESTIVALS, val);
		editor.commit();
	}
	
	/**
	 * Defaults to false, so festivals are not inserted until the flag is set.
	 */
	public boolean isInsertUSFestivals() {
		return sp.getBoolean(PREF_KEY_IS_INSERT_US_FESTIVALS, false);
	}
	
	public void setClickInstallBtn(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_CLICK_INSTALL_BTN, val);
		editor.commit();
	}
	
	public boolean isClickInstallBtn() {
		return sp.getBoolean(PREF_KEY_IS_CLICK_INSTALL_BTN, false);
	}
	
	/**
	 * The register keys are distinct from the service token keys, for example
	 * PREF_KEY_REGISTER_DROPBOX_ACCESS_TOKEN versus PREF_KEY_DROPBOX_TOKEN, so setting one never
	 * changes the other.
	 */
	public void setRegisterFacebookAccessToken(String accessToken) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_REGISTER_FACEBOOK_ACCESS_TOKEN, accessToken);
		editor.commit();
	}
	
	public String getRegisterFacebookAccessToken() {
		return sp.getString(PREF_KEY_REGISTER_FACEBOOK_ACCESS_TOKEN, "");
	}
	
	public void setRegisterInstagramAccessToken(String accessToken) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_REGISTER_INSTAGRAM_ACCESS_TOKEN, accessToken);
		editor.commit();
	}
	
	public String getRegisterInstagramAccessToken() {
		return sp.getString(PREF_KEY_REGISTER_INSTAGRAM_ACCESS_TOKEN, "");
	}
	
	public String getRegisterDropboxAccessToken() {
		return sp.getString(PREF_KEY_REGISTER_DROPBOX_ACCESS_TOKEN, "");
	}
	
	public void setRegisterDropboxAccessToken(String accessToken) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_REGISTER_DROPBOX_ACCESS_TOKEN, accessToken);
		editor.commit();
	}
	
	public String getRegisterTwitterAccessToken() {
		return sp.getString(PREF_KEY_REGISTER_TWITTER_ACCESS_TOKEN, "");
	}
	
	public void setRegisterTwitterAccessToken(String accessToken) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_REGISTER_TWITTER_ACCESS_TOKEN, accessToken);
		editor.commit();
	}
	
	/**
	 * The Twitter token and secret are written by separate setters and separate commits, so
	 * storing both takes two calls.
	 */
	public String getTwitterToken() {
		return sp.getString(PREF_KEY_TWITTER_TOKEN, "");
	}
	
	public void setTwitterToken(String token) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_TWITTER_TOKEN, token);
		editor.commit();
	}
	
	public String getTwitterTokenSecret() {
		return sp.getString(PREF_KEY_TWITTER_TOKEN_SECRET, "");
	}
	
	public void setTwitterTokenSecret(String tokenSecret) {
		Editor editor = sp.edit();
		editor.putString(PREF_KEY_TWITTER_TOKEN_SECRET, tokenSecret);
		editor.commit();
	}
	
	public void setLastTimeShowLaunchAd(long time) {
		Editor editor = sp.edit();
		editor.putLong(PREF_KEY_LAST_TIME_SHOW_LAUNCH_AD, time);
		editor.commit();
	}
	
	/**
	 * Returns 0 when the launch ad time has never been stored.
	 */
	public long getLastTimeShowLaunchAd() {
		return sp.getLong(PREF_KEY_LAST_TIME_SHOW_LAUNCH_AD, 0);
	}
	
	public void setTwitterLastSinceId(long id) {
		Editor editor = sp.edit();
		editor.putLong(PREF_KEY_TWITTER_LAST_SINCE_ID, id);
		editor.commit();
	}
	
	/**
	 * Returns -1 when unset, while the two Weibo id getters below return 0, so callers test each
	 * for its own default.
	 */
	public long getTwitterLastSinceId() {
		return sp.getLong(PREF_KEY_TWITTER_LAST_SINCE_ID, -1);
	}
	
	public void setWeiboLastSinceId(long id) {
		Editor editor = sp.edit();
		editor.putLong(PREF_KEY_WEIBO_LAST_SINCE_ID, id);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no since id is saved.
	 */
	public long getWeiboLastSinceId() {
		return sp.getLong(PREF_KEY_WEIBO_LAST_SINCE_ID, 0);
	}
	
	public void setWeiboLastMaxId(long id) {
		Editor editor = sp.edit();
		editor.putLong(PREF_KEY_WEIBO_LAST_MAX_ID, id);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no max id is saved.
	 */
	public long getWeiboLastMaxId() {
		return sp.getLong(PREF_KEY_WEIBO_LAST_MAX_ID, 0);
	}
	
	/**
	 * Each connect-notification flag below defaults to false when never stored.
	 */
	public void setIsShowConnectFacebookNotification(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_SHOW_CONNECT_FACEBOOK_NOTIFICATION, val);
		editor.commit();
	}
	
	public boolean isShowConnectFacebookNotification() {
		return sp.getBoolean(PREF_KEY_IS_SHOW_CONNECT_FACEBOOK_NOTIFICATION, false);
	}
	
	public void setIsShowConnectInstagramNotification(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_SHOW_CONNECT_INSTAGRAM_NOTIFICATION, val);
		editor.commit();
	}
	
	public boolean isShowConnectInstagramNotification() {
		return sp.getBoolean(PREF_KEY_IS_SHOW_CONNECT_INSTAGRAM_NOTIFICATION, false);
	}
	
	public void setIsShowConnectTwitterNotification(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_SHOW_CONNECT_TWITTER_NOTIFICATION, val);
		editor.commit();
	}
	
	public boolean isShowConnectTwitterNotification() {
		return sp.getBoolean(PREF_KEY_IS_SHOW_CONNECT_TWITTER_NOTIFICATION, false);
	}
	
	public void setIsShowConnectFlickrNotification(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_SHOW_CONNECT_FLICKR_NOTIFICATION, val);
		editor.commit();
	}
	
	public boolean isShowConnectFlickrNotification() {
		return sp.getBoolean(PREF_KEY_IS_SHOW_CONNECT_FLICKR_NOTIFICATION, false);
	}
	
	public void setIsShowConnectGoogleNotification(boolean val) {
		Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_IS_SHOW_CONNECT_GOOGLE_NOTIFICATION, val);
		editor.commit();
	}
	
	public boolean isShowConnectGoogleNotification() {
		return sp.getBoolean(PREF_KEY_IS_SHOW_CONNECT_GOOGLE_NOTIFICATION, false);
	}
	
	/**
	 * Uses the key banner_ad_enable_zh_cn when Utils.isSimplified() is true and banner_ad_enable
	 * otherwise; both are parsed by getOnlineBooleanParams.
	 */
	public boolean canShowBannerAd(Context context) {
		if(Utils.isSimplified()) {
			return getOnlineBooleanParams(context,"banner_ad_enable_zh_cn");
		}
		return getOnlineBooleanParams(context,"banner_ad_enable");
	}
	
	/**
	 * Reads banner_ad_enable_zh_cn whatever Utils.isSimplified() returns, and parses it the same
	 * way as getOnlineBooleanParams: an empty or missing value gives true.
	 */
	public boolean canShowBannerAdChina(Context context) {
		String param = OnlineConfigAgent.getInstance().getConfigParams(context,
				"banner_ad_enable_zh_cn");
		if(!TextUtils.isEmpty(param)) {
			return "1".equals(param);
		}
		return true;
	}

	/**
	 * Turns a remote string into a boolean. A null or empty value gives true, the exact string "1"
	 * gives true, and any other value gives false. For example, "0" and "true" both give false,
	 * while a parameter that has not arrived gives true.
	 */
	private boolean getOnlineBooleanParams(Context context,String key) {
		String param = OnlineConfigAgent.getInstance().getConfigParams(context, key);
		if(!TextUtils.isEmpty(param)) {
			return "1".equals(param);
		}
		return true;		
	}
}
