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
        mWebView.setWebViewClient(new AuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(DropboxStatusApi.buildAuthUrl());
    }
	
	private void onLoginCompleted(String acessToken) {
		ConfigManager.getInstance(this).setDropboxToken(acessToken);
		ConfigManager.getInstance(this).setDropboxLogin(true);
		registerDropboxUser(acessToken);
		setResult(RESULT_OK);
		finish();
	}
	
	private void registerDropboxUser(String accessToken) {
		PushAgent pushAgent = PushAgent.getInstance(getApplicationContext());  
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
                String acessToken = urls[1];
                acessToken = acessToken.substring(0, acessToken.indexOf("&"));
                onLoginCompleted(acessToken);
                
            } else if (url.startsWith("https://today.example")) {
                // A refusal comes back with an error and no token.
                setResult(RESULT_CANCELED);
                finish();
            } else {
                webView.loadUrl(url);
            }
            return true;
        }
	}
}
