/*
 * Registers a user's access token for one of four sources with the app's server, once per token
 * per source. Each public method drops empty input and any token equal to the one saved for that
 * source, then registerUser starts a background task that calls TodayApi.registerUser. On success
 * the task saves the token through ConfigManager, so a later call with the same token sends
 * nothing. A failed request saves nothing, so the same token is sent again on the next call. One
 * shared instance keeps the context from the first getInstance call.
 */
package com.wellavio.today.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.wellavio.today.api.TodayApi;
import com.wellavio.today.model.InstagramUser;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.ConfigManager;

public class PushLogic {
    private static PushLogic sInstance;
    private Context mContext;

    /**
     * The context passed on the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static synchronized PushLogic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushLogic(context);
        }
        return sInstance;
    }

    private PushLogic(Context context) {
        mContext = context;
    }

    public void registerFacebookUser(String umengAccount, String accessToken) {
        if (TextUtils.isEmpty(umengAccount) || TextUtils.isEmpty(accessToken)) {
            return;
        }

        // When no token has been saved yet, the lookup can return null, and equals(null) is false,
        // so the first token is always sent.
        String lastAccessToken = getLastFacebookRegisterAccessToken();
        if (!accessToken.equals(lastAccessToken)) {
            registerUser(Status.SOURCE_FACEBOOK, umengAccount, accessToken, "", "");
        }
    }

    /**
     * instagramUser itself must not be null; its userId is required and is sent as the last
     * argument of the request.
     */
    public void registerInstagramUser(String umengAccount, InstagramUser instagramUser) {
        if (TextUtils.isEmpty(umengAccount) || TextUtils.isEmpty(instagramUser.accessToken) || TextUtils.isEmpty(instagramUser.userId)) {
            return;
        }
        String lastAccessToken = getLastInstagramRegisterAccessToken();
        if (!instagramUser.accessToken.equals(lastAccessToken)) {
            registerUser(Status.SOURCE_INSTAGRAM, umengAccount, instagramUser.accessToken, "", instagramUser.userId);
        }
    }

    public void registerDropboxUser(String umengAccount, String accessToken) {
        if (TextUtils.isEmpty(umengAccount) || TextUtils.isEmpty(accessToken)) {
            return;
        }

        String lastAccessToken = getLastDropboxRegisterAccessToken();
        if (!accessToken.equals(lastAccessToken)) {
            registerUser(Status.SOURCE_DROPBOX, umengAccount, accessToken, "", "");
        }
    }

    public void registerTwitterUser(String umengAccount, String accessToken, String accessTokenSecret) {
        if (TextUtils.isEmpty(umengAccount) || TextUtils.isEmpty(accessToken)
                || TextUtils.isEmpty(accessTokenSecret)) {
            return;
        }

        // Only the access token is compared, so a new secret that comes with an unchanged token
        // does not trigger a new registration.
        String lastAccessToken = getLastTwitterRegisterAccessToken();
        if (!accessToken.equals(lastAccessToken)) {
            registerUser(Status.SOURCE_TWITTER, umengAccount, accessToken, accessTokenSecret, "");
        }
    }

    /**
     * The arguments are boxed into an Object array in a fixed order that doInBackground casts
     * back, so they must keep this order.
     */
    private void registerUser(int source, String umengAccount, String accessToken, String accessTokenSecret, String userId) {
        RegisterUserAsyncTask registerUserAsyncTask = new RegisterUserAsyncTask();
        // From API 11, plain execute runs tasks one at a time on a serial executor; the thread
        // pool lets this request run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            registerUserAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source, umengAccount, accessToken, accessTokenSecret, userId);
        } else {
            registerUserAsyncTask.execute(source, umengAccount, accessToken, accessTokenSecret, userId);
        }
    }

    private String getLastFacebookRegisterAccessToken() {
        return ConfigManager.getInstance(mContext).getRegisterFacebookAccessToken();
    }

    private String getLastInstagramRegisterAccessToken() {
        return ConfigManager.getInstance(mContext).getRegisterInstagramAccessToken();
    }

    private String getLastDropboxRegisterAccessToken() {
        return ConfigManager.getInstance(mContext).getRegisterDropboxAccessToken();
    }

    private String getLastTwitterRegisterAccessToken() {
        return ConfigManager.getInstance(mContext).getRegisterTwitterAccessToken();
    }

    /**
     * The fields carry the source and token from doInBackground to onPostExecute, which runs
     * afterwards on the main thread; one task is created for each request.
     */
    private class RegisterUserAsyncTask extends AsyncTask<Object, Void, Boolean> {
        private int mSource;
        private String mAccessToken;
        private String mAccessTokenSecret;
        @Override
        protected Boolean doInBackground(Object... params) {
            // The casts rely on registerUser's argument order: index 0 is the boxed source, and
            // indexes 1 to 4 are strings.
            mSource = (int) params[0];
            String umengAccount = (String) params[1];
            mAccessToken = (String) params[2];
            mAccessTokenSecret = (String) params[3];
            String userId = (String) params[4];
            return TodayApi.registerUser(mSource, umengAccount, mAccessToken, mAccessTokenSecret, userId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only the token is saved after success; the Twitter secret is sent but never stored.
            if (result) {
                // A source that matches none of these four branches saves nothing, so it would be
                // registered again on every call.
                if (mSource == com.wellavio.today.model.Status.SOURCE_FACEBOOK) {
                    ConfigManager.getInstance(mContext).setRegisterFacebookAccessToken(mAccessToken);
                } else if (com.wellavio.today.model.Status.SOURCE_INSTAGRAM == mSource) {
                    ConfigManager.getInstance(mContext).setRegisterInstagramAccessToken(mAccessToken);
                } else if (com.wellavio.today.model.Status.SOURCE_DROPBOX == mSource) {
                    ConfigManager.getInstance(mContext).setRegisterDropboxAccessToken(mAccessToken);
                } else if (com.wellavio.today.model.Status.SOURCE_TWITTER == mSource) {
                    ConfigManager.getInstance(mContext).setRegisterTwitterAccessToken(mAccessToken);
                }
            }
        }
    }
}
