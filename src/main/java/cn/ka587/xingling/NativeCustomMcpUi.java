/*
 * Builds Android views in code that share one palette and one density-aware dp helper, plus a
 * dialog sheet that hosts them. Construction picks a light or dark palette and device theme from
 * the luminance of NativeUi.TEXT. The factory methods then create columns, rows, text, chips, icon
 * stamps, buttons and labelled fields from those colors. Sheet puts a header with a back button
 * and a scrolling body inside a full-window dialog, and pads it for system bars and the keyboard.
 * Callers construct a Sheet, fill body and optionally footer, then call enter. With animation on
 * and a visible origin view, enter grows the sheet out of that view's bounds, and close shrinks it
 * back before dismissing.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Each instance is tied to one Activity, and its colors are final fields fixed at construction, so
 * views it has already made keep the palette chosen then.
 */
final class NativeCustomMcpUi {
    /**
     * Tone and emphasis codes read by chip and button; READY selects the accent color, ATTENTION
     * the warning color, and any other value is treated like NEUTRAL.
     */
    static final int NEUTRAL = 0;
    static final int READY = 1;
    static final int ATTENTION = 2;

    /**
     * Symbol codes passed unchanged into NativeCustomMcpMotion.Icon by stamp and iconButton; the
     * Sheet header itself uses BACK and LINK.
     */
    static final int BACK = 0;
    static final int LINK = 1;
    static final int ADD = 2;
    static final int COMPUTER = 3;
    static final int REFRESH = 4;
    static final int PLUG = 5;
    static final int CHAT = 6;
    static final int NEXT = 7;
    static final int CHECK = 8;

    /**
     * Cubic Bezier curve used by Sheet.animateTo for both the opening and the closing morph.
     */
    static final PathInterpolator EASE =
            new PathInterpolator(0.20f, 0.72f, 0.27f, 1.0f);

    final Activity activity;
    final Context context;
    final boolean light;
    final int ink, muted, accent, onAccent, warning;
    final int background, wash, glassTop, glassBottom, edge;
    final int focus, quiet, input;
    final ColorStateList ripple;

    NativeCustomMcpUi(Activity activity) {
        this.activity = activity;
        // A dark text color means the screen behind it is light, so text luminance below one half
        // selects the light palette and the light device theme.
        light = Color.luminance(NativeUi.TEXT) < .5f;
        // Every view created through this wrapped context gets DeviceDefault widget styling that
        // matches the chosen palette, whatever theme the activity has.
        context = new ContextThemeWrapper(activity, light
                ? android.R.style.Theme_DeviceDefault_Light_NoActionBar
                : android.R.style.Theme_DeviceDefault_NoActionBar);

        // Each color is an ARGB pair chosen by light: the first value is for the light palette,
        // the second for the dark one.
        ink = light ? 0xff132b27 : 0xffeff8f5;
        muted = light ? 0xff435f59 : 0xffb0c6c1;
        accent = light ? 0xff0b5c48 : 0xff9ce9cc;
        onAccent = light ? 0xffffffff : 0xff082e24;
        warning = light ? 0xff774818 : 0xfff1c690;
        background = light ? 0xfff4f9f7 : 0xff121d21;
        wash = light ? 0xffe6f3ee : 0xff182b2e;
        glassTop = light ? 0xf0ffffff : 0xdc2a3c3e;
        glassBottom = light ? 0xf1eaf5f1 : 0xf01b292c;
        edge = light ? 0xffcddfd9 : 0xff3a5252;
        focus = light ? 0xff458a78 : 0xffa1ead6;
        quiet = light ? 0xffdceee8 : 0xff2a4341;
        input = light ? 0xfffbfdfc : 0xff1b292d;
        // Shared by touch, so every pressable background made here uses the same press color.
        ripple = ColorStateList.valueOf(light ? 0x20135c49 : 0x319aebd0);
    }

    int dp(float value) {
        // Converts dp to whole pixels by rounding; at density 2.75, 7dp is 19.25px and becomes 19,
        // and 48dp becomes exactly 132.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static boolean motion() {
        // Reports false when the system animator duration scale is zero; Sheet then shows and
        // dismisses without morphing.
        return ValueAnimator.areAnimatorsEnabled();
    }

    boolean compact() {
        Configuration config = context.getResources().getConfiguration();
        // Large font scale or a narrow screen switches to stacked layouts; for example, font scale
        // 1.3 on a 360dp screen is not compact, but 1.4 on the same screen is.
        return config.fontScale > 1.32f || config.screenWidthDp < 330;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Clipping is off so that children drawing past their bounds, such as elevation shadows,
        // are not cut off.
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        // The single-argument setTextSize takes scaled pixels, so sp follows the user's font size
        // setting.
        view.setTextSize(sp);
        view.setTextColor(color);
        // Adds 2dp of extra leading between lines on top of the normal line height.
        view.setLineSpacing(dp(2), 1.0f);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    void append(LinearLayout layout, View view, int topDp) {
        // Full parent width with content height; topDp becomes a dp top margin, so 0 means flush.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        layout.addView(view, params);
    }

    void label(LinearLayout layout, View view, int topDp, int gravity) {
        // Content-sized width, so gravity can position the view horizontally within a vertical
        // column.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        params.gravity = gravity;
        layout.addView(view, params);
    }

    GradientDrawable shape(int top, int bottom, int stroke, int radiusDp) {
        // Diagonal gradient from top-left to bottom-right; passing the same color twice gives a
        // flat fill.
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        shape.setCornerRadius(dp(radiusDp));
        // A stroke value of 0 means no border; a fully transparent color would be skipped the same
        // way, since it is also 0.
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    Drawable touch(Drawable fill, int radiusDp) {
        // The white shape is only the ripple mask, which keeps the press effect inside the rounded
        // corners; fill may be null, leaving just the ripple.
        return new RippleDrawable(ripple, fill, shape(Color.WHITE, Color.WHITE, 0, radiusDp));
    }

    TextView chip(String value, int tone) {
        int color = tone == READY ? accent : tone == ATTENTION ? warning : muted;
        // NEUTRAL and READY share the quiet fill and differ only in text color; ATTENTION gets its
        // own fill pair.
        int fill = tone == READY ? quiet : tone == ATTENTION ? (light ? 0xfff8ecdb : 0xff443628) : quiet;
        TextView item = text(value, 12, color, true);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(10), dp(4), dp(10), dp(4));
        item.setBackground(shape(fill, fill, 0, 20));
        return item;
    }

    ImageView stamp(int symbol, int sizeDp) {
        ImageView stamp = new ImageView(context);
        stamp.setImageDrawable(new NativeCustomMcpMotion.Icon(symbol, accent));
        stamp.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Each side is padded by 23% of the size; a 38dp stamp gets an 8.74dp inset, which dp
        // rounds to 17px at density 2.
        int inset = dp(sizeDp * .23f);
        stamp.setPadding(inset, inset, inset, inset);
        // The corner radius uses integer division, so a 38dp stamp gets 12dp corners.
        stamp.setBackground(shape(quiet, light ? 0xffe9f7f2 : 0xff29403e, edge, sizeDp / 3));
        // Hidden from accessibility because it has no description and is decorative.
        stamp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return stamp;
    }

    ImageButton iconButton(int symbol, String description, boolean outlined) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(new NativeCustomMcpMotion.Icon(symbol, ink));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(description);
        button.setPadding(dp(11), dp(11), dp(11), dp(11));
        // A non-outlined button passes a null fill, so only the ripple shows, and only while
        // pressed.
        button.setBackground(touch(outlined ? shape(quiet, quiet, edge, 26) : null, 26));
        // Enforces a 48dp square minimum touch target whatever the icon size.
        button.setMinimumWidth(dp(48));
        button.setMinimumHeight(dp(48));
        button.setFocusable(true);
        return button;
    }

    Button button(String value, int emphasis, Runnable action) {
        Button item = new Button(context);
        item.setAllCaps(false);
        item.setText(value);
        item.setTextSize(15);
        item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // READY gives onAccent text on an accent fill with no border; every other emphasis uses
        // the quiet fill with an edge border, and ATTENTION colors the text warning.
        item.setTextColor(emphasis == READY ? onAccent : emphasis == ATTENTION ? warning : accent);
        item.setGravity(Gravity.CENTER);
        // TextView's setMinHeight and View's setMinimumHeight are separate limits, so both are set
        // to keep the 48dp minimum.
        item.setMinHeight(dp(48));
        item.setMinimumHeight(dp(48));
        item.setMinWidth(dp(48));
        item.setPadding(dp(13), dp(10), dp(13), dp(10));
        // Removes the theme's press elevation animation so the button stays flat and only the
        // ripple reacts.
        item.setStateListAnimator(null);
        int fill = emphasis == READY ? accent : quiet;
        item.setBackground(touch(shape(fill, fill, emphasis == READY ? 0 : edge, 16), 16));
        // action is run only on click, so a null action fails at the first tap rather than here.
        item.setOnClickListener(view -> action.run());
        return item;
    }

    void pair(LinearLayout layout, View first, View second, int topDp) {
        // In compact mode the two views stack at full width with an 8dp gap between them.
        if (compact()) {
            append(layout, first, topDp);
            append(layout, second, 8);
            return;
        }
        LinearLayout rowLayout = row();
        // Equal weights over zero widths split the row in half; the second view's 8dp left margin
        // is the gap.
        rowLayout.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(8);
        rowLayout.addView(second, params);
        append(layout, rowLayout, topDp);
    }

    EditText field(LinearLayout layout, String name, String hint, int limit, int type, boolean guard) {
        TextView label = text(name, 14, ink, true);
        // Only the first child of a layout gets no top margin, so stacked fields are spaced 14dp
        // apart.
        append(layout, label, layout.getChildCount() == 0 ? 0 : 14);
        EditText edit = new EditText(context);
        // A generated id lets setLabelFor tie the label to the field, so accessibility services
        // announce the label for it.
        edit.setId(View.generateViewId());
        label.setLabelFor(edit.getId());
        edit.setContentDescription(name);
        edit.setInputType(type);
        edit.setSingleLine(true);
        // Input beyond limit characters is rejected as the user types or pastes.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        edit.setTextColor(ink);
        edit.setHintTextColor(muted);
        edit.setTextSize(16);
        edit.setHint(hint);
        edit.setMinHeight(dp(52));
        edit.setPadding(dp(14), dp(12), dp(14), dp(12));
        edit.setHighlightColor(light ? 0xffb9e6d8 : 0xff36564e);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the disabled look wins over focus
        // and the empty set is the fallback.
        states.addState(new int[]{-android.R.attr.state_enabled}, shape(quiet, quiet, edge, 14));
        states.addState(new int[]{android.R.attr.state_focused}, shape(input, input, focus, 14));
        states.addState(new int[0], shape(input, input, edge, 14));
        edit.setBackground(states);
        // For guarded fields the keyboard is asked not to learn the input; every field offers Next
        // to move focus on.
        edit.setImeOptions((guard ? EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING : 0) | EditorInfo.IME_ACTION_NEXT);
        if (guard) {
            // Guarded fields are also left out of autofill and out of saved view state, so their
            // text is not restored after the activity is recreated.
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            edit.setSaveEnabled(false);
        }
        append(layout, edit, 5);
        return edit;
    }

    static void enabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views are dimmed to 48% opacity as well as being made unclickable.
        view.setAlpha(enabled ? 1 : .48f);
    }

    /**
     * Inner class, so it uses the outer instance's context, palette and activity.
     */
    final class Sheet extends Dialog {
        final LinearLayout surface;
        final LinearLayout body = column();
        final FrameLayout scene = new FrameLayout(context);
        /**
         * Screen bounds of the view the sheet grows from; it stays empty when there is no visible
         * origin, which turns the morph off.
         */
        private final Rect origin = new Rect();
        /**
         * Buffer reused on every animation frame by transform.
         */
        private final int[] scenePosition = new int[2];
        private final ImageButton back;
        /**
         * True once the sheet is shown without animation or the opening morph has begun; close
         * animates only when it is set.
         */
        private boolean started;
        /**
         * Set by the first close so that later close calls, back presses and scrim taps do
         * nothing.
         */
        private boolean closing;
        /**
         * Current morph progress from 0 (at origin) to 1 (resting); each new animation starts
         * here, so a reversal mid-way continues from the current pose.
         */
        private float open = 1f;
        private ValueAnimator animator;

        Sheet(String name, String leaveLabel, View origin, boolean full, boolean secure) {
            super(context);
            // A view that is not shown has no meaningful screen position, so its bounds are left
            // empty.
            if (origin != null && origin.isShown()) {
                int[] place = new int[2];
                origin.getLocationOnScreen(place);
                this.origin.set(place[0], place[1],
                        place[0] + origin.getWidth(), place[1] + origin.getHeight());
            }
            setOwnerActivity(activity);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setTitle(name);
            // Outside taps are handled by the scrim instead, which goes through close and its
            // animation.
            setCanceledOnTouchOutside(false);

            surface = new LinearLayout(context) {
                // Caps the sheet width at 540dp.
                @Override
                protected void onMeasure(int width, int height) {
                    int available = MeasureSpec.getSize(width);
                    // An EXACTLY spec makes the sheet take min(available, 540dp) even when its
                    // content is narrower; the height spec passes through untouched.
                    int limit = MeasureSpec.makeMeasureSpec(
                            Math.min(available, dp(540)), MeasureSpec.EXACTLY);
                    super.onMeasure(limit, height);
                }
            };
            surface.setOrientation(LinearLayout.VERTICAL);
            surface.setBackground(shape(wash, background, edge, 28));
            // Clips children to the rounded background outline.
            surface.setClipToOutline(true);
            surface.setElevation(dp(8));
            surface.setAccessibilityPaneTitle(name);
            // Lets enter give focus to the sheet itself rather than the first field, which helps
            // keep the keyboard closed at open.
            surface.setFocusableInTouchMode(true);

            scene.setClipChildren(false);
            // Full-window layer under the surface; it is added first, so the surface draws above
            // it.
            View scrim = new View(context);
            scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            scrim.setOnClickListener(view -> close());
            scene.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A full sheet fills the height and is centered vertically; otherwise it wraps its
            // content and sits at the bottom, horizontally centered when the 540dp cap is narrower
            // than the screen.
            scene.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    full ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, (full ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL));

            LinearLayout header = row();
            header.setPadding(dp(16), dp(full ? 14 : 12), dp(16), dp(8));
            back = iconButton(BACK, leaveLabel, true);
            back.setOnClickListener(view -> close());
            header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
            TextView title = text(name, full ? 24 : 21, ink, true);
            title.setAccessibilityHeading(true);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            titleParams.leftMargin = dp(13);
            header.addView(title, titleParams);
            // The decorative LINK stamp appears only on full sheets that are not compact.
            if (full && !compact()) header.addView(stamp(LINK, 38), new LinearLayout.LayoutParams(dp(38), dp(38)));
            surface.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ScrollView scroll = new ScrollView(context);
            scroll.setClipToPadding(false);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setFillViewport(false);
            body.setPadding(dp(16), dp(7), dp(16), dp(full ? 12 : 20));
            scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // In a full sheet, zero height with weight 1 makes the scroll take the space left
            // between header and footer; in a wrapping sheet the weight lets it shrink when
            // content overflows.
            surface.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, full ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Window window = getWindow();
            // A transparent window background leaves all drawing to scene, and zero window
            // animations leave motion to the sheet's own morph.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            // Drawing system bar backgrounds with transparent bar colors and
            // setDecorFitsSystemWindows(false) lets the scene run edge to edge and pad itself from
            // insets.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
            if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            window.setDimAmount(full ? .64f : .58f);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.setDecorFitsSystemWindows(false);
            // Resizing with the keyboard works together with the inset listener, and the
            // always-hidden state keeps the keyboard closed when the sheet opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Bottom padding uses the larger of the navigation bar and the keyboard rather than
            // their sum; a 48px bar with a 900px keyboard gives 900px plus 8dp.
            scene.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets systemBars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                int inset = dp(full ? 10 : 12);
                view.setPadding(systemBars.left + inset,
                        systemBars.top + dp(7),
                        systemBars.right + inset,
                        Math.max(systemBars.bottom, keyboard.bottom) + dp(8));
                // Consuming the insets stops children from applying the same padding again.
                return WindowInsets.CONSUMED;
            });
            setContentView(scene);
        }

        /**
         * Adds a view below the scroll area, outside the scrolling part; repeated calls stack
         * footers in call order.
         */
        void footer(View view) {
            surface.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * False once closing starts or the activity is going away, so delayed callbacks can check
         * it before touching the sheet.
         */
        boolean live() {
            return isShowing() && !closing && !activity.isFinishing() && !activity.isDestroyed();
        }

        void enter() {
            // Nothing is shown for a finishing or destroyed activity.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            boolean animate = motion() && !origin.isEmpty();
            // The surface is hidden before show so it never flashes at full size before the first
            // pre-draw places it at the origin.
            if (animate) surface.setAlpha(0f);
            show();
            Window window = getWindow();
            // -1 is MATCH_PARENT, so the scene covers the whole window.
            window.setLayout(-1, -1);
            WindowInsetsController insets = window.getInsetsController();
            // Clearing both light-bar appearance flags gives light system bar icons over the
            // dimmed background.
            if (insets != null) insets.setSystemBarsAppearance(0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            scene.requestApplyInsets();
            surface.requestFocus();
            if (!animate) {
                started = true;
                return;
            }
            // Runs once, after the first layout, so transform can read the surface's real size and
            // position.
            scene.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    scene.getViewTreeObserver().removeOnPreDrawListener(this);
                    // If close ran before the first draw, started stays false and close has
                    // already dismissed without animating.
                    if (!live()) return true;
                    started = true;
                    transform(0f);
                    animateTo(1f, 290, false);
                    return true;
                }
            });
        }

        @Override
        public void onBackPressed() {
            close();
        }

        void close() {
            if (!live()) return;
            closing = true;
            WindowInsetsController sheetInsets = getWindow().getInsetsController();
            WindowInsets snapshot = scene.getRootWindowInsets();
            // The keyboard is hidden first so it does not stay on screen during the closing morph.
            if (snapshot != null && snapshot.isVisible(WindowInsets.Type.ime())
                    && sheetInsets != null) sheetInsets.hide(WindowInsets.Type.ime());
            // Dismisses at once when animation is off, there is no origin, or the opening never
            // began.
            if (!motion() || origin.isEmpty() || !started) {
                dismiss();
                return;
            }
            animateTo(0f, 220, true);
        }

        @Override
        public void dismiss() {
            // Listeners are removed before cancel because cancel triggers onAnimationEnd, which
            // would call dismiss again for a closing animation.
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            super.dismiss();
        }

        private void animateTo(float target, long duration, boolean closeAtEnd) {
            // Removing the old listeners first stops a replaced closing animation from dismissing
            // the sheet when it is cancelled.
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
            }
            // Starts from the current progress, so reversing mid-morph does not jump.
            animator = ValueAnimator.ofFloat(open, target);
            animator.setDuration(duration);
            animator.setInterpolator(EASE);
            // Each frame applies the animated value through transform, which also stores it in
            // open.
            animator.addUpdateListener(item -> transform((Float) item.getAnimatedValue()));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator item) {
                    animator = null;
                    if (closeAtEnd) dismiss();
                }
            });
            animator.start();
        }

        // Morphs the sheet between the origin view's bounds (0) and its resting place (1).
        private void transform(float value) {
            open = value;
            // Surface center in screen coordinates, the same space as origin, so the two centers
            // can be compared directly.
            scene.getLocationOnScreen(scenePosition);
            float centerX = scenePosition[0] + surface.getLeft() + surface.getWidth() * .5f;
            float centerY = scenePosition[1] + surface.getTop() + surface.getHeight() * .5f;
            // Start scale is the origin's size relative to the surface, kept within 8–100% wide
            // and 7–100% tall; max(1, ...) avoids dividing by zero before layout. A 200px origin
            // on a 1000px surface starts at 0.2 and reaches 0.6 at value 0.5.
            float startX = Math.max(.08f, Math.min(1f, origin.width() / (float) Math.max(1, surface.getWidth())));
            float startY = Math.max(.07f, Math.min(1f, origin.height() / (float) Math.max(1, surface.getHeight())));

            // The offset between centers shrinks with 1 - value, so at 0 the surface sits on the
            // origin and at 1 it rests in place; scaling pivots on the view center by default,
            // which keeps the centers aligned.
            surface.setTranslationX((origin.exactCenterX() - centerX) * (1f - value));
            surface.setTranslationY((origin.exactCenterY() - centerY) * (1f - value));
            surface.setScaleX(startX + (1f - startX) * value);
            surface.setScaleY(startY + (1f - startY) * value);
            surface.setAlpha(.16f + .84f * value);

            // Content stays invisible until value 0.18 and is fully shown from 0.90; at 0.54 it is
            // half visible.
            float child = Math.max(0f, Math.min(1f, (value - .18f) / .72f));
            for (int index = 0; index < surface.getChildCount(); index++) {
                surface.getChildAt(index).setAlpha(child);
            }
        }
    }
}
