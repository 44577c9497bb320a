package com.wellavio.today.logic;

import android.content.Context;

public class GooglePlusStatusLogic implements IStatusesLogic {
    public static GooglePlusStatusLogic getInstance(Context context) {
        throw new UnsupportedOperationException("SKELETON");
    }

    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        throw new UnsupportedOperationException("SKELETON");
    }

    @Override
    public int getStatusSource() {
        return 11;
    }
}
