/*
 * Builds the decorative bottom fade used on cards, and the profile cover view that loads listing
 * art behind that fade. add stacks a 56dp gradient in the accent color along a FrameLayout's
 * bottom edge. profileCover picks cover_url, or else avatar_url, loads it into a RoleCardArt, and
 * falls back to the avatar when the cover load fails. Every callback is dropped if the page is
 * gone or the import session has changed. Cover sizes itself from its width.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Bottom fog gradient for cards and the profile cover that uses it.
 */
final class CreatorCardFog {

  private CreatorCardFog() {
  }

  static void add(FrameLayout parent, int accent) {
    Context context = parent.getContext();
    View scrim = new View(context);
    // Decorative only; kept out of accessibility traversal.
    scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Fades from fully transparent at the top through two partial alphas to the opaque accent at
    // the bottom edge.
    scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
        CreatorTheme.alpha(accent, 0), CreatorTheme.alpha(accent, 42), CreatorTheme.alpha(accent, 141), accent
    }));
    FrameLayout.LayoutParams bounds = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        CreatorGlass.dp(context, 56f),
        Gravity.BOTTOM);
    parent.addView(scrim, bounds);
  }

  static View profileCover(NativeAuthorStudio page, JSONObject profile) {
    Cover surface = new Cover(page.context);
    surface.setBackgroundColor(page.theme.media);

    RoleCardArt art = new RoleCardArt(page.context, page.theme.media);
    art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    surface.addView(art, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    add(surface, page.theme.glass);

    String primary = profile.optString("cover_url");
    String listingFallback = profile.optString("avatar_url");
    // Use the avatar when the cover is not a listing art path.
    if (!artPath(primary)) primary = listingFallback;
    // Captured before loading; later callbacks compare against it so art from an older session is
    // not shown.
    String expectedSession = page.api.personaImportSession();
    if (artPath(primary)) {
      // When the cover was rejected and the avatar became primary, there is no separate fallback
      // left to try.
      String fallback = primary.equals(listingFallback) ? "" : listingFallback;
      page.api.loadBitmap(primary, bitmap -> {
        if (!page.page.alive()
            || !Objects.equals(expectedSession, page.api.personaImportSession())) return;
        if (bitmap != null) {
          art.display(bitmap);
        } else if (!fallback.isEmpty() && artPath(fallback)) {
          page.api.loadBitmap(fallback, listingBitmap -> {
            if (listingBitmap == null || !page.page.alive()
                || !Objects.equals(expectedSession, page.api.personaImportSession())) return;
            art.display(listingBitmap);
          });
        }
      });
    }
    return surface;
  }

  /**
   * Only listing paths qualify. optString yields "" for a missing key, so a missing URL simply
   * fails this check.
   */
  private static boolean artPath(String value) {
    return value.startsWith("/persona-square/listings/")
        && !value.contains("..") && !value.contains("\\");
  }

  /**
   * Derives its height from the width (about 1.43 times), clamped to 128-320dp
   * and to an at-most height bound.
   */
  private static final class Cover extends FrameLayout {
    Cover(Context context) {
      super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Height is width times 1.43, clamped to 128 to 320dp; at density 1, width 200 gives 286 and
      // width 300 gives 320. An AT_MOST bound caps it further, and an exact parent height is left
      // unchanged.
      if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int min = CreatorGlass.dp(getContext(), 128f);
        int max = CreatorGlass.dp(getContext(), 320f);
        int fitted = Math.max(min, Math.min(max, Math.round(width * 1.43f)));
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
          fitted = Math.min(fitted, MeasureSpec.getSize(heightMeasureSpec));
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(fitted, MeasureSpec.EXACTLY);
        }
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
