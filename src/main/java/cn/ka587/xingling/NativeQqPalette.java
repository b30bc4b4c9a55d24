/*
 * Does colour maths on packed ARGB ints. luminance linearises each sRGB channel and weights it.
 * contrast turns two luminances into a ratio. readable and dark build on these to choose text
 * colours and classify backgrounds. Input alpha is ignored everywhere except that readable forces
 * its result opaque.
 */
package cn.ka587.xingling;

public final class NativeQqPalette {
    private NativeQqPalette() {
    }

    /**
     * The weight is clamped to 0..1 and the result is always opaque. For example, blend(white,
     * black, 0.08) gives 255 × 0.08 = 20.4, which rounds to 20 per channel.
     */
    public static int blend(int front, int back, float frontWeight) {
        float weight = Math.max(0f, Math.min(1f, frontWeight));
        float rear = 1f - weight;
        int red = Math.round(((front >>> 16) & 0xff) * weight + ((back >>> 16) & 0xff) * rear);
        int green = Math.round(((front >>> 8) & 0xff) * weight + ((back >>> 8) & 0xff) * rear);
        int blue = Math.round((front & 0xff) * weight + (back & 0xff) * rear);
        return 0xff000000 | red << 16 | green << 8 | blue;
    }

    private static double channel(int value) {
        double standard = value / 255.0;
        return standard <= 0.04045 ? standard / 12.92 : Math.pow((standard + 0.055) / 1.055, 2.4);
    }

    public static double luminance(int color) {
        double red = channel((color >>> 16) & 0xff);
        double green = channel((color >>> 8) & 0xff);
        double blue = channel(color & 0xff);
        return 0.2126 * red + 0.7152 * green + 0.0722 * blue;
    }

    public static double contrast(int first, int second) {
        double firstLuminance = luminance(first);
        double secondLuminance = luminance(second);
        double lighter = Math.max(firstLuminance, secondLuminance);
        double darker = Math.min(firstLuminance, secondLuminance);
        return (lighter + 0.05) / (darker + 0.05);
    }

    public static int readable(int foreground, int background) {
        int opaque = foreground | 0xff000000;
        // Below 4.5:1 contrast, it takes whichever of black or white contrasts more with the
        // background; a tie goes to black.
        if (contrast(opaque, background) >= 4.5) return opaque;
        return contrast(0xff000000, background) >= contrast(0xffffffff, background)
                ? 0xff000000
                : 0xffffffff;
    }

    public static boolean dark(int color) {
        // Backgrounds with luminance under 0.179 count as dark.
        return luminance(color) < 0.179;
    }
}
