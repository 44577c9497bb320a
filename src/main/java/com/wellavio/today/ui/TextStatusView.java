/*
 * Row view for a status shown as text: init inflates view_status_text into this frame and caches
 * its child views, and setStatus fills them from one Status. The message goes through
 * ProxiLinkTextView so any URL in it can be clicked, and the share button sends that same message
 * text.
 */
package com.wellavio.today.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavio.today.R;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.ShareUtils;

public class TextStatusView extends FrameLayout {

    private ProxiLinkTextView mMessageTV;
    private TextView mTimeTV;
    private ImageView mSourceLogo;
    private Button mShareBtn;

    public TextStatusView(Context context) {
        super(context);
        init();
    }

    public TextStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_status_text, this);
        mMessageTV = (ProxiLinkTextView)findViewById(R.id.message);
        mTimeTV = (TextView)findViewById(R.id.time);
        mSourceLogo = (ImageView)findViewById(R.id.source_logo);
        mShareBtn = (Button) findViewById(R.id.share);
    }

    public  void setStatus(final Status status){
        mMessageTV.setTextWithLinks(status.getMessage());
        mTimeTV.setText(status.getTime());
        setSourceLogo(status.getSource());
        mShareBtn.setVisibility(VISIBLE);
        // A new listener that captures this status is set on every call, so a recycled view always
        // shares the message it currently shows.
        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.shareText(getContext(), status.getMessage());
            }
        });
    }

    private void setSourceLogo(int source){
        // Only four sources set a logo. Any other source leaves the logo's existing background,
        // which in a recycled row is the previous status's logo.
        switch (source){
            case Status.SOURCE_FACEBOOK:
                mSourceLogo.setBackgroundResource(R.drawable.facebook_logo);
                break;
            case Status.SOURCE_GALLERY:
                mSourceLogo.setBackgroundResource(R.drawable.gallery_logo);
                break;
            case Status.SOURCE_WEIBO:
                mSourceLogo.setBackgroundResource(R.drawable.weibo_logo);
                break;
            case Status.SOURCE_TWITTER:
                mSourceLogo.setBackgroundResource(R.drawable.twitter_logo);
                break;
        }
    }
}
