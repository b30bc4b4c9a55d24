/*
 * Builds the themed look of a persona-import screen: colors, rounded backgrounds, buttons, editor
 * tabs, inputs, a back chevron and a two-option side picker. Every color goes through mode(),
 * which reads NativeUi.LIGHT at the moment a drawable or color list is built, so existing views
 * keep their old colors until they are styled again. The small factories shape(), primary() and
 * secondary() produce face drawables, and the public stylers wrap them in StateListDrawables whose
 * order decides which face is shown. applyFace installs a face only after removing the platform
 * tint, elevation and press animation.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Stateless holder of static helpers; every method needs a Context only to convert dp values to
 * pixels.
 */
final class NativePersonaImportGlass {
    /**
     * Button variant codes for styleButton; any value other than PRIMARY, QUIET or TONAL is styled
     * like OUTLINE.
     */
    static final int PRIMARY = 0;
    static final int OUTLINE = 1;
    static final int QUIET = 2;
    static final int TONAL = 3;

    /**
     * Spacing, touch-target and corner sizes in dp, turned into pixels through dp().
     */
    static final int XS = 4, SM = 8, INSET = 16, SECTION = 24, TOUCH = 48;
    static final int RADIUS = 8;
    /**
     * State sets for StateListDrawable and ColorStateList; a StateListDrawable shows the first
     * entry that matches, and DEFAULT, being empty, matches anything, so it must always be added
     * last.
     */
    private static final int[] DISABLED = {-android.R.attr.state_enabled};
    private static final int[] CHECKED = {android.R.attr.state_checked};
    private static final int[] FOCUSED = {android.R.attr.state_focused};
    private static final int[] CHECKED_FOCUSED = {
            android.R.attr.state_checked,
            android.R.attr.state_focused};
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] SELECTED = {android.R.attr.state_selected};
    private static final int[] SELECTED_FOCUSED = {
            android.R.attr.state_selected,
            android.R.attr.state_focused};
    private static final int[] SELECTED_PRESSED = {
            android.R.attr.state_selected,
            android.R.attr.state_pressed};
    private static final int[] DEFAULT = {};

    static int dp(Context c, int v) { return NativeUi.dp(c, v); }

    // Picks the light-theme or dark-theme value.
    private static int mode(int light, int dark) { return NativeUi.LIGHT ? light : dark; }
    /**
     * Theme colors; each call returns the light or dark value for the current NativeUi.LIGHT flag.
     */
    static int pageColor() { return mode(0xFFF6F4F2, 0xFF191817); }
    static int surfaceColor() { return mode(0xFFFFFEFD, 0xFF232120); }
    static int ink() { return mode(0xFF23201E, 0xFFF5F1EE); }
    static int muted() { return mode(0xFF5E5753, 0xFFC0B8B2); }
    static int dividerColor() { return mode(0xFFDED8D4, 0xFF49423E); }
    static int accent() { return mode(0xFF8C4F40, 0xFFE5AD9B); }
    private static int outline() { return mode(0xFF8A7E77, 0xFF8E827A); }
    static int selectionColor() { return mode(0xFFF1DFD7, 0xFF42302B); }
    private static int onAction() { return mode(0xFFFAF7F4, 0xFFF5F1EE); }
    private static int disabled() { return mode(0xFFEDEAE7, 0xFF2D2927); }
    private static int disabledInk() { return mode(0xFF685F5A, 0xFFB2A7A1); }

    /**
     * Flat rounded rectangle with RADIUS corners; a weight of 0 draws no border, and a fill of 0
     * is fully transparent, which is how the quiet states become invisible.
     */
    private static Drawable shape(Context c, int fill, int stroke, int weight) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, RADIUS));
        if (weight > 0) d.setStroke(dp(c, weight), stroke);
        return d;
    }

    /**
     * Non-liquid panels are flat surfaces with a 1dp divider border; liquid panels use GlowFace
     * for a vertical gradient with a soft corner glow.
     */
    static Drawable panel(Context c, boolean liquid) {
        if (!liquid) return shape(c, surfaceColor(), dividerColor(), 1);
        return new GlowFace(c,
                mode(0xFFF9F0EB, 0xFF302724),
                surfaceColor(),
                mode(0x40D89981, 0x2CCE8C79),
                mode(0xFFDFC8BF, 0xFF685049), 1);
    }

    /**
     * Primary-button face; pressed picks another fill pair, and focus swaps the border color and
     * thickens it from 1dp to 2dp.
     */
    private static Drawable primary(Context c, boolean pressed, boolean focused) {
        int fill = pressed ? mode(0xFF483E37, 0xFF63564D)
                : mode(0xFF5D5148, 0xFF4C433D);
        int south = pressed ? mode(0xFF37302B, 0xFF463E38)
                : mode(0xFF423932, 0xFF35302C);
        return new GlowFace(c, fill, south,
                mode(0x18F2DFD0, 0x16F4E2D4),
                focused ? mode(0xFF201A16, 0xFFF5F1EE)
                        : mode(0xFF70645B, 0xFF8D7E72),
                focused ? 2 : 1);
    }

    /**
     * Secondary face for outline and tonal buttons; when pressed the same colors are used whether
     * or not it is tonal, and focus gives a 2dp accent border.
     */
    private static Drawable secondary(Context c, boolean tonal, boolean pressed, boolean focused) {
        int top = tonal ? mode(0xFFE7DFD9, 0xFF3C3531) : mode(0xFFF5F0EC, 0xFF332E2B);
        int bottom = tonal ? mode(0xFFDBD0C8, 0xFF302B28) : mode(0xFFEAE4DF, 0xFF292624);
        if (pressed) {
            top = mode(0xFFDCD1C8, 0xFF4A4039);
            bottom = mode(0xFFD2C6BC, 0xFF39322D);
        }
        int stroke = focused ? accent() : mode(0xFF91857E, 0xFF756B63);
        return new GlowFace(c, top, bottom,
                mode(0x14FFFFFF, 0x0FF4E2D4),
                stroke, focused ? 2 : 1);
    }

    /**
     * Rounded drawable painted in three passes: a top-to-bottom gradient from light to shade, a
     * radial glow over it, then a border inside the bounds.
     */
    private static final class GlowFace extends Drawable {
        private final int light, shade, glow, border;
        private final float radius, stroke;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final RectF borderRect = new RectF();
        /**
         * Shaders are rebuilt on every bounds change because their coordinates are absolute pixels
         * tied to the current bounds.
         */
        private Shader base, bloom;
        private ColorFilter filter;
        private int alpha = 255;

        GlowFace(Context context, int light, int shade, int glow, int border, int weight) {
            this.light = light;
            this.shade = shade;
            this.glow = glow;
            this.border = border;
            radius = NativePersonaImportGlass.dp(context, NativePersonaImportGlass.RADIUS);
            stroke = NativePersonaImportGlass.dp(context, weight);
        }

        @Override protected void onBoundsChange(Rect bounds) {
            rect.set(bounds);
            if (rect.isEmpty()) return;
            borderRect.set(rect);
            // Insetting by half the stroke keeps the whole border inside the bounds; with a 4px
            // stroke the border path sits 2px in from each edge.
            borderRect.inset(stroke / 2f, stroke / 2f);
            base = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                    light, shade, Shader.TileMode.CLAMP);
            // The glow centers near the top end corner and fades from glow to the same RGB with
            // zero alpha; for 200x48 bounds the center is (164, 4.8) and the radius max(118,
            // 29.28) = 118.
            bloom = new RadialGradient(rect.left + rect.width() * 0.82f,
                    rect.top + rect.height() * 0.10f,
                    Math.max(rect.width() * 0.59f, rect.height() * 0.61f),
                    glow, glow & 0x00FFFFFF, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn until onBoundsChange has seen non-empty bounds and created the
            // shaders.
            if (rect.isEmpty() || base == null) return;
            paint.setColorFilter(filter);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(base);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setShader(bloom);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setShader(null);
            // The border uses the drawable alpha in place of the border color's own alpha.
            paint.setColor(border);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // Shrinking the corner radius by half the stroke keeps the border curve parallel to
            // the fill edge; a 16px radius with a 4px stroke gives 14px.
            float borderRadius = Math.max(0f, radius - stroke / 2f);
            canvas.drawRoundRect(borderRect, borderRadius, borderRadius, paint);
        }

        @Override public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            this.filter = filter;
            invalidateSelf();
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Text-input background: muted when disabled, 2dp accent border when focused, otherwise 1dp
     * outline.
     */
    static Drawable inputBackground(Context c) {
        StateListDrawable d = new StateListDrawable();
        d.addState(DISABLED, shape(c, disabled(), dividerColor(), 1));
        d.addState(FOCUSED, shape(c, surfaceColor(), accent(), 2));
        d.addState(DEFAULT, shape(c, surfaceColor(), outline(), 1));
        return d;
    }

    /**
     * Radio tint: disabled ink when disabled, accent when checked, otherwise muted.
     */
    static ColorStateList controlTint() {
        return new ColorStateList(new int[][]{DISABLED, CHECKED, DEFAULT},
                new int[]{disabledInk(), accent(), muted()});
    }

    /**
     * Creates a Button styled by variant whose click runs action; the clicked view is ignored.
     */
    static TextView button(Context c, String label, int variant, Runnable action) {
        Button view = new Button(c);
        view.setText(label);
        styleButton(view, variant);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Replaces a view's background and text styling for a variant; because FOCUSED is added before
     * PRESSED, a focused and pressed button shows the focused face.
     */
    static void styleButton(TextView view, int variant) {
        Context c = view.getContext();
        final boolean primary = variant == PRIMARY;
        final boolean quiet = variant == QUIET;
        final boolean tonal = variant == TONAL;
        int labelColor = primary ? onAction() : ink();
        StateListDrawable d = new StateListDrawable();
        // Quiet buttons stay transparent and borderless when disabled; the other variants get a
        // muted fill with a 1dp divider border.
        d.addState(DISABLED, shape(c, quiet ? 0 : disabled(), dividerColor(), quiet ? 0 : 1));
        d.addState(FOCUSED, quiet ? shape(c, 0, accent(), 2)
                : primary ? primary(c, false, true) : secondary(c, tonal, false, true));
        d.addState(PRESSED, quiet ? shape(c, selectionColor(), 0, 0)
                : primary ? primary(c, true, false) : secondary(c, tonal, true, false));
        d.addState(DEFAULT, quiet ? shape(c, 0, 0, 0)
                : primary ? primary(c, false, false) : secondary(c, tonal, false, false));
        applyFace(view, d);
        view.setTextColor(new ColorStateList(new int[][]{DISABLED, DEFAULT},
                new int[]{disabledInk(), labelColor}));
        view.setAllCaps(false);
        view.setSingleLine(false);
        view.setTextSize(14f);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Both the TextView minimum and the View minimum are set, so neither can drop below the
        // 48dp touch size.
        view.setMinWidth(dp(c, TOUCH));
        view.setMinimumWidth(dp(c, TOUCH));
        view.setMinHeight(dp(c, TOUCH));
        view.setMinimumHeight(dp(c, TOUCH));
        // Quiet buttons have no visible box at rest, so they use the smaller SM horizontal padding
        // instead of INSET.
        int horizontal = dp(c, quiet ? SM : INSET), vertical = dp(c, SM);
        view.setPaddingRelative(horizontal, vertical, horizontal, vertical);
        view.setTypeface(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL);
        view.setFocusable(true);
    }

    /**
     * Clears the background tint, press animator, elevation and translation so the default Button
     * shadow and tint do not cover the custom face.
     */
    private static void applyFace(View view, Drawable face) {
        view.setBackgroundTintList(null);
        view.setStateListAnimator(null);
        view.setElevation(0f);
        view.setTranslationZ(0f);
        view.setBackground(face);
    }

    /**
     * Tab background: selected tabs use the tonal face, an unselected focused tab a flat accent
     * outline, an unselected pressed tab the pressed outline face, and idle tabs nothing visible;
     * all visible faces are inset by 2dp.
     */
    private static final class EditorTabFace extends StateListDrawable {
        EditorTabFace(Context c) {
            int inset = NativePersonaImportGlass.dp(c, 2);
            addState(NativePersonaImportGlass.SELECTED_FOCUSED,
                    new InsetDrawable(NativePersonaImportGlass.secondary(c, true, false, true), inset));
            addState(NativePersonaImportGlass.SELECTED_PRESSED,
                    new InsetDrawable(NativePersonaImportGlass.secondary(c, true, true, false), inset));
            addState(NativePersonaImportGlass.SELECTED,
                    new InsetDrawable(NativePersonaImportGlass.secondary(c, true, false, false), inset));
            addState(NativePersonaImportGlass.FOCUSED,
                    new InsetDrawable(NativePersonaImportGlass.shape(c, NativePersonaImportGlass.surfaceColor(),
                            NativePersonaImportGlass.accent(), 2), inset));
            addState(NativePersonaImportGlass.PRESSED,
                    new InsetDrawable(NativePersonaImportGlass.secondary(c, false, true, false), inset));
            // The idle state is a transparent, borderless shape and is the only entry without an
            // inset.
            addState(NativePersonaImportGlass.DEFAULT,
                    NativePersonaImportGlass.shape(c, 0, 0, 0));
            // Cross-fades between tab states for 140ms only when system animations are enabled.
            if (ValueAnimator.areAnimatorsEnabled()) {
                setEnterFadeDuration(140);
                setExitFadeDuration(140);
            }
        }
    }

    /**
     * The face, text colors and sizing are applied only the first time; later calls just change
     * the selection, so calling this on every tab switch costs little.
     */
    static void styleEditorTab(TextView view, boolean selected) {
        if (!(view.getBackground() instanceof EditorTabFace)) {
            Context c = view.getContext();
            // setBackground can apply the drawable's padding to the view, so the existing padding
            // is saved here and restored after the face is installed.
            int start = view.getPaddingStart(), top = view.getPaddingTop();
            int end = view.getPaddingEnd(), bottom = view.getPaddingBottom();
            applyFace(view, new EditorTabFace(c));
            view.setPaddingRelative(start, top, end, bottom);
            view.setTextColor(new ColorStateList(new int[][]{SELECTED, DEFAULT},
                    new int[]{ink(), muted()}));
            view.setMinHeight(dp(c, TOUCH));
            view.setFocusable(true);
        }
        view.setSelected(selected);
    }

    /**
     * Background for icon-like controls: invisible at rest and when disabled, a selection fill
     * when pressed, and a selection fill with a 2dp accent border when focused.
     */
    static void quietControl(View view) {
        Context c = view.getContext();
        StateListDrawable d = new StateListDrawable();
        d.addState(DISABLED, shape(c, 0, 0, 0));
        d.addState(FOCUSED, shape(c, selectionColor(), accent(), 2));
        d.addState(PRESSED, shape(c, selectionColor(), 0, 0));
        d.addState(DEFAULT, shape(c, 0, 0, 0));
        applyFace(view, d);
    }

    /**
     * Returns true when options should be stacked vertically: a width under 360dp or a font scale
     * of at least 1.2, for example 411dp wide at scale 1.3 stacks.
     */
    static boolean stack(Context c) {
        return c.getResources().getConfiguration().screenWidthDp < 360
                || c.getResources().getConfiguration().fontScale >= 1.2f;
    }

    /**
     * 16dp chevron drawn as a two-segment stroked path, colored from a tint list when one is set
     * and from ink() otherwise.
     */
    private static final class BackIcon extends Drawable {
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mark = new Path();
        private ColorStateList tint;
        private int alpha = 255;

        BackIcon(Context context) {
            size = dp(context, 16);
            paint.setColor(ink());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            mark.rewind();
            // For 16px bounds x1 = 5.12 and x2 = 10.4; in left-to-right layouts they swap, so the
            // path starts at 10.4, reaches its apex at 5.12 and points left.
            float x1 = b.left + b.width() * .32f, x2 = b.left + b.width() * .65f;
            // Chevron points toward the start edge.
            if (getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                float t = x1;
                x1 = x2;
                x2 = t;
            }
            mark.moveTo(x1, b.top + b.height() * .20f);
            mark.lineTo(x2, b.exactCenterY());
            mark.lineTo(x1, b.bottom - b.height() * .20f);
            canvas.drawPath(mark, paint);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Changing alpha recomputes the paint color so the new alpha combines with the tint's
         * alpha.
         */
        @Override public void setAlpha(int alpha) { this.alpha = alpha; applyColor(getState()); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }

        @Override public void setTintList(ColorStateList tint) {
            this.tint = tint;
            applyColor(getState());
            invalidateSelf();
        }

        /**
         * Reports state dependence only for a stateful tint, so state changes are only delivered
         * when the color can vary.
         */
        @Override public boolean isStateful() { return tint != null && tint.isStateful(); }

        @Override protected boolean onStateChange(int[] state) { return applyColor(state); }

        /**
         * Resolves the color for a state and scales its alpha by the drawable alpha; alpha 255
         * color at drawable alpha 128 gives 128. Returning false when nothing changed tells
         * onStateChange that no redraw is needed.
         */
        private boolean applyColor(int[] state) {
            int color = tint == null ? ink() : tint.getColorForState(state, tint.getDefaultColor());
            int a = Color.alpha(color) * alpha / 255;
            if (paint.getColor() == color && paint.getAlpha() == a) return false;
            paint.setColor(color);
            paint.setAlpha(a);
            return true;
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Puts the chevron at the start of the text and tints it with the text colors, so it follows
     * the label's enabled and disabled color.
     */
    static void backIcon(TextView view) {
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(new BackIcon(view.getContext()), null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), XS));
        view.setCompoundDrawableTintList(view.getTextColors());
    }

    /**
     * Two-option radio group whose answer is stored as "left", "right" or an empty string; each
     * check change runs the given callback.
     */
    static final class Side extends RadioGroup {
        private final RadioButton left;
        private final RadioButton right;

        Side(Context context, Runnable changed) {
            super(context);
            // Fixed left-to-right direction keeps the left option on the left even in
            // right-to-left locales.
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
            boolean stacked = stack(context);
            setOrientation(stacked ? VERTICAL : HORIZONTAL);
            setBaselineAligned(false);

            left = option(context, "我是左侧");
            right = option(context, "我是右侧");

            // Side by side, zero width with weight 1 splits the row equally; stacked, each option
            // takes the full width with no weight.
            LayoutParams firstParams = new LayoutParams(
                    stacked ? LayoutParams.MATCH_PARENT : 0,
                    LayoutParams.WRAP_CONTENT, stacked ? 0f : 1f);
            int gap = dp(context, SM);
            // The gap goes below the first option when stacked and after it when side by side.
            if (stacked) firstParams.bottomMargin = gap;
            else firstParams.setMarginEnd(gap);
            addView(left, firstParams);

            LayoutParams secondParams = new LayoutParams(
                    stacked ? LayoutParams.MATCH_PARENT : 0,
                    LayoutParams.WRAP_CONTENT, stacked ? 0f : 1f);
            addView(right, secondParams);

            // restoreChoice and clearChoice also change the check, so they run this callback too.
            setOnCheckedChangeListener((ignored, id) -> changed.run());
        }

        /**
         * Builds one option with a generated id, which selected() and restoreChoice compare
         * against.
         */
        static RadioButton option(Context context, String label) {
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            button.setText(label);
            button.setTextSize(14f);
            button.setTextColor(new ColorStateList(new int[][]{DISABLED, DEFAULT},
                    new int[]{disabledInk(), ink()}));
            button.setButtonTintList(controlTint());
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            button.setMinHeight(dp(context, TOUCH));
            button.setPaddingRelative(dp(context, SM), dp(context, SM),
                    dp(context, INSET), dp(context, SM));
            // CHECKED_FOCUSED comes before CHECKED and FOCUSED so a focused checked option gets
            // its own ink border instead of either single-state face.
            StateListDrawable d = new StateListDrawable();
            d.addState(DISABLED, shape(context, disabled(), dividerColor(), 1));
            d.addState(CHECKED_FOCUSED, shape(context, selectionColor(), ink(), 2));
            d.addState(CHECKED, shape(context, selectionColor(), accent(), 2));
            d.addState(FOCUSED, shape(context, surfaceColor(), accent(), 2));
            d.addState(PRESSED, shape(context, selectionColor(), outline(), 1));
            d.addState(DEFAULT, shape(context, surfaceColor(), outline(), 1));
            applyFace(button, d);
            return button;
        }

        /**
         * Maps the checked id to "left" or "right", returning an empty string when nothing is
         * checked.
         */
        String selected() {
            int checked = getCheckedRadioButtonId();
            return checked == left.getId() ? "left"
                    : checked == right.getId() ? "right" : "";
        }

        /**
         * Any value other than "left" or "right", including null, clears the choice.
         */
        void restoreChoice(String value) {
            if ("left".equals(value)) check(left.getId());
            else if ("right".equals(value)) check(right.getId());
            else clearChoice();
        }

        /**
         * Skipping clearCheck when nothing is checked avoids a redundant check-change dispatch to
         * the callback.
         */
        void clearChoice() {
            if (getCheckedRadioButtonId() != View.NO_ID) clearCheck();
        }

        /**
         * Enables or disables both options; the group itself keeps its enabled state.
         */
        void setChoiceEnabled(boolean enabled) {
            left.setEnabled(enabled);
            right.setEnabled(enabled);
        }
    }
}
