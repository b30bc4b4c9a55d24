package cn.ka587.xingling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.math.BigDecimal;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static holder for the chat screen factory; the private constructor below keeps it from being
 * instantiated, so create() is the only way in.
 */
final class NativeChatView {
    /**
     * Navigation hooks the chat reaches outside itself: closeChat from the back arrow,
     * openPersonaSettings from the header menu, and openGallery, openCamera and openVoiceCall from
     * the tiles of the tools sheet.
     */
    interface Actions {
        void closeChat();
        void openVoiceCall(String personaId, String personaName);
        void openPersonaSettings(String personaId);
        void openCamera();
        void openGallery();
    }

    private NativeChatView() {
    }

    /**
     * Assembles the view tree top-down and returns the Screen that owns it. A FrameLayout draws
     * later children above earlier ones, so the add order background image, background video,
     * scrim, body decides what covers what; moving the scrim after the body would dim the messages
     * too.
     */
    static Screen create(Context context, NativeApiClient api, NativeVoiceService voice,
                         NativeVoiceInput.PermissionDelegate voicePermissionDelegate,
                         String personaId, String personaName,
                         Actions actions) {
        FrameLayout root = new FrameLayout(context);
        root.setBackground(NativeUi.screenBackground(context));

        // Static background layer; Screen later gives it a colour, a bitmap or a video poster, and
        // hides it while a background video is playing.
        ImageView chatBackground = new ImageView(context);
        chatBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        chatBackground.setContentDescription("聊天背景");
        root.addView(chatBackground, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts GONE; the video layer is only brought into play when the persona background turns
        // out to be a video, and its failure callback hides it again.
        NativeBackgroundVideoView chatBackgroundVideo = new NativeBackgroundVideoView(context);
        chatBackgroundVideo.setVisibility(View.GONE);
        root.addView(chatBackgroundVideo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(context);
        // The scrim alpha is 56 of 255 in the light theme and 104 otherwise, which is roughly 22%
        // or 41% black laid over whatever background is shown.
        scrim.setBackgroundColor(Color.argb(NativeUi.LIGHT ? 56 : 104, 0, 0, 0));
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Header row: a 46dp back arrow, a title that takes the remaining width, and a 52dp menu
        // button.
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
        // Width 0 with weight 1 makes the title absorb all space left between the two fixed-width
        // buttons, so long persona names are squeezed rather than pushing the menu off screen.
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

        // The message column lives in a ScrollView; fillViewport stretches the column to at least
        // the viewport height when there are only a few rows.
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout messages = new LinearLayout(context);
        messages.setOrientation(LinearLayout.VERTICAL);
        messages.setPadding(0, NativeUi.dp(context, 8), 0, NativeUi.dp(context, 12));
        scroll.addView(messages, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll area fill exactly the space between the header
        // and the 52dp composer.
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Composer children are added in a fixed order: "+" button, voice button, text input,
        // emoji button, send button. The tools click handler below finds the "+" button by
        // position, so this order matters.
        LinearLayout composer = new LinearLayout(context);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setPadding(NativeUi.dp(context, 7), NativeUi.dp(context, 5),
                NativeUi.dp(context, 7), NativeUi.dp(context, 5));
        composer.setBackground(NativeUi.glassPanel(context, 0, true));
        NativeChatDecor.styleWechatBar(context, composer);

        // The "+" button gets its click handler only after the Screen exists, via getChildAt(0)
        // further down.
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

        // Single-line input; the text it holds is read and cleared by Screen.send().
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
        // Hooks the emoji picker to this button and the input first; the tools-sheet click is
        // attached to the same view later, once the Screen exists.
        NativeEmojiPicker.bind(emoji, context, input, api, personaId);

        // The send button's click listener is installed by the Screen constructor, which calls
        // send() on each tap.
        TextView sendButton = NativeWechatPrivateComposer.createSend(context, "发送", 62);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                NativeUi.dp(context, 66), NativeUi.dp(context, 42));
        sendParams.leftMargin = NativeUi.dp(context, 7);
        composer.addView(sendButton, sendParams);

        body.addView(composer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 52)));

        // The Screen takes the views it must keep updating (message column, scroll, input, send
        // button and both background layers) and starts with the persona id and name given here.
        Screen screen = new Screen(context, root, api, voice, personaId, personaName,
                messages, scroll, input, sendButton, chatBackground, chatBackgroundVideo);
        // One runnable opens the tools sheet; it is shared by the emoji button and the "+" button
        // so both open the same sheet with the same Actions.
        Runnable openTools = () -> screen.showToolsDialog(actions);
        NativeUi.clickable(emoji, openTools);
        // The emoji button's parent is the composer, and child 0 of the composer is the "+" button
        // because it was added first; reordering composer children would move this handler to a
        // different view.
        NativeUi.clickable(((LinearLayout) emoji.getParent()).getChildAt(0), openTools);
        NativeVoiceInput voiceInput = new NativeVoiceInput(
                context, api, voicePermissionDelegate);
        // A finished voice transcription goes through screen.send like typed text, and the third
        // callback sets nextInputIsVoice, which send() copies into the pending message and then
        // clears.
        voiceInput.bind(voiceInputButton, input,
                screen::send,
                () -> screen.nextInputIsVoice = true);
        // Kept on the Screen so destroy() and stopOrdinaryAudioForStory() can cancel an ongoing
        // recording.
        screen.setVoiceInput(voiceInput);
        NativeWechatPrivateComposer.bindOrLegacy(context, input, emoji, sendButton,
                voiceInputButton, screen, actions, api, personaId, voicePermissionDelegate,
                voiceInput);
        NativeOutfitChat.bind(screen);
        return screen;
    }

    /**
     * Owns all state of one open chat: the outgoing queue, reply polling and reveal, voice
     * replies, the transfer merge window and the rendered timeline. Members without private are
     * package-visible so same-package helpers that are handed this Screen can read and change
     * them.
     */
    static final class Screen {
        private static final long TRANSFER_REACTION_DELAY_MS = 0L;
        private static final long TRANSFER_MERGE_TTL_MS = 30_000L;

        /**
         * One voice reply covering a run of assistant messages. The voice bubble is drawn at
         * firstMessageKey, and the messages listed in coveredMessageKeys are skipped by the
         * timeline because the same voice already speaks them. durationMs is filled in when
         * playback starts, and repeatText keeps the text bubble shown beside the voice bubble.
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

        /**
         * One outgoing turn from the moment it is queued until its reply is finished or fails. The
         * random requestId travels with the request and is used to match reply progress to this
         * turn. The list of reply segments starts with one segment bound to the waiting bubble, so
         * the first reply segment reuses that bubble instead of adding a new row.
         */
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
            /**
             * Number of code points revealed so far across all segments together; it is a double
             * so that fractional per-frame steps such as 0.32 add up over frames.
             */
            double revealProgress;
            /**
             * voiceRevealStartCodePoints, voiceRevealDurationMs and voiceRevealStartedAt together
             * describe a reveal that follows voice playback: where it started, how long it lasts
             * and when it began.
             */
            double voiceRevealStartCodePoints;
            long voiceRevealDurationMs;
            long liveDispatched;
            long liveCreated;
            String liveAck;
            View liveOptimistic;
            View liveReplyImage;
            View livePrevious;
            long voiceRevealStartedAt;
            /**
             * Set at enqueue time from beginTransferMerge(); true means this message has claimed
             * the pending transfer reaction and must commit or roll it back.
             */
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
        /**
         * Also used as the Handler for every postDelayed timer in this class, so destroy() and
         * clearTransferMergeState() cancel those timers through it.
         */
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
        /**
         * Set by the voice-input callback and consumed by the next send(), which copies it into
         * the pending message and resets it to false.
         */
        private boolean nextInputIsVoice;
        private boolean voiceEnabled;
        private boolean voiceAutoPlay;
        /**
         * Clamped to 0..100 by loadVoice; 0 also when voice is disabled, and every voice path
         * checks for a value above 0.
         */
        private int voiceReplyProbability;
        private boolean voiceConfigLoaded;
        /**
         * Only "mixed" or "repeat"; loadVoice turns any other value into "mixed".
         */
        private String partialVoiceMode = "mixed";
        private boolean wechatLinked;
        private boolean wechatAccountsLoading;
        /**
         * Defaults to true until loadReplySettings reads the reply.merge_transfer_turns setting.
         */
        private boolean mergeTransferTurns = true;
        /**
         * True once a queued user message has claimed the pending transfer prompts; while true,
         * new matching prompts are held for that message instead of being sent alone.
         */
        private boolean mergeTransferIntoNextMessage;
        JSONArray latestMessages = new JSONArray();
        private JSONArray latestTransfers = new JSONArray();
        private boolean transferCreatePending;
        /**
         * Transfer merge state: a posted task that will send the held prompts alone, a posted task
         * that clears everything after 30 seconds, the time of the last change, the ids of
         * transfers being merged, and the held prompt texts.
         */
        private Runnable transferReactionTask;
        private Runnable transferMergeCleanupTask;
        private long transferMergeUpdatedAt;
        private Set<Integer> mergeTransferIds = new HashSet<>();
        /**
         * Ids of transfers whose claimed or returned result row is kept out of the timeline while
         * the persona's reaction to them is still being produced.
         */
        private Set<Integer> withheldSettlementIds = new HashSet<>();
        private List<String> pendingTransferPrompts = new ArrayList<>();
        boolean destroyed;
        boolean messagesLoaded;
        NativeChatLive liveHistory;
        NativeChatTextBurst textBurst;
        /**
         * Incremented by each dispatch and by destroy(); async callbacks capture the value and
         * return when it has changed, which drops responses for superseded or abandoned work.
         */
        long pollGeneration;
        /**
         * Set when new transfer or history data arrives while a message is in flight;
         * processNextMessage renders once the queue is empty.
         */
        private boolean timelineRenderDeferred;
        /**
         * Guards resolveInitialMessageModalities so historical voice lookups are issued only once
         * per screen.
         */
        private boolean historicalVoiceResolutionStarted;
        /**
         * FIFO of turns waiting to be sent: producers addLast, processNextMessage pollFirst.
         */
        Deque<PendingMessage> outgoingMessages = new ArrayDeque<>();
        PendingMessage activeMessage;
        /**
         * How many consecutive assistant messages per user turn the timeline shows;
         * loadPersonaDisplaySettings keeps it in 1..10.
         */
        private int replyMessageLimit = 10;
        /**
         * Voice replies keyed by the stable key of their first message, plus the set of message
         * keys that are hidden because a voice reply covers them, plus voice references already
         * looked up.
         */
        private Map<String, VoiceReplyRecord> voiceReplies = new HashMap<>();
        private Set<String> coveredVoiceMessageKeys = new HashSet<>();
        private Set<String> queriedVoiceRefs = new HashSet<>();
        ImageView chatBackground;
        NativeBackgroundVideoView chatBackgroundVideo;
        private NativePortRecovery portRecovery;
        NativeOutfitChat outfitChat;

        /**
         * Besides storing the views, installs send() on the send button and attaches the chat to
         * the input cache, the phone pages and the story world.
         */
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
            // Created per screen and torn down in destroy(); failed requests are offered to it so
            // it can retry them after recovery.
            this.portRecovery = new NativePortRecovery(context, api);
            send.setOnClickListener(v -> send());
            TextView.OnEditorActionListener editorListener = (v, actionId, event) -> {
                send();
                return true;
            };
            NativeChatHistoryCache.configureInput(input);
            NativePhonePages.attachChat(this);
            NativeStoryWorld.attachChat(this, root, scroll, input, api, personaId, send);
        }

        // Epoch values with 10 digits are seconds, longer ones milliseconds; dates without
        // an offset are read as Asia/Shanghai time. Unparseable values sort last.
        private static long timelineMillis(String value) {
            if (value == null || value.trim().isEmpty()) return Long.MAX_VALUE;
            String text = value.trim();
            try {
                // Accepts an optional minus and 10 to 17 digits. Exactly ten digits are read as
                // seconds, so 1700000000 becomes 1700000000000; 11 to 17 digits are taken as
                // milliseconds as they are. A 9-digit number does not match and ends up as
                // Long.MAX_VALUE after the date patterns fail.
                if (text.matches("^-?\\d{10,17}$")) {
                    long number = Long.parseLong(text);
                    return text.length() <= 10 ? number * 1000L : number;
                }
            } catch (NumberFormatException e) {
                return Long.MAX_VALUE;
            }
            // XXX accepts "Z" or "+08:00" and Z accepts "+0800". Each pattern must consume the
            // whole string (see parseTimelineDate), so a value carrying an offset can never match
            // one of the local patterns and vice versa.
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

        /**
         * Strict parse of the whole value with one pattern; a null result means the pattern did
         * not match or left characters over. A new SimpleDateFormat per call avoids sharing a
         * formatter that is not thread-safe.
         */
        private static Long parseTimelineDate(String value, String pattern, TimeZone zone) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            if (zone != null) format.setTimeZone(zone);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // A ParsePosition short of the end means trailing text, e.g. "2000-01-01 00:00:00x",
            // which counts as no match rather than a partial date.
            if (date == null || position.getIndex() != value.length()) return null;
            return date.getTime();
        }

        /**
         * Starts every independent fetch for the screen; all of them answer asynchronously and in
         * any order, which is why rendering is driven by whichever callback finds enough data and
         * by resolveInitialMessageModalities waiting for both messages and voice config.
         */
        void load() {
            applyChatBackground();
            loadMessages();
            loadVoice();
            loadWechatLink();
            loadReplySettings();
            loadPersonaDisplaySettings();
            // Each avatar callback stores the bitmap so bubbles created later use it through
            // avatarView and appendBubble; a non-null bitmap is also painted onto the avatars
            // already on screen, false for the persona and true for the user.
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
            // Without a successful response or a background flag, a static portrait variant is
            // requested instead of giving up.
            if (!response.isSuccessful()
                    || !response.data.optBoolean("has_background", false)) {
                loadStaticChatBackground(NativePayloadProtection.s("")
                        + Uri.encode(personaId) + "/background?variant=portrait");
                return;
            }
            // The portrait URL wins; the general background URL is the fallback, and with neither
            // the current background is left as is.
            String source = response.data.optString("background_portrait_url",
                    response.data.optString("background_url", ""));
            if (source.isEmpty()) return;
            if (!response.data.optBoolean("background_portrait_is_video", false)) {
                loadStaticChatBackground(source);
                return;
            }
            // Shows a still poster first while the video downloads; "&" is used when the URL
            // already has a query, so "a.mp4?x=1" becomes "a.mp4?x=1&poster=1&surface=chat".
            loadStaticChatBackground(source + (source.contains("?") ? "&" : "?")
                    + "poster=1&surface=chat");
            // Every nested callback checks again for destroyed and for a user-chosen chat
            // background, because either can change while the download or frame extraction is
            // running.
            api.downloadCached(source, "persona-video-v1", ".mp4", video -> {
                if (NativeOutfitChat.ignoreLegacy(this)) return;
                if (destroyed || video == null
                        || NativeChatBackground.isEnabled(context)) return;
                // The first video frame replaces the poster in the image layer, so the still image
                // matches the video's opening.
                api.loadVideoFirstFrame(video, frame -> {
                    if (NativeOutfitChat.ignoreLegacy(this)) return;
                    if (!destroyed && frame != null
                            && !NativeChatBackground.isEnabled(context)) {
                        chatBackground.setImageBitmap(frame);
                    }
                });
                // The first callback hides the image with INVISIBLE, keeping its layout, once the
                // video shows; the second hides the video and restores the image.
                chatBackgroundVideo.play(video, () -> {
                    chatBackground.setVisibility(View.INVISIBLE);
                }, () -> {
                    chatBackgroundVideo.setVisibility(View.GONE);
                    chatBackground.setVisibility(View.VISIBLE);
                });
            });
        }

        /**
         * Loads a bitmap into the image layer unless the screen is gone or a user chat background
         * is enabled, which always takes precedence.
         */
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
                // Clamped to 1..10 with 10 as the default: 0 becomes 1 and 25 becomes 10.
                replyMessageLimit = Math.max(1, Math.min(10,
                        response.data.optInt("reply_message_limit", 10)));
                refreshTimelineWhenIdle();
            });
        }

        void setVoiceInput(NativeVoiceInput voiceInput) {
            this.voiceInput = voiceInput;
        }

        /**
         * Tears the screen down. Incrementing pollGeneration makes every in-flight dispatch and
         * poll callback that captured the old value return early, and clearing the queue and
         * activeMessage stops processNextMessage from starting new work.
         */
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
            // Both transfer timers are posted on root; removing them keeps a delayed reaction
            // request or merge reset from running after the screen is gone.
            if (transferReactionTask != null) root.removeCallbacks(transferReactionTask);
            if (transferMergeCleanupTask != null) {
                root.removeCallbacks(transferMergeCleanupTask);
            }
            hideKeyboard();
            NativePhonePages.detachChat(this);
            NativeStoryWorld.detachChat(root);
        }

        /**
         * Full-screen transfer form: amount, a required remark and a confirm button, with the chat
         * balance loaded in the background.
         */
        void showTransferDialog() {
            Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackground(NativeUi.screenBackground(context));

            LinearLayout header = NativeUi.detailHeader(context, "转账", () -> dialog.dismiss());
            // Adds an empty 46×42dp view at the end of the header row.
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
            content.addView(target, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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
                // Builds the text as it would be after the edit and accepts the edit (null) only
                // when that text matches; returning "" drops the inserted characters. For "12.3",
                // typing "4" gives "12.34" and is kept, then "5" gives "12.345" and is rejected.
                // The pattern also lets "", "." and ".5" through.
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
            amountCard.addView(split, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 1)));
            TextView amountHint = NativeUi.text(context, "最低 0.01 · 使用聊天余额", 12, NativeUi.MUTED, false);
            amountHint.setPadding(0, NativeUi.dp(context, 10), 0, 0);
            amountCard.addView(amountHint);
            LinearLayout.LayoutParams amountCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
            LinearLayout.LayoutParams messageInputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 46));
            messageInputParams.topMargin = NativeUi.dp(context, 8);
            messageCard.addView(message, messageInputParams);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageParams.topMargin = NativeUi.dp(context, 12);
            content.addView(messageCard, messageParams);

            TextView confirm = NativeUi.button(context, "确认转账", 120);
            confirm.setTextSize(16);
            confirm.setBackground(NativeUi.glassRipple(context, NativeUi.ACCENT, 12));
            NativeUi.clickable(confirm, () -> {
                String text = amount.getText().toString().trim();
                // Validation order: empty amount, then the numeric check, then the remark. "."
                // gets past the input filter but throws in BigDecimal and shows the format toast;
                // "0.00" parses but is below 0.01 and is rejected.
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
                // The remark is required; focus moves to its field so it can be filled in at once.
                if (message.getText().toString().trim().isEmpty()) {
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                    message.requestFocus();
                    return;
                }
                // The dialog closes before the request; the trimmed amount string is sent as
                // typed, so "5." or ".5" reaches transfer() unchanged.
                dialog.dismiss();
                transfer(text, message.getText().toString().trim());
            });
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 52));
            confirmParams.topMargin = NativeUi.dp(context, 18);
            content.addView(confirm, confirmParams);

            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // Scrolls only after the field gains focus and a short delay. The amount card's top is
            // placed 8dp below the viewport top; the message card is scrolled until its bottom
            // meets the viewport bottom. Math.max keeps both targets at 0 or more.
            amount.setOnFocusChangeListener((v, focused) -> {
                if (focused) scroll.postDelayed(() -> scroll.smoothScrollTo(0, Math.max(0, amountCard.getTop() - NativeUi.dp(context, 8))), 160);
            });
            message.setOnFocusChangeListener((v, focused) -> {
                if (focused) scroll.postDelayed(() -> scroll.smoothScrollTo(0, Math.max(0, messageCard.getBottom() - scroll.getHeight())), 180);
            });

            // The "&t=" timestamp makes each request URL unique; only a successful answer replaces
            // the loading text, and "0.00" is shown when chat_balance is absent.
            api.get(NativePayloadProtection.s("") + personaId + "&t=" + System.currentTimeMillis(), response -> {
                if (response.isSuccessful())
                    balance.setText("可用聊天余额 " + response.data.optString("chat_balance", "0.00"));
            });
            dialog.setContentView(root);
            // Window settings are applied on show: the screen background colour, full size, and
            // ADJUST_RESIZE so the keyboard shrinks the dialog instead of covering the fields.
            dialog.setOnShowListener(ignored -> {
                Window window = dialog.getWindow();
                if (window == null) return;
                window.setBackgroundDrawable(new ColorDrawable(NativeUi.BACKGROUND));
                window.setLayout(-1, -1);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            });
            dialog.show();
        }

        /**
         * Bottom sheet of tool tiles in two rows of four weighted cells, dimmed behind at 0.48.
         */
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
            // wechatLinked is read once when the sheet opens, so the tile's label and action stay
            // as they were even if the link state changes while the sheet is shown.
            boolean linked = wechatLinked;
            second.addView(toolTile(linked ? "断开微信链接" : "链接微信", android.R.drawable.ic_menu_share, linked ? this::unlinkWechat : this::showWechatDialog, dialog), toolParams());
            second.addView(NativeStoryWorld.chatTile(context, api, personaId, dialog), toolParams());
            // Two empty weighted Views fill the second row to four cells, so its tiles get the
            // same width as the first row's.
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

        /**
         * Tile of a 52dp icon over a label; tapping dismisses the sheet before running the action,
         * so a dialog opened by the action is not stacked under the sheet.
         */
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
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = NativeUi.dp(context, 5);
            tile.addView(label, labelParams);
            NativeUi.clickable(tile, () -> {
                dialog.dismiss();
                action.run();
            });
            return tile;
        }

        /**
         * A staged attachment is handled elsewhere and ends here. Otherwise a user label bubble
         * and a waiting assistant bubble are added, the media turn is queued, and
         * processNextMessage starts it at once if nothing else is active.
         */
        void onImagePicked(Uri imageUri) {
            if (NativeChatAttachments.stage(this, imageUri)) return;
            if (imageUri == null || destroyed) return;
            String label = NativeChatVideo.pickedLabel(this, imageUri);
            appendBubble("user", label);
            TextView waiting = appendBubble("assistant", activeMessage == null ? "正在发送媒体…" : "媒体已加入发送队列…");
            PendingMessage message = new PendingMessage(label, imageUri, waiting);
            // The merge decision is taken before the message joins the queue, so a transfer
            // reaction pending at this moment is folded into this turn.
            message.mergeTransferTurn = beginTransferMerge();
            outgoingMessages.addLast(message);
            NativeChatHistoryCache.checkpoint(this);
            processNextMessage();
        }

        void showWechatDialog() {
            showWechatDialog(null);
        }

        /**
         * wechatAccountsLoading blocks a second request while one is in flight; it is reset as the
         * first step of the callback so every outcome releases it.
         */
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
                    // account_id is preferred and bot_id is the fallback, the same order
                    // connectWechatAccount uses.
                    String botId = account == null ? "" : account.optString("account_id", account.optString("bot_id", ""));
                    String linkedPersonaName = account == null
                            ? ""
                            : account.optString("linked_persona_name", "").trim();
                    String linkedPersonaId = account == null
                            ? ""
                            : account.optString("linked_persona_id", "").trim();
                    String title = note.isEmpty() ? botId : note;
                    boolean selectedRole = personaId.equals(linkedPersonaId);
                    // Builds "online/offline" plus one of three link notes: linked to this
                    // persona, free to link, or linked to another named persona; the row for this
                    // persona is also drawn in the accent colour.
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
                    // The top margin is added only from the second row on, so the list starts
                    // flush with the scroll area.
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
                // The account list scrolls inside a fixed 330dp area, so a long list does not
                // stretch the dialog.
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

        /**
         * A local handler may take over the connection; otherwise the account is checked before
         * anything is sent. A null account gives an empty id and stops at the toast, before
         * account is dereferenced again.
         */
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
            // Already linked to this persona: the state is marked linked and onConnected runs
            // without any request.
            if (personaId.equals(linkedPersonaId)) {
                wechatLinked = true;
                if (onConnected != null) {
                    onConnected.run();
                }
                Toast.makeText(context, "当前角色已经连接这个微信", Toast.LENGTH_SHORT).show();
                return;
            }
            // Linked to another persona: refused locally, because one account serves only one
            // persona.
            if (!linkedPersonaId.isEmpty()) {
                Toast.makeText(context, "一个微信只能连接一个角色，如需连接新角色，请先断开已绑定人设。", Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject payload = new JSONObject();
            try {
                payload.put("account_id", botId);
            } catch (Exception ignored) { }
            // Posts the account id to this persona's link path; wechatLinked and onConnected
            // change only on success, while the toast shows either result.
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

        /**
         * Sets wechatLinked to true when any account's linked_persona_id equals this persona; on
         * failure or after destroy the previous value is kept.
         */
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
                // Dims the content behind the dialog by 10% in the light theme and by 22%
                // otherwise.
                windowParams.dimAmount = NativeUi.LIGHT ? 0.10f : 0.22f;
                window.setAttributes(windowParams);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(NativeUi.MUTED);
            }
        }

        /**
         * Asks for confirmation first; a local disconnect handler may take over, otherwise the
         * link is deleted on the server and wechatLinked is cleared only after success.
         */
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

        /**
         * Reads the voice configuration and then tries to resolve historical voice messages. A
         * failed response leaves voice disabled; auto-play defaults to true and the probability to
         * 50 when voice is enabled.
         */
        private void loadVoice() {
            api.get(NativePayloadProtection.s("") + personaId, response -> {
                voiceEnabled = response.isSuccessful() && response.data.optBoolean("enabled", false);
                voiceAutoPlay = voiceEnabled && response.data.optBoolean("auto_play", true);
                // The probability is clamped to 0..100 (150 becomes 100) and forced to 0 when
                // voice is disabled, so later checks only need to test it against 0.
                voiceReplyProbability = voiceEnabled
                        ? Math.max(0, Math.min(100, response.data.optInt("reply_probability", 50)))
                        : 0;
                partialVoiceMode = response.data.optString("partial_voice_mode", "mixed");
                if (!"repeat".equals(partialVoiceMode)) {
                    partialVoiceMode = "mixed";
                }
                // Marks the config as present before resolving, since
                // resolveInitialMessageModalities renders text-only while this flag is false.
                voiceConfigLoaded = true;
                resolveInitialMessageModalities();
            });
        }

        /**
         * Reads reply settings: the private progress option and the transfer merge flag, which
         * stays true when the reply object is absent.
         */
        private void loadReplySettings() {
            api.get(NativePayloadProtection.s(""), response -> {
                if (destroyed || !response.isSuccessful()) {
                    return;
                }
                JSONObject payload = response.data;
                boolean privateProgressChanged = NativePrivateReplyProgress.applySetting(this, payload);
                JSONObject reply = payload.optJSONObject("reply");
                mergeTransferTurns = reply == null || reply.optBoolean("merge_transfer_turns", true);
                // Re-renders only when the progress setting actually changed and there are
                // messages; the render cache is invalidated first so rows already built are not
                // reused under the old setting.
                if (privateProgressChanged
                        && latestMessages != null
                        && latestMessages.length() != 0) {
                    NativeChatHistoryCache.invalidateRender(this);
                    renderTimeline();
                }
            });
        }

        /**
         * Fetches the recent history (rounds=100). Returns without fetching while a message is
         * active or queued; processNextMessage refreshes the snapshot once the queue is empty.
         */
        private void loadMessages() {
            if (destroyed || activeMessage != null || !outgoingMessages.isEmpty()) {
                return;
            }
            NativeLoadingFeedback.threadRestart(messages);
            NativeChatHistoryCache.restore(this);
            long generation = pollGeneration;
            // The loading placeholder is shown only for a truly empty screen, checked after the
            // history cache has been restored, so cached rows are not hidden behind a spinner.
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
                            // Failure handling: when the placeholder was showing and the account
                            // still matches, a retry view replaces it only if there is nothing
                            // else to show. Port recovery may then retry loadMessages on its own;
                            // when the account changed nothing is offered at all.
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

        /**
         * Decides when the first render happens and whether old replies are drawn as voice.
         * Without voice config it renders text as soon as messages exist; with voice disabled or
         * at 0% it renders directly; otherwise it looks up stored voice for each assistant run
         * after a user message, exactly once per screen.
         */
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
            // Counts the lookups down and renders only when the last one finishes, and only if no
            // message is in flight; in that case processNextMessage renders once the queue drains.
            Runnable finish = () -> {
                if (remaining.decrementAndGet() == 0 && !destroyed
                        && activeMessage == null && outgoingMessages.isEmpty()) {
                    renderTimeline();
                }
            };
            for (VoiceBurst candidate : candidates) {
                // A reference already queried is not asked again, but it still counts down so the
                // total still reaches zero.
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
                            // An empty transcript from the service falls back to the run's own
                            // joined text.
                            String readText = transcript.trim().isEmpty() ? candidate.transcript : transcript;
                            VoiceBurst readCandidate = voiceBurstForMode(
                                    candidate,
                                    messageCount,
                                    readText,
                                    replaceStreaming,
                                    resolvedMode
                            );
                            // The text stays visible beside the voice bubble only in repeat mode
                            // when the voice did not replace the streamed text.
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

        /**
         * Cancels both timers and resets every merge field; held prompts are dropped without being
         * sent.
         */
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

        /**
         * Restarts the 30-second expiry, so each call pushes it back: a transfer at 0s schedules
         * the reset for 30s, and a message claiming it at 10s moves the reset to 40s.
         */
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

        /**
         * Ignored when merging is off or the id is not positive. State older than 30 seconds is
         * dropped before the id is added, and transferCreatePending ends because the server has
         * returned a real id.
         */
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

        /**
         * With no ids recorded every prompt matches; otherwise the prompt must contain
         * "chat-transfer-settlement:" followed by one of the ids, so id 42 matches
         * "...chat-transfer-settlement:42...".
         */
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

        /**
         * A run of assistant text messages following one user turn, as voiceBurstAt builds it: the
         * reference derived from its first message, that message's key, the keys of the rest, the
         * joined text, and the merged chat-turn identity.
         */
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

        /**
         * Returns true when the outgoing message should carry the pending transfer reaction. Only
         * the first message claims it, since the flag it sets makes later calls return false.
         * State older than 30 seconds is cleared and not claimed, and with nothing pending there
         * is nothing to claim. The queued standalone reaction task is cancelled so the held
         * prompts wait on this message.
         */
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

        /**
         * The claiming message reached the server: the merge window is refreshed and its 30-second
         * reset restarted, while the ids and prompts are kept until the reply finishes.
         */
        private void commitTransferMerge(PendingMessage pending) {
            if (pending == null || !pending.mergeTransferTurn) return;
            transferMergeUpdatedAt = System.currentTimeMillis();
            scheduleTransferMergeCleanup();
        }

        /**
         * The claiming message failed: the claim is released and each held prompt goes back
         * through queueTransferReaction, which now schedules standalone requests because the claim
         * flag is false.
         */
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

        /**
         * Trims each prompt, skips blank or null ones and separates the rest with a blank line:
         * ["a", " ", "b "] becomes "a\n\nb".
         */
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

        /**
         * Blank prompts and calls after destroy are ignored. While a message has claimed the merge
         * and the prompt matches its transfers, the prompt is only held, without duplicates.
         * Otherwise it joins the held list and a zero-delay task is re-posted; calls in the same
         * loop turn each cancel the previous task, so they end up as one joined request.
         */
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
            // When it runs, the task empties all merge state first and only then sends the joined
            // prompts, so a prompt queued meanwhile starts a new batch.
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

        /**
         * Sends the composer text. Story mode and staged attachments can take the send first;
         * blank text or a destroyed screen does nothing. The input is cleared, the user bubble is
         * added optimistically and a waiting assistant bubble is added whose text depends on
         * whether another turn is already active.
         */
        private void send() {
            if (NativeStoryWorld.sendFromChat(root)) return;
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
            // Marks the turn as typed composer text, as opposed to picked media, for the
            // text-burst handling.
            pending.burstComposerText = true;
            outgoingMessages.addLast(pending);
            NativeChatHistoryCache.checkpoint(this);
            processNextMessage();
        }

        /**
         * Starts the next queued turn when none is active. The text-burst helper may take over
         * first. When the queue is empty it renders the timeline, clearing any deferred-render
         * flag, and fetches a fresh snapshot.
         */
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

        /**
         * Sends the active turn to the server. The pending == activeMessage check makes a late
         * retry for a turn that has already finished do nothing. Images are uploaded; text is
         * posted with its requestId. Both paths, on success, begin progress, commit the transfer
         * merge, acknowledge the turn and start pollReply.
         */
        private void dispatchActiveMessage(PendingMessage pending) {
            if (!NativeChatLive.sameAccount(this)) return;
            if (destroyed || pending == null || pending != activeMessage) return;
            NativeChatLive.dispatched(this, pending);
            pending.waiting.setText(pending.imageUri == null ? "正在回复…" : "正在查看图片…");
            pending.waiting.setTextColor(NativeUi.MUTED);
            // Taking a new generation for this request makes any poll chain of an earlier request
            // stale.
            long requestGeneration = ++pollGeneration;
            if (pending.imageUri != null) {
                NativeApiClient.JsonCallback imageCallback = response -> {
                    if (!NativeChatLive.sameAccount(this)) return;
                    if (requestGeneration != pollGeneration || destroyed) return;
                    if (!response.isSuccessful()) {
                        // offer() returning true means port recovery took the failure and will
                        // call the retry; only otherwise does the turn fail with a message.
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
            // Text, optional voice data and the voice_input flag go in the body; the requestId
            // passed alongside ties the server's answer to this turn.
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

        /**
         * Called by port recovery; it dispatches again only while this request's generation is
         * still current, and that dispatch takes a new generation.
         */
        private void retryPendingAfterPortRecovery(long requestGeneration) {
            if (destroyed || activeMessage == null || requestGeneration != pollGeneration) return;
            activeMessage.waiting.setText("端口已更换，正在重新发送…");
            activeMessage.waiting.setTextColor(NativeUi.MUTED);
            dispatchActiveMessage(activeMessage);
        }

        /**
         * Marks the active turn failed: any transfer claim is rolled back, the waiting bubble
         * shows the error in a pink tone, and the queue moves on.
         */
        private void failPendingMessage(long requestGeneration, String message) {
            if (requestGeneration != pollGeneration || activeMessage == null || destroyed) return;
            rollbackTransferMerge(activeMessage);
            activeMessage.waiting.setText(message);
            activeMessage.waiting.setTextColor(Color.rgb(255, 128, 153));
            finishPendingMessage(requestGeneration);
        }

        /**
         * activeMessage is cleared before afterFinish and processNextMessage, so the next queued
         * turn can become active right away.
         */
        private void finishPendingMessage(long requestGeneration) {
            if (requestGeneration != pollGeneration || destroyed) return;
            NativePrivateReplyProgress.finish(this);
            PendingMessage finished = activeMessage;
            activeMessage = null;
            NativeChatLive.afterFinish(this, finished);
            processNextMessage();
        }

        /**
         * Polls history for the reply to the active turn. Rounds 0 to 59 wait 850ms and rounds 60
         * to 90 wait 1400ms, about 51s plus 43s, so round 91 gives up after roughly 94 seconds,
         * shows a notice and finishes the turn.
         */
        void pollReply(String marker, long requestGeneration, int rounds, String lastValue, int sameCount,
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
                // Checked before the request too, so a chain whose reply another owner has taken
                // stops without fetching.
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
                    // The live outcome steers the round: 3 fails the turn, 2 finishes it at once,
                    // 1 runs the final handling below, and any other value keeps polling with the
                    // latest signature.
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
                    // Only rows after this turn's marker count: the text segments, their joined
                    // value and the newest image. value + image is the signature compared between
                    // rounds.
                    List<String> segments = assistantSegmentsAfter(items, liveChatMarker);
                    String value = joinReplySegments(segments);
                    String image = assistantImageAfter(items, liveChatMarker, personaId);
                    String fallbackImage = assistantImageFallbackAfter(items, liveChatMarker, personaId);
                    String signature = value + image;
                    // stableCount is the number of consecutive rounds with the same non-empty
                    // signature; it is reset to 0 when the signature is empty or changes.
                    int stableCount = value.isEmpty() && image.isEmpty() ? 0
                            : signature.equals(lastValue) ? sameCount + 1 : 0;
                    // A newly seen reply image is appended once; repeated rounds with the same URL
                    // add nothing.
                    if (activeMessage != null && !image.isEmpty() && !image.equals(activeMessage.replyImageUrl)) {
                        activeMessage.replyImageUrl = image;
                        appendImage("assistant", image, fallbackImage);
                        NativeChatLive.rememberReplyImage(this);
                    }
                    // Changed text either waits for voice, only updating segment targets, or is
                    // revealed progressively when voice replies are off.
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
                    // Final handling: the turn is marked final, its transfer merge state is
                    // cleared with transfers reloaded, and an empty reply removes the waiting
                    // bubble and finishes the turn.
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
                    // Text is revealed directly when voice is off or when the reply arrived
                    // through an external transport.
                    if (!voiceEnabled || voiceReplyProbability <= 0 || assistantAfterExternal(items, liveChatMarker)) {
                        revealReply(completed, segments, requestGeneration);
                        return;
                    }
                    updateReplySegments(completed, segments);
                    VoiceBurst replyBurst = voiceBurstAfter(items, liveChatMarker);
                    // Voice is produced only when the reply run belongs to the app channel and
                    // this persona.
                    if (replyBurst != null && replyBurst.voiceChatTurn != null
                            && "app".equals(replyBurst.voiceChatTurn.optString("channel"))
                            && replyBurst.voiceChatTurn.optString("persona_id").equals(personaId)) {
                        // Mixed mode applies only for probabilities strictly between 0 and 100;
                        // then only the last few segments are voiced, e.g. 3 segments give a count
                        // of 2 and "b" and "c" of [a, b, c] are spoken.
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
                                // A callback that is no longer current is ignored, so a late voice
                                // result cannot alter a newer display.
                                if (!NativeChatVoiceDisplay.currentCallback(this)) return;
                                String actualMode = "repeat".equals(mode) ? "repeat" : "mixed";
                                // A segment count of 0 or less from the service falls back to the
                                // count requested.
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
                                // With auto-play, a complete voice first collapses the text
                                // bubbles into the waiting bubble; the reveal then follows
                                // playback and the turn finishes when playback completes or fails.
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

        /**
         * One reply bubble being revealed: target is its full text, visibleLength the UTF-16
         * length of the revealed prefix, and bubble stays null until a first character must show.
         */
        static final class ProgressiveSegment {
            String target = "";
            int visibleLength;
            TextView bubble;
            NativeCharacterReveal.TextState reveal;

            ProgressiveSegment(TextView bubble) {
                this.bubble = bubble;
            }
        }

        /**
         * Starts the text reveal for the active turn; revealScheduled ensures a single tick chain
         * per message even when new text arrives every poll.
         */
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

        /**
         * Brings the segment list to the new texts. New segments are added without bubbles; a
         * changed target keeps only the revealed part that still matches, e.g. visible 9 of "Hello
         * wor" becomes 6 for "Hello there"; surplus segments are removed together with their rows.
         */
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

        /**
         * Prepares the turn for a complete voice reply: stops any reveal, removes all extra
         * segment rows and rebinds segment 0 to the waiting bubble with no reveal state.
         */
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

        /**
         * The long passed in by onPlaybackStarted is taken as the playback length in ms. A value
         * of 300 or less falls back to 180ms per code point within 900..60000ms: 20 code points
         * give 3600ms, and reveal time becomes 3600 - 120 = 3480ms (at least 600). The reveal
         * starts from the progress already shown.
         */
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

        /**
         * Playback ended: the whole text is shown at once, ticking stops, and a final turn
         * finishes. A voice-only display is handed to its own finisher instead.
         */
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

        /**
         * Runs about every 16ms while text remains. Without voice it adds 0.32 code points per
         * tick, about 20 per second. A tick that finds the screen or turn stale only clears the
         * scheduled flag.
         */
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
              // Linear in playback time and never backwards: start 4, total 24, 2000ms, 500ms
              // elapsed gives 4 + 20 × 0.25 = 9 code points.
              final double progress = Math.min(1.0, elapsed / message.voiceRevealDurationMs);
              next = message.voiceRevealStartCodePoints +
                (total - message.voiceRevealStartCodePoints) * progress;
              next = Math.min(total, next);
              if (next < message.revealProgress) next = message.revealProgress;
            } else {
              next = Math.min(total, next + 0.32);
            }
            applyVisibleReplyProgress(message, next);
            // Follows the tail unless the live helper says not to or the reader is holding an
            // earlier position.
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

        /**
         * Counts code points, not chars, so a surrogate-pair emoji counts as one revealed
         * character.
         */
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

        /**
         * Spreads the clamped progress over segments in order: targets "ab" and "cde" with
         * progress 3.5 show all of the first and 1.5 of the second. Segments with nothing visible
         * are reset to 0 and get no bubble yet.
         */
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
            // Converts the whole visible code points back to a UTF-16 offset, so visibleLength
            // never points into the middle of a surrogate pair.
            segment.visibleLength = segment.target.offsetByCodePoints(0, visibleCodePoints);
            bubble.setTextColor(NativeUi.TEXT);
          }
        }

        /**
         * Creates a segment's bubble on demand, inserting its row just after the nearest earlier
         * segment's bubble or after the waiting bubble, so segments stay in order even if rows
         * were added below.
         */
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
          // Stops any running view animation and forces full opacity so the new bubble shows at
          // once for the reveal.
          segment.bubble.animate().cancel();
          segment.bubble.setAlpha(1f);
          return segment.bubble;
        }

        /**
         * Resets the reveal to nothing: segment 0 goes back to the emptied waiting bubble and
         * every later segment loses its row.
         */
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

        /**
         * Removes a bubble's whole row, and only when that row is a direct child of the message
         * column; a null or detached bubble does nothing.
         */
        private void removeBubbleRow(final TextView bubble) {
          final View row = bubbleRow(bubble);
          if (row != null && row.getParent() == messages) {
            messages.removeView(row);
          }
        }

        /**
         * Length of the shared prefix in chars; a null side counts as empty.
         */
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

        /**
         * Posts a reward request with a time-based trigger_ref. A reply_prompt in the answer
         * becomes a queued transfer reaction; otherwise feedback and decisions are shown, and
         * transfers are reloaded either way.
         */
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

        /**
         * For each decision, a reply_prompt hides that transfer's settlement row and queues the
         * reaction; otherwise the row is released and any feedback becomes a bubble. Returns
         * whether at least one reaction was queued.
         */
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

        /**
         * Posts the joined transfer prompt as a message. On failure the settlement named in the
         * prompt is released and transfers reloaded, so the result row reappears; on success the
         * reply is polled.
         */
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

        /**
         * Attempts 0 to 59 wait 120ms and later ones 250ms, so attempt 361 gives up after about
         * 7.2s plus 75s, releasing the withheld settlement.
         */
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
                // Counts polls where the same non-empty reply came back again; any change or empty
                // reply resets it to 0.
                int nextStableCount =
                  !reply.isEmpty() && reply.equals(lastReply) ? stableCount + 1 : 0;
                // Accept the reply once it is complete or has stayed unchanged for several polls
                if (!reply.isEmpty() &&
                  (assistantAfterComplete(timeline, input) ||
                    nextStableCount >= 8)) {
                  // The reply is accepted when the run is marked complete or stayed unchanged for
                  // 8 polls, about 2 seconds at the 250ms interval. The settlement row is
                  // released, voice is synthesized when enabled with auto-play, and the timeline
                  // is refreshed.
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
                  // Only the success of this first fetch is checked; the transfer list comes from
                  // the history request inside it, and the timeline is rendered even if that
                  // history request fails.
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

        /**
         * Creates a transfer. With merging on, the create is marked pending before the request, so
         * a message sent meanwhile can already claim the reaction.
         */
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
              // On success the new id joins the merge set and its settlement row is withheld, then
              // after a random 250 to 650ms delay the persona's decision is requested; a failed
              // decision or one asking for no reply releases the row again.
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
                // Math.random() × 401 lies in [0, 401), and the cast truncates it to 0..400, so
                // the delay is 250 to 650ms.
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

        /**
         * Replaces latestTransfers after local archive preparation; rendering waits while a turn
         * is active or queued and is marked deferred instead.
         */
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

        private void refreshMessagesSnapshot() {
            if (destroyed || activeMessage != null || !outgoingMessages.isEmpty()) return;
            long startedGeneration = pollGeneration;
            String path = NativePayloadProtection.s("") + personaId + "/messages?rounds=100&t=" + System.currentTimeMillis();
            NativeChatLive.getHistory(this, api, path, response -> applyMessagesSnapshot(startedGeneration, response));
        }

        // Rows already reached latestMessages through NativeChatLive; this only drops a stale
        // snapshot, offers a failed one to port recovery and renders once idle.
        private void applyMessagesSnapshot(long startedGeneration, NativeApiClient.Response response) {
            if (destroyed || startedGeneration != pollGeneration) return;
            if (!response.isSuccessful()) {
                portRecovery.offer(response, this::refreshMessagesSnapshot);
                return;
            }
            if (activeMessage != null || !outgoingMessages.isEmpty()) {
                timelineRenderDeferred = true;
                return;
            }
            timelineRenderDeferred = false;
            renderTimeline();
        }

        /**
         * Renders only when idle and when at least messages or transfers exist, so an empty first
         * load keeps its loading view.
         */
        private void refreshTimelineWhenIdle() {
            if (destroyed || activeMessage != null || !outgoingMessages.isEmpty()) return;
            if (latestMessages.length() == 0 && latestTransfers.length() == 0) return;
            renderTimeline();
        }

        /**
         * Full-screen receipt for one transfer. The icon and colour depend on returned, claimed or
         * otherwise; the title is chosen from the direction and the status. Only a pending
         * transfer from the persona to the user gets claim and return buttons; all others get a
         * single back button.
         */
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
            // The settlement time line appears only for claimed or returned transfers that carry
            // claimed_at.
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
                // Claim and return both post to the transfer's id path with an empty body. On
                // success the dialog closes, a reply_prompt becomes a queued reaction or else
                // feedback becomes a bubble, and transfers are reloaded; a failure only shows a
                // toast.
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
            // Request cards use a brighter orange without a border, settlement cards a darker one
            // with a 1dp light border; the card opens the receipt dialog when tapped.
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
            // The settlement card and the request card share their layout; only the colour, the
            // border and the badge symbol differ.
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
            // Card width is the screen width minus 116dp, kept between 168dp and 236dp. At 1080px
            // and density 3 this gives min(708, max(504, 732)) = 708px.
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

        /**
         * The millisecond field wins; otherwise the string field is parsed with timelineMillis,
         * whose Long.MAX_VALUE means unparseable. A parsed value is shown in Asia/Shanghai time.
         * As a last resort the raw string is shown with "T" replaced by a space and a trailing Z
         * or ±hh:mm or ±hhmm offset removed, and "--" is shown when the field is empty.
         */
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

        /**
         * Uses the cached avatar unless it is null or recycled; the placeholder shows a fixed
         * label for the user and the persona name otherwise. Persona avatars are also tied to the
         * persona pages, and both are registered with the avatar cache so they can be repainted
         * later.
         */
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
            // A null history is stored as an empty array, so renderTimeline never sees null.
            latestMessages = next == null ? new JSONArray() : next;
            renderTimeline();
        }

        /**
         * Sort data for one timeline row. Transfers take created_at_ms; messages take
         * timestamp_ms, then created_at_ms; without a positive value the time string is parsed,
         * and an unparseable one sorts last as Long.MAX_VALUE. order records insertion order for
         * ties.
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
                this.time = time == null ? "" : time.trim();
                long millis = data.optLong(transfer ? "created_at_ms" : "timestamp_ms", 0L);
                if (!transfer && millis <= 0L) millis = data.optLong("created_at_ms", 0L);
                this.sortMillis = millis > 0L ? millis : timelineMillis(this.time);
                this.order = order;
            }
        }

        /**
         * Rebuilds the message column. It stops early when the history cache defers, when a
         * selection is kept or active, or when there is nothing to show; every exit finishes the
         * timeline and notifies the phone pages.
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
            // The empty hint is shown only when nothing is in flight through the live helper and
            // neither messages nor transfers exist.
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
            // Messages pass three filters in order: the per-turn assistant limit, the history
            // cache window, and the live helper's rows.
            JSONArray timelineMessages = NativeChatLive.timelineRows(this,
                    NativeChatHistoryCache.window(this, visibleTimelineMessages(latestMessages, replyMessageLimit)));
            for (int i = 0; i < timelineMessages.length(); i++) {
                JSONObject data = timelineMessages.optJSONObject(i);
                if (data != null) timeline.add(new TimelineEntry(data, false,
                        data.optString("timestamp", data.optString("created_at", "")), order++));
            }
            // At most the first 30 entries of latestTransfers become rows.
            for (int i = 0, limit = Math.min(30, latestTransfers.length()); i < limit; i++) {
                JSONObject transfer = latestTransfers.optJSONObject(i);
                if (transfer == null) continue;
                timeline.add(new TimelineEntry(transfer, true, transfer.optString("created_at", ""), order++));
                // A claimed or returned transfer also gets a copied result row stamped with its
                // claim time, unless its id is withheld while a reaction is pending.
                String status = transfer.optString("status", "");
                int settlementId = transfer.optInt("id", 0);
                // A settled transfer also gets a result row at its claim time
                if (("claimed".equals(status) || "returned".equals(status))
                        && !withheldSettlementIds.contains(settlementId)) try {
                    JSONObject claimed = new JSONObject(transfer.toString());
                    claimed.put("_transfer_result", true);
                    claimed.put("created_at_ms", transfer.optLong("claimed_at_ms",
                            transfer.optLong("created_at_ms", 0L)));
                    claimed.put("created_at", transfer.optString("claimed_at",
                            transfer.optString("created_at", "")));
                    timeline.add(new TimelineEntry(claimed, true,
                            claimed.optString("created_at", ""), order++));
                } catch (Exception ignored) {}
            }
            StableChatRows.insertTransfers(timeline);
            long previousTime = 0L;
            for (TimelineEntry item : timeline) {
                NativeChatTimeline.closeEntry(this);
                long current = item.sortMillis;
                // A divider is added only when the decor returns one, and previousTime moves only
                // then, so the next gap is measured from the last divider shown.
                View timeDivider = NativeChatDecor.createTimeDivider(context, current, previousTime);
                if (timeDivider != null) {
                    messages.addView(timeDivider);
                    previousTime = current;
                }
                JSONObject data = item.data;
                boolean transfer = item.transfer;
                // The timeline helper may take the entry itself, in which case nothing else is
                // drawn for it.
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
                    if (!emojiUrl.isEmpty()) {
                        appendEmoji(role, emojiUrl);
                        bindLastMessage(data);
                        continue;
                    }
                    NativeChatAttachments.appendHistoryImages(this, role, data, personaId);
                    String text = NativeMessageUtils.messageText(data);
                    String source = NativeMessageUtils.sourceLabel(data);
                    String audio = NativeMessageUtils.firstAudioUrl(data, personaId);
                    // Audio messages become a voice bubble from history and skip the text path.
                    if (!audio.isEmpty()) {
                        String transcript = NativeMessageUtils.firstAudioTranscript(data);
                        TextView voice = appendBubble(role, "");
                        NativeVoiceMessages.bindHistory(voice, api, data);
                        bindLastMessage(data);
                        continue;
                    }
                    if (text.isEmpty()) continue;
                    String messageKey = stableMessageKey(data);
                    // A voice record whose first key is this message draws the voice bubble, plus
                    // the text first in repeat mode; messages covered by a voice record are
                    // skipped entirely.
                    VoiceReplyRecord voiceReply = voiceReplies.get(messageKey);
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
            // After the rebuild the column follows the bottom unless tail-follow is off or the
            // reader holds an earlier position.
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
         * Drops duplicates by stable key and caps each run of assistant messages after a user
         * message: with limit 3, a user message followed by a1..a5 keeps a1..a3. A hidden
         * user-turn boundary starts a new run and counts as its first message.
         */
        private static JSONArray visibleTimelineMessages(JSONArray source, int replyMessageLimit) {
            JSONArray output = new JSONArray();
            if (source == null) return output;
            Set<String> seen = new HashSet<>();
            int limit = Math.max(1, replyMessageLimit);
            int assistantRun = 0;
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null || !seen.add(stableMessageKey(item))) continue;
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
         * Prefers id and then message_id as "id:<value>"; otherwise joins role, canonical source,
         * source, type, content and a time with the U+001F separator, so the same message gives
         * the same key on every render.
         */
        private static String stableMessageKey(JSONObject item) {
            String id = item.optString("id", "").trim();
            if (id.isEmpty()) id = item.optString("message_id", "").trim();
            if (!id.isEmpty()) return "id:" + id;
            String time = item.optString("timestamp", "").trim();
            if (time.isEmpty()) time = item.optString("created_at", "").trim();
            if (time.isEmpty()) time = String.valueOf(item.optLong("timestamp_ms", 0L));
            Object content = item.opt("content");
            return item.optString("role", "") + '\u001F' + NativeMessageUtils.canonicalSource(item) + '\u001F'
                    + item.optString("source", "") + '\u001F' + item.optString("type", "") + '\u001F'
                    + String.valueOf(content == null ? "" : content) + '\u001F' + time;
        }

        /**
         * Adds a fixed 116dp sticker row at once; when its bitmap fails to load the row is removed
         * again.
         */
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
            messages.addView(row, rowParams);
            api.loadBitmap(url, b -> {
                if (destroyed) return;
                if (b == null || b.isRecycled()) {
                    if (row.getParent() == messages) messages.removeView(row);
                    return;
                }
                view.setImageBitmap(b);
                view.setBackgroundColor(0);
            });
        }

        /**
         * Adds the image row at once and leaves loading and tap-to-preview to the media gallery,
         * with previewUrl as the alternative source.
         */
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
         * A preloaded bitmap is used at once. An empty URL, or one equal to the alternative,
         * removes the row, as does a failed load.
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
                if (destroyed) return;
                if (bitmap == null || bitmap.isRecycled()) {
                    if (row.getParent() == messages) messages.removeView(row);
                    return;
                }
                NativeLoadingFeedback.bitmap(view, bitmap);
                NativeUi.clickable(view, () -> showImagePreview(bitmap));
            });
        }

        /**
         * Full-screen viewer on a near-opaque dark backdrop; tapping the image or the close button
         * dismisses it. A null or recycled bitmap opens nothing.
         */
        private void showImagePreview(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) return;
            Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar);
            FrameLayout layout = new FrameLayout(context);
            layout.setBackgroundColor(Color.argb(245, 4, 5, 10));
            ImageView view = new ImageView(context);
            view.setImageBitmap(bitmap);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setContentDescription("图片大图，点击关闭");
            // The image fills the dialog.
            layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView close = NativeUi.button(context, "×", 48);
            close.setTextSize(30);
            close.setBackground(NativeUi.ripple(context, Color.argb(130, 0, 0, 0), 24));
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(NativeUi.dp(context,48), NativeUi.dp(context,48), Gravity.TOP | Gravity.END);
            closeParams.topMargin = NativeUi.dp(context, 18);
            closeParams.rightMargin = NativeUi.dp(context, 16);
            layout.addView(close, closeParams);
            NativeUi.clickable(close, dialog::dismiss);
            NativeUi.clickable(view, dialog::dismiss);

            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            dialog.show();
            if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        private TextView appendBubble(String role, String text) {
            return appendBubble(role, text, "");
        }

        private TextView appendBubble(String role, String text, String source) {
            return appendBubble(role, text, source, -1);
        }

        /**
         * Inserts a new bubble row directly below the anchor's row; without a row for the anchor
         * it appends at the end.
         */
        private TextView appendBubbleAfter(TextView anchor, String role, String text) {
            View row = bubbleRow(anchor);
            int index = row == null ? -1 : messages.indexOfChild(row);
            return appendBubble(role, text, "", index >= 0 ? index + 1 : -1);
        }

        /**
         * Walks up from the bubble to the ancestor that is a direct child of the message column;
         * returns null when the bubble is not in the column.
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
         * Stored as the bubble's tag; updateVoiceBubbleLabel reads it and does nothing while the
         * transcript is shown.
         */
        private static final class VoiceBubbleState {
            boolean transcriptVisible;
            final VoiceReplyRecord record;
            VoiceBubbleState(VoiceReplyRecord record) {
                this.record = record;
            }
        }

        /**
         * Builds a bubble row: avatar on the outside and content weighted to fill the rest. Max
         * width is the smaller of 70% of the screen and the screen minus 66dp, at least 120dp:
         * 1080px at density 3 gives min(756, 882) = 756px. A non-empty third argument is drawn as
         * a small muted caption under the bubble.
         */
        private TextView appendBubble(String role, String text, String voiceRef, int index) {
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
            // Any index from 0 to the child count inserts there; -1 or anything else appends.
            if (index >= 0 && index <= messages.getChildCount()) {
                messages.addView(row, index, params);
            } else {
                messages.addView(row, params);
            }
            if (!NativeChatLive.skipTailFollow(this)) {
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
         * Same layout as appendBubble, into any parent. Avatar cache binding, persona binding and
         * tail scrolling happen only when the parent is the chat's message column, so bubbles
         * drawn elsewhere stay apart from this chat.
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

        /**
         * Always returns a record; it is stored, and its keys marked covered and archived, only
         * when the burst has a first message key.
         */
        private VoiceReplyRecord rememberVoiceReply(VoiceBurst burst,
                                                    String transcript,
                                                    String audioUrl,
                                                    boolean repeatText) {
            VoiceReplyRecord record = new VoiceReplyRecord(audioUrl, transcript);
            record.repeatText = repeatText;
            if (burst == null || burst.firstMessageKey.isEmpty()) return record;
            record.firstMessageKey = burst.firstMessageKey;
            record.coveredMessageKeys.addAll(burst.coveredMessageKeys);
            voiceReplies.put(burst.firstMessageKey, record);
            coveredVoiceMessageKeys.addAll(burst.coveredMessageKeys);
            NativeChatVoiceArchive.remember(this, record, burst.messageRef);
            return record;
        }

        /**
         * Archived records are kept; otherwise the record and its covered keys are removed, so the
         * next render shows those messages as text again.
         */
        private void forgetVoiceReply(VoiceReplyRecord record) {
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

        /**
         * Plays a prepared voice reply. The long given at playback start is stored as its duration
         * and shown on the label; on failure the record is forgotten and, while a turn is in
         * flight, the transcript replaces the bubble in place instead of a full render.
         */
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
                            record.durationMs = Math.max(0L, durationMs);
                            updateVoiceBubbleLabel(bubble, true);
                        }

                        @Override
                        public void onFailed(String reason) {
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

        /**
         * Flips between transcript and play label and always reports the click as handled.
         */
        private boolean toggleVoiceTranscript(VoiceBubbleState state,
                                              TextView bubble,
                                              VoiceReplyRecord record,
                                              View stopViewport) {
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
            if (bubble == null || !(bubble.getTag() instanceof VoiceBubbleState)) return;
            VoiceBubbleState state = (VoiceBubbleState) bubble.getTag();
            if (state.transcriptVisible) return;
            // Rounds up to whole seconds: 2300ms gives 3 and the label reads 3 seconds; 0ms shows
            // no duration.
            long seconds = Math.max(0L, (state.record.durationMs + 999L) / 1000L);
            String duration = seconds > 0L ? "  " + seconds + "秒" : "";
            bubble.setText((playing ? "▮▮" : "▶") + "  语音" + duration);
        }

        /**
         * Collects the assistant text after the marker up to the next user message, skipping
         * voice-call rows. Chunks are merged by overlap, and each segment holds only new text:
         * "Hello" then "lo world" yields " world" as the second segment.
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
                int previous = current.length();
                mergeChunk(current, NativeMessageUtils.messageText(message));
                if (current.length() > previous) {
                    texts.add(current.substring(previous));
                }
            }
            return texts;
        }

        /**
         * Joins trimmed non-blank segments, adding "。" when a segment does not end in one of the
         * listed punctuation marks: ["hi", "ok!"] gives "hi。ok!".
         */
        private static String joinReplySegments(List<String> segments) {
            StringBuilder joined = new StringBuilder();
            if (segments == null) return "";
            for (String segment : segments) {
                String text = segment == null ? "" : segment.trim();
                if (text.isEmpty()) continue;
                joined.append(text);
                char last = text.charAt(text.length() - 1);
                if ("，,。！？!?；;：:、…".indexOf(last) < 0) joined.append('。');
            }
            return joined.toString().trim();
        }

        private static VoiceBurst voiceBurstAfter(JSONArray messages, String userMessageKey) {
            int index = userMessageMarker(messages, userMessageKey);
            if (index < 0) return null;
            return voiceBurstAt(messages, index + 1);
        }

        /**
         * Returns the last image URL in the reply run, so a later image replaces an earlier one.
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
         * One burst candidate for each user message that is followed by a voiceable assistant run.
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
         * Gathers assistant text rows from start until a user message, or until a hidden boundary
         * after the first row. Any voice-call or external-transport row makes the whole run
         * ineligible. Blank and emoji rows are skipped; the first text row gives the reference and
         * key, and later ones become covered keys.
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
                if (text.isEmpty() || !NativeMessageUtils.firstEmojiUrl(message).isEmpty()) {
                    continue;
                }
                chatTurn = NativeVoiceTurnIdentity.mergeMessage(chatTurn, message);
                String key = stableMessageKey(message);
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
         * Voices all but one segment, capped at 2: 0 gives 0, 1 gives 1, 2 gives 1, 3 gives 2, 10
         * gives 2.
         */
        private static int mixedVoiceSegmentCount(int availableSegments) {
            if (availableSegments <= 1) return Math.max(0, availableSegments);
            return Math.min(2, Math.max(1, availableSegments - 1));
        }

        /**
         * Narrows a burst to the messages the voice actually covers, with the transcript replaced.
         */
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
            // In repeat mode without all, the new burst has the last message as first key and
            // covers nothing else.
            if (!all && "repeat".equals(mode)) {
                // Repeat mode only voices the last message of the burst.
                VoiceBurst repeated = new VoiceBurst(burst.messageRef, keys.get(keys.size() - 1),
                        new ArrayList<>(), transcript);
                repeated.voiceChatTurn = voiceChatTurn;
                return repeated;
            }
            // Otherwise the last count keys are taken, at least one: keys [k1, k2, k3] with count
            // 2 give k2 covering k3, and all gives k1 covering k2 and k3.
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
            // The hashed source is id (or message_id), time and text joined by "|", so the same
            // stored message yields the same reference on every load.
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
            // Formats both 32-bit values as "m" followed by 16 lowercase hex digits.
            return String.format(Locale.US, "m%08x%08x", Integer.valueOf(first), Integer.valueOf(second));
        }

        private static String assistantAfter(JSONArray payloads, String after) {
            return joinReplySegments(assistantSegmentsAfter(payloads, after));
        }

        /**
         * Finds the index of the user message a reply belongs to. The live helper and the voice
         * reply marker are asked first, -2 meaning they do not decide; then the newest user
         * message whose text equals the marker or contains its transfer marker is used, or -1 when
         * none matches.
         */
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

        /**
         * Reads the digits after the marker's last ':' and releases that id, so "...settlement:42"
         * puts transfer 42's result row back into the timeline.
         */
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

        /**
         * True when any non-call row of the reply run came through an external transport; such
         * replies are revealed as text and not voiced.
         */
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

        /**
         * The last non-call row of the run decides, via is_last or else complete; a run with no
         * such row is not complete.
         */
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

        /**
         * Bare instance used only to draw story bubbles: apart from context and an empty persona
         * name, every field keeps its default.
         */
        private Screen(Context context) {
            this.context = context;
            personaName = "";
        }

        private void beginPrivateReplyProgress(PendingMessage message) {
            NativePrivateReplyProgress.begin(this, messages, scroll, message.waiting, message.requestId);
        }

        /**
         * Binds selection and long-press to the view and every descendant, so a press anywhere in
         * the row opens the message actions; the position passed is always -1.
         */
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

        /**
         * Draws one bubble into a foreign container. The throwaway Screen has no message column,
         * so the column-only steps in appendBubbleInto are skipped and avatars fall back to
         * placeholders.
         */
        static TextView renderStoryBubble(Context context, LinearLayout target, String role, String content,
                String createdAt) {
            return new Screen(context).appendStoryBubble(target, role, content, createdAt);
        }

        /**
         * Renders only for the current account. Any throwable aborts the timeline helper's pass
         * and is then rethrown, so the failure is not swallowed.
         */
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

        /**
         * Resets to the static layer: video stopped, image shown, background colour from the
         * override or from the theme when the override is 0. A custom chat style may set the
         * background; otherwise the user background bitmap is used when enabled, or the image is
         * cleared.
         */
        void applyChatBackground() {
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

        /**
         * Binds long-press and selection to the row most recently added to the column, which is
         * why callers invoke it right after appending.
         */
        public void bindLastMessage(JSONObject message) {
            if (message != null) {
                int childCount = messages.getChildCount();
                if (childCount > 0) {
                    bindMessageView(messages.getChildAt(childCount - 1), message);
                }
            }
        }

        /**
         * The burst* methods give the text-burst helper access to private bubble, finish and
         * render steps.
         */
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

        /**
         * Deletes by the stored conversation index (-1 when missing) and fingerprint.
         */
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
            new AlertDialog.Builder(context).setTitle("\u6d88\u606f\u64cd\u4f5c")
                    .setPositiveButton("\u5220\u9664\u8fd9\u6761\u6d88\u606f",
                    new NativeChatMessageDeleteClick(this, position, message)).setNegativeButton("\u53d6\u6d88", null).show();
            return true;
        }

        public boolean showMultiSelectActions(JSONObject message) {
            return NativeChatSelection.show(this, message);
        }

        /**
         * Stops recording and playback and drops a pending voice flag, so the next typed send is
         * not marked as voice.
         */
        void stopOrdinaryAudioForStory() {
            NativeVoiceInput voiceInput = this.voiceInput;
            if (voiceInput != null) {
                voiceInput.cancel();
            }
            voice.cancel();
            nextInputIsVoice = false;
        }

    }
}
