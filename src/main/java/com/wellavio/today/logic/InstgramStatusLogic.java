package com.wellavio.today.logic;

import android.content.Context;

import com.wellavio.today.model.InstagramUser;

public class InstgramStatusLogic implements IStatusesLogic {
    public static InstgramStatusLogic getInstance(Context context) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void svaeUser(InstagramUser user) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void saveRequestToken(String requestToken) {
        throw new UnsupportedOperationException("SKELETON");
    }

    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        throw new UnsupportedOperationException("SKELETON");
    }

    @Override
    public int getStatusSource() {
        return 5;
    }
}
