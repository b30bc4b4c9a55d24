/*
 * Builds a chat-history panel that is inserted just after a given view on a host screen, with
 * private/group tabs, keyword search, paging, page-size and group pickers, and cleanup actions,
 * all driven by an API client. append defers construction until the parent sits in its host; build
 * creates the views, dockFooter moves the pager to the host screen's root, and bootstrap performs
 * a session GET before loading groups or messages. Action requests go through requestAttempt,
 * which with bootstrap and refreshReadSession shares one token tracker and a 30-second deadline,
 * so a response is applied only when requests.finish accepts its token. Callbacks are posted to
 * the main thread and dropped once the panel is detached or the host's destroyed flag is set.
 */
package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native QQ chat-history panel with visible context, pagination and existing
 * backend actions: load groups/messages and clear history.
 */
public final class NativeQqHistoryPanel {

    private static final String PATH = "/api/commercial/qq-hub/official/group-management";
    /**
     * Host screen object; its private "destroyed" and "root" fields are read by reflection in
     * alive and dockFooter.
     */
    private final Object screen;
    private final Context context;
    private final JSONObject bot;
    private final NativeApiClient api;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Token tracker shared by every request path: begin issues a token, finish decides whether a
     * response still applies, and cancel invalidates the pending one.
     */
    private final NativeQqRequestState requests = new NativeQqRequestState();

    /**
     * Parallel lists indexed together; each name entry holds a display line, a newline, and an
     * optional second line with the id.
     */
    private final List<String> groupIds = new ArrayList<String>();
    private final List<String> groupNames = new ArrayList<String>();

    private Button privateTab, groupTab;
    /**
     * True shows private history and hides the group picker; false shows group history for the
     * selected group.
     */
    private boolean privateChat = true;

    private final int textColor;
    private final int mutedColor;
    private final int accentColor;

    private Button groups, previous, next, amount;
    private ListView scroll;
    private HistoryAdapter historyAdapter;
    private EditText search;
    private EditText jump;
    private TextView status, pageLabel;
    private LinearLayout root, footer, pageRoot;
    private NativeQqCleanupScreen cleanupScreen;
    /**
     * Timeout runnable for the request in flight, or null when none is pending; replaced by each
     * beginRequest and removed on finish or cancel.
     */
    private Runnable deadline;

    private boolean groupsLoaded;
    /**
     * Page is 1-based and reset to 1 whenever the tab, group, keyword or page size changes; the
     * server's returned page then replaces it.
     */
    private int page = 1;
    /**
     * Size is always one of 10, 30 or 50 from the picker; total is the server's match count and
     * drives pages().
     */
    private int size = 10, total;
    /**
     * An empty group means no group is selected, which load treats as the empty group state
     * instead of sending a request.
     */
    private String group = "", keyword = "";
    /**
     * True between beginRequest and finishRequest or cancelRequest; every button click is ignored
     * while it is set.
     */
    private boolean loading;

    /**
     * Theme colors are resolved once here, each from a named key with a fixed fallback color.
     */
    private NativeQqHistoryPanel(Object s, Context c, JSONObject b, NativeApiClient a) {
        screen = s;
        context = c;
        bot = b;
        api = a;
        textColor = NativeQqGroupManagement.foreground("text", 0xffeef2f7);
        mutedColor = NativeQqGroupManagement.foreground("muted", 0xff98a4b4);
        accentColor = NativeQqGroupManagement.foreground("accent", 0xff4ade80);
    }

    /**
     * Construction is posted so the parent is already inside its host; if the parent's parent is
     * not a LinearLayout, nothing is built. The order matters: build must create root and footer
     * before addView, dockFooter needs the footer already parented, and bootstrap runs last
     * because alive() requires root to be attached to a window.
     */
    public static void append(Object screen, final LinearLayout parent, final JSONObject bot,
                              final NativeApiClient api) {
        parent.post(new Runnable() {
            @Override public void run() {
                if (!(parent.getParent() instanceof LinearLayout)) return;
                LinearLayout host = (LinearLayout) parent.getParent();
                NativeQqHistoryPanel panel = new NativeQqHistoryPanel(screen, parent.getContext(), bot, api);
                panel.build();
                host.addView(panel.root, host.indexOfChild(parent) + 1);
                panel.dockFooter();
                panel.bootstrap();
            }
        });
    }

    // The host screen exposes its lifecycle only through a private "destroyed" flag.
    private boolean alive() {
        if (root == null || !root.isAttachedToWindow()) return false;
        try {
            Field destroyed = screen.getClass().getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            return !destroyed.getBoolean(screen);
        } catch (ReflectiveOperationException ignored) { return false; }
    }

    /**
     * Converts dp to pixels with rounding; for example 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // Moves the pager footer out of the panel and pins it to the bottom of the host screen's root.
    private void dockFooter() {
        // If the host has no LinearLayout "root" field, the method returns early and the footer
        // stays inside the panel.
        try {
            Field field = screen.getClass().getDeclaredField("root");
            field.setAccessible(true);
            Object value = field.get(screen);
            if (!(value instanceof LinearLayout)) return;
            pageRoot = (LinearLayout) value;
            // The tag check stops a second panel from docking another footer on the same host
            // root; that panel keeps its footer inside itself.
            if (pageRoot.findViewWithTag("qq-history-fixed-footer") != null) return;
            ViewGroup old = (ViewGroup) footer.getParent();
            old.removeView(footer);
            footer.setTag("qq-history-fixed-footer");
            footer.setPadding(dp(16), 0, dp(16), dp(4));
            footer.setBackgroundColor(NativeQqGroupManagement.background());
            pageRoot.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}

                @Override public void onViewDetachedFromWindow(View view) {
                    // Detaching cancels the pending request so no late response touches views; the
                    // footer removal is posted because it runs outside the panel's own hierarchy.
                    cancelRequest();
                    final ViewGroup host = pageRoot;
                    final View attachedFooter = footer;
                    main.post(new Runnable() {
                        @Override public void run() {
                            // The posted check skips removal when the panel was reattached in the
                            // meantime or the footer already belongs to another parent.
                            if (root.isAttachedToWindow() || attachedFooter.getParent() != host) return;
                            host.removeView(attachedFooter);
                        }
                    });
                }
            });
        } catch (ReflectiveOperationException ignored) {}
    }

    private LinearLayout column() {
        LinearLayout out = new LinearLayout(context);
        out.setOrientation(LinearLayout.VERTICAL);
        return out;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout out = new LinearLayout(context);
        out.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(out, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return out;
    }

    private TextView text(LinearLayout parent, String value, boolean muted) {
        TextView out = new TextView(context);
        out.setText(value);
        out.setTextSize(muted ? 12 : 15);
        out.setTextColor(muted ? mutedColor : textColor);
        out.setPadding(dp(4), dp(7), dp(4), dp(7));
        parent.addView(out);
        return out;
    }

    /**
     * Creates a weight-1 button that shares its row equally; clicks are ignored while a request is
     * loading or once the panel is no longer alive.
     */
    private Button button(LinearLayout parent, String label, final Runnable action) {
        Button out = new Button(context);
        out.setText(label);
        out.setAllCaps(false);
        out.setTextSize(13);
        out.setMinHeight(dp(48));
        out.setTextColor(NativeQqGroupManagement.foreground("text", 0xffeef2f7));
        styleButton(out, false);
        parent.addView(out, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        out.setOnClickListener(view -> {
            if (!alive() || loading) return;
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            action.run();
        });
        return out;
    }

    private void styleButton(Button out, boolean primary) {
        NativeQqGlass.apply(out, primary);
    }

    private void updateTabs() {
        underlineTab(privateTab, privateChat);
        underlineTab(groupTab, !privateChat);
    }

    /**
     * Draws a 2 dp bottom bar in the accent color for the active tab and a transparent bar
     * otherwise, under a grey ripple. The tint is cleared so the inherited glass tint does not
     * recolor the bar.
     */
    private void underlineTab(Button out, boolean active) {
        GradientDrawable mark = new GradientDrawable();
        mark.setColor(active ? accentColor : 0);
        LayerDrawable background = new LayerDrawable(new Drawable[] { mark });
        background.setLayerGravity(0, Gravity.BOTTOM);
        background.setLayerHeight(0, dp(2));
        out.setBackgroundTintList(null);
        out.setElevation(0f);
        out.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22888888), background, null));
        out.setTextColor(active ? accentColor : mutedColor);
        out.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        out.setSelected(active);
    }

    /**
     * Weight 2 makes the field take half the row when it shares the row with two weight-1 buttons.
     */
    private EditText input(LinearLayout parent, String hint, boolean number) {
        EditText out = new EditText(context);
        out.setHint(hint);
        out.setTextSize(14);
        out.setSingleLine(true);
        if (number) out.setInputType(InputType.TYPE_CLASS_NUMBER);
        out.setTextColor(NativeQqGroupManagement.foreground("text", 0xffeef2f7));
        out.setHintTextColor(NativeQqGroupManagement.foreground("muted", 0xff98a4b4));
        parent.addView(out, new LinearLayout.LayoutParams(0, dp(48), 2));
        return out;
    }

    /* Bottom options sheet shared by group and page-size pickers. */
    private void showSelectionSheet(String title, List<String> options, int selected, final Selection result) {
        // The option list height is 64 dp per option, clamped between 56 and 440 dp: three page
        // sizes give 192 dp, while ten groups (640 dp) cap at 440 dp and scroll. A selected index
        // of -1 marks no row.
        final Dialog dialog = new Dialog(context);
        LinearLayout out = column();
        out.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(NativeQqGroupManagement.background());
        panel.setCornerRadius(dp(18));
        out.setBackground(panel);
        text(out, title, false);
        ScrollView options_scroll = new ScrollView(context);
        LinearLayout list = column();
        options_scroll.addView(list);
        out.addView(options_scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(440), Math.max(dp(56), options.size() * dp(64)))));
        for (int item = 0; item < options.size(); item++) {
            Button row = new Button(context);
            row.setAllCaps(false);
            row.setTextSize(13);
            row.setText((item == selected ? "\u2713  " : "") + options.get(item));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            row.setMinHeight(dp(56));
            row.setTextColor(NativeQqGroupManagement.foreground(item == selected
                    ? "accent" : "text",
                    item == selected ? 0xff4ade80 : 0xffeef2f7));
            GradientDrawable pressed = new GradientDrawable();
            pressed.setColor(0xffffffff);
            pressed.setCornerRadius(dp(12));
            row.setBackgroundTintList(null);
            row.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x33888888), null, pressed));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final int choice = item;
            // The dialog closes before the callback runs, and the callback is skipped if the panel
            // died while the sheet was open.
            row.setOnClickListener(value -> {
                value.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                dialog.dismiss();
                if (alive()) result.choose(choice);
            });
        }
        button(out, "\u53d6\u6d88", dialog::dismiss).setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        dialog.setContentView(out);
        dialog.show();
        // Window settings are applied after show; the layout call means full width and
        // wrap-content height, anchored to the bottom edge.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(-1, -2);
        dialog.getWindow().getDecorView().setOnApplyWindowInsetsListener(
                new View.OnApplyWindowInsetsListener() {
            @Override public android.view.WindowInsets onApplyWindowInsets(
                    View view, android.view.WindowInsets insets) {
                // The bottom inset is added to the base padding so the last rows clear the system
                // navigation area.
                out.setPadding(dp(16), dp(8), dp(16), dp(8)
                        + insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        dialog.getWindow().getDecorView().requestApplyInsets();
    }

    /**
     * Shows only the first line of the stored group name; a group not found in the list, including
     * the empty one, gets a fixed fallback label.
     */
    private void updateGroupLabel() {
        int current = groupIds.indexOf(group);
        String label = current < 0 ? "\u6682\u65e0\u7fa4\u804a"
                : groupNames.get(current).split("\n", 2)[0];
        groups.setText(label + "  \u25be");
        groups.setContentDescription("选择群聊 · " + label);
    }

    /**
     * Creates every view in order (title, tabs, group picker, search row, cleanup row, status,
     * list, footer); the footer is added to root here and moved later by dockFooter.
     */
    private void build() {
        root = column();
        root.setPadding(dp(12), dp(10), dp(12), dp(12));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(NativeQqGroupManagement.background());
        panel.setCornerRadius(dp(18));
        root.setBackground(panel);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { cancelRequest(); }
        });
        text(root, "聊天记录 · " + bot.optString("persona_name", bot.optString("app_id")), false);
        LinearLayout tabs = row(root);
        privateTab = button(tabs, "私聊记录", () -> {
            // Tapping the already active tab does nothing; switching resets to page 1 before
            // loading.
            if (privateChat) return;
            privateChat = true;
            page = 1;
            groups.setVisibility(View.GONE);
            updateTabs();
            load();
        });
        groupTab = button(tabs, "群聊记录", () -> {
            if (!privateChat) return;
            privateChat = false;
            page = 1;
            groups.setVisibility(View.VISIBLE);
            updateTabs();
            // The group list is fetched only on the first switch to the group tab; later switches
            // reuse it and load messages directly.
            if (groupsLoaded) load();
            else loadGroups();
        });
        updateTabs();

        groups = button(root, "\u9009\u62e9\u7fa4\u804a", () ->
                showSelectionSheet("\u9009\u62e9\u7fa4\u804a", groupNames,
                        groupIds.indexOf(group), index -> {
            // Picking the group that is already selected is ignored, so no request is repeated.
            if (group.equals(groupIds.get(index))) return;
            group = groupIds.get(index); updateGroupLabel(); page = 1; load(); }));
        groups.setVisibility(privateChat ? View.GONE : View.VISIBLE);
        groups.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        groups.setMaxLines(2);
        groups.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout searchRow = row(root);
        search = input(searchRow, "搜索消息关键词", false);
        button(searchRow, "搜索", () -> {
            // The keyword is trimmed, and an empty keyword is still sent as an empty string, which
            // acts as no filter.
            keyword = search.getText().toString().trim();
            page = 1;
            load();
        });
        // Refresh reruns the full session bootstrap, which then reloads whichever tab is active.
        button(searchRow, "刷新", this::bootstrap);
        LinearLayout limits = row(root);
        // Both cleanup buttons open the same settings screen.
        button(limits, "清理记录", this::openCleanup);
        button(limits, "自动清理", this::openCleanup);
        status = text(root, "正在读取聊天记录…", true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Tapping the status line retries the bootstrap, which gives failure messages a retry
        // path.
        status.setOnClickListener(view -> {
            if (loading) return;
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            bootstrap();
        });

        // Keeps the nested list scrollable inside the host screen's scroll container.
        scroll = new ListView(context) {
            // On touch down the parent is asked to stop intercepting, so the list scrolls instead
            // of the outer container; the request is released on up or cancel.
            @Override public boolean dispatchTouchEvent(android.view.MotionEvent event) {
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN
                        && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                boolean handled = super.dispatchTouchEvent(event);
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP
                        || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return handled;
            }
        };
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setDivider(new ColorDrawable(NativeQqPalette.blend(
                textColor, NativeQqGroupManagement.background(), .08f)));
        scroll.setDividerHeight(dp(1));
        scroll.setCacheColorHint(0);
        historyAdapter = new HistoryAdapter();
        scroll.setAdapter(historyAdapter);
        // A fixed 260 dp height keeps the list bounded inside the host screen's scroll container.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(260)));
        footer = column();
        root.addView(footer);
        LinearLayout pager = row(footer);
        previous = button(pager, "上一页", () -> {
            if (page > 1) {
                page--;
                load();
            }
        });
        pageLabel = text(pager, "第 1 / 1 页", true);
        next = button(pager, "下一页", () -> {
            // Next is bounded by pages(), which is computed from the last total the server
            // returned.
            if (page < pages()) {
                page++;
                load();
            }
        });
        LinearLayout jumpRow = row(footer);
        // The values and labels are parallel arrays; the current size maps to index 0 for 10, 1
        // for 30, and 2 otherwise.
        final int[] sizeOptions = new int[] { 10, 30, 50 };
        final String[] sizeLabels = new String[] { "10 条", "30 条", "50 条" };
        amount = button(jumpRow, "10 条 ▾", () ->
                showSelectionSheet("每页显示条数", Arrays.asList(sizeLabels),
                        size == 10 ? 0 : size == 30 ? 1 : 2, index -> {
            if (size == sizeOptions[index]) return;
            size = sizeOptions[index];
            amount.setText(sizeLabels[index] + " ▾");
            page = 1;
            load();
        }));
        amount.setLayoutParams(new LinearLayout.LayoutParams(dp(92), dp(48)));
        jump = input(jumpRow, "跳转页码", true);
        button(jumpRow, "跳转", () -> {
            try {
                int value = Integer.parseInt(jump.getText().toString());
                // The typed page is clamped to the valid range: with total 95 and size 10 there
                // are 10 pages, so 25 becomes 10 and 0 becomes 1; empty or non-numeric input only
                // shows a status message.
                page = Math.max(1, Math.min(pages(), value));
                load();
            } catch (NumberFormatException ignored) {
                status.setText("请输入有效页码");
            }
        });
    }

    private void openCleanup() {
        // Cleanup settings are fetched first; a response without a "cleanup" object is reported as
        // a failure and no cleanup screen opens.
        request("history_cleanup_settings", new JSONObject(), data -> {
            JSONObject settings = data.optJSONObject("cleanup");
            if (settings == null) {
                failed("");
                return;
            }
            // The cleanup screen sends its own actions through this panel's request pipeline;
            // after a clear or an immediate cleanup run, the response is passed back first and the
            // history then reloads from page 1.
            cleanupScreen = new NativeQqCleanupScreen(context, root, settings, (action, body, receive) ->
                    request(action, body, response -> {
                        receive.accept(response);
                        if ("history_clear".equals(action)
                                || "history_cleanup_run_now".equals(action)) {
                            page = 1;
                            load();
                        }
                    }));
        });
    }

    private int pages() {
        // Ceiling division with a floor of one page: total 95 with size 30 gives (95 + 29) / 30 =
        // 4, and total 0 still gives 1.
        return Math.max(1, (total + size - 1) / size);
    }

    /**
     * Previous and next also depend on the current page, and both are restyled after their enabled
     * state changes.
     */
    private void setLoading(boolean state) {
        loading = state;
        groups.setEnabled(!state);
        amount.setEnabled(!state);
        previous.setEnabled(!state && page > 1);
        next.setEnabled(!state && page < pages());
        styleButton(previous, false);
        styleButton(next, false);
    }

    /**
     * Clears the list, shows the reason, disables paging and forwards the reason to the cleanup
     * screen when one has been opened.
     */
    private void failed(String reason) {
        if (cleanupScreen != null) cleanupScreen.failed(reason);
        setLoading(false);
        historyAdapter.replace(null);
        status.setText(reason);
        previous.setEnabled(false);
        next.setEnabled(false);
        styleButton(previous, false);
        styleButton(next, false);
    }

    /**
     * Called on detach: removes the timeout, invalidates the pending token so finishRequest
     * rejects late responses, and clears loading without touching any views.
     */
    private void cancelRequest() {
        if (deadline != null) main.removeCallbacks(deadline);
        deadline = null;
        requests.cancel();
        loading = false;
    }

    /**
     * Replaces any earlier timeout with a new one; after 30000 ms the failure state is shown only
     * if finish still accepts this token and the panel is alive.
     */
    private int beginRequest() {
        if (deadline != null) main.removeCallbacks(deadline);
        final int token = requests.begin();
        setLoading(true);
        deadline = () -> {
            if (requests.finish(token) && alive()) failed("");
        };
        main.postDelayed(deadline, 30000);
        return token;
    }

    private boolean finishRequest(int token) {
        // Alive is checked first, so a dead panel never reaches requests.finish; a false result
        // tells every caller to drop the response entirely.
        if (!alive() || !requests.finish(token)) return false;
        if (deadline != null) main.removeCallbacks(deadline);
        deadline = null;
        setLoading(false);
        return true;
    }

    private void request(final String action, final JSONObject payload, final Result result) {
        requestAttempt(action, payload, result, 0);
    }

    /**
     * Only history and group loads replace the status text with a loading message, so cleanup
     * actions keep the current status. The action and bot id are written into the caller's payload
     * object.
     */
    private void requestAttempt(final String action, final JSONObject payload,
            final Result result, final int attempt) {
        if (!alive()) return;
        final int token = beginRequest();
        if ("history".equals(action) || "groups".equals(action)) {
            status.setText("\u6b63\u5728\u52a0\u8f7d\u2026");
        }
        try {
            payload.put("action", action);
            payload.put("bot_id", bot.optLong("id"));
        } catch (JSONException ignored) {
            if (finishRequest(token)) {
                failed("\u8bf7\u6c42\u53c2\u6570\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762");
            }
            return;
        }
        try {
            api.post(NativePayloadProtection.s(""),
                    payload, response -> main.post(() -> {
                        if (!finishRequest(token)) return;
                        JSONObject data = response == null ? null : response.data;
                        if (response != null && response.isSuccessful()
                                && data != null && data.optBoolean("ok")) {
                            // A RuntimeException thrown while applying the data is shown as a
                            // display failure rather than crashing the callback.
                            try { result.accept(data); }
                            catch (RuntimeException ignored) {
                                failed("\u8bb0\u5f55\u6570\u636e\u6682\u65f6\u65e0\u6cd5\u663e\u793a\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5");
                            }
                            return;
                        }
                        String code = data == null
                                ? "" : data.optString("error_code", "");
                        // Expired read sessions are refreshed once per policy before retrying the same payload.
                        if (NativeQqReadRetryPolicy.shouldRetry(action, code, attempt)) {
                            final JSONObject retry;
                            // The retry sends a copy made by re-parsing the payload's JSON text,
                            // so the retried request carries the same fields.
                            try { retry = new JSONObject(payload.toString()); }
                            catch (JSONException ignored) {
                                failed("\u8bf7\u6c42\u53c2\u6570\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762");
                                return;
                            }
                            // Finish has already released this token, so the refresh and the
                            // retried attempt each start their own request; attempt + 1 lets the
                            // policy limit how many retries happen.
                            refreshReadSession(() -> requestAttempt(action, retry,
                                    result, attempt + 1));
                            return;
                        }
                        // Any other failure shows the response's own message, or an empty reason
                        // when there was no response.
                        failed(response == null ? "" : response.message(""));
                    }));
        } catch (RuntimeException ignored) {
            if (finishRequest(token)) failed("");
        }
    }

    /**
     * Fetches a session endpoint with the current time in milliseconds appended, which makes each
     * URL distinct. The continuation runs only when the response is ok and carries a non-empty
     * csrf_token; otherwise the failure state is shown.
     */
    private void refreshReadSession(final Runnable continuation) {
        if (!alive()) return;
        final int token = beginRequest();
        status.setText("\u6b63\u5728\u5237\u65b0\u5b89\u5168\u4f1a\u8bdd\u2026");
        String url = NativePayloadProtection.s("")
                + System.currentTimeMillis();
        try {
            api.get(url, response -> main.post(() -> {
                if (!finishRequest(token)) return;
                JSONObject data = response == null ? null : response.data;
                if (response != null && response.isSuccessful()
                        && data != null && data.optBoolean("ok")
                        && !data.optString("csrf_token").isEmpty()) {
                    continuation.run();
                } else {
                    failed("");
                }
            }));
        } catch (RuntimeException ignored) {
            if (finishRequest(token)) failed("");
        }
    }

    /**
     * Refuses to start while a request is loading. After a successful session GET, the private tab
     * loads messages and the group tab reloads the group list.
     */
    private void bootstrap() {
        if (!alive() || loading) return;
        final int token = beginRequest();
        try {
            api.get(NativePayloadProtection.s(""),
                    response -> main.post(() -> {
                        if (!finishRequest(token)) return;
                        JSONObject data = response == null ? null : response.data;
                        if (response == null || !response.isSuccessful()
                                || data == null || !data.optBoolean("ok")) {
                            failed("");
                            return;
                        }
                        if (privateChat) load();
                        else loadGroups();
                    }));
        } catch (RuntimeException ignored) {
            if (finishRequest(token)) {
                failed("\u5b89\u5168\u4f1a\u8bdd\u8bf7\u6c42\u672a\u5b8c\u6210\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5");
            }
        }
    }

    /**
     * Rebuilds both group lists from the response; rows without a group_openid are skipped. A row
     * with a blank name uses its id as the first line and an empty second line, while a named row
     * gets the name, a newline, a fixed prefix and the id.
     */
    private void loadGroups() {
        request("groups", new JSONObject(), data -> {
            groupIds.clear();
            groupNames.clear();
            JSONArray rows = data.optJSONArray("groups");
            if (rows != null) {
                for (int index = 0; index < rows.length(); index++) {
                    JSONObject item = rows.optJSONObject(index);
                    if (item == null) continue;
                    String id = item.optString("group_openid");
                    String name = item.optString("group_name").trim();
                    if (!id.isEmpty()) {
                        groupIds.add(id);
                        groupNames.add((name.isEmpty() ? id : name) + "\n"
                                + (name.isEmpty() ? ""
                                        : "QQ\u7fa4\u6807\u8bc6 ") + id);
                    }
                }
            }
            groupsLoaded = true;
            // The current group is kept if it is still listed; otherwise the first group is
            // selected, or none when the list is empty.
            if (!groupIds.contains(group))
                group = groupIds.isEmpty() ? "" : groupIds.get(0);
            updateGroupLabel();
            load();
        });
    }

    private void load() {
        if (!alive()) return;
        // In the group tab with no group, the empty state is shown locally and no request is sent.
        if (!privateChat && group.isEmpty()) {
            historyAdapter.replace(null);
            total = 0;
            page = 1;
            status.setText("\u6682\u65e0\u5df2\u8bc6\u522b\u7fa4\u804a\u3002\u79c1\u804a\u8bb0\u5f55\u53ef\u5355\u72ec\u67e5\u770b\u3002");
            pageLabel.setText("\u7b2c 1 / 1 \u9875 \u00b7 0 \u6761");
            previous.setEnabled(false);
            next.setEnabled(false);
            return;
        }
        JSONObject request = new JSONObject();
        try {
            // The private tab sends an empty group_openid, and every request asks for all
            // conversations.
            request.put("group_openid", privateChat ? "" : group);
            request.put("all_conversations", true);
            request.put("page", page);
            request.put("page_size", size);
            request.put("keyword", keyword);
        } catch (JSONException ignored) { return; }
        request("history", request, data -> {
            // The server's total and page overwrite local values, so a page beyond the end comes
            // back as whatever page the server reports.
            total = data.optInt("total");
            page = data.optInt("page", 1);
            JSONArray rows = data.optJSONArray("messages");
            int count = rows == null ? 0 : rows.length();
            historyAdapter.replace(rows);
            status.setText(count == 0 ? "\u6682\u65e0\u5339\u914d\u7684\u804a\u5929\u8bb0\u5f55"
                    : "\u5df2\u52a0\u8f7d \u00b7 \u6309\u65f6\u95f4\u5012\u5e8f \u00b7 \u4ec5\u5f53\u524d\u6709\u6548\u8eab\u4efd\u8303\u56f4");
            pageLabel.setText("第 " + page + " / " + pages() + " 页 · " + total + " 条");
            previous.setEnabled(page > 1);
            next.setEnabled(page < pages());
            styleButton(previous, false);
            styleButton(next, false);
            // Scrolls to the top so a new page starts at its first message.
            scroll.setSelection(0);
        });
    }

    private interface Result { void accept(JSONObject data); }

    /**
     * Keeps at most 50 messages, the largest page size, and skips entries that are not JSON
     * objects; every row is disabled, so rows do not respond to taps.
     */
    private final class HistoryAdapter extends BaseAdapter {
        private final List<JSONObject> messages = new ArrayList<JSONObject>();

        void replace(JSONArray rows) {
            messages.clear();
            if (rows != null) {
                for (int index = 0;
                        index < Math.min(50, rows.length()); index++) {
                    JSONObject item = rows.optJSONObject(index);
                    if (item != null) messages.add(item);
                }
            }
            notifyDataSetChanged();
        }

        @Override public int getCount() { return messages.size(); }
        @Override public JSONObject getItem(int index) { return messages.get(index); }
        @Override public long getItemId(int index) { return index; }
        @Override public boolean isEnabled(int index) { return false; }

        /**
         * Rows are recycled through the view tag, so each RecordRow is built once per reused view
         * and then rebound.
         */
        @Override public View getView(int position, View convert, ViewGroup parent) {
            RecordRow row;
            View out;
            if (convert == null) {
                row = new RecordRow();
                out = row.line;
                out.setTag(row);
            } else {
                out = convert;
                row = (RecordRow) out.getTag();
            }
            row.bind(getItem(position));
            return out;
        }
    }

    private final class RecordRow {
        final LinearLayout line;
        final LinearLayout body;
        final TextView avatar;
        final TextView name;
        final TextView badge;
        final TextView time;
        final TextView qq;
        final TextView content;

        RecordRow() {
            line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            line.setPadding(0, dp(4), 0, dp(4));
            line.setMinimumHeight(dp(56));
            avatar = new TextView(context);
            avatar.setTextSize(12);
            avatar.setGravity(Gravity.CENTER);
            GradientDrawable icon = new GradientDrawable();
            icon.setCornerRadius(dp(10));
            icon.setColor(accentColor);
            avatar.setBackground(icon);
            avatar.setTextColor(NativeQqPalette.dark(accentColor)
                    ? 0xffeef2f7 : 0xff0b0e13);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    dp(32), dp(32));
            avatarParams.topMargin = dp(4);
            avatarParams.rightMargin = dp(8); line.addView(avatar, avatarParams);
            body = column();
            line.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout header = row(body);
            name = text(header, "", true);
            name.setPadding(0, 0, dp(4), 0);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            badge = text(header, "", true);
            badge.setPadding(0, 0, dp(4), 0);
            time = text(header, "", true);
            time.setTextSize(11);
            time.setPadding(0, 0, 0, 0);
            qq = text(body, "", true);
            qq.setPadding(0, 0, 0, 0);
            content = text(body, "", false);
            content.setTextSize(14);
            content.setPadding(0, dp(3), 0, dp(3));
        }

        void bind(JSONObject item) {
            // Assistant messages show an "AI" avatar and name; all other messages show the sender
            // name, with a fixed fallback.
            boolean assistant = "assistant".equals(item.optString("role"));
            avatar.setText(assistant ? "AI" : "QQ");
            name.setText(assistant ? "AI" : item.optString("sender_name", "QQ \u7528\u6237"));
            String role = item.optString("sender_role");
            // The badge appears only for owner, admin or system senders; its text is chosen only
            // among those three roles.
            boolean visible = "owner".equals(role) || "admin".equals(role)
                    || "system".equals(role);
            badge.setVisibility(visible ? View.VISIBLE : View.GONE);
            badge.setText("owner".equals(role) ? "\u7fa4\u4e3b" : "admin".equals(role)
                    ? "\u7ba1\u7406\u5458" : "\u7cfb\u7edf");
            // The time comes from created_at, falling back to timestamp.
            time.setText(NativeQqDisplayText.time(item.optString("created_at",
                    item.optString("timestamp"))));
            // The QQ line is shown only in the private tab and only for non-assistant messages.
            qq.setVisibility(privateChat && !assistant ? View.VISIBLE : View.GONE);
            qq.setText(privateChat && !assistant
                    ? NativeQqDisplayText.qq(item.optString("sender_qq")) : "");
            String text = item.optString("text");
            // When "text" is empty, the content is used as a plain string, or as an array whose
            // "text"-typed parts are joined with a trailing newline after each one; if the result
            // is still empty, a media placeholder is shown.
            if (text.isEmpty()) {
                Object raw = item.opt("content");
                if (raw instanceof String) text = (String) raw;
                else if (raw instanceof JSONArray) {
                    StringBuilder builder = new StringBuilder();
                    JSONArray parts = (JSONArray) raw;
                    for (int part = 0; part < parts.length(); part++) {
                        JSONObject value = parts.optJSONObject(part);
                        if (value != null && "text".equals(value.optString("type")))
                            builder.append(value.optString("text")).append('\n');
                    }
                    text = builder.toString();
                }
            }
            content.setText(text.isEmpty() ? "[\u5a92\u4f53\u6d88\u606f]" : text);
        }
    }

    private interface Selection { void choose(int index); }
}
