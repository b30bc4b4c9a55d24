/*
 * Sets a title's text colour from the plan's name_color entry when that entry is a six-digit hex
 * colour.
 */
package cn.ka587.xingling;

import android.graphics.Color;
import android.widget.TextView;

import org.json.JSONObject;

public final class NativePlanStyle {

    private NativePlanStyle() {
    }

    public static void apply(TextView title, JSONObject plan) {
        if (title == null || plan == null) return;
        String color = plan.optString("name_color", "").trim();
        // Only the #RRGGBB form passes; short, alpha or named colours leave the current colour
        // unchanged.
        if (!color.matches("#[0-9a-fA-F]{6}")) return;
        title.setTextColor(Color.parseColor(color));
    }
}
