/*
 * Draws a small two-arrow switch mark at the end of labels and builds a home button that closes a
 * dialog. mark adds or removes the mark on a cell's label according to hideWhenClosed and the
 * cell's selected state. attach adds a themed, single-line button to a layout; the button
 * dismisses the dialog and hides itself while the keyboard is visible. setMark places a SwitchMark
 * in the end compound-drawable slot without stacking duplicates, and SwitchMark strokes its arrows
 * in the label's current text color.
 */
package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeHomeSwitch {
    private static final String CLOSE = "切换回首页";
    private static final String OPEN = "首页，切换到人设广场";

    private NativeHomeSwitch() {
    }

    /**
     * When hideWhenClosed is set and the cell is selected, the cell carries the OPEN description
     * and the label is hidden from accessibility, so a screen reader announces only the cell;
     * otherwise only the mark is removed.
     */
    static void mark(View cell, TextView label, boolean hideWhenClosed) {
        if (cell == null || label == null) return;
        if (hideWhenClosed && cell.isSelected()) {
            cell.setContentDescription(OPEN);
            cell.setTooltipText(OPEN);
            setMark(label, true);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            setMark(label, false);
        }
    }

    static void attach(LinearLayout back, Dialog dialog) {
        Context context = back.getContext();
        NativeFeaturePalette palette = new NativeFeaturePalette();
        FrameLayout actions = new FrameLayout(context);
        // The full-width frame hosts the button so it can be pinned to the start edge with a top
        // margin.
        back.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView switcher = new TextView(context);
        switcher.setText("首页");
        switcher.setTextSize(13);
        switcher.setSingleLine(true);
        switcher.setMinWidth(dp(context, 56));
        switcher.setMinHeight(dp(context, 48));
        switcher.setGravity(Gravity.CENTER);
        switcher.setPaddingRelative(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 4));
        // The button background is built from a glass tile of surface and accent. The text color
        // is derived from palette.text against the surface that limitingSurface picks from the
        // tile's highlight and deep shades, with 6.0 passed to visible as the target.
        int tile = NativeFeaturePalette.glassTile(palette.surface, palette.accent);
        int background = NativeFeaturePalette.limitingSurface(
                NativeLiquidGlass.highlight(tile), NativeLiquidGlass.deep(tile, palette.accent),
                NativeFeaturePalette.prefersDarkInk(tile));
        switcher.setTextColor(NativeFeaturePalette.visible(palette.text, background, 6.0));
        switcher.setBackground(NativeLiquidGlass.ripple(context, tile, palette.accent, 16));
        setMark(switcher, true);
        switcher.setContentDescription(CLOSE);
        switcher.setTooltipText(CLOSE);
        switcher.setFocusable(true);
        // The isShowing guard makes taps after dismissal do nothing, including the haptic
        // feedback.
        switcher.setOnClickListener(view -> {
            if (!dialog.isShowing()) return;
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            dialog.dismiss();
        });
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START);
        layout.topMargin = dp(context, 4);
        actions.addView(switcher, layout);
        // Hides the button while the IME is visible and returns the insets untouched so other
        // listeners still receive them.
        actions.setOnApplyWindowInsetsListener((view, insets) -> {
            switcher.setVisibility(insets.isVisible(WindowInsets.Type.ime())
                    ? View.GONE : View.VISIBLE);
            return insets;
        });
    }

    private static int dp(Context context, int value) {
        return NativeFeaturePalette.dp(context, value);
    }

    /**
     * Slot 2 of the relative drawables is the end slot. The early return avoids replacing an
     * existing mark, and slots 0, 1 and 3 are always carried over unchanged.
     */
    private static void setMark(TextView label, boolean visible) {
        Drawable[] drawables = label.getCompoundDrawablesRelative();
        if (visible) {
            if (drawables[2] instanceof SwitchMark) return;
            Drawable mark = new SwitchMark(label);
            // The mark is a 12dp square with 3dp of padding between it and the text.
            int size = dp(label.getContext(), 12);
            mark.setBounds(0, 0, size, size);
            label.setCompoundDrawablePadding(dp(label.getContext(), 3));
            label.setCompoundDrawablesRelative(drawables[0], drawables[1], mark, drawables[3]);
        } else if (drawables[2] instanceof SwitchMark) {
            label.setCompoundDrawablesRelative(drawables[0], drawables[1], null, drawables[3]);
        }
    }

    /**
     * Paints its path in a 14-unit box, so bounds set the final size and the stroke width scales
     * with it.
     */
    private static final class SwitchMark extends Drawable {
        private final TextView label;
        private final Paint pen;
        private final Path arrows;
        private int alpha = 255;

        SwitchMark(TextView label) {
            this.label = label;
            pen = new Paint(Paint.ANTI_ALIAS_FLAG);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
            pen.setStrokeWidth(1.55f);
            // Two horizontal strokes at y 4.25 and 9.75 span x 2 to 12; the top one has a head
            // pointing toward x 12, the bottom one toward x 2.
            arrows = new Path();
            arrows.moveTo(2f, 4.25f);
            arrows.lineTo(12f, 4.25f);
            arrows.moveTo(9f, 1.5f);
            arrows.lineTo(12f, 4.25f);
            arrows.lineTo(9f, 7f);
            arrows.moveTo(12f, 9.75f);
            arrows.lineTo(2f, 9.75f);
            arrows.moveTo(5f, 7f);
            arrows.lineTo(2f, 9.75f);
            arrows.lineTo(5f, 12.5f);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int state = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Maps the 14-unit path space onto the bounds; with 12dp bounds each unit becomes
            // 12/14 dp.
            canvas.scale(bounds.width() / 14f, bounds.height() / 14f);
            // The color is read on every draw, so the mark follows the label's state-dependent
            // text color.
            int color = label.getCurrentTextColor();
            pen.setColor(color);
            // Multiplies the text color's alpha by the drawable alpha with rounding: text alpha
            // 255 and drawable alpha 128 give (255*128+127)/255 = 128.
            pen.setAlpha(((color >>> 24) * alpha + 127) / 255);
            canvas.drawPath(arrows, pen);
            canvas.restoreToCount(state);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            pen.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
