/*
 * Base of the replacement servers that the tests and the start run on 127.0.0.1 in place of the
 * web services the app calls. Each one sets the Java system property the app reads its address
 * from (today.<service>.url) while it runs.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ReplacementServer {
    private final HttpServer mServer;
    private final String mProperty;

    /** One request: its method, path, query and form parameters together, headers and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public final String body;

        Request(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    /** An answer: status, content type, body; a redirect carries its location. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        String location;

        public Response(int status, String contentType, String body) {
            this(status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    protected ReplacementServer(String service) {
        mProperty = "today." + service + ".url";
        try {
            // The stub serves plain HTTP on a free local port, not HTTPS as the real services do.
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mServer.createContext("/", this::exchange);
        mServer.start();
        System.setProperty(mProperty, url());
    }

    /** The address the app is pointed at, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty(mProperty);
        mServer.stop(0);
    }

    /** Answers one request; path is the request path without the query. */
    protected abstract Response handle(Request request) throws Exception;

    public static Response json(int status, String body) {
        return new Response(status, "application/json", body);
    }

    public static Response text(int status, String body) {
        return new Response(status, "text/plain", body);
    }

    /** A photo's bytes, as JPEG. */
    public static Response image(byte[] bytes) {
        return new Response(200, "image/jpeg", bytes);
    }

    public static Response redirect(String location) {
        Response r = new Response(302, "text/plain", "");
        r.location = location;
        return r;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Response response;
        try {
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            String body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(body));
            }
            Request request = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), params, body);
            for (String name : ex.getRequestHeaders().keySet()) {
                request.headers.put(name.toLowerCase(Locale.ROOT), ex.getRequestHeaders().getFirst(name));
            }
            response = handle(request);
        } catch (Exception e) {
            // Any exception in a handler becomes a plain-text 500 carrying the exception's text,
            // not any service's own error format.
            response = text(500, String.valueOf(e));
        }
        if (response == null) {
            // A path that no handler answers gets the same plain-text 404 for every service.
            response = text(404, "not found");
        }
        byte[] bytes = response.body;
        ex.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.location != null) {
            ex.getResponseHeaders().set("Location", response.location);
        }
        ex.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
