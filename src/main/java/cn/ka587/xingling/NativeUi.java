/*
 * Builds the app's themed widgets and drawables from a set of static color fields and a LIGHT
 * flag. The fields start as a dark palette, and applyTheme overwrites them from
 * NativeTheme.current. Every builder reads whatever was applied last, while views and drawables
 * made earlier keep their old colors. Panels, bubbles and buttons are layered gradients made with
 * mix, which blends two colors by a clamped ratio, and withAlpha, which replaces only the alpha
 * channel. Sizes are given in dp and converted by dp.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeUi {
    /**
     * Not final: applyTheme replaces these, and they are read at the moment each drawable or view
     * is built.
     */
    static int BACKGROUND = Color.rgb(9, 7, 15);
    static int PANEL = Color.rgb(29, 17, 35);
    static int PANEL_STRONG = Color.rgb(42, 22, 48);
    static int TEXT = Color.rgb(252, 246, 251);
    static int MUTED = Color.rgb(188, 176, 194);
    static int ACCENT = Color.rgb(242, 76, 166);
    static int CYAN = Color.rgb(79, 194, 198);
    static int BORDER = Color.rgb(112, 65, 121);
    static int CONTROL = Color.rgb(44, 28, 50);
    static int USER_BUBBLE = Color.rgb(226, 60, 154);
    static int USER_BUBBLE_TEXT = Color.WHITE;
    static int ASSISTANT_BUBBLE = Color.rgb(40, 27, 46);
    static int ASSISTANT_BUBBLE_TEXT = Color.rgb(252, 246, 251);
    static boolean LIGHT = false;

    private NativeUi() {
    }

    /**
     * Copies every palette entry, LIGHT included, into the static fields, so only views built
     * after this call use the new theme.
     */
    static void applyTheme(Context context) {
        NativeTheme.Palette p = NativeTheme.current(context);
        BACKGROUND = p.background; PANEL = p.panel; PANEL_STRONG = p.panelStrong;
        TEXT = p.text; MUTED = p.muted; ACCENT = p.accent;
        CYAN = p.secondary; BORDER = p.border; CONTROL = p.control;
        USER_BUBBLE = p.userBubble; USER_BUBBLE_TEXT = p.userBubbleText;
        ASSISTANT_BUBBLE = p.assistantBubble; ASSISTANT_BUBBLE_TEXT = p.assistantBubbleText;
        LIGHT = p.light;
    }

    /**
     * Primary button: a bold white label on an ACCENT glass background, with the minimum width
     * given in dp.
     */
    static TextView button(Context context, String label, int width) {
        TextView button = text(context, label, 14, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(context, width));
        button.setMinHeight(dp(context, 42));
        button.setPadding(dp(context, 13), 0, dp(context, 13), 0);
        button.setBackground(glassRipple(context, ACCENT, 9));
        return button;
    }

    /**
     * Restyles a button as secondary with a CONTROL fill. The label uses TEXT in light themes and
     * white in dark ones.
     */
    static void styleSecondaryButton(Context context, TextView button, int radius) {
        button.setTextColor(LIGHT ? TEXT : Color.WHITE);
        button.setBackground(glassRipple(context, CONTROL, radius));
    }

    /**
     * In light themes, maps each listed drawable id to its _light variant. Any other id, and every
     * id in a dark theme, is returned unchanged.
     */
    static int themedIcon(int icon) {
        if (!LIGHT) return icon;
        if (icon == R.drawable.nav_square) return R.drawable.nav_square_light;
        if (icon == R.drawable.nav_chat) return R.drawable.nav_chat_light;
        if (icon == R.drawable.nav_contacts) return R.drawable.nav_contacts_light;
        if (icon == R.drawable.nav_discover) return R.drawable.nav_discover_light;
        if (icon == R.drawable.nav_settings) return R.drawable.nav_settings_light;
        if (icon == R.drawable.ui_marketplace) return R.drawable.ui_marketplace_light;
        if (icon == R.drawable.ui_moments) return R.drawable.ui_moments_light;
        if (icon == R.drawable.ui_worldbook) return R.drawable.ui_worldbook_light;
        if (icon == R.drawable.ui_writer) return R.drawable.ui_writer_light;
        if (icon == R.drawable.ui_draft) return R.drawable.ui_draft_light;
        if (icon == R.drawable.ui_help) return R.drawable.ui_help_light;
        if (icon == R.drawable.ui_account) return R.drawable.ui_account_light;
        if (icon == R.drawable.ui_wechat) return R.drawable.ui_wechat_light;
        if (icon == R.drawable.ui_qq) return R.drawable.ui_qq_light;
        if (icon == R.drawable.ui_chat_provider) return R.drawable.ui_chat_provider_light;
        if (icon == R.drawable.ui_image_provider) return R.drawable.ui_image_provider_light;
        if (icon == R.drawable.ui_voice) return R.drawable.ui_voice_light;
        if (icon == R.drawable.ui_chat_settings) return R.drawable.ui_chat_settings_light;
        if (icon == R.drawable.ui_reply_settings) return R.drawable.ui_reply_settings_light;
        if (icon == R.drawable.ui_theme) return R.drawable.ui_theme_light;
        if (icon == R.drawable.ui_emoji) return R.drawable.ui_emoji_light;
        if (icon == R.drawable.ui_about) return R.drawable.ui_about_light;
        return icon;
    }

    static LinearLayout card(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // Clipping to the outline keeps child views inside the rounded corners of the panel
        // background.
        card.setClipToOutline(true);
        card.setBackground(glassPanel(context, 8, false));
        return card;
    }

    /**
     * Draws a three-stop diagonal gradient: base lightened toward white, the base itself, then
     * base tinted toward ACCENT, each partly transparent. Elevated uses PANEL_STRONG and higher
     * alpha. In the dark default, not elevated, the highlight mixes rgb(29,17,35) with white at
     * 0.10 to get rgb(52,41,57), drawn at alpha 198.
     */
    static GradientDrawable glassPanel(Context context, int radiusDp, boolean elevated) {
        int base = elevated ? PANEL_STRONG : PANEL;
        int highlight = mix(base, Color.WHITE, LIGHT ? 0.38F : 0.10F);
        int accent = mix(base, LIGHT ? ACCENT : ACCENT, LIGHT ? 0.08F : 0.07F);
        GradientDrawable glass = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {
                        withAlpha(highlight, LIGHT ? (elevated ? 220 : 210) : (elevated ? 214 : 198)),
                        withAlpha(base, LIGHT ? (elevated ? 202 : 190)
                                : (elevated ? 199 : 179)),
                        withAlpha(accent, LIGHT ? (elevated ? 184 : 170)
                                : (elevated ? 184 : 160))
                });
        glass.setCornerRadius(dp(context, radiusDp));
        // One-dp border in BORDER, lightened slightly toward white and partly transparent.
        glass.setStroke(dp(context, 1),
                withAlpha(mix(BORDER, Color.WHITE, LIGHT ? 0.14F : 0.16F),
                        LIGHT ? 155 : 185));
        return glass;
    }

    /**
     * Opaque three-stop diagonal gradient: BACKGROUND, then a slightly whitened stop, then a faint
     * tint toward CYAN in light themes or ACCENT in dark ones.
     */
    static GradientDrawable screenBackground(Context context) {
        int top = mix(BACKGROUND, Color.WHITE, LIGHT ? 0.18F : 0.02F);
        int bottom = mix(BACKGROUND, LIGHT ? CYAN : ACCENT, LIGHT ? 0.035F : 0.025F);
        return new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] {BACKGROUND, top, bottom});
    }

    static GradientDrawable messageBubble(Context context, boolean mine) {
        String theme = NativeTheme.selectedId(context);
        // The theme id prefix picks the bubble style. cyber- and wechat- ids use their own
        // builders, and every other id falls through to the glass gradient below.
        if (theme.startsWith("cyber-")) {
            return NativeChatBubbleAppearance.cyberGlass(context, mine);
        }
        if (theme.startsWith("wechat-")) {
            // ORing with 0xff000000 forces full alpha, so a palette bubble color with transparency
            // is passed on opaque.
            return NativeChatDecor.integratedBubble(context,
                    0xff000000 | (mine ? USER_BUBBLE : ASSISTANT_BUBBLE), mine);
        }
        int base = mine ? USER_BUBBLE : ASSISTANT_BUBBLE;
        // The user's bubble gets a fixed 0.13 highlight. The other side gets 0.42 in light themes
        // and 0.10 in dark ones.
        int highlight = mix(base, Color.WHITE, mine ? 0.13F : LIGHT ? 0.42F : 0.10F);
        int accent = mix(base, mine ? CYAN : ACCENT, LIGHT ? 0.09F : 0.07F);
        GradientDrawable glass = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {
                        withAlpha(highlight, LIGHT ? (mine ? 238 : 220) : (mine ? 224 : 205)),
                        withAlpha(base, LIGHT ? (mine ? 227 : 201)
                                : (mine ? 211 : 187)),
                        withAlpha(accent, LIGHT ? (mine ? 216 : 182)
                                : (mine ? 198 : 170))
                });
        glass.setCornerRadius(dp(context, 12));
        // The user's bubble is outlined in ACCENT whitened by 0.20, and the other side in BORDER.
        int stroke = mine ? mix(ACCENT, Color.WHITE, 0.20F) : BORDER;
        glass.setStroke(dp(context, 1), withAlpha(stroke, LIGHT ? 165 : 178));
        return glass;
    }

    /**
     * radius and strokeWidth are in pixels, not dp. No stroke is set when strokeWidth is zero or
     * less.
     */
    static GradientDrawable round(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    static GradientDrawable circlePlaceholder(Context context, String label, int color) {
        // Rounded square with a 6 dp radius and a one-pixel translucent white outline.
        return round(color, dp(context, 6), 1, Color.argb(130, 255, 255, 255));
    }

    /**
     * An empty state array matches every state, so the translucent white ripple color always
     * applies. The white mask only limits the ripple to the rounded shape.
     */
    static RippleDrawable ripple(Context context, int color, int radius) {
        GradientDrawable content = round(color, dp(context, radius), 0, 0);
        GradientDrawable mask = round(Color.WHITE, dp(context, radius), 0, 0);
        ColorStateList stateList = new ColorStateList(
                new int[][] {new int[0]}, new int[] {Color.argb(50, 255, 255, 255)});
        return new RippleDrawable(stateList, content, mask);
    }

    static RippleDrawable glassRipple(Context context, int fill, int radius) {
        // A fill equal to ACCENT, CYAN or USER_BUBBLE counts as primary, which in light themes
        // means a smaller white highlight and higher alpha. The test compares color values, so any
        // fill that happens to equal one of them counts too.
        boolean primary = fill == ACCENT || fill == CYAN || fill == USER_BUBBLE;
        int highlight = mix(fill, Color.WHITE,
                LIGHT ? (primary ? 0.17F : 0.34F) : 0.12F);
        // The bottom stop shifts toward PANEL, by 0.18 in dark themes and 0.05 in light ones.
        int shadow = mix(fill, PANEL, LIGHT ? 0.05F : 0.18F);
        GradientDrawable content = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        withAlpha(highlight, LIGHT ? (primary ? 238 : 210) : 224),
                        withAlpha(fill, LIGHT ? (primary ? 226 : 194) : 202),
                        withAlpha(shadow, LIGHT ? (primary ? 214 : 176) : 184)
                });
        content.setCornerRadius(dp(context, radius));
        content.setStroke(dp(context, 1),
                withAlpha(mix(fill, Color.WHITE, 0.44F), LIGHT ? 176 : 205));
        GradientDrawable mask = round(Color.WHITE, dp(context, radius), 0, 0);
        ColorStateList states = new ColorStateList(
                new int[][] {new int[0]},
                new int[] {withAlpha(ACCENT, LIGHT ? 48 : 82)});
        return new RippleDrawable(states, content, mask);
    }

    /**
     * Keeps the RGB channels and replaces alpha, clamped to 0..255.
     */
    private static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Linear blend with the ratio clamped to 0..1; the result is opaque because Color.rgb takes no
     * alpha. Example: mix(rgb(9,7,15), WHITE, 0.10) gives red 9*0.9+255*0.1=33.6, which rounds to
     * 34, and rgb(34,32,39) overall.
     */
    private static int mix(int first, int second, float ratio) {
        float keep = 1f - Math.max(0f, Math.min(1f, ratio));
        float blend = Math.max(0f, Math.min(1f, ratio));
        return Color.rgb(Math.round(Color.red(first) * keep + Color.red(second) * blend),
                Math.round(Color.green(first) * keep + Color.green(second) * blend),
                Math.round(Color.blue(first) * keep + Color.blue(second) * blend));
    }

    static void clickable(View view, Runnable action) {
        view.setClickable(true);
        view.setFocusable(true);
        // The listener ignores the clicked view and just runs action.
        view.setOnClickListener(ignored -> action.run());
    }

    /**
     * The title has weight 1, so it fills the row. The refresh button is added only when refresh
     * is non-null, at a fixed 68 by 40 dp on the right.
     */
    static LinearLayout header(Context context, String title, Runnable refresh) {
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(context, 16), dp(context, 16), dp(context, 12), dp(context, 10));
        TextView heading = text(context, title, 22, TEXT, true);
        header.addView(heading, new LinearLayout.LayoutParams(
                0, dp(context, 48), 1));
        if (refresh != null) {
            TextView refreshButton = button(context, "刷新", 62);
            styleSecondaryButton(context, refreshButton, 8);
            clickable(refreshButton, refresh);
            header.addView(refreshButton,
                    new LinearLayout.LayoutParams(dp(context, 68), dp(context, 40)));
        }
        return header;
    }

    /**
     * A fixed-size back button sits on the left with a spoken label, followed by a centered title
     * that takes the remaining width.
     */
    static LinearLayout detailHeader(Context context, String title, Runnable back) {
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(context, 8), dp(context, 10), dp(context, 10), dp(context, 8));
        TextView backButton = button(context, "‹", 44);
        backButton.setTextSize(28);
        backButton.setContentDescription("返回");
        styleSecondaryButton(context, backButton, 8);
        clickable(backButton, back);
        header.addView(backButton, new LinearLayout.LayoutParams(
                dp(context, 46), dp(context, 42)));
        TextView heading = text(context, title, 19, TEXT, true);
        heading.setGravity(Gravity.CENTER);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(context, 48), 1));
        return header;
    }

    static View loading(Context context, String message) {
        TextView view = text(context, message, 14, MUTED, false);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 20), dp(context, 40), dp(context, 20), dp(context, 40));
        return view;
    }

    /**
     * Rounds to whole pixels; at density 2.75, 42 dp becomes 115.5 and rounds to 116.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Font padding and letter spacing are turned off. Bold text uses the default bold face,
     * regular text in wechat- themes uses sans-serif-medium, and other themes keep the TextView
     * default face.
     */
    static TextView text(Context context, String value, int sp,
                         int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLetterSpacing(0);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        } else if (NativeTheme.selectedId(context).startsWith("wechat-")) {
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL), Typeface.NORMAL);
        }
        return view;
    }
}
