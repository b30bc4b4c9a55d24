package cn.ka587.xingling;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChatView {

    static final class Screen {
        Deque<PendingMessage> outgoingMessages;
        private EditText input;
        boolean destroyed;
        private TextView send;
        long pollGeneration;
        PendingMessage activeMessage;
        private boolean timelineRenderDeferred;
        private boolean voiceEnabled;
        private boolean voiceAutoPlay;
        private int voiceReplyProbability;
        private String partialVoiceMode;
        private boolean nextInputIsVoice;
        private NativeVoiceService voice;
        private boolean transferCreatePending;
        private boolean mergeTransferTurns;
        private boolean mergeTransferIntoNextMessage;
        private long transferMergeUpdatedAt;
        private Runnable transferReactionTask;
        private Set<Integer> mergeTransferIds;
        private Set<Integer> withheldSettlementIds;
        private List<String> pendingTransferPrompts;
        private NativePortRecovery portRecovery;
        View root;
        NativeApiClient api;
        String personaId;
        private final Context context;

        static final class PendingMessage {
            final String text;
            final Uri imageUri;
            final TextView waiting;
            final String requestId = UUID.randomUUID().toString();
            final List<ProgressiveSegment> replySegments = new ArrayList<>();
            View livePrevious;
            View liveReplyImage;
            boolean voiceInput;
            boolean mergeTransferTurn;
            boolean replyFinal;
            boolean burstComposerText;
            boolean burstReceipt;
            double revealProgress;
            boolean revealScheduled;
            boolean voicePlaybackStarted;
            long voiceRevealStartedAt;
            long voiceRevealDurationMs;
            double voiceRevealStartCodePoints;
            String replyImageUrl = "";
            View liveOptimistic;
            long liveCreated;
            long liveDispatched;
            String liveAck;

            PendingMessage(String text, Uri imageUri, TextView waiting) {
                this.text = text;
                this.imageUri = imageUri;
                this.waiting = waiting;
                replySegments.add(new ProgressiveSegment(waiting));
            }
        }

        private static final class VoiceBurst {
            final String messageRef;
            final String firstMessageKey;
            final List<String> coveredMessageKeys;
            final String transcript;
            JSONObject voiceChatTurn;

            VoiceBurst(String ref, String key, List<String> covered,
                    String transcript) {
                this.messageRef = ref;
                this.firstMessageKey = key;
                this.coveredMessageKeys = covered;
                this.transcript = transcript;
            }
        }

        private static final class VoiceReplyRecord {
            final String audioUrl;
            final String transcript;
            String firstMessageKey = "";
            final List<String> coveredMessageKeys = new ArrayList<>();
            long durationMs;
            boolean repeatText;

            VoiceReplyRecord(String audioUrl, String transcript) {
                this.audioUrl = audioUrl;
                this.transcript = transcript;
            }
        }

        private boolean beginTransferMerge() {
            if (!mergeTransferTurns || mergeTransferIntoNextMessage) return false;
            if (transferMergeUpdatedAt > 0
                    && System.currentTimeMillis() - transferMergeUpdatedAt > 30_000) {
                clearTransferMergeState();
                return false;
            }
            if (!transferCreatePending && mergeTransferIds.isEmpty() && pendingTransferPrompts.isEmpty())
                return false;
            if (transferReactionTask != null) root.removeCallbacks(transferReactionTask);
            transferReactionTask = null;
            mergeTransferIntoNextMessage = true;
            transferMergeUpdatedAt = System.currentTimeMillis();
            scheduleTransferMergeCleanup();
            return true;
        }

        private void commitTransferMerge(PendingMessage pending) {
            if (pending == null || !pending.mergeTransferTurn) return;
            transferMergeUpdatedAt = System.currentTimeMillis();
            scheduleTransferMergeCleanup();
        }

        private void rollbackTransferMerge(PendingMessage pending) {
            if (pending == null || !pending.mergeTransferTurn) return;
            mergeTransferIntoNextMessage = false;
            transferMergeUpdatedAt = System.currentTimeMillis();
            List<String> prompts = new ArrayList<>(pendingTransferPrompts);
            pendingTransferPrompts.clear();
            if (prompts.isEmpty()) {
                scheduleTransferMergeCleanup();
                return;
            }
            for (String prompt : prompts) queueTransferReaction(prompt);
        }

        private static String joinTransferPrompts(List<String> prompts) {
            StringBuilder out = new StringBuilder();
            for (String prompt : prompts) {
                String trimmed = prompt == null ? "" : prompt.trim();
                if (trimmed.isEmpty()) continue;
                if (out.length() > 0) out.append("\n\n");
                out.append(trimmed);
            }
            return out.toString();
        }

        private void queueTransferReaction(String prompt) {
            String trimmed = prompt == null ? "" : prompt.trim();
            if (destroyed || trimmed.isEmpty()) return;
            if (mergeTransferTurns && mergeTransferIntoNextMessage
                    && transferPromptMatchesMerge(trimmed)) {
                if (!pendingTransferPrompts.contains(trimmed))
                    pendingTransferPrompts.add(trimmed);
                transferMergeUpdatedAt = System.currentTimeMillis();
                scheduleTransferMergeCleanup();
                return;
            }
            if (!pendingTransferPrompts.contains(trimmed)) pendingTransferPrompts.add(trimmed);
            if (transferReactionTask != null) root.removeCallbacks(transferReactionTask);
            transferReactionTask = () -> {
                transferReactionTask = null;
                String combined = joinTransferPrompts(pendingTransferPrompts);
                pendingTransferPrompts.clear();
                mergeTransferIds.clear();
                mergeTransferIntoNextMessage = false;
                transferMergeUpdatedAt = 0;
                if (!combined.isEmpty()) requestTransferReaction(combined);
            };
            root.postDelayed(transferReactionTask, 0);
        }

        private void send() {
            if (NativeChatAttachments.send(this)) return;
            String value = input.getText().toString().trim();
            if (value.isEmpty() || destroyed) return;
            NativeChatHistoryCache.followLatest(this);
            input.setText("");
            NativeVoiceMessages.optimistic(appendBubble("user", value), input, api);
            TextView waiting = appendBubble("assistant",
                    activeMessage == null ? "正在回复…" : "已发送，等待回复…");
            PendingMessage pending = new PendingMessage(value, null, waiting);
            pending.voiceInput = nextInputIsVoice;
            NativeVoiceMessages.capture(input, pending);
            nextInputIsVoice = false;
            pending.mergeTransferTurn = beginTransferMerge();
            pending.burstComposerText = true;
            outgoingMessages.addLast(pending);
            NativeChatHistoryCache.checkpoint(this);
            processNextMessage();
        }

        private void processNextMessage() {
            if (NativeChatTextBurst.offer(this)) return;
            if (destroyed || activeMessage != null) return;
            activeMessage = outgoingMessages.pollFirst();
            if (activeMessage == null) {
                if (timelineRenderDeferred) timelineRenderDeferred = false;
                renderTimeline();
                refreshMessagesSnapshot();
                return;
            }
            dispatchActiveMessage(activeMessage);
        }

        private void dispatchActiveMessage(PendingMessage pending) {
            if (!NativeChatLive.sameAccount(this)) return;
            if (destroyed || pending == null || pending != activeMessage) return;
            NativeChatLive.dispatched(this, pending);
            pending.waiting.setText(pending.imageUri == null ? "正在回复…" : "正在查看图片…");
            pending.waiting.setTextColor(NativeUi.MUTED);
            long requestGeneration = ++pollGeneration;
            if (pending.imageUri != null) {
                NativeApiClient.JsonCallback imageCallback = response -> {
                    if (!NativeChatLive.sameAccount(this)) return;
                    if (requestGeneration != pollGeneration || destroyed) return;
                    if (!response.isSuccessful()) {
                        if (portRecovery.offer(response, () -> retryPendingAfterPortRecovery(requestGeneration))) return;
                        failPendingMessage(requestGeneration, response.message("图片发送失败，请稍后重试"));
                        return;
                    }
                    beginPrivateReplyProgress(pending);
                    commitTransferMerge(pending);
                    NativeChatLive.acknowledged(this, pending, response);
                    pollReply(NativeVoiceMessages.replyMarker(pending, pending.text), requestGeneration, 0, "", 0, pending.waiting);
                };
                if (NativeChatAttachments.upload(this, pending, imageCallback)) return;
                api.uploadConversationImage(personaId, pending.imageUri, pending.requestId, imageCallback);
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("text", pending.text);
                NativeVoiceMessages.attach(pending, body);
                if (pending.voiceInput) body.put("voice_input", true);
            } catch (Exception ignored) {}
            api.post(NativePayloadProtection.s("") + personaId + "/messages", body, pending.requestId, response -> {
                if (!NativeChatLive.sameAccount(this)) return;
                if (requestGeneration != pollGeneration || destroyed) return;
                if (!response.isSuccessful()) {
                    if (NativeChatTextBurst.onLegacyUnconfirmed(this, pending, response)) return;
                    if (portRecovery.offer(response, () -> retryPendingAfterPortRecovery(requestGeneration))) return;
                    failPendingMessage(requestGeneration, response.message("发送失败，请稍后重试"));
                    return;
                }
                if (NativeChatTextBurst.onLegacyAccepted(this, pending, response)) return;
                beginPrivateReplyProgress(pending);
                commitTransferMerge(pending);
                NativeChatLive.acknowledged(this, pending, response);
                pollReply(NativeVoiceMessages.replyMarker(pending, pending.text), requestGeneration, 0, "", 0, pending.waiting);
            });
        }

        private void retryPendingAfterPortRecovery(long requestGeneration) {
            if (destroyed || activeMessage == null || requestGeneration != pollGeneration) return;
            activeMessage.waiting.setText("端口已更换，正在重新发送…");
            activeMessage.waiting.setTextColor(NativeUi.MUTED);
            dispatchActiveMessage(activeMessage);
        }

        private void failPendingMessage(long requestGeneration, String message) {
            if (requestGeneration != pollGeneration || activeMessage == null || destroyed) return;
            rollbackTransferMerge(activeMessage);
            activeMessage.waiting.setText(message);
            activeMessage.waiting.setTextColor(Color.rgb(255, 128, 153));
            finishPendingMessage(requestGeneration);
        }

        private void finishPendingMessage(long requestGeneration) {
            if (requestGeneration != pollGeneration || destroyed) return;
            NativePrivateReplyProgress.finish(this);
            PendingMessage finished = activeMessage;
            activeMessage = null;
            NativeChatLive.afterFinish(this, finished);
            processNextMessage();
        }

        private void pollReply(String marker, long requestGeneration, int rounds, String lastValue, int sameCount,
                TextView waiting) {
            if (requestGeneration != pollGeneration || rounds > 90) {
                if (requestGeneration == pollGeneration && rounds > 90) {
                    waiting.setText("暂未确认本轮回复，聊天会继续自动刷新");
                    waiting.setTextColor(Color.rgb(255, 170, 105));
                    finishPendingMessage(requestGeneration);
                }
                return;
            }
            NativeChatLive.beginMedia(this);
            root.postDelayed(() -> {
                if (!NativeChatLive.ownsReply(this, requestGeneration)) return;
                NativeChatLive.getMedia(this, api, NativePayloadProtection.s("") + personaId + "/messages?rounds=100&t=" + System.currentTimeMillis(),
                        response -> {
                    if (requestGeneration != pollGeneration) return;
                    if (!NativeChatLive.ownsReply(this, requestGeneration)) return;
                    if (!response.isSuccessful()) {
                        if (portRecovery.offer(response, () -> pollReply(marker, requestGeneration,
                                rounds + 1, lastValue, sameCount, waiting))) return;
                        // A failed poll is retried on the next round.
                        pollReply(marker, requestGeneration, rounds + 1, lastValue, sameCount, waiting);
                        return;
                    }
                    if (activeMessage != null)
                        NativePrivateReplyProgress.liveMedia(this, response.data,
                                activeMessage.requestId);
                    int liveOutcome = NativeChatLive.mediaOutcome(this, response);
                    if (liveOutcome == 3) {
                        failPendingMessage(requestGeneration, "消息已受理，但生成回复失败");
                        return;
                    }
                    if (liveOutcome == 2) {
                        if (activeMessage != null) NativePrivateReplyProgress.markMediaFinal(this,
                                response.data, activeMessage.requestId);
                        finishPendingMessage(requestGeneration);
                        return;
                    }
                    JSONArray items = NativeChatLive.mediaRows(this, response);
                    String liveChatMarker = NativeChatLive.turnMarker();
                    List<String> segments = assistantSegmentsAfter(items, liveChatMarker);
                    String value = joinReplySegments(segments);
                    String image = assistantImageAfter(items, liveChatMarker, personaId);
                    String fallbackImage = assistantImageFallbackAfter(items, liveChatMarker, personaId);
                    String signature = value + image;
                    int stableCount = value.isEmpty() && image.isEmpty() ? 0
                            : signature.equals(lastValue) ? sameCount + 1 : 0;
                    if (activeMessage != null && !image.isEmpty() && !image.equals(activeMessage.replyImageUrl)) {
                        activeMessage.replyImageUrl = image;
                        appendImage("assistant", image, fallbackImage);
                        NativeChatLive.rememberReplyImage(this);
                    }
                    if (!value.isEmpty() && !signature.equals(lastValue)) {
                        if (activeMessage != null) {
                            if (voiceEnabled && voiceReplyProbability > 0)
                                updateReplySegments(activeMessage, segments);
                            else
                                revealReply(activeMessage, segments, requestGeneration);
                        }
                    }
                    if (liveOutcome != 1) {
                        pollReply(marker, requestGeneration, rounds + 1, signature, stableCount, waiting);
                        return;
                    }
                    PendingMessage completed = activeMessage;
                    if (completed == null) return;
                    completed.replyFinal = true;
                    NativePrivateReplyProgress.markMediaFinal(this, response.data,
                            completed.requestId);
                    NativeKeywordCall.afterReply(context, api, personaId, completed.text, completed.requestId);
                    if (completed.mergeTransferTurn) {
                        withheldSettlementIds.clear();
                        clearTransferMergeState();
                        loadTransfers();
                    }
                    if (value.isEmpty()) {
                        removeBubbleRow(completed.waiting);
                        finishPendingMessage(requestGeneration);
                        return;
                    }
                    if (!voiceEnabled || voiceReplyProbability <= 0 || assistantAfterExternal(items, liveChatMarker)) {
                        revealReply(completed, segments, requestGeneration);
                        return;
                    }
                    updateReplySegments(completed, segments);
                    VoiceBurst replyBurst = voiceBurstAfter(items, liveChatMarker);
                    if (replyBurst != null && replyBurst.voiceChatTurn != null
                            && "app".equals(replyBurst.voiceChatTurn.optString("channel"))
                            && replyBurst.voiceChatTurn.optString("persona_id").equals(personaId)) {
                        boolean mixed = "mixed".equals(partialVoiceMode) && voiceReplyProbability > 0
                                && voiceReplyProbability < 100;
                        int voiceSegmentCount = mixed ? mixedVoiceSegmentCount(segments.size()) : segments.size();
                        String voiceText = joinReplySegments(mixed
                                ? new ArrayList<>(segments.subList(Math.max(0, segments.size()
                                        - voiceSegmentCount), segments.size())) : segments);
                        voice.synthesizePreparedLinked(personaId, voiceText,
                                replyBurst.messageRef, "message", "", "custom", partialVoiceMode,
                                voiceSegmentCount,
                                new NativeVoiceService.Callback() {
                            @Override public void onReady(String callberAudioUrl) {}
                            @Override public void onFailed(String reason) {
                                revealReply(completed, segments, requestGeneration);
                            }
                            @Override public void onMissing() { revealReply(completed, segments, requestGeneration); }
                            @Override public void onReady(String callberAudioUrl, String actualTranscript,
                                    boolean complete, String mode, int segmentCount) {
                                if (!NativeChatVoiceDisplay.currentCallback(this)) return;
                                String actualMode = "repeat".equals(mode) ? "repeat" : "mixed";
                                int actualSegmentCount = segmentCount > 0
                                        ? segmentCount : voiceSegmentCount;
                                String acceptedText = actualTranscript.trim().isEmpty()
                                        ? voiceText : actualTranscript;
                                VoiceBurst acceptedBurst = voiceBurstForMode(replyBurst,
                                        actualSegmentCount, acceptedText, complete, actualMode);
                                VoiceReplyRecord record = rememberVoiceReply(acceptedBurst,
                                        acceptedText, callberAudioUrl,
                                        !complete && "repeat".equals(actualMode));
                                NativeChatVoiceArchive.prefetch(Screen.this, record);
                                NativeChatVoiceDisplay.prepared(this, record, complete);
                                if (voiceAutoPlay) {
                                    if (complete) collapsePendingToVoice(completed);
                                    PersonaAudioOwner.playAutomatic(voice, callberAudioUrl,
                                            new NativeVoiceService.Callback() {
                                        @Override public void onReady(String nativeAudioUrl) {}
                                        @Override public void onPlaybackStarted(long startedAt) {
                                            startVoiceSyncedReveal(completed, segments,
                                                    requestGeneration, startedAt);
                                        }
                                        @Override public void onPlaybackComplete() {
                                            finishVoiceSyncedReveal(completed, requestGeneration);
                                        }
                                        @Override public void onFailed(String reason) {
                                            revealReply(completed, segments, requestGeneration);
                                            if (completed.replyFinal) finishPendingMessage(requestGeneration);
                                        }
                                    });
                                } else if (completed.replyFinal) finishPendingMessage(requestGeneration);
                            }
                        }, replyBurst.voiceChatTurn);
                        return;
                    }
                    revealReply(completed, segments, requestGeneration);
                });
            }, rounds < 60 ? 850 : 1400);
        }

    }
}
