/*
 * The intro screen for Weibo. onCreate finds the SDK's LoginButton in the base layout and gives it
 * the app key, the redirect address, the read scope and a listener; Connect just clicks that
 * button. The SDK's result reaches the button through onActivityResult. The listener then saves a
 * valid token, sets the Weibo flag and goes on through the base goOn.
 */
package com.wellavio.today;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.widget.LoginButton;
import com.wellavio.today.util.AccessTokenKeeper;
import com.wellavio.today.util.ConfigManager;

/**
 * Logs in through the Weibo SDK's LoginButton as TodayActivity does.
 */
public class WeiboIntroActivity extends IntroActivity {
    private LoginButton mWeiboLoginButton;

    public WeiboIntroActivity() {
        super(R.drawable.weibo_logo, R.string.intro_weibo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, because it sets the layout that holds the login button.
        super.onCreate(savedInstanceState);
        mWeiboLoginButton = (LoginButton) findViewById(R.id.weibo_login_button);
        AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "statuses_to_me_read");
        mWeiboLoginButton.setWeiboAuthInfo(authInfo, new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
                // Only a valid token is saved and goes on; an invalid one stays on this screen.
                if (accessToken != null && accessToken.isSessionValid()) {
                    ConfigManager.getInstance(WeiboIntroActivity.this).setWeiboLogin(true);
                    AccessTokenKeeper.writeAccessToken(getApplicationContext(), accessToken);
                    goOn();
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // An SDK error is only shown as a toast, and the screen stays open for another
                // try.
                Toast.makeText(WeiboIntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                // A cancel keeps this screen, where Skip or Connect remain.
            }
        });
    }

    @Override
    protected void connect() {
        // performClick runs the button's own click handling, which starts the SDK sign-in just as
        // a tap would.
        mWeiboLoginButton.performClick();
    }

    /**
     * The SDK's login button ends its sign-in from the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mWeiboLoginButton.onActivityResult(requestCode, resultCode, data);
    }
}
