/*
 * Keeps the arrays IDS and NAMES in step by index and builds each launcher alias name from the
 * package name, ".LaunchIcon_" and the id. active reports which alias currently resolves as a
 * launcher activity, and icon loads the mipmap that matches an index. apply writes the alias
 * states, as one batch on API 33 and later or one at a time before that, then checks that only the
 * chosen alias launches, and reverts to the saved states on any RuntimeException. The photo
 * helpers decode a content Uri to at most 432 px, store it as a PNG in no-backup storage, and draw
 * it on a rounded tile coloured from the photo's edges.
 */
package cn.ka587.xingling;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Switches the launcher icon between activity aliases, rolling back on failure,
 * and stores the album photo used as an icon.
 */
final class NativeLauncherIcons {
    /**
     * The position of an id here matches the position of its display name in NAMES, and index 0 is
     * the default alias.
     */
    static final String[] IDS = {
        "default", "star", "blackhole", "meteor", "grok", "deepseek",
        "chatgpt", "harness", "claude", "qwen", "gemini", "kimi"
    };
    static final String[] NAMES = {
        "默认图标", "星辰", "黑洞", "流星", "Grok", "DeepSeek", "ChatGPT",
        "DeepSeek Harness", "Claude Code", "千问", "Gemini", "Kimi"
    };
    /**
     * -1 lies outside IDS, so icon(context, PHOTO) falls back to the application icon.
     */
    static final int PHOTO = -1;
    private static final String ALIAS = ".LaunchIcon_";
    /**
     * DONT_KILL_APP keeps the process alive through the change, and SYNCHRONOUS makes the setting
     * persist before the call returns.
     */
    private static final int FLAGS = PackageManager.DONT_KILL_APP | PackageManager.SYNCHRONOUS;
    private static final String DESKTOP_PREFS = "xl_launcher_display";
    private static final String USE_ALBUM = "use_album_in_widget";
    /**
     * Dark background used when blending translucent edge pixels in photoMatte.
     */
    private static final int BG = Color.rgb(19, 15, 33);

    private NativeLauncherIcons() {}

    static ComponentName component(Context context, int index) {
        String packageName = context.getPackageName();
        return new ComponentName(packageName, packageName + ALIAS + IDS[index]);
    }

    private static List<ResolveInfo> launchers(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * Returns the first matching alias, or 0 when none matches.
     */
    static int active(Context context) {
        for (ResolveInfo info : launchers(context)) {
            for (int index = 0; index < IDS.length; index++) {
                if (component(context, index).getClassName().equals(info.activityInfo.name)) return index;
            }
        }
        return 0;
    }

    static Drawable icon(Context context, int index) {
        if (index < 0 || index >= IDS.length) return context.getApplicationInfo().loadIcon(context.getPackageManager());
        int resource = context.getResources().getIdentifier(
            "xl_app_icon_" + IDS[index], "mipmap", context.getPackageName());
        // getIdentifier returns 0 when no such mipmap exists, and the application icon is used
        // instead.
        return resource == 0 ? context.getApplicationInfo().loadIcon(context.getPackageManager())
            : context.getDrawable(resource);
    }

    static void apply(Context context, int index) {
        if (index < 0 || index >= IDS.length) throw new IllegalArgumentException("Unknown launcher icon");
        PackageManager packages = context.getPackageManager();
        // original keeps the states read before any change, so they can be restored on failure.
        int[] original = new int[IDS.length];
        int[] requested = new int[IDS.length];
        // The chosen alias is enabled; the default alias is disabled explicitly when another one is chosen.
        for (int item = 0; item < IDS.length; item++) {
            original[item] = packages.getComponentEnabledSetting(component(context, item));
            // The code treats the manifest default as enabled for index 0 and disabled for the
            // others; for example, choosing index 3 gives item 3 ENABLED, item 0 DISABLED and the
            // rest DEFAULT, while choosing 0 gives DEFAULT for all.
            requested[item] = item == index
                ? (item == 0 ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                : (item == 0 ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Batch.apply(context, original, requested);
            } else {
                set(context, index, original, requested);
                for (int item = 0; item < IDS.length; item++) {
                    if (item != index) set(context, item, original, requested);
                }
            }
            List<ResolveInfo> active = launchers(context);
            // Zero launchers, two or more, or a different alias all count as failure and start the
            // rollback.
            if (active.size() != 1 || !component(context, index).getClassName().equals(active.get(0).activityInfo.name)) {
                throw new IllegalStateException("Unexpected launcher component state");
            }
        } catch (RuntimeException error) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The arguments are swapped, so entries that differ are written back to their
                    // original values.
                    Batch.apply(context, requested, original);
                } else {
                    for (int item = 0; item < IDS.length; item++) set(context, item, requested, original);
                }
            } catch (RuntimeException ignored) {}
            throw error;
        }
    }

    // Applies all changed component states in one call.
    private static final class Batch {
        static void apply(Context context, int[] original, int[] requested) {
            ArrayList<PackageManager.ComponentEnabledSetting> states = new ArrayList<>();
            for (int item = 0; item < IDS.length; item++) {
                // Only entries whose state changes are sent, and when nothing differs no call is
                // made.
                if (original[item] != requested[item]) states.add(new PackageManager.ComponentEnabledSetting(
                    component(context, item), requested[item], FLAGS));
            }
            if (!states.isEmpty()) context.getPackageManager().setComponentEnabledSettings(states);
        }
    }

    private static void set(Context context, int index, int[] original, int[] requested) {
        // Skips the write when the state wouldn't change, which also holds when rolling back.
        if (original[index] == requested[index]) return;
        context.getPackageManager().setComponentEnabledSetting(
            component(context, index), requested[index], FLAGS);
    }

    private static AtomicFile file(Context context) {
        // The no-backup directory keeps the stored photo out of backups.
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "launcher-album-icon.png"));
    }

    static Bitmap savedPhoto(Context context) {
        // A missing file throws FileNotFoundException, which is an IOException and gives null;
        // data that won't decode also gives null from decodeStream.
        try (FileInputStream input = file(context).openRead()) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException ignored) {
            return null;
        }
    }

    static void savePhoto(Context context, Bitmap source) throws IOException {
        AtomicFile store = file(context);
        FileOutputStream output = store.startWrite();
        try {
            if (!source.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IOException("Unable to encode icon");
            }
            // The data is synced to disk before finishWrite commits it in place of the old file.
            output.getFD().sync();
            store.finishWrite(output);
        } catch (IOException | RuntimeException error) {
            // failWrite drops the partial file and leaves any earlier photo in place, then the
            // error is rethrown.
            store.failWrite(output);
            throw error;
        }
    }

    static final int PHOTO_SIZE = 432;

    static Bitmap decode(Context context, Uri uri) throws IOException {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("No selected picture");
        }
        return ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.getContentResolver(), uri),
            (decoder, info, source) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                // For example, 1728×864 gives a scale of 0.25 and a size of 432×216; the cap of 1
                // stops smaller images from being enlarged.
                double scale = Math.min(1d, (double) PHOTO_SIZE / Math.max(width, height));
                // The software allocator gives a bitmap that photoMatte can read with getPixel.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetSize(Math.max(1, (int) Math.round(width * scale)),
                    Math.max(1, (int) Math.round(height * scale)));
            });
    }

    static boolean usesAlbum(Context context) {
        return context.getSharedPreferences(DESKTOP_PREFS, Context.MODE_PRIVATE)
            .getBoolean(USE_ALBUM, false);
    }

    static void useAlbum(Context context, boolean enabled) {
        context.getSharedPreferences(DESKTOP_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(USE_ALBUM, enabled).apply();
    }

    static Bitmap photoTile(Bitmap source, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(photoMatte(source));
        canvas.drawRoundRect(0, 0, size, size, size * 0.2f, size * 0.2f, paint);
        // The longest side fills 86% of the tile; for example, at size 216 that is about 185.8 px,
        // centred, and a small photo is enlarged to fit.
        float scale = size * 0.86f / Math.max(source.getWidth(), source.getHeight());
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        float left = (size - width) / 2f;
        float top = (size - height) / 2f;
        canvas.drawBitmap(source, null, new RectF(left, top, left + width, top + height), paint);
        return output;
    }

    // Averages edge samples blended over the background colour; 8160 = 32 samples * 255.
    private static int photoMatte(Bitmap source) {
        int maxX = source.getWidth() - 1;
        int maxY = source.getHeight() - 1;
        // Samples sit 1/64 of the extent in from each edge; for example, maxY 431 gives an inset
        // of 6.
        int insetX = maxX / 64;
        int insetY = maxY / 64;
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int point = 0; point < 8; point++) {
            // The eight positions fall at the odd sixteenths of each side; with maxX 431 the first
            // two are 26 and 80.
            int x = maxX * ((point * 2) + 1) / 16;
            int y = maxY * ((point * 2) + 1) / 16;
            for (int side = 0; side < 4; side++) {
                int pixel = side == 0 ? source.getPixel(x, insetY)
                    : side == 1 ? source.getPixel(x, maxY - insetY)
                    : side == 2 ? source.getPixel(insetX, y)
                    : source.getPixel(maxX - insetX, y);
                int alpha = Color.alpha(pixel);
                // The weights in each blend add up to 255, so the largest total, 32 × 255 × 255 =
                // 2,080,800, still fits in an int.
                red += Color.red(pixel) * alpha + Color.red(BG) * (255 - alpha);
                green += Color.green(pixel) * alpha + Color.green(BG) * (255 - alpha);
                blue += Color.blue(pixel) * alpha + Color.blue(BG) * (255 - alpha);
            }
        }
        return Color.rgb(red / 8160, green / 8160, blue / 8160);
    }

    static Drawable photoPreview(Context context, Bitmap source) {
        // The preview uses a 216 px tile, half the size of the decoded photo.
        return new BitmapDrawable(context.getResources(), photoTile(source, 216));
    }

    private static final String LEGACY_SHORTCUT = "xl_gallery_launcher_v1";

    static boolean legacyShortcutPinned(Context context) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null) return false;
        try {
            // A RuntimeException from the shortcut query counts as not pinned.
            for (ShortcutInfo shortcut : manager.getPinnedShortcuts()) {
                if (LEGACY_SHORTCUT.equals(shortcut.getId())) return true;
            }
        } catch (RuntimeException ignored) {}
        return false;
    }
}
