/*
 * Shows Instagram's authorization page, catches the redirect to the app's address, saves the
 * request token taken from it and looks up the user on a plain background thread. On success the
 * user is registered with PushLogic when push is registered, saved through InstgramStatusLogic and
 * marked as logged in, and the activity ends with RESULT_OK, opening the Today screen when started
 * from a notification. A null user, or the Up button, ends it with RESULT_CANCELED.
 */
package com.wellavio.today;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellavio.today.api.InstagramStatusApi;
import com.wellavio.today.logic.InstgramStatusLogic;
import com.wellavio.today.logic.PushLogic;
import com.wellavio.today.model.InstagramUser;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.IntentUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class InstagramLoginActivity extends Activity {

	private WebView mWebView;
	private InstgramStatusLogic mInstgramStatusLogic;
	private ConfigManager mConfigManager;
	private boolean mIsFromNotification;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instgram_login);
		mIsFromNotification = getIntent().getBooleanExtra("is_from_notification", false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_back);
		}
        mInstgramStatusLogic = InstgramStatusLogic.getInstance(this);
        mConfigManager = ConfigManager.getInstance(this);
        mWebView = (WebView)findViewById(R.id.webiew_instgram_login);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new AuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(InstagramStatusApi.buildAuthUrl());
    }
	
	/**
	 * This runs on the worker thread started in requestUser, not on the UI thread, so any view
	 * work added here has to be posted to the UI thread.
	 */
	private void onLoginCompleted(InstagramUser user) {
		// Push registration comes before saving, but it is skipped when the device has no push
		// registration id.
		registerInstagramUser(user);
		mInstgramStatusLogic.saveUser(user);
		mConfigManager.setInstagramLogin(true);
		setResult(RESULT_OK);
		finish();
		// finish only marks the activity to close, so the notification branch still runs after it.
		if (mIsFromNotification) {
			MobclickAgent.onEvent(InstagramLoginActivity.this, "065");
			IntentUtils.startTodayActivity(InstagramLoginActivity.this);
		}
	}
	
	private void onLoginFailed() {
		setResult(RESULT_CANCELED);
		finish();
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
	
	private void registerInstagramUser(InstagramUser user) {
		PushAgent pushAgent = PushAgent.getInstance(getApplicationContext());  
        if (pushAgent.isRegistered()) { 
            String umengId = pushAgent.getRegistrationId();
            PushLogic.getInstance(getApplicationContext()).registerInstagramUser(umengId, user);
        }
	}
	
	public class AuthWebViewClient extends WebViewClient {
		
		private void requestUser(final String requestToken) {
			// A raw Thread is used because getUser does network work that cannot run on the UI
			// thread. Its results go to onLoginCompleted or onLoginFailed.
			new Thread(new Runnable() {
				@Override
				public void run() {
					InstagramUser user = InstagramStatusApi.getUser(requestToken);
					if (user != null) {
						onLoginCompleted(user);
					} else {
						onLoginFailed();
					}
				}
			}).start();
		}
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
           // This prefix is plain http, unlike the https redirect addresses in the other login
           // screens.
           if (url.startsWith("http://today.example")) {
                String[] urls = url.split("=");
                String requestToken = urls[1];
                // The token is saved before the user lookup, so it is kept even if the lookup
                // fails.
                mInstgramStatusLogic.saveRequestToken(requestToken);
                requestUser(requestToken);
            }else {
                webView.loadUrl(url);
            }
            return true;
        }
	}
}
