/*
 * Creates a round publish button and a fade strip that sits beneath it at the bottom of a frame.
 * applyGlass scores the ink, the accent, black and white by the least opacity the base-coloured
 * disc needs to keep a 4.5 contrast ratio. It then builds the disc, its state strokes, the ripple
 * and the plus icon from the winning colour. layUnder adds room below the scrolling content and
 * inserts a gradient just before the control in the frame's drawing order.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class ProfilePublishFooter {
    /**
     * publish must not be null, because the click listener calls it without a check. The icon is
     * centred unscaled at its intrinsic size of 24dp.
     */
    static ImageButton create(Context context, int base, int ink, int accent, Runnable publish) {
        ImageButton button = new ImageButton(context);
        button.setContentDescription("发布作品");
        button.setTooltipText("发布作品");
        button.setTag("creator_home_publish");
        button.setMinimumHeight(dp(context, 48));
        button.setMinimumWidth(dp(context, 48));
        button.setPadding(0, 0, 0, 0);
        button.setElevation(dp(context, 3));
        button.setFocusable(true);
        button.setClickable(true);
        button.setScaleType(ImageView.ScaleType.CENTER);
        applyGlass(button, base, ink, accent);
        button.setOnClickListener(view -> publish.run());
        return button;
    }

    static void applyGlass(ImageButton button, int base, int ink, int accent) {
        Context context = button.getContext();
        button.setBackgroundTintList(null);
        button.setImageTintList(null);
        int solidBase = opaque(base);
        int solidInk = opaque(ink);
        // minimumOpacity scores each candidate; lower is better, and 0x100 means the candidate
        // never reaches 4.5:1. The accent replaces the best whenever it scores lower, but black or
        // white do so only while the best still needs more than 0x99. For example, if the ink
        // scores 0x100 and the accent 0xa0, the accent wins; white at 0x80 then replaces it,
        // because 0xa0 is above 0x99.
        int bestInk = solidInk;
        int bestAlpha = minimumOpacity(solidBase, solidInk);
        for (int candidate : new int[] {opaque(accent), 0xff000000, 0xffffffff}) {
            int alpha = minimumOpacity(solidBase, candidate);
            if (alpha < bestAlpha && (candidate == opaque(accent) || bestAlpha > 0x99)) {
                bestInk = candidate;
                bestAlpha = alpha;
            }
        }
        int fill = alpha(solidBase, bestAlpha);
        // The rim uses the accent when the opaque accent reaches 3:1 against the base, and the
        // chosen ink otherwise, both at alpha 0x69.
        int rim = alpha(contrast(opaque(accent), solidBase) >= 3 ? opaque(accent) : bestInk, 0x69);
        // The first matching state wins: disabled gets a faint 1dp ink stroke, focused gets a
        // full-strength 2dp ink ring, and everything else gets the 1dp rim.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {-android.R.attr.state_enabled},
                circle(context, fill, alpha(bestInk, 0x37), 1));
        drawable.addState(new int[] {android.R.attr.state_focused},
                circle(context, fill, bestInk, 2));
        drawable.addState(new int[] {}, circle(context, fill, rim, 1));
        // The oval mask keeps the ripple inside the circle, and only its opaque shape matters, not
        // its white colour.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(bestInk, 0x41)),
                drawable, circle(context, 0xffffffff, 0xffffffff, 0)));
        button.setImageDrawable(new Plus(dp(context, 24), bestInk));
        // When the button is disabled the plus is dimmed to alpha 0x6e; the tint reaches Plus
        // through its setTintList.
        button.setImageTintList(new ColorStateList(new int[][] {
                {-android.R.attr.state_enabled},
                {}
        }, new int[] {alpha(bestInk, 0x6e), bestInk}));
    }

    /**
     * The bottom padding grows by height so the last content can scroll clear of the footer, which
     * means calling this twice adds height twice. The fade goes in at the control's index, before
     * it in child order, so it is drawn under the control. If control is not a child, the index is
     * -1 and the fade is appended at the end.
     */
    static void layUnder(FrameLayout parent, LinearLayout layer, View control, int base, int height) {
        layer.setPaddingRelative(layer.getPaddingStart(), layer.getPaddingTop(),
                layer.getPaddingEnd(), layer.getPaddingBottom() + height);
        View fade = new View(parent.getContext());
        // Because the fade is hidden from accessibility and is neither clickable nor focusable,
        // touches pass through to the views beneath it.
        fade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        fade.setClickable(false);
        fade.setFocusable(false);
        fade.setTag("creator_home_footer_fade");
        fade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {alpha(base, 0x00), alpha(base, 0x35)}));
        int index = parent.indexOfChild(control);
        parent.addView(fade, index, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static int opaque(int color) {
        return color | 0xff000000;
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte, so alpha is expected to be in 0 to 0xff.
     */
    private static int alpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /**
     * Returns the smallest alpha from 0x80 to 0xff at which ink keeps 4.5:1 against base laid over
     * the worst backdrop. That backdrop is black for ink darker than the base and white for
     * lighter ink, because it pulls the surface toward the ink. Ink below 4.5:1 against the opaque
     * base returns 0x100. The binary search starts with low 0x80 and high 0xff, so the first probe
     * is 0xbf; a pass moves high down to it, and a fail moves low to 0xc0.
     */
    private static int minimumOpacity(int base, int ink) {
        if (contrast(ink, base) < 4.5) return 0x100;
        boolean darkInk = Color.luminance(ink) < Color.luminance(base);
        int low = 0x80;
        int high = 0xff;
        while (low < high) {
            int alpha = (low + high) / 2;
            int surface = over(base, alpha, darkInk ? 0xff000000 : 0xffffffff);
            double first = Color.luminance(ink);
            double second = Color.luminance(surface);
            double value = darkInk
                    ? (second + 0.05) / (first + 0.05)
                    : (first + 0.05) / (second + 0.05);
            if (value >= 4.5) high = alpha;
            else low = alpha + 1;
        }
        return low;
    }

    /**
     * Divides the lighter relative luminance by the darker one, each plus 0.05, giving 1 for equal
     * colours and 21 for black against white.
     */
    private static double contrast(int first, int second) {
        double firstLight = Color.luminance(first);
        double secondLight = Color.luminance(second);
        return (Math.max(firstLight, secondLight) + 0.05)
                / (Math.min(firstLight, secondLight) + 0.05);
    }

    /**
     * Blends each channel linearly and returns an opaque colour: alpha 255 gives the foreground
     * and 0 gives the background.
     */
    private static int over(int foreground, int alpha, int background) {
        float value = alpha / 255f;
        float inverse = 1f - value;
        return Color.rgb(
                Math.round(Color.red(foreground) * value + Color.red(background) * inverse),
                Math.round(Color.green(foreground) * value + Color.green(background) * inverse),
                Math.round(Color.blue(foreground) * value + Color.blue(background) * inverse));
    }

    private static GradientDrawable circle(Context context, int fill, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fill);
        if (strokeDp > 0) drawable.setStroke(dp(context, strokeDp), stroke);
        return drawable;
    }

    /**
     * Draws a plus centred in its bounds with round caps. The stroke is size/12 wide and each arm
     * reaches 0.31 of size from the centre, so at 48 px the stroke is 4 px and each arm about 14.9
     * px.
     */
    private static final class Plus extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;
        private final int color;
        private ColorStateList tint;

        Plus(int size, int color) {
            this.size = size;
            this.color = color;
            paint.setColor(color);
            paint.setStrokeWidth(size / 12f);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            float x = getBounds().exactCenterX();
            float y = getBounds().exactCenterY();
            float radius = size * 0.31f;
            canvas.drawLine(x - radius, y, x + radius, y, paint);
            canvas.drawLine(x, y - radius, x, y + radius, paint);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * The tint is applied for the current state straight away. With no tint, or no entry for a
         * state, the constructor colour is used.
         */
        @Override public void setTintList(ColorStateList list) {
            tint = list; applyTint(getState());
        }
        /**
         * The drawable reports itself stateful only when the tint is stateful, so only then does
         * the view pass state changes in. applyTint returns true only when the colour actually
         * changed.
         */
        @Override public boolean isStateful() { return tint != null && tint.isStateful(); }
        @Override protected boolean onStateChange(int[] state) { return applyTint(state); }

        private boolean applyTint(int[] state) {
            int next = tint != null ? tint.getColorForState(state, color) : color;
            if (paint.getColor() == next) return false;
            paint.setColor(next);
            invalidateSelf();
            return true;
        }
    }
}
