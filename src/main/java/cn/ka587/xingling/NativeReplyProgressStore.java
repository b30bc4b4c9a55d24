/*
 * Stores completed reply cards per account and chat in a local SQLite file in the no-backup
 * directory, doing all database work on one background thread and posting results to the main
 * thread. Scopes come from a SHA-256 hash of the session subject, so the account key is derived
 * from the session rather than the session itself, plus a per-chat key. Cards expire one day after
 * completion unless their account has a row in the keep table. sweep() deletes expired cards and
 * arms a main-thread timer for the next expiry, which feeds back into sweepIfPresent(). Only put()
 * and setKeep() create the file; start(), read(), delete() and the timer do nothing when it is
 * absent.
 */
package cn.ka587.xingling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeReplyProgressStore {

    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The account field holds the hash from account(); chat is empty for the settings-level scope.
     */
    static final class Scope {
        final Context app;
        final String account;
        final String chat;

        Scope(Context context, String account, String chat) {
            this.app = context.getApplicationContext();
            this.account = account;
            this.chat = chat;
        }
    }

    static final class Record {
        final String request;
        final String reply;
        final long completedAt;
        final long duration;
        final String result;

        Record(String request, String reply, long completedAt, long duration,
               String result) {
            this.request = request;
            this.reply = reply;
            this.completedAt = completedAt;
            this.duration = duration;
            this.result = result;
        }
    }

    /**
     * The keep flag applies to the scope's account, and records are keyed by request.
     */
    static final class Snapshot {
        final boolean keep;
        final Map<String, Record> records;

        Snapshot(boolean keep, Map<String, Record> records) {
            this.keep = keep;
            this.records = records;
        }
    }

    interface Loaded {
        void onLoaded(Snapshot snapshot);
    }

    interface Saved {
        void onSaved(boolean stored);
    }

    private static final String FILE = "reply-cards.db";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread serializes every statement and is the only code that reads or writes helper,
     * so helper needs no lock.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(
            work -> new Thread(work, "reply-card-store"));
    private static Db helper;
    private static boolean started;
    /**
     * Read and replaced only inside MAIN.post, so the timer needs no lock.
     */
    private static Runnable nextSweep;

    static synchronized void start(Context context) {
        // Runs once per process; later calls are ignored, even with a different context.
        if (context == null || started) return;
        started = true;
        IO.execute(() -> sweepIfPresent(context));
    }

    private static void sweepIfPresent(Context context) {
        try {
            SQLiteDatabase database = database(context, false);
            if (database != null) sweep(database, context);
        } catch (RuntimeException exception) {
            Log.w("ReplyCards", "Local expiration unavailable", exception);
        }
    }

    // Returns null when the file does not exist yet and creation is not requested.
    private static SQLiteDatabase database(Context context, boolean create) {
        // The file check applies only until the helper exists; after that the database is opened
        // whatever create says.
        if (helper == null) {
            if (!create && !new File(context.getNoBackupFilesDir(), FILE).isFile()) {
                return null;
            }
            helper = new Db(context);
        }
        return helper.getWritableDatabase();
    }

    private static NativeApiClient api(Object owner)
            throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, not its superclasses; any failure
        // propagates, and chat() turns it into null.
        Field field = owner.getClass().getDeclaredField("api");
        field.setAccessible(true);
        return (NativeApiClient) field.get(owner);
    }

    // Hashes the session subject so the raw session never reaches the database.
    private static String account(NativeApiClient api) throws Exception {
        String cookie = api.chatAudioCookie();
        if (cookie == null) return "";
        // Cookie pairs are split on ';' and trimmed, and only the first xingling_session entry is
        // used.
        for (String value : cookie.split(";")) {
            String item = value.trim();
            if (!item.startsWith("xingling_session=")) continue;
            String session = item.substring("xingling_session=".length());
            if (session.isEmpty()
                    || "native-login-present".equals(session)) {
                return "";
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The fixed first line keeps this hash apart from other hashes of the same subject; 32
            // digest bytes encode to 44 Base64 characters.
            byte[] bytes = digest.digest(("reply-card-owner\n"
                    + NativeChatHistoryCache.subject(session))
                    .getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        return "";
    }

    static Scope settings(NativeApiClient api) {
        try {
            String account = account(api);
            // An empty account or any exception yields null, and callers must then skip storage.
            return account.isEmpty()
                    ? null
                    : new Scope(api.chatAudioContext(), account, "");
        } catch (Exception exception) {
            return null;
        }
    }

    static Scope chat(Object activity) {
        try {
            // Null unless the activity passes the same-account check and has a chat key.
            if (!NativeChatLive.sameAccount(activity)) return null;
            Scope scope = settings(api(activity));
            String chat = NativeChatHistoryCache.scopedKey(activity, false);
            return scope == null || chat == null
                    ? null
                    : new Scope(scope.app, scope.account, chat);
        } catch (Exception exception) {
            return null;
        }
    }

    static boolean expired(long completedAt, long now, boolean keep) {
        // The bound is inclusive: with now = 100,000,000, a card completed at 13,600,000 is
        // exactly one day old and expired.
        return !keep && completedAt <= now - DAY;
    }

    static void read(Scope scope, Collection<String> requests, Loaded loaded) {
        // Copied on the caller's thread, so later changes to the caller's collection do not affect
        // the query.
        List<String> pending = new ArrayList<>(requests);
        IO.execute(() -> {
            Map<String, Record> records = new LinkedHashMap<>();
            boolean keep = false;
            try {
                SQLiteDatabase database = database(scope.app, false);
                if (database != null) {
                    // Deletes expired rows before the lookup; the per-row check below still
                    // filters cards that expire between the sweep and the read.
                    sweep(database, scope.app);
                    try (Cursor flag = database.rawQuery(
                            "SELECT 1 FROM keep WHERE account=?",
                            new String[]{scope.account})) {
                        keep = flag.moveToFirst();
                    }
                    // Queried in batches of 200 to stay under the bind argument limit.
                    for (int start = 0; start < pending.size(); start += 200) {
                        int end = Math.min(pending.size(), start + 200);
                        StringBuilder where = new StringBuilder(
                                "scope=? AND request IN (");
                        String[] args = new String[end - start + 1];
                        args[0] = scope.chat;
                        for (int i = start; i < end; i++) {
                            if (i > start) where.append(',');
                            where.append('?');
                            args[i - start + 1] = pending.get(i);
                        }
                        where.append(')');
                        try (Cursor cursor = database.query("cards", new String[]{
                                        "request", "reply", "completed",
                                        "duration", "result"},
                                where.toString(), args, null, null, null)) {
                            while (cursor.moveToNext()) {
                                Record record = new Record(cursor.getString(0),
                                        cursor.getString(1), cursor.getLong(2),
                                        cursor.getLong(3), cursor.getString(4));
                                // Kept cards always pass this check; the clock is re-read for each
                                // row.
                                if (!expired(record.completedAt,
                                        System.currentTimeMillis(), keep)) {
                                    records.put(record.request, record);
                                }
                            }
                        }
                    }
                }
            } catch (RuntimeException exception) {
                Log.w("ReplyCards", "Local read unavailable", exception);
            }
            // Also sent after an error, with whatever was collected, so the caller always gets
            // exactly one callback.
            Snapshot snapshot = new Snapshot(keep, records);
            MAIN.post(() -> loaded.onLoaded(snapshot));
        });
    }

    static void put(Scope scope, Record record) {
        IO.execute(() -> {
            try {
                SQLiteDatabase database = database(scope.app, true);
                ContentValues values = new ContentValues();
                values.put("scope", scope.chat);
                values.put("account", scope.account);
                values.put("request", record.request);
                values.put("reply", record.reply);
                values.put("completed", record.completedAt);
                values.put("duration", record.duration);
                values.put("result", record.result);
                // A second card with the same scope and request violates the primary key; the
                // exception is logged and the stored row is kept.
                database.insertOrThrow("cards", null, values);
                // Reschedules the timer, since the new card may now be the next to expire.
                sweep(database, scope.app);
            } catch (RuntimeException exception) {
                Log.w("ReplyCards", "Local save unavailable", exception);
            }
        });
    }

    static void delete(Scope scope, Collection<String> requests,
                       Collection<String> replies) {
        List<String> requestKeys = new ArrayList<>(requests);
        List<String> replyKeys = new ArrayList<>(replies);
        IO.execute(() -> {
            try {
                SQLiteDatabase database = database(scope.app, false);
                if (database == null) return;
                // All deletes commit together; an exception skips setTransactionSuccessful, so
                // endTransaction rolls everything back.
                database.beginTransaction();
                try {
                    // Cards are removed either by request or by reply, always within this chat.
                    for (String request : requestKeys) {
                        database.delete("cards",
                                "scope=? AND request=?",
                                new String[]{scope.chat, request});
                    }
                    for (String reply : replyKeys) {
                        database.delete("cards",
                                "scope=? AND reply=?",
                                new String[]{scope.chat, reply});
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch (RuntimeException exception) {
                Log.w("ReplyCards", "Local delete unavailable", exception);
            }
        });
    }

    static void setKeep(Scope scope, boolean keep, Saved saved) {
        IO.execute(() -> {
            boolean stored = false;
            try {
                SQLiteDatabase database = database(scope.app, true);
                database.beginTransaction();
                try {
                    // Pruning before the change removes this account's expired cards before keep
                    // can protect them; pruning after removes them once keep is cleared. Either
                    // way, already-expired cards never survive the switch.
                    prune(database, System.currentTimeMillis());
                    if (keep) {
                        ContentValues value = new ContentValues();
                        value.put("account", scope.account);
                        database.insertWithOnConflict("keep", null, value,
                                SQLiteDatabase.CONFLICT_IGNORE);
                    } else {
                        database.delete("keep", "account=?",
                                new String[]{scope.account});
                    }
                    prune(database, System.currentTimeMillis());
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Runs after the commit so the timer reflects the new keep set; stored becomes
                // true only if this also succeeds.
                sweep(database, scope.app);
                stored = true;
            } catch (RuntimeException exception) {
                Log.w("ReplyCards", "Local setting unavailable", exception);
            }
            boolean result = stored;
            MAIN.post(() -> saved.onSaved(result));
        });
    }

    // Deletes cards older than a day for accounts that did not opt to keep them.
    private static void prune(SQLiteDatabase database, long now) {
        // Cards whose account has a keep row are never deleted here, whatever their age.
        database.delete("cards", "completed<=? AND account NOT IN("
                + "SELECT account FROM keep)",
                new String[]{Long.toString(now - DAY)});
    }

    // Prunes if the oldest prunable card has expired, then schedules the next run.
    private static void sweep(SQLiteDatabase database, Context context) {
        long now = System.currentTimeMillis();
        // Reads only the oldest unprotected card, so an unexpired table costs one indexed query
        // and no delete.
        try (Cursor first = database.rawQuery("SELECT completed FROM cards "
                + "WHERE account NOT IN(SELECT account FROM keep) "
                + "ORDER BY completed LIMIT 1", null)) {
            if (!first.moveToFirst()) {
                // Zero cancels any pending timer, because no card can expire.
                schedule(context, 0);
                return;
            }
            if (!expired(first.getLong(0), now, false)) {
                // The oldest card has not expired yet, so the timer is set for the moment it turns
                // one day old.
                schedule(context, first.getLong(0) + DAY);
                return;
            }
        }
        prune(database, now);
        try (Cursor next = database.rawQuery("SELECT MIN(completed) FROM cards "
                + "WHERE account NOT IN(SELECT account FROM keep)", null)) {
            // After pruning, the next expiry is the new oldest card plus one day, or no timer when
            // none are left.
            schedule(context, next.moveToFirst() && !next.isNull(0)
                    ? next.getLong(0) + DAY
                    : 0);
        }
    }

    private static void schedule(Context context, long when) {
        // Runs on the main thread so the cancel and re-arm below never race with another schedule
        // call.
        MAIN.post(() -> {
            if (nextSweep != null) MAIN.removeCallbacks(nextSweep);
            nextSweep = null;
            if (when <= 0) return;
            nextSweep = () -> IO.execute(() -> sweepIfPresent(context));
            // The delay is clamped to between 1 ms and one day: a time already past runs almost at
            // once, and a far-off time gets re-checked daily.
            MAIN.postDelayed(nextSweep, Math.max(1, Math.min(DAY,
                    when - System.currentTimeMillis())));
        });
    }

    private static final class Db extends SQLiteOpenHelper {
        /**
         * Schema version 1; any other stored version reaches onUpgrade and fails.
         */
        Db(Context context) {
            super(context, new File(context.getNoBackupFilesDir(), FILE).getPath(),
                    null, 1);
        }

        @Override
        public void onConfigure(SQLiteDatabase database) {
            try (Cursor result = database.rawQuery("PRAGMA secure_delete=ON", null)) {
                if (!result.moveToFirst() || result.getInt(0) != 1) {
                    throw new IllegalStateException(
                            "SQLite secure deletion is unavailable");
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE keep "
                    + "(account TEXT PRIMARY KEY NOT NULL)");
            // The primary key makes a request unique per chat, so the same request in two chats is
            // stored as two rows.
            database.execSQL("CREATE TABLE cards (scope TEXT NOT NULL, "
                    + "account TEXT NOT NULL, request TEXT NOT NULL, "
                    + "reply TEXT NOT NULL, completed INTEGER NOT NULL, "
                    + "duration INTEGER NOT NULL, result TEXT NOT NULL, "
                    + "PRIMARY KEY(scope,request))");
            // The completed-first index serves the oldest-card query and prune; cards_reply serves
            // delete-by-reply.
            database.execSQL("CREATE INDEX cards_expiration "
                    + "ON cards(completed,account)");
            database.execSQL("CREATE INDEX cards_reply "
                    + "ON cards(scope,reply)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion) {
            // Any version change fails the open, so every later operation logs and does nothing.
            throw new IllegalStateException("Unsupported reply card schema");
        }
    }
}
