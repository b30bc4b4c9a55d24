/*
 * Defines a set of line icons as vector paths on a 24 by 24 grid and renders them as Android
 * drawables in a given color and size. drawable builds a private Vector drawable, whose
 * constructor sets up a round-capped paint and has the constant's trace fill two paths once: an
 * outline path that is stroked and a fill path for solid dots. On each draw, Vector scales the
 * 24-unit grid to fit its bounds and mirrors the back arrow and end chevron in right-to-left
 * layouts. It then paints the stroke pass, followed by the fill pass when the fill path is not
 * empty.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

enum NativeDiyThemeIcon {
    PALETTE,
    LAYERS,
    BUBBLES,
    TYPE,
    WALLPAPER,
    HEADER,
    BUTTONS,
    BACK,
    CHEVRON_END,
    CHEVRON_DOWN,
    EXPAND,
    MINIMIZE,
    IMAGE_ADD,
    TRASH,
    PLUS,
    SMILE,
    MENU;

    /**
     * Each call returns a new Vector, so drawables share no paint or path state; the pixel size
     * comes from NativeDiyChatStyle.dp applied to sizeDp.
     */
    Drawable drawable(Context context, int color, int sizeDp) {
        return new Vector(this, color, NativeDiyChatStyle.dp(context, sizeDp));
    }

    /**
     * Appends geometry in 24-unit grid coordinates; only PALETTE, HEADER, SMILE and MENU add to
     * fill, so the other icons leave it empty and draw skips the fill pass, while MENU leaves the
     * outline path empty.
     */
    private void trace(Path path, Path fill) {
        switch (this) {
            case PALETTE:
                path.moveTo(12f, 3f);
                path.cubicTo(7f, 3f, 3f, 7f, 3f, 12f);
                path.cubicTo(3f, 17f, 7f, 21f, 12f, 21f);
                path.cubicTo(13.7f, 21f, 14.9f, 20f, 14.9f, 18.7f);
                path.cubicTo(14.9f, 17.8f, 14.1f, 17.1f, 14.1f, 16.3f);
                path.cubicTo(14.1f, 15.2f, 15f, 14.5f, 16.2f, 14.5f);
                path.lineTo(17.3f, 14.5f);
                path.cubicTo(19.5f, 14.5f, 21f, 12.9f, 21f, 10.7f);
                path.cubicTo(21f, 6.4f, 16.8f, 3f, 12f, 3f);
                path.close();
                // The palette outline is stroked, while its four wells go into fill so they render
                // as solid discs.
                dot(fill, 7.1f, 12f);
                dot(fill, 9.2f, 7.9f);
                dot(fill, 13.8f, 7.2f);
                dot(fill, 17.2f, 10.2f);
                break;
            case LAYERS:
                // close joins the last point (12, 12.5) back to (3, 8), so the top layer becomes a
                // closed diamond while the two lower layers stay open chevrons.
                segment(path, 3f, 8f, 12f, 3.5f, 21f, 8f, 12f, 12.5f);
                path.close();
                segment(path, 3f, 12.2f, 12f, 16.7f, 21f, 12.2f);
                segment(path, 3f, 16.4f, 12f, 20.9f, 21f, 16.4f);
                break;
            case BUBBLES:
                path.moveTo(20.5f, 11f);
                path.quadTo(20.5f, 17f, 14.5f, 17f);
                path.lineTo(8.5f, 17f);
                path.lineTo(4f, 20.5f);
                path.lineTo(4.7f, 15.2f);
                path.quadTo(3.5f, 13.5f, 3.5f, 11f);
                path.quadTo(3.5f, 5f, 9.5f, 5f);
                path.lineTo(14.5f, 5f);
                path.quadTo(20.5f, 5f, 20.5f, 11f);
                path.close();
                segment(path, 8f, 10f, 16f, 10f);
                segment(path, 8f, 13.5f, 13f, 13.5f);
                break;
            case TYPE:
                segment(path, 2.5f, 18.5f, 8f, 5.5f, 13.5f, 18.5f);
                segment(path, 4.6f, 14f, 11.4f, 14f);
                // The oval spans x 15 to 21.5, and the stroke at x 21.5 runs along its right edge
                // from top to bottom.
                path.addOval(15f, 11.5f, 21.5f, 18.5f, Path.Direction.CW);
                segment(path, 21.5f, 11.5f, 21.5f, 18.5f);
                break;
            case WALLPAPER:
                path.addRoundRect(3f, 4f, 21f, 20f, 3f, 3f, Path.Direction.CW);
                path.addCircle(9f, 9f, 1.6f, Path.Direction.CW);
                segment(path, 3.4f, 17.7f, 8.4f, 13.5f, 12f, 16.7f, 16.4f, 12f, 21f, 16.2f);
                break;
            case HEADER:
                path.addRoundRect(3f, 4.5f, 21f, 19.5f, 3f, 3f, Path.Direction.CW);
                segment(path, 3f, 10.5f, 21f, 10.5f);
                dot(fill, 7f, 7.5f);
                dot(fill, 10.3f, 7.5f);
                break;
            case BUTTONS:
                segment(path, 4f, 7f, 7.2f, 7f);
                segment(path, 12.7f, 7f, 20f, 7f);
                path.addCircle(10f, 7f, 2.55f, Path.Direction.CW);
                segment(path, 4f, 17f, 12.2f, 17f);
                segment(path, 17.7f, 17f, 20f, 17f);
                path.addCircle(15f, 17f, 2.55f, Path.Direction.CW);
                break;
            case IMAGE_ADD:
                // The frame starts at (14, 4) and ends at (20, 11), leaving the top-right corner
                // open where the plus centered at (19, 6) is drawn.
                path.moveTo(14f, 4f);
                path.lineTo(6f, 4f);
                path.quadTo(3f, 4f, 3f, 7f);
                path.lineTo(3f, 17f);
                path.quadTo(3f, 20f, 6f, 20f);
                path.lineTo(17f, 20f);
                path.quadTo(20f, 20f, 20f, 17f);
                path.lineTo(20f, 11f);
                path.addCircle(8.5f, 9f, 1.55f, Path.Direction.CW);
                segment(path, 3.4f, 17.5f, 8.7f, 13.6f, 12f, 16.4f, 15f, 13.2f, 20f, 17.2f);
                segment(path, 16f, 6f, 22f, 6f);
                segment(path, 19f, 3f, 19f, 9f);
                break;
            case TRASH:
                segment(path, 4f, 7f, 20f, 7f);
                segment(path, 9f, 7f, 9f, 4f, 15f, 4f, 15f, 7f);
                // moveTo starts the body as a separate open contour; its top edge is supplied by
                // the lid line at y 7.
                path.moveTo(6f, 7f);
                path.lineTo(7f, 18.5f);
                path.quadTo(7.3f, 20.5f, 9.3f, 20.5f);
                path.lineTo(14.7f, 20.5f);
                path.quadTo(16.7f, 20.5f, 17f, 18.5f);
                path.lineTo(18f, 7f);
                segment(path, 10f, 11f, 10.4f, 16.8f);
                segment(path, 14f, 11f, 13.6f, 16.8f);
                break;
            case PLUS:
                segment(path, 5f, 12f, 19f, 12f);
                segment(path, 12f, 5f, 12f, 19f);
                break;
            case SMILE:
                path.addCircle(12f, 12f, 8.5f, Path.Direction.CW);
                // moveTo begins a new contour, so the mouth curve is not joined to the face
                // circle.
                path.moveTo(8.2f, 13.4f);
                path.quadTo(12f, 17.7f, 15.8f, 13.4f);
                dot(fill, 9.3f, 9.2f);
                dot(fill, 14.7f, 9.2f);
                break;
            case MENU:
                dot(fill, 5.7f, 12f);
                dot(fill, 12f, 12f);
                dot(fill, 18.3f, 12f);
                break;
            case BACK:
                segment(path, 11f, 5f, 4f, 12f, 11f, 19f);
                segment(path, 4f, 12f, 20f, 12f);
                break;
            case CHEVRON_END:
                segment(path, 9f, 5.5f, 15.5f, 12f, 9f, 18.5f);
                break;
            case CHEVRON_DOWN:
                segment(path, 5.5f, 9f, 12f, 15.5f, 18.5f, 9f);
                break;
            case EXPAND:
                segment(path, 4f, 9f, 4f, 4f, 9f, 4f);
                segment(path, 15f, 4f, 20f, 4f, 20f, 9f);
                segment(path, 20f, 15f, 20f, 20f, 15f, 20f);
                segment(path, 9f, 20f, 4f, 20f, 4f, 15f);
                break;
            case MINIMIZE:
                segment(path, 3.5f, 9.5f, 9.5f, 9.5f, 9.5f, 3.5f);
                segment(path, 14.5f, 3.5f, 14.5f, 9.5f, 20.5f, 9.5f);
                segment(path, 20.5f, 14.5f, 14.5f, 14.5f, 14.5f, 20.5f);
                segment(path, 9.5f, 20.5f, 9.5f, 14.5f, 3.5f, 14.5f);
                break;
        }
    }

    /**
     * Moves to the start point, then draws a line to each following x, y pair, so points must hold
     * an even count; an odd count makes points[i + 1] overrun the array, and an empty one only
     * moves the pen. For example, segment(path, 5, 12, 19, 12) draws one line.
     */
    private static void segment(Path path, float startX, float startY, float... points) {
        path.moveTo(startX, startY);
        for (int i = 0; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
    }

    private static void dot(Path path, float cx, float cy) {
        // The radius is in grid units, so at a 48 px icon (scale 2) a dot is 2.24 px across its
        // radius.
        path.addCircle(cx, cy, 1.12f, Path.Direction.CW);
    }

    private static final class Vector extends Drawable {
        private final NativeDiyThemeIcon glyph;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final Path fill = new Path();
        /**
         * Pixel size reported as both intrinsic dimensions, also used as the upper limit on drawn
         * size.
         */
        private final int size;

        Vector(NativeDiyThemeIcon glyph, int color, int size) {
            this.glyph = glyph;
            this.size = size;
            paint.setColor(color);
            // Stroke width is in grid units because the canvas is scaled before drawing: 1.75 px
            // at 24 px, 3.5 px at 48 px.
            paint.setStrokeWidth(1.75f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            glyph.trace(path, fill);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Only the two direction-bearing glyphs flip for right-to-left layouts.
         */
        @Override public boolean isAutoMirrored() { return glyph == BACK || glyph == CHEVRON_END; }
        /**
         * Returning true reports that the change affects rendering, after queuing a redraw.
         */
        @Override public boolean onLayoutDirectionChanged(int direction) {
            if (!isAutoMirrored()) return false;
            invalidateSelf();
            return true;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Glyphs are defined on a 24x24 viewport, centered in the bounds.
            float scale = Math.min(Math.min(bounds.width(), bounds.height()), size) / 24f;
            // Example: bounds 100 by 60 with size 48 give min(60, 48) / 24 = 2; empty bounds give
            // 0 and nothing is drawn.
            if (scale <= 0f) return;
            int save = canvas.save();
            canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
            // Translating to the center first means a negative x scale flips the glyph about its
            // own center, while the y scale stays positive.
            if (isAutoMirrored() && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) scale = -scale;
            canvas.scale(scale, Math.abs(scale));
            // Shifts the grid so its center point (12, 12) lands on the bounds center.
            canvas.translate(-12f, -12f);
            // The style is reset on every draw because the fill pass leaves the paint in FILL.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            if (!fill.isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(fill, paint);
            }
            // Restores the canvas to its state before this draw, undoing the translations and
            // scale.
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) {
            // Replaces the alpha of the color set in the constructor, so later draws of both
            // passes use it.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        /**
         * Anti-aliased strokes on a transparent background leave partly covered pixels, so the
         * drawable is reported as translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
