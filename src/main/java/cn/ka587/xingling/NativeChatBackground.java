/*
 * Stores one chat background image per active user as a JPEG under the app's files directory, with
 * a per-user enabled flag in private shared preferences. The sanitised active user id chooses both
 * the file name and the preference key, so every other call acts on whichever user setActiveUser
 * last stored. save downsamples the chosen content URI, writes it through a temporary file and
 * keeps the previous enabled state. isEnabled is true only while a non-empty image file exists.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

final class NativeChatBackground {
  private static final String PREFS = "native_chat_background";
  private static final String ACTIVE_USER = "active_user";
  private static final String ENABLED_PREFIX = "enabled_";
  private static final int MAX_IMAGE_SIDE = 2160;
  /**
   * Upper bound on the size of the re-encoded JPEG that save accepts.
   */
  private static final long MAX_SOURCE_BYTES = 20L * 1024L * 1024L;

  private NativeChatBackground() {
  }

  static void setActiveUser(Context context, String userId) {
    String safeUserId = safeUserId(userId);
    if (safeUserId.isEmpty()) return;
    preferences(context).edit().putString(ACTIVE_USER, safeUserId).apply();
  }

  /**
   * After this, every lookup falls back to the user id "unresolved", which has its own image and
   * flag.
   */
  static void clearActiveUser(Context context) {
    preferences(context).edit().remove(ACTIVE_USER).apply();
  }

  static String activeUserId(Context context) {
    return activeUser(context);
  }

  static boolean hasImage(Context context) {
    File file = imageFile(context);
    return file.isFile() && file.length() > 0;
  }

  static boolean isEnabled(Context context) {
    return hasImage(context)
        && preferences(context).getBoolean(enabledKey(context), false);
  }

  /**
   * Enabling is refused when there is no image; the value stored and returned is the effective
   * state.
   */
  static boolean setEnabled(Context context, boolean enabled) {
    enabled = enabled && hasImage(context);
    preferences(context).edit().putBoolean(enabledKey(context), enabled).apply();
    return enabled;
  }

  static Bitmap load(Context context) {
    File file = imageFile(context);
    return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
  }

  static boolean save(Context context, Uri uri) {
    if (uri == null) return false;
    // Read before the image is overwritten, so a replaced image keeps its on or off state, while a
    // user's first image is saved disabled.
    boolean enabled = isEnabled(context);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      if (input == null) return false;
      // This pass decodes bounds only; the URI is opened again for the real decode because this
      // stream is consumed here.
      BitmapFactory.decodeStream(input, null, bounds);
    } catch (Exception ignored) {
      return false;
    }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
    // scale doubles until the longer side fits 2160. For a 5000x3000 image, 5000 and 2500 are too
    // big and 1250 fits, so it decodes at a quarter size.
    int scale = 1;
    while (Math.max(bounds.outWidth / scale, bounds.outHeight / scale) > MAX_IMAGE_SIDE) {
      scale *= 2;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = Math.max(1, scale);
    Bitmap bitmap;
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      if (input == null) return false;
      bitmap = BitmapFactory.decodeStream(input, null, options);
    } catch (Exception ignored) {
      return false;
    }
    if (bitmap == null) return false;
    File destination = imageFile(context);
    File directory = destination.getParentFile();
    // Encoding into a .part sibling means a failed or oversized encode leaves the existing image
    // untouched.
    File temporary = new File(directory, destination.getName() + ".part");
    boolean saved = false;
    try {
      if (directory == null || (!directory.exists() && !directory.mkdirs())) return false;
      boolean written;
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        written = bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)
            && temporary.length() > 0 && temporary.length() <= MAX_SOURCE_BYTES;
      }
      if (written) {
        if (destination.exists()) destination.delete();
        saved = temporary.renameTo(destination);
      }
    } catch (Exception ignored) {
    } finally {
      // The decoded bitmap is recycled on every path, and the temporary file is removed unless it
      // was renamed into place.
      bitmap.recycle();
      if (!saved && temporary.exists()) temporary.delete();
    }
    if (saved) setEnabled(context, enabled);
    return saved;
  }

  static void clear(Context context) {
    setEnabled(context, false);
    File file = imageFile(context);
    if (file.exists()) file.delete();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String activeUser(Context context) {
    return safeUserId(preferences(context).getString(ACTIVE_USER, ""));
  }

  private static String enabledKey(Context context) {
    return ENABLED_PREFIX + activeUser(context);
  }

  private static File imageFile(Context context) {
    return new File(new File(context.getFilesDir(), "chat-backgrounds"),
        "global-" + activeUser(context) + ".jpg");
  }

  /**
   * Replaces each character other than letters, digits, underscore and hyphen, falls back to
   * "unresolved" when empty and cuts to 80 characters; for example " a.b " becomes "a_b". The
   * result is never empty, so it always forms a usable file name and key.
   */
  private static String safeUserId(String value) {
    String normalized = value == null ? "" : value.trim().replaceAll("[^a-zA-Z0-9_-]", "_");
    if (normalized.isEmpty()) normalized = "unresolved";
    return normalized.substring(0, Math.min(80, normalized.length()));
  }
}
