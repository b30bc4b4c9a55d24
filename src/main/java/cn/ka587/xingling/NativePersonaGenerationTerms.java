/*
 * Asks the server for a price quote, shows the cost in a confirmation dialog, then posts an AI
 * persona-generation request and sorts the outcome. begin checks that the view's activity is alive
 * and a login session exists, then hashes origin, session and form into a key for a per-activity
 * SharedPreferences store. If that key already holds a request id and pricing revision, begin
 * skips the quote and resends them. Otherwise it parses the quote into Price and shows the dialog;
 * on confirmation, non-legacy modes save the new id under the key before send posts. send adds the
 * id and revision to the form, clears the saved entry on outcomes it treats as settled, and turns
 * unsettled results into a retry message.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class NativePersonaGenerationTerms {
    private static final String QUOTE = "/api/commercial/persona-generation-pricing";
    private static final String GENERATE = "/api/persona-writer/generate";
    private static final String STORE = "persona_generation_pending_v2";
    private static final String UNAVAILABLE = "暂未取得有效的人设生成报价，请稍后重试。本次未提交。";

    /**
     * Only Integer or Long JSON values pass, so 2.0 or the string "2" fail even when in range;
     * both bounds are inclusive.
     */
    private static boolean number(JSONObject object, String key, long minimum, long maximum) {
        Object value = object.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) return false;
        long number = ((Number) value).longValue();
        return number >= minimum && number <= maximum;
    }

    /**
     * Needs exactly 64 lowercase hex characters, the length of a SHA-256 hex digest; uppercase
     * letters are rejected.
     */
    static boolean validRevision(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    /**
     * Formats hundredths of a coin: 250 gives "2.50" and 300 gives "3", because whole amounts drop
     * the decimal part.
     */
    static String coins(long hundredths) {
        long fraction = hundredths % 100L;
        return fraction == 0L
                ? Long.toString(hundredths / 100L)
                : String.format(Locale.ROOT, "%d.%02d", hundredths / 100L, fraction);
    }

    /**
     * Uses total_charge_hundredths when it is a non-negative integer, so 1234 shows "12.34";
     * otherwise shows charged_tokens, with negative values clamped to 0.
     */
    static String chargeLabel(JSONObject result) {
        return number(result, "total_charge_hundredths", 0L, Long.MAX_VALUE)
                ? coins(result.optLong("total_charge_hundredths"))
                : Long.toString(Math.max(0L, result.optLong("charged_tokens")));
    }

    /**
     * Unwraps the ContextWrapper chain until an Activity appears; returns null if the chain ends
     * without one or a wrapper is its own base.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    private static boolean active(View anchor, Activity activity) {
        return anchor.isAttachedToWindow() && activity != null && !activity.isDestroyed()
                && !activity.isFinishing();
    }

    /**
     * Local refusals reach the callback as a non-successful 409 Response with empty data, the same
     * shape as server replies.
     */
    private static NativeApiClient.Response failure(String message) {
        return new NativeApiClient.Response(409, new JSONObject(), message, false);
    }

    /**
     * The form's JSON text is part of the hash, so the same origin, session and form content give
     * the same key, and any change gives a new one.
     */
    private static String fingerprint(
            NativeApiClient client, String session, JSONObject fields) throws Exception {
        byte[] bytes = (client.personaImportOrigin() + "\n" + session + "\n" + fields)
                .getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder(64);
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // High nibble first, in lowercase hex; 32 digest bytes become 64 characters.
            hex.append(Character.forDigit((value >> 4) & 0xF, 16))
                    .append(Character.forDigit(value & 0xF, 16));
        }
        return hex.toString();
    }

    static void begin(
            View anchor, NativeApiClient client, JSONObject form, int sourceCharacters,
            TextView noticeView, TextView progressView, NativeApiClient.JsonCallback callback) {
        Activity activity = activity(anchor.getContext());
        String session = client.personaImportSession();
        if (!active(anchor, activity) || session == null || session.isEmpty()) {
            callback.onResult(failure("登录或页面状态已失效，请重新打开后再试。本次未提交。"));
            return;
        }
        // Pending confirmations live in this private store, keyed by fingerprint, so they outlast
        // a single dialog.
        SharedPreferences store = activity.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String fields;
        try {
            fields = fingerprint(client, session, form);
        } catch (Exception ignored) {
            callback.onResult(failure(UNAVAILABLE));
            return;
        }
        // An entry has the form "requestId:revision". The -1 limit keeps empty trailing parts, so
        // "abc:" still splits into two parts and then fails the revision check. A missing key
        // gives one empty part.
        String[] pending = store.getString(fields, "").split(":", -1);
        if (pending.length == 2 && pending[0].matches("[a-f0-9]{32}") && validRevision(pending[1])) {
            // Only non-legacy confirmations are ever stored, so legacy is false and the earlier
            // request id is sent again without a new quote or dialog.
            send(client, form, store, fields, pending[0], pending[1], false,
                    noticeView, progressView, callback);
            return;
        }
        client.get(QUOTE, response -> {
            // The page went away during the quote, so the result is null and no message is shown.
            if (!active(anchor, activity)) {
                callback.onResult(null);
                return;
            }
            if (!session.equals(client.personaImportSession())) {
                callback.onResult(failure("登录会话已变化，请重新打开页面。本次未提交。"));
                return;
            }
            final Price price;
            try {
                // An unsuccessful reply is sent into the same catch as a Price rejection, so both
                // show the same unavailable notice.
                if (response == null || !response.isSuccessful()) throw new IllegalArgumentException();
                price = new Price(response.data.optJSONObject("pricing"), "generation");
            } catch (IllegalArgumentException ignored) {
                if (noticeView != null) noticeView.setText(UNAVAILABLE);
                callback.onResult(failure(UNAVAILABLE));
                return;
            }
            if (noticeView != null) noticeView.setText(price.summary());
            boolean legacy = "legacy_characters".equals(price.mode);
            int target = form.optInt("target_characters", 1000);
            // Reserve estimate: with 2500 source characters and a target of 1000, min(3, 1 + 1)
            // gives 2 thousands; at a rate of 5 that shows 10 coins.
            long maximumThousands = Math.min(
                    ((long) sourceCharacters + 999L) / 1000L,
                    ((long) target + 999L) / 1000L + 1L);
            long maximum = maximumThousands * price.rate;
            StringBuilder message = new StringBuilder("预计生成约 ").append(target)
                    .append(" 字。\n\n").append(price.details())
                    .append(legacy ? "\n本次最多预留 " + maximum + " 星灵币，多余部分退回。" : "")
                    .append("\n\n生成失败不扣文本费，聊天月套餐不可抵扣。");
            // A one-element array acts as a mutable flag the lambdas can share. The dismiss
            // listener also runs after the confirm button, and the flag stops it from sending a
            // second, null result.
            boolean[] accepted = {false};
            AlertDialog dialog = new AlertDialog.Builder(anchor.getContext())
                    .setTitle("确认 AI 生成人设").setMessage(message.toString())
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认生成", (ignored, choice) -> {
                        accepted[0] = true;
                        if (!active(anchor, activity) || !session.equals(client.personaImportSession())) {
                            callback.onResult(failure("登录或页面状态已变化，本次未提交。"));
                            return;
                        }
                        String requestId = UUID.randomUUID().toString().replace("-", "");
                        // commit writes synchronously, so the id is saved before the post goes
                        // out; if the write fails, nothing is sent.
                        if (!legacy && !store.edit().putString(
                                fields, requestId + ":" + price.revision).commit()) {
                            callback.onResult(failure("无法记录本次确认，请检查设备存储。本次未提交。"));
                            return;
                        }
                        send(client, form, store, fields, requestId, price.revision, legacy,
                                noticeView, progressView, callback);
                    }).create();
            dialog.setOnDismissListener(ignored -> {
                if (!accepted[0]) callback.onResult(null);
            });
            dialog.show();
        });
    }

    private static void send(
            NativeApiClient client, JSONObject form, SharedPreferences store, String fields,
            String requestId, String revision, boolean legacy, TextView noticeView,
            TextView progressView, NativeApiClient.JsonCallback callback) {
        try {
            // The id and revision are written into the caller's form object itself.
            form.put("request_id", requestId).put("pricing_revision", revision);
        } catch (Exception ignored) {
            callback.onResult(failure("无法提交生成请求，本次未提交。"));
            return;
        }
        progressView.setText("AI 正在生成…");
        client.post(GENERATE, form, response -> {
            // With no response, code is empty, so the code checks below all fail.
            String code = response == null ? "" : response.data.optString("code");
            boolean success = response != null && response.isSuccessful()
                    && response.data.optBoolean("ok")
                    && !response.data.optString("character_prompt").isEmpty();
            // These codes mean the request may still be settled on the server, so the saved entry
            // is kept and a later click queries the same id.
            boolean active = "persona_generation_in_progress".equals(code)
                    || "persona_pricing_unavailable".equals(code);
            // The entry is cleared on success, or on a 4xx reply or a generation-failed or
            // usage-unavailable code, unless one of the codes above applies.
            if (success || (response != null && !active
                    && ((response.status >= 400 && response.status < 500)
                    || "persona_generation_failed".equals(code)
                    || "persona_usage_unavailable".equals(code)))) {
                store.edit().remove(fields).apply();
            }
            if (noticeView != null && "persona_pricing_changed".equals(code)) {
                noticeView.setText("报价已更新，请重新点击生成并确认。");
            }
            // Unsettled cases are no response, a 2xx reply without a usable prompt, or a non-4xx
            // status with no code, such as a 503 with empty data; these get a retry message. Any
            // other reply, such as a 409 with persona_pricing_changed, is passed on unchanged.
            if (!success && (response == null || response.isSuccessful()
                    || (!(response.status >= 400 && response.status < 500) && code.isEmpty()))) {
                callback.onResult(failure(legacy
                        ? "尚未确认结果，请先检查草稿，再决定是否重新生成。"
                        : "尚未确认本次结果。用原内容再次点击可查询，不会重复扣费。"));
                return;
            }
            callback.onResult(response);
        });
    }

    private NativePersonaGenerationTerms() {
    }

    /**
     * A checked snapshot of the pricing object. Any mismatch throws IllegalArgumentException,
     * which begin catches as an unavailable quote.
     */
    static final class Price {
        final String mode;
        final String revision;
        final long rate;
        final long base;
        final long minimum;

        Price(JSONObject pricing, String feature) {
            // Only version 2 is accepted, and the feature must match the one requested.
            if (pricing == null || !number(pricing, "version", 2L, 2L)
                    || !feature.equals(pricing.optString("feature"))) {
                throw new IllegalArgumentException();
            }
            revision = pricing.optString("revision");
            if (!validRevision(revision)) throw new IllegalArgumentException();
            mode = pricing.optString("mode");
            // Legacy pricing charges per 1000 generated characters and has no base fee or balance
            // threshold.
            if ("generation".equals(feature) && "legacy_characters".equals(mode)) {
                if (!number(pricing, "generation_coins_per_1000", 0L, 100000L)) {
                    throw new IllegalArgumentException();
                }
                rate = pricing.optLong("generation_coins_per_1000");
                base = 0L;
                minimum = 0L;
                return;
            }
            if (!"per_use".equals(mode) && !"base_plus_tokens".equals(mode)
                    && !"tokens".equals(mode)) {
                throw new IllegalArgumentException();
            }
            rate = 0L;
            // In tokens mode the base fee must be 0; the other modes allow up to 10000000
            // hundredths.
            if (!number(pricing, "base_fee_hundredths", 0L,
                    "tokens".equals(mode) ? 0L : 10000000L)) {
                throw new IllegalArgumentException();
            }
            base = pricing.optLong("base_fee_hundredths");
            // The minimum balance may not be below the base fee, so the threshold always covers at
            // least the fixed part.
            if (!number(pricing, "minimum_balance_hundredths", base, 10000000L)) {
                throw new IllegalArgumentException();
            }
            minimum = pricing.optLong("minimum_balance_hundredths");
        }

        String summary() {
            if ("per_use".equals(mode)) return "按次固定收费：" + coins(base) + " 星灵币／次";
            if ("base_plus_tokens".equals(mode)) return "基础费 " + coins(base)
                    + " 星灵币 + 实际 Tokens 费用";
            if ("tokens".equals(mode)) return "仅按实际 Tokens 扣费，无基础费";
            // Any mode not matched above reaches this line, which is only the legacy mode because
            // the constructor rejects all others.
            return "按实际输出字数：每 1000 字 " + rate + " 星灵币（向上取整）";
        }

        String details() {
            String tokenDetails = "tokens".equals(mode) || "base_plus_tokens".equals(mode)
                    ? "\nTokens 按实际输入、缓存命中和输出用量及所用模型费率结算。" : "";
            // The balance line is added only when minimum is above 0, which never happens in
            // legacy mode.
            return summary() + tokenDetails
                    + (minimum > 0L ? "\n开始前需要 " + coins(minimum)
                    + " 星灵币可用余额；余额门槛不是扣款金额。" : "");
        }
    }
}
