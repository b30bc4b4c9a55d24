/*
 * Rewrites same-origin GET URLs for a fixed set of avatar, background and media paths by adding
 * __edge_local=1 to the query, and returns every other URL unchanged. localAvatar and localMedia
 * both go through localResource; they differ only in whether private-media and emoji-static paths
 * are accepted besides avatar paths. A parse failure, origin mismatch, unrecognised path or
 * signed-looking query parameter makes the input come back as is.
 */
package cn.ka587.xingling;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

/** Exact-origin policy for the selected native media entrypoints. */
public final class NativeMediaOrigin {
    private NativeMediaOrigin() {}

    private static int port(URI u) {
        return u.getPort() >= 0 ? u.getPort() : ("https".equalsIgnoreCase(u.getScheme()) ? 443 : 80);
    }

    public static String localAvatar(String url, String base, String method) {
        return localResource(url, base, method, false);
    }

    public static String localMedia(String url, String base, String method) {
        return localResource(url, base, method, true);
    }

    /**
     * Accepts /emoji-static/ paths in which every decoded segment splits on dots into non-empty
     * parts; "smile.png" passes, while "a..b", a trailing slash or a bare /emoji-static/ gives an
     * empty part and fails.
     */
    private static boolean emojiPath(String path) {
        if (!path.startsWith("/emoji-static/")) return false;
        try {
            for (String segment : path.substring("/emoji-static/".length()).split("/", -1)) {
                // Decoding is done per segment, so an encoded slash stays inside one segment and
                // is then rejected by the ASCII character rule.
                for (String part : URLDecoder.decode(segment, "UTF-8").split("\\.", -1)) {
                    if (part.isEmpty()) return false;
                    // Non-ASCII characters must be letters, digits, marks or other symbols.
                    for (int cursor = 0; cursor < part.length();) {
                        int value = part.codePointAt(cursor); cursor += Character.charCount(value);
                        // ASCII is limited to letters, digits, underscore and hyphen.
                        if (value < 0x80) {
                            if (!((value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z') ||
                                    (value >= '0' && value <= '9') || value == '_' || value == '-')) return false;
                        } else {
                            int type = Character.getType(value);
                            // U+FFFD is rejected explicitly because it is an other-symbol
                            // character that the type rule would otherwise admit.
                            if (value == 0xfffd || !(Character.isLetterOrDigit(value)
                                    || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                                    || type == Character.ENCLOSING_MARK || type == Character.OTHER_SYMBOL)) return false;
                        }
                    }
                }
            }
            return true;
        } catch (Exception invalid) { return false; }
    }

    private static String localResource(String url, String base, String method, boolean media) {
        // Null inputs and non-GET methods pass through untouched, so a null url is returned as
        // null.
        if (url == null || base == null || !"GET".equalsIgnoreCase(method)) return url;
        try {
            URI u = new URI(url), b = new URI(base);
            String scheme = u.getScheme(), host = u.getHost();
            // Both URLs need a host and no user info; the scheme must be http or https and equal
            // base's, and host and effective port must match.
            if (scheme == null || host == null || b.getHost() == null || u.getRawUserInfo() != null || b.getRawUserInfo() != null ||
                    !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) ||
                    !scheme.equalsIgnoreCase(b.getScheme()) || !host.equalsIgnoreCase(b.getHost()) ||
                    port(u) != port(b)) return url;
            String path = u.getRawPath(); if (path == null) return url;
            // Matching runs on the raw path, so [^/%] keeps percent-encoded characters out of the
            // persona id segment.
            boolean avatar = path.matches("(?:/api/personas/[^/%]+/(?:avatar|background)|/public/(?:default|official)-personas/avatar/[0-9]+|/account/default-personas/avatar/[0-9]+|/persona-square/listings/[0-9]+/(?:avatar|background))");
            // Private media names are runs of letters, digits, underscore or hyphen joined by
            // single dots.
            boolean mediaPath = media && (path.matches("/api/private-media/[A-Za-z0-9_-]+(?:\\.[A-Za-z0-9_-]+)*") || emojiPath(path));
            if (!avatar && !mediaPath) return url;
            StringBuilder query = new StringBuilder(); String raw = u.getRawQuery();
            if (raw != null && !raw.isEmpty()) for (String pair : raw.split("&", -1)) {
                // Only the key is decoded and lowercased for the checks; the pair itself is copied
                // raw.
                String key = URLDecoder.decode(pair.split("=", 2)[0], "UTF-8").toLowerCase(Locale.ROOT);
                if (key.equals("s") || key.equals("sig") || key.equals("signature") || key.equals("token") ||
                        key.equals("auth_key") || key.equals("expires") || key.equals("ossaccesskeyid") ||
                        key.startsWith("x-amz-") || key.startsWith("x-goog-")) return url; // Remote signed URLs must stay unmodified.
                // An existing __edge_local key is dropped so the marker appears once;
                // "a=1&__edge_local=0" becomes "a=1&__edge_local=1".
                if (key.equals("__edge_local")) continue;
                if (query.length() > 0) query.append('&'); query.append(pair);
            }
            if (query.length() > 0) query.append('&'); query.append("__edge_local=1");
            // Rebuilt from the raw authority, path, query pairs and fragment so the original
            // encoding is kept.
            return u.getScheme() + "://" + u.getRawAuthority() + path + "?" + query + (u.getRawFragment() == null ? "" : "#" + u.getRawFragment());
        } catch (Exception invalid) { return url; }
    }
}
