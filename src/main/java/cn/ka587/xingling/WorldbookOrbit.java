/*
 * Shows up to five worldbook covers as a turning carousel. Every tile is laid out in one shared
 * centered box, and arrange() places each tile on a circle by setting its translation, scale, tilt
 * and elevation from the shared phase value. While canTurn() holds, a Choreographer frame loop
 * advances phase over time. A touch stops the loop; a horizontal drag takes over the gesture and
 * moves or snaps phase; release starts the loop again. Scroll, focus, window-focus and
 * touch-exploration changes call schedule() again, so the loop starts and stops as the view
 * becomes usable or not.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

final class WorldbookOrbit extends FrameLayout {
    /**
     * Receives the tapped book's JSON and the tile view that shows it.
     */
    interface Open { void book(JSONObject item, View cover); }
    private static final int MAX_TILES = 5;
    private final NativeStoryWorld.Palette p; private final NativeApiClient api; private final Open open;
    private final AccessibilityManager access; private final Rect visible = new Rect();
    private final ViewTreeObserver.OnScrollChangedListener scroll = this::schedule;
    private final ViewTreeObserver.OnGlobalFocusChangeListener focus = (ignored, ignoredFocus) -> schedule();
    private final AccessibilityManager.TouchExplorationStateChangeListener exploration = enabled -> { arrange(); schedule(); };
    /**
     * phase is the carousel position in tile steps, kept in [0, count) by wrap(); a whole number
     * puts one tile exactly at the front. at is the previous frame time in nanoseconds, or 0 when
     * the next frame should only record a time.
     */
    private ViewTreeObserver observer; private float phase, downX, downPhase, downY; private long at;
    /**
     * scheduled mirrors whether tick is posted; pressed blocks turning while a finger is down;
     * sweeping marks a drag this view has taken from its children.
     */
    private boolean scheduled, pressed, sweeping; private int frontWidth, frontHeight;
    WorldbookOrbit(Context context, NativeStoryWorld.Palette palette, NativeApiClient client, Open opener) {
        super(context); p = palette; api = client; open = opener;
        access = context.getSystemService(AccessibilityManager.class); setClipChildren(false); setVisibility(GONE);
        RoleCardEffects.track(this);
    }

    void bind(List<JSONObject> books) {
        // Tiles are compared to the new list by object identity, so equal JSON held in new objects
        // still rebuilds every tile and resets phase to 0.
        int next = Math.min(books.size(), MAX_TILES); boolean same = next == getChildCount();
        for (int i = 0; same && i < next; i++) same = ((Cover) getChildAt(i)).item == books.get(i);
        if (same) return; stop(); removeAllViews(); phase = 0;
        for (int i = 0; i < next; i++) addView(new Cover(books.get(i)));
        setVisibility(next == 0 ? GONE : VISIBLE); requestLayout();
    }
    /**
     * Continuous movement needs the motion setting and touch exploration off; otherwise tiles snap
     * to whole steps and a drag does not follow the finger.
     */
    private boolean motion() {
        return RoleCardEffects.motion(getContext()) && (access == null || !access.isTouchExplorationEnabled());
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int width = MeasureSpec.getSize(wSpec);
        // With no tiles the view takes zero height.
        if (getChildCount() == 0) { super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)); return; }
        // Tiles are narrower when there are several, so side tiles stay in view: a 400 px width
        // gives 272 px with several tiles and 368 px with one, both capped at 288dp.
        frontWidth = Math.min(WorldbookNativeUi.dp(getContext(), 288), Math.max(0, (int) (width * (getChildCount() > 1 ? .68f : .92f))));
        int text = (int) Math.ceil(getResources().getDisplayMetrics().scaledDensity * 42);
        // The image area is 0.67 of the tile width, clamped to 108–179dp, plus caption room of
        // 42sp rounded up, so it follows the user's font size.
        frontHeight = Math.min(WorldbookNativeUi.dp(getContext(), 179), Math.max(WorldbookNativeUi.dp(getContext(), 108), (int) (frontWidth * .67f))) + text;
        for (int i = 0; i < getChildCount(); i++) { ViewGroup.LayoutParams p = getChildAt(i).getLayoutParams(); p.width = frontWidth; p.height = frontHeight; }
        // The extra 20dp covers the 8dp top offset from onLayout and leaves room below the tile.
        super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(frontHeight + WorldbookNativeUi.dp(getContext(), 20), MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every tile gets the same box; arrange() then moves tiles only through view transforms,
        // so turning never needs a new layout pass.
        int ownLeft = (getWidth() - frontWidth) / 2, ownTop = WorldbookNativeUi.dp(getContext(), 8);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(ownLeft, ownTop, ownLeft + frontWidth, ownTop + frontHeight);
        arrange(); schedule();
    }

    private void arrange() {
        int count = getChildCount(); if (count == 0) return; boolean motion = motion();
        // Without motion the phase is rounded, so a tile always sits squarely at the front.
        float turn = motion ? phase : Math.round(phase);
        // With three or more tiles, angles are spread evenly round a full circle and shifted by
        // turn; a single tile gets angle 0 and stays in front.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i); double angle;
            // With two tiles, the offset i - turn is wrapped into -1..1 before scaling, so neither
            // tile goes far enough back to be hidden; at phase 0 the second tile gets offset -1
            // and sits to the left.
            if (count == 2) angle = (i - turn - 2 * Math.round((i - turn) / 2f)) * 1.7278759594743864;
            else if (count < 3) angle = 0;
            else angle = 2 * Math.PI * (i - turn) / Math.max(3, count);
            // Tiles near the back are hidden: with five tiles at phase 0, tile 2 is at 4π/5
            // (cosine about -0.81) and is hidden, while tile 1 at 2π/5 (cosine about 0.31) stays
            // visible.
            double cosine = Math.cos(angle); child.setVisibility(cosine < -.52 ? INVISIBLE : VISIBLE);
            // front runs from 0 at the back to 1 at the front; it drives the drop, the scale (0.78
            // to 1) and the elevation below.
            float front = (float) ((cosine + 1) / 2);
            float side = (float) Math.sin(angle);
            child.setTranslationX(getWidth() * side * .245f);
            child.setTranslationY((1 - front) * WorldbookNativeUi.dp(getContext(), 8));
            float scale = .78f + front * .22f; child.setScaleX(scale); child.setScaleY(scale);
            child.setRotationY(motion ? side * -4f : 0);
            // Elevation grows toward the front, so the front tile draws over the side tiles even
            // though they share one box.
            child.setTranslationZ(front * WorldbookNativeUi.dp(getContext(), 8));
        }
    }

    /**
     * Turning also needs no touch or focus inside the carousel, a focused and visible window, and
     * at least min(height, 48dp) of the view on screen.
     */
    private boolean canTurn() {
        return getChildCount() > 1 && !pressed && !hasFocus() && isAttachedToWindow() && hasWindowFocus()
                && isShown() && getWindowVisibility() == VISIBLE && RoleCardEffects.rotation(getContext())
                && motion() && getLocalVisibleRect(visible)
                && visible.height() >= Math.min(getHeight(), WorldbookNativeUi.dp(getContext(), 48)) && getHeight() > 0;
    }
    /**
     * Failing canTurn() cancels any pending frame; otherwise at most one frame callback is posted
     * at a time.
     */
    private void schedule() {
        if (!canTurn()) { stop(); return; }
        if (!scheduled) { scheduled = true; Choreographer.getInstance().postFrameCallback(tick); }
    }
    private final Choreographer.FrameCallback tick = this::frame;
    /**
     * Clearing at makes the next frame only record a time, so a restart does not jump by the
     * paused interval.
     */
    private void stop() {
        if (scheduled) Choreographer.getInstance().removeFrameCallback(tick); scheduled = false; at = 0;
    }
    private void frame(long now) {
        scheduled = false; if (!canTurn()) { at = 0; return; }
        if (at != 0) {
            int count = getChildCount();
            // One full cycle of count steps takes rotationSeconds. For example, with 5 tiles, 20
            // seconds and a 16 ms frame, phase grows by 5 × 16e6 / 20e9 = 0.004. Frame gaps are
            // capped at 42 ms, so a stall cannot make a large jump.
            phase = wrap(phase + count * Math.min(42_000_000L, Math.max(0L, now - at))
                    / (RoleCardEffects.rotationSeconds(getContext()) * 1_000_000_000f), count);
            arrange();
        } at = now; schedule();
    }
    /**
     * Handles negatives, e.g. -0.3 with 5 tiles gives 4.7; a count below 1 gives 0.
     */
    private static float wrap(float value, int count) {
        return count < 1 ? 0 : (value % count + count) % count;
    }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); schedule(); }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); observer = getViewTreeObserver();
        observer.addOnScrollChangedListener(scroll);
        observer.addOnGlobalFocusChangeListener(focus);
        if (access != null) access.addTouchExplorationStateChangeListener(exploration);
        schedule();
    }
    @Override protected void onDetachedFromWindow() {
        stop(); pressed = sweeping = false;
        if (observer != null && observer.isAlive()) {
            observer.removeOnScrollChangedListener(scroll);
            observer.removeOnGlobalFocusChangeListener(focus);
        } observer = null;
        if (access != null) access.removeTouchExplorationStateChangeListener(exploration);
        super.onDetachedFromWindow();
    }
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // A finger down anywhere in the carousel, including on a tile's button, stops turning
        // before children see the event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { pressed = true; stop(); }
        boolean result = super.dispatchTouchEvent(event);
        // An unhandled event or the end of the gesture clears the touch state and lets turning
        // resume.
        if (!result || event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pressed = sweeping = false; schedule();
        } return result;
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // The start point and phase are recorded here because ACTION_DOWN usually goes on to a
            // tile's button, not to onTouchEvent.
            case MotionEvent.ACTION_DOWN -> { downX = event.getX(); downY = event.getY(); downPhase = phase; }
            case MotionEvent.ACTION_MOVE -> {
                float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - downY);
                // A drag is taken only with one pointer, past touch slop, and mostly sideways (dx
                // over 1.45 × dy), so vertical scrolls pass to the parent.
                if (getChildCount() > 1 && event.getPointerCount() == 1
                        && dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > dy * 1.45f) {
                    // Stops ancestors such as a scrolling container from stealing the rest of the
                    // drag.
                    sweeping = true; getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
        }
        return false;
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!sweeping) return super.onTouchEvent(event);
        // Drag distance in steps, positive when dragging left: one step per 0.66 of the tile
        // width, but never less than 80dp.
        float delta = (downX - event.getX()) / Math.max(WorldbookNativeUi.dp(getContext(), 80), frontWidth * .66f);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE -> {
                // Each case ends at its own block, so MOVE does not reach UP; without motion the
                // tiles stay still until release.
                if (motion()) { phase = wrap(downPhase + delta, getChildCount()); arrange(); } }
            case MotionEvent.ACTION_UP -> {
                // A flick between 0.16 and 0.5 steps still turns one whole step; for example, 0.3
                // becomes 1, 0.1 rounds back to 0, and 0.6 rounds to 1.
                if (Math.abs(delta) > .16f && Math.abs(delta) < .5f) delta = Math.signum(delta);
                phase = wrap(Math.round(downPhase + delta), getChildCount()); arrange(); }
            case MotionEvent.ACTION_CANCEL -> { phase = wrap(Math.round(phase), getChildCount()); arrange(); }
        } return true;
    }

    /**
     * One carousel tile; item keeps the exact JSON object that bind() compares against.
     */
    private final class Cover extends FrameLayout {
        final JSONObject item;
        Cover(JSONObject value) {
            super(WorldbookOrbit.this.getContext()); item = value; Context context = getContext();
            setBackground(WorldbookNativeUi.shape(context, p.panel, p.edge, 20));
            int inset = WorldbookNativeUi.dp(context, 2); setPadding(inset, inset, inset, inset);
            // The large camera distance keeps the small rotationY tilt from arrange()
            // flat-looking.
            setClipToOutline(true); setCameraDistance(WorldbookNativeUi.dp(context, 1800));
            LinearLayout layout = WorldbookNativeUi.col(context);
            // The image and caption are hidden from accessibility; the overlay button below
            // carries the spoken label instead.
            layout.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{p.glass, p.panel, p.bg}));
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            String title = value.optString("title", "世界书");
            TextView caption = WorldbookNativeUi.text(context, title, 15, p.text, true);
            caption.setMaxLines(2); caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setGravity(Gravity.CENTER_VERTICAL);
            WorldbookNativeUi.pad(caption, 10, 5);
            layout.addView(caption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A full-size button on top takes every tap on the tile and passes the book and this
            // tile to the opener.
            Button hit = WorldbookShelves.hit(context, p, 20, () -> open.book(value, this));
            hit.setContentDescription("查看世界书：" + title);
            addView(hit, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            RoleCardEffects.installPlaza(this);
            WorldbookShelves.cover(api, image,
                    WorldbookNativeUi.getText(value, "cover_url"));
        }
    }
}
