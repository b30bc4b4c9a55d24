/*
 * Wraps API callbacks so that matching persona GET requests from the same owner share one network
 * response, while writes in flight turn that sharing off. Per-owner state lives in a WeakHashMap,
 * and every access is synchronized on that map. An owner's entry is removed once it has no writes
 * in flight and no shared reads. register returns null when the caller should skip the request
 * because an earlier read will answer it. Otherwise it returns the callback to pass to the
 * request, which may be the original or a wrapper.
 */
package cn.ka587.xingling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class NativePersonaReadGate {
    /**
     * Caps both the number of callbacks on one shared read and the number of distinct shared keys
     * per owner.
     */
    private static final int MAX_READS_PER_WEBVIEW = 16;
    private static final Map<Object, State> states = new WeakHashMap<>();

    /**
     * Decides, using patterns from NativePayloadProtection.decryptString, whether a GET path takes
     * part in sharing.
     */
    private static boolean personaRead(String path) {
        return NativePayloadProtection.decryptString("")
                        .equals(path) || (path != null && path.matches(
                        NativePayloadProtection.decryptString("")));
    }

    private NativePersonaReadGate() {}

    private static final class State {
        int writeCount;
        final Map<String, Pending> reads = new HashMap<>();
    }

    private static final class Pending {
        final List<NativeApiClient.JsonCallback> callbacks = new ArrayList<>();
    }

    /**
     * Must be called while holding the states lock. The identity check avoids removing a newer
     * State for the same owner.
     */
    private static void release(Object owner, State state) {
        if (state.writeCount == 0 && state.reads.isEmpty()
                && states.get(owner) == state) states.remove(owner);
    }

    static NativeApiClient.JsonCallback register(
            Object owner, String method, String path, String cookie,
            NativeApiClient.JsonCallback callback) {
        if (callback == null) return null;
        if (!"GET".equals(method)) {
            State state;
            synchronized (states) {
                state = states.get(owner);
                if (state == null) {
                    state = new State();
                    states.put(owner, state);
                }
                // writeCount counts writes in flight. While it is nonzero, reads bypass sharing
                // and go out on their own.
                state.writeCount++;
                // Reads that began before a write are no longer pooled.
                state.reads.clear();
            }
            State writeState = state;
            return response -> {
                synchronized (states) {
                    writeState.writeCount--;
                    release(owner, writeState);
                }
                callback.onResult(response);
            };
        }
        if (!personaRead(path)) return callback;
        // Including the cookie in the key keeps responses for different sessions apart.
        String key = cookie + '\n' + path;
        Pending pending;
        State state;
        synchronized (states) {
            state = states.get(owner);
            if (state == null) {
                state = new State();
                states.put(owner, state);
            }
            if (state.writeCount != 0) return callback;
            Pending existing = state.reads.get(key);
            // Example: with 16 callbacks already on a key, a 17th caller falls to the next check
            // and gets its own callback back, so it sends its own request.
            if (existing != null && existing.callbacks.size() < MAX_READS_PER_WEBVIEW) {
                existing.callbacks.add(callback);
                return null;
            }
            // A page may open only a finite number of reads. Excess reads
            // continue independently rather than waiting on one another.
            if (existing != null || state.reads.size() >= MAX_READS_PER_WEBVIEW) {
                return callback;
            }
            pending = new Pending();
            pending.callbacks.add(callback);
            state.reads.put(key, pending);
        }
        State readState = state;
        return response -> {
            List<NativeApiClient.JsonCallback> callbacks;
            synchronized (states) {
                // The key is removed only if it still maps to this Pending, because a write may
                // have cleared it and a later read may have added a new one.
                if (readState.reads.get(key) == pending) readState
                        .reads.remove(key);
                callbacks = new ArrayList<>(pending.callbacks);
                pending.callbacks.clear();
                release(owner, readState);
            }
            // Each waiter gets its own JSONObject parsed from the same text, so one callback
            // changing its data cannot affect the others. If that copy fails, the waiter gets an
            // empty response with status 0.
            String encoded = response.data.toString();
            RuntimeException failure = null;
            for (NativeApiClient.JsonCallback pendingCallback : callbacks) {
                NativeApiClient.Response copy;
                try {
                    copy = new NativeApiClient.Response(
                            response.status, new JSONObject(encoded), "",
                            response.authenticationRequired);
                } catch (Exception ignored) {
                    copy = new NativeApiClient.Response(
                            0, new JSONObject(), "", false);
                }
                try {
                    pendingCallback.onResult(copy);
                } catch (RuntimeException caught) {
                    if (failure == null) failure = caught;
                }
            }
            // Every callback runs even if an earlier one throws; the first RuntimeException is
            // rethrown after all have run.
            if (failure != null) throw failure;
        };
    }
}
