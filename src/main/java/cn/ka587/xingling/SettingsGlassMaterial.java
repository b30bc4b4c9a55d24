/*
 * Builds the frosted-glass look of the settings screens. It has a palette derived from the
 * NativeUi colours, a layered panel drawable, and a foreground drawable that adds a
 * pointer-following spotlight, press and focus tints, a slight tilt and a rotating edge beam. Tone
 * reads the NativeUi fields when it is constructed, so each helper creates a fresh Tone and picks
 * up the current theme. Pane paints the static surface. feedback() installs one Feedback as a
 * view's foreground and also as its touch, hover and attach listener, so a single object receives
 * the input, holds the spotlight state and draws it. Animated effects run only while motion()
 * returns true.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SettingsGlassMaterial {
    /**
     * Corner radii are in dp and are converted with the display density wherever they are used.
     */
    static final int CARD_RADIUS = 17;
    static final int BADGE_RADIUS = 12;
    /**
     * One full revolution of the beam. Feedback.draw maps uptime modulo this period to an angle.
     */
    static final long BEAM_PERIOD_MS = 13_400L;

    private SettingsGlassMaterial() {
    }

    /**
     * Rounds the scaled value to whole pixels. For example, 48dp at density 2.75 gives 132.
     */
    static int dp(Context context, float value) {
        return Math.round(px(context, value));
    }

    static float px(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Replaces only the alpha byte and keeps RGB; value is expected in 0..255. For example,
     * alpha(0xff336699, 37) gives 0x25336699.
     */
    static int alpha(int color, int value) {
        return color & 0x00ffffff | value << 24;
    }

    static int opaque(int color) {
        return color | 0xff000000;
    }

    /**
     * Linear interpolation of each ARGB channel, so amount 0 returns start and amount 1 returns
     * end. For example, red channels 200 and 100 at .25 give 175.
     */
    static int mix(int start, int end, float amount) {
        return Color.argb(channel(Color.alpha(start), Color.alpha(end), amount),
                channel(Color.red(start), Color.red(end), amount),
                channel(Color.green(start), Color.green(end), amount),
                channel(Color.blue(start), Color.blue(end), amount));
    }

    private static int channel(int start, int end, float amount) {
        return Math.round(start + (end - start) * amount);
    }

    /**
     * Prominent panels use the raised gradient. Both variants get a fresh Tone, so a theme change
     * shows on the next call.
     */
    static GradientDrawable panel(Context context, int radius, boolean prominent) {
        Tone tone = new Tone();
        return new Pane(context, tone, radius, prominent ? tone.raised : tone.card, false);
    }

    /**
     * Badges pass tile = true, which makes the frost highlight in Pane stronger.
     */
    static GradientDrawable badge(Context context) {
        Tone tone = new Tone();
        return new Pane(context, tone, BADGE_RADIUS, tone.badge, true);
    }

    /**
     * The returned ink is tuned for a contrast of 5.3 against the card surface, so it suits card
     * backgrounds rather than raised ones.
     */
    static int text() {
        return new Tone().ink;
    }

    static int muted() {
        return new Tone().muted;
    }

    static int divider() {
        return new Tone().line;
    }

    /**
     * Opting out of force dark keeps the system from recolouring the hand-tuned glass colours.
     */
    static void protect(View view) {
        view.setForceDarkAllowed(false);
    }

    static LinearLayout detailCard(Context context) {
        LinearLayout card = NativeUi.card(context);
        card.setBackground(panel(context, CARD_RADIUS, false));
        protect(card);
        return card;
    }

    static RippleDrawable rowBackground(Context context, int fill, int stroke) {
        return ripple(context, CARD_RADIUS, panel(context, CARD_RADIUS, false));
    }

    /**
     * The opaque white mask only supplies the rounded shape. The ripple colour is the opposite ink
     * at alpha 13 in light mode and 24 in dark mode.
     */
    static RippleDrawable ripple(Context context, int radius, Drawable surface) {
        Tone tone = new Tone();
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(px(context, radius));
        mask.setColor(0xffffffff);
        return new RippleDrawable(
                ColorStateList.valueOf(alpha(tone.opposite, tone.light ? 13 : 24)),
                surface,
                mask);
    }

    /**
     * Accent buttons sit on the raised panel with accent text pushed to a contrast of 5.4 against
     * it. Other buttons use NativeUi.TEXT over the card panel.
     */
    static TextView detailButton(Context context, String label, int kind) {
        TextView button = NativeUi.button(context, label, kind);
        Tone tone = new Tone();
        boolean primary = kind == NativeUi.ACCENT;
        button.setTextColor(tone.ink(primary ? tone.accent : NativeUi.TEXT,
                primary ? tone.raised : tone.card, 5.4D));
        // Clears any background tint so it cannot recolour the glass panel set on the next line.
        button.setBackgroundTintList(null);
        button.setBackground(ripple(context, BADGE_RADIUS, panel(context, BADGE_RADIUS, primary)));
        // Keeps whatever minimum height the button already had, but never less than a 48dp touch
        // target.
        button.setMinimumHeight(Math.max(button.getMinimumHeight(), dp(context, 48)));
        feedback(button, BADGE_RADIUS, false, false);
        return button;
    }

    static void link(View view, Runnable action) {
        press(view, CARD_RADIUS, true, action);
    }

    static void markBeam(View view) {
        beam(view, CARD_RADIUS);
    }

    static void row(Context context, View view) {
        feedback(view, 14, true, false);
    }

    static void press(View view, int radius, boolean tilt, Runnable action) {
        feedback(view, radius, tilt, false);
        view.setFocusable(true);
        // The click is routed through SettingsGlassMotion.from with the clicked view and the
        // action.
        view.setOnClickListener(next -> SettingsGlassMotion.from(next, action));
    }

    static void beam(View view, int radius) {
        feedback(view, radius, false, true);
    }

    private static void feedback(View view, int radius, boolean tilt, boolean beam) {
        protect(view);
        // A view that already carries a Feedback keeps it, so repeated calls do not stack
        // listeners. A later call with a different radius, tilt or beam is also ignored.
        if (view.getForeground() instanceof Feedback) {
            return;
        }
        // Feedback draws its own focus ring, so the platform highlight is turned off to avoid
        // drawing two.
        view.setDefaultFocusHighlightEnabled(false);
        Feedback feedback = new Feedback(view, radius, tilt, beam);
        view.setForeground(feedback);
        // This replaces any existing touch listener. Feedback.onTouch returns false, so the view's
        // own click and pressed-state handling still runs.
        view.setOnTouchListener(feedback);
        view.setOnHoverListener(feedback);
        view.addOnAttachStateChangeListener(feedback);
        // A view that is already attached will not receive the attach callback, so it is called
        // directly to register the beam's focus listener.
        if (view.isAttachedToWindow()) {
            feedback.onViewAttachedToWindow(view);
        }
    }

    /**
     * Both the system animator setting and NativeLiquidGlass.motion must allow motion.
     */
    static boolean motion(View view) {
        return ValueAnimator.areAnimatorsEnabled() && NativeLiquidGlass.motion(view.getContext());
    }

    /**
     * Fields are initialised in declaration order. surface() and ink() read light, paper, alloy,
     * opposite and home, and ink also needs card, so those declarations must stay above their
     * users.
     */
    static final class Tone {
        final boolean light = NativeUi.LIGHT;
        final int paper = opaque(NativeUi.BACKGROUND);
        final int accent = opaque(NativeUi.ACCENT);
        /**
         * Accent blended toward the page colour, keeping 43% accent in light mode and 68% in dark
         * mode.
         */
        final int alloy = mix(accent, paper, light ? .57f : .32f);
        final int opposite = light ? Color.BLACK : Color.WHITE;
        final int home = light ? Color.WHITE : Color.BLACK;
        final int[] card = surface(false, false);
        final int[] raised = surface(true, false);
        final int[] badge = surface(true, true);
        final int ink = ink(NativeUi.TEXT, card, 5.3D);
        final int muted = ink(NativeUi.MUTED, card, 4.8D);
        final int line = alpha(mix(opposite, alloy, light ? .66f : .40f), light ? 37 : 36);

        /**
         * Returns three stops, bright, middle and deep, which Pane lays out from top-left to
         * bottom-right. Prominent surfaces start from PANEL_STRONG and get higher alpha, and inner
         * surfaces take more alloy tint.
         */
        private int[] surface(boolean prominent, boolean inner) {
            int base = opaque(prominent ? NativeUi.PANEL_STRONG
                    : NativeUi.PANEL);
            int middle = mix(base, paper, light ? .40f : .23f);
            middle = mix(middle, alloy, light
                    ? inner ? .20f : .10f
                    : inner ? .16f : .055f);
            int brilliant = mix(middle, Color.WHITE,
                    light ? .52f : inner ? .125f : .082f);
            int deep = mix(middle, alloy, light ? .10f : .14f);
            deep = mix(deep, home, light ? .04f : .19f);
            int[] colors = {
                    alpha(brilliant, prominent ? 247 : 239),
                    alpha(middle, prominent ? 241 : 231),
                    alpha(deep, prominent ? 232 : 221)
            };
            // Pull the surface toward the home color until the opposite ink reads on it.
            for (int pass = 0; pass < 18
                    && WalletGlass.contrast(opposite, colors) < 5.8D; pass++) {
                // Each pass moves all three stops 12% toward home, alpha included. After the
                // 18-pass cap, about 0.88^18 ≈ 10% of the original colour remains, even if the
                // contrast target is still missed.
                for (int index = 0; index < colors.length; index++) {
                    colors[index] = mix(colors[index], home, .12f);
                }
            }
            return colors;
        }

        /**
         * Walks from the preferred colour to the opposite ink in 5% steps and returns the first
         * colour that reaches the required contrast against the surface. Step 20 is the opposite
         * colour itself. If even that fails, the opposite colour is still returned.
         */
        int ink(int preferred, int[] surface, double required) {
            for (int step = 0; step <= 20; step++) {
                int color = mix(opaque(preferred), opposite, step / 20f);
                if (WalletGlass.contrast(color, surface) >= required) {
                    return color;
                }
            }
            return opposite;
        }
    }

    /**
     * The inherited GradientDrawable paints the diagonal fill and rounded corners. This subclass
     * adds a frost glow, a bottom shade and a bevel stroke on top.
     */
    private static final class Pane extends GradientDrawable {
        private final Tone tone;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float radius;
        private final float edge;
        private final boolean tile;
        private Shader falloff;
        private Shader bevel;
        private Shader frost;

        Pane(Context context, Tone tone, int radiusDp, int[] fill, boolean tile) {
            super(GradientDrawable.Orientation.TL_BR, fill);
            this.tone = tone;
            this.tile = tile;
            radius = px(context, radiusDp);
            // The bevel width is at least .85px, so it stays visible on low-density screens.
            edge = Math.max(.85f, px(context, .64f));
            setCornerRadius(radius);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            float width = bounds.width();
            float height = bounds.height();
            // With zero-size bounds, rect stays empty, and draw() paints only the inherited fill.
            if (width <= 0 || height <= 0) {
                rect.setEmpty();
                return;
            }
            rect.set(bounds);
            // The stroke is centred on rect, so half its width is .5 × edge. Insetting by .65 ×
            // edge keeps the whole bevel inside the bounds.
            rect.inset(edge * .65f, edge * .65f);
            // The glow's centre sits above the top-left area, 22% of the height above the top
            // edge, so only its lower falloff crosses the panel.
            frost = new RadialGradient(
                    bounds.left + width * .22f,
                    bounds.top - height * .22f,
                    Math.max(height * 1.38f, width * .61f),
                    new int[]{
                            alpha(Color.WHITE, tone.light ? tile ? 96 : 60
                                    : tile ? 37 : 22),
                            alpha(Color.WHITE, 0)
                    },
                    null,
                    Shader.TileMode.CLAMP);
            int alloyEdge = mix(tone.alloy, tone.opposite,
                    tone.light ? .17f : .18f);
            bevel = new LinearGradient(
                    bounds.left, bounds.top, bounds.right, bounds.bottom,
                    new int[]{
                            alpha(Color.WHITE, tone.light ? 224 : 106),
                            alpha(Color.WHITE, tone.light ? 138 : 25),
                            alpha(alloyEdge, tone.light ? 74 : 55),
                            alpha(alloyEdge, tone.light ? 84 : 86)
                    },
                    new float[]{0f, .30f, .66f, 1f},
                    Shader.TileMode.CLAMP);
            // The shade runs from 68% of the height down to the bottom edge, going from
            // transparent to a light alloy tint in light mode or a dark shade in dark mode.
            falloff = new LinearGradient(0, bounds.top + height * .68f,
                    0, bounds.bottom,
                    0, alpha(tone.light ? alloyEdge : Color.BLACK,
                    tone.light ? 12 : 42),
                    Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(Canvas canvas) {
            // The inherited fill is drawn first, so the overlays blend on top of it.
            super.draw(canvas);
            if (rect.isEmpty()) {
                return;
            }
            // The corner is capped at half the height, so short panels get pill-shaped ends
            // instead of overlapping arcs.
            float corner = Math.min(radius, rect.height() * .5f);
            pen.setStyle(Paint.Style.FILL);
            pen.setShader(frost);
            canvas.drawRoundRect(rect, corner, corner, pen);
            pen.setShader(falloff);
            canvas.drawRoundRect(rect, corner, corner, pen);
            pen.setShader(bevel);
            pen.setStrokeWidth(edge);
            pen.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, corner, corner, pen);
        }
    }

    /**
     * strength is the spotlight opacity from 0 to 1. tracking records that a touch gesture started
     * on the host, and hovering does the same for a mouse pointer.
     */
    private static final class Feedback extends Drawable
            implements View.OnTouchListener, View.OnHoverListener,
            View.OnAttachStateChangeListener,
            ViewTreeObserver.OnWindowFocusChangeListener {
        private final Tone tone = new Tone();
        private final View host;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Rect visible = new Rect();
        private final Matrix spotMatrix = new Matrix();
        private final Matrix beamMatrix = new Matrix();
        private final float radius;
        private final float line;
        private final boolean tilt;
        private final boolean beam;
        private RadialGradient spot;
        private RadialGradient edgeSpot;
        private SweepGradient orbit;
        private ValueAnimator fade;
        private ViewTreeObserver beamObserver;
        /**
         * Invalidating from this runnable redraws the drawable, which schedules the next beam
         * frame.
         */
        private final Runnable ticker = this::invalidateSelf;
        private float strength;
        private boolean pressed;
        private boolean focused;
        private boolean hovering;
        private boolean tracking;

        Feedback(View host, int radiusDp, boolean tilt, boolean beam) {
            this.host = host;
            radius = px(host.getContext(), radiusDp);
            line = Math.max(1f, px(host.getContext(), .85f));
            this.tilt = tilt;
            this.beam = beam;
        }

        /**
         * rect is inset by the stroke width. Gradients are rebuilt here because their radii depend
         * on the size.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            rect.set(bounds);
            rect.inset(line, line);
            if (rect.isEmpty()) {
                return;
            }
            // The spotlight radius is half the width, capped at 142dp and never below the corner
            // radius. For example, a 300px rect at density 2 gives min(153, 284) = 153px, and the
            // edge glow radius is then 110px.
            float light = Math.max(radius, Math.min(rect.width() * .51f,
                    px(host.getContext(), 142)));
            float outer = Math.max(radius, light * .72f);
            int glow = mix(tone.alloy, Color.WHITE,
                    tone.light ? .58f : .28f);
            // Both spots are centred at the origin. point() moves them to the pointer with a local
            // matrix instead of rebuilding them.
            spot = new RadialGradient(0, 0, light,
                    new int[]{
                            alpha(glow, tone.light ? 104 : 61),
                            alpha(glow, tone.light ? 34 : 14),
                            0
                    },
                    new float[]{0f, .41f, 1f},
                    Shader.TileMode.CLAMP);
            edgeSpot = new RadialGradient(0, 0, outer,
                    alpha(Color.WHITE, tone.light ? 244 : 160),
                    0,
                    Shader.TileMode.CLAMP);
            // Only beam views get the sweep gradient, and draw() skips the orbit while it is null.
            if (beam) {
                int core = mix(tone.accent,
                        tone.light ? tone.alloy : Color.WHITE,
                        tone.light ? .45f : .28f);
                int white = mix(core, Color.WHITE,
                        tone.light ? .67f : .62f);
                // The band is transparent except between 13% and 29% of the sweep, peaking at
                // 22.2%, so it reads as a short bright arc travelling around the edge.
                orbit = new SweepGradient(rect.centerX(), rect.centerY(),
                        new int[]{
                                alpha(core, 0),
                                alpha(core, 0),
                                alpha(core, 107),
                                alpha(white, 225),
                                alpha(core, 0),
                                alpha(core, 0)
                        },
                        new float[]{0f, .13f, .19f, .222f, .29f, 1f});
            }
        }

        /**
         * DOWN starts tracking, and DOWN or MOVE with one pointer inside the host moves the spot.
         * A MOVE that fails those checks, such as outside the view, leaves the spot where it was.
         * Any other event, such as UP, CANCEL or a second pointer going down, ends tracking and
         * fades out.
         */
        @Override
        public boolean onTouch(View source, MotionEvent event) {
            int phase = event.getActionMasked();
            if (phase == MotionEvent.ACTION_DOWN) {
                tracking = true;
            }
            if ((phase == MotionEvent.ACTION_DOWN
                    || phase == MotionEvent.ACTION_MOVE)
                    && tracking
                    && event.getPointerCount() == 1
                    && inside(event)
                    && motion(host)) {
                point(event.getX(), event.getY());
            } else if (phase != MotionEvent.ACTION_MOVE || !tracking) {
                tracking = false;
                retract();
            }
            return false;
        }

        /**
         * Only mouse hover lights the spot. Exit retracts only when a hover had lit it, so it does
         * not cancel a touch spotlight.
         */
        @Override
        public boolean onHover(View source, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                if (hovering) {
                    hovering = false;
                    retract();
                }
            } else if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
                    && inside(event)
                    && motion(host)) {
                hovering = true;
                point(event.getX(), event.getY());
            }
            return false;
        }

        /**
         * The edges count as inside, matching the host's own size.
         */
        private boolean inside(MotionEvent event) {
            return event.getX() >= 0 && event.getX() <= host.getWidth()
                    && event.getY() >= 0 && event.getY() <= host.getHeight();
        }

        /**
         * spot is null until the first non-empty bounds arrive. Any running fade is cancelled, so
         * strength jumps back to 1.
         */
        private void point(float x, float y) {
            if (spot == null) {
                return;
            }
            if (fade != null) {
                fade.cancel();
                fade = null;
            }
            spotMatrix.setTranslate(x, y);
            spot.setLocalMatrix(spotMatrix);
            edgeSpot.setLocalMatrix(spotMatrix);
            strength = 1f;
            if (tilt) {
                // Maps the pointer to a tilt of ±2.7 degrees. For example, x at 75% of the width
                // gives (0.75 − .5) × 5.4 = 1.35° of rotationY. Math.max(1, …) avoids dividing by
                // a zero width before layout.
                float horizontal = (x / Math.max(1, host.getWidth()) - .5f)
                        * 5.4f;
                float vertical = (.5f - y / Math.max(1, host.getHeight()))
                        * 5.4f;
                host.animate().cancel();
                host.setRotationX(vertical);
                host.setRotationY(horizontal);
            }
            invalidateSelf();
        }

        private void retract() {
            if (fade != null) {
                fade.cancel();
                fade = null;
            }
            // Without motion, or when detached, nothing can animate, so state is cleared at once.
            if (!motion(host) || !host.isAttachedToWindow()) {
                reset();
                return;
            }
            if (tilt && (host.getRotationX() != 0 || host.getRotationY() != 0)) {
                host.animate().rotationX(0f).rotationY(0f).setDuration(190)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
            if (strength <= 0f) {
                return;
            }
            // Fades from the current strength rather than from 1, so an interrupted fade continues
            // smoothly.
            fade = ValueAnimator.ofFloat(strength, 0f);
            fade.setDuration(186);
            fade.addUpdateListener(animation -> {
                strength = (float) animation.getAnimatedValue();
                invalidateSelf();
            });
            fade.start();
        }

        private void reset() {
            strength = 0f;
            if (tilt) {
                host.animate().cancel();
                host.setRotationX(0f);
                host.setRotationY(0f);
            }
            invalidateSelf();
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        /**
         * Returns true only when focus or pressed actually changed, so unrelated state changes
         * cause no redraw.
         */
        @Override
        protected boolean onStateChange(int[] states) {
            boolean keyboardFocus = false;
            boolean touched = false;
            for (int state : states) {
                keyboardFocus |= state == android.R.attr.state_focused;
                touched |= state == android.R.attr.state_pressed;
            }
            if (keyboardFocus == focused && touched == pressed) {
                return false;
            }
            focused = keyboardFocus;
            pressed = touched;
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            if (rect.isEmpty()) {
                return;
            }
            float corner = Math.min(radius, rect.height() * .5f);
            // The spotlight takes priority. The flat pressed tint is drawn only when no spot is
            // showing, for example when motion is off.
            if (strength > 0f && spot != null) {
                pen.setColor(Color.WHITE);
                pen.setShader(spot);
                pen.setAlpha(Math.round(strength * 255f));
                pen.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(rect, corner, corner, pen);
                pen.setShader(edgeSpot);
                pen.setStrokeWidth(line * 1.35f);
                pen.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(rect, corner, corner, pen);
            } else if (pressed) {
                pen.setShader(null);
                pen.setColor(alpha(tone.opposite, tone.light ? 18 : 28));
                pen.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(rect, corner, corner, pen);
            }
            // The focus ring uses the accent adjusted to a contrast of 3 against the card surface,
            // at alpha 184.
            if (focused && host.isFocusable()) {
                pen.setShader(null);
                pen.setColor(alpha(tone.ink(tone.accent, tone.card, 3D), 184));
                pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeWidth(line * 1.5f);
                canvas.drawRoundRect(rect, corner, corner, pen);
            }
            // When any of these checks fails, no next frame is scheduled, so the beam loop stops
            // until another invalidate arrives.
            if (orbit == null || !isVisible() || !host.isAttachedToWindow()
                    || !host.isShown() || !host.hasWindowFocus()
                    || !host.getLocalVisibleRect(visible)
                    || !motion(host)) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // For example, an uptime remainder of 3350ms gives 3350 × 360 / 13400 = 90°.
            float angle = (now % BEAM_PERIOD_MS) * 360f / BEAM_PERIOD_MS;
            beamMatrix.setRotate(angle, rect.centerX(), rect.centerY());
            orbit.setLocalMatrix(beamMatrix);
            pen.setColor(Color.WHITE);
            pen.setShader(orbit);
            pen.setStrokeWidth(line);
            pen.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rect, corner, corner, pen);
            // Removing the pending tick first keeps at most one frame queued. Frames then come
            // about every 48ms, roughly 21 per second.
            unscheduleSelf(ticker);
            scheduleSelf(ticker, now + 48L);
        }

        /**
         * Alpha and colour filters are ignored, because colours come from Tone and strength.
         */
        @Override
        public void setAlpha(int value) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Beam views listen for window focus once per attachment, so the beam restarts when the
         * window regains focus.
         */
        @Override
        public void onViewAttachedToWindow(View attached) {
            if (beam && beamObserver == null) {
                beamObserver = attached.getViewTreeObserver();
                beamObserver.addOnWindowFocusChangeListener(this);
            }
            invalidateSelf();
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            // Losing window focus drops the queued frame. The following redraw then fails the
            // hasWindowFocus check and stops scheduling.
            if (!hasWindowFocus) {
                unscheduleSelf(ticker);
            }
            invalidateSelf();
        }

        /**
         * The observer is removed only while it is still alive, because a dead ViewTreeObserver
         * throws on use. All gesture and fade state is cleared, so a re-attached view starts unlit
         * and untilted.
         */
        @Override
        public void onViewDetachedFromWindow(View detached) {
            if (beamObserver != null) {
                if (beamObserver.isAlive()) {
                    beamObserver.removeOnWindowFocusChangeListener(this);
                }
                beamObserver = null;
            }
            unscheduleSelf(ticker);
            hovering = false;
            tracking = false;
            if (fade != null) {
                fade.cancel();
                fade = null;
            }
            reset();
        }

    }
}
