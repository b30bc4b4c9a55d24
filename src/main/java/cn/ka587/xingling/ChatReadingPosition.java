/*
 * Keeps a chat screen's scroll position steady while its message timeline is rebuilt, and restores
 * it across sessions. open registers a per-screen State in a weak map and loads any saved position
 * from SharedPreferences. beforeTimeline captures the position ahead of a rebuild, expand widens
 * the rendered row window, and beforeDraw applies it, while follow and userTouch change intent. A
 * position is a raw scroll offset plus up to three visible message rows, each stored as a key and
 * its pixel offset from the viewport top, so restoring re-finds the rows rather than trusting the
 * offset. The shared pinned flag tells the caller whether the view sits at the bottom, and
 * positions are saved after scrolling settles and again on detach or close.
 */
package cn.ka587.xingling;

import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatReadingPosition {
  // View tag under which a rendered row keeps its message JSON.
  private static final int MESSAGE_TAG = 0x7f0f7a01;
  /**
   * Most rows captured into a position, and most read back when decoding a stored one.
   */
  private static final int ANCHORS = 3;
  /**
   * State holds its screen only through a WeakReference, so a map value never keeps its own key
   * from being collected.
   */
  private static final Map<NativeChatView.Screen, State> states = new WeakHashMap<>();

  private ChatReadingPosition() {}

  static void open(
      NativeChatView.Screen screen, ScrollView scroll, AtomicBoolean pinned) {
    // A second open for the same screen keeps the existing state and its pending restore.
    if (states.containsKey(screen)) return;
    SharedPreferences prefs = null;
    String cacheKey = null;
    // If the cache key or preferences can't be obtained they stay null, and State then neither
    // loads nor saves a position.
    try {
      cacheKey = NativeChatHistoryCache.key(screen);
      prefs = NativeChatHistoryCache.prefs(screen);
    } catch (Exception ignored) {
    }
    State state = new State(screen, scroll, pinned, prefs, cacheKey);
    states.put(screen, state);
    state.listen();
    // The attach listener moves the scroll listener on each reattach and saves on detach.
    scroll.addOnAttachStateChangeListener(state);
  }

  static void close(NativeChatView.Screen screen) {
    State state = states.remove(screen);
    if (state == null) return;
    // Saves before the listeners go away; persist still requires a first draw and loaded messages.
    state.persist();
    // Cancels a debounced save queued by onScrollChanged so it can't run after close.
    state.scroll.removeCallbacks(state.delayedSave);
    state.scroll.removeOnAttachStateChangeListener(state);
    state.unlisten();
  }

  static void follow(Object view) {
    State state = states.get(view);
    if (state == null) return;
    // Explicit follow overrides any restore: the next beforeDraw scrolls to the bottom and persist
    // clears the stored position.
    state.pending = null;
    state.explicitFollow = true;
    state.pinned.set(true);
  }

  static void userTouch(Object view) {
    State state = states.get(view);
    // Touches before the first draw are ignored, so an early touch can't cancel a restore still
    // pending from storage.
    if (state == null || !state.hasDrawn) return;
    state.pending = null;
    state.explicitFollow = false;
  }

  // True while the current reading position should be kept instead of following new rows.
  static boolean hold(NativeChatView.Screen screen) {
    if (screen.destroyed) return true;
    State state = states.get(screen);
    // Otherwise it holds while a restore is pending, or after a draw when off the bottom, except
    // when still pinned at last frame's scroll while content or viewport height changed, which
    // beforeDraw treats as new rows to follow.
    return state != null && !state.explicitFollow && (state.pending != null
        || state.hasDrawn && !atBottom(state.scroll) && !(state.stillFollowingLastFrame()
            && !state.sameGeometry(state.scroll.getChildAt(0))));
  }

  static void beforeTimeline(NativeChatView.Screen screen) {
    State state = states.get(screen);
    // Skipped before the first draw, during explicit follow, and while an earlier capture is still
    // waiting, so that capture isn't overwritten by a mid-rebuild layout.
    if (state == null || !state.hasDrawn || state.explicitFollow || state.pending != null) {
      return;
    }
    // At the bottom nothing is captured; staying pinned lets beforeDraw keep following.
    if (atBottom(state.scroll)) {
      state.pinned.set(true);
      return;
    }
    Position position = capture(state.scroll);
    // With no tagged row in view there is nothing to restore by, so pinned and pending stay as
    // they were.
    if (!position.anchors.isEmpty()) {
      state.pending = position;
      state.pinned.set(false);
    }
  }

  static int expand(Object view, JSONArray rows, int requested) {
    State state = states.get(view);
    if (state == null) return requested;
    // The window never drops below what an earlier anchor search needed, so a restored row stays
    // rendered on later rebuilds.
    int window = Math.max(requested, state.minimumWindow);
    if (state.pending != null && rows.length() > window) {
      // Scans only rows older than the window, newest first; every match is checked, so the oldest
      // matching anchor sets the final size.
      for (int index = rows.length() - window - 1; index >= 0; index--) {
        JSONObject message = rows.optJSONObject(index);
        if (message == null) continue;
        String key = key(message);
        for (Anchor anchor : state.pending.anchors) {
          if (anchor.key.equals(key)) {
            // With 100 rows, window 30 and an anchor at index 50, the window becomes 100 - 50 + 8
            // = 58, covering indices 42 to 99.
            window = Math.max(window, Math.min(rows.length(), rows.length() - index + 8));
          }
        }
      }
      state.minimumWindow = window;
    }
    return window;
  }

  static void beforeDraw(Object view) {
    State state = states.get(view);
    if (state == null) return;
    NativeChatView.Screen screen = state.owner.get();
    // Nothing is scrolled or recorded until messages are loaded and content and viewport have
    // height, so a restore waits for a real layout.
    if (screen == null || screen.destroyed || !screen.messagesLoaded) return;
    View content = state.scroll.getChildAt(0);
    if (content == null || content.getHeight() <= 0 || state.viewportHeight() <= 0) return;
    Position pending = state.pending;
    if (pending != null) {
      // Anchors are tried in capture order, topmost visible first, and the first laid-out one
      // wins.
      for (Anchor anchor : pending.anchors) {
        View row = find(content, anchor.key);
        if (row == null || row.getHeight() <= 0) continue;
        state.pending = null;
        // With scrollY 500, the row 300 px below the scroll's top on screen and offset 40, target
        // is 760, which puts the row back 40 px down.
        int target = state.scroll.getScrollY()
            + screenTop(row) - screenTop(state.scroll) - anchor.offset;
        state.scroll.scrollTo(0, target);
        break;
      }
      // With no anchor row rendered but messages present, the raw saved offset is used once; with
      // an empty message list the restore waits for a later frame.
      if (state.pending != null && screen.latestMessages.length() > 0) {
        state.pending = null;
        state.scroll.scrollTo(0, pending.y);
      }
    } else if (state.explicitFollow
        || state.pinned.get() && !state.hasDrawn
        || state.stillFollowingLastFrame() && !state.sameGeometry(content)) {
      state.scroll.scrollTo(0, content.getHeight());
    }
    // Snapshot of this frame, compared by stillFollowingLastFrame and sameGeometry on the next
    // pass.
    state.hasDrawn = true;
    state.drawnContentHeight = content.getHeight();
    state.drawnViewportHeight = state.viewportHeight();
    state.drawnScrollY = state.scroll.getScrollY();
    state.explicitFollow = false;
    // While a restore is still pending, pinned stays false so the caller does not follow.
    if (state.pending == null) state.pinned.set(atBottom(state.scroll));
  }

  private static boolean atBottom(ScrollView scroll) {
    View child = scroll.getChildAt(0);
    if (child == null) return true;
    // A 4 dp tolerance: at density 2 that is 8 px, so a 3000 px child at top 0 in a 1000 px view
    // at scrollY 1995 leaves 5 px and counts as bottom.
    float threshold = 4f * scroll.getResources().getDisplayMetrics().density;
    int contentBottom = child.getTop();
    int bottomSpace = scroll.getHeight() - scroll.getPaddingBottom() - contentBottom;
    return child.getHeight() - bottomSpace - scroll.getScrollY() <= threshold;
  }

  private static int screenTop(View view) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    return location[1];
  }

  private static Position capture(ScrollView scroll) {
    Position position = new Position();
    // The raw offset is kept even when no anchor is found, as beforeDraw's fallback.
    position.y = scroll.getScrollY();
    View content = scroll.getChildAt(0);
    if (content == null || scroll.getHeight() <= 0) return position;
    int viewportTop = screenTop(scroll);
    // Bottom padding is excluded, so rows hidden under it are not chosen.
    int viewportBottom = viewportTop + scroll.getHeight() - scroll.getPaddingBottom();
    collect(content, viewportTop, viewportBottom, position);
    return position;
  }

  private static void collect(
      View view, int top, int bottom, Position position) {
    // Stops at three anchors; hidden or zero-height views are skipped together with their
    // children.
    if (view.getVisibility() != View.VISIBLE
        || position.anchors.size() >= ANCHORS
        || view.getHeight() <= 0) return;
    int viewTop = screenTop(view);
    int viewBottom = viewTop + view.getHeight();
    if (viewTop >= bottom || viewBottom <= top) return;
    Object tag = view.getTag(MESSAGE_TAG);
    if (tag instanceof JSONObject) {
      String key = key((JSONObject) tag);
      for (Anchor known : position.anchors) {
        if (known.key.equals(key)) return;
      }
      // The offset is negative when the row starts above the viewport; a tagged row's children are
      // not searched.
      position.anchors.add(new Anchor(key, viewTop - top));
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount()
          && position.anchors.size() < ANCHORS; index++) {
        collect(group.getChildAt(index), top, bottom, position);
      }
    }
  }

  /**
   * Depth-first, checking the view itself before its children, and returns the first tagged view
   * with this key.
   */
  private static View find(View view, String key) {
    Object tag = view.getTag(MESSAGE_TAG);
    if (tag instanceof JSONObject && key.equals(key((JSONObject) tag))) return view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        View match = find(group.getChildAt(index), key);
        if (match != null) return match;
      }
    }
    return null;
  }

  private static String key(JSONObject message) {
    String stable = StableChatRows.displayKey(message);
    // Non-legacy display keys are used unchanged; legacy ones become a Base64 SHA-256 digest, so
    // the stored key has a fixed length.
    if (!stable.startsWith("legacy:")) return stable;
    try {
      return "legacy:" + Base64.encodeToString(MessageDigest
          .getInstance("SHA-256")
          .digest(stable.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    } catch (Exception ignored) {
      // If the digest fails, the string hash still yields a legacy-prefixed key, though one that
      // can collide.
      return "legacy:" + stable.hashCode();
    }
  }

  private static final class Anchor {
    final String key;
    final int offset;

    Anchor(String key, int offset) {
      this.key = key;
      this.offset = offset;
    }
  }

  private static final class Position {
    int y;
    final List<Anchor> anchors = new ArrayList<>();

    /**
     * Produces {"y":...,"rows":[{"key":...,"offset":...}]}, the form decode reads back.
     */
    String encode() throws Exception {
      JSONArray rows = new JSONArray();
      for (Anchor anchor : anchors) {
        rows.put(new JSONObject().put("key", anchor.key).put("offset", anchor.offset));
      }
      return new JSONObject().put("y", y).put("rows", rows).toString();
    }

    static Position decode(String payload) throws Exception {
      if (payload == null) return null;
      JSONObject json = new JSONObject(payload);
      Position position = new Position();
      // Negative offsets are clamped to zero; rows past the third or without a key are dropped,
      // and malformed JSON throws to the caller.
      position.y = Math.max(0, json.optInt("y"));
      JSONArray rows = json.optJSONArray("rows");
      if (rows != null) {
        for (int index = 0; index < Math.min(ANCHORS, rows.length()); index++) {
          JSONObject row = rows.optJSONObject(index);
          if (row != null && !row.optString("key").isEmpty()) {
            position.anchors.add(new Anchor(row.optString("key"), row.optInt("offset")));
          }
        }
      }
      // Without any usable row the result is null, so a bare offset is never restored from
      // storage.
      return position.anchors.isEmpty() ? null : position;
    }
  }

  private static final class State
      implements ViewTreeObserver.OnScrollChangedListener,
          View.OnAttachStateChangeListener {
    final WeakReference<NativeChatView.Screen> owner;
    final ScrollView scroll;
    /**
     * Shared with the caller; true means the view should follow new rows.
     */
    final AtomicBoolean pinned;
    final SharedPreferences prefs;
    final String prefKey;
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the one posted.
     */
    final Runnable delayedSave = this::persist;
    ViewTreeObserver observer;
    /**
     * Last payload read or written; persist compares against it to skip unchanged writes.
     */
    String lastStored;
    Position pending;
    boolean hasDrawn;
    boolean explicitFollow;
    /**
     * Heights and scroll offset from the last beforeDraw, used to tell new content from user
     * scrolling.
     */
    int drawnContentHeight;
    int drawnViewportHeight;
    int drawnScrollY;
    int minimumWindow;

    State(
        NativeChatView.Screen screen,
        ScrollView scroll,
        AtomicBoolean pinned,
        SharedPreferences prefs,
        String cacheKey) {
      owner = new WeakReference<>(screen);
      this.scroll = scroll;
      this.pinned = pinned;
      this.prefs = prefs;
      // persist rebuilds this same string from the screen's current cache key and only writes
      // while they match.
      prefKey = cacheKey == null ? null : "reading_v2:" + cacheKey;
      if (prefKey != null && prefs != null) {
        try {
          lastStored = prefs.getString(prefKey, null);
          pending = Position.decode(lastStored);
          // A loaded position turns pinning off so the first draw does not jump to the bottom; a
          // malformed payload is ignored.
          if (pending != null) pinned.set(false);
        } catch (Exception ignored) {
        }
      }
    }

    void listen() {
      observer = scroll.getViewTreeObserver();
      // A dead observer is not registered; the next attach tries again.
      if (observer.isAlive()) observer.addOnScrollChangedListener(this);
    }

    void unlisten() {
      if (observer != null && observer.isAlive()) observer.removeOnScrollChangedListener(this);
      // The view's observer may have changed since registration, so the listener is removed from
      // both.
      ViewTreeObserver current = scroll.getViewTreeObserver();
      if (current != observer && current.isAlive()) current.removeOnScrollChangedListener(this);
      observer = null;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
      unlisten();
      listen();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
      persist();
      unlisten();
    }

    int viewportHeight() {
      return scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
    }

    boolean sameGeometry(View content) {
      return content != null
          && content.getHeight() == drawnContentHeight
          && viewportHeight() == drawnViewportHeight;
    }

    boolean stillFollowingLastFrame() {
      return pinned.get() && scroll.getScrollY() == drawnScrollY;
    }

    @Override
    public void onScrollChanged() {
      // Scrolls before the first draw come from layout or restore, not reading, and are not saved.
      if (hasDrawn) {
        scroll.removeCallbacks(delayedSave);
        // Each scroll restarts a 250 ms timer, so a burst of scrolling ends in one save.
        scroll.postDelayed(delayedSave, 250);
      }
    }

    void persist() {
      NativeChatView.Screen screen = owner.get();
      if (screen == null || prefs == null || prefKey == null
          || !screen.messagesLoaded || !hasDrawn) return;
      try {
        String activeKey = "reading_v2:" + NativeChatHistoryCache.key(screen);
        if (!activeKey.equals(prefKey)) return;
        // Stores nothing on explicit follow, an unapplied restore as it is, nothing at the bottom,
        // and otherwise a fresh capture; null removes the stored entry.
        Position position = explicitFollow ? null : pending != null
            ? pending : atBottom(scroll) ? null : capture(scroll);
        // A capture without anchors leaves storage unchanged instead of clearing it.
        if (position != null && position.anchors.isEmpty()) return;
        String payload = position == null ? null : position.encode();
        if (Objects.equals(payload, lastStored)) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (payload == null) editor.remove(prefKey);
        else editor.putString(prefKey, payload);
        editor.apply();
        lastStored = payload;
      } catch (Exception ignored) {
      }
    }
  }
}
