/*
 * Static helpers for media URLs and dates: a SHA-256 hex digest, an origin comparison, a rule for
 * which media targets may load, an expiry status check, and timestamp parsing and formatting.
 * allowed calls sameOrigin only for http targets.
 */
package cn.ka587.xingling;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Exact-origin media policy and date helpers kept platform-neutral. */
public final class NativeMediaPolicy {
  private NativeMediaPolicy() {}

  /**
   * Returns the lowercase hex of the SHA-256 digest of the UTF-8 text, always 64 characters; a
   * missing algorithm becomes an unchecked exception.
   */
  public static String hash(String text) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256")
        .digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder output = new StringBuilder();
      for (byte b : bytes) output.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return output.toString();
    } catch (Exception error) { throw new IllegalStateException(error); }
  }

  public static boolean sameOrigin(String left, String right) {
    try {
      URI a = new URI(left), b = new URI(right);
      // Requires hosts on both URIs, no user info, and matching scheme, host and default-resolved
      // port; a null scheme or unparsable input ends in the catch and gives false.
      return a.getHost() != null && b.getHost() != null && a.getUserInfo() == null &&
        b.getUserInfo() == null && a.getScheme().equalsIgnoreCase(b.getScheme()) &&
        a.getHost().equalsIgnoreCase(b.getHost()) && port(a) == port(b);
    } catch (Exception error) { return false; }
  }

  private static int port(URI value) {
    return value.getPort() != -1 ? value.getPort() :
      ("https".equalsIgnoreCase(value.getScheme()) ? 443 : 80);
  }

  public static boolean allowed(String target, String base) {
    try {
      URI value = new URI(target);
      String scheme = value.getScheme();
      // Targets without a host, with user info or with a fragment are refused.
      if (value.getHost() == null || value.getUserInfo() != null || value.getFragment() != null) return false;
      // Any https host is allowed; plain http only on base's origin.
      return "https".equalsIgnoreCase(scheme) ||
        ("http".equalsIgnoreCase(scheme) && sameOrigin(target, base));
    } catch (Exception error) { return false; }
  }

  /**
   * Only 404 and 410 count as expired.
   */
  public static boolean expired(int status) { return status == 404 || status == 410; }

  public static long timestamp(String value) {
    if (value == null || value.trim().isEmpty()) return 0;
    try {
      double parsed = Double.parseDouble(value);
      // Numbers below 1e11 are treated as seconds; 12.5 becomes 12500 ms, while 200000000000 is
      // kept as milliseconds.
      return (long) (parsed < 100000000000.0 ? parsed * 1000 : parsed);
    } catch (Exception ignored) {}
    // Fractions longer than three digits are cut to milliseconds, so .123456 becomes .123 to fit
    // SSS.
    String normalized = value.trim().replaceFirst("(\\.\\d{3})\\d+", "$1");
    // Patterns are tried in order with strict parsing and the first success wins; if none parse, 0
    // is returned.
    for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" }) {
      try {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setLenient(false);
        java.util.Date parsed = format.parse(normalized);
        if (parsed != null) return parsed.getTime();
      } catch (Exception ignored) {}
    }
    return 0;
  }

  public static String day(long milliseconds) {
    // Zero or negative times get a fixed unknown-date label instead of a formatted day.
    if (milliseconds <= 0) return "日期未知";
    return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new java.util.Date(milliseconds));
  }
}
