/*
 * Stands in for Dropbox API v2 for one user: its token-flow sign-in (/oauth2/authorize answers at
 * once with a redirect carrying the access token) and /2/files/list_folder with
 * /2/files/list_folder/continue, whose cursor marks how much of the Dropbox was already listed, and
 * /2/files/get_thumbnail, which serves a photo's bytes to the token in its authorization parameter.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxReplacement extends ReplacementServer {
    // How many entries one answer gives at most before has_more
    private static final int PAGE = 3;
    private static final String INVALID_TOKEN =
            "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}";
    private final String mToken;
    private final List<JSONObject> mEntries = new ArrayList<>();
    private final Map<String, byte[]> mPhotos = new HashMap<>();

    public DropboxReplacement(String token) {
        super("dropbox");
        mToken = token;
    }

    /**
     * A file added now; a photo when takenMillis is not null, with its size; photo: the bytes its
     * thumbnail serves, or null.
     */
    public synchronized void addFile(String name, Long takenMillis, int width, int height, byte[] photo)
            throws Exception {
        JSONObject entry = new JSONObject().put(".tag", "file").put("name", name)
                .put("id", "id:" + mEntries.size()).put("path_lower", "/photos/" + name.toLowerCase(Locale.ROOT))
                .put("path_display", "/Photos/" + name);
        if (takenMillis != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            entry.put("media_info", new JSONObject().put(".tag", "metadata").put("metadata", new JSONObject()
                    .put(".tag", "photo").put("time_taken", format.format(new Date(takenMillis)))
                    .put("dimensions", new JSONObject().put("width", width).put("height", height))));
        }
        mEntries.add(entry);
        if (photo != null) {
            mPhotos.put(entry.getString("id"), photo);
            mPhotos.put(entry.getString("path_lower"), photo);
        }
    }

    @Override
    protected synchronized Response handle(Request request) throws Exception {
        if (request.path.equals("/oauth2/authorize")) {
            return redirect(request.param("redirect_uri") + "#access_token=" + mToken
                    + "&token_type=bearer&uid=1&account_id=dbid%3A1");
        }
        if (request.path.equals("/2/files/get_thumbnail")) {
            // The token is read only from the authorization parameter and the file only from arg,
            // while Dropbox also accepts them in the Authorization and Dropbox-API-Arg headers.
            if (!("Bearer " + mToken).equals(request.param("authorization"))) {
                return json(401, INVALID_TOKEN);
            }
            // The file is named by its id or its path, as the listing gives them.
            byte[] photo = mPhotos.get(new JSONObject(request.param("arg")).getString("path").toLowerCase(Locale.ROOT));
            // The stored bytes are served whole whatever size or format the arg asks for, while
            // Dropbox sends a scaled thumbnail.
            return photo == null ? json(409, "{\"error_summary\": \"path/not_found/\"}") : image(photo);
        }
        if (!request.path.startsWith("/2/files/list_folder")) {
            return null;
        }
        if (!("Bearer " + mToken).equals(request.headers.get("authorization"))) {
            return json(401, INVALID_TOKEN);
        }
        // The path, recursive and limit arguments are not read: every added file is listed from
        // the start, whereas Dropbox lists only the folder asked for.
        JSONObject arg = new JSONObject(request.body);
        // The cursor says where the listing stands and whether it carries media info.
        String cursor = request.path.endsWith("/continue") ? arg.getString("cursor")
                : (arg.optBoolean("include_media_info") ? "m" : "f") + "0";
        boolean media = cursor.startsWith("m");
        int from = Integer.parseInt(cursor.substring(1));
        int to = Math.min(from + PAGE, mEntries.size());
        JSONArray entries = new JSONArray();
        for (JSONObject entry : mEntries.subList(from, to)) {
            JSONObject copy = new JSONObject(entry.toString());
            if (!media) {
                copy.remove("media_info");
            }
            entries.put(copy);
        }
        return json(200, new JSONObject().put("entries", entries).put("cursor", cursor.charAt(0) + String.valueOf(to))
                .put("has_more", to < mEntries.size()).toString());
    }
}
