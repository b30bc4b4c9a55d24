/*
 * Keeps a per-login local cache of the images and videos found in a chat screen's messages and
 * shows them inline, in a full-screen viewer and in a date-grouped gallery. A Session is created
 * per screen object from that screen's private fields, read by reflection, and owns index.json,
 * the original and thumbnail files and the API client. index and ingest add entries; load
 * downloads an original through fetch and writes a thumbnail; Viewer, Gallery and export use the
 * result. Work runs on a shared two-thread pool, UI changes are posted to the main looper, and
 * Session.valid() is rechecked around background steps so that a logout or a closed screen stops
 * them.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local-cache first media gallery for the signed-in chat screen. */
public final class NativeMediaGallery {
  /**
   * Byte cap for one download. It is checked against the declared Content-Length and again against
   * the bytes actually read, so a server that omits or understates the length still cannot exceed
   * it.
   */
  private static final long MAX_FILE = 40L * 1024L * 1024L;
  /**
   * Budget for the .original files of one session directory. trim deletes the least recently
   * touched originals above it; thumbnails and the index are not counted.
   */
  private static final long CACHE_LIMIT = 512L * 1024L * 1024L;
  /**
   * One pool is shared by every session for indexing, downloads, decoding and export. At most two
   * of these tasks run at once, so a slow download delays queued thumbnail decodes.
   */
  private static final ExecutorService IO = Executors.newFixedThreadPool(2);
  /**
   * Callbacks and view updates from worker threads are posted here.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Keyed weakly by the screen object, so a session disappears once its screen is collected.
   * Iterating the map must hold the map's lock, as openVideo does.
   */
  private static final Map<Object, Session> SESSIONS =
      Collections.synchronizedMap(new WeakHashMap<Object, Session>());
  /**
   * Holds "scope:id" keys of downloads in progress across all sessions. The worker that adds a key
   * owns that download and must remove it; other workers wait instead of downloading the same file
   * twice.
   */
  private static final Set<String> FETCHING =
      Collections.synchronizedSet(new HashSet<String>());

  private NativeMediaGallery() {}

  /**
   * Searches the runtime class and then each superclass for the named field, so inherited fields
   * are found. It throws NoSuchFieldException only after the chain ends past Object.
   */
  private static Object field(Object owner, String name) throws Exception {
    Class<?> type = owner.getClass();
    while (type != null) {
      try {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      } catch (NoSuchFieldException ignored) {
        type = type.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }

  /**
   * Unlike field, this looks only at methods declared on the runtime class itself, not inherited
   * ones. Exceptions from the target arrive wrapped in InvocationTargetException.
   */
  private static Object invoke(Object owner, String name,
                               Class<?>[] types, Object... args) throws Exception {
    Method method = owner.getClass().getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(owner, args);
  }

  /**
   * Delegates to a static key(Object) on NativeChatHistoryCache. The string it returns becomes the
   * session scope and is compared again in Session.valid(), so a changed value marks the session
   * stale.
   */
  private static String key(Object screen) throws Exception {
    Method method = Class.forName("cn.ka587.xingling.NativeChatHistoryCache")
        .getDeclaredMethod("key", Object.class);
    method.setAccessible(true);
    return (String) method.invoke(null, screen);
  }

  /**
   * Converts dp to pixels with rounding; for example, 52 dp at density 2.75 gives 143 px.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Posting lets worker threads call this, while the toast itself is shown on the main thread.
   */
  private static void toast(final Context context, final String text) {
    MAIN.post(new Runnable() {
      @Override public void run() {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * A cached session is reused only while valid(); otherwise a fresh one replaces it. The
   * constructor throws when the screen has no accepted scope, so callers wrap this in a try.
   */
  private static Session session(Object screen) throws Exception {
    Session old = SESSIONS.get(screen);
    if (old != null && old.valid()) return old;
    Session created = new Session(screen);
    SESSIONS.put(screen, created);
    return created;
  }

  /**
   * Maps null, empty or unresolvable input to an empty string, which the later checks treat as
   * rejected.
   */
  private static String absolute(Session session, String raw) {
    try {
      return raw == null || raw.isEmpty() ? ""
          : session.api.absolute(raw);
    } catch (Exception error) {
      return "";
    }
  }

  /** Records the latest message snapshot and indexes its media off the UI thread. */
  public static void index(Object screen) {
    try {
      // The rendered timeline is refreshed on every call, even when the message JSON is unchanged,
      // because transfers, the reply limit and voice mode also feed into it.
      Session session = session(screen);
      session.renderedSnapshot = timeline(
          screen, (JSONArray) field(screen, "latestMessages"));
      final String snapshot =
          ((JSONArray) field(screen, "latestMessages")).toString();
      // Identical message text means the same media was already queued for indexing, so a repeated
      // render costs no background work.
      if (snapshot.equals(session.snapshot)) return;
      session.snapshot = snapshot;
      // The worker parses its own JSONArray from the captured string, so it never reads the
      // screen's live array while the UI thread changes it.
      IO.execute(new Runnable() { @Override public void run() {
        if (!session.valid()) return;
        try {
          ingest(session, new JSONArray(snapshot));
        } catch (Exception ignored) {
        }
      }});
    } catch (Exception ignored) {
    }
  }

  /**
   * Joins the messages JSON with the string forms of three other screen fields, separated by
   * newlines. unchanged() compares these strings, so a change in any of the four counts as a new
   * timeline.
   */
  private static String timeline(Object screen, JSONArray messages)
      throws Exception {
    return messages.toString() + "\n" + field(screen, "latestTransfers")
        + "\n" + field(screen, "replyMessageLimit")
        + "\n" + field(screen, "partialVoiceMode");
  }

  /** True when the screen is idle and its rendered timeline already matches {@code messages}. */
  public static boolean unchanged(Object screen, JSONArray messages) {
    // A null list cannot be compared, so it always means re-render.
    if (messages == null) return false;
    try {
      // A destroyed screen, an active message or a non-empty outgoing queue forces a render, so no
      // update that is still in flight is skipped.
      if (Boolean.TRUE.equals(field(screen, "destroyed"))
          || field(screen, "activeMessage") != null
          || !((Deque<?>) field(screen, "outgoingMessages")).isEmpty()) return false;
      Session session = session(screen);
      // Also requires rendered rows and a non-empty stored timeline, so the first render is never
      // skipped, even if both strings were empty.
      return ((ViewGroup) field(screen, "messages")).getChildCount() > 0
          && !session.renderedSnapshot.isEmpty()
          && session.renderedSnapshot.equals(timeline(screen, messages));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Wraps the single part in a synthetic message {"content":[part]} so that the message-level
   * helper in NativeMessageUtils can pick its primary or fallback image URL.
   */
  private static String imageUrl(JSONObject media, String id, boolean fallback)
      throws Exception {
    Method method = Class.forName("cn.ka587.xingling.NativeMessageUtils")
        .getDeclaredMethod(fallback ? "firstImageFallbackUrl" : "firstImageUrl",
            JSONObject.class, String.class);
    method.setAccessible(true);
    return (String) method.invoke(null,
        new JSONObject().put("content", new JSONArray().put(media)), id);
  }

  /**
   * Runs on an IO thread with a parsed copy of the messages. It only adds or merges entries, and
   * it writes the index once at the end rather than once per part.
   */
  private static void ingest(Session session, JSONArray messages)
      throws Exception {
    // Loads the stored index first, so entries already on disk are merged by id instead of
    // replaced.
    session.read();
    // Stops early if the login changes mid-scan; the final write() then does nothing because it
    // checks valid() too.
    for (int index = 0; index < messages.length() && session.valid(); index++) {
      JSONObject message = messages.optJSONObject(index);
      if (message == null) continue;
      // optString falls back only when a key is absent. The first of timestamp, created_at and
      // created_at_ms that is present supplies the time, even if its value is empty.
      long time = NativeMediaPolicy.timestamp(message.optString("timestamp",
          message.optString("created_at", message.optString("created_at_ms"))));
      JSONArray content = message.optJSONArray("content");
      if (content == null) continue;
      for (int part = 0; part < content.length(); part++) {
        JSONObject item = content.optJSONObject(part);
        if (item == null) continue;
        String type = item.optString("type"), raw = "", fallback = "";
        String kind;
        String path = item.optString("path");
        // A part counts as video when its type is video or video_url, or when it is a file whose
        // MIME starts with video/. Every other part goes down the image path.
        boolean video = type.equals("video") || type.equals("video_url")
            || type.equals("file") && (item.optString("mime").startsWith("video/")
            || path.toLowerCase(Locale.ROOT).matches(""));
        if (video) {
          kind = "video";
          Object nested = item.opt("video_url");
          // Accepts both shapes of video_url, an object carrying url or a plain string, and falls
          // back to url when video_url is absent.
          raw = nested instanceof JSONObject
              ? ((JSONObject) nested).optString("url")
              : item.optString("video_url", item.optString("url"));
          // With no URL, a local path is turned into an address from the persona and the bare file
          // name. Backslashes are normalised first, so a path of C:\clips\a b.mp4 yields the
          // segment a%20b.mp4.
          if (raw.isEmpty() && !path.isEmpty()) {
            raw = NativePayloadProtection.s("") + Uri.encode(session.persona) + "/"
                + Uri.encode(new File(path.replace('\\', '/')).getName());
          }
        } else {
          kind = "image";
          // Images get both a primary and a fallback address; videos never carry a fallback here.
          raw = imageUrl(item, session.persona, false);
          fallback = imageUrl(item, session.persona, true);
        }
        // Relative addresses are resolved by the API client. Parts whose address is empty or
        // rejected by the media policy are not indexed.
        raw = absolute(session, raw);
        fallback = absolute(session, fallback);
        if (!raw.isEmpty() && NativeMediaPolicy.allowed(raw, session.base)) {
          // add merges by kind and URL, so the same part seen in several snapshots stays one entry
          // that keeps the latest non-zero time.
          session.add(raw, fallback, kind, time);
        }
      }
    }
    session.write();
  }

  /**
   * Downloads address into a temporary .part file in the session directory and returns it only
   * after the size and format checks pass. The caller must rename or delete the file.
   */
  private static File fetch(Session session, String address, boolean video)
      throws Exception {
    if (!session.valid()) throw new SecurityException("登录状态已变化");
    // Redirects are followed by hand, at most five responses in total. Each hop is checked against
    // the media policy again, so a redirect cannot leave the allowed addresses.
    for (int jumps = 0; jumps < 5; jumps++) {
      if (!NativeMediaPolicy.allowed(address, session.base))
        throw new IOException("不安全的媒体地址");
      HttpURLConnection connection = null;
      File output = null;
      try {
        // Same-origin addresses go through the API client's openMedia with the session cookie;
        // other allowed hosts get a plain connection that carries no cookie.
        connection = NativeMediaPolicy.sameOrigin(address, session.base)
            ? (HttpURLConnection) invoke(session.api, "openMedia",
                new Class<?>[]{String.class, String.class, String.class},
                address, "GET", (String) invoke(session.api, "sessionCookie",
                    new Class<?>[0]))
            : (HttpURLConnection) new URL(address).openConnection();
        // Automatic redirects are off, so every Location passes through the policy check at the
        // top of the loop.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        int code = connection.getResponseCode();
        if (code >= 300 && code < 400) {
          String location = connection.getHeaderField("Location");
          if (location == null) throw new IOException("媒体重定向错误");
          address = new URL(new URL(address), location).toString();
          continue;
        }
        // Missing makes load mark the entry expired. Other failures only report an error.
        if (NativeMediaPolicy.expired(code)) throw new Missing();
        if (code < 200 || code >= 300) {
          throw new IOException(code == 401 || code == 403 ? "请重新登录后查看" : "网络暂时失败，请稍后重试");
        }
        // An unknown length is -1 and passes this check; the running count below still enforces
        // the cap.
        if (connection.getContentLengthLong() > MAX_FILE)
          throw new IOException("媒体超过40MB，请从原消息打开");
        // Created inside the session directory so that the later rename to the .original name
        // stays on one filesystem. The .part suffix keeps trim from counting it.
        output = File.createTempFile("incoming-", ".part", session.dir);
        long total = 0;
        try (InputStream input = connection.getInputStream();
             FileOutputStream file = new FileOutputStream(output)) {
          byte[] buffer = new byte[32768];
          int read;
          while ((read = input.read(buffer)) != -1) {
            total += read;
            // Checked after every chunk of up to 32 KiB, so a download stops within one chunk of
            // passing the cap or of a login change.
            if (total > MAX_FILE || !session.valid()) {
              throw new IOException("下载已取消或文件过大");
            }
            file.write(buffer, 0, read);
          }
          // Synced to disk before validation and rename, so a .original name is only ever given to
          // fully written data.
          file.getFD().sync();
        }
        // An empty body, or a file that cannot be parsed as the expected kind, is rejected before
        // it can be cached.
        if (total == 0 || !validFile(output, video))
          throw new IOException("媒体格式无效，未保存到相册");
        return output;
      } catch (Throwable error) {
        // Any failure, including the checks above, removes the partial file before the error
        // propagates.
        if (output != null) output.delete();
        throw error;
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
    // Reached only when all five responses were redirects.
    throw new IOException("媒体重定向次数过多");
  }

  /**
   * A video is accepted when the platform retriever reports a positive duration, an image when a
   * bounds-only decode yields positive dimensions. Any exception counts as invalid, including a
   * missing duration that makes parseLong fail.
   */
  private static boolean validFile(File file, boolean video) {
    try {
      if (video) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
          retriever.setDataSource(file.getAbsolutePath());
          long duration = Long.parseLong(retriever.extractMetadata(
              android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
          return duration > 0;
        } finally {
          retriever.release();
        }
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      return options.outWidth > 0 && options.outHeight > 0;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Decodes with the smallest power-of-two sample size that brings the longest side to at most
   * edge. A 4000 px side with edge 900 tries 4000, 2000 and 1000, then stops at 8, giving 500 px.
   * Unreadable bounds leave the sample at 1 and the decode returns null, as does running out of
   * memory.
   */
  private static Bitmap decode(File file, int edge) {
    if (file == null || !file.isFile()) return null;
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), bounds);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > edge)
        options.inSampleSize *= 2;
      return BitmapFactory.decodeFile(file.getPath(), options);
    } catch (OutOfMemoryError ignored) {
      return null;
    }
  }

  /**
   * Shrinks to 12x12 and scales back to 192x192 without filtering, which gives a coarse square
   * placeholder for expired media. The aspect ratio is dropped and the source is left for the
   * caller.
   */
  private static Bitmap blurred(Bitmap source) {
    if (source == null) return null;
    Bitmap small = Bitmap.createScaledBitmap(source, 12, 12, true);
    Bitmap blurred = Bitmap.createScaledBitmap(small, 192, 192, false);
    // createScaledBitmap may return the source itself when the sizes match, and that bitmap
    // belongs to the caller.
    if (small != source) small.recycle();
    return blurred;
  }

  /**
   * Writes a 96 px wide JPEG thumbnail next to the original. All errors are swallowed, so callers
   * check whether the thumbnail file exists afterwards.
   */
  private static void thumbnail(Session session, Entry entry, File original) {
    android.graphics.Bitmap shot = null;
    try {
      if (entry.kind.equals("video")) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
          retriever.setDataSource(original.getPath());
          // The frame at time zero stands in as the video thumbnail.
          shot = retriever.getFrameAtTime(0);
        } finally {
          retriever.release();
        }
      } else shot = decode(original, 96);
      if (shot == null) return;
      // Height follows the aspect ratio and is clamped to 1..192. A 300x900 frame gives 288,
      // clamped to 192; a 900x300 frame gives 32.
      Bitmap scaled = Bitmap.createScaledBitmap(shot, 96,
          Math.max(1, Math.min(192, Math.round(
              shot.getHeight() * 96f / shot.getWidth()))), true);
      // AtomicFile keeps any previous thumbnail intact until the new one is complete.
      android.util.AtomicFile atomic = new android.util.AtomicFile(session.thumb(entry));
      FileOutputStream output = null;
      try {
        output = atomic.startWrite();
        scaled.compress(Bitmap.CompressFormat.JPEG, 65, output);
        atomic.finishWrite(output);
      } catch (Exception ignored) {
        if (output != null) atomic.failWrite(output);
      }
      if (scaled != shot) scaled.recycle();
    } catch (Exception | OutOfMemoryError ignored) {
    } finally {
      if (shot != null) shot.recycle();
    }
  }

  /**
   * Deletes the least recently modified originals until the directory's .original total is at or
   * below CACHE_LIMIT. load refreshes the modified time on each cache hit, so this evicts by last
   * use. Thumbnails stay, so evicted media still shows in the gallery.
   */
  private static void trim(Session session) {
    File[] files = session.dir.listFiles((file, name) -> name.endsWith(".original"));
    if (files == null) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    long total = 0;
    for (File file : files) total += file.length();
    for (File file : files) {
      if (total <= CACHE_LIMIT) return;
      long size = file.length();
      if (file.delete()) total -= size;
    }
  }

  /**
   * Resolves an entry to a local file on the IO pool: a cached original, else an existing
   * thumbnail when needOriginal is false, else a download. The callback runs on the main thread
   * with either a file and an empty error or null and a message. It does not run at all if the
   * session became invalid.
   */
  private static void load(final Session session, final Entry entry,
                           final boolean needOriginal, final Loaded callback) {
    IO.execute(() -> {
      File result = null;
      String error = "";
      boolean ownsFetch = false;
      String fetchKey = session.scope + ":" + entry.id;
      File output = null;
      try {
        if (!session.valid()) return;
        session.read();
        output = session.original(entry);
        if (output.isFile()) {
          // Refreshing the time marks the original as recently used for trim.
          output.setLastModified(System.currentTimeMillis());
          result = output;
        } else if (!needOriginal && session.thumb(entry).isFile())
          result = session.thumb(entry);
        else {
          // An entry already known to be expired is not requested again; only its local files can
          // be shown.
          if (entry.expired) throw new Missing();
          boolean changed = false;
          // Waits for another worker holding the same key, polling every 100 ms for up to 350
          // attempts (about 35 seconds). It gives up early if the session turns invalid.
          for (int attempt = 0; !changed && attempt < 350; attempt++) {
            changed = FETCHING.add(fetchKey);
            if (!changed) {
              if (!session.valid()) return;
              Thread.sleep(100);
            }
          }
          if (!changed) throw new IOException("媒体正在下载，请稍后重试");
          ownsFetch = true;
          // The previous holder may have finished this very download while this worker waited, so
          // the file is checked again after claiming the key.
          if (output.isFile()) result = output;
          else {
            File downloaded = null;
            try {
              downloaded = fetch(session, entry.url, entry.kind.equals("video"));
            } catch (Exception primary) {
              if (entry.fallback.isEmpty() || entry.fallback.equals(entry.url))
                throw primary;
              try {
                downloaded = fetch(session, entry.fallback, entry.kind.equals("video"));
              } catch (Exception fallback) {
                // The entry is marked expired only when both addresses report Missing; otherwise
                // the fallback's error is reported.
                throw primary instanceof Missing && fallback instanceof Missing
                    ? new Missing() : fallback;
              }
            }
            try {
              if (!session.valid()) return;
              // The thumbnail is made from the downloaded file before the rename, so the gallery
              // has one as soon as the original exists.
              thumbnail(session, entry, downloaded);
              // Both files are in the session directory, so renameTo moves the file rather than
              // copying it.
              if (!downloaded.renameTo(output))
                throw new IOException("本地空间不足，无法保存");
              result = needOriginal ? output : session.thumb(entry);
              // Runs after the new original is in place, so the file just downloaded is the newest
              // and is evicted last.
              trim(session);
              entry.expired = false;
              session.write();
            } finally {
              // After a successful rename the temporary path no longer exists, so this only cleans
              // up failed or abandoned downloads.
              if (downloaded != null) downloaded.delete();
            }
          }
        }
      } catch (Missing missing) {
        // Expiry is persisted, so later loads skip the network and viewers show the blurred
        // thumbnail.
        entry.expired = true;
        session.write();
        error = missing.getMessage();
      } catch (Exception given) {
        error = given.getMessage() == null ? "下载失败，请重试" : given.getMessage();
      } finally {
        // Only the worker that added the key removes it, so a waiting worker that gave up cannot
        // release another worker's claim.
        if (ownsFetch) FETCHING.remove(fetchKey);
      }
      final File ready = result;
      final String message = error;
      // The session is checked again on the main thread because it may have changed while the work
      // was queued.
      MAIN.post(() -> {
        if (session.valid()) callback.done(ready, message);
      });
    });
  }

  /** Public seam for the message area's visible image slots. */
  public static void bindImage(Object screen, ImageView slot, String raw,
                               String fallback) {
    // Prepares an inline chat image: it registers the address in the index, opens the viewer on
    // tap and fills the slot from the cache or a download.
    try {
      Session session = session(screen);
      String url = absolute(session, raw);
      String fallbackUrl = absolute(session, fallback);
      // Addresses rejected by the policy leave the slot untouched.
      if (!NativeMediaPolicy.allowed(url, session.base)) return;
      slot.setMinimumWidth(dp(session.context, 150));
      slot.setMinimumHeight(dp(session.context, 110));
      slot.setContentDescription("");
      IO.execute(() -> {
        if (!session.valid()) return;
        // Time 0 never overwrites a timestamp recorded by ingest.
        Entry entry = session.add(url, fallbackUrl, "image", 0L);
        session.write();
        MAIN.post(() -> {
          if (!session.valid() || !slot.isAttachedToWindow()) return;
          // The entry id in the tag is compared after each asynchronous step. A slot reused for
          // another image has a different tag, and the stale result is dropped.
          slot.setTag(entry.id);
          slot.setOnClickListener(view -> preview(session, entry));
          load(session, entry, true, (file, error) -> {
            if (!entry.id.equals(slot.getTag()) || !slot.isAttachedToWindow()) return;
            IO.execute(() -> {
              // Decoding is capped at 900 px. When no file arrives, an existing thumbnail is used
              // instead, blurred if the entry is expired.
              Bitmap source = decode(file != null ? file : session.thumb(entry), 900);
              if (file == null && entry.expired) source = blurred(source);
              Bitmap ready = source;
              MAIN.post(() -> {
                if (session.valid() && entry.id.equals(slot.getTag())
                    && slot.isAttachedToWindow()) {
                  if (ready != null) slot.setImageBitmap(ready);
                  // Load errors are exposed through the content description rather than a toast.
                  slot.setContentDescription(error.isEmpty() ? "" : error);
                }
              });
            });
          });
        });
      });
    } catch (Exception ignored) {
    }
  }

  /** Opens a video in the visible chat screen whose API client is {@code client}. */
  public static void openVideo(Context context, Object client, String raw) {
    // Iterating a synchronized map requires holding the map's lock.
    synchronized (SESSIONS) {
      for (Session candidate : SESSIONS.values()) {
        try {
          // A collected screen makes field throw, and the catch below treats that session as
          // skipped.
          View candidateRoot = (View) field(candidate.screen.get(), "root");
          // Picks the first session that shares the same client instance and whose screen is live,
          // attached and shown, so the video opens over the chat being displayed.
          if (candidate.api != client || !candidate.valid()
              || !candidateRoot.isAttachedToWindow()
              || !candidateRoot.isShown()) continue;
          String url = absolute(candidate, raw);
          if (!NativeMediaPolicy.allowed(url, candidate.base)) continue;
          IO.execute(() -> {
            // Adding the entry and writing the index happen on the IO pool. The viewer is built
            // back on the main thread after visibility is rechecked.
            Entry entry = candidate.add(url, "", "video", 0L);
            candidate.write();
            MAIN.post(() -> {
              if (!candidate.valid() || !candidateRoot.isAttachedToWindow()
                  || !candidateRoot.isShown()) return;
              preview(candidate, entry);
            });
          });
          // Only the first matching session handles the video. The toast below appears only when
          // no session matched or every match threw.
          return;
        } catch (Exception ignored) {
        }
      }
    }
    toast(context, "请返回当前聊天后重新打开视频");
  }

  /**
   * Shared styling for dialog text: headers, filter tabs, status lines and tile labels all start
   * from this button with a 52 dp minimum height.
   */
  private static TextView button(Context context, String text) {
    TextView value = new TextView(context);
    value.setText(text);
    value.setContentDescription(text);
    value.setTextColor(0xffeeeeee);
    value.setTextSize(15f);
    value.setGravity(Gravity.CENTER);
    value.setPadding(dp(context, 12), dp(context, 14), dp(context, 12), dp(context, 14));
    value.setMinHeight(dp(context, 52));
    return value;
  }

  /**
   * Shows content full screen in a dialog and pads it by the system-bar insets. From API 30 the
   * inset types also include the display cutout, replacing the older system-window values.
   */
  private static Dialog dialog(Context context, View content) {
    content.setOnApplyWindowInsetsListener((view, insets) -> {
      int left = insets.getSystemWindowInsetLeft();
      int top = insets.getSystemWindowInsetTop();
      int right = insets.getSystemWindowInsetRight();
      int bottom = insets.getSystemWindowInsetBottom();
      if (Build.VERSION.SDK_INT >= 30) {
        Insets safe = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        left = safe.left; top = safe.top; right = safe.right; bottom = safe.bottom;
      }
      view.setPadding(left, top, right, bottom);
      return insets;
    });
    Dialog value = new Dialog(context, android.R.style.Theme_Material_NoActionBar);
    value.setContentView(content);
    // The window exists after show(), so its layout and bar colours are set afterwards;
    // requestApplyInsets then lets the listener pad the content.
    value.show();
    if (value.getWindow() != null) {
      value.getWindow().setLayout(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT);
      value.getWindow().setStatusBarColor(0xff101218);
      value.getWindow().setNavigationBarColor(0xff101218);
    }
    content.requestApplyInsets();
    return value;
  }

  /**
   * Both callbacks are invoked on the main thread, by load and by export respectively.
   */
  private interface Loaded { void done(File file, String error); }
  private interface Exported { void done(String message); }

  /**
   * Per-screen state bound to one signed-in scope: its cache directory, the in-memory index and
   * the API client. read, write, add and list are synchronized on the session, so worker threads
   * and the UI share one index.
   */
  private static final class Session {
    final WeakReference<Object> screen;
    final Context context;
    final NativeApiClient api;
    final String scope, persona, base;
    final File dir;
    final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    boolean loaded;
    /**
     * snapshot is the last message JSON queued for indexing; renderedSnapshot is the last timeline
     * string that unchanged() compares against.
     */
    String snapshot = "", renderedSnapshot = "";
    /**
     * Points at the open gallery, so showGallery can reuse it instead of stacking a second dialog.
     */
    WeakReference<Gallery> gallery = new WeakReference<>(null);

    Session(Object owner) throws Exception {
      screen = new WeakReference<>(owner);
      context = (Context) field(owner, "context");
      api = (NativeApiClient) field(owner, "api");
      scope = key(owner);
      persona = (String) field(owner, "personaId");
      base = (String) field(api, "sessionBaseUrl");
      // Only scopes of h_ followed by 64 lowercase hex digits are accepted, so screens without
      // such a key never get a cache directory.
      if (scope == null || !scope.matches("h_[a-f0-9]{64}"))
        throw new SecurityException("登录后才可读取媒体缓存");
      // Each scope gets its own directory under the no-backup files area, so different logins
      // never share cached media.
      dir = new File(new File(context.getNoBackupFilesDir(), "chat_media_v1"), scope);
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cache directory");
    }

    /**
     * True only while the screen object still exists, is not destroyed and still yields the same
     * key. A changed key stops every later step of this session that checks valid().
     */
    boolean valid() {
      try {
        Object active = screen.get();
        return active != null && !Boolean.TRUE.equals(field(active, "destroyed"))
            && scope.equals(key(active));
      } catch (Exception ignored) {
        return false;
      }
    }

    /**
     * Loads index.json at most once per session. loaded is set before reading, so a corrupt or
     * oversized file is not retried and the session starts empty.
     */
    synchronized void read() {
      if (loaded) return;
      loaded = true;
      try {
        // AtomicFile ensures the reader sees either the old published index or a complete replacement.
        byte[] data = new android.util.AtomicFile(new File(dir, "index.json")).readFully();
        // An index above 12 MiB is ignored rather than parsed.
        if (data.length > 12L * 1024L * 1024L) return;
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        for (int index = 0; index < array.length(); index++) {
          JSONObject object = array.optJSONObject(index);
          if (object == null) continue;
          Entry entry = new Entry(object.optString("url"), object.optString("fallback"),
              object.optString("kind"), object.optLong("time"));
          entry.expired = object.optBoolean("expired");
          // Entries whose stored id does not match the hash recomputed from kind and URL are
          // dropped.
          if (entry.id.equals(object.optString("id"))) entries.put(entry.id, entry);
        }
      } catch (Exception ignored) {
      }
    }

    /**
     * Rewrites the whole index from memory. It is skipped once the session is invalid, so a stale
     * session cannot overwrite the index.
     */
    synchronized void write() {
      if (!valid()) return;
      android.util.AtomicFile atomic = new android.util.AtomicFile(new File(dir, "index.json"));
      FileOutputStream output = null;
      try {
        JSONArray array = new JSONArray();
        for (Entry entry : entries.values()) array.put(entry.json());
        output = atomic.startWrite();
        output.write(array.toString().getBytes("UTF-8"));
        atomic.finishWrite(output);
      } catch (Exception ignored) {
        // failWrite discards the new file and leaves the previous index in place.
        if (output != null) atomic.failWrite(output);
      }
    }

    /**
     * Returns the existing entry for the same kind and URL, updating its time only for a positive
     * value and its fallback only for a non-empty one; url, kind and expired are kept. For
     * example, an image first added by bindImage with time 0 gets its real time when ingest later
     * sees the message.
     */
    synchronized Entry add(String url, String fallback, String kind, long time) {
      read();
      Entry value = new Entry(url, fallback, kind, time);
      Entry old = entries.get(value.id);
      if (old != null) {
        if (time > 0) old.time = time;
        if (fallback != null && !fallback.isEmpty()) old.fallback = fallback;
        return old;
      }
      entries.put(value.id, value);
      return value;
    }

    /**
     * Filter 0 returns everything, 1 only images and 2 only non-images, sorted newest first. Ties
     * keep index order because Collections.sort is stable.
     */
    synchronized List<Entry> list(int filter) {
      read();
      ArrayList<Entry> result = new ArrayList<>();
      for (Entry entry : entries.values()) {
        if (filter != 0 && (filter == 1) != entry.kind.equals("image")) continue;
        result.add(entry);
      }
      Collections.sort(result, (left, right) -> Long.compare(right.time, left.time));
      return result;
    }

    /**
     * Cached originals and thumbnails are named by entry id inside the scope directory.
     */
    File original(Entry entry) { return new File(dir, entry.id + ".original"); }
    File thumb(Entry entry) { return new File(dir, entry.id + ".jpg"); }
  }

  /**
   * One cached media item. id is a hash of kind and URL, so the same URL as an image and as a
   * video gives two entries, and the fallback is not part of the identity.
   */
  private static final class Entry {
    String id, url, fallback, kind, name; long time; boolean expired;
    Entry(String raw, String previous, String type, long seconds) {
      url = raw; fallback = previous == null ? "" : previous; kind = type; time = seconds;
      id = NativeMediaPolicy.hash(type + "\n" + raw);
      // name is a display label only and is not stored in the index.
      name = type.equals("video") ? "视频" : "图片";
    }
    JSONObject json() throws Exception {
      return new JSONObject().put("id", id).put("url", url).put("fallback", fallback)
          .put("kind", kind).put("time", time).put("expired", expired);
    }
  }

  /**
   * Signals that the server no longer has the file; load catches it separately to mark the entry
   * expired.
   */
  private static final class Missing extends IOException {
    Missing() { super("原文件已过期，仅可查看本地缩略图"); }
  }

  /**
   * Full-screen list of the session's cached media, grouped by day, with filter tabs. While open
   * it walks the server's date list one date at a time, ingests each day's messages and refreshes
   * the list, so older media appears gradually.
   */
  private static final class Gallery {
    final Session session; final Dialog dialog; final ListView list; final TextView status;
    /**
     * refreshGeneration lets only the newest refresh apply its result; readDates remembers the
     * dates this gallery has already requested.
     */
    final TextView[] filtersUi = new TextView[3]; int filter, refreshGeneration; final Set<String> readDates = new HashSet<>();
    boolean closed;

    Gallery(Session value) {
      session = value; Context context = session.context;
      LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(0xff101218);
      TextView title = button(context, "");
      root.addView(title);
      LinearLayout filters = new LinearLayout(context);
      String[] labels = {"全部", "图片", "视频"};
      for (int i = 0; i < 3; i++) {
        TextView item = button(context, labels[i]); filtersUi[i] = item;
        filters.addView(item, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final int mode = i;
        item.setOnClickListener(view -> { filter = mode; paintFilters(); refresh(false); });
      }
      root.addView(filters);
      status = button(context, "读取本地媒体索引…"); root.addView(status);
      list = new ListView(context); list.setDivider(null);
      root.addView(list, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
      TextView note = button(context, "服务器过期后，仅本地原文件可查看、保存；缩略图不可恢复原图。");
      note.setTextSize(12f); root.addView(note);
      dialog = NativeMediaGallery.dialog(context, root);
      session.gallery = new WeakReference<>(this);
      // closed turns true on dismiss, and pending callbacks check active() before touching views.
      dialog.setOnDismissListener(done -> closed = true);
      title.setOnClickListener(view -> dialog.dismiss());
      // Shows the local index first, then starts fetching history dates.
      paintFilters(); refresh(); dates();
    }

    /**
     * Callbacks use this to drop their work once the dialog is dismissed or hidden, or the login
     * changes.
     */
    boolean active() { return !closed && dialog.isShowing() && session.valid(); }

    void paintFilters() {
      for (int i = 0; i < filtersUi.length; i++) {
        filtersUi[i].setTextColor(i == filter ? 0xff8dcaff : 0xffeeeeee);
        filtersUi[i].setBackgroundColor(i == filter ? 0xff202e43 : 0);
        filtersUi[i].setSelected(i == filter);
      }
    }

    void refresh() { refresh(true); }

    /**
     * Rebuilds the adapter from a fresh index list fetched on the IO pool. Each call takes a new
     * generation number and only the latest result is applied, so a slow older list cannot replace
     * a newer filter.
     */
    void refresh(boolean preserveAnchor) {
      final int generation = ++refreshGeneration;
      final int requested = filter;
      IO.execute(() -> {
        List<Entry> entries = session.list(requested);
        MAIN.post(() -> {
          if (!active() || generation != refreshGeneration) return;
          // With preserveAnchor, the first visible row (a date header or the first entry of a row)
          // and its pixel offset are restored after the rebuild, so rows inserted above do not
          // shift the view. A filter change passes false and starts at the top.
          String anchor = preserveAnchor
              && list.getAdapter() instanceof MediaRows
              && list.getChildCount() > 0
              ? ((MediaRows) list.getAdapter()).anchor(
              list.getFirstVisiblePosition()) : null;
          int offset = preserveAnchor && list.getChildCount() > 0
              ? list.getChildAt(0).getTop() : 0;
          MediaRows adapter = new MediaRows(this, entries);
          list.setAdapter(adapter);
          if (anchor != null) {
            int position = adapter.position(anchor);
            if (position >= 0) list.setSelectionFromTop(position, offset);
          }
        });
      });
    }

    /**
     * Requests the list of dates that have messages; on failure the gallery keeps showing the
     * local cache.
     */
    void dates() {
      session.api.get(NativePayloadProtection.s("") + Uri.encode(session.persona) + "/messages/dates", response -> {
        if (!active()) return;
        if (response == null || !response.isSuccessful()) {
          status.setText("离线/历史读取失败 · 显示本地缓存");
          return;
        }
        JSONArray dates = response.data.optJSONArray("dates");
        if (dates == null) {
          status.setText("日期目录读取失败 · 显示本地缓存");
          return;
        }
        nextDate(dates, 0);
      });
    }

    /**
     * Processes dates strictly one after another. Each step requests one day's messages, ingests
     * them off the main thread and then calls itself with the next index; the chain stops when the
     * dialog is no longer active.
     */
    void nextDate(JSONArray dates, int index) {
      if (!active()) return;
      if (index >= dates.length()) {
        status.setText("全部日期已读取 · " + session.list(0).size() + " 项");
        refresh();
        return;
      }
      Object raw = dates.opt(index);
      String date = raw instanceof JSONObject
          ? ((JSONObject) raw).optString("date") : String.valueOf(raw);
      // Values that are not YYYY-MM-DD, and dates this gallery already requested, are skipped
      // without a request.
      if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || !readDates.add(date)) {
        nextDate(dates, index + 1); return;
      }
      status.setText("读取历史日期 " + (index + 1) + "/" + dates.length() + " · " + date);
      final String loading = date;
      session.api.get(NativePayloadProtection.s("") + Uri.encode(session.persona)
          + "/messages?date=" + Uri.encode(date), response -> {
        if (!active()) return;
        if (response == null || !response.isSuccessful()) {
          status.setText("历史读取中断 · 点击此处重试（本地缓存保留）");
          // The date is forgotten again, so the retry tap, which restarts at the same index, does
          // not skip it. The listener removes itself, so one tap triggers one retry.
          readDates.remove(loading);
          status.setOnClickListener(view -> { status.setOnClickListener(null); nextDate(dates, index); });
          return;
        }
        JSONArray messages = response.data.optJSONArray("messages");
        // A response without a messages array ends the walk.
        if (messages == null) { status.setText(""); return; }
        IO.execute(() -> {
          try { if (session.valid()) ingest(session, messages); }
          catch (Exception ignored) {}
          // Refreshing with the anchor before moving to the next date keeps the visible position
          // while newly ingested media appear.
          MAIN.post(() -> { if (active()) { refresh(); nextDate(dates, index + 1); } });
        });
      });
    }
  }

  /**
   * Flattens the sorted entries into ListView rows: a date string opens each new day, followed by
   * lists of up to four entries. Entries must arrive newest first, as Session.list returns them,
   * so each day forms one contiguous group.
   */
  private static final class MediaRows extends BaseAdapter {
    final Gallery gallery; final List<Object> rows = new ArrayList<>();

    MediaRows(Gallery owner, List<Entry> entries) {
      gallery = owner; String current = "";
      List<Entry> row = null;
      for (Entry entry : entries) {
        String date = NativeMediaPolicy.day(entry.time);
        // For days A,A,A,A,A,B this yields A, [1..4], [5], B, [6]; a new day always starts a new
        // row.
        if (!date.equals(current)) { rows.add(date); current = date; row = null; }
        if (row == null || row.size() == 4) { row = new ArrayList<>(); rows.add(row); }
        row.add(entry);
      }
    }

    /**
     * Names a row by its content instead of its position, so refresh can find it after rows shift:
     * "d:" plus the date, or "e:" plus the id of the row's first entry.
     */
    String anchor(int firstVisible) {
      if (firstVisible < 0 || firstVisible >= rows.size()) return null;
      Object row = rows.get(firstVisible);
      return row instanceof String ? "d:" + row : "e:" +
          ((Entry) ((List<?>) row).get(0)).id;
    }

    int position(String anchor) {
      for (int i = 0; i < rows.size(); i++) {
        if (anchor.equals(anchor(i))) return i;
      }
      return -1;
    }

    public int getCount() { return rows.size(); }
    public Object getItem(int position) { return rows.get(position); }
    public long getItemId(int position) { return position; }

    /**
     * Builds new views on every call and ignores the recycled view, so each row shown starts its
     * own thumbnail decodes.
     */
    @Override public View getView(int position, View reuse, ViewGroup parent) {
      Context context = gallery.session.context; Object value = rows.get(position);
      if (value instanceof String) {
        TextView header = button(context, (String) value);
        header.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        header.setTextSize(14f); return header;
      }
      LinearLayout line = new LinearLayout(context);
      line.setPadding(dp(context, 4), dp(context, 2), dp(context, 4), dp(context, 2));
      List<?> row = (List<?>) value;
      // Square cells: the screen width minus 20 dp for padding and margins, split four ways.
      int side = (context.getResources().getDisplayMetrics().widthPixels
          - dp(context, 20)) / 4;
      for (Object raw : row) {
        Entry entry = (Entry) raw; FrameLayout frame = new FrameLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, side, 1f);
        params.setMargins(dp(context, 2), 0, dp(context, 2), 0);
        line.addView(frame, params);
        frame.setBackgroundColor(0xff252a36);
        ImageView image = new ImageView(context); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView label = button(context, entry.expired ? "已过期" : entry.kind.equals("video") ? "▶ 视频" : "图片");
        label.setTextSize(11f); label.setPadding(0, 0, 0, dp(context, 4));
        label.setBackgroundColor(0x66202020); frame.addView(label, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 24), Gravity.BOTTOM));
        frame.setContentDescription(NativeMediaPolicy.day(entry.time) + " " + entry.name);
        frame.setOnClickListener(view -> { if (gallery.active())
          preview(gallery.session, entry, true); });
        // Reads the thumbnail off the main thread and regenerates it from a cached original when
        // it is missing. An expired entry without its original is shown blurred.
        IO.execute(() -> {
          File original = gallery.session.original(entry);
          File thumb = gallery.session.thumb(entry);
          Bitmap bitmap = decode(thumb, 200);
          if (bitmap == null && original.isFile()) {
            thumbnail(gallery.session, entry, original); bitmap = decode(thumb, 200);
          }
          if (entry.expired && !original.isFile()) bitmap = blurred(bitmap);
          Bitmap ready = bitmap;
          MAIN.post(() -> { if (gallery.active() && image.isAttachedToWindow()
              && ready != null) image.setImageBitmap(ready); });
        });
        // Fetch a missing image thumbnail once the cell has stayed visible for a moment.
        if (entry.kind.equals("image"))
          image.postDelayed(new Runnable() { @Override public void run() {
            // After 500 ms the cell must still be attached and on screen. Only then is a missing
            // thumbnail of a non-expired image fetched, so fast scrolling does not start
            // downloads. Videos are never fetched from the grid.
            if (!gallery.active() || !image.isAttachedToWindow()
                || !image.getGlobalVisibleRect(new Rect())) return;
            // needOriginal false lets load return an existing thumbnail, or download the original
            // and write the thumbnail from it.
            if (!gallery.session.thumb(entry).isFile() && !entry.expired) load(
                gallery.session, entry, false, (file, error) -> { if (gallery.active()
                && image.isAttachedToWindow()) { IO.execute(() -> {
              Bitmap ready = decode(gallery.session.thumb(entry), 200);
              MAIN.post(() -> { if (gallery.active() && image.isAttachedToWindow()
                  && ready != null) image.setImageBitmap(ready); });
            }); if (entry.expired) label.setText("已过期"); }});
          }}, 500);
      }
      // Pads short rows with empty weighted views, so cells keep the same width as in full rows.
      for (int empty = row.size(); empty < 4; empty++) {
        line.addView(new View(context), new LinearLayout.LayoutParams(0, side, 1f));
      }
      return line;
    }
  }

  /** Swipe-down-to-dismiss surface; a plain tap runs {@code tap}. */
  private static final class SwipeCanvas extends FrameLayout {
    /**
     * Runs when a swipe down is long or fast enough.
     */
    Runnable dismiss;
    /**
     * Runs for a touch that neither dragged nor moved 10 dp or more on either axis.
     */
    Runnable tap;
    /**
     * dx and dy are measured from the first touch in screen coordinates. multiple is set once a
     * second finger lands and blocks both dragging and tapping for the rest of the gesture.
     */
    private float startX, startY, dx, dy; private boolean dragging, multiple;
    private VelocityTracker velocity; SwipeCanvas(Context c){super(c); setContentDescription(""); setClickable(true);}
    /**
     * Intercepts every touch, so child views such as the image or the VideoView never receive one
     * and this view handles all gestures.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent e){return true;}
    /**
     * Animates back to the unmoved, unscaled state.
     */
    void reset(){animate().translationY(0).scaleX(1).scaleY(1).setDuration(160).start();}
    @Override public boolean performClick(){super.performClick(); if(tap!=null)tap.run(); return true;}
    /**
     * Raw coordinates are used because the view itself moves while dragging. For the same reason,
     * the velocity tracker gets copies of the events shifted to screen coordinates.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
      int action = event.getActionMasked(); if(action==MotionEvent.ACTION_DOWN){
      // Cancels any running reset animation, so a new gesture starts from the resting position.
      animate().cancel();setTranslationY(0);setScaleX(1);setScaleY(1);
      startX=event.getRawX();startY=event.getRawY();dx=dy=0;multiple=dragging=false; if(velocity!=null)velocity.recycle();
      velocity=VelocityTracker.obtain();MotionEvent q=MotionEvent.obtain(event);q.offsetLocation(event.getRawX()-event.getX(),event.getRawY()-event.getY());velocity.addMovement(q);q.recycle();return true;}if(velocity!=null){
      MotionEvent q=MotionEvent.obtain(event);q.offsetLocation(event.getRawX()-event.getX(),event.getRawY()-event.getY());velocity.addMovement(q);q.recycle();}
      // A second finger cancels the drag and snaps back.
      if(action==MotionEvent.ACTION_POINTER_DOWN){multiple=true;dragging=false;reset();return true;}
      dx=event.getRawX()-startX;dy=event.getRawY()-startY;if(action==MotionEvent.ACTION_MOVE&&!multiple){
      // Dragging starts once the finger moves more than 10 dp down and mostly vertically, with dy
      // above 1.2 times |dx|. The view then follows the finger and shrinks by 0.35 times the
      // dragged fraction of its height, never below 0.84: 400 px on a 2000 px view gives 0.93.
      if(dy>dp(getContext(),10)&&dy>Math.abs(dx)*1.2f)dragging=true;if(dragging){float y=Math.max(0,dy);setTranslationY(y);float s=1-Math.min(.16f,y/Math.max(1,getHeight())*.35f);setScaleX(s);setScaleY(s);}
      // Velocity is in pixels per second. It is computed on release or cancel, and the tracker is
      // then recycled.
      return true;}if(action!=MotionEvent.ACTION_UP&&action!=MotionEvent.ACTION_CANCEL)return true;float vy=0;if(velocity!=null){velocity.computeCurrentVelocity(1000);vy=velocity.getYVelocity();velocity.recycle();velocity=null;}
      // Closes on release after a drag of at least 96 dp, or at least 24 dp while moving down
      // faster than 550 dp per second. A cancel never closes.
      boolean close=action==MotionEvent.ACTION_UP&&!multiple&&dragging&&(dy>=dp(getContext(),96)||dy>=dp(getContext(),24)&&vy>dp(getContext(),550));if(close){if(dismiss!=null)dismiss.run();}else{reset();
      if(action==MotionEvent.ACTION_UP&&!multiple&&!dragging&&Math.abs(dx)<dp(getContext(),10)&&Math.abs(dy)<dp(getContext(),10))performClick();}return true;}
    /**
     * Releases the tracker if the view leaves the window mid-gesture.
     */
    @Override protected void onDetachedFromWindow(){animate().cancel();if(velocity!=null){velocity.recycle();velocity=null;}super.onDetachedFromWindow();}
  }

  /** Simple stroked glyphs drawn on the canvas. */
  private static final class MediaIcon extends TextView {
    /**
     * glyph is mutable; the viewer switches it between play and pause and then invalidates to
     * redraw.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); private String glyph;
    MediaIcon(Context c,String glyph,String label){super(c);this.glyph=glyph;setContentDescription(label);setGravity(Gravity.CENTER);setMinWidth(dp(c,52));setMinHeight(dp(c,52));setFocusable(true);setClickable(true);}
    /**
     * Draws in a 24-unit box centred on the view, scaled by dp(24)/24 so strokes follow screen
     * density. The TextView's own content is drawn first, underneath.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.translate(getWidth()/2f,getHeight()/2f);canvas.scale(dp(getContext(),24)/24f,dp(getContext(),24)/24f);ink.setColor(0xfff5f5f5);ink.setStrokeWidth(1.8f);ink.setStyle(Paint.Style.STROKE);ink.setStrokeCap(Paint.Cap.ROUND);ink.setStrokeJoin(Paint.Join.ROUND);
      // Any name other than close, save, grid or pause draws the play triangle.
      if(glyph.equals("close")){canvas.drawLine(-7,-7,7,7,ink);canvas.drawLine(7,-7,-7,7,ink);}
      else if(glyph.equals("save")){canvas.drawLine(0,-9,0,3,ink);canvas.drawLine(-5,-2,0,3,ink);canvas.drawLine(0,3,5,-2,ink);Path q=new Path();q.moveTo(-8,3);q.lineTo(-8,9);q.lineTo(8,9);q.lineTo(8,3);canvas.drawPath(q,ink);}
      else if(glyph.equals("grid")){for(int y=-8;y<8;y+=10)for(int x=-8;x<8;x+=10)canvas.drawRoundRect(x,y,x+6,y+6,1,1,ink);}
      else if(glyph.equals("pause")){canvas.drawLine(-4,-7,-4,7,ink);canvas.drawLine(4,-7,4,7,ink);}
      else{Path p=new Path();p.moveTo(-5,-8);p.lineTo(7,0);p.lineTo(-5,8);p.close();canvas.drawPath(p,ink);}
      canvas.restore();}
  }

  /**
   * Full-screen preview of one entry. It shows a cached thumbnail at once, loads the original
   * through load, then displays the image or swaps in a VideoView with controls, and enables
   * saving once a local original exists. Closing the dialog stops the ticker and playback.
   */
  private static final class Viewer {
    final Session session; final Entry entry; final Context context; final Dialog dialog; boolean imageFull;
    /**
     * Runs every 250 ms while the viewer is open. It stops once closed and dismisses the dialog
     * when the session becomes invalid. While a player exists and the user is not dragging the
     * seek bar, it syncs the bar, the time text and the play/pause glyph.
     */
    final Runnable ticker=new Runnable(){public void run(){if(closed)return;if(!session.valid()){dialog.dismiss();return;}
      if(player!=null&&!seeking){int duration=Math.max(0,player.getDuration()),position=Math.max(0,player.getCurrentPosition());
        // The bar's maximum is kept at least 1, so a duration of 0 before preparation still gives
        // a valid range.
        seek.setMax(Math.max(1,duration));seek.setProgress(position);time.setText(clock(position)+" / "+clock(duration));pause.glyph=player.isPlaying()?"pause":"play";pause.setContentDescription(player.isPlaying()?"暂停视频":"播放视频");pause.invalidate();}
      MAIN.postDelayed(this,250L);}};
    /**
     * busy stops a second save tap from starting another export while one runs. original stays
     * null until load delivers the cached file.
     */
    final AtomicBoolean busy = new AtomicBoolean(); boolean closed; File original;
    VideoView player; TextView time; MediaIcon pause; SeekBar seek; boolean controls=true, seeking; final boolean video;
    final FrameLayout root; final ImageView image; final MediaIcon close; final TextView status; final MediaIcon save; final SwipeCanvas canvas;
    final LinearLayout tools; final LinearLayout bottom; final LinearLayout videoBar;

    Viewer(Session value, Entry current, boolean galleryViewing) {
      session = value; entry = current; context = session.context; video = entry.kind.equals("video");
      root = new FrameLayout(context); root.setBackgroundColor(0xff000000);
      canvas=new SwipeCanvas(context);root.addView(canvas,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
      image = new ImageView(context); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      canvas.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      close=new MediaIcon(context,"close","关闭全屏预览");root.addView(close,new FrameLayout.LayoutParams(dp(context,52),dp(context,52),Gravity.TOP|Gravity.LEFT));
      bottom=new LinearLayout(context);bottom.setOrientation(LinearLayout.VERTICAL);root.addView(bottom,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM)); status = new TextView(context);
      status.setTextColor(0xffb8bdc6);status.setTextSize(12f);status.setGravity(Gravity.CENTER);status.setPadding(dp(context,12),dp(context,8),dp(context,12),dp(context,8));
      status.setText("正在读取本地缓存…"); bottom.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      videoBar=new LinearLayout(context);videoBar.setGravity(Gravity.CENTER_VERTICAL);videoBar.setPadding(dp(context,8),0,dp(context,12),0);bottom.addView(videoBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(context,52)));
      pause=new MediaIcon(context,"pause","暂停视频");videoBar.addView(pause,new LinearLayout.LayoutParams(dp(context,48),dp(context,48)));
      time=new TextView(context);time.setTextColor(0xffffffff);time.setTextSize(11f);time.setText("00:00 / 00:00");videoBar.addView(time,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
      seek=new SeekBar(context);seek.setContentDescription("视频播放进度");seek.setProgressTintList(ColorStateList.valueOf(0xffffffff));seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x66ffffff));seek.setSecondaryProgressTintList(ColorStateList.valueOf(0x99ffffff));seek.setThumbTintList(ColorStateList.valueOf(0xffffffff));
      // For images, the video bar stays hidden.
      videoBar.addView(seek,new LinearLayout.LayoutParams(0,dp(context,48),1));if(!video)videoBar.setVisibility(View.GONE);
      tools = new LinearLayout(context); tools.setGravity(Gravity.RIGHT); tools.setPadding(dp(context,12),0,dp(context,12),dp(context,8)); bottom.addView(tools, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      save = new MediaIcon(context,"save","保存到相册"); save.setEnabled(false); save.setAlpha(0.4f); tools.addView(save, new LinearLayout.LayoutParams(dp(context,52),dp(context,52)));
      // Viewers opened from the gallery get no grid button. Elsewhere the button closes the viewer
      // and opens or reuses the gallery.
      if (!galleryViewing) { MediaIcon grid=new MediaIcon(context,"grid","全部图片与视频"); tools.addView(grid, new LinearLayout.LayoutParams(dp(context,52),dp(context,52))); grid.setOnClickListener(v -> openGallery()); }
      dialog = NativeMediaGallery.dialog(context, root);
      final Runnable dismiss=() -> dialog.dismiss();
      // A tap on the canvas toggles the controls for video and closes the viewer for images.
      close.setOnClickListener(v->dismiss.run());canvas.dismiss=dismiss;canvas.tap=()->{if(video)showControls(!controls);else dismiss.run();};
      // After play or pause the ticker runs immediately, so the glyph updates without waiting for
      // the next tick.
      pause.setOnClickListener(v->{if(player==null)return;if(player.isPlaying())player.pause();else player.start();tickerRefresh();});
      seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        // While dragging, only the time text follows the thumb. The actual seek happens on
        // release, and seeking keeps the ticker from moving the bar back.
        @Override public void onProgressChanged(SeekBar s,int p,boolean user){if(user&&player!=null)time.setText(clock(p)+" / "+clock(Math.max(0,player.getDuration())));}
        @Override public void onStartTrackingTouch(SeekBar s){seeking=true;}
        @Override public void onStopTrackingTouch(SeekBar s){if(player!=null)player.seekTo(s.getProgress());seeking=false;}});
      save.setOnClickListener(view -> {
        // Saving needs a loaded original and a valid session, and compareAndSet lets only one
        // export run per viewer.
        if (original == null || !session.valid() || !busy.compareAndSet(false, true))
          return;
        save.setEnabled(false);
        export(session, entry, original, message -> {
          // busy is released whenever the callback runs, even after the viewer closed, but the
          // button and toast are touched only while the viewer is open.
          busy.set(false);
          if (closed || !session.valid()) return;
          save.setEnabled(true);
          NativeMediaGallery.toast(context, message);
        });
      });
      dialog.setOnDismissListener(dismissed -> {
        // Listeners are cleared before stopPlayback, so no player callback reaches the closed
        // viewer.
        closed = true; MAIN.removeCallbacks(ticker); canvas.animate().cancel();
        if (player != null) { player.setOnPreparedListener(null); player.setOnErrorListener(null); player.setOnCompletionListener(null); player.stopPlayback(); }
      });
      // A 200 px thumbnail is shown first as a placeholder; imageFull keeps it from replacing a
      // full image that happened to decode sooner.
      IO.execute(() -> { Bitmap quick = decode(session.thumb(entry), 200); MAIN.post(() -> { if (!closed && session.valid() && !imageFull && quick != null) image.setImageBitmap(quick); }); });
      MAIN.post(ticker);

      load(session, entry, true, (file, error) -> {
        // Without an original, the save button stays disabled. An expired entry shows its
        // thumbnail decoded at 120 px and blurred.
        if (closed) return; if (file == null) { status.setText(error);save.setEnabled(false); 
          if (entry.expired) IO.execute(()->{Bitmap blur=blurred(decode(session.thumb(entry),120));MAIN.post(()->{if(!closed&&session.valid()&&blur!=null)image.setImageBitmap(blur);});});
          return; }
        original = file; save.setEnabled(true); save.setAlpha(1f); status.setContentDescription("本地原文件可用 · " +
            NativeMediaPolicy.day(entry.time)); status.setText("");status.setVisibility(View.GONE);
        if (video) {
          // The VideoView replaces the image inside the canvas, so the canvas still handles swipes
          // and taps over the video.
          player=new VideoView(context);player.setFocusable(false);canvas.removeAllViews();canvas.addView(player,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));
          // Returning true from the error listener marks the error as handled, so the platform
          // shows no dialog of its own, and the original can still be saved. Preparation starts
          // playback and hides the controls; completion shows them again.
          player.setOnErrorListener((output,type,extra)->{status.setVisibility(View.VISIBLE);status.setText("视频编码暂不支持播放，仍可保存原文件");showControls(true);return true;});player.setOnPreparedListener(prepared->{if(!closed&&session.valid()){player.start();showControls(false);}});player.setOnCompletionListener(done->{showControls(true);tickerRefresh();});
          player.setVideoPath(file.getAbsolutePath());
        } else IO.execute(() -> { Bitmap bitmap = decode(file, 2400);
          MAIN.post(() -> { if (!closed && session.valid()) { if (bitmap != null) { imageFull = true; image.setImageBitmap(bitmap);} else {status.setVisibility(View.VISIBLE);status.setText("");}}});
        });
      });
    }

    /**
     * Dismisses this viewer before showing the gallery, so only one full-screen dialog is in
     * front.
     */
    void openGallery() { dialog.dismiss(); showGallery(session); }
    /**
     * Removing first keeps two ticker chains from running at once.
     */
    void tickerRefresh(){MAIN.removeCallbacks(ticker);MAIN.post(ticker);}
    void showControls(boolean visible){controls=visible;tools.setVisibility(visible?View.VISIBLE:View.GONE);videoBar.setVisibility(video&&visible?View.VISIBLE:View.GONE);}
    /**
     * Formats milliseconds as mm:ss with the minutes unbounded: 125000 gives 02:05 and 3725000
     * gives 62:05.
     */
    static String clock(int milliseconds){int s=Math.max(0,milliseconds/1000);return String.format(Locale.ROOT,"%02d:%02d",s/60,s%60);}

  }

  private static void preview(Session session, Entry entry) { preview(session, entry, false); }
  /**
   * Does nothing for an invalid session; the viewer shows itself from its constructor.
   */
  private static void preview(Session session, Entry entry, boolean fromGallery) {
    if (session.valid()) new Viewer(session, entry, fromGallery);
  }

  /**
   * Returns the MIME type and file extension used for the media-store entry. Images take the type
   * reported by a bounds-only decode, with img for unlisted types. Videos are labelled WebM when
   * the first two of twelve header bytes are 0x1a and 0x45, and MP4 otherwise.
   */
  private static String[] format(File file, boolean video) throws Exception {
    if (!video) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), options);
      String mime = options.outMimeType;
      if (mime == null) throw new IOException("图片格式无效");
      return new String[]{mime, mime.equals("image/jpeg") ? "jpg" :
          mime.equals("image/png") ? "png" : mime.equals("image/webp") ? "webp" :
          mime.equals("image/gif") ? "gif" : "img"};
    }
    byte[] head = new byte[12];
    try (FileInputStream input = new FileInputStream(file)) {
      if (input.read(head) < 12) throw new IOException("视频文件不完整");
    }
    if ((head[0]&255)==0x1a&&(head[1]&255)==0x45)return new String[]{"video/webm","webm"};return new String[]{"video/mp4","mp4"};
  }

  /**
   * Copies a cached original into the shared Pictures or Movies collection under a fixed subfolder
   * and reports a message on the main thread. Before API 29 it needs the legacy storage
   * permission. When that is missing, it requests the permission from an Activity and reports at
   * once, so the save button re-enables for another try.
   */
  @SuppressWarnings("deprecation")
  private static void export(Session session, Entry entry, File cached, Exported callback) {
    if (Build.VERSION.SDK_INT < 29 && session.context.checkSelfPermission(
        "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      if (session.context instanceof Activity) ((Activity) session.context)
          .requestPermissions(new String[]{
              "android.permission.WRITE_EXTERNAL_STORAGE"}, 4871);
      callback.done("");
      return;
    }
    IO.execute(() -> {
      Uri pending = null; String result;
      File legacyPending = null;
      try {
        if (!session.valid() || !cached.isFile()) throw new IOException("原文件不可用，请重新打开");
        String[] format = format(cached, entry.kind.equals("video"));
        // The name joins the current time in milliseconds with the first 8 characters of the id,
        // so repeated saves of one entry get distinct names.
        String name = "星灵_" + System.currentTimeMillis() + "_" + entry.id.substring(0, 8)
            + "." + format[1];
        ContentResolver resolver = session.context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, format[0]);
        Uri collection = entry.kind.equals("video")
            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // From API 29 the row is created pending with a relative path and becomes visible only
        // when IS_PENDING is cleared below. Older versions create the folder themselves and give
        // the absolute file path in DATA.
        if (Build.VERSION.SDK_INT >= 29) {
          values.put(MediaStore.MediaColumns.RELATIVE_PATH,
              (entry.kind.equals("video") ? Environment.DIRECTORY_MOVIES
                  : Environment.DIRECTORY_PICTURES) + "/星灵");
          values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
          File directory = new File(Environment.getExternalStoragePublicDirectory(
              entry.kind.equals("video") ? Environment.DIRECTORY_MOVIES
                  : Environment.DIRECTORY_PICTURES), "星灵");
          if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法创建相册目录");
          legacyPending = new File(directory, name);
          values.put(MediaStore.MediaColumns.DATA, legacyPending.getAbsolutePath());
        }
        pending = resolver.insert(collection, values);
        if (pending == null) throw new IOException("相册写入失败");
        try (InputStream input = new FileInputStream(cached);
             java.io.OutputStream output = resolver.openOutputStream(pending)) {
          if (output == null) throw new IOException("相册无法写入");
          byte[] buffer = new byte[32768]; int read;
          while ((read = input.read(buffer)) != -1) {
            // A login change stops the copy mid-file; the catch below then removes the partial
            // row.
            if (!session.valid()) throw new IOException("账号已切换，保存已取消");
            output.write(buffer, 0, read);
          }
        }
        if (Build.VERSION.SDK_INT >= 29) {
          values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
          // Anything other than exactly one updated row counts as a failure, so the pending row is
          // deleted rather than left hidden.
          if (resolver.update(pending, values, null, null) != 1) throw new IOException("相册保存未完成");
        }
        result = "已保存到系统相册 · 星灵";
      } catch (Exception error) {
        // On failure, the inserted row is removed, and before API 29 so is the target file, so no
        // broken item stays in the media store.
        if (pending != null) try {
          session.context.getContentResolver().delete(pending, null, null);
        } catch (Exception ignored) {}
        if (legacyPending != null && legacyPending.exists()) legacyPending.delete();
        result = "保存失败：" + (error.getMessage() == null ? "" : error.getMessage());
      }
      final String message = result;
      // As in load, the callback is dropped when the session became invalid.
      MAIN.post(() -> { if (session.valid()) callback.done(message); });
    });
  }

  /**
   * Reuses the session's gallery if it is still active; otherwise it builds a new one.
   */
  private static void showGallery(Session session) {
    if (!session.valid()) return;
    Gallery running = session.gallery.get(); if (running == null || !running.active()) new Gallery(session);
  }
}
