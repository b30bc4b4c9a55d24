/*
 * Keeps a JSON chat message list in step with voice recordings sent from the app. appendPending
 * adds a locally flagged user row that points at a recording ref, and skips it when a row already
 * holds that ref or request id. pendingRef and acknowledged let callers read that ref and see
 * whether a committed row with the same recording has arrived. repairLegacyShadows drops pending
 * rows of an older shape once each pairs, by request id or send time, with exactly one committed
 * app recording. recordingRef is the shared parser that pulls a ref out of audio parts whose URL
 * starts with the recordings path.
 */
package cn.ka587.xingling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeChatVoiceCache {
    /**
     * Rows built here carry these underscore keys; a row without the PENDING flag counts as
     * committed in acknowledged and collectAnchors.
     */
    private static final String PENDING = "_native_pending";
    private static final String PENDING_VERSION = "_native_pending_version";
    private static final String REQUEST_ID = "_native_request_id";
    private static final String LOCAL_REF = "_native_voice_ref";
    private static final String RECORDING_PATH = "/api/voice/recordings/";
    private static final String RAW_VOICE_PROMPT = "请听我发送的原始语音并回复。";
    /**
     * A recording ref is exactly 32 lowercase hex characters, so uppercase digits or any other
     * length are rejected.
     */
    private static final java.util.regex.Pattern REF =
        java.util.regex.Pattern.compile("[a-f0-9]{32}");
    /**
     * Lowercase hyphenated 8-4-4-4-12 form, used only to recognise the request ids of old shadow
     * rows.
     */
    private static final java.util.regex.Pattern UUID =
        java.util.regex.Pattern.compile(
            "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");

    private NativeChatVoiceCache() {
    }

    /**
     * Appends one pending user row whose single audio part points at the reply's recording. It
     * returns without change when voice_ref is not a valid ref. A null requestId turns off the
     * request-id duplicate check, so only the recording check applies.
     */
    static void appendPending(
            JSONArray messages,
            JSONObject reply,
            Object requestId) throws JSONException {
        String voiceRef = reply.optString("voice_ref");
        if (!REF.matcher(voiceRef).matches()) {
            return;
        }
        /* Skip when a row already holds this recording or this request id. */
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (hasRecording(item, voiceRef)
                    || (item != null && requestId != null
                        && requestId.equals(item.opt(REQUEST_ID)))) {
                return;
            }
        }
        JSONObject media = new JSONObject()
            .put("type", "audio")
            .put("audio_url", RECORDING_PATH + voiceRef)
            .put("mime", reply.optString("mime", "audio/mp4"))
            .put("duration_ms", Math.max(
                0L, reply.optLong("duration_ms", 0L)));
        // Only a non-empty string transcript is copied; other types and the empty string are left
        // out.
        Object transcript = reply.opt("transcript");
        if (transcript instanceof String && !((String) transcript).isEmpty()) {
            media.put("transcript", transcript);
        }
        // PENDING_VERSION 2 keeps these rows apart from the legacy shape, which oldShadowShape
        // requires to lack that key.
        messages.put(new JSONObject()
            .put("role", "user")
            .put("content", new JSONArray().put(media))
            .put("timestamp", java.time.OffsetDateTime.now().toString())
            .put(PENDING, true)
            .put(PENDING_VERSION, 2)
            .put(REQUEST_ID, requestId)
            .put(LOCAL_REF, voiceRef));
    }

    /**
     * Committed rows, and rows without the flag, give the empty string rather than a stale ref.
     */
    static String pendingRef(JSONObject message) {
        return message.optBoolean(PENDING)
            ? message.optString(LOCAL_REF)
            : "";
    }

    static boolean acknowledged(JSONArray messages, String voiceRef) {
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            /* Only a committed row holding the same recording URL counts. */
            if (item != null && !item.optBoolean(PENDING)
                && hasRecording(item, voiceRef)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draft must be non-null because equals is called on it. The recording check uses an empty
     * expectation, so any valid ref in the message counts.
     */
    static boolean matchesText(
            JSONObject message,
            String draft,
            String text) {
        /* The voice prompt text matches only when the message holds no
         * recording. */
        return draft.equals(text)
            && (!RAW_VOICE_PROMPT.equals(draft)
                || recordingRef(message, "").isEmpty());
    }

    private static boolean user(JSONObject message) {
        return message != null && "user".equals(message.optString("role"));
    }

    /**
     * Passing the ref as the expectation means a match needs that exact ref, not just any
     * recording.
     */
    private static boolean hasRecording(JSONObject item, String voiceRef) {
        return voiceRef.equals(recordingRef(item, voiceRef));
    }

    /**
     * Scans a user row's content array for audio parts, meaning type audio or a mime starting with
     * audio/. With a non-empty expected, it returns it only when a URL ends in exactly that ref.
     * With an empty expected, it returns the first ref of 32 hex characters. Non-user rows, string
     * content and no match give the empty string.
     */
    static String recordingRef(JSONObject item, String expected) {
        if (!user(item)) {
            return "";
        }
        JSONArray content = item.optJSONArray("content");
        if (content == null) {
            return "";
        }
        for (int index = 0; index < content.length(); index++) {
            JSONObject media = content.optJSONObject(index);
            if (media == null
                    || (!"audio".equals(media.optString("type"))
                        && !media.optString("mime").startsWith("audio/"))) {
                continue;
            }
            // Each fallback is read only when the earlier key is absent, so a present but empty
            // audio_url is used as is and then fails the prefix test.
            String url = media.optString(
                "audio_url", media.optString("url",
                media.optString("download_url")));
            if (!url.startsWith(RECORDING_PATH)) {
                continue;
            }
            String ref = url.substring(RECORDING_PATH.length());
            if ((!expected.isEmpty() && expected.equals(ref))
                    || (expected.isEmpty() && REF.matcher(ref).matches())) {
                return ref;
            }
        }
        return "";
    }

    /**
     * Matches the earlier pending shape: a user row, flagged pending, with no version, id or
     * fingerprint, and plain string content equal to the voice prompt. It also needs an occurrence
     * of at least 1 and a UUID request id.
     */
    private static boolean oldShadowShape(JSONObject message) {
        return user(message)
            && message.optBoolean(PENDING)
            && !message.has(PENDING_VERSION)
            && !message.has("id")
            && !message.has("fingerprint")
            && RAW_VOICE_PROMPT.equals(message.opt("content"))
            && message.optInt("_native_occurrence") >= 1
            && UUID.matcher(message.optString(REQUEST_ID)).matches();
    }

    /**
     * Returns null for null input, the same array when nothing is dropped, and otherwise a new
     * array without the paired legacy rows. Anchors are gathered from both arrays, so
     * otherMessages can supply the committed recording.
     */
    static JSONArray repairLegacyShadows(
            JSONArray messages,
            JSONArray otherMessages) {
        if (messages == null) {
            return null;
        }
        java.util.List<Integer> legacy =
            new java.util.ArrayList<>();
        for (int index = 0; index < messages.length(); index++) {
            if (oldShadowShape(messages.optJSONObject(index))) {
                legacy.add(index);
            }
        }
        if (legacy.isEmpty()) {
            return messages;
        }
        java.util.Map<String, JSONObject> authoritative =
            new java.util.HashMap<>();
        java.util.List<JSONObject> typed =
            new java.util.ArrayList<>();
        collectAnchors(messages, authoritative, typed);
        collectAnchors(otherMessages, authoritative, typed);
        if (authoritative.isEmpty()) {
            /* No anchor recordings: nothing can be paired. */
            return messages;
        }
        // Counting refs lets two legacy rows that pair to the same ref both stay, since neither
        // can be removed unambiguously.
        java.util.Map<Integer, String> refByIndex =
            new java.util.HashMap<>();
        java.util.Map<String, Integer> refCount =
            new java.util.HashMap<>();
        for (int index : legacy) {
            String ref = pair(messages.optJSONObject(index),
                authoritative, typed);
            if (ref != null) {
                refByIndex.put(index, ref);
                refCount.put(ref, refCount.getOrDefault(ref, 0) + 1);
            }
        }
        if (refByIndex.isEmpty()) {
            return messages;
        }
        JSONArray repaired = new JSONArray();
        for (int index = 0; index < messages.length(); index++) {
            String ref = refByIndex.get(index);
            // A row is dropped only when it paired and no other legacy row claimed its ref; if two
            // shadows both pair to ref R, both are kept.
            if (ref == null || refCount.get(ref) != 1) {
                repaired.put(messages.opt(index));
            }
        }
        // When every paired ref was shared, no row was dropped, and the caller gets back the
        // original array object.
        return repaired.length() == messages.length()
            ? messages : repaired;
    }

    /**
     * Skips non-user and pending rows. A committed row with a valid recording ref and source app
     * becomes an anchor keyed by ref, and a later row with the same ref replaces an earlier one. A
     * row without a recording that carries the voice prompt as text is kept as a typed row, which
     * can block time pairing.
     */
    private static void collectAnchors(
            JSONArray source,
            java.util.Map<String, JSONObject> authoritative,
            java.util.List<JSONObject> typed) {
        if (source == null) {
            return;
        }
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (!user(item) || item.optBoolean(PENDING)) {
                continue;
            }
            String ref = recordingRef(item, "");
            if (!ref.isEmpty() && "app".equals(item.optString("source"))) {
                authoritative.put(ref, item);
            } else if (ref.isEmpty() && isSameTypedText(item)) {
                typed.add(item);
            }
        }
    }

    /**
     * True when the content is the prompt string itself, or an array holding a text part with that
     * string.
     */
    private static boolean isSameTypedText(JSONObject message) {
        if (RAW_VOICE_PROMPT.equals(message.opt("content"))) {
            return true;
        }
        JSONArray content = message.optJSONArray("content");
        if (content == null) {
            return false;
        }
        for (int index = 0; index < content.length(); index++) {
            JSONObject part = content.optJSONObject(index);
            if (part != null && "text".equals(part.optString("type"))
                    && RAW_VOICE_PROMPT.equals(part.opt("text"))) {
                return true;
            }
        }
        return false;
    }

    private static String pair(
            JSONObject shadow,
            java.util.Map<String, JSONObject> authoritative,
            java.util.List<JSONObject> typed) {
        /* A matching request id decides; otherwise the send time must match
         * exactly one anchor. */
        String requestId = shadow.optString(REQUEST_ID);
        long shadowTime = time(shadow);
        String recorded = null;
        // Only anchors without any server request id are time candidates; ref keeps the last one
        // seen and is used only when the count is 1.
        int windowMatches = 0;
        String ref = null;
        for (java.util.Map.Entry<String, JSONObject> entry
                : authoritative.entrySet()) {
            String serverRequest = serverRequest(entry.getValue());
            if (requestId.equals(serverRequest)) {
                /* Two anchors with this request id are ambiguous. */
                if (recorded != null) {
                    return null;
                }
                recorded = entry.getKey();
            } else if (serverRequest.isEmpty() && sameSendWindow(shadowTime,
                    time(entry.getValue()))) {
                ref = entry.getKey();
                windowMatches += 1;
            }
        }
        if (recorded != null) {
            return recorded;
        }
        /* Time pairing needs exactly one anchor and no typed prompt sharing
         * the request id or the time window. */
        if (windowMatches != 1) {
            return null;
        }
        for (JSONObject textOnly : typed) {
            if (requestId.equals(serverRequest(textOnly))
                    || sameSendWindow(shadowTime, time(textOnly))) {
                return null;
            }
        }
        return ref;
    }

    /**
     * Prefers client_request_id, falls back to request_id, and gives the empty string when neither
     * is present.
     */
    private static String serverRequest(JSONObject message) {
        return message.optString("client_request_id",
            message.optString("request_id"));
    }

    /**
     * Uses timestamp_ms when positive, else parses timestamp as an ISO offset date-time. A missing
     * or malformed value gives 0, which sameSendWindow treats as unknown.
     */
    private static long time(JSONObject message) {
        long milliseconds = message.optLong("timestamp_ms", 0L);
        if (milliseconds > 0) {
            return milliseconds;
        }
        try {
            return java.time.OffsetDateTime.parse(
                message.optString("timestamp")).toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Accepts an anchor stamped from 1 second before to 3 seconds after the shadow, inclusive.
     * With a shadow at 10000, an anchor at 12500 gives delta 2500 and matches, while one at 8500
     * gives -1500 and does not.
     */
    private static boolean sameSendWindow(long shadow, long authoritative) {
        if (shadow <= 0 || authoritative <= 0) {
            return false;
        }
        long delta = authoritative - shadow;
        return delta >= -1_000 && delta <= 3_000;
    }
}
