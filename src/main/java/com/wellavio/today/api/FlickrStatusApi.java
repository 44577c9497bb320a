/*
 * Queries Flickr through flickrj-android. getStatusByDates signs requests with the user's token
 * through the RequestContext. It then searches, for each date, the user's photos taken within that
 * date's range, and turns each photo into a status with its large size.
 */
package com.wellavio.today.api;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.SearchParameters;
import com.googlecode.flickrjandroid.photos.Size;
import com.wellavio.today.model.FlickrUser;
import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.FlickrHelper;
import com.wellavio.today.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The Flickr user's photos taken on given dates, as source 6 statuses.
 */
public class FlickrStatusApi {
    // Flickr's largest page
    private static final int PER_PAGE = 500;

    /**
     * Runs synchronously, signed with the user's token; an empty list when any request fails.
     */
    public static List<Status> getStatusByDates(String[] dates, FlickrUser user) {
        List<Status> statuses = new ArrayList<Status>();
        try {
            Flickr flickr = FlickrHelper.getInstance().getFlickr();
            OAuth oauth = new OAuth();
            oauth.setToken(new OAuthToken(user.token, user.tokenSecret));
            // RequestContext keeps the OAuth setting per thread, so it has to be set on the same
            // thread that then calls search.
            RequestContext.getRequestContext().setOAuth(oauth);
            for (String date : dates) {
                // Flickr keeps the taken time as the camera's local time, as the range is given.
                long[] range = TimeUtils.fbFormatDateToUnixTimeRangeInMillis(date);
                SearchParameters parameters = new SearchParameters();
                parameters.setUserId(user.id);
                parameters.setMinTakenDate(new Date(range[0]));
                parameters.setMaxTakenDate(new Date(range[1]));
                // Without these extras the results lack the taken time and the large image, and
                // the loop needs both.
                parameters.setExtras(new HashSet<String>(Arrays.asList("date_taken", "url_l")));
                // Only page 1 is read, so a date with more than 500 photos keeps just the first
                // 500.
                for (Photo photo : flickr.getPhotosInterface().search(parameters, PER_PAGE, 1)) {
                    String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(photo.getDateTaken().getTime());
                    Size size = photo.getLargeSize();
                    statuses.add(new Status(dateTime[0], dateTime[1], photo.getTitle(),
                            new ImageData(size.getSource(), size.getWidth(), size.getHeight()),
                            Status.SOURCE_FLICKR));
                }
            }
        } catch (Exception e) {
            // A failure on any date also drops the statuses already gathered for earlier dates.
            return new ArrayList<Status>();
        }
        return statuses;
    }
}
