/*
 * Lazily loads card images (covers, avatars, community art) only once their views are attached and
 * visible on screen, then hands each bitmap to a caller-supplied consumer. Each registered view
 * gets a Ticket, which joins the Scope of its nearest enclosing LazyScroll or else a private Scope
 * on the view itself. A Scope scans its waiting tickets on the next animation frame and starts
 * loads under a per-batch start budget and an in-flight cap. It shares results through a small
 * access-ordered cache of Entry objects. LazyScroll refills the budget after a real user scroll,
 * so loads track what the user brings into view rather than everything laid out.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class CreatorCardDemand {

  /**
   * Caps concurrent loads per Scope; tickets beyond this stay waiting until a callback frees a
   * slot and reschedules.
   */
  private static final int MAX_IN_FLIGHT = 4;
  /**
   * Loads a Scope may start before renew() refills the budget; cache hits and joins to a pending
   * load do not spend it.
   */
  private static final int MAX_STARTS = 10;
  /**
   * Upper bound on cached entries per Scope before the oldest settled ones are trimmed.
   */
  private static final int MAX_RECENT = 120;
  // Direct avatars use a non-zero owner id.
  private static final Pattern OWNER_ART = Pattern.compile(
      "/api/creator-studio/roles/[1-9][0-9]*/avatar");

  /**
   * Both URLs pass through artUrl first, so an unaccepted cover becomes "" and register falls back
   * to the avatar as primary.
   */
  static void cover(View view, NativeApiClient api, ExecutorService exec, String cover,
      String avatar, Consumer<Bitmap> consumer) {
    register(view, api, exec, artUrl(cover), artUrl(avatar), consumer);
  }

  static void author(ImageView avatar, View auto, NativeApiClient api, ExecutorService exec,
      String path, String fallback) {
    cover(avatar, api, exec, path, fallback, bitmap -> {
      avatar.setImageBitmap(bitmap);
      auto.setVisibility(View.GONE);
    });
  }

  /**
   * Unlike cover, these URLs are not filtered by artUrl, and the null executor makes the load go
   * through loadBitmap rather than loadBitmapOn.
   */
  static void home(View view, NativeApiClient api, String cover, String avatar,
      Consumer<Bitmap> consumer) {
    register(view, api, null, cover, avatar, consumer);
  }

  /**
   * For a positive id, placeholder names such as "***" or "null" are blanked before CreatorCatalog
   * formats the display name; for example (7, " null ") passes (7, "").
   */
  static String authorName(int userId, String name) {
    String safe = name == null ? "" : name.trim();
    if (userId > 0 && ("***".equals(safe) || "null".equals(safe))) safe = "";
    return CreatorCatalog.authorDisplay(userId, safe);
  }

  static void communityImage(View view, NativeApiClient api, ExecutorService exec, String primary,
      String fallback, Consumer<Bitmap> consumer) {
    cover(view, api, exec, primary, fallback, consumer);
  }

  private static void register(View view, NativeApiClient api, ExecutorService exec, String cover,
      String avatar, Consumer<Bitmap> consumer) {
    // Example: cover "" with avatar "/a" gives primary "/a" and fallback "", because the reference
    // check sees that primary is not the cover; cover "/c" with avatar "/a" gives primary "/c" and
    // fallback "/a".
    String primary = cover != null && !cover.isEmpty() && !"null".equals(cover) ? cover : avatar;
    String fallback = primary == cover ? avatar : "";
    if (primary == null) return;
    if (fallback == null || "null".equals(fallback)) fallback = "";
    if (primary.isEmpty()) return;
    if (primary.equals(fallback)) fallback = "";
    Ticket ticket = new Ticket(view, api, exec, primary, fallback, consumer);
    // The listener only fires on future attaches, so an already attached view is started by hand;
    // the Ticket's own guards stop a second start.
    view.addOnAttachStateChangeListener(ticket);
    if (view.isAttachedToWindow()) ticket.onViewAttachedToWindow(view);
  }

  static void homeAvatar(NativeApiClient api, String offline, NativeApiClient.BitmapCallback consumer, View view) {
    home(view, api, offline, "", consumer::onResult);
  }

  static void homeListing(NativeApiClient api, String cover, String avatar, NativeApiClient.BitmapCallback consumer, View view) {
    home(view, api, cover, avatar, consumer::onResult);
  }

  /**
   * Forgets failed results so those URLs can be retried, then refills the start budget and
   * rescans.
   */
  static void replace(ScrollView scroll) {
    if (scroll instanceof LazyScroll) ((LazyScroll) scroll).scope.replace();
  }

  /**
   * Finds the nearest LazyScroll ancestor and refills its budget; with no such ancestor nothing
   * happens.
   */
  static void moreFrom(View anchor) {
    for (ViewParent parent = anchor.getParent(); parent instanceof View; parent = parent.getParent()) {
      if (parent instanceof LazyScroll) {
        ((LazyScroll) parent).scope.renew();
        return;
      }
    }
  }

  /**
   * Accepts only relative paths with no authority, "..", or backslash, under the community or
   * listing prefixes or a per-owner avatar path; for example "/api/creator-studio/roles/0/avatar"
   * is rejected because the id must be non-zero.
   */
  private static String artUrl(String value) {
    if (value == null || !value.startsWith("/") || value.contains("\\")) return "";
    Uri uri = Uri.parse(value);
    String path = uri.getPath();
    if (uri.getAuthority() != null || path == null || path.contains("..") || path.contains("\\")) {
      return "";
    }
    if (path.startsWith("/api/mobile/community/")
        || path.startsWith("/persona-square/listings/")
        || OWNER_ART.matcher(path).matches())
      return value;
    return "";
  }

  /**
   * ScrollView whose single Scope is shared by every Ticket below it. A deliberate scroll refills
   * the start budget, while layout, focus, visibility and passive scroll changes only rescan with
   * whatever budget is left.
   */
  static final class LazyScroll extends ScrollView {
    private final Scope scope = new Scope(this);
    private ViewTreeObserver observer;
    private final ViewTreeObserver.OnGlobalLayoutListener layout = scope::schedule;
    private final int slop;
    /**
     * armed means the next scroll change counts as user-driven; disarm clears it when a key or
     * accessibility scroll produced no movement in time.
     */
    private final Runnable disarm = () -> armed = false;
    private float downX;
    private float downY;
    private boolean armed;
    private boolean down;
    private boolean spent;

    LazyScroll(Context context) {
      super(context);
      slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The global layout listener rescans whenever descendants move, for example when new cards are
     * laid out.
     */
    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      observer = getViewTreeObserver();
      observer.addOnGlobalLayoutListener(layout);
      scope.schedule();
    }

    /**
     * Clears gesture state and pending scans so a reattached view starts fresh and no scan runs
     * against a detached viewport.
     */
    @Override
    protected void onDetachedFromWindow() {
      if (observer != null && observer.isAlive()) observer.removeOnGlobalLayoutListener(layout);
      observer = null;
      armed = false;
      spent = false;
      down = false;
      removeCallbacks(disarm);
      scope.stop();
      super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
      super.onWindowFocusChanged(focus);
      if (focus && scope != null) scope.schedule();
    }

    @Override
    public void onVisibilityAggregated(boolean visible) {
      super.onVisibilityAggregated(visible);
      if (visible && scope != null) scope.schedule();
    }

    /**
     * A touch gesture arms once the finger moves past the touch slop mostly vertically; spent
     * makes sure one drag refills the budget at most once.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        removeCallbacks(disarm);
        downX = event.getX();
        downY = event.getY();
        down = true;
        spent = false;
        armed = false;
      } else if (action == MotionEvent.ACTION_MOVE && down && !spent) {
        float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - downY);
        if (dy > slop && dy > dx) armed = true;
      } else if (action == MotionEvent.ACTION_CANCEL) {
        down = false;
        armed = false;
      }
      // Flags are cleared after the superclass has handled UP, so a fling started by that UP still
      // sees armed.
      boolean handled = super.dispatchTouchEvent(event);
      if (action == MotionEvent.ACTION_UP) {
        down = false;
        armed = false;
      }
      return handled;
    }

    /**
     * Mouse wheel and other generic scrolls refill the budget directly, but only when the scroll
     * position actually changed.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
      if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
        return super.onGenericMotionEvent(event);
      }
      int before = getScrollY();
      boolean handled = super.onGenericMotionEvent(event);
      if (getScrollY() != before) scope.renew();
      return handled;
    }

    /**
     * Only the first key-down of a scrolling key arms, so holding a key down does not keep
     * refilling the budget; if the superclass does not handle the key, the arm is dropped at once.
     */
    @Override
    public boolean executeKeyEvent(KeyEvent event) {
      int key = event.getKeyCode();
      boolean scrolling = event.getAction() == KeyEvent.ACTION_DOWN
          && event.getRepeatCount() == 0
          && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
              || key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_PAGE_DOWN
              || key == KeyEvent.KEYCODE_SPACE);
      if (scrolling) armNonTouch();
      boolean handled = super.executeKeyEvent(event);
      if (scrolling && !handled) armed = false;
      return handled;
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
      boolean scrolling = action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
          || action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
          || action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.getId()
          || action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.getId();
      if (scrolling) armNonTouch();
      boolean handled = super.performAccessibilityAction(action, args);
      if (scrolling && !handled) armed = false;
      return handled;
    }

    /**
     * Arms for 480 ms, long enough for the scroll the key or action triggers to reach
     * onScrollChanged.
     */
    private void armNonTouch() {
      removeCallbacks(disarm);
      armed = true;
      postDelayed(disarm, 480L);
    }

    /**
     * Horizontal-only changes are ignored. An armed vertical change refills the budget once and
     * marks the gesture spent; any other change just rescans.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
      super.onScrollChanged(x, y, oldX, oldY);
      if (scope == null || y == oldY) return;
      if (armed) {
        armed = false;
        spent = true;
        scope.renew();
      } else scope.schedule();
    }
  }

  /**
   * Per-view load request that moves from waiting in a Scope, to listening on an Entry (loading),
   * to done. It stays registered as the view's attach listener until done.
   */
  private static final class Ticket implements View.OnAttachStateChangeListener {
    final View view;
    final NativeApiClient api;
    final ExecutorService exec;
    final String primary;
    final String fallback;
    final Consumer<Bitmap> take;
    /**
     * Captured at creation; if the API's session later differs, current() fails and the result is
     * dropped.
     */
    final String session;
    final View.OnLayoutChangeListener layout = (v, l, t, r, b, ol, ot, oldR, ob) -> {
      if (this.scope != null) this.scope.schedule();
    };
    Scope scope;
    Entry entry;
    /**
     * True once the primary failed and the fallback URL is in use; it survives detach, so a
     * reattach retries the fallback.
     */
    boolean waiting;
    boolean loading;
    boolean done;

    Ticket(View view, NativeApiClient api, ExecutorService exec, String primary, String fallback,
        Consumer<Bitmap> take) {
      this.view = view;
      this.api = api;
      this.exec = exec;
      this.primary = primary;
      this.fallback = fallback;
      this.take = take;
      session = api.personaImportSession();
    }

    String url() {
      return waiting ? fallback : primary;
    }

    /**
     * A delivery is valid only for the same Scope, while not done, attached, and in the original
     * session.
     */
    boolean current(Scope wanted) {
      return scope == wanted && !done && view.isAttachedToWindow()
          && Objects.equals(session, api.personaImportSession());
    }

    @Override
    public void onViewAttachedToWindow(View ignored) {
      // Skips when already finished, mid-load or scoped, which keeps the explicit call in register
      // and the listener callback from double-registering.
      if (done || loading || scope != null) return;
      for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
        if (parent instanceof LazyScroll) {
          scope = ((LazyScroll) parent).scope;
          break;
        }
      }
      // With no LazyScroll above, the view acts as its own viewport and rescans on its own layout
      // changes.
      if (scope == null) {
        scope = new Scope(view);
        view.addOnLayoutChangeListener(layout);
      }
      scope.waiting.add(this);
      scope.schedule();
    }

    @Override
    public void onViewDetachedFromWindow(View ignored) {
      if (scope != null) {
        scope.waiting.remove(this);
        // A private Scope dies with its view, so its pending scan is cancelled.
        if (scope.viewport == view) scope.stop();
      }
      // Leaving the Entry's listeners means a load still in flight will not deliver to this
      // detached view.
      if (entry != null) entry.listeners.remove(this);
      entry = null;
      view.removeOnLayoutChangeListener(layout);
      scope = null;
      loading = false;
    }

    /**
     * A null result with an unused fallback switches to the fallback URL and requeues the ticket.
     * Otherwise the ticket finishes, unhooks itself, and passes any non-null bitmap on.
     */
    void receive(Scope wanted, Bitmap bitmap) {
      if (!current(wanted)) return;
      entry = null;
      loading = false;
      if (bitmap == null && !waiting && !fallback.isEmpty()) {
        waiting = true;
        wanted.waiting.add(this);
        wanted.schedule();
        return;
      }
      done = true;
      view.removeOnAttachStateChangeListener(this);
      view.removeOnLayoutChangeListener(layout);
      scope = null;
      if (bitmap != null) take.accept(bitmap);
    }
  }

  /**
   * Visibility scanner and load limiter for one viewport. Tickets wait in insertion order, and a
   * URL key maps to its Entry so concurrent requests share one load.
   */
  private static final class Scope {
    final View viewport;
    final Rect visible = new Rect();
    final LinkedHashSet<Ticket> waiting = new LinkedHashSet<>();
    /**
     * Access-order mode moves each looked-up entry to the end, so trimming from the front drops
     * the least recently used first.
     */
    final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, .75f, true);
    /**
     * Keys started since the last renew; a second start of the same key in one batch is refused.
     */
    private final LinkedHashSet<String> startedThisBatch = new LinkedHashSet<>();
    private final Runnable scan = this::scanVisible;
    private boolean scheduled;
    private NativeApiClient owner;
    private String session;
    private int inFlight;
    private int remaining = MAX_STARTS;

    Scope(View viewport) {
      this.viewport = viewport;
    }

    void renew() {
      remaining = MAX_STARTS;
      startedThisBatch.clear();
      schedule();
    }

    void replace() {
      entries.values().removeIf(entry -> entry.failed);
      renew();
    }

    void schedule() {
      // The scheduled flag coalesces many triggers into one scan per animation frame.
      if (scheduled || waiting.isEmpty() || !viewport.isAttachedToWindow()) return;
      scheduled = true;
      viewport.postOnAnimation(scan);
    }

    void stop() {
      scheduled = false;
      viewport.removeCallbacks(scan);
    }

    /**
     * The scan is skipped while the viewport is hidden or, for a LazyScroll, unfocused; tickets
     * stay waiting until a later trigger.
     */
    void scanVisible() {
      scheduled = false;
      if (!viewport.isShown() || viewport.getWindowVisibility() != View.VISIBLE
          || (viewport instanceof LazyScroll && !viewport.hasWindowFocus())) {
        return;
      }
      // Iterate a copy: enqueue and receive modify the waiting set.
      for (Ticket ticket : new ArrayList<>(waiting)) {
        if (!ticket.current(this)) {
          waiting.remove(ticket);
          continue;
        }
        // Needs at least min(size, 8) visible pixels each way; a 100x6 view qualifies with its
        // full 6px height once 8px of width is visible.
        View target = ticket.view;
        // Only load cards that actually have a visible on-screen rectangle.
        if (target.isShown() && target.getGlobalVisibleRect(visible)
            && visible.height() >= Math.min(target.getHeight(), 8)
            && visible.width() >= Math.min(target.getWidth(), 8)) {
          enqueue(ticket);
        }
      }
    }

    private void enqueue(Ticket ticket) {
      // A new API client or session invalidates all cached results and restarts the budget.
      if (owner != ticket.api || !Objects.equals(session, ticket.session)) {
        owner = ticket.api;
        session = ticket.session;
        entries.clear();
        startedThisBatch.clear();
        remaining = MAX_STARTS;
      }
      String key = ticket.api.mediaAbsolute(ticket.url());
      Entry existing = entries.get(key);
      // Joining a pending load costs no budget; the ticket is notified when that load completes.
      if (existing != null && existing.pending) {
        waiting.remove(ticket);
        ticket.loading = true;
        existing.listeners.add(ticket);
        ticket.entry = existing;
        return;
      }
      Bitmap cached = existing == null ? null : existing.bitmap.get();
      // A known failure or a live, unrecycled bitmap is served at once; a cleared weak reference
      // falls through to a reload.
      if (existing != null && (existing.failed || cached != null && !cached.isRecycled())) {
        waiting.remove(ticket);
        ticket.receive(this, existing.failed ? null : cached);
        return;
      }
      // Any limit leaves the ticket waiting for a later scan.
      if (remaining == 0 || inFlight >= MAX_IN_FLIGHT || !startedThisBatch.add(key)) return;
      remaining--;
      inFlight++;
      waiting.remove(ticket);
      ticket.loading = true;
      Entry entry = new Entry();
      entries.put(key, entry);
      entry.listeners.add(ticket);
      ticket.entry = entry;
      // Clears the pending flag before notifying, so a listener that falls back and rescans sees a
      // settled entry.
      NativeApiClient.BitmapCallback callback = bitmap -> {
        inFlight--;
        entry.pending = false;
        if (bitmap != null && bitmap.isRecycled()) bitmap = null;
        entry.failed = bitmap == null;
        if (bitmap != null) entry.bitmap = new WeakReference<>(bitmap);
        ArrayList<Ticket> active = new ArrayList<>(entry.listeners);
        for (Ticket listener : active) listener.receive(this, bitmap);
        entry.listeners.clear();
        // Removes the oldest settled entries until at most 120 remain; pending entries are kept so
        // their listeners still get results.
        if (entries.size() > MAX_RECENT) {
          entries.entrySet().removeIf(item -> entries.size() > MAX_RECENT && !item.getValue().pending);
        }
        schedule();
      };
      // The ticket's executor, when given, chooses loadBitmapOn; otherwise the plain loadBitmap
      // path is used.
      if (ticket.exec == null) ticket.api.loadBitmap(ticket.url(), callback);
      else ticket.api.loadBitmapOn(ticket.url(), callback, ticket.exec);
    }
  }

  /**
   * pending starts true, so tickets arriving before the callback join it instead of starting a
   * duplicate load.
   */
  private static final class Entry {
    boolean pending = true;
    boolean failed;
    WeakReference<Bitmap> bitmap = new WeakReference<>(null);
    final LinkedHashSet<Ticket> listeners = new LinkedHashSet<>();
  }
}
