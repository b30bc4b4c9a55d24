/*
 * Draws a stroked outline icon on a 24-unit grid, choosing one of two shapes, scaling it to its
 * bounds and colouring it from a `ColorStateList` that follows the drawable state. `apply` sizes
 * it to 24 dp and places it at the start of a button with 12 dp padding, keeping the button's
 * other compound drawables.
 */
package cn.ka587.xingling;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.Button;

final class WorldbookEntryIcon extends Drawable {
    private final ColorStateList ink;
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Alpha from `setAlpha` (0–255), combined with the colour's own alpha at draw time.
     */
    private int opacity = 255;

    private WorldbookEntryIcon(ColorStateList colors, boolean empty) {
        ink = colors;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.75f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Two upright rounded rectangles, a leaning four-sided shape and a baseline. The other
        // branch draws two curved halves joined along x = 12, from y = 6 to y = 20.
        if (empty) {
            path.addRoundRect(3f, 4f, 7f, 19f, 1f, 1f, Path.Direction.CW);
            path.addRoundRect(7f, 6f, 11f, 19f, 1f, 1f, Path.Direction.CW);
            path.moveTo(11.5f, 6f);
            path.lineTo(16f, 4f);
            path.lineTo(21f, 17f);
            path.lineTo(16.5f, 19f);
            path.close();
            path.moveTo(2f, 20f);
            path.lineTo(22f, 20f);
        } else {
            path.moveTo(12f, 6f);
            path.cubicTo(9.5f, 4f, 6f, 3.5f, 2.5f, 4.5f);
            path.lineTo(2.5f, 18f);
            path.cubicTo(6f, 17f, 9.5f, 17.5f, 12f, 20f);
            path.cubicTo(14.5f, 17.5f, 18f, 17f, 21.5f, 18f);
            path.lineTo(21.5f, 4.5f);
            path.cubicTo(18f, 3.5f, 14.5f, 4f, 12f, 6f);
            path.close();
            path.moveTo(12f, 6f);
            path.lineTo(12f, 20f);
        }
    }

    static void apply(Button button, boolean empty) {
        // 24 dp in pixels, e.g. 66 at density 2.75.
        int size = Math.round(24 * button.getResources().getDisplayMetrics().density);
        WorldbookEntryIcon icon = new WorldbookEntryIcon(button.getTextColors(), empty);
        icon.setBounds(0, 0, size, size);
        Drawable[] original = button.getCompoundDrawablesRelative();
        button.setCompoundDrawablePadding(Math.round(12 * button.getResources()
                .getDisplayMetrics().density));
        // The relative setter keeps the button's existing top, end and bottom drawables.
        button.setCompoundDrawablesRelative(icon, original[1], original[2], original[3]);
    }

    static Drawable drawable(ColorStateList colors, boolean empty) {
        return new WorldbookEntryIcon(colors, empty);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int color = ink.getColorForState(getState(), ink.getDefaultColor());
        paint.setColor(color);
        // Scales the colour alpha by `opacity` with rounding: colour alpha 255 and opacity 128
        // give (32640 + 127) / 255 = 128.
        paint.setAlpha((((color >>> 24) * opacity) + 127) / 255);
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Maps the 24-unit path grid onto the bounds, e.g. a scale of 2.75 for 66-pixel bounds.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
    }

    @Override public boolean isStateful() {
        return ink.isStateful();
    }

    @Override protected boolean onStateChange(int[] state) {
        invalidateSelf();
        // Always redraws so that the colour for the new state is picked up.
        return true;
    }

    @Override public void setAlpha(int alpha) {
        opacity = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override @SuppressWarnings("deprecation") public int getOpacity() {
        // Anti-aliased strokes leave most pixels transparent or partly covered.
        return PixelFormat.TRANSLUCENT;
    }
}
