/*
 * A row of equally wide tab buttons drawn over a rounded indicator that slides to the selected
 * tab. Clicking a different tab restyles the buttons, moves the indicator and then reports the
 * index through choose. The indicator's width and offset come from the selected button's layout,
 * so position waits for a nonzero width, and a layout listener on the row repositions it whenever
 * that tab's size or left edge changes. Becoming hidden or detached snaps the indicator into place
 * without animation.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.function.IntConsumer;

final class HomeVisitorTabs extends FrameLayout {
    private final LinearLayout row;
    private final View indicator;
    private final HomeProfileRestore.Glass active;
    private final HomeProfileRestore.Glass inactive;
    private int selected;
    /**
     * positioned stays false until the indicator is placed once with a real width; destination is
     * the last left offset it was sent to; visible gates animation.
     */
    private boolean positioned;
    private float destination;
    private boolean visible;

    HomeVisitorTabs(Context context, String[] labels, int initial,
            IntConsumer choose, CreatorTheme theme) {
        super(context);
        // Clamps the initial index into the label range, so 5 with three labels selects 2.
        selected = Math.max(0, Math.min(initial, labels.length - 1));
        inactive = new HomeProfileRestore.Glass(theme.glass, theme.ink,
                theme.muted, 0xa3);
        active = new HomeProfileRestore.Glass(theme.selectedTop, theme.ink,
                theme.muted, 0xb9);
        indicator = new View(context);
        indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        indicator.setBackground(active.shape(context, 15f, theme.highlight));
        row = new LinearLayout(context);
        row.setPaddingRelative(dp(4), 0, dp(4), 0);
        for (int index = 0; index < labels.length; index++) {
            Button tab = new Button(context);
            tab.setText(labels[index]);
            tab.setAllCaps(false);
            tab.setTextSize(13f);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setContentDescription(labels[index]);
            tab.setMinimumHeight(dp(48));
            tab.setMinHeight(dp(48));
            tab.setMinimumWidth(dp(48));
            tab.setMinWidth(dp(48));
            tab.setStateListAnimator(null);
            tab.setFocusable(true);
            tab.setBackgroundTintList(null);
            tab.setBackground(feedback());
            tab.setPaddingRelative(dp(4), 0, dp(4), 0);
            // Zero width with weight 1 splits the row evenly between tabs.
            row.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            int target = index;
            tab.setOnClickListener(view -> {
                // Reselecting the current tab does nothing and does not call choose.
                if (target == selected) return;
                selected = target;
                updateSelection();
                position(true);
                choose.accept(target);
            });
        }
        float textSize = ((Button) row.getChildAt(0)).getTextSize();
        // Indicator height follows the text size with a 33dp floor. Example: 13sp text at 3x
        // density and normal font scale is 39px; 39 × 1.48 rounds to 58, plus 12 gives 70, below
        // 99, so the height is 99px.
        int height = Math.max(dp(33), Math.round(textSize * 1.48f) + dp(4));
        addView(indicator, new FrameLayout.LayoutParams(0, height,
                Gravity.CENTER_VERTICAL | Gravity.LEFT));
        addView(row, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateSelection();
        row.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            View tab = row.getChildAt(selected);
            // Repositions without animation when the indicator has never been placed or the
            // selected tab's width or left edge moved.
            if (!positioned || indicator.getLayoutParams().width != tab.getWidth()
                    || destination != tab.getLeft()) {
                position(false);
            }
        });
    }

    private int dp(int value) {
        return CreatorGlass.dp(getContext(), value);
    }

    private GradientDrawable focusOutline(int color) {
        GradientDrawable outline = new GradientDrawable();
        outline.setColor(Color.TRANSPARENT);
        outline.setCornerRadius(dp(15));
        outline.setStroke(dp(2), color);
        return outline;
    }

    /**
     * StateListDrawable uses the first matching entry, so the focused-and-selected outline must
     * precede the focused-only one; unfocused tabs get a transparent layer. The ripple is tinted
     * by selection and clipped to the 15dp rounded mask.
     */
    private RippleDrawable feedback() {
        StateListDrawable outline = new StateListDrawable();
        outline.addState(new int[] {
                android.R.attr.state_enabled,
                android.R.attr.state_focused,
                android.R.attr.state_selected
        }, focusOutline(active.ink));
        outline.addState(new int[] {
                android.R.attr.state_enabled,
                android.R.attr.state_focused
        }, focusOutline(inactive.ink));
        outline.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(dp(15));
        mask.setColor(Color.WHITE);
        return new RippleDrawable(new ColorStateList(new int[][] {
            new int[] {android.R.attr.state_selected}, new int[0]
        }, new int[] {
            HomeProfileRestore.withAlpha(active.ink, 44),
            HomeProfileRestore.withAlpha(inactive.ink, 44)
        }), outline, mask);
    }

    private void updateSelection() {
        for (int index = 0; index < row.getChildCount(); index++) {
            Button tab = (Button) row.getChildAt(index);
            boolean current = index == selected;
            tab.setSelected(current);
            tab.setTypeface(Typeface.DEFAULT, current ? Typeface.BOLD : Typeface.NORMAL);
            int color = current ? active.ink : inactive.secondary;
            // Disabled tabs keep the same color at alpha 145.
            tab.setTextColor(new ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_enabled}, new int[0]
            }, new int[] {HomeProfileRestore.withAlpha(color, 145), color}));
        }
    }

    private void position(boolean animate) {
        View tab = row.getChildAt(selected);
        int width = tab.getWidth();
        // Before the first layout the tab has no width; leaving positioned false lets the layout
        // listener retry.
        if (width == 0) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                indicator.getLayoutParams();
        if (params.width != width) {
            params.width = width;
            indicator.setLayoutParams(params);
        }
        destination = tab.getLeft();
        indicator.animate().cancel();
        // Animates only after a first placement, when asked to, while visible and when
        // CreatorGlass.motion allows it; the indicator starts stretched wide and settles to normal
        // scale while sliding over 250 ms.
        if (positioned && animate && visible && CreatorGlass.motion(getContext())) {
            indicator.setScaleX(1.12f);
            indicator.setScaleY(0.96f);
            indicator.animate().translationX(destination).scaleX(1f).scaleY(1f)
                    .setDuration(250L)
                    .setInterpolator(new OvershootInterpolator(0.65f)).start();
        } else {
            indicator.setTranslationX(destination);
            indicator.setScaleX(1f);
            indicator.setScaleY(1f);
        }
        positioned = true;
    }

    @Override
    public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        this.visible = visible;
        // Hidden tabs snap to the target so no half-finished slide remains when they show again.
        if (!visible) position(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing visible first makes the position call snap instead of animate.
        visible = false;
        position(false);
        super.onDetachedFromWindow();
    }
}
