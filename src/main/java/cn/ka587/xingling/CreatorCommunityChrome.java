/*
 * Author-name helpers and dialog styling for the creator community screens. Card author text goes
 * through CreatorCardDemand.authorName, and share text uses a masked share name. Gift confirmation
 * takes two steps: giftBuilder gives a builder with a light or dark alert theme, and after the
 * caller configures it, showGiftConfirmation shows it and then restyles the window, message and
 * buttons.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

final class CreatorCommunityChrome {
    private CreatorCommunityChrome() {
    }

    static String cardAuthor(JSONObject role) {
        return cardAuthor(role.optInt("author_id", -1),
                CreatorCatalog.value(role, "author_display_name"));
    }

    /**
     * The profile id stands in as the author id, and the name passed on has already gone through
     * the official label and placeholder rules in profileDisplay.
     */
    static String cardProfileAuthor(JSONObject profile) {
        return cardAuthor(profile.optInt("id", -1),
                CreatorCatalog.profileDisplay(profile));
    }

    static String cardAuthor(int authorId, String nickname) {
        return CreatorCardDemand.authorName(authorId, nickname);
    }

    /**
     * Id 0 gets the official label. Every other id gets a masked author_share_name, so a blank
     * share name becomes "***".
     */
    static String shareAuthor(JSONObject detail) {
        int authorId = detail.optInt("author_id", -1);
        String nickname = CreatorCatalog.value(detail, "author_share_name");
        return authorId == 0
                ? CreatorCatalog.authorDisplay(0, "") : CreatorCatalog.masked(authorId, nickname);
    }

    static void detailActionPadding(View actions) {
        Context context = actions.getContext();
        actions.setPaddingRelative(0, CreatorGlass.dp(context, 10f),
                CreatorGlass.dp(context, 12f), CreatorGlass.dp(context, 10f));
    }

    static AlertDialog.Builder giftBuilder(
            Context context, CreatorTheme theme) {
        int style = theme.light
                ? android.R.style.Theme_Material_Light_Dialog_Alert
                : android.R.style.Theme_Material_Dialog_Alert;
        return new AlertDialog.Builder(context, style);
    }

    static void showGiftConfirmation(
            AlertDialog.Builder builder, CreatorTheme theme) {
        // The dialog must be shown before it is styled, because AlertDialog creates its buttons
        // and message view only once it is shown.
        AlertDialog dialog = builder.show();
        Context context = dialog.getContext();
        Window window = dialog.getWindow();
        if (window != null) {
            // Wraps the theme panel drawable in a 12dp inset so the dialog stands off the screen
            // edges. The dim amount is lighter for the light theme.
            window.setBackgroundDrawable(new InsetDrawable(
                    theme.panel(context, 24), CreatorGlass.dp(context, 12f)));
            window.setDimAmount(theme.light ? 0.44f : 0.56f);
        }

        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(theme.ink);

        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        for (Button button : new Button[] {submit, cancel}) {
            if (button == null) continue;
            button.setAllCaps(false);
            button.setMinHeight(CreatorGlass.dp(context, 48f));
            // Clears the default tint so the background set by refreshButton shows. The true flag
            // goes only to the positive button.
            button.setBackgroundTintList(null);
            RoleCardUi.refreshButton(button, theme, button == submit, false);
        }
    }
}
