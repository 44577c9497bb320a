/*
 * Signs the user in to OneDrive inside a WebView. The page from OneDriveStatusApi.buildAuthUrl
 * loads with JavaScript on. AuthWebViewClient waits for the redirect address, takes its code and
 * hands it to RequestAccessTokenAsyncTask, which turns the code into a OneDriveUser off the main
 * thread. A user is saved together with the login flag and RESULT_OK; anything else, including the
 * Up button, ends with RESULT_CANCELED.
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

import com.wellavio.today.api.OneDriveStatusApi;
import com.wellavio.today.model.OneDriveUser;
import com.wellavio.today.util.ConfigManager;

public class OneDriveLoginActivity extends Activity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_drive_login);
		// Below KitKat no Up button is shown. Back then leaves without setting a result, which the
		// caller reads as RESULT_CANCELED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_back);
		}
		mWebView = (WebView) findViewById(R.id.webview_one_drive_login);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new AuthWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(OneDriveStatusApi.buildAuthUrl());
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

	private void onLoginCompleted(OneDriveUser user) {
		ConfigManager.getInstance(this).setOneDriveUser(user);
		ConfigManager.getInstance(this).setOneDriveLogin(true);
		setResult(RESULT_OK);
		finish();
	}

	private void onLoginFailed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private class RequestAccessTokenAsyncTask extends AsyncTask<String, Void, OneDriveUser> {

		@Override
		protected OneDriveUser doInBackground(String... params) {
			return OneDriveStatusApi.getUser(params[0]);
		}

		@Override
		protected void onPostExecute(OneDriveUser user) {
			if (user != null) {
				onLoginCompleted(user);
			} else {
				onLoginFailed();
			}
		}
	}

	public class AuthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Every other address loads inside this WebView instead of a browser. The redirect
			// address itself is never loaded.
			if (url.startsWith(OneDriveStatusApi.REDIRECT_URL)) {
				// A refused sign-in comes back with an error instead of a code.
				String code = Uri.parse(url).getQueryParameter("code");
				if (code != null) {
					// The thread pool lets this exchange run even while another AsyncTask holds
					// the serial executor.
					new RequestAccessTokenAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
				} else {
					onLoginFailed();
				}
			} else {
				webView.loadUrl(url);
			}
			return true;
		}
	}
}
