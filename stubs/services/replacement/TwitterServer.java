/*
 * Stands in for Twitter (api.twitter.com) as twitter4j calls it for the app: the OAuth 1.0a steps
 * (request_token, authorize, access_token) and statuses/user_timeline. It holds one user and their
 * tweets. Signatures are not verified; the consumer key and the oauth_token/oauth_verifier values
 * of the Authorization header are checked instead.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer extends ReplacementServer {
    private final String mConsumerKey;
    private final long mUserId;
    private final String mToken;
    private final String mTokenSecret;
    private final List<JSONObject> mTweets = new ArrayList<>();
    /** request token -> its callback, then -> its verifier once the user allowed it */
    private final Map<String, String> mCallbacks = new HashMap<>();
    private final Map<String, String> mVerifiers = new HashMap<>();
    private boolean mRefuse;
    /** The since_id of each timeline call, "null" when none was sent. */
    public final List<String> sinceIds = new CopyOnWriteArrayList<>();

    public TwitterServer(String consumerKey, long userId, String token, String tokenSecret) {
        super("twitter");
        mConsumerKey = consumerKey;
        mUserId = userId;
        mToken = token;
        mTokenSecret = tokenSecret;
    }

    /** The user answers "Cancel" on the authorize page. */
    public synchronized void refuseSignIn() {
        mRefuse = true;
    }

    /** A tweet of the user; photoUrl null for none. */
    public synchronized void addTweet(long id, long createdMillis, String text, String photoUrl, int width, int height)
            throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A tweet built here carries only id, text, created_at and entities, unlike the objects
        // Twitter returns, which also hold id_str and the user who posted it.
        JSONObject tweet = new JSONObject().put("id", id).put("text", text)
                .put("created_at", format.format(new Date(createdMillis)));
        JSONArray media = new JSONArray();
        if (photoUrl != null) {
            JSONObject size = new JSONObject().put("w", width).put("h", height).put("resize", "fit");
            media.put(new JSONObject().put("id", id).put("type", "photo").put("indices", new JSONArray("[0,0]"))
                    .put("media_url", photoUrl).put("media_url_https", photoUrl).put("url", photoUrl)
                    .put("display_url", photoUrl).put("expanded_url", photoUrl)
                    .put("sizes", new JSONObject().put("large", size)));
        }
        mTweets.add(tweet.put("entities", new JSONObject().put("media", media)));
    }

    @Override
    protected synchronized Response handle(Request request) throws Exception {
        // OAuth values come in the Authorization header, the form or the query.
        Map<String, String> oauth = new HashMap<>(request.params);
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(request.headers.get("authorization")));
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        String token = oauth.get("oauth_token");
        // The authorize page is answered at once with a redirect, without the page Twitter shows
        // for the user to sign in and allow the app; whether the user allows or cancels is fixed
        // beforehand by refuseSignIn.
        if (request.path.equals("/oauth/authorize")) {
            String requestToken = request.param("oauth_token");
            String callback = mCallbacks.get(requestToken);
            if (callback == null) {
                return text(401, "Invalid request token.");
            }
            if (mRefuse) {
                return redirect(callback + "?denied=" + requestToken);
            }
            String verifier = "verifier-" + requestToken;
            mVerifiers.put(requestToken, verifier);
            return redirect(callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
        }
        if (!mConsumerKey.equals(oauth.get("oauth_consumer_key"))) {
            return json(401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
        }
        if (request.path.equals("/oauth/request_token")) {
            String requestToken = "request-" + (mCallbacks.size() + 1);
            mCallbacks.put(requestToken, oauth.get("oauth_callback"));
            return text(200, "oauth_token=" + requestToken + "&oauth_token_secret=secret-" + requestToken
                    + "&oauth_callback_confirmed=true");
        }
        if (request.path.equals("/oauth/access_token")) {
            String verifier = mVerifiers.remove(token);
            if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
                return text(401, "Invalid request token.");
            }
            return text(200, "oauth_token=" + mToken + "&oauth_token_secret=" + mTokenSecret
                    + "&user_id=" + mUserId + "&screen_name=user" + mUserId);
        }
        if (request.path.equals("/1.1/statuses/user_timeline.json")) {
            sinceIds.add(String.valueOf(request.param("since_id")));
            if (!mToken.equals(token)) {
                return json(401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            }
            long sinceId = request.param("since_id") == null ? 0 : Long.parseLong(request.param("since_id"));
            int count = request.param("count") == null ? 20 : Math.min(200, Integer.parseInt(request.param("count")));
            List<JSONObject> tweets = new ArrayList<>();
            for (JSONObject tweet : mTweets) {
                if (tweet.getLong("id") > sinceId) {
                    tweets.add(tweet);
                }
            }
            tweets.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
            return json(200, new JSONArray(tweets.subList(0, Math.min(count, tweets.size()))).toString());
        }
        return null;
    }
}
