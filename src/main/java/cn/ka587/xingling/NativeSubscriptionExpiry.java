/*
 * Shows the plan expiry under the plan title, in Beijing time. source finds or adds a tagged
 * TextView in the title's LinearLayout parent, and update fills it from the subscription object's
 * until and active fields.
 */
package cn.ka587.xingling;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONObject;

final class NativeSubscriptionExpiry {
    private static final String TAG = "native-plan-expiry";
    private static final String PENDING = "套餐到期时间待同步";
    private static final DateTimeFormatter BEIJING = DateTimeFormatter
        .ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT)
        .withZone(ZoneId.of("Asia/Shanghai"));

    static TextView source(TextView planTitle) {
        if (!(planTitle != null && planTitle.getParent() instanceof LinearLayout)) {
            return null;
        }
        LinearLayout parent = (LinearLayout) planTitle.getParent();
        // Looking up by tag keeps repeated calls from adding a second line; a new one copies the
        // title's current color.
        TextView expiry = (TextView) parent.findViewWithTag(TAG);
        if (expiry == null) {
            expiry = new TextView(planTitle.getContext());
            expiry.setTag(TAG);
            expiry.setTextSize(12f);
            expiry.setTextColor(planTitle.getCurrentTextColor());
            expiry.setText(PENDING);
            parent.addView(expiry);
        }
        return expiry;
    }

    static void update(TextView planTitle, JSONObject tree) {
        TextView expiry = source(planTitle);
        if (expiry == null) return;
        JSONObject subscription = tree == null ? null : tree.optJSONObject("subscription");
        String next = expiryText(subscription);
        // Skips setText when the text is unchanged.
        if (!next.contentEquals(expiry.getText())) {
            expiry.setText(next);
        }
    }

    private static String expiryText(JSONObject subscription) {
        if (subscription == null) return PENDING;
        // Only an explicit false counts as inactive; a missing or non-boolean active is treated as
        // active.
        boolean inactive = Boolean.FALSE.equals(subscription.opt("active"));
        String value = subscription.isNull("until") ? "" : subscription.optString("until").trim();
        if (value.isEmpty()) return inactive ? "当前无套餐" : PENDING;
        try {
            // OffsetDateTime.parse needs ISO-8601 with an offset, so a value ending in Z is shown
            // eight hours later; other forms fall back to pending.
            String time = BEIJING.format(OffsetDateTime.parse(value));
            return (inactive ? "已过期：" : "到期：") + time + "（北京时间）";
        } catch (DateTimeParseException ignored) {
            return PENDING;
        }
    }
}
