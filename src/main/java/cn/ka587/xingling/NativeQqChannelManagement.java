/*
 * Builds a full-screen dialog where a user turns a bot's QQ channel reply and summary options on
 * or off, saves them, picks a guild and sub-channel, and runs a summary that costs one point. open
 * checks the context and bot, then a Session builds the views, fetches a security session with
 * api.get and loads the settings through request. Each later server call also goes through
 * request, which locks the controls while busy and hands results back on the main thread. Before
 * any charged call, the summary intent (request id, guild, channel) is saved to SharedPreferences,
 * so a reopened page queries that result instead of starting a new one.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** QQ 频道管理页面：分离两类能力，并让总结前的扣费意图可恢复。 */
public final class NativeQqChannelManagement {
    /**
     * Receives the response's data object only after request has checked that it reports ok; it
     * always runs on the main thread.
     */
    private interface Success { void accept(JSONObject data); }
    private static final String PATH = "/api/commercial/qq-hub/official/group-management";
    /**
     * FLAGS, LABELS and HINTS share indices with switches: index i is the settings key, row label
     * and hint for switches[i]. displaySettings and save loop over FLAGS.length, so all of these
     * must stay the same length.
     */
    private static final String[] FLAGS = {"dm_enabled", "at_enabled", "summary_enabled"};
    private static final String[] LABELS = {"频道私信回复", "频道被 @ 回复", "频道内容总结"};
    private static final String[] HINTS = {
            "",
            "在支持的子频道中，被 @ 时回复当前消息。",
            "手动总结，或 @ 机器人说“总结频道”；每次 1 点。"};

    private NativeQqChannelManagement() {}
    /**
     * Picks one of two fixed colors for each theme, choosing the theme from the group-management
     * background. strong=true is the shade used for buttons, switches and the header icon.
     */
    public static int accent(boolean strong) {
        boolean dark = NativeQqPalette.dark(NativeQqGroupManagement.background());
        if (strong) return dark ? 0xFFBAA3FF : 0xFF6940B6;
        return dark ? 0xFF5AD6B2 : 0xFF14735E;
    }

    /**
     * Returns without showing anything if no live Activity can be found, or if any argument is
     * missing or the bot id is not positive (optLong gives 0 when "id" is absent).
     */
    public static void open(Object screen, Context rawContext, JSONObject bot, NativeApiClient api) {
        Activity context = activity(rawContext);
        if (context == null || screen == null || bot == null || bot.optLong("id") <= 0 || api == null) return;
        new Session(screen, context, bot, api).open();
    }

    /**
     * Walks down the ContextWrapper chain for at most 12 levels to find an Activity. It returns
     * null for a finishing or destroyed Activity, for a context that is not a wrapper, or for a
     * wrapper whose base is itself, which would otherwise loop until the limit.
     */
    private static Activity activity(Context context) {
        Context current = context;
        for (int i = 0; i < 12 && current != null; i++) {
            if (current instanceof Activity) {
                Activity activity = (Activity) current;
                return activity.isFinishing() || activity.isDestroyed() ? null : activity;
            }
            if (!(current instanceof ContextWrapper)) return null;
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) return null;
            current = next;
        }
        return null;
    }

    /**
     * Builds an object from alternating key/value arguments: obj("guild_id", "42") gives
     * {"guild_id":"42"}. Keys must be Strings and must come in pairs, and a JSONException is
     * rethrown as IllegalArgumentException.
     */
    private static JSONObject obj(Object... entries) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < entries.length; i += 2) object.put((String) entries[i], entries[i + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException("频道参数无效");
        }
        return object;
    }

    /**
     * Holds every piece of state for one open page. Its fields are only touched from view
     * listeners and main-handler posts, so all access happens on the main thread.
     */
    private static final class Session {
        final Object screen;
        final Activity context;
        final JSONObject bot;
        final NativeApiClient api;
        final Handler main = new Handler(Looper.getMainLooper());
        final SharedPreferences preferences;
        /**
         * One stored pending summary per bot. For a bot with no platform_id, id 17 and app_id
         * "abc", the key is "17:abc".
         */
        final String pendingKey;
        final List<View> controls = new ArrayList<>();
        final Switch[] switches = new Switch[3];
        Dialog dialog;
        LinearLayout panel, body;
        TextView status, result;
        Button save, load, chooseChannel, run;
        LinearLayout summaryTools;
        /**
         * saved stays null until a settings response arrives, and lock keeps controls disabled
         * while it is null. pending is the outstanding paid summary, or null.
         */
        JSONObject saved, pending;
        JSONArray guilds = new JSONArray(), channels = new JSONArray();
        /**
         * An empty guild or channel means nothing is selected yet; run stays disabled while
         * channel is empty.
         */
        String guild = "", channel = "", guildLabel = "", channelLabel = "";
        /**
         * busy is true from the moment a request is sent until its response is handled. closed
         * becomes true once the dialog is dismissed.
         */
        boolean busy, closed;

        Session(Object screen, Activity context, JSONObject bot, NativeApiClient api) {
            this.screen = screen; this.context = context; this.bot = bot; this.api = api;
            preferences = context.getSharedPreferences("qq_channel_summary_pending", Context.MODE_PRIVATE);
            pendingKey = bot.optString("platform_id", String.valueOf(bot.optLong("id"))) + ":" + bot.optString("app_id");
            try {
                JSONObject stored = new JSONObject(preferences.getString(pendingKey, "{}"));
                // A stored intent is restored only if all three ids are non-empty. Malformed
                // stored text is ignored, which leaves pending null.
                if (!stored.optString("request_id").isEmpty() && !stored.optString("guild_id").isEmpty()
                        && !stored.optString("channel_id").isEmpty()) pending = stored;
            } catch (JSONException ignored) {}
        }

        /**
         * Converts dp to pixels and rounds. For example, 7 dp at density 2.625 is round(18.375) =
         * 18 px.
         */
        int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
        /**
         * Reports false once the dialog is dismissed or hidden or the Activity is ending. It also
         * reads the screen object's own "destroyed" field by reflection, and if that field cannot
         * be read it treats the page as dead. getDeclaredField does not search superclasses, so
         * the field must be declared on the screen's exact class.
         */
        boolean alive() {
            if (closed || context.isFinishing() || context.isDestroyed() || dialog == null || !dialog.isShowing()) return false;
            try {
                Field field = screen.getClass().getDeclaredField("destroyed");
                field.setAccessible(true);
                return !field.getBoolean(screen);
            } catch (ReflectiveOperationException error) { return false; }
        }
        LinearLayout column() { LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
        /**
         * Appends a full-width TextView. muted selects the "muted" theme color with its fallback,
         * and any other value selects "text".
         */
        TextView text(LinearLayout layout, String value, int size, boolean muted) {
            TextView view = new TextView(context); view.setText(value); view.setTextSize(size);
            view.setTextColor(NativeQqGroupManagement.foreground(muted ? "muted" : "text", muted ? 0xFF9CABBC : 0xFFEEEEEE));
            view.setPadding(0, dp(7), 0, dp(7));
            layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }
        /**
         * Appends a 1 dp divider and a bold heading to body, so body must already exist when it is
         * called.
         */
        void separator(String title) {
            View rule = new View(context);
            rule.setBackgroundColor(NativeQqPalette.blend(NativeQqGroupManagement.foreground("text", 0xFFEEEEEE), NativeQqGroupManagement.background(), 0.13f));
            LinearLayout.LayoutParams rules = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)); rules.topMargin = dp(20); rules.bottomMargin = dp(10);
            body.addView(rule, rules); text(body, title, 17, false).setTypeface(null, Typeface.BOLD);
        }
        /**
         * Each button is added to controls so that lock can enable or disable it. Clicks are
         * ignored while a request is in flight or the page is no longer alive.
         */
        Button button(LinearLayout layout, String label, boolean primary, Runnable action) {
            Button button = new Button(context); button.setText(label); button.setAllCaps(false); button.setTextSize(14);
            button.setGravity(Gravity.CENTER); button.setPadding(dp(12), dp(8), dp(12), dp(8));
            NativeQqGlass.apply(button, primary, NativeQqChannelManagement.accent(true));
            button.setMinHeight(dp(48)); LinearLayout.LayoutParams slot = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); slot.topMargin = dp(8);
            layout.addView(button, slot); controls.add(button);
            button.setOnClickListener(view -> { if (alive() && !busy) { view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); action.run(); } });
            return button;
        }
        /**
         * Builds a label row with a switch. Tapping the row flips the switch only after settings
         * have loaded, and flipping changes nothing on the server until save runs.
         */
        void toggle(int index) {
            LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(8), 0, dp(8));
            body.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout labels = column(); row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            text(labels, LABELS[index], 15, false).setPadding(0, dp(4), dp(12), 0);
            text(labels, HINTS[index], 12, true).setPadding(0, dp(4), dp(16), dp(5));
            Switch toggle = new Switch(context); toggle.setContentDescription(LABELS[index]); toggle.setMinHeight(dp(48)); toggle.setShowText(false);
            int background = NativeQqGroupManagement.background(), accent = accent(true);
            // ColorStateList uses the first state set that matches, so the checked entry must come
            // before the empty fallback entry.
            toggle.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                    new int[]{accent, NativeQqGroupManagement.foreground("muted", 0xFF9CABBC)}));
            toggle.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                    new int[]{NativeQqPalette.blend(accent, background, 0.4f), NativeQqPalette.blend(0xFF808080, background, 0.3f)}));
            row.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); switches[index] = toggle; controls.add(toggle);
            row.setOnClickListener(view -> {
                if (alive() && !busy && saved != null) {
                    toggle.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    toggle.setChecked(!toggle.isChecked());
                }
            });
        }
        /**
         * Sets busy before the alive check, so the guard in request still sees the flag after the
         * page closes. The loop first enables or disables every control, and the lines after it
         * override the three summary buttons. lock(false) does not guarantee that anything is
         * enabled: with saved null, every registered control stays disabled.
         */
        void lock(boolean value) {
            busy = value; if (!alive()) return;
            for (View view : controls) view.setEnabled(!value && saved != null);
            load.setEnabled(!value && saved != null && saved.optBoolean("summary_enabled") && pending == null);
            chooseChannel.setEnabled(!value && pending == null && channels.length() > 0);
            // run remains usable while a summary is pending, so the user can always check that
            // result, even if summaries were turned off later.
            run.setEnabled(!value && (pending != null
                    || (saved != null && saved.optBoolean("summary_enabled") && !channel.isEmpty())));
            // The same button either starts a new charge or queries the pending one, depending on
            // pending.
            run.setText(pending == null ? "总结当前子频道 · 1 点" : "查看本次总结结果");
        }
        /**
         * Keeps the in-memory and stored intent in step, and null removes the stored key. apply()
         * writes in the background.
         */
        void remember(JSONObject value) {
            pending = value;
            SharedPreferences.Editor editor = preferences.edit();
            if (value == null) editor.remove(pendingKey); else editor.putString(pendingKey, value.toString());
            editor.apply();
        }
        /**
         * Merges extra over bot_id and action, so an extra key with the same name replaces that
         * key. The call is skipped silently while busy or not alive, which is why a chained call
         * made inside a callback only goes out after the unlock.
         */
        void request(String action, JSONObject extra, Success callback) {
            if (!alive() || busy) return;
            JSONObject payload = obj("bot_id", bot.optLong("id"), "action", action);
            try {
                if (extra != null) {
                    Iterator<String> keys = extra.keys();
                    while (keys.hasNext()) { String key = keys.next(); payload.put(key, extra.get(key)); }
                }
            } catch (JSONException error) { status.setText("频道参数无效"); return; }
            // Locking before the post stops a second tap from sending a duplicate request while
            // the first is in flight.
            lock(true);
            try {
                api.post(NativePayloadProtection.s(""), payload,
                        response -> main.post(() -> {
                            if (!alive()) return;
                            // Unlocks before running the callback so the callback can chain
                            // another request, as with checkResult resending a summary or a guild
                            // pick loading its channels.
                            lock(false);
                            if (response == null || !response.isSuccessful() || response.data == null
                                    || !response.data.optBoolean("ok", false)) {
                                status.setText((response == null ? "请求未完成" : response.message("操作未完成，请检查 QQ 官方权限"))
                                        + (pending == null ? "" : "。请查看本次总结结果，不会重新扣费。"));
                                return;
                            }
                            try { callback.accept(response.data); }
                            catch (RuntimeException error) { status.setText("页面未能显示结果，请重新打开频道管理"); }
                        }));
            } catch (RuntimeException error) {
                lock(false);
                status.setText(pending == null ? "请求未完成，请稍后重试" : "结果尚待确认，请查看本次总结结果，不会重新扣费。");
            }
        }
        /**
         * Uses the settings object the server returns and sets each switch by its FLAGS index. The
         * summary tools are shown when summaries are enabled or an intent is still pending, so a
         * paid result is never hidden.
         */
        void displaySettings(JSONObject data) {
            saved = data.optJSONObject("settings");
            if (saved == null) { status.setText("频道设置格式无效"); return; }
            for (int i = 0; i < FLAGS.length; i++) switches[i].setChecked(saved.optBoolean(FLAGS[i]));
            summaryTools.setVisibility(saved.optBoolean("summary_enabled") || pending != null ? View.VISIBLE : View.GONE);
            lock(false);
        }
        /**
         * Sends the current switch states, then shows the settings the server returns, so the UI
         * reflects what was actually stored.
         */
        void save() {
            JSONObject settings = new JSONObject();
            try { for (int i = 0; i < FLAGS.length; i++) settings.put(FLAGS[i], switches[i].isChecked()); } catch (JSONException ignored) { return; }
            request("channel_save", obj("settings", settings), data -> { displaySettings(data); status.setText("频道设置已保存。"); });
        }
        /**
         * Does nothing while an intent is pending, because changing the target could orphan it.
         * Picking a guild clears the old sub-channel, then loads that guild's channels.
         */
        void loadGuilds() {
            if (pending != null) return;
            status.setText("正在读取机器人可访问的频道…");
            request("channel_guilds", null, data -> {
                JSONArray values = data.optJSONArray("guilds");
                guilds = values == null ? new JSONArray() : values;
                if (guilds.length() == 0) { status.setText("QQ 未返回可访问的频道，请检查官方权限。"); return; }
                String[] labels = new String[guilds.length()];
                for (int i = 0; i < labels.length; i++) labels[i] = guilds.optJSONObject(i).optString("name", "未命名频道");
                AlertDialog picker = NativeQqGroupManagement.themedDialog(context).setTitle("选择频道")
                        .setItems(labels, (unused, index) -> {
                            if (!alive() || busy || pending != null) return;
                            JSONObject selected = guilds.optJSONObject(index);
                            guild = selected.optString("id"); guildLabel = selected.optString("name");
                            // Clearing channel here disables run until a sub-channel from the new
                            // guild is chosen.
                            channel = ""; channels = new JSONArray();
                            load.setText("频道 · " + guildLabel); chooseChannel.setText("选择子频道");
                            request("channel_channels", obj("guild_id", guild), channelData -> {
                                JSONArray items = channelData.optJSONArray("channels");
                                channels = new JSONArray();
                                if (items != null) for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.optJSONObject(i);
                                    // Entries whose type is 2 or 4 are dropped; an entry with no
                                    // type counts as 0 and is kept.
                                    if (item != null && item.optInt("type", 0) != 2 && item.optInt("type", 0) != 4)
                                        channels.put(item);
                                }
                                status.setText(channels.length() > 0 ? "请选择要总结的子频道。" : "没有可读取内容的子频道。");
                                // request already unlocked before this callback ran, but the
                                // enabled state depends on channels, which has just changed, so
                                // lock runs again.
                                lock(false);
                            });
                        }).setNegativeButton("取消", null).create();
                picker.show(); NativeQqGlass.dialog(picker);
            });
        }
        /**
         * Picker item index i maps directly to channels[i], because labels are built in the same
         * order.
         */
        void chooseChannel() {
            if (pending != null || channels.length() == 0) return;
            String[] labels = new String[channels.length()];
            for (int i = 0; i < labels.length; i++) labels[i] = channels.optJSONObject(i).optString("name", "未命名子频道");
            AlertDialog picker = NativeQqGroupManagement.themedDialog(context).setTitle("选择子频道")
                    .setItems(labels, (unused, index) -> {
                        if (!alive() || busy || pending != null) return;
                        JSONObject selected = channels.optJSONObject(index);
                        channel = selected.optString("id"); channelLabel = selected.optString("name");
                        chooseChannel.setText("子频道 · " + channelLabel); lock(false);
                    }).setNegativeButton("取消", null).create();
            picker.show(); NativeQqGlass.dialog(picker);
        }
        /**
         * The outcome depends on status. "succeeded" with text shows the summary and clears the
         * intent. "ready" with text shows it but keeps the intent until delivery is confirmed.
         * "failed" clears the intent. Anything else, including "succeeded" with an empty summary,
         * keeps it as still processing.
         */
        void showResult(JSONObject data) {
            String state = data.optString("status");
            if (("succeeded".equals(state) || "ready".equals(state)) && !data.optString("summary").isEmpty()) {
                result.setText(data.optString("summary")); result.setVisibility(View.VISIBLE);
                status.setText("succeeded".equals(state) ? "总结完成，本次扣费 1 点。" : "总结已生成，正在确认送达。");
                if ("succeeded".equals(state)) remember(null);
            } else if ("failed".equals(state)) {
                remember(null); status.setText("本次总结未完成，未扣费或已退回预占额度。");
            } else {
                status.setText("本次总结仍在处理中，请稍后查看；不会重复扣费。");
            }
            lock(false);
        }
        /**
         * Looks up the result by the stored request_id. If the server reports "missing", it
         * resends channel_summary using the stored intent itself as the extra fields, so every
         * retry reuses the same request_id, guild and channel.
         */
        void checkResult() {
            if (pending == null) return;
            status.setText("正在处理本次总结…");
            request("channel_result", obj("request_id", pending.optString("request_id")), data -> {
                if ("missing".equals(data.optString("status"))) request("channel_summary", pending, this::showResult);
                else showResult(data);
            });
        }
        /**
         * A pending intent always takes priority: tapping run then only checks that result. A new
         * summary also needs a chosen sub-channel and saved settings with summaries enabled.
         */
        void summarize() {
            if (pending != null) { checkResult(); return; }
            if (channel.isEmpty() || saved == null || !saved.optBoolean("summary_enabled")) return;
            AlertDialog confirm = NativeQqGroupManagement.themedDialog(context)
                    .setTitle("总结当前子频道")
                    .setMessage(guildLabel + " / " + channelLabel + "\n\n总结最近可读取的内容，本次扣费 1 点。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("总结 · 1 点", (unused, value) -> {
                        if (!alive() || busy || pending != null) return;
                        // The intent, with a fresh UUID, is persisted before any network call, so
                        // if the process dies mid-request, reopening the page resumes with the
                        // same id.
                        remember(obj("request_id", UUID.randomUUID().toString(), "guild_id", guild, "channel_id", channel));
                        checkResult();
                    }).create();
            confirm.show(); NativeQqGlass.dialog(confirm);
        }
        /**
         * Builds the view tree first, because lock reads load, chooseChannel and run. The dialog
         * must be showing before lock(true), since alive() needs it visible.
         */
        void open() {
            panel = column(); panel.setPadding(dp(20), dp(8), dp(20), dp(16));
            panel.setBackgroundColor(NativeQqGroupManagement.background());
            Button back = button(panel, "‹  返回在线机器人", false, () -> dialog.dismiss());
            // The back button is kept out of controls so it stays enabled when settings fail to
            // load and saved remains null, leaving the user a way out.
            controls.remove(back);
            LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL); panel.addView(header);
            TextView icon = new TextView(context); icon.setText("♯"); icon.setTextSize(28); icon.setGravity(Gravity.CENTER);
            icon.setTextColor(NativeQqPalette.readable(accent(true), NativeQqGroupManagement.background()));
            GradientDrawable mark = new GradientDrawable(); mark.setColor(NativeQqPalette.blend(accent(true), NativeQqGroupManagement.background(), 0.13f)); mark.setCornerRadius(dp(12));
            icon.setBackground(mark); header.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
            LinearLayout copy = column(); copy.setPadding(dp(12), 0, 0, 0); header.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            text(copy, "频道管理", 25, false).setTypeface(null, Typeface.BOLD);
            text(copy, bot.optString("bot_name", bot.optString("persona_name", bot.optString("app_id", "当前机器人"))), 12, true);
            ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true); panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            body = column(); scroll.addView(body);
            separator("消息回复"); toggle(0); toggle(1); separator(""); toggle(2);
            save = button(body, "保存频道设置", true, this::save);
            // Stays hidden until displaySettings decides whether summaries are enabled or an
            // intent is pending.
            summaryTools = column(); body.addView(summaryTools); summaryTools.setVisibility(View.GONE);
            text(summaryTools, "总结最近内容", 17, false).setTypeface(null, Typeface.BOLD);
            text(summaryTools, "仅读取机器人有权限访问的最近帖子或已接收消息，不代表全频道历史；不会写入人设记忆。", 12, true);
            load = button(summaryTools, "选择 / 刷新频道", false, this::loadGuilds);
            chooseChannel = button(summaryTools, "选择子频道", false, this::chooseChannel);
            run = button(summaryTools, "总结当前子频道 · 1 点", true, this::summarize);
            // A polite live region makes screen readers announce each status change.
            status = text(body, "正在读取频道设置…", 13, true); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            result = text(body, "", 15, false); result.setTextIsSelectable(true); result.setLineSpacing(dp(5), 1.1f); result.setVisibility(View.GONE);
            dialog = new Dialog(context, NativeQqPalette.dark(NativeQqGroupManagement.background())
                    ? android.R.style.Theme_DeviceDefault_NoActionBar
                    : android.R.style.Theme_DeviceDefault_Light_NoActionBar);
            dialog.setContentView(panel); dialog.setCanceledOnTouchOutside(false);
            // Dismissing marks the session closed and drops queued main-thread callbacks, so late
            // responses are discarded.
            dialog.setOnDismissListener(value -> { closed = true; main.removeCallbacksAndMessages(null); });
            // A layout of -1 by -1 is MATCH_PARENT in both directions; getWindow is used only
            // after show.
            dialog.show(); Window window = dialog.getWindow(); window.setLayout(-1, -1);
            window.setStatusBarColor(NativeQqGroupManagement.background());
            window.setNavigationBarColor(NativeQqGroupManagement.background());
            window.getDecorView().setSystemUiVisibility(NativeQqPalette.dark(NativeQqGroupManagement.background())
                    ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            panel.setOnApplyWindowInsetsListener((view, insets) -> {
                // Padding is rebuilt from the base values plus the current insets each time, so
                // repeated inset passes do not add up.
                panel.setPadding(dp(20) + insets.getSystemWindowInsetLeft(), dp(8) + insets.getSystemWindowInsetTop(),
                        dp(20) + insets.getSystemWindowInsetRight(), dp(12) + insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            });
            // busy stays set until the security check answers, so no button acts before then.
            panel.requestApplyInsets(); lock(true);
            // Settings are requested only when the response carries a non-empty csrf_token. That
            // call comes after lock(false), so request's busy guard does not block it.
            api.get(NativePayloadProtection.s(""), response -> main.post(() -> {
                        if (!alive()) return; lock(false);
                        if (response == null || !response.isSuccessful()
                                || response.data == null || response.data.optString("csrf_token").isEmpty()) {
                            status.setText("安全会话初始化失败，请重新打开频道管理"); return;
                        }
                        request("channel_settings", null, data -> { displaySettings(data); status.setText(pending == null ? "" : "存在待确认的总结，可查看本次结果，不会重复扣费。"); });
                    }));
        }
    }
}
