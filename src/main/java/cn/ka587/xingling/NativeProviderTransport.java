/*
 * Sends provider status and provider test requests directly with the session cookie held in the
 * WebView CookieManager. handles decides whether a URL belongs to these two endpoints. execute
 * checks the origin and the method combination, requires a xingling_session cookie, opens the
 * connection through the client, writes a JSON body for test POSTs and returns the client's parsed
 * response. After a status GET that returns 200, it copies a renewed session cookie from
 * Set-Cookie back into the cookie store. Any exception yields a status-0 response, and the
 * connection is disconnected in every case.
 */
package cn.ka587.xingling;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class NativeProviderTransport {
    static final String STATUS = "/api/commercial/provider-status";
    static final String TEST = "/api/commercial/provider-test";
    private static final String SESSION = "xingling_session=";

    private NativeProviderTransport() {}

    /**
     * Matches the bare path or the path followed by a query; "/api/commercial/provider-status/x"
     * does not match.
     */
    static boolean handles(String url) {
        return url != null && (STATUS.equals(url) || TEST.equals(url)
                || url.startsWith(STATUS + "?") || url.startsWith(TEST + "?"));
    }

    static NativeApiClient.Response execute(NativeApiClient client, String url, String method,
            JSONObject body, String appOrigin) {
        HttpURLConnection connection = null;
        try {
            URI origin = new URI(appOrigin);
            URI request = new URI(appOrigin + url);
            // The origin must be a bare https scheme and host with no trailing slash, user info,
            // query or fragment. Because the request is built by concatenation, a url such as
            // ".other.host/..." would extend the host; the authority comparison rejects it.
            if (!"https".equalsIgnoreCase(origin.getScheme()) || origin.getHost() == null
                    || origin.getUserInfo() != null || origin.getRawQuery() != null
                    || origin.getRawFragment() != null
                    || !origin.getRawPath().isEmpty()
                    || !origin.getRawAuthority().equals(request.getRawAuthority())
                    || request.getRawFragment() != null) throw new IOException("Invalid session origin");
            // Only GET status, GET test, and POST test without a query but with a body are
            // allowed; both GET forms may carry a query.
            boolean status = STATUS.equals(request.getPath()) && "GET".equals(method);
            boolean test = TEST.equals(request.getPath()) && "POST".equals(method)
                    && request.getQuery() == null && body != null;
            boolean health = TEST.equals(request.getPath()) && "GET".equals(method);
            if (!status && !test && !health) throw new IOException("Invalid provider request");
            CookieManager cookies = CookieManager.getInstance();
            String cookie = cookies.getCookie(appOrigin + "/");
            String session = sessionValue(cookie);
            // Without a session value, a 401 is returned and no connection is opened.
            if (session.isEmpty())
                return new NativeApiClient.Response(401, null, "登录状态已失效，请重新登录。", true);
            connection = client.openProviderRequest(request.toASCIIString(), method, cookie);
            // Redirects are not followed, so the cookie is never sent to another location.
            connection.setInstanceFollowRedirects(false);
            if (test) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Only test POSTs get this 57-second read timeout.
                connection.setReadTimeout(57000);
                connection.setDoOutput(true);
                // The length is the UTF-8 byte count, not the character count, so non-ASCII bodies
                // still match Content-Length.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            if (status && connection.getResponseCode() == 200)
                renewSession(client, cookies, connection, appOrigin, session);
            return client.readProviderResponse(connection);
        } catch (Exception e) {
            return new NativeApiClient.Response(0, null, "暂未确认服务商请求结果。", false);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns the value after the first xingling_session= entry. For example, "a=1;
     * xingling_session=abc; b=2" gives "abc", and a Set-Cookie line "xingling_session=abc; Path=/"
     * also gives "abc".
     */
    private static String sessionValue(String cookie) {
        if (cookie == null) return "";
        for (String item : cookie.split(";")) {
            String trimmed = item.trim();
            if (trimmed.startsWith(SESSION)) return trimmed.substring(SESSION.length());
        }
        return "";
    }

    private static void renewSession(NativeApiClient client, CookieManager cookies,
            HttpURLConnection connection, String origin, String current) {
        try {
            // If the stored session has changed since the request was sent, the stored value is
            // kept rather than overwritten.
            if (!current.equals(sessionValue(cookies.getCookie(origin + "/")))) return;
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey()) || header.getValue() == null) continue;
                for (String cookie : header.getValue()) {
                    // Only Set-Cookie lines that begin with the session name and carry a non-empty
                    // value are used, and only the first of these.
                    if (cookie == null || sessionValue(cookie).isEmpty()
                            || !cookie.startsWith(SESSION)) continue;
                    String renewed = sessionValue(cookie);
                    // The cookie is rewritten with fixed attributes and flushed, and the client's
                    // cached session cookie is cleared so later requests read the new value.
                    cookies.setCookie(origin + "/", SESSION + renewed
                            + "; Path=/; Secure; HttpOnly; SameSite=Lax");
                    cookies.flush();
                    client.clearSessionCookieCache();
                    return;
                }
            }
        } catch (RuntimeException ignored) {}
    }
}
