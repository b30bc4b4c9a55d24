/*
 * Draws an animated light band around card views, plus a touch-following spotlight and an optional
 * 3D tilt, with the look set by app-wide settings. Settings load once from SharedPreferences into
 * static fields; each setter saves its value and redraws every tracked view. install puts a Rim
 * drawable over a card's foreground and attaches either PlazaFrames, which runs frames only while
 * the card is on screen, or Touch, which feeds pointer positions to the spotlight and tilt. Rim
 * keeps each frame going by scheduling its next frame from draw.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.WeakHashMap;

final class RoleCardEffects {
    /**
     * Style values OFF through GRADIENT run 0 to 3 and index STYLE. Tone is 0 to CUSTOM_TONE,
     * where 0 is the theme colours and CUSTOM_TONE takes its colour from hue. Rotation seconds
     * range from MIN_SECONDS to MAX_SECONDS.
     */
    static final int OFF = 0, ORBIT = 1, COMET = 2, GRADIENT = 3, DEFAULT_HUE = 310,
            CUSTOM_TONE = 3, MIN_SECONDS = 4, DEFAULT_SECONDS = 10, MAX_SECONDS = 30;
    /**
     * Display labels, one per style value in the order OFF, ORBIT, COMET, GRADIENT.
     */
    static final String[] STYLE = {"关闭边框特效", "旋转灯带", "流星扫过", "渐变色扫过"};
    /**
     * Stays null until the first init call, so a non-null store means the static settings below
     * are loaded.
     */
    private static SharedPreferences store;
    private static boolean rotation = true, spot = true;
    private static int style = ORBIT, tone, seconds = DEFAULT_SECONDS, hue = DEFAULT_HUE;
    /**
     * Views to repaint when a setting changes. Weak keys keep this set from holding views alive.
     */
    private static final WeakHashMap<View, Boolean> consumers = new WeakHashMap<>();

    /**
     * Loads the settings only on the first call. Each stored value is clamped on load, so a stored
     * tone of 7 becomes CUSTOM_TONE and a stored duration of 2 becomes MIN_SECONDS.
     */
    private static void init(Context context) {
        if (store != null) return;
        store = context.getApplicationContext()
                .getSharedPreferences("role_card_appearance_v1", Context.MODE_PRIVATE);
        rotation = store.getBoolean("carousel", true);
        spot = store.getBoolean("spotlight", true);
        style = Math.max(OFF, Math.min(GRADIENT, store.getInt("border", ORBIT)));
        tone = clamp(store.getInt("tone", OFF), OFF, CUSTOM_TONE);
        seconds = clamp(store.getInt("carousel_seconds", DEFAULT_SECONDS), MIN_SECONDS, MAX_SECONDS);
        hue = clamp(store.getInt("border_hue", DEFAULT_HUE), 0, 359);
    }

    /**
     * Animation runs only when the system animator setting and CreatorGlass.motion both allow it.
     */
    static boolean motion(Context context) {
        return ValueAnimator.areAnimatorsEnabled() && CreatorGlass.motion(context);
    }

    static void installStandard(View card) {
        install(card, 16f, true);
    }

    static void track(View card) {
        init(card.getContext());
        consumers.put(card, Boolean.TRUE);
    }

    static boolean rotation(Context context) {
        init(context);
        return rotation;
    }

    static boolean spot(Context context) {
        init(context);
        return spot;
    }

    static int style(Context context) {
        init(context);
        return style;
    }

    static int tone(Context context) {
        init(context);
        return tone;
    }

    static int rotationSeconds(Context context) {
        init(context);
        return seconds;
    }

    static int hue(Context context) {
        init(context);
        return hue;
    }

    static int customColor(int hue) {
        return Color.HSVToColor(new float[]{hue, .70f, .98f});
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Setters save with apply, which does not wait for the write to finish, then repaint every
     * tracked view.
     */
    static void rotation(Context context, boolean enabled) {
        init(context);
        rotation = enabled;
        store.edit().putBoolean("carousel", enabled).apply();
        redraw();
    }

    static void spot(Context context, boolean enabled) {
        init(context);
        spot = enabled;
        store.edit().putBoolean("spotlight", enabled).apply();
        redraw();
    }

    /**
     * Unlike the other int setters, this one stores the value as given and always saves and
     * redraws.
     */
    static void style(Context context, int selected) {
        init(context);
        style = selected;
        store.edit().putInt("border", selected).apply();
        redraw();
    }

    /**
     * Returns before saving when the clamped tone is already the current tone.
     */
    static void tone(Context context, int selected) {
        init(context);
        selected = clamp(selected, OFF, CUSTOM_TONE);
        if (tone == selected) return;
        tone = selected;
        store.edit().putInt("tone", selected).apply();
        redraw();
    }

    static void hue(Context context, int selected) {
        init(context);
        selected = clamp(selected, 0, 359);
        // Choosing a hue also switches the tone to CUSTOM_TONE. It returns early only when both
        // values already match, so hue 310 under tone 1 still switches to custom.
        if (tone == CUSTOM_TONE && hue == selected) return;
        hue = selected;
        tone = CUSTOM_TONE;
        store.edit().putInt("tone", tone).putInt("border_hue", hue).apply();
        redraw();
    }

    static void rotationSeconds(Context context, int selected) {
        init(context);
        selected = clamp(selected, MIN_SECONDS, MAX_SECONDS);
        if (seconds == selected) return;
        seconds = selected;
        store.edit().putInt("carousel_seconds", seconds).apply();
        redraw();
    }

    private static void redraw() {
        // Copies the keys first so the loop works on a fixed snapshot while the weak map may
        // change. Carousels are also told so they can react beyond a plain repaint.
        for (View view : new ArrayList<>(consumers.keySet())) {
            if (view != null) {
                view.invalidate();
                if (view instanceof CreatorCardCarousel)
                    ((CreatorCardCarousel) view).effectsChanged();
            }
        }
    }

    /**
     * A tone of -1 means the card has no fixed palette and follows the global style and tone.
     */
    static void install(View card, float radiusDp, boolean tilt) {
        install(card, radiusDp, tilt, -1);
    }

    static void installOrbit(View card, float radiusDp, int tone) {
        install(card, radiusDp, false, tone);
    }

    static void installPlaza(View card) {
        install(card, 20f, false, -1, true);
    }

    private static void install(
            View card, float radiusDp, boolean tilt, int tone) {
        install(card, radiusDp, tilt, tone, false);
    }

    /**
     * Calling this again on the same card does nothing, because installed finds the Rim. A plaza
     * card is driven by scroll and visibility and has no touch effects. Any other card gets the
     * spotlight, and also tilt when requested.
     */
    private static void install(
            View card, float radiusDp, boolean tilt, int tone, boolean plaza) {
        if (installed(card)) return;
        Context context = card.getContext();
        track(card);
        // Tilted cards get a larger camera distance so that rotationX and rotationY show only a
        // mild perspective.
        if (tilt) card.setCameraDistance(CreatorGlass.dp(context, 1800f));
        Rim rim = new Rim(card, radiusDp, new CreatorTheme(), tone, plaza);
        Drawable foreground = card.getForeground();
        if (foreground == null) {
            card.setForeground(rim);
        } else {
            // The Rim goes in as the top layer of a two-layer stack over the existing foreground.
            // installed looks for exactly that shape.
            LayerDrawable layers = new LayerDrawable(new Drawable[]{foreground, rim});
            layers.setPaddingMode(LayerDrawable.PADDING_MODE_STACK);
            card.setForeground(layers);
        }
        card.setForegroundGravity(Gravity.FILL);
        if (plaza) {
            PlazaFrames frames = new PlazaFrames(card, rim);
            card.addOnAttachStateChangeListener(frames);
            card.addOnLayoutChangeListener(frames);
            // The attach listener does not fire for a card that is already attached, so its
            // callback is run here by hand.
            if (card.isAttachedToWindow()) frames.onViewAttachedToWindow(card);
            frames.prepare();
        } else {
            Touch touch = new Touch(card, rim, tilt);
            card.setOnTouchListener(touch);
            card.setOnHoverListener(touch);
            card.addOnAttachStateChangeListener(touch);
            if (card.isAttachedToWindow()) touch.onViewAttachedToWindow(card);
        }
    }

    /**
     * True when the foreground is a Rim, or a two-layer LayerDrawable whose top layer is a Rim. &&
     * binds tighter than ||, so the layer checks apply only to the LayerDrawable case.
     */
    static boolean installed(View card) {
        Drawable foreground = card.getForeground();
        return foreground instanceof Rim || foreground instanceof LayerDrawable
                && ((LayerDrawable) foreground).getNumberOfLayers() == 2
                && ((LayerDrawable) foreground).getDrawable(1) instanceof Rim;
    }

    private RoleCardEffects() {
    }

    /**
     * Foreground drawable that paints the spotlight and the moving border band. The band's shader
     * is cached and rebuilt only when style, tone, custom hue or bounds change.
     */
    private static final class Rim extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF outline = new RectF();
        private final Rect visible = new Rect();
        private final Point topLeft = new Point();
        private final Matrix matrix = new Matrix();
        private final View card;
        private final CreatorTheme theme;
        private final float radius, insetDp, softStroke, hardStroke;
        private final int palette, minimumVisible;
        private final boolean plaza;
        private Shader beam;
        private RadialGradient light;
        private long lastLight;
        /**
         * These record the style, tone and hue the current beam was built for. A value of -1
         * forces a rebuild.
         */
        private int lastStyle = -1, lastTone = -1, lastHue = -1;
        /**
         * One Runnable instance, so unscheduleSelf(frame) can cancel the frame that scheduleSelf
         * queued.
         */
        final Runnable frame = this::nextFrame;

        /**
         * All sizes scale with display density. At density 3, a plaza card gets an inset of 6.75
         * px, a soft stroke of 13.2 px and a hard stroke of 4.95 px. A fixed-palette card gets 15
         * px and 5.25 px strokes. minimumVisible becomes 36 px.
         */
        Rim(View card, float radiusDp, CreatorTheme theme, int tone, boolean plaza) {
            this.card = card;
            this.theme = theme;
            radius = CreatorGlass.dp(card.getContext(), radiusDp);
            palette = tone;
            this.plaza = plaza;
            float density = card.getResources().getDisplayMetrics().density;
            insetDp = Math.max(1f, (plaza ? 2.25f : 1.5f) * density);
            softStroke = (tone >= 0 ? 5f : plaza ? 4.4f : 3f) * density;
            hardStroke = Math.max(1f, (tone >= 0 ? 1.75f : plaza ? 1.65f : 1.15f) * density);
            minimumVisible = Math.round(12f * density);
        }

        /**
         * A card counts as on screen only if it is attached, its window is visible and focused,
         * and enough of it is visible. Enough means at least minimumVisible rows, or the full
         * height for shorter cards. With minimumVisible 36, a 200 px card needs 36 visible rows
         * and a 20 px card needs all 20.
         */
        boolean inViewport() {
            return card.isAttachedToWindow()
                    && card.getWindowVisibility() == View.VISIBLE
                    && card.hasWindowFocus()
                    && card.isShown()
                    && card.getGlobalVisibleRect(visible, topLeft)
                    && visible.height() >= Math.min(card.getHeight(), minimumVisible);
        }

        private void nextFrame() {
            // Plaza cards skip the repaint while off screen, which stops their frame loop. Other
            // cards always repaint here.
            if (!plaza || inViewport()) invalidateSelf();
        }

        /**
         * Updates come at most once every 25 ms after the first one. The gradient radius is the
         * larger of the corner radius and 65% of the width, so a 400 px wide card gets 260 px.
         */
        void light(float x, float y) {
            long now = SystemClock.uptimeMillis();
            if (light != null && now - lastLight < 25) return;
            lastLight = now;
            float radius = Math.max(this.radius, getBounds().width() * .65f);
            light = new RadialGradient(x, y, radius,
                    new int[]{CreatorTheme.alpha(theme.accent, theme.light ? 54 : 88),
                            CreatorTheme.alpha(theme.accent, 0)},
                    null, Shader.TileMode.CLAMP);
            invalidateSelf();
        }

        /**
         * Repaints only when a spotlight was showing.
         */
        void clear() {
            if (light != null) {
                light = null;
                invalidateSelf();
            }
        }

        /**
         * Resetting lastStyle makes the next draw rebuild the beam, because the sweep centre and
         * gradient span depend on the bounds. Plaza cards rebuild at once, so the shader exists
         * before the first frame.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            lastStyle = -1;
            outline.set(bounds.left + insetDp, bounds.top + insetDp,
                    bounds.right - insetDp, bounds.bottom - insetDp);
            if (plaza && !outline.isEmpty() && style != OFF) {
                rebuild(bounds, style, tone);
            }
        }

        /**
         * Picks primary and mid colours from the tone. Tones 1 and 2 blend the theme colours with
         * fixed colours. A custom tone uses hue, with mid shifted by 24 degrees, so hue 350 gives
         * a mid hue of 14. It then builds the shader for the given kind.
         */
        private void rebuild(Rect bounds, int kind, int selectedTone) {
            lastStyle = kind;
            lastTone = selectedTone;
            lastHue = hue;
            boolean custom = selectedTone == CUSTOM_TONE;
            int primary = selectedTone == 1 ? CreatorTheme.mix(
                    theme.accent, 0xffe7a86d, .67f)
                    : selectedTone == 2 ? CreatorTheme.mix(theme.accent, 0xffafa5fb, .75f)
                    : theme.accent;
            int mid = selectedTone == 1 ? CreatorTheme.mix(
                    theme.secondary, 0xffefafb7, .69f)
                    : selectedTone == 2 ? CreatorTheme.mix(theme.secondary, 0xff75bddf, .69f)
                    : theme.secondary;
            if (custom) {
                primary = RoleCardEffects.customColor(hue);
                mid = Color.HSVToColor(new float[]{
                        (hue + 24) % 360, .52f, 1f});
            }
            // Fixed-palette cards always use brightOrbit and ignore the style. Only while the
            // global tone is OFF do their colours come from their own palette number.
            if (palette >= 0) {
                if (selectedTone == OFF) {
                    int second = palette == 1 ? 0xffa1dfff : palette == 2 ? 0xffffc389
                            : palette == 3 ? 0xffa8f0d4 : 0xffff8bd4;
                    primary = CreatorTheme.mix(0xffff7ac8, theme.accent, .13f);
                    mid = CreatorTheme.mix(palette == 0 ? 0xffad7aff : second,
                            theme.secondary, .19f);
                }
                brightOrbit(bounds, primary, mid, selectedTone == OFF);
                return;
            }
            int core = CreatorTheme.mix(primary, custom ? Color.WHITE
                            : theme.light ? theme.ink : Color.WHITE, .29f);
            int tail = CreatorTheme.alpha(primary, theme.light ? 75 : 69);
            int transparentTail = CreatorTheme.alpha(mid, 0);
            // Only plaza cards get this orbit gradient. Non-plaza ORBIT cards fall through to the
            // last branch.
            if (plaza && kind == ORBIT) {
                int second = !custom ? CreatorTheme.mix(
                        0xffff86dc, primary, .45f) : primary;
                if (!custom) {
                    mid = CreatorTheme.mix(0xffa782f5, mid, .45f);
                }
                beam = new SweepGradient(bounds.exactCenterX(), bounds.exactCenterY(),
                        new int[]{tail, tail, CreatorTheme.alpha(mid, 202),
                                second, !custom ? 0xffffeafb : core,
                                CreatorTheme.alpha(mid, 95), tail},
                        new float[]{0f, .28f, .46f, .57f, .62f, .72f, 1f});
            } else if (kind == COMET) {
                beam = new SweepGradient(bounds.exactCenterX(), bounds.exactCenterY(),
                        new int[]{transparentTail, transparentTail,
                                CreatorTheme.alpha(mid, 180), core, transparentTail,
                                transparentTail},
                        new float[]{0f, .46f, .58f, .615f, .646f, 1f});
            } else if (kind == GRADIENT) {
                // A repeating diagonal gradient that spans the width and drops 16% of the height.
                // draw slides it along this line to make the sweep.
                beam = new LinearGradient(bounds.left, bounds.top,
                        bounds.left + Math.max(1, bounds.width()),
                        bounds.top + bounds.height() * .16f,
                        new int[]{tail, primary, mid, core, tail},
                        new float[]{0f, .26f, .50f, .75f, 1f},
                        Shader.TileMode.REPEAT);
            } else {
                beam = new SweepGradient(bounds.exactCenterX(), bounds.exactCenterY(),
                        new int[]{tail, CreatorTheme.alpha(mid, 210),
                                primary, core,
                                CreatorTheme.alpha(mid, 206), tail},
                        new float[]{0f, .24f, .45f, .58f, .79f, 1f});
            }
        }

        /**
         * classic, true when the global tone is OFF, uses fixed highlight colours. Otherwise the
         * highlights come from the tone colours.
         */
        private void brightOrbit(Rect bounds, int primary, int mid, boolean classic) {
            int tail = CreatorTheme.alpha(primary, 94);
            int bright = classic ? CreatorTheme.mix(0xffb18aff, theme.secondary, .14f) : mid;
            int white = classic ? 0xffffe4f6 : CreatorTheme.mix(primary, Color.WHITE, .38f);
            beam = new SweepGradient(bounds.exactCenterX(), bounds.exactCenterY(),
                    new int[]{tail, CreatorTheme.alpha(bright, 182), primary, white,
                            mid, CreatorTheme.alpha(bright, 115), tail},
                    new float[]{0f, .26f, .40f, .57f, .69f, .81f, 1f});
        }

        /**
         * The spotlight is drawn first, as a fill and a 2.5 dp stroke, and only when spot and
         * motion are both enabled. Style OFF stops the frame loop after the spotlight. Otherwise
         * the beam is rotated or shifted by the time phase and stroked twice: wide and faint, then
         * thin and opaque.
         */
        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (outline.isEmpty()) return;
            boolean animate = motion(card.getContext());
            if (light != null && spot && animate) {
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(light);
                paint.setAlpha(255);
                canvas.drawRoundRect(outline, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(CreatorGlass.dp(card.getContext(), 2.5f));
                canvas.drawRoundRect(outline, radius, radius, paint);
                paint.setShader(null);
            }
            if (style == OFF) {
                unscheduleSelf(frame);
                return;
            }
            // Fixed-palette cards always draw as ORBIT.
            int kind = palette < 0 ? style : ORBIT;
            if (lastStyle != kind || lastTone != tone
                    || tone == CUSTOM_TONE && lastHue != hue) {
                rebuild(bounds, kind, tone);
            }
            // Fixed-palette cards also stop animating when scaled down to 0.76 or below.
            animate = animate && (palette < 0 || card.getScaleX() > .76f) && inViewport();
            long now = SystemClock.uptimeMillis();
            long duration = kind == COMET ? 4600 : kind == GRADIENT ? 4900
                    : palette >= 0 ? 4100 : plaza ? 4200 : 6800;
            // Phase is the position inside one cycle. For example, with now = 10000 and a 4600 ms
            // comet cycle, 800/4600 ≈ 0.174, which rotates the sweep about 63 degrees. Without
            // animation the phase is held at 0.49.
            float phase = animate ? (now % duration) / (float) duration : .49f;
            if (kind == GRADIENT) {
                // Over a cycle the gradient moves right by width × (1 + 0.0256·h²/w²) and down by
                // 16% of the height. At 400×200 that is about 402.6 px right and 32 px down.
                matrix.setTranslate(Math.max(1, bounds.width()) * phase * (1f
                        + bounds.height() * .0256f * bounds.height() / Math.max(
                        1f, bounds.width() * (float) bounds.width())),
                        phase * bounds.height() * .16f);
            } else {
                matrix.setRotate(phase * 360f,
                        bounds.exactCenterX(), bounds.exactCenterY());
            }
            beam.setLocalMatrix(matrix);
            paint.setStyle(Paint.Style.STROKE);
            paint.setShader(beam);
            // Themed non-plaza cards use the full corner radius. Plaza and fixed-palette cards
            // subtract the inset so the curve follows the inset outline.
            float corner = palette < 0 && !plaza ? radius : Math.max(0, radius - insetDp);
            paint.setStrokeWidth(softStroke);
            paint.setAlpha(palette < 0 && !plaza ? (theme.light ? 68 : 88) : 104);
            canvas.drawRoundRect(outline, corner, corner, paint);
            paint.setStrokeWidth(hardStroke);
            paint.setAlpha(255);
            canvas.drawRoundRect(outline, corner, corner, paint);
            paint.setShader(null);
            // Any pending frame is cancelled before the next is scheduled, so only one is ever
            // queued. That gives about 31 fps for plaza cards and about 23 fps for the others.
            unscheduleSelf(frame);
            if (animate) scheduleSelf(frame, now + (plaza ? 32 : 43));
        }

        /**
         * Alpha and colour filters from outside are ignored, because the paint alpha is set on
         * every draw.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Keeps a plaza card's Rim bounds matched to the card's size, and starts or stops its frame
     * loop as scrolling, layout, window focus and attachment change its visibility.
     */
    private static final class PlazaFrames
            implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener,
            ViewTreeObserver.OnScrollChangedListener,
            ViewTreeObserver.OnWindowFocusChangeListener {
        private final View card;
        private final Rim rim;
        private ViewTreeObserver observer;
        private boolean active;

        PlazaFrames(View card, Rim rim) {
            this.card = card;
            this.rim = rim;
        }

        /**
         * Sets bounds only once the card has a size, which triggers onBoundsChange and the beam
         * rebuild.
         */
        void prepare() {
            if (card.getWidth() > 0 && card.getHeight() > 0) {
                rim.setBounds(0, 0, card.getWidth(), card.getHeight());
            }
        }

        /**
         * Acts only when visibility changes. Becoming visible repaints, and that draw schedules
         * the next frame. Leaving cancels any pending frame.
         */
        private void refresh() {
            boolean visible = rim.inViewport();
            if (active == visible) return;
            active = visible;
            if (visible) rim.invalidateSelf();
            else rim.unscheduleSelf(rim.frame);
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int previousLeft, int previousTop,
                                   int previousRight, int previousBottom) {
            prepare();
            refresh();
        }

        @Override
        public void onScrollChanged() {
            refresh();
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            refresh();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // The observer is kept so the same instance can be unregistered on detach, if it is
            // still alive.
            observer = view.getViewTreeObserver();
            observer.addOnScrollChangedListener(this);
            observer.addOnWindowFocusChangeListener(this);
            refresh();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            if (observer != null && observer.isAlive()) {
                observer.removeOnScrollChangedListener(this);
                observer.removeOnWindowFocusChangeListener(this);
            }
            observer = null;
            // Resetting active makes the first refresh after reattach restart the loop.
            active = false;
            rim.unscheduleSelf(rim.frame);
        }
    }

    /**
     * Sends touch and mouse-hover positions to the Rim spotlight, and tilts the card when enabled.
     * Every gesture ending or focus loss clears both.
     */
    private static final class Touch implements View.OnTouchListener,
            View.OnHoverListener, View.OnAttachStateChangeListener,
            ViewTreeObserver.OnWindowFocusChangeListener {
        final View card;
        final Rim rim;
        final boolean tilt;
        boolean tilted;

        Touch(View card, Rim rim, boolean tilt) {
            this.card = card;
            this.rim = rim;
            this.tilt = tilt;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    light(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_DOWN:
                    reset();
                    break;
            }
            return false;
        }

        @Override
        public boolean onHover(View view, MotionEvent event) {
            // Hover enter and move light the card only for mouse input. Hover exit always resets.
            if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)
                reset();
            else if (event.isFromSource(InputDevice.SOURCE_MOUSE)) light(event);
            return false;
        }

        /**
         * A position outside the card, multiple pointers, or spotlight or motion turned off resets
         * instead of lighting.
         */
        private void light(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            if (!spot || !motion(card.getContext()) || event.getPointerCount() != 1
                    || x < 0 || y < 0 || x >= card.getWidth() || y >= card.getHeight()) {
                reset();
                return;
            }
            rim.light(x, y);
            if (tilt) {
                // Cancels a running return-to-flat animation, so it does not fight the new
                // rotation.
                card.animate().cancel();
                tilted = true;
                // Each axis runs from +3.5 to -3.5 degrees across the card, and the combined tilt
                // is capped at 3.8. At the top-left corner both axes give 3.5 and -3.5, hypot is
                // 4.95, and the scale is 0.768, giving about 2.69 and -2.69. At the centre hypot
                // is 0, and the .001 floor keeps the scale at 1.
                float rotateX = (1f - y * 2f / card.getHeight()) * 3.5f;
                float rotateY = (x * 2f / card.getWidth() - 1f) * 3.5f;
                float limit = (float) (3.8 / Math.max(.001,
                        Math.hypot(rotateX, rotateY)));
                float scale = Math.min(1f, limit);
                card.setRotationX(rotateX * scale);
                card.setRotationY(rotateY * scale);
            }
        }

        /**
         * The spotlight is always cleared. Rotation is undone only if this handler tilted the
         * card, eased over 170 ms when the card can animate, otherwise set straight to zero.
         */
        private void reset() {
            rim.clear();
            if (!tilted) return;
            tilted = false;
            if (card.isAttachedToWindow() && motion(card.getContext())) {
                card.animate().rotationX(0).rotationY(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(170).start();
            } else {
                card.animate().cancel();
                card.setRotationX(0);
                card.setRotationY(0);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            if (!focused) reset();
            // inViewport needs window focus, so a repaint lets the Rim stop or restart its frames.
            card.invalidate();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            view.getViewTreeObserver().addOnWindowFocusChangeListener(this);
            // Repaints to start the frame loop now that the card is in a window.
            view.invalidate();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            reset();
            rim.unscheduleSelf(rim.frame);
        }
    }
}
