/*
 * Shows health cards for chat or image providers and lets a user run one paid test per chat
 * provider. Cards are added first, then addControls inserts the refresh row, and load fetches
 * provider status and pushes each provider's JSON into its card. The shared scope and csrf fields
 * come from that fetch and gate testing. Each test first writes a receipt (request id plus send
 * time) to SharedPreferences, keyed by scope and provider id. finish removes the receipt only once
 * the outcome is settled, so an unresolved test can later be queried by its request id instead of
 * being sent again.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeProviderHealth {
    /**
     * A resumed query that reports the receipt missing is treated as final only once the receipt
     * is older than this many milliseconds (two minutes).
     */
    private static final long MISSING_HOLD_MS = 120_000L;
    /**
     * Millisecond threshold at or above which a timing is painted with the slow tint, in both the
     * metric cells and test results.
     */
    private static final double SLOW_MS = 10_000;
    /**
     * Parallel to LABELS by index; the card lays them out in pairs, and the first two are
     * millisecond values while the rest are percentages.
     */
    private static final String[] KEYS = {"fastest_ms", "slowest_ms", "success_rate_24h", "success_rate_7d"};
    private static final String[] LABELS = {"24 小时最快耗时", "24 小时最慢耗时", "最近 24 小时成功率", "最近 7 天成功率"};
    private final Context context;
    private final NativeApiClient api;
    private final LinearLayout list;
    private final List<Card> cards = new ArrayList<>(); private final boolean image;
    private final int background; private final int text; private final int muted; private final int accent; private final int cell;
    /**
     * scope and csrf are shared by every card and only change in load; an empty value disables
     * starting new tests.
     */
    private final SharedPreferences receipts; private Button refresh; private String scope = "", csrf = "";

    NativeProviderHealth(Context context, NativeApiClient api, LinearLayout list, boolean image) {
        // Theme colours are read once here, so cards keep the palette that was active when this
        // object was built.
        this.context = context; this.api = api; this.list = list; this.image = image; background = NativeQqGroupManagement.background();
        text = NativeQqGroupManagement.foreground("text", 0xff202124); muted = NativeQqPalette.readable(NativeQqPalette.blend(text, background, .72f), background);
        accent = NativeQqGroupManagement.foreground("accent", 0xff07c160); cell = NativeQqPalette.blend(text, background, .04f);
        // Holds pending test receipts that outlive this screen, keyed by key(scope, id).
        receipts = context.getSharedPreferences("xingling_provider_test_receipts_v1", Context.MODE_PRIVATE);
    }

    void add(String name, String id, boolean platform) { Card card = new Card(name, id, platform); cards.add(card);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(12); list.addView(card.root, p); }

    /**
     * With no cards, refresh stays null and load then does nothing, so load works only after this
     * has run with at least one card.
     */
    void addControls(int index) { if (cards.isEmpty()) return; LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label("仅统计平台实际调用。最快、最慢耗时只计成功回复。", 12, muted, false), equal());
        refresh = button("刷新状态"); refresh.setOnClickListener(v -> load()); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.leftMargin = dp(10); row.addView(refresh, p);
        LinearLayout.LayoutParams r = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); r.bottomMargin = dp(12); list.addView(row, index, r); }

    /**
     * Disabling the button before the request means a second tap or call is ignored until the
     * response arrives.
     */
    void load() { if (refresh == null || !refresh.isEnabled()) return; refresh.setEnabled(false);
        api.get("/api/commercial/provider-status?kind=" + (image ? "image" : "chat"), response -> {
            // A detached list means the screen is gone; the callback returns before touching any
            // view.
            if (!list.isAttachedToWindow()) return; refresh.setEnabled(true);
            JSONObject data = response.data; JSONArray items = response.isSuccessful() && data != null ? data.optJSONArray("providers") : null;
            boolean success = items != null && data.optBoolean("ok"); Map<String, JSONObject> ordered = new HashMap<>();
            if (success) { for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null) ordered.put(item.optString("id"), item); }
                String id = data.optString("test_scope", "");
                // Only a positive decimal of at most 19 digits with no leading zero is kept, for
                // example "42"; anything else empties scope and blocks tests.
                scope = id.matches("[1-9][0-9]{0,18}") ? id : "";
                // Any failure drops the csrf token, but scope is cleared only on 401 or 403, so
                // other failures still leave pending receipts under the same scope reachable.
                csrf = data.optString("test_csrf", ""); } else { csrf = ""; if (response.status == 401 || response.status == 403) scope = ""; }
            // On failure the map stays empty, so every card receives a null state with error set
            // and shows the unreadable label.
            for (Card card : cards) card.status(ordered.get(card.id), !success);
        }); }

    /**
     * Returns the stored receipt only when it looks like a 32-hex request id, a colon and 1 to 15
     * digits. Any other stored value counts as no receipt, as do empty inputs.
     */
    private String pending(String scope, String id) {
        if (scope.isEmpty() || id.isEmpty()) return "";
        String value = receipts.getString(key(scope, id), "");
        return value != null && value.matches("[0-9a-f]{32}:[0-9]{1,15}") ? value : "";
    }

    private static String key(String scope, String id) { return scope + ":" + id; }

    private static String seconds(double ms) { return number(ms / 1000) + "s"; }
    /**
     * Rounds half up to two places and strips trailing zeros, so 1.2345 gives "1.23" and 10.00
     * gives "10" via toPlainString.
     */
    private static String number(double value) { return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
    /**
     * Picks a dark or light variant for normal, slow and error; any other status, including
     * "unknown", uses the muted colour.
     */
    private int tint(String status) { boolean night = NativeQqPalette.dark(background);
        return "normal".equals(status) ? (night ? 0xff58e5ad : 0xff126747) : "slow".equals(status) ? (night ? 0xffffd36c : 0xff855400) : "error".equals(status) ? (night ? 0xffff929b : 0xffab2437) : muted; }
    private int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout v = new LinearLayout(context); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout.LayoutParams equal() { return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); }
    private void addBelow(LinearLayout parent, View view, int gapDp) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(gapDp); parent.addView(view, p); }
    private TextView label(String value, int size, int color, boolean bold) { TextView text = new TextView(context); text.setText(value); text.setTextSize(size); text.setTextColor(color); if (bold) text.setTypeface(null, Typeface.BOLD); return text; }
    private Button button(String value) { Button b = new Button(context); b.setText(value); b.setAllCaps(false); b.setTextSize(14); b.setMinimumWidth(dp(80)); NativeQqGlass.apply(b, true); b.setPadding(dp(12), dp(4), dp(12), dp(4)); return b; }

    /**
     * The title gets two layers: a darker rounded shape underneath and a gradient glass on top
     * inset 2dp from the bottom, so the base shows as a bottom edge. The text colour is adjusted
     * for contrast against the overlay colour.
     */
    private void applyFrostedTitle(TextView title) { boolean night = NativeQqPalette.dark(background);
        int overlay = NativeQqPalette.blend(0xffffffff, background, night ? .11f : .72f); int accentFog = NativeQqPalette.blend(accent, background, .07f);
        GradientDrawable glass = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{overlay, accentFog}); glass.setCornerRadius(dp(10));
        glass.setStroke(dp(1), NativeQqPalette.blend(text, background, .14f)); LayerDrawable decorated = new LayerDrawable(new Drawable[]{shape(NativeQqPalette.blend(text, background, night ? .26f : .17f), 10), glass});
        decorated.setLayerInset(1, 0, 0, 0, dp(2)); title.setBackground(decorated); title.setTextColor(NativeQqPalette.readable(text, overlay)); title.setPadding(dp(10), dp(5), dp(10), dp(7)); }

    private GradientDrawable shape(int color, int radiusDp) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radiusDp)); return drawable; }

    private final class Card {
        /**
         * busy is true from start until finish; allowed mirrors the latest status and decides
         * whether a new test may be started.
         */
        final String id; final LinearLayout root; final TextView title, status; final TextView[] metrics = new TextView[KEYS.length];
        final LinearLayout history; final TextView historyCaption; final LinearLayout bars; final Button test; final TextView feedback;
        boolean busy, allowed;

        Card(String name, String id, boolean platform) { this.id = id; root = column(); root.setBackground(NativeQqGlass.surface(background, accent, false, dp(17)));
            root.setPadding(dp(15), dp(14), dp(15), dp(14)); LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.TOP);
            LinearLayout names = column(); title = label(name, 16, text, true); title.setAccessibilityHeading(true); applyFrostedTitle(title); names.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView type = label(platform ? "平台默认" : "平台托管", 12, muted, false); type.setPadding(dp(2), dp(5), 0, 0); names.addView(type); header.addView(names, equal());
            status = label("读取中", 12, muted, true); status.setGravity(Gravity.CENTER); status.setPadding(dp(8), dp(4), dp(8), dp(4)); status.setBackground(shape(cell, 20));
            LinearLayout.LayoutParams chip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); chip.leftMargin = dp(8); header.addView(status, chip); root.addView(header);
            // Builds one row per pair of keys, so with four keys the first row holds the two
            // timings and the second holds the two success rates.
            for (int i = 0; i < KEYS.length; i += 2) { LinearLayout row = new LinearLayout(context); row.setBaselineAligned(false); for (int j = i; j < i + 2; j++) { LinearLayout cell = column(); cell.setBackground(shape(NativeProviderHealth.this.cell, 10)); cell.setPadding(dp(10), dp(8), dp(10), dp(8));
                    cell.addView(label(LABELS[j], 12, muted, false)); metrics[j] = label("—", 19, NativeProviderHealth.this.text, true); cell.addView(metrics[j]); LinearLayout.LayoutParams p = equal(); p.height = ViewGroup.LayoutParams.MATCH_PARENT; if (j != i) p.leftMargin = dp(8); row.addView(cell, p); }
                addBelow(root, row, i == 0 ? 12 : 8); }
            // The bars are hidden from accessibility because the caption carries the same counts
            // in its content description.
            history = column(); history.setVisibility(View.GONE); historyCaption = label("", 12, muted, false); history.addView(historyCaption); bars = new LinearLayout(context); bars.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(10)); line.topMargin = dp(6); history.addView(bars, line); addBelow(root, history, 10);
            // Image provider cards only show status; there is no test action for them.
            if (image) { test = null; feedback = null; }
            else { test = button("测试"); test.setEnabled(false);
                test.setOnClickListener(v -> action()); LinearLayout.LayoutParams send = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); send.gravity = Gravity.END; send.topMargin = dp(8);
                root.addView(test, send); feedback = label("", 13, muted, false); feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); feedback.setVisibility(View.GONE);
                addBelow(root, feedback, 3); } }

        /**
         * A server-supplied name replaces the title; without one the current title text is kept.
         */
        void status(JSONObject state, boolean error) { if (state != null) title.setText(state.optString("name", title.getText().toString()));
            String value = state == null ? "unknown" : state.optString("status"); String label = "normal".equals(value) ? "正常" : "error".equals(value) ? "错误" : "slow".equals(value) ? "响应较慢" : "暂无数据";
            int color = tint(value); int chipBg = NativeQqPalette.blend(color, background, .12f); status.setBackground(shape(chipBg, 20)); status.setTextColor(NativeQqPalette.readable(color, chipBg));
            status.setText(error ? "暂无法读取" : label);
            for (int i = 0; i < KEYS.length; i++) { double number = state == null ? Double.NaN : state.optDouble(KEYS[i], Double.NaN);
                // Indexes 0 and 1 are milliseconds shown as seconds, so 1234.5 becomes "1.23s";
                // later indexes get a percent sign, so 99.5 becomes "99.5%". Negative or missing
                // values show a dash.
                metrics[i].setText(Double.isFinite(number) && number >= 0 ? (i < 2 ? seconds(number) : number(number) + "%") : "—");
                // A missing value is NaN, which fails the comparison, so it keeps the normal text
                // colour.
                metrics[i].setTextColor(i < 2 && number >= SLOW_MS ? NativeQqPalette.readable(tint("slow"), cell) : NativeProviderHealth.this.text); }
            // Testing needs a non-empty id, scope and csrf plus the server's can_test flag. A card
            // mid-test is not repainted, so its busy button and message stay in place.
            recent(state == null ? null : state.optJSONArray("recent")); allowed = !id.isEmpty() && !scope.isEmpty() && !csrf.isEmpty() && state != null && state.optBoolean("can_test"); if (!busy) {
                boolean pending = !pending(scope, id).isEmpty(); paintAction(); if (pending) result("测试结果待确认，可查看原测试结果。", "slow");
            } }

        void recent(JSONArray values) { bars.removeAllViews(); int normal = 0, slow = 0, unavailable = 0;
            // Only the last 24 entries are read, so 30 entries start at index 6; unrecognised
            // states are skipped and draw no bar.
            if (values != null) for (int i = Math.max(0, values.length() - 24); i < values.length(); i++) { String state = values.optString(i); if ("normal".equals(state)) normal++; else if ("error".equals(state)) unavailable++; else if ("slow".equals(state)) slow++; else continue;
                View bar = new View(context); bar.setBackground(shape(tint(state), 2)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); if (bars.getChildCount() > 0) p.leftMargin = dp(2); bars.addView(bar, p); }
            // The history block is hidden when no recognised entries remain.
            int total = normal + slow + unavailable; history.setVisibility(total <= 0 ? View.GONE : View.VISIBLE); if (total > 0) { historyCaption.setText("最近 " + total + " 次调用"); historyCaption.setContentDescription("最近 " + total + " 次调用：" + normal + " 次正常，" + unavailable + " 次失败，" + slow + " 次至少 10 秒。"); } }

        void paintAction() { if (test == null || busy) return;
            // A stored receipt turns the button into a result lookup for the earlier request
            // instead of a new test.
            String receipt = pending(scope, id); boolean resume = !receipt.isEmpty(); test.setText(resume ? "查看结果" : "测试");
            test.setContentDescription(title.getText() + "：" + test.getText());
            // A lookup stays enabled even when new tests are not allowed, so a pending receipt can
            // always be checked.
            test.setEnabled(resume || allowed); test.setAlpha(test.isEnabled() ? 1f : .54f); }

        void result(String value, String status) { if (feedback == null) return;
            feedback.setTextColor(NativeQqPalette.readable(tint(status), background)); feedback.setText(value);
            feedback.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }

        void action() { if (busy || scope.isEmpty() || !list.isAttachedToWindow()) return;
            // With a receipt present, the request id from it is queried by GET, and finish is told
            // the receipt was already reserved.
            String expectedScope = scope, receipt = pending(expectedScope, id); if (!receipt.isEmpty()) { String[] parts = receipt.split(":", 2);
                String path = "/api/commercial/provider-test?provider_id=" + Uri.encode(id) + "&request_id=" + parts[0]; start("查询中…", "正在查询原测试流水，不会重复扣费…"); api.get(path, response -> finish(expectedScope, receipt, true, response)); return; }
            if (!allowed) return;
            AlertDialog dialog = NativeQqGroupManagement.themedDialog(context).setTitle("测试对话服务商")
                    .setMessage("向「" + title.getText() + "」发送一次“你好”。使用该服务商的后台默认模型，仅按可核验的实际用量、后台单价和倍率扣除星灵币，不写入聊天记录。")
                    .setNegativeButton("取消", null).setPositiveButton("确认测试", (d, w) -> {
                        // State is checked again on confirm because a reload or another tap may
                        // have changed it while the dialog was open.
                        if (busy || !allowed || !scope.equals(expectedScope) || !list.isAttachedToWindow() || !pending(expectedScope, id).isEmpty()) return;
                        // The request id is a dash-free UUID of 32 hex digits, and the receipt
                        // appends the current epoch milliseconds, matching the pattern pending
                        // accepts.
                        String requestId = UUID.randomUUID().toString().replace("-", ""); String pendingReceipt = requestId + ":" + System.currentTimeMillis();
                        JSONObject body = new JSONObject(); try { body.put("provider_id", id).put("request_id", requestId).put("_csrf", csrf); }
                        catch (JSONException ignored) { result("未能创建测试请求，未发送。", "error"); return; }
                        // commit writes synchronously, so the receipt is stored before the request
                        // leaves; if the write fails nothing is sent.
                        if (!receipts.edit().putString(key(expectedScope, id), pendingReceipt).commit()) { result("测试流水未能保存，未发送请求。", "error"); return; }
                        start("测试中…", "正在等待服务商回复…"); api.post("/api/commercial/provider-test", body, response -> finish(expectedScope, pendingReceipt, false, response)); }).create();
            dialog.setOnShowListener(ignored -> NativeQqGlass.dialog(dialog)); dialog.show(); }

        void start(String buttonText, String message) { busy = true; test.setEnabled(false); test.setText(buttonText); test.setContentDescription(title.getText() + "：" + buttonText); result(message, "unknown"); }

        void finish(String expectedScope, String receipt, boolean alreadyReserved, NativeApiClient.Response response) {
            // A missing body gives an empty code, which ends up in the last branch and keeps the
            // receipt.
            JSONObject data = response.data; String code = data == null ? "" : data.optString("code");
            boolean clear = true; String message, result = "slow";
            // Missing elapsed_ms is NaN, so the result counts as normal rather than slow.
            // charged_hundredths of 1234 is shown as "12.34".
            if (response.isSuccessful() && data != null && data.optBoolean("ok")) { double ms = data.optDouble("elapsed_ms", Double.NaN); long charged = data.optLong("charged_hundredths", -1);
                message = "测试成功" + (Double.isFinite(ms) ? " · " + seconds(ms) : "") + (charged >= 0 ? " · 实扣 " + String.format(Locale.ROOT, "%.2f", charged / 100.0) + " 星灵币" : "");
                result = ms >= SLOW_MS ? "slow" : "normal"; }
            else if ("provider_test_usage_missing".equals(code)) { double ms = data.optDouble("elapsed_ms", Double.NaN); result = "slow"; message = "模型已回复" + (Double.isFinite(ms) ? " · " + seconds(ms) : "") + "。用量无法核验，本次未扣费。"; }
            else if (alreadyReserved && "provider_test_receipt_missing".equals(code) && System.currentTimeMillis() - Long.parseLong(receipt.split(":", 2)[1]) > MISSING_HOLD_MS) { result = "error"; message = "未找到测试结果。请先核对账单；如需重测，请重新确认。"; }
            else if (code.startsWith("provider_test_") && !"provider_test_pending".equals(code) && !"provider_test_unconfirmed".equals(code) && !"provider_test_receipt_missing".equals(code)) { message = "测试失败：" + response.message("服务商暂不可用"); result = "error"; }
            else { clear = false; message = "暂未确认测试结果，可点击「查看结果」，不会重复提交。"; }
            // Removal happens only if the stored receipt is still this one, so a newer receipt for
            // the same provider is not deleted. Unsettled outcomes (pending, unconfirmed, a recent
            // missing receipt, network errors) keep it.
            if (clear && receipt.equals(pending(expectedScope, id))) receipts.edit().remove(key(expectedScope, id)).apply();
            // busy is cleared before the early return so the card is not left locked. A changed
            // scope or detached list skips the repaint, since the result belongs to an older
            // state.
            busy = false; if (!list.isAttachedToWindow() || !scope.equals(expectedScope)) return;
            paintAction(); result(message, result); } }
}
