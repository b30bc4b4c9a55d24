/*
 * Builds the header row and the action buttons of a role editor screen in code, with colors taken
 * from NativeTheme.current. header puts a back button beside a centered bold title, while save and
 * secondary both go through button, which blends palette colors into per-state gradient fills and
 * picks a text color that meets a contrast ratio against both ends of its gradient. The helpers
 * below do the color math: relative-luminance contrast, linear RGB blending that drops alpha, and
 * density scaling from dp to pixels. Everything is static and no state is shared between calls.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RoleEditorActionsChrome {
    /**
     * Minimum touch size in dp, applied to the width and height of every button and to the back
     * slot.
     */
    private static final int TARGET = 48;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * A negated attribute matches whenever the view is not enabled; state lists use the first
     * matching entry, so DISABLED is added before FOCUSED, and the empty NORMAL set, which matches
     * anything, comes last.
     */
    private static final int[] DISABLED = {-android.R.attr.state_enabled};
    private static final int[] FOCUSED = {android.R.attr.state_focused};
    private static final int[] NORMAL = {};

    private RoleEditorActionsChrome() {
    }

    static LinearLayout header(
            Context context,
            String title,
            Runnable goBack
    ) {
        var header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPaddingRelative(
                dp(context, 8),
                dp(context, 10),
                dp(context, 10),
                dp(context, 8)
        );
        // The arrow glyph flips in right-to-left layouts so it still points toward the start edge.
        var rtl = context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        var back = button(
                context,
                rtl ? "›" : "‹",
                TARGET,
                false);
        back.setTextSize(28);
        back.setContentDescription("返回");
        // Zero padding lets the 28sp glyph fit inside the fixed 48dp slot.
        back.setPadding(0, 0, 0, 0);
        back.setOnClickListener(view -> goBack.run());
        header.addView(
                back,
                new LinearLayout.LayoutParams(dp(context, TARGET), WRAP));
        var palette = NativeTheme.current(context);
        var label = new TextView(context);
        label.setText(title);
        label.setTextSize(19);
        label.setTextColor(palette.text);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPaddingRelative(dp(context, 8), 0, dp(context, 8), 0);
        label.setAccessibilityHeading(true);
        // Zero width with weight 1 gives the title all the space left after the back button.
        header.addView(
                label,
                new LinearLayout.LayoutParams(0, WRAP, 1));
        return header;
    }

    static Button save(
            Context context,
            String label,
            int minimumWidth
    ) {
        return button(context, label, minimumWidth, true);
    }

    static Button secondary(
            Context context,
            String label,
            int minimumWidth
    ) {
        return button(context, label, minimumWidth, false);
    }

    private static Button button(
            Context context,
            String label,
            int minimumWidth,
            boolean primary
    ) {
        var palette = NativeTheme.current(context);
        var button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setTextSize(14);
        button.setLetterSpacing(0);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Width never drops below 48dp; for example, minimumWidth 40 becomes 48dp, which is 96px
        // at density 2. The View and TextView minimums are both set because a TextView measures
        // against both.
        button.setMinimumWidth(dp(context, Math.max(TARGET, minimumWidth)));
        button.setMinWidth(dp(context, Math.max(TARGET, minimumWidth)));
        button.setMinimumHeight(dp(context, TARGET));
        button.setMinHeight(dp(context, TARGET));
        // Clearing the animator and tint keeps the theme from adding elevation or recoloring the
        // custom background.
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        // Flattens panelStrong over the opaque background using panelStrong's own alpha; an alpha
        // of 128 gives an amount of about 0.502, and the result is opaque.
        var panel = blend(
                opaque(palette.background),
                palette.panelStrong,
                Color.alpha(palette.panelStrong) / 255f
        );
        // Primary buttons lean 18% toward the accent and secondary ones 4.5% toward the text
        // color.
        var normalTop = blend(
                panel,
                primary ? palette.accent : palette.text,
                primary ? .18f : .045f
        );
        // Both the focused and normal fills run from focusedTop to normalTop, so focus is shown by
        // the stroke rather than by the fill.
        var focusedTop = blend(
                normalTop,
                palette.text,
                palette.light ? .015f : .06f
        );
        var enabledBottom = normalTop;
        var disabledTop = blend(panel, palette.text, .09f);
        var disabledBottom = disabledTop;
        // Uses the palette text color if it reaches 4.5:1 against both gradient ends, otherwise
        // black or white, whichever scores higher.
        var target = readable(
                palette.text,
                focusedTop,
                normalTop,
                4.5d
        );
        // Disabled text starts 65% of the way toward the enabled text color and is then checked
        // against the disabled fill.
        var disabledText = readable(
                blend(disabledTop, target, .65f),
                disabledTop,
                disabledBottom,
                4.5d
        );
        var normalStroke = blend(
                normalTop,
                target,
                primary ? .34f : .23f
        );
        var states = new StateListDrawable();
        states.addState(
                DISABLED,
                fill(
                        context,
                        disabledTop,
                        disabledBottom,
                        blend(disabledTop, disabledText, .22f),
                        1));
        states.addState(
                FOCUSED,
                fill(
                        context,
                        focusedTop,
                        enabledBottom,
                        target,
                        2));
        states.addState(
                NORMAL,
                fill(
                        context,
                        focusedTop,
                        enabledBottom,
                        normalStroke,
                        1));
        // The ripple reuses the text color's RGB at alpha 12 of 255, about 5%.
        var rippleColor = Color.alpha(target) == 255
                ? Color.argb(
                        12,
                        Color.red(target),
                        Color.green(target),
                        Color.blue(target))
                : 0;
        button.setTextColor(new ColorStateList(
                new int[][]{DISABLED, NORMAL},
                new int[]{disabledText, target}));
        // With a null mask, the ripple is clipped to the state drawable, so it follows the rounded
        // corners.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(rippleColor),
                states,
                null));
        button.setPaddingRelative(
                dp(context, 10),
                dp(context, 8),
                dp(context, 10),
                dp(context, 8));
        return button;
    }

    private static GradientDrawable fill(
            Context context,
            int top,
            int bottom,
            int stroke,
            int width
    ) {
        // A diagonal gradient from the top-left to the bottom-right corner.
        var drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{top, bottom});
        drawable.setCornerRadius(dp(context, 10));
        // The stroke width is in dp: 2 for focused, 1 for the other states.
        drawable.setStroke(dp(context, width), stroke);
        return drawable;
    }

    /**
     * Returns an opaque color that meets the minimum contrast against both backgrounds when
     * possible; otherwise it returns the better of black and white, which may still fall short.
     */
    private static int readable(
            int preferred,
            int first,
            int second,
            double minimum
    ) {
        var foreground = opaque(preferred);
        if (score(foreground, first, second) >= minimum) return foreground;
        var black = score(Color.BLACK, first, second);
        var white = score(Color.WHITE, first, second);
        return black >= white ? Color.BLACK : Color.WHITE;
    }

    private static double score(
            int foreground,
            int first,
            int second
    ) {
        // Takes the worse of the two contrasts, so a color passes only if it clears both gradient
        // ends.
        return Math.min(
                contrast(foreground, first),
                contrast(foreground, second));
    }

    private static double contrast(int first, int second) {
        var lighter = Math.max(
                Color.luminance(first),
                Color.luminance(second));
        var darker = Math.min(
                Color.luminance(first),
                Color.luminance(second));
        // The luminance contrast ratio, ranging from 1 to 21; black on white gives (1 + .05) / (0
        // + .05) = 21.
        return (lighter + .05d) / (darker + .05d);
    }

    private static int opaque(int color) {
        // Forces alpha to 255 and keeps the RGB channels.
        return color | 0xff000000;
    }

    /**
     * Linear per-channel interpolation where amount 0 yields first and 1 yields second; for
     * example, red 100 toward 200 at .18 gives 118. Input alpha is ignored and the result is
     * always opaque.
     */
    private static int blend(int first, int second, float amount) {
        return Color.rgb(
                Math.round(Color.red(first)
                        + (Color.red(second) - Color.red(first)) * amount),
                Math.round(Color.green(first)
                        + (Color.green(second) - Color.green(first)) * amount),
                Math.round(Color.blue(first)
                        + (Color.blue(second) - Color.blue(first)) * amount));
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel; 10dp at density 2.75 is 27.5, which becomes 28.
        return Math.round(value
                * context.getResources().getDisplayMetrics().density);
    }
}
