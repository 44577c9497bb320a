package com.wellavio.today.api;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.wellavio.today.model.Status;

import java.util.List;

public class WeiboStatusApi {
    public static void getStatuses(Context context, Oauth2AccessToken token, long maxId, long sinceId,
            int page, Callback callback) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public interface Callback {
        void onLoaded(int page, long firstSinceId, long lastSinceId, List<Status> statuses);

        void onError();
    }
}
