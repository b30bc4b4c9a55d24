/*
 * Builds an entry card that opens a panel for listing, adding, editing, testing, deleting and
 * importing the user's own MCP server profiles through the account API. Panel holds the state: the
 * profiles keyed by a 32-character hex id, a CSRF token, the desktop-import flag and a busy flag.
 * load() reads ROOT and rebuilds all of that, and every write goes through post(), which attaches
 * the token, marks the panel busy and usually calls load() again on success. Child sheets made by
 * makeSheet are tracked so that closing the main sheet closes them all and their write buttons can
 * be toggled together. syncSessionCookie is a separate static hook that copies a renewed session
 * cookie from GET responses of the two endpoints into the WebView cookie store.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static entry points; all per-open state lives in a new Panel, so each opening of the
 * entry card starts from empty state.
 */
final class NativeCustomMcp {
    /**
     * GET here lists profiles and POST here creates one; plugin, test, edit, remove and import
     * paths are built under it, e.g. ROOT + "/plugins/<id>/test".
     */
    private static final String ROOT = "/api/account/custom-mcp";
    /**
     * Only used by syncSessionCookie as the second path whose responses may renew the session
     * cookie.
     */
    private static final String COMPUTERS = "/api/account/computers";

    /**
     * Appends a collapsed summary card to content with a 10dp bottom margin; tapping it opens the
     * Panel.
     */
    static void attach(Activity activity, NativeApiClient api, LinearLayout content) {
        NativeCustomMcpUi ui = new NativeCustomMcpUi(activity);
        NativeCustomMcpMotion.GlassCard card = new NativeCustomMcpMotion.GlassCard(ui, false);
        card.setPadding(ui.dp(13), ui.dp(12), ui.dp(13), ui.dp(12));
        LinearLayout head = ui.row();
        head.addView(ui.stamp(1, 38), new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)));
        LinearLayout copy = ui.column();
        ui.append(copy, ui.text("自定义 MCP", 16, ui.ink, true), 0);
        ui.append(copy, ui.text("添加或导入你的 MCP 服务", 13, ui.muted, false), 2);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        copyParams.leftMargin = ui.dp(12);
        head.addView(copy, copyParams);
        ImageView chevron = new ImageView(ui.context);
        chevron.setImageDrawable(new NativeCustomMcpMotion.Icon(7, ui.muted));
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(chevron, new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
        ui.append(card, head, 0);
        card.details(ignored -> {
            // The card's tag is non-null while a Panel is open and is cleared by the Panel's
            // dismiss listener, so repeated taps cannot stack panels; the finishing and destroyed
            // checks keep a panel from opening on an activity that is going away.
            if (!activity.isFinishing() && !activity.isDestroyed() && card.getTag() == null) {
                Panel panel = new Panel(activity, api, card);
                card.setTag(panel);
                panel.show();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ui.dp(10);
        content.addView(card, params);
    }

    /** Copies a refreshed session cookie from a successful HTTPS GET of the MCP endpoints into the WebView store. */
    static void syncSessionCookie(NativeApiClient api, HttpURLConnection connection, int status) {
        // Only a 200 response to an HTTPS GET qualifies; any other status, method or scheme leaves
        // the cookie store untouched.
        if (status != HttpURLConnection.HTTP_OK
                || !"GET".equals(connection.getRequestMethod())
                || !"https".equals(connection.getURL().getProtocol())) {
            return;
        }
        String path = connection.getURL().getPath();
        // getPath excludes the query, so the path check alone is not enough.
        if (!ROOT.equals(path) && !COMPUTERS.equals(path)) return;
        String url = connection.getURL().toExternalForm();
        // The full request URL must equal, character for character, the string api.absolute
        // returns for that path; any other host or extra text is skipped.
        if (!url.equals(api.absolute(path))) return;
        try {
            CookieManager manager = CookieManager.getInstance();
            boolean extended = false;
            // getHeaderFields can hold a null key for the status line, and equalsIgnoreCase(null)
            // is false, so that entry is skipped along with every non-cookie header.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey()) || header.getValue() == null) continue;
                for (String value : header.getValue()) {
                    // Only the session cookie is copied, with its attributes kept, because the
                    // whole header value is passed to setCookie.
                    if (value != null && value.startsWith("xingling_session=")) {
                        manager.setCookie(url, value);
                        extended = true;
                    }
                }
            }
            // Flushing and clearing the client's cached cookie happen only when a session cookie
            // was actually stored, so the client picks up the renewed value on its next request.
            if (extended) {
                manager.flush();
                api.clearSessionCookieCache();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * One instance per open panel, created by attach. It listens to the entry card's attach state
     * so the panel closes when the card leaves the window.
     */
    private static final class Panel implements View.OnAttachStateChangeListener {
        final Activity activity;
        final NativeApiClient api;
        final View entry;
        final NativeCustomMcpUi ui;
        final NativeCustomMcpUi.Sheet main;
        final Feedback pageFeedback;
        final TextView count;
        final LinearLayout list;
        final NativeCustomMcpMotion.Dock dock;

        /**
         * A LinkedHashMap keeps the server's order for the list; only entries with a valid id are
         * stored.
         */
        final Map<String, JSONObject> profiles = new LinkedHashMap<>();
        /**
         * Each open child sheet maps to its Feedback; entries are removed by the dismiss listener
         * set in makeSheet.
         */
        final Map<NativeCustomMcpUi.Sheet, Feedback> sheets = new LinkedHashMap<>();
        /**
         * An empty token blocks every write. It is cleared when a load fails and on any 401 or 403
         * response.
         */
        String csrf = "";
        boolean desktopAllowed;
        /**
         * True while a request is in flight, so only one load or post runs at a time.
         */
        boolean busy;
        /**
         * The open detail sheet, if any, and the id it shows; load() uses them to refresh or close
         * that sheet.
         */
        Feedback inspector;
        String inspectingId = "";

        Panel(Activity activity, NativeApiClient api, View entry) {
            this.activity = activity; this.api = api; this.entry = entry;
            ui = new NativeCustomMcpUi(activity);
            main = ui.new Sheet("自定义 MCP", "关闭", entry, true, false);
            pageFeedback = new Feedback(main);
            NativeCustomMcpUi.Sheet sheet = main;
            // Cleanup order matters: clearing the entry's tag lets attach open a fresh Panel
            // later. The keys are copied because each child's own dismiss listener removes it from
            // sheets while this loop runs.
            sheet.setOnDismissListener(ignored -> {
                entry.removeOnAttachStateChangeListener(this); entry.setTag(null);
                for (NativeCustomMcpUi.Sheet control : new ArrayList<>(sheets.keySet())) control.dismiss(); sheets.clear();
            });

            makeIntro();
            LinearLayout title = ui.row();
            TextView heading = ui.text("我的插件", 18, ui.ink, true);
            heading.setAccessibilityHeading(true);
            title.addView(heading, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The count chip sits in the title row on wider screens and on its own line below it
            // in compact layouts.
            count = ui.chip("正在读取", 0);
            if (!ui.compact()) title.addView(count,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ui.append(main.body, title, 20);
            if (ui.compact()) ui.label(main.body, count, 5, Gravity.START);
            ui.append(main.body, pageFeedback.notice, 7);
            list = ui.column(); ui.append(main.body, list, 9);
            makeTip();

            // The dock's plus button opens edit with no profile, which means "add"; the refresh
            // action reloads with a confirmation message.
            dock = new NativeCustomMcpMotion.Dock(ui, view -> edit(view, null), this::importCode,
                    ignored -> load("已刷新插件列表"));
            main.footer(dock);
        }

        private void makeIntro() {
            NativeCustomMcpMotion.GlassCard intro = new NativeCustomMcpMotion.GlassCard(ui, true);
            LinearLayout banner = ui.row();
            banner.addView(ui.stamp(5, 42),
                    new LinearLayout.LayoutParams(ui.dp(42), ui.dp(42)));
            LinearLayout.LayoutParams slogan = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            slogan.leftMargin = ui.dp(11);
            banner.addView(ui.text("连接自己的 MCP 服务", 18, ui.ink, true), slogan);
            ui.append(intro, banner, 0);
            ui.append(intro, ui.text("添加公开的 HTTPS 地址，密钥可以留空。", 14, ui.muted, false), 10);
            ui.label(intro, ui.chip("Streamable HTTP", 1), 10, Gravity.START);
            ui.append(main.body, intro, 1);
        }

        private void makeTip() {
            LinearLayout tip = ui.column();
            tip.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(13));
            tip.setBackground(ui.shape(ui.glassBottom, ui.glassBottom, ui.edge, 17));
            LinearLayout title = ui.row();
            ImageView icon = new ImageView(ui.context);
            icon.setImageDrawable(new NativeCustomMcpMotion.Icon(6, ui.accent));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            title.addView(icon, new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
            TextView heading = ui.text("测试完，可以问 AI", 15, ui.ink, true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.leftMargin = ui.dp(8); title.addView(heading, params);
            ui.append(tip, title, 0);
            ui.append(tip, ui.text("在任意人设私聊里问：「我的自定义 MCP 插件能用吗？"
                    + "还需要调试什么？」AI 只读取最近一次测试结果。", 13, ui.muted, false), 6);
            ui.append(main.body, tip, 14);
        }

        /**
         * Registers for detach before entering, then loads with an empty status, so a successful
         * first load shows no message.
         */
        void show() { entry.addOnAttachStateChangeListener(this); main.enter(); load(""); }
        @Override public void onViewAttachedToWindow(View ignored) {}
        /**
         * Dismissing here also fires the main sheet's dismiss listener, which closes every child
         * sheet.
         */
        @Override public void onViewDetachedFromWindow(View ignored) { main.dismiss(); }
        private boolean live() { return main.live(); }
        /**
         * Writes need a live panel, no request in flight and a token from the last successful
         * load.
         */
        private boolean canWrite() { return live() && !busy && !csrf.isEmpty(); }

        /**
         * The dock gets the token, desktop-import and busy flags separately. Child-sheet buttons
         * are on only when not busy and a token is held.
         */
        private void enableControls() {
            boolean enabled = !busy && !csrf.isEmpty();
            dock.enabled(!csrf.isEmpty(), desktopAllowed, busy);
            for (Feedback feedback : sheets.values()) feedback.setEnabled(enabled);
        }

        /**
         * Sets busy, refreshes every control and shows the text on the page and on the owner sheet
         * if it is still live; an empty text hides both notices.
         */
        private void pending(boolean value, Feedback owner, String text) {
            busy = value; enableControls(); pageFeedback.say(text, false);
            if (owner != null && owner.sheet.live()) owner.say(text, false);
        }

        private void load(String status) {
            // Refuses while busy, so a refresh cannot overlap a write.
            if (!live() || busy) return;
            pending(true, inspector, "正在读取插件…");
            api.get(ROOT, result -> {
                // Re-checked in the callback so a result arriving after the panel closed touches
                // no views.
                if (!live()) return;
                JSONArray values = result.data == null
                        ? null : result.data.optJSONArray("plugins");
                // A missing body or a missing plugins array counts as failure as well. It resets
                // the token, flag and list so writes stay blocked until a refresh succeeds; a 503
                // gets its own not-enabled message.
                if (!result.isSuccessful() || values == null) {
                    csrf = ""; desktopAllowed = false; profiles.clear(); list.removeAllViews();
                    count.setText("未载入");
                    pending(false, inspector, "");
                    fail(inspector, result.status == 503 ? "自定义 MCP 尚未启用。"
                            : "无法读取插件。请检查登录状态后刷新。");
                    return;
                }
                // A success without csrf_token leaves the token empty, so the list shows but
                // writes stay off.
                csrf = result.data.optString("csrf_token", "");
                desktopAllowed = result.data.optBoolean("desktop_import_enabled");
                profiles.clear();
                for (int i = 0; i < values.length(); i++) {
                    JSONObject item = values.optJSONObject(i);
                    // Items without a 32-character lowercase hex id are dropped. A repeated id
                    // overwrites the earlier value but keeps its first position in the map.
                    if (item != null && item.optString("id").matches("[0-9a-f]{32}"))
                        profiles.put(item.optString("id"), item);
                }
                renderList(); pending(false, inspector, status);
                // After a reload, an open detail sheet is re-rendered with fresh data, or closed
                // if its profile is gone, e.g. after a delete.
                if (inspector != null && inspector.sheet.live()) {
                    JSONObject item = profiles.get(inspectingId);
                    if (item != null) renderInspector(inspector, item);
                    else inspector.sheet.close();
                }
            });
        }

        private void renderList() {
            // For three profiles the chip reads "已配置 · 3"; an empty map shows a placeholder card
            // instead of rows.
            list.removeAllViews(); count.setText("已配置 · " + profiles.size());
            if (profiles.isEmpty()) {
                LinearLayout empty = ui.column(); empty.setPadding(ui.dp(13), ui.dp(18),
                        ui.dp(13), ui.dp(18)); empty.setGravity(Gravity.CENTER_HORIZONTAL);
                empty.setBackground(ui.shape(ui.glassTop, ui.glassBottom, ui.edge, 22));
                empty.addView(ui.stamp(1, 47),
                        new LinearLayout.LayoutParams(ui.dp(47), ui.dp(47)));
                TextView title = ui.text("还没有自定义 MCP 插件", 16, ui.ink, true);
                title.setGravity(Gravity.CENTER);
                ui.append(empty, title, 10);
                // The empty-state hint mentions importing from a paired computer only when the
                // server allows desktop import.
                TextView hint = ui.text(desktopAllowed
                        ? "用底部的 + 添加，或从已配对的电脑导入。"
                        : "点击底部的 +，添加你的第一个插件。", 13, ui.muted, false);
                hint.setGravity(Gravity.CENTER); ui.append(empty, hint, 4);
                ui.append(list, empty, 0); return;
            }
            for (JSONObject item : profiles.values()) {
                NativeCustomMcpMotion.GlassCard card = new NativeCustomMcpMotion.GlassCard(ui, false);
                LinearLayout head = ui.row();
                head.addView(ui.stamp(5, 40),
                        new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)));
                LinearLayout copy = ui.column();
                TextView name = ui.text(item.optString("name"), 16, ui.ink, true);
                name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
                ui.append(copy, name, 0);
                TextView address = ui.text(item.optString("url"), 12, ui.muted, false);
                address.setMaxLines(1); address.setEllipsize(TextUtils.TruncateAt.END);
                ui.append(copy, address, 2);
                LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                copyParams.leftMargin = ui.dp(10);
                head.addView(copy, copyParams);
                ImageView arrow = new ImageView(ui.context);
                arrow.setImageDrawable(new NativeCustomMcpMotion.Icon(7, ui.muted));
                arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                head.addView(arrow, new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
                // The chip's text and style come from the same report code, through shortReport
                // and mood.
                ui.append(card, head, 0); ui.label(card, ui.chip(shortReport(item), mood(item)), 9, Gravity.START);
                card.details(view -> inspect(view, item));
                // The first row gets no top margin and later rows get 9dp.
                ui.append(list, card, list.getChildCount() == 0 ? 0 : 9);
            }
        }

        private void inspect(View owner, JSONObject item) {
            // Only one detail sheet at a time; its dismiss callback resets inspector and
            // inspectingId, which allows the next one.
            if (!live() || busy || inspector != null) return;
            Feedback sheet = makeSheet("插件详情", owner, false, () -> { inspector = null; inspectingId = ""; });
            inspector = sheet; inspectingId = item.optString("id"); renderInspector(sheet, item); sheet.sheet.enter();
        }

        private void renderInspector(Feedback sheet, JSONObject item) {
            // The body and the action list are cleared first, so re-rendering after each load does
            // not pile up duplicate views or stale buttons in setEnabled.
            LinearLayout body = sheet.sheet.body; body.removeAllViews(); sheet.actions.clear();
            NativeCustomMcpMotion.GlassCard info = new NativeCustomMcpMotion.GlassCard(ui, false);
            ui.append(info, ui.text(item.optString("name"), 20, ui.ink, true), 0);
            ui.append(info, ui.text(item.optString("url"), 14, ui.muted, false), 6);
            ui.append(info, ui.text(item.optBoolean("has_key") ? "已设置密钥" : "无密钥",
                    13, ui.muted, false), 7);
            ui.append(body, info, 1);

            JSONObject report = item.optJSONObject("report");
            // A missing report or a missing code is treated as "untested".
            String code = report == null ? "untested" : report.optString("code", "untested");
            // For example, code "ready" with tool_count 5 and more_tools true gives "握手与工具发现成功 · 5
            // 个以上"; other codes reuse the short chip label.
            String status = code.equals("ready") ? "握手与工具发现成功"
                    : code.equals("no_tools") ? "握手成功 · 未发现工具" : shortReport(item);
            if (report != null && report.has("tool_count"))
                status += " · " + report.optInt("tool_count") + " 个"
                        + (report.optBoolean("more_tools") ? "以上" : "");
            // Warning colour for mood 2, the codes other than ready, untested and checking.
            TextView state = ui.text(status, 16, mood(item) == 2 ? ui.warning : ui.accent, true);
            state.setAccessibilityHeading(true); ui.append(body, state, 16);
            if (report != null && !report.optString("hint").isEmpty())
                ui.append(body, ui.text(report.optString("hint"), 13, ui.muted, false), 4);
            // checked_at is taken as seconds and multiplied by 1000 for Date; a value of 0 or a
            // missing value hides the line.
            long checked = item.optLong("checked_at", 0);
            if (checked > 0) ui.append(body, ui.text("最近测试：" + DateFormat.getDateTimeInstance()
                    .format(new Date(checked * 1000L)), 12, ui.muted, false), 5);
            ui.append(body, ui.text("测试只检查握手与工具列表，不执行工具。", 13, ui.muted, false), 8);
            ui.append(body, sheet.notice, 8);

            String basePath = ROOT + "/plugins/" + item.optString("id");
            // The test sends an empty object, to which post adds the token; on success the reload
            // brings in the new report and re-renders this sheet.
            Button test = sheet.action("测试连接", 1, ignored -> post(basePath + "/test", new JSONObject(),
                    "正在测试连接…", sheet, result -> load("连接测试完成")));
            ui.append(body, test, 12);
            ui.pair(body, sheet.action("编辑", 0, view -> edit(view, item)),
                    sheet.action("删除", 2, view -> remove(view, item, basePath, sheet)), 8);
            // Buttons were just recreated, so their enabled state is applied again here.
            sheet.setEnabled(!busy && !csrf.isEmpty());
        }

        /**
         * Turns the report code into the chip label; for "ready" with tool_count 4 it returns
         * "连接成功 · 4 个工具". The "ready" branch can read report because a null report always yields
         * "untested".
         */
        private static String shortReport(JSONObject item) {
            JSONObject report = item.optJSONObject("report");
            String code = report == null ? "untested" : report.optString("code", "untested");
            switch (code) {
                case "ready": return report.has("tool_count") ? "连接成功 · " + report.optInt("tool_count") + " 个工具" : "连接成功";
                case "no_tools": return "握手成功 · 未发现工具";
                case "untested": return "尚未测试";
                case "checking": return "正在测试";
                default: return "需要检查";
            }
        }

        /**
         * Returns 1 for ready, 0 for untested or checking, and 2 for any other code; the value
         * picks the chip style and the warning colour.
         */
        private static int mood(JSONObject item) {
            JSONObject report = item.optJSONObject("report");
            String code = report == null ? "untested" : report.optString("code", "untested");
            return "ready".equals(code) ? 1 : ("untested".equals(code) || "checking".equals(code)) ? 0 : 2;
        }

        /**
         * A null existing creates a profile with POST to ROOT; otherwise it posts to that
         * profile's /edit path.
         */
        private void edit(View owner, JSONObject existing) {
            if (!canWrite()) return;
            Feedback sheet = makeSheet(existing == null ? "添加 MCP 插件" : "编辑 MCP 插件",
                    owner, true, null);
            LinearLayout body = sheet.sheet.body;
            EditText name = ui.field(body, "插件名称", "例如：日历助手", 60,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, false);
            EditText url = ui.field(body, "MCP 地址", "https://example.com/mcp", 1024,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, false);
            EditText key = ui.field(body, "密钥（可留空）", "仅在服务要求时填写", 2048,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true);
            key.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            // Clears any typed key when the sheet is dismissed.
            sheet.onDismiss = () -> key.setText("");
            // The keep-key switch appears only when editing a profile that already has a key. It
            // starts on with the key field disabled, and turning it on again wipes any typed key.
            final boolean preserveAllowed = existing != null && existing.optBoolean("has_key");
            final Switch preserve = new Switch(ui.context);
            if (existing != null) {
                name.setText(existing.optString("name"));
                url.setText(existing.optString("url"));
            }
            if (preserveAllowed) {
                preserve.setText("保留已保存的密钥（仅同一地址）"); preserve.setTextColor(ui.ink);
                preserve.setTextSize(14f); preserve.setMinHeight(ui.dp(48));
                preserve.setSwitchPadding(ui.dp(9));
                preserve.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[]{}},
                        new int[]{ui.accent, ui.muted}));
                preserve.setTrackTintList(ColorStateList.valueOf(ui.edge));
                preserve.setChecked(true); key.setEnabled(false);
                preserve.setOnCheckedChangeListener((ignored, checked) -> {
                    key.setEnabled(!checked); if (checked) key.setText("");
                });
                ui.append(body, preserve, 6);
            }
            ui.append(body, ui.text(preserveAllowed ? "关闭保留后可填新密钥；留空则移除旧密钥。"
                    : "仅支持公开的 HTTPS Streamable HTTP MCP 地址。", 13, ui.muted, false), 8);
            ui.append(body, sheet.notice, 8);
            final boolean preserveInitial = preserveAllowed;
            final Button save = sheet.action("保存", 1, view -> {
                String finalName = name.getText().toString().trim();
                String finalUrl = url.getText().toString().trim();
                if (finalName.isEmpty()) { name.setError("请输入插件名称"); name.requestFocus(); return; }
                Uri parsed = Uri.parse(finalUrl);
                if (!"https".equals(parsed.getScheme()) || TextUtils.isEmpty(parsed.getHost())) {
                    url.setError("请输入公开 HTTPS MCP 地址"); url.requestFocus(); return; }
                // Keeping the old key is allowed only while the URL is unchanged from the saved
                // one.
                if (preserveInitial && preserve.isChecked()
                        && !finalUrl.equals(existing.optString("url"))) {
                    url.setError("改地址时请取消保留旧密钥"); url.requestFocus(); return; }
                // api_key is always sent, even when empty; keep_key true is added only while the
                // switch is on.
                JSONObject payload = json("name", finalName, "url", finalUrl,
                        "api_key", key.getText().toString());
                if (preserveInitial && preserve.isChecked())
                    put(payload, "keep_key", true);
                post(existing == null ? ROOT : ROOT + "/plugins/" + existing.optString("id") + "/edit",
                        payload, "正在保存配置…", sheet, result -> {
                    sheet.sheet.close(); load("已保存插件配置");
                });
            });
            // Cancel is a plain button, not an action, so it keeps working while a request is in
            // flight.
            ui.pair(body, ui.button("取消", 0, sheet.sheet::close), save, 13);
            sheet.sheet.enter();
        }

        private void importCode(View owner) {
            // Import is offered only when the server enabled desktop import on the last load.
            if (!desktopAllowed || !canWrite()) return;
            Feedback sheet = makeSheet("从电脑导入", owner, true, null);
            LinearLayout body = sheet.sheet.body;
            ui.append(body, ui.text("在「MCP 插件 → 我的电脑」配对后，"
                    + "在电脑连接页选择「向手机发送自定义 MCP」。", 14, ui.muted, false), 0);
            EditText code = ui.field(body, "电脑显示的 12 位安装码", "输入电脑上的安装码", 20,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, true);
            code.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            sheet.onDismiss = () -> code.setText("");
            ui.append(body, sheet.notice, 8);
            ui.pair(body, ui.button("取消", 0, sheet.sheet::close),
                    sheet.action("预览配置", 1, ignored -> {
                        String value = code.getText().toString().trim().toUpperCase(Locale.ROOT);
                        if (!value.replace("-", "").matches("[2-9A-HJ-NP-Z]{12}")) {
                            code.setError("请输入有效的 12 位安装码"); code.requestFocus(); return; }
                        post(ROOT + "/import/preview", json("code", value),
                                "正在读取电脑配置…", sheet, result -> {
                            // A successful preview still needs an offer object; without one the
                            // code sheet shows an error.
                            JSONObject offer = result.data.optJSONObject("offer");
                            if (offer == null) { fail(sheet, "无法读取安装预览，请重新生成安装码。"); return; }
                            // If the code sheet closed while the request ran, no preview sheet is
                            // opened.
                            if (!sheet.sheet.live()) return;
                            Feedback preview = makeSheet("确认安装 MCP 配置", owner, false, null);
                            NativeCustomMcpMotion.GlassCard facts = new NativeCustomMcpMotion.GlassCard(ui, false);
                            previewLine(facts, "来自", offer.optString("device"));
                            previewLine(facts, "插件名称", offer.optString("name"));
                            previewLine(facts, "服务地址", offer.optString("url"));
                            previewLine(facts, "密钥", offer.optBoolean("has_key") ? "有，内容不会显示" : "无");
                            ui.append(preview.sheet.body, facts, 0);
                            ui.append(preview.sheet.body, ui.text("只保存配置，不执行工具，也不会授予电脑控制权限。"
                                    + "安装后可手动测试连接。", 14, ui.muted, false), 12);
                            ui.append(preview.sheet.body, preview.notice, 8);
                            ui.pair(preview.sheet.body, ui.button("取消", 0, preview.sheet::close),
                                    preview.action("确认安装", 1, action -> post(ROOT + "/import/confirm",
                                            json("code", value), "正在安装配置…", preview, done -> {
                                        preview.sheet.close();
                                        Toast.makeText(activity, "配置已安装，请测试连接",
                                                Toast.LENGTH_SHORT).show();
                                        load("电脑配置已安装");
                                    })), 13);
                            // The code sheet goes away before the preview opens, so only the
                            // preview stays stacked above the panel.
                            sheet.sheet.dismiss(); pageFeedback.say("请核对电脑发来的配置。", false);
                            preview.sheet.enter();
                        });
                    }), 13);
            sheet.sheet.enter();
        }

        /**
         * Adds a muted label and its value; the first label gets no top margin and each later one
         * gets 9dp.
         */
        private void previewLine(LinearLayout parent, String label, String value) {
            ui.append(parent, ui.text(label, 12, ui.muted, true), parent.getChildCount() == 0 ? 0 : 9);
            ui.append(parent, ui.text(value, 15, ui.ink, false), 2);
        }

        /**
         * On success the confirmation and detail sheets are both closed before the reload.
         */
        private void remove(View owner, JSONObject item, String basePath, Feedback detail) {
            Feedback confirm = makeSheet("删除 MCP 插件？", owner, false, null);
            ui.append(confirm.sheet.body, ui.text("确认移除「" + item.optString("name")
                    + "」及其连接测试记录？", 15, ui.ink, false), 1);
            ui.append(confirm.sheet.body, confirm.notice, 8);
            ui.pair(confirm.sheet.body, ui.button("取消", 0, confirm.sheet::close),
                    confirm.action("确认删除", 2, ignored -> post(basePath + "/remove", new JSONObject(),
                            "正在删除…", confirm, result -> {
                        confirm.sheet.dismiss(); detail.sheet.close(); load("已删除插件");
                    })), 13);
            confirm.sheet.enter();
        }

        /**
         * Each child sheet is registered in sheets until dismissed. onDismiss is read when the
         * sheet is dismissed, so callers such as edit and importCode can assign it after creation.
         */
        private Feedback makeSheet(String title, View anchor, boolean keyboard, Runnable onDismiss) {
            NativeCustomMcpUi.Sheet sheet = ui.new Sheet(title, "返回", anchor, false, keyboard);
            Feedback feedback = new Feedback(sheet);
            feedback.onDismiss = onDismiss;
            sheets.put(sheet, feedback);
            sheet.setOnDismissListener(ignored -> {
                sheets.remove(sheet);
                if (feedback.onDismiss != null) feedback.onDismiss.run();
            });
            return feedback;
        }

        /**
         * Errors always show on the page and also on the owner sheet if it is still live.
         */
        private void fail(Feedback owner, String text) {
            pageFeedback.say(text, true);
            if (owner != null && owner.sheet.live()) owner.say(text, true);
        }

        private void post(String path, JSONObject payload, String status, Feedback owner,
                NativeApiClient.JsonCallback success) {
            // Silently does nothing when writes are blocked or the owner sheet is gone; owner must
            // not be null.
            if (!canWrite() || !owner.sheet.live()) return;
            // The token is added into the caller's payload object.
            put(payload, "_csrf", csrf);
            pending(true, owner, status);
            api.post(path, payload, result -> {
                if (!live()) return;
                // A 401 or 403 drops the token, which blocks further writes until a reload
                // succeeds.
                if (result.status == 401 || result.status == 403) csrf = "";
                // busy is cleared before success runs, so a load() called from a success callback
                // is not refused.
                pending(false, owner, "");
                if (result.isSuccessful() && result.data != null) success.onResult(result);
                else fail(owner, result.status == 401 || result.status == 403
                        ? "会话已失效，请返回列表刷新后重试。"
                        : result.message("操作失败，请稍后重试。"));
            });
        }

        /**
         * Pairs a sheet with its status line and the write buttons that follow the panel's enabled
         * state.
         */
        final class Feedback {
            final NativeCustomMcpUi.Sheet sheet;
            final TextView notice;
            final List<View> actions = new ArrayList<>();
            Runnable onDismiss;

            Feedback(NativeCustomMcpUi.Sheet sheet) {
                this.sheet = sheet;
                // A polite live region lets screen readers announce status changes; the notice
                // stays hidden until it has text.
                notice = ui.text("", 13, ui.muted, false); notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                notice.setVisibility(View.GONE);
            }

            void say(String text, boolean error) {
                notice.setTextColor(error ? ui.warning : ui.muted); notice.setText(text);
                notice.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            }

            Button action(String label, int type, Consumer<View> click) {
                Button button = ui.button(label, type, () -> {});
                // The click re-checks canWrite and the sheet's state at tap time, on top of the
                // enabled state set through setEnabled.
                button.setOnClickListener(clicked -> { if (canWrite() && sheet.live()) click.accept(clicked); });
                actions.add(button); return button;
            }

            void setEnabled(boolean value) {
                for (View action : actions) NativeCustomMcpUi.enabled(action, value);
            }
        }
    }

    /**
     * Takes alternating names and values, so it needs an even count; an odd count throws
     * ArrayIndexOutOfBoundsException at the last name.
     */
    private static JSONObject json(String... values) {
        JSONObject value = new JSONObject();
        for (int i = 0; i < values.length; i += 2) put(value, values[i], values[i + 1]);
        return value;
    }

    /**
     * JSONObject.put throws its checked JSONException, for example for a null name or a non-finite
     * number; it is rethrown unchecked so callers need no try block.
     */
    private static void put(JSONObject target, String name, Object value) {
        try { target.put(name, value); }
        catch (JSONException error) { throw new IllegalArgumentException("Invalid configuration data", error); }
    }
}
