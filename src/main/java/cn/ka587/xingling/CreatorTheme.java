/*
 * Computes a set of opaque theme colours from the NativeUi constants when it is constructed, and
 * builds the drawables for screen backgrounds, panels, selections and chat bubbles from them. The
 * fields are computed in the order they are declared. light and base come first. accent is then
 * pushed to contrast with base, and the surface shades are mixed and clamped through surface().
 * Text colours are last, blended until they reach a 4.5 contrast ratio on every surface they may
 * sit on. The static helpers mix, ratio, contrastInk, readable and readableOn do this colour
 * arithmetic.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

final class CreatorTheme {
    /**
     * Java runs field initializers from top to bottom, so light must stay above every field that
     * calls surface(); moved below them, surface() would read the default false and clamp toward
     * black. The test uses the already clamped background, not the raw constant.
     */
    final boolean light = Color.luminance(themeSurface(NativeUi.BACKGROUND | 0xff000000)) > 0.32f;
    final int base = themeSurface(NativeUi.BACKGROUND | 0xff000000);
    final int opposite = light ? Color.BLACK : Color.WHITE;
    /**
     * Blends the accent toward black or white in sixteenths until it reaches a 3.6 ratio against
     * base; an accent that already passes is returned at step 0 unchanged.
     */
    final int accent = readable(NativeUi.ACCENT, base, opposite, 3.6);
    final int secondary = NativeUi.CYAN | 0xff000000;
    final int glass = surface(mix(base, NativeUi.PANEL, .72f));
    final int strong = surface(mix(NativeUi.PANEL_STRONG, accent, light ? .09f : .13f));
    final int control = surface(mix(glass, NativeUi.CONTROL, .55f));
    final int selectedTop = surface(mix(strong, accent, .14f));
    final int selectedBottom = surface(mix(glass, secondary, .22f));
    /**
     * The text colour must reach 4.5 on all six surfaces at once, so a single dark surface can
     * pull it all the way to opposite.
     */
    final int ink = readableOn(NativeUi.TEXT, opposite, 4.5, base, glass, strong, control,
            selectedTop, selectedBottom);
    final int muted = readableOn(NativeUi.MUTED, opposite, 4.5, base, glass, strong, control,
            selectedTop, selectedBottom);
    final int line = mix(glass, ink, .21f);
    final int highlight = mix(glass, accent, light ? .42f : .56f);
    final int action = mix(accent, light ? Color.BLACK : Color.WHITE, .12f);
    final int actionInk = contrastInk(action);
    final int media = surface(mix(strong, ink, light ? .065f : .12f));
    /**
     * OR-ing in 0xff000000 forces the bubble colours opaque, so the ratio checks below compare
     * opaque colours.
     */
    private final int user = NativeUi.USER_BUBBLE | 0xff000000;
    private final int assistant = NativeUi.ASSISTANT_BUBBLE | 0xff000000;
    private final int userEnd = mix(user, secondary, .12f);
    private final int assistantEnd = mix(assistant, strong, .16f);
    private final int userText = readableOn(NativeUi.USER_BUBBLE_TEXT, contrastInk(user),
            4.5, user, userEnd);
    private final int assistantText = readableOn(NativeUi.ASSISTANT_BUBBLE_TEXT,
            contrastInk(assistant), 4.5, assistant, assistantEnd);

    Drawable background(Context c) {
        return background(c, false);
    }

    Drawable background(Context c, boolean chatLight) {
        int top = surface(mix(base, chatLight ? secondary : NativeUi.ACCENT,
                light ? .065f : .12f));
        // This local shadows the base field, which is why the gradient's middle stop is written as
        // this.base.
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
                new int[]{top, this.base, glass});
        // The glow colours swap between accent and secondary depending on chatLight, opposite to
        // the colour used to tint the top stop.
        return new LayerDrawable(new android.graphics.drawable.Drawable[]{base,
                new Atmosphere(chatLight ? NativeUi.ACCENT : secondary,
                        chatLight ? secondary : NativeUi.ACCENT, light, chatLight)});
    }

    GradientDrawable panel(Context c, int radius) {
        return CreatorGlass.gradient(c, strong, glass, radius, line);
    }

    GradientDrawable selected(Context c, int radius) {
        return CreatorGlass.gradient(c, selectedTop, selectedBottom, radius, highlight);
    }

    GradientDrawable bubble(Context c, boolean user) {
        // The two bubbles run their gradients in opposite directions: user goes from user to
        // userEnd and gets 0 for the stroke colour, while assistant goes from assistantEnd to
        // assistant with line at alpha 126.
        return CreatorGlass.gradient(c, user ? this.user : assistantEnd,
                user ? userEnd : assistant, 18f, user ? 0 : alpha(line, 126));
    }

    int bubbleInk(boolean user) {
        return user ? userText : assistantText;
    }

    static int contrastInk(int color) {
        return ratio(Color.BLACK, color) > ratio(Color.WHITE, color)
                ? Color.BLACK : Color.WHITE;
    }

    static int alpha(int color, int value) {
        // Java evaluates the shift before the AND and the AND before the OR, so this is (color &
        // 0x00ffffff) | (value << 24); alpha(x, 126) gives alpha 0x7e.
        return color & 0x00ffffff | value << 24;
    }

    static int mix(int a, int b, float amount) {
        // Mixes each channel linearly and drops any input alpha, because Color.rgb always returns
        // an opaque colour. amount 0 gives a and 1 gives b.
        return Color.rgb(Math.round(Color.red(a) * (1f - amount) + Color.red(b) * amount),
                Math.round(Color.green(a) * (1f - amount) + Color.green(b) * amount),
                Math.round(Color.blue(a) * (1f - amount) + Color.blue(b) * amount));
    }

    /**
     * Contrast ratio of the two relative luminances, each offset by .05. Black against white gives
     * 1.05 / .05 = 21, and equal colours give 1.
     */
    static double ratio(int a, int b) {
        double first = Color.luminance(a) + .05;
        double second = Color.luminance(b) + .05;
        return Math.max(first, second) / Math.min(first, second);
    }

    private static int themeSurface(int source) {
        boolean light = Color.luminance(source) > .29f;
        // Light sources are brightened until their luminance is at least .35, and dark ones
        // darkened until it is at most .105. Sources between .29 and .35 are therefore lifted.
        return limitSurface(source, light, light ? .35f : .105f);
    }

    int surface(int color) {
        return limitSurface(color, light, light ? .26f : .16f);
    }

    private static int limitSurface(int color, boolean light, float limit) {
        int target = light ? Color.WHITE : Color.BLACK;
        color |= 0xff000000;
        // Tries 21 blends toward the target, from 0/20 up to 20/20, and returns the first one past
        // the limit. Step 20 is the pure target, so the fallback return gives the same colour.
        for (int step = 0; step <= 20; step++) {
            int candidate = step == 0 ? color : mix(color, target, step / 20f);
            float luminance = Color.luminance(candidate);
            if (light ? luminance >= limit : luminance <= limit) return candidate;
        }
        return target;
    }

    static int readableOn(int color, int target, double minimum, int... surfaces) {
        color |= 0xff000000;
        // Unlike readable, every surface must pass. If none of the 21 blends satisfies all of
        // them, target is returned even if it fails one.
        for (int step = 0; step <= 20; step++) {
            int candidate = mix(color, target, step / 20f);
            boolean readable = true;
            for (int surface : surfaces) readable &= ratio(candidate, surface) >= minimum;
            if (readable) return candidate;
        }
        return target;
    }

    static int readable(int color, int background, int target, double minimum) {
        color |= 0xff000000;
        target |= 0xff000000;
        // A target that itself falls short of the minimum is replaced by whichever of black or
        // white contrasts more with the background. Otherwise blending toward it could never
        // succeed.
        if (ratio(target, background) < minimum) target = contrastInk(background);
        for (int step = 0; step <= 16; step++) {
            int candidate = mix(color, target, step / 16f);
            if (ratio(candidate, background) >= minimum) return candidate;
        }
        return target;
    }

    private static final class Atmosphere extends Drawable {
        final Paint near = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint far = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int nearColor;
        final int farColor;
        final boolean light;
        final boolean chatLight;

        Atmosphere(int nearColor, int farColor, boolean light, boolean chatLight) {
            this.nearColor = nearColor;
            this.farColor = farColor;
            this.light = light;
            this.chatLight = chatLight;
        }

        @Override protected void onBoundsChange(Rect bounds) {
            // Empty bounds leave the previous shaders in place, which avoids creating gradients
            // with a zero radius.
            if (bounds.isEmpty()) return;
            float width = bounds.width();
            float height = bounds.height();
            // The radius covers most of the screen. For 1080×2400 bounds it is max(831.6, 960) =
            // 960 px. The alpha fades from 22 on light themes or 32 on dark ones down to 0.
            near.setShader(new RadialGradient(bounds.left + width * (chatLight ? .10f : .79f),
                    bounds.top + height * .13f, Math.max(width * .77f, height * .40f),
                    alpha(nearColor, light ? 22 : 32), alpha(nearColor, 0), Shader.TileMode.CLAMP));
            far.setShader(new RadialGradient(bounds.left + width * (chatLight ? .92f : .20f),
                    bounds.top + height * .84f, Math.max(width * .73f, height * .42f),
                    alpha(farColor, light ? 17 : 24), alpha(farColor, 0), Shader.TileMode.CLAMP));
        }

        @Override public void draw(Canvas canvas) {
            // Both glows fill the whole bounds. Outside their radius, CLAMP repeats the
            // transparent end colour, so nothing shows there.
            canvas.drawRect(getBounds(), near);
            canvas.drawRect(getBounds(), far);
        }

        @Override public void setAlpha(int alpha) {
            near.setAlpha(alpha);
            far.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(android.graphics.ColorFilter filter) {
            near.setColorFilter(filter);
            far.setColorFilter(filter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
