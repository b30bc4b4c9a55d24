/*
 * Builds a full-screen dialog that edits one custom provider of three kinds: 0 for chat, 1 for
 * image and 2 for voice, each with its own server route. The static entry points pull the Activity
 * and NativeApiClient out of the caller by reflection and create a Page. The Page loads the
 * current settings, builds the form and appends guide links. The user must fetch a model catalog
 * with the current endpoint and key before saving. Saving re-checks permission with the server and
 * submits; for chat providers it then reads the list back to confirm the default model. The shared
 * flags busy, ready and closed, plus fetchVersion, block overlapping requests and drop responses
 * that arrive after dismissal or after a newer fetch.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeProviderEditor {

    /**
     * Null, blank or the literal text "null" in any case becomes a fixed default notice; anything
     * else is returned trimmed. For example, "  null " gives the default, while " renew " gives
     * "renew".
     */
    public static String permissionNotice(String message) {
        String text = message == null ? "" : message.trim();
        return text.isEmpty() || "null".equalsIgnoreCase(text)
                ? "请先领取自定义 API 体验权限或租借开通，再使用自己的服务商。" : text;
    }

    /**
     * Only fields declared directly on the target's runtime class are found, private ones
     * included; an inherited field makes getDeclaredField throw, and every caller turns that into
     * the failure toast.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The owner must declare fields named context and api. Platform-managed items are refused with
     * a toast before any dialog is built. The image flag selects kind 1, otherwise kind 0. Any
     * reflection or cast exception ends in failure().
     */
    public static void show(Object owner, JSONObject item, boolean image) {
        try {
            if (item != null && item.optBoolean("managed_by_platform")) {
                Toast.makeText((Activity) field(owner, "context"),
                        "平台默认服务由管理员维护，请添加自己的服务商。", Toast.LENGTH_LONG).show();
                return;
            }
            new Page((Activity) field(owner, "context"), (NativeApiClient) field(owner, "api"),
                    owner, item, image ? 1 : 0).show();
        } catch (Exception e) {
            failure(owner);
        }
    }

    /** Opens a new chat provider editor and runs onSaved after a successful save. */
    static void showForVoiceCompletion(Activity activity, NativeApiClient api, Runnable onSaved) {
        // The owner is null here, so the reflective reload in finishSave throws and is swallowed;
        // onSaved is the only completion signal. A non-null onSaved also switches button styling
        // and sends apply_default_model as false.
        new Page(activity, api, null, null, 0, onSaved).show();
    }

    /**
     * The screen is itself the Activity and holds the client in a field named nativeApi. No
     * original is passed, so load fills it from the voice route's response.
     */
    public static void showVoice(Object screen) {
        try {
            new Page((Activity) screen, (NativeApiClient) field(screen, "nativeApi"),
                    screen, null, 2).show();
        } catch (Exception e) {
            failure(screen);
        }
    }

    /** Replaces the screen's custom API section with a button that opens the voice editor. */
    public static void attachVoice(Object screen) {
        try {
            Activity activity = (Activity) screen;
            // Two reflective hops: first the screen's nativeCustomVoiceSettingsScreen object, then
            // its customApiSection layout. The section is emptied but left in place, and the
            // button is inserted at the section's index, so it appears where the section was.
            LinearLayout section = (LinearLayout) field(field(screen, "nativeCustomVoiceSettingsScreen"), "customApiSection");
            ViewGroup parent = (ViewGroup) section.getParent();
            section.removeAllViews();
            Button button = new Button(activity);
            button.setText("配置自定义语音服务 · TTS / 实时通话");
            button.setAllCaps(false);
            // 56dp is converted to pixels by hand because no Page, and so no dp(), exists here.
            button.setMinHeight(Math.round(56f * activity.getResources().getDisplayMetrics().density));
            button.setTextColor(NativeAudioTheme.color("text", 0xffeeeeee));
            button.setBackgroundTintList(null);
            button.setBackground(NativeCloneRecorder.panel(activity, 14));
            button.setOnClickListener(v -> showVoice(screen));
            parent.addView(button, parent.indexOfChild(section), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            failure(screen);
        }
    }

    /**
     * Only an Activity can host the toast; any other owner fails silently.
     */
    private static void failure(Object screen) {
        if (screen instanceof Activity) Toast.makeText((Activity) screen,
                "暂时无法打开服务商设置，请重试", Toast.LENGTH_LONG).show();
    }

    /** Puts the chosen model first, followed by the other catalog entries. */
    static JSONObject modelSelection(JSONObject provider, String defaultModel) throws JSONException {
        // A blank selection throws, and submit turns that into its generic format-error status.
        if (defaultModel == null || defaultModel.trim().isEmpty()) throw new JSONException("请选择模型");
        JSONArray original = provider == null ? null : provider.optJSONArray("models");
        // A bare {id} entry is the fallback when the catalog lacks the model. A matching catalog
        // entry replaces it with a copy made by reparsing, and if several entries match, the last
        // one wins.
        JSONObject selected = new JSONObject().put("id", defaultModel);
        if (original != null) for (int i = 0; i < original.length(); i++) {
            JSONObject item = original.optJSONObject(i);
            if (item != null && defaultModel.equals(item.optString("id"))) selected = new JSONObject(item.toString());
        }
        JSONArray models = new JSONArray().put(selected);
        // The seen set starts with the default id, so the chosen model is not listed twice. Later
        // duplicates of any id are dropped and the first one is kept. For example, catalog [a, b,
        // a, c] with default c gives [c, a, b].
        HashSet<String> seen = new HashSet<>();
        seen.add(defaultModel);
        if (original != null) for (int i = 0; i < original.length(); i++) {
            JSONObject item = original.optJSONObject(i);
            if (item != null && seen.add(item.optString("id"))) models.put(new JSONObject(item.toString()));
        }
        // apply_default_model is always true here; submit takes only the models array from this
        // result and sets its own default flags.
        return new JSONObject().put("models", models).put("default_model", defaultModel)
                .put("apply_default_model", true);
    }

    /** A key may be reused only for a provider already saved at this exact endpoint. */
    static boolean canReuseSavedCatalogKey(int kind, JSONObject provider, String endpoint) {
        // Voice reuse needs a configured saved config whose trimmed endpoint_url equals the typed
        // endpoint exactly. Chat reuse needs a named provider that is not platform-managed and
        // whose trimmed base_url matches. Image providers never qualify, so a key is always
        // required for them. A trailing slash typed but not saved makes the strings differ. The
        // endpoint argument must not be null.
        if (kind == 2) return provider != null && provider.optBoolean("configured")
                && endpoint.equals(provider.optString("endpoint_url").trim());
        return kind == 0 && provider != null && !provider.optBoolean("managed_by_platform")
                && !provider.optString("name").isEmpty()
                && endpoint.equals(provider.optString("base_url").trim());
    }

    /** Merges the fetched and saved catalogs without duplicate ids, then selects the default model. */
    static JSONObject modelSelection(JSONObject provider, String defaultModel, JSONArray fetched) throws JSONException {
        // The provider is deep-copied by reparsing, so replacing its models never changes the
        // caller's object.
        JSONObject source = provider == null ? new JSONObject() : new JSONObject(provider.toString());
        JSONArray models = new JSONArray();
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        // Fetched entries come first, so they win over saved entries with the same id; saved
        // entries only add ids the fetch lacks. Plain values become {id}, and empty ids are
        // skipped. For example, fetched ["m1","m2"] plus saved [{id:m2,label:x},{id:m3}] merge to
        // [m1, m2, m3], and the label is lost. With default m3 the result is [m3, m1, m2].
        for (JSONArray group : new JSONArray[]{fetched, provider == null ? null : provider.optJSONArray("models")}) {
            if (group == null) continue;
            for (int i = 0; i < group.length(); i++) {
                Object raw = group.opt(i);
                JSONObject item = raw instanceof JSONObject ? new JSONObject(raw.toString())
                        : new JSONObject().put("id", raw);
                String id = item.optString("id");
                if (!id.isEmpty() && seen.add(id)) models.put(item);
            }
        }
        source.put("models", models);
        return modelSelection(source, defaultModel);
    }

    /**
     * default_model is returned only if it appears in models, as an object id or as a plain
     * string. Otherwise the first entry's id is returned, or "" when there are no models. For
     * example, default "x" with models ["a","b"] gives "a". The provider must not be null.
     */
    static String savedModel(JSONObject provider) {
        JSONArray models = provider.optJSONArray("models");
        String defaultModel = provider.optString("default_model");
        if (models != null) for (int i = 0; i < models.length(); i++) {
            JSONObject item = models.optJSONObject(i);
            String id = item == null ? models.optString(i) : item.optString("id");
            if (!defaultModel.isEmpty() && defaultModel.equals(id)) return defaultModel;
        }
        if (models != null && models.length() != 0) {
            JSONObject first = models.optJSONObject(0);
            return first == null ? models.optString(0) : first.optString("id");
        }
        return "";
    }

    /**
     * One editor dialog. Every network callback is re-posted through ui before it reads or writes
     * these fields. After each early guard, kind decides which widgets exist: name only for kinds
     * 0 and 1; enabled, realtimeModels, workspace and catalogFeedback only for kind 2.
     */
    static final class Page {
        final Activity activity;
        final NativeApiClient api;
        final Object owner;
        final int kind;
        final Dialog dialog;
        final LinearLayout body;
        final Handler ui = new Handler(Looper.getMainLooper());
        TextView status;
        TextView catalogFeedback;
        TextView save;
        EditText name;
        EditText endpoint;
        EditText key;
        EditText workspace;
        Switch enabled;
        Spinner models;
        Spinner realtimeModels;
        /**
         * Position i in each list matches spinner position i when the list is non-empty, and
         * selected() relies on that alignment.
         */
        final java.util.ArrayList<String> modelIds = new java.util.ArrayList<>();
        final java.util.ArrayList<String> realtimeIds = new java.util.ArrayList<>();
        /**
         * Raw catalog from the last successful chat or image fetch; submit merges it with the
         * saved list. It is null until a fetch succeeds.
         */
        JSONArray fetchedModels;
        /**
         * For chat and image, load replaces this with the server's entry of the same name. For
         * voice, it is the whole server config. It stays null for a new chat or image provider.
         */
        JSONObject original;
        JSONObject voiceConfig;
        /**
         * save() requires both values to equal the current inputs. form() seeds them with the
         * loaded endpoint and an empty key, so an unchanged provider with saved models can be
         * re-saved without fetching as long as the key field stays blank.
         */
        String fetchedUrl = "";
        String fetchedKey = "";
        /**
         * busy marks a fetch or save in flight and blocks fetch, save and access refresh. ready is
         * set after the first successful load, and closed is set on dismiss.
         */
        boolean busy;
        boolean ready;
        boolean accessDenied;
        boolean accessRefreshing;
        boolean closed;
        /**
         * Incremented by each fetch and on dismiss; a fetch response is applied only if the
         * version it captured is still current.
         */
        int fetchVersion;
        final Runnable onSaved;

        Page(Activity activity, NativeApiClient api, Object owner, JSONObject original, int kind) {
            this(activity, api, owner, original, kind, null);
        }

        Page(Activity activity, NativeApiClient api, Object owner, JSONObject original, int kind,
                Runnable onSaved) {
            this.activity = activity;
            this.api = api;
            this.owner = owner;
            this.original = original;
            this.kind = kind;
            this.onSaved = onSaved;
            // Re-checks permission whenever the window regains focus, such as on return from the
            // rental page or the browser, but only after load has finished, while nothing is in
            // flight and before dismissal.
            dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar) {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    super.onWindowFocusChanged(hasFocus);
                    if (hasFocus && ready && !busy && !closed) refreshAccess();
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackground(NativeCloneRecorder.panel(activity, 0));
            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(dp(12), dp(8), dp(12), dp(8));
            Button back = button("‹ 返回");
            back.setOnClickListener(v -> dialog.dismiss());
            top.addView(back);
            top.addView(text(this.kind == 2 ? "自定义语音服务" : this.kind == 1 ? "生图服务商" : "对话服务商", 18),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            save = button("保存");
            // Save stays disabled until load succeeds; the ready check in save() enforces the same
            // rule.
            save.setEnabled(false);
            save.setOnClickListener(v -> save());
            top.addView(save);
            root.addView(top);
            ScrollView scroller = new ScrollView(activity);
            body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(18), dp(8), dp(18), dp(28));
            scroller.setFillViewport(true);
            scroller.addView(body);
            // Zero height with weight 1 lets the scroller fill all space below the top bar.
            root.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            status = text("正在读取设置…", 14);
            body.addView(status);
            dialog.setContentView(root);
            // Dismissal marks the page closed, bumps fetchVersion so any outstanding fetch result
            // is ignored, and drops queued posts; later callbacks still check closed. For voice,
            // it reflectively calls load on the owner's nativeCustomVoiceSettingsScreen so it
            // shows the new config, and errors there are ignored.
            dialog.setOnDismissListener(item -> {
                closed = true;
                fetchVersion++;
                ui.removeCallbacksAndMessages(null);
                if (this.kind == 2) {
                    try {
                        Object screen = field(owner, "nativeCustomVoiceSettingsScreen");
                        Method load = screen.getClass().getDeclaredMethod("load");
                        load.setAccessible(true);
                        load.invoke(screen);
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        /**
         * The one-argument form treats the message as important.
         */
        void setStatus(String value) { setStatus(value, true); }

        /** Keep form errors high contrast and visually distinct from passive hints. */
        void setStatus(String value, boolean important) {
            status.setText(value);
            status.setTextSize(important ? 16 : 14);
            status.setTypeface(Typeface.DEFAULT, important ? Typeface.BOLD : Typeface.NORMAL);
            int ink = color("text");
            // A channel sum above 384, that is an average over 128, means light text on a dark
            // theme, so a lighter red is used; otherwise a deep red is used. For example,
            // 0xffeeeeee sums to 714, which gives 0xffff8a80.
            boolean dark = Color.red(ink) + Color.green(ink) + Color.blue(ink) > 384;
            status.setTextColor(important ? (dark ? 0xffff8a80 : 0xffc62828) : ink);
            status.setLineSpacing(dp(4), 1.1f);
            // A polite live region lets screen readers announce each new status.
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        }

        void applyAccess(JSONObject data, boolean initial) {
            // Voice responses use the allowed flag and the other kinds use custom_api_enabled; a
            // missing flag counts as denied.
            boolean allowed = kind == 2 ? data.optBoolean("allowed", false)
                    : data.optBoolean("custom_api_enabled", false);
            boolean wasDenied = accessDenied;
            accessDenied = !allowed;
            if (accessDenied) setStatus(permissionNotice(data.optString("custom_api_message", null)));
            // Tell the user once a previously missing permission has been granted.
            else if (!initial && wasDenied) setStatus(
                    "自定义 API 权限已生效，填写地址与密钥后即可拉取模型并保存。", false);
        }

        /** Re-reads the permission state when the dialog regains focus. */
        void refreshAccess() {
            // The pending flag is cleared before the response checks, so a failed refresh never
            // blocks later ones.
            if (closed || busy || accessRefreshing) return;
            accessRefreshing = true;
            api.get(route(), response -> ui.post(() -> {
                accessRefreshing = false;
                if (closed || busy || response == null || !response.isSuccessful()) return;
                applyAccess(response.data, false);
            }));
        }

        /**
         * Converts dp to pixels with rounding; for example, at density 2.75, 12dp gives 33.
         */
        int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

        int color(String key) {
            // Gives per-key fallbacks for accent and panel, and a light grey for any other key.
            int fallback = "accent".equals(key) ? 0xff31baad : "panel".equals(key) ? 0xff263341 : 0xffeeeeee;
            return NativeAudioTheme.color(key, fallback);
        }

        TextView text(String value, int sp) {
            TextView item = new TextView(activity);
            item.setText(value);
            item.setTextSize(sp);
            item.setTextColor(color("text"));
            item.setPadding(dp(8), dp(10), dp(8), dp(10));
            return item;
        }

        Button button(String label) {
            // In the voice-completion flow, where onSaved is set, buttons come from
            // NativeVoiceControls; otherwise a themed ripple button is built here.
            if (onSaved != null) return NativeVoiceControls.button(activity, label);
            Button item = new Button(activity);
            item.setText(label);
            item.setTextSize(16);
            item.setAllCaps(false);
            item.setTextColor(color("text"));
            item.setMinHeight(dp(52));
            item.setMinimumHeight(dp(52));
            item.setPadding(dp(14), dp(10), dp(14), dp(10));
            item.setBackgroundTintList(null);
            // The ripple uses the accent's RGB with alpha forced to 0x33; for example, 0xff31baad
            // becomes 0x3331baad.
            item.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(color("accent") & 0x00ffffff | 0x33000000),
                    NativeCloneRecorder.panel(activity, 14), null));
            return item;
        }

        void add(View view) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every body child spans the full width with a 12dp gap below.
            params.bottomMargin = dp(12);
            body.addView(view, params);
        }

        /**
         * Adds a label row, then the field. Secret fields use the password variation so the text
         * is masked.
         */
        EditText input(String label, String value, boolean secret) {
            add(text(label, 14));
            EditText field = new EditText(activity);
            field.setSingleLine(true);
            field.setTextColor(color("text"));
            field.setHintTextColor(NativeAudioTheme.color("muted", 0xffaabbcc));
            field.setTextSize(16);
            field.setMinHeight(dp(56));
            field.setPadding(dp(16), dp(12), dp(16), dp(12));
            field.setBackground(NativeCloneRecorder.panel(activity, 14));
            field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT);
            // The key field is always created with "", so a saved key never appears in the form.
            field.setText(value);
            field.setContentDescription(label);
            add(field);
            return field;
        }

        Spinner picker(String label) {
            add(text(label, 14));
            Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
            spinner.setContentDescription(label);
            spinner.setMinimumHeight(dp(56));
            spinner.setBackgroundTintList(null);
            spinner.setBackground(NativeCloneRecorder.panel(activity, 14));
            spinner.setPopupBackgroundDrawable(NativeCloneRecorder.panel(activity, 14));
            add(spinner);
            return spinner;
        }

        void options(Spinner spinner, java.util.ArrayList<String> values, String selected) {
            java.util.ArrayList<String> list = new java.util.ArrayList<>(values);
            // With no ids a placeholder row is shown but the spinner is disabled. values, not
            // list, decides enabled state and selection, so selected() returns "" for the
            // placeholder.
            if (list.isEmpty()) list.add("请先拉取模型");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, list) {
                private View tint(View view) {
                    TextView item = (TextView) view;
                    item.setTextColor(color("text"));
                    item.setTextSize(15);
                    item.setMinHeight(dp(52));
                    item.setPadding(dp(14), dp(14), dp(14), dp(14));
                    item.setBackgroundColor(color("panel"));
                    return item;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The picker replaced the spinner background, so the closed view draws its own
                    // downward chevron at the end and cuts long names with an ellipsis.
                    TextView item = (TextView) tint(super.getView(position, convertView, parent));
                    item.setSingleLine(true);
                    item.setEllipsize(TextUtils.TruncateAt.END);
                    item.setBackgroundColor(Color.TRANSPARENT);
                    Drawable chevron = new Drawable() {
                        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        @Override public void draw(Canvas canvas) {
                            Rect bounds = getBounds();
                            paint.setColor(color("text"));
                            paint.setStrokeWidth(dp(2));
                            paint.setStyle(Paint.Style.STROKE);
                            Path path = new Path();
                            // Inside an 18dp box, a 2dp stroke draws a V from (3,6) down to (9,12)
                            // and back up to (15,6), in dp offsets from the box's top left.
                            path.moveTo(bounds.left + dp(3), bounds.top + dp(6));
                            path.lineTo(bounds.left + dp(9), bounds.top + dp(12));
                            path.lineTo(bounds.left + dp(15), bounds.top + dp(6));
                            canvas.drawPath(path, paint);
                        }
                        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
                        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
                        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
                    };
                    chevron.setBounds(0, 0, dp(18), dp(18));
                    item.setCompoundDrawablePadding(dp(10));
                    item.setCompoundDrawablesRelative(null, null, chevron, null);
                    return item;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Dropdown rows keep the panel background that tint() applies.
                    return tint(super.getDropDownView(position, convertView, parent));
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setEnabled(!values.isEmpty());
            // A selection is applied only when the id is present; otherwise the spinner keeps its
            // default position.
            int selectedIndex = values.indexOf(selected);
            if (selectedIndex >= 0) spinner.setSelection(selectedIndex);
        }

        String selected(Spinner spinner, java.util.ArrayList<String> values) {
            int index = spinner.getSelectedItemPosition();
            // Returns "" for the disabled placeholder or any position beyond the real ids.
            return index >= 0 && index < values.size() ? values.get(index) : "";
        }

        String value(EditText field) { return field.getText().toString().trim(); }

        String route() {
            // The same route serves the settings read, the permission re-check and the save
            // target; for voice it is also the base of the model fetch.
            return kind == 2 ? "/api/voice/custom-provider"
                    : kind == 1 ? "/api/image-providers" : "/api/providers";
        }

        void show() {
            dialog.show();
            // -1 is MATCH_PARENT, so the dialog fills the screen, and the resize mode keeps fields
            // visible above the keyboard.
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            load();
        }

        void load() {
            api.get(route(), response -> ui.post(() -> {
                // The response may arrive after dismissal, so it is dropped then.
                if (closed) return;
                if (response == null || !response.isSuccessful()) {
                    setStatus(response == null ? "读取失败，请返回重试" : response.message("读取失败，请返回重试"));
                    return;
                }
                // For voice, the response is both the config and original, which form() and
                // canReuseSavedCatalogKey read.
                if (kind == 2) voiceConfig = original = response.data;
                // When editing, the caller's copy is swapped for the server's entry with the same
                // name, so the form shows current values; if no entry matches, the caller's copy
                // stays.
                if (kind != 2 && original != null) {
                    JSONArray providers = response.data.optJSONArray("providers");
                    if (providers != null) for (int i = 0; i < providers.length(); i++) {
                        JSONObject item = providers.optJSONObject(i);
                        if (item != null && original.optString("name").equals(item.optString("name"))) {
                            original = item;
                            break;
                        }
                    }
                }
                // form() rebuilds the body and sets a hint, applyAccess may then overwrite it with
                // a denial notice, and only then is save enabled and the guide links requested,
                // which append below the form.
                form(response.data);
                applyAccess(response.data, true);
                ready = true;
                save.setEnabled(true);
                guide();
            }));
        }

        void form(JSONObject data) {
            body.removeAllViews();
            body.addView(status);
            setStatus("地址与密钥只用于您选择的服务；保存时检查自定义 API 权限。", false);
            // Picks the existing provider, the voice config itself, or an empty object for a new
            // provider.
            JSONObject item = original == null ? (kind == 2 ? data : new JSONObject()) : original;
            if (kind != 2) name = input("服务商名称 / 备注", item.optString("name"), false);
            if (kind == 2) {
                enabled = new Switch(activity);
                enabled.setText("启用自定义语音（关闭则使用平台服务）");
                enabled.setTextColor(color("text"));
                enabled.setChecked(item.optBoolean("enabled"));
                add(enabled);
            }
            endpoint = input(kind == 2 ? "阿里云语音 API 地址"
                    : "API 地址", item.optString(kind == 2 ? "endpoint_url" : "base_url"), false);
            // The URI variation replaces the plain text type that input() set.
            endpoint.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            key = input("API 密钥", "", true);
            key.setHint(kind == 0 || kind == 2
                    ? "已保存的密钥留空保留；原地址可直接拉取模型"
                    : "已保存的密钥留空保留；刷新模型需填写密钥");
            models = picker(kind == 2 ? "语音消息 TTS 模型"
                    : kind == 0 ? "默认聊天模型（保存后用于该服务商的对话）" : "选择模型");
            // Starts as a disabled placeholder; it is refilled below once the saved ids have been
            // read.
            options(models, modelIds, "");
            if (kind == 2) {
                realtimeModels = picker("实时通话模型（仅阿里云）");
                options(realtimeModels, realtimeIds, "");
                add(text("语音消息只用 TTS 模型；实时通话只用 realtime 模型，不能互选。推荐 TTS：qwen-audio-3.0-tts；实时：qwen3.8-omni-flash-realtime（omni，不是 omin）。仅在服务商实际返回时预选，不会伪造可用模型。", 13));
                add(text("音色请到角色编辑中选择官方音色或“我的克隆音色”。实时通话沿用上方 API 地址与密钥，不再另填地址。", 13));
                workspace = input("工作空间（可选；阿里云实时专属空间请填写）",
                        item.optString("workspace"), false);
            }
            TextView fetch = button("↻ 拉取实际模型");
            fetch.setOnClickListener(v -> fetchModels());
            add(fetch);
            if (kind == 2) {
                catalogFeedback = text("拉取后会在这里显示结果；保存后仍需到角色中选择音色。", 13);
                add(catalogFeedback);
            }
            if (kind == 2) {
                // The TTS list is seeded with the saved tts_model, or model as a fallback, unless
                // it contains "realtime" or "asr" in any case. The realtime list takes the saved
                // realtime_model only if it contains "realtime". For example, a saved tts_model
                // "Foo-Realtime" is skipped, leaving a placeholder.
                String ttsModel = item.optString("tts_model", item.optString("model"));
                if (!ttsModel.isEmpty() && !ttsModel.toLowerCase(Locale.ROOT).contains("realtime")
                        && !ttsModel.toLowerCase(Locale.ROOT).contains("asr")) modelIds.add(ttsModel);
                String realtimeModel = item.optString("realtime_model");
                if (realtimeModel.toLowerCase(Locale.ROOT).contains("realtime")) realtimeIds.add(realtimeModel);
                options(realtimeModels, realtimeIds, realtimeModel);
            }
            else readIds(item.optJSONArray("models"), modelIds);
            // Voice preselects its single seeded id; the other kinds use savedModel, which prefers
            // a default_model that is still listed.
            options(models, modelIds, kind == 2 ? (modelIds.isEmpty() ? "" : modelIds.get(0))
                    : savedModel(item));
            if (kind == 0) {
                TextView guide = text(NativePhoneProviderGuide.overview(), 13);
                guide.setLineSpacing(dp(4), 1.0f);
                guide.setPadding(dp(16), dp(14), dp(16), dp(14));
                guide.setBackground(NativeCloneRecorder.panel(activity, 14));
                add(guide);
            }
            fetchedUrl = value(endpoint);
            fetchedKey = "";
        }

        /** Adds link buttons for the server's guide entries; only http and https addresses are shown. */
        void guide() {
            // Guide links are appended at the bottom of the body after the form; any failure
            // simply adds none.
            api.get("/api/commercial/guide", response -> ui.post(() -> {
                if (closed || response == null || !response.isSuccessful()) return;
                JSONArray items = response.data.optJSONArray("items");
                // A response without an items array is treated as one item.
                if (items == null) {
                    items = new JSONArray();
                    items.put(response.data);
                }
                // At most 21 entries are examined, and skipped entries still count toward that
                // limit.
                for (int i = 0; i < Math.min(items.length(), 21); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    Uri target = Uri.parse(item.optString("url"));
                    // The scheme is compared in any case; an empty, relative or otherwise-schemed
                    // url is skipped.
                    if (!"https".equalsIgnoreCase(target.getScheme())
                            && !"http".equalsIgnoreCase(target.getScheme())) continue;
                    Button link = button("↗ " + item.optString("name", "推荐 API 注册地址"));
                    link.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    link.setOnClickListener(v -> {
                        try {
                            // No app may handle the intent, and that exception becomes a status
                            // message.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
                        } catch (Exception e) {
                            setStatus("无法打开推荐地址");
                        }
                    });
                    add(link);
                }
            }));
        }

        /**
         * Accepts objects, using their id, or strings; other values become "". Ids are trimmed,
         * and blanks and duplicates are dropped. New ids are appended to the existing list in
         * first-seen order.
         */
        void readIds(JSONArray array, java.util.ArrayList<String> values) {
            if (array == null) return;
            for (int i = 0; i < array.length(); i++) {
                Object raw = array.opt(i);
                String id = raw instanceof JSONObject ? ((JSONObject) raw).optString("id")
                        : raw instanceof String ? (String) raw : "";
                id = id.trim();
                if (!id.isEmpty() && !values.contains(id)) values.add(id);
            }
        }

        void fetchModels() {
            // Ignored while a fetch or save is in flight.
            if (busy) return;
            String url = value(endpoint);
            String secret = value(key);
            // The key may be left blank only where a saved key can be reused; the request then
            // carries an empty api_key.
            if (url.isEmpty() || (secret.isEmpty() && !canReuseSavedCatalogKey(kind, original, url))) {
                setStatus("请先填写 API 地址和密钥；已有对话服务商保持原地址时可留空使用已保存的密钥。");
                return;
            }
            busy = true;
            save.setEnabled(false);
            setStatus("正在拉取模型…", false);
            // The captured version lets a newer fetch or a dismiss invalidate this response.
            int version = ++fetchVersion;
            JSONObject payload = new JSONObject();
            try {
                if (kind == 2) payload.put("endpoint_url", url);
                else {
                    // Trailing slashes are stripped, and /models is appended unless already
                    // present. For example, "base/v1//" becomes "base/v1/models", and
                    // "base/v1/models/" becomes "base/v1/models".
                    String base = url.replaceAll("/+$", "");
                    payload.put("url", base + (base.endsWith("/models") ? "" : "/models"));
                    payload.put("provider_name", original == null ? "" : original.optString("name"));
                }
                payload.put("api_key", secret);
            } catch (JSONException ignored) {
            }
            // Voice fetches from its own route plus /models; chat and image share one fetch
            // endpoint.
            api.post(kind == 2 ? route() + "/models" : "/api/providers/_fetch-models", payload,
                    response -> ui.post(() -> {
                        if (closed || version != fetchVersion) return;
                        // busy is cleared before the input-change check, so a stale result still
                        // re-enables the buttons.
                        busy = false;
                        save.setEnabled(true);
                        // If the endpoint or key changed while waiting, the lists and the fetch
                        // baseline are left as they were, so save keeps refusing until a new fetch
                        // succeeds.
                        if (!url.equals(value(endpoint)) || !secret.equals(value(key))) {
                            setStatus("地址或密钥已变化，请重新拉取模型。");
                            return;
                        }
                        // ok defaults to true, so only an explicit false counts as a failure.
                        if (response == null || !response.isSuccessful()
                                || !response.data.optBoolean("ok", true)) {
                            String message = response == null ? "拉取失败，请重试"
                                    : response.message("拉取模型失败");
                            setStatus(message);
                            if (catalogFeedback != null) catalogFeedback.setText(message);
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only chat and image keep the raw catalog for the merge in submit.
                        if (kind != 2) fetchedModels = response.data.optJSONArray("models");
                        String previous = selected(models, modelIds);
                        modelIds.clear();
                        readIds(response.data.optJSONArray(kind == 2 ? "tts_models" : "models"), modelIds);
                        // The previous choice is kept if it is still listed; otherwise
                        // recommended_tts_model is preselected, and when that is absent the
                        // default position stays.
                        options(models, modelIds, modelIds.contains(previous)
                                ? previous : response.data.optString("recommended_tts_model"));
                        if (kind == 2) {
                            String realtimePrevious = selected(realtimeModels, realtimeIds);
                            realtimeIds.clear();
                            readIds(response.data.optJSONArray("realtime_models"), realtimeIds);
                            options(realtimeModels, realtimeIds, realtimeIds.contains(realtimePrevious)
                                    ? realtimePrevious : response.data.optString("recommended_realtime_model"));
                        }
                        // Recording the inputs that produced this catalog is what lets save
                        // proceed.
                        fetchedUrl = url;
                        fetchedKey = secret;
                        String success = "拉取成功：" + modelIds.size() + " 个" + (kind == 2
                                ? " TTS" : "") + "模型"
                                + (kind == 2 ? "，" + realtimeIds.size() + " 个实时通话模型" : "")
                                + "。请选择后保存。";
                        setStatus(success, false);
                        if (catalogFeedback != null) catalogFeedback.setText(success);
                        Toast.makeText(activity, success, Toast.LENGTH_LONG).show();
                    }));
        }

        /**
         * Marks access as denied, shows the notice, and offers a reflective call to
         * NativeApiRental.show(Object) with the activity; if that class or method is missing or
         * throws, a fallback status appears.
         */
        void rent(String notice) {
            String message = permissionNotice(notice);
            accessDenied = true;
            setStatus(message);
            new AlertDialog.Builder(activity)
                    .setMessage(message).setNegativeButton("继续编辑", null)
                    .setPositiveButton("查看租借", (d, w) -> {
                        try {
                            Class.forName("cn.ka587.xingling.NativeApiRental")
                                    .getMethod("show", Object.class).invoke(null, activity);
                        } catch (Exception ignored) {
                            setStatus("请从用户后台续费自定义 API 服务器。");
                        }
                    }).show();
        }

        void save() {
            if (!ready || busy) return;
            // Turning voice off skips the field and catalog checks, so it can be saved with no
            // endpoint or models.
            boolean disabledVoice = kind == 2 && !enabled.isChecked();
            // The name check runs only for chat and image, because voice never creates the name
            // field.
            if (!disabledVoice && (value(endpoint).isEmpty() || kind != 2 && value(name).isEmpty())) {
                setStatus("请完整填写名称、地址和密钥。"); return;
            }
            // The current endpoint and key text must equal the last successful fetch, or the seed
            // from form(), and the model list must be non-empty.
            if (!disabledVoice && (!fetchedUrl.equals(value(endpoint)) || !fetchedKey.equals(value(key))
                    || modelIds.isEmpty())) { setStatus("请先用当前地址与密钥拉取实际模型，再选择模型保存。"); return; }
            busy = true;
            save.setEnabled(false);
            // Permission is read fresh from the server before writing, instead of trusting the
            // state cached at load.
            api.get(route(), response -> ui.post(() -> {
                if (closed) return;
                if (response == null || !response.isSuccessful()) {
                    busy = false;
                    save.setEnabled(true);
                    setStatus("无法确认服务状态，请稍后重试。");
                    return;
                }
                // Disabling voice is allowed even without permission.
                boolean allowed = disabledVoice || response.data.optBoolean(
                        kind == 2 ? "allowed" : "custom_api_enabled", false);
                if (!allowed) {
                    busy = false;
                    save.setEnabled(true);
                    rent(response.data.optString("custom_api_message",
                            "请使用平台默认服务商，或续费自定义 API 服务器后继续使用。"));
                    return;
                }
                // busy stays true through submit until its response arrives.
                submit();
            }));
        }

        void finishSave() {
            Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
            try {
                // Calls load declared directly on the owner's class; a null owner or a missing
                // method throws, and that is ignored.
                Method load = owner.getClass().getDeclaredMethod("load");
                load.setAccessible(true);
                load.invoke(owner);
            } catch (Exception ignored) {
            }
            // The dismiss listener runs its reload step before onSaved.
            dialog.dismiss();
            if (onSaved != null) onSaved.run();
        }

        void submit() {
            JSONObject payload = new JSONObject();
            String path = route();
            try {
                // A blank key is sent as "" when the field was left empty.
                payload.put("api_key", value(key));
                if (kind == 2) {
                    payload.put("enabled", enabled.isChecked());
                    payload.put("endpoint_url", value(endpoint));
                    // The same TTS selection is sent as both model and tts_model.
                    payload.put("model", selected(models, modelIds));
                    payload.put("tts_model", selected(models, modelIds));
                    payload.put("realtime_model", selected(realtimeModels, realtimeIds));
                    payload.put("workspace", value(workspace));
                } else {
                    payload.put("name", value(name));
                    // Keeps the saved preset, or "custom" for new providers or when it is absent.
                    payload.put("preset", original == null ? "custom" : original.optString("preset", "custom"));
                    payload.put("type", kind == 1 ? "openai_image" : "openai_compatible");
                    payload.put("base_url", value(endpoint));
                    payload.put("append_chat_path", true);
                    String selectedModel = selected(models, modelIds);
                    // Only the merged array is used, with the chosen model first and fetched
                    // entries ahead of saved ones.
                    payload.put("models", modelSelection(original, selectedModel, fetchedModels)
                            .getJSONArray("models"));
                    if (kind == 0) {
                        payload.put("default_model", selectedModel);
                        // Sent as false in the voice-completion flow, true otherwise.
                        payload.put("apply_default_model", onSaved == null);
                    }
                    // An existing provider is addressed by its loaded name, URL-encoded, so a
                    // rename is sent to the old name's path.
                    if (original != null) path += "/" + Uri.encode(original.optString("name"));
                }
            } catch (JSONException e) {
                busy = false;
                save.setEnabled(true);
                setStatus("设置格式错误，请检查后重试。");
                return;
            }
            // One handler serves the PATCH, POST and PUT replies; a failure shows the server
            // message and leaves the dialog open.
            NativeApiClient.JsonCallback done = response -> ui.post(() -> {
                if (closed) return;
                busy = false;
                save.setEnabled(true);
                if (response != null && response.isSuccessful()
                        && response.data.optBoolean("ok", true)) {
                    // Image and voice finish at once; chat saves go on to a verification read.
                    if (kind != 0) {
                        finishSave();
                        return;
                    }
                    // Buttons are locked again during the verification read.
                    busy = true;
                    save.setEnabled(false);
                    api.get(route(), refreshed -> ui.post(() -> {
                        if (closed) return;
                        busy = false;
                        save.setEnabled(true);
                        JSONArray providers = refreshed != null && refreshed.isSuccessful()
                                ? refreshed.data.optJSONArray("providers") : null;
                        boolean verified = false;
                        // A save is verified only if some provider with the current name reports
                        // the same default_model that was sent. For example, if "m3" was sent but
                        // the server shows "m1", an error stays and the dialog remains open.
                        if (providers != null) for (int i = 0; i < providers.length(); i++) {
                            JSONObject provider = providers.optJSONObject(i);
                            if (provider != null && value(name).equals(provider.optString("name"))
                                    && payload.optString("default_model").equals(
                                            provider.optString("default_model"))) {
                                verified = true;
                                break;
                            }
                        }
                        if (!verified) {
                            setStatus("未能确认服务器保存的模型，请重新读取设置后重试；不会提示保存成功。");
                            return;
                        }
                        finishSave();
                    }));
                    return;
                }
                setStatus(response == null ? "保存失败，请重试"
                        : response.message("保存失败，请检查配置"));
            });
            // Voice is patched on its route, a new provider is posted to the collection, and an
            // existing one is put to the collection path plus its name.
            if (kind == 2) api.patch(path, payload, done);
            else if (original == null) api.post(path, payload, done);
            else api.put(path, payload, done);
        }
    }
}
