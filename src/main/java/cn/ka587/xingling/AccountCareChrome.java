/*
 * Builds the look of the account-care screens. The constructor derives an opaque palette from the
 * NativeUi colors and moves the text and accent colors until each reaches a minimum contrast
 * against the surface. The factory methods then turn that palette into buttons, labels and bottom
 * sheets, and buttons and sheets share glass, a rounded gradient drawable. A Sheet wraps a Dialog
 * whose body callers fill through add before calling show. show and current both require the
 * Activity found by unwrapping the context chain to be still alive.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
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
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AccountCareChrome {
    private final Context context;
    /**
     * Every palette color is opaque: base and surface have alpha forced to 0xff, and the rest come
     * from blend or readable, which return Color.rgb results, opaque inputs, or pure black or
     * white.
     */
    final int base;
    final int surface;
    final int ink;
    final int muted;
    final int accent;
    final int edge;

    AccountCareChrome(Context context) {
        this.context = context;
        // OR-ing in 0xff000000 forces full alpha, because blend and contrast read only the RGB
        // channels.
        base = NativeUi.BACKGROUND | 0xff000000;
        surface = blend(NativeUi.PANEL_STRONG | 0xff000000, base, 0.16f);
        // Required contrast against surface is 6.5 for ink, 5.2 for muted and 4.9 for accent, so
        // body text gets the widest margin; muted is first pulled 22% toward ink before it is
        // checked.
        ink = readable(NativeUi.TEXT | 0xff000000, surface, 6.5);
        muted = readable(blend(NativeUi.MUTED | 0xff000000, ink, 0.22f), surface, 5.2);
        accent = readable(NativeUi.ACCENT | 0xff000000, surface, 4.9);
        // Edge sits 23% of the way from surface to ink and serves as the faint stroke on sheets
        // and idle or disabled buttons.
        edge = blend(surface, ink, 0.23f);
    }

    /**
     * Rounds density times dp to whole pixels; at density 2.625, 48dp gives 126px.
     */
    static int dp(Context context, int value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    int d(int value) {
        return dp(context, value);
    }

    /**
     * Mixes each channel linearly in sRGB space and drops alpha; a red channel of 200 blended with
     * 100 at secondAmount 0.25 gives 200*0.75 + 100*0.25 = 175. A secondAmount of 0 returns
     * first's RGB, and 1 returns second's.
     */
    static int blend(int first, int second, float secondAmount) {
        float firstAmount = 1f - secondAmount;
        return Color.rgb(
                Math.round(Color.red(first) * firstAmount + Color.red(second) * secondAmount),
                Math.round(Color.green(first) * firstAmount + Color.green(second) * secondAmount),
                Math.round(Color.blue(first) * firstAmount + Color.blue(second) * secondAmount));
    }

    /**
     * Converts an 8-bit sRGB channel to linear light with the standard sRGB curve: a straight line
     * up to 0.04045 and a 2.4 power curve above it.
     */
    private static double channel(int value) {
        double normalized = value / 255d;
        return normalized <= 0.04045d
                ? normalized / 12.92d : Math.pow((normalized + 0.055d) / 1.055d, 2.4d);
    }

    /**
     * Relative luminance runs from 0 for black to 1 for white, with green weighted most, as in the
     * sRGB formula.
     */
    private static double luminance(int color) {
        return channel(Color.red(color)) * 0.2126d
                + channel(Color.green(color)) * 0.7152d
                + channel(Color.blue(color)) * 0.0722d;
    }

    /**
     * The contrast ratio does not depend on argument order and lies between 1 and 21; black
     * against white gives 1.05 / 0.05 = 21.
     */
    private static double contrast(int first, int second) {
        double firstLuminance = luminance(first) + 0.05d;
        double secondLuminance = luminance(second) + 0.05d;
        return Math.max(firstLuminance / secondLuminance, secondLuminance / firstLuminance);
    }

    /**
     * Returns foreground unchanged when it already meets minimum. Otherwise it picks whichever of
     * black or white contrasts more with background and moves foreground toward it in 10% steps
     * from 10% to 90%. It returns the first mix that passes, or the pure target if none does.
     */
    private static int readable(int foreground, int background, double minimum) {
        if (contrast(foreground, background) >= minimum) return foreground;
        int white = 0xffffffff;
        int black = 0xff000000;
        int target = contrast(black, background) > contrast(white, background)
                ? black : white;
        for (int i = 1; i < 10; i++) {
            int candidate = blend(foreground, target, i / 10f);
            if (contrast(candidate, background) >= minimum) return candidate;
        }
        return target;
    }

    /**
     * Builds a two-stop, top-to-bottom gradient. When vertical is true, the top stop is tinted
     * 4.5% toward ink; otherwise both stops are the fill. The radius is in dp, and the stroke is
     * always 1dp.
     */
    private GradientDrawable glass(int fill, int stroke, int radius, boolean vertical) {
        int top = vertical ? blend(fill, ink, 0.045f) : fill;
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, fill});
        drawable.setCornerRadius(d(radius));
        drawable.setStroke(d(1), stroke);
        return drawable;
    }

    /**
     * This static shortcut builds a fresh palette for context and returns an affirmative, centered
     * button.
     */
    static TextView checkinButton(Context context, String text, int ignored) {
        return new AccountCareChrome(context).button(text, true, false);
    }

    /**
     * affirmative gives an accent-tinted fill, an accent-leaning stroke and a bold accent label;
     * ownerAction only moves the text to the start edge.
     */
    Button button(String text, boolean affirmative, boolean ownerAction) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(15);
        button.setGravity(ownerAction ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        button.setMinimumHeight(d(48));
        button.setMinHeight(d(48));
        button.setPaddingRelative(d(14), d(10), d(14), d(10));
        // Clearing the state list animator and the background tint keeps the platform button style
        // from animating elevation or recoloring the custom background.
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setFocusable(true);
        button.setTypeface(button.getTypeface(), affirmative ? Typeface.BOLD : Typeface.NORMAL);

        int normal = affirmative ? blend(surface, accent, 0.13f) : surface;
        int labelBase = affirmative ? accent : ink;
        // The label is checked against the gradient's top stop, the fill blended 4.5% toward ink,
        // which is what glass draws at the top when vertical is true.
        int colored = readable(labelBase, blend(normal, ink, 0.045f), 5.2);
        // StateListDrawable uses the first state set that matches. The disabled entry therefore
        // comes first so it beats focus and hover, and the empty set comes last as the fallback.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, glass(surface, edge, 16, false));
        states.addState(new int[]{android.R.attr.state_focused}, glass(normal, accent, 16, true));
        states.addState(new int[]{android.R.attr.state_hovered}, glass(normal, accent, 16, true));
        states.addState(new int[0], glass(normal,
                affirmative ? blend(edge, accent, 0.42f) : edge, 16, true));
        // The press ripple is ink at alpha 0x30, about 19% opacity; with no mask, the ripple is
        // limited to the content drawable.
        int ripple = (ink & 0x00ffffff) | 0x30000000;
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(ripple), states, null));
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{muted, colored}));
        return button;
    }

    /**
     * strong picks ink and bold weight; otherwise the text is muted at normal weight, and textSp
     * is applied in sp.
     */
    TextView text(String value, int textSp, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(textSp);
        view.setTextColor(strong ? ink : muted);
        if (strong) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    /**
     * A polite live region lets accessibility services announce text changes without interrupting
     * current speech.
     */
    TextView status(String value) {
        TextView view = text(value, 13, false);
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }

    /**
     * Appends view at the accumulator's full width and its own natural height, with a top margin
     * of topDp.
     */
    void add(LinearLayout accumulator, View view, int topDp) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = d(topDp);
        accumulator.addView(view, parameters);
    }

    /**
     * Walks the ContextWrapper chain to the first Activity. It returns null when the chain holds
     * no Activity or when that Activity is finishing or destroyed.
     */
    static Activity activity(Context source) {
        Context current = source;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                Activity candidate = (Activity) current;
                return candidate.isFinishing() || candidate.isDestroyed() ? null : candidate;
            }
            Context next = ((ContextWrapper) current).getBaseContext();
            // Stops if a wrapper reports itself as its own base context, which would otherwise
            // loop forever.
            if (next == current) break;
            current = next;
        }
        return null;
    }

    Sheet sheet(View owner, String title, boolean scroll) {
        return new Sheet(owner, title, scroll);
    }

    /**
     * Returns true only when the view is attached, its Activity is alive, and session equals the
     * client's persona import session; TextUtils.equals treats two nulls as equal.
     */
    static boolean current(View ignoredOwner, NativeApiClient client, String session) {
        return ignoredOwner.isAttachedToWindow() && activity(ignoredOwner.getContext()) != null
                && TextUtils.equals(session, client.personaImportSession());
    }

    final class Sheet {
        final View entry;
        final Dialog dialog;
        final LinearLayout body;

        Sheet(View owner, String title, boolean scroll) {
            this.entry = owner;
            dialog = new Dialog(context);
            Activity ownerActivity = activity(context);
            if (ownerActivity != null) dialog.setOwnerActivity(ownerActivity);
            dialog.setTitle(title);
            // requestWindowFeature must run before content is added, and setContentView comes at
            // the end. The title still names the window even though no title bar is shown.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);

            body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPaddingRelative(d(20), d(18), d(20), d(16));
            TextView heading = text(title, 20, true);
            heading.setAccessibilityHeading(true);
            add(body, heading, 0);

            View scene = body;
            // With scroll, body moves inside a ScrollView, and that ScrollView becomes the panel
            // that gets the background.
            if (scroll) {
                ScrollView scrollView = new ScrollView(context);
                scene = scrollView;
                scrollView.setClipToPadding(false);
                scrollView.setFillViewport(false);
                scrollView.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
            // The rounded background goes on the outermost scene, so when scroll is on, content
            // scrolls inside the panel and the panel itself stays fixed.
            scene.setBackground(glass(surface, edge, 24, true));
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(d(10), d(8), d(10), d(10));
            root.addView(scene, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Replaces the fixed bottom padding with the larger of 10dp and the navigation-bar or
            // display-cutout inset, so the sheet stays clear of system bars.
            root.setOnApplyWindowInsetsListener((observed, insets) -> {
                int bottom = insets.getInsets(WindowInsets.Type.navigationBars()
                        | WindowInsets.Type.displayCutout()).bottom;
                observed.setPadding(
                        d(10), d(8), d(10),
                        Math.max(d(10), bottom));
                return insets;
            });
            dialog.setContentView(root);
            // On dismiss, focus goes back to the view that opened the sheet, but only for keyboard
            // or D-pad use, not in touch mode.
            dialog.setOnDismissListener(observed -> {
                if (entry.isAttachedToWindow() && !entry.isInTouchMode()) entry.requestFocus();
            });
        }

        void show() {
            Window window = dialog.getWindow();
            // Does nothing if the dialog has no window, the Activity is gone, or the entry view
            // has been detached.
            if (window == null || activity(context) == null || !entry.isAttachedToWindow()) return;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.42f);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Passing 0 turns off the window's enter and exit animations.
            window.setWindowAnimations(0);
            dialog.show();
            // The width is the screen width capped at 580dp; on a 1080px screen at density 3,
            // min(1080, 1740) = 1080.
            int width = Math.min(
                    context.getResources().getDisplayMetrics().widthPixels, d(580));
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
