/*
 * Positions a small floating preview tile inside a FrameLayout and lets the user drag it, snapping
 * it to the left or right edge on release. The instance keeps the tile's position in root content
 * coordinates and its chosen side, and applies them as translations. Layout changes of the root or
 * header re-run layout(), touch events feed updateDrag and finishDrag, and an accessibility action
 * flips sides. The static ordinary and animateOrdinary helpers instead place a preview through its
 * layout margins and animate a margin change.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

final class CallPreviewDock {
    private final FrameLayout root;
    private final View tile;
    private final View header;
    private final int slop;
    /**
     * Which edge the tile snaps to; x and y are its top-left in root content coordinates, and a y
     * below zero means not placed yet.
     */
    private boolean right = true;
    private int x;
    private int y = -1;
    /**
     * Raw screen coordinates of the touch-down and the tile's content position at that moment;
     * drag deltas are measured from them.
     */
    private float downX;
    private float downY;
    private float startX;
    private float startY;
    private boolean dragging;
    private boolean moved;

    static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Ties go to max, e.g. value 50 between 10 and 90 gives 90.
     */
    static int nearest(int value, int min, int max) {
        return value - min >= max - value ? max : min;
    }

    /**
     * Works in root content coordinates and writes the clamped size and margins into params
     * without calling setLayoutParams, so the caller applies them. Returns early until the root
     * has been measured.
     */
    static void ordinary(FrameLayout root, FrameLayout.LayoutParams params, boolean settle) {
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) return;
        int margin = dp(root, 10);
        int left = 0;
        int top = 0;
        int right = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        int bottom = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
        int innerHeight = bottom;
        WindowInsets insets = root.getRootWindowInsets();
        if (insets != null) {
            android.graphics.Insets safe = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            View window = root.getRootView();
            int[] windowLocation = new int[2];
            int[] rootLocation = new int[2];
            window.getLocationInWindow(windowLocation);
            root.getLocationInWindow(rootLocation);
            // Converts window coordinates into root content coordinates, so insets measured
            // against the window narrow the bounds where the root is drawn under the bars.
            int offsetX = windowLocation[0] - rootLocation[0] - root.getPaddingLeft();
            int offsetY = windowLocation[1] - rootLocation[1] - root.getPaddingTop();
            left = Math.max(left, safe.left + offsetX);
            top = Math.max(top, safe.top + offsetY);
            right = Math.min(right, window.getWidth() - safe.right + offsetX);
            bottom = Math.min(bottom, window.getHeight() - safe.bottom + offsetY);
        }
        View controls = root.findViewWithTag("realtime-video-controls");
        // Preferred preview top: 64dp below the safe top.
        int maxY = top + dp(root, 64);
        // Lowest allowed edge: the top of a visible tagged controls view, else a reserved band of
        // 245dp or two fifths of the inner height, whichever is smaller.
        int bottomLimit;
        if (controls != null && controls.isShown() && controls.getTop() > 0) {
            bottomLimit = Math.min(bottom, controls.getTop() - root.getPaddingTop());
        } else {
            bottomLimit = bottom - Math.min(dp(root, 245), innerHeight * 2 / 5);
        }
        // The band start may not push a 48dp tile plus margin below bottomLimit. At density 2 with
        // no controls, top 0 and inner height 2000: bottomLimit is 2000 - 490 = 1510, maxY is
        // min(128, 1394) = 128, and the height left is 1510 - 20 - 128 = 1362.
        maxY = Math.max(top + margin, Math.min(maxY,
                bottomLimit - dp(root, 48) - margin));
        left += margin;
        // From here right and bottom hold the available width and height rather than edges, and
        // are kept at least 1.
        right = Math.max(1, right - margin - left);
        bottom = Math.max(1, bottomLimit - margin - maxY);

        params.height = Math.min(params.height, bottom);
        params.width = Math.min(params.width, right);
        // Width is also capped at 70% of the height to keep a portrait shape.
        params.width = Math.min(params.width, Math.max(1, params.height * 7 / 10));
        params.leftMargin = clamp(params.leftMargin, left, left + right - params.width);
        if (settle) {
            params.leftMargin = nearest(params.leftMargin, left, left + right - params.width);
        }
        params.topMargin = clamp(params.topMargin, maxY, maxY + bottom - params.height);
    }

    /**
     * Call before changing the preview's margins: it records the current x and, on the next
     * layout, if the view landed at targetX, offsets it back to the old spot and slides it into
     * place over 180ms. Skips when the view is not laid out, is detached, animators are off, or
     * the move is under one pixel.
     */
    static void animateOrdinary(View preview, int targetX) {
        if (preview == null || !preview.isLaidOut() || preview.getParent() == null
                || !ValueAnimator.areAnimatorsEnabled()) return;
        int targetLeft = targetX + ((View) preview.getParent()).getPaddingLeft();
        float from = preview.getX();
        if (Math.abs(from - targetLeft) < 1f) return;
        preview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top,
                    int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // One-shot: removed at once so only the layout that applies the new margin is
                // animated.
                view.removeOnLayoutChangeListener(this);
                if (view.getVisibility() != View.VISIBLE || left != targetLeft
                        || view.getParent() == null) {
                    return;
                }
                view.animate().cancel();
                view.setTranslationX(from - left);
                view.animate().translationX(0f).setDuration(180).start();
            }
        });
    }

    CallPreviewDock(FrameLayout root, View tile, View header) {
        this.root = root;
        this.tile = tile;
        this.header = header;
        slop = ViewConfiguration.get(root.getContext()).getScaledTouchSlop();
        // Root and header size changes re-run layout(), since the header bottom limits the area.
        View.OnLayoutChangeListener layout = (view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) layout();
        };
        root.addOnLayoutChangeListener(layout);
        header.addOnLayoutChangeListener(layout);
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        tile.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // The label names the opposite side and is read from the current side each time
                // the node is built.
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        android.R.id.custom, right ? "将小窗移到左侧" : "将小窗移到右侧"));
            }

            @Override public boolean performAccessibilityAction(View view, int action, Bundle arguments) {
                if (action == android.R.id.custom) {
                    switchSide();
                    return true;
                }
                return super.performAccessibilityAction(view, action, arguments);
            }
        });
        tile.setOnTouchListener(this::touch);
    }

    /**
     * Area the tile may occupy in root content coordinates: below the header plus a 10dp margin,
     * and inset by that margin on the other sides; right and bottom never fall below left and top.
     */
    private Rect area() {
        int margin = dp(root, 10);
        int right = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        int bottom = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
        int top = Math.max(0, header.getBottom() - root.getPaddingTop()) + margin;
        return new Rect(margin, top, Math.max(margin, right - margin),
                Math.max(top, bottom - margin));
    }

    void switchSide() {
        if (dragging || tile.getVisibility() != View.VISIBLE) return;
        Rect bounds = area();
        right = !right;
        x = right ? Math.max(bounds.left, bounds.right - tile.getWidth()) : bounds.left;
        move(true);
    }

    void layout() {
        // Skipped mid-drag so layout passes don't fight the finger; a GONE tile stays hidden.
        if (dragging || tile.getVisibility() == View.GONE || root.getWidth() == 0) return;
        Rect bounds = area();
        // Less than 48dp in either dimension hides the tile as INVISIBLE, which the next roomy
        // layout undoes.
        if (bounds.height() < dp(root, 48) || bounds.width() < dp(root, 48)) {
            tile.setVisibility(View.INVISIBLE);
            return;
        }
        if (tile.getVisibility() == View.INVISIBLE) tile.setVisibility(View.VISIBLE);
        // Height is up to 144dp and width is 70% of it, kept between 48dp and 100dp and within the
        // area: at density 2 with ample room, a height of 288 gives 201, capped to 200.
        int height = Math.min(dp(root, 144), bounds.height());
        int width = Math.min(bounds.width(), Math.min(dp(root, 100),
                Math.max(dp(root, 48), height * 7 / 10)));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tile.getLayoutParams();
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            tile.setLayoutParams(params);
        }
        x = right ? bounds.right - width : bounds.left;
        // First placement goes to the top; later the remembered y is kept within the area.
        y = y < 0 ? bounds.top : clamp(y, bounds.top, bounds.bottom - height);
        move(false);
    }

    /**
     * The tile keeps its layout position; the translation is the distance from there to the
     * target. Any running animation is cancelled so a new move starts from the current spot.
     */
    private void move(boolean animate) {
        float left = x + root.getPaddingLeft();
        float top = y + root.getPaddingTop();
        float translationX = left - tile.getLeft();
        float translationY = top - tile.getTop();
        tile.animate().cancel();
        if (animate && ValueAnimator.areAnimatorsEnabled()) {
            tile.animate().translationX(translationX).translationY(translationY)
                    .setDuration(180).start();
        } else {
            tile.setTranslationX(translationX);
            tile.setTranslationY(translationY);
        }
    }

    void cancelDrag() {
        dragging = false;
        moved = false;
        tile.animate().cancel();
    }

    /**
     * Snaps to the nearer side from the visual position, which includes translation, so even a tap
     * without movement re-snaps; y stays where dropped, clamped to the area.
     */
    private void finishDrag() {
        if (!dragging) return;
        dragging = false;
        moved = false;
        Rect bounds = area();
        int leftX = bounds.left;
        int maxX = Math.max(leftX, bounds.right - tile.getWidth());
        x = nearest(Math.round(tile.getX() - root.getPaddingLeft()), leftX, maxX);
        right = x == maxX;
        y = clamp(Math.round(tile.getY() - root.getPaddingTop()),
                bounds.top, Math.max(bounds.top, bounds.bottom - tile.getHeight()));
        move(true);
    }

    private void updateDrag(MotionEvent event) {
        if (!dragging) return;
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        // Moving starts once either axis exceeds touch slop and stays on for the rest of the
        // gesture. Raw coordinates keep the delta unaffected by the tile's own translation.
        if (Math.abs(dx) > slop || Math.abs(dy) > slop) moved = true;
        if (!moved) return;
        Rect bounds = area();
        int leftX = bounds.left;
        int topY = bounds.top;
        int maxX = Math.max(leftX, bounds.right - tile.getWidth());
        int maxY = Math.max(topY, bounds.bottom - tile.getHeight());
        x = clamp(Math.round(startX + dx), leftX, maxX);
        y = clamp(Math.round(startY + dy), topY, maxY);
        move(false);
    }

    private boolean touch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tile.animate().cancel();
                // Start positions are the visual ones, so a drag begun mid-animation continues
                // from where the tile is.
                startX = tile.getX() - root.getPaddingLeft();
                startY = tile.getY() - root.getPaddingTop();
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = true;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                updateDrag(event);
                return true;
            // A second finger ends the drag; later moves and the up event are then ignored.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                finishDrag();
                return true;
            case MotionEvent.ACTION_UP:
                // The last position is applied before snapping.
                updateDrag(event);
                finishDrag();
                return true;
            // Every event is consumed so the tile keeps receiving the gesture.
            default:
                return true;
        }
    }
}
