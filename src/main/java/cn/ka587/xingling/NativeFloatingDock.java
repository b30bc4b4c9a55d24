/*
 * Draws a translucent rounded dock behind a horizontal five-child navigation bar and rebuilds each
 * child as a DockButton. The rest of the app reaches it through the static hooks, which find the
 * live Plane for a bar and pass it insets, margins and the selected tab. Plane sits directly
 * beneath the bar in the same FrameLayout. It listens to layout, scroll and pre-draw events to
 * keep its geometry, the content padding and the window bars in step, then paints shadow, optional
 * sampled glass (via Optics), wash, selection pill, icon backings and a touch droplet. Options
 * persist in SharedPreferences and are pushed into a live plane when saved, while Preview drives
 * an unregistered embedded plane with a sample bar.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Floating glass dock drawn behind the five-item bottom navigation bar.
 */
final class NativeFloatingDock {
    /**
     * Bit positions inside Options.flags, tested as 1 << bit, so FROST is bit 0 and SPRING is bit
     * 4; the mask 31 covers exactly these five.
     */
    static final int FROST = 0;
    static final int REFRACT = 1;
    static final int DROPLET = 2;
    static final int PRISM = 3;
    static final int SPRING = 4;

    /**
     * SharedPreferences file that holds the four option ints under the keys "effects", "size",
     * "prism" and "spring".
     */
    private static final String PREFS = "xingling_floating_dock";
    /**
     * Remembers the plane mounted for each context. Both the key and the value are weak, so the
     * map alone keeps neither the context nor the view alive, and a later mount in the same
     * context replaces the entry.
     */
    private static final WeakHashMap<Context, WeakReference<Plane>> PLANES = new WeakHashMap<>();

    static final class Options {
        final int flags;
        final int size;
        final int prism;
        final int spring;

        Options(int flags, int size, int prism, int spring) {
            // Bits above the five effects are dropped, so 0x3F is stored as 31.
            this.flags = flags & 31;
            // size is a percentage that scales the droplet lens in onDraw, kept within 75..135;
            // prism and spring are percentages within 0..100.
            this.size = clamp(size, 75, 135);
            this.prism = clamp(prism, 0, 100);
            this.spring = clamp(spring, 0, 100);
        }

        /**
         * For example, on(PRISM) tests bit 3, the value 8.
         */
        boolean on(int bit) {
            return (flags & (1 << bit)) != 0;
        }
    }

    /**
     * All five effects on, size 104, prism 54, spring 56; read() falls back to these values for
     * missing keys.
     */
    static final Options DEFAULT = new Options(31, 104, 54, 56);

    /**
     * Stored values still pass through the constructor clamps, so a stored size of 200 comes back
     * as 135.
     */
    static Options read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Options(
                preferences.getInt("effects", DEFAULT.flags),
                preferences.getInt("size", DEFAULT.size),
                preferences.getInt("prism", DEFAULT.prism),
                preferences.getInt("spring", DEFAULT.spring)
        );
    }

    /**
     * apply() writes in the background; the live plane is updated right away, which also cancels
     * any running animation through resetMotion.
     */
    static void save(Context context, Options options) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt("effects", options.flags)
                .putInt("size", options.size)
                .putInt("prism", options.prism)
                .putInt("spring", options.spring)
                .apply();
        // The lookup uses the passed Context object as the key, so only a call made with the
        // plane's own context reaches the live plane.
        WeakReference<Plane> reference = PLANES.get(context);
        Plane plane = reference == null ? null : reference.get();
        if (plane != null) plane.applyOptions(options);
    }

    /**
     * Implemented by a content child that draws underneath the dock. underlapsDock decides whether
     * the plane treats it as the backdrop, canSampleBackdrop gates the glass optics, a change in
     * backdropRevision forces a recapture, and chromeInsets receives the computed top inset, dock
     * lift, side insets and whether the bars were made transparent.
     */
    interface Backdrop {
        boolean underlapsDock();
        boolean canSampleBackdrop();
        long backdropRevision();
        void chromeInsets(int topSafe, int bottomSafe, Insets ignoredBars, boolean showDockBars);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int dp(Context context, int value) {
        return NativeFeaturePalette.dp(context, value);
    }

    /**
     * Replaces the alpha byte; value is expected in 0..255, so alpha(0xff123456, 0x80) gives
     * 0x80123456.
     */
    private static int alpha(int color, int value) {
        return (color & 0x00ffffff) | (value << 24);
    }

    private static int mix(int first, int second, double fraction) {
        return NativeFeaturePalette.mix(first, second, fraction);
    }

    private static GradientDrawable shape(Context context, int color, int radius, int stroke) {
        return NativeFeaturePalette.shape(context, color, radius, stroke);
    }

    /**
     * Acts only when the bar has exactly five children, its parent is a FrameLayout and no plane
     * is bound to this bar yet. The plane is registered before attach so find() works during the
     * first layout.
     */
    static void mount(LinearLayout lightweightBar, FrameLayout content) {
        if (lightweightBar == null || content == null || lightweightBar.getChildCount() != 5) return;
        if (!(lightweightBar.getParent() instanceof FrameLayout) || find(lightweightBar) != null) return;
        Plane plane = new Plane(lightweightBar, content, false);
        PLANES.put(lightweightBar.getContext(), new WeakReference<>(plane));
        attach(plane);
    }

    private static void attach(Plane plane) {
        LinearLayout bar = plane.bar;
        FrameLayout root = (FrameLayout) bar.getParent();
        // The plane draws the dock background, so the bar's own drawable is removed.
        bar.setBackground(null);
        // The outline is cleared so the bar casts no shadow of its own. Its 3dp elevation, above
        // the plane's 2dp, keeps the bar and its buttons drawn over the plane.
        bar.setOutlineProvider(null);
        bar.setElevation(dp(bar.getContext(), 3));
        bar.setPadding(0, 0, 0, 0);
        // The bar is kept out of the accessibility tree; each DockButton carries the semantics.
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Inserting at the bar's index places the plane just before the bar in drawing order; the
        // 1px height only lasts until layoutDock sets the real geometry on the next line.
        root.addView(plane, root.indexOfChild(bar), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
        plane.layoutDock();
    }

    /**
     * Returns the plane only when the one registered for this context is bound to this exact bar,
     * so every static hook is a no-op for an unmanaged or stale bar.
     */
    private static Plane find(LinearLayout bar) {
        if (bar == null) return null;
        WeakReference<Plane> reference = PLANES.get(bar.getContext());
        Plane plane = reference == null ? null : reference.get();
        return plane == null || plane.bar != bar ? null : plane;
    }

    /**
     * A negative inset is clamped to 0. The bar's bottom margin becomes safeBottom + 7dp, and the
     * scroll tail is rebound because it depends on that margin.
     */
    static void safeInsets(LinearLayout bar, int bottomSafe) {
        Plane plane = find(bar);
        if (plane == null) return;
        plane.safeBottom = Math.max(0, bottomSafe);
        plane.layoutDock();
        plane.bindScroll();
    }

    /**
     * The caller proposes a bottom margin; the plane records it as reserved and returns 0 when it
     * pads a ScrollView instead or a backdrop shows under a visible bar. For example, expected 200
     * with a ScrollView found returns 0, and the list gets extra bottom padding.
     */
    static int contentMargin(LinearLayout bar, FrameLayout content, int expected) {
        Plane plane = find(bar);
        if (plane == null || plane.content != content) return expected;
        plane.reserved = expected;
        plane.bindContent();
        return plane.margin();
    }

    /**
     * Returns 0 when a backdrop underlaps the dock so the backdrop can draw beneath the status
     * bar; otherwise topSafe is returned unchanged.
     */
    static int topInset(LinearLayout bar, FrameLayout content, int topSafe) {
        Plane plane = find(bar);
        if (plane == null || plane.content != content) return topSafe;
        plane.topSafe = topSafe;
        return plane.visibleBackdrop() == null ? topSafe : 0;
    }

    /**
     * Re-applies the transparent bars while a backdrop is visible; true tells the caller the bars
     * are already handled.
     */
    static boolean keepBackdropBars(LinearLayout bar) {
        Plane plane = find(bar);
        if (plane == null || plane.bars == null || plane.visibleBackdrop() == null) return false;
        plane.bars.show();
        return true;
    }

    /**
     * Re-syncs theme and selection, then, only for a visible bar without a backdrop, sets the
     * status bar icon appearance from the app background.
     */
    static void dock(LinearLayout bar) {
        Plane plane = find(bar);
        if (plane == null) return;
        if (bar.getBackground() != null) bar.setBackground(null);
        plane.updateTheme();
        plane.select();
        plane.invalidate();
        if (!bar.isShown() || plane.visibleBackdrop() != null) return;
        WindowInsetsController controller = bar.getWindowInsetsController();
        if (controller != null) {
            // When the background prefers dark ink the light-status-bar bit is set, which gives
            // dark icons; the controller is written only when the current bit differs.
            int wanted = NativeFeaturePalette.prefersDarkInk(NativeFeaturePalette.appBackground())
                    ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0;
            if ((controller.getSystemBarsAppearance()
                    & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != wanted) {
                controller.setSystemBarsAppearance(wanted,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    /**
     * Bars without a plane fall back to NativeLiquidGlass's own item styling.
     */
    static void navItem(View item, ImageView icon, TextView label, boolean selected) {
        if (!(item instanceof LinearLayout) || !(item.getParent() instanceof LinearLayout)
                || icon == null || label == null) return;
        LinearLayout bar = (LinearLayout) item.getParent();
        Plane plane = find(bar);
        if (plane == null) {
            NativeLiquidGlass.navItem(item, icon, label, selected);
            return;
        }
        bindItem(plane, (LinearLayout) item, icon, label, selected);
    }

    /**
     * The first bind for a slot rebuilds the row: the icon and label are moved into a new
     * FrameLayout slot on top of a full-size DockButton, and the row itself stops taking focus and
     * clicks so input goes to the button. Later binds only restyle.
     */
    private static void bindItem(Plane plane, LinearLayout item, ImageView icon,
                                 TextView label, boolean selected) {
        int index = plane.bar.indexOfChild(item);
        // indexOfChild returns -1 when the item is not in this plane's bar; that case and any
        // index past 4 are ignored.
        if (index < 0 || index >= 5) return;
        DockButton button = plane.buttons[index];
        if (button == null) {
            Context context = item.getContext();
            FrameLayout slot = new FrameLayout(context);
            item.removeView(icon);
            item.removeView(label);
            item.setBackground(null);
            item.setPadding(0, 0, 0, 0);
            item.setFocusable(false);
            item.setClickable(false);
            item.setLongClickable(false);
            item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(slot, 0, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            button = new DockButton(context, plane, item, index);
            slot.addView(button, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            slot.addView(icon, new FrameLayout.LayoutParams(dp(context, 25), dp(context, 25), Gravity.CENTER));
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            slot.addView(label, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            plane.buttons[index] = button;
        }

        // Text and theme are re-read on every bind, not only when a button is
        // first created.
        plane.updateTheme();
        String text = label.getText().toString();
        item.setAlpha(1f); /* never fade the semantic slot */
        // The selected pill is drawn by the plane, not by the row's background.
        if (item.getBackground() != null) item.setBackground(null);
        item.setSelected(selected);
        button.setSelected(selected);
        button.setEnabled(item.isEnabled());
        // A null description counts as "", and the description and tooltip are written only when
        // the text changed.
        if (!text.contentEquals(button.getContentDescription() == null ? "" : button.getContentDescription())) {
            button.setContentDescription(text);
            button.setTooltipText(text);
        }
        // The label view stays hidden; the button draws the text, and only for the selected tab,
        // while the icon rises 8dp to make room for it.
        label.setVisibility(View.GONE);
        button.setText(selected ? text : "");
        icon.setTranslationY(selected ? -dp(item.getContext(), 8) : 0f);
        button.glyph = icon;
        // mark selects the icon hue and glyph in NativeFeatureIcons: -20 for a first slot whose
        // text matches the fixed string, otherwise -15 - index, so index 2 gives -17.
        button.mark = index == 0 && "\u8fd4\u56de".equals(text) ? -20 : -15 - index;
        button.styleIcon(plane);
        button.style(plane);
    }

    /**
     * A view sized head px taller than the bar and shadow px lower than it, so the droplet can
     * rise above the shell and the shadow can spill below. It observes layout, scroll and pre-draw
     * events on the view tree.
     */
    private static final class Plane extends View implements
            ViewTreeObserver.OnGlobalLayoutListener,
            ViewTreeObserver.OnScrollChangedListener,
            ViewTreeObserver.OnPreDrawListener {
        final LinearLayout bar;
        final FrameLayout content;
        /**
         * Space above the shell; onDraw offsets every shell coordinate by head.
         */
        final int head;
        final int shadow;
        /**
         * True only for Preview planes, which skip backdrop detection, top padding and window-bar
         * handling.
         */
        final boolean embedded;
        final DockButton[] buttons = new DockButton[5];
        final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF shell = new RectF();
        final RectF pill = new RectF();
        final RectF lens = new RectF();
        final RectF textPad = new RectF();
        final Path shellClip = new Path();
        final Path opticalClip = new Path();
        Optics optics;
        /**
         * -1 makes the first pre-draw that sees a backdrop force a capture.
         */
        long renderedRevision = -1;
        /**
         * Set whenever the content may have changed; onDraw records a new snapshot of the content
         * while it is true.
         */
        boolean captureDirty = true;
        Options options;
        Backdrop backdrop;
        BackdropBars bars;
        ScrollView scroll;
        ValueAnimator slides;
        ValueAnimator pop;
        RadialGradient glyphBacking;
        NativeFeaturePalette palette;
        /**
         * selected is the index of the selected child or -1. position is the animated tab
         * position, and -1 there makes the first selection jump instead of slide.
         */
        int selected = -1;
        int pressed = -1;
        float position = -1f;
        /**
         * Pill width multiplier; it peaks at 1.15 in the middle of a slide.
         */
        float speedStretch = 1f;
        /**
         * Finger position inside the pressed button, mapped to -1..1 on each axis.
         */
        float fingerX;
        float fingerY;
        /**
         * Droplet inflation, from 0 at rest to 1 when fully pressed.
         */
        float growth;
        boolean observing;
        boolean light;
        boolean artStyle;
        /**
         * Last palette values; updateTheme compares them to skip rebuilding colours when nothing
         * changed.
         */
        int cachedSurface;
        int cachedText;
        int cachedAccent;
        int cachedSelected;
        /**
         * base is the readable surface colour, worst is the surface used as the contrast reference
         * for text ink, wash is the shell fill alpha, and iconSurface is the contrast reference
         * for icon colours.
         */
        int base;
        int worst;
        int wash;
        int iconSurface;
        /**
         * The tracked ScrollView's original clip and bottom padding, plus the extra padding
         * applied to it; restoreScroll puts the originals back.
         */
        boolean oldClip;
        boolean opticsFailed;
        int oldPad;
        int appliedTail;
        /**
         * Bottom margin the host asked for. Embedded planes start at 1 so bindScroll's reserved >
         * 0 test can pass without any contentMargin call.
         */
        int reserved;
        int topSafe;
        int safeBottom;

        Plane(LinearLayout bar, FrameLayout content, boolean embedded) {
            super(bar.getContext());
            this.bar = bar;
            this.content = content;
            this.embedded = embedded;
            reserved = embedded ? 1 : 0;
            head = dp(getContext(), 26);
            shadow = dp(getContext(), 6);
            // Options come from preferences here; Preview overrides them right after with
            // applyOptions.
            options = read(getContext());
            updateTheme();
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setFocusable(false);
            setClickable(false);
            setElevation(dp(getContext(), 2));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalLayoutListener(this);
            getViewTreeObserver().addOnScrollChangedListener(this);
            getViewTreeObserver().addOnPreDrawListener(this);
            observing = true;
        }

        @Override
        protected void onDetachedFromWindow() {
            // A ViewTreeObserver that is no longer alive throws on removal, hence the isAlive
            // check.
            if (observing && getViewTreeObserver().isAlive()) {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getViewTreeObserver().removeOnScrollChangedListener(this);
                getViewTreeObserver().removeOnPreDrawListener(this);
            }
            observing = false;
            // Detaching hands the window bars and the scroll padding back, stops the animations
            // and frees the render node.
            restoreBars();
            restoreScroll();
            resetMotion();
            releaseOptics();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // The next visible draw creates a new Optics when the conditions hold.
            if (visibility != VISIBLE) {
                resetMotion();
                releaseOptics();
            }
        }

        @Override
        public void onGlobalLayout() {
            layoutDock();
            bindContent();
            FrameLayout.LayoutParams host = (FrameLayout.LayoutParams) content.getLayoutParams();
            int requested = margin();
            if (host.bottomMargin != requested) {
                host.bottomMargin = requested;
                content.setLayoutParams(host);
            }
            boolean shown = bar.isShown();
            // The plane follows the bar's visibility; INVISIBLE keeps its layout slot.
            setVisibility(shown ? VISIBLE : View.INVISIBLE);
            if (!shown) {
                resetMotion();
                releaseOptics();
            }
            captureDirty = true;
            if (shown) invalidate();
        }

        @Override
        public void onScrollChanged() {
            // Scrolling triggers a recapture only for a padded ScrollView and only when a sampling
            // effect is on; postInvalidateOnAnimation waits for the next frame.
            if (scroll == null || !isShown()) return;
            if (!options.on(FROST) && !options.on(REFRACT)) return;
            captureDirty = true;
            postInvalidateOnAnimation();
        }

        @Override
        public boolean onPreDraw() {
            if (backdrop == null || !isShown()) return true;
            if (!options.on(FROST) && !options.on(REFRACT)) return true;
            long revision = backdrop.backdropRevision();
            if (renderedRevision != revision) {
                renderedRevision = revision;
                captureDirty = true;
                invalidate();
            }
            if (optics != null && !backdrop.canSampleBackdrop()) {
                releaseOptics();
                invalidate();
            }
            return true;
        }

        /**
         * Only the topmost VISIBLE child of content counts. If it is not an underlapping Backdrop
         * the result is null, even when a lower child is one: with children [backdrop, visible
         * plain view] this returns null.
         */
        Backdrop visibleBackdrop() {
            if (embedded || !content.isShown()) return null;
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                View child = content.getChildAt(i);
                if (child.getVisibility() != VISIBLE) continue;
                return child instanceof Backdrop && ((Backdrop) child).underlapsDock()
                        ? (Backdrop) child : null;
            }
            return null;
        }

        int margin() {
            // && binds tighter than ||, so the result is 0 when a ScrollView is tracked, or when a
            // backdrop exists under a visible bar; otherwise it is reserved.
            return scroll != null || backdrop != null && bar.isShown() ? 0 : reserved;
        }

        void bindContent() {
            Backdrop owner = visibleBackdrop();
            // A new backdrop or none resets the revision, hands back the bars when none is left,
            // drops the optics, and re-themes because artStyle depends on the backdrop.
            if (owner != backdrop) {
                backdrop = owner;
                renderedRevision = -1;
                if (backdrop == null) restoreBars();
                releaseOptics();
                updateTheme();
                captureDirty = true;
            }
            bindScroll();
            if (embedded) return;
            // Content gets the top safe inset as padding only without a backdrop, and not while
            // MainActivity reports an expanded native call for this content.
            int targetTop = backdrop == null ? topSafe : 0;
            if (targetTop != 0 && content.getContext() instanceof MainActivity
                    && ((MainActivity) content.getContext()).hasExpandedNativeCall(content)) {
                targetTop = 0;
            }
            if (content.getPaddingTop() != targetTop) {
                content.setPaddingRelative(content.getPaddingStart(), targetTop,
                        content.getPaddingEnd(), content.getPaddingBottom());
            }
            if (backdrop != null) {
                // The bars are taken over once per backdrop, only for an attached Activity window
                // with an insets controller and when NativeRealtimeCall does not require the
                // system bars. The snapshot in BackdropBars is taken before show().
                if (bars == null && getContext() instanceof Activity && isAttachedToWindow()
                        && !NativeRealtimeCall.keepSystemBars(getContext())) {
                    Window window = ((Activity) getContext()).getWindow();
                    if (window.getInsetsController() != null) {
                        bars = new BackdropBars(window);
                        bars.show();
                    }
                }
                FrameLayout.LayoutParams dockParams = (FrameLayout.LayoutParams) bar.getLayoutParams();
                // For a visible bar, the lift is its height plus its bottom margin plus 2dp, for
                // example 60 + 31 + 2 = 93dp with a 24dp safe inset. A hidden bar lifts by
                // safeBottom only when no margin is reserved.
                int dockLift = bar.isShown()
                        ? dockParams.height + dockParams.bottomMargin + dp(getContext(), 2)
                        : reserved == 0 ? safeBottom : 0;
                WindowInsets root = bar.getRootWindowInsets();
                Insets navigationBars = root != null
                        ? root.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()
                        | WindowInsets.Type.displayCutout()) : Insets.NONE;
                // The larger of the stored top inset and the status-bar or cutout inset; ignoring
                // visibility keeps hidden bars counted.
                int currentTopSafe = root != null
                        ? Math.max(topSafe, root.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.displayCutout()).top)
                        : topSafe;
                backdrop.chromeInsets(currentTopSafe, dockLift, navigationBars, bars != null);
            }
        }

        void restoreBars() {
            if (bars == null) return;
            bars.restore();
            bars = null;
        }

        void layoutDock() {
            Context context = getContext();
            FrameLayout.LayoutParams barParams = (FrameLayout.LayoutParams) bar.getLayoutParams();
            FrameLayout.LayoutParams planeParams = (FrameLayout.LayoutParams) getLayoutParams();
            Insets cutout = !embedded
                    && bar.getRootWindowInsets() != null
                    ? bar.getRootWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.navigationBars())
                    : Insets.NONE;
            int available = ((View) bar.getParent()).getWidth();
            int maxGap = dp(context, 15);
            int unit = dp(context, 48);
            // Half the width left over after five 48dp units and the side insets, limited to
            // 0..15dp. At density 3 with 1080px: (1080 - 720) / 2 = 180px, capped to 45px. At
            // 700px: (700 - 720) / 2 = -10, giving 0.
            int gap = available > 0
                    ? clamp((available - cutout.left - cutout.right - unit * 5) / 2, 0, maxGap)
                    : maxGap;
            // Larger font scales get a taller dock so labels are not clipped.
            float labelScale = Math.min(20f, Math.max(0f, (getResources()
                    .getConfiguration().fontScale - 1f) * 14f));
            // A font scale of 1.3 adds (0.3 * 14) = 4.2, cut to 4, so the content height is 64dp.
            // The addition stops at 20dp, reached near scale 2.43.
            int contentHeight = dp(context, 60 + (int) labelScale);
            int desired = safeBottom + dp(context, 7);
            setGeometry(bar, barParams, contentHeight, desired, gap + cutout.left, gap + cutout.right);
            // The plane's bottom sits shadow px below the bar and its top head px above it. Left
            // and right margins equal the bar's, so bar-local x values also hold in plane
            // coordinates.
            setGeometry(this, planeParams, contentHeight + head + shadow,
                    desired - shadow, cutout.left + gap, gap + cutout.right);
            // Every slot is forced to the full dock height so the buttons fill it.
            for (int i = 0; i < bar.getChildCount(); i++) {
                View child = bar.getChildAt(i);
                LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                if (childParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    child.setLayoutParams(childParams);
                }
            }
        }

        private static void setGeometry(View view, FrameLayout.LayoutParams params,
                                        int height, int bottomMargin, int leftMargin, int rightMargin) {
            // Layout params are reassigned only on change, which keeps onGlobalLayout from
            // triggering a new layout every pass.
            if (params.height == height && params.bottomMargin == bottomMargin
                    && params.leftMargin == leftMargin && params.rightMargin == rightMargin) {
                return;
            }
            params.height = height;
            params.bottomMargin = bottomMargin;
            params.leftMargin = leftMargin;
            params.rightMargin = rightMargin;
            view.setLayoutParams(params);
        }

        void bindScroll() {
            // A ScrollView is tracked only with no backdrop, a reserved margin, a visible bar and
            // visible content. On a change the previous one is restored before the new one's
            // original padding and clip are saved.
            ScrollView next = backdrop == null && reserved > 0 && bar.isShown()
                    && content.getVisibility() == VISIBLE
                    ? tailScroll(content, 0) : null;
            if (next != scroll) {
                restoreScroll();
                scroll = next;
                if (scroll != null) {
                    oldPad = scroll.getPaddingBottom();
                    oldClip = scroll.getClipToPadding();
                }
                captureDirty = true;
            }
            if (scroll == null) return;
            FrameLayout.LayoutParams host = (FrameLayout.LayoutParams) bar.getLayoutParams();
            /*
             * The list may scroll beneath the translucent shell, but its final
             * item must be able to scroll clear of the dock.
             */
            int nextAppliedTail = host.height + host.bottomMargin + dp(getContext(), 4);
            // The padding is always oldPad plus the tail, never added on top of a previous tail,
            // and it is written only when the tail changes.
            if (nextAppliedTail != appliedTail) {
                appliedTail = nextAppliedTail;
                setTail(oldPad + nextAppliedTail);
                scroll.setClipToPadding(false);
            }
        }

        private void setTail(int bottom) {
            scroll.setPaddingRelative(scroll.getPaddingStart(), scroll.getPaddingTop(),
                    scroll.getPaddingEnd(), bottom);
        }

        private static ScrollView tailScroll(View view, int depth) {
            // Follows only the topmost visible child at each level, down to depth 6 below content,
            // and returns the first ScrollView on that path; an invisible view or a non-group leaf
            // gives null.
            if (depth > 6 || view.getVisibility() != VISIBLE) return null;
            if (view instanceof ScrollView) return (ScrollView) view;
            if (!(view instanceof ViewGroup)) return null;
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != VISIBLE) continue;
                return tailScroll(child, depth + 1);
            }
            return null;
        }

        private void restoreScroll() {
            if (scroll != null) {
                setTail(oldPad);
                scroll.setClipToPadding(oldClip);
            }
            scroll = null;
            // Clearing appliedTail makes the next bind apply the padding again.
            appliedTail = 0;
        }

        void updateTheme() {
            NativeFeaturePalette next = new NativeFeaturePalette();
            boolean art = backdrop != null;
            // Colours are rebuilt only when the palette or the backdrop style changed.
            if (palette != null && artStyle == art
                    && next.surface == cachedSurface && next.text == cachedText
                    && next.accent == cachedAccent && next.selected == cachedSelected) return;
            palette = next;
            artStyle = art;
            cachedSurface = palette.surface;
            cachedText = palette.text;
            cachedAccent = palette.accent;
            cachedSelected = palette.selected;
            light = NativeFeaturePalette.prefersDarkInk(palette.surface);
            base = NativeFeaturePalette.readableSurface(palette.surface, light,
                    light ? .91 : .015);
            // Backdrops get a lighter wash than ordinary themes.
            wash = light ? art ? 65 : 150 : art ? 60 : 145;
            // wash doubles as the mix fraction here; 150 gives about 0.588.
            int filled = mix(light ? 0xff000000 : 0xffffffff, base, wash / 255.0);
            int material = mix(filled, light ? 0xff000000 : 0xffffffff, .18);
            iconSurface = mix(material, base, art ? .70 : .37);
            worst = mix(mix(material, mix(base, palette.accent, .08), art ? .80 : .61),
                    light ? 0xff000000 : 0xffffffff, .02);
            float radius = dp(getContext(), 17);
            // The gradient is centred at the origin; onDraw translates it to each icon centre. The
            // inner alphas are 201/178 on a backdrop and 103/98 otherwise, fading to 0 at the
            // edge.
            glyphBacking = new RadialGradient(0, 0, radius, new int[]{
                    alpha(base, art ? 201 : 103), alpha(base, art ? 178 : 98), alpha(base, 0)
            }, new float[]{0f, .76f, 1f}, Shader.TileMode.CLAMP);
            // Existing buttons are restyled because their colours derive from base and worst.
            for (DockButton button : buttons) if (button != null) {
                button.style(this);
                button.styleIcon(this);
            }
            captureDirty = true;
        }

        int ink(int preferred, double ratio) {
            // Adjusts preferred until it reaches the given contrast ratio against worst.
            return NativeFeaturePalette.visible(preferred, worst, ratio);
        }

        void select() {
            int target = -1;
            // Reads the selection from the children's isSelected flags, which bindItem sets; all
            // five children are expected to exist.
            for (int i = 0; i < 5; i++) if (bar.getChildAt(i).isSelected()) {
                target = i;
                break;
            }
            if (target == selected) return;
            float start = position;
            selected = target;
            if (slides != null) slides.cancel();
            // The pill jumps without animation on the first selection, when nothing is selected,
            // with SPRING off or when motion is off.
            if (start < 0f || target < 0 || !options.on(SPRING) || !animates()) {
                position = target;
                speedStretch = 1f;
                invalidate();
                return;
            }
            float end = target;
            float spring = options.spring / 100f;
            slides = ValueAnimator.ofFloat(0f, 1f);
            // The animator runs linearly from 0 to 1 and the update listener applies ease(). It
            // lasts 235 + 2 * spring ms, so spring 56 gives 347ms.
            slides.setDuration(235 + options.spring * 2L);
            slides.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float value) {
                    return value;
                }
            });
            slides.addUpdateListener(animation -> {
                float progress = (float) animation.getAnimatedValue();
                // Damped spring toward the new tab; the pill widens mid-slide.
                position = start + (end - start) * ease(progress, spring);
                // A slide from tab 1 to tab 3 moves position from 1 toward 3, overshooting
                // slightly, while the stretch peaks at 1.15 halfway.
                speedStretch = 1f + (float) Math.sin(progress * Math.PI) * .15f;
                invalidate();
            });
            slides.start();
        }

        /**
         * Damped cosine 1 - e^(-rt)cos(wt). At spring 0.56, r = 7.76 and w = 8.1, so the curve
         * starts at 0 and can overshoot 1. At t = 1 the formula gives about 1.0001, so the guard
         * makes the end exactly 1.
         */
        private static float ease(float t, float spring) {
            if (t >= 1f) return 1f;
            float response = 10f - 4f * spring;
            double oscillation = spring * 5f + 5.3;
            return 1f - (float) (Math.exp(-response * t) * Math.cos(oscillation * t));
        }

        private boolean animates() {
            return isShown() && isLaidOut()
                    && NativeLiquidGlass.motion(getContext());
        }

        /**
         * The droplet needs DROPLET on and motion allowed; the press records the index, places the
         * finger and inflates toward 1.
         */
        void press(int index, float x, float y) {
            if (!options.on(DROPLET)
                    || !animates()) return;
            pressed = index;
            drag(index, x, y);
            growTo(1f);
        }

        void drag(int index, float x, float y) {
            // Finger tracking needs SPRING on. x = 0 maps to -1, the centre to 0 and the full
            // width to 1; the divisor is at least 1 for a zero-size button.
            if (index != pressed || !options.on(SPRING)) return;
            DockButton button = buttons[index];
            fingerX = Math.max(-1f, Math.min(1f, x * 2f / Math.max(1, button.getWidth()) - 1f));
            fingerY = Math.max(-1f, Math.min(1f, y * 2f / Math.max(1, button.getHeight()) - 1f));
            invalidate();
        }

        void release(int index) {
            if (index == pressed) growTo(0f);
        }

        void growTo(float target) {
            if (pop != null) pop.cancel();
            if (!animates()) {
                pressed = -1;
                growth = 0f;
                invalidate();
                return;
            }
            float start = growth;
            pop = ValueAnimator.ofFloat(0f, 1f);
            // Growth starts from its current value, so an interrupted press continues smoothly.
            // Shrinking takes 155ms; growing takes 215 + spring ms.
            pop.setDuration(target == 0f ? 155 : 215 + options.spring);
            pop.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float value) {
                    return value;
                }
            });
            pop.addUpdateListener(animation -> {
                float t = (float) animation.getAnimatedValue();
                // Only growth with SPRING uses the spring curve; every other case eases out as
                // 1-(1-t)^2, so t = 0.5 gives 0.75.
                float eased = options.on(SPRING) && target == 1f
                        ? ease(t, options.spring / 100f)
                        : 1f - (1f - t) * (1f - t);
                growth = start + (target - start) * eased;
                // pressed is cleared only at the end of a shrink, so the droplet keeps drawing
                // while it deflates.
                if (t >= 1f && target == 0f) {
                    pressed = -1;
                    fingerX = fingerY = 0f;
                }
                invalidate();
            });
            pop.start();
        }

        void applyOptions(Options next) {
            options = next;
            resetMotion();
        }

        void resetMotion() {
            if (slides != null) {
                slides.cancel();
                slides = null;
            }
            if (pop != null) {
                pop.cancel();
                pop = null;
            }
            // position snaps to the selected tab and all press state returns to rest.
            position = selected;
            speedStretch = 1f;
            fingerX = fingerY = growth = 0f;
            pressed = -1;
            captureDirty = true;
            invalidate();
        }

        private void releaseOptics() {
            if (optics == null) return;
            optics.node.discardDisplayList();
            optics = null;
            captureDirty = true;
        }

        /**
         * Child centre in bar coordinates, which match plane coordinates because both use the same
         * side margins.
         */
        private float center(int index) {
            View child = bar.getChildAt(index);
            return child.getLeft() + child.getWidth() * .5f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draw order: shadow, sampled glass, wash with rim, droplet fill, selection pill,
            // label pad, icon backings, droplet ring.
            if (!bar.isShown() || !bar.isLaidOut() || getWidth() < 2) return;
            float width = getWidth();
            float height = bar.getHeight();
            float radius = height * .5f;
            float density = getResources().getDisplayMetrics().density;
            if (height < 4) return;
            // The 0.7px inset keeps the rim stroke inside the view; the shell starts head px down.
            shell.set(.7f, head + .7f, width - .7f, head + height - .7f);
            boolean motion = NativeLiquidGlass.motion(getContext());
            // When motion turns off mid-animation, everything snaps to rest.
            if (!motion && (pressed >= 0 || position != selected)) resetMotion();
            boolean dropletActive = options.on(DROPLET) && pressed >= 0 && growth > .015f && motion;
            if (dropletActive) {
                // With size 104 the scale runs from 0.67 to 1.04 as growth goes 0..1. The
                // half-width is at most 0.66 of the slot times that scale and at most 0.21 of the
                // plane: a 200px slot at full growth gives 137px, under the cap for a 1000px
                // plane.
                float grow = options.size / 100f * (.64f + growth * .36f);
                float lensWidth = Math.min(bar.getChildAt(pressed).getWidth() * .66f * grow,
                        width * .21f);
                float lensHeight = height * .55f * grow;
                float sourceX = center(pressed) + fingerX * density * 10f;
                // The lens centre rises from 0.49 to 0.40 of the bar height as it grows, shifted
                // by up to 10dp sideways and 3dp vertically with the finger; its top may reach
                // into the head space above the shell.
                float sourceY = head + height * (.49f - growth * .09f) + fingerY * density * 3f;
                float x = Math.max(lensWidth + density,
                        Math.min(width - lensWidth - density, sourceX));
                float y = Math.max(density, sourceY - lensHeight);
                lens.set(x - lensWidth, y, x + lensWidth, sourceY + lensHeight);
            } else lens.setEmpty();

            shellClip.reset();
            shellClip.addRoundRect(shell, radius, radius, Path.Direction.CW);
            // Both contours wind clockwise and Path's default winding fill is used, so the clip is
            // the union of shell and lens.
            opticalClip.set(shellClip);
            if (dropletActive) opticalClip.addOval(lens, Path.Direction.CW);

            brush.setShader(null);
            brush.setStyle(Paint.Style.FILL);
            brush.setColor(alpha(0xff000000, light ? 18 : 53));
            int shadowLayer = canvas.save();
            // The shadow is offset 2-3dp down and clipped outside the glass, so only its visible
            // fringe is drawn and the translucent body is not darkened.
            canvas.clipOutPath(opticalClip);
            canvas.drawRoundRect(shell.left, shell.top + density * 2f,
                    shell.right, shell.bottom + density * 3f, radius, radius, brush);
            canvas.restoreToCount(shadowLayer);

            // Frost / Refract sample the real content behind the dock. Any
            // failure disables optics for this plane.
            if (!opticsFailed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && canvas.isHardwareAccelerated()
                    && (scroll != null || backdrop != null && backdrop.canSampleBackdrop())
                    && motion
                    && (options.on(FROST) || options.on(REFRACT))) {
                try {
                    if (optics == null) optics = new Optics();
                    // Offset of the plane from content, based on their left/top positions; the
                    // recording is shifted by it so the captured pixels line up under the plane.
                    int requestedX = getLeft() - content.getLeft();
                    int requestedY = getTop() - content.getTop();
                    // A new recording is made only when marked dirty, when the geometry changed or
                    // when the node lost its display list.
                    if (captureDirty || !optics.valid(requestedX, requestedY, getWidth(), getHeight())) {
                        optics.record(content, requestedX, requestedY, getWidth(), getHeight());
                        captureDirty = false;
                    }
                    int sample = canvas.save();
                    try {
                        canvas.clipPath(opticalClip);
                        optics.draw(canvas, shell, lens, density, options);
                    } finally {
                        canvas.restoreToCount(sample);
                    }
                } catch (RuntimeException | LinkageError failure) {
                    opticsFailed = true;
                    releaseOptics();
                }
            } else if (optics != null) releaseOptics();

            // The body is a tinted wash with a thin edge.
            int rim = artStyle
                    ? alpha(mix(0xffffffff, palette.accent, .13), 116)
                    : alpha(light ? mix(base, palette.text, .42) : 0xffffffff,
                    light ? 110 : 74);
            // The wash covers the sampled image, so the glass shows through in proportion to 255 -
            // wash.
            rounded(canvas, shell, radius, alpha(base, wash), rim);

            if (dropletActive) {
                // Fill the part of the lens that lies outside the shell.
                int sourceLayer = canvas.save();
                // The part of the lens outside the shell gets the same wash as the body.
                canvas.clipOutPath(shellClip);
                brush.setShader(null);
                brush.setColor(alpha(base, wash));
                canvas.drawOval(lens, brush);
                canvas.restoreToCount(sourceLayer);

                brush.setColor(0xffffffff);
                int glassTint = light ? 0xffffffff : mix(palette.accent, 0xffffffff, .62);
                brush.setShader(new LinearGradient(lens.left, lens.top, lens.right, lens.bottom,
                        new int[]{alpha(glassTint, light ? 25 : 21), alpha(glassTint, 0),
                                alpha(base, 48)}, new float[]{0f, .55f, 1f},
                        Shader.TileMode.CLAMP));
                canvas.drawOval(lens, brush);
                brush.setShader(null);
            }

            if (selected >= 0) {
                // position is clamped to 0..4 and the pill is interpolated between neighbouring
                // tab centres: 1.25 gives c1 + (c2 - c1) * 0.25. min(4, left + 1) keeps the index
                // valid at exactly 4.
                float target = Math.max(0f, Math.min(4f, position));
                int left = (int) target;
                float x = center(left) + (center(Math.min(4, left + 1)) - center(left))
                        * (target - left);

                // The pill stretches while sliding between tabs.
                float objectWidth = bar.getChildAt(left).getWidth() * .45f * speedStretch;
                // The pill's half-width is 0.45 of a slot times the stretch, kept 4dp inside the
                // shell on every side.
                pill.set(Math.max(shell.left + 4 * density, x - objectWidth), shell.top + 4 * density,
                        Math.min(shell.right - 4 * density, x + objectWidth),
                        shell.bottom - 4 * density);
                rounded(canvas, pill, pill.height() * .5f, alpha(
                        mix(base, palette.accent, .08), artStyle ? 61 : light ? 120 : 125),
                        artStyle ? alpha(mix(0xffffffff, palette.accent, .40), 192)
                                : alpha(ink(palette.accent, 4.5), light ? 121 : 139));
            }

            if (selected >= 0 && buttons[selected] != null) {
                DockButton button = buttons[selected];
                float x = center(selected);
                // The label pad follows the measured label width but stays
                // inside its own slot.
                float half = Math.min(bar.getChildAt(selected).getWidth() * .49f,
                        Math.max(16f * density,
                                button.getPaint().measureText(button.getText().toString()) * .5f + 5f * density));
                // The button's 9dp bottom padding sets the baseline area; the pad spans from the
                // font height plus 2dp above it to 3dp below.
                float bottom = height - button.getPaddingBottom();
                float font = button.getPaint().descent() - button.getPaint().ascent();
                textPad.set(x - half, head + bottom - font - 2f * density,
                        x + half, head + bottom + 3f * density);
                rounded(canvas, textPad, Math.min(textPad.height() * .5f, 9f * density),
                        alpha(mix(base, palette.accent, .08), artStyle ? 211 : 156), 0);
            }

            if (glyphBacking != null) {
                // A soft backing behind every icon, moved up with a selected icon.
                brush.setColor(0xffffffff);
                brush.setShader(glyphBacking);
                float iconRadius = dp(getContext(), 17);
                for (int index = 0; index < buttons.length; index++) {
                    if (buttons[index] == null) continue;
                    int layer = canvas.save();
                    // The selected icon's backing rises 8dp, matching the icon translation set in
                    // bindItem.
                    canvas.translate(center(index), head + height * .5f
                            - (buttons[index].isSelected() ? dp(getContext(), 8) : 0));
                    canvas.drawCircle(0, 0, iconRadius, brush);
                    canvas.restoreToCount(layer);
                }
                brush.setShader(null);
            }

            if (dropletActive) {
                // The ring travels with the droplet through the shell.
                brush.setStyle(Paint.Style.STROKE);
                brush.setStrokeWidth(Math.max(1f, density));
                // Prism tints the ring only while the prism effect is on.
                int prism = options.on(PRISM) ? options.prism : 0;
                brush.setColor(0xffffffff);
                int contour = light ? mix(palette.accent, palette.text, .3) : mix(palette.accent, 0xffffffff, .6);
                brush.setShader(new LinearGradient(lens.left, lens.top, lens.right, lens.bottom,
                        new int[]{alpha(contour, 192), alpha(0xffb395fc, prism * 2),
                                alpha(0xff83f4d6, prism * 2), alpha(contour, 150)},
                        new float[]{0f, .31f, .67f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawOval(lens, brush);
                brush.setShader(null);
                brush.setStyle(Paint.Style.FILL);
            }
        }

        private void rounded(Canvas canvas, RectF bounds, float radius, int fill, int edge) {
            brush.setShader(null);
            brush.setColor(fill);
            brush.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(bounds, radius, radius, brush);
            // edge 0 means no stroke; the stroke is 0.58dp and at least 1px.
            if (edge != 0) {
                brush.setStyle(Paint.Style.STROKE);
                brush.setStrokeWidth(Math.max(1f, dp(getContext(), 1) * .58f));
                brush.setColor(edge);
                canvas.drawRoundRect(bounds, radius, radius, brush);
            }
            brush.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Snapshots a window's bar colours, flags, appearance and contrast setting at construction.
     * show() makes both bars transparent with light icons and shows them; restore() reapplies the
     * snapshot.
     */
    private static final class BackdropBars {
        static final int TYPES = WindowInsets.Type.statusBars()
                | WindowInsets.Type.navigationBars();
        static final int FLAGS = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        static final int MASK = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

        final Window window;
        final int statusColor;
        final int navColor;
        final int flags;
        final int appearance;
        final boolean statusContrast;

        BackdropBars(Window window) {
            this.window = window;
            statusColor = window.getStatusBarColor();
            navColor = window.getNavigationBarColor();
            flags = window.getAttributes().flags;
            appearance = window.getInsetsController().getSystemBarsAppearance();
            statusContrast = window.isStatusBarContrastEnforced();
        }

        void show() {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            // Sets FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clears both translucent flags, since
            // FLAGS is the mask.
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, FLAGS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.setStatusBarContrastEnforced(false);
            // Clearing both light-appearance bits gives light bar icons over the backdrop.
            controller.setSystemBarsAppearance(0, MASK);
            controller.show(TYPES);
        }

        void restore() {
            // Only the bits in FLAGS are restored from the snapshot; other window flags stay as
            // they are.
            window.setFlags(flags, FLAGS);
            window.setStatusBarColor(statusColor);
            window.setNavigationBarColor(navColor);
            window.setStatusBarContrastEnforced(statusContrast);
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            controller.setSystemBarsAppearance(appearance, MASK);
            // After restoring, both bars are hidden unless NativeRealtimeCall asks to keep them.
            if (!NativeRealtimeCall.keepSystemBars(window.getContext())) {
                controller.hide(TYPES);
            }
        }
    }

    /**
     * Focusable button that covers a slot, shows the label only when selected, forwards clicks to
     * the slot, and reports touches to the Plane for the droplet.
     */
    private static final class DockButton extends Button {
        final Plane plane;
        final View slot;
        final int index;
        ImageView glyph;
        int mark;
        int styleKey;
        /**
         * Id of the pointer being tracked, or -1 when none.
         */
        int pointer = -1;

        DockButton(Context context, Plane plane, View slot, int index) {
            super(context);
            this.plane = plane;
            this.slot = slot;
            this.index = index;
            setAllCaps(false);
            setTransformationMethod(null);
            // TextView and View keep separate minimum sizes, so both are set to 48dp.
            setMinWidth(dp(context, 48));
            setMinHeight(dp(context, 48));
            setMinimumWidth(dp(context, 48));
            setMinimumHeight(dp(context, 48));
            setStateListAnimator(null);
            setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            setIncludeFontPadding(false);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            setFocusable(true);
            setSoundEffectsEnabled(false);
            setOnClickListener(v -> {
                // A disabled slot swallows the click; otherwise the slot's own click handler runs,
                // so the app's navigation handling is unchanged.
                if (!slot.isEnabled()) return;
                /* Forward to the original slot's click handler. */
                slot.performClick();
            });
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            // The slot's description and state, when present, replace the text-derived values from
            // super.
            super.onInitializeAccessibilityNodeInfo(info);
            CharSequence label = slot.getContentDescription();
            if (!TextUtils.isEmpty(label)) info.setContentDescription(label);
            CharSequence state = slot.getStateDescription();
            if (!TextUtils.isEmpty(state)) info.setStateDescription(state);
        }

        void styleIcon(Plane plane) {
            if (glyph == null) return;
            // The base hue comes from mark and is then adjusted to a 3.65 contrast ratio against
            // iconSurface.
            int icon = NativeFeatureIcons.hue(mark);
            // Keep the icon colour visible against the icon backing.
            icon = NativeFeaturePalette.visible(icon, plane.iconSurface, 3.65);
            NativeFeatureIcons.applyNav(glyph, mark, icon, plane.light);
        }

        void style(Plane plane) {
            // Ink reaches 5.2 contrast against worst. The background is rebuilt only when ink or
            // base changed or no background is set; focus draws a tinted ring, the ripple is
            // masked to a rounded shape, and disabled text uses alpha 150.
            int ink = plane.ink(plane.palette.text, 5.2);
            int key = ink * 31 + plane.base;
            if (styleKey == key && getBackground() != null) return;
            styleKey = key;
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_focused},
                    shape(getContext(), alpha(ink, 22), 31, ink));
            drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            setBackgroundTintList(null);
            setBackground(new RippleDrawable(
                    ColorStateList.valueOf(alpha(ink, 34)), drawable,
                    shape(getContext(), 0xffffffff, 31, 0)));
            // The 9dp bottom padding places the bottom-aligned text; onDraw reads it to position
            // the label pad.
            setPadding(dp(getContext(), 1), 0, dp(getContext(), 1), dp(getContext(), 9));
            setTextColor(new ColorStateList(new int[][]{
                    new int[]{-android.R.attr.state_enabled}, new int[]{}
            }, new int[]{alpha(ink, 150), ink}));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the first pointer is tracked, and every event still goes to super so clicks and
            // the ripple behave normally.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && isEnabled()) {
                pointer = event.getPointerId(0);
                plane.press(index, event.getX(), event.getY());
            } else if (action == MotionEvent.ACTION_MOVE && pointer != -1) {
                int movingPointer = event.findPointerIndex(pointer);
                // If the tracked pointer is no longer in this event, only super handles it.
                if (movingPointer < 0) return super.onTouchEvent(event);
                float x = event.getX(movingPointer);
                float y = event.getY(movingPointer);
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                /* Cancel only after leaving ordinary tap tolerance, never on jitter. */
                if (x < -slop || x > getWidth() + slop
                        || y < -slop || y > getHeight() + slop) {
                    pointer = -1;
                    plane.release(index);
                } else plane.drag(index, x, y);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_UP
                    && event.getPointerId(event.getActionIndex()) == pointer) {
                pointer = -1;
                plane.release(index);
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Records the content under the plane into a RenderNode, then draws that node through a
     * RuntimeShader effect that bends, blurs and splits the colours of the captured image.
     */
    private static final class Optics {
        final RenderNode node = new RenderNode("XinglingDockBackdrop");
        /**
         * Samples are pulled inward near the capsule's rim (last 9dp, up to 4dp shift) and through
         * the lens ellipse, whose strength fades between 0.58 and 1.02 of its radius. Frost blends
         * five taps weighted 0.64 + 4 * 0.09 = 1.0. Prism offsets red and blue on the lens edge. A
         * lens half-width under 2 disables lens and edge.
         */
        final RuntimeShader shader = new RuntimeShader(String.join("\n",
                "uniform shader scene;",
                "uniform float4 shell;",
                "uniform float4 drop;", // centre, half width, half height
                "uniform float scale;",
                "uniform float frosting;",
                "uniform float refraction;",
                "uniform float prism;",
                "half4 main(float2 p) {",
                "  float2 center = (shell.xy + shell.zw) * 0.5;",
                "  float2 ext = (shell.zw - shell.xy) * 0.5;",
                "  float r = ext.y;",
                "  float2 local = p - center;",
                "  float2 n = local - float2(clamp(local.x, -ext.x + r, ext.x - r), 0.0);",
                "  float dist = length(n);",
                "  float rim = smoothstep(r - 9.0*scale, r, dist);",
                "  float2 vec = n / max(1.0, dist);",
                "  float2 uv = p - vec * rim * refraction * 4.0*scale;",
                "  float2 d = p - drop.xy;",
                "  float ell = length(d / max(drop.zw, float2(1.0)));",
                "  float lens = step(2.0, drop.z) * (1.0 - smoothstep(0.58, 1.02, ell));",
                "  uv -= d * lens * refraction * 0.29;",
                "  half4 outColor = scene.eval(uv);",
                "  if (frosting > 0.0) {",
                "    float s = 1.05*scale;",
                "    outColor = outColor * 0.64 + (scene.eval(uv+float2(s,0)) + scene.eval(uv-float2(s,0))",
                "               +scene.eval(uv+float2(0,s)) + scene.eval(uv-float2(0,s))) * 0.09;",
                "  }",
                "  float edge = step(2.0, drop.z) * smoothstep(0.66, 0.96, ell) * (1.0-smoothstep(0.99,1.06,ell));",
                "  if (prism > 0.0 && edge > 0.0) {",
                "    float2 shift = d / max(1.0, length(d)) * edge * prism * 2.4*scale;",
                "    outColor.r = scene.eval(uv + shift).r; outColor.b = scene.eval(uv - shift).b;",
                "  }",
                "  return outColor;",
                "}"));
        /**
         * Geometry of the last recording; valid() compares it with the requested geometry.
         */
        int x;
        int y;
        int width;
        int height;

        boolean valid(int actualX, int actualY, int actualWidth, int actualHeight) {
            return x == actualX && y == actualY && width == actualWidth
                    && height == actualHeight && node.hasDisplayList();
        }

        void record(FrameLayout host, int actualX, int actualY, int actualWidth, int actualHeight) {
            x = actualX;
            y = actualY;
            width = actualWidth;
            height = actualHeight;
            node.setPosition(0, 0, width, height);
            // Content is drawn shifted by -x, -y so the plane's region lands at the node's origin;
            // endRecording runs in finally so a failing draw does not leave the node open.
            RecordingCanvas capture = node.beginRecording(width, height);
            try {
                capture.clipRect(0, 0, width, height);
                capture.translate(-x, -y);
                host.draw(capture);
            } finally {
                node.endRecording();
            }
        }

        void draw(Canvas canvas, RectF shell, RectF drop, float density, Options options) {
            // Uniforms are in plane pixels; the effect is built anew after the uniforms are set on
            // each draw.
            shader.setFloatUniform("shell", shell.left, shell.top, shell.right, shell.bottom);
            // An empty lens gives zero half sizes, so the shader's step(2.0, drop.z) turns the
            // lens and prism edge off.
            shader.setFloatUniform("drop", drop.centerX(), drop.centerY(),
                    drop.width() * .5f, drop.height() * .5f);
            shader.setFloatUniform("scale", density);
            shader.setFloatUniform("frosting", options.on(FROST)
                    ? 1f : 0f);
            shader.setFloatUniform("refraction", options.on(REFRACT)
                    ? 1f : 0f);
            shader.setFloatUniform("prism", options.on(PRISM)
                    ? options.prism / 100f : 0f);
            node.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "scene"));
            canvas.drawRenderNode(node);
        }
    }

    /**
     * Builds a five-item sample bar at the bottom of host with an embedded plane over content, so
     * options can be shown without saving them.
     */
    static final class Preview {
        private final LinearLayout bar;
        private final ImageView[] icons = new ImageView[5];
        private final TextView[] labels = new TextView[5];
        private final Plane plane;

        Preview(FrameLayout host, FrameLayout content, Options options) {
            Context context = host.getContext();
            bar = new LinearLayout(context);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            String[] names = {"\u9996\u9875", "\u804a\u5929", "\u901a\u8baf\u5f55", "\u53d1\u73b0", "\u8bbe\u7f6e"};
            for (int i = 0; i < 5; i++) {
                LinearLayout item = new LinearLayout(context);
                icons[i] = new ImageView(context);
                labels[i] = new TextView(context);
                labels[i].setText(names[i]);
                item.addView(icons[i]);
                item.addView(labels[i]);
                item.setContentDescription("\u9884\u89c8\uff1a" + names[i]);
                // Copied to an effectively final local for the click lambda.
                int select = i;
                item.setOnClickListener(v -> select(select));
                bar.addView(item, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            host.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(context, 60), Gravity.BOTTOM));
            // The embedded plane is not put in PLANES, so find() never sees it and items are bound
            // through bindItem directly.
            plane = new Plane(bar, content, true);
            // The given options replace the ones the constructor read from preferences.
            plane.applyOptions(options);
            attach(plane);
            select(2);
        }

        void apply(Options options) {
            plane.applyOptions(options);
        }

        private void select(int selected) {
            // Every item is rebound so exactly one is marked selected; plane.select() then reads
            // those flags and moves the pill.
            for (int i = 0; i < labels.length; i++) {
                bindItem(plane, (LinearLayout) bar.getChildAt(i), icons[i], labels[i], i == selected);
            }
            plane.select();
        }
    }
}
