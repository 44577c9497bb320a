/*
 * Opens a Facebook session and reports the outcome to the caller as the activity result. onCreate
 * wraps the shared status callback in a UiLifecycleHelper and asks the SDK to open the active
 * session. The callback sends an opened state to onLoginCompleted and a closed one to
 * onLoginFailed, and both set the result and finish. Every lifecycle method and onActivityResult
 * is forwarded to the helper, because the SDK's login flow needs them to deliver its state
 * changes.
 */
package com.wellavio.today;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.wellavio.today.logic.FacebookStatusLogic;
import com.wellavio.today.logic.PushLogic;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.IntentUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Arrays;

/**
 * Opens the Facebook session through the SDK's own login screen, with the read permissions of
 * TodayActivity's login button. Opened from the connect notification, it goes on to the Today
 * screen.
 */
public class FacebookLoginActivity extends Activity {
    private UiLifecycleHelper mUiHelper;
    private boolean mIsFromNotification;
    private Session.StatusCallback mCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Opening is ignored; an open or a closed state ends the screen.
            if (state.isOpened()) {
                onLoginCompleted(session);
            } else if (state.isClosed()) {
                onLoginFailed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, so a plain start only returns a result and opens no other screen
        // afterwards.
        mIsFromNotification = getIntent().getBooleanExtra("is_from_notification", false);
        mUiHelper = new UiLifecycleHelper(this, mCallback);
        mUiHelper.onCreate(savedInstanceState);
        String permissions = "user_status,user_photos,user_birthday,user_videos";
        // The true argument lets the SDK show its login UI. The split turns the comma string into
        // four permission names.
        Session.openActiveSession(this, true, Arrays.asList(permissions.split(",")), mCallback);
    }

    private void onLoginCompleted(Session session) {
        // The session and the login flag are stored before the result is set and the screen
        // finishes.
        FacebookStatusLogic.getInstance(this).setSession(session);
        ConfigManager.getInstance(this).setFacebookLogin(true);
        registerFacebookUser(session);
        setResult(RESULT_OK);
        finish();
        // finish only marks the activity to end, so this context can still start the Today screen
        // afterwards.
        if (mIsFromNotification) {
            MobclickAgent.onEvent(this, "064");
            IntentUtils.startTodayActivity(this);
        }
    }

    private void onLoginFailed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * As TodayActivity.setFacebookLoginCompleted: only once the Umeng registration has finished.
     */
    private void registerFacebookUser(Session session) {
        PushAgent pushAgent = PushAgent.getInstance(getApplicationContext());
        // Without a registration id there is nothing to pair the token with, so the server call is
        // skipped and not retried here.
        if (pushAgent.isRegistered()) {
            String umengId = pushAgent.getRegistrationId();
            PushLogic.getInstance(getApplicationContext()).registerFacebookUser(umengId, session.getAccessToken());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the helper pass the SDK's login result on to the session, which then
        // calls mCallback.
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This and the other forwarded lifecycle calls keep the helper's session tracking in step
        // with the activity.
        mUiHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }
}
