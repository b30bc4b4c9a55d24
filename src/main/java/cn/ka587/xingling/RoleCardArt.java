/*
 * Draws a bitmap in a view, either cropped to fill it or fitted to the top centre over a blurred,
 * tinted copy of itself into which the fitted image's edges fade. display swaps the image and
 * drops the cached blend state, and drawBlended rebuilds that state through prepareBlend only when
 * the view size has changed since the last build. The static draw lets callers with their own
 * canvas and paints get a simpler version of the blended look, without feathered edges.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class RoleCardArt extends View {
    /**
     * Side length of the tiny bitmap the cover-scaled image is shrunk into; stretching it back
     * over the view with bitmap filtering yields the blur.
     */
    private static final int FOG_PIXELS = 22;

    private final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final RectF target = new RectF();
    private final RectF front = new RectF();
    private final RectF extension = new RectF();
    private final Paint feather = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int backdrop;
    private Bitmap bitmap;
    private Bitmap fog;
    /**
     * -1 forces prepareBlend on the first blended draw and again after display changes the image.
     */
    private int preparedWidth = -1;
    private int preparedHeight = -1;
    private boolean fullBleed;

    RoleCardArt(Context context, int backdrop) {
        super(context);
        this.backdrop = backdrop;
    }

    void useFullBleed() {
        fullBleed = true;
        invalidate();
    }

    void display(Bitmap value) {
        if (bitmap != value) {
            bitmap = value;
            preparedWidth = -1;
            feather.setShader(null);
            fog = null;
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) return;
        frame.set(0, 0, getWidth(), getHeight());
        if (frame.isEmpty()) return;
        if (!fullBleed) {
            drawBlended(canvas);
            return;
        }
        final float scale = Math.max(frame.width() / bitmap.getWidth(),
                frame.height() / bitmap.getHeight());
        final float width = bitmap.getWidth() * scale;
        final float height = bitmap.getHeight() * scale;
        final float left = (frame.width() - width) * 0.5f;
        // Only 24% of the overflow is taken off the top, so tall crops keep more of the image's
        // top: a 100x300 bitmap in a 300x300 view scales to 300x900 and starts at y -144.
        final float top = (frame.height() - height) * 0.24f;
        target.set(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, null, target, image);
    }

    private void drawBlended(Canvas canvas) {
        if (preparedWidth != getWidth() || preparedHeight != getHeight()) prepareBlend();
        // A null shader means prepareBlend found no gap wider than half a pixel, so the fitted
        // image is drawn alone.
        if (feather.getShader() == null) {
            canvas.drawBitmap(bitmap, null, front, image);
            return;
        }
        final int checkpoint = canvas.save();
        canvas.clipRect(frame);
        // fog stays null for hardware bitmaps, so the cover-scaled original is drawn sharp in
        // place of the blurred copy.
        if (fog != null) canvas.drawBitmap(fog, null, frame, image);
        else canvas.drawBitmap(bitmap, null, extension, image);
        canvas.drawRect(frame, wash);
        canvas.drawRect(front, feather);
        canvas.restoreToCount(checkpoint);
    }

    private void prepareBlend() {
        preparedWidth = getWidth();
        preparedHeight = getHeight();
        feather.setShader(null);
        fog = null;
        final float width = bitmap.getWidth();
        final float height = bitmap.getHeight();
        final float scale = Math.min(frame.width() / width, frame.height() / height);
        final float fittedWidth = width * scale;
        final float fittedHeight = height * scale;
        final float left = frame.centerX() - fittedWidth * 0.5f;
        // front is top-aligned, so any vertical gap is left below it, which is what replyGap
        // measures.
        front.set(left, frame.top, left + fittedWidth, frame.top + fittedHeight);
        final float sideGap = front.left - frame.left;
        final float replyGap = frame.bottom - front.bottom;
        final boolean horizontal = sideGap > 0.5f;
        if (!horizontal && replyGap <= 0.5f) return;
        final float covering = Math.max(frame.width() / width, frame.height() / height);
        final float coveringWidth = width * covering;
        final float coveringLeft = frame.centerX() - coveringWidth * 0.5f;
        extension.set(coveringLeft, frame.top, coveringLeft + coveringWidth,
                frame.top + height * covering);
        // Hardware bitmaps cannot be drawn into a software canvas.
        if (bitmap.getConfig() != Bitmap.Config.HARDWARE) {
            fog = Bitmap.createBitmap(FOG_PIXELS, FOG_PIXELS, Bitmap.Config.ARGB_8888);
            final Canvas mist = new Canvas(fog);
            // Scaling maps view coordinates onto the 22-pixel bitmap, so extension, given in view
            // coordinates, can be drawn into it unchanged.
            mist.scale(FOG_PIXELS / frame.width(), FOG_PIXELS / frame.height());
            mist.drawBitmap(bitmap, null, extension, image);
        }
        wash.setColor(CreatorTheme.mix(backdrop, Color.BLACK, 0.18f));
        wash.setAlpha(76);
        final BitmapShader art = new BitmapShader(bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(front.left, front.top);
        art.setLocalMatrix(matrix);
        final Shader mask;
        if (horizontal) {
            // The side fade is capped by 12% of the view width and 1.3 times the gap, with at
            // least 2 pixels: a 400 wide view, 300 wide fit and 50 gap give limit 48 and band
            // 0.16, so opacity ramps up over 0 to 0.16 and down over 0.84 to 1.
            final float limit = Math.max(2f, Math.min(frame.width() * 0.12f, sideGap * 1.3f));
            final float band = Math.min(0.22f * fittedWidth, limit) / fittedWidth;
            mask = new LinearGradient(front.left, 0, front.right, 0, new int[]{
                    Color.TRANSPARENT, 0x80000000, Color.BLACK, Color.BLACK,
                    0x80000000, Color.TRANSPARENT}, new float[]{0, band * 0.5f,
                    band, 1 - band, 1 - band * 0.5f, 1}, Shader.TileMode.CLAMP);
        } else {
            // Here band stays in pixels and the null positions space the three colours evenly:
            // height 600, fitted 400 and gap 200 give limit 72, so the image fades over its last
            // 72 pixels.
            final float limit = Math.max(2f, Math.min(frame.height() * 0.12f, replyGap * 0.75f));
            final float band = Math.min(fittedHeight * 0.22f, limit);
            mask = new LinearGradient(0, front.bottom - band, 0, front.bottom, new int[]{
                    Color.BLACK, 0x80000000, Color.TRANSPARENT},
                    null, Shader.TileMode.CLAMP);
        }
        // DST_IN keeps the image's pixels only where the mask is opaque, scaling their alpha by
        // the mask's.
        feather.setShader(new ComposeShader(art, mask, PorterDuff.Mode.DST_IN));
    }

    /**
     * Overwrites the caller's target rect and wash colour; when the fitted image leaves a gap, a
     * cover-scaled copy under a stronger wash fills the frame before the fitted image is drawn on
     * top.
     */
    static void draw(Canvas canvas, Bitmap bitmap, RectF frame, RectF target,
                     Paint image, Paint wash, int backdrop) {
        if (bitmap == null || frame.isEmpty()) return;
        final float width = bitmap.getWidth();
        final float height = bitmap.getHeight();
        final float scale = Math.min(frame.width() / width, frame.height() / height);
        final float fittedWidth = width * scale;
        final float fittedHeight = height * scale;
        // The half-pixel tolerance keeps rounding errors from triggering the backdrop.
        if (fittedWidth < frame.width() - 0.5f || fittedHeight < frame.height() - 0.5f) {
            final float cover = Math.max(frame.width() / width, frame.height() / height);
            final float coveredWidth = width * cover;
            final float left = frame.centerX() - coveredWidth / 2f;
            target.set(left, frame.top, left + coveredWidth, frame.top + height * cover);
            canvas.drawBitmap(bitmap, null, target, image);
            wash.setColor(CreatorTheme.mix(backdrop, Color.BLACK, 0.30f));
            wash.setAlpha(181);
            canvas.drawRect(frame, wash);
        }
        final float left = frame.centerX() - fittedWidth / 2f;
        target.set(left, frame.top, left + fittedWidth, frame.top + fittedHeight);
        canvas.drawBitmap(bitmap, null, target, image);
    }
}
