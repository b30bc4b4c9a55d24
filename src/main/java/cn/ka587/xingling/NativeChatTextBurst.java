/*
 * Sends a run of plain text messages that are queued behind an active message whose reply is still
 * pending, then polls the conversation until a reply settles or a time limit passes.
 * onLegacyAccepted marks a head message that got a valid queue receipt, and offer starts a burst
 * only while that head is still pending in latestMessages. pump posts one queued message at a
 * time, and onPosted records it as accepted or rejected, then chains the next pump and a read.
 * poll and onSnapshot read history until a failed, exact or quiet tail ends the burst in finish.
 * Each instance is bound to one screen, its head message and the pollGeneration it bumped, and
 * live() makes every later callback a no-op once any of these change.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeChatTextBurst {
    /**
     * accepted already holds the head, so pump stops once accepted plus rejected reach 16, which
     * allows at most 15 more posts per burst.
     */
    private static final int MAX_BATCH_INPUTS = 16;
    private static final long POLL_MS = 1200;
    private static final String REQUEST_ID = "_native_request_id";
    private static final long SETTLE_MS = 1700;
    private static final String UNCONFIRMED = "未能确认消息送达，请刷新核对，系统不会自动重发";
    private static final String WAITING = "等待对话回复…";
    /**
     * The deadline is set at construction and pushed back on every accepted post, so the limit
     * runs from the last accepted message.
     */
    private static final long WAIT_LIMIT_MS = 90_000;
    private final NativeChatView.Screen screen;
    private final NativeChatView.Screen.PendingMessage first;
    private final String path;
    private final long generation;
    private final String previousTail;
    /**
     * Holds the request ids the server queued, in insertion order, starting with the head; these
     * ids are passed to the history and progress helpers.
     */
    private final Set<String> accepted = new LinkedHashSet<>();
    /**
     * Holds ids whose post failed; their pending rows are stripped from latestMessages after each
     * failure.
     */
    private final Set<String> rejected = new LinkedHashSet<>();
    /**
     * One shared Runnable instance, so removeCallbacks in scheduleRead and detach can cancel the
     * single pending read.
     */
    private final Runnable reader = this::poll;
    private NativeChatView.Screen.PendingMessage posting;
    private long due;
    private TextView status;
    private String replyTail = "";
    /**
     * Zero means no reply tail is being watched; otherwise it is the uptime at which replyTail was
     * first seen unchanged.
     */
    private long quietSince;
    /**
     * Set while a history request is outstanding, so scheduleRead cannot queue an overlapping
     * read.
     */
    private boolean pollInFlight;
    private boolean applyingSnapshot;

    private NativeChatTextBurst(
            NativeChatView.Screen value, NativeChatView.Screen.PendingMessage head) {
        screen = value;
        first = head;
        // Uri.encode escapes the persona id so it stays a single path segment.
        path = "/api/conversations/" + Uri.encode(value.personaId) + "/messages";
        // Bumping the screen's counter gives this burst its own generation; live() compares
        // against it, so any later bump anywhere ends the burst.
        generation = ++value.pollGeneration;
        accepted.add(head.requestId);
        previousTail = lastCanonicalRow(value.latestMessages);
        due = SystemClock.uptimeMillis() + WAIT_LIMIT_MS;
    }

    /**
     * Accepts only composer-burst text with no image, voice or merge transfer, 1 to 8192
     * characters, and only when replyMarker returns the text unchanged.
     */
    private static boolean plain(NativeChatView.Screen.PendingMessage message) {
        return message != null && message.burstComposerText
                && message.imageUri == null && !message.voiceInput
                && !message.mergeTransferTurn
                && !message.text.isEmpty() && message.text.length() <= 8192
                && message.text.equals(
                        NativeVoiceMessages.replyMarker(message, message.text));
    }

    /**
     * Returns {"text": ...} only for plain messages whose serialized UTF-8 size is at most 16384
     * bytes; 8192 three-byte characters come to 24576 bytes, so this can reject text that plain
     * accepted.
     */
    private static JSONObject textBody(NativeChatView.Screen.PendingMessage message) {
        try {
            if (!plain(message)) {
                return null;
            }
            JSONObject body = new JSONObject().put("text", message.text);
            return body.toString().getBytes(StandardCharsets.UTF_8).length <= 16 * 1024
                    ? body : null;
        } catch (JSONException impossible) {
            return null;
        }
    }

    /**
     * A receipt needs HTTP 202, queued true, a positive job_id (a missing one defaults to 0 and
     * fails), the screen's persona_id, and an event_id equal to the message's requestId.
     */
    private static boolean queueReceipt(
            NativeChatView.Screen screen,
            NativeChatView.Screen.PendingMessage message,
            NativeApiClient.Response response) {
        return response != null && response.status == 202 && response.isSuccessful()
                && response.data.optBoolean("queued")
                && response.data.optLong("job_id", 0) > 0
                && screen.personaId.equals(response.data.optString("persona_id"))
                && message.requestId.equals(
                        response.data.optString("event_id"));
    }

    /**
     * Marks burstReceipt only for the screen's current active message after a valid receipt, then
     * lets offer decide whether to start a burst; otherwise the message is left unmarked.
     */
    static boolean onLegacyAccepted(NativeChatView.Screen screen,
            NativeChatView.Screen.PendingMessage message,
            NativeApiClient.Response response) {
        if (screen.destroyed || screen.activeMessage != message
                || NativeChatTextBurst.textBody(message) == null
                || !queueReceipt(screen, message, response)) {
            return false;
        }
        message.burstReceipt = true;
        return offer(screen);
    }

    /**
     * Since && binds tighter than ||, the status checks form one clause, and only 0, 408, 502 or
     * 504 get past it; for example, 500 returns false. The message then shows UNCONFIRMED, loses
     * its pending row and ends the current generation without a resend.
     */
    static boolean onLegacyUnconfirmed(NativeChatView.Screen screen,
            NativeChatView.Screen.PendingMessage message,
            NativeApiClient.Response response) {
        if (screen.destroyed || screen.activeMessage != message
                || !NativeChatTextBurst.plain(message) || response == null
                || response.status != 0 && response.status != 408
                && response.status != 502 && response.status != 504) {
            return false;
        }
        message.waiting.setText(UNCONFIRMED);
        screen.latestMessages = withoutPending(
                screen.latestMessages, Collections.singleton(message.requestId));
        Toast.makeText(screen.root.getContext(), UNCONFIRMED,
                Toast.LENGTH_LONG).show();
        screen.burstFinish(screen.pollGeneration);
        return true;
    }

    /**
     * True only while this screen's burst is inside renderSnapshot, is still live, and no outgoing
     * messages remain queued.
     */
    static boolean allowRender(Object widget) {
        return widget instanceof NativeChatView.Screen
                && ((NativeChatView.Screen) widget).textBurst != null
                && ((NativeChatView.Screen) widget).textBurst.applyingSnapshot
                && ((NativeChatView.Screen) widget).textBurst.live()
                && ((NativeChatView.Screen) widget).outgoingMessages.isEmpty();
    }

    /**
     * An existing burst is only pumped. A new one needs a head with a receipt and no final reply,
     * loaded messages, the head's pending row still present, and a next queued message that yields
     * a text body.
     */
    static boolean offer(NativeChatView.Screen screen) {
        if (screen.destroyed) {
            return false;
        }
        NativeChatTextBurst current = screen.textBurst;
        if (current != null) {
            current.pump();
            return true;
        }
        NativeChatView.Screen.PendingMessage head = screen.activeMessage;
        NativeChatView.Screen.PendingMessage pending =
                screen.outgoingMessages.peekFirst();
        if (head == null || !head.burstReceipt || head.replyFinal
                || !screen.messagesLoaded
                || !hasPending(screen.latestMessages, head.requestId)
                || textBody(pending) == null) {
            return false;
        }
        NativeChatTextBurst burst = new NativeChatTextBurst(screen, head);
        // This must be assigned before pump, because pump's live() check requires screen.textBurst
        // to be this instance.
        screen.textBurst = burst;
        NativeChatLive.armReplyDeadline(screen);
        screen.beginPrivateBurstProgress(head);
        screen.burstRemove(head.waiting);
        burst.pump();
        // The first read comes after 650 ms; later reads use 300 ms after a post or POLL_MS.
        burst.scheduleRead(650);
        return true;
    }

    /**
     * Clearing textBurst makes live() false for any post or snapshot callback still in flight, and
     * the status bubble is removed with it.
     */
    static void detach(NativeChatView.Screen screen) {
        NativeChatTextBurst burst = screen.textBurst;
        if (burst == null) {
            return;
        }
        screen.root.removeCallbacks(burst.reader);
        screen.textBurst = null;
        if (burst.status != null) {
            screen.burstRemove(burst.status);
        }
    }

    /**
     * Requires the same account, an undestroyed screen, this burst still registered, the same head
     * message and an unchanged generation.
     */
    private boolean live() {
        return NativeChatLive.sameAccount(screen) && !screen.destroyed
                && screen.textBurst == this && screen.activeMessage == first
                && screen.pollGeneration == generation;
    }

    /**
     * Only one post can be outstanding. A next message that is not plain text stays in the queue
     * and halts pumping. It is removed from the queue before posting so it is never posted twice.
     */
    private void pump() {
        if (!live() || posting != null
                || accepted.size() + rejected.size() >= MAX_BATCH_INPUTS) {
            return;
        }
        NativeChatView.Screen.PendingMessage message =
                screen.outgoingMessages.peekFirst();
        JSONObject body = textBody(message);
        if (body == null) {
            return;
        }
        screen.outgoingMessages.removeFirst();
        posting = message;
        quietSince = 0;
        screen.burstRemove(message.waiting);
        updateStatus("正在发送…");
        NativeChatLive.dispatched(screen, message);
        screen.api.post(path, body, message.requestId,
                response -> onPosted(message, response));
    }

    private void onPosted(NativeChatView.Screen.PendingMessage message,
            NativeApiClient.Response response) {
        // Acknowledgement runs before the liveness check, so it also happens for posts that finish
        // after the burst ended.
        NativeChatLive.acknowledged(screen, message, response);
        if (!live() || posting != message) {
            return;
        }
        posting = null;
        // A post is accepted either as a 202 queue receipt or as a 200 with queued true, the same
        // persona_id and a message object.
        if (queueReceipt(screen, message, response)
                || response != null && response.status == 200
                        && response.isSuccessful()
                        && response.data.optBoolean("queued")
                        && screen.personaId.equals(
                                response.data.optString("persona_id"))
                        && response.data.optJSONObject("message") != null) {
            accepted.add(message.requestId);
            NativeChatLive.armReplyDeadline(screen);
            due = SystemClock.uptimeMillis() + WAIT_LIMIT_MS;
        } else {
            rejected.add(message.requestId);
            screen.latestMessages = withoutPending(screen.latestMessages,
                    rejected);
            NativeChatHistoryCache.invalidateRender(screen);
            renderSnapshot();
            // A 4xx other than 408, such as 409, shows the server's message; anything else,
            // including null, 408 or 500, shows UNCONFIRMED.
            notice(response != null && response.status >= 400
                    && response.status < 500 && response.status != 408
                    ? response.message("发送失败，请稍后重试")
                    : UNCONFIRMED);
        }
        updateStatus(WAITING);
        pump();
        scheduleRead(300);
    }

    /**
     * try/finally clears the flag even if burstRender throws, so allowRender cannot stay true
     * afterwards.
     */
    private void renderSnapshot() {
        applyingSnapshot = true;
        try {
            screen.burstRender();
        } finally {
            applyingSnapshot = false;
        }
    }

    private void notice(String text) {
        if (screen.root.isShown()) {
            Toast.makeText(screen.root.getContext(), text,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Skips while private progress or a selection owns the screen. A status bubble that is
     * missing, removed or detached is recreated through burstBubble; otherwise only its text
     * changes.
     */
    private void updateStatus(String text) {
        if (NativePrivateReplyProgress.hasBurstProgress(screen)
                || NativeChatSelection.isSelecting(screen)) {
            return;
        }
        if (status == null || status.getParent() == null
                || !status.isAttachedToWindow()) {
            status = screen.burstBubble(text);
            return;
        }
        status.setText(text);
    }

    /**
     * Removing before posting leaves at most one queued read, and the latest delay replaces any
     * earlier one.
     */
    private void scheduleRead(long delay) {
        if (!live() || pollInFlight) {
            return;
        }
        screen.root.removeCallbacks(reader);
        screen.root.postDelayed(reader, delay);
    }

    /**
     * The order matters: while a post is outstanding the deadline cannot fire; after due the burst
     * times out; a hidden or unfocused screen waits without fetching. pollInFlight is set before
     * the request and cleared in onSnapshot.
     */
    private void poll() {
        if (!live() || !screen.root.isAttachedToWindow()) {
            return;
        }
        if (posting != null) {
            scheduleRead(POLL_MS);
            return;
        }
        if (SystemClock.uptimeMillis() >= due && posting == null) {
            finish(true);
            return;
        }
        if (!screen.root.isShown() || !screen.root.hasWindowFocus()) {
            scheduleRead(POLL_MS);
            return;
        }
        // The rounds query comes from liveRounds on the current rows.
        int rounds = NativeChatHistoryCache.liveRounds(screen.latestMessages);
        pollInFlight = true;
        NativeChatLive.getBurst(screen, screen.api, path + "?rounds=" + rounds,
                this::onSnapshot, accepted);
    }

    /**
     * History is captured and any re-render happens before detach, so allowRender still sees this
     * burst as live during that render. burstFinish then receives this burst's own generation.
     */
    private void finish(boolean timeout) {
        if (!live()) {
            return;
        }
        NativeChatView.Screen owner = screen;
        JSONArray history = NativeChatLive.burstHistory(screen);
        if (NativePrivateReplyProgress.finishBurst(owner, history, timeout, accepted)) {
            NativeChatHistoryCache.invalidateRender(owner);
            renderSnapshot();
        }
        detach(owner);
        if (timeout) {
            notice("暂未看到回复，聊天仍会刷新；系统不会自动重发");
        }
        screen.burstFinish(generation);
    }

    private static boolean hasPending(JSONArray rows, String id) {
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && id.equals(row.optString(REQUEST_ID))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyPending(JSONArray rows, Set<String> ids) {
        for (String id : ids) {
            if (hasPending(rows, id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new array without the rows whose _native_request_id is in ids; entries that are not
     * objects are kept as they are.
     */
    private static JSONArray withoutPending(JSONArray rows, Set<String> ids) {
        JSONArray copy = new JSONArray();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null || !ids.contains(row.optString(REQUEST_ID))) {
                copy.put(rows.opt(index));
            }
        }
        return copy;
    }

    /**
     * Returns the serialized last row not flagged _native_pending, or "" when there is none.
     */
    private static String lastCanonicalRow(JSONArray rows) {
        for (int index = rows.length() - 1; index >= 0; index--) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && !row.optBoolean("_native_pending")) {
                return row.toString();
            }
        }
        return "";
    }

    /**
     * Walking back over non-pending rows, the result is true only if a non-proactive assistant row
     * comes before the first user row and previousTail is not reached; for example, [tail, user,
     * assistant] gives true, while [tail, user, proactive assistant] gives false.
     */
    private static boolean newCanonicalReply(
            JSONArray rows, String previousTail) {
        if (lastCanonicalRow(rows).equals(previousTail)) {
            return false;
        }
        boolean assistant = false;
        for (int index = rows.length() - 1; index >= 0; index--) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null || row.optBoolean("_native_pending")) {
                continue;
            }
            if (row.toString().equals(previousTail)) {
                return false;
            }
            String role = row.optString("role");
            if ("user".equals(role)) {
                return assistant;
            }
            if ("assistant".equals(role)
                    && !"proactive".equals(row.optString("source"))) {
                assistant = true;
            }
        }
        return false;
    }

    private void onSnapshot(NativeApiClient.Response response) {
        // This is cleared before the liveness check, so the scheduleRead at the end is not
        // blocked.
        pollInFlight = false;
        if (!live()) {
            return;
        }
        if (posting == null) {
            NativeChatView.Screen owner = screen;
            NativePrivateReplyProgress.liveSnapshot(
                    owner, response.data, accepted);
            String tail = NativeChatLive.burstTail(
                    owner, response, accepted);
            if (tail != null) {
                if (NativeChatLive.failedBurst(tail)) {
                    notice("有消息已受理，但生成回复失败");
                    finish(false);
                    return;
                }
                if (NativeChatLive.exactBurst(tail)) {
                    NativePrivateReplyProgress.markLegacyBurstFinal(
                            owner, response.data, accepted);
                    finish(false);
                    return;
                }
                // A tail that is unchanged for 2300 ms ends the burst. For example, if it is first
                // seen at 0 and seen again at 1200 and then at 2400, the third read finishes. A
                // null tail resets the timer.
                long now = SystemClock.uptimeMillis();
                if (quietSince == 0 || !tail.equals(replyTail)) {
                    replyTail = tail;
                    quietSince = now;
                } else if (now - quietSince >= 2300L) {
                    finish(false);
                    return;
                }
            } else {
                quietSince = 0;
            }
        }
        updateStatus(posting == null ? WAITING : "正在发送…");
        scheduleRead(POLL_MS);
    }

    /**
     * True for the message being posted or any accepted request id.
     */
    boolean liveOwns(NativeChatView.Screen.PendingMessage message) {
        return message == posting || accepted.contains(message.requestId);
    }

    /**
     * Returns the current status bubble, which is null until updateStatus creates one.
     */
    TextView liveStatus() {
        return status;
    }
}
