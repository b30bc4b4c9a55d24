/*
 * Derives every color from the app background using the sRGB relative luminance and contrast ratio
 * formulas of the WCAG accessibility guidelines. readableSurface and visible share a nine-step
 * bisection: when a color misses its target, it is blended toward white or black only as far as
 * needed. The constructor builds a palette instance whose tokens depend on one another in order,
 * from page through surface to the text and status colors, while the static helpers serve the icon
 * and button code.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

/** Theme-aware color tokens for native feature screens. */
final class NativeFeaturePalette {
    final int page, surface, inset, selected, line, text, muted, accent,
            price, good, warn, wallet, month, forever;
    NativeFeaturePalette() {
        int background = appBackground();
        boolean light = luminance(background) > 0.34d;
        int fixedInk = light ? 0xFF000000 : 0xFFFFFFFF;
        // Order matters: surface is built from page, and inset, selected, line, text and the
        // status colors are all measured against surface, or against selected for price.
        page = readableSurface(background, light, light ? .66d : .085d);
        surface = readableSurface(mix(mix(page, opaque(NativeUi.PANEL, page), .2d), fixedInk,
                light ? .02d : .05d), light, light ? .60d : .105d);
        inset = mix(surface, fixedInk, light ? .035d : .062d);
        int brand = opaque(NativeUi.ACCENT, surface);
        selected = mix(surface, visible(brand, surface, 3.0d), .12d);
        line = mix(surface, fixedInk, .20d);
        text = visible(opaque(NativeUi.TEXT, surface), surface, 7.0d);
        muted = visible(mix(text, surface, .28d), surface, 5.5d);
        accent = visible(brand, surface, 4.8d);
        price = visible(light ? 0xFF324EC6 : 0xFFAEC4FF, selected, 5.0d);
        good = visible(light ? 0xFF087451 : 0xFF7DDDB2, surface, 6.0d);
        warn = visible(light ? 0xFF8E5010 : 0xFFFFCF84, surface, 6.0d);
        wallet = visible(light ? 0xFF0E6272 : 0xFF8BE7F3, surface, 6.0d);
        month = visible(light ? 0xFF234AB2 : 0xFFA9C8FF, surface, 6.0d);
        forever = visible(light ? 0xFF6B39A0 : 0xFFDFB6FF, surface, 6.0d);
    }
    /**
     * Blends 18% of the hue into a light background or 23% into a dark one, then keeps luminance
     * at least 0.64 or at most 0.075 so the tile stays clearly light or dark.
     */
    static int glassTile(int background, int hue) {
        boolean light = luminance(background) > .34d;
        double colour = light ? .18d : .23d;
        double limit = light ? .64d : .075d;
        return readableSurface(mix(background, hue, colour), light, limit);
    }
    /**
     * With lightInk true this returns the darker of the two colors, ties going to highlight; with
     * it false, the lighter, ties going to deep.
     */
    static int limitingSurface(int highlight, int deep, boolean lightInk) {
        double highlightLuminance = luminance(highlight);
        double deepLuminance = luminance(deep);
        return highlightLuminance <= deepLuminance != lightInk ? deep : highlight;
    }
    static boolean prefersDarkInk(int surface) {
        return contrast(0xFF000000, surface) >= contrast(0xFFFFFFFF, surface);
    }
    /**
     * Here light is true for a dark background (luminance at most 0.34); the source is then lifted
     * toward white until its luminance reaches 0.48, and on a light background it is pressed
     * toward black to at most 0.108.
     */
    static int strongButton(int source, int background) {
        boolean light = luminance(background) <= .34d;
        double limit = light ? .48d : .108d;
        return readableSurface(source, light, limit);
    }
    static int appBackground() {
        return opaque(NativeUi.BACKGROUND,
                NativeUi.LIGHT ? 0xFFF6F8FB : 0xFF151B24);
    }
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
    static GradientDrawable shape(Context context, int fill, int radiusDp,
                                  int stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(context, radiusDp));
        // A stroke color of zero means no border, so fully transparent black cannot be requested
        // as a stroke.
        if (stroke != 0) {
            value.setStroke(dp(context, 1), stroke);
        }
        return value;
    }
    static RippleDrawable ripple(Context context, int fill, int radiusDp,
                                 int stroke, int accent) {
        // Keeps the accent's RGB and replaces its alpha with 0x24, about 14% opacity, for the
        // ripple color.
        ColorStateList color = ColorStateList.valueOf((accent & 0xFFFFFF) | 0x24000000);
        return new RippleDrawable(color, shape(context, fill, radiusDp, stroke), null);
    }
    /**
     * Composites value over fallback by value's alpha: alpha 255 gives value, 0 gives fallback,
     * and 128 gives about a 50% blend.
     */
    static int opaque(int value, int fallback) {
        return mix(fallback, value, Color.alpha(value) / 255d);
    }
    /**
     * Linear per-channel blend with rounding: amount 0 yields left, 1 yields right. The result is
     * always fully opaque, since any alpha in the inputs is dropped.
     */
    static int mix(int left, int right, double amount) {
        return Color.rgb((int) Math.round(Color.red(left)
                        + (Color.red(right) - Color.red(left)) * amount),
                (int) Math.round(Color.green(left)
                        + (Color.green(right) - Color.green(left)) * amount),
                (int) Math.round(Color.blue(left)
                        + (Color.blue(right) - Color.blue(left)) * amount));
    }
    /**
     * Already beyond the limit, the source returns unchanged. Otherwise high starts at 1, the pure
     * pole, which always meets the limit, and only moves down to candidates that also meet it, so
     * the result stays on the correct side, within 1/512 of the smallest blend.
     */
    static int readableSurface(int source, boolean lightSurface, double surfaceLimit) {
        double sourceLuminance = luminance(source);
        if (lightSurface ? sourceLuminance >= surfaceLimit
                : sourceLuminance <= surfaceLimit) return source;
        int pole = lightSurface ? 0xFFFFFFFF : 0xFF000000;
        double low = 0d, high = 1d;
        for (int i = 0; i < 9; i++) {
            double candidate = (low + high) / 2d;
            double candidateLuminance = luminance(mix(source, pole, candidate));
            if (lightSurface ? candidateLuminance >= surfaceLimit
                    : candidateLuminance <= surfaceLimit) high = candidate;
            else low = candidate;
        }
        return mix(source, pole, high);
    }
    static int visible(int source, int surface, double requiredContrast) {
        if (contrast(source, surface) >= requiredContrast) return source;
        // Blends toward whichever of white or black contrasts more with the surface. If even that
        // pole falls short of requiredContrast, high stays 1 and the pole itself is returned.
        int pole = contrast(0xFFFFFFFF, surface) >= contrast(0xFF000000, surface)
                ? 0xFFFFFFFF : 0xFF000000;
        double low = 0d, high = 1d;
        for (int i = 0; i < 9; i++) {
            double candidate = (low + high) / 2d;
            if (contrast(mix(source, pole, candidate), surface) >= requiredContrast) {
                high = candidate;
            } else {
                low = candidate;
            }
        }
        return mix(source, pole, high);
    }
    /**
     * Ranges from 1 for identical luminance up to 21 for black against white: (1 + 0.05) / (0 +
     * 0.05).
     */
    static double contrast(int first, int second) {
        double left = luminance(first), right = luminance(second);
        return (Math.max(left, right) + .05d) / (Math.min(left, right) + .05d);
    }
    private static double luminance(int value) {
        return .2126d * linear(Color.red(value))
                + .7152d * linear(Color.green(value))
                + .0722d * linear(Color.blue(value));
    }
    /**
     * Converts an 8-bit sRGB channel to linear light: the linear segment below 0.04045, and the
     * 2.4 power curve above it.
     */
    private static double linear(int channel) {
        double value = channel / 255d;
        return value <= .04045d ? value / 12.92d
                : Math.pow((value + .055d) / 1.055d, 2.4d);
    }
}
