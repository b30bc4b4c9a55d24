/*
 * Builds the rim, bar and button styling for the worldbook screens. gridRim returns a stroked
 * rounded outline that rebuilds its diagonal gradient whenever its bounds change. chatBar and
 * speaker choose a fill and text colours and pass them to surface. surface samples contrast along
 * both halves of the glass gradient and drops to a flat shape if any sample is too weak.
 * backButton and menuButton add the wechat back-arrow or menu styling and ripple feedback only
 * under that theme, and always enforce a 48dp minimum touch target.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

final class WorldbookGlassChrome {
    private WorldbookGlassChrome() {
    }

    static Drawable gridRim(Context context, CreatorTheme theme) {
        return new CardRim(context, theme);
    }

    /**
     * styleWechatBar runs first so the background and child text colour it sets can be read back.
     * Under the wechat theme a ColorDrawable background replaces palette.panel as the fill. The
     * second child's colour, when it is a TextView, becomes the text colour that surface checks.
     */
    static void chatBar(Context context, View bar, NativeStoryWorld.Palette palette) {
        NativeChatDecor.styleWechatBar(context, bar);
        Drawable bg = bar.getBackground();
        int fill = palette.panel;
        if (NativeChatDecor.isWechatTheme(context)
                && bg instanceof ColorDrawable) {
            fill = ((ColorDrawable) bg).getColor();
        }
        int text = palette.text;
        if (bar instanceof ViewGroup
                && ((ViewGroup) bar).getChildCount() >= 2
                && ((ViewGroup) bar).getChildAt(1) instanceof TextView) {
            text = ((TextView) ((ViewGroup) bar).getChildAt(1))
                    .getCurrentTextColor();
        }
        // Radius 0 keeps square corners. Both the bar's text colour and palette.text must stay
        // readable, or surface returns the flat shape.
        bar.setBackground(surface(context, fill, palette.raw, 0,
                text, palette.text));
    }

    static void speaker(TextView view, NativeStoryWorld.Palette palette) {
        // Targets 4.6, a little above the 4.5 that readableSpan demands. The same adjusted colour
        // is passed to surface as both the text and the muted colour.
        int readable = NativeFeaturePalette.visible(
                palette.muted, palette.panel, 4.6);
        view.setTextColor(readable);
        view.setBackground(surface(
                view.getContext(), palette.panel, palette.raw, 7,
                readable, readable));
    }

    // Falls back to a flat shape when the glass gradient would leave text unreadable.
    private static Drawable surface(
            Context context, int fill, int line, int radiusDp,
            int text, int muted
    ) {
        // gloss and shade are the two ends of the glass gradient, with fill between them. The four
        // checks cover both halves for both colours.
        int gloss = NativeLiquidGlass.highlight(fill);
        int shade = NativeLiquidGlass.deep(fill, line);
        if (!readableSpan(text, gloss, fill)
                || !readableSpan(text, fill, shade)
                || !readableSpan(muted, gloss, fill)
                || !readableSpan(muted, fill, shade)) {
            return NativeFeaturePalette.shape(
                    context, fill, radiusDp,
                    NativeFeaturePalette.mix(fill, line, 0.22));
        }
        return new NativeLiquidGlass.Surface(
                context, fill, line, radiusDp);
    }

    private static boolean readableSpan(
            int text, int start, int end
    ) {
        // Samples nine evenly spaced points from start to end inclusive; index 4 gives the 0.5
        // midpoint. A single sample below 4.5 rejects the whole span, and the endpoints themselves
        // are tested too.
        for (int index = 0; index <= 8; index++) {
            if (NativeFeaturePalette.contrast(
                    text, NativeFeaturePalette.mix(
                            start, end, index / 8.0
                    )
            ) < 4.5) {
                return false;
            }
        }
        return true;
    }

    static void backButton(
            Context context, Button button,
            NativeStoryWorld.Palette palette
    ) {
        // Styling and ripple feedback apply only under the wechat theme, while the touch target is
        // always enlarged.
        if (NativeChatDecor.isWechatTheme(context)) {
            NativeChatDecor.styleWechatBackArrow(context, button);
            feedback(context, button, palette);
        }
        target(context, button);
    }

    static void menuButton(
            Context context, Button button,
            NativeStoryWorld.Palette palette
    ) {
        if (NativeChatDecor.isWechatTheme(context)) {
            NativeChatDecor.styleWechatMenu(context, button);
            feedback(context, button, palette);
        }
        target(context, button);
        button.setContentDescription("世界书更多操作");
    }

    /**
     * Sets both the TextView minimums and the View minimums to 48dp, because each pair is applied
     * separately when the button is measured.
     */
    private static void target(Context context, Button button) {
        int side = NativeFeaturePalette.dp(context, 48);
        button.setMinWidth(side);
        button.setMinimumWidth(side);
        button.setMinHeight(side);
        button.setMinimumHeight(side);
    }

    private static void feedback(
            Context context, Button button,
            NativeStoryWorld.Palette palette
    ) {
        int ink = palette.text;
        // A StateListDrawable uses the first state that matches. The specific enabled-and-focused
        // entry, which passes ink as the shape's last colour, must therefore be added before the
        // empty state set, which matches everything else.
        StateListDrawable mask = new StateListDrawable();
        mask.addState(new int[]{
                        android.R.attr.state_enabled,
                        android.R.attr.state_focused
                },
                NativeFeaturePalette.shape(context, 0, 13, ink)
        );
        mask.addState(new int[0],
                NativeFeaturePalette.shape(context, 0, 13, 0));
        // Keeps ink's RGB and forces alpha 0x24 (36 of 255); ink 0xff1a1a1a gives ripple colour
        // 0x241a1a1a. The state list is the content layer. The opaque white 13dp shape is the mask
        // that confines the ripple to the rounded area.
        button.setForeground(new RippleDrawable(
                ColorStateList.valueOf((ink & 0x00ffffff)
                        | 0x24000000),
                mask, NativeFeaturePalette.shape(
                context, 0xffffffff, 13, 0)
        ));
    }

    /**
     * Colours are fixed in the constructor. The gradient shader depends on size, so it is only
     * created in onBoundsChange.
     */
    private static final class CardRim extends Drawable {
        private final Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG
                        | Paint.DITHER_FLAG
        );
        private final RectF bounds = new RectF();
        private final float stroke;
        private final float radius;
        private final int shadow;
        private final int light;
        private final int color;

        CardRim(Context context, CreatorTheme theme) {
            float density = context.getResources()
                    .getDisplayMetrics().density;
            // The stroke is at least 1px. At density 2 it is 2.7px, and the radius is 40 - 2.7 =
            // 37.3px, so the outer edge roughly follows a 20dp corner.
            stroke = Math.max(1f, density * 1.35f);
            radius = Math.max(
                    0f, density * 20f - stroke
            );
            int dark = NativeFeaturePalette.opaque(
                    theme.line, theme.glass
            );
            int accent = NativeFeaturePalette.opaque(
                    theme.accent, theme.glass
            );
            // Accent is first made opaque over theme.glass, then adjusted to a contrast target of
            // 3.0 against glass before it is mixed toward ink for the light stops.
            int visible = NativeFeaturePalette.visible(
                    accent, theme.glass, 3.0
            );
            shadow = NativeFeaturePalette.mix(
                    dark, accent, 0.34
            );
            light = NativeFeaturePalette.mix(
                    visible, theme.ink, 0.22
            );
            color = NativeFeaturePalette.mix(
                    accent, theme.strong, 0.37
            );
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
        }

        @Override
        protected void onBoundsChange(Rect source) {
            bounds.set(source);
            // Insetting by 0.6 of the stroke, a little more than the half-width that lies outside
            // the path, keeps the whole stroke inside the drawable bounds.
            bounds.inset(stroke * 0.6f, stroke * 0.6f);
            // The gradient runs top-left to bottom-right and alternates light and shadow across
            // five stops. Empty bounds leave no shader, and draw then skips drawing.
            paint.setShader(
                    bounds.isEmpty() ? null
                            : new LinearGradient(
                            bounds.left, bounds.top,
                            bounds.right, bounds.bottom,
                            new int[]{
                                    light, color, shadow,
                                    light, shadow
                            },
                            new float[]{
                                    0f, 0.24f, 0.54f,
                                    0.78f, 1f
                            },
                            Shader.TileMode.CLAMP
                    )
            );
        }

        @Override
        public void draw(Canvas canvas) {
            if (!bounds.isEmpty()) {
                canvas.drawRoundRect(
                        bounds, radius, radius, paint
                );
            }
        }

        @Override
        public void setAlpha(int value) {
            paint.setAlpha(value);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(
                ColorFilter value
        ) {
            paint.setColorFilter(value);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Only the stroked edge is painted, so the rest of the bounds stays see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
