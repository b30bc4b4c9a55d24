/*
 * Paints a rounded translucent panel behind the composer bar, optionally over a blurred,
 * downsampled recording of the screen's cover image, so the bar reads as frosted glass. attach
 * installs the drawable as the bar's background and registers it for attach and detach. It then
 * restyles the input, the two tool buttons and the send button with ink, hint and accent colours
 * derived once in the constructor. While attached, onPreDraw re-records the blurred RenderNode
 * only when the cover's drawable, size or image matrix changes. draw clips that node to the
 * rounded frame and paints the tint gradient and edge stroke over it, but only after
 * onBoundsChange has filled frame.
 */
package cn.ka587.xingling;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class NativeHomeComposerGlass extends Drawable implements View.OnAttachStateChangeListener,
        ViewTreeObserver.OnPreDrawListener {
    /**
     * Keeps the pressed state in step with its own touch stream and restores an idle colour filter
     * each time a gesture ends.
     */
    static final class HoldButton extends ImageButton {
        private int idleInk;

        HoldButton(Context context) {
            super(context);
        }

        /**
         * A value of 0 turns off the reapply in dispatchTouchEvent; any other colour is put back
         * on every UP or CANCEL.
         */
        void setIdleInk(int color) {
            idleInk = color;
            setColorFilter(color);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // Pressing before delegating puts the ripple hotspot at the touch point and shows the
            // pressed look from the first DOWN.
            if (action == MotionEvent.ACTION_DOWN && isEnabled()) {
                drawableHotspotChanged(event.getX(), event.getY());
                setPressed(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                setPressed(false);
            }
            boolean handled = super.dispatchTouchEvent(event);
            // If nothing consumed the event, pressed is cleared so a DOWN the button did not
            // handle leaves no stuck highlight.
            if (!handled) {
                setPressed(false);
            }
            // Runs after super so any filter change made during the gesture is undone once it
            // finishes.
            if (idleInk != 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                setColorFilter(idleInk);
            }
            return handled;
        }
    }

    /**
     * Enabled only when three things all hold: the caller's setEnabled request, no image
     * generation in progress, and some payload, either a ready home image or non-blank draft text.
     */
    static final class SendButton extends Button implements TextWatcher {
        private EditText draft;
        /**
         * Records what callers asked for; the real enabled state is always recomputed from it in
         * refreshEnabled.
         */
        private boolean routeEnabled = true;
        private boolean homeImage;
        private boolean homeBlocked;

        SendButton(Context context) {
            super(context);
        }

        /**
         * Every edit to the draft then re-runs refreshEnabled; calling bind twice would register
         * the watcher twice.
         */
        void bind(EditText text) {
            draft = text;
            draft.addTextChangedListener(this);
            refreshEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            routeEnabled = enabled;
            refreshEnabled();
        }

        private void refreshEnabled() {
            // With no bound draft, payload is assumed and only routeEnabled and homeBlocked
            // decide. Example: draft "  " with no image gives disabled; the same draft with a
            // ready image and nothing generating gives enabled.
            boolean hasPayload = homeImage
                    || draft == null
                    || !draft.getText().toString().trim().isEmpty();
            // Calls super directly, because the override would overwrite routeEnabled with the
            // computed value.
            super.setEnabled(routeEnabled && !homeBlocked && hasPayload);
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            refreshEnabled();
        }

        /**
         * generating blocks sending even when an image is ready or text is present.
         */
        void setHomeImageState(boolean ready, boolean generating) {
            homeImage = ready;
            homeBlocked = generating;
            refreshEnabled();
        }
    }

    private static final class Optics {
        /**
         * Downsamples so the longer side is at most MAX_SAMPLE_SIZE. Example: a 1080x720 cover
         * gives scale 0.296 and a 320x213 buffer; covers up to 320 px keep scale 1. The blur
         * radius is 8 dp scaled into sample space, 7.1 px at density 3 in that example, never
         * below 1.
         */
        static RenderNode record(ImageView source, int width, int height, float density) {
            float scale = Math.min(1f, MAX_SAMPLE_SIZE / (float) Math.max(width, height));
            int buffer = Math.max(1, Math.round(width * scale));
            int layer = Math.max(1, Math.round(height * scale));
            RenderNode sample = new RenderNode("home-composer-cover");
            sample.setPosition(0, 0, buffer, layer);
            Canvas recorder = sample.beginRecording(buffer, layer);
            try {
                // Maps the cover's full-size drawing onto the smaller buffer.
                recorder.scale(buffer / (float) width, layer / (float) height);
                source.draw(recorder);
            } finally {
                sample.endRecording();
            }
            float radius = Math.max(1f, 8f * density * scale);
            sample.setRenderEffect(RenderEffect.createBlurEffect(
                    radius,
                    radius,
                    Shader.TileMode.CLAMP));
            return sample;
        }
    }

    /**
     * Upper bound in pixels for the longer side of the blur sample.
     */
    private static final int MAX_SAMPLE_SIZE = 320;
    /**
     * Ceiling for the constructor's alpha search; 178 of 255 is about 70 % opacity.
     */
    private static final int MAX_TINT_ALPHA = 178;
    /**
     * Target that the ink colour's contrast against the worst tinted background must reach.
     */
    private static final double MIN_MATERIAL_CONTRAST = 5.6;

    private final View shell;
    private final ImageView cover;
    private final View video;
    private final float density;
    private final float radius;
    private final boolean supportsBlur;
    private final Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final RectF rim = new RectF();
    private final Path clip = new Path();
    private final Matrix matrix = new Matrix();
    /**
     * Reused by draw on every frame for window positions, so drawing allocates no arrays.
     */
    private final int[] shellOrigin = new int[2];
    private final int[] coverOrigin = new int[2];
    private final int tintTop;
    private final int tintBottom;
    private final int edgeTop;
    private final int edgeBottom;
    private final int ink;
    private final int hint;
    private final int accent;

    /**
     * Kept so detach removes the listener from the same observer it was added to.
     */
    private ViewTreeObserver observer;
    /**
     * last, width, height and matrix form the cache key that decides when sample must be
     * re-recorded.
     */
    private Drawable last;
    private RenderNode sample;
    private int width;
    private int height;
    /**
     * Last value passed to setAlpha; draw applies it to the blur sample as well as to both paints.
     */
    private int opacity = 255;

    /**
     * Expects child 0 of bar to be an ImageButton, child 1 a HoldButton, and screen.send a
     * SendButton from sendButton; the casts throw otherwise. A bar that is already attached never
     * gets the attach callback, so it is invoked by hand.
     */
    static void attach(NativeMarketplaceView.Screen screen, LinearLayout bar, NativeFeaturePalette palette) {
        EditText input = screen.input;
        NativeHomeComposerGlass surface = new NativeHomeComposerGlass(
                bar,
                screen.background,
                screen.backgroundVideo,
                palette);
        bar.setBackground(surface);
        bar.addOnAttachStateChangeListener(surface);
        if (bar.isAttachedToWindow()) {
            surface.onViewAttachedToWindow(bar);
        }
        surface.styleInput(input);
        surface.styleActions((ImageButton) bar.getChildAt(0),
                (HoldButton) bar.getChildAt(1),
                (SendButton) screen.send,
                input);
    }

    /**
     * Returns a SendButton typed as Button; attach later casts it back. Clearing the state list
     * animator drops the press elevation animation.
     */
    static Button sendButton(Context context, String label, int minWidth) {
        Button button = new SendButton(context);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setMinWidth(NativeFeaturePalette.dp(context, minWidth));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setStateListAnimator(null);
        return button;
    }

    private NativeHomeComposerGlass(
            View shell,
            ImageView cover,
            View video,
            NativeFeaturePalette palette) {
        this.shell = shell;
        this.cover = cover;
        this.video = video;
        Context context = shell.getContext();
        density = context.getResources().getDisplayMetrics().density;
        radius = density * 21f;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // RenderEffect needs API 31; low-RAM devices skip the blur and draw only the tint.
        supportsBlur = Build.VERSION.SDK_INT >= 31
                && (manager == null || !manager.isLowRamDevice());

        int base = palette.surface;
        boolean darkInk = NativeFeaturePalette.prefersDarkInk(base);
        int contrastInk = darkInk ? Color.BLACK : Color.WHITE;
        int solid = NativeFeaturePalette.readableSurface(
                NativeFeaturePalette.mix(base, palette.accent, .06),
                darkInk,
                darkInk ? .74 : .07);
        int surfaceTop = NativeFeaturePalette.mix(solid, Color.WHITE, darkInk ? .07 : .045);
        int surfaceBottom = NativeFeaturePalette.mix(solid, darkInk ? palette.line : Color.BLACK, .10);
        // Starting alpha is then raised one step at a time in the loop below.
        int alpha = darkInk ? 140 : 137;
        int background = worstBackground(surfaceTop, surfaceBottom, contrastInk, darkInk, alpha);
        // Raises alpha until the contrast value reaches 5.6 or alpha reaches 178, recomputing the
        // worst background each step. From 137 that is at most 41 iterations.
        while (NativeFeaturePalette.contrast(contrastInk, background) < MIN_MATERIAL_CONTRAST
                && alpha < MAX_TINT_ALPHA) {
            alpha++;
            background = worstBackground(surfaceTop, surfaceBottom, contrastInk, darkInk, alpha);
        }
        // If the cap was hit first, both gradient ends are shifted by contrastTint instead, and
        // the worst background is recomputed from the shifted colours.
        if (NativeFeaturePalette.contrast(contrastInk, background) < MIN_MATERIAL_CONTRAST) {
            surfaceTop = contrastTint(surfaceTop, contrastInk, alpha, MIN_MATERIAL_CONTRAST);
            surfaceBottom = contrastTint(surfaceBottom, contrastInk, alpha, MIN_MATERIAL_CONTRAST);
            background = worstBackground(surfaceTop, surfaceBottom, contrastInk, darkInk, alpha);
        }
        tintTop = withAlpha(surfaceTop, alpha);
        tintBottom = withAlpha(surfaceBottom, alpha);
        // ink, hint and accent are all checked against the worst background, so they apply
        // wherever the gradient sits.
        ink = NativeFeaturePalette.visible(palette.text, background, 5.25);
        hint = NativeFeaturePalette.visible(
                NativeFeaturePalette.mix(ink, background, .23),
                background,
                4.8);
        accent = NativeFeaturePalette.visible(palette.accent, background, 4.8);
        edgeTop = withAlpha(NativeFeaturePalette.mix(solid, Color.WHITE, darkInk ? .68 : .54),
                darkInk ? 120 : 95);
        edgeBottom = withAlpha(palette.line, darkInk ? 90 : 125);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1f, density * .85f));
    }

    /**
     * Blends each gradient end with the base colour by alpha/255, then lets limitingSurface choose
     * between the two results according to darkInk.
     */
    private static int worstBackground(int top, int bottom, int base, boolean darkInk, int alpha) {
        double fraction = alpha / 255.0;
        int floor = NativeFeaturePalette.limitingSurface(
                NativeFeaturePalette.mix(base, top, fraction),
                NativeFeaturePalette.mix(base, bottom, fraction),
                darkInk);
        return floor;
    }

    /**
     * Returns color unchanged when it already passes. Otherwise it bisects the mix fraction toward
     * the opposite of base, black or white, over 9 steps, narrowing the interval to 1/512. high
     * always holds the smallest fraction known to pass; if none passes, it stays 1.0 and the
     * result is pure ink.
     */
    static int contrastTint(int color, int base, int alpha, double minimum) {
        double fraction = alpha / 255.0;
        int rendered = NativeFeaturePalette.mix(base, color, fraction);
        if (NativeFeaturePalette.contrast(base, rendered) >= minimum) {
            return color;
        }
        int ink = base == Color.BLACK ? Color.WHITE : Color.BLACK;
        double low = 0.0;
        double high = 1.0;
        for (int step = 0; step < 9; step++) {
            double middle = (low + high) / 2.0;
            int tint = NativeFeaturePalette.mix(color, ink, middle);
            rendered = NativeFeaturePalette.mix(base, tint, fraction);
            if (NativeFeaturePalette.contrast(base, rendered) >= minimum) {
                high = middle;
            } else {
                low = middle;
            }
        }
        return NativeFeaturePalette.mix(color, ink, high);
    }

    /**
     * Padding is saved and restored because setBackground replaces it with the new drawable's
     * padding.
     */
    private void styleInput(EditText text) {
        text.setTextColor(ink);
        text.setHintTextColor(hint);
        // The cursor is mutated before tinting so the tint does not reach other users of the same
        // drawable.
        Drawable cursor = text.getTextCursorDrawable();
        if (cursor != null) {
            cursor = cursor.mutate();
            cursor.setTint(ink);
            text.setTextCursorDrawable(cursor);
        }
        int padLeft = text.getPaddingLeft();
        int padTop = text.getPaddingTop();
        int padRight = text.getPaddingRight();
        int padBottom = text.getPaddingBottom();
        // StateListDrawable picks the first matching state, so the empty catch-all must be added
        // after the focused entry.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                new InsetDrawable(
                        NativeFeaturePalette.shape(text.getContext(), Color.TRANSPARENT, 11, accent),
                        Math.round(density),
                        Math.round(density * 4f),
                        Math.round(density * 3f),
                        Math.round(density * 4f)));
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        text.setBackground(background);
        text.setPadding(padLeft, padTop, padRight, padBottom);
    }

    /**
     * Captures send's current text colour and background first, so the enabled state keeps them.
     * The disabled state gets a faint ink outline and hint-coloured text.
     */
    private void styleActions(ImageButton attachment, HoldButton voice, SendButton send,
            EditText input) {
        attachment.setColorFilter(accent);
        voice.setIdleInk(accent);
        useGlassTool(attachment);
        useGlassTool(voice);

        int enabledText = send.getTextColors().getDefaultColor();
        Drawable enabled = send.getBackground();
        // The negative attribute matches when state_enabled is absent.
        int[] disabledState = new int[]{-android.R.attr.state_enabled};
        StateListDrawable style = new StateListDrawable();
        style.addState(disabledState,
                NativeFeaturePalette.shape(send.getContext(),
                        Color.TRANSPARENT,
                        16,
                        withAlpha(ink, 43)));
        style.addState(new int[0], enabled);
        send.setBackground(style);
        send.setPadding(0, 0, 0, 0);
        send.setTextColor(new ColorStateList(
                new int[][]{disabledState, new int[0]},
                new int[]{hint, enabledText}));
        // From here on the button's enabled state follows the draft text.
        send.bind(input);
    }

    /**
     * The white mask limits the ink ripple (alpha 36) to the rounded shape; the focused outline
     * uses accent, and the idle outline is ink at alpha 43.
     */
    private void useGlassTool(ImageButton button) {
        Context context = button.getContext();
        int padLeft = button.getPaddingLeft();
        int padTop = button.getPaddingTop();
        int padRight = button.getPaddingRight();
        int padBottom = button.getPaddingBottom();
        StateListDrawable content = new StateListDrawable();
        content.addState(new int[]{android.R.attr.state_focused},
                NativeFeaturePalette.shape(context, Color.TRANSPARENT, 15, accent));
        content.addState(new int[0],
                NativeFeaturePalette.shape(context, Color.TRANSPARENT, 15,
                        withAlpha(ink, 43)));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(withAlpha(ink, 36)),
                content,
                NativeFeaturePalette.shape(context, Color.WHITE, 15, Color.TRANSPARENT)));
        button.setPadding(padLeft, padTop, padRight, padBottom);
        button.setFocusable(true);
    }

    @Override
    public void onViewAttachedToWindow(final View view) {
        observer = view.getViewTreeObserver();
        observer.addOnPreDrawListener(this);
    }

    /**
     * removeOnPreDrawListener throws on a dead observer, hence the isAlive check. last and sample
     * are cleared so the next attach re-records from scratch.
     */
    @Override
    public void onViewDetachedFromWindow(View view) {
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
        observer = null;
        last = null;
        sample = null;
    }

    /**
     * Accepts only a BitmapDrawable, and only while blur is supported, the bar is
     * hardware-accelerated and shown, the cover is shown and the video is not. Always returns true
     * so the frame is never cancelled.
     */
    @Override
    public boolean onPreDraw() {
        Drawable source = supportsBlur
                && shell.isHardwareAccelerated()
                && shell.isShown()
                && !video.isShown()
                && cover.isShown() ? cover.getDrawable() : null;
        if (!(source instanceof BitmapDrawable)) {
            source = null;
        }
        if (source == null) {
            // Clears and invalidates once, when blur first becomes unavailable, not on every
            // frame.
            if (last != null) {
                last = null;
                sample = null;
                invalidateSelf();
            }
            return true;
        }
        int coverWidth = cover.getWidth();
        int coverHeight = cover.getHeight();
        Matrix coverMatrix = cover.getImageMatrix();
        if (source != last
                || coverWidth != width
                || coverHeight != height
                || !matrix.equals(coverMatrix)) {
            last = source;
            width = coverWidth;
            height = coverHeight;
            matrix.set(coverMatrix);
            // A failed recording leaves sample null, so draw falls back to tint and edge only.
            try {
                sample = width > 0 && height > 0
                        ? Optics.record(cover, width, height, density) : null;
            } catch (RuntimeException ignored) {
                sample = null;
            }
            invalidateSelf();
        }
        return true;
    }

    /**
     * rim is inset by half the stroke width so the edge line stays inside the bounds. Both
     * gradients run vertically, since their start and end x are equal.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        frame.set(bounds);
        clip.reset();
        if (frame.isEmpty()) {
            return;
        }
        clip.addRoundRect(frame, radius, radius, Path.Direction.CW);
        rim.set(frame);
        float inset = edge.getStrokeWidth() / 2f;
        rim.inset(inset, inset);
        tint.setShader(new LinearGradient(
                frame.left,
                frame.top,
                frame.left,
                frame.bottom,
                tintTop,
                tintBottom,
                Shader.TileMode.CLAMP));
        edge.setShader(new LinearGradient(
                frame.left,
                frame.top,
                frame.left,
                frame.bottom,
                edgeTop,
                edgeBottom,
                Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame.isEmpty()) {
            return;
        }
        // drawRenderNode needs a hardware canvas. The translation is the cover's window position
        // minus the bar's, so the blurred image lines up with the cover behind the bar. The scale
        // undoes the downsample: a 1080 px cover with a 320 px sample gives 3.375.
        if (sample != null && canvas.isHardwareAccelerated()) {
            shell.getLocationInWindow(shellOrigin);
            cover.getLocationInWindow(coverOrigin);
            int state = canvas.save();
            canvas.clipPath(clip);
            canvas.translate(coverOrigin[0] - shellOrigin[0], coverOrigin[1] - shellOrigin[1]);
            canvas.scale(width / (float) sample.getWidth(), height / (float) sample.getHeight());
            sample.setAlpha(opacity * .97f / 255f);
            canvas.drawRenderNode(sample);
            canvas.restoreToCount(state);
        }
        canvas.drawRoundRect(frame, radius, radius, tint);
        canvas.drawRoundRect(rim, radius, radius, edge);
    }

    /**
     * Replaces the alpha byte and keeps the RGB. Example: withAlpha(0xFF112233, 43) gives
     * 0x2B112233; alpha is expected to lie in 0..255.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0xffffff);
    }

    /**
     * Also reaches the blur sample through opacity on the next draw.
     */
    @Override
    public void setAlpha(int alpha) {
        opacity = alpha;
        tint.setAlpha(alpha);
        edge.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        tint.setColorFilter(filter);
        edge.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
