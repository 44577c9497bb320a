package com.wellavio.today.logic;

import android.content.Context;

public class OneDriveStatusLogic implements IStatusesLogic {
    public static OneDriveStatusLogic getInstance(Context context) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void requestAllStatuses() {
        throw new UnsupportedOperationException("SKELETON");
    }

    @Override
    public void requestStatuses(String[] dates, RequestStatusesCallback callback) {
        throw new UnsupportedOperationException("SKELETON");
    }

    @Override
    public int getStatusSource() {
        return 9;
    }
}
