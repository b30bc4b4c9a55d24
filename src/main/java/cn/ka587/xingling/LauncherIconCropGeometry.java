/*
 * Keeps a crop rectangle, in double precision, inside an image of fixed pixel size, and turns it
 * into an integer Selection. The constructor either restores a Selection that fits or falls back
 * to a centred square. After that, choose, exact, move, resize and zoom each replace the one
 * shared frame, and each result passes through bounded so that it stays inside the image with
 * sides of at least 1. The mode decides what may change: ORIGINAL pins the whole image, and EXACT
 * allows moving but not resizing. move and resize take the frame captured when the gesture
 * started, so each update is computed from that start rather than accumulated.
 */
package cn.ka587.xingling;

final class LauncherIconCropGeometry {
    static final int SQUARE = 0;
    static final int PHOTO_4_3 = 1;
    static final int PHOTO_3_4 = 2;
    static final int FREE = 3;
    static final int WIDE = 4;
    static final int TALL = 5;
    static final int ORIGINAL = 6;
    static final int EXACT = 7;

    /**
     * Width-to-height ratio for each mode, indexed by mode constant; the zero entries belong to
     * FREE, ORIGINAL and EXACT, which choose and resize skip before reading a ratio.
     */
    private static final double[] RATIOS = {1.0, 4.0 / 3.0, 0.75, 0.0, 16.0 / 9.0, 9.0 / 16.0, 0.0, 0.0};

    static final class Frame {
        final double x;
        final double y;
        final double w;
        final double h;

        Frame(double x, double y, double w, double h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    static final class Selection {
        final int mode;
        final int x;
        final int y;
        final int width;
        final int height;

        Selection(int mode, int x, int y, int width, int height) {
            this.mode = mode;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    final int width;
    final int height;
    int mode;
    private Frame frame;

    LauncherIconCropGeometry(int width, int height, Selection initial) {
        if (width < 1 || height < 1) throw new IllegalArgumentException("Empty image");
        this.width = width;
        this.height = height;
        frame = new Frame(0, 0, width, height);
        // A restored rectangle must lie fully inside the image; for example, x=30 with width 80 in
        // a 100-wide image fails because 30 > 100-80=20, and the frame becomes a square instead.
        if (initial != null && initial.mode >= SQUARE && initial.mode <= EXACT
            && valid(initial.width, initial.height)
            && initial.x >= 0 && initial.y >= 0
            && initial.x <= width - initial.width && initial.y <= height - initial.height) {
            mode = initial.mode;
            frame = new Frame(initial.x, initial.y, initial.width, initial.height);
        } else {
            choose(SQUARE);
        }
    }

    Frame frame() {
        return frame;
    }

    boolean movable() {
        return mode != ORIGINAL;
    }

    boolean resizable() {
        return movable() && mode != EXACT;
    }

    boolean valid(int w, int h) {
        return w >= 1 && h >= 1 && w <= width && h <= height;
    }

    void choose(int nextMode) {
        // Out-of-range modes are ignored and leave mode and frame as they were; EXACT is rejected
        // here too, so it can only be entered through exact().
        if (nextMode < SQUARE || nextMode >= EXACT) return;
        mode = nextMode;
        if (nextMode == ORIGINAL) {
            frame = new Frame(0, 0, width, height);
        } else if (nextMode != FREE) {
            double ratio = RATIOS[nextMode];
            // Largest box of this ratio that fits the image, centred on the old frame; for a
            // square in 1000x600 this gives min(1000, 600)=600, so 600x600, while WIDE gives
            // min(1000, 1066.7)=1000 by 562.5.
            double selectedWidth = Math.min(width, height * ratio);
            frame = centered(frame, Math.max(1, selectedWidth), Math.max(1, selectedWidth / ratio));
        }
    }

    boolean exact(int requestedWidth, int requestedHeight) {
        if (!valid(requestedWidth, requestedHeight)) return false;
        // Resizes around the old centre; bounded then shifts the box if it would cross an edge.
        frame = centered(frame, requestedWidth, requestedHeight);
        mode = EXACT;
        return true;
    }

    /**
     * dx and dy are the total offset since the gesture began, applied to the starting frame.
     */
    void move(Frame drag, double dx, double dy) {
        if (!movable()) return;
        frame = bounded(drag.x + dx, drag.y + dy, drag.w, drag.h);
    }

    /**
     * A negative sign means the left or top edge is dragged and the opposite edge stays fixed as
     * the anchor; otherwise the left or top edge is the anchor. With a sign of 0 that axis keeps
     * its starting size.
     */
    void resize(Frame drag, int signX, int signY, double dx, double dy, double minimum) {
        if (!resizable()) return;
        double anchorX = signX < 0 ? drag.x + drag.w : drag.x;
        double anchorY = signY < 0 ? drag.y + drag.h : drag.y;
        double maxWidth = signX < 0 ? anchorX : width - anchorX;
        double maxHeight = signY < 0 ? anchorY : height - anchorY;
        double requestedWidth = drag.w + signX * dx;
        double requestedHeight = drag.h + signY * dy;
        double minimumSize = Math.max(1, minimum);
        // The minimum never exceeds the starting size, so a frame already smaller than minimum is
        // not forced to grow.
        double minWidth = Math.min(drag.w, minimumSize);
        double minHeight = Math.min(drag.h, minimumSize);
        double nextWidth = clamp(requestedWidth, minWidth, maxWidth);
        double nextHeight = clamp(requestedHeight, minHeight, maxHeight);
        if (mode != FREE) {
            double ratio = RATIOS[mode];
            // Heights whose matching width, height*ratio, respects both the width and the height
            // limits at once.
            double lowerHeight = Math.max(minHeight, minWidth / ratio);
            double upperHeight = Math.min(maxHeight, maxWidth / ratio);
            if (lowerHeight <= upperHeight) {
                // Projects the requested size onto the line width = ratio*height; for a square, a
                // request of 120x80 gives (120+80)/2=100, so 100x100.
                nextHeight = clamp((requestedWidth * ratio + requestedHeight)
                    / (ratio * ratio + 1), lowerHeight, upperHeight);
                nextWidth = nextHeight * ratio;
            } else {
                // When no height satisfies both limits, the frame keeps its starting size.
                nextWidth = drag.w;
                nextHeight = drag.h;
            }
        }
        // Places the box so the anchored edge does not move.
        double nextX = signX < 0 ? anchorX - nextWidth : anchorX;
        double nextY = signY < 0 ? anchorY - nextHeight : anchorY;
        frame = bounded(nextX, nextY, nextWidth, nextHeight);
    }

    void zoom(double scale) {
        if (!resizable()) return;
        // Scale range that keeps each side at least 1 and inside the image; a 200x100 frame in
        // 1000x400 allows up to min(5, 4)=4.
        double minScale = Math.max(1.0 / frame.w, 1.0 / frame.h);
        double maxScale = Math.min(width / frame.w, height / frame.h);
        scale = clamp(scale, minScale, maxScale);
        frame = centered(frame, frame.w * scale, frame.h * scale);
    }

    Selection selection() {
        int selectedWidth = Math.max(1, round(frame.w));
        int selectedHeight = Math.max(1, round(frame.h));
        // Rounding can push the box past the edge, so x and y are pulled back until x+width fits.
        int selectedX = Math.min(width - selectedWidth, round(frame.x));
        int selectedY = Math.min(height - selectedHeight, round(frame.y));
        return new Selection(mode, selectedX, selectedY, selectedWidth, selectedHeight);
    }

    private Frame centered(Frame previous, double nextWidth, double nextHeight) {
        double x = previous.x + (previous.w - nextWidth) / 2.0;
        double y = previous.y + (previous.h - nextHeight) / 2.0;
        return bounded(x, y, nextWidth, nextHeight);
    }

    /**
     * Size is clamped before position, so the position range width - safeWidth is never negative.
     */
    private Frame bounded(double x, double y, double frameWidth, double frameHeight) {
        double safeWidth = clamp(frameWidth, 1, width);
        double safeHeight = clamp(frameHeight, 1, height);
        double safeX = clamp(x, 0, width - safeWidth);
        double safeY = clamp(y, 0, height - safeHeight);
        return new Frame(safeX, safeY, safeWidth, safeHeight);
    }

    private static int round(double value) {
        return (int) Math.round(value);
    }

    /**
     * If minimum exceeds maximum, minimum wins; resize relies on this when an anchor sits at the
     * image edge.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }
}
