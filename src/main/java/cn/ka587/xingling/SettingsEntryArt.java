/*
 * Adds a square, decorative icon showing bundled wallet or studio artwork to a settings row. Each
 * bitmap is decoded from assets the first time it is needed and kept in a static field shared by
 * later calls; a failed read leaves the field null, so the next call tries again and the icon
 * meanwhile shows only its badge background. The drawn image is tinted slightly toward a pale wash
 * derived from SettingsGlassMaterial.Tone.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

final class SettingsEntryArt {
    private static final String DIRECTORY = "xingling/settings/";

    /**
     * A null value means either not loaded yet or the last load failed.
     */
    private static Bitmap wallet;
    private static Bitmap creator;

    private SettingsEntryArt() {
    }

    static void add(
            LinearLayout holder,
            WalletGlass silhouette,
            WalletGlyph.Kind kind,
            int iconDp
    ) {
        var context = holder.getContext();
        Bitmap bitmap;
        if (kind == WalletGlyph.Kind.WALLET) {
            if (wallet == null) {
                wallet = read(context.getAssets(), "wallet-pearl.png");
            }
            bitmap = wallet;
        } else {
            // Only WALLET and STUDIO have artwork; any other kind throws.
            if (kind != WalletGlyph.Kind.STUDIO) {
                throw new IllegalArgumentException(
                        "Unsupported settings artwork: " + kind);
            }
            if (creator == null) {
                creator = read(
                        context.getAssets(),
                        "creator-pearl.png");
            }
            bitmap = creator;
        }
        var icon = new ImageView(context);
        SettingsGlassMaterial.protect(icon);
        icon.setTag("wallet-icon:" + kind.name());
        // The icon is decorative and is hidden from accessibility services.
        icon.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setBackground(SettingsGlassMaterial.badge(context));
        var inset = CreatorGlass.dp(context, 3f);
        icon.setPadding(inset, inset, inset, inset);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (bitmap != null) {
            Resources resources = context.getResources();
            var drawable = new BitmapDrawable(resources, bitmap);
            drawable.setFilterBitmap(true);
            var tone = new SettingsGlassMaterial.Tone();
            // strength is the share of the wash color mixed into each channel.
            var strength = tone.light ? .150f : .105f;
            var wash = SettingsGlassMaterial.mix(
                    tone.alloy,
                    Color.WHITE,
                    tone.light ? .16f : .37f);
            // Each output channel is channel × keep + wash × strength, and alpha is unchanged; for
            // a light tone, channel 200 with wash 240 gives 170 + 36 = 206.
            var keep = 1f - strength;
            drawable.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    keep, 0, 0, 0, Color.red(wash) * strength,
                    0, keep, 0, 0, Color.green(wash) * strength,
                    0, 0, keep, 0, Color.blue(wash) * strength,
                    0, 0, 0, 1, 0
            }));
            icon.setImageDrawable(drawable);
        }
        var size = CreatorGlass.dp(context, iconDp);
        holder.addView(icon, new LinearLayout.LayoutParams(size, size));
    }

    private static Bitmap read(AssetManager assets, String name) {
        // try-with-resources closes the asset stream whether decoding succeeds or throws.
        try (InputStream input = assets.open(DIRECTORY + name,
                AssetManager.ACCESS_BUFFER)) {
            var image = BitmapFactory.decodeStream(input);
            // decodeStream returns null for data it cannot decode; that is logged and the null is
            // cached only until the next call.
            if (image == null) {
                Log.e("SettingsEntryArt", "Invalid bundled image: " + name);
            }
            return image;
        } catch (IOException error) {
            Log.e("SettingsEntryArt", "Missing bundled image: " + name,
                    error);
            return null;
        }
    }
}
