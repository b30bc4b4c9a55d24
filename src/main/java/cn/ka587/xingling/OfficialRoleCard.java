package cn.ka587.xingling;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules for official built-in role cards: they are never installable, may always be shared
 * through the legacy path, and may expose a poster URL.
 */
final class OfficialRoleCard {
    static boolean builtIn(JSONObject card) {
        return card != null && card.optBoolean("official_builtin", false);
    }

    static boolean canInstall(JSONObject card, boolean defaultValue) {
        return !builtIn(card) && card.optBoolean("can_install", defaultValue);
    }

    /** Whether the legacy single-role share may be offered. */
    static boolean canShareLegacy(JSONObject card) {
        // Built-in cards qualify even though canInstall is always false for them.
        return builtIn(card) || card.optBoolean("can_install", false);
    }

    static void transfer(JSONObject source, JSONObject target) {
        // The built-in mark is sticky: if either side has it, target becomes built-in and
        // non-installable.
        if (builtIn(source) || builtIn(target)) {
            try {
                target.put("official_builtin", true).put("can_install", false);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Returns the first https or listing-path poster of a built-in card that is not a video. */
    static String poster(JSONObject card) {
        if (!builtIn(card)) return "";
        String[] names = {"background_portrait_poster_url", "background_poster_url",
                "background_art", "background_landscape_poster_url"};
        for (String name : names) {
            // Fields are tried in the listed order, and explicit JSON null is skipped.
            if (!card.isNull(name)) {
                String candidate = card.optString(name).trim();
                String pathOnly = candidate.split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
                if (pathOnly.isEmpty()) continue;
                if (!(pathOnly.startsWith("https://")
                        || pathOnly.startsWith("/persona-square/listings/"))
                        || pathOnly.matches(".*\\.(mp4|m4v|webm|mov|m3u8)$")) continue;
                return candidate;
            }
        }
        return "";
    }
}
