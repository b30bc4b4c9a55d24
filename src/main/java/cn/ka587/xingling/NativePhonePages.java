package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class NativePhonePages {

    private static volatile NativeApiClient overlayApi;
    private static String overlayIdentity = "";

    private NativePhonePages() {}

    /**
     * Rebuilds the shared overlay client only when the base, media or session URL or the device id
     * changes; the user agent is not part of the identity. The old client is shut down before
     * replacement. If any reflective read fails, the existing client stays in place.
     */
    private static synchronized void rememberOverlayApi(Context context, NativeApiClient source) {
        try {
            String base = (String) field(source, "baseUrl");
            String media = (String) field(source, "mediaBaseUrl");
            String session = (String) field(source, "sessionBaseUrl");
            String userAgent = (String) field(source, "userAgent");
            String device = (String) field(source, "deviceId");
            String id = base + '|' + media + '|' + session + '|' + device;
            if (overlayApi == null || !id.equals(overlayIdentity)) {
                if (overlayApi != null) overlayApi.shutdown();
                overlayApi = new NativeApiClient(context.getApplicationContext(), base, media,
                        session, userAgent, device, (running, size) -> {});
                overlayIdentity = id;
            }
        } catch (Exception ignored) {
            Log.w("NativePhonePages", "Overlay transport unavailable");
        }
    }

    /**
     * Always answers through callback with a JSON string of the form {"status":..,"data":..}. It
     * answers 401 before any overlay client exists, 400 for methods other than GET and POST, and
     * 503 if the response cannot be wrapped.
     */
    public static void overlayRequest(
            String personaId, String method, JSONObject payload, Consumer<String> callback) {
        NativeApiClient api = overlayApi;
        if (api == null) {
            callback.accept("{\"status\":401,\"data\":{\"error\":\"请先打开星灵AI并登录，再打开悬浮聊天\"}}");
            return;
        }
        // The session cookie cache is cleared before every call, so each request reads the current
        // session rather than a cached one.
        api.clearSessionCookieCache();
        String path = "/api/plugins/phone/personas/" + Uri.encode(personaId) + "/overlay";
        NativeApiClient.JsonCallback json = r -> {
            try {
                callback.accept(new JSONObject()
                        .put("status", r.status).put("data", r.data).toString());
            } catch (Exception e) { callback.accept("{\"status\":503}"); }
        };
        if ("GET".equals(method)) {
            // GET sends its arguments as query parameters. A missing generation is sent as 0 and a
            // missing device_id as an empty value.
            api.get(path + "?device_id=" + Uri.encode(payload.optString("device_id")) +
                    "&generation=" + payload.optLong("generation"), json);
        } else if ("POST".equals(method)) api.post(path, payload, json);
        else callback.accept("{\"status\":400}");
    }

    /**
     * Calls back with null when there is no client or no persona id.
     */
    public static void overlayAvatar(String personaId, Consumer<Drawable> callback) {
        NativeApiClient api = overlayApi;
        if (api == null || personaId == null || personaId.isEmpty()) {
            callback.accept(null);
            return;
        }
        api.clearSessionCookieCache();
        api.loadDrawable("/api/personas/" + Uri.encode(personaId) + "/avatar",
                d -> callback.accept(api != overlayApi ? null : d));
    }

    /**
     * Both collections hold their values weakly, so tracked dialogs can be collected without being
     * dismissed first.
     */
    private static final ArrayList<WeakReference<Dialog>> pages = new ArrayList<>();
    private static final Map<Object, WeakReference<ChatProcess>> chatProcesses =
            new WeakHashMap<>();

    /**
     * Binds the dialog to the Activity found by unwrapping the context chain, so onHostNavigation
     * can close it. This replaces any dismiss listener set earlier on the dialog.
     */
    static void trackPage(Dialog dialog, Context source) {
        Context base = source;
        while (base instanceof ContextWrapper && !(base instanceof Activity)) {
            Context next = ((ContextWrapper) base).getBaseContext();
            // Stops on a wrapper that returns itself as its base, which would otherwise loop
            // forever. A null base ends the loop because null is not a ContextWrapper.
            if (next == base) break;
            base = next;
        }
        if (base instanceof Activity) dialog.setOwnerActivity((Activity) base);
        pages.removeIf(reference -> reference.get() == null);
        pages.add(new WeakReference<>(dialog));
        dialog.setOnDismissListener(ignored -> pages.removeIf(reference ->
                reference.get() == null || reference.get() == dialog));
    }

    public static void onHostNavigation(Activity activity) {
        // Iterates a copy because dismiss() runs the listener set in trackPage, which removes
        // entries from pages.
        for (WeakReference<Dialog> reference : new ArrayList<>(pages)) {
            Dialog page = reference.get();
            if (page != null && page.getOwnerActivity() == activity && page.isShowing()) {
                page.dismiss();
            }
        }
        pages.removeIf(reference -> reference.get() == null);
    }

    static Object field(Object target, String name) throws Exception {
        Field value = target.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value.get(target);
    }

    /**
     * Reads a static int colour from NativeUi by name. Any failure, such as a missing class or
     * field or a non-int type, yields fallback.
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
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static int textColor() { return color("TEXT", 0xffe9edf4); }

    static int panel() { return color("PANEL", 0xff202a36); }

    static int accent() { return color("ACCENT", 0xff07c160); }

    static int background() { return color("BACKGROUND", 0xff111820); }

    static boolean light() {
        // Dark text implies a light background, so text luminance below 0.5 selects the light
        // theme.
        return Color.luminance(textColor()) < .5f;
    }

    static Context themed(Context context) {
        return new ContextThemeWrapper(context, light()
                ? android.R.style.Theme_DeviceDefault_Light_NoActionBar
                : android.R.style.Theme_DeviceDefault_NoActionBar);
    }

    static AlertDialog.Builder confirm(Context context) {
        return new AlertDialog.Builder(themed(context));
    }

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

    static TextView action(
            LinearLayout parent, String title, String detail, Runnable action) {
        Context context = parent.getContext();
        TextView row = label(context, title + (detail.isEmpty() ? "" : "\n" + detail), 16);
        setActionText(row, title, detail);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(context, 72));
        row.setPadding(dp(context, 16), dp(context, 14), dp(context, 12), dp(context, 14));
        row.setCompoundDrawablePadding(dp(context, 14));
        Drawable leading = icon(title, accent());
        Drawable trailing = icon("进入", color("MUTED", 0xff929aa8));
        leading.setBounds(0, 0, dp(context, 24), dp(context, 24));
        trailing.setBounds(0, 0, dp(context, 18), dp(context, 18));
        row.setCompoundDrawablesRelative(leading, null, trailing, null);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(panel());
        shape.setCornerRadius(dp(context, 14));
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(accent() & 0x00ffffff | 0x22000000), shape, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(context, 4), 0, dp(context, 4));
        parent.addView(row, params);
        row.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            action.run();
        });
        return row;
    }

    static void setActionText(TextView row, String title, String detail) {
        row.setText(title + (detail.isEmpty() ? "" : "\n" + detail));
        if (!detail.isEmpty()) {
            SpannableString line = new SpannableString(title + "\n" + detail);
            // The spans start after the newline, at title.length() + 1, so only the detail line is
            // 13dp (the true flag means dip units) and muted.
            line.setSpan(new AbsoluteSizeSpan(13, true), title.length() + 1,
                    line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.setSpan(new ForegroundColorSpan(color("MUTED", 0xff929aa8)),
                    title.length() + 1, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            row.setText(line);
        }
    }

    /**
     * Calls completed() on the bridge's singleton INSTANCE. Any reflective failure, including a
     * missing bridge class, returns an empty list.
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

    public static boolean permissionsReady(Context context) {
        List<?> steps = permissionSteps(context);
        // Ready only with exactly six entries, each Boolean.TRUE. An empty list or any non-Boolean
        // entry counts as not ready.
        return steps.size() == 6 && !steps.contains(Boolean.FALSE)
                && steps.stream().allMatch(Boolean.TRUE::equals);
    }

    static String permissionSummary(Context context) {
        List<?> steps = permissionSteps(context);
        if (steps.size() != 6) return "无法核实本机授权，请打开权限页检查；未开放其他设置";
        // missing is the index of the first step that is not TRUE. For example, with steps
        // T,T,F,T,F,T, complete is 4 and the text asks for step 3.
        int missing = -1, complete = 0;
        for (int i = 0; i < steps.size(); i++) {
            if (Boolean.TRUE.equals(steps.get(i))) complete++; else if (missing < 0) missing = i;
        }
        return missing < 0 ? "必要授权已就绪 · 6 / 6 步 · 可继续连接人设"
                : "已完成 " + complete + " / 6 步 · 请先完成第 " + (missing + 1)
                + " 步；其他设置暂不可用";
    }

    public static boolean requirePermissions(Context context) {
        if (permissionsReady(context)) return true;
        Toast.makeText(context, "请先按步骤完成本软件的必要授权", Toast.LENGTH_LONG).show();
        launchLocal(context, "permissions");
        return false;
    }

    static void launchBridge(Context context) {
        try {
            Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod("show", Context.class).invoke(null, context);
        } catch (Exception ignored) {
            Toast.makeText(context, "当前测试包未包含本机控制页",
                    Toast.LENGTH_LONG).show();
        }
    }

    static String currentDeviceId(Context context) {
        try {
            return (String) Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod("currentDeviceId", Context.class).invoke(null, context);
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean localEnabled(Context context) {
        try {
            return Boolean.TRUE.equals(Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod("enabled", Context.class).invoke(null, context));
        } catch (Exception ignored) {
            return false;
        }
    }

    static String localExecutionStatus(Context context) {
        try {
            return (String) Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod("status", Context.class).invoke(null, context);
        } catch (Exception ignored) {
            return "本机执行状态不可读";
        }
    }

    static boolean localExecution(Context context, boolean enabled) {
        try {
            Object result = Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                    .getMethod(enabled ? "enableConfirmed" : "stop", Context.class)
                    .invoke(null, context);
            // Stopping counts as success whenever the call does not throw. Enabling needs the
            // bridge to return Boolean.TRUE.
            return !enabled || Boolean.TRUE.equals(result);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean localExecutorAvailable() {
        try {
            // Passing false only checks that the class exists, without running its static
            // initialiser.
            Class.forName("com.pelberio.mika.bridge.PhoneLocalControl", false,
                    NativePhonePages.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Requires the expected field types, and testing_only must differ from publish_allowed. A
     * response with both true or both false is treated as not ready.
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

    public static void mountPhonePanel(
            Context context, NativeApiClient api, LinearLayout target) {
        new ControlPanel(context, api, target);
    }

    public static Dialog showPhoneConsole(Context context, NativeApiClient api) {
        Glass.Surface surface = new Glass.Surface(context, "手机控制 · MCP插件", "刷新");
        ControlPanel panel = new ControlPanel(surface.c, api, surface.body);
        surface.right.setOnClickListener(ignored -> panel.refresh());
        return surface.dialog;
    }

    static boolean isCurrentPhone(Context context, String deviceId) {
        String current = currentDeviceId(context);
        // An unknown current id never matches, even against an empty deviceId.
        return !current.isEmpty() && current.equals(deviceId);
    }

    static String deviceTitle(Context context, JSONObject device) {
        return deviceName(device) + (isCurrentPhone(context, device.optString("device_id"))
                ? " · 当前手机" : "");
    }

    static String deviceName(JSONObject object) {
        String label = object.optString("label").trim();
        return label.isEmpty() ? "未命名手机" : label;
    }

    static String deviceLink(JSONObject device) {
        JSONObject connection = device.optJSONObject("connection");
        String persona = connection == null ? "" : connection.optString("persona_name");
        String state = connection == null ? "" : connection.optString("state");
        StringBuilder value = new StringBuilder()
                .append(deviceName(device))
                .append(" ↔ ")
                .append(persona.isEmpty() ? "尚未连接人设" : persona)
                .append('\n');
        // A pending stop is reported before the online state and takes precedence over it.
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
     * The label is trimmed, must not be empty, and is capped at 80 characters by the filter. On
     * success the dialog closes and saved runs.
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
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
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
        // The positive button's listener is replaced after the dialog is shown, so a click no
        // longer dismisses automatically. The dialog stays open on validation or network errors.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(clicked -> {
                    String label = input.getText().toString().trim();
                    if (label.isEmpty()) {
                        input.setError("请填写手机备注");
                        return;
                    }
                    // Disabled while the request is in flight to prevent duplicate submissions.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    try {
                        api.post("/api/plugins/phone/devices/" + Uri.encode(device.optString("device_id")) + "/label",
                                new JSONObject().put("label", label), response -> {
                                    // Ignores responses that arrive after the dialog was closed.
                                    if (!dialog.isShowing()) return;
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    if (!response.isSuccessful()) {
                                        input.setError(response.message("备注保存失败，请重试"));
                                        return;
                                    }
                                    dialog.dismiss();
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

}
