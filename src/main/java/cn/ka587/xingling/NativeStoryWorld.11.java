package cn.ka587.xingling;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryWorld {
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs file reads and novel checks one at a time, in submission order.
     */
    private static final ExecutorService FILES = Executors.newSingleThreadExecutor();
    // One pending document request per activity.
    private static final WeakHashMap<Activity, Result> DOCUMENTS = new WeakHashMap<>();

    /**
     * The screen is held weakly, so a pending document pick does not keep a closed screen alive.
     * The stamp records the screen's generation when the pick started.
     */
    private static final class Result {
        final WeakReference<Screen> screen;
        final int stamp;
        final BiConsumer<Screen, Uri> receiver;

        Result(Screen screen, BiConsumer<Screen, Uri> receiver) {
            this.screen = new WeakReference<>(screen);
            stamp = screen.stamp;
            this.receiver = receiver;
        }

        void accept(Screen screen, Uri uri) {
            receiver.accept(screen, uri);
        }
    }

    /**
     * Used only to leave the read loop and select the size message.
     */
    private static final class FileSize extends Exception {}

    static final class Screen {
        final Activity a;
        final NativeApiClient api;
        LinearLayout body;
        ScrollView scroll;
        final LinkedHashMap<String, DialogueAvatar> storyAvatars;
        final WeakHashMap bubbleSpeakers;
        final Palette p = new Palette();
        final ChatHost embedded;
        final PanelDialog dialog;
        final FrameLayout window;
        int stamp;
        String storySession;
        boolean busy;
        private Runnable openingVoice;
        private AlertDialog storyPicker;
        LinearLayout actions;
        LinearLayout timelineMessages;
        LinearLayout receiptActions;
        String talkId;
        String talkKey;

        private void showStoryPicker(String title, LinearLayout content, View focus) {
            // At most one picker is open at a time, and none for a stale screen or a hidden
            // window.
            if (!current(stamp) || storyPicker != null || !window.isShown()) {
                return;
            }
            int marker = stamp;
            ScrollView scroller = new ScrollView(a);
            scroller.addView(content, new FrameLayout.LayoutParams(-1, -2));
            scroller.setFocusableInTouchMode(true);
            scroller.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            AlertDialog opened = alert().setTitle(title).setView(scroller)
                    .setNegativeButton("关闭", null).create();
            storyPicker = opened;
            opened.setCanceledOnTouchOutside(false);
            opened.setOnDismissListener(ignored -> {
                // dismissStoryPicker clears the field before dismissing, so this early return
                // skips focus restoring on programmatic closes. It also ignores an older dialog
                // whose dismissal arrives after a newer picker opened.
                if (storyPicker != opened) return;
                storyPicker = null;
                if (current(marker) && focus != null && focus.isShown()) {
                    focus.requestFocus();
                }
            });
            showAlert(opened);
            // The window is only available once the dialog is shown, so this follows showAlert.
            if (opened.getWindow() != null) {
                opened.getWindow().setSoftInputMode(
                        android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // With FOCUS_BEFORE_DESCENDANTS the scroller takes focus ahead of any input inside it,
            // which, with the hidden soft-input mode, keeps the keyboard down when the picker
            // opens.
            scroller.requestFocus();
        }

        /**
         * The first personal URL saves the current avatar as the default. Later personal URLs keep
         * that saved default, so changing from personal A to personal B still restores the
         * original. An empty URL restores it only if a personal avatar was set, then drops both
         * markers.
         */
        private static void updateAvatar(JSONObject identity, String url) {
            if (url.isEmpty()) {
                if (identity.optBoolean("personal_avatar")) {
                    put(identity, "avatar_url", identity.optString("default_avatar_url"));
                }
                identity.remove("personal_avatar");
                identity.remove("default_avatar_url");
            } else {
                if (!identity.optBoolean("personal_avatar")) {
                    put(identity, "default_avatar_url", identity.optString("avatar_url"));
                }
                put(identity, "personal_avatar", true);
                put(identity, "avatar_url", url);
            }
        }

        private void dismissStoryPicker() {
            AlertDialog opened = storyPicker;
            storyPicker = null;
            if (opened != null) opened.dismiss();
        }

        private void progress(String personId, String action, JSONObject request, Runnable recover) {
            // Ignored while busy, after the story expires, or without a session id.
            if (busy || storyExpired() || storySession.isEmpty()) return;
            put(request, "story_session_id", storySession);
            // Stop any voice still queued from the previous round.
            stopRoundVoice();
            lockReply(true);
            error("正在保存剧情进度…");
            int started = stamp;
            // For start and restart, if the request is still pending after 3.2 s, the saved state
            // is read back. A matching save with run revision 0 is shown, so a slow or lost
            // response need not block the player.
            if ("start".equals(action) || "restart".equals(action)) {
                UI.postDelayed(() -> {
                    if (!current(started) || !busy) return;
                    error("正在核对已保存的进度…");
                    readPlay(personId, started, 0, read -> {
                        if (busy && read.isSuccessful()) {
                        JSONObject found = read.data.optJSONObject("run");
                        JSONObject savedBinding = read.data.optJSONObject("binding");
                        JSONObject savedIdentity = found == null ? null : found.optJSONObject("identity");
                        // A request without identity_id matches any saved identity; otherwise the
                        // saved identity id must be equal.
                        boolean samePlayer = !request.has("identity_id") || (savedIdentity != null
                                && request.optString("identity_id").equals(savedIdentity.optString("id")));
                        boolean committed = found != null && samePlayer
                                && request.optString("player_name").equals(found.optString("player_name"))
                                && request.optString("player_profile").equals(found.optString("player_profile"))
                                && request.optString("player_gender").equals(found.optString("player_gender"))
                                && found.optInt("revision", -1) == 0
                                // Start matches on the binding revision; restart needs a run
                                // other than the one in the request.
                                && ("start".equals(action)
                                ? savedBinding != null && savedBinding.optInt("revision", -1)
                                == request.optInt("revision")
                                : !request.optString("run_id").equals(found.optString("id")));
                        if (committed) {
                            showSavedProgress(personId, recover, read.data);
                        }
                        }
                    });
                }, 3200);
            }
            api.post(chatPath(personId, "/" + action), request, response -> {
                // Responses for a screen whose stamp has since changed are dropped.
                if (!current(started)) return;
                if (!response.isSuccessful()) {
                    // Only a failure releases the reply lock here.
                    lockReply(false);
                    if ("story_presence_ended".equals(response.data.optString("code"))) {
                        // The story presence has ended on the server.
                        close();
                        return;
                    }
                    dismissStoryPicker();
                    failureWithRefresh(response, "身份未确认，请刷新存档后再继续", () -> play(personId, recover));
                    return;
                }
                if (updatePresence(response.data)) {
                    showSavedProgress(personId, recover, response.data);
                }
            });
        }

        private void showSavedProgress(String personId, Runnable recover, JSONObject response) {
            talkKey = "";
            talkId = "";
            renderPlay(personId, recover, response, true);
            JSONObject run = response.optJSONObject("run");
            if (run == null) return;
            JSONArray turns = array(run, "turns");
            int startedSession = stamp;
            // Only a run whose single turn is the opening gets voiced.
            JSONObject opening = turns.length() == 1 ? turns.optJSONObject(0) : null;
            if (opening != null && opening.optBoolean("opening") && soundEnabled()) {
                // Voicing waits at most 3 s from now; at an 80 ms poll that is about 37 retries
                // before it gives up silently.
                long deadline = SystemClock.uptimeMillis() + 3000;
                // Clearing or replacing openingVoice cancels this task at its next run, since each
                // run first checks that it is still the current one.
                openingVoice = new Runnable() {
                    @Override
                    public void run() {
                        // A newer task has replaced this one.
                        if (openingVoice != this) return;
                        if (!current(startedSession) || busy || !soundEnabled()
                                || storySession.isEmpty() || storyExpired()
                                || !window.isAttachedToWindow()
                                || SystemClock.uptimeMillis() >= deadline) {
                            openingVoice = null;
                            return;
                        }
                        // Wait until the window is visible and focused, up to the deadline.
                        if (window.isShown() && window.hasWindowFocus()) {
                            openingVoice = null;
                            JSONArray parts = spokenParts(opening);
                            for (int part = 0; part < parts.length(); part++) {
                                JSONObject chunk = parts.optJSONObject(part);
                                if (chunk != null) enqueueVoice(personId, run, opening, chunk);
                            }
                        } else {
                            UI.postDelayed(this, 80);
                        }
                    }
                };
                UI.post(openingVoice);
            }
        }

        private TextView displayPart(JSONObject run, JSONObject message, String role, boolean typing) {
            // A missing cast entry gives the speaker name "旁白" and no art.
            JSONObject cast = "narrator".equals(role)
                    ? run.optJSONObject("narrator") : storyActor(run, role);
            TextView output = appendStoryBubble(role, cast == null
                    ? "旁白" : cast.optString("name", "旁白"), "",
                    cast == null ? "" : safeCastArt(cast.optString("avatar_url"))
            );
            // A typing bubble starts empty and is filled in later.
            if (!typing) setStoryText(output, message.optString("text"),
                    NativeChatBubbleAppearance.storyThought(message, role));
            return output;
        }

        private TextView appendStoryBubble(String role, String speaker, String text, String avatarUrl) {
            boolean local = "user".equals(role);
            TextView message = embedded == null
                    ? NativeChatView.Screen.renderStoryBubble(
                    a, timelineMessages, local ? "user" : "assistant", text, "")
                    : embedded.chat.appendStoryBubble(
                    timelineMessages, local ? "user" : "assistant", text, "");
            message.setTag("story-dialogue-text");
            // This assumes both bubble renderers return text nested in a LinearLayout row inside a
            // LinearLayout container; any other structure throws a ClassCastException here.
            LinearLayout row = (LinearLayout) message.getParent();
            LinearLayout container = (LinearLayout) row.getParent();
            container.setTag("story-message-bubble");
            if (!local) {
                TextView name = text(a, speaker, 12,
                        contrast(p.muted, p.bg), true);
                padding(name, a, 6, 2, 6, 2);
                WorldbookGlassChrome.speaker(name, p);
                row.addView(name, 0, new LinearLayout.LayoutParams(-2, -2));
            }
            // Only non-user bubbles record their speaker role.
            if (!local) bubbleSpeakers.put(container, role);
            replaceStoryAvatar(container, speaker, avatarUrl, local ? "" : activeBookCover());
            return message;
        }

        /**
         * Only the first ImageView or child tagged "story-avatar-" is replaced, at the same index
         * with its layout params. A container without one is left unchanged.
         */
        private void replaceStoryAvatar(LinearLayout container, String speaker, String avatarUrl, String coverUrl) {
            for (int index = 0; index < container.getChildCount(); index++) {
                if (!(container.getChildAt(index) instanceof ImageView)
                        && !(container.getChildAt(index).getTag() instanceof String
                        && ((String) container.getChildAt(index).getTag()).startsWith("story-avatar-"))) continue;
                ViewGroup.LayoutParams params = container.getChildAt(index).getLayoutParams();
                container.removeViewAt(index);
                int avatarGlass = blend(p.glass, p.bg);
                FrameLayout avatar = new FrameLayout(a);
                avatar.setBackground(roundedFill(avatarGlass, p.edge, dp(a, 8)));
                avatar.setClipToOutline(true);
                avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                // Tag the avatar with its speaker's name.
                avatar.setTag("story-avatar-" + speaker);
                TextView label = text(a, initial(speaker), 15,
                        contrast(p.onGlass, avatarGlass), true);
                label.setGravity(Gravity.CENTER);
                avatar.addView(label, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // A speaker without art falls back to the book cover. User bubbles pass an empty
                // cover and so show only the initial.
                String displayedAvatar = avatarUrl.isEmpty() ? coverUrl : avatarUrl;
                if (!displayedAvatar.isEmpty()) {
                    ImageView image = new ImageView(a);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The image starts hidden so the initial letter is what shows until the image
                    // is made visible.
                    image.setVisibility(View.GONE);
                    avatar.addView(image, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Avatars are shared by URL, so all bubbles using one URL bind through a
                    // single DialogueAvatar.
                    storyAvatars.computeIfAbsent(displayedAvatar, DialogueAvatar::new).bind(image, coverUrl);
                }
                container.addView(avatar, index, params);
                return;
            }
        }

        /**
         * Walks up to the ancestor that is a direct child of timelineMessages. If the message is
         * not inside it, the topmost View ancestor comes back, which is why the caller checks the
         * parent.
         */
        private View lane(TextView message) {
            View current = message;
            while (current != null && current.getParent() instanceof View
                    && current.getParent() != timelineMessages) {
                current = (View) current.getParent();
            }
            return current;
        }

        private void removeMessage(TextView message) {
            View lane = lane(message);
            if (lane != null && lane.getParent() == timelineMessages) {
                timelineMessages.removeView(lane);
            }
        }

        private boolean atStoryTail() {
            // A scroll view not yet laid out counts as at the tail; otherwise the bottom must be
            // within 72 dp.
            return !scroll.isLaidOut() || body.getBottom()
                    - scroll.getHeight() - scroll.getScrollY() <= dp(a, 72);
        }

        private void appendSceneMarker(JSONObject scene) {
            JSONObject node = scene.optJSONObject("node");
            // A scene without a titled node adds no marker.
            if (node == null || node.optString("title").isEmpty()) return;
            TextView label = text(a, "进入下一幕 · " + node.optString("title"),
                    13, readable(p.muted, p.bg), false);
            label.setTag("story-auto-scene");
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(p.bg);
            padding(label, a, 12, 7, 12, 7);
            timelineMessages.addView(label, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void onReplyResponse(JSONObject binding, JSONObject run,
                                     String personId, Runnable recover,
                                     int started, NativeApiClient.Response response) {
            // Apply the reread state only when it belongs to the same run; otherwise offer a refresh.
            if (!response.isSuccessful() || response.data.optJSONObject("run") == null
                    || !binding.optString("id").equals(response.data.optJSONObject("run").optString("id"))) {
                // Refresh removes its own button, then applies the run as it was before the
                // reread.
                failureWithRefresh(response, "回复已保存，请重新读取剧情", () -> {
                    View selected = receiptActions.findViewWithTag("story-refresh");
                    if (selected != null) receiptActions.removeView(selected);
                    applyReplyState(personId, recover, binding, run, started);
                });
                return;
            }
            put(run, "state", response.data);
            applyReplyState(personId, recover, binding, run, started);
        }

        private void showAction(JSONObject state) {
            JSONObject action = state.optJSONObject("action");
            error(action == null ? "" : action.optString("text"));
        }

        private void failureWithRefresh(NativeApiClient.Response response,
                                        String fallback, Runnable refresh) {
            error(response == null ? fallback : response.message(fallback));
            // Without receipt actions the button goes to the main actions row; each row gets at
            // most one refresh button.
            LinearLayout target = receiptActions == null ? actions : receiptActions;
            if (target.findViewWithTag("story-refresh") == null) {
                Button again = button(a, p, "刷新", false, refresh);
                again.setTag("story-refresh");
                target.addView(again);
            }
        }

        private JSONObject runPayload(JSONObject run) {
            return json("run_id", run.optString("id"), "revision", run.optInt("revision"));
        }

        private String personPath(String personId) {
            // The persona id is URL-encoded as one path segment.
            return "/api/story-worlds/personas/" + Uri.encode(personId);
        }

        private String chatPath(String personId, String suffix) {
            return personPath(personId) + suffix + "?mode=chat";
        }

        private void failure(LinearLayout container, NativeApiClient.Response response,
                             String fallback, Runnable retry) {
            LinearLayout card = section();
            copy(card, response.message(fallback), 15);
            card.addView(button(a, p, "重试", false, retry));
            gap(container, card, 10);
        }

        private void chooseDocument() {
            remember();
            // The stamp is read when the pick returns, so a screen advanced in the meantime reads
            // under its new stamp.
            pickDocument(false, (screen, uri) -> screen.readDocument(uri, screen.stamp));
        }

        private void pickDocument(boolean filterMime, BiConsumer<Screen, Uri> receiver) {
            pickDocument(filterMime, "*/*", receiver);
        }

        void pickWorkspaceImage(java.util.function.Consumer<Uri> receiver) {
            pickDocument(false, "image/*",
                    (screen, uri) -> receiver.accept(uri));
        }

        private void pickDocument(
                boolean filterMime, String type, BiConsumer<Screen, Uri> receiver) {
            // Only one pick may be pending per activity, and none while busy; a second call is
            // ignored and its receiver is never called.
            if (busy || DOCUMENTS.get(a) != null) return;
            // The entry is registered before the picker starts so the result can find it. It is
            // removed again if the picker cannot start.
            DOCUMENTS.put(a, new Result(this, receiver));
            android.content.Intent request = new android.content.Intent(
                    android.content.Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(android.content.Intent.CATEGORY_OPENABLE)
                    .setType(type);
            if (filterMime) {
                request.putExtra(android.content.Intent.EXTRA_MIME_TYPES,
                        new String[]{"text/plain", "application/octet-stream"});
            }
            try {
                a.startActivityForResult(request, 23345);
            } catch (RuntimeException failed) {
                DOCUMENTS.remove(a);
                error("无法打开系统文件选择器");
            }
        }

        void pickNovel(NativeStoryWorldNovelText.Limits limits,
                       java.util.function.Consumer<java.util.ArrayList<NativeStoryWorldNovelText.Chapter>> receiver) {
            pickDocument(true, (current, uri) -> {
                current.busy = true;
                current.error("正在核对 UTF-8 TXT 的章节和字数…");
                int started = current.stamp;
                FILES.execute(() -> {
                    java.util.ArrayList<NativeStoryWorldNovelText.Chapter> parsed = null;
                    // An IllegalArgumentException from the reader supplies its own message; any
                    // other failure keeps this default.
                    String failed = "无法读取所选 TXT 文件。";
                    try (java.io.InputStream input = a.getContentResolver().openInputStream(uri)) {
                        parsed = NativeStoryWorldNovelText.read(input, limits);
                    } catch (IllegalArgumentException invalid) {
                        failed = invalid.getMessage();
                    } catch (Exception ignored) {
                    }
                    java.util.ArrayList<NativeStoryWorldNovelText.Chapter> result = parsed;
                    String detail = failed;
                    UI.post(() -> {
                        // A result for a stale screen is discarded without touching busy or
                        // calling the receiver.
                        if (!current.current(started)) return;
                        current.busy = false;
                        if (result == null) current.error(detail);
                        else receiver.accept(result);
                    });
                });
            });
        }

        /**
         * Validation runs on the file thread; exactly one of the callbacks gets the outcome, and
         * only while the screen is still current.
         */
        void checkNovel(NativeStoryWorldNovelText.Limits limits,
                        java.util.ArrayList<NativeStoryWorldNovelText.Chapter> chapters,
                        int required, int maximum,
                        java.util.function.Consumer<java.util.ArrayList<NativeStoryWorldNovelText.Chapter>> accepted,
                        java.util.function.Consumer<String> rejected) {
            int started = stamp;
            FILES.execute(() -> {
                try {
                    java.util.ArrayList<NativeStoryWorldNovelText.Chapter> valid =
                            NativeStoryWorldNovelText.validate(
                                    chapters, limits, required, maximum);
                    UI.post(() -> {
                        if (current(started)) accepted.accept(valid);
                    });
                } catch (IllegalArgumentException invalid) {
                    String detail = invalid.getMessage();
                    UI.post(() -> {
                        if (current(started)) rejected.accept(detail);
                    });
                }
            });
        }

        private void readDocument(Uri uri, int started) {
            if (busy) return;
            busy = true;
            error("正在检查世界书文件…");
            FILES.execute(() -> {
                JSONObject parsed = null;
                String failed = "无法读取文件，请选择星灵剧情世界书格式的 UTF-8 JSON";
                try {
                    JSONObject document;
                    try (InputStream input = a.getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IllegalArgumentException();
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) >= 0;) {
                            // The check runs before each write, so the buffer never holds more
                            // than 950,000 bytes: with 949,000 stored, an 8,192-byte read is
                            // refused instead of growing the buffer to 957,192 bytes.
                            if (bytes.size() + read > 950_000) throw new FileSize();
                            bytes.write(buffer, 0, read);
                        }
                        // A fresh decoder reports malformed input by throwing instead of
                        // substituting replacement characters, so a file that is not valid UTF-8
                        // ends with the default message rather than being parsed as altered text.
                        String text = StandardCharsets.UTF_8.newDecoder()
                                .decode(java.nio.ByteBuffer.wrap(bytes.toByteArray())).toString();
                        // A leading byte-order mark would make the JSON parser reject the text, so
                        // it is dropped before parsing.
                        if (text.startsWith("\uFEFF")) text = text.substring(1);
                        document = new JSONObject(text);
                    }
                    // The message is cleared only after parsing succeeds; any earlier throw leaves
                    // either the size message or the default one.
                    failed = null;
                    parsed = document;
                } catch (FileSize large) {
                    failed = "世界书文件不能超过 950 KB";
                } catch (Exception | StackOverflowError invalid) {
                    // Malformed or too deeply nested input keeps the default message.
                }
                JSONObject book = parsed;
                String error = failed;
                UI.post(() -> {
                    if (!current(started)) return;
                    busy = false;
                    if (book == null) error(error);
                    else saveBook(book);
                });
            });
        }

        /**
         * Ignored while another operation is running.
         */
        private void author() {
            if (!busy) newEditor(this::library);
        }
    }
}
