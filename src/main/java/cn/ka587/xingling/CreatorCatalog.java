/*
 * Turns marketplace role JSON into card and detail objects for display. It picks image artwork and
 * drops video URLs, masks author names, cuts paid descriptions to a preview, and builds
 * marketplace routes and filters. legacy turns a list entry into a card, legacyDetail merges that
 * card with a detail response, and guardPreview re-limits a detail that is already built. The
 * helpers json, copy and arr back all of them, and the class holds no state.
 */
package cn.ka587.xingling;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CreatorCatalog {
    static final String MARKET = "/api/mobile/marketplace";
    static final String NO_NICKNAME = "该用户未填写昵称";
    static final String NO_BIO = "暂时没有想好写什么呢？";

    /**
     * Returns "" for a missing key or a JSON null, so callers can test isEmpty instead of seeing
     * the literal text "null".
     */
    static String value(JSONObject source, String key) {
        return source.isNull(key) ? "" : source.optString(key, "").trim();
    }

    static String authorDisplay(int authorId, String nickname) {
        // Author id 0 always gets the fixed official label, whatever the nickname. Any other id,
        // including the -1 default for a missing id, shows the nickname, or the placeholder when
        // the nickname is blank.
        return authorId == 0 ? "星灵AI官方" : nickname.isEmpty() ? NO_NICKNAME : nickname;
    }

    static String authorDisplay(JSONObject role) {
        return authorDisplay(role.optInt("author_id", -1),
                value(role, "author_display_name"));
    }

    static String profileDisplay(JSONObject profile) {
        String nickname = value(profile, "display_name");
        // Falls back to public_name when display_name is blank, before the official or placeholder
        // rule is applied.
        if (nickname.isEmpty()) nickname = value(profile, "public_name");
        return authorDisplay(profile.optInt("id", -1), nickname);
    }

    static String bio(String value) {
        String bio = value.trim();
        return bio.isEmpty() ? NO_BIO : bio;
    }

    static String artwork(JSONObject role) {
        String background = backgroundArtwork(role);
        return background.isEmpty() ? imageOnly(value(role, "cover")) : background;
    }

    /**
     * Tries sources in this order: the OfficialRoleCard poster, then the first non-video URL among
     * the four poster keys, then the portrait background, then the plain background. A video
     * background is kept only when it is a persona-square listing background route, and then it
     * gets poster=1. For example, "/persona-square/listings/7/background" becomes
     * ".../background?poster=1", "...?v=2" becomes "...?v=2&poster=1", and a URL that already has
     * poster=1 is returned unchanged.
     */
    private static String backgroundArtwork(JSONObject role) {
        String cardPortrait = OfficialRoleCard.poster(role);
        if (!cardPortrait.isEmpty()) return cardPortrait;
        String[] posterKeys = {"background_art", "background_portrait_poster_url",
                "background_poster_url", "poster_url"};
        for (String key : posterKeys) {
            String poster = imageOnly(value(role, key));
            if (!poster.isEmpty()) return poster;
        }
        String url = value(role, "background_portrait_url");
        boolean video = role.optBoolean("background_portrait_is_video");
        if (url.isEmpty()) {
            url = value(role, "background_url");
            video = role.optBoolean("background_is_video");
        }
        if (url.isEmpty()) return "";
        // background_is_video is checked again here, so a chosen portrait URL also counts as video
        // when only the plain background flag is set.
        if (video || role.optBoolean("background_is_video")) {
            if (url.matches("^/persona-square/listings/[0-9]+/background(?:[/?].*)?$")) {
                if (url.matches(".*[?&]poster=1(?:&.*)?$")) return url;
                return url + (url.contains("?") ? "&" : "?") + "poster=1";
            }
            return "";
        }
        return imageOnly(url);
    }

    /**
     * ok defaults to true, so a successful response without that field counts as good.
     */
    static boolean good(NativeApiClient.Response response) {
        return !response.authenticationRequired
                && response.isSuccessful() && response.data.optBoolean("ok", true);
    }

    /**
     * Treats the route as missing on the server for any 405 or 501. A 404 counts only when the
     * error is blank or a generic not-found text, or the code is route_not_found. A 404 with any
     * other error is treated as a real missing item.
     */
    static boolean unsupported(NativeApiClient.Response response) {
        if (response.authenticationRequired) return false;
        if (response.status == 405 || response.status == 501) return true;
        String error = response.data.optString("error").trim().toLowerCase(Locale.ROOT);
        return response.status == 404 && (error.isEmpty() || error.equals("not found")
                || error.equals("404 not found") || error.equals("route not found")
                || "route_not_found".equals(response.data.optString("code")));
    }

    static String listing(int id) {
        return MARKET + "/listings/" + id;
    }

    private static String imageOnly(String value) {
        // The query and fragment are cut off only for the extension test, so "clip.mp4?x=1" is
        // still rejected. A kept value is returned with its query intact.
        String clean = value.split("[?#]", 2)[0]
                .toLowerCase(Locale.ROOT);
        if (clean.startsWith("data:video/")
                || clean.endsWith(".mp4")
                || clean.endsWith(".webm")
                || clean.endsWith(".mov")
                || clean.endsWith(".m3u8")
                || clean.endsWith(".m4v")) return "";
        return value;
    }

    /**
     * Any gender other than female or male leaves out the gender parameter. The page size is fixed
     * at 24.
     */
    static String option(int page, String gender) {
        String route = MARKET + "?tab=square&view=cards&sort=newest"
                + "&page_size=24&page=" + page;
        return !gender.equals("female") && !gender.equals("male") ? route
                : route + "&gender=" + gender;
    }

    /**
     * The official label passes through only when the id is not positive. A value with exactly
     * three asterisks and no others is treated as already masked and returned as is, so masking
     * twice changes nothing. Otherwise the count is in code points, so emoji are never split. With
     * n code points, the first (n-2)/2 are kept, the next three become "***", and the rest are
     * kept. For example, "abcdefgh" (n=8) becomes "abc***gh", "abcd" becomes "a***", and three or
     * fewer code points become "***".
     */
    static String masked(int authorId, String value) {
        if (authorId <= 0 && "星灵AI官方".equals(value)) return value;
        String clean = value.trim();
        if (clean.matches("[^*]*\\*\\*\\*[^*]*")) return clean;
        int length = clean.codePointCount(0, clean.length());
        if (length <= 3) return "***";
        int visible = length - 2;
        int head = visible / 2;
        int split = clean.offsetByCodePoints(0, head);
        int tailStart = clean.offsetByCodePoints(0, head + 3);
        return clean.substring(0, split) + "***"
                + clean.substring(tailStart);
    }

    /**
     * Returns null for a missing or non-positive id, so callers can skip the entry. name falls
     * back to role_name and then a default. likes falls back to like_count. gender becomes the
     * category that matchesFilters reads. OfficialRoleCard fields are transferred only for
     * built-in roles.
     */
    static JSONObject legacy(JSONObject source) {
        int id = source.optInt("id");
        if (id <= 0) return null;
        int authorId = source.optInt("author_id", -1);
        String avatar = source.optString("avatar_url");
        String cover = artwork(source);
        JSONObject role = json(
                "id", id,
                "name", source.optString("name", source.optString("role_name", "角色")),
                "author_id", authorId,
                "author_name", masked(authorId, source.optString("author_name")),
                "author_display_name", value(source, "author_display_name"),
                "author_avatar", value(source, "author_avatar"),
                "cover", cover,
                "avatar_url", avatar,
                "category", source.optString("gender"),
                "tags", arr(source, "tags"),
                "likes", source.optInt("likes", source.optInt("like_count")),
                "sale_type", source.optString("sale_type", "free"),
                "price", source.optInt("price_tokens"),
                "purchased", source.optBoolean("purchased"),
                "installed_before", source.optBoolean("installed_before"),
                "legacy", true);
        if (OfficialRoleCard.builtIn(source)) {
            OfficialRoleCard.transfer(source, role);
        }
        return role;
    }

    /**
     * Acts only on paid roles that are locked. When locked is absent it defaults to the opposite
     * of purchased. The description is replaced by its limited prefix and preview_percent is
     * clamped to 1..30. The description is changed in place and the same object is returned.
     */
    static JSONObject guardPreview(JSONObject detail) {
        if (!"paid".equals(detail.optString("sale_type"))
                || !detail.optBoolean("locked", !detail.optBoolean("purchased"))) return detail;
        int percent = detail.optInt("preview_percent", 30);
        String visibleDescription = limitedPrefix(detail.optString("description"), percent);
        copy(json("locked", true,
                "description", visibleDescription,
                "preview_percent", Math.max(1, Math.min(30, percent)),
                "share_excerpt", excerpt(visibleDescription)), detail);
        return detail;
    }

    /**
     * A percent of 30 or less returns the text whole, which also keeps a zero percent from
     * reaching the division. Above 30, a trailing "..." is dropped and 30/percent of the code
     * points are kept. For example, 100 code points at 60 percent keep 50.
     */
    private static String limitedPrefix(String value, int percent) {
        if (percent <= 30) return value;
        String visibleValue = value;
        if (visibleValue.endsWith("...")) {
            visibleValue = visibleValue.substring(0, visibleValue.length() - 3);
        }
        int allowed = visibleValue.codePointCount(0, visibleValue.length()) * 30 / percent;
        int split = visibleValue.offsetByCodePoints(0, allowed);
        return visibleValue.substring(0, split);
    }

    /**
     * Keeps at most the first 125 code points, so shorter text comes back whole.
     */
    private static String excerpt(String value) {
        int limit = Math.min(125, value.codePointCount(0, value.length()));
        return value.substring(0, value.offsetByCodePoints(0, limit));
    }

    /**
     * The card is copied first so that detail fields overwrite it, and each detail field falls
     * back to the card value. OfficialRoleCard.transfer runs here even for roles that are not
     * built in, unlike in legacy.
     */
    static JSONObject legacyDetail(JSONObject card, JSONObject detail) {
        JSONObject merged = json();
        if (card != null) copy(card, merged);
        int authorId = detail.optInt("author_id", merged.optInt("author_id", -1));
        String saleType = detail.optString("sale_type", merged.optString("sale_type"));
        boolean paid = "paid".equals(saleType);
        boolean purchased = detail.optBoolean("purchased", merged.optBoolean("purchased"));
        // Locked when the role is paid and not bought, or whenever the server marks it locked,
        // even for a free role.
        boolean locked = (paid && !purchased) || detail.optBoolean("locked");
        String description = detail.optString("character_prompt");
        int previewPercent = detail.optInt("preview_percent", 30);
        String avatar = detail.optString("avatar_url", merged.optString("avatar_url"));
        String cover = backgroundArtwork(detail);
        if (cover.isEmpty()) cover = artwork(merged);
        if (cover.isEmpty()) cover = imageOnly(value(detail, "cover"));
        copy(json(
                "name", detail.optString("role_name", merged.optString("name", "角色")),
                "author_id", authorId,
                "author_name", masked(authorId, detail.optString("author_name", merged.optString("author_name"))),
                "locked", locked,
                "preview_percent", Math.max(1, Math.min(30, previewPercent)),
                "description", locked ? limitedPrefix(description, previewPercent) : description,
                "share_excerpt", paid && !locked
                        ? "" : excerpt(locked ? limitedPrefix(description, previewPercent) : description),
                "cover", cover,
                "avatar_url", avatar,
                "sale_type", paid ? "paid" : "free",
                "can_install", detail.optBoolean("can_install", true),
                "tags", detail.optJSONArray("tags") != null
                        ? arr(detail, "tags") : arr(merged, "tags"),
                "purchased", purchased,
                "price", detail.optInt("price_tokens", merged.optInt("price")),
                "installed_before", detail.optBoolean(
                        "installed_before", merged.optBoolean("installed_before")),
                "legacy", true), merged);
        OfficialRoleCard.transfer(detail, merged);
        return merged;
    }

    /**
     * The category "other" matches any category except female and male, including an empty one. An
     * empty filter category matches everything. Tags match when any trimmed tag is exactly in the
     * set.
     */
    static boolean matchesFilters(
            JSONObject role, String category, Set<String> tagFilter) {
        String roleCategory = role.optString("category");
        if (category.equals("other")) {
            if (roleCategory.equals("female") || roleCategory.equals("male")) return false;
        } else if (!category.isEmpty() && !category.equals(roleCategory)) return false;
        if (tagFilter.isEmpty()) return true;
        JSONArray tags = arr(role, "tags");
        for (int j = 0; j < tags.length(); j++) {
            String tag = tags.optString(j).trim();
            if (tagFilter.contains(tag)) return true;
        }
        return false;
    }

    /**
     * An empty query never matches here. matchesQuery checks for an empty query first and treats
     * it as matching everything.
     */
    static boolean nameMatches(String value, String query) {
        return !query.isEmpty()
                && value.toLowerCase(Locale.ROOT)
                .contains(query.toLowerCase(Locale.ROOT));
    }

    static boolean matchesQuery(JSONObject role, String query) {
        if (query.isEmpty()) return true;
        if (nameMatches(role.optString("name"), query)
                || nameMatches(role.optString("author_name"), query)) return true;
        JSONArray tags = arr(role, "tags");
        for (int j = 0; j < tags.length(); j++) {
            if (nameMatches(tags.optString(j), query)) return true;
        }
        return false;
    }

    /**
     * Never returns null, so loops can call length() on the result without checking.
     */
    static JSONArray arr(JSONObject source, String key) {
        org.json.JSONArray value = source == null ? null : source.optJSONArray(key);
        return value == null ? new org.json.JSONArray() : value;
    }

    /**
     * Takes alternating String keys and values, so the array length must be even. A JSONException
     * from put is rethrown as an unchecked IllegalArgumentException.
     */
    static JSONObject json(Object... keyValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                object.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    /**
     * Shallow copy that overwrites existing keys in the target. A key whose put fails is skipped
     * silently, and the other keys are still copied.
     */
    static void copy(JSONObject source, JSONObject target) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }

    private CreatorCatalog() {
    }
}
