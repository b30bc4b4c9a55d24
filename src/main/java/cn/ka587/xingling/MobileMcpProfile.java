/*
 * Validates an MCP server address and token, taken either from two form fields or from an imported
 * JSON config, into an immutable url, key and host. imported unwraps an optional single-entry
 * server map, allows only known keys, and takes the token from api_key or from an Authorization
 * Bearer header. It then hands both values to fields, so the two paths share every address and
 * token check. Rejections are IllegalArgumentException with user-facing messages, or JSONException
 * for malformed JSON.
 */
package cn.ka587.xingling;

import java.net.URI;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class MobileMcpProfile {
    static final int MAX_BYTES = 12 * 1024;
    final String url;
    final String key;
    final String host;

    private MobileMcpProfile(String url, String key, String host) {
        this.url = url;
        this.key = key;
        this.host = host;
    }

    /**
     * Stores the trimmed values. The address must be HTTPS, at most 1050 characters, free of user
     * info, query and fragment, and use no port or port 443.
     */
    static MobileMcpProfile fields(String rawServer, String rawKey) {
        String server = rawServer.trim();
        String secret = rawKey.trim();
        URI uri;
        try { uri = URI.create(server); }
        catch (IllegalArgumentException error) { throw invalidUrl(); }
        String host = uri.getHost();
        if (server.length() > 700 + 350 || !"https".equalsIgnoreCase(uri.getScheme())
                || host == null || host.length() > 253 || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null || uri.getRawQuery() != null
                || uri.getPort() != -1 && uri.getPort() != 443) {
            throw invalidUrl();
        }
        String lower = host.toLowerCase(Locale.ROOT);
        if (!lower.matches("(?:[a-z0-9-]+\\.)+[a-z][a-z0-9-]*") || lower.endsWith(".local")
                || lower.endsWith(".localhost") || lower.endsWith(".internal")
                || lower.endsWith(".lan") || lower.endsWith(".home")) {
            throw invalidUrl();
        }
        // Allows only printable ASCII without spaces, from '!' to '~'; an empty token passes. A
        // "Bearer " prefix is rejected in any case.
        if (secret.length() > 2048 || !secret.matches("[!-~]*")
                || secret.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new IllegalArgumentException("密钥只能填写令牌，不要加 Bearer 前缀或空格。");
        }
        return new MobileMcpProfile(server, secret, host);
    }

    private static IllegalArgumentException invalidUrl() {
        return new IllegalArgumentException("只接受公开 HTTPS MCP 地址。请把凭证单独填在密钥里。");
    }

    static MobileMcpProfile imported(String json) throws JSONException {
        JSONTokener tokener = new JSONTokener(
                json.startsWith("\uFEFF") ? json.substring(1) : json);
        Object parsed = tokener.nextValue();
        // nextClean returns 0 only at the end of input, so any trailing content is rejected.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new JSONException("Expected object");
        }
        JSONObject object = (JSONObject) parsed;
        if (object.has("mcpServers") || object.has("servers")) {
            if (object.has("mcpServers") && object.has("servers")) {
                throw new IllegalArgumentException("配置只需一种服务器列表。");
            }
            // The wrapper object may contain only the list key itself.
            only(object, "mcpServers", "servers");
            JSONObject servers = object.getJSONObject(
                    object.has("mcpServers") ? "mcpServers" : "servers");
            if (servers.length() != 1) {
                throw new IllegalArgumentException("每次导入一台 MCP 服务器，请把它单独保存为 JSON。 ");
            }
            // The name of the single server entry is ignored.
            object = servers.getJSONObject(servers.keys().next());
        }
        only(object, "type", "url", "api_key", "headers");
        if (object.has("type")) {
            String type = object.getString("type");
            if (!"http".equals(type) && !"streamable-http".equals(type)) throw unsupported();
        }
        String key = object.has("api_key") ? object.getString("api_key") : "";
        if (object.has("headers")) {
            JSONObject headers = object.getJSONObject("headers");
            // Refuses api_key and headers together, and any header map with other than exactly one
            // entry.
            if (object.has("api_key") || headers.length() != 1) throw unsupported();
            String name = headers.keys().next();
            if (!"Authorization".equalsIgnoreCase(name)) throw unsupported();
            String value = headers.getString(name);
            // Requires "Bearer " followed by at least one character, so "Bearer abc" yields the
            // key "abc".
            if (value.length() < 8 || !value.regionMatches(true, 0, "Bearer ", 0, 7)) {
                throw unsupported();
            }
            key = value.substring(7);
        }
        // Unexpanded template placeholders are rejected.
        if (key.contains("${") || key.contains("{{")) {
            throw new IllegalArgumentException("配置中的密钥变量无法在手机解析，请填写实际密钥。");
        }
        // A missing url makes getString throw a JSONException.
        return fields(object.getString("url"), key);
    }

    /**
     * Throws on any key outside the allowed list; allowed keys that are absent are fine.
     */
    private static void only(JSONObject object, String... allowed) {
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            String name = names.next();
            boolean known = false;
            for (String allow : allowed) {
                if (allow.equals(name)) {
                    known = true;
                    break;
                }
            }
            if (!known) throw unsupported();
        }
    }

    private static IllegalArgumentException unsupported() {
        return new IllegalArgumentException("仅支持远程 HTTP 配置，不导入本机命令、旧版 SSE 或自定义请求头。");
    }
}
