/*
 * Keeps one chat screen's message timeline in step with the server and tracks the user's pending
 * sends until their replies arrive. A lazily created instance per Screen holds the sync state. The
 * tick path polls the conversation, and the request path issues history, initial, media and burst
 * fetches. Both feed ingest, which merges rows, filters deletions and re-renders when the rows
 * changed. The static hooks attach pending messages to their optimistic bubbles, keep those rows
 * across re-renders and decide from delivery receipts or settled reply rows when a turn is
 * finished. Every entry point first checks sameAccount, which tears everything down once the
 * session account changes.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import cn.ka587.xingling.NativeApiClient.JsonCallback;
import cn.ka587.xingling.NativeChatView.Screen;
import cn.ka587.xingling.NativeChatView.Screen.PendingMessage;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeChatLive {
  /**
   * Minimum gap in milliseconds between two successful polls; also the wait used while the screen
   * is hidden.
   */
  private static final long PERIOD = 2800;

  /**
   * Milliseconds after arming before the reply deadline gives up on the active message.
   */
  private static final long REPLY_WAIT = 90_000;
  private static final int MAX_ROWS = 800;

  private final Screen s;
  private final String account;
  /**
   * Per-row revision state that StableChatRows keeps across merges; it lives as long as this
   * instance, so every merge sees earlier fetches.
   */
  private final Map<String, Long> revision = new HashMap<>();
  /**
   * Pending sends keyed by request id; insertion order lets track evict the oldest entry once
   * there are more than 128.
   */
  private final Map<String, PendingMessage> sends = new LinkedHashMap<>();
  /**
   * Incremented for every request so each response carries an ordering serial into ingest.
   */
  private long serial;
  /**
   * Highest serial ingested so far; an initial load reports failure only if no newer response has
   * already landed.
   */
  private long newest;
  /**
   * Uptime of the last ingest, which tick uses to throttle polling; zero means nothing has been
   * ingested yet.
   */
  private long lastRead;
  private boolean firstSync;
  private boolean inFlight;
  /**
   * True only while render applies rows, so skipTailFollow keeps the scroll position from chasing
   * the tail during the apply.
   */
  private boolean anchoring;
  /**
   * Rows changed but are not yet applied to the views, because the screen was hidden, a selection
   * was active or render failed.
   */
  private boolean dirty;
  /**
   * Sticky: after one account mismatch this instance never syncs again.
   */
  private boolean invalid;
  /**
   * Consecutive failed polls, capped at 3 to bound the backoff shift.
   */
  private int failures;
  /**
   * The active message whose media reply is being followed; inlineMedia, hiddenReplies, replyTail
   * and replySince all belong to it.
   */
  private PendingMessage media;
  private boolean inlineMedia;
  private String replyTail = "";
  private long replySince;
  /**
   * Identities of reply rows kept out of the timeline while a message is pending, because they
   * arrived inline with the media response.
   */
  private Set<String> hiddenReplies = Collections.emptySet();
  /**
   * Poll generation at which burstTurn was built; burstHistory hands burstTurn out only while the
   * generation still matches.
   */
  private long burstGeneration = -1;
  private JSONArray burstTurn;
  private Runnable replyDeadline;
  /**
   * Sentinel strings prefixed with the U+001F control character, returned in place of real row
   * data by turnMarker and burstTail.
   */
  private static final String TURN = "\037live-turn", COMPLETE = "\037complete";

  /**
   * Main-thread handler for the reply deadline, so the timer does not depend on the root view
   * staying attached.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private NativeChatLive(Screen screen) {
    s = screen;
    account = account(screen.api);
  }

  /**
   * Finds the "xingling_session=" entry in the semicolon-separated session string and maps its
   * value through liveSubject. For example, "a=1; xingling_session=abc" yields liveSubject("abc").
   * A missing session, a missing entry or an empty value all give "", so two signed-out states
   * compare equal.
   */
  private static String account(NativeApiClient client) {
    String session = client.personaImportSession();
    if (session == null) return "";
    for (String part : session.split(";")) {
      String value = part.trim();
      if (!value.startsWith("xingling_session=")) continue;
      value = value.substring("xingling_session=".length());
      return value.isEmpty() ? "" : NativeChatHistoryCache.liveSubject(value);
    }
    return "";
  }

  /**
   * Created on first use and stored on the screen, so every static hook for one screen shares the
   * same state.
   */
  private static NativeChatLive state(Screen s) {
    if (s.liveHistory == null) s.liveHistory = new NativeChatLive(s);
    return s.liveHistory;
  }

  /**
   * Gate in front of every sync path. On the first mismatch it cancels the deadline and bumps
   * pollGeneration, so callbacks captured with the old generation fail ownsReply. It also detaches
   * the burst and clears the loaded rows, queued sends and rendered rows. After that, invalid
   * short-circuits every later call.
   */
  static boolean sameAccount(Object owner) {
    if (!(owner instanceof Screen)) return false;
    Screen s = (Screen) owner;
    if (s.destroyed) return false;
    NativeChatLive live = state(s);
    if (live.invalid) return false;
    if (Objects.equals(live.account, account(s.api))) return true;
    live.invalid = true;
    live.cancelReplyDeadline();
    s.pollGeneration++;
    NativeChatTextBurst.detach(s);
    s.latestMessages = new JSONArray();
    s.outgoingMessages.clear();
    s.activeMessage = null;
    s.messagesLoaded = false;
    s.liveClearTransfers();
    live.sends.clear();
    s.liveMessages().removeAllViews();
    return false;
  }

  /**
   * Counts as visible only when the root is attached, shown and its window is visible.
   */
  private static boolean visible(Screen s) {
    return s.root.isAttachedToWindow() && s.root.isShown() && s.root.getWindowVisibility() == View.VISIBLE;
  }

  /**
   * One polling step, rescheduled through the posted next runnable. It stops without rescheduling
   * when the account changed, the root is detached or a fetch is in flight, because that fetch's
   * callback reschedules. A hidden screen waits PERIOD without fetching. The first poll fetches
   * 100 rounds, since elapsed is then the full uptime. Later quick polls with no failures fetch
   * 16.
   */
  static void tick(Object owner, Runnable next) {
    if (!sameAccount(owner)) return;
    Screen s = (Screen) owner;
    NativeChatLive live = state(s);
    if (!s.root.isAttachedToWindow() || live.inFlight) return;
    if (!visible(s)) {
      live.schedule(next, PERIOD);
      return;
    }
    NativeChatHistoryCache.liveMarkRead(s, s.api, s.personaId);
    if (live.dirty && !NativeChatSelection.isSelecting(s)) live.render();
    long now = SystemClock.uptimeMillis();
    long elapsed = now - live.lastRead;
    // Throttle, for example: 1000 ms since the last ingest gives a delay of 1800 ms, and 2600 ms
    // gives the 350 ms floor.
    if (live.lastRead != 0 && elapsed < PERIOD) {
      live.schedule(next, Math.max(350, PERIOD - elapsed));
      return;
    }
    live.inFlight = true;
    int rounds = live.firstSync && live.failures == 0 && elapsed < 30_000 ? 16 : 100;
    String path = "/api/conversations/" + Uri.encode(s.personaId)
        + "/messages?rounds=" + rounds;
    // Serial taken before the request, so a slow response still merges with the age it was
    // requested at.
    long requestSerial = ++live.serial;
    s.api.get(path, response -> {
      live.inFlight = false;
      if (!sameAccount(s)) return;
      try {
        JSONArray rows = rows(response);
        if (rows != null) {
          live.failures = 0;
          live.ingest(rows, requestSerial, false);
        } else {
          live.failures = Math.min(3, live.failures + 1);
        }
      } finally {
        // Runs even when ingest throws. Backoff is 1500 shifted by the failure count: 3000, 6000,
        // then 12000, which is capped to 8500 ms.
        live.schedule(next, Math.min(8_500,
            live.failures == 0 ? PERIOD : 1_500L << live.failures));
      }
    });
  }

  /**
   * Removing callbacks first keeps at most one posted copy of next, however many paths reschedule
   * it.
   */
  private void schedule(Runnable next, long delay) {
    if (s.destroyed || !s.root.isAttachedToWindow()) return;
    s.root.removeCallbacks(next);
    s.root.postDelayed(next, delay);
  }

  /**
   * Null for a missing, unsuccessful or data-less response, or when no "messages" array is
   * present; callers treat null as a failed fetch.
   */
  private static JSONArray rows(NativeApiClient.Response response) {
    return response != null && response.isSuccessful() && response.data != null
        ? response.data.optJSONArray("messages") : null;
  }


  static void getHistory(Screen s, NativeApiClient api, String path, JsonCallback completion) {
    request(s, api, path, completion, 0, null);
  }
  static void getInitial(Screen s, NativeApiClient api, String path, JsonCallback completion) {
    request(s, api, path, completion, 1, null);
  }
  static void getMedia(Screen s, NativeApiClient api, String path, JsonCallback completion) {
    PendingMessage target = s.activeMessage;
    request(s, api, withReceipts(path, target == null ? Collections.emptySet()
        : Collections.singleton(target.requestId)), completion, 2, target);
  }
  static void getBurst(Screen s, NativeApiClient api, String path,
      JsonCallback completion, Set<String> ids) {
    String target = withReceipts(path, ids);
    // Reference comparison: withReceipts returns the same instance when it appends nothing, and
    // the fetch then runs as a plain history request (kind 0).
    request(s, api, target, completion, target == path ? 0 : 3, null);
  }

  /**
   * Receipts are requested only for 1 to 16 ids. For example, ids a and b append
   * "&native_delivery=a,b".
   */
  private static String withReceipts(String path, Set<String> ids) {
    if (ids.isEmpty() || ids.size() > 16) return path;
    return path + "&native_delivery=" + String.join(",", ids);
  }

  /**
   * Kind 0 is history, 1 initial, 2 media and 3 burst. Every response with rows is ingested under
   * its own serial. An initial load passes the response to its completion only on failure, and
   * only if nothing newer was ingested, nothing is loaded and nothing is pending. Burst requests
   * with receipts, and media requests with a target, go through the reply lane.
   */
  private static void request(Screen s, NativeApiClient api, String path,
      JsonCallback completion, int kind, PendingMessage target) {
    if (!sameAccount(s)) return;
    NativeChatLive live = state(s);
    long id = ++live.serial;
    JsonCallback wrapped = response -> {
      if (!sameAccount(s)) return;
      JSONArray rows = rows(response);
      if (rows != null) {
        // Inline detection is requested only when the media target is still the active message at
        // response time.
        live.ingest(rows, id, kind == 2 && target != null && s.activeMessage == target);
      }
      if (kind == 1) {
        if (rows == null && response != null && !response.isSuccessful()
            && id >= live.newest && !s.messagesLoaded && !hasPending(s)) {
          completion.onResult(response);
        }
      } else {
        completion.onResult(response);
      }
    };
    if (kind == 3 || (kind == 2 && target != null)) {
      NativeNetworkLanes.getReply(api, path, wrapped);
    } else {
      api.get(path, wrapped);
    }
  }

  /**
   * Merges a fetched page into the current rows and removes locally deleted ones. When the tracked
   * media turn already has replies and none of them was in the previous canonical rows, they all
   * came inline with this response. They are then marked hidden, so the timeline does not show
   * them while the message is still pending.
   */
  private void ingest(JSONArray source, long requestSerial, boolean detectInline) {
    long now = SystemClock.uptimeMillis();
    lastRead = now;
    if (requestSerial >= newest) newest = requestSerial;
    JSONArray previous = s.latestMessages;
    JSONArray canonical = merge(previous, source, requestSerial);
    JSONArray rows = NativeChatHistoryCache.filterDeleted(s, canonical);
    if (media != null && media == s.activeMessage) {
      Turn turn = turn(rows, Collections.singletonList(media));
      // The hiddenReplies check limits detection to the first response that brings replies; later
      // responses only add new reply identities.
      if (detectInline && turn.user != null && !turn.replies.isEmpty() && hiddenReplies.isEmpty()) {
        Set<String> beforeReply = canonicalIds(previous);
        inlineMedia = !turn.replies.stream().anyMatch(row -> beforeReply.contains(identity(row)));
      }
      if (inlineMedia && !turn.replies.isEmpty()) {
        Set<String> next = new HashSet<>(hiddenReplies);
        for (JSONObject row : turn.replies) next.add(identity(row));
        hiddenReplies = next;
      }
    }
    boolean initial = !firstSync;
    firstSync = true;
    // Rows are compared by their JSON text, so a refetch with identical content does not mark the
    // view dirty.
    boolean changed = !s.messagesLoaded || !previous.toString().equals(rows.toString());
    if (changed) {
      s.messagesLoaded = true;
      s.latestMessages = rows;
      dirty = true;
    }
    // Rendering is deferred while the screen is hidden or a selection is active; tick renders
    // later because dirty stays set.
    if (dirty && visible(s) && !NativeChatSelection.isSelecting(s)) render();
    // Only the first ingest resolves message modalities, and only with nothing pending and the
    // screen visible.
    if (initial && !hasPending(s) && visible(s)) {
      try {
        s.liveResolve();
      } catch (RuntimeException exception) {
        Log.w("XinglingChat", "Cannot resolve initial message modalities", exception);
      }
    }
  }

  /**
   * Applies latestMessages to the views. dirty is cleared only after a successful apply; on
   * failure the cached render is invalidated and dirty stays set, so the next tick retries.
   */
  private void render() {
    try {
      anchoring = true;
      NativeChatHistoryCache.liveApply(s, s.latestMessages);
      dirty = false;
    } catch (Exception exception) {
      NativeChatHistoryCache.invalidateRender(s);
      Log.w("XinglingChat", "Cannot apply foreground history", exception);
    } finally {
      anchoring = false;
    }
  }

  /**
   * Identities of server rows only; local pending rows are left out.
   */
  private static Set<String> canonicalIds(JSONArray source) {
    Set<String> ids = new HashSet<>();
    for (int index = 0; index < source.length(); index++) {
      JSONObject row = source.optJSONObject(index);
      if (canonical(row)) ids.add(identity(row));
    }
    return ids;
  }

  private static boolean canonical(JSONObject row) {
    return row != null && !row.optBoolean("_native_pending");
  }

  private static long millis(JSONObject row) {
    long value = row.optLong("timestamp_ms", 0);
    if (value > 0) return value;
    try {
      return OffsetDateTime.parse(row.optString("timestamp")).toInstant().toEpochMilli();
    } catch (RuntimeException ignored) {
      return 0;
    }
  }

  /**
   * Prefers the server id, then the fingerprint; for example {"id":"7"} gives "id:7". Rows with
   * neither are keyed by a JSON array of role, timestamp (or timestamp_ms), source and content (or
   * text), so two rows that agree on all four collide.
   */
  private static String identity(JSONObject row) {
    String id = row.optString("id");
    if (!id.isEmpty()) return "id:" + id;
    String fp = row.optString("fingerprint");
    if (!fp.isEmpty()) return "fp:" + fp;
    return new JSONArray()
        .put(row.optString("role"))
        .put(row.optString("timestamp", row.optString("timestamp_ms")))
        .put(row.optString("source"))
        .put(row.optString("content", row.optString("text")))
        .toString();
  }

  private static boolean hasPending(Screen s) {
    return s.activeMessage != null || !s.outgoingMessages.isEmpty();
  }

  static boolean busy(Screen s) {
    return hasPending(s);
  }

  /**
   * Registers the active message and every queued message; track ignores items already registered.
   */
  static void trackQueue(Object owner) {
    if (!(owner instanceof Screen) || !sameAccount(owner)) return;
    Screen s = (Screen) owner;
    if (s.activeMessage != null) track(s, s.activeMessage);
    for (PendingMessage item : s.outgoingMessages) track(s, item);
  }

  /**
   * Registers the item and stamps the wall-clock dispatch time once; later redispatches keep the
   * first time.
   */
  static void dispatched(Screen s, PendingMessage item) {
    if (item == null) return;
    track(s, item);
    if (item.liveDispatched == 0) {
      item.liveDispatched = System.currentTimeMillis();
    }
  }

  /**
   * Links a successful send response to its pending item. The returned message must be a user row
   * whose request id and event id, when present, equal the item's request id. Its server id, or
   * else its fingerprint, becomes liveAck. If the optimistic row was already deleted locally, the
   * ack ids go onto a remembered deletion marker; otherwise they are stamped onto the pending row.
   */
  static void acknowledged(Screen s, PendingMessage item, NativeApiClient.Response response) {
    if (item == null || response == null || !response.isSuccessful()
        || response.data == null || !sameAccount(s)) return;
    JSONObject row = response.data.optJSONObject("message");
    if (row == null || !"user".equals(row.optString("role"))) return;
    String messageId = requestId(row);
    String eventId = nonempty(response.data, "event_id");
    // && binds tighter than ||, so each non-empty id must match on its own.
    if (!messageId.isEmpty() && !item.requestId.equals(messageId)
        || !eventId.isEmpty() && !item.requestId.equals(eventId)) return;
    String id = nonempty(row, "id");
    String fingerprint = nonempty(row, "fingerprint");
    if (id.isEmpty() && fingerprint.isEmpty()) return;
    item.liveAck = !id.isEmpty() ? "id:" + id : "fp:" + fingerprint;
    try {
      JSONObject marker = new JSONObject().put("role", "user")
          .put("_native_pending", true)
          .put("_native_request_id", item.requestId);
      JSONArray markerRows = NativeChatHistoryCache.filterDeleted(s,
          new JSONArray().put(marker));
      // The filter dropped the marker, meaning a remembered deletion covers this request.
      if (markerRows.length() == 0) {
        setAck(marker, id, fingerprint);
        NativeChatHistoryCache.rememberDeleted(s, Collections.singletonList(marker));
        return;
      }
      for (int index = 0; index < s.latestMessages.length(); index++) {
        JSONObject pending = s.latestMessages.optJSONObject(index);
        if (!localOnly(pending)
            || !item.requestId.equals(deletionIdentity(pending, "_native_request_id"))) continue;
        setAck(pending, id, fingerprint);
        NativeChatHistoryCache.checkpoint(s);
        return;
      }
    } catch (JSONException ignored) {
    }
  }

  private static void setAck(JSONObject row, String id, String fingerprint)
      throws JSONException {
    if (!id.isEmpty()) row.put("_native_ack_id", id);
    if (!fingerprint.isEmpty()) row.put("_native_ack_fingerprint", fingerprint);
  }

  static boolean localOnly(JSONObject row) {
    return row != null && row.optBoolean("_native_pending");
  }

  /**
   * Trims the value and treats the literal text "null" as empty.
   */
  private static String nonempty(JSONObject row, String name) {
    String value = row.optString(name, "").trim();
    return "null".equals(value) ? "" : value;
  }

  /**
   * For the request-id key, only user rows qualify, using their own local id or else the server
   * request-id fields. For "id" and "fingerprint", a local pending row without the field falls
   * back to its "_native_ack_" copy, so a deleted optimistic row can match its later server row.
   */
  static String deletionIdentity(JSONObject row, String name) {
    if ("_native_request_id".equals(name)) {
      if (!"user".equals(row.optString("role"))) return "";
      String ownId = nonempty(row, name);
      return ownId.isEmpty() ? requestId(row) : ownId;
    }
    String id = nonempty(row, name);
    return id.isEmpty() && localOnly(row) ? nonempty(row, "_native_ack_" + name) : id;
  }

  /**
   * Removes local-only rows from the caller's list in place and reports whether any server rows
   * remain.
   */
  static boolean keepCloudDeletes(List<JSONObject> ids) {
    ids.removeIf(NativeChatLive::localOnly);
    return !ids.isEmpty();
  }

  /**
   * Returns 1 for a match, 0 for no match and -1 when both rows are server rows without request
   * ids, leaving the decision to the caller. Request ids decide first when both exist; after that,
   * only user rows are matched, by id and then by fingerprint, through ack copies.
   */
  static int deletionMatch(JSONObject first, JSONObject second) {
    String clientA = deletionIdentity(first, "_native_request_id");
    String clientB = deletionIdentity(second, "_native_request_id");
    if (!clientA.isEmpty() && !clientB.isEmpty()) return clientA.equals(clientB) ? 1 : 0;
    if (!localOnly(first) && !localOnly(second)) return -1;
    if (!"user".equals(first.optString("role"))
        || !"user".equals(second.optString("role"))) return 0;
    for (String name : new String[]{"id", "fingerprint"}) {
      String value = deletionIdentity(first, name);
      if (!value.isEmpty() && value.equals(deletionIdentity(second, name))) return 1;
    }
    return 0;
  }

  /**
   * Runs once per item, guarded by liveCreated. It finds the container row holding the waiting
   * bubble and takes the row before it as the optimistic user bubble and the one before that as
   * its predecessor. For example, a waiting row at index 5 gives optimistic 4 and previous 3; at
   * index 1 only the optimistic bubble is found.
   */
  static void track(Screen s, PendingMessage item) {
    NativeChatLive live = state(s);
    if (item.liveCreated != 0) return;
    live.sends.put(item.requestId, item);
    if (live.sends.size() > 128) live.sends.remove(live.sends.keySet().iterator().next());
    item.liveCreated = System.currentTimeMillis();
    LinearLayout view = s.liveMessages();
    View waitingRow = rowOf(view, item.waiting);
    int rowIndex = view.indexOfChild(waitingRow);
    if (rowIndex > 0) {
      item.liveOptimistic = view.getChildAt(rowIndex - 1);
      NativePrivateReplyProgress.associateOptimistic(item.liveOptimistic, item.requestId);
      if (rowIndex > 1) item.livePrevious = view.getChildAt(rowIndex - 2);
    }
  }

  /**
   * True while render is applying, or when the user has scrolled more than 80 dp above the bottom.
   * For example, at density 2 the threshold is 160 px; content 3000, viewport 1000 and scrollY
   * 1800 leave 200 px, so following is skipped.
   */
  static boolean skipTailFollow(Object owner) {
    if (!(owner instanceof Screen)) return false;
    Screen s = (Screen) owner;
    if (state(s).anchoring) return true;
    ScrollView scroll = s.liveScroll();
    if (scroll == null || !scroll.isLaidOut()) return false;
    View content = scroll.getChildAt(0);
    float threshold = scroll.getResources().getDisplayMetrics().density * 80.0F;
    return content != null && content.getHeight() - scroll.getHeight() - scroll.getScrollY() > threshold;
  }

  /**
   * Collects rows that belong to in-progress sends, so a history re-render keeps them. The active
   * message's waiting row is kept only when no text burst runs. Burst-owned sends are kept without
   * waiting rows, plus the burst status row.
   */
  static void carry(Object owner, LinearLayout live, List<View> selected) {
    if (!(owner instanceof Screen)) return;
    Screen s = (Screen) owner;
    PendingMessage direct = s.activeMessage;
    if (direct != null) carryPending(live, selected, direct, s.textBurst == null);
    for (PendingMessage queued : s.outgoingMessages) carryPending(live, selected, queued, true);
    if (s.textBurst != null) {
      for (PendingMessage item : state(s).sends.values()) {
        if (item != direct && s.textBurst.liveOwns(item)) carryPending(live, selected, item, false);
      }
      add(selected, rowOf(live, s.textBurst.liveStatus()));
    }
  }

  private static void carryPending(LinearLayout live, List<View> selected,
      PendingMessage item, boolean includeWaiting) {
    if (item.liveOptimistic != null && item.liveOptimistic.getParent() == live
        && !selected.contains(item.liveOptimistic)) {
      // Placing the bubble right after its predecessor keeps its position when the predecessor is
      // also carried.
      int previousIndex = selected.indexOf(item.livePrevious);
      if (previousIndex >= 0) selected.add(previousIndex + 1, item.liveOptimistic);
      else selected.add(item.liveOptimistic);
    }
    if (includeWaiting) add(selected, rowOf(live, item.waiting));
    for (Screen.ProgressiveSegment segment : item.replySegments) {
      if (!includeWaiting && segment.bubble == item.waiting) continue;
      add(selected, rowOf(live, segment.bubble));
    }
    add(selected, rowOf(live, item.liveReplyImage));
  }

  /**
   * For a plain assistant reply that names its request ids, keeps the optimistic bubble of any
   * still-pending linked send just before it. A bubble whose predecessor row is already selected
   * is skipped.
   */
  static void carryBeforeReply(Object owner, LinearLayout live, List<View> selected,
      JSONObject reply, boolean hasBlocks) {
    if (hasBlocks || !(owner instanceof Screen)) return;
    Screen s = (Screen) owner;
    if (!"assistant".equals(reply.optString("role"))
        || reply.optJSONArray("native_reply_to") == null) return;
    NativeChatLive history = s.liveHistory;
    if (history == null) return;
    for (PendingMessage item : history.sends.values()) {
      if (item.liveOptimistic == null || item.liveOptimistic.getParent() != live
          || item != s.activeMessage && !s.outgoingMessages.contains(item)
          && !(s.textBurst != null && s.textBurst.liveOwns(item))) continue;
      if (links(reply, item.requestId) && !selected.contains(item.liveOptimistic)
          && !selected.contains(item.livePrevious)) {
        selected.add(item.liveOptimistic);
      }
    }
  }

  private static void add(List<View> selected, View row) {
    if (row != null && !selected.contains(row)) selected.add(row);
  }

  /**
   * Climbs the parents until it reaches a direct child of live; returns null for a null view or
   * one outside live.
   */
  private static View rowOf(LinearLayout live, View descendant) {
    View child = descendant;
    while (child != null && child.getParent() instanceof View) {
      if (child.getParent() == live) return child;
      child = (View) child.getParent();
    }
    return null;
  }

  /**
   * Records whatever row is last in the live container at call time as the active message's reply
   * image.
   */
  static void rememberReplyImage(Screen s) {
    if (s.activeMessage == null) return;
    LinearLayout live = s.liveMessages();
    s.activeMessage.liveReplyImage = live.getChildAt(live.getChildCount() - 1);
  }

  /**
   * With nothing pending, rows pass through unchanged, hidden replies included. Otherwise it drops
   * hidden inline replies and any server row that a still-attached optimistic bubble already
   * shows, so a sent message does not appear twice.
   */
  static JSONArray timelineRows(Screen s, JSONArray rows) {
    if (!hasPending(s)) return rows;
    NativeChatLive live = state(s);
    JSONArray visible = new JSONArray();
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      if (row == null || live.hiddenReplies.contains(identity(row))) continue;
      if (keepOptimistic(s.activeMessage, row)) continue;
      boolean replaced = false;
      for (PendingMessage item : s.outgoingMessages) {
        if (keepOptimistic(item, row)) {
          replaced = true;
          break;
        }
      }
      if (!replaced && s.textBurst != null) {
        for (PendingMessage item : live.sends.values()) {
          if (s.textBurst.liveOwns(item) && keepOptimistic(item, row)) {
            replaced = true;
            break;
          }
        }
      }
      if (!replaced) visible.put(row);
    }
    return visible;
  }

  private static boolean keepOptimistic(PendingMessage item, JSONObject row) {
    return item != null && item.liveOptimistic != null
        && item.liveOptimistic.getParent() != null
        && (item.requestId.equals(row.optString("_native_request_id")) || matches(item, row));
  }

  /**
   * The captured generation must still be current, so teardown, or a finish that bumps
   * pollGeneration, disowns older callbacks.
   */
  static boolean ownsReply(Screen s, long generation) {
    return sameAccount(s) && s.activeMessage != null && s.pollGeneration == generation;
  }

  /**
   * Resets the media state only when a new message becomes active, then arms the deadline.
   */
  static void beginMedia(Screen s) {
    if (!ownsReply(s, s.pollGeneration)) return;
    NativeChatLive live = state(s);
    if (live.media == s.activeMessage) return;
    live.media = s.activeMessage;
    live.inlineMedia = false;
    live.hiddenReplies = Collections.emptySet();
    live.replyTail = "";
    live.replySince = 0;
    armReplyDeadline(s);
  }

  /**
   * Replaces any earlier timer. When it fires, it acts only if the same message is still active in
   * the captured generation: it checkpoints history, detaches the burst, finishes the turn and, if
   * the screen is visible, shows a notice.
   */
  static void armReplyDeadline(Screen s) {
    if (!ownsReply(s, s.pollGeneration)) return;
    NativeChatLive live = state(s);
    live.cancelReplyDeadline();
    PendingMessage expected = s.activeMessage;
    long generation = s.pollGeneration;
    live.replyDeadline = () -> {
      live.replyDeadline = null;
      if (!ownsReply(s, generation) || s.activeMessage != expected) return;
      NativeChatHistoryCache.checkpoint(s);
      NativeChatTextBurst.detach(s);
      s.burstFinish(generation);
      if (visible(s)) {
        Toast.makeText(s.root.getContext(),
            "暂未看到回复，聊天仍会刷新；系统不会自动重发", Toast.LENGTH_LONG).show();
      }
    };
    MAIN.postDelayed(live.replyDeadline, REPLY_WAIT);
  }

  private void cancelReplyDeadline() {
    if (replyDeadline == null) return;
    MAIN.removeCallbacks(replyDeadline);
    replyDeadline = null;
  }

  static void close(Screen s) {
    if (s.liveHistory != null) s.liveHistory.cancelReplyDeadline();
  }

  /**
   * Drops the finished item's tracking and media state, then marks the rows dirty when loaded and
   * posts a render. The rerender shows the server rows that timelineRows hid while the message was
   * pending.
   */
  static void afterFinish(Screen s, PendingMessage item) {
    if (!sameAccount(s)) return;
    NativeChatLive live = state(s);
    live.cancelReplyDeadline();
    if (item != null) live.sends.remove(item.requestId);
    if (live.media == item) {
      live.media = null;
      live.hiddenReplies = Collections.emptySet();
    }
    live.burstTurn = null;
    NativeChatHistoryCache.invalidateRender(s);
    live.dirty = s.messagesLoaded;
    s.root.post(() -> {
      if (sameAccount(s) && live.dirty && visible(s) && !NativeChatSelection.isSelecting(s)) {
        live.render();
      }
    });
  }

  /**
   * The first non-empty value among native_request_id, client_request_id and request_id.
   */
  static String requestId(JSONObject row) {
    String value = nonempty(row, "native_request_id");
    if (value.isEmpty()) value = nonempty(row, "client_request_id");
    return value.isEmpty() ? nonempty(row, "request_id") : value;
  }

  private static boolean appSource(JSONObject row) {
    String source = row.optString("source");
    return "app".equals(source) || "android".equals(source);
  }

  /**
   * A server user row matches when its request id equals the item's; a row carrying a different
   * request id never matches. Without a request id, the acknowledged identity decides. Failing
   * that, an app-sourced row matches only if the voice reply marker is found at index 0, and only
   * when the marker actually changes the text.
   */
  private static boolean matches(PendingMessage expected, JSONObject row) {
    if (!canonical(row) || !"user".equals(row.optString("role"))) return false;
    String id = StableChatRows.request(row);
    if (!id.isEmpty()) return expected.requestId.equals(id);
    if (expected.liveAck != null && expected.liveAck.equals(identity(row))) return true;
    if (!appSource(row)) return false;
    String marked = NativeVoiceMessages.replyMarker(expected, expected.text);
    return !marked.equals(expected.text)
        && NativeVoiceMessages.findReplyMarker(new JSONArray().put(row), marked) == 0;
  }

  /**
   * Proactive rows never count as replies, even when they list the request id.
   */
  private static boolean links(JSONObject row, String requestId) {
    if ("proactive".equals(row.optString("source"))) return false;
    JSONArray references = row.optJSONArray("native_reply_to");
    if (references == null) return false;
    for (int index = 0; index < references.length(); index++) {
      if (requestId.equals(references.optString(index))) return true;
    }
    return false;
  }

  /**
   * Rebuilds the exchange for the given sends: user is the last matched user row, and replies are
   * assistant rows that name one of the request ids. Unlinked app replies after the last matched
   * user row are used only if no reply was linked, no user row matched twice and every send found
   * its user row.
   */
  private static Turn turn(JSONArray rows, List<PendingMessage> sent) {
    Turn turn = new Turn();
    if (sent.isEmpty()) return turn;
    Set<String> requests = new LinkedHashSet<>();
    for (PendingMessage item : sent) requests.add(item.requestId);
    Set<String> users = new HashSet<>();
    List<JSONObject> fallbackReplies = new ArrayList<>();
    boolean duplicateUser = false;
    boolean sawUserForFallback = false;
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      if (!canonical(row)) continue;
      if ("user".equals(row.optString("role"))) {
        boolean match = false;
        for (PendingMessage item : sent) {
          if (!matches(item, row)) continue;
          // Duplicate when one row matches two sends, or when a send matches a second row.
          if (match || !users.add(item.requestId)) duplicateUser = true;
          match = true;
        }
        // Only replies following the most recent user row count as fallback replies.
        sawUserForFallback = match;
        if (match) {
          turn.user = row;
          fallbackReplies.clear();
        }
      } else if ("assistant".equals(row.optString("role"))) {
        boolean linked = false;
        if (row.optJSONArray("native_reply_to") != null) {
          for (String requestId : requests) {
            if (links(row, requestId)) {
              linked = true;
              break;
            }
          }
        } else if (sawUserForFallback && appSource(row)
            && !row.optBoolean("hidden_user_turn_boundary")
            && users.size() == requests.size()) {
          fallbackReplies.add(row);
        }
        if (linked) {
          turn.linked = true;
          turn.replies.add(row);
        }
      }
    }
    if (!turn.linked && !duplicateUser && users.size() == requests.size() && sawUserForFallback) {
      turn.replies.addAll(fallbackReplies);
    }
    return turn;
  }

  /**
   * Null unless inline media is in effect for the active target and the local turn has both a user
   * row and replies; exactMediaHistory then decides the rows against that user-plus-replies
   * history.
   */
  static JSONArray mediaRows(Screen s, NativeApiClient.Response response) {
    NativeChatLive live = state(s);
    PendingMessage target = s.activeMessage;
    if (target == null || target != live.media || rows(response) == null || !live.inlineMedia) {
      return null;
    }
    Turn local = turn(s.latestMessages, Collections.singletonList(target));
    if (local.user == null || local.replies.isEmpty()) return null;
    JSONArray expected = local.history();
    return NativePrivateReplyProgress.exactMediaHistory(response.data, expected, target.requestId);
  }

  static String turnMarker() {
    return TURN;
  }

  /**
   * Returns 0 for the turn marker with rows, -1 for the marker without rows and -2 for any other
   * id.
   */
  static int turnIndex(JSONArray rows, String id) {
    return TURN.equals(id) ? rows == null ? -1 : 0 : -2;
  }

  /**
   * Returns 0 while waiting, 3 on a failed receipt, 1 for a completed inline turn with its user
   * row and 2 for other completions. Without a receipt, an unlinked fallback turn counts as
   * complete once its history stays unchanged for 2300 ms. For example, first seen at 10000, a
   * poll at 12300 with the same tail completes.
   */
  static int mediaOutcome(Screen s, NativeApiClient.Response response) {
    NativeChatLive live = state(s);
    PendingMessage target = s.activeMessage;
    if (target == null || target != live.media) return 0;
    JSONObject receipt = response == null ? null
        : NativePrivateReplyProgress.deliveryReceipt(response.data, target.requestId);
    if (receipt != null && "failed".equals(receipt.optString("state"))) return 3;
    Turn turn = turn(s.latestMessages, Collections.singletonList(target));
    String request = target.requestId;
    boolean complete = finished(receipt, turn, request);
    if (complete) NativeOutfitChat.confirmed(s, request);
    if (!complete && receipt == null && !turn.linked
        && turn.user != null && !turn.replies.isEmpty()) {
      String tail = turn.history().toString();
      long now = SystemClock.uptimeMillis();
      if (!tail.equals(live.replyTail)) {
        live.replyTail = tail;
        live.replySince = now;
      }
      complete = now - live.replySince >= 2_300;
    } else if (!complete) {
      live.replyTail = "";
      live.replySince = 0;
    }
    if (!complete) return 0;
    live.cancelReplyDeadline();
    return !live.inlineMedia || turn.user == null ? 2 : 1;
  }

  /**
   * Complete only when the receipt says complete and its last_reply_at equals the timestamp of a
   * reply linked to the request.
   */
  private static boolean finished(JSONObject receipt, Turn turn, String requestId) {
    if (receipt == null || !"complete".equals(receipt.optString("state"))) return false;
    String completed = receipt.optString("last_reply_at");
    if (completed.isEmpty()) return false;
    for (JSONObject row : turn.replies) {
      if (links(row, requestId)
          && sameReplyInstant(completed, row.optString("timestamp"))) return true;
    }
    return false;
  }

  /**
   * Exact text first, then the same instant written with different offsets; unparsable text counts
   * as no match.
   */
  private static boolean sameReplyInstant(String receipt, String sent) {
    if (receipt.isEmpty() || sent.isEmpty()
        || "null".equals(receipt) || "null".equals(sent)) return false;
    if (receipt.equals(sent)) return true;
    try {
      return OffsetDateTime.parse(receipt).isEqual(OffsetDateTime.parse(sent));
    } catch (DateTimeParseException ignored) {
      return false;
    }
  }

  /**
   * Null when any id is untracked. The failed sentinel is returned as soon as any receipt failed.
   * COMPLETE is returned when every send finished and exactHistory accepts the turn. Without
   * receipts, an unlinked turn with a user row and replies gives its serialized history, so
   * callers can see whether it is still changing. The built history is kept for burstHistory.
   */
  static String burstTail(Screen s, NativeApiClient.Response response, Set<String> ids) {
    if (!sameAccount(s) || ids.isEmpty()) return null;
    NativeChatLive live = state(s);
    List<PendingMessage> sent = new ArrayList<>();
    for (String id : ids) {
      PendingMessage item = live.sends.get(id);
      if (item == null) return null;
      sent.add(item);
    }
    Turn turn = turn(s.latestMessages, sent);
    boolean allComplete = true, anyReceipt = false;
    for (String requestId : ids) {
      JSONObject receipt = receipt(response, requestId);
      if (receipt != null && "failed".equals(receipt.optString("state"))) return "\037failed";
      anyReceipt |= receipt != null;
      allComplete &= finished(receipt, turn, requestId);
    }
    if (allComplete) {
      NativeOutfitChat.confirmedBurst(s, ids);
    }
    if (!allComplete && (anyReceipt || turn.linked || turn.user == null || turn.replies.isEmpty())) return null;
    live.burstGeneration = s.pollGeneration;
    JSONArray history = turn.history();
    if (allComplete) {
      history = NativePrivateReplyProgress.exactHistory(response.data, history, ids);
      if (history == null) return null;
    }
    live.burstTurn = history;
    return allComplete ? COMPLETE : live.burstTurn.toString();
  }

  static boolean failedBurst(String tail) {
    return "\037failed".equals(tail);
  }

  static boolean exactBurst(String tail) {
    return COMPLETE.equals(tail);
  }

  /**
   * Null once pollGeneration has moved past the generation the burst turn was built in.
   */
  static JSONArray burstHistory(Screen s) {
    NativeChatLive live = state(s);
    return live.burstGeneration == s.pollGeneration ? live.burstTurn : null;
  }

  private JSONArray merge(JSONArray current, JSONArray source, long fetchedAt) {
    return StableChatRows.fromNetwork(current, source, revision, fetchedAt);
  }

  private static JSONObject receipt(NativeApiClient.Response response, String requestId) {
    return response == null ? null
        : NativePrivateReplyProgress.deliveryReceipt(response.data, requestId);
  }

  /**
   * One reconstructed exchange: the last matched user row, whether any reply was linked by request
   * id, and the reply rows in timeline order.
   */
  private static final class Turn {
    JSONObject user;
    boolean linked;
    final List<JSONObject> replies = new ArrayList<>();

    JSONArray history() {
      JSONArray history = new JSONArray();
      if (user != null) history.put(user);
      for (JSONObject row : replies) history.put(row);
      return history;
    }
  }
}
