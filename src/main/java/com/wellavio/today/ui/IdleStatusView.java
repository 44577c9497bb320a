/*
 * A view with no state of its own: both constructors only inflate view_status_idle into this
 * FrameLayout.
 */
package com.wellavio.today.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.wellavio.today.R;

/**
 * The row of a date on which nothing was found.
 */
public class IdleStatusView extends FrameLayout {

    public IdleStatusView(Context context) {
        super(context);
        init();
    }

    public IdleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The layout must be attached here, since nothing else gives this view any children.
        LayoutInflater.from(getContext()).inflate(R.layout.view_status_idle, this);
    }
}
