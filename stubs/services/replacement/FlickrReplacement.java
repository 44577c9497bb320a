/*
 * Stands in for Flickr's API (api.flickr.com) as flickrj-android calls it: the OAuth steps
 * /services/oauth/request_token, /services/oauth/authorize (answers at once with a redirect to the
 * callback carrying oauth_token and oauth_verifier) and /services/oauth/access_token, and
 * flickr.photos.search on /services/rest for one user, filtered by user_id and taken dates.
 * flickrj always speaks https, so a TLS front with a certificate made here (by the JDK's keytool)
 * forwards to this server, and the JVM is set to trust that certificate while the replacement runs,
 * as a test device would trust a test CA. today.flickr.url names that front; url() stays the plain
 * address, where a test opens the sign-in page that flickrj names on api.flickr.com.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class FlickrReplacement extends ReplacementServer {
    private static SSLContext sTls;
    private final ServerSocket mFront;
    private final SSLSocketFactory mFormerFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final String mNsid;
    private final String mToken;
    private final String mTokenSecret;
    private final List<JSONObject> mPhotos = new ArrayList<>();
    // request token -> {secret, callback, verifier once authorized}
    private final Map<String, String[]> mRequestTokens = new HashMap<>();
    private int mIssued;

    /** One user (nsid) and the access token and secret the service gives them. */
    public FlickrReplacement(String nsid, String token, String tokenSecret) throws Exception {
        super("flickr");
        mNsid = nsid;
        mToken = token;
        mTokenSecret = tokenSecret;
        mFront = tls().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int back = new URL(url()).getPort();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = mFront.accept();
                    Socket server = new Socket("127.0.0.1", back);
                    pump(client, server);
                    pump(server, client);
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        System.setProperty("today.flickr.url", "https://127.0.0.1:" + mFront.getLocalPort());
    }

    /** A photo of the user; taken as Flickr keeps it ("yyyy-MM-dd HH:mm:ss", camera time). */
    public synchronized void addPhoto(String title, String taken, String image, int width, int height) throws Exception {
        mPhotos.add(new JSONObject().put("id", String.valueOf(1000 + mPhotos.size())).put("owner", mNsid)
                .put("secret", "s" + mPhotos.size()).put("server", "1").put("farm", 1).put("title", title)
                .put("ispublic", 0).put("isfriend", 0).put("isfamily", 0).put("datetaken", taken)
                .put("datetakengranularity", "0").put("url_l", image).put("width_l", width).put("height_l", height));
    }

    @Override
    public void stop() {
        super.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(mFormerFactory);
        try {
            mFront.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected synchronized Response handle(Request request) throws Exception {
        String token = request.param("oauth_token");
        String[] requestToken = mRequestTokens.get(token);
        // No OAuth signature, nonce or consumer key is checked at any step, while Flickr rejects
        // requests whose signature does not match.
        switch (request.path) {
            case "/services/oauth/request_token":
                String issued = "rt" + ++mIssued;
                mRequestTokens.put(issued, new String[]{issued + "secret", request.param("oauth_callback"), null});
                return text(200, "oauth_callback_confirmed=true&oauth_token=" + issued
                        + "&oauth_token_secret=" + issued + "secret");
            case "/services/oauth/authorize":
                if (requestToken == null) {
                    return text(400, "oauth_problem=token_rejected");
                }
                requestToken[2] = "verifier-" + token;
                return redirect(requestToken[1] + "?oauth_token=" + token + "&oauth_verifier=" + requestToken[2]);
            case "/services/oauth/access_token":
                if (requestToken == null || requestToken[2] == null
                        || !requestToken[2].equals(request.param("oauth_verifier"))) {
                    return text(401, "oauth_problem=token_rejected");
                }
                mRequestTokens.remove(token);
                return text(200, "fullname=Flickr%20User&oauth_token=" + mToken + "&oauth_token_secret="
                        + mTokenSecret + "&user_nsid=" + mNsid + "&username=flickruser");
            case "/services/rest":
                if (!mToken.equals(token)) {
                    return json(200, "{\"stat\": \"fail\", \"code\": 98, \"message\": \"Invalid auth token\"}");
                }
                // The method parameter is not read, so every call with the user's token is
                // answered as flickr.photos.search, while Flickr answers each method on its own.
                return json(200, search(request).toString());
            default:
                return null;
        }
    }

    /** flickr.photos.search: the user's photos taken between the two dates (inclusive). */
    private JSONObject search(Request request) throws Exception {
        String extras = request.param("extras") == null ? "" : request.param("extras");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject photo : mPhotos) {
            String taken = photo.getString("datetaken");
            // Only the exact nsid matches, while Flickr also takes user_id=me for the signed-in
            // user; dates are compared as text in the "yyyy-MM-dd HH:mm:ss" form only, while
            // Flickr also accepts Unix timestamps.
            if (mNsid.equals(request.param("user_id"))
                    && taken.compareTo(request.param("min_taken_date")) >= 0
                    && taken.compareTo(request.param("max_taken_date")) <= 0) {
                JSONObject copy = new JSONObject(photo.toString());
                if (!extras.contains("date_taken")) {
                    copy.remove("datetaken");
                    copy.remove("datetakengranularity");
                }
                if (!extras.contains("url_l")) {
                    copy.remove("url_l");
                    copy.remove("width_l");
                    copy.remove("height_l");
                }
                found.add(copy);
            }
        }
        // Flickr defaults per_page to 100 and page to 1, but here both have to be sent.
        int perPage = Integer.parseInt(request.param("per_page"));
        int page = Integer.parseInt(request.param("page"));
        int from = Math.min((page - 1) * perPage, found.size());
        JSONArray photos = new JSONArray(found.subList(from, Math.min(from + perPage, found.size())));
        return new JSONObject().put("stat", "ok").put("photos", new JSONObject().put("page", page)
                .put("pages", (found.size() + perPage - 1) / perPage).put("perpage", perPage)
                .put("total", String.valueOf(found.size())).put("photo", photos));
    }

    private static void pump(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // the other side closed
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** A key and self-signed certificate for 127.0.0.1, made once per JVM with keytool. */
    private static synchronized SSLContext tls() throws Exception {
        if (sTls == null) {
            File store = File.createTempFile("flickr-replacement", ".p12");
            store.delete();
            store.deleteOnExit();
            char[] password = "replacement".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "flickr", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "replacement").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            sTls = SSLContext.getInstance("TLS");
            sTls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return sTls;
    }
}
