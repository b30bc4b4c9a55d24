/*
 * Builds the native Android screens for the phone-control plugin and ties them to the host app.
 * Static helpers read theme colors and host fields by reflection, call the bridge classes by name,
 * and send JSON requests through a NativeApiClient. Glass supplies the shared card styling and the
 * full-screen dialog Surface that every page is built on. ControlPanel, Page, OperationSkillsPage
 * and SharedSkillsPage each request JSON, rebuild their views in the callback, and drop late
 * callbacks with showing/alive checks or revision counters. ChatProcess attaches to a chat screen,
 * polls task state every two seconds, and inserts process cards, handoff prompts and a task
 * composer into that screen's message list.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePhonePages {

    /**
     * Client used by the overlay entry points. It is volatile because overlayRequest and
     * overlayAvatar read it without taking the lock that rememberOverlayApi holds while it
     * replaces the client.
     */
    static volatile NativeApiClient overlayApi;
    /**
     * Key of the settings that built overlayApi, joined as base|media|session|device. The user
     * agent is not part of the key, so a change in user agent alone keeps the old client.
     */
    private static String overlayIdentity = "";

    private NativePhonePages() {}

    /**
     * Copies the connection settings out of the host's client by reflection and builds a separate
     * client on the application context for the overlay. The client is rebuilt only when the
     * identity key changes, so the many pages that call this on every open usually do no work.
     */
    private static synchronized void rememberOverlayApi(Context context, NativeApiClient source) {
        try {
            // Fields are looked up by name on NativeApiClient itself. If a field is renamed, the
            // exception goes to the catch below and any previously built overlayApi stays in use.
            String base = (String) field(source, "baseUrl");
            String media = (String) field(source, "mediaBaseUrl");
            String session = (String) field(source, "sessionBaseUrl");
            String userAgent = (String) field(source, "userAgent");
            String device = (String) field(source, "deviceId");
            String id = base + '|' + media + '|' + session + '|' + device;
            // A first call, or a different base, media, session or device value, builds a new
            // client. Identical values keep the existing one.
            if (overlayApi == null || !id.equals(overlayIdentity)) {
                // The previous client is shut down before the replacement is published, so there
                // is never more than one overlay client alive.
                if (overlayApi != null) overlayApi.shutdown();
                // The last constructor argument is a callback that ignores both of its values, so
                // the overlay client reports no progress.
                overlayApi = new NativeApiClient(context.getApplicationContext(), base, media,
                        session, userAgent, device, (running, size) -> {});
                overlayIdentity = id;
            }
        } catch (Exception ignored) {
            Log.w("NativePhonePages", "Overlay transport unavailable");
        }
    }

    /**
     * Answers the overlay with a JSON string shaped like {"status":n,"data":...}. Without a
     * remembered client it replies 401 at once. GET and POST go to the persona's overlay endpoint,
     * and any other method gets 400 without a request.
     */
    public static void overlayRequest(
            String personaId, String method, JSONObject payload, Consumer<String> callback) {
        NativeApiClient api = overlayApi;
        if (api == null) {
            callback.accept("{\"status\":401,\"data\":{\"error\":\"请先打开星灵AI并登录，再打开悬浮聊天\"}}");
            return;
        }
        // The cookie cache is cleared before every overlay call, as in overlayAvatar, so each
        // request is built from a fresh cache.
        api.clearSessionCookieCache();
        String path = "/api/plugins/phone/personas/" + Uri.encode(personaId) + "/overlay";
        // Wraps the client response back into the status/data envelope. If assembling that JSON
        // throws, the overlay receives a bare {"status":503} instead.
        NativeApiClient.JsonCallback json = r -> {
            try {
                callback.accept(new JSONObject()
                        .put("status", r.status).put("data", r.data).toString());
            } catch (Exception e) { callback.accept("{\"status\":503}"); }
        };
        if ("GET".equals(method)) {
            // GET sends device_id and generation as query parameters, for example
            // ?device_id=abc&generation=3. A missing generation becomes 0 through optLong, and a
            // missing device_id becomes an empty string.
            api.get(path + "?device_id=" + Uri.encode(payload.optString("device_id")) +
                    "&generation=" + payload.optLong("generation"), json);
        } else if ("POST".equals(method)) api.post(path, payload, json);
        else callback.accept("{\"status\":400}");
    }

    /**
     * Loads a persona avatar for the overlay. Without a client or a persona id the callback gets
     * null straight away and no request is made.
     */
    public static void overlayAvatar(String personaId, Consumer<Drawable> callback) {
        NativeApiClient api = overlayApi;
        if (api == null || personaId == null || personaId.isEmpty()) {
            callback.accept(null);
            return;
        }
        api.clearSessionCookieCache();
        // The captured client is compared with overlayApi when the image arrives. A drawable
        // loaded by a client that has since been replaced is passed on as null.
        api.loadDrawable("/api/personas/" + Uri.encode(personaId) + "/avatar",
                d -> callback.accept(api != overlayApi ? null : d));
    }

    /**
     * Weak references to every page dialog created here, so onHostNavigation can close them
     * without keeping dialogs or their activities in memory.
     */
    private static final ArrayList<WeakReference<Dialog>> pages = new ArrayList<>();
    /**
     * Links each chat screen object to its ChatProcess. Keys are weak, so a discarded screen drops
     * out of the map, and the value is weak as well.
     */
    private static final Map<Object, WeakReference<ChatProcess>> chatProcesses =
            new WeakHashMap<>();

    /**
     * Registers a dialog for later bulk dismissal. It also sets the owner activity, found by
     * unwrapping ContextWrapper layers until an Activity appears.
     */
    static void trackPage(Dialog dialog, Context source) {
        Context base = source;
        while (base instanceof ContextWrapper && !(base instanceof Activity)) {
            Context next = ((ContextWrapper) base).getBaseContext();
            // Stops when a wrapper reports itself as its own base, which would otherwise loop
            // forever.
            if (next == base) break;
            base = next;
        }
        // When no Activity is reached the dialog keeps no owner, and onHostNavigation will then
        // never match it.
        if (base instanceof Activity) dialog.setOwnerActivity((Activity) base);
        // Cleared references are pruned before each add, so the list does not grow with dead
        // entries.
        pages.removeIf(reference -> reference.get() == null);
        pages.add(new WeakReference<>(dialog));
        // Dialog keeps only one dismiss listener, so this replaces any listener a caller set
        // earlier. On dismiss, the dialog and any cleared entries are removed from pages.
        dialog.setOnDismissListener(ignored -> pages.removeIf(reference ->
                reference.get() == null || reference.get() == dialog));
    }

    /**
     * Dismisses every tracked dialog that is still showing and is owned by the given activity. It
     * iterates over a copy because each dismiss fires the listener that edits pages.
     */
    public static void onHostNavigation(Activity activity) {
        for (WeakReference<Dialog> reference : new ArrayList<>(pages)) {
            Dialog page = reference.get();
            if (page != null && page.getOwnerActivity() == activity && page.isShowing()) {
                page.dismiss();
            }
        }
        pages.removeIf(reference -> reference.get() == null);
    }

    /**
     * Reads a field by reflection. getDeclaredField only searches the object's own class, not its
     * superclasses, and every failure propagates to the caller.
     */
    static Object field(Object target, String name) throws Exception {
        Field value = target.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value.get(target);
    }

    /**
     * Reads a static int named name from NativeUi. It returns fallback when the class or field is
     * absent or is not an int; for example, color("MUTED", 0xff929aa8) gives the fallback if
     * NativeUi has no MUTED field.
     */
    static int color(String name, int fallback) {
        try {
            Field value = Class.forName("cn.ka587.xingling.NativeUi")
                    .getDeclaredField(name);
            value.setAccessible(true);
            return value.getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    static int dp(Context context, int value) {
        // Rounds dp times density. At density 2.75, dp(context, 14) is round(38.5) = 39 pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static int textColor() { return color("TEXT", 0xffe9edf4); }

    static int panel() { return color("PANEL", 0xff202a36); }

    static int accent() { return color("ACCENT", 0xff07c160); }

    static int background() { return color("BACKGROUND", 0xff111820); }

    /**
     * The theme counts as light when the text color is dark, that is, when its luminance is below
     * 0.5. With the fallback text color 0xffe9edf4 the luminance is high, so the dark theme is
     * chosen.
     */
    static boolean light() {
        return Color.luminance(textColor()) < .5f;
    }

    /**
     * Wraps the context in the device default light or dark no-action-bar theme, picked by
     * light(), so dialogs and widgets built on it match the host colors.
     */
    static Context themed(Context context) {
        return new ContextThemeWrapper(context, light()
                ? android.R.style.Theme_DeviceDefault_Light_NoActionBar
                : android.R.style.Theme_DeviceDefault_NoActionBar);
    }

    /**
     * Every confirmation dialog in these pages is built on the themed context, so it follows the
     * host's light or dark mode.
     */
    static AlertDialog.Builder confirm(Context context) {
        return new AlertDialog.Builder(themed(context));
    }

    /**
     * Plain text view with the host text color and fixed 14/10 dp padding. Many rows reuse it and
     * then override padding or color.
     */
    static TextView label(Context context, String text, int size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(textColor());
        view.setTextSize(size);
        view.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        return view;
    }

    public static Drawable icon(String label, int color) {
        return new PhoneIcon(label, color);
    }

    /**
     * Adds a full-width tappable card to parent. The card has a leading icon chosen from the
     * title, a trailing chevron and a ripple over the panel color. A non-empty detail becomes a
     * smaller, muted second line.
     */
    static TextView action(
            LinearLayout parent, String title, String detail, Runnable action) {
        Context context = parent.getContext();
        // The plain text set here is replaced at once by setActionText, which applies the spans
        // for the detail line.
        TextView row = label(context, title + (detail.isEmpty() ? "" : "\n" + detail), 16);
        setActionText(row, title, detail);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(context, 72));
        row.setPadding(dp(context, 16), dp(context, 14), dp(context, 12), dp(context, 14));
        row.setCompoundDrawablePadding(dp(context, 14));
        // The leading icon is picked by keywords in the title (see PhoneIcon). The trailing icon
        // uses the fixed kind that draws a right chevron.
        Drawable leading = icon(title, accent());
        Drawable trailing = icon("进入", color("MUTED", 0xff929aa8));
        // setCompoundDrawablesRelative draws drawables at their own bounds, so both icons must be
        // given bounds first or they would have zero size.
        leading.setBounds(0, 0, dp(context, 24), dp(context, 24));
        trailing.setBounds(0, 0, dp(context, 18), dp(context, 18));
        row.setCompoundDrawablesRelative(leading, null, trailing, null);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(panel());
        shape.setCornerRadius(dp(context, 14));
        // The ripple keeps the accent's RGB and forces alpha to 0x22, because & binds before |.
        // For example, 0xff07c160 becomes 0x2207c160.
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(accent() & 0x00ffffff | 0x22000000), shape, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(context, 4), 0, dp(context, 4));
        parent.addView(row, params);
        // Every click gives virtual-key haptic feedback before running the action.
        row.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            action.run();
        });
        return row;
    }

    /**
     * Builds a two-line label in which only the detail part is drawn at 13 dp in the muted color.
     * For title "AB" and detail "cd", both spans cover indexes 3 to 5, just after the newline.
     */
    static void setActionText(TextView row, String title, String detail) {
        row.setText(title + (detail.isEmpty() ? "" : "\n" + detail));
        if (!detail.isEmpty()) {
            SpannableString line = new SpannableString(title + "\n" + detail);
            line.setSpan(new AbsoluteSizeSpan(13, true), title.length() + 1,
                    line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.setSpan(new ForegroundColorSpan(color("MUTED", 0xff929aa8)),
                    title.length() + 1, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            row.setText(line);
        }
    }

    /**
     * Asks the bridge singleton PhonePermissionSteps.INSTANCE for completed(Context). Any
     * reflection failure yields an empty list, which every caller treats as not ready.
     */
    static List<?> permissionSteps(Context context) {
        try {
            Class<?> type = Class.forName("com.pelberio.mika.bridge.PhonePermissionSteps");
            Object instance = type.getField("INSTANCE").get(null);
            return (List<?>) type.getMethod("completed", Context.class)
                    .invoke(instance, context);
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Ready only when exactly six entries come back and each is Boolean.TRUE. Five trues, or six
     * entries with a null or non-Boolean among them, are not ready.
     */
    public static boolean permissionsReady(Context context) {
        List<?> steps = permissionSteps(context);
        return steps.size() == 6 && !steps.contains(Boolean.FALSE)
                && steps.stream().allMatch(Boolean.TRUE::equals);
    }

    /**
     * For steps [T, T, F, T, F, T] the summary reports 4 of 6 done and points to step 3, the first
     * false entry. A list whose size is not six gives the cannot-verify text instead.
     */
    static String permissionSummary(Context context) {
        List<?> steps = permissionSteps(context);
        if (steps.size() != 6) return "无法核实本机授权，请打开权限页检查；未开放其他设置";
        int missing = -1, complete = 0;
        for (int i = 0; i < steps.size(); i++) {
            if (Boolean.TRUE.equals(steps.get(i))) complete++; else if (missing < 0) missing = i;
        }
        return missing < 0 ? "必要授权已就绪 · 6 / 6 步 · 可继续连接人设"
                : "已完成 " + complete + " / 6 步 · 请先完成第 " + (missing + 1)
                + " 步；其他设置暂不可用";
    }

    /**
     * Gate placed before actions that need device permissions. When not ready it shows a toast,
     * opens the permissions page and returns false so the caller stops.
     */
    public static boolean requirePermissions(Context context) {
        if (permissionsReady(context)) return true;
        Toast.makeText(context, "请先按步骤完成本软件的必要授权", Toast.LENGTH_LONG).show();
        launchLocal(context, "permissions");
        return false;
    }

    /**
     * Opens the bridge's local control page through its static show(Context). Any reflection
     * failure ends in a toast instead.
     */
    static void launchBridge(Context context) {
        try {
            Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod("show", Context.class).invoke(null, context);
        } catch (Exception ignored) {
            Toast.makeText(context, "当前测试包未包含本机控制页",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "" when the bridge is unavailable. isCurrentPhone depends on this: an empty id never
     * counts as the current phone.
     */
    static String currentDeviceId(Context context) {
        try {
            return (String) Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod("currentDeviceId", Context.class).invoke(null, context);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * True only when the bridge's enabled(Context) returns Boolean.TRUE. A null, a non-Boolean or
     * any failure counts as off.
     */
    static boolean localEnabled(Context context) {
        try {
            return Boolean.TRUE.equals(Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod("enabled", Context.class).invoke(null, context));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The fallback status text is shown in place of the bridge's status line whenever the lookup
     * or call fails.
     */
    static String localExecutionStatus(Context context) {
        try {
            return (String) Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod("status", Context.class).invoke(null, context);
        } catch (Exception ignored) {
            return "本机执行状态不可读";
        }
    }

    /**
     * Calls enableConfirmed or stop on the bridge. Enabling counts only when the call returns
     * Boolean.TRUE. Stopping reports true whatever it returns, as long as the call does not throw.
     */
    static boolean localExecution(Context context, boolean enabled) {
        try {
            Object result = Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod(enabled ? "enableConfirmed" : "stop", Context.class)
                    .invoke(null, context);
            return !enabled || Boolean.TRUE.equals(result);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean localExecutorAvailable() {
        try {
            // Class.forName with initialize set to false only checks that the class exists and
            // does not run its static initializers. A LinkageError is caught as well as
            // ClassNotFoundException.
            Class.forName("com.pelberio.mika.bridge.PhoneLocalControl", false,
                    NativePhonePages.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Accepts the plugin overview only if enabled, testing_only and publish_allowed are real
     * Booleans, devices is an array, and testing_only differs from publish_allowed. For example,
     * testing_only=true together with publish_allowed=true fails the last check.
     */
    static boolean phoneServiceReady(NativeApiClient.Response response) {
        return response != null && response.isSuccessful()
                && response.data.opt("enabled") instanceof Boolean
                && response.data.optJSONArray("devices") != null
                && response.data.opt("testing_only") instanceof Boolean
                && response.data.opt("publish_allowed") instanceof Boolean
                && response.data.optBoolean("testing_only")
                != response.data.optBoolean("publish_allowed");
    }

    /**
     * Builds the control panel straight into the host's layout. The ControlPanel registers itself
     * on that layout, so no reference has to be kept here.
     */
    public static void mountPhonePanel(
            Context context, NativeApiClient api, LinearLayout target) {
        new ControlPanel(context, api, target);
    }

    /**
     * Opens the control panel in its own full-screen surface. The header's right pill triggers an
     * immediate refresh in addition to the panel's periodic one.
     */
    public static Dialog showPhoneConsole(Context context, NativeApiClient api) {
        Glass.Surface surface = new Glass.Surface(context, "手机控制 · MCP插件", "刷新");
        ControlPanel panel = new ControlPanel(surface.c, api, surface.body);
        surface.right.setOnClickListener(ignored -> panel.refresh());
        return surface.dialog;
    }

    /**
     * Requires a non-empty local id, so when the bridge cannot be read no device is ever treated
     * as this phone.
     */
    static boolean isCurrentPhone(Context context, String deviceId) {
        String current = currentDeviceId(context);
        return !current.isEmpty() && current.equals(deviceId);
    }

    /**
     * The display title adds a marker when the device is this phone.
     */
    static String deviceTitle(Context context, JSONObject device) {
        return deviceName(device) + (isCurrentPhone(context, device.optString("device_id"))
                ? " · 当前手机" : "");
    }

    static String deviceName(JSONObject object) {
        // A blank or whitespace-only label is replaced by the unnamed-phone placeholder.
        String label = object.optString("label").trim();
        return label.isEmpty() ? "未命名手机" : label;
    }

    /**
     * Builds a two-line text: "device ↔ persona" first, then a state line. A stopping connection
     * takes priority over the online flag, and the online and offline lines depend on whether a
     * persona name is present.
     */
    static String deviceLink(JSONObject device) {
        JSONObject connection = device.optJSONObject("connection");
        String persona = connection == null ? "" : connection.optString("persona_name");
        String state = connection == null ? "" : connection.optString("state");
        StringBuilder value = new StringBuilder()
                .append(deviceName(device))
                .append(" ↔ ")
                .append(persona.isEmpty() ? "尚未连接人设" : persona)
                .append('\n');
        if ("stopping".equals(state)) {
            value.append("等待上一人设停止回执");
        } else if (device.optBoolean("online")) {
            value.append("手机在线 · ")
                    .append(persona.isEmpty() ? "尚未分配使用权" : "已绑定人设");
        } else {
            value.append("手机离线 · ")
                    .append(persona.isEmpty() ? "未连接" : "仅保存绑定，执行连接未就绪");
        }
        return value.toString();
    }

    /**
     * Dialog for renaming a device. The positive button is rewired after show so a failed check or
     * a failed request keeps the dialog open; AlertDialog's built-in handler would close it on any
     * click.
     */
    static void editDeviceLabel(
            Context context, NativeApiClient api, JSONObject device, Runnable saved) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setTextColor(textColor());
        input.setHintTextColor(Glass.muted());
        input.setHint("例如：我的工作手机");
        input.setText(deviceName(device));
        input.setSelectAllOnFocus(true);
        // The label is capped at 80 characters, matching the 1–80 range stated in the note below.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
        // Saved instance state and autofill are turned off, so neither system restore nor autofill
        // puts stale text into the field.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        LinearLayout layout = Glass.column(context);
        layout.setPadding(dp(context, 20), dp(context, 4), dp(context, 20), 0);
        layout.addView(input);
        Glass.note(layout, "1–80 字。只修改显示备注，不改变人设绑定、权限或执行中的任务。");
        AlertDialog dialog = confirm(context)
                .setTitle("编辑手机备注").setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        // The listener is attached in onShow because getButton returns null until the dialog has
        // been shown.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(clicked -> {
                    String label = input.getText().toString().trim();
                    // A label of only spaces trims to empty and is rejected locally, without a
                    // request.
                    if (label.isEmpty()) {
                        input.setError("请填写手机备注");
                        return;
                    }
                    // The button stays disabled while the request is in flight, which blocks
                    // double submission. Every response path turns it back on or closes the
                    // dialog.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    try {
                        api.post("/api/plugins/phone/devices/" + Uri.encode(device.optString("device_id")) + "/label",
                                new JSONObject().put("label", label), response -> {
                                    // A response that arrives after the user has closed the dialog
                                    // is ignored.
                                    if (!dialog.isShowing()) return;
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    if (!response.isSuccessful()) {
                                        input.setError(response.message("备注保存失败，请重试"));
                                        return;
                                    }
                                    dialog.dismiss();
                                    // After a successful save the dialog closes first, then the
                                    // caller's saved callback runs; showDeviceConsole uses it to
                                    // rebuild the list.
                                    saved.run();
                                });
                    } catch (Exception ignored) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        input.setError("备注保存失败，请重试");
                    }
                }));
        dialog.show();
        input.requestFocus();
    }

    /**
     * Lists the account's devices with edit-label and unbind actions. After any successful change
     * the surface is dismissed and rebuilt by calling this method again, so the list always
     * reflects the server.
     */
    static void showDeviceConsole(Context c, NativeApiClient client) {
        Glass.Surface p = new Glass.Surface(c, "设备与连接", "");
        Glass.note(p.body, "正在读取设备…");
        client.get("/api/plugins/phone/devices", r -> {
            // A response that arrives after the surface has closed is dropped. Otherwise the
            // loading note is cleared before the content is drawn.
            if (!p.dialog.isShowing()) return;
            p.body.removeAllViews();
            if (!r.isSuccessful()) {
                Glass.note(p.body, r.message("读取设备失败"));
                return;
            }
            JSONArray devices = r.data.optJSONArray("devices");
            if (devices == null || devices.length() == 0) {
                Glass.note(p.body, "尚未绑定设备。请返回 MCP 手机控制，完成授权后绑定当前手机。");
                return;
            }
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                // Non-object entries in the devices array are skipped rather than failing the
                // whole list.
                if (device == null) continue;
                LinearLayout hero = Glass.hero(p.body);
                Glass.heroTitle(hero, deviceTitle(c, device), "手机");
                Glass.gap(hero, 10);
                // The this-phone pill appears only when the bridge reports a matching local device
                // id.
                if (isCurrentPhone(c, device.optString("device_id")))
                    hero.addView(Glass.pill(c, "当前手机", 0xFF6FE3B4));
                hero.addView(Glass.pill(c,
                        device.optBoolean("online") ? "手机在线" : "手机离线",
                        device.optBoolean("online") ? 0xFF6FE3B4 : 0xFF71808F));
                Glass.note(hero, deviceLink(device));
                Glass.note(hero, "设备 ID：" + device.optString("device_id"));
                LinearLayout actions = Glass.group(p.body);
                // A saved label dismisses this surface and reopens it, so the new name shows
                // everywhere on the page.
                new Glass.Row(actions, "编辑手机备注",
                        "备注会同步显示在连接状态与人设选择中", "", Glass.CYAN, () -> editDeviceLabel(c, client, device,
                        () -> { p.dialog.dismiss(); showDeviceConsole(c, client); }));
                // Unbinding asks for confirmation first. The DELETE goes to the device's
                // URL-encoded id, and only a successful reply reloads the page; otherwise a toast
                // shows the server message.
                Glass.button(p.body, "解除绑定", true, () -> confirm(c)
                        .setTitle("解除此手机绑定？")
                        .setMessage(deviceLink(device)
                                + "\n撤销该设备使用权并请求停止任务，不清除聊天或记忆。停止以本机回执为准。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("解除绑定", (d, w) -> client.delete("/api/plugins/phone/devices/"
                                        + Uri.encode(device.optString("device_id")),
                                deleted -> {
                                    if (deleted.isSuccessful()) {
                                        p.dialog.dismiss();
                                        showDeviceConsole(c, client);
                                    } else Toast.makeText(
                                            c, deleted.message("撤销失败"), Toast.LENGTH_LONG).show();
                                })).show());
                Glass.gap(p.body, 16);
            }
            Glass.note(p.body, "系统权限与运行偏好统一在 MCP 手机控制管理，"
                    + "不按设备重复显示本机授权状态。不显示或复制一次性配对码；撤销不能撤回已经发生的操作。");
        });
    }

    /**
     * Task console that polls the task list every 4 seconds while shown. Active tasks show stop
     * and detail actions; finished ones (done, failed, cancelled, expired) go to a history list.
     * Persona names come from a single overview request that can finish after the first render.
     */
    static void showTaskConsole(Context c, NativeApiClient client) {
        Glass.Surface p = new Glass.Surface(c, "手机任务", "");
        p.right.setVisibility(View.VISIBLE);
        p.right.setText("刷新");
        // Filled once by the overview request. Renders that run before it arrives fall back to
        // each task's persona_name, or to its persona id.
        Map<String, String> personas = new HashMap<>();
        client.get("/api/plugins/phone", info -> {
            if (!info.isSuccessful() || info.data == null) return;
            JSONObject values = info.data.optJSONObject("personas");
            if (values == null) return;
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject item = values.optJSONObject(id);
                if (item != null) personas.put(id, item.optString("name", id));
            }
        });

        Handler clock = new Handler(Looper.getMainLooper());
        // One-element array so lambdas created inside the refresh runnable can call it again; a
        // lambda cannot refer to a local that is still being initialised.
        Runnable[] ref = new Runnable[1];
        // Set while a task request is in flight. Ticks and button taps that arrive then are
        // skipped instead of stacking requests.
        boolean[] busy = new boolean[]{false};
        ref[0] = () -> {
            if (!p.dialog.isShowing() || busy[0]) return;
            busy[0] = true;
            client.get("/api/plugins/phone/tasks", response -> {
                // busy is reset before the showing check, so a closed page never leaves the flag
                // set.
                busy[0] = false;
                if (!p.dialog.isShowing()) return;
                // The scroll offset is saved before the body is cleared and restored after layout,
                // so each 4-second refresh does not jump back to the top.
                int keepY = ((ScrollView) p.body.getParent()).getScrollY();
                p.body.removeAllViews();
                if (!response.isSuccessful()) {
                    Glass.note(p.body, response.message("读取任务失败"));
                    return;
                }
                JSONArray tasks = response.data.optJSONArray("tasks");
                ArrayList<JSONObject> active = new ArrayList<>();
                ArrayList<JSONObject> finished = new ArrayList<>();
                if (tasks != null) for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task = tasks.optJSONObject(i);
                    if (task == null) continue;
                    String status = task.optString("status");
                    // These four statuses go to history; every other status, including an empty
                    // one, counts as active.
                    if (Arrays.asList("done", "failed", "cancelled", "expired")
                            .contains(status)) finished.add(task); else active.add(task);
                }
                // Section counts come from the lists just split. For example, 2 active and 5
                // finished tasks give "2 个" and "5 条".
                Glass.section(p.body, "正在执行", active.size() + " 个");
                if (active.isEmpty()) Glass.note(p.body, "当前没有执行中的任务");
                for (JSONObject task : active) {
                    LinearLayout hero = Glass.hero(p.body);
                    String pid = task.optString("persona_id");
                    // The overview's persona name wins; otherwise the task's persona_name is used,
                    // and failing that the raw persona id.
                    String who = personas.getOrDefault(pid, task.optString("persona_name", pid));
                    String tid = task.optString("task_id");
                    TextView goal = Glass.text(p.c, task.optString("goal"), 15, Glass.ink());
                    goal.setTypeface(null, Typeface.BOLD);
                    goal.setMaxLines(3);
                    hero.addView(goal);
                    Glass.note(hero, statusLabel(task.optString("status")) + " · " + who);
                    // An indeterminate bar is shown because the panel does not estimate a
                    // percentage, as the note below it states.
                    ProgressBar progress = new ProgressBar(p.c, null, android.R.attr.progressBarStyleHorizontal);
                    progress.setIndeterminate(true);
                    progress.setProgressTintList(ColorStateList.valueOf(Glass.CYAN));
                    progress.setIndeterminateTintList(ColorStateList.valueOf(Glass.CYAN));
                    hero.addView(progress, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 6)));
                    Glass.note(hero, "进度依据本机回执，不估算完成百分比");
                    new Glass.Row(hero, "查看过程与任务详情", "工具步骤、结果与补充要求", "", Glass.CYAN,
                            () -> new Page(c, client, pid, who, "任务详情").task(tid));
                    // A stop request posts kind=cancel to the task's command endpoint, then forces
                    // a refresh whatever the result. A JSON build failure is swallowed without
                    // feedback.
                    Glass.button(hero, "请求停止", true, () -> confirm(c)
                            .setTitle("请求停止此任务？")
                            .setMessage("停止以设备回执为准，不撤回已发生操作。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("请求停止", (d, w) -> {
                                try {
                                    JSONObject body = new JSONObject().put("kind", "cancel");
                                    client.post("/api/plugins/phone/tasks/" + Uri.encode(tid) + "/command", body, command -> {
                                        Toast.makeText(c, command.isSuccessful() ? "已请求停止，等待实际回执"
                                                : command.message("停止失败"), Toast.LENGTH_LONG).show();
                                        ref[0].run();
                                    });
                                } catch (Exception ignored) {
                                }
                            }).show());
                    Glass.gap(p.body, 12);
                }

                int finishedScrollY = keepY;
                Glass.section(p.body, "最近", finished.size() + " 条");
                // The clear-history action is offered only when there is at least one finished
                // task, and it also refreshes after the reply.
                if (!finished.isEmpty()) Glass.button(p.body, "清空最近任务", true, () -> confirm(c)
                        .setTitle("清空最近任务？")
                        .setMessage("仅移除已结束的任务记录。运行中的任务、聊天、已保存的技能和操作记忆都保留。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清空记录", (d, w) -> client.delete("/api/plugins/phone/tasks/history", cleared -> {
                            Toast.makeText(c, cleared.isSuccessful() ? "已清空最近任务"
                                    : cleared.message("清空失败，请重试"), Toast.LENGTH_LONG).show();
                            ref[0].run();
                        })).show());
                LinearLayout history = Glass.group(p.body);
                for (JSONObject task : finished) {
                    String pid = task.optString("persona_id");
                    String who = personas.getOrDefault(pid, task.optString("persona_name", pid));
                    String status = task.optString("status");
                    // created_at is in seconds and is multiplied by 1000 for Date; for example,
                    // 1700000000.5 becomes 1700000000500 ms. The date format is fixed to MM-dd
                    // HH:mm in the China locale.
                    Glass.Row row = new Glass.Row(history, task.optString("goal"),
                            who + " · " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                                    .format(new Date((long) (task.optDouble("created_at") * 1000))) + " · "
                                    + (task.optBoolean("verified") ? "已核验" : "未核验"),
                            "done".equals(status) ? (task.optBoolean("verified") ? "完成" : "未核验") : statusLabel(status),
                            "done".equals(status) && task.optBoolean("verified") ? 0xFF6FE3B4 : 0xFFFFC46B,
                            () -> new Page(c, client, pid, who, "任务详情").task(task.optString("task_id")),
                            task.optBoolean("verified") ? "确认" : "记录");
                    // A long press deletes just this record. The persona id goes in the query
                    // string, and the list is refreshed whatever the result.
                    row.setOnLongClickListener(view -> {
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        confirm(c).setTitle("删除这条任务记录？")
                                .setMessage("保留已保存的技能与操作记忆。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("删除记录", (d, w) -> client.delete("/api/plugins/phone/tasks/"
                                                + Uri.encode(task.optString("task_id")) + "?persona_id="
                                                + Uri.encode(pid),
                                        deleted -> {
                                            Toast.makeText(c, deleted.isSuccessful() ? "已删除任务记录"
                                                    : deleted.message("删除失败"), Toast.LENGTH_LONG).show();
                                            ref[0].run();
                                        })).show();
                        return true;
                    });
                }
                if (finished.isEmpty())
                    Glass.note(p.body, "暂无历史任务，不展示示例记录");
                Glass.note(p.body, "页面文字或截图可能发给所选模型。停止不受权限设置限制。");
                // The scroll is restored in a post so it runs after the new children have been
                // laid out and the content height is known.
                p.body.post(() -> ((ScrollView) p.body.getParent()).scrollTo(0, finishedScrollY));
            });
        };
        // The refresh pill runs the same guarded runnable, so a tap during a pending request does
        // nothing.
        p.right.setOnClickListener(v -> ref[0].run());
        // Each tick refreshes and reschedules itself 4 seconds later, for as long as the dialog is
        // showing. A closed dialog ends the chain at the next tick.
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!p.dialog.isShowing()) return;
                ref[0].run();
                clock.postDelayed(this, 4_000);
            }
        };
        // When the body leaves the window all pending ticks are removed, which stops the loop even
        // if a tick was already queued.
        p.body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                clock.removeCallbacksAndMessages(null);
            }
        });
        clock.post(tick);
    }

    /**
     * Opens a bridge settings activity for a named page. Every page except permissions, helper and
     * selfcheck is redirected to permissions while permissions are not ready. Developer and
     * selfcheck open the diagnostics activity; all other pages open the plugin settings activity.
     */
    public static void launchLocal(Context c, String page) {
        if (!"permissions".equals(page) && !"helper".equals(page)
                && !"selfcheck".equals(page) && !permissionsReady(c)) {
            page = "permissions";
        }
        String cls = "developer".equals(page) || "selfcheck".equals(page)
                ? "com.pelberio.mika.bridge.PhoneDiagnosticsActivity"
                : "com.pelberio.mika.bridge.PhonePluginSettingsActivity";
        Intent intent = new Intent().setClassName(c.getPackageName(), cls)
                .putExtra("page", page);
        // The current theme colors travel as intent extras, so the separate activity can draw with
        // the same palette.
        intent.putExtra("phone_text", textColor())
                .putExtra("phone_background", background())
                .putExtra("phone_panel", panel())
                .putExtra("phone_accent", accent())
                .putExtra("phone_muted", color("MUTED", 0xFF929AA8));
        // startActivity throws when the class is not in the app, which is reported with a toast
        // instead of crashing.
        try {
            c.startActivity(intent);
        } catch (Exception error) {
            Toast.makeText(c, "当前测试包未包含原生设置页", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the task process viewer only after two checks: the task must belong to personaId, and
     * that persona's show_process setting must be on. Empty ids do nothing.
     */
    public static void openProcess(Context client, NativeApiClient api,
                                   String personaId, String tid) {
        if (personaId == null || personaId.isEmpty() || tid == null || tid.isEmpty()) return;
        api.get("/api/plugins/phone/tasks/" + Uri.encode(tid), tr -> {
            // Comparing persona_id stops a task id from another persona, or another account, from
            // opening here.
            if (!tr.isSuccessful() || !personaId.equals(tr.data.optString("persona_id"))) {
                Toast.makeText(client, "当前账号或角色不能查看此任务", Toast.LENGTH_LONG).show();
                return;
            }
            api.get("/api/plugins/phone/personas/"
                    + Uri.encode(personaId) + "/settings", sr -> {
                // show_process defaults to true when absent, but a failed settings request is
                // treated the same as the setting being off.
                if (!sr.isSuccessful() || !sr.data.optBoolean("show_process", true)) {
                    Toast.makeText(client, "过程显示已关闭；可在自动操作设置中单独开启",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent().setClassName(client.getPackageName(),
                        "com.pelberio.mika.bridge.PhoneTaskProcessActivity")
                        .putExtra("task_id", tid).putExtra("show_process", true);
                intent.putExtra("phone_text", textColor())
                        .putExtra("phone_background", background())
                        .putExtra("phone_panel", panel())
                        .putExtra("phone_accent", accent())
                        .putExtra("phone_muted", color("MUTED", 0xFF929AA8));
                try {
                    client.startActivity(intent);
                } catch (Exception error) {
                    Toast.makeText(client, "当前测试包未包含运行过程页", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * The two statuses in which a task waits for the user: a handoff to the phone, or an explicit
     * confirmation.
     */
    static boolean needsHandoff(String status) {
        return "waiting_on_phone".equals(status) || "waiting_confirmation".equals(status);
    }

    /**
     * Re-check done just before acting on a handoff: the fetched task must still have the same
     * ids, run on this phone and still be waiting.
     */
    static boolean localHandoffTask(Context c, String personaId, String tid, JSONObject task) {
        return task != null
                && tid.equals(task.optString("task_id"))
                && personaId.equals(task.optString("persona_id"))
                && isCurrentPhone(c, task.optString("device_id"))
                && needsHandoff(task.optString("status"));
    }

    /**
     * Shows what a waiting task needs from the user. It fetches the task and checks its persona,
     * id and status. On this phone it first tries a pending confirmation, otherwise it reads a
     * handoff snapshot; another phone's task only gets an explanation. Every return path shown
     * hands onShown either null or the dialog that was shown.
     */
    static void openTaskHandoff(Context context, NativeApiClient client, String personaId,
            String taskId, BooleanSupplier isActive, Consumer<AlertDialog> onShown) {
        client.get("/api/plugins/phone/tasks/" + Uri.encode(taskId), response -> {
            // When the caller is no longer active, nothing is shown and onShown receives null so
            // the caller can clear its opening flag.
            if (!isActive.getAsBoolean()) {
                onShown.accept(null);
                return;
            }
            // A failed response, or one whose persona or task id differs from what was asked for,
            // is refused and reported with a toast.
            if (!response.isSuccessful() || !personaId.equals(response.data.optString("persona_id"))
                    || !taskId.equals(response.data.optString("task_id"))) {
                Toast.makeText(context,
                        response.message("\u5f53\u524d\u8d26\u53f7\u6216\u89d2\u8272\u4e0d\u80fd\u5904\u7406\u6b64\u4efb\u52a1"),
                        Toast.LENGTH_LONG).show();
                onShown.accept(null);
                return;
            }
            JSONObject task = response.data;
            // A task that has left the waiting states is not shown, so an old dialog cannot act on
            // a new state.
            if (!needsHandoff(task.optString("status"))) {
                Toast.makeText(context, "\u4efb\u52a1\u5df2\u4e0d\u5728\u7b49\u5f85\u672c\u4eba\u5904\u7406\uff0c\u8bf7\u5237\u65b0\uff1b\u4e0d\u4f1a\u91cd\u653e\u65e7\u64cd\u4f5c", Toast.LENGTH_LONG)
                        .show();
                onShown.accept(null);
                return;
            }

            // The message starts with the executing device's label, or with its device id when
            // there is no label.
            String message = "\u6267\u884c\u624b\u673a\uff1a" + task.optString("device_label", task.optString("device_id")) + "\n\n";
            if (isCurrentPhone(context, task.optString("device_id"))) {
                try {
                    // The confirmation argument is evaluated before the call, so an
                    // IllegalStateException thrown while reading it skips openTaskConfirmation and
                    // falls through to the handoff view.
                    openTaskConfirmation(context, client, personaId, taskId,
                            NativePhoneTaskInteraction.confirmation(context.getApplicationContext(), taskId),
                            isActive, onShown);
                    return;
                } catch (IllegalStateException ignored) {
                    // No pending confirmation: fall back to the handoff view below.
                }
            }
            // snapshot stays null for another phone's task or an unreadable snapshot. A null
            // snapshot means no positive button, and the title uses the generic wording.
            NativePhoneTaskHandoff.Snapshot snapshot = null;
            if (!isCurrentPhone(context, task.optString("device_id"))) {
                message += "\u6b64\u4efb\u52a1\u5728\u53e6\u4e00\u53f0\u624b\u673a\u6267\u884c\u3002\u5f53\u524d\u624b\u673a\u4e0d\u80fd\u6279\u51c6\u4ed8\u6b3e"
                        + "\u6216\u79fb\u52a8\u53e6\u4e00\u53f0\u624b\u673a\u7684\u865a\u62df\u7a97\u53e3\uff0c\u8bf7\u5728\u6267\u884c\u624b\u673a\u6253\u5f00"
                        + "\u6b64\u4efb\u52a1\u5e76\u63a5\u7ba1\u3002";
            } else {
                try {
                    // Reads the local handoff snapshot. Optional parts such as item, address and
                    // problem are added only when non-empty, and a missing amount gets a
                    // placeholder.
                    snapshot = NativePhoneTaskHandoff.read(context.getApplicationContext(), taskId);
                    message += snapshot.message;
                    if (!snapshot.item.isEmpty()) message += "\n\u5546\u54c1 / \u5bf9\u8c61\uff1a" + snapshot.item;
                    message += "\n\u91d1\u989d\uff1a" + (snapshot.amount.isEmpty()
                            ? "\u5c1a\u672a\u63d0\u4f9b\uff0c\u8bf7\u5728\u5b98\u65b9\u5e94\u7528\u6838\u5bf9"
                            : snapshot.amount);
                    if (!snapshot.address.isEmpty()) message += "\n\u914d\u9001\u4fe1\u606f\uff1a" + snapshot.address;
                    if (!snapshot.problem.isEmpty()) message += "\n\u4e0a\u6b21\u79fb\u52a8\u7a97\u53e3\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u5e76\u68c0\u67e5\u4e3b\u5c4f\u753b\u9762\u3002";
                    // canFinish selects between two final paragraphs: one for a step the user
                    // already took over, one for handing the app over to the main screen.
                    message += snapshot.canFinish()
                            ? "\n\n\u6b64\u6b65\u9aa4\u5df2\u4ea4\u7ed9\u4f60\u3002\u8bf7\u5148\u5728\u5b98\u65b9\u5e94\u7528\u4eb2\u81ea\u5904\u7406\uff1b\u70b9\u51fb\u5b8c\u6210\u540e\uff0cAI \u53ea\u6838\u5bf9\u7ed3\u679c\u5e76\u7ed3\u675f\uff0c\u4e0d\u4f1a\u518d\u5c1d\u8bd5\u4ed8\u6b3e\u3002"
                            : "\n\n\u70b9\u51fb\u300c\u6211\u6765\u5904\u7406\u300d\u4f1a\u8bf7\u6c42\u628a\u540c\u4e00\u5e94\u7528\u4ece\u865a\u62df\u5c4f\u79fb\u5230\u624b\u673a\u4e3b\u5c4f\uff0c\u7531\u4f60\u4eb2\u81ea\u64cd\u4f5c\u3002\u4e0d\u4f1a\u6279\u51c6\u81ea\u52a8\u4ed8\u6b3e\uff0c\u4e5f\u4e0d\u4f1a\u8bfb\u53d6\u6216\u4ee3\u8f93\u652f\u4ed8\u5bc6\u7801\u3002";
                } catch (IllegalStateException error) {
                    // When no snapshot can be read, the exception's message is shown in the dialog
                    // instead.
                    message += error.getMessage()
                            + "\n\u6b64\u5165\u53e3\u4e0d\u4f1a\u628a\u804a\u5929\u91cc\u7684\u201c\u786e\u8ba4\u201d\u5f53\u4f5c\u4ed8\u6b3e\u6388\u6743\uff0c"
                            + "\u4e5f\u4e0d\u4f1a\u91cd\u5efa\u4efb\u52a1\u3002";
                }
            }

            AlertDialog.Builder builder = confirm(context);
            builder.setTitle(snapshot != null && snapshot.canFinish()
                            ? "\u4f60\u5df2\u63a5\u7ba1\u6b64\u6b65\u9aa4"
                            : "\u4efb\u52a1\u9700\u8981\u4f60\u5904\u7406")
                    .setMessage(message)
                    .setNegativeButton("\u6682\u4e0d\u5904\u7406", null);
            // The neutral button requests a stop. isActive is checked both before sending and
            // before showing the result toast.
            builder.setNeutralButton("\u8bf7\u6c42\u505c\u6b62\u4efb\u52a1", (dialog, which) -> {
                if (!isActive.getAsBoolean()) return;
                try {
                    client.post("/api/plugins/phone/tasks/" + Uri.encode(taskId) + "/command",
                            new JSONObject().put("kind", "cancel"), commandResponse -> {
                                if (isActive.getAsBoolean()) Toast.makeText(context,
                                        commandResponse.isSuccessful()
                                                ? "\u5df2\u8bf7\u6c42\u505c\u6b62\uff0c\u5b9e\u9645\u505c\u6b62\u4ee5\u624b\u673a\u56de\u6267\u4e3a\u51c6"
                                                : commandResponse.message("\u505c\u6b62\u8bf7\u6c42\u5931\u8d25"),
                                        Toast.LENGTH_LONG).show();
                            });
                } catch (Exception ignored) {
                    Toast.makeText(context, "\u505c\u6b62\u8bf7\u6c42\u672a\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u4efb\u52a1",
                            Toast.LENGTH_LONG).show();
                }
            });

            // The positive button is created with a null listener and rewired after show, so a
            // click can stay open while the task is re-checked.
            if (snapshot != null) builder.setPositiveButton(snapshot.canFinish()
                    ? "\u6211\u5df2\u5b8c\u6210\uff0c\u6838\u5bf9\u7ed3\u679c"
                    : "\u6211\u6765\u5904\u7406\uff08\u8f6c\u5230\u4e3b\u5c4f\uff09", null);
            AlertDialog dialog = builder.create();
            // Tracked so navigation in the host activity closes this dialog too.
            trackPage(dialog, context);
            dialog.show();
            onShown.accept(dialog);
            // Without a snapshot there is no positive button to wire, so setup ends here.
            if (snapshot == null) return;

            // Copy of snapshot for the click lambda; snapshot itself is reassigned above and so
            // cannot be captured.
            NativePhoneTaskHandoff.Snapshot lockedSnapshot = snapshot;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                // Disabled at once to block repeat taps. Every path after the re-check either
                // dismisses the dialog or finds it already gone.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // The task is fetched again at click time, and localHandoffTask must still hold
                // before anything is dispatched.
                client.get("/api/plugins/phone/tasks/" + Uri.encode(taskId), currentResponse -> {
                    if (!isActive.getAsBoolean() || !dialog.isShowing()) return;
                    if (!currentResponse.isSuccessful() || !localHandoffTask(
                            context, personaId, taskId, currentResponse.data)) {
                        dialog.dismiss();
                        Toast.makeText(context,
                                "\u4efb\u52a1\u3001\u8d26\u53f7\u6216\u6267\u884c\u624b\u673a\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u67e5\u770b\uff1b\u672a\u6267\u884c\u65e7\u6309\u94ae",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // The action sent to the bridge depends on canFinish: finishedMyself when
                        // the user has handled the step, takeOver to move the app to the main
                        // screen.
                        NativePhoneTaskHandoff.dispatch(context, taskId, lockedSnapshot,
                                lockedSnapshot.canFinish() ? "finishedMyself" : "takeOver");
                        dialog.dismiss();
                        Toast.makeText(context, lockedSnapshot.canFinish()
                                ? "\u5df2\u8bf7\u6c42\u6838\u5bf9\u672c\u4eba\u5904\u7406\u7ed3\u679c\uff0c"
                                + "\u5c1a\u4e0d\u4ee3\u8868\u8ba2\u5355\u6210\u529f"
                                : "\u5df2\u8bf7\u6c42\u79fb\u5230\u624b\u673a\u4e3b\u5c4f\uff0c"
                                + "\u8bf7\u68c0\u67e5\u5b9e\u9645\u753b\u9762\uff1b\u672a\u6267\u884c\u4ed8\u6b3e",
                                Toast.LENGTH_LONG).show();
                    } catch (IllegalStateException error) {
                        // A bridge refusal closes the dialog and shows the bridge's own message.
                        dialog.dismiss();
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            });
        });
    }

    /**
     * Confirmation dialog for a single order, payment or other action reported by the task. Allow
     * and Reject are rewired after show; both re-fetch the task and re-check it before sending the
     * decision. The neutral later button just closes the dialog.
     */
    static void openTaskConfirmation(Context context, NativeApiClient client, String personaId,
            String taskId, NativePhoneTaskInteraction.Confirmation confirmation,
            BooleanSupplier isActive, Consumer<AlertDialog> onShown) {
        // The verb comes from confirmation.action: order and pay get their own words, and any
        // other value uses the generic word.
        String verb = "order".equals(confirmation.action) ? "\u4e0b\u5355"
                : "pay".equals(confirmation.action) ? "\u4ed8\u6b3e" : "\u64cd\u4f5c";
        String appName = confirmation.app;
        try {
            PackageManager pm = context.getPackageManager();
            // The package name is replaced by its installed app label when the package manager
            // knows it, and kept as is otherwise.
            appName = pm.getApplicationLabel(pm.getApplicationInfo(confirmation.app, 0))
                    .toString();
        } catch (Exception ignored) {
            // Keep the package name as the label.
        }
        String detail = "\u5e94\u7528\uff1a" + appName
                + "\n\u5bf9\u8c61\uff1a" + confirmation.target
                + "\n\u5185\u5bb9\uff1a" + confirmation.content;
        // The amount line is added only when the confirmation carries one.
        if (!confirmation.amount.isEmpty()) detail += "\n\u91d1\u989d\uff1a" + confirmation.amount;
        detail += "\n\n\u4ec5\u5141\u8bb8\u5f53\u524d\u4efb\u52a1\u7533\u62a5\u7684\u8fd9\u4e00\u6b21\u64cd\u4f5c\uff1b"
                + "\u4e0b\u4e00\u6b21\u9700\u91cd\u65b0\u786e\u8ba4\u3002\u5b9e\u9645\u652f\u4ed8\u82e5\u9700\u672c\u4eba"
                + "\u9a8c\u8bc1\uff0c\u4efb\u52a1\u4f1a\u7b49\u5f85\u4f60\u5904\u7406\u3002";
        AlertDialog dialog = confirm(context)
                .setTitle("\u9700\u8981\u4f60\u540c\u610f\uff1a" + verb)
                .setMessage(detail).setNeutralButton("\u7a0d\u540e\u5904\u7406", null)
                .setNegativeButton("\u62d2\u7edd", null).setPositiveButton("\u5141\u8bb8\u8fd9\u4e00\u6b21", null)
                .create();
        trackPage(dialog, context);
        dialog.show();
        onShown.accept(dialog);
        // One loop wires both buttons, and approved records which button a listener belongs to.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            boolean approved = button == AlertDialog.BUTTON_POSITIVE;
            dialog.getButton(button).setOnClickListener(view -> {
                // Both buttons are disabled together, so after one tap neither answer can be sent
                // again.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                client.get("/api/plugins/phone/tasks/" + Uri.encode(taskId), response -> {
                    if (!isActive.getAsBoolean() || !dialog.isShowing()) return;
                    // The same re-check as for handoffs: a changed owner, phone or status closes
                    // the dialog without sending anything.
                    if (!response.isSuccessful() || !localHandoffTask(context, personaId, taskId, response.data)) {
                        dialog.dismiss();
                        Toast.makeText(context,
                                "\u4efb\u52a1\u3001\u8d26\u53f7\u6216\u6267\u884c\u624b\u673a\u5df2\u53d8\u5316\uff0c\u672a\u63d0\u4ea4\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u67e5\u770b",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // The decision is passed to the bridge together with the confirmation
                        // object that was displayed.
                        NativePhoneTaskInteraction.decide(context, taskId, confirmation, approved);
                        dialog.dismiss();
                        Toast.makeText(context, approved
                                ? "\u5df2\u63d0\u4ea4\u672c\u6b21\u540c\u610f\uff0c\u540e\u7eed\u4ee5\u5b9e\u9645\u6267\u884c\u7ed3\u679c\u4e3a\u51c6"
                                : "\u5df2\u63d0\u4ea4\u62d2\u7edd\uff0c\u4e0d\u4f1a\u653e\u884c\u672c\u6b21\u64cd\u4f5c",
                                Toast.LENGTH_LONG).show();
                    } catch (IllegalStateException error) {
                        dialog.dismiss();
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            });
        }
    }

    /**
     * Creates at most one ChatProcess per chat screen object. A failing constructor, for example
     * when a screen field is missing, is logged and leaves no entry in the map.
     */
    public static void attachChat(Object owner) {
        try {
            if (chatProcesses.containsKey(owner)) return;
            ChatProcess process = new ChatProcess(owner);
            chatProcesses.put(owner, new WeakReference<>(process));
            process.start();
        } catch (Exception error) {
            Log.e("NativePhonePages", "Cannot attach local chat process archive", error);
        }
    }

    /**
     * Called after the host has redrawn its messages, so cards and prompts can be re-anchored to
     * the new rows.
     */
    public static void afterChatRender(Object owner) {
        WeakReference<ChatProcess> reference = chatProcesses.get(owner);
        ChatProcess process = reference == null ? null : reference.get();
        if (process != null) process.mount();
    }

    /**
     * Removes the entry and tears down its views, timers and archive.
     */
    public static void detachChat(Object owner) {
        WeakReference<ChatProcess> reference = chatProcesses.remove(owner);
        ChatProcess process = reference == null ? null : reference.get();
        if (process != null) process.close();
    }

    /**
     * Short status words for collapsed cards and history badges. Non-terminal statuses fall back
     * to the longer statusLabel text.
     */
    static String compactStatus(String status) {
        if ("done".equals(status)) return "\u5b8c\u6210";
        if ("failed".equals(status)) return "\u5931\u8d25";
        if ("cancelled".equals(status) || "expired".equals(status)) return "\u5df2\u505c\u6b62";
        return statusLabel(status);
    }

    /**
     * Colors used as ints: -9444428 equals 0xff6fe3b4 (MINT), -34166 equals 0xffff7a8a (RED), and
     * -15253 equals 0xffffc46b (AMBER). Stopped, expired and every waiting state share amber; any
     * other status gets CYAN.
     */
    static int statusTone(String status) {
        if ("done".equals(status)) return -9444428;
        if ("failed".equals(status)) return -34166;
        if ("cancelled".equals(status) || "expired".equals(status)) return -15253;
        if ("waiting_for_answer".equals(status) || "waiting_on_phone".equals(status)
                || "waiting_confirmation".equals(status)) {
            return -15253;
        }
        return Glass.CYAN;
    }

    /**
     * optString returns "" rather than null, so the switch never sees null. An empty or unknown
     * status falls to default and is returned unchanged.
     */
    static String statusLabel(String status) {
        switch (status) {
            case "queued":
                return "\u6392\u961f\u4e2d";
            case "starting":
                return "\u51c6\u5907\u4e2d";
            case "leased":
                return "\u624b\u673a\u5df2\u9886\u53d6";
            case "running":
                return "\u6267\u884c\u4e2d";
            case "paused":
                return "\u5df2\u6682\u505c";
            case "waiting_for_answer":
                return "\u7b49\u5f85\u56de\u7b54";
            case "waiting_on_phone":
            case "waiting_confirmation":
                return "\u7b49\u5f85\u672c\u4eba\u5904\u7406";
            case "cancelling":
                return "\u6b63\u5728\u8bf7\u6c42\u505c\u6b62\uff08\u5c1a\u672a\u56de\u6267\uff09";
            case "done":
                return "\u5b8c\u6210\uff08\u662f\u5426\u6838\u9a8c\u8bf7\u89c1\u4e0b\u65b9\uff09";
            case "failed":
                return "\u5931\u8d25";
            case "cancelled":
                return "\u5df2\u505c\u6b62";
            case "expired":
                return "\u5df2\u8fc7\u671f";
            default:
                return status;
        }
    }

    /**
     * Makes a persona view in the host open the persona detail page on tap. rememberOverlayApi
     * runs before the null checks, so even an early return refreshes the overlay client.
     */
    public static void bindPersona(View view, Context context, NativeApiClient client, String personaId) {
        rememberOverlayApi(context, client);
        if (view == null || personaId == null || personaId.isEmpty()) return;
        // For a text anchor its current text becomes the name; other views start with a generic
        // fallback.
        String fallbackName = view instanceof TextView ? ((TextView) view).getText().toString() : "\u89d2\u8272";
        Runnable open = () -> {
            if (view instanceof TextView) {
                openRole(context, personaId, fallbackName);
                return;
            }
            // Non-text anchors look up the persona's current name first.
            client.get("/api/plugins/phone", response -> {
                JSONObject personas = response.data == null ? null : response.data.optJSONObject("personas");
                JSONObject persona = personas == null ? null : personas.optJSONObject(personaId);
                openRole(context, personaId, persona != null ? persona.optString("name", fallbackName) : fallbackName);
            });
        };
        // The click listener replaces any listener the host had set on the view.
        view.setOnClickListener(clicked -> open.run());
        view.setContentDescription("\u89d2\u8272\u8be6\u60c5\u4e0e\u63d2\u4ef6\u8bbe\u7f6e");
    }

    /**
     * Dismisses this activity's tracked pages and then calls the host's private
     * openNativeSettingsPage with "settingsPlugins" by reflection. Any failure, including a
     * context with no Activity behind it, shows a toast that tells the user the manual route.
     */
    static void openMcp(Context context) {
        // Unwrap to the hosting activity.
        Context host = context;
        while (host instanceof ContextWrapper && !(host instanceof Activity)) {
            Context base = ((ContextWrapper) host).getBaseContext();
            if (base == host) break;
            host = base;
        }
        try {
            // Throwing here reuses the catch block's toast for a context without an Activity.
            if (!(host instanceof Activity)) throw new IllegalStateException();
            // Page dialogs are closed first, so the settings page is not left behind them.
            onHostNavigation((Activity) host);
            Method open = host.getClass().getDeclaredMethod("openNativeSettingsPage", String.class);
            open.setAccessible(true);
            open.invoke(host, "settingsPlugins");
        } catch (Exception ignored) {
            Toast.makeText(context,
                    "\u8bf7\u4ece\u8bbe\u7f6e \u2192 MCP \u63d2\u4ef6\u6253\u5f00\u624b\u673a\u63a7\u5236", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * getMethod looks up a public method on the context's own class. A themed wrapper context does
     * not have it and falls into the toast.
     */
    static void openRole(Context context, String personaId, String name) {
        try {
            context.getClass().getMethod("showPersonaDetailFromMemory", String.class, String.class)
                    .invoke(context, personaId, name);
        } catch (Exception ignored) {
            Toast.makeText(context,
                    "\u65e0\u6cd5\u6253\u5f00\u89d2\u8272\u8be6\u60c5\uff0c\u8bf7\u4ece\u901a\u8baf\u5f55\u6253\u5f00\u5f53\u524d\u89d2\u8272",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Depth-first search that returns the first ScrollView in child order, or null if the tree has
     * none.
     */
    static ScrollView findScroll(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                ScrollView found = findScroll(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Builds the native phone-control entry for a role page by reading the page's fields by name, so
     * it only works while those field names match.
     */
    // Moves the role name next to the avatar into a row that also holds the phone control settings button.
    public static void attachRole(Object page) {
        try {
            // Every field below is read by name from the role page object. Any mismatch throws and
            // is logged by the catch, leaving the page unchanged.
            Context context = (Context) field(page, "context");
            NativeApiClient api = (NativeApiClient) field(page, "api");
            String personaId = (String) field(page, "personaId");
            String personaName = (String) field(page, "personaName");
            ScrollView scroll = findScroll((View) field(page, "root"));
            // The layout is expected to be a ScrollView whose first child is a vertical
            // LinearLayout; any other shape returns without changes.
            if (scroll == null || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
            LinearLayout content = (LinearLayout) scroll.getChildAt(0);
            // The tag marks an inserted title row, so calling this again on the same page does
            // nothing.
            View existing = content.findViewWithTag("phone_role_plugins");
            if (existing != null) return;
            View avatar = (View) field(page, "avatar");
            if (!(avatar.getParent() instanceof LinearLayout)) return;
            LinearLayout header = (LinearLayout) avatar.getParent();
            // The search starts just after the avatar, and the first TextView found there is taken
            // as the name.
            int nameIndex = header.indexOfChild(avatar) + 1;
            TextView name = null;
            for (int i = nameIndex; i < header.getChildCount(); i++) {
                if (header.getChildAt(i) instanceof TextView) {
                    name = (TextView) header.getChildAt(i);
                    nameIndex = i;
                    break;
                }
            }
            // When no TextView follows the avatar, the header is left untouched.
            if (name == null) return;
            // The name view is moved out of the header into the new row, which is then inserted at
            // the name's old index so the layout order is kept.
            header.removeView(name);
            name.setPadding(0, 0, dp(context, 8), 0);
            name.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout titleRow = new LinearLayout(context);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.setTag("phone_role_plugins");
            // Weight 1 gives the name all the width the settings button does not take.
            titleRow.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView settings = label(context, "手机控制设置", 13);
            // tint darkens CYAN by 0.46 in light mode so the text stays readable, and leaves it
            // unchanged in dark mode.
            settings.setTextColor(Glass.tint(Glass.CYAN));
            settings.setMinHeight(dp(context, 48));
            settings.setGravity(Gravity.CENTER_VERTICAL);
            settings.setContentDescription("当前角色手机控制设置");
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Glass.alpha(Glass.CYAN, .16f), Glass.alpha(Glass.VIOLET, .08f)});
            background.setCornerRadius(dp(context, 20));
            background.setStroke(dp(context, 1), Glass.alpha(Glass.CYAN, .30f));
            settings.setBackground(background);
            Drawable settingsIcon = icon("手机控制设置", Glass.tint(Glass.CYAN));
            settingsIcon.setBounds(0, 0, dp(context, 18), dp(context, 18));
            settings.setCompoundDrawablesRelative(settingsIcon, null, null, null);
            settings.setCompoundDrawablePadding(dp(context, 5));
            // The settings button opens the hub page for this persona, using the client and names
            // read from the role page.
            settings.setOnClickListener(v -> new Page(context, api, personaId, personaName, "手机控制设置").hub());
            titleRow.addView(settings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLp.topMargin = dp(context, 10);
            header.addView(titleRow, nameIndex, titleLp);
        } catch (Exception e) { Log.e("NativePhonePages", "Cannot attach role phone pages", e); }
    }

    /**
     * Tells the bridge that a device has been connected to a persona, passing along the server's
     * connection response. Reflection failures are ignored.
     */
    static void acceptConnection(Context context, String deviceId, JSONObject payload) {
        try {
            Class<?> type = Class.forName("com.pelberio.mika.bridge.PhonePersonaConnection");
            Object instance = type.getField("INSTANCE").get(null);
            type.getMethod("acceptForDevice", Context.class, String.class, JSONObject.class)
                    .invoke(instance, context, deviceId, payload);
        } catch (Exception ignored) {}
    }

    // Stroke icon drawn on a 24x24 grid, picked by keywords in its kind.
    static final class PhoneIcon extends Drawable {
        /**
         * One shared paint draws every stroke; setAlpha and setColorFilter change it directly.
         */
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String kind;
        PhoneIcon(String kind, int color) {
            this.kind = kind;
            pen.setColor(color);
            pen.setStyle(Paint.Style.STROKE);
            // The stroke width is in grid units, so after scaling it grows with the icon; at 24 px
            // it is 1.8 px.
            pen.setStrokeWidth(1.8f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Draws one open polyline from coordinate pairs, for example (15,5)→(8,12)→(15,19). The
         * array needs an even number of values, at least two.
         */
        void lines(Canvas c, float... v) {
            Path p = new Path();
            p.moveTo(v[0], v[1]);
            for (int i = 2; i < v.length; i += 2) p.lineTo(v[i], v[i + 1]);
            c.drawPath(p, pen);
        }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The canvas is moved to the bounds' corner and scaled so the 24-unit grid fills the
            // bounds. The saved state is restored at the end.
            int save = canvas.save();
            canvas.translate(b.left, b.top);
            canvas.scale(b.width() / 24f, b.height() / 24f);
            String k = kind;
            // Branches are tried in order and the first match wins. For example, "记忆与技能" contains
            // "记忆" but hits the 技能 branch first; "返回" and "进入" must match exactly. An unmatched
            // kind draws three dots.
            if (k.equals("返回")) { lines(canvas, 15, 5, 8, 12, 15, 19); }
            else if (k.equals("进入")) { lines(canvas, 9, 6, 15, 12, 9, 18); }
            else if (k.contains("搜索")) { canvas.drawCircle(10, 10, 6, pen); lines(canvas, 15, 15, 21, 21); }
            else if (k.contains("新任务") || k.contains("新对话") || k.contains("提交") || k.contains("保存定时")) { canvas.drawRoundRect(4, 4, 20, 20, 4, 4, pen); lines(canvas, 8, 12, 16, 12); lines(canvas, 12, 8, 12, 16); }
            else if (k.contains("主人模式") || k.contains("主人")) { lines(canvas, 3, 8, 3, 18, 21, 18, 21, 8); lines(canvas, 3, 8, 8, 13, 12, 6, 16, 13, 21, 8); canvas.drawCircle(12, 11, 1.4f, pen); }
            else if (k.contains("定时") || k.contains("时间") || k.contains("闹钟")) { canvas.drawCircle(12, 12, 9, pen); lines(canvas, 12, 6.5f, 12, 12, 16, 14.5f); lines(canvas, 9, 2, 15, 2); }
            else if (k.contains("自动操作")) { lines(canvas, 3, 7, 21, 7); canvas.drawCircle(15, 7, 2, pen); lines(canvas, 3, 12, 21, 12); canvas.drawCircle(8, 12, 2, pen); lines(canvas, 3, 17, 21, 17); canvas.drawCircle(17, 17, 2, pen); }
            else if (k.contains("任务运行")) { canvas.drawCircle(12, 12, 9, pen); lines(canvas, 10, 8, 16, 12, 10, 16, 10, 8); }
            else if (k.contains("任务记录") || k.contains("记录") || k.contains("进度") || k.contains("过程")) { canvas.drawRoundRect(5, 3, 19, 21, 2, 2, pen); lines(canvas, 9, 7, 15, 7); lines(canvas, 9, 11, 15, 11); lines(canvas, 9, 15, 15, 15); lines(canvas, 2.6f, 12, 4.4f, 14, 6.6f, 10); }
            else if (k.contains("手机操作记忆")) { canvas.drawRoundRect(6, 2, 18, 22, 2.5f, 2.5f, pen); lines(canvas, 9, 6, 15, 6); lines(canvas, 9, 10, 15, 10); lines(canvas, 9, 14, 13, 14); canvas.drawCircle(12, 18, 1, pen); }
            else if (k.contains("记忆与技能") || k.contains("技能")) { lines(canvas, 4, 5, 4, 19, 12, 19, 20, 19, 20, 5, 12, 5, 4, 5); lines(canvas, 12, 5, 12, 19); lines(canvas, 16, 8, 17, 10, 19, 10.6f, 17, 11.2f, 16, 13, 15, 11.2f, 13, 10.6f, 15, 10, 16, 8); }
            else if (k.contains("记忆")) { canvas.drawRoundRect(5, 3, 19, 21, 2, 2, pen); lines(canvas, 9, 8, 15, 8); lines(canvas, 9, 12, 15, 12); lines(canvas, 9, 16, 13, 16); }
            else if (k.contains("选择连接人设") || k.contains("人设")) { canvas.drawCircle(8, 8, 3, pen); canvas.drawArc(2, 12, 14, 22, 180, 180, false, pen); canvas.drawCircle(17, 9, 2.4f, pen); canvas.drawArc(13, 14, 21, 22, 180, 160, false, pen); }
            else if (k.contains("设备与授权") || k.contains("设备")) { canvas.drawRoundRect(5, 2, 15, 20, 2, 2, pen); lines(canvas, 9, 17, 11, 17); lines(canvas, 17, 10, 21, 11.5f, 20.4f, 16, 17.6f, 18.6f, 15, 20, 13, 16, 12.4f, 11.5f, 17, 10); }
            else if (k.contains("手机控制") || k.contains("手机")) { canvas.drawRoundRect(7, 2, 17, 22, 2, 2, pen); lines(canvas, 11, 18, 13, 18); canvas.drawArc(1, 6, 6, 12, 300, 120, false, pen); canvas.drawArc(18, 6, 23, 12, 120, 120, false, pen); }
            else if (k.contains("绑定") || k.contains("连接") || k.contains("配对")) { canvas.drawOval(3, 3, 12, 14, pen); canvas.drawOval(12, 10, 21, 21, pen); lines(canvas, 8, 15, 16, 9); }
            else if (k.contains("权限") || k.contains("无障碍")) { lines(canvas, 12, 3, 20, 6, 19, 14, 16, 18, 12, 21, 8, 18, 5, 14, 4, 6, 12, 3); lines(canvas, 8, 12, 11, 15, 16, 9); }
            else if (k.contains("应用访问") || k.contains("访问")) { canvas.drawRoundRect(3, 3, 10, 10, 2, 2, pen); canvas.drawRoundRect(14, 3, 21, 10, 2, 2, pen); canvas.drawRoundRect(3, 14, 10, 21, 2, 2, pen); canvas.drawRoundRect(14, 14, 21, 21, 2, 2, pen); }
            else if (k.contains("通知")) { canvas.drawArc(6, 4, 18, 17, 180, 180, false, pen); lines(canvas, 6, 10, 6, 16, 4, 18, 20, 18, 18, 16, 18, 10); canvas.drawArc(9, 18, 15, 23, 0, 180, false, pen); }
            else if (k.contains("胶囊") || k.contains("悬浮") || k.contains("提示窗")) { canvas.drawRoundRect(2, 7, 22, 17, 5, 5, pen); canvas.drawCircle(8, 12, 1, pen); lines(canvas, 13, 12, 18, 12); }
            else if (k.contains("开发者")) { lines(canvas, 8, 5, 2, 12, 8, 19); lines(canvas, 16, 5, 22, 12, 16, 19); lines(canvas, 14, 3, 10, 21); }
            else if (k.contains("自检") || k.contains("兼容")) { canvas.drawArc(3, 4, 21, 22, 160, 220, false, pen); lines(canvas, 12, 13, 17, 8); canvas.drawCircle(12, 13, 1.2f, pen); }
            else if (k.contains("余额")) { canvas.drawRoundRect(3, 5, 21, 19, 2, 2, pen); lines(canvas, 3, 10, 21, 10); lines(canvas, 7, 15, 11, 15); }
            else if (k.contains("图片")) { canvas.drawRoundRect(3, 4, 21, 20, 2, 2, pen); canvas.drawCircle(8, 9, 1.6f, pen); lines(canvas, 3, 17, 9, 12, 13, 15, 16, 12, 21, 16); }
            else if (k.contains("视频")) { canvas.drawRoundRect(3, 6, 15, 18, 2, 2, pen); lines(canvas, 15, 10, 21, 7, 21, 17, 15, 14); }
            else if (k.contains("音乐")) { lines(canvas, 10, 17, 10, 5, 20, 3, 20, 15); canvas.drawOval(4, 15, 10, 20, pen); canvas.drawOval(14, 13, 20, 18, pen); }
            else if (k.contains("地图")) { lines(canvas, 3, 6, 9, 3, 15, 6, 21, 3, 21, 18, 15, 21, 9, 18, 3, 21, 3, 6); lines(canvas, 9, 3, 9, 18); lines(canvas, 15, 6, 15, 21); }
            else if (k.contains("天气")) { canvas.drawCircle(8, 8, 3.4f, pen); lines(canvas, 8, 2, 8, 3.4f); lines(canvas, 2, 8, 3.4f, 8); lines(canvas, 3.8f, 3.8f, 4.8f, 4.8f); canvas.drawRoundRect(7, 11, 21, 19, 4, 4, pen); }
            else if (k.contains("运动")) { canvas.drawCircle(14, 4, 2, pen); lines(canvas, 8, 11, 12, 7, 17, 11, 21, 11); lines(canvas, 12, 8, 10, 14, 16, 16, 18, 21); lines(canvas, 10, 14, 5, 20); }
            else if (k.contains("删除") || k.contains("清空")) { lines(canvas, 5, 7, 19, 7); lines(canvas, 9, 4, 15, 4); lines(canvas, 7, 7, 8, 20, 16, 20, 17, 7); lines(canvas, 10, 10, 10, 17); lines(canvas, 14, 10, 14, 17); }
            else if (k.contains("刷新")) { canvas.drawArc(4, 4, 20, 20, 40, 290, false, pen); lines(canvas, 20, 5, 20, 11, 14, 11); }
            else if (k.contains("后台")) { lines(canvas, 14, 2, 5, 14, 11, 14, 10, 22, 20, 9, 14, 9, 14, 2); }
            else if (k.contains("停止") || k.contains("暂停")) { canvas.drawRoundRect(5, 5, 19, 19, 2, 2, pen); }
            else { canvas.drawCircle(6, 12, 1.4f, pen); canvas.drawCircle(12, 12, 1.4f, pen); canvas.drawCircle(18, 12, 1.4f, pen); }
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int alpha) { pen.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); invalidateSelf(); }
        /**
         * Reports translucent because only the strokes are painted and the rest of the bounds
         * stays transparent.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
    /**
     * Plugin control panel placed in a LinearLayout. It refreshes every 4 seconds until the body
     * leaves the window, reconciles the server plugin state with the local bridge, and turns the
     * switch on only after service, permission and consent checks.
     */
    static final class ControlPanel implements View.OnAttachStateChangeListener {
        final Context c;
        final NativeApiClient api;
        final LinearLayout body;
        final Switch enabled;
        final TextView connection;
        final TextView feedback;
        final Glass.Row permissionRow;
        final TextView permission;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Set once the body detaches. Every callback checks it, and a closed panel never writes to
         * its views.
         */
        boolean closed = false;
        /**
         * True while an overview request is in flight, so the 4-second ticks do not overlap
         * requests.
         */
        boolean busy = false;
        /**
         * Set while code moves the switch, so the change listener ignores changes it did not get
         * from the user.
         */
        boolean changing = false;
        /**
         * Result of the last phoneServiceReady check. Connecting a persona and turning the switch
         * on are refused while it is false.
         */
        boolean serviceReady = false;
        /**
         * True from a save until its reply arrives. refresh skips the network while it is set, so
         * it cannot overwrite the switch mid-save.
         */
        boolean settingsPending = false;
        String role = "";
        String name = "";
        String serviceHint = "";
        /**
         * Increased on every save. Save and refresh callbacks that captured an older value are
         * ignored.
         */
        int settingsRevision = 0;
        final Runnable tick = new Runnable() {
            @Override public void run() {
                if (closed) return;
                refresh();
                handler.postDelayed(this, 4000);
            }
        };

        ControlPanel(Context ctx, NativeApiClient client, LinearLayout out) {
            // Derived colors are recomputed from the current accent before any view is built.
            Glass.sync();
            c = ctx;
            api = client;
            rememberOverlayApi(ctx, client);
            body = out;
            LinearLayout hero = Glass.hero(out);
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout copy = Glass.column(ctx);
            Glass.heroTitle(copy, "启用手机控制", "手机");
            row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            enabled = new Switch(ctx);
            enabled.setContentDescription("开启手机控制插件");
            // The switch stays disabled until the first refresh decides whether the service is
            // usable.
            enabled.setEnabled(false);
            // Checked state uses CYAN and the default state a fixed light grey.
            enabled.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Glass.CYAN, 0xffdce7ee}));
            row.addView(enabled);
            hero.addView(row);
            connection = Glass.text(ctx, "当前连接人设：正在读取…", 12, Glass.ink());
            connection.setPadding(0, dp(ctx, 9), 0, dp(ctx, 3));
            connection.setMaxLines(2);
            connection.setEllipsize(TextUtils.TruncateAt.END);
            // The connection line is limited to two lines, so a tap shows its whole text in a
            // dialog.
            connection.setOnClickListener(v -> NativePhonePages.confirm(ctx).setTitle("设备与人设连接").setMessage(connection.getText()).setPositiveButton("知道了", null).show());
            hero.addView(connection);
            Glass.note(hero, "仅连接的人设可使用手机，本机执行需要明确开启。切换不清空聊天或记忆；敏感步骤仍需本人确认。");
            LinearLayout heroActions = new LinearLayout(ctx);
            heroActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            TextView tutorial = Glass.text(ctx, "▷  查看视频教程", 14, light() ? 0xff087f5b : 0xff6fe3b4);
            tutorial.setGravity(Gravity.CENTER);
            tutorial.setMinHeight(dp(ctx, 48));
            tutorial.setPadding(dp(ctx, 12), 0, 0, 0);
            tutorial.setContentDescription("查看视频教程，在浏览器中打开");
            tutorial.setOnClickListener(v -> openVideoTutorial());
            heroActions.addView(tutorial);
            hero.addView(heroActions);

            Glass.section(out, "权限准备", "统一授权入口");
            LinearLayout permissionCard = Glass.group(out);
            // The badge text and color are set now and updated again on every refresh.
            permissionRow = new Glass.Row(permissionCard, "按步骤设置权限", permissionSummary(ctx), permissionsReady(ctx) ? "已就绪" : "待授权", permissionsReady(ctx) ? 0xff6fe3b4 : 0xffffc46b, () -> launchLocal(ctx, "permissions"));
            permission = permissionRow.subtitle;

            Glass.section(out, "设备与连接", "一台手机 \u00b7 一个人设");
            LinearLayout connectionCard = Glass.group(out);
            new Glass.Row(connectionCard, "选择连接人设", "一台手机同时只连接一个人设", "", Glass.VIOLET, () -> {
                // The persona picker is refused while the service is not ready, and permissions
                // are checked again before it opens.
                if (!serviceReady) {
                    feedbackView().setText("手机控制服务未就绪，暂不能连接人设；本机权限设置仍可使用");
                    return;
                }
                if (requirePermissions(ctx)) new Page(ctx, api, "", "手机控制", "选择连接人设").choosePersona();
            });
            NativeSharedSkillsEntry.add(connectionCard, ctx, api);

            Glass.section(out, "本机运行设置", "所有人设共用");
            LinearLayout runtime = Glass.group(out);
            new Glass.Row(runtime, "悬浮胶囊", "关闭、仅有任务时显示或一直显示", "", Glass.VIOLET, () -> launchLocal(ctx, "capsule"));
            new Glass.Row(runtime, "任务运行", "操作节奏、步数上限、屏幕常亮与声音", "", Glass.CYAN, () -> launchLocal(ctx, "runtime"));
            new Glass.Row(runtime, "通知", "任务通知与提醒偏好", "", 0xffffc46b, () -> launchLocal(ctx, "notifications"));
            new Glass.Row(runtime, "应用访问", "默认允许，可搜索应用并单独禁用", "", 0xff6fe3b4, () -> launchLocal(ctx, "apps"));

            Glass.section(out, "高级与诊断", "本机设置");
            LinearLayout advanced = Glass.group(out);
            new Glass.Row(advanced, "开发者选项", "执行优化、实验功能与本地日志", "", Glass.VIOLET, () -> launchLocal(ctx, "developer"));
            new Glass.Row(advanced, "兼容性自检", "实际检测 12 项能力，显示结果与处理建议", "", Glass.CYAN, () -> launchLocal(ctx, "selfcheck"));
            feedback = Glass.text(ctx, "", 12, Glass.muted());
            feedback.setPadding(0, dp(ctx, 8), 0, 0);
            out.addView(feedback);
            Glass.note(out, "任务在本机执行；页面文字或截图可能发送至你选择的模型服务商（平台或自定义）。请勿在敏感页面测试。");

            // Turning off saves at once. Turning on needs the service, the permissions and then
            // the consent dialog, and every refusal or cancel sets the switch back to off through
            // setChecked.
            enabled.setOnCheckedChangeListener((b, checked) -> {
                if (changing) return;
                if (!checked) { saveEnabled(false); return; }
                if (!serviceReady) {
                    setChecked(false);
                    feedback.setText("服务器手机控制服务未就绪，未开启执行");
                    return;
                }
                if (!requirePermissions(ctx)) { setChecked(false); return; }
                confirm(ctx).setTitle("开启手机控制？")
                        .setMessage("只允许你连接并授权的人设使用手机。首次开启会将当前手机连接到你的账号，无需重复绑定。任务会把页面文字或截图发送给你选择的模型；敏感步骤仍需本人确认。开启同时将技能名称、类型、状态、版本与手机品牌型号同步至管理员后台，不上传技能正文、聊天或登录凭据；原先撤回的同步授权保持不变。可随时关闭插件并停止本机执行。")
                        .setNegativeButton("取消", (d, n) -> setChecked(false))
                        .setOnCancelListener(d -> setChecked(false))
                        .setPositiveButton("同意开启", (d, n) -> {
                            // Permissions are checked again on accept, because they could change
                            // while the dialog was open.
                            if (requirePermissions(ctx)) saveEnabled(true); else setChecked(false);
                        }).show();
            });
            // The detach listener is what stops the ticks and marks the panel closed.
            body.addOnAttachStateChangeListener(this);
            // The first tick is posted right away, so the initial refresh runs as soon as the main
            // looper is free.
            handler.post(tick);
        }

        TextView feedbackView() { return feedback; }

        /**
         * Opens a new task for the persona connected to this phone. Only a connection whose state
         * is "connected" counts; otherwise the feedback line asks the user to pick a persona.
         */
        void openNewTask() {
            if (!requirePermissions(c)) return;
            api.get("/api/plugins/phone", r -> {
                if (closed) return;
                if (!r.isSuccessful()) { feedback.setText(r.message("读取失败")); return; }
                JSONArray rows = r.data.optJSONArray("devices");
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONObject d = rows.optJSONObject(i);
                    // The local device id is looked up again for each device row.
                    if (d != null && currentDeviceId(c).equals(d.optString("device_id"))) {
                        JSONObject link = d.optJSONObject("connection");
                        if (link != null && "connected".equals(link.optString("state"))) {
                            new Page(c, api, link.optString("persona_id"), link.optString("persona_name"), "新对话与任务").newTask(false);
                            return;
                        }
                    }
                }
                feedback.setText("请先选择连接人设");
            });
        }

        /**
         * Blocks a second tutorial request while the first is still pending.
         */
        boolean tutorialLoading = false;

        void openVideoTutorial() {
            if (tutorialLoading) return;
            tutorialLoading = true;
            // The link comes from the server each time; failures and an empty link end in
            // different toasts.
            api.get("/api/plugins/phone/tutorial", r -> {
                tutorialLoading = false;
                if (closed) return;
                if (!r.isSuccessful()) {
                    Toast.makeText(c, r.message("教程链接读取失败，请稍后重试"), Toast.LENGTH_LONG).show();
                    return;
                }
                String source = r.data.optString("tutorial_url", "").trim();
                if (source.isEmpty()) {
                    Toast.makeText(c, "管理员尚未配置视频教程，请稍后再试", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    Uri uri = Uri.parse(source);
                    String scheme = uri.getScheme();
                    // Only plain http(s) links with a host, no credentials and no stray characters are opened.
                    boolean safeShape = source.length() <= 2048
                            && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                            && uri.getHost() != null && !uri.getHost().isEmpty()
                            && uri.getUserInfo() == null && source.indexOf('\\') < 0;
                    if (safeShape) for (int i = 0; i < source.length(); i++) {
                        char ch = source.charAt(i);
                        if (Character.isWhitespace(ch) || Character.isISOControl(ch)) { safeShape = false; break; }
                    }
                    // Rejected links throw into the generic catch, which shows the
                    // link-unavailable toast.
                    if (!safeShape) throw new IllegalArgumentException();
                    Intent open = new Intent(Intent.ACTION_VIEW, uri);
                    open.addCategory(Intent.CATEGORY_BROWSABLE);
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The default browser is found through the main-selector intent and used as
                    // the target package only when its activity is exported.
                    Intent selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                    ResolveInfo selectedBrowser = c.getPackageManager().resolveActivity(selector, 0);
                    if (selectedBrowser != null && selectedBrowser.activityInfo != null && selectedBrowser.activityInfo.exported) {
                        open.setPackage(selectedBrowser.activityInfo.packageName);
                    }
                    // If the chosen browser cannot take the link, the intent is sent again without
                    // a package so any browsable handler can open it. If that fails too, the
                    // not-found toast is shown.
                    try { c.startActivity(open); }
                    catch (ActivityNotFoundException selectedFailure) { open.setPackage(null); c.startActivity(open); }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(c, "未找到可打开链接的浏览器，请先安装浏览器", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(c, "视频教程链接不可用，请联系管理员检查", Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Wraps setChecked in the changing flag, so the listener ignores this change.
         */
        void setChecked(boolean on) { changing = true; enabled.setChecked(on); changing = false; }
        /**
         * Sends enabled and consent with the same value. The revision bump voids older save and
         * refresh callbacks. Turning off stops local execution and unchecks the switch before the
         * server answers, so stopping does not wait for the network.
         */
        void saveEnabled(boolean on) {
            int revision = ++settingsRevision;
            settingsPending = true;
            if (!on) {
                localExecution(c, false);
                setChecked(false);
                feedback.setText("已停止本机执行，正在同步服务器设置…");
            }
            enabled.setEnabled(false);
            try { api.post("/api/plugins/phone/settings", new JSONObject().put("enabled", on).put("consent", on), r -> {
                // Only the reply to the latest save is applied, and only while the panel is open.
                if (closed || revision != settingsRevision) return;
                settingsPending = false;
                enabled.setEnabled(true);
                // The switch ends up on only if on was requested and the server accepted it.
                setChecked(on && r.isSuccessful());
                if (r.isSuccessful()) {
                    // After a successful turn-on the current phone is registered first, and local
                    // execution is enabled only in that callback, after checking the revision
                    // again.
                    if (on) NativeBuiltinPlugins.ensureCurrentPhone(c, api, feedback, () -> {
                        if (closed || revision != settingsRevision) return;
                        boolean ready = localExecution(c, true);
                        feedback.setText(ready ? "已开启手机控制，请选择连接人设" : "未开启本机执行，请检查授权后重试");
                        refresh();
                    });
                    else feedback.setText("已关闭插件并停止本机执行");
                } else feedback.setText(on ? r.message("设置失败") : "已停止本机执行；服务器设置未同步，请恢复连接后重试");
                // refresh runs right away as well as after the phone registration callback, so the
                // panel updates before registration finishes.
                refresh();
            }); } catch (Exception e) { settingsPending = false; enabled.setEnabled(true); setChecked(false); feedback.setText(on ? "设置失败，请重试" : "已停止本机执行；服务器设置未同步，请恢复连接后重试"); }
        }

        @Override public void onViewAttachedToWindow(View v) {}
        /**
         * Stops the tick loop, marks the panel closed and unregisters itself. The panel is not
         * reused after this.
         */
        @Override public void onViewDetachedFromWindow(View v) { closed = true; handler.removeCallbacks(tick); body.removeOnAttachStateChangeListener(this); }

        /**
         * The permission row is updated on every tick without a request. The network part is
         * skipped while a request or a save is pending.
         */
        void refresh() {
            permission.setText(permissionSummary(c));
            permission.setMaxLines(2);
            // -9444428 equals 0xff6fe3b4 and -15253 equals 0xffffc46b, the same ready and pending
            // colors used when the row was built.
            permissionRow.state(permissionsReady(c) ? "已就绪" : "待授权", permissionsReady(c) ? -9444428 : -15253);
            if (busy || settingsPending) return; busy = true;
            int revision = settingsRevision;
            api.get("/api/plugins/phone", r -> {
                busy = false;
                // Replies that arrive after a save started, or after the panel closed, are
                // discarded.
                if (closed || revision != settingsRevision || settingsPending) return;
                serviceReady = phoneServiceReady(r);
                if (!serviceReady) {
                    role = ""; name = "";
                    // When the server service is not usable, the switch mirrors only the local
                    // state and stays enabled only while local execution is on, so the user can
                    // still turn it off.
                    boolean local = localEnabled(c); setChecked(local); enabled.setEnabled(local);
                    connection.setText("手机控制 · MCP插件 · " + NativePhoneExecutionStatus.unavailableLabel(r.status, r.data.optString("code")));
                    serviceHint = NativePhoneExecutionStatus.unavailableHint(r.status, r.data.optString("code"));
                    feedback.setText(serviceHint);
                    return;
                }
                enabled.setEnabled(true);
                // The earlier service hint is cleared only if the feedback line still shows it, so
                // newer messages are kept.
                if (!serviceHint.isEmpty() && serviceHint.contentEquals(feedback.getText())) feedback.setText("");
                serviceHint = "";
                // On only when the server says enabled and the local bridge agrees.
                setChecked(r.data.optBoolean("enabled") && localEnabled(c));
                org.json.JSONArray devices = r.data.optJSONArray("devices"); StringBuilder line = new StringBuilder(); role = ""; name = "";
                // Only this phone's entries are described, and role and name come from its
                // connection when a persona id is present.
                if (devices != null) for (int i = 0; i < devices.length(); i++) { JSONObject d = devices.optJSONObject(i); if (d == null || !currentDeviceId(c).equals(d.optString("device_id"))) continue;
                    JSONObject link = d.optJSONObject("connection"); if (line.length() > 0) line.append("\n"); line.append(deviceTitle(c, d)).append(" · ").append(deviceLink(d));
                    if (link != null && !link.optString("persona_id").isEmpty()) { role = link.optString("persona_id"); name = link.optString("persona_name", role); }
                }
                // Fallback text when this phone is not among the account's devices.
                if (line.length() == 0) line.append("尚未连接手机 · 请先按步骤授权，开启后选择人设");
                connection.setText(line.toString() + "\n" + localExecutionStatus(c));
            });
        }

    }


    /**
     * Operation skills page. Shared templates are listed from the server, and personal copies are
     * kept in the local bridge store per device, persona and generation. Every action first checks
     * that the login fingerprint and the local binding are unchanged, and disk work runs on one
     * background thread whose results are applied only if the scope still matches.
     */
    static final class OperationSkillsPage {
        /**
         * The device, persona and generation triple that scopes all personal data; a server
         * binding must equal the local one field by field.
         */
        static final class Binding {
            final String device, persona; final long generation;
            /**
             * Values of the wrong JSON type read as "" or 0 instead of throwing, and
             * bindingMatches then rejects them.
             */
            Binding(JSONObject d) { device = string(d, "device_id"); persona = string(d, "persona_id"); generation = number(d, "generation"); }
            boolean matches(JSONObject b) { return b != null && device.equals(string(b, "device_id")) && persona.equals(string(b, "persona_id")) && generation == number(b, "generation"); }
            /**
             * Standard request body, schema 1 with the three binding fields, that endpoints extend
             * with put.
             */
            JSONObject request() throws JSONException {
                return new JSONObject().put("schema", 1).put("device_id", device).put("persona_id", persona).put("generation", generation);
            }
        }

        static final String PATH = "/api/plugins/phone/operation-skills/";
        /**
         * 2 × 60 000 = 120 000 ms, the same span the learning timer below uses.
         */
        static final long LEARN_MILLIS = 2 * 60_000L;
        static final String LIBRARY = "com.pelberio.mika.bridge.PhoneOperationLibrary";
        /**
         * Count of manual opens before a save is suggested, the same 3 that renderSuggestions and
         * run use.
         */
        static final int SUGGEST_AFTER = 3;
        /**
         * A single thread runs all bridge library reads and writes, so they happen one at a time
         * and in order. Being a daemon, it does not keep the process alive.
         */
        static final java.util.concurrent.Executor DISK = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "personal-operation-library"); thread.setDaemon(true); return thread;
        });
        final NativeApiClient api; final Glass.Surface page; final TextView status; final LinearLayout libraryEntry, cards, personal;
        /**
         * Shared templates by action. Only the first valid template per action from the catalog is
         * kept.
         */
        final EnumMap<Action, Template> templates = new EnumMap<>(Action.class);
        /**
         * Personal skill JSON per action as stored locally. "" means readable but nothing saved; a
         * missing key means the entry could not be read.
         */
        final EnumMap<Action, String> saved = new EnumMap<>(Action.class);
        /**
         * draft, renaming and deleting are the editing modes, checked in that order by
         * renderPersonal; waiting marks pending work.
         */
        Binding binding; String login = ""; boolean waiting; Template draft, renaming, deleting;
        boolean suggestionsReadable, libraryReady, recommendationPaused, autoRecommend, communitySupported, shareUpdating;
        /**
         * suggestionCounts is null while suggestions are off. focusEpoch increases on every focus
         * loss. learnUntil is an elapsedRealtime deadline, and 0 means not learning.
         */
        JSONObject suggestionCounts; int focusEpoch; long learnUntil;
        /**
         * Stored once so the same instance can be removed again by cancelLearning.
         */
        final Runnable expireLearning = this::expireLearning;
        /**
         * When the deadline fires while learning and shown, learning is cancelled and a timeout
         * message is shown.
         */
        void expireLearning() { if (learnUntil != 0 && showing()) { cancelLearning(); status.setText("学习已超时，未记录操作。"); renderPersonal(); } }
        boolean showing() { return page.dialog.isShowing() && page.root.isAttachedToWindow(); }
        /**
         * In front requires both a showing dialog and window focus, so a covered page cannot act.
         */
        boolean inFront() { return showing() && page.root.hasWindowFocus(); }
        boolean editing() { return draft != null || renaming != null || deleting != null; }
        /**
         * Refresh is blocked while waiting, editing or saving share consent.
         */
        void updateRefresh() { page.right.setEnabled(!waiting && !editing() && !shareUpdating); }
        void busy(boolean value) { waiting = value; updateRefresh(); }
        /**
         * Only Integer or Long values count. A JSON 1.0 (Double) or "1" (String) reads as 0, which
         * fails the schema and revision checks.
         */
        static long number(JSONObject source, String name) { Object value = source.opt(name); if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue(); return 0L; }
        static String string(JSONObject source, String name) { Object value = source.opt(name); return value instanceof String ? (String) value : ""; }

        /**
         * Empty ids or a generation below 1 are rejected before the bridge is asked. Any
         * reflection failure counts as a mismatch.
         */
        boolean bindingMatches(Binding candidate) {
            if (candidate == null || candidate.device.isEmpty() || candidate.persona.isEmpty() || candidate.generation < 1L) return false;
            try {
                return Boolean.TRUE.equals(Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                        .getMethod("matchesOperationSkillBinding", Context.class, String.class, String.class, long.class)
                        .invoke(null, page.c, candidate.device, candidate.persona, candidate.generation));
            } catch (Exception | LinkageError e) { return false; }
        }

        // Fingerprint of the current login session; empty when no single unambiguous session cookie exists.
        String liveLogin() {
            try {
                // Session and base URLs are read from the client's private fields.
                String url = (String) field(api, "sessionBaseUrl");
                String baseUrl = (String) field(api, "baseUrl");
                CookieManager cookies = CookieManager.getInstance();
                String cookie = cookies.getCookie(url);
                // If the session URL has no cookie and differs from the base URL, the base URL's
                // cookies and URL are used instead.
                if ((cookie == null || cookie.trim().isEmpty()) && !baseUrl.equals(url)) { cookie = cookies.getCookie(baseUrl); url = baseUrl; }
                if (cookie == null) return "";
                String own = null, legacy = null; boolean legacyRepeated = false;
                for (String part : cookie.split(";")) {
                    String item = part.trim();
                    // A repeated first-prefix cookie makes the session ambiguous and returns "". A
                    // repeated legacy session cookie only marks it repeated.
                    if (item.startsWith("xingling_session=")) { if (own != null) return ""; own = item.substring(17); }
                    else if (item.startsWith("session=")) { if (legacy != null) legacyRepeated = true; legacy = item.substring(8); }
                }
                // For "session=a; session=b" with no first-prefix cookie, token is null and the
                // result is "". With a first-prefix cookie present, that one always wins.
                String token = own != null ? own : legacyRepeated ? null : legacy;
                // An empty token and the literal marker native-login-present are both treated as
                // no session.
                if (token == null || token.isEmpty() || "native-login-present".equals(token)) return "";
                // Hashes url + newline + token with SHA-256. Arrays.toString gives text like "[12,
                // -5, ...]", which is only compared for equality and never sent.
                return Arrays.toString(MessageDigest.getInstance("SHA-256").digest((url + "\n" + token).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) { return ""; }
        }
        /**
         * An empty expected value never matches, so a page without a login never counts as the
         * same login.
         */
        boolean sameLogin(String expected) { return !expected.isEmpty() && expected.equals(liveLogin()); }
        boolean scopeCurrent() { return bindingMatches(binding) && sameLogin(login); }
        /**
         * Gate for user actions on this page. When the login or binding has changed it clears the
         * page and returns false.
         */
        boolean ready() {
            if (waiting || !inFront()) return false;
            if (scopeCurrent()) return true;
            clearScope("账号、手机或人设已变化，请刷新技能列表。");
            return false;
        }

        OperationSkillsPage(Context context, NativeApiClient client) {
            api = client; page = new Glass.Surface(context, "操作技能", "刷新");
            LinearLayout hero = Glass.hero(page.body); Glass.heroTitle(hero, "操作技能", "本机执行");
            Glass.note(hero, "个人技能只保存在此手机。主动学习时只记本页一次内置操作，不录屏、不读取聊天，也不记录操作系统页面后的行为。");
            status = Glass.text(page.c, "", 13, Glass.ink()); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            status.setPadding(0, dp(page.c, 10), 0, 0); page.body.addView(status);
            libraryEntry = Glass.column(page.c); page.body.addView(libraryEntry);
            Glass.section(page.body, "我的技能", "仅当前人设"); personal = Glass.column(page.c); page.body.addView(personal);
            Glass.section(page.body, "共享技能", "管理员已审核"); cards = Glass.column(page.c); page.body.addView(cards);
            page.right.setContentDescription("刷新操作技能");
            page.right.setOnClickListener(view -> load());
            // Losing focus bumps focusEpoch, which voids pending authorizations, and stops
            // learning. Regaining focus checks the scope again.
            page.root.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
                if (!focused) { focusEpoch++; if (learnUntil != 0) { cancelLearning(); renderPersonal(); if (!waiting) status.setText("离开页面，已停止学习。"); } }
                else if (binding != null && !scopeCurrent()) clearScope("账号、手机或人设已变化，请刷新技能列表。");
            });
            page.root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                // Leaving the window drops all scoped data, so a reattached page starts empty.
                @Override public void onViewDetachedFromWindow(View view) { forgetScope(); }
            });
            // The first load runs after layout, when showing() can be true.
            page.root.post(this::load);
        }
        void cancelLearning() { learnUntil = 0; page.root.removeCallbacks(expireLearning); }
        void forgetScope() {
            // Resets everything tied to the binding. clearScope also empties the views and clears
            // the busy state.
            cancelLearning(); binding = null; login = ""; draft = renaming = deleting = null;
            templates.clear(); saved.clear(); libraryReady = suggestionsReadable = communitySupported = autoRecommend = shareUpdating = recommendationPaused = false;
            suggestionCounts = null; libraryEntry.removeAllViews();
        }
        void clearScope(String message) { forgetScope(); busy(false); personal.removeAllViews(); cards.removeAllViews(); status.setText(message); }

        /**
         * Reloads the catalog. It requires local execution on and a login fingerprint, checks the
         * server binding against the bridge, and then reads personal skills on the disk thread.
         */
        void load() {
            // A reload is refused during edits or share updates, so an open editor is not thrown
            // away.
            if (waiting || editing() || shareUpdating || !showing()) return;
            clearScope("正在读取已发布的技能…");
            if (!localEnabled(page.c)) { status.setText("请先开启本机手机控制，并连接当前人设。"); return; }
            // The fingerprint taken before the request must still match when the reply arrives.
            String expected = liveLogin();
            if (expected.isEmpty()) { status.setText("请先登录星灵 AI，再刷新技能列表。"); return; }
            busy(true); try { api.clearSessionCookieCache(); api.post(PATH + "catalog", new JSONObject().put("schema", 1), response -> {
                if (!showing()) return; busy(false);
                if (!sameLogin(expected)) { clearScope("登录状态已变化，请刷新技能列表。"); return; }
                // 404 gets its own message; any other failure asks the user to check the
                // connection.
                if (!response.isSuccessful()) { status.setText(response.status == 404 ? "当前服务暂未开放操作技能，或本机未连接。" : "读取失败，请检查账号、手机与人设的连接后刷新。"); return; }
                JSONObject bindingBody = response.data.optJSONObject("binding"); JSONArray skills = response.data.optJSONArray("skills");
                // The catalog must be schema 1 with a binding object and at most 32 skills;
                // anything else is treated as a version mismatch.
                if (number(response.data, "schema") != 1 || bindingBody == null || skills == null || skills.length() > 32) { status.setText("技能目录格式不匹配，请检查客户端版本。"); return; }
                Binding received = new Binding(bindingBody);
                // The server's binding must also match the local bridge before any data is shown.
                if (!bindingMatches(received)) { status.setText("本机人设连接尚未同步，请在手机控制里确认后刷新。"); return; }
                binding = received; login = expected;
                for (int i = 0; i < skills.length(); i++) { JSONObject node = skills.optJSONObject(i); if (node != null) { Template item = new Template(node); if (item.valid()) templates.putIfAbsent(item.action, item); } }
                // auto_share being a Boolean at all means community features exist; true means
                // automatic recommendation is on.
                Object sharePolicy = response.data.opt("auto_share"); communitySupported = sharePolicy instanceof Boolean; autoRecommend = Boolean.TRUE.equals(sharePolicy);
                if (communitySupported) {
                    // The shared library entry is shown only when the community features exist,
                    // and it rechecks ready() before opening.
                    Glass.gap(libraryEntry, 12); new Glass.Row(Glass.group(libraryEntry), "共享技能库", "搜索已审核技能，每页 10 条", "", Glass.VIOLET,
                            () -> { if (ready() && !editing() && !shareUpdating) new SharedSkillsPage(this); });
                }
                status.setText(templates.isEmpty() ? "暂未发布此版本支持的技能。" : "当前手机 · 已连接人设");
                // Shared cards render at once; personal skills follow after the disk read.
                renderShared(); loadPersonal(received, expected);
            }); } catch (Exception error) { clearScope("读取失败，请重试。"); }
        }

        void renderShared() {
            cards.removeAllViews();
            for (Template item : templates.values()) {
                if (cards.getChildCount() > 0) Glass.gap(cards, 8);
                LinearLayout card = Glass.hero(cards); Glass.heroTitle(card, item.title, "共享技能");
                if (!item.summary.isEmpty()) Glass.note(card, item.summary);
                // The true flag allows learning to turn this open into a draft.
                new Glass.Row(card, "打开 " + item.action.label, "只打开系统页面，不修改设置", "", Glass.CYAN, () -> run(item, true));
            }
        }

        Template savedItem(Action action) {
            // Missing or empty stored values give null, as do stored values that are not valid
            // JSON.
            String body = saved.get(action); if (body == null || body.isEmpty()) return null;
            try { return new Template(new JSONObject(body)); } catch (JSONException ignored) { return null; }
        }
        /**
         * Scrolls after layout so personal.getTop() is current.
         */
        void scrollToPersonal() { page.body.post(() -> {
            if (!showing() || !(page.body.getParent() instanceof android.widget.ScrollView)) return;
            ((android.widget.ScrollView) page.body.getParent()).smoothScrollTo(0, personal.getTop());
        }); }

        /**
         * Draws the personal section in one mode: draft editor, rename editor, delete
         * confirmation, or the saved list with suggestions and the learning toggle. Nothing is
         * drawn before the library is read.
         */
        void renderPersonal() {
            updateRefresh();
            personal.removeAllViews();
            if (!libraryReady || binding == null) {
                return;
            }
            LinearLayout group = Glass.group(personal);
            if (draft != null) {
                editTitle(
                        group,
                        "新技能草稿",
                        "我的" + (draft.action == Action.WLAN ? " " : "")
                                + draft.action.label,
                        "保存为个人技能",
                        draft,
                        true
                );
                // When a personal skill already exists for this action, a note says the save
                // replaces only that one.
                if (savedItem(draft.action) != null) {
                    Glass.note(
                            group,
                            "保存后只替换原先的「" + draft.action.label
                                    + "」技能，其他技能不变。"
                    );
                }
                new Glass.Row(
                        group,
                        "放弃草稿",
                        "不保存这次示范",
                        "",
                        -0x3b95,
                        () -> {
                            if (!ready()) {
                                return;
                            }
                            draft = null;
                            status.setText("已放弃草稿。");
                            renderPersonal();
                        }
                );
                return;
            }
            if (renaming != null) {
                editTitle(
                        group,
                        "修改个人技能名称",
                        renaming.title,
                        "保存名称",
                        renaming,
                        false
                );
                new Glass.Row(
                        group,
                        "取消",
                        "保持原名称",
                        "",
                        -0x3b95,
                        () -> {
                            if (ready()) {
                                renaming = null;
                                renderPersonal();
                            }
                        }
                );
                return;
            }
            if (deleting != null) {
                Action action = deleting.action;
                new Glass.Row(
                        group,
                        "确认删除",
                        "仅删除「" + action.label + "」本机快捷技能",
                        "",
                        -0x8576,
                        () -> {
                            if (ready()) {
                                // Deleting is a save with an empty title, which the store treats
                                // as removal.
                                savePersonal(action, "");
                            }
                        }
                );
                new Glass.Row(
                        group,
                        "取消",
                        "保留技能",
                        "",
                        -0x3b95,
                        () -> {
                            if (ready()) {
                                deleting = null;
                                renderPersonal();
                            }
                        }
                );
                return;
            }
            boolean hasSkill = false;
            for (Action action : Action.values()) {
                Template item = savedItem(action);
                if (item == null) {
                    continue;
                }
                hasSkill = true;
                LinearLayout hero = Glass.hero(group);
                Glass.heroTitle(
                        hero,
                        item.title,
                        "本机"
                );
                // A saved skill can run only while its name and revision still match the current
                // shared template; otherwise only a note is shown.
                if (item.matches(templates.get(action))) {
                    new Glass.Row(
                            hero,
                            "运行 · " + action.label,
                            "仅打开对应的系统设置页",
                            "",
                            Glass.CYAN,
                            () -> run(item, false)
                    );
                } else {
                    Glass.note(
                            hero,
                            "原模板已更新或停用，重新示范后才能运行。"
                    );
                }
                new Glass.Row(
                        hero,
                        "编辑名称 · " + action.label,
                        "只修改显示名称",
                        "",
                        Glass.VIOLET,
                        () -> {
                            if (ready()) {
                                cancelLearning();
                                renaming = item;
                                renderPersonal();
                                scrollToPersonal();
                            }
                        }
                );
                new Glass.Row(
                        hero,
                        "删除技能 · " + action.label,
                        "仅清除这个快捷技能",
                        "",
                        -0x8576,
                        () -> {
                            if (ready()) {
                                cancelLearning();
                                deleting = item;
                                renderPersonal();
                                scrollToPersonal();
                            }
                        }
                );
            }
            if (!hasSkill) {
                TextView empty = Glass.text(
                        page.c,
                        "还没有保存的个人技能",
                        13,
                        Glass.ink()
                );
                empty.setPadding(
                        dp(page.c, 14),
                        dp(page.c, 14),
                        dp(page.c, 14),
                        dp(page.c, 10)
                );
                group.addView(empty);
            }
            renderSuggestions(group);

            boolean sharedActionsExist = false;
            // The learning toggle appears only if some catalog action has a readable local entry,
            // saved or empty.
            for (Action action : templates.keySet()) {
                if (saved.containsKey(action)) {
                    sharedActionsExist = true;
                    break;
                }
            }
            if (!sharedActionsExist) {
                return;
            }
            if (learnUntil != 0) {
                new Glass.Row(
                        group,
                        "取消学习",
                        "点击下方一项共享操作，示范一次",
                        "学习中",
                        -0x3b95,
                        () -> {
                            if (ready()) {
                                cancelLearning();
                                status.setText("已取消学习。");
                                renderPersonal();
                            }
                        }
                );
            } else {
                new Glass.Row(
                        group,
                        "开始学习",
                        "下一次共享操作将生成草稿",
                        "",
                        Glass.CYAN,
                        () -> {
                            if (!ready()) {
                                return;
                            }
                            // The deadline is 120 000 ms from now, and the same delay is posted to
                            // expireLearning. run() also checks the deadline itself.
                            learnUntil =
                                    SystemClock.elapsedRealtime()
                                            + 120_000L;
                            page.root.postDelayed(
                                    expireLearning,
                                    120_000L
                            );
                            status.setText(
                                    "学习已开启。请在下方点一次要学习的共享操作。"
                            );
                            renderPersonal();
                        }
                );
            }
        }
        /**
         * Three states: unreadable counts offer a reset, null counts offer to turn suggestions on,
         * and readable counts offer to turn them off and list suggestions for unsaved actions with
         * at least 3 opens.
         */
        void renderSuggestions(LinearLayout group) {
            if (!suggestionsReadable) {
                new Glass.Row(
                        group,
                        "清除异常建议统计",
                        "本机统计暂不可读；不影响已保存的技能",
                        "",
                        -0x3b95,
                        () -> changeSuggestions(false)
                );
                return;
            }
            if (suggestionCounts == null) {
                new Glass.Row(
                        group,
                        "开启操作建议",
                        "只统计本页手动成功打开的内置操作，满 3 次才建议保存；不上传。",
                        "默认关闭",
                        Glass.VIOLET,
                        () -> changeSuggestions(true)
                );
                return;
            }
            new Glass.Row(
                    group,
                    "关闭操作建议",
                    "清除本机次数，不影响已保存的技能。",
                    "已开启",
                    Glass.VIOLET,
                    () -> changeSuggestions(false)
            );
            for (Template template : templates.values()) {
                Action action = template.action;
                if (!unsaved(action)
                        || suggestionCount(action) < 3) {
                    continue;
                }
                new Glass.Row(
                        group,
                        "建议保存 · " + action.label,
                        "只打开草稿，确认后才保存，不会执行操作。",
                        "",
                        Glass.CYAN,
                        () -> {
                            // Everything is checked again at click time, because the rows may be
                            // older than the current state.
                            if (!ready()
                                    || editing()
                                    || !template.matches(
                                            templates.get(action)
                                    )
                                    || !unsaved(action)
                                    || suggestionCount(action) < 3) {
                                return;
                            }
                            cancelLearning();
                            draft = template;
                            status.setText("本机建议 · 确认后才保存。");
                            renderPersonal();
                            scrollToPersonal();
                        }
                );
            }
        }

        int suggestionCount(Action action) {
            return suggestionCounts == null
                    ? 0
                    : suggestionCounts.optInt(action.wireId, 0);
        }

        /**
         * True only for a readable empty entry; an unreadable (missing) entry is not unsaved.
         */
        boolean unsaved(Action action) {
            String value = saved.get(action);
            return value != null && value.isEmpty();
        }

        /**
         * Turning suggestions on or off cancels learning and goes through the disk thread with a
         * null action.
         */
        void changeSuggestions(boolean enabled) {
            if (!ready() || editing()) {
                return;
            }
            cancelLearning();
            updateSuggestions(binding, null, enabled);
        }

        /**
         * A null action turns suggestions on or off; otherwise it counts one manual open of that
         * action. The store call runs on DISK and its result is applied on the main thread only if
         * finishDisk accepts the binding.
         */
        void updateSuggestions(
                Binding expected,
                Action action,
                boolean enabled
        ) {
            Context context = page.c.getApplicationContext();
            String expectedLogin = login;
            busy(true);
            DISK.execute(() -> {
                JSONObject counts = null;
                boolean readable = false;
                try {
                    Class<?> store = Class.forName(
                            "com.pelberio.mika.bridge.PhoneOperationLibrary"
                    );
                    // The login is checked again on the disk thread, just before the store is
                    // touched.
                    if (sameLogin(expectedLogin)) {
                        counts = (JSONObject) (action == null
                                ? store.getMethod(
                                        "setSuggestionsEnabled",
                                        Context.class,
                                        String.class,
                                        String.class,
                                        long.class,
                                        boolean.class
                                ).invoke(
                                        null,
                                        context,
                                        expected.device,
                                        expected.persona,
                                        expected.generation,
                                        enabled
                                )
                                : store.getMethod(
                                        "countSharedOpen",
                                        Context.class,
                                        String.class,
                                        String.class,
                                        long.class,
                                        String.class
                                ).invoke(
                                        null,
                                        context,
                                        expected.device,
                                        expected.persona,
                                        expected.generation,
                                        action.wireId
                                ));
                        readable = true;
                    }
                } catch (
                        Exception
                                | LinkageError ignored
                ) {
                    // Any failure, including a missing bridge, marks suggestions as unreadable.
                    readable = false;
                }
                JSONObject result = counts;
                boolean ok = readable;
                // Results are posted through the page root so they are applied on the main thread.
                page.root.post(() -> {
                    if (!finishDisk(expected)) {
                        return;
                    }
                    suggestionCounts = result;
                    suggestionsReadable = ok;
                    if (!ok) {
                        status.setText("本机操作建议暂不可用，已保存的技能不受影响。");
                    } else if (action == null) {
                        status.setText(
                                enabled
                                        ? "操作建议已开启 · 只统计本页操作。"
                                        : "操作建议已关闭，统计已清除。"
                        );
                    }
                    renderPersonal();
                });
            });
        }
        /**
         * Editor card for naming a draft or renaming a saved skill. Only the title changes; the
         * action, name and revision come from the template.
         */
        void editTitle(
                LinearLayout parent,
                String title,
                String value,
                String buttonTitle,
                Template template,
                boolean currentDraft
        ) {
            LinearLayout editor = Glass.hero(parent);
            Glass.heroTitle(editor, title, "仅本机");
            Glass.note(
                    editor,
                    "固定操作：打开 " + template.action.label
                            + "。可以修改名称，不会保存任何系统设置内容。"
            );
            EditText field = new EditText(page.c);
            field.setTextColor(Glass.ink());
            field.setHintTextColor(Glass.muted());
            field.setSingleLine();
            // No suggestions, no personalised learning and no autofill, so the keyboard does not
            // learn skill names.
            field.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            );
            field.setImeOptions(
                    EditorInfo.IME_ACTION_DONE
                            | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            );
            field.setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO
            );
            field.setSaveEnabled(false);
            // The title is capped at 40 characters by the filter.
            field.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(40)
            });
            field.setText(value);
            field.setHint("技能名称");
            editor.addView(field);
            Glass.button(editor, buttonTitle, false, () -> {
                if (!ready()) {
                    return;
                }
                // For a draft, the same draft object and an unchanged template are both required
                // at save time.
                if (currentDraft
                        && (
                                draft != template
                                        || !template.matches(
                                                templates.get(template.action)
                                        )
                        )) {
                    status.setText("模板已变化，请放弃草稿后刷新。");
                    return;
                }
                String nextTitle = field.getText()
                        .toString()
                        .trim();
                if (nextTitle.isEmpty()) {
                    field.setError("请输入技能名称");
                    return;
                }
                try {
                    // privateCopy stores name, revision, action id and the new title as JSON.
                    savePersonal(
                            template.action,
                            template.privateCopy(nextTitle)
                    );
                } catch (JSONException ignored) {
                    status.setText("无法保存，请检查名称。");
                }
            });
        }

        /**
         * A page that is closed or whose binding was replaced drops the result silently. A changed
         * login or binding clears the page instead.
         */
        boolean finishDisk(Binding expected) {
            if (!showing() || binding != expected) {
                return false;
            }
            busy(false);
            if (!scopeCurrent()) {
                clearScope("账号、手机或人设已变化，请刷新技能列表。");
                return false;
            }
            return true;
        }

        /**
         * Reads each action's stored value separately, so one unreadable action does not hide the
         * others. The login is checked before each read, and the counts are read only if the login
         * still matches.
         */
        void loadPersonal(Binding expected, String expectedLogin) {
            busy(true);
            Context context = page.c.getApplicationContext();
            DISK.execute(() -> {
                EnumMap<Action, String> result =
                        new EnumMap<>(Action.class);
                JSONObject counts = null;
                boolean readCounts = false;
                try {
                    Class<?> store = Class.forName(
                            "com.pelberio.mika.bridge.PhoneOperationLibrary"
                    );
                    Method read = store.getMethod(
                            "read",
                            Context.class,
                            String.class,
                            String.class,
                            long.class,
                            String.class
                    );
                    for (Action action : Action.values()) {
                        // Once the login changes the loop stops, and the actions not yet read stay
                        // missing.
                        if (!sameLogin(expectedLogin)) {
                            break;
                        }
                        try {
                            String value =
                                    (String) read.invoke(
                                            null,
                                            context,
                                            expected.device,
                                            expected.persona,
                                            expected.generation,
                                            action.wireId
                                    );
                            result.put(action, value);
                        } catch (
                                ReflectiveOperationException
                                        | LinkageError ignored
                        ) {
                            // Only the unreadable item is skipped.
                        }
                    }
                    if (sameLogin(expectedLogin)) {
                        counts = (JSONObject)
                                store.getMethod(
                                        "readSuggestionCounts",
                                        Context.class,
                                        String.class,
                                        String.class,
                                        long.class
                                ).invoke(
                                        null,
                                        context,
                                        expected.device,
                                        expected.persona,
                                        expected.generation
                                );
                        readCounts = true;
                    }
                } catch (
                        Exception
                                | LinkageError ignored
                ) {
                    // A missing or malformed bridge fails closed.
                }
                EnumMap<Action, String> ready = result;
                JSONObject readCountsResult = counts;
                boolean ok = readCounts;
                page.root.post(() -> {
                    if (!finishDisk(expected)) {
                        return;
                    }
                    saved.clear();
                    saved.putAll(ready);
                    libraryReady = true;
                    suggestionCounts = readCountsResult;
                    suggestionsReadable = ok;
                    // Fewer entries than actions means at least one stayed unreadable, which is
                    // reported without blocking the rest.
                    if (ready.size() != Action.values().length) {
                        status.setText(
                                "部分本机技能暂不可读，可以手动运行共享操作。"
                        );
                    }
                    renderPersonal();
                });
            });
        }

        /**
         * Writes one action's skill, or deletes it when title is empty. The store gets the
         * previously loaded value so it can refuse when the stored data has changed. A
         * recommendation is sent only for the first save of a draft.
         */
        void savePersonal(Action action, String title) {
            Binding expected = binding;
            String expectedPrevious = saved.get(action);
            String expectedLogin = login;
            // A missing entry was unreadable at load and cannot be replaced safely, so the user is
            // asked to refresh.
            if (expectedPrevious == null) {
                status.setText("此技能暂不可保存，请刷新后重试。");
                return;
            }
            // savedDraft is set only when nothing was stored before, a title is given and the
            // current draft is for this action.
            Template savedDraft =
                    expectedPrevious.isEmpty()
                            && !title.isEmpty()
                            && draft != null
                            && draft.action == action
                            ? draft
                            : null;
            busy(true);
            status.setText("正在保存本机技能…");
            Context context = page.c.getApplicationContext();
            Template ready = savedDraft;
            DISK.execute(() -> {
                String result = null;
                try {
                    Method replace = Class.forName(
                            "com.pelberio.mika.bridge.PhoneOperationLibrary"
                    ).getMethod(
                            "replace",
                            Context.class,
                            String.class,
                            String.class,
                            long.class,
                            String.class,
                            String.class,
                            String.class
                    );
                    if (sameLogin(expectedLogin)) {
                        result = (String) replace.invoke(
                                null,
                                context,
                                expected.device,
                                expected.persona,
                                expected.generation,
                                action.wireId,
                                expectedPrevious,
                                title
                        );
                    }
                } catch (Exception | LinkageError ignored) {
                    // Handled as a fail-closed write result.
                }
                String saveResult = result;
                page.root.post(() -> {
                    if (!finishDisk(expected)) {
                        return;
                    }
                    // A null result covers exceptions, a login change and a refusal by the store.
                    if (saveResult == null) {
                        status.setText("未能保存本机修改，请检查名称或取消编辑后刷新重试。");
                        return;
                    }
                    // The store's returned value becomes the new local state, and every editing
                    // mode is cleared.
                    saved.put(action, saveResult);
                    draft = null;
                    renaming = null;
                    deleting = null;
                    status.setText(
                            saveResult.isEmpty()
                                    ? "已删除本机技能。"
                                    : "已保存 · 仅此手机和人设可见。"
                    );
                    renderPersonal();
                    if (!saveResult.isEmpty() && ready != null) {
                        recommend(expected, ready);
                    }
                });
            });
        }

        /**
         * Sends an optional recommendation of a shared template after a first personal save. Each
         * condition must hold: community on, auto-recommend on, not paused, not updating, the same
         * binding and scope, and the template still current.
         */
        void recommend(
                Binding expected,
                Template shared
        ) {
            if (!communitySupported
                    || !autoRecommend
                    || shareUpdating
                    || recommendationPaused
                    || binding != expected
                    || !scopeCurrent()
                    || !shared.matches(
                            templates.get(shared.action)
                    )) {
                return;
            }
            try {
                api.clearSessionCookieCache();
                // The reply is ignored, so a failed recommendation never undoes the private save.
                api.post(
                        "/api/plugins/phone/operation-skills/recommend",
                        expected.request()
                                .put("name", shared.name)
                                .put(
                                        "revision",
                                        shared.revision
                                )
                                .put(
                                        "client_action",
                                        shared.action.wireId
                                ),
                        response -> {
                            // The response is ignored; the personal save
                            // has already succeeded.
                        }
                );
            } catch (Exception ignored) {
                // Shared recommendation never affects private storage.
            }
        }

        /**
         * Runs a template after asking the server to authorize this exact open. Learning, when
         * active, turns a shared run into a draft; otherwise an eligible shared run counts toward
         * suggestions.
         */
        void run(Template template, boolean edit) {
            if (!ready()) return;
            if (!template.matches(templates.get(template.action))) return;
            if (editing()) {
                status.setText("请先完成或取消当前编辑。");
                return;
            }
            // resuming means learning is still within its deadline and this action's local entry
            // is readable.
            boolean resuming = edit && saved.containsKey(template.action)
                && learnUntil > SystemClock.elapsedRealtime();
            // counting applies only to shared runs of unsaved actions whose count is below 3 while
            // suggestions are on.
            boolean counting = edit && !resuming && unsaved(template.action)
                && suggestionCounts != null && suggestionCount(template.action) < 3;
            // The deadline is copied before cancelLearning resets learnUntil to 0, so it can still
            // be checked after authorization.
            long visibleUntil = learnUntil; cancelLearning(); renderPersonal();
            Binding scope = binding; busy(true); status.setText("正在核验本次授权…");
            // The start time and focus epoch are kept for the freshness checks after the reply.
            long number = SystemClock.elapsedRealtime(); int epoch = focusEpoch;
            try {
                api.clearSessionCookieCache();
                api.post("/api/plugins/phone/operation-skills/authorize", new JSONObject()
                    .put("schema", 1).put("device_id", scope.device).put("persona_id", scope.persona)
                    .put("generation", scope.generation).put("name", template.name)
                    .put("revision", template.revision).put("client_action", template.action.wireId),
                    (response) -> {
                        if (!showing() || binding != scope) return;
                        busy(false);
                        if (!scopeCurrent()) {
                            clearScope("账号、手机或人设已变化，请刷新技能列表。");
                            return;
                        }
                        JSONObject data = response.data;
                        // Every echoed field must match what was sent; any difference is treated
                        // as not authorized.
                        if (!response.isSuccessful() || !Boolean.TRUE.equals(data.opt("authorized"))
                            || number(data, "schema") != 1 ||
                            !template.action.wireId.equals(string(data, "client_action")) ||
                            !scope.device.equals(string(data, "device_id")) ||
                            !scope.persona.equals(string(data, "persona_id")) ||
                            scope.generation != number(data, "generation") ||
                            !template.name.equals(string(data, "name")) ||
                            template.revision != number(data, "revision")) {
                            // A 409 with skill_revision_unavailable drops only that template; any
                            // other refusal drops all templates until a refresh.
                            if (response.status == 409 && "skill_revision_unavailable"
                                .equals(string(data, "code"))) {
                                templates.remove(template.action);
                            } else {
                                templates.clear();
                            }
                            renderShared();
                            renderPersonal();
                            status.setText("本次未获授权。技能或连接可能已变化，请刷新后重试。");
                            return;
                        }
                        // The grant only counts if the page kept focus and answered within 15 seconds.
                        if (!inFront() || epoch != focusEpoch ||
                            SystemClock.elapsedRealtime() - number > 15_000) {
                            status.setText("页面、连接或授权已变化，未打开设置。请重新点击。");
                            return;
                        }
                        try {
                            template.action.open(page.c);
                            // A draft is made only if the open happens before the learning
                            // deadline that was captured.
                            if (resuming && SystemClock.elapsedRealtime() <= visibleUntil) {
                                draft = template;
                                status.setText("已生成本机草稿。返回后可修改名称，确认才保存。");
                                renderPersonal();
                                scrollToPersonal();
                            } else {
                                status.setText("已请求打开" + template.action.label + "，未修改任何设置。");
                                // Counting waits until after a successful open, so failed opens
                                // never count.
                                if (counting) updateSuggestions(scope, template.action, false);
                            }
                        } catch (RuntimeException e) {
                            status.setText("本机无法打开" + template.action.label + "，请从系统设置进入。");
                        }
                    });
            } catch (Exception e) {
                busy(false); status.setText("授权未完成，未打开设置。");
            }
        }

        /**
         * The built-in actions a template can name. wireId is the id used on the wire, intent is
         * the settings intent action, and label is the display text.
         */
        enum Action {
            WLAN("android.open_wifi_settings.v1", Settings.ACTION_WIFI_SETTINGS, "WLAN 设置"),
            SOUND("android.open_sound_settings.v1", Settings.ACTION_SOUND_SETTINGS, "声音设置");

            final String wireId; final String intent; final String label;
            Action(String wireId, String intent, String label) {
                this.wireId = wireId; this.intent = intent; this.label = label;
            }

            /**
             * Returns null for an unknown id, and Template.valid then rejects the template.
             */
            static Action from(String wireId) {
                for (Action action : values()) if (action.wireId.equals(wireId)) return action;
                return null;
            }

            /**
             * Starts the first matching activity that is a system app and exported, addressed
             * explicitly by class. If none qualify it throws ActivityNotFoundException.
             */
            void open(Context context) {
                Intent intent = new Intent(this.intent);
                PackageManager manager = context.getPackageManager();
                for (ResolveInfo resolve : manager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY)) {
                    ActivityInfo activity = resolve.activityInfo;
                    if (activity != null && activity.exported) {
                        context.startActivity(intent.setClassName(activity.packageName,
                            activity.name));
                        return;
                    }
                }
                throw new ActivityNotFoundException();
            }
        }
        static final class Template {
            final String name, title, summary; final long revision; final Action action;
            /**
             * Fields of the wrong type become "" or 0, and an unknown client_action leaves action
             * null.
             */
            Template(JSONObject data) {
                name = string(data, "name"); title = string(data, "title");
                summary = string(data, "summary"); revision = number(data, "revision");
                action = Action.from(string(data, "client_action"));
            }
            /**
             * The name must be a lowercase hyphenated slug of at most 100 characters; "open-wifi"
             * passes and "Open_WiFi" fails. The title must have 1–80 code points, the summary at
             * most 240, and the revision must be 1 to 1 000 000.
             */
            boolean validMetadata() {
                return name.length() <= 100 && name.matches("[a-z0-9]+(-[a-z0-9]+)*") &&
                    !title.isEmpty() && title.codePointCount(0, title.length()) <= 80 &&
                    summary.codePointCount(0, summary.length()) <= 240 &&
                    revision >= 1 && revision <= 1_000_000L;
            }
            /**
             * Catalog entries also need a known action; library listings check only the metadata.
             */
            boolean valid() { return action != null && validMetadata(); }
            /**
             * Identity is action, name and revision; titles and summaries may differ.
             */
            boolean matches(Template other) {
                return other != null && action == other.action &&
                    name.equals(other.name) && revision == other.revision;
            }
            String privateCopy(String title) throws JSONException {
                return new JSONObject().put("name", name).put("revision", revision)
                    .put("client_action", action.wireId).put("title", title).toString();
            }
        }
    }
    /**
     * Paged, searchable view of the shared skill library. It is bound to the owner's scope at
     * creation, and any scope change closes it and clears the owner.
     */
    static final class SharedSkillsPage {
        /**
         * 10 entries per page, and pages above 100 001 are never requested.
         */
        static final int PAGE_SIZE = 10; static final int MAX_PAGE = 100_001;
        /**
         * The owner binding at creation; every reply must echo exactly this binding.
         */
        final OperationSkillsPage owner; final OperationSkillsPage.Binding scope;
        final Glass.Surface page; final EditText search; final TextView caption;
        final LinearLayout results; final TextView previous, next, pageNumber;
        /**
         * requestSerial grows with each browse, so only the latest page reply is applied.
         */
        String query = ""; int currentPage = 1, requestSerial; boolean loading, hasNext;

        SharedSkillsPage(OperationSkillsPage owner) {
            this.owner = owner; scope = owner.binding;
            page = new Glass.Surface(owner.page.c, "共享技能库", "贡献");
            page.right.setContentDescription("贡献设置与投稿");
            // The contribution form opens only while the scope holds and no consent save is
            // running.
            page.right.setOnClickListener(v -> {
                if (active(page) && !owner.shareUpdating) new Contribution();
            });

            LinearLayout bar = new LinearLayout(page.c); bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(dp(page.c, 16), 0, dp(page.c, 16), dp(page.c, 8));
            search = input(page.c, "搜索名称、标题或简介", 80, false);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Only the keyboard's search action triggers a search; other editor actions are left
            // to the system.
            search.setOnEditorActionListener((v, action, event) -> {
                if (action != EditorInfo.IME_ACTION_SEARCH) return false;
                searchNow(); return true;
            });
            bar.addView(search, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams searchButton = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            searchButton.leftMargin = dp(page.c, 8);
            bar.addView(control(page.c, "搜索", this::searchNow), searchButton);
            // The search bar is placed at index 1 of the root, between the header and the scroll
            // area, so it stays visible while scrolling.
            page.root.addView(bar, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

            caption = paragraph(page.body, ""); caption.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
            Glass.gap(page.body, 8); results = Glass.column(page.c);
            page.body.addView(results);

            LinearLayout pager = new LinearLayout(page.c);
            pager.setGravity(Gravity.CENTER_VERTICAL); pager.setPadding(
                dp(page.c, 16), dp(page.c, 4), dp(page.c, 16),
                dp(page.c, 10));
            previous = control(page.c, "上一页", () -> {
                // Paging ignores taps while loading and at either end.
                if (!loading && currentPage > 1) browse(query, currentPage - 1);
            });
            next = control(page.c, "下一页", () -> {
                if (!loading && hasNext) browse(query, currentPage + 1);
            });
            pageNumber = Glass.text(page.c, "第 1 页", 13, Glass.ink());
            pageNumber.setGravity(Gravity.CENTER);
            pager.addView(previous, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            pager.addView(pageNumber, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            pager.addView(next, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            page.root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            // The root takes focus, so the search field does not open the keyboard on start.
            keepKeyboardClosed(page);
            watch(page);
            // The first page is loaded after layout with an empty query.
            page.root.post(() -> browse("", 1));
        }

        /**
         * Each time the surface regains focus, active() re-checks the scope and closes everything
         * if it has changed.
         */
        void watch(Glass.Surface current) {
            current.root.getViewTreeObserver().addOnWindowFocusChangeListener((focused) -> {
                if (focused) active(current);
            });
        }

        /**
         * True while both this page and current are showing and the owner's scope is unchanged.
         * Otherwise it dismisses current and this page and clears the owner if it still holds this
         * binding.
         */
        boolean active(Glass.Surface current) {
            if (!current.dialog.isShowing() || !current.root.isAttachedToWindow()) return false;
            if (page.dialog.isShowing() && owner.showing() && owner.binding == scope &&
                owner.scopeCurrent()) return true;
            current.dialog.dismiss(); page.dialog.dismiss();
            if (owner.showing() && owner.binding == scope) {
                owner.clearScope("账号、手机或人设已变化，请刷新技能列表。");
            }
            return false;
        }

        /**
         * Every library call clears the cookie cache first and uses the operation-skills path
         * prefix.
         */
        void post(String endpoint, JSONObject body, NativeApiClient.JsonCallback callback) {
            owner.api.clearSessionCookieCache();
            owner.api.post("/api/plugins/phone/operation-skills/" + endpoint, body, callback);
        }

        /**
         * A reply belongs here only if it has schema 1 and exactly the captured binding.
         */
        boolean sameScope(JSONObject source) {
            return OperationSkillsPage.number(source, "schema") == 1
                && scope.matches(source.optJSONObject("binding"));
        }

        void searchNow() {
            if (!active(page)) return;
            InputMethodManager input = (InputMethodManager)page.c.getSystemService(
                Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden and focus moved to the root before the search starts.
            if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
            page.root.requestFocus(); browse(search.getText().toString().trim(), 1);
        }

        void updatePager() {
            available(previous, !loading && currentPage > 1);
            available(next, !loading && hasNext);
            pageNumber.setText("第 " + currentPage + " 页");
        }

        /**
         * Loads one page for value. Results are cleared and the view scrolled to the top first;
         * the reply must echo the scope, page size 10 and the requested page.
         */
        void browse(String value, int target) {
            if (target < 1 || target > MAX_PAGE || !active(page)) return;
            int requestId = ++requestSerial; query = value; currentPage = target;
            loading = true; hasNext = false; results.removeAllViews(); updatePager();
            caption.setText("正在读取共享技能…");
            if (page.body.getParent() instanceof ScrollView) {
                ((ScrollView)page.body.getParent()).scrollTo(0, 0);
            }
            try {
                post("library", new JSONObject().put("schema", 1)
                    .put("q", value).put("page", target), proxy -> {
                    if (requestId != requestSerial || !active(page)) return;
                    loading = false;
                    if (!proxy.isSuccessful()) {
                        // 404 means the library is not offered, so contributing is disabled too.
                        if (proxy.status == 404) {
                            caption.setText("当前服务未开放共享技能库，本机技能仍可使用。");
                            available(page.right, false); updatePager();
                        } else browseError(proxy.status == 400 ? "关键词无效，请修改后再搜索。" :
                            "读取共享技能失败，请重试。", value, target);
                        return;
                    }
                    JSONArray data = proxy.data.optJSONArray("skills");
                    Object flag = proxy.data.opt("has_next");
                    if (!sameScope(proxy.data)
                        || OperationSkillsPage.number(proxy.data, "page_size") != PAGE_SIZE
                        || OperationSkillsPage.number(proxy.data, "page") != target
                        || !(flag instanceof Boolean) ||
                        data == null || data.length() > PAGE_SIZE) {
                        browseError("技能目录已经变化，请返回刷新后重试。", value, target);
                        return;
                    }
                    // Next stays off on the last allowed page, even if the server reports more.
                    hasNext = Boolean.TRUE.equals(flag) && target < MAX_PAGE; updatePager();
                    available(page.right, true); renderPage(data, target, value);
                });
            } catch (Exception e) {
                loading = false; browseError("读取共享技能失败，请重试。", value, target);
            }
        }

        /**
         * Shows the message, empties the results and adds a retry row that repeats the same query
         * and page.
         */
        void browseError(String message, String value, int target) {
            caption.setText(message); results.removeAllViews(); updatePager();
            new Glass.Row(Glass.group(results), "重试本页", "", "", Glass.CYAN,
                () -> browse(value, target));
        }

        /**
         * Only entries with valid metadata are shown; entries with unknown actions still appear as
         * reference items.
         */
        void renderPage(JSONArray array, int target, String value) {
            if (array.length() == 0) {
                // The empty text depends on the case: beyond page 1, no query, or a query with no
                // match.
                caption.setText(target > 1 ? "此页已没有技能，可以返回上一页。" :
                    value.isEmpty() ? "暂未发布共享技能。" : "未找到匹配技能，换个关键词试试。");
                return;
            }
            ArrayList<OperationSkillsPage.Template> skills = new ArrayList<>(PAGE_SIZE);
            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.optJSONObject(i); if (data == null) continue;
                OperationSkillsPage.Template skill = new OperationSkillsPage.Template(data);
                if (skill.validMetadata()) skills.add(skill);
            }
            caption.setText(skills.isEmpty() ? "本页没有此版本可查看的技能。" :
                "本页 " + skills.size() + " 条 · 仅显示已审核技能");
            if (skills.isEmpty()) return;
            LinearLayout group = Glass.group(results);
            for (OperationSkillsPage.Template skill : skills) {
                boolean executable = executable(skill);
                new Glass.Row(group, skill.title,
                    skill.summary.isEmpty() ? "点开查看技能详情" : skill.summary,
                    executable ? "可运行" : "参考", executable ? -9_444_428 : Glass.VIOLET,
                    () -> detail(skill), "技能");
            }
        }

        /**
         * Runnable only when the skill's action is known and matches the owner's current template.
         */
        boolean executable(OperationSkillsPage.Template skill) {
            return skill.action != null && skill.matches(owner.templates.get(skill.action));
        }

        /**
         * Opens a detail surface for one listed skill. The detail must equal the listed name,
         * revision and action, with steps up to 8000 and compatibility up to 240 code points, or a
         * version-changed message is shown.
         */
        void detail(final OperationSkillsPage.Template template) {
            if (!active(page)) { return; }
            final Glass.Surface surface = new Glass.Surface(page.c, "技能详情", "");
            watch(surface);
            final TextView status = paragraph(surface.body, "正在读取技能详情…");
            try {
                post("library-detail", new JSONObject().put("schema", 1).put("name", template.name)
                        .put("revision", template.revision), response -> {
                    if (!active(surface)) { return; }
                    final JSONObject value = response.data.optJSONObject("skill");
                    if (!response.isSuccessful() || !sameScope(response.data) || value == null) {
                        status.setText(response.status == 404 ? "该技能已更新或停用，请返回后重新搜索。" : "读取技能详情失败，请返回重试。");
                        return;
                    }
                    final OperationSkillsPage.Template detail = new OperationSkillsPage.Template(value);
                    final String steps = OperationSkillsPage.string(value, "steps");
                    final String compatibility = OperationSkillsPage.string(value, "compatibility");
                    // The detail must match the listed skill exactly and stay within the size limits.
                    if (!detail.validMetadata() || !template.name.equals(detail.name) || template.revision != detail.revision
                            || template.action != detail.action
                            || steps.codePointCount(0, steps.length()) > 8_000
                            || compatibility.codePointCount(0, compatibility.length()) > 240) {
                        status.setText("技能版本已变化，请返回后重新搜索。");
                        return;
                    }
                    surface.body.removeAllViews();
                    final LinearLayout hero = Glass.hero(surface.body);
                    Glass.heroTitle(hero, detail.title, "技能");
                    if (!detail.summary.isEmpty()) { paragraph(hero, detail.summary); }
                    Glass.section(surface.body, "适用范围", "");
                    paragraph(surface.body, compatibility);
                    final boolean executable = executable(detail);
                    Glass.section(surface.body, "操作说明", executable ? "内置动作" : "仅供参考");
                    // Steps can be selected so the user can copy the instructions.
                    paragraph(surface.body, steps).setTextIsSelectable(true);
                    if (executable) {
                        // The go button closes both surfaces and scrolls the owner to its shared
                        // cards; running there still needs its own authorization.
                        Glass.button(surface.body, "前往使用", false, () -> {
                            if (!active(surface) || !executable(detail)) { return; }
                            surface.dialog.dismiss();
                            page.dialog.dismiss();
                            owner.status.setText("点按「打开 " + detail.action.label + "」运行，仍需本次授权。");
                            owner.cards.post(() -> {
                                if (owner.binding != scope || !owner.showing()
                                        || !(owner.page.body.getParent() instanceof ScrollView)) { return; }
                                ((ScrollView) owner.page.body.getParent())
                                        .smoothScrollTo(0, owner.cards.getTop());
                            });
                        });
                    } else {
                        paragraph(surface.body, "此说明只供阅读，不会自动操作手机。");
                    }
                });
            } catch (Exception ignored) { status.setText("读取技能详情失败，请返回重试。"); }
        }

        /**
         * Makes the root focusable in touch mode and gives it focus, so no text field starts
         * focused and the keyboard stays closed.
         */
        static void keepKeyboardClosed(final Glass.Surface surface) {
            surface.root.setFocusableInTouchMode(true);
            surface.root.requestFocus();
        }

        /**
         * Paragraph-style text added to body; the caller gets the view back to update it later.
         */
        static TextView paragraph(final LinearLayout body, final String value) {
            final Context context = body.getContext();
            final TextView text = Glass.text(context, value, 14, Glass.ink());
            text.setLineSpacing(dp(context, 4), 1f);
            text.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 5));
            body.addView(text); return text;
        }

        /**
         * Field for the library forms: length filter, no saved state, no autofill; multiline
         * fields get at least four lines anchored at the top.
         */
        static EditText input(final Context context, final String hint, final int maximum, final boolean multiline) {
            final EditText value = new EditText(context);
            value.setSingleLine(!multiline);
            value.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
            value.setTextSize(14f); value.setTextColor(Glass.ink()); value.setHintTextColor(Glass.muted());
            value.setHint(hint); value.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) });
            value.setSaveEnabled(false); value.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            value.setMinHeight(dp(context, 48));
            value.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
            value.setBackground(Glass.shape(context, panel(), 12, Glass.alpha(Glass.CYAN, .3f)));
            if (multiline) { value.setMinLines(4); value.setGravity(Gravity.TOP | Gravity.START); }
            return value;
        }

        /**
         * Text view used as a button, with a ripple, a 48 dp minimum height and haptic feedback on
         * click.
         */
        static TextView control(final Context context, final String label, final Runnable action) {
            final TextView button = Glass.text(context, label, 14, Glass.ink());
            button.setGravity(Gravity.CENTER); button.setTypeface(null, Typeface.BOLD);
            button.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
            button.setMinHeight(dp(context, 48));
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(Glass.alpha(Glass.CYAN, .25f)),
                    Glass.shape(context, Glass.alpha(Glass.CYAN, .10f), 14, Glass.alpha(Glass.CYAN, .28f)), null));
            button.setFocusable(true); button.setOnClickListener(view -> {
                view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                action.run();
            });
            return button;
        }

        /**
         * Disabled controls are also drawn at half opacity.
         */
        static void available(final View view, final boolean available) {
            view.setEnabled(available); view.setAlpha(available ? 1f : .5f);
        }
        /**
         * Form for the auto-recommend consent and for submitting a written guide. Both actions
         * lock each other and the owner through shareUpdating and sending.
         */
        final class Contribution {
            final Glass.Surface form;

            final Switch share;

            final TextView shareNotice;

            final EditText title;

            final EditText summary;

            final EditText compat;

            final EditText steps;

            final CheckBox confirmation;

            final TextView submitNotice;

            final TextView submit;

            // Set while the switch is changed from code, so its listener ignores the change.
            boolean syncingSwitch;

            /**
             * True while a submission is pending; the inputs and buttons are locked meanwhile.
             */
            boolean sending;

            Contribution() {
                form = new Glass.Surface(page.c, "贡献共享技能", "");
                final LinearLayout hero = Glass.hero(form.body);
                Glass.heroTitle(hero, "自动推荐", "技能");
                share = new Switch(form.c);
                share.setText("自动推荐已审核的固定动作"); share.setTextColor(Glass.ink());
                share.setMinHeight(dp(form.c, 48)); share.setChecked(owner.autoRecommend);
                hero.addView(share);
                shareNotice = paragraph(hero, "只在首次保存固定动作的学习草稿时发送模板标识，不上传私人名称、聊天、画面或操作记录。");
                // The listener puts the switch straight back to the owner's stored value. It
                // changes only after saveConsent hears from the server, and turning on first needs
                // the confirm dialog.
                share.setOnCheckedChangeListener((view, checked) -> {
                    if (syncingSwitch) { return; }
                    syncShareSwitch();
                    if (!active(form) || owner.shareUpdating) { return; }
                    if (checked) {
                        confirm(form.c).setTitle("开启自动推荐？")
                                .setMessage("首次保存已审核固定动作的学习草稿时，将向管理员发送该动作的推荐。不会上传个人技能的名称或内容。可随时关闭，已发送的推荐不会被撤回。")
                                .setNegativeButton("取消", null).setPositiveButton("确认开启",
                                        (dialog, which) -> saveConsent(true)).show();
                    } else { saveConsent(false); }
                });
                Glass.section(form.body, "投稿通用技能", "审核后公开");
                paragraph(form.body, "请手动编写通用说明，不要填写个人账号、密码、聊天内容或私有链接。投稿不会自动执行。");
                // Length caps: title 80, summary 240, compatibility 240, steps 2400 characters.
                title = field("技能名称", 80, false);
                summary = field("简短简介", 240, false);
                compat = field("适用设备或系统版本", 240, false);
                steps = field("操作步骤（通用说明）", 2_400, true);
                confirmation = new CheckBox(form.c);
                confirmation.setText("我已脱敏，确认提交给管理员审核");
                confirmation.setTextColor(Glass.ink());
                confirmation.setMinimumHeight(dp(form.c, 48)); form.body.addView(confirmation);
                submitNotice = paragraph(form.body, "");
                submitNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                submit = Glass.button(form.body, "提交审核", false, this::sendGuide);
                keepKeyboardClosed(form);
                watch(form);
            }

            EditText field(final String hint, final int maximum, final boolean multiline) {
                final EditText value = input(form.c, hint, maximum, multiline);
                Glass.gap(form.body, 8); form.body.addView(value); return value;
            }

            void syncShareSwitch() {
                syncingSwitch = true; share.setChecked(owner.autoRecommend);
                syncingSwitch = false;
            }

            void updateControls() {
                // Both the switch and the submit button are locked while a consent save or a
                // submission is pending.
                available(share, !owner.shareUpdating && !sending); available(submit, !owner.shareUpdating && !sending);
            }

            /**
             * Saves the consent for this binding. The owner's refresh is locked while saving. An
             * unconfirmed result pauses recommendations for the owner until a confirmed save
             * succeeds.
             */
            void saveConsent(final boolean enabled) {
                if (!active(form) || owner.shareUpdating || sending) { return; }
                owner.shareUpdating = true; owner.updateRefresh(); updateControls();
                shareNotice.setText("正在保存推荐设置…");
                try {
                    post("share-consent", scope.request().put("enabled", enabled), response -> {
                        // A reply that arrives after the owner closed or changed binding is
                        // dropped, and shareUpdating is not reset for the old binding.
                        if (!owner.showing() || owner.binding != scope) { return; }
                        owner.shareUpdating = false; owner.updateRefresh();
                        if (!owner.scopeCurrent()) {
                            if (!active(form) && owner.binding == scope) {
                                owner.clearScope("账号、手机或人设已变化，请刷新技能列表。");
                            }
                            return;
                        }
                        // Saved only with a success status, schema 1 and an echoed auto_share
                        // equal to the requested value.
                        boolean saved = response.isSuccessful() && OperationSkillsPage.number(response.data, "schema") == 1L
                                && Boolean.valueOf(enabled).equals(response.data.opt("auto_share"));
                        owner.recommendationPaused = !saved;
                        if (saved) { owner.autoRecommend = enabled; }
                        if (!active(form)) { return; }
                        syncShareSwitch(); updateControls();
                        shareNotice.setText(saved ? enabled ? "已开启；仅推荐已审核的固定动作。" : "已关闭，不会发送新推荐。"
                                : "未能确认设置是否保存，已暂停本页的自动推荐。请重试，或返回刷新。");
                    });
                } catch (Exception ignored) {
                    owner.shareUpdating = false; owner.recommendationPaused = true; owner.updateRefresh();
                    syncShareSwitch(); updateControls();
                    shareNotice.setText("保存失败，已暂停本页的自动推荐，请重试。");
                }
            }

            /**
             * Submits a written guide. All four fields and the checkbox are required, and only a
             * 202 reply with accepted true counts as submitted, after which the form is cleared.
             */
            void sendGuide() {
                if (!active(form) || sending || owner.shareUpdating) { return; }
                final String name = title.getText().toString().trim();
                final String intro = summary.getText().toString().trim();
                final String text = steps.getText().toString().trim();
                final String applies = compat.getText().toString().trim();
                if (name.isEmpty() || intro.isEmpty() || text.isEmpty() || applies.isEmpty()) {
                    submitNotice.setText("请填写名称、简介、适用范围和操作步骤。"); return;
                }
                if (!confirmation.isChecked()) { submitNotice.setText("请确认说明已脱敏，再提交审核。"); return; }
                sending = true; updateControls(); setFormEnabled(false); submitNotice.setText("正在提交…");
                try {
                    post("library-submit", scope.request().put("title", name).put("summary", intro)
                            .put("steps", text).put("compatibility", applies).put("confirmed", true), response -> {
                        if (!active(form)) { return; }
                        sending = false; updateControls(); setFormEnabled(true);
                        if (response.status == 202 && Boolean.TRUE.equals(response.data.opt("accepted"))) {
                            for (EditText value : new EditText[] { title, summary, steps, compat }) {
                                value.setText("");
                            }
                            confirmation.setChecked(false);
                            submitNotice.setText("已提交，管理员审核并公开后，其他用户才能查看。");
                        } else {
                            submitNotice.setText(response.message("投稿未完成，请重试。"));
                        }
                    });
                } catch (Exception ignored) {
                    sending = false; updateControls(); setFormEnabled(true);
                    submitNotice.setText("投稿未完成，请重试。");
                }
            }

            /**
             * Locks or unlocks the inputs and checkbox; the submit button is handled by
             * updateControls.
             */
            void setFormEnabled(final boolean enabled) {
                for (View value : new View[] { title, summary, steps, compat, confirmation }) {
                    value.setEnabled(enabled);
                }
            }
        }
    }
    /**
     * Shared styling. Colors come from the host theme, and every builder adds its view to the
     * given parent.
     */
    static final class Glass {
        static final int MINT = 0xff6fe3b4, AMBER = 0xffffc46b, RED = 0xffff7a8a;
        /**
         * Not final, because sync() derives them from the current accent each time a surface or
         * panel is built.
         */
        static int CYAN = 0xff5ee7ff, BLUE = 0xff6fa8ff,
                PINK = 0xffff65ba, VIOLET = 0xffa78bfa;

        static int mix(int a, int b, float t) {
            // Mixes per channel with t clamped to [0,1]; the result is opaque. For example,
            // mix(0xff000000, 0xffffffff, .5f) gives rgb(128,128,128), since 127.5 rounds up.
            t = Math.max(0, Math.min(1, t)); return Color.rgb(Math.round(Color.red(a) * (1 - t) + Color.red(b) * t),
                    Math.round(Color.green(a) * (1 - t) + Color.green(b) * t),
                    Math.round(Color.blue(a) * (1 - t) + Color.blue(b) * t)); }
        /**
         * BLUE, PINK and VIOLET are blends of the new CYAN with their fixed base colors, so they
         * follow the host accent.
         */
        static void sync() { CYAN = accent(); BLUE = mix(CYAN, 0xff6fa8ff, .45f);
            PINK = mix(CYAN, 0xffff65ba, .45f); VIOLET = mix(CYAN, 0xffa78bfa, .5f); }
        /**
         * Replaces the alpha byte; for example, f=.16 gives round(40.8)=41, so alpha is 0x29.
         */
        static int alpha(int c, float f) { return (Math.round(f * 255) << 24) | (c & 0xffffff); }
        static int ink() { return light() ? textColor() : 0xffeef4f8; }
        static int muted() { return light() ? 0xff657586 : 0xff71808f; }
        static int bg() { return background(); }
        // 浅色模式下按 0.46 调暗颜色，深色模式原样返回。
        static int tint(int c) { return light() ? Color.rgb((int) (Color.red(c) * .46),(int) (Color.green(c) * .46),(int) (Color.blue(c) * .46)) : c; }

        static GradientDrawable shape(Context ctx, int fill, int radiusDp, int strokeColor) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(fill); d.setCornerRadius(dp(ctx, radiusDp));
            // A stroke color of 0 means no outline.
            if (strokeColor != 0) d.setStroke(dp(ctx, 1), strokeColor); return d;
        }

        static TextView text(Context ctx, String value, int sp, int color) {
            TextView v = new TextView(ctx); v.setText(value); v.setTextSize(sp); v.setTextColor(color);
            // Font padding is off, so text height matches the line metrics and the padding values
            // are exact.
            v.setIncludeFontPadding(false); return v;
        }

        static LinearLayout column(Context ctx) { LinearLayout v = new LinearLayout(ctx); v.setOrientation(LinearLayout.VERTICAL); return v; }
        /**
         * A 1-pixel-wide empty view of height h dp, used only as vertical space.
         */
        static void gap(LinearLayout p, int h) { p.addView(new View(p.getContext()), new LinearLayout.LayoutParams(1, dp(p.getContext(), h))); }

        static void section(LinearLayout p, String title, String meta) {
            Context ctx = p.getContext(); LinearLayout row = new LinearLayout(ctx); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(ctx, 3), dp(ctx, 18), dp(ctx, 3), dp(ctx, 8));
            // The title takes the remaining width and the meta text sits at the right.
            TextView t = text(ctx, title, 10, muted()); t.setLetterSpacing(.16f); row.addView(t, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            row.addView(text(ctx, meta, 10, muted())); p.addView(row);
        }

        static LinearLayout group(LinearLayout parent) {
            Context ctx = parent.getContext(); LinearLayout g = column(ctx);
            // 深色模式为面板色的纵向渐变，浅色模式为纯面板色。
            GradientDrawable groupBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, light() ? new int[]{panel(), panel()} : new int[]{mix(panel(),0xffffffff,.045f),mix(panel(),background(),.28f)});
            groupBg.setCornerRadius(dp(ctx, 20));
            // The stroke is 1 raw pixel, not 1 dp.
            groupBg.setStroke(1, light() ? 0x14000000 : 0x14ffffff);
            g.setBackground(groupBg);
            // Clipping to the outline keeps child ripples and dividers inside the rounded corners.
            g.setClipToOutline(true); parent.addView(g, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return g;
        }

        static LinearLayout hero(LinearLayout parent) {
            Context ctx = parent.getContext(); LinearLayout h = column(ctx); h.setPadding(dp(ctx,16),dp(ctx,16),dp(ctx,16),dp(ctx,16));
            // Dark mode uses a three-stop diagonal gradient tinted by CYAN and VIOLET; light mode
            // uses two plain stops.
            GradientDrawable hero = new GradientDrawable(GradientDrawable.Orientation.TR_BL, light() ? new int[]{panel(), background()} : new int[]{mix(panel(),CYAN,.14f),panel(),mix(background(),VIOLET,.10f)});
            hero.setCornerRadius(dp(ctx,20)); hero.setStroke(dp(ctx,1),light() ? 0x26000000 : alpha(CYAN,.22f));
            h.setBackground(hero); parent.addView(h, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return h;
        }

        static void note(LinearLayout parent, String value) {
            // Notes are cut to two lines with an ellipsis, and a tap shows the full text in a
            // dialog.
            Context ctx = parent.getContext(); TextView t = text(ctx, value, 11, muted()); t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END); t.setOnClickListener(v -> confirm(ctx).setTitle("说明").setMessage(value).setPositiveButton("知道了", null).show()); t.setLineSpacing(dp(ctx,3),1);
            t.setPadding(dp(ctx,3),dp(ctx,12),dp(ctx,3),dp(ctx,6)); parent.addView(t);
        }

        static void heroTitle(LinearLayout hero, String title, String icon) {
            Context ctx = hero.getContext(); LinearLayout row = new LinearLayout(ctx); row.setGravity(Gravity.CENTER_VERTICAL);
            // The icon is chosen by keyword through PhoneIcon and tinted for the theme.
            ImageView mark = new ImageView(ctx); mark.setImageDrawable(icon(icon, tint(CYAN))); mark.setPadding(dp(ctx,9),dp(ctx,9),dp(ctx,9),dp(ctx,9));
            mark.setBackground(shape(ctx, alpha(CYAN,.10f), 12, alpha(CYAN,.22f))); row.addView(mark, new LinearLayout.LayoutParams(dp(ctx,40),dp(ctx,40)));
            TextView t = text(ctx, title, 16, ink()); t.setTypeface(null, Typeface.BOLD); t.setMaxLines(2); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); p.leftMargin = dp(ctx,12); row.addView(t,p); hero.addView(row);
        }

        static TextView pill(Context ctx, String value, int color) {
            TextView v = text(ctx, value, 10, tint(color)); v.setGravity(Gravity.CENTER); v.setPadding(dp(ctx,7),dp(ctx,3),dp(ctx,7),dp(ctx,3)); v.setTypeface(null, Typeface.BOLD);
            // The background and outline reuse color's RGB with fixed alphas; light mode uses a
            // lighter fill alpha.
            int base=color&0xffffff; v.setBackground(shape(ctx, (light()?0x14000000:0x18000000)|base, 20, 0x25000000|base)); return v;
        }

        static TextView button(LinearLayout parent, String label, boolean danger, Runnable action) {
            Context ctx = parent.getContext(); TextView v = text(ctx, label, 14, danger ? tint(RED) : 0xff041a1f); v.setGravity(Gravity.CENTER);
            v.setTypeface(null, Typeface.BOLD); v.setMinHeight(dp(ctx,44)); v.setPadding(dp(ctx,12),dp(ctx,10),dp(ctx,12),dp(ctx,10));
            // Danger buttons get a red outline; others a CYAN-to-VIOLET gradient. The 999 dp
            // radius rounds the ends fully.
            GradientDrawable background = danger ? shape(ctx, 0x10ff7a8a, 24, 0x40ff7a8a) : new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{CYAN,VIOLET}); background.setCornerRadius(dp(ctx,999)); v.setBackground(background);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin=dp(ctx,12); parent.addView(v,p);
            v.setOnClickListener(x -> { x.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); action.run(); }); return v;
        }

        /**
         * Full-screen dialog page with a header (close icon, title, right pill) and a scrolling
         * body. It is shown and tracked inside the constructor, so callers add content to body
         * after it is already visible.
         */
        static final class Surface {
            final Context c; final Dialog dialog; final LinearLayout root, header, body; final TextView right;
            Surface(Context raw, String title, String tag) {
                // sync() runs first so every color on this page uses the current accent.
                sync(); c = themed(raw);
                dialog = new Dialog(c, light() ? android.R.style.Theme_DeviceDefault_Light_NoActionBar : android.R.style.Theme_DeviceDefault_NoActionBar); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The raw context is tracked, so the owner activity is found even through wrapper
                // contexts.
                trackPage(dialog, raw);
                root = column(c); root.setBackgroundColor(bg());
                header = new LinearLayout(c); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(c,16),0,dp(c,16),0);
                TextView back = text(c,"",18,ink()); back.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                // 仅图标的返回按钮。
                ImageView closeBtn = new ImageView(c); closeBtn.setImageDrawable(icon("返回", ink()));
                // Header controls keep a 38 dp square touch area with a faint pill background.
                closeBtn.setPadding(dp(c,10),dp(c,10),dp(c,10),dp(c,10));
                closeBtn.setBackground(shape(c, light() ? 0x08000000 : 0x08ffffff, 24, light() ? 0x12000000 : 0x14ffffff));
                closeBtn.setContentDescription("返回");
                closeBtn.setOnClickListener(f -> dialog.dismiss());
                header.addView(closeBtn, new LinearLayout.LayoutParams(dp(c,38), dp(c,38)));
                TextView head = text(c, title, 17, ink()); head.setTypeface(null,Typeface.BOLD); head.setGravity(Gravity.CENTER); header.addView(head,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                // An empty tag hides the pill with INVISIBLE, which keeps its space so the title
                // stays centered; pages that need the pill make it visible later.
                right = pill(c,tag,CYAN); right.setMinWidth(dp(c,38)); if(tag.isEmpty()) right.setVisibility(View.INVISIBLE); header.addView(right); root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(c,56)));
                ScrollView scroll = new ScrollView(c); scroll.setFillViewport(true); scroll.setClipToPadding(false);
                body = column(c); body.setPadding(dp(c,16),dp(c,8),dp(c,16),dp(c,24)); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
                // Because the window does not fit system windows, bars, cutout and keyboard insets
                // are applied as root padding, and the body shrinks when the keyboard opens.
                root.setOnApplyWindowInsetsListener((v,i) -> { Insets t=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime()); v.setPadding(t.left,t.top,t.right,t.bottom); return i; });
                // Window settings are applied after show(). -1 is MATCH_PARENT for both sizes, and
                // the bars take the page background.
                dialog.setContentView(root); dialog.show(); Window w=dialog.getWindow(); if(w!=null){w.setDecorFitsSystemWindows(false); w.setLayout(-1,-1); w.setBackgroundDrawable(new ColorDrawable(bg())); w.setStatusBarColor(bg()); w.setNavigationBarColor(bg()); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); w.getDecorView().setSystemUiVisibility(light()?0x2010:0); root.requestApplyInsets();}
            }
        }

        /**
         * List row with a tinted icon tile, a bold title, a two-line subtitle, an optional badge
         * and, when clickable, a chevron.
         */
        static final class Row extends LinearLayout {
            final FrameLayout tile; ImageView glyph; final TextView title, subtitle, badge;
            /**
             * glyphName defaults to the row title, so the icon follows the title's keywords.
             */
            Row(LinearLayout parent, String name, String state, String time, int color, Runnable action) { this(parent,name,state,time,color,action,name); }
            Row(LinearLayout parent, String name, String state, String time, int color, Runnable action, String glyphName) {
                super(parent.getContext()); Context ctx=getContext(); setGravity(Gravity.CENTER_VERTICAL); setPadding(dp(ctx,14),dp(ctx,10),dp(ctx,14),dp(ctx,10)); setMinimumHeight(dp(ctx,60));
                // A divider is added before every row except the first in its parent.
                if(parent.getChildCount()>0){View rule=new View(ctx);rule.setBackgroundColor(light() ? 0x10000000 : 0x0effffff);parent.addView(rule,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));}
                tile=new FrameLayout(ctx); int base=color&0xffffff; tile.setBackground(shape(ctx,0x18000000|base,11,0x28000000|base)); glyph=new ImageView(ctx); glyph.setImageDrawable(icon(glyphName,tint(color))); FrameLayout.LayoutParams gp=new FrameLayout.LayoutParams(dp(ctx,18),dp(ctx,18),Gravity.CENTER); tile.addView(glyph,gp); addView(tile,new LinearLayout.LayoutParams(dp(ctx,34),dp(ctx,34)));
                LinearLayout text=column(ctx); title=text(ctx,name,15,ink()); title.setTypeface(null,Typeface.BOLD); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); subtitle=text(ctx,state,12,muted()); subtitle.setMaxLines(2); subtitle.setEllipsize(TextUtils.TruncateAt.END); text.addView(title); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin=dp(ctx,4); text.addView(subtitle,sp);
                LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); tp.setMargins(dp(ctx,11),0,dp(ctx,7),0); addView(text,tp); badge=pill(ctx,time,color); badge.setVisibility(time.isEmpty()?View.GONE:View.VISIBLE); addView(badge);
                // Rows without an action get no chevron, ripple or focus and cannot be clicked.
                if(action!=null){ImageView chev=new ImageView(ctx);chev.setImageDrawable(icon("进入",muted()));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp(ctx,14),dp(ctx,14));cp.leftMargin=dp(ctx,9);addView(chev,cp);setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(CYAN,.10f)),null,shape(ctx,0xffffffff,0,0)));setOnClickListener(x->{x.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);action.run();});setFocusable(true);}
                parent.addView(this,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            /**
             * Replaces the icon with a cropped avatar, or with the name's first code point.
             * offsetByCodePoints keeps a surrogate pair such as an emoji whole; an empty name
             * shows "?".
             */
            void avatar(Drawable image, String name) { tile.removeAllViews(); tile.setClipToOutline(true); if(image!=null){ImageView face=new ImageView(getContext());face.setImageDrawable(image);face.setScaleType(ImageView.ScaleType.CENTER_CROP);tile.addView(face,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));}else{TextView letter=text(getContext(),name.isEmpty()?"?":name.substring(0,name.offsetByCodePoints(0,1)),16,ink());letter.setGravity(Gravity.CENTER);tile.addView(letter,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));} tile.setContentDescription(name+"的头像"); }
            /**
             * Updates the badge, hiding it when the value is empty, and recolors the icon tile to
             * match.
             */
            void state(String value, int color) { badge.setText(value); badge.setTextColor(tint(color)); int base=color&0xffffff; badge.setBackground(shape(getContext(),0x18000000|base,20,0x25000000|base)); badge.setVisibility(value.isEmpty()?View.GONE:View.VISIBLE); if(glyph!=null){glyph.setColorFilter(tint(color));tile.setBackground(shape(getContext(),0x18000000|base,11,0x28000000|base));} }
        }
    }

    /**
     * Adds phone task state to one chat screen. It polls persona settings and the task list every
     * 2 s while the chat is focused, keeps a NativePhoneProcessSession of entries, and mounts
     * process cards, handoff rows and a composer into the screen's views. A generation counter
     * voids async callbacks after detach or close.
     */
    static final class ChatProcess implements View.OnAttachStateChangeListener {
        final WeakReference<Object> screen; final Context c; final NativeApiClient api; final String persona, name;
        final View root; final LinearLayout messages; final ScrollView scroll;
        final NativePhoneProcessSessionArchive archive; final NativePhoneProcessSession session;
        /**
         * cards and receipts are keyed by task id; handoffRequests and ongoingTasks are rebuilt on
         * each successful poll.
         */
        final Map<String, Card> cards = new LinkedHashMap<>(); final Map<String, JSONObject> receipts = new HashMap<>(); final Map<String,JSONObject> handoffRequests=new LinkedHashMap<>(); final Map<String,JSONObject> ongoingTasks=new LinkedHashMap<>();
        /**
         * generation goes up on detach and close. Callbacks compare the value they captured and
         * stop when it differs.
         */
        int generation; boolean sendShots=true; boolean closed;
        AutoCloseable livePreview;
        /**
         * Composer and handoff state: composerTask is the selected task id, handoffPrompted holds
         * tokens already auto-opened, and handoffPopupTask is the task behind the open popup.
         */
        LinearLayout taskComposer;TextView taskTitle;TextView taskPause;TextView taskSend;String composerTask="";boolean composerBusy;final Map<String,LinearLayout> handoffRows=new LinkedHashMap<>();final Set<String> handoffPrompted=new HashSet<>();boolean handoffOpening;AlertDialog handoffPopup;String handoffPopupTask="";
        /**
         * The same int as the literal tag key read in messageKey and collectAnchors.
         */
        static final int MESSAGE_TAG = 0x7f0f7a01;
        /**
         * One runnable instance, so removeCallbacks can cancel a pending poll before a new one is
         * posted.
         */
        final Runnable tick = () -> poll();
        ChatProcess(Object chat) throws Exception {
            // Context, client, persona and views are all read by field name from the chat object;
            // a mismatch makes the constructor throw.
            screen=new WeakReference<>(chat); c=(Context)field(chat,"context"); api=(NativeApiClient)field(chat,"api");
            rememberOverlayApi(c,api); persona=(String)field(chat,"personaId"); name=(String)field(chat,"personaName");
            root=(View)field(chat,"root"); messages=(LinearLayout)field(chat,"messages"); scroll=(ScrollView)field(chat,"scroll");
            archive=new NativePhoneProcessSessionArchive(c,api,persona); session=new NativePhoneProcessSession(persona,archive);
            // Visibility and screenshot settings start from the local archive until the first poll
            // returns.
            session.setVisible(archive.visible()); sendShots=archive.screenshots();
        }
        /**
         * Only one preview is attached at a time; failures are logged and the chat works without
         * it.
         */
        void startPreview() { if(livePreview!=null) return; try { livePreview=(AutoCloseable)Class.forName("com.pelberio.mika.bridge.PhoneChatPreview").getMethod("attach", Context.class, View.class, String.class).invoke(null,c,root,persona); } catch(Exception err){ Log.w("NativePhonePages","Cannot attach live task preview",err); } }
        void stopPreview() { if(livePreview!=null){ try{livePreview.close();}catch(Exception ignored){} livePreview=null; } }
        /**
         * Mounts right away. Polling and preview start now only if the root is already attached;
         * otherwise the attach callback starts them.
         */
        void start() { mount(); root.addOnAttachStateChangeListener(this); if(root.isAttachedToWindow()) { startPreview(); root.post(tick); } }
        @Override public void onViewAttachedToWindow(View v) {
            if(closed) return;
            // Settings are re-read from the archive on reattach, before the first poll arrives.
            session.setVisible(archive.visible()); sendShots=archive.screenshots(); mount();
            startPreview(); // 重新附着时恢复实时预览。
            // Any pending tick is removed first, so reattaching never runs two poll loops.
            root.removeCallbacks(tick); root.post(tick);
        }
        @Override public void onViewDetachedFromWindow(View v) {
            // Bumping generation voids in-flight callbacks. Entries are collapsed and frame keys
            // cleared, so screenshots reload next time.
            generation++; handoffOpening=false;if(handoffPopup!=null){handoffPopup.dismiss();handoffPopup=null;} root.removeCallbacks(tick); stopPreview(); for(NativePhoneProcessSession.Entry entry:session.entries()) entry.expanded=false;
            for(Card card:cards.values()){ card.frameKey=""; card.frameStatus=""; card.shots.removeAllViews(); }
        }
        /**
         * A callback may act only if the process is open, its generation is current, the root is
         * attached and the chat object still exists.
         */
        boolean alive(int owner) { return !closed && owner==generation && root.isAttachedToWindow() && screen.get()!=null; }
        /**
         * Schedules the next poll 2000 ms later, replacing any pending one, but only for a live
         * generation.
         */
        void again(int seq) { if (alive(seq)) { root.removeCallbacks(tick); root.postDelayed(tick, 2000);
            } }
        /**
         * Skips the network while the window is unfocused or hidden but keeps rescheduling.
         * Otherwise it fetches the persona settings, then the task list.
         */
        void poll() { int seq = generation; if (!alive(seq)) return;
            if (!root.hasWindowFocus() || root.getWindowVisibility() != View.VISIBLE) { again(seq); return;
            } api.get("/api/plugins/phone/personas/" + Uri.encode(persona)
                    + "/settings", settings -> { if (!alive(seq)) return;
                // 401 or 403 hides the process and drops pending handoffs and ongoing tasks; other
                // errors keep the current state and retry.
                if (!settings.isSuccessful()) { if (settings.status == 401 || settings.status
                        == 403) { session.setVisible(false); sendShots = false;
                        handoffRequests.clear();
                        ongoingTasks.clear(); } mount(); again(seq); return;
                } boolean show = settings.data.optBoolean("show_process", true); sendShots =
                        settings.data.optBoolean("send_task_screenshots", true); archive.screenshots(sendShots);
                archive.visible(show); session.setVisible(show); mount(); api.get("/api/"
                    + "plugins/phone/tasks", response -> { if (!alive(seq)) return;
                if (!response.isSuccessful()) { if (response.status == 401
                        || response.status == 403) { handoffRequests.clear(); ongoingTasks.clear(); }
                    mount(); again(seq); return;
                } JSONArray values = response.data.optJSONArray("tasks");
                        List<NativePhoneProcessSession.Task> visible = new ArrayList<>();
                        Map<String, JSONObject> fetched = new HashMap<>(); if (values != null) {
                            // Rows are walked from the end. Only this persona's tasks with
                            // lowercase UUID-shaped ids are kept.
                            for (int i = values.length() - 1; i >= 0; i--) {
                                JSONObject row = values.optJSONObject(i);
                                if (row != null && persona.equals(row.optString("persona_id"))) {
                                    String id = row.optString("task_id"); if (!id.matches(
                    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) continue;
                                    visible.add(new NativePhoneProcessSession.Task(id, persona,
                        row.optString("status"), row.optDouble("created_at", 0)
                    ));
                                    fetched.put(id, row);
                                }
                            }
                        }
                // Ongoing means on this phone and running or paused; only these can take
                // interjections.
                ongoingTasks.clear();
                        for (Map.Entry<String, JSONObject> entry : fetched.entrySet()) { String status
                = entry.getValue().optString("status");
                            if (isCurrentPhone(c, entry.getValue().optString("device_id"))
                                && ("running".equals(status) || "paused".equals(status))) {
                                ongoingTasks.put(entry.getKey(), entry.getValue());
                            }
                        }
                handoffRequests.clear();
                        // Handoff requests include waiting tasks on any phone; the rows say which
                        // phone they are on.
                        for (Map.Entry<String, JSONObject> row : fetched.entrySet()) { if (needsHandoff(
                row.getValue().optString("status")
            )) handoffRequests.put(row.getKey(), row.getValue()); }
                        // New entries are anchored to the last message currently shown.
                        session.observe(visible, lastAnchor()); session.setVisible(show);
                        Set<String> active = new HashSet<>();
                        for (NativePhoneProcessSession.Entry entry : session.entries()) {
                            // Recovered entries are re-anchored to the message closest to their
                            // creation time.
                            if (entry.recovered) {
                                session.position(entry.id, recoveredAnchor(entry.createdAt));
                            }
                            active.add(entry.id);
                            if (fetched.containsKey(entry.id)) {
                                receipts.put(entry.id, fetched.get(entry.id));
                                session.details(entry.id, fetched.get(entry.id).optString("goal"));
                            }
                        }
                // Drop receipts for entries the session no longer holds.
                        receipts.keySet().retainAll(active);
                mount(); again(seq);
            }); }); }
        String messageKey(View view) {
            // The tag value is the message JSON the host stores on its views. When this view has
            // none, children are searched from last to first and the first non-empty key is
            // returned.
            Object value = view.getTag(2131720705);
            if (value instanceof JSONObject) {
                JSONObject message = (JSONObject) value;
                return NativePhoneProcessSession.messageIdentity(
                    message.optString("id", ""),
                    message.optString("fingerprint", ""),
                    message.optString("__conversationIndex", ""),
                    message.optString("role", ""),
                    message.optString("timestamp", ""),
                    message.optString("content", "")
                );
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    String key = messageKey(group.getChildAt(i));
                    if (!key.isEmpty()) return key;
                }
            }
            return "";
        }
        /**
         * Collects an anchor for each tagged message view with a parseable ISO offset timestamp,
         * in seconds with a millisecond fraction. Views it records are not searched further.
         */
        void collectAnchors(View view, List<NativePhoneProcessSession.MessageAnchor> anchors) {
            Object value = view.getTag(2131720705);
            if (value instanceof JSONObject) {
                try {
                    JSONObject message = (JSONObject) value;
                    double time = OffsetDateTime.parse(message.optString("timestamp")).toInstant().toEpochMilli() / 1000.0;
                    anchors.add(new NativePhoneProcessSession.MessageAnchor(
                        messageKey(view), message.optString("role"), time
                    ));
                    return;
                } catch (Exception ignored) {
                    // Unparseable timestamp: fall through to the children.
                }
            }
            if (!(view instanceof ViewGroup)) return;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectAnchors(group.getChildAt(i), anchors);
            }
        }
        /**
         * Picks a recovery anchor for a creation time from all message anchors currently shown.
         */
        String recoveredAnchor(double createdAt) {
            List<NativePhoneProcessSession.MessageAnchor> anchors = new ArrayList<>();
            collectAnchors(messages, anchors);
            return NativePhoneProcessSession.recoveryAnchor(anchors, createdAt);
        }
        /**
         * Key of the last message row that has one; "" when there is none, for example an empty
         * chat.
         */
        String lastAnchor() {
            for (int i = messages.getChildCount() - 1; i >= 0; i--) {
                String key = messageKey(messages.getChildAt(i));
                if (!key.isEmpty()) return key;
            }
            return "";
        }
        /**
         * A discarded chat reports true, so nothing gets mounted. A failing lookup reports false
         * and mounting continues.
         */
        boolean selecting() {
            Object chat = screen.get(); if (chat == null) return true;
            try {
                Class<?> owner = Class.forName("cn.ka587.xingling.NativeChatSelection");
                return (Boolean) owner.getMethod("isSelecting", Object.class).invoke(null, chat);
            } catch (Exception ignored) {
                return false;
            }
        }
        /**
         * Near the bottom means less than 56 dp of content remains below the viewport; an empty
         * scroll view counts as at the bottom.
         */
        boolean atBottom() { return scroll.getChildCount() == 0 || scroll.getChildAt(0).getHeight() - scroll.getHeight() - scroll.getScrollY() < dp(c, 56); }
        /**
         * Scrolls to the end after layout, only when the user was at the bottom and the generation
         * is still live.
         */
        void follow(boolean wasAtBottom) { if (wasAtBottom) { int seq = generation; scroll.post(() -> { if (alive(seq)) scroll.scrollTo(0, messages.getHeight()); }); } }
        void remove(Card card) { if (card.row.getParent() instanceof ViewGroup) ((ViewGroup)
                card.row.getParent()).removeView(card.row); }
        /**
         * Opens at most one handoff dialog at a time. handoffOpening is cleared when onShown runs,
         * and a dialog arriving for a dead generation is dismissed.
         */
        void openHandoff(String taskId) { if (closed || handoffOpening || (handoffPopup != null
                && handoffPopup.isShowing())) return; handoffOpening = true; handoffPopupTask = taskId;
            int seq = generation; openTaskHandoff(c, api, persona, taskId, () -> alive(seq),
                dialog -> { handoffOpening = false; if (!alive(seq)) { if (dialog != null) dialog.dismiss(); return; } handoffPopup = dialog; }); }
        String pendingToken(String taskId) {
            // The token includes the confirmation's run and request, so a new request on the
            // same task id is prompted again.
            try {
                // The token gets a new value for each new confirmation or snapshot stage, so a
                // later request on the same task prompts again.
                NativePhoneTaskInteraction.Confirmation confirm =
                    NativePhoneTaskInteraction.confirmation(c.getApplicationContext(), taskId);
                return taskId + ":" + confirm.run + ":" + confirm.request;
            } catch (IllegalStateException ignored) {
                // No pending confirmation; try the handoff snapshot.
            }
            try {
                NativePhoneTaskHandoff.Snapshot snapshot =
                    NativePhoneTaskHandoff.read(c.getApplicationContext(), taskId);
                return taskId + ":" + snapshot.run + ":" + snapshot.wait + ":"
                    + snapshot.stage;
            } catch (IllegalStateException ignored) {
                // No handoff snapshot; fall back to the listed status.
            }
            // Without local data the token is the task id plus its listed status.
            JSONObject row = handoffRequests.get(taskId);
            return taskId + ":" + (row == null ? "" : row.optString("status"));
        }
        /**
         * Syncs the handoff rows with handoffRequests, removes rows for tasks that stopped
         * waiting, and auto-opens the first request not yet prompted while the chat has focus.
         * Nothing changes while the user is selecting messages.
         */
        void mountHandoffs() { if (selecting()) return;
            Set<String> visibleTokens = new HashSet<>();
            for (String taskId : handoffRequests.keySet()) visibleTokens.add(pendingToken(taskId));
            // Tokens that no longer match a pending request are forgotten, so the prompted set
            // cannot grow forever.
            handoffPrompted.retainAll(visibleTokens);
            // The open popup closes when its task no longer waits.
            if (!handoffPopupTask.isEmpty() && !handoffRequests.containsKey(handoffPopupTask)
                && handoffPopup != null) { handoffPopup.dismiss(); handoffPopup = null; }
            Iterator<Map.Entry<String, LinearLayout>> stale = handoffRows.entrySet()
                .iterator();
            while (stale.hasNext()) { Map.Entry<String, LinearLayout> row = stale.next();
                if (!handoffRequests.containsKey(row.getKey())) {
                    if (row.getValue().getParent() == messages) messages.removeView(row.getValue());
                    stale.remove(); } }
            String firstPrompt = "";
            for (Map.Entry<String, JSONObject> entry : handoffRequests.entrySet()) {
                String taskId = entry.getKey(); JSONObject request = entry.getValue();
                LinearLayout row = handoffRows.get(taskId);
                // Each task's row is built once and reused, then restyled on every mount.
                if (row == null) { row = new LinearLayout(c); row.setOrientation(LinearLayout.VERTICAL);
                row.setTag("phone_handoff:" + taskId);
                row.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
                TextView text = label(c, "", 14); text.setTypeface(null, Typeface.BOLD);
                row.addView(text); TextView open = label(c, "查看待处理步骤  ›", 15);
                open.setTextColor(accent()); open.setMinHeight(dp(c, 48));
                open.setOnClickListener(ignored -> openHandoff(taskId)); row.addView(open);
                handoffRows.put(taskId, row); } GradientDrawable bg = new GradientDrawable();
                bg.setColor(panel()); bg.setCornerRadius(dp(c, 14)); row.setBackground(bg);
                TextView text = (TextView) row.getChildAt(0); text.setTextColor(textColor());
                text.setText("需要你处理 · "
                    + (isCurrentPhone(c, request.optString("device_id")) ? "当前手机" : request.optString("device_label", "另一台手机"))
                    + "\n" + name + "的任务正在等你处理，点击查看本次确认或接管。");
                row.getChildAt(1).setContentDescription("查看待处理步骤：" + name);
                // Rows are appended at the end of the messages if not already there.
                if (row.getParent() != messages) messages.addView(row);
                if (firstPrompt.isEmpty() && !handoffPrompted.contains(pendingToken(taskId)))
                    firstPrompt = taskId; }
            // The token is recorded before opening, so later mounts in the same state do not open
            // it again.
            if (!firstPrompt.isEmpty() && !handoffOpening && (handoffPopup == null || !handoffPopup.isShowing()) && root.hasWindowFocus()) { handoffPrompted.add(pendingToken(firstPrompt)); openHandoff(firstPrompt); } }
        /**
         * Shows a composer above the chat input while this phone has running or paused tasks. It
         * is built lazily on first need, and its labels follow the selected task's paused state.
         */
        void mountTaskComposer() {
            if (closed) return;
            // The selection drops when its task ends; with exactly one ongoing task, that task is
            // selected automatically.
            if (!ongoingTasks.containsKey(composerTask)) composerTask = ongoingTasks.size() == 1
                ? ongoingTasks.keySet().iterator().next() : "";
            LinearLayout target = taskComposer;
            if (target == null && !ongoingTasks.isEmpty()) {
                try {
                    Object chat = screen.get();
                    if (chat == null) return;
                    View input = (EditText) field(chat, "input");
                    View hierarchyChild = input;
                    // Insert the composer above the input, inside the nearest vertical container.
                    while (hierarchyChild.getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) hierarchyChild.getParent();
                        if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation()
                            == LinearLayout.VERTICAL && !(parent instanceof ScrollView)) {
                            taskComposer = new LinearLayout(c);
                            taskComposer.setOrientation(LinearLayout.HORIZONTAL);
                            taskComposer.setGravity(Gravity.CENTER_VERTICAL);
                            taskComposer.setTag("xingling_phone_task_composer");
                            taskComposer.setPadding(dp(c, 10), dp(c, 2), dp(c, 8),
                                dp(c, 2));
                            taskTitle = label(c, "", 12);
                            taskTitle.setMaxLines(2);
                            taskTitle.setOnClickListener(ignored -> chooseComposerTask());
                            taskComposer.addView(taskTitle,
                                new LinearLayout.LayoutParams(0, dp(c, 48), 1));
                            taskPause = label(c, "暂停操作", 13);
                            taskPause.setPadding(dp(c, 8), 0, dp(c, 8), 0);
                            taskPause.setGravity(Gravity.CENTER);
                            taskPause.setMinHeight(dp(c, 48));
                            taskPause.setOnClickListener(ignored ->
                                composerAction(false));
                            taskComposer.addView(taskPause);
                            taskSend = label(c, "发送插话", 13);
                            taskSend.setPadding(dp(c, 8), 0, dp(c, 8), 0);
                            taskSend.setGravity(Gravity.CENTER);
                            taskSend.setMinHeight(dp(c, 48));
                            taskSend.setOnClickListener(ignored ->
                                composerAction(true));
                            taskComposer.addView(taskSend);
                            // The index of hierarchyChild puts the composer directly above the
                            // input's branch.
                            parent.addView(taskComposer, parent.indexOfChild(hierarchyChild));
                            break;
                        }
                        hierarchyChild = parent;
                    }
                } catch (Exception ex) {
                    Log.w("NativePhonePages", "Task composer unavailable", ex);
                }
            }
            target = taskComposer;
            if (target == null) return;
            // Hidden when there are no ongoing tasks or while messages are being selected.
            target.setVisibility(!ongoingTasks.isEmpty() && !selecting()
                ? View.VISIBLE : View.GONE);
            JSONObject current = ongoingTasks.get(composerTask);
            // The paused state comes from the local bridge for the selected task.
            boolean paused = !composerTask.isEmpty() && NativePhoneTaskInteraction.paused(
                c.getApplicationContext(), composerTask);
            taskTitle.setText(current == null ? "选择插话任务 ›"
                : "本任务 · " + current.optString("goal"));
            taskTitle.setTextColor(textColor());
            taskPause.setText(paused ? "继续操作" : "暂停操作");
            taskSend.setText(paused ? "补充并继续" : "发送插话");
            taskPause.setTextColor(accent());
            taskSend.setTextColor(accent());
            taskTitle.setEnabled(!composerBusy);
            taskPause.setEnabled(!composerBusy);
            taskSend.setEnabled(!composerBusy);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(panel());
            bg.setCornerRadius(dp(c, 12));
            target.setBackground(bg);
        }
        void chooseComposerTask() {
            // Lists the ongoing tasks by goal; choosing one re-mounts the composer with it.
            if (composerBusy || ongoingTasks.isEmpty()) return;
            String[] ids = ongoingTasks.keySet().toArray(new String[0]);
            String[] labels = new String[ids.length];
            for (int i = 0; i < ids.length; i++) labels[i] = ongoingTasks.get(ids[i])
                .optString("goal");
            confirm(c).setTitle("选择要插话的当前手机任务")
                .setItems(labels, (dialog, which) -> {
                    composerTask = ids[which];
                    mountTaskComposer();
                })
                .setNegativeButton("取消", null).show();
        }

        /**
         * Sends the chat input as an interjection, or pauses or resumes the selected task. The
         * task is fetched again first, and nothing is sent unless it still belongs to this persona
         * and runs on this phone.
         */
        void composerAction(boolean interject) {
            if (composerBusy) return;
            if (composerTask.isEmpty()) {
                chooseComposerTask();
                return;
            }
            String task = composerTask;
            int current = generation;
            EditText input;
            try {
                input = (EditText) field(screen.get(), "input");
            } catch (Exception e) {
                return;
            }
            String draft = input.getText().toString();
            // An interjection needs text; the input gets focus and a toast explains.
            if (interject && draft.trim().isEmpty()) {
                input.requestFocus();
                Toast.makeText(c,
                        "\u8bf7\u5728\u4e0b\u65b9\u8f93\u5165\u6846\u586b\u5199\u8865\u5145\uff0c\u518d\u70b9\u53d1\u9001\u63d2\u8bdd",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Paused state is read before the request, so the action matches the labels the user
            // saw.
            boolean paused = NativePhoneTaskInteraction.paused(c.getApplicationContext(), task);
            composerBusy = true;
            mountTaskComposer();
            api.get("/api/plugins/phone/tasks/" + Uri.encode(task), response -> {
                if (!alive(current)) {
                    composerBusy = false;
                    return;
                }
                // Only act when the task still belongs to this persona and runs on this phone.
                if (response.isSuccessful() && task.equals(response.data.optString("task_id"))
                        && persona.equals(response.data.optString("persona_id"))
                        && isCurrentPhone(c, response.data.optString("device_id"))) {
                    if (interject) {
                        // steer runs on its own thread and the outcome is posted back to the main
                        // thread.
                        new Thread(() -> {
                            String error;
                            try {
                                NativePhoneTaskInteraction.steer(c, task, draft, paused);
                                error = null;
                            } catch (IllegalStateException e) {
                                error = e.getMessage();
                            }
                            String failure = error;
                            root.post(() -> {
                                composerBusy = false;
                                if (!alive(current)) return;
                                if (failure == null) {
                                    // The input is cleared only if it still holds the sent text,
                                    // so newer typing is kept.
                                    if (draft.equals(input.getText().toString())) input.setText("");
                                    Toast.makeText(c,
                                            "\u63d2\u8bdd\u5df2\u9001\u5165\u540c\u4e00\u4efb\u52a1\uff0c\u4e0d\u65b0\u5efa\u4efb\u52a1\uff1b\u8bf7\u67e5\u770b\u5b9e\u9645\u8fdb\u5ea6",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(c, failure, Toast.LENGTH_LONG).show();
                                }
                                mountTaskComposer();
                                // An immediate poll picks up the new task state without waiting 2
                                // s.
                                root.removeCallbacks(tick);
                                root.post(tick);
                            });
                        }, "phone-task-interjection").start();
                        return;
                    }
                    composerBusy = false;
                    try {
                        if (paused) {
                            NativePhoneTaskInteraction.resume(c, task);
                            Toast.makeText(c, "\u5df2\u8bf7\u6c42\u7ee7\u7eed\u539f\u4efb\u52a1", Toast.LENGTH_SHORT).show();
                        } else {
                            NativePhoneTaskInteraction.pause(c, task);
                            Toast.makeText(c,
                                    "\u5df2\u8bf7\u6c42\u6682\u505c\u540e\u7eed\u64cd\u4f5c\uff1b\u6b63\u5728\u8fdb\u884c\u7684\u4e00\u6b65\u53ef\u80fd\u5148\u5b8c\u6210",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (IllegalStateException e) {
                        Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    mountTaskComposer();
                    root.removeCallbacks(tick);
                    root.post(tick);
                    return;
                }
                // A changed task, owner or phone sends nothing and keeps the draft.
                composerBusy = false;
                Toast.makeText(c,
                        "\u4efb\u52a1\u6216\u6267\u884c\u624b\u673a\u5df2\u53d8\u5316\uff0c\u672a\u53d1\u9001\uff1b\u8349\u7a3f\u5df2\u4fdd\u7559",
                        Toast.LENGTH_LONG).show();
                mountTaskComposer();
            });
        }

        /**
         * Rebuilds the chat overlay: handoffs, composer, then process cards placed after their
         * anchor messages. Cards for entries the session dropped are removed.
         */
        void mount() {
            if (closed) return;
            mountHandoffs();
            mountTaskComposer();
            List<NativePhoneProcessSession.Entry> entries = session.entries();
            Set<String> retained = new HashSet<>();
            for (NativePhoneProcessSession.Entry entry : entries) retained.add(entry.id);
            Iterator<Map.Entry<String, Card>> stale = cards.entrySet().iterator();
            while (stale.hasNext()) {
                Map.Entry<String, Card> item = stale.next();
                if (!retained.contains(item.getKey())) {
                    remove(item.getValue());
                    stale.remove();
                }
            }
            // With both process display and screenshots off, cards are removed from view but kept
            // for later.
            if (!session.visible() && !sendShots) {
                for (Card card : cards.values()) remove(card);
                return;
            }
            // Nothing is moved while the user is selecting messages.
            if (selecting()) return;
            boolean bottom = atBottom();
            // Cards sharing an anchor are stacked after the previously placed card for it.
            Map<String, View> anchors = new HashMap<>();
            // mutated records any insertion, so auto-scroll happens only when the layout changed.
            boolean mutated = false;
            for (NativePhoneProcessSession.Entry entry : entries) {
                // Recovered and unplaced entries are not shown.
                if (entry.recovered || entry.anchor.equals("__unplaced__")) continue;
                Card card = cards.get(entry.id);
                if (card == null) {
                    card = new Card(entry);
                    cards.put(entry.id, card);
                }
                // An empty anchor puts the card at index 0; otherwise it stays -1 until the anchor
                // is found.
                int wanted = entry.anchor.isEmpty() ? 0 : -1;
                View anchor = anchors.get(entry.anchor);
                // Cards with the same anchor stack after the card placed just before them.
                if (anchor != null && anchor.getParent() == messages) wanted = messages.indexOfChild(anchor) + 1;
                else if (!entry.anchor.isEmpty()) {
                    for (int index = 0; index < messages.getChildCount(); index++) {
                        // The loop keeps the last matching message when the same key appears more
                        // than once.
                        if (entry.anchor.equals(messageKey(messages.getChildAt(index)))) wanted = index + 1;
                    }
                }
                // Cards whose anchor message is no longer shown are taken off the screen.
                if (wanted < 0) {
                    remove(card);
                    continue;
                }
                int current = messages.indexOfChild(card.row);
                if (current != wanted) {
                    // Removing a preceding card shifts the insertion point;
                    // compensate before reinserting.
                    if (current >= 0) {
                        messages.removeView(card.row);
                        // Example: a card at index 2 that should go to 5 is removed first, which
                        // shifts the old index 5 to 4, so it is inserted at 4.
                        if (current < wanted) wanted--;
                    }
                    // The index is clamped so a short list cannot raise an out-of-bounds error.
                    messages.addView(card.row, Math.min(wanted, messages.getChildCount()));
                    mutated = true;
                }
                card.update();
                anchors.put(entry.anchor, card.row);
            }
            // Follows to the bottom only when cards moved and the user was already there.
            follow(bottom && mutated);
        }

        /**
         * Tears down once: stops polling, preview and listeners, removes every inserted view, and
         * closes the session and archive.
         */
        void close() {
            if (closed) return;
            closed = true;
            generation++;
            root.removeCallbacks(tick);
            root.removeOnAttachStateChangeListener(this);
            stopPreview();
            if (handoffPopup != null) handoffPopup.dismiss();
            for (LinearLayout row : handoffRows.values()) {
                if (row.getParent() == messages) messages.removeView(row);
            }
            handoffRows.clear();
            handoffRequests.clear();
            handoffPrompted.clear();
            ongoingTasks.clear();
            if (taskComposer != null && taskComposer.getParent() instanceof ViewGroup) {
                ((ViewGroup) taskComposer.getParent()).removeView(taskComposer);
            }
            session.close();
            for (Card card : cards.values()) remove(card);
            cards.clear();
            receipts.clear();
            archive.close();
        }

        /**
         * Card for one task entry: a header that folds, status and goal, a text preview from the
         * bridge, links to the process and details, and first/last screenshots for finished tasks.
         */
        final class Card {
            final NativePhoneProcessSession.Entry entry;
            final LinearLayout row;
            final LinearLayout bubble;
            final TextView role;
            final TextView title;
            final TextView fold, state, goal, preview, hint, open, manage;
            final LinearLayout shots;
            final LinearLayout details;
            /**
             * Time of the last preview request, used for the 1800 ms throttle.
             */
            long lastPreview;
            boolean previewBusy;
            /**
             * Number of preview reads after the task ended; reading stops at 4.
             */
            int terminalPreviewReads = 0;
            /**
             * Screenshot paths currently shown, so identical artifacts are not reloaded.
             */
            String frameKey = "";
            /**
             * Status for which frames were last checked, compared in update() before reloading.
             */
            String frameStatus = "";

            Card(NativePhoneProcessSession.Entry entry) {
                this.entry = entry;
                row = new LinearLayout(c);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.TOP);
                row.setTag("phone_process_card:" + entry.id);
                row.setContentDescription("\u672c\u5730\u6267\u884c\u8fc7\u7a0b\u5361\u7247");
                row.setPadding(dp(c, 2), dp(c, 7), dp(c, 8), dp(c, 7));
                ImageView avatar = new ImageView(c);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                try {
                    // The chat's avatar bitmap is used when the field is present; otherwise the
                    // image stays empty.
                    Object owner = screen.get();
                    Object value = owner == null ? null : field(owner, "personaAvatar");
                    if (value instanceof Bitmap) avatar.setImageBitmap((Bitmap) value);
                } catch (Exception ignored) {}
                LinearLayout.LayoutParams av = new LinearLayout.LayoutParams(dp(c, 36), dp(c, 36));
                av.setMargins(0, dp(c, 3), dp(c, 9), 0);
                row.addView(avatar, av);
                bubble = new LinearLayout(c);
                bubble.setOrientation(LinearLayout.VERTICAL);
                bubble.setPadding(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 6));
                row.addView(bubble, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                role = label(c, name + " \u00b7 \u6267\u884c\u8fc7\u7a0b", 12);
                bubble.addView(role);
                LinearLayout header = new LinearLayout(c);
                header.setGravity(Gravity.CENTER_VERTICAL);
                bubble.addView(header);
                title = label(c, "\u601d\u8003 / \u6267\u884c\u8fc7\u7a0b", 15);
                title.setTypeface(null, Typeface.BOLD);
                header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                fold = label(c, "\u25be", 22);
                fold.setGravity(Gravity.CENTER);
                fold.setMinWidth(dp(c, 48));
                fold.setMinHeight(dp(c, 48));
                header.addView(fold);
                // Header, title and arrow all fold or unfold the entry.
                View.OnClickListener toggle = v -> {
                    session.toggle(entry.id);
                    update();
                };
                header.setOnClickListener(toggle);
                title.setOnClickListener(toggle);
                fold.setOnClickListener(toggle);
                state = label(c, "", 13);
                bubble.addView(state);
                details = new LinearLayout(c);
                details.setOrientation(LinearLayout.VERTICAL);
                bubble.addView(details);
                goal = label(c, "", 14);
                details.addView(goal);
                preview = label(c, "\u51c6\u5907\u8bfb\u53d6\u672c\u673a\u516c\u5f00\u6267\u884c\u6b65\u9aa4\u2026", 14);
                preview.setLineSpacing(dp(c, 3), 1.05f);
                details.addView(preview);
                hint = label(c,
                        "\u6b64\u5361\u7247\u4e0d\u5199\u5165\u666e\u901a\u804a\u5929\u8bb0\u5f55\u6216\u666e\u901a\u8bb0\u5fc6\uff1b\u4efb\u52a1\u7ed3\u675f\u540e\u53e6\u5b58\u624b\u673a\u64cd\u4f5c\u8bb0\u5fc6\u3002\u516c\u5f00\u8fc7\u7a0b\u957f\u671f\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u91cd\u65b0\u8fdb\u5165\u9ed8\u8ba4\u6298\u53e0\u3002\u957f\u6309\u53ef\u5220\u9664\uff0c\u4e0d\u505c\u6b62\u4efb\u52a1\u6216\u6e05\u9664\u64cd\u4f5c\u8bb0\u5fc6\u3002",
                        12);
                details.addView(hint);
                open = label(c, "\u67e5\u770b\u5b8c\u6574\u8fc7\u7a0b  \u203a", 14);
                details.addView(open);
                open.setMinHeight(dp(c, 48));
                open.setOnClickListener(v -> {
                    if (!session.visible()) return;
                    // A finished task with saved text opens a local page; otherwise the server
                    // process view opens, with its ownership checks.
                    if (NativePhoneProcessSession.terminal(entry.status) && !entry.fullText.isEmpty()) {
                        Page page = new Page(c, api, persona, name,
                                "\u672c\u5730\u6267\u884c\u8fc7\u7a0b");
                        page.info("\u5df2\u4fdd\u5b58\u5728\u672c\u673a\u7684\u516c\u5f00\u6267\u884c\u6b65\u9aa4\uff0c\u4e0d\u5199\u5165\u666e\u901a\u804a\u5929\u6216\u8bb0\u5fc6\u3002");
                        TextView body = label(page.c, entry.fullText, 15);
                        body.setLineSpacing(dp(c, 3), 1.05f);
                        body.setTextIsSelectable(true);
                        page.body.addView(body);
                        page.row("\u67e5\u770b\u539f\u59cb\u8fc7\u7a0b\u4e0e\u622a\u56fe",
                                "\u539f\u59cb\u622a\u56fe\u53ef\u80fd\u6309\u8fd0\u884c\u8bb0\u5f55\u4fdd\u7559\u89c4\u5219\u6e05\u7406",
                                () -> openProcess(c, api, persona, entry.id));
                    } else {
                        openProcess(c, api, persona, entry.id);
                    }
                });
                manage = label(c, "\u4efb\u52a1\u8be6\u60c5 / \u505c\u6b62  \u203a", 14);
                details.addView(manage);
                manage.setMinHeight(dp(c, 48));
                manage.setOnClickListener(v -> new Page(c, api, persona, name,
                        "\u4efb\u52a1\u8be6\u60c5").task(entry.id));
                shots = new LinearLayout(c);
                shots.setOrientation(LinearLayout.VERTICAL);
                details.addView(shots);
                shots.setContentDescription("\u672c\u673a\u4efb\u52a1\u9996\u5f20\u4e0e\u672b\u5f20\u5df2\u8bb0\u5f55\u622a\u56fe");
                shots.setVisibility(View.GONE);
                // The long-press delete is installed on the card and every child built so far.
                installLongPress(row);
            }

            // Accepts only existing .jpg files inside the app's "runs" directory.
            File screenshotFile(String value) {
                try {
                    // Canonical paths resolve ".." and symlinks, so "runs/../x.jpg" falls outside
                    // runs and is rejected.
                    File file = new File(value).getCanonicalFile();
                    File runs = new File(c.getFilesDir(), "runs").getCanonicalFile();
                    return file.isFile() && file.getName().endsWith(".jpg")
                            && file.getPath().startsWith(runs.getPath() + File.separator) ? file : null;
                } catch (Exception ignored) {
                    return null;
                }
            }

            /**
             * Adds a caption and image for one screenshot and decodes it at quarter size on a
             * background thread. The bitmap is applied only if the card, generation and frame key
             * are unchanged; otherwise it is recycled.
             */
            void frame(String label, File screenshot) {
                TextView caption = label(c, label, 12);
                caption.setTextColor(color("MUTED", 0xff929aa8));
                shots.addView(caption);
                ImageView image = new ImageView(c);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setAdjustViewBounds(true);
                image.setMaxHeight(dp(c, 220));
                image.setContentDescription(label + "\uff0c\u70b9\u51fb\u653e\u5927");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 220));
                params.setMargins(0, dp(c, 4), 0, dp(c, 10));
                shots.addView(image, params);
                int current = generation;
                String expectedKey = frameKey;
                new Thread(() -> {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 4 decodes a quarter of the width and height, one sixteenth of
                    // the pixels.
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(screenshot.getPath(), options);
                    image.post(() -> {
                        if (!alive(current) || cards.get(entry.id) != this || !expectedKey.equals(frameKey)) {
                            if (bitmap != null) bitmap.recycle();
                            return;
                        }
                        image.setImageBitmap(bitmap);
                    });
                }, "phone-task-frame").start();
                image.setOnClickListener(v -> {
                    // The file is checked again on tap, since it may have been cleaned up
                    // meanwhile.
                    if (screenshotFile(screenshot.getPath()) == null) {
                        Toast.makeText(c, "\u539f\u59cb\u622a\u56fe\u5df2\u6e05\u7406", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Page page = new Page(c, api, persona, name, label);
                    page.info("\u4efb\u52a1\u4e2d\u5b9e\u9645\u8bb0\u5f55\u7684\u753b\u9762\uff0c\u672b\u5f20\u622a\u56fe\u4e0d\u7b49\u4e8e\u5df2\u6838\u9a8c\u6210\u529f\u3002\u4ec5\u4fdd\u5b58\u5728\u6267\u884c\u624b\u673a\u672c\u5730\uff0c\u4e0d\u81ea\u52a8\u4e0a\u4f20\u5c4f\u5e55\u9690\u79c1\u3002");
                    ImageView full = new ImageView(page.c);
                    full.setAdjustViewBounds(true);
                    full.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    page.body.addView(full, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    new Thread(() -> {
                        // The full page decodes at full resolution and applies the bitmap only
                        // while that page is still showing.
                        Bitmap bitmap = BitmapFactory.decodeFile(screenshot.getPath());
                        full.post(() -> {
                            if (page.alive()) full.setImageBitmap(bitmap);
                            else if (bitmap != null) bitmap.recycle();
                        });
                    }, "phone-task-frame-view").start();
                });
                installLongPress(image);
            }

            /**
             * Only finished tasks show frames. The key is both paths joined by a newline, and an
             * unchanged key skips the rebuild.
             */
            void updateFrames(JSONObject artifacts) {
                if (!NativePhoneProcessSession.terminal(entry.status)) return;
                File first = screenshotFile(artifacts.optString("first_screenshot"));
                File last = screenshotFile(artifacts.optString("last_screenshot"));
                frameStatus = entry.status;
                String key = (first == null ? "" : first.getPath()) + "\n"
                        + (last == null ? "" : last.getPath());
                if (key.equals(frameKey)) return;
                frameKey = key;
                shots.removeAllViews();
                if (first != null) frame("\u9996\u5f20\u6267\u884c\u622a\u56fe\uff08\u5df2\u8bb0\u5f55\uff09", first);
                // If first and last are the same file, only one frame is shown, followed by a
                // single-frame notice.
                if (last != null && (first == null || !last.equals(first))) {
                    frame("\u672b\u5f20\u6267\u884c\u622a\u56fe\uff08\u5df2\u8bb0\u5f55\uff09", last);
                } else if (first != null) {
                    TextView notice = label(c,
                            "\u6b64\u4efb\u52a1\u53ea\u8bb0\u5f55\u4e86\u4e00\u5f20\u753b\u9762\uff0c\u4e0d\u91cd\u590d\u53d1\u9001\u3002",
                            12);
                    notice.setTextColor(color("MUTED", 0xff929aa8));
                    shots.addView(notice);
                }
                renderVisibility();
            }

            void renderVisibility() {
                boolean local = session.visible();
                boolean hasShots = shots.getChildCount() > 0;
                // && binds before ||: the card shows when the process is visible, or when
                // screenshots are on and there are some.
                boolean show = local || sendShots && hasShots;
                row.setVisibility(show ? View.VISIBLE : View.GONE);
                ((View) title.getParent()).setVisibility(show ? View.VISIBLE : View.GONE);
                title.setText((local ? "思考 / 执行步骤" : "执行截图")
                        + (entry.expanded ? "" : " · " + compactStatus(entry.status)));
                role.setText(name + (local ? " · 执行过程" : " · 执行截图"));
                // Without local process display only the header and screenshots remain.
                role.setVisibility(local && entry.expanded ? View.VISIBLE : View.GONE);
                state.setVisibility(local && entry.expanded ? View.VISIBLE : View.GONE);
                details.setVisibility(show && entry.expanded ? View.VISIBLE : View.GONE);
                goal.setVisibility(local ? View.VISIBLE : View.GONE);
                preview.setVisibility(local ? View.VISIBLE : View.GONE);
                hint.setVisibility(local ? View.VISIBLE : View.GONE);
                open.setVisibility(local ? View.VISIBLE : View.GONE);
                manage.setVisibility(local ? View.VISIBLE : View.GONE);
                shots.setVisibility(hasShots && entry.expanded && (sendShots || local) ? View.VISIBLE : View.GONE);
            }

            /**
             * Long press on any part asks to delete the card from the local session; the task and
             * other records are untouched.
             */
            void installLongPress(View target) {
                target.setOnLongClickListener(v ->{
                    if (closed) return true;
                    confirm(c).setTitle("删除此过程卡片")
                            .setMessage("从本机永久删除此过程卡片，重新进入不会恢复。不删除普通聊天、回忆、手机操作记忆或任务记录，也不会停止正在执行的任务。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除卡片", (d, w) ->{
                                session.dismiss(entry.id);
                                receipts.remove(entry.id);
                                mount();
                            }).show();
                    return true;
                });
                if (target instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) target;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        installLongPress(group.getChildAt(i));
                    }
                }
            }

            /**
             * Restyles the card from the current theme and entry, then refreshes the preview
             * unless that work would be wasted.
             */
            void update() {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(panel());
                shape.setCornerRadius(dp(c, 14));
                bubble.setBackground(shape);
                title.setTextColor(textColor());
                state.setTextColor(textColor());
                goal.setTextColor(textColor());
                preview.setTextColor(textColor());
                fold.setTextColor(accent());
                open.setTextColor(accent());
                manage.setTextColor(accent());
                hint.setTextColor(color("MUTED", 0xFF929AA8) );
                role.setVisibility(entry.expanded ? View.VISIBLE : View.GONE);
                state.setVisibility(entry.expanded ? View.VISIBLE : View.GONE);
                title.setText((entry.expanded ? "思考 / 执行过程"
                        : "思考 / 执行过程 · " + compactStatus(entry.status)));
                state.setText("手机任务：" + statusLabel(entry.status));
                fold.setText(entry.expanded ? "▾" : "▸");
                fold.setContentDescription(entry.expanded ? "收起执行过程" : "展开执行过程");
                details.setVisibility(entry.expanded ? View.VISIBLE : View.GONE);
                // Goals over 160 characters are cut with an ellipsis.
                goal.setText(entry.goal.length() > 160 ? entry.goal.substring(0, 160) + "…"
                        : entry.goal);
                if (!entry.preview.isEmpty()) {
                    preview.setText(entry.preview);
                }
                renderVisibility();
                // A collapsed card skips reloading when it already has a preview for this status
                // and its frames were checked for it, or screenshots are off.
                if (!entry.expanded && !entry.preview.isEmpty()
                        && entry.previewStatus.equals(entry.status)
                        && (!sendShots || frameStatus.equals(entry.status))) {
                    return;
                }
                refreshPreview();
            }

            /**
             * Asks the bridge for the entry's preview text and screenshot artifacts. It is
             * throttled to one request per 1800 ms and stops after four reads once the task has
             * ended.
             */
            void refreshPreview() {
                boolean local = session.visible();
                // && binds first: without local display only finished tasks with screenshots load.
                // A pending request or one under 1800 ms old also returns.
                if (!local && (!sendShots || !NativePhoneProcessSession.terminal(entry.status))
                        || previewBusy || SystemClock.uptimeMillis() - lastPreview < 1800) {
                    return;
                }
                // A finished task with saved text, a preview for this status, checked frames and
                // four reads needs nothing more.
                if (NativePhoneProcessSession.terminal(entry.status) && !entry.fullText.isEmpty()
                        && entry.previewStatus.equals(entry.status)
                        && frameStatus.equals(entry.status) && terminalPreviewReads >= 4) return;
                previewBusy = true;
                lastPreview = SystemClock.uptimeMillis();
                int expected = generation;
                ValueCallback<String> callback =
                        result ->{
                    previewBusy = false;
                    if (!alive(expected) || cards.get(entry.id) != this) {
                        return;
                    }
                    boolean wasBottom = atBottom();
                    try {
                        JSONObject json = new JSONObject(result);
                        updateFrames(json);
                        String text = json.optString("text", "");
                        // New text is accepted when the bridge marks it available, or when nothing
                        // was shown yet.
                        if (!text.isEmpty()
                                && (json.optBoolean("available", false) || entry.preview.isEmpty())) {
                            session.preview(entry.id, text);
                            session.fullText(entry.id, json.optString("full_text", ""));
                            if (session.visible()) preview.setText(entry.preview);
                        }
                    } catch (Exception ignored) {
                        if (entry.preview.isEmpty()) {
                            preview.setText("本机过程暂不可读，可从任务详情查看实际状态。");
                        }
                    }
                    follow(wasBottom);
                    // Finished tasks are read again 2100 ms later up to four times in total: reads
                    // 1–3 schedule another, the fourth does not.
                    if (NativePhoneProcessSession.terminal(entry.status)
                            && ++terminalPreviewReads < 4) {
                        root.postDelayed(
                                () ->{
                            if (alive(expected) && cards.get(entry.id) == this) {
                                refreshPreview();
                            }
                        }, 2100);
                    }
                };
                try {
                    // The preview bridge is looked up by name at runtime.
                    Class<?> bridge = Class.forName("com.pelberio.mika.bridge.PhoneProcessPreview");
                    Method load = bridge.getMethod("load", Context.class, String.class,
                            ValueCallback.class);
                    load.invoke(null, c, entry.id, callback);
                } catch (Exception ignored) {
                    previewBusy = false;
                    if (entry.preview.isEmpty()) {
                        preview.setText("本机过程暂不可读，可从任务详情查看实际状态。");
                    }
                }
            }
        }
    }

    /**
     * Generic plugin page for one persona. Each feature method (hub, tasks, schedules, owner mode,
     * settings) fills the body of a fresh Surface; refreshing usually means dismissing it and
     * opening a new Page.
     */
    static final class Page {
        final Context c;
        final NativeApiClient api;
        final String persona;
        final String name;
        final String path;
        final Glass.Surface surface;
        final Dialog dialog;
        final LinearLayout body;
        final TextView state;
        /**
         * Current row group; row() makes a new one when other views were added after it.
         */
        LinearLayout rows;
        /**
         * Task list that opened this detail page, refreshed after a delete.
         */
        Page historyParent;
        boolean taskHistory = false;
        /**
         * Owner mode state: the device and capability on screen, a revision that voids stale
         * loads, a save lock and the parent page to update.
         */
        String ownerDeviceId = "";
        String ownerCapabilityKey = "";
        int ownerRevision = 0;
        boolean ownerSaving = false;
        Page ownerParent;

        Page(Context host, NativeApiClient apiClient, String id, String currentName, String pageTitle) {
            c = themed(host);
            api = apiClient;
            persona = id;
            name = currentName;
            // Base path for this persona's endpoints, with the id URL-encoded.
            path = "/api/plugins/phone/personas/" + Uri.encode(id);
            surface = new Glass.Surface(host, pageTitle, "");
            dialog = surface.dialog;
            body = surface.body;
            state = Glass.text(c,
                            id.isEmpty() ? "请选择下方人设" : "当前人设：" + currentName,
                            12, Glass.muted());
            state.setPadding(dp(c, 3), dp(c, 6), dp(c, 3), dp(c, 12));
            state.setMaxLines(2);
            state.setEllipsize(TextUtils.TruncateAt.END);
            state.setOnClickListener(v -> confirm(c).setTitle("说明").setMessage(state.getText())
                    .setPositiveButton("知道了", null).show());
            body.addView(state);
        }

        /**
         * Every async callback on a Page checks this before touching views.
         */
        boolean alive() {
            return dialog.isShowing();
        }

        void info(String message) {
            if (alive()) {
                // The persona line is kept above each status message.
                state.setText((persona.isEmpty() ? "" : "当前人设：" + name + "\n") + message);
            }
        }

        Glass.Row row(String title, String subtitle, Runnable action) {
            // Rows go into the existing group only while it is still the last child of the body.
            if (rows == null || body.getChildAt(body.getChildCount() - 1) != rows) {
                rows = Glass.group(body);
            }
            return new Glass.Row(rows, title, subtitle, "", Glass.CYAN, action);
        }

        Glass.Row row(String title, String subtitle, Runnable action, int accent) {
            if (rows == null || body.getChildAt(body.getChildCount() - 1) != rows) {
                rows = Glass.group(body);
            }
            return new Glass.Row(rows, title, subtitle, "", accent, action);
        }

        /**
         * Dropdown whose views take the host text and panel colors and may wrap over several
         * lines.
         */
        Spinner choices(ArrayList<String> labels) {
            Spinner spinner = new Spinner(c);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, labels) {
                        View tint(View view) {
                            TextView text = (TextView) view;
                            text.setTextColor(textColor());
                            text.setBackgroundColor(panel());
                            text.setPadding(dp(Page.this.c, 12), dp(Page.this.c, 14), dp(Page.this.c, 12),
                                    dp(Page.this.c, 14));
                            text.setSingleLine(false);
                            return view;
                        }

                        @Override
                        public View getView(int position, View convert, ViewGroup parent) {
                            return tint(super.getView(position, convert, parent));
                        }

                        @Override
                        public View getDropDownView(int position, View convert, ViewGroup parent) {
                            return tint(super.getDropDownView(position, convert, parent));
                        }
                    };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            body.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return spinner;
        }

        EditText edit(String hint) {
            EditText input = new EditText(c);
            input.setTextColor(textColor());
            input.setHintTextColor(color("MUTED", 0xFF929AA8));
            input.setHint(hint);
            input.setMinLines(3);
            input.setGravity(Gravity.TOP);
            input.setBackgroundTintList(ColorStateList.valueOf(accent()));
            body.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return input;
        }

        /**
         * Lists the persona's operation memories; refreshing, clearing and deleting all reload by
         * opening a new page.
         */
        void operationMemory() {
            info("这是当前角色独立的手机操作记忆，不是普通聊天回忆。只保存请求主题、实际动作类型与结束/核验状态，不保存截图、屏幕原文、输入内容或内部推理。删除聊天过程卡片不会清除此处；历史记忆不是当前授权。最近保留200条，本页显示最近50条。");
            row("刷新操作记忆", "任务结束后自动记录；不补写已清除的历史", () -> {
                dialog.dismiss();
                new Page(c, api, persona, name, "手机操作记忆").operationMemory();
            });
            row("清空当前角色操作记忆", "只清除此类记忆，不删除普通聊天回忆，也不停止任务", () ->
                    confirm(c).setTitle("清空手机操作记忆？")
                            .setMessage("将忘记当前角色已保存的手机操作经历，不会从旧任务记录补写。正在执行的任务结束后仍会生成新的操作记忆。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("清空", (d, w) -> api.delete(path + "/operation-memory", result -> {
                                if (!alive()) {
                                    return;
                                }
                                if (result.isSuccessful()) {
                                    dialog.dismiss();
                                    new Page(c, api, persona, name, "手机操作记忆").operationMemory();
                                } else {
                                    info(result.message("清空失败"));
                                }
                            })).show());
            api.get(path + "/operation-memory", result -> {
                if (!alive()) {
                    return;
                }
                if (!result.isSuccessful()) {
                    info(result.message("读取操作记忆失败"));
                    return;
                }
                JSONArray memories = result.data.optJSONArray("memories");
                if (memories == null || memories.length() == 0) {
                    body.addView(label(c,
                            "暂无手机操作记忆。只有真实任务结束后才会记录，不会凭空生成。",
                            15));
                    return;
                }
                for (int i = 0; i < memories.length(); i++) {
                    JSONObject memory = memories.optJSONObject(i);
                    if (memory == null) {
                        continue;
                    }
                    String id = memory.optString("task_id");
                    StringBuilder text = new StringBuilder(memory.optString("outcome"));
                    // finished_at is in seconds; 0 or missing leaves out the date line.
                    long finished = (long) (memory.optDouble("finished_at", 0) * 1000.0);
                    if (finished > 0) {
                        text.append("\n").append(DateFormat.format("yyyy-MM-dd HH:mm", finished));
                    }
                    text.append("\n设备：").append(memory.optString("device_id"));
                    JSONArray actions = memory.optJSONArray("actions");
                    if (actions != null && actions.length() != 0) {
                        for (int j = 0; j < actions.length(); j++) {
                            JSONObject action = actions.optJSONObject(j);
                            if (action == null) {
                                continue;
                            }
                            text.append("\n").append(operationLabel(action.optString("kind")))
                                    .append(" · 成功回执 ").append(action.optInt("succeeded"))
                                    .append(" / 失败 ").append(action.optInt("failed"))
                                    .append(" / 未知 ").append(action.optInt("unknown"));
                        }
                    } else {
                        text.append("\n无可用的动作类型回执，不推断已做过哪些操作。");
                    }
                    row("请求主题：" + memory.optString("request_topic"), text.toString()
                            + "\n主题不等于已完成；点击可删除这条独立记忆", () ->
                            confirm(c).setTitle("删除这条操作记忆？")
                                    .setMessage("不影响普通聊天、回忆与任务状态；旧任务不会重新补写这条记忆。")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("删除记忆", (d, w) -> api.delete(
                                            path + "/operation-memory/" + Uri.encode(id),
                                            deleted -> {
                                                if (!alive()) {
                                                    return;
                                                }
                                                if (deleted.isSuccessful()) {
                                                    dialog.dismiss();
                                                    new Page(c, api, persona, name, "手机操作记忆")
                                                            .operationMemory();
                                                } else {
                                                    info(deleted.message("删除失败"));
                                                }
                                            }))
                                    .show());
                }
            });
        }

        /**
         * Maps action kinds to display text; unknown kinds get the generic label.
         */
        String operationLabel(String action) {
            switch (action) {
                case "observe":
                    return "查看界面";
                case "tap":
                    return "点击";
                case "type_text":
                    return "输入/清除文字（内容不保存）";
                case "scroll":
                    return "滚动/滑动";
                case "open_app":
                    return "打开应用";
                case "open_link":
                    return "打开链接（地址不保存）";
                case "alarm":
                    return "闹钟/计时器工具";
                case "calendar":
                    return "日历工具";
                case "share":
                    return "调用分享入口（不代表已发送）";
                case "wait":
                    return "等待";
                case "ask_user":
                    return "请求本人处理";
                case "back":
                    return "返回/按键";
                default:
                    return "其他工具";
            }
        }

        /**
         * Persona hub: connection summary, then rows for tasks, owner mode, schedules, settings,
         * history, knowledge and memory. Rows that start work check permissions first.
         */
        void hub() {
            info("模型、过程显示、任务与操作记忆仅对当前人设生效。");
            connection();
            row("新任务", "保留当前人设记忆和原聊天；可从任务记录切换查看不同任务", () -> {
                if (!requirePermissions(c))
                    return;
                new Page(c, api, persona, name, "新任务").newTask(false);
            });
            row("主人模式", "主动闹钟 · 已学习技能使用 · 自主学习", () -> {
                if (!requirePermissions(c)) return;
                new Page(c, api, persona, name, "主人模式").ownerMode();
            });
            row("定时任务", "为当前角色安排手机任务", () -> {
                if (!requirePermissions(c))
                    return;
                new Page(c, api, persona, name, "定时任务").schedules();
            });
            row("自动操作设置", "平台 / 自定义服务商与模型、过程显示", () -> {
                if (!requirePermissions(c))
                    return;
                new Page(c, api, persona, name, "自动操作设置").settings();
            });
            row("任务记录 / 查看过程", "切换查看当前角色的历史任务与执行结果", () -> new Page(c, api, persona, name, "任务记录").tasks());
            row("记忆与技能", "当前人设的本地记忆、个人技能与待确认草稿", () -> {
                // The knowledge page is a bridge activity opened by class name with the persona
                // id.
                Intent intent = new Intent()
                        .setClassName(c.getPackageName(), "com.pelberio.mika.bridge.PhoneKnowledgeActivity")
                        .putExtra("persona_id", persona);
                try {
                    c.startActivity(intent);
                } catch (Exception error) {
                    Toast.makeText(c, "记忆与技能页面打开失败", Toast.LENGTH_LONG).show();
                }
            });
            row("手机操作记忆", "独立保存手机操作经历，不混入普通聊天回忆", () -> new Page(c, api, persona, name, "手机操作记忆").operationMemory());
            Glass.section(body, "本机设置", "所有人设共用");
            LinearLayout machine = Glass.group(body);
            new Glass.Row(machine, "手机控制 · MCP 插件", "前往 MCP 管理权限、连接人设与悬浮胶囊", "MCP", Glass.VIOLET, () -> openMcp(c));
        }

        // 先二次确认，再把本机连接到当前账号。
        void prepareCurrentPhone() {
            // Dialog that registers this phone for the account, then reopens the persona picker.
            confirm(c).setTitle("连接当前手机？")
                    .setMessage("将本机连接到当前账号后继续选择人设。不会改动其他手机，也不会自行开启任务执行。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton(
                            "继续选择人设",
                            (requestDialog, option) -> NativeBuiltinPlugins.ensureCurrentPhone(c, api, state,
                                    () -> {
                                        if (!alive())
                                            return;
                                        dialog.dismiss();
                                        new Page(c, api, "", "手机控制", "选择连接人设").choosePersona();
                                    }))
                    .show();
        }

        /**
         * Lists personas the current phone can connect to. Registration is offered when the
         * account has no devices or this phone is not among them, and picking a persona needs the
         * plugin to be enabled.
         */
        void choosePersona() {
            if (!requirePermissions(c)) {
                dialog.dismiss();
                return;
            }
            info("为当前手机选择一个人设。连接后可在自动操作设置中选择平台或已有自定义 API，也可默认跟随人设；切换不会清空聊天或记忆。");
            api.get("/api/plugins/phone", response -> {
                if (!alive())
                    return;
                if (!response.isSuccessful()) {
                    info(response.message("读取人设失败"));
                    return;
                }
                JSONArray devices = response.data.optJSONArray("devices");
                JSONObject connections = response.data.optJSONObject("personas");
                String current;
                if (devices == null || devices.length() == 0) {
                    prepareCurrentPhone();
                    return;
                }
                if (!response.data.optBoolean("enabled")) {
                    info("请返回 MCP 手机控制，完成授权后明确开启账号插件，再选择连接人设。");
                    return;
                }
                // The local device id decides which server device entry counts as this phone.
                current = currentDeviceId(c);
                JSONObject currentDevice = null;
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.optJSONObject(i);
                    if (device != null && current.equals(device.optString("device_id")))
                        currentDevice = device;
                }
                if (current.isEmpty() || currentDevice == null) {
                    prepareCurrentPhone();
                    return;
                }
                // The device title falls back to the hardware model name when the server has no
                // label.
                String deviceTitle = currentDevice.optString("label", Build.MODEL);
                info("当前手机：" + deviceTitle);
                if (connections == null || connections.length() == 0) {
                    info("当前账号没有可用的私人聊天人设，请先在软件里创建。");
                    return;
                }
                Iterator<String> keys = connections.keys();
                while (keys.hasNext()) {
                    String personaId = keys.next();
                    JSONObject personaInfo = connections.optJSONObject(personaId);
                    if (personaInfo == null)
                        continue;
                    String personaName = personaInfo.optString("name", personaId);
                    Glass.Row row = row(
                            personaName,
                            personaInfo.optBoolean("automation_available")
                                    ? "使用现有平台或自定义模型 · "
                                    + personaInfo.optString("provider") + " · " + personaInfo.optString("model")
                                    : "可连接 · 执行任务前请选择可用模型",
                            () -> {
                                if (!requirePermissions(c))
                                    return;
                                confirm(c)
                                        .setTitle("将手机连接给“" + personaName + "”？")
                                        .setMessage("所选手机：" + deviceTitle
                                                + "\n只有此人设可以使用这台手机。原连接人设将自动失去使用权；正在执行的任务会请求停止，等待停止回执后才允许新任务。不会清空聊天或任何人设记忆。")
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("连接此人设", (requestDialog, option) -> {
                                            if (!requirePermissions(c))
                                                return;
                                            try {
                                                // The connection carries the local device id and
                                                // explicit consent.
                                                api.post("/api/plugins/phone/personas/" + Uri.encode(personaId) + "/connection",
                                                        new JSONObject().put("device_id", current).put("consent", true),
                                                        connection -> {
                                                            if (!alive())
                                                                return;
                                                            if (!connection.isSuccessful()) {
                                                                info(connection.message("连接失败，未切换人设"));
                                                                return;
                                                            }
                                                            // The bridge learns about the connection before the
                                                            // hub opens for the newly connected persona.
                                                            acceptConnection(c, current, connection.data);
                                                            dialog.dismiss();
                                                            new Page(c, api, personaId, connection.data.optString("persona_name", personaName),
                                                                    "插件设置").hub();
                                                        });
                                            } catch (Exception error) {
                                                info("连接失败，请重试；未宣称连接成功");
                                            }
                                        }).show();
                            });
                    // A letter placeholder is shown at once and replaced if the avatar loads while
                    // the page is open.
                    row.avatar(null, personaName);
                    api.loadDrawable("/api/personas/" + Uri.encode(personaId) + "/avatar", avatar -> {
                        if (alive() && avatar != null)
                            row.avatar(avatar, personaName);
                    });
                }
            });
        }

        /**
         * Adds a summary line listing this phone's connections to this persona; a tap shows the
         * full text.
         */
        void connection() {
            final TextView summary = Glass.text(c, "正在读取当前人设的手机连接…", 12, Glass.ink());
            summary.setPadding(dp(c, 3), dp(c, 6), dp(c, 3), dp(c, 14));
            summary.setMaxLines(2);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            summary.setOnClickListener(view -> confirm(c).setTitle("连接摘要").setMessage(summary.getText())
                    .setPositiveButton("知道了", null).show());
            body.addView(summary);
            api.get("/api/plugins/phone", response -> {
                if (!alive())
                    return;
                if (!response.isSuccessful()) {
                    summary.setText(response.message("连接状态读取失败，请返回后重试"));
                    return;
                }
                JSONArray devices = response.data.optJSONArray("devices");
                StringBuilder text = new StringBuilder();
                if (devices != null)
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject device = devices.optJSONObject(i);
                        JSONObject connection = device == null ? null : device.optJSONObject("connection");
                        // Only entries for this phone whose connection belongs to this persona are
                        // listed.
                        if (device == null || !currentDeviceId(c).equals(device.optString("device_id"))
                                || connection == null || !persona.equals(connection.optString("persona_id")))
                            continue;
                        if (text.length() > 0)
                            text.append("\n");
                        text.append("当前连接人设：").append(connection.optString("persona_name"))
                                .append(" · ").append(deviceTitle(c, device))
                                .append(device.optBoolean("online") ? " · 手机在线" : " · 手机离线");
                        if ("stopping".equals(connection.optString("state")))
                            text.append(" · 等待停止回执");
                    }
                summary.setText(text.length() > 0 ? text.toString()
                        : "当前人设尚未连接手机，不能使用手机工具。请在 MCP → 手机控制选择手机与人设。");
            });
        }

        /**
         * Keeps only the first child, the state line, and starts a new row group.
         */
        void clearOwnerRows() {
            if (body.getChildCount() > 1)
                body.removeViews(1, body.getChildCount() - 1);
            rows = null;
        }

        /**
         * Loads owner mode settings. The revision bump means only the latest load draws.
         */
        void ownerMode() {
            int revision = ++ownerRevision;
            info("正在读取主人模式设置…");
            api.get(path + "/owner-mode", response -> {
                // 只处理最近一次请求的响应
                if (!alive() || revision != ownerRevision)
                    return;
                if (!response.isSuccessful()) {
                    info(response.message("读取主人模式失败"));
                    return;
                }
                ownerModeData(response.data);
            });
        }

        /**
         * Device list with each device's authorization status; tapping one opens its capability
         * page linked back to this one.
         */
        void ownerModeData(JSONObject data) {
            clearOwnerRows();
            info("仅授权当前人设与所选手机，24 小时有效，可随时关闭。统一跟随人设主动消息的触发时机与免打扰；不切换手机，不补跑离线任务。开启自主学习会消耗平台星灵币或自定义 API 额度。");
            JSONArray devices = data.optJSONArray("devices");
            if (devices == null || devices.length() == 0) {
                row("手机控制 · MCP 插件", "请先在 MCP 连接当前人设与授权手机", () -> openMcp(c));
                return;
            }
            for (int index = 0; index < devices.length(); index++) {
                JSONObject device = devices.optJSONObject(index);
                if (device == null)
                    continue;
                String deviceId = device.optString("device_id");
                boolean enabled = device.optBoolean("enabled");
                boolean current = isCurrentPhone(c, deviceId);
                if (rows == null || body.getChildAt(body.getChildCount() - 1) != rows)
                    rows = Glass.group(body);
                new Glass.Row(rows, deviceTitle(c, device),
                        (device.optBoolean("online") ? "在线" : "离线") + " · "
                                + (enabled ? "已授权 · 有效至 "
                                        + formatTime((long) (device.optDouble("expires_at") * 1000)) : "尚未授权 · 点击分别设置能力"),
                        current ? "当前手机" : (enabled ? "已授权" : "未授权"),
                        current ? 0xFF6FE3B4 : Glass.VIOLET, () -> {
                            Page child = new Page(c, api, persona, name, "主人模式 · 手机权限");
                            // ownerParent lets saves on the child update this list too.
                            child.ownerParent = this;
                            child.ownerDevice(device);
                        }, "手机");
            }
            Glass.note(body, data.optBoolean("proactive_enabled") ? "已跟随人设主动消息 · 免打扰时间不启动主动操作"
                    : "请先在人设设置中开启主动消息，否则本页授权不会自行执行");
        }

        /**
         * Remembers which device and capability are shown, then loads owner mode and draws that
         * device's capability page, or a not-connected message.
         */
        void loadOwnerCapability(String deviceId, String capability) {
            ownerDeviceId = deviceId;
            ownerCapabilityKey = capability;
            int revision = ++ownerRevision;
            info("正在读取当前人设与手机的设置…");
            api.get(path + "/owner-mode", res -> {
                if (!alive() || revision != ownerRevision) return;
                if (!res.isSuccessful()) {
                    info(res.message("读取设置失败"));
                    return;
                }
                JSONArray devices = res.data.optJSONArray("devices");
                if (devices != null) for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.optJSONObject(i);
                    if (device != null && deviceId.equals(device.optString("device_id"))) {
                        ownerCapability(device, capability);
                        return;
                    }
                }
                info("当前手机已不再连接此人设，请返回 MCP 核对连接。");
            });
        }

        /**
         * Saves the device's scope list. enabled null keeps the scopes as they are, and extra
         * number fields are merged into the body. Owner mode counts as enabled, with consent, only
         * while at least one scope remains.
         */
        void saveOwnerCapability(JSONObject device, String capability, Boolean enabled, JSONObject numbers) {
            if (ownerSaving) return;
            ownerSaving = true;
            // Any load still in flight is voided so it cannot overwrite the saved state.
            ownerRevision++;
            HashSet<String> scopes = ownerScopes(device);
            if (enabled != null) {
                if (enabled) scopes.add(capability); else scopes.remove(capability);
            }
            JSONArray ordered = new JSONArray();
            // Scopes are sent in a fixed order; unknown scopes in the set are dropped.
            for (String key : new String[]{"alarm", "reuse_skills", "self_learning"}) {
                if (scopes.contains(key)) ordered.put(key);
            }
            try {
                JSONObject body = new JSONObject()
                        .put("device_id", device.optString("device_id"))
                        .put("enabled", !scopes.isEmpty())
                        .put("consent", !scopes.isEmpty())
                        .put("scopes", ordered);
                if (numbers != null) {
                    Iterator<String> keys = numbers.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        body.put(key, numbers.get(key));
                    }
                }
                api.post(path + "/owner-mode", body, res -> {
                    // The lock is released even if the page has closed, so a reopened page can
                    // save.
                    ownerSaving = false;
                    if (!res.isSuccessful()) {
                        if (alive()) info(res.message("设置未保存，请重试"));
                        return;
                    }
                    ownerAccepted(res.data);
                });
            } catch (Exception e) {
                ownerSaving = false;
                info("设置未保存，请重试");
            }
        }

        /**
         * Redraws this page from the saved data: the device list, a device page, or a capability
         * page. The same data is then passed up the parent chain while the persona matches.
         */
        void ownerAccepted(JSONObject data) {
            ownerRevision++;
            if (alive()) {
                if (ownerDeviceId.isEmpty()) ownerModeData(data);
                else {
                    JSONObject current = null;
                    JSONArray devices = data.optJSONArray("devices");
                    if (devices != null) for (int i = 0; i < devices.length(); i++) {
                        JSONObject candidate = devices.optJSONObject(i);
                        if (candidate != null && ownerDeviceId.equals(candidate.optString("device_id"))) {
                            current = candidate;
                            break;
                        }
                    }
                    if (current == null) {
                        clearOwnerRows();
                        info("当前手机已不再连接此人设，请返回 MCP 核对连接。");
                    } else if (ownerCapabilityKey.isEmpty()) ownerDevice(current);
                    else ownerCapability(current, ownerCapabilityKey);
                }
            }
            if (ownerParent != null && persona.equals(ownerParent.persona)) ownerParent.ownerAccepted(data);
        }

        /**
         * Sends the user's confirm or reject for one proposal; success reloads owner mode in a new
         * page.
         */
        void ownerProposal(JSONObject proposal, boolean confirmed) {
            try {
                api.post(path + "/owner-proposals/" + Uri.encode(proposal.optString("proposal_id")),
                        new JSONObject().put("confirm", confirmed), res -> {
                    if (!alive()) return;
                    if (!res.isSuccessful()) {
                        info(res.message("此建议未执行"));
                        return;
                    }
                    dialog.dismiss();
                    new Page(c, api, persona, name, "主人模式").ownerMode();
                });
            } catch (Exception e) {
                info("建议确认失败，未执行");
            }
        }

        /**
         * 0 means no limit. Seconds are shown as whole minutes, so 1800 becomes 30.
         */
        String learningSummary(JSONObject device) {
            int times = device.optInt("learning_max_per_24h", 3);
            int seconds = device.optInt("learning_max_seconds", 1800);
            return (times == 0 ? "次数不限" : "每天最多 " + times + " 次") + " · "
                    + (seconds == 0 ? "时长不限" : "每次最多 " + seconds / 60 + " 分钟");
        }

        HashSet<String> ownerScopes(JSONObject device) {
            HashSet<String> values = new HashSet<>();
            // Scopes count only while the device is enabled; otherwise the set is empty.
            JSONArray scopes = device.optBoolean("enabled") ? device.optJSONArray("scopes") : null;
            if (scopes == null) return values;
            for (int i = 0; i < scopes.length(); i++) values.add(scopes.optString(i));
            return values;
        }

        /**
         * Device page listing the three capabilities with their current on/off state; each opens
         * its own page.
         */
        void ownerDevice(JSONObject device) {
            ownerDeviceId = device.optString("device_id");
            ownerCapabilityKey = "";
            clearOwnerRows();
            String deviceId = device.optString("device_id");
            boolean current = isCurrentPhone(c, deviceId);
            LinearLayout hero = Glass.hero(body);
            Glass.heroTitle(hero, deviceTitle(c, device), "手机");
            if (current) hero.addView(Glass.pill(c, "当前手机", 0xFF6FE3B4));
            Glass.note(hero, "授权人设：" + name + " · "
                    + (device.optBoolean("online") ? "手机在线" : "手机离线"));
            info("点击能力进入独立设置。统一跟随人设主动消息与免打扰；返回页面不会取消已启动的普通任务。网络始终保持连接。");
            String[] scopes = {"alarm", "reuse_skills", "self_learning"};
            String[] titles = {"主动闹钟", "已学习技能使用", "自主学习"};
            String[] details = {"24 小时最多 " + device.optInt("alarm_max_per_24h", 1) + " 次 · 点击设置",
                    "主动复用本机可用的安全浏览技能", learningSummary(device)};
            HashSet<String> enabledScopes = ownerScopes(device);
            Glass.section(body, "能力授权", "");
            rows = Glass.group(body);
            for (int i = 0; i < scopes.length; i++) {
                final String scope = scopes[i];
                final String title = titles[i];
                boolean enabled = enabledScopes.contains(scope);
                new Glass.Row(rows, title, details[i], enabled ? "已开启" : "已关闭", enabled ? 0xFF6FE3B4 : Glass.CYAN,
                        () -> {
                            Page child = new Page(c, api, persona, name, title);
                            child.ownerParent = this;
                            child.loadOwnerCapability(deviceId, scope);
                        }, "alarm".equals(scope) ? "闹钟" : "手机");
            }
        }

        /**
         * Number dialog for one limit. With unlimited, 1..maximum is accepted and a separate
         * button sends 0; otherwise 0..maximum. The value is multiplied by scale, so 45 minutes
         * with scale 60 is sent as 2700 seconds.
         */
        void ownerNumber(JSONObject device, String capability, String key, String title,
                                 int value, int maximum, int scale, boolean unlimited) {
            EditText input = new EditText(c);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setSingleLine(true);
            input.setText(String.valueOf(value));
            input.setTextColor(textColor());
            input.setSelectAllOnFocus(true);
            AlertDialog.Builder dialogBuilder = confirm(c).setTitle(title)
                    .setMessage(unlimited
                            ? "输入 1 至 " + maximum + "，或选择不限。修改自动保存；不限仍受免打扰、撤销授权与安全检查约束。"
                            : "输入 0 至 " + maximum + "，0 表示不主动创建闹钟。修改自动保存，次数按滚动 24 小时统计。")
                    .setView(input)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (d, w) -> {
                        int number;
                        try {
                            number = Integer.parseInt(input.getText().toString().trim());
                        } catch (Exception e) {
                            info("请输入有效整数");
                            return;
                        }
                        // Out-of-range input is reported on the page and nothing is saved.
                        if (number < (unlimited ? 1 : 0) || number > maximum) {
                            info("请输入范围内的整数");
                            return;
                        }
                        try {
                            saveOwnerCapability(device, capability, null,
                                    new JSONObject().put(key, number * scale));
                        } catch (Exception ignored) {
                        }
                    });
            if (unlimited) dialogBuilder.setNeutralButton("不限", (d, w) -> {
                try {
                    saveOwnerCapability(device, capability, null, new JSONObject().put(key, 0));
                } catch (Exception ignored) {
                }
            });
            dialogBuilder.show();
        }

        /**
         * Capability page: an on/off row plus, for alarm or self-learning, usage and limit rows.
         */
        void ownerCapability(JSONObject device, String capability) {
            ownerDeviceId = device.optString("device_id");
            ownerCapabilityKey = capability;
            if (body.getChildCount() > 1) body.removeViews(1, body.getChildCount() - 1);
            rows = null;
            boolean enabled = ownerScopes(device).contains(capability);
            String title = "alarm".equals(capability) ? "主动闹钟"
                    : "self_learning".equals(capability) ? "自主学习" : "已学习技能使用";
            LinearLayout hero = Glass.hero(body);
            Glass.heroTitle(hero, title, "alarm".equals(capability) ? "闹钟" : "手机");
            Glass.note(hero, deviceTitle(c, device) + " · " + name);
            info("沿用当前人设主动消息的触发时机和免打扰。设置自动保存，不会因返回页面中止已创建的普通任务。");
            Glass.section(body, "能力开关", "");
            rows = Glass.group(body);
            new Glass.Row(rows, title, "仅授权当前人设与这台手机",
                    enabled ? "已开启" : "已关闭", enabled ? 0xFF6FE3B4 : Glass.CYAN, () -> {
                        // While the phone is offline a capability can be turned off but not on.
                        if (!enabled && !device.optBoolean("online")) {
                            info("手机离线时只能减少已有权限，不能增加授权");
                            return;
                        }
                        confirm(c).setTitle((enabled ? "关闭" : "开启") + title + "？")
                                .setMessage(enabled
                                        ? "关闭会停止此能力的主动任务。已经创建的系统闹钟需在时钟中取消。"
                                        : "授权有效期 24 小时，可随时撤销。仅自动执行安全浏览或主动闹钟；付款、发送及修改数据不在自动授权内。会消耗平台星灵币或自定义 API 额度，不会改变手机联网状态。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton(enabled ? "关闭" : "确认开启", (d, w) -> saveOwnerCapability(device,
                                        capability, !enabled, null))
                                .show();
                    }, "手机");
            if ("alarm".equals(capability)) {
                Glass.section(body, "使用频次", "");
                rows = Glass.group(body);
                int maximum = device.optInt("alarm_max_per_24h", 1);
                new Glass.Row(rows, "24 小时最多次数",
                        "已使用 " + device.optInt("alarm_used_24h", 0) + " 次 · 关闭或删除记录不重置",
                        maximum + " 次", Glass.CYAN, () -> ownerNumber(device, capability,
                        "alarm_max_per_24h", "主动闹钟 · 24 小时上限", maximum, 24, 1, false), "闹钟");
            } else if ("self_learning".equals(capability)) {
                Glass.section(body, "使用额度", "");
                rows = Glass.group(body);
                int times = device.optInt("learning_max_per_24h", 3);
                int seconds = device.optInt("learning_max_seconds", 1800);
                new Glass.Row(rows, "每天最多次数",
                        "已使用 " + device.optInt("learning_used_24h", 0) + " 次 · 滚动 24 小时统计",
                        times == 0 ? "不限" : times + " 次", Glass.CYAN, () -> ownerNumber(device, capability,
                        "learning_max_per_24h", "自主学习 · 每天最多次数", times, 1000, 1, true), "手机");
                new Glass.Row(rows, "每次最长使用时间",
                        "默认 30 分钟，可提前完成；随时可停止",
                        seconds == 0 ? "不限" : seconds / 60 + " 分钟", Glass.CYAN, () -> ownerNumber(device, capability,
                        "learning_max_seconds", "自主学习 · 每次最长分钟", seconds / 60, 1440, 60, true), "闹钟");
                body.addView(label(c, "由人设决定安全浏览与学习目标。不限表示不额外设置次数或时长上限，仍受本次 24 小时授权、人设免打扰、用户新消息、权限及单任务推理安全预算约束。减少时长立即约束正在执行的任务；提高时长只对新任务生效。", 13));
            } else {
                body.addView(label(c, "复用本机已学习的安全浏览技能，每 24 小时最多 2 次，每次最多 3 分钟。需要发送、付款或修改数据的技能须由本人明确发起。", 13));
            }
        }

        /**
         * Checks permissions, closing the page if they are missing, before loading settings.
         */
        void settings() {
            if (!requirePermissions(c)) {
                dialog.dismiss();
                return;
            }
            loadModelSettings();
        }

        // Loads the plugin overview and this persona's settings, then opens the model settings page.
        void loadModelSettings() {
            // The overview is fetched first, then the persona settings; either failure stops with
            // a message.
            info("\u8bfb\u53d6\u5f53\u524d\u4eba\u8bbe\u7684\u670d\u52a1\u5546\u548c\u6a21\u578b\u2026");
            api.get("/api/plugins/phone", response -> {
                if (!alive()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    info(response.message("\u8bfb\u53d6\u670d\u52a1\u5546\u5931\u8d25"));
                    return;
                }
                api.get(path + "/settings", settingsResponse -> {
                    if (!alive()) {
                        return;
                    }
                    if (!settingsResponse.isSuccessful()) {
                        info(settingsResponse.message("\u8bfb\u53d6\u89d2\u8272\u8bbe\u7f6e\u5931\u8d25"));
                        return;
                    }
                    // ModelSettings builds its own views on this page, so the object need not be
                    // kept.
                    new ModelSettings(response.data, settingsResponse.data);
                });
            });
        }

        // Lets a label show its whole text over as many lines as needed.
        static void fullName(TextView view) {
            // Turns off single-line and ellipsis so long names wrap fully.
            view.setSingleLine(false);
            view.setMaxLines(Integer.MAX_VALUE);
            view.setEllipsize(null);
        }

        // Builds the form for an immediate task or, when scheduled is true, a timed one.
        void newTask(boolean scheduled) {
            // Without permissions the page closes at once.
            if (!NativePhonePages.requirePermissions(c)) {
                dialog.dismiss();
                return;
            }
            info(scheduled ? "\u5355\u6b21/\u6bcf24\u5c0f\u65f6/\u6bcf7\u5929\u3002\u624b\u673a\u987b\u5728\u8ba1\u5212\u65f6\u95f4\u540e2\u5206\u949f\u5185\u5728\u7ebf\u4e14\u63d2\u4ef6\u5df2\u5f00\u542f\uff1b\u9519\u8fc7\u4e0d\u8865\u8dd1\u3002\u5173\u95ed\u63d2\u4ef6\u4f1a\u6682\u505c\u6240\u6709\u8ba1\u5212\uff0c\u91cd\u65b0\u5f00\u542f\u4e0d\u4f1a\u81ea\u52a8\u6062\u590d\u3002"
                    : "\u65b0\u5efa\u4efb\u52a1\u4e0d\u4f1a\u6e05\u7a7a\u5f53\u524d\u4eba\u8bbe\u8bb0\u5fc6\u548c\u539f\u804a\u5929\uff0c\u53ef\u81ea\u7531\u5207\u6362\u67e5\u770b\u4efb\u52a1\uff1b\u4e0d\u662f\u65b0\u5efa\u804a\u5929\u4f1a\u8bdd\u3002");
            if (!scheduled) {
                row("\u5207\u6362\u67e5\u770b\u4efb\u52a1\u8bb0\u5f55",
                        "\u4fdd\u7559\u5f53\u524d\u4eba\u8bbe\u3001\u539f\u804a\u5929\u548c\u8bb0\u5fc6",
                        () -> new Page(c, api, persona, name, "\u4efb\u52a1\u8bb0\u5f55").tasks());
            }
            api.get("/api/plugins/phone", response -> {
                if (!alive()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    info(response.message("\u8bfb\u53d6\u8bbe\u5907\u5931\u8d25"));
                    return;
                }
                JSONObject personas = response.data.optJSONObject("personas");
                JSONObject personaInfo;
                if (personas == null) {
                    personaInfo = null;
                } else {
                    personaInfo = personas.optJSONObject(persona);
                }
                // Immediate and scheduled tasks both need automation for this persona and the
                // plugin enabled.
                if (personaInfo != null && personaInfo.optBoolean("automation_available")) {
                    if (!response.data.optBoolean("enabled")) {
                        info("\u624b\u673a\u63d2\u4ef6\u5c1a\u672a\u5f00\u542f\u3002\u8bf7\u5148\u5230\u63d2\u4ef6\u9875\u9605\u8bfb\u8bf4\u660e\u5e76\u7531\u672c\u4eba\u5f00\u542f\u3002");
                        return;
                    }
                    JSONArray devices = response.data.optJSONArray("devices");
                    ArrayList<String> deviceLabels = new ArrayList<>();
                    ArrayList<String> deviceIds = new ArrayList<>();
                    if (devices != null) {
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject device = devices.optJSONObject(i);
                            JSONObject connection;
                            if (device == null) {
                                connection = null;
                            } else {
                                connection = device.optJSONObject("connection");
                            }
                            // Only devices connected to this persona; immediate tasks also need them online.
                            if (connection != null && "connected".equals(connection.optString("state"))
                                    && persona.equals(connection.optString("persona_id"))
                                    && (scheduled || device.optBoolean("online"))) {
                                // The choice label joins the title and the two-line link into one
                                // line.
                                deviceLabels.add(NativePhonePages.deviceTitle(c, device) + " \u00b7 "
                                        + NativePhonePages.deviceLink(device).replace("\n", " \u00b7 "));
                                deviceIds.add(device.optString("device_id"));
                            }
                        }
                    }
                    if (deviceIds.isEmpty()) {
                        info("\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u6388\u6743\u624b\u673a\u3002\u5373\u65f6\u4efb\u52a1\u8981\u6c42\u624b\u673a\u5728\u7ebf\u4e14\u5df2\u8fde\u63a5\u5f53\u524d\u4eba\u8bbe\uff1b\u8bf7\u5230 MCP \u2192 \u624b\u673a\u63a7\u5236\u68c0\u67e5\uff0c\u4e0d\u4f1a\u81ea\u52a8\u5207\u6362\u5230\u5176\u4ed6\u4eba\u8bbe\u7684\u8bbe\u5907\u3002");
                        return;
                    }
                    // With several devices the user has to pick one explicitly.
                    if (deviceIds.size() > 1) {
                        // With several phones the first choice has an empty id, so the user must
                        // pick one.
                        deviceLabels.add(0,
                                "\u8bf7\u9009\u62e9\u6267\u884c\u8bbe\u5907\uff08\u4e0d\u4f1a\u81ea\u52a8\u5207\u6362\uff09");
                        deviceIds.add(0, "");
                    }
                    body.addView(NativePhonePages.label(c, "\u6267\u884c\u8bbe\u5907", 15));
                    Spinner deviceChoice = choices(deviceLabels);
                    EditText goalInput = edit("\u660e\u786e\u5199\u4e0b\u5e0c\u671b\u5f53\u524d\u89d2\u8272\u5b8c\u6210\u7684\u624b\u673a\u4efb\u52a1");
                    // The default run time is one hour from now.
                    long[] runAt = {System.currentTimeMillis() + 3600000L};
                    Spinner[] repeatChoice = {null};
                    if (scheduled) {
                        TextView timeButton = NativePhonePages.action(body, "\u9009\u62e9\u6267\u884c\u65f6\u95f4",
                                formatTime(runAt[0]), () -> pickTime(runAt));
                        // Replaces the action row's click listener so the chosen time is written
                        // back into the row.
                        timeButton.setOnClickListener(clicked -> pickTime(runAt, timeButton));
                        repeatChoice[0] = choices(new ArrayList<>(Arrays.asList(new String[]{"\u4ec5\u6267\u884c\u4e00\u6b21",
                                "\u6bcf24\u5c0f\u65f6", "\u6bcf7\u5929"})));
                    }
                    CheckBox consent = new CheckBox(c);
                    consent.setText(scheduled
                            ? "\u6211\u786e\u8ba4\u5728\u6307\u5b9a\u65f6\u95f4\u5141\u8bb8\u5f53\u524d\u89d2\u8272\u6267\u884c\u4ee5\u4e0a\u624b\u673a\u4efb\u52a1\uff0c\u654f\u611f\u6b65\u9aa4\u4ecd\u7531\u672c\u673a\u786e\u8ba4"
                            : "\u6211\u786e\u8ba4\u73b0\u5728\u5411\u6240\u9009\u624b\u673a\u63d0\u4ea4\u4ee5\u4e0a\u4efb\u52a1\uff1b\u53ef\u80fd\u53d1\u9001\u9875\u9762\u6587\u5b57/\u622a\u56fe\u5230\u6240\u9009\u6a21\u578b\u7684\u670d\u52a1\u5546");
                    consent.setTextColor(NativePhonePages.textColor());
                    consent.setButtonTintList(ColorStateList.valueOf(NativePhonePages.accent()));
                    body.addView(consent);
                    // Made once per form, so repeated submissions of an immediate task send the
                    // same id.
                    String requestId = UUID.randomUUID().toString();
                    TextView submit = Glass.button(body,
                            scheduled ? "\u4fdd\u5b58\u5b9a\u65f6\u4efb\u52a1"
                            : "\u63d0\u4ea4\u81ea\u52a8\u64cd\u4f5c\u4efb\u52a1", false, () -> {});
                    submit.setOnClickListener(clicked -> {
                        String problem;
                        if (!consent.isChecked()) {
                            problem = "\u9700\u8981\u672c\u4eba\u52fe\u9009\u786e\u8ba4\u540e\u624d\u80fd\u63d0\u4ea4";
                        } else {
                            if (!NativePhonePages.requirePermissions(c)) {
                                return;
                            }
                            String goal = goalInput.getText().toString().trim();
                            if (!goal.isEmpty()) {
                                // The empty placeholder id is refused before any request.
                                if (deviceIds.get(deviceChoice.getSelectedItemPosition()).isEmpty()) {
                                    info("\u8bf7\u660e\u786e\u9009\u62e9\u76ee\u6807\u624b\u673a\uff0c\u4e0d\u4f1a\u81ea\u52a8\u5207\u6362\u8bbe\u5907");
                                    return;
                                }
                                try {
                                    JSONObject request = new JSONObject()
                                            .put("device_id", deviceIds.get(deviceChoice.getSelectedItemPosition()))
                                            .put("goal", goal);
                                    // Scheduled bodies send at in seconds and interval 0, 86400 or
                                    // 604800 for once, every 24 hours or every 7 days.
                                    if (scheduled) {
                                        // Time in seconds; interval in seconds for once / daily / weekly.
                                        request.put("at", runAt[0] / 1000.0)
                                                .put("interval",
                                                (new int[]{0, 86400, 604800})[repeatChoice[0].getSelectedItemPosition()])
                                                .put("consent", true);
                                    } else {
                                        request.put("persona_id", persona).put("request_id", requestId);
                                    }
                                    // The button stays disabled after success, so the same form
                                    // cannot submit twice.
                                    submit.setEnabled(false);
                                    api.post(scheduled ? path + "/schedules" : "/api/plugins/phone/tasks", request,
                                            result -> {
                                        if (!alive()) {
                                            return;
                                        }
                                        if (!result.isSuccessful()) {
                                            submit.setEnabled(true);
                                            info(result.message("\u63d0\u4ea4\u5931\u8d25"));
                                            return;
                                        }
                                        info(scheduled ? "\u5b9a\u65f6\u4efb\u52a1\u5df2\u4fdd\u5b58\uff0c\u4e0d\u4ee3\u8868\u4efb\u52a1\u5df2\u7ecf\u6267\u884c\u3002"
                                                : "\u4efb\u52a1\u5df2\u53d7\u7406\uff0c\u5c1a\u672a\u5b8c\u6210\u3002\u8bf7\u67e5\u770b\u5b9e\u9645\u8fdb\u5ea6\u3002");
                                        if (scheduled) {
                                            row("\u67e5\u770b\u5b9a\u65f6\u4efb\u52a1", "", () -> {
                                                dialog.dismiss();
                                                new Page(c, api, persona, name, "\u5b9a\u65f6\u4efb\u52a1").schedules();
                                            });
                                        } else {
                                            row("\u67e5\u770b\u4efb\u52a1\u8fdb\u5ea6 / \u505c\u6b62", "",
                                                    () -> new Page(c, api, persona, name, "\u4efb\u52a1\u8be6\u60c5")
                                                    .task(result.data.optString("task_id")));
                                        }
                                    });
                                } catch (Exception e) {
                                    submit.setEnabled(true);
                                    info("\u63d0\u4ea4\u5931\u8d25\uff0c\u672a\u66f4\u6539\u6a21\u578b\u8bbe\u7f6e");
                                }
                                return;
                            }
                            problem = "\u8bf7\u8f93\u5165\u5177\u4f53\u4efb\u52a1";
                        }
                        info(problem);
                    });
                    return;
                }
                // Without automation the server's reason is shown, along with a link to the
                // settings.
                info(personaInfo == null ? "\u5f53\u524d\u89d2\u8272\u4e0d\u53ef\u7528"
                        : personaInfo.optString("automation_reason"));
                row("\u81ea\u52a8\u64cd\u4f5c\u8bbe\u7f6e",
                        "\u9009\u62e9\u53ef\u7528\u5e73\u53f0\u6216\u81ea\u5b9a\u4e49\u6a21\u578b\uff0c\u4e5f\u53ef\u8ddf\u968f\u4eba\u8bbe",
                        () -> {
                    if (NativePhonePages.requirePermissions(c)) {
                        new Page(c, api, persona, name, "\u81ea\u52a8\u64cd\u4f5c\u8bbe\u7f6e").settings();
                    }
                });
            });
        }

        /**
         * Formats local time in the default locale as yyyy-MM-dd HH:mm.
         */
        String formatTime(long millis) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
        }

        void pickTime(long[] time) {
            pickTime(time, null);
        }

        // Asks for a date and then a time; stores the result in time[0] and updates target if given.
        void pickTime(long[] time, TextView target) {
            // Both pickers start from the current value; seconds and milliseconds are zeroed once
            // a time is chosen.
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(time[0]);
            new DatePickerDialog(c, (datePicker, year, month, day) -> new TimePickerDialog(c, (timePicker, hour, minute) -> {
                instance.set(year, month, day, hour, minute, 0);
                instance.set(Calendar.MILLISECOND, 0);
                time[0] = instance.getTimeInMillis();
                if (target != null) {
                    target.setText("\u9009\u62e9\u6267\u884c\u65f6\u95f4\n" + formatTime(time[0]));
                }
            }, instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE), true).show(),
                    instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH))
                    .show();
        }

        /**
         * Lists the persona's schedules with pause or re-enable, latest run and delete actions;
         * each change reopens the page.
         */
        void schedules() {
            row("\u65b0\u5efa\u5b9a\u65f6\u4efb\u52a1",
                    "\u53ea\u7ed1\u5b9a\u5f53\u524d\u89d2\u8272\u4e0e\u6240\u9009\u6388\u6743\u624b\u673a",
                    () -> new Page(c, api, persona, name, "\u65b0\u5efa\u5b9a\u65f6\u4efb\u52a1").newTask(true));
            api.get(path + "/schedules", response -> {
                if (!alive()) {
                    return;
                }
                String message;
                if (!response.isSuccessful()) {
                    message = response.message("\u8bfb\u53d6\u5b9a\u65f6\u4efb\u52a1\u5931\u8d25");
                } else {
                    JSONArray scheduleList = response.data.optJSONArray("schedules");
                    if (scheduleList != null && scheduleList.length() != 0) {
                        for (int i = 0; i < scheduleList.length(); i++) {
                            JSONObject schedule = scheduleList.optJSONObject(i);
                            if (schedule != null) {
                                String scheduleId = schedule.optString("id");
                                String goal = schedule.optString("goal");
                                boolean enabled = schedule.optBoolean("enabled");
                                body.addView(NativePhonePages.label(c,
                                        new StringBuilder()
                                        .append(enabled ? "\u5df2\u542f\u7528 \u00b7 "
                                        : "\u5df2\u6682\u505c/\u5355\u6b21\u5df2\u9886\u53d6 \u00b7 ")
                                        .append(formatTime((long) (schedule.optDouble("next_at") * 1000.0))).append("\n")
                                        .append(goal).append("\n").append(schedule.optString("last_result")).toString(), 15));
                                row(enabled ? "\u6682\u505c\u6b64\u8ba1\u5212"
                                        : "\u91cd\u65b0\u786e\u8ba4\u542f\u7528",
                                        "\u91cd\u65b0\u542f\u7528\u4e0d\u4f1a\u8865\u8dd1\u5df2\u8fc7\u671f\u65f6\u95f4",
                                        () -> NativePhonePages.confirm(c)
                                        .setTitle(enabled ? "\u6682\u505c\u5b9a\u65f6\u4efb\u52a1\uff1f"
                                        : "\u786e\u8ba4\u91cd\u65b0\u542f\u7528\u8ba1\u5212\uff1f").setMessage(goal)
                                        .setNegativeButton("\u53d6\u6d88", null)
                                        .setPositiveButton(enabled ? "\u6682\u505c" : "\u786e\u8ba4\u542f\u7528",
                                        (dialogInterface, which) -> {
                                    // Turning a schedule back on sends consent true; pausing sends
                                    // false for both fields.
                                    try {
                                        // Re-enabling also carries the user's renewed consent.
                                        api.put(path + "/schedules/" + scheduleId,
                                                new JSONObject().put("enabled", !enabled).put("consent", !enabled),
                                                result -> {
                                            if (result.isSuccessful()) {
                                                this.dialog.dismiss();
                                                new Page(c, api, persona, name, "\u5b9a\u65f6\u4efb\u52a1").schedules();
                                            } else {
                                                info(result.message("\u4fee\u6539\u5931\u8d25"));
                                            }
                                        });
                                    } catch (Exception e) {
                                        info("\u4fee\u6539\u5931\u8d25");
                                    }
                                }).show());
                                if (!schedule.optString("last_task").isEmpty()) {
                                    row("\u67e5\u770b\u6700\u8fd1\u6267\u884c\u8fdb\u5ea6", "",
                                            () -> new Page(c, api, persona, name, "\u4efb\u52a1\u8be6\u60c5")
                                            .task(schedule.optString("last_task")));
                                }
                                row("\u5220\u9664\u6b64\u8ba1\u5212",
                                        "\u4e0d\u5220\u9664\u804a\u5929\u3001\u56de\u5fc6\u6216\u5176\u4ed6\u89d2\u8272\u7684\u4efb\u52a1",
                                        () -> NativePhonePages.confirm(c)
                                        .setTitle("\u5220\u9664\u6b64\u5b9a\u65f6\u4efb\u52a1\uff1f").setMessage(goal)
                                        .setNegativeButton("\u53d6\u6d88", null)
                                        .setPositiveButton("\u5220\u9664",
                                        (dialogInterface, which) -> api.delete(path + "/schedules/" + scheduleId, result -> {
                                    if (result.isSuccessful()) {
                                        this.dialog.dismiss();
                                        new Page(c, api, persona, name, "\u5b9a\u65f6\u4efb\u52a1").schedules();
                                    } else {
                                        info(result.message("\u5220\u9664\u5931\u8d25"));
                                    }
                                })).show());
                            }
                        }
                        return;
                    }
                    message = "\u5f53\u524d\u89d2\u8272\u8fd8\u6ca1\u6709\u5b9a\u65f6\u4efb\u52a1";
                }
                info(message);
            });
        }

        // Lists this persona's task history; tap opens details, long press deletes a record.
        void tasks() {
            // Marks this page as the task list, so a delete reloads it in place.
            taskHistory = true;
            // The body is cleared and the state line added back, so reloads don't duplicate rows.
            body.removeAllViews();
            body.addView(state);
            rows = null;
            api.get("/api/plugins/phone/tasks", response -> {
                if (!alive()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    info(response.message("\u8bfb\u53d6\u4efb\u52a1\u8bb0\u5f55\u5931\u8d25"));
                    return;
                }
                JSONArray taskList = response.data.optJSONArray("tasks");
                int shown = 0;
                if (taskList != null) {
                    for (int index = 0; index < taskList.length(); index++) {
                        JSONObject taskInfo = taskList.optJSONObject(index);
                        // Only this persona's tasks are listed; the count decides whether the
                        // empty message appears.
                        if (taskInfo != null && persona.equals(taskInfo.optString("persona_id"))) {
                            String taskId = taskInfo.optString("task_id");
                            shown++;
                            String status = taskInfo.optString("status");
                            Glass.Row historyRow = row(taskInfo.optString("goal"),
                                    "\u70b9\u51fb\u67e5\u770b \u00b7 \u957f\u6309\u5220\u9664\u8bb0\u5f55", () -> {
                                Page page = new Page(c, api, persona, name, "\u4efb\u52a1\u8be6\u60c5");
                                page.historyParent = this;
                                page.task(taskId);
                            }, NativePhonePages.statusTone(status));
                            historyRow.state(NativePhonePages.compactStatus(status), NativePhonePages.statusTone(status));
                            historyRow.setContentDescription("\u4efb\u52a1\u8bb0\u5f55\uff1a" + taskInfo.optString("goal")
                                    + "\uff1b\u957f\u6309\u5220\u9664");
                            historyRow.setOnLongClickListener(view -> {
                                view.performHapticFeedback(0);
                                deleteTaskHistory(taskId, taskInfo.optString("status"));
                                return true;
                            });
                        }
                    }
                }
                if (shown == 0) {
                    info("\u5f53\u524d\u89d2\u8272\u6682\u65e0\u624b\u673a\u4efb\u52a1\u8bb0\u5f55\u3002\u5c1a\u672a\u6267\u884c\u7684\u4efb\u52a1\u4e0d\u4f1a\u663e\u793a\u4e3a\u5b8c\u6210\u3002");
                }
            });
        }
        /**
         * Confirms and deletes one task record. Non-terminal tasks get a warning that deleting
         * does not stop them. Afterwards the list page reloads itself, or the parent list reloads
         * and this detail closes, or a new list opens.
         */
        void deleteTaskHistory(String id,String status){boolean running=!Arrays.asList("done","failed","cancelled","expired").contains(status);
            confirm(c).setTitle("删除这条任务记录？").setMessage(running?"此任务仍在进行。删除只将它从任务记录中移除，不会停止执行，也不会删除已保存的技能和操作记忆。需要停止时请先进入任务详情。":"仅从任务记录中移除，不会清空聊天、已保存的技能或操作记忆。").setNegativeButton("取消",null)
                .setPositiveButton("删除记录",(d,w)->api.delete("/api/plugins/phone/tasks/"+id+"?persona_id="+Uri.encode(persona),r->{ if(!alive())return;
                    if(r.isSuccessful()){ if(taskHistory)tasks(); else if(historyParent!=null&&historyParent.alive()){historyParent.tasks(); dialog.dismiss();}
                    else{ dialog.dismiss(); new Page(c,api,persona,name,"任务记录").tasks(); } }
                    else info(r.message("删除记录失败，请重试"));})).show();}
        /**
         * Sends an answer or steering text to an existing task. The request id and text are reused
         * until a definite reply; 4xx resets them for a new attempt, while other failures keep
         * them so a retry is recognised as the same command.
         */
        void continueTask(String id,String kind){info("沿用此任务与执行手机，不新建任务。付款等敏感确认仍须在执行手机完成。网络不确定时只核对同一指令，不重复发送。");
            EditText input=edit("补充给当前任务的要求或回答"); String[] rid={null}, text={null}; TextView submit;
            // The request id and text are kept until a definite answer, so a retry checks the same command instead of sending a new one
            submit=Glass.button(body,"发送到此任务",false,()->{}); submit.setOnClickListener(x->{String value=input.getText().toString().trim(); if(value.isEmpty()){info("请填写需要补充的内容");return;}
                if(rid[0]==null){rid[0]=UUID.randomUUID().toString(); text[0]=value;} input.setEnabled(false); submit.setEnabled(false);
                try{JSONObject body=new JSONObject().put("kind",kind).put("text",text[0]).put("request_id",rid[0]);
                    api.post("/api/plugins/phone/tasks/"+Uri.encode(id)+"/command",body,r->{ if(!alive())return; if(r.isSuccessful()){ if(r.data.optBoolean("accepted")){info("补充已受理，沿用原任务；尚不代表已经执行。请查看实际进度。");
                                row("查看此任务进度","",()->{dialog.dismiss();new Page(c,api,persona,name,"任务详情").task(id);});}
                            else info("原任务已结束，不会重复执行。请返回任务详情核对结果。"); }
                        else{submit.setEnabled(true); if(r.status>=400&&r.status<500){rid[0]=null;text[0]=null;input.setEnabled(true);info(r.message("当前状态不能继续，请刷新任务"));}
                            else{submit.setText("核对本条补充（不重复执行）");info("发送结果待确认。再次点击会使用同一编号核对，不会重复发送。请勿另外新建相同任务。");}}});
                }catch(Exception e){submit.setEnabled(true);info("发送结果待确认，请用同一按钮核对。");}});}
        /**
         * Task detail. It is refused if the task belongs to another persona, and it offers
         * continuing, handoff, process view, stop and delete depending on status.
         */
        void task(String id){api.get("/api/plugins/phone/tasks/"+id,r->{ if(!alive())return; if(!r.isSuccessful()){info(r.message("读取任务失败"));return;}
            JSONObject t=r.data; if(!persona.equals(t.optString("persona_id"))){info("任务不属于当前角色");return;}
            String status=t.optString("status");
            info("状态："+NativePhonePages.statusLabel(status)+"\n执行手机："+t.optString("device_label",t.optString("device_id"))+"\n"+
                    t.optString("goal")+"\n"+t.optString("result")+"\n核验："+(t.optBoolean("verified")?"已核验":"未核验，请自行验收"));
            // Refreshing opens a new detail page that keeps the same history parent, then closes
            // this one.
            row("刷新进度","",()->{Page p=new Page(c,api,persona,name,"任务详情"); p.historyParent=historyParent; dialog.dismiss(); p.task(id);});
            if("waiting_for_answer".equals(status)||"running".equals(status)){
                // A task waiting for an answer sends kind answer; a running task sends steer.
                row("继续此任务对话","补充要求或回答，沿用原任务与手机，不重建任务", ()->new Page(c,api,persona,name,"继续任务对话")
                    .continueTask(id,"waiting_for_answer".equals(status)?"answer":"steer"));}
            else if(NativePhonePages.needsHandoff(status)){
                row("查看本次确认 / 接管","允许这一次、拒绝，或本人接管；仅作用于此任务",()->NativePhonePages.openTaskHandoff(c,api,persona,id,()->alive(),nested->{}));}
            LinearLayout process=Glass.column(c);
            body.addView(process);
            // The process row appears only after the settings reply and only when show_process is
            // on.
            api.get(path+"/settings",sr->{ if(alive()&&sr.isSuccessful()){ if(sr.data.optBoolean("show_process",true)){
                    new Glass.Row(process,"查看过程","公开进度说明、实际工具步骤、耗时与 Token；只读本机已有记录","",Glass.CYAN,()->NativePhonePages.openProcess(c,api,persona,id));
                }else process.addView(NativePhonePages.label(c,"思考 / 执行过程显示已关闭；任务结果与停止入口不受影响。",14)); }});
            // Stop is offered only for non-terminal statuses.
            if(!Arrays.asList("done","failed","cancelled","expired").contains(status))
                row("请求停止此任务","撤销后续模型调用，手机停止状态以回执为准",()->confirm(c).setTitle("请求停止手机任务？")
                    .setNegativeButton("取消",null).setPositiveButton("请求停止",(d,w)->{try{api.post("/api/plugins/phone/tasks/"+id+"/command",new JSONObject().put("kind","cancel"),rr->info(rr.isSuccessful()?"已请求停止，请刷新查看实际状态":rr.message("停止失败")));}catch(Exception e){info("停止失败");}}).show());
            Glass.gap(body,16);
            Glass.button(body,"删除任务记录",true,()->deleteTaskHistory(id,status));});}
        // Model settings page: picks chat models for the main, light and vision roles, searches the
        // catalog and saves the result for the current persona.
        final class ModelSettings {
            /**
             * Index 0, 1 and 2 line up in roles, titles and modelRows; Main, Light and Vision are
             * the keys in the saved models object.
             */
            final String[] roles={"Main","Light","Vision"},titles={"主模型","轻量模型","视觉模型"};
            final JSONArray catalog=new JSONArray(); final JSONObject draft; final JSONObject personaModel; final Glass.Row[] modelRows=new Glass.Row[3];
            final Switch process, screenshots; boolean saving=false,dirty=false;
            /**
             * The saved models are deep-copied through toString, so edits touch only the draft
             * until save.
             */
            ModelSettings(JSONObject config,JSONObject current){ JSONObject saved=current.optJSONObject("models"); JSONObject copy;
                try{copy=saved==null?new JSONObject():new JSONObject(saved.toString());}catch(Exception e){copy=new JSONObject();} draft=copy;
                JSONObject ps=config.optJSONObject("personas"); personaModel=ps==null?null:ps.optJSONObject(persona);
                // Uses model_catalog when present, otherwise builds entries from the providers
                // lists with vision_known false. Non-chat names are skipped: "whisper-1" or
                // "text-embedding-3-small" are excluded, "gpt-4o" is kept, and "mytts" stays
                // because tts must stand between separators or the string ends.
                JSONArray ready=config.optJSONArray("model_catalog"); if(ready!=null)for(int i=0;i<ready.length();i++){JSONObject item=ready.optJSONObject(i); if(item!=null&&!nonChat(item.optString("model")))catalog.put(item);}
                else{JSONObject providers=config.optJSONObject("providers");
                    if(providers!=null)for(Iterator<String> keys=providers.keys();keys.hasNext();){String provider=keys.next();
                        JSONArray models=providers.optJSONArray(provider); if(models==null)continue;
                        for(int i=0;i<models.length();i++){String model=models.optString(i); if(model.isEmpty()||nonChat(model))continue; try{catalog.put(new JSONObject().put("provider",provider).put("model",model).put("vision_known",false));}catch(Exception ignored){}}}}
                info("未单独选择时跟随当前人设；修改后点击右上角保存。仅对当前人设生效。");
                // The right pill becomes the save button for this page.
                surface.right.setText("保存"); surface.right.setVisibility(View.VISIBLE); surface.right.setMinHeight(NativePhonePages.dp(c,44)); surface.right.setContentDescription("保存当前人设自动操作设置");
                surface.right.setOnClickListener(v->save()); Glass.section(body,"模型选择","");
                // Rows ignore taps while a save runs; each opens a picker for its role.
                for(int i=0;i<3;i++){int role=i; modelRows[i]=row(titles[i],"",()->{if(!saving)picker(role);}); fullName(modelRows[i].subtitle);} refresh();
                Glass.section(body,"过程显示","");
                process=new Switch(c); process.setText("显示思考 / 执行过程"); process.setTextColor(NativePhonePages.textColor());
                process.setPadding(NativePhonePages.dp(c,12),NativePhonePages.dp(c,14),NativePhonePages.dp(c,12),NativePhonePages.dp(c,14));
                process.setChecked(current.optBoolean("show_process",true)); process.setThumbTintList(ColorStateList.valueOf(NativePhonePages.accent())); body.addView(process);
                // The archive gets the current server values when the page opens.
                NativePhoneProcessSessionArchive.display(c,api,persona,current.optBoolean("show_process",true));
                screenshots=new Switch(c); screenshots.setText("发送执行任务截图");
                screenshots.setTextColor(NativePhonePages.textColor());
                screenshots.setPadding(NativePhonePages.dp(c,12),NativePhonePages.dp(c,14),NativePhonePages.dp(c,12),NativePhonePages.dp(c,14));
                screenshots.setChecked(current.optBoolean("send_task_screenshots",true));
                screenshots.setThumbTintList(ColorStateList.valueOf(NativePhonePages.accent())); body.addView(screenshots);
                NativePhoneProcessSessionArchive.screenshots(c,api,persona,screenshots.isChecked());
                TextView shotHint=NativePhonePages.label(c,"默认开启。首尾截图与执行步骤一起折叠，点击箭头展开或收起，重新进入聊天默认收起。关闭后仅在展开的执行过程内查看，也可进入完整过程查看。其他手机执行的截图在执行手机查看；无截图时不伪造。",13);
                shotHint.setTextColor(Glass.muted()); body.addView(shotHint);
                // Toggling either switch only marks the page dirty; nothing is sent until save.
                process.setOnCheckedChangeListener((b,on)->{changed();}); screenshots.setOnCheckedChangeListener((b,on)->changed());
                TextView hint=NativePhonePages.label(c,"模型和过程开关均在保存后生效。API 地址与密钥沿用现有服务商设置，不另行保存。平台模型按实际 Token 计费，自定义模型使用对应 API 额度。",13);
                hint.setPadding(NativePhonePages.dp(c,4),NativePhonePages.dp(c,12),NativePhonePages.dp(c,4),NativePhonePages.dp(c,8));
                body.addView(hint);
                // A warning shows when the server says the current model is unavailable.
                if(!current.optBoolean("available",true)){TextView warn=NativePhonePages.label(c,current.optString("reason","当前模型不可用，请重新选择"),14); body.addView(warn);}
                // Fires on cancel, such as the back button, not on a plain dismiss like the header
                // close icon.
                dialog.setOnCancelListener(d->{if(dirty&&!saving)Toast.makeText(c,"未保存的自动操作设置已放弃",Toast.LENGTH_SHORT).show();});}
            /**
             * Label when a role has no own model: Main follows the persona, and the others follow
             * Main.
             */
            String defaultLabel(int role){return role==0?"跟随当前人设":role==1?"跟随主模型":"跟随主模型能力";}
            // Skips speech, embedding and reranking models, which cannot chat
            boolean nonChat(String model){String lower=model.toLowerCase(Locale.ROOT); return lower.matches(".*(?:^|[/_.:-])(tts|asr|embeddings?|reranker?|whisper)(?:$|[/_.:-]).*");}
            /**
             * Two-line provider/model text; "" for null.
             */
            String ref(JSONObject ref){return ref==null?"":ref.optString("provider")+"\n"+ref.optString("model");}

            /**
             * Main's own choice, or else the persona's model as a provider/model pair; null when
             * neither exists.
             */
            JSONObject inherited() {
                JSONObject main = draft.optJSONObject("Main");
                if (main != null) return main;
                try { return personaModel == null ? null : new JSONObject().put("provider", personaModel.optString("provider")).put("model", personaModel.optString("model")); } catch (Exception ignored) { return null; }
            }
            void refresh() {
                for (int i = 0; i < 3; i++) {
                    JSONObject own = draft.optJSONObject(roles[i]);
                    String value = own == null ? defaultLabel(i) : ref(own);
                    // The main role falls back to the persona's model, the others to the main model.
                    JSONObject fallback = i == 0 ? personaModel : inherited();
                    // When following, the model that would be used is shown under the label.
                    if (own == null && fallback != null) value += "\n" + ref(fallback);
                    modelRows[i].subtitle.setText(value);
                    modelRows[i].state(own == null ? "跟随" : "已选", own == null ? Glass.CYAN : Glass.VIOLET);
                }
            }
            void changed() {
                dirty = true;
                surface.right.setText("保存");
                info("有未保存的修改 · 点击右上角保存后生效");
            }
            /**
             * Sends models and both switches in one PUT with all controls locked; each result path
             * unlocks them, and only success clears dirty.
             */
            void save() {
                if (saving) return;
                saving = true;
                surface.right.setText("保存中");
                surface.right.setEnabled(false);
                process.setEnabled(false);
                screenshots.setEnabled(false);
                for (Glass.Row row : modelRows) row.setEnabled(false);
                try {
                    JSONObject body = new JSONObject().put("models", new JSONObject(draft.toString()))
                        .put("show_process", process.isChecked()).put("send_task_screenshots", screenshots.isChecked());
                    api.put(path + "/settings", body, response -> {
                        saving = false;
                        if (!alive()) return;
                        surface.right.setText("保存");
                        surface.right.setEnabled(true);
                        process.setEnabled(true);
                        screenshots.setEnabled(true);
                        for (Glass.Row row : modelRows) row.setEnabled(true);
                        if (!response.isSuccessful()) { info(response.message("保存失败，当前选择已保留，请重试")); return; }
                        dirty = false;
                        // The archive takes the values the server echoed, falling back to the
                        // switch states.
                        NativePhoneProcessSessionArchive.display(c, api, persona, response.data.optBoolean("show_process", process.isChecked()));
                        NativePhoneProcessSessionArchive.screenshots(c, api, persona, response.data.optBoolean("send_task_screenshots", screenshots.isChecked()));
                        info("已保存 · 仅对当前人设生效");
                    });
                } catch (Exception failure) {
                    saving = false;
                    surface.right.setText("保存");
                    surface.right.setEnabled(true);
                    process.setEnabled(true);
                    screenshots.setEnabled(true);
                    for (Glass.Row row : modelRows) row.setEnabled(true);
                    info("保存失败，当前选择已保留，请重试");
                }
            }
            /**
             * Picker page for one role: an optional follow row when not searching, then catalog
             * models matching the query, 30 at a time, with vision-only filtering for the vision
             * role.
             */
            void picker(int index) {
                Page picker = new Page(c, api, persona, name, "选择" + titles[index]);
                picker.info(index == 2 ? "仅列出已标注支持视觉的聊天模型。选择后返回，点击设置页右上角保存。" : "可选平台或自定义服务商；支持视觉的模型有单独标记。选择后返回，点击设置页右上角保存。");
                EditText search = new EditText(picker.c);
                search.setSingleLine(true);
                search.setHint("搜索模型 / 服务商名称");
                search.setContentDescription("搜索模型或服务商");
                search.setTag("phone_model_search");
                search.setTextColor(textColor());
                search.setHintTextColor(Glass.muted());
                search.setTextSize(14);
                search.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
                search.setBackground(Glass.shape(c, light() ? 0x08000000 : 0x10ffffff, 18, Glass.alpha(Glass.CYAN, 0.18f)));
                LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                searchParams.setMargins(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 6));
                // The search box is placed at index 1 of the root, under the header and above the
                // scroll area.
                picker.surface.root.addView(search, 1, searchParams);
                LinearLayout results = Glass.column(picker.c);
                picker.body.addView(results);
                // The selection is read once when the picker opens, to mark the current row.
                JSONObject current = draft.optJSONObject(roles[index]);
                Handler searchHandler = new Handler(Looper.getMainLooper());
                // limit grows by 30 with each load-more tap and goes back to 30 on every text
                // change.
                final class ModelResults implements Runnable { int limit = 30; public void run() {
                    if (!picker.alive() || !alive()) return;
                    results.removeAllViews();
                    String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                    if (query.isEmpty()) {
                        LinearLayout head = Glass.group(results);
                        Glass.Row row = new Glass.Row(head, defaultLabel(index), index == 0 ? "始终使用当前 AI 人设选择的服务商和模型" : "未独立指定时使用主模型；视觉能力以模型配置为准", current == null ? "当前" : "", Glass.CYAN, () -> {
                            if (!alive() || saving) return;
                            draft.remove(roles[index]);
                            changed();
                            refresh();
                            picker.dialog.dismiss();
                        });
                        fullName(row.subtitle);
                    }
                    LinearLayout group = null;
                    int total = 0;
                    for (int i = 0; i < catalog.length(); i++) {
                        JSONObject item = catalog.optJSONObject(i);
                        if (item == null || (index == 2 && !item.optBoolean("vision"))) continue;
                        String provider = item.optString("provider"), model = item.optString("model"), name = item.optString("display_name", model), haystack = (provider + "\n" + model + "\n" + name).toLowerCase(Locale.ROOT);
                        // Case-insensitive match on provider, model and display name; an empty
                        // query matches everything.
                        if (!haystack.contains(query)) continue;
                        total++;
                        // Matches beyond the limit are still counted so the total is correct.
                        if (total > limit) continue;
                        if (group == null) group = Glass.group(results);
                        boolean selected = current != null && provider.equals(current.optString("provider")) && model.equals(current.optString("model"));
                        String kind = item.optString("billing_kind"), detail = ("platform".equals(kind) ? "平台服务商" : "custom".equals(kind) ? "自定义服务商" : "服务商") + "：" + provider;
                        if (!name.equals(model)) detail += "\n" + name;
                        detail += "\n" + (item.optBoolean("vision") ? "支持视觉 · 可接收图片" : item.has("vision") ? "未标注视觉能力" : "视觉能力未标注，以现有配置为准");
                        Glass.Row row = new Glass.Row(group, model, detail, selected ? "已选" : item.optBoolean("vision") ? "视觉" : "", Glass.CYAN, () -> {
                            if (!alive() || saving) return;
                            try { draft.put(roles[index], new JSONObject().put("provider", provider).put("model", model)); changed(); refresh(); picker.dialog.dismiss(); }
                            catch (Exception ignored) { picker.info("无法选择该模型，请重试"); }
                        }, "自动操作设置");
                        fullName(row.title);
                        fullName(row.subtitle);
                    }
                    if (total == 0) {
                        TextView empty = label(picker.c, query.isEmpty() ? (index == 2 ? "暂无已标注视觉能力的模型。可跟随主模型，或在现有服务商设置中配置模型能力。" : "暂无可用聊天模型，请检查现有服务商设置及使用权限。") : "未找到匹配模型，试试模型 ID 或服务商名称。", 14);
                        empty.setPadding(dp(c, 8), dp(c, 20), dp(c, 8), dp(c, 20));
                        results.addView(empty);
                    }
                    if (total > limit) {
                        TextView more = label(picker.c, "已显示 " + limit + " / " + total + " 个模型，搜索可查找全部", 13);
                        more.setPadding(dp(c, 8), dp(c, 12), dp(c, 8), dp(c, 8));
                        results.addView(more);
                        Glass.button(results, "加载更多模型", false, () -> { limit += 30; run(); });
                    }
                    picker.surface.right.setText(total + " 个");
                    picker.surface.right.setVisibility(View.VISIBLE);
                } }
                ModelResults render = new ModelResults();
                search.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    public void onViewAttachedToWindow(View view) {}
                    // Leaving the window cancels a pending search render.
                    public void onViewDetachedFromWindow(View view) { searchHandler.removeCallbacks(render); }
                });
                search.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                    // A 180 ms debounce: each keystroke replaces the pending render.
                    public void onTextChanged(CharSequence value, int start, int before, int count) {
                        render.limit = 30;
                        searchHandler.removeCallbacks(render);
                        searchHandler.postDelayed(render, 180);
                    }
                    public void afterTextChanged(Editable value) {}
                });
                render.run();
                // The keyboard stays hidden when the picker opens, and the page resizes once it is
                // shown.
                picker.dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

}
