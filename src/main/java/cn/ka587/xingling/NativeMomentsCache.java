/*
 * Stores the moments list as a JSON array string in private SharedPreferences, under a key per
 * active user id taken from NativeChatBackground. items reads and parses the list, save writes it,
 * and updateMoment and removeMoment read, modify and save through those two. When the user id is
 * empty or "unresolved", reads return an empty array and writes are dropped.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMomentsCache {
    private static final String PREFS = "native_moments_cache_v1";
    /**
     * Character cap applied on both read and write: an oversized stored value reads as empty, and
     * an oversized list is not saved.
     */
    private static final int MAX_JSON_CHARS = 4 * 1024 * 1024;

    private NativeMomentsCache() {
    }

    static JSONArray items(Context context) {
        String uid = NativeChatBackground.activeUserId(context);
        if (uid.isEmpty() || "unresolved".equals(uid)) return new JSONArray();
        String raw = preferences(context).getString("items:" + uid, "");
        if (raw == null || raw.isEmpty() || raw.length() > MAX_JSON_CHARS) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    static void save(Context context, JSONArray items) {
        String uid = NativeChatBackground.activeUserId(context);
        if (uid.isEmpty() || "unresolved".equals(uid)) return;
        String raw = items == null ? "[]" : items.toString();
        if (raw.length() > MAX_JSON_CHARS) return;
        preferences(context).edit().putString("items:" + uid, raw).apply();
    }

    /**
     * Replaces only the first entry whose trimmed id matches, storing a copy made by reparsing the
     * moment's JSON text so later changes to the argument do not reach the cache. An unknown id
     * adds nothing.
     */
    static void updateMoment(Context context, JSONObject moment) {
        if (moment == null) return;
        String id = moment.optString("id", "").trim();
        if (id.isEmpty()) return;
        JSONArray items = items(context);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || !id.equals(item.optString("id", "").trim())) continue;
            try {
                items.put(index, new JSONObject(moment.toString()));
                save(context, items);
            } catch (Exception ignored) {
            }
            return;
        }
    }

    /**
     * Drops every entry with the id. Null or non-object entries are dropped from the rebuilt list
     * too, but the list is only saved when a match was removed.
     */
    static void removeMoment(Context context, String momentId) {
        String id = momentId == null ? "" : momentId.trim();
        if (id.isEmpty()) return;
        JSONArray items = items(context);
        JSONArray filtered = new JSONArray();
        boolean removed = false;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && id.equals(item.optString("id", "").trim())) {
                removed = true;
                continue;
            }
            if (item != null) filtered.put(item);
        }
        if (removed) save(context, filtered);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
