package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeCardArtwork {
  static void listing(NativeApiClient client, LinearLayout row,
                      android.widget.FrameLayout poster, JSONObject item) {
    // Restyles the poster only when it sits directly in this row with exactly three children. The
    // first two are hidden and the third becomes the text block.
    if (poster.getParent() == row && poster.getChildCount() == 3) {
      poster.getChildAt(0).setVisibility(View.GONE);
      poster.getChildAt(1).setVisibility(View.GONE);
      CreatorTheme theme = new CreatorTheme();
      poster.setBackground(theme.panel(poster.getContext(), 14));
      tintText(poster.getChildAt(2), theme);
      LinearLayout.LayoutParams current =
          (LinearLayout.LayoutParams) poster.getLayoutParams();
      // Heights switch to wrap content so the text block sizes itself once the first two children
      // are gone.
      current.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      poster.setLayoutParams(current);
      poster.getChildAt(2).getLayoutParams().height =
          LinearLayout.LayoutParams.WRAP_CONTENT;
    }
    insert(client, row, item, CreatorCatalog.artwork(item), true);
  }

  static void published(NativeApiClient client, LinearLayout row,
                        JSONObject persona) {
    int id = persona.optInt("id");
    // Only published personas with a positive id get the public poster.
    if (!persona.optBoolean("published") || id <= 0) return;
    String url = "/persona-square/listings/" + id +
        "/background?variant=portrait&poster=1";
    String version = version(CreatorCatalog.value(persona, "avatar"));
    // The avatar's own v query value is appended, URL-encoded, only when present.
    if (version != null && !version.isEmpty()) {
      url += "&v=" + Uri.encode(version);
    }
    insert(client, row, persona, url, false);
  }

  private static void insert(NativeApiClient client, LinearLayout row,
                             JSONObject item, String publicPath,
                             boolean listing) {
    Context context = row.getContext();
    CreatorTheme theme = new CreatorTheme();
    ArtworkFrame frame = new ArtworkFrame(context);
    frame.setBackground(
        CreatorGlass.round(context, theme.media, 13, Color.TRANSPARENT));
    frame.setClipToOutline(true);
    RoleCardArt art = new RoleCardArt(context, theme.media);
    String name = item.optString("name", "角色卡").trim();
    // Placeholder shows the first character of the name until the artwork loads
    TextView initial = CreatorGlass.label(context,
        name.isEmpty() ? "角色" : name.substring(0, name.offsetByCodePoints(0, 1)), 29,
        theme.muted, true);
    initial.setGravity(Gravity.CENTER);
    frame.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    frame.addView(initial, new android.widget.FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Added after the placeholder so the artwork draws over it.
    frame.addView(art, new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = CreatorGlass.dp(context, 8);
    // Index 0 puts the artwork above the row's existing content.
    row.addView(frame, 0, params);
    NativeApiClient.BitmapCallback show = bitmap -> {
      // Null or recycled bitmaps are ignored, and the placeholder stays visible.
      if (bitmap == null || bitmap.isRecycled()) return;
      art.display(bitmap);
      initial.setVisibility(View.GONE);
    };
    String avatar = CreatorCatalog.value(item, "avatar_url");
    if (avatar.isEmpty()) avatar = CreatorCatalog.value(item, "avatar");
    // Listings return here, so installStandard below runs only for published personas.
    if (listing) {
      CreatorCardDemand.homeListing(client, publicPath, avatar, show, art);
      return;
    }
    // The public poster is tried first, then the avatar if the poster fails. When both paths are
    // the same, it loads only once.
    if (!publicPath.isEmpty() && !publicPath.equals(avatar)) {
      final String fallback = avatar;
      client.loadBitmap(publicPath, bitmap -> {
        if (bitmap != null) show.onResult(bitmap);
        else if (!fallback.isEmpty()) client.loadBitmap(fallback, show);
      });
    } else if (!avatar.isEmpty()) {
      client.loadBitmap(avatar, show);
    }
    RoleCardEffects.installStandard(row);
  }

  private static void tintText(View view, CreatorTheme theme) {
    if (view instanceof TextView) {
      ((TextView) view).setTextColor(theme.ink);
    } else if (view instanceof LinearLayout) {
      LinearLayout box = (LinearLayout) view;
      for (int index = 0; index < box.getChildCount(); index++) {
        View child = box.getChildAt(index);
        // The first text child gets the primary ink and later ones the muted colour. Fixed heights
        // become wrap content.
        if (child instanceof TextView) {
          ((TextView) child).setTextColor(index == 0 ? theme.ink : theme.muted);
          if (child.getLayoutParams().height > 0) {
            child.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
          }
        } else {
          tintText(child, theme);
        }
      }
    }
  }

  private static String version(String avatar) {
    Uri uri = Uri.parse(avatar);
    // Opaque URIs such as "mailto:x" have no query to read, so they yield null.
    return uri.isHierarchical() ? uri.getQueryParameter("v") : null;
  }

  private NativeCardArtwork() {
  }

  private static final class ArtworkFrame
      extends android.widget.FrameLayout {
    ArtworkFrame(Context context) {
      super(context);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      int width = View.MeasureSpec.getSize(widthSpec);
      // Height is 1.36 times the width, clamped to 120 to 360dp. At density 1, width 200 gives 272
      // and width 300 gives 408, then 360.
      int height = Math.round(width * 1.36f);
      height = Math.max(CreatorGlass.dp(getContext(), 120),
          Math.min(CreatorGlass.dp(getContext(), 360), height));
      super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
          height, View.MeasureSpec.EXACTLY));
    }
  }
}
