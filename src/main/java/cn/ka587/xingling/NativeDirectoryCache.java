/*
 * Keeps two JSON arrays, personas and conversations, in one private shared-preferences file under
 * keys of the form "<kind>:<userId>", so each signed-in account has its own copy. Reads fall back
 * to an empty array when no account is resolved, nothing is stored, the text is over the size cap
 * or it fails to parse. Writes are silently skipped in the first and oversize cases.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/** Per-account directory snapshot of personas and conversations kept in shared preferences. */
final class NativeDirectoryCache {
    private static final String PREFS = "native_directory_cache_v1";
    /**
     * Limit in characters (2,097,152), checked on both the read and write side.
     */
    private static final int MAX_JSON_CHARS = 2 * 1024 * 1024;

    private NativeDirectoryCache() {}

    static JSONArray personas(Context activity) {
        return read(activity, "personas");
    }

    static JSONArray conversations(Context activity) {
        return read(activity, "conversations");
    }

    static void savePersonas(Context activity, JSONArray personas) {
        write(activity, "personas", personas);
    }

    static void saveConversations(Context activity, JSONArray conversations) {
        write(activity, "conversations", conversations);
    }

    private static JSONArray read(Context activity, String kind) {
        String userId = NativeChatBackground.activeUserId(activity);
        // With no real account id there is no key to scope by, so the caller sees an empty
        // directory.
        if (userId.isEmpty() || "unresolved".equals(userId)) return new JSONArray();
        String stored = prefs(activity).getString(kind + ":" + userId, "");
        if (stored == null || stored.isEmpty() || stored.length() > MAX_JSON_CHARS) return new JSONArray();
        // Corrupt stored text degrades to an empty array instead of throwing into the caller.
        try { return new JSONArray(stored); } catch (Exception ignored) { return new JSONArray(); }
    }

    private static void write(Context activity, String kind, JSONArray value) {
        String userId = NativeChatBackground.activeUserId(activity);
        if (userId.isEmpty() || "unresolved".equals(userId)) return;
        // A null array is stored as "[]", so a later read returns an empty array rather than an
        // old value.
        String json = value == null ? "[]" : value.toString();
        if (json.length() > MAX_JSON_CHARS) return;
        // apply() updates the in-memory preferences at once and persists asynchronously.
        prefs(activity).edit().putString(kind + ":" + userId, json).apply();
    }

    private static SharedPreferences prefs(Context activity) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
