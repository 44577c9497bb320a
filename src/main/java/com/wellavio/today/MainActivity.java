/*
 * Routes the app launch to the right screen. It first refreshes the online config and records
 * launches that came from push. On the first run of this version, a simplified locale goes to the
 * Weibo intro unless already logged in there; other locales go to the Facebook intro, then the
 * Instagram intro, until both logins exist. In every other case it goes to the Today screen. On
 * that Today route it may also load an AdMob interstitial, and then this activity stays open until
 * the ad loads or fails, and the ad listener calls finish.
 */
package com.wellavio.today;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.IntentUtils;
import com.wellavio.today.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
	private InterstitialAd mInterstitialAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);
        reportLaunchFrom();
        if (ConfigManager.getInstance(this).isThisVersionFirstRun()) {
        	if (Utils.isSimplified()) {
				// In the simplified-locale path, no launch ad is tried, and the activity always
				// finishes here.
				if (!ConfigManager.getInstance(this).isWeiboLogin()) {
					IntentUtils.startWeiboIntroActivity(this);
				} else {
	            	IntentUtils.startTodayActivity(this);
				}
				finish();
        	} else {
        		if (!ConfigManager.getInstance(this).isFacebookLogin()) {
        			IntentUtils.startFacebookIntroActivity(this);
        			finish();
        		} else if (!ConfigManager.getInstance(this).isInstagramLogin()) {
        			IntentUtils.startInstagramIntroActivity(this);
        			finish();
        		} else {
                	IntentUtils.startTodayActivity(this);
        			// tryShowLaunchAd takes over finishing, either right away or later through the
        			// ad listener.
        			tryShowLaunchAd();
        		}
        	}
        } else {
        	IntentUtils.startTodayActivity(this);
        	tryShowLaunchAd();
        }
    }
    
    private void tryShowLaunchAd() {
    	if (canShowLaunchAd()) {
    		initAdmobInterstitialAd();
    		// The time is recorded when loading starts, not when the ad is shown, so a failed load
    		// still counts toward the gap.
    		ConfigManager.getInstance(MainActivity.this).setLastTimeShowLaunchAd(System.currentTimeMillis());
			
		} else {
			finish();
		}
    }
    
    private boolean canShowLaunchAd() {
    	// A simplified locale never shows the launch ad.
    	if (Utils.isSimplified()) {
    		return false;
    	}
    	
    	long lastTime = ConfigManager.getInstance(this).getLastTimeShowLaunchAd();
    	long now = System.currentTimeMillis();
    	// With a gap of 7 days the limit is 604,800,000 ms. A last ad shown 8 days ago passes, and
    	// then the ad also needs "launch_ad_enable" to be exactly "1". A missing value or any
    	// other value means false.
    	if (now -  lastTime > TimeUnit.DAYS.toMillis(getShowLaunchAdGapDay())) {
    		String enable = OnlineConfigAgent.getInstance().getConfigParams(this, "launch_ad_enable");
        	return "1".equals(enable);
    	}
    	
    	return false;
    }
    
    private int getShowLaunchAdGapDay() {
    	// Falls back to 7 days when the parameter is null, empty or not an integer. For example
    	// "3" gives 3 and "abc" gives 7.
    	String gap = OnlineConfigAgent.getInstance().getConfigParams(this, "launch_ad_gap_day");
    	if (gap != null && gap.length() > 0) {
    		try {
    			return Integer.parseInt(gap);
			} catch (Exception e) {
				return 7;
			}
    	}
    	return 7;
    	
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// This covers push launches while the activity is already running, and reportLaunchFrom
    	// covers the intent that first started it. The "" default stops a missing key from
    	// throwing.
    	Bundle bun = intent.getExtras();
        //确定是友盟传过来的标记
        if (bun != null && bun.getString("from", "").equals("push")) {
        	MobclickAgent.onEvent(this, "053");
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    private void reportLaunchFrom() {
    	Bundle bun = getIntent().getExtras();
        //确定是友盟传过来的标记
        if (bun != null && bun.getString("from", "").equals("push")) {
        	MobclickAgent.onEvent(this, "053");
        }    
    }

    private void initAdmobInterstitialAd() {	
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		mInterstitialAd.setAdListener(new AdListener() {
		    @Override
		    public void onAdLoaded() {
		    	MobclickAgent.onEvent(MainActivity.this, "054");
		        // The ad is shown first, and then this activity finishes so that Back does not
		        // return to it.
		        mInterstitialAd.show();
		        finish();
		    }

		    @Override
		    public void onAdFailedToLoad(int errorCode) {
		    	// The activity finishes whatever the error, and the error text is only logged. A
		    	// code not listed below logs an empty string.
		    	finish();
				String error = "";
		    	switch (errorCode) {				
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					error = "Internal error";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					error = "Invalid request";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					error = "Network Error";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					error = "No fill";
					break;
				}
				Log.e("admob", error);
		    }
		});
		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		mInterstitialAd.loadAd(adRequest);
	}
}
