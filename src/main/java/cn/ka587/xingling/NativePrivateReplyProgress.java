package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply-progress cards of the private chat. While a reply is generated a small card under the
 * sent message shows its state and the seconds elapsed; once the reply is in, the card keeps the
 * reply time beside the reply and is stored per account and chat in NativeReplyProgressStore
 * (cleared after a day unless the account keeps cards). Shown only when the reply setting
 * "private_reply_progress" is on.
 */
final class NativePrivateReplyProgress {
    static final String SETTING = "private_reply_progress";
    private static final Set<View> EMPTY_HINTS = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<Object, State> STATES = new WeakHashMap<>();
    private static final Map<View, String> OPTIMISTIC = new WeakHashMap<>();
    private static final Map<Switch, NativeReplyProgressStore.Scope> KEEP_SCOPES = new WeakHashMap<>();

    private NativePrivateReplyProgress() {
    }

    private static final class State {
        boolean enabled;
        final Map<String, NativeReplyProgressStore.Record> records = new HashMap<>();
        final Set<String> requested = new HashSet<>();
        Live live;
    }

    private static final class Live {
        final Set<String> requests = new HashSet<>();
        final long startedAt = SystemClock.elapsedRealtime();
        final boolean burst;
        TextView card;
        View anchor;
        String phase = "正在回复";
        String replyKey = "";
        boolean failed;
        Runnable ticker;

        Live(String requestId, boolean burst) {
            requests.add(requestId);
            this.burst = burst;
        }
    }

    private static State state(Object screen) {
        State state = STATES.get(screen);
        if (state == null) {
            state = new State();
            STATES.put(screen, state);
        }
        return state;
    }

    // ----- settings -----

    /** Reads the setting from the reply settings payload; true when it changed. */
    static boolean applySetting(Object screen, JSONObject payload) {
        JSONObject reply = payload == null ? null : payload.optJSONObject("reply");
        boolean enabled = reply != null && reply.optBoolean(SETTING, false);
        State state = state(screen);
        boolean changed = state.enabled != enabled;
        state.enabled = enabled;
        if (enabled) loadRecords(screen, state);
        return changed;
    }

    /**
     * The settings card: [0] shows reply progress in private chats (a server reply setting), [1]
     * keeps the stored cards instead of clearing them after a day (local, per account).
     */
    static Switch[] settingsCard(LinearLayout content, JSONObject data, NativeApiClient api) {
        Context context = content.getContext();
        LinearLayout card = SettingsGlassMaterial.detailCard(context);
        int pad = NativeUi.dp(context, 14);
        card.setPadding(pad, pad, pad, pad);
        card.addView(NativeUi.text(context, "回复进度", 13, NativeUi.MUTED, true));
        JSONObject reply = data == null ? null : data.optJSONObject("reply");
        Switch progress = toggle(card, "私聊显示回复进度", reply != null && reply.optBoolean(SETTING, false));
        Switch keep = toggle(card, "长期保留进度卡片", false);
        TextView hint = NativeUi.text(context,
                "进度卡片只保存在本机；关闭长期保留时，一天后自动清除。", 12, NativeUi.MUTED, false);
        card.addView(hint);
        NativeReplyProgressStore.Scope scope = api == null ? null : NativeReplyProgressStore.settings(api);
        if (scope == null) {
            keep.setEnabled(false);
        } else {
            KEEP_SCOPES.put(keep, scope);
            NativeReplyProgressStore.read(scope, new ArrayList<>(), snapshot -> keep.setChecked(snapshot.keep));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = NativeUi.dp(context, 12);
        content.addView(card, params);
        return new Switch[]{progress, keep};
    }

    static void saveSettings(JSONObject payload, JSONObject reply, Switch replyProgress,
                             Switch innerAside) throws Exception {
        if (replyProgress != null) reply.put(SETTING, replyProgress.isChecked());
        NativeReplyProgressStore.Scope scope = innerAside == null ? null : KEEP_SCOPES.get(innerAside);
        if (scope != null) NativeReplyProgressStore.setKeep(scope, innerAside.isChecked(), stored -> {});
    }

    private static Switch toggle(LinearLayout parent, String label, boolean checked) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(NativeUi.text(context, label, 15, NativeUi.TEXT, true),
                new LinearLayout.LayoutParams(0, NativeUi.dp(context, 45), 1));
        Switch toggle = new Switch(context);
        toggle.setChecked(checked);
        toggle.setShowText(false);
        toggle.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},
                new int[0]}, new int[]{NativeUi.CYAN, NativeUi.CONTROL}));
        row.addView(toggle, new LinearLayout.LayoutParams(NativeUi.dp(context, 62), NativeUi.dp(context, 45)));
        parent.addView(row);
        return toggle;
    }

    // ----- live card -----

    static void begin(Object screen, LinearLayout messages, ScrollView scroll, TextView waiting,
                      String requestId) {
        start(screen, messages, waiting, requestId, false);
    }

    static void beginBurst(Object screen, LinearLayout messages, ScrollView scroll, TextView waiting,
                           String requestId) {
        start(screen, messages, waiting, requestId, true);
    }

    private static void start(Object screen, LinearLayout messages, TextView waiting,
                              String requestId, boolean burst) {
        State state = state(screen);
        if (!state.enabled || requestId == null) return;
        stopLive(state);
        removeEmptyHint(messages);
        Live live = new Live(requestId, burst);
        state.live = live;
        Context context = messages.getContext();
        TextView card = NativeUi.text(context, "", 12, NativeUi.MUTED, false);
        card.setGravity(Gravity.CENTER);
        card.setPadding(0, NativeUi.dp(context, 2), 0, NativeUi.dp(context, 4));
        live.card = card;
        // Below the waiting row, so the row above it stays the sent message (NativeChatLive).
        live.anchor = rowOf(messages, waiting);
        int index = live.anchor == null ? -1 : messages.indexOfChild(live.anchor);
        messages.addView(card, index < 0 ? messages.getChildCount() : index + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        live.ticker = new Runnable() {
            @Override
            public void run() {
                if (state.live != live) return;
                label(live);
                card.postDelayed(this, 1000L);
            }
        };
        live.ticker.run();
    }

    private static void label(Live live) {
        long seconds = (SystemClock.elapsedRealtime() - live.startedAt) / 1000L;
        live.card.setText("回复进度 · " + live.phase + " · " + seconds + "s");
    }

    /** The first words of the reply are being shown. */
    static void output(Object screen) {
        Live live = live(screen);
        if (live != null && !live.failed) {
            live.phase = "正在输出";
            label(live);
        }
    }

    static void revealReplyBubble(Object screen, TextView bubble) {
        output(screen);
    }

    static void liveMedia(Object screen, JSONObject data, String requestId) {
        Live live = live(screen);
        if (live == null || !live.requests.contains(requestId)) return;
        JSONObject receipt = deliveryReceipt(data, requestId);
        if (receipt == null) return;
        String phase = phase(receipt.optString("state"));
        if (!phase.isEmpty()) {
            live.phase = phase;
            live.failed = "failed".equals(receipt.optString("state"));
            label(live);
        }
    }

    static void markMediaFinal(Object screen, JSONObject data, String requestId) {
        Live live = live(screen);
        if (live == null || !live.requests.contains(requestId)) return;
        String reply = firstReply(data == null ? null : data.optJSONArray("messages"), requestId);
        if (!reply.isEmpty()) live.replyKey = reply;
        if (!live.failed) live.phase = "已完成";
        label(live);
    }

    /** The active turn ended: the card's record is stored and the live card removed. */
    static void finish(Object screen) {
        State state = STATES.get(screen);
        Live live = state == null ? null : state.live;
        if (live == null) return;
        long duration = SystemClock.elapsedRealtime() - live.startedAt;
        JSONArray rows = latestMessages(screen);
        for (String request : live.requests) {
            String reply = live.requests.size() == 1 && !live.replyKey.isEmpty()
                    ? live.replyKey : firstReply(rows, request);
            store(screen, state, request, reply, duration, live.failed ? "failed" : "ok");
        }
        stopLive(state);
    }

    static void destroy(Object screen) {
        State state = STATES.remove(screen);
        if (state != null) stopLive(state);
    }

    private static void stopLive(State state) {
        Live live = state.live;
        state.live = null;
        if (live == null) return;
        if (live.card != null) {
            live.card.removeCallbacks(live.ticker);
            if (live.card.getParent() instanceof ViewGroup) {
                ((ViewGroup) live.card.getParent()).removeView(live.card);
            }
        }
    }

    private static Live live(Object screen) {
        State state = STATES.get(screen);
        return state == null ? null : state.live;
    }

    // ----- bursts -----

    static boolean hasBurstProgress(Object screen) {
        Live live = live(screen);
        return live != null && live.burst;
    }

    static void liveSnapshot(Object screen, JSONObject data, Set<String> accepted) {
        Live live = live(screen);
        if (live == null || !live.burst) return;
        live.requests.addAll(accepted);
        int complete = 0;
        for (String request : accepted) {
            JSONObject receipt = deliveryReceipt(data, request);
            if (receipt != null && "complete".equals(receipt.optString("state"))) complete++;
            if (receipt != null && "failed".equals(receipt.optString("state"))) live.failed = true;
        }
        live.phase = live.failed ? "回复失败" : "已回复 " + complete + "/" + accepted.size();
        label(live);
    }

    static void markLegacyBurstFinal(Object screen, JSONObject data, Set<String> accepted) {
        Live live = live(screen);
        if (live == null || !live.burst) return;
        live.requests.addAll(accepted);
        if (!live.failed) live.phase = "已完成";
        label(live);
    }

    /** Stores the burst's cards; true when a card was added, so the timeline is drawn again. */
    static boolean finishBurst(Object screen, JSONArray history, boolean timeout, Set<String> accepted) {
        State state = STATES.get(screen);
        Live live = state == null ? null : state.live;
        if (live == null || !live.burst) return false;
        live.requests.addAll(accepted);
        long duration = SystemClock.elapsedRealtime() - live.startedAt;
        boolean added = false;
        if (!timeout) {
            JSONArray rows = history == null ? latestMessages(screen) : history;
            for (String request : live.requests) {
                added |= store(screen, state, request, firstReply(rows, request), duration,
                        live.failed ? "failed" : "ok");
            }
        }
        stopLive(state);
        return added;
    }

    // ----- receipts -----

    /** The server's delivery receipt for requestId ("native_delivery" keyed by request id). */
    static JSONObject deliveryReceipt(JSONObject data, String requestId) {
        if (data == null || requestId == null) return null;
        JSONObject receipts = data.optJSONObject("native_delivery");
        return receipts == null ? null : receipts.optJSONObject(requestId);
    }

    /**
     * history when every receipt of ids is complete and the replies it counts are all present;
     * null otherwise.
     */
    static JSONArray exactHistory(JSONObject data, JSONArray history, Set<String> ids) {
        if (history == null) return null;
        for (String id : ids) {
            if (!exact(data, history, id)) return null;
        }
        return history;
    }

    static JSONArray exactMediaHistory(JSONObject data, JSONArray expected, String requestId) {
        return expected != null && exact(data, expected, requestId) ? expected : null;
    }

    private static boolean exact(JSONObject data, JSONArray history, String requestId) {
        JSONObject receipt = deliveryReceipt(data, requestId);
        if (receipt == null || !"complete".equals(receipt.optString("state"))) return false;
        if (!receipt.has("reply_count")) return true;
        int linked = 0;
        for (int index = 0; index < history.length(); index++) {
            JSONObject row = history.optJSONObject(index);
            if (row != null && links(row, requestId)) linked++;
        }
        return linked == receipt.optInt("reply_count");
    }

    // ----- timeline -----

    static void markEmptyHint(View hint) {
        if (hint != null) EMPTY_HINTS.add(hint);
    }

    private static void removeEmptyHint(LinearLayout messages) {
        for (int index = messages.getChildCount() - 1; index >= 0; index--) {
            if (EMPTY_HINTS.contains(messages.getChildAt(index))) {
                messages.removeViewAt(index);
            }
        }
    }

    static void associateOptimistic(View optimistic, String requestId) {
        if (optimistic != null && requestId != null) OPTIMISTIC.put(optimistic, requestId);
    }

    /** Adds the stored card of a reply under the first bubble of that reply. */
    static void annotateBubble(Object screen, TextView bubble, JSONObject data) {
        NativeReplyProgressStore.Record record = recordFor(screen, data);
        if (record == null || bubble == null) return;
        LinearLayout messages = messages(screen);
        if (messages == null) return;
        View row = rowOf(messages, bubble);
        if (row == null) return;
        Context context = bubble.getContext();
        TextView card = NativeUi.text(context, ("failed".equals(record.result) ? "回复失败" : "已回复")
                + " · 用时 " + String.format(Locale.US, "%.1f", record.duration / 1000d) + "s",
                11, NativeUi.MUTED, false);
        card.setGravity(Gravity.START);
        card.setPadding(NativeUi.dp(context, 56), 0, 0, NativeUi.dp(context, 4));
        messages.addView(card, messages.indexOfChild(row) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Cached rows are drawn again when their card changes. */
    static String bubbleCacheKey(Object screen, JSONObject row, String key) {
        NativeReplyProgressStore.Record record = recordFor(screen, row);
        return record == null ? key : key + "|progress:" + record.duration + ":" + record.result;
    }

    /** Keeps the live card in the committed timeline, in front of its reply. */
    static void mergeRows(Object screen, LinearLayout real, List<View> target) {
        Live live = live(screen);
        if (live == null || live.card == null || target.contains(live.card)) return;
        int anchor = live.anchor == null ? -1 : target.indexOf(live.anchor);
        if (anchor >= 0) anchor++;
        if (anchor < 0) {
            for (Map.Entry<View, String> entry : OPTIMISTIC.entrySet()) {
                if (live.requests.contains(entry.getValue()) && target.contains(entry.getKey())) {
                    anchor = target.indexOf(entry.getKey()) + 1;
                }
            }
        }
        if (live.card.getParent() instanceof ViewGroup && live.card.getParent() != real) {
            ((ViewGroup) live.card.getParent()).removeView(live.card);
        }
        target.add(anchor < 0 ? target.size() : Math.min(anchor, target.size()), live.card);
    }

    static void afterCommit(Object screen) {
        State state = STATES.get(screen);
        if (state == null) return;
        Live live = state.live;
        LinearLayout messages = messages(screen);
        if (live != null && live.card != null && live.card.getParent() == null && messages != null) {
            int anchor = live.anchor == null ? -1 : messages.indexOfChild(live.anchor);
            messages.addView(live.card, anchor < 0 ? messages.getChildCount() : anchor + 1,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (state.enabled) loadRecords(screen, state);
    }

    /** Forgets the cards of deleted messages, locally and in the store. */
    static void deleted(Object screen, List<JSONObject> rows) {
        if (rows == null || rows.isEmpty()) return;
        Set<String> requests = new HashSet<>();
        Set<String> replies = new HashSet<>();
        for (JSONObject row : rows) {
            if (row == null) continue;
            if ("user".equals(row.optString("role"))) {
                String request = NativeChatLive.requestId(row);
                if (!request.isEmpty()) requests.add(request);
            } else {
                String identity = identity(row);
                if (!identity.isEmpty()) replies.add(identity);
            }
        }
        State state = STATES.get(screen);
        if (state != null) {
            state.records.keySet().removeAll(requests);
            state.records.values().removeIf(record -> replies.contains(record.reply));
        }
        NativeReplyProgressStore.Scope scope = NativeReplyProgressStore.chat(screen);
        if (scope != null && (!requests.isEmpty() || !replies.isEmpty())) {
            NativeReplyProgressStore.delete(scope, requests, replies);
        }
    }

    // ----- records -----

    private static boolean store(Object screen, State state, String request, String reply,
                                 long duration, String result) {
        if (!state.enabled || request == null || reply == null || reply.isEmpty()) return false;
        NativeReplyProgressStore.Record record = new NativeReplyProgressStore.Record(
                request, reply, System.currentTimeMillis(), duration, result);
        if (state.records.containsKey(request)) return false;
        state.records.put(request, record);
        state.requested.add(request);
        NativeReplyProgressStore.Scope scope = NativeReplyProgressStore.chat(screen);
        if (scope != null) NativeReplyProgressStore.put(scope, record);
        return true;
    }

    /** Reads the stored cards of requests seen in the history and not read yet. */
    private static void loadRecords(Object screen, State state) {
        JSONArray rows = latestMessages(screen);
        List<String> pending = new ArrayList<>();
        for (int index = 0; rows != null && index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            JSONArray references = row == null ? null : row.optJSONArray("native_reply_to");
            for (int at = 0; references != null && at < references.length(); at++) {
                String request = references.optString(at);
                if (!request.isEmpty() && state.requested.add(request)) pending.add(request);
            }
        }
        if (pending.isEmpty()) return;
        NativeReplyProgressStore.Scope scope = NativeReplyProgressStore.chat(screen);
        if (scope == null) return;
        NativeReplyProgressStore.read(scope, pending, snapshot -> {
            if (STATES.get(screen) != state || snapshot.records.isEmpty()) return;
            state.records.putAll(snapshot.records);
            NativeChatHistoryCache.invalidateRender(screen);
            try {
                Method render = screen.getClass().getDeclaredMethod("renderTimeline");
                render.setAccessible(true);
                render.invoke(screen);
            } catch (ReflectiveOperationException ignored) {
            }
        });
    }

    private static NativeReplyProgressStore.Record recordFor(Object screen, JSONObject row) {
        State state = STATES.get(screen);
        if (state == null || !state.enabled || row == null
                || "user".equals(row.optString("role"))) return null;
        JSONArray references = row.optJSONArray("native_reply_to");
        String identity = identity(row);
        for (int at = 0; references != null && at < references.length(); at++) {
            NativeReplyProgressStore.Record record = state.records.get(references.optString(at));
            if (record != null && record.reply.equals(identity)) return record;
        }
        return null;
    }

    private static String firstReply(JSONArray rows, String requestId) {
        for (int index = 0; rows != null && index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && !"user".equals(row.optString("role")) && links(row, requestId)) {
                return identity(row);
            }
        }
        return "";
    }

    private static boolean links(JSONObject row, String requestId) {
        JSONArray references = row.optJSONArray("native_reply_to");
        for (int at = 0; references != null && at < references.length(); at++) {
            if (requestId.equals(references.optString(at))) return true;
        }
        return false;
    }

    private static String identity(JSONObject row) {
        String id = row.optString("id", "").trim();
        return id.isEmpty() ? row.optString("message_id", "").trim() : id;
    }

    private static String phase(String state) {
        switch (state) {
            case "queued": return "排队中";
            case "processing":
            case "running": return "正在回复";
            case "complete": return "已完成";
            case "failed": return "回复失败";
            default: return "";
        }
    }

    private static View rowOf(LinearLayout messages, View child) {
        View current = child;
        while (current != null && current.getParent() != messages) {
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return current;
    }

    private static LinearLayout messages(Object screen) {
        Object value = field(screen, "messages");
        return value instanceof LinearLayout ? (LinearLayout) value : null;
    }

    private static JSONArray latestMessages(Object screen) {
        Object value = field(screen, "latestMessages");
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }
}
