/*
 * Keeps one cached provider and model catalog per NativeApiClient, tied to a session made of the
 * client's read epoch and its login cookie. observe registers a Client and hands it any cached
 * options. It then waits on a read already under way, repeats a back-off failure, answers from a
 * snapshot younger than a minute, or restores a snapshot from disk on the DISK executor before
 * fetching through NativeReadBudget.catalog. Fetched catalogs are sanitized, published to
 * registered clients with a status code, and persisted under a SHA-256 scope key that restore
 * checks. Session changes, auth failures, end and successful provider writes discard the state,
 * and all but a session change also delete the file.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonaCatalogReads {
    /**
     * The status codes seen are 0 while a read is pending or starting, 200 on success, an HTTP or
     * 502 failure code, and 401, 403 or -1 when the state is dropped. The second argument is an
     * elapsedRealtime retry time or 0.
     */
    interface Client {
        void options(JSONObject options);

        void status(int code, long retryAt);
    }

    /**
     * Two sessions match only when the epoch is unchanged and sameIdentity accepts the cookies, so
     * a bumped epoch or a different xingling_session token invalidates cached state.
     */
    static final class Session {
        final int epoch;
        final String cookie;

        Session(NativeApiClient api) {
            this(api, api.personaImportSession());
        }

        Session(NativeApiClient api, String cookie) {
            epoch = api.readEpoch();
            this.cookie = cookie;
        }

        boolean matches(NativeApiClient api) {
            return epoch == api.readEpoch()
                    && PersonaCatalogReads.sameIdentity(cookie, api.personaImportSession());
        }

        boolean matches(Session other) {
            return epoch == other.epoch
                    && PersonaCatalogReads.sameIdentity(cookie, other.cookie);
        }
    }

    /**
     * The timestamp is wall-clock milliseconds and is stored in the file, so age can be computed
     * across restarts.
     */
    private static final class Snapshot {
        final JSONObject options;
        final long timestamp;

        Snapshot(JSONObject options, long timestamp) {
            this.options = options;
            this.timestamp = timestamp;
        }
    }

    /**
     * The clients map is weak, so a Client dropped without unobserve is not kept reachable. An
     * empty key disables disk use and snapshot caching. diskChecked limits the file restore to
     * once per State, and diskPending blocks fetches until the restore finishes.
     */
    private static final class State {
        final WeakHashMap<Client, Boolean> clients = new WeakHashMap<>();
        final File file;
        final Session session;
        final String key;
        NativeReadBudget.Call call;
        Snapshot snapshot;
        /**
         * The last failure code and the elapsedRealtime deadline before which observe repeats it
         * instead of fetching; both are reset to 0 on success.
         */
        int failed;
        long retryAt;
        boolean diskChecked;
        boolean diskPending;

        State(File file, Session session, String key) {
            this.file = file;
            this.session = session;
            this.key = key;
        }
    }

    /**
     * Snapshots younger than FRESH (one minute) skip the fetch. Those a day old or dated in the
     * future are dropped. MAX_BYTES (163,840) bounds both the file read and the file written.
     */
    private static final long FRESH = 60_000L;
    private static final long MAX_AGE = 86_400_000L;
    private static final int MAX_BYTES = 160 * 1024;
    private static final ThreadPoolExecutor DISK = NativeReadBudget.lane("catalog-disk", 1, 12);
    /**
     * This map is not synchronized; end and the disk restore both move to the main thread before
     * touching it.
     */
    private static final WeakHashMap<NativeApiClient, State> STATES = new WeakHashMap<>();

    /**
     * Returns "" when the header is null or over 32 KiB, the cookie appears twice, or the value is
     * empty, over 16 KiB or equal to native-login-present. For "a=1; xingling_session=abc" it
     * returns "abc"; 17 is the length of the prefix.
     */
    private static String token(String cookie) {
        if (cookie == null || cookie.length() > 32 * 1024) return "";
        String value = "";
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("xingling_session=")) {
                if (!value.isEmpty()) return "";
                value = part.substring(17);
                if (value.isEmpty() || value.length() > 16 * 1024
                        || value.equals("native-login-present")) return "";
            }
        }
        return value;
    }

    /**
     * Identical strings, including two nulls, match. Otherwise both must yield the same non-empty
     * token, so "xingling_session=abc; theme=dark" matches "xingling_session=abc".
     */
    static boolean sameIdentity(String a, String b) {
        if (Objects.equals(a, b)) return true;
        String left = token(a), right = token(b);
        return !left.isEmpty() && left.equals(right);
    }

    /**
     * Produces 64 lowercase hex characters. An empty token or a digest failure gives "", which
     * turns disk caching off.
     */
    private static String diskKey(String origin, String token) {
        if (token.isEmpty()) return "";
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((
                    "persona-catalog-v2\n" + origin + "\n" + token)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte value : hash) {
                hex.append(Character.forDigit((value >>> 4) & 15, 16))
                        .append(Character.forDigit(value & 15, 16));
            }
            return hex.toString();
        } catch (Exception error) {
            return "";
        }
    }

    static void observe(Context context, NativeApiClient api, String csrf, Client client,
                        boolean refresh) {
        Session session = new Session(api);
        State state = STATES.get(api);
        // A changed epoch or identity means the cache belongs to another login, so its clients get
        // 401 and it is replaced.
        if (state != null && !state.session.matches(session)) {
            STATES.remove(api);
            discard(state, 401);
            state = null;
        }
        // Without a disk key the state is not shared: a Client not yet registered gets a fresh
        // State, and the earlier clients receive 401.
        if (state == null || state.key.isEmpty() && !state.clients.containsKey(client)) {
            if (state != null) discard(state, 401);
            state = new State(file(context), session, diskKey(
                    api.personaImportOrigin(), token(session.cookie)));
            STATES.put(api, state);
        }
        state.clients.put(client, true);
        if (state.snapshot != null && !usable(state.snapshot)) state.snapshot = null;
        if (state.snapshot != null) client.options(state.snapshot.options);
        // Only one read runs per State. Late observers get the cached options and status 0, and
        // they receive the outcome through publish.
        if (state.call != null || state.diskPending) {
            client.status(0, 0);
            return;
        }
        if (state.retryAt > SystemClock.elapsedRealtime()) {
            client.status(state.failed, state.retryAt);
            return;
        }
        // With refresh false, a 30-second-old snapshot is answered with 200; at 90 seconds it is
        // delivered but fetched again.
        if (!refresh && state.snapshot != null && age(state.snapshot) < FRESH) {
            client.status(200, 0);
            return;
        }
        client.status(0, 0);
        // The restore runs on DISK and its result is applied on the main thread through MAIN.
        if (!state.diskChecked && !state.key.isEmpty()) {
            state.diskChecked = true;
            state.diskPending = true;
            State pending = state;
            if (disk(() -> {
                Snapshot snapshot = restore(pending.file, pending.key);
                NativeReadBudget.MAIN.post(() -> {
                    pending.diskPending = false;
                    // By the time the restore lands, the state may have been replaced or the
                    // session changed; active then ignores it.
                    if (!active(api, pending)) return;
                    if (snapshot != null && usable(snapshot)) {
                        pending.snapshot = snapshot;
                        publish(pending, snapshot.options);
                        if (!refresh && age(snapshot) < FRESH) {
                            status(pending, 200, 0);
                            return;
                        }
                    }
                    // Missing or stale restored data still leads to a fetch while anyone is
                    // observing.
                    if (!pending.clients.isEmpty()) fetch(api, pending, csrf);
                });
            })) return;
            // If DISK rejects the task, the fetch runs at once; diskChecked stays set, so the file
            // is not tried again.
            state.diskPending = false;
        }
        fetch(api, state, csrf);
    }

    /**
     * With no clients left, the in-flight read is cancelled. A keyed state stays in STATES with
     * its snapshot and retry time for the next observer, while an unkeyed one is removed.
     */
    static void unobserve(NativeApiClient api, Client client) {
        State state = STATES.get(api);
        if (state == null) return;
        state.clients.remove(client);
        if (!state.clients.isEmpty()) return;
        if (state.call != null) {
            state.call.cancel();
            state.call = null;
        }
        if (state.key.isEmpty()) STATES.remove(api);
    }

    /**
     * Clients of the dropped state get 401, clear also deletes the file, and settings-entry reads
     * for the same api end too.
     */
    static void end(NativeApiClient api, Context context, boolean clear) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            NativeReadBudget.MAIN.post(() -> end(api, context, clear));
            return;
        }
        State state = STATES.remove(api);
        if (state != null) discard(state, 401);
        if (clear) delete(file(context));
        NativeSettingsEntryReads.end(api);
    }

    /**
     * A successful POST, PUT, DELETE or PATCH on /api/providers or a child path drops the cached
     * catalog and the file. DELETE /api/providers/7 is wrapped, while /api/providers/_x and all
     * other writes get the callback back unchanged.
     */
    static NativeApiClient.JsonCallback invalidateOnWrite(
            NativeApiClient api, String method, String path,
            NativeApiClient.JsonCallback write, Context context, String session) {
        if (path == null || !("POST".equals(method) || "PUT".equals(method)
                || "DELETE".equals(method) || "PATCH".equals(method))
                || !("/api/providers".equals(path)
                || path.startsWith("/api/providers/") && !path.startsWith("/api/providers/_"))) {
            return write;
        }
        // The epoch captured here and the session argument are rechecked on completion, so a write
        // finishing after a login change leaves the new login's cache alone. The wrapped callback
        // runs in every case.
        int epoch = api.readEpoch();
        return response -> {
            if (response.isSuccessful() && epoch == api.readEpoch()
                    && sameIdentity(session, api.personaImportSession())) {
                State state = STATES.remove(api);
                if (state != null) discard(state, -1);
                delete(file(context));
            }
            if (write != null) write.onResult(response);
        };
    }

    /**
     * A mismatch also evicts the state with 401, so callbacks for replaced or stale states do
     * nothing.
     */
    private static boolean active(NativeApiClient api, State state) {
        if (STATES.get(api) != state) return false;
        if (state.session.matches(api)) return true;
        STATES.remove(api);
        discard(state, 401);
        return false;
    }

    private static void fetch(NativeApiClient api, State state, String csrf) {
        // The callback receives the response, a retry delay in milliseconds and a possibly null
        // CSRF token.
        state.call = NativeReadBudget.catalog(api, csrf, api.personaImportSession(), (response, retry, token) -> {
            if (!active(api, state)) return;
            state.call = null;
            // A 401 or authentication-required response counts as expired: the state and file are
            // dropped, clients get 401, and the api receives the response. A 403 drops them the
            // same way but reports 403 without forwarding.
            if (response.status == 401 || response.status == 403 || response.authenticationRequired) {
                boolean expired = response.status == 401 || response.authenticationRequired;
                STATES.remove(api);
                delete(state.file);
                discard(state, expired ? 401 : 403);
                if (expired) api.deliverVisibleRead(response, null);
                return;
            }
            if (!response.isSuccessful()) {
                // A status of 0 carries no HTTP code, so it is reported as 502. A positive retry
                // becomes an absolute elapsedRealtime deadline; otherwise the next observe may
                // fetch at once.
                state.failed = response.status != 0 ? response.status : 502;
                state.retryAt = retry > 0 ? SystemClock.elapsedRealtime() + retry : 0;
                status(state, state.failed, state.retryAt);
                return;
            }
            JSONObject options = sanitize(response.data);
            if (options == null) {
                state.failed = 502;
                state.retryAt = retry > 0 ? SystemClock.elapsedRealtime() + retry : 0;
                status(state, state.failed, state.retryAt);
                return;
            }
            state.failed = 0;
            state.retryAt = 0;
            if (token != null) api.acceptCatalogCsrf(token);
            // Only keyed states keep the snapshot and write it to disk; unkeyed ones publish
            // without caching.
            if (!state.key.isEmpty()) {
                Snapshot snapshot = new Snapshot(options, System.currentTimeMillis());
                state.snapshot = snapshot;
                disk(() -> persist(state.file, state.key, snapshot));
            }
            publish(state, options);
            status(state, 200, 0);
        });
    }

    /**
     * The status goes out before clients.clear so every current observer learns the code; callers
     * remove or replace the state in STATES.
     */
    private static void discard(State state, int code) {
        if (state.call != null) state.call.cancel();
        state.call = null;
        state.snapshot = null;
        status(state, code, 0);
        state.clients.clear();
    }

    private static void publish(State state, JSONObject options) {
        // Iterates over a copy so a Client that calls observe or unobserve from inside its
        // callback does not disturb the loop.
        for (Client client : new ArrayList<>(state.clients.keySet())) {
            if (client != null) client.options(options);
        }
    }

    private static void status(State state, int code, long delay) {
        for (Client client : new ArrayList<>(state.clients.keySet())) {
            if (client != null) client.status(code, delay);
        }
    }

    private static long age(Snapshot snapshot) {
        return System.currentTimeMillis() - snapshot.timestamp;
    }

    /**
     * Negative ages, from a clock set back, are rejected as well as ages of a day or more.
     */
    private static boolean usable(Snapshot snapshot) {
        long age = age(snapshot);
        return age >= 0 && age < MAX_AGE;
    }

    /**
     * There is one fixed file; the scope key inside it, not the name, ties its contents to a
     * login, so each keyed fetch overwrites it.
     */
    private static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "persona-catalog-v2.json");
    }

    private static void delete(File file) {
        // Deletion is queued on DISK; if the executor rejects it, the file stays in place.
        disk(() -> new AtomicFile(file).delete());
    }

    private static boolean disk(Runnable action) {
        try {
            DISK.execute(action);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * Any read or parse error, a different scope, options failing sanitize or an unusable time
     * gives null. A missing time reads as 0, far older than MAX_AGE.
     */
    private static Snapshot restore(File file, String key) {
        try (FileInputStream input = new AtomicFile(file).openRead()) {
            JSONObject root = new JSONObject(NativeReadBudget.limited(input, MAX_BYTES, null));
            if (!key.equals(root.optString("scope"))) return null;
            JSONObject options = sanitize(root.optJSONObject("options"));
            Snapshot snapshot = new Snapshot(options, root.optLong("time", 0));
            return options != null && usable(snapshot) ? snapshot : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes go through AtomicFile, so readers see the old or the new content. A payload over
     * MAX_BYTES removes the file instead of leaving an older catalog, and a failed write is rolled
     * back.
     */
    private static void persist(File file, String key, Snapshot snapshot) {
        AtomicFile store = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            byte[] bytes = new JSONObject()
                    .put("scope", key)
                    .put("time", snapshot.timestamp)
                    .put("options", snapshot.options)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BYTES) {
                store.delete();
                return;
            }
            output = store.startWrite();
            output.write(bytes);
            store.finishWrite(output);
        } catch (Exception ignored) {
            if (output != null) store.failWrite(output);
        }
    }

    /**
     * Numbers, null and strings longer than 300 characters after trimming all give "".
     */
    private static String text(JSONObject item, String name) {
        Object value = item.opt(name);
        if (!(value instanceof String)) return "";
        String text = ((String) value).trim();
        return text.length() <= 300 ? text : "";
    }

    /**
     * Rebuilds the catalog keeping only the provider name, managed_provider_id and models. More
     * than 256 providers, or 4096 models counted across all providers, rejects the whole catalog;
     * nameless providers and unusable models are skipped.
     */
    private static JSONObject sanitize(JSONObject value) {
        if (value == null) return null;
        JSONArray providers = value.optJSONArray("providers");
        if (providers == null || providers.length() > 256) return null;
        try {
            JSONArray clean = new JSONArray();
            int models = 0;
            for (int index = 0; index < providers.length(); index++) {
                JSONObject provider = providers.optJSONObject(index);
                if (provider == null) continue;
                String name = text(provider, "name");
                if (name.isEmpty()) continue;
                JSONArray source = provider.optJSONArray("models");
                JSONArray outputModels = new JSONArray();
                for (int modelIndex = 0; source != null && modelIndex < source.length();
                        modelIndex++) {
                    // Skipped entries also count, so 4097 model entries spread over any providers
                    // fail the whole catalog.
                    if (++models > 4096) return null;
                    Object item = source.opt(modelIndex);
                    // String models of up to 300 characters are kept untrimmed. Object models keep
                    // id and name only when at least one of them is non-empty.
                    if (item instanceof String && ((String) item).length() <= 300) {
                        outputModels.put(item);
                        continue;
                    }
                    if (!(item instanceof JSONObject)) continue;
                    JSONObject model = (JSONObject) item;
                    String id = text(model, "id");
                    String label = text(model, "name");
                    if (!id.isEmpty() || !label.isEmpty()) {
                        outputModels.put(new JSONObject().put("id", id).put("name", label));
                    }
                }
                clean.put(new JSONObject()
                        .put("name", name)
                        .put("managed_provider_id", text(provider, "managed_provider_id"))
                        .put("models", outputModels));
            }
            // A non-empty provider list that yields nothing valid counts as malformed, while an
            // empty list is a valid empty catalog.
            if (providers.length() > 0 && clean.length() == 0) return null;
            return new JSONObject().put("providers", clean);
        } catch (Exception ignored) {
            return null;
        }
    }
}
