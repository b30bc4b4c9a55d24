/*
 * Builds chat bubble backgrounds and text colours that keep text readable. cyberGlass blends
 * NativeUi palette colours into a four-stop gradient and raises its opacity until the bubble text
 * reaches 6:1 contrast against every shade the gradient could show. It then wraps the gradient in
 * GlassBubble, which draws a gradient rim. storyThought and setStoryText add a trimmed inner_os
 * note below the body, coloured by muted. muted samples the view's background, may repaint it
 * opaque or shift the view's text colour, then fades the note colour as far as BODY_CONTRAST
 * allows.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeChatBubbleAppearance {

    /**
     * Minimum ratio muted keeps for the note colour; the stricter 6.0 is used when choosing bubble
     * fills and text colours.
     */
    private static final double BODY_CONTRAST = 4.5;

    private NativeChatBubbleAppearance() {
    }

    static GradientDrawable cyberGlass(Context context, boolean user) {
        int frame = NativeUi.ACCENT;
        int edge = NativeUi.CYAN;
        int text = user ? NativeUi.USER_BUBBLE_TEXT : NativeUi.ASSISTANT_BUBBLE_TEXT;
        // mix returns opaque colours, so the alpha is applied afterwards with withAlpha.
        int base = mix(NativeUi.PANEL, user ? NativeUi.USER_BUBBLE : NativeUi.ASSISTANT_BUBBLE, user ? 0.48f : 0.54f);
        int[] raw = new int[]{
                mix(base, mix(frame, NativeUi.TEXT, 0.32f), user ? 0.33f : 0.23f),
                mix(base, frame, user ? 0.24f : 0.10f),
                mix(base, NativeUi.BACKGROUND, 0.22f),
                mix(base, edge, 0.18f)
        };
        int[] colors = new int[4];
        int[] alphas = new int[]{215, 231, 245, 255};
        boolean solved = false;
        // Opacities are tried in rising order and the first one that passes wins. The first stop
        // gets 12 more alpha, capped at 255, so 245 becomes 255 there.
        for (int alpha : alphas) {
            for (int i = 0; i < 4; i++) {
                colors[i] = withAlpha(raw[i], Math.min(255, alpha + (i == 0 ? 12 : 0)));
            }
            if (worstContrast(text, backdropRange(colors)) >= 6.0) {
                solved = true;
                break;
            }
        }
        // If even full opacity fails, the gradient becomes one flat colour: the opaque panel
        // colour, or black or white when the panel itself is below 6:1.
        if (!solved) {
            int fallback = opaque(NativeUi.PANEL);
            if (contrast(text, fallback) < 6.0) {
                fallback = bestAgainst(text);
            }
            for (int i = 0; i < colors.length; i++) {
                colors[i] = fallback;
            }
        }
        // The 12dp corner radius scales with density, and the rim is never thinner than one pixel.
        float density = context.getResources().getDisplayMetrics().density;
        return new GlassBubble(
                colors,
                density * 12f,
                Math.max(1f, density * .95f),
                withAlpha(mix(frame, NativeUi.TEXT, .57f), 202),
                withAlpha(mix(NativeUi.BORDER, frame, .25f), 117),
                withAlpha(mix(edge, NativeUi.TEXT, .24f), 153)
        );
    }

    /**
     * Narrator messages never carry a thought, and a missing or non-string inner_os gives an empty
     * string.
     */
    static String storyThought(JSONObject message, String role) {
        if ("narrator".equals(role)) {
            return "";
        }
        Object value = message.opt("inner_os");
        return value instanceof String ? ((String) value).trim() : "";
    }

    /**
     * thought must be non-null; an empty body adds no leading newline, so the note starts the
     * text.
     */
    static void setStoryText(TextView view, String body, String thought) {
        if (thought.isEmpty()) {
            view.setText(body);
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(body);
        if (!body.isEmpty()) {
            text.append('\n');
        }
        int start = text.length();
        text.append("内心 · ").append(thought);
        // muted may repaint the view's background and change its text colour before the note
        // colour is returned.
        text.setSpan(new ForegroundColorSpan(muted(view)), start, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }

    static int muted(TextView view) {
        // Sample the colours of the view's current background, falling back to the assistant bubble.
        Drawable background = view.getBackground();
        int[] sampled = null;
        GradientDrawable gradient = background instanceof GradientDrawable
                ? (GradientDrawable) background : null;
        if (gradient != null) {
            sampled = gradient.getColors();
            ColorStateList state = gradient.getColor();
            if (sampled == null && state != null) {
                sampled = new int[]{state.getColorForState(view.getDrawableState(), state.getDefaultColor())};
            }
        } else if (background instanceof ColorDrawable) {
            sampled = new int[]{((ColorDrawable) background).getColor()};
        }
        // An empty colour array counts as no background, and the default bubble is then used only
        // for sampling and never repainted.
        boolean authoredBackdrop = sampled != null && sampled.length > 0;
        if (!authoredBackdrop) {
            sampled = new int[]{opaque(NativeUi.ASSISTANT_BUBBLE)};
        }

        int foreground = view.getCurrentTextColor();
        int parent = opaque(NativeUi.BACKGROUND);
        // The middle stop, composited over the opaque page background, becomes the flat fill; with
        // four stops that is index 2.
        int fallback = composite(sampled[sampled.length / 2], parent);
        int[] backdrop = backdropRange(sampled);

        // If the text is not readable on the sampled backdrop, make the backdrop opaque
        // and, when still needed, shift the text colour towards black or white.
        if (authoredBackdrop && worstContrast(foreground, backdrop) < BODY_CONTRAST) {
            // mutate() keeps the recolour from reaching other drawables that share this
            // background's state.
            if (gradient != null) {
                ((GradientDrawable) background.mutate()).setColor(fallback);
            } else {
                ((ColorDrawable) background.mutate()).setColor(fallback);
            }
            backdrop = new int[]{fallback, fallback};
            if (contrast(foreground, fallback) < 6.0) {
                int assured = bestAgainst(fallback);
                // The text colour moves towards black or white in sixteenths and stops at the
                // first 6:1 result; if none qualifies, the view's text colour is left unchanged.
                for (int step = 1; step <= 16; step++) {
                    int candidate = mix(foreground, assured, step / 16f);
                    if (contrast(candidate, fallback) >= 6.0) {
                        foreground = candidate;
                        view.setTextColor(foreground);
                        break;
                    }
                }
            }
        }

        // Fade the text colour towards the backdrop as far as the body contrast still allows.
        for (int weight = 8; weight > 0; weight--) {
            int candidate = mix(foreground, fallback, weight * 0.05f);
            if (worstContrast(candidate, backdrop) >= BODY_CONTRAST) {
                return candidate;
            }
        }
        if (worstContrast(foreground, backdrop) >= BODY_CONTRAST) {
            return foreground;
        }
        // When even the unfaded colour fails, plain black or white is used instead.
        return bestAgainst(fallback);
    }

    /**
     * Takes the per-channel minimum and maximum at the lowest alpha, then composites them over
     * black and over white. This gives the darkest and lightest shade the bubble could show over
     * any parent. For example, a minimum red of 40 at alpha 215 becomes about 34 over black.
     */
    private static int[] backdropRange(int[] colors) {
        int minRed = 255;
        int minGreen = 255;
        int minBlue = 255;
        int maxRed = 0;
        int maxGreen = 0;
        int maxBlue = 0;
        int alpha = 255;
        for (int color : colors) {
            minRed = Math.min(minRed, Color.red(color));
            maxRed = Math.max(maxRed, Color.red(color));
            minGreen = Math.min(minGreen, Color.green(color));
            maxGreen = Math.max(maxGreen, Color.green(color));
            minBlue = Math.min(minBlue, Color.blue(color));
            maxBlue = Math.max(maxBlue, Color.blue(color));
            alpha = Math.min(alpha, Color.alpha(color));
        }
        return new int[]{
                composite(Color.argb(alpha, minRed, minGreen, minBlue), Color.BLACK),
                composite(Color.argb(alpha, maxRed, maxGreen, maxBlue), Color.WHITE)
        };
    }

    /**
     * A text luminance inside the backdrop range could match some shade, so the result is 1.0, the
     * lowest possible ratio.
     */
    private static double worstContrast(int foreground, int[] backdrop) {
        double darkest = luminance(backdrop[0]);
        double lightest = luminance(backdrop[1]);
        double text = luminance(foreground);
        if (text <= darkest) {
            return (darkest + .05) / (text + .05);
        }
        if (text >= lightest) {
            return (text + .05) / (lightest + .05);
        }
        return 1.0;
    }

    /**
     * Ratio of the lighter to the darker relative luminance, each offset by 0.05, so the result
     * lies between 1 and 21.
     */
    private static double contrast(int first, int second) {
        double a = luminance(first);
        double b = luminance(second);
        return (Math.max(a, b) + .05) / (Math.min(a, b) + .05);
    }

    private static int bestAgainst(int backdrop) {
        return contrast(Color.BLACK, backdrop) > contrast(Color.WHITE, backdrop)
                ? Color.BLACK : Color.WHITE;
    }

    /**
     * Relative luminance weights the linearised red, green and blue channels; alpha is ignored.
     */
    private static double luminance(int color) {
        return .2126 * linear(Color.red(color))
                + .7152 * linear(Color.green(color))
                + .0722 * linear(Color.blue(color));
    }

    /**
     * sRGB decoding: the linear segment applies at or below 0.04045, and the power curve applies
     * above it.
     */
    private static double linear(int channel) {
        double value = channel / 255.0;
        return value <= .04045 ? value / 12.92 : Math.pow((value + .055) / 1.055, 2.4);
    }

    private static int opaque(int color) {
        return 0xFF000000 | color;
    }

    /**
     * alpha must lie in 0..255, or it spills outside the top byte.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    private static int composite(int foreground, int parent) {
        // Standard alpha blend over the parent; the parent's own alpha is ignored and the result
        // is opaque.
        return mix(parent, foreground, Color.alpha(foreground) / 255f);
    }

    /**
     * An amount of 0 returns from and 1 returns to; the result is always opaque.
     */
    private static int mix(int from, int to, float amount) {
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount)
        );
    }

    // Gradient bubble with an additional gradient-stroked rim drawn over it.
    private static final class GlassBubble extends GradientDrawable {

        private final float radius;

        private final float line;

        /**
         * The middle colour is repeated, so the rim stays flat between the 0.28 and 0.63 stops.
         */
        private final int[] reflections;

        private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final RectF area = new RectF();

        GlassBubble(int[] colors, float radius, float line, int top, int middle, int bottom) {
            super(Orientation.TL_BR, colors);
            // Stop offsets replace the even spacing set by the super constructor.
            setColors(colors, new float[]{0f, 0.24f, 0.7f, 1f});
            setCornerRadius(radius);
            this.radius = radius;
            this.line = line;
            this.reflections = new int[]{top, middle, middle, bottom};
            rim.setStrokeWidth(line);
            rim.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // The stroke extends half its width either side of the path, so a 0.6 inset keeps it
            // inside the bounds. A 2px line is inset by 1.2px and reaches 0.2px short of the edge.
            float inset = line * .6f;
            area.set(
                    bounds.left + inset,
                    bounds.top + inset,
                    bounds.right - inset,
                    bounds.bottom - inset
            );
            // With an empty area no shader is created, and draw skips the rim.
            if (!area.isEmpty()) {
                rim.setShader(new LinearGradient(
                        area.left,
                        area.top,
                        area.right,
                        area.bottom,
                        reflections,
                        new float[]{0f, 0.28f, 0.63f, 1f},
                        Shader.TileMode.CLAMP
                ));
            }
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!area.isEmpty()) {
                // The corner radius shrinks by half the line width so the rim follows the inside
                // of the fill's curve.
                canvas.drawRoundRect(area, radius - line / 2f, radius - line / 2f, rim);
            }
        }
    }
}
