package com.wellavio.today.util;

import com.googlecode.flickrjandroid.Flickr;

public class FlickrHelper {
    public static FlickrHelper getInstance() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public Flickr getFlickr() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
