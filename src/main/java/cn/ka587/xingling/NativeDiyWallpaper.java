/*
 * Installs a drawable as an ImageView's background that paints a theme wallpaper: a base colour or
 * angled gradient, an optional photo scaled to cover the view, and optional frost and glass
 * overlays. bind creates or reuses that Surface and keeps the view's earlier background so clear
 * can put it back. When the photo is to be blurred, prepare hands it to one background thread that
 * renders twenty progressively stronger blur levels. The result comes back through the main
 * Handler to a SoftPhoto, which redraws each still-live Surface that registered with it and still
 * shows that photo.
 */
package cn.ka587.xingling;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/// One photo, blurred once at a fixed resolution. The work is shared by every surface that selects
/// it; surfaces observe it through weak references.
final class NativeDiyWallpaper {
    /**
     * Each finished blur is posted here, so SoftPhoto fields and invalidateSelf are touched on the
     * main thread rather than on the worker.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread serves all blurs, so photos are processed one after another in submission
     * order.
     */
    private static final Executor BLUR_WORKER =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "theme-wallpaper-blur"));
    /**
     * Holds the two most recently requested photos, and a third evicts the least recently used
     * one. An evicted job still finishes and notifies its surfaces, but a later request for that
     * photo starts a fresh blur.
     */
    private static final LruCache<Bitmap, SoftPhoto> CACHE = new LruCache<>(2);
    /**
     * Longest side of the blurred copies; larger photos are scaled down to it, and smaller ones
     * keep their size.
     */
    private static final int BLUR_MAX_SIDE = 320;
    /**
     * Number of precomputed blur levels; Surface.level picks one of them, counting from 1.
     */
    private static final int STEPS = 20;

    /**
     * Reuses a Surface already on the view so its shaders and blur job survive a rebind; otherwise
     * it wraps the current background so clear can restore it. The image drawable is cleared only
     * when a new Surface is installed, so the photo is painted by the background alone.
     */
    static void bind(ImageView view, NativeDiyChatTheme.Config config, NativeTheme.Palette palette, Bitmap photo) {
        Drawable current = view.getBackground();
        Surface surface = current instanceof Surface ? (Surface) current : new Surface(current);
        surface.update(config, palette, photo);
        if (surface != current) {
            view.setImageDrawable(null);
            view.setBackground(surface);
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the background the view had before its first bind; a view without a Surface is left
     * as it is.
     */
    static void clear(ImageView view) {
        Drawable drawable = view.getBackground();
        if (drawable instanceof Surface) {
            view.setBackground(((Surface) drawable).previous);
        }
    }

    /**
     * Returns the shared job for a photo and starts one on the worker if the cache has none. The
     * SoftPhoto is cached before the job runs, so a second caller during the blur gets the same
     * object and waits on it instead of blurring twice.
     */
    private static SoftPhoto prepare(Bitmap photo) {
        SoftPhoto cached = CACHE.get(photo);
        if (cached != null) return cached;
        SoftPhoto soft = new SoftPhoto();
        CACHE.put(photo, soft);
        BLUR_WORKER.execute(() -> {
            Bitmap[] blurred;
            try {
                blurred = buildLevels(photo);
            } catch (RuntimeException rare) {
                // A failed blur completes with null levels, which makes image() fall back to the
                // sharp photo instead of leaving observers waiting forever.
                blurred = null;
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            Bitmap[] output = blurred;
            MAIN.post(() -> soft.complete(output));
        });
        return soft;
    }

    /**
     * Scales the source so its longer side is at most BLUR_MAX_SIDE and converts it to
     * premultiplied colour. Each level then blurs the same unblurred pixels with four box passes
     * (row, column, row, column) of a growing radius. Example: a 1280×960 photo gives scale 0.25
     * and a 320×240 working size.
     */
    private static Bitmap[] buildLevels(Bitmap source) {
        float scale = Math.min(1f, BLUR_MAX_SIDE / (float) Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap capped = Bitmap.createScaledBitmap(source, width, height, true);
        int count = width * height;
        int[] first = new int[count];
        int[] second = new int[count];
        int[] third = new int[count];
        capped.getPixels(first, 0, width, 0, 0, width, height);
        // createScaledBitmap returns the source itself when the size is unchanged, and that bitmap
        // belongs to the caller, so only a real copy is recycled.
        if (capped != source) capped.recycle();
        for (int pixel = 0; pixel < count; pixel++) {            // blur premultiplied colour only
            int argb = first[pixel];
            int alpha = argb >>> 24;
            // Opaque pixels are already premultiplied. For the others, each channel is scaled by
            // alpha/255 with truncation, so transparent pixels stop bleeding their hidden colour
            // into their neighbours.
            if (alpha != 255) {
                first[pixel] = pack(alpha, Color.red(argb) * alpha / 255,
                        Color.green(argb) * alpha / 255, Color.blue(argb) * alpha / 255);
            }
        }
        Bitmap[] levels = new Bitmap[STEPS];
        for (int index = 1; index <= STEPS; index++) {
            // ratio shrinks the radii for photos smaller than BLUR_MAX_SIDE, so each level blurs
            // the same fraction of the image whatever its size.
            float ratio = Math.max(width, height) / (float) BLUR_MAX_SIDE;
            // The radius grows quadratically with the level. At ratio 1, level 1 gives
            // round(0.775) = 1, level 10 gives round(12.7) = 13 and level 20 gives round(36.4) =
            // 36. The radius never drops below 1.
            int radius = Math.max(1, Math.round((0.055f * index * index + 0.72f * index) * ratio));
            // Each level restarts from first, the unblurred premultiplied pixels, and second and
            // third alternate as scratch buffers so the fourth pass leaves the result in third.
            // Two box passes per axis give a tent-shaped falloff instead of a hard-edged box.
            pass(first, second, height, width, width, 1, radius);
            pass(second, third, width, height, 1, width, radius);
            pass(third, second, height, width, width, 1, radius);
            pass(second, third, width, height, 1, width, radius);
            for (int pixel = 0; pixel < count; pixel++) {        // back to straight colour
                int argb = third[pixel];
                int alpha = argb >>> 24;
                // Alpha 0 is skipped to avoid dividing by zero, and alpha 255 needs no change.
                if (alpha <= 0 || alpha >= 255) continue;
                third[pixel] = pack(alpha, rgb(Color.red(argb), alpha),
                        rgb(Color.green(argb), alpha), rgb(Color.blue(argb), alpha));
            }
            // createBitmap copies the array, so third can be overwritten by the next level.
            levels[index - 1] = Bitmap.createBitmap(third, width, height, Bitmap.Config.ARGB_8888);
        }
        return levels;
    }

    /**
     * Undoes premultiplication, rounding to nearest and capping at 255. Example: premultiplied 64
     * at alpha 128 gives (16320 + 64) / 128 = 128.
     */
    private static int rgb(int premultiplied, int alpha) {
        return Math.min(255, (premultiplied * 255 + alpha / 2) / alpha);
    }

    /**
     * Each component must already lie in 0..255; nothing is masked, so a larger value would spill
     * into the next channel.
     */
    private static int pack(int alpha, int red, int green, int blue) {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Runs one box blur along every line of a row-major buffer. lines and length give the number
     * of lines and samples, and the two strides say how to step between lines and between samples,
     * so the same code blurs rows (width, 1) and columns (1, width). Positions outside a line
     * repeat its edge pixel.
     */
    private static void pass(int[] source, int[] target, int lines, int length, int lineStride, int sampleStride,
            int radius) {
        int window = radius * 2 + 1;
        int last = length - 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStride;
            int alpha = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            // Primes the running sums with the window centred on sample 0; offsets below 0 clamp
            // to it, so the first pixel counts radius + 1 times.
            for (int offset = -radius; offset <= radius; offset++) {
                int argb = source[Math.max(0, Math.min(last, offset)) * sampleStride + start];
                alpha += argb >>> 24;
                red += Color.red(argb);
                green += Color.green(argb);
                blue += Color.blue(argb);
            }
            for (int index = 0; index < length; index++) {
                // Adding window / 2 before dividing rounds the mean to nearest. Example: radius 1
                // with samples 10, 10 and 11 gives (31 + 1) / 3 = 10.
                target[index * sampleStride + start] = pack((alpha + window / 2) / window,
                        (red + window / 2) / window, (green + window / 2) / window, (blue + window / 2) / window);
                // Slides the window one step by dropping the sample at index - radius and adding
                // the one at index + radius + 1, both clamped to the line. Each output therefore
                // costs constant time whatever the radius.
                int out = source[Math.max(0, index - radius) * sampleStride + start];
                int in = source[Math.min(last, index + radius + 1) * sampleStride + start];
                alpha += (in >>> 24) - (out >>> 24);
                red += Color.red(in) - Color.red(out);
                green += Color.green(in) - Color.green(out);
                blue += Color.blue(in) - Color.blue(out);
            }
        }
    }

    /**
     * Result holder for one blur job, shared through CACHE by every surface that shows the same
     * photo. levels stays null unless the job succeeds, and complete marks the end either way.
     */
    private static final class SoftPhoto {
        /**
         * Weak references, so a surface dropped with its view can be collected while its blur is
         * still running.
         */
        private final ArrayList<WeakReference<Surface>> observers = new ArrayList<>();
        private Bitmap[] levels;
        private boolean complete;

        /**
         * Registers a surface once. After completion nothing is waited for, because the surface
         * reads levels on its next draw; cleared references are pruned while scanning for a
         * duplicate.
         */
        void watch(Surface surface) {
            if (complete) return;
            Iterator<WeakReference<Surface>> iterator = observers.iterator();
            while (iterator.hasNext()) {
                Surface current = iterator.next().get();
                if (current == surface) return;
                if (current == null) iterator.remove();
            }
            observers.add(new WeakReference<>(surface));
        }

        void complete(Bitmap[] output) {
            levels = output;
            complete = true;
            for (WeakReference<Surface> reference : observers) {
                Surface surface = reference.get();
                // A surface that has since switched to another photo no longer points at this job
                // and is not redrawn.
                if (surface != null && surface.softened == this) surface.invalidateSelf();
            }
            // Cleared because no later notification happens and the list would otherwise keep
            // holding the references.
            observers.clear();
        }

        /**
         * level counts from 1. While blurring, or after a failure, the sharp source is returned,
         * so the sharp photo shows until the blur arrives.
         */
        Bitmap image(int level, Bitmap source) {
            return levels != null ? levels[level - 1] : source;
        }
    }

    /// Draws the wallpaper: base colour or gradient, the cover-scaled photo, and the frost and glass layers.
    private static final class Surface extends Drawable {
        /**
         * Background the view had before the first bind; clear puts it back.
         */
        final Drawable previous;
        private final Paint color = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF crop = new RectF();
        /**
         * Inputs of the last update, compared on the next call to skip or limit work.
         */
        private Bitmap photo;
        /**
         * Blur job for photo; it stays null until a blur is first needed and is reset whenever the
         * photo changes.
         */
        private SoftPhoto softened;
        private int base;
        private int first;
        private int last;
        private int angle;
        /**
         * 0 draws the sharp photo; any other value selects levels[level - 1].
         */
        private int level;
        private boolean light;
        private float opacity;
        private float frost;
        private float glass;
        /**
         * Built by shaders() for the current bounds; a null shader means that layer is not drawn.
         */
        private Shader ground;
        private Shader colorWash;
        private BitmapShader grain;
        private Shader glassVeil;
        private Shader glassLight;
        /**
         * Set by setAlpha and applied to the whole wallpaper as one layer in draw.
         */
        private int drawableAlpha = 255;

        Surface(Drawable previous) {
            this.previous = previous;
        }

        /**
         * Returns early when nothing drawn would change. Otherwise it stores the new inputs,
         * starts a blur job when one is needed, and rebuilds the shaders unless only the blur
         * level changed.
         */
        void update(NativeDiyChatTheme.Config config, NativeTheme.Palette palette, Bitmap source) {
            int colorStart = config.get(NativeDiyChatTheme.Key.WALL);
            int colorEnd = config.on(NativeDiyChatTheme.Key.WALL_GRADIENT)
                    ? config.get(NativeDiyChatTheme.Key.WALL_END) : colorStart;
            float fixedOpacity = config.get(NativeDiyChatTheme.Key.WALL_ALPHA) / 100f;
            float frostLevel = config.on(NativeDiyChatTheme.Key.WALL_FROST)
                    ? config.get(NativeDiyChatTheme.Key.WALL_FROST_LEVEL) / 100f : 0f;
            float glassLevel = config.on(NativeDiyChatTheme.Key.WALL_GLASS)
                    ? config.get(NativeDiyChatTheme.Key.WALL_GLASS_LEVEL) / 100f : 0f;
            float photoBlur = config.get(NativeDiyChatTheme.Key.PHOTO_BLUR) / 100f;
            // Photo blur, frost (up to 48%) and glass (up to 32%) each remove part of the
            // remaining sharpness. Example: photo blur 0, frost 100 and glass off give round(0.48
            // × 20) = 10. All three at 50 give round((1 - 0.5 × 0.76 × 0.84) × 20) = round(13.6) =
            // 14.
            int blurSteps = Math.round((1f - (1f - photoBlur) * (1f - .48f * frostLevel)
                    * (1f - .32f * glassLevel)) * STEPS);
            boolean geometryUnchanged = photo == source && base == palette.background && light == palette.light
                    && first == colorStart && last == colorEnd
                    && angle == config.get(NativeDiyChatTheme.Key.WALL_ANGLE) && opacity == fixedOpacity
                    && frost == frostLevel && glass == glassLevel && level == blurSteps;
            if (geometryUnchanged) return;
            // Same comparison without the blur level, because the level only picks which bitmap
            // draw uses and no shader depends on it.
            boolean shadersChanged = photo != source || base != palette.background || light != palette.light
                    || first != colorStart || last != colorEnd
                    || angle != config.get(NativeDiyChatTheme.Key.WALL_ANGLE) || opacity != fixedOpacity
                    || frost != frostLevel || glass != glassLevel;
            // A new photo needs its own blur job; the old job stays in CACHE for any other surface
            // that uses it.
            if (photo != source) softened = null;
            photo = source;
            base = palette.background;
            light = palette.light;
            first = colorStart;
            last = colorEnd;
            angle = config.get(NativeDiyChatTheme.Key.WALL_ANGLE);
            opacity = fixedOpacity;
            frost = frostLevel;
            glass = glassLevel;
            level = blurSteps;
            // The blur is started only when the photo will be drawn blurred. A job already held is
            // kept when the level drops to 0, so raising the level again needs no new blur.
            if (photo != null && opacity > 0f && level > 0 && softened == null) {
                softened = NativeDiyWallpaper.prepare(photo);
                softened.watch(this);
            }
            // Before layout the bounds may be empty; shaders then returns at once, and
            // onBoundsChange builds the shaders later.
            if (shadersChanged) shaders(getBounds());
            invalidateSelf();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            shaders(bounds);
        }

        /// Rebuilds the gradient shaders for the given bounds.
        private void shaders(Rect bounds) {
            // Empty bounds keep the previous shaders until a non-empty bounds change rebuilds
            // them.
            if (bounds.isEmpty()) return;
            glassVeil = glassLight = colorWash = ground = null;
            // With opacity 0, all shaders stay null and draw paints only the flat base fill.
            if (opacity <= 0f) return;
            if (first != last) {
                double radian = Math.toRadians(angle);
                float cos = (float) Math.cos(radian);
                float sin = (float) Math.sin(radian);
                // reach is half the length of the bounds projected on the gradient direction, so
                // the gradient spans the whole rectangle corner to corner. Example: on 1080×1920,
                // angle 0 gives reach 540, running from the left edge centre to the right edge
                // centre. Angle 90 gives reach 960, running from top to bottom.
                float reach = (Math.abs(cos) * bounds.width() + Math.abs(sin) * bounds.height()) / 2f;
                float centerX = bounds.exactCenterX();
                float centerY = bounds.exactCenterY();
                float startX = centerX - cos * reach;
                float startY = centerY - sin * reach;
                float endX = centerX + cos * reach;
                float endY = centerY + sin * reach;
                ground = new LinearGradient(startX, startY, endX, endY,
                        NativeDiyChatTheme.mix(base, first, opacity), NativeDiyChatTheme.mix(base, last, opacity),
                        Shader.TileMode.CLAMP);
                // The wash tints the photo toward the gradient colours at 24% of the opacity;
                // without a photo, the ground gradient alone shows them.
                if (photo != null)
                    colorWash = new LinearGradient(startX, startY, endX, endY,
                            NativeDiyChatStyle.alpha(first, opacity * .24f),
                            NativeDiyChatStyle.alpha(last, opacity * .24f), Shader.TileMode.CLAMP);
            }
            if (frost > 0f && grain == null)     // the tile is shared by every surface
                grain = new BitmapShader(Grain.TILE, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            if (glass > 0f) {
                float effective = glass * opacity;
                float width = bounds.width();
                float height = bounds.height();
                // Builds a highlight centred near the top-left that fades out at 0.88 of the
                // longer side, and a diagonal veil whose end tint depends on the palette and is
                // stronger on dark palettes (.25 against .13). Both scale with glass times
                // opacity.
                glassLight = new RadialGradient(bounds.left + width * .21f, bounds.top + height * .06f,
                        Math.max(width, height) * .88f,
                        new int[]{NativeDiyChatStyle.alpha(0xFFFFFFFF, .36f * effective),
                                NativeDiyChatStyle.alpha(0xFFFFFFFF, .12f * effective), 0x00FFFFFF},
                        new float[]{0f, .46f, 1f}, Shader.TileMode.CLAMP);
                glassVeil = new LinearGradient(bounds.left, bounds.top, bounds.left + width * .7f, bounds.bottom,
                        new int[]{NativeDiyChatStyle.alpha(0xFFFFFFFF, .09f * effective),
                                NativeDiyChatStyle.alpha(0xFFFFFFFF, .03f * effective),
                                NativeDiyChatStyle.alpha(light ? 0xFF8194AE : 0xFF0E1C30, (light ? .13f : .25f) * effective)},
                        new float[]{0f, .4f, 1f}, Shader.TileMode.CLAMP);
            }
        }

        /**
         * Paints the layers bottom to top: base, photo, colour wash, frost tint, grain, glass veil
         * and highlight.
         */
        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty() || drawableAlpha == 0) return;
            // When setAlpha fades the drawable, everything is drawn into one offscreen layer that
            // is faded once, so the stacked layers do not show through each other.
            int group = drawableAlpha == 255 ? -1 : canvas.saveLayerAlpha(
                    bounds.left, bounds.top, bounds.right, bounds.bottom, drawableAlpha);
            fill(canvas, bounds, NativeDiyChatTheme.mix(base, first, opacity), ground);
            if (photo != null && opacity > 0f) {
                // Uses the blurred bitmap for the current level once it is ready, and the sharp
                // photo otherwise.
                Bitmap image = level > 0 && softened != null ? softened.image(level, photo) : photo;
                // Cover scaling takes the larger of the two ratios, so the image fills the bounds
                // and its overflow is centred. Example: a 320×240 image on 1080×1920 gives scale
                // max(3.375, 8) = 8, a 2560×1920 rectangle with 740 px cut from each side.
                float scale = Math.max(bounds.width() / (float) image.getWidth(),
                        bounds.height() / (float) image.getHeight());
                float cropWidth = image.getWidth() * scale / 2f;
                float cropHeight = image.getHeight() * scale / 2f;
                crop.set(bounds.exactCenterX() - cropWidth, bounds.exactCenterY() - cropHeight,
                        bounds.exactCenterX() + cropWidth, bounds.exactCenterY() + cropHeight);
                int clip = canvas.save();
                // The crop rectangle can reach past the bounds, so the clip keeps the photo inside
                // this drawable.
                canvas.clipRect(bounds);
                picture.setAlpha(Math.round(opacity * 255));
                canvas.drawBitmap(image, null, crop, picture);
                canvas.restoreToCount(clip);
                if (colorWash != null) fill(canvas, bounds, 0xFFFFFFFF, colorWash);
            }
            if (frost > 0f && opacity > 0f) {
                float frostAmount = frost * opacity;
                int muted = NativeDiyChatTheme.mix(base, light ? 0xFFFFFFFF : 0xFFBDCCE0,
                        light ? .58f : .23f);
                // The frost is a tint mixed from the palette background with the grain tile on
                // top. For the grain, the white paint colour only lends its alpha, because the
                // bitmap shader supplies the pixels.
                fill(canvas, bounds, NativeDiyChatStyle.alpha(muted, .46f * frostAmount), null);
                fill(canvas, bounds, NativeDiyChatStyle.alpha(0xFFFFFFFF, .11f * frostAmount), grain);
            }
            if (glassLight != null) {
                fill(canvas, bounds, 0xFFFFFFFF, glassVeil);
                fill(canvas, bounds, 0xFFFFFFFF, glassLight);
            }
            if (group != -1) canvas.restoreToCount(group);
        }

        /**
         * A null shader paints the flat colour; with a shader, the colour's alpha still scales the
         * result.
         */
        private void fill(Canvas canvas, Rect bounds, int hex, Shader shader) {
            color.setColor(hex);
            color.setShader(shader);
            canvas.drawRect(bounds, color);
        }

        @Override
        public void setAlpha(int alpha) {
            drawableAlpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            // The filter is applied to both paints so the photo and every colour layer are
            // filtered alike.
            picture.setColorFilter(filter);
            color.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return drawableAlpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
        }
    }

    /// The paper tile is independent of the theme, so every wallpaper shares the same bitmap.
    private static final class Grain {
        static final Bitmap TILE = tile();

        private static Bitmap tile() {
            // A fixed seed makes the tile identical on every run; each pixel is black or white
            // with an alpha from 12 to 73.
            Random random = new Random(587L);
            int[] pixels = new int[96 * 96];
            for (int pixel = 0; pixel < pixels.length; pixel++)
                pixels[pixel] = (random.nextBoolean() ? 0x00FFFFFF : 0) | ((random.nextInt(62) + 12) << 24);
            return Bitmap.createBitmap(pixels, 96, 96, Bitmap.Config.ARGB_8888);
        }
    }

    private NativeDiyWallpaper() {
    }
}
