/*
 * Shows a full-screen translucent dialog that dims what lies behind it, can host an AdView, and
 * offers two buttons. Callers pass the ad view and plain DialogInterface.OnClickListener callbacks
 * through the setters, and the dialog wraps each callback in a View.OnClickListener that reports
 * the matching BUTTON_POSITIVE or BUTTON_NEGATIVE and then dismisses. initView runs from onCreate
 * and reads these fields once, so the setters must be called before the dialog is first shown;
 * later calls do not reach the views.
 */
package com.wellavio.today.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.wellavio.today.R;

public class CloseAdDialog extends Dialog {
	
    private RelativeLayout mContainer;
    private AdView mAdView;
    private View mPositiveButton;
    private View mNegativeButton;
    private PositiveButtonClickWrapperListener mPositiveButtonListener;
    private NegativeButtonClickWrapperListener mNegativeButtonListener;
    
    public CloseAdDialog(Context context) {
        // The translucent, no-title theme lets the dimmed activity show through around the custom
        // layout.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView() {
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // 0.8 dims the content behind the dialog to 20% of its brightness.
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.custom_dialog_close_ad);
        mContainer = (RelativeLayout) findViewById(R.id.container);
        // With no ad view set, the container stays empty and only the buttons show.
        if (mAdView != null) {
            mContainer.addView(mAdView);
        }
        mPositiveButton = findViewById(R.id.positive_btn);
        mNegativeButton = findViewById(R.id.negative_btn);

        // If a setter was never called, its wrapper field is null, so that button gets no click
        // listener and does not dismiss the dialog.
        mPositiveButton.setOnClickListener(mPositiveButtonListener);
        mNegativeButton.setOnClickListener(mNegativeButtonListener);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The view is added to the container in onCreate, so it must not already belong to another
     * parent, because addView throws in that case.
     */
    public void setAdView(AdView adView) {
        this.mAdView = adView;
    }

    /**
     * Stores a new wrapper, even for a null listener, so the button will still dismiss the dialog.
     */
    public void setPositiveButtonClickListener(DialogInterface.OnClickListener l) {
        mPositiveButtonListener = new PositiveButtonClickWrapperListener(l);
    }

    public void setNegativeButtonClickListener(DialogInterface.OnClickListener l) {
        mNegativeButtonListener = new NegativeButtonClickWrapperListener(l);
    }

    /**
     * Reports a positive click to the wrapped listener, if there is one, and dismisses in either
     * case.
     */
    class PositiveButtonClickWrapperListener implements View.OnClickListener {

        private final DialogInterface.OnClickListener mListener;

        PositiveButtonClickWrapperListener(DialogInterface.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClick(CloseAdDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
            CloseAdDialog.this.dismiss();
        }
    }

    /**
     * Mirror of the positive wrapper, reporting BUTTON_NEGATIVE before dismissing.
     */
    class NegativeButtonClickWrapperListener implements View.OnClickListener {

        private final DialogInterface.OnClickListener mListener;

        NegativeButtonClickWrapperListener(DialogInterface.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClick(CloseAdDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
            CloseAdDialog.this.dismiss();
        }
    }
}
