/*
 * Builds the provider list for the settings screen inside a host object whose page, context,
 * content and api fields it reads by reflection. It then wires taps to editing and long-presses to
 * deleting. render returns false for any other page and sorts the JSON entries into platform
 * default, other platform-managed and custom groups. Platform entries become rows in a collapsible
 * panel filled by NativeProviderHealth. Custom entries become buttons that open
 * NativeProviderEditor or the delete confirmation in confirm. Any exception while building makes
 * render return false.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeProviderActions {
    private NativeProviderActions() {}

    /**
     * getDeclaredField looks only at the host's own class, not its superclasses, so an inherited
     * field throws NoSuchFieldException, which render turns into false.
     */
    private static Object field(Object host, String name) throws Exception {
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host);
    }

    /**
     * Rounds to whole pixels; for example 16 at density 2.75 gives 44.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static boolean render(Object host, JSONArray providers) {
        try {
            String page = (String) field(host, "page");
            // This check runs before anything is read or added, so other pages leave content
            // untouched.
            if (!"settingsProviders".equals(page) && !"settingsImageProviders".equals(page)) return false;
            Context context = (Context) field(host, "context");
            LinearLayout content = (LinearLayout) field(host, "content");
            NativeApiClient api = (NativeApiClient) field(host, "api");
            // The same flag picks the health mode, the editor mode and the delete endpoint.
            boolean imageMode = "settingsImageProviders".equals(page);
            List<JSONObject> platform = new ArrayList<>();
            List<JSONObject> platformExtra = new ArrayList<>();
            List<JSONObject> custom = new ArrayList<>();
            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.optJSONObject(i);
                // Entries that are not objects, or that have neither a name nor an id, are dropped
                // from every group.
                if (provider == null || providerName(provider).isEmpty()) continue;
                // An entry counts as platform-managed if it is flagged or has a managed id. Of
                // these, only the ones whose is_platform_default is a real Boolean true go to
                // platform; the rest go to platformExtra.
                if (provider.optBoolean("managed_by_platform") || !managedId(provider).isEmpty()) {
                    (isPlatformDefault(provider) ? platform : platformExtra).add(provider);
                } else custom.add(provider);
            }
            LinearLayout shell = column(context);
            LinearLayout platformPanel = column(context);
            // health writes its rows into platformPanel, so the panel must exist before any
            // health.add call.
            NativeProviderHealth health = new NativeProviderHealth(context, api, platformPanel, imageMode);
            int platformCount = platform.size() + platformExtra.size();
            // The header, toggle and panel are added only when at least one platform entry exists.
            if (platformCount > 0) {
                int panel = NativeQqGroupManagement.background();
                int accent = NativeQqGroupManagement.foreground("accent", 0xff07c160);
                LinearLayout header = new LinearLayout(context);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setPadding(dp(context, 14), dp(context, 6), dp(context, 6), dp(context, 6));
                header.setBackground(NativeQqGlass.surface(panel, accent, false, dp(context, 16)));
                TextView title = new TextView(context);
                title.setText("平台服务商 · " + platformCount + " 家");
                title.setTextSize(15);
                title.setTypeface(null, android.graphics.Typeface.BOLD);
                title.setTextColor(NativeQqGroupManagement.foreground("text", 0xff202124));
                title.setAccessibilityHeading(true);
                header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button toggle = new Button(context);
                toggle.setAllCaps(false);
                toggle.setGravity(Gravity.CENTER);
                toggle.setTextSize(14);
                toggle.setTypeface(null, android.graphics.Typeface.BOLD);
                NativeQqGlass.apply(toggle, true, accent);
                toggle.setTextColor(NativeQqPalette.readable(accent,
                        NativeQqPalette.blend(accent, panel, 0.14f)));
                toggle.setMinimumWidth(dp(context, 86));
                toggle.setMinimumHeight(dp(context, 48));
                toggle.setCompoundDrawablePadding(dp(context, 5));
                toggle.setPadding(dp(context, 11), dp(context, 5), dp(context, 11), dp(context, 5));
                LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                toggleParams.setMarginStart(dp(context, 8));
                header.addView(toggle, toggleParams);
                // The panel starts expanded. This call also sets the toggle's label and chevron,
                // and it must come after setTextColor because the chevron copies the current text
                // color.
                setPlatformExpanded(toggle, platformPanel, true);
                toggle.setOnClickListener(view -> {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // The panel's visibility is the only record of the state, so each tap inverts
                    // whatever is showing.
                    setPlatformExpanded(toggle, platformPanel, platformPanel.getVisibility() != View.VISIBLE);
                });
                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                headerParams.bottomMargin = dp(context, 8);
                shell.addView(header, headerParams);
                shell.addView(platformPanel, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Default entries are added with true before the extras with false, which fixes
                // their row order.
                for (JSONObject provider : platform) health.add(providerName(provider), managedId(provider), true);
                for (JSONObject provider : platformExtra) health.add(providerName(provider), managedId(provider), false);
                health.addControls(0);
            }
            // The heading and hint appear only when there are custom entries.
            if (!custom.isEmpty()) {
                int textColor = NativeQqGroupManagement.foreground("text", 0xff202124);
                TextView heading = new TextView(context);
                heading.setText("自定义服务商");
                heading.setTextSize(15);
                heading.setTextColor(textColor);
                heading.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), 0);
                heading.setAccessibilityHeading(true);
                shell.addView(heading);
                TextView customHint = new TextView(context);
                customHint.setText("轻触编辑 · 长按删除。仅选用了被删除服务商的角色会恢复平台默认。");
                customHint.setTextSize(12);
                customHint.setTextColor(textColor);
                customHint.setPadding(dp(context, 4), dp(context, 4),
                        dp(context, 4), dp(context, 10));
                shell.addView(customHint);
            }
            // Each lambda captures its own provider and name, so edits and deletes act on the row
            // that was pressed.
            for (JSONObject provider : custom) {
                String name = providerName(provider);
                TextView button = new TextView(context);
                button.setText(name + "\n自定义API · 长按管理");
                button.setTextSize(16); NativeQqGlass.apply(button, false); button.setPadding(dp(context, 18), dp(context, 18), dp(context, 18), dp(context, 18)); button.setMinHeight(dp(context, 80));
                button.setFocusable(true);
                LinearLayout.LayoutParams providerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                providerParams.bottomMargin = dp(context, 12); shell.addView(button, providerParams);
                button.setOnClickListener(view -> {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    NativeProviderEditor.show(host, provider, imageMode);
                });
                button.setOnLongClickListener(view -> {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // Returning true consumes the long-press, so the click listener does not also
                    // open the editor.
                    confirm(host, context, api, button, name, imageMode); return true;
                });
            }
            // health.load runs only after the shell is attached to content.
            content.addView(shell); health.load();
            return true;
        } catch (Exception e) { return false; }
    }

    private static LinearLayout column(Context context) { LinearLayout out = new LinearLayout(context); out.setOrientation(LinearLayout.VERTICAL); return out; }
    /**
     * Falls back to id and then to an empty string, which render treats as a reason to skip the
     * entry.
     */
    private static String providerName(JSONObject provider) { return provider.optString("name", provider.optString("id", "")); }
    /**
     * Treats the text "null" as no id, since optString can return that text for a JSON null.
     */
    private static String managedId(JSONObject provider) { String id = provider.optString("managed_provider_id", "").trim(); return "null".equals(id) ? "" : id; }
    /**
     * Only an actual Boolean true counts; the string "true" or the number 1 does not.
     */
    private static boolean isPlatformDefault(JSONObject provider) { return Boolean.TRUE.equals(provider.opt("is_platform_default")); }

    private static void setPlatformExpanded(Button button, LinearLayout panel, boolean expanded) {
        panel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        String label = expanded ? "收起" : "展开";
        button.setText(label);
        button.setContentDescription(label + "平台服务商");
        button.setStateDescription(expanded ? "已展开" : "已收起");
        int size = dp(button.getContext(), 16);
        // The path lives in a 16-unit box that PathShape scales to the 16dp bounds. Expanded draws
        // (4,10)→(8,6)→(12,10), pointing up; collapsed mirrors it to point down.
        Path path = new Path();
        path.moveTo(4f, expanded ? 10f : 6f);
        path.lineTo(8f, expanded ? 6f : 10f);
        path.lineTo(12f, expanded ? 10f : 6f);
        ShapeDrawable chevron = new ShapeDrawable(new PathShape(path, 16f, 16f));
        chevron.getPaint().setStyle(Paint.Style.STROKE); chevron.getPaint().setStrokeCap(Paint.Cap.ROUND); chevron.getPaint().setStrokeJoin(Paint.Join.ROUND);
        chevron.getPaint().setStrokeWidth(1.75f); chevron.getPaint().setColor(button.getCurrentTextColor()); chevron.setBounds(0, 0, size, size);
        button.setCompoundDrawablesRelative(null, null, chevron, null);
    }

    private static void confirm(Object host, Context context, NativeApiClient api, TextView button, String name, boolean image) {
        // The one-element array lets the listeners below refer to the dialog built in the same
        // expression.
        AlertDialog[] holder = new AlertDialog[1];
        holder[0] = NativeQqGroupManagement.themedDialog(context).setTitle("删除服务商？")
        .setMessage("将删除“" + name + "”。仅明确选择了此服务商的角色会恢复后台当前默认服务商，其他角色、聊天与记忆不变。")
        .setNegativeButton("取消", null).setPositiveButton("删除", null).create();
        // The dialog's buttons exist only once it is shown, so the positive listener is replaced
        // here. The replacement keeps the dialog open until the deletion is confirmed instead of
        // dismissing it on tap.
        holder[0].setOnShowListener(shown -> { NativeQqGlass.dialog(holder[0]); holder[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Disabling both buttons and cancellation before sending stops a second delete request
        // while one is pending.
        setDeleteEnabled(holder[0], view, false);
        try {
            String kind = image ? "/api/image-providers/" : "/api/providers/";
            // URLEncoder turns spaces into '+', which is rewritten as %20 for a path segment. For
            // example, "My API" becomes "My%20API". A literal '+' in the name is already encoded
            // as %2B, so the rewrite leaves it alone.
            String url = kind + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            api.delete(url, response -> {
                // Success needs an HTTP success code, a parsed body and ok set to true. Anything
                // else re-enables the dialog and shows the server message or the fallback text.
                if (response.isSuccessful() && response.data != null
                        && response.data.optBoolean("ok")) {
                    holder[0].dismiss(); button.setVisibility(View.GONE);
                    // rebound_personas picks the toast text; for example, 3 gives the message that
                    // three personas went back to the platform default.
                    int rebound = response.data.optInt("rebound_personas");
                    Toast.makeText(context, rebound > 0
                                    ? "已删除，" + rebound + " 个角色已恢复平台默认服务商"
                                    : "已删除，未更改任何角色",
                            Toast.LENGTH_LONG).show();
                    // The host's no-argument load refreshes the page. A missing method, or an
                    // exception thrown inside load, is swallowed because both are
                    // ReflectiveOperationExceptions.
                    try { Method load = host.getClass().getDeclaredMethod("load"); load.setAccessible(true); load.invoke(host); } catch (ReflectiveOperationException ignored) {}
                } else { setDeleteEnabled(holder[0], view, true); Toast.makeText(context, response.message("未确认删除成功，请刷新核对"), Toast.LENGTH_LONG).show(); }
            });
        } catch (Exception e) { setDeleteEnabled(holder[0], view, true); Toast.makeText(context, "删除请求未发出，请重试", Toast.LENGTH_LONG).show(); }
    }); }); holder[0].show();
    }
    /**
     * Cancellation and both buttons are always switched together, so the dialog is either fully
     * locked or fully usable.
     */
    private static void setDeleteEnabled(AlertDialog dialog, View positive, boolean enabled) { dialog.setCancelable(enabled); positive.setEnabled(enabled); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(enabled); }
}
