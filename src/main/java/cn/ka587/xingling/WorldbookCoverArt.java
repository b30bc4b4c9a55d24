/*
 * Validates and fills in the cover image URLs of world book JSON objects. path accepts a cover
 * only when it has an expected shape. For "personal-" ids that is an image asset under the book's
 * own id and version, or the inherited official cover; for other ids it is the official cover path
 * for that id and version. retainListed copies a listing's cover onto a personal book that lacks
 * one when it equals that inherited cover, which inherited derives from the contact's square
 * source.
 */
package cn.ka587.xingling;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class WorldbookCoverArt {
    private static final String API = "/api/story-worlds";
    /**
     * An id is a lowercase letter or digit followed by up to 63 lowercase letters, digits,
     * underscores or hyphens, so ids contain no slashes or dots when joined into paths.
     */
    private static final Pattern SLUG = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");
    /**
     * Image asset names must be exactly 32 lowercase hex characters.
     */
    private static final Pattern ASSET = Pattern.compile("[a-f0-9]{32}");

    private WorldbookCoverArt( ) {
    }

    // Returns the book's cover URL only if it points at an expected location, else "".
    static String path(JSONObject book) {
        if (book == null) {
            return "";
        }
        String slug = book.optString("id");
        String cover = book.optString("cover_url", "");
        int version = book.optInt("version");
        if (cover.isEmpty() || !SLUG.matcher(slug).matches() || version < 1) {
            return "";
        }
        if (slug.startsWith("personal-")) {
            String prefix = API + "/books/" + slug + '/'
                    + version + "/image/";
            // For example, id "personal-x" at version 2 accepts
            // "/api/story-worlds/books/personal-x/2/image/" followed by exactly 32 hex characters.
            if (cover.startsWith(prefix) && ASSET.matcher(cover.substring(prefix.length())).matches()) {
                return cover;
            }
            return cover.equals(inherited(book, slug, version)) ? cover : "";
        }
        return official(slug, version).equals(cover) ? cover : "";
    }

    // Copies the listed cover onto a personal copy that has none, if it is the inherited official cover.
    static void retainListed(JSONObject book, JSONObject listed) {
        // Only an empty cover is filled; an existing one is never overwritten.
        if (book == null || listed == null || !book.optString("cover_url", "").isEmpty()) {
            return;
        }
        String slug = book.optString("id");
        int version = book.optInt("version");
        if (!slug.startsWith("personal-") || !SLUG.matcher(slug).matches()
                || version < 1 || !slug.equals(listed.optString("id"))
                || version != listed.optInt("version")) {
            return;
        }
        String cover = inherited(book, slug, version);
        if (!cover.isEmpty() && cover.equals(listed.optString("cover_url"))) {
            try {
                book.put("cover_url", cover);
            } catch (JSONException ignored) { }
        }
    }

    // Official cover of the square book this personal copy was taken from, or "".
    private static String inherited(JSONObject book, String id, int version) {
        JSONObject contact = book.optJSONObject("contact");
        // Requires source "square" and source_author exactly 0, where a missing value reads as -1
        // and fails, plus a contact book_id and version that match the book itself.
        if (contact == null || !"square".equals(contact.optString("source"))
                || contact.optLong("source_author", -1) != 0
                || !id.equals(contact.optString("book_id"))
                || version != contact.optInt("version")) {
            return "";
        }
        String source = contact.optString("source_id");
        int sourceVersion = contact.optInt("source_version");
        // The source must be a non-personal slug with a positive version; for example, source
        // "src" version 4 gives "/api/story-worlds/cover/src/4".
        return sourceVersion > 0 && !source.startsWith("personal-")
                && SLUG.matcher(source).matches() ? official(source, sourceVersion) : "";
    }

    private static String official(String id, int version) {
        return API + "/cover/" + id + '/' + version;
    }
}
