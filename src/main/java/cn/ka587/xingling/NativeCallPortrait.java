/*
 * Turns a contact avatar Drawable into images for the call screen. rasterize() draws it into a
 * square software bitmap, and round() gives an ImageView a dark rounded backdrop that clips its
 * content. blurred() rasterizes at 48 px and box-blurs the result for a soft background. It writes
 * the blurred pixels back into the bitmap from rasterize(), which is mutable because it comes from
 * Bitmap.createBitmap.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.widget.ImageView;

final class NativeCallPortrait {
    /** Rasterizes the call avatar without hardware bitmaps or losing its bounds. */
    static Bitmap rasterize(Context context, Drawable source, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // With no source, the caller gets a transparent square.
        if (source == null) return bitmap;
        // The bounds are saved because drawing needs square bounds, while the caller's drawable
        // must keep its own.
        Rect oldBounds = new Rect(source.getBounds());
        Bitmap repairCopy = null;
        Drawable preservedSource = source;
        try {
            if (source instanceof BitmapDrawable) {
                Bitmap sourceBitmap = ((BitmapDrawable) source).getBitmap();
                // Hardware bitmaps cannot be drawn into a software Canvas, so a software copy is
                // wrapped in a new drawable.
                if (sourceBitmap.getConfig() == Bitmap.Config.HARDWARE) {
                    repairCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    // A hardware bitmap that cannot be copied is left undrawn.
                    if (repairCopy == null) return bitmap;
                    preservedSource = new BitmapDrawable(context.getResources(), repairCopy);
                }
            }
            preservedSource.setBounds(0, 0, size, size);
            preservedSource.draw(new Canvas(bitmap));
        } catch (RuntimeException drawError) {
            // On failure the whole square is filled with the same backdrop colour that round()
            // uses.
            bitmap.eraseColor(0xff283039);
            Log.w("CallPortrait", "Avatar rasterization failed; using backdrop fallback", drawError);
        } finally {
            // Only the caller's drawable had its bounds changed; the temporary copy is recycled
            // because nothing else holds it.
            if (preservedSource == source) source.setBounds(oldBounds);
            if (repairCopy != null) repairCopy.recycle();
        }
        return bitmap;
    }

    static void round(ImageView image) {
        float density = image.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xff283039);
        shape.setCornerRadius(18 * density);
        image.setBackground(shape);
        image.setClipToOutline(true);
    }

    /** Creates a small box-blurred copy of the drawable. */
    static Drawable blurred(Context context, Drawable source) {
        int size = 48;
        Bitmap source_bitmap = rasterize(context, source, size);
        // Two buffers swap roles on each pass instead of allocating new ones.
        int[] input = new int[size * size];
        int[] output = new int[size * size];
        source_bitmap.getPixels(input, 0, size, 0, 0, size, size);
        // Each pixel averages a 7x7 window, so count is always 49 because edge samples are clamped
        // to the border; three passes give a smoother, roughly Gaussian falloff.
        int radius = 3;
        for (int pass = 0; pass < 3; pass++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int red = 0, green = 0, blue = 0, count = 0;
                    for (int dy = -radius; dy <= radius; dy++) {
                        for (int dx = -radius; dx <= radius; dx++) {
                            int sample_x = Math.max(0, Math.min(size - 1, x + dx));
                            int sample_y = Math.max(0, Math.min(size - 1, y + dy));
                            int pixel = input[sample_y * size + sample_x];
                            red += (pixel >> 16) & 255;
                            green += (pixel >> 8) & 255;
                            blue += pixel & 255;
                            count++;
                        }
                    }
                    // Only the colour channels are averaged, and each result is made fully opaque.
                    output[y * size + x] = 0xff000000 | ((red / count) << 16)
                            | ((green / count) << 8) | (blue / count);
                }
            }
            // After the swap, input holds this pass's result, which is why input is written back
            // after the loop.
            int[] swap = input;
            input = output;
            output = swap;
        }
        source_bitmap.setPixels(input, 0, size, 0, 0, size, size);
        BitmapDrawable result = new BitmapDrawable(context.getResources(), source_bitmap);
        // Filtering smooths the 48 px image when it is scaled up.
        result.setFilterBitmap(true);
        return result;
    }
}
