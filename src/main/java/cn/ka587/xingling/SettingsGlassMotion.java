/*
 * Animates settings pages and dialogs so they seem to grow out of, and shrink back into, the
 * on-screen rectangle of the view that opened them. from() records the clicked view in a
 * thread-local while an action runs, and captureClick() and capture() turn a view into an Origin
 * holding its screen bounds and display rotation. open() places a page over that rectangle just
 * before its first draw and animates it to full size. openDetail() also stores the origin per
 * page, so closeDetail() can later shrink the page back through its parent's overlay, while
 * closeDialog() shrinks a dialog surface and then runs its finish callback. Each path skips the
 * motion when SettingsGlassMaterial.motion reports false or the geometry no longer fits.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class SettingsGlassMotion {
  private static final PathInterpolator OPEN =
      new PathInterpolator(.20f, .78f, .27f, 1f);
  private static final PathInterpolator CLOSE =
      new PathInterpolator(.35f, 0f, .72f, .30f);
  /**
   * Set only inside from(), so captureClick() called outside that window reads null and yields no
   * origin.
   */
  private static final ThreadLocal<View> CLICK = new ThreadLocal<>();
  /**
   * Weak keys let an entry go away once its page is no longer referenced, even if closeDetail() is
   * never called.
   */
  private static final WeakHashMap<View, Origin> DETAILS = new WeakHashMap<>();

  private SettingsGlassMotion() {}

  /**
   * Yields -1 for a view with no display, so valid() only matches such an Origin against a surface
   * that also has no display.
   */
  private static int rotation(View view) {
    return view.getDisplay() == null ? -1 : view.getDisplay().getRotation();
  }

  // Remembers the clicked view while the action runs, so captureClick() can find it.
  static void from(View source, Runnable action) {
    // Saves and later restores the previous value so nested from() calls each see their own
    // source; with no previous value the slot is cleared instead.
    View old = CLICK.get();
    CLICK.set(source);
    try {
      action.run();
    } finally {
      if (old == null) CLICK.remove();
      else CLICK.set(old);
    }
  }

  /**
   * Converts the visible part of the view from its own coordinates to screen coordinates: a local
   * visible rect (0,0,200,80) at screen location (40,600) gives area (40,600,240,680).
   */
  static Origin capture(View source) {
    if (source == null || !source.isAttachedToWindow()
        || !source.isShown() || !SettingsGlassMaterial.motion(source)) {
      return null;
    }
    Rect bounds = new Rect();
    if (!source.getLocalVisibleRect(bounds) || bounds.isEmpty()) return null;
    int[] location = new int[2];
    source.getLocationOnScreen(location);
    bounds.offset(location[0], location[1]);
    return new Origin(source, bounds);
  }

  static Origin captureClick() {
    return capture(CLICK.get());
  }

  /**
   * Chooses where a close shrinks to: null once the source is collected or detached, a fresh
   * capture while it is shown (it may have moved since opening), otherwise the rectangle stored at
   * open time.
   */
  private static Origin closingOrigin(Origin period) {
    if (period == null) return null;
    View source = period.source.get();
    if (source == null || !source.isAttachedToWindow()) return null;
    return source.isShown() ? capture(source) : period;
  }

  static void openDetail(View page, Origin origin) {
    SettingsGlassMaterial.protect(page);
    if (origin != null) DETAILS.put(page, origin);
    open(page, origin);
  }

  static void open(View page, Origin origin) {
    // The page is hidden now but fitted only at pre-draw, once layout has given it the size and
    // screen position fit() needs.
    if (origin == null || !SettingsGlassMaterial.motion(page)) return;
    page.setAlpha(0f);
    page.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            page.getViewTreeObserver().removeOnPreDrawListener(this);
            // When motion is off or the origin no longer fits, the page is reset so it is not left
            // transparent.
            if (!SettingsGlassMaterial.motion(page) || !fit(page, origin)) {
              reset(page);
              return true;
            }
            page.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .translationX(0f).translationY(0f)
                .setStartDelay(0).setDuration(265)
                .setInterpolator(OPEN).setListener(null).start();
            return true;
          }
        });
  }

  static void closeDetail(View page) {
    // The map entry is removed before the early returns, so it is dropped even when no animation
    // plays.
    Origin origin = closingOrigin(DETAILS.remove(page));
    if (!(page.getParent() instanceof ViewGroup)
        || !page.isAttachedToWindow() || !page.isShown()
        || !SettingsGlassMaterial.motion(page)
        || origin == null || !valid(page, origin)) return;
    ViewGroup host = (ViewGroup) page.getParent();
    page.animate().cancel();
    // The overlay draws the page on top of the host while it shrinks; finish takes it out again
    // and resets its transform.
    host.getOverlay().add(page);
    contract(page, origin, () -> {
      host.getOverlay().remove(page);
      reset(page);
    });
  }

  static void closeDialog(View surface, Origin origin, Runnable finish) {
    contract(surface, closingOrigin(origin), finish);
  }

  private static void contract(View surface, Origin origin, Runnable finish) {
    // Cancels any running open animation first so a close can start from a half-opened state.
    surface.animate().cancel();
    if (origin == null || !SettingsGlassMaterial.motion(surface)
        || !valid(surface, origin)) {
      finish.run();
      return;
    }
    // Saves the current state because fit() overwrites it to find the target; the values are put
    // back so the shrink starts from where the surface is now.
    float alpha = surface.getAlpha();
    float scaleX = surface.getScaleX();
    float scaleY = surface.getScaleY();
    float tx = surface.getTranslationX();
    float ty = surface.getTranslationY();
    if (!fit(surface, origin)) {
      finish.run();
      return;
    }
    // fit() placed the view over the origin; keep that target and restore the current state.
    float ox = surface.getTranslationX();
    float oy = surface.getTranslationY();
    float cx = surface.getScaleX();
    float cy = surface.getScaleY();
    surface.setAlpha(alpha);
    surface.setScaleX(scaleX);
    surface.setScaleY(scaleY);
    surface.setTranslationX(tx);
    surface.setTranslationY(ty);
    // Runs finish exactly once, on whichever comes first: the animation ending or the surface
    // leaving its window.
    final class End extends AnimatorListenerAdapter
        implements View.OnAttachStateChangeListener {
      boolean done;
      void once() {
        if (done) return;
        done = true;
        surface.removeOnAttachStateChangeListener(this);
        // Clears the listener so later animations on this surface do not reach this one.
        surface.animate().setListener(null);
        finish.run();
      }
      @Override public void onAnimationEnd(Animator animation) { once(); }
      @Override public void onViewAttachedToWindow(View view) {}
      @Override public void onViewDetachedFromWindow(View view) { once(); }
    }
    End end = new End();
    surface.addOnAttachStateChangeListener(end);
    surface.animate()
        .alpha(0f).scaleX(cx).scaleY(cy)
        .translationX(ox).translationY(oy)
        .setStartDelay(0).setDuration(204).setInterpolator(CLOSE)
        .setListener(end).start();
  }

  /**
   * Rejects surfaces not yet measured, empty origins, rotations that changed since capture, and
   * origins lying wholly outside the visible window frame.
   */
  private static boolean valid(View surface, Origin origin) {
    if (surface.getWidth() <= 0 || surface.getHeight() <= 0
        || origin.area.isEmpty() || rotation(surface) != origin.rotation) return false;
    Rect window = new Rect();
    surface.getWindowVisibleDisplayFrame(window);
    return Rect.intersects(origin.area, window);
  }

  private static boolean fit(View surface, Origin origin) {
    if (!valid(surface, origin)) return false;
    // Resets first because getLocationOnScreen includes the view's own transform.
    reset(surface);
    int[] location = new int[2];
    surface.getLocationOnScreen(location);
    // A top-left pivot lets translation alone line up the corners. Scale is capped at 1, so the
    // surface never grows: a 200x80 origin at (40,600) over a 1000x800 surface at (0,100) gives
    // scale 0.2 by 0.1 and translation 40 by 500.
    surface.setPivotX(0f);
    surface.setPivotY(0f);
    surface.setScaleX(Math.min(1f, origin.area.width() / (float) surface.getWidth()));
    surface.setScaleY(Math.min(1f, origin.area.height() / (float) surface.getHeight()));
    surface.setTranslationX(origin.area.left - location[0]);
    surface.setTranslationY(origin.area.top - location[1]);
    surface.setAlpha(.18f);
    return true;
  }

  private static void reset(View surface) {
    surface.setAlpha(1f);
    surface.setScaleX(1f);
    surface.setScaleY(1f);
    surface.setTranslationX(0f);
    surface.setTranslationY(0f);
  }

  /**
   * The source is held weakly so an Origin does not keep a view alive; the rotation is taken at
   * construction for valid() to compare.
   */
  static final class Origin {
    final WeakReference<View> source;
    final int rotation;
    final Rect area;

    Origin(View source, Rect area) {
      this.source = new WeakReference<>(source);
      rotation = SettingsGlassMotion.rotation(source);
      this.area = area;
    }
  }
}
