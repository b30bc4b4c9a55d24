/*
 * Handles opting in to paid moments. configure adds the billing notice below the enable checkbox,
 * and save sends settings through NativeApiClient to "/api/moments/settings". Disabling is sent
 * immediately with consent version 0. Enabling requires billing rules with consent_version 1 and
 * "tokens" mode, then a confirmation dialog, and sends version 1 only from its positive button.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeMomentsPaidConsent {
    private NativeMomentsPaidConsent() {
    }

    /**
     * When settings has no "billing" object, a built-in default notice is used. When billing
     * exists but lacks "notice", a load-failure message is shown instead.
     */
    static String notice(JSONObject settings) {
        JSONObject billing = settings == null ? null : settings.optJSONObject("billing");
        return billing == null
                ? "朋友圈默认关闭。开启后按实际输入、缓存和输出Tokens扣除星灵币，每次AI发布最低0.1星灵币；AI生图另收费，余额不足不调用、不发布。请先刷新加载最新收费规则。"
                : billing.optString("notice", "收费规则加载失败，请重新打开设置。");
    }

    public static void configure(LinearLayout target, CheckBox enabled, JSONObject settings) {
        // Checked only when settings is non-null and "enabled" is true.
        enabled.setChecked(settings != null && settings.optBoolean("enabled", false));
        TextView consent = new TextView(target.getContext());
        consent.setText(notice(settings));
        consent.setTextColor(enabled.getCurrentTextColor());
        consent.setTextSize(13);
        consent.setLineSpacing(0, 1.25f);
        // Converts 12dp to pixels with rounding: density 2.75 gives 33.5, truncated to 33.
        int pad = (int) (12 * target.getResources().getDisplayMetrics().density + 0.5f);
        consent.setPadding(pad, pad, pad, pad);
        consent.setContentDescription("朋友圈收费说明：" + notice(settings));
        target.addView(consent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static void save(Context context, NativeApiClient api, JSONObject payload, JSONObject settings, NativeApiClient.JsonCallback callback) {
        if (!payload.optBoolean("enabled", false)) {
            submit(api, payload, callback, false);
            return;
        }
        JSONObject billing = settings == null ? null : settings.optJSONObject("billing");
        // Enabling is refused, with a toast and no request or callback, unless the loaded billing
        // object matches the consent version and mode this dialog text covers.
        if (billing == null || billing.optInt("consent_version", 0) != 1 || !"tokens".equals(billing.optString("mode"))) {
            Toast.makeText(context, "收费规则未加载，请重新打开朋友圈设置后再开启。", Toast.LENGTH_LONG).show();
            return;
        }
        // Choosing the negative button just dismisses the dialog, so nothing is sent and the
        // callback is never called.
        new AlertDialog.Builder(context)
                .setTitle("确认开启付费朋友圈")
                .setMessage(notice(settings))
                .setNegativeButton("暂不开启", null)
                .setPositiveButton("同意收费并开启", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        submit(api, payload, callback, true);
                    }
                })
                .show();
    }

    private static void submit(NativeApiClient api, JSONObject payload, NativeApiClient.JsonCallback callback, boolean consent) {
        try {
            // Writes the consent version into the caller's payload object before sending it.
            payload.put("billing_consent_version", consent ? 1 : 0);
            api.put("/api/moments/settings", payload, callback);
        } catch (JSONException error) {
            // Rethrows the JSONException as an unchecked exception so callers need not handle it.
            throw new IllegalStateException("Invalid moments settings", error);
        }
    }
}
