/*
 * Stands in for Instagram's API (api.instagram.com): its sign-in (the authorize page answers at
 * once with a redirect carrying a one-time code, exchanged at /oauth/access_token) and
 * /v1/users/{id}/media/recent/ for one user, filtered by min_timestamp and max_timestamp.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstagramReplacement extends ReplacementServer {
    private final String mUserId;
    private final String mToken;
    private final List<JSONObject> mMedia = new ArrayList<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private int mIssued;

    /** One user, with the access token the service gives them at sign-in. */
    public InstagramReplacement(String userId, String token) {
        super("instagram");
        mUserId = userId;
        mToken = token;
    }

    /** A photo (video null) or a video of the user, created at createdMillis. */
    public synchronized void addMedia(long createdMillis, String caption, String image, int width, int height,
            String video) throws Exception {
        JSONObject item = new JSONObject()
                .put("id", mMedia.size() + "_" + mUserId)
                .put("type", video == null ? "image" : "video")
                .put("created_time", String.valueOf(createdMillis / 1000))
                .put("caption", caption == null ? JSONObject.NULL
                        : new JSONObject().put("text", caption).put("created_time", String.valueOf(createdMillis / 1000)))
                .put("images", new JSONObject().put("standard_resolution", resolution(image, width, height)));
        if (video != null) {
            item.put("videos", new JSONObject().put("standard_resolution", resolution(video, width, height)));
        }
        mMedia.add(item);
    }

    private static JSONObject resolution(String url, int width, int height) throws Exception {
        return new JSONObject().put("url", url).put("width", width).put("height", height);
    }

    @Override
    protected synchronized Response handle(Request request) throws Exception {
        if (request.path.equals("/oauth/authorize/")) {
            // Instagram's real authorize page checks client_id and asks the user to sign in; this
            // stub ignores client_id, response_type and scope and redirects at once.
            String code = "code" + ++mIssued;
            mCodes.put(code, request.param("redirect_uri"));
            return redirect(request.param("redirect_uri") + "?code=" + code);
        }
        if (request.path.equals("/oauth/access_token")) {
            // Instagram's real exchange also requires client_id and client_secret; only the code
            // and redirect_uri are checked here.
            String redirectUri = mCodes.remove(request.param("code"));
            if (redirectUri == null || !redirectUri.equals(request.param("redirect_uri"))) {
                return json(400, new JSONObject().put("code", 400).put("error_type", "OAuthException")
                        .put("error_message", "No matching code found.").toString());
            }
            return json(200, new JSONObject().put("access_token", mToken)
                    .put("user", new JSONObject().put("id", mUserId).put("username", "user" + mUserId)).toString());
        }
        if (request.path.equals("/v1/users/" + mUserId + "/media/recent/")) {
            if (!mToken.equals(request.param("access_token"))) {
                return json(400, new JSONObject().put("meta", new JSONObject().put("code", 400)
                        .put("error_type", "OAuthAccessTokenException")
                        .put("error_message", "The access_token provided is invalid.")).toString());
            }
            long min = Long.parseLong(request.param("min_timestamp"));
            long max = Long.parseLong(request.param("max_timestamp"));
            JSONArray data = new JSONArray();
            for (int i = mMedia.size() - 1; i >= 0; i--) {
                long created = mMedia.get(i).getLong("created_time");
                if (created >= min && created <= max) {
                    data.put(mMedia.get(i));
                }
            }
            // Every item in the time range comes back in one response, and pagination is always
            // empty, unlike the real API, which pages its results.
            return json(200, new JSONObject().put("pagination", new JSONObject())
                    .put("meta", new JSONObject().put("code", 200)).put("data", data).toString());
        }
        return null;
    }
}
