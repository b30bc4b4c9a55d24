/*
 * Derives readable colours for wallet screens from the shared glass tone and the screen
 * background. Two `Surface`s give text colours for normal and raised cards. The constructor picks
 * a heading colour that reaches 4.5:1 against every screen gradient stop, or falls back to ink
 * drawn on its own panel. Helpers blend tints toward a fallback until a contrast target is met.
 * Contrast uses relative luminance with the (L1+0.05)/(L2+0.05) ratio, and translucent stops are
 * judged by their worst backdrop.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

final class WalletGlass {
    /**
     * Radius 9 requested by callers is replaced by this value in `materialRadius`.
     */
    static final int SETTINGS_RADIUS = 17;

    /**
     * Text colours for one card style: body ink targets 5.3:1 and muted text 4.8:1 against its
     * gradient stops.
     */
    static final class Surface {
        final int[] stops;
        final int fallback;
        final int ink;
        final int muted;

        Surface(SettingsGlassMaterial.Tone tone, boolean elevated) {
            stops = elevated ? tone.raised : tone.card;
            fallback = tone.opposite;
            ink = tone.ink(NativeUi.TEXT, stops, 5.3);
            muted = tone.ink(NativeUi.MUTED, stops, 4.8);
        }
    }
    final int background;
    final int accent;
    final boolean light;
    final int divider;
    final Surface regular;
    final Surface strong;
    private final int heading;
    private final boolean headingNeedsBacking;

    WalletGlass(Context context) {
        // OR-ing `0xff000000` forces full alpha, so these colours are treated as opaque.
        background = NativeUi.BACKGROUND | 0xff000000;
        accent = NativeUi.ACCENT | 0xff000000;
        light = NativeUi.LIGHT;
        SettingsGlassMaterial.Tone tone = new SettingsGlassMaterial.Tone();
        divider = tone.line | 0xff000000;
        regular = new Surface(tone, false);
        strong = new Surface(tone, true);
        int[] screen = NativeUi.screenBackground(context).getColors();
        // A background without gradient colours is checked as a single stop.
        if (screen == null) screen = new int[]{background};
        int heading = regular.fallback;
        // If the fallback fails 4.5:1 against the screen, it is replaced by black, or by white if
        // it already was black.
        if (contrast(heading, screen) < 4.5)
            heading = heading != Color.BLACK ? Color.BLACK : Color.WHITE;
        headingNeedsBacking = contrast(heading, screen) < 4.5;
        // When neither choice passes, the heading uses card ink and `title` gives it a panel
        // behind it. Otherwise the text colour is blended toward the passing colour until it
        // reaches 4.5:1.
        this.heading = headingNeedsBacking
                ? regular.ink
                : readable(NativeUi.TEXT, heading, screen, 4.5);
    }

    TextView title(Context context, String value) {
        TextView view = CreatorGlass.label(context, value, 19, heading, true);
        if (headingNeedsBacking)
            view.setBackground(panel(context, 14, false));
        return view;
    }

    TextView label(Context context, String value, int size, boolean strong, boolean muted) {
        return CreatorGlass.label(context, value, size,
                muted ? regular.muted : regular.ink, strong);
    }

    GradientDrawable panel(Context context, int radius, boolean raised) {
        return SettingsGlassMaterial.panel(context, materialRadius(radius), raised);
    }

    RippleDrawable ripple(Context context, int radius, Drawable mask) {
        return SettingsGlassMaterial.ripple(context, materialRadius(radius), mask);
    }

    /**
     * Icons are pulled 38% toward the accent and must reach 3.6:1 on regular cards.
     */
    int icon(int color) {
        return readable(mix(color, accent, .38f), regular.fallback, regular.stops, 3.6);
    }

    /**
     * Glyphs are judged against raised cards at 3.8:1. Strong glyphs take 18% of the accent, other
     * glyphs 36%.
     */
    int glyph(int color, boolean strong) {
        return readable(mix(color, accent, strong ? .18f : .36f),
                this.strong.fallback, this.strong.stops, 3.8);
    }

    void primaryButton(Button button) {
        Context context = button.getContext();
        int fill = readable(accent, regular.fallback, regular.stops, 3);
        // At luminance 0.179, black and white text give about equal contrast. A fill at 0.2 gets
        // black text and one at 0.1 gets white.
        int text = Color.luminance(fill) >= .179f ? Color.BLACK : Color.WHITE;
        button.setAllCaps(false);
        button.setTextColor(text);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setLetterSpacing(0);
        button.setMinHeight(CreatorGlass.dp(context, 48));
        button.setMinimumHeight(CreatorGlass.dp(context, 48));
        button.setMinWidth(CreatorGlass.dp(context, 64));
        button.setMinimumWidth(CreatorGlass.dp(context, 64));
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        // The white rounded shape is only the ripple mask. The fill shape is what is drawn.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(text, 36)),
                CreatorGlass.round(context, fill, 20, 0),
                CreatorGlass.round(context, Color.WHITE, 20, 0)));
        button.setPaddingRelative(CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 6),
                CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 6));
    }

    void press(View view, int radius, boolean accent, Runnable select) {
        SettingsGlassMaterial.press(view, materialRadius(radius), accent, select);
    }

    void beam(View view, int radius) {
        SettingsGlassMaterial.beam(view, materialRadius(radius));
    }

    private static int materialRadius(int radius) {
        return radius == 9 ? SETTINGS_RADIUS : radius;
    }

    /**
     * Tries blends of the opaque tint with `fallback` at positions 0, 1/16, …, 1 and returns the
     * first that meets `minimum`. If none does, it returns `fallback` itself.
     */
    private static int readable(int tint, int fallback, int[] backgrounds, double minimum) {
        int candidate = tint | 0xff000000;
        for (int step = 0; step <= 16; step++) {
            int value = mix(candidate, fallback, step / 16f);
            if (contrast(value, backgrounds) >= minimum) return value;
        }
        return fallback;
    }

    /**
     * Returns the lowest ratio over every stop and over the midpoint of each adjacent pair, so a
     * gradient is judged at its weakest point. An empty array yields `Double.MAX_VALUE`.
     */
    static double contrast(int foreground, int[] backgrounds) {
        double foregroundY = luma(foreground);
        double result = Double.MAX_VALUE;
        for (int index = 0; index < backgrounds.length; index++) {
            result = Math.min(result, stopContrast(foregroundY, backgrounds[index]));
            if (index > 0) result = Math.min(result, stopContrast(foregroundY,
                    mix(backgrounds[index - 1], backgrounds[index], .5f)));
        }
        return result;
    }

    /**
     * The stop is composited over black and over white. Clamping the foreground luminance into
     * that range picks the backdrop closest to the text. With a fully transparent stop, any
     * foreground within the range gives a ratio of 1.
     */
    private static double stopContrast(double foregroundY, int stop) {
        float opacity = (float) (Color.alpha(stop) / 255.0);
        double dark = luma(mix(Color.BLACK, stop, opacity));
        double light = luma(mix(Color.WHITE, stop, opacity));
        double worst = Math.max(dark, Math.min(light, foregroundY));
        return (Math.max(foregroundY, worst) + .05) / (Math.min(foregroundY, worst) + .05);
    }

    static int alpha(int color, int opacity) {
        return SettingsGlassMaterial.alpha(color, opacity);
    }

    static int mix(int first, int second, float position) {
        return SettingsGlassMaterial.mix(first, second, position);
    }

    /**
     * Weights the linearised sRGB channels to get relative luminance.
     */
    private static double luma(int color) {
        return .2126 * channel(Color.red(color)) + .7152 * channel(Color.green(color))
                + .0722 * channel(Color.blue(color));
    }

    private static double channel(int value) {
        double channel = value / 255.0;
        // Converts an sRGB channel to linear light. For example, 128/255 ≈ 0.502 becomes
        // ((0.502+0.055)/1.055)^2.4 ≈ 0.216.
        return channel <= .04045 ? channel / 12.92 : Math.pow((channel + .055) / 1.055, 2.4);
    }
}
