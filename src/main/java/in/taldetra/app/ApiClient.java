/*
 * Sends JSON requests to the server named by baseUrl() and turns each answer into a JSONObject.
 * Both get and post go through call, which opens a new HttpURLConnection per request. It adds the
 * bearer header only for a non-empty token and writes a UTF-8 body only when one is given. It then
 * reads the normal or the error stream depending on the status.
 */
package in.taldetra.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's client of its server: JSON bodies over HttpURLConnection, the session token as a
 * bearer header. An error status throws an Exception whose message is the server's error text.
 */
public class ApiClient {
    /** The server's base URL; the system property sangam.api points the app at another server. */
    static String baseUrl() {
        return System.getProperty("sangam.api", "https://meet-app.example/api");
    }

    public static JSONObject get(String path, String token) throws Exception {
        return call("GET", path, null, token);
    }

    public static JSONObject post(String path, JSONObject body, String token) throws Exception {
        return call("POST", path, body, token);
    }

    private static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        // Both timeouts are 15 seconds, so a server that never answers makes the call throw
        // instead of holding its thread forever.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // A status of 400 or more has to be read from the error stream, because getInputStream
        // throws for it. read turns a null error stream into an empty string.
        String text = read(status < 400 ? conn.getInputStream() : conn.getErrorStream()).trim();
        conn.disconnect();
        if (status >= 400) {
            // Only a body that looks like a JSON object is searched for a message. A non-JSON,
            // empty or message-less error falls back to text such as "HTTP 502".
            String message = text.startsWith("{") ? new JSONObject(text).optString("message") : "";
            throw new Exception(message.isEmpty() ? "HTTP " + status : message);
        }
        // An empty success body gives an empty object rather than a JSON parse error.
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = in) {
            byte[] chunk = new byte[8192];
            // InputStream.read with a non-empty array blocks until at least one byte or the end of
            // the stream, so the loop ends only at the end, when read gives -1.
            for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        }
        return buf.toString(StandardCharsets.UTF_8.name());
    }
}
