/*
 * Keeps a local copy of a chat screen's message list, scoped to account and persona, and sets up
 * that screen's scroll view, system bars and read receipts. The screen object is reached only by
 * reflection on its own declared fields, such as latestMessages, messagesLoaded, outgoingMessages,
 * api, personaId, scroll and root. All per-screen state lives in static weak maps keyed by that
 * object. restore runs once per screen: it installs the scroll and draw hooks and the live sync,
 * then loads the archived transcript if the screen is still empty. checkpoint folds pending
 * outgoing rows and the archive into latestMessages, removes locally deleted rows and writes the
 * result back; defer calls it before deciding whether a render can be skipped.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local-first timeline cache and cancellable bottom restoration for the native chat screen. */
public final class NativeChatHistoryCache {
    private static final int MAX_CHARS = 2097152;
    private static final int MAX_CHATS = 24;
    /**
     * Preference file handed to NativeChatLocalArchive.read and write through prefs(); entries in
     * it are addressed by the hashed key from key().
     */
    private static final String PREFS = "native_chat_history_v1";
    /**
     * Separate preference file holding one string set of hashed row identities per deletion key
     * from scopedKey(screen, false).
     */
    private static final String DELETE_PREFS = "native_chat_local_deletions_v1";
    /**
     * Screens restore has already run for; the weak keys let a discarded screen drop out without
     * explicit cleanup.
     */
    private static final Map<Object, Boolean> attempted = new WeakHashMap<>();
    /**
     * Per-screen counter raised on every touch down or move in the timeline and on every
     * followLatest call.
     */
    private static final Map<Object, Integer> gestures = new WeakHashMap<>();
    /**
     * Pinned-to-bottom flag for each screen, created by firstFrame; its presence also tells
     * firstFrame that the hooks are already installed.
     */
    private static final Map<Object, AtomicBoolean> following = new WeakHashMap<>();
    private static final Map<Object, String> newestRows = new WeakHashMap<>();
    /**
     * requestId of the newest outgoing message trackNewest has seen, so a new send triggers
     * followLatest exactly once.
     */
    private static final Map<Object, String> newestPending = new WeakHashMap<>();
    /**
     * Serialized render inputs of the last render per screen, compared by defer and cleared by
     * invalidateRender.
     */
    private static final Map<Object, String> renderedSnapshots = new WeakHashMap<>();
    /**
     * Keyed by the pending message object itself, so the placeholder row built for it is created
     * once and reused on every checkpoint.
     */
    private static final Map<Object, JSONObject> pendingRows = new WeakHashMap<>();
    /**
     * How many of the newest rows window() keeps; a missing entry means RENDER_BATCH, and each
     * pull at the top adds another RENDER_BATCH.
     */
    private static final Map<Object, Integer> renderLimits = new WeakHashMap<>();
    /**
     * Serialized latestMessages as of the last read report the server accepted, so an unchanged
     * transcript is not reported again.
     */
    private static final Map<Object, String> readSnapshots = new WeakHashMap<>();
    /**
     * Signature of the read report in flight; while an entry exists no second report is sent for
     * that screen.
     */
    private static final Map<Object, String> pendingReads = new WeakHashMap<>();
    /**
     * elapsedRealtime value before which acknowledgeVisible sends nothing for the screen.
     */
    private static final Map<Object, Long> nextReadAttempt = new WeakHashMap<>();
    /**
     * Roots that already have the insets and layout listeners from fitChatSystemBars, so they are
     * added only once per view.
     */
    private static final Map<View, Boolean> fittedSystemBarRoots = new WeakHashMap<>();
    private static final int MESSAGE_TAG = 2131720705;
    /**
     * Default window size and growth step: with 130 rows the window shows 48, then 96 after one
     * pull, then all 130 after a second.
     */
    private static final int RENDER_BATCH = 48;

    private NativeChatHistoryCache() {}

    public static void restore(Object screen) {
        // The guard is recorded before any work, so a failure later in the body is not retried on
        // the next call.
        if (attempted.containsKey(screen)) return;
        attempted.put(screen, Boolean.TRUE);
        try {
            // The scroll hooks and live sync are installed even when the screen already has
            // messages; the early return below only skips loading the archive.
            firstFrame(screen);
            try { startLiveSync(screen); } catch (Exception ignored) {}
            // An already loaded or non-empty timeline is never overwritten from the archive; a
            // null latestMessages throws here and the outer catch ends the restore.
            if (Boolean.TRUE.equals(field(screen, "messagesLoaded"))
                    || ((JSONArray) field(screen, "latestMessages")).length() != 0) return;
            String key = key(screen);
            // A null key means no usable session cookie, so there is no archive to read.
            if (key == null) return;
            SharedPreferences prefs = prefs(screen);
            NativeChatLocalArchive.restoreTransfers(screen);
            String raw = NativeChatLocalArchive.read(screen, key, prefs);
            if (raw == null) return;
            JSONArray messages = new JSONArray(raw);
            // The archive is rewritten only when the repair chain returned a different array
            // instance; removeLegacyAttachmentShadows returns its input unchanged when it drops
            // nothing, so an untouched archive is not rewritten.
            JSONArray repaired = NativeChatVoiceCache.repairLegacyShadows(removeLegacyAttachmentShadows(messages), null);
            if (repaired != messages) NativeChatLocalArchive.write(screen, key, repaired.toString());
            set(screen, "latestMessages", filterDeleted(screen, repaired));
            set(screen, "messagesLoaded", Boolean.TRUE);
            // renderTimeline runs only after both fields are set, so it sees the restored rows as
            // loaded.
            invoke(screen, "renderTimeline");
        } catch (Exception ignored) {}
    }

    /** Returns a lightweight suffix copy while leaving the authoritative transcript intact. */
    public static JSONArray window(Object screen, JSONArray messages) {
        // A null transcript renders as an empty window rather than failing.
        if (messages == null) return new JSONArray();
        Integer wanted = renderLimits.get(screen);
        // The stored limit, or RENDER_BATCH when none is stored, is passed to
        // ChatReadingPosition.expand, and the value it returns decides where the window is cut.
        int limit = ChatReadingPosition.expand(screen, messages, wanted == null ? RENDER_BATCH : wanted);
        // Short transcripts are returned as the same instance, not copied.
        if (messages.length() <= limit) return messages;
        JSONArray suffix = new JSONArray();
        // With 130 rows and a limit of 48 the copy holds indexes 82 through 129, the newest rows
        // in their original order.
        for (int i = messages.length() - limit; i < messages.length(); i += 1) suffix.put(messages.opt(i));
        return suffix;
    }

    /**
     * Milliseconds since the epoch for a row, taken from a positive timestamp_ms or else parsed
     * from an ISO-8601 timestamp with offset; a missing or unparseable value yields 0, which
     * callers treat as unknown.
     */
    private static long rowTime(JSONObject message) {
        long millis = message.optLong("timestamp_ms", 0L);
        if (millis > 0L) return millis;
        try {
            return OffsetDateTime.parse(message.optString("timestamp")).toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Reads a field declared on the runtime class itself; getDeclaredField does not search
     * superclasses, so an inherited field throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field declared = target.getClass().getDeclaredField(name);
        declared.setAccessible(true);
        return declared.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field declared = target.getClass().getDeclaredField(name);
        declared.setAccessible(true);
        declared.set(target, value);
    }

    /**
     * Order matters: queue tracking and newest-message tracking run first, then the selection
     * hook, then the rebuilt transcript replaces latestMessages and is persisted. Each reflective
     * hook whose class or method is absent is skipped without stopping the rest.
     */
    public static void checkpoint(Object screen) {
        try {
            Method trackQueue = Class.forName("cn.ka587.xingling.NativeChatLive")
                    .getDeclaredMethod("trackQueue", Object.class);
            trackQueue.setAccessible(true);
            trackQueue.invoke(null, screen);
        } catch (ReflectiveOperationException ignored) {}
        trackNewest(screen);
        try {
            Class.forName("cn.ka587.xingling.NativeChatSelection")
                    .getMethod("beforeRender", Object.class).invoke(null, screen);
            // Copied through serialization so that appending pending rows does not touch the
            // screen's own array until the finished result is set.
            JSONArray server = new JSONArray(((JSONArray) field(screen, "latestMessages")).toString());
            try {
                // The active message is appended first, then every queued outgoing message in
                // iteration order.
                appendPending(server, field(screen, "activeMessage"));
                Object queued = field(screen, "outgoingMessages");
                if (queued instanceof Iterable<?>) {
                    for (Object message : (Iterable<?>) queued) appendPending(server, message);
                }
            } catch (ReflectiveOperationException ignored) {}
            String key = key(screen);
            if (key != null) {
                String snapshot = NativeChatLocalArchive.read(screen, key, prefs(screen));
                if (snapshot != null) {
                    // The archive is passed as the cached side and the in-memory rows plus pending
                    // placeholders as the server side of StableChatRows.merge.
                    server = mergeSnapshots(new JSONArray(snapshot), server);
                }
            }
            JSONArray snapshot = filterDeleted(screen, server);
            set(screen, "latestMessages", snapshot);
            // Persisting requires a key and either a loaded screen or at least one row, so an
            // empty, not yet loaded screen never overwrites the archive.
            if (key != null && (Boolean.TRUE.equals(field(screen, "messagesLoaded"))
                    || snapshot.length() != 0)) {
                NativeChatLocalArchive.write(screen, key, snapshot.toString());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Calls a no-argument method declared on the runtime class, even a private one; exceptions
     * propagate to the caller.
     */
    private static void invoke(Object target, String name) throws Exception {
        java.lang.reflect.Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(target);
    }

    /**
     * Turns a session token into a stable subject string. The first dot-separated segment is
     * URL-safe Base64, and a leading dot marks it as deflate-compressed. When the decoded JSON
     * holds a positive user_id the result is "user:" plus that id, so different tokens of the same
     * user give the same key; any other outcome returns the token itself.
     */
    static String subject(String token) {
        try {
            boolean compressed = token.startsWith(".");
            String payload = token.substring(compressed ? 1 : 0).split("\\.", 2)[0];
            // An encoded segment over 16 KiB is not decoded at all.
            if (payload.length() > 16 * 1024) return token;
            byte[] binary = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP);
            InputStream input = new ByteArrayInputStream(binary);
            if (compressed) input = new InflaterInputStream(input);
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[1024];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // The size check runs before each write, so a highly compressed payload stops
                    // expanding once it would pass 64 KiB.
                    if (decoded.size() + count > 64 * 1024) return token;
                    decoded.write(chunk, 0, count);
                }
            } finally {
                input.close();
            }
            JSONObject claims = new JSONObject(new String(
                    decoded.toByteArray(), StandardCharsets.UTF_8));
            long userId = claims.optLong("user_id", 0L);
            // A user_id of 0, a negative value or a missing claim falls through to returning the
            // raw token.
            if (userId > 0L) return "user:" + userId;
        } catch (Exception ignored) {}
        return token;
    }

    static String key(Object screen) throws Exception {
        // Account scope: the hash includes the server base URL as well as the subject and persona.
        return scopedKey(screen, true);
    }

    /**
     * Builds a 66-character key: "h_" plus the SHA-256 hex of the scope material. Returns null
     * when sessionCookie() yields no string, no session entry, an empty value or the placeholder
     * value.
     */
    static String scopedKey(Object screen, boolean requireAccount) throws Exception {
        Object api = field(screen, "api");
        Class<?> apiType = api.getClass();
        java.lang.reflect.Method cookieMethod = apiType.getDeclaredMethod("sessionCookie");
        cookieMethod.setAccessible(true);
        Object rawCookie = cookieMethod.invoke(api);
        if (!(rawCookie instanceof String)) return null;
        String session = null;
        // The cookie string is split on semicolons and the first entry with the session name wins;
        // surrounding spaces are trimmed before matching.
        for (String part : ((String) rawCookie).split(";")) {
            String item = part.trim();
            if (item.startsWith("xingling_session=")) {
                session = item.substring("xingling_session=".length());
                break;
            }
        }
        if (session == null || session.isEmpty() || "native-login-present".equals(session)) return null;
        String endpoint = "";
        // With requireAccount the server base URL and a newline lead the material, so the same
        // user on another server gets another archive; deletion keys use a fixed prefix instead
        // and ignore the server.
        if (requireAccount) {
            java.lang.reflect.Field endpointField = apiType.getDeclaredField("sessionBaseUrl");
            endpointField.setAccessible(true);
            endpoint = endpointField.get(api) + "\n";
        }
        String material = (requireAccount ? endpoint : "local-deletions\n")
                + subject(session) + "\n" + field(screen, "personaId");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                material.getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder("h_");
        // Masking with 0xff makes negative bytes print as two hex digits, e.g. -1 becomes "ff"
        // instead of a sign-extended value.
        for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return key.toString();
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 text, always 64 characters.
     */
    private static String digest(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
                value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Collects the hashed identities of a row: one per non-empty stable field, plus one built from
     * timestamp, role and text. The local flag picks which form the timestamp identity takes for
     * recording versus filtering.
     */
    private static Set<String> deletionIds(JSONObject message, boolean local) throws Exception {
        Set<String> ids = new HashSet<>();
        boolean hasStableId = false;
        for (String field : new String[]{"fingerprint", "id", "_native_request_id"}) {
            // A value that trims to empty or to the literal "null" counts as absent.
            String raw = NativeChatLive.deletionIdentity(message, field).trim();
            if (!raw.isEmpty() && !"null".equals(raw)) {
                ids.add(digest(field + ":" + raw));
                hasStableId = true;
            }
        }
        // Timestamp/role/text identity; rows with a stable id record it only as an alias.
        String timestamp = message.optString("timestamp",
                message.optString("created_at", "")).replace("T", " ")
                .replace("+00:00", "").replace("Z", "").trim();
        // Without a timestamp only stable identities remain, and a row with neither yields an
        // empty set, which rememberDeleted treats as a failure.
        if (!timestamp.isEmpty()) {
            String text = messageText(message);
            // When messageText is empty, the content or text field is used as a string instead, so
            // media-only rows still have material.
            if (text.isEmpty()) text = message.optString("content", message.optString("text", ""));
            String material = timestamp + "\n" + message.optString("role") + "\n" + text;
            ids.add(digest("timestamp:" + material));
            // Effect of the branches: a recorded row with a stable id stores its ids plus an alias
            // that hides only id-less copies with the same timestamp, role and text. A recorded
            // id-less row stores the timestamp form, which every filtered row carries, so it hides
            // any row with that material.
            if (local && hasStableId) {
                ids.remove(digest("timestamp:" + material));
                ids.add(digest("alias:" + material));
            } else if (!local && !hasStableId) {
                ids.add(digest("alias:" + material));
            }
        }
        return ids;
    }

    /**
     * A pending user row in the older format: flagged _native_pending, without
     * _native_pending_version, and with plain string content.
     */
    private static boolean legacyPending(JSONObject message) {
        return message != null && "user".equals(message.optString("role"))
                && message.optBoolean("_native_pending")
                && !message.has("_native_pending_version")
                && message.opt("content") instanceof String;
    }

    /**
     * Drops older-format pending text rows that shadow a confirmed media row sent just before with
     * the same text. A pending row goes only when it is older-format, its _native_occurrence
     * equals the confirmed count for that text plus one, the remembered row is a confirmed app
     * image or video, and it came 1 to 3000 ms later. Confirmed "hi" at 1000 ms then pending "hi"
     * with occurrence 2 at 2500 ms gives 1500 and is dropped.
     */
    private static JSONArray removeLegacyAttachmentShadows(JSONArray messages) {
        HashSet<String> legacyPayloads = new HashSet<>();
        for (int i = 0; i < messages.length(); i += 1) {
            JSONObject item = messages.optJSONObject(i);
            if (legacyPending(item)) legacyPayloads.add(messageText(item));
        }
        // No older-format pending rows means nothing can be dropped, so the input is returned as
        // is.
        if (legacyPayloads.isEmpty()) return messages;
        Map<String, JSONObject> attachments = new HashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        JSONArray result = new JSONArray();
        for (int i = 0; i < messages.length(); i += 1) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null || !"user".equals(item.optString("role"))) {
                result.put(messages.opt(i));
                continue;
            }
            String payload = messageText(item);
            if (!legacyPayloads.contains(payload)) {
                result.put(messages.opt(i));
                continue;
            }
            int occurrence = seen.getOrDefault(payload, 0);
            // Each confirmed row with a shadowed text raises the count for that text and becomes
            // the candidate it may absorb.
            if (!item.optBoolean("_native_pending")) {
                seen.put(payload, occurrence + 1);
                attachments.put(payload, item);
                result.put(messages.opt(i));
                continue;
            }
            // A pending row seen before any confirmed row with its text, or one whose occurrence
            // number does not match, is kept.
            if (occurrence <= 0 || !legacyPending(item)
                    || item.optInt("_native_occurrence") != occurrence + 1) {
                result.put(messages.opt(i));
                continue;
            }
            JSONObject attachment = attachments.get(payload);
            long confirmedAt = confirmedAttachment(attachment) ? rowTime(attachment) : 0L;
            long pendingAt = rowTime(item);
            long elapsed = pendingAt - confirmedAt;
            // Removing the matched candidate means a second pending row with the same text cannot
            // pair with the same confirmed row.
            if (confirmedAt <= 0L || elapsed <= 0 || elapsed > 3000L)
                result.put(messages.opt(i));
            else attachments.remove(payload);
        }
        // Same instance when nothing was dropped; restore uses that identity to decide whether to
        // rewrite the archive.
        return result.length() == messages.length() ? messages : result;
    }

    /**
     * True for a row from source "app" whose content array holds an image or video part, or a file
     * part with an image/ or video/ MIME type.
     */
    private static boolean confirmedAttachment(JSONObject message) {
        if (message == null || !"app".equals(message.optString("source"))) return false;
        JSONArray content = message.optJSONArray("content");
        if (content == null) return false;
        for (int i = 0; i < content.length(); i += 1) {
            JSONObject item = content.optJSONObject(i);
            if (item == null) continue;
            String type = item.optString("type");
            String mime = item.optString("mime");
            if ("image".equals(type) || "video".equals(type)
                    || ("file".equals(type)
                    && (mime.startsWith("image/") || mime.startsWith("video/"))))
                return true;
        }
        return false;
    }

    /**
     * Records the identities of every given row in the deletion set and returns whether the commit
     * succeeded. It is all-or-nothing: no key, an empty or null list, a null row or a row without
     * identity returns false before anything is written.
     */
    public static boolean rememberDeleted(Object screen, List<JSONObject> messages) {
        boolean saved;
        // Serializes the read-modify-write of the deletion set.
        synchronized (NativeChatHistoryCache.class) {
            try {
                String key = scopedKey(screen, false);
                if (key == null || messages == null || messages.isEmpty()) return false;
                SharedPreferences prefs = ((Context) field(screen, "context"))
                        .getSharedPreferences(DELETE_PREFS, Context.MODE_PRIVATE);
                // A copy is edited because the set returned by getStringSet must not be modified
                // in place.
                Set<String> ids = new HashSet<>(prefs.getStringSet(key, Collections.emptySet()));
                for (JSONObject message : messages) {
                    // Fail closed: a missing row or one without identity aborts before writing.
                    if (message == null) return false;
                    Set<String> messageIds = deletionIds(message, true);
                    if (messageIds.isEmpty()) return false;
                    ids.addAll(messageIds);
                }
                // commit writes synchronously and reports success, and it runs inside the lock so
                // two concurrent callers cannot lose each other's identities.
                saved = prefs.edit().putStringSet(key, ids).commit();
            } catch (Exception ignored) {
                return false;
            }
        }
        // The voice archive and reply progress are told about the deletion only after it is
        // stored, and outside the lock.
        if (saved) {
            NativeChatVoiceArchive.deleted(screen, messages);
            NativePrivateReplyProgress.deleted(screen, messages);
        }
        return saved;
    }

    /**
     * Hides a row when any of its identities, in the filtering form, is in the stored set. A
     * missing key, null input or any failure returns the input unfiltered, and an empty set
     * returns the same instance.
     */
    public static JSONArray filterDeleted(Object screen, JSONArray messages) {
        try {
            String key = scopedKey(screen, false);
            if (key == null || messages == null) return messages;
            SharedPreferences prefs = ((Context) field(screen, "context"))
                    .getSharedPreferences(DELETE_PREFS, Context.MODE_PRIVATE);
            Set<String> deleted = prefs.getStringSet(key, Collections.emptySet());
            if (deleted.isEmpty()) return messages;
            JSONArray result = new JSONArray();
            for (int i = 0; i < messages.length(); i += 1) {
                JSONObject message = messages.optJSONObject(i);
                // Entries that are not JSON objects have no identity and are always kept.
                boolean hidden = message != null && !Collections.disjoint(
                        deleted, deletionIds(message, false));
                if (!hidden) result.put(messages.opt(i));
            }
            return result;
        } catch (Exception ignored) {
            return messages;
        }
    }

    static SharedPreferences prefs(Object screen) throws Exception {
        return ((Context) field(screen, "context")).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Keeps the system bars shown while a native chat screen is visible. */
    public static boolean keepSystemBars(Object screen) {
        // Only an Activity holds the screen fields read below; anything else reports false.
        if (!(screen instanceof Activity)) return false;
        // Holders are checked in this order and the first visible one wins, so a visible persona
        // detail takes precedence over the chat screen and the list.
        for (String holderName : new String[] {
                "nativePersonaDetailScreen", "nativeChatScreen", "nativeChatList"}) {
            View root = visibleScreenRoot(screen, holderName);
            if (root != null) {
                try {
                    // Only the chat list root gets the insets listener here; the other holders'
                    // roots are fitted by firstFrame or fitPersonaDetail.
                    if ("nativeChatList".equals(holderName))
                        fitChatSystemBars(field(screen, holderName));
                    showChatSystemBars((Activity) screen, root);
                    // An exception for one holder falls through to the next holder instead of
                    // failing the call.
                    return true;
                } catch (Exception ignored) {}
            }
        }
        return false;
    }

    /**
     * Returns the holder's root only when it has a parent and it and every ancestor View are
     * VISIBLE; the walk ends at the first parent that is not a View.
     */
    private static View visibleScreenRoot(Object screen, String holderName) {
        try {
            Object holder = field(screen, holderName);
            if (holder == null) return null;
            View root = (View) field(holder, "root");
            if (root == null || root.getParent() == null) return null;
            for (View current = root; current != null; ) {
                if (current.getVisibility() != View.VISIBLE) return null;
                ViewParent parent = current.getParent();
                current = parent instanceof View ? (View) parent : null;
            }
            return root;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void fitPersonaDetail(Object screen, Object detail) {
        fitChatSystemBars(detail);
        keepSystemBars(screen);
    }

    public static void fitVisibleChatList(Object screen) {
        if (visibleScreenRoot(screen, "nativeChatList") != null)
            keepSystemBars(screen);
    }

    /**
     * Shows the status and navigation bars over a transparent status bar and picks status bar icon
     * colors from the first mostly opaque background found near the root.
     */
    private static void showChatSystemBars(Activity activity, View root) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setStatusBarContrastEnforced(false);
        // True when the content behind the bars is dark, so bar icons stay light.
        boolean lightBars = (activity.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Walks the root and then each first child, at most five levels, using the first
        // background with alpha above 200; a gradient contributes its first color or its solid
        // color.
        View current = root;
        for (int depth = 0; depth < 5 && current != null; depth += 1) {
            Drawable background = current.getBackground();
            Integer color = null;
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            } else if (background instanceof GradientDrawable) {
                GradientDrawable gradient = (GradientDrawable) background;
                int[] colors = gradient.getColors();
                if (colors != null && colors.length > 0) color = colors[0];
                else if (gradient.getColor() != null) color = gradient.getColor().getDefaultColor();
            }
            if (color != null && Color.alpha(color) > 200) {
                // Perceived luminance with weights 299, 587 and 114 summing to 1000, so 128000 is
                // an average of 128: white gives 255000 and counts as light, black gives 0 and
                // counts as dark.
                lightBars = Color.red(color) * 299 + Color.green(color) * 587
                        + Color.blue(color) * 114 < 128000;
                break;
            }
            if (current instanceof ViewGroup && ((ViewGroup) current).getChildCount() > 0)
                current = ((ViewGroup) current).getChildAt(0);
            else current = null;
        }
        int stableLayout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Clears the hide, immersive and light-icon flags, then adds the stable full-screen layout
        // flags so content is laid out behind the status bar.
        int visibility = window.getDecorView().getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) | stableLayout;
        // Dark status bar icons are requested only when the background behind them is light.
        if (!lightBars) visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(visibility);
        if (window.getInsetsController() != null)
            window.getInsetsController().show(WindowInsets.Type.systemBars());
        // Makes the listener from fitChatSystemBars recompute padding for the new bar state.
        root.requestApplyInsets();
    }

    /**
     * Pads the root so it does not sit under the system bars or display cutout, for each root
     * once. The original padding is captured first so repeated insets passes do not stack padding.
     */
    private static void fitChatSystemBars(Object screen) {
        try {
            View root = (View) field(screen, "root");
            if (root == null || fittedSystemBarRoots.containsKey(root)) return;
            fittedSystemBarRoots.put(root, Boolean.TRUE);
            final int paddingLeft = root.getPaddingLeft();
            final int paddingTop = root.getPaddingTop();
            final int paddingRight = root.getPaddingRight();
            final int paddingBottom = root.getPaddingBottom();
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                // Insets of the whole window are preferred over the dispatched ones, so insets
                // already consumed by parent views still count.
                WindowInsets maximal = view.getRootWindowInsets();
                if (maximal == null) maximal = insets;
                Insets bars = maximal.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                // Pad each edge only by the part of the bar that overlaps this root.
                int[] rootLocation = new int[2];
                int[] contentLocation = new int[2];
                view.getLocationOnScreen(rootLocation);
                View content = view.getRootView();
                content.getLocationOnScreen(contentLocation);
                // A top bar of 80 px with the root starting 30 px below the window content adds 50
                // px of top padding; a root starting 100 px down adds none.
                view.setPadding(
                        paddingLeft + Math.max(0, bars.left
                                - (rootLocation[0] - contentLocation[0])),
                        paddingTop + Math.max(0, bars.top
                                - (rootLocation[1] - contentLocation[1])),
                        paddingRight + Math.max(0, bars.right
                                - (contentLocation[0] + content.getWidth()
                                - rootLocation[0] - view.getWidth())),
                        paddingBottom + Math.max(0, bars.bottom
                                - (contentLocation[1] + content.getHeight()
                                - rootLocation[1] - view.getHeight())));
                // Returning the insets unchanged leaves them available to child views.
                return insets;
            });
            root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                            oldLeft, oldTop, oldRight, oldBottom) -> {
                // Any change in bounds moves the root relative to the bars, so padding is
                // recomputed.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
                    view.requestApplyInsets();
            });
            root.requestApplyInsets();
            // After the next layout pass, up to eight context wrappers are unwrapped to find the
            // hosting Activity and reassert the bars.
            root.post(() -> {
                Context context = root.getContext();
                for (int depth = 0; depth < 8 && context != null; depth += 1) {
                    if (context instanceof Activity) {
                        keepSystemBars(context);
                        break;
                    }
                    context = context instanceof ContextWrapper
                            ? ((ContextWrapper) context).getBaseContext() : null;
                }
                root.requestApplyInsets();
            });
        } catch (Exception ignored) {}
    }

    /**
     * Installs the timeline hooks once per screen: bar fitting, a touch listener that unpins and
     * loads older rows, the reading-position setup and a pre-draw hook. The pinned flag is stored
     * before the listeners so followLatest can always find it.
     */
    private static void firstFrame(Object screen) throws Exception {
        if (following.containsKey(screen)) return;
        fitChatSystemBars(screen);
        ScrollView scroll = (ScrollView) field(screen, "scroll");
        WeakReference<Object> owner = new WeakReference<>(screen);
        AtomicBoolean pinned = new AtomicBoolean(true);
        following.put(screen, pinned);
        // Single-element arrays let the touch lambda keep the gesture start position between
        // events.
        float[] previousY = new float[1];
        AtomicBoolean topRequested = new AtomicBoolean();
        // A downward pull at the top widens the rendered window by one batch.
        scroll.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                previousY[0] = event.getY();
                topRequested.set(false);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Any finger contact hands the position to the user: the timeline unpins and the
                // gesture counter rises.
                ChatReadingPosition.userTouch(screen);
                pinned.set(false);
                Integer count = gestures.get(screen);
                gestures.put(screen, count == null ? 1 : count + 1);
            }
            // Counts as a pull only when the scroll is within 12 px of the top and the finger is
            // more than 30 px below where the gesture began, at most once per gesture.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scroll.getScrollY() <= 12
                    && event.getY() - previousY[0] > 30f && topRequested.compareAndSet(false, true)) {
                scroll.post(() -> {
                    try {
                        JSONArray messages = (JSONArray) field(screen, "latestMessages");
                        Integer current = renderLimits.get(screen);
                        if (current == null) current = RENDER_BATCH;
                        // Nothing grows once every row is already inside the window.
                        if (current >= messages.length()) return;
                        // e.g. 48 becomes 96, capped at the row count; defer includes this limit
                        // in its signature, so the following render is not skipped.
                        renderLimits.put(screen, Math.min(messages.length(), current + RENDER_BATCH));
                        applyLiveSnapshot(screen, messages);
                    } catch (Exception ignored) {}
                });
            }
            // Returning false leaves the event to the ScrollView, so normal scrolling continues.
            return false;
        });
        // The screen must be a NativeChatView.Screen, otherwise the cast throws out of firstFrame.
        ChatReadingPosition.open((NativeChatView.Screen) screen, scroll, pinned);
        scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    Object current = owner.get();
                    // The listener holds the screen weakly and removes itself once the screen is
                    // gone or flagged destroyed.
                    if (current == null || Boolean.TRUE.equals(field(current, "destroyed"))) {
                        ViewTreeObserver observer = scroll.getViewTreeObserver();
                        if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                        return true;
                    }
                    ChatReadingPosition.beforeDraw(current);
                    // Always returns true, so the hook never cancels a frame.
                    return true;
                } catch (Exception ignored) {
                    ViewTreeObserver observer = scroll.getViewTreeObserver();
                    if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                    return true;
                }
            }
        });
    }

    /** Pins the timeline to its newest row. */
    public static void followLatest(Object screen) {
        try {
            // firstFrame runs first so the pinned flag looked up below exists.
            firstFrame(screen);
            ChatReadingPosition.follow(screen);
            following.get(screen).set(true);
            // Raising the gesture counter marks that the position changed, as a touch does.
            Integer count = gestures.get(screen);
            gestures.put(screen, count == null ? 1 : count + 1);
            ((ScrollView) field(screen, "scroll")).requestLayout();
        } catch (Exception ignored) {}
    }

    /**
     * Takes the last queued outgoing message, or the active one when the queue is empty, and pins
     * to the bottom when its requestId differs from the stored one.
     */
    private static void trackNewest(Object screen) {
        try {
            Object pending = field(screen, "activeMessage");
            Object previewsField = field(screen, "outgoingMessages");
            if (previewsField instanceof Iterable<?>) {
                // The last queued message is the newest one.
                for (Object preview : (Iterable<?>) previewsField) pending = preview;
            }
            if (pending != null) {
                String token = String.valueOf(field(pending, "requestId"));
                // put returns the previous token, so only a new requestId triggers followLatest; a
                // null requestId is stored as the string "null".
                if (!token.equals(newestPending.put(screen, token))) followLatest(screen);
            }
        } catch (Exception ignored) {}
    }

    /** Configures the composer as a multi-line text field. */
    public static void configureInput(EditText input) {
        // No editor action listener and no enter action, so Enter inserts a line break instead of
        // submitting.
        input.setOnEditorActionListener(null);
        input.setSingleLine(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setImeOptions(EditorInfo.IME_ACTION_NONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setMinLines(1);
        input.setMaxLines(5);
        input.setHorizontallyScrolling(false);
        // 39 dp in pixels; at density 3 the minimum height is 117 px.
        int compactHeight = Math.round(39f * input.getResources().getDisplayMetrics().density);
        input.setMinHeight(compactHeight);
        ViewGroup.LayoutParams params = input.getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            input.setLayoutParams(params);
        }
    }

    /** Forces the next render to rebuild. */
    public static void invalidateRender(Object screen) {
        renderedSnapshots.remove(screen);
    }

    /**
     * Returns true when the caller should skip rendering: the screen has nothing to show yet, or
     * the render inputs match the last rendered ones. Any failure returns false so the render goes
     * ahead.
     */
    public static boolean defer(Object screen) {
        try {
            checkpoint(screen);
            // Before loading finishes, an empty timeline is not rendered.
            if (!Boolean.TRUE.equals(field(screen, "messagesLoaded"))
                    && ((JSONArray) field(screen, "latestMessages")).length() == 0) return true;
            // The signature combines messages, transfers and the window limit, so a change in any
            // of them forces a render; the new signature is stored even when the render proceeds.
            String snapshot = field(screen, "latestMessages").toString()
                    + '\n' + field(screen, "latestTransfers").toString()
                    + '\n' + renderLimits.get(screen);
            // Skip the render when nothing changed since the last one.
            return snapshot.equals(renderedSnapshots.put(screen, snapshot));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int compareStamps(SharedPreferences prefs, String left, String right) {
        long leftStamp = prefs.getLong("t_" + left, 0L);
        long rightStamp = prefs.getLong("t_" + right, 0L);
        return Long.compare(leftStamp, rightStamp);
    }

    /** Merges a server snapshot with the local rows and drops deleted ones. */
    public static JSONArray prepare(Object screen, JSONArray serverSnapshot) {
        // The screen's rows are the cached side and the given snapshot the server side; on failure
        // the server snapshot is returned unfiltered.
        try {
            return filterDeleted(screen, mergeSnapshots(
                    (JSONArray) field(screen, "latestMessages"), serverSnapshot));
        } catch (Exception ignored) {
            return serverSnapshot;
        }
    }

    /**
     * True when merging the snapshot into the loaded rows and filtering deletions leaves
     * latestMessages unchanged, compared as serialized JSON. A null snapshot or a screen not yet
     * loaded returns false.
     */
    public static boolean unchanged(Object screen, JSONArray snapshot) {
        try {
            if (snapshot == null || !Boolean.TRUE.equals(field(screen, "messagesLoaded")))
                return false;
            JSONArray merged = filterDeleted(screen, mergeSnapshots(
                    (JSONArray) field(screen, "latestMessages"), snapshot));
            return merged.toString().equals(((JSONArray) field(screen, "latestMessages")).toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String rowIdentity(JSONObject message) {
        String pending = message.optString("_native_request_id", "");
        if (!pending.isEmpty()) return "pending:" + pending;
        String fingerprint = message.optString("fingerprint", "").trim();
        if (!fingerprint.isEmpty()) return "fp:" + fingerprint;
        String id = message.optString("id", "").trim();
        if (!id.isEmpty()) return "id:" + id;
        return message.optString("role", "") + "|" + message.optString("timestamp", "")
                + "|" + message.optString("content", message.optString("text", ""));
    }

    /**
     * Plain text of a row: string content, or the text field when content is absent; array content
     * joins its text parts with no separator, so parts "a", an image and "b" give "ab".
     */
    private static String messageText(JSONObject message) {
        Object content = message.opt("content");
        if (!(content instanceof JSONArray)) return message.optString("content", message.optString("text", ""));
        StringBuilder text = new StringBuilder();
        JSONArray parts = (JSONArray) content;
        for (int i = 0; i < parts.length(); i += 1) {
            JSONObject part = parts.optJSONObject(i);
            if (part != null && "text".equals(part.optString("type"))) text.append(part.optString("text"));
        }
        return text.toString();
    }

    /**
     * Non-assistant rows are returned as the same object; assistant rows are returned as a deep
     * copy, possibly with cleaned content.
     */
    static JSONObject sanitizeRow(JSONObject source) {
        if (!"assistant".equals(source.optString("role"))) return source;
        try {
            JSONObject sanitized = new JSONObject(source.toString());
            String original = sanitized.optString("content", "");
            // Clear assistant text rows that consist only of leaked music tool markup.
            if (!(sanitized.opt("content") instanceof String)) return sanitized;
            // Only whole-content matches are removed: "[send_music query=x]" becomes empty, while
            // text with anything else around the markup stays unchanged.
            String cleaned = original
                    .replaceAll("(?is)^\\s*\\[(?:send_music|sendmusic|music_tool)\\b[^\\]]*\\]?\\s*$", "")
                    .replaceAll("(?is)^\\s*query\\s*=\\s*[^\\n]*\\]\\s*$", "")
                    .trim();
            if (!cleaned.equals(original)) sanitized.put("content", cleaned);
            return sanitized;
        } catch (Exception ignored) {
            return source;
        }
    }

    /**
     * SHA-256 receipt reference of a row: its id or message_id when present,
     * otherwise its visible text, timestamp and source.
     */
    private static String receiptRef(JSONObject source) throws Exception {
        String explicit = source.optString("id", "");
        if (explicit.isEmpty()) explicit = source.optString("message_id", "");
        String payload;
        if (!explicit.isEmpty()) {
            // NUL separators keep the id form apart from the body form and the body fields apart
            // from each other.
            payload = "id\0" + explicit;
        } else {
            Object content = source.opt("content");
            if (content == null || content == JSONObject.NULL) content = source.opt("text");
            String text = content == null || content == JSONObject.NULL ? "" : content.toString();
            // Every object part contributes its text field, or an empty string, joined by single
            // spaces, so parts "a", an image and "b" give "a  b", unlike messageText.
            if (content instanceof JSONArray) {
                StringBuilder parts = new StringBuilder();
                JSONArray rows = (JSONArray) content;
                boolean first = true;
                for (int i = 0; i < rows.length(); i += 1) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    if (!first) parts.append(' ');
                    parts.append(row.optString("text", ""));
                    first = false;
                }
                text = parts.toString();
            }
            String timestamp = source.optString("timestamp", "");
            // Timestamp falls back from timestamp to created_at to timestamp_ms.
            if (timestamp.isEmpty()) timestamp = source.optString("created_at", "");
            if (timestamp.isEmpty()) timestamp = source.optString("timestamp_ms", "");
            payload = "body\0" + text + "\0" + timestamp + "\0" + source.optString("source", "");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                payload.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /** Reports the assistant rows as read once the visible timeline is scrolled to the bottom. */
    private static void acknowledgeVisible(Object screen, NativeApiClient api, String personaId) {
        try {
            View root = (View) field(screen, "root");
            // Nothing is reported unless the screen is attached, shown, focused, not destroyed and
            // loaded.
            if (!root.isAttachedToWindow() || !root.isShown() || !root.hasWindowFocus()
                    || Boolean.TRUE.equals(field(screen, "destroyed"))) return;
            if (!Boolean.TRUE.equals(field(screen, "messagesLoaded"))) return;
            Long notBefore = nextReadAttempt.get(screen);
            if (notBefore != null && SystemClock.elapsedRealtime() < notBefore) return;
            ScrollView scroll = (ScrollView) field(screen, "scroll");
            View contentView = scroll.getChildAt(0);
            if (contentView == null || scroll.getHeight() <= 0) return;
            // Distance left to the bottom: content 3000 px, scrolled 2200 px, viewport 780 px
            // leaves 20 px.
            int remaining = contentView.getHeight() - scroll.getScrollY() - scroll.getHeight();
            // The bottom counts as reached within 80 dp, which is 220 px at density 2.75.
            if (remaining > 80 * scroll.getResources().getDisplayMetrics().density) return;
            JSONArray snapshot = (JSONArray) field(screen, "latestMessages");
            String signature = snapshot.toString();
            // An identical transcript that was already accepted is not reported again.
            if (signature.equals(readSnapshots.get(screen))) return;
            if (pendingReads.containsKey(screen)) return;
            JSONArray refs = new JSONArray();
            // Only the last 5000 rows are considered.
            int first = Math.max(0, snapshot.length() - 5_000);
            for (int index = first; index < snapshot.length(); index += 1) {
                JSONObject message = snapshot.optJSONObject(index);
                if (message != null && "assistant".equals(message.optString("role")))
                    refs.put(receiptRef(message));
            }
            JSONObject payload = new JSONObject()
                    .put("persona_id", personaId)
                    .put("seen_message_refs", refs);
            // Block repeats until the response arrives or 30 s have passed.
            pendingReads.put(screen, signature);
            nextReadAttempt.put(screen, SystemClock.elapsedRealtime() + 30_000L);
            // The response is handled on the main looper, where the render hooks also run.
            api.post("/api/commercial/chat-unread", payload, response -> new Handler(Looper.getMainLooper()).post(() -> {
                pendingReads.remove(screen);
                // A failed or rejected report keeps the 30-second back-off; success clears it so
                // the next change is sent right away.
                if (response != null && response.isSuccessful()
                        && response.data.optBoolean("ok")) {
                    nextReadAttempt.remove(screen);
                    readSnapshots.put(screen, signature);
                    try {
                        // The chat list's unread state is updated reflectively when that class
                        // exists.
                        Class<?> listType = Class.forName("cn.ka587.xingling.NativeChatListUnread");
                        Method apply = listType.getDeclaredMethod(
                                "applyReadReceipt", NativeApiClient.class, JSONObject.class);
                        apply.setAccessible(true);
                        apply.invoke(null, api, response.data);
                    } catch (ReflectiveOperationException ignored) {}
                }
            }));
        } catch (Exception ignored) {
            // An exception before the request leaves no in-flight marker behind, though a back-off
            // set earlier remains.
            pendingReads.remove(screen);
        }
    }

    /** Number of confirmed user rounds, clamped to 30..200. */
    public static int liveRounds(JSONArray snapshot) {
        int rounds = 0;
        for (int index = 0; index < snapshot.length(); index += 1) {
            JSONObject message = snapshot.optJSONObject(index);
            if (message != null && "user".equals(message.optString("role"))
                    && !message.optBoolean("_native_pending")) rounds += 1;
        }
        // 10 rounds yield 30 and 250 yield 200.
        return Math.max(30, Math.min(200, rounds));
    }

    /** Acknowledges reads on every draw and polls for new rows while the root is attached. */
    private static void startLiveSync(Object screen) throws Exception {
        View root = (View) field(screen, "root");
        // Looks up api and personaId on every draw, so later changes to those fields are picked
        // up.
        ViewTreeObserver.OnPreDrawListener readOnDraw = () -> {
            try {
                acknowledgeVisible(screen, (NativeApiClient) field(screen, "api"),
                        (String) field(screen, "personaId"));
            } catch (Exception ignored) {}
            return true;
        };
        // The polling runnable holds the screen only weakly; NativeChatLive.tick receives the
        // screen, null once it is collected, and the runnable itself.
        WeakReference<Object> owner = new WeakReference<>(screen);
        NativeApiClient api = (NativeApiClient) field(screen, "api");
        String personaId = (String) field(screen, "personaId");
        final java.util.concurrent.atomic.AtomicBoolean polling = new java.util.concurrent.atomic.AtomicBoolean(false);
        Runnable sync = new Runnable() {
            @Override public void run() {
                NativeChatLive.tick(owner.get(), this);
            }
        };
        // Each attach cancels any queued poll before posting a new one 500 ms later, so repeated
        // attach events do not queue extra polls; detaching stops both the poll and the draw hook.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                root.removeCallbacks(sync);
                root.postDelayed(sync, 500);
                view.getViewTreeObserver().addOnPreDrawListener(readOnDraw);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                root.removeCallbacks(sync);
                view.getViewTreeObserver().removeOnPreDrawListener(readOnDraw);
            }
        });
        // A root that is already attached will not fire the attach callback for this attachment,
        // so the first poll and the draw hook are started here.
        if (root.isAttachedToWindow()) {
            root.postDelayed(sync, 500);
            root.getViewTreeObserver().addOnPreDrawListener(readOnDraw);
        }
    }

    private static boolean idle(Object screen) throws Exception {
        try {
            Class<?> selection = Class.forName("cn.ka587.xingling.NativeChatSelection");
            if (Boolean.TRUE.equals(selection.getMethod("isSelecting", Object.class).invoke(null, screen)))
                return false;
        } catch (ReflectiveOperationException ignored) {}
        Object outgoing = field(screen, "outgoingMessages");
        return Boolean.TRUE.equals(field(screen, "messagesLoaded"))
                && field(screen, "activeMessage") == null
                && outgoing instanceof Collection && ((Collection<?>) outgoing).isEmpty();
    }

    private static String rowIdentity(View row) {
        Object value = row.getTag(MESSAGE_TAG);
        if (!(value instanceof JSONObject)) return null;
        JSONObject data = (JSONObject) value;
        String fingerprint = data.optString("fingerprint", "");
        if (!fingerprint.isEmpty()) return "fp:" + fingerprint;
        return data.optString("role") + ":" + data.optString("timestamp") + ":"
                + data.optString("content");
    }

    private static View visibleRow(View row, int top, int bottom) {
        if (rowIdentity(row) != null) {
            int[] location = new int[2];
            row.getLocationOnScreen(location);
            if (location[1] + row.getHeight() > top && location[1] < bottom) return row;
        }
        if (row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            for (int index = 0; index < group.getChildCount(); index += 1) {
                View match = visibleRow(group.getChildAt(index), top, bottom);
                if (match != null) return match;
            }
        }
        return null;
    }

    private static View matchingRow(View row, String identity) {
        if (identity != null && identity.equals(rowIdentity(row))) return row;
        if (row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            for (int index = 0; index < group.getChildCount(); index += 1) {
                View match = matchingRow(group.getChildAt(index), identity);
                if (match != null) return match;
            }
        }
        return null;
    }

    private static void alignScrollAfterDraw(ScrollView scroll, Object screen, Integer versionAtSend,
                                             long deadline, String anchor, boolean bottom,
                                             int anchorOffset, int localY) {
        scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                ViewTreeObserver observer = scroll.getViewTreeObserver();
                Integer currentVersion = gestures.get(screen);
                if ((versionAtSend == null ? currentVersion != null : !versionAtSend.equals(currentVersion))
                        || SystemClock.uptimeMillis() > deadline || !scroll.isAttachedToWindow()) {
                    if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                    return true;
                }
                View content = scroll.getChildAt(0);
                // Wait for the content to be attached before aligning.
                if (content == null) return true;
                View row = matchingRow(content, anchor);
                if (bottom || row == null) {
                    scroll.scrollTo(0, bottom ? content.getHeight() : localY);
                } else {
                    int[] rowY = new int[2];
                    row.getLocationOnScreen(rowY);
                    int[] scrollY = new int[2];
                    scroll.getLocationOnScreen(scrollY);
                    scroll.scrollTo(0, scroll.getScrollY() + rowY[1] - scrollY[1] - anchorOffset);
                }
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                return true;
            }
        });
        scroll.requestLayout();
    }

    /**
     * Argument order matters to StableChatRows.merge: local rows first, server rows second.
     */
    private static JSONArray mergeSnapshots(JSONArray cached, JSONArray server) {
        return StableChatRows.merge(cached, server);
    }

    /**
     * Adds the row standing for one outgoing message; null adds nothing. Recorded voice goes
     * through the voice cache, and text uses a cached placeholder so every checkpoint appends the
     * same row object.
     */
    private static void appendPending(JSONArray messages, Object pending) throws Exception {
        if (pending == null) return;
        JSONObject recordedVoice = NativeVoiceMessages.pendingRecording(pending);
        Object requestId = field(pending, "requestId");
        if (recordedVoice != null) {
            // Recorded voice messages keep their own pending row.
            NativeChatVoiceCache.appendPending(messages, recordedVoice, requestId);
            return;
        }
        JSONObject placeholder = pendingRows.get(pending);
        if (placeholder == null) {
            placeholder = StableChatRows.textPending((String) field(pending, "text"),
                    (String) requestId, (String) field(pending, "liveAck"));
            if (placeholder == null) return;
            pendingRows.put(pending, placeholder);
        }
        StableChatRows.appendPending(messages, placeholder);
    }

    /**
     * Renders first and then checkpoints; if the render throws, the checkpoint is skipped as well.
     */
    private static void applyLiveSnapshot(Object screen, JSONArray snapshot) {
        try {
            invoke(screen, "renderTimeline");
            checkpoint(screen);
        } catch (Exception ignored) {}
    }

    /**
     * Package-level entry points that let other chat classes reach the private render,
     * read-receipt, subject and text helpers.
     */
    static void liveApply(Object screen, JSONArray snapshot) {
        applyLiveSnapshot(screen, snapshot);
    }

    static void liveMarkRead(Object screen, NativeApiClient api, String personaId) {
        acknowledgeVisible(screen, api, personaId);
    }

    static String liveSubject(String token) {
        return subject(token);
    }

    /**
     * Exact match against the row's plain text; text must not be null.
     */
    static boolean liveTextMatch(JSONObject message, String text) {
        return text.equals(messageText(message));
    }
}
