/*
 * Holds a decoded picture together with the width and height that crop selections are measured in,
 * and renders a selection into a bitmap whose long side is at most 432 pixels. read decodes a
 * content URI with ImageDecoder, shrinking it to stay within 6144 pixels per edge and 2.5 million
 * pixels, but it records the source's original size. stored wraps a bitmap at its own size. export
 * draws the whole image stretched to those recorded dimensions, so selections made against the
 * original size still crop the right area of a shrunken bitmap.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import java.io.IOException;

final class LauncherIconCropPhoto {
    private static final int MAX_EDGE = 6144;
    private static final double MAX_PIXELS = 2_500_000d;

    final Bitmap image;
    final int width;
    final int height;
    final boolean savedCopy;

    private LauncherIconCropPhoto(Bitmap image, int width, int height, boolean savedCopy) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.savedCopy = savedCopy;
    }

    static LauncherIconCropPhoto read(Context context, Uri uri) throws IOException {
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("No selected picture");
        }
        // An array, because the lambda needs an effectively final holder; the header callback runs
        // inside decodeBitmap before it returns.
        final int[] dimensions = new int[2];
        ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
        Bitmap decoded = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
            int originalWidth = info.getSize().getWidth();
            int originalHeight = info.getSize().getHeight();
            dimensions[0] = originalWidth;
            dimensions[1] = originalHeight;
            // For an 8000x6000 source, edgeRatio is 0.768 and pixelRatio is
            // sqrt(2.5e6/4.8e7)=0.228, so the smaller one gives a target of 1825x1369.
            double edgeRatio = (double) MAX_EDGE / Math.max(originalWidth, originalHeight);
            double pixelRatio = Math.sqrt(MAX_PIXELS / ((double) originalWidth * originalHeight));
            double ratio = Math.min(1, Math.min(edgeRatio, pixelRatio));
            // A software bitmap, so that export can draw it onto a Canvas backed by an ordinary
            // Bitmap.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
            if (ratio < 1) {
                decoder.setTargetSize(
                    Math.max(1, (int) (originalWidth * ratio)),
                    Math.max(1, (int) (originalHeight * ratio)));
            }
        });
        // The original size is recorded, not the decoded size, so selections use source
        // coordinates.
        return new LauncherIconCropPhoto(decoded, dimensions[0], dimensions[1], false);
    }

    static LauncherIconCropPhoto stored(Bitmap decoded) {
        return new LauncherIconCropPhoto(decoded, decoded.getWidth(), decoded.getHeight(), true);
    }

    Bitmap export(LauncherIconCropGeometry.Selection selection) {
        if (selection.width < 1 || selection.height < 1
            || selection.x < 0 || selection.y < 0
            || selection.x > width - selection.width
            || selection.y > height - selection.height) {
            throw new IllegalArgumentException("Crop outside image");
        }
        // A 1000x500 selection gets ratio 0.432 and becomes 432x216; selections already within 432
        // keep their size.
        double ratio = Math.min(1, 432.0 / Math.max(selection.width, selection.height));
        int outputWidth = Math.max(1, (int) Math.round(selection.width * ratio));
        int outputHeight = Math.max(1, (int) Math.round(selection.height * ratio));
        Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        float scaleX = (float) outputWidth / selection.width;
        float scaleY = (float) outputHeight / selection.height;
        // The whole image is mapped into output space, offset so the selection's top-left corner
        // lands at 0,0; everything outside the output bitmap is clipped away.
        RectF destination = new RectF(
            -selection.x * scaleX,
            -selection.y * scaleY,
            (width - selection.x) * scaleX,
            (height - selection.y) * scaleY);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(image, null, destination, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        return bitmap;
    }
}
