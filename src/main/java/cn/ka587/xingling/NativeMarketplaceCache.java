/*
 * Keeps one JSON array of marketplace items for each active user in private shared preferences,
 * under the key "items:" plus the user id. Reads and writes both do nothing when the user id is
 * empty or "unresolved", and both refuse JSON text longer than 4 × 1024 × 1024 = 4,194,304
 * characters.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/** Per-user cache of marketplace items kept in shared preferences. */
final class NativeMarketplaceCache {
	private static final String PREFS = "native_marketplace_cache_v1";
	private static final int MAX_JSON_CHARS = 4 * 1024 * 1024;

	private NativeMarketplaceCache() {
	}

	/**
	 * Every failure path returns a new empty array rather than null: no usable user, no stored
	 * text, text over the cap, or text that does not parse as a JSON array.
	 */
	static JSONArray items(Context context) {
		String user = NativeChatBackground.activeUserId(context);
		if (user.isEmpty() || "unresolved".equals(user)) return new JSONArray();
		String raw = preferences(context).getString("items:" + user, "");
		if (raw == null || raw.isEmpty() || raw.length() > MAX_JSON_CHARS) return new JSONArray();
		try {
			return new JSONArray(raw);
		} catch (Exception ignored) {
			return new JSONArray();
		}
	}

	static void save(Context context, JSONArray items) {
		String user = NativeChatBackground.activeUserId(context);
		if (user.isEmpty() || "unresolved".equals(user)) return;
		// A null array is stored as "[]". An array whose text is over the cap is not written at
		// all, so the previously saved value for that user stays in place.
		String raw = items == null ? "[]" : items.toString();
		if (raw.length() > MAX_JSON_CHARS) return;
		preferences(context).edit().putString("items:" + user, raw).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
