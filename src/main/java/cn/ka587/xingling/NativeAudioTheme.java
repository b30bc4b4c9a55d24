/*
 * Builds the voice-clone option controls and carries the user's choices into a multipart upload.
 * addClonePurpose adds a label, a three-item purpose Spinner and a hidden CheckBox to a
 * LinearLayout, and stores the choices in static fields. updateClonePolicy later shows or hides
 * that CheckBox based on a limits JSON object. writeClonePurpose emits the chosen values as
 * form-data parts. The static state is shared by all callers and tracks only the most recently
 * built controls. color() looks up theme colours by reflection with fallbacks, and styleGender
 * gives a gender Spinner the same look.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class NativeAudioTheme {
    /**
     * Value sent as target_model: "both" or one of two model identifiers chosen by spinner
     * position.
     */
    private static volatile String clonePurpose = "both";
    /**
     * Mirrors the checkbox. It is forced to false whenever the box is built or hidden.
     */
    private static volatile boolean customClone = false;
    /**
     * Held weakly so the static field does not keep the checkbox alive. updateClonePolicy does
     * nothing before addClonePurpose has run or once the box is collected.
     */
    private static WeakReference<CheckBox> customCloneView;

    public static void updateClonePolicy(JSONObject limits) {
        CheckBox checkBox = customCloneView == null ? null : customCloneView.get();
        if (checkBox == null) return;
        // A null limits object or a missing or false custom_voice_available flag hides and
        // unchecks the box, so a hidden box never adds the custom field.
        boolean available = limits != null && limits.optBoolean("custom_voice_available", false);
        checkBox.setVisibility(available ? View.VISIBLE : View.GONE);
        if (!available) {
            checkBox.setChecked(false);
            customClone = false;
        }
    }

    public static String cloneTitle(JSONObject result, String name) {
        // Only an exact match with the realtime model identifier picks the first suffix. A missing
        // target_model yields "" and the second suffix. result must not be null.
        boolean realtime = "qwen3.8-omni-flash-realtime".equals(result.optString("target_model"));
        return name + (realtime ? " \u00b7 \u5b9e\u65f6\u7535\u8bdd" : " \u00b7 \u8bed\u97f3\u6d88\u606f TTS");
    }

    public static void addClonePurpose(LinearLayout root) {
        Context context = root.getContext();
        TextView label = new TextView(context);
        label.setText("\u514b\u9686\u7528\u9014\uff1a\u53cc\u7528\u9014\u5206\u522b\u751f\u6210\u97f3\u8272\u3001\u5206\u522b\u6536\u8d39\uff1b\u5931\u8d25\u4efb\u52a1\u9000\u6b3e\u3002\u6210\u529f\u540e\u5728\u5bf9\u5e94\u8bbe\u7f6e\u9009\u62e9\u3002");
        label.setTextSize(14);
        label.setTextColor(color("text", 0xFFEEEEEE));
        // Twelve times the display density, for example 36 px at density 3. Used for label, item
        // and checkbox padding.
        int pad = Math.round(context.getResources().getDisplayMetrics().density * 12);
        label.setPadding(0, pad, 0, pad);
        root.addView(label);

        Spinner purpose = new Spinner(context);
        // The item order must match the position mapping in onItemSelected.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                new String[]{"语音消息 + 实时电话（两项）", "仅语音消息 TTS", "仅实时电话"}) {
            private View tint(View view) {
                TextView textView = (TextView) view;
                textView.setTextColor(color("text", 0xFFEEEEEE));
                textView.setTextSize(15);
                textView.setPadding(pad, pad, pad, pad);
                textView.setBackgroundColor(color("panel", 0xFF263341));
                return textView;
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                return tint(super.getView(position, convertView, parent));
            }

            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return tint(super.getDropDownView(position, convertView, parent));
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purpose.setAdapter(adapter);
        // Reset to match position 0, the spinner's first item, so a choice from an earlier build
        // does not carry over.
        clonePurpose = "both";
        purpose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 1 and 2 select a single model identifier. Any other position,
                // including 0, gives "both".
                clonePurpose = position == 1 ? "cosyvoice-v3.5-plus" :
                        position == 2 ? "qwen3.8-omni-flash-realtime" : "both";
                if (view != null) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        root.addView(purpose, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        customClone = false;
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText("\u4e0a\u4f20\u5230\u6211\u7684\u81ea\u5b9a\u4e49\u8bed\u97f3 API\uff08\u514b\u9686\u8d39\u7528\u7167\u5e38\u6536\u53d6\uff0c\u97f3\u8272\u4ec5\u81ea\u5df1\u53ef\u89c1\uff09");
        checkBox.setTextColor(color("text", 0xFFEEEEEE));
        checkBox.setButtonTintList(ColorStateList.valueOf(color("accent", 0xFF07C160)));
        checkBox.setPadding(pad, pad, pad, pad);
        // Stays hidden until updateClonePolicy sees the availability flag.
        checkBox.setVisibility(View.GONE);
        checkBox.setOnCheckedChangeListener((button, checked) -> customClone = checked);
        root.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        customCloneView = new WeakReference<>(checkBox);
    }

    public static void writeClonePurpose(DataOutputStream output, String boundary) throws IOException {
        // Example with boundary B and the box unchecked: only "--B", the target_model disposition
        // line, a blank line and "both" are written, each ending in CRLF. The custom_api_clone
        // part, with value 1, comes first only when checked. No closing boundary is written here.
        if (customClone) {
            output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"custom_api_clone\"\r\n\r\n1\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"target_model\"\r\n\r\n" +
                clonePurpose + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    public static int color(String role, int fallback) {
        // Any role other than accent, text or muted, including "panel", maps to PANEL.
        String name = "accent".equals(role) ? "ACCENT" :
                "text".equals(role) ? "TEXT" : "muted".equals(role) ? "MUTED" : "PANEL";
        try {
            // Reads a static int field from NativeUi, with setAccessible allowing private fields.
            // Any failure, such as a missing class or field or a non-int value, returns the
            // fallback.
            Field field = Class.forName("cn.ka587.xingling.NativeUi").getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static void styleGender(Spinner spinner) {
        Context context = spinner.getContext();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                new String[]{"女声", "男声", "中性"}) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                return tint(super.getView(position, convertView, parent));
            }

            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return tint(super.getDropDownView(position, convertView, parent));
            }

            private View tint(View view) {
                // Unlike the purpose adapter, rows that are not TextViews are passed through
                // unstyled.
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    text.setTextColor(color("text", 0xFFEEEEEE));
                    text.setTextSize(15);
                    int pad = Math.round(context.getResources().getDisplayMetrics().density * 12);
                    text.setPadding(pad, pad, pad, pad);
                    text.setBackground(new ColorDrawable(color("panel", 0xFF263341)));
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Returning false leaves the touch to the Spinner so it still opens. Haptic feedback fires
        // only on finger down.
        spinner.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            return false;
        });
    }
}
