package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChatView {

    static final class Screen {
        private final Context context;
        NativeApiClient api;
        private NativePortRecovery portRecovery;
        private NativeVoiceService voice;
        View root;
        private LinearLayout messages;
        String personaId;
        private boolean wechatLinked;
        private boolean wechatAccountsLoading;
        private boolean voiceEnabled;
        private boolean voiceAutoPlay;
        private int voiceReplyProbability;
        private String partialVoiceMode;
        private boolean voiceConfigLoaded;
        boolean messagesLoaded;
        boolean destroyed;
        private boolean historicalVoiceResolutionStarted;
        private Set<String> queriedVoiceRefs;
        JSONArray latestMessages;
        private JSONArray latestTransfers;
        Deque<PendingMessage> outgoingMessages;
        PendingMessage activeMessage;
        private boolean mergeTransferTurns;
        private boolean mergeTransferIntoNextMessage;
        private Set<Integer> mergeTransferIds;
        private List<String> pendingTransferPrompts;
        private boolean transferCreatePending;
        private Runnable transferReactionTask;
        private Runnable transferMergeCleanupTask;
        private long transferMergeUpdatedAt;
        long pollGeneration;

        void showWechatDialog(Runnable onConnected) {
            if (wechatAccountsLoading) {
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                return;
            }
            wechatAccountsLoading = true;
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            api.get(NativePayloadProtection.s(""), response -> {
                wechatAccountsLoading = false;
                if (!response.isSuccessful()) {
                    Toast.makeText(context, response.message(""), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONArray accounts = NativeLocalWechat.accounts(this, response.data.optJSONArray("accounts"));
                if (accounts == null || accounts.length() == 0) {
                    Toast.makeText(context, "请先在设置中添加微信账号", Toast.LENGTH_LONG).show();
                    return;
                }
                LinearLayout box = new LinearLayout(context);
                box.setOrientation(LinearLayout.VERTICAL);
                int horizontal = NativeUi.dp(context, 20);
                box.setPadding(horizontal, NativeUi.dp(context, 2), horizontal, NativeUi.dp(context, 10));

                TextView hint = NativeUi.text(context, "一个微信只能连接一个角色。已连接其他角色时，请先断开或前往微信账号页切换。", 12, NativeUi.MUTED, false);
                hint.setPadding(NativeUi.dp(context, 2), 0, NativeUi.dp(context, 2), NativeUi.dp(context, 12));
                box.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout accountList = new LinearLayout(context);
                accountList.setOrientation(LinearLayout.VERTICAL);
                for (int index = 0; index < accounts.length(); index++) {
                    JSONObject account = accounts.optJSONObject(index);
                    String note = account == null ? "" : account.optString("note", "").trim();
                    String botId = account == null ? "" : account.optString("account_id", account.optString("bot_id", ""));
                    String linkedPersonaName = account == null
                            ? ""
                            : account.optString("linked_persona_name", "").trim();
                    String linkedPersonaId = account == null
                            ? ""
                            : account.optString("linked_persona_id", "").trim();
                    String title = note.isEmpty() ? botId : note;
                    boolean selectedRole = personaId.equals(linkedPersonaId);
                    String status = (account != null && account.optBoolean("online", false) ? "在线" : "离线")
                            + (selectedRole
                            ? " · 当前角色已连接"
                            : linkedPersonaName.isEmpty() ? " · 可连接" : " · 已连接" + linkedPersonaName);
                    TextView item = NativeUi.text(context, title + "\n" + status, 14, selectedRole ? NativeUi.ACCENT : NativeUi.TEXT, true);
                    item.setContentDescription("微信账号：" + title + "，" + status);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 10), NativeUi.dp(context, 16), NativeUi.dp(context, 10));
                    item.setLineSpacing(0, 1.08f);
                    item.setBackground(NativeUi.glassRipple(context, selectedRole ? NativeUi.PANEL_STRONG : NativeUi.CONTROL, 8));
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            NativeUi.dp(context, 62)
                    );
                    if (accountList.getChildCount() > 0) {
                        itemParams.topMargin = NativeUi.dp(context, 9);
                    }
                    accountList.addView(item, itemParams);
                    NativeUi.clickable(item, () -> connectWechatAccount(account, onConnected));
                }
                ScrollView accountScroll = new ScrollView(context);
                accountScroll.setFillViewport(true);
                accountScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                accountScroll.addView(accountList, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                ));
                box.addView(accountScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 330)));
                TextView title = NativeUi.text(context, "链接微信", 19, NativeUi.TEXT, true);
                title.setPadding(NativeUi.dp(context, 20), NativeUi.dp(context, 18), NativeUi.dp(context, 20), NativeUi.dp(context, 8));

                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setCustomTitle(title)
                        .setView(box)
                        .setNegativeButton("取消", null)
                        .create();
                dialog.setOnShowListener(ignored -> styleWechatDialog(dialog));
                dialog.show();
            });
        }

        private void connectWechatAccount(JSONObject account, Runnable onConnected) {
            if (NativeLocalWechat.connectRole(this, account, onConnected)) {
                return;
            }
            String botId = account == null ? "" : account.optString("account_id", account.optString("bot_id", ""));
            if (botId.isEmpty()) {
                Toast.makeText(context, "微信账号标识无效，请刷新后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            String linkedPersonaId = account.optString("linked_persona_id", "").trim();
            if (personaId.equals(linkedPersonaId)) {
                wechatLinked = true;
                if (onConnected != null) {
                    onConnected.run();
                }
                Toast.makeText(context, "当前角色已经连接这个微信", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!linkedPersonaId.isEmpty()) {
                Toast.makeText(context, "一个微信只能连接一个角色，如需连接新角色，请先断开已绑定人设。", Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject payload = new JSONObject();
            try {
                payload.put("account_id", botId);
            } catch (Exception ignored) { }
            api.post(
                    NativePayloadProtection.s("") + Uri.encode(personaId) + "/wechat-link",
                    payload,
                    response -> {
                        if (response.isSuccessful()) {
                            wechatLinked = true;
                            if (onConnected != null) {
                                onConnected.run();
                            }
                        }
                        Toast.makeText(
                                context,
                                response.isSuccessful() ? "已链接到微信" : response.message("链接失败"),
                                Toast.LENGTH_LONG
                        ).show();
                    }
            );
        }

        private void loadWechatLink() {
            api.get(NativePayloadProtection.s(""), response -> {
                if (destroyed || !response.isSuccessful()) {
                    return;
                }
                JSONArray accounts = NativeLocalWechat.accounts(
                        this,
                        response.data.optJSONArray("accounts")
                );
                boolean connected = false;
                if (accounts != null) {
                    for (int index = 0; index < accounts.length(); index++) {
                        JSONObject item = accounts.optJSONObject(index);
                        if (item != null && personaId.equals(item.optString("linked_persona_id", "").trim())) {
                            connected = true;
                            break;
                        }
                    }
                }
                wechatLinked = connected;
            });
        }

        private void styleWechatDialog(AlertDialog dialog) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(NativeUi.glassPanel(context, 8, true));
                WindowManager.LayoutParams windowParams = window.getAttributes();
                windowParams.dimAmount = NativeUi.LIGHT ? 0.10f : 0.22f;
                window.setAttributes(windowParams);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(NativeUi.MUTED);
            }
        }

        private void unlinkWechat() {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("断开微信链接")
                    .setMessage("断开后，该微信的消息将不再进入当前对话。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认断开", (dialogInterface, which) -> {
                        if (NativeLocalWechat.disconnectRole(this)) {
                            return;
                        }
                        api.delete(NativePayloadProtection.s("") + personaId + "/wechat-link", response -> {
                            if (response.isSuccessful()) {
                                wechatLinked = false;
                            }
                            Toast.makeText(
                                    context,
                                    response.isSuccessful() ? "已断开微信链接" : response.message("微信解绑失败"),
                                    Toast.LENGTH_LONG
                            ).show();
                        });
                    })
                    .create();
            dialog.setOnShowListener(ignored -> {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(NativeUi.glassPanel(context, 8, true));
                }
                if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(NativeUi.MUTED);
                }
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(244, 107, 130));
                }
            });
            dialog.show();
        }

        private void loadVoice() {
            api.get(NativePayloadProtection.s("") + personaId, response -> {
                voiceEnabled = response.isSuccessful() && response.data.optBoolean("enabled", false);
                voiceAutoPlay = voiceEnabled && response.data.optBoolean("auto_play", true);
                voiceReplyProbability = voiceEnabled
                        ? Math.max(0, Math.min(100, response.data.optInt("reply_probability", 50)))
                        : 0;
                partialVoiceMode = response.data.optString("partial_voice_mode", "mixed");
                if (!"repeat".equals(partialVoiceMode)) {
                    partialVoiceMode = "mixed";
                }
                voiceConfigLoaded = true;
                resolveInitialMessageModalities();
            });
        }

        private void loadReplySettings() {
            api.get(NativePayloadProtection.s(""), response -> {
                if (destroyed || !response.isSuccessful()) {
                    return;
                }
                JSONObject payload = response.data;
                boolean privateProgressChanged = NativePrivateReplyProgress.applySetting(this, payload);
                JSONObject reply = payload.optJSONObject("reply");
                mergeTransferTurns = reply == null || reply.optBoolean("merge_transfer_turns", true);
                if (privateProgressChanged
                        && latestMessages != null
                        && latestMessages.length() != 0) {
                    NativeChatHistoryCache.invalidateRender(this);
                    renderTimeline();
                }
            });
        }

        private void loadMessages() {
            if (destroyed || activeMessage != null || !outgoingMessages.isEmpty()) {
                return;
            }
            NativeLoadingFeedback.threadRestart(messages);
            NativeChatHistoryCache.restore(this);
            long generation = pollGeneration;
            boolean initialIntentVisible = latestMessages.length() == 0 && messages.getChildCount() == 0;
            if (initialIntentVisible) {
                NativeLoadingFeedback.thread(messages, NativeUi.loading(context, "正在读取消息…"));
            }
            boolean loadingVisible = initialIntentVisible;
            NativeChatLive.getInitial(
                    this,
                    api,
                    NativePayloadProtection.s("") + personaId + "/messages?rounds=100",
                    response -> {
                        // A newer poll has started; this response is stale.
                        if (generation != pollGeneration) {
                            return;
                        }
                        NativeLoadingFeedback.chatEnd(messages);
                        if (!response.isSuccessful()) {
                            if (loadingVisible) {
                                if (!NativeChatLive.sameAccount(this)) {
                                    return;
                                }
                                if (latestMessages.length() == 0
                                        && latestTransfers.length() == 0
                                        && activeMessage == null
                                        && outgoingMessages.isEmpty()
                                        && !NativeChatLive.busy(this)) {
                                    NativeLoadingFeedback.threadUnavailable(
                                            messages,
                                            this::loadMessages,
                                            response.message("消息加载失败")
                                    );
                                }
                            }
                            portRecovery.offer(response, this::loadMessages);
                            return;
                        }
                    }
            );
        }

        private void resolveInitialMessageModalities() {
            NativeChatVoiceArchive.restore(this);
            if (destroyed) {
                return;
            }
            if (!voiceConfigLoaded) {
                if (messagesLoaded) {
                    renderTimeline();
                }
                return;
            }
            if (!messagesLoaded) {
                return;
            }
            if (!voiceEnabled || voiceReplyProbability <= 0) {
                renderTimeline();
                return;
            }
            if (historicalVoiceResolutionStarted) {
                return;
            }
            historicalVoiceResolutionStarted = true;
            List<VoiceBurst> candidates = historicalVoiceBursts(latestMessages);
            if (candidates.isEmpty()) {
                renderTimeline();
                return;
            }
            // Render once every historical voice lookup has finished.
            AtomicInteger remaining = new AtomicInteger(candidates.size());
            Runnable finish = () -> {
                if (remaining.decrementAndGet() == 0 && !destroyed
                        && activeMessage == null && outgoingMessages.isEmpty()) {
                    renderTimeline();
                }
            };
            for (VoiceBurst candidate : candidates) {
                if (!queriedVoiceRefs.add(candidate.messageRef)) {
                    finish.run();
                    continue;
                }
                voice.loadExisting(personaId, candidate.messageRef, new NativeVoiceService.Callback() {
                    @Override
                    public void onReady(String message) {
                    }

                    @Override
                    public void onReady(String audioBase64, String transcript, boolean replaceStreaming, String voiceMode, int messageCount) {
                        if (!destroyed) {
                            String resolvedMode = "repeat".equals(voiceMode)
                                    ? "repeat"
                                    : "mixed";
                            String readText = transcript.trim().isEmpty() ? candidate.transcript : transcript;
                            VoiceBurst readCandidate = voiceBurstForMode(
                                    candidate,
                                    messageCount,
                                    readText,
                                    replaceStreaming,
                                    resolvedMode
                            );
                            rememberVoiceReply(
                                    readCandidate,
                                    readText,
                                    audioBase64,
                                    !replaceStreaming && "repeat".equals(resolvedMode)
                            );
                        }
                        finish.run();
                    }

                    @Override
                    public void onFailed(String message) {
                        finish.run();
                    }

                    @Override
                    public void onMissing() {
                        finish.run();
                    }
                });
            }
        }

        private void clearTransferMergeState() {
            if (transferReactionTask != null) {
                root.removeCallbacks(transferReactionTask);
            }
            if (transferMergeCleanupTask != null) {
                root.removeCallbacks(transferMergeCleanupTask);
            }
            transferReactionTask = null;
            transferMergeCleanupTask = null;
            mergeTransferIds.clear();
            pendingTransferPrompts.clear();
            transferCreatePending = false;
            mergeTransferIntoNextMessage = false;
            transferMergeUpdatedAt = 0L;
        }

        private void scheduleTransferMergeCleanup() {
            if (transferMergeCleanupTask != null) {
                root.removeCallbacks(transferMergeCleanupTask);
            }
            transferMergeCleanupTask = () -> {
                transferMergeCleanupTask = null;
                clearTransferMergeState();
            };
            root.postDelayed(transferMergeCleanupTask, 30000L);
        }

        private void rememberTransferForMerge(int transferId) {
            if (!mergeTransferTurns || transferId <= 0) {
                return;
            }
            // Merge state older than 30 seconds is discarded before adding a new transfer.
            if (transferMergeUpdatedAt > 0
                    && System.currentTimeMillis() - transferMergeUpdatedAt > 30000L) {
                clearTransferMergeState();
            }
            transferCreatePending = false;
            mergeTransferIds.add(transferId);
            transferMergeUpdatedAt = System.currentTimeMillis();
            scheduleTransferMergeCleanup();
        }

        private boolean transferPromptMatchesMerge(String prompt) {
            if (mergeTransferIds.isEmpty()) {
                return true;
            }
            String safePrompt = prompt == null ? "" : prompt;
            for (Integer mergeId : mergeTransferIds) {
                if (mergeId != null && safePrompt.contains("chat-transfer-settlement:" + mergeId)) {
                    return true;
                }
            }
            return false;
        }

        private static final class VoiceBurst {
            final String messageRef;
            final String firstMessageKey;
            final List<String> coveredMessageKeys;
            final String transcript;
            JSONObject voiceChatTurn;

            VoiceBurst(
                    String messageRef,
                    String firstMessageKey,
                    List<String> coveredMessageKeys,
                    String transcript
            ) {
                this.messageRef = messageRef;
                this.firstMessageKey = firstMessageKey;
                this.coveredMessageKeys = coveredMessageKeys;
                this.transcript = transcript;
            }
        }

    }
}
