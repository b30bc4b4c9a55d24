/*
 * Exposes a JavaScript bridge named XinglingPersonaPicker that lets the page open a native
 * full-screen persona list and get the chosen id back as a window event. show parses the JSON
 * array on the calling bridge thread, then builds and shows a Dialog on the UI thread. Only one
 * dialog is tracked in active, and a new request dismisses the previous one. A choice is delivered
 * as a xingling-persona-selected CustomEvent only if the WebView still shows the URL captured when
 * the dialog opened.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePersonaPicker {
    private final Activity activity;
    private final WebView web;
    /**
     * The dialog currently shown. It is only touched on the UI thread, and the dismiss listener
     * clears it only if it still refers to that same dialog.
     */
    private Dialog active;

    private NativePersonaPicker(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * WebView exposes interfaces added this way to pages loaded after the call.
     */
    public static void attach(Activity activity, WebView web) {
        web.addJavascriptInterface(
                new NativePersonaPicker(activity, web), "XinglingPersonaPicker");
    }

    @JavascriptInterface
    public void show(String json, String currentId) {
        // Payloads over 512K characters, or ones that fail to parse, are dropped with no reply to
        // the page.
        if (json == null || json.length() > 512 * 1024) return;
        JSONArray parsed;
        try {
            parsed = new JSONArray(json);
        } catch (Exception ignored) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (active != null) active.dismiss();
            // URL captured at open time. The item click handler compares it with the current URL
            // to detect navigation.
            String pageUrl = web.getUrl();
            Dialog dialog = new Dialog(activity);
            active = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int background = NativeAudioTheme.color("panel", 0xFF202020);
            int foreground = NativeAudioTheme.color("text", 0xFFEEEEEE);
            NativeAudioTheme.color("accent", 0xFF07C160);
            int pad = Math.round(activity.getResources()
                    .getDisplayMetrics().density * 16);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);
            root.setBackgroundColor(background);

            TextView title = new TextView(activity);
            title.setText(parsed.length() == 0
                    ? "暂无自建角色，请先创建角色"
                    : "选择已有角色（" + parsed.length() + "）");
            title.setTextSize(20);
            title.setTextColor(foreground);
            title.setPadding(0, pad, 0, pad);
            root.addView(title);

            // At most 2000 rows are listed, while the title still shows the full count. Non-object
            // entries show as empty rows, and a missing name falls back to the id. Row positions
            // equal array indexes, so the click handler can index parsed by position.
            int size = Math.min(parsed.length(), 2000);
            String[] names = new String[size];
            for (int index = 0; index < size; index++) {
                JSONObject persona = parsed.optJSONObject(index);
                names[index] = persona == null
                        ? "" : persona.optString("name", persona.optString("id"));
                // optString never returns null, so a null currentId simply marks no row.
                if (persona != null
                        && persona.optString("id").equals(currentId)) {
                    names[index] += "  ✓";
                }
            }
            ListView view = new ListView(activity);
            view.setAdapter(new ArrayAdapter<String>(
                    activity, android.R.layout.simple_list_item_1, names) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The row comes from the base adapter and is restyled on every bind, so
                    // recycled rows also get the theme colours and multi-line text.
                    TextView row = (TextView) super.getView(position, convertView, parent);
                    row.setTextColor(foreground);
                    row.setBackgroundColor(background);
                    row.setMinHeight(pad * 3);
                    row.setPadding(pad, pad, pad, pad);
                    row.setSingleLine(false);
                    return row;
                }
            });
            // A height of 0 with weight 1 makes the list fill the space between the title and the
            // back button.
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            view.setOnItemClickListener((parent, item, position, item_id) -> {
                JSONObject selected = parsed.optJSONObject(position);
                if (selected == null) return;
                // Ignore stale chooser selections: the requesting page may
                // unload while the overlay is displayed.
                if (pageUrl != null && pageUrl.equals(web.getUrl())) {
                    JSONObject detail = new JSONObject();
                    try {
                        // The id travels as a JSON string that is quoted into a JavaScript string
                        // literal and parsed on the page, so its characters cannot alter the
                        // script.
                        detail.put("id", selected.optString("id"));
                    } catch (Exception ignored) {
                        return;
                    }
                    web.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('xingling-persona-selected',"
                                    + "{detail:JSON.parse("
                                    + JSONObject.quote(detail.toString())
                                    + ")}));", null);
                }
                // The dialog closes after any valid row click, whether or not the event was sent.
                dialog.dismiss();
            });

            Button back = new Button(activity);
            back.setText("返回");
            back.setTextColor(foreground);
            back.setBackgroundTintList(ColorStateList.valueOf(background));
            root.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            back.setOnClickListener(v -> dialog.dismiss());

            dialog.setContentView(root);
            // Replacing a dialog in show dismisses the older one after active already points at
            // the new one. This check keeps that dismissal from clearing the newer reference.
            dialog.setOnDismissListener(d -> { if (active == dialog) active = null; });
            dialog.show();
            // The window is styled after show; setLayout(-1, -1) means MATCH_PARENT in both
            // directions.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(background));
                window.setStatusBarColor(background);
                window.setNavigationBarColor(background);
                window.setLayout(-1, -1);
            }
        });
    }

}
