/*
 * Row view for a status with a video: it shows a still image and reveals the play button only
 * after Picasso has loaded that image. setStatus stores the status in mStatus, which the play and
 * share listeners set up in init read at click time, so setStatus must run before either button
 * can be tapped. Gallery statuses load a local image file scaled to screen width, while other
 * sources load the image path and crop portrait images. Play opens VideoActivity with the video
 * URI.
 */
package com.wellavio.today.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavio.today.R;
import com.wellavio.today.VideoActivity;
import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.ShareUtils;
import com.wellavio.today.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class VideoStatusView extends FrameLayout {

    private ImageView mImageView;
    private View mPlayBtn;
    private TextView mTimeTV;
    private ImageView mSourceLogo;
    private Button mShareBtn;
    private Status mStatus;

    public VideoStatusView(Context context) {
        super(context);
        init();
    }

    public VideoStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_status_video, this);

        mImageView = (ImageView)findViewById(R.id.image);
        mPlayBtn = findViewById(R.id.play);
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event before the player is launched; the event id is passed
                // exactly as given.
                MobclickAgent.onEvent(getContext(), "050");
                Intent intent = new Intent(getContext(), VideoActivity.class);
                // The still image path travels as the "image" extra, and the video address is
                // parsed into the intent's data URI.
                intent.putExtra("image", mStatus.getImageData().getPath());
                intent.setData(Uri.parse(mStatus.getVideo()));
                getContext().startActivity(intent);

            }
        });

        mSourceLogo = (ImageView)findViewById(R.id.source_logo);
        mTimeTV = (TextView)findViewById(R.id.time);
        mShareBtn = (Button) findViewById(R.id.share);
        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // only local gallery videos can be shared
                if(mStatus.getSource() == Status.SOURCE_GALLERY){
                    ShareUtils.shareVideo(getContext(), Uri.parse(mStatus.getVideo()));
                }
            }
        });
    }

    public void setStatus(Status status){
        mStatus = status;
        setSourceLogo(mStatus.getSource());
        mTimeTV.setText(mStatus.getTime());
        // The play button is hidden first so that a recycled row never shows it before this
        // status's image has loaded. The success callbacks make it visible again, and after a load
        // error it stays hidden.
        mPlayBtn.setVisibility(GONE);

        if(mStatus.getSource() == Status.SOURCE_GALLERY){
            File imageFile = new File(status.getImageData().getPath());
            // The context is cast to Activity for Utils.getScreenWidth, so this view must live in
            // an Activity. A target height of 0 makes Picasso scale the image to screen width and
            // keep its aspect ratio.
            int screenWidth = Utils.getScreenWidth((Activity) getContext());
            Picasso.with(getContext()).load(imageFile).resize(screenWidth, 0).into(mImageView, new Callback() {
                @Override
                public void onSuccess() {
                    mPlayBtn.setVisibility(VISIBLE);
                }

                @Override
                public void onError() {

                }
            });
        }else{
            if(mStatus.getImageData().isValid()){
                int screenWidth = Utils.getScreenWidth((Activity)getContext());
                int height = 0;
                ImageData image = status.getImageData();
                // Only portrait images get a fixed height: the image's width-to-height ratio is
                // applied to the screen width, which gives a landscape-shaped box. Example: a 600
                // x 800 image on a 1080-pixel-wide screen gives 1080 * 600 / 800 = 810, so the
                // image is center-cropped to 1080 x 810.
                if(isNeedCropImage(image)){
                    height = screenWidth * image.getWidth() / image.getHeight();
                }

                String imageUrl = image.getPath();
                RequestCreator requestCreator = Picasso.with(getContext()).load(imageUrl).resize(screenWidth, height);
                // centerCrop needs both target dimensions, so it is applied only when a height was
                // computed; otherwise the image keeps its own aspect ratio.
                if(height > 0){
                    requestCreator.centerCrop();
                }
                requestCreator.into(mImageView, new Callback(){

                    @Override
                    public void onSuccess() {
                        mPlayBtn.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onError() {

                    }
                });

                mImageView.setVisibility(VISIBLE);
            }else{
                // Without a valid image the image view is hidden, and because no load starts, the
                // play button stays hidden too.
                mImageView.setVisibility(GONE);
            }
        }
    }

    /**
     * Zero or negative dimensions mean the size is unknown and never trigger a crop; square and
     * landscape images don't either.
     */
    private boolean isNeedCropImage(ImageData imageData){
        if(imageData.getWidth() > 0 &&
                imageData.getHeight() > 0 &&
                imageData.getWidth() < imageData.getHeight()){
            return true;
        }else{
            return false;
        }
    }

    private void setSourceLogo(int source){
        // A source not listed here leaves the logo's existing background in place.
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
        }
    }
}
