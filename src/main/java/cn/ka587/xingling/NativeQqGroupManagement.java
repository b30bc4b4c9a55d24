/*
 * Shows a full-screen native dialog for one QQ bot: its known groups, per-group reply and
 * moderation settings, join-request review, auto-approval strategies, manual mute and recall, an
 * audit log and, in a separate mode, the daily chat quota. open and openDailyQuota create a
 * Session, which builds the fixed header and then calls bootstrap to get a session with a
 * csrf_token. Only after that does it load the group list, or the quota settings in quota-only
 * mode. Every page rebuilds the scrolling body through clear and talks to the server through
 * request, whose callbacks return on the main thread. Those callbacks are dropped when the
 * generation counter or the selected group has changed. A mutation whose outcome cannot be known
 * sets a sticky uncertain flag, and from then on every remote-changing control in that dialog
 * stays disabled.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Full-screen native dialog for managing a QQ bot's groups, join requests, approval strategies and daily quota. */
public final class NativeQqGroupManagement {
    private static final String PATH = "/api/commercial/qq-hub/official/group-management";
    private static final String WARNING = "";
    /**
     * Index order matters: permissions() reads positions 0 and 1 as the base mute and recall
     * rights and 4 and 5 as their AI counterparts. It renders positions 6 and 7 in a separate
     * section, so reordering this array changes both validation and layout.
     */
    private static final String[] FLAGS = {"allow_mute", "allow_recall", "allow_join_review", "allow_auto_approval", "allow_ai_mute", "allow_ai_recall", "reply_mention_sender", "group_memory_enabled"};
    /**
     * Parallel to FLAGS: permissions() uses the same index for the checkbox label and the settings
     * key, so both arrays must keep the same length and order.
     */
    private static final String[] LABELS = {"",
            "\u5141\u8bb8\u64a4\u56de\u6d88\u606f",
            "",
            "\u5141\u8bb8\u7ba1\u7406\u81ea\u52a8\u5ba1\u6279\u7b56\u7565",
            "\u5141\u8bb8 AI \u81ea\u4e3b\u7981\u8a00\u5f53\u524d\u53d1\u8a00\u4eba",
            "\u5141\u8bb8 AI \u81ea\u4e3b\u64a4\u56de\u5f53\u524d\u6d88\u606f",
            "\u56de\u590d\u65f6 @ \u53d1\u8a00\u4eba\uff08\u5173\u95ed\u5219\u5f15\u7528\u5f53\u524d\u6d88\u606f\uff09",
            "\u542f\u7528\u9694\u79bb\u7684\u7fa4\u804a\u8bb0\u5fc6\uff08\u6309\u7fa4\u4e0e\u53d1\u8a00\u4eba\u5206\u522b\u4fdd\u5b58\uff09"};
    /**
     * Static-only holder; the per-dialog state lives in Session instances.
     */
    private NativeQqGroupManagement() {}
    /** Copies the session endpoint's Set-Cookie headers into the WebView cookie store and the screen's cookie cache. */
    public static void syncSessionCookie(Object screen, HttpURLConnection connection) {
        // Only connections whose URL path equals the path returned by
        // NativePayloadProtection.decryptString are handled. Every other connection, or a null
        // screen or connection, returns without touching cookies.
        if (screen == null || connection == null || !NativePayloadProtection.decryptString("").equals(connection.getURL().getPath())) return;
        try {
            CookieManager manager = CookieManager.getInstance();
            boolean found = false;
            // Header names are compared case-insensitively. The status-line entry has a null key,
            // and equalsIgnoreCase simply returns false for it.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey()) || header.getValue() == null) continue;
                for (String cookie : header.getValue()) { manager.setCookie(connection.getURL().toString(), cookie); found = true; }
            }
            // With no Set-Cookie header there is nothing to persist, so the flush and the cache
            // write are skipped.
            if (!found) return;
            manager.flush();
            // getDeclaredField looks only at the screen's own class, not its superclasses. If the
            // field is missing, the reflective exception is swallowed after the WebView store has
            // already been updated.
            java.lang.reflect.Field cache = screen.getClass().getDeclaredField("sessionCookieCache"); cache.setAccessible(true);
            cache.set(screen, manager.getCookie(connection.getURL().toString()));
        } catch (RuntimeException | ReflectiveOperationException ignored) {}
    }

    /**
     * OR-ing in 0xFF000000 forces the alpha byte to opaque, so 0x80263341 becomes 0xFF263341.
     * Contrast checks and the window bar colours therefore never see a translucent colour.
     */
    static int background() { return NativeAudioTheme.color("panel", 0xFF263341) | 0xFF000000; }

    /**
     * Takes the themed colour for a role, or the fallback, and passes it through
     * NativeQqPalette.readable against the opaque panel background.
     */
    static int foreground(String role, int fallback) {
        return NativeQqPalette.readable(NativeAudioTheme.color(role, fallback), background());
    }

    /**
     * Chooses the device-default dark or light AlertDialog theme from
     * NativeQqPalette.dark(background()), so pop-up pickers and confirmations match the
     * full-screen panel.
     */
    static android.app.AlertDialog.Builder themedDialog(Context context) {
        return new android.app.AlertDialog.Builder(context, NativeQqPalette.dark(background()) ? android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK : android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    /**
     * Opens nothing unless the context unwraps to a live Activity and the bot has a positive id.
     * Invalid calls return silently rather than throw.
     */
    public static void open(Object screen, Context context, JSONObject bot, NativeApiClient api) {
        Activity activity = activity(context);
        if (screen == null || bot == null || bot.optLong("id") <= 0 || api == null || activity == null) return;
        new Session(screen, activity, bot, api).open();
    }

    /** Opens a session that only shows the daily chat quota page. */
    public static void openDailyQuota(Object screen, Context context, JSONObject bot, NativeApiClient api) {
        // Unlike open, this entry point requires the bot's daily_quota_authorized flag and does
        // not check the bot id.
        Activity activity = activity(context);
        if (screen == null || bot == null || !bot.optBoolean("daily_quota_authorized", false)
                || api == null || activity == null) return;
        Session session = new Session(screen, activity, bot, api);
        // quotaOnly must be set before open(), which reads it to pick the title, hide the group
        // and menu controls and choose which request follows bootstrap.
        session.quotaOnly = true;
        session.open();
    }

    private static Activity activity(Context context) {
        // Walks the ContextWrapper chain at most 12 levels deep. It returns null for a finishing
        // or destroyed Activity, so no dialog is attached to a dying window.
        for (int i = 0; i < 12 && context != null; i++) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                return activity.isFinishing() || activity.isDestroyed() ? null : activity;
            }
            if (!(context instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base context is itself would loop for ever; stop instead.
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    /**
     * Takes alternating key/value arguments, for example obj("op", "add", "seconds", 60). A
     * JSONException becomes an IllegalArgumentException, which the button and confirm handlers
     * show in the status line.
     */
    private static JSONObject obj(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int i=0;i<values.length;i+=2) object.put((String) values[i], values[i+1]); }
        catch (JSONException ex) { throw new IllegalArgumentException("\u7ba1\u7406\u53c2\u6570\u65e0\u6548"); }
        return object;
    }

    private static JSONArray array(JSONObject object, String name) {
        // Never returns null: a missing object or a missing or non-array field yields an empty
        // array, so callers can loop without checks.
        JSONArray value = object == null ? null : object.optJSONArray(name);
        return value == null ? new JSONArray() : value;
    }

    private static String json(Object value) {
        // Both Java null and JSONObject.NULL render as an empty string. Anything else uses its
        // toString, so nested objects print as compact JSON.
        if (value == null || value == JSONObject.NULL) return "";
        return String.valueOf(value);
    }

    /**
     * Receives response.data of a successful request, always on the main thread.
     */
    @FunctionalInterface private interface Success { void accept(JSONObject data); }

    /**
     * Holds all state for one open dialog. Its methods assume they run on the main thread, because
     * server callbacks are re-posted through main before they touch views or fields.
     */
    static final class Session {
        final Object screen;
        final Activity context;
        final JSONObject bot;
        final NativeApiClient api;
        /**
         * Every server callback is re-posted here, and the dismiss listener clears its queue so no
         * queued callback runs after close.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Every view whose enabled state lock() manages. clear() resets it to the header controls
         * before each page is drawn.
         */
        final List<View> controls = new ArrayList<>();
        /**
         * Subset of the registered buttons that change server state; these stay disabled once
         * uncertain is set.
         */
        final Set<View> mutations = new LinkedHashSet<>();
        /**
         * Parallel to groupLabels: index i in one list always describes index i in the other,
         * which chooseGroup and the rename path rely on.
         */
        final List<String> groups = new ArrayList<>();
        final List<String> groupLabels = new ArrayList<>();
        Dialog dialog;
        LinearLayout panel;
        LinearLayout body;
        LinearLayout menu;
        TextView groupButton, replyModeButton, status;
        /**
         * Last settings object the server returned for the current group. selectGroup resets it
         * and permissions() reads it.
         */
        JSONObject settings = new JSONObject();
        /**
         * Empty until a group is selected. page() refuses to switch pages and lock() disables the
         * menu while it is empty.
         */
        String group = "";
        /**
         * Bumped on group switch, page change, history navigation and dismiss. Async callbacks and
         * confirmations compare a captured copy, and a mismatch makes them do nothing.
         */
        int generation;
        /**
         * busy covers one in-flight request at a time. closed is set on dismiss. uncertain is
         * never cleared during the session once set. quotaOnly switches open() to the quota page.
         */
        boolean busy, closed, uncertain, quotaOnly;

        Session(Object screen, Activity context, JSONObject bot, NativeApiClient api) {
            this.screen = screen; this.context = context; this.bot = bot; this.api = api;
        }

        /**
         * Converts dp to pixels with the display density; at density 2.75, dp(16) is round(44.0) =
         * 44 px.
         */
        int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

        boolean alive() {
            if (closed || context.isFinishing() || context.isDestroyed() || dialog == null || !dialog.isShowing()) return false;
            // Reads the screen object's private destroyed field reflectively. If the field cannot
            // be read the session counts as dead, so every click and callback becomes a no-op.
            try { java.lang.reflect.Field field = screen.getClass().getDeclaredField("destroyed"); field.setAccessible(true); return !field.getBoolean(screen); }
            catch (ReflectiveOperationException ignored) { return false; }
        }

        LinearLayout column() {
            LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL); return layout;
        }

        TextView text(LinearLayout parent, String value, boolean secondary) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextSize(secondary ? 13 : 15);
            view.setTextColor(foreground(secondary ? "muted" : "text", secondary ? 0xFF9CABBC : 0xFFEEEEEE));
            view.setPadding(0, dp(8), 0, dp(8));
            view.setTextIsSelectable(true);
            parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }

        /**
         * Every button is registered with controls, and remote-changing ones also with mutations.
         * The click handler re-checks alive, busy and uncertain, because the enabled state can lag
         * behind those flags.
         */
        TextView button(LinearLayout parent, String value, boolean changesRemoteState, Runnable action) {
            Button button = new Button(context);
            button.setText(value); button.setAllCaps(false); button.setTextSize(14);
            button.setTextColor(foreground("text", 0xFFEEEEEE));
            NativeQqGlass.apply(button, changesRemoteState);
            button.setGravity(Gravity.CENTER);
            button.setMinHeight(dp(48));
            // Menu buttons wrap their content so the horizontal scroller can size its row;
            // everywhere else buttons fill the width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(parent == menu ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(4); params.rightMargin = dp(4); parent.addView(button, params);
            controls.add(button); if (changesRemoteState) mutations.add(button);
            // Only IllegalArgumentException, the type thrown by integer(), obj() and the form
            // checks, is turned into status text; any other exception from the action propagates.
            button.setOnClickListener(view -> { if (!alive() || busy || (uncertain && changesRemoteState)) return; view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); try { action.run(); } catch (IllegalArgumentException ex) { status.setText(ex.getMessage()); } });
            // A button created while a request is running, or after uncertain was set, starts in
            // the state lock() would give it.
            button.setEnabled(!busy && (!changesRemoteState || !uncertain));
            return button;
        }

        /**
         * Puts the label as a muted line above the field. Number fields use TYPE_CLASS_NUMBER
         * without sign or decimal flags, so only digits can be typed.
         */
        EditText input(String label, String value, boolean number, boolean multiline) {
            text(body, label, true);
            EditText input = new EditText(context);
            input.setText(value); input.setTextSize(14); input.setTextColor(foreground("text", 0xFFEEEEEE));
            input.setHintTextColor(foreground("muted", 0xFF9CABBC));
            input.setBackgroundTintList(ColorStateList.valueOf(foreground("accent", 0xFF07C160)));
            input.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
            input.setSingleLine(!multiline);
            if (multiline) input.setMinLines(3);
            body.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); controls.add(input); return input;
        }

        CheckBox check(String value, boolean checked) {
            CheckBox box = new CheckBox(context); box.setText(value); box.setTextColor(foreground("text", 0xFFEEEEEE));
            // ColorStateList takes the first matching state set: checked boxes get the accent
            // tint, and the empty set that follows matches every other state, giving the muted
            // tint.
            box.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{foreground("accent", 0xFF07C160), foreground("muted", 0xFF9CABBC)}));
            box.setChecked(checked); box.setPadding(0, dp(5), 0, dp(5)); body.addView(box); controls.add(box); return box;
        }

        String value(EditText input) { return input.getText().toString().trim(); }

        /**
         * Accepts digits only, after trimming. "007" parses to 7, while "-5", "1e3" or a blank
         * field fail the regex. Digit strings too large for an int fail inside parseInt, and both
         * cases produce the same range message.
         */
        int integer(EditText input, int min, int max) {
            try {
                String raw = value(input);
                if (!raw.matches("[0-9]+")) throw new NumberFormatException();
                int number = Integer.parseInt(raw);
                if (number < min || number > max) throw new NumberFormatException();
                return number;
            } catch (NumberFormatException ex) { throw new IllegalArgumentException("请输入 " + min + "–" + max + " 的整数"); }
        }

        void lock(boolean value) {
            busy = value;
            // A control is enabled only when nothing is in flight and it is not a remote-changing
            // control in the uncertain state.
            for (View control : controls) control.setEnabled(!value && (!uncertain || !mutations.contains(control)));
            // Without a selected group the menu stays disabled even while unlocking, because every
            // page needs a group.
            if (group.isEmpty()) for (int i=0;i<menu.getChildCount();i++) menu.getChildAt(i).setEnabled(false);
            // The group picker is usable only when there is at least one known group.
            groupButton.setEnabled(!value && !groups.isEmpty());
        }

        void clear(String emptyMessage) {
            // Re-registers the group button and the menu buttons after wiping the list, so later
            // lock() calls still reach the header. Body-specific controls are dropped with the
            // views.
            body.removeAllViews(); controls.clear(); mutations.clear(); controls.add(groupButton);
            for (int i=0;i<menu.getChildCount();i++) controls.add(menu.getChildAt(i));
            text(body, emptyMessage, false);
            // Clearing the page keeps the uncertain warning visible, because the flag outlives
            // every page change.
            status.setText(uncertain ? "\u7ed3\u679c\u9700\u6838\u67e5\uff0c\u5df2\u6682\u505c\u672c\u7a97\u53e3\u7ba1\u7406\u63d0\u4ea4\u3002\u8bf7\u67e5\u770b\u64cd\u4f5c\u8bb0\u5f55\u548c QQ \u5b9e\u9645\u72b6\u6001\uff0c\u4e0d\u8981\u76f2\u76ee\u91cd\u8bd5\u3002" : "");
            lock(false);
        }

        void confirm(String title, String summary, Runnable action) {
            if (!alive() || busy || uncertain) return;
            // Captures the generation and group at the time the dialog is shown. A confirmation
            // left open across a page switch, group change or dismiss then does nothing when
            // pressed.
            final int token = generation; final String expected = group;
            themedDialog(context).setTitle(title).setMessage(summary + "" + group + "\n\u8bf7\u786e\u8ba4\u673a\u5668\u4eba\u3001\u6240\u6709\u5173\u8054\u7fa4\u548c\u76ee\u6807\u65e0\u8bef\u3002").setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton("\u786e\u8ba4", (dialog, which) -> {
                        if (!alive() || busy || uncertain || token != generation || !expected.equals(group)) return;
                        try { action.run(); } catch (IllegalArgumentException ex) { status.setText(ex.getMessage()); }
                    }).show();
        }

        void request(String action, JSONObject extra, boolean mutation, Success success) {
            if (!alive() || busy || (mutation && uncertain)) return;
            int token = generation; String target = group;
            // Every call carries bot_id, the action name and the current group. Extra fields are
            // copied after these and can override them; history sends an empty group_openid for
            // private chats.
            JSONObject body = obj("bot_id", bot.optLong("id"), "action", action, "group_openid", target);
            try {
                if (extra != null) { Iterator<String> keys = extra.keys(); while (keys.hasNext()) { String key = keys.next(); body.put(key, extra.get(key)); } }
                // Each mutation call gets a fresh random UUID as request_id, so two clicks produce
                // two different ids.
                if (mutation) body.put("request_id", UUID.randomUUID().toString());
            } catch (JSONException ex) { status.setText("\u8bf7\u6c42\u53c2\u6570\u65e0\u6548"); return; }
            // Locking before the call keeps a second request from starting while this one is
            // outstanding.
            lock(true); status.setText(""); 
            try {
            api.post(NativePayloadProtection.decryptString(""), body, response -> main.post(() -> {
                // A stale response, where the session closed, the generation moved or the group
                // changed, is dropped before it can draw into another page.
                if (!alive() || token != generation || !target.equals(group)) return;
                lock(false);
                // A call succeeds only when the HTTP response is successful, has data, and that
                // data holds ok set to true.
                if (response == null || !response.isSuccessful() || response.data == null || !response.data.optBoolean("ok", false)) {
                    JSONObject failed = response == null ? null : response.data;
                    // A failed mutation counts as uncertain when the server may have acted: no
                    // response, status 0 or lower, status 500 or higher, a body without a boolean
                    // ok, or result_unknown set. A 409 with {"ok":false} stays certain, but a 502
                    // locks all mutations.
                    if (mutation && (response == null || response.status <= 0 || response.status >= 500
                            || failed == null || !(failed.opt("ok") instanceof Boolean)
                            || failed.optBoolean("result_unknown", false)))
                        uncertain = true;
                    status.setText((response == null ? "\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25" : response.message("\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5 QQ \u6388\u6743\u548c\u7fa4\u5185\u8eab\u4efd")) + (uncertain ? "\n\u7ed3\u679c\u9700\u6838\u67e5\uff0c\u5df2\u6682\u505c\u672c\u7a97\u53e3\u7ba1\u7406\u63d0\u4ea4\u3002\u8bf7\u67e5\u770b\u64cd\u4f5c\u8bb0\u5f55\u548c QQ \u5b9e\u9645\u72b6\u6001\uff0c\u4e0d\u8981\u76f2\u76ee\u91cd\u8bd5\u3002" : ""));
                    lock(false);
                    return;
                }
                status.setText(response.data.optString("message", mutation ? "\u64cd\u4f5c\u5df2\u5b8c\u6210" : "\u8bfb\u53d6\u5b8c\u6210"));
                // The callback runs after the server has accepted the change, so a rendering
                // failure in a mutation also sets uncertain. That prevents a resubmit from
                // repeating a change that already took effect.
                try { success.accept(response.data); }
                catch (RuntimeException ex) { if (mutation) uncertain = true; status.setText(mutation ? "\u63d0\u4ea4\u5df2\u5b8c\u6210\uff0c\u4f46\u9875\u9762\u5237\u65b0\u5931\u8d25\u3002\u8bf7\u67e5\u770b\u64cd\u4f5c\u8bb0\u5f55\u548c QQ \u5b9e\u9645\u72b6\u6001\uff0c\u4e0d\u8981\u91cd\u590d\u63d0\u4ea4\u3002" : "\u9875\u9762\u6570\u636e\u65e0\u6cd5\u663e\u793a\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762"); lock(false); }
            }));
            } catch (RuntimeException ex) {
                // The call may already have been dispatched when post throws, so a mutation is
                // treated as having an unknown outcome.
                if (mutation) uncertain = true;
                status.setText(mutation ? "\u63d0\u4ea4\u7ed3\u679c\u9700\u6838\u67e5\uff1b\u5df2\u6682\u505c\u7ba1\u7406\u63d0\u4ea4\u3002\u8bf7\u67e5\u770b\u8bb0\u5f55\uff0c\u4e0d\u8981\u76f2\u76ee\u91cd\u8bd5\u3002" : "\u8bf7\u6c42\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0");
                lock(false);
            }
        }

        /**
         * Appends the value's raw JSON text as a selectable muted block under a title.
         */
        void details(String title, Object value) { text(body, title + "\n" + json(value), true); }

        void open() {
            // Builds the header top to bottom: back button, title, bot line, group button,
            // horizontal menu and status line. The scrolling body comes last and takes the
            // remaining height.
            panel = column(); panel.setPadding(dp(16), dp(8), dp(16), dp(16)); panel.setBackgroundColor(background());
            button(panel, "\u2039  \u8fd4\u56de\u5728\u7ebf\u673a\u5668\u4eba\u8bbe\u7f6e", false, () -> dialog.dismiss());
            TextView title = text(panel, quotaOnly ? "\u804a\u5929\u65e5\u989d\u5ea6" : "\u7fa4\u804a\u7ba1\u7406", false);
            title.setTextSize(25); title.setTypeface(null, Typeface.BOLD);
            text(panel, "\u673a\u5668\u4eba " + bot.optString("app_id", String.valueOf(bot.optLong("id"))) + " · " + bot.optString("persona_name", "\u5f53\u524d\u4eba\u8bbe"), false);
            // groupButton and menu must exist before the first lock() call in bootstrap, because
            // lock dereferences both.
            groupButton = button(panel, "\u8bfb\u53d6\u5df2\u8bc6\u522b\u7fa4\u2026", false, this::chooseGroup);
            HorizontalScrollView menuScroll = new HorizontalScrollView(context); menuScroll.setHorizontalScrollBarEnabled(false);
            menu = column(); menu.setOrientation(LinearLayout.HORIZONTAL); menuScroll.addView(menu); panel.addView(menuScroll);
            button(menu, "\u6743\u9650\u8bbe\u7f6e", false, () -> page("permissions"));
            button(menu, "\u5165\u7fa4\u7533\u8bf7", false, () -> page("requests"));
            button(menu, "\u81ea\u52a8\u5ba1\u6279\u7b56\u7565", false, () -> page("strategies"));
            button(menu, "\u4eba\u5de5\u64cd\u4f5c", false, () -> page("manual"));
            button(menu, "\u64cd\u4f5c\u8bb0\u5f55", false, () -> page("audit"));
            status = text(panel, "", true); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            // Zero height with weight 1 makes the scroller fill whatever the header leaves, and
            // fillViewport stretches a short body to that height.
            body = column(); ScrollView scroller = new ScrollView(context); scroller.setFillViewport(true); scroller.addView(body); panel.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            dialog = new Dialog(context, NativeQqPalette.dark(background()) ? android.R.style.Theme_DeviceDefault_NoActionBar : android.R.style.Theme_DeviceDefault_Light_NoActionBar); dialog.setContentView(panel);
            // Dismissal marks the session closed, bumps the generation and drops queued
            // main-thread callbacks. Responses that arrive later find alive() false and do
            // nothing.
            dialog.setOnDismissListener(ignored -> { closed = true; generation++; main.removeCallbacksAndMessages(null); });
            // -1 is MATCH_PARENT for both dimensions, making the dialog full screen. ADJUST_RESIZE
            // shrinks the content so the keyboard does not cover form fields.
            dialog.show(); Window window = dialog.getWindow(); window.setLayout(-1, -1); window.setStatusBarColor(background()); window.setNavigationBarColor(background()); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Light status and navigation bar icons are requested only when the panel background
            // is not dark.
            window.getDecorView().setSystemUiVisibility(NativeQqPalette.dark(background()) ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            // Replaces the initial padding with 20dp sides plus the system bar insets, then
            // consumes the insets so children do not pad for them again.
            panel.setOnApplyWindowInsetsListener((view, insets) -> { panel.setPadding(dp(20) + insets.getSystemWindowInsetLeft(), dp(8) + insets.getSystemWindowInsetTop(), dp(20) + insets.getSystemWindowInsetRight(), dp(12) + insets.getSystemWindowInsetBottom()); return insets.consumeSystemWindowInsets(); });
            panel.requestApplyInsets();
            // Quota mode hides group selection and the menu and loads only daily_quota_settings
            // after the session is ready.
            if (quotaOnly) {
                groupButton.setVisibility(View.GONE); menuScroll.setVisibility(View.GONE);
                bootstrap(() -> request("daily_quota_settings", null, false,
                        data -> quota(data.optJSONObject("daily_quota"))));
                return;
            }
            // The group list is loaded only after bootstrap succeeds. Entries without a
            // group_openid are skipped, and a missing display_name falls back to the openid.
            bootstrap(() -> request("groups", null, false, data -> {
                JSONArray values = array(data, "groups");
                for (int i = 0; i < values.length(); i++) {
                    JSONObject item = values.optJSONObject(i);
                    if (item != null && !item.optString("group_openid").isEmpty()) { groups.add(item.optString("group_openid")); groupLabels.add(item.optString("display_name", item.optString("group_openid"))); }
                }
                // With no groups, group stays empty and lock() keeps the menu disabled.
                if (groups.isEmpty()) { groupButton.setText("\u6682\u65e0\u5df2\u8bc6\u522b\u7fa4"); clear(""); return; }
                // The first listed group is selected automatically, which loads its settings and
                // shows the permissions page.
                selectGroup(groups.get(0));
            }));
        }

        /**
         * Makes a GET and runs the next step only when the response is ok and carries a non-empty
         * csrf_token. Any other outcome leaves an error in the status line and loads nothing else.
         */
        void bootstrap(Runnable success) {
            lock(true); status.setText("\u6b63\u5728\u5efa\u7acb\u5b89\u5168\u4f1a\u8bdd\u2026");
            int token = generation;
            try {
            api.get(NativePayloadProtection.decryptString(""), response -> main.post(() -> {
                // Only a dismiss changes the generation this early, so this drops responses that
                // arrive after the dialog closed.
                if (!alive() || token != generation) return;
                lock(false);
                if (response == null || !response.isSuccessful() || response.data == null || !response.data.optBoolean("ok", false) || response.data.optString("csrf_token").isEmpty()) {
                    status.setText(response == null ? "\u5b89\u5168\u4f1a\u8bdd\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00" : response.message("\u5b89\u5168\u4f1a\u8bdd\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00")); return;
                }
                success.run();
            }));
            } catch (RuntimeException ex) { lock(false); status.setText("\u5b89\u5168\u4f1a\u8bdd\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00"); }
        }

        void chooseGroup() {
            // The tapped index is used for groups because groupLabels was filled in the same
            // order.
            themedDialog(context).setTitle("\u9009\u62e9\u5df2\u8bc6\u522b\u7fa4\u804a").setItems(groupLabels.toArray(new String[0]), (dialog, which) -> { if (alive() && !busy) selectGroup(groups.get(which)); }).setNegativeButton("\u53d6\u6d88", null).show();
        }

        void selectGroup(String value) {
            // Bumping the generation first invalidates any pending callback for the previous
            // group, and settings is reset so the old group's values cannot leak into the new
            // form.
            generation++; group = value; settings = new JSONObject(); int index = groups.indexOf(group);
            groupButton.setText("\u5f53\u524d\u7fa4\uff1a" + (index >= 0 ? groupLabels.get(index) : "\u5df2\u8bc6\u522b\u7fa4") + "\uff08\u5207\u6362\uff09");
            clear("\u6b63\u5728\u8bfb\u53d6\u7fa4\u6743\u9650\u2026");
            request("settings", null, false, data -> { settings = data.optJSONObject("settings"); if (settings == null) settings = new JSONObject(); permissions(); });
        }

        /**
         * Ignored until a group is selected or while a request is running. Any name other than the
         * four listed opens the audit log.
         */
        void page(String name) { if (group.isEmpty() || busy) return; generation++; if ("permissions".equals(name)) permissions(); else if ("requests".equals(name)) requests(""); else if ("strategies".equals(name)) strategies(""); else if ("manual".equals(name)) manual(); else audit(); }

        /**
         * Draws the settings form from the cached settings object. The flags array is filled out
         * of index order (6 and 7 first, then 0 to 5) but is complete before either save button
         * can be clicked.
         */
        void permissions() {
            clear("\u56de\u590d\u4e0e\u7fa4\u7ba1\u7406");
            CheckBox[] flags = new CheckBox[FLAGS.length];
            EditText groupName = input("", settings.optString("group_name"), false, false);
            EditText groupNumber = input("", settings.optString("group_number"), true, false);
            text(body, "\u7fa4\u540d\u548c\u7fa4\u53f7\u4e3a\u672c\u4eba\u5907\u6ce8\uff0c\u4e0d\u6539\u53d8\u673a\u5668\u4eba\u5df2\u9a8c\u8bc1\u7684\u7fa4\u8eab\u4efd\u3002\u5185\u90e8\u6807\u8bc6\uff1a" + group, true);
            // Saves only the group name and number, without a confirmation. The returned settings
            // replace the cache; a blank saved name falls back to the openid in both the group
            // button and groupLabels.
            button(body, "", true, () -> request("save_settings", obj("settings", obj("group_name", value(groupName), "group_number", value(groupNumber))), true, data -> { settings = data.optJSONObject("settings"); if (settings == null) settings = new JSONObject(); String saved = settings.optString("group_name").trim(); if (saved.isEmpty()) saved = group; int saveIndex = groups.indexOf(group); if (saveIndex >= 0) groupLabels.set(saveIndex, saved); groupButton.setText("\u5f53\u524d\u7fa4\uff1a" + saved + "\uff08\u5207\u6362\uff09");
                permissions(); status.setText(""); }));
            // modes and modeLabels are parallel; the stored value travels as the mode key, not the
            // label.
            String[] modes = {"all", "owner", "mention"};
            String[] modeLabels = {"\u56de\u590d\u6240\u6709\u63a5\u6536\u5230\u7684\u7fa4\u6d88\u606f",
                    "\u4ec5\u56de\u590d\u5df2\u9a8c\u8bc1\u7684\u4e3b\u4eba",
                    "\u4ec5\u56de\u590d @ \u673a\u5668\u4eba\u6216\u547d\u4e2d\u5173\u952e\u8bcd\u7684\u6d88\u606f"};
            // A one-element array lets the picker lambda change the value. An unrecognised stored
            // mode shows the first label but is sent back unchanged unless the user picks again.
            String[] selectedMode = {settings.optString("reply_mode", "all")}; int modeIndex = 0;
            for (int i = 0; i < modes.length; i++) if (modes[i].equals(selectedMode[0])) modeIndex = i;
            replyModeButton = button(body, modeLabels[modeIndex], false, () -> {
                int selected = 0;
                for (int i = 0; i < modes.length; i++) if (modes[i].equals(selectedMode[0])) selected = i;
                // Choosing a mode only updates the local value and the button text; nothing is
                // sent until the permissions are saved.
                themedDialog(context).setTitle("\u7fa4\u804a\u56de\u590d\u65b9\u5f0f").setSingleChoiceItems(modeLabels, selected, (dialog, which) -> {
                    if (alive() && !busy) { selectedMode[0] = modes[which]; permissionsModeLabel(modeLabels[which]); }
                    dialog.dismiss();
                }).setNegativeButton("\u53d6\u6d88", null).show();
            });
            EditText keywords = input("\u7fa4\u804a\u5173\u952e\u8bcd\uff08\u6bcf\u884c\u4e00\u4e2a\uff0c\u4ec5\u5728 @ / \u5173\u952e\u8bcd\u6a21\u5f0f\u751f\u6548\uff09", settings.optString("reply_keywords"), false, true);
            text(body, "", true);
            text(body, "\u56de\u590d\u5c55\u793a", false);
            flags[6] = check(LABELS[6], settings.optBoolean(FLAGS[6], true));
            text(body, "\u5173\u95ed @ \u540e\u5f15\u7528\u672c\u6761\u6d88\u606f\uff1b\u65e7\u7248 QQ \u4e8b\u4ef6\u672a\u63d0\u4f9b\u5f15\u7528\u7d22\u5f15\u65f6\uff0c\u964d\u7ea7\u4e3a\u666e\u901a\u6587\u5b57\uff0c\u4e0d\u4f1a\u4f2a\u9020\u5f15\u7528\u3002", true);
            flags[7] = check(LABELS[7], settings.optBoolean(FLAGS[7], true));
            text(body, "\u5165\u7fa4\u6b22\u8fce", false);
            CheckBox welcomeEnabled = check("\u65b0\u6210\u5458\u52a0\u5165\u65f6\u53d1\u9001\u6b22\u8fce\u8bed", settings.optBoolean("welcome_enabled", true));
            EditText welcomeMessage = input("\u6b22\u8fce\u8bed\uff08\u6700\u591a500\u5b57\uff09", settings.optString("welcome_message", "\u65b0\u4eba\u8fdb\u7fa4\u5982\u5f52\u5bb6\uff0c\u6b22\u8fce\u52a0\u5165\u8fd9\u4e2a\u6e29\u6696\u7684\u5927\u5bb6\u5ead\uff5e"), false, true);
            CheckBox welcomeAuthorized = check("\u6211\u5df2\u5728 QQ \u5f00\u653e\u5e73\u53f0\u83b7\u5f97\u6210\u5458\u52a0\u5165\u4e8b\u4ef6\u6743\u9650", settings.optBoolean("welcome_event_authorized", false));
            text(body, "\u4ec5\u771f\u5b9e\u6210\u5458\u52a0\u5165\u89e6\u53d1\uff1b\u4e0d\u628a\u5165\u7fa4\u7533\u8bf7\u6216\u9996\u6761\u53d1\u8a00\u5f53\u52a0\u5165\u3002\u4e0d\u8c03\u7528\u6a21\u578b\u3001\u4e0d\u5360\u804a\u5929\u65e5\u989d\u5ea6\u3002\u9700 QQ \u5141\u8bb8\u4e3b\u52a8\u7fa4\u6d88\u606f\uff1b\u52fe\u9009\u6743\u9650\u786e\u8ba4\u4f1a\u8ba9\u5f53\u524d\u673a\u5668\u4eba\u91cd\u65b0\u8fde\u63a5\u8ba2\u9605\u4e8b\u4ef6\uff0c\u8bf7\u5148\u786e\u8ba4\u5e73\u53f0\u5df2\u6388\u6743\u3002", true);
            text(body, "\u7ba1\u7406\u6743\u9650", false);
            // Management rights missing from settings start checked, because the default passed to
            // optBoolean is true.
            for (int index = 0; index < 6; index++) flags[index] = check(LABELS[index], settings.optBoolean(FLAGS[index], true));
            text(body, "AI \u5b89\u5168\u8fb9\u754c", false);
            // Defaults of 600 seconds and 10 actions apply when the server omits the values.
            EditText maxMute = input("AI \u5355\u6b21\u6700\u5927\u7981\u8a00\u65f6\u957f\uff08\u79d2\uff0c\u6700\u591a30\u5929\uff09", String.valueOf(settings.optInt("ai_max_mute_seconds", 600)), true, false);
            EditText actions = input("AI \u6bcf\u65e5\u7ba1\u7406\u6b21\u6570\uff080\u2013100\uff0c0\u7981\u6b62\uff0cUTC\u65e5\u91cd\u7f6e\uff09", String.valueOf(settings.optInt("ai_daily_actions", 10)), true, false);
            text(body, "", true);
            button(body, "\u4fdd\u5b58\u7fa4\u6743\u9650", true, () -> {
                // && binds tighter than ||, so the check fails when AI mute (4) is on without mute
                // (0), or AI recall (5) is on without recall (1).
                if (flags[4].isChecked() && !flags[0].isChecked() || flags[5].isChecked() && !flags[1].isChecked()) throw new IllegalArgumentException("\u8bf7\u5148\u5f00\u542f\u5bf9\u5e94\u57fa\u7840\u6743\u9650\uff0c\u518d\u6388\u6743 AI");
                if (value(keywords).length() > 2000) throw new IllegalArgumentException("\u5173\u952e\u8bcd\u603b\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc72000\u5b57");
                if (value(welcomeMessage).isEmpty() || value(welcomeMessage).length() > 500)
                    throw new IllegalArgumentException("\u6b22\u8fce\u8bed\u5e94\u4e3a1\u2013500\u5b57");
                // The ranges are checked here before confirmation. 2592000 is 30 × 86400 seconds,
                // so 2592001 is rejected, and the daily action count must be 0 to 100.
                JSONObject updated = obj("welcome_enabled", welcomeEnabled.isChecked(),
                        "welcome_event_authorized", welcomeAuthorized.isChecked(),
                        "welcome_message", value(welcomeMessage), "reply_mode",
                        selectedMode[0], "reply_keywords", value(keywords),
                        "ai_max_mute_seconds", integer(maxMute, 1, 2592000), "ai_daily_actions", integer(actions, 0, 100));
                try { for (int i=0;i<FLAGS.length;i++) updated.put(FLAGS[i], flags[i].isChecked()); } catch (JSONException ex) { return; }
                // After a confirmed save, the server's settings replace the cache and the page is
                // redrawn, so the form always shows what the server stored.
                confirm("\u4fdd\u5b58\u6743\u9650", "\u786e\u8ba4\u4fdd\u5b58\u6240\u9009\u6743\u9650\uff1f\u81ea\u4e3b\u7fa4\u7ba1\u7406\u53ef\u80fd\u5f71\u54cd\u771f\u5b9e\u7fa4\u6210\u5458\u3002", () -> request("save_settings", obj("settings", updated), true, data -> { settings = data.optJSONObject("settings"); if (settings == null) settings = new JSONObject(); permissions(); status.setText(data.optString("message", "\u8bbe\u7f6e\u5df2\u4fdd\u5b58")); }));
            });
            // A read-only query whose raw data field is appended below the form.
            button(body, "", false, () -> request("state", null, false, data -> details("QQ \u5b9e\u9645\u72b6\u6001\uff08\u672a\u83b7\u6388\u6743\u4e0d\u7b49\u4e8e\u79bb\u7ebf\uff09", data.opt("data"))));
        }

        /**
         * Draws the quota form only when the object is present and marked authorized; otherwise it
         * shows a notice and offers no save button.
         */
        void quota(JSONObject daily) {
            clear("\u4ec5\u5bf9\u5f53\u524d\u673a\u5668\u4eba\u751f\u6548");
            if (daily == null || !daily.optBoolean("authorized", false)) {
                text(body, "\u7ba1\u7406\u5458\u672a\u6388\u6743\u6216\u5df2\u64a4\u9500\u6388\u6743\uff1b\u673a\u5668\u4eba\u4fdd\u6301\u81ea\u7531\u804a\u5929\uff0c\u672c\u9875\u4e0d\u80fd\u4fee\u6539\u989d\u5ea6\u3002", true);
                return;
            }
            CheckBox enabled = check("\u5f00\u542f\u6bcf\u65e5\u804a\u5929\u989d\u5ea6", daily.optBoolean("enabled", false));
            text(body, "\u79c1\u804a\u6309\u6bcf\u4f4d QQ \u7528\u6237\u5355\u72ec\u8ba1\u6570\uff1b\u7fa4\u804a\u6309\u6bcf\u4e2a\u7fa4\u5408\u8ba1\u8ba1\u6570\u3002\u5df2\u9a8c\u8bc1\u4e3b\u4eba\u5728\u5bf9\u5e94\u79c1\u804a\u6216\u7fa4\u804a\u573a\u666f\u59cb\u7ec8\u8c41\u514d\uff0c\u5386\u53f2\u4e0e\u8bb0\u5fc6\u4e0d\u53d7\u5f71\u54cd\u3002\u6bcf\u5929\u5317\u4eac\u65f6\u95f4 00:00 \u91cd\u7f6e\u3002", true);
            text(body, "\u6bcf\u65e5\u6b21\u6570", false);
            EditText privateLimit = input("\u6bcf\u4f4d QQ \u7528\u6237 / \u6bcf\u673a\u5668\u4eba\uff08\u8f6e\uff09", String.valueOf(daily.optInt("private_limit", 20)), true, false);
            EditText groupLimit = input("\u6bcf\u4e2a\u7fa4 / \u6bcf\u673a\u5668\u4eba\uff08\u6b21\uff09", String.valueOf(daily.optInt("group_limit", 500)), true, false);
            text(body, "\u8d85\u9650\u63d0\u793a", false);
            EditText prompt = input("", daily.optString("prompt"), false, true);
            EditText tutorial = input("\u89c6\u9891\u6559\u7a0b HTTPS \u94fe\u63a5\uff08\u53ef\u4e0d\u586b\uff09", daily.optString("tutorial_url"), false, false);
            text(body, "\u5173\u95ed\u5f00\u5173\u7acb\u5373\u6062\u590d\u4e0d\u9650\u989d\u3002\u64a4\u9500\u7ba1\u7406\u5458\u6388\u6743\u540e\u672c\u529f\u80fd\u9690\u85cf\u5e76\u505c\u6b62\u751f\u6548\uff0c\u91cd\u65b0\u6388\u6743\u4e0d\u4f1a\u81ea\u52a8\u5f00\u542f\u3002", true);
            button(body, "\u4fdd\u5b58\u989d\u5ea6\u8bbe\u7f6e", true, () -> {
                if (value(prompt).isEmpty() || value(prompt).length() > 2000)
                    throw new IllegalArgumentException("\u63d0\u793a\u5e94\u4e3a1\u20132000\u5b57");
                // Both limits must be integers from 1 to 1,000,000, and the prompt must be 1 to
                // 2000 characters after trimming. The tutorial link is sent as typed.
                request("daily_quota_save", obj("settings", obj("enabled", enabled.isChecked(), "private_limit", integer(privateLimit, 1, 1_000_000), "group_limit", integer(groupLimit, 1, 1_000_000), "prompt", value(prompt), "tutorial_url", value(tutorial))), true, data -> {
                    quota(data.optJSONObject("daily_quota"));
                    // Set after quota() because its clear() overwrites the status line.
                    status.setText("\u989d\u5ea6\u5df2\u4fdd\u5b58\uff1b\u672c\u6b21\u672a\u53d1\u9001 QQ \u6d88\u606f");
                });
            });
        }

        /**
         * Uses the text field first, then string content, then a rich content array. For ["text:
         * hi", image] the result is "hi", a newline, then the image placeholder.
         */
        String messageText(JSONObject message) {
            String direct = message.optString("text", "");
            if (!direct.isEmpty()) return direct;
            Object content = message.opt("content");
            if (content instanceof String) return (String) content;
            JSONArray rich = message.optJSONArray("content");
            StringBuilder text = new StringBuilder();
            if (rich != null) {
                for (int i = 0; i < rich.length(); i++) {
                    JSONObject part = rich.optJSONObject(i);
                    if (part == null) continue;
                    String type = part.optString("type");
                    String value = part.optString("text");
                    // Any part whose type is neither text nor plain is replaced by a bracketed
                    // placeholder, one for images and one for everything else.
                    if (!"text".equals(type) && !"plain".equals(type)) value = "[" + ("image".equals(type) ? "\u56fe\u7247" : "\u8bed\u97f3/\u9644\u4ef6") + "]";
                    if (!value.isEmpty()) { if (text.length() > 0) text.append('\n'); text.append(value); }
                }
            }
            return text.toString();
        }

        void history(boolean privateChat, String conversation, int page, int pageSize) {
            // Private-chat history needs no selected group. The generation bump makes an older
            // history response for another page arrive stale.
            if (!alive() || busy || (!privateChat && group.isEmpty())) return; generation++;
            request("history", obj("group_openid", privateChat ? "" : group, "conversation", conversation, "page", page, "page_size", pageSize), false, data -> {
                clear(privateChat ? "QQ \u79c1\u804a\u804a\u5929\u8bb0\u5f55" : "QQ \u7fa4\u804a\u804a\u5929\u8bb0\u5f55");
                text(body, data.optString("scope_note"), true);
                JSONArray senders = array(data, "conversations"); String current = data.optString("conversation");
                // Labels are built in the same order as the conversations array, so the picker's
                // index maps straight back to a sender entry.
                if (senders.length() > 0) { List<String> labels = new ArrayList<>(); for (int i=0;i<senders.length();i++) { JSONObject sender=senders.optJSONObject(i); labels.add(sender.optString("sender_label") + (sender.optBoolean("is_owner") ? "\uff08\u5df2\u9a8c\u8bc1\u4e3b\u4eba\uff09" : "")); }
                    button(body, "\u9009\u62e9\u53d1\u8a00\u4eba / \u4f1a\u8bdd\uff08" + senders.length() + "\uff09", false, () -> conversationPicker(labels, privateChat, senders, pageSize)); }
                JSONArray messages = array(data, "messages");
                if (messages.length() == 0) text(body, "\u6b64\u8303\u56f4\u6682\u65e0\u53ef\u8bfb\u53d6\u7684 QQ \u8bb0\u5f55\uff1b\u4e0d\u4f1a\u4ee5\u8f6f\u4ef6\u79c1\u804a\u8bb0\u5f55\u66ff\u4ee3\u3002", true);
                for (int i=0;i<messages.length();i++) { JSONObject item=messages.optJSONObject(i); if (item!=null) text(body, ("assistant".equals(item.optString("role")) ? "AI" : "\u7528\u6237") + " · " + item.optString("created_at", item.optString("timestamp")) + "\n" + messageText(item), false); }
                // Rounds up to whole pages with a minimum of one: total 45 at 10 per page gives
                // (45 + 9) / 10 = 5, and total 0 gives 1.
                int total = data.optInt("total"), totalPages = Math.max(1, (total + pageSize - 1) / pageSize);
                text(body, "\u7b2c " + page + "/" + totalPages + " \u9875 \u00b7 \u5171 " + total + "", true);
                // Changing the page size restarts at page 1 of the same conversation.
                button(body, "\u6bcf\u9875 " + pageSize + " \u6761\uff08\u5207\u6362\uff09", false, () -> themedDialog(context).setTitle("\u6bcf\u9875\u6761\u6570").setItems(new String[]{"10", "30", "50"}, (dialog, which) -> history(privateChat, current, 1, (new int[]{10, 30, 50})[which])).show());
                // Page 1 holds the newest records, so the newer-page button goes to page - 1.
                if (page > 1) button(body, "\u8f83\u65b0\u4e00\u9875", false, () -> history(privateChat, current, page - 1, pageSize));
                if (page < totalPages) button(body, "\u8f83\u65e9\u4e00\u9875", false, () -> history(privateChat, current, page + 1, pageSize));
                button(body, "\u5237\u65b0\u8bb0\u5f55", false, () -> history(privateChat, current, page, pageSize));
            });
        }

        void conversationPicker(List<String> labels, boolean privateChat, JSONArray senders, int pageSize) {
            // Selecting a conversation restarts at page 1 with the current page size.
            themedDialog(context).setTitle("\u9694\u79bb\u4f1a\u8bdd").setItems(labels.toArray(new String[0]), (dialog, which) -> history(privateChat, senders.optJSONObject(which).optString("conversation"), 1, pageSize)).show();
        }

        /**
         * The button exists only after permissions() has run; before that the call is ignored.
         */
        void permissionsModeLabel(String value) { if (replyModeButton != null) replyModeButton.setText(value); }

        /**
         * Lists join requests 20 at a time by opaque cursor. Approve and decline both reload the
         * same cursor page, so the list reflects the server after each decision.
         */
        void requests(String cursor) {
            clear("\u5165\u7fa4\u7533\u8bf7");
            text(body, "", true);
            button(body, "\u5237\u65b0\u7b2c\u4e00\u9875", false, () -> requests(""));
            request("requests", obj("cursor", cursor, "limit", 20), false, data -> {
                JSONObject page = data.optJSONObject("data"); JSONArray values = array(page, "list");
                if (values.length() == 0) text(body, "\u6682\u65e0\u5f85\u5ba1\u6838\u7533\u8bf7", true);
                // Each row captures its own request object. Approval goes through confirm, while
                // rejection opens a separate form.
                for (int i=0;i<values.length();i++) { JSONObject request=values.optJSONObject(i); if (request == null) continue; text(body, "\u7533\u8bf7\u4eba\uff1a" + applicantName(request) + "\nQQ\uff1a" + applicantQq(request), false); button(body, "\u6279\u51c6\u5165\u7fa4", true, () -> confirm("\u6279\u51c6\u5165\u7fa4", "\u6279\u51c6\u6b64\u7533\u8bf7\u52a0\u5165\u5f53\u524d\u7fa4\uff1f", () -> request("review", obj("op", "approve", "member_openid", request.optString("member_openid"), "join_request_id", request.optString("join_request_id")), true, ignored -> requests(cursor)))); button(body, "\u62d2\u7edd\u6b64\u7533\u8bf7", true, () -> decline(request, cursor)); }
                String next = page == null ? "" : page.optString("next_cursor"); if (!next.isEmpty()) button(body, "\u4e0b\u4e00\u9875", false, () -> requests(next)); lock(false);
            });
        }

        /**
         * The reason may be empty but not longer than 255 characters after trimming. The blacklist
         * choice shows in the confirmation text and is sent as add_to_member_blacklist.
         */
        void decline(JSONObject request, String cursor) {
            clear("\u62d2\u7edd\u5165\u7fa4\u7533\u8bf7");
            text(body, "\u7533\u8bf7\u4eba\uff1a" + applicantName(request) + "\nQQ\uff1a" + applicantQq(request), false);
            EditText reason = input("", "", false, true); CheckBox blacklist = check("\u540c\u65f6\u52a0\u5165\u6b64\u7fa4\u7684\u5165\u7fa4\u9ed1\u540d\u5355", false);
            button(body, "\u786e\u8ba4\u62d2\u7edd", true, () -> { if (value(reason).length() > 255) throw new IllegalArgumentException("\u62d2\u7edd\u7406\u7531\u6700\u591a255\u5b57"); JSONObject reviewRequest = obj("op", "decline", "member_openid", request.optString("member_openid"), "join_request_id", request.optString("join_request_id"), "reject_reason", value(reason), "add_to_member_blacklist", blacklist.isChecked()); confirm("\u62d2\u7edd\u5165\u7fa4", "\u62d2\u7edd\u7533\u8bf7" + (blacklist.isChecked() ? "\u5e76\u52a0\u5165\u7fa4\u9ed1\u540d\u5355" : "\uff08\u4e0d\u62c9\u9ed1\uff09") + "\uff1f", () -> request("review", reviewRequest, true, ignored -> requests(cursor))); }); button(body, "\u8fd4\u56de\u7533\u8bf7\u5217\u8868", false, () -> requests(cursor));
        }

        /**
         * Reads the strategy's group_openids as strings, in server order.
         */
        List<String> scope(JSONObject strategy) { List<String> values=new ArrayList<>(); JSONArray array=array(strategy,"group_openids"); for(int i=0;i<array.length();i++) values.add(array.optString(i)); return values; }

        /**
         * Editable only when the strategy uses no group_ids, has a non-empty openid scope that
         * includes the current group, and names only groups this dialog knows. Scope [A, B] with
         * known [A, B, C] and current A passes; scope [A, D] fails.
         */
        boolean editable(JSONObject strategy) { List<String> values=scope(strategy); return array(strategy,"group_ids").length() == 0 && !values.isEmpty() && values.contains(group) && groups.containsAll(values); }

        void strategies(String cursor) {
            clear("QQ \u81ea\u52a8\u5ba1\u6279\u7b56\u7565");
            text(body, "", true);
            button(body, "\u65b0\u5efa\u7b56\u7565", true, () -> strategyEditor(null));
            button(body, "\u5237\u65b0\u7b2c\u4e00\u9875", false, () -> strategies(""));
            // The list loads while the new and refresh buttons are already shown; those buttons
            // are disabled until the response arrives.
            request("strategies", obj("cursor", cursor, "limit", 20), false, data -> {
                JSONObject page = data.optJSONObject("data");
                JSONArray values = array(page, "strategies");
                if (values.length() == 0)
                    text(body, "\u6682\u65e0\u81ea\u52a8\u5ba1\u6279\u7b56\u7565", true);
                for (int i = 0; i < values.length(); i++) {
                    JSONObject strategy = values.optJSONObject(i); if (strategy == null) continue;
                    details("\u7b56\u7565 " + strategy.optString("remark", strategy.optString("strategy_id")), strategy);
                    // Strategies that fail editable() are shown read-only, with no mutating
                    // buttons.
                    if (!editable(strategy)) {
                        text(body, "", true);
                    } else {
                        button(body, "\u7f16\u8f91\u542f\u505c / \u5907\u6ce8 / \u5230\u671f", true, () -> strategyEditor(strategy));
                        button(body, "\u4fee\u6539\u5173\u8054\u7fa4", true, () -> strategyScope(strategy));
                        button(body, "\u7ba1\u7406\u767d\u540d\u5355 QQ", true, () -> whitelist(strategy));
                        button(body, "\u5220\u9664\u6b64\u7b56\u7565", true, () -> confirm("\u5220\u9664\u7b56\u7565", "" + scope(strategy), () -> request("strategy_delete", obj("strategy_id", strategy.optString("strategy_id")), true, ignored -> strategies(""))));
                        // The execute request reports its message in the status line and leaves
                        // the list as it is.
                        button(body, "", true, () -> confirm("\u6267\u884c\u767d\u540d\u5355\u626b\u63cf", "" + scope(strategy) + "\uff0c\u7ea6\u970010\u5206\u949f\u3002QQ \u63a5\u53d7\u4efb\u52a1\u4e0d\u7b49\u4e8e\u6240\u6709\u7533\u8bf7\u5df2\u6279\u51c6\u3002", () -> request("strategy_execute", obj("strategy_id", strategy.optString("strategy_id")), true, ignored -> {})));
                    }
                }
                String next = page == null ? "" : page.optString("next_cursor"); if (!next.isEmpty()) button(body, "\u4e0b\u4e00\u9875", false, () -> strategies(next)); lock(false);
            });
        }

        /**
         * One checkbox per known group, marked when in selected, with the openid stored as the tag
         * so chosen() can read it back.
         */
        List<CheckBox> scopeInputs(List<String> selected) { List<CheckBox> boxes=new ArrayList<>(); for(String value:groups){ CheckBox box=check(value + (value.equals(group) ? "\uff08\u5f53\u524d\u7fa4\uff09" : ""), selected.contains(value)); box.setTag(value); boxes.add(box);} return boxes; }

        /**
         * Returns the tags of checked boxes in the order of the groups list.
         */
        JSONArray chosen(List<CheckBox> boxes) { JSONArray selected=new JSONArray(); for(CheckBox box:boxes) if(box.isChecked()) selected.put(box.getTag()); return selected; }

        /**
         * A new strategy sends its scope from the checkboxes, with the current group pre-checked.
         * An edit sends the strategy_id and no scope, because scope changes go through
         * strategyScope.
         */
        void strategyEditor(JSONObject strategy) {
            clear(strategy == null ? "\u65b0\u5efa\u81ea\u52a8\u5ba1\u6279\u7b56\u7565" : "\u7f16\u8f91\u81ea\u52a8\u5ba1\u6279\u7b56\u7565");
            text(body, "", true);
            if (strategy != null) text(body, "" + scope(strategy), true);
            CheckBox enabled = check("\u542f\u7528\u6b64\u7b56\u7565\uff08\u9ed8\u8ba4\u505c\u7528\uff09", strategy != null && "on".equals(strategy.optString("is_enable")));
            EditText remark = input("\u5907\u6ce8\uff08\u6700\u591a255\u5b57\uff09", strategy == null ? "" : strategy.optString("remark"), false, false);
            EditText expire = input("\u5230\u671f\u65f6\u95f4\uff08\u7559\u7a7a\uff1a\u65b0\u5efa\u4e0d\u8bbe\u5230\u671f / \u7f16\u8f91\u4e0d\u4fee\u6539\uff09", "", false, false);
            if (strategy != null)
                text(body, "\u5f53\u524d\u5230\u671f\u65f6\u95f4\uff1a" + strategy.optString("expire_at", "\u672a\u8bbe\u7f6e"), true);
            List<CheckBox> boxes= strategy == null ? scopeInputs(Collections.singletonList(group)) : new ArrayList<>();
            // A blank expiry field sends no expire_at, which the label describes as no expiry for
            // new strategies and no change for edits. The local body here shadows the layout
            // field.
            button(body, "\u4fdd\u5b58\u7b56\u7565", true, () -> { if(value(remark).length() > 255) throw new IllegalArgumentException("\u5907\u6ce8\u6700\u591a255\u5b57"); JSONObject body=obj("is_enable", enabled.isChecked() ? "on" : "off", "remark", value(remark)); try { if(!value(expire).isEmpty()) body.put("expire_at", value(expire)); if(strategy == null) body.put("group_openids", chosen(boxes)); else body.put("strategy_id", strategy.optString("strategy_id")); } catch(JSONException ignored){ return; } confirm("\u4fdd\u5b58\u5ba1\u6279\u7b56\u7565", "\u72b6\u6001\uff1a" + (enabled.isChecked() ? "\u542f\u7528" : "\u505c\u7528") + "\n\u5168\u90e8\u5173\u8054\u7fa4\uff1a" + (strategy == null ? chosen(boxes) : scope(strategy)), () -> request(strategy == null ? "strategy_create" : "strategy_patch", body, true, data -> strategies(""))); });
            button(body, "\u8fd4\u56de\u7b56\u7565\u5217\u8868", false, () -> strategies(""));
        }

        /**
         * One request either adds or removes the checked groups, depending on the remove box; the
         * confirmation shows the selection and the existing scope.
         */
        void strategyScope(JSONObject strategy) { clear("\u4fee\u6539\u5173\u8054\u7fa4"); text(body,"\u73b0\u6709\u5168\u90e8\u5173\u8054\u7fa4\uff1a"+scope(strategy)+"",true); CheckBox remove=check("\u79fb\u9664\u6240\u9009\u7fa4\uff08\u4e0d\u52fe\u9009\uff1a\u6dfb\u52a0\uff09",false); List<CheckBox> boxes=scopeInputs(Collections.emptyList()); button(body,"\u63d0\u4ea4\u8303\u56f4\u53d8\u66f4",true,()->{JSONArray selected=chosen(boxes);JSONObject body=obj("strategy_id",strategy.optString("strategy_id"),"group_action",obj("op",remove.isChecked()?"del":"add","group_openids",selected));confirm("\u4fee\u6539\u7fa4\u8303\u56f4",(remove.isChecked()?"\u79fb\u9664":"\u6dfb\u52a0")+"\u8fd9\u4e9b\u7fa4\uff1a"+selected+""+scope(strategy),()->request("strategy_patch",body,true,data->strategies("")));}); button(body,"\u8fd4\u56de\u7b56\u7565\u5217\u8868",false,()->strategies("")); }

        /**
         * Splits on whitespace, ASCII commas and full-width commas, and drops duplicates in input
         * order. 1 to 10000 ids are allowed, each matching [1-9][0-9]{4,19}, so "10001" passes and
         * "01234" or "1234" fail.
         */
        void whitelist(JSONObject strategy) { clear("\u7ba1\u7406\u7b56\u7565\u767d\u540d\u5355"); text(body,"\u4f5c\u7528\u4e8e\u5168\u90e8\u5173\u8054\u7fa4\uff1a"+scope(strategy)+"",true); CheckBox remove=check("\u79fb\u51fa\u767d\u540d\u5355\uff08\u4e0d\u52fe\u9009\uff1a\u6dfb\u52a0\uff09",false); EditText values=input("","",false,true); button(body,"\u63d0\u4ea4\u767d\u540d\u5355\u53d8\u66f4",true,()->{LinkedHashSet<String> ids=new LinkedHashSet<>();for(String token:value(values).split("[\\s,，]+")) if(!token.isEmpty()) ids.add(token);if(ids.isEmpty()||ids.size()>10000)throw new IllegalArgumentException("\u8bf7\u586b\u51991\u201310000\u4e2a QQ \u53f7\u7801");for(String id:ids)if(!id.matches("[1-9][0-9]{4,19}"))throw new IllegalArgumentException("");JSONObject body=obj("strategy_id",strategy.optString("strategy_id"),"op",remove.isChecked()?"del":"add","whitelist_users",new JSONArray(ids));confirm("\u4fee\u6539\u7b56\u7565\u767d\u540d\u5355","\u5c06"+(remove.isChecked()?"\u79fb\u9664":"\u6dfb\u52a0")+ids.size()+""+scope(strategy),()->request("strategy_whitelist",body,true,data->strategies("")));}); button(body,"\u8fd4\u56de\u7b56\u7565\u5217\u8868",false,()->strategies("")); }

        /**
         * Mute, unmute, mute-state lookup and message recall all act on the current group. Each
         * mutation goes through confirm, and a successful result only updates the status line.
         */
        void manual() {
            clear("\u4eba\u5de5\u7fa4\u7ba1\u7406");
            text(body, "", true);
            EditText target = input("\u6210\u5458 OpenID", "", false, false); EditText seconds = input("\u7981\u8a00\u65f6\u957f\uff08\u79d2\uff09", "60", true, false);
            // Mute length is 1 to 2592000 seconds, the same 30-day limit as the AI setting; the
            // confirmation shows the parsed value.
            button(body, "\u7981\u8a00\u6210\u5458", true, () -> { JSONObject body=obj("op","add","member_openid",value(target),"seconds",integer(seconds,1,30*24*60*60)); confirm("\u7981\u8a00\u6210\u5458","\u76ee\u6807\uff1a"+value(target)+"\n\u65f6\u957f\uff1a"+body.optInt("seconds")+"\u79d2",()->request("mute",body,true,data->{})); });
            button(body, "\u89e3\u9664\u7981\u8a00", true, () -> { JSONObject body=obj("op","del","member_openid",value(target)); confirm("\u89e3\u9664\u7981\u8a00","\u76ee\u6807\uff1a"+value(target),()->request("mute",body,true,data->{})); });
            button(body, "\u8bfb\u53d6\u7981\u8a00\u72b6\u6001", false, () -> request("mute_state",null,false,data->details("\u7981\u8a00\u72b6\u6001",data.opt("data"))));
            EditText message=input("\u5f53\u524d\u7fa4\u6d88\u606f ID","",false,false); button(body,"\u64a4\u56de\u6d88\u606f",true,()->{JSONObject body=obj("message_id",value(message));confirm("\u64a4\u56de\u6d88\u606f","\u6d88\u606f ID\uff1a"+value(message)+"\n\u6b64\u64cd\u4f5c\u4e0d\u53ef\u64a4\u9500\u3002",()->request("recall",body,true,data->{}));});
        }

        /**
         * Starts at page 1 with 10 rows and no keyword.
         */
        void audit() { audit(1, 10, ""); }

        /**
         * The keyword field edits a value the search button applies, rejecting more than 100
         * characters. Search and page-size changes restart at page 1; refresh keeps the current
         * page.
         */
        void audit(int page, int pageSize, String query) {
            clear("\u7fa4\u7ba1\u7406\u64cd\u4f5c\u8bb0\u5f55");
            text(body, "\u5904\u7406\u4e2d\u6216\u7ed3\u679c\u5f85\u6838\u67e5\u4e0d\u7b49\u4e8e\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u52ff\u91cd\u590d\u63d0\u4ea4\u3002", true);
            EditText keyword = input("", query, false, false); LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); body.addView(row);
            auditControl(row, "\u641c\u7d22", () -> { String value = value(keyword); if (value.length() > 100) throw new IllegalArgumentException("\u5173\u952e\u8bcd\u6700\u591a100\u5b57"); audit(1, pageSize, value); });
            auditControl(row, "\u6bcf\u9875 " + pageSize + " \u6761", () -> themedDialog(context).setTitle("\u6bcf\u9875\u6761\u6570").setItems(new String[] { "10 \u6761", "30 \u6761", "50 \u6761" }, (dialog, which) -> audit(1, (new int[] { 10, 30, 50 })[which], query)).show());
            auditControl(row, "\u5237\u65b0", () -> audit(page, pageSize, query));
            request("audit", obj("page", page, "page_size", pageSize, "keyword", query), false, data -> {
                JSONArray values = array(data, "data");
                if (values.length() == 0) text(body, "\u6682\u65e0\u5339\u914d\u7684\u7ba1\u7406\u64cd\u4f5c", true);
                for (int i = 0; i < values.length(); i++) {
                    JSONObject item = values.optJSONObject(i); if (item == null) continue;
                    text(body, actionLabel(item.optString("action")) + " \u00b7 " + ("ai".equals(item.optString("actor")) ? "AI" : "\u7528\u6237") + "\n" + statusLabel(item.optString("status")) + " \u00b7 " + auditTime(item.optLong("created_at")), false);
                }
                // The server's page and page count are clamped to at least 1 and drive all pager
                // decisions below.
                int current = Math.max(1, data.optInt("page", 1)), totalPages = Math.max(1, data.optInt("total_pages", 1));
                text(body, "\u7b2c " + current + " / " + totalPages + " \u9875 \u00b7 \u5171 " + data.optInt("total") + " \u6761", true);
                LinearLayout pager = new LinearLayout(context); pager.setOrientation(LinearLayout.HORIZONTAL); body.addView(pager);
                TextView previous = auditControl(pager, "\u4e0a\u4e00\u9875", () -> { if (current > 1) audit(current - 1, pageSize, query); }), next = auditControl(pager, "\u4e0b\u4e00\u9875", () -> { if (current < totalPages) audit(current + 1, pageSize, query); });
                // Removing an edge button from controls keeps lock() from re-enabling it after the
                // next request.
                if (current <= 1) { controls.remove(previous); previous.setEnabled(false); }
                if (current >= totalPages) { controls.remove(next); next.setEnabled(false); }
                EditText jump = input("\u8df3\u8f6c\u5230\u9875\u7801", String.valueOf(current), true, false);
                // A jump accepts 1 to 100000 and is then capped at the last page, so 50 with 7
                // pages goes to page 7.
                button(body, "\u8df3\u8f6c", false, () -> audit(Math.min(totalPages, integer(jump, 1, 100000)), pageSize, query));
            });
        }

        /**
         * Gives each control an equal share of its row through weight 1 and zero width.
         */
        TextView auditControl(LinearLayout parent, String label, Runnable action) { TextView control = button(parent, label, false, action); control.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); return control; }

        /**
         * Treats the value as Unix seconds. Zero, negatives and values above 253402300799 show an
         * unknown-time label; others are formatted in the device's default time zone.
         */
        String auditTime(long seconds) { if (seconds <= 0 || seconds > 253402300799L) return "\u65f6\u95f4\u672a\u77e5"; return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000L)); }

        /**
         * Prefers the qq field and falls back to user_qq before handing the value to
         * NativeQqDisplayText.
         */
        String applicantQq(JSONObject request) { return NativeQqDisplayText.qq(request.optString("qq", request.optString("user_qq", ""))); }

        /**
         * Prefers username, then nickname, and passes the result to NativeQqDisplayText for
         * display.
         */
        String applicantName(JSONObject request) { return NativeQqDisplayText.name(request.optString("username", request.optString("nickname", ""))); }

        /**
         * Maps audit action codes to labels; any code not listed, including strategy_execute and
         * the settings actions, gets the generic label.
         */
        String actionLabel(String value) {
            switch (value) {
                case "mute": return "\u4fee\u6539\u6210\u5458\u7981\u8a00";
                case "recall": return "\u64a4\u56de\u6d88\u606f";
                case "review": return "\u5ba1\u6838\u5165\u7fa4\u7533\u8bf7";
                case "strategy_create": return "\u65b0\u589e\u81ea\u52a8\u5ba1\u6279\u7b56\u7565";
                case "strategy_patch": return "\u4fee\u6539\u81ea\u52a8\u5ba1\u6279\u7b56\u7565";
                case "strategy_delete": return "\u5220\u9664\u81ea\u52a8\u5ba1\u6279\u7b56\u7565";
                case "strategy_whitelist": return "\u4fee\u6539\u5ba1\u6279\u767d\u540d\u5355";
                default: return "\u7fa4\u7ba1\u7406\u64cd\u4f5c";
            }
        }

        /**
         * success, succeeded and done share the success label, and failed and error share the
         * failure label.
         */
        String statusLabel(String value) {
            switch (value) {
                case "success":
                case "succeeded":
                case "done":
                    return "\u64cd\u4f5c\u6210\u529f";
                case "failed":
                case "error":
                    return "\u64cd\u4f5c\u5931\u8d25";
                case "pending":
                    return "";
                default:
                    return "";
            }
        }
    }
}
