/*
 * Animates a bitmap of a card's cover between the card on a list page and the cover on the detail
 * page it opens, and back again. from wraps the open action: it captures the card's rect and a
 * snapshot into a static pending Link that exists only while that action runs. link moves the
 * capture into a per-detail weak map when it is called for the same origin page and id during that
 * window. destination plays the forward Flight on the next pre-draw, and back plays the reverse
 * Flight before restoring focus to the card. Flight draws a CoverDrawable in the frame overlay
 * while fading the real cover.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Shared cover transition between a card and its detail page. */
final class CreatorSharedCover {
    /**
     * Set only while the wrapped forward action runs, so link has to be called synchronously from
     * inside it to see the capture.
     */
    private static Link pending;
    /**
     * Weak keys let a detail page's Link go away once the page itself is no longer referenced.
     */
    private static final WeakHashMap<NativeCreatorCommunity.Page, Link> links = new WeakHashMap<>();

    /** Wraps the open action so the card's visible cover is captured for the transition. */
    static Runnable from(NativeAuthorStudio owner, View anchor, JSONObject moment, Runnable forward) {
        return () -> {
            Link link = null;
            int id = moment.optInt("id");
            // Only a positive id with a front origin page produces a Link. Otherwise pending is
            // set to null, so an older capture cannot bind.
            if (id > 0 && owner.page.front()) {
                View cover = CreatorOwnerCards.coverTarget(anchor);
                boolean motion = CreatorGlass.motion(anchor.getContext());
                // With motion off, or with the cover not fully visible, the Link still forms with
                // a null rect and photo, so back can restore focus without animating.
                Rect rect = motion ? bounds(cover, owner.page.frame, true) : null;
                Bitmap photo = rect == null ? null : snapshot(cover);
                link = new Link(owner.page, anchor, id, rect, photo);
            }
            pending = link;
            try {
                forward.run();
            } finally {
                // Identity comparison clears only this call's own capture, and only if link has
                // not already consumed it.
                if (pending == link) pending = null;
            }
        };
    }

    /** Binds the pending capture to the detail page opened for the same id. */
    static void link(NativeAuthorStudio instance, NativeCreatorCommunity.Page detail, int id) {
        Link candidate = pending;
        // The capture must come from this studio's page and carry the same id; otherwise it is
        // left untouched.
        if (candidate == null || candidate.origin.get() != instance.page || candidate.id != id) return;
        pending = null;
        links.put(detail, candidate);
    }

    /** Animates the captured cover onto the detail's cover once the detail is about to draw. */
    static void destination(NativeCreatorCommunity.Page detail, int id, View cover) {
        Link link = links.get(detail);
        if (link == null || id != link.id) return;
        // Any flight still running for this link stops without delivering. Taking the photo out
        // below means the forward animation plays at most once per capture.
        if (link.flight != null) link.flight.finish(false);
        link.detailCover = new WeakReference<>(cover);
        Bitmap photo = link.photo;
        link.photo = null;
        if (photo == null || !detail.front() || !CreatorGlass.motion(cover.getContext())) {
            return;
        }
        ViewTreeObserver observer = detail.frame.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // A one-shot listener: it removes itself on the first call, falling back to the
                // frame's current observer if the captured one is no longer alive.
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                else detail.frame.getViewTreeObserver().removeOnPreDrawListener(this);
                // Conditions are checked again here because the link, the page's front state, the
                // cover or the motion setting may have changed since registration. Returning true
                // never blocks the draw.
                if (links.get(detail) != link || !detail.front() || link.detailCover.get() != cover
                        || !CreatorGlass.motion(cover.getContext())) return true;
                Rect to = bounds(cover, detail.frame, false);
                // The target rect is measured only now, after layout. The flight runs only if the
                // detail frame has the size the origin frame had at capture and the source rect
                // lies wholly inside it.
                if (to != null && link.inViewport(detail.frame)) {
                    link.flight = new Flight(detail.frame, cover, photo, link.rect, to,
                            270L, null);
                    link.flight.start();
                }
                return true;
            }
        });
    }

    /**
     * Returns false when there is no link, the card is gone, or the detail is not in front,
     * leaving back handling to the caller. When it returns true, afterCalendar runs either at once
     * or after the return flight delivers.
     */
    static boolean back(NativeCreatorCommunity.Page detail, Runnable afterCalendar) {
        Link link = links.remove(detail);
        if (link == null) return false;
        if (link.flight != null) link.flight.finish(false);
        View anchor = link.card.get();
        if (anchor == null || anchor.getParent() == null || !detail.front()) return false;
        Runnable done = () -> {
            afterCalendar.run();
            View tile = CreatorOwnerCards.focusTarget(anchor);
            if (tile != null && tile.isAttachedToWindow() && tile.isShown()) {
                CreatorHomePublish.focus(tile);
            }
        };
        View from = link.detailCover == null ? null : link.detailCover.get();
        // The reverse flight needs the detail cover fully visible and the captured card rect still
        // valid for this frame. It takes a fresh snapshot because the forward photo was released
        // in destination.
        Rect origin = from != null && link.inViewport(detail.frame)
                && CreatorGlass.motion(detail.frame.getContext())
                ? bounds(from, detail.frame, true) : null;
        Bitmap photo = origin == null ? null : snapshot(from);
        if (photo == null) done.run();
        else new Flight(detail.frame, from, photo, origin, link.rect, 210L, done).start();
        return true;
    }

    private static Rect bounds(View target, FrameLayout root, boolean requireFullyVisible) {
        if (target == null || !target.isShown() || !target.isAttachedToWindow() || target.getWidth() <= 0
                || target.getHeight() <= 0) return null;
        Rect local = new Rect();
        if (!target.getLocalVisibleRect(local)) return null;
        // When full visibility is required, any clipping fails the capture. For example, a
        // 300-pixel-tall cover with only 280 pixels visible returns null.
        if (requireFullyVisible && (local.height() < target.getHeight()
                || local.width() < target.getWidth())) return null;
        int[] target_position = new int[2];
        int[] root_position = new int[2];
        target.getLocationInWindow(target_position);
        root.getLocationInWindow(root_position);
        // Subtracting the two window positions gives the rect relative to the root frame, whose
        // overlay draws the flight.
        int left = target_position[0] - root_position[0];
        int top = target_position[1] - root_position[1];
        return new Rect(left, top, left + target.getWidth(), top + target.getHeight());
    }

    private static Bitmap snapshot(View target) {
        try {
            // The longer side is capped at 540 pixels. A 1080 by 720 view scales by 0.5 to a 540
            // by 360 bitmap, while smaller views keep a scale of 1.
            float scale = Math.min(1f, 540f / Math.max(target.getWidth(), target.getHeight()));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(target.getWidth() * scale)),
                    Math.max(1, Math.round(target.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            target.draw(canvas);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }

    private static final class Link {
        final WeakReference<NativeCreatorCommunity.Page> origin;
        final WeakReference<View> card;
        final int id;
        final Rect rect;
        /**
         * The origin frame's size at capture, used by inViewport to reject the rect once the frame
         * size differs.
         */
        final int width;
        final int height;
        /**
         * Cleared when destination takes it, and null when the capture had no usable rect.
         */
        Bitmap photo;
        WeakReference<View> detailCover;
        Flight flight;

        Link(NativeCreatorCommunity.Page origin, View card, int id, Rect rect, Bitmap photo) {
            this.origin = new WeakReference<>(origin);
            this.card = new WeakReference<>(card);
            this.id = id;
            this.rect = rect;
            this.photo = photo;
            width = origin.frame.getWidth();
            height = origin.frame.getHeight();
        }

        boolean inViewport(FrameLayout root) {
            return rect != null && width == root.getWidth() && height == root.getHeight()
                    && rect.left >= 0 && rect.top >= 0
                    && rect.right <= width && rect.bottom <= height;
        }
    }

    private static final class Flight implements View.OnAttachStateChangeListener {
        final FrameLayout frame;
        final View cover;
        final Rect from;
        final Rect to;
        final float originalAlpha;
        final CoverDrawable art;
        final ValueAnimator animator;
        final Runnable done;
        boolean finished;

        Flight(FrameLayout frame, View cover, Bitmap photo, Rect from, Rect to, long duration,
               Runnable done) {
            this.frame = frame;
            this.cover = cover;
            this.from = from;
            this.to = to;
            this.done = done;
            originalAlpha = cover.getAlpha();
            art = new CoverDrawable(photo, CreatorGlass.dp(frame.getContext(), 14));
            // The drawable spans the whole frame; only its rect field decides where the image
            // appears.
            art.setBounds(0, 0, frame.getWidth(), frame.getHeight());
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(duration);
            animator.setInterpolator(new PathInterpolator(.19f, .76f, .28f, 1f));
            animator.addUpdateListener(value -> paint((Float) value.getAnimatedValue()));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator ignored) {
                    finish(true);
                }
            });
        }

        void start() {
            frame.addOnAttachStateChangeListener(this);
            frame.getOverlay().add(art);
            paint(0f);
            animator.start();
        }

        private void paint(float value) {
            if (finished) return;
            art.rect.set(from.left + (to.left - from.left) * value,
                    from.top + (to.top - from.top) * value,
                    from.right + (to.right - from.right) * value,
                    from.bottom + (to.bottom - from.bottom) * value);
            // On forward flights (no done), the real cover stays hidden until 87% progress and
            // then cross-fades over the last 13%; at 0.935 the cover reaches half alpha. Return
            // flights keep the cover hidden and the overlay opaque throughout.
            float real = done == null ? Math.max(0f, (value - .87f) / .13f) : 0f;
            cover.setAlpha(originalAlpha * real);
            art.setAlpha(Math.round(255 * (1f - real)));
            art.invalidateSelf();
        }

        @Override public void onViewAttachedToWindow(View ignored) {
        }

        @Override public void onViewDetachedFromWindow(View ignored) {
            // Detachment ends the flight. A return flight still delivers done, so back's focus
            // restoration is not lost, while a forward flight just stops.
            finish(done != null);
        }

        void finish(boolean deliver) {
            if (finished) return;
            finished = true;
            // Cancelling also fires onAnimationEnd, which re-enters finish and is stopped by the
            // finished flag.
            if (animator.isStarted()) animator.cancel();
            frame.removeOnAttachStateChangeListener(this);
            frame.getOverlay().remove(art);
            // The cover's alpha is put back to its pre-flight value whichever path ends the
            // flight.
            cover.setAlpha(originalAlpha);
            art.photo = null;
            // done is posted to the main looper, so it runs after this call has returned.
            if (deliver && done != null) new Handler(Looper.getMainLooper()).post(done);
        }
    }

    private static final class CoverDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();
        final RectF image = new RectF();
        final Path clip = new Path();
        Bitmap photo;
        final float radius;

        CoverDrawable(Bitmap photo, float radius) {
            this.photo = photo;
            this.radius = radius;
        }

        @Override public void draw(Canvas canvas) {
            if (photo == null || rect.isEmpty()) return;
            int save = canvas.save();
            clip.rewind();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            // Center-crop: the larger scale fills the rounded rect on both axes. For example, a
            // 540 by 360 photo in a 200 by 200 rect scales by about 0.556 to 300 by 200, and the
            // overflowing sides are clipped.
            float scale = Math.max(rect.width() / photo.getWidth(), rect.height() / photo.getHeight());
            float width = photo.getWidth() * scale * .5f;
            float height = photo.getHeight() * scale * .5f;
            image.set(rect.centerX() - width, rect.centerY() - height,
                    rect.centerX() + width, rect.centerY() + height);
            canvas.drawBitmap(photo, null, image, paint);
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
