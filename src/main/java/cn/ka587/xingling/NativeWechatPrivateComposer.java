/*
 * Rebuilds a chat input row into a WeChat-style composer, but only when the selected theme id is
 * one of two wechat ids, the send view is a Button and the text field sits in a LinearLayout.
 * Otherwise bindOrLegacy hands the row to the older composer and DIY styling. The constructor
 * restyles the field and send button, wraps the field in a Field frame with a dictation icon, a
 * hidden recorder slot and a hold-to-talk button, and wires the listeners. The voiceMode, loading
 * and hasAttachments flags feed refresh, which swaps the send button with the more button.
 * Hold-button touches are copied to the recorder slot while a one-second timer updates the label.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

// 私聊 WeChat 主题输入栏：语音/键盘切换、表情、更多功能与发送按钮。
final class NativeWechatPrivateComposer implements TextWatcher {
    /**
     * Glyph type codes; Glyph.draw chooses the shape from these, and any value that is not VOICE,
     * KEYBOARD, MIC or EMOJI draws the plus.
     */
    private static final int VOICE = 0;
    private static final int KEYBOARD = 1;
    private static final int MIC = 2;
    private static final int EMOJI = 3;

    private static final int PLUS = 4;
    /**
     * Same values as ViewGroup.LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2); TARGET is the
     * 48 dp touch size used for icon squares and minimum heights.
     */
    private static final int MATCH = -1;
    private static final int WRAP = -2;
    private static final int TARGET = 48;
    private static final String HOLD_LABEL = "按住说话，松开发送，上滑取消";
    private static final String DICTATE_LABEL = "按住语音转文字，松开填入输入框";

    private final Context context;
    /**
     * A single Runnable instance, so removeCallbacks in resetHold cancels exactly the tick that
     * updateClock posts.
     */
    private final Runnable clock = this::updateClock;
    private final EditText input;
    private final Button send;
    private final ImageView recorder;
    /**
     * voiceInput is supplied by the caller and is only cancelled here; speechToText is created
     * here and bound to the dictate icon.
     */
    private final NativeVoiceInput voiceInput;
    private final NativeVoiceInput speechToText;
    private final ImageButton mode;
    private final ImageButton dictate;
    private final ImageButton emoji;
    private final ImageButton more;
    private final Button hold;
    /**
     * Kept as a field because toggleMode redraws the mode glyph in this colour after construction.
     */
    private final int actionInk;

    private boolean voiceMode;
    private boolean loading;
    private boolean hasAttachments;
    /**
     * Zero means no hold is in progress; toggleMode and updateClock both test for it.
     */
    private long holdStart;
    private long shownSeconds;

    /**
     * Precondition: editText's parent is a LinearLayout, which bind checks. All colours are
     * computed first, then the row is emptied and rebuilt in order.
     */
    private NativeWechatPrivateComposer(Context appContext, EditText editText, Button sendButton,
            ImageView recorderSlot, NativeChatView.Screen screen, NativeChatView.Actions actions,
            NativeApiClient apiClient, String key, NativeVoiceInput.PermissionDelegate audio,
            NativeVoiceInput recorderDelegate) {
        context = appContext;
        input = editText;
        send = sendButton;
        recorder = recorderSlot;
        voiceInput = recorderDelegate;
        speechToText = new NativeVoiceInput(appContext, apiClient, audio);
        final NativeTheme.Palette tone = NativeTheme.current(appContext);
        final NativeDiyChatTheme.Config diy = NativeDiyChatTheme.active(appContext);
        final int shell = NativeDiyChatTheme.mix(tone.panel, tone.control, .35f);
        int editorBase = tone.light ? tone.panel : NativeDiyChatTheme.mix(tone.control, tone.panel, .17f);
        if (diy != null) {
            // With a DIY config the editor fill is shell blended toward the DIY input colour by
            // its alpha percentage; for example, an alpha of 40 gives a factor of .4.
            editorBase = NativeDiyChatTheme.mix(shell, diy.get(NativeDiyChatTheme.Key.INPUT),
                    diy.get(NativeDiyChatTheme.Key.INPUT_ALPHA) / 100f);
        }
        final int entry = editorBase;
        final int rootTextBase = diy == null ? tone.text : diy.get(NativeDiyChatTheme.Key.INK);
        final int editorText = readable(rootTextBase, entry, tone.text);
        actionInk = readable(NativeDiyChatTheme.mix(tone.text, shell, .12f), shell, tone.text);
        final int hint = readable(NativeDiyChatTheme.mix(editorText, entry, .32f), entry, editorText);
        // The DIY radius is clamped to 3..22 dp, so 30 becomes 22 and 1 becomes 3; without DIY it
        // is 7 dp.
        final int radius = dp(diy == null ? 7 : Math.max(3,
                Math.min(22, diy.get(NativeDiyChatTheme.Key.RADIUS))));
        final float size = diy == null ? 16f
                : diy.get(NativeDiyChatTheme.Key.TYPE_SIZE);
        final LinearLayout row = (LinearLayout) editText.getParent();
        // Emptying the row detaches editText and the send button, so they can be re-added to the
        // Field and the new row order without still having a parent.
        row.removeAllViews();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(shell);
        row.setPaddingRelative(dp(4), dp(3), dp(4), dp(3));
        final ViewGroup.LayoutParams rowLayout = row.getLayoutParams();
        // Wrap height lets the row grow with multi-line input.
        rowLayout.height = WRAP;
        row.setLayoutParams(rowLayout);

        mode = icon(VOICE, actionInk, "切换到语音");
        dictate = icon(MIC, hint, DICTATE_LABEL);
        emoji = icon(EMOJI, actionInk, "表情");
        more = icon(PLUS, actionInk, "更多功能");
        hold = new Button(appContext);
        textButton(hold, size, editorText, 0, radius);
        hold.setText("按住说话");
        hold.setContentDescription(HOLD_LABEL);

        final Field field = new Field(appContext, this);
        field.setBackground(inset(shape(entry, radius, 0), 5));
        field.setMinimumHeight(dp(TARGET));
        editText.setBackgroundTintList(null);
        // The field fill is drawn by the Field behind it; editText gets a transparent fill that
        // shows an editorText border only while focused.
        editText.setBackground(inset(states(0, radius, editorText), 5));
        editText.setMinHeight(dp(TARGET));
        editText.setTextSize(size);
        editText.setTextColor(editorText);
        editText.setHint(null);
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setContentDescription("聊天输入框");
        // The 48 dp end padding keeps text out from under the dictate icon, which overlays the
        // field's end.
        editText.setPaddingRelative(dp(10), dp(5), dp(48), dp(5));
        field.addView(editText, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER_VERTICAL));
        field.addView(dictate, new FrameLayout.LayoutParams(dp(TARGET), dp(TARGET),
                Gravity.END | Gravity.CENTER_VERTICAL));
        // INVISIBLE rather than GONE keeps the slot laid out at full field size, so touches
        // forwarded to it land on a real area.
        recorderSlot.setVisibility(View.INVISIBLE);
        recorderSlot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        field.addView(recorderSlot, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Added last, so the hold button draws above the recorder slot and gets touches first; it
        // stays hidden until voice mode.
        field.addView(hold, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER_VERTICAL));
        hold.setVisibility(View.GONE);

        final int buttonInk = tone.accent;
        final int button = diy == null ? buttonInk : NativeDiyChatTheme.mix(shell, buttonInk,
                diy.get(NativeDiyChatTheme.Key.BUTTON_ALPHA) / 100f);
        final int sendLabel = readable(tone.userBubbleText, button, tone.text);
        textButton(sendButton, 14f, sendLabel, button, dp(7));
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // anything, so the disabled entry must come first.
        StateListDrawable disabled = new StateListDrawable();
        disabled.addState(new int[]{-android.R.attr.state_enabled},
                shape(NativeDiyChatTheme.mix(shell, button, .24f), dp(7), 0));
        disabled.addState(new int[0], ripple(button, dp(7), tone.userBubbleText));
        sendButton.setBackground(inset(disabled, 5));
        sendButton.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{actionInk, sendLabel}));
        // setMinWidth is TextView's bound and setMinimumWidth is View's; both are set to 64 dp so
        // neither keeps a smaller default.
        sendButton.setMinWidth(dp(64));
        sendButton.setMinimumWidth(dp(64));
        sendButton.setSingleLine(true);
        sendButton.setPaddingRelative(dp(9), dp(5), dp(9), dp(5));

        // Row order is mode, field (weight 1 takes the remaining width), emoji, more, send;
        // refresh shows only one of more and send.
        row.addView(mode, new LinearLayout.LayoutParams(dp(TARGET), dp(TARGET)));
        final LinearLayout.LayoutParams fieldLayout = new LinearLayout.LayoutParams(0, WRAP, 1f);
        fieldLayout.setMarginStart(dp(3));
        fieldLayout.setMarginEnd(dp(3));
        row.addView(field, fieldLayout);
        row.addView(emoji, new LinearLayout.LayoutParams(dp(TARGET), dp(TARGET)));
        row.addView(more, new LinearLayout.LayoutParams(dp(TARGET), dp(TARGET)));
        row.addView(sendButton, new LinearLayout.LayoutParams(WRAP, WRAP));

        mode.setOnClickListener(view -> toggleMode());
        more.setOnClickListener(view -> screen.showToolsDialog(actions));
        NativeEmojiPicker.bind(emoji, appContext, editText, apiClient, key, screen);
        // After dictation, focus returns to the text only if the row is still in keyboard mode and
        // the field is on screen.
        speechToText.bind(dictate, editText, () -> {
            if (!voiceMode && editText.isShown()) {
                editText.requestFocus();
            }
        });
        // Clicks only show usage hints; the real work happens through speechToText's binding and
        // forwardHold.
        dictate.setOnClickListener(view -> instruction(DICTATE_LABEL));
        hold.setOnClickListener(view -> instruction(HOLD_LABEL));
        hold.setOnTouchListener((view, event) -> forwardHold(event));
        editText.addTextChangedListener(this);
        // Sets the initial send/more visibility from the current text.
        refresh();
    }

    /**
     * Only these two theme ids enable this composer.
     */
    private static boolean supports(Context source) {
        final String theme = NativeTheme.selectedId(source);
        return "wechat-dark".equals(theme) || "wechat-light".equals(theme);
    }

    /**
     * Supported themes get a plain Button so the instanceof check in bind succeeds for the same
     * view.
     */
    static TextView createSend(Context source, String label, int ink) {
        if (!supports(source)) {
            return NativeUi.button(source, label, ink);
        }
        final Button support = new Button(source);
        support.setText(label);
        return support;
    }

    /**
     * bind either installs this composer or changes nothing; in the second case the legacy
     * composer and DIY style are applied to the same views.
     */
    static void bindOrLegacy(Context source, EditText textField, TextView fallbackSend,
            TextView sendButton, ImageView recorderSlot, NativeChatView.Screen screen,
            NativeChatView.Actions chatActions, NativeApiClient apiClient, String key,
            NativeVoiceInput.PermissionDelegate audio,
            NativeVoiceInput recorderDelegate) {
        if (bind(source, textField, sendButton, recorderSlot, screen, chatActions,
                apiClient, key, audio, recorderDelegate)) {
            return;
        }
        NativeWechatComposer.bind(source, textField, fallbackSend, sendButton,
                recorderSlot, screen, chatActions, apiClient, key);
        NativeDiyChatStyle.applyComposer(source, textField, fallbackSend,
                sendButton, recorderSlot);
    }

    /**
     * Returns false before touching any view if a check fails. The new composer is not stored;
     * listeners capturing it and Field.owner keep it reachable.
     */
    private static boolean bind(Context source, EditText textField, TextView sendButton,
            ImageView recorderSlot, NativeChatView.Screen screen,
            NativeChatView.Actions chatActions, NativeApiClient apiClient, String key,
            NativeVoiceInput.PermissionDelegate audio,
            NativeVoiceInput recorderDelegate) {
        if (!(sendButton instanceof Button) || !supports(source)
                || !(textField.getParent() instanceof LinearLayout)) {
            return false;
        }
        new NativeWechatPrivateComposer(source, textField, (Button) sendButton,
                recorderSlot, screen, chatActions, apiClient, key, audio, recorderDelegate);
        if (NativeChatDecor.isWechatTheme(source)) {
            NativeChatDecor.bindUnread(source, screen, apiClient, key);
        }
        return true;
    }

    /**
     * A row holding a Field has this composer installed, so it reports WRAP; for any other view
     * the caller's current height is returned unchanged.
     */
    static int emojiRowHeight(View textField, int current) {
        if (textField instanceof LinearLayout) {
            final LinearLayout row = (LinearLayout) textField;
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof Field) {
                    return WRAP;
                }
            }
        }
        return current;
    }

    /**
     * Finds the composer through the Field parent and pushes the sending and attachment state into
     * it. It returns false when the composer is not installed, so the caller can take its own
     * path.
     */
    static boolean attachmentChanged(EditText editText, boolean sending,
            List<?> attachmentList) {
        if (editText == null || !(editText.getParent() instanceof Field)) {
            return false;
        }
        final NativeWechatPrivateComposer composer = ((Field) editText.getParent()).owner;
        composer.loading = sending;
        composer.hasAttachments = attachmentList != null && !attachmentList.isEmpty();
        composer.refresh();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        refresh();
    }

    /**
     * Voice mode never counts as a draft. For example, "  " with no attachments hides send and
     * shows more, while "a" during loading shows send but disabled.
     */
    private void refresh() {
        final boolean hasDraft = !voiceMode
                && (hasText(input.getText()) || hasAttachments);
        send.setEnabled(hasDraft && !loading);
        send.setVisibility(hasDraft ? View.VISIBLE : View.GONE);
        more.setVisibility(hasDraft ? View.GONE : View.VISIBLE);
    }

    /**
     * Flips the mode first, then tidies up. Entering voice hides the keyboard, drops focus and
     * cancels dictation. Leaving voice during an active hold cancels recording and resets the
     * button.
     */
    private void toggleMode() {
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        voiceMode = !voiceMode;
        if (voiceMode) {
            if (manager != null) {
                manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            input.clearFocus();
            speechToText.cancel();
        } else if (holdStart != 0L) {
            voiceInput.cancel();
            resetHold();
        }
        input.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
        dictate.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
        hold.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
        mode.setImageDrawable(glyph(voiceMode ? KEYBOARD : VOICE, actionInk));
        mode.setContentDescription(voiceMode ? "切换到键盘" : "切换到语音");
        // Runs after the visibility changes so the draft check sees the new mode.
        refresh();
        // requestFocus returns true only if focus was taken, so the keyboard is requested only for
        // a focused field.
        if (!voiceMode && input.requestFocus() && manager != null) {
            manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * ACTION_DOWN starts the label timer. Every event, including the down, is copied and
     * dispatched to the recorder slot, and the copy is recycled in finally even if dispatch
     * throws. UP or CANCEL resets the button only after forwarding, so the recorder sees the end
     * event first. Returning true keeps the gesture on the hold button.
     */
    private boolean forwardHold(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            hold.setPressed(true);
            holdStart = SystemClock.uptimeMillis();
            shownSeconds = 0L;
            hold.setText("松开发送");
            hold.postDelayed(clock, 1000L);
        }
        final MotionEvent copy = MotionEvent.obtain(event);
        try {
            recorder.dispatchTouchEvent(copy);
        } finally {
            copy.recycle();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            resetHold();
        }
        return true;
    }

    /**
     * The loop stops once no hold is active or the button is hidden. Elapsed time is floored to
     * whole seconds; for example, 2500 ms shows "2秒". The text changes only when the second
     * changes, and the tick reposts itself every second.
     */
    private void updateClock() {
        if (holdStart == 0L || !hold.isShown()) {
            return;
        }
        final long seconds = (SystemClock.uptimeMillis() - holdStart) / 1000L;
        if (seconds != shownSeconds) {
            shownSeconds = seconds;
            hold.setText("松开发送  " + seconds + "秒");
        }
        hold.postDelayed(clock, 1000L);
    }

    /**
     * Clearing holdStart also makes any tick that is already running stop at its first check.
     */
    private void resetHold() {
        holdStart = 0L;
        hold.removeCallbacks(clock);
        hold.setPressed(false);
        hold.setText("按住说话");
    }

    private void instruction(String label) {
        Toast.makeText(context, label, Toast.LENGTH_SHORT).show();
    }

    /**
     * Walks by code point so a surrogate pair advances two chars. Whitespace, space separators,
     * U+0085 and format characters count as empty, so a lone zero-width joiner with spaces gives
     * false.
     */
    private static boolean hasText(CharSequence text) {
        for (int i = 0; i < text.length();) {
            final int code = Character.codePointAt(text, i);
            if (!Character.isWhitespace(code) && !Character.isSpaceChar(code)
                    && code != 0x85 && Character.getType(code) != Character.FORMAT) {
                return true;
            }
            i += Character.charCount(code);
        }
        return false;
    }

    private ImageButton icon(int type, int ink, String label) {
        final ImageButton support = new ImageButton(context);
        support.setBackgroundTintList(null);
        // A transparent fill with a 24 dp radius on a 48 dp square gives a round ripple.
        support.setBackground(ripple(0, dp(24), ink));
        support.setPadding(0, 0, 0, 0);
        support.setScaleType(ImageView.ScaleType.CENTER);
        support.setImageDrawable(glyph(type, ink));
        support.setContentDescription(label);
        support.setFocusable(true);
        support.setClickable(true);
        return support;
    }

    private void textButton(Button button, float size, int ink, int fill, int radius) {
        button.setAllCaps(false);
        button.setTextSize(size);
        button.setTextColor(ink);
        button.setMinHeight(dp(TARGET));
        button.setMinimumHeight(dp(TARGET));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundTintList(null);
        // Removing the state list animator drops the default press elevation, so the flat
        // backgrounds keep no shadow.
        button.setStateListAnimator(null);
        button.setBackground(inset(ripple(fill, radius, ink), 5));
        button.setPaddingRelative(dp(8), dp(5), dp(8), dp(5));
        button.setFocusable(true);
    }

    private Drawable ripple(int fill, int radius, int accent) {
        // The ripple uses the accent's RGB with alpha 0x29, and the white mask limits it to the
        // rounded shape.
        return new RippleDrawable(ColorStateList.valueOf((accent & 0x00ffffff) | 0x29000000),
                states(fill, radius, accent), shape(0xffffffff, radius, 0));
    }

    /**
     * Only the focused state shows the border; fill 0 makes the shape transparent.
     */
    private Drawable states(int fill, int radius, int border) {
        final StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, shape(fill, radius, border));
        state.addState(new int[0], shape(fill, radius, 0));
        return state;
    }

    private GradientDrawable shape(int fill, int radius, int stroke) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        // A stroke colour of 0 means no border, so fully transparent black cannot be requested as
        // a border.
        if (stroke != 0) {
            drawable.setStroke(dp(2), stroke);
        }
        return drawable;
    }

    private Drawable inset(Drawable drawable, int vertical) {
        return new InsetDrawable(drawable, 0, dp(vertical), 0, dp(vertical));
    }

    private int dp(int value) {
        return NativeUi.dp(context, value);
    }

    private Glyph glyph(int type, int ink) {
        // The mic is drawn smaller (22 dp) because it sits inside the text field; the other glyphs
        // are 30 dp.
        return new Glyph(type, ink, dp(type == MIC ? 22 : 30));
    }

    /**
     * Alpha is forced opaque before luminance is measured. Each candidate must reach a 4.5:1
     * contrast ratio against the background. For example, against white (luminance 1), a colour of
     * luminance 0.2 gives 1.05/0.25 = 4.2 and fails, while black gives 1.05/0.05 = 21. If both
     * candidates fail, black or white is chosen, whichever contrasts more.
     */
    private static int readable(int preferred, int background, int fallback) {
        final int preferredInk = 0xff000000 | preferred;
        final int fallbackInk = 0xff000000 | fallback;
        final double backgroundLight = Color.luminance(background);
        if (contrast(Color.luminance(preferredInk), backgroundLight) >= 4.5d) {
            return preferredInk;
        }
        if (contrast(Color.luminance(fallbackInk), backgroundLight) >= 4.5d) {
            return fallbackInk;
        }
        return contrast(0d, backgroundLight) >= contrast(1d, backgroundLight)
                ? 0xff000000 : 0xffffffff;
    }

    private static double contrast(double left, double right) {
        // The order of the arguments does not matter; the lighter luminance always ends up as the
        // numerator.
        return (Math.max(left, right) + .05d) / (Math.min(left, right) + .05d);
    }

    /**
     * The frame doubles as a marker that emojiRowHeight and attachmentChanged look for, and it
     * carries the owning composer. On detach it stops the hold timer and cancels both voice inputs
     * before the normal detach runs.
     */
    private static final class Field extends FrameLayout {
        final NativeWechatPrivateComposer owner;

        Field(Context source, NativeWechatPrivateComposer composer) {
            super(source);
            owner = composer;
        }

        @Override
        protected void onDetachedFromWindow() {
            owner.resetHold();
            owner.speechToText.cancel();
            owner.voiceInput.cancel();
            super.onDetachedFromWindow();
        }
    }

    /**
     * Draws in a 28-unit box scaled to its bounds, so stroke widths scale too. With ImageView's
     * CENTER scale type the bounds are the intrinsic size.
     */
    private static final class Glyph extends Drawable {
        private final int type;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Glyph(int kind, int ink, int target) {
            type = kind;
            size = target;
            paint.setColor(ink);
            paint.setStrokeWidth(1.65f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 28f, getBounds().height() / 28f);
            // Each draw starts in STROKE because some branches switch to FILL for dots.
            paint.setStyle(Paint.Style.STROKE);
            // Every glyph except the mic gets the outer circle.
            if (type != MIC) {
                canvas.drawCircle(14f, 14f, 12.4f, paint);
            }
            if (type == VOICE) {
                canvas.drawArc(6f, 9.5f, 15f, 18.5f, -53f, 106f, false, paint);
                canvas.drawArc(2f, 5.5f, 20.5f, 22.5f, -51f, 102f, false, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(8f, 14f, 1.1f, paint);
            } else if (type == KEYBOARD) {
                canvas.drawRoundRect(6.5f, 9f, 21.5f, 19f, 1.1f, 1.1f, paint);
                canvas.drawLine(10f, 16f, 18f, 16f, paint);
                for (int x = 10; x <= 18; x += 4) {
                    canvas.drawPoint(x, 12f, paint);
                }
            } else if (type == MIC) {
                // The wider mic stroke stays on the paint, which is harmless because a Glyph never
                // changes type.
                paint.setStrokeWidth(1.85f);
                canvas.drawRoundRect(10.2f, 4f, 17.8f, 17f, 3.8f, 3.8f, paint);
                canvas.drawArc(7f, 9f, 21f, 21f, 0f, 180f, false, paint);
                canvas.drawLine(14f, 21f, 14f, 24f, paint);
            } else if (type == EMOJI) {
                canvas.drawLine(8f, 15.6f, 20f, 15.6f, paint);
                canvas.drawArc(8f, 9.5f, 20f, 21.6f, 0f, 180f, false, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(10f, 10.3f, 1.25f, paint);
                canvas.drawCircle(18f, 10.3f, 1.25f, paint);
            } else {
                canvas.drawLine(14f, 7.6f, 14f, 20.4f, paint);
                canvas.drawLine(7.6f, 14f, 20.4f, 14f, paint);
            }
            canvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the strokes cover only part of the bounds.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }
    }
}
