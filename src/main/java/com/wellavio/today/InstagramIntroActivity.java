/*
 * The intro screen for Instagram. Connect starts the login through IntentUtils. A RESULT_OK
 * answer, like Skip, runs the inherited goOn, which opens the Today screen.
 */
package com.wellavio.today;

import android.content.Intent;

import com.wellavio.today.util.IntentUtils;

public class InstagramIntroActivity extends IntroActivity {
    /**
     * The request code IntentUtils starts InstagramLoginActivity with.
     */
    private static final int REQUEST_INSTAGRAM_LOGIN = 1;

    public InstagramIntroActivity() {
        super(R.drawable.instagram_logo, R.string.intro_instagram);
    }

    @Override
    protected void connect() {
        IntentUtils.startInstagramLoginActivityForResult(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves the intro open for Skip or another Connect.
        if (requestCode == REQUEST_INSTAGRAM_LOGIN && resultCode == RESULT_OK) {
            goOn();
        }
    }
}
