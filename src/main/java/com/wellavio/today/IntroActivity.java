/*
 * Base class for the first-run intro screens. A subclass passes its logo and text resources to the
 * constructor. onCreate fills the shared activity_intro layout with them, wires Connect to the
 * subclass's connect and wires Skip to goOn. Subclasses override goOn to choose a different next
 * screen, and call it themselves once their login succeeds.
 */
package com.wellavio.today;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavio.today.util.IntentUtils;

/**
 * A first-run screen offering one source: its logo, a line of text, Connect and Skip. Skip, or a
 * login that completes, goes on as MainActivity orders the screens.
 */
public abstract class IntroActivity extends Activity {
    /**
     * These ids are fixed by each subclass's no-argument constructor, since Android creates
     * activities through that constructor.
     */
    private final int mLogoResId;
    private final int mTextResId;

    protected IntroActivity(int logoResId, int textResId) {
        mLogoResId = logoResId;
        mTextResId = textResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ((ImageView) findViewById(R.id.intro_logo)).setImageResource(mLogoResId);
        ((TextView) findViewById(R.id.intro_text)).setText(mTextResId);
        findViewById(R.id.intro_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect();
            }
        });
        findViewById(R.id.intro_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goOn();
            }
        });
    }

    /**
     * Starts the source's login; a cancelled one leaves this screen as it is.
     */
    protected abstract void connect();

    /**
     * The Today screen comes next, unless a subclass says otherwise.
     */
    protected void goOn() {
        IntentUtils.startTodayActivity(this);
        // Finishing keeps the intro off the back stack, so Back from the Today screen does not
        // return here.
        finish();
    }
}
