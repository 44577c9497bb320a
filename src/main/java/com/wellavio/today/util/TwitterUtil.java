/*
 * Keeps one twitter4j client for the app and rebuilds it whenever the user's token changes.
 * getInstance builds it once without a user. setTwitterFactory replaces it, so callers should call
 * getTwitter again after a sign-in rather than keep an old reference.
 */
package com.wellavio.today.util;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Holds the app's twitter4j Twitter: the app's consumer key, the user's token once known.
 */
public class TwitterUtil {
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    private static TwitterUtil sInstance;

    private Twitter mTwitter;

    public static synchronized TwitterUtil getInstance() {
        if (sInstance == null) {
            sInstance = new TwitterUtil();
            // The userless client is built at once, so getTwitter never returns null after
            // getInstance has run.
            sInstance.setTwitterFactory(null);
        }
        return sInstance;
    }

    /**
     * Builds a new Twitter with the given user token; null gives one without a user, for sign-in.
     */
    public void setTwitterFactory(AccessToken accessToken) {
        // All four endpoints are built from this base address; the REST base is the address
        // followed by /1.1/.
        String url = System.getProperty("today.twitter.url", "https://api.twitter.com");
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setOAuthConsumerKey(CONSUMER_KEY)
                .setOAuthConsumerSecret(CONSUMER_SECRET)
                .setRestBaseURL(url + "/1.1/")
                .setOAuthRequestTokenURL(url + "/oauth/request_token")
                .setOAuthAuthorizationURL(url + "/oauth/authorize")
                .setOAuthAccessTokenURL(url + "/oauth/access_token");
        TwitterFactory factory = new TwitterFactory(builder.build());
        mTwitter = accessToken == null ? factory.getInstance() : factory.getInstance(accessToken);
    }

    public Twitter getTwitter() {
        return mTwitter;
    }
}
