/*
 * Adds the plugin entry buttons to a caller's layout, filtered by a search query, and routes
 * activity results back to the handlers that started them by request code. The web-search entry
 * opens a dialog that first reads the setting with a GET and then lets a switch post a change. The
 * switch only shows a value the server has confirmed, so it is flipped back until the reply
 * arrives. The load callback and the switch listener share two one-element flags, and every
 * network callback is dropped once the dialog is closed or the captured Identity no longer matches
 * the current account.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class MobilePluginEntries {
    static void attach(Activity activity, NativeApiClient api, LinearLayout root,
            String query, boolean noSearchMatch) {
        MobilePluginUi ui = new MobilePluginUi(activity);
        // When noSearchMatch is true, only the screen-share row can appear, and only if
        // MobileScreenShare.enabled says so; every row is still filtered by the query in row.
        if (!noSearchMatch) {
            row(ui, root, query, "\u5b9e\u65f6\u89c6\u9891\u901a\u8bdd\u914d\u7f6e", 1,
                    () -> NativeViduVideo.configure(activity));
            row(ui, root, query, "\u8054\u7f51\u641c\u7d22", 2, () -> search(activity, api));
            row(ui, root, query, "\u81ea\u5b9a\u4e49 MCP \u63d2\u4ef6", 4,
                    () -> new MobileCustomMcp(activity, api).open());
        }
        if (!noSearchMatch || MobileScreenShare.enabled(activity, api)) {
            row(ui, root, query, "\u5c4f\u5e55\u5171\u4eab", 3,
                    () -> MobileScreenShare.open(activity, api));
        }
    }

    private static void row(MobilePluginUi ui, LinearLayout root,
            String query, String title, int icon, Runnable action) {
        // A null or blank query shows every title; otherwise the match is a case-insensitive
        // substring test, e.g. " MCP " becomes "mcp" and matches a title containing "MCP".
        // Locale.ROOT keeps case mapping independent of the device language.
        String text = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (!text.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(text)) return;
        ui.add(root, ui.button(title, icon, action), 8);
    }

    /**
     * Returns true when one of the two request codes was consumed, and false so the caller can
     * route any other code elsewhere.
     */
    static boolean onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 24305) {
            MobileCustomMcp.onDocument(activity, resultCode, data);
            return true;
        }
        if (requestCode != 24306) return false;
        MobileScreenShare.onImage(activity, resultCode, data);
        return true;
    }

    /**
     * Yields null for a missing or failed response, null data, or data carrying an "error" key;
     * otherwise yields the "web_search" object, which is also null when that key is absent or not
     * an object.
     */
    private static JSONObject state(NativeApiClient.Response response) {
        return response == null || !response.isSuccessful() || response.data == null
                || response.data.has("error") ? null
                : response.data.optJSONObject("web_search");
    }

    private static void search(Activity activity, NativeApiClient api) {
        MobilePluginUi ui = new MobilePluginUi(activity);
        // Captured when the dialog opens, so later callbacks can detect a sign-out, an account
        // switch or a server change.
        MobilePluginUi.Identity identity = new MobilePluginUi.Identity(activity, api);
        LinearLayout root = ui.padded(16);
        ui.add(root, ui.label("\u5141\u8bb8\u89d2\u8272\u5728\u9700\u8981\u65f6\u641c\u7d22\u516c\u5f00\u7f51\u9875\u3002\u5173\u95ed\u540e\u4e0d\u5f71\u54cd\u666e\u901a\u804a\u5929\u3002", 14, false), 0);
        Switch toggle = new Switch(activity);
        ui.style(toggle);
        toggle.setText("\u5141\u8bb8\u8054\u7f51\u641c\u7d22");
        // Stay disabled until the plugin summary has been read.
        toggle.setEnabled(false);
        ui.add(root, toggle, 8);
        TextView status = ui.label("\u6b63\u5728\u8bfb\u53d6\u5f53\u524d\u8bbe\u7f6e\u3002", 14, false);
        // A polite live region makes screen readers announce each status text change.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(root, status, 8);
        AlertDialog dialog = ui.dialog("\u8054\u7f51\u641c\u7d22")
                .setView(ui.scroll(root)).setNegativeButton("\u5173\u95ed", null).create();
        // One-element arrays let the lambdas share mutable state: ignoring mutes the listener
        // during programmatic setChecked calls, and savedEnabled holds the last value the server
        // confirmed.
        boolean[] ignoring = {false};
        boolean[] savedEnabled = {false};
        Runnable load = () -> {
            if (!identity.current(activity, api)) {
                status.setText("请登录后再更改设置。");
                return;
            }
            api.get("/api/plugins/web-search", response -> {
                // Replies can arrive after the dialog closed or the account changed, and are
                // discarded then.
                if (!dialog.isShowing() || !identity.current(activity, api)) return;
                JSONObject search = state(response);
                // Only a real Boolean is accepted, so a missing key or a string such as "true"
                // leaves the switch disabled.
                if (search == null || !(search.opt("enabled") instanceof Boolean)) {
                    status.setText("\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u8bbe\u7f6e\u3002\u5173\u95ed\u540e\u53ef\u91cd\u8bd5\u3002");
                    return;
                }
                savedEnabled[0] = search.optBoolean("enabled");
                // The flag is raised around setChecked so the listener does not treat this update
                // as a user request.
                ignoring[0] = true;
                toggle.setChecked(savedEnabled[0]);
                ignoring[0] = false;
                boolean available = search.optBoolean("available", true);
                // An unavailable service still lets the user turn an enabled setting off:
                // available=false with enabled=true keeps the switch usable, while available=false
                // with enabled=false disables it.
                toggle.setEnabled(available || savedEnabled[0]);
                status.setText(!available ? "\u641c\u7d22\u670d\u52a1\u5f53\u524d\u4e0d\u53ef\u7528\u3002" :
                        savedEnabled[0] ? "\u5df2\u5f00\u542f" : "\u5df2\u5173\u95ed");
            });
        };
        toggle.setOnCheckedChangeListener((button, requested) -> {
            // Ignores programmatic changes, no-op requests equal to the saved value, a closed
            // dialog and a stale identity.
            if (ignoring[0] || requested == savedEnabled[0] || !dialog.isShowing()
                    || !identity.current(activity, api)) return;
            ignoring[0] = true;
            // The switch jumps back to the saved value and is disabled until the reply, which
            // blocks overlapping saves.
            toggle.setChecked(savedEnabled[0]);
            ignoring[0] = false;
            toggle.setEnabled(false);
            status.setText("\u6b63\u5728\u4fdd\u5b58\u8bbe\u7f6e\u3002");
            JSONObject body = new JSONObject();
            // Putting a boolean under a literal key does not throw here, so the checked exception
            // becomes an AssertionError.
            try { body.put("enabled", requested); } catch (JSONException error) { throw new AssertionError(error); }
            api.post("/api/plugins/web-search", body, response -> {
                if (!dialog.isShowing() || !identity.current(activity, api)) return;
                JSONObject search = state(response);
                // The change counts only when the reply echoes the requested Boolean, e.g.
                // requested true with reply enabled false keeps savedEnabled and shows the old
                // value.
                boolean saved = search != null && Boolean.valueOf(requested).equals(search.opt("enabled"));
                if (saved) savedEnabled[0] = requested;
                ignoring[0] = true;
                toggle.setChecked(savedEnabled[0]);
                ignoring[0] = false;
                // A failed reply (search null) leaves the switch enabled so the user can retry.
                toggle.setEnabled(search == null || search.optBoolean("available", true)
                        || savedEnabled[0]);
                status.setText(!saved ? "保存未完成，已保留原设置。" :
                        requested ? "已开启" : "已关闭");
            });
        });
        dialog.show();
        ui.shown(dialog);
        // shown needs the created dialog buttons, and load runs last because its callback discards
        // results while the dialog is not showing.
        load.run();
    }

}
