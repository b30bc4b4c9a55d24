package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

final class NativeChatView {
    interface Actions {
        void openCamera();

        void openGallery();

        void openPersonaSettings(String personaId);

        void openVoiceCall(String personaId, String personaName);

        void closeChat();
    }

    static final class Screen {
        private final Context context;
        private final String personaName;
        NativeApiClient api;
        String personaId;
        boolean destroyed;
        Deque<PendingMessage> outgoingMessages;
        PendingMessage activeMessage;
        private boolean wechatLinked;

        static final class PendingMessage {
            final String requestId = UUID.randomUUID().toString();
            final String text;
            final Uri imageUri;
            final TextView waiting;
            final List<ProgressiveSegment> replySegments = new ArrayList<>();
            String replyImageUrl = "";
            boolean replyFinal;
            boolean revealScheduled;
            double revealProgress;
            boolean burstReceipt;
            boolean burstComposerText;
            View liveOptimistic;
            View liveReplyImage;
            View livePrevious;
            String liveAck;
            long liveDispatched;
            long liveCreated;
            long voiceRevealStartedAt;
            double voiceRevealStartCodePoints;
            long voiceRevealDurationMs;
            boolean voicePlaybackStarted;
            boolean voiceInput;
            boolean mergeTransferTurn;

            PendingMessage(String text, Uri imageUri, TextView waiting) {
                this.text = text;
                this.imageUri = imageUri;
                this.waiting = waiting;
                replySegments.add(new ProgressiveSegment(waiting));
            }
        }

        void showTransferDialog() {
            Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackground(NativeUi.screenBackground(context));

            LinearLayout header = NativeUi.detailHeader(context, "转账", () -> dialog.dismiss());
            header.addView(new TextView(context), new LinearLayout.LayoutParams(NativeUi.dp(context, 46), NativeUi.dp(context, 42)));
            root.addView(header);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(NativeUi.dp(context, 18), NativeUi.dp(context, 10), NativeUi.dp(context, 18), NativeUi.dp(context, 20));

            LinearLayout target = NativeUi.card(context);
            target.setGravity(Gravity.CENTER_HORIZONTAL);
            target.setPadding(NativeUi.dp(context, 18), NativeUi.dp(context, 20), NativeUi.dp(context, 18), NativeUi.dp(context, 18));
            target.addView(avatarView(false, 66), new LinearLayout.LayoutParams(NativeUi.dp(context, 66), NativeUi.dp(context, 66)));
            TextView targetName = NativeUi.text(context, "转账给 " + personaName, 19, NativeUi.TEXT, true);
            targetName.setPadding(0, NativeUi.dp(context, 11), 0, 0);
            target.addView(targetName);
            TextView balance = NativeUi.text(context, "可用聊天余额读取中…", 12, NativeUi.MUTED, false);
            balance.setPadding(0, NativeUi.dp(context, 5), 0, 0);
            target.addView(balance);
            content.addView(target, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout amountCard = NativeUi.card(context);
            amountCard.setPadding(NativeUi.dp(context, 18), NativeUi.dp(context, 18), NativeUi.dp(context, 18), NativeUi.dp(context, 18));
            TextView amountLabel = NativeUi.text(context, "转账金额", 14, NativeUi.TEXT, true);
            amountCard.addView(amountLabel);
            LinearLayout amountInputRow = new LinearLayout(context);
            amountInputRow.setGravity(Gravity.CENTER_VERTICAL);
            amountInputRow.setPadding(0, NativeUi.dp(context, 10), 0, 0);
            amountInputRow.addView(NativeUi.text(context, "¥", 35, NativeUi.TEXT, true));
            EditText amount = new EditText(context);
            amount.setHint("0.00");
            amount.setHintTextColor(NativeUi.MUTED);
            amount.setTextColor(NativeUi.TEXT);
            amount.setTextSize(35);
            amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Reject edits that would leave more than two decimal places
            amount.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
                return result.matches("\\d*(?:\\.\\d{0,2})?") ? null : "";
            }, new InputFilter.LengthFilter(12)});
            amount.setSingleLine(true);
            amount.setBackgroundColor(Color.TRANSPARENT);
            amount.setPadding(NativeUi.dp(context, 10), 0, 0, 0);
            amountInputRow.addView(amount, new LinearLayout.LayoutParams(0, NativeUi.dp(context, 62), 1));
            amountCard.addView(amountInputRow);
            View split = new View(context);
            split.setBackgroundColor(Color.argb(80, 255, 255, 255));
            amountCard.addView(split, new LinearLayout.LayoutParams(-1, NativeUi.dp(context, 1)));
            TextView amountHint = NativeUi.text(context, "最低 0.01 · 使用聊天余额", 12, NativeUi.MUTED, false);
            amountHint.setPadding(0, NativeUi.dp(context, 10), 0, 0);
            amountCard.addView(amountHint);
            LinearLayout.LayoutParams amountCardParams = new LinearLayout.LayoutParams(-1, -2);
            amountCardParams.topMargin = NativeUi.dp(context, 14);
            content.addView(amountCard, amountCardParams);

            LinearLayout messageCard = NativeUi.card(context);
            messageCard.setPadding(NativeUi.dp(context, 18), NativeUi.dp(context, 14), NativeUi.dp(context, 18), NativeUi.dp(context, 12));
            TextView messageLabel = NativeUi.text(context, "", 14, NativeUi.TEXT, true);
            messageCard.addView(messageLabel);
            EditText message = new EditText(context);
            message.setHint("例如：给你买奶茶");
            message.setHintTextColor(NativeUi.MUTED);
            message.setTextColor(NativeUi.TEXT);
            message.setTextSize(14);
            message.setSingleLine(true);
            message.setMaxLines(1);
            message.setMaxEms(20);
            message.setBackground(NativeUi.round(Color.argb(35, 255, 255, 255), NativeUi.dp(context, 9), 1, NativeUi.BORDER));
            message.setPadding(NativeUi.dp(context, 12), 0, NativeUi.dp(context, 12), 0);
            LinearLayout.LayoutParams messageInputParams = new LinearLayout.LayoutParams(-1, NativeUi.dp(context, 46));
            messageInputParams.topMargin = NativeUi.dp(context, 8);
            messageCard.addView(message, messageInputParams);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-1, -2);
            messageParams.topMargin = NativeUi.dp(context, 12);
            content.addView(messageCard, messageParams);

            TextView confirm = NativeUi.button(context, "确认转账", 120);
            confirm.setTextSize(16);
            confirm.setBackground(NativeUi.glassRipple(context, NativeUi.ACCENT, 12));
            NativeUi.clickable(confirm, () -> {
                String text = amount.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(context, "请输入转账金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    if (new BigDecimal(text).compareTo(new BigDecimal("0.01")) < 0) {
                        Toast.makeText(context, "最低转账金额为 0.01 聊天余额", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(context, "请输入正确的转账金额，最多两位小数", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (message.getText().toString().trim().isEmpty()) {
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                    message.requestFocus();
                    return;
                }
                dialog.dismiss();
                transfer(text, message.getText().toString().trim());
            });
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-1, NativeUi.dp(context, 52));
            confirmParams.topMargin = NativeUi.dp(context, 18);
            content.addView(confirm, confirmParams);

            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            amount.setOnFocusChangeListener((v, focused) -> {
                if (focused) scroll.postDelayed(() -> scroll.smoothScrollTo(0, Math.max(0, amountCard.getTop() - NativeUi.dp(context, 8))), 160);
            });
            message.setOnFocusChangeListener((v, focused) -> {
                if (focused) scroll.postDelayed(() -> scroll.smoothScrollTo(0, Math.max(0, messageCard.getBottom() - scroll.getHeight())), 180);
            });

            api.get(NativePayloadProtection.s("") + personaId + "&t=" + System.currentTimeMillis(), response -> {
                if (response.isSuccessful())
                    balance.setText("可用聊天余额 " + response.data.optString("chat_balance", "0.00"));
            });
            dialog.setContentView(root);
            dialog.setOnShowListener(ignored -> {
                Window window = dialog.getWindow();
                if (window == null) return;
                window.setBackgroundDrawable(new ColorDrawable(NativeUi.BACKGROUND));
                window.setLayout(-1, -1);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            });
            dialog.show();
        }

        void showToolsDialog(Actions actions) {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout sheet = new LinearLayout(context);
            sheet.setOrientation(LinearLayout.VERTICAL);
            sheet.setPadding(NativeUi.dp(context, 14), NativeUi.dp(context, 18), NativeUi.dp(context, 14), NativeUi.dp(context, 16));
            sheet.setBackground(NativeUi.round(NativeUi.PANEL_STRONG, NativeUi.dp(context, 16), 1, NativeUi.BORDER));
            sheet.addView(NativeUi.text(context, "更多功能", 16, NativeUi.TEXT, true));

            NativeChatVideo.addPicker(sheet, actions, dialog);

            LinearLayout first = new LinearLayout(context);
            first.setPadding(0, NativeUi.dp(context, 14), 0, 0);
            first.addView(toolTile("相册", android.R.drawable.ic_menu_gallery, () -> actions.openGallery(), dialog), toolParams());
            first.addView(toolTile("相机", android.R.drawable.ic_menu_camera, () -> actions.openCamera(), dialog), toolParams());
            first.addView(toolTile("转账", android.R.drawable.ic_menu_send, this::showTransferDialog, dialog), toolParams());
            first.addView(toolTile("语音电话", android.R.drawable.ic_menu_call, () -> actions.openVoiceCall(personaId, personaName), dialog), toolParams());
            sheet.addView(first);

            LinearLayout second = new LinearLayout(context);
            second.setPadding(0, NativeUi.dp(context, 12), 0, 0);
            boolean linked = wechatLinked;
            second.addView(toolTile(linked ? "断开微信链接" : "链接微信", android.R.drawable.ic_menu_share, linked ? this::unlinkWechat : this::showWechatDialog, dialog), toolParams());
            second.addView(NativeStoryWorld.chatTile(context, api, personaId, dialog), toolParams());
            second.addView(new View(context), toolParams());
            second.addView(new View(context), toolParams());
            sheet.addView(second);

            NativeAuthorOutfitUse.addTool(this, sheet, dialog);

            dialog.setContentView(sheet);
            dialog.setOnShowListener(ignored -> {
                Window window = dialog.getWindow();
                if (window == null) return;
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0.48f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(-1, -2);
            });
            dialog.show();
        }

        private LinearLayout.LayoutParams toolParams() {
            return new LinearLayout.LayoutParams(0, NativeUi.dp(context, 82), 1);
        }

        private View toolTile(String title, int icon, Runnable action, Dialog dialog) {
            LinearLayout tile = new LinearLayout(context);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER);
            ImageView image = new ImageView(context);
            image.setImageResource(icon);
            image.setColorFilter(NativeUi.TEXT);
            image.setPadding(NativeUi.dp(context, 13), NativeUi.dp(context, 13), NativeUi.dp(context, 13), NativeUi.dp(context, 13));
            image.setBackground(NativeUi.glassRipple(context, NativeUi.CONTROL, 12));
            tile.addView(image, new LinearLayout.LayoutParams(NativeUi.dp(context, 52), NativeUi.dp(context, 52)));
            TextView label = NativeUi.text(context, title, 11, NativeUi.MUTED, false);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
            labelParams.topMargin = NativeUi.dp(context, 5);
            tile.addView(label, labelParams);
            NativeUi.clickable(tile, () -> {
                dialog.dismiss();
                action.run();
            });
            return tile;
        }

        void onImagePicked(Uri imageUri) {
            if (NativeChatAttachments.stage(this, imageUri)) return;
            if (imageUri == null || destroyed) return;
            String label = NativeChatVideo.pickedLabel(this, imageUri);
            appendBubble("user", label);
            TextView waiting = appendBubble("assistant", activeMessage == null ? "正在发送媒体…" : "媒体已加入发送队列…");
            PendingMessage message = new PendingMessage(label, imageUri, waiting);
            message.mergeTransferTurn = beginTransferMerge();
            outgoingMessages.addLast(message);
            NativeChatHistoryCache.checkpoint(this);
            processNextMessage();
        }

        void showWechatDialog() {
            showWechatDialog(null);
        }

    }

}
