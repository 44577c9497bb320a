/*
 * Stands in for Weibo (api.weibo.com) for one user: the sign-in page oauth2/authorize, answered at
 * once with a redirect carrying the user's token, and the user's timeline
 * 2/statuses/user_timeline.json, filtered by since_id, max_id and page as the service does.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class WeiboReplacement extends ReplacementServer {
    /** The service's page size when no count is sent. */
    private static final int COUNT = 20;
    private final String mAppKey;
    private final String mUid;
    private final String mToken;
    private final List<JSONObject> mStatuses = new CopyOnWriteArrayList<>();
    /** The parameters of each timeline request, in order. */
    public final List<Map<String, String>> timelineRequests = new CopyOnWriteArrayList<>();

    public WeiboReplacement(String appKey, String uid, String token) {
        super("weibo");
        mAppKey = appKey;
        mUid = uid;
        mToken = token;
    }

    /** A post of the user; a later post has a greater id, as on Weibo. */
    public void addStatus(long id, long createdAt, String text, String picture) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        JSONObject status = new JSONObject().put("id", id).put("idstr", String.valueOf(id))
                .put("created_at", format.format(new Date(createdAt))).put("text", text);
        if (picture != null) {
            status.put("original_pic", picture);
        }
        mStatuses.add(status);
        mStatuses.sort(Comparator.comparingLong((JSONObject s) -> s.optLong("id")).reversed());
    }

    @Override
    protected Response handle(Request request) throws Exception {
        if (request.path.equals("/oauth2/authorize")) {
            String redirect = request.param("redirect_uri");
            if (!mAppKey.equals(request.param("client_id"))) {
                return redirect(redirect + "?error=invalid_client&error_code=21323");
            }
            return redirect(redirect + "?access_token=" + mToken + "&expires_in=157679999&uid=" + mUid);
        }
        if (!request.path.equals("/2/statuses/user_timeline.json")) {
            return null;
        }
        timelineRequests.add(request.params);
        if (!mToken.equals(request.param("access_token"))) {
            return json(401, new JSONObject().put("error", "invalid_access_token").put("error_code", 21332)
                    .put("request", request.path).toString());
        }
        long sinceId = Long.parseLong(request.params.getOrDefault("since_id", "0"));
        long maxId = Long.parseLong(request.params.getOrDefault("max_id", "0"));
        int page = Integer.parseInt(request.params.getOrDefault("page", "1"));
        List<JSONObject> matching = mStatuses.stream()
                .filter(s -> s.optLong("id") > sinceId && (maxId == 0 || s.optLong("id") <= maxId))
                .collect(Collectors.toList());
        JSONArray statuses = new JSONArray();
        // The count parameter is never read, so every page holds at most 20 statuses, unlike
        // Weibo, which takes count to set the page size.
        for (int i = (page - 1) * COUNT; i < Math.min(page * COUNT, matching.size()); i++) {
            statuses.put(matching.get(i));
        }
        return json(200, new JSONObject().put("statuses", statuses).put("total_number", matching.size()).toString());
    }
}
