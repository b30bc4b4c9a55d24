/*
 * Checks WeChat service addresses and request routes before any connection is made, and supplies
 * helpers for hashing, stable identifiers and surrogate-safe string slicing. endpoint and redirect
 * both pass through base, which reduces an address to a lowercase HTTPS origin. endpoint then
 * matches the path, query, body and two credential flags against a fixed route table. cdnUpload
 * applies its own exact check to media upload addresses. Each rejection throws SecurityException,
 * and no state is shared beyond the constants.
 */
package cn.ka587.xingling;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class NativeWechatPolicy {
    static final String DEFAULT_BASE = "https://ilinkai.weixin.qq.com";
    static final String VERSION = "1.0.0";
    static final String AGENT = "XinglingAndroid/" + VERSION;
    static final int CLIENT_VERSION = 0x00010000;

    static String base(String value) throws Exception {
        URI uri = new URI(value);
        String host = uri.getHost();
        int port = uri.getPort();
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null ||
            (port != -1 && port != 443) || uri.getRawQuery() != null || uri.getRawFragment() != null ||
            (path != null && !path.isEmpty() && !"/".equals(path))) {
            throw new SecurityException("微信返回的连接地址不安全，已停止连接");
        }
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        // The first pattern accepts names like "ilinkai-2.weixin.qq.com"; the second accepts any
        // subdomain below "ilinkai.weixin.qq.com".
        if (!normalizedHost.matches("ilinkai[a-z0-9-]*\\.weixin\\.qq\\.com") &&
            !normalizedHost.endsWith(".ilinkai.weixin.qq.com")) {
            throw new SecurityException("微信返回了未受信任的连接地址，已停止连接");
        }
        return "https://" + normalizedHost;
    }

    /// Accept only known WeChat routes whose query, body and credential flags match the route.
    static String endpoint(
        String baseValue,
        String requested,
        boolean credentialAddress,
        String body,
        boolean credentialUsage
    ) throws Exception {
        String base = base(baseValue);
        // The body must be at most 8192 characters with no CR or LF.
        if (requested == null || body == null || body.length() > 8192 || body.indexOf('\r') >= 0 || body.indexOf('\n') >= 0) {
            throw new SecurityException("微信请求参数不安全，已停止连接");
        }
        URI parsed = new URI(requested);
        // The raw path must equal its decoded form, so a path with any percent-escape fails and
        // the route comparisons below see exactly the text that is sent.
        if (parsed.isAbsolute() || parsed.getRawAuthority() != null || parsed.getRawFragment() != null ||
            !requested.startsWith("/") || requested.startsWith("//") ||
            !parsed.getRawPath().equals(parsed.getPath())) {
            throw new SecurityException("微信接口路径不受信任，已停止连接");
        }

        String path = parsed.getRawPath();
        String query = parsed.getRawQuery();
        boolean trusted;
        if ("/ilink/bot/get_bot_qrcode".equals(path)) {
            // Fetching a QR code is allowed only on the default base, with the exact query, an
            // empty body, and an address flag set while credential usage is off.
            trusted = DEFAULT_BASE.equals(base) && "bot_type=3".equals(query) &&
                credentialAddress && body.isEmpty() && !credentialUsage;
        } else if ("/ilink/bot/get_qrcode_status".equals(path)) {
            // Status polling needs a qrcode value, optionally followed by a possibly empty
            // verify_code, and no credentials at all.
            trusted = !credentialAddress && body.isEmpty() && !credentialUsage && query != null &&
                query.matches("qrcode=[A-Za-z0-9._~%+\\-]+(?:&verify_code=[A-Za-z0-9._~%+\\-]*)?");
        } else if ("/ilink/bot/getupdates".equals(path)) {
            // Update polling, sending and upload URL requests share one rule: no query, a
            // non-empty body and both credential flags set.
            trusted = query == null && credentialAddress && !body.isEmpty() && credentialUsage;
        } else if ("/ilink/bot/sendmessage".equals(path) || "/ilink/bot/getuploadurl".equals(path)) {
            trusted = query == null && credentialAddress && !body.isEmpty() && credentialUsage;
        } else {
            trusted = false;
        }
        if (!trusted) {
            throw new SecurityException("微信接口或凭证用途不受信任，已停止连接");
        }
        // The checked requested string is appended unchanged, query included.
        return base + requested;
    }

    /// Only the WeChat media upload host with its fixed path and a query is accepted.
    static String cdnUpload(String address) throws Exception {
        URI parsed = new URI(address);
        // Scheme and host compare case-insensitively, but the path must be exactly "/c2c/upload",
        // a query is required, and the whole address is capped at 16384 characters.
        boolean trusted = "https".equalsIgnoreCase(parsed.getScheme()) &&
            "novac2c.cdn.weixin.qq.com".equalsIgnoreCase(parsed.getHost()) &&
            parsed.getRawUserInfo() == null &&
            (parsed.getPort() == -1 || parsed.getPort() == 443) && parsed.getRawFragment() == null &&
            "/c2c/upload".equals(parsed.getRawPath()) && parsed.getRawQuery() != null &&
            address.length() <= 16384;
        if (!trusted) {
            throw new SecurityException("微信媒体上传地址不受信任，已停止上传");
        }
        return address;
    }

    /**
     * Returns true for -1 and the listed timeout and server-error statuses, and false for all
     * other codes.
     */
    static boolean qrPollRetryable(int statusCode) {
        return statusCode == -1 || statusCode == 408 || statusCode == 500 || statusCode == 502 ||
            statusCode == 503 || statusCode == 504 || statusCode == 524;
    }

    static String redirect(String value) throws Exception {
        return base(value.startsWith("https://") ? value : "https://" + value);
    }

    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte is masked to 0–255 and printed as two lowercase hex digits, giving 64
            // characters for SHA-256.
            for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return out.toString();
        } catch (Exception err) {
            throw new IllegalStateException(err);
        }
    }

    static String stable(String prefix, String material) {
        // The prefix and material are joined with a colon before hashing, so the result is always
        // "lwx-" followed by 64 hex characters.
        return "lwx-" + hash(prefix + ":" + material);
    }

    static String chunk(String value, int start, int limit) {
        int candidate = Math.min(value.length(), start + limit);
        // For "ab😀" with start 0 and limit 3, candidate 3 would split the emoji's surrogate pair,
        // so it drops to 2 and returns "ab".
        if (candidate < value.length() && candidate > start && Character.isHighSurrogate(value.charAt(candidate - 1))) candidate--;
        return value.substring(start, candidate);
    }
}
