/*
 * Parses one page of a user list from a JSON body into at most SIZE rows and a cursor for the next
 * page, and tells whether a user and the viewer follow each other. read keeps rows whose ids
 * strictly fall and stay below the requested cursor, then accepts a next cursor only when it
 * continues that order.
 */
package cn.ka587.xingling;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelationshipSlice {
    static final int SIZE = 10;

    final List<JSONObject> rows;
    final long next;

    static RelationshipSlice read(JSONObject body, long before) {
        final JSONArray values = body == null ? null : body.optJSONArray("items");
        if (values == null) return null;
        final List<JSONObject> rows = new ArrayList<>(SIZE);
        long oldest = 0;
        for (int i = 0; i < Math.min(SIZE, values.length()); ++i) {
            final JSONObject user = values.optJSONObject(i);
            final int identifier = user == null ? 0 : user.optInt("id");
            // Keep only strictly descending ids below the cursor.
            if (identifier <= 0 || before > 0 && identifier >= before
                    || oldest > 0 && identifier >= oldest) continue;
            rows.add(user);
            oldest = identifier;
        }
        // Over SIZE items makes the last kept id the cursor; otherwise the body's "next" must fit
        // the kept range: before 50 and kept ids 48, 47, 30 give next 30 for "next" 30 but 0 for
        // "next" 40.
        final long declared = values.length() > SIZE ? oldest : body.optLong("next");
        final long next = oldest != 0 && declared >= 1 && declared <= oldest
                && (before <= 0 || declared < before) ? declared : 0;
        return new RelationshipSlice(rows, next);
    }

    /**
     * An explicit "mutual" flag wins; without it both follow flags must be true.
     */
    static boolean mutual(JSONObject user) {
        return user.optBoolean("mutual", user.optBoolean("followed")
                && user.optBoolean("follows_you"));
    }

    private RelationshipSlice(List<JSONObject> rows, long next) {
        this.rows = rows;
        this.next = next;
    }
}
