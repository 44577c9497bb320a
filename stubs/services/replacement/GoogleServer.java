/*
 * Stands in for Google's OAuth 2.0 sign-in (accounts.google.com authorize, oauth2.googleapis.com
 * token, with the authorization_code and refresh_token grants) and the Photos Library listing
 * (photoslibrary.googleapis.com /v1/mediaItems, paged by pageSize and pageToken), and each photo's
 * bytes at its baseUrl. It holds one user and their media items; a wrong code, refresh token or
 * access token is refused.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class GoogleServer extends ReplacementServer {
    private final String mCode;
    private final String mRefreshToken;
    private final Set<String> mAccessTokens = new HashSet<>();
    private final List<JSONObject> mItems = new ArrayList<>();
    private final Map<String, byte[]> mPhotos = new HashMap<>();
    private boolean mCodeUsed;
    private boolean mRefuse;
    /** How many mediaItems listings were asked for. */
    public volatile int listings;

    /** code: what sign-in gives; refreshToken: what the code is traded for. */
    public GoogleServer(String code, String refreshToken) {
        super("google");
        mCode = code;
        mRefreshToken = refreshToken;
    }

    /** The user answers "Cancel" on the consent page. */
    public synchronized void refuseSignIn() {
        mRefuse = true;
    }

    /**
     * A photo (or, with a video/ mime type, a video) of the user, taken at takenMillis, named after
     * its id and type; photo: the bytes its baseUrl serves, or null.
     */
    public synchronized void addItem(String id, long takenMillis, String mimeType, int width, int height,
            byte[] photo) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject meta = new JSONObject().put("creationTime", format.format(new Date(takenMillis)))
                .put("width", String.valueOf(width)).put("height", String.valueOf(height))
                .put(mimeType.startsWith("image/") ? "photo" : "video", new JSONObject());
        mItems.add(new JSONObject().put("id", id).put("baseUrl", url() + "/lr/" + id).put("mimeType", mimeType)
                .put("filename", id + "." + mimeType.substring(mimeType.indexOf('/') + 1)).put("mediaMetadata", meta));
        if (photo != null) {
            mPhotos.put("/lr/" + id, photo);
        }
    }

    @Override
    protected synchronized Response handle(Request request) throws Exception {
        if (request.path.equals("/o/oauth2/v2/auth")) {
            // Google's real authorize endpoint checks client_id and redirect_uri, shows a consent
            // page and echoes any state parameter back; this stub ignores all of them, redirects
            // at once and passes no state.
            String answer = mRefuse ? "error=access_denied" : "code=" + URLEncoder.encode(mCode, StandardCharsets.UTF_8);
            return redirect(request.param("redirect_uri") + "?" + answer);
        }
        if (mPhotos.containsKey(request.path)) {
            return image(mPhotos.get(request.path));
        }
        if (request.path.equals("/token")) {
            String grant = request.param("grant_type");
            // Google's real token endpoint also checks client_id, client_secret and redirect_uri;
            // this stub ignores them and checks only the code or refresh token.
            boolean valid = "authorization_code".equals(grant) ? !mCodeUsed && mCode.equals(request.param("code"))
                    : "refresh_token".equals(grant) && mRefreshToken.equals(request.param("refresh_token"));
            if (!valid) {
                return json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Bad Request\"}");
            }
            // Tokens given here never expire, although expires_in says 3599 seconds as Google's
            // real tokens do.
            String accessToken = "ya29.token-" + (mAccessTokens.size() + 1);
            mAccessTokens.add(accessToken);
            JSONObject answer = new JSONObject().put("access_token", accessToken).put("expires_in", 3599)
                    .put("token_type", "Bearer");
            if ("authorization_code".equals(grant)) {
                mCodeUsed = true;
                answer.put("refresh_token", mRefreshToken);
            }
            return json(200, answer.toString());
        }
        if (request.path.equals("/v1/mediaItems")) {
            String auth = String.valueOf(request.headers.get("authorization"));
            if (!auth.startsWith("Bearer ") || !mAccessTokens.contains(auth.substring(7))) {
                return json(401, "{\"error\":{\"code\":401,\"message\":\"Request had invalid authentication credentials.\","
                        + "\"status\":\"UNAUTHENTICATED\"}}");
            }
            listings++;
            String size = request.param("pageSize");
            String token = request.param("pageToken");
            int pageSize = size == null ? 25 : Math.min(100, Integer.parseInt(size));
            int from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
            int to = Math.min(from + pageSize, mItems.size());
            JSONObject answer = new JSONObject().put("mediaItems", new JSONArray(mItems.subList(from, to)));
            if (to < mItems.size()) {
                answer.put("nextPageToken", String.valueOf(to));
            }
            return json(200, answer.toString());
        }
        return null;
    }
}
