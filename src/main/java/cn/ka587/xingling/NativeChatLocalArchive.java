/*
 * Keeps per-account chat and transfer JSON in files under the app's private files directory, and
 * lets the user hide single transfer cards on this device only. Everything is reached through a
 * receiver object by reflection: its "context" and "latestTransfers" fields, its "renderTimeline"
 * method, and NativeChatHistoryCache.scopedKey for the account scope. read and write are
 * synchronized on the class, so a read-then-migrate or compare-then-write cannot interleave with
 * another call; prepareTransfers uses both. Hidden cards are boolean flags in a separate
 * preferences file, keyed by scope, transfer id and whether the card is the settled result or the
 * original.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 把原生聊天记录保管到本应用私有目录。 */
public final class NativeChatLocalArchive {
    private NativeChatLocalArchive() {}

    /**
     * getDeclaredField looks only at the receiver's own runtime class, so a field inherited from a
     * superclass throws NoSuchFieldException here.
     */
    private static Object get(Object receiver, String name) throws Exception {
        Field field = receiver.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(receiver);
    }

    private static void set(Object receiver, String name, Object value) throws Exception {
        Field field = receiver.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(receiver, value);
    }

    private static Context context(Object receiver) throws Exception {
        return (Context) get(receiver, "context");
    }

    /**
     * Calls the static scopedKey with the receiver and true; a null result means no account scope,
     * which every caller treats as nothing to load or hide.
     */
    private static String scope(Object receiver) throws Exception {
        Method method = NativeChatHistoryCache.class.getDeclaredMethod("scopedKey", Object.class, boolean.class);
        method.setAccessible(true);
        return (String) method.invoke(null, receiver, true);
    }

    private static AtomicFile file(Object receiver, String key) throws Exception {
        // Only "h_" plus 64 lowercase hex characters, optionally prefixed by "transfers_", is
        // accepted, so a key can never carry path separators into the file name.
        if (key == null || !key.matches("(?:transfers_)?h_[a-f0-9]{64}")) {
            throw new IllegalArgumentException("No private scope");
        }
        File directory = new File(context(receiver).getFilesDir(), "chat-local-archive-v1");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create private archive");
        }
        // AtomicFile keeps a backup during writes, so an interrupted write leaves the previous
        // contents readable.
        return new AtomicFile(new File(directory, key + ".json"));
    }

    /** 返回私有档案内容；若仍从旧偏好读到数据，会立即迁入私有档案并清理旧键。 */
    public static synchronized String read(Object receiver, String key,
            SharedPreferences migrationBackend) throws Exception {
        AtomicFile file = file(receiver, key);
        try {
            return new String(file.readFully(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException noArchive) {
            String legacy = migrationBackend == null ? null : migrationBackend.getString(key, null);
            if (legacy != null) {
                // Parsing works as validation: malformed legacy data throws here, before anything
                // is written or the old key removed.
                new JSONArray(legacy);
                write(receiver, key, legacy);
                // The old key and its "t_" companion are removed only after the archive write
                // succeeded; commit runs synchronously.
                migrationBackend.edit().remove(key).remove("t_" + key).commit();
            }
            return legacy;
        }
    }

    public static synchronized void write(Object receiver, String key, String json) throws Exception {
        AtomicFile file = file(receiver, key);
        try {
            // Identical content returns early, so an unchanged list causes no disk write.
            if (json.equals(new String(file.readFully(), StandardCharsets.UTF_8))) return;
        } catch (FileNotFoundException first) {
            // 首次写入没有旧档案，按空内容继续即可。
        }
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(json.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception writeError) {
            // failWrite drops the partial output and keeps the previous file, then the error is
            // rethrown.
            if (output != null) file.failWrite(output);
            throw writeError;
        }
    }

    private static String transferKey(JSONObject row) {
        return row.optString("id", "");
    }

    /** 合并传入的转账和本机保存的转账记录，并写回本机档案。 */
    public static JSONArray prepareTransfers(Object receiver, JSONArray server) {
        try {
            String scope = scope(receiver);
            if (scope == null) return server;
            // A null backend means transfers never migrate from preferences.
            String local = read(receiver, "transfers_" + scope, null);
            LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
            // Local rows go in first, then server rows with the same id replace them while the key
            // keeps its first position: local [A1,B1] plus server [B2,C2] gives [A1,B2,C2].
            if (local != null) {
                JSONArray rows = new JSONArray(local);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row != null) merged.put(transferKey(row), row);
                }
            }
            if (server != null) {
                for (int i = 0; i < server.length(); i++) {
                    JSONObject row = server.optJSONObject(i);
                    // Server rows without an id are dropped; local ones share the empty key and
                    // collapse to one entry.
                    if (row != null && !transferKey(row).isEmpty()) merged.put(transferKey(row), row);
                }
            }
            JSONArray result = new JSONArray();
            for (JSONObject row : merged.values()) result.put(row);
            write(receiver, "transfers_" + scope, result.toString());
            return result;
        } catch (Exception ignored) {
            return server == null ? new JSONArray() : server;
        }
    }

    public static void restoreTransfers(Object receiver) {
        try {
            set(receiver, "latestTransfers", prepareTransfers(receiver, (JSONArray) get(receiver, "latestTransfers")));
        } catch (Exception ignored) {
        }
    }

    private static String transferEventKey(JSONObject event) {
        // One transfer can show as two cards, so each is hidden separately: id "42" with
        // _transfer_result true gives "42:settled".
        return transferKey(event) + (event.optBoolean("_transfer_result") ? ":settled" : ":original");
    }

    private static android.content.SharedPreferences transferDeletions(Object receiver) throws Exception {
        return context(receiver).getSharedPreferences("native_transfer_display_deletions_v1", Context.MODE_PRIVATE);
    }

    public static boolean hidden(Object receiver, JSONObject event) {
        try {
            String scope = scope(receiver);
            // No scope or any error yields false, so cards are shown by default.
            return scope != null && transferDeletions(receiver).getBoolean(scope + ":" + transferEventKey(event), false);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void bindTransfer(Object receiver, JSONObject event, View view) {
        if (hidden(receiver, event)) {
            view.setVisibility(View.GONE);
            return;
        }
        // The listener goes on the card and every descendant, so a long press anywhere opens the
        // dialog; it reports the press as consumed only if the dialog was shown.
        bind(view, ignoredView -> {
            try {
                Context context = context(receiver);
                new AlertDialog.Builder(context)
                        .setTitle("删除转账聊天记录")
                        .setMessage("仅删除此设备上的这张聊天卡片，不会撤销转账、改变余额或删除资金流水。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", (dialog, which) -> {
                            try {
                                String scope = scope(receiver);
                                // A card without an id is refused because its flag would match
                                // every other id-less card; a false commit also counts as failure
                                // so the toast reports it.
                                if (scope == null || transferKey(event).isEmpty() || !transferDeletions(receiver)
                                        .edit().putBoolean(scope + ":" + transferEventKey(event), true).commit()) {
                                    throw new IOException("Not saved");
                                }
                                view.setVisibility(View.GONE);
                                // Re-rendering the receiver's timeline applies the new flag to the
                                // rest of the list.
                                Method renderTimeline = receiver.getClass().getDeclaredMethod("renderTimeline");
                                renderTimeline.setAccessible(true);
                                renderTimeline.invoke(receiver);
                                Toast.makeText(context, "聊天卡片已删除，余额和流水不受影响", Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {
                                Toast.makeText(context, "本机删除未保存，请重试", Toast.LENGTH_LONG).show();
                            }
                        })
                        .show();
                return true;
            } catch (Exception ignored) { return false; }
        });
    }

    private static void bind(View view, View.OnLongClickListener listener) {
        view.setLongClickable(true);
        view.setOnLongClickListener(listener);
        // Recursion reaches children of nested groups at every depth.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) bind(group.getChildAt(i), listener);
        }
    }
}
