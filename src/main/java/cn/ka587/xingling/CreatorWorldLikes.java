/*
 * Adds a like toggle for a published world card to an author-studio page. carry() must run first:
 * it copies the response's CSRF token and the current import session into the card under private
 * keys. attach() shows the button only when those stored values are present and the session still
 * matches. Each tap posts the opposite of the card's liked flag to the publication's like
 * endpoint. The reply updates the card, and paint() redraws the label from it.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

final class CreatorWorldLikes {
    private static final String SCOPE = "__world_like_session";
    private static final String TOKEN = "__world_like_csrf";

    static void carry(NativeAuthorStudio owner, JSONObject target,
            NativeApiClient.Response response) {
        // Only cards that already carry a liked flag and a non-negative count get a token, so
        // cards with no like data never become clickable.
        if (!target.has("liked") || target.optLong("likes", -1) < 0) return;
        String token = response.data.optString("csrf_token");
        if (!token.isEmpty()) NativeAuthorStudio.with(target, TOKEN, token, SCOPE,
                owner.api.personaImportSession());
    }

    static void attach(NativeAuthorStudio owner, JSONObject card, boolean loading) {
        long initial = card.optLong("likes", -1);
        long viewer = card.optLong("viewer_account_id");
        int authorId = card.optInt("author_id");
        int version = card.optInt("version");
        String id = card.optString("id");
        String token = card.optString(TOKEN);
        String session = card.optString(SCOPE);
        // The button is skipped while loading, on the viewer's own work, for anonymous viewers and
        // for incomplete cards. It is also skipped when the token was captured under a different
        // session than the current one.
        if (loading || authorId <= 0 || authorId == viewer || viewer <= 0 || id.isEmpty()
                || version <= 0 || initial < 0 || token.isEmpty() || !card.has("liked")
                || !session.equals(owner.api.personaImportSession())) return;
        // For example, authorId 7, id "a b" and version 3 give worldPublications(7) +
        // "/a%20b/3/like".
        String endpoint = NativeAuthorStudio.worldPublications(authorId) + "/"
                + Uri.encode(id) + "/" + version + "/like";
        // The button is built with a no-op action; the real handler is installed through
        // CreatorGlass.touch below.
        Button like = owner.button("点赞", false, () -> {});
        like.setMinimumHeight(owner.d(48));
        TextView error = owner.text("", 13, false);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        paint(like, card);
        CreatorGlass.touch(like, false, () -> {
            if (!like.isEnabled() || !owner.page.front()
                    || !session.equals(owner.api.personaImportSession())) return;
            // Disabling the button until the reply arrives stops repeated taps from sending
            // overlapping requests.
            like.setEnabled(false);
            error.setVisibility(View.GONE);
            owner.api.post(endpoint, NativeAuthorStudio.fields("liked",
                            !card.optBoolean("liked"), "account_id", viewer),
                    token, response -> {
                        // Drops replies that arrive after the page is gone or the session has
                        // changed, leaving the button disabled.
                        if (!owner.page.alive() || !session.equals(owner.api.personaImportSession()))
                            return;
                        like.setEnabled(true);
                        if (!NativeAuthorStudio.ok(response)) {
                            error.setText(NativeAuthorStudio.error(response));
                            error.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Uses the server's values, falling back to the count read when the button
                        // was built if the reply has no count.
                        NativeAuthorStudio.with(card, "liked",
                                response.data.optBoolean("liked"), "likes",
                                response.data.optLong("likes", initial));
                        paint(like, card);
                    });
        });
        owner.add(owner.page.body, like, 8);
        owner.add(owner.page.body, error, 4);
    }

    private static void paint(Button like, JSONObject card) {
        boolean active = card.optBoolean("liked");
        like.setSelected(active);
        // The label reads 取消点赞 ("unlike") when liked and 点赞 ("like") otherwise, followed by the
        // compact count. A missing count shows as 0.
        like.setText((active ? "取消点赞" : "点赞") + " · "
                + NativeProfileView.compactCount(card.optLong("likes")));
    }

    private CreatorWorldLikes() {}
}
