/*
 * Builds styled Android widgets, drawables, dialogs and window setups whose colors all come from a
 * few base colors (page background, text, accent, danger), each read from a NativeUi static field
 * or else a theme attribute. Colors are blended with mix and pushed through across until they
 * reach a minimum contrast against every surface they sit on, so the same code serves light and
 * dark backgrounds. Most widget stylers build a Surface for a role and take its ripple background
 * and text colors, while Glyph draws line icons in code on a 24-unit grid. Styling reads a
 * widget's enabled state at call time, so a widget must be styled again after that state changes.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

/** Component factories for the native page. */
final class NativeVoiceControls {
    /**
     * User-facing rule texts for public and private voices; RULES joins them with the private rule
     * first.
     */
    static final String PUBLIC = "公开：所有人可使用。公开后不可撤销；连续十个月无人使用，音色将自动删除。";
    static final String PRIVATE = "私有：仅自己可用。连续十个月未使用，音色将自动删除。";
    static final String RULES = PRIVATE + "\n" + PUBLIC;

    /**
     * Role codes passed to Surface, action and smallGlyph; GENDER and TOOLBAR are private and are
     * used only by this class's own helpers.
     */
    static final int PANEL = 0;
    static final int TINTED = 1;
    static final int PRIMARY = 2;
    static final int DANGER = 3;
    static final int AUDITION = 4;
    private static final int GENDER = 5;
    private static final int TOOLBAR = 6;
    private static final float MIN_CONTRAST = 4.5f;

    private NativeVoiceControls() {}

    /**
     * Converts dp to pixels by rounding; at density 2.75, 12 dp becomes round(33.0) = 33 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the static int field named by field on NativeUi through reflection and forces it
     * opaque. If the field is missing, not an int or unreadable, the exception is swallowed and
     * the theme attribute attr is used, with fallback when the theme lacks it. The TypedArray is
     * recycled in finally, so it is released even if getColor throws.
     */
    static int color(Context context, String field, int attr, int fallback) {
        try {
            Field value = NativeUi.class.getDeclaredField(field);
            value.setAccessible(true);
            return 0xFF000000 | value.getInt(null);
        } catch (Exception ignored) {}
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return 0xFF000000 | values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /**
     * Page background; the fallback here is used only when neither the field nor the theme
     * attribute gives a color.
     */
    static int bg(Context context) {
        return color(context, "BACKGROUND", android.R.attr.colorBackground, 0xFF14212B);
    }

    static int ink(Context context) {
        return color(context, "TEXT", android.R.attr.textColorPrimary, 0xFFEEEEEE);
    }

    static int accent(Context context) {
        return color(context, "ACCENT", android.R.attr.colorAccent, 0xFF65D6C5);
    }

    /**
     * The built-in fallback follows the background: above .179 luminance the background counts as
     * light and gets the darker red, otherwise the lighter pink.
     */
    static int danger(Context context) {
        int dark = light(bg(context)) > .179d ? 0xFFAD1536 : 0xFFFF8796;
        return color(context, "DANGER", android.R.attr.colorError, dark);
    }

    /**
     * Blends each RGB channel linearly and returns an opaque color, dropping both inputs' alpha.
     * middle 0 gives from and 1 gives to; mix(black, white, .5f) gives 128 per channel, since
     * 127.5 rounds up.
     */
    static int mix(int from, int to, float middle) {
        float rest = 1f - middle;
        return Color.rgb(Math.round(Color.red(from) * rest + Color.red(to) * middle),
                Math.round(Color.green(from) * rest + Color.green(to) * middle),
                Math.round(Color.blue(from) * rest + Color.blue(to) * middle));
    }

    /**
     * Converts an 8-bit sRGB channel to linear light with the standard sRGB transfer curve: a
     * linear segment at the dark end and a 2.4 power curve above .04045.
     */
    private static double linear(int channel) {
        double value = channel / 255.0d;
        return value <= .04045d ? value / 12.92d : Math.pow((value + .055d) / 1.055d, 2.4d);
    }

    /**
     * Relative luminance from 0 for black to 1 for white, weighting green most and blue least.
     */
    static double light(int color) {
        return .2126d * linear(Color.red(color)) + .7152d * linear(Color.green(color))
                + .0722d * linear(Color.blue(color));
    }

    /**
     * Contrast ratio between two colors, from 1 for equal luminance up to 21 for black against
     * white ((1 + .05) / (0 + .05)).
     */
    private static double contrast(int first, int second) {
        double a = light(first), b = light(second);
        return (Math.max(a, b) + .05d) / (Math.min(a, b) + .05d);
    }

    /**
     * Adjusts desired until it keeps MIN_CONTRAST against a single surface, by passing that
     * surface as both sides of across.
     */
    static int readable(int desired, int surface) {
        return acrossTheme(desired, surface, surface);
    }

    static int acrossTheme(int desired, int surface, int alternative) {
        return across(desired, surface, alternative);
    }

    /**
     * Default threshold version of across, used where 4.5 is enough.
     */
    private static int across(int desired, int surface, int alternative) {
        return across(desired, surface, alternative, MIN_CONTRAST);
    }

    /**
     * First picks black or white as fallback, whichever has the better worst-case contrast against
     * both colors. It then mixes desired toward it in 25 steps of 1/24 and returns the first blend
     * reaching minimum on both. Step 0 returns desired unchanged when it already passes, and step
     * 24 is the fallback itself. The final return is reached only when even the fallback falls
     * short, such as on two mid-grey surfaces.
     */
    private static int across(int desired, int surface, int alternative, float minimum) {
        int fallback = Math.min(contrast(0xFF000000, surface), contrast(0xFF000000, alternative))
                >= Math.min(contrast(0xFFFFFFFF, surface), contrast(0xFFFFFFFF, alternative))
                ? 0xFF000000 : 0xFFFFFFFF;
        for (int step = 0; step <= 24; step++) {
            float amount = step / 24f;
            int candidate = mix(desired, fallback, amount);
            if (contrast(candidate, surface) >= minimum
                    && contrast(candidate, alternative) >= minimum) {
                return candidate;
            }
        }
        return fallback;
    }

    /**
     * Secondary text: ink pulled 29% toward the surface, then pushed back until readable on it.
     */
    static int muted(Context context, int surface) {
        return readable(mix(ink(context), surface, .29f), surface);
    }

    /**
     * Panel base: the PANEL color, else the theme background, else background, moved 8% toward ink
     * and then laid 65% over background so panels stay near the page tone.
     */
    private static int panelColor(Context context, int background) {
        int panel = color(context, "PANEL", android.R.attr.colorBackground,
                background);
        return mix(background, mix(panel, ink(context), .08f), .65f);
    }

    /**
     * Slightly lighter or darker top color for gradients: the panel moved 6.5% toward readable
     * ink.
     */
    private static int top(Context context, int background, int panel) {
        return mix(panel, readable(ink(context), background), .065f);
    }

    /**
     * Diagonal top-left to bottom-right gradient; alpha is used as the stroke width in dp, and no
     * stroke is drawn when it is zero or below.
     */
    private static GradientDrawable gradient(Context context, int start, int end,
            int stroke, int alpha, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {start, end});
        drawable.setCornerRadius(dp(context, radius));
        if (alpha > 0) {
            drawable.setStroke(dp(context, alpha), stroke);
        }
        return drawable;
    }

    /** Opaque panel fill derived from the page background. */
    static int panelFill(Context context, int background) {
        // Adds a 3.5% accent tint to the panel base so panels carry a trace of the brand color.
        return mix(panelColor(context, background), accent(context), .035f);
    }

    /**
     * The gradient starts at the lighter top color only if ink keeps MIN_CONTRAST on both ends;
     * otherwise the panel is flat fill to fill, so text over any part of it stays readable. The 1
     * dp border is the fill moved 24% toward readable ink.
     */
    static GradientDrawable panel(Context context, int background, int radius) {
        int fill = panelFill(context, background);
        int weak = top(context, background, fill);
        int start = Math.min(contrast(NativeVoiceControls.ink(context), weak),
                contrast(NativeVoiceControls.ink(context), fill)) < MIN_CONTRAST
                ? fill : weak;
        return gradient(context, start, fill, mix(fill,
                readable(NativeVoiceControls.ink(context), fill), .24F), 1, radius);
    }

    /**
     * Builds the state backgrounds used by Surface.ripple and methodTile. StateListDrawable takes
     * the first matching entry, so disabled must come before focused and the empty catch-all must
     * come last. With flat set, fills become color 0 (transparent) and the disabled and rest
     * borders are dropped, but focus keeps its 2 dp ring. The ripple takes ink's RGB at alpha 0x18
     * (about 9%), and the opaque white mask limits it to the rounded shape. mutate keeps this
     * instance's state from being shared with other drawables.
     */
    private static RippleDrawable glassRipple(Context context, int enabledStart,
            int enabledEnd, int disabled, int rest, int focus, int ink, int radius,
            boolean flat) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled}, shape(context,
                flat ? 0 : disabled, rest, flat ? 0 : 1, radius));
        states.addState(new int[] {android.R.attr.state_focused}, gradient(context,
                        flat ? 0 : enabledStart, flat ? 0 : enabledEnd, focus, 2, radius));
        states.addState(new int[0], gradient(context, flat ? 0 : enabledStart,
                flat ? 0 : enabledEnd, rest, flat ? 0 : 1, radius));
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf((ink & 0xFFFFFF) | 0x18000000), states,
                shape(context, -1, 0, 0, radius));
        ripple.mutate();
        return ripple;
    }

    /** Styles an ordinary action button for the given surface role. */
    static void action(Button button, int emphasis) {
        Context context = button.getContext();
        Surface surface = new Surface(context, bg(context), emphasis);
        button.setBackgroundTintList(null);
        button.setBackground(surface.ripple(context, 12, false));
        button.setTextColor(states(surface.dim, surface.ink));
        button.setTypeface(null, emphasis != PANEL ? Typeface.BOLD
                : Typeface.NORMAL);
    }

    /** Voice entry tile: title, detail line and optional leading and trailing glyphs. */
    static void tile(Button button, String title, String detail, String left,
            String right, int brand, boolean selected, boolean header) {
        Context context = button.getContext();
        Surface surface = new Surface(context, brand, selected ? TINTED : PANEL);
        button.setBackgroundTintList(null);
        button.setBackground(surface.ripple(context, 14, header));
        int ink = header ? readable(ink(context), brand) : (button.isEnabled() ? surface.ink : surface.dim);
        int meta = header ? muted(context, brand) : (button.isEnabled() ? surface.muted : surface.dim);
        button.setTextColor(ink);
        button.setTextSize(15);
        SpannableString text = new SpannableString(title + "\n" + detail);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!detail.isEmpty()) {
            text.setSpan(new ForegroundColorSpan(meta), title.length() + 1, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(.86f), title.length() + 1, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        button.setText(text);
        button.setSelected(selected);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablePadding(dp(context, header ? 9 : 13));
        int iconColor = button.isEnabled() ? across(accent(context), header ? brand
                : surface.sheen, header ? brand : surface.enabled) : surface.dim;
        button.setCompoundDrawablesRelative(
                left == null ? null : glyph(context, left, iconColor, header ? 26 : 36, !header, brand),
                null,
                right == null ? null : glyph(context, right, iconColor, 18, false, brand),
                null);
    }

    /** Method choice tile, drawn heavier than an ordinary action. */
    static void methodTile(Button button, String title, String detail, String symbol,
            int hue, int background, boolean selected) {
        Context context = button.getContext();
        int fill = panelFill(context, background);
        int foreground = readable(ink(context), fill);
        int enabled = mix(fill, hue, selected ? .24F : .18F);
        int edge = mix(fill, hue, selected ? .085F : .028F);
        int tint = mix(hue, foreground, .18F);
        int ink = across(tint, enabled, edge, 5.5F);
        if (Math.min(contrast(ink, enabled), contrast(ink, edge)) < MIN_CONTRAST) {
            ink = readable(tint, edge);
            enabled = edge;
        }
        int meta = across(mix(foreground, edge, .24F), enabled, edge, 5.5F);
        int focus = across(hue, enabled, edge);
        int disabled = mix(edge, enabled, .56F);
        int rest = selected ? focus : mix(edge, foreground, .26F);
        button.setBackgroundTintList(null);
        button.setBackground(glassRipple(context, enabled, edge, disabled, rest, focus, ink, 16, false));
        if (!button.isEnabled()) {
            ink = readable(mix(hue, foreground, .46F), disabled);
            meta = muted(context, disabled);
        }
        button.setTextSize(16);
        button.setTextColor(ink);
        button.setSelected(selected);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablePadding(dp(context, 11));
        SpannableString text = new SpannableString(title + "\n" + detail);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(.82f), title.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(meta), title.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(text);
        button.setCompoundDrawablesRelative(
                glyph(context, symbol, readable(mix(hue, foreground, .27F), button.isEnabled() ? enabled : disabled), 44, true, button.isEnabled() ? enabled : disabled),
                null,
                glyph(context, selected ? "check" : "next", meta, 17, false, edge),
                null);
    }

    /**
     * Creates an ImageButton with the 48 dp toolbar styling of icon.
     */
    static ImageButton toolbarButton(Context context, String description, String symbol) {
        ImageButton button = new ImageButton(context);
        icon(button, description, symbol);
        return button;
    }

    /** Menu-style button with a trailing caret. */
    static void genderAction(Button button, String title) {
        Context context = button.getContext();
        Surface surface = new Surface(context, bg(context), GENDER);
        button.setText(title);
        button.setTextSize(15);
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setBackgroundTintList(null);
        button.setBackground(surface.ripple(context, 12, false));
        button.setTextColor(states(surface.dim, surface.ink));
        button.setCompoundDrawablePadding(dp(context, 8));
        Glyph caret = glyph(context, "down", surface.ink, 17, false, bg(context));
        caret.setTintList(states(surface.dim, surface.ink));
        button.setCompoundDrawablesRelative(null, null, caret, null);
    }

    /**
     * The spinner gets a generated id so setLabelFor can point the label at it for accessibility.
     * The label takes the accent adjusted to read on both the page background and the panel fill.
     */
    static Spinner genderPicker(Context context, TextView label, String[] options) {
        Spinner spinner = new GenderSpinner(context, options);
        spinner.setId(View.generateViewId());
        label.setLabelFor(spinner.getId());
        label.setTextSize(14);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(across(accent(context), bg(context), panelFill(context,
                bg(context))));
        return spinner;
    }

    /**
     * Puts a 16 dp leading glyph on a button in the color of the given role, chosen from the
     * enabled state at call time.
     */
    static void smallGlyph(Button button, String symbol, int role) {
        Context context = button.getContext();
        Surface surface = new Surface(context, bg(context), role);
        button.setCompoundDrawablePadding(dp(context, 6));
        button.setCompoundDrawablesRelative(glyph(context, symbol, button.isEnabled()
                ? surface.ink : surface.dim, 16, false, bg(context)), null, null, null);
    }

    /**
     * Sets a 48 dp minimum touch target, a tooltip matching the content description, and zero
     * padding so the 24 dp glyph centers in the ripple. The image tint list dims the glyph when
     * the button is disabled.
     */
    static void icon(ImageButton button, String description, String symbol) {
        Context context = button.getContext();
        int page = bg(context);
        Surface surface = new Surface(context, page, TOOLBAR);
        button.setMinimumWidth(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setFocusable(true);
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setBackgroundTintList(null);
        button.setBackground(surface.ripple(context, 12, false));
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setImageDrawable(glyph(context, symbol, surface.ink, 24, false, page));
        button.setImageTintList(states(surface.dim, surface.ink));
    }

    /**
     * Sets bounds to the pixel size because compound drawables set with
     * setCompoundDrawablesRelative are drawn at their bounds.
     */
    private static Glyph glyph(Context context, String symbol, int color, int size,
            boolean badge, int base) {
        int pixels = dp(context, size);
        Glyph glyph = new Glyph(symbol, color, badge, base, pixels);
        glyph.setBounds(0, 0, pixels, pixels);
        return glyph;
    }

    /**
     * Color set for one role on one page color. enabled and sheen are the background gradient
     * ends, edge the resting border, focus the focused ring, and disabled and dim the disabled
     * fill and text.
     */
    private static final class Surface {
        final int enabled, sheen, ink, muted, disabled, dim, edge, focus;

        /**
         * The role picks how far the panel fill is tinted toward the accent; PRIMARY instead lays
         * 85% accent over the page, and PANEL and DANGER keep the plain fill. If the role's text
         * hue cannot keep MIN_CONTRAST against both gradient ends, sheen is set equal to enabled,
         * making the gradient flat, and ink is measured against that single color. The border
         * mixes the fill toward the accent for branded roles, or toward the ink otherwise, by 46%
         * for GENDER, 31% for TOOLBAR and 27% for the rest.
         */
        Surface(Context context, int page, int role) {
            int brand = accent(context);
            int foreground = readable(ink(context), page);
            int start = panelFill(context, page);
            int enabled = role == PRIMARY ? mix(page, brand, .85F)
                    : role == TINTED ? mix(start, brand, .13F)
                    : role == GENDER ? mix(start, brand, .12F)
                    : role == TOOLBAR ? mix(start, brand, .055F)
                    : role == AUDITION ? mix(start, brand, .065F) : start;
            this.enabled = enabled;
            int sheen = role == TOOLBAR ? mix(enabled, foreground, .095F)
                    : top(context, page, enabled);
            int hue = role == TINTED ? brand : role == DANGER ? danger(context)
                    : role == AUDITION ? mix(foreground, brand, .43F)
                    : foreground;
            int candidate = across(hue, sheen, enabled);
            this.sheen = Math.min(contrast(candidate, sheen), contrast(candidate, enabled))
                    < MIN_CONTRAST ? enabled : sheen;
            ink = across(hue, this.sheen, enabled);
            muted = across(mix(foreground, enabled, .29F), this.sheen, enabled);
            disabled = mix(page, start, .72F);
            dim = readable(mix(foreground, disabled, .46F), disabled);
            edge = mix(enabled, role == TINTED || role == PRIMARY
                    || role == AUDITION || role == GENDER ? across(brand, this.sheen,
                    enabled) : ink, role == GENDER ? .46F
                            : role == TOOLBAR ? .31F : .27F);
            focus = across(brand, this.sheen, enabled);
        }

        /**
         * Draws the gradient from sheen to enabled, using edge as the resting border.
         */
        RippleDrawable ripple(Context context, int radius, boolean flatDisabled) {
            return glassRipple(context, sheen, enabled, disabled, edge, focus, ink,
                    radius, flatDisabled);
        }
    }

    /** Spinner styled as a pressable surface that opens a themed chooser. */
    private static final class GenderSpinner extends Spinner {
        private final String[] options;

        /**
         * The adapter's getView styles only the closed spinner face with the GENDER ink and a down
         * caret. The stock dropdown is never shown because performClick is replaced.
         */
        GenderSpinner(Context context, String[] options) {
            super(context, MODE_DIALOG);
            this.options = options;
            Surface surface = new Surface(context, bg(context), GENDER);
            setBackgroundTintList(null);
            setBackground(surface.ripple(context, 12, false));
            setPaddingRelative(dp(context, 12), 0, dp(context, 10), 0);
            setMinimumHeight(dp(context, 48));
            setMinimumWidth(dp(context, 48));
            setFocusable(true);
            setAdapter(new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, options) {
                @Override
                public View getView(int position, View convert, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convert, parent);
                    view.setSingleLine(false);
                    view.setTextSize(15);
                    view.setTypeface(null, Typeface.BOLD);
                    view.setTextColor(surface.ink);
                    view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    view.setMinHeight(dp(context, 48));
                    view.setPadding(0, dp(context, 6), 0, dp(context, 6));
                    view.setCompoundDrawablePadding(dp(context, 6));
                    view.setCompoundDrawablesRelative(null, null,
                            glyph(context, "down", surface.ink, 17, false, bg(context)), null);
                    return view;
                }
            });
        }

        @Override
        public boolean performClick() {
            // Opens the themed single-choice dialog instead of the stock picker.
            if (!isEnabled() || options == null) return false;
            playSoundEffect(android.view.SoundEffectConstants.CLICK);
            sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent
                    .TYPE_VIEW_CLICKED);
            choose(getContext(), "选择声音性别", options, getSelectedItemPosition(),
                    (dialog, which) -> setSelection(which));
            return true;
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            Object selected = getSelectedItem();
            if (selected != null) info.setText(selected.toString());
        }
    }

    /**
     * Line icon drawn in code on a 24 by 24 unit grid scaled to its bounds. With badge set it sits
     * on a rounded tile tinted from base toward color. An optional tint list overrides color by
     * state, and opacity holds the alpha from setAlpha.
     */
    private static final class Glyph extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final String symbol;
        final int color;
        final boolean badge;
        final int base;
        final int size;
        final Shader badgeShine;
        ColorStateList tint;
        int opacity = 255;

        /**
         * The badge shine runs from 20% to 5.5% color over base in grid units, so it scales with
         * the canvas transform in draw.
         */
        Glyph(String symbol, int color, boolean badge, int base, int size) {
            this.symbol = symbol;
            this.color = color;
            this.badge = badge;
            this.base = base;
            this.size = size;
            badgeShine = badge ? new LinearGradient(1, 1, 22, 23,
                    mix(base, color, .2F), mix(base, color, .055F),
                    Shader.TileMode.CLAMP) : null;
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }

        @Override public void setTintList(ColorStateList value) {
            tint = value;
            invalidateSelf();
        }

        /**
         * Reports stateful only with a stateful tint list; onStateChange then redraws so draw can
         * pick the color for the new state.
         */
        @Override public boolean isStateful() { return tint != null && tint.isStateful(); }

        @Override protected boolean onStateChange(int[] state) {
            if (tint == null) return false;
            invalidateSelf();
            return true;
        }

        /**
         * Scales by the shorter side over 24 and centers the grid; a 36 px square gives scale 1.5.
         * Back and next are mirrored in right-to-left layouts. A badge fills and outlines its
         * tile, then shrinks the symbol to 74% around the center. The badge symbol color is
         * adjusted to read on both shine colors. Strokes are 1.7 units with round caps and joins,
         * and an unknown symbol draws the default five-bar shape.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            canvas.save();
            canvas.translate(bounds.exactCenterX() - scale * 12,
                    bounds.exactCenterY() - scale * 12);
            canvas.scale(scale, scale);
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    && ("back".equals(symbol) || "next".equals(symbol))) {
                canvas.scale(-1, 1, 12, 12);
            }
            if (badge) {
                int fill = mix(base, color, .115F);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill);
                paint.setAlpha(opacity);
                paint.setShader(badgeShine);
                // The shader replaces the fill color, while the paint's alpha still applies to it.
                canvas.drawRoundRect(.55F, .55F, 23.45F, 23.45F, 7F, 7F, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(.6F);
                paint.setColor(mix(fill, color, .62F));
                paint.setAlpha(opacity);
                canvas.drawRoundRect(.55F, .55F, 23.45F, 23.45F, 7F, 7F, paint);
                canvas.scale(.74F, .74F, 12, 12);
            }
            int resolved = tint == null ? color : tint.getColorForState(getState(), color);
            paint.setColor(badge ? across(resolved, mix(base, color, .2F),
                    mix(base, color, .055F)) : resolved);
            paint.setAlpha(opacity);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            switch (symbol) {
                case "refresh":
                    paint.setStrokeWidth(2F);
                    // Open arc starting at 27 degrees and sweeping 308, leaving a gap at the upper
                    // right where the arrowhead sits.
                    canvas.drawArc(4.5F, 4.5F, 19.5F, 19.5F, 27F, 308F, false, paint);
                    line(canvas, 18.8F, 4.1F, 18.8F, 8.8F,
                            14.1F, 8.8F);
                    break;
                case "filter":
                    line(canvas, 4, 7, 20, 7);
                    line(canvas, 7, 12, 17, 12);
                    line(canvas, 10, 17, 14, 17);
                    break;
                case "mic":
                    canvas.drawRoundRect(9, 3, 15, 14, 3, 3, paint);
                    canvas.drawArc(6, 7, 18, 18, 0, 180, false, paint);
                    line(canvas, 12, 18, 12, 21);
                    line(canvas, 9, 21, 15, 21);
                    break;
                case "audio-file":
                    line(canvas, 5, 21, 5, 3, 13.5F, 3, 19, 8.5F, 19, 21, 5, 21);
                    line(canvas, 13.5F, 3, 13.5F, 8.5F, 19, 8.5F);
                    line(canvas, 9, 17.5F, 9, 14.5F); line(canvas, 12, 17.5F, 12, 11.5F);
                    line(canvas, 15, 17.5F, 15, 13.5F);
                    break;
                case "design":
                    line(canvas, 5, 4, 13, 4); line(canvas, 5, 4, 5, 20, 16, 20, 16, 11);
                    line(canvas, 17, 2, 18.5F, 6, 22, 7, 18.5F, 8.4F, 17, 12, 15.5F, 8.4F, 12, 7, 15.5F, 6, 17, 2);
                    line(canvas, 8, 9, 11, 9); line(canvas, 8, 14, 13, 14);
                    break;
                case "play":
                    paint.setStyle(Paint.Style.FILL); line(canvas, 8, 4, 20, 12, 8, 20, 8, 4); break;
                case "stop":
                    paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(5, 5, 19, 19, 2, 2, paint); break;
                case "spark":
                    line(canvas, 10, 3, 12, 9, 18, 11, 12, 13, 10, 19, 8, 13, 2, 11, 8, 9, 10, 3);
                    line(canvas, 19, 15, 19, 21); line(canvas, 16, 18, 22, 18); break;
                case "cancel": line(canvas, 6, 6, 18, 18); line(canvas, 6, 18, 18, 6); break;
                case "back": line(canvas, 15, 5, 8, 12, 15, 19); break;
                case "next": line(canvas, 9, 5, 16, 12, 9, 19); break;
                case "down": line(canvas, 6, 9, 12, 15, 18, 9); break;
                case "check": line(canvas, 5, 12, 10, 17, 19, 7); break;
                case "doc": line(canvas, 6, 21, 6, 3, 14, 3, 19, 8, 19, 21, 6, 21); line(canvas, 14, 3, 14, 8, 19, 8); line(canvas, 9, 13, 16, 13); line(canvas, 9, 17, 16, 17); break;
                default:
                    // Five bars at x = 4, 8, 12, 16, 20 with half-heights 7 - |index - 2| * 2,
                    // giving 3, 5, 7, 5, 3, centered on y = 12.
                    for (int index = 0; index < 5; index++) {
                        int height = 7 - Math.abs(index - 2) * 2;
                        line(canvas, 4 + index * 4, 12 - height, 4 + index * 4, 12 + height);
                    }
                    break;
            }
            canvas.restore();
        }

        /**
         * Draws an open polyline through coordinate pairs, so p needs an even count of at least
         * two. The shared path is rewound so each call starts empty and keeps its allocation.
         */
        void line(Canvas canvas, float... p) {
            path.rewind();
            path.moveTo(p[0], p[1]);
            for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
            canvas.drawPath(path, paint);
        }

        /**
         * The stored alpha is applied to the paint on each draw, overriding the alpha of any color
         * set before it.
         */
        @Override public void setAlpha(int value) { opacity = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Solid rounded rectangle; a stroke is added only for a positive border width in dp.
     */
    static GradientDrawable shape(Context context, int fill, int edge, int border, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        if (border > 0) drawable.setStroke(dp(context, border), edge);
        return drawable;
    }

    /**
     * Two-state list; the disabled entry must come first because ColorStateList returns the first
     * match and the empty set matches every state.
     */
    static ColorStateList states(int disabled, int enabled) {
        return new ColorStateList(new int[][] {new int[] {
                -android.R.attr.state_enabled}, new int[0]},
                new int[] {disabled, enabled});
    }

    /**
     * Solid-shape state background with a 16 dp radius. disabled is readable ink measured against
     * surface or fill, and it serves as the ripple color at alpha 0x22 and as the source of the
     * unselected border. Selected buttons get a 2 dp border in the brand read on fill. The focused
     * ring always uses the brand read on surface, and with flatDisabled the other states become
     * transparent and borderless.
     */
    static RippleDrawable feedback(Context context, int fill, int surface, int brand,
            boolean selected, boolean flatDisabled) {
        int disabled = readable(ink(context), flatDisabled ? surface : fill);
        StateListDrawable states = new StateListDrawable();
        int border = selected ? readable(brand, fill) : mix(surface, disabled, .29F);
        states.addState(new int[] {-android.R.attr.state_enabled}, shape(context,
                flatDisabled ? 0 : mix(surface, fill, .55F), border,
                flatDisabled ? 0 : 1, 16));
        states.addState(new int[] {android.R.attr.state_focused},
                shape(context, flatDisabled ? 0 : fill,
                        readable(brand, surface), 2, 16));
        states.addState(new int[0], shape(context, flatDisabled ? 0 : fill, border,
                flatDisabled ? 0 : (selected ? 2 : 1), 16));
        return new RippleDrawable(ColorStateList.valueOf((disabled & 0xFFFFFF)
                | 0x22000000), states,
                shape(context, -1, 0, 0, 16));
    }

    /**
     * Unless flat, the fill is mixed toward background, more when selected (21%) than not (9.5%).
     * In the feedback call, fill is passed as the surface and background as the brand. Disabled
     * text is ink pulled 30% toward fill, read against the disabled-state color.
     */
    static void paint(Button button, int fill, int background, boolean selected,
            boolean flat) {
        Context context = button.getContext();
        int normal = flat ? fill : mix(fill, background, selected ? .21F : .095F);
        button.setBackgroundTintList(null);
        button.setBackground(feedback(context, normal, fill, background, selected, flat));
        int foreground = ink(context);
        button.setTextColor(states(readable(mix(foreground, fill, .30F),
                mix(fill, normal, .55F)), readable(foreground, normal)));
        button.setSelected(selected);
    }

    /**
     * Fills with 16% brand over the surface and uses the brand itself, made readable on that fill,
     * as bold text.
     */
    static void prominent(Button button, int surface, int brand) {
        Context context = button.getContext();
        int fill = mix(surface, brand, .16F);
        button.setBackgroundTintList(null);
        button.setBackground(feedback(context, fill, surface, brand, false, false));
        int disabled = mix(surface, fill, .55F);
        button.setTextColor(states(readable(mix(ink(context), disabled, .30F), disabled),
                readable(brand, fill)));
        button.setTypeface(null, Typeface.BOLD);
    }

    static Button button(Context context, String label) {
        Button button = new Button(context);
        configure(button, label);
        return button;
    }

    /**
     * Sets both the TextView and View minimum sizes, since the measured size respects both, giving
     * a 48 dp target. action runs last and replaces the background and text color with the PANEL
     * styling.
     */
    static void configure(Button button, String label) {
        Context context = button.getContext();
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setMinWidth(dp(context, 48));
        button.setMinimumWidth(dp(context, 48));
        button.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        button.setFocusable(true);
        // Drop the default press elevation animator.
        button.setStateListAnimator(null);
        action(button, PANEL);
    }

    /**
     * Resource-icon overload: the tint is one fixed color, so the icon does not dim when disabled,
     * unlike the symbol version.
     */
    static void icon(ImageButton button, String description, int symbol) {
        Context context = button.getContext();
        int fill = bg(context);
        int surface = mix(fill, accent(context), .095F);
        button.setMinimumHeight(dp(context, 48));
        button.setMinimumWidth(dp(context, 48));
        button.setFocusable(true);
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setImageResource(symbol);
        button.setImageTintList(ColorStateList.valueOf(readable(ink(context), surface)));
        button.setBackgroundTintList(null);
        button.setBackground(feedback(context, surface, fill, accent(context), false, false));
    }

    static AlertDialog.Builder dialog(Context context) {
        return new ThemedAlert(context);
    }

    /** Builder that picks a light or dark alert theme and styles the dialog once shown. */
    private static final class ThemedAlert extends AlertDialog.Builder {
        private final Context source;

        ThemedAlert(Context context) {
            super(context, light(bg(context)) > .179d
                    ? android.R.style.Theme_Material_Light_Dialog_Alert
                    : android.R.style.Theme_Material_Dialog_Alert);
            source = context;
        }

        /**
         * Dialog views and buttons exist only after super.show(), so style must follow it. A
         * dialog built with create() and shown separately keeps the stock look unless style is
         * called.
         */
        @Override public AlertDialog show() {
            AlertDialog dialog = super.show();
            style(dialog, source);
            return dialog;
        }
    }

    /** Applies the page palette to a shown alert dialog. */
    static void style(AlertDialog dialog, Context context) {
        int page = bg(context);
        int panelColor = panelFill(context, page);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new InsetDrawable(
                    panel(context, page, 20), dp(context, 14), dp(context, 10),
                    dp(context, 14), dp(context, 10)));
        }
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = titleId == 0 ? null : (TextView) dialog.findViewById(titleId);
        if (title != null) {
            title.setTextColor(readable(ink(context), panelColor));
            title.setAccessibilityHeading(true);
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(muted(context, panelColor));
        }
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                action(button, which == DialogInterface.BUTTON_POSITIVE
                        ? TINTED : PANEL);
                button.setMinimumHeight(dp(context, 48));
                button.setMinHeight(dp(context, 48));
                button.setAllCaps(false);
            }
        }
    }

    /** Themed single-choice dialog; dismisses before reporting the choice. */
    static void choose(Context context, String title, String[] items, int checked,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = dialog(context).setTitle(title);
        int surface = panelFill(context, bg(context));
        ArrayAdapter<String> rows = new ArrayAdapter<String>(builder.getContext(),
                android.R.layout.simple_list_item_single_choice, items) {
            @Override
            public View getView(int position, View convert, ViewGroup parent) {
                CheckedTextView view = (CheckedTextView) super.getView(position, convert, parent);
                int foreground = readable(ink(context), surface);
                int selected = readable(accent(context), surface);
                view.setMinimumHeight(dp(context, 52));
                view.setSingleLine(false);
                view.setTextColor(foreground);
                view.setCheckMarkTintList(new ColorStateList(new int[][] {
                        new int[] {android.R.attr.state_checked}, new int[0]},
                        new int[] {selected, muted(context, surface)}));
                return view;
            }
        };
        builder.setSingleChoiceItems(rows, checked, (dialog, which) -> {
            dialog.dismiss();
            listener.onClick(dialog, which);
        });
        builder.setNegativeButton("取消", null).show();
    }

    /**
     * Paints the window and both system bars in the page background. Light status and navigation
     * bar icons are switched on above .179 luminance and cleared otherwise; all other flags are
     * kept.
     */
    static void window(Window window, Context context) {
        if (window == null) return;
        int color = bg(context);
        window.setBackgroundDrawable(new ColorDrawable(color));
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light(color) > .179d
                ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : flags & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }

    /** Full-screen activity theme matching the page background. */
    static int pageTheme(Context context) {
        return light(bg(context)) > .179d
                ? android.R.style.Theme_Material_Light_NoActionBar
                : android.R.style.Theme_Material_NoActionBar;
    }

    /**
     * Makes the activity window edge-to-edge and pads the root by the system bar,
     * display cutout and keyboard insets.
     */
    static void pageWindow(Window window, ViewGroup root, int background) {
        // With fit types set to 0 and decor fitting off, the window spans the whole screen,
        // including the cutout area. The bars are transparent and contrast enforcement is off, so
        // the page shows through them. Bar icon appearance follows the background's luminance. The
        // root is padded by the union of the system bar, cutout and keyboard insets, taking the
        // larger value on each side. Returning CONSUMED stops children from padding for the same
        // insets again.
        if (window == null) return;
        window.setDecorFitsSystemWindows(false);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        attributes.setFitInsetsTypes(0);
        window.setAttributes(attributes);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            int appearance = light(background) > .179d
                    ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    : 0;
            controller.setSystemBarsAppearance(appearance,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
        root.setClipToPadding(true);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });
    }
}
