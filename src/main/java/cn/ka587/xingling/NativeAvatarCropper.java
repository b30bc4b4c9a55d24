/*
 * Shows a dialog where the user pans and pinch-zooms a picture under a fixed square frame, then
 * saves the framed area as a JPEG and hands its content Uri back by reflection. show decodes the
 * picture, subsampled when large, and places a CropView in an AlertDialog. On confirm it chains
 * createSquareBitmap, save and the named one-Uri method on the target. CropView keeps a zoom and
 * an offset of the image centre from the view centre, and onSizeChanged must run before drawing or
 * cropping because it sets the frame size and minimum zoom. Read or callback failures end in a
 * toast, not an exception.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/** Small pure-Android avatar cropper. */
public final class NativeAvatarCropper {
  /**
   * Edge length in pixels of the saved square, independent of how large the frame is on screen.
   */
  private static final int OUTPUT_SIZE = 768;
  /**
   * Bound on the long edge after the power-of-two subsampling in decode.
   */
  private static final int MAX_DECODE_SIZE = 2048;

  private NativeAvatarCropper() {}

  public static void show(
      final Context context,
      final Uri sourceUri,
      final Object target,
      final String callbackName) {
    // Returns silently on any null argument, with no toast and no callback.
    if (context == null || sourceUri == null || target == null || callbackName == null) return;
    final Bitmap source;
    try {
      source = decode(context, sourceUri);
    } catch (final Exception error) {
      Toast.makeText(context, "无法读取这张图片，请重新选择", Toast.LENGTH_SHORT).show();
      return;
    }
    // decodeStream returns null rather than throwing for data it cannot read, so this path shows
    // the same toast as the exception path.
    if (source == null) {
      Toast.makeText(context, "无法读取这张图片，请重新选择", Toast.LENGTH_SHORT).show();
      return;
    }
    final LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    final int pad = dp(context, 12);
    root.setPadding(pad, 0, pad, 0);
    final CropView cropView = new CropView(context, source);
    root.addView(
        cropView,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 380)));
    final TextView hint = new TextView(context);
    hint.setText("拖动图片调整位置，双指缩放；方框内为最终头像");
    hint.setTextColor(0xFF555555);
    hint.setTextSize(13);
    hint.setPadding(0, dp(context, 8), 0, 0);
    root.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    new AlertDialog.Builder(context)
        .setTitle("裁剪正方形头像")
        .setView(root)
        .setPositiveButton(
            "确认使用",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                try {
                  final Uri cropped = save(context, cropView.createSquareBitmap());
                  // getDeclaredMethod finds only methods declared on the target's own class with
                  // exactly one Uri parameter, and setAccessible lets that method be private. A
                  // missing method, a save failure or an exception from the callback all end in
                  // the failure toast.
                  final Method callback =
                      target.getClass().getDeclaredMethod(callbackName, Uri.class);
                  callback.setAccessible(true);
                  callback.invoke(target, cropped);
                } catch (final Exception error) {
                  Toast.makeText(context, "头像裁剪失败，请重新选择", Toast.LENGTH_SHORT).show();
                }
              }
            })
        .setNegativeButton("取消", null)
        .show();
  }

  private static Bitmap decode(final Context context, final Uri uri) throws Exception {
    final BitmapFactory.Options bounds = new BitmapFactory.Options();
    // The first pass reads only the dimensions, so the sample size is chosen before any pixels are
    // allocated.
    bounds.inJustDecodeBounds = true;
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      BitmapFactory.decodeStream(input, null, bounds);
    }
    // Sample doubles until the integer-divided long edge fits: a 5000-pixel edge gives 5000, then
    // 2500, then 1250, so the sample is 4. If no bounds were read, the long edge is not positive
    // and the sample stays 1.
    int sample = 1;
    final int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
    while ((longEdge / sample) > MAX_DECODE_SIZE) sample *= 2;
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sample;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // The stream is opened a second time because the bounds pass has already consumed the first
    // one.
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      return BitmapFactory.decodeStream(input, null, options);
    }
  }

  private static Uri save(final Context context, final Bitmap bitmap) throws Exception {
    final File dir = new File(context.getCacheDir(), "chat-camera");
    // Throws only when the folder is missing and cannot be created.
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IllegalStateException("avatar cache unavailable");
    }
    // A random name keeps each crop from overwriting an earlier one.
    final File output = new File(dir, "avatar-crop-" + UUID.randomUUID() + ".jpg");
    try (FileOutputStream stream = new FileOutputStream(output)) {
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
        throw new IllegalStateException("avatar encode failed");
      }
    } finally {
      // The bitmap is recycled whether or not encoding succeeded, so callers must not use it after
      // save.
      bitmap.recycle();
    }
    // The content Uri comes from FileProvider through reflection with authority package name plus
    // ".files". If the class or that provider setup is absent, the call throws and the dialog
    // reports failure.
    return (Uri)
        Class.forName("androidx.core.content.FileProvider")
            .getMethod("getUriForFile", Context.class, String.class, File.class)
            .invoke(null, context, context.getPackageName() + ".files", output);
  }

  /**
   * Rounds to the nearest pixel, so 12dp at density 2.75 is 33px.
   */
  private static int dp(final Context context, final int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Draws the bitmap scaled about the view centre and shifted by the translation, then shades
   * everything outside a centred square frame of cropSize.
   */
  static final class CropView extends View {
    private final Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Screen pixels per bitmap pixel, kept between minScale and six times minScale by the pinch
     * handler.
     */
    private float scale;
    private float minScale;
    /**
     * Offset in pixels of the image centre from the view centre, limited by clampTranslation so
     * the frame never leaves the image.
     */
    private float translationX;
    private float translationY;
    /**
     * Last finger position, used to turn one-finger moves into deltas.
     */
    private float lastX;
    private float lastY;
    /**
     * Side of the on-screen frame in pixels, set in onSizeChanged.
     */
    private float cropSize;

    CropView(final Context context, final Bitmap bitmap) {
      super(context);
      this.bitmap = bitmap;
      setBackgroundColor(0xFF111111);
      shadePaint.setColor(0x99000000);
      borderPaint.setColor(0xFFFFFFFF);
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setStrokeWidth(dp(context, 2));
      scaleDetector =
          new ScaleGestureDetector(
              context,
              new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(final ScaleGestureDetector detector) {
                  final float previous = scale;
                  // Clips the zoom, so with minScale 0.5 it stays in 0.5 to 3.0.
                  scale =
                      Math.max(
                          minScale, Math.min(minScale * 6f, scale * detector.getScaleFactor()));
                  // Scaling the offset by the zoom ratio keeps the image point at the view centre
                  // fixed. previous is 0 before onSizeChanged has run, so the ratio is skipped
                  // then.
                  if (previous > 0f) {
                    final float ratio = scale / previous;
                    translationX *= ratio;
                    translationY *= ratio;
                  }
                  clampTranslation();
                  invalidate();
                  return true;
                }
              });
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
      // The frame is the shorter side minus 36dp, at least 1px so later divisions by cropSize stay
      // finite. For example, a 1000×760px view at density 2 gives 760 − 72 = 688.
      cropSize = Math.max(1f, Math.min(width, height) - dp(getContext(), 36));
      // The larger ratio makes the scaled bitmap cover the frame on both axes. A 2000×1000 bitmap
      // with a 688 frame gives max(0.344, 0.688) = 0.688, so the height exactly fills the frame.
      // Every resize resets zoom and pan.
      minScale = Math.max(cropSize / bitmap.getWidth(), cropSize / bitmap.getHeight());
      scale = minScale;
      translationX = 0f;
      translationY = 0f;
      clampTranslation();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
      super.onDraw(canvas);
      matrix.reset();
      matrix.setScale(scale, scale);
      // Top-left corner that puts the scaled bitmap's centre at the view centre plus the offset.
      final float left = getWidth() / 2f + translationX - bitmap.getWidth() * scale / 2f;
      final float top = getHeight() / 2f + translationY - bitmap.getHeight() * scale / 2f;
      matrix.postTranslate(left, top);
      canvas.drawBitmap(bitmap, matrix, bitmapPaint);
      drawCropOverlay(canvas);
    }

    private void drawCropOverlay(final Canvas canvas) {
      final float cropLeft = (getWidth() - cropSize) / 2f;
      final float cropTop = (getHeight() - cropSize) / 2f;
      final float cropRight = cropLeft + cropSize;
      final float cropBottom = cropTop + cropSize;
      // Four bands shade around the frame without covering its inside, then the border is stroked
      // on top.
      canvas.drawRect(0, 0, getWidth(), cropTop, shadePaint);
      canvas.drawRect(0, cropBottom, getWidth(), getHeight(), shadePaint);
      canvas.drawRect(0, cropTop, cropLeft, cropBottom, shadePaint);
      canvas.drawRect(cropRight, cropTop, getWidth(), cropBottom, shadePaint);
      canvas.drawRect(new RectF(cropLeft, cropTop, cropRight, cropBottom), borderPaint);
    }

    private void clampTranslation() {
      // The allowed offset is half the excess of the scaled image over the frame. A 2000-wide
      // bitmap at 0.688 is 1376 wide, so with a 688 frame translationX stays within ±344.
      final float maxX = Math.max(0f, bitmap.getWidth() * scale / 2f - cropSize / 2f);
      final float maxY = Math.max(0f, bitmap.getHeight() * scale / 2f - cropSize / 2f);
      translationX = Math.max(-maxX, Math.min(maxX, translationX));
      translationY = Math.max(-maxY, Math.min(maxY, translationY));
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
      // The scale detector sees every event first, and drags are ignored while a pinch is in
      // progress or more than one finger is down.
      scaleDetector.onTouchEvent(event);
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          lastX = event.getX();
          lastY = event.getY();
          // Returning true on down claims the gesture, so the view keeps receiving move events.
          return true;
        case MotionEvent.ACTION_MOVE:
          if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            final float x = event.getX();
            final float y = event.getY();
            translationX += x - lastX;
            translationY += y - lastY;
            lastX = x;
            lastY = y;
            clampTranslation();
            invalidate();
          }
          return true;
        case MotionEvent.ACTION_POINTER_UP:
          // Re-anchors on a finger that stays down after a finger lifts, so the next move does not
          // jump by the distance between fingers.
          final int remaining = event.getActionIndex() == 0 ? 1 : 0;
          lastX = event.getX(remaining);
          lastY = event.getY(remaining);
          return true;
        default:
          return true;
      }
    }

    Bitmap createSquareBitmap() {
      // Repeats the onDraw transform with the frame's top-left moved to the origin and everything
      // multiplied by OUTPUT_SIZE / cropSize, about 1.116 for a 688 frame. The white fill shows
      // only where the image fails to cover the frame.
      final Bitmap output = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(output);
      canvas.drawColor(0xFFFFFFFF);
      final float cropLeft = (getWidth() - cropSize) / 2f;
      final float cropTop = (getHeight() - cropSize) / 2f;
      final float factor = OUTPUT_SIZE / cropSize;
      final float imageLeft = getWidth() / 2f + translationX - bitmap.getWidth() * scale / 2f;
      final float imageTop = getHeight() / 2f + translationY - bitmap.getHeight() * scale / 2f;
      final Matrix output_matrix = new Matrix();
      output_matrix.setScale(scale * factor, scale * factor);
      output_matrix.postTranslate((imageLeft - cropLeft) * factor, (imageTop - cropTop) * factor);
      canvas.drawBitmap(bitmap, output_matrix, bitmapPaint);
      return output;
    }
  }
}
