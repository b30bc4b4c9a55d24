/*
 * Runs a vertically swiped, one-card-at-a-time marketplace feed on top of a shared screen object.
 * Touch input, or the drag/finish/settle/homeStep calls, moves a fractional offset that shifts the
 * current card and an adjacent preview, and pageTo animates to a neighbour and commits it through
 * display. fill fetches cards in batches so RADIUS cards stay ahead of the cursor, excluding
 * recently seen and already queued ids, and drops responses whose request epoch is stale. The
 * current and preview cards' images form a window that pumpImages loads under concurrency caps;
 * loaded caches the results and anything leaving the window is evicted. Per-card drafts, a
 * per-viewer recent list in SharedPreferences, and restoreTheme let the feed resume where it left
 * off.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMarketplaceFeed {
    /**
     * How many most recently displayed ids are kept and persisted; they are sent as exclusions so
     * the feed avoids repeating them.
     */
    private static final int RECENT = 10;
    /**
     * Once cursor passes this index, display drops the oldest card and shifts cursor and frontier
     * down by one, so at most 1024 cards sit before the cursor.
     */
    private static final int HISTORY = 1024;
    /**
     * Cards fill keeps loaded beyond the cursor; at cursor 3 with 5 cards, forward is 2 - (5 - 3 -
     * 1) = 1.
     */
    private static final int RADIUS = 2;
    /**
     * Of the in-flight image loads, at most this many may belong to the adjacent preview card.
     */
    private static final int PREFETCH_CONCURRENCY = 2;
    private static final int IMAGE_CONCURRENCY = 4;
    private static final long SNAP_MS = 230L;
    private static final String END = "暂时没有新角色，下滑可返回上一张";
    private final NativeMarketplaceView.Screen screen;
    private final List<JSONObject> gridItems;
    private final SharedPreferences prefs;
    private final CreatorFeedArt visibleArt = new CreatorFeedArt();
    private final List<JSONObject> cards = new ArrayList<>();
    /**
     * Oldest id first; remember moves a repeated id to the end rather than storing it twice.
     */
    private final ArrayDeque<Integer> recent = new ArrayDeque<>();
    /**
     * Unsent input text keyed by card id, saved when leaving a card and put back when it is shown
     * again.
     */
    private final Map<Integer, String> drafts = new HashMap<>();
    /**
     * Bitmaps for avatar assets and Drawables for cover assets; only assets in window are kept.
     */
    private final Map<Asset, Object> images = new HashMap<>();
    private final Set<Asset> inFlight = new HashSet<>();
    /**
     * Assets whose load returned null; they are not requested again while they stay in the window.
     */
    private final Set<Asset> failed = new HashSet<>();
    /**
     * Assets of the current card, then of the preview card; insertion order makes pumpImages
     * request the current card's images first.
     */
    private final Set<Asset> window = new LinkedHashSet<>();
    private final PathInterpolator easing = new PathInterpolator(.18f, .78f, .27f, 1f);
    private final int touchSlop;
    private final float density;
    /**
     * cursor is the shown card, frontier the highest index ever shown, pendingFrom the cursor at
     * which a forward swipe ran out of cards, previewIndex the adjacent card being drawn; -1 means
     * none.
     */
    private int account, cursor = -1, frontier = -1, pendingFrom = -1, previewIndex = -1;
    /**
     * gestureAxis is 0 until the slop is passed, then 1 for vertical or -1 for other;
     * resumeDirection is the snap direction a new touch interrupted; warming counts in-flight
     * preview loads.
     */
    private int pointer = -1, gestureAxis, resumeDirection, snapDirection, warming;
    /**
     * requestEpoch and artEpoch are bumped to make pending feed responses and queued video work
     * ignore themselves; exposureSequence counts first-time card displays.
     */
    private long requestEpoch, exposureSequence, artEpoch, downAt;
    private long themeStamp;
    private boolean active, loading, pendingNext, exhausted, error, wide, videoReady;
    private boolean themePending;
    private boolean searchPaused;
    private int themeScroll;
    private float downX, downY, base, offset;
    private Runnable queuedVideo;
    private ValueAnimator snap;
    private String gridRequestKey;
    private String filter;

    NativeMarketplaceFeed(NativeMarketplaceView.Screen screen) {
        this.screen = screen;
        gridItems = screen.items;
        prefs = screen.context.getSharedPreferences("marketplace_feed_v1", Context.MODE_PRIVATE);
        readRecent(prefs.getInt("last_viewer", 0));
        touchSlop = ViewConfiguration.get(screen.context).getScaledTouchSlop();
        density = screen.context.getResources().getDisplayMetrics().density;
        matchPageHeight(screen.background);
        matchPageHeight(screen.backgroundVideo);
        screen.adjacentBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        screen.adjacentBackground.setBackgroundColor(Color.rgb(20, 12, 28));
        screen.adjacentRoot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        screen.adjacentRoot.setOnTouchListener(this::onTouch);
        clearAdjacent();
        // A rotation switches between the portrait and landscape media keys, so the card is reset
        // and its media bound again; a height change alone only re-renders, because the offset is
        // stored as a fraction of the height.
        screen.swipeRoot.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                             oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!active || cursor < 0) return;
            boolean wideNow = isWide();
            if (wide != wideNow) {
                resetMotion();
                bindMedia(cards.get(cursor));
                return;
            }
            if (bottom - top != oldBottom - oldTop) renderOffset(offset);
        });
    }

    private static void matchPageHeight(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    private static int id(JSONObject item) {
        return item == null ? 0 : item.optInt("id", 0);
    }

    /**
     * Reads the stored comma-separated ids for a viewer; text that is not a number and ids of zero
     * or less are skipped, and remember is told not to persist so reading never writes back. A
     * viewer of zero or less leaves the list empty.
     */
    private void readRecent(int viewer) {
        account = viewer;
        recent.clear();
        if (viewer <= 0) return;
        for (String text : prefs.getString("recent." + viewer, "").split(",")) {
            try {
                int id = Integer.parseInt(text);
                if (id > 0) remember(id, false);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Moves the id to the newest end and trims from the oldest end; with ten ids stored,
     * remembering one of them keeps the size at ten and only reorders.
     */
    private void remember(int id, boolean persist) {
        recent.remove(id);
        recent.addLast(id);
        while (recent.size() > RECENT) recent.removeFirst();
        if (!persist) return;
        prefs.edit()
                .putInt("last_viewer", account)
                .putString("recent." + account, TextUtils.join(",", recent))
                .apply();
    }

    /**
     * Does nothing while a home search is set or in grid mode. If the gender/sale filter string
     * differs from the last one, all cards, requests and media are reset; if it is the same, the
     * feed first tries to show a card restored from a previous instance, otherwise rebinds the
     * current card's media after being inactive. Either way a cleared error and fill let loading
     * resume.
     */
    void open() {
        if (screen.homeSearch != null) return;
        if (!screen.visible || screen.gridMode) return;
        String next = "&gender=" + screen.genderFilter + "&sale_type=" + screen.saleFilter;
        boolean wasInactive = !active;
        screen.items = cards;
        screen.gridBody.removeAllViews();
        active = true;
        boolean ranged = next.equals(filter);
        searchPaused = false;
        if (!ranged) {
            filter = next;
            invalidateRequests();
            cards.clear();
            frontier = -1;
            cursor = -1;
            error = false;
            exhausted = false;
            clearCard();
            releaseMedia();
        } else if (showRestoredThemeCard()) {
            return;
        } else if (wasInactive && cursor >= 0) {
            screen.index = cursor;
            bindMedia(cards.get(cursor));
        }
        if (error) error = false;
        fill();
    }

    void hide(boolean searchActive) {
        // Returns early when already inactive, except for a non-search hide after a search pause,
        // which still goes on to release media. A search hide keeps the cached images and shows
        // the still background in place of the video.
        if (!active && (searchActive || !searchPaused)) return;
        active = false;
        searchPaused = searchActive;
        invalidateRequests();
        if (searchActive) {
            stopVideo();
            if (cursor >= 0) {
                applyImages();
                screen.background.setVisibility(View.VISIBLE);
            }
        } else {
            releaseMedia();
        }
        resetMotion();
    }

    void leaveForGrid() {
        hide();
        screen.items = gridItems;
        screen.index = 0;
    }

    private String gridKey() {
        return screen.catalogTab + ":" + screen.genderFilter + ":" + screen.saleFilter;
    }

    void clearGridData() {
        gridItems.clear();
    }

    void gridRequested() {
        gridRequestKey = gridKey();
    }

    /**
     * A grid response counts only while still in grid mode and only if tab and filters match what
     * gridRequested recorded.
     */
    boolean acceptsGridResponse() {
        return screen.gridMode && gridKey().equals(gridRequestKey);
    }

    private void invalidateRequests() {
        // The fill callback compares against this value, so any response requested before this
        // point is dropped.
        requestEpoch++;
        pendingNext = false;
        loading = false;
        pendingFrom = -1;
    }

    private void clearCard() {
        screen.feedClearPreview();
        screen.index = 0;
        screen.name.setText("");
        screen.price.setText("");
        screen.intro.setText("");
        screen.messages.removeAllViews();
        screen.input.setText("");
        screen.input.setEnabled(false);
        screen.send.setEnabled(false);
        resetMotion();
    }

    /**
     * Claims a gesture on ACTION_DOWN only when a card is shown and the page has a height; later
     * events of that gesture are consumed even when ignored.
     */
    boolean onTouch(View view, MotionEvent event) {
        if (!active || screen.gridMode) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (cursor < 0 || screen.swipeRoot.getHeight() <= 0) return false;
            // Remembers which way an interrupted snap was heading, and starts the drag from the
            // current offset so the card does not jump.
            resumeDirection = snap == null ? 0 : snapDirection;
            cancelSnap();
            pendingNext = false;
            status();
            pointer = event.getPointerId(0);
            downX = event.getRawX();
            downY = event.getRawY();
            base = offset;
            downAt = event.getEventTime();
            gestureAxis = 0;
            return true;
        }
        if (pointer < 0) return false;
        // A cancel or a second finger abandons the drag and settles back on the current card.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            pointer = -1;
            pageTo(0);
            return true;
        }
        if ((action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
                || event.getPointerId(0) != pointer) return true;
        float deltaY = event.getRawY() - downY;
        float deltaX = event.getRawX() - downX;
        int height = screen.swipeRoot.getHeight();
        // The axis is fixed once movement passes the touch slop; vertical needs 15% more travel
        // than horizontal, and then the parent is told not to steal the gesture.
        if (gestureAxis == 0 && Math.max(Math.abs(deltaX), Math.abs(deltaY)) >= touchSlop) {
            gestureAxis = Math.abs(deltaY) > Math.abs(deltaX) * 1.15f ? 1 : -1;
            if (gestureAxis == 1 && view.getParent() != null) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // Offset of the card in pixels, including where the drag started from
        float nextOffset = base * height + deltaY;
        if (gestureAxis == 1 && height > 0) renderOffset(nextOffset / height);
        if (action != MotionEvent.ACTION_UP) return true;
        pointer = -1;
        // A gesture that never became vertical lets an interrupted snap finish in its original
        // direction.
        if (gestureAxis != 1) {
            pageTo(resumeDirection);
            return true;
        }
        // The commit distance is 20% of the height, clamped to 44–110 dp; at density 3 and height
        // 2000 px, 400 px is clamped to 330 px. A fling needs at least 36 dp of travel at 0.55 dp
        // per ms or faster.
        float commit = Math.max(44f * density, Math.min(110f * density, height * .2f));
        float velocity = Math.abs(deltaY) / Math.max(1L, event.getEventTime() - downAt);
        boolean flung = Math.abs(deltaY) >= 36f * density
                && velocity >= .55f * density;
        // Dragging against an interrupted snap (for example pulling down while it was paging
        // forward) far enough or fast enough cancels the page change and returns to the current
        // card.
        if (resumeDirection * deltaY > 0 && (Math.abs(deltaY) >= commit || flung)) {
            pageTo(0);
            return true;
        }
        float settling = nextOffset;
        // A fling only counts when it points the same way the card is displaced; a negative offset
        // means the card moved up, which pages forward.
        boolean pullFling = flung && Math.signum(deltaY) == Math.signum(settling);
        if (pullFling || Math.abs(settling) >= commit) {
            int direction = settling < 0 ? 1 : -1;
            if (hasCard(direction)) pageTo(direction);
            else {
                pageTo(0);
                // When no next card is loaded yet, the swipe is recorded with pendingFrom so the
                // fill response can page forward once cards arrive.
                if (direction > 0 && !exhausted) {
                    pendingFrom = cursor;
                    pendingNext = true;
                    retry();
                }
            }
            return true;
        }
        pageTo(0);
        return true;
    }

    private boolean hasCard(int direction) {
        int target = cursor + direction;
        return target >= 0 && target < cards.size();
    }

    /**
     * Clamps the offset to [-1, 0] or [0, 1] depending on which neighbours exist; at the last card
     * with a previous one, min and max are 0 and 1, so upward pulls do not move. The preview sits
     * one page away, at offset -0.3 and moving forward it lands 0.7 of the height below the top.
     */
    private void renderOffset(float value) {
        float min = hasCard(1) ? -1 : 0;
        float max = hasCard(-1) ? 1 : 0;
        offset = Math.max(min, Math.min(max, value));
        int direction = offset < 0 ? 1 : offset > 0 ? -1 : 0;
        if (direction == 0) clearAdjacent();
        else {
            int target = cursor + direction;
            // A newly previewed card enters the image window so its images start loading.
            if (target != previewIndex) {
                previewIndex = target;
                screen.adjacentName.setText(cards.get(target).optString("name", ""));
                updateWindow();
                applyAdjacentImage();
            }
            screen.adjacentRoot.setTranslationY((offset + direction) * screen.swipeRoot.getHeight());
            screen.adjacentRoot.setVisibility(View.VISIBLE);
        }
        screen.swipeRoot.setTranslationY(offset * screen.swipeRoot.getHeight());
    }

    private void clearAdjacent() {
        // Skips the work, including the window rebuild, when there is no preview and the preview
        // view is already hidden.
        if (previewIndex < 0 && screen.adjacentRoot.getVisibility() == View.INVISIBLE) return;
        previewIndex = -1;
        screen.adjacentRoot.setVisibility(View.INVISIBLE);
        screen.adjacentRoot.setTranslationY(0);
        screen.adjacentBackground.setImageDrawable(null);
        screen.adjacentName.setText("");
        updateWindow();
    }

    private void applyAdjacentImage() {
        if (previewIndex < 0) return;
        JSONObject item = cards.get(previewIndex);
        // The poster is preferred; otherwise the avatar bitmap is used, which clears the view if
        // it is not loaded yet.
        Drawable poster = (Drawable) images.get(poster(item));
        if (poster != null) screen.adjacentBackground.setImageDrawable(poster);
        else screen.adjacentBackground.setImageBitmap((Bitmap) images.get(avatar(item)));
    }

    private void cancelSnap() {
        // snap is cleared before cancel so the end callback that cancel triggers sees a different
        // animator and does nothing.
        ValueAnimator previous = snap;
        snap = null;
        if (previous != null) previous.cancel();
    }

    private void resetMotion() {
        cancelSnap();
        pointer = -1;
        offset = 0;
        screen.swipeRoot.setTranslationY(0);
        clearAdjacent();
    }

    /**
     * A direction with no card becomes 0. If the offset is already within 0.002 of the target, the
     * result is applied at once; otherwise an eased 230 ms animation runs and, unless a newer snap
     * replaced it, renders the rest position or displays the neighbour.
     */
    private void pageTo(int direction) {
        cancelSnap();
        if (!hasCard(direction)) direction = 0;
        float target = -direction;
        if (Math.abs(offset - target) < .002f) {
            if (direction == 0) renderOffset(0);
            else display(cursor + direction);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(offset, target);
        snap = animator;
        snapDirection = direction;
        animator.setDuration(SNAP_MS);
        animator.setInterpolator(easing);
        animator.addUpdateListener(value -> renderOffset((float) value.getAnimatedValue()));
        int settledDirection = direction;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator ended) {
                if (snap != ended) return;
                snap = null;
                if (settledDirection == 0) renderOffset(0);
                else display(cursor + settledDirection);
            }
        });
        animator.start();
    }

    void drag(float translation) {
        if (cursor < 0 || screen.swipeRoot.getHeight() <= 0) return;
        renderOffset(translation / screen.swipeRoot.getHeight());
    }

    /**
     * Only the sign of the distance is used, so the feed moves one card at most; a target of 5
     * from cursor 3 pages forward once. Velocity is not read.
     */
    void finish(int targetCursor, float velocity) {
        pageTo(Integer.signum(targetCursor - cursor));
    }

    void settle() {
        pageTo(0);
    }

    private void retry() {
        exhausted = false;
        error = false;
        fill();
    }

    /**
     * Saves or clears the draft of the card being left before moving on. A first visit past
     * frontier counts as an exposure, is stored in the recent list and clears exhausted. The trim
     * past HISTORY keeps cursor pointing at the same card, and the new card's draft is put back
     * before fill tops up the queue ahead.
     */
    private void display(int next) {
        if (cursor >= 0) {
            int previous = id(cards.get(cursor));
            String draft = screen.input.getText().toString();
            if (draft.isEmpty()) drafts.remove(previous);
            else drafts.put(previous, draft);
        }
        cursor = next;
        resetMotion();
        pendingNext = false;
        if (cursor > frontier) {
            frontier = cursor;
            exposureSequence++;
            remember(id(cards.get(cursor)), true);
            exhausted = false;
        }
        if (cursor > HISTORY) {
            int dropped = id(cards.remove(0));
            drafts.remove(dropped);
            cursor--;
            frontier--;
        }
        screen.feedRender(cursor);
        screen.input.setEnabled(true);
        screen.send.setEnabled(true);
        String draft = drafts.get(id(cards.get(cursor)));
        if (draft != null) {
            screen.input.setText(draft);
            screen.input.setSelection(draft.length());
        }
        fill();
    }

    /**
     * Excludes the recent ids plus every card queued after frontier that has not been shown yet,
     * so a new batch cannot repeat them.
     */
    private Set<Integer> exclusions() {
        Set<Integer> values = new LinkedHashSet<>(recent);
        for (int index = frontier + 1; index < cards.size(); index++) {
            values.add(id(cards.get(index)));
        }
        return values;
    }

    private void fill() {
        // With no card shown, one card is requested; otherwise enough to have RADIUS cards ahead.
        // Zero or less means the queue is already full.
        int forward = cursor < 0 ? 1 : RADIUS - (cards.size() - cursor - 1);
        if (!active || error || exhausted || loading || forward <= 0) {
            status();
            return;
        }
        loading = true;
        status();
        // The epoch and exposure count are captured to judge the response against the state at
        // request time.
        long expected = requestEpoch;
        long exposures = exposureSequence;
        String path = "/api/mobile/marketplace/feed?limit=" + forward + filter
                + "&viewer=" + account + "&exclude=" + TextUtils.join(",", exclusions());
        int requested = forward;
        screen.api.get(path, response -> {
            if (!active || expected != requestEpoch) return;
            loading = false;
            JSONObject body = response.data;
            JSONArray source = body.optJSONArray("items");
            int viewer = body.optInt("viewer_user_id", 0);
            // A failed response, a missing list or a missing viewer id sets error, which blocks
            // further fills until retry or open.
            if (!response.isSuccessful() || !body.optBoolean("ok") || source == null || viewer <= 0) {
                error = true;
                status();
                return;
            }
            // A different viewer loads that viewer's recent list. If a viewer was already known or
            // the new one has saved history, every card, draft and request is reset and loading
            // starts again; otherwise the viewer is adopted and the batch is used.
            if (viewer != account) {
                boolean restore = account > 0 || prefs.contains("recent." + viewer);
                readRecent(viewer);
                prefs.edit().putInt("last_viewer", viewer).apply();
                if (restore) {
                    invalidateRequests();
                    cards.clear();
                    gridItems.clear();
                    screen.sessions.clear();
                    drafts.clear();
                    frontier = -1;
                    cursor = -1;
                    error = false;
                    exhausted = false;
                    clearCard();
                    releaseMedia();
                    fill();
                    return;
                }
            }
            themeStamp = NativeVisibleReads.stamp(screen.api);
            screen.currentUserId = viewer;
            Set<Integer> skip = exclusions();
            int added = 0;
            for (int index = 0; index < source.length() && added < requested; index++) {
                JSONObject item = source.optJSONObject(index);
                int id = id(item);
                // skip.add fails for excluded ids and for duplicates within the same batch, and
                // ids of zero or less are dropped; at most `requested` cards are added.
                if (id <= 0 || !skip.add(id)) continue;
                cards.add(item);
                added++;
            }
            // Exhausted only if the batch came up short and no new card was shown while it loaded;
            // asking for 2 and getting 1 with the exposure count unchanged sets it.
            exhausted = added < requested && exposureSequence == exposures;
            if (added > 0 && cursor < 0) display(0);
            else {
                // A pending forward swipe is followed only if the user is still on the card where
                // it was made.
                boolean follow = added > 0 && pendingNext && cursor == pendingFrom;
                pendingNext = false;
                updateWindow();
                if (follow) pageTo(1);
                fill();
            }
        });
    }

    /**
     * Priority is error, then loading (only shown while empty or waiting on a swipe), then the two
     * exhausted cases. Tapping retries only on an error or an empty exhausted feed.
     */
    private void status() {
        String message;
        if (error) message = "角色加载失败，点此重试";
        else if (loading && (cursor < 0 || pendingNext)) message = "正在读取角色…";
        else if (exhausted && cursor < 0) message = "暂时没有可推荐的角色，点此重试";
        else if (exhausted && cursor + 1 >= cards.size()) message = cursor > 0 ? END : "暂时没有更多新角色";
        else message = "";
        boolean retryable = active && (error || exhausted && cursor < 0);
        screen.position.setOnClickListener(retryable ? v -> retry() : null);
        screen.position.setClickable(retryable);
        screen.position.setText(message);
        NativeLoadingFeedback.home(screen.position, active && !message.isEmpty() ? View.VISIBLE : View.GONE,
                screen.root, cursor);
    }

    private boolean isWide() {
        return screen.context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    private String variant() {
        return wide ? "background_landscape_" : "background_portrait_";
    }

    /**
     * Asset.of yields null for an empty url, so a card without an avatar adds nothing to the
     * window.
     */
    private Asset avatar(JSONObject item) {
        return Asset.of(account, item.optString("avatar_url", ""), false);
    }

    /**
     * Uses the poster url, or the plain background url when the background is not a video. No
     * poster asset is made when it is empty or the same url as the avatar, so the avatar is not
     * loaded twice.
     */
    private Asset poster(JSONObject item) {
        String variant = variant();
        String poster = item.optString(variant + "poster_url", "");
        if (poster.isEmpty() && !item.optBoolean(variant + "is_video")) {
            poster = item.optString(variant + "url", "");
        }
        String avatar = item.optString("avatar_url", "");
        return poster.isEmpty() || poster.equals(avatar) ? null : Asset.of(account, poster, true);
    }

    /**
     * Clears both views and lets updateWindow repaint whatever is already cached. A video
     * background starts 210 ms later through a runnable tied to the current artEpoch; its ready
     * callback hides the still image and its other callback shows it again, both ignored once the
     * epoch has moved on.
     */
    void bindMedia(JSONObject item) {
        wide = isWide();
        stopVideo();
        screen.background.setVisibility(View.VISIBLE);
        screen.background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        screen.background.setBackgroundColor(Color.rgb(20, 12, 28));
        screen.avatar.setImageDrawable(null);
        screen.background.setImageDrawable(null);
        updateWindow();
        String variant = variant();
        if (!item.optBoolean(variant + "is_video")) return;
        String url = item.optString(variant + "url", "");
        if (url.isEmpty()) return;
        long expected = artEpoch;
        queuedVideo = () -> {
            queuedVideo = null;
            if (!active || expected != artEpoch) return;
            screen.feedPlayVideo(url,
                    () -> {
                        if (active && expected == artEpoch) {
                            videoReady = true;
                            screen.background.setVisibility(View.INVISIBLE);
                        }
                    },
                    () -> {
                        if (active && expected == artEpoch) {
                            videoReady = false;
                            screen.background.setVisibility(View.VISIBLE);
                        }
                    });
        };
        screen.swipeRoot.postDelayed(queuedVideo, 210L);
    }

    private void stopVideo() {
        // Bumping the epoch disarms the queued start and any pending player callbacks from the
        // previous bind.
        artEpoch++;
        if (queuedVideo != null) {
            screen.swipeRoot.removeCallbacks(queuedVideo);
            queuedVideo = null;
        }
        screen.feedStopMedia();
        videoReady = false;
    }

    /**
     * inFlight is not cleared, so loads still running later free their slots in loaded but are not
     * stored.
     */
    private void releaseMedia() {
        stopVideo();
        window.clear();
        images.clear();
        failed.clear();
        screen.avatar.setImageDrawable(null);
        screen.background.setImageDrawable(null);
    }

    /**
     * Rebuilds the window from the current and preview cards, drops cached images and failures
     * outside it, repaints, and starts loads for what is missing.
     */
    private void updateWindow() {
        if (!active || cursor < 0) return;
        window.clear();
        include(cards.get(cursor));
        if (previewIndex >= 0 && cursor != previewIndex && previewIndex < cards.size()) {
            include(cards.get(previewIndex));
        }
        images.keySet().retainAll(window);
        failed.retainAll(window);
        applyImages();
        pumpImages();
    }

    private void include(JSONObject item) {
        Asset poster = poster(item);
        Asset avatar = avatar(item);
        if (poster != null) window.add(poster);
        if (avatar != null) window.add(avatar);
    }

    /**
     * The avatar view always shows the avatar bitmap. The background shows the poster, or the
     * avatar when no poster is loaded, but is left alone while a video is ready.
     */
    private void applyImages() {
        JSONObject item = cards.get(cursor);
        boolean video = isVideoCard(item);
        Asset avatar = avatar(item);
        Bitmap art = (Bitmap) images.get(avatar);
        Asset poster = poster(item);
        Drawable posterDrawable = (Drawable) images.get(poster);
        NativeLoadingFeedback.feedBitmap(screen.avatar, art, avatar, video);
        if (!videoReady) {
            if (posterDrawable != null) NativeLoadingFeedback.feedCover(screen.background,
                    posterDrawable, poster, video);
            else NativeLoadingFeedback.feedBitmap(screen.background, art, avatar, video);
        }
    }

    private void pumpImages() {
        if (!active || cursor < 0) return;
        JSONObject current = cards.get(cursor);
        Asset currentPoster = poster(current);
        Asset currentAvatar = avatar(current);
        // Iterates a copy and rechecks membership so changes to the window during the loop do not
        // break iteration. The total cap stops the loop; the preview cap only skips preview
        // assets.
        for (Asset asset : new ArrayList<>(window)) {
            if (inFlight.size() >= IMAGE_CONCURRENCY) return;
            if (!window.contains(asset) || images.containsKey(asset)
                    || inFlight.contains(asset) || failed.contains(asset)) continue;
            // Assets of the adjacent card are prefetches with their own limit
            boolean warms = !asset.equals(currentPoster) && !asset.equals(currentAvatar);
            if (warms && warming >= PREFETCH_CONCURRENCY) continue;
            inFlight.add(asset);
            if (warms) warming++;
            if (asset.cover) {
                visibleArt.cover(screen.api, asset.url, "marketplace-poster-v4",
                        drawable -> loaded(asset, drawable, warms));
            } else {
                visibleArt.avatar(screen.api, asset.url, bitmap -> loaded(asset, bitmap, warms));
            }
        }
    }

    /**
     * Slot counts are released even for stale results. A result is stored only while its asset is
     * still in the window, a null result marks it failed, and only views showing that asset are
     * repainted before the next loads start.
     */
    private void loaded(Asset asset, Object image, boolean warms) {
        inFlight.remove(asset);
        if (warms) warming--;
        if (!active || cursor < 0) return;
        if (window.contains(asset)) {
            if (image != null) images.put(asset, image);
            else failed.add(asset);
            JSONObject current = cards.get(cursor);
            if (asset.equals(avatar(current)) || asset.equals(poster(current))) applyImages();
            if (previewIndex >= 0) {
                JSONObject preview = cards.get(previewIndex);
                if (asset.equals(avatar(preview)) || asset.equals(poster(preview))) {
                    applyAdjacentImage();
                }
            }
        }
        pumpImages();
    }

    private boolean isVideoCard(JSONObject item) {
        return item.optBoolean(variant() + "is_video");
    }

    /**
     * Returns false when nothing was restored. If the read stamp changed, the restored cards are
     * discarded. Otherwise cursor is set to -1 first so display does not overwrite the restored
     * draft with the empty input, then the message scroll is put back.
     */
    private boolean showRestoredThemeCard() {
        if (!themePending) return themePending;
        themePending = false;
        if (NativeVisibleReads.stamp(screen.api) != themeStamp) {
            cursor = -1;
            frontier = -1;
            exhausted = false;
            cards.clear();
            drafts.clear();
            clearCard();
            return false;
        }
        int restored = cursor;
        cursor = -1;
        display(restored);
        NativeThemeContent.restoreScroll(screen.messageScroll, themeScroll);
        return true;
    }

    void hide() {
        hide(false);
    }

    void homeStep(int direction) {
        // Ignored while a snap animation runs; past the last card it requests more and pages
        // forward once they arrive.
        if (!active || cursor < 0 || snap != null) return;
        if (hasCard(direction)) {
            pendingNext = false;
            pageTo(direction);
            return;
        }
        if (direction > 0 && !exhausted) {
            pendingFrom = cursor;
            pendingNext = true;
            retry();
        }
    }

    void rememberThemeDraft() {
        if (themePending || cursor < 0 || cursor >= cards.size()) return;
        int worldId = id(cards.get(cursor));
        NativeThemeContent.draft(screen.input, drafts, worldId);
        themeScroll = screen.messageScroll.getScrollY();
    }

    /**
     * Copies feed state only if the read stamp is unchanged and the previous feed showed a card;
     * the copied card is shown on the next open through showRestoredThemeCard.
     */
    void restoreTheme(NativeMarketplaceFeed previous) {
        if (NativeVisibleReads.stamp(screen.api) != previous.themeStamp) return;
        if (previous.cursor < 0) return;
        themeStamp = previous.themeStamp;
        themeScroll = previous.themeScroll;
        account = previous.account;
        cursor = previous.cursor;
        frontier = previous.frontier;
        filter = previous.filter;
        exposureSequence = previous.exposureSequence;
        exhausted = previous.exhausted;
        screen.currentUserId = account;
        cards.addAll(previous.cards);
        drafts.putAll(previous.drafts);
        recent.clear();
        recent.addAll(previous.recent);
        themePending = true;
    }

    List<JSONObject> restoreThemeGrid(NativeMarketplaceFeed previous) {
        gridItems.addAll(previous.gridItems);
        return gridItems;
    }

    /**
     * Identifies an image by viewer, url and kind, so the same url as avatar and as cover is
     * cached separately, and caches never mix viewers.
     */
    private static final class Asset {
        final int account;
        final String url;
        final boolean cover;

        private Asset(int account, String url, boolean cover) {
            this.account = account;
            this.url = url;
            this.cover = cover;
        }

        static Asset of(int account, String url, boolean cover) {
            return url.isEmpty() ? null : new Asset(account, url, cover);
        }

        @Override
        public int hashCode() {
            int value = account;
            value = value * 31 + url.hashCode();
            return value * 31 + (cover ? 1 : 0);
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Asset)) return false;
            Asset other = (Asset) object;
            return account == other.account && cover == other.cover && url.equals(other.url);
        }
    }
}
