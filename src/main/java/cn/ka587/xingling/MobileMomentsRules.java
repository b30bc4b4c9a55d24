/*
 * Reads participation rules and billing state and builds the request body for turning moments on
 * or off. Billing counts as modern in free mode, or in tokens mode with the moments_text_v2
 * contract. A modern body carries only the enabled flag. Otherwise the full rules are copied from
 * state, and enabling in legacy tokens mode requires consent_version 1, which is echoed back.
 */
package cn.ka587.xingling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileMomentsRules {
    private static final String MODERN_CONTRACT =
            "moments_text_v2";

    /**
     * Complete means no error key and all three arrays present. The personas array is required but
     * is not copied by rules.
     */
    static boolean complete(JSONObject value) {
        return value != null
                && !value.has("error")
                && value.optJSONArray("personas") != null
                && value.optJSONArray("publishers") != null
                && value.optJSONArray("repliers") != null;
    }

    static JSONObject rules(JSONObject response)
            throws JSONException {
        if (!complete(response)) {
            throw new JSONException("Participation rules have not loaded");
        }
        JSONObject result = new JSONObject();
        // The string round trip makes the result independent of later changes to the response.
        result.put("publishers",
                new JSONArray(response.getJSONArray("publishers").toString()));
        result.put("repliers",
                new JSONArray(response.getJSONArray("repliers").toString()));
        for (String field : new String[] {
                "memory_enabled", "reply_probabilities"
        }) {
            JSONObject object = response.optJSONObject(field);
            // A missing object becomes an empty object.
            result.put(field, object == null
                    ? new JSONObject() : new JSONObject(object.toString()));
        }
        // use_images defaults to true, while allow_generated_images is always sent as false.
        result.put("use_images", response.optBoolean("use_images", true));
        result.put("allow_generated_images", false);
        return result;
    }

    static JSONObject billing(JSONObject state) {
        return state == null ? null : state.optJSONObject("billing");
    }

    static boolean free(JSONObject state) {
        JSONObject billing = billing(state);
        return billing != null && "free".equals(billing.optString("mode"));
    }

    static boolean tokens(JSONObject state) {
        JSONObject billing = billing(state);
        return billing != null && "tokens".equals(billing.optString("mode"));
    }

    static boolean modern(JSONObject state) {
        JSONObject billing = billing(state);
        // && binds tighter than ||, so free mode counts as modern whatever its contract is.
        return free(state) || tokens(state)
                && MODERN_CONTRACT.equals(billing.optString("contract"));
    }

    static boolean requiresLegacyConsent(JSONObject state) {
        JSONObject billing = billing(state);
        // True only in tokens mode without the modern contract and with a consent version of
        // exactly 1.
        return tokens(state) && !modern(state)
                && billing.optInt("consent_version", 0) == 1;
    }

    static boolean canEnable(JSONObject state) {
        return modern(state) || requiresLegacyConsent(state);
    }

    static JSONObject switchBody(JSONObject state, boolean enabled)
            throws JSONException {
        // Disabling is allowed in any state; enabling requires canEnable.
        if (enabled && !canEnable(state)) {
            throw new JSONException("Billing policy has not loaded");
        }
        // In non-modern state rules is called, so even a disable throws when the rules are
        // incomplete. Example: tokens mode, another contract, consent_version 1 and enabled true
        // give the copied rules plus enabled true and billing_consent_version 1.
        JSONObject body = modern(state)
                ? new JSONObject() : rules(state);
        body.put("enabled", enabled);
        if (enabled && requiresLegacyConsent(state)) {
            body.put("billing_consent_version", 1);
        }
        return body;
    }
}
