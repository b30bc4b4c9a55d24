package cn.ka587.xingling;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChatView {
  static final class Screen {
    private final Context context;
    String personaId;
    private final String personaName;
    NativeApiClient api;
    private NativeVoiceService voice;
    View root;
    private ScrollView scroll;
    private LinearLayout messages;
    private Set<Integer> withheldSettlementIds;
    private boolean mergeTransferTurns;
    private boolean transferCreatePending;
    private long transferMergeUpdatedAt;
    private JSONArray latestTransfers;
    long pollGeneration;
    boolean destroyed;
    private boolean voiceEnabled;
    private boolean voiceAutoPlay;
    PendingMessage activeMessage;
    Deque<PendingMessage> outgoingMessages;
    private boolean timelineRenderDeferred;

    static final class PendingMessage {
      final String text;
      final String requestId = UUID.randomUUID().toString();
      final Uri imageUri;
      final TextView waiting;
      final List<ProgressiveSegment> replySegments = new ArrayList<ProgressiveSegment>();
      double revealProgress;
      String replyImageUrl = "";
      boolean replyFinal;
      boolean revealScheduled;
      boolean voiceInput;
      boolean voicePlaybackStarted;
      long voiceRevealStartedAt;
      long voiceRevealDurationMs;
      double voiceRevealStartCodePoints;
      long liveDispatched;
      long liveCreated;
      String liveAck;
      View livePrevious;
      View liveOptimistic;
      View liveReplyImage;
      boolean burstReceipt;
      boolean burstComposerText;
      boolean mergeTransferTurn;

      PendingMessage(String text, Uri imageUri, TextView waiting) {
        this.text = text;
        this.imageUri = imageUri;
        this.waiting = waiting;
        replySegments.add(new ProgressiveSegment(waiting));
      }
    }

    static final class ProgressiveSegment {
      String target = "";
      int visibleLength;
      TextView bubble;
      NativeCharacterReveal.TextState reveal;

      ProgressiveSegment(TextView bubble) {
        this.bubble = bubble;
      }
    }

    private void revealReply(
      final PendingMessage message,
      final List<String> segments,
      final long generation) {
      if (NativeChatVoiceDisplay.isVoiceOnly(message)) return;
      if (
        message == null ||
        segments == null ||
        segments.isEmpty() ||
        destroyed ||
        generation != pollGeneration ||
        message != activeMessage
      ) {
        return;
      }
      NativePrivateReplyProgress.output(this);
      updateReplySegments(message, segments);
      message.waiting.setTextColor(NativeUi.TEXT);
      if (message.revealScheduled) return;
      message.revealScheduled = true;
      root.post(() -> revealReplyTick(message, generation));
    }

    private void updateReplySegments(
      final PendingMessage message,
      final List<String> segments) {
      if (message == null || segments == null || segments.isEmpty()) return;
      while (message.replySegments.size() < segments.size()) {
        message.replySegments.add(new ProgressiveSegment(null));
      }
      for (int index = 0; index < segments.size(); index++) {
        final String next = segments.get(index) == null ? "" : segments.get(index);
        final ProgressiveSegment segment = message.replySegments.get(index);
        if (next.equals(segment.target)) continue;
        final int common = commonPrefixLength(segment.target, next);
        if (segment.visibleLength > common) segment.visibleLength = common;
        segment.target = next;
        if (segment.reveal != null) {
          segment.reveal.bind(next, NativeUi.TEXT);
        }
      }
      while (message.replySegments.size() > segments.size()) {
        final int last = message.replySegments.size() - 1;
        removeBubbleRow(message.replySegments.remove(last).bubble);
      }
    }

    private void collapsePendingToVoice(final PendingMessage message) {
      if (message == null) return;
      message.voicePlaybackStarted = false;
      message.revealScheduled = false;
      message.revealProgress = 0;
      while (message.replySegments.size() > 1) {
        final int last = message.replySegments.size() - 1;
        removeBubbleRow(message.replySegments.remove(last).bubble);
      }
      final ProgressiveSegment segment = message.replySegments.get(0);
      segment.bubble = message.waiting;
      segment.reveal = null;
      segment.visibleLength = 0;
    }

    private void startVoiceSyncedReveal(
      final PendingMessage message,
      final List<String> segments,
      final long generation,
      final long durationMs) {
      if (NativeChatVoiceDisplay.isVoiceOnly(message)) return;
      if (destroyed || generation != pollGeneration || message != activeMessage) return;
      updateReplySegments(message, segments);
      final int totalCodePoints = Math.max(
        1,
        totalReplyCodePoints(message));
      // Estimated duration when the playback length is unknown or too short
      final long fallbackMs = Math.min(
        60_000,
        Math.max(900, totalCodePoints * 180L));
      final long revealMs = durationMs > 300 ? durationMs : fallbackMs;
      message.voicePlaybackStarted = true;
      message.voiceRevealStartedAt = SystemClock.uptimeMillis();
      message.voiceRevealDurationMs = Math.max(600, revealMs - 120);
      final int total = totalReplyCodePoints(message);
      message.voiceRevealStartCodePoints = Math.min(
        total,
        message.revealProgress);
      message.waiting.setTextColor(NativeUi.TEXT);
      if (!message.revealScheduled) {
        message.revealScheduled = true;
        root.post(() -> revealReplyTick(message, generation));
      }
    }

    private void finishVoiceSyncedReveal(
      final PendingMessage message,
      final long generation) {
      if (NativeChatVoiceDisplay.isVoiceOnly(message)) {
        NativeChatVoiceDisplay.finish(this, message, generation);
        return;
      }
      if (destroyed || generation != pollGeneration || message != activeMessage) return;
      message.voicePlaybackStarted = false;
      applyVisibleReplyProgress(message, totalReplyCodePoints(message));
      message.revealScheduled = false;
      if (message.replyFinal) finishPendingMessage(generation);
    }

    private void revealReplyTick(final PendingMessage message, final long generation) {
      if (NativeChatVoiceDisplay.isVoiceOnly(message)) return;
      if (destroyed || generation != pollGeneration || message != activeMessage) {
        message.revealScheduled = false;
        return;
      }
      final double total = totalReplyCodePoints(message);
      double next = Math.min(total, message.revealProgress);
      if (next < total) {
        if (message.voicePlaybackStarted && message.voiceRevealDurationMs > 0) {
          // Follow the voice playback position, never moving backwards
          final double elapsed =
            Math.max(0, SystemClock.uptimeMillis() - message.voiceRevealStartedAt);
          final double progress = Math.min(1.0, elapsed / message.voiceRevealDurationMs);
          next = message.voiceRevealStartCodePoints +
            (total - message.voiceRevealStartCodePoints) * progress;
          next = Math.min(total, next);
          if (next < message.revealProgress) next = message.revealProgress;
        } else {
          next = Math.min(total, next + 0.32);
        }
        applyVisibleReplyProgress(message, next);
        if (!NativeChatLive.skipTailFollow(this)) {
          scroll.post(() -> {
            if (ChatReadingPosition.hold(this)) return;
            View child = scroll.getChildAt(0);
            if (child != null) scroll.scrollTo(0, child.getHeight());
          });
        }
        root.postDelayed(() -> revealReplyTick(message, generation), 16L);
      } else if (message.voicePlaybackStarted) {
        root.postDelayed(() -> revealReplyTick(message, generation), 16L);
      } else {
        message.revealScheduled = false;
        if (message.replyFinal) finishPendingMessage(generation);
      }
    }

    private int totalReplyCodePoints(final PendingMessage message) {
      int total = 0;
      for (ProgressiveSegment segment : message.replySegments) {
        total += segment.target.codePointCount(0, segment.target.length());
      }
      return total;
    }

    private int visibleReplyCodePoints(final PendingMessage message) {
      return (int) Math.floor(Math.max(0, message.revealProgress));
    }

    private void applyVisibleReplyProgress(final PendingMessage message, final double next) {
      message.revealProgress = Math.max(
        0,
        Math.min(totalReplyCodePoints(message), next));
      double remaining = message.revealProgress;
      for (int index = 0; index < message.replySegments.size(); index++) {
        final ProgressiveSegment segment = message.replySegments.get(index);
        final int segmentTotal = segment.target.codePointCount(0, segment.target.length());
        final double visible = Math.min(segmentTotal, remaining);
        remaining -= visible;
        if (visible <= 0) {
          if (segment.reveal != null) segment.reveal.setProgress(0);
          continue;
        }
        final TextView bubble = ensureSegmentBubble(message, index);
        if (segment.reveal == null || segment.reveal.view != bubble) {
          NativePrivateReplyProgress.revealReplyBubble(this, bubble);
          segment.reveal = new NativeCharacterReveal.TextState(bubble);
        }
        segment.reveal.bind(segment.target, NativeUi.TEXT);
        segment.reveal.setProgress(visible);
        int visibleCodePoints = Math.min(segmentTotal, (int) Math.floor(visible));
        segment.visibleLength = segment.target.offsetByCodePoints(0, visibleCodePoints);
        bubble.setTextColor(NativeUi.TEXT);
      }
    }

    private TextView ensureSegmentBubble(
      final PendingMessage message,
      final int index) {
      final ProgressiveSegment segment = message.replySegments.get(index);
      if (segment.bubble != null) return segment.bubble;
      TextView anchor = message.waiting;
      for (int previous = index - 1; previous >= 0; previous--) {
        final TextView candidate = message.replySegments.get(previous).bubble;
        if (candidate != null) {
          anchor = candidate;
          break;
        }
      }
      segment.bubble = appendBubbleAfter(anchor, "assistant", "");
      segment.bubble.animate().cancel();
      segment.bubble.setAlpha(1f);
      return segment.bubble;
    }

    private void resetVisibleReplySegments(final PendingMessage message) {
      for (int index = 0; index < message.replySegments.size(); index++) {
        final ProgressiveSegment segment = message.replySegments.get(index);
        segment.visibleLength = 0;
        segment.reveal = null;
        if (index == 0) {
          segment.bubble = message.waiting;
          message.waiting.setText("");
        } else {
          removeBubbleRow(segment.bubble);
          segment.bubble = null;
        }
      }
      message.revealProgress = 0;
    }

    private void removeBubbleRow(final TextView bubble) {
      final View row = bubbleRow(bubble);
      if (row != null && row.getParent() == messages) {
        messages.removeView(row);
      }
    }

    private static int commonPrefixLength(final String left, final String right) {
      final int limit = Math.min(
        left == null ? 0 : left.length(),
        right == null ? 0 : right.length());
      int index = 0;
      while (index < limit && left.charAt(index) == right.charAt(index)) index++;
      // Do not split a surrogate pair
      if (index > 0 && index < limit &&
        Character.isHighSurrogate(left.charAt(index - 1))) {
        index--;
      }
      return index;
    }

    private void triggerReward(String requestText) {
      JSONObject body = new JSONObject();
      try {
        body.put("persona_id", personaId);
        body.put("surface", "app");
        JSONObject context = new JSONObject();
        context.put("name", personaName);
        body.put("persona_context", context);
        body.put("trigger_ref", "native-message-" + System.currentTimeMillis());
        body.put("request_text", requestText == null ? "" : requestText);
      } catch (Exception ignored) {
      }
      api.post(
        NativePayloadProtection.s(""),
        body,
        response -> {
          String feedback = response.data.optString("feedback", "");
          String draftedReply =
            response.data.optString("reply_prompt", "").trim();
          if (!draftedReply.isEmpty()) {
            queueTransferReaction(draftedReply);
          } else {
            if (!feedback.isEmpty()) appendBubble("assistant", feedback);
            applyTransferDecisions(response.data.optJSONArray("decisions"));
          }
          loadTransfers();
        });
    }

    private boolean applyTransferDecisions(final JSONArray decisions) {
      if (decisions == null) return false;
      boolean requestedReply = false;
      for (int index = 0; index < decisions.length(); index++) {
        JSONObject decision = decisions.optJSONObject(index);
        String draftedReply = decision == null ? "" :
          decision.optString("reply_prompt", "").trim();
        String feedback = decision == null ? "" :
          decision.optString("feedback", "").trim();
        JSONObject transfer = decision == null ? null :
          decision.optJSONObject("transfer");
        int transferId = transfer == null ? 0 : transfer.optInt("id", 0);
        if (!draftedReply.isEmpty()) {
          if (transferId > 0) withheldSettlementIds.add(transferId);
          queueTransferReaction(draftedReply);
          requestedReply = true;
        } else {
          if (transferId > 0) withheldSettlementIds.remove(transferId);
          if (!feedback.isEmpty()) appendBubble("assistant", feedback);
        }
      }
      return requestedReply;
    }

    private void requestTransferReaction(final String input) {
      if (destroyed || input == null || input.trim().isEmpty()) return;
      final String normalized = input.trim();
      final JSONObject body = new JSONObject();
      try {
        body.put("text", normalized);
      } catch (Exception error) {
        return;
      }
      api.post(
        NativePayloadProtection.s("") + personaId + "/messages",
        body,
        response -> {
          if (destroyed || !response.isSuccessful()) {
            releaseWithheldSettlement(normalized);
            loadTransfers();
            if (!destroyed) {
              Toast.makeText(
                context,
                response.message("角色回复生成失败，请稍后重试"),
                Toast.LENGTH_SHORT).show();
            }
            return;
          }
          pollTransferReaction(normalized, 0, "", 0);
        });
    }

    private void pollTransferReaction(
      final String input,
      final int attempt,
      final String lastReply,
      final int stableCount) {
      if (destroyed) return;
      if (attempt > 360) {
        releaseWithheldSettlement(input);
        loadTransfers();
        return;
      }
      root.postDelayed(() -> {
        if (!NativeChatLive.sameAccount(this)) return;
        api.get(
          NativePayloadProtection.s("") +
            personaId +
            "/messages?rounds=100&include_transfer_events=1&t=" +
            System.currentTimeMillis(),
          response -> {
            if (!NativeChatLive.sameAccount(this)) return;
            if (destroyed) return;
            if (!response.isSuccessful()) {
              pollTransferReaction(
                input,
                attempt + 1,
                lastReply,
                stableCount);
              return;
            }
            JSONArray timeline = response.data.optJSONArray("messages");
            String reply = assistantAfter(timeline, input);
            int nextStableCount =
              !reply.isEmpty() && reply.equals(lastReply) ? stableCount + 1 : 0;
            // Accept the reply once it is complete or has stayed unchanged for several polls
            if (!reply.isEmpty() &&
              (assistantAfterComplete(timeline, input) ||
                nextStableCount >= 8)) {
              releaseWithheldSettlement(input);
              if (voiceEnabled && voiceAutoPlay) {
                voice.synthesize(
                  personaId,
                  reply,
                  "native-transfer-reply-" +
                    personaId +
                    "-" +
                    System.currentTimeMillis());
              }
              api.get(
                NativePayloadProtection.s("") +
                personaId +
                "/messages?rounds=100&t=" +
                System.currentTimeMillis(),
                archiveResponse -> {
                  if (destroyed || !archiveResponse.isSuccessful()) return;
                  NativeChatLive.getHistory(
                    this,
                    api,
                    NativePayloadProtection.s("") +
                    personaId +
                    "&t=" +
                    System.currentTimeMillis(),
                    historyResponse -> {
                    if (!NativeChatLive.sameAccount(this)) return;
                    if (destroyed) return;
                    if (historyResponse.isSuccessful()) {
                      JSONArray transfers =
                        historyResponse.data.optJSONArray("transfers");
                      latestTransfers = transfers == null ? new JSONArray() : transfers;
                    }
                    renderTimeline();
                  });
                });
            } else pollTransferReaction(
              input,
              attempt + 1,
              reply,
              nextStableCount);
          });
      }, attempt < 60 ? 120L : 250L);
    }

    private void transfer(String amount, String remark) {
      if (mergeTransferTurns) {
        transferCreatePending = true;
        transferMergeUpdatedAt = System.currentTimeMillis();
        scheduleTransferMergeCleanup();
      }
      JSONObject body = new JSONObject();
      try {
        body.put("persona_id", personaId);
        body.put("surface", "app");
        body.put("amount", amount);
        body.put("ref", "native-transfer-" + System.currentTimeMillis());
        body.put("remark", remark == null ? "" : remark);
      } catch (Exception ignored) {
      }
      api.post(
        NativePayloadProtection.s(""),
        body,
        response -> {
          Toast.makeText(
            context,
            response.isSuccessful() ? "转账成功" : response.message("转账失败"),
            Toast.LENGTH_LONG).show();
          if (response.isSuccessful()) {
            JSONObject create = response.data.optJSONObject("transfer");
            int capturedTransferId = create == null ? 0 : create.optInt("id", 0);
            if (capturedTransferId > 0) {
              rememberTransferForMerge(capturedTransferId);
              withheldSettlementIds.add(capturedTransferId);
            }
            loadTransfers();
            JSONObject decide = new JSONObject();
            try {
              decide.put("persona_id", personaId);
              decide.put("surface", "app");
            } catch (Exception ignored) {
            }
            long decisionDelay =
              250L + (long) (Math.random() * 401.0);
            root.postDelayed(() -> api.post(
              NativePayloadProtection.s(""),
              decide,
              decisionResponse -> {
                if (!decisionResponse.isSuccessful()) {
                  if (capturedTransferId > 0) {
                    withheldSettlementIds.remove(capturedTransferId);
                  }
                  loadTransfers();
                  return;
                }
                if (!applyTransferDecisions(
                  decisionResponse.data.optJSONArray("decisions"))) {
                  if (capturedTransferId > 0) {
                    withheldSettlementIds.remove(capturedTransferId);
                  }
                  loadTransfers();
                }
              }), decisionDelay);
          } else if (transferCreatePending) {
            clearTransferMergeState();
          }
        });
    }

    private void loadTransfers() {
      api.get(
        NativePayloadProtection.s("") +
          personaId +
          "&t=" +
          System.currentTimeMillis(),
        response -> {
          if (!response.isSuccessful()) return;
          JSONArray transfers = response.data.optJSONArray("transfers");
          latestTransfers = NativeChatLocalArchive.prepareTransfers(
            this,
            transfers == null ? new JSONArray() : transfers);
          if (activeMessage == null && outgoingMessages.isEmpty()) {
            renderTimeline();
          } else {
            timelineRenderDeferred = true;
          }
        });
    }

  }
}
