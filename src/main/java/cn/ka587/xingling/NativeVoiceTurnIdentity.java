/*
 * Extracts, checks and compares the turn identity (event id, persona id, channel) that links a
 * voice request to a chat event. readMessage reads it from an assistant message's text parts,
 * mergeMessage accepts a client-supplied identity only when it equals the server's, and
 * attachRequest writes the linked event id into a synthesis request body. Any missing, malformed
 * or conflicting identity is replaced by an object holding only "unlinked": true.
 */
package cn.ka587.xingling;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeVoiceTurnIdentity {
    static final String EVENT_ID_FIELD = "event_id";
    static final String PERSONA_ID_FIELD = "persona_id";
    static final String CHANNEL_FIELD = "channel";
    static final String UNLINKED_FIELD = "unlinked";
    static final String CHANNEL_WEB = "web";
    static final String CHANNEL_APP = "app";
    static final String MESSAGE_SOURCE_NATIVE = "native";
    /**
     * 8 to 120 characters drawn from letters, digits, '.', '_', ':' and '-'. A 5-character id
     * fails, and so does any id containing a space.
     */
    private static final Pattern EVENT =
            Pattern.compile("[A-Za-z0-9._:-]{8,120}");

    private NativeVoiceTurnIdentity() {
        // Static protocol boundary only.
    }

    /**
     * Parts that are not text, or whose text is blank, are skipped. If every part is skipped, or
     * the message is not from the assistant, the result is unlinked.
     */
    public static JSONObject readMessage(JSONObject message) {
        if (message == null || !"assistant".equals(message.optString("role")))
            return unlinked();
        JSONArray body = message.optJSONArray("content");
        if (body == null) return unlinked();
        JSONObject value = null;
        // Every non-empty text part must carry the same valid turn identity.
        for (int i = 0; i < body.length(); i++) {
            JSONObject part = body.optJSONObject(i);
            if (part == null || !"text".equals(part.optString("type"))
                    || part.optString("text").trim().isEmpty()) continue;
            JSONObject next = validated(part.opt("voice_chat_turn"));
            if (next == null || value != null && !same(value, next))
                return unlinked();
            value = next;
        }
        return value == null ? unlinked() : value;
    }

    /**
     * A null tool returns the server's result unchanged, which may itself be unlinked. An unlinked
     * server value fails validation, so same() is false and the merge is unlinked too.
     */
    public static JSONObject mergeMessage(JSONObject tool, JSONObject message) {
        JSONObject server = readMessage(message);
        if (tool == null) return server;
        JSONObject client = validated(tool);
        return !same(client, validated(server)) ? unlinked() : client;
    }

    public static void attachRequest(JSONObject body, JSONObject turn) {
        if (body == null) return;
        try {
            String field = "chat_event_id";
            String billingMode = "message";
            // Non-message billing modes link the request to the message reference.
            if (!billingMode.equals(body.optString("billing_mode", billingMode))) {
                body.put(field, body.optString("message_ref"));
                return;
            }
            // Clears any stale link so that an invalid or mismatched turn leaves the body with no
            // event id.
            body.remove(field);
            JSONObject value = validated(turn);
            if (value == null || !value.optString(PERSONA_ID_FIELD)
                    .equals(body.optString(PERSONA_ID_FIELD))) return;
            body.put(field, value.getString(EVENT_ID_FIELD));
            // Channel "app" maps to "native" and "web" to "web"; on a persona mismatch
            // message_source is left as it was.
            body.put("message_source",
                    CHANNEL_APP.equals(value.getString(CHANNEL_FIELD))
                            ? MESSAGE_SOURCE_NATIVE
                            : "web");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject unlinked() {
        JSONObject value = new JSONObject();
        try {
            value.put(UNLINKED_FIELD, true);
            return value;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a fresh object holding only the three identity fields, or null. Persona ids must be
     * non-empty, at most 180 characters and unpadded, so " p1" fails. An "unlinked" key or a
     * non-empty account_id also rejects the object.
     */
    private static JSONObject validated(Object raw) {
        if (!(raw instanceof JSONObject)) return null;
        JSONObject value = (JSONObject) raw;
        Object event = value.opt(EVENT_ID_FIELD);
        Object persona = value.opt(PERSONA_ID_FIELD);
        Object channel = value.opt(CHANNEL_FIELD);
        if (!(event instanceof String) || !EVENT.matcher((String) event)
                .matches()
                || !(persona instanceof String)
                || ((String) persona).isEmpty()
                || ((String) persona).length() > 180
                || !persona.equals(((String) persona).trim())
                || !(
                CHANNEL_WEB.equals(channel) || CHANNEL_APP.equals(channel))
                || value.has(UNLINKED_FIELD)
                || value.has("account_id")
                && !value.optString("account_id").isEmpty())
            return null;
        try {
            return new JSONObject().put(EVENT_ID_FIELD, event)
                    .put(PERSONA_ID_FIELD, persona).put(CHANNEL_FIELD, channel);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null on either side is never equal. Otherwise the three fields are compared as strings.
     */
    private static boolean same(JSONObject left, JSONObject right) {
        return left != null && right != null
                && left.optString(EVENT_ID_FIELD)
                .equals(right.optString(EVENT_ID_FIELD))
                && left.optString(PERSONA_ID_FIELD)
                .equals(right.optString(PERSONA_ID_FIELD))
                && left.optString(CHANNEL_FIELD)
                .equals(right.optString(CHANNEL_FIELD));
    }
}
