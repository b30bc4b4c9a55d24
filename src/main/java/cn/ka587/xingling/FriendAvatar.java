/*
 * Adds a 40dp clipped avatar to a row: a panel that shows the name's first character and, for
 * accepted paths, a photo loaded through NativeCreatorCommunity. The photo hides the letter once a
 * non-null bitmap arrives. If the path is refused or loading yields null, the letter stays.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FriendAvatar {
  static void add(LinearLayout row, NativeApiClient api, String name, String avatar, CreatorTheme theme) {
    Context context = row.getContext();
    FrameLayout image = new FrameLayout(context);
    image.setBackground(theme.panel(context, 13));
    image.setClipToOutline(true);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // Taking a whole code point keeps a character outside the BMP, such as an emoji, from being
    // split into half a surrogate pair.
    TextView initial = CreatorGlass.label(context, new String(Character.toChars(name.codePointAt(0))),
        18, theme.ink, true);
    initial.setGravity(Gravity.CENTER);
    image.addView(initial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    int size = CreatorGlass.dp(context, 40f);
    row.addView(image, new LinearLayout.LayoutParams(size, size));
    // The letter panel is already in the row, so a refused path still leaves a complete avatar.
    if (!allowed(avatar))
      return;
    ImageView photo = new ImageView(context);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    NativeCreatorCommunity.loadContactAvatar(api, avatar, bitmap -> {
      if (bitmap == null)
        return;
      photo.setImageBitmap(bitmap);
      initial.setVisibility(View.GONE);
    });
  }

  /**
   * Accepts only relative paths under the two prefixes, with no authority and no backslash or
   * "..", so loadContactAvatar never gets another host or a path that climbs out of those
   * prefixes.
   */
  private static boolean allowed(String path) {
    if (!path.startsWith("/api/mobile/community/") && !path.startsWith("/persona-square/listings/")) {
      return false;
    }
    if (path.contains("\\")) {
      return false;
    }
    Uri uri = Uri.parse(path);
    String stored = uri.getPath();
    return uri.getAuthority() == null
        && stored != null && !stored.contains("..") && !stored.contains("\\");
  }

  private FriendAvatar() {
  }
}
