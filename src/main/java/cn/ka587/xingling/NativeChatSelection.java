/*
 * Adds long-press actions to a chat screen whose private fields (context, root, scroll, messages,
 * latestMessages, api, personaId) are reached by reflection. showMenu opens a popup with copy,
 * delete, multi-select and an optional transcript action. Session turns every bound row into a
 * checkable row until it is closed. DeleteJob hides rows locally, records the deletion, then
 * matches each message against server history day by day and deletes the matches one at a time.
 * Per-screen state lives in static WeakHashMaps keyed by the screen object, so an entry drops out
 * once its screen is collected. Rows must be tagged with bind first, or nothing can be selected or
 * removed.
 */
package cn.ka587.xingling;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeChatSelection {
    private NativeChatSelection() {
    }

    /**
     * View tag key under which bind stores a row's message JSON; removeRows and Session.start read
     * it back and skip rows without it.
     */
    private static final int MESSAGE_TAG = 0x7f0f7a01;
    /**
     * Holds an entry only while a multi-select Session is open; Session.start adds it after its
     * bars are built and close removes it.
     */
    private static final WeakHashMap<Object, Session> sessions = new WeakHashMap<Object, Session>();
    /**
     * Holds an entry while a DeleteJob runs, so start refuses a second job and isSelecting reports
     * the screen as busy. fail and the final next() remove it.
     */
    private static final WeakHashMap<Object, Boolean> deleting = new WeakHashMap<Object, Boolean>();
    /**
     * Messages hidden locally per screen, appended by removeRows; beforeRender drops any
     * latestMessages entry that DeleteJob.matches one of them.
     */
    private static final WeakHashMap<Object, List<JSONObject>> removed = new WeakHashMap<Object, List<JSONObject>>();

    /**
     * Timeline string taken right after a local delete; keepRows compares the current timeline
     * against it.
     */
    private static final WeakHashMap<Object, String> stableTimeline =
            new WeakHashMap<Object, String>();

    /**
     * Converts dp to pixels, rounded to nearest: at density 2.75, 6 dp gives 16.5 + 0.5, truncated
     * to 17 px.
     */
    private static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * The stored theme_id preference wins when it names one of the two known themes; for any other
     * value the system night-mode flag decides.
     */
    private static boolean dark(Context context) {
        String theme = context.getSharedPreferences("xingling_native_ui", Context.MODE_PRIVATE)
                .getString("theme_id", "");
        if ("wechat-dark".equals(theme)) return true;
        if ("wechat-light".equals(theme)) return false;
        return (context.getResources().getConfiguration().uiMode &
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Radius and stroke width are already in pixels; a stroke is drawn only when its width is
     * positive, so passing 0 gives a plain filled shape.
     */
    private static GradientDrawable roundedBackground(
            int fillColor, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * getDeclaredField looks only at the screen's own runtime class, not its superclasses, so a
     * missing field throws and the callers' catch blocks take over.
     */
    private static Object field(Object screen, String name) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    /**
     * Same lookup rule as field: the method must be declared on the target's exact class, and any
     * reflection or invocation exception reaches the caller.
     */
    private static void invoke(Object target, String name, Class<?>[] types,
                               Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(target, args);
    }

    /**
     * Identity used to preselect the long-pressed message in Session, for example index "12" and
     * fingerprint "ab" give "12:ab". With both missing it falls back to the identity hash, so only
     * that same instance normally matches. A null message maps to "null".
     */
    private static String key(JSONObject message) {
        if (message == null) return "null";
        String base = message.optString("__conversationIndex", "");
        String fingerprint = message.optString("fingerprint", "");
        if (base.isEmpty() && fingerprint.isEmpty()) {
            return "object:" + System.identityHashCode(message);
        }
        return base + ":" + fingerprint;
    }

    /**
     * For array content it joins the non-empty "text" parts with newlines and skips other part
     * types, so parts text "a", image, text "b" give "a\nb". Otherwise it reads "text", falling
     * back to "message", then to an empty string.
     */
    private static String text(JSONObject message) {
        if (message == null) return "";
        Object content = message.opt("content");
        if (content instanceof JSONArray) {
            StringBuilder builder = new StringBuilder();
            JSONArray array = (JSONArray) content;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null && "text".equals(item.optString("type"))) {
                    String value = item.optString("text", "");
                    if (!value.isEmpty()) {
                        if (builder.length() > 0) builder.append("\n");
                        builder.append(value);
                    }
                }
            }
            return builder.toString();
        }
        String value = message.optString("content", message.optString("text", message.optString("message", "")));
        return value == null ? "" : value;
    }

    /**
     * The exact object stored here is what removeRows first compares with == before falling back
     * to field matching.
     */
    public static void bind(View row, JSONObject message) {
        if (row != null && message != null) row.setTag(MESSAGE_TAG, message);
    }

    /**
     * True while either multi-select or a deletion is in progress; showMenu and Session.start both
     * bail out on it.
     */
    public static boolean isSelecting(Object screen) {
        return sessions.containsKey(screen) || deleting.containsKey(screen);
    }

    /**
     * Anchors the menu to the screen's root view; any reflection or cast failure just returns
     * false.
     */
    public static boolean show(Object screen, JSONObject message) {
        try {
            View anchor = (View) field(screen, "root");
            return showMenu(screen, message, anchor);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Joins the non-empty text of each message in list order with newlines. When nothing is
     * collected the clipboard is left untouched and only the "nothing to copy" toast is shown. A
     * missing clipboard service still shows the success toast.
     */
    private static void copy(Context context, List<JSONObject> messages) {
        StringBuilder builder = new StringBuilder();
        for (JSONObject message : messages) {
            String value = text(message);
            if (!value.isEmpty()) {
                if (builder.length() > 0) builder.append("\n");
                builder.append(value);
            }
        }
        String message = "所选消息没有可复制的文字";
        if (builder.length() > 0) {
            ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(new ClipData("纯文本消息", new String[]{"text/plain"},
                        new ClipData.Item(builder.toString())));
            }
            message = "已复制纯文本";
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Building DeleteJob reads context, api and personaId by reflection; if that throws, a retry
     * toast is shown, and a failure while showing it is ignored.
     */
    private static void delete(Object screen, List<JSONObject> messages) {
        try {
            new DeleteJob(screen, messages).start();
        } catch (Throwable ignored) {
            try {
                Toast.makeText((Context) field(screen, "context"),
                        "删除失败，请重试", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignoredAgain) {
            }
        }
    }

    /** Drops locally deleted messages from the latest timeline before it is rendered. */
    public static void beforeRender(Object screen) {
        // Two passes: first the persistent cache filter from NativeChatHistoryCache, then the
        // in-memory removed list. Any exception stops silently, leaving latestMessages as the last
        // completed step set it.
        try {
            Field messages = screen.getClass().getDeclaredField("latestMessages");
            messages.setAccessible(true);
            messages.set(screen, NativeChatHistoryCache.filterDeleted(
                    screen, (JSONArray) messages.get(screen)));

            List<JSONObject> hidden = removed.get(screen);
            // With nothing hidden in memory, the cache-filtered array from the first pass is
            // already final.
            if (hidden == null || hidden.isEmpty()) return;
            JSONArray source = (JSONArray) field(screen, "latestMessages");
            JSONArray visible = new JSONArray();
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                boolean drop = false;
                if (item != null) {
                    for (JSONObject target : hidden) {
                        if (DeleteJob.matches(item, target)) {
                            drop = true;
                            break;
                        }
                    }
                }
                // Entries that are not JSON objects can never match, so they are copied through
                // unchanged via opt.
                if (!drop) visible.put(source.opt(index));
            }
            Field output = screen.getClass().getDeclaredField("latestMessages");
            output.setAccessible(true);
            output.set(screen, visible);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Compares by the arrays' JSON text, so two timelines are equal only when messages and
     * transfers serialise identically.
     */
    private static String timeline(Object screen) throws Exception {
        return field(screen, "latestMessages") + ":" +
                field(screen, "latestTransfers");
    }

    /** Keeps the current rows while selecting, or while the timeline still matches the one recorded after a local delete. */
    public static boolean keepRows(Object screen) {
        try {
            // Busy screens keep their rows, so wrapped selection rows or rows being deleted are
            // not rebuilt underneath the session or job.
            if (isSelecting(screen)) return true;
            String expected = stableTimeline.get(screen);
            if (expected == null) return false;
            // The current timeline is filtered the same way removeRows filtered it before taking
            // the snapshot; without this, deleted messages still present in a fresh load would
            // make the strings differ.
            beforeRender(screen);
            if (expected.equals(timeline(screen))) return true;
            // Once the timeline differs, the snapshot is dropped, and later calls return false
            // until the next local delete.
            stableTimeline.remove(screen);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Hides the requested messages' rows and returns them as Detached records holding their
     * pre-removal child index. It also filters latestMessages and records the resulting timeline
     * for keepRows.
     */
    private static List<Detached> removeRows(Object screen,
                                             List<JSONObject> messages) throws Exception {
        LinearLayout container = (LinearLayout) field(screen, "messages");
        ScrollView scroll = (ScrollView) field(screen, "scroll");
        List<Detached> rows = new ArrayList<Detached>();
        int previous = scroll.getScrollY();
        List<JSONObject> hidden = removed.get(screen);
        if (hidden == null) {
            hidden = new ArrayList<JSONObject>();
            removed.put(screen, hidden);
        }
        // Added before the scan so the beforeRender call below already filters these messages out
        // of latestMessages.
        hidden.addAll(messages);
        for (int index = 0; index < container.getChildCount(); index++) {
            View row = container.getChildAt(index);
            Object tag = row.getTag(MESSAGE_TAG);
            if (tag instanceof JSONObject) {
                for (JSONObject target : messages) {
                    // The break records each row once even if it matches several requested
                    // messages.
                    if (tag == target || DeleteJob.matches((JSONObject) tag, target)) {
                        rows.add(new Detached(row, index, target));
                        break;
                    }
                }
            }
        }
        // With no layout transition the rows disappear at once instead of animating.
        container.setLayoutTransition(null);
        // Removal is by view reference, so each Detached.index still gives the row's position
        // before any removal.
        for (int index = rows.size() - 1; index >= 0; index--) {
            container.removeView(rows.get(index).row);
        }
        beforeRender(screen);
        // Snapshot is taken after filtering, matching how keepRows filters before it compares.
        stableTimeline.put(screen, timeline(screen));
        // Posted so it runs after the removal is laid out, and clamped to the largest valid
        // offset: previous 900, content 1500, viewport 800 gives min(900, 700) = 700.
        scroll.post(() -> scroll.scrollTo(0, Math.min(previous,
                Math.max(0, container.getHeight() - scroll.getHeight()))));
        return rows;
    }

    public static boolean showMenu(Object screen, JSONObject message, View anchor) {
        try {
            // While a session or deletion is active the long press counts as handled but no menu
            // opens.
            if (isSelecting(screen)) return true;
            Context context = (Context) field(screen, "context");
            boolean dark = dark(context);
            int ink = dark ? 0xffededed : 0xff191919;
            LinearLayout container = new LinearLayout(context);
            container.setGravity(Gravity.CENTER);
            container.setPadding(dp(context, 6), dp(context, 4),
                    dp(context, 6), dp(context, 4));
            container.setBackground(roundedBackground(
                    dark ? 0xff3b3b3b : 0xffffffff, dp(context, 6), 0, 0));

            // A non-null transcript action adds a fourth button; the width grows from 216 dp to
            // 288 dp, keeping 72 dp per equally weighted button.
            Runnable transcribe = NativeVoiceMessages.transcriptAction(screen, message);
            PopupWindow window = new PopupWindow(container,
                    dp(context, transcribe == null ? 216 : 288),
                    dp(context, 64), true);
            // The transparent background drawable lets the rounded container show through while
            // giving the window the background that outside-touch dismissal relies on.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setOutsideTouchable(true);
            window.setElevation(dp(context, 6));

            TextView copy = action(context, "复制",
                    android.R.drawable.ic_menu_edit, ink);
            TextView delete = action(context, "删除",
                    android.R.drawable.ic_menu_delete, ink);
            TextView select = action(context, "多选",
                    android.R.drawable.ic_menu_sort_by_size, ink);
            // Width 0 with weight 1 splits the menu width evenly between the buttons.
            container.addView(copy, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            container.addView(delete, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            container.addView(select, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            if (transcribe != null) {
                TextView transcript = action(context, "转文字",
                        android.R.drawable.ic_menu_info_details, ink);
                container.addView(transcript, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                transcript.setOnClickListener(clicked -> {
                    clicked.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    transcribe.run();
                    window.dismiss();
                });
            }

            copy.setOnClickListener(clicked -> {
                clicked.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                List<JSONObject> selected = new ArrayList<JSONObject>();
                selected.add(message);
                copy(context, selected);
                window.dismiss();
            });
            delete.setOnClickListener(clicked -> {
                clicked.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                List<JSONObject> selected = new ArrayList<JSONObject>();
                selected.add(message);
                // The popup is dismissed before the delete starts, so it is gone when rows are
                // removed.
                window.dismiss();
                delete(screen, selected);
            });
            select.setOnClickListener(clicked -> {
                clicked.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                window.dismiss();
                try {
                    // Session throws when no vertical chat column or no bound rows are found; that
                    // failure becomes a toast instead of a crash.
                    new Session(screen, message).start();
                } catch (Throwable ignored) {
                    Toast.makeText(context, "暂时无法选择消息，请重新进入聊天",
                            Toast.LENGTH_SHORT).show();
                }
            });

            int[] anchorLocation = new int[2];
            anchor.getLocationOnScreen(anchorLocation);
            int[] rootLocation = new int[2];
            anchor.getRootView().getLocationOnScreen(rootLocation);
            int screenWidth = anchor.getRootView().getWidth();
            // Centres the menu on the anchor and clamps it between 8 dp from the left and its width
            // plus 8 dp from the right. At density 1, a 216 dp menu, width 360 and an anchor at x
            // 300 of width 40: 320 - 108 = 212, min(136, 212) = 136, max(8, 136) = 136.
            int x = Math.max(dp(context, 8), Math.min(
                    screenWidth - dp(context, transcribe == null ? 224 : 296),
                    anchorLocation[0] + anchor.getWidth() / 2
                            - dp(context, transcribe == null ? 108 : 144)));
            // Places the menu 72 dp above the anchor (64 dp height plus an 8 dp gap), in
            // coordinates relative to the root view.
            int y = anchorLocation[1] - rootLocation[1] - dp(context, 72);
            // Not enough room above the anchor: show the menu below it instead.
            if (y < dp(context, 56)) {
                y = anchorLocation[1] - rootLocation[1] +
                        anchor.getHeight() + dp(context, 8);
            }

            anchor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // With TOP and LEFT gravity, x and y are offsets from the window's top-left corner.
            window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds one icon-over-label button. mutate() gives this view its own drawable, so the tint
     * does not spread to other users of the same system icon.
     */
    private static TextView action(Context context, String label,
                                   int icon, int color) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextColor(color);
        view.setTextSize(11);
        view.setGravity(Gravity.CENTER);
        Drawable drawable =
                context.getResources().getDrawable(icon, context.getTheme()).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(context, 21), dp(context, 21));
        view.setCompoundDrawables(null, drawable, null, null);
        view.setCompoundDrawablePadding(dp(context, 2));
        return view;
    }

    /**
     * One deletion run for a screen. history collects server messages for the loaded days,
     * resolved holds the unique matches to delete, dates and allDates drive the day loading, day
     * is the next date to fetch, and done counts successful deletes.
     */
    private static final class DeleteJob {
        final Object screen;
        final Context context;
        final NativeApiClient api;
        final String base;
        final List<JSONObject> requested;
        final List<JSONObject> history = new ArrayList<JSONObject>();
        final List<JSONObject> resolved = new ArrayList<JSONObject>();
        final List<String> dates = new ArrayList<String>();
        final List<String> allDates = new ArrayList<String>();
        final List<JSONObject> committed = new ArrayList<JSONObject>();
        List<Detached> detached = new ArrayList<Detached>();
        final List<JSONObject> original = new ArrayList<JSONObject>();
        int day;
        int done;

        DeleteJob(Object screen, List<JSONObject> messages) throws Exception {
            this.screen = screen;
            context = (Context) field(screen, "context");
            api = (NativeApiClient) field(screen, "api");
            // Every request path is built under this prefix; personaId is URI-encoded so it stays
            // a single path segment.
            base = "/api/conversations/" + Uri.encode(
                    (String) field(screen, "personaId"));
            // Copied so later changes to the caller's list do not affect this job.
            requested = new ArrayList<JSONObject>(messages);
        }

        /**
         * Any failure ends the job without putting the rows back. It clears the busy flag,
         * reapplies the local filter, checkpoints the cache, shows the
         * locally-deleted-but-not-synced toast, then requests history again.
         */
        void fail(String message) {
            deleting.remove(screen);
            beforeRender(screen);
            NativeChatHistoryCache.checkpoint(screen);
            try {
                Toast.makeText(context, "已在本机删除，云端暂未同步",
                        Toast.LENGTH_LONG).show();
            } catch (RuntimeException ignored) {
            }
            refresh();
        }

        /**
         * Asks for the last 200 rounds; the callback ignores the response.
         */
        void refresh() {
            NativeChatLive.getHistory((NativeChatView.Screen) screen, api,
                    base + "/messages?rounds=200", response -> {
                    });
        }

        void start() {
            // Order matters: mark busy, persist the local deletion, snapshot latestMessages,
            // detach the rows, checkpoint, then start the server side. If the deletion cannot be
            // persisted, nothing is removed and the flag is cleared.
            if (deleting.containsKey(screen)) return;
            deleting.put(screen, true);
            if (!NativeChatHistoryCache.rememberDeleted(screen, requested)) {
                deleting.remove(screen);
                Toast.makeText(context, "本机删除未保存，请重试",
                        Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONArray source = (JSONArray) field(screen, "latestMessages");
                for (int index = 0; index < source.length(); index++) {
                    JSONObject item = source.optJSONObject(index);
                    if (item != null) original.add(item);
                }
                detached = removeRows(screen, requested);
                NativeChatHistoryCache.checkpoint(screen);
            } catch (Throwable ignored) {
                fail("无法移除消息");
                return;
            }
            // When cloud deletes are not kept, next() runs with an empty resolved list, so done
            // (0) >= 0 and it only clears the busy flag; the deletion stays local.
            if (!NativeChatLive.keepCloudDeletes(requested)) {
                next();
                return;
            }
            api.get(base + "/messages/dates", response -> {
                if (response == null || !response.isSuccessful()) {
                    fail(response == null ? "读取消息失败" :
                            response.message("读取消息失败"));
                    return;
                }
                JSONArray value = response.data.optJSONArray("dates");
                if (value == null) {
                    fail("历史记录格式异常，未删除任何消息");
                    return;
                }
                for (int index = 0; index < value.length(); index++) {
                    JSONObject date = value.optJSONObject(index);
                    if (date != null) dates.add(date.optString("date"));
                }
                // The first 10 characters of each normalised stamp give the yyyy-MM-dd day prefix
                // that the dates list is filtered by.
                Set<String> wanted = new HashSet<String>();
                for (JSONObject message : requested) {
                    String time = stamp(message);
                    if (time.length() >= 10) wanted.add(time.substring(0, 10));
                }
                // Narrows loading to the days that contain the requested messages, saving the full
                // list in allDates. If no day matches, all days are loaded and allDates stays
                // empty, so resolve gets no wider retry.
                if (!wanted.isEmpty()) {
                    List<String> matching = new ArrayList<String>();
                    for (String date : dates) {
                        if (wanted.contains(date)) matching.add(date);
                    }
                    if (!matching.isEmpty()) {
                        allDates.addAll(dates);
                        dates.clear();
                        dates.addAll(matching);
                    }
                }
                loadDay();
            });
        }

        /**
         * Fetches one day per request, chaining through the callback, so requests run strictly one
         * after another. day is advanced before the call, and loading ends with resolve once every
         * date has been fetched.
         */
        void loadDay() {
            if (day >= dates.size()) {
                resolve();
                return;
            }
            String date = dates.get(day++);
            api.get(base + "/messages?date=" + Uri.encode(date), response -> {
                if (response == null || !response.isSuccessful()) {
                    fail(response == null ? "读取历史消息失败" :
                            response.message("读取历史消息失败"));
                    return;
                }
                JSONArray value = response.data.optJSONArray("messages");
                if (value == null) {
                    fail("历史消息格式异常");
                    return;
                }
                for (int index = 0; index < value.length(); index++) {
                    JSONObject item = value.optJSONObject(index);
                    if (item != null) history.add(item);
                }
                loadDay();
            });
        }

        /**
         * Normalises ISO-style times so "T10:00:00Z", "T10:00:00+00:00" and " 10:00:00" forms
         * compare equal. It uses timestamp, or created_at when timestamp is absent.
         */
        static String stamp(JSONObject message) {
            return message.optString("timestamp",
                    message.optString("created_at", "")).replace("T", " ")
                    .replace("+00:00", "").replace("Z", "");
        }

        /**
         * Unlike text(), joins array text parts with no separator, so matching compares the raw
         * concatenation.
         */
        static String body(JSONObject message) {
            Object content = message.opt("content");
            if (content instanceof JSONArray) {
                StringBuilder builder = new StringBuilder();
                JSONArray array = (JSONArray) content;
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.optJSONObject(index);
                    if (item != null && "text".equals(item.optString("type"))) {
                        builder.append(item.optString("text"));
                    }
                }
                return builder.toString();
            }
            return NativeChatSelection.text(message);
        }

        /**
         * NativeChatLive.deletionMatch decides first: a negative value means undecided, 0 means no
         * match, anything else means match. Next, a fingerprint on left must equal right's.
         * Otherwise it needs a non-empty equal stamp, equal role and body, and equal content text.
         * Only left's fingerprint is consulted, so argument order matters.
         */
        static boolean matches(JSONObject left, JSONObject right) {
            int timelineMatch = NativeChatLive.deletionMatch(left, right);
            if (timelineMatch >= 0) return timelineMatch != 0;
            String leftFingerprint = left.optString("fingerprint", "");
            if (!leftFingerprint.isEmpty()) {
                return leftFingerprint.equals(right.optString("fingerprint"));
            }
            String leftStamp = stamp(left);
            return !leftStamp.isEmpty() && leftStamp.equals(stamp(right)) &&
                    left.optString("role").equals(right.optString("role")) &&
                    body(left).equals(body(right)) &&
                    left.opt("content") != null &&
                    left.opt("content").toString()
                            .equals(right.optString("content"));
        }

        /**
         * Each requested message must match exactly one loaded history item that has a
         * non-negative index and a fingerprint. On the first failure, a narrowed search restarts
         * over all days from scratch; clearing allDates allows this only once. Otherwise the job
         * fails.
         */
        void resolve() {
            for (JSONObject message : requested) {
                JSONObject found = null;
                int count = 0;
                for (JSONObject item : history) {
                    if (matches(message, item)) {
                        found = item;
                        count++;
                    }
                }
                if (found == null || count != 1 || found.optInt("index", -1) < 0 ||
                        found.optString("fingerprint", "").isEmpty()) {
                    if (!allDates.isEmpty()) {
                        dates.clear();
                        dates.addAll(allDates);
                        allDates.clear();
                        history.clear();
                        resolved.clear();
                        day = 0;
                        loadDay();
                    } else {
                        fail("无法唯一定位消息，请重新进入聊天后重试（未删除）");
                    }
                    return;
                }
                // Two requested messages that resolve to the same history item produce a single
                // delete.
                if (!resolved.contains(found)) resolved.add(found);
            }
            // Sorted by descending index, so deletes go out from the highest index down and no
            // request targets an index above one already removed in this job.
            Collections.sort(resolved, (left, right) ->
                    Integer.compare(right.optInt("index"), left.optInt("index")));
            next();
        }

        /**
         * Sends one delete at a time and advances only on success; a failure reports how many were
         * already deleted. After the last one it just clears the busy flag.
         */
        void next() {
            if (done >= resolved.size()) {
                deleting.remove(screen);
                return;
            }
            JSONObject item = resolved.get(done);
            sendDelete(base + "/messages/" + item.optInt("index") +
                    "?fingerprint=" + Uri.encode(item.optString("fingerprint")),
                    response -> {
                        if (response == null || !response.isSuccessful()) {
                            fail((response == null ? "删除失败" :
                                    response.message("删除失败")) + "（已删除 " +
                                    done + " 条）");
                            return;
                        }
                        committed.add(item);
                        done++;
                        next();
                    });
        }

        /**
         * Calls the client's declared delete(String, JsonCallback) by reflection; if the method is
         * missing or the call throws, the job fails with the update-required message.
         */
        void sendDelete(String path, NativeApiClient.JsonCallback callback) {
            try {
                Method method = api.getClass().getDeclaredMethod(
                        "delete", String.class, NativeApiClient.JsonCallback.class);
                method.setAccessible(true);
                method.invoke(api, path, callback);
            } catch (Throwable ignored) {
                fail("删除接口不可用，请更新软件");
            }
        }

    }

    /**
     * A row taken out by removeRows, its child index before removal, and the message it matched.
     */
    private static final class Detached {
        final View row;
        final int index;
        final JSONObject message;

        Detached(View row, int index, JSONObject message) {
            this.row = row;
            this.index = index;
            this.message = message;
        }
    }

    /**
     * Per-row selection state: the original row, its selection wrapper and check mark, the
     * original layout params used to put the row back, the bound message and whether it is
     * selected.
     */
    private static final class Item {
        View original;
        SelectRow row;
        TextView check;
        ViewGroup.LayoutParams params;
        JSONObject data;
        boolean selected;
    }

    /**
     * Intercepts every touch so taps anywhere on a wrapped message reach the wrapper's click
     * listener instead of the message views inside it.
     */
    private static final class SelectRow extends LinearLayout {
        SelectRow(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        /**
         * Returning true unconditionally keeps all child views from receiving touch events while
         * selecting.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * Multi-select mode: wraps each bound row with a check mark, hides the other children of the
     * chat column, and adds a top bar (cancel and count) and a bottom bar (copy and delete).
     * close() reverses each of these steps.
     */
    private static final class Session {
        final Object screen;
        final JSONObject initial;
        final List<Item> items = new ArrayList<Item>();
        final List<View> hidden = new ArrayList<View>();
        final List<Integer> visibility = new ArrayList<Integer>();
        final Context context;
        final LinearLayout list;
        final ScrollView scroll;
        final View root;
        final boolean dark;
        int oldScroll;
        LinearLayout column;
        LinearLayout top;
        LinearLayout bottom;
        TextView count;
        TextView copy;
        TextView del;
        boolean closed;

        Session(Object screen, JSONObject initial) throws Exception {
            this.screen = screen;
            this.initial = initial;
            context = (Context) field(screen, "context");
            list = (LinearLayout) field(screen, "messages");
            scroll = (ScrollView) field(screen, "scroll");
            root = (View) field(screen, "root");
            dark = NativeChatSelection.dark(context);
        }

        void start() {
            // Walks up from the scroll view to the first vertical LinearLayout ancestor, which
            // becomes the column whose other children are hidden and which receives the bars.
            if (isSelecting(screen)) return;
            View child = scroll;
            while (child.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) child.getParent();
                if (parent instanceof LinearLayout &&
                        ((LinearLayout) parent).getOrientation() ==
                                LinearLayout.VERTICAL) {
                    column = (LinearLayout) parent;
                    break;
                }
                child = parent;
            }
            if (column == null) throw new IllegalStateException("Missing chat column");

            oldScroll = scroll.getScrollY();
            // Children are copied first because the loop below removes and re-adds views in list.
            List<View> rows = new ArrayList<View>();
            for (int index = 0; index < list.getChildCount(); index++) {
                rows.add(list.getChildAt(index));
            }
            for (View row : rows) {
                Object tag = row.getTag(MESSAGE_TAG);
                if (!(tag instanceof JSONObject)) continue;
                Item item = new Item();
                item.original = row;
                item.params = row.getLayoutParams();
                item.data = (JSONObject) tag;
                // Only rows whose key equals the long-pressed message's key start out selected.
                item.selected = key(initial).equals(key(item.data));
                item.row = new SelectRow(context);
                item.check = new TextView(context);
                item.check.setGravity(Gravity.CENTER);
                item.check.setTextSize(13);
                LinearLayout.LayoutParams checkParams =
                        new LinearLayout.LayoutParams(dp(context, 22), dp(context, 22));
                checkParams.setMargins(dp(context, 7), 0, dp(context, 11), 0);
                item.row.addView(item.check, checkParams);
                // The wrapper takes the row's slot and original params, while the row itself fills
                // the remaining width beside the check mark.
                int index = list.indexOfChild(row);
                list.removeView(row);
                item.row.addView(row, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                list.addView(item.row, index, item.params);
                item.row.setOnClickListener(clicked -> {
                    item.selected = !item.selected;
                    clicked.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    update();
                });
                items.add(item);
            }
            if (items.isEmpty()) throw new IllegalStateException("Messages not bound");

            int ink = dark ? 0xffededed : 0xff191919;
            int bar = dark ? 0xff111111 : 0xffededed;
            // Every column child except the scroll view is hidden; hidden and visibility share
            // indices so close can restore each one's prior state.
            for (int index = 0; index < column.getChildCount(); index++) {
                View sibling = column.getChildAt(index);
                if (sibling == scroll) continue;
                hidden.add(sibling);
                visibility.add(sibling.getVisibility());
                sibling.setVisibility(View.GONE);
            }

            top = new LinearLayout(context);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(dp(context, 12), 0, dp(context, 12), 0);
            top.setBackgroundColor(bar);
            TextView cancel = new TextView(context);
            cancel.setText("取消");
            cancel.setTextSize(16);
            cancel.setTextColor(ink);
            cancel.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(cancel, new LinearLayout.LayoutParams(
                    dp(context, 56), dp(context, 48)));
            count = new TextView(context);
            count.setTextSize(16);
            count.setTextColor(ink);
            count.setGravity(Gravity.CENTER);
            top.addView(count, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // Blank 56 dp spacer matching the cancel button's width, so the count text stays
            // centred.
            View balance = new View(context);
            top.addView(balance, new LinearLayout.LayoutParams(dp(context, 56), 1));
            // The top bar is inserted at index 0 and the bottom bar appended, so they frame the
            // hidden column's contents.
            column.addView(top, 0, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));

            bottom = new LinearLayout(context);
            bottom.setGravity(Gravity.CENTER);
            bottom.setBackgroundColor(bar);
            copy = action(context, "复制",
                    android.R.drawable.ic_menu_edit, ink);
            del = action(context, "删除",
                    android.R.drawable.ic_menu_delete, ink);
            bottom.addView(copy, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            bottom.addView(del, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            column.addView(bottom, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));
            // Registered only after the UI is built, so a throw earlier in start leaves the screen
            // marked as not selecting.
            sessions.put(screen, this);

            cancel.setOnClickListener(clicked -> close());
            copy.setOnClickListener(clicked -> {
                copy(context, selected());
                close();
            });
            del.setOnClickListener(clicked -> {
                List<JSONObject> selected = selected();
                // Closing first puts the original tagged rows back into the message container,
                // where removeRows looks for them by tag.
                close();
                delete(screen, selected);
            });
            // The root takes focus so its key listener receives Back; both key down and key up are
            // consumed, and only key up closes the session.
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener((view, key, event) -> {
                if (key != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) close();
                return true;
            });
            update();
            // Posted so the saved offset is restored after the wrapped rows are laid out.
            scroll.post(() -> scroll.scrollTo(0, oldScroll));
        }

        List<JSONObject> selected() {
            List<JSONObject> result = new ArrayList<JSONObject>();
            for (Item item : items) {
                if (item.selected) result.add(item.data);
            }
            return result;
        }

        /**
         * Recomputes the count and redraws every check mark: green fill and tick when selected,
         * grey outline otherwise. Copy and delete are disabled and dimmed to 0.4 alpha when
         * nothing is selected.
         */
        void update() {
            int count = 0;
            for (Item item : items) {
                if (item.selected) count++;
                item.check.setText(item.selected ? "✓" : "");
                item.check.setTextColor(0xffffffff);
                item.check.setBackground(roundedBackground(
                        item.selected ? 0xff07c160 : 0,
                        dp(context, 11),
                        dp(context, 1),
                        item.selected ? 0xff07c160 :
                                (dark ? 0xff777777 : 0xff888888)));
                // The content description carries the selection state plus the message text for
                // accessibility services.
                item.row.setContentDescription(
                        (item.selected ? "已选中：" : "未选中：") +
                                text(item.data));
            }
            this.count.setText("已选择 " + count + " 条消息");
            copy.setEnabled(count > 0);
            del.setEnabled(count > 0);
            copy.setAlpha(count > 0 ? 1 : .4f);
            del.setAlpha(count > 0 ? 1 : .4f);
        }

        void close() {
            // Runs at most once per session; later Cancel, Back or action taps return immediately.
            if (closed) return;
            closed = true;
            sessions.remove(screen);
            int previous = scroll.getScrollY();
            for (Item item : items) {
                // Only wrappers still in the message container are unwrapped; each original row
                // returns to the wrapper's index with its saved params.
                if (item.row.getParent() != list) continue;
                int index = list.indexOfChild(item.row);
                item.row.removeView(item.original);
                list.removeView(item.row);
                list.addView(item.original, index, item.params);
            }
            column.removeView(top);
            column.removeView(bottom);
            for (int index = 0; index < hidden.size(); index++) {
                hidden.get(index).setVisibility(visibility.get(index));
            }
            root.setOnKeyListener(null);
            root.clearFocus();
            // Posted so the offset read before unwrapping is reapplied after the restored rows are
            // laid out.
            scroll.post(() -> scroll.scrollTo(0, previous));
        }
    }
}
