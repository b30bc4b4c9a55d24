/*
 * Holds a fixed table of named color palettes and works out which one the app should use,
 * combining a theme id with an optional custom background color kept in the private preferences
 * file xingling_native_ui. Every id passes through normalize, so null, blank or unknown ids fall
 * back to DEFAULT_ID, and byId then finds the matching preset. current puts a stored custom
 * background on top of the selected preset through Palette.withBackground. save clears that custom
 * background whenever a theme is picked. The custom_background key is the same one
 * NativeThemeColorDialog writes.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Color;

final class NativeTheme {
    /**
     * Must equal the id of one of PRESETS, because normalize falls back to it and byId expects the
     * normalized value to match a preset.
     */
    static final String DEFAULT_ID = "cyber-pink";

    private static final String PREFS = "xingling_native_ui";
    private static final String KEY_THEME = "theme_id";
    /**
     * Colors follow constructor order: background, panel, panelStrong, text, muted, accent,
     * secondary, border, control, userBubble, userBubbleText, assistantBubble,
     * assistantBubbleText. Ids must stay lowercase and untrimmed-free, since normalize compares
     * them against a trimmed, lowercased input.
     */
    private static final Palette[] PRESETS = {
            new Palette("light", "白天", "治愈系高对比液体玻璃", true,
                    Color.rgb(237, 244, 249), Color.rgb(244, 251, 253),
                    Color.rgb(226, 241, 247), Color.rgb(21, 36, 58),
                    Color.rgb(85, 105, 124), Color.rgb(31, 111, 214),
                    Color.rgb(13, 155, 151), Color.rgb(156, 186, 201),
                    Color.rgb(220, 236, 244), Color.rgb(36, 116, 216),
                    Color.WHITE, Color.rgb(248, 252, 255), Color.rgb(24, 43, 63)),
            new Palette("cyber-pink", "赛博粉", "霓虹粉玻璃", false,
                    Color.rgb(9, 7, 15), Color.rgb(29, 17, 35),
                    Color.rgb(42, 22, 48), Color.rgb(252, 246, 251),
                    Color.rgb(188, 176, 194), Color.rgb(242, 76, 166),
                    Color.rgb(79, 194, 198), Color.rgb(112, 65, 121),
                    Color.rgb(44, 28, 50), Color.rgb(226, 60, 154),
                    Color.WHITE, Color.rgb(40, 27, 46), Color.rgb(252, 246, 251)),
            new Palette("cyber-blue", "赛博蓝", "清晰电光蓝", false,
                    Color.rgb(5, 16, 26), Color.rgb(11, 35, 50),
                    Color.rgb(14, 47, 66), Color.rgb(240, 250, 255),
                    Color.rgb(163, 193, 207), Color.rgb(54, 216, 255),
                    Color.rgb(67, 136, 255), Color.rgb(44, 102, 126),
                    Color.rgb(17, 48, 65), Color.rgb(27, 139, 205),
                    Color.WHITE, Color.rgb(13, 43, 58), Color.rgb(240, 250, 255)),
            new Palette("aurora", "极光", "青绿极光", false,
                    Color.rgb(5, 22, 25), Color.rgb(10, 48, 47),
                    Color.rgb(12, 61, 58), Color.rgb(238, 255, 251),
                    Color.rgb(167, 205, 197), Color.rgb(70, 226, 189),
                    Color.rgb(56, 189, 248), Color.rgb(44, 111, 103),
                    Color.rgb(15, 58, 57), Color.rgb(20, 151, 129),
                    Color.WHITE, Color.rgb(12, 51, 50), Color.rgb(238, 255, 251)),
            new Palette("night", "夜色", "克制的深夜玻璃", false,
                    Color.rgb(6, 10, 22), Color.rgb(18, 28, 49),
                    Color.rgb(25, 38, 64), Color.rgb(244, 248, 255),
                    Color.rgb(172, 185, 207), Color.rgb(111, 157, 255),
                    Color.rgb(91, 218, 204), Color.rgb(60, 79, 111),
                    Color.rgb(27, 40, 65), Color.rgb(75, 113, 214),
                    Color.WHITE, Color.rgb(22, 34, 57), Color.rgb(244, 248, 255)),
            new Palette("galaxy", "银河", "蓝紫星云", false,
                    Color.rgb(14, 9, 37), Color.rgb(39, 27, 74),
                    Color.rgb(52, 36, 96), Color.rgb(250, 247, 255),
                    Color.rgb(194, 181, 218), Color.rgb(179, 137, 255),
                    Color.rgb(57, 198, 235), Color.rgb(92, 68, 137),
                    Color.rgb(47, 33, 85), Color.rgb(122, 83, 211),
                    Color.WHITE, Color.rgb(43, 29, 78), Color.rgb(250, 247, 255)),
            new Palette("wechat-light", "仿微信白天", "微信米白背景", true,
                    0xFFEDEDED, 0xFFFFFFFF, 0xFFEDEDED, 0xFF191919,
                    0xFF7A7A7A, 0xFF07C160, 0xFF10AEFF, 0xFFDDDDDD,
                    0xFFF0F0F0, 0xFF95EC69, 0xFF1A1A1A, 0xFFFFFFFF, 0xFF191919),
            new Palette("wechat-dark", "仿微信夜间", "微信聊天深色背景", false,
                    0xFF111111, 0xFF191919, 0xFF2B2B2B, 0xFFF5F5F5,
                    0xFFA5A5A5, 0xFF07C160, 0xFF10AEFF, 0xFF3A3A3A,
                    0xFF2A2A2A, 0xFF3EB575, 0xFF191919, 0xFF2C2C2C, 0xFFF5F5F5)
    };

    private NativeTheme() {
    }

    /**
     * Returns a copy so callers cannot reorder or replace entries of PRESETS; the Palette objects
     * are shared, and all their fields are final.
     */
    static Palette[] presets() {
        return PRESETS.clone();
    }

    /**
     * Whatever NativeThemeContent.selectedTheme returns is normalized, so the result is always a
     * preset id.
     */
    static String selectedId(Context context) {
        return normalize(NativeThemeContent.selectedTheme(context));
    }

    /**
     * normalize only returns ids present in PRESETS, so the loop finds a match for any input, e.g.
     * " Aurora " becomes "aurora" and yields that palette.
     */
    static Palette byId(String id) {
        String normalized = normalize(id);
        for (Palette preset : PRESETS) {
            if (preset.id.equals(normalized)) return preset;
        }
        return PRESETS[1];
    }

    /**
     * Trims and lowercases before comparing, so "Night" and "night " both resolve to "night";
     * null, empty and unknown ids all become DEFAULT_ID.
     */
    private static String normalize(String id) {
        String value = id == null ? "" : id.trim().toLowerCase();
        for (Palette preset : PRESETS) {
            if (preset.id.equals(value)) return value;
        }
        return DEFAULT_ID;
    }

    /**
     * Returns the stored custom_background string as an ARGB int, or 0 when nothing is stored or
     * Color.parseColor rejects it. current treats 0 as "no override", so a stored value that
     * parses to 0 (fully transparent black) counts as none.
     */
    static int backgroundOverride(Context context) {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("custom_background", "").trim();
        if (raw.isEmpty()) return 0;
        try {
            return Color.parseColor(raw);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    static Palette current(Context context) {
        Palette base = byId(selectedId(context));
        int override = backgroundOverride(context);
        return override == 0 ? base : base.withBackground(override);
    }

    /**
     * Removing custom_background in the same edit means choosing any theme drops a previously
     * saved custom color.
     */
    static void save(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_THEME, normalize(id))
                .remove("custom_background")
                .apply();
    }

    /**
     * Stores the trimmed string only after Color.parseColor accepts the input; null or rejected
     * input returns false and leaves preferences untouched.
     */
    static boolean saveCustomBackground(Context context, String color) {
        if (color == null) return false;
        try {
            Color.parseColor(color);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("custom_background", color.trim())
                    .apply();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Immutable color set for one theme, with its id, display label, description and a light flag
     * marking palettes meant for a light background.
     */
    static final class Palette {
        final String id;
        final String label;
        final String description;
        final boolean light;
        final int background;
        final int panel;
        final int panelStrong;
        final int text;
        final int muted;
        final int accent;
        final int secondary;
        final int border;
        final int control;
        final int userBubble;
        final int userBubbleText;
        final int assistantBubble;
        final int assistantBubbleText;

        Palette(String id, String label, String description, boolean light,
                int background, int panel, int panelStrong, int text, int muted,
                int accent, int secondary, int border, int control,
                int userBubble, int userBubbleText, int assistantBubble,
                int assistantBubbleText) {
            this.id = id;
            this.label = label;
            this.description = description;
            this.light = light;
            this.background = background;
            this.panel = panel;
            this.panelStrong = panelStrong;
            this.text = text;
            this.muted = muted;
            this.accent = accent;
            this.secondary = secondary;
            this.border = border;
            this.control = control;
            this.userBubble = userBubble;
            this.userBubbleText = userBubbleText;
            this.assistantBubble = assistantBubble;
            this.assistantBubbleText = assistantBubbleText;
        }

        /**
         * Keeps id, texts, accent, secondary and user bubble colors, and swaps in a fixed dark or
         * light set for the rest. The weights add up to 1000, so 186000 equals a luma of 186 on
         * the 0–255 scale: white gives 255000 (bright) and pure red gives 255*299 = 76245 (dark).
         */
        public Palette withBackground(int background) {
            // 按感知亮度决定使用浅色或深色面板
            boolean bright = (Color.red(background) * 299
                    + Color.green(background) * 587
                    + Color.blue(background) * 114) >= 186000;
            // Dark backgrounds get dark grey panels, near-white text and light set to false.
            if (!bright) {
                return new Palette(id, label, description, false, background,
                        0xFF262626, 0xFF2B2B2B, 0xFFF5F5F5, 0xFFB8B8B8,
                        accent, secondary, 0x33FFFFFF, 0xFF2B2B2B,
                        userBubble, userBubbleText, 0xFF2B2B2B, 0xFFF5F5F5);
            }
            // Bright backgrounds get white panels, dark text and light set to true.
            return new Palette(id, label, description, true, background,
                    0xF2FFFFFF, 0xFFFFFFFF, 0xFF191919, 0xFF666666,
                    accent, secondary, 0x1F000000, 0xFFF5F5F5,
                    userBubble, userBubbleText, 0xFFFFFFFF, 0xFF191919);
        }

    }
}
