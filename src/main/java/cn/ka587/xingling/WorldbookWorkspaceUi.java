/*
 * Builds the worldbook editor's image and loading pieces: shimmer placeholder skeletons, a blur-in
 * reveal for loaded images, lazy image slots in the edit form, image uploads, and a paid AI cover
 * generation flow. An image slot waits until its frame scrolls into view. It then loads through
 * Reveal, which shows a Sweep placeholder until the drawable arrives and hands it to showImage.
 * The asynchronous callbacks recheck alive against the stamp and session key captured before the
 * request, so results for a rebuilt screen or another login are dropped. screen.busy is shared:
 * uploads and cover steps set it before requesting, clear it when they finish, and entry points
 * return early while it is set. CoverFlow keeps the pending cover job id in shared preferences,
 * keyed by account and field, so a later open polls that job instead of quoting again.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and nested classes; the private constructor below keeps it from being
 * instantiated.
 */
final class WorldbookWorkspaceUi {
    private static final String ASSET = "[0-9a-f]{32}";
    private static final String IMAGES = "/api/story-worlds/images/";
    /**
     * Preferences file that keeps at most one pending cover job id per "account:key" receipt key.
     */
    private static final String PREFS = "worldbook_cover_receipts_v1";
    /**
     * LABELS and STYLES are parallel by index: the dialog shows LABELS[i] and the quote request
     * sends STYLES[i]. The last entry is the custom style, the only one that shows and requires
     * the free-text description.
     */
    private static final String[] LABELS = {"2D 插画", "3DCG", "写实", "自定义画风"};
    private static final String[] STYLES = {"2d", "3dcg", "realistic", "custom"};

    private WorldbookWorkspaceUi() {
    }

    /**
     * Selects which placeholder layout Sweep draws; pageSkeleton also derives a fixed height from
     * it, except for GRID, which measures its own height.
     */
    enum LoadShape {
        BOOKS, GRID, EDITOR, CHAT, ROWS, IMAGE
    }

    /**
     * Shimmer placeholder that draws rounded blocks in dp coordinates, shaped like the content
     * being loaded. While motion is allowed and the view is visible, a gradient sweeps across the
     * blocks; otherwise it draws them in a flat shade.
     */
    private static final class Sweep extends View {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Matrix move = new Matrix();
        final Rect visible = new Rect();
        /**
         * Animation phase is measured from construction, so each placeholder begins its sweep with
         * the highlight off the left edge.
         */
        final long since = SystemClock.uptimeMillis();
        LinearGradient gradient;
        final LoadShape shape;
        final float unit;
        final int shade, highlight;

        Sweep(Context context, NativeStoryWorld.Palette palette, LoadShape shape) {
            super(context);
            this.shape = shape;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            unit = context.getResources().getDisplayMetrics().density;
            // Each channel mixes four parts panel to one part edge; e.g. panel red 40 and edge red
            // 240 gives (160 + 240) / 5 = 80. The full edge colour is the gradient's centre
            // highlight.
            shade = Color.rgb((Color.red(palette.panel) * 4 + Color.red(palette.edge))
                / 5, (Color.green(palette.panel) * 4 + Color.green(palette.edge)) / 5,
                (Color.blue(palette.panel) * 4 + Color.blue(palette.edge)) / 5);
            highlight = palette.edge;
        }

        @Override protected void onMeasure(int width, int height) {
            if (shape != LoadShape.GRID) {
                super.onMeasure(width, height);
                return;
            }
            // Matches the GRID drawing: two cards of (w - 10dp) / 2 with 4:3 media give a media
            // height of (w - 10dp) * 2 / 3, plus 64dp for the text bars. E.g. 370px at density 1
            // gives 360 * 2 / 3 + 64 = 304px, clamped to an AT_MOST limit.
            int card = Math.round(Math.max(0f, MeasureSpec.getSize(width) - 10f * unit) * 2f / 3f
                + 64f * unit);
            if (MeasureSpec.getMode(height) == MeasureSpec.AT_MOST)
                card = Math.min(card, MeasureSpec.getSize(height));
            super.onMeasure(width, MeasureSpec.makeMeasureSpec(card,
                MeasureSpec.EXACTLY));
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth,
                                               int oldHeight) {
            // The gradient is in dp because onDraw scales the canvas by density, and it spans half
            // the view width. CLAMP fills the shade beyond both ends. Math.max keeps the gradient
            // from having zero length when the width is 0.
            gradient = new LinearGradient(0f, 0f, Math.max(1f, width / unit / 2f), 0f,
                new int[]{shade, highlight, shade}, null, Shader.TileMode.CLAMP);
        }

        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // onDraw stops scheduling frames while hidden, so a redraw is requested here to
            // restart the sweep once the window is visible again.
            if (visibility == VISIBLE) invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // The animation runs only when every condition holds; postInvalidateOnAnimation keeps
            // the frame loop going. The else branch schedules nothing, so the loop stops until
            // something invalidates the view again, such as the window becoming visible.
            if (gradient != null && isShown() && getWindowVisibility() == VISIBLE
                && motion(this) && getLocalVisibleRect(visible)) {
                // One sweep lasts 1250ms. At 625ms progress is 0.5, so the shift is 0.25 of the
                // width and the half-width gradient covers 0.25w to 0.75w with its highlight
                // centred. Progress 0 puts it fully left of the view; progress 1 puts it fully
                // right.
                float progress = ((SystemClock.uptimeMillis() - since) % 1250L)
                    / 1250f;
                move.setTranslate(getWidth() / unit * (progress * 1.5f - .5f), 0f);
                gradient.setLocalMatrix(move);
                fill.setShader(gradient);
                postInvalidateOnAnimation();
            } else {
                fill.setShader(null);
                fill.setColor(shade);
            }
            // Width in dp; every shape below is laid out in dp because of the scale that follows.
            float width = getWidth() / unit;
            int save = canvas.save();
            canvas.scale(unit, unit);
            switch (shape) {
                case BOOKS -> {
                    for (int row = 0; row < 2; row++) {
                        // Two book rows 150dp apart, each with an 86 by 115dp cover block and four
                        // text bars starting at 118dp. Bar lengths are fractions of width - 130.
                        // The last row ends at 273dp, inside the 306dp pageSkeleton gives BOOKS.
                        float top = 8 + row * 150f;
                        rounded(canvas, 10, top, 96, top + 115, 12);
                        rounded(canvas, 118, top + 9, 118f + (width - 130f) * .35f,
                            top + 19, 5);
                        rounded(canvas, 118, top + 30, 118f + (width - 130f) * .74f,
                            top + 47, 8);
                        rounded(canvas, 118, top + 60, width - 12f, top + 72, 6);
                        rounded(canvas, 118, top + 82, 118f + (width - 130f) * .58f,
                            top + 94, 6);
                    }
                }
                case GRID -> {
                    float gap = 10f;
                    // Two equal cards split the width around a 10dp gap; the media block is 4:3
                    // tall and inset 6dp on each side.
                    float card = (width - gap) * .5f;
                    float media = card * 4f / 3f;
                    for (int column = 0; column < 2; column++) {
                        float left = column * (card + gap);
                        rounded(canvas, left + 6, 4, left + card - 6, media, 12);
                        rounded(canvas, left + 10, media + 13, left + card * .77f,
                            media + 29, 8);
                        rounded(canvas, left + 10, media + 39, left + card * .89f,
                            media + 50, 5);
                    }
                }
                case EDITOR -> {
                    rounded(canvas, 0, 6, width, 62, 16);
                    rounded(canvas, 0, 74, width, 132, 16);
                    rounded(canvas, 0, 144, width, 202, 16);
                }
                case CHAT -> {
                    // Avatar and bubble on the left, then a bubble and avatar aligned to the right
                    // edge.
                    rounded(canvas, 4, 12, 44, 52, 20);
                    rounded(canvas, 52, 12, width * .8f, 65, 18);
                    rounded(canvas, width * .38f, 86, width - 52, 132, 18);
                    rounded(canvas, width - 44, 86, width - 4, 126, 20);
                }
                case ROWS -> {
                    for (int row = 0; row < 3; row++) {
                        int top = row * 58;
                        rounded(canvas, 0, 4 + top, width, 50 + top, 14);
                    }
                }
                // IMAGE fills the whole view, using its real height rather than a fixed layout.
                case IMAGE -> canvas.drawRect(0, 0, width, getHeight() / unit, fill);
            }
            canvas.restoreToCount(save);
        }

        void rounded(Canvas canvas, float left, float top, float right,
                     float bottom, float radius) {
            // Skips empty or inverted blocks. On a view narrower than 130dp, the BOOKS bars have a
            // negative length and are simply not drawn.
            if (right > left && bottom > top)
                canvas.drawRoundRect(left, top, right, bottom, radius, radius, fill);
        }
    }

    // Applies a blur of the given radius; radii of 0.25 or less clear the effect.
    private static final class Blur {
        static void apply(ImageView image, float radius) {
            image.setRenderEffect(radius > .25f ? RenderEffect.createBlurEffect(radius,
                radius, Shader.TileMode.CLAMP) : null);
        }
    }

    /**
     * Owns one image slot. It shows a placeholder on the host until loadDrawable answers, then
     * either the fallback text or the image blurring in. It keeps the running animator so cancel
     * can stop it when the frame detaches.
     */
    private static final class Reveal {
        final FrameLayout host;
        final ImageView image;
        final TextView fallback;
        ValueAnimator animation;

        Reveal(FrameLayout host, ImageView image, TextView fallback) {
            this.host = host;
            this.image = image;
            this.fallback = fallback;
        }

        /**
         * The result is applied only if current still holds and the host is attached. A null
         * drawable leaves the fallback, which sits under the empty image, showing an unavailable
         * message. A drawable hides the fallback and reveals the image.
         */
        void load(NativeStoryWorld.Screen screen, String path,
                  BooleanSupplier current) {
            Sweep placeholder = new Sweep(host.getContext(), screen.p,
                LoadShape.IMAGE);
            host.addView(placeholder, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
            screen.api.loadDrawable(path, drawable -> {
                if (!current.getAsBoolean() || !host.isAttachedToWindow()) return;
                host.removeView(placeholder);
                if (drawable == null) {
                    fallback.setText("图片暂不可用");
                    return;
                }
                fallback.setVisibility(View.GONE);
                reveal(drawable);
            });
        }

        void reveal(Drawable drawable) {
            animation = showImage(image, drawable);
        }

        /**
         * Stops any blur animation and, on API 31 and above where RenderEffect exists, clears the
         * blur so the image is not left blurred mid-fade.
         */
        void cancel() {
            if (animation != null) {
                animation.cancel();
                animation = null;
            }
            if (Build.VERSION.SDK_INT >= 31) Blur.apply(image, 0f);
        }
    }

    /**
     * True only when the system animator scale allows animation and battery saver is off; a
     * missing PowerManager counts as not saving power.
     */
    static boolean motion(View view) {
        PowerManager power = view.getContext()
            .getSystemService(PowerManager.class);
        return ValueAnimator.areAnimatorsEnabled()
            && (power == null || !power.isPowerSaveMode());
    }

    /**
     * Always sets the drawable. It animates only when motion is allowed, the view is hardware
     * accelerated, the API level is 31 or above (for RenderEffect) and the view is shown. In that
     * case the blur radius falls from 14 to 0 over 700ms, and the animator is returned so the
     * caller can cancel it. Otherwise it returns null.
     */
    static ValueAnimator showImage(ImageView image, Drawable drawable) {
        image.setImageDrawable(drawable);
        if (!motion(image) || !image.isHardwareAccelerated()
            || Build.VERSION.SDK_INT < 31 || !image.isShown()) return null;
        ValueAnimator value = ValueAnimator.ofFloat(14f, 0f);
        value.setDuration(700);
        // Cancels the animator if the image leaves the window, so blur updates stop on a detached
        // view.
        View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
            }

            @Override public void onViewDetachedFromWindow(View view) {
                value.cancel();
            }
        };
        image.addOnAttachStateChangeListener(detach);
        value.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Runs on both finish and cancel, so the detach listener never outlives the
                // animation and the image always ends sharp.
                image.removeOnAttachStateChangeListener(detach);
                Blur.apply(image, 0f);
            }
        });
        value.addUpdateListener(animation -> Blur.apply(image,
            (Float) animation.getAnimatedValue()));
        // Applies the starting blur before start so the first frame does not flash the sharp
        // image.
        Blur.apply(image, 14f);
        value.start();
        return value;
    }

    /**
     * Appends a placeholder to body. GRID wraps its content and sizes itself from the width. The
     * other shapes get fixed heights: BOOKS 306dp, EDITOR 214dp, CHAT 150dp, and 178dp for
     * everything else, e.g. ROWS, whose three rows end at 166dp.
     */
    static void pageSkeleton(NativeStoryWorld.Screen screen, LinearLayout body,
                             LoadShape shape) {
        if (shape == LoadShape.GRID) {
            body.addView(new Sweep(screen.a, screen.p, shape),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }
        int height = shape == LoadShape.BOOKS ? 306 : shape == LoadShape.EDITOR
            ? 214 : shape == LoadShape.CHAT ? 150 : 178;
        body.addView(new Sweep(screen.a, screen.p, shape),
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeStoryWorld.dp(screen.a, height)));
    }

    /**
     * Returns the value only when the whole string matches one of three API path forms; null,
     * over-long or non-matching input becomes "". E.g. "/api/story-worlds/cover/my-book/12"
     * passes. "/cover/My-book/12" fails on the uppercase letter, and ".../0" fails because the
     * number must start with 1 to 9.
     */
    static String bookImage(String value) {
        if (value == null || value.length() > 280) return "";
        return value.matches("/api/story-worlds/(?:images/[0-9a-f]{32}"
            + "|books/[a-z0-9][a-z0-9_-]{0,179}/[1-9][0-9]{0,8}/image/[0-9a-f]{32}"
            + "|cover/[a-z0-9][a-z0-9_-]{0,179}/[1-9][0-9]{0,8})") ? value : "";
    }

    /**
     * Builds a new draft: schema 1, chapters-v1 format, and a single node act-1 that is also the
     * start. One cast member, role-1, speaks the opening and is the only actor in scene act-1,
     * which has no actions and an open ending. The {{user}} and {{char}} markers stay as literal
     * text.
     */
    static JSONObject seed() {
        return NativeStoryWorld.json("schema", 1, "format", "chapters-v1", "title", "", "category", "",
            "tags", new JSONArray(), "description", "", "premise",
            "{{user}} 初次来到这里，由 {{char}} 带他认识这个世界。", "start", "act-1",
            "nodes", new JSONArray().put(NativeStoryWorld.json("id", "act-1", "title", "初次相遇",
                "body", "{{user}} 推开门，发现 {{char}} 正在等一个答复。", "choices",
                new JSONArray())),
            "story", NativeStoryWorld.json("act_rules", 1, "cast", new JSONArray().put(NativeStoryWorld.json("id",
                "role-1", "name", "", "identity", "初遇的向导", "bio",
                "想知道 {{user}} 为何来到这里。")), "opening", NativeStoryWorld.json("speaker",
                "role-1", "text", "{{user}}，你想从哪里开始？"), "narrator",
                NativeStoryWorld.json("name", "旁白"), "end", NativeStoryWorld.json("mode", "open"), "scenes",
                NativeStoryWorld.json("act-1", NativeStoryWorld.json("actors", new JSONArray().put("role-1"),
                    "actions", new JSONArray(), "ending_mode", "open"))));
    }

    /**
     * Requires the screen to still be at stamp and the captured scope to be non-empty and equal to
     * the current session key. A scope captured while the key was empty is therefore never alive.
     */
    static boolean alive(NativeStoryWorld.Screen screen, int stamp, String scope) {
        return screen.current(stamp) && scope != null && !scope.isEmpty()
            && Objects.equals(scope, screen.api.worldbookSessionKey());
    }

    /**
     * Renders one image field of book under key. A 32-hex id gets a lazily loaded preview frame:
     * cover_id is full width and 168dp tall with FIT_CENTER, while other keys get a 72dp cropped
     * square. Without an id, a hint is shown instead. An upload or replace button always follows,
     * and a remove button follows only when an id exists.
     */
    static void image(NativeStoryWorld.Screen screen, LinearLayout form,
                      JSONObject book, String key, String label, long account,
                      Runnable changed) {
        String id = book.optString(key);
        boolean present = id.matches("[0-9a-f]{32}");
        screen.heading(form, label, 15);
        if (present) {
            boolean cover = "cover_id".equals(key);
            FrameLayout frame = new FrameLayout(screen.a);
            frame.setBackground(NativeStoryWorld.glassSurface(screen.p,
                screen.a, false, 14));
            frame.setClipToOutline(true);
            String path = "/api/story-worlds/images/" + id;
            ScrollView scroll = screen.scroll;
            // Stamp and session key are captured at build time, so a later lazy load can tell
            // whether the screen was rebuilt or the login changed.
            int stamp = screen.stamp;
            String scope = screen.api.worldbookSessionKey();
            ImageView image = new ImageView(screen.a);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            image.setScaleType(cover ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
            TextView fallback = NativeStoryWorld.text(screen.a, label, 14,
                screen.p.muted, true);
            fallback.setGravity(Gravity.CENTER);
            frame.addView(fallback, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                cover ? LinearLayout.LayoutParams.MATCH_PARENT : NativeStoryWorld.dp(screen.a, 72), NativeStoryWorld.dp(screen.a,
                cover ? 168 : 72));
            params.bottomMargin = NativeStoryWorld.dp(screen.a, 8);
            frame.setContentDescription(label);
            frame.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            form.addView(frame, params);
            Reveal reveal = new Reveal(frame, image, fallback);
            // Starts the load once any part of the frame is visible and the session is still
            // alive. The started flag and the listener removal make it one-shot, even when both a
            // posted check and a scroll event arrive.
            ViewTreeObserver.OnScrollChangedListener load = new ViewTreeObserver.OnScrollChangedListener() {
                private boolean started;
                @Override public void onScrollChanged() {
                    if (started || !frame.isAttachedToWindow()) return;
                    if (!alive(screen, stamp, scope)
                        || !frame.getLocalVisibleRect(new Rect())) return;
                    started = true;
                    frame.getViewTreeObserver().removeOnScrollChangedListener(this);
                    reveal.load(screen, path, () -> alive(screen, stamp, scope));
                }
            };
            // On attach, registers for scroll changes and posts an initial check, because a frame
            // that is already visible may never see a scroll. On detach, unregisters and cancels
            // the reveal. A later re-attach registers again, but started prevents a second load.
            frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                    view.getViewTreeObserver().addOnScrollChangedListener(load);
                    view.post(load::onScrollChanged);
                }
                @Override public void onViewDetachedFromWindow(View view) {
                    view.getViewTreeObserver().removeOnScrollChangedListener(load);
                    reveal.cancel();
                }
            });
            // If the form is already in a window, no attach callback arrives for this frame, so
            // the listener is registered and checked here directly.
            if (frame.isAttachedToWindow()) {
                frame.getViewTreeObserver().addOnScrollChangedListener(load);
                scroll.post(load::onScrollChanged);
            }
        } else screen.copy(form, "cover_id".equals(key)
            ? "尚未设置封面。可以上传图片或生成封面。"
            : "尚未上传，聊天时显示姓名占位。", 13);
        screen.gap(form, NativeStoryWorld.button(screen.a, screen.p,
            (present ? "更换" : "上传") + label, false,
            () -> pickImage(screen, account, form, book, key, changed)), 8);
        if (present) screen.gap(form, NativeStoryWorld.button(screen.a,
            screen.p, "移除" + label, false, () -> {
                // Ignored while an upload or cover step is running; otherwise drops the id from
                // book and calls changed.
                if (!screen.busy) {
                    book.remove(key);
                    changed.run();
                }
            }), 6);
    }

    /**
     * Opens the picker only for a positive account and a live session. A picked uri is discarded
     * if the session changed while the picker was open.
     */
    static void pickImage(NativeStoryWorld.Screen screen, long account,
                          LinearLayout form, JSONObject book, String key,
                          Runnable changed) {
        if (screen.busy) return;
        String scope = screen.api.worldbookSessionKey();
        int stamp = screen.stamp;
        if (account <= 0 || !alive(screen, stamp, scope)) {
            screen.error("请重新登录后编辑世界书。");
            return;
        }
        screen.pickWorkspaceImage(uri -> {
            if (!alive(screen, stamp, scope)) return;
            upload(screen, form, book, key, account, uri, scope, stamp, changed);
        });
    }

    /**
     * Sets busy before any request and adds a hidden progress bar. It first fetches the draft
     * template to obtain a CSRF token and confirm the server's account id matches. On failure,
     * mismatch or an empty token, it clears busy, removes the bar and reports the error.
     */
    private static void upload(NativeStoryWorld.Screen screen, LinearLayout form,
                               JSONObject book, String key, long account, Uri uri,
                               String scope, int stamp, Runnable changed) {
        if (screen.busy) return;
        screen.busy = true;
        screen.error("正在读取图片…");
        ProgressBar progress = new ProgressBar(screen.a, null,
            android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        progress.setProgressTintList(
            ColorStateList.valueOf(screen.p.primary));
        progress.setContentDescription("世界书图片上传进度");
        progress.setVisibility(View.GONE);
        form.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            NativeStoryWorld.dp(screen.a, 8)));
        screen.api.get("/api/story-worlds/drafts/template", response -> {
            if (!alive(screen, stamp, scope)) return;
            String token = response.data.optString("csrf_token");
            if (!response.isSuccessful()
                || response.data.optLong("account_id") != account
                || token.isEmpty()) {
                screen.busy = false;
                form.removeView(progress);
                screen.error(response.message("无法确认上传会话，请刷新后重试。"));
                return;
            }
            sendImage(screen, form, book, key, account, uri, scope, stamp,
                changed, progress, token);
        });
    }

    private static void sendImage(NativeStoryWorld.Screen screen,
                                  LinearLayout form, JSONObject book, String key,
                                  long account, Uri uri, String scope, int stamp,
                                  Runnable changed, ProgressBar progress,
                                  String token) {
        AuthorStudioUpload.send(screen.a, screen.api,
            "/api/story-worlds/images", uri, false, "image",
            NativeStoryWorld.json("account_id", account, "_csrf", token),
            new AuthorStudioUpload.Transfer() {
                @Override public void written(long sent, long total) {
                    if (!alive(screen, stamp, scope) || total <= 0) return;
                    progress.setVisibility(View.VISIBLE);
                    // Progress is kept in tenths of a percent: 512 of 2048 bytes gives 250, shown
                    // as 25%. Unknown totals (0 or less) leave the bar hidden.
                    int value = (int) (sent * 1000 / total);
                    // The bar animates to the new value only when motion is allowed.
                    progress.setProgress(value, motion(progress));
                    screen.error("正在上传图片 · " + value / 10 + "%");
                }
                @Override public void processing() {
                    if (alive(screen, stamp, scope))
                        screen.error("图片已上传，正在校验…");
                }
            }, response -> {
                if (!alive(screen, stamp, scope)) return;
                screen.busy = false;
                form.removeView(progress);
                JSONObject image = response.data.optJSONObject("image");
                String id = image == null ? "" : image.optString("id");
                // The image is accepted only on success, a matching account id and a 32-hex image
                // id; otherwise book is left untouched.
                if (!response.isSuccessful()
                    || response.data.optLong("account_id") != account
                    || !id.matches("[0-9a-f]{32}")) {
                    screen.error(response.message("图片未保存，原有内容已保留。"));
                    return;
                }
                // The id goes only into the in-memory book and changed is called; persisting it is
                // left to the editor's save.
                NativeStoryWorld.put(book, key, id);
                changed.run();
                screen.error("图片已加入编辑器，请保存修改。");
            });
    }

    /**
     * Entry point for AI covers. It refuses while busy or without a valid login, and the CoverFlow
     * it creates captures the current stamp and session scope.
     */
    static void cover(NativeStoryWorld.Screen screen, JSONObject book,
                      long account, String key, Runnable changed) {
        if (screen.busy) return;
        int stamp = screen.stamp;
        String scope = screen.api.worldbookSessionKey();
        if (account <= 0 || !alive(screen, stamp, scope)) {
            screen.error("请重新登录后编辑世界书。");
            return;
        }
        new CoverFlow(screen, book, account, key, changed, stamp, scope).open();
    }

    /**
     * Sends the same upload request as sendImage, with the caller's transfer and callback, and
     * leaves busy state and progress to the caller.
     */
    static void uploadOwnedImage(NativeStoryWorld.Screen screen, Uri uri, long account,
                                 String token, AuthorStudioUpload.Transfer transfer,
                                 NativeApiClient.JsonCallback callback) {
        AuthorStudioUpload.send(screen.a, screen.api,
            "/api/story-worlds/images", uri, false, "image",
            NativeStoryWorld.json("account_id", account, "_csrf", token), transfer, callback);
    }

    /**
     * Cover generation state machine: quote, confirm, generate, then poll until a final state. job
     * holds the pending job id mirrored in preferences, request numbers every request so only the
     * newest callback acts, and attempt counts polls of a running job.
     */
    private static final class CoverFlow {
        final NativeStoryWorld.Screen screen;
        final JSONObject book;
        final long account;
        final String receiptKey;
        final Runnable changed;
        final int stamp;
        final String scope;
        final SharedPreferences receipts;
        String job;
        int attempt;
        int request;

        CoverFlow(NativeStoryWorld.Screen screen, JSONObject book, long account,
                  String key, Runnable changed, int stamp, String scope) {
            this.screen = screen;
            this.book = book;
            this.account = account;
            this.changed = changed;
            this.stamp = stamp;
            this.scope = scope;
            receipts = this.screen.a.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
            // One receipt per account and field, e.g. "42:cover_id".
            receiptKey = this.account + ":" + key;
            // Resumes a job id stored by an earlier flow, or "" when none is pending.
            job = receipts.getString(receiptKey, "");
        }

        boolean active(int requestId) {
            return requestId == request && alive(screen, stamp, scope);
        }

        /**
         * An empty value deletes the stored receipt; apply writes asynchronously.
         */
        void remember(String value) {
            job = value;
            var editor = value.isEmpty() ? receipts.edit().remove(receiptKey)
                : receipts.edit().putString(receiptKey, value);
            editor.apply();
        }

        /**
         * A stored 32-hex job is polled immediately instead of being charged again; otherwise the
         * style dialog opens.
         */
        void open() {
            if (job.matches("[0-9a-f]{32}")) lookup(0);
            else styles();
        }

        /**
         * Requires a non-blank title before offering styles.
         */
        void styles() {
            String title = book.optString("title").trim();
            if (title.isEmpty()) {
                screen.error("先填写书名，再生成封面。");
                return;
            }
            AlertDialog.Builder builder = screen.alert();
            Context context = builder.getContext();
            LinearLayout choices = NativeStoryWorld.column(context);
            NativeStoryWorld.padding(choices, context, 22, 6, 22, 12);
            TextView help = new TextView(context);
            help.setText("选择画风。生成前会显示本次星灵币价格，确认后才会开始。");
            help.setTextSize(14);
            choices.addView(help);
            RadioGroup group = new RadioGroup(context);
            group.setOrientation(LinearLayout.VERTICAL);
            choices.addView(group);
            // Each radio's tag is its index into STYLES, and the first is checked so the positive
            // button always finds a checked radio.
            for (int index = 0; index < LABELS.length; index++) {
                RadioButton choice = new RadioButton(context);
                choice.setId(View.generateViewId());
                choice.setTag(index);
                choice.setText(LABELS[index]);
                choice.setMinHeight(NativeStoryWorld.dp(context, 48));
                group.addView(choice);
                if (index == 0) group.check(choice.getId());
            }
            EditText custom = NativeStoryWorld.edit(context, screen.p,
                "例如：复古纸本、夜景蓝调", 150, true);
            custom.setId(View.generateViewId());
            TextView label = new TextView(context);
            label.setText("描述画风");
            label.setTextSize(14);
            label.setLabelFor(custom.getId());
            choices.addView(label);
            choices.addView(custom);
            custom.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            // The description field and its label are shown only while the last (custom) style is
            // checked; the keyboard is hidden when it is not.
            group.setOnCheckedChangeListener((ignored, id) -> {
                View checked = ignored.findViewById(id);
                boolean showCustom = checked != null
                    && Integer.valueOf(STYLES.length - 1).equals(checked.getTag());
                custom.setVisibility(showCustom ? View.VISIBLE : View.GONE);
                label.setVisibility(showCustom ? View.VISIBLE : View.GONE);
                if (!showCustom) screen.hideKeys(custom);
            });
            ScrollView scroll = new ScrollView(context);
            scroll.addView(choices);
            AlertDialog dialog = builder.setTitle("生成世界书封面").setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("查看价格", null).create();
            // The positive button's click handler is replaced after show, so the dialog stays open
            // when validation fails; it is dismissed only once the choice is valid.
            dialog.setOnShowListener(ignored -> {
                dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(clicked -> {
                    if (screen.busy || !alive(screen, stamp, scope)) return;
                    int style = (int) group.findViewById(group.getCheckedRadioButtonId())
                        .getTag();
                    String description = custom.getText().toString().trim();
                    if (style == STYLES.length - 1 && description.isEmpty()) {
                        custom.setError("请描述你想要的画风");
                        custom.requestFocus();
                        return;
                    }
                    screen.hideKeys(custom);
                    dialog.dismiss();
                    quote(title, style, description);
                });
            });
            screen.showAlert(dialog);
        }

        /**
         * Takes a new request id and sets busy. The scene is the description, or the premise when
         * the description is blank, cut to 500 code points so surrogate pairs are never split;
         * e.g. 600 code points become the first 500.
         */
        void quote(String title, int style, String description) {
            int requestId = ++request;
            screen.busy = true;
            screen.error("正在查询封面价格…");
            String scene = book.optString("description").trim();
            if (scene.isEmpty()) scene = book.optString("premise");
            if (scene.codePointCount(0, scene.length()) > 500)
                scene = scene.substring(0, scene.offsetByCodePoints(0, 500));
            screen.api.post("/api/story-worlds/cover-jobs", NativeStoryWorld.json("account_id",
                account, "title", title, "scene", scene, "style", STYLES[style],
                "custom_style", description), response -> {
                // Responses to a superseded request or a dead session are ignored.
                if (!active(requestId)) return;
                screen.busy = false;
                JSONObject created = job(response);
                if (!response.isSuccessful() || created == null) {
                    screen.error(response.message("暂时无法获取生图价格。你仍可上传图片。"));
                    return;
                }
                screen.error("");
                confirm(created);
            });
        }

        /**
         * Returns the job only when the response's account id matches and the job id is 32 hex;
         * null otherwise.
         */
        JSONObject job(NativeApiClient.Response response) {
            JSONObject value = response.data.optJSONObject("job");
            return response.data.optLong("account_id") != account || value == null
                || !value.optString("id").matches("[0-9a-f]{32}") ? null : value;
        }

        /**
         * Shows the quoted price. Accepting stores the job id before generate runs, so a lost
         * generate response can still be resolved later by lookup.
         */
        void confirm(JSONObject created) {
            String price = created.optInt("price_tokens") + " 星灵币";
            screen.showAlert(screen.alert().setTitle("确认生成封面")
                .setMessage("价格：" + price + "／张。只结算成功生成的一张图片；生成失败会退回预扣星灵币。")
                .setNegativeButton("取消", null).setPositiveButton("生成",
                    (dialog, which) -> {
                    if (!screen.busy && alive(screen, stamp, scope)) {
                        remember(created.optString("id"));
                        generate();
                    }
                }).create());
        }

        /**
         * Resets the poll count and posts generate. Success goes to receipt. A 402, a 404, or a
         * 409 whose state is not running means the job cannot proceed, so it is forgotten. Any
         * other outcome, including a 409 while running, falls back to polling.
         */
        void generate() {
            if (!job.matches("[0-9a-f]{32}")) return;
            screen.busy = true;
            screen.error("正在生成封面，图片校验完成后才会结算…");
            int requestId = ++request;
            attempt = 0;
            screen.api.post("/api/story-worlds/cover-jobs/" + job + "/generate",
                NativeStoryWorld.json("account_id", account), response -> {
                if (!active(requestId)) return;
                JSONObject created = job(response);
                if (response.isSuccessful() && created != null) {
                    receipt(created, requestId);
                } else if (response.status == 402 || response.status == 404
                    || response.status == 409
                    && !"running".equals(response.data.optString("state"))) {
                    screen.busy = false;
                    remember("");
                    screen.error(response.message("封面未生成，请重新询价并确认。"));
                } else lookup(0);
            });
        }

        /**
         * Takes a new request id and waits delay ms; the id is checked both before sending and on
         * the response. A failed lookup keeps the stored job so it can be queried again, except
         * after a 404, which forgets it.
         */
        void lookup(long delay) {
            int requestId = ++request;
            screen.busy = true;
            screen.error("正在查询封面生成结果…");
            screen.root.postDelayed(() -> {
                if (!active(requestId)) return;
                screen.api.get("/api/story-worlds/cover-jobs/" + job, response -> {
                    if (!active(requestId)) return;
                    JSONObject value = job(response);
                    if (response.isSuccessful() && value != null)
                        receipt(value, requestId);
                    else {
                        screen.busy = false;
                        if (response.status == 404) remember("");
                        screen.error(response.message("暂时查不到结果。再次点「AI 生成封面」可查询，不会重复扣费。"));
                    }
                });
            }, delay);
        }

        /**
         * done with a valid image offers to apply it; the job stays stored until it is applied, so
         * choosing later can show it again. running polls again after 2, 4, 6 and then 8 seconds,
         * up to 18 polls (about 132 seconds). quoted asks for confirmation again. failed and any
         * other state forget the job.
         */
        void receipt(JSONObject value, int requestId) {
            if (!active(requestId)) return;
            switch (value.optString("state")) {
                case "done" -> {
                    screen.busy = false;
                    JSONObject image = value.optJSONObject("image");
                    String id = image == null ? "" : image.optString("id");
                    // A done job without a valid image id keeps busy cleared and the receipt
                    // stored, so a later open can poll again.
                    if (!id.matches("[0-9a-f]{32}")) {
                        screen.error("图片暂未就绪，请稍后查询。");
                        return;
                    }
                    screen.error("");
                    screen.showAlert(screen.alert().setTitle("封面已生成")
                        .setMessage("本次已结算 " + value.optInt("price_tokens")
                            + " 星灵币。应用后请保存草稿或版本。选「稍后处理」可再次查看结果。")
                        .setNegativeButton("稍后处理", null).setPositiveButton(
                            "使用此封面", (dialog, which) -> {
                            if (!active(requestId)) return;
                            NativeStoryWorld.put(book, "cover_id", id);
                            remember("");
                            changed.run();
                            screen.error("新封面已加入编辑器，请保存修改。");
                        }).create());
                }
                case "running" -> {
                    if (++attempt <= 18)
                        lookup(Math.min(8000, attempt * 2000));
                    else {
                        screen.busy = false;
                        screen.error("封面仍在生成。再次点「AI 生成封面」可查询，不会重复提交。");
                    }
                }
                case "quoted" -> {
                    screen.busy = false;
                    screen.error("尚未确认生成。可重新确认同一笔费用。");
                    confirm(value);
                }
                case "failed" -> {
                    screen.busy = false;
                    remember("");
                    screen.error("封面未生成，未结算费用。可以重新尝试或上传图片。");
                }
                default -> {
                    screen.busy = false;
                    remember("");
                    screen.error("这次生图记录已过期。请重新询价，或直接上传封面。");
                }
            }
        }
    }
}
