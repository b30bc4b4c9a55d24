/*
 * Gives each settings row icon a badge background and a picture chosen by its key: two keys get
 * bundled drawable resources, one is handed to NativeHarnessEntry, and every other key gets a
 * Glyph drawable. apply derives an ink colour from a per-key seed colour, or the tone's accent,
 * and passes it with the tone to Glyph. Glyph's constructor derives a shadow colour, a rim colour
 * and a gradient, and records the key's outline into one Path on a 24-unit grid. Glyph.draw scales
 * that grid to its bounds and strokes the same Path three times.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

final class NativeSettingsIcons {
private NativeSettingsIcons() {}

static void apply(Context context, ImageView view, String key) {
    SettingsGlassMaterial.Tone tone = new SettingsGlassMaterial.Tone();
    // seed switches on key, so key must not be null; keys outside its table share tone.accent as
    // their seed.
    int seed = seed(key, tone.accent);
    // The seed is mixed with tone.alloy at weight .59 for a light tone or .52 for a dark one
    // before tone.ink adjusts it against tone.badge.
    int ink = tone.ink(SettingsGlassMaterial.mix(seed, tone.alloy, tone.light ? .59f : .52f),
            tone.badge, 5.0);
    SettingsGlassMaterial.protect(view);
    view.setTag("settings-glyph:" + key);
    // Clearing the image tint, colour filter and background tint keeps an earlier tint from
    // recolouring a glyph whose colours are set in its own paint.
    view.setImageTintList(null);
    view.clearColorFilter();
    view.setBackgroundTintList(null);
    view.setBackground(SettingsGlassMaterial.badge(context));
    // The icon is skipped by accessibility services, so it needs no content description.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    if ("settingsAccounts".equals(key)) {
        // WeChat
        view.setImageResource(NativeUi.themedIcon(R.drawable.ui_wechat));
    } else if ("settingsQQRobot".equals(key)) {
        // QQ
        view.setImageResource(NativeUi.themedIcon(R.drawable.ui_qq));
    } else if ("settingsDeepSeekHarness".equals(key)) {
        // DeepSeek Harness
        NativeHarnessEntry.applyIcon(view);
    } else {
        // Keys with no case in Glyph's switch, unknown ones included, get the three-slider
        // drawing.
        view.setImageDrawable(new Glyph(key, ink, tone));
    }
}
/**
 * Maps groups of keys to opaque ARGB seeds; for example settingsReply returns 0xff7f9f83, while
 * settingsVoiceService matches no case and returns fallback.
 */
private static int seed(String key, int fallback) {
    switch (key) {
        case "settingsAccountCenter": case "settingsConnectionsHub": case "settingsSecurity":
            return 0xff4e969f;
        case "settingsServicesHub": case "settingsProviders": case "settingsImageProviders":
            return 0xff8873bb;
        case "settingsConversationHub": case "settingsChat": case "settingsReply":
            return 0xff7f9f83;
        case "settingsSystemHub": case "settingsTheme":
            return 0xffb3769d;
        case "inviteRewards": case "settingsRedeem": case "settingsOrders":
            return 0xffb57a49;
        default:
            return fallback;
    }
}

static final class Glyph extends Drawable {
    /**
     * ink is not private, so code in this package can read the base colour after construction.
     */
    final int ink;
    private final int shade;
    private final int toneRim;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * face is defined in 24-unit path coordinates, so the canvas scale in draw stretches the
     * gradient together with the strokes.
     */
    private final Shader face;
    /**
     * Drawable alpha from setAlpha, 0 to 255, scaled into every pass in draw.
     */
    private int opacity = 255;

    Glyph(String key, int ink, SettingsGlassMaterial.Tone tone) {
        this.ink = ink;
        // Shadow colour: ink mixed with black at .27, with alpha 78 on a light tone and 154 on a
        // dark one.
        shade = SettingsGlassMaterial.alpha(SettingsGlassMaterial.mix(ink, Color.BLACK, .27f),
                tone.light ? 78 : 154);
        toneRim = SettingsGlassMaterial.alpha(
                SettingsGlassMaterial.mix(tone.alloy, Color.WHITE, tone.light ? .74f : .44f),
                tone.light ? 180 : 88);
        // First gradient stop: on a light tone a whitened ink passed through tone.ink with 3.6, on
        // a dark tone ink mixed with white at .32.
        int top = tone.light
                ? tone.ink(SettingsGlassMaterial.mix(ink, Color.WHITE, .16f), tone.badge, 3.6)
                : SettingsGlassMaterial.mix(ink, Color.WHITE, .32f);
        // The gradient runs diagonally from (6, 3) to (19, 22); CLAMP repeats the end colours for
        // strokes beyond that segment, and ink sits at 44 percent along it.
        face = new LinearGradient(6f, 3f, 19f, 22f, new int[]{
                top,
                ink,
                tone.ink(SettingsGlassMaterial.mix(ink, tone.alloy, .20f), tone.badge, 4.3),
        }, new float[]{0f, .44f, 1f}, Shader.TileMode.CLAMP);
        // Every pass only strokes, so closed contours such as boxes and circles render as
        // outlines.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // All shapes go into one Path; separate contours overlap freely because each pass draws
        // the whole Path at once.
        switch (key) {
            case "settingsAccountCenter":
                box(3, 4, 21, 20, 2.3f); line(3, 9, 21, 9); line(10, 9, 10, 20);
                line(13.5f, 13, 18, 13); line(13.5f, 16.5f, 16.5f, 16.5f);
                break;
            case "settingsConversationHub":
                // Speech bubble with rounded corners and a tail down to (5.2, 21); settingsChat
                // and settingsReply draw the same outline.
                path.moveTo(6, 4.8f); path.lineTo(18, 4.8f);
                path.quadTo(21, 4.8f, 21, 8);
                path.lineTo(21, 14.1f); path.quadTo(21, 17.4f, 18, 17.4f);
                path.lineTo(10, 17.4f); path.lineTo(5.2f, 21); path.lineTo(5.2f, 17.3f);
                path.quadTo(3, 16.7f, 3, 14.1f);
                path.lineTo(3, 8); path.quadTo(3, 4.8f, 6, 4.8f); path.close();
                line(7.5f, 9.6f, 16.5f, 9.6f); line(7.5f, 13, 13.4f, 13);
                break;
            case "settingsConnectionsHub":
            case "settingsSecurity":
                // trace leaves the current point at (20, 11.5), so the cubicTo calls continue the
                // shield and close() joins back to (12, 2.8).
                trace(12, 2.8f, 20, 6, 20, 11.5f);
                path.cubicTo(20, 16, 16.3f, 19.5f, 12, 21);
                path.cubicTo(7.7f, 19.5f, 4, 16, 4, 11.5f);
                path.lineTo(4, 6); path.close();
                trace(8.6f, 11.9f, 11, 14.3f, 15.5f, 9.7f);
                break;
            case "settingsServicesHub":
            case "settingsProviders":
                box(5.5f, 5.5f, 18.5f, 18.5f, 3); box(9.2f, 9.2f, 14.8f, 14.8f, 1);
                // offset takes 9, 12 and 15, giving three pins on each of the four sides, twelve
                // in all.
                for (int offset = 9; offset <= 15; offset += 3) {
                    float p = offset;
                    line(p, 3, p, 5.5f); line(p, 18.5f, p, 21);
                    line(3, p, 5.5f, p); line(18.5f, p, 21, p);
                }
                break;
            case "settingsChat":
            case "settingsReply":
                path.moveTo(6, 4.8f);
                path.lineTo(18, 4.8f);
                path.quadTo(21, 4.8f, 21, 8);
                path.lineTo(21, 14.1f);
                path.quadTo(21, 17.4f, 18, 17.4f);
                path.lineTo(10, 17.4f);
                path.lineTo(5.2f, 21);
                path.lineTo(5.2f, 17.3f);
                path.quadTo(3, 16.7f, 3, 14.1f);
                path.lineTo(3, 8);
                path.quadTo(3, 4.8f, 6, 4.8f);
                path.close();
                line(7.5f, 9.6f, 16.5f, 9.6f);
                line(7.5f, 13, 13.4f, 13);
                break;
            case "settingsAccounts":
            case "settingsQQRobot":
                path.moveTo(10.1f, 7.8f); path.lineTo(12.7f, 5.2f);
                path.cubicTo(16.7f, 1.2f, 22.8f, 7.3f, 18.8f, 11.3f); path.lineTo(16.2f, 13.9f);
                path.moveTo(13.9f, 16.2f); path.lineTo(11.3f, 18.8f);
                path.cubicTo(7.3f, 22.8f, 1.2f, 16.7f, 5.2f, 12.7f); path.lineTo(7.8f, 10.1f);
                line(8.9f, 15.1f, 15.1f, 8.9f);
                break;
            case "settingsImageProviders":
                box(3.6f, 4.4f, 20.4f, 19.6f, 2.2f);
                circle(8.5f, 9, 1.55f);
                trace(3.8f, 16.7f, 8, 12.8f, 12.2f, 16.6f, 16.5f, 12, 20.3f, 15.6f);
                break;
            case "settingsVoiceService":
                box(9, 3.2f, 15, 14.2f, 3);
                path.moveTo(6, 11); path.lineTo(6, 12.4f);
                path.cubicTo(6, 20, 18, 20, 18, 12.4f); path.lineTo(18, 11);
                line(12, 18.1f, 12, 21); line(9, 21, 15, 21);
                break;
            case "inviteRewards":
            case "settingsRedeem":
                box(3, 9, 21, 13, 1);
                trace(5, 13, 5, 21, 19, 21, 19, 13); line(12, 9, 12, 21);
                path.moveTo(12, 9); path.cubicTo(4, 10, 3.8f, 3.2f, 7.7f, 3.2f);
                path.cubicTo(10, 3.2f, 11.4f, 6.5f, 12, 9);
                path.cubicTo(12.6f, 6.5f, 14, 3.2f, 16.3f, 3.2f);
                path.cubicTo(20.2f, 3.2f, 20, 10, 12, 9);
                break;
            case "settingsOrders":
            case "settingsBillingRules":
                // close() returns to (6, 3.5), the start of this trace, closing the receipt with
                // its zigzag bottom edge.
                trace(6, 3.5f, 18, 3.5f, 18, 21, 15, 19, 12, 21, 9, 19, 6, 21); path.close();
                line(9.3f, 8, 14.8f, 8); line(9.3f, 12, 14.8f, 12);
                break;
            case "settingsUsage":
                trace(4, 4, 4, 20, 21, 20); line(9, 16, 9, 12);
                line(14, 16, 14, 8); line(19, 16, 19, 5);
                break;
            case "customApiRental":
                box(3.5f, 4, 20.5f, 10, 1.6f); box(3.5f, 14, 20.5f, 20, 1.6f);
                // Segments half a unit long, drawn with round caps, show as dots.
                line(7, 7, 7.5f, 7); line(7, 17, 7.5f, 17); line(14, 7, 17.5f, 7); line(14, 17, 17.5f, 17);
                break;
            case "settingsPlugins":
                trace(8.3f, 3.5f, 8.3f, 8, 6.3f, 8, 6.3f, 12.5f);
                path.cubicTo(6.3f, 20, 17.7f, 20, 17.7f, 12.5f);
                trace(17.7f, 12.5f, 17.7f, 8, 15.7f, 8, 15.7f, 3.5f);
                line(6.3f, 8, 17.7f, 8); line(12, 18.1f, 12, 21.2f);
                break;
            case "settingsDevices":
                box(3, 5, 14.5f, 15, 1.6f); trace(8.8f, 15, 8.8f, 19, 5.8f, 19); line(8.8f, 19, 12, 19);
                box(14.5f, 9.2f, 21, 20.5f, 1.4f); line(17.1f, 17.8f, 18.4f, 17.8f);
                break;
            case "settingsPermissions":
                box(5.4f, 10.5f, 18.6f, 20.5f, 2);
                path.moveTo(8.4f, 10.5f); path.lineTo(8.4f, 7.6f); path.cubicTo(8.4f, 2.6f, 15.6f, 2.6f, 15.6f, 7.6f); path.lineTo(15.6f, 10.5f);
                line(12, 14.3f, 12, 16.7f);
                break;
            case "settingsAbout":
                // The 0.2-unit segment renders as a round dot above the stem.
                circle(12, 12, 8.8f); line(12, 11.7f, 12, 16.6f); line(12, 7.7f, 12, 7.9f);
                break;
            case "settingsSupport":
                circle(12, 12, 8.8f); path.moveTo(9.5f, 9.1f); path.cubicTo(10.1f, 6.2f, 15.1f, 6.4f, 15.1f, 9.3f);
                path.cubicTo(15.1f, 11.5f, 12, 11.5f, 12, 13.8f); line(12, 16.8f, 12, 17);
                break;
            case "logout":
                trace(12, 4, 5, 4, 5, 20, 12, 20);
                line(9.8f, 12, 21, 12);
                trace(17.3f, 8.4f, 21, 12, 17.3f, 15.6f);
                break;
            case "settingsSystemHub":
            case "settingsTheme":
            default:
                // Each row is a line with a 4-unit gap holding a radius-2 knob, for example 8 to
                // 12 around the knob at x = 10.
                line(3, 6, 8, 6); line(12, 6, 21, 6); circle(10, 6, 2);
                line(3, 12, 15, 12); line(19, 12, 21, 12); circle(17, 12, 2);
                line(3, 18, 6, 18); line(10, 18, 21, 18); circle(8, 18, 2);
                break;
        }
    }

    /**
     * points holds x,y pairs: the first pair starts a new contour and each later pair adds a
     * straight segment, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private void trace(float... points) {
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
    }

    /**
     * Each call opens its own contour, so consecutive lines are not joined to each other.
     */
    private void line(float fromX, float fromY, float toX, float toY) {
        path.moveTo(fromX, fromY);
        path.lineTo(toX, toY);
    }

    private void box(float left, float top, float right, float bottom, float radius) {
        path.addRoundRect(left, top, right, bottom, radius, radius, Path.Direction.CW);
    }

    private void circle(float cx, float cy, float radius) {
        path.addCircle(cx, cy, radius, Path.Direction.CW);
    }

    /**
     * Canvas changes are undone by restoreToCount(saved), so the host canvas is left as it was.
     */
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Fits the 24-unit grid into the largest centred square; for 48 by 30 bounds, edge is 30
        // and the square is shifted 9 px to the right.
        float edge = Math.min(bounds.width(), bounds.height());
        int saved = canvas.save();
        canvas.translate(bounds.exactCenterX() - edge * .5f,
                bounds.exactCenterY() - edge * .5f);
        // For a 48 px edge the scale is 2, so the 2.65-unit shadow stroke is 5.3 px wide.
        float scale = edge / 24f;
        canvas.scale(scale, scale);

        // Three passes: an offset shadow stroke, a wider rim stroke, then the
        // gradient-filled face stroke on top.
        paint.setShader(null);
        // The shader is cleared just above because the face pass leaves it set from the previous
        // draw; setColor resets alpha to the colour's own, so setAlpha must follow it.
        paint.setColor(shade);
        // Scales the colour's alpha by opacity; with shade alpha 154 and opacity 128, integer
        // division gives 77.
        paint.setAlpha(Color.alpha(shade) * opacity / 255);
        paint.setStrokeWidth(2.65f);
        // Offsets the shadow by (0.23, 0.59) grid units, down and to the right.
        canvas.translate(.23f, .59f);
        canvas.drawPath(path, paint);
        // Undoes the offset so the rim and face line up with the path.
        canvas.translate(-.23f, -.59f);
        paint.setColor(toneRim);
        paint.setAlpha(Color.alpha(toneRim) * opacity / 255);
        // The rim is a little wider than the shadow and much wider than the 1.63 face, so it shows
        // as an outline around the face.
        paint.setStrokeWidth(2.7f);
        canvas.drawPath(path, paint);
        paint.setShader(face);
        // With a shader set, the paint's alpha still scales the gradient while its RGB is ignored.
        paint.setAlpha(opacity);
        paint.setStrokeWidth(1.63f);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(saved);
    }

    @Override public void setAlpha(int alpha) {
        opacity = alpha;
        invalidateSelf();
    }
    @Override public void setColorFilter(ColorFilter filter) {
        // The one Paint serves all three passes, so the filter affects shadow, rim and face alike.
        paint.setColorFilter(filter);
        invalidateSelf();
    }
    @Override public int getOpacity() {
        // TRANSLUCENT because only the strokes cover pixels, and they are partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
}
