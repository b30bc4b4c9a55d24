/*
 * Gives each feature mark a tinted glass tile and a stroked vector glyph, drawing on
 * NativeFeaturePalette for color and contrast math. apply derives a tile color from the app
 * background and the mark's hue, decides whether dark ink suits that tile, and pushes the ink
 * toward enough contrast before installing both background and glyph. applyNav only swaps the
 * glyph, reusing the existing one when mark, ink and flag already match. Glyph builds its path
 * once in a 24-by-24 unit space and scales it to its bounds at draw time, stroking it in three
 * passes.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/** Vector-drawn glyphs for the native feature icons. */
final class NativeFeatureIcons {
    /**
     * Mark identifiers are negative ints; each one selects both a hue in hue() and a path in the
     * Glyph constructor. BACK has no hue case, so it takes the default hue, and any unlisted value
     * gets that hue and a plain circle glyph.
     */
    static final int PERSONAS = -1;
    static final int MOMENTS = -2;
    static final int WORLDBOOK = -3;
    static final int WRITER = -4;
    static final int DRAFTS = -5;
    static final int PUBLICATIONS = -6;
    static final int FAQ = -7;
    static final int SUPPORT = -8;
    static final int ACCOUNT = -9;
    static final int THEME = -10;
    static final int DEVICES = -11;
    static final int PERMISSIONS = -12;
    static final int ABOUT = -13;
    static final int LOGOUT = -14;
    static final int HOME = -15;
    static final int CHAT = -16;
    static final int CONTACTS = -17;
    static final int DISCOVER = -18;
    static final int SETTINGS = -19;
    static final int BACK = -20;

    /**
     * The view's background and image are both replaced on every call, and the glyph is sized at
     * 24dp; CENTER_INSIDE keeps the square glyph centred without enlarging it past its intrinsic
     * size.
     */
    static void apply(ImageView view, int mark) {
        Context context = view.getContext();
        int hue = hue(mark);
        int tile = NativeFeaturePalette.glassTile(NativeFeaturePalette.appBackground(), hue);
        // The ink is checked against whichever glass color limitingSurface picks: with dark ink it
        // is the darker of highlight and deep, otherwise the lighter, so the 5.8 contrast target
        // holds against the harder of the two.
        boolean dark = NativeFeaturePalette.prefersDarkInk(tile);
        int primary = NativeFeaturePalette.limitingSurface(
                NativeLiquidGlass.highlight(tile), NativeLiquidGlass.deep(tile, hue), dark);
        int ink = NativeFeaturePalette.visible(hue, primary, 5.8);
        view.setBackground(new NativeLiquidGlass.Surface(
                context, tile, hue, 11));
        view.setImageDrawable(
                new Glyph(mark, NativeFeaturePalette.dp(context, 24), ink, dark));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The glyph is hidden from accessibility services, so any spoken label has to come from
        // elsewhere.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /**
     * Rebuilding only when mark, ink or the dark flag differs avoids allocating a new Glyph and
     * rebuilding its path on every nav refresh; the color filter is cleared first because a filter
     * set on the view would otherwise tint the new glyph. Nav glyphs are 25dp rather than 24dp.
     */
    static void applyNav(ImageView view, int mark, int active, boolean dark) {
        if (!(view.getDrawable() instanceof Glyph)
                || ((Glyph) view.getDrawable()).mark != mark
                || ((Glyph) view.getDrawable()).ink != active
                || ((Glyph) view.getDrawable()).light != dark) {
            view.clearColorFilter();
            view.setImageDrawable(new Glyph(mark,
                    NativeFeaturePalette.dp(view.getContext(), 25), active, dark));
        }
    }
    static int hue(int mark) {
        switch (mark) {
            case PERSONAS: return 0xFF9757F0;
            case MOMENTS: return 0xFFF57469;
            case WORLDBOOK: return 0xFF3C8FF2;
            case WRITER: return 0xFFE9A836;
            case DRAFTS: return 0xFF36B9AD;
            case PUBLICATIONS: return 0xFFE563AA;
            case FAQ: return 0xFF526EEA;
            case SUPPORT: return 0xFF58BB75;
            case ACCOUNT: return 0xFF23A9D7;
            case THEME: return 0xFFAC66E3;
            case DEVICES: return 0xFF2AAED3;
            case PERMISSIONS: return 0xFFE2A026;
            case ABOUT: return 0xFF26B799;
            case LOGOUT: return 0xFFE25765;
            case HOME: return 0xFF9A67E8;
            case CHAT: return 0xFF22AD9E;
            case CONTACTS: return 0xFF3D90E9;
            case DISCOVER: return 0xFFDB6A38;
            case SETTINGS: return 0xFFDF64AD;
            default: return 0xFF6374AD;
        }
    }
    /**
     * Its fields are final, so ink and shape are fixed for the drawable's life; callers compare
     * mark, ink and light to decide reuse, as applyNav does.
     */
    static final class Glyph extends Drawable {
        final int mark, size, ink; final boolean light;
        private final Path stroke = new Path();
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final LinearGradient edge;
        /**
         * Kept apart from the pen's alpha because draw() reassigns the pen alpha per pass as
         * fractions of this value.
         */
        private int globalAlpha = 255;
        Glyph(int mark, int size, int ink, boolean light) {
            this.mark = mark; this.size = size; this.ink = ink; this.light = light;
            // The gradient coordinates are in the 24-unit glyph space, since the canvas is already
            // scaled when it is used. It runs from a strongly whitened ink (36% toward white when
            // light is set, 73% otherwise) through a 21% blend to pure ink, and clamps beyond the
            // end points.
            edge = new LinearGradient(5f, 1f, 14f, 24f, new int[] {
                    NativeFeaturePalette.mix(ink, 0xFFFFFFFF, light ? 0.36 : 0.73),
                    NativeFeaturePalette.mix(ink, 0xFFFFFFFF, 0.21), ink }, null,
                    Shader.TileMode.CLAMP);
            // These settings are the constructor defaults; draw() overwrites width, color, alpha
            // and shader on each pass, and only style, cap and join carry through.
            pen.setColor(ink); pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(1.65f); pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
            // Every coordinate here is in a 24-by-24 box with the origin at top left. Each case
            // adds independent subpaths to the same Path, so an open figure begun with line() does
            // not join the next figure.
            switch (mark) {
                case PERSONAS: line(6, 8, 7.7f, 3, 21.3f, 6.8f, 19, 15);
                    box(3, 8, 17, 21, 2); circle(10, 12.6f, 1.55f);
                    curve(6.5f, 18, 10, 14.7f, 13.5f, 18); break;
                case MOMENTS: box(3, 6.5f, 21, 19.5f, 2.5f); circle(12, 13, 3.4f);
                    line(8, 6.5f, 9.5f, 4.5f, 14.5f, 4.5f, 16, 6.5f); break;
                case WORLDBOOK: circle(12, 8.3f, 4.2f);
                    stroke.addOval(10.1f, 4.1f, 13.9f, 12.5f, Path.Direction.CW);
                    line(8.1f, 8.3f, 15.9f, 8.3f);
                    line(2.5f, 12.5f, 2.5f, 18.8f, 8, 18.8f, 12, 21, 16, 18.8f, 21.5f, 18.8f, 21.5f, 12.5f);
                    line(2.5f, 12.5f, 7.3f, 12.5f, 12, 15.5f, 16.7f, 12.5f, 21.5f, 12.5f);
                    line(12, 15.5f, 12, 21); break;
                case WRITER: line(4, 20, 5, 15, 15.5f, 4.5f, 19.5f, 8.5f, 9, 19, 4, 20);
                    line(13.5f, 6.5f, 17.5f, 10.5f); line(13.4f, 20, 20.5f, 20);
                    line(4, 4, 4, 8); line(2, 6, 6, 6); break;
                case DRAFTS: line(5, 3.5f, 14, 3.5f, 19, 8.5f, 19, 20.5f, 5, 20.5f, 5, 3.5f);
                    line(14, 3.5f, 14, 8.5f, 19, 8.5f); line(8.5f, 12.5f, 15.5f, 12.5f);
                    line(8.5f, 16, 14, 16); break;
                case PUBLICATIONS: line(3, 10, 11.5f, 12.5f, 15, 21, 21, 3, 3, 10);
                    line(11.5f, 12.5f, 21, 3); break;
                case FAQ: circle(12, 12, 8.8f); stroke.moveTo(9.4f, 9);
                    stroke.cubicTo(9.4f, 5.7f, 16.5f, 6.2f, 14.4f, 10.1f);
                    stroke.cubicTo(13.9f, 11, 12, 11.4f, 12, 13.5f); dot(12, 16.8f); break;
                case SUPPORT: stroke.addArc(4.5f, 3.8f, 19.5f, 20, 180, 180);
                    box(3.2f, 11.5f, 7.3f, 17.5f, 1.3f); box(16.7f, 11.5f, 20.8f, 17.5f, 1.3f);
                    curve(18.5f, 17.5f, 18.3f, 21, 12, 21); break;
                case ACCOUNT: box(3.5f, 5, 20.5f, 19, 2); circle(9.2f, 10, 1.6f);
                    curve(6.3f, 15.5f, 9.2f, 12.6f, 12.1f, 15.5f);
                    line(14.7f, 10.4f, 17.5f, 10.4f); line(14.7f, 14, 17.5f, 14); break;
                case THEME: stroke.moveTo(12, 3.5f); stroke.cubicTo(3, 3.5f, .4f, 13.5f, 7.3f, 18.5f);
                    stroke.cubicTo(10.7f, 21, 14.2f, 20.5f, 14.4f, 18);
                    stroke.cubicTo(14.4f, 16, 11.5f, 15.8f, 13.1f, 14.2f);
                    stroke.cubicTo(14.4f, 12.8f, 20.8f, 16.5f, 20.8f, 10.9f);
                    stroke.cubicTo(20.8f, 6, 15.8f, 3.5f, 12, 3.5f); stroke.close();
                    dot(7.6f, 10.4f); dot(11.4f, 7.5f); dot(16, 8.5f); break;
                case DEVICES: box(2.5f, 5, 16.5f, 15.5f, 1.4f); line(9.5f, 15.5f, 9.5f, 19);
                    line(6, 19, 13, 19); box(15, 9.5f, 21.7f, 20.5f, 1.2f); line(17.8f, 18, 19, 18); break;
                case PERMISSIONS: stroke.moveTo(12, 3); stroke.lineTo(20, 6);
                    stroke.lineTo(20, 11.5f); stroke.quadTo(20, 18, 12, 21);
                    stroke.quadTo(4, 18, 4, 11.5f); stroke.lineTo(4, 6); stroke.close();
                    line(8.5f, 12.4f, 11, 15, 15.6f, 10); break;
                case ABOUT: circle(12, 12, 8.8f); dot(12, 7.5f);
                    line(10.8f, 11, 12, 11, 12, 16.5f, 13.3f, 16.5f); break;
                case LOGOUT: line(11, 4, 4.4f, 4, 4.4f, 20, 11, 20); line(9, 12, 21, 12);
                    line(17, 8, 21, 12, 17, 16); break;
                case BACK: line(10, 5.3f, 3.5f, 12, 10, 18.7f); line(3.7f, 12, 20.4f, 12); break;
                case HOME: line(3.3f, 10.8f, 12, 3.9f, 20.7f, 10.8f);
                    line(5.4f, 9.7f, 5.4f, 20, 10, 20, 10, 15.3f, 14, 15.3f, 14, 20, 18.6f, 20, 18.6f, 9.7f); break;
                case CHAT: stroke.moveTo(7, 4.8f); stroke.lineTo(17, 4.8f);
                    stroke.quadTo(21, 4.8f, 21, 9); stroke.lineTo(21, 14);
                    stroke.quadTo(21, 18, 17, 18); stroke.lineTo(9, 18);
                    line(9, 18, 3.8f, 20.7f, 3.8f, 9); stroke.quadTo(3.8f, 4.8f, 7, 4.8f);
                    dot(8, 11.4f); dot(12, 11.4f); dot(16, 11.4f); break;
                case CONTACTS: box(5.6f, 3.3f, 19.8f, 20.6f, 2.4f);
                    line(3.5f, 8, 6, 8); line(3.5f, 15.5f, 6, 15.5f);
                    circle(12.7f, 9, 2.1f); curve(8.8f, 16, 12.7f, 11.1f, 16.6f, 16); break;
                case DISCOVER: circle(12, 12, 8.7f);
                    line(16.8f, 7.1f, 14.1f, 14.2f, 7.2f, 16.9f, 9.9f, 9.8f, 16.8f, 7.1f); break;
                case SETTINGS: circle(12, 12, 2.9f); circle(12, 12, 6.7f);
                    // Eight spokes at 45 degree steps run from radius 7 to 9.3 around the centre;
                    // for i = 0 the spoke goes from (19, 12) to (21.3, 12), and for i = 2 from
                    // (12, 19) to (12, 21.3).
                    for (int i = 0; i < 8; i++) { double a = Math.PI * i / 4;
                        float x = (float) Math.cos(a), y = (float) Math.sin(a);
                        line(12 + 7 * x, 12 + 7 * y, 12 + 9.3f * x, 12 + 9.3f * y); } break;
                default: circle(12, 12, 8); break;
            }
        }
        private void box(float l, float t, float r, float b, float radius) {
            stroke.addRoundRect(l, t, r, b, radius, radius, Path.Direction.CW);
        }
        private void circle(float x, float y, float radius) {
            stroke.addCircle(x, y, radius, Path.Direction.CW);
        }
        /**
         * A circle of radius 0.25 is stroked with a pen wider than itself, so it renders as a
         * solid round dot.
         */
        private void dot(float x, float y) {
            circle(x, y, .25f);
        }
        /**
         * Starts a new subpath at (x1, y1) and draws one quadratic curve with control point (c, d)
         * to (x2, y2).
         */
        private void curve(float x1, float y1, float c, float d, float x2, float y2) {
            stroke.moveTo(x1, y1); stroke.quadTo(c, d, x2, y2);
        }
        /**
         * Needs an even count of at least two values; the first pair starts a new subpath and each
         * later pair extends it with a straight segment, so a closed outline must repeat its first
         * point.
         */
        private void line(float... pairs) {
            stroke.moveTo(pairs[0], pairs[1]);
            for (int i = 2; i < pairs.length; i += 2) {
                stroke.lineTo(pairs[i], pairs[i + 1]);
            }
        }
        /**
         * The glyph fills the largest centred square in its bounds: with bounds 50 by 40 at the
         * origin, side is 40, the canvas shifts by (5, 0) and scales by 40/24, about 1.67. Three
         * passes follow: a wide 2.55 stroke at 64% alpha shifted 0.83 down as a shadow, the main
         * 1.72 stroke at full alpha, then a thin 0.78 gradient stroke at 72% alpha nudged up and
         * left as a highlight.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float side = Math.min(bounds.width(), bounds.height());
            // Empty or inverted bounds draw nothing, which also keeps scale from becoming zero or
            // negative.
            if (side <= 0f) return;
            canvas.save(); canvas.translate(bounds.left
                    + (bounds.width() - side) / 2f, bounds.top
                    + (bounds.height() - side) / 2f);
            float scale = side / 24f;
            canvas.scale(scale, scale); pen.setShader(null); pen.setColor(ink);
            pen.setStrokeWidth(2.55f);
            // With the default alpha of 255, the shadow pass uses round(255 × 0.64) = 163 and the
            // highlight pass round(255 × 0.72) = 184.
            pen.setAlpha(Math.round(globalAlpha * .64f));
            canvas.save(); canvas.translate(0, .83f);
            canvas.drawPath(stroke, pen); canvas.restore();
            pen.setAlpha(globalAlpha); pen.setStrokeWidth(1.72f);
            canvas.drawPath(stroke, pen); pen.setShader(edge);
            pen.setAlpha(Math.round(globalAlpha * .72f)); pen.setStrokeWidth(.78f);
            canvas.save(); canvas.translate(-.12f, -.24f);
            canvas.drawPath(stroke, pen); canvas.restore(); canvas.restore();
        }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int alpha) {
            globalAlpha = alpha; invalidateSelf();
        }
        /**
         * The filter sits on the shared pen, so it tints all three passes, the gradient highlight
         * included.
         */
        @Override public void setColorFilter(ColorFilter filter) {
            pen.setColorFilter(filter); invalidateSelf();
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
