/*
 * Displays a gallery-sourced status as a card: a source logo, the time text, the photo and a share
 * button, inflated from view_status_gallery. setStatus picks the logo from the source code and
 * then handles only local images: it loads the file with Picasso at screen width and shows the
 * share button once loading succeeds. For a non-local image nothing is loaded and no share action
 * is attached. The view's Context must be an Activity, because the screen width is read through a
 * cast.
 */
package com.wellavio.today.ui;

import android.app.Activity;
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
import com.wellavio.today.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class GalleryStatusView extends FrameLayout {
	private TextView mTimeTV;
	private ImageView mImageView;
	private Button mShareBtn;
	private ImageView mSourceLogo;

	public GalleryStatusView(Context context) {
		super(context);
		init();
	}

	public GalleryStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_status_gallery, this);
		mTimeTV = (TextView) findViewById(R.id.time);
		mImageView = (ImageView) findViewById(R.id.image);
		mSourceLogo = (ImageView) findViewById(R.id.source_logo);
		mShareBtn = (Button) findViewById(R.id.share);
	}

	public void setStatus(final Status status) {
		// Only WeChat photos get their own logo; every other source, including SOURCE_IDLE, shows
		// the gallery logo.
		if (status.getSource() == Status.SOURCE_WECHAT_PHOTOS) {
			mSourceLogo.setBackgroundResource(R.drawable.wechat_logo);
		} else {
			mSourceLogo.setBackgroundResource(R.drawable.gallery_logo);
		}
		mTimeTV.setText(status.getTime());
		// Assumes getImageData() is non-null, so the status must carry an image.
		if (status.getImageData().isLocal()) {
			File imageFile = new File(status.getImageData().getPath());
			// Casting getContext() to Activity throws ClassCastException if the view was inflated
			// with another kind of Context.
			int screenWidth = Utils.getScreenWidth((Activity) getContext());
			// A target height of 0 tells Picasso to keep the aspect ratio, so a 4000x3000 photo on
			// a 1080-pixel-wide screen is scaled to 1080x810.
			Picasso.with(getContext()).load(imageFile).resize(screenWidth, 0).into(mImageView, new Callback() {
				@Override
				public void onSuccess() {
					// The share button appears only after the image has actually loaded, so a
					// failed load never offers sharing.
					mShareBtn.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError() {

				}
			});
			// Shares the original file by its path, not the resized bitmap shown on screen, after
			// recording an analytics event.
			mShareBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(getContext(), "001");
					ShareUtils.shareImage(getContext(), status.getImageData().getPath());
				}
			});

		}
	}
}
