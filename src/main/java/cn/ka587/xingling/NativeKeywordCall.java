/*
 * After a keyword-triggered reply, sends the persona id, reply text and trigger id to the server.
 * When the response holds an "incoming" object, it posts NativeIncomingCalls.pollFromService on
 * the main thread. It retries after 800 ms when a failure isn't an authentication one and the
 * message contains "同步". Attempts are counted from 0, so up to four requests go out in all.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Reports a keyword-triggered reply and polls for an incoming call once the server returns one. */
final class NativeKeywordCall {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NativeKeywordCall() {}

    static void afterReply(Context context, NativeApiClient api, String characterId,
                           String text, String triggerId) {
        // Null or empty ids and blank or whitespace-only text end the call before any request is
        // sent.
        if (context == null || api == null || characterId == null || text == null
                || triggerId == null || characterId.isEmpty() || text.trim().isEmpty()
                || triggerId.isEmpty()) {
            return;
        }
        // The delayed retries hold only the application context, never the caller's context.
        Context application = context.getApplicationContext();
        submit(application, api, characterId, text, triggerId, 0);
    }

    private static void submit(Context context, NativeApiClient api, String characterId,
                               String text, String triggerId, int attempt) {
        JSONObject body = new JSONObject();
        try {
            body.put("persona_id", characterId);
            body.put("text", text);
            body.put("trigger_id", triggerId);
        } catch (Exception ignored) {
            // If the JSON body can't be built, the report is dropped without notice.
            return;
        }
        NativeApiClient.JsonCallback callback = response -> {
            if (response.isSuccessful() && response.data.optJSONObject("incoming") != null) {
                MAIN.post(() -> NativeIncomingCalls.pollFromService(context));
            } else if (attempt < 3 && !response.authenticationRequired
                    && response.message("").contains("同步")) {
                MAIN.postDelayed(() -> submit(context, api, characterId, text,
                    triggerId, attempt + 1), 800);
            }
        };
        api.post(NativePayloadProtection.decryptString(""),
            body, callback);
    }
}
