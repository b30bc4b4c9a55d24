/*
 * Caches and merges GET reads for a handful of API path groups, with one State per client that is
 * replaced whenever the client's cookie changes. enqueue sorts a URL into a group bit, joins an
 * in-flight read of the same URL, or starts one on a small thread pool. Results come back to the
 * main thread through finish, which caches successes, handles denials and falls back to snapshots.
 * Per-group revision counters, advanced by invalidate after writes and denials, mark older flights
 * and replays as stale so their listeners are retried or failed. Each access to shared state holds
 * the STATES lock.
 */
package cn.ka587.xingling;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeVisibleReads {
    /**
     * Holds the cache, pending flights and counters for one client and cookie. It is always built
     * inside state() while STATES is locked, because the constructor advances the shared
     * nextStamp.
     */
    static final class State {
        final String cookie;
        /**
         * Strictly larger than any earlier stamp, so a reset or a cookie change gives callers a
         * new value; stamp starts equal to it.
         */
        final long session = ++nextStamp;
        long stamp = session;
        /**
         * -1 means no warm window is open.
         */
        long themeAt = -1L;
        final Map<String, Flight> pending = new HashMap<>();
        /**
         * Access order means every get, including the one in fresh(), moves an entry to the end,
         * so the first key is the least recently used and is evicted first.
         */
        final LinkedHashMap<String, Snapshot> good =
                new LinkedHashMap<>(32, 0.75f, true);
        /**
         * Indexed by index(group). A revision goes up on every invalidation of its group, and
         * denials keeps the revision at which the group was last denied.
         */
        final long[] revisions = new long[5];
        final long[] denials = new long[5];

        State(String cookie) {
            this.cookie = cookie;
        }
    }

    /**
     * Keeps the JSON as text, so every replay parses a new JSONObject and changes by one listener
     * never reach another.
     */
    static final class Snapshot {
        final long at = SystemClock.elapsedRealtime();
        final int status;
        final String error;
        final int group;
        final String json;

        Snapshot(NativeApiClient.Response response, int group, String json) {
            this.status = response.status;
            this.error = response.error;
            this.group = group;
            this.json = json;
        }

        /**
         * Always reports authenticationRequired as false, and a parse error becomes the generic
         * failure.
         */
        NativeApiClient.Response response() {
            try {
                return new NativeApiClient.Response(
                        status, new JSONObject(json), error, false);
            } catch (JSONException error) {
                return failure();
            }
        }
    }

    /**
     * One network read of a URL. It records its group's revision at creation, so a later
     * invalidation of that group makes its result stale.
     */
    private static final class Flight {
        final int group;
        final long revision;
        final ArrayList<NativeApiClient.JsonCallback> listeners = new ArrayList<>();

        Flight(int group, State state) {
            this.group = group;
            this.revision = state.revisions[index(group)];
        }
    }

    /**
     * Single-bit groups, so index() maps 1 through 16 onto 0 through 4, which fits the five-slot
     * arrays.
     */
    private static final int DIRECTORY = 1;
    private static final int MARKET = 2;
    private static final int PROFILE = 4;
    private static final int WORKS = 8;
    private static final int FRIENDS = 16;
    private static final int ALL = DIRECTORY | MARKET | PROFILE | WORKS | FRIENDS;
    private static final long MAX_AGE = 120_000L;
    // How long after a theme change snapshots taken before it are replayed.
    private static final long WARM_WINDOW = 20_000L;
    private static final int MAX_ENTRIES = 24;
    /**
     * Used both as the pool's queue capacity and as the limit on listeners per flight.
     */
    private static final int MAX_WAITERS = 32;
    private static final int MAX_JSON_CHARS = 200_000;
    private static final Pattern AUTHOR =
            Pattern.compile("/api/mobile/community/authors/[1-9][0-9]*");
    private static final Pattern WORLD_PUBLICATIONS =
            Pattern.compile("/api/story-worlds/authors/[1-9][0-9]*/publications");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<NativeApiClient, State> STATES = new WeakHashMap<>();
    private static long nextStamp;
    /**
     * Four threads and 32 queued tasks. Any task past that throws RejectedExecutionException,
     * which enqueue handles.
     */
    private static final ThreadPoolExecutor READS = new ThreadPoolExecutor(
            4,
            4,
            15,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(MAX_WAITERS),
            runnable -> new Thread(runnable, "xingling-visible-read"));

    static {
        // Lets idle threads end after 15 seconds.
        READS.allowCoreThreadTimeOut(true);
    }

    private static int index(int group) {
        return Integer.numberOfTrailingZeros(group);
    }

    /**
     * Returns 0 for anything not cached here. Examples: "/api/personas?directory_page=2&limit=20"
     * has the right path but fails the prefix, so it gives 0. "/api/mobile/community/authors/0"
     * fails the pattern, so it also gives 0.
     */
    private static int group(String url) {
        if (url == null || url.indexOf('#') >= 0 || url.length() > 16_000) {
            return 0;
        }
        String path = path(url);
        if (path.equals("/api/personas")
                && url.startsWith("/api/personas?directory_page=1&limit=")
                && !url.contains("&private_library=")) {
            return DIRECTORY;
        }
        if (path.equals("/api/mobile/marketplace/feed")
                || path.equals("/api/mobile/marketplace")) {
            return MARKET;
        }
        if (path.equals("/api/profile")
                || path.equals("/api/mobile/community/profile")
                || path.equals("/api/mobile/community/self-profile")
                || AUTHOR.matcher(path).matches()) {
            return PROFILE;
        }
        if (path.equals("/api/creator-studio/portfolio")
                || path.equals("/api/creator-studio/roles")
                || WORLD_PUBLICATIONS.matcher(path).matches()) {
            return WORKS;
        }
        if (path.equals("/api/mobile/community/relationships")
                && url.startsWith("/api/mobile/community/relationships?kind=friends&")) {
            return FRIENDS;
        }
        return 0;
    }

    private static String path(String url) {
        int query = url.indexOf('?');
        return query >= 0 ? url.substring(0, query) : url;
    }

    /**
     * The caller must hold STATES. A different cookie throws away the old cache, the pending
     * flights and the revisions.
     */
    private static State state(NativeApiClient client, String cookie) {
        State state = STATES.get(client);
        if (state == null || !Objects.equals(state.cookie, cookie)) {
            state = new State(cookie);
            STATES.put(client, state);
        }
        return state;
    }

    /**
     * Changes when a state is created or when directory or market data is invalidated.
     */
    static long stamp(NativeApiClient client) {
        if (client == null) return 0;
        String cookie = client.personaImportSession();
        synchronized (STATES) {
            return state(client, cookie).stamp;
        }
    }

    static long sessionStamp(NativeApiClient client) {
        if (client == null) return 0;
        String cookie = client.personaImportSession();
        synchronized (STATES) {
            return state(client, cookie).session;
        }
    }

    static void themeChanged(NativeApiClient client) {
        if (client == null) return;
        String cookie = client.personaImportSession();
        synchronized (STATES) {
            // Opens the warm window; stamp and session stay unchanged.
            state(client, cookie).themeAt = SystemClock.elapsedRealtime();
        }
    }

    static void endWarmWindow(NativeApiClient client) {
        synchronized (STATES) {
            State state = STATES.get(client);
            if (state != null) state.themeAt = -1L;
        }
    }

    /**
     * The next call creates a new State with a new session value. Flights of the removed state are
     * ignored by current().
     */
    static void sessionChanged(NativeApiClient client) {
        // Drops all cached and pending reads of the client.
        synchronized (STATES) {
            STATES.remove(client);
        }
    }

    /**
     * Wraps the callback of a successful write so it drops cached reads. Example: POST
     * /api/personas/7 clears directory, market, profile and works, while POST
     * /api/personas/7/preview is passed through unchanged.
     */
    static NativeApiClient.JsonCallback observeWrite(
            NativeApiClient client,
            String method,
            String url,
            String cookie,
            NativeApiClient.JsonCallback callback) {
        if (url == null || "GET".equals(method) || "HEAD".equals(method)) {
            return callback;
        }
        String parsedPath = path(url);
        final int mask;
        if (parsedPath.equals("/api/personas")
                || parsedPath.startsWith("/api/personas/")
                || parsedPath.equals("/api/mobile/marketplace")
                || parsedPath.startsWith("/api/mobile/marketplace/")) {
            mask = DIRECTORY | MARKET | PROFILE | WORKS;
        } else if (parsedPath.equals("/api/profile")
                || parsedPath.startsWith("/api/profile/")
                || parsedPath.startsWith("/api/mobile/community/")) {
            mask = PROFILE | FRIENDS;
        } else if (parsedPath.startsWith("/api/creator-studio/")
                || parsedPath.startsWith("/api/story-worlds/")) {
            mask = PROFILE | WORKS;
        } else {
            return callback;
        }
        if (parsedPath.endsWith("/preview") || parsedPath.endsWith("/chat")) {
            // Preview and chat writes leave cached reads untouched.
            return callback;
        }
        // Invalidates only if the cookie is still the one the write was sent with, then runs the
        // original callback.
        return response -> {
            if (response != null
                    && response.isSuccessful()
                    && Objects.equals(cookie, client.personaImportSession())) {
                invalidate(client, mask);
            }
            if (callback != null) callback.onResult(response);
        };
    }

    static void creatorChanged(NativeApiClient client) {
        invalidate(client, DIRECTORY | MARKET | PROFILE | WORKS);
    }

    private static void invalidate(NativeApiClient client, int mask) {
        synchronized (STATES) {
            State state = STATES.get(client);
            if (state != null) {
                invalidate(state, mask, false);
            }
        }
    }

    /**
     * The caller must hold STATES. Flights removed here still finish, but they see a changed
     * revision. Example of a denial: revision 3 becomes 4 and the denial is set to 4, so a
     * listener holding 3 then gets a failure instead of a retry.
     */
    private static void invalidate(State state, int mask, boolean denied) {
        state.good.values().removeIf(snapshot -> (mask & snapshot.group) != 0);
        state.pending.values().removeIf(flight -> (mask & flight.group) != 0);
        for (int group = 1; group <= ALL; group <<= 1) {
            if ((group & mask) != 0) {
                int index = index(group);
                long revision = ++state.revisions[index];
                if (denied) {
                    state.denials[index] = revision;
                }
            }
        }
        // Only directory and market changes move the public stamp.
        if ((mask & (DIRECTORY | MARKET)) != 0) {
            state.stamp = ++nextStamp;
        }
        if (denied) {
            state.themeAt = -1L;
        }
    }

    /**
     * Returns false when the caller must perform the request itself. Returns true when the request
     * is handled here.
     */
    static boolean enqueue(
            NativeApiClient client,
            String method,
            String url,
            String cookie,
            NativeApiClient.JsonCallback callback) {
        int group = "GET".equals(method) ? group(url) : 0;
        if (group == 0) return false;
        State state;
        Flight flight;
        synchronized (STATES) {
            state = state(client, cookie);
            long now = SystemClock.elapsedRealtime();
            Snapshot snapshot = fresh(state, url, now);
            Flight current = state.pending.get(url);
            // Replays a cached read only inside the warm window. Example: a theme change at 1000
            // and a snapshot at 900 replay at 15000, but at 22000 the gap of 21000 exceeds 20000,
            // so the read goes to the network.
            if (current == null
                    && snapshot != null
                    && state.themeAt >= 0
                    && now - state.themeAt <= WARM_WINDOW
                    && snapshot.at <= state.themeAt) {
                // Recorded so the posted task can detect an invalidation between posting and
                // running.
                long revision = state.revisions[index(group)];
                if (callback != null) {
                    MAIN.post(() -> {
                        if (!current(client, state)) return;
                        boolean valid;
                        boolean blocked;
                        synchronized (STATES) {
                            // Also requires the very same Snapshot object, so an expired, evicted
                            // or replaced entry fails the check.
                            valid = state.revisions[index(group)] == revision
                                    && fresh(
                                            state,
                                            url,
                                            SystemClock.elapsedRealtime())
                                    == snapshot;
                            blocked = state.denials[index(group)] > revision;
                        }
                        if (valid) {
                            callback.onResult(snapshot.response());
                        } else if (blocked) {
                            callback.onResult(failure());
                        } else {
                            // Falls back to a normal enqueue, which can start a network read.
                            enqueue(client, method, url, cookie, callback);
                        }
                    });
                }
                return true;
            }
            if (current != null) {
                // Joins the existing flight. A full flight, or a null callback, ends here without
                // joining.
                if (callback == null || current.listeners.size() >= MAX_WAITERS) {
                    if (callback != null) {
                        MAIN.post(() -> {
                            if (current(client, state)) {
                                callback.onResult(failure());
                            }
                        });
                    }
                    return true;
                }
                current.listeners.add(callback);
                return true;
            }
            // Registered before submission, so later callers for the URL join this flight.
            flight = new Flight(group, state);
            if (callback != null) flight.listeners.add(callback);
            state.pending.put(url, flight);
        }

        try {
            READS.execute(() -> {
                synchronized (STATES) {
                    if (STATES.get(client) != state) return;
                    // The group was invalidated while the task was queued. finish then sees a
                    // changed revision and retries or fails the listeners.
                    if (flight.revision != state.revisions[index(flight.group)]) {
                        MAIN.post(() -> finish(client, state, url, flight, failure()));
                        return;
                    }
                }
                NativeApiClient.Response response;
                try {
                    // Runs on a pool thread without the lock.
                    response = client.executeVisibleRead(url, cookie);
                } catch (RuntimeException defective) {
                    response = failure();
                }
                final NativeApiClient.Response delivered = response;
                MAIN.post(() -> finish(client, state, url, flight, delivered));
            });
        } catch (RejectedExecutionException saturated) {
            // Still finished on the main thread. Status 0 is transient, so a fresh snapshot may be
            // served instead.
            MAIN.post(() -> finish(client, state, url, flight, failure()));
        }
        return true;
    }

    /**
     * Expired entries are removed lazily. Example: a snapshot at 1000 read at 121001 is 120001
     * old, which exceeds MAX_AGE, so it is dropped.
     */
    private static Snapshot fresh(State state, String url, long now) {
        Snapshot snapshot = state.good.get(url);
        if (snapshot != null && now - snapshot.at > MAX_AGE) {
            state.good.remove(url);
            snapshot = null;
        }
        return snapshot;
    }

    /**
     * Reads the cookie before taking the lock.
     */
    private static boolean current(NativeApiClient client, State state) {
        String cookie = client.personaImportSession();
        synchronized (STATES) {
            return state == STATES.get(client) && Objects.equals(state.cookie, cookie);
        }
    }

    private static void finish(
            NativeApiClient client,
            State state,
            String url,
            Flight flight,
            NativeApiClient.Response response) {
        // Runs on the main thread. Results for a replaced state, or after a cookie change, are
        // dropped.
        if (!current(client, state)) return;
        if (response == null) response = failure();
        int index = index(flight.group);
        String json = response.data.toString();
        final boolean changed;
        Snapshot fallback = null;
        final long revision;
        synchronized (STATES) {
            // Removes the entry only if it still points to this flight, because an invalidation
            // may have let a newer flight take the URL.
            if (state.pending.get(url) == flight) {
                state.pending.remove(url);
            }
            // When true, the response may predate the write that bumped the revision, so it is
            // neither cached nor delivered.
            changed = flight.revision != state.revisions[index];
            if (!changed) {
                // An authentication failure denies every group, while 403 denies only this
                // flight's group.
                if (response.authenticationRequired || response.status == 401) {
                    invalidate(state, ALL, true);
                } else if (response.status == 403) {
                    invalidate(state, flight.group, true);
                } else if (response.status == 404 || response.status == 410) {
                    state.good.remove(url);
                } else if (!path(url).equals("/api/mobile/marketplace/feed")) {
                    // Marketplace feed pages are never cached.
                    if (response.isSuccessful()) {
                        // An oversized body is not cached, and any older entry is removed so it
                        // cannot be served.
                        if (json.length() > MAX_JSON_CHARS) {
                            state.good.remove(url);
                        } else {
                            state.good.put(url, new Snapshot(response, flight.group, json));
                            // Trims to MAX_ENTRIES from the least recently used end.
                            while (state.good.size() > MAX_ENTRIES) {
                                state.good.remove(state.good.keySet().iterator().next());
                            }
                        }
                    } else if (transientFailure(response.status)) {
                        // Serve the last fresh snapshot instead of the transient failure.
                        fallback = fresh(state, url, SystemClock.elapsedRealtime());
                    }
                }
            }
            // Read after any invalidation above, so a 401 or 403 response still counts as valid
            // and is delivered rather than retried.
            revision = state.revisions[index];
        }
        // Each listener is retried or failed by repeatIfAllowed. The loop stops if the state stops
        // being current.
        if (changed) {
            for (NativeApiClient.JsonCallback listener : flight.listeners) {
                if (!current(client, state)) return;
                repeatIfAllowed(client, state, url, index, flight.revision, listener);
            }
            return;
        }
        if (fallback != null) {
            response = fallback.response();
        }
        final NativeApiClient.Response result = response;
        // The body is serialized once and each listener gets its own parsed copy. The revision is
        // checked again per listener because delivery may be deferred.
        client.deliverVisibleRead(result, ignored -> {
            String body = result.data.toString();
            for (NativeApiClient.JsonCallback listener : flight.listeners) {
                if (!current(client, state)) return;
                boolean valid;
                synchronized (STATES) {
                    valid = state.revisions[index] == revision;
                }
                if (valid) {
                    listener.onResult(copy(result, body));
                } else {
                    repeatIfAllowed(client, state, url, index, revision, listener);
                }
            }
        });
    }

    /**
     * Fails the listener if its group was denied after its revision, and otherwise sends the read
     * again through enqueue with the state's cookie.
     */
    private static void repeatIfAllowed(
            NativeApiClient client,
            State state,
            String url,
            int index,
            long revision,
            NativeApiClient.JsonCallback listener) {
        boolean denied;
        synchronized (STATES) {
            denied = state.denials[index] > revision;
        }
        if (denied) {
            listener.onResult(failure());
            return;
        }
        enqueue(client, "GET", url, state.cookie, listener);
    }

    /**
     * Unlike Snapshot.response(), keeps the authenticationRequired flag.
     */
    private static NativeApiClient.Response copy(
            NativeApiClient.Response response, String json) {
        try {
            return new NativeApiClient.Response(
                    response.status,
                    new JSONObject(json),
                    response.error,
                    response.authenticationRequired);
        } catch (JSONException defective) {
            return failure();
        }
    }

    /**
     * A status of 0 or below covers reads that got no HTTP response, including failure().
     */
    private static boolean transientFailure(int status) {
        return status <= 0
                || status == 408
                || status == 500
                || status == 502
                || status == 503
                || status == 504;
    }

    /**
     * Status 0 with no data and a fixed message.
     */
    private static NativeApiClient.Response failure() {
        return new NativeApiClient.Response(
                0, null, "暂时无法读取，请重试", false);
    }
}
