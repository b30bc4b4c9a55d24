/*
 * Coordinates reads for the persona editor per API client. Voice reads are reused for five
 * seconds, and concurrent reads of one path share a single request whose response goes to every
 * waiting callback. read and invalidate repost themselves to the main thread before touching the
 * maps. Each client's state is tied to the session in force when it was made and is replaced once
 * that session stops matching, while writes to voice persona paths drop the cached and pending
 * voice reads. Some reads wait until a view enters the viewport, and nextPoll sets a polling
 * back-off.
 */
package cn.ka587.xingling;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class NativeEditorReads {
    /**
     * Weak keys, so a client that is no longer referenced takes its state with it.
     */
    private static final WeakHashMap<NativeApiClient, Reads> READS = new WeakHashMap<>();
    /**
     * Used as a set of editors with a pending visibility wait, so one editor never queues two.
     */
    private static final WeakHashMap<NativePersonaBackground.Editor, Boolean> WAITING = new WeakHashMap<>();
    /**
     * Caps both the cached results and the distinct paths in flight per client.
     */
    private static final int MAX_ENTRIES = 16;
    /**
     * Milliseconds for which a successful voice read is reused.
     */
    private static final long VOICE_TTL = 5_000;

    /**
     * Adds a choice for the saved image provider so it stays selectable. It is skipped when both
     * host and managed id are empty, and gets a fixed label when only the id is known.
     */
    static void seedImageProvider(JSONObject image, String host,
            ArrayList<NativePersonaEditorView.Screen.ValueOption> choices) {
        String identity = image.optString("managed_provider_id");
        if (!host.isEmpty() || !identity.isEmpty())
            choices.add(new NativePersonaEditorView.Screen.ValueOption(host,
                    host.isEmpty() ? "已保存的生图服务商" : host, identity));
    }

    /// Returns the selected model option, or the saved model while the saved provider still matches the
    /// current one.
    static String imageModel(JSONObject extras, JSONObject before, Spinner identities) {
        // A spinner choice wins. Otherwise, when both managed ids are empty, the plain provider
        // field must match too. Example: managed ids "" and "" with providers "a" and "b" give "".
        Object selected = identities == null ? null : identities.getSelectedItem();
        if (selected instanceof NativePersonaEditorView.Screen.ValueOption)
            return ((NativePersonaEditorView.Screen.ValueOption) selected).value;
        JSONObject image = extras.optJSONObject("image_generation");
        if (image == null) return "";
        String managed = image.optString("managed_provider_id");
        boolean sameProvider = managed.equals(before.optString("managed_provider_id"))
                && (!managed.isEmpty() || image.optString("provider").equals(before.optString("provider")));
        return sameProvider ? image.optString("model") : "";
    }

    static void visibleVoice(NativeApiClient client, String voicePath, NativeApiClient.JsonCallback callback,
                             View waiting) {
        // The session is captured now, so a client switch while waiting for visibility cancels the
        // read. The result is delivered only if the view is still attached.
        PersonaCatalogReads.Session session = new PersonaCatalogReads.Session(client);
        NativeViewportReads.once(waiting, () -> {
            if (!session.matches(client)) return;
            voice(client, voicePath, response -> {
                if (waiting.isAttachedToWindow()) callback.onResult(response);
            });
        });
    }

    static void voice(NativeApiClient client, String voicePath, NativeApiClient.JsonCallback callback) {
        read(client, voicePath, callback, VOICE_TTL);
    }

    static void background(NativeApiClient client, String voicePath, NativeApiClient.JsonCallback callback) {
        // A TTL of 0 never stores or serves a cached result, but it still joins a request already
        // in flight for the same path.
        read(client, voicePath, callback, 0);
    }

    static boolean backgroundVisible(NativePersonaBackground.Editor editor) {
        View button = editor.card;
        // Visible means attached, shown, in a visible window, and with some part on screen.
        if (button.isAttachedToWindow() && button.isShown() && button.getWindowVisibility() == View.VISIBLE
                && button.getGlobalVisibleRect(new Rect())) return true;
        // Otherwise one refresh per editor is scheduled for when the card comes into view, and
        // WAITING stops a second call from scheduling another.
        if (!WAITING.containsKey(editor)) {
            WAITING.put(editor, true);
            NativeViewportReads.once(button, () -> {
                WAITING.remove(editor);
                editor.refresh();
            });
        }
        return false;
    }

    /**
     * Polling back-off: checks 0 to 2 wait 2 s, checks 3 to 5 wait 4 s, and later checks wait 12
     * s.
     */
    static long nextPoll(int checks) {
        if (checks <= 2) return 2_000;
        if (checks <= 5) return 4_000;
        return 12_000;
    }

    private static void read(NativeApiClient client, String path, NativeApiClient.JsonCallback callback,
                             long timeToLive) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            NativeReadBudget.MAIN.post(() -> read(client, path, callback, timeToLive));
            return;
        }
        Reads reads = READS.get(client);
        // State from an earlier session is discarded, so no cached or pending read from another
        // session is reused.
        if (reads == null || !reads.session.matches(client)) {
            reads = new Reads(client);
            READS.put(client, reads);
        }
        long now = SystemClock.elapsedRealtime();
        // Expired entries are purged before lookup, so a stale result is never served.
        reads.results.values().removeIf(entry -> now >= entry.expires);
        Entry entry = reads.results.get(path);
        if (timeToLive > 0 && entry != null) {
            callback.onResult(entry.response);
            return;
        }
        Flight flight = reads.active.get(path);
        if (flight != null) {
            // Up to eight callbacks share one request; any further caller gets an immediate 503
            // failure.
            if (flight.listeners.size() < 8) flight.listeners.add(callback);
            else callback.onResult(NativeReadBudget.failure(503));
            return;
        }
        // At most MAX_ENTRIES different paths can be in flight per client; beyond that the read
        // fails at once.
        if (reads.active.size() >= MAX_ENTRIES) {
            callback.onResult(NativeReadBudget.failure(503));
            return;
        }
        Flight started = new Flight();
        started.listeners.add(callback);
        reads.active.put(path, started);
        Reads latest = reads;
        NativeReadBudget.optional(client, path, response -> {
            // A flight stops being current once invalidate removes it or a newer request replaces
            // it. Unless the session changed, its listeners are still answered, but the response
            // is not cached.
            boolean current = latest.active.get(path) == started;
            if (current) latest.active.remove(path);
            // Results for a client whose session has changed are dropped without notifying anyone.
            if (!latest.session.matches(client)) return;
            if (current && timeToLive > 0 && response.isSuccessful()) {
                // results keeps insertion order, so the first key is the oldest entry, and it is
                // evicted to stay within MAX_ENTRIES.
                if (latest.results.size() >= MAX_ENTRIES)
                    latest.results.remove(latest.results.keySet().iterator().next());
                latest.results.put(path, new Entry(response, SystemClock.elapsedRealtime() + timeToLive));
            }
            for (NativeApiClient.JsonCallback waiting : started.listeners) waiting.onResult(response);
        });
    }

    /// Wraps a write to a voice persona path so the cached reads are dropped before it runs and again
    /// after it succeeds.
    static NativeApiClient.JsonCallback observeWrite(NativeApiClient client, String method, String path,
                                                     NativeApiClient.JsonCallback callback) {
        // Only mutating methods on voice persona paths are wrapped; any other call gets its
        // callback back unchanged.
        boolean write = "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)
                || "DELETE".equals(method);
        if (!write || path == null || !path.startsWith("/api/voice/personas/")) return callback;
        // Invalidating first stops cached data from before the write from answering later reads.
        // Invalidating again after success clears the results of reads that finished while the
        // write ran.
        invalidate(client);
        return response -> {
            if (response.isSuccessful()) invalidate(client);
            if (callback != null) callback.onResult(response);
        };
    }

    private static void invalidate(NativeApiClient client) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            NativeReadBudget.MAIN.post(() -> invalidate(client));
            return;
        }
        Reads reads = READS.get(client);
        if (reads == null) return;
        reads.results.clear();
        // Pending voice persona reads are detached, so their responses are not cached and the next
        // read of the path starts a new request. Their callbacks are still answered.
        reads.active.entrySet().removeIf(entry -> entry.getKey().startsWith("/api/voice/personas/"));
    }

    /**
     * Per-client cached results and in-flight reads, both keyed by path.
     */
    private static final class Reads {
        final PersonaCatalogReads.Session session;
        final LinkedHashMap<String, Entry> results = new LinkedHashMap<>();
        final LinkedHashMap<String, Flight> active = new LinkedHashMap<>();

        Reads(NativeApiClient client) {
            session = new PersonaCatalogReads.Session(client);
        }
    }

    /**
     * expires is an elapsedRealtime deadline in milliseconds.
     */
    private static final class Entry {
        final NativeApiClient.Response response;
        final long expires;

        Entry(NativeApiClient.Response response, long expires) {
            this.response = response;
            this.expires = expires;
        }
    }

    /**
     * Callbacks waiting on one in-flight request, answered in the order they joined.
     */
    private static final class Flight {
        final ArrayList<NativeApiClient.JsonCallback> listeners = new ArrayList<>();
    }
}
