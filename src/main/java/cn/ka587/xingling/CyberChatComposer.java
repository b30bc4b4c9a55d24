/*
 * Restyles the chat input bar when the selected theme id starts with "cyber-". The single-colour
 * helpers return the caller's normal value for any other theme. All colours come from the current
 * palette's tray shade, which is the background mixed toward panelStrong. The input field shade is
 * derived from the tray, and every text colour is checked for a 4.5 contrast ratio before use.
 * style() changes the layout parameters, backgrounds and colours of views it is given but does not
 * create any. trailing() shows the send button or the dictation control, never both.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CyberChatComposer {
    private CyberChatComposer() {}

    static boolean enabled(Context context) {
        return NativeTheme.selectedId(context).startsWith("cyber-");
    }

    static int foreground(Context context, int normal) {
        if (!enabled(context)) return normal;
        NativeTheme.Palette palette = NativeTheme.current(context);
        return readable(palette.text, tray(palette));
    }

    static int accent(Context context, int normal) {
        return enabled(context) ? NativeTheme.current(context).accent : normal;
    }

    static int dictationInk(Context context, int normal) {
        if (!enabled(context)) return normal;
        NativeTheme.Palette palette = NativeTheme.current(context);
        int field = field(palette, tray(palette));
        // Dictation ink starts 18% of the way from the text colour toward the field colour, making
        // it dimmer than typed text. It then falls back to white or black if that costs
        // legibility.
        return readable(mix(palette.text, field, .18f), field);
    }

    static int pressInk(View view, int normal) {
        Context context = view.getContext();
        if (!enabled(context)) return normal;
        // Keeps the accent's RGB and sets alpha to 0x22, about 13% opacity.
        return 0x22000000 | (NativeTheme.current(context).accent & 0x00ffffff);
    }

    static void trailing(TextView send, TextView dictation, boolean canSend) {
        send.setVisibility(canSend ? View.VISIBLE : View.GONE);
        dictation.setVisibility(canSend ? View.GONE : View.VISIBLE);
    }

    static void style(LinearLayout composer, View attach, EditText input, TextView send,
            ImageView voice, TextView image, TextView file, TextView longTextOrSuggest) {
        Context context = composer.getContext();
        NativeTheme.Palette palette = NativeTheme.current(context);
        int height = dp(context, 48);
        int gap = dp(context, 4);
        int padding = dp(context, 6);
        int tray = tray(palette);
        int top = mix(tray, palette.accent, .035f);
        int field = field(palette, tray);
        int text = readable(palette.text, field);
        int stroke = mix(tray, palette.text, .19f);
        int active = mix(stroke, palette.accent, .65f);
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, tray});
        GradientDrawable separator = new GradientDrawable();
        separator.setColor(mix(tray, palette.accent, .28f));
        LayerDrawable tray_background = new LayerDrawable(new android.graphics.drawable.Drawable[]
                {background, separator});
        // Layer 1 is the separator: a full-width strip 1 dp tall pinned to the top of the tray.
        tray_background.setLayerSize(1, FrameLayout.LayoutParams.MATCH_PARENT, dp(context, 1));
        tray_background.setLayerGravity(1, android.view.Gravity.TOP);
        composer.setBackground(tray_background);
        composer.setPaddingRelative(padding, padding, padding, padding);
        // Casting the input's parent means this view must sit directly inside a FrameLayout, or a
        // ClassCastException is thrown.
        FrameLayout field_frame = (FrameLayout) input.getParent();
        LinearLayout.LayoutParams input_params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        input_params.setMarginStart(gap);
        field_frame.setLayoutParams(input_params);
        field_frame.setMinimumHeight(height);
        field_frame.setBackground(rounded(context, field, stroke, 10));
        input.setBackground(null);
        // The end padding equals height, the same size given to the voice button, so typed text
        // stays clear of a button at the end of the frame.
        input.setPaddingRelative(dp(context, 12), dp(context, 6), height, dp(context, 6));
        input.setTextColor(text);
        input.setHighlightColor(Color.argb(110, Color.red(palette.accent),
                Color.green(palette.accent), Color.blue(palette.accent)));
        input.setMinHeight(height);
        // Focus swaps the field's 1 dp stroke to active, which is 65% of the way from the normal
        // stroke to the accent.
        input.setOnFocusChangeListener((view, focused) -> field_frame.setBackground(
                rounded(context, field, focused ? active : stroke, 10)));

        FrameLayout.LayoutParams send_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        send.setLayoutParams(send_params);
        send.setBackground(press(context, palette.accent, rounded(context, field, stroke, 10)));
        send.setTextColor(text);
        voice.setLayoutParams(new FrameLayout.LayoutParams(height, height,
                android.view.Gravity.END | android.view.Gravity.BOTTOM));
        voice.setBackground(press(context, palette.accent, null));
        voice.setFocusable(true);
        // attach gets a new ripple background. image and file keep their own and only have the
        // ripple colour changed.
        action(attach, palette.accent, height, 0, false);
        action(image, palette.accent, height, gap, true);
        action(file, palette.accent, height, gap, true);
        LinearLayout.LayoutParams suggest_params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, height);
        suggest_params.setMarginStart(gap);
        longTextOrSuggest.setLayoutParams(suggest_params);
        longTextOrSuggest.setMinWidth(height);
        longTextOrSuggest.setPaddingRelative(dp(context, 6), 0, dp(context, 6), 0);
        longTextOrSuggest.setSingleLine(true);
        longTextOrSuggest.setGravity(android.view.Gravity.CENTER);
        // The suggestion chip is 93% accent. Its text stays white unless white fails 4.5 on it, in
        // which case readable picks black.
        int suggestion = mix(tray, palette.accent, .93f);
        longTextOrSuggest.setTextColor(readable(Color.WHITE, suggestion));
        RippleDrawable suggest_background = press(context,
                longTextOrSuggest.getCurrentTextColor(),
                rounded(context, suggestion,
                        mix(suggestion, palette.text, .17f), 10));
        // The 4 dp top and bottom insets make the chip look shorter than its 48 dp touch height.
        longTextOrSuggest.setBackground(new InsetDrawable(suggest_background, 0,
                dp(context, 4), 0, dp(context, 4)));
        longTextOrSuggest.setFocusable(true);
    }

    private static void action(View view, int accent, int height, int start,
            boolean ripple) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, height);
        params.setMarginStart(start);
        view.setLayoutParams(params);
        if (ripple) {
            // A background that is not a RippleDrawable is left as it is; only the size, margin
            // and focusability are applied.
            if (view.getBackground() instanceof RippleDrawable) {
                ((RippleDrawable) view.getBackground()).setColor(pressColor(accent));
            }
        } else {
            view.setBackground(press(view.getContext(), accent, null));
        }
        view.setFocusable(true);
    }

    private static int field(NativeTheme.Palette palette, int tray) {
        return mix(mix(tray, palette.text, .08f), palette.accent, .055f);
    }

    private static int tray(NativeTheme.Palette palette) {
        // The tray's blend weight follows panelStrong's alpha. Alpha 204 gives 204 / 255 × .72 =
        // .576. mix then ignores the alpha, so the tray is opaque.
        float material = Color.alpha(palette.panelStrong) / 255f * .72f;
        return mix(palette.background | 0xff000000, palette.panelStrong, material);
    }

    private static int readable(int color, int background) {
        color |= 0xff000000;
        if (contrast(color, background) >= 4.5) return color;
        // Black is returned without being checked, so on a mid-tone background the result may
        // still fall short of 4.5.
        return contrast(Color.WHITE, background) >= 4.5 ? Color.WHITE : Color.BLACK;
    }

    private static double contrast(int a, int b) {
        double la = Color.luminance(a);
        double lb = Color.luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static int mix(int a, int b, float progress) {
        // Interpolates as a + (b − a) × progress. This matches CreatorTheme.mix up to rounding,
        // and the result is opaque.
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * progress),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * progress),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * progress));
    }

    private static GradientDrawable rounded(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        // Passing 0 (transparent black) as the stroke means no border. This is how the ripple mask
        // is drawn without one.
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    private static ColorStateList pressColor(int accent) {
        // Accent RGB at alpha 0x37, about 22% opacity, for the pressed ripple.
        return ColorStateList.valueOf((accent & 0x00ffffff) | 0x37000000);
    }

    private static RippleDrawable press(Context context, int accent,
            android.graphics.drawable.Drawable content) {
        // The white rounded mask limits the ripple to a 10 dp rounded shape even when content is
        // null, as with the voice and attach buttons.
        return new RippleDrawable(pressColor(accent), content,
                rounded(context, Color.WHITE, 0, 10));
    }

    private static int dp(Context context, int value) {
        // Rounds to whole pixels. At density 2.75, 48 dp becomes 132 px.
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }
}
