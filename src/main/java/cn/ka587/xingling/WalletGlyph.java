/*
 * Draws one of six small line-art icons chosen by Kind on a 24-unit grid, centred and scaled into
 * a square tile inside the view. The constructor picks three base colours per kind, passes each
 * through glass.glyph and builds one gradient shader that onDraw strokes every outline with. All
 * drawing helpers share the single pen and path. dot and spark briefly switch the pen to fill, and
 * spark may swap in a solid colour, but both restore stroke style, white colour and the gradient
 * afterwards, so later shapes in the same pass still draw as gradient outlines.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

final class WalletGlyph extends View {
    enum Kind {
        WALLET,
        STUDIO,
        CASH,
        STARS,
        CHAT,
        PACKAGE
    }

    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Kind kind;
    /**
     * Built once per view and reinstalled by onDraw and spark, so fill helpers can swap it out
     * without losing it.
     */
    private final Shader spectrum;
    /**
     * The middle and last gradient colours are kept so sparks can be filled with a flat colour
     * taken from the same palette.
     */
    private final int mid;
    private final int end;

    WalletGlyph(Context context, WalletGlass glass, Kind kind) {
        super(context);
        this.kind = kind;
        // Gives a tag such as "wallet-icon:CASH", so the view can be found by its kind.
        setTag("wallet-icon:" + kind.name());
        // Purely decorative, so it is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setBackground(glass.panel(context, 8, true));
        int[] base;
        switch (kind) {
            case WALLET: base = new int[] {0xff65bfae, 0xff66a2cd, 0xffb6a4ef}; break;
            case STUDIO: base = new int[] {0xffe4a2ab, 0xffb099e0, 0xff8da7ed}; break;
            case CASH: base = new int[] {0xffe6ba6b, 0xffd89a73, 0xffa5c295}; break;
            case STARS:
                // STARS alone picks between two palettes, depending on whether the glass's strong
                // fallback is black.
                base = glass.strong.fallback == Color.BLACK
                        ? new int[] {0xff067d80, 0xff804cd3, 0xffc05133}
                        : new int[] {0xff65e0d3, 0xffbe9efc, 0xffffb879};
                break;
            case CHAT: base = new int[] {0xff7cc6c4, 0xff7a9ed9, 0xffb6a8e6}; break;
            default: base = new int[] {0xffbaa8ed, 0xff87a8dd, 0xff7cc6b8}; break;
        }
        // Only STARS passes true here, and it also gets its own, shorter gradient.
        boolean dark = kind == Kind.STARS;
        int start = glass.glyph(base[0], dark);
        mid = glass.glyph(base[1], dark);
        end = glass.glyph(base[2], dark);
        // For STARS the gradient runs from (4,7) to (16,16), across the large star. Every other
        // kind spans the whole 2..22 diagonal. Both use stops at 0, .53 and 1 and clamp beyond the
        // ends.
        spectrum = dark
                ? new LinearGradient(4f, 7f, 16f, 16f, new int[] {start, mid, end}, new float[] {0f, .53f, 1f}, Shader.TileMode.CLAMP)
                : new LinearGradient(2f, 2f, 22f, 22f, new int[] {start, mid, end}, new float[] {0f, .53f, 1f}, Shader.TileMode.CLAMP);
        pen.setStrokeWidth(1.48f);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The tile is 28dp in views at least 40dp wide and 23dp otherwise. size then shrinks it to
        // the view's shorter side, so a 30x20dp view draws a 20dp icon.
        float tile = CreatorGlass.dp(getContext(), getWidth() >= CreatorGlass.dp(getContext(), 40f) ? 28f : 23f);
        float size = Math.min(tile, Math.min(getWidth(), getHeight()));
        int save = canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        // Maps the 24-unit design grid onto the tile. For example, an 84px tile gives a scale of
        // 3.5.
        float scale = size / 24f;
        canvas.scale(scale, scale);
        pen.setShader(spectrum);
        pen.setStyle(Paint.Style.STROKE);
        // Opaque white keeps the shader's colours at full strength, because with a shader set only
        // the paint colour's alpha applies.
        pen.setColor(0xffffffff);

        switch (kind) {
            case WALLET:
                canvas.drawRoundRect(3.1f, 6.3f, 21f, 19.8f, 2.7f, 2.7f, pen);
                line(canvas, 4.2f, 6.3f, 17.2f, 3.8f, 18.3f, 6.3f);
                canvas.drawRoundRect(14.3f, 10.6f, 22f, 15.9f, 1.75f, 1.75f, pen);
                dot(canvas, 17.3f, 13.2f, .85f);
                break;
            case STUDIO:
                shape(canvas, true, 4.3f, 15.6f, 13.8f, 6.1f, 17.4f, 9.7f, 8f, 19.1f, 3.1f, 20.4f);
                line(canvas, 11.8f, 8.1f, 15.4f, 11.7f);
                line(canvas, 12.4f, 20.4f, 20.7f, 20.4f);
                spark(canvas, 19.7f, 5.9f, 2.65f, end);
                break;
            case CASH:
                canvas.drawRoundRect(2.8f, 5.7f, 21.2f, 18.3f, 2.1f, 2.1f, pen);
                canvas.drawCircle(12f, 12f, 3.3f, pen);
                line(canvas, 5.6f, 10.2f, 5.6f, 13.8f);
                line(canvas, 18.4f, 10.2f, 18.4f, 13.8f);
                break;
            case STARS:
                // A solid value of 0 keeps the gradient fill, so the main star is the one spark
                // drawn in the full spectrum.
                spark(canvas, 10.5f, 12.2f, 7.3f, 0);
                spark(canvas, 19.7f, 6.3f, 2.95f, mid);
                spark(canvas, 18.6f, 17.7f, 2.25f, end);
                break;
            case CHAT:
                path.reset();
                path.moveTo(3.5f, 8.6f);
                path.quadTo(3.5f, 5f, 7f, 5f);
                path.lineTo(17.1f, 5f);
                path.quadTo(20.5f, 5f, 20.5f, 8.6f);
                path.lineTo(20.5f, 13.05f);
                path.quadTo(20.5f, 16.6f, 17f, 16.6f);
                path.lineTo(9f, 16.6f);
                path.lineTo(3.5f, 20.3f);
                path.close();
                canvas.drawPath(path, pen);
                spark(canvas, 12f, 10.9f, 2.9f, mid);
                break;
            case PACKAGE:
                shape(canvas, true, 3.7f, 8f, 12f, 3.7f, 20.3f, 8f, 20.3f, 16.5f, 12f, 20.8f, 3.7f, 16.5f);
                line(canvas, 3.7f, 8f, 12f, 12.25f, 20.3f, 8f);
                line(canvas, 12f, 12.25f, 12f, 20.8f);
                line(canvas, 7.85f, 5.9f, 16.15f, 10.15f, 16.15f, 13.3f);
                break;
        }
        // Undoes the translate and scale so the canvas state is unchanged for later drawing.
        canvas.restoreToCount(save);
    }

    private void dot(Canvas c, float x, float y, float r) {
        pen.setStyle(Paint.Style.FILL);
        c.drawCircle(x, y, r, pen);
        pen.setStyle(Paint.Style.STROKE);
    }

    /**
     * Traces four quadratic curves through the points r above, right, below and left of the
     * centre. Their control points sit only 0.2r and 0.18r from the centre, which pinches the
     * sides into a four-pointed star.
     */
    private void spark(Canvas c, float x, float y, float r, int solid) {
        path.reset();
        path.moveTo(x, y - r);
        path.quadTo(x + r * .2f, y - r * .18f, x + r, y);
        path.quadTo(x + r * .2f, y + r * .18f, x, y + r);
        path.quadTo(x - r * .2f, y + r * .18f, x - r, y);
        path.quadTo(x - r * .2f, y - r * .18f, x, y - r);
        path.close();
        // Any non-zero colour replaces the gradient for this one fill only.
        if (solid != 0) {
            pen.setShader(null);
            pen.setColor(solid);
        }
        pen.setStyle(Paint.Style.FILL);
        c.drawPath(path, pen);
        pen.setStyle(Paint.Style.STROKE);
        pen.setColor(0xffffffff);
        pen.setShader(spectrum);
    }

    private void line(Canvas c, float... values) {
        shape(c, false, values);
    }

    /**
     * values holds x,y pairs. The first pair starts the path and each later pair adds a straight
     * segment; an odd count reads past the end of the array.
     */
    private void shape(Canvas c, boolean close, float... values) {
        path.reset();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) {
            path.lineTo(values[i], values[i + 1]);
        }
        if (close) path.close();
        c.drawPath(path, pen);
    }
}
