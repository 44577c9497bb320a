/*
 * Shows the Dropbox authorization page in a WebView and watches every navigation in it. When the
 * page is sent to the app's redirect address with an access token in the fragment, the token and a
 * login flag go into ConfigManager, the token is passed to PushLogic with the push registration id
 * if there is one, and the activity ends with RESULT_OK. A redirect without a token, or the Up
 * button, ends it with RESULT_CANCELED, and any other URL is loaded in the same WebView.
 */
package com.wellavio.today;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellavio.today.api.DropboxStatusApi;
import com.wellavio.today.logic.PushLogic;
import com.wellavio.today.util.ConfigManager;
import com.umeng.message.PushAgent;

public class DropboxLoginActivity extends Activity {    
	private WebView mWebView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_login);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_back);
		}
        mWebView = (WebView)findViewById(R.id.webview_dropbox_login);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // The client has to be set before loadUrl so that the redirect back from Dropbox is caught
        // by AuthWebViewClient.
        mWebView.setWebViewClient(new AuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(DropboxStatusApi.buildAuthUrl());
    }
	
	private void onLoginCompleted(String accessToken) {
		ConfigManager.getInstance(this).setDropboxToken(accessToken);
		ConfigManager.getInstance(this).setDropboxLogin(true);
		registerDropboxUser(accessToken);
		setResult(RESULT_OK);
		finish();
	}
	
	private void registerDropboxUser(String accessToken) {
		PushAgent pushAgent = PushAgent.getInstance(getApplicationContext());  
        // When the device has no push registration, the server is not told about the token, but
        // the local login state is still saved.
        if (pushAgent.isRegistered()) { 
            String umengId = pushAgent.getRegistrationId();
            PushLogic.getInstance(getApplicationContext()).registerDropboxUser(umengId, accessToken);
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
	
	public class AuthWebViewClient extends WebViewClient {
		@Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("https://today.example") && url.contains("#access_token=")) {
                String[] urls = url.split("=");
                String accessToken = urls[1];
                accessToken = accessToken.substring(0, accessToken.indexOf("&"));
                onLoginCompleted(accessToken);
                
            } else if (url.startsWith("https://today.example")) {
                // A refusal comes back with an error and no token.
                setResult(RESULT_CANCELED);
                finish();
            } else {
                webView.loadUrl(url);
            }
            // Returning true stops the WebView from navigating by itself, so every page load goes
            // through this method.
            return true;
        }
	}
}
