/*
 * Derives a set of opaque UI colors from five ARGB inputs and ensures the text colors stay
 * readable on the surface behind them. The constructor flattens each input onto the layer below it
 * with opaque. It then passes foreground colors through readable, which keeps a color only if it
 * reaches a 4.5:1 contrast ratio and otherwise substitutes black or white.
 */
package cn.ka587.xingling;

public final class NativeDesktopWechatPalette {
    public final int background;
    public final int panel;
    public final int ink;
    public final int muted;
    public final int accent;
    public final int onAccent;
    public final int price;
    public final int border;
    public final int heading;
    public final int disabled;
    public final int disabledInk;
    public final boolean light;

    public NativeDesktopWechatPalette(
            int backgroundArgb,
            int panelArgb,
            int inkArgb,
            int mutedArgb,
            int accentArgb) {
        // The background is flattened onto a fixed dark fallback, so a fully transparent input
        // yields exactly that fallback.
        background = opaque(backgroundArgb, 0xFF111820);
        panel = opaque(panelArgb, background);
        ink = readable(opaque(inkArgb, panel), panel);
        muted = readable(opaque(mutedArgb, panel), panel);
        accent = opaque(accentArgb, panel);
        onAccent = readable(0xFFFFFFFF, accent);
        price = readable(accent, panel);
        border = blend(ink, panel, 0.18f);
        // heading uses the raw inkArgb, whose alpha readable forces to opaque, and checks it
        // against background rather than panel.
        heading = readable(inkArgb, background);
        disabled = blend(ink, panel, 0.10f);
        disabledInk = readable(muted, disabled);
        // Ties count as light.
        light = contrast(0xFF000000, background) >= contrast(0xFFFFFFFF, background);
    }

    /**
     * The weight is clamped to [0,1], input alpha is ignored, and the result is always opaque. For
     * example, white at weight 0.18 over black gives 255×0.18=45.9, which rounds to 46 per
     * channel.
     */
    public static int blend(int first, int second, float firstWeight) {
        float a = Math.max(0f, Math.min(1f, firstWeight));
        float b = 1f - a;
        int red = Math.round(((first >>> 16) & 0xFF) * a + ((second >>> 16) & 0xFF) * b);
        int green = Math.round(((first >>> 8) & 0xFF) * a + ((second >>> 8) & 0xFF) * b);
        int blue = Math.round((first & 0xFF) * a + (second & 0xFF) * b);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Uses the color's own alpha as its blend weight. Alpha 0 returns the backdrop, and alpha 255
     * returns the color made opaque.
     */
    private static int opaque(int color, int backdrop) {
        int alpha = (color >>> 24) & 0xFF;
        return blend(color, backdrop, alpha / 255f);
    }

    private static double channel(int value) {
        double srgb = value / 255.0;
        return srgb <= 0.04045
                ? srgb / 12.92
                : Math.pow((srgb + 0.055) / 1.055, 2.4);
    }

    private static double luminance(int color) {
        return 0.2126 * channel((color >>> 16) & 0xFF)
                + 0.7152 * channel((color >>> 8) & 0xFF)
                + 0.0722 * channel(color & 0xFF);
    }

    /**
     * Ranges from 1 (equal luminance) to 21. Black against white gives (1+0.05)/(0+0.05)=21.
     */
    public static double contrast(int first, int second) {
        double a = luminance(first);
        double b = luminance(second);
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    public static int readable(int preferred, int backdrop) {
        int foreground = preferred | 0xFF000000;
        if (contrast(foreground, backdrop) >= 4.5) {
            return foreground;
        }
        int black = 0xFF000000;
        int white = 0xFFFFFFFF;
        return contrast(black, backdrop) >= contrast(white, backdrop)
                ? black
                : white;
    }
}
