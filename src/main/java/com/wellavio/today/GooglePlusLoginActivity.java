/*
 * Loads Google's authorization page from GooglePlusStatusApi into a WebView and catches the
 * redirect to the oauth2callback address. The code taken from that redirect goes to
 * RequestAccessTokenAsyncTask, which calls GooglePlusStatusApi.getUser in the background. A
 * non-null user has its access and refresh tokens and a login flag saved in ConfigManager, and the
 * activity ends with RESULT_OK. A null user, or the Up button, ends it with RESULT_CANCELED.
 */
package com.wellavio.today;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellavio.today.api.GooglePlusStatusApi;
import com.wellavio.today.model.GooglePlusUser;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.IntentUtils;
import com.umeng.analytics.MobclickAgent;

public class GooglePlusLoginActivity extends Activity {

	private WebView mWebView;
	private boolean mIsFromNotification;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_plus_login);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_back);
		}
		mIsFromNotification = getIntent().getBooleanExtra("is_from_notification", false);
        mWebView = (WebView)findViewById(R.id.webview_google_plus_login);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new AuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(GooglePlusStatusApi.buildAuthUrl());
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
	
	private void onLoginCompleted(GooglePlusUser user) {
		ConfigManager.getInstance(this).setGooglePlusToken(user.accessToken);
		// The refresh token is stored next to the access token.
		ConfigManager.getInstance(this).setGooglePlusRefreshToken(user.refreshToken);
		ConfigManager.getInstance(this).setGooglePlusLogin(true);
		setResult(RESULT_OK);
		// The Today screen is opened here only when the login was started from a notification;
		// otherwise the caller that is waiting for the result takes over.
		if (mIsFromNotification) {
			MobclickAgent.onEvent(this, "081");
			IntentUtils.startTodayActivity(this);
		}
		finish();
	}
	
	private void onLoginFailed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private class RequestAccessTokenAsyncTask extends AsyncTask<String, Void, GooglePlusUser> {

		@Override
		protected GooglePlusUser doInBackground(String... params) {
			// params[0] is the authorization code pulled out of the redirect URL.
			return GooglePlusStatusApi.getUser(params[0]);
		}
		
		@Override
		protected void onPostExecute(GooglePlusUser user) {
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
           if (url.startsWith("https://www.example.com/oauth2callback")) {
                // Takes the text between the first and second "=". With "...oauth2callback?code=X"
                // it gives "X", so the code comes out whole only when it is the sole parameter.
                String[] urls = url.split("=");
                String code = urls[1];
                RequestAccessTokenAsyncTask task = new RequestAccessTokenAsyncTask();
                // From HONEYCOMB on, tasks run one at a time by default, so the thread pool is
                // asked for explicitly. Earlier versions run tasks in parallel anyway.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
                } else {
                    task.execute(code);
                }
            }else {
                webView.loadUrl(url);
            }
            return true;
        }
	}
}
