/*
 * Process-wide CookieHandler that supplies cookies for three fixed https hosts from the WebView
 * cookie store and passes other URIs to whichever handler was installed before. install must run
 * before the requests it should cover, and it wraps the current default only once. Requests that
 * already carry a Cookie header get no cookies from either source, and cookies set by the fixed
 * hosts are not stored.
 */
package cn.ka587.xingling;

/** Platform hosts read cookies only from the WebView jar; requests with their own Cookie header get none. */
final class NativeMediaSessionIsolation extends java.net.CookieHandler {
  private final java.net.CookieHandler delegate;

  private NativeMediaSessionIsolation(java.net.CookieHandler delegate) {
    this.delegate = delegate;
  }

  /**
   * The class lock and the instanceof check keep repeated calls from wrapping the handler twice.
   */
  static synchronized void install() {
    java.net.CookieHandler current = java.net.CookieHandler.getDefault();
    if (!(current instanceof NativeMediaSessionIsolation)) {
      // Wrap any handler installed earlier; non-platform requests still go to it.
      java.net.CookieHandler.setDefault(new NativeMediaSessionIsolation(current));
    }
  }

  private static boolean platform(java.net.URI uri) {
    return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && (
      "api1.platform.example".equalsIgnoreCase(uri.getHost()) ||
      "api2.platform.example".equalsIgnoreCase(uri.getHost()) ||
      "api3.platform.example".equalsIgnoreCase(uri.getHost())
    );
  }

  @Override
  public java.util.Map<String, java.util.List<String>> get(
    java.net.URI uri,
    java.util.Map<String, java.util.List<String>> headers
  ) throws java.io.IOException {
    if (headers != null) {
      for (String name : headers.keySet()) {
        // The header name is matched case-insensitively; the empty map adds nothing, so the
        // caller's own Cookie header stands alone.
        if ("Cookie".equalsIgnoreCase(name)) return java.util.Collections.emptyMap();
      }
    }
    if (!platform(uri)) {
      // With no earlier handler, non-platform URIs get no cookies.
      return delegate == null
        ? java.util.Collections.emptyMap()
        : delegate.get(uri, headers);
    }
    // Cookies are looked up by the full URI string.
    String cookie = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
    return cookie == null || cookie.isEmpty()
      ? java.util.Collections.emptyMap()
      : java.util.Collections.singletonMap(
        "Cookie",
        java.util.Collections.singletonList(cookie)
      );
  }

  @Override
  public void put(java.net.URI uri, java.util.Map<String, java.util.List<String>> headers)
    throws java.io.IOException {
    // Cookies set by platform hosts are never stored here.
    if (!platform(uri) && delegate != null) delegate.put(uri, headers);
  }
}
