/*
 * Replacement of the app's own server (TodayApi): it takes push registrations, each a source,
 * a push (Umeng) registration id, an access token, a token secret and a user id, and keeps them.
 * A registration without its push id or token is refused with 400.
 */
package replacement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TodayServer extends ReplacementServer {
    /** One registration the server took. */
    public static final class Registration {
        public final int source;
        public final String pushId;
        public final String token;
        public final String secret;
        public final String userId;

        Registration(int source, String pushId, String token, String secret, String userId) {
            this.source = source;
            this.pushId = pushId;
            this.token = token;
            this.secret = secret;
            this.userId = userId;
        }
    }

    private final List<Registration> mRegistrations = new CopyOnWriteArrayList<Registration>();

    public TodayServer() {
        super("today");
    }

    /** Every registration taken so far, oldest first. */
    public List<Registration> registrations() {
        return mRegistrations;
    }

    @Override
    protected Response handle(Request request) {
        if (!"POST".equals(request.method) || !"/user/register".equals(request.path)) {
            return null;
        }
        String pushId = request.param("umeng_id");
        String token = request.param("access_token");
        if (pushId == null || pushId.isEmpty() || token == null || token.isEmpty()) {
            return json(400, "{\"error\":\"umeng_id and access_token are required\"}");
        }
        mRegistrations.add(new Registration(Integer.parseInt(request.param("source")), pushId, token,
                request.param("access_token_secret"), request.param("user_id")));
        return json(200, "{\"registered\":true}");
    }
}
