/*
 * Decodes a picked image into a size-capped software sRGB bitmap, builds a small blurred backdrop
 * from it, and draws or exports the photo over that backdrop. read decodes the image and passes it
 * to the constructor, which scales the photo to cover a 64x36 buffer and box-blurs it in two
 * passes. draw paints that blurred fill under the photo whenever the photo has alpha or leaves
 * part of the viewport uncovered. encode renders through draw into a 1440x810 bitmap and writes it
 * as a JPEG temporary file.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Decoded cover photo with a cached blurred 64x36 fill buffer. */
final class CreatorCoverImage {
  final Bitmap photo;
  /**
   * Opaque backdrop colour that shows through in the fill wherever the photo has transparent
   * pixels.
   */
  private static final int BASE = 0xff252328;
  private final Bitmap fill;

  static CreatorCoverImage read(Context context, Uri uri) throws IOException {
    Bitmap photo = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), uri), (decoder, info, source) -> {
      int width = info.getSize().getWidth();
      int height = info.getSize().getHeight();
      // The final scale is the smallest of three limits: longest side at most 3072, about
      // 5,000,000 pixels in area, and never above 1. For example, 6000x4000 gives 0.512 and about
      // 0.456, so it decodes at about 2738x1825.
      double scale = 3072.0d / Math.max(width, height);
      double budget = Math.sqrt(5_000_000.0d / ((double) width * height));
      scale = Math.min(1d, Math.min(scale, budget));
      if (scale < 1d) decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
      // A software bitmap is needed because the constructor draws the photo into a software
      // Canvas, and hardware bitmaps cannot be drawn there.
      decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
      decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
    });
    return new CreatorCoverImage(photo);
  }

  private CreatorCoverImage(Bitmap photo) {
    this.photo = photo;
    Bitmap small = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
    small.eraseColor(BASE);
    // Taking the larger ratio makes the photo cover the whole buffer, centre-cropped. For example,
    // 1000x1000 scales by 0.064 to 64x64 and is drawn from y = -14.
    float scale = Math.max(64f / photo.getWidth(), 36f / photo.getHeight());
    float width = photo.getWidth() * scale;
    float height = photo.getHeight() * scale;
    new Canvas(small).drawBitmap(photo, null, new RectF((64 - width) * .5f, (36 - height) * .5f,
        (64 + width) * .5f, (36 + height) * .5f), new Paint(Paint.FILTER_BITMAP_FLAG));
    int[] input = new int[64 * 36];
    int[] output = new int[input.length];
    small.getPixels(input, 0, 64, 0, 0, 64, 36);
    // Separable box blur: the horizontal pass writes into output, and the vertical pass writes
    // back into input, which setPixels then reads.
    blur(input, output, 64, 36, true);
    blur(output, input, 64, 36, false);
    small.setPixels(input, 0, 64, 0, 0, 64, 36);
    fill = small;
  }

  private static void blur(int[] input, int[] output, int width, int height, boolean horizontal) {
    int radius = 5;
    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
      int red = 0, green = 0, blue = 0;
      // An 11-sample window (radius 5) with coordinates clamped at the edges, so every sum has
      // exactly 11 terms and dividing by 11 gives the mean. Alpha is forced opaque.
      for (int i = -radius; i <= radius; i++) {
        int sx = horizontal ? Math.max(0, Math.min(width - 1, x + i)) : x;
        int sy = horizontal ? y : Math.max(0, Math.min(height - 1, y + i));
        int pixel = input[sy * width + sx];
        red += (pixel >>> 16) & 0xff; green += (pixel >>> 8) & 0xff; blue += pixel & 0xff;
      }
      output[y * width + x] = 0xff000000 | ((red / 11) << 16) | ((green / 11) << 8) | blue / 11;
    }
  }

  void draw(Canvas canvas, RectF viewport, RectF destination, Paint paint) {
    // Save and restore keep the clip from leaking into later drawing on the caller's canvas.
    int save = canvas.save();
    canvas.clipRect(viewport);
    if (photo.hasAlpha() || !destination.contains(viewport)) canvas.drawBitmap(fill, null, viewport, paint);
    canvas.drawBitmap(photo, null, destination, paint);
    canvas.restoreToCount(save);
  }

  File encode(File dir, RectF cover) throws IOException {
    File output = File.createTempFile("creator-cover-", ".jpg", dir);
    Bitmap crop = null;
    try {
      crop = Bitmap.createBitmap(1440, 810, Bitmap.Config.ARGB_8888);
      // cover is the photo's destination rectangle in the 1440x810 output's coordinates, so parts
      // outside it show the blurred fill.
      draw(new Canvas(crop), new RectF(0, 0, crop.getWidth(), crop.getHeight()), cover, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
      try (FileOutputStream out = new FileOutputStream(output)) {
        if (!crop.compress(Bitmap.CompressFormat.JPEG, 93, out)) throw new IOException("Cover encode failed");
      }
      // Rejects an empty file or one over 5 MiB (5,242,880 bytes).
      if (output.length() <= 0 || output.length() > 5L << 20) throw new IOException("Invalid crop file size");
    } catch (Throwable failure) {
      if (crop != null) crop.recycle();
      output.delete();
      throw failure;
    }
    if (crop != null) crop.recycle();
    return output;
  }
}
