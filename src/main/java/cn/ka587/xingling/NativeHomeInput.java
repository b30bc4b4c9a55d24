/*
 * Turns the home screen's chat row into a composer with a text draft, a hold-to-talk microphone
 * and a photo button, and turns short voice clips into transcripts that are sent as messages. A
 * mic press arms a delayed hold task that starts MediaRecorder. Releasing inside the button
 * uploads the clip for recognition, while sliding out or adding a finger throws it away. Each
 * invalidate() bumps a ticket so pending uploads are dropped, and the card id captured at start
 * must still match when the reply arrives. update() shows either mic and plus or the send button,
 * depending on whether text or an image is being composed.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/**
 * Also listens to the draft's text so that typing cancels any voice capture and refreshes which
 * buttons are shown.
 */
final class NativeHomeInput implements TextWatcher {
    final Handler ui = new Handler(Looper.getMainLooper());
    final NativeMarketplaceView.Screen screen;
    final Context context;
    final EditText draft;
    final ImageButton mic;
    final ImageButton plus;
    final NativeVoiceInput.PermissionDelegate permission;
    final NativeHomeImageDraft photos;
    final TextView status;
    final NativeFeaturePalette palette;
    final LinearLayout shell;
    private MediaRecorder recorder;
    private File recording;
    private long started;
    /**
     * Card id captured when recording starts; finish() and the upload callback drop the clip if
     * the current card differs.
     */
    private int target;
    /**
     * Generation counter. invalidate() and each new upload increment it, and an upload reply is
     * handled only while its token still equals this value.
     */
    private int ticket;
    /**
     * Id of the finger holding the mic; -1 means no press is being tracked.
     */
    private int pointer = -1;
    private boolean slidOut;
    /**
     * True while an upload awaits recognition; it blocks new recordings and touch presses.
     */
    private boolean awaiting;
    /**
     * True in tap-to-toggle mode (accessibility), where a second activation stops recording
     * instead of a finger lift.
     */
    private boolean accessible;
    /**
     * Posted on press with the long-press timeout, so a quick tap never records; it starts only if
     * the finger is still down and has not slid away.
     */
    private final Runnable hold = () -> { if (pointer >= 0 && !slidOut) start(); };
    private final Runnable stopStatus = () -> status().setVisibility(View.GONE);

    /**
     * The row is rebuilt in place: mic, draft and send are removed first so that child 0 of the
     * shell is the remaining bubble, then draft and mic go into a weighted cockpit, followed by
     * plus and send.
     */
    private NativeHomeInput(NativeMarketplaceView.Screen screen, ImageButton mic, NativeVoiceInput.PermissionDelegate permission) {
        this.screen = screen;
        context = screen.context;
        draft = screen.input;
        this.mic = mic;
        this.permission = permission;
        palette = new NativeFeaturePalette();
        shell = (LinearLayout) screen.send.getParent();
        int foreground = draft.getCurrentTextColor();
        int accent = NativeFeaturePalette.visible(palette.accent,
                NativeFeaturePalette.opaque(palette.surface, palette.page), 4.8);
        int tint = NativeHomeControls.alpha(foreground, 37);
        shell.removeView(mic);
        shell.removeView(draft);
        shell.removeView(screen.send);
        View bubble = shell.getChildAt(0);
        ViewGroup.LayoutParams bubbleLayout = bubble.getLayoutParams();
        bubbleLayout.width = NativeHomeControls.dp(context, 48);
        bubbleLayout.height = NativeHomeControls.dp(context, 48);
        bubble.setLayoutParams(bubbleLayout);
        LinearLayout cockpit = new LinearLayout(context);
        cockpit.setGravity(Gravity.CENTER_VERTICAL);
        cockpit.setBackground(NativeFeaturePalette.shape(context, Color.TRANSPARENT, 13, tint));
        LinearLayout.LayoutParams cockpitLayout = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        cockpitLayout.setMarginStart(NativeHomeControls.dp(context, 6));
        cockpitLayout.setMarginEnd(NativeHomeControls.dp(context, 6));
        shell.addView(cockpit, cockpitLayout);
        draft.setMinimumHeight(NativeHomeControls.dp(context, 48));
        draft.setHint("聊点什么…");
        draft.setContentDescription("聊天消息");
        draft.setPaddingRelative(NativeHomeControls.dp(context, 12), draft.getPaddingTop(),
                NativeHomeControls.dp(context, 4), draft.getPaddingBottom());
        cockpit.addView(draft, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mic.setImageDrawable(NativeHomeControls.icon(context, 3, foreground, false));
        mic.clearColorFilter();
        mic.setPadding(0, 0, 0, 0);
        mic.setScaleType(ImageView.ScaleType.CENTER);
        mic.setBackground(NativeHomeControls.touch(context, Color.TRANSPARENT, foreground, 0, 12));
        mic.setContentDescription("麦克风，按住说话，滑到空处取消");
        mic.setTooltipText("按住说话");
        cockpit.addView(mic, new LinearLayout.LayoutParams(NativeHomeControls.dp(context, 48),
                NativeHomeControls.dp(context, 48)));
        plus = NativeHomeControls.tool(context, "添加照片或拍照", 2, foreground, Color.TRANSPARENT, tint);
        shell.addView(plus, new LinearLayout.LayoutParams(NativeHomeControls.dp(context, 48),
                NativeHomeControls.dp(context, 48)));
        screen.send.setMinHeight(NativeHomeControls.dp(context, 48));
        int sendText = NativeFeaturePalette.visible(palette.text, accent, 5.0);
        screen.send.setTextColor(sendText);
        screen.send.setBackground(NativeHomeControls.touch(context, accent, sendText, 0, 14));
        screen.send.setPaddingRelative(NativeHomeControls.dp(context, 12), 0, NativeHomeControls.dp(context, 12), 0);
        shell.addView(screen.send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        photos = new NativeHomeImageDraft(this);

        status = new TextView(context);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setPadding(NativeHomeControls.dp(context, 15),
                NativeHomeControls.dp(context, 8), NativeHomeControls.dp(context, 15),
                NativeHomeControls.dp(context, 8));
        status.setMaxWidth(NativeHomeControls.dp(context, 290));
        status.setElevation(NativeHomeControls.dp(context, 4));
        int solidCockpit = NativeFeaturePalette.opaque(palette.surface, palette.page);
        status.setTextColor(NativeFeaturePalette.visible(palette.text, solidCockpit, 5.0));
        status.setBackground(NativeFeaturePalette.shape(context, solidCockpit, 18, palette.line));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        // The status bubble floats over the row only when the row sits in a FrameLayout; otherwise
        // it stays parentless and caption() falls back to a Toast.
        if (shell.getParent() instanceof FrameLayout) {
            FrameLayout parent = (FrameLayout) shell.getParent();
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            layout.bottomMargin = NativeHomeControls.dp(context, 74);
            parent.addView(status, layout);
            // Keeps the bubble 8dp above the shell's top edge, never less than 8dp from the
            // bottom; e.g. parent height 2000px, shell top 1800px, 8dp = 24px gives a margin of
            // 224px.
            shell.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int margin = Math.max(NativeHomeControls.dp(context, 8),
                        parent.getHeight() - top + NativeHomeControls.dp(context, 8));
                if (layout.bottomMargin != margin) {
                    layout.bottomMargin = margin;
                    status.setLayoutParams(layout);
                }
            });
        }

        draft.addTextChangedListener(this);
        plus.setOnClickListener(view -> {
            if (!ready()) {
                notice("角色还未就绪，请稍后重试");
                return;
            }
            // Opening the photo picker cancels any press, toggle recording or pending recognition
            // first.
            if (pointer >= 0 || accessible || awaiting) invalidate();
            hideKeyboard(draft);
            NativeHomePhotos.choose(this);
        });
        mic.setOnTouchListener(this::touchMic);
        // Reached from a short tap via performClick in touchMic; with touch exploration on it
        // toggles recording, otherwise it only shows the hold-to-talk hint.
        mic.setOnClickListener(view -> {
            AccessibilityManager accessibility = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibility != null && accessibility.isTouchExplorationEnabled()) accessibilityRecord();
            else if (!awaiting) notice("按住麦克风说话，滑到空处可取消");
        });
        // The touch listener consumes every event, so this path is reached by an accessibility
        // long-press action rather than a finger hold.
        mic.setOnLongClickListener(view -> { accessibilityRecord(); return true; });
        // Leaving the window stops any recording and orphans pending uploads.
        this.screen.root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) { invalidate(); }
        });
        update();
    }

    static void attach(NativeMarketplaceView.Screen screen, ImageButton mic,
            NativeVoiceInput.PermissionDelegate permission) {
        screen.homeInput = new NativeHomeInput(screen, mic, permission);
    }

    static void invalidate(NativeMarketplaceView.Screen screen) {
        if (screen.homeInput != null) screen.homeInput.invalidate();
    }

    /**
     * Returns false when no input is attached, letting the caller fall back to a normal text send.
     */
    static boolean sendAttachment(NativeMarketplaceView.Screen screen) {
        return screen.homeInput != null && screen.homeInput.photos.sendIfAttached();
    }

    static void showSentImage(NativeMarketplaceView.Screen screen, JSONObject message, TextView body) {
        if (screen.homeInput != null) screen.homeInput.photos.decorate(message, body);
    }

    private TextView status() {
        return status;
    }

    static void hideKeyboard(View view) {
        InputMethodManager input = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Toggle recording: stops and uploads when a toggle-mode recording exists, otherwise starts
     * one if prepare() allows.
     */
    private void accessibilityRecord() {
        if (awaiting) return;
        if (recorder != null && accessible) {
            accessible = false;
            finish(false);
        } else if (prepare()) {
            accessible = true;
            start();
        }
    }

    /**
     * Returns true for every action so the mic owns the whole gesture and the parent never sees
     * it.
     */
    private boolean touchMic(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A refused press leaves pointer at -1, so the matching UP returns early and
                // nothing records.
                if (awaiting || accessible || !prepare()) return true;
                pointer = event.getPointerId(0);
                slidOut = false;
                view.drawableHotspotChanged(event.getX(), event.getY());
                view.setPressed(true);
                // Stops a scrolling parent from stealing the gesture while the finger moves.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                ui.postDelayed(hold, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Looks the finger up by id because its index can change as other pointers come
                // and go.
                int move = event.findPointerIndex(pointer);
                if (move >= 0 && !slidOut && outside(event.getX(move), event.getY(move))) slideAway();
                return true;
            case MotionEvent.ACTION_UP:
                if (pointer < 0) return true;
                view.getParent().requestDisallowInterceptTouchEvent(false);
                ui.removeCallbacks(hold);
                pointer = -1;
                view.setPressed(false);
                // Lift after sliding or outside the slop cancels; lift after the hold fired
                // uploads; an early lift is a plain tap.
                if (slidOut || outside(event.getX(), event.getY())) finish(true);
                else if (recorder != null) finish(false);
                else view.performClick();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is treated like sliding out: the clip is discarded and the
                // eventual UP cancels.
                if (pointer >= 0) slideAway();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Reset only when the tracked finger is the one lifted; lifting any other pointer
                // leaves the press intact.
                if (pointer == event.getPointerId(event.getActionIndex())) invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * Coordinates are local to the mic, with 11dp of slack; e.g. width 144px and slop 33px keep x
     * from -33 to 177 inside.
     */
    private boolean outside(float x, float y) {
        int slop = NativeHomeControls.dp(context, 11);
        return x < -slop || x > mic.getWidth() + slop
                || y < -slop || y > mic.getHeight() + slop;
    }

    /**
     * Discards the recording at once but keeps pointer set, so the later UP reaches finish(true).
     */
    private void slideAway() {
        slidOut = true;
        ui.removeCallbacks(hold);
        mic.setPressed(false);
        discard();
        caption("松手取消", 0);
    }

    /**
     * Refuses to record while an image is attached, text is drafted or the screen is not ready.
     * When permission is missing it asks the delegate and only hints to press again afterward; it
     * never starts recording itself.
     */
    private boolean prepare() {
        if (photos.hasImage()) return false;
        if (!ready() || !NativeHomeControls.clean(draft.getText()).isEmpty()) return false;
        if (permission != null && permission.hasPermission()) return true;
        if (permission != null) permission.requestPermission(() -> {
            if (ready()) notice("已开启麦克风权限，请重新按住说话");
        });
        else notice("请先开启麦克风权限");
        return false;
    }

    /**
     * Guards against double starts and stale screens; clearing accessible here keeps a failed
     * toggle from expecting a stop tap.
     */
    private void start() {
        if (!ready() || awaiting || recorder != null) {
            accessible = false;
            return;
        }
        target = cardId();
        try {
            // Clips go to a temp file in the cache dir, capped at 60 s; the info listener compares
            // the source with the current recorder so events from a discarded one are ignored.
            recording = File.createTempFile("home-asr-", ".m4a", context.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(16000);
            recorder.setMaxDuration(60000);
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.setOnInfoListener((source, what, extra) -> {
                if (source != recorder || what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) return;
                invalidate();
                notice("录音时间过长，请分段重试");
            });
            recorder.prepare();
            recorder.start();
            started = SystemClock.elapsedRealtime();
            mic.setContentDescription(accessible ? "停止录音并识别" : "正在录音，滑到空处取消");
            caption(accessible ? "正在录音 · 再点一次结束"
                    : "正在录音 · 松手识别\n滑到空处可取消", 0);
        } catch (Exception e) {
            // invalidate() discards the half-built recorder and its temp file.
            invalidate();
            notice("无法开启录音，请检查麦克风权限或占用情况");
        }
    }

    /**
     * Cancel resets everything. Otherwise the recorder and file are detached from the fields
     * before stopping, so a reset during the upload cannot touch them.
     */
    private void finish(boolean cancel) {
        if (cancel) {
            invalidate();
            notice("已取消录音");
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - started;
        MediaRecorder current = recorder;
        File file = recording;
        recorder = null;
        recording = null;
        boolean saved = false;
        if (current != null) {
            try {
                // stop() throws when no usable audio was captured; saved then stays false and the
                // clip is rejected.
                current.stop();
                saved = true;
            } catch (RuntimeException ignored) {
            } finally {
                release(current);
            }
        }
        // Clips under 255 ms or 128 bytes are dropped, as are clips whose card changed; e.g. a 200
        // ms hold deletes the file and reports no text.
        if (file == null || !saved || elapsed < 255 || file.length() < 128
                || !ready() || target != cardId()) {
            if (file != null) file.delete();
            resetMicLabel();
            notice("未识别到文字");
            return;
        }
        // The token snapshots the bumped ticket; any later invalidate() changes the ticket and
        // makes the callback return right after deleting the file.
        int token = ++ticket;
        int card = target;
        awaiting = true;
        mic.setContentDescription("正在识别语音");
        caption("正在识别语音…", 0);
        screen.api.uploadAudio(file, response -> {
            file.delete();
            if (ticket != token) return;
            awaiting = false;
            resetMicLabel();
            // If the user moved to another card or started typing or attaching meanwhile, the
            // result is dropped silently.
            if (!ready() || card != cardId() || photos.hasImage() || photos.isLoading()
                    || !NativeHomeControls.clean(draft.getText()).isEmpty()) {
                status.setVisibility(View.GONE);
                return;
            }
            String text = response.isSuccessful() ? usableText(response.data) : "";
            if (text.isEmpty()) {
                // Status 0 (no response) or 5xx reads as service unavailable; any other empty
                // result reads as nothing recognised.
                if (response.status >= 500 || response.status == 0) notice("语音识别暂不可用，请重试");
                else notice("未识别到文字");
                return;
            }
            status.setVisibility(View.GONE);
            screen.sendHomeTranscript(text);
        });
    }

    /**
     * Returns "" when data is null, "ok" is false (a missing key counts as true), "text" is not a
     * string, the text is one of the placeholder phrases, or it has no letter or digit; e.g. "…"
     * gives "" while "嗯" is kept.
     */
    static String usableText(JSONObject data) {
        if (data == null || !data.optBoolean("ok", true)) return "";
        Object value = data.opt("text");
        if (!(value instanceof String)) return "";
        String text = NativeHomeControls.clean((String) value);
        if (text.startsWith("请收听我的原始语音") || text.equals("[语音消息]")
                || text.equals("[语音]")) return "";
        boolean readable = false;
        // Walks code points rather than chars so surrogate pairs are tested as single characters.
        for (int offset = 0; offset < text.length(); ) {
            int code = text.codePointAt(offset);
            if (Character.isLetterOrDigit(code)) {
                readable = true;
                break;
            }
            offset += Character.charCount(code);
        }
        return readable ? text : "";
    }

    /**
     * Clears the field before stopping so nothing else sees a recorder that is being torn down;
     * stop and release errors are swallowed and the file is always deleted.
     */
    private void discard() {
        MediaRecorder current = recorder;
        recorder = null;
        if (current != null) {
            try {
                current.stop();
            } catch (RuntimeException ignored) {
            } finally {
                release(current);
            }
        }
        File file = recording;
        recording = null;
        if (file != null) file.delete();
    }

    private static void release(MediaRecorder recorder) {
        try {
            recorder.release();
        } catch (RuntimeException ignored) {
        }
    }

    private void resetMicLabel() {
        mic.setContentDescription("麦克风，按住说话，滑到空处取消");
    }

    /**
     * Central reset used by cancel, errors, detach and typing; the ticket bump orphans any pending
     * upload even when nothing else is active.
     */
    private void invalidate() {
        ticket++;
        pointer = -1;
        slidOut = false;
        awaiting = false;
        accessible = false;
        ui.removeCallbacks(hold);
        ui.removeCallbacks(stopStatus);
        discard();
        mic.setPressed(false);
        if (mic.getParent() != null) mic.getParent().requestDisallowInterceptTouchEvent(false);
        resetMicLabel();
        status.setVisibility(View.GONE);
    }

    /**
     * A duration of 0 keeps the text until replaced or reset; each call cancels the pending hide
     * from the previous caption.
     */
    private void caption(String text, int duration) {
        ui.removeCallbacks(stopStatus);
        status.setText(text);
        status.setVisibility(View.VISIBLE);
        if (status.getParent() == null) Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        if (duration > 0) ui.postDelayed(stopStatus, duration);
    }

    /**
     * Transient message that hides itself after 3 seconds.
     */
    void notice(String text) {
        caption(text, 3000);
    }

    /**
     * Recording and uploads require a visible, focused, non-grid screen showing a card with a
     * positive id.
     */
    boolean ready() {
        return screen.visible && screen.root.isShown() && !screen.gridMode
                && screen.root.hasWindowFocus() && cardId() > 0;
    }

    /**
     * Returns 0 for no items, an index out of range, or an item without a numeric "id", which
     * makes ready() false.
     */
    int cardId() {
        return screen.items != null && screen.index >= 0 && screen.index < screen.items.size()
                ? screen.items.get(screen.index).optInt("id") : 0;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, stopping if a wrapper returns
     * itself as its base; null when none is found.
     */
    Activity activity() {
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) break;
            current = base;
        }
        return current instanceof Activity ? (Activity) current : null;
    }

    /**
     * Any draft text, attached image or image still loading switches the row to send mode;
     * otherwise mic and plus are shown and send is hidden.
     */
    void update() {
        photos.syncScope();
        boolean composing = photos.hasImage() || photos.isLoading()
                || !NativeHomeControls.clean(draft.getText()).isEmpty();
        mic.setVisibility(composing ? View.GONE : View.VISIBLE);
        plus.setVisibility(composing ? View.GONE : View.VISIBLE);
        screen.send.setVisibility(composing ? View.VISIBLE : View.GONE);
        ((NativeHomeComposerGlass.SendButton) screen.send).setHomeImageState(photos.hasImage(),
                photos.isLoading() || photos.isSending());
    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    public void onTextChanged(CharSequence text, int start, int before, int count) {}
    /**
     * Typing cancels any press, recording or pending recognition before the buttons are refreshed.
     */
    public void afterTextChanged(Editable editable) {
        if (pointer >= 0 || awaiting || accessible || recorder != null) invalidate();
        update();
    }
}
