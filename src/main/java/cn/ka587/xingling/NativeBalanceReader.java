/*
 * Adds a collapsible balance-reading permission card to a host shell's content layout, with the
 * permissions held on the server through NativeApiClient. append reads the shell's content,
 * context and api fields by reflection and builds one Page, using the view tag to avoid
 * duplicates. The Page loads the flags on first expand, and each switch change posts a single key.
 * Every response comes back through complete on the UI thread, which validates it, stores it and
 * re-renders. NativeBalanceReaderState allows one request in flight and rejects stale callbacks,
 * and detaching the card disposes that state.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;

/** Native owner for the isolated v1 balance-reader consent surface. */
public final class NativeBalanceReader {
    private static final String PATH = "/api/commercial/balance-reader?mode=permissions";
    /**
     * Set as the card root's tag so that append can find an existing card and skip adding a second
     * one.
     */
    private static final String TAG = "native-balance-reader-v1";

    /**
     * Looks only at fields declared on the runtime class itself, not inherited ones; a missing
     * name throws, and append catches that.
     */
    private static Object field(Object source, String name) throws Exception {
        Field field = source.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(source);
    }

    /**
     * Reads a static int of NativeUi by name. Any failure, such as a missing field or a non-int
     * type, returns the fallback, so the card still draws in default colours.
     */
    private static int color(String name, int fallback) {
        try {
            Field field = NativeUi.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Expects the shell to declare content as a LinearLayout, context as an Activity, and api. Any
     * lookup or cast failure is logged, and no card is shown.
     */
    public static void append(Object shell) {
        try {
            LinearLayout content = (LinearLayout) field(shell, "content");
            if (content.findViewWithTag(TAG) != null) return;
            new Page((Activity) field(shell, "context"), (NativeApiClient) field(shell, "api"), content);
        } catch (Exception error) {
            Log.e("NativeBalance", "Cannot render balance permission card", error);
        }
    }

    /**
     * rendering is true while render sets the switches in code, so their listeners ignore those
     * changes. flags is null until a validated server payload arrives. consent holds at most one
     * open dialog.
     */
    private static final class Page {
        final NativeBalanceReaderState state = new NativeBalanceReaderState();
        final Activity activity; final NativeApiClient api;
        final LinearLayout root, details; final Switch enabled, exact, notice;
        final EditText threshold; final TextView status, thresholdSave, retry;
        JSONObject flags; boolean rendering; AlertDialog consent;

        Page(Activity activity, NativeApiClient api, LinearLayout content) {
            this.activity = activity; this.api = api; root = new LinearLayout(activity);
            root.setTag(TAG); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(12), dp(16), dp(12));
            root.setBackground(panel());
            TextView header = text("余额读取  ›", 18, true); header.setTextColor(color("ACCENT", 0xff07c160));
            root.addView(header); root.addView(text("当前账户专属授权 · 点击设置；不在本页读取余额", 13, false));
            details = new LinearLayout(activity); details.setOrientation(LinearLayout.VERTICAL); details.setVisibility(View.GONE);
            root.addView(details);
            details.addView(text("仅软件 / 网页私密聊天可读。QQ、微信、群聊及音视频通话暂不开放。精确数值必须本人确认，关闭后不会自动恢复。", 13, false));
            enabled = toggle("启用余额读取"); exact = toggle("允许 AI 说出精确余额"); notice = toggle("低套餐额度提醒");
            details.addView(text("北京时间每天最多提醒一次，随当前回复提示，不额外发送主动消息。只依据有效有限套餐，不把现金或长期余额当成套餐百分比。", 13, false));
            threshold = new EditText(activity); threshold.setSingleLine(true); threshold.setInputType(InputType.TYPE_CLASS_NUMBER); threshold.setTextColor(color("TEXT", 0xffeeeeee)); threshold.setHintTextColor(color("MUTED", 0xff999999)); threshold.setHint(""); threshold.setContentDescription(""); details.addView(threshold);
            status = text("展开后从服务器读取授权状态", 13, false);
            // threshold returns -1 for anything outside 1 to 100: "150" or "abc" shows the hint,
            // while "20" saves 20.
            thresholdSave = button("保存提醒阈值", () -> { int value = NativeBalanceReaderState.threshold(threshold.getText().toString()); if (value < 0) { status.setText("请输入 1 到 100 的整数百分比"); return; } save("low_threshold_percent", value, false); });
            details.addView(status); retry = button("", this::load);
            // Expanding fetches only while flags is null. Reopening after a good load shows the
            // cached state without a new request.
            header.setOnClickListener(view -> { boolean open = details.getVisibility() == View.GONE; details.setVisibility(open ? View.VISIBLE : View.GONE); header.setText(open ? "余额读取  ⌄" : "余额读取  ›"); if (open && flags == null) load(); });
            // Without the rendering guard, each setChecked in render would post the value straight
            // back to the server.
            enabled.setOnCheckedChangeListener((button, checked) -> { if (!rendering) save("enabled", checked, false); });
            // Turning this off saves at once. Turning it on first calls render, which resets the
            // switch to the server value (off), so it stays off unless the dialog's confirm posts
            // exact_enabled with consent true and the server agrees. The dialog opens only when no
            // request is pending, a validated load exists and no dialog is showing.
            exact.setOnCheckedChangeListener((button, checked) -> { if (rendering) return; if (!checked) { save("exact_enabled", false, false); return; } render(); if (!state.ready() || consent != null) return; consent = new AlertDialog.Builder(activity).setTitle("").setMessage("允许 AI 在当前账户的软件 / 网页私密聊天中读取并说出精确余额？你可随时撤销。不会删除以前已经发出的聊天内容。").setNegativeButton("取消", (dialog, which) -> {}).setPositiveButton("本人确认授权", (dialog, which) -> save("exact_enabled", true, true)).create(); consent.setOnDismissListener(dialog -> consent = null); consent.show(); });
            notice.setOnCheckedChangeListener((button, checked) -> { if (!rendering) save("low_notice_enabled", checked, false); });
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                // Disposing makes every in-flight callback fail accept, so a detached card never
                // re-renders.
                @Override public void onViewDetachedFromWindow(View view) { state.dispose(); flags = null; if (consent != null) consent.dismiss(); }
            });
            // The first render runs with flags null, so every switch shows off and is disabled
            // until a load succeeds.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.bottomMargin = dp(12); content.addView(root, layout); render();
        }

        /**
         * Converts dp to pixels, rounding: 16 at density 2.0 gives 32.
         */
        int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
        GradientDrawable panel() { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color("PANEL", 0xff20252b)); drawable.setCornerRadius(dp(16)); drawable.setStroke(dp(1), color("BORDER", 0xff3b4148)); return drawable; }
        TextView text(String value, int size, boolean bold) { TextView result = new TextView(activity); result.setText(value); result.setTextSize(size); result.setTextColor(color("TEXT", 0xffeeeeee)); result.setPadding(0, dp(8), 0, dp(8)); if (bold) result.setTypeface(null, Typeface.BOLD); return result; }
        /**
         * Appends to details as it is created, so the call order in the constructor sets the
         * on-screen order.
         */
        Switch toggle(String value) { Switch result = new Switch(activity); result.setText(value); result.setTextColor(color("TEXT", 0xffeeeeee)); result.setPadding(0, dp(10), 0, dp(10)); details.addView(result); return result; }
        TextView button(String value, Runnable work) { TextView result = text(value, 15, true); result.setMinHeight(dp(48)); result.setTextColor(color("ACCENT", 0xff07c160)); result.setOnClickListener(view -> work.run()); details.addView(result); return result; }
        boolean alive() { return !activity.isFinishing() && !activity.isDestroyed() && root.isAttachedToWindow(); }
        void render() {
            rendering = true;
            boolean loaded = flags != null;
            boolean master = loaded && flags.optBoolean("enabled", false);
            boolean live = state.ready();
            // Exact shows on only when the master switch is on. The notice switch shows its stored
            // value but stays disabled without the master.
            enabled.setChecked(master); exact.setChecked(master && flags.optBoolean("exact_enabled", false)); notice.setChecked(loaded && flags.optBoolean("low_notice_enabled", false));
            // Nothing is editable while a request is pending or before a valid load, and the
            // threshold field also needs the notice switch on.
            enabled.setEnabled(live); exact.setEnabled(live && master); notice.setEnabled(live && master); threshold.setEnabled(live && master && notice.isChecked()); thresholdSave.setEnabled(live && master && notice.isChecked());
            if (loaded) threshold.setText(String.valueOf(flags.optInt("low_threshold_percent", 20)));
            // Retry is clickable only when idle and validated, or when nothing is loaded.
            retry.setEnabled(state.ready() || flags == null); rendering = false;
        }
        void load() {
            // begin returns -1 while a request is pending or after dispose. Clearing flags makes
            // render show all controls off and disabled during the fetch.
            if (!alive()) return; long generation = state.begin(); if (generation < 0) return; flags = null; render(); retry.setEnabled(false); status.setText("");
            api.get(NativePayloadProtection.decryptString(""), response -> complete(generation, response));
        }
        void save(String key, Object value, boolean exactConsent) {
            // A save needs a validated load and no request in flight, so writes never overlap.
            if (!alive() || !state.ready()) return;
            try {
                // The body carries one key, plus consent only for the exact grant. begin clears
                // ready, so render disables the controls until the reply.
                JSONObject body = new JSONObject().put(key, value); if (exactConsent) body.put("consent", true); long generation = state.begin(); if (generation < 0) return; render(); retry.setEnabled(false); status.setText("");
                api.post(NativePayloadProtection.decryptString(""), body, response -> complete(generation, response));
            } catch (Exception ignored) { status.setText("");
            }
        }
        /**
         * Callbacks may arrive off the main thread, so the work moves to the UI thread before it
         * touches any view or state.
         */
        void complete(long generation, NativeApiClient.Response response) {
            activity.runOnUiThread(() -> {
                if (!alive() || !state.accept(generation)) return;
                JSONObject nested = response.data == null ? null : response.data.optJSONObject("permissions");
                boolean success = response.isSuccessful() && response.data != null && response.data.optBoolean("ok", false) && nested != null;
                // All four fields must have the right types, and the threshold must parse to 1
                // through 100. For example, 20 gives "20", which passes, while 20.5 gives "20.5",
                // which fails the digit check and makes the payload invalid.
                boolean valid = success && nested.opt("enabled") instanceof Boolean && nested.opt("exact_enabled") instanceof Boolean && nested.opt("low_notice_enabled") instanceof Boolean && nested.opt("low_threshold_percent") instanceof Number && NativeBalanceReaderState.threshold(nested.optString("low_threshold_percent")) > 0;
                // The server's permissions object replaces the local flags, so the card shows what
                // the server stored, not what was sent. On an invalid reply flags stays null, the
                // controls stay disabled and retry remains available.
                if (!state.finish(generation, valid)) return; flags = valid ? nested : null; render(); retry.setEnabled(true); status.setText(valid ? "服务器授权状态已同步。开关即时保存，无需点击页面顶部保存。" : "" + response.message("请检查网络"));
            });
        }
    }
}
