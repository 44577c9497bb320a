/*
 * Stands in for Facebook's Graph API, for the calls FacebookStatusApi makes (/me and the user's
 * posts, photos and videos, filtered by since/until, fields, type and cursor paging), and for its
 * OAuth dialog, which redirects at once to the app's redirect address with a new access token.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class FacebookGraphServer extends ReplacementServer {
    private static final int PAGE_SIZE = 25;
    private final Set<String> mTokens = new HashSet<>();
    private int mGraphRequests;
    private final Map<String, Object> mUser = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> mEdges = new LinkedHashMap<>();

    public FacebookGraphServer() {
        super("facebook");
        mUser.put("id", "1000");
        for (String edge : new String[]{"posts", "photos", "videos"}) {
            mEdges.put(edge, new ArrayList<>());
        }
    }

    /** The user's name and birthday (MM/dd/yyyy, or null when not shared). */
    public synchronized void setUser(String name, String birthday) {
        mUser.put("name", name);
        mUser.put("birthday", birthday);
    }

    public synchronized void addPost(String message, long millis) {
        add("posts", millis, "message", message, "type", "status");
    }

    /** A photo upload also makes a post of type photo, as on Facebook. */
    public synchronized void addPhoto(String name, long millis, String source, int width, int height) {
        add("photos", millis, "name", name, "source", source, "width", width, "height", height);
        add("posts", millis, "message", name, "type", "photo");
    }

    public synchronized void addVideo(String description, long millis, String source, String picture) {
        add("videos", millis, "description", description, "source", source, "picture", picture);
        add("posts", millis, "message", description, "type", "video");
    }

    /** The user removed the app: every token issued so far is refused. */
    public synchronized void revokeTokens() {
        mTokens.clear();
    }

    /** How many Graph calls (not sign-ins) were answered. */
    public synchronized int graphRequests() {
        return mGraphRequests;
    }

    private void add(String edge, long millis, Object... fields) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", mUser.get("id") + "_" + UUID.randomUUID().toString().substring(0, 8));
        item.put("time", millis);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        item.put("created_time", format.format(new Date(millis)));
        for (int i = 0; i < fields.length; i += 2) {
            item.put((String) fields[i], fields[i + 1]);
        }
        mEdges.get(edge).add(item);
    }

    @Override
    protected synchronized Response handle(Request request) throws Exception {
        String path = request.path.replaceFirst("^/v\\d+\\.\\d+", "");
        if (path.equals("/dialog/oauth")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            mTokens.add(token);
            return redirect(request.param("redirect_uri") + "#access_token=" + token + "&expires_in=5183999");
        }
        mGraphRequests++;
        // The token is read only from the access_token parameter, while the Graph API also accepts
        // it in an Authorization: Bearer header.
        if (!mTokens.contains(request.param("access_token"))) {
            return json(400, "{\"error\":{\"message\":\"Invalid OAuth access token.\","
                    + "\"type\":\"OAuthException\",\"code\":190}}");
        }
        if (path.equals("/me")) {
            return json(200, fields(mUser, request).toString());
        }
        List<Map<String, Object>> items = path.startsWith("/me/") ? mEdges.get(path.substring(4)) : null;
        if (items == null) {
            return null;
        }
        // Unix seconds, both ends included.
        long since = Long.parseLong(request.params.getOrDefault("since", "0"));
        long until = Long.parseLong(request.params.getOrDefault("until", String.valueOf(Long.MAX_VALUE)));
        // Photos and videos without type=uploaded are the ones the user is tagged in: none here.
        boolean uploaded = path.equals("/me/posts") || "uploaded".equals(request.param("type"));
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> item : items) {
            long seconds = (Long) item.get("time") / 1000;
            if (uploaded && seconds >= since && seconds <= until) {
                matching.add(item);
            }
        }
        matching.sort((a, b) -> Long.compare((Long) b.get("time"), (Long) a.get("time")));
        int from = Integer.parseInt(request.params.getOrDefault("after", "0"));
        int limit = Integer.parseInt(request.params.getOrDefault("limit", String.valueOf(PAGE_SIZE)));
        int to = Math.min(matching.size(), from + limit);
        JSONArray data = new JSONArray();
        for (Map<String, Object> item : matching.subList(Math.min(from, to), to)) {
            data.put(fields(item, request));
        }
        JSONObject page = new JSONObject().put("data", data);
        if (to < matching.size()) {
            Map<String, String> next = new LinkedHashMap<>(request.params);
            next.put("after", String.valueOf(to));
            StringBuilder url = new StringBuilder(url() + request.path + "?");
            for (Map.Entry<String, String> e : next.entrySet()) {
                url.append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
            }
            page.put("paging", new JSONObject().put("cursors", new JSONObject().put("after", String.valueOf(to)))
                    .put("next", url.substring(0, url.length() - 1)));
        }
        return json(200, page.toString());
    }

    /** The item's id and the fields the request asks for that it has. */
    private static JSONObject fields(Map<String, Object> item, Request request) throws Exception {
        JSONObject out = new JSONObject().put("id", item.get("id"));
        // Without a fields parameter only id comes back, whereas the Graph API then gives each
        // node's default fields, such as name on /me.
        for (String name : request.params.getOrDefault("fields", "").split(",")) {
            if (item.get(name) != null && !name.equals("time")) {
                out.put(name, item.get(name));
            }
        }
        return out;
    }
}
