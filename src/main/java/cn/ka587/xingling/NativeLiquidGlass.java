/*
 * Draws a glass-styled look for a five-item navigation bar, its items, touch feedback, a dialog
 * that grows from its anchor view, and an animated header view. motion() decides whether anything
 * animates, and every animated path checks it. dock() puts one Dock drawable behind the bar and
 * repositions its capsule. navItem() then colors each item so it stays readable over that capsule,
 * using a palette cached in static fields that is rebuilt when the NativeUi colors change. Surface
 * is the shared rounded fill. touch() only has an effect on views whose background came from
 * ripple(), because it looks for a Surface in layer 0 of a RippleDrawable.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeLiquidGlass {
    private static int dp(Context context, int value) {
        return NativeFeaturePalette.dp(context, value);
    }

    private static int mix(int first, int second, double amount) {
        return NativeFeaturePalette.mix(first, second, amount);
    }

    /**
     * Replaces the top byte with value, which is expected to be 0..255; for example
     * alpha(0xFF112233, 32) gives 0x20112233.
     */
    private static int alpha(int color, int value) {
        return (color & 0x00FFFFFF) | (value << 24);
    }

    /**
     * Checked on every call and never cached. It is false when animator durations are disabled, on
     * low-RAM devices, or in power-save mode. A missing system service counts as allowing motion.
     */
    static boolean motion(Context context) {
        ActivityManager activity = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return ValueAnimator.areAnimatorsEnabled()
                && (activity == null || !activity.isLowRamDevice())
                && (power == null || !power.isPowerSaveMode());
    }

    static int deep(int surface, int accent) {
        return mix(surface, accent, 0.077);
    }

    /**
     * Mixes in 34% white when contrast(surface, BLACK) exceeds 7, and only 5.2% otherwise.
     */
    static int highlight(int surface) {
        return mix(surface, Color.WHITE, NativeFeaturePalette.contrast(surface, Color.BLACK) > 7 ? 0.34 : 0.052);
    }

    /**
     * dockPillCenter, dockPillTop and dockPillEnd give the capsule's center and its two ends.
     * Dock.geometry and navItem both use them, so changing one shifts both the capsule and the ink
     * chosen to read against it.
     */
    static int dockPillCenter(int surface, int selected) {
        boolean dark = NativeFeaturePalette.prefersDarkInk(surface);
        return NativeFeaturePalette.readableSurface(selected, dark, dark ? 0.64 : 0.115);
    }

    /**
     * Both callers pass the result of dockPillCenter as selected, not the palette's raw selected
     * color.
     */
    static int dockPillTop(int surface, int selected) {
        boolean dark = NativeFeaturePalette.prefersDarkInk(surface);
        return NativeFeaturePalette.readableSurface(mix(selected, Color.WHITE, dark ? 0.21 : 0.048), dark, dark ? 0.64 : 0.14);
    }

    static int dockPillEnd(int surface, int selected, int accent) {
        boolean dark = NativeFeaturePalette.prefersDarkInk(surface);
        return NativeFeaturePalette.readableSurface(mix(selected, accent, dark ? 0.15 : 0.072), dark, dark ? 0.52 : 0.14);
    }

    /**
     * The Surface must stay at layer 0, because touch() finds it with getDrawable(0). The white
     * mask uses the same radius, which clips the ripple to the rounded corners.
     */
    static RippleDrawable ripple(Context context, int surface, int accent, int radiusDp) {
        RippleDrawable drawable = new RippleDrawable(
                ColorStateList.valueOf(alpha(accent, 32)),
                new Surface(context, surface, accent, radiusDp),
                NativeFeaturePalette.shape(context, Color.WHITE, radiusDp, 0)
        );
        return drawable;
    }

    // Tilts the view slightly towards the finger and moves the glass highlight with it.
    static void touch(View view) {
        // A far camera keeps the small tilt from giving a strong perspective skew.
        view.setCameraDistance(dp(view.getContext(), 1600));
        // Sampled once, when the listener is installed. Later changes to animation or power
        // settings only take effect after touch() is called again.
        boolean motion = motion(view.getContext());
        view.setOnTouchListener((target, event) -> {
            // Every branch returns false, so normal clicks and the ripple still get the events.
            if (!motion || !target.isEnabled()) return false;
            Drawable background = target.getBackground();
            if (!(background instanceof RippleDrawable ripple)) return false;
            Drawable layer = ripple.getDrawable(0);
            if (!(layer instanceof Surface surface)) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN,
                     MotionEvent.ACTION_MOVE      -> {
                    // Stops a running return-to-flat animation so it does not undo the new tilt.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) target.animate().cancel();
                    // Maps the finger to -1..1 across the view, clamped for moves outside it.
                    // Width 200 with x=150 gives 0.5, so rotationY is 1.35 degrees. Math.max(1, …)
                    // avoids dividing by zero before layout.
                    float x = Math.max(-1.0f, Math.min(1.0f, event.getX() * 2.0f / Math.max(1, target.getWidth()) - 1.0f));
                    float y = Math.max(-1.0f, Math.min(1.0f, event.getY() * 2.0f / Math.max(1, target.getHeight()) - 1.0f));
                    target.setRotationY(x * 2.7f);
                    target.setRotationX(-y * 2.7f);
                    // Uses view-local pixels, which match the Surface bounds because the
                    // background fills the view.
                    surface.spot(event.getX(), event.getY(), 1.0f);
                }
                case MotionEvent.ACTION_UP,
                     MotionEvent.ACTION_CANCEL   -> {
                    // An opacity of 0 hides the aura at once, while the tilt eases back over 150
                    // ms.
                    surface.spot(0, 0, 0);
                    target.animate().rotationX(0).rotationY(0).setDuration(150).start();
                }
            }
            return false;
        });
    }

    /**
     * The cache and the four snapshot fields below are static, so every bar and item shares one
     * palette.
     */
    private static NativeFeaturePalette navPalette;

    private static int navBase;
    private static int navAccent;
    private static int navText;
    private static int navPanel;

    // Rebuilds the cached palette whenever the UI colors change.
    private static NativeFeaturePalette navPalette() {
        if (navPalette == null
                || navBase != NativeUi.BACKGROUND
                || navAccent != NativeUi.ACCENT
                || navText != NativeUi.TEXT
                || navPanel != NativeUi.PANEL) {
            navBase = NativeUi.BACKGROUND;
            navAccent = NativeUi.ACCENT;
            navText = NativeUi.TEXT;
            navPanel = NativeUi.PANEL;
            navPalette = new NativeFeaturePalette();
        }
        return navPalette;
    }

    /**
     * Does nothing unless the bar has exactly five children. An existing Dock background is
     * reused, so repeated calls keep its selection and animation state.
     */
    static void dock(LinearLayout bar) {
        if (bar == null || bar.getChildCount() != 5) return;
        if (bar.isShown()) syncStatusAppearance(bar);
        Dock dock = bar.getBackground() instanceof Dock static_dock ? static_dock : new Dock(bar);
        if (bar.getBackground() != dock) bar.setBackground(dock);
        dock.update();
    }

    /**
     * Sets the light-status-bar bit when prefersDarkInk holds for the app background, and clears
     * it otherwise. It writes only when the bit actually differs. API 30 and later use the insets
     * controller; older versions use the root view's UI flags.
     */
    private static void syncStatusAppearance(View anchor) {
        boolean dark = NativeFeaturePalette.prefersDarkInk(NativeFeaturePalette.appBackground());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = anchor.getWindowInsetsController();
            if (controller == null) return;
            int wanted = dark ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0;
            if ((controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != wanted) {
                controller.setSystemBarsAppearance(wanted, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        } else {
            View root = anchor.getRootView();
            int flags = root.getSystemUiVisibility();
            int wanted = dark
                    ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (wanted != flags) root.setSystemUiVisibility(wanted);
        }
    }

    /**
     * Works only when the button is a LinearLayout directly inside a LinearLayout row, at an index
     * from 0 to 4.
     */
    static void navItem(View button, ImageView icon, TextView label, boolean labels) {
        if (button == null || icon == null || label == null
                || !(button.getParent() instanceof LinearLayout row)
                || !(button instanceof LinearLayout item)) {
            return;
        }
        int index = row.indexOfChild(button);
        if (index < 0 || index >= 5) return;
        NativeFeaturePalette palette = navPalette();
        button.setAlpha(1f);
        // Cleared so the Dock capsule behind the row shows through the item.
        if (button.getBackground() != null) button.setBackground(null);
        // Moves the label above the icon once.
        if (item.indexOfChild(label) > item.indexOfChild(icon)) {
            LinearLayout.LayoutParams text = (LinearLayout.LayoutParams) label.getLayoutParams();
            text.topMargin = 0;
            text.bottomMargin = dp(button.getContext(), 3);
            item.removeView(label);
            // Inserted at the icon's current index, which places the label before the icon. That
            // makes the check above false on later calls.
            item.addView(label, item.indexOfChild(icon), text);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        // INVISIBLE rather than GONE, so the item keeps the same height whether or not labels are
        // shown.
        label.setVisibility(labels ? View.VISIBLE : View.INVISIBLE);
        String text = label.getText().toString();
        // Index 0 with exactly this literal label gives -20; otherwise the value is -15 - index,
        // so -15 through -19 for the five items.
        int art = index == 0 && "返回".equals(text) ? -20 : -15 - index;
        boolean light = NativeFeaturePalette.prefersDarkInk(palette.surface);
        // Collapses the colors an item can sit over into one limiting color: the shell's highlight
        // and deep ends, the capsule's top and end, and its center. Icon and label ink are then
        // picked against that color.
        int mirrored = NativeFeaturePalette.limitingSurface(highlight(palette.surface), deep(palette.surface, palette.accent), light);
        int selection = dockPillCenter(palette.surface, palette.selected);
        int edges = NativeFeaturePalette.limitingSurface(dockPillTop(palette.surface, selection), dockPillEnd(palette.surface, selection, palette.accent), light);
        int limiting = NativeFeaturePalette.limitingSurface(edges, selection, light);
        limiting = NativeFeaturePalette.limitingSurface(mirrored, limiting, light);
        NativeFeatureIcons.applyNav(icon, art,
                NativeFeaturePalette.visible(NativeFeatureIcons.hue(art), limiting, labels ? 5.3 : 4.7),
                light);
        label.setTextColor(NativeFeaturePalette.visible(palette.text, limiting, 6.0));
    }

    /**
     * Background for the bar. It draws a soft shadow, a Surface shell inset from the bar's edges,
     * and a capsule under the selected item. The capsule's fractional position lets it sit between
     * two items while it moves.
     */
    private static final class Dock extends Drawable {
        private final LinearLayout bar;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF area = new RectF();
        private final RectF capsule = new RectF();

        private Surface shell;
        private ValueAnimator move;
        private LinearGradient pill;
        private LinearGradient edge;
        /**
         * -1 means no child is selected. A position of -1 means the capsule has not been placed
         * yet, so the first placement jumps instead of animating.
         */
        private int selected = -1;
        private int seed;
        private int base;
        private int highlight;
        private float position = -1f;
        /**
         * Scales the capsule's half-width during the wobble; it is 1 when at rest.
         */
        private float stretch = 1f;

        Dock(LinearLayout bar) {
            this.bar = bar;
        }

        /**
         * Rebuilds the shell when the accent, surface or selected color changes. The new shell has
         * no bounds or gradients, which is why geometry runs right after. It then takes the first
         * selected child as the target.
         */
        void update() {
            NativeFeaturePalette palette = navPalette();
            if (shell == null || seed != palette.accent
                    || base != palette.surface || highlight != palette.selected) {
                seed = palette.accent;
                base = palette.surface;
                highlight = palette.selected;
                shell = new Surface(bar.getContext(), base, seed, 25);
                geometry(getBounds());
            }
            int next = -1;
            for (int index = 0; index < bar.getChildCount(); index++) {
                if (bar.getChildAt(index).isSelected()) {
                    next = index;
                    break;
                }
            }
            // With the same selection, only a redraw is needed, because the colors may have
            // changed.
            if (next == selected) {
                invalidateSelf();
                return;
            }
            boolean moving = motion(bar.getContext()) && bar.isShown() && bar.isLaidOut();
            // Cancelled before reading position, so a new slide starts from wherever an
            // interrupted slide stopped.
            if (move != null) {
                move.cancel();
                move = null;
            }
            float original = position;
            selected = next;
            // Jumps with no animation when motion is off, on the first placement, or when nothing
            // is selected.
            if (!moving || original < 0f || next < 0) {
                position = next;
                stretch = 1f;
            } else {
                move = ValueAnimator.ofFloat(0f, 1f);
                move.setDuration(290);
                int target = next;
                // Slides the capsule to the new item with a short elastic wobble.
                move.addUpdateListener(animation -> {
                    float progress = (float) animation.getAnimatedValue();
                    float slow = 1f - progress;
                    float wobble = (float) Math.sin(progress * Math.PI * 2) * slow;
                    float distance = target - original;
                    // The ease is 1-(1-p)^3 minus a decaying sine. From 1 to 3 at p=0.25:
                    // slow=0.75, the ease is 0.578 and the wobble 0.75, so position =
                    // 1+1.156-0.064 = 2.09 and stretch = 1.21. At p=1 it lands exactly on 3, and
                    // it is clamped to the five slots 0..4.
                    position = Math.max(
                            0f,
                            Math.min(4f, original + distance * (1f - slow * slow * slow) - Math.signum(distance) * 0.085f * wobble)
                    );
                    stretch = 1f + 0.28f * wobble;
                    invalidateSelf();
                });
                move.start();
            }
            for (int row = 0; row < bar.getChildCount(); row++) {
                View view = bar.getChildAt(row);
                if (!(view instanceof LinearLayout group)) continue;
                for (int child = 0; child < group.getChildCount(); child++) {
                    if (!(group.getChildAt(child) instanceof ImageView glyph)) continue;
                    // The selected item's icons scale to 1.13 and direct neighbours to 1.055; all
                    // others, or every icon when nothing is selected, return to 1.
                    float scale = next < 0 ? 1f : row == next ? 1.13f : Math.abs(row - next) == 1 ? 1.055f : 1f;
                    if (moving) {
                        glyph.animate().scaleX(scale).scaleY(scale).setDuration(200).start();
                    } else {
                        // Cancelled first so a pending scale animation cannot overwrite the jump.
                        glyph.animate().cancel();
                        glyph.setScaleX(scale);
                        glyph.setScaleY(scale);
                    }
                }
            }
            invalidateSelf();
        }

        /**
         * The shell is inset 12dp at the sides and 4dp at the top, and ends 4dp above the bar's
         * bottom padding, but always at least 1px below its top. Before update creates the shell
         * this does nothing, and update calls it later. Both gradients run vertically over the
         * shell's area.
         */
        private void geometry(Rect bounds) {
            if (shell == null) return;
            int side = dp(bar.getContext(), 12);
            int top = dp(bar.getContext(), 4);
            int bottom = Math.max(bounds.top + top + 1, bounds.bottom - bar.getPaddingBottom() - top);
            shell.setBounds(bounds.left + side, bounds.top + top, bounds.right - side, bottom);
            area.set(shell.getBounds());
            int selectedSurface = dockPillCenter(base, highlight);
            pill = new LinearGradient(0, area.top, 0, area.bottom,
                    new int[]{
                            dockPillTop(base, selectedSurface),
                            selectedSurface,
                            dockPillEnd(base, selectedSurface, seed)
                    },
                    null, Shader.TileMode.CLAMP);
            edge = new LinearGradient(0, area.top, 0, area.bottom,
                    mix(highlight, Color.WHITE, 0.65),
                    mix(highlight, seed, 0.33),
                    Shader.TileMode.CLAMP);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            geometry(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            // Skipped until a shell exists with at least 2px of area.
            if (shell == null || area.height() < 2 || area.width() < 2) return;
            // Matches the 25dp corner radius the shell was built with. The shadow is the same
            // shape, moved 3px down, at alpha 50.
            float ink = dp(bar.getContext(), 25);
            pen.setStyle(Paint.Style.FILL);
            pen.setShader(null);
            pen.setColor(alpha(Color.BLACK, 50));
            canvas.drawRoundRect(area.left, area.top + 3, area.right, area.bottom + 3, ink, ink, pen);
            shell.draw(canvas);
            if (position < 0 || bar.getChildCount() != 5) return;
            // Interpolates between the centers of the two neighbouring children. At position 2.4
            // the center lies 40% of the way from child 2's center to child 3's. At 4, both
            // indices are 4.
            int left = Math.min(4, (int) position);
            int right = Math.min(4, left + 1);
            View first = bar.getChildAt(left);
            View second = bar.getChildAt(right);
            float center = first.getLeft() + first.getWidth() / 2f
                    + (second.getLeft() + second.getWidth() / 2f - first.getLeft() - first.getWidth() / 2f)
                    * (position - left);
            // The half-width is 36% of a child's width, so the capsule is 72% wide at rest. It is
            // kept 4px inside the shell's area.
            float width = Math.max(1, first.getWidth() * 0.36f) * stretch;
            capsule.set(Math.max(area.left + 4, center - width), area.top + 3,
                    Math.min(area.right - 4, center + width), area.bottom - 3);
            pen.setShader(pill);
            // Set after the shader, because paint alpha scales the shader's output. The 19 corner
            // radius is in raw pixels, not dp.
            pen.setAlpha(242);
            canvas.drawRoundRect(capsule, 19, 19, pen);
            pen.setShader(edge);
            pen.setAlpha(220);
            pen.setStrokeWidth(1.25f);
            pen.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(capsule, 19, 19, pen);
            // The pen is left in STROKE style; the next draw resets it to FILL first.
            pen.setShader(null);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * A rounded pane with a diagonal three-stop fill and a tinted rim, plus a radial glow drawn at
     * the touch point while opacity is above 0.
     */
    static final class Surface extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF area = new RectF();
        private final Matrix spotMatrix = new Matrix();

        final int base;
        final int tint;
        private final int radius;

        private LinearGradient fill;
        private LinearGradient rim;
        private RadialGradient aura;
        private float x;
        private float y;
        private float opacity;
        Surface(Context context, int surface, int accent, int radiusDp) {
            base = surface;
            tint = accent;
            radius = dp(context, radiusDp);
        }

        @Override
        protected void onBoundsChange(Rect rect) {
            // Bounds of 1px or less are ignored, leaving the previous gradients, or none, in which
            // case draw paints nothing.
            if (rect.width() <= 1 || rect.height() <= 1) return;
            area.set(rect);
            // Inset so the 1.5px rim stroke, which is centered on the edge, stays mostly inside
            // the bounds.
            area.inset(0.65f, 0.65f);
            boolean dark = NativeFeaturePalette.contrast(base, Color.BLACK) > 7;
            fill = new LinearGradient(area.left, area.top, area.right, area.bottom,
                    new int[]{highlight(base), base, deep(base, tint)},
                    new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP);
            rim = new LinearGradient(area.left, area.top, area.right, area.bottom,
                    new int[]{
                            mix(base, dark ? tint : Color.WHITE, dark ? 0.30 : 0.40),
                            mix(base, tint, 0.16),
                            mix(base, tint, 0.38)
                    },
                    new float[]{0f, .52f, 1f}, Shader.TileMode.CLAMP);
            // Glow strength at its center is alpha 34 or 59, depending on the same contrast test,
            // and it fades to fully transparent.
            int near = alpha(tint, dark ? 34 : 59);
            // At least 65% of the width, so a 200px-wide pane gets a 130px glow even when its
            // corner radius is smaller. This local shadows the radius field.
            float radius = Math.max(this.radius, rect.width() * 0.65f);
            // Built centered on the origin. draw moves it to the touch point with a local matrix,
            // so a finger move does not rebuild it.
            aura = new RadialGradient(0, 0, radius,
                    new int[]{near, alpha(tint, 0)},
                    null, Shader.TileMode.CLAMP);
        }

        void spot(float nextX, float nextY, float nextOpacity) {
            x = nextX;
            y = nextY;
            opacity = nextOpacity;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            if (fill == null) return;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(fill);
            paint.setAlpha(255);
            canvas.drawRoundRect(area, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setShader(rim);
            canvas.drawRoundRect(area, radius, radius, paint);
            // The glow fills the pane and also thickens the rim with a 3px stroke, both at alpha
            // opacity×255.
            if (opacity > 0 && aura != null) {
                spotMatrix.setTranslate(x, y);
                aura.setLocalMatrix(spotMatrix);
                paint.setAlpha(Math.round(opacity * 255));
                paint.setShader(aura);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(area, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f);
                canvas.drawRoundRect(area, radius, radius, paint);
            }
            paint.setShader(null);
            paint.setAlpha(255);
        }

        @Override public void setAlpha(int alpha) {}
        /**
         * Unlike setAlpha, a color filter is passed on to the paint.
         */
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    // Dialog whose panel grows out of the view that opened it and shrinks back on close.
    static final class AnchoredDialog extends Dialog {
        /**
         * Translation x, translation y, scale x and scale y of the collapsed state. They stay at
         * identity until the pre-draw pass measures the views.
         */
        private final float[] geo = new float[]{ 0f, 0f, 1f, 1f };
        private final View source;
        private final View panel;

        /**
         * started marks that the grow animation began, closing blocks a second close, and finished
         * lets dismiss() pass straight through.
         */
        private boolean started;
        private boolean closing;
        private boolean finished;

        AnchoredDialog(Context context, View anchor, View card, int width) {
            super(context);
            source = anchor;
            panel = card;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            FrameLayout root = new FrameLayout(context);
            root.setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14));
            root.addView(card, new FrameLayout.LayoutParams(
                    width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // A tap on the padded full-window root cancels. The card is clickable so that taps on
            // it stop there instead.
            root.setOnClickListener(view -> cancel());
            card.setClickable(true);
            setContentView(root);
        }

        void open() {
            Window window = getWindow();
            // Window animations are turned off so the panel animation replaces them. setLayout
            // comes after show() so the window fills the screen.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(0);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.44f);
            show();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Without motion or a visible anchor, the panel simply appears at full alpha.
            if (!ready()) return;
            // Kept hidden until the first pre-draw, so the final layout never shows for a frame
            // before the animation starts.
            panel.setAlpha(0f);
            ViewTreeObserver observer = panel.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the setup runs only once.
                    panel.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (!isShowing() || closing || !ready()) {
                        panel.setAlpha(1f);
                        return true;
                    }
                    int[] sourcePosition = new int[2];
                    int[] cardPosition = new int[2];
                    source.getLocationOnScreen(sourcePosition);
                    panel.getLocationOnScreen(cardPosition);
                    // The on-screen offset from the card's center to the anchor's center; an
                    // anchor center at x=100 and a card center at x=300 give -200. Scaling pivots
                    // on the view's center by default, so the shrunken card sits over the anchor.
                    geo[0] = sourcePosition[0] + source.getWidth() * 0.5f
                            - cardPosition[0] - panel.getWidth() * 0.5f;
                    geo[1] = sourcePosition[1] + source.getHeight() * 0.5f
                            - cardPosition[1] - panel.getHeight() * 0.5f;
                    // The size ratio is clamped to 0.22..0.93 for width and 0.22..0.72 for height.
                    // An 80px anchor over a 400px card gives 0.2, which is raised to 0.22.
                    geo[2] = Math.max(0.22f, Math.min(0.93f,
                            source.getWidth() / (float) Math.max(1, panel.getWidth())));
                    geo[3] = Math.max(0.22f, Math.min(0.72f,
                            source.getHeight() / (float) Math.max(1, panel.getHeight())));
                    started = true;
                    panel.setAlpha(0.36f);
                    panel.setTranslationX(geo[0]);
                    panel.setTranslationY(geo[1]);
                    panel.setScaleX(geo[2]);
                    panel.setScaleY(geo[3]);
                    panel.animate().alpha(1f).translationX(0).translationY(0)
                            .scaleX(1f).scaleY(1f).setDuration(235)
                            .setInterpolator(new DecelerateInterpolator(1.5f)).start();
                    return true;
                }
            });
        }

        private boolean ready() {
            return source != null && source.isShown() && motion(getContext());
        }

        @Override
        public void cancel() {
            end(true);
        }

        @Override
        public void dismiss() {
            // Dialog.cancel() itself calls dismiss(). After finish sets finished, both paths end
            // here and reach the real dismiss.
            if (finished) {
                super.dismiss();
                return;
            }
            end(false);
        }

        private void end(boolean userCancel) {
            if (closing) return;
            closing = true;
            // Closes immediately when the grow animation never ran, motion is now off or the
            // anchor is hidden, or the panel has left the window.
            if (!started || !ready() || !panel.isAttachedToWindow()) {
                finish(userCancel);
                return;
            }
            // Stops any grow animation still running, then shrinks back toward the anchor over 158
            // ms.
            panel.animate().cancel();
            panel.animate().translationX(geo[0]).translationY(geo[1])
                    .scaleX(geo[2]).scaleY(geo[3]).alpha(0f)
                    .setDuration(158).withEndAction(() -> finish(userCancel)).start();
        }

        private void finish(boolean userCancel) {
            // Must be set before super.cancel(), which re-enters dismiss().
            finished = true;
            if (userCancel) super.cancel();
            else super.dismiss();
        }
    }

    /**
     * Decorative header. It draws three layered slab shapes at the right in a 128-unit art space,
     * and, while motion is allowed and the view is visible with window focus, a light streak that
     * circles its rounded border.
     */
    static final class Hero extends View {
        private boolean running;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();
        private final Rect visible = new Rect();
        private final Path line = new Path();
        private final Path segment = new Path();
        private final Path[] faces = new Path[3];
        private final LinearGradient[] refraction = new LinearGradient[3];
        private final PathMeasure perimeter = new PathMeasure();
        private final NativeFeaturePalette palette;
        private final boolean animate;
        private final long start = SystemClock.uptimeMillis();
        private final int artSize;
        /**
         * running holds the visibility seen at the last draw. A scroll that changes it triggers a
         * redraw, which restarts or stops the streak.
         */
        private final ViewTreeObserver.OnScrollChangedListener scroll = () -> {
            if (running != visibleForMotion()) invalidate();
        };
        private final int hue;
        private final int shade;

        Hero(Context context, NativeFeaturePalette theme) {
            super(context);
            palette = theme;
            animate = motion(context);
            var resources = context.getResources();
            // Art is 126dp on screens at least 355dp wide with a font scale under 1.22, and 88dp
            // otherwise.
            artSize = dp(context, resources.getConfiguration().screenWidthDp >= 355
                    && resources.getConfiguration().fontScale < 1.22f ? 126 : 88);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            hue = mix(theme.accent, theme.price, 0.46);
            shade = alpha(mix(Color.BLACK, hue, 0.45), 116);
            // Three stacked glass slabs, in a 128x128 art space.
            for (int layer = 0; layer < faces.length; layer++) {
                // Slab tops fall at 16, 32 and 48 art units.
                float step = 16 + layer * 16;
                Path glass = new Path();
                faces[layer] = glass;
                glass.moveTo(60, step);
                glass.quadTo(64, step - 1, 68, step + 1);
                glass.lineTo(105, step + 14);
                glass.quadTo(113, step + 17, 106, step + 21);
                glass.lineTo(68, step + 35);
                glass.quadTo(64, step + 37, 59, step + 35);
                glass.lineTo(21, step + 21);
                glass.quadTo(14, step + 17, 21, step + 14);
                glass.close();
                refraction[layer] = new LinearGradient(32, step, 90, step + 34,
                        new int[]{
                                mix(Color.WHITE, hue, 0.23),
                                mix(theme.surface, hue, 0.36),
                                mix(theme.surface, hue, 0.70)
                        }, null, Shader.TileMode.CLAMP);
            }
        }

        /**
         * Needs motion enabled, the view shown, window focus, and some part of the view on screen.
         */
        private boolean visibleForMotion() {
            return animate && isShown() && hasWindowFocus() && getLocalVisibleRect(visible);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (animate) getViewTreeObserver().addOnScrollChangedListener(scroll);
        }

        @Override
        protected void onDetachedFromWindow() {
            if (animate) getViewTreeObserver().removeOnScrollChangedListener(scroll);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Inset 1px so the border stays inside the view. The same path is used as the art's
            // clip and as the streak's track.
            rect.set(1, 1, width - 1, height - 1);
            float radius = dp(getContext(), 22);
            line.rewind();
            line.addRoundRect(rect, radius, radius, Path.Direction.CW);
            perimeter.setPath(line, true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width < 2 || height < 2) return;
            float size = Math.min(artSize, height);
            int so = canvas.save();
            canvas.clipPath(line);
            // The art is right-aligned with a 4dp margin and centered vertically. A 378px art box
            // gives a scale of 378/128 ≈ 2.95.
            canvas.translate(width - size - dp(getContext(), 4), (height - size) / 2f);
            float scale = size / 128f;
            canvas.scale(scale, scale);
            paint.setShader(null);
            paint.setColor(alpha(mix(hue, Color.WHITE, 0.48), 112));
            paint.setStrokeWidth(0.8f);
            paint.setStyle(Paint.Style.STROKE);
            // Ring 0 is the oval 14,48,114,109 and ring 1 is 3,37,125,115.
            for (int ring = 0; ring < 2; ring++) {
                int inset = ring * 11;
                canvas.drawOval(14 - inset, 48 - inset, 114 + inset, 109 + ring * 6, paint);
            }
            // Drawn from the lowest slab up, so higher slabs overlap lower ones.
            for (int layer = faces.length - 1; layer >= 0; layer--) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(shade);
                canvas.save();
                canvas.translate(0, 6);
                canvas.drawPath(faces[layer], paint);
                canvas.restore();
                // setColor(shade) left alpha at 116, so it is reset for the opaque gradient fill.
                paint.setAlpha(255);
                paint.setShader(refraction[layer]);
                canvas.drawPath(faces[layer], paint);
                paint.setShader(null);
                paint.setColor(alpha(Color.WHITE, 198));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0.85f);
                canvas.drawPath(faces[layer], paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mix(Color.WHITE, hue, 0.30));
            canvas.drawCircle(109, 32, 1.6f, paint);
            canvas.drawCircle(16, 66, 1.2f, paint);
            // Restored before the streak, so the streak is drawn in unscaled view pixels with no
            // clip.
            canvas.restoreToCount(so);
            running = visibleForMotion();
            if (running) {
                // A short light streak travelling around the rounded border.
                float distance = perimeter.getLength();
                // Loops every 6300 ms. For example, 9450 ms elapsed gives 3150 ms into the loop,
                // which is halfway round. The streak covers 11.5% of the perimeter.
                float flow = (SystemClock.uptimeMillis() - start) % 6300 / 6300f * distance;
                float length = distance * 0.115f;
                segment.rewind();
                perimeter.getSegment(flow, Math.min(flow + length, distance), segment, true);
                // When the streak runs past the path's end, the rest is appended from the start of
                // the path.
                if (flow + length > distance) perimeter.getSegment(0, flow + length - distance, segment, true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(mix(Color.WHITE, hue, 0.34));
                paint.setStrokeWidth(dp(getContext(), 2));
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(segment, paint);
                // Redraws roughly every 56 ms only while running. Once the view is not visible the
                // loop stops, and the scroll listener or a focus change restarts it.
                postInvalidateDelayed(56);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            // Focus is part of visibleForMotion, so a redraw restarts or stops the streak.
            invalidate();
        }
    }
}
