/*
 * Provides the settings entry for the computer bridge: opening it from any context and styling its
 * icon tile. `open` unwraps context wrappers to reach a live `Activity` before showing
 * `NativeComputerBridge`, and does nothing when none is found. `applyIcon` gives an `ImageView` a
 * glass tile background tinted toward a fixed blue. It sets a `BigFish` vector drawable whose
 * outline colour is picked against that same tile accent. `BigFish` builds its paths once in a 32
 * by 32 design grid and scales them to its bounds on every draw.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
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

final class NativeHarnessEntry {
    static final String ROUTE = "settingsDeepSeekHarness";
    private static final int FISH_BLUE = 0xff4687f4;

    private NativeHarnessEntry() {}

    static void open(Context context, NativeApiClient api) {
        Context current = context;
        // Walks down base contexts until an `Activity` appears. A wrapper that returns itself ends
        // the walk early, and a null base leaves the loop and then fails the `Activity` check
        // below.
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) return;
            current = next;
        }
        if (!(current instanceof Activity) || api == null) return;
        Activity activity = (Activity) current;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        NativeComputerBridge.show(activity, api);
    }

    static void applyIcon(ImageView view) {
        Context context = view.getContext();
        // The tile accent computed here is also what the outline ink is chosen against, so the
        // fish outline and its background stay paired.
        int accent = NativeFeaturePalette.glassTile(NativeFeaturePalette.appBackground(), FISH_BLUE);
        view.setBackground(new NativeLiquidGlass.Surface(
                context, accent, FISH_BLUE, 11));
        view.setImageDrawable(new BigFish(
                NativeFeaturePalette.dp(context, 32), NativeFeaturePalette.prefersDarkInk(accent)));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon is decorative, so accessibility services skip it.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static final class BigFish extends Drawable {
        private final int size;
        private final int outline;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        private final Path body = new Path();
        private final Path tail = new Path();
        private final Path flipper = new Path();
        private final Path fin = new Path();
        private final Path glint = new Path();
        private final Path smile = new Path();
        /**
         * Gradient coordinates use the same 32-unit grid as the paths, so the canvas transform in
         * `draw` scales them together with the shapes.
         */
        private final Shader scales = new LinearGradient(11f, 7f, 23f, 26f,
                new int[] {0xffcbfcff, 0xff62d7ff, 0xff4687f4, 0xff3a41a8},
                new float[] {0f, .27f, .55f, 1f}, Shader.TileMode.CLAMP);
        private final Shader fins = new LinearGradient(6f, 9f, 15f, 23f,
                0xffd7c8ff, 0xff6b51d1, Shader.TileMode.CLAMP);
        private int opacity = 255;

        BigFish(int size, boolean dark) {
            this.size = size;
            // The outline is dark navy on tiles that want dark ink and pale blue otherwise.
            outline = dark ? 0xff263876 : 0xffb9d8ff;
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
            // All shapes are built once here; `draw` only transforms the canvas, so no path is
            // allocated per frame.
            tail.moveTo(10f, 15f); tail.cubicTo(7.2f, 14.6f, 4f, 9.2f, 2f, 11.1f);
            tail.cubicTo(1f, 12.4f, 2.1f, 15.5f, 3.3f, 17.4f);
            tail.cubicTo(2.5f, 18.6f, 1.6f, 20.9f, 2.6f, 22.1f);
            tail.cubicTo(4.1f, 23.6f, 7.5f, 20.1f, 10.8f, 19.3f); tail.close();
            fin.moveTo(13.8f, 8.6f); fin.cubicTo(13.4f, 5f, 15.4f, 3.6f, 17.6f, 4.8f);
            fin.quadTo(19f, 5.7f, 20.4f, 8.5f); fin.close();
            body.moveTo(8.3f, 15f); body.cubicTo(9.7f, 9f, 15.3f, 6.6f, 21f, 7.4f);
            body.cubicTo(27.3f, 7.8f, 30.6f, 12.2f, 30.1f, 18.3f);
            body.cubicTo(29.7f, 23.1f, 24.2f, 26.3f, 18.1f, 25.8f);
            body.cubicTo(12.5f, 25.4f, 7.1f, 22.3f, 8.3f, 15f); body.close();
            flipper.moveTo(15.1f, 18.5f); flipper.cubicTo(18.1f, 18.4f, 19.1f, 21.8f, 15.9f, 23.9f);
            flipper.quadTo(13.1f, 24.9f, 13.5f, 22.3f); flipper.quadTo(13.7f, 20f, 15.1f, 18.5f);
            flipper.close();
            glint.moveTo(10.9f, 13.3f); glint.cubicTo(12.9f, 10f, 16.2f, 9.4f, 19.5f, 9.7f);
            smile.moveTo(26f, 19.3f); smile.quadTo(27.6f, 20.5f, 28.7f, 18.8f);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            // The fish is fitted to the shorter side and centred. For example, 64 by 48 bounds
            // give scale 1.5 and a translate of (8, 0), so it fills a 48 by 48 square.
            float scale = Math.min(bounds.width(), bounds.height()) / 32f;
            int saved = canvas.save();
            canvas.translate(bounds.exactCenterX() - 16f * scale, bounds.exactCenterY() - 16f * scale);
            canvas.scale(scale, scale);
            // Drawing order sets the layering: the fin and tail go behind the body, then the
            // glint, the flipper, the eye, its highlight and the smile are drawn on top.
            fill(canvas, fin, fins); stroke(canvas, fin, outline, .72f);
            fill(canvas, tail, fins); stroke(canvas, tail, outline, .86f);
            fill(canvas, body, scales); stroke(canvas, body, outline, .9f);
            stroke(canvas, glint, 0xc9f5ffff, .94f);
            fill(canvas, flipper, fins); stroke(canvas, flipper, 0xff4449a7, .62f);
            color(0xff132647); canvas.drawOval(22f, 12.5f, 26.1f, 17.8f, pen);
            color(0xfff8ffff); canvas.drawCircle(23.6f, 14.1f, .77f, pen);
            stroke(canvas, smile, 0xff243664, .72f);
            canvas.restoreToCount(saved);
        }

        private void fill(Canvas canvas, Path shape, Shader paint) {
            // Opaque white lets the shader's own colours show, while `color` still applies the
            // opacity from `setAlpha`. The shader is cleared afterwards so later solid-colour
            // draws are unaffected.
            color(0xffffffff); pen.setShader(paint);
            canvas.drawPath(shape, pen); pen.setShader(null);
        }
        private void stroke(Canvas canvas, Path shape, int ink, float width) {
            // The style is left at `STROKE` here, but `color` resets it to `FILL` at every call,
            // so the order of calls never leaks a style.
            color(ink); pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(width);
            canvas.drawPath(shape, pen);
        }
        private void color(int argb) {
            pen.setStyle(Paint.Style.FILL); pen.setColor(argb);
            int source = argb >>> 24;
            // The colour's own alpha is multiplied by `opacity` with rounding. For example, the
            // glint's 201 at `opacity` 128 gives (201*128+127)/255 = 101.
            pen.setAlpha((source * opacity + 127) / 255);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int value) { opacity = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
