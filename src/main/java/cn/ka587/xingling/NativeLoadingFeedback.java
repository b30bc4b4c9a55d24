/*
 * Shows delayed loading skeletons and retry panels inside Android view stacks, and fades newly
 * shown images in from a blur. Each loading entry point creates a Pending waiter, registers it in
 * WAITING under a key view, and posts its mount until SHOW_AFTER ms have passed since creation.
 * Mount then inserts a Skeleton after the label or adds one to the parent's overlay, and stop or
 * finish tears it down. Failure entry points replace an empty stack with a RetryPanel. On API 31
 * and later the image helpers blur a bitmap the first time it is seen and animate the blur away,
 * using BLURS, ENTERED, IMAGE_KEYS and SEEN to avoid replaying it. The static maps are plain
 * WeakHashMaps with no locking, so every call is expected on the main thread, as the view calls
 * already require.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class NativeLoadingFeedback {
    /**
     * Kind codes pick both the inline height in height() and the drawing branch in
     * Skeleton.onDraw; only home() passes overlay true, so HOME is the only kind drawn in a parent
     * overlay.
     */
    static final int HOME = 0;
    static final int DIRECTORY = 1;
    static final int CHAT = 2;
    static final int THREAD = 3;
    static final int WORLD = 4;
    static final int WORKS = 5;
    static final int PROFILE = 6;
    static final int PROFILE_LINE = 7;
    static final int WORLD_LIBRARY = 8;
    /**
     * The wait is counted from Pending creation, so a load that is stopped within 140 ms never
     * shows a skeleton.
     */
    private static final long SHOW_AFTER = 140L;
    /**
     * One shimmer pass lasts this long; onDraw takes the elapsed time modulo this value to get the
     * sweep position.
     */
    private static final long SWEEP_MS = 1420L;
    /**
     * Used only to defer detach handling by one main-loop turn.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Maps each key view to its active waiter; weak keys and values keep the map from holding
     * either alive, while the anchor's attach listener and posted runnable keep a live waiter
     * reachable.
     */
    private static final WeakHashMap<View, WeakReference<Pending>> WAITING = new WeakHashMap<>();
    /**
     * Bitmaps that have already had one blur attempt; a non-null result from put marks a repeat.
     */
    private static final WeakHashMap<Bitmap, Boolean> ENTERED = new WeakHashMap<>();
    /**
     * Hash of a caller key bound to a bitmap, used as the image identity when no asset object is
     * given.
     */
    private static final WeakHashMap<Bitmap, Integer> IMAGE_KEYS = new WeakHashMap<>();
    /**
     * The 128 most recent image identities; a hit means the same image was shown before, for
     * example when it is decoded again into a new bitmap, so the blur is not replayed.
     */
    private static final LruCache<Integer, Boolean> SEEN = new LruCache<>(128);
    /**
     * The running blur per ImageView; its size also caps concurrent blurs at two.
     */
    private static final WeakHashMap<ImageView, Api31.Motion> BLURS = new WeakHashMap<>();

    private NativeLoadingFeedback() {}

    /**
     * The cast assumes the loading view is a TextView and throws otherwise; the waiter is keyed by
     * the label, so one stack can hold several anchored skeletons.
     */
    static void directory(LinearLayout stack, View loading) {
        stack.addView(loading);
        anchored(stack, (TextView) loading, DIRECTORY);
    }

    /**
     * Any stack-keyed waiter is stopped first, so the new one replaces it; this waiter owns the
     * label, which it reveals on mount and removes on finish.
     */
    static void thread(LinearLayout stack, View loading) {
        stop(stack);
        stack.addView(loading);
        TextView label = (TextView) loading;
        markBusy(label);
        new Pending(stack, stack, label, THREAD, false, true).start();
    }

    /**
     * Only labels whose text has the prefix and one of the three keywords get a skeleton; any
     * other text is left without one.
     */
    static void world(LinearLayout stack, View loading) {
        if (!(loading instanceof TextView)) {
            return;
        }
        TextView label = (TextView) loading;
        String text = label.getText().toString();
        if (text.startsWith("正在") &&
                (text.contains("加载") || text.contains("读取") || text.contains("搜索"))) {
            anchored(stack, label, WORLD);
        }
    }

    /**
     * The exact profile text selects the PROFILE layout, any other text with the prefix selects
     * WORKS, and anything else gets no skeleton.
     */
    static void works(LinearLayout stack, View loading) {
        if (!(loading instanceof TextView)) {
            return;
        }
        TextView label = (TextView) loading;
        CharSequence text = label.getText();
        if ("正在加载用户主页…".contentEquals(text)) {
            anchored(stack, label, PROFILE);
        } else if (text.toString().startsWith("正在加载")) {
            anchored(stack, label, WORKS);
        }
    }

    /**
     * Meant to be called on each label update: a hidden label, different text or a
     * non-LinearLayout parent stops the waiter keyed by the label, so the same call both starts
     * and ends the skeleton.
     */
    static void profileLine(TextView label) {
        CharSequence text = label.getText();
        if (label.getVisibility() != View.VISIBLE ||
                !"正在读取主页资料…".contentEquals(text) || !(label.getParent() instanceof LinearLayout)) {
            stop(label);
            return;
        }
        anchored((LinearLayout) label.getParent(), label, PROFILE_LINE);
    }

    static void chatStart(LinearLayout stack) {
        startCold(stack, "正在读取聊天…", CHAT);
    }

    /**
     * A leftover retry panel is cleared first, then the call aborts if a waiter or any child
     * remains, so a cold skeleton appears only in an empty stack. The label is created GONE and
     * mount makes it visible together with the skeleton, so nothing shows during the first 140 ms.
     */
    private static void startCold(LinearLayout stack, String text, int kind) {
        clearIssue(stack);
        if (existing(stack) != null || stack.getChildCount() != 0) {
            return;
        }
        Context context = stack.getContext();
        TextView label = new TextView(context);
        NativeTheme.Palette palette = NativeTheme.current(context);
        label.setText(text);
        label.setTextColor(palette.text);
        label.setTextSize(14f);
        label.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), 0);
        label.setVisibility(View.GONE);
        stack.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        markBusy(label);
        new Pending(stack, stack, label, kind, false, true).start();
    }

    static void worldStart(LinearLayout stack) {
        startCold(stack, "正在读取世界书…", WORLD_LIBRARY);
    }

    /**
     * The mode string is both the label text and the kind selector: text containing the persona
     * keyword draws DIRECTORY rows, and any other text draws THREAD bubbles.
     */
    static void worldSubpage(LinearLayout stack, String mode) {
        startCold(stack, mode, mode.contains("人设") ? DIRECTORY : THREAD);
    }

    /**
     * The expired flag only chooses between the login message and the network message.
     */
    static void worldUnavailable(LinearLayout stack, Runnable retry, boolean expired) {
        retry(stack, retry, expired ? "登录状态已失效，请重新登录后重试。"
                : "暂时无法读取世界书，请检查网络后重试。");
    }

    static void chatEnd(LinearLayout stack) {
        stop(stack);
    }

    static void worldEnd(LinearLayout stack) {
        stop(stack);
    }

    /**
     * Ends the skeleton and removes a lone retry panel, leaving the stack empty for a fresh load.
     */
    static void threadRestart(LinearLayout stack) {
        stop(stack);
        clearIssue(stack);
    }

    /**
     * Removes views only when the retry panel is the single child, so real content is never
     * cleared.
     */
    private static void clearIssue(LinearLayout stack) {
        if (stack.getChildCount() == 1 && stack.getChildAt(0) instanceof RetryPanel) {
            stack.removeAllViews();
        }
    }

    /**
     * A reason of 1 or 2 picks a specific message, and every other value falls back to the network
     * message.
     */
    static void listUnavailable(LinearLayout stack, Runnable retry, int reason) {
        retry(stack, retry,
                reason == 1 ? "登录状态已失效，请重新登录后重试。"
                        : reason == 2 ? "当前聊天数据已变化，重新读取后即可继续。"
                        : "聊天暂时无法加载，请检查网络后重试。");
    }

    static void threadUnavailable(LinearLayout stack, Runnable retry, String message) {
        retry(stack, retry, message);
    }

    /**
     * Stopping first removes the stack-keyed skeleton and its owned label. If children still
     * remain, for example real content or a label-keyed skeleton whose waiter is not keyed by the
     * stack, no panel is added.
     */
    private static void retry(LinearLayout stack, Runnable retry, String message) {
        stop(stack);
        if (stack.getChildCount() > 0) {
            return;
        }
        stack.addView(new RetryPanel(stack.getContext(), retry, message),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * gateMode is applied directly as the label's visibility. A skeleton starts only on the first
     * transition to visible with the initial text, where previousGate is negative. Any other call
     * stops the overlay waiter keyed by the parent.
     */
    static void home(TextView label, int gateMode, View parent, int previousGate) {
        label.setVisibility(gateMode);
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        boolean startingInitial = previousGate < 0 && gateMode == View.VISIBLE &&
                "正在读取角色…".contentEquals(label.getText());
        if (!startingInitial) {
            stop(parent);
            return;
        }
        if (existing(parent) != null) {
            return;
        }
        markBusy(label);
        new Pending(parent, (ViewGroup) parent, label, HOME, true, false).start();
    }

    /**
     * Repeat calls for the same label are ignored while its waiter exists; the waiter does not own
     * the label, so finish leaves the label in place.
     */
    private static void anchored(LinearLayout stack, TextView label, int kind) {
        if (existing(label) != null) {
            return;
        }
        // The skeleton is inserted right after the loading label.
        markBusy(label);
        new Pending(label, stack, label, kind, false, false).start();
    }

    /**
     * A polite live region makes accessibility services announce the label's text changes without
     * interrupting speech.
     */
    private static void markBusy(TextView label) {
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    /**
     * Returns null both when no entry exists and when the waiter has already been collected.
     */
    private static Pending existing(View key) {
        WeakReference<Pending> reference = WAITING.get(key);
        return reference == null ? null : reference.get();
    }

    /**
     * Only the waiter registered under this exact key is stopped; waiters keyed by child labels
     * are unaffected.
     */
    private static void stop(View parent) {
        Pending pending = existing(parent);
        if (pending != null) {
            pending.finish();
        }
    }

    /**
     * False when the system animator duration scale is zero; the shimmer and the blur both check
     * it on every frame.
     */
    static boolean motionAllowed() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Heights are in dp and are converted in mount. They fit the drawn layouts, for example
     * THREAD's last bubble ends at 12 + 3 × 58 + 43 = 229 dp, inside 244, and CHAT's four 68 dp
     * rows after a 6 dp top end at 278, inside 279.
     */
    private static int height(int kind) {
        switch (kind) {
            case DIRECTORY:
                return 304;
            case CHAT:
                return 279;
            case THREAD:
                return 244;
            case WORLD:
            case WORKS:
                return 142;
            case PROFILE:
                return 248;
            case PROFILE_LINE:
                return 37;
            case WORLD_LIBRARY:
                return 298;
            case HOME:
            default:
                return 304;
        }
    }

    /**
     * Rounds to the nearest pixel, for example 12 dp at density 2.75 gives 33 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Forces alpha to 0xFF and keeps the RGB channels.
     */
    static int opaque(int color) {
        return color | 0xFF000000;
    }

    /**
     * Interpolates each channel linearly and drops alpha, so the result is opaque; for example
     * mixing black toward white at 0.12 gives round(255 × 0.12) = 31 in each channel.
     */
    static int mix(int from, int to, float ratio) {
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * ratio),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * ratio),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * ratio));
    }

    /**
     * Only the key's hash is stored, so two keys with equal hashes count as the same image; calls
     * off the main looper are ignored, which keeps map access on one thread.
     */
    static void bindKey(String key, Bitmap bitmap) {
        if (bitmap == null || key == null || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        IMAGE_KEYS.put(bitmap, key.hashCode());
    }

    static void bitmap(ImageView view, Bitmap bitmap) {
        bitmapAsset(view, bitmap, null);
    }

    /**
     * Below API 31 there is no RenderEffect, so the bitmap is set without a blur.
     */
    static void bitmapAsset(ImageView view, Bitmap bitmap, Object asset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Api31.set(view, bitmap, null, asset);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Cancels any running blur. Setting the image again is skipped when the view already shows
     * this bitmap or when both the current drawable and the bitmap are null.
     */
    static void sharpBitmap(ImageView view, Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Api31.clear(view);
        }
        Drawable current = view.getDrawable();
        if (current instanceof BitmapDrawable &&
                ((BitmapDrawable) current).getBitmap() == bitmap ||
                current == null && bitmap == null) {
            return;
        }
        view.setImageBitmap(bitmap);
    }

    /**
     * Only a BitmapDrawable can enter the blur path, because set() needs the bitmap for its repeat
     * checks; other drawables cancel any blur and are set directly.
     */
    static void cover(ImageView view, Drawable drawable, Object asset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                drawable instanceof BitmapDrawable) {
            Api31.set(view, ((BitmapDrawable) drawable).getBitmap(), drawable, asset);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Api31.clear(view);
            }
            view.setImageDrawable(drawable);
        }
    }

    static void sharpCover(ImageView view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Api31.clear(view);
        }
        // Compared by reference, so an equal but distinct drawable is still set.
        if (view.getDrawable() != drawable) {
            view.setImageDrawable(drawable);
        }
    }

    /**
     * directNavigation selects the plain path with no blur; otherwise the image may fade in.
     */
    static void feedBitmap(ImageView view, Bitmap bitmap, Object asset, boolean directNavigation) {
        if (directNavigation) {
            sharpBitmap(view, bitmap);
        } else {
            bitmapAsset(view, bitmap, asset);
        }
    }

    static void feedCover(ImageView view, Drawable drawable, Object asset, boolean directNavigation) {
        if (directNavigation) {
            sharpCover(view, drawable);
        } else {
            cover(view, drawable, asset);
        }
    }

    /**
     * Lifecycle of one skeleton: start registers and arms it, plan posts mount after the remaining
     * delay, mount rechecks state and inserts a Skeleton, and finish removes everything. Attach
     * callbacks re-arm the waiter after detach and reattach.
     */
    private static final class Pending implements View.OnAttachStateChangeListener,
            View.OnLayoutChangeListener {
        final View key;
        final ViewGroup parent;
        final TextView label;
        final int kind;
        final boolean overlay;
        /**
         * When true the waiter reveals the label on mount, requires the label to be the parent's
         * only child, and removes the label on finish.
         */
        final boolean ownsLabel;
        /**
         * Fixed at construction, so reattaching does not restart the 140 ms wait.
         */
        final long created = SystemClock.uptimeMillis();
        /**
         * Kept as one instance so removeCallbacks matches the runnable that was posted.
         */
        final Runnable show = this::mount;
        Skeleton art;
        boolean done;

        Pending(View key, ViewGroup parent, TextView label, int kind,
                boolean overlay, boolean ownsLabel) {
            this.key = key;
            this.parent = parent;
            this.label = label;
            this.kind = kind;
            this.overlay = overlay;
            this.ownsLabel = ownsLabel;
        }

        /**
         * Overlay waiters watch the parent because the label stays put; inline waiters watch the
         * label.
         */
        View anchor() {
            return overlay ? parent : label;
        }

        /**
         * Overwrites any prior map entry for the key without finishing it; every caller here stops
         * or checks for an existing waiter first. If the anchor is not attached yet, planning
         * waits for the attach callback.
         */
        void start() {
            WAITING.put(key, new WeakReference<>(this));
            anchor().addOnAttachStateChangeListener(this);
            if (anchor().isAttachedToWindow()) {
                plan();
            }
        }

        /**
         * The remaining delay is clamped at zero. For example, created at 1000 ms and planned at
         * 1100 ms gives 40 ms, while a reattach at 1500 ms posts at once.
         */
        void plan() {
            anchor().removeCallbacks(show);
            long delay = Math.max(0L, created + SHOW_AFTER - SystemClock.uptimeMillis());
            anchor().postDelayed(show, delay);
        }

        /**
         * The delay gives state time to change, so every condition is checked again here; mount
         * also returns early if art already exists or the waiter is done.
         */
        void mount() {
            if (done || art != null || !anchor().isAttachedToWindow()) {
                return;
            }
            // The overlay is shown only while the label is still visible with the initial text;
            // otherwise the load has moved on and the waiter ends.
            if (overlay && (label.getVisibility() != View.VISIBLE ||
                    !"正在读取角色…".contentEquals(label.getText()))) {
                finish();
                return;
            }
            // An inline skeleton needs the label to still sit in this parent, because the skeleton
            // is positioned next to it.
            if (!overlay && label.getParent() != parent) {
                finish();
                return;
            }
            if (ownsLabel) {
                // Any extra child means content or another view has arrived, so the owned skeleton
                // is dropped instead of shown.
                if (parent.getChildCount() != 1) {
                    finish();
                    return;
                }
                label.setVisibility(View.VISIBLE);
            }
            art = new Skeleton(parent.getContext(), kind);
            // Overlay drawables are not laid out by the parent, so the art is sized by hand now
            // and again on each layout change.
            if (overlay) {
                parent.getOverlay().add(art);
                parent.addOnLayoutChangeListener(this);
                layoutOverlay();
            } else {
                // Inserted with a fixed dp height from height(kind).
                int index = parent.indexOfChild(label);
                ((LinearLayout) parent).addView(art, index + 1,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                dp(parent.getContext(), height(kind))));
            }
        }

        /**
         * Measures and lays the art exactly over the parent's full bounds.
         */
        void layoutOverlay() {
            if (art == null || !overlay) {
                return;
            }
            int width = parent.getWidth();
            int height = parent.getHeight();
            art.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            art.layout(0, 0, width, height);
        }

        /**
         * An inline skeleton is removed only if it is still a child of this parent.
         */
        void removeArt() {
            if (art == null) {
                return;
            }
            if (overlay) {
                parent.removeOnLayoutChangeListener(this);
                parent.getOverlay().remove(art);
            } else if (art.getParent() == parent) {
                parent.removeView(art);
            }
            art = null;
        }

        /**
         * The done flag makes finish idempotent. The map entry is removed only while it still
         * points to this waiter, so a newer waiter under the same key stays registered.
         */
        void finish() {
            if (done) {
                return;
            }
            done = true;
            Pending active = existing(key);
            if (active == this) {
                WAITING.remove(key);
            }
            anchor().removeCallbacks(show);
            anchor().removeOnAttachStateChangeListener(this);
            removeArt();
            // The owned label is removed only if it is still in this parent.
            if (ownsLabel && label.getParent() == parent) {
                parent.removeView(label);
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            plan();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            view.removeCallbacks(show);
            MAIN.post(() -> {
                if (anchor().isAttachedToWindow()) {
                    return;
                }
                if (!overlay && label.getParent() != parent) {
                    finish();
                } else if (overlay) {
                    // Keep the waiter armed; only drop the drawn skeleton.
                    removeArt();
                }
            });
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            layoutOverlay();
        }
    }

    /**
     * A rounded panel with the message and a retry button. The button disables itself on tap, so
     * each panel runs its retry at most once.
     */
    private static final class RetryPanel extends LinearLayout {
        RetryPanel(Context context, Runnable retry, String message) {
            super(context);
            NativeTheme.Palette palette = NativeTheme.current(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 12));
            GradientDrawable base = new GradientDrawable();
            base.setColor(opaque(palette.panelStrong));
            base.setCornerRadius(dp(context, 16));
            setBackground(base);
            // Text color is checked for contrast against the opaque panel color before use.
            int text = readable(palette.text, opaque(palette.panelStrong));
            TextView label = new TextView(context);
            label.setText(message);
            label.setTextSize(14f);
            label.setTextColor(text);
            label.setGravity(Gravity.CENTER);
            label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            Button retryButton = new Button(context);
            retryButton.setText("重试");
            retryButton.setTextColor(text);
            retryButton.setMinHeight(dp(context, 48));
            retryButton.setMinWidth(dp(context, 96));
            GradientDrawable button = new GradientDrawable();
            button.setColor(opaque(palette.panelStrong));
            button.setStroke(dp(context, 1), text);
            button.setCornerRadius(dp(context, 14));
            retryButton.setBackground(new RippleDrawable(
                    ColorStateList.valueOf((0x33000000) | (text & 0x00FFFFFF)), button, null));
            retryButton.setOnClickListener(clicked -> {
                retryButton.setEnabled(false);
                retry.run();
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(context, 8);
            addView(retryButton, params);
        }

        /**
         * Keeps the requested color when the luminance ratio (lighter + 0.05) / (darker + 0.05) is
         * at least 4.5. For example, luminances 1.0 and 0.9 give 1.05 / 0.95 ≈ 1.1, so the light
         * background, above 0.179, gets black instead.
         */
        private static int readable(int requested, int background) {
            int color = opaque(requested);
            double first = Color.luminance(color);
            double second = Color.luminance(background);
            double light = Math.max(first, second);
            double dark = Math.min(first, second);
            if ((light + 0.05D) / (dark + 0.05D) >= 4.5D) {
                return color;
            }
            return second > 0.179D ? Color.BLACK : Color.WHITE;
        }
    }

    /**
     * The RenderEffect code lives here, and each caller reaches it only after an API 31 check.
     */
    private static final class Api31 {
        /**
         * Does nothing when no blur is running for the view.
         */
        static void clear(ImageView view) {
            Motion motion = BLURS.get(view);
            if (motion == null) return;
            motion.cancel();
        }

        /**
         * A repeat call for the bitmap that is already blurring, while its drawable is still
         * shown, is ignored. Otherwise any old blur is cancelled, the image is set, and a new blur
         * starts only if the bitmap and its identity are both new, fewer than two blurs run, and
         * the view is eligible.
         */
        static void set(ImageView view, Bitmap bitmap, Drawable drawable, Object asset) {
            Motion motion = BLURS.get(view);
            if (motion != null && motion.bitmap == bitmap && view.getDrawable() == motion.drawable) {
                return;
            }
            if (motion != null) motion.cancel();
            if (drawable == null) view.setImageBitmap(bitmap);
            else view.setImageDrawable(drawable);
            if (bitmap == null) return;
            // The identity comes from the asset's hash mixed with a constant, or else from the key
            // bound with bindKey; with neither, only the bitmap itself guards against a replay.
            Integer identity = asset == null ? IMAGE_KEYS.get(bitmap)
                    : Integer.valueOf(0x6D571345 ^ asset.hashCode());
            // SEEN.put records the identity even when the blur is skipped later, so an image shown
            // once sharp will not blur on a later showing.
            boolean replay = identity != null && SEEN.put(identity, true) != null;
            // ENTERED.put runs first and always, marking the bitmap as entered whatever the other
            // checks decide.
            if (ENTERED.put(bitmap, true) != null || replay || BLURS.size() >= 2 || !eligible(view)) return;
            Motion replacement = new Motion(view, bitmap);
            BLURS.put(view, replacement);
            replacement.start();
        }

        /**
         * Requires animations to be enabled, an attached, shown, hardware-accelerated view in a
         * visible window with some part on screen, and a device that is not low-RAM; a missing
         * ActivityManager counts as not low-RAM.
         */
        static boolean eligible(ImageView view) {
            if (!motionAllowed() || !view.isAttachedToWindow() || !view.isShown() ||
                    !view.isHardwareAccelerated() || view.getWindowVisibility() != View.VISIBLE) {
                return false;
            }
            Rect visible = new Rect();
            if (!view.getGlobalVisibleRect(visible)) return false;
            ActivityManager manager = view.getContext().getSystemService(ActivityManager.class);
            return manager == null || !manager.isLowRamDevice();
        }

        /**
         * Animates the blur radius from 14 to 0 over 700 ms with deceleration.
         */
        static final class Motion implements View.OnAttachStateChangeListener {
            final ImageView view;
            final Bitmap bitmap;
            final Drawable drawable;
            final ValueAnimator animator = ValueAnimator.ofFloat(14f, 0f);
            boolean finished;

            Motion(ImageView view, Bitmap bitmap) {
                this.view = view;
                this.bitmap = bitmap;
                // Captured after set() has placed the image, so it is the drawable being faded in;
                // the update listener cancels the blur once the view shows anything else.
                drawable = view.getDrawable();
            }

            /**
             * BLURS already holds this motion, so if a RuntimeException stops setup, end() still
             * unregisters it and clears the effect.
             */
            void start() {
                try {
                    view.setRenderEffect(RenderEffect.createBlurEffect(
                            14f, 14f, Shader.TileMode.CLAMP));
                    view.addOnAttachStateChangeListener(this);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(700L);
                    animator.addUpdateListener(animation -> {
                        // Cancels on the frame where the image was replaced, the view was hidden,
                        // or animations were turned off.
                        if (view.getDrawable() != drawable || !view.isShown() ||
                                view.getWindowVisibility() != View.VISIBLE || !motionAllowed()) {
                            cancel();
                            return;
                        }
                        float radius = (Float) animation.getAnimatedValue();
                        // Below 0.35 the effect is removed instead of applying a barely visible
                        // blur, so the view finishes with no RenderEffect.
                        if (radius < 0.35f) {
                            view.setRenderEffect(null);
                        } else {
                            view.setRenderEffect(RenderEffect.createBlurEffect(
                                    radius, radius, Shader.TileMode.CLAMP));
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) { end(); }
                    });
                    animator.start();
                } catch (RuntimeException ignored) {
                    end();
                }
            }

            /**
             * Cancelling a running animator triggers onAnimationEnd, which calls end(); the
             * finished flag makes the following end() call a no-op.
             */
            void cancel() {
                if (!finished) {
                    animator.cancel();
                    end();
                }
            }

            /**
             * The effect is cleared only while this motion is still the one registered for the
             * view.
             */
            void end() {
                if (finished) return;
                finished = true;
                view.removeOnAttachStateChangeListener(this);
                if (BLURS.get(view) == this) {
                    BLURS.remove(view);
                    view.setRenderEffect(null);
                }
            }

            @Override public void onViewAttachedToWindow(View attached) {}

            /**
             * Detaching stops the blur, so a view returns without a leftover effect.
             */
            @Override public void onViewDetachedFromWindow(View detached) { cancel(); }
        }
    }

    /**
     * Placeholder view that paints rounded blocks in a layout chosen by kind, with a highlight
     * band sweeping across them.
     */
    static final class Skeleton extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final long born = SystemClock.uptimeMillis();
        private final int kind;
        private final float unit;
        /**
         * The three tones are derived from the theme: stratum for large background cards, block
         * for the content bars, and light for the shimmer highlight.
         */
        private final int stratum;
        private final int block;
        private final int light;
        private LinearGradient sweep;
        private boolean visible;

        Skeleton(Context context, int kind) {
            super(context);
            this.kind = kind;
            unit = getResources().getDisplayMetrics().density;
            NativeTheme.Palette palette = NativeTheme.current(context);
            int base = opaque(palette.background);
            int text = opaque(palette.text);
            // Light themes use smaller ratios toward the text color; for example stratum moves
            // 7.5% toward the text color on a light theme and 12% on a dark one.
            stratum = mix(base, text, palette.light ? 0.075f : 0.12f);
            block = mix(base, text, palette.light ? 0.12f : 0.18f);
            light = mix(block, opaque(palette.panelStrong), 0.76f);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
            setFocusable(false);
            // The tag includes the kind code, for example "xingling-skeleton-3" for THREAD.
            setTag("xingling-skeleton-" + kind);
        }

        /**
         * The band is the larger of 72 dp and 31% of the width; for example w = 1080 px at density
         * 3 gives max(216, 334.8) = 334.8 px. The gradient runs from transparent to light and back
         * to transparent across 2 × band.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            float band = Math.max(dp(getContext(), 72), w * 0.31f);
            sweep = new LinearGradient(-band, 0, band, 0,
                    new int[] {0, light, 0}, null, Shader.TileMode.CLAMP);
        }

        @Override
        public void onVisibilityAggregated(boolean active) {
            super.onVisibilityAggregated(active);
            visible = active;
            if (active) invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            boolean animate = visible && isShown() && getWindowVisibility() == View.VISIBLE &&
                    isAttachedToWindow() && motionAllowed() && sweep != null;
            if (animate) {
                float band = Math.max(dp(getContext(), 72), w * 0.31f);
                // For example, 2130 ms after creation gives 710 / 1420 = 0.5 and a translation of
                // w / 2. At 0 the band lies wholly left of the view, and at 1 it lies wholly right
                // of it.
                float progress = ((SystemClock.uptimeMillis() - born) % SWEEP_MS) / (float) SWEEP_MS;
                matrix.setTranslate(progress * (w + band * 2) - band, 0);
                // The shader works in view coordinates, so one band passes through all boxes as a
                // single continuous sweep.
                sweep.setLocalMatrix(matrix);
            }
            // HOME uses a 24 dp side inset and every other kind 14 dp.
            float left = unit * (kind == HOME ? 24 : 14);
            float right = w - left;
            float span = Math.max(0, right - left);
            switch (kind) {
                case HOME:
                    // The portrait top and height are capped in dp, so tall views do not push the
                    // text bars far down.
                    float portraitTop = Math.min(h * 0.15f, unit * 118);
                    float portraitBottom = portraitTop + Math.min(h * 0.38f, unit * 290);
                    box(canvas, left, portraitTop, right, portraitBottom, 25, stratum, animate);
                    float y = portraitBottom + unit * 19;
                    box(canvas, left, y, left + span * 0.52f, y + unit * 19, 8, block, animate);
                    box(canvas, left, y + unit * 31, left + span * 0.74f, y + unit * 42, 5, block, animate);
                    box(canvas, left, y + unit * 50, left + span * 0.44f, y + unit * 61, 5, block, animate);
                    break;
                case DIRECTORY:
                case CHAT:
                default:
                    // Unlisted kinds fall into this branch. DIRECTORY adds a full-width card
                    // behind each row and CHAT uses shorter rows; each row has an avatar square
                    // and two text bars of alternating width.
                    float rowHeight = (kind == CHAT ? 68 : 74) * unit;
                    for (int index = 0; index < 4; index++) {
                        float top = unit * 6 + index * rowHeight;
                        float textStart = left + unit * 62;
                        if (kind == DIRECTORY) {
                            box(canvas, left, top, right, top + rowHeight - unit * 7, 15,
                                    stratum, animate);
                        }
                        box(canvas, left + unit * 10, top + unit * 12, left + unit * 51,
                                top + unit * 53, 12, block, animate);
                        box(canvas, textStart, top + unit * 15, textStart + span * (index % 2 == 0 ? 0.36f : 0.28f),
                                top + unit * 29, 6, block, animate);
                        box(canvas, textStart, top + unit * 37, textStart + span * (index % 2 == 0 ? 0.55f : 0.47f),
                                top + unit * 46, 4, block, animate);
                    }
                    break;
                case THREAD:
                    for (int index = 0; index < 4; index++) {
                        // Rows 1 and 3 are right-aligned "own" bubbles with one text bar, and row
                        // 2 is widest at 70% of the span.
                        boolean own = index == 1 || index == 3;
                        float top = unit * (12 + index * 58);
                        float width = span * (index == 2 ? 0.70f : own ? 0.47f : 0.61f);
                        float start = own ? right - width : left;
                        float end = start + width;
                        box(canvas, start, top, end, top + unit * 43, 17, stratum, animate);
                        box(canvas, start + unit * 12, top + unit * 12,
                                start + (width - unit * 12) * 0.83f, top + unit * 21, 4, block, animate);
                        if (!own) {
                            box(canvas, start + unit * 12, top + unit * 27,
                                    start + width * 0.52f, top + unit * 34, 4, block, animate);
                        }
                    }
                    break;
                case WORLD:
                case WORKS:
                    float gap = unit * 10;
                    // Two equal cards share the span with a 10 dp gap between them.
                    float cardWidth = (span - gap) / 2f;
                    for (int index = 0; index < 2; index++) {
                        float start = left + index * (cardWidth + gap);
                        float top = unit * 9;
                        float end = start + cardWidth;
                        box(canvas, start, top, end, top + unit * 127, 16, stratum, animate);
                        box(canvas, start + unit * 9, top + unit * 12,
                                end - unit * 9, top + unit * 84, 10, block, animate);
                        box(canvas, start + unit * 9, top + unit * 94,
                                start + cardWidth * 0.77f, top + unit * 106, 5, block, animate);
                        box(canvas, start + unit * 9, top + unit * 113,
                                start + cardWidth * 0.52f, top + unit * 120, 4, block, animate);
                    }
                    break;
                case PROFILE:
                    box(canvas, left, unit * 10, right, unit * 108, 16, stratum, animate);
                    box(canvas, left + unit * 12, unit * 66, left + unit * 69, unit * 123, 30, block, animate);
                    float button = left + unit * 80;
                    box(canvas, button, unit * 117, button + (right - button) * 0.61f,
                            unit * 133, 6, block, animate);
                    box(canvas, left, unit * 155, left + span * 0.81f, unit * 165, 4, block, animate);
                    box(canvas, left, unit * 176, left + span * 0.54f, unit * 186, 4, block, animate);
                    // Three stat chips start at thirds of the span, each 22% of the span wide.
                    for (int index = 0; index < 3; index++) {
                        float start = left + span * index / 3f;
                        box(canvas, start, unit * 208, start + span * 0.22f,
                                unit * 235, 9, stratum, animate);
                    }
                    break;
                case PROFILE_LINE:
                    box(canvas, left, unit * 3, left + span * 0.79f, unit * 14, 5, block, animate);
                    box(canvas, left, unit * 22, left + span * 0.52f, unit * 31, 4, block, animate);
                    break;
                case WORLD_LIBRARY:
                    for (int index = 0; index < 3; index++) {
                        float top = unit * (10 + index * 96);
                        box(canvas, left, top, right, top + unit * 85, 16, stratum, animate);
                        float textStart = left + unit * 13;
                        box(canvas, textStart, top + unit * 13, textStart + unit * 43, top + unit * 26, 5, block, animate);
                        box(canvas, textStart, top + unit * 34, left + span * 0.57f, top + unit * 50, 6, block, animate);
                        box(canvas, textStart, top + unit * 63, left + span * 0.80f, top + unit * 72, 4, block, animate);
                    }
                    break;
            }
            // Requests the next frame only while animating, so a hidden or still skeleton stops
            // redrawing.
            if (animate) postInvalidateOnAnimation();
        }

        private void box(Canvas canvas, float left, float top, float right, float bottom,
                         int radiusDp, int color, boolean shimmer) {
            // Skips empty or inverted boxes, which occur when the view is narrower than the layout
            // expects.
            if (right <= left || bottom <= top) return;
            float radius = unit * radiusDp;
            paint.setShader(null);
            paint.setColor(color);
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
            if (shimmer) {
                // White keeps the paint fully opaque, so the gradient's own colors and alpha
                // decide the highlight drawn over the base box.
                paint.setColor(Color.WHITE);
                paint.setShader(sweep);
                canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
                paint.setShader(null);
            }
        }
    }
}
