package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChatView {

    static final class Screen {
        private final Context context;
        NativeApiClient api;
        String personaId;
        private final String personaName;
        boolean destroyed;
        JSONArray latestMessages;
        private JSONArray latestTransfers;
        Deque<PendingMessage> outgoingMessages;
        PendingMessage activeMessage;
        long pollGeneration;
        private Bitmap userAvatar;
        private Bitmap personaAvatar;

        private void refreshMessagesSnapshot() {
            if (destroyed || activeMessage != null || !outgoingMessages.isEmpty()) return;
            long startedGeneration = pollGeneration;
            String path = NativePayloadProtection.s("") + personaId + "/messages?rounds=100&t=" + System.currentTimeMillis();
            NativeChatLive.getHistory(this, api, path, response -> applyMessagesSnapshot(startedGeneration, response));
        }

        private void refreshTimelineWhenIdle() {
            if (destroyed || activeMessage != null || !outgoingMessages.isEmpty()) return;
            if (latestMessages.length() == 0 && latestTransfers.length() == 0) return;
            renderTimeline();
        }

        private void showTransferReceiptDialog(JSONObject transfer) {
            boolean userToPersona = "user_to_persona".equals(transfer.optString("direction", ""));
            String status = transfer.optString("status", "");
            boolean pending = "pending".equals(status);
            boolean returned = "returned".equals(status);
            boolean claimed = "claimed".equals(status);
            Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackground(NativeUi.screenBackground(context));
            root.addView(NativeUi.detailHeader(context, "\u8f6c\u8d26\u8be6\u60c5", dialog::dismiss));

            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setGravity(Gravity.CENTER_HORIZONTAL);
            body.setPadding(NativeUi.dp(context, 24), NativeUi.dp(context, 28),
                    NativeUi.dp(context, 24), NativeUi.dp(context, 20));

            String icon = returned ? "\u21a9" : claimed ? "\u2713" : "\u25f7";
            int badgeColor = returned ? NativeUi.MUTED : claimed ? Color.rgb(7, 193, 96) : Color.rgb(18, 168, 244);
            TextView badge = NativeUi.text(context, icon, 36, badgeColor, false);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(NativeUi.round(Color.TRANSPARENT, NativeUi.dp(context, 38), 4, badgeColor));
            body.addView(badge, new LinearLayout.LayoutParams(NativeUi.dp(context, 76), NativeUi.dp(context, 76)));

            String titleText = userToPersona ? pending ? "\u7b49\u5f85\u5bf9\u65b9\u6536\u6b3e" : returned ? "\u5df2\u88ab\u9000\u8fd8" : "\u5df2\u88ab\u63a5\u6536"
                    : pending ? "\u5f85\u4f60\u6536\u6b3e" : returned ? "\u5df2\u9000\u8fd8" : "\u5df2\u6536\u6b3e";
            TextView title = NativeUi.text(context, titleText, 18, NativeUi.MUTED, false);
            title.setPadding(0, NativeUi.dp(context, 24), 0, 0);
            body.addView(title);

            TextView amount = NativeUi.text(context, "¥" + transfer.optString("amount", "0"), 48,
                    NativeUi.TEXT, false);
            amount.setPadding(0, NativeUi.dp(context, 12), 0, NativeUi.dp(context, 24));
            body.addView(amount);

            LinearLayout receipt = NativeUi.card(context);
            receipt.setOrientation(LinearLayout.HORIZONTAL);
            receipt.setGravity(Gravity.CENTER_VERTICAL);
            receipt.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 15),
                    NativeUi.dp(context, 16), NativeUi.dp(context, 15));
            TextView yuan = NativeUi.text(context, "\u00a5", 18,
                    Color.rgb(41, 32, 11), true);
            yuan.setGravity(Gravity.CENTER);
            yuan.setBackground(NativeUi.round(Color.rgb(240, 189, 0
            ), NativeUi.dp(context, 20), 0, Color.TRANSPARENT));
            receipt.addView(yuan, new LinearLayout.LayoutParams(NativeUi.dp(context, 40), NativeUi.dp(context, 40)));

            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(NativeUi.dp(context, 12), 0, 0, 0);
            labels.addView(NativeUi.text(context, "\u804a\u5929\u4f59\u989d", 16, NativeUi.TEXT, true));
            labels.addView(NativeUi.text(context, userToPersona ? "\u8f6c\u8d26\u7ed9" + personaName : personaName + "\u7ed9\u4f60\u8f6c\u8d26", 12, NativeUi.MUTED, false));
            receipt.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            receipt.addView(NativeUi.text(context, "\u2713", 24, Color.rgb(7, 193, 96), true));
            body.addView(receipt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            String remark = transfer.optString("remark", "").trim();
            if (!remark.isEmpty()) {
                TextView remarkLabel = NativeUi.text(context, "\u8f6c\u8d26\u5907\u6ce8\u3000" + remark, 13,
                        NativeUi.MUTED, false);
                remarkLabel.setPadding(0, NativeUi.dp(context, 20), 0, 0);
                body.addView(remarkLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            String timeText = "\u53d1\u8d77\u65f6\u95f4\u3000" + formatTransferTime(transfer, "created_at", "created_at_ms");
            TextView time = NativeUi.text(context, timeText, 13, NativeUi.MUTED, false);
            time.setPadding(0, NativeUi.dp(context, 16), 0, 0);
            body.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            String claimedAtText = transfer.optString("claimed_at", "");
            if ((claimed || returned) && !claimedAtText.isEmpty()) {
                String settledText = (claimed ? "\u6536\u6b3e\u65f6\u95f4\u3000" : "\u9000\u56de\u65f6\u95f4\u3000") + formatTransferTime(transfer, "claimed_at", "claimed_at_ms");
                TextView claimTime = NativeUi.text(context, settledText, 13, NativeUi.MUTED, false);
                claimTime.setPadding(0, NativeUi.dp(context, 8), 0, 0);
                body.addView(claimTime, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            LinearLayout bottom = new LinearLayout(context);
            bottom.setOrientation(LinearLayout.VERTICAL);
            bottom.setPadding(NativeUi.dp(context, 24), NativeUi.dp(context, 12),
                    NativeUi.dp(context, 24), NativeUi.dp(context, 28));
            if (!userToPersona && pending) {
                TextView claim = NativeUi.button(context, "\u6536\u6b3e", 120);
                claim.setTextSize(17);
                claim.setBackground(NativeUi.glassRipple(context, Color.rgb(7, 193, 96), 8));
                NativeUi.clickable(claim, () -> api.post(NativePayloadProtection.s("") + transfer.optInt("id") + "/claim",
                    new JSONObject(), response -> {
                    if (!response.isSuccessful()) { Toast.makeText(context, response.message("\u6536\u6b3e\u5931\u8d25"), Toast.LENGTH_SHORT).show(); return; }
                    dialog.dismiss();
                    Toast.makeText(context, "\u5df2\u6536\u6b3e " + transfer.optString("amount") + " \u804a\u5929\u4f59\u989d", Toast.LENGTH_SHORT).show();
                    String reply = response.data.optString("reply_prompt", "").trim();
                    String feedback = response.data.optString("feedback", "").trim();
                    if (!reply.isEmpty()) queueTransferReaction(reply); else if (!feedback.isEmpty()) appendBubble("assistant", feedback);
                    loadTransfers();
                }));
                bottom.addView(claim, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 52)));
                TextView refund = NativeUi.button(context, "\u9000\u8fd8", 55);
                refund.setTextColor(NativeUi.MUTED);
                refund.setBackgroundColor(Color.TRANSPARENT);
                NativeUi.clickable(refund, () -> new android.app.AlertDialog.Builder(context)
                        .setMessage("\u9000\u8fd8" + personaName + "\u7684\u8f6c\u8d26\uff1f\u9000\u8fd8\u540e\u4e0d\u80fd\u518d\u9886\u53d6\u3002")
                        .setNegativeButton("\u6682\u4e0d\u9000\u8fd8", null)
                        .setPositiveButton("\u9000\u8fd8", (confirmDialog, which) ->
                                api.post(NativePayloadProtection.s("") + transfer.optInt("id") + "/return",
                                    new JSONObject(), response -> {
                                    if (!response.isSuccessful()) { Toast.makeText(context, response.message("\u9000\u8fd8\u5931\u8d25"), Toast.LENGTH_SHORT).show(); return; }
                                    dialog.dismiss();
                                    Toast.makeText(context, "\u5df2\u9000\u8fd8\u7ed9" + personaName, Toast.LENGTH_SHORT).show();
                                    String reply = response.data.optString("reply_prompt", "").trim();
                                    String feedback = response.data.optString("feedback", "").trim();
                                    if (!reply.isEmpty()) queueTransferReaction(reply); else if (!feedback.isEmpty()) appendBubble("assistant", feedback);
                                    loadTransfers();
                                })).show());
                bottom.addView(refund, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 48)));
            } else {
                TextView back = NativeUi.button(context, "\u8fd4\u56de\u804a\u5929", 80);
                back.setBackground(NativeUi.glassRipple(context, NativeUi.PANEL_STRONG, 8));
                NativeUi.clickable(back, dialog::dismiss);
                bottom.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 50)));
            }
            root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            dialog.setContentView(root);
            dialog.setOnShowListener(item -> {
                android.view.Window window = dialog.getWindow();
                if (window == null) return;
                window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(NativeUi.BACKGROUND));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            });
            dialog.show();
        }

        private View transferCard(JSONObject t) {
            boolean isUserTransfer = "user_to_persona".equals(t.optString("direction", ""));
            String status = t.optString("status", "");
            boolean pending = "pending".equals(status);
            boolean returned = "returned".equals(status);
            // _transfer_result: this card is a claim/refund settlement message
            boolean isResult = t.optBoolean("_transfer_result", false);
            // For request cards: sent bubble for user transfers, received for persona's
            boolean sent = isResult ? !isUserTransfer : isUserTransfer;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(sent ? Gravity.END : Gravity.START);
            
            ImageView sendAvatar = avatarView(sent, 36);
            LinearLayout.LayoutParams avParams = new LinearLayout.LayoutParams(NativeUi.dp(context, 36), NativeUi.dp(context, 36));
            avParams.gravity = Gravity.TOP;
            if (sent) avParams.leftMargin = NativeUi.dp(context, 7); else avParams.rightMargin = NativeUi.dp(context, 7);

            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(NativeUi.dp(context, 13), NativeUi.dp(context, 12),
                    NativeUi.dp(context, 13), NativeUi.dp(context, 10));
            int bubbleColor = isResult ? Color.rgb(185, 117, 47) : Color.rgb(217, 130, 43);
            card.setBackground(NativeUi.round(bubbleColor, NativeUi.dp(context, 7),
                    isResult ? NativeUi.dp(context, 1) : 0, isResult ? Color.argb(170, 255, 232, 202) : Color.TRANSPARENT));

            LinearLayout top = new LinearLayout(context);
            top.setGravity(Gravity.CENTER_VERTICAL);
            String status2 = isResult ? (returned ? "\u21a9" : "\u2713") : "\u25f7";
            TextView badge = NativeUi.text(context, status2, 23, Color.argb(220, 255, 255, 255), false);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(NativeUi.round(Color.TRANSPARENT, NativeUi.dp(context, 23), 3, Color.argb(160, 255, 255, 255)));
            top.addView(badge, new LinearLayout.LayoutParams(NativeUi.dp(context, 46), NativeUi.dp(context, 46)));

            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(NativeUi.dp(context, 10), 0, 0, 0);
            String amount = t.optString("amount", "0");
            String title;
            if (isResult) {
                String subject = isUserTransfer ? personaName : "\u4f60";
                title = returned ? subject + "\u5df2\u9000\u56de " + amount + " \u804a\u5929\u4f59\u989d" : subject + "\u5df2\u9886\u53d6 " + amount + " \u804a\u5929\u4f59\u989d";
            } else {
                title = isUserTransfer ? "\u4f60\u7ed9" + personaName + "\u8f6c\u8d26 " + amount + " \u804a\u5929\u4f59\u989d" : personaName + "\u7ed9\u4f60\u8f6c\u8d26 " + amount + " \u804a\u5929\u4f59\u989d";
            }
            labels.addView(NativeUi.text(context, title, 14, Color.WHITE, true));
            String subtitle2 = isResult ? returned ? "\u5df2\u9000\u56de" : "\u5df2\u9886\u53d6" : (isUserTransfer || !pending ? "\u8f6c\u8d26\u5df2\u53d1\u51fa" : "\u5f85\u4f60\u6536\u6b3e");
            labels.addView(NativeUi.text(context, subtitle2, 12, Color.argb(220, 255, 255, 255), false));
            String remark = t.optString("remark", "").trim();
            if (!remark.isEmpty()) labels.addView(NativeUi.text(context, "\u5907\u6ce8\uff1a" + remark, 11, Color.argb(190, 255, 255, 255), false));
            // Show settlement time for result cards
            if (isResult && !t.optString("claimed_at", "").isEmpty()) {
                labels.addView(NativeUi.text(context, formatTransferSettlementTime(t), 10, Color.argb(175, 255, 255, 255), false));
            }
            top.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            NativeUi.clickable(card, () -> showTransferReceiptDialog(t));
            int maxWidth = Math.min(NativeUi.dp(context, 236),
                    Math.max(NativeUi.dp(context, 168), context.getResources().getDisplayMetrics().widthPixels - NativeUi.dp(context, 116)));
            if (sent) {
                row.addView(card, new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.addView(sendAvatar, avParams);
            } else {
                row.addView(sendAvatar, avParams);
                row.addView(card, new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = NativeUi.dp(context, 10);
            params.rightMargin = NativeUi.dp(context, 10);
            params.topMargin = NativeUi.dp(context, 5);
            row.setLayoutParams(params);
            NativeChatLocalArchive.bindTransfer(this, t, row);
            return row;
        }

        private String formatTransferSettlementTime(JSONObject transfer) {
            return formatTransferTime(transfer, "claimed_at", "claimed_at_ms");
        }

        private String formatTransferTime(JSONObject transfer, String isoKey, String millisKey) {
            long value = transfer.optLong(millisKey, 0L);
            if (value <= 0L) value = timelineMillis(transfer.optString(isoKey, ""));
            if (value > 0L && value != Long.MAX_VALUE) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                return formatter.format(new Date(value));
            }
            String raw = transfer.optString(isoKey, "");
            if (raw.isEmpty()) return "--";
            return raw.replace('T', ' ').replaceAll("(?:Z|[+-]\\d\\d:?\\d\\d)$", "");
        }

        private ImageView avatarView(boolean user, int size) {
            ImageView avatar = new ImageView(context);
            // Use cached bitmap if available, else placeholder
            Bitmap cached = user ? userAvatar : personaAvatar;
            if (cached != null && !cached.isRecycled()) {
                avatar.setImageBitmap(cached);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                avatar.setImageDrawable(NativeUi.circlePlaceholder(context,
                        user ? "\u6211" : personaName,
                        user ? Color.rgb(73, 157, 177) : Color.rgb(132, 64, 130)));
            }
            avatar.setContentDescription(user ? "\u6211\u7684\u5934\u50cf" : personaName + "\u5934\u50cf");
            NativeChatDecor.styleAvatar(context, avatar);
            if (!user) NativePhonePages.bindPersona(avatar, context, api, personaId);
            avatar.setClipToOutline(true);
            NativeChatAvatarCache.bind(this, avatar, user);
            return avatar;
        }

        private void render(JSONArray next) {
            // Skip rebuild if history unchanged
            if (NativeMediaGallery.unchanged(this, next)) return;
            latestMessages = next == null ? new JSONArray() : next;
            renderTimeline();
        }
    }

}
