/*
 * Lets the signed-in user manage remote MCP server configurations stored under the custom-mcp
 * endpoint: list them, add or edit a link and key, import one from a JSON file, test a connection,
 * remove it, and read one tool once. open builds the dialog and calls list, which fetches the
 * plugins and a CSRF token. Each plugin button leads to detail, and from there to editor, the test
 * and remove posts, or tools and then confirmRead. Every write goes through post, which attaches
 * the token and sets busy. A shared generation counter makes late replies, including the
 * background file read in onDocument, return without touching views.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileCustomMcp {
    /**
     * Request code passed to startActivityForResult in pick; the result comes back through
     * onDocument.
     */
    static final int PICK_CONFIG = 24305;
    private static final String ROOT = "/api/account/custom-mcp";
    /**
     * Holds the instance waiting for a file pick, keyed by its activity; pick refuses while the
     * activity already has an entry, so each activity has at most one pending pick.
     */
    private static final WeakHashMap<Activity, MobileCustomMcp> PICKS = new WeakHashMap<>();
    /**
     * Single background thread, so file reads run one at a time and off the UI thread.
     */
    private static final ExecutorService FILES = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final NativeApiClient api;
    private final MobilePluginUi ui;
    private final MobilePluginUi.Identity owner;
    private AlertDialog window;
    private LinearLayout body;
    private TextView status;
    private Button add;
    private Button importFile;
    /**
     * An empty token means the list has not loaded; editor and post do nothing while it is empty.
     */
    private String csrf = "";
    /**
     * True while a post is in flight; list resets it, so a dropped stale reply cannot leave the
     * dialog stuck.
     */
    private boolean busy;
    /**
     * Bumped by each list and by dismissal; callbacks compare the value they captured against it
     * to detect that they are stale.
     */
    private int generation;

    MobileCustomMcp(Activity activity, NativeApiClient api) {
        this.activity = activity;
        this.api = api;
        ui = new MobilePluginUi(activity);
        owner = new MobilePluginUi.Identity(activity, api);
    }

    void open() {
        if (!MobilePluginUi.alive(activity)) return;
        body = ui.padded(16);
        window = ui.dialog("自定义 MCP 插件").setView(ui.scroll(body))
                .setNegativeButton("关闭", null).create();
        // Dismissal invalidates pending callbacks and removes the pick entry only if this instance
        // owns it.
        window.setOnDismissListener(ignored -> {
            generation++;
            if (PICKS.get(activity) == this) PICKS.remove(activity);
        });
        window.show();
        ui.shown(window);
        list();
    }

    /**
     * Every action and callback checks this, so nothing runs after the dialog closes, the activity
     * dies, or the Identity captured at construction stops being current.
     */
    private boolean live() {
        return window != null && window.isShowing()
                && MobilePluginUi.alive(activity) && owner.current(activity, api);
    }

    /**
     * Rebuilds the dialog content from scratch; both buttons stay disabled until list receives a
     * token.
     */
    private void header() {
        body.removeAllViews();
        ui.add(body, ui.label("添加远程 HTTPS MCP，或从手机导入 JSON 配置。连接测试只读取工具清单，不授予手机权限。", 14, false), 0);
        status = ui.label("正在读取插件配置。", 13, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(body, status, 9);
        add = ui.button("填写链接与密钥", 4, () -> editor(null, null));
        add.setEnabled(false);
        ui.add(body, add, 10);
        importFile = ui.button("导入 MCP 配置", 4, this::pick);
        importFile.setEnabled(false);
        ui.add(body, importFile, 8);
    }

    private void list() {
        // Taking a new generation first discards replies from earlier loads and from posts still
        // in flight.
        int loadGeneration = ++generation;
        busy = false;
        csrf = "";
        header();
        if (!live()) { status.setText("请先登录，再添加插件。"); return; }
        api.get(ROOT, response -> {
            if (!live() || loadGeneration != generation) return;
            JSONObject data = ok(response);
            JSONArray plugins = data == null ? null : data.optJSONArray("plugins");
            // Both the plugins array and a non-empty token are required. A reply whose data
            // carries "error" gets the account or site message; a null, failed or empty reply gets
            // the temporary one.
            if (plugins == null || data.optString("csrf_token", "").isEmpty()) {
                status.setText(response != null && response.data != null && response.data.has("error")
                        ? "当前账号或站点无法使用自定义 MCP。" : "暂时无法读取插件配置。");
                ui.add(body, ui.button("重试", 0, this::list), 10);
                return;
            }
            csrf = data.optString("csrf_token");
            add.setEnabled(true);
            importFile.setEnabled(true);
            status.setText(plugins.length() == 0 ? "还没有添加插件。" : "已添加的插件");
            for (int index = 0; index < plugins.length(); index++) {
                JSONObject plugin = plugins.optJSONObject(index);
                // Entries without a 32-character lowercase hex id are skipped, because the id is
                // placed directly into request paths.
                if (plugin == null || !validId(plugin.optString("id"))) continue;
                ui.add(body, ui.button(serverName(plugin) + " · " + report(plugin),
                        4, () -> detail(plugin)), 8);
            }
        });
    }

    /**
     * Returns the data only for a non-null, successful response that has data and no "error" key;
     * otherwise null.
     */
    private static JSONObject ok(NativeApiClient.Response response) {
        return response == null || !response.isSuccessful() || response.data == null
                || response.data.has("error") ? null : response.data;
    }

    private static boolean validId(String value) {
        return value.matches("[a-f0-9]{32}");
    }

    private static String serverName(JSONObject plugin) {
        return plugin.optString("name", "远程服务器");
    }

    /**
     * Example: {"code":"ready","tool_count":3} gives the passed text with 3 tools, and a negative
     * count shows as 0. A missing report counts as untested; any other code, including an empty
     * one, reads as failed.
     */
    private static String report(JSONObject plugin) {
        JSONObject report = plugin.optJSONObject("report");
        String code = report == null ? "untested" : report.optString("code");
        if ("ready".equals(code)) return "连接通过，发现 " + Math.max(0, report.optInt("tool_count", 0)) + " 项工具";
        if ("checking".equals(code)) return "检查中";
        return "untested".equals(code) ? "尚未测试" : "连接未通过";
    }

    /**
     * Opens a second dialog for one plugin; its buttons share the diagnostic view for progress and
     * results.
     */
    private void detail(JSONObject plugin) {
        if (!live() || busy) return;
        LinearLayout layout = ui.padded(16);
        ui.add(layout, ui.label(plugin.optString("url"), 14, false), 0);
        TextView diagnostic = ui.label(report(plugin), 14, true);
        ui.add(layout, diagnostic, 10);
        diagnostic.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(layout, ui.label("连接测试只读取清单。手动读取不会传送聊天内容或手机数据。", 13, false), 5);
        AlertDialog dialog = ui.dialog(serverName(plugin)).setView(ui.scroll(layout))
                .setNegativeButton("返回", null).create();
        ui.add(layout, ui.button("修改链接与密钥", 0, () -> {
            if (busy) return;
            // The detail dialog is closed before the editor opens, so only one of them is on
            // screen.
            dialog.dismiss();
            editor(plugin, null);
        }), 10);
        ui.add(layout, ui.button("测试连接", 0, () -> {
            if (!live() || busy) return;
            // The returned report is copied into the same JSONObject that the list button
            // captured, so reopening the detail shows the latest result without reloading.
            post("/plugins/" + plugin.optString("id") + "/test", new JSONObject(), response -> {
                JSONObject data = ok(response);
                JSONObject updated = data == null ? null : data.optJSONObject("plugin");
                if (dialog.isShowing()) {
                    diagnostic.setText(updated == null ? "连接测试未完成，请稍后重试。" : report(updated));
                    if (updated != null) {
                        try { plugin.put("report", updated.optJSONObject("report")); }
                        catch (JSONException ignored) { }
                    }
                }
            });
            diagnostic.setText("正在测试连接。");
        }), 8);
        ui.add(layout, ui.button("查看可手动读取的工具", 0,
                () -> tools(plugin, dialog, diagnostic)), 8);
        ui.add(layout, ui.button("移除插件", 0, () -> {
            if (!live() || busy) return;
            AlertDialog confirm = ui.dialog("移除插件")
                    .setMessage("此账号将不再保存这条 MCP 配置。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("移除", (ignored, which) ->
                            post("/plugins/" + plugin.optString("id") + "/remove", new JSONObject(), response -> {
                                JSONObject data = ok(response);
                                // Success requires "ok" to be true; the list is then reloaded,
                                // which also takes a new generation.
                                if (data != null && data.optBoolean("ok")) { dialog.dismiss(); list(); }
                                else if (dialog.isShowing()) diagnostic.setText("未能移除，请稍后重试。");
                            })).create();
            confirm.show();
            ui.shown(confirm);
        }), 8);
        dialog.show();
        ui.shown(dialog);
    }

    private static String actions(JSONObject plugin) {
        return "/plugins/" + plugin.optString("id");
    }

    /**
     * Fetches the tools the server offers for a one-time read, then lets the user pick one.
     */
    private void tools(JSONObject plugin, AlertDialog parent, TextView diagnostic) {
        if (!live() || busy || !parent.isShowing()) return;
        diagnostic.setText("正在读取工具清单。");
        post(actions(plugin) + "/mobile-tools", new JSONObject(), response -> {
            if (!parent.isShowing()) return;
            JSONObject data = ok(response);
            JSONArray tools = data == null ? null : data.optJSONArray("tools");
            // A missing revision becomes -1, and any negative value is treated as a failed fetch.
            long revision = data == null ? -1L : data.optLong("revision", -1L);
            if (tools == null || revision < 0L) {
                diagnostic.setText("暂时无法读取工具清单。请先测试连接，再重试。");
                return;
            }
            ArrayList<String> names = new ArrayList<>();
            // Only the first 20 entries are examined, keeping non-duplicate strings that match the
            // name pattern. Example: ["a","a",5,"b c"] yields just ["a"].
            for (int index = 0; index < Math.min(tools.length(), 20); index++) {
                Object value = tools.opt(index);
                if (value instanceof String name && name.matches("[A-Za-z0-9_.-]{1,128}")
                        && !names.contains(value)) names.add(name);
            }
            if (names.isEmpty()) {
                diagnostic.setText("没有标为只读且不需要参数的工具，可继续保存和测试此配置。");
                return;
            }
            diagnostic.setText("找到 " + names.size() + " 项可手动读取的工具。");
            AlertDialog picker = ui.dialog("选择一次读取")
                    .setItems(names.toArray(new String[0]), (ignored, which) ->
                            confirmRead(plugin, parent, diagnostic, names.get(which), revision))
                    .setNegativeButton("取消", null).create();
            picker.show();
            ui.shown(picker);
        });
    }

    /**
     * Second confirmation that shows the URL and tool name; the revision from the listing is sent
     * back together with the chosen tool.
     */
    private void confirmRead(JSONObject plugin, AlertDialog parent, TextView diagnostic,
                             String tool, long revision) {
        if (!live() || busy || !parent.isShowing()) return;
        AlertDialog confirm = ui.dialog("确认读取远程工具")
                .setMessage(plugin.optString("url") + "\n\n工具：" + tool
                        + "\n\n只读标记由远程服务声明，星灵无法验证其行为。此次不会附带手机数据或聊天记录。仅在信任该服务时继续。")
                .setNegativeButton("取消", null)
                .setPositiveButton("读取一次", (ignored, which) -> {
                    // Checked again because the state may have changed while the confirmation was
                    // open.
                    if (!live() || busy || !parent.isShowing()) return;
                    JSONObject requestBody = new JSONObject();
                    try {
                        requestBody.put("tool", tool).put("revision", revision).put("confirmed", true);
                    } catch (JSONException error) { throw new AssertionError(error); }
                    diagnostic.setText("正在读取远程结果。");
                    post(actions(plugin) + "/mobile-read", requestBody, response -> {
                        if (!parent.isShowing()) return;
                        JSONObject data = ok(response);
                        Object value = data == null ? null : data.opt("text");
                        // A non-string or blank text is reported as failure, and the message asks
                        // the user to pick the tool again.
                        if (!(value instanceof String text) || text.trim().isEmpty()) {
                            diagnostic.setText("未取得文字结果。配置可能已改变，请重新选择工具后再试。");
                            return;
                        }
                        diagnostic.setText("读取已完成，结果未发送给角色。");
                        LinearLayout result = ui.padded(16);
                        ui.add(result, ui.label("以下文字来自远程服务，不会自动发送到聊天。",
                                13, false), 0);
                        TextView out = ui.label(text, 15, true);
                        // Replaces the typeface that ui.label applied, so the remote text shows in
                        // the default face.
                        out.setTypeface(Typeface.DEFAULT);
                        out.setTextIsSelectable(true);
                        ui.add(result, out, 12);
                        // The server's truncated flag only adds a note; the text itself is shown
                        // as received.
                        if (data.optBoolean("truncated"))
                            ui.add(result, ui.label("结果较长，仅显示前一部分。", 13, false), 8);
                        AlertDialog shown = ui.dialog("远程读取结果")
                                .setView(ui.scroll(result)).setPositiveButton("完成", null).create();
                        shown.show();
                        ui.shown(shown);
                    });
                }).create();
        confirm.show();
        ui.shown(confirm);
    }

    /**
     * Serves three modes: both arguments null to add, existing to edit, imported to confirm a file
     * import. It needs the token from list.
     */
    private void editor(JSONObject existing, MobileMcpProfile imported) {
        if (!live() || busy || csrf.isEmpty()) return;
        LinearLayout layout = ui.padded(16);
        if (imported != null) ui.add(layout, ui.label("已读取 " + imported.host + " 的配置。检查地址后确认导入；不会自动连接。", 14, false), 0);
        TextView urlLabel = ui.label("MCP 链接", 14, true);
        ui.add(layout, urlLabel, imported == null ? 0 : 10);
        EditText url = input(layout, urlLabel, "https://服务商/mcp", 1050, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        if (imported != null) url.setText(imported.url); else if (existing != null) url.setText(existing.optString("url"));
        TextView keyLabel = ui.label("密钥（选填）", 14, true);
        ui.add(layout, keyLabel, 12);
        EditText key = input(layout, keyLabel, "只填写令牌，不加 Bearer 前缀", 2048,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox keep = new CheckBox(activity);
        ui.style(keep);
        keep.setText("保留原密钥");
        // The checkbox is added and can be checked only when the existing plugin has a key, so
        // whenever keep.isChecked() is true, existing is non-null.
        if (existing != null && existing.optBoolean("has_key")) {
            keep.setChecked(true);
            key.setEnabled(false);
            ui.add(layout, keep, 4);
            keep.setOnCheckedChangeListener((view, checked) -> key.setEnabled(!checked));
        }
        // An imported key is never placed in the field; it is reused at save time only if the
        // field stays empty.
        if (imported != null && !imported.key.isEmpty())
            ui.add(layout, ui.label("配置包含密钥，默认不回显；填写新密钥可替换。", 13, false), 5);
        TextView error = ui.label("", 13, false);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(layout, error, 6);
        AlertDialog dialog = ui.dialog(imported == null ? "MCP 连接配置" : "确认导入 MCP")
                .setView(ui.scroll(layout)).setNegativeButton("取消", null)
                .setPositiveButton(imported == null ? "保存" : "导入", null).create();
        dialog.show();
        ui.shown(dialog);
        // Set after show so the window exists; it blocks screenshots while a key may be visible.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The positive button gets its own listener after show, which keeps the dialog open when
        // validation fails.
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setOnClickListener(ignored -> {
            if (!live() || busy) return;
            String address = url.getText().toString().trim();
            String secret = key.getText().toString();
            // A kept key only applies to an unchanged address; it is not carried over to a new
            // URL.
            if (keep.isChecked() && !address.equals(existing.optString("url"))) {
                url.setError("修改地址时，请重新填写密钥或选择不保留原密钥。");
                return;
            }
            // Example: an imported key with an empty field and an unchanged URL sends the imported
            // key. If the URL was edited, the save is refused instead.
            if (imported != null && secret.isEmpty() && !imported.key.isEmpty()) {
                if (!address.equals(imported.url)) {
                    url.setError("地址已变更，请重新填写密钥或重新导入。");
                    return;
                }
                secret = imported.key;
            }
            MobileMcpProfile validated;
            // Validation failures show the message from MobileMcpProfile.fields and leave the
            // dialog open.
            try { validated = MobileMcpProfile.fields(address, secret); }
            catch (IllegalArgumentException problem) { error.setText(problem.getMessage()); return; }
            JSONObject requestBody = new JSONObject();
            try {
                // The display name is the host, cut to its first 60 characters.
                requestBody.put("name", validated.host.length() > 60 ? validated.host.substring(0, 60) : validated.host)
                        .put("url", validated.url).put("api_key", validated.key);
                if (keep.isChecked()) requestBody.put("keep_key", true);
            } catch (JSONException problem) { throw new AssertionError(problem); }
            // Disabled until the reply arrives; it is re-enabled only on failure while the dialog
            // is still open.
            confirm.setEnabled(false);
            error.setText("正在保存配置。");
            // An empty suffix posts to the root path to create a plugin; otherwise the plugin's
            // edit path is used.
            post(existing == null ? "" : "/plugins/" + existing.optString("id") + "/edit", requestBody, response -> {
                JSONObject data = ok(response);
                boolean saved = data != null && data.optJSONObject("plugin") != null;
                if (dialog.isShowing()) {
                    if (saved) dialog.dismiss();
                    else { error.setText("配置未保存。请检查公开 HTTPS 地址或稍后重试。"); confirm.setEnabled(true); }
                }
                // The list reloads after a save even if the dialog was already dismissed.
                if (saved && live()) list();
            });
		});
	}

    /**
     * The label is linked to the field for accessibility, and state saving is turned off so typed
     * text such as the key is not kept in saved view state.
     */
    private EditText input(LinearLayout layout, TextView label, String hint, int limit, int type) {
        EditText input = new EditText(activity);
        input.setId(View.generateViewId());
        label.setLabelFor(input.getId());
        input.setHint(hint);
        input.setSingleLine(true);
        input.setInputType(type);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        input.setSaveEnabled(false);
        input.setTextColor(ui.ink);
        input.setHintTextColor(ui.muted);
        input.setMinHeight(ui.dp(48));
        input.setBackgroundTintList(ColorStateList.valueOf(ui.accent));
        ui.add(layout, input, 2);
        return input;
    }

    /**
     * Returns silently, without calling the callback, when the dialog is not live, a post is
     * pending, or there is no token. A reply from an older generation is dropped and busy stays
     * set until the next list.
     */
    private void post(String suffix, JSONObject payload,
                      NativeApiClient.JsonCallback callback) {
        if (!live() || busy || csrf.isEmpty()) return;
        // Adds the token to the caller's payload object itself.
        try { payload.put("_csrf", csrf); } catch (JSONException error) { throw new AssertionError(error); }
        busy = true;
        int operationGeneration = generation;
        api.post(ROOT + suffix, payload, response -> {
            if (!live() || operationGeneration != generation) return;
            busy = false;
            callback.onResult(response);
        });
    }

    /**
     * Launches the system document picker for JSON, plain text or binary files.
     */
    private void pick() {
        if (!live() || busy || PICKS.containsKey(activity)) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/json", "text/plain", "application/octet-stream"});
        try {
            // Registered before launching so onDocument can find this instance; the entry is
            // removed again if no picker exists.
            PICKS.put(activity, this);
            activity.startActivityForResult(intent, PICK_CONFIG);
        } catch (ActivityNotFoundException error) {
            PICKS.remove(activity);
            status.setText("此设备没有可用的系统文件选择器。");
        }
    }

    /**
     * Takes the picker result. The pick entry is removed first whatever the outcome, and only
     * content URIs with RESULT_OK for a live instance continue.
     */
    static void onDocument(Activity activity, int resultCode, Intent data) {
        MobileCustomMcp plugin = PICKS.remove(activity);
        Uri document = data == null ? null : data.getData();
        if (plugin == null || !plugin.live() || resultCode != Activity.RESULT_OK
                || document == null || !"content".equals(document.getScheme())) return;
        // Captured so a read that finishes after the dialog closes or the list reloads is ignored.
        int operationGeneration = plugin.generation;
        FILES.execute(() -> {
            MobileMcpProfile result = null;
            // Default message for I/O errors, oversize files and invalid UTF-8; only parse errors
            // replace it.
            String problem = "请选择体积不超过 12 KB 的 UTF-8 JSON 配置。";
            try (InputStream input = activity.getContentResolver().openInputStream(document)) {
                if (input == null) throw new IOException();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops once the total would exceed 12 KB. Example: 12,000 bytes read plus a
                    // 2,048-byte chunk is 14,048, over 12,288, so the read is aborted.
                    if (output.size() + read > 12 * 1024) throw new IOException();
                    output.write(buffer, 0, read);
                }
                // A fresh decoder reports malformed input by throwing, so invalid UTF-8 falls back
                // to the default message instead of being replaced silently.
                String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(output.toByteArray())).toString();
                result = MobileMcpProfile.imported(text);
            } catch (IllegalArgumentException unsupported) {
                problem = unsupported.getMessage();
            } catch (Exception ignored) { }
            MobileMcpProfile decoded = result;
            String message = problem;
            // Views may only be touched on the UI thread; there the generation check runs again
            // before the status is shown or the import editor opens.
            activity.runOnUiThread(() -> {
                if (!plugin.live() || operationGeneration != plugin.generation) return;
                if (decoded == null) plugin.status.setText(message);
                else plugin.editor(null, decoded);
            });
        });
    }
}
