/*
 * Reads the user's own timeline through the shared TwitterUtil client and turns each tweet into a
 * status. The newest tweet id is kept in ConfigManager so later calls ask only for newer tweets.
 * The client first gets the stored token if it has no authorization yet.
 */
package com.wellavio.today.api;

import android.content.Context;

import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.ConfigManager;
import com.wellavio.today.util.TimeUtils;
import com.wellavio.today.util.TwitterUtil;

import java.util.ArrayList;
import java.util.List;

import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TwitterStatusApi {
    /**
     * The user's tweets newer than the saved since id (all recent ones when none is saved yet),
     * as source-10 statuses; the newest id is saved for the next call. Empty on a service error.
     */
    public static List<Status> getStatusByDates(Context context) {
        List<Status> statuses = new ArrayList<Status>();
        ConfigManager cm = ConfigManager.getInstance(context);
        long sinceId = cm.getTwitterLastSinceId();
        // At most 200 tweets come back per call.
        Paging paging = new Paging().count(200);
        // -1 means no id was saved yet, so no lower bound is sent.
        if (sinceId != -1) {
            paging.setSinceId(sinceId);
        }
        // A cold start loads in TodayActivity.onCreate, before onResume hands over the saved token.
        if (!TwitterUtil.getInstance().getTwitter().getAuthorization().isEnabled()) {
            TwitterUtil.getInstance().setTwitterFactory(new AccessToken(cm.getTwitterToken(), cm.getTwitterTokenSecret()));
        }
        List<twitter4j.Status> tweets;
        try {
            tweets = TwitterUtil.getInstance().getTwitter().getUserTimeline(paging);
        } catch (TwitterException e) {
            return statuses;
        }
        // Starts at the saved id, so an empty reply leaves it equal and nothing is written; from
        // -1, the first tweet's id replaces it.
        long newestId = sinceId;
        for (twitter4j.Status tweet : tweets) {
            newestId = Math.max(newestId, tweet.getId());
            String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(tweet.getCreatedAt().getTime());
            ImageData imageData = null;
            // Only the first photo is kept and other media types are passed over; a tweet without
            // a photo gets null image data.
            for (MediaEntity media : tweet.getMediaEntities()) {
                if ("photo".equals(media.getType())) {
                    // The large size supplies the width and height stored with the https media
                    // address.
                    MediaEntity.Size size = media.getSizes().get(MediaEntity.Size.LARGE);
                    imageData = new ImageData(media.getMediaURLHttps(), size.getWidth(), size.getHeight());
                    break;
                }
            }
            statuses.add(new Status(dateTime[0], dateTime[1], tweet.getText(), imageData, Status.SOURCE_TWITTER));
        }
        if (newestId != sinceId) {
            cm.setTwitterLastSinceId(newestId);
        }
        return statuses;
    }
}
