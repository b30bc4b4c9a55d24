/*
 * Reconciles chat-history JSON rows from local state, optimistic sends and server pages into one
 * ordered array without duplicates. An Index finds rows by message id, request id, voice
 * reference, fingerprint, and finally a role/source/time/content composite. updated() folds a
 * matched row into the copy already kept, preserving its lifecycle state and native-only metadata.
 * merge first collapses duplicates in the current list, then matches incoming rows against it and
 * places the unmatched ones between existing rows using neighbouring matches, reply links and
 * timestamps. fromNetwork filters a server page by per-row acceptance times before merging, and
 * textPending/appendPending build and add optimistic user rows.
 */
package cn.ka587.xingling;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 以请求、消息号、指纹和语音引用统一已发送消息，避免刷新或回包造成重复。 */
final class StableChatRows {
    private StableChatRows() {}

    /**
     * Returns the trimmed string at key, or "" when the row is null or the key is absent or JSON
     * null, so callers can treat "" as "no identity" without null checks.
     */
    static String value(JSONObject row, String key) {
        return row == null || row.isNull(key) ? "" : row.optString(key, "").trim();
    }

    /**
     * Returns left unless it is empty; nesting calls builds a priority chain.
     */
    private static String first(String left, String right) {
        return left.isEmpty() ? right : left;
    }

    /**
     * Only user rows carry a request identity, so assistant rows are never indexed or matched by
     * request. The first non-empty of four fields wins: a row with native_request_id "a" and
     * request_id "b" yields "a".
     */
    static String request(JSONObject row) {
        if (!"user".equals(value(row, "role"))) return "";
        return first(value(row, "_native_request_id"),
                first(value(row, "native_request_id"),
                        first(value(row, "client_request_id"), value(row, "request_id"))));
    }

    private static String id(JSONObject row) {
        return value(row, "id");
    }

    private static boolean pending(JSONObject row) {
        return row.optBoolean("_native_pending");
    }

    /**
     * Fallback identity for rows with no id, request, fingerprint or voice ref. timestamp falls
     * back to created_at and content to text, so rows that store the same values under different
     * field names still produce the same key.
     */
    private static String legacy(JSONObject row) {
        return row.optString("role") + "|" + row.optString("source") + "|"
                + row.optString("timestamp", row.optString("created_at"))
                + "|" + row.optString("content", row.optString("text"));
    }

    /**
     * Priority: stored stable key, then request, id, fingerprint, and finally the legacy
     * composite. For example, a user row with request "r1" and no stable key gives "pending:r1",
     * and a row with only id "42" gives "id:42".
     */
    static String displayKey(JSONObject source) {
        String request = request(source);
        String id = id(source);
        String fingerprint = value(source, "fingerprint");
        // _native_stable_key 保存乐观发送阶段建立的稳定身份；之后即使
        // request_id 被服务器改写，也继续锚定原时间线位置。
        String stable = value(source, "_native_stable_key");
        if (!stable.isEmpty()) return stable;
        return !request.isEmpty()
                ? "pending:" + request
                : !id.isEmpty()
                ? "id:" + id
                : !fingerprint.isEmpty()
                ? "fp:" + fingerprint
                : "legacy:" + legacy(source);
    }

    /**
     * Prefers the server id, then the fingerprint, over the request. It falls back to displayKey,
     * which may return a stored stable key, only when both are empty. fromNetwork uses the result
     * as its acceptance-map key.
     */
    private static String revisionKey(JSONObject row) {
        String id = id(row), fingerprint = value(row, "fingerprint");
        return !id.isEmpty() ? "id:" + id : fingerprint.isEmpty() ? displayKey(row) : "fp:" + fingerprint;
    }

    /**
     * Resolution order: a positive timestamp_ms, then an ISO timestamp with offset, then a local
     * date-time (a space separator is accepted) read at a fixed +08:00 offset. Returns 0 when
     * nothing parses, and merge treats 0 as an unknown time.
     */
    static long time(JSONObject row) {
        long millis = row.optLong("timestamp_ms", 0L);
        if (millis > 0L) return millis;
        String raw = row.optString("timestamp", row.optString("created_at", ""));
        try {
            return OffsetDateTime.parse(raw).toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            try {
                return LocalDateTime.parse(raw.replace(' ', 'T'))
                        .toInstant(ZoneOffset.ofHours(8)).toEpochMilli();
            } catch (RuntimeException ignoredToo) {
                return 0L;
            }
        }
    }

    /**
     * Pending rows resolve their voice through pendingRef and delivered rows through recordingRef.
     * A null result becomes "" so the Index skips it.
     */
    private static String voiceRef(JSONObject row) {
        if (!"user".equals(value(row, "role"))) return "";
        String ref = pending(row)
                ? NativeChatVoiceCache.pendingRef(row)
                : NativeChatVoiceCache.recordingRef(row, "");
        return ref == null ? "" : ref;
    }

    private static JSONObject updated(JSONObject old, JSONObject fresh) {
        // Pending is a lifecycle status. A delayed send/reply callback must not
        // replace a newer pending, failed, or canceled row. Once delivered,
        // ordinary reply/error/quote attachments may update that sent row.
        if (!pending(old) && pending(fresh)) return old;
        // Keeps the old row's request as _native_request_id so the row still matches callbacks
        // carrying the original request. For example, old request "r1" and fresh request_id "srv9"
        // give a copy of fresh with _native_request_id "r1", which request() then reads first.
        JSONObject stillPending = fresh;
        try {
            String preferredRequest = first(request(old), request(fresh));
            if (!preferredRequest.isEmpty()
                    && !preferredRequest.equals(value(fresh, "_native_request_id"))) {
                stillPending = new JSONObject(fresh.toString())
                        .put("_native_request_id", preferredRequest);
            }
        } catch (JSONException ignored) {
            // If copying fails, fresh is returned as is, without the stable key or metadata
            // carry-over below.
            return fresh;
        }
        JSONObject next = stillPending;
        try {
            // Pins the old row's display key into the result so the bubble keeps its timeline
            // identity. Legacy keys are skipped because they are derived from content and time,
            // which a newer copy may change.
            String stable = displayKey(old);
            if (!stable.startsWith("legacy:") && !stable.equals(displayKey(next))) {
                // fresh is copied before the first write so the caller's object is not changed.
                // stillPending is already a separate copy whenever it differs from fresh.
                if (next == fresh) next = new JSONObject(fresh.toString());
                next.put("_native_stable_key", stable);
            }
            // Native-only metadata belongs to the sent bubble even when the
            // server later returns its authoritative message id. Dropping any of
            // these fields leaves an orphaned loading reply or a plain quote.
            for (String field : new String[]{"_native_ack_id",
                    "_native_ack_fingerprint", "native_reply_to"}) {
                // Only fills fields the new row lacks; a value the new row already has wins.
                if (next.isNull(field) && !old.isNull(field)) {
                    if (next == fresh) next = new JSONObject(fresh.toString());
                    next.put(field, old.opt(field));
                }
            }
            return next;
        } catch (JSONException ignored) {
            return next;
        }
    }

    private static boolean usable(JSONObject row) {
        // Null rows are dropped, and non-pending rows are always usable.
        if (row == null) return false;
        // Pending rows are only kept while they still carry a request or voice identity.
        return !pending(row) || !request(row).isEmpty() || !voiceRef(row).isEmpty();
    }

    private static JSONObject clean(JSONObject row) {
        return NativeChatHistoryCache.sanitizeRow(row);
    }

    static JSONArray merge(JSONArray current, JSONArray incoming) {
        // Phase one collapses duplicates inside current: each later duplicate is folded into the
        // slot of its first occurrence.
        JSONArray existing = NativeChatVoiceCache.repairLegacyShadows(
                current == null ? new JSONArray() : current, incoming);
        ArrayList<JSONObject> list = new ArrayList<>();
        Index index = new Index(list);
        for (int i = 0; i < existing.length(); i++) {
            JSONObject source = existing.optJSONObject(i);
            if (!usable(source)) continue;
            JSONObject row = clean(source);
            int at = index.find(row);
            if (at < 0) {
                at = list.size();
                list.add(row);
            } else {
                row = updated(list.get(at), row);
                list.set(at, row);
            }
            // Re-registering after an update adds identities learned from the merged row.
            // putIfAbsent keeps earlier positions for keys that already exist.
            index.add(row, at);
        }
        int existingCount = list.size();
        // With nothing incoming, the deduplicated current list is the result.
        if (incoming == null || incoming.length() == 0) return new JSONArray(list);

        // replaced marks existing slots left out of the output; matchedExisting maps each incoming
        // index to its existing slot or -1. strangerForIncoming maps an incoming index to the
        // stranger it created, or -1 when it matched or folded into an earlier stranger.
        boolean[] replaced = new boolean[existingCount];
        int incomingCount = incoming.length();
        int[] matchedExisting = new int[incomingCount];
        Arrays.fill(matchedExisting, -1);
        ArrayList<JSONObject> strangers = new ArrayList<>();
        Index strangerIndex = new Index(strangers);
        int[] strangerForIncoming = new int[incoming.length()];
        Arrays.fill(strangerForIncoming, -1);
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject source = incoming.optJSONObject(i);
            if (!usable(source)) continue;
            JSONObject row = clean(source);
            int at = index.find(row);
            Integer requestAt = index.byRequest.get(request(row));
            // When a row matches one slot by id but its request points to a different pending,
            // compatible slot, the pending bubble absorbs it and the id-matched slot is dropped.
            // For example, with existing [0: id 7, 1: pending r1], incoming {id 7, request r1}
            // merges into slot 1 and marks slot 0 replaced.
            if (at >= 0 && requestAt != null && at != requestAt
                    && pending(list.get(requestAt))
                    && Index.compatible(list.get(requestAt), row)) {
                replaced[at] = true;
                at = requestAt;
            }
            if (at >= 0) {
                JSONObject merged = updated(list.get(at), row);
                list.set(at, merged);
                index.add(merged, at);
                matchedExisting[i] = at;
            } else {
                // Unmatched rows are deduplicated among themselves. Only the first copy records a
                // strangerForIncoming entry, so later copies never get a placement of their own.
                int ghost = strangerIndex.find(row);
                if (ghost < 0) {
                    ghost = strangers.size();
                    strangers.add(row);
                    strangerForIncoming[i] = ghost;
                } else {
                    row = updated(strangers.get(ghost), row);
                    strangers.set(ghost, row);
                }
                strangerIndex.add(row, ghost);
            }
        }

        // Backward scan: nextExisting[i] is the slot matched by the nearest later incoming row, or
        // -1. For example, matchedExisting [-1,3,-1,5] gives [3,5,5,-1].
        int[] nextExisting = new int[incomingCount];
        int after = -1;
        for (int i = incomingCount - 1; i >= 0; i--) {
            nextExisting[i] = after;
            if (matchedExisting[i] >= 0) after = matchedExisting[i];
        }
        int[] insertionOf = new int[strangers.size()];
        int[] anchorOf = new int[strangers.size()];
        Arrays.fill(anchorOf, -1);
        // The first and last existing rows bound the local history in time; each bound is 0 when
        // the list is empty or the time is unparsable.
        long firstKnownTime = existingCount == 0 ? 0L : time(list.get(0));
        long lastKnownTime = existingCount == 0
                ? 0L : time(list.get(existingCount - 1));
        // Holds the slot matched by the nearest incoming row at or before i.
        int latestMatchedBefore = -1;
        for (int i = 0; i < incomingCount; i++) {
            if (matchedExisting[i] >= 0) latestMatchedBefore = matchedExisting[i];
            int stranger = strangerForIncoming[i];
            if (stranger < 0) continue;
            JSONObject ghost = strangers.get(stranger);
            // A stranger assistant row that replies to a known request is placed by that link, not
            // by its neighbours.
            String owner = targetRequest(ghost, index, strangerIndex);
            Integer repliedAt = owner.isEmpty() ? null : index.byRequest.get(owner);
            if (repliedAt != null) {
                // Keep the error attachment in the user's bubble, but place its
                // assistant receipt after that bubble's complete reply chain.
                int insertAt = repliedAt + 1;
                // Skips assistant rows already replying to the same request. For example, a user
                // bubble at 4 with replies at 5 and 6 gives insertAt 7.
                while (insertAt < existingCount
                        && requestLinks(list.get(insertAt), owner)) insertAt++;
                insertionOf[stranger] = insertAt;
                continue;
            }
            // targetRequest only returns a key present in one of the indexes, so when the key is
            // not in index it is in strangerIndex and get is non-null. The row is then emitted
            // right after that stranger owner instead of being placed by itself.
            if (!owner.isEmpty()) anchorOf[stranger] = strangerIndex.byRequest.get(owner);
            long ghostTime = time(ghost);
            // Rules in order: pending strangers go to the end. Then come rows whose next matched
            // neighbour lies after the previous one, with a guard so a row newer than the whole
            // local history is not pushed to slot 0. Then older-than-everything rows go to the
            // front. Anything else is appended.
            if (pending(ghost)) insertionOf[stranger] = existingCount;
            else if (nextExisting[i] >= 0 && latestMatchedBefore < nextExisting[i]
                    && (nextExisting[i] > 0 || latestMatchedBefore >= 0
                    || ghostTime <= 0L || firstKnownTime <= 0L
                    || ghostTime <= firstKnownTime)) {
                // Keep unmatched rows adjacent to their incoming neighbors.
                insertionOf[stranger] = nextExisting[i];
            } else if (latestMatchedBefore < 0 && nextExisting[i] < 0 && ghostTime > 0L
                    && firstKnownTime > 0L && ghostTime < firstKnownTime) {
                // Rows older than the whole local history go to the front.
                insertionOf[stranger] = 0;
            } else if (latestMatchedBefore < 0 && nextExisting[i] >= 0
                    && nextExisting[i] < existingCount - 1
                    && ghostTime > 0L && lastKnownTime > 0L && ghostTime < lastKnownTime) {
                // Still goes before the next matched neighbour when no earlier neighbour matched,
                // that neighbour is not the last row, and the row is older than the newest local
                // row.
                insertionOf[stranger] = nextExisting[i];
            } else insertionOf[stranger] = existingCount;
        }
        // Slots hold strangers in incoming order; anchored strangers are grouped by the index of
        // their owner stranger.
        java.util.Map<Integer, java.util.List<JSONObject>> bySlot = new java.util.HashMap<>();
        java.util.Map<Integer, java.util.List<JSONObject>> anchoredBySlot = new java.util.HashMap<>();
        for (int i = 0; i < strangers.size(); i++) {
            if (anchorOf[i] >= 0) {
                anchoredBySlot.computeIfAbsent(anchorOf[i], ignored -> new ArrayList<>())
                        .add(strangers.get(i));
            }
        }
        for (int i = 0; i < strangers.size(); i++) {
            if (anchorOf[i] >= 0) continue;
            java.util.List<JSONObject> slot = bySlot.computeIfAbsent(
                    insertionOf[i], ignored -> new ArrayList<>());
            slot.add(strangers.get(i));
            // Attachments follow their owner within the same slot, so they keep the owner's
            // position.
            java.util.List<JSONObject> attachments = anchoredBySlot.get(i);
            if (attachments != null) slot.addAll(attachments);
        }
        JSONArray merged = new JSONArray();
        // Slot i is emitted before existing row i, and slot existingCount after the last row;
        // replaced rows are skipped.
        for (int i = 0; i <= existingCount; i++) {
            java.util.List<JSONObject> ghosts = bySlot.get(i);
            if (ghosts != null) for (JSONObject ghost : ghosts) merged.put(ghost);
            if (i < existingCount && !replaced[i]) merged.put(list.get(i));
        }
        return merged;
    }

    private static JSONArray replies(JSONObject row) {
        // Only non-proactive assistant rows expose reply links; all others yield null.
        return "assistant".equals(value(row, "role"))
                && !"proactive".equals(value(row, "source"))
                ? row.optJSONArray("native_reply_to") : null;
    }

    private static boolean requestLinks(JSONObject row, String request) {
        JSONArray refs = replies(row);
        if (refs != null) {
            for (int i = 0; i < refs.length(); i++) {
                if (request.equals(refs.optString(i))) return true;
            }
        }
        return false;
    }

    private static String targetRequest(
            JSONObject row, Index existing, Index strangers) {
        // For example, refs ["r1","r2"] with only r1 indexed give "r1"; the result is "" when no
        // ref is known.
        JSONArray refs = replies(row);
        if (refs == null) return "";
        for (int i = refs.length() - 1; i >= 0; i--) {
            String candidate = refs.optString(i);
            // A complex assistant row may carry several continuity refs. The
            // presentation target is the newest one known to either index.
            if (existing.byRequest.containsKey(candidate)
                    || strangers.byRequest.containsKey(candidate)) return candidate;
        }
        return "";
    }

    /** 逐条判定刷新作用域，因此旧请求晚到只跳过过期行，不吞掉同一网络页内的新回复。 */
    static JSONArray fromNetwork(JSONArray current, JSONArray network,
            java.util.Map<String, Long> lastAcceptedMillis, long requestStartedMillis) {
        // A row is accepted only if no request that started later already supplied the same
        // revision key. For example, a key recorded at 200 rejects a page started at 150 and
        // accepts one started at 250, which raises the record to 250; equal times pass. Pending
        // rows are dropped, and within one page the first copy of a key wins.
        JSONArray usable = new JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < network.length(); i++) {
            JSONObject row = network.optJSONObject(i);
            if (row == null || pending(row)) continue;
            String key = revisionKey(row);
            long accepted = lastAcceptedMillis.getOrDefault(key, 0L);
            if (requestStartedMillis < accepted || !seen.add(key)) continue;
            lastAcceptedMillis.put(key, requestStartedMillis);
            usable.put(row);
        }
        JSONArray merged = merge(current, usable);
        java.util.Set<String> recent = new java.util.HashSet<>();
        // Only keys of the last 800 merged rows stay in the map, bounding its size. Older keys
        // lose their record, so later pages will accept them again.
        for (int i = Math.max(0, merged.length() - 800); i < merged.length(); i++) {
            recent.add(revisionKey(merged.optJSONObject(i)));
        }
        lastAcceptedMillis.keySet().retainAll(recent);
        return merged;
    }

    /**
     * Returns null when the text or request is empty. An ackId starting with "id:" or "fp:" sets
     * the matching ack field and any other prefix is ignored; for example, "id:42" stores
     * _native_ack_id "42". Index.add registers this for pending rows, so the server's copy with id
     * 42 finds this bubble.
     */
    static JSONObject textPending(String local, String request, String ackId) throws JSONException {
        if (local == null || local.isEmpty() || request == null || request.isEmpty()) return null;
        JSONObject origin = new JSONObject()
                .put("role", "user").put("content", local)
                .put("timestamp", OffsetDateTime.now().toString())
                .put("_native_pending", true).put("_native_pending_version", 2)
                .put("_native_request_id", request);
        if (ackId != null && ackId.startsWith("id:"))
            origin.put("_native_ack_id", ackId.substring(3));
        if (ackId != null && ackId.startsWith("fp:"))
            origin.put("_native_ack_fingerprint", ackId.substring(3));
        return origin;
    }

    /**
     * Indexes history in a temporary list and appends row in place only if no existing row matches
     * it; null entries are skipped.
     */
    static void appendPending(JSONArray history, JSONObject row) {
        if (row == null) return;
        ArrayList<JSONObject> rows = new ArrayList<>();
        Index index = new Index(rows);
        for (int i = 0; i < history.length(); i++) {
            JSONObject source = history.optJSONObject(i);
            if (source == null) continue;
            index.add(source, rows.size());
            rows.add(source);
        }
        if (index.find(row) < 0) history.put(row);
    }

    /**
     * Lookup tables from identity keys to positions in rows; each map keeps the first position
     * registered for a key.
     */
    private static final class Index {
        final Map<String, Integer> byId = new HashMap<>();
        final Map<String, Integer> byRequest = new HashMap<>();
        final Map<String, Integer> byFp = new HashMap<>();
        final Map<String, Integer> byVoice = new HashMap<>();
        final Map<String, Integer> anonymous = new HashMap<>();
        final List<JSONObject> rows;

        Index(List<JSONObject> rows) { this.rows = rows; }

        private static void put(Map<String, Integer> map, String key, int at) {
            if (!key.isEmpty()) map.putIfAbsent(key, at);
        }

        /**
         * Pending rows also register their expected ack id and fingerprint so the delivered server
         * copy lands on them. The anonymous map only receives rows with no other identity.
         */
        void add(JSONObject row, int at) {
            put(byId, id(row), at);
            put(byRequest, request(row), at);
            put(byFp, value(row, "fingerprint"), at);
            if (pending(row)) {
                put(byId, value(row, "_native_ack_id"), at);
                put(byFp, value(row, "_native_ack_fingerprint"), at);
            }
            String voice = voiceRef(row);
            put(byVoice, voice, at);
            if (id(row).isEmpty() && request(row).isEmpty()
                    && value(row, "fingerprint").isEmpty() && voice.isEmpty() && !pending(row)) {
                put(anonymous, legacy(row), at);
            }
        }

        /**
         * Tries id (or ack id), request, voice, then fingerprint (or ack fingerprint), accepting a
         * hit only if compatible. The legacy composite is tried last, only for non-pending rows
         * with no identity, and without the compatibility check.
         */
        int find(JSONObject row) {
            String id = id(row), request = request(row);
            String fingerprint = value(row, "fingerprint"), voice = voiceRef(row);
            Integer hit = lookup(byId, first(id, value(row, "_native_ack_id")));
            if (hit != null && compatible(rows.get(hit), row)) return hit;
            hit = lookup(byRequest, request);
            if (hit != null && compatible(rows.get(hit), row)) return hit;
            hit = lookup(byVoice, voice);
            if (hit != null && compatible(rows.get(hit), row)) return hit;
            hit = lookup(byFp, first(fingerprint, value(row, "_native_ack_fingerprint")));
            if (hit != null && compatible(rows.get(hit), row)) return hit;
            if (id.isEmpty() && request.isEmpty() && fingerprint.isEmpty()
                    && voice.isEmpty() && !pending(row)) {
                hit = anonymous.get(legacy(row));
                if (hit != null) return hit;
            }
            return -1;
        }

        private static Integer lookup(Map<String, Integer> map, String key) {
            return key.isEmpty() ? null : map.get(key);
        }

        /**
         * Roles must match; ids and requests must agree whenever both sides have one. For example,
         * user rows with ids 5 and 6 are incompatible even if their fingerprints match.
         */
        private static boolean compatible(JSONObject old, JSONObject fresh) {
            return value(old, "role").equals(value(fresh, "role"))
                    && (id(old).isEmpty() || id(fresh).isEmpty()
                    || id(old).equals(id(fresh)))
                    && (request(old).isEmpty() || request(fresh).isEmpty()
                    || request(old).equals(request(fresh)));
        }
    }

    static void insertTransfers(List<NativeChatView.Screen.TimelineEntry> entries) {
        LocalChatTimeline.insertTransfers(entries);
    }

}
