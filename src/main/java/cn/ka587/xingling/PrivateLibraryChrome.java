/*
 * Builds rounded, theme-coloured buttons and lays them out in pairs. button creates a button with
 * a 48dp minimum size and hands it to palette, which picks its fills, stroke, text colour and
 * ripple from the selected flag. palette can be called again to recolour the button. pair and
 * addPair put two buttons side by side, or one above the other when text is enlarged or the screen
 * is narrow. showTab marks one of two tab buttons as selected, both visibly and for accessibility
 * services.
 */
package cn.ka587.xingling;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;

final class PrivateLibraryChrome {
    /**
     * Caps and letter spacing are turned off so the text shows exactly as given. A null action
     * leaves the button with no click listener.
     */
    static Button button(NativeAuthorStudio studio, String text, boolean selected, Runnable action) {
        Button button = new Button(studio.context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15f);
        button.setLetterSpacing(0f);
        button.setMinWidth(studio.d(48));
        button.setMinimumWidth(studio.d(48));
        button.setMinHeight(studio.d(48));
        button.setMinimumHeight(studio.d(48));
        button.setFocusable(true);
        // The tint list is cleared so the state-list background from palette shows its own
        // colours, not a tinted version.
        button.setBackgroundTintList(null);
        palette(studio, button, selected);
        if (action != null) button.setOnClickListener(value -> action.run());
        return button;
    }

    static void palette(NativeAuthorStudio studio, Button button, boolean selected) {
        CreatorTheme theme = studio.theme;
        // Selected buttons use the strong fill and the top selected colour; unselected ones use
        // the glass fill and the bottom one. These fills are passed to readableOn together with
        // the thresholds 4.8 for text and 3.0 for the stroke.
        int control = selected ? theme.strong : theme.glass;
        int selectedFill = selected ? theme.selectedTop : theme.selectedBottom;
        int normalText = CreatorTheme.readableOn(theme.ink, theme.opposite, 4.8, control, selectedFill);
        int disabledText = CreatorTheme.readableOn(theme.muted, theme.opposite, 4.5, theme.control);
        int stroke = CreatorTheme.readableOn(theme.highlight, theme.opposite, 3.0, control, selectedFill);
        // The background and the text colour list both take the first entry whose states match, so
        // the order matters. Disabled comes first and the empty set comes last, since it matches
        // anything.
        int[][] states = {{-android.R.attr.state_enabled}, {android.R.attr.state_focused, android.R.attr.state_selected}, {android.R.attr.state_focused}, {android.R.attr.state_selected}, {}};
        StateListDrawable background = new StateListDrawable();
        background.addState(states[0], rounded(studio, theme.control, theme.line, 1));
        // A focused button keeps the selected fill while it is selected, so focus does not hide
        // selection.
        background.addState(states[1], rounded(studio, selectedFill, stroke, 2));
        background.addState(states[2], rounded(studio, control, stroke, 2));
        background.addState(states[3], rounded(studio, selectedFill, stroke, 1));
        background.addState(states[4], rounded(studio, control, theme.line, 1));
        // Colours line up with the states by index: only the disabled entry uses disabledText, and
        // every enabled state shares normalText.
        button.setTextColor(new ColorStateList(states, new int[] {disabledText, normalText, normalText, normalText, normalText}));
        int padH = studio.d(12);
        int padV = studio.d(9);
        // Padding is applied after setBackground because setting a background can replace a view's
        // padding with the drawable's.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(CreatorTheme.alpha(normalText, 0x12)),
                background, null));
        button.setPaddingRelative(padH, padV, padH, padV);
    }

    private static GradientDrawable rounded(NativeAuthorStudio studio, int fill, int stroke, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(studio.d(16));
        drawable.setStroke(studio.d(width), stroke);
        return drawable;
    }

    /**
     * && binds before ||, so the result is true when fontScale is above 1.25, or when
     * screenWidthDp is known (above 0) and below 350. For example, fontScale 1.3 at 400dp stacks,
     * 1.0 at 320dp stacks, and 1.0 at 400dp stays side by side.
     */
    private static boolean stack(NativeAuthorStudio studio) {
        Configuration config = studio.context.getResources().getConfiguration();
        return config.fontScale > 1.25f || config.screenWidthDp > 0 && config.screenWidthDp < 350;
    }

    static LinearLayout pair(NativeAuthorStudio studio, LinearLayout parent, Button a, Button b, int position) {
        LinearLayout row = new LinearLayout(studio.context);
        // Baseline alignment is off so buttons whose labels wrap to different line counts are not
        // shifted vertically to line up their first lines.
        row.setBaselineAligned(false);
        addPair(studio, row, a, b);
        studio.add(parent, row, position);
        return row;
    }

    /**
     * Stacked, each button fills the width with no weight and the second sits 8dp below. Side by
     * side, both get width 0 and weight 1 so they split the row equally, 8dp apart. The choice is
     * made once, when the buttons are added, so an existing row is not rearranged when font scale
     * or width later change.
     */
    static void addPair(NativeAuthorStudio studio, LinearLayout row, Button a, Button b) {
        boolean stacked = stack(studio);
        row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.addView(a, new LinearLayout.LayoutParams(stacked ? ViewGroup.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, stacked ? 0f : 1f));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(stacked ? ViewGroup.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT,
                stacked ? 0f : 1f);
        if (stacked) second.topMargin = studio.d(8);
        else second.setMarginStart(studio.d(8));
        row.addView(b, second);
    }

    /**
     * tabs may hold at most two buttons, because labels is indexed by tab position. An active
     * value that matches no index leaves every tab unselected.
     */
    static void showTab(Button[] tabs, int active) {
        String[] labels = {"自建角色", "从广场添加"};
        for (int index = 0; index < tabs.length; index++) {
            boolean selected = index == active;
            tabs[index].setText((selected ? "✓ " : "") + labels[index]);
            tabs[index].setSelected(selected);
            tabs[index].setStateDescription(selected ? "已选中" : "未选中");
            boolean value = selected;
            // The delegate sets the selected flag on the accessibility node to match the check
            // mark. Each call replaces the previous delegate with one that holds the new value.
            tabs[index].setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host,
                                                              AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setSelected(value);
                }
            });
        }
    }
}
