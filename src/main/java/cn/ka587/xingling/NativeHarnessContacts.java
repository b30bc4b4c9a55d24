/*
 * Resolves which paired computer the direct contacts page should open, then opens that page, a
 * chooser dialog, or the computer bridge screen. `resolve` records an `Attempt` for the tapped
 * view in `PENDING` and disables the view. It then fetches the device list asynchronously. Every
 * later step, including the list callback, an item click and the dialog's dismiss listener, checks
 * that same `Attempt` before acting. `cancel` removes the entry, re-enables the view and closes
 * any chooser, so each path out of a request goes through it exactly once.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeHarnessContacts {
    /**
     * A device id must be exactly 32 characters of 0-9 or a-f; uppercase hex fails the match.
     */
    private static final Pattern DEVICE = Pattern.compile("[0-9a-f]{32}");
    /**
     * Holds at most one in-flight lookup per owner view. Weak keys let an entry go once the view
     * is garbage collected, and the `Attempt` instance identifies which request is current.
     */
    private static final WeakHashMap<View, Attempt> PENDING = new WeakHashMap<>();

    private NativeHarnessContacts() {}

    static boolean validDevice(String value) {
        return value != null && DEVICE.matcher(value).matches();
    }

    static boolean validQuery(String value) {
        // A null query is accepted as no filter. Otherwise the whole string must be computer= plus
        // a valid id, so any extra parameter fails.
        return value == null
                || value.startsWith("computer=") && validDevice(value.substring("computer=".length()));
    }

    static String target(NativeApiClient api, String device) {
        return api != null && validDevice(device)
                ? api.absolute("/assistant/app?computer=" + device)
                : null;
    }

    /** 取消仍排队的直连联系人请求，避免迟到结果打开窗口或 Toast。 */
    static void cancel(View owner) {
        // The entry is removed before the dialog is dismissed, so the dismiss listener finds no
        // matching attempt and does not call back into `cancel`.
        Attempt pending = PENDING.remove(owner);
        if (pending == null) return;
        owner.setEnabled(true);
        if (pending.chooser != null) pending.chooser.dismiss();
    }

    private static boolean active(Activity activity, View owner) {
        return !activity.isDestroyed() && !activity.isFinishing()
                && owner.isAttachedToWindow() && owner.isShown();
    }

    static void resolve(Activity activity, View owner, NativeApiClient api) {
        // A repeat tap while a request is queued is ignored; the owner stays disabled until
        // `cancel` re-enables it.
        if (!active(activity, owner) || PENDING.containsKey(owner)) return;
        Attempt attempt = new Attempt();
        PENDING.put(owner, attempt);
        owner.setEnabled(false);
        api.get("/api/assistant/devices", response -> {
            // A response that arrives after its attempt was cancelled or replaced is dropped by
            // identity comparison.
            if (PENDING.get(owner) != attempt) return;
            if (!active(activity, owner) || !owner.hasWindowFocus()
                    || response != null && response.authenticationRequired) {
                cancel(owner);
                return;
            }
            LinkedHashMap<String, String> devices = new LinkedHashMap<>();
            boolean loaded = response != null && response.isSuccessful() && response.data != null;
            if (loaded) {
                JSONArray rows = response.data.optJSONArray("devices");
                if (rows != null) {
                    for (int index = 0; index < rows.length(); index++) {
                        JSONObject row = rows.optJSONObject(index);
                        // Only online, ready computers with personal chat that are not paused are
                        // offered. `ready`, `personal_chat` and `paused` must be JSON booleans, so
                        // a string "true" does not count.
                        if (row == null
                                || !"computer".equals(row.optString("kind"))
                                || !"online".equals(row.optString("status"))
                                || !Boolean.TRUE.equals(row.opt("ready"))
                                || !Boolean.TRUE.equals(row.opt("personal_chat"))
                                || Boolean.TRUE.equals(row.opt("paused"))) continue;
                        String id = row.optString("id");
                        if (!validDevice(id)) continue;
                        // A null, missing or blank name falls back to 电脑. `putIfAbsent` keeps the
                        // first row for a repeated id, and insertion order keeps dialog positions
                        // aligned with `order` below.
                        String name = row.isNull("name") ? "电脑" : row.optString("name", "电脑").trim();
                        devices.putIfAbsent(id, name.isEmpty() ? "电脑" : name);
                    }
                }
            }
            if (devices.isEmpty()) {
                cancel(owner);
                NativeComputerBridge.show(activity, api);
                // The toast appears only when the request failed or returned no data, not when it
                // loaded but every row was filtered out.
                if (!loaded) {
                    Toast.makeText(activity, "直连暂不可用，请在「我的电脑」检查连接",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (devices.size() == 1) {
                cancel(owner);
                NativeMainConversation.openContactsPage(activity, owner, devices.keySet().iterator().next());
            } else {
                ArrayList<String> order = new ArrayList<>(devices.keySet());
                attempt.chooser = new AlertDialog.Builder(activity)
                        .setTitle("选择直连电脑")
                        .setItems(devices.values().toArray(new String[0]), (dialog, which) -> {
                            if (PENDING.get(owner) != attempt || !active(activity, owner)) return;
                            cancel(owner);
                            NativeMainConversation.openContactsPage(
                                    activity, owner, order.get(which));
                        })
                        .setNegativeButton("取消", null)
                        .create();
                // This covers back, outside touches and the negative button. After an item click,
                // `cancel` has already removed the entry, so this listener does nothing.
                attempt.chooser.setOnDismissListener(dialog -> {
                    if (PENDING.get(owner) == attempt) cancel(owner);
                });
                attempt.chooser.show();
            }
        });
    }

    private static final class Attempt {
        AlertDialog chooser;
    }
}
