/*
 * Draws the call-screen controls using the palette held by ViduControls: translucent panels, edge
 * fades and round icon buttons whose glyphs are stroked vector paths. Fill colours are forced
 * opaque and checked against a 4.5 contrast ratio before a foreground colour is picked. The
 * constructor resolves the end-call fill once. The button method builds a button and hands it to
 * update, which callers call again to switch the label or active state.
 */
package cn.ka587.xingling;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;

final class ViduCallChrome {
    /**
     * Icon ids read by button, update and Glyph; a value outside this set makes Glyph throw
     * IllegalArgumentException.
     */
    static final int BACK = 0;
    static final int MIC = 1;
    static final int MIC_OFF = 2;
    static final int AUDIO = 3;
    static final int CAMERA = 4;
    static final int CAMERA_OFF = 5;
    static final int END = 6;
    static final int FLIP = 21;
    static final int AUDIO_OFF = 20;
    private final ViduControls ui;
    /**
     * Fill for the END button: the theme's colorError when it resolves to a literal colour,
     * otherwise the primary text colour, with alpha forced to full in both cases.
     */
    private final int endFill;
    ViduCallChrome(ViduControls ui) {
        this.ui = ui;
        TypedValue error = new TypedValue();
        boolean hasError = ui.owner.getTheme().resolveAttribute(android.R.attr.colorError, error, true);
        endFill = opaque(hasError && error.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && error.type <= TypedValue.TYPE_LAST_COLOR_INT ? error.data : ui.text);
    }
    /**
     * The panel uses the theme background at alpha 242 only when text and muted both keep a 4.5
     * contrast against that colour composited over pure black and over pure white, the two
     * extremes that could show through. If any of the four checks fails, the panel is drawn fully
     * opaque.
     */
    GradientDrawable panel(int radius) {
        int bg = opaque(ui.bg);
        int dark = composite(bg, 0xff000000, 242);
        int light = composite(bg, 0xffffffff, 242);
        boolean readable = contrast(ui.text, dark) >= 4.5 && contrast(ui.text, light) >= 4.5
                && contrast(ui.muted, dark) >= 4.5 && contrast(ui.muted, light) >= 4.5;
        return ui.shape((readable ? 242 : 255) << 24 | (bg & 0x00ffffff), ui.outline, radius);
    }
    /**
     * Gradient from the background colour at alpha 0xb4 down to the same colour fully transparent,
     * shading an edge along the given orientation.
     */
    GradientDrawable fade(GradientDrawable.Orientation orientation) {
        return new GradientDrawable(orientation, new int[] {0xb4000000 | (ui.bg & 0x00ffffff), ui.bg & 0x00ffffff});
    }
    ImageButton button(int icon, String label, Runnable action) {
        ImageButton button = new ImageButton(ui.owner);
        button.setMinimumHeight(ui.dp(48));
        button.setMinimumWidth(ui.dp(48));
        button.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
        button.setScaleType(ImageView.ScaleType.CENTER);
        // Tints are cleared so the glyph and background keep the colours that update computes.
        button.setImageTintList(null);
        button.setBackgroundTintList(null);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        // Starts unselected; update builds the background and glyph.
        update(button, icon, label, false);
        return button;
    }
    void update(ImageButton button, int icon, String label, boolean active) {
        CharSequence current = button.getContentDescription();
        // Skips rebuilding when the label text and selected state match what the button already
        // shows. The icon is not compared, so a call that changes only the icon returns early
        // here.
        if (label.contentEquals(current == null ? "" : current) && active == button.isSelected()) return;
        int fill = opaque(icon == END ? endFill : (active ? ui.tint : ui.card));
        // Foreground is the first of text colour, background colour and white that reaches a 4.5
        // contrast with the fill, with black as the last resort.
        int foreground = contrast(ui.text, fill) >= 4.5 ? opaque(ui.text)
                : contrast(ui.bg, fill) >= 4.5 ? opaque(ui.bg)
                : contrast(0xffffffff, fill) >= 4.5 ? 0xffffffff : 0xff000000;
        // A StateListDrawable uses the first matching entry, so the disabled look wins over focus
        // and the empty state set must stay last as the default.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] {-android.R.attr.state_enabled}, ui.shape(ui.card, ui.outline, 40));
        GradientDrawable focused = ui.shape(fill, 0, 40);
        // Focus is shown by a 2dp ring in the foreground colour on top of the normal fill.
        focused.setStroke(ui.dp(2), foreground);
        bg.addState(new int[] {android.R.attr.state_focused}, focused);
        bg.addState(new int[0], ui.shape(fill, active ? ui.text : ui.outline, 40));
        // The ripple is the foreground colour at alpha 0x30; the white mask shares the 40dp radius
        // so the ripple stays inside the rounded shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30000000 | (foreground & 0x00ffffff)),
                bg, ui.shape(0xffffffff, 0, 40)));
        // The end-call glyph is sized at 29dp, the others at 23dp.
        button.setImageDrawable(new Glyph(icon, ui.dp(icon == END ? 29 : 23), foreground));
        button.setSelected(active);
        button.setContentDescription(label);
    }
    /**
     * Sets the alpha byte to 0xff and keeps RGB, so a translucent colour is treated as solid.
     */
    private static int opaque(int color) {
        return 0xff000000 | color;
    }
    /**
     * Blends top over base with alpha in 0..255 per channel, adding 127 before the integer
     * division to round to nearest. For a red of 18 over black at 242: (18*242 + 127) / 255 = 4483
     * / 255 = 17.
     */
    private static int composite(int top, int base, int alpha) {
        return Color.rgb((Color.red(top) * alpha + Color.red(base) * (255 - alpha) + 127) / 255,
                (Color.green(top) * alpha + Color.green(base) * (255 - alpha) + 127) / 255,
                (Color.blue(top) * alpha + Color.blue(base) * (255 - alpha) + 127) / 255);
    }
    /**
     * Contrast ratio from relative luminance, (lighter + 0.05) / (darker + 0.05), from 1 for equal
     * colours to 21 for white on black; alpha is dropped first.
     */
    private static double contrast(int foreground, int background) {
        float first = Color.luminance(opaque(foreground));
        float second = Color.luminance(opaque(background));
        return (Math.max(first, second) + 0.05) / (Math.min(first, second) + 0.05);
    }
    /**
     * Icon drawable whose path is built once on a 24 by 24 grid; draw maps that grid onto the
     * current bounds.
     */
    private static final class Glyph extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final int size;
        final int icon;
        Glyph(int icon, int size, int color) {
            this.size = size;
            this.icon = icon;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // Width is in grid units and is scaled with the path, so the line thickens as the
            // glyph grows.
            paint.setStrokeWidth(1.9f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            switch (icon) {
                case ViduCallChrome.BACK:
                    path.moveTo(14.5f, 5f); path.lineTo(7.5f, 12f); path.lineTo(14.5f, 19f); break;
                case ViduCallChrome.MIC: case ViduCallChrome.MIC_OFF:
                    path.addRoundRect(9f, 2.5f, 15f, 14f, 3f, 3f, Path.Direction.CW);
                    path.moveTo(5.5f, 10f); path.cubicTo(5.5f, 20f, 18.5f, 20f, 18.5f, 10f);
                    path.moveTo(12f, 17.5f); path.lineTo(12f, 21.5f);
                    path.moveTo(9f, 21.5f); path.lineTo(15f, 21.5f); break;
                case ViduCallChrome.AUDIO: case ViduCallChrome.AUDIO_OFF:
                    path.moveTo(3f, 9f); path.lineTo(7f, 9f); path.lineTo(12f, 5f); path.lineTo(12f, 19f); path.lineTo(7f, 15f); path.lineTo(3f, 15f); path.close();
                    // The sound-on variant adds two arcs; the muted variant draws a cross beside
                    // the speaker instead.
                    if (icon == ViduCallChrome.AUDIO) {
                        path.moveTo(15f, 8f); path.quadTo(19f, 12f, 15f, 16f); path.moveTo(18f, 5f); path.quadTo(25f, 12f, 18f, 19f);
                    } else {
                        path.moveTo(16f, 9f); path.lineTo(21f, 15f); path.moveTo(21f, 9f); path.lineTo(16f, 15f);
                    }
                    break;
                case ViduCallChrome.CAMERA: case ViduCallChrome.CAMERA_OFF:
                    path.addRoundRect(2.5f, 6f, 15f, 18f, 2f, 2f, Path.Direction.CW);
                    path.moveTo(15f, 10f); path.lineTo(21f, 6.5f); path.lineTo(21f, 17.5f); path.lineTo(15f, 14f); break;
                case ViduCallChrome.FLIP:
                    path.addRoundRect(7f, 8.5f, 17f, 15.5f, 2f, 2f, Path.Direction.CW);
                    path.moveTo(4f, 9f); path.cubicTo(6f, 2f, 17f, 2f, 20f, 7f);
                    path.moveTo(16f, 7f); path.lineTo(20f, 7f); path.lineTo(20f, 3f);
                    path.moveTo(20f, 15f); path.cubicTo(18f, 22f, 7f, 22f, 4f, 17f);
                    path.moveTo(8f, 17f); path.lineTo(4f, 17f); path.lineTo(4f, 21f); break;
                case ViduCallChrome.END:
                    // The handset shape is filled, while the other glyphs are stroked.
                    paint.setStyle(Paint.Style.FILL);
                    path.moveTo(1.8f, 14f); path.cubicTo(7.1f, 6.6f, 16.9f, 6.6f, 22.2f, 14f); path.quadTo(22.9f, 15.1f, 22.1f, 16f);
                    path.lineTo(20.3f, 17.8f); path.quadTo(19.5f, 18.6f, 18.6f, 18f); path.lineTo(15.5f, 15.7f);
                    path.quadTo(14.7f, 15.1f, 15.1f, 14.2f); path.lineTo(15.4f, 13.2f); path.quadTo(12f, 11.8f, 8.6f, 13.2f);
                    path.lineTo(8.9f, 14.2f); path.quadTo(9.3f, 15.1f, 8.5f, 15.7f); path.lineTo(5.4f, 18f);
                    path.quadTo(4.5f, 18.6f, 3.7f, 17.8f); path.lineTo(1.9f, 16f); path.quadTo(1.1f, 15.1f, 1.8f, 14f); path.close(); break;
                default: throw new IllegalArgumentException("Unknown call icon");
            }
            // Off states reuse the on-state path and add a corner-to-corner slash across the grid.
            if (icon == ViduCallChrome.MIC_OFF || icon == ViduCallChrome.CAMERA_OFF) {
                path.moveTo(3f, 3f); path.lineTo(21f, 21f);
            }
        }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Saving and restoring keeps the translate and scale from affecting later drawing on
            // the same canvas.
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Scales each axis on its own, so non-square bounds stretch the glyph.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            canvas.drawPath(path, paint);
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Reports translucent because the path leaves part of the bounds uncovered.
         */
        @SuppressWarnings("deprecation") @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
