/*
 * Renders a chat timeline into a staging layout and then commits it to the screen's real messages
 * layout, reusing row views from the previous commit when an entry's key and a style fingerprint
 * both match. begin swaps the screen's "messages" field to a staged LinearLayout through
 * reflection. entry either moves cached, still-attached views into the target list or records a
 * key under which the views the caller builds are collected. finish reorders the real layout to
 * match target and stores the new snapshot. State is kept per screen in two weak maps, one for the
 * active transaction and one for the last committed snapshot; abort restores the real layout and
 * drops the snapshot.
 */
package cn.ka587.xingling;

import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 同步更新一条完整时间线，commit 前丢弃中间布局。 */
public final class NativeChatTimeline {
    /**
     * Weak keys let a discarded screen's cache be collected; the snapshots hold views only through
     * weak references.
     */
    private static final Map<Object, Snapshot> snapshots = new WeakHashMap<>();
    private static final Map<Object, Transaction> active = new WeakHashMap<>();

    private NativeChatTimeline() {}

    /**
     * getDeclaredField does not search superclasses, so the field must be declared on the screen's
     * own runtime class.
     */
    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Fingerprints every static primitive field of NativeUi, the identity of both avatar objects
     * and the messages layout's resource configuration; any change disables reuse. begin calls
     * this before the swap, so "messages" is still the real layout.
     */
    private static String style(Object screen) throws Exception {
        StringBuilder out = new StringBuilder();
        Class<?> ui = Class.forName("cn.ka587.xingling.NativeUi");
        for (Field field : ui.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())
                    && field.getType().isPrimitive()) {
                field.setAccessible(true);
                out.append(field.getName()).append('=')
                        .append(field.get(null)).append(';');
            }
        }
        out.append(System.identityHashCode(get(screen, "personaAvatar")))
                .append(':')
                .append(System.identityHashCode(get(screen, "userAvatar")));
        out.append(':').append(((LinearLayout) get(screen, "messages"))
                .getResources().getConfiguration().toString());
        return out.toString();
    }

    /**
     * Serializes with sorted keys, so rows that differ only in key order give one key; for
     * example, {"b":1,"a":"x"} becomes {"a":"x","b":1,}.
     */
    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> names = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                names.add(it.next());
            }
            Collections.sort(names);
            StringBuilder out = new StringBuilder("{");
            for (String name : names) {
                out.append(JSONObject.quote(name)).append(':')
                        .append(canonical(object.opt(name))).append(',');
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                out.append(canonical(array.opt(i))).append(',');
            }
            return out.append(']').toString();
        }
        return value instanceof String
                ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /**
     * Transfer keys depend only on content. Message keys also pass through bubbleCacheKey and then
     * append the voice reply and covered state found under stableMessageKey, so a change in either
     * forces a rebuild. invoke(null, ...) requires stableMessageKey to be static.
     */
    private static String entryKey(
            Object screen, JSONObject row, boolean transfer) throws Exception {
        String key = (transfer ? "transfer:" : "message:") + canonical(row);
        if (transfer) {
            return key;
        }
        key = NativePrivateReplyProgress.bubbleCacheKey(screen, row, key);
        Method stableKey = screen.getClass().getDeclaredMethod(
                "stableMessageKey", JSONObject.class);
        stableKey.setAccessible(true);
        String messageKey = String.valueOf(stableKey.invoke(null, row));
        Map<?, ?> voiceReplies = (Map<?, ?>) get(screen, "voiceReplies");
        Set<?> coveredVoiceMessageKeys =
                (Set<?>) get(screen, "coveredVoiceMessageKeys");
        return key + "|voice:" + voiceReplies.get(messageKey)
                + "|covered:" + coveredVoiceMessageKeys.contains(messageKey);
    }

    /**
     * The nested-render exception is thrown inside the try, so it also aborts the transaction
     * already active for this screen before it is rethrown wrapped.
     */
    public static void begin(Object screen) {
        try {
            if (active.containsKey(screen)) {
                throw new IllegalStateException("Nested timeline render");
            }
            LinearLayout real = (LinearLayout) get(screen, "messages");
            Transaction transaction =
                    new Transaction(real, style(screen), snapshots.get(screen));
            active.put(screen, transaction);
            set(screen, "messages", transaction.staged);
        } catch (Exception e) {
            abort(screen);
            throw new IllegalStateException("Cannot begin native timeline", e);
        }
    }

    /**
     * Files the views added since the last collect under the pending key, without starting a new
     * entry.
     */
    public static void closeEntry(Object screen) {
        Transaction transaction = active.get(screen);
        if (transaction != null) {
            transaction.collect();
        }
    }

    /**
     * Collects the previous entry first. On a hit, the oldest cached group for the key is reused
     * only if every view is alive and still a child of real, and true tells the caller to skip
     * building. On a miss, the key is stored so the next collect files the new views. After an
     * exception the key is cleared so nothing is cached.
     */
    public static boolean entry(
            Object screen, JSONObject row, boolean transfer) {
        Transaction transaction = active.get(screen);
        if (transaction == null) {
            return false;
        }
        try {
            transaction.collect();
            NativeChatLive.carryBeforeReply(
                    screen, transaction.real, transaction.target,
                    row, transfer);
            String key = entryKey(screen, row, transfer);
            ArrayDeque<Group> cached = transaction.reusable.get(key);
            // Polling means entries with equal keys each consume their own group in order.
            Group group = cached == null ? null : cached.poll();
            List<View> side = group == null
                    ? null : group.attached(transaction.real);
            if (side == null) {
                transaction.key = key;
                return false;
            }
            transaction.target.addAll(side);
            transaction.next.add(key, side);
            return true;
        } catch (Exception ignored) {
            transaction.key = null;
            return false;
        }
    }

    public static void finish(Object screen) {
        Transaction transaction = active.get(screen);
        if (transaction == null) {
            return;
        }
        try {
            transaction.collect();
            LinearLayout real = transaction.real;
            List<View> target = transaction.target;
            NativeChatLive.carry(screen, real, target);
            NativePrivateReplyProgress.mergeRows(screen, real, target);
            set(screen, "messages", transaction.real);
            // An identity set matches views by instance rather than by equals.
            Set<View> keep = Collections.newSetFromMap(new IdentityHashMap<>());
            keep.addAll(transaction.target);
            transaction.real.setLayoutTransition(null);
            for (int i = transaction.real.getChildCount() - 1; i >= 0; i--) {
                if (!keep.contains(transaction.real.getChildAt(i))) {
                    transaction.real.removeViewAt(i);
                }
            }
            // For example, real [A,B,C] with target [C,A,D] from staged first loses B, leaving
            // [A,C]; C moves to index 0, A stays, and D is appended, giving [C,A,D].
            for (int i = 0; i < transaction.target.size(); i++) {
                View view = transaction.target.get(i);
                if (transaction.real.getChildAt(i) == view) {
                    continue;
                }
                if (view.getParent() == transaction.staged) {
                    transaction.staged.removeView(view);
                } else if (view.getParent() == transaction.real) {
                    transaction.real.removeView(view);
                }
                transaction.real.addView(view, i);
            }
            // The snapshot is stored and afterCommit runs only after a successful commit; a
            // failure aborts and rethrows first.
            snapshots.put(screen, transaction.next);
            active.remove(screen);
        } catch (Exception e) {
            abort(screen);
            throw new IllegalStateException("Cannot commit native timeline", e);
        }
        NativePrivateReplyProgress.afterCommit(screen);
    }

    /**
     * Works without an active transaction, and always drops the snapshot and invalidates the
     * render cache, so the next render builds every row fresh.
     */
    public static void abort(Object screen) {
        Transaction transaction = active.remove(screen);
        if (transaction != null) {
            try {
                set(screen, "messages", transaction.real);
            } catch (Exception ignored) {
            }
        }
        snapshots.remove(screen);
        NativeChatHistoryCache.invalidateRender(screen);
    }

    private static final class Snapshot {
        final String style;
        final Map<String, List<Group>> groups = new HashMap<>();

        Snapshot(String style) {
            this.style = style;
        }

        void add(String key, List<View> rows) {
            groups.computeIfAbsent(key, value -> new ArrayList<>())
                    .add(new Group(rows));
        }
    }

    /**
     * Weak references keep cached rows from holding removed views alive; attached returns null if
     * any row is gone or has moved to another parent, so a group is reused whole or not at all.
     */
    private static final class Group {
        final List<WeakReference<View>> views = new ArrayList<>();

        Group(List<View> rows) {
            for (View row : rows) {
                views.add(new WeakReference<>(row));
            }
        }

        List<View> attached(LinearLayout parent) {
            List<View> out = new ArrayList<>();
            for (WeakReference<View> reference : views) {
                View row = reference.get();
                if (row == null || row.getParent() != parent) {
                    return null;
                }
                out.add(row);
            }
            return out;
        }
    }

    /**
     * cursor counts the staged children already collected, and key is the pending miss whose views
     * the next collect files.
     */
    private static final class Transaction {
        final LinearLayout real;
        final LinearLayout staged;
        final List<View> target = new ArrayList<>();
        final Snapshot next;
        final Map<String, ArrayDeque<Group>> reusable = new HashMap<>();
        int cursor;
        String key;

        Transaction(LinearLayout real, String style, Snapshot previous) {
            this.real = real;
            staged = new LinearLayout(real.getContext());
            staged.setOrientation(real.getOrientation());
            next = new Snapshot(style);
            // Previous groups are copied into queues only when the style is unchanged; otherwise
            // every entry misses.
            if (previous != null && style.equals(previous.style)) {
                for (Map.Entry<String, List<Group>> entry
                        : previous.groups.entrySet()) {
                    reusable.put(entry.getKey(), new ArrayDeque<>(entry.getValue()));
                }
            }
        }

        /**
         * Moves the staged children added since cursor into target; they stay children of staged
         * until finish moves them into real.
         */
        void collect() {
            List<View> side = new ArrayList<>();
            while (cursor < staged.getChildCount()) {
                View row = staged.getChildAt(cursor++);
                side.add(row);
                target.add(row);
            }
            if (key != null) {
                next.add(key, side);
            }
            key = null;
        }
    }
}
