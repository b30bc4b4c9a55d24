/*
 * Builds the loading placeholders for the outfit screens: skeleton cards made of shimmer blocks,
 * images that load only while on screen and then sharpen from a blur, and an upload row with a
 * progress bar. Art asks NativeOutfitImageReads for a bitmap once check finds it active, and
 * cancels the read and drops the bitmap when it goes off screen. Shimmer redraws itself every
 * frame only while it can be seen. Upload takes transfer callbacks and moves its bar forward on a
 * 0–10000 scale. Motion is skipped when animators are off, the window is hidden or power save is
 * on.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Objects;
import java.util.function.BooleanSupplier;

final class NativeOutfitLoading {
    /**
     * Returns false when animator scale is off or the window is not visible, and true when no
     * PowerManager is available or power save is off.
     */
    private static boolean motion(View v) {
        if (!ValueAnimator.areAnimatorsEnabled() || v.getWindowVisibility() != View.VISIBLE) return false;
        PowerManager power = v.getContext().getSystemService(PowerManager.class);
        return power == null || !power.isPowerSaveMode();
    }

    static int coverHeight(NativeAuthorStudio s) {
        int h = s.context.getResources().getConfiguration().screenHeightDp;
        // Takes a third of the screen height in dp, clamped to 104..228. For example, 900 dp gives
        // 300, which is capped to 228, and 270 dp gives 90, which is raised to 104. The result is
        // in dp and block converts it to pixels.
        return Math.max(104, Math.min(228, h / 3));
    }

    static View page(NativeAuthorStudio s, LinearLayout parent, String note, boolean hasList) {
        LinearLayout card = NativeOutfitGlass.card(s, parent, false);
        s.heading(card, "默认背景图");
        s.note(card, note);
        // Takes the view that s.note just appended as the card's last child, so later changes to
        // the note text are announced by accessibility services.
        card.getChildAt(card.getChildCount() - 1).setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        block(s, card, coverHeight(s), false);
        if (hasList) block(s, card, 48, false);
        block(s, card, 72, true);
        return card;
    }

    /**
     * Adds a full-width Shimmer row of heightDp with an 8 dp top margin. When text is true, the
     * row draws two text-like bars instead of one filled rounded rectangle.
     */
    static void block(NativeAuthorStudio s, LinearLayout card, int heightDp, boolean text) {
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, s.d(heightDp));
        row.topMargin = s.d(8);
        card.addView(new Shimmer(s.context, s.theme, text), row);
    }

    static View image(NativeAuthorStudio s, String path, String action, boolean crop,
                      BooleanSupplier active) {
        return new Art(s, path, action, crop, active);
    }

    /**
     * ticket is non-null while a read is outstanding. failed stays set until the user retries.
     * seen makes the blur reveal play only on the first successful load of this view.
     */
    private static final class Art extends FrameLayout
            implements NativeOutfitImageReads.Listener {
        private final NativeAuthorStudio studio;
        private final String path;
        private final String name;
        private final String session;
        private final BooleanSupplier valid;
        private final View skeleton;
        private final ImageView image;
        private final Button retry;
        private final Rect bounds = new Rect();
        /**
         * Both callbacks are kept as fields so the same instances can later be removed from the
         * handler queue and the observer.
         */
        private final Runnable refresh = this::check;
        private final ViewTreeObserver.OnScrollChangedListener scroll = this::schedule;
        private NativeOutfitImageReads.Ticket ticket;
        private ValueAnimator reveal;
        private ViewTreeObserver observer;
        private boolean seen;
        private boolean failed;

        Art(NativeAuthorStudio s, String imagePath, String action, boolean crop,
            BooleanSupplier visible) {
            super(s.context);
            studio = s;
            path = imagePath;
            name = action;
            valid = visible;
            // The import session is captured once, and active() compares it with the current one,
            // so a result that arrives after the session changes is ignored.
            session = s.api.personaImportSession();
            setBackground(s.theme.panel(s.context, 13));
            setClipToOutline(true);
            skeleton = new Shimmer(s.context, s.theme, false);
            addView(skeleton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            image = new ImageView(s.context);
            image.setScaleType(crop ? ImageView.ScaleType.CENTER_CROP
                    : ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(action);
            image.setVisibility(View.INVISIBLE);
            addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            retry = NativeOutfitGlass.button(s, "重试图片", false, this::retryImage);
            retry.setContentDescription(action + "加载失败，重试图片");
            retry.setVisibility(View.GONE);
            addView(retry, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        /**
         * Clearing failed is what lets the next check issue a new read. The skeleton is shown
         * again while that read runs.
         */
        private void retryImage() {
            if (!active()) return;
            failed = false;
            retry.setVisibility(View.GONE);
            skeleton.setVisibility(View.VISIBLE);
            schedule();
        }

        /**
         * getGlobalVisibleRect returns false when no part of the view is on screen, so a view
         * scrolled out of sight counts as inactive.
         */
        private boolean active() {
            return isAttachedToWindow() && getWindowVisibility() == View.VISIBLE && isShown()
                    && getGlobalVisibleRect(bounds) && valid.getAsBoolean()
                    && Objects.equals(session, studio.api.personaImportSession());
        }

        /**
         * Removing any queued refresh before posting collapses a burst of scroll and layout events
         * into a single check.
         */
        private void schedule() {
            if (isAttachedToWindow()) {
                removeCallbacks(refresh);
                post(refresh);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Keeps the exact observer the listener was added to. At detach, it is removed only if
            // that observer is still alive.
            observer = getViewTreeObserver();
            observer.addOnScrollChangedListener(scroll);
            schedule();
        }

        @Override
        protected void onDetachedFromWindow() {
            if (observer != null && observer.isAlive()) {
                observer.removeOnScrollChangedListener(scroll);
            }
            observer = null;
            removeCallbacks(refresh);
            // Detaching cancels any pending read and frees the bitmap, just as scrolling away
            // does.
            offscreen();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (changed) schedule();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // The null check skips calls that arrive before the constructor has assigned image.
            if (image != null) schedule();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (image != null) schedule();
        }

        /**
         * When inactive, the view releases its work. Otherwise it invalidates the skeleton,
         * because Shimmer stops its own redraw loop while hidden and only restarts on the next
         * draw. A read is issued only when none is pending, no image is shown and no failure is
         * waiting for a retry.
         */
        private void check() {
            if (!active()) {
                offscreen();
                return;
            }
            if (skeleton.getVisibility() == View.VISIBLE) skeleton.invalidate();
            if (failed || ticket != null || image.getDrawable() != null) return;
            int edge = Math.max(getWidth(), getHeight());
            // Rounds the longer side up to one of three sizes. For example, 300 px asks for 640,
            // 800 px for 1024, and 2000 px for 1440.
            int maxEdge = edge <= 640 ? 640 : edge <= 1024 ? 1024 : 1440;
            ticket = NativeOutfitImageReads.read(studio, session, path, maxEdge, this);
        }

        /**
         * Frees the bitmap and shows the skeleton again, so an image that leaves the screen is
         * read again when it returns. failed is left as it is, so the retry button stays.
         */
        private void offscreen() {
            if (ticket != null) {
                ticket.cancel(this);
                ticket = null;
            }
            stopReveal();
            if (image.getDrawable() != null) {
                image.setVisibility(View.INVISIBLE);
                image.setImageDrawable(null);
                skeleton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * ticket is cleared first so a later check can request again. A bitmap that arrives while
         * inactive is dropped, and the next active check reads it once more. A null bitmap means
         * failure and shows the retry button.
         */
        @Override
        public void loaded(Bitmap bitmap) {
            ticket = null;
            if (!active()) return;
            if (bitmap == null) {
                failed = true;
                skeleton.setVisibility(View.INVISIBLE);
                retry.setVisibility(View.VISIBLE);
                retry.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                return;
            }
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
            skeleton.setVisibility(View.INVISIBLE);
            // The blur reveal needs RenderEffect (API 31+) and hardware acceleration. The radius
            // falls from 14 to 0 over 700 ms.
            if (!seen && motion(image) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && image.isHardwareAccelerated()) {
                Blur.set(image, 14f);
                reveal = ValueAnimator.ofFloat(14f, 0f).setDuration(700);
                reveal.setInterpolator(new DecelerateInterpolator(1.2f));
                reveal.addUpdateListener(a -> Blur.set(image, (float) a.getAnimatedValue()));
                reveal.start();
            }
            seen = true;
        }

        /**
         * Cancelling mid-animation would leave the last blur radius on the image, so the effect is
         * explicitly cleared.
         */
        private void stopReveal() {
            if (reveal == null) return;
            reveal.cancel();
            reveal = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Blur.set(image, 0f);
        }
    }

    /**
     * A radius under 0.25 removes the effect instead of creating a tiny blur, so the animation's
     * final value of 0 leaves no effect attached.
     */
    private static final class Blur {
        static void set(View v, float radius) {
            v.setRenderEffect(radius < .25f ? null : RenderEffect.createBlurEffect(
                    radius, radius, Shader.TileMode.CLAMP));
        }
    }

    /**
     * Paints a rounded block or two bars in a fill colour. While visible and motion is allowed, a
     * lighter band sweeps across and the view redraws itself every frame.
     */
    private static final class Shimmer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix shift = new Matrix();
        private final Rect visible = new Rect();
        private final PowerManager power;
        private final int fill;
        private final int gleam;
        private final float rounding;
        private final float inset;
        private final boolean lines;
        private LinearGradient sweep;
        private long started;

        Shimmer(Context context, CreatorTheme theme, boolean text) {
            super(context);
            fill = CreatorTheme.mix(theme.glass, theme.ink, .14f);
            gleam = CreatorTheme.mix(fill, theme.ink, .12f);
            rounding = CreatorGlass.dp(context, 11);
            inset = CreatorGlass.dp(context, 12);
            lines = text;
            power = context.getSystemService(PowerManager.class);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // The band is a fill-gleam-fill gradient 58% of the width wide. With zero width it
            // stays null, which turns animation off.
            sweep = w > 0 ? new LinearGradient(0, 0, w * .58f, 0,
                    new int[]{fill, gleam, fill}, null, Shader.TileMode.CLAMP) : null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            boolean animate = sweep != null && isShown() && getWindowVisibility() == View.VISIBLE
                    && ValueAnimator.areAnimatorsEnabled()
                    && (power == null || !power.isPowerSaveMode())
                    && getGlobalVisibleRect(visible);
            if (animate) {
                long now = SystemClock.uptimeMillis();
                if (started == 0) started = now;
                // Each cycle lasts 1360 ms and moves the band from -0.58 of the width to the full
                // width. At progress 0, the band sits just past the left edge; at progress 1, it
                // has left the right edge. When animation stops, started is reset, so the next
                // cycle begins at the left.
                float progress = (now - started) % 1360 / 1360f;
                shift.setTranslate(getWidth() * (progress * 1.58f - .58f), 0);
                sweep.setLocalMatrix(shift);
            } else {
                started = 0;
            }
            paint.setColor(fill);
            paint.setShader(animate ? sweep : null);
            // Text mode draws two fully rounded bars inside the horizontal inset. They sit at 22%
            // and 54% of the height, are each 16% tall, and span 58% and 84% of the inner width.
            if (!lines) {
                canvas.drawRoundRect(0, 0, getWidth(), getHeight(), rounding, rounding, paint);
            } else {
                float lineWidth = getWidth() - inset * 2;
                if (lineWidth > 0) {
                    float y = getHeight() * .22f;
                    float height = getHeight() * .16f;
                    canvas.drawRoundRect(inset, y, inset + lineWidth * .58f, y + height, height / 2,
                            height / 2, paint);
                    y = getHeight() * .54f;
                    canvas.drawRoundRect(inset, y, inset + lineWidth * .84f, y + height, height / 2,
                            height / 2, paint);
                }
            }
            // Requesting another frame only while animating makes the loop stop by itself once the
            // view is hidden.
            if (animate) postInvalidateOnAnimation();
        }
    }

    /**
     * A progress row inserted into parent at the given index and hidden until waiting is called.
     * Progress runs from 0 to 10000, that is, hundredths of a percent.
     */
    static final class Upload extends LinearLayout implements AuthorStudioUpload.Transfer {
        private final TextView line;
        private final TextView percent;
        private final ProgressBar track;
        private ValueAnimator move;
        private int target;

        Upload(NativeAuthorStudio s, LinearLayout parent, int index) {
            super(s.context);
            setOrientation(VERTICAL);
            setVisibility(GONE);
            setBackground(s.theme.panel(s.context, 14));
            setPaddingRelative(s.d(12), s.d(8), s.d(12), s.d(8));
            line = s.text("", 14, true);
            line.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            track = new ProgressBar(s.context, null, android.R.attr.progressBarStyleHorizontal);
            track.setIndeterminate(false);
            track.setMax(10_000);
            track.setProgressTintList(ColorStateList.valueOf(CreatorTheme.readable(
                    s.theme.accent, s.theme.control, s.theme.ink, 3)));
            track.setProgressBackgroundTintList(ColorStateList.valueOf(
                    CreatorTheme.mix(s.theme.glass, s.theme.ink, .18f)));
            track.setContentDescription("上传文件进度");
            addView(track, new LayoutParams(LayoutParams.MATCH_PARENT, s.d(14)));
            percent = s.text("", 13, false);
            percent.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(percent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = s.d(6);
            parent.addView(this, index, params);
        }

        /**
         * The bar and percentage stay hidden until the first written callback reports bytes.
         */
        void waiting(String text) {
            reset();
            setVisibility(VISIBLE);
            line.setText(text);
        }

        @Override
        public void written(long sent, long total) {
            if (total <= 0 || !isAttachedToWindow() || getVisibility() != VISIBLE) return;
            // For example, 512 of 2048 bytes gives 2500. A negative sent is treated as 0, and
            // values past total are capped at 10000.
            int next = (int) Math.min(10_000, Math.max(0, sent) * 10_000 / total);
            if (track.getVisibility() != VISIBLE) {
                line.setText("正在上传文件…");
                track.setVisibility(VISIBLE);
                percent.setVisibility(VISIBLE);
            }
            // Progress only moves forward, so lower reports are ignored.
            if (next >= target) setTarget(next);
        }

        @Override
        public void processing() {
            if (!isAttachedToWindow() || getVisibility() != VISIBLE) return;
            line.setText("文件已发送，等待服务器处理…");
        }

        void done() {
            reset();
            setVisibility(GONE);
        }

        private void reset() {
            stop();
            target = 0;
            paintProgress(0);
            track.setVisibility(GONE);
            percent.setVisibility(GONE);
        }

        private void paintProgress(int value) {
            track.setProgress(value);
            // Integer division drops the hundredths, so 2599 shows as 25%. The text is set only
            // when it changes, to avoid updating it on every animation frame.
            String percentText = value / 100 + "%";
            if (!percentText.contentEquals(percent.getText())) percent.setText(percentText);
        }

        /**
         * Animates from the bar's current value to next over 190 ms, or jumps straight there when
         * motion is off or the row is not shown.
         */
        private void setTarget(int next) {
            if (next == target) return;
            stop();
            target = next;
            if (!motion(this) || !isShown()) {
                paintProgress(next);
                return;
            }
            move = ValueAnimator.ofInt(track.getProgress(), next).setDuration(190);
            move.setInterpolator(new DecelerateInterpolator());
            move.addUpdateListener(a -> paintProgress((int) a.getAnimatedValue()));
            move.start();
        }

        private void stop() {
            if (move == null) return;
            move.cancel();
            move = null;
        }

        @Override
        protected void onDetachedFromWindow() {
            stop();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // While the window is hidden, the animation is dropped and the bar jumps to its
            // target. The track null check skips calls made during construction.
            if (visibility != VISIBLE && track != null) {
                stop();
                paintProgress(target);
            }
        }
    }
}
