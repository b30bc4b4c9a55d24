/*
 * Restricts top-level navigation in the activity's current WebView to documents the host accepts
 * as primary, and checks the session endpoint off the main thread whenever an unexpected document,
 * route or auth failure appears. The navigation callbacks (override, started, ready and the error
 * methods) all read and write one set of fields: the tracked view, a normalized target key, a
 * generation counter and flags such as blocked and awaitingStart. Every state change goes through
 * changed(), which advances the generation. Work posted back from the executor is dropped unless
 * the view, the generation and its pending flag still match. A probe result ends in a new load, a
 * retry screen, a kept native page, or a session-rejected callback on the host.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Keeps the WebView on primary documents and probes the session when an unexpected document appears. */
final class PrimaryDocumentGate {
    private static final String TAG = "XinglingPrimaryDocument";
    private static final String ME = "/api/commercial/me";
    private static final String BLANK = "about:blank";
    /**
     * Upper bound on the session response body; readSession returns UNAVAILABLE past it instead of
     * buffering more.
     */
    private static final int MAX_ME_BYTES = 128 * 1024;
    /**
     * Two worker threads shared by every gate instance, so the blocking session request never runs
     * on the main thread.
     */
    private static final ExecutorService SESSION_READ = Executors.newFixedThreadPool(2);
    /**
     * Probe reasons passed to verifyDocument; they pick the outcome branch and are logged as plain
     * numbers.
     */
    private static final int STARTUP = 1;
    private static final int UNEXPECTED_LOGIN = 2;
    private static final int LOGIN_RETURN = 3;
    private static final int REPLACED = 4;

    /**
     * readSession results; their values overlap with the reasons above but the two sets are never
     * compared with each other.
     */
    private static final int VERIFIED = 1;
    private static final int REJECTED = 2;
    private static final int UNAVAILABLE = 3;
    private static final int BLOCKED_DOCUMENT = 4;

    private final MainActivity host;
    /**
     * Probe results are posted through this handler, so the state fields below are changed on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Advanced by changed(); async work captures it and does nothing if it has moved on.
     */
    private long generation;
    private WebView tracked;
    /**
     * Normalized key() of the document expected or loaded; about:blank is kept literally, and null
     * means no target.
     */
    private String target;
    /**
     * Last non-blank URL accepted by load, offered again by recoveryUrl.
     */
    private String retryTarget;
    /**
     * While true, override cancels every main-frame navigation and started, ready and error
     * handling all do nothing.
     */
    private boolean blocked;
    /**
     * Set when a load is issued and cleared by the matching page start; until then started ignores
     * starts for other keys.
     */
    private boolean awaitingStart;
    /**
     * True once ready accepted the target; errorUrl ignores errors after that.
     */
    private boolean settled;
    /**
     * Allows one automatic recovery load; a second failure before a page settles shows the retry
     * screen instead.
     */
    private boolean recovered;
    /**
     * Marks a posted recovery load; changed() clears it so the posted runnable exits.
     */
    private boolean queued;
    /**
     * Pending flags for the document probe and the API probe; each result is applied only while
     * its flag is still set.
     */
    private boolean checkingDocument;
    private boolean checkingApi;


    PrimaryDocumentGate(MainActivity host) {
        this.host = host;
    }

    /**
     * Every entry point returns early unless the view is the host's current view and the activity
     * is still alive.
     */
    private boolean owns(WebView view) {
        return view != null && view == host.documentCurrentView()
            && !host.isFinishing() && !host.isDestroyed();
    }

    private static Uri uri(String value) {
        return value == null ? null : Uri.parse(value);
    }

    /**
     * Case-insensitive segment match: "/Login" and "/login/x" match "/login", but "/loginx" does
     * not.
     */
    private static boolean pathIs(Uri value, String path) {
        if (value == null || value.getPath() == null) return false;
        String current = value.getPath().toLowerCase(Locale.ROOT);
        return current.equals(path) || current.startsWith(path + "/");
    }

    private static boolean authForm(Uri value) {
        return pathIs(value, "/login") || pathIs(value, "/register");
    }

    private static boolean shell(Uri value) {
        return pathIs(value, "/persona-square")
            || pathIs(value, "/chat")
            || pathIs(value, "/account");
    }

    private static String key(String value) {
        if (value == null || BLANK.equals(value)) return value;
        Uri parsed = uri(value);
        String scheme = parsed.getScheme();
        String host = parsed.getHost();
        if (scheme == null || host == null) return null;
        scheme = scheme.toLowerCase(Locale.ROOT);
        int port = parsed.getPort();
        if ((port == 443 && "https".equals(scheme)) || (port == 80 && "http".equals(scheme))) {
            port = -1;
        }
        String path = parsed.getEncodedPath();
        String query = parsed.getEncodedQuery();
        return scheme + "://" + host.toLowerCase(Locale.ROOT)
            + (port >= 0 ? ":" + port : "")
            + (path == null || path.isEmpty() ? "/" : path)
            + (query == null ? "" : "?" + query);
    }

    private boolean primary(Uri value) {
        // URLs carrying user info are never primary, whatever the host decides.
        return value != null && value.getEncodedUserInfo() == null && host.documentIsPrimary(value);
    }

    /**
     * Invalidates in-flight probes and posted recovery by moving the generation and clearing
     * pending flags; callers set blocked and target themselves.
     */
    private void changed() {
        generation++;
        checkingDocument = false;
        checkingApi = false;
        queued = false;
    }

    private void attach(WebView view) {
        // State is reset only when callbacks arrive from a different WebView; recovered and
        // retryTarget survive the switch.
        if (tracked == view) return;
        tracked = view;
        changed();
        target = null;
        blocked = false;
        awaitingStart = false;
        settled = false;
    }

    private String recoveryUrl() {
        Uri retry = uri(retryTarget);
        // Reuses the last URL only if it is primary and whether it is a login form matches whether
        // login is needed. For example, /chat while login is needed falls back to the host's URL.
        return primary(retry) && host.documentNeedsLogin() == authForm(retry)
            ? retryTarget : host.documentRecoveryUrl();
    }

    void initial(WebView view, String url) {
        if (!owns(view) || host.documentLogoutInProgress()) return;
        attach(view);
        // A cookie with login apparently needed: block and probe first. VERIFIED then loads the
        // host recovery URL, and REJECTED loads url as given.
        if (host.documentNeedsLogin() && host.documentHasCookie()) {
            // attach resets nothing for the same view, so this call is what invalidates earlier
            // probes.
            changed();
            target = null;
            blocked = true;
            verifyDocument(view, STARTUP, url, 0);
            return;
        }
        load(view, url);
    }

    void load(WebView view, String url) {
        if (!owns(view)) {
            return;
        }
        attach(view);
        // blocked is cleared first so reject does not return early on its own guard.
        if (!BLANK.equals(url) && !primary(uri(url))) {
            blocked = false;
            reject(view);
            return;
        }
        changed();
        if (!BLANK.equals(url)) retryTarget = url;
        blocked = false;
        // started now accepts only a start whose key equals target.
        awaitingStart = true;
        settled = false;
        target = key(url);
        view.loadUrl(url);
    }


    /**
     * Returns true to cancel the navigation and false to let the WebView load it. Requests from
     * views the gate does not own, or without a URL, are cancelled, and subframes are never
     * interfered with.
     */
    boolean override(WebView view, WebResourceRequest request) {
        if (!owns(view) || request == null || request.getUrl() == null) return true;
        if (!request.isForMainFrame()) return false;
        attach(view);
        Uri destination = request.getUrl();
        if (blocked || host.documentLogoutInProgress()) return true;
        if (primary(destination)) {
            String destinationKey = key(destination.toString());
            String current = view.getUrl();
            if (current != null && Objects.equals(destinationKey, key(current))
                && !destination.toString().equals(current)
                && !Objects.equals(destination.getEncodedFragment(),
                    uri(current).getEncodedFragment())) {
                // Same document with only another fragment: no new load to track.
                return false;
            }
            // A new primary document becomes the pending target, so a late start of the previous
            // page is ignored.
            changed();
            awaitingStart = true;
            settled = false;
            target = destinationKey;
            return false;
        }
        String scheme = destination.getScheme();
        if (host.documentIsAppHost(destination) || (request.isRedirect()
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)))) {
            // App-host links and HTTP(S) redirects away from the primary host are blocked.
            reject(view);
            return true;
        }
        // Local and script schemes are cancelled silently, without blocking the document or
        // opening anything outside.
        if ("about".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
            || "javascript".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)
            || "content".equalsIgnoreCase(scheme) || "blob".equalsIgnoreCase(scheme)) {
            return true;
        }
        // Remaining schemes, and plain links to other hosts, go to the host, whose return value
        // decides the cancellation.
        return host.documentOpenExternal(destination);
    }

    /**
     * Returns true when this page start is accepted as the tracked document. about:blank is
     * accepted only when it is the target. A different key while awaitingStart is ignored without
     * blocking.
     */
    boolean started(WebView view, String url) {
        if (!owns(view) || host.documentLogoutInProgress()) return false;
        attach(view);
        if (blocked) return false;
        String currentTarget = key(url);
        if (BLANK.equals(url)) {
            if (!BLANK.equals(target)) return false;
        } else if (!primary(uri(url))) {
            reject(view);
            return false;
        }
        if (awaitingStart && !Objects.equals(target, currentTarget)) return false;
        changed();
        target = currentTarget;
        awaitingStart = false;
        settled = false;
        // A login form reached while signed in is passed to host.documentHold, unless a native
        // page is showing; ready later probes the session for it.
        if (!host.documentNeedsLogin() && authForm(uri(url)) && !host.documentNativeVisible()) {
            host.documentHold(view);
        }
        return true;
    }

    /**
     * Returns true only when the finished page is the current target and its route fits the login
     * state. The callback URL and view.getUrl() must normalize equally, so a stale finish for an
     * earlier page is refused.
     */
    boolean ready(WebView view, String url) {
        if (!owns(view) || view != tracked || blocked || awaitingStart
            || host.documentLogoutInProgress()) {
            return false;
        }
        String current = key(url);
        if (current == null || !current.equals(key(view.getUrl()))) return false;
        if (BLANK.equals(url)) return BLANK.equals(target);
        Uri parsed = uri(url);
        if (!primary(parsed)) {
            reject(view);
            return false;
        }
        if (!current.equals(target)) return false;
        boolean needsLogin = host.documentNeedsLogin();
        // A login form while signed in, or an app page while login is needed, is not accepted
        // directly. It is probed and ready returns false meanwhile.
        int routeRole = 0;
        if (!needsLogin && authForm(parsed)) routeRole = UNEXPECTED_LOGIN;
        else if (needsLogin && shell(parsed)) routeRole = LOGIN_RETURN;
        if (routeRole == 0) {
            settled = true;
            recovered = false;
            return true;
        }
        // Only one document probe at a time; repeated ready calls during it just return false.
        if (!checkingDocument) verifyDocument(view, routeRole, url, 0);
        return false;
    }




    void networkError(WebView view, WebResourceRequest request) {
        if (mainFrameError(view, request)) unavailable(view);
    }

    /**
     * 401 while signed in blocks and probes through reject; 401 while login is needed, and any
     * other status from 400 up, shows the unavailable state.
     */
    void httpError(WebView view, WebResourceRequest request, int status) {
        if (!mainFrameError(view, request)) return;
        if (status == 401 && !host.documentNeedsLogin()) reject(view);
        else if (status >= 400) unavailable(view);
    }

    void sslError(WebView view, String url) {
        if (errorUrl(view, url)) unavailable(view);
    }

    private boolean mainFrameError(WebView view, WebResourceRequest request) {
        return request != null && request.isForMainFrame() && request.getUrl() != null
            && errorUrl(view, request.getUrl().toString());
    }

    /**
     * Errors count only for the tracked, unsettled, primary target, so errors for other URLs or
     * after settling are ignored.
     */
    private boolean errorUrl(WebView view, String url) {
        String errorKey = key(url);
        return owns(view) && view == tracked && !blocked && !settled
            && !host.documentLogoutInProgress() && primary(uri(url))
            && errorKey != null && errorKey.equals(target);
    }


    private void reject(WebView view) {
        // Repeated rejections are ignored while already blocked.
        if (blocked) return;
        changed();
        blocked = true;
        view.stopLoading();
        Log.i(TAG, "blocked_non_primary_or_unexpected_document");
        // Login needed and no cookie: there is no session to probe, so recovery starts at once.
        if (host.documentNeedsLogin() && !host.documentHasCookie()) {
            recoverPrimary(view);
            return;
        }
        if (!host.documentNativeVisible()) host.documentHold(view);
        verifyDocument(view, BLOCKED_DOCUMENT, null, 0);
    }

    /**
     * A native page wins. Otherwise the first attempt posts a recovery load, and a second attempt
     * before any page settles shows retry. Posting lets the current callback finish first, and
     * generation plus queued stop the load if anything changed meanwhile.
     */
    private void recoverPrimary(WebView view) {
        if (host.documentNativeVisible()) {
            host.documentKeepNativePage();
        } else if (recovered) {
            host.documentShowRetry();
        } else {
            recovered = true;
            queued = true;
            long expected = generation;
            main.post(() -> {
                if (!active(view, expected) || !queued) return;
                queued = false;
                if (host.documentNativeVisible()) {
                    host.documentKeepNativePage();
                } else {
                    host.documentPrepareRetry();
                    load(view, recoveryUrl());
                }
            });
        }
    }


    /**
     * Clears recovered so automatic recovery can run again, then goes through initial so the
     * startup probe still applies.
     */
    void retry() {
        WebView view = host.documentCurrentView();
        if (!owns(view) || host.documentLogoutInProgress()) return;
        attach(view);
        view.stopLoading();
        recovered = false;
        host.documentPrepareRetry();
        initial(view, recoveryUrl());
    }


    /**
     * Leaves started and ready refusing every page until a later load clears blocked, or attach
     * resets state for a different view.
     */
    void cancel() {
        changed();
        blocked = true;
        awaitingStart = true;
        target = null;
        retryTarget = null;
    }

    private boolean active(WebView view, long expected) {
        return owns(view) && view == tracked && generation == expected && !host.documentLogoutInProgress();
    }

    /**
     * The cookie is read on the main thread, the request runs on the executor, and the result is
     * applied on the main thread only while still active and pending. If the cookie jar changed
     * during the request, the answer is stale: it is probed once more with retry 1, then treated
     * as unavailable.
     */
    private void verifyDocument(WebView view, int role, String url, int retry) {
        checkingDocument = true;
        long expected = generation;
        String me = host.documentPrimaryBase() + ME;
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(me);
        NativeApiClient probeApi = host.documentApi();
        SESSION_READ.execute(() -> {
            int result = readSession(probeApi, me, cookie);
            main.post(() -> {
                if (!active(view, expected) || !checkingDocument) return;
                // Route probes are dropped if the view has moved away from the probed URL; startup
                // and blocked-document probes are not tied to it.
                if (role != STARTUP && role != BLOCKED_DOCUMENT && !Objects.equals(key(view.getUrl()), key(url))) {
                    checkingDocument = false;
                    return;
                }
                checkingDocument = false;
                if (!Objects.equals(cookie, cookies.getCookie(me))) {
                    if (retry == 0) verifyDocument(view, role, url, 1);
                    else unavailable(view);
                    return;
                }
                Log.i(TAG, "primary_session_probe reason=" + role + " result=" + result);
                // VERIFIED accepts the returned-to page for LOGIN_RETURN and loads the recovery
                // URL for STARTUP. For the other roles it blocks the page and asks the host to
                // reveal home, falling back to recovery.
                if (result == VERIFIED) {
                    if (role == LOGIN_RETURN) {
                        settled = true;
                        recovered = false;
                        host.documentLoginVerified(view, url);
                    } else if (role == STARTUP) {
                        host.documentSetLoggedIn();
                        load(view, host.documentRecoveryUrl());
                    } else {
                        // Moving the generation first makes callbacks for the blocked page find
                        // nothing pending.
                        changed();
                        blocked = true;
                        view.stopLoading();
                        if (host.documentNeedsLogin()) host.documentSetLoggedIn();
                        if (!host.documentRevealHome()) recoverPrimary(view);
                    }
                } else if (result == REPLACED) {
                    cancel();
                    host.documentSessionRejected(true, null);
                } else if (result == REJECTED && role == STARTUP) {
                    load(view, url);
                } else if (result == REJECTED && role == BLOCKED_DOCUMENT && host.documentNeedsLogin()) {
                    recoverPrimary(view);
                } else if (result != REJECTED || role == LOGIN_RETURN) {
                    unavailable(view);
                } else {
                    cancel();
                    host.documentSessionRejected(false, null);
                }
            });
        });
    }


    /**
     * Confirms an API auth failure with a probe before ending the session; it is skipped while
     * login is needed or any probe runs. Only REJECTED or REPLACED with an unchanged cookie, while
     * still signed in, call documentSessionRejected.
     */
    void apiAuthenticationRequired() {
        WebView view = host.documentCurrentView();
        if (!owns(view) || host.documentNeedsLogin() || host.documentLogoutInProgress()) return;
        attach(view);
        if (checkingDocument || checkingApi) return;
        checkingApi = true;
        long expected = generation;
        String me = host.documentPrimaryBase() + ME;
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(me);
        NativeApiClient probeApi = host.documentApi();
        SESSION_READ.execute(() -> {
            int result = readSession(probeApi, me, cookie);
            main.post(() -> {
                if (!active(view, expected) || !checkingApi) return;
                checkingApi = false;
                if (host.documentNeedsLogin()
                    || (result != REJECTED && result != REPLACED)
                    || !Objects.equals(cookie, cookies.getCookie(me))) return;
                cancel();
                host.documentSessionRejected(result == REPLACED, null);
            });
        });
    }

    /**
     * Stops the page and blocks further loads, then keeps a visible native page or shows the retry
     * screen.
     */
    private void unavailable(WebView view) {
        changed();
        blocked = true;
        view.stopLoading();
        if (host.documentNativeVisible()) host.documentKeepNativePage();
        else host.documentShowRetry();
    }

    /** VERIFIED only for a valid 200 body, REJECTED or REPLACED from a 401, otherwise UNAVAILABLE. */
    private static int readSession(NativeApiClient api, String url, String cookie) {
        HttpURLConnection connection = null;
        try {
            if (api == null) return UNAVAILABLE;
            // The captured cookie goes to the client and into the Cookie header, as an empty
            // string when there is none.
            connection = api.openProviderRequest(
                url, "GET", cookie == null ? "" : cookie);
            connection.setRequestProperty("Cookie", cookie == null ? "" : cookie);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A redirect is not followed; its 3xx status falls to UNAVAILABLE below.
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            if (status == 401) return readRejection(connection.getErrorStream());
            if (status != 200) return UNAVAILABLE;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // Summed as long so the size check cannot overflow.
                    long total = (long) bytes.size() + count;
                    if (total > MAX_ME_BYTES) return UNAVAILABLE;
                    bytes.write(buffer, 0, count);
                }
                // Strict single object with exactly one positive numeric id; any boolean "ok" must
                // be true, while a non-boolean or missing "ok" is ignored, and nothing may follow.
                // {"id":7,"ok":true} verifies, but {"id":0} or {"id":"7"} does not.
                try (JsonReader json = new JsonReader(new InputStreamReader(
                    new ByteArrayInputStream(bytes.toByteArray()),
                    StandardCharsets.UTF_8))) {
                    json.setLenient(false);
                    json.beginObject();
                    long id = 0;
                    boolean ok = true;
                    boolean idSeen = false;
                    while (json.hasNext()) {
                        String name = json.nextName();
                        if ("id".equals(name)) {
                            if (idSeen || json.peek() != JsonToken.NUMBER) return UNAVAILABLE;
                            idSeen = true;
                            // A fractional id such as 7.5 makes parseLong throw, which the catch
                            // below turns into UNAVAILABLE.
                            id = Long.parseLong(json.nextString());
                        } else if ("ok".equals(name) && json.peek() == JsonToken.BOOLEAN) {
                            ok &= json.nextBoolean();
                        } else {
                            json.skipValue();
                        }
                    }
                    json.endObject();
                    if (id <= 0 || !ok || json.peek() != JsonToken.END_DOCUMENT) {
                        return UNAVAILABLE;
                    }
                }
                return VERIFIED;
            }
        } catch (Exception ignored) {
            return UNAVAILABLE;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Any 401 is REJECTED unless the body is one strict object whose single string "code" equals
     * one of the two values below, which gives REPLACED. A missing body, more than 8192 bytes, a
     * duplicate code or a parse error all give REJECTED.
     */
    private static int readRejection(InputStream input) {
        try {
            if (input == null) return REJECTED;
            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    long total = (long) bytes.size() + count;
                    if (total > 8192) return REJECTED;
                    bytes.write(buffer, 0, count);
                }
                try (JsonReader json = new JsonReader(new InputStreamReader(
                    new ByteArrayInputStream(bytes.toByteArray()), StandardCharsets.UTF_8))) {
                    json.setLenient(false);
                    json.beginObject();
                    String code = null;
                    while (json.hasNext()) {
                        if ("code".equals(json.nextName()) && json.peek() == JsonToken.STRING) {
                            if (code != null) return REJECTED;
                            code = json.nextString();
                        } else {
                            json.skipValue();
                        }
                    }
                    json.endObject();
                    return json.peek() == JsonToken.END_DOCUMENT
                        && ("device_session_expired".equals(code)
                            || "mobile_session_replaced".equals(code)) ? REPLACED : REJECTED;
                }
            } finally {
                // Closes the error stream on every path, including early returns.
                input.close();
            }
        } catch (Exception ignored) {
            return REJECTED;
        }
    }

    /**
     * Enforces a 48dp minimum touch size; at density 2.625 that is ceil(126.0) = 126 px. Fixed
     * sizes below it become WRAP_CONTENT, while negative MATCH_PARENT and WRAP_CONTENT values are
     * left alone.
     */
    static void fitRetry(Button button) {
        int target = (int) Math.ceil(button.getResources().getDisplayMetrics().density * 48f);
        button.setMinHeight(target);
        button.setMinWidth(target);
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params != null && ((params.height >= 0 && params.height < target)
            || (params.width >= 0 && params.width < target))) {
            if (params.height >= 0 && params.height < target) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (params.width >= 0 && params.width < target) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            button.setLayoutParams(params);
        }
    }
}
