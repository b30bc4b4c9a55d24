package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChatView {

    static final class Screen {
        private boolean nextInputIsVoice;
        private NativeVoiceInput voiceInput;
        private final Context context;
        private final String personaName;
        private JSONArray latestTransfers;
        private Set<Integer> withheldSettlementIds;
        NativeApiClient api;
        private NativeVoiceService voice;
        String personaId;
        private LinearLayout messages;
        private ScrollView scroll;
        private EditText input;
        ImageView chatBackground;
        NativeBackgroundVideoView chatBackgroundVideo;

        private static VoiceBurst voiceBurstForMode(VoiceBurst burst, int count, String transcript, boolean all,
                String mode) {
            if (burst == null) {
                return null;
            }
            JSONObject voiceChatTurn = burst.voiceChatTurn;
            List<String> keys = new ArrayList<>();
            keys.add(burst.firstMessageKey);
            keys.addAll(burst.coveredMessageKeys);
            if (keys.isEmpty()) {
                return burst;
            }
            if (!all && "repeat".equals(mode)) {
                // Repeat mode only voices the last message of the burst.
                VoiceBurst repeated = new VoiceBurst(burst.messageRef, keys.get(keys.size() - 1),
                        new ArrayList<>(), transcript);
                repeated.voiceChatTurn = voiceChatTurn;
                return repeated;
            }
            int taken = all ? keys.size() : Math.max(1, Math.min(keys.size(), count));
            int start = keys.size() - taken;
            VoiceBurst result = new VoiceBurst(burst.messageRef, keys.get(start),
                    new ArrayList<>(keys.subList(start + 1, keys.size())), transcript);
            result.voiceChatTurn = voiceChatTurn;
            return result;
        }

        private static String assistantVoiceRef(JSONObject message) {
            String id = message.optString("id", "").trim();
            String messageId = id.isEmpty() ? message.optString("message_id", "").trim() : id;
            String timestamp = message.optString("timestamp", "").trim();
            String source = messageId + "|" + (timestamp.isEmpty() ? message.optString("created_at", "").trim() : timestamp)
                    + "|" + NativeMessageUtils.messageText(message);
            // Two independent 32-bit multiplicative hashes combined into a 64-bit reference.
            int first = -2128831035;
            int second = -2048144777;
            for (int index = 0; index < source.length(); index++) {
                char c = source.charAt(index);
                first = (first ^ c) * 16777619;
                second = (second ^ c) * -1028477379;
            }
            return String.format(Locale.US, "m%08x%08x", Integer.valueOf(first), Integer.valueOf(second));
        }

        private static String assistantAfter(JSONArray payloads, String after) {
            return joinReplySegments(assistantSegmentsAfter(payloads, after));
        }

        private static int userMessageMarker(JSONArray payloads, String text) {
            int turnIndex = NativeChatLive.turnIndex(payloads, text);
            if (turnIndex != -2) {
                return turnIndex;
            }
            int replyMarker = NativeVoiceMessages.findReplyMarker(payloads, text);
            if (replyMarker != -2) {
                return replyMarker;
            }
            if (payloads == null) {
                return -1;
            }
            String wanted;
            if (text == null) {
                wanted = "";
            } else {
                wanted = text.trim();
            }
            String transferMarker = transferIdentityMarker(wanted);
            for (int index = payloads.length() - 1; index >= 0; index--) {
                JSONObject payload = payloads.optJSONObject(index);
                if (payload != null && "user".equals(payload.optString("role"))) {
                    String messageText = NativeMessageUtils.messageText(payload).trim();
                    if (messageText.equals(wanted) || !transferMarker.isEmpty() && messageText.contains(transferMarker)) {
                        return index;
                    }
                }
            }
            return -1;
        }

        /** Extracts a "chat-transfer-...:digits" marker, or an empty string when there is none. */
        private static String transferIdentityMarker(String text) {
            String marker = "";
            if (text == null) {
                text = "";
            }
            int start = text.indexOf("chat-transfer-");
            if (start < 0) {
                return "";
            }
            int digitsStart = text.indexOf(':', start);
            if (digitsStart >= 0) {
                digitsStart++;
                if (digitsStart < text.length()) {
                    int end;
                    for (end = digitsStart; end < text.length() && Character.isDigit(text.charAt(end)); end++) {}
                    if (end > digitsStart) {
                        marker = text.substring(start, end);
                    }
                }
            }
            return marker;
        }

        private void releaseWithheldSettlement(String text) {
            String marker = transferIdentityMarker(text);
            int idStart = marker.lastIndexOf(':');
            if (idStart >= 0) {
                idStart++;
                if (idStart < marker.length()) {
                    try {
                        withheldSettlementIds.remove(Integer.parseInt(marker.substring(idStart)));
                    } catch (NumberFormatException e) {}
                }
            }
        }

        /** Appends a streamed chunk, skipping the part that overlaps the end of what is already there. */
        private static void mergeChunk(StringBuilder builder, String chunk) {
            if (builder != null && chunk != null && !chunk.isEmpty()) {
                if (builder.length() == 0) {
                    builder.append(chunk);
                    return;
                }
                for (int overlap = Math.min(builder.length(), chunk.length()); overlap > 0; overlap--) {
                    if (builder.substring(builder.length() - overlap).equals(chunk.substring(0, overlap))) {
                        builder.append(chunk.substring(overlap));
                        return;
                    }
                }
                if (!builder.toString().endsWith(chunk)) {
                    builder.append(chunk);
                }
            }
        }

        private static boolean assistantAfterExternal(JSONArray payloads, String text) {
            if (payloads == null) {
                return false;
            }
            int marker = userMessageMarker(payloads, text);
            if (marker < 0) {
                return false;
            }
            for (int index = marker + 1; index < payloads.length(); index++) {
                JSONObject payload = payloads.optJSONObject(index);
                if (payload == null || "user".equals(payload.optString("role"))) {
                    break;
                }
                if (!NativeMessageUtils.isVoiceCallMessage(payload) && NativeMessageUtils.isExternalTransport(payload)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean assistantAfterComplete(JSONArray payloads, String text) {
            if (payloads == null) {
                return false;
            }
            int marker = userMessageMarker(payloads, text);
            if (marker < 0) {
                return false;
            }
            boolean found = false;
            boolean complete = false;
            for (int index = marker + 1; index < payloads.length(); index++) {
                JSONObject payload = payloads.optJSONObject(index);
                if (payload == null || "user".equals(payload.optString("role"))) {
                    break;
                }
                if (!NativeMessageUtils.isVoiceCallMessage(payload)) {
                    complete = payload.optBoolean("is_last", payload.optBoolean("complete", false));
                    found = true;
                }
            }
            return found && complete;
        }

        private void hideKeyboard() {
            input.clearFocus();
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }

        private Screen(Context context) {
            this.context = context;
            personaName = "";
        }

        private void beginPrivateReplyProgress(PendingMessage message) {
            NativePrivateReplyProgress.begin(this, messages, scroll, message.waiting, message.requestId);
        }

        private void bindMessageView(View view, JSONObject message) {
            NativeChatSelection.bind(view, message);
            if (view != null) {
                view.setOnLongClickListener(new NativeChatMessageLongClick(this, -1, message));
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    int childCount = group.getChildCount();
                    for (int index = 0; index < childCount; index++) {
                        bindMessageView(group.getChildAt(index), message);
                    }
                }
            }
        }

        private void configureVoiceBubble(TextView view, VoiceReplyRecord record) {
            NativeVoiceMessages.bindLegacy(view, api, record);
        }

        static TextView renderStoryBubble(Context context, LinearLayout target, String role, String content,
                String createdAt) {
            return new Screen(context).appendStoryBubble(target, role, content, createdAt);
        }

        private void renderTimeline() {
            if (!NativeChatLive.sameAccount(this)) {
                return;
            }
            NativeChatVoiceArchive.restore(this);
            try {
                renderTimelineContent();
            } catch (Throwable e) {
                NativeChatTimeline.abort(this);
                throw e;
            }
        }

        TextView appendStoryBubble(LinearLayout target, String role, String content, String createdAt) {
            return appendBubbleInto(role, content, createdAt, -1, target);
        }

        void applyChatBackground() {
            Context context = this.context;
            ImageView chatBackground = this.chatBackground;
            chatBackgroundVideo.stopPlayback();
            chatBackground.setVisibility(View.VISIBLE);
            int backgroundOverride = NativeTheme.backgroundOverride(context);
            chatBackground.setBackgroundColor(backgroundOverride == 0 ? NativeTheme.current(context).background
                    : backgroundOverride);
            if (!NativeDiyChatStyle.applyBackground(context, chatBackground)) {
                chatBackground.setImageBitmap(NativeChatBackground.isEnabled(context)
                        ? NativeChatBackground.load(context) : null);
            }
        }

        void beginPrivateBurstProgress(PendingMessage message) {
            NativePrivateReplyProgress.beginBurst(this, messages, scroll, message.waiting, message.requestId);
        }

        public void bindLastMessage(JSONObject message) {
            if (message != null) {
                LinearLayout messages = this.messages;
                int childCount = messages.getChildCount();
                if (childCount > 0) {
                    bindMessageView(messages.getChildAt(childCount - 1), message);
                }
            }
        }

        TextView burstBubble(String content) {
            return appendBubble("assistant", content);
        }

        void burstFinish(long requestTime) {
            finishPendingMessage(requestTime);
        }

        void burstRemove(TextView view) {
            removeBubbleRow(view);
        }

        void burstRender() {
            renderTimeline();
        }

        public void deleteMessageFromNative(int position, JSONObject message) {
            if (message != null) {
                api.delete(new StringBuilder(NativePayloadProtection.s(""))
                        .append(personaId).append("/messages/").append(message.optInt("__conversationIndex", -1))
                        .append("?fingerprint=").append(message.optString("fingerprint", "")).toString(),
                        new NativeChatMessageDeleteCallback(this));
            }
        }

        void liveClearTransfers() {
            latestTransfers = new JSONArray();
        }

        LinearLayout liveMessages() {
            return messages;
        }

        void liveResolve() {
            resolveInitialMessageModalities();
        }

        ScrollView liveScroll() {
            return scroll;
        }

        ImageView progressAvatar() {
            return avatarView(false, 32);
        }

        public void refreshAfterMessageDelete() {
            loadMessages();
        }

        void refreshOrdinaryAttachmentsAfterStory() {
            NativeChatAttachments.refreshDraft(this);
        }

        public boolean showMessageActions(int position, JSONObject message) {
            Context context = this.context;
            new AlertDialog.Builder(context).setTitle("\u6d88\u606f\u64cd\u4f5c")
                    .setPositiveButton("\u5220\u9664\u8fd9\u6761\u6d88\u606f",
                    new NativeChatMessageDeleteClick(this, position, message)).setNegativeButton("\u53d6\u6d88", null).show();
            return true;
        }

        public boolean showMultiSelectActions(JSONObject message) {
            return NativeChatSelection.show(this, message);
        }

        void stopOrdinaryAudioForStory() {
            NativeVoiceInput voiceInput = this.voiceInput;
            if (voiceInput != null) {
                voiceInput.cancel();
            }
            voice.cancel();
            nextInputIsVoice = false;
        }

        static final class PendingMessage {
            boolean burstComposerText;
            boolean burstReceipt;
            String liveAck;
            long liveCreated;
            long liveDispatched;
            View liveOptimistic;
            View livePrevious;
            View liveReplyImage;
            boolean mergeTransferTurn;
            boolean replyFinal;
            double revealProgress;
            boolean revealScheduled;
            boolean voiceInput;
            boolean voicePlaybackStarted;
            long voiceRevealDurationMs;
            double voiceRevealStartCodePoints;
            long voiceRevealStartedAt;
            final String requestId = UUID.randomUUID().toString();
            final List<ProgressiveSegment> replySegments = new ArrayList<>();
            String replyImageUrl = "";
            final String text;
            final Uri imageUri;
            final TextView waiting;

            PendingMessage(String text, Uri imageUri, TextView waiting) {
                this.text = text;
                this.imageUri = imageUri;
                this.waiting = waiting;
                replySegments.add(new ProgressiveSegment(waiting));
            }
        }

        private static final class VoiceReplyRecord {
            long durationMs;
            boolean repeatText;
            String firstMessageKey = "";
            final List<String> coveredMessageKeys = new ArrayList<>();
            final String audioUrl;
            final String transcript;

            VoiceReplyRecord(String audioUrl, String transcript) {
                this.audioUrl = audioUrl;
                this.transcript = transcript;
            }
        }

        private static final class VoiceBurst {
            JSONObject voiceChatTurn;
            final String messageRef;
            final String firstMessageKey;
            final List<String> coveredMessageKeys;
            final String transcript;

            VoiceBurst(String messageRef, String firstMessageKey, List<String> coveredMessageKeys, String transcript) {
                this.messageRef = messageRef;
                this.firstMessageKey = firstMessageKey;
                this.coveredMessageKeys = coveredMessageKeys;
                this.transcript = transcript;
            }
        }

        static final class ProgressiveSegment {
            NativeCharacterReveal.TextState reveal;
            int visibleLength;
            String target = "";
            TextView bubble;

            ProgressiveSegment(TextView bubble) {
                this.bubble = bubble;
            }
        }

        static final class TimelineEntry {
            final JSONObject data;
            final boolean transfer;
            final String time;
            final long sortMillis;
            final int order;

            TimelineEntry(JSONObject data, boolean transfer, String time, int order) {
                this.data = data;
                this.transfer = transfer;
                this.time = time == null ? "" : time.trim();
                long value = data.optLong(transfer ? "created_at_ms" : "timestamp_ms", 0L);
                if (!transfer && value <= 0L) {
                    value = data.optLong("created_at_ms", 0L);
                }
                sortMillis = value <= 0L ? Screen.timelineMillis(this.time) : value;
                this.order = order;
            }
        }

        private static final class VoiceBubbleState {
            boolean transcriptVisible;
            final VoiceReplyRecord record;

            VoiceBubbleState(VoiceReplyRecord record) {
                this.record = record;
            }
        }
    }
}
