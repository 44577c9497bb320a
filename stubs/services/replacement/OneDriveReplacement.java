/*
 * Stands in for OneDrive for one user: Microsoft's sign-in (login.microsoftonline.com
 * common/oauth2/v2.0/authorize, answered at once with a redirect carrying a new code, and its
 * token endpoint for codes and refresh tokens) and Microsoft Graph's listing of the drive
 * (graph.microsoft.com v1.0/me/drive/root/delta), in pages, for a valid access token only, and
 * each photo's bytes at its download address.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class OneDriveReplacement extends ReplacementServer {
    private static final String DELTA = "/v1.0/me/drive/root/delta";
    private final List<JSONObject> mItems = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> mPhotos = new ConcurrentHashMap<>();
    private final Set<String> mCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> mRefreshTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger mIssued = new AtomicInteger();
    /** Items in one page of the listing. */
    public int pageSize = 200;

    public OneDriveReplacement() {
        super("onedrive");
    }

    /**
     * A photo of the drive; takenDateTime as Graph writes it, e.g. 2014-05-06T10:20:30Z; photo: the
     * bytes its download address serves, or null.
     */
    public void addPhoto(String name, String takenDateTime, int width, int height, byte[] photo) throws Exception {
        mItems.add(new JSONObject().put("id", "item" + mItems.size()).put("name", name).put("file", new JSONObject())
                .put("image", new JSONObject().put("width", width).put("height", height))
                .put("photo", new JSONObject().put("takenDateTime", takenDateTime))
                .put("@microsoft.graph.downloadUrl", url() + "/download/" + name));
        if (photo != null) {
            mPhotos.put("/download/" + name, photo);
        }
    }

    /** A file of the drive that is not a photo. */
    public void addFile(String name) throws Exception {
        mItems.add(new JSONObject().put("id", "item" + mItems.size()).put("name", name).put("file", new JSONObject()));
    }

    /** Ends every token given so far, as withdrawing the app's access does. */
    public void revokeTokens() {
        mAccessTokens.clear();
        mRefreshTokens.clear();
    }

    @Override
    protected Response handle(Request request) throws Exception {
        if (mPhotos.containsKey(request.path)) {
            return image(mPhotos.get(request.path));
        }
        if (request.path.equals("/common/oauth2/v2.0/authorize")) {
            // Microsoft's real sign-in checks client_id and asks the user to sign in; this stub
            // ignores client_id and scope, redirects at once and echoes no state.
            String code = "code" + mIssued.incrementAndGet();
            mCodes.add(code);
            return redirect(request.param("redirect_uri") + "?code=" + code);
        }
        if (request.path.equals("/common/oauth2/v2.0/token")) {
            String grant = request.param("grant_type");
            // client_id, client_secret and redirect_uri are not checked here, unlike Microsoft's
            // real token endpoint.
            boolean granted = "authorization_code".equals(grant) ? mCodes.remove(request.param("code"))
                    : "refresh_token".equals(grant) && mRefreshTokens.remove(request.param("refresh_token"));
            if (!granted) {
                return json(400, new JSONObject().put("error", "invalid_grant")
                        .put("error_description", "The code or refresh token is not valid.").toString());
            }
            int n = mIssued.incrementAndGet();
            mAccessTokens.add("access" + n);
            mRefreshTokens.add("refresh" + n);
            // Tokens given here never expire, although expires_in says 3600 seconds; only
            // revokeTokens or a refresh ends them.
            return json(200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3600)
                    .put("access_token", "access" + n).put("refresh_token", "refresh" + n).toString());
        }
        if (!request.path.equals(DELTA)) {
            return null;
        }
        String authorization = request.headers.getOrDefault("authorization", "");
        if (!mAccessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return json(401, new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken")
                    .put("message", "Access token is empty or not valid.")).toString());
        }
        // The token of a next or delta link is the position in the drive's list of changes.
        int from = Integer.parseInt(request.params.getOrDefault("token", "0"));
        int to = Math.min(from + pageSize, mItems.size());
        JSONObject page = new JSONObject().put("value", new JSONArray(mItems.subList(from, to)));
        page.put(to < mItems.size() ? "@odata.nextLink" : "@odata.deltaLink", url() + DELTA + "?token=" + to);
        return json(200, page.toString());
    }
}
