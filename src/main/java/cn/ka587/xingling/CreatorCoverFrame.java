/*
 * Holds the pan and zoom of a source image inside a fixed 1440×810 frame. scale is frame units per
 * source pixel, and left and top place the scaled image's corner in frame units. The scale limits
 * are fixed at construction from the source size. reset, move and zoom each end in constrain, so
 * the position is always clamped.
 */
package cn.ka587.xingling;

/**
 * Pan and zoom state of a source image inside a fixed 16:9 crop frame. All coordinates are in the
 * fixed 1440×810 frame space: two axes of pan plus uniform scale, clamped after every change.
 */
final class CreatorCoverFrame {
    static final int WIDTH = 1440;
    static final int HEIGHT = 810;
    static final float MINIMUM_RATIO = 0.8f;
    static final float MAXIMUM_RATIO = 5f;
    private final int sourceWidth;
    private final int sourceHeight;
    private final float minimum;
    private final float maximum;
    private final float initial;
    private float scale;
    private float left;
    private float top;

    /**
     * For example, 1080 gives 607.5.
     */
    static float heightForWidth(int viewportWidth) {
        return viewportWidth * (float) HEIGHT / WIDTH;
    }

    static boolean isExportRatio(int width, int height) {
        // Long multiplication avoids int overflow in the cross-product. For example, 1920×1080
        // passes because 1920·810 equals 1080·1440.
        return width > 0 && height > 0 && width * (long) HEIGHT == height * (long) WIDTH;
    }

    CreatorCoverFrame(int sourceWidth, int sourceHeight) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        float horizontal = WIDTH / (float) sourceWidth;
        float vertical = HEIGHT / (float) sourceHeight;
        // For example, a 4000×3000 source gives horizontal 0.36 and vertical 0.27. initial is
        // 0.36, which covers the frame at 1440×1080. minimum is min(0.288, 0.27) = 0.27, where the
        // whole image fits, and maximum is 1.8.
        initial = Math.max(horizontal, vertical);
        float fitted = Math.min(horizontal, vertical);
        minimum = Math.min(initial * MINIMUM_RATIO, fitted);
        maximum = initial * MAXIMUM_RATIO;
        reset();
    }

    float left() { return left; }
    float top() { return top; }
    float width() { return sourceWidth * scale; }
    float height() { return sourceHeight * scale; }

    int percent() {
        // The percentage is relative to the initial cover scale, so reset shows 100.
        return Math.round(scale * 100 / initial);
    }

    boolean canShrink() { return scale > minimum; }
    boolean canEnlarge() { return scale < maximum; }

    void reset() {
        scale = initial;
        left = (WIDTH - width()) * 0.5f;
        top = (HEIGHT - height()) * 0.5f;
        constrain();
    }

    void move(float horizontal, float vertical) {
        if (!Float.isFinite(horizontal) || !Float.isFinite(vertical)) {
            return;
        }
        left += horizontal;
        top += vertical;
        constrain();
    }

    /** Keeps the point under the old focus under the new focus while applying {@code factor}. */
    void zoom(float factor, float oldFocusX, float oldFocusY, float newFocusX, float newFocusY) {
        if (!Float.isFinite(factor) || factor <= 0f
                || !Float.isFinite(oldFocusX) || !Float.isFinite(oldFocusY)
                || !Float.isFinite(newFocusX) || !Float.isFinite(newFocusY)) {
            return;
        }
        float newScale = Math.min(maximum, Math.max(minimum, scale * factor));
        // The factor is recomputed after clamping, so the focus math uses the zoom that really
        // happened.
        float actualFactor = newScale / scale;
        left = newFocusX - (oldFocusX - left) * actualFactor;
        top = newFocusY - (oldFocusY - top) * actualFactor;
        scale = newScale;
        constrain();
    }

    private void constrain() {
        left = inside(left, WIDTH - width());
        top = inside(top, HEIGHT - height());
    }

    private static float inside(float origin, float slack) {
        // If the image is larger than the frame, slack is negative and origin stays in [slack, 0],
        // so the frame stays covered. If it is smaller, origin stays in [0, slack], so the image
        // stays inside the frame.
        float lower = Math.min(0f, slack);
        float upper = Math.max(0f, slack);
        return Math.max(lower, Math.min(origin, upper));
    }
}
