package com.wellavio.today.api;

import com.wellavio.today.model.FlickrUser;
import com.wellavio.today.model.Status;

import java.util.List;

public class FlickrStatusApi {
    public static List<Status> getStatusByDates(String[] dates, FlickrUser user) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
