/*
 * Draws a one-time launch animation of glowing traces that grow from the screen edges toward the
 * middle, as a view added on top of the launch overlay. On API 31 and above it first waits for the
 * system splash exit callback, or for a fallback delay. It then lets the window settle briefly and
 * advances by real frame time with a per-frame cap. A timeout posted at start, and replaced once
 * drawing begins, ends it even if frames stop. While it runs, the static `active` instance lets
 * the activity defer hiding the overlay and showing startup prompts, and those deferred actions
 * run when it completes.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.window.SplashScreen;

final class NativeCircuitLaunch extends View {
    private static final String TAG = "XinglingCircuit";
    /**
     * Accumulated frame time needed for progress to reach 1.
     */
    private static final long DURATION_MS = 920;
    /**
     * Safety end posted in `play`, before any frame is drawn.
     */
    private static final long START_LIMIT_MS = 3150;
    /**
     * How long the first draw waits for the splash exit callback before animating anyway.
     */
    private static final long SPLASH_CALLBACK_FALLBACK_MS = 820;
    private static final long WINDOW_SETTLE_MS = 110;
    /**
     * Caps each frame's time step, so a stall slows the animation rather than skipping ahead.
     */
    private static final long MAX_FRAME_STEP_MS = 68;
    /**
     * Replaces the start limit once the first animated frame is reached.
     */
    private static final long DRAW_LIMIT_MS = 1450;
    private static final int[] COLORS = {
            -10036737, -6448129, -8852281, -19742
    };
    /**
     * Each row holds five x,y pairs given as fractions of the view's width and height; the first
     * pair is the start point and the trace grows through the other four, which makes four
     * segments.
     */
    private static final float[][] TRACES = {
            {0f, 0.740f, 0.180f, 0.740f, 0.310f, 0.590f, 0.400f, 0.590f, 0.470f, 0.500f},
            {1f, 0.190f, 0.790f, 0.190f, 0.670f, 0.330f, 0.580f, 0.330f, 0.510f, 0.450f},
            {0.020f, 0.190f, 0.180f, 0.190f, 0.240f, 0.290f, 0.350f, 0.290f, 0.450f, 0.420f},
            {1f, 0.790f, 0.860f, 0.790f, 0.760f, 0.640f, 0.640f, 0.640f, 0.560f, 0.550f},
            {0.100f, 0f, 0.100f, 0.130f, 0.220f, 0.130f, 0.270f, 0.210f, 0.370f, 0.210f},
            {0.910f, 1f, 0.910f, 0.870f, 0.820f, 0.870f, 0.760f, 0.790f, 0.670f, 0.790f},
            {0f, 0.880f, 0.290f, 0.880f, 0.370f, 0.760f, 0.480f, 0.760f, 0.540f, 0.650f},
            {1f, 0.080f, 0.660f, 0.080f, 0.580f, 0.180f, 0.480f, 0.180f, 0.420f, 0.280f}
    };

    /**
     * Set before the animator check, so even when animations are disabled `play` does not run
     * again.
     */
    private static boolean started;
    /**
     * Lets the static defer methods reach the running instance; `finish` clears it.
     */
    private static NativeCircuitLaunch active;
    private final MainActivity owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * One shared runnable, so `removeCallbacks` can cancel whichever timeout is pending.
     */
    private final Runnable end = () -> finish(true);
    private boolean closed;
    private boolean hideRequested;
    private boolean promptsRequested;
    private boolean waitingForSplash;
    /**
     * `lastFrameAt` stays 0 until the first animated frame, which marks the waiting phase in
     * `onDraw`.
     */
    private long firstDraw;
    private long focusDraw;
    private long lastFrameAt;
    private long elapsed;
    private int paintedFrames;

    private NativeCircuitLaunch(MainActivity owner) {
        super(owner);
        this.owner = owner;
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * When animators are disabled nothing is added and `active` stays null, so both defer methods
     * return false and the caller acts at once.
     */
    static void play(MainActivity owner, View overlay) {
        if (started || !(overlay instanceof FrameLayout)) {
            return;
        }
        started = true;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        NativeCircuitLaunch launch = new NativeCircuitLaunch(owner);
        active = launch;
        ((FrameLayout) overlay).addView(launch, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        launch.handler.postDelayed(launch.end, START_LIMIT_MS);
        if (Build.VERSION.SDK_INT >= 31) {
            SystemSplash.install(owner, launch);
        }
    }

    /**
     * Returning true tells the caller to leave the overlay in place; `finish` hides it later.
     */
    static boolean deferDismissal(MainActivity owner) {
        NativeCircuitLaunch current = active;
        if (current == null || current.owner != owner) {
            return false;
        }
        current.hideRequested = true;
        return true;
    }

    static boolean deferStartupPrompts(MainActivity owner) {
        NativeCircuitLaunch current = active;
        if (current == null || current.owner != owner) {
            return false;
        }
        current.promptsRequested = true;
        return true;
    }

    /**
     * Clears `hideRequested` because the overlay is already hidden here; prompts deferred earlier
     * still resume when `finish` runs.
     */
    static void hideForConnectionError(MainActivity owner, View launchOverlay) {
        if (launchOverlay != null) {
            launchOverlay.setVisibility(View.GONE);
        }
        NativeCircuitLaunch current = active;
        if (current != null && current.owner == owner) {
            current.hideRequested = false;
            current.finish(true);
        }
    }

    /**
     * Runs at most once because of `closed`. When the view detaches it passes false, which skips
     * removal and the deferred actions.
     */
    private void finish(boolean playedToCompletion) {
        if (closed) {
            return;
        }
        closed = true;
        handler.removeCallbacks(end);
        if (active == this) {
            active = null;
        }
        if (!playedToCompletion) {
            return;
        }
        if (getParent() instanceof FrameLayout) {
            ((FrameLayout) getParent()).removeView(this);
        }
        Log.i(TAG, "complete painted_frames=" + paintedFrames);
        // Deferred actions run only while the activity is still alive.
        if (!owner.isFinishing() && !owner.isDestroyed()) {
            if (hideRequested) {
                owner.hideLaunchOverlayAfterCircuit();
            }
            if (promptsRequested) {
                owner.resumeStartupPromptsAfterCircuit();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        finish(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus before the first animated frame resets the settle timer, so the wait starts
        // again on regaining focus.
        if (!hasWindowFocus && lastFrameAt == 0) {
            focusDraw = 0;
        }
        if (hasWindowFocus && !closed) {
            postInvalidateOnAnimation();
        }
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No redraw is posted on these early returns; regaining focus posts one.
        if (closed || !isShown() || !hasWindowFocus() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (lastFrameAt == 0) {
            if (firstDraw == 0) {
                firstDraw = now;
            }
            // For example, a first draw at t=0 followed by one at t=300 schedules a redraw 520ms
            // later.
            if (waitingForSplash
                    && now - firstDraw < SPLASH_CALLBACK_FALLBACK_MS) {
                postInvalidateDelayed(SPLASH_CALLBACK_FALLBACK_MS - (now - firstDraw));
                return;
            }
            // Let the window settle for a short moment before the first animated frame.
            if (focusDraw == 0) {
                focusDraw = now;
            }
            if (now - focusDraw < WINDOW_SETTLE_MS) {
                postInvalidateDelayed(
                        WINDOW_SETTLE_MS - (now - focusDraw));
                return;
            }
            // Swaps the start limit for the draw limit, counted from the first animated frame.
            handler.removeCallbacks(end);
            handler.postDelayed(end, DRAW_LIMIT_MS);
        } else {
            // Advance by frame time, capped so a long stall does not skip the animation.
            elapsed += Math.min(MAX_FRAME_STEP_MS, now - lastFrameAt);
        }
        lastFrameAt = now;
        // For example, 460ms elapsed gives 0.5.
        float raw = clamp01(elapsed / (float) DURATION_MS);
        // Completion is posted rather than run inside the draw, and only after at least one frame
        // has been painted.
        if (raw >= 1f && paintedFrames > 0) {
            handler.post(end);
            return;
        }
        paintedFrames++;

        float width = getWidth();
        float height = getHeight();
        float density = getResources().getDisplayMetrics().density;
        // Stays at 1 until progress is about 0.706, then fades linearly to 0 at 1.
        float glow = clamp01((1f - raw) * 3.4f);
        for (int i = 0; i < TRACES.length; i++) {
            // Each trace starts 0.031 later than the one before and takes 0.46, 0.495 or 0.53 of
            // the progress to finish. At raw 0, trace 0 is at 0.10/0.46 ≈ 0.217, while trace 7 is
            // still 0 and is skipped.
            float sweep = clamp01((raw + 0.10f - i * 0.031f)
                    / (0.460f + (i % 3) * 0.035f));
            if (sweep == 0f) {
                continue;
            }
            float[] trace = TRACES[i];
            int color = COLORS[i % COLORS.length];
            // For a ten-value trace this is sweep × 4, so a sweep of 0.6 gives 2.4: two full
            // segments and 40% of the third, with the head ending there.
            float segments = sweep * (trace.length / 2f - 1f);
            float headX = trace[0] * width;
            float headY = trace[1] * height;
            path.rewind();
            path.moveTo(headX, headY);
            for (int point = 2; point < trace.length && segments > 0f; point += 2, segments -= 1f) {
                float amount = Math.min(1f, segments);
                headX += (trace[point] * width - headX) * amount;
                headY += (trace[point + 1] * height - headY) * amount;
                path.lineTo(headX, headY);
            }

            // A wide faint stroke and a thin bright stroke form the trace, then a halo and a core
            // dot mark its head, with every alpha scaled by `glow`.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setAlpha((int) (0x44 * glow));
            paint.setStrokeWidth(5f * density);
            canvas.drawPath(path, paint);
            paint.setAlpha((int) (0xec * glow));
            paint.setStrokeWidth(1.65f * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha((int) (0x39 * glow));
            canvas.drawCircle(headX, headY, 4.0f * density, paint);
            paint.setColor(-852993);
            paint.setAlpha((int) (0xf0 * glow));
            canvas.drawCircle(headX, headY, 1.55f * density, paint);
        }
        // Keeps requesting frames until completion is posted.
        postInvalidateOnAnimation();
    }

    /**
     * Installed only from the API 31 branch in `play`.
     */
    private static final class SystemSplash {
        static void install(MainActivity owner, NativeCircuitLaunch launch) {
            launch.waitingForSplash = true;
            SplashScreen splashScreen = owner.getSplashScreen();
            // Removes the splash view and clears the listener, then ends the wait and resets
            // `focusDraw` so the settle delay counts from the splash exit.
            splashScreen.setOnExitAnimationListener(view -> {
                view.remove();
                splashScreen.clearOnExitAnimationListener();
                launch.waitingForSplash = false;
                launch.focusDraw = 0;
                if (!launch.closed) {
                    launch.postInvalidateOnAnimation();
                }
            });
        }
    }
}
