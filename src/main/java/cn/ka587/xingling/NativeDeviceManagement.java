/*
 * Builds an account device-list screen inside a host activity's layout and runs a periodic
 * heartbeat for each resumed activity. render checks reflectively whether the host's page field
 * equals "settingsDevices" and, if so, hands its context, API client and content layout to a Page.
 * The Page fills that layout from the JSON response and re-fetches it every 30 seconds while the
 * layout is shown and focused. resume and pause pair up per activity through a weak map of
 * Presence objects, each reposting itself on the main looper every 30 seconds. A Presence sends a
 * heartbeat only when the activity reports itself visible.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeDeviceManagement {

    /**
     * Base path for the list, delete and offline requests; the heartbeat URL is written out
     * separately in Presence.
     */
    private static final String PATH = "/api/account/devices";
    /**
     * Keys are held weakly, so an activity dropped without pause loses its entry; Presence holds
     * its activity through a WeakReference because a strong reference from a value would keep the
     * key alive.
     */
    private static final WeakHashMap<Activity, Presence> presences = new WeakHashMap<>();

    /** Reads a declared (possibly private) field of the target reflectively. */
    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException and the caller's catch handles it.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Looks up a color constant on NativeUi, using the fallback when it is missing. */
    private static int color(String name, int fallback) {
        // Reads a static field (null target); a missing field or a non-int value falls back, and
        // the lookup repeats on every call since nothing is cached.
        try {
            Field field = NativeUi.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels with rounding, e.g. density 2.75 and 16 dp give 44 px.
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    private static GradientDrawable rounded(Context context, int fill, int stroke, int radius) {
        // Background shared by panels and buttons: fill colour, corner radius in dp and a 1 dp
        // border.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    private static TextView text(Context context, String value, int sp, boolean bold) {
        // Text size is in sp, colour comes from the TEXT constant, and 3 dp of extra line spacing
        // is added.
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color("TEXT", 0xFFFFFFFF));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        view.setLineSpacing(dp(context, 3), 1f);
        return view;
    }

    private static String time(String isoTime) {
        try {
            // Rewrites ISO-8601 text into what the pattern's Z accepts: the fraction ".123" is
            // dropped, a trailing "Z" becomes "+0000" and "+08:00" becomes "+0800".
            String normalized = isoTime.replaceFirst("\\.\\d+", "")
                    .replaceAll("Z$", "+0000")
                    .replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            SimpleDateFormat input =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            // The parsed offset decides the instant; a string with no offset fails to parse and
            // reaches the catch.
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = input.parse(normalized);
            // Output uses the device's default locale and time zone in short date and time style.
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
        } catch (Exception ignored) {
            // Any failure, including the empty string optString returns for a missing key, gives a
            // fixed placeholder label.
            return "暂无记录";
        }
    }

    public static void resume(Activity activity, NativeApiClient api) {
        // Stopping any earlier Presence first means repeated resume calls never leave two
        // heartbeat loops for one activity.
        pause(activity);
        if (activity == null || api == null) {
            return;
        }
        Presence presence = new Presence(activity, api);
        presences.put(activity, presence);
        // Runs the first check at once; the runnable then reposts itself every 30 seconds.
        presence.tick.run();
    }

    public static void pause(Activity activity) {
        // Removes and stops the activity's Presence; does nothing when none is registered.
        Presence presence = presences.remove(activity);
        if (presence != null) {
            presence.stop();
        }
    }

    public static boolean render(Object activity, JSONObject response) {
        try {
            // Returns false when the page field differs or any reflective read, cast or page build
            // throws; the host class itself must declare page, context, api and content.
            if (!"settingsDevices".equals(field(activity, "page"))) {
                return false;
            }
            new Page((Context) field(activity, "context"),
                    (NativeApiClient) field(activity, "api"),
                    (LinearLayout) field(activity, "content"), response);
            return true;
        } catch (Exception error) {
            Log.e("NativeDevices", "Cannot render device manager", error);
            return false;
        }
    }

    /**
     * Heartbeat loop for one activity, stopped by pause or by noticing that the activity has gone
     * away.
     */
    private static final class Presence {
        final WeakReference<Activity> activity;
        final NativeApiClient api;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Set while a heartbeat is in flight so a slow reply does not cause overlapping requests;
         * cleared by the response callback.
         */
        boolean busy;
        boolean stopped;
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                Activity current = activity.get();
                // Ends the loop without reposting once stop was called or the activity is
                // collected, finishing or destroyed.
                if (stopped || current == null || current.isFinishing() || current.isDestroyed()) {
                    stop();
                    return;
                }
                boolean foreground = false;
                try {
                    // A missing field or a non-Boolean value counts as background, so no heartbeat
                    // is sent.
                    foreground = Boolean.TRUE.equals(field(current, "nativeAppVisible"));
                } catch (Exception ignored) {
                }
                if (foreground && !busy) {
                    busy = true;
                    String device = Build.MANUFACTURER + " " + Build.MODEL;
                    // The device name is URL-encoded, so the space between manufacturer and model
                    // becomes %20.
                    api.get("/api/account/devices/heartbeat?device_name=" + Uri.encode(device),
                            response -> busy = false);
                }
                // Reposted even when no heartbeat was sent, so a backgrounded but live activity
                // keeps checking every 30 seconds.
                handler.postDelayed(this, 30_000);
            }
        };

        Presence(Activity activity, NativeApiClient api) {
            this.activity = new WeakReference<>(activity);
            this.api = api;
        }

        void stop() {
            stopped = true;
            // Each Presence owns its own Handler, so clearing every message here affects only this
            // loop.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Owns all children of body. selected keeps insertion order, which becomes the order of ids
     * sent in a delete request.
     */
    private static final class Page {
        final Context context;
        final NativeApiClient api;
        final LinearLayout body;
        final TextView status;
        final TextView refresh;
        final TextView manage;
        final LinearLayout selectionBar;
        final TextView selectAll;
        final TextView remove;
        final TextView cancel;
        final LinearLayout rows;
        final TextView previous;
        final TextView next;
        final TextView pageLabel;
        final Set<String> selected = new LinkedHashSet<>();
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Devices on the page currently drawn; select-all reads from here.
         */
        JSONArray devices = new JSONArray();
        /**
         * Last response that contained a devices array; used to redraw after selection changes and
         * to restore the page number after a failed load.
         */
        JSONObject lastData;
        int page = 1;
        int totalPages = 1;
        /**
         * True while a list, delete or offline request is outstanding; blocks new loads, paging
         * and new dialogs.
         */
        boolean busy;
        boolean selecting;
        /**
         * True while a confirmation dialog is open; suspends polling and blocks long-press menus.
         */
        boolean confirming;
        /**
         * Once true it never resets; late responses are ignored and polling stops.
         */
        boolean disposed;

        final Runnable poll = new Runnable() {
            @Override
            public void run() {
                // If rows is no longer a child of body, the layout was cleared (for example by a
                // newer Page's constructor), so this Page retires itself.
                if (disposed || rows.getParent() != body) {
                    disposed = true;
                    handler.removeCallbacksAndMessages(null);
                    return;
                }
                // Skips the fetch while the user is selecting or a dialog is open, so rows are not
                // rebuilt under them, but keeps rescheduling.
                if (body.isShown() && body.hasWindowFocus() && !selecting && !confirming) {
                    load();
                }
                handler.postDelayed(this, 30_000);
            }
        };

        Page(Context context, NativeApiClient api, LinearLayout body, JSONObject data) {
            this.context = context;
            this.api = api;
            this.body = body;
            // Clearing body detaches any earlier Page's rows, which makes that Page dispose itself
            // at its next poll or attach event.
            body.removeAllViews();
            add(text(context, "同一账号，多台设备同时在线", 19, true), 0, 10);
            TextView intro = text(context,
                    "新设备登录不会挤掉其他设备。这里仅展示当前账号的设备记录。长按可删除记录，或多选管理，不会退出登录。", 13, false);
            intro.setTextColor(color("MUTED", 0xFFAAB5C5));
            add(intro, 0, 16);
            LinearLayout statusLine = new LinearLayout(context);
            statusLine.setGravity(Gravity.CENTER_VERTICAL);
            status = text(context, "正在读取已登录设备…", 14, false);
            status.setTextColor(color("MUTED", 0xFFAAB5C5));
            statusLine.addView(status, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            refresh = text(context, "刷新设备", 14, true);
            refresh.setContentDescription("刷新设备");
            refresh.setGravity(Gravity.CENTER);
            refresh.setMinHeight(dp(context, 44));
            refresh.setPadding(dp(context, 14), 0, dp(context, 14), 0);
            refresh.setBackground(rounded(context, color("PANEL", 0xFF182536),
                    color("BORDER", 0xFF344354), 12));
            refresh.setOnClickListener(view -> load());
            statusLine.addView(refresh, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            add(statusLine, 0, 14);
            LinearLayout manageRow = new LinearLayout(context);
            manageRow.setGravity(Gravity.CENTER_VERTICAL);
            // Enters selection mode and redraws from lastData; if no data was ever shown, show
            // only sets an error status, so the selection bar stays hidden.
            manage = button("多选", view -> {
                selecting = true;
                show(lastData);
            });
            manageRow.addView(manage, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            add(manageRow, 0, 10);
            selectionBar = new LinearLayout(context);
            selectionBar.setGravity(Gravity.CENTER_VERTICAL);
            // Adds only the current page's devices to the selection; entries that are not JSON
            // objects are skipped.
            selectAll = button("全选本页", view -> {
                for (int index = 0; index < devices.length(); index++) {
                    JSONObject item = devices.optJSONObject(index);
                    if (item != null) {
                        selected.add(item.optString("id"));
                    }
                }
                show(lastData);
            });
            remove = button("删除 (0)", view -> confirmDelete(false, null));
            cancel = button("取消", view -> {
                selecting = false;
                selected.clear();
                show(lastData);
            });
            selectionBar.addView(selectAll, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            selectionBar.addView(remove, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            selectionBar.addView(cancel, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            add(selectionBar, 0, 10);
            rows = new LinearLayout(context);
            rows.setOrientation(LinearLayout.VERTICAL);
            add(rows, 0, 8);
            LinearLayout pager = new LinearLayout(context);
            pager.setGravity(Gravity.CENTER_VERTICAL);
            previous = button("上一页", view -> {
                // The page number changes before the request; if load fails it is restored from
                // lastData, e.g. page 2 becomes 3 and goes back to 2.
                if (page > 1 && !busy) {
                    page--;
                    load();
                }
            });
            next = button("下一页", view -> {
                if (page < totalPages && !busy) {
                    page++;
                    load();
                }
            });
            pageLabel = text(context, "第 1 / 1 页", 13, false);
            pageLabel.setGravity(Gravity.CENTER);
            pager.addView(previous, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            pager.addView(pageLabel, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            pager.addView(next, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            add(pager, 0, 14);
            TextView note = text(context,
                    "最近 2 分钟内与服务器保持连接显示在线；超过 2 分钟未连接显示离线。离线不等于退出登录。删除仅清理列表记录，不会退出登录、清除聊天或影响设备使用；重新登录后会产生新记录。",
                    12, false);
            note.setTextColor(color("MUTED", 0xFFAAB5C5));
            add(note, 0, 8);
            // Polling follows the window: attaching restarts the 30-second cycle and detaching
            // disposes the page permanently.
            body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    if (disposed || rows.getParent() != body) {
                        disposed = true;
                        body.removeOnAttachStateChangeListener(this);
                        return;
                    }
                    // Removing first keeps repeated attach events from starting a second poll
                    // chain.
                    handler.removeCallbacks(poll);
                    handler.postDelayed(poll, 30_000);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Detaching is final; even a later re-attach finds the listener removed and no
                    // polling resumes.
                    disposed = true;
                    handler.removeCallbacksAndMessages(null);
                    body.removeOnAttachStateChangeListener(this);
                }
            });
            // All views must exist before this call because show updates status, buttons and the
            // pager.
            show(data);
            // When not yet attached, the attach listener starts polling instead.
            if (body.isAttachedToWindow()) {
                handler.postDelayed(poll, 30_000);
            }
        }

        TextView button(String label, View.OnClickListener clickListener) {
            TextView button = text(context, label, 14, true);
            button.setGravity(Gravity.CENTER);
            button.setMinHeight(dp(context, 48));
            button.setPadding(dp(context, 10), 0, dp(context, 10), 0);
            button.setBackground(rounded(context, color("PANEL", 0xFF182536),
                    color("BORDER", 0xFF344354), 12));
            button.setOnClickListener(clickListener);
            return button;
        }

        /**
         * single deletes only singleId; otherwise the current selection is copied, so selection
         * changes while the dialog is open do not alter the request.
         */
        void confirmDelete(boolean single, String singleId) {
            if (busy || confirming) {
                return;
            }
            Set<String> ids = new LinkedHashSet<>();
            if (single) {
                ids.add(singleId);
            } else {
                ids.addAll(selected);
            }
            // An empty selection shows no dialog.
            if (ids.isEmpty()) {
                return;
            }
            // Cleared by the dismiss listener, which runs however the dialog closes, including
            // after the positive button.
            confirming = true;
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("删除 " + ids.size() + " 条设备记录？")
                    .setMessage("仅从设备列表中删除记录，不会注销登录、踢设备下线或清除聊天数据。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除记录", (confirmDialog, which) -> {
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("ids", new JSONArray(ids));
                        } catch (Exception error) {
                            return;
                        }
                        // While busy, load returns early and the pager buttons ignore taps until
                        // the response arrives.
                        busy = true;
                        refresh.setEnabled(false);
                        remove.setEnabled(false);
                        status.setText("正在删除记录…");
                        api.post(PATH + "/records/delete", payload, response -> {
                            // A page that was detached or replaced drops the response without
                            // touching its views.
                            if (disposed) {
                                return;
                            }
                            busy = false;
                            refresh.setEnabled(true);
                            if (response.isSuccessful()) {
                                // Only the ids actually sent leave the selection; selection mode
                                // ends only when nothing remains selected, then the list is
                                // reloaded.
                                selected.removeAll(ids);
                                if (selected.isEmpty()) {
                                    selecting = false;
                                }
                                load();
                            } else {
                                status.setText(response.message("删除失败，请重试"));
                                // After a failure the delete button is enabled again only if
                                // something is still selected.
                                remove.setEnabled(!selected.isEmpty());
                            }
                        });
                    })
                    .create();
            dialog.setOnDismissListener(it -> confirming = false);
            dialog.show();
        }

        void confirmOffline(JSONObject device) {
            if (busy || confirming) {
                return;
            }
            // The current device is refused with a status message and no request is sent.
            if (device.optBoolean("is_current")) {
                status.setText("当前设备不可下线，如需退出请使用退出登录");
                return;
            }
            confirming = true;
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("下线此设备？")
                    .setMessage(device.optString("name") + "\n该设备下次连接时需重新登录。其他设备与聊天记录不受影响。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认下线", (confirmDialog, which) -> {
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("id", device.optString("id"));
                        } catch (Exception error) {
                            return;
                        }
                        busy = true;
                        refresh.setEnabled(false);
                        status.setText("正在下线设备…");
                        api.post(PATH + "/offline", payload, response -> {
                            if (disposed) {
                                return;
                            }
                            busy = false;
                            refresh.setEnabled(true);
                            if (response.isSuccessful()) {
                                // Drops the device from the selection in case it had been ticked
                                // before going offline.
                                selected.remove(device.optString("id"));
                                load();
                            } else {
                                status.setText(response.message("下线失败，请重试"));
                            }
                        });
                    })
                    .create();
            dialog.setOnDismissListener(it -> confirming = false);
            dialog.show();
        }

        void toggle(String id) {
            // Set.remove returns false when the id was absent, so one call flips membership either
            // way before redrawing.
            if (!selected.remove(id)) {
                selected.add(id);
            }
            show(lastData);
        }

        void add(View view, int topDp, int bottomDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each section spans the full width with vertical margins given in dp.
            params.setMargins(0, dp(context, topDp), 0, dp(context, bottomDp));
            body.addView(view, params);
        }

        void load() {
            // Only one list request runs at a time, so taps and polls during a request are
            // dropped.
            if (disposed || busy) {
                return;
            }
            busy = true;
            refresh.setEnabled(false);
            status.setText("正在刷新…");
            api.get(PATH + "?page=" + page, response -> {
                if (disposed) {
                    return;
                }
                busy = false;
                refresh.setEnabled(true);
                if (response.isSuccessful()) {
                    // show validates the payload itself; a response without a devices array sets
                    // an error status and keeps the old rows.
                    show(response.data);
                } else {
                    if (lastData != null) {
                        // Puts the page number back to what the drawn rows show; if nothing was
                        // ever drawn, page keeps its value.
                        page = lastData.optInt("page", 1);
                    }
                    status.setText("读取失败，当前状态可能已过期，请重试");
                }
            });
        }

        void show(JSONObject data) {
            // A null response or missing devices array leaves rows, lastData and the pager
            // untouched.
            JSONArray list = data == null ? null : data.optJSONArray("devices");
            if (list == null) {
                status.setText("暂时无法读取设备，请点击刷新");
                return;
            }
            lastData = data;
            devices = list;
            rows.removeAllViews();
            // Both counts default to 1 when the server omits them.
            page = data.optInt("page", 1);
            totalPages = data.optInt("total_pages", 1);
            // Counts online devices on this page only; used when the response lacks online_total.
            int visibleOnline = 0;
            for (int index = 0; index < devices.length(); index++) {
                JSONObject device = devices.optJSONObject(index);
                if (device == null) {
                    continue;
                }
                if (device.optBoolean("online")) {
                    visibleOnline++;
                }
                row(device);
            }
            // Server totals take precedence, e.g. with no total or online_total and 3 devices of
            // which 2 are online, the status reads 3 records and 2 online.
            status.setText("设备记录 " + data.optInt("total", devices.length())
                    + " 条 · " + data.optInt("online_total", visibleOnline) + " 台在线");
            manage.setVisibility(selecting ? View.GONE : View.VISIBLE);
            selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
            remove.setText("删除 (" + selected.size() + ")");
            // Deletion needs at least one selected id and no request in flight.
            remove.setEnabled(!selected.isEmpty() && !busy);
            // The per-page size in this label is fixed text, not read from the response.
            pageLabel.setText("第 " + page + " / " + totalPages + " 页 · 每页10条");
            previous.setEnabled(page > 1 && !busy);
            next.setEnabled(page < totalPages && !busy);
        }

        /**
         * Builds one device card: header line with optional checkbox, name and status, then the
         * details and, outside selection mode, an offline button for other devices.
         */
        void row(JSONObject device) {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            int padding = dp(context, 16);
            card.setPadding(padding, padding, padding, padding);
            card.setBackground(rounded(context, color("PANEL", 0xFF182536),
                    color("BORDER", 0xFF344354), 16));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = dp(context, 12);
            rows.addView(card, cardParams);
            LinearLayout line = new LinearLayout(context);
            line.setGravity(Gravity.TOP);
            card.addView(line);
            String deviceId = device.optString("id");
            // Checkboxes appear only in selection mode and reflect the shared selected set.
            if (selecting) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setChecked(selected.contains(deviceId));
                checkBox.setButtonTintList(
                        ColorStateList.valueOf(color("ACCENT", 0xFF5BC6DD)));
                checkBox.setContentDescription("选择设备 " + device.optString("name"));
                checkBox.setOnClickListener(view -> toggle(deviceId));
                line.addView(checkBox, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Outside selection mode a tap does nothing; in it the whole card toggles the device.
            card.setOnClickListener(view -> {
                if (selecting) {
                    toggle(deviceId);
                }
            });
            card.setOnLongClickListener(view -> {
                // Always returns true to consume the long press, even when a request or dialog
                // blocks the menu.
                if (busy || confirming) {
                    return true;
                }
                new AlertDialog.Builder(context)
                        .setTitle(device.optString("name", "设备记录"))
                        .setItems(device.optBoolean("is_current")
                                ? new String[]{"删除此设备记录", "多选设备记录"}
                                : new String[]{"删除此设备记录", "多选设备记录", "下线此设备"}, (dialog, which) -> {
                            if (which == 0) {
                                confirmDelete(true, deviceId);
                            } else if (which == 1) {
                                // Enters selection mode with this device already ticked.
                                selecting = true;
                                selected.add(deviceId);
                                show(lastData);
                            } else {
                                confirmOffline(device);
                            }
                        })
                        .show();
                return true;
            });
            LinearLayout names = new LinearLayout(context);
            names.setOrientation(LinearLayout.VERTICAL);
            line.addView(names, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            names.addView(text(context, device.optString("name", "未知设备"), 16, true));
            if (device.optBoolean("is_current")) {
                TextView current = text(context, "当前设备", 12, true);
                current.setTextColor(color("ACCENT", 0xFF5BC6DD));
                current.setPadding(0, dp(context, 5), 0, 0);
                names.addView(current);
            }
            boolean online = device.optBoolean("online");
            TextView statusView = text(context, online ? "● 在线" : "○ 离线", 13, true);
            // Online devices use the ACCENT colour and offline ones MUTED, each with its own
            // fallback.
            statusView.setTextColor(color(online ? "ACCENT" : "MUTED",
                    online ? 0xFF5BC6DD : 0xFFAAB5C5));
            statusView.setPadding(dp(context, 12), 0, 0, 0);
            line.addView(statusView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            String version = device.optString("app_version");
            // The version line is omitted when app_version is missing or empty; an empty login_ip
            // shows a fixed placeholder.
            String details = (version.isEmpty() ? "" : "软件版本 " + version + "\n")
                    + "最近活动：" + time(device.optString("last_seen_at"))
                    + "\n登录时间：" + time(device.optString("logged_in_at"))
                    + "\n登录 IP：" + (device.optString("login_ip").isEmpty()
                    ? "未记录（旧登录）" : device.optString("login_ip"));
            TextView detailText = text(context, details, 12, false);
            detailText.setTextColor(color("MUTED", 0xFFAAB5C5));
            detailText.setPadding(0, dp(context, 12), 0, 0);
            card.addView(detailText);
            // The offline button is hidden in selection mode and for the current device, matching
            // the long-press menu.
            if (!selecting && !device.optBoolean("is_current")) {
                TextView offline = button("下线此设备", view -> confirmOffline(device));
                offline.setContentDescription("下线此设备 " + device.optString("name"));
                LinearLayout.LayoutParams offlineParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                offlineParams.gravity = Gravity.RIGHT;
                offlineParams.topMargin = dp(context, 10);
                card.addView(offline, offlineParams);
            }
        }
    }
}
