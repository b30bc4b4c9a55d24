/*
 * Builds the page that crops a chosen picture into the 16:9 home background frame: it lays out a
 * crop view, a zoom row and an action row, then decodes the picture on a background executor and
 * posts the result back to the main thread to bind it. CropView turns drags, pinches, D-pad keys
 * and accessibility scroll actions into moves and zooms on a CreatorCoverFrame, and calls
 * controls() after each change so the buttons and the percentage label stay current. Confirm reads
 * the frame position, encodes on the same executor and hands the file to the save callback. That
 * callback's message reaches finish, which deletes the file and either leaves the page or shows
 * the error. The busy flag is shared by all of these: it disables the controls and is the value
 * that dismissOverlay reports.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Page for cropping a picture into the fixed 16:9 home background frame. Decoding and encoding run on
 * a background executor; the cropped file is handed to the save callback and deleted afterwards.
 */
final class CreatorCoverCropScreen {
    /**
     * A single-thread executor shared by every instance, so decodes and encodes run one at a time
     * in the order they are submitted.
     */
    private static final Executor IMAGES = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted through this handler because views may only be touched on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final NativeAuthorStudio ui;
    private final BooleanSupplier writable;
    private final BiConsumer<File, Consumer<String>> save;
    private final CropView crop;
    private final TextView amount;
    private final TextView status;
    private final Button less;
    private final Button more;
    private final Button cancel;
    private final Button reset;
    private final Button confirm;
    /**
     * Set by confirm and cleared by finish, so it spans both the encode and the save.
     */
    private boolean busy;

    /**
     * The screen is built only when the host returns a live page. Otherwise nothing is laid out
     * and no decode starts.
     */
    static void open(NativeAuthorStudio parent, android.view.View source, Uri picture,
                     BooleanSupplier allowed, BiConsumer<File, Consumer<String>> save) {
        NativeCreatorCommunity.Page page = parent.host.authorStudioPage("裁剪主页背景图", source);
        if (page.alive()) new CreatorCoverCropScreen(
                new NativeAuthorStudio(parent.host, page), picture, allowed, save);
    }

    private CreatorCoverCropScreen(NativeAuthorStudio studio, Uri picture, BooleanSupplier allowed,
                                   BiConsumer<File, Consumer<String>> save) {
        ui = studio;
        writable = allowed;
        this.save = save;
        CreatorPortfolioChrome.pageTitle(studio);
        CreatorPortfolioChrome.heading(studio, studio.page.body, "横向取景框  16:9", 15, 2);
        CreatorPortfolioChrome.note(studio, studio.page.body,
                "拖动图片调整位置，双指或用按钮缩放。只保存框内画面。", 4);
        // controls is the crop view's change callback, so every pan or zoom updates the buttons
        // and the label.
        crop = new CropView(studio.context, studio.theme, this::controls);
        studio.add(studio.page.body, crop, 10);
        LinearLayout zoom = row();
        // 0.8333333 is about 1/1.2, so one press of each zoom button cancels the other unless the
        // scale was clamped at its minimum or maximum.
        less = button("缩小", false, () -> crop.magnify(0.8333333f));
        more = button("放大", false, () -> crop.magnify(1.2f));
        amount = CreatorPortfolioChrome.type(studio.context, "—", 14,
                CreatorPortfolioChrome.supporting(studio.theme), false);
        amount.setGravity(Gravity.CENTER);
        add(zoom, less, 1, 0);
        add(zoom, amount, 1, 8);
        add(zoom, more, 1, 8);
        studio.add(studio.page.body, zoom, 8);
        Configuration metrics = studio.context.getResources().getConfiguration();
        LinearLayout actions = DirectoryUi.column(studio.context);
        // The action row goes into page.layout only when the screen is at least 490dp tall and the
        // font scale is not above 1.3. Otherwise it is added to the body below the crop view.
        studio.add(metrics.screenHeightDp >= 490 && !(metrics.fontScale > 1.3f)
                ? studio.page.layout : studio.page.body, actions, 6);
        status = CreatorPortfolioChrome.note(studio, actions, "正在准备照片…", 0);
        status.setMinLines(1);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout controls = row();
        cancel = button("取消", false, studio.host::authorStudioBack);
        reset = button("恢复居中", false, crop::reset);
        confirm = button("确认", true, this::confirm);
        add(controls, cancel, 1, 0);
        add(controls, reset, 1.24f, 8);
        add(controls, confirm, 1, 8);
        studio.add(actions, controls, 8);
        // The page reads busy through this supplier, so it sees true while a crop is being encoded
        // or saved.
        studio.page.dismissOverlay = () -> busy;
        // Leaving the page drops the crop view's image and geometry.
        studio.page.exit = crop::clear;
        // At this point geometry is still null, so every control except cancel is disabled and the
        // label shows a dash.
        controls();

        // The background task is given the application context rather than the page's context.
        android.content.Context safe = studio.context.getApplicationContext();
        IMAGES.execute(() -> {
            CreatorCoverImage image = null;
            try {
                // OutOfMemoryError is also caught, so a picture too large to decode ends in the
                // "cannot read" message instead of escaping the task.
                image = CreatorCoverImage.read(safe, picture);
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
                // A failed decode leaves the image null; the main thread reports it.
            }
            CreatorCoverImage decoded = image;
            MAIN.post(() -> {
                // The page may have closed during the decode. In that case no view is touched.
                if (!studio.page.alive()) {
                    return;
                }
                // Write permission is checked again after decoding. If it was lost, the image is
                // never bound and the controls stay disabled.
                if (!writable.getAsBoolean()) {
                    status.setText("当前账号或页面已变更，请返回后重试。");
                } else if (decoded == null) {
                    status.setText("照片无法读取。请取消并重新选择。");
                } else {
                    status.setText("");
                    crop.bind(decoded);
                }
                controls();
            });
        });
    }

    private LinearLayout row() {
        LinearLayout out = new LinearLayout(ui.context);
        out.setBaselineAligned(false);
        out.setGravity(Gravity.CENTER_VERTICAL);
        return out;
    }

    /**
     * A zero width with a weight makes the row share its space by weight. before is a start margin
     * in dp, converted by ui.d.
     */
    private void add(LinearLayout row, View child, float weight, int before) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        params.setMarginStart(ui.d(before));
        row.addView(child, params);
    }

    private Button button(String text, boolean filled, Runnable action) {
        Button out = CreatorPortfolioChrome.button(ui, text, filled, action);
        out.setPaddingRelative(ui.d(5), ui.d(7), ui.d(5), ui.d(7));
        return out;
    }

    private void controls() {
        // The && short-circuits, so canShrink and canEnlarge are only called when geometry exists.
        boolean usable = crop.geometry != null && !busy;
        crop.setEnabled(usable);
        less.setEnabled(usable && crop.geometry.canShrink());
        more.setEnabled(usable && crop.geometry.canEnlarge());
        cancel.setEnabled(!busy);
        reset.setEnabled(usable);
        confirm.setEnabled(usable);
        // For example, a freshly bound image is at its initial scale and shows "100%". The text
        // and content description are rewritten only when the value differs.
        String percent = crop.geometry == null ? "—" : crop.geometry.percent() + "%";
        if (!percent.contentEquals(amount.getText())) {
            amount.setText(percent);
            amount.setContentDescription("当前缩放：" + percent);
        }
    }

    private void confirm() {
        // Taps are ignored while a job is running, before an image is bound, or when this page is
        // not in front.
        if (busy || crop.geometry == null || !ui.page.front()) {
            return;
        }
        if (!writable.getAsBoolean()) {
            status.setText("当前账号或页面已变更，请返回后重试。");
            return;
        }
        // busy is set and controls() is called before any work is queued, so a second tap cannot
        // start a second encode.
        busy = true;
        controls();
        status.setText("正在处理裁剪…");
        CreatorCoverImage picture = crop.image;
        CreatorCoverFrame frame = crop.geometry;
        // The rectangle is read on the main thread: the whole picture's placement in 1440×810
        // frame space, which may extend past the frame. encode receives this snapshot instead of
        // the live frame.
        RectF source = new RectF(frame.left(), frame.top(),
                frame.left() + frame.width(), frame.top() + frame.height());
        java.io.File cacheRoot = ui.context.getCacheDir();
        IMAGES.execute(() -> {
            File encoded = null;
            try {
                // A failure leaves encoded null, which the main-thread step below reports as an
                // incomplete crop.
                encoded = picture.encode(cacheRoot, source);
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
                // A failed encode leaves the file null; the main thread reports it.
            }
            File file = encoded;
            MAIN.post(() -> {
                // A missing file gives the retry message. A file whose page closed or lost write
                // permission gives the changed message. finish deletes the file in both cases.
                if (!ui.page.alive() || !writable.getAsBoolean() || file == null) {
                    finish(file, file == null
                            ? "裁剪未完成，请重试。" : "当前账号或页面已变更，请返回后重试。");
                    return;
                }
                status.setText("正在保存背景图…");
                // save must eventually call back with a message. null means success, and any other
                // value is shown as the error.
                save.accept(file, message -> finish(file, message));
            });
        });
    }

    /**
     * Each confirm ends here. The temporary file is deleted and busy is cleared before the alive
     * check, so this state resets even if the page is gone. On success the page goes back only if
     * it is still the creator's top page.
     */
    private void finish(File file, String error) {
        if (file != null) {
            file.delete();
        }
        busy = false;
        if (!ui.page.alive()) {
            return;
        }
        controls();
        if (error == null) {
            if (ui.host.isCreatorTop(ui.page)) {
                ui.host.authorStudioBack();
            }
        } else {
            status.setText(error);
        }
    }

    private static final class CropView extends View {
        /**
         * ARGB: translucent black drawn over everything outside the frame.
         */
        private static final int SCRIM = 0xA0000000;

        /**
         * Bitmap filtering and dithering smooth the scaled photo drawn with this paint.
         */
        private final Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final Runnable changed;
        private final ScaleGestureDetector pinch;
        /**
         * The 16:9 frame in view pixels, centred in the view by onSizeChanged.
         */
        private final RectF frame = new RectF();
        /**
         * Where the whole scaled photo lands in view pixels, recomputed on every draw.
         */
        private final RectF picture = new RectF();
        private CreatorCoverImage image;
        private CreatorCoverFrame geometry;
        /**
         * View pixels per frame unit. The 0.001 floor keeps localX, localY and the drag division
         * from dividing by zero.
         */
        private float units = 1f;
        /**
         * The pointer that drives panning. It is invalid while a second finger is down and after
         * the gesture ends.
         */
        private int dragPointer = MotionEvent.INVALID_POINTER_ID;
        private float lastX;
        private float lastY;
        /**
         * The pinch focus from the previous scale step. It is passed as the old focus so the
         * picture follows the fingers' travel as well as their spread.
         */
        private float focusX;
        private float focusY;

        CropView(android.content.Context context, CreatorTheme theme, Runnable changed) {
            super(context);
            this.changed = changed;
            setTag("creator_cover_crop_window");
            setBackground(CreatorGlass.round(context, theme.media, 20f, theme.line));
            setClipToOutline(true);
            setFocusable(true);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription("横向裁剪预览。拖动调整位置，双指缩放");
            pinch = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScaleBegin(ScaleGestureDetector detector) {
                            focusX = detector.getFocusX();
                            focusY = detector.getFocusY();
                            // Returning false when there is no image or the view is disabled makes
                            // the detector ignore the pinch.
                            return geometry != null && isEnabled();
                        }

                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            if (geometry == null || !isEnabled()) {
                                return false;
                            }
                            float currentX = detector.getFocusX();
                            float currentY = detector.getFocusY();
                            geometry.zoom(detector.getScaleFactor(),
                                    localX(focusX), localY(focusY),
                                    localX(currentX), localY(currentY));
                            focusX = currentX;
                            focusY = currentY;
                            refresh();
                            return true;
                        }
                    });
            // Only two-finger pinches zoom. Double-tap-drag and stylus-button scaling are turned
            // off.
            pinch.setQuickScaleEnabled(false);
            pinch.setStylusScaleEnabled(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int safe = CreatorGlass.dp(getContext(),
                    getResources().getConfiguration().screenHeightDp);
            // The height cap is 540dp, but never less than 168dp, and otherwise the screen height
            // minus 246dp. For example, with a 700dp screen the cap is 454dp, so a 360dp-wide view
            // gets min(511dp, 454dp) = 454dp.
            int maximum = Math.min(dp(540), Math.max(dp(168), safe - dp(246)));
            int height = Math.min(Math.round(width * 1.42f), maximum);
            super.setMeasuredDimension(
                    resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            int margin = dp(10);
            float usableWidth = width - margin * 2f;
            float usableHeight = height - margin * 2f;
            // The largest scale at which the 1440×810 frame fits within a 10dp inset. For example,
            // with 1000×1200 px and a 30 px margin: min(940/1440, 1140/810) ≈ 0.653, giving a
            // frame of about 940×529 px.
            units = Math.max(0.001f, Math.min(
                    usableWidth / CreatorCoverFrame.WIDTH,
                    usableHeight / CreatorCoverFrame.HEIGHT));
            float frameWidth = CreatorCoverFrame.WIDTH * units;
            float frameHeight = CreatorCoverFrame.HEIGHT * units;
            frame.set((width - frameWidth) * 0.5f, (height - frameHeight) * 0.5f,
                    (width + frameWidth) * 0.5f, (height + frameHeight) * 0.5f);
        }

        private int dp(float value) {
            return CreatorGlass.dp(getContext(), value);
        }

        /**
         * Converts a view x coordinate to frame units, with the frame's left edge at 0.
         */
        private float localX(float x) {
            return (x - frame.left) / units;
        }

        private float localY(float y) {
            return (y - frame.top) / units;
        }

        void bind(CreatorCoverImage value) {
            image = value;
            // The geometry uses the decoded bitmap's pixel size. bind does not run the change
            // callback, so the caller calls controls() itself.
            geometry = new CreatorCoverFrame(value.photo.getWidth(), value.photo.getHeight());
            invalidate();
        }

        void clear() {
            image = null;
            geometry = null;
            invalidate();
        }

        void reset() {
            if (!isEnabled() || geometry == null) {
                return;
            }
            geometry.reset();
            refresh();
        }

        void magnify(float factor) {
            if (!isEnabled() || geometry == null) {
                return;
            }
            // The old focus and new focus are both the frame centre, so the button zoom keeps the
            // centre point fixed.
            geometry.zoom(factor,
                    CreatorCoverFrame.WIDTH * 0.5f, CreatorCoverFrame.HEIGHT * 0.5f,
                    CreatorCoverFrame.WIDTH * 0.5f, CreatorCoverFrame.HEIGHT * 0.5f);
            refresh();
        }

        /**
         * Redraws the view and notifies the screen, which refreshes the buttons and the
         * percentage.
         */
        private void refresh() {
            invalidate();
            changed.run();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            if (image != null) {
                float left = frame.left + geometry.left() * units;
                float top = frame.top + geometry.top() * units;
                picture.set(left, top, left + geometry.width() * units, top + geometry.height() * units);
                int checkpoint = canvas.save();
                canvas.clipOutRect(frame);
                // Clipping out the frame draws only the part of the photo outside it, which the
                // scrim then dims.
                canvas.drawBitmap(image.photo, null, picture, paint);
                canvas.restoreToCount(checkpoint);
            }
            paint.setColor(SCRIM);
            canvas.drawRect(0, 0, getWidth(), frame.top, paint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
            if (image != null) {
                paint.setColor(0xFFFFFFFF);
                // The area inside the frame is left to image.draw, which receives both rectangles
                // and the paint reset to white.
                image.draw(canvas, frame, picture, paint);
            }
            // The border is a dark stroke with a narrower light stroke on top, and both are
            // thicker while the view has focus.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(hasFocus() ? 3 : 2));
            paint.setColor(0xD2000000);
            canvas.drawRect(frame, paint);
            paint.setStrokeWidth(Math.max(1f, dp(hasFocus() ? 2 : 1)));
            paint.setColor(0xEEFFFFFF);
            canvas.drawRect(frame, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false lets touches pass through while there is no image or the screen is
            // busy.
            if (!isEnabled() || geometry == null) {
                return false;
            }
            // Every event is fed to the detector first, so isInProgress reflects this event.
            pinch.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (getParent() != null) {
                        // This keeps scrolling parents from taking over a drag. It is released on
                        // up or cancel.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    track(event, 0);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger stops panning. Dragging resumes only after POINTER_UP leaves
                    // one finger, which then becomes the tracked pointer.
                    dragPointer = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1 && !pinch.isInProgress()) {
                        // findPointerIndex returns -1 for the invalid id, so moves after a pinch
                        // are ignored until a pointer is tracked again.
                        int index = event.findPointerIndex(dragPointer);
                        if (index >= 0) {
                            float x = event.getX(index);
                            float y = event.getY(index);
                            // The view-pixel delta is divided by units to get frame units. For
                            // example, a 65 px drag at units 0.65 moves the picture 100 units.
                            geometry.move((x - lastX) / units, (y - lastY) / units);
                            lastX = x;
                            lastY = y;
                            refresh();
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // With two pointers, 1 - actionIndex is the finger that stays. Tracking it
                    // restarts lastX and lastY there, so the picture does not jump. With three or
                    // more fingers nothing is tracked.
                    if (event.getPointerCount() == 2) {
                        track(event, 1 - event.getActionIndex());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragPointer = MotionEvent.INVALID_POINTER_ID;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        private void track(MotionEvent event, int index) {
            dragPointer = event.getPointerId(index);
            lastX = event.getX(index);
            lastY = event.getY(index);
        }

        @Override
        protected void onFocusChanged(boolean gained, int direction, Rect previous) {
            super.onFocusChanged(gained, direction, previous);
            invalidate();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // A key is consumed only if the picture actually moved. Otherwise it falls through to
            // super, so focus navigation can continue.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (nudge(-1, 0)) return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (nudge(1, 0)) return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (nudge(0, -1)) return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (nudge(0, 1)) return true;
                    break;
                default:
                    break;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Scroll actions are offered only while an image is bound and the view is enabled.
            if (!isEnabled() || geometry == null) {
                return;
            }
            action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT, "向左移动图片");
            action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT, "向右移动图片");
            action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, "向上移动图片");
            action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN, "向下移动图片");
        }

        private static void action(AccessibilityNodeInfo info,
                                   AccessibilityNodeInfo.AccessibilityAction source,
                                   String label) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(source.getId(), label));
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.getId()
                    && nudge(-1, 0)) {
                return true;
            }
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.getId()
                    && nudge(1, 0)) {
                return true;
            }
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.getId()
                    && nudge(0, -1)) {
                return true;
            }
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.getId()
                    && nudge(0, 1)) {
                return true;
            }
            return super.performAccessibilityAction(action, arguments);
        }

        /**
         * Each step is one twelfth of the frame: 120 units horizontally or 67.5 vertically. It
         * returns false when clamping leaves the position unchanged.
         */
        private boolean nudge(int horizontal, int vertical) {
            if (!isEnabled() || geometry == null) {
                return false;
            }
            float oldLeft = geometry.left();
            float oldTop = geometry.top();
            geometry.move(horizontal * CreatorCoverFrame.WIDTH / 12f,
                    vertical * CreatorCoverFrame.HEIGHT / 12f);
            if (oldLeft == geometry.left() && oldTop == geometry.top()) {
                return false;
            }
            refresh();
            return true;
        }
    }
}
