/*
 * Image view that decodes a bundled background for its current orientation on a single shared
 * background thread whenever its size changes. The serial counter and the closed flag decide
 * whether a finished decode may still be shown, and cancelDecode drops the previous task. close
 * stops further decodes and releases the drawable.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class NativeMemoryArt extends ImageView {
    private static final String ROOT = "static/assets/memory-story/backgrounds/uhd/memory-clarity-";
    /**
     * Caps decoded output at 3840 by 2160, or 8294400 pixels.
     */
    private static final int PIXEL_BUDGET = 3840 * 2160;
    /**
     * One thread with an unbounded queue; the core thread ends after 12 idle seconds.
     */
    private static final ThreadPoolExecutor DECODE = new ThreadPoolExecutor(1, 1, 12, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(), runnable -> new Thread(runnable, "memory-uhd"));

    static { DECODE.allowCoreThreadTimeOut(true); }

    private Future<?> pending;
    private boolean closed;
    /**
     * Incremented on every size change; a result is applied only if its captured value still
     * matches.
     */
    private int serial;

    NativeMemoryArt(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
        super.onSizeChanged(width, height, previousWidth, previousHeight);
        if (closed || width <= 0 || height <= 0) return;
        cancelDecode();
        int expected = ++serial;
        // Square views count as portrait.
        String orientation = width > height ? "landscape" : "portrait";
        String path = ROOT + orientation + "-v1.webp";
        AssetManager assets = getContext().getApplicationContext().getAssets();
        pending = DECODE.submit(() -> {
            try {
                ImageDecoder.Source source = ImageDecoder.createSource(assets, path);
                Drawable art = ImageDecoder.decodeDrawable(source, (decoder, info, src) -> {
                    double iw = info.getSize().getWidth(), ih = info.getSize().getHeight();
                    // fill is the scale that covers the view, and nativeLimit keeps output within
                    // the budget and never enlarges; a 7680x4320 image in a 1080x2400 view gives
                    // fill 0.556 and limit 0.5, so it decodes at 3840x2160.
                    double fill = Math.max(width / iw, height / ih);
                    double nativeLimit = Math.min(1.0, Math.sqrt((double) PIXEL_BUDGET / (iw * ih)));
                    double scale = Math.min(fill, nativeLimit);
                    decoder.setTargetSize(Math.max(1, (int) Math.ceil(iw * scale)),
                        Math.max(1, (int) Math.ceil(ih * scale)));
                });
                // post hands the result to the UI thread, where the serial check drops results
                // from older sizes.
                post(() -> { if (!closed && expected == serial) setImageDrawable(art); });
            } catch (IOException | RuntimeException error) {
                Log.w("XinglingMemory", "Unable to decode bundled memory art", error);
            }
        });
    }

    private void cancelDecode() {
        if (pending == null) return;
        // Passing false lets a decode that is already running finish; its result is then ignored
        // by the serial or closed check.
        pending.cancel(false);
        // The Future is also the queued task, so this removes a decode that has not started yet.
        if (pending instanceof Runnable) DECODE.remove((Runnable) pending);
        pending = null;
    }

    void close() {
        closed = true;
        cancelDecode();
        setImageDrawable(null);
    }
}
