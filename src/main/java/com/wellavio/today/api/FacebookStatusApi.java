package com.wellavio.today.api;

import com.facebook.Session;
import com.wellavio.today.model.Status;

import java.util.List;

public class FacebookStatusApi {
    public static void getStatusByDates(Session session, String[] dates, Callback callback) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public interface Callback {
        void onCompleted(List<Status> statuses);
    }
}
