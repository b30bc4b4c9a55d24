/*
 * Keeps a per-account, per-pin snapshot of the moments list and decides when a list view must be
 * rebuilt. A server response first passes through payload, which accepts it only if it succeeded,
 * carries no error key and no false ok or success flag, and every item has a non-blank id. refresh
 * then writes the array to private SharedPreferences, and items reads it back. needsRender stores,
 * per LinearLayout, a fingerprint of the import session and a key-order-independent form of the
 * items, so an unchanged list only retries its images. loading and unavailable clear that
 * fingerprint, so the next needsRender for that list returns true.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileMomentsFeed {
    /**
     * Limit on the serialized array's length in chars (4 * 1024 * 1024). A larger array is still
     * returned by refresh but is not persisted.
     */
    private static final int MAX_SNAPSHOT = 4_194_304;
    /**
     * Last render fingerprint per list view. Weak keys let a detached list be collected without an
     * explicit remove.
     */
    private static final WeakHashMap<LinearLayout, String> RENDERS = new WeakHashMap<>();

    private static SharedPreferences cache(Context context) {
        return context.getSharedPreferences("native_moments_snapshot_v3", Context.MODE_PRIVATE);
    }

    private static String key(Context context, NativeApiClient api, String pin) {
        MobilePluginUi.Identity identity = new MobilePluginUi.Identity(context, api);
        // An empty storage id means there is no usable identity. Callers treat the empty key as
        // "do not read or write the cache".
        if (identity.storage.isEmpty()) return "";
        // A null or empty pin shares the "home" slot. Any other pin goes into the key only as its
        // digest.
        return identity.storage + ":" + (pin == null || pin.isEmpty()
                ? "home" : MobilePluginUi.digest(pin));
    }

    static JSONArray items(Context context, NativeApiClient api, String pin) {
        String storage = key(context, api, pin);
        if (storage.isEmpty()) return null;
        String cached = cache(context).getString(storage, null);
        if (cached == null) return null;
        // A corrupt snapshot is treated the same as an absent one.
        try { return new JSONArray(cached); } catch (JSONException ignored) { return null; }
    }

    static JSONArray payload(NativeApiClient.Response response) {
        JSONArray items = null;
        if (response != null && response.isSuccessful() && response.data != null
                && !response.data.has("error")
                && !Boolean.FALSE.equals(response.data.opt("ok"))
                && !Boolean.FALSE.equals(response.data.opt("success"))) {
            items = response.data.optJSONArray("moments");
        }
        if (items == null) return null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // One item without a usable id rejects the whole payload, so a partial list never
            // replaces the snapshot. The isNull check catches an explicit JSON null, which
            // optString would turn into the text "null".
            if (item == null || item.isNull("id") || item.optString("id", "").trim().isEmpty()) {
                return null;
            }
        }
        return items;
    }

    static JSONArray refresh(
            Context context,
            NativeApiClient api,
            String pin,
            NativeApiClient.Response response
    ) {
        JSONArray items = payload(response);
        if (items == null) return null;
        String storage = key(context, api, pin);
        String value = items.toString();
        if (!storage.isEmpty() && value.length() <= MAX_SNAPSHOT) {
            SharedPreferences preferences = cache(context);
            // Skips the write when the stored text is already identical.
            if (!value.equals(preferences.getString(storage, null))) {
                preferences.edit().putString(storage, value).apply();
            }
        }
        return items;
    }

    static boolean needsRender(
            LinearLayout list,
            NativeApiClient api,
            String pin,
            JSONArray items
    ) {
        // The session is part of the digest, so a changed import session forces a rebuild even
        // when the items are equal.
        String key = key(list.getContext(), api, pin) + ":"
                + MobilePluginUi.digest(api.personaImportSession()
                + canonical(items));
        // A list with no children is always rebuilt, even if its fingerprint matches.
        if (list.getChildCount() != 0 && key.equals(RENDERS.get(list))) {
            MobileMomentsMedia.retryMissing(list);
            return false;
        }
        // The fingerprint is recorded before the caller renders, so returning true obliges the
        // caller to fill the list.
        RENDERS.put(list, key);
        return true;
    }

    /**
     * Serializes arrays in order and objects with sorted keys, so member order does not change the
     * fingerprint. For example, {"b":1,"a":2} becomes {"a":2,"b":1,} with the trailing comma kept.
     */
    private static String canonical(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                builder.append(canonical(array.opt(i))).append(',');
            }
            return builder.append(']').toString();
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> names = new ArrayList<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) names.add(keys.next());
            Collections.sort(names);
            StringBuilder builder = new StringBuilder("{");
            for (String name : names) {
                builder.append(JSONObject.quote(name)).append(':')
                        .append(canonical(object.opt(name))).append(',');
            }
            return builder.append('}').toString();
        }
        // Strings are quoted so that the string "1" and the number 1 serialize differently. Other
        // values, including null, use String.valueOf.
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    static void loading(LinearLayout list) {
        list.removeAllViews();
        // Forgetting the fingerprint makes the next needsRender rebuild over the placeholders.
        RENDERS.remove(list);
        MobilePluginUi ui = new MobilePluginUi(list.getContext());
        TextView text = ui.label("正在读取朋友圈", 14, false);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(list, text, 8);
        for (int index = 0; index < 2; index++) {
            LinearLayout card = ui.padded(14);
            card.setBackground(ui.panel(14));
            // Hides the skeleton bars from accessibility; the polite live-region label announces
            // the loading state instead.
            card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            for (int line = 0; line < 3; line++) {
                View bar = new View(list.getContext());
                bar.setBackgroundColor(MobilePluginUi.mix(ui.card, ui.ink, 0.09));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ui.dp(line == 0 ? 112 : line == 2 ? 148 : 210),
                        ui.dp(line == 0 ? 16 : 11));
                params.topMargin = ui.dp(line == 0 ? 0 : 8);
                card.addView(bar, params);
            }
            ui.add(list, card, 12);
        }
    }

    static void unavailable(LinearLayout list, Runnable retry) {
        // Clearing the fingerprint means a retry always rebuilds the list, even with a cached
        // snapshot.
        RENDERS.remove(list);
        MobilePluginUi ui = new MobilePluginUi(list.getContext());
        LinearLayout card = ui.padded(16);
        card.setBackground(ui.panel(16));
        ui.add(card, ui.label("暂时无法读取朋友圈", 16, true), 0);
        ui.add(card, ui.label("连接恢复后可重试。", 14, false), 6);
        ui.add(card, ui.button("重新加载", 0, retry), 10);
        list.removeAllViews();
        ui.add(list, card, 12);
    }
}
