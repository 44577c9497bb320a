/*
 * Inflates view_status_history_event into this FrameLayout and fills its message and time views
 * from a Status.
 */
package com.wellavio.today.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wellavio.today.R;
import com.wellavio.today.model.Status;

/**
 * A history event row (source 3): its message and time.
 */
public class HistoryEventStatusView extends FrameLayout {
    private ProxiLinkTextView mMessageTV;
    private TextView mTimeTV;

    public HistoryEventStatusView(Context context) {
        super(context);
        init();
    }

    public HistoryEventStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Attaching the layout to this FrameLayout places its views underneath it, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_status_history_event, this);
        mMessageTV = (ProxiLinkTextView) findViewById(R.id.message);
        mTimeTV = (TextView) findViewById(R.id.time);
    }

    public void setStatus(Status status) {
        // The message goes through setTextWithLinks, while the time is shown exactly as the Status
        // gives it, with no formatting here.
        mMessageTV.setTextWithLinks(status.getMessage());
        mTimeTV.setText(status.getTime());
    }
}
