/*
 * Pads a frame by the system-bar and display-cutout insets so ordinary children stay clear of the
 * bars and cutout. Children that match the parent in both dimensions get negative margins equal to
 * that padding, so they still fill the whole frame. Insets are applied on attach from the root
 * window insets, and again on every later inset dispatch. placeVideoTitle is a separate helper
 * that stacks a title below a preview view inside such a frame.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Insets;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

final class CallInsetFrame extends FrameLayout {
    CallInsetFrame(Context context) {
        super(context);
        setClipToPadding(false);
    }

    /**
     * Does nothing unless both views exist and already carry FrameLayout params. The title's top
     * margin is the preview's top margin plus its params height plus 8dp, e.g. 40 + 360 + 16 =
     * 416px at density 2, so the preview is expected to have a fixed pixel height.
     */
    static void placeVideoTitle(TextView title, View preview) {
        if (title == null || preview == null || !(preview.getLayoutParams() instanceof LayoutParams) || !(title.getLayoutParams() instanceof LayoutParams)) {
            return;
        }
        float density = title.getResources().getDisplayMetrics().density;
        LayoutParams previewParams = (LayoutParams) preview.getLayoutParams();
        LayoutParams titleParams = (LayoutParams) title.getLayoutParams();
        titleParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        titleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        titleParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = previewParams.topMargin + previewParams.height
                + Math.round(8f * density);
        titleParams.setMarginStart(Math.round(24f * density));
        titleParams.setMarginEnd(Math.round(24f * density));
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(titleParams);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WindowInsets insets = getRootWindowInsets();
        if (insets != null) applySafeArea(insets);
        // Reading the root insets covers the first frame; the request makes later dispatches reach
        // onApplyWindowInsets.
        requestApplyInsets();
    }

    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        applySafeArea(insets);
        return insets;
    }

    private void applySafeArea(WindowInsets insets) {
        // Visibility is ignored, so the padding stays the same while the bars are hidden and
        // content does not jump.
        android.graphics.Insets safe = insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        int left = safe.left;
        int top = safe.top;
        int right = safe.right;
        int bottom = safe.bottom;
        // Padding is set only when it changes, because setPadding requests a new layout.
        if (getPaddingLeft() != left || getPaddingTop() != top
                || getPaddingRight() != right || getPaddingBottom() != bottom) {
            setPadding(left, top, right, bottom);
        }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Margins are rewritten before each measure so full-bleed children follow the current
        // padding.
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (params.width == ViewGroup.LayoutParams.MATCH_PARENT
                    && params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                params.setMargins(-getPaddingLeft(), -getPaddingTop(),
                        -getPaddingRight(), -getPaddingBottom());
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
