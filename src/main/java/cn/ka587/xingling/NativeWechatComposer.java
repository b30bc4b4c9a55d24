/*
 * Rebuilds a chat input row into a composer with a voice/keyboard toggle, a text field with an
 * overlaid press-and-hold dictation button, emoji, tools and send buttons. bind checks its
 * arguments, wires the emoji picker and the "+" tools button, and rebuilds the row only when a
 * styled theme is on and the input sits in a LinearLayout. install then re-adds the views in a
 * fixed order and registers listeners. After that, text changes and toggle clicks drive
 * updateMode, which sets what is visible. The hold-to-talk button passes copies of its touches to
 * a hidden recorder view and shows a running seconds label while held.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** 微信风格输入区：语音/键盘、按住说话、emoji、更多工具一体成型。 */
final class NativeWechatComposer implements TextWatcher, View.OnClickListener, View.OnTouchListener {
    /**
     * EMPTY and TEXT follow the trimmed input text. VOICE shows the hold-to-talk button instead of
     * the field, and only a toggle click enters or leaves it.
     */
    enum Mode { EMPTY, TEXT, VOICE }

    private final Context context;
    private final EditText input;
    private final TextView emoji;
    private final TextView send;
    private final ImageView recorder;
    /**
     * These references are used only from listeners and reflective setup, so each must outlive the
     * rebuilt row.
     */
    private final NativeChatView.Screen screen;
    private final NativeChatView.Actions actions;
    private final NativeApiClient api;
    private final String personaId;
    private final LinearLayout row;
    private final TextView tools;
    private final ModeToggleView modeButton;
    private final TextView holdButton;
    /**
     * Assigned in install, so updateMode must not run before install has created it.
     */
    private ImageView dictationButton;
    /**
     * Object built through reflection in bindDictation. It is kept so that its cancel method can
     * be invoked when the button detaches.
     */
    private Object dictationInput;
    private Mode mode = Mode.EMPTY;
    private Handler holdTimerHandler;
    private Runnable holdTimerRunnable;
    /**
     * Zero means no hold is in progress. The timer runnable stops rescheduling itself when it
     * reads zero.
     */
    private long holdStartedAt;

    /**
     * The row is the input's parent, and bind has already checked that it is a LinearLayout. tools
     * may be null, in which case install does nothing.
     */
    private NativeWechatComposer(Context context, EditText input, TextView emoji, TextView send,
                                 ImageView recorder, NativeChatView.Screen screen,
                                 NativeChatView.Actions actions, NativeApiClient api, String personaId) {
        this.context = context; this.input = input; this.emoji = emoji; this.send = send;
        this.recorder = recorder; this.screen = screen; this.actions = actions; this.api = api; this.personaId = personaId;
        row = (LinearLayout) input.getParent();
        tools = findTools(row);
        modeButton = new ModeToggleView(context, foreground(), CyberChatComposer.accent(context, 0xFF07C160));
        holdButton = holdButton();
    }

    /**
     * A null argument or a blank persona id leaves every view untouched. The emoji picker and the
     * plain tools click are wired for every theme, but the row is rebuilt only for a styled theme.
     */
    static void bind(Context context, EditText input, TextView emoji, TextView send,
                     ImageView recorder, NativeChatView.Screen screen,
                     NativeChatView.Actions actions, NativeApiClient api, String personaId) {
        if (context == null || input == null || emoji == null || send == null || recorder == null || screen == null || actions == null || api == null || personaId == null || personaId.trim().isEmpty()) return;
        NativeEmojiPicker.bind(emoji, context, input, api, personaId, screen);
        if (input.getParent() instanceof LinearLayout) {
            TextView tools = findTools((LinearLayout) input.getParent());
            if (tools != null) { tools.setOnClickListener(v -> screen.showToolsDialog(actions)); tools.setContentDescription("更多功能"); }
        }
        boolean styledChat = NativeChatDecor.isWechatTheme(context) || CyberChatComposer.enabled(context);
        if (!styledChat || !(input.getParent() instanceof LinearLayout)) return;
        new NativeWechatComposer(context, input, emoji, send, recorder, screen, actions, api, personaId).install();
        if (NativeChatDecor.isWechatTheme(context)) NativeChatDecor.bindUnread(context, screen, api, personaId);
    }

    /**
     * Returns the first child TextView whose text is exactly "+", or null. styleToolsButton clears
     * that text, so this search must run before the button is styled.
     */
    private static TextView findTools(LinearLayout row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof TextView && "+".contentEquals(((TextView) child).getText())) return (TextView) child;
        }
        return null;
    }

    /**
     * The row is cleared and refilled in this order: mode toggle, a frame holding the input, hold
     * button and dictation button, then emoji, tools, send and a 1x1 recorder. A missing "+"
     * button aborts before anything is removed.
     */
    private void install() {
        if (tools == null) return;
        row.removeAllViews();
        ViewGroup.LayoutParams rowParams = row.getLayoutParams();
        if (rowParams != null) { rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; row.setLayoutParams(rowParams); }
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        row.setBackgroundColor(dark() ? 0xFF1E1E1E : 0xFFF7F7F7);
        row.addView(modeButton, squareParams(32));
        FrameLayout inputHolder = new FrameLayout(context);
        GradientDrawable field = new GradientDrawable(); field.setColor(dark() ? 0xFF292929 : 0xFFFFFFFF); field.setCornerRadius(dp(6)); input.setBackground(field);
        // The 34dp right padding keeps typed text out from under the 32dp dictation button, which
        // is overlaid at the right edge of the same frame.
        input.setPadding(dp(10), dp(3), dp(34), dp(3)); input.setGravity(Gravity.CENTER_VERTICAL); input.setTextSize(16); input.setHint("");
        input.setContentDescription("消息输入框"); input.setMinHeight(dp(39)); input.setMinLines(1); input.setMaxLines(5);
        input.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        inputHolder.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The hold button takes the same frame slot at the input's 39dp minimum height, so
        // switching modes only swaps which of the two is visible.
        inputHolder.addView(holdButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(39)));
        dictationButton = new DictationButton(context);
        dictationButton.setImageDrawable(new MicrophoneIcon(context, CyberChatComposer.dictationInk(context, dark() ? 0xFF888888 : 0xFF777777)));
        dictationButton.setBackground(ripple(null));
        dictationButton.setContentDescription("按住语音转文字，松开填入输入框");
        dictationButton.setClickable(true);
        FrameLayout.LayoutParams dictationParams = new FrameLayout.LayoutParams(dp(32), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        inputHolder.addView(dictationButton, dictationParams);
        // Must follow the creation of dictationButton, because the reflective bind and the failure
        // fallback both attach to it.
        bindDictation();
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        inputParams.leftMargin = dp(7); row.addView(inputHolder, inputParams);
        LinearLayout.LayoutParams emojiParams = squareParams(32); emojiParams.leftMargin = dp(7); row.addView(emoji, emojiParams); styleEmojiButton();
        LinearLayout.LayoutParams toolsParams = squareParams(32); toolsParams.leftMargin = dp(7); row.addView(tools, toolsParams); styleToolsButton();
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(68), dp(40)); sendParams.leftMargin = dp(8); row.addView(send, sendParams);
        // The recorder stays in the hierarchy at 1x1 and invisible. It still gets the hold
        // button's touches through onTouch.
        LinearLayout.LayoutParams hiddenRecorderParams = new LinearLayout.LayoutParams(1, 1); row.addView(recorder, hiddenRecorderParams);
        recorder.setVisibility(View.INVISIBLE);
        modeButton.setOnClickListener(this); holdButton.setOnTouchListener(this);
        // Handler on the main looper that drives the hold timer's label updates on the UI thread.
        holdTimerHandler = new Handler(Looper.getMainLooper());
        // This listener replaces the one set by styleToolsButton just above, because it is
        // registered afterwards. Tool clicks therefore also give haptic feedback.
        tools.setOnClickListener(v -> { v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP); screen.showToolsDialog(actions); });
        styleCyber();
        // The watcher is added only after the layout is built, so the initial mode below is set
        // directly from the current text.
        input.addTextChangedListener(this);
        updateMode(input.getText().toString().trim().isEmpty() ? Mode.EMPTY : Mode.TEXT);
    }

    /**
     * The text is blanked and the text size set to 0, so only the drawn face icon in the ripple
     * background shows.
     */
    private void styleEmojiButton() { emoji.setText(""); emoji.setGravity(Gravity.CENTER); emoji.setFocusable(true); emoji.setBackground(ripple(new ComposerIcon(context, foreground(), false))); emoji.setContentDescription("表情"); emoji.setCompoundDrawables(null, null, null, null); emoji.setPadding(0, 0, 0, 0); emoji.setTextSize(0); }
    /**
     * The listener set here is overridden by the one install registers next.
     */
    private void styleToolsButton() { tools.setText(""); tools.setGravity(Gravity.CENTER); tools.setFocusable(true); tools.setBackground(ripple(new ComposerIcon(context, foreground(), true))); tools.setContentDescription("更多功能"); tools.setPadding(0, 0, 0, 0); tools.setTextSize(0); tools.setCompoundDrawables(null, null, null, null); tools.setOnClickListener(v -> screen.showToolsDialog(actions)); }
    /**
     * The empty GradientDrawable acts as the ripple mask. content may be null, as it is for the
     * dictation button.
     */
    private Drawable ripple(Drawable content) { return new RippleDrawable(ColorStateList.valueOf(0x3307C160), content, new GradientDrawable()); }
    /**
     * Matches the input field's 6dp corner radius and fill, and adds a 1dp stroke so the button
     * reads as pressable.
     */
    private TextView holdButton() { TextView button = new TextView(context); button.setText("按住说话"); button.setTextSize(16); button.setTextColor(foreground()); button.setGravity(Gravity.CENTER); button.setContentDescription("按住说话，松开发送，上滑取消"); GradientDrawable d = new GradientDrawable(); d.setColor(dark() ? 0xFF292929 : 0xFFFFFFFF); d.setCornerRadius(dp(6)); d.setStroke(dp(1), dark() ? 0xFF424242 : 0xFFD4D4D4); button.setBackground(d); return button; }
    private GradientDrawable circle(boolean active) { GradientDrawable drawable = new GradientDrawable(); drawable.setShape(GradientDrawable.OVAL); drawable.setColor(active ? 0x2207C160 : Color.TRANSPARENT); drawable.setStroke(dp(2), active ? 0xFF07C160 : foreground()); return drawable; }
    private LinearLayout.LayoutParams squareParams(int size) { return new LinearLayout.LayoutParams(dp(size), dp(size)); }

    /**
     * In VOICE the input and dictation button are GONE and the hold button is shown. Otherwise the
     * input is shown and takes focus, which happens again on each text change. Without the cyber
     * style, send shows only outside VOICE when hasDraft is true. For example, typing "a" moves
     * the mode to TEXT and shows send if hasDraft agrees.
     */
    private void updateMode(Mode next) {
        mode = next; boolean voice = mode == Mode.VOICE; boolean text = mode == Mode.TEXT;
        boolean hasDraft = NativeDiyChatStyle.hasDraft(input, text);
        input.setVisibility(voice ? View.GONE : View.VISIBLE); holdButton.setVisibility(voice ? View.VISIBLE : View.GONE);
        dictationButton.setVisibility(voice ? View.GONE : View.VISIBLE);
        emoji.setVisibility(View.VISIBLE);
        if (CyberChatComposer.enabled(context)) refreshCyberAttachment();
        else { tools.setVisibility(View.VISIBLE); send.setVisibility(voice || !hasDraft ? View.GONE : View.VISIBLE); }
        modeButton.setKeyboardMode(voice); modeButton.setContentDescription(voice ? "切换到键盘" : "切换到语音"); if (!voice) input.requestFocus();
    }

    /**
     * Leaving VOICE picks EMPTY or TEXT from the trimmed text, then asks for the soft keyboard.
     * Entering VOICE first hides the keyboard and clears focus, because updateMode requests focus
     * only outside VOICE.
     */
    @Override public void onClick(View v) { v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP); if (mode == Mode.VOICE) { updateMode(input.getText().toString().trim().isEmpty() ? Mode.EMPTY : Mode.TEXT); InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT); } else { InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0); input.clearFocus(); updateMode(Mode.VOICE); } }
    /**
     * Any earlier tick runnable is removed before a new one is posted, so only one updates the
     * label. Ticks run every 200ms and show whole elapsed seconds: a 2.7s hold gives 2, and under
     * one second no count is shown.
     */
    private void beginHoldTimer() { holdStartedAt = System.currentTimeMillis(); holdButton.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS); if (holdTimerRunnable != null && holdTimerHandler != null) holdTimerHandler.removeCallbacks(holdTimerRunnable); holdTimerRunnable = new Runnable() { public void run() { if (holdStartedAt <= 0 || holdTimerHandler == null) return; long seconds = Math.max(0, (System.currentTimeMillis() - holdStartedAt) / 1000L); holdButton.setText(seconds > 0 ? "松开发送  " + seconds + "秒" : "松开发送"); holdTimerHandler.postDelayed(this, 200L); } }; holdButton.setText("松开发送"); holdTimerHandler.post(holdTimerRunnable); }
    /**
     * holdStartedAt is zeroed first, so a tick that is already running returns without
     * rescheduling.
     */
    private void endHoldTimer() { holdStartedAt = 0L; if (holdTimerHandler != null && holdTimerRunnable != null) holdTimerHandler.removeCallbacks(holdTimerRunnable); holdTimerRunnable = null; holdButton.setText("按住说话"); }
    /**
     * The timer starts on DOWN and stops on UP or CANCEL. The recorder gets its own obtained copy,
     * which is recycled after dispatch. Its result is returned, which decides whether this view
     * keeps receiving the gesture.
     */
    @Override public boolean onTouch(View view, MotionEvent event) { int action = event.getActionMasked(); if (action == MotionEvent.ACTION_DOWN) beginHoldTimer(); else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) endHoldTimer(); MotionEvent copy = MotionEvent.obtain(event); boolean result = recorder.dispatchTouchEvent(copy); copy.recycle(); return result; }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    /**
     * Ignored in VOICE, so changes to the hidden input cannot pull the composer out of voice mode.
     */
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { if (mode == Mode.VOICE) return; updateMode(s == null || s.toString().trim().isEmpty() ? Mode.EMPTY : Mode.TEXT); }
    @Override public void afterTextChanged(Editable s) {}

    private boolean dark() { return !NativeUi.LIGHT; }
    private int foreground() { return CyberChatComposer.foreground(context, dark() ? 0xFFCCCCCC : 0xFF191919); }
    /**
     * Rounds to whole pixels. For example, dp(8) at density 2.75 is 22.
     */
    private int dp(int v) { return Math.round(v * context.getResources().getDisplayMetrics().density); }

    /**
     * Reads the screen's private voiceInput field and its permission field. It then builds a
     * separate instance of the same class with (Context, NativeApiClient, PermissionDelegate) and
     * binds that instance to the dictation button and input. Its callback refocuses the input. Any
     * exception, including a null voiceInput, falls through to the toast fallback.
     */
    private void bindDictation() {
        try {
            Field screenVoice = screen.getClass().getDeclaredField("voiceInput");
            screenVoice.setAccessible(true); Object source = screenVoice.get(screen);
            Field permission = source.getClass().getDeclaredField("permission");
            permission.setAccessible(true);
            Constructor<?> constructor = source.getClass().getDeclaredConstructor(Context.class, NativeApiClient.class, Class.forName("cn.ka587.xingling.NativeVoiceInput$PermissionDelegate"));
            constructor.setAccessible(true); dictationInput = constructor.newInstance(context, api, permission.get(source));
            // The bind method is looked up on the source's class and invoked on the new instance,
            // which works because both share that class.
            Method bind = source.getClass().getDeclaredMethod("bind", ImageView.class, EditText.class, Runnable.class);
            bind.setAccessible(true); bind.invoke(dictationInput, dictationButton, input, (Runnable) () -> input.requestFocus());
            dictationButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View view) {}
                // Cancels the dictation object when the button leaves the window. Reflection
                // failures here are swallowed.
                public void onViewDetachedFromWindow(View view) { try { Method cancel = dictationInput.getClass().getDeclaredMethod("cancel"); cancel.setAccessible(true); cancel.invoke(dictationInput); } catch (Exception ignored) {} }
            });
        } catch (Exception e) { dictationButton.setOnClickListener(v -> Toast.makeText(context, "语音转文字暂不可用，请重新打开会话", Toast.LENGTH_SHORT).show()); }
    }

    /**
     * Only when the cyber style is enabled. bindCyber receives this composer so it can call
     * refreshCyberAttachment.
     */
    private void styleCyber() {
        if (CyberChatComposer.enabled(context)) {
            CyberChatComposer.style(row, modeButton, input, holdButton, dictationButton, emoji, tools, send);
            NativeDiyChatStyle.ComposerDraft.bindCyber(input, send, this);
        }
    }

    /**
     * In VOICE the draft always counts as empty, so trailing gets false whatever text is hidden in
     * the input.
     */
    void refreshCyberAttachment() {
        boolean hasDraft = mode != Mode.VOICE && NativeDiyChatStyle.hasDraft(input, false);
        CyberChatComposer.trailing(send, tools, hasDraft);
    }

    /**
     * Holds back the initial DOWN until the long-press timeout. A short tap shows a hint and
     * performs a click. Moving past touch slop before the timeout drops the gesture. Once the hold
     * starts, every later event goes through normal ImageView dispatch.
     */
    private static final class DictationButton extends ImageView {
        /**
         * A privately owned copy of the DOWN event. It is recycled either by startHold after
         * replay or by clearPending.
         */
        private MotionEvent pendingDown;
        private float downX;
        private float downY;
        private boolean recordingGesture;
        /**
         * Replays the saved DOWN through the superclass, so ImageView handling, including any
         * touch listener, sees the gesture begin only after the hold threshold. A detached view or
         * a cleared DOWN skips it.
         */
        private final Runnable startHold = () -> {
            if (pendingDown == null || !isAttachedToWindow()) return;
            recordingGesture = true;
            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            super.dispatchTouchEvent(pendingDown);
            pendingDown.recycle();
            pendingDown = null;
        };

        DictationButton(Context context) { super(context); }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A new DOWN first drops any earlier pending copy and posted start.
                clearPending();
                downX = event.getX();
                downY = event.getY();
                pendingDown = MotionEvent.obtain(event);
                setPressed(true);
                postDelayed(startHold, ViewConfiguration.getLongPressTimeout());
                // Returning true keeps the rest of the gesture coming here while the start is
                // still pending.
                return true;
            }
            if (recordingGesture) {
                boolean handled = super.dispatchTouchEvent(event);
                // Ending a recording gesture also clears the pressed state and any tint applied
                // during recording.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    recordingGesture = false;
                    setPressed(false);
                    clearColorFilter();
                }
                return handled;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) clearPending();
            }
            // A DOWN still pending at UP means the finger lifted before the timeout without moving
            // past slop, so the touch is treated as a tap.
            if (action == MotionEvent.ACTION_UP && pendingDown != null) {
                Toast.makeText(getContext(), "按住说话，松开后文字填入输入框", Toast.LENGTH_LONG).show();
                performClick();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) clearPending();
            return true;
        }

        /**
         * Also clears the pressed state, so a cancelled or moved touch stops showing as pressed.
         */
        private void clearPending() {
            removeCallbacks(startHold);
            if (pendingDown != null) {
                pendingDown.recycle();
                pendingDown = null;
            }
            setPressed(false);
        }

        /**
         * Stops a posted startHold from running after detach and resets the gesture state.
         */
        @Override protected void onDetachedFromWindow() {
            clearPending();
            recordingGesture = false;
            clearColorFilter();
            super.onDetachedFromWindow();
        }
    }

    /**
     * Draws the toggle's icon directly. keyboardMode true means voice mode is active, so a
     * keyboard icon is shown for switching back.
     */
    static final class ModeToggleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF shape = new RectF();
        private final int foreground;
        private final int accent;
        private boolean keyboardMode;

        ModeToggleView(Context context, int foreground, int accent) {
            super(context);
            this.foreground = foreground;
            this.accent = accent;
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setClickable(true);
            setFocusable(true);
            setContentDescription("切换到语音");
        }

        /**
         * Repaints only when the value actually changes.
         */
        void setKeyboardMode(boolean keyboardMode) {
            if (this.keyboardMode == keyboardMode) return;
            this.keyboardMode = keyboardMode;
            invalidate();
        }

        /**
         * A repaint is needed here because the pressed fill and colors are read from isPressed
         * inside onDraw.
         */
        @Override protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }

        /**
         * When pressed, a 19dp-radius filled circle is drawn behind the icon and the stroke
         * switches to the accent color. The 1.8dp stroke width applies to both icons.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            if (isPressed()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(CyberChatComposer.pressInk(this, 0x2207C160));
                canvas.drawCircle(x, y, dp(19), paint);
            }
            paint.setColor(isPressed() ? accent : foreground);
            paint.setStrokeWidth(dp(1.8f));
            paint.setStyle(Paint.Style.STROKE);
            if (keyboardMode) drawKeyboardIcon(canvas, x, y); else drawVoiceIcon(canvas, x, y);
        }

        /**
         * Outer 12.2dp circle, a filled dot left of center, and two arcs from -55 to +55 degrees
         * that open to the right. Each fill is switched back to stroke before the next shape.
         */
        private void drawVoiceIcon(Canvas canvas, float x, float y) {
            canvas.drawCircle(x, y, dp(12.2f), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x - dp(5.2f), y, dp(1.45f), paint);
            paint.setStyle(Paint.Style.STROKE);
            shape.set(x - dp(8.2f), y - dp(5.2f), x + dp(.8f), y + dp(5.2f));
            canvas.drawArc(shape, -55, 110, false, paint);
            shape.set(x - dp(9.2f), y - dp(8.2f), x + dp(5.0f), y + dp(8.2f));
            canvas.drawArc(shape, -55, 110, false, paint);
        }

        /**
         * A 23x17dp rounded outline, then two rows of five dots spaced 3.75dp apart. For example,
         * column 4 sits at -7.5 + 4 * 3.75 = +7.5dp, mirroring column 0. Below them is a 13dp-wide
         * filled bar.
         */
        private void drawKeyboardIcon(Canvas canvas, float x, float y) {
            shape.set(x - dp(11.5f), y - dp(8.5f), x + dp(11.5f), y + dp(8.5f));
            canvas.drawRoundRect(shape, dp(2.8f), dp(2.8f), paint);
            paint.setStyle(Paint.Style.FILL);
            for (int row = 0; row < 2; row++) for (int col = 0; col < 5; col++) {
                canvas.drawCircle(x - dp(7.5f) + col * dp(3.75f), y - dp(4.5f) + row * dp(4.4f), dp(.8f), paint);
            }
            shape.set(x - dp(6.5f), y + dp(4.0f), x + dp(6.5f), y + dp(5.7f));
            canvas.drawRoundRect(shape, dp(.8f), dp(.8f), paint);
        }

        /**
         * Unlike the outer dp, this keeps fractional pixels for drawing.
         */
        private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    }

    /**
     * Outline microphone: a 5.6x9dp capsule, a lower half arc (0 to 180 degrees runs through the
     * bottom because y grows downward) and a 3dp stem.
     */
    private static final class MicrophoneIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final float density;
        MicrophoneIcon(Context context, int color) { density = context.getResources().getDisplayMetrics().density; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.4f * density); paint.setStrokeCap(Paint.Cap.ROUND); }
        @Override public void draw(Canvas canvas) {
            float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
            box.set(cx - 2.8f * density, cy - 7f * density, cx + 2.8f * density, cy + 2f * density);
            canvas.drawRoundRect(box, 2.8f * density, 2.8f * density, paint);
            box.set(cx - 5f * density, cy - 4f * density, cx + 5f * density, cy + 5f * density);
            canvas.drawArc(box, 0, 180, false, paint);
            canvas.drawLine(cx, cy + 5f * density, cx, cy + 8f * density, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * With plus true it draws a plus inside a circle. With plus false it draws two filled eyes and
     * a half-circle mouth closed by a straight line.
     */
    private static final class ComposerIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final float density; private final boolean plus;
        /**
         * The initial 28dp bounds are replaced by the view's size when the icon is used as a
         * background layer.
         */
        ComposerIcon(Context context, int color, boolean plus) { density = context.getResources().getDisplayMetrics().density; this.plus = plus; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f * density); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); int side = Math.round(28 * density); setBounds(0, 0, side, side); }
        @Override public void draw(Canvas canvas) { float x = getBounds().exactCenterX(); float y = getBounds().exactCenterY(); canvas.drawCircle(x, y, 12.2f * density, paint); if (plus) { canvas.drawLine(x - 6.5f * density, y, x + 6.5f * density, y, paint); canvas.drawLine(x, y - 6.5f * density, x, y + 6.5f * density, paint); } else { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(x - 4.5f * density, y - 4f * density, 1.9f * density, paint); canvas.drawCircle(x + 4.5f * density, y - 4f * density, 1.9f * density, paint); paint.setStyle(Paint.Style.STROKE); box.set(x - 7.2f * density, y - 4f * density, x + 7.2f * density, y + 7f * density); canvas.drawArc(box, 0, 180, false, paint); canvas.drawLine(x - 7.2f * density, y + 1.5f * density, x + 7.2f * density, y + 1.5f * density, paint); } }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        /**
         * The reported intrinsic size is 32dp, larger than the 28dp initial bounds.
         */
        @Override public int getIntrinsicWidth() { return Math.round(32 * density); }
        @Override public int getIntrinsicHeight() { return Math.round(32 * density); }
    }
}
