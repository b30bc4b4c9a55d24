/*
 * Stores process cards in a local SQLite database, partitioned by a scope derived from the owner's
 * session cookie, the server base URL and a caller-given identity. The session calls load once,
 * then save, dismissed and dismiss as its cards change. Dismissal leaves an emptied row with
 * deleted set, so any later save for that task returns false and the card stays gone. Two small
 * per-scope tables hold a card display toggle and a screenshot toggle, each with a static helper
 * that opens an archive, writes one value and closes it.
 */
package cn.ka587.xingling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** SQLite-backed store for process cards, scoped per account session. */
public final class NativePhoneProcessSessionArchive implements NativePhoneProcessSession.Store {
    /**
     * A 64-character hex SHA-256 string. Every query and write filters on it, so archives built
     * for different accounts or identities never see each other's rows.
     */
    private final String scope;
    private final Database helper;

    /**
     * Reads a field declared on the instance's own class, not on its superclasses, and bypasses
     * access checks. A missing field throws.
     */
    private static Object field(Object instance, String name) throws Exception {
        Field field = instance.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * Takes the xingling_session value from the owner's cookie header, so "a=1;
     * xingling_session=abc" yields "abc". The hash covers the base URL, the subject computed from
     * that session and the identity, one per line. The token "native-login-present" is rejected
     * along with a missing or empty value.
     */
    private static String scope(Object owner, String identity) throws Exception {
        Method method = owner.getClass().getDeclaredMethod("sessionCookie");
        method.setAccessible(true);
        String header = (String) method.invoke(owner);
        String session = null;
        if (header != null)
            for (String part : header.split(";"))
                if (part.trim().startsWith("xingling_session=")) {
                    session = part.trim().substring("xingling_session=".length());
                    break;
                }
        // A real account session is required to scope the archive.
        if (session == null || session.isEmpty() || "native-login-present".equals(session))
            throw new IllegalStateException("No account namespace");
        // subject is invoked as a static method, hence the null receiver. Only its result enters
        // the hash, never the raw session value.
        Method subject = Class.forName("cn.ka587.xingling.NativeChatHistoryCache")
            .getDeclaredMethod("subject", String.class);
        subject.setAccessible(true);
        String material = field(owner, "sessionBaseUrl") + "\n" + subject.invoke(null, session)
            + "\n" + identity;
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(material.getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        for (byte item : digest) {
            // The & 15 mask discards sign-extended bits, so >> yields the same two lowercase hex
            // digits per byte that >>> would.
            value.append(Character.forDigit((item >> 4) & 15, 16));
            value.append(Character.forDigit(item & 15, 16));
        }
        return value.toString();
    }

    public NativePhoneProcessSessionArchive(Context context, Object owner, String identity)
        throws Exception {
        // The scope is computed before the helper is built, so a missing session throws before any
        // database object exists.
        this.scope = scope(owner, identity);
        this.helper = new Database(context);
    }

    @Override
    public List<NativePhoneProcessSession.Entry> load() {
        List<NativePhoneProcessSession.Entry> entries = new ArrayList<>();
        // Tombstoned rows are skipped. Ordering by creation time, then task id, gives a stable
        // order that the session's insertion-ordered map keeps.
        try (Cursor cursor = helper.getReadableDatabase().query("process_cards",
            new String[] {"task", "anchor", "status", "created", "goal", "preview", "preview_status", "full_text", "recovered"},
            "scope=? AND deleted=0", new String[] {scope}, null, null, "created ASC, task ASC")) {
            while (cursor.moveToNext()) {
                NativePhoneProcessSession.Entry entry = new NativePhoneProcessSession.Entry(
                    new NativePhoneProcessSession.Task(cursor.getString(0), "",
                        cursor.getString(2), cursor.getDouble(3)), cursor.getString(1));
                entry.goal = cursor.getString(4);
                entry.preview = cursor.getString(5);
                entry.previewStatus = cursor.getString(6);
                entry.fullText = cursor.getString(7);
                // A row whose anchor is "__unplaced__" counts as recovered even when its flag is
                // 0, so position can still place it.
                entry.recovered = cursor.getInt(8) != 0
                    || "__unplaced__".equals(entry.anchor);
                entry.expanded = false;
                entries.add(entry);
            }
        }
        return entries;
    }

    @Override
    public boolean dismissed(String id) {
        try (Cursor cursor = helper.getReadableDatabase().query("process_cards",
            new String[] {"deleted"}, "scope=? AND task=?", new String[] {scope, id},
            null, null, null)) {
            // A task with no row at all is not dismissed; only a tombstone returns true.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }

    @Override
    public boolean save(NativePhoneProcessSession.Entry entry) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("task", entry.id);
            values.put("anchor", entry.anchor);
            values.put("status", entry.status);
            values.put("created", entry.createdAt);
            values.put("goal", entry.goal);
            values.put("preview", entry.preview);
            values.put("preview_status", entry.previewStatus);
            values.put("full_text", entry.fullText);
            values.put("recovered", entry.recovered ? 1 : 0);
            // The insert is ignored when the (scope, task) row already exists, and the update then
            // writes only rows that are not tombstoned. values carry no deleted column, so a new
            // row gets deleted 0. Example: for a dismissed task the insert is ignored and the
            // update matches nothing, so save returns false and the session drops the card.
            database.insertWithOnConflict("process_cards", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            boolean active = database.update("process_cards", values, "scope=? AND task=? AND deleted=0",
                new String[] {scope, entry.id}) > 0;
            // The transaction commits in both outcomes, so a false result does not undo anything.
            database.setTransactionSuccessful();
            return active;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void dismiss(String id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("task", id);
            values.put("deleted", 1);
            // A missing row becomes a tombstone with default columns. deleted stays in values, so
            // the update below also tombstones a row that already existed.
            database.insertWithOnConflict("process_cards", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // Forget every user-visible field. Only the durable identity remains
            // as a deletion tombstone.
            values.put("goal", "");
            values.put("preview", "");
            values.put("preview_status", "");
            values.put("full_text", "");
            values.put("anchor", "");
            values.put("status", "");
            values.put("created", 0);
            // Unlike save, this update also matches tombstoned rows, so a second dismissal just
            // rewrites the same emptied row.
            database.update("process_cards", values, "scope=? AND task=?", new String[] {scope, id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public boolean visible() {
        try (Cursor cursor = helper.getReadableDatabase().query("process_display",
            new String[] {"visible"}, "scope=?", new String[] {scope}, null, null, null)) {
            // With no stored row, the display preference reads as hidden.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }

    public void visible(boolean visible) {
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("visible", visible ? 1 : 0);
        // Replacing on the scope primary key turns this into an upsert that keeps one row per
        // scope.
        helper.getWritableDatabase().insertWithOnConflict("process_display",
            null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void display(Context context, Object owner, String identity, boolean visible) {
        try {
            NativePhoneProcessSessionArchive archive = new NativePhoneProcessSessionArchive(
                context, owner, identity);
            // The inner finally closes the helper even if the write throws. The outer catch logs
            // and swallows every failure, including a missing account session, so callers never
            // get an exception.
            try { archive.visible(visible); } finally { archive.close(); }
        } catch (Exception error) {
            Log.w("PhoneProcessArchive", "Cannot cache display preference", error);
        }
    }

    public boolean screenshots() {
        try (Cursor c = helper.getReadableDatabase().query("process_screenshots",
            new String[] {"enabled"}, "scope=?", new String[] {scope}, null, null, null)) {
            // Unlike visible, no stored row means screenshots are enabled.
            return !c.moveToFirst() || c.getInt(0) != 0;
        }
    }

    public void screenshots(boolean enabled) {
        ContentValues v = new ContentValues();
        v.put("scope", scope);
        v.put("enabled", enabled ? 1 : 0);
        helper.getWritableDatabase().insertWithOnConflict("process_screenshots",
            null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void screenshots(Context context, Object owner, String identity, boolean enabled) {
        try {
            NativePhoneProcessSessionArchive a = new NativePhoneProcessSessionArchive(context, owner, identity);
            try { a.screenshots(enabled); } finally { a.close(); }
        } catch (Exception e) { Log.w("PhoneProcessArchive", "Cannot cache screenshot preference", e); }
    }

    public void close() { helper.close(); }

    private static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            // The application context is used, and version 3 is the only target that onUpgrade
            // accepts.
            super(context.getApplicationContext(), "phone_process_archive_v1.db", null, 3);
        }

        @Override public void onCreate(SQLiteDatabase db) {
            // Fresh installs get the version 3 schema directly, with recovered defaulting to 0.
            db.execSQL("CREATE TABLE process_cards (scope TEXT NOT NULL, task TEXT NOT NULL, anchor TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT '', created REAL NOT NULL DEFAULT 0, goal TEXT NOT NULL DEFAULT '', preview TEXT NOT NULL DEFAULT '', preview_status TEXT NOT NULL DEFAULT '', full_text TEXT NOT NULL DEFAULT '', recovered INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(scope,task))");
            db.execSQL("CREATE TABLE process_display (scope TEXT PRIMARY KEY, visible INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE process_screenshots (scope TEXT PRIMARY KEY, enabled INTEGER NOT NULL)");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int previous, int next) {
            // Only upgrades from version 1 or 2 to 3 are accepted, and any other pair throws.
            // Example: from version 1 both steps below run, while from version 2 only the
            // screenshot table is created.
            if (previous < 1 || next != 3)
                throw new IllegalStateException("Archive migration required");
            if (previous < 2)
                db.execSQL("ALTER TABLE process_cards ADD COLUMN recovered INTEGER NOT NULL DEFAULT 1");
            if (previous < 3)
                db.execSQL("CREATE TABLE process_screenshots (scope TEXT PRIMARY KEY, enabled INTEGER NOT NULL)");
        }
    }
}
