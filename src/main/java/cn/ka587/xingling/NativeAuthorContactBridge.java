/*
 * Adds a fourth tab and panel to an existing three-tab layout. An appearance card is inserted into
 * the panel stack ahead of the third panel, and the tab row is rebuilt as four Buttons in the
 * order first, second, new, third. attach checks the expected structure first and leaves the
 * layout untouched if it differs. populateTabs chooses between one row and rows of two, sets a
 * layered background whose Selection drawable marks the chosen tab, and wires the clicks. select
 * keeps button state, typeface and panel visibility in step, matching buttons to panels by index.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeAuthorContactBridge {
    static void attach(Context context, NativeApiClient client, String authorId,
            TextView[] tabs, LinearLayout[] panels) {
        // Requires exactly three tabs and three panels, with the third of each inside a
        // LinearLayout. Otherwise it returns with nothing changed.
        if (tabs == null || panels == null || tabs.length != 3 || panels.length != 3 ||
                !(tabs[2].getParent() instanceof LinearLayout) ||
                !(panels[2].getParent() instanceof LinearLayout)) {
            return;
        }
        LinearLayout tabRow = (LinearLayout) tabs[2].getParent();
        LinearLayout panelStack = (LinearLayout) panels[2].getParent();
        // Extra or missing children mean this is not the plain three-tab row being replaced, so
        // nothing is changed.
        if (tabRow.getChildCount() != tabs.length) {
            return;
        }

        CreatorTheme theme = new CreatorTheme();
        // A null or blank authorId gives a card with only the title and the alternative
        // description, with no button.
        boolean ready = authorId != null && !authorId.trim().isEmpty();

        LinearLayout appearanceCard = NativeOutfitGlass.card(context, theme, ready);
        // Starts hidden; select() shows it only when its tab is chosen.
        appearanceCard.setVisibility(View.GONE);
        TextView appearanceTitle = CreatorGlass.label(context,
                "\u80cc\u666f\u88c5\u626e", 18, theme.ink, true);
        appearanceTitle.setAccessibilityHeading(true);
        appearanceTitle.setPadding(0, CreatorGlass.dp(context, 4), 0, 0);
        appearanceCard.addView(appearanceTitle);

        TextView description = CreatorGlass.label(context,
                ready ? "\u67e5\u770b\u9ed8\u8ba4\u80cc\u666f\u548c\u88c5\u626e\u3002\u81ea\u5efa\u89d2\u8272\u53ef\u4ee5\u4e0a\u4f20\uff1b\u4ece\u5e7f\u573a\u6dfb\u52a0\u7684\u89d2\u8272\u53ef\u67e5\u770b\u3001\u89e3\u9501\u548c\u4f7f\u7528\u3002"
                        : "\u5148\u4fdd\u5b58\u8fd9\u4e2a\u89d2\u8272\uff0c\u518d\u6253\u5f00\u80cc\u666f\u88c5\u626e\u3002",
                14, theme.muted, false);
        description.setPadding(0, CreatorGlass.dp(context, 6), 0, CreatorGlass.dp(context, 12));
        appearanceCard.addView(description);

        if (ready) {
            appearanceCard.addView(NativeOutfitGlass.button(context, theme,
                    "\u67e5\u770b\u80cc\u666f\u88c5\u626e", true, () -> {
                        NativeCreatorCommunity.openAuthorAppearance(context, client, authorId);
                    }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Inserting at the third panel's index puts the card directly before it, matching the new
        // tab order where the card's tab is third.
        panelStack.addView(appearanceCard, panelStack.indexOfChild(panels[2]),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // titles and visiblePanels are parallel arrays. Index 2 is the new entry, and the old
        // third tab moves to index 3.
        CharSequence[] titles = {tabs[0].getText(), tabs[1].getText(), "背景装扮", tabs[2].getText()};
        LinearLayout[] visiblePanels = {panels[0], panels[1], appearanceCard, panels[2]};
        int selected = 0;
        // The last visible panel wins. Because the card starts hidden, the initial choice is one
        // of the original panels, or 0 if none is visible.
        for (int index = 0; index < visiblePanels.length; index++) {
            if (visiblePanels[index].getVisibility() == View.VISIBLE) {
                selected = index;
            }
        }
        // The original third tab's text size, in pixels, is reused so the new buttons match it.
        populateTabs(context, theme, tabRow, titles, tabs[2].getTextSize(),
                visiblePanels, selected);
    }

    private static void populateTabs(Context context, CreatorTheme theme,
            LinearLayout root, CharSequence[] titles, float textSize,
            LinearLayout[] panels, int selected) {
        int horizontal = CreatorGlass.dp(context, 6);
        int gap = CreatorGlass.dp(context, 3);
        int vertical = CreatorGlass.dp(context, 9);
        Button[] buttons = new Button[titles.length];
        float longest = 0f;
        for (int index = 0; index < buttons.length; index++) {
            final Button button = new Button(context);
            buttons[index] = button;
            button.setText(titles[index]);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            NativeOutfitGlass.tab(button, theme);
            button.setPaddingRelative(horizontal, vertical, horizontal, vertical);
            // Measured after the bold typeface and size are set, so the width reflects the text as
            // drawn.
            longest = Math.max(longest, button.getPaint().measureText(titles[index].toString()));
        }

        // All tabs in one row when they fit the screen width, otherwise rows of two
        int columns = CreatorGlass.dp(context,
                context.getResources().getConfiguration().screenWidthDp - 44)
                >= buttons.length * (longest + horizontal * 2 + gap * 2)
                ? buttons.length : 2;
        // The original tab views are removed, and the buttons built above replace them.
        root.removeAllViews();
        root.setPaddingRelative(gap, gap, gap, gap);
        final NativeOutfitGlass.Selection selection =
                new NativeOutfitGlass.Selection(root, theme);
        root.setBackground(new LayerDrawable(new Drawable[]{
                theme.panel(context, 17), selection}));
        // Redraws when attached and calls reset on the Selection when the row leaves the window.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { view.invalidate(); }
            @Override public void onViewDetachedFromWindow(View view) { selection.reset(); }
        });
        // In the single-row case the buttons go straight into root side by side. Otherwise root
        // stacks inner rows vertically.
        root.setOrientation(columns == buttons.length ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        LinearLayout row = root;
        for (int index = 0; index < buttons.length; index++) {
            // With two columns a new inner row starts at indexes 0 and 2, so four tabs form two
            // rows of two.
            if (columns != buttons.length && index % columns == 0) {
                row = new LinearLayout(context);
                row.setBaselineAligned(false);
                root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Zero width with weight 1 splits each row's width equally between its buttons.
            row.addView(buttons[index], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            final int position = index;
            // Clicks pass motion as true; the initial selection below passes false.
            buttons[index].setOnClickListener(view -> select(buttons, panels, selection, position, true));
        }
        select(buttons, panels, selection, selected, false);
    }

    private static void select(Button[] buttons, LinearLayout[] panels,
            NativeOutfitGlass.Selection selection, int selected, boolean motion) {
        // Assumes buttons and panels have the same length and that selected is in range. Both
        // arrays have four entries here.
        for (int index = 0; index < buttons.length; index++) {
            buttons[index].setSelected(index == selected);
            buttons[index].setTypeface(Typeface.DEFAULT,
                    index == selected ? Typeface.BOLD : Typeface.NORMAL);
            panels[index].setVisibility(index == selected ? View.VISIBLE : View.GONE);
        }
        selection.select(buttons[selected], motion);
    }
}
