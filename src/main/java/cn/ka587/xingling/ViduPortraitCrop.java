/*
 * Turns a picked image into a portrait JPEG for upload. decode reads only JPEG, PNG or WebP,
 * shrinks the image so its longest edge is at most 3072 pixels, and turns any failure into a
 * ViduRequest.Failure with a user message. open shows a dialog that holds an Editor preview, a
 * ratio spinner and three sliders. The slider positions are the whole crop state: Editor.position
 * turns them into a rectangle in photo pixels, and draw stretches that rectangle to fill a target.
 * When the user confirms, the dialog takes a Selection snapshot, and Selection.jpeg renders it at
 * the chosen width by 1600 pixels.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Decodes a JPEG, PNG or WebP image and crops it to a portrait reference image before upload. */
final class ViduPortraitCrop {
    /**
     * Receives the crop when the positive button is pressed; open calls it from that button's
     * click handler with a fresh Selection.
     */
    interface Confirmed { void save(Selection selection); }

    /**
     * Output widths, indexed by spinner position; each is paired with HEIGHT: 900/1600 is 9:16,
     * 1200/1600 is 3:4 and 1280/1600 is 4:5.
     */
    private static final int[] WIDTHS = {900, 1200, 1280};
    private static final int HEIGHT = 1600;
    /**
     * Longest edge, in pixels, that a decoded source keeps; larger images are scaled down to it.
     */
    private static final int SOURCE_EDGE = 3072;

    static Bitmap decode(ContentResolver resolver, Uri uri) throws IOException {
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(resolver, uri);
            return ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
                String type = info.getMimeType();
                // The header listener runs before pixels are decoded, so other formats are
                // rejected cheaply; the catch below turns the exception into the user message.
                if (!"image/jpeg".equals(type) && !"image/png".equals(type)
                        && !"image/webp".equals(type)) {
                    throw new IllegalArgumentException("unsupported raster");
                }
                Size size = info.getSize();
                // Example: a 6000×4000 image gives scale 3072/6000 = 0.512, so it decodes to
                // 3072×2048; min with 1f means small images are never enlarged.
                float scale = Math.min(1f, (float) SOURCE_EDGE
                        / Math.max(size.getWidth(), size.getHeight()));
                // Math.max(1, …) keeps each side at least one pixel for extremely thin images.
                decoder.setTargetSize(Math.max(1, Math.round(size.getWidth() * scale)),
                        Math.max(1, Math.round(size.getHeight() * scale)));
                // A software bitmap can be drawn onto the software Canvas in Selection.jpeg;
                // hardware bitmaps cannot be used there.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
            });
        } catch (SecurityException ignored) {
            throw new ViduRequest.Failure("文件读取权限已失效，请重新选择。旧参考图没有改变。");
        } catch (IOException | IllegalArgumentException | OutOfMemoryError ignored) {
            throw new ViduRequest.Failure("无法读取图片。请选择可正常打开的 JPG、PNG 或 WebP；旧参考图没有改变。");
        }
    }

    /** Shows the crop dialogue with ratio choice, sliders and the crop preview. */
    static AlertDialog open(ViduControls owner, Bitmap bitmap, Confirmed confirmed) {
        Activity activity = owner.owner;
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = owner.column();
        body.setPadding(owner.dp(20), owner.dp(4), owner.dp(20), owner.dp(10));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        owner.add(body, owner.text("拖动或双指缩放，也可用滑杆调整。只上传框内的画面；取消会保留旧图。",
                14, true), 4);

        // Built before the sliders exist; its zoom, x and y fields stay null until the addSlider
        // calls below, and onDraw and onTouchEvent check zoom for that reason.
        Editor editor = new Editor(owner, bitmap);
        LinearLayout.LayoutParams editorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editorParams.gravity = Gravity.CENTER_HORIZONTAL;
        editorParams.topMargin = owner.dp(12);
        body.addView(editor, editorParams);

        TextView ratioLabel = owner.text("竖屏比例", 14, false);
        Spinner ratio = new Spinner(activity, Spinner.MODE_DROPDOWN);
        ratio.setId(View.generateViewId());
        ratioLabel.setLabelFor(ratio.getId());
        ratio.setMinimumHeight(owner.dp(48));
        ArrayAdapter<String> ratios = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,
                new String[]{"9:16", "3:4", "4:5"});
        ratios.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ratio.setAdapter(ratios);
        owner.add(body, ratioLabel, 10);
        owner.add(body, ratio, 0);
        ratio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {
                // The width changes the preview's aspect ratio, so the view must be measured again
                // (requestLayout) as well as redrawn.
                editor.width = WIDTHS[position];
                editor.requestLayout();
                editor.invalidate();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Zoom progress 0..300 stands for 100%..400%; the position sliders run 0..100 and start at
        // 50, which centres the frame.
        editor.zoom = addSlider(owner, body, "缩放", 300, 0, editor);
        editor.x = addSlider(owner, body, "水平位置", 100, 50, editor);
        editor.y = addSlider(owner, body, "垂直位置", 100, 50, editor);

        // The negative button has no listener and only dismisses, leaving the caller's old image
        // in place.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("裁剪参考图")
                .setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认裁剪并上传", (ignored, which) ->
                        confirmed.save(editor.selection()))
                .create();
        // AlertDialog builds its buttons when it is shown, and getButton returns null before then,
        // so the loop below must come after show.
        dialog.show();
        int[] actions = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
        for (int action : actions) {
            Button button = dialog.getButton(action);
            // Both the TextView minimums and the View minimums are set, because a button's size is
            // held to whichever applies, keeping a 48 dp touch target.
            button.setAllCaps(false);
            button.setMinHeight(owner.dp(48));
            button.setMinimumHeight(owner.dp(48));
            button.setMinWidth(owner.dp(48));
            button.setMinimumWidth(owner.dp(48));
        }
        return dialog;
    }

    /**
     * Links the label to the bar for accessibility and sets a spoken percentage; max == 300 marks
     * the zoom slider, whose 0..300 reads as 100%..400%.
     */
    private static SeekBar addSlider(ViduControls owner, LinearLayout body, String label,
                                     int max, int value, View editor) {
        TextView text = owner.text(label, 14, false);
        SeekBar bar = new SeekBar(owner.owner);
        bar.setId(View.generateViewId());
        text.setLabelFor(bar.getId());
        bar.setMax(max);
        bar.setProgress(value);
        bar.setMinimumHeight(owner.dp(48));
        bar.setStateDescription((max == 300 ? value + 100 : value) + "%");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                seekBar.setStateDescription((max == 300 ? progress + 100 : progress) + "%");
                // Only a redraw is needed: onDraw calls position, which reads the current progress
                // again.
                editor.invalidate();
            }
        });
        owner.add(body, text, 6);
        owner.add(body, bar, 0);
        return bar;
    }

    /** Selected area of a photo, encoded as a JPEG at the chosen portrait size. */
    static final class Selection {
        /**
         * The bitmap is shared with the editor, not copied; area is copied so later slider moves
         * cannot change a snapshot already taken.
         */
        private final Bitmap photo;
        private final RectF area;
        private final int width;

        Selection(Bitmap photo, RectF area, int width) {
            this.photo = photo;
            this.area = new RectF(area);
            this.width = width;
        }

        /**
         * Renders the area into a width×1600 bitmap on white, then encodes it at quality 90. Empty
         * output, or output over 10 MiB, fails. Any error becomes a Failure. Only the temporary
         * output bitmap is recycled; the source photo is left alone.
         */
        byte[] jpeg() throws IOException {
            Bitmap output = null;
            try {
                output = Bitmap.createBitmap(width, HEIGHT, Bitmap.Config.ARGB_8888);
                draw(new Canvas(output), photo, area, width, HEIGHT, new Paint(Paint.FILTER_BITMAP_FLAG));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (!output.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                        || bytes.size() == 0 || bytes.size() > 10 * 1024 * 1024) {
                    throw new IOException("encode");
                }
                return bytes.toByteArray();
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
                throw new ViduRequest.Failure("无法生成裁剪后的参考图，请重新选择图片。旧图仍保留。");
            } finally {
                if (output != null) output.recycle();
            }
        }
    }

    /**
     * Crop preview. It stores no crop of its own: touches and pinches only move the sliders, and
     * position derives the area from them.
     */
    private static final class Editor extends View {
        final Bitmap photo;
        final Paint brush = new Paint(Paint.FILTER_BITMAP_FLAG);
        final RectF area = new RectF();
        SeekBar zoom, x, y;
        int width = WIDTHS[0];
        final int limit;
        final ScaleGestureDetector pinch;
        /**
         * Pan values are kept as floats across a drag, so moves smaller than one slider step still
         * add up; pinchZoom is the zoom percentage, kept between 100 and 400.
         */
        float panX, panY, lastX, lastY, pinchZoom;
        boolean drag;

        Editor(ViduControls owner, Bitmap bitmap) {
            super(owner.owner);
            photo = bitmap;
            // Preview height: half the screen height, kept between 160 and 368 dp.
            int screen = owner.owner.getResources().getConfiguration().screenHeightDp;
            // Example: a 640 dp screen gives 320 dp; a 900 dp screen gives 450, which is capped at
            // 368 dp.
            limit = owner.dp(Math.min(368, Math.max(160, screen / 2)));
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription("裁剪后的图片预览。可用下方滑杆调整构图。");
            pinch = new ScaleGestureDetector(owner.owner,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // A pinch starts from the slider's current percentage and ends any drag, so
                    // the next one-finger move starts a new pan.
                    pinchZoom = zoom.getProgress() + 100;
                    drag = false;
                    return true;
                }
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    // Example: at 150%, a scale factor of 1.2 gives 180%, so progress becomes 80;
                    // the slider's listener then redraws.
                    pinchZoom = Math.max(100f, Math.min(400f,
                            pinchZoom * detector.getScaleFactor()));
                    zoom.setProgress(Math.round(pinchZoom) - 100);
                    return true;
                }
            });
            // With quick scale off, double-tap-and-drag stays a pan instead of a zoom.
            pinch.setQuickScaleEnabled(false);
        }

        /**
         * The height is capped by limit, by a bounded height spec, and by what the available width
         * allows at width:1600; the width then follows from that height. Example: available 1000
         * px, limit 900 px, width 900 gives heights 900 and 1777, so height is 900 and width is
         * 900·900/1600 = 506.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int available = MeasureSpec.getSize(widthSpec);
            int maxHeight = limit;
            if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                maxHeight = Math.min(maxHeight, MeasureSpec.getSize(heightSpec));
            }
            maxHeight = Math.min(maxHeight, Math.max(1, available * HEIGHT / width));
            super.setMeasuredDimension(Math.min(available,
                    Math.max(1, maxHeight * width / HEIGHT)), maxHeight);
        }

        /**
         * fit is the largest scale at which a width×1600 frame fits inside the photo; zoom divides
         * it. Example: a 3072×2048 photo at 900 wide gives fit = min(3.41, 1.28) = 1.28, so at
         * 100% the frame is 1152×2048 and x = 50 puts left at (3072−1152)·0.5 = 960; at 200% the
         * frame is 576×1024.
         */
        void position() {
            float fit = Math.min((float) photo.getWidth() / width,
                    (float) photo.getHeight() / HEIGHT);
            float scale = fit * 100f / (zoom.getProgress() + 100);
            float frameWidth = width * scale;
            float frameHeight = HEIGHT * scale;
            float left = Math.max(0, photo.getWidth() - frameWidth)
                    * x.getProgress() / 100f;
            float top = Math.max(0, photo.getHeight() - frameHeight)
                    * y.getProgress() / 100f;
            area.set(left, top, left + frameWidth, top + frameHeight);
        }

        /**
         * position runs first, so the snapshot matches the sliders even if no draw has happened
         * since the last change.
         */
        Selection selection() {
            position();
            return new Selection(photo, area, width);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn before the sliders exist or before layout gives the view a size.
            if (zoom != null && getWidth() != 0 && getHeight() != 0) {
                position();
                ViduPortraitCrop.draw(canvas, photo, area, getWidth(), getHeight(), brush);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (zoom == null || getWidth() == 0 || getHeight() == 0) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Keep parent views from intercepting the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                drag = false;
            }
            // The detector sees every event first, so isInProgress below is current.
            pinch.onTouchEvent(event);
            // One finger pans. The first event only reads the slider positions and records the
            // point. Any other event, such as a second finger, clears drag, so the next move
            // starts again from the sliders.
            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                    && event.getPointerCount() == 1 && !pinch.isInProgress()) {
                float nextX = event.getX(), nextY = event.getY();
                if (!drag) {
                    panX = x.getProgress();
                    panY = y.getProgress();
                    drag = true;
                } else {
                    // The frame must be up to date so that finger pixels convert to photo pixels
                    // (area.width()/getWidth()) and then to slider percent (100/(photo width −
                    // frame width)). Example: a 500 px view, a 1152 px frame and a 3072 px photo:
                    // 10 px becomes 23.04 photo px, which is 1.2 percent. Math.max(1, …) avoids
                    // dividing by zero when the frame spans the whole photo.
                    position();
                    // Drag the picture under the frame, not the crop window itself. A rightward drag
                    // shows content further left on the picture and therefore lowers x.
                    panX = clamp(panX - (nextX - lastX) * area.width() / getWidth() * 100f
                            / Math.max(1, photo.getWidth() - area.width()));
                    // A downward drag shows content higher on the picture and lowers y.
                    panY = clamp(panY - (nextY - lastY) * area.height() / getHeight() * 100f
                            / Math.max(1, photo.getHeight() - area.height()));
                    // Move the sliders to follow the drag.
                    x.setProgress(Math.round(panX));
                    y.setProgress(Math.round(panY));
                }
                lastX = nextX;
                lastY = nextY;
            } else {
                drag = false;
            }
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }

        private static float clamp(float value) {
            return Math.max(0, Math.min(100, value));
        }
    }

    /**
     * Used for both the on-screen preview and the exported JPEG. The area is scaled separately in
     * x and y; because the area's ratio is width:1600, the two scales match for export, and in the
     * preview they match up to rounding in onMeasure.
     */
    private static void draw(Canvas canvas, Bitmap photo, RectF area,
                             int width, int height, Paint paint) {
        // White fills any part of the target that the photo does not cover.
        canvas.drawColor(Color.WHITE);
        // Stretch the selected area to fill the target size exactly.
        float scaleX = width / area.width();
        float scaleY = height / area.height();
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        // After translate and scale, photo point (area.left, area.top) lands at the origin; the
        // bitmap is drawn at its own size, so its coordinates stay in photo pixels.
        canvas.translate(-area.left * scaleX, -area.top * scaleY);
        canvas.scale(scaleX, scaleY);
        canvas.drawBitmap(photo, null, new RectF(0, 0, photo.getWidth(), photo.getHeight()), paint);
        canvas.restore();
    }
}
