/*
 * Plays a video with the standard playback controls. Picasso loads the preview from the extra:
 * from a file when ImageData calls it local, or from its address when it is valid. The VideoView
 * loads the intent's data, and once it is prepared the listener hides the preview and starts
 * playback.
 */
package com.wellavio.today;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.wellavio.today.model.ImageData;

import java.io.File;

/**
 * Plays the video in the intent's data; the extra "image" is its preview, shown until the video
 * is ready.
 */
public class VideoActivity extends Activity {
    private VideoView mVideoView;
    private ImageView mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mVideoView = (VideoView) findViewById(R.id.video);
        mPreview = (ImageView) findViewById(R.id.image);

        ImageData preview = new ImageData(getIntent().getStringExtra("image"));
        // A preview that is neither local nor valid loads nothing, and the image view stays as the
        // layout sets it.
        if (preview.isLocal()) {
            Picasso.with(this).load(new File(preview.getPath())).into(mPreview);
        } else if (preview.isValid()) {
            Picasso.with(this).load(preview.getPath()).into(mPreview);
        }

        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPreview.setVisibility(View.GONE);
                mVideoView.start();
            }
        });
        // The URI is set last, so the prepared listener is already in place when preparation
        // finishes.
        mVideoView.setVideoURI(getIntent().getData());
    }
}
