/*
 * Builds a full-screen settings page inside a Dialog: a card padded by system insets holds a
 * column with a back button and a centered title above a scroll view whose body column callers
 * fill. Colors come from a CreatorTheme or, when one is given, a WalletGlass. open shows the
 * dialog and plays an entry motion from the anchor view, while close plays the exit motion before
 * dismissing; the back button and the system back press both route to close. The static helpers
 * build the rows, labels, buttons and link rows that fill the body.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class CardSettingsSurface {
    final Activity activity;
    final CreatorTheme theme;
    final LinearLayout body;
    private final Dialog dialog;
    private final LinearLayout page;
    /**
     * Captured from the anchor on open and reused by close so the exit returns to the same spot;
     * exiting blocks a second close while the exit runs.
     */
    private SettingsGlassMotion.Origin origin;
    private boolean exiting;

    /**
     * Walks getBaseContext until an Activity appears; returns null for a non-wrapper, or for a
     * wrapper whose base is itself, which would otherwise loop forever.
     */
    static Activity activity(Context context) {
        // Walk the wrapper chain until the hosting Activity is found.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) return null;
            context = next;
        }
        return null;
    }

    static CardSettingsSurface make(View anchor, String title) {
        return makeWallet(anchor, title, null);
    }

    /**
     * Returns null when no live Activity hosts the anchor, so callers must check the result before
     * use.
     */
    static CardSettingsSurface makeWallet(View anchor, String title, WalletGlass wallet) {
        Activity activity = activity(anchor.getContext());
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        return new CardSettingsSurface(activity, title, wallet);
    }

    private CardSettingsSurface(Activity activity, String title, WalletGlass wallet) {
        this.activity = activity;
        theme = new CreatorTheme();
        // strip colors the system bars, ink tints the back icon, and light chooses the bar icon
        // appearance.
        int strip = wallet == null ? theme.base : wallet.background;
        int ink = wallet == null ? theme.ink : wallet.regular.ink;
        boolean light = wallet == null ? theme.light : wallet.light;
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar) {
            @Override public void onBackPressed() {
                close(null);
            }
        };
        dialog.setTitle(title);

        FrameLayout card = new FrameLayout(activity);
        SettingsGlassMaterial.protect(card);
        // Insets become card padding and are consumed, so the page sits inside the bars and cutout
        // while the window draws edge to edge.
        card.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets edge = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            view.setPadding(edge.left, edge.top, edge.right, edge.bottom);
            return WindowInsets.CONSUMED;
        });
        page = column(activity);
        page.setBackground(wallet == null ? theme.background(activity)
                : NativeUi.screenBackground(activity));
        card.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = row(activity);
        header.setPaddingRelative(d(8), d(4), d(8), d(4));
        FrameLayout back = new FrameLayout(activity);
        back.setContentDescription("返回");
        back.addView(new CreatorGlass.Icon(activity, "back", ink, 23),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (wallet == null) {
            back.setBackground(theme.panel(activity, 16));
            CreatorGlass.touch(back, false, () -> close(null));
        } else {
            back.setBackground(wallet.ripple(activity, 16,
                    wallet.panel(activity, 16, false)));
            wallet.press(back, 16, false, () -> close(null));
        }
        header.addView(back, new LinearLayout.LayoutParams(d(48), d(48)));
        TextView heading = wallet == null ? text(activity, theme, title, 19, true)
                : wallet.title(activity, title);
        heading.setAccessibilityHeading(true);
        heading.setGravity(Gravity.CENTER);
        heading.setPaddingRelative(d(8), 0, d(8), 0);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An empty 48dp spacer balances the back button so the weighted title stays centered.
        header.addView(new View(activity), new LinearLayout.LayoutParams(d(48), 1));
        add(page, header, 0);

        ScrollView scroll = new ScrollView(activity);
        // Filling the viewport lets a short body still stretch to the page height.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        body = column(activity);
        body.setPaddingRelative(d(16), d(8), d(16), d(24));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(card);

        Window window = dialog.getWindow();
        // A transparent background, no dimming and no window animation leave the page's own motion
        // as the only visible transition.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setWindowAnimations(0);
        window.setDecorFitsSystemWindows(false);
        if (window.getInsetsController() != null) {
            // The mask limits the change to the two light-bar flags: they are set when light, so
            // bar icons turn dark, and cleared otherwise.
            window.getInsetsController().setSystemBarsAppearance(light
                    ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
        window.setStatusBarColor(strip);
        window.setNavigationBarColor(strip);
    }

    void open(View anchor) {
        // A second open while showing is ignored. The layout is set to match parent after show so
        // the window fills the screen.
        if (dialog.isShowing()) return;
        exiting = false;
        origin = SettingsGlassMotion.capture(anchor);
        dialog.show();
        dialog.getWindow().setLayout(-1, -1);
        SettingsGlassMotion.open(page, origin);
    }

    void close(Runnable after) {
        // Ignored while an exit runs or when the dialog is not showing. after runs only if the
        // activity is still alive once the motion ends.
        if (exiting || !dialog.isShowing()) return;
        exiting = true;
        SettingsGlassMotion.closeDialog(page, origin, () -> {
            dialog.dismiss();
            if (after != null && !activity.isFinishing() && !activity.isDestroyed()) {
                after.run();
            }
        });
    }

    void dismissed(Runnable callback) {
        // Replaces any earlier dismiss listener and fires on every dismiss, including the one at
        // the end of close.
        dialog.setOnDismissListener(ignored -> callback.run());
    }

    int d(int value) {
        return CreatorGlass.dp(activity, value);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static TextView text(Context context, CreatorTheme theme, String value,
            int sizeSp, boolean primary) {
        return CreatorGlass.label(context, value, sizeSp,
                primary ? theme.ink : theme.muted, primary);
    }

    /**
     * Adds the child at full width and wrapped height, with topDp converted to pixels as its top
     * margin.
     */
    static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = CreatorGlass.dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }

    static void pad(View view, int horizontalDp, int verticalDp) {
        int horizontal = CreatorGlass.dp(view.getContext(), horizontalDp);
        int vertical = CreatorGlass.dp(view.getContext(), verticalDp);
        view.setPaddingRelative(horizontal, vertical, horizontal, vertical);
    }

    static Button button(Context context, CreatorTheme theme, String title,
            boolean selected, Runnable action) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(title);
        button.setTextSize(13);
        button.setTextColor(theme.ink);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // A 48dp minimum height keeps a usable touch target; the animator and tint are cleared so
        // the ripple background shows unchanged.
        button.setMinHeight(CreatorGlass.dp(context, 48f));
        button.setMinimumHeight(CreatorGlass.dp(context, 48f));
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        // The ripple uses the ink color at alpha 28 over the selected or plain panel.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(CreatorTheme.alpha(theme.ink, 28)),
                selected ? theme.selected(context, 16) : theme.panel(context, 16), null));
        pad(button, 9, 4);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Row with an optional 32dp leading view, a title with an optional detail line, and a trailing
     * chevron. detail must be non-null; an empty one adds no second line.
     */
    static LinearLayout link(Context context, CreatorTheme theme, String title,
            String detail, View leading, Runnable action) {
        LinearLayout row = row(context);
        pad(row, 11, 7);
        row.setMinimumHeight(CreatorGlass.dp(context, 52f));
        row.setBackground(SettingsGlassMaterial.panel(context, 17, false));
        // The whole row is focused as one unit by screen readers.
        row.setScreenReaderFocusable(true);
        if (leading != null) {
            row.addView(leading, new LinearLayout.LayoutParams(
                    CreatorGlass.dp(context, 32f), CreatorGlass.dp(context, 32f)));
        }
        LinearLayout copy = column(context);
        if (leading != null) {
            copy.setPaddingRelative(CreatorGlass.dp(context, 10f), 0, 0, 0);
        }
        copy.addView(text(context, theme, title, 15, true));
        if (!detail.isEmpty()) copy.addView(text(context, theme, detail, 12, false));
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new CreatorGlass.Icon(context, "right", theme.muted, 19),
                new LinearLayout.LayoutParams(
                        CreatorGlass.dp(context, 21f), CreatorGlass.dp(context, 28f)));
        SettingsGlassMaterial.link(row, action);
        return row;
    }
}
