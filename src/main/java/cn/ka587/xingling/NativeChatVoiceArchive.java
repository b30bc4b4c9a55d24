/*
 * Keeps a per-chat archive of assistant voice replies in a SQLite table so they can be shown again
 * on a chat screen. Each owner object gets an in-memory Window, loaded lazily from the table for
 * its current scope. remember adds entries and queues writes, restore installs records for visible
 * assistant rows into the owner's voiceReplies map and covered-key set, prefetch fills in clip
 * durations, and deleted drops entries touching removed messages. The owner's fields and its
 * nested record type are reached by reflection by name, and inserts, updates and deletes run on
 * one background thread in submission order.
 */
package cn.ka587.xingling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChatVoiceArchive {
    private static final String TABLE = "voice_replies";
    /**
     * Newest rows kept per scope and across all scopes, by the seen timestamp; PER_CHAT also caps
     * how many rows a Window loads.
     */
    private static final int PER_CHAT = 800;
    private static final int TOTAL = 8000;
    /**
     * Weak keys let a Window be collected together with its owner; each owner keeps one Window for
     * the scope it was first loaded with.
     */
    private static final Map<Object, Window> windows = new WeakHashMap<>();
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "xingling-voice-index"));
    private static Index index;
    /**
     * Counted only on the writer thread, so increments are not interleaved.
     */
    private static int writes;

    private NativeChatVoiceArchive() {}

    /**
     * One saved voice reply, keyed by anchor, the first message key it belongs to; covered holds
     * the message keys it speaks for. duration is mutable because prefetch replaces it with the
     * real clip length.
     */
    private static final class Entry {
        final String anchor;
        final String ref;
        final String url;
        final String transcript;
        final List<String> covered;
        final boolean repeat;
        long duration;

        Entry(String anchor, String ref, String url, String transcript,
              List<String> covered, boolean repeat, long duration) {
            this.anchor = anchor;
            this.ref = ref;
            this.url = url;
            this.transcript = transcript;
            this.covered = covered;
            this.repeat = repeat;
            this.duration = duration;
        }
    }

    /**
     * installed and covered record exactly what restore put into the owner's map and key set, so
     * the next restore can take back its own additions without touching others. deleted holds
     * anchors removed in this session, and dirty starts true so the first restore runs.
     */
    private static final class Window {
        final String scope;
        final Map<String, Entry> entries = new LinkedHashMap<>();
        final Set<String> installed = new HashSet<>();
        final Set<String> covered = new HashSet<>();
        final Set<String> deleted = new HashSet<>();
        JSONArray lastRows;
        boolean dirty = true;

        Window(String scope) {
            this.scope = scope;
        }
    }

    private static final class Index extends SQLiteOpenHelper {
        Index(Context context) {
            // Version 1 is the only schema; opening with a higher version number reaches
            // onUpgrade, which throws.
            super(context, new File(context.getNoBackupFilesDir(),
                            "chat-voice-index.db").getAbsolutePath(), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // The primary key on (scope, anchor) lets replaceOrThrow overwrite a reply saved again
            // for the same anchor, and the seen indexes serve the newest-first load and trim
            // queries.
            database.execSQL("CREATE TABLE " + TABLE + " (scope TEXT NOT NULL, "
                    + "anchor TEXT NOT NULL, ref TEXT NOT NULL, url TEXT NOT NULL, "
                    + "transcript TEXT NOT NULL, covered TEXT NOT NULL, "
                    + "repeat_text INTEGER NOT NULL, duration INTEGER NOT NULL, "
                    + "seen INTEGER NOT NULL, PRIMARY KEY(scope,anchor))");
            database.execSQL("CREATE INDEX " + TABLE + "_chat_seen ON "
                    + TABLE + "(scope,seen DESC)");
            database.execSQL("CREATE INDEX " + TABLE + "_seen ON "
                    + TABLE + "(seen DESC)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion) {
            throw new IllegalStateException("Missing voice archive migration");
        }
    }

    /**
     * Creates the single helper lazily under the class lock, using the application context so no
     * screen context is held, and turns on write-ahead logging before first open. The open itself
     * happens outside the lock.
     */
    private static SQLiteDatabase db(Context context) {
        Index helper;
        synchronized (NativeChatVoiceArchive.class) {
            if (index == null) {
                index = new Index(context.getApplicationContext());
                index.setWriteAheadLoggingEnabled(true);
            }
            helper = index;
        }
        return helper.getWritableDatabase();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * is not found and throws.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field value = owner.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value.get(owner);
    }

    private static void set(Object owner, String name, Object value)
            throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * The method is invoked with a null receiver below, so it has to be static on the owner's
     * class.
     */
    private static Method messageKey(Object owner) throws Exception {
        Method key = owner.getClass()
                .getDeclaredMethod("stableMessageKey", JSONObject.class);
        key.setAccessible(true);
        return key;
    }

    // Loads the saved voice replies of the owner's current chat once; null when the scope changed.
    private static Window window(Object owner) throws Exception {
        // A different account, or no scope key, yields no window, and every caller then does
        // nothing.
        if (!NativeChatLive.sameAccount(owner)) return null;
        String scope = NativeChatHistoryCache.scopedKey(owner, false);
        if (scope == null) return null;
        Window window = windows.get(owner);
        // A window loaded for another scope is not rebuilt; the owner gets null until a new owner
        // object appears.
        if (window != null) return scope.equals(window.scope) ? window : null;
        Context context = (Context) field(owner, "context");
        window = new Window(scope);
        // Checking the file first means a chat with no archive yet does not create the database
        // just to read it. Rows come newest first and at most PER_CHAT of them.
        if (new File(context.getNoBackupFilesDir(),
                "chat-voice-index.db").isFile()) try (Cursor cursor =
                db(context).query(TABLE, new String[]{"anchor", "ref", "url",
                        "transcript", "covered", "repeat_text", "duration"},
                        "scope=?", new String[]{scope}, null, null,
                        "seen DESC", Integer.toString(PER_CHAT))) {
            while (cursor.moveToNext()) {
                try {
                    JSONArray array = new JSONArray(cursor.getString(4));
                    List<String> covered = new ArrayList<>(array.length());
                    for (int item = 0; item < array.length(); item++) {
                        covered.add(array.getString(item));
                    }
                    Entry entry = new Entry(cursor.getString(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), covered,
                            cursor.getInt(5) != 0, cursor.getLong(6));
                    window.entries.put(entry.anchor, entry);
                } catch (Exception exception) {
                    // A row whose covered column is not valid JSON is skipped and the rest still
                    // load.
                    warn("Skipping unreadable voice record", exception);
                }
            }
        }
        @SuppressWarnings("unchecked")
        Set<Object> queried = (Set<Object>) field(owner, "queriedVoiceRefs");
        // Saved refs are added to the owner's queried set, marking those refs as already handled
        // for this chat.
        for (Entry entry : window.entries.values()) {
            if (!entry.ref.isEmpty()) queried.add(entry.ref);
        }
        windows.put(owner, window);
        return window;
    }

    static void remember(Object owner, Object reply, String requestedRef) {
        if (reply == null) return;
        try {
            Window window = window(owner);
            if (window == null) return;
            String url = (String) field(reply, "audioUrl");
            String anchor = (String) field(reply, "firstMessageKey");
            // Nothing is saved without an anchor and a non-empty URL of at most 8192 characters.
            if (anchor.isEmpty() || url == null || url.isEmpty()
                    || url.length() > 8192) return;
            @SuppressWarnings("unchecked")
            List<String> covered = new ArrayList<>(
                    (List<String>) field(reply, "coveredMessageKeys"));
            // A reply touching any deleted message is not saved again, whether the match is on its
            // anchor or on a covered key.
            if (window.deleted.contains(anchor)
                    || !Collections.disjoint(window.deleted, covered)) return;
            Entry previous = window.entries.get(anchor);
            Entry entry = new Entry(anchor, requestedRef == null ? "" : requestedRef,
                    url, (String) field(reply, "transcript"), covered,
                    (Boolean) field(reply, "repeatText"),
                    ((Number) field(reply, "durationMs")).longValue());
            // For the same URL the longer known duration wins: a new reply with 0 ms after a saved
            // 4200 ms keeps 4200. If repeat flag and covered keys also match, nothing changed and
            // no write is queued.
            if (previous != null && previous.url.equals(url)) {
                entry.duration = Math.max(entry.duration, previous.duration);
                if (previous.repeat == entry.repeat
                        && previous.covered.equals(entry.covered)
                        && previous.duration == entry.duration) return;
            }
            window.entries.put(anchor, entry);
            window.dirty = true;
            if (!entry.ref.isEmpty()) {
                ((Set<Object>) field(owner, "queriedVoiceRefs")).add(entry.ref);
            }
            Context context = ((Context) field(owner, "context"))
                    .getApplicationContext();
            // The seen time is taken on the calling thread, and the values are built before the
            // task is queued.
            long seen = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("scope", window.scope);
            values.put("anchor", entry.anchor);
            values.put("ref", entry.ref);
            values.put("url", entry.url);
            values.put("transcript", entry.transcript == null
                    ? "" : entry.transcript);
            values.put("covered", new JSONArray(covered).toString());
            values.put("repeat_text", entry.repeat);
            values.put("duration", entry.duration);
            values.put("seen", seen);
            // The write may run after the caller returns; failures are only logged, so the
            // in-memory entry can exist without a saved row.
            WRITER.execute(() -> {
                try {
                    SQLiteDatabase database = db(context);
                    database.replaceOrThrow(TABLE, null, values);
                    // Trim the table only on every 32nd write.
                    if (++writes % 32 == 1) trim(database, window.scope);
                } catch (Exception exception) {
                    warn("Voice message persistence unavailable", exception);
                }
            });
        } catch (Exception exception) {
            warn("Voice message could not be remembered", exception);
        }
    }

    /**
     * In SQLite, LIMIT -1 OFFSET n skips the newest n rows and deletes everything older. The first
     * statement cuts this scope to 800 rows, the second cuts the whole table to 8000.
     */
    private static void trim(SQLiteDatabase database, String scope) {
        database.execSQL("DELETE FROM " + TABLE + " WHERE rowid IN "
                + "(SELECT rowid FROM " + TABLE + " WHERE scope=? "
                + "ORDER BY seen DESC LIMIT -1 OFFSET ?)",
                new Object[]{scope, PER_CHAT});
        database.execSQL("DELETE FROM " + TABLE + " WHERE rowid IN "
                + "(SELECT rowid FROM " + TABLE + " "
                + "ORDER BY seen DESC LIMIT -1 OFFSET ?)",
                new Object[]{TOTAL});
    }

    /**
     * Fetches the saved clip for a reply that has an entry, then stores the measured duration in
     * the entry, the reply object and the table row.
     */
    static void prefetch(Object owner, Object reply) {
        try {
            Window window = window(owner);
            if (window == null || reply == null) return;
            Entry entry = window.entries.get(field(reply, "firstMessageKey"));
            if (entry == null || window.deleted.contains(entry.anchor)) return;
            NativeApiClient api = (NativeApiClient) field(owner, "api");
            NativeChatAudioStore.prefetch(api, entry.url, clip -> {
                // The identity check drops the result if the entry was replaced or removed while
                // the clip loaded, and zero or negative durations are ignored.
                if (clip == null || clip.duration <= 0L
                        || window.entries.get(entry.anchor) != entry) return;
                entry.duration = clip.duration;
                try { set(reply, "durationMs", clip.duration); }
                catch (Exception ignored) {}
                try {
                    Context context = api.chatAudioContext()
                            .getApplicationContext();
                    ContentValues values = new ContentValues();
                    values.put("duration", clip.duration);
                    WRITER.execute(() -> {
                        try {
                            // Matching on url as well leaves the row alone if it was since
                            // overwritten with a different clip for the same anchor.
                            db(context).update(TABLE, values,
                                    "scope=? AND anchor=? AND url=?",
                                    new String[]{window.scope, entry.anchor,
                                            entry.url});
                        } catch (Exception ignored) {}
                    });
                } catch (Exception ignored) {}
            });
        } catch (Exception exception) {
            warn("Voice prefetch unavailable", exception);
        }
    }

    static void restore(Object owner) {
        try {
            Window window = window(owner);
            if (window == null) return;
            JSONArray rows = (JSONArray) field(owner, "latestMessages");
            // Work is skipped when nothing changed and the owner still holds the same message
            // array instance; an array with equal contents but a new identity still reruns.
            if (!window.dirty && window.lastRows == rows) return;
            window.lastRows = rows;
            window.dirty = false;
            // Only after lastRows and dirty are updated does an empty window leave; with nothing
            // loaded and nothing installed there is nothing to add or remove.
            if (window.entries.isEmpty() && window.installed.isEmpty()) return;
            @SuppressWarnings("unchecked")
            Map<String, Object> records =
                    (Map<String, Object>) field(owner, "voiceReplies");
            @SuppressWarnings("unchecked")
            Set<String> coveredVoiceKeys =
                    (Set<String>) field(owner, "coveredVoiceMessageKeys");
            // Takes back every covered key this class added last time, then recomputes them from
            // the rows now shown.
            coveredVoiceKeys.removeAll(window.covered);
            window.covered.clear();
            Set<String> visible = new HashSet<>();
            if (rows != null) {
                rows = NativeChatHistoryCache.filterDeleted(owner, rows);
                Method key = messageKey(owner);
                for (int item = 0; rows != null && item < rows.length(); item++) {
                    JSONObject data = rows.optJSONObject(item);
                    if (data != null && "assistant".equals(data.optString("role"))) {
                        // Visible anchors are the stable keys of assistant rows left after deleted
                        // rows are filtered out.
                        visible.add((String) key.invoke(null, data));
                    }
                }
            }
            // Records installed earlier whose row is no longer shown are removed from the owner's
            // map; iterating a copy allows removing from installed inside the loop.
            for (String anchor : new HashSet<>(window.installed)) {
                if (visible.contains(anchor)) continue;
                records.remove(anchor);
                window.installed.remove(anchor);
            }
            for (String anchor : visible) {
                Entry entry = window.entries.get(anchor);
                if (entry == null || window.deleted.contains(anchor)) continue;
                // A record already present under the anchor, including one the owner made itself,
                // is left untouched.
                if (!records.containsKey(anchor)) {
                    records.put(anchor, makeRecord(owner, entry));
                }
                window.installed.add(anchor);
                for (String covered : entry.covered) {
                    // Covered keys count only if their message is also visible, so a hidden
                    // message is never marked as covered.
                    if (visible.contains(covered)) window.covered.add(covered);
                }
            }
            coveredVoiceKeys.addAll(window.covered);
        } catch (Exception exception) {
            warn("Voice timeline restoration unavailable", exception);
        }
    }

    /**
     * Builds the owner's nested VoiceReplyRecord through its (url, transcript) constructor, then
     * fills in the anchor, repeat flag and duration fields and appends the covered keys to the
     * record's own list.
     */
    private static Object makeRecord(Object owner, Entry entry) throws Exception {
        Class<?> type = Class.forName(owner.getClass().getName()
                + "$VoiceReplyRecord");
        Constructor<?> constructor = type.getDeclaredConstructor(String.class,
                String.class);
        constructor.setAccessible(true);
        Object reply = constructor.newInstance(entry.url, entry.transcript);
        set(reply, "firstMessageKey", entry.anchor);
        set(reply, "repeatText", entry.repeat);
        set(reply, "durationMs", entry.duration);
        @SuppressWarnings("unchecked")
        List<String> covered = (List<String>) field(reply, "coveredMessageKeys");
        covered.addAll(entry.covered);
        return reply;
    }

    /**
     * Reflection errors and a missing window both give false.
     */
    static boolean isRecorded(Object owner, Object reply) {
        if (reply == null) return false;
        try {
            Window window = window(owner);
            return window != null && window.entries
                    .containsKey(field(reply, "firstMessageKey"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Anchors are stable keys of the deleted assistant messages only; user messages are matched
     * only through the covered lists of saved entries.
     */
    static void deleted(Object owner, List<JSONObject> messages) {
        try {
            Window window = window(owner);
            if (window == null) return;
            Method key = messageKey(owner);
            Set<String> anchors = new HashSet<>();
            for (JSONObject data : messages) {
                if (data != null && "assistant".equals(data.optString("role"))) {
                    anchors.add((String) key.invoke(null, data));
                }
            }
            if (anchors.isEmpty()) return;
            // Added before anything is removed, so later remember, prefetch and restore calls skip
            // these anchors for as long as this window lives.
            window.deleted.addAll(anchors);
            @SuppressWarnings("unchecked")
            Map<String, Object> records = (Map<String, Object>) field(owner,
                    "voiceReplies");
            @SuppressWarnings("unchecked")
            Set<String> coveredVoices = (Set<String>) field(owner,
                    "coveredVoiceMessageKeys");
            NativeApiClient api = (NativeApiClient) field(owner, "api");
            Context context = (Context) field(owner, "context");
            // An entry goes when its anchor or any of its covered keys was deleted; a copy of the
            // values is iterated because entries are removed in the loop.
            for (Entry entry : new ArrayList<>(window.entries.values())) {
                if (!(anchors.contains(entry.anchor)
                        || !Collections.disjoint(anchors, entry.covered))) continue;
                window.entries.remove(entry.anchor);
                window.dirty = true;
                window.installed.remove(entry.anchor);
                records.remove(entry.anchor);
                coveredVoices.removeAll(entry.covered);
                WRITER.execute(() -> {
                    try {
                        db(context).delete(TABLE,
                                "scope=? AND anchor=?",
                                new String[]{window.scope, entry.anchor});
                    } catch (Exception exception) {
                        warn("Unable to remove saved voice reply", exception);
                    }
                });
                // Evicted on the calling thread, while the row delete is queued on the writer.
                NativeChatAudioStore.evict(api, entry.url);
            }
        } catch (Exception exception) {
            warn("Unable to remove voice archive record", exception);
        }
    }

    private static void warn(String message, Exception exception) {
        // Logs only the exception's class name, not its message.
        Log.w("XinglingChatVoiceIndex", message + ": "
                + exception.getClass().getSimpleName());
    }
}
