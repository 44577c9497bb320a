/*
 * Displays a status from any remote or local source as a card: message text with links, time,
 * source logo, an optional photo and a share button, inflated from view_status_photo. setStatus
 * sets the logo from the source code, blanks the message for OneDrive and Google+, and loads a
 * valid image through Picasso at screen width. Sharing works from the bitmap currently shown: it
 * is written into the device's MediaStore and the returned content URI is passed to ShareUtils.
 * Like the gallery view, it requires an Activity Context.
 */
package com.wellavio.today.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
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

public class PhotoStatusView extends FrameLayout {
	private ProxiLinkTextView mMessageTV;
	private TextView mTimeTV;
	private ImageView mImageView;
	private Button mShareBtn;
	private ImageView mSourceLogo;

	public PhotoStatusView(Context context) {
		super(context);
		init();
	}

	public PhotoStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_status_photo, this);
		mMessageTV = (ProxiLinkTextView) findViewById(R.id.message);
		mTimeTV = (TextView) findViewById(R.id.time);
		mImageView = (ImageView) findViewById(R.id.image);
		mSourceLogo = (ImageView) findViewById(R.id.source_logo);
		mShareBtn = (Button) findViewById(R.id.share);
	}

	public void setStatus(Status status) {
		setSourceLogo(status.getSource());
		// For these two sources the message is replaced with an empty string rather than shown.
		if (status.getSource() == Status.SOURCE_ONE_DRIVE || status.getSource() == Status.SOURCE_GPLUS) {
			mMessageTV.setTextWithLinks("");
		} else {
			mMessageTV.setTextWithLinks(status.getMessage());
		}
		mTimeTV.setText(status.getTime());
		// Assumes a non-null ImageData; an invalid one hides the image view instead of loading.
		if (status.getImageData().isValid()) {
			int screenWidth = Utils.getScreenWidth((Activity) getContext());
			String path = status.getImageData().getPath();
			// Loads the path as a string, so it may be a remote URL or a URI. The width is fixed
			// to the screen and a height of 0 keeps the aspect ratio.
			Picasso.with(getContext()).load(path).resize(screenWidth, 0).into(mImageView, new Callback() {
				@Override
				public void onSuccess() {
					// The share button is revealed only after a successful load.
					mShareBtn.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError() {

				}
			});
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}
		// Attached whether or not an image was loaded; with nothing displayed, the drawable check
		// below makes the click do nothing.
		mShareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getContext(), "001");
				Drawable drawable = mImageView.getDrawable();
				// Only a BitmapDrawable yields a bitmap to share; any other drawable, or none,
				// leaves the click with no effect.
				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					// insertImage saves a copy of the bitmap into the shared media store and
					// returns its content URI as a string, or null if saving fails.
					String path = MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
							bitmap, "", "");
					// A null or empty result means the save failed, so nothing is shared.
					if (Utils.isStringNotEmpty(path)) {
						ShareUtils.shareImage(getContext(), Uri.parse(path));
					}
				}
			}
		});
	}

	/**
	 * Sources with no case here (SOURCE_IDLE, SOURCE_ALL, SOURCE_HISTORY_EVENT, SOURCE_BIRTHDAY)
	 * leave the logo with whatever background it already had.
	 */
	private void setSourceLogo(int source) {
		switch (source) {
			case Status.SOURCE_FACEBOOK:
				mSourceLogo.setBackgroundResource(R.drawable.facebook_logo);
				break;
			case Status.SOURCE_GALLERY:
				mSourceLogo.setBackgroundResource(R.drawable.gallery_logo);
				break;
			case Status.SOURCE_WEIBO:
				mSourceLogo.setBackgroundResource(R.drawable.weibo_logo);
				break;
			case Status.SOURCE_INSTAGRAM:
				mSourceLogo.setBackgroundResource(R.drawable.instagram_logo);
				break;
			case Status.SOURCE_FLICKR:
				mSourceLogo.setBackgroundResource(R.drawable.flickr_logo);
				break;
			case Status.SOURCE_DROPBOX:
				mSourceLogo.setBackgroundResource(R.drawable.dropbox_logo);
				break;
			case Status.SOURCE_ONE_DRIVE:
				mSourceLogo.setBackgroundResource(R.drawable.one_drive_logo);
				break;
			case Status.SOURCE_TWITTER:
				mSourceLogo.setBackgroundResource(R.drawable.twitter_logo);
				break;
			case Status.SOURCE_GPLUS:
				mSourceLogo.setBackgroundResource(R.drawable.gplus_logo);
				break;
			case Status.SOURCE_WECHAT_PHOTOS:
				mSourceLogo.setBackgroundResource(R.drawable.wechat_logo);
				break;
		}
	}
}
