/*
 * Stand-in for Umeng's push SDK (com.umeng.message), which no registry serves. enable() registers
 * this device: it makes a registration id once, keeps it across starts in the app's preferences
 * file "umeng_push", and reports it to the register callback on the main thread.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {
    static final String PREFS = "umeng_push";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static PushAgent sInstance;

    private final SharedPreferences mPrefs;
    private final TagManager mTagManager;
    private IUmengRegisterCallback mRegisterCallback;

    private PushAgent(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mTagManager = new TagManager(mPrefs);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent(context);
        }
        return sInstance;
    }

    /** An app start; the stand-in logs it. */
    public void onAppStart() {
        android.util.Log.i("PushAgent", "app start");
    }

    public void enable() {
        if (!isRegistered()) {
            // The id is a random UUID made on the device, whereas Umeng's push service gets the
            // device token from its servers.
            mPrefs.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString()).commit();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mRegisterCallback != null) {
                    mRegisterCallback.onRegistered(getRegistrationId());
                }
            }
        });
    }

    public void setRegisterCallback(IUmengRegisterCallback callback) {
        mRegisterCallback = callback;
    }

    public boolean isRegistered() {
        return getRegistrationId().length() > 0;
    }

    public String getRegistrationId() {
        return mPrefs.getString(KEY_REGISTRATION_ID, "");
    }

    public TagManager getTagManager() {
        return mTagManager;
    }
}
