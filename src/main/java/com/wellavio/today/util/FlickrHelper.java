/*
 * Hands out one FlickrHelper whose getFlickr builds a new Flickr client on every call.
 */
package com.wellavio.today.util;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.REST;

import java.net.URL;

/**
 * Builds the flickrj-android client with the app's key and secret.
 */
public class FlickrHelper {
    private static final String API_KEY = "YOUR_FLICKR_API_KEY";
    private static final String API_SECRET = "YOUR_FLICKR_API_SECRET";
    private static FlickrHelper sInstance;

    public static synchronized FlickrHelper getInstance() {
        if (sInstance == null) {
            sInstance = new FlickrHelper();
        }
        return sInstance;
    }

    /**
     * A client whose REST transport talks to the host and port of today.flickr.url (api.flickr.com
     * by default); flickrj always speaks https. Calls are signed with the OAuth token set in
     * flickrj's RequestContext of the calling thread.
     */
    public Flickr getFlickr() {
        try {
            // Only the host and port of this address are used; its scheme and any path are
            // dropped.
            URL url = new URL(System.getProperty("today.flickr.url", "https://api.flickr.com"));
            // When the address names no port, as the default does not, getPort returns -1 and that
            // -1 is passed to REST unchanged.
            return new Flickr(API_KEY, API_SECRET, new REST(url.getHost(), url.getPort()));
        } catch (Exception e) {
            // A malformed today.flickr.url surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
