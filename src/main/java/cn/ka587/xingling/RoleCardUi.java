/*
 * Builds this app's full-window pages, small stroked icons, buttons, navigation rows and modal
 * choice dialogs from plain views in code. A Page is a Dialog that fills the window. It has a
 * header with a back button and title, and a scrolling `body` column that callers fill after
 * construction. The page grows out of the launching view's on-screen rectangle when opened and
 * shrinks back into it on back, unless motion is off. The static helpers share one layout
 * vocabulary: `column`, `row`, `block`, `flexible` and `pad`, with all sizes in dp. `actionable`
 * gives every tappable view a click handler, a 48dp minimum height and the Button accessibility
 * role. `select` and `confirm` build choice dialogs that report the tapped index, and cancelling
 * reports nothing.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class RoleCardUi {
    /**
     * Full-window page dialog, created with the launching view and shown with open(); the back
     * button, the system back gesture and any caller of onBackPressed all share one close path.
     */
    static final class Page extends Dialog {
        final Activity owner;
        final CreatorTheme theme;
        final LinearLayout screen;
        final ScrollView scroll;
        final LinearLayout body;
        private final FrameLayout inset;
        /**
         * Global on-screen bounds of the view that opened the page; it stays empty when no view
         * was given, and an empty rectangle turns off both the open and close animations.
         */
        private final Rect source = new Rect();
        /**
         * Set once the close animation starts, so repeated back presses and a still-pending open
         * animation do nothing.
         */
        private boolean closing;

        Page(Activity activity, String title, View source) {
            super(activity, android.R.style.Theme_Material_NoActionBar);
            owner = activity;
            theme = new CreatorTheme();
            // The parameter shadows the field, so `this.source` is the rectangle being filled.
            if (source != null) source.getGlobalVisibleRect(this.source);
            // Outer frame that takes the system-bar padding, so `screen` sits between the bars
            // while the base colour shows behind them.
            inset = new FrameLayout(activity);
            inset.setBackgroundColor(theme.base);
            screen = column(activity);
            screen.setBackground(theme.background(activity));
            inset.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout header = row(activity);
            pad(header, 12, 4);
            header.setBackground(theme.panel(activity, 0));
            block(screen, header, 0);
            FrameLayout back = new FrameLayout(activity);
            back.setBackground(ripple(activity, theme.panel(activity, 14), theme.ink, 14));
            back.addView(new Icon(activity, "back", theme.ink), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            header.addView(back, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
            // Routing the tap through onBackPressed gives the header button the same animated
            // close as system back.
            actionable(back, "返回", this::onBackPressed);
            TextView heading = text(activity, title, 19, theme.ink, true);
            heading.setAccessibilityHeading(true);
            // Weight 1 lets the title take all header width left after the 48dp back button.
            flexible(header, heading, 12);
            scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            // Zero height with weight 1 makes the scroll view fill everything below the header;
            // with fillViewport the body is stretched to at least that height.
            screen.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            body = column(activity);
            body.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 20));
            scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(inset);
            Window window = getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(theme.base));
                // Content now draws under the status and navigation bars; the insets listener
                // below pads it back out.
                window.setDecorFitsSystemWindows(false);
                window.setStatusBarColor(theme.strong);
                window.setNavigationBarColor(theme.base);
                WindowInsetsController controller = window.getInsetsController();
                // The mask names both light-bar flags, so a dark theme passes 0 and clears them
                // instead of leaving earlier values.
                if (controller != null) controller.setSystemBarsAppearance(theme.light
                        ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            // Pads the outer frame by the bar and cutout insets and returns the insets unconsumed.
            inset.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }

        void open() {
            // A finishing or destroyed owner gets no dialog at all.
            if (owner.isFinishing() || owner.isDestroyed()) return;
            show();
            Window dialog = getWindow();
            // -1 is MATCH_PARENT, so the dialog window covers the whole screen.
            if (dialog != null) dialog.setLayout(-1, -1);
            // Forces the insets listener to run for the new window so the padding is applied
            // straight away.
            inset.requestApplyInsets();
            // Without a source rectangle or with motion turned off, the page just appears at full
            // size.
            if (source.isEmpty() || !motion(owner)) return;
            // Start state of 50% alpha and 88% scale, the same values the close animation ends at.
            screen.setAlpha(0.5f);
            screen.setScaleX(0.88f);
            screen.setScaleY(0.88f);
            // Posted so that layout has given `screen` a size and location before pivot() reads
            // them. The page may be dismissed or closing by the time this runs, and then nothing
            // animates.
            screen.post(() -> {
                if (!isShowing() || closing) return;
                pivot();
                screen.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setDuration(235).start();
            });
        }

        /**
         * Converts the source centre from screen coordinates into `screen`'s own coordinates and
         * clamps it to the view. For example, a centre at x 900 with the view at x 0 and 1080 wide
         * gives pivot 900; a centre at -20 gives 0.
         */
        private void pivot() {
            int[] location = new int[2];
            screen.getLocationOnScreen(location);
            screen.setPivotX(Math.max(0, Math.min(screen.getWidth(), source.centerX() - location[0])));
            screen.setPivotY(Math.max(0, Math.min(screen.getHeight(), source.centerY() - location[1])));
        }

        /**
         * The first press without motion dismisses at once. With motion it cancels any running
         * open animation, re-pivots on the source and shrinks for 155 ms, then dismisses when the
         * animation ends.
         */
        @Override public void onBackPressed() {
            if (closing) return;
            if (source.isEmpty() || !motion(owner)) {
                dismiss();
                return;
            }
            closing = true;
            screen.animate().cancel();
            pivot();
            screen.animate().alpha(0.5f).scaleX(0.88f).scaleY(0.88f)
                    .setDuration(155).withEndAction(this::dismiss).start();
        }
    }


    /**
     * Outline icon drawn on a 24-unit grid and chosen by `kind`; any unmatched kind draws the
     * default shape. It is hidden from accessibility, so the enclosing view carries the label.
     */
    static final class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final String kind;

        Icon(Context context, String kind, int color) {
            super(context);
            this.kind = kind;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Side of the drawn square is the smaller of 22dp and the view's shorter side. A 48dp
            // box draws 22dp centred with 13dp on each side, while a smaller box shrinks the icon
            // to fit.
            float size = Math.min(dp(getContext(), 22), Math.min(getWidth(), getHeight()));
            // Skips drawing before layout or when the view has no area.
            if (size < 1) return;
            canvas.save();
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            // Maps grid units 0..24 onto `size`; the 1.6 stroke width is scaled too, so lines keep
            // their weight relative to the shape.
            canvas.scale(size / 24f, size / 24f);
            // The path is a reused field, so it is cleared each draw. Cases that only draw shapes
            // directly leave it empty, and the drawPath after the switch then draws nothing.
            path.reset();
            // Switching on a String throws NullPointerException when `kind` is null, so callers
            // must pass a value.
            switch (kind) {
                case "studio":
                    canvas.drawRoundRect(4, 5, 20, 20, 3, 3, paint);
                    canvas.drawLine(4, 9, 20, 9, paint);
                    path.moveTo(12, 11.5f);
                    path.lineTo(13, 14.3f);
                    path.lineTo(16, 15);
                    path.lineTo(13, 16);
                    path.lineTo(12, 18.4f);
                    path.lineTo(11, 16);
                    path.lineTo(8, 15);
                    path.lineTo(11, 14.3f);
                    path.close();
                    break;
                case "cards":
                    canvas.drawRoundRect(5.8f, 5.7f, 19.8f, 20, 2.6f, 2.6f, paint);
                    path.moveTo(15.8f, 3.6f);
                    path.lineTo(6, 3.6f);
                    path.quadTo(3.2f, 3.6f, 3.2f, 6.6f);
                    path.lineTo(3.2f, 16);
                    canvas.drawCircle(12.8f, 11, 2.15f, paint);
                    // Angles run clockwise from 3 o'clock, so 195° plus a 150° sweep traces the
                    // upper part of that oval.
                    canvas.drawArc(9.1f, 14.1f, 16.5f, 19, 195, 150, false, paint);
                    break;
                case "coin":
                    canvas.drawCircle(12, 12, 8, paint);
                    path.moveTo(9, 9); path.lineTo(15, 9); path.lineTo(9, 15); path.lineTo(15, 15);
                    break;
                case "wallet":
                    canvas.drawRoundRect(3.5f, 6, 21, 19, 3, 3, paint);
                    canvas.drawLine(4.5f, 7, 15.5f, 3.5f, paint);
                    canvas.drawRoundRect(14.2f, 10.3f, 21, 15, 1.4f, 1.4f, paint);
                    canvas.drawCircle(16.7f, 12.6f, 0.45f, paint);
                    break;
                case "book":
                    canvas.drawRoundRect(5, 3.5f, 20, 20.5f, 2.4f, 2.4f, paint);
                    canvas.drawLine(9, 4, 9, 20, paint);
                    canvas.drawLine(12, 8, 17, 8, paint);
                    break;
                case "back":
                    path.moveTo(14, 5); path.lineTo(7, 12); path.lineTo(14, 19); break;
                case "right":
                    path.moveTo(9, 6); path.lineTo(15, 12); path.lineTo(9, 18); break;
                default:
                    canvas.drawRoundRect(4, 3, 20, 21, 4, 4, paint);
                    path.moveTo(7, 11); path.lineTo(11, 6); path.lineTo(10, 11); path.lineTo(17, 12);
                    path.lineTo(12, 18); path.lineTo(13, 13); path.lineTo(7, 11);
                    break;
            }
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }


    static int dp(Context context, float value) { return CreatorGlass.dp(context, value); }
    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity. It stops
     * when a base context returns itself or is not a wrapper, and returns null for contexts with
     * no Activity behind them.
     */
    static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) break;
            context = next;
        }
        return null;
    }
    /**
     * Motion is off when animators are disabled or touch exploration is running. Otherwise it
     * follows the global transition animation scale, where 0 means off and an unset value counts
     * as 1. Any runtime failure reading the setting counts as motion on.
     */
    static boolean motion(Context context) {
        AccessibilityManager accessibility =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!ValueAnimator.areAnimatorsEnabled()
                || accessibility != null && accessibility.isTouchExplorationEnabled()) return false;
        try {
            return Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.TRANSITION_ANIMATION_SCALE, 1) > 0;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Default horizontal orientation with children centred vertically.
     */
    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * `size` is in sp because setTextSize(float) uses scaled pixels; bold keeps the current
     * typeface family.
     */
    static TextView text(Context context, CharSequence value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    /**
     * Both amounts are dp, applied symmetrically.
     */
    static void pad(View view, int horizontal, int vertical) {
        Context context = view.getContext();
        view.setPadding(dp(context, horizontal), dp(context, vertical),
                dp(context, horizontal), dp(context, vertical));
    }

    /**
     * Full-width child stacked with a top margin in dp.
     */
    static void block(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(parent.getContext(), top);
        parent.addView(child, params);
    }

    /**
     * Zero width with weight 1, so several flexible children split the leftover width equally.
     */
    static void flexible(LinearLayout parent, View child, int marginStart) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(dp(parent.getContext(), marginStart));
        parent.addView(child, params);
    }

    /**
     * Ripple colour is the tint passed through CreatorTheme.alpha with 36. The third argument is
     * the ripple mask, built with the same radius argument and a transparent colour.
     */
    static RippleDrawable ripple(Context context, GradientDrawable content, int tint,
                                 int maxRadiusDp) {
        RippleDrawable drawable = new RippleDrawable(
                ColorStateList.valueOf(CreatorTheme.alpha(tint, 36)),
                content, CreatorGlass.gradient(context, -1, -1, maxRadiusDp, Color.TRANSPARENT));
        return drawable;
    }

    /**
     * A null description keeps whatever the view already exposes, such as a button's text. The
     * delegate reports the class as Button, so plain layouts are announced as buttons.
     */
    static void actionable(View view, CharSequence description, Runnable action) {
        if (description != null) view.setContentDescription(description);
        view.setFocusable(true);
        view.setMinimumHeight(dp(view.getContext(), 48));
        view.setOnClickListener(ignored -> action.run());
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host,
                                                                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
    }

    /**
     * Returned as TextView so refreshButton can restyle it later. Clearing the tint list and state
     * animator leaves the custom background untinted and without press elevation, and zero minimum
     * widths let short labels stay narrow.
     */
    static TextView button(Context context, CreatorTheme theme, String label,
                           boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(primary ? theme.actionInk : theme.ink);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundTintList(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
        pad(button, 12, 8);
        refreshButton(button, theme, primary, false);
        actionable(button, null, action);
        return button;
    }

    /**
     * Primary styling takes priority over `selected`. The text colour doubles as the ripple tint,
     * and the method can be called again later to change the selected state.
     */
    static void refreshButton(TextView button, CreatorTheme theme, boolean primary,
                              boolean selected) {
        Context context = button.getContext();
        int color = primary ? theme.actionInk : theme.ink;
        button.setTextColor(color);
        button.setSelected(selected);
        GradientDrawable content;
        if (primary) {
            content = CreatorGlass.gradient(context, theme.action,
                    CreatorTheme.mix(theme.action, color, 0.06f), 15, theme.highlight);
        } else if (selected) {
            content = theme.selected(context, 15);
        } else {
            content = theme.panel(context, 15);
        }
        button.setBackground(ripple(context, content, color, 15));
    }

    /**
     * Single-label select whose chosen index is ignored. On narrow screens or with large fonts the
     * label falls back to the stacked layout, where index 0 equals `selected` and is drawn as
     * primary.
     */
    static void confirm(Context context, CreatorTheme theme, String title, String message,
                        String action, Runnable then) {
        select(context, theme, title, message, new String[]{action}, 0,
                index -> then.run());
    }

    /**
     * Does nothing without a live Activity. Each label becomes a button, and the one at `selected`
     * gets primary styling; an out-of-range value highlights none. A tap dismisses first, then
     * passes the index to `action`, while cancel or an outside tap only dismisses.
     */
    static void select(Context context, CreatorTheme theme, String title, String message,
                       String[] labels, int selected, IntConsumer action) {
        Activity owner = activity(context);
        if (owner == null || owner.isFinishing() || owner.isDestroyed()) return;
        Dialog dialog = new Dialog(owner, theme.light
                ? android.R.style.Theme_Material_Light_Dialog_NoActionBar
                : android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.setOwnerActivity(owner);
        dialog.setCanceledOnTouchOutside(true);
        ScrollView scroll = new ScrollView(owner);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackground(theme.panel(owner, 24));
        scroll.setClipToOutline(true);
        LinearLayout panel = column(owner);
        pad(panel, 20, 18);
        scroll.addView(panel, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView heading = text(owner, title, 19, theme.ink, true);
        heading.setAccessibilityHeading(true);
        block(panel, heading, 0);
        // `message` must not be null; an empty message leaves out the detail line.
        if (!message.isEmpty()) {
            TextView detail = text(owner, message, 15, theme.muted, false);
            detail.setLineSpacing(dp(owner, 2), 1);
            block(panel, detail, 10);
        }
        Configuration configuration = owner.getResources().getConfiguration();
        // Side-by-side buttons only for exactly one label, at least 320dp width and font scale
        // under 1.4. A 360dp screen at 1.3 gets a row, while at 1.5 the buttons stack.
        boolean horizontalActions = labels.length == 1 && configuration.screenWidthDp >= 320
                && configuration.fontScale < 1.4f;
        if (horizontalActions) {
            LinearLayout actions = row(owner);
            block(panel, actions, 18);
            flexible(actions, button(owner, theme, "取消", false, dialog::dismiss), 0);
            flexible(actions, button(owner, theme, labels[0], true, () -> {
                dialog.dismiss();
                action.accept(0);
            }), 8);
        } else {
            for (int index = 0; index < labels.length; index++) {
                // Effectively final copy of the loop index for the lambda.
                int chosen = index;
                TextView item = button(owner, theme, labels[index], index == selected, () -> {
                    dialog.dismiss();
                    action.accept(chosen);
                });
                block(panel, item, index == 0 ? 12 : 8);
            }
            block(panel, button(owner, theme, "取消", false, dialog::dismiss), 12);
        }
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window lets the rounded panel be the only visible surface; the dim is
            // lighter on the light theme.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(theme.light ? 0.44f : 0.56f);
        }
        dialog.show();
        if (window != null) {
            // Screen width minus 36dp, clamped to 180..420dp, so 360 gives 324, 800 gives 420 and
            // 200 gives 180. -2 is WRAP_CONTENT height.
            int width = Math.min(420, Math.max(180, configuration.screenWidthDp - 36));
            window.setLayout(dp(owner, width), -2);
        }
    }

    /**
     * Tappable row with a tinted leading icon, a bold label, an optional detail line and a
     * trailing chevron. The text column is hidden from accessibility and the row speaks label and
     * detail joined by a full-width comma; `detail` must be non-null.
     */
    static LinearLayout entry(Context context, CreatorTheme theme, String icon, String label,
                              String detail, Runnable action) {
        LinearLayout row = row(context);
        pad(row, 12, 8);
        row.setMinimumHeight(dp(context, 54));
        row.setBackground(ripple(context, theme.panel(context, 16), theme.ink, 16));
        Icon leading = new Icon(context, icon, theme.accent);
        leading.setBackground(theme.selected(context, 11));
        row.addView(leading, new LinearLayout.LayoutParams(dp(context, 34), dp(context, 34)));
        LinearLayout copy = column(context);
        copy.addView(text(context, label, 15, theme.ink, true));
        if (!detail.isEmpty()) copy.addView(text(context, detail, 12, theme.muted, false));
        copy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        flexible(row, copy, 10);
        row.addView(new Icon(context, "right", theme.muted),
                new LinearLayout.LayoutParams(dp(context, 20), dp(context, 30)));
        actionable(row, detail.isEmpty() ? label : label + "，" + detail, action);
        return row;
    }

    /**
     * 16sp bold section title marked as an accessibility heading.
     */
    static TextView heading(Context context, String label, CreatorTheme theme) {
        TextView view = text(context, label, 16, theme.ink, true);
        view.setAccessibilityHeading(true);
        return view;
    }

    /**
     * Static helpers only; no instances.
     */
    private RoleCardUi() {}
}
