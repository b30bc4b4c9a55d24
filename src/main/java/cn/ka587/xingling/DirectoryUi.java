/*
 * Static helpers that build themed directory widgets from a CreatorTheme: vertical columns, text
 * buttons, square icon buttons and text fields, plus a watcher that forwards each text change.
 * Both button kinds route taps through CreatorGlass.touch, and fields swap their border color on
 * focus.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.function.Consumer;

final class DirectoryUi {
    static LinearLayout column(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    /**
     * A primary button uses action ink on an action-colored rounded background; others use ink on
     * the theme panel. Clearing the state animator and tint keeps the set background as drawn, and
     * the 48 dp minimum height keeps a full touch target after the zeroed widths.
     */
    static Button button(Context context, String label, CreatorTheme theme,
                         boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(primary ? theme.actionInk : theme.ink);
        button.setTextSize(14);
        button.setLetterSpacing(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(CreatorGlass.dp(context, 48));
        button.setMinimumHeight(CreatorGlass.dp(context, 48));
        button.setPaddingRelative(CreatorGlass.dp(context, 12), CreatorGlass.dp(context, 4),
            CreatorGlass.dp(context, 12), CreatorGlass.dp(context, 4));
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setBackground(primary
            ? CreatorGlass.round(context, theme.action, 18, Color.TRANSPARENT) : theme.panel(context, 17));
        CreatorGlass.touch(button, primary, action);
        return button;
    }

    /**
     * Reports itself to accessibility services as a Button and mirrors its selected state, since a
     * plain FrameLayout carries no button role.
     */
    static FrameLayout icon(Context context, String name, String label, CreatorTheme theme, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setContentDescription(label);
        button.setMinimumHeight(CreatorGlass.dp(context, 48));
        button.setMinimumWidth(CreatorGlass.dp(context, 48));
        button.setBackground(theme.panel(context, 16));
        button.addView(new CreatorGlass.Icon(context, name, theme.ink, 22), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CreatorGlass.touch(button, false, action);
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.setSelected(host.isSelected());
            }
        });
        return button;
    }

    static void field(EditText field, CreatorTheme theme) {
        Context context = field.getContext();
        // A generated unique id lets Android save and restore the field's text across recreation.
        field.setId(View.generateViewId());
        field.setTextSize(16);
        field.setTextColor(theme.ink);
        field.setHintTextColor(theme.muted);
        field.setBackgroundTintList(null);
        field.setPaddingRelative(CreatorGlass.dp(context, 12), CreatorGlass.dp(context, 10),
            CreatorGlass.dp(context, 12), CreatorGlass.dp(context, 10));
        field.setMinHeight(CreatorGlass.dp(context, 48));
        field.setBackground(fieldBackground(context, theme, false));
        // The border turns accent while focused and line color otherwise; this replaces any focus
        // listener set earlier on the field.
        field.setOnFocusChangeListener((view, focused) -> field.setBackground(fieldBackground(context, theme, focused)));
        // Cursor is a 2 dp by 18 dp accent bar.
        GradientDrawable caret = new GradientDrawable();
        caret.setColor(theme.accent);
        caret.setSize(CreatorGlass.dp(context, 2), CreatorGlass.dp(context, 18));
        field.setTextCursorDrawable(caret);
    }

    private static GradientDrawable fieldBackground(Context context, CreatorTheme theme, boolean focused) {
        return CreatorGlass.round(context, theme.control, 14, focused ? theme.accent : theme.line);
    }

    /**
     * The consumer gets the full text on every change, including programmatic setText calls; the
     * before and after hooks do nothing.
     */
    static void watch(EditText field, Consumer<String> change) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                change.accept(text.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private DirectoryUi() {
    }
}
