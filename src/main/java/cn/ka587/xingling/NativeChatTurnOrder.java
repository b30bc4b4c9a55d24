/*
 * Reorders a chat timeline in place so that a user message placed after the assistant reply
 * answering it moves to just before that reply. Assistant entries list the requests they answer in
 * a native_reply_to array, and user entries carry a request id. Entries flagged as transfer are
 * neither matched nor moved.
 */
package cn.ka587.xingling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChatTurnOrder {
    private NativeChatTurnOrder() {}

    /**
     * Null, numbers and other non-string values become the empty string, which can never match a
     * reply because empty ids are skipped when the map is built.
     */
    private static String value(Object object) {
        return object instanceof String ? (String) object : "";
    }

    /**
     * Pending user rows use only _native_request_id. Other user rows take the first non-empty
     * value of native_request_id, client_request_id and request_id, in that order.
     */
    private static String requestId(JSONObject data) {
        if (!"user".equals(data.optString("role"))) return "";
        if (data.optBoolean("_native_pending")) return value(data.opt("_native_request_id"));
        String request = value(data.opt("native_request_id"));
        if (request.isEmpty()) request = value(data.opt("client_request_id"));
        return request.isEmpty() ? value(data.opt("request_id")) : request;
    }

    private static JSONArray replyTo(JSONObject data) {
        return "assistant".equals(data.optString("role"))
                ? data.optJSONArray("native_reply_to") : null;
    }

    // Moves user messages that ended up after the reply answering them to just before that reply.
    static void placeHistoryUsers(List<NativeChatView.Screen.TimelineEntry> items) {
        // Maps each request id to the index of the earliest assistant reply listing it, because
        // putIfAbsent keeps the first index seen.
        Map<String, Integer> replies = new HashMap<>();
        for (int reply = 0; reply < items.size(); reply++) {
            NativeChatView.Screen.TimelineEntry item = items.get(reply);
            if (item.transfer) continue;
            JSONArray ids = replyTo(item.data);
            if (ids == null) continue;
            for (int id = 0; id < ids.length(); id++) {
                String request = value(ids.opt(id));
                if (!request.isEmpty()) replies.putIfAbsent(request, reply);
            }
        }
        if (replies.isEmpty()) return;

        Map<Integer, List<NativeChatView.Screen.TimelineEntry>> orphans = new HashMap<>();
        Set<NativeChatView.Screen.TimelineEntry> orphaned = new HashSet<>();
        for (int user = 0; user < items.size(); user++) {
            NativeChatView.Screen.TimelineEntry item = items.get(user);
            if (item.transfer) continue;
            Integer reply = replies.get(requestId(item.data));
            // Only users found after their reply are moved; a user whose reply comes later, or at
            // the same index, stays where it is.
            if (reply == null || reply >= user) continue;
            orphans.computeIfAbsent(reply, key -> new ArrayList<>()).add(item);
            orphaned.add(item);
        }
        if (orphaned.isEmpty()) return;

        List<NativeChatView.Screen.TimelineEntry> ordered =
                new ArrayList<>(items.size());
        // Queued users go in just before their reply, keeping their relative order, and are
        // skipped at their old place, so [A(r1), X, U(r1)] becomes [U, A, X].
        for (int item = 0; item < items.size(); item++) {
            List<NativeChatView.Screen.TimelineEntry> before = orphans.get(item);
            if (before != null) ordered.addAll(before);
            NativeChatView.Screen.TimelineEntry current = items.get(item);
            if (!orphaned.contains(current)) ordered.add(current);
        }
        items.clear();
        items.addAll(ordered);
    }
}
