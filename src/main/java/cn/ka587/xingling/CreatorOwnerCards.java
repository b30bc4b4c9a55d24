package cn.ka587.xingling;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The owner's own role cards: management rows and the home portfolio grid. */
final class CreatorOwnerCards {
    private static final String TILE = "creator_owner_card";
    private static final String COVER = "creator_owner_cover";

    private CreatorOwnerCards() {}

    /** One management row per card, with its review state and a way into the card. */
    static void append(NativeAuthorStudio studio, LinearLayout parent, JSONArray items) {
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) studio.work(parent, item);
        }
    }

    /**
     * Published cards two to a row. A tap opens the card (read only when management is not
     * available), flying the cover into the card page.
     */
    static void portfolio(NativeAuthorStudio ui, LinearLayout list, JSONArray items, boolean manageable) {
        LinearLayout row = null;
        int column = 0;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            if (column == 0) {
                row = new LinearLayout(ui.context);
                row.setBaselineAligned(false);
                ui.add(list, row, 8);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (column == 1) params.setMarginStart(ui.d(8));
            row.addView(tile(ui, item, manageable), params);
            column = 1 - column;
        }
        // An odd last card keeps its half width.
        if (column == 1) row.addView(new View(ui.context), new LinearLayout.LayoutParams(0, 1, 1));
    }

    private static View tile(NativeAuthorStudio ui, JSONObject item, boolean manageable) {
        String title = item.optString("role_name", "角色卡");
        LinearLayout card = DirectoryUi.column(ui.context);
        card.setTag(TILE);
        card.setBackground(ui.theme.panel(ui.context, 18));
        card.setClipToOutline(true);
        View cover = CreatorCardFog.profileCover(ui, item);
        cover.setTag(COVER);
        card.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout body = DirectoryUi.column(ui.context);
        body.setPaddingRelative(ui.d(10), ui.d(7), ui.d(10), ui.d(9));
        body.setBackgroundColor(ui.theme.glass);
        ui.add(card, body, 0);
        TextView name = CreatorPortfolioChrome.type(ui.context, title, 15,
                CreatorPortfolioChrome.primary(ui.theme), true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(body, name, 0);
        String price = item.optLong("price_tokens") == 0
                ? "免费" : NativeCreatorWallet.coins(item.optLong("price_tokens"));
        CreatorPortfolioChrome.note(ui, body, price, 4);
        body.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        RoleCardEffects.install(card, 18, false);
        card.setContentDescription(title + "，" + price + "，查看角色卡");
        JSONObject source = NativeAuthorStudio.with(item, "name", title, "portfolio_read_only", !manageable);
        CreatorGlass.touch(card, false, CreatorSharedCover.from(ui, card, source, () -> ui.openCard(source)));
        card.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                    android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return card;
    }

    /** The cover inside a card tile (the tile itself when it has none). */
    static View coverTarget(View anchor) {
        if (anchor == null) return null;
        View cover = anchor.findViewWithTag(COVER);
        return cover == null ? anchor : cover;
    }

    /** The tile that holds anchor, for focus after returning from the card. */
    static View focusTarget(View anchor) {
        for (View view = anchor; view != null; ) {
            if (TILE.equals(view.getTag())) return view;
            view = view.getParent() instanceof ViewGroup ? (View) view.getParent() : null;
        }
        return anchor;
    }
}
