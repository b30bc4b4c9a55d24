/*
 * Builds the marketplace home screen and runs it. It has a full-screen swipe feed of character
 * listings, each with an image or video background and an in-place preview chat, plus a two-column
 * grid catalog with gender and price filters. `create` assembles the view tree, constructs a
 * `Screen` and wires every control to it. `Screen` holds the listing list, the preview sessions
 * per listing, a small LRU of background drawables and a FIFO of outgoing chat messages that are
 * sent one at a time. Async image, video and network callbacks compare generation counters,
 * `adjacentIndex` or view-tag tickets before touching views, so late results for a listing that is
 * no longer shown are dropped. Gesture physics, turn playback and openings are handed to
 * `NativeMarketplaceFeed`, `HomeFeedTurn` and `HomeFeedOpening`.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder with a private constructor: all behaviour lives in the nested `Screen` and in the static
 * `create` factory.
 */
final class NativeMarketplaceView {
    /**
     * Bottom margins in dp for the composer, the chat transcript and the info block. The info
     * block and the adjacent page's name both use `INFO_BOTTOM_MARGIN_DP`, so the incoming name
     * sits where the current one will be.
     */
    private static final int COMPOSER_BOTTOM_MARGIN_DP = 8;
    private static final int MESSAGE_BOTTOM_MARGIN_DP = 180;
    private static final int INFO_BOTTOM_MARGIN_DP = 68;
    private static final int MAX_RENDERED_MESSAGE_BUBBLES = 30;

    /**
     * Receives the preview session built or cached by `ensureSession`, which holds `token`,
     * `voice_persona_id` and `messages`, or null when the preview request failed.
     */
    interface SessionCallback {
        void onReady(JSONObject session);
    }

    /**
     * Navigation supplied by the host. `openVoiceCall`, `showPublishOptions` and
     * `showAuthorProfile` each return or skip their buttons when it is null.
     */
    interface Actions {
        void openVoiceCall(int listingId, String persona, String title, String sessionId,
                           String backgroundUrl, String posterUrl, boolean isVideo, String avatarUrl);
        void openPublishExisting();
        void openCreatePersona();
    }

    /**
     * State and behaviour for one marketplace surface. It covers swipe mode (`swipeRoot` and
     * `adjacentRoot`) and grid mode (`gridRoot`), and the two are switched through `gridMode` and
     * view visibility.
     */
    static final class Screen {
        final Context context;
        private final android.widget.FrameLayout rootLayout;
        final View root;
        final NativeApiClient api;
        final NativeVoiceService voice;
        final View swipeRoot;
        final View adjacentRoot;
        final View gridRoot;
        final LinearLayout gridBody;
        final ImageView background;
        final NativeHomeVideoView backgroundVideo;
        final ImageView adjacentBackground;
        private final NativeHomeVideoView adjacentBackgroundVideo;
        final TextView adjacentName;
        final ImageView avatar;
        final TextView name, price, intro;
        final LinearLayout messages;
        final ScrollView messageScroll;
        final EditText input;
        final TextView send;
        final TextView position;
        final ImageView speaker;
        /**
         * Current catalog order; `index` points into it. It is reshuffled on every successful
         * catalog load and when `showIndex` wraps past the end, and `restoreTheme` may replace the
         * whole list.
         */
        List<JSONObject> items = new ArrayList<JSONObject>();
        /**
         * Preview sessions keyed by listing id. `requestPendingMessage` removes an entry after a
         * 410 so the next `ensureSession` posts for a fresh one.
         */
        final java.util.Map<Integer, JSONObject> sessions = new java.util.HashMap<Integer, JSONObject>();
        /**
         * Access-ordered `LinkedHashMap` (third constructor argument `true`), so every `get` marks
         * an entry as recently used. `removeEldestEntry` evicts the least recently used drawable
         * once a fifth is inserted. Keys come from `backgroundCacheKey`.
         */
        private final java.util.Map<String, Drawable> backgroundCache =
                new LinkedHashMap<String, Drawable>(6, 0.75F, true) {
                    @Override
                    protected boolean removeEldestEntry(java.util.Map.Entry<String, Drawable> eldest) {
                        return size() > 4;
                    }
                };
        private final Actions actions;
        private Runnable modeChanged;
        private NativeVoiceInput voiceInput;
        /**
         * One-shot flag. `sendHomeTranscript` sets it, and `send` copies it into the queued
         * message and clears it, so only the next message carries `voice_input`.
         */
        private boolean nextInputIsVoice;
        /**
         * Density-scaled gesture thresholds from `ViewConfiguration`, read once in the
         * constructor.
         */
        private final int touchSlop;
        private final int minimumFlingVelocity;
        private View.OnTouchListener swipeGesture;
        private float touchRawX;
        private float touchRawY;
        /**
         * Per-gesture swipe state: the velocity tracker, drag flag, starting translation, and the
         * recent travel used by `trackRecentSwipeDirection`.
         */
        private VelocityTracker swipeVelocity;
        private boolean swipeDragging;
        private float swipeStartTranslationY;
        private long swipeLastMovementAt;
        private float swipeLastRawY;
        private float swipeRecentTravelY;
        /**
         * Shared easing curve, used by the filter panel slide and by the collapse arrow rotation.
         */
        private final PathInterpolator swipeInterpolator = new PathInterpolator(0.18F, 0.82F, 0.24F, 1.0F);
        /**
         * Listing index currently bound to the adjacent page, or -1 when none is bound. Async
         * loads for that page compare against it before drawing.
         */
        private int adjacentIndex = -1;
        private JSONObject voiceConfig;
        private boolean voicePreferenceBusy;
        /**
         * Bumped whenever the preview transcript is reset. A running
         * `startProgressiveMessageScroll` loop stops as soon as its token no longer matches.
         */
        private long messageScrollGeneration;
        /**
         * Starts at -1, before any opening playback has been recorded.
         */
        private long openingPlaybackGeneration = -1L;
        int index;
        /**
         * Incremented by `showIndex` for every listing shown. Background and avatar callbacks
         * carry the value they were started with and are ignored if it has moved on.
         */
        long renderGeneration;
        boolean visible;
        /**
         * The preview message whose request is in flight. While it is non-null, newer messages
         * wait in `outgoingMessages` in FIFO order.
         */
        PendingPreviewMessage activeMessage;
        final Deque<PendingPreviewMessage> outgoingMessages = new ArrayDeque<PendingPreviewMessage>();
        boolean gridMode;
        HomeFeedTurn.AudioReveal homeAudioReveal;
        HomeFeedOpening homeFeedOpening;
        NativeHomeInput homeInput;
        NativeHomeSearch homeSearch;
        int currentUserId;
        NativeMarketplaceFeed feed;
        String catalogTab = "square";
        String genderFilter = "all";
        String saleFilter = "all";
        /**
         * Keeps catalog loading single-flight: `requestCatalog` returns while this is set, and the
         * response callback clears it.
         */
        private boolean catalogRequestInFlight;
        /**
         * True when `items` came from `NativeMarketplaceCache`. In that case `load` renders the
         * cached grid and still asks the network for fresh data.
         */
        private boolean catalogLoadedFromCache;
        private String catalogRequestedTab;
        private TextView catalogAction;
        private TextView publishAction;
        private View filterPanel;
        private ImageView filterToggle;
        private TextView[] genderButtons = new TextView[0];
        private TextView[] saleButtons = new TextView[0];
        private boolean filtersCollapsed;
        /**
         * `retireTheme` sets `themeRetired` so a catalog response that arrives afterwards is
         * ignored. `themeGridStamp` records `NativeVisibleReads.stamp` at the last successful
         * load, so `restoreTheme` can tell whether the grid data is still current.
         */
        private boolean themeRetired;
        private long themeGridStamp;

        /**
         * Stores the views built by `create`, reads gesture thresholds, and wires send,
         * name/avatar-to-details and the swipe listener. `initFeed` runs last so that every field
         * is assigned before `this` is handed to `NativeMarketplaceFeed`.
         */
        Screen(Context context, android.widget.FrameLayout rootLayout, View root, NativeApiClient api,
               NativeVoiceService voice, View swipeRoot, View adjacentRoot,
               View gridRoot, LinearLayout gridBody,
               ImageView background, NativeHomeVideoView backgroundVideo,
               ImageView adjacentBackground, NativeHomeVideoView adjacentBackgroundVideo,
               TextView adjacentName,
               ImageView avatar, TextView name, TextView price, TextView intro,
                LinearLayout messages, ScrollView messageScroll, EditText input, TextView send,
                TextView position, ImageView speaker, Actions actions) {
            this.context = context;
            this.rootLayout = rootLayout;
            this.root = root;
            this.api = api;
            this.voice = voice;
            this.swipeRoot = swipeRoot;
            this.adjacentRoot = adjacentRoot;
            this.gridRoot = gridRoot;
            this.gridBody = gridBody;
            this.background = background;
            this.backgroundVideo = backgroundVideo;
            this.adjacentBackground = adjacentBackground;
            this.adjacentBackgroundVideo = adjacentBackgroundVideo;
            this.adjacentName = adjacentName;
            this.avatar = avatar;
            this.name = name;
            this.price = price;
            this.intro = intro;
            this.messages = messages;
            this.messageScroll = messageScroll;
            this.input = input;
            this.send = send;
            this.position = position;
            this.speaker = speaker;
            this.actions = actions;
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            send.setOnClickListener(v -> send());
            name.setOnClickListener(v -> openDetails());
            avatar.setOnClickListener(v -> openDetails());
            // Kept in a field so `attachSwipeSurface` can put the same listener on other views
            // that cover the swipe page.
            swipeGesture = this::onTouch;
            swipeRoot.setOnTouchListener(swipeGesture);
            swipeRoot.setClickable(true);
        initFeed();
        }

        /**
         * All touch handling for the swipe page is delegated to the feed. The return value decides
         * whether the event is consumed.
         */
        private boolean onTouch(View touchedView, MotionEvent event) {
            return feed.onTouch(touchedView, event);
        }

        private void finishSwipe(int target, float release, float yVelocity) {
            feed.finish(target, release);
        }

        /**
         * Precondition: `target` is a valid index into `items`. It reuses the drawable already
         * showing on the adjacent page, or falls back to the LRU, and calls `showIndex` before
         * assigning it. For video listings the drawable is not applied, so the feed's media
         * binding is left alone. It ends by resetting the page transform and hiding the adjacent
         * layer.
         */
        private void settleAt(int target) {
            Drawable targetBackground = adjacentBackground.getDrawable();
            if (targetBackground == null) {
                targetBackground = backgroundCache.get(backgroundCacheKey(items.get(target)));
            }
            showIndex(target);
            if (!hasPortraitVideo(items.get(target)) && targetBackground != null) {
                background.setImageDrawable(targetBackground);
            }
            swipeRoot.setTranslationY(0.0F);
            swipeRoot.setAlpha(1.0F);
            swipeRoot.setScaleX(1.0F);
            swipeRoot.setScaleY(1.0F);
            hideAdjacent();
        }

        private void settleSwipeBack() {
            feed.settle();
        }

        /**
         * Returns the swipe page to its resting transform and tears down the adjacent page without
         * changing the listing shown.
         */
        private void resetSwipeToIdle() {
            swipeRoot.setTranslationY(0.0F);
            swipeRoot.setAlpha(1.0F);
            swipeRoot.setScaleX(1.0F);
            swipeRoot.setScaleY(1.0F);
            hideAdjacent();
        }

        /**
         * Cancels running property animations on both layers, so a new gesture or reset does not
         * fight a settle animation that is still moving.
         */
        private void cancelSwipeAnimations() {
            swipeRoot.animate().cancel();
            adjacentRoot.animate().cancel();
        }

        /**
         * Wraps the requested position around the list: -1 gives the last item and `size` gives 0.
         * For example, with 5 items, -1 gives 4, 5 gives 0 and 3 gives 3. Returns -1 when the list
         * is empty.
         */
        private int targetIndex(int requested) {
            if (items.isEmpty()) return -1;
            if (requested < 0) return items.size() - 1;
            return requested >= items.size() ? 0 : requested;
        }

        /**
         * Positions the neighbouring listing one full page height off-screen: below for a negative
         * `direction`, above otherwise. The height is floored at 1 px so an unmeasured view still
         * gets a non-zero offset. Content is rebound only when the target changes or the layer was
         * hidden, so repeated calls during a drag do not reload media.
         */
        private void prepareAdjacent(int target, float direction) {
            if (target < 0 || target >= items.size()) return;
            float offset = Math.max(1.0F, swipeRoot.getHeight());
            float hidden = direction < 0.0F ? offset : -offset;
            if (adjacentIndex != target || adjacentRoot.getVisibility() != View.VISIBLE) {
                adjacentIndex = target;
                JSONObject adjacentItem = items.get(target);
                int listingId = adjacentItem.optInt("id", 0);
                adjacentName.setText(adjacentItem.optString("name", "角色"));
                adjacentRoot.setVisibility(View.VISIBLE);
                adjacentRoot.setTranslationY(hidden);
                adjacentRoot.setAlpha(0.76F);
                adjacentRoot.setScaleX(0.975F);
                adjacentRoot.setScaleY(0.975F);
                // Video neighbour: the poster is shown first, then the video is started. The frame
                // callback replaces the poster with the first video frame, display hides the image
                // so the video shows through, and failure shows the image again. Every callback
                // checks `adjacentIndex` so it does nothing once the user has moved on.
                if (hasPortraitVideo(adjacentItem)) {
                    loadVideoPoster(adjacentItem, adjacentBackground, target);
                    playBackgroundVideo(adjacentBackgroundVideo, portraitBackgroundUrl(adjacentItem),
                            bitmap -> {
                                if (adjacentIndex != target) return;
                                adjacentBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                adjacentBackground.setImageBitmap(bitmap);
                            }, () -> {
                                if (adjacentIndex == target)
                                    adjacentBackground.setVisibility(View.INVISIBLE);
                            }, () -> {
                                if (adjacentIndex == target)
                                    adjacentBackground.setVisibility(View.VISIBLE);
                            });
                } else {
                    // Image neighbour: stops any leftover adjacent video, paints a dark fill,
                    // shows the cached drawable if there is one, and then loads through the
                    // `marketplace-poster-v4` cache. The loaded drawable goes into the LRU even if
                    // the page changed meanwhile, but it is drawn only while `adjacentIndex` still
                    // equals `target`.
                    stopBackgroundVideo(adjacentBackgroundVideo);
                    ImageView primary = adjacentBackground;
                    primary.setVisibility(View.VISIBLE);
                    primary.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    primary.setImageDrawable(null);
                    primary.setBackgroundColor(Color.rgb(20, 12, 28));
                    String poorKey = backgroundCacheKey(adjacentItem);
                    Drawable backdrop = backgroundCache.get(poorKey);
                    if (backdrop != null) primary.setImageDrawable(backdrop);
                    api.loadCachedDrawable(portraitBackgroundUrl(adjacentItem), "marketplace-poster-v4",
                            drawable -> {
                                if (drawable == null) return;
                                backgroundCache.put(poorKey, drawable);
                                if (adjacentIndex == target) primary.setImageDrawable(drawable);
                            });
                }
            }
            // Outside a drag the layer snaps back to its hidden offset; during a drag the feed
            // moves it.
            if (!swipeDragging) adjacentRoot.setTranslationY(hidden);
        }

        /**
         * A null surface, or a call before the listener exists, is ignored.
         */
        void attachSwipeSurface(View surface) {
            if (surface != null && swipeGesture != null) surface.setOnTouchListener(swipeGesture);
        }

        /**
         * Clearing `adjacentIndex` to -1 makes every pending adjacent image or video callback drop
         * its result. Resetting the transform means the next `prepareAdjacent` starts from
         * identity.
         */
        private void hideAdjacent() {
            stopBackgroundVideo(adjacentBackgroundVideo);
            adjacentRoot.setVisibility(View.GONE);
            adjacentRoot.setTranslationY(0.0F);
            adjacentRoot.setAlpha(1.0F);
            adjacentRoot.setScaleX(1.0F);
            adjacentRoot.setScaleY(1.0F);
            adjacentIndex = -1;
            swipeDragging = false;
        }

        /**
         * Returns the tracker to the platform pool and nulls the field, so a tracker is never
         * recycled twice and the next gesture must obtain a new one.
         */
        private void recycleSwipeVelocity() {
            if (swipeVelocity != null) swipeVelocity.recycle();
            swipeVelocity = null;
        }

        /**
         * Accumulates vertical raw travel but starts over after a pause of 90 ms or more, so
         * `swipeRecentTravelY` shows the latest direction of motion. Moves under 0.5 px update
         * only `swipeLastRawY`. Example: moves of -20 and -15 within 90 ms give -35; after a 120
         * ms pause, a +10 move gives 10.
         */
        private void trackRecentSwipeDirection(MotionEvent event) {
            float y = event.getRawY(), delta = y - swipeLastRawY;
            if (Math.abs(delta) >= 0.5F) {
                long time = event.getEventTime();
                if (time - swipeLastMovementAt >= 90L) swipeRecentTravelY = 0.0F;
                swipeRecentTravelY += delta;
                swipeLastMovementAt = time;
            }
            swipeLastRawY = y;
        }

        /**
         * Opens a voice call for the listing at `index`. A preview session is created or reused
         * first, and its token is passed as the session id. The background falls back to the
         * avatar URL when there is no portrait URL. If the session cannot be created, nothing
         * opens.
         */
        private void openVoiceCall() {
            if (items.isEmpty() || actions == null) return;
            JSONObject item = items.get(index);
            int listingId = item.optInt("id", 0);
            ensureSession(listingId, session -> {
                if (session == null) return;
                actions.openVoiceCall(listingId, session.optString("voice_persona_id", "marketplace_default"),
                        item.optString("name", "角色"), session.optString("token", ""),
                        item.optString("background_portrait_url", item.optString("avatar_url", "")),
                        item.optString("background_portrait_poster_url", ""),
                        item.optBoolean("background_portrait_is_video", false),
                        item.optString("avatar_url", ""));
            });
        }

        void setModeChangedListener(Runnable listener) {
            modeChanged = listener;
        }

        /**
         * Null button arrays become empty arrays, so `refreshFilterButtons` simply loops zero
         * times.
         */
        void bindCatalogControls(TextView brandAction, TextView publish, View collapsibleFilters,
                                 ImageView collapse, TextView[] genders, TextView[] sales) {
            catalogAction = brandAction;
            publishAction = publish;
            filterPanel = collapsibleFilters;
            filterToggle = collapse;
            genderButtons = genders == null ? new TextView[0] : genders;
            saleButtons = sales == null ? new TextView[0] : sales;
            refreshCatalogControlLabels();
        }

        /**
         * In the "mine" tab the brand action reads as a return to the square and the publish
         * button appears. In every other tab the publish button is hidden.
         */
        private void refreshCatalogControlLabels() {
            if (catalogAction != null) catalogAction.setText("mine".equals(catalogTab) ? "返回广场" : "我的发布");
            if (publishAction != null)
                publishAction.setVisibility("mine".equals(catalogTab) ? View.VISIBLE : View.GONE);
            refreshFilterButtons(genderButtons, new String[]{"all", "male", "female"}, genderFilter);
            refreshFilterButtons(saleButtons, new String[]{"all", "free", "paid"}, saleFilter);
        }

        /**
         * Buttons are matched to values by position and the loop stops at the shorter array. The
         * arrays must therefore follow the all/male/female and all/free/paid order that `create`
         * uses. The selected button gets the accent ripple and white text; the others get the
         * secondary style.
         */
        private void refreshFilterButtons(TextView[] buttons, String[] values, String selected) {
            for (int index = 0; index < buttons.length && index < values.length; index++) {
                TextView button = buttons[index];
                boolean active = values[index].equals(selected);
                button.setTextColor(active ? Color.WHITE : NativeUi.TEXT);
                if (active) button.setBackground(NativeUi.glassRipple(context, NativeUi.ACCENT, 8));
                else NativeUi.styleSecondaryButton(context, button, 8);
                button.setSelected(active);
            }
        }

        /**
         * Flips between the "square" and "mine" tabs. Clearing `items` and rendering an empty grid
         * first keeps the previous tab's cards from showing while `load` fetches. The cache is
         * consulted only for the default square view.
         */
        void toggleCatalogTab() {
            catalogTab = "mine".equals(catalogTab) ? "square" : "mine";
            items.clear();
            renderGrid();
            refreshCatalogControlLabels();
            load();
        }

        /**
         * Any value other than male or female is treated as all. Choosing the current filter again
         * does nothing, so it does not trigger a reload.
         */
        void setGenderFilter(String gender) {
            String next = "male".equals(gender) || "female".equals(gender) ? gender : "all";
            if (next.equals(genderFilter)) return;
            genderFilter = next;
            feed.clearGridData();
            renderGrid();
            refreshCatalogControlLabels();
            load();
        }

        /**
         * Same rules as the gender filter: anything other than free or paid becomes all, and an
         * unchanged value returns early.
         */
        void setSaleFilter(String sale) {
            String next = "free".equals(sale) || "paid".equals(sale) ? sale : "all";
            if (next.equals(saleFilter)) return;
            saleFilter = next;
            feed.clearGridData();
            renderGrid();
            refreshCatalogControlLabels();
            load();
        }

        /**
         * Builds a custom publish chooser. The one-element array lets click lambdas built before
         * `create()` dismiss the dialog. It is assigned before `show()`, so by the time a tap can
         * happen it is set.
         */
        private void showPublishOptions() {
            if (actions == null) return;
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(NativeUi.dp(context, 20), NativeUi.dp(context, 18),
                    NativeUi.dp(context, 20), NativeUi.dp(context, 16));
            content.setBackground(NativeUi.glassPanel(context, 8, true));
            content.addView(NativeUi.text(context, "发布自建人设", 20, NativeUi.TEXT, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 34)));
            TextView hint = NativeUi.text(context, "选择已有角色提交审核，或先创建一个新角色。", 13, NativeUi.MUTED, false);
            hint.setLineSpacing(0, 1.22F);
            content.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final AlertDialog[] dialog = new AlertDialog[1];
            TextView existing = NativeUi.button(context, "发布已有角色", 180);
            NativeUi.clickable(existing, () -> {
                if (dialog[0] != null) dialog[0].dismiss();
                actions.openPublishExisting();
            });
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 46));
            itemParams.topMargin = NativeUi.dp(context, 18); content.addView(existing, itemParams);
            TextView created = NativeUi.button(context, "新建角色", 180);
            NativeUi.styleSecondaryButton(context, created, 8);
            NativeUi.clickable(created, () -> {
                if (dialog[0] != null) dialog[0].dismiss();
                actions.openCreatePersona();
            });
            itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 46));
            itemParams.topMargin = NativeUi.dp(context, 10); content.addView(created, itemParams);
            TextView cancel = NativeUi.button(context, "取消", 180);
            NativeUi.styleSecondaryButton(context, cancel, 8);
            itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 42));
            itemParams.topMargin = NativeUi.dp(context, 8); content.addView(cancel, itemParams);
            dialog[0] = new AlertDialog.Builder(context).setView(content).create();
            NativeUi.clickable(cancel, () -> dialog[0].dismiss());
            // A transparent window background lets the glass panel's own rounded shape show, and
            // the dim amount darkens the screen behind it.
            dialog[0].setOnShowListener(modal -> {
                if (dialog[0].getWindow() == null) return;
                dialog[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog[0].getWindow().setDimAmount(0.72F);
            });
            dialog[0].show();
        }

        /**
         * Cancelling both animations first lets rapid taps reverse a slide halfway through.
         * Expanding slides the panel in from the left by max(120 dp, panel width).
         */
        private void toggleFilters() {
            if (filterPanel == null || filterToggle == null) return;
            filterPanel.animate().cancel();
            filterToggle.animate().cancel();
            filtersCollapsed = !filtersCollapsed;
            filterToggle.animate().rotation(filtersCollapsed ? 180.0F : 0.0F).setDuration(190).setInterpolator(swipeInterpolator).start();
            if (!filtersCollapsed) {
                filterPanel.setVisibility(View.VISIBLE);
                filterPanel.setAlpha(0.0F);
                filterPanel.setTranslationX(-Math.max(NativeUi.dp(context, 120), filterPanel.getWidth()));
                filterPanel.animate().translationX(0.0F).alpha(1.0F).setDuration(220)
                        .setInterpolator(swipeInterpolator).start();
                filterToggle.setContentDescription("收起性别和价格筛选");
                return;
            }
            float startTranslation = -Math.max(NativeUi.dp(context, 120), filterPanel.getWidth());
            // The end action checks `filtersCollapsed` again, so a re-expand tapped during this
            // animation is not hidden when the collapse finishes. Restoring translation and alpha
            // after `GONE` gives the next expand a known start state.
            filterPanel.animate().translationX(startTranslation).alpha(0.0F).setDuration(190)
                    .setInterpolator(swipeInterpolator).withEndAction(() -> {
                        if (!filtersCollapsed) return;
                        filterPanel.setVisibility(View.GONE);
                        filterPanel.setTranslationX(0.0F);
                        filterPanel.setAlpha(1.0F);
                    }).start();
            filterToggle.setContentDescription("展开性别和价格筛选");
        }

        void setVoiceInput(NativeVoiceInput input) {
            voiceInput = input;
        }

        boolean isGridMode() {
            return gridMode;
        }

        void toggleMode() {
            if (gridMode) showSwipeMode();
            else showGridMode();
        }

        /**
         * Hides the grid, shows the swipe page and lets the feed reopen its current listing before
         * the mode listener hears of the change.
         */
        void showSwipeMode() {
            gridMode = false;
            gridRoot.setVisibility(View.GONE);
            swipeRoot.setVisibility(View.VISIBLE);
            feed.open();
            notifyModeChanged();
        }

        /**
         * Grid mode is entered through `CreatorMarketplaceBridge` rather than by setting
         * `gridMode` here.
         */
        void showGridMode() {
            CreatorMarketplaceBridge.open(this);
        }

        void showMyReleases() {
            NativeCreatorCommunity.openCreatorSurface(context, api, 0);
        }

        /**
         * Fetches page 1 with 36 cards for the current tab, gender and sale filters. `showLoading`
         * controls only the status text. The in-flight flag, not the tab, prevents duplicates, so
         * a tab or filter change made while a request runs is picked up through
         * `acceptsGridResponse` and a fresh `load`.
         */
        private void requestCatalog(boolean showLoading) {
            if (catalogRequestInFlight) return;
            catalogRequestInFlight = true;
            feed.gridRequested();
            catalogRequestedTab = catalogTab;
            if (showLoading) position.setText("正在读取角色…");
            api.get(NativePayloadProtection.s("") + catalogTab
                            + "&view=cards&page_size=36"
                            + "&page=1&gender=" + genderFilter + "&sale_type=" + saleFilter,
                    response -> {
                        // Once the screen is retired the response is dropped without clearing the
                        // in-flight flag.
                        if (themeRetired) return;
                        catalogRequestInFlight = false;
                        // When the feed rejects this response as outdated, a grid-mode screen
                        // starts a new `load` for the current tab and filters.
                        if (!feed.acceptsGridResponse()) {
                            if (gridMode) load();
                            return;
                        }
                        // A failure replaces the status text only when nothing is shown yet, and
                        // it makes that text tap-to-retry. Cards already on screen stay.
                        if (!response.isSuccessful()) {
                            if (items.isEmpty()) {
                                position.setText(response.message(""));
                                position.setOnClickListener(v -> load());
                            }
                            return;
                        }
                        themeGridStamp = NativeVisibleReads.stamp(api);
                        JSONArray array = response.data.optJSONArray("items");
                        currentUserId = response.data.optInt("viewer_user_id", currentUserId);
                        // Rebuilds `items` from the response and skips entries that are not JSON
                        // objects. The order is then shuffled, so each load shows a different
                        // sequence.
                        items.clear();
                        if (array != null) for (int index = 0; index < array.length(); index++) {
                            JSONObject item = array.optJSONObject(index);
                            if (item != null) items.add(item);
                        }
                        Collections.shuffle(items);
                        if (items.isEmpty()) {
                            position.setText("广场暂时没有已上架角色");
                            if (gridMode) renderEmptyCatalog();
                            return;
                        }
                        // Fresh network data clears the cache flag, so `load` will not refetch
                        // just to replace it. The default view is then written to the disk cache
                        // and the retry click is removed.
                        catalogLoadedFromCache = false;
                        saveDefaultCatalog();
                        position.setOnClickListener(null);
                        if (gridMode) renderGrid();
                        else showIndex(0);
                    });
        }

        /**
         * Only the unfiltered square view has a disk cache, so every other tab or filter starts
         * empty. Entries without a positive id are skipped. Items are appended, so callers invoke
         * this only when `items` is empty.
         */
        private void restoreCachedItems() {
            if (!"square".equals(catalogTab) || !"all".equals(genderFilter)
                    || !"all".equals(saleFilter)) return;
            JSONArray cached = NativeMarketplaceCache.items(context);
            for (int index = 0; index < cached.length(); index++) {
                JSONObject item = cached.optJSONObject(index);
                if (item != null && item.optInt("id", 0) > 0) items.add(item);
            }
            catalogLoadedFromCache = !items.isEmpty();
        }

        /**
         * Uses the same default-view guard as `restoreCachedItems`, so the cache never holds a
         * filtered list or the "mine" list.
         */
        private void saveDefaultCatalog() {
            if (!"square".equals(catalogTab) || !"all".equals(genderFilter)
                    || !"all".equals(saleFilter)) return;
            JSONArray snapshot = new JSONArray();
            for (JSONObject item : items) snapshot.put(item);
            NativeMarketplaceCache.save(context, snapshot);
        }

        /**
         * Stops everything active on the home page: pending input, the current turn, speech
         * output, feed media, voice capture and the keyboard. `preserveDetail` is passed to
         * `feed.hide` and is true only when pausing for search.
         */
        private void suspendHome(boolean preserveDetail) {
            NativeHomeInput.invalidate(this);
            HomeFeedTurn.pause(this);
            voice.cancel();
            feed.hide(preserveDetail);
            if (voiceInput != null) voiceInput.cancel();
            hideKeyboard();
        }

        void homeSuspend() {
            suspendHome(false);
        }

        void homePauseForSearch() {
            suspendHome(true);
        }

        /**
         * Like `suspendHome`, but it also marks the screen invisible, uses `HomeFeedTurn.hide`
         * instead of `pause`, and calls the feed's no-argument `hide`.
         */
        void onHidden() {
            NativeHomeInput.invalidate(this);
            visible = false;
            HomeFeedTurn.hide(this);
            voice.cancel();
            feed.hide();
            if (voiceInput != null) voiceInput.cancel();
            hideKeyboard();
        }

        void notifyModeChanged() {
            if (modeChanged != null) modeChanged.run();
        }

        /**
         * Lays cards out two per row. An odd last card is paired with an empty weighted view so it
         * keeps half width. Example: 5 items give the rows (0,1), (2,3) and (4, spacer).
         */
        private void renderGrid() {
            gridBody.removeAllViews();
            for (int index = 0; index < items.size(); index += 2) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setBaselineAligned(false);
                row.addView(gridCard(index), gridCardParams(false));
                if (index + 1 < items.size()) row.addView(gridCard(index + 1), gridCardParams(true));
                else row.addView(new View(context), gridCardParams(true));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = NativeUi.dp(context, 10);
                gridBody.addView(row, rowParams);
            }
        }

        /**
         * Each column gets equal weight and a 5 dp margin on its inner side, which together make a
         * 10 dp gutter.
         */
        private LinearLayout.LayoutParams gridCardParams(boolean end) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (end) params.leftMargin = NativeUi.dp(context, 5); else params.rightMargin = NativeUi.dp(context, 5);
            return params;
        }

        /**
         * Card layers: a background image and a dark shade are stacked in a 76 dp art frame, with
         * an overlay of avatar, name and price on top. Below come the intro (at most 3 lines), a
         * status line and a details button. `decorateRelease` and `NativeCardArtwork.listing` may
         * change the name view and the art after this method has placed them.
         */
        private View gridCard(int position) {
            JSONObject item = items.get(position); LinearLayout card = NativeUi.card(context);
            card.setClipToOutline(true);
            card.setPadding(NativeUi.dp(context, 11), NativeUi.dp(context, 11),
                    NativeUi.dp(context, 11), NativeUi.dp(context, 11));
            card.setForeground(NativeUi.ripple(context, Color.TRANSPARENT, 8));
            FrameLayout art = new FrameLayout(context); ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.rgb(30, 20, 38)); art.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View shade = new View(context); shade.setBackgroundColor(Color.argb(150, 7, 4, 12));
            art.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout overlay = new LinearLayout(context); overlay.setGravity(Gravity.CENTER_VERTICAL);
            overlay.setPadding(NativeUi.dp(context, 8), NativeUi.dp(context, 7),
                    NativeUi.dp(context, 8), NativeUi.dp(context, 7));
            ImageView cardAvatar = new ImageView(context); cardAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cardAvatar.setBackground(NativeUi.round(Color.rgb(30, 20, 38),
                    NativeUi.dp(context, 28), 1, Color.argb(150, 109, 117, 198)));
            cardAvatar.setClipToOutline(true);
            cardAvatar.setContentDescription("查看" + item.optString("name", "角色"));
            overlay.addView(cardAvatar, new LinearLayout.LayoutParams(
                    NativeUi.dp(context, 56), NativeUi.dp(context, 56)));
            LinearLayout metaColumn = new LinearLayout(context);
            metaColumn.setOrientation(LinearLayout.VERTICAL);
            TextView fallbackName = NativeUi.text(context, item.optString("name", "角色"), 15, NativeUi.TEXT, true);
            fallbackName.setMaxLines(1);
            metaColumn.addView(fallbackName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 24)));
            CreatorMarketplaceBridge.decorateRelease(this, card, item, fallbackName);
            // Price label: for a paid, not purchased listing it shows the token price in pink; for
            // a paid, purchased one it shows the purchased label; for a free one it shows the free
            // label. The last two are green.
            boolean paid = "paid".equals(item.optString("sale_type", "free"));
            boolean purchased = item.optBoolean("purchased", false);
            metaColumn.addView(NativeUi.text(context, paid ? purchased
                            ? "已购买" : item.optInt("price_tokens", 0) + " 星灵币" : "免费",
                    11, paid && !purchased ? Color.rgb(255, 178, 211)
                            : Color.rgb(143, 245, 184), true),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 22)));
            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            metaParams.leftMargin = NativeUi.dp(context, 9); overlay.addView(metaColumn, metaParams);
            art.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            card.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 76)));
            NativeCardArtwork.listing(api, card, art, item);
            TextView description = NativeUi.text(context, item.optString("intro", ""), 12, NativeUi.MUTED, false);
            description.setMaxLines(3); description.setLineSpacing(0, 1.18F);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 61));
            descriptionParams.topMargin = NativeUi.dp(context, 8); card.addView(description, descriptionParams);
            // An installed listing shows the added-to-contacts label and any other shows
            // `marketplaceMeta`. A status other than approved overrides both with the review
            // state. A missing status is treated as approved.
            String status = item.optBoolean("installed_before", false) ? "已添加到通讯录"
                    : marketplaceMeta(item);
            if (!"approved".equals(item.optString("status", "approved")))
                status = "审核状态：" + item.optString("status", "待审核");
            TextView meta = NativeUi.text(context, status, 11, Color.rgb(172, 153, 181), false);
            meta.setMaxLines(1);
            card.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 22)));
            TextView details = NativeUi.button(context, "查看人设", 70); details.setTextSize(12);
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 38));
            detailsParams.topMargin = NativeUi.dp(context, 7); card.addView(details, detailsParams);
            String portrait = item.optString("avatar_url", "");
            CreatorCardDemand.homeAvatar(api, portrait,
                    bitmap -> {
                        if (bitmap != null) NativeLoadingFeedback.bitmap(cardAvatar, bitmap);
                    }, cardAvatar);
            // The avatar, the details button and the whole card all open the same by-id detail
            // dialog.
            Runnable open = () -> openDetails(item.optInt("id", 0));
            NativeUi.clickable(cardAvatar, open); NativeUi.clickable(details, open); NativeUi.clickable(card, open);
            return card;
        }

        /**
         * Maps the male, female and neutral codes to display labels and leaves any other gender
         * text as it is, then joins the result with the first tag. Example: gender "male" with
         * tags ["cat"] gives "男性 · cat". A single present part is returned alone, and with neither
         * part the default label is returned.
         */
        private static String marketplaceMeta(JSONObject item) {
            String genderValue = item.optString("gender", "").trim();
            if ("male".equals(genderValue)) genderValue = "男性";
            else if ("female".equals(genderValue)) genderValue = "女性";
            else if ("neutral".equals(genderValue)) genderValue = "中性";
            String firstTag = "";
            JSONArray tags = item.optJSONArray("tags");
            if (tags != null) firstTag = tags.optString(0, "").trim();
            if (!genderValue.isEmpty() && !firstTag.isEmpty()) return genderValue + " · " + firstTag;
            if (!genderValue.isEmpty()) return genderValue;
            if (!firstTag.isEmpty()) return firstTag;
            return "独立角色";
        }

        /**
         * `NativeHomeInput` is invalidated before the empty check, so pending input is dropped
         * even when there is nothing to show. Resetting the transcript and bumping
         * `messageScrollGeneration` cuts off the previous listing's scroll loop.
         */
        private void showIndex(int target) {
            NativeHomeInput.invalidate(this);
            if (items.isEmpty()) return;
            NativeMarketplaceHome.reset(messageScroll); HomeFeedTurn.begin(this); messageScrollGeneration += 1L;
            hideKeyboard();
            // Wraps around: a negative target shows the last item. Passing the end reshuffles the
            // list and restarts at 0, so each full pass through the feed uses a new order.
            if (target < 0) target = items.size() - 1;
            if (target >= items.size()) {
                Collections.shuffle(items);
                target = 0;
            }
            index = target;
            JSONObject item = items.get(target);
            int listingId = item.optInt("id", 0);
            name.setText(item.optString("name", "角色") + "  ›");

            boolean paid = "paid".equals(item.optString("sale_type", "free"));
            String saleText = paid ? item.optBoolean("purchased", false) ? "已购买"
                    : item.optInt("price_tokens", 0) + " 星灵币" : "免费";
            price.setText(saleText);
            price.setTextColor(paid && !item.optBoolean("purchased", false) ? Color.rgb(255, 178, 211) : Color.rgb(143, 245, 184));

            intro.setText(item.optString("intro", ""));
            intro.setVisibility(View.VISIBLE);
            messages.removeAllViews();
            input.setText("");
            position.setText("");
            position.setVisibility(View.GONE);
            // `renderGeneration` is bumped before `bindMedia`, so media callbacks started by the
            // feed carry the new value and any still pending for the previous listing fail their
            // generation check.
            renderGeneration += 1L; feed.bindMedia(item); HomeFeedTurn.restore(this);
            playOpeningForCurrent(listingId);
        }

        /**
         * Drops the frame if another listing has been shown since the load began.
         */
        private void showBackgroundBitmap(long generation, Bitmap bitmap) {
            if (generation != renderGeneration) return;
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            background.setImageBitmap(bitmap);
        }

        /**
         * These two toggle the still image while a video starts or fails, again only for the
         * current generation.
         */
        private void hideBackground(long generation) {
            if (generation == renderGeneration) background.setVisibility(View.INVISIBLE);
        }

        private void showBackground(long generation) {
            if (generation == renderGeneration) background.setVisibility(View.VISIBLE);
        }

        /**
         * The drawable is cached whatever the generation, so a later swipe back can reuse it. It
         * is drawn only if the listing is still current.
         */
        private void cacheBackground(String key, long generation, Drawable drawable) {
            if (drawable == null) return;
            backgroundCache.put(key, drawable);
            if (generation == renderGeneration) background.setImageDrawable(drawable);
        }

        /**
         * Shows the cached drawable at once; a cache miss clears the view to a dark fill. Then the
         * poster is loaded if a poster URL can be formed, and it is drawn only while `target`
         * still shows `expectedIndex`.
         */
        private void loadVideoPoster(JSONObject item, ImageView target, int expectedIndex) {
            String key = backgroundCacheKey(item);
            target.setVisibility(View.VISIBLE);
            target.setScaleType(ImageView.ScaleType.CENTER_CROP);
            target.setBackgroundColor(Color.rgb(20, 12, 28));
            target.setImageDrawable(backgroundCache.get(key));
            String poster = portraitPosterUrl(item);
            if (poster.isEmpty()) return;
            api.loadCachedDrawable(poster, "marketplace-poster-v4", drawable -> {
                if (drawable == null) return;
                backgroundCache.put(key, drawable);
                if (isPosterTargetCurrent(target, expectedIndex)) {
                    target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    target.setImageDrawable(drawable);
                }
            });
        }

        /**
         * The adjacent image is tracked by `adjacentIndex`, and the main background by `index`.
         */
        private boolean isPosterTargetCurrent(ImageView target, int expectedIndex) {
            return target == adjacentBackground ? adjacentIndex == expectedIndex : index == expectedIndex;
        }

        private void showAvatarBitmap(long generation, Bitmap bitmap) {
            if (generation == renderGeneration && bitmap != null) avatar.setImageBitmap(bitmap);
        }

        /**
         * Uses the portrait background URL, falling back to the avatar URL and then to an empty
         * string.
         */
        private String portraitBackgroundUrl(JSONObject item) {
            return item.optString("background_portrait_url", item.optString("avatar_url", ""));
        }

        /**
         * An explicit poster URL wins. Otherwise the portrait URL gets a `poster=1` query
         * parameter, joined with `?` or `&` depending on whether it already has a query. Example:
         * "/media/a.mp4" gives "/media/a.mp4?poster=1", and "/m.mp4?s=2" gives
         * "/m.mp4?s=2&poster=1".
         */
        private String portraitPosterUrl(JSONObject item) {
            String explicit = item.optString("background_portrait_poster_url", "").trim();
            if (!explicit.isEmpty()) return explicit;
            String source = item.optString("background_portrait_url", "").trim();
            if (source.isEmpty()) return "";
            return source + (source.contains("?") ? "&" : "?") + "poster=1";
        }

        /**
         * Combines listing id and background URL, so a changed URL for the same listing gets its
         * own entry. Example: id 12 with URL "/b.jpg" gives "12:/b.jpg".
         */
        private String backgroundCacheKey(JSONObject item) {
            return item.optInt("id", 0) + ":" + portraitBackgroundUrl(item);
        }

        /**
         * The URL is trimmed and lowercased before the checks, and an empty or blank portrait URL
         * never counts as video.
         */
        private boolean hasPortraitVideo(JSONObject item) {
            String url = item.optString("background_portrait_url", "").trim().toLowerCase();
            return !url.isEmpty() && (item.optBoolean("background_portrait_is_video", false)
                    || url.contains(".mp4") || url.contains(""));
        }

        /**
         * Starts a new playback: it stops whatever the view was playing and stores a fresh ticket
         * in the view's tag. Every later callback compares the tag with its ticket, so a
         * superseded download, frame or play result does nothing. A failed download hides the
         * video view and runs `failed`. The first-frame bitmap is loaded only when a `frame`
         * callback is given.
         */
        private void playBackgroundVideo(NativeHomeVideoView target, String url,
                                         NativeApiClient.BitmapCallback frame, Runnable displaying, Runnable failed) {
            if (target == null || url == null || url.trim().isEmpty()) return;
            stopBackgroundVideo(target);
            String ticket = target.playbackTicket();
            target.setTag(ticket);
            api.downloadReadPreview(url, "marketplace-video-v3", ".mp4", file -> {
                if (!ticket.equals(String.valueOf(target.getTag()))) return;
                if (file == null) {
                    target.setVisibility(View.GONE);
                    if (failed != null) failed.run();
                    return;
                }
                if (frame != null) api.loadVideoFirstFrame(file, bitmap -> {
                    if (bitmap != null && ticket.equals(String.valueOf(target.getTag())) && frame != null) frame.onResult(bitmap);
                });
                target.play(file, () -> {
                    if (ticket.equals(String.valueOf(target.getTag())) && displaying != null) displaying.run();
                }, () -> {
                    if (ticket.equals(String.valueOf(target.getTag())) && failed != null) failed.run();
                });
            });
        }

        /**
         * Exceptions from `stopPlayback` are swallowed so the view is still hidden. Clearing the
         * tag invalidates every ticket still outstanding for it.
         */
        private void stopBackgroundVideo(NativeHomeVideoView target) {
            if (target == null) return;
            try { target.stopPlayback(); } catch (Exception ignored) {}
            target.setVisibility(View.GONE);
            target.setTag(null);
        }

        /**
         * Warms the background LRU for a neighbouring image listing. It skips out-of-range
         * indexes, ids of 0 or less, video listings and entries already cached. A null result is
         * not stored.
         */
        private void preloadBackground(int target) {
            if (target < 0 || target >= items.size()) return;
            JSONObject item = items.get(target);
            int listingId = item.optInt("id", 0); String key = backgroundCacheKey(item);
            if (listingId <= 0 || hasPortraitVideo(item) || backgroundCache.containsKey(key)) return;
            api.loadCachedDrawable(portraitBackgroundUrl(item), "marketplace-poster-v4",
                    drawable -> { if (drawable != null) backgroundCache.put(key, drawable); });
        }

        /**
         * Opens the card for the listing at `index`, after checking that the index is in range.
         */
        private void openDetails() {
            if (items.isEmpty()) return;
            if (index >= 0 && index < items.size()) NativeMarketplaceHome.openCard(this, items.get(index));
        }

        /**
         * Fetches the full listing content and builds a dialog whose body lists the author, sale
         * state, install state and the character prompt. Ids of 0 or less do nothing.
         */
        private void openDetails(int listingId) {
            if (listingId <= 0) return;
            api.get(NativePayloadProtection.s("") + listingId + "/content", response -> {
                if (!response.isSuccessful()) {
                    Toast.makeText(context, response.message(""), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject item = response.data;
                boolean paid = "paid".equals(item.optString("sale_type", "free"));
                String saleText = paid ? item.optBoolean("purchased", false) ? "收费人设 · 已购买"
                        : "收费人设 · " + item.optInt("price_tokens", 0) + " 星灵币" : "免费人设";
                String installedText = item.optBoolean("installed_before", false) ? "已添加到通讯录" : "尚未添加";
                int authorId = item.optInt("author_id", 0);
                String authorName = item.optString("author_name", "创作者");
                String detail = "作者：" + authorName + "\n"
                        + saleText + "\n" + installedText + "\n\n" + item.optString("character_prompt", "");
                String actionText = item.optString("install_label", "添加人设");
                TextView title = NativeUi.text(context, item.optString("role_name", "角色"), 20, NativeUi.TEXT, true);
                title.setPadding(NativeUi.dp(context, 20), NativeUi.dp(context, 18),
                        NativeUi.dp(context, 20), NativeUi.dp(context, 10));
                TextView body = NativeUi.text(context, detail, 14, NativeUi.TEXT, false);
                body.setLineSpacing(0, 1.3F);
                android.widget.FrameLayout bodyPadding = new android.widget.FrameLayout(context);
                bodyPadding.setPadding(NativeUi.dp(context, 20), NativeUi.dp(context, 2),
                        NativeUi.dp(context, 20), NativeUi.dp(context, 4));
                bodyPadding.addView(body, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setCustomTitle(title).setView(bodyPadding)
                        .setNegativeButton("关闭", null);
                // The author button is added only when there is a positive author id. The install
                // button is added only when `OfficialRoleCard.canInstall` allows it.
                if (authorId > 0) builder.setNeutralButton("作者主页",
                        (ignored, which) -> showAuthorProfile(authorId, authorName));
                if (OfficialRoleCard.canInstall(item, false)) builder.setPositiveButton(actionText,
                        (dialog, which) -> install(listingId));
                AlertDialog dialog = builder.create();
                // Styling happens in the show listener because the dialog buttons exist only after
                // `show()`. The positive button is null-checked because it may never have been
                // added.
                dialog.setOnShowListener(modal -> {
                    if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(
                            NativeUi.round(NativeUi.PANEL, NativeUi.dp(context, 8), 1, Color.argb(180, 112, 65, 121)));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(NativeUi.MUTED);
                    if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(NativeUi.ACCENT);
                });
                dialog.show();
            });
        }

        /**
         * Loads an author page and lists that author's works in a scrolling column; tapping a row
         * dismisses this dialog and opens that work's details. The count prefers the server's
         * `works_count` and otherwise uses the list length.
         */
        private void showAuthorProfile(int authorId, String fallbackName) {
            if (authorId <= 0) return;
            api.get(NativePayloadProtection.s("") + authorId, response -> {
                if (!response.isSuccessful()) {
                    Toast.makeText(context, response.message("作者主页读取失败"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject author = response.data.optJSONObject("author");
                JSONArray works = response.data.optJSONArray("items");
                LinearLayout content = new LinearLayout(context);
                final AlertDialog[] profileDialog = new AlertDialog[1];
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(NativeUi.dp(context, 20), NativeUi.dp(context, 16),
                        NativeUi.dp(context, 20), NativeUi.dp(context, 10));
                String name = author != null ? author.optString("name", fallbackName) : fallbackName;
                TextView title = NativeUi.text(context, name + " 的主页", 20, NativeUi.TEXT, true);
                content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 36)));
                int publishedCount = author != null ? author.optInt("works_count", 0)
                        : works == null ? 0 : works.length();
                TextView summary = NativeUi.text(context, "已发布 " + publishedCount + " 个角色", 12, NativeUi.MUTED, false);
                content.addView(summary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 28)));

                ScrollView scroller = new ScrollView(context);
                LinearLayout list = new LinearLayout(context);
                list.setOrientation(LinearLayout.VERTICAL);
                if (works != null) for (int index = 0; index < works.length(); index++) {
                    JSONObject work = works.optJSONObject(index);
                    if (work == null) continue;
                    int listingId = work.optInt("id", 0);
                    LinearLayout row = new LinearLayout(context);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(0, NativeUi.dp(context, 8), 0, NativeUi.dp(context, 8));
                    ImageView avatarView = new ImageView(context);
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatarView.setBackground(NativeUi.round(Color.rgb(30, 20, 38),
                            NativeUi.dp(context, 9), 1, Color.argb(130, 255, 255, 255)));
                    row.addView(avatarView, new LinearLayout.LayoutParams(
                            NativeUi.dp(context, 58), NativeUi.dp(context, 58)));
                    LinearLayout text = new LinearLayout(context);
                    text.setOrientation(LinearLayout.VERTICAL);
                    text.setPadding(NativeUi.dp(context, 10), 0, 0, 0);
                    text.addView(NativeUi.text(context, work.optString("name", "角色"), 15, NativeUi.TEXT, true));
                    String workSaleText = "paid".equals(work.optString("sale_type", "free"))
                            ? work.optInt("price_tokens", 0) + " 星灵币" : "免费";
                    TextView meta = NativeUi.text(context, workSaleText + " · " + work.optString("status", "已上架"),
                            12, NativeUi.MUTED, false);
                    text.addView(meta);
                    row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    NativeUi.clickable(row, () -> {
                        if (profileDialog[0] != null) profileDialog[0].dismiss(); openDetails(listingId);
                    });
                    list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    api.loadBitmap(work.optString("avatar_url", ""), bitmap -> {
                        if (bitmap != null) NativeLoadingFeedback.bitmap(avatarView, bitmap);
                    });
                }
                scroller.addView(list, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                content.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                // Publish and create entries are added only when the server marks the profile as
                // the viewer's own and `actions` is available.
                boolean ownProfile = author != null && author.optBoolean("is_self", false);
                if (ownProfile && actions != null) {
                    TextView publishExisting = NativeUi.button(context, "发布已有角色", 120);
                    NativeUi.styleSecondaryButton(context, publishExisting, 8);
                    NativeUi.clickable(publishExisting, () -> {
                        if (profileDialog[0] != null) profileDialog[0].dismiss();
                        actions.openPublishExisting();
                    });
                    content.addView(publishExisting, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 44)));
                    TextView createPersona = NativeUi.button(context, "新建角色并发布", 120);
                    NativeUi.clickable(createPersona, () -> {
                        if (profileDialog[0] != null) profileDialog[0].dismiss();
                        actions.openCreatePersona();
                    });
                    content.addView(createPersona, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 44)));
                }
                AlertDialog dialog = new AlertDialog.Builder(context).setView(content)
                        .setNegativeButton("关闭", null).create();
                profileDialog[0] = dialog;
                dialog.setOnShowListener(modal -> {
                    if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(
                            NativeUi.round(NativeUi.PANEL, NativeUi.dp(context, 8), 1, Color.argb(180, 112, 65, 121)));
                    // Width -1 is `MATCH_PARENT`, and the height is 82% of the display. Example: a
                    // 2400 px tall display gives 1968 px.
                    if (dialog.getWindow() != null) dialog.getWindow().setLayout(-1,
                            (int) (context.getResources().getDisplayMetrics().heightPixels * 0.82F));
                });
                dialog.show();
            });
        }

        /**
         * Posts an install and toasts the server's message or error. On success, the first local
         * item with this id is marked installed and purchased so its card labels update; the grid
         * is re-rendered only in grid mode.
         */
        void install(int listingId) {
            api.post(NativePayloadProtection.s("") + listingId + "/install", new JSONObject(), response -> {
                Toast.makeText(context, response.isSuccessful() ? response.data.optString("message", "已添加")
                        : response.message("添加失败"), Toast.LENGTH_LONG).show();
                if (!response.isSuccessful()) return;

                for (JSONObject item : items) if (item.optInt("id", 0) == listingId) {
                    try {
                        item.put("installed_before", true); item.put("purchased", true);
                    } catch (Exception ignored) {} break;
                }
                if (gridMode) renderGrid();
            });
        }

        private void applySwipeDistance(float signedDistance) {
            feed.drag(signedDistance);
        }

        private void initFeed() {
            feed = new NativeMarketplaceFeed(this);
        }

        /**
         * Sending an attachment takes precedence over text. A blank message or an empty catalog
         * sends nothing. The user bubble and a placeholder reply bubble appear at once; the
         * placeholder shows the typing text when idle, or a queued notice while another message is
         * in flight.
         */
        private void send() {
            if (NativeHomeInput.sendAttachment(this)) return;
        if (items.isEmpty()) return;
        String message = input.getText().toString().trim(); if (message.isEmpty()) return;
            input.setText("");
        intro.setVisibility(View.GONE);
        HomeFeedTurn.begin(this);
        appendBubble("user", message);
        int listingId = items.get(index).optInt("id", 0);
        TextView waiting = appendBubble("assistant", activeMessage == null
                ? HomeProfileRestore.TYPING : "已发送，等待回复…");
        PendingPreviewMessage queued = new PendingPreviewMessage(listingId, message, waiting);
        // The voice flag is consumed here, so only this message is tagged as voice input. The
        // message then joins the FIFO, and `processNextMessage` starts it if nothing is active.
        queued.voiceInput = nextInputIsVoice; nextInputIsVoice = false; outgoingMessages.addLast(queued);
        trimMessageHistory(); scrollMessagesToBottom(true);
        processNextMessage();
        }
        /**
         * Runs at most one request at a time. With nothing active it takes the oldest queued
         * message, switches its placeholder to the typing state and gets a session. If the session
         * fails, the message is failed and the queue moves on.
         */
        private void processNextMessage() {
            if (activeMessage != null) return;
            activeMessage = outgoingMessages.pollFirst(); if (activeMessage == null) return; final PendingPreviewMessage current = activeMessage;
            current.waiting.setText(HomeProfileRestore.TYPING); current.waiting.setTextColor(NativeUi.TEXT);
            ensureSession(current.listingId, session -> {
                if (session == null) { failPendingMessage("在线体验暂时不可用，请稍后重试"); return; }
                requestPendingMessage(current, session);
            });
        }
        /**
         * The per-message `requestId` goes with the post and stays the same when the message is
         * retried. A 410 drops the cached session and retries once with a new one;
         * `sessionRetryCount` goes from 0 to 1, so a second 410 fails the message.
         */
        private void requestPendingMessage(PendingPreviewMessage pending, JSONObject session) {
            JSONObject body = new JSONObject(); try { body.put("text", pending.text); if (pending.voiceInput) body.put("voice_input", true); } catch (Exception ignored) {}
            api.post(NativePayloadProtection.s("") + session.optString("token") + "/message", body, pending.requestId, response -> {
                if (!response.isSuccessful()) {
                    if (response.status == 410 && pending.sessionRetryCount < 1) {
                        pending.sessionRetryCount++; sessions.remove(Integer.valueOf(pending.listingId));
                        pending.waiting.setText(HomeProfileRestore.TYPING); pending.waiting.setTextColor(NativeUi.TEXT);
                        ensureSession(pending.listingId, retrySession -> {
                            if (retrySession == null) { failPendingMessage("在线体验暂时不可用，请稍后重试"); return; }
                            requestPendingMessage(pending, retrySession);
                        });
                        return;
                    }
                    failPendingMessage(response.message("发送失败，请稍后重试")); return;
                }
                // The returned history is stored in the cached session so a later render of this
                // listing shows the latest messages. The reply segments go to `HomeFeedTurn`, and
                // then the queue advances.
                try { session.put("messages", response.data.optJSONArray("messages")); } catch (Exception ignored) {}
                HomeFeedTurn.accept(this, pending, session, marketplaceReplySegments(response.data));
                finishPendingMessage();
            });
        }
        /**
         * Returns 0 when the catalog is empty.
         */
        final int currentListingId() { return items.isEmpty() ? 0 : items.get(index).optInt("id", 0); }
        /**
         * The error text is written into the placeholder only if the user is still on the same
         * listing, but the queue always advances.
         */
        private void failPendingMessage(String text) {
            if (activeMessage == null) return;
            if (currentListingId() == activeMessage.listingId) { activeMessage.waiting.setText(text); HomeProfileRestore.restoreErrorInk(activeMessage.waiting); }
            finishPendingMessage();
        }
        /**
         * `activeMessage` must be cleared first, because `processNextMessage` returns early while
         * it is non-null.
         */
        private void finishPendingMessage() {
            activeMessage = null; processNextMessage();
        }

        /**
         * A cached session is reused only when its token is non-empty; otherwise a preview is
         * posted. The new session stores the server's `session_id` as its token. An empty
         * `session_id` is still cached, but it will not be reused, so the next call posts again.
         * On failure the user sees a toast and the callback gets null.
         */
        private void ensureSession(int listingId, SessionCallback callback) {
            JSONObject cached = sessions.get(listingId); if (cached != null && !cached.optString("token", "").isEmpty()) { callback.onReady(cached); return; }
            api.post(NativePayloadProtection.s("") + listingId + "/preview", new JSONObject(), response -> {
                if (!response.isSuccessful()) {
                    Toast.makeText(context, response.message("在线体验连接失败"), Toast.LENGTH_SHORT).show(); callback.onReady(null); return;
                }
                JSONObject created = new JSONObject();
                try {
                    created.put("token", response.data.optString("session_id", ""));
                    created.put("voice_persona_id", response.data.optString("voice_persona_id", "marketplace_default"));
                    created.put("messages", response.data.optJSONArray("messages"));
                } catch (Exception ignored) {}
                sessions.put(listingId, created); callback.onReady(created);
            });
        }

        /**
         * Clears the transcript and rebuilds it from the normalized history. Any role other than
         * user is drawn as the assistant, and images sent with a message are attached to its
         * bubble.
         */
        private void renderMessages(JSONArray history) {
            history = NativeMarketplaceReplyText.history(history); messages.removeAllViews(); if (history != null) for (int index = 0; index < history.length(); index++) {
                JSONObject item = history.optJSONObject(index); if (item != null) { TextView bubble = appendBubble("user".equals(item.optString("role")) ? "user" : "assistant", item.optString("content", "")); NativeHomeInput.showSentImage(this, item, bubble); }
            } trimMessageHistory(); scrollMessagesToBottom(false);
        }

        private TextView appendBubble(String role, String text) { return appendBubbleAfter(null, role, text); }

        /**
         * Bubble width is capped at the larger of 180 dp and the screen width minus 58 dp.
         * Example: 1080 px at 3x density gives max(540, 906) = 906 px. User bubbles are pink and
         * right-aligned, others dark and left-aligned. An anchor that is missing from `messages`
         * makes the bubble append at the end.
         */
        private TextView appendBubbleAfter(TextView anchor, String role, String text) {
            TextView bubble = NativeUi.text(context, text, 14, Color.WHITE, false); bubble.setLineSpacing(0, 1.22F); bubble.setPadding(NativeUi.dp(context, 12), NativeUi.dp(context, 9), NativeUi.dp(context, 12), NativeUi.dp(context, 9));
            bubble.setMaxWidth(Math.max(NativeUi.dp(context, 180), root.getResources().getDisplayMetrics().widthPixels - NativeUi.dp(context, 58)));
            bubble.setBackground(NativeUi.round("user".equals(role) ? Color.rgb(207, 53, 139) : Color.argb(220, 18, 15, 25), NativeUi.dp(context, 12), 1, Color.argb(130, 255, 255, 255)));
            NativeMarketplaceHome.bubble(messageScroll, bubble, role); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.gravity = "user".equals(role) ? Gravity.END : Gravity.START; params.topMargin = NativeUi.dp(context, 5); params.leftMargin = NativeUi.dp(context, 4); params.rightMargin = NativeUi.dp(context, 4);
            int anchorIndex = anchor == null ? -1 : messages.indexOfChild(anchor); if (anchorIndex >= 0) messages.addView(bubble, anchorIndex + 1, params); else messages.addView(bubble, params); return bubble;
        }

        /**
         * The first segment reuses the waiting placeholder. Each later segment is inserted right
         * after the previous one, so the reply stays together even if newer bubbles were added
         * below. Any running reveal is cancelled and bubbles are made fully opaque first.
         */
        private void renderReplySegments(PendingPreviewMessage pending, List<String> segments) {
            pending.replyBubbles.clear(); pending.replyReveals.clear(); if (pending.revealSequence != null) pending.revealSequence.cancel();
            TextView anchor = pending.waiting; for (int index = 0; index < segments.size(); index++) {
                String value = segments.get(index); TextView bubble; if (index == 0) { bubble = pending.waiting; bubble.setTextColor(NativeUi.TEXT); } else bubble = appendBubbleAfter(anchor, "assistant", value);
                bubble.animate().cancel(); bubble.setAlpha(1.0F); bubble.setText(value); NativeMarketplaceHome.bubble(messageScroll, bubble, "assistant"); pending.replyBubbles.add(bubble); anchor = bubble;
            } scrollMessagesToBottom(false);
        }
        final void revealReplySegments(PendingPreviewMessage pending, long duration, boolean animate) {
        }
        /**
         * Allows 500 ms plus 210 ms per code point, clamped between 1.2 s and 20 s. Examples: 10
         * code points give 2600 ms, 2 give the 1200 ms floor, and 100 would give 21500 ms, capped
         * at 20000.
         */
        final long estimatedRevealDuration(List<String> segments) {
            int count = 0; for (String segment : segments) count += segment == null ? 0 : segment.codePointCount(0, segment.length());
            return Math.max(1200L, Math.min(20_000L, 500L + count * 210L));
        }
        private void scrollMessagesToBottom(boolean animate) { NativeMarketplaceHome.scrollTail(messageScroll); }
        /**
         * The bottom offset is content height minus viewport height, floored at 0 so short content
         * stays at the top.
         */
        private void scrollMessagesTo(boolean animate) {
            int target = Math.max(0, messages.getHeight() - messageScroll.getHeight()); if (animate) messageScroll.smoothScrollTo(0, target); else messageScroll.scrollTo(0, target);
        }
        /**
         * Starting a loop claims a new `messageScrollGeneration`, which ends any earlier loop. It
         * steps every 80 ms and recomputes the target each time, because content may grow during a
         * reveal. Ease-out is quadratic over max(280 ms, duration). Example: halfway through a
         * 1000 ms scroll, linear is 0.5 and eased is 0.75.
         */
        private void startProgressiveMessageScroll(long duration) {
            final long token = ++messageScrollGeneration; messageScroll.post(new Runnable() {
                final long startedAt = SystemClock.uptimeMillis(); final int startY = messageScroll.getScrollY();
                @Override public void run() {
                    if (token != messageScrollGeneration) return; int target = Math.max(0, messages.getHeight() - messageScroll.getHeight());
                    float linear = Math.min(1.0F, Math.max(0L, SystemClock.uptimeMillis() - startedAt) / (float) Math.max(280L, duration));
                    float eased = 1.0F - (1.0F - linear) * (1.0F - linear); messageScroll.scrollTo(0, startY + Math.round((target - startY) * eased));
                    if (linear < 1.0F) messageScroll.postDelayed(this, 80L);
                }
            });
        }

        private void trimMessageHistory() { NativeMarketplaceHome.trim(messageScroll); }

        /**
         * Voice is off until a configuration has loaded with `enabled` set to true.
         */
        private boolean marketplaceVoiceEnabled() { return voiceConfig != null && voiceConfig.optBoolean("enabled", false); }

        /**
         * A failed fetch leaves the previous configuration and speaker state untouched.
         */
        private void refreshVoicePreference() { api.get(NativePayloadProtection.s(""), response -> { if (response.isSuccessful()) applyVoicePreference(response.data); }); }

        /**
         * A null configuration is treated as an empty one, which means disabled and unavailable.
         * The speaker dims to 0.45 alpha when unavailable, and it is enabled only when available
         * and no toggle is pending. Disabling stops the turn's voice and any speech; enabling lets
         * the opening resume.
         */
        private void applyVoicePreference(JSONObject config) {
            voiceConfig = config == null ? new JSONObject() : config; boolean enabled = marketplaceVoiceEnabled(); boolean available = voiceConfig.optBoolean("available", false);
            speaker.setImageResource(enabled ? android.R.drawable.ic_lock_silent_mode_off : android.R.drawable.ic_lock_silent_mode);
            speaker.setContentDescription(enabled ? "" : "开启广场语音回复"); speaker.setAlpha(available ? 1.0F : 0.45F); speaker.setEnabled(available && !voicePreferenceBusy);
            if (!enabled) { HomeFeedTurn.voiceDisabled(this); voice.cancel(); }
            else HomeFeedOpening.resumed(this);
        }

        /**
         * `voicePreferenceBusy` and a disabled speaker prevent overlapping toggle posts. A failure
         * re-enables the button, and success applies the server's returned configuration rather
         * than the requested value.
         */
        private void toggleVoicePreference() {
            if (voicePreferenceBusy || voiceConfig == null) return; if (!voiceConfig.optBoolean("available", false)) { Toast.makeText(context, "", Toast.LENGTH_SHORT).show(); return; }
            boolean target = !marketplaceVoiceEnabled(); voicePreferenceBusy = true; speaker.setEnabled(false); JSONObject body = new JSONObject(); try { body.put("enabled", target); } catch (Exception ignored) {}
            api.post(NativePayloadProtection.s(""), body, response -> {
                voicePreferenceBusy = false; if (!response.isSuccessful()) { speaker.setEnabled(true); Toast.makeText(context, response.message(""), Toast.LENGTH_SHORT).show(); return; }
                applyVoicePreference(response.data); Toast.makeText(context, response.data.optBoolean("enabled", false) ? "广场语音回复已开启" : "广场已静音，只回复文字", Toast.LENGTH_SHORT).show();
            });
        }

        private static List marketplaceReplySegments(JSONObject data) { return NativeMarketplaceReplyText.segments(data); }

        // Splits a reply after sentence punctuation or line breaks, then into chunks of at most 42 code points.
        private static void appendMarketplaceReplyParts(List<String> target, String value) {
            // The lookbehind split keeps each sentence mark at the end of its piece, and runs of
            // line breaks also split. A null value is treated as an empty string.
            String[] parts = String.valueOf(value == null ? "" : value).split("(?<=[。！？!?；;])|\\R+");
            for (String part : parts) {
                String rest = part.trim();
                while (!rest.isEmpty()) {
                    if (rest.codePointCount(0, rest.length()) <= 42) { target.add(rest); break; }
                    // Cutting by code points keeps surrogate pairs whole. Example: 100 code points
                    // give pieces of 42, 42 and 16, and trimming after each cut can make later
                    // pieces shorter.
                    int cut = rest.offsetByCodePoints(0, 42);
                    target.add(rest.substring(0, cut));
                    rest = rest.substring(cut).trim();
                }
            }
        }

        /**
         * Both joins concatenate with no separator. A null array gives an empty string, and null
         * list values or missing entries add nothing.
         */
        private static String join(JSONArray array) { if (array == null) return ""; StringBuilder builder = new StringBuilder(); for (int index = 0; index < array.length(); index++) builder.append(array.optString(index, "")); return builder.toString(); }
        private static String join(List<String> values) { StringBuilder builder = new StringBuilder(); for (String value : values) builder.append(value == null ? "" : value); return builder.toString(); }
        /**
         * Clearing focus and hiding the soft input together keep the keyboard from reappearing
         * when the page changes.
         */
        private void hideKeyboard() { input.clearFocus(); InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0); }

        private void playOpeningForCurrent(int listingId) {
            HomeFeedOpening.enter(this, listingId);
        }

        /**
         * `renderGrid` clears the grid body first, so the message stands alone when `items` is
         * empty. The wording depends on whether the "mine" tab is shown.
         */
        private void renderEmptyCatalog() {
            renderGrid();
            String emptyText = "mine".equals(catalogTab)
                    ? "你还没有发布角色，点击右上角“发布角色”开始"
                    : "暂无符合条件的角色";
            TextView empty = NativeUi.text(context, emptyText, 16, NativeUi.MUTED, false);
            empty.setPadding(32, 32, 32, 32);
            gridBody.addView(empty);
        }

        /**
         * Lets other home components reuse the same session cache and preview post as the chat.
         */
        void ensureHomePreview(int listingId, SessionCallback callback) {
            ensureSession(listingId, callback);
        }

        /**
         * Same transcript reset and scroll-loop cut-off as `showIndex`, without rebinding the
         * listing.
         */
        void feedClearPreview() {
            NativeMarketplaceHome.reset(messageScroll);
            HomeFeedTurn.begin(this);
            messageScrollGeneration += 1L;
        }

        /**
         * Plays on the main background video with no first-frame callback.
         */
        void feedPlayVideo(String url, Runnable displaying, Runnable failed) {
            playBackgroundVideo(backgroundVideo, url, null, displaying, failed);
        }

        void feedRender(int target) {
            showIndex(target);
        }

        void feedResetGesture() {
            cancelSwipeAnimations();
            resetSwipeToIdle();
        }

        void feedStopMedia() {
            stopBackgroundVideo(backgroundVideo);
        }

        TextView homeAppendBubble(String role, String text) {
            return appendBubble(role, text);
        }

        int homeCurrentListingId() {
            return currentListingId();
        }

        boolean homeMarketplaceVoiceEnabled() {
            return marketplaceVoiceEnabled();
        }

        void homePauseForActivity() {
            visible = false;
            homeSuspend();
        }

        /**
         * Busy while a message is in flight or still queued.
         */
        boolean homePreviewBusy() {
            return activeMessage != null || !outgoingMessages.isEmpty();
        }

        /**
         * In grid mode an empty list is filled from the disk cache first. Whatever is available is
         * rendered, and the network is asked only when nothing was available or the data came from
         * the cache. Example: fresh network items in grid mode are only re-rendered, with no
         * request. Swipe mode hands off to the feed.
         */
        void load() {
            if (gridMode) {
                if (items.isEmpty()) restoreCachedItems();
                boolean empty = items.isEmpty();
                if (!empty) {
                    renderGrid();
                    if (!catalogLoadedFromCache) return;
                }
                requestCatalog(empty);
                return;
            }
            feed.open();
        }

        /**
         * Marks the screen visible before loading, and resumes the opening after both the voice
         * refresh and the load have been started.
         */
        void onShown() {
            visible = true;
            refreshVoicePreference();
            load();
            HomeFeedOpening.resumed(this);
        }

        void pauseForCommunity() {
            homeSuspend();
        }

        /**
         * Copies filters and the tab from the previous screen. Grid data is reused only when the
         * visible-reads stamp has not changed since that screen loaded it, and it replaces `items`
         * only if the previous screen was in grid mode. Grid mode itself is restored by switching
         * visibility directly.
         */
        void restoreTheme(Screen previous) {
            genderFilter = previous.genderFilter;
            saleFilter = previous.saleFilter;
            catalogTab = previous.catalogTab;
            filtersCollapsed = previous.filtersCollapsed;
            feed.restoreTheme(previous.feed);
            long stamp = NativeVisibleReads.stamp(api);
            long previousStamp = previous.themeGridStamp;
            if (stamp == previousStamp) {
                themeGridStamp = previousStamp;
                currentUserId = previous.currentUserId;
                List restored = feed.restoreThemeGrid(previous.feed);
                if (previous.gridMode) items = restored;
            }
            if (previous.gridMode) {
                gridMode = true;
                swipeRoot.setVisibility(View.GONE);
                gridRoot.setVisibility(View.VISIBLE);
            }
            refreshCatalogControlLabels();
        }

        /**
         * From now on pending catalog responses are ignored. In swipe mode the feed is also asked
         * to remember its draft.
         */
        void retireTheme() {
            themeRetired = true;
            if (feed != null && !gridMode) feed.rememberThemeDraft();
        }

        /**
         * Puts the transcript into the input, marks it as voice and sends it. Null or empty
         * transcripts are ignored.
         */
        void sendHomeTranscript(String transcript) {
            if (transcript != null && !transcript.isEmpty()) {
                input.setText(transcript);
                nextInputIsVoice = true;
                send();
            }
        }

        void showHomePreviewMessages(JSONArray history) {
            renderMessages(history);
        }

        /**
         * One queued or in-flight preview message. `requestId` is created once per message, so a
         * 410 retry reuses it. `waiting` is the placeholder that becomes the first reply bubble,
         * and `sessionRetryCount` caps session renewal at one retry.
         */
        static final class PendingPreviewMessage {
            final int listingId;
            final String requestId = UUID.randomUUID().toString();
            final String text;
            final TextView waiting;
            final List<TextView> replyBubbles = new ArrayList<TextView>();
            final List<NativeCharacterReveal.TextState> replyReveals = new ArrayList<NativeCharacterReveal.TextState>();
            NativeCharacterReveal.Sequence revealSequence;
            int sessionRetryCount;
            boolean voiceInput;

            PendingPreviewMessage(int listingId, String text, TextView waiting) {
                this.listingId = listingId;
                this.text = text;
                this.waiting = waiting;
            }
        }
    }

    private NativeMarketplaceView() {}

    private static void sendFrom(Screen s) {
        s.send();
    }

    /**
     * Marks the next `send` as voice input.
     */
    private static void markNextInputVoice(Screen s) {
        s.nextInputIsVoice = true;
    }

    /**
     * Builds the view tree in z-order inside a `NativeHomeBackdrop`: the adjacent transition layer
     * at the bottom, the swipe page above it, and the grid page on top, hidden until grid mode.
     * The backdrop is passed as both `rootLayout` and `root`, the swipe page becomes `swipeRoot`,
     * and the transition layer becomes `adjacentRoot`.
     */
    static Screen create(Context context, NativeApiClient api, NativeVoiceService voice,
                         NativeVoiceInput.PermissionDelegate permissionDelegate,
                         Actions actions) {
        NativeHomeBackdrop screen = new NativeHomeBackdrop(context);
        screen.setBackgroundColor(Color.rgb(9, 7, 15));

        // The neighbour page drawn behind the current one during a swipe. It has its own video,
        // image, shade and name, and stays hidden until `prepareAdjacent` shows it.
        android.widget.FrameLayout transitionLayer = new android.widget.FrameLayout(context);
        transitionLayer.setBackgroundColor(Color.rgb(9, 7, 15));

        NativeHomeVideoView adjacentVideo = new NativeHomeVideoView(context);
        adjacentVideo.setVisibility(View.GONE);
        transitionLayer.addView(adjacentVideo, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView adjacent = new ImageView(context);
        adjacent.setScaleType(ImageView.ScaleType.CENTER_CROP);
        transitionLayer.addView(adjacent, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View adjacentShade = new View(context);
        new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(20, 0, 0, 0), Color.argb(80, 0, 0, 0), Color.argb(235, 5, 4, 10)});
        NativeHomeBackdrop.setShade(adjacentShade);
        transitionLayer.addView(adjacentShade, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView adjacentName = NativeUi.text(context, "角色", 22, Color.WHITE, true);
        android.widget.FrameLayout.LayoutParams adjacentNameParams = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 58), Gravity.BOTTOM);
        adjacentNameParams.leftMargin = NativeUi.dp(context, 18);
        adjacentNameParams.bottomMargin = NativeUi.dp(context, INFO_BOTTOM_MARGIN_DP);
        transitionLayer.addView(adjacentName, adjacentNameParams);
        transitionLayer.setVisibility(View.GONE);
        screen.addView(transitionLayer,
                new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        android.widget.FrameLayout home = new android.widget.FrameLayout(context);
        home.setBackgroundColor(Color.rgb(9, 7, 15));
        screen.addView(home, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Backgrounds get a fixed height of max(640 dp, display height) instead of matching the
        // parent. Example: a 2400 px display at 3x density gives max(1920, 2400) = 2400 px.
        int sourceHeight = Math.max(NativeUi.dp(context, 640), context.getResources().getDisplayMetrics().heightPixels);
        NativeHomeVideoView currentVideo = new NativeHomeVideoView(context);
        currentVideo.setVisibility(View.GONE);
        home.addView(currentVideo, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sourceHeight));
        ImageView background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The bundled fallback image shows until a listing background replaces it.
        background.setImageResource(R.drawable.marketplace_fallback); background.setBackgroundColor(Color.rgb(20, 12, 28));
        home.addView(background, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sourceHeight));
        View shade = new View(context);
        new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(20, 0, 0, 0), Color.argb(80, 0, 0, 0), Color.argb(235, 5, 4, 10)});
        NativeHomeBackdrop.setShade(shade);
        home.addView(shade, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Top-centre status line for loading and empty-catalog text, hidden until a message is
        // needed.
        TextView position = NativeUi.text(context, "", 11, Color.argb(190, 255, 255, 255), false);
        position.setVisibility(View.GONE);
        android.widget.FrameLayout.LayoutParams positionParams = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(context, 34), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        positionParams.topMargin = NativeUi.dp(context, 16);
        home.addView(position, positionParams);
        // Top-right voice toggle. Its icon, alpha and enabled state are later driven by
        // `applyVoicePreference`.
        ImageView speaker = new ImageButton(context);
        speaker.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        speaker.setColorFilter(Color.WHITE);
        speaker.setContentDescription("");
        speaker.setPadding(NativeUi.dp(context, 10), NativeUi.dp(context, 10), NativeUi.dp(context, 10), NativeUi.dp(context, 10));
        speaker.setBackground(NativeUi.ripple(context, Color.argb(155, 20, 14, 28), 22));
        android.widget.FrameLayout.LayoutParams speakerParams = new android.widget.FrameLayout.LayoutParams(
                NativeUi.dp(context, 46), NativeUi.dp(context, 46), Gravity.TOP | Gravity.END);
        speakerParams.topMargin = NativeUi.dp(context, 14);
        speakerParams.rightMargin = NativeUi.dp(context, 15);
        home.addView(speaker, speakerParams);

        ImageView call = new ImageButton(context);
        call.setImageResource(android.R.drawable.sym_action_call); call.setColorFilter(Color.WHITE);
        call.setContentDescription("拨打语音电话");
        call.setPadding(NativeUi.dp(context, 9), NativeUi.dp(context, 9), NativeUi.dp(context, 9), NativeUi.dp(context, 9));
        call.setBackground(NativeUi.ripple(context, Color.rgb(59, 39, 65), 9));

        // Bottom info block with avatar, name, price and intro. Tapping the avatar or name opens
        // the current card.
        LinearLayout info = new LinearLayout(context); info.setOrientation(LinearLayout.VERTICAL);

        LinearLayout infoLine = new LinearLayout(context); infoLine.setGravity(Gravity.CENTER_VERTICAL);

        ImageView avatar = new ImageView(context); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

        avatar.setBackground(NativeUi.round(Color.argb(220, 30, 20, 38), NativeUi.dp(context, 27), 1,
                Color.argb(170, 255, 255, 255))); avatar.setClipToOutline(true);
        avatar.setContentDescription("查看当前人设");
        infoLine.addView(avatar, new LinearLayout.LayoutParams(NativeUi.dp(context, 54), NativeUi.dp(context, 54)));
        LinearLayout titleBlock = new LinearLayout(context); titleBlock.setOrientation(LinearLayout.VERTICAL);

        TextView name = NativeUi.text(context, "角色", 22, Color.WHITE, true); titleBlock.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 31)));

        TextView price = NativeUi.text(context, "免费", 12, Color.rgb(143, 245, 184), true); titleBlock.addView(price, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 23)));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); titleParams.leftMargin = NativeUi.dp(context, 10);
        infoLine.addView(titleBlock, titleParams); info.addView(infoLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 58)));

        TextView intro = NativeUi.text(context, "", 13, Color.argb(190, 255, 255, 255), false); intro.setMaxLines(3); intro.setLineSpacing(0, 1.2F);
        LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); introParams.topMargin = NativeUi.dp(context, 7); info.addView(intro, introParams);
        android.widget.FrameLayout.LayoutParams infoParams = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        infoParams.leftMargin = NativeUi.dp(context, 18); infoParams.rightMargin = NativeUi.dp(context, 18);
        infoParams.bottomMargin = NativeUi.dp(context, INFO_BOTTOM_MARGIN_DP); home.addView(info, infoParams);

        // The transcript is 222 dp tall, sits 180 dp above the bottom (above the info block) and
        // fades at its edges.
        ScrollView chatScroll = new NativeMarketplaceHome.Transcript(context);
        chatScroll.setFillViewport(false);
        chatScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        chatScroll.setVerticalFadingEdgeEnabled(true);
        chatScroll.setFadingEdgeLength(NativeUi.dp(context, 30));
        chatScroll.setPadding(0, NativeUi.dp(context, 4), 0, NativeUi.dp(context, 4));
        LinearLayout messages = HomeProfileRestore.column(context);
        messages.setOrientation(LinearLayout.VERTICAL);

        chatScroll.addView(messages, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        android.widget.FrameLayout.LayoutParams scrollParams = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 222), Gravity.BOTTOM);
        scrollParams.leftMargin = NativeUi.dp(context, 14); scrollParams.rightMargin = NativeUi.dp(context, 14);
        scrollParams.bottomMargin = NativeUi.dp(context, MESSAGE_BOTTOM_MARGIN_DP); home.addView(chatScroll, scrollParams);

        // Bottom composer row, left to right: call, hold-to-talk, text input and send.
        LinearLayout composer = new LinearLayout(context); composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(NativeUi.dp(context, 7), NativeUi.dp(context, 5), NativeUi.dp(context, 7), NativeUi.dp(context, 5));
        composer.setBackground(NativeUi.round(Color.argb(235, 20, 15, 27), NativeUi.dp(context, 13), 1, Color.argb(150, 255, 255, 255)));
        composer.addView(call, new LinearLayout.LayoutParams(NativeUi.dp(context, 42), NativeUi.dp(context, 42)));
        ImageView holdToTalk = new NativeHomeComposerGlass.HoldButton(context);
        holdToTalk.setImageResource(android.R.drawable.ic_btn_speak_now); holdToTalk.setColorFilter(Color.WHITE);
        holdToTalk.setContentDescription("按住说话");
        holdToTalk.setPadding(NativeUi.dp(context, 9), NativeUi.dp(context, 9), NativeUi.dp(context, 9), NativeUi.dp(context, 9));
        holdToTalk.setBackground(NativeUi.ripple(context, Color.rgb(59, 39, 65), 9));
        LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(NativeUi.dp(context, 42), NativeUi.dp(context, 42));
        voiceParams.leftMargin = NativeUi.dp(context, 6); composer.addView(holdToTalk, voiceParams);
        EditText input = new EditText(context); input.setSingleLine(true); input.setHint("和角色聊一句…"); input.setHintTextColor(Color.argb(155, 255, 255, 255)); input.setTextColor(Color.WHITE); input.setTextSize(14); input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(NativeUi.dp(context, 10), 0, NativeUi.dp(context, 8), 0);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, NativeUi.dp(context, 42), 1);
        inputParams.leftMargin = NativeUi.dp(context, 5); composer.addView(input, inputParams);
        Button send = NativeHomeComposerGlass.sendButton(context, "发送", 64); composer.addView(send, new LinearLayout.LayoutParams(NativeUi.dp(context, 68), NativeUi.dp(context, 42)));
        android.widget.FrameLayout.LayoutParams composerParams = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 52), Gravity.BOTTOM);
        composerParams.leftMargin = NativeUi.dp(context, 12); composerParams.rightMargin = NativeUi.dp(context, 12); composerParams.bottomMargin = NativeUi.dp(context, COMPOSER_BOTTOM_MARGIN_DP); home.addView(composer, composerParams);

        // Grid page: a header with "my releases" and a publish button that is hidden until the
        // "mine" tab, then a collapsible filter panel, then a lazily loading scroll body with 92
        // dp of bottom padding.
        LinearLayout grid = new LinearLayout(context); grid.setOrientation(LinearLayout.VERTICAL); grid.setBackground(NativeUi.screenBackground(context));
        LinearLayout header = NativeUi.header(context, "人设广场", null);
        TextView releases = NativeUi.button(context, "我的发布", 86); TextView publish = NativeUi.button(context, "发布角色", 80);
        publish.setVisibility(View.GONE); NativeUi.styleSecondaryButton(context, releases, 8);
        header.addView(releases, new LinearLayout.LayoutParams(NativeUi.dp(context, 92), NativeUi.dp(context, 40)));
        header.addView(publish, new LinearLayout.LayoutParams(NativeUi.dp(context, 86), NativeUi.dp(context, 40)));
        grid.addView(header);

        LinearLayout filterPanel = new LinearLayout(context); filterPanel.setOrientation(LinearLayout.VERTICAL); filterPanel.setPadding(NativeUi.dp(context, 10), 0, NativeUi.dp(context, 10), NativeUi.dp(context, 7));
        LinearLayout genderRow = new LinearLayout(context); genderRow.setGravity(Gravity.CENTER_VERTICAL);
        genderRow.addView(NativeUi.text(context, "性别", 12, NativeUi.MUTED, true), new LinearLayout.LayoutParams(NativeUi.dp(context, 48), NativeUi.dp(context, 38)));
        // Button order must match the all/male/female value order used by
        // `refreshCatalogControlLabels`.
        TextView genderAll = NativeUi.button(context, "全部", 52), male = NativeUi.button(context, "男", 52), female = NativeUi.button(context, "女", 52);
        for (TextView button : new TextView[]{genderAll, male, female}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, NativeUi.dp(context, 38), 1); params.leftMargin = NativeUi.dp(context, 6);
            genderRow.addView(button, params);
        }
        filterPanel.addView(genderRow);
        LinearLayout saleRow = new LinearLayout(context); saleRow.setGravity(Gravity.CENTER_VERTICAL);
        saleRow.addView(NativeUi.text(context, "价格", 12, NativeUi.MUTED, true), new LinearLayout.LayoutParams(NativeUi.dp(context, 48), NativeUi.dp(context, 38)));
        // Button order must match the all/free/paid value order.
        TextView saleAll = NativeUi.button(context, "全部", 52), free = NativeUi.button(context, "免费", 52), paid = NativeUi.button(context, "收费", 52);
        for (TextView button : new TextView[]{saleAll, free, paid}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, NativeUi.dp(context, 38), 1); params.leftMargin = NativeUi.dp(context, 6);
            saleRow.addView(button, params);
        }
        LinearLayout.LayoutParams saleRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); saleRowParams.topMargin = NativeUi.dp(context, 6);
        filterPanel.addView(saleRow, saleRowParams); LinearLayout filterHeader = new LinearLayout(context);
        filterHeader.setGravity(Gravity.CENTER_VERTICAL); filterHeader.addView(filterPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView filterCollapse = new ImageView(context); filterCollapse.setImageResource(R.drawable.ic_nav_back);
        filterCollapse.setColorFilter(NativeUi.TEXT); filterCollapse.setPadding(NativeUi.dp(context, 11), NativeUi.dp(context, 11), NativeUi.dp(context, 11), NativeUi.dp(context, 11));
        filterCollapse.setBackground(NativeUi.glassRipple(context, NativeUi.CONTROL, 8)); filterCollapse.setContentDescription("收起性别和价格筛选");
        LinearLayout.LayoutParams collapseParams = new LinearLayout.LayoutParams(NativeUi.dp(context, 42), NativeUi.dp(context, 42));
        collapseParams.leftMargin = NativeUi.dp(context, 4); collapseParams.rightMargin = NativeUi.dp(context, 8);
        filterHeader.addView(filterCollapse, collapseParams); grid.addView(filterHeader);

        ScrollView gridScroll = new CreatorCardDemand.LazyScroll(context); gridScroll.setFillViewport(true); gridScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout gridBody = new LinearLayout(context); gridBody.setOrientation(LinearLayout.VERTICAL);

        gridBody.setPadding(NativeUi.dp(context, 10), NativeUi.dp(context, 4), NativeUi.dp(context, 10), NativeUi.dp(context, 92)); gridScroll.addView(gridBody, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        grid.addView(gridScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); grid.setVisibility(View.GONE); screen.addView(grid, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // `screen` serves as both `rootLayout` and `root`, `home` is the swipe page, and
        // `transitionLayer` is the adjacent page.
        Screen result = new Screen(context, screen, screen, api, voice, home, transitionLayer, grid, gridBody,
                background, currentVideo, adjacent, adjacentVideo, adjacentName, avatar, name, price, intro,
                messages, chatScroll, input, send, position, speaker, actions);
        Screen screenRef = result;
        NativeUi.clickable(releases, screenRef::toggleCatalogTab);
        NativeUi.clickable(genderAll, () -> screenRef.setGenderFilter("all"));
        NativeUi.clickable(male, () -> screenRef.setGenderFilter("male"));
        NativeUi.clickable(female, () -> screenRef.setGenderFilter("female"));
        NativeUi.clickable(saleAll, () -> screenRef.setSaleFilter("all"));
        NativeUi.clickable(free, () -> screenRef.setSaleFilter("free"));
        NativeUi.clickable(paid, () -> screenRef.setSaleFilter("paid"));
        NativeUi.clickable(publish, screenRef::showPublishOptions);
        screenRef.bindCatalogControls(releases, publish, filterPanel, filterCollapse,
                new TextView[]{genderAll, male, female}, new TextView[]{saleAll, free, paid});
        NativeUi.clickable(filterCollapse, screenRef::toggleFilters);
        // The shade and transcript cover the swipe page, so they get the same listener; a swipe
        // that starts over them still pages.
        screenRef.attachSwipeSurface(shade);
        screenRef.attachSwipeSurface(chatScroll);
        NativeUi.clickable(call, () -> result.openVoiceCall());
        NativeUi.clickable(speaker, () -> result.toggleVoicePreference());
        // Hold-to-talk, backdrop, input, search and worldbook entry are bound only after the
        // `Screen` exists, since each receives it.
        NativeMarketplaceHome.bind(result, holdToTalk, result.send); NativeHomeBackdrop.bind(result, speaker);
        NativeHomeInput.attach(result, (ImageButton) holdToTalk, permissionDelegate);
        NativeHomeSearch.attach(result);
        WorldbookRecommendations.homeEntry(result, infoLine);
        return result;
    }
}
