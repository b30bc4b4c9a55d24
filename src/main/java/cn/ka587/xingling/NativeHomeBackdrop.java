/*
 * Lays out and shades the home screen so its pages run under the floating dock and the system
 * bars. `bind` must run first. It wires the current and adjacent page views, enforces 48dp touch
 * targets and records each header and footer view's base margins. `chromeInsets` then adds the
 * measured insets to those margins and positions each page's `ArtworkShade`. It also rebuilds the
 * status and gesture gradients that `dispatchDraw` paints over the children. `backdropRevision`
 * and `canSampleBackdrop` tell the dock when its sampled backdrop has changed, or when a playing
 * video makes sampling unsuitable.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

/** 首页背景容器：内容延伸到悬浮 Dock 下方，并按系统安全区调整边距与遮罩。 */
final class NativeHomeBackdrop extends FrameLayout implements NativeFloatingDock.Backdrop {
    /**
     * This paint is used only for the two bar gradients drawn in `dispatchDraw`.
     */
    private final Paint chromePaint = new Paint();
    private View page;
    private View next;
    private ImageView cover;
    private ImageView adjacentCover;
    /**
     * These snapshot fields let `backdropRevision` detect changes between calls by comparison.
     */
    private Drawable lastCover;
    private Drawable lastAdjacent;
    private float lastPageY;
    private float lastNextY;
    private boolean lastNextShown;
    /**
     * Bumped both by cover or position changes and by a chrome gradient rebuild, so the dock
     * resamples in either case.
     */
    private long revision;
    private int safeTop;
    /**
     * The navigation bottom inset, subtracted from page heights when positioning the artwork
     * shades.
     */
    private int tail;
    private int gestureBottom;
    private ArtworkShade currentShade;
    private ArtworkShade nextShade;
    private View info;
    /**
     * These arrays are set only in `bind`. `chromeInsets`, `refreshShade` and `setHomePhotoInset`
     * therefore need `bind` to have run.
     */
    private Margins[] header;
    private Margins[] footer;
    private Shader statusShade;
    private Shader gestureShade;
    private boolean systemBars;

    NativeHomeBackdrop(Context context) { super(context); }

    /**
     * Must be applied to a direct child of both the swipe page and the adjacent page before
     * `bind`, or `shadeOf` throws.
     */
    static void setShade(View view) {
        view.setBackground(new ArtworkShade(view));
    }

    static void bind(NativeMarketplaceView.Screen screen, View composer) {
        NativeHomeBackdrop root = (NativeHomeBackdrop) screen.root;
        root.page = screen.swipeRoot;
        root.next = screen.adjacentRoot;
        root.cover = screen.background;
        root.adjacentCover = screen.adjacentBackground;
        // The info area is taken as the avatar's grandparent; its top edge is where the artwork
        // shade starts.
        root.info = (View) ((View) screen.avatar.getParent()).getParent();
        // Index 1 is the info area, which `setHomePhotoInset` relies on.
        root.footer = new Margins[] {new Margins((View) screen.input.getParent()),
                new Margins(root.info), new Margins(screen.adjacentName)};
        // 保证可点击区域至少 48dp。
        composer.setMinimumWidth(root.dp(48));
        composer.setMinimumHeight(root.dp(48));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) composer.getLayoutParams();
        // `WRAP_CONTENT` and `MATCH_PARENT` are negative constants, so `max` also replaces them
        // with a fixed 48dp.
        params.width = Math.max(root.dp(48), params.width);
        params.height = Math.max(root.dp(48), params.height);
        composer.setLayoutParams(params);
        composer.setFocusable(true);
        // Runs before the `Margins` objects below are created, so the recorded base margins
        // already include the hint's clearance.
        root.stylePositionHint(screen.position, params);
        root.header = new Margins[] {new Margins(composer), new Margins(screen.position)};
        // Both pages must already carry an `ArtworkShade`; a missing one stops binding with an
        // exception.
        root.currentShade = shadeOf(root.page);
        root.nextShade = shadeOf(root.next);
        fill(screen.background);
        fill(screen.backgroundVideo);
    }

    private void stylePositionHint(TextView hint, FrameLayout.LayoutParams avatarParams) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hint.getLayoutParams();
        // Keeps the hint clear of the composer on both sides. For example, a 144px composer with a
        // 48px left margin at density 3 gives 144+48+24 = 216px.
        int clearance = avatarParams.width + Math.max(avatarParams.leftMargin, avatarParams.rightMargin) + dp(8);
        params.leftMargin = Math.max(params.leftMargin, clearance);
        params.rightMargin = Math.max(params.rightMargin, clearance);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        hint.setLayoutParams(params);
        hint.setMinHeight(dp(48));
        hint.setMinWidth(dp(48));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(12), dp(5), dp(12), dp(5));
        hint.setMaxLines(3);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        NativeFeaturePalette p = new NativeFeaturePalette();
        int glass = NativeHomeComposerGlass.contrastTint(
                p.surface, 0xffffffff, 178, 5.6);
        // 178/255 matches the 0xb2 alpha given to the background below, so the ink contrast is
        // measured against the colour the hint actually shows.
        int glassFill = NativeFeaturePalette.mix(0xffffffff, glass,
                178 / 255.0);
        int ink = NativeFeaturePalette.visible(p.text, glassFill, 4.8);
        hint.setTextColor(ink);
        // The ripple uses the text colour at low alpha, and the mask shape is the rounded 16dp
        // glass fill.
        hint.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x26000000 | (ink & 0x00ffffff)),
                NativeFeaturePalette.shape(getContext(),
                        0xb2000000 | (glass & 0x00ffffff), 16, 0), null));
    }

    private static void fill(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    private static ArtworkShade shadeOf(View root) {
        ViewGroup group = (ViewGroup) root;
        for (int index = 0; index < group.getChildCount(); index++) {
            Drawable drawable = group.getChildAt(index).getBackground();
            if (drawable instanceof ArtworkShade) return (ArtworkShade) drawable;
        }
        // Only direct children are searched; a shade set deeper in the tree is not found.
        throw new IllegalStateException("Missing home artwork shade");
    }

    @Override public boolean underlapsDock() { return page != null && page.getVisibility() == VISIBLE; }

    /** 把实测安全区写入页眉和页脚的边距，并刷新遮罩。 */
    @Override public void chromeInsets(int statusTop, int navigationBottom,
            Insets system, boolean light) {
        // The navigation inset is left out of this check because only the status top, gesture
        // bottom and light flag feed the bar gradients. `refreshShade` below still runs on every
        // call.
        boolean changed = safeTop != statusTop || gestureBottom != system.bottom
                || systemBars != light;
        safeTop = statusTop;
        tail = navigationBottom;
        gestureBottom = system.bottom;
        systemBars = light;
        if (changed) updateChromeShade();
        // Header views get only the status top, footer views only the navigation bottom; both get
        // the left and right system insets.
        for (Margins margins : header) margins.apply(statusTop, 0, system);
        for (Margins margins : footer) margins.apply(0, navigationBottom, system);
        refreshShade();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Page and info heights are only final after layout, so the shade bands are recomputed
        // here.
        if (underlapsDock()) refreshShade();
    }

    private void refreshShade() {
        currentShade.update(info.getTop(), Math.max(0, page.getHeight() - tail));
        // The adjacent page gets a fixed 64dp band above its bottom. For example, a height of
        // 2000, tail 100 and 64dp = 192px give update(1708, 1900).
        nextShade.update(Math.max(0, next.getHeight() - tail - dp(64)),
                Math.max(0, next.getHeight() - tail));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateChromeShade();
    }

    private void updateChromeShade() {
        // 状态栏下方与底部手势区各加一道渐暗遮罩。
        statusShade = systemBars && safeTop > 0
                ? new LinearGradient(0, safeTop, 0, safeTop + dp(52),
                        0x99000000, 0, Shader.TileMode.CLAMP) : null;
        int height = getHeight();
        // The gesture gradient fades from clear to 0x92 black, starting 12dp above the gesture
        // inset. It needs a measured height, so `onSizeChanged` also triggers a rebuild.
        gestureShade = systemBars && gestureBottom > 0 && height > 0
                ? new LinearGradient(0, Math.max(0, height - gestureBottom - dp(12)),
                        0, height, 0, 0x92000000, Shader.TileMode.CLAMP) : null;
        // The gradients are part of the sampled backdrop, so the revision moves with them.
        revision++;
        invalidate();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the bar gradients above all page content.
        super.dispatchDraw(canvas);
        if (!underlapsDock()) return;
        if (statusShade != null) {
            chromePaint.setShader(statusShade);
            canvas.drawRect(0, 0, getWidth(), safeTop + dp(52), chromePaint);
        }
        if (gestureShade != null) {
            chromePaint.setShader(gestureShade);
            canvas.drawRect(0, Math.max(0, getHeight() - gestureBottom - dp(12)),
                    getWidth(), getHeight(), chromePaint);
        }
    }

    @Override public boolean canSampleBackdrop() {
        // Sampling is refused while a visible video is a direct child of the current page, or of
        // the adjacent page when it is shown.
        return !hasTexture(page) && (!next.isShown() || !hasTexture(next));
    }

    @Override public long backdropRevision() {
        Drawable coverImage = cover.getDrawable();
        Drawable adjacentImage = adjacentCover.getDrawable();
        float pageY = page.getTranslationY();
        float adjacentY = next.getTranslationY();
        boolean adjacentShown = next.isShown();
        // 封面图片或页面位移变化时递增版本号。
        if (lastCover != coverImage || lastAdjacent != adjacentImage
                || lastPageY != pageY || lastNextY != adjacentY
                || lastNextShown != adjacentShown) {
            lastCover = coverImage;
            lastAdjacent = adjacentImage;
            lastPageY = pageY;
            lastNextY = adjacentY;
            lastNextShown = adjacentShown;
            revision++;
        }
        return revision;
    }

    /** 页面中是否有正在显示的视频视图。 */
    private static boolean hasTexture(View root) {
        ViewGroup group = (ViewGroup) root;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof NativeHomeVideoView && child.isShown()) return true;
        }
        return false;
    }

    private int dp(int value) {
        return NativeFeaturePalette.dp(getContext(), value);
    }

    /** 把照片区偏移并入信息区的底部边距。 */
    void setHomePhotoInset(int pixels) {
        // The offset goes to the info area's footer margins, the second entry recorded in `bind`.
        footer[1].setPhotoInset(pixels);
    }

    /** 在信息区与页脚之间绘制渐暗遮罩的背景。 */
    private static final class ArtworkShade extends Drawable {
        final View view;
        final Paint paint = new Paint();
        Shader footer;
        int infoTop;
        int footerBottom;
        ArtworkShade(View view) { this.view = view; }

        void update(int newInfoTop, int newFooterBottom) {
            // Unchanged values skip the gradient rebuild and the redraw.
            if (newInfoTop == infoTop && newFooterBottom == footerBottom) return;
            infoTop = newInfoTop;
            footerBottom = newFooterBottom;
            rebuild();
            invalidateSelf();
        }

        /**
         * `rebuild` depends on the bounds height, so a resize must recreate the gradient.
         */
        @Override protected void onBoundsChange(Rect bounds) { rebuild(); }

        private void rebuild() {
            int height = getBounds().height();
            if (height <= 0) {
                footer = null;
                return;
            }
            // For example, height 2400, `infoTop` 1500 and `footerBottom` 2200 at density 3 give
            // start 1356 and end 2242. The position is 144/886 ≈ .16, so the dark plateau spans
            // about .16 to .54.
            int start = Math.max(0, infoTop - dp(48));
            int end = Math.max(start + 1, Math.min(height, footerBottom + dp(14)));
            float position = Math.max(.08f, Math.min(.68f,
                    (float) (infoTop - start) / (end - start)));
            // No shade is drawn when the info area has not been laid out or sits at or below the
            // footer.
            footer = footerBottom <= infoTop || infoTop <= 0 ? null : new LinearGradient(0, start, 0, end,
                    new int[] {0x00000000, 0xaa000000, 0xaa000000, 0x00000000},
                    new float[] {0f, position, Math.min(.88f, position + .38f), 1f},
                    Shader.TileMode.CLAMP);
        }

        int dp(int value) {
            return NativeFeaturePalette.dp(view.getContext(), value);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (footer != null) {
                paint.setShader(footer);
                canvas.drawRect(bounds, paint);
            }
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** 记录视图原始边距，在其上叠加安全区，避免重复累加。 */
    private static final class Margins {
        final View view;
        final int top;
        final int bottom;
        final int left;
        final int right;
        private int photoInset;

        /**
         * Base margins are captured once, so repeated inset updates replace earlier insets instead
         * of stacking them.
         */
        Margins(View view) {
            this.view = view;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            top = params.topMargin;
            bottom = params.bottomMargin;
            left = params.leftMargin;
            right = params.rightMargin;
        }

        void apply(int topInset, int bottomInset, Insets system) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            int nextTop = top + topInset;
            int nextBottom = bottom + bottomInset + photoInset;
            int nextLeft = left + system.left;
            int nextRight = right + system.right;
            // A `ScrollView` keeps whatever bottom margin it currently has; only its top and side
            // margins follow the insets.
            if (view instanceof ScrollView) nextBottom = params.bottomMargin;
            if (nextTop == params.topMargin && nextBottom == params.bottomMargin
                    && nextLeft == params.leftMargin && nextRight == params.rightMargin) return;
            params.topMargin = nextTop;
            params.bottomMargin = nextBottom;
            params.leftMargin = nextLeft;
            params.rightMargin = nextRight;
            view.setLayoutParams(params);
        }

        void setPhotoInset(int pixels) {
            if (photoInset == pixels) return;
            int previous = photoInset;
            photoInset = pixels;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Only the change is applied, so the current safe-area inset stays. This value also
            // matches what a later `apply` computes, since `apply` includes `photoInset`.
            params.bottomMargin += pixels - previous;
            view.setLayoutParams(params);
        }
    }
}
