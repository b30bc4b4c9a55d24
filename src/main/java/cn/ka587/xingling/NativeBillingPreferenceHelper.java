/*
 * Builds a settings card that shows which balance chat charges draw from first, and lets the user
 * change it. render reads the current preference and the offered options from a JSON object, drops
 * unusable options, and inserts the card at the top of the given body. Tapping the card calls
 * showOptions, which opens a dialog listing each option; picking a different one calls save, which
 * posts the new value through the API client and reloads the screen on success. No state is kept
 * between calls, so each step receives everything it needs as arguments.
 */
package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

final class NativeBillingPreferenceHelper {
  private NativeBillingPreferenceHelper() {}

  /**
   * Adds nothing to body when there are no usable options, so callers can call it with any
   * payload. Otherwise it builds a card whose single tappable box shows the label of the active
   * preference.
   */
  static void render(Context context, LinearLayout body, NativeApiClient api, JSONObject source, NativeSettingsDetailView.Screen screen) {
    // A missing key falls back to "subscription_first", and surrounding whitespace is trimmed so
    // the comparison with option values below is exact.
    String preference = source.optString("chat_consumption_preference", "subscription_first").trim();
    JSONArray options = source.optJSONArray("chat_consumption_options");
    if (options == null || options.length() == 0) return;
    String[] labels = new String[options.length()];
    String[] values = new String[options.length()];
    int count = 0;
    // Keeps only entries that are objects with a non-blank value and label, packing them to the
    // front. For example, [{value:"a",label:"A"}, null, {value:"",label:"B"}, {value:"c"}] gives
    // labels [A, c], values [a, c] and count 2.
    for (int i = 0; i < options.length(); i++) {
      JSONObject option = options.optJSONObject(i);
      if (option == null) continue;
      String value = option.optString("value", "").trim();
      // A missing label defaults to the value itself, so an option with only a value still shows
      // up.
      String label = option.optString("label", value).trim();
      if (value.isEmpty() || label.isEmpty()) continue;
      labels[count] = label;
      values[count] = value;
      count++;
    }
    if (count == 0) return;
    // Trims both arrays to the packed length so the dialog gets no null trailing slots.
    labels = Arrays.copyOf(labels, count); values = Arrays.copyOf(values, count);
    LinearLayout card = NativeUi.card(context);
    int padding = NativeUi.dp(context, 15);
    card.setPadding(padding, padding, padding, padding);
    card.addView(NativeUi.text(context, "聊天扣费顺序", 16, NativeUi.TEXT, true));
    TextView desc = NativeUi.text(context, "选择优先使用的余额；余额不足时按顺序使用下一项。余额顺序不改变计费价格，当前生效规则及费率见下方。", 12, NativeUi.MUTED, false);
    desc.setPadding(0, NativeUi.dp(context, 5), 0, NativeUi.dp(context, 9));
    card.addView(desc);
    int selected = 0;
    // If the stored preference matches no option, the first option is shown as selected.
    for (int i = 0; i < values.length; i++) if (values[i].equals(preference)) { selected = i; break; }
    TextView value = NativeUi.text(context, labels[selected], 14, NativeUi.TEXT, true);
    value.setGravity(Gravity.CENTER_VERTICAL); value.setPadding(NativeUi.dp(context, 13), NativeUi.dp(context, 9), NativeUi.dp(context, 10), NativeUi.dp(context, 9));
    GradientDrawable box = NativeUi.glassPanel(context, 9, true); box.setStroke(NativeUi.dp(context, 1), Color.argb(205, Color.red(NativeUi.ACCENT), Color.green(NativeUi.ACCENT), Color.blue(NativeUi.ACCENT))); value.setBackground(box); value.setContentDescription("聊天扣费顺序，当前为 " + labels[selected]);
    // The lambda below needs effectively final references, and labels, values and selected were
    // reassigned above.
    String[] finalLabels = labels;
    String[] finalValues = values;
    int initialSelected = selected;
    NativeUi.clickable(value, () -> showOptions(context, api, screen, value, finalLabels, finalValues, initialSelected));
    card.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 52)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Index 0 places the card above anything already in body.
    params.bottomMargin = NativeUi.dp(context, 12); body.addView(card, 0, params);
  }

  /**
   * Shows a modal list of the options, with the row at selected marked as current. Tapping any row
   * closes the dialog, and only a different choice triggers a save, so tapping the current row
   * sends no request.
   */
  private static void showOptions(Context context, NativeApiClient api, NativeSettingsDetailView.Screen screen, TextView value, String[] labels, String[] values, int selected) {
    Dialog dialog = new Dialog(context); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout panel = NativeUi.card(context); panel.setPadding(NativeUi.dp(context, 18), NativeUi.dp(context, 17), NativeUi.dp(context, 18), NativeUi.dp(context, 17)); panel.setBackground(NativeUi.glassPanel(context, 12, true));
    TextView title = NativeUi.text(context, "选择聊天扣费顺序", 17, NativeUi.TEXT, true); panel.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 32)));
    TextView note = NativeUi.text(context, "套餐只对绑定的人设生效；其他人设按此顺序自动扣费。", 12, NativeUi.MUTED, false); note.setPadding(0, 0, 0, NativeUi.dp(context, 10)); panel.addView(note);
    LinearLayout list = new LinearLayout(context); list.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < labels.length; i++) {
      // The current row uses the accent colour and a bold label, and its trailing text reads "当前";
      // the other rows use the control colour.
      LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(NativeUi.dp(context, 12), NativeUi.dp(context, 3), NativeUi.dp(context, 10), NativeUi.dp(context, 3)); boolean current = i == selected; row.setBackground(NativeUi.glassRipple(context, current ? NativeUi.ACCENT : NativeUi.CONTROL, 8));
      TextView label = NativeUi.text(context, labels[i], 14, NativeUi.TEXT, current); label.setGravity(Gravity.CENTER_VERTICAL); row.addView(label, new LinearLayout.LayoutParams(0, NativeUi.dp(context, 48), 1));
      TextView state = NativeUi.text(context, current ? "当前" : "选择", 12, current ? NativeUi.TEXT : NativeUi.MUTED, current); state.setGravity(Gravity.CENTER); row.addView(state, new LinearLayout.LayoutParams(NativeUi.dp(context, 42), NativeUi.dp(context, 48)));
      int index = i;
      // index is a per-iteration copy so each row's lambda saves its own value rather than the
      // loop's final i.
      NativeUi.clickable(row, () -> { dialog.dismiss(); if (index != selected) save(context, api, values[index], screen); });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 50)); if (i > 0) params.topMargin = NativeUi.dp(context, 7); list.addView(row, params);
    }
    ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true); scroll.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    // The list area is labels.length * 94 dp tall, capped at 330 dp: two options give 188 dp, and
    // four or more hit the cap and scroll.
    panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(context, Math.min(330, labels.length * 94))));
    dialog.setContentView(panel); Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams attrs = window.getAttributes(); attrs.dimAmount = .46f; window.setAttributes(attrs); }
    // Width is applied once the dialog is shown: 390 dp, or the screen width minus 32 dp if that
    // is smaller. For example, a 360 dp wide screen yields 328 dp.
    dialog.setOnShowListener(unused -> { Window current = dialog.getWindow(); if (current != null) current.setLayout(Math.min(NativeUi.dp(context, 390), context.getResources().getDisplayMetrics().widthPixels - NativeUi.dp(context, 32)), LinearLayout.LayoutParams.WRAP_CONTENT); });
    dialog.show();
  }

  /**
   * Sends {"preference": value} through api.post. On success it shows a short toast and calls
   * screen.load() so the screen refetches its data; on failure it shows the response's message as
   * a long toast.
   */
  private static void save(Context context, NativeApiClient api, String value, NativeSettingsDetailView.Screen screen) {
    // If building the JSON body throws, no request is sent and the user gets no feedback.
    JSONObject body = new JSONObject(); try { body.put("preference", value); } catch (Exception ignored) { return; }
    api.post(NativePayloadProtection.s(""), body, response -> {
      if (response.isSuccessful()) { Toast.makeText(context, "扣费顺序已保存", Toast.LENGTH_SHORT).show(); screen.load(); }
      else Toast.makeText(context, response.message(""), Toast.LENGTH_LONG).show();
    });
  }
}
