package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChatView {

    static final class Screen {
        PendingMessage activeMessage;
        private Bitmap personaAvatar;
        private Bitmap userAvatar;
        private final Context context;
        private final String personaName;
        Deque<PendingMessage> outgoingMessages;
        private Map<String, VoiceReplyRecord> voiceReplies;
        private Set<String> coveredVoiceMessageKeys;
        NativeApiClient api;
        private NativeVoiceService voice;
        String personaId;
        private LinearLayout messages;
        private ScrollView scroll;

        /**
         * A spoken reply kept for playback. It is keyed by the first message it replaces and also
         * lists the later messages it covers.
         */
        private static final class VoiceReplyRecord {
            long durationMs;
            boolean repeatText;
            String firstMessageKey = "";
            /**
             * Keys of the burst's messages after the first one.
             */
            final List<String> coveredMessageKeys = new ArrayList<>();
            final String audioUrl;
            final String transcript;

            VoiceReplyRecord(String audioUrl, String transcript) {
                this.audioUrl = audioUrl;
                this.transcript = transcript;
            }
        }

        /**
         * A run of assistant text messages after one user message, joined into a single transcript
         * so it can be voiced as one reply.
         */
        private static final class VoiceBurst {
            JSONObject voiceChatTurn;
            final String messageRef;
            final String firstMessageKey;
            final List<String> coveredMessageKeys;
            final String transcript;
            VoiceBurst(String messageRef, String firstMessageKey,
                       List<String> coveredMessageKeys, String transcript) {
                this.messageRef = messageRef;
                this.firstMessageKey = firstMessageKey;
                this.coveredMessageKeys = coveredMessageKeys;
                this.transcript = transcript;
            }
        }
        /**
         * Per-bubble display state, read back from the bubble's tag.
         */
        private static final class VoiceBubbleState {
            boolean transcriptVisible;
            final VoiceReplyRecord record;
            VoiceBubbleState(VoiceReplyRecord record) { this.record = record; }
        }

        private TextView appendBubble(String role, String text, String voiceRef, int index) {
            boolean user = "user".equals(role);
            TextView bubble = NativeUi.text(this.context, text, 15,
                    user ? NativeUi.USER_BUBBLE_TEXT : NativeUi.ASSISTANT_BUBBLE_TEXT,
                    false);
            int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
            // Bubble width is capped at the smaller of 70% of the screen and the screen minus 66
            // dp, but never below 120 dp. For example, on a 1080 px screen where 66 dp is 198 px,
            // the cap is min(756, 882) = 756 px.
            int bubbleMaxWidth = Math.min(
                    Math.round(screenWidth * 0.70F),
                    screenWidth - NativeUi.dp(this.context, 66));
            bubble.setMaxWidth(Math.max(NativeUi.dp(this.context, 120), bubbleMaxWidth));
            bubble.setSingleLine(false);
            bubble.setHorizontallyScrolling(false);
            // High-quality breaking without hyphenation keeps words whole when a long line wraps.
            bubble.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
            bubble.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
            bubble.setLineSpacing(0f, 1.25f);
            bubble.setPadding(NativeUi.dp(this.context, 12), NativeUi.dp(this.context, 9),
                    NativeUi.dp(this.context, 12), NativeUi.dp(this.context, 9));
            bubble.setBackground(NativeUi.messageBubble(this.context, user));
            Context context = this.context;
            NativeChatDecor.styleWechatMessage(context, bubble, user);
            NativeDiyChatStyle.applyMessage(context, bubble, user);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = "user".equals(role) ? Gravity.END : Gravity.START;
            params.leftMargin = NativeUi.dp(this.context, 10);
            params.rightMargin = NativeUi.dp(this.context, 10);
            params.topMargin = NativeUi.dp(this.context, 7);
            LinearLayout row = new LinearLayout(this.context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity("user".equals(role) ? Gravity.END : Gravity.START);
            ImageView avatar = new ImageView(this.context);
            Bitmap icon = "user".equals(role) ? userAvatar
                    : personaAvatar;
            // A recycled bitmap cannot be drawn, so the lettered placeholder is used instead.
            if (icon != null && !icon.isRecycled()) {
                avatar.setImageBitmap(icon);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                avatar.setImageDrawable(NativeUi.circlePlaceholder(
                        this.context,
                        "user".equals(role) ? "我" : personaName,
                        "user".equals(role)
                                ? Color.rgb(73, 157, 177)
                                : Color.rgb(132, 64, 130)));
            }
            boolean userSide = "user".equals(role);
            NativeChatAvatarCache.bind(this, avatar, userSide);
            avatar.setContentDescription(userSide ? "我的头像" : personaName + "头像");
            NativeChatDecor.styleAvatar(this.context, avatar);
            if (!user) NativePhonePages.bindPersona(avatar, this.context, api, personaId);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    NativeUi.dp(this.context, 32), NativeUi.dp(this.context, 32));
            avatarParams.gravity = Gravity.TOP;
            if ("user".equals(role)) {
                avatarParams.leftMargin = NativeUi.dp(this.context, 6);
            } else {
                avatarParams.rightMargin = NativeUi.dp(this.context, 6);
            }
            LinearLayout content = new LinearLayout(this.context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(user ? Gravity.END : Gravity.START);
            // Zero width with weight 1 lets the content column take whatever row width the 32 dp
            // avatar leaves.
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (user) {
                contentParams.leftMargin = NativeUi.dp(this.context, 8);
            } else {
                contentParams.rightMargin = NativeUi.dp(this.context, 8);
            }
            content.addView(bubble, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (voiceRef != null && !voiceRef.isEmpty()) {
                TextView voiceMeta = NativeUi.text(this.context, voiceRef, 10,
                        NativeUi.MUTED, false);
                LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                metaParams.topMargin = NativeUi.dp(this.context, 3);
                content.addView(voiceMeta, metaParams);
            }
            // User rows put the content before the avatar, so the avatar sits on the right.
            // Assistant rows mirror this.
            if (user) {
                row.addView(content, contentParams);
                row.addView(avatar, avatarParams);
            } else {
                row.addView(avatar, avatarParams);
                row.addView(content, contentParams);
            }
            // An index from 0 to the child count inserts at that position. Any other index, such
            // as -1, appends at the end.
            if (index >= 0 && index <= messages.getChildCount()) {
                messages.addView(row, index, params);
            } else {
                messages.addView(row, params);
            }
            if (!NativeChatLive.skipTailFollow(this)) {
                // The scroll is posted so that it runs after layout has given the list its new
                // height. The reading-position check is made at that later moment, not when the
                // bubble is added.
                scroll.post(() -> {
                    if (ChatReadingPosition.hold(this)) return;
                    View child = scroll.getChildAt(0);
                    if (child != null) {
                        scroll.scrollTo(0, child.getHeight());
                    }
                });
            }
            return bubble;
        }

        /**
         * Same layout as appendBubble, but the row goes into the given parent. Avatar cache
         * binding, persona binding and following the tail happen only when the parent is the main
         * message list.
         */
        private TextView appendBubbleInto(String role, String text, String voiceRef,
                                          int index, LinearLayout parent) {
            boolean user = "user".equals(role);
            TextView bubble = NativeUi.text(this.context, text, 15,
                    user ? NativeUi.USER_BUBBLE_TEXT : NativeUi.ASSISTANT_BUBBLE_TEXT,
                    false);
            int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
            int bubbleMaxWidth = Math.min(
                    Math.round(screenWidth * 0.70F),
                    screenWidth - NativeUi.dp(this.context, 66));
            bubble.setMaxWidth(Math.max(NativeUi.dp(this.context, 120), bubbleMaxWidth));
            bubble.setSingleLine(false);
            bubble.setHorizontallyScrolling(false);
            bubble.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
            bubble.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
            bubble.setLineSpacing(0f, 1.25f);
            bubble.setPadding(NativeUi.dp(this.context, 12), NativeUi.dp(this.context, 9),
                    NativeUi.dp(this.context, 12), NativeUi.dp(this.context, 9));
            bubble.setBackground(NativeUi.messageBubble(this.context, user));
            Context context = this.context;
            NativeChatDecor.styleWechatMessage(context, bubble, user);
            NativeDiyChatStyle.applyMessage(context, bubble, user);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = "user".equals(role) ? Gravity.END : Gravity.START;
            params.leftMargin = NativeUi.dp(this.context, 10);
            params.rightMargin = NativeUi.dp(this.context, 10);
            params.topMargin = NativeUi.dp(this.context, 7);
            LinearLayout row = new LinearLayout(this.context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity("user".equals(role) ? Gravity.END : Gravity.START);
            ImageView avatar = new ImageView(this.context);
            Bitmap icon = "user".equals(role)
                    ? userAvatar : personaAvatar;
            if (icon != null && !icon.isRecycled()) {
                avatar.setImageBitmap(icon);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                avatar.setImageDrawable(NativeUi.circlePlaceholder(
                        this.context, "user".equals(role) ? "我" : personaName,
                        "user".equals(role) ? Color.rgb(73, 157, 177)
                                : Color.rgb(132, 64, 130)));
            }
            boolean userSide = "user".equals(role);
            // Rows placed in any other container get no cached avatar binding and no content
            // description.
            if (parent == messages) {
                NativeChatAvatarCache.bind(this, avatar, userSide);
                avatar.setContentDescription(userSide ? "我的头像" : personaName + "头像");
            }
            NativeChatDecor.styleAvatar(this.context, avatar);
            if (parent == messages && !user) NativePhonePages.bindPersona(avatar, this.context, api, personaId);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    NativeUi.dp(this.context, 32), NativeUi.dp(this.context, 32));
            avatarParams.gravity = Gravity.TOP;
            if ("user".equals(role)) {
                avatarParams.leftMargin = NativeUi.dp(this.context, 6);
            } else {
                avatarParams.rightMargin = NativeUi.dp(this.context, 6);
            }
            LinearLayout content = new LinearLayout(this.context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(user ? Gravity.END : Gravity.START);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (user) {
                contentParams.leftMargin = NativeUi.dp(this.context, 8);
            } else {
                contentParams.rightMargin = NativeUi.dp(this.context, 8);
            }
            content.addView(bubble, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (voiceRef != null && !voiceRef.isEmpty()) {
                TextView voiceMeta = NativeUi.text(this.context, voiceRef, 10,
                        NativeUi.MUTED, false);
                LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                metaParams.topMargin = NativeUi.dp(this.context, 3);
                content.addView(voiceMeta, metaParams);
            }
            if (user) {
                row.addView(content, contentParams);
                row.addView(avatar, avatarParams);
            } else {
                row.addView(avatar, avatarParams);
                row.addView(content, contentParams);
            }
            if (index >= 0 && index <= parent.getChildCount()) {
                parent.addView(row, index, params);
            } else {
                parent.addView(row, params);
            }
            // Only rows added to the main list can pull the scroll view to the bottom.
            if (messages == parent && !NativeChatLive.skipTailFollow(this)) {
                scroll.post(() -> {
                    if (ChatReadingPosition.hold(this)) return;
                    View child = scroll.getChildAt(0);
                    if (child != null) {
                        scroll.scrollTo(0, child.getHeight());
                    }
                });
            }
            return bubble;

        }

        private VoiceReplyRecord rememberVoiceReply(VoiceBurst burst,
                                                    String transcript,
                                                    String audioUrl) {
            return rememberVoiceReply(burst, transcript, audioUrl, false);
        }

        private VoiceReplyRecord rememberVoiceReply(VoiceBurst burst,
                                                    String transcript,
                                                    String audioUrl,
                                                    boolean repeatText) {
            VoiceReplyRecord record = new VoiceReplyRecord(audioUrl, transcript);
            record.repeatText = repeatText;
            // A record built without a burst or without a first key is returned but not
            // registered: it is kept out of voiceReplies, the covered keys and the archive.
            if (burst == null || burst.firstMessageKey.isEmpty()) return record;
            record.firstMessageKey = burst.firstMessageKey;
            record.coveredMessageKeys.addAll(burst.coveredMessageKeys);
            // Replies are indexed by the burst's first message key. The covered keys are the
            // burst's later messages and never include that first key.
            voiceReplies.put(burst.firstMessageKey, record);
            coveredVoiceMessageKeys.addAll(burst.coveredMessageKeys);
            NativeChatVoiceArchive.remember(this, record, burst.messageRef);
            return record;
        }

        private void forgetVoiceReply(VoiceReplyRecord record) {
            // An archived record is kept in the maps. Only records the archive does not hold are
            // removed.
            if (NativeChatVoiceArchive.isRecorded(this, record)) return;
            if (record == null) return;
            if (!record.firstMessageKey.isEmpty()) {
                voiceReplies.remove(record.firstMessageKey);
            }
            coveredVoiceMessageKeys.removeAll(record.coveredMessageKeys);
        }

        private TextView appendVoiceBubble(VoiceReplyRecord record) {
            TextView bubble = appendBubble("assistant", "");
            configureVoiceBubble(bubble, record);
            return bubble;
        }

        private void playVoiceReply(VoiceReplyRecord record,
                                    VoiceBubbleState state,
                                    TextView bubble,
                                    View leaveViewport) {
            voice.playPrepared(record.audioUrl,
                    new NativeVoiceService.Callback() {
                        @Override
                        public void onReady(String ready) {
                        }

                        @Override
                        public void onPlaybackStarted(long durationMs) {
                            // Negative durations are clamped to zero so the label never shows a
                            // negative length.
                            record.durationMs = Math.max(0L, durationMs);
                            updateVoiceBubbleLabel(bubble, true);
                        }

                        @Override
                        public void onFailed(String reason) {
                            // The record is dropped from the reply maps before either branch runs,
                            // so the bubble no longer counts as a voice reply.
                            forgetVoiceReply(record);
                            // While messages are still in flight, show the transcript in place
                            // instead of rebuilding the timeline.
                            if (activeMessage != null || !outgoingMessages.isEmpty()) {
                                state.transcriptVisible = true;
                                bubble.setText(record.transcript);
                                bubble.setContentDescription(personaName + "的语音转文字");
                                return;
                            }
                            renderTimeline();
                        }

                        @Override
                        public void onPlaybackComplete() {
                            updateVoiceBubbleLabel(bubble, false);
                        }
                    });
        }

        private boolean toggleVoiceTranscript(VoiceBubbleState state,
                                              TextView bubble,
                                              VoiceReplyRecord record,
                                              View stopViewport) {
            // Each call flips the state. Hiding the transcript restores the play label, including
            // the stored duration. The method always returns true.
            state.transcriptVisible = !state.transcriptVisible;
            if (state.transcriptVisible) {
                bubble.setText(record.transcript);
                bubble.setContentDescription(personaName + "的语音转文字");
            } else {
                bubble.setContentDescription("播放" + personaName + "的语音消息");
                updateVoiceBubbleLabel(bubble, false);
            }
            return true;
        }

        private void updateVoiceBubbleLabel(TextView bubble, boolean playing) {
            // Only bubbles tagged with a VoiceBubbleState get a label. Any other bubble is left
            // untouched.
            if (bubble == null || !(bubble.getTag() instanceof VoiceBubbleState)) return;
            VoiceBubbleState state = (VoiceBubbleState) bubble.getTag();
            // While the transcript is showing, the label must not overwrite it.
            if (state.transcriptVisible) return;
            // Rounds up to whole seconds: 1 ms to 1000 ms shows 1秒, and 1001 ms shows 2秒. Zero
            // hides the duration entirely.
            long seconds = Math.max(0L, (state.record.durationMs + 999L) / 1000L);
            String duration = seconds > 0L ? "  " + seconds + "秒" : "";
            bubble.setText((playing ? "▮▮" : "▶") + "  语音" + duration);
        }

        /**
         * Returns the assistant text segments that follow the given user message, stopping at the
         * next user message or at a null entry. Voice call messages are skipped. An unknown key
         * gives an empty list.
         */
        private static List<String> assistantSegmentsAfter(JSONArray messages,
                                                           String userMessageKey) {
            List<String> texts = new ArrayList<>();
            if (messages == null) return texts;
            int start = userMessageMarker(messages, userMessageKey);
            if (start < 0) return texts;
            // Collect the assistant replies up to the next user message.
            StringBuilder current = new StringBuilder();
            for (int i = start + 1; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null || "user".equals(message.optString("role"))) break;
                if (NativeMessageUtils.isVoiceCallMessage(message)) continue;
                // mergeChunk may add only part of the chunk, or nothing at all, so only the newly
                // appended tail is recorded as a segment.
                int previous = current.length();
                mergeChunk(current, NativeMessageUtils.messageText(message));
                if (current.length() > previous) {
                    texts.add(current.substring(previous));
                }
            }
            return texts;
        }

        private static String joinReplySegments(List<String> segments) {
            StringBuilder joined = new StringBuilder();
            if (segments == null) return "";
            for (String segment : segments) {
                String text = segment == null ? "" : segment.trim();
                if (text.isEmpty()) continue;
                joined.append(text);
                char last = text.charAt(text.length() - 1);
                // A full stop is added after a segment that does not already end in punctuation,
                // so ["你好", "在吗？"] joins to "你好。在吗？". Blank segments are dropped.
                if ("，,。！？!?；;：:、…".indexOf(last) < 0) joined.append('。');
            }
            return joined.toString().trim();
        }

        /**
         * Returns null when the user message key is not found.
         */
        private static VoiceBurst voiceBurstAfter(JSONArray messages, String userMessageKey) {
            int index = userMessageMarker(messages, userMessageKey);
            if (index < 0) return null;
            return voiceBurstAt(messages, index + 1);
        }

        /**
         * Returns the last image URL among the replies that follow the user message, or "" if
         * there is none or the key is unknown. Voice call messages are ignored.
         */
        private static String assistantImageAfter(
                JSONArray messages, String userMessageKey, String relativeTo) {
            if (messages == null) return "";
            int index = userMessageMarker(messages, userMessageKey);
            if (index < 0) return "";
            String latest = "";
            for (int i = index + 1; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null || "user".equals(message.optString("role"))) break;
                if (NativeMessageUtils.isVoiceCallMessage(message)) continue;
                String url = NativeMessageUtils.firstImageUrl(message, relativeTo);
                if (!url.isEmpty()) latest = url;
            }
            return latest;
        }

        /**
         * Same scan as assistantImageAfter, but it reads each message's fallback image URL.
         */
        private static String assistantImageFallbackAfter(
                JSONArray messages, String userMessageKey, String relativeTo) {
            if (messages == null) return "";
            int index = userMessageMarker(messages, userMessageKey);
            if (index < 0) return "";
            String latest = "";
            for (int i = index + 1; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null || "user".equals(message.optString("role"))) break;
                if (NativeMessageUtils.isVoiceCallMessage(message)) continue;
                String url = NativeMessageUtils
                        .firstImageFallbackUrl(message, relativeTo);
                if (!url.isEmpty()) latest = url;
            }
            return latest;
        }

        /**
         * Gives at most one burst per user message, in timeline order. User messages with no
         * usable reply after them are skipped.
         */
        private static List<VoiceBurst> historicalVoiceBursts(JSONArray messages) {
            List<VoiceBurst> bursts = new ArrayList<>();
            if (messages == null) return bursts;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null || !"user".equals(message.optString("role"))) continue;
                VoiceBurst burst = voiceBurstAt(messages, i + 1);
                if (burst != null) bursts.add(burst);
            }
            return bursts;
        }

        /**
         * Builds one voice burst from the assistant messages starting at start. Returns null if
         * start is out of range, if the run contains a voice call or external transport message,
         * or if no message in it has usable text.
         */
        private static VoiceBurst voiceBurstAt(JSONArray messages, int start) {
            if (messages == null || start < 0 || start >= messages.length()) return null;
            List<String> texts = new ArrayList<>();
            List<String> covered = new ArrayList<>();
            String messageRef = "";
            String firstMessageKey = "";
            JSONObject chatTurn = null;
            for (int i = start; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) continue;
                // A user message or a hidden user turn boundary ends the burst.
                if ("user".equals(message.optString("role"))
                        || (i > start
                            && message.optBoolean("hidden_user_turn_boundary",
                            false))) {
                    break;
                }
                if (NativeMessageUtils.isVoiceCallMessage(message)
                        || NativeMessageUtils.isExternalTransport(message)) {
                    return null;
                }
                String text = NativeMessageUtils.messageText(message).trim();
                // Blank messages and messages carrying an emoji are skipped. They add no text and
                // no key, so they stay out of the burst.
                if (text.isEmpty() || !NativeMessageUtils.firstEmojiUrl(message).isEmpty()) {
                    continue;
                }
                chatTurn = NativeVoiceTurnIdentity.mergeMessage(chatTurn, message);
                String key = stableMessageKey(message);
                // The first kept message supplies both messageRef and the reply key. Every later
                // kept message only adds to the covered keys.
                if (firstMessageKey.isEmpty()) {
                    messageRef = assistantVoiceRef(message);
                    firstMessageKey = key;
                } else {
                    covered.add(key);
                }
                texts.add(text);
            }
            if (firstMessageKey.isEmpty() || texts.isEmpty()) return null;
            VoiceBurst voiceBurst = new VoiceBurst(messageRef,
                    firstMessageKey, covered, joinReplySegments(texts));
            voiceBurst.voiceChatTurn = chatTurn;
            return voiceBurst;
        }

        /**
         * Picks how many segments to use. Examples: 0 gives 0, 1 gives 1, 2 gives 1, 3 gives 2,
         * and any larger count still gives 2. Negative input gives 0.
         */
        private static int mixedVoiceSegmentCount(int availableSegments) {
            if (availableSegments <= 1) return Math.max(0, availableSegments);
            return Math.min(2, Math.max(1, availableSegments - 1));
        }

    }
}
