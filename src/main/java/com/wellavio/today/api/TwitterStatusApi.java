package com.wellavio.today.api;

import android.content.Context;

import com.wellavio.today.model.Status;

import java.util.List;

public class TwitterStatusApi {
    public static List<Status> getStatusByDates(Context context) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
