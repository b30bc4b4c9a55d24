/*
 * Works out which avatar address to load for a community author and builds the row that shows that
 * avatar next to the author's name. prefer() keeps a requested address only when it is one of two
 * paths under this author's own API entry, optionally with a query, and otherwise substitutes the
 * published-avatar path. append() lays out the row and hands the chosen address, plus the
 * published-avatar path as a fallback, to CreatorCardDemand.author.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/** 社区作者头像地址的解析与作者行的布局。 */
final class CreatorPublicAuthorArt {
    /**
     * Prefix that both accepted avatar paths and the fallback are built on.
     */
    private static final String AUTHORS = "/api/mobile/community/authors/";

    /** 只保留该作者自己的头像地址，否则改用公开头像地址；作者无效时为空。 */
    static String prefer(int authorId, String requested) {
        // A missing or non-positive author id yields an empty string, so there is no address at
        // all.
        if (authorId <= 0) return "";
        String canonical = AUTHORS + authorId, avatar = "avatar", stable = "published-avatar";
        // Backslashes and '#' are rejected outright, and only "<authors>/<id>/avatar" or
        // "<authors>/<id>/published-avatar", bare or followed by "?", pass; e.g. for id 7,
        // ".../authors/7/avatar?v=3" is kept while ".../authors/8/avatar" or null becomes
        // ".../authors/7/published-avatar".
        if (requested == null || requested.contains("\\") || requested.contains("#")
                || !(requested.equals(canonical + "/" + avatar)
                || requested.startsWith(canonical + "/" + avatar + "?")
                || requested.equals(canonical + "/" + stable)
                || requested.startsWith(canonical + "/" + stable + "?")))
            return canonical + "/" + stable;
        return requested;
    }

    /** 在卡片下追加一行作者头像与名称；名称用 weight 占满剩余宽度。 */
    static void append(LinearLayout card, TextView author, JSONObject row, NativeApiClient api,
                       ExecutorService io) {
        // A row without author_id gets -1, which later skips loading and leaves the placeholder
        // showing.
        int id = row.optInt("author_id", -1); Context context = card.getContext();
        CreatorTheme theme = new CreatorTheme();
        int size = CreatorGlass.dp(context, 18.0F); LinearLayout line = new LinearLayout(context);
        line.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout art = new FrameLayout(context);
        art.setBackground(CreatorGlass.round(context, theme.control, 9.0F, theme.line));
        // The avatar frame is hidden from accessibility together with its children, so only the
        // author name is read out.
        art.setClipToOutline(true); art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        CreatorGlass.Icon placeholder = new CreatorGlass.Icon(context, "profile", theme.muted, 12);
        art.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(context);
        // The image sits above the placeholder in the frame, so the placeholder stays visible
        // until an image is shown.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP); art.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        line.addView(art, new LinearLayout.LayoutParams(size, size));
        // Zero width with weight 1 makes the name fill whatever width the 18dp avatar leaves.
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        text.setMarginStart(CreatorGlass.dp(context, 5.0F)); line.addView(author, text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = CreatorGlass.dp(context, 2.0F); card.addView(line, lp);
        if (id <= 0) return;
        String urlText = prefer(id, CreatorCatalog.value(row, "author_avatar"));
        // prefer(id, "") always resolves to this author's published-avatar path, giving a fallback
        // distinct from any accepted avatar address.
        CreatorCardDemand.author(image, placeholder, api, io, urlText, prefer(id, ""));
    }

    private static void applyAvatar(String session, NativeApiClient api, ImageView image, View placeholder,
                                    String primary, String fallback, ExecutorService io, Bitmap value) {
        if (!Objects.equals(session, api.personaImportSession())) return;
        if (value != null) { image.setImageBitmap(value); placeholder.setVisibility(View.GONE); }
        else if (!primary.equals(fallback)) api.loadBitmapOn(fallback, bitmap -> {
            if (bitmap != null && Objects.equals(session, api.personaImportSession())) {
                image.setImageBitmap(bitmap); placeholder.setVisibility(View.GONE);
            }
        }, io);
    }

    private CreatorPublicAuthorArt() {}
}
