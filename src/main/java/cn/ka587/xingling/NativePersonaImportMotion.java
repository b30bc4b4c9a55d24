/*
 * Animation and drawing helpers for a page reveal, a tilting glass panel and a custom switch.
 * Reveal clips a page to the on-screen rectangle of an origin view and grows that clip to the full
 * page on open, or shrinks it back on close. GlassPanel is a vertical LinearLayout that tilts
 * toward the pointer, draws a radial highlight under it and, when emphasized, draws a rotating
 * sweep-gradient border. SkillSwitch is a CompoundButton that puts a Capsule drawable at its end,
 * with a sliding thumb, and shows a two-line label that follows the checked state. The animated
 * paths consult motionEnabled and jump to their end state when system animations are off, and
 * colors are picked through tone from the shared NativeUi.LIGHT flag.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

final class NativePersonaImportMotion {
    private NativePersonaImportMotion() {}

    /**
     * Follows the system animator setting, so turning animations off makes every caller below take
     * its immediate, non-animated branch.
     */
    static boolean motionEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Linear interpolation: progress 0 gives start, 1 gives end, e.g. mix(16, 0, 0.25) = 12.
     * Progress outside 0..1 extrapolates, which lets the overshoot curve in Capsule push the thumb
     * past its ends.
     */
    private static float mix(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    /**
     * Picks the first color when NativeUi.LIGHT is set, else the second.
     */
    private static int tone(int light, int dark) {
        return NativeUi.LIGHT ? light : dark;
    }

    /**
     * start holds the origin's visible rectangle in page coordinates, current the clip rectangle
     * of the frame being shown, and corner its radius. The outline provider reads current and
     * corner, so each invalidateOutline in frame re-clips the page.
     */
    static final class Reveal {
        private final View page;
        private final View origin;
        private final Rect start = new Rect();
        private final Rect current = new Rect();
        private ValueAnimator animation;
        private float corner;
        private final ViewOutlineProvider outline = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline result) {
                result.setRoundRect(current, corner);
            }
        };

        Reveal(View page, View origin) {
            this.page = page;
            this.origin = origin;
        }

        /**
         * Hides the page and waits for the next pre-draw, when the page is laid out and both views
         * have screen positions. The listener removes itself so it fires once, and returns true so
         * that frame still draws. With motion off nothing changes and the page stays fully opaque.
         */
        void open() {
            if (!motionEnabled()) {
                return;
            }
            page.setAlpha(0f);
            page.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    page.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (page.isAttachedToWindow()) {
                        play(true, null);
                    }
                    return true;
                }
            });
        }

        /**
         * after is run without a null check here, so callers must pass one. With motion off the
         * page is restored and after runs at once; otherwise play shrinks the page onto the origin
         * and runs after at the end, or at once if the origin can't be located.
         */
        void close(Runnable after) {
            if (!motionEnabled()) {
                cancel();
                after.run();
                return;
            }
            play(false, after);
        }

        /**
         * Listeners are removed before cancelling so that a superseded animation's end callback,
         * and the after runnable it would run, never fires. Then the default background outline,
         * no clipping and full alpha are restored.
         */
        void cancel() {
            if (animation != null) {
                animation.removeAllListeners();
                animation.cancel();
                animation = null;
            }
            page.setClipToOutline(false);
            page.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            page.setAlpha(1f);
        }

        /**
         * Maps the origin's visible part into page coordinates: its local visible rect shifted by
         * the difference of the two screen positions, then clipped to the page. Example: visible
         * 0,0,100,40 with origin at screen (20,300) and page at (0,80) gives start 20,220,120,260.
         * Returns false if the origin is missing, detached, hidden or lies wholly outside the
         * page.
         */
        private boolean locate() {
            if (origin == null || !origin.isAttachedToWindow() || !origin.isShown()
                    || !origin.getLocalVisibleRect(start)) {
                return false;
            }
            int[] sourcePoint = new int[2];
            int[] pagePoint = new int[2];
            origin.getLocationOnScreen(sourcePoint);
            page.getLocationOnScreen(pagePoint);
            start.offset(sourcePoint[0] - pagePoint[0], sourcePoint[1] - pagePoint[1]);
            return start.intersect(0, 0, page.getWidth(), page.getHeight());
        }

        /**
         * Cancels any running reveal first so two never overlap. Opening runs 0 to 1 over 295 ms
         * and closing runs 1 to 0 over 220 ms, both decelerating. If the origin can't be located,
         * after runs at once; on open the earlier cancel has already restored full alpha.
         */
        private void play(boolean opening, Runnable after) {
            cancel();
            if (!motionEnabled() || !locate()) {
                if (after != null) {
                    after.run();
                }
                return;
            }
            page.setOutlineProvider(outline);
            page.setClipToOutline(true);
            // Applies the first frame before starting so the page is already clipped when it next
            // draws.
            frame(opening ? 0f : 1f);
            animation = ValueAnimator.ofFloat(opening ? 0f : 1f, opening ? 1f : 0f);
            animation.setInterpolator(new DecelerateInterpolator(1.65f));
            animation.setDuration(opening ? 295 : 220);
            animation.addUpdateListener(value -> frame((float) value.getAnimatedValue()));
            // At the end of an open (after is null) cancel removes the clip and restores alpha. At
            // the end of a close only after runs, so the page stays clipped to the origin at 0.36
            // alpha.
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator finished) {
                    // Cleared first so that cancel below does not touch the finished animator.
                    animation = null;
                    if (after != null) {
                        after.run();
                    } else {
                        cancel();
                    }
                }
            });
            animation.start();
        }

        /**
         * Each edge moves from start toward the page bounds. Example at progress 0.5 with start
         * 20,220,120,260 on a 400 by 800 page: current becomes 10,110,260,530. The corner goes
         * from dp 16 to 0 and alpha from 0.36 to 1.
         */
        private void frame(float progress) {
            current.set(
                    Math.round(mix(start.left, 0, progress)),
                    Math.round(mix(start.top, 0, progress)),
                    Math.round(mix(start.right, page.getWidth(), progress)),
                    Math.round(mix(start.bottom, page.getHeight(), progress)));
            corner = mix(NativePersonaImportGlass.dp(page.getContext(), 16), 0f, progress);
            page.setAlpha(mix(0.36f, 1f, progress));
            page.invalidateOutline();
        }
    }

    /**
     * light is the 0..1 strength of the pointer highlight. touchX and touchY hold the pointer
     * clamped to the panel. tracking is true from a handled down until its up or cancel. release
     * is the animator that fades light and tilt. The matrix at is reused for both shaders.
     */
    static final class GlassPanel extends LinearLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF edge = new RectF();
        private final Rect visible = new Rect();
        private final Matrix at = new Matrix();
        private final float radius;
        private final float density;
        private final RadialGradient spot;
        private SweepGradient sweep;
        private ValueAnimator release;
        private float touchX;
        private float touchY;
        private float light;
        private boolean emphasized;
        private boolean tracking;

        GlassPanel(Context context, boolean emphasized) {
            super(context);
            setOrientation(VERTICAL);
            setWillNotDraw(false);
            radius = NativePersonaImportGlass.dp(context, 8);
            density = context.getResources().getDisplayMetrics().density;
            // Scaling the camera distance by density keeps the tilt perspective similar across
            // screen densities.
            setCameraDistance(density * 1600f);
            // Built once, centered at 0,0; onDraw moves it to the pointer through a local matrix
            // instead of creating a new gradient per event.
            spot = new RadialGradient(0f, 0f, NativePersonaImportGlass.dp(context, 176),
                    new int[]{tone(0x72ddac96, 0x77d8987f), 0x00d89c86},
                    null, Shader.TileMode.CLAMP);
            setEmphasized(emphasized);
        }

        /**
         * Swaps in the background for the new state; emphasized also turns on the rotating border
         * in onDraw.
         */
        void setEmphasized(boolean next) {
            emphasized = next;
            setBackground(NativePersonaImportGlass.panel(getContext(), emphasized));
            invalidate();
        }

        /**
         * edge is inset by 0.8 density units on each side so the strokes in onDraw stay inside the
         * view. In the sweep, bright has its alpha bits cleared, so the ring is transparent except
         * for a short band that peaks at 0.065 of the turn and is gone by 0.145.
         */
        @Override
        protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
            edge.set(0.8f * density, 0.8f * density,
                    width - 0.8f * density, height - 0.8f * density);
            int bright = tone(0xc5a56952, 0xb5f5c5b3) & 0x00ffffff;
            sweep = new SweepGradient(width / 2f, height / 2f,
                    new int[]{bright, tone(0xc5a56952, 0xb5f5c5b3), bright, bright},
                    new float[]{0f, 0.065f, 0.145f, 1f});
        }

        /**
         * Draws over the background: a highlight while light is above 0, then the rotating border
         * while every one of its conditions holds.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // edge is empty before the first size change or at zero size, so nothing extra is
            // drawn then.
            if (edge.isEmpty()) {
                return;
            }
            if (light > 0f) {
                at.setTranslate(touchX, touchY);
                spot.setLocalMatrix(at);
                paint.setShader(spot);
                paint.setStyle(Paint.Style.FILL);
                // The fill peaks at alpha 110 and the stroke at 202, both scaled by light, so the
                // release fade dims them together.
                paint.setAlpha((int) (110 * light));
                canvas.drawRoundRect(edge, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f * density);
                paint.setAlpha((int) (202 * light));
                canvas.drawRoundRect(edge, radius, radius, paint);
            }
            if (emphasized && sweep != null && motionEnabled() && hasWindowFocus()
                    && getLocalVisibleRect(visible)) {
                // The angle comes from uptime, not a counter, so it stays continuous between
                // frames: 8300 ms times 0.043373495 is about 360 degrees, one full turn every 8.3
                // s.
                long elapsed = SystemClock.uptimeMillis() % 8300L;
                at.setRotate(elapsed * 0.043373495f, edge.centerX(), edge.centerY());
                sweep.setLocalMatrix(at);
                paint.setShader(sweep);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.55f * density);
                paint.setAlpha(210);
                canvas.drawRoundRect(edge, radius, radius, paint);
                // Schedules the next frame about 34 ms later. The loop stops by itself once a
                // condition fails, and onWindowFocusChanged invalidates to restart it.
                postInvalidateDelayed(34);
            }
            paint.setShader(null);
        }

        /**
         * The pointer is recorded before children get the event, so the highlight follows even
         * when a child consumes the touch. It is released on up or cancel, or right after a down
         * nobody handled, since no more events of that gesture arrive here then.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            boolean enabled = motionEnabled();
            if (enabled && action == MotionEvent.ACTION_DOWN) {
                tracking = true;
                point(event.getX(), event.getY());
            }
            if (enabled && tracking && action == MotionEvent.ACTION_MOVE) {
                point(event.getX(), event.getY());
            }
            boolean handled = super.dispatchTouchEvent(event);
            if ((!handled && action == MotionEvent.ACTION_DOWN)
                    || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                rest();
            }
            return handled;
        }

        /**
         * Only mouse hover moves the highlight, and hover exit releases it; the event always
         * continues to super.
         */
        @Override
        public boolean dispatchHoverEvent(MotionEvent event) {
            if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                    rest();
                } else if (motionEnabled()) {
                    point(event.getX(), event.getY());
                }
            }
            return super.dispatchHoverEvent(event);
        }

        /**
         * Cancels a running fade, clamps the point and sets full light. Tilt reaches 2.2 degrees
         * at the edges: touching the right edge gives rotationY (1 - 0.5) * 4.4 = 2.2, the top
         * edge gives rotationX +2.2. The size check avoids dividing by zero before layout.
         */
        private void point(float x, float y) {
            if (release != null) {
                release.cancel();
                release = null;
            }
            touchX = Math.max(0f, Math.min(getWidth(), x));
            touchY = Math.max(0f, Math.min(getHeight(), y));
            light = 1f;
            if (getWidth() > 0 && getHeight() > 0) {
                setRotationY((touchX / getWidth() - 0.5f) * 4.4f);
                setRotationX((0.5f - touchY / getHeight()) * 4.4f);
            }
            invalidate();
        }

        /**
         * Fades rotation and light from their current values to zero over 220 ms by scaling the
         * captured starts with the animated 1 to 0 value. Returns early when already dark, and
         * snaps to neutral when motion is off.
         */
        private void rest() {
            tracking = false;
            if (release != null) {
                release.cancel();
                release = null;
            }
            if (light == 0f) {
                return;
            }
            if (!motionEnabled()) {
                neutral();
                return;
            }
            float startX = getRotationX();
            float startY = getRotationY();
            float startLight = light;
            release = ValueAnimator.ofFloat(1f, 0f);
            release.setDuration(220);
            release.setInterpolator(new DecelerateInterpolator());
            release.addUpdateListener(value -> {
                float progress = (float) value.getAnimatedValue();
                setRotationX(startX * progress);
                setRotationY(startY * progress);
                light = startLight * progress;
                invalidate();
            });
            release.start();
        }

        /**
         * Immediate reset of the tilt and highlight, with no animation.
         */
        private void neutral() {
            tracking = false;
            light = 0f;
            setRotationX(0f);
            setRotationY(0f);
            invalidate();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Losing focus mid-touch may mean the up never arrives, so the highlight and tilt are
            // reset at once.
            if (!hasFocus && (tracking || light != 0f)) {
                if (release != null) {
                    release.cancel();
                    release = null;
                }
                neutral();
            }
            invalidate();
        }

        /**
         * Stops the fade so it no longer updates this view, and flattens the panel so it starts
         * neutral if attached again.
         */
        @Override
        protected void onDetachedFromWindow() {
            if (release != null) {
                release.cancel();
                release = null;
            }
            neutral();
            super.onDetachedFromWindow();
        }
    }

    /**
     * position is where the thumb sits from 0 (start) to 1 (end), briefly beyond either end during
     * the overshoot. stretch, from 0 to 1, widens the thumb mid-move. checked picks the colors.
     * unit scales every stroke and thumb size.
     */
    private static final class Capsule extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF track = new RectF();
        private final RectF edge = new RectF();
        private final int width;
        private final int height;
        private final float unit;
        private ValueAnimator mover;
        private float position;
        private float stretch;
        private boolean checked;

        Capsule(Context context) {
            width = NativePersonaImportGlass.dp(context, 60);
            height = NativePersonaImportGlass.dp(context, 32);
            unit = NativePersonaImportGlass.dp(context, 16) / 16f;
        }

        @Override public int getIntrinsicWidth() { return width; }
        @Override public int getIntrinsicHeight() { return height; }
        /**
         * Reports itself stateful and redraws on each state change, returning true to say it
         * changed.
         */
        @Override public boolean isStateful() { return true; }
        @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }

        @Override
        public boolean onLayoutDirectionChanged(int layoutDirection) {
            invalidateSelf();
            return true;
        }

        /**
         * track fills the bounds. edge is inset by 0.65 units, half of the 1.3-unit border stroke,
         * so the border stays inside the bounds.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            track.set(bounds);
            edge.set(bounds);
            edge.inset(0.65f * unit, 0.65f * unit);
        }

        /**
         * Any running move is cancelled so it stops writing position, and checked flips at once so
         * the colors change before the thumb arrives. Without animation, or when already at the
         * target, the thumb snaps. Otherwise a linear 0 to 1 run over 240 ms is passed through an
         * overshoot curve so the thumb passes its target slightly and settles. stretch = sin(pi *
         * progress) is 0 at both ends and 1 at 120 ms.
         */
        void moveTo(boolean next, boolean animate) {
            if (mover != null) {
                mover.cancel();
                mover = null;
            }
            checked = next;
            float target = next ? 1f : 0f;
            stretch = 0f;
            if (!animate || position == target) {
                position = target;
                invalidateSelf();
                return;
            }
            float from = position;
            mover = ValueAnimator.ofFloat(0f, 1f);
            mover.setInterpolator(new LinearInterpolator());
            mover.setDuration(240);
            OvershootInterpolator curve = new OvershootInterpolator(0.63f);
            mover.addUpdateListener(value -> {
                float progress = (float) value.getAnimatedValue();
                position = mix(from, target, curve.getInterpolation(progress));
                stretch = (float) Math.sin(progress * Math.PI);
                invalidateSelf();
            });
            mover.start();
        }

        @Override
        public void draw(Canvas canvas) {
            // A radius of half the height makes the track a pill.
            float radius = track.height() / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(tone(checked ? 0xff854e41 : 0xff625b57,
                    checked ? 0xffe2ae9d : 0xff514944));
            canvas.drawRoundRect(track, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f * unit);
            paint.setColor(tone(checked ? 0xff6f3d32 : 0xff453c37,
                    checked ? 0xfff3cbbc : 0xffa59890));
            canvas.drawRoundRect(edge, radius, radius, paint);

            // In right-to-left layout position is mirrored, so checked puts the thumb on the left.
            float drawn = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? 1f - position
                    : position;
            // Example with 60 by 32 pixel bounds and unit 1: radius 16, so the thumb center
            // travels from 17 to 43. Its half-width is 11.5, or 13.9 at full stretch, and its
            // half-height is 11.5.
            float minX = track.left + radius + 1f * unit;
            float maxX = track.right - radius - 1f * unit;
            float cx = mix(minX, maxX, drawn);
            float thumbWidth = (11.5f + 2.4f * stretch) * unit;
            float thumbHeight = 11.5f * unit;
            float cy = track.centerY();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(checked && !NativeUi.LIGHT ? 0xff3c2924 : 0xfffaf2ed);
            canvas.drawRoundRect(cx - thumbWidth, cy - thumbHeight,
                    cx + thumbWidth, cy + thumbHeight,
                    thumbHeight, thumbHeight, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit);
            paint.setColor(checked && !NativeUi.LIGHT ? 0xff6a4e44 : 0xffe2d2c9);
            canvas.drawRoundRect(cx - thumbWidth, cy - thumbHeight,
                    cx + thumbWidth, cy + thumbHeight,
                    thumbHeight, thumbHeight, paint);
        }

        @Override public void setAlpha(int value) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * The capsule replaces the usual button drawable as the end compound drawable.
     * setSaveEnabled(false) keeps the checked state from being restored from saved view state.
     * Accessibility services see it as a Switch.
     */
    static final class SkillSwitch extends CompoundButton {
        private static final String TITLE = "前任 Skill";
        private Capsule capsule;

        SkillSwitch(Context context) {
            super(context);
            setButtonDrawable(null);
            setAllCaps(false);
            setTextSize(16);
            setTextColor(NativePersonaImportGlass.ink());
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            setMinHeight(NativePersonaImportGlass.dp(context, 58));
            setPaddingRelative(NativePersonaImportGlass.dp(context, 8), NativePersonaImportGlass.dp(context, 8),
                    NativePersonaImportGlass.dp(context, 8), NativePersonaImportGlass.dp(context, 8));
            setCompoundDrawablePadding(NativePersonaImportGlass.dp(context, 16));
            setClickable(true);
            setFocusable(true);
            setSaveEnabled(false);
            setContentDescription(TITLE);
            NativePersonaImportGlass.quietControl(this);
            capsule = new Capsule(context);
            setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, capsule, null);
            // setChecked skipped the label and capsule while the superclass constructor ran, so
            // both are set here, without animation.
            describe(isChecked());
            capsule.moveTo(isChecked(), false);
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return Switch.class.getName();
        }

        @Override
        public void setChecked(boolean checked) {
            // Compared before super changes the state, so calls that keep the same value do
            // nothing more.
            boolean changed = isChecked() != checked;
            super.setChecked(checked);
            // The superclass constructor calls this before the capsule exists.
            if (capsule == null || !changed) {
                return;
            }
            describe(checked);
            // Animates only while motion is on and the view is shown; otherwise the thumb snaps.
            capsule.moveTo(checked, motionEnabled() && isShown());
        }

        /**
         * Builds a two-line label: the title in bold, then the state word at 0.79 size in the
         * accent color when on and the muted color when off. secondaryStart skips the newline.
         * From API 30 the state goes to the state description and the title-only content
         * description stays; older versions combine both into the content description.
         */
        private void describe(boolean checked) {
            String state = checked ? "已开启" : "已关闭";
            SpannableString label = new SpannableString(TITLE + "\n" + state);
            label.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, TITLE.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int secondaryStart = TITLE.length() + 1;
            label.setSpan(new RelativeSizeSpan(0.79f), secondaryStart, label.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setSpan(new ForegroundColorSpan(checked
                            ? NativePersonaImportGlass.accent()
                            : NativePersonaImportGlass.muted()),
                    secondaryStart, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(label);
            if (Build.VERSION.SDK_INT >= 30) {
                setStateDescription(state);
            } else {
                setContentDescription(TITLE + "，" + state);
            }
        }

        /**
         * Snapping to the current state also cancels any running move, so it no longer updates a
         * detached view.
         */
        @Override
        protected void onDetachedFromWindow() {
            if (capsule != null) {
                capsule.moveTo(isChecked(), false);
            }
            super.onDetachedFromWindow();
        }
    }
}
