/*
 * Plays a short full-view burst: particles fixed by a seeded Random spiral inward over a fading
 * dark overlay, then a radial glow and a widening ring appear at the centre. play() shows the
 * view, drives progress from 0 to 1 over 940 ms through a ValueAnimator whose updates redraw, and
 * on end hides the view and runs the callback. clear() drops any running animator first, so
 * playing() reports whether one is active. onSizeChanged builds the gradient at the same centre
 * that onDraw uses.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/** 短暂的能量汇聚动效。 */
final class NativeMemoryGather extends View {
    private static final int COUNT = 112;
    private static final int[] COLORS = {
            -7870209, -4216321, -20788, -12142, -9117750};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] angle = new float[COUNT];
    private final float[] distance = new float[COUNT];
    private final float[] size = new float[COUNT];
    private final float density;
    private RadialGradient eye;
    private float progress;
    private ValueAnimator animator;

    NativeMemoryGather(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        // A fixed seed gives the same particle layout on every construction.
        Random random = new Random(847);
        for (int i = 0; i < COUNT; i++) {
            angle[i] = random.nextFloat() * 6.283185f;
            distance[i] = 0.22f + random.nextFloat() * .98f;
            size[i] = .62f + random.nextFloat() * 1.4f;
        }
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
    }

    boolean playing() { return animator != null; }

    void play(Runnable done) {
        clear();
        // With system animations off, the callback runs at once and the view stays hidden.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            done.run();
            return;
        }
        progress = 0;
        setVisibility(VISIBLE);
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(940);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator finished) {
                clear();
                done.run();
            }
        });
        animator.start();
    }

    void clear() {
        // Listeners are removed before cancel, because cancel would otherwise fire onAnimationEnd
        // and run the previous done callback.
        ValueAnimator active = animator;
        animator = null;
        if (active != null) {
            active.removeAllListeners();
            active.removeAllUpdateListeners();
            active.cancel();
        }
        setVisibility(GONE);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w <= 0 || h <= 0) return;
        eye = new RadialGradient(w * .5f, h * .49f, Math.min(w, h) * .23f,
                new int[]{-1, -1063851777, 1619686143, 9073407},
                new float[]{0, .16f, .48f, 1},
                Shader.TileMode.CLAMP);
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() * .5f;
        float cy = getHeight() * .49f;
        // Stays at 1 until progress reaches about 0.70, then falls linearly to 0 at 1, e.g. 0.85
        // gives 0.495.
        float flash = clamp((1 - progress) * 3.3f);
        float entry = clamp(progress / .77f);
        canvas.drawColor(((int) (209 * flash) << 24) | 0x00030917);

        // Entry reaches 1 at progress 0.77, and the squared term shrinks the ring of particles
        // from 0.965 of the half-size to 0.035, moving fast at first and then slowing.
        float reach = .035f + (1 - entry) * (1 - entry) * .93f;
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < COUNT; i++) {
            // Each particle sweeps up to 1.45 + 0.21 * (i % 5) radians, every third one the
            // opposite way; x and y use cx and cy as radii, so the swirl follows the view's aspect
            // ratio.
            float arc = angle[i] + entry * (1.45f + .21f * (i % 5))
                    * (i % 3 == 0 ? -1f : 1f);
            float scatterDistance = reach * distance[i];
            float x = cx + (float) Math.cos(arc) * cx * scatterDistance;
            float y = cy + (float) Math.sin(arc) * cy * scatterDistance;
            float tail = scatterDistance + .045f;
            // The tail sits slightly farther out and offset against the direction of rotation, so
            // it trails the particle.
            float tailArc = arc + (i % 3 == 0 ? .145f : -.145f);
            float tailX = cx + (float) Math.cos(tailArc) * cx * tail;
            float tailY = cy + (float) Math.sin(tailArc) * cy * tail;
            int color = COLORS[i % COLORS.length];

            paint.setColor(color);
            // setAlpha replaces the palette colour's own alpha, so every particle fades with
            // flash.
            paint.setAlpha((int) (84 * flash));
            paint.setStrokeWidth(density * (i % 11 == 0 ? 1.35f : .56f));
            canvas.drawLine(tailX, tailY, x, y, paint);
            paint.setAlpha((int) (222 * flash));
            canvas.drawCircle(x, y, size[i] * density, paint);
        }

        // The glow is 0 before progress 0.48, reaches full at about 0.66, and is multiplied by
        // flash so it fades out with the overlay.
        float eyeAlpha = clamp((progress - .48f) * 5.7f) * flash;
        if (eye != null && eyeAlpha > 0) {
            paint.setShader(eye);
            paint.setAlpha((int) (245 * eyeAlpha));
            canvas.drawCircle(cx, cy, Math.min(cx, cy) * .49f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(-5711361);
            paint.setAlpha((int) (102 * eyeAlpha));
            paint.setStrokeWidth(density);
            // Ring radius grows from 0.17 of the smaller half-size starting at progress 0.58,
            // reaching about 0.86 at the end.
            canvas.drawCircle(cx, cy, Math.min(cx, cy)
                    * (.17f + .76f * clamp((progress - .58f) * 2.15f)), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
