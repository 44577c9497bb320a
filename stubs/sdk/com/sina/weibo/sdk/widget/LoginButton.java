/*
 * Stands in for the Weibo SDK's LoginButton. A click opens the Weibo authorize address for a
 * result; the result comes back through onActivityResult as the redirect address, whose
 * access_token, expires_in and uid (or error) end the sign-in through the listener.
 */
package com.sina.weibo.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class LoginButton extends Button {
    private static final int REQUEST_CODE = 5650;
    private WeiboAuthListener mListener;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWeiboAuthInfo(final AuthInfo authInfo, WeiboAuthListener listener) {
        mListener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Weibo SDK signs in through the Weibo app or its own web dialog; here a plain
                // ACTION_VIEW of the authorize address is started and its result is awaited.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authInfo.getAuthorizeUrl()));
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            mListener.onCancel();
            return;
        }
        Uri uri = data.getData();
        if (uri.getQueryParameter("error") != null) {
            mListener.onWeiboException(new WeiboException(uri.getQueryParameter("error")));
            return;
        }
        Bundle values = new Bundle();
        for (String name : uri.getQueryParameterNames()) {
            values.putString(name, uri.getQueryParameter(name));
        }
        mListener.onComplete(values);
    }
}
