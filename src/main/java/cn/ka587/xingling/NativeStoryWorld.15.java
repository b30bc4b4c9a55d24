package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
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
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.lang.ref.WeakReference;
import java.util.function.BiConsumer;

final class NativeStoryWorld {
    private static final PathInterpolator EASE = new PathInterpolator(0.2f, 0.76f, 0.28f, 1f);

    private static final class AttachmentRequest {
        final WeakReference<Object> screen;
        final int epoch;

        AttachmentRequest(Object screen, int epoch) {
            this.screen = new WeakReference<>(screen);
            this.epoch = epoch;
        }
    }

    /** Pending result bound to the screen and the stamp it had when the request was made. */
    private static final class Result {
        final WeakReference<Screen> screen;
        final int stamp;
        final BiConsumer<Screen, Uri> receiver;

        Result(Screen screen, BiConsumer<Screen, Uri> receiver) {
            this.screen = new WeakReference<>(screen);
            // Takes the screen's stamp at request time, so the screen must not be null.
            stamp = screen.stamp;
            this.receiver = receiver;
        }

        void accept(Screen screen, Uri uri) {
            receiver.accept(screen, uri);
        }
    }

    private static final class Cover {
        final ImageView view;
        final String path;
        boolean requested;
        Cover(ImageView v, String p) { view = v; path = p; }
    }

    private static final class Placeholder extends Drawable {
        final Palette p;
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Placeholder(Palette palette) { p = palette; }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            // For a 100x100 box u is 23, so the backing circle has a radius of about 37.
            float u = Math.min(b.width(), b.height()) * 0.23f;
            ink.setColor(mix(p.glass, p.primary, 0.16f)); ink.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, 1.62f * u, ink);
            ink.setColor(p.primary); ink.setStrokeWidth(Math.max(1f, 0.09f * u)); ink.setStyle(Paint.Style.STROKE);
            float r = u * 0.12f;
            canvas.drawRoundRect(cx - 0.55f * u, cy - 0.72f * u, cx + 0.59f * u, cy + 0.71f * u, r, r, ink);
            canvas.drawLine(cx - 0.55f * u, cy + 0.36f * u, cx + 0.59f * u, cy + 0.36f * u, ink);
            canvas.drawLine(cx - 0.11f * u, cy - 0.31f * u, cx + 0.26f * u, cy - 0.31f * u, ink);
        }
        /**
         * Alpha and color filters are ignored; the drawing always uses the palette colors.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static final class GlowCard extends LinearLayout {
        final Palette p;
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF edge = new RectF();
        final Rect visible = new Rect();
        final Matrix translate = new Matrix();
        final Path ring = new Path(), glint = new Path();
        final PathMeasure rim = new PathMeasure();
        final float radius;
        RadialGradient spot;
        float x, y;
        boolean lit, featured, beamVisible;

        GlowCard(Context c, Palette palette) {
            super(c);
            p = palette;
            radius = dp(c, 18);
            setBackground(new RippleDrawable(ColorStateList.valueOf(withAlpha(p.primary, 34)),
                    glassSurface(p, c, false, 18), shape(Color.WHITE, 0, (int) radius)));
            // A large camera distance keeps the small tilt from showing strong perspective
            // distortion.
            setCameraDistance(dp(c, 1600));
            setClipToOutline(true);
        }
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The inset keeps the rim stroke inside the outline clip, and the ring radius shrinks
            // by the same amount to stay concentric.
            float inset = Math.max(1f, dp(getContext(), 2) * 0.65f);
            edge.set(inset, inset, w - inset, h - inset);
            ring.rewind();
            ring.addRoundRect(edge, radius - inset, radius - inset, Path.Direction.CW);
            rim.setPath(ring, true);
            // A 300x100 card gives min(195, 115) = 115.
            float reach = Math.min(w * 0.65f, h * 1.15f);
            // RadialGradient rejects a radius of zero or less, which a zero-sized view would
            // otherwise produce.
            spot = new RadialGradient(0, 0, Math.max(1f, reach),
                    new int[] { withAlpha(p.primary, 180), withAlpha(p.primary, 56), Color.TRANSPARENT },
                    new float[] { 0f, 0.44f, 1f }, Shader.TileMode.CLAMP);
            refreshBeam();
        }
        void refreshBeam() {
            // Cards that are not featured never run the beam, so beamVisible stays false for them.
            if (!featured) return;
            boolean next = isShown() && hasWindowFocus() && canAnimate() && getGlobalVisibleRect(visible) && !visible.isEmpty();
            // Only an off-to-on change needs a redraw, because an active beam keeps scheduling its
            // own frames.
            if (next && !beamVisible) invalidate();
            beamVisible = next;
        }
        @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); refreshBeam(); }
        @Override public void onVisibilityAggregated(boolean visible) { super.onVisibilityAggregated(visible); refreshBeam(); }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // Only clickable cards tilt, but up and cancel always release, so a card left lit is
            // still reset.
            if (isClickable() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) spotlight(event);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) release();
            return super.dispatchTouchEvent(event);
        }
        /** Mouse movement arrives as hover events, not touches. */
        @Override public boolean onHoverEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (isClickable() && (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE)) spotlight(event);
            else if (action == MotionEvent.ACTION_HOVER_EXIT) release();
            return super.onHoverEvent(event);
        }
        private void spotlight(MotionEvent event) {
            if (!canAnimate()) return;
            // Stops a running release animation so it does not pull the card back while it is
            // tracked.
            if (!lit) animate().cancel();
            x = event.getX(); y = event.getY(); lit = true;
            // Maps the pointer to -1..1 on each axis with y pointing up; the center gives 0,0.
            float nx = 2f * (x / Math.max(1, getWidth()) - 0.5f), ny = 2f * (0.5f - y / Math.max(1, getHeight()));
            // Tilt strength is clamped so the edges cannot flip the card over.
            float degrees = 3.96f / (float) Math.max(1, Math.hypot(nx, ny));
            // At a corner the distance is about 1.41, so each axis turns about 2.8 degrees; at an
            // edge midpoint one axis turns 3.96.
            setRotationX(ny * degrees);
            setRotationY(nx * degrees);
            invalidate();
        }
        private void release() {
            if (!lit) return;
            lit = false;
            if (canAnimate()) animate().rotationX(0f).rotationY(0f).setInterpolator(EASE).setDuration(170).start();
            else { setRotationX(0f); setRotationY(0f); }
            invalidate();
        }
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (lit && spot != null && canAnimate()) {
                // The gradient is built around the origin and moved to the pointer on each frame.
                translate.setTranslate(x, y); spot.setLocalMatrix(translate);
                ink.setShader(spot); ink.setStyle(Paint.Style.FILL); ink.setAlpha(57);
                canvas.drawRect(0, 0, getWidth(), getHeight(), ink);
                ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(dp(getContext(), 2));
                // The shader is cleared so the beam below is drawn with its plain colors.
                ink.setAlpha(207); canvas.drawRoundRect(edge, radius, radius, ink); ink.setShader(null);
            }
            if (beamVisible && canAnimate()) {
                float length = rim.getLength();
                if (length < 1f) return;
                // A beam of several short, fading segments running around the rim.
                float head = (SystemClock.uptimeMillis() % 3600L) * length / 3600f;
                ink.setStyle(Paint.Style.STROKE); ink.setStrokeCap(Paint.Cap.ROUND);
                for (int i = 0; i < 5; i++) {
                    // Each of the five segments spans 2.9% of the rim, and consecutive ones start
                    // 2.6% apart, so they overlap slightly into one tapering beam behind the head.
                    float stop = head - i * length * 0.026f, start = stop - length * 0.029f;
                    // A segment lying wholly before the rim's start point is shifted forward by
                    // one full length.
                    if (stop < 0f) { stop += length; start += length; }
                    glint.rewind();
                    // A segment straddling the start point is drawn in two pieces: its tail end up
                    // to the full length, then from zero to stop.
                    if (start < 0f) rim.getSegment(start + length, length, glint, true);
                    rim.getSegment(Math.max(0f, start), stop, glint, true);
                    // Alpha falls from 150 at the head to 50 for the last segment.
                    ink.setColor(withAlpha(p.primary, 150 - i * 25));
                    ink.setStrokeWidth(dp(getContext(), 2));
                    canvas.drawPath(glint, ink);
                }
                // Roughly 29 frames a second; the loop stops on its own once refreshBeam clears
                // beamVisible.
                postInvalidateDelayed(34);
            }
        }
    }

    /** A small vector navigation/action glyph drawn on a 24x24 grid. */
    private static final class Symbol extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String kind;
        Symbol(Context c, String kind, int color) { super(c); this.kind = kind; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.65f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        void setInk(int color) { paint.setColor(color); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            // Scales the canvas so that 24 units span the view in each direction.
            canvas.save(); canvas.scale(getWidth() / 24f, getHeight() / 24f);
            switch (kind) {
                case "shelf":
                    canvas.drawRoundRect(4, 5, 20, 19, 2, 2, paint);
                    canvas.drawLine(9, 7, 9, 17, paint); canvas.drawLine(13, 7, 16, 17, paint); break;
                case "grid":
                    for (int x = 4; x <= 14; x += 10) for (int y = 4; y <= 14; y += 10) canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, paint);
                    break;
                case "list":
                    for (int y = 6; y <= 18; y += 6) { canvas.drawPoint(5, y, paint); canvas.drawLine(9, y, 20, y, paint); }
                    break;
                case "upload":
                    canvas.drawLine(12, 16, 12, 4, paint); canvas.drawLine(8, 8, 12, 4, paint); canvas.drawLine(16, 8, 12, 4, paint); canvas.drawLine(5, 20, 19, 20, paint); break;
                case "plus": canvas.drawCircle(12, 12, 8, paint); canvas.drawLine(8, 12, 16, 12, paint); canvas.drawLine(12, 8, 12, 16, paint); break;
                case "more":
                    // Draws three dots at x 4, 12 and 20; the round cap turns each point into a
                    // dot.
                    for (int x = 4; x <= 20; x += 8) canvas.drawPoint(x, 12, paint);
                    break;
                // Any other kind, including an unknown name, draws the book glyph. A null kind
                // throws on the switch.
                default:
                    canvas.drawRoundRect(5, 3, 19, 21, 2, 2, paint);
                    canvas.drawLine(5, 17, 19, 17, paint); canvas.drawLine(9, 8, 15, 8, paint); break;
            }
            canvas.restore();
        }
    }

    static final class PanelDialog extends Dialog {
        final Screen s;
        PanelDialog(Screen screen) { super(screen.a, screen.p.light ? android.R.style.Theme_Material_Light_NoActionBar : android.R.style.Theme_Material_NoActionBar); s = screen; }
        /**
         * Back goes to the screen's handler when one is set, and closes the dialog otherwise.
         */
        @Override public void onBackPressed() { if (s.back != null) s.back.run(); else super.onBackPressed(); }
    }

    private static final class FileSize extends Exception {}

    private static final class RoleWorldbookClose implements Runnable {
        private final Screen screen;

        RoleWorldbookClose(Screen screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            screen.close();
        }
    }

    private static final class RoleWorldbookClick implements Runnable {
        private final Context context;
        private final NativeApiClient api;
        private final String persona;
        private final Dialog tools;

        RoleWorldbookClick(Context context, NativeApiClient api, String persona, Dialog tools) {
            this.context = context;
            this.api = api;
            this.persona = persona;
            this.tools = tools;
        }

        @Override
        public void run() {
            // The tools dialog may be null.
            if (tools != null) {
                tools.dismiss();
            }
            openSavedRole(context, api, persona);
        }
    }
}
