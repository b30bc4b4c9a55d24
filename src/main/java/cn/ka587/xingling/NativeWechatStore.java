/*
 * Keeps a local, encrypted SQLite store for a chat relay connection: a key-value state table, an
 * inbox of incoming messages and an outgoing table of reply parts. State values and row bodies are
 * sealed with an AES-GCM key held in the Android keystore. batch() filters incoming messages into
 * pending inbox rows, next() hands out the oldest pending row, and eventState() moves it to
 * submitted or a final state. outgoing() splits a reply event into text and media parts stored per
 * reply id, and prepared() and sentState() record their progress. expire() ages out stale rows and
 * trims finished history, and every non-private method synchronizes on the instance.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWechatStore {
    private final SQLiteDatabase db;
    private final SecretKey key;

    /**
     * Generates the AES key only when the fixed alias is absent and reuses it on later runs, so
     * rows sealed earlier can still be opened; the database file is created under the no-backup
     * files directory.
     */
    NativeWechatStore(Context c) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String alias = "xingling_local_wechat_v1";
        if (!ks.containsAlias(alias)) {
            KeyGenerator g = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Randomized encryption is required, so the keystore picks a fresh IV on each encrypt
            // and seal() reads it back with getIV() instead of supplying one.
            g.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).build());
            g.generateKey();
        }
        key = (SecretKey) ks.getKey(alias, null);
        db = SQLiteDatabase.openOrCreateDatabase(new File(c.getNoBackupFilesDir(),
                "local-wechat-v1.sqlite3"), null);
        db.enableWriteAheadLogging();
        db.execSQL("CREATE TABLE IF NOT EXISTS state(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS inbox(id TEXT PRIMARY KEY,body TEXT NOT NULL,"
                + "state TEXT NOT NULL,created INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS inbox_state ON inbox(state,created)");
        db.execSQL("CREATE TABLE IF NOT EXISTS outgoing(id TEXT PRIMARY KEY,"
                + "reply TEXT NOT NULL,body TEXT NOT NULL,state TEXT NOT NULL,created INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS outgoing_reply ON outgoing(reply,state)");
        // Outgoing rows left in 'sending' when the store was last closed are marked 'unknown'
        // rather than retried; expire() treats 'unknown' as a final state.
        db.execSQL("UPDATE outgoing SET state='unknown' WHERE state='sending'");
    }

    /**
     * Produces "base64(IV):base64(ciphertext+tag)"; the standard Base64 alphabet has no colon, so
     * open() can split on the first one.
     */
    private String seal(String s) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ':'
                + Base64.encodeToString(c.doFinal(s.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Decryption uses a 128-bit GCM tag; doFinal throws if the tag check fails, for example when
     * the value was sealed under a different key.
     */
    private String open(String s) throws Exception {
        String[] p = s.split(":", 2);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
        return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), "UTF-8");
    }

    /**
     * Returns null when the key has no row; decryption or JSON errors propagate to the caller.
     */
    synchronized JSONObject get(String k) throws Exception {
        try (Cursor c = db.rawQuery("SELECT v FROM state WHERE k=?", new String[]{k})) {
            return c.moveToFirst() ? new JSONObject(open(c.getString(0))) : null;
        }
    }

    /**
     * INSERT OR REPLACE overwrites any existing value for the key.
     */
    synchronized void put(String k, JSONObject o) throws Exception {
        db.execSQL("INSERT OR REPLACE INTO state VALUES(?,?)", new Object[]{k, seal(o.toString())});
    }

    synchronized void remove(String k) {
        db.delete("state", "k=?", new String[]{k});
    }

    synchronized void close() { db.close(); }

    /**
     * Removes only the account and enabled keys plus every queued row in one transaction, so other
     * keys such as status survive.
     */
    synchronized void clearConnection() {
        db.beginTransaction();
        try {
            db.delete("state", "k IN ('account','enabled')", null);
            db.delete("inbox", null, null);
            db.delete("outgoing", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * put() and enabled() re-enter this instance's monitor and run inside the transaction, so the
     * queue wipe, account and enabled flag commit together or not at all.
     */
    synchronized void replaceAccount(JSONObject account, boolean enabled) throws Exception {
        db.beginTransaction();
        try {
            db.delete("inbox", null, null);
            db.delete("outgoing", null, null);
            put("account", account);
            enabled(enabled);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Expires first, so rows submitted more than 20 minutes ago become interrupted instead of
     * being listed; returns at most the 256 oldest submitted ids.
     */
    synchronized JSONArray submitted() throws Exception {
        expire();
        JSONArray a = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT id FROM inbox WHERE state='submitted' "
                + "ORDER BY created LIMIT 256", null)) {
            while (c.moveToNext()) a.put(c.getString(0));
        }
        return a;
    }

    /**
     * Pending rows expire after 60 minutes and submitted rows become interrupted after 20; both
     * lose their body, and the finished rows are then deleted once older than 30 days or past the
     * newest 10000 in each table.
     */
    private void expire() {
        // Example: a pending row created 61 minutes ago falls below now - 3,600,000 ms and becomes
        // expired. The 30-day cutoff is 2,592,000,000 ms, which exceeds int range, hence the long
        // literals.
        long now = System.currentTimeMillis();
        db.execSQL("UPDATE inbox SET state='expired',body='{}' WHERE state='pending' AND created<?",
                new Object[]{now - 60 * 60_000L});
        db.execSQL("UPDATE inbox SET state='interrupted',body='{}' "
                + "WHERE state='submitted' AND created<?", new Object[]{now - 20 * 60_000L});
        // Only finished inbox rows are deleted: older than 30 days or beyond the newest 10000.
        db.execSQL("DELETE FROM inbox WHERE state NOT IN ('pending','submitted') AND "
                        + "(created<? OR id NOT IN (SELECT id FROM inbox ORDER BY created DESC,rowid DESC LIMIT 10000))",
                new Object[]{now - 30L * 24 * 60 * 60_000L});
        // Outbound final-state history is separately bounded.
        db.execSQL("DELETE FROM outgoing WHERE state IN ('sent','failed','unknown') AND "
                        + "(created<? OR id NOT IN (SELECT id FROM outgoing ORDER BY created DESC,rowid DESC LIMIT 10000))",
                new Object[]{now - 30L * 24 * 60 * 60_000L});
    }

    /**
     * Any exception from storing the status is swallowed, so reporting cannot abort callers such
     * as batch().
     */
    synchronized void status(String s) {
        try {
            put("status", new JSONObject().put("text", s).put("at", System.currentTimeMillis()));
        } catch (Exception ignored) {}
    }

    /**
     * A missing enabled key counts as disabled.
     */
    synchronized boolean enabled() throws Exception {
        JSONObject e = get("enabled");
        return e != null && e.optBoolean("on");
    }

    synchronized void enabled(boolean on) throws Exception {
        put("enabled", new JSONObject().put("on", on));
    }

    synchronized boolean inFlight() {
        try (Cursor c = db.rawQuery("SELECT 1 FROM inbox WHERE state='submitted' LIMIT 1", null)) {
            return c.moveToFirst();
        }
    }

    /**
     * Counts both pending and submitted rows; batch() uses it as the queue limit.
     */
    synchronized int pending() {
        try (Cursor c = db.rawQuery(
                "SELECT count(*) FROM inbox WHERE state IN ('pending','submitted')", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Rejects more than 1000 messages before touching the database; any later throw rolls back the
     * whole transaction, including the cursor update.
     */
    synchronized void batch(JSONObject account, JSONObject r) throws Exception {
        JSONArray list = r.optJSONArray("msgs");
        if (list == null) list = new JSONArray();
        if (list.length() > 1000) {
            throw new IllegalStateException("微信批次过大，游标未推进");
        }
        db.beginTransaction();
        try {
            // Re-reads the stored account inside the transaction and throws when the store is
            // disabled or the relay differs, so a batch fetched for an earlier connection is not
            // applied.
            JSONObject latest = get("account");
            if (!enabled() || latest == null
                    || !latest.optString("relay").equals(account.optString("relay"))) {
                throw new IllegalStateException("旧连接批次已停止");
            }
            String contextToken = latest.optString("context", "");
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.optJSONObject(i);
                // Keeps only type-1 messages (type 1 is assumed when absent) from the account
                // owner that carry no group id.
                if (m == null || m.optInt("message_type", 1) != 1
                        || !account.getString("owner").equals(m.optString("from_user_id"))
                        || !m.optString("group_id").isEmpty()) continue;
                String token = m.optString("context_token", "");
                // The last non-empty context token seen wins, even from a message later skipped
                // for lacking an id or text.
                if (!token.isEmpty()) contextToken = token;
                String providerId = m.optString("message_id", "");
                if (providerId.isEmpty()) {
                    status("收到无消息 ID 的微信消息，为防止重复计费未转发");
                    continue;
                }
                // The inbox id combines the bot and provider message id, so a redelivered message
                // gives the same hash input.
                String id = NativeWechatPolicy.hash(account.getString("bot") + ':' + providerId);
                StringBuilder text = new StringBuilder();
                JSONArray items = m.optJSONArray("item_list");
                boolean unsupported = false;
                // Type-1 text items and type-3 voice items with a non-empty transcript are joined
                // by newlines, e.g. text "hi" then voice "ok" gives "hi\nok"; any other item only
                // triggers a status notice.
                if (items != null) {
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject it = items.optJSONObject(j);
                        if (it == null) continue;
                        JSONObject t = it.optJSONObject("text_item");
                        if (it.optInt("type") == 1 && t != null) {
                            if (text.length() > 0) text.append('\n');
                            text.append(t.optString("text", ""));
                        } else if (it.optInt("type") == 3
                                && it.optJSONObject("voice_item") != null
                                && !it.optJSONObject("voice_item").optString("text").isEmpty()) {
                            if (text.length() > 0) text.append('\n');
                            text.append(it.optJSONObject("voice_item").optString("text"));
                        } else {
                            unsupported = true;
                        }
                    }
                }
                if (unsupported) {
                    status("本地连接当前支持文字和微信已转写的语音；图片/文件请在软件内发送");
                }
                // Blank text is dropped, and so is any message while no context token is known
                // yet.
                if (text.toString().trim().isEmpty() || contextToken.isEmpty()) continue;
                // Texts over 16000 characters are reported and not queued.
                if (text.length() > 16_000) {
                    status("微信文字超过 16000 字，未转交 AI");
                    continue;
                }
                JSONObject row = new JSONObject().put("id", id)
                        .put("text", text.toString()).put("context", contextToken);
                // INSERT OR IGNORE keeps the existing row and state when the id repeats.
                db.execSQL("INSERT OR IGNORE INTO inbox VALUES(?,?,?,?)",
                        new Object[]{id, seal(row.toString()), "pending", System.currentTimeMillis()});
                // Checked after each insert: once pending plus submitted rows exceed 256, the
                // throw discards every insert from this batch.
                if (pending() > 256) {
                    throw new IllegalStateException("本机队列已满，游标未推进");
                }
            }
            // The context token and cursor are saved only after all messages pass; an empty
            // get_updates_buf leaves the previous cursor in place.
            latest.put("context", contextToken);
            String cursor = r.optString("get_updates_buf", "");
            if (!cursor.isEmpty()) latest.put("cursor", cursor);
            put("account", latest);
            expire();
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Oldest pending row first, with ties broken by id; null when nothing is pending.
     */
    synchronized JSONObject next() throws Exception {
        try (Cursor c = db.rawQuery("SELECT body FROM inbox WHERE state='pending' "
                + "ORDER BY created,id LIMIT 1", null)) {
            return c.moveToFirst() ? new JSONObject(open(c.getString(0))) : null;
        }
    }

    /**
     * An unknown id updates nothing.
     */
    synchronized void eventState(String id, String state) {
        if ("submitted".equals(state)) {
            db.execSQL("UPDATE inbox SET state=? WHERE id=?", new Object[]{state, id});
        } else {
            // Any state other than submitted also drops the stored body.
            db.execSQL("UPDATE inbox SET state=?,body='{}' WHERE id=?", new Object[]{state, id});
        }
    }

    /**
     * Throws when the event has no id; size limits are checked before anything is written.
     */
    synchronized JSONArray outgoing(JSONObject event) throws Exception {
        expire();
        String replyId = event.getString("id");
        JSONArray parts = new JSONArray();
        JSONArray content = event.optJSONArray("messages");
        int length = 0;
        if (content != null) for (int i = 0; i < content.length(); i++) {
            JSONObject m = content.optJSONObject(i);
            JSONArray c = m == null ? null : m.optJSONArray("content");
            if (c == null) continue;
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < c.length(); j++) {
                JSONObject p = c.optJSONObject(j);
                if (p == null) continue;
                JSONObject media = p.optJSONObject("local_media");
                // Text gathered so far is flushed as parts before the media entry, so text, media,
                // text keeps its order; the media id must be 64 lowercase hex characters and the
                // size from 1 to 16,777,216 bytes.
                if (media != null) {
                    length += addTextParts(parts, text.toString());
                    text.setLength(0);
                    if (!media.optString("id").matches("[a-f0-9]{64}")
                            || media.optLong("size") <= 0
                            || media.optLong("size") > 16 * 1024 * 1024) {
                        throw new IllegalStateException("微信附件参数无效");
                    }
                    parts.put(new JSONObject().put("media", media));
                    continue;
                }
                // Non-text parts use their fallback text, or a placeholder when it is empty.
                String value = p.optString("text".equals(p.optString("type")) ? "text" : "fallback_text");
                if (value.isEmpty() && !"text".equals(p.optString("type"))) {
                    value = "[此条媒体回复请打开星灵软件查看]";
                }
                if (value.isEmpty()) continue;
                if (text.length() > 0) text.append('\n');
                text.append(value);
            }
            // The length budget counts only text characters; media parts count toward the 64-part
            // limit alone.
            length += addTextParts(parts, text.toString());
            if (length > 32_000 || parts.length() > 64) {
                throw new IllegalStateException("AI 回复过长，发送已暂停");
            }
        }
        // When nothing sendable remains, a single placeholder text part is queued.
        if (parts.length() == 0) {
            parts.put(new JSONObject().put("text", "[AI 未生成可发送文字，请打开星灵软件查看]"));
        }
        JSONArray out = new JSONArray();
        db.beginTransaction();
        try {
            boolean prepared;
            try (Cursor have = db.rawQuery(
                    "SELECT 1 FROM outgoing WHERE reply=? LIMIT 1",
                    new String[]{replyId})) {
                prepared = have.moveToFirst();
            }
            // If any row already exists for this reply, nothing new is inserted, so repeated calls
            // return the stored parts with their current states instead of re-splitting.
            if (!prepared) for (int i = 0; i < parts.length(); i++) {
                // Part ids derive from the reply id and part index.
                String id = NativeWechatPolicy.hash(replyId + ':' + i);
                JSONObject row = parts.getJSONObject(i).put("id", id);
                db.execSQL("INSERT OR IGNORE INTO outgoing VALUES(?,?,?,?,?)",
                        new Object[]{id, replyId, seal(row.toString()), "pending",
                                System.currentTimeMillis()});
            }
            // Rows come back in insertion order (created, then rowid), each decrypted body
            // carrying its stored state.
            try (Cursor c = db.rawQuery("SELECT id,body,state FROM outgoing WHERE reply=? "
                            + "ORDER BY created,rowid", new String[]{replyId})) {
                while (c.moveToNext()) out.put(new JSONObject(open(c.getString(1)))
                        .put("state", c.getString(2)));
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return out;
    }

    /**
     * Advances by the length of each part returned by NativeWechatPolicy.chunk and returns the
     * full input length; an empty string adds no parts and returns 0.
     */
    private int addTextParts(JSONArray parts, String value) throws Exception {
        for (int at = 0; at < value.length(); ) {
            String part = NativeWechatPolicy.chunk(value, at, 1500);
            at += part.length();
            parts.put(new JSONObject().put("text", part));
        }
        return value.length();
    }

    /**
     * Attaches the item to the decrypted body and reseals it, only while the row is still pending;
     * otherwise it returns without change.
     */
    synchronized void prepared(String id, JSONObject item) throws Exception {
        try (Cursor c = db.rawQuery("SELECT body FROM outgoing WHERE id=? AND state='pending'",
                new String[]{id})) {
            if (!c.moveToFirst()) return;
            JSONObject row = new JSONObject(open(c.getString(0))).put("item", item);
            db.execSQL("UPDATE outgoing SET body=? WHERE id=? AND state='pending'",
                    new Object[]{seal(row.toString()), id});
        }
    }

    /**
     * Stores any given state; expire() trims only rows in 'sent', 'failed' or 'unknown'.
     */
    synchronized void sentState(String id, String state) {
        db.execSQL("UPDATE outgoing SET state=? WHERE id=?", new Object[]{state, id});
    }
}
