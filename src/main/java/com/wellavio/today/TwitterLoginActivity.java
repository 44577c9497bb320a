/*
 * Signs the user in to Twitter by OAuth inside a WebView. onCreate starts RequestTokenTask, which
 * gets a request token for CALLBACK_URL from TwitterUtil's shared Twitter and loads the
 * authorization page. AuthWebViewClient catches the callback address and passes its verifier to
 * AccessTokenTask, which trades it, together with mRequestToken, for an access token. The token is
 * saved and registered for push before RESULT_OK is set; any failure ends with RESULT_CANCELED.
 */
package com.wellavio.today;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellavio.today.logic.PushLogic;
import com.wellavio.today.logic.TwitterStatusLogic;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.IntentUtils;
import com.wellavio.today.util.TwitterUtil;
import com.umeng.message.PushAgent;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginActivity extends Activity {
	private WebView mWebView;
	private boolean mIsFromNotification;
	/**
	 * Set when RequestTokenTask succeeds and read by AccessTokenTask. The WebView client is
	 * attached only after this is set, so the callback never finds it null.
	 */
	private RequestToken mRequestToken;

	/**
	 * A custom scheme that the WebView client catches by comparing the start of each address. It
	 * must equal the callback passed when the request token is fetched.
	 */
	private static final String CALLBACK_URL = "today-twitter-oauth://callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_login);
		mIsFromNotification = getIntent().getBooleanExtra("is_from_notification", false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_back);
		}
		mWebView = (WebView) findViewById(R.id.webview_twitter_login);
		// The WebView is set up only once a request token exists, so nothing loads before then.
		new RequestTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void onLoginFailed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				return TwitterUtil.getInstance().getTwitter().getOAuthRequestToken(CALLBACK_URL);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			if (result == null) {
				onLoginFailed();
			} else {
				mRequestToken = result;
				mWebView.setVerticalScrollBarEnabled(false);
				mWebView.setHorizontalScrollBarEnabled(false);
				// The client is attached before the page loads, so the callback is caught even on
				// the first redirect.
				mWebView.setWebViewClient(new AuthWebViewClient());
				mWebView.getSettings().setJavaScriptEnabled(true);
				// RequestToken.getAuthorizationURL() reads twitter4j's global settings, not this Twitter's.
				mWebView.loadUrl(TwitterUtil.getInstance().getTwitter().getConfiguration().getOAuthAuthorizationURL()
						+ "?oauth_token=" + result.getToken());
			}
		}
	}

	public class AuthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			if (url.startsWith(CALLBACK_URL)) {
				// A refused sign-in comes back with "denied" instead of a verifier.
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					onLoginFailed();
				} else {
					new AccessTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, verifier);
				}
			} else {
				webView.loadUrl(url);
			}
			return true;
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {
		@Override
		protected AccessToken doInBackground(String... params) {
			try {
				return TwitterUtil.getInstance().getTwitter().getOAuthAccessToken(mRequestToken, params[0]);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken accessToken) {
			if (accessToken == null) {
				onLoginFailed();
				return;
			}
			ConfigManager cm = ConfigManager.getInstance(TwitterLoginActivity.this);
			cm.setTwitterToken(accessToken.getToken());
			cm.setTwitterTokenSecret(accessToken.getTokenSecret());
			cm.setTwitterLogin(true);
			// The token and secret go both to ConfigManager and to TwitterStatusLogic. Push
			// registration happens only when the push agent already has a registration id.
			TwitterStatusLogic.getInstance(TwitterLoginActivity.this).setAccessToken(accessToken);
			PushAgent pushAgent = PushAgent.getInstance(TwitterLoginActivity.this);
			if (pushAgent.isRegistered()) {
				PushLogic.getInstance(TwitterLoginActivity.this).registerTwitterUser(pushAgent.getRegistrationId(),
						accessToken.getToken(), accessToken.getTokenSecret());
			}
			setResult(RESULT_OK);
			// Only a start from the notification opens the Today screen; otherwise the result
			// alone goes back to the caller.
			if (mIsFromNotification) {
				IntentUtils.startTodayActivity(TwitterLoginActivity.this);
			}
			finish();
		}
	}
}
