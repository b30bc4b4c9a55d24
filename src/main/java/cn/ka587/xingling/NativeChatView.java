package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;

final class NativeChatView {
    interface Actions {
        void closeChat();
        void openVoiceCall(String personaId, String chatId);
        void openPersonaSettings(String personaId);
        void openCamera();
        void openGallery();
    }

    private NativeChatView() {
    }

    static Screen create(Context context, NativeApiClient api, NativeVoiceService voice,
                         NativeVoiceInput.PermissionDelegate voicePermissionDelegate,
                         String personaId, String personaName,
                         Actions actions) {
        FrameLayout root = new FrameLayout(context);
        root.setBackground(NativeUi.screenBackground(context));

        ImageView chatBackground = new ImageView(context);
        chatBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        chatBackground.setContentDescription("聊天背景");
        root.addView(chatBackground, new FrameLayout.LayoutParams(-1, -1));
        NativeBackgroundVideoView chatBackgroundVideo = new NativeBackgroundVideoView(context);
        chatBackgroundVideo.setVisibility(View.GONE);
        root.addView(chatBackgroundVideo, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(context);
        scrim.setBackgroundColor(Color.argb(NativeUi.LIGHT ? 56 : 104, 0, 0, 0));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(NativeUi.dp(context, 8), NativeUi.dp(context, 10),
                NativeUi.dp(context, 8), NativeUi.dp(context, 8));
        TextView back = NativeUi.button(context, "‹", 44);
        back.setTextSize(28f);
        NativeUi.styleSecondaryButton(context, back, 8);
        NativeChatDecor.styleWechatBackArrow(context, back);
        NativeUi.clickable(back, actions::closeChat);
        header.addView(back, new LinearLayout.LayoutParams(
                NativeUi.dp(context, 46), NativeUi.dp(context, 42)));
        TextView title = NativeUi.text(context, personaName, 18, NativeUi.TEXT, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, NativeUi.dp(context, 42), 1));
        NativePhonePages.bindPersona(title, context, api, personaId);
        TextView menu = new TextView(context);
        menu.setText("•••");
        menu.setTextSize(15f);
        NativeChatDecor.styleWechatMenu(context, menu);
        NativeUi.clickable(menu, () -> actions.openPersonaSettings(personaId));
        header.addView(menu, new LinearLayout.LayoutParams(
                NativeUi.dp(context, 52), NativeUi.dp(context, 42)));
        header.setBackground(NativeUi.glassPanel(context, 0, true));
        NativeChatDecor.styleWechatBar(context, header);
        NativeDiyChatStyle.applyHeader(context, header, chatBackground);
        body.addView(header);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout messages = new LinearLayout(context);
        messages.setOrientation(LinearLayout.VERTICAL);
        messages.setPadding(0, NativeUi.dp(context, 8), 0, NativeUi.dp(context, 12));
        scroll.addView(messages, new FrameLayout.LayoutParams(-1, -2));
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout composer = new LinearLayout(context);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setPadding(NativeUi.dp(context, 7), NativeUi.dp(context, 5),
                NativeUi.dp(context, 7), NativeUi.dp(context, 5));
        composer.setBackground(NativeUi.glassPanel(context, 0, true));
        NativeChatDecor.styleWechatBar(context, composer);

        TextView more = NativeUi.button(context, "+", 42);
        more.setTextSize(23f);
        NativeUi.styleSecondaryButton(context, more, 9);
        composer.addView(more, new LinearLayout.LayoutParams(
                NativeUi.dp(context, 42), NativeUi.dp(context, 42)));

        ImageView voiceInputButton = new ImageView(context);
        voiceInputButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        voiceInputButton.setColorFilter(NativeUi.LIGHT ? NativeUi.TEXT : 0xffffffff);
        voiceInputButton.setContentDescription("按住说话");
        voiceInputButton.setPadding(NativeUi.dp(context, 9), NativeUi.dp(context, 9),
                NativeUi.dp(context, 9), NativeUi.dp(context, 9));
        voiceInputButton.setBackground(NativeUi.ripple(context, NativeUi.CONTROL, 9));
        LinearLayout.LayoutParams voiceInputParams = new LinearLayout.LayoutParams(
                NativeUi.dp(context, 42), NativeUi.dp(context, 42));
        voiceInputParams.leftMargin = NativeUi.dp(context, 6);
        composer.addView(voiceInputButton, voiceInputParams);

        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setHint("输入消息…");
        input.setHintTextColor(NativeUi.MUTED);
        input.setTextColor(NativeUi.TEXT);
        input.setTextSize(15f);
        input.setBackground(NativeUi.glassPanel(context, 10, true));
        NativeChatDecor.styleWechatInput(context, input);
        input.setPadding(NativeUi.dp(context, 12), 0, NativeUi.dp(context, 12), 0);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                0, NativeUi.dp(context, 42), 1);
        inputParams.leftMargin = NativeUi.dp(context, 7);
        composer.addView(input, inputParams);

        TextView emoji = new TextView(context);
        emoji.setText("☺");
        emoji.setTextSize(15f);
        emoji.setTextColor(NativeUi.TEXT);
        emoji.setGravity(Gravity.CENTER);
        emoji.setContentDescription("表情");
        emoji.setBackground(NativeUi.ripple(context, NativeUi.CONTROL, 9));
        LinearLayout.LayoutParams emojiParams = new LinearLayout.LayoutParams(
                NativeUi.dp(context, 42), NativeUi.dp(context, 42));
        emojiParams.leftMargin = NativeUi.dp(context, 6);
        composer.addView(emoji, emojiParams);
        NativeEmojiPicker.bind(emoji, context, input, api, personaId);

        TextView sendButton = NativeWechatPrivateComposer.createSend(context, "发送", 62);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                NativeUi.dp(context, 66), NativeUi.dp(context, 42));
        sendParams.leftMargin = NativeUi.dp(context, 7);
        composer.addView(sendButton, sendParams);

        body.addView(composer, new LinearLayout.LayoutParams(-1, NativeUi.dp(context, 52)));

        Screen screen = new Screen(context, root, api, voice, personaId, personaName,
                messages, scroll, input, sendButton, chatBackground, chatBackgroundVideo);
        Runnable openTools = () -> screen.showToolsDialog(actions);
        NativeUi.clickable(emoji, openTools);
        NativeUi.clickable(((LinearLayout) emoji.getParent()).getChildAt(0), openTools);
        NativeVoiceInput voiceInput = new NativeVoiceInput(
                context, api, voicePermissionDelegate);
        voiceInput.bind(voiceInputButton, input,
                screen::send,
                () -> screen.nextInputIsVoice = true);
        screen.setVoiceInput(voiceInput);
        NativeWechatPrivateComposer.bindOrLegacy(context, input, emoji, sendButton,
                voiceInputButton, screen, actions, api, personaId, voicePermissionDelegate,
                voiceInput);
        NativeOutfitChat.bind(screen);
        return screen;
    }

    static final class Screen {
        private static final long TRANSFER_REACTION_DELAY_MS = 0L;
        private static final long TRANSFER_MERGE_TTL_MS = 30_000L;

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

        static final class PendingMessage {
            final String requestId = UUID.randomUUID().toString();
            final String text;
            final Uri imageUri;
            final TextView waiting;
            final List<ProgressiveSegment> replySegments = new ArrayList<>();
            String replyImageUrl = "";
            boolean voiceInput;
            boolean replyFinal;
            boolean revealScheduled;
            boolean voicePlaybackStarted;
            double revealProgress;
            double voiceRevealStartCodePoints;
            long voiceRevealDurationMs;
            long liveDispatched;
            long liveCreated;
            String liveAck;
            View liveOptimistic;
            View liveReplyImage;
            View livePrevious;
            long voiceRevealStartedAt;
            boolean mergeTransferTurn;
            boolean burstComposerText;
            boolean burstReceipt;

            PendingMessage(String text, Uri imageUri, TextView waiting) {
                this.text = text;
                this.imageUri = imageUri;
                this.waiting = waiting;
                replySegments.add(new ProgressiveSegment(waiting));
            }
        }

        private final Context context;
        private final String personaName;
        View root;
        NativeApiClient api;
        private NativeVoiceService voice;
        String personaId;
        private LinearLayout messages;
        private ScrollView scroll;
        private EditText input;
        private TextView send;
        private Bitmap personaAvatar;
        private Bitmap userAvatar;
        private NativeVoiceInput voiceInput;
        private boolean nextInputIsVoice;
        private boolean voiceEnabled;
        private boolean voiceAutoPlay;
        private int voiceReplyProbability;
        private boolean voiceConfigLoaded;
        private String partialVoiceMode = "mixed";
        private boolean wechatLinked;
        private boolean wechatAccountsLoading;
        private boolean mergeTransferTurns = true;
        private boolean mergeTransferIntoNextMessage;
        JSONArray latestMessages = new JSONArray();
        private JSONArray latestTransfers = new JSONArray();
        private boolean transferCreatePending;
        private Runnable transferReactionTask;
        private Runnable transferMergeCleanupTask;
        private long transferMergeUpdatedAt;
        private Set<Integer> mergeTransferIds = new HashSet<>();
        private Set<Integer> withheldSettlementIds = new HashSet<>();
        private List<String> pendingTransferPrompts = new ArrayList<>();
        boolean destroyed;
        boolean messagesLoaded;
        NativeChatLive liveHistory;
        NativeChatTextBurst textBurst;
        long pollGeneration;
        private boolean timelineRenderDeferred;
        private boolean historicalVoiceResolutionStarted;
        Deque<PendingMessage> outgoingMessages = new ArrayDeque<>();
        PendingMessage activeMessage;
        private int replyMessageLimit = 10;
        private Map<String, VoiceReplyRecord> voiceReplies = new HashMap<>();
        private Set<String> coveredVoiceMessageKeys = new HashSet<>();
        private Set<String> queriedVoiceRefs = new HashSet<>();
        ImageView chatBackground;
        NativeBackgroundVideoView chatBackgroundVideo;
        private NativePortRecovery portRecovery;
        NativeOutfitChat outfitChat;

        Screen(Context context, View root, NativeApiClient api, NativeVoiceService voice,
               String personaId, String personaName,
               LinearLayout messages, ScrollView scroll, EditText input, TextView send,
               ImageView chatBackground, NativeBackgroundVideoView chatBackgroundVideo) {
            this.context = context;
            this.root = root;
            this.api = api;
            this.voice = voice;
            this.personaId = personaId;
            this.personaName = personaName;
            this.messages = messages;
            this.scroll = scroll;
            this.input = input;
            this.send = send;
            this.chatBackground = chatBackground;
            this.chatBackgroundVideo = chatBackgroundVideo;
            this.portRecovery = new NativePortRecovery(context, api);
            send.setOnClickListener(v -> send());
            TextView.OnEditorActionListener editorListener = (v, actionId, event) -> {
                send();
                return true;
            };
            NativeChatHistoryCache.configureInput(input);
            NativePhonePages.attachChat(this);
        }

        // Epoch values with 10 digits are seconds, longer ones milliseconds; dates without
        // an offset are read as Asia/Shanghai time. Unparseable values sort last.
        private static long timelineMillis(String value) {
            if (value == null || value.trim().isEmpty()) return Long.MAX_VALUE;
            String text = value.trim();
            try {
                if (text.matches("^-?\\d{10,17}$")) {
                    long number = Long.parseLong(text);
                    return text.length() <= 10 ? number * 1000L : number;
                }
            } catch (NumberFormatException e) {
                return Long.MAX_VALUE;
            }
            String[] zonedPatterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"};
            for (String pattern : zonedPatterns) {
                Long parsed = parseTimelineDate(text, pattern, null);
                if (parsed != null) return parsed;
            }
            TimeZone shanghai = TimeZone.getTimeZone("Asia/Shanghai");
            String[] localPatterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss"};
            for (String pattern : localPatterns) {
                Long parsed = parseTimelineDate(text, pattern, shanghai);
                if (parsed != null) return parsed;
            }
            return Long.MAX_VALUE;
        }

        private static Long parseTimelineDate(String value, String pattern, TimeZone zone) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            if (zone != null) format.setTimeZone(zone);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date == null || position.getIndex() != value.length()) return null;
            return date.getTime();
        }

        void load() {
            applyChatBackground();
            loadMessages();
            loadVoice();
            loadWechatLink();
            loadReplySettings();
            loadPersonaDisplaySettings();
            NativeChatAvatarCache.load(api,
                    NativePayloadProtection.s("") + personaId + "/avatar",
                    bitmap -> {
                personaAvatar = bitmap;
                if (bitmap != null) NativeChatAvatarCache.paint(this, bitmap, false);
            });
            NativeChatAvatarCache.load(api,
                        NativePayloadProtection.s(""), bitmap -> {
                userAvatar = bitmap;
                if (bitmap != null) NativeChatAvatarCache.paint(this, bitmap, true);
            });
            loadTransfers();
        }

        // Handles the persona background response: a portrait video plays over its poster,
        // otherwise a static image is shown.
        private void applyChatBackgroundResponse(NativeApiClient.Response response) {
            if (NativeOutfitChat.ignoreLegacy(this)) return;
            if (destroyed || NativeChatBackground.isEnabled(context)) return;
            if (!response.isSuccessful()
                    || !response.data.optBoolean("has_background", false)) {
                loadStaticChatBackground(NativePayloadProtection.s("")
                        + Uri.encode(personaId) + "/background?variant=portrait");
                return;
            }
            String source = response.data.optString("background_portrait_url",
                    response.data.optString("background_url", ""));
            if (source.isEmpty()) return;
            if (!response.data.optBoolean("background_portrait_is_video", false)) {
                loadStaticChatBackground(source);
                return;
            }
            loadStaticChatBackground(source + (source.contains("?") ? "&" : "?")
                    + "poster=1&surface=chat");
            api.downloadCached(source, "persona-video-v1", ".mp4", video -> {
                if (NativeOutfitChat.ignoreLegacy(this)) return;
                if (destroyed || video == null
                        || NativeChatBackground.isEnabled(context)) return;
                api.loadVideoFirstFrame(video, frame -> {
                    if (NativeOutfitChat.ignoreLegacy(this)) return;
                    if (!destroyed && frame != null
                            && !NativeChatBackground.isEnabled(context)) {
                        chatBackground.setImageBitmap(frame);
                    }
                });
                chatBackgroundVideo.play(video, () -> {
                    chatBackground.setVisibility(View.INVISIBLE);
                }, () -> {
                    chatBackgroundVideo.setVisibility(View.GONE);
                    chatBackground.setVisibility(View.VISIBLE);
                });
            });
        }

        private void loadStaticChatBackground(String source) {
            api.loadBitmap(source, bitmap -> {
                if (destroyed || bitmap == null
                        || NativeChatBackground.isEnabled(context)) return;
                chatBackground.setVisibility(View.VISIBLE);
                NativeLoadingFeedback.bitmap(chatBackground, bitmap);
            });
        }

        private void loadPersonaDisplaySettings() {
            api.get(NativePayloadProtection.s("")
                    + Uri.encode(personaId), response -> {
                if (destroyed || !response.isSuccessful()) return;
                replyMessageLimit = Math.max(1, Math.min(10,
                        response.data.optInt("reply_message_limit", 10)));
                refreshTimelineWhenIdle();
            });
        }

        void setVoiceInput(NativeVoiceInput voiceInput) {
            this.voiceInput = voiceInput;
        }

        void destroy() {
            ChatReadingPosition.close(this);
            NativeOutfitChat.close(this);
            NativePrivateReplyProgress.destroy(this);
            NativeChatAttachments.detach(this);
            destroyed = true;
            NativeChatTextBurst.detach(this);
            NativeChatLive.close(this);
            pollGeneration++;
            outgoingMessages.clear();
            activeMessage = null;
            voice.cancel();
            chatBackgroundVideo.stopPlayback();
            portRecovery.destroy();
            if (voiceInput != null) voiceInput.cancel();
            if (transferReactionTask != null) root.removeCallbacks(transferReactionTask);
            if (transferMergeCleanupTask != null) {
                root.removeCallbacks(transferMergeCleanupTask);
            }
            hideKeyboard();
            NativePhonePages.detachChat(this);
        }

    }
}
