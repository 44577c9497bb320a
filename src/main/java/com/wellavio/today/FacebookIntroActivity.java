/*
 * A first-run intro screen for Facebook. Connect starts FacebookLoginActivity for a result. A
 * RESULT_OK answer, like Skip, runs goOn, which reads ConfigManager's Instagram flag to pick the
 * next screen.
 */
package com.wellavio.today;

import android.content.Intent;

import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.IntentUtils;

/**
 * Goes on to the Instagram intro while Instagram is not connected, else to the Today screen.
 */
public class FacebookIntroActivity extends IntroActivity {
    private static final int REQUEST_FACEBOOK_LOGIN = 0;

    public FacebookIntroActivity() {
        super(R.drawable.facebook_logo, R.string.intro_facebook);
    }

    @Override
    protected void connect() {
        startActivityForResult(new Intent(this, FacebookLoginActivity.class), REQUEST_FACEBOOK_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login comes back as RESULT_CANCELED and leaves this screen open for another
        // Connect or Skip.
        if (requestCode == REQUEST_FACEBOOK_LOGIN && resultCode == RESULT_OK) {
            goOn();
        }
    }

    @Override
    protected void goOn() {
        if (!ConfigManager.getInstance(this).isInstagramLogin()) {
            IntentUtils.startInstagramIntroActivity(this);
            // Finishing here keeps this screen off the back stack once the Instagram intro has
            // opened.
            finish();
        } else {
            super.goOn();
        }
    }
}
