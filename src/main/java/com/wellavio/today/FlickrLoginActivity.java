/*
 * Runs Flickr's three-legged OAuth flow. OauthTask gets a request token in the background, saves
 * its secret in the "Today" preferences and loads the authorization URL into the WebView. The
 * callback carrying the token and verifier can arrive in two ways: AuthWebViewClient catches it
 * inside the WebView, or onResume reads it from an intent with the callback scheme. Either way
 * GetOAuthTokenTask trades it, with the saved secret, for an access token. The secret must be
 * saved before the callback arrives, because the trade reads it back through getOAuthToken. The
 * user id, token and secret then go to ConfigManager and the activity ends with RESULT_OK. Any
 * failure ends it with RESULT_CANCELED.
 */
package com.wellavio.today;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.wellavio.today.model.FlickrUser;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.FlickrHelper;
import com.wellavio.today.util.IntentUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URL;

public class FlickrLoginActivity extends Activity {
	private WebView mWebView;
	private boolean mIsFromNotification;
	
	/**
	 * Must match the scheme of the callback URI passed for the request token, because both
	 * callback paths compare against this value.
	 */
	private static final String CALLBACK_SCHEME = "flickrj-android-today-oauth";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_flickr_login);
	    // Decides whether a successful login also opens the Today screen and sends an analytics
	    // event.
	    mIsFromNotification = getIntent().getBooleanExtra("is_from_notification", false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_back);
		}
	    mWebView = (WebView)findViewById(R.id.webview_flickr_login);
	    // The WebView is set up and loaded only in OauthTask.onPostExecute, once the authorization
	    // URL exists.
	    initialOauth();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = getIntent();
		String scheme = intent.getScheme();
		// This path runs only when the activity was started by the callback intent itself, not on
		// an ordinary resume.
		if (CALLBACK_SCHEME.equals(scheme)) {
			Uri uri = intent.getData();
			String query = uri.getQuery();
			// Traced with the query "oauth_token=T&oauth_verifier=V": the token is "T" and the
			// verifier is "V". A query with any other number of parameters is ignored.
			String[] data = query.split("&");
			if (data != null && data.length == 2) {
				String oauthToken = data[0].substring(data[0].indexOf("=") + 1);
				String oauthVerifier = data[1].substring(data[1].indexOf("=") + 1);
				OAuth oauth = getOAuthToken();
				GetOAuthTokenTask task = new GetOAuthTokenTask();
				task.execute(oauthToken, oauth.getToken().getOauthTokenSecret(), oauthVerifier);
			}

		}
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

	private void initialOauth() {
		new OauthTask().execute();
	}
	
	private class OauthTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Any exception leaves the empty string, which onPostExecute treats as failure and
			// turns into RESULT_CANCELED.
			String url = "";
			try {
				Uri uri = Uri.parse("flickrj-android-today-oauth://oauth");
				Flickr f = FlickrHelper.getInstance().getFlickr();
				OAuthToken oauthToken = f.getOAuthInterface().getRequestToken(uri.toString());
				// saveTokenSecret writes null for the user id and token, so at this point the
				// preferences hold only the secret, and that secret is what getOAuthToken later
				// supplies.
				saveTokenSecret(oauthToken.getOauthTokenSecret());

				// build url
				URL oauthUrl = f.getOAuthInterface().buildAuthenticationUrl(	Permission.READ, oauthToken);
				url = oauthUrl.toString();
			} catch (Exception e) {
				url = "";
			}
			return url;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result == null || result.isEmpty()) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				mWebView.setVerticalScrollBarEnabled(false);
				mWebView.setHorizontalScrollBarEnabled(false);
				mWebView.setWebViewClient(new AuthWebViewClient());
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.loadUrl(result);
			}
		}
	}
	
	public class AuthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {

			if (url.startsWith(CALLBACK_SCHEME)) {
				String[] data = url.split("&");
				if (data != null && data.length == 2) {
					String oauthToken = data[0].substring(data[0].indexOf("=") + 1);
					String oauthVerifier = data[1].substring(data[1].indexOf("=") + 1);
					OAuth oauth = getOAuthToken();
					GetOAuthTokenTask task = new GetOAuthTokenTask();
					task.execute(oauthToken, oauth.getToken().getOauthTokenSecret(), oauthVerifier);
				}

			} else {
				webView.loadUrl(url);
			}
			return true;
		}
	}
	/**
	 * Its parameters must be given in the order request token, token secret, verifier. A null
	 * result means the exchange failed.
	 */
	private class GetOAuthTokenTask extends AsyncTask<String, Integer, OAuth> {

		@Override
		protected OAuth doInBackground(String... params) {
			OAuth auth;
			String oauthToken = params[0];
			String oauthTokenSecret = params[1];
			String verifier = params[2];
			Flickr f = FlickrHelper.getInstance().getFlickr();
			OAuthInterface oauthApi = f.getOAuthInterface();
			try {
				auth = oauthApi.getAccessToken(oauthToken, oauthTokenSecret,
						verifier);
			} catch (Exception e) {
				auth = null;
			}
			return auth;
		}

		@Override
		protected void onPostExecute(OAuth result) {
			if (result == null) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				OAuthToken token = result.getToken();
				FlickrUser user = new FlickrUser();
				// Only the user id, token and secret are kept from the access result.
				// ConfigManager holds them, not the "Today" preferences.
				user.id = result.getUser().getId();
				user.token = token.getOauthToken();
				user.tokenSecret = token.getOauthTokenSecret();
				ConfigManager.getInstance(FlickrLoginActivity.this).setFlickrUser(user);
				ConfigManager.getInstance(FlickrLoginActivity.this).setFlickrLogin(true);
				setResult(RESULT_OK);
				if (mIsFromNotification) {
					IntentUtils.startTodayActivity(FlickrLoginActivity.this);
					MobclickAgent.onEvent(getApplicationContext(), "073");
					
				}
				finish();
			}
		}

	}
	/**
	 * Builds an OAuth from the "token" and "token-secret" preference keys. Callers use only its
	 * secret, because the token key may be null after saveTokenSecret.
	 */
	public OAuth getOAuthToken() {
		SharedPreferences settings = getSharedPreferences("Today", MODE_PRIVATE);
		String oauthTokenString = settings.getString("token", null);
		String tokenSecret = settings.getString("token-secret", null);
		OAuth oauth = new OAuth();
		OAuthToken oauthToken = new OAuthToken();
		oauthToken.setOauthToken(oauthTokenString);
		oauthToken.setOauthTokenSecret(tokenSecret);
		oauth.setToken(oauthToken);
		return oauth;
	}

	public void saveOAuthToken(String id, String oauthToken,
			String tokenSecret) {
		final SharedPreferences sp = getSharedPreferences("Today", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_id", id);
		editor.putString("token", oauthToken);
		editor.putString("token-secret", tokenSecret);
		// commit writes to disk synchronously, so the secret can be read back at once.
		editor.commit();
	}

	public void saveTokenSecret(String tokenSecret) {
		saveOAuthToken(null, null, tokenSecret);
	}

	/**
	 * Stores the user id, token and secret from an access result under the same keys that
	 * getOAuthToken reads.
	 */
	public void onOAuthDone(OAuth result) {
		User user = result.getUser();
		OAuthToken token = result.getToken();
		saveOAuthToken(user.getId(), token.getOauthToken(),
				token.getOauthTokenSecret());
	}
}
