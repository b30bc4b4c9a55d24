/*
 * Builds a vertical toolbar whose top slot is a fixed-height stack that swaps between a scope row
 * (two scope buttons over a sliding capsule, plus a search opener) and a search row around a
 * caller-supplied EditText, followed by a divider, a filter/shuffle row and a summary label that
 * starts hidden. Clicks run the callbacks passed to the constructor, and a scope click updates the
 * selection before onScope runs. The shared state is selectedScope and searching. The capsule
 * position is derived from button geometry, so it is corrected again after each layout. The
 * worldbook methods relabel the scopes, add focus outlines and resize the stack.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

// The inline browse toolbar: recommendation/following capsule, search, filter and refresh.
final class CreatorBrowseBar extends LinearLayout {
    /**
     * Left package-visible so callers can read the query, update the summary and drive the action
     * frames directly; for frames, getChildAt(0) is the real control.
     */
    final EditText input;
    final TextView summary;
    final FrameLayout filter;
    final FrameLayout shuffle;
    final FrameLayout closeSearch;
    final FrameLayout openSearch;

    private final LinearLayout scopeButtons;
    /**
     * Index 0 is the "推荐" scope and index 1 the caller's followingLabel; selectedScope indexes
     * this array.
     */
    private final Button[] scopes = new Button[2];
    private final LinearLayout lookup;
    private final LinearLayout navigation;
    private final FrameLayout track;
    private final View capsule;
    private final CreatorTheme theme;
    /**
     * Written only by select, and read by the click guard and by moveCapsule.
     */
    private int selectedScope;
    /**
     * Tells which child of the stack is visible, and lets showSearch ignore repeated calls.
     */
    private boolean searching;

    /**
     * Uses "关注" as the second scope label and starts on scope 0.
     */
    CreatorBrowseBar(Context context, CreatorTheme theme, EditText input, IntConsumer onScope,
                     Runnable onOpenSearch, Runnable onCloseSearch, Runnable onSubmitSearch,
                     Runnable onFilter, Runnable onShuffle) {
        this(context, theme, input, onScope, onOpenSearch, onCloseSearch, onSubmitSearch,
                onFilter, onShuffle, "关注", 0);
    }

    /**
     * Scope buttons must exist before select runs; at that point their widths are still 0, so the
     * capsule is placed later by the layout listener.
     */
    CreatorBrowseBar(Context context, CreatorTheme theme, EditText input, IntConsumer onScope,
                     Runnable onOpenSearch, Runnable onCloseSearch, Runnable onSubmitSearch,
                     Runnable onFilter, Runnable onShuffle, String followingLabel, int initialScope) {
        super(context);
        this.theme = theme;
        this.input = input;
        setOrientation(VERTICAL);
        setPaddingRelative(dp(8), dp(2), dp(8), dp(6));
        setBackground(theme.panel(context, 22));
        var label = CreatorGlass.label(context, "推荐", 14, theme.ink, true);
        // Grows with font scale; at density 2 a 28px label gives round(39.2)+28=67px, below the
        // 96px minimum, while a 56px label gives 78+28=106px.
        int scopeHeight = Math.max(dp(48), Math.round(label.getTextSize() * 1.4f) + dp(14));
        var navigationStack = new FrameLayout(context);
        addView(navigationStack, new LayoutParams(
                LayoutParams.MATCH_PARENT, scopeHeight));

        navigation = row();
        navigationStack.addView(navigation, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The capsule is added to the track before the buttons, so it draws beneath their text;
        // its width stays 0 until moveCapsule sets it.
        track = new FrameLayout(context);
        navigation.addView(track, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        capsule = new View(context);
        capsule.setBackground(theme.selected(context, 15));
        capsule.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        var capsuleLayout = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        capsuleLayout.topMargin = dp(3);
        capsuleLayout.bottomMargin = dp(3);
        track.addView(capsule, capsuleLayout);
        scopeButtons = row();
        track.addView(scopeButtons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        String[] labels = {"推荐", followingLabel};
        for (int i = 0; i < scopes.length; i++) {
            int scope = i;
            var button = caption(labels[i], 14);
            button.setBackground(ripple(null));
            // Re-tapping the selected scope does nothing, so onScope fires only on a real change.
            button.setOnClickListener(v -> {
                if (selectedScope == scope) return;
                select(scope, true);
                onScope.accept(scope);
            });
            scopeButtons.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            scopes[i] = button;
        }
        openSearch = action("search", "搜索", null, onOpenSearch);
        navigation.addView(openSearch, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
        // Button bounds are known only after layout, and they change on resize, so any change
        // snaps the capsule without animation.
        scopeButtons.addOnLayoutChangeListener((ignored, left, top, right, bottom, oldLeft, oldTop,
                                                oldRight, oldBottom) -> {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                moveCapsule(false);
            }
        });
        // Any initialScope other than 1 falls back to scope 0.
        select(initialScope == 1 ? 1 : 0, false);

        // Shares the stack's frame with navigation; showSearch makes exactly one of the two
        // visible.
        lookup = row();
        lookup.setBackground(theme.panel(context, 17));
        lookup.setVisibility(GONE);
        navigationStack.addView(lookup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        var submit = action("search", "提交搜索", null, onSubmitSearch);
        lookup.addView(submit, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
        // The caller's EditText is restyled in place and stays owned by the caller, who reads its
        // text on submit.
        input.setSingleLine(true);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(dp(4), 0, dp(4), 0);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setTextSize(14);
        input.setTextColor(theme.ink);
        input.setHintTextColor(theme.muted);
        lookup.addView(input, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        closeSearch = action("close", "关闭搜索", null, onCloseSearch);
        lookup.addView(closeSearch, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));

        var divider = new View(context);
        divider.setBackgroundColor(theme.line);
        var dividerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        dividerLayout.setMarginStart(dp(5));
        dividerLayout.setMarginEnd(dp(5));
        addView(divider, dividerLayout);

        var tools = row();
        addView(tools, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Passing non-null text builds Buttons with labels, which the worldbook methods rely on
        // when they cast these children.
        filter = action("filter", "筛选", "筛选", onFilter);
        tools.addView(filter, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        shuffle = action("shuffle", "换一批", "换一批", onShuffle);
        tools.addView(shuffle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // Stays hidden until indicateFilters receives non-empty text.
        summary = CreatorGlass.label(context, "", 12, theme.muted, false);
        summary.setPaddingRelative(dp(9), dp(2), dp(9), dp(5));
        summary.setGravity(Gravity.START);
        summary.setVisibility(GONE);
        addView(summary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(float value) {
        return CreatorGlass.dp(getContext(), value);
    }

    private LinearLayout row() {
        var row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * TextView's setMinHeight/setMinWidth and View's setMinimumHeight/setMinimumWidth are separate
     * limits, so both are set to keep a 48dp target; clearing the tint and state animator lets the
     * custom background show unchanged and without elevation.
     */
    private Button caption(String text, int size) {
        var button = new Button(getContext());
        button.setText(text);
        button.setTextSize(size);
        button.setTextColor(theme.ink);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setPaddingRelative(dp(6), dp(8), dp(6), dp(8));
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setFocusable(true);
        return button;
    }

    /**
     * The white mask only shapes the ripple into a 14dp rounded rect; with null content, as for
     * the scope buttons, nothing but the ripple is drawn.
     */
    private RippleDrawable ripple(GradientDrawable content) {
        var mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(dp(14));
        return new RippleDrawable(
                ColorStateList.valueOf(CreatorTheme.alpha(theme.ink, 52)), content, mask);
    }

    /**
     * With null text the control is an icon-only ImageButton that fills the frame and carries the
     * description for accessibility; otherwise it is a bold caption with the glyph on its start
     * side, wrapped vertically.
     */
    private FrameLayout action(String name, String description, String text, Runnable action) {
        var context = getContext();
        var target = text == null
                ? new ImageButton(context) : caption(text, 13);
        if (target instanceof TextView caption) {
            caption.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            caption.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    new Glyph(name), null, null, null);
            caption.setCompoundDrawablePadding(dp(3));
        } else {
            var button = (ImageButton) target;
            button.setImageDrawable(new Glyph(name));
            button.setBackgroundTintList(null);
            button.setStateListAnimator(null);
            button.setFocusable(true);
            button.setContentDescription(description);
            button.setPadding(0, 0, 0, 0);
        }
        // The container forwards its enabled and selected state to the inner control.
        var frame = new FrameLayout(context) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                target.setEnabled(enabled);
            }

            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                target.setSelected(selected);
            }
        };
        // Hides the wrapper from accessibility so only the inner control is announced.
        frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        target.setTooltipText(description);
        target.setOnClickListener(v -> action.run());
        target.setMinimumHeight(dp(48));
        target.setMinimumWidth(dp(48));
        frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, text == null ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT));
        tint(frame, false);
        return frame;
    }

    /**
     * Rebuilds the inner control's background each time: a ripple over a selected or plain panel
     * shape, inset 3dp on every side so neighbouring controls do not touch.
     */
    private void tint(FrameLayout button, boolean active) {
        var context = getContext();
        View target = button.getChildAt(0);
        var mask = new InsetDrawable(ripple(active
                ? theme.selected(context, 14) : theme.panel(context, 14)),
                dp(3), dp(3), dp(3), dp(3));
        target.setBackground(mask);
    }

    /**
     * The selection flag, the weight and the colour all follow the index, and the capsule follows
     * last so it reads the updated selectedScope.
     */
    private void select(int index, boolean animate) {
        selectedScope = index;
        for (int i = 0; i < scopes.length; i++) {
            scopes[i].setSelected(i == index);
            scopes[i].setTypeface(Typeface.DEFAULT, i == index ? Typeface.BOLD : 0);
            scopes[i].setTextColor(i == index ? theme.ink : theme.muted);
        }
        moveCapsule(animate);
    }

    /**
     * Returns while the button is unmeasured, and relies on the layout listener to call again. The
     * capsule is 8dp narrower than its button and shifted 4dp in. For example, at density 2 a
     * button at left 200 with width 200 gives width 184 and translation 208 minus the capsule's
     * own left.
     */
    private void moveCapsule(boolean animate) {
        View selectedButton = scopes[selectedScope];
        if (selectedButton.getWidth() == 0) return;
        int width = Math.max(1, selectedButton.getWidth() - dp(8));
        var layout = (FrameLayout.LayoutParams) capsule.getLayoutParams();
        if (layout.width != width) {
            layout.width = width;
            capsule.setLayoutParams(layout);
        }
        float target = selectedButton.getLeft() + dp(4) - capsule.getLeft();
        // Cancels any running slide first, so its end action cannot reset the scale midway through
        // a new move.
        capsule.animate().cancel();
        // Snaps when animation is not requested, motion is turned off, or the bar is not on
        // screen.
        if (!animate || !CreatorGlass.motion(getContext()) || !isShown()) {
            capsule.setTranslationX(target);
            capsule.setScaleX(1f);
            return;
        }
        // Slides with a 1.07 horizontal stretch over 170 ms, then settles the scale back to 1 with
        // a slight overshoot over 80 ms.
        capsule.animate().translationX(target)
                .scaleX(1.07f).setDuration(170)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> capsule.animate().scaleX(1f).setDuration(80)
                        .setInterpolator(new OvershootInterpolator(0.6f)).start())
                .start();
    }

    /**
     * Alpha and translation are reset before anything else, so a cancelled entry animation leaves
     * no half-faded row. Only entering search is animated; leaving it is instant.
     */
    void showSearch(boolean searching) {
        if (this.searching == searching) return;
        this.searching = searching;
        lookup.animate().cancel();
        navigation.setVisibility(searching ? GONE : VISIBLE);
        lookup.setVisibility(searching ? VISIBLE : GONE);
        lookup.setAlpha(1f);
        lookup.setTranslationX(0f);
        if (searching && CreatorGlass.motion(getContext())) {
            lookup.setAlpha(0.76f);
            lookup.setTranslationX(dp(8));
            lookup.animate().alpha(1f).translationX(0f).setDuration(165)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the track's space, so the search opener does not jump left.
     */
    void showScopes(boolean visible) {
        track.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    boolean isSearching() {
        return searching;
    }

    /**
     * The text must be non-null; an empty string hides the summary, and active both bolds it and
     * gives the filter its selected background.
     */
    void indicateFilters(String text, boolean active) {
        summary.setText(text);
        summary.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        summary.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : 0);
        filter.setSelected(active);
        tint(filter, active);
    }

    /**
     * The filter child is a Button because the filter was built with caption text.
     */
    void indicateWorldbookFilters(String text, boolean active) {
        indicateFilters(text, active);
        ((Button) filter.getChildAt(0)).setText(active ? "✓ 筛选" : "筛选");
    }

    /**
     * Applies the scope labels first, then gives every interactive inner control a focus outline;
     * only the search opener's description and tooltip change.
     */
    void enableWorldbookParity() {
        markWorldbookScopes();
        for (Button scope : scopes) worldbookFocus(scope);
        var search = openSearch.getChildAt(0);
        search.setContentDescription("搜索世界书");
        search.setTooltipText("搜索世界书");
        worldbookFocus(search);
        worldbookFocus(filter.getChildAt(0));
        worldbookFocus(shuffle.getChildAt(0));
        worldbookFocus(closeSearch.getChildAt(0));
    }

    /**
     * Each scope gets half of the width left after the bar's padding and the search opener's fixed
     * width; at density 2, 1080 available gives (1080-32-96)/2=476. Each label is measured bold
     * with the check mark and the button's own spacing settings, so the height fits whichever
     * scope is selected. The label comes from the content description set by markWorldbookScopes.
     */
    void fitWorldbookScopeRow(int available) {
        int scopeWidth = (available - getPaddingLeft() - getPaddingRight()
                - openSearch.getLayoutParams().width) / 2;
        int height = Math.max(dp(48), Math.round(scopes[0].getTextSize() * 1.4f) + dp(14));
        for (Button scope : scopes) {
            var text = "✓ " + scope.getContentDescription();
            var paint = new TextPaint(scope.getPaint());
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            int textWidth = Math.max(1, scopeWidth - scope.getCompoundPaddingLeft()
                    - scope.getCompoundPaddingRight());
            var layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
                    .setIncludePad(scope.getIncludeFontPadding())
                    .setUseLineSpacingFromFallbacks(scope.isFallbackLineSpacing())
                    .setLineSpacing(scope.getLineSpacingExtra(), scope.getLineSpacingMultiplier())
                    .setBreakStrategy(scope.getBreakStrategy())
                    .setHyphenationFrequency(scope.getHyphenationFrequency())
                    .build();
            height = Math.max(height, layout.getHeight() + scope.getCompoundPaddingTop()
                    + scope.getCompoundPaddingBottom());
        }
        ((View) navigation.getParent()).getLayoutParams().height = height;
    }

    /**
     * The check mark reflects the selection at the time of the call; select changes only the
     * style, not this text.
     */
    void markWorldbookScopes() {
        for (int i = 0; i < scopes.length; i++) {
            var label = i == 0 ? "官方推荐" : "社区作品";
            scopes[i].setText(scopes[i].isSelected() ? "✓ " + label : label);
            scopes[i].setContentDescription(label);
        }
    }

    /**
     * Draws a 2dp rounded outline in the ink colour only in the focused state and a transparent
     * layer in all other states, using the foreground so the ripple background stays intact.
     */
    private void worldbookFocus(View view) {
        var focused = new GradientDrawable();
        focused.setColor(Color.TRANSPARENT);
        focused.setCornerRadius(dp(14));
        focused.setStroke(dp(2), theme.ink);
        var states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        view.setForeground(states);
    }

    /**
     * Moves the selection with animation but without calling onScope, for keeping the bar in step
     * with a scope changed elsewhere.
     */
    void syncWorldbookScope(int scope) {
        if (selectedScope != scope) select(scope, true);
    }

    /**
     * Draws stroked icons on a 24-unit grid scaled to its bounds, so the 1.7 stroke scales too;
     * any unmatched name, "search" included, draws the magnifier.
     */
    private final class Glyph extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;

        Glyph(String name) {
            this.name = name;
            paint.setColor(theme.ink);
            paint.setStrokeWidth(1.7f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            // Translating before scaling keeps the grid origin at the bounds' corner when the
            // drawable is inset.
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            switch (name) {
                case "filter" -> {
                    canvas.drawLine(3, 6, 21, 6, paint);
                    canvas.drawLine(6, 12, 18, 12, paint);
                    canvas.drawLine(10, 18, 14, 18, paint);
                }
                case "shuffle" -> {
                    canvas.drawLine(4, 6, 8, 6, paint);
                    canvas.drawLine(8, 6, 16, 18, paint);
                    canvas.drawLine(16, 18, 20, 18, paint);
                    canvas.drawLine(4, 18, 8, 18, paint);
                    canvas.drawLine(8, 18, 16, 6, paint);
                    canvas.drawLine(16, 6, 20, 6, paint);
                    canvas.drawLine(18, 3, 21, 6, paint);
                    canvas.drawLine(18, 9, 21, 6, paint);
                    canvas.drawLine(18, 15, 21, 18, paint);
                    canvas.drawLine(18, 21, 21, 18, paint);
                }
                case "close" -> {
                    canvas.drawLine(5, 5, 19, 19, paint);
                    canvas.drawLine(19, 5, 5, 19, paint);
                }
                default -> {
                    canvas.drawCircle(10, 10, 5.7f, paint);
                    canvas.drawLine(14.5f, 14.5f, 20f, 20f, paint);
                }
            }
            canvas.restore();
        }

        /**
         * The alpha and colour filter apply to the shared paint, so they affect every stroke of
         * the icon.
         */
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter color) {
            paint.setColorFilter(color);
            invalidateSelf();
        }

        /**
         * Strokes on a transparent field leave most pixels see-through.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Fixes compound-drawable bounds at 20dp square, which maps each grid unit to 20/24 dp.
         */
        @Override
        public int getIntrinsicWidth() {
            return dp(20);
        }

        @Override
        public int getIntrinsicHeight() {
            return dp(20);
        }
    }
}
