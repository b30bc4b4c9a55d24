package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// This file shows part of the class NativeChatView: the nested Screen, which draws the chat
// timeline, its bubbles, emoji and image rows, and the image preview dialog.
// Members used here but declared in other parts of the class:
//   private static long timelineMillis(String s)
//   private View transferCard(JSONObject object)
//   private ImageView avatarView(boolean z, int i)
//   private TextView appendBubble(String s, String s1, String s2, int i)
//   private TextView appendVoiceBubble(VoiceReplyRecord record)
//   private void bindMessageView(View view, JSONObject object)
//   public void bindLastMessage(JSONObject object)
final class NativeChatView {

    static final class Screen {

        private final Context context;
        NativeApiClient api;
        String personaId;
        boolean destroyed;
        private LinearLayout messages;
        private ScrollView scroll;
        JSONArray latestMessages;
        private JSONArray latestTransfers;
        private int replyMessageLimit;
        private Map<String, VoiceReplyRecord> voiceReplies;
        private Set<String> coveredVoiceMessageKeys;
        private Set<Integer> withheldSettlementIds;

        /**
         * One row of the merged timeline. sortMillis is the time used for ordering. order is the
         * build index, which is unique across messages and transfers.
         */
        static final class TimelineEntry {
            final JSONObject data;
            final boolean transfer;
            final String time;
            final long sortMillis;
            final int order;
            TimelineEntry(JSONObject data, boolean transfer, String time, int order) {
                this.data = data;
                this.transfer = transfer;
                // A null time becomes "" and the string is trimmed, so timelineMillis never sees
                // null.
                this.time = time == null ? "" : time.trim();
                // Messages try timestamp_ms, then created_at_ms. Transfers use only created_at_ms.
                // A value of zero or less falls back to parsing the time string.
                long millis = data.optLong(transfer ? "created_at_ms" : "timestamp_ms", 0L);
                if (!transfer && millis <= 0L) millis = data.optLong("created_at_ms", 0L);
                this.sortMillis = millis > 0L ? millis : timelineMillis(this.time);
                this.order = order;
            }
        }

        /**
         * Every exit path, including the early returns, calls NativeChatTimeline.finish and then
         * NativePhonePages.afterChatRender. A new return must do the same. The early returns at
         * the next lines happen before NativeChatTimeline.begin.
         */
        private void renderTimelineContent() {
            if (NativeChatHistoryCache.defer(this)) {
                NativeChatTimeline.finish(this);
                NativePhonePages.afterChatRender(this);
                return;
            }
            NativeChatHistoryCache.checkpoint(this);
            NativeMediaGallery.index(this);
            if (NativeChatSelection.keepRows(this)) { NativeChatTimeline.finish(this); NativePhonePages.afterChatRender(this); return; }
            NativeChatSelection.beforeRender(this);
            if (NativeChatSelection.isSelecting(this)) { NativeChatTimeline.finish(this); NativePhonePages.afterChatRender(this); return; }
            ChatReadingPosition.beforeTimeline(this);
            NativeChatTimeline.begin(this);
            // The empty hint is shown only when no live work is running and both the message and
            // transfer arrays are empty.
            if (!NativeChatLive.busy(this) && latestMessages.length() == 0 && latestTransfers.length() == 0) {
                View emptyHint = NativeUi.loading(context, "开始对话吧");
                NativePrivateReplyProgress.markEmptyHint(emptyHint);
                messages.addView(emptyHint);
                NativeChatTimeline.finish(this);
                NativePhonePages.afterChatRender(this);
                return;
            }
            List<TimelineEntry> timeline = new ArrayList<>();
            int order = 0;
            JSONArray timelineMessages = NativeChatLive.timelineRows(this,
                    NativeChatHistoryCache.window(this, visibleTimelineMessages(latestMessages, replyMessageLimit)));
            for (int i = 0; i < timelineMessages.length(); i++) {
                JSONObject data = timelineMessages.optJSONObject(i);
                if (data != null) timeline.add(new TimelineEntry(data, false,
                        data.optString("timestamp", data.optString("created_at", "")), order++));
            }
            // Only the first 30 transfers are considered. Each one can add two entries: the
            // transfer itself and its result row.
            for (int i = 0, limit = Math.min(30, latestTransfers.length()); i < limit; i++) {
                JSONObject transfer = latestTransfers.optJSONObject(i);
                if (transfer == null) continue;
                timeline.add(new TimelineEntry(transfer, true, transfer.optString("created_at", ""), order++));
                String status = transfer.optString("status", "");
                // A transfer without an id gets settlement id 0. A 0 in withheldSettlementIds
                // would therefore suppress result rows for all such transfers.
                int settlementId = transfer.optInt("id", 0);
                // A settled transfer also gets a result row at its claim time
                if (("claimed".equals(status) || "returned".equals(status))
                        && !withheldSettlementIds.contains(settlementId)) try {
                    // The result row works on a copy made through toString(), so its changed times
                    // and flag do not alter the object held by the transfer's own entry.
                    JSONObject claimed = new JSONObject(transfer.toString());
                    claimed.put("_transfer_result", true);
                    // The claim time falls back to the creation time. A result row with no
                    // claimed_at_ms sorts at the same millisecond as its transfer.
                    claimed.put("created_at_ms", transfer.optLong("claimed_at_ms",
                            transfer.optLong("created_at_ms", 0L)));
                    claimed.put("created_at", transfer.optString("claimed_at",
                            transfer.optString("created_at", "")));
                    timeline.add(new TimelineEntry(claimed, true,
                            claimed.optString("created_at", ""), order++));
                } catch (Exception ignored) {}
            }
            StableChatRows.insertTransfers(timeline);
            // previousTime moves only when a divider is actually added, so each divider is
            // measured against the last divider, not the last message.
            long previousTime = 0L;
            for (TimelineEntry item : timeline) {
                // Each entry is closed before the next one starts. The final entry is closed once
                // more after the loop.
                NativeChatTimeline.closeEntry(this);
                long current = item.sortMillis;
                View timeDivider = NativeChatDecor.createTimeDivider(context, current, previousTime);
                if (timeDivider != null) {
                    messages.addView(timeDivider);
                    previousTime = current;
                }
                JSONObject data = item.data;
                boolean transfer = item.transfer;
                // When the timeline hook claims an entry, nothing is rendered for it and
                // bindLastMessage is skipped.
                if (NativeChatTimeline.entry(this, data, transfer)) continue;
                if (transfer) {
                    messages.addView(transferCard(data));
                    continue;
                } else if (NativeAiChatFiles.render(this, data,
                        "user".equals(data.optString("role")) ? "user" : "assistant")
                        || NativeChatVideo.render(this, data,
                        "user".equals(data.optString("role")) ? "user" : "assistant")) {
                    bindLastMessage(data);
                    continue;
                } else {
                    String role = "user".equals(data.optString("role")) ? "user" : "assistant";
                    String emojiUrl = NativeMessageUtils.firstEmojiUrl(data);
                    // A message with an emoji renders only the emoji. Its text, images and audio
                    // are not shown.
                    if (!emojiUrl.isEmpty()) {
                        appendEmoji(role, emojiUrl);
                        bindLastMessage(data);
                        continue;
                    }
                    // History images are appended before the audio and empty-text checks, so an
                    // image-only message still produces rows.
                    NativeChatAttachments.appendHistoryImages(this, role, data, personaId);
                    String text = NativeMessageUtils.messageText(data);
                    String source = NativeMessageUtils.sourceLabel(data);
                    String audio = NativeMessageUtils.firstAudioUrl(data, personaId);
                    if (!audio.isEmpty()) {
                        String transcript = NativeMessageUtils.firstAudioTranscript(data);
                        TextView voice = appendBubble(role, "");
                        NativeVoiceMessages.bindHistory(voice, api, data);
                        bindLastMessage(data);
                        continue;
                    }
                    // Empty text ends the entry without bindLastMessage.
                    if (text.isEmpty()) continue;
                    String messageKey = stableMessageKey(data);
                    VoiceReplyRecord voiceReply = voiceReplies.get(messageKey);
                    // A message that starts a voice reply shows the voice bubble, preceded by a
                    // text bubble only when repeatText is set. Messages in coveredVoiceMessageKeys
                    // produce no row of their own.
                    if (voiceReply != null) {
                        if (voiceReply.repeatText) {
                            TextView repeated = appendBubble(role, text, source);
                            NativePrivateReplyProgress.annotateBubble(this, repeated, data);
                        }
                        appendVoiceBubble(voiceReply);
                        continue;
                    } else if (coveredVoiceMessageKeys.contains(messageKey)) {
                        continue;
                    } else {
                        TextView bubble = appendBubble(role, text, source);
                        NativePrivateReplyProgress.annotateBubble(this, bubble, data);
                        bindMessageView(bubble, data);
                    }
                }
                bindLastMessage(data);
            }
            NativeChatTimeline.closeEntry(this);
            // Posting defers the scroll until after layout, when the content child has its real
            // height. ChatReadingPosition.hold is checked when the post runs, not when it is
            // queued.
            if (!NativeChatLive.skipTailFollow(this)) scroll.post(() -> {
                if (ChatReadingPosition.hold(this)) return;
                View child = scroll.getChildAt(0);
                if (child != null) scroll.scrollTo(0, child.getHeight());
            });
            NativeChatTimeline.finish(this);
            NativePhonePages.afterChatRender(this);
        }

        private static long timelineSortMillis(TimelineEntry entry) {
            return entry.sortMillis;
        }

        private static int timelineOrder(TimelineEntry entry) {
            return entry.order;
        }

        /**
         * Rows are kept in source order. Null rows and repeats of an earlier stableMessageKey are
         * dropped, and the first occurrence wins.
         */
        private static JSONArray visibleTimelineMessages(JSONArray source, int replyMessageLimit) {
            JSONArray output = new JSONArray();
            if (source == null) return output;
            Set<String> seen = new HashSet<>();
            int limit = Math.max(Integer.MAX_VALUE, Math.max(1, replyMessageLimit));
            int assistantRun = 0;
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null || !seen.add(stableMessageKey(item))) continue;
                // The assistant run counter resets on a user row or on a row flagged
                // hidden_user_turn_boundary.
                if ("user".equals(item.optString("role"))) assistantRun = 0;
                else {
                    if (item.optBoolean("hidden_user_turn_boundary", false)) assistantRun = 0;
                    if (++assistantRun > limit) continue;
                }
                output.put(item);
            }
            return output;
        }

        /**
         * An "id", or else a "message_id", gives "id:<value>". Otherwise the fields are joined
         * with U+001F so neighbouring values cannot run together. Example: role "user", content
         * "hi", no id or time gives "user␟<canonical>␟␟␟hi␟0".
         */
        private static String stableMessageKey(JSONObject item) {
            String id = item.optString("id", "").trim();
            if (id.isEmpty()) id = item.optString("message_id", "").trim();
            if (!id.isEmpty()) return "id:" + id;
            String time = item.optString("timestamp", "").trim();
            if (time.isEmpty()) time = item.optString("created_at", "").trim();
            // With no timestamp text at all, the time part becomes "0" (or the numeric
            // timestamp_ms).
            if (time.isEmpty()) time = String.valueOf(item.optLong("timestamp_ms", 0L));
            Object content = item.opt("content");
            return item.optString("role", "") + '\u001F' + NativeMessageUtils.canonicalSource(item) + '\u001F'
                    + item.optString("source", "") + '\u001F' + item.optString("type", "") + '\u001F'
                    + String.valueOf(content == null ? "" : content) + '\u001F' + time;
        }

        private void appendEmoji(String role, String url) {
            final boolean user = "user".equals(role);
            LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(user ? Gravity.END : Gravity.START);
            ImageView avatarView = avatarView(user, 32); LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(NativeUi.dp(context,32), NativeUi.dp(context,32)); avatarParams.gravity = Gravity.TOP;
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setAdjustViewBounds(true);
            view.setContentDescription("表情包");
            view.setBackground(NativeUi.round(0, NativeUi.dp(context, 8), 1, NativeUi.BORDER));
            int emojiSize = NativeUi.dp(context, 116);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(emojiSize, emojiSize);
            if (user) { params.rightMargin = NativeUi.dp(context,8); row.addView(view, params); row.addView(avatarView, avatarParams); }
            else { params.leftMargin = NativeUi.dp(context,8); row.addView(avatarView, avatarParams); row.addView(view, params); }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.leftMargin = NativeUi.dp(context, 10);
            rowParams.rightMargin = NativeUi.dp(context, 10);
            rowParams.topMargin = NativeUi.dp(context, 7);
            // The row is added before the bitmap arrives, so it holds its place in the timeline
            // while loading.
            messages.addView(row, rowParams);
            api.loadBitmap(url, b -> {
                if (destroyed) return;
                if (b == null || b.isRecycled()) {
                    // The row is removed only if it is still a child of messages. A re-render may
                    // already have cleared it.
                    if (row.getParent() == messages) messages.removeView(row);
                    return;
                }
                view.setImageBitmap(b);
                // The border background is cleared once the image is shown.
                view.setBackgroundColor(0);
            });
        }

        private void appendImage(String role, String url, String previewUrl) {
            final boolean user = "user".equals(role);
            Context imageContext = context;
            LinearLayout row = new LinearLayout(imageContext); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(user ? Gravity.END : Gravity.START);
            ImageView imageAvatarView = avatarView(user, 32); LinearLayout.LayoutParams imageAvatar = new LinearLayout.LayoutParams(NativeUi.dp(this.context,32), NativeUi.dp(this.context,32)); imageAvatar.gravity = Gravity.TOP;
            Context imageViewContext = this.context;
            ImageView view = new ImageView(imageViewContext);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setAdjustViewBounds(true);
            view.setContentDescription("聊天图片，点击查看大图");
            view.setBackground(NativeUi.round(Color.argb(72,255,255,255), NativeUi.dp(this.context,8), 1, NativeUi.BORDER));
            int maxImageSize = Math.min(NativeUi.dp(this.context,238), Math.round(this.context.getResources().getDisplayMetrics().widthPixels * 0.62f));
            NativeChatDecor.styleChatImage(this.context, view);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (user) { params.rightMargin = NativeUi.dp(this.context,8); row.addView(view, params); row.addView(imageAvatarView, imageAvatar); }
            else { params.leftMargin = NativeUi.dp(this.context,8); row.addView(imageAvatarView, imageAvatar); row.addView(view, params); }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.leftMargin = NativeUi.dp(this.context, 10);
            rowParams.rightMargin = NativeUi.dp(this.context, 10);
            rowParams.topMargin = NativeUi.dp(this.context, 7);
            messages.addView(row, rowParams);
            NativeMediaGallery.bindImage(this, view, url, previewUrl);
        }

        /**
         * A usable preloaded bitmap wins and no request is made. An empty url, or one equal to
         * alternateUrl, removes the row instead of loading.
         */
        private void loadImageOnto(String url, String alternateUrl, LinearLayout row,
                                   ImageView view, Bitmap preloaded) {
            if (destroyed) return;
            if (preloaded != null && !preloaded.isRecycled()) {
                NativeLoadingFeedback.bitmap(view, preloaded);
                NativeUi.clickable(view, () -> showImagePreview(preloaded));
                return;
            }
            String source = url == null ? "" : url.trim();
            if (source.isEmpty() || source.equals(alternateUrl)) {
                if (row.getParent() == messages) messages.removeView(row);
                return;
            }
            api.loadBitmap(source, bitmap -> {
                // A callback that arrives after destroy does nothing.
                if (destroyed) return;
                if (bitmap == null || bitmap.isRecycled()) {
                    if (row.getParent() == messages) messages.removeView(row);
                    return;
                }
                NativeLoadingFeedback.bitmap(view, bitmap);
                NativeUi.clickable(view, () -> showImagePreview(bitmap));
            });
        }

        private void showImagePreview(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) return;
            Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
            FrameLayout layout = new FrameLayout(context);
            layout.setBackgroundColor(Color.argb(245, 4, 5, 10));
            ImageView view = new ImageView(context);
            view.setImageBitmap(bitmap);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setContentDescription("图片大图，点击关闭");
            // -1 is MATCH_PARENT, so the image fills the dialog.
            layout.addView(view, new FrameLayout.LayoutParams(-1, -1));

            TextView close = NativeUi.button(context, "×", 48);
            close.setTextSize(30);
            close.setBackground(NativeUi.ripple(context, Color.argb(130, 0, 0, 0), 24));
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(NativeUi.dp(context,48), NativeUi.dp(context,48), Gravity.TOP | Gravity.END);
            closeParams.topMargin = NativeUi.dp(context, 18);
            closeParams.rightMargin = NativeUi.dp(context, 16);
            layout.addView(close, closeParams);
            NativeUi.clickable(close, dialog::dismiss);
            // Tapping either the image or the close button dismisses the preview.
            NativeUi.clickable(view, dialog::dismiss);

            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            dialog.show();
            // The full-screen layout is set again after show(), so it holds once the window is
            // attached and its theme size applied.
            if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        private TextView appendBubble(String role, String text) {
            return appendBubble(role, text, "");
        }

        private TextView appendBubble(String role, String text, String source) {
            return appendBubble(role, text, source, -1);
        }

        /**
         * The new bubble goes directly after the anchor's row. If the anchor is not under
         * messages, index -1 is passed, the same value the plain overloads use.
         */
        private TextView appendBubbleAfter(TextView anchor, String role, String text) {
            View row = bubbleRow(anchor);
            int index = row == null ? -1 : messages.indexOfChild(row);
            return appendBubble(role, text, "", index >= 0 ? index + 1 : -1);
        }

        /**
         * Walks up to the ancestor that is a direct child of messages. Returns null for a null
         * bubble, or one detached from messages.
         */
        private View bubbleRow(TextView bubble) {
            if (bubble == null) return null;
            View current = bubble;
            while (current.getParent() instanceof View && current.getParent() != messages) {
                current = (View) current.getParent();
            }
            return current.getParent() == messages ? current : null;
        }

        /**
         * Voice reply state per message key. coveredMessageKeys lists the text messages that the
         * voice bubble stands in for.
         */
        private static final class VoiceReplyRecord {

            final String audioUrl;
            final String transcript;

            long durationMs;
            boolean repeatText;
            String firstMessageKey = "";
            final List<String> coveredMessageKeys = new ArrayList<>();

            VoiceReplyRecord(String audioUrl, String transcript) {
                this.audioUrl = audioUrl;
                this.transcript = transcript;
            }
        }
    }
}
