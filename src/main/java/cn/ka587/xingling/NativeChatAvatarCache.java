/*
 * Loads chat avatar bitmaps for the signed-in account through three tiers: a memory cache, one
 * file per key under the app's files directory, and an HTTP fetch. The key is a SHA-256 of an
 * account owner hash plus the avatar path. When memory misses, load first hands back any disk
 * copy, then tries the network and publishes a fetched bitmap to every listener on the same
 * pending job. Work moves between one disk thread, a two-thread network pool and the main looper,
 * where jobs are finished and results published. bind and paint separately keep weak sets of image
 * views per owner and push a bitmap into those whose mine flag matches.
 */
package cn.ka587.xingling;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeChatAvatarCache {
  /**
   * Gathers every callback waiting on one pending key, so overlapping loads of the same avatar
   * share a single disk read and fetch.
   */
  private static final class Job {
    final List<NativeApiClient.BitmapCallback> listeners = new ArrayList<>();
  }

  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final ExecutorService DISK = Executors.newSingleThreadExecutor();
  private static final ExecutorService NET = Executors.newFixedThreadPool(2);
  private static final Map<String, Job> JOBS = new HashMap<>();
  /**
   * LruCache without a sizeOf override counts entries, so this holds at most 32 bitmaps whatever
   * their pixel size.
   */
  private static final LruCache<String, Entry> MEMORY = new LruCache<>(32);
  /**
   * Weak keys let owners and image views be garbage collected without an unbind call; the Boolean
   * is the mine flag passed to bind.
   */
  private static final Map<Object, Map<ImageView, Boolean>> VIEWS = new WeakHashMap<>();
  /**
   * 4 MiB cap on a fetched response body, checked against the declared length and again while
   * streaming.
   */
  private static final int MAX_BYTES = 4 * 1024 * 1024;

  private static final class Entry {
    final Bitmap bitmap;
    /**
     * elapsedRealtime when the network last confirmed this bitmap; load fetches again once 15
     * seconds have passed.
     */
    final long checked;

    Entry(Bitmap bitmap, long checked) {
      this.bitmap = bitmap;
      this.checked = checked;
    }
  }

  static void bind(Object owner, ImageView image, boolean mine) {
    Map<ImageView, Boolean> set = VIEWS.get(owner);
    if (set == null) VIEWS.put(owner, set = new WeakHashMap<>());
    set.put(image, mine);
  }

  static void paint(Object owner, Bitmap bitmap, boolean mine) {
    Map<ImageView, Boolean> set = VIEWS.get(owner);
    if (set == null || bitmap == null || !NativeChatLive.sameAccount(owner)) return;
    for (Map.Entry<ImageView, Boolean> item : set.entrySet()) {
      ImageView view = item.getKey();
      // Only views bound with the same mine flag are updated, so the two groups of views keep
      // separate images.
      if (view != null && item.getValue() == mine) {
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
    }
  }

  static void load(NativeApiClient client, String value,
      NativeApiClient.BitmapCallback callback) {
    String session = client.personaImportSession();
    String owner = owner(client.personaImportOrigin(), session);
    // Only server-relative paths are accepted; a value starting with // would be a
    // protocol-relative URL to another host.
    if (owner == null || value == null || !value.startsWith("/")
        || value.startsWith("//")) return;
    String jobKey = hash(owner + "\n" + value);
    if (jobKey == null) return;
    // A result is dropped if the account changed between request and delivery, so it is not handed
    // to a callback of another account.
    NativeApiClient.BitmapCallback delivery = bitmap -> {
      if (owner.equals(owner(client.personaImportOrigin(), client.personaImportSession()))) {
        callback.onResult(bitmap);
      }
    };
    Entry current = MEMORY.get(jobKey);
    // A memory hit is delivered at once. If it was checked within 15 seconds, load stops here;
    // otherwise the caller may get a second, refreshed bitmap from the job below.
    if (current != null) {
      delivery.onResult(current.bitmap);
      if (SystemClock.elapsedRealtime() - current.checked < 15_000) return;
    }
    // A pending job for the same key just gains this listener, which then receives that job's disk
    // copy and fetch result.
    Job existing = JOBS.get(jobKey);
    if (existing != null) {
      existing.listeners.add(delivery);
      return;
    }
    Job job = new Job();
    job.listeners.add(delivery);
    JOBS.put(jobKey, job);
    File directory = new File(client.accountAvatarContext().getFilesDir(), "chat-avatars-v1");
    // The file name is the 43-character key: 32 SHA-256 bytes in unpadded URL-safe Base64. The
    // eviction filter in write depends on that length.
    AtomicFile file = new AtomicFile(new File(directory, jobKey));
    DISK.execute(() -> {
      // The disk read is skipped after a memory hit, since that bitmap was already delivered
      // above.
      Bitmap cached = current == null ? read(file) : null;
      MAIN.post(() -> {
        if (cached != null) publish(jobKey, job, cached, false);
        NET.execute(() -> {
          // The owner is checked again on the network thread, so no fetch is sent with a session
          // that no longer matches the current owner.
          boolean sameOwner = owner.equals(owner(client.personaImportOrigin(), client.personaImportSession()));
          Bitmap bitmap = sameOwner ? fetch(client, value, session) : null;
          if (bitmap != null) DISK.execute(() -> write(directory, file, bitmap));
          MAIN.post(() -> {
            // The job is removed even when the fetch fails, so later loads can retry; its
            // listeners then get only the disk copy, or nothing.
            JOBS.remove(jobKey);
            if (bitmap != null) publish(jobKey, job, bitmap, true);
          });
        });
      });
    });
  }

  private static void publish(String key, Job job, Bitmap bitmap, boolean fresh) {
    // Disk copies are stored as already stale so the next load checks the network again.
    MEMORY.put(key, new Entry(bitmap, fresh ? SystemClock.elapsedRealtime() : -15_000));
    for (NativeApiClient.BitmapCallback item : job.listeners) item.onResult(bitmap);
  }

  /**
   * Finds the xingling_session entry in a semicolon-separated cookie string, and the first such
   * entry decides. Values shorter than 24 or longer than 16,384 characters, or the placeholder
   * text, give null, which makes load return without doing anything.
   */
  private static String owner(String origin, String session) {
    if (origin == null || origin.isEmpty() || session == null) {
      return null;
    }
    for (String item : session.split(";")) {
      String value = item.trim();
      if (!value.startsWith("xingling_session=")) continue;
      value = value.substring("xingling_session=".length());
      return value.length() < 24 || value.length() > 16_384
          || value.equals("native-login-present")
          ? null : hash(origin + "\n" + NativeChatHistoryCache.subject(value));
    }
    return null;
  }

  /**
   * Returns null only when SHA-256 is unavailable; callers treat that as having no key.
   */
  private static String hash(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    } catch (NoSuchAlgorithmException ignored) {
      return null;
    }
  }

  private static Bitmap read(AtomicFile file) {
    try (InputStream in = file.openRead()) {
      Bitmap image = BitmapFactory.decodeStream(in);
      // Updating the modification time on a successful read makes eviction in write drop the least
      // recently used files first.
      if (image != null) file.getBaseFile().setLastModified(System.currentTimeMillis());
      return image;
    } catch (IOException | RuntimeException ignored) {
      return null;
    }
  }

  private static Bitmap fetch(NativeApiClient client, String value, String session) {
    HttpURLConnection connection = null;
    try {
      connection = client.openAccountAvatar(value, session);
      connection.setConnectTimeout(4_000);
      connection.setReadTimeout(7_000);
      connection.setRequestProperty("Cache-Control", "no-cache");
      // An unknown Content-Length reports -1 and passes this check; the streaming loop below still
      // enforces the cap.
      if (connection.getResponseCode() != 200
          || connection.getContentLength() > MAX_BYTES) {
        return null;
      }
      try (InputStream in = connection.getInputStream();
          ByteArrayOutputStream body = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[8192];
        int count;
        while ((count = in.read(chunk)) != -1) {
          if (body.size() + count > MAX_BYTES) return null;
          body.write(chunk, 0, count);
        }
        byte[] bytes = body.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass reads only the dimensions. It rejects data that cannot be decoded (size not
        // positive) and sides over 16,000 pixels before any pixel memory is allocated.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int pixels = Math.max(bounds.outWidth, bounds.outHeight);
        if (pixels <= 0 || pixels > 16_000) return null;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // The sample size doubles until the longer side fits 256. For 1000 pixels, 1000/2 = 500 is
        // too big and 1000/4 = 250 fits, so it becomes 4.
        decode.inSampleSize = 1;
        while (pixels / decode.inSampleSize > 256) decode.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
      }
    } catch (IOException | RuntimeException ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private static void write(File directory, AtomicFile file, Bitmap bitmap) {
    FileOutputStream output = null;
    try {
      // Nothing is written if the directory cannot be created.
      if (!directory.isDirectory() && !directory.mkdirs()) return;
      output = file.startWrite();
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
        throw new IOException();
      }
      // finishWrite commits the file; output is then nulled so the catch block does not call
      // failWrite on a committed write.
      file.finishWrite(output);
      output = null;
      // Keeps the 96 most recently used key files: the 43-character name filter limits the list to
      // cache files, which are sorted oldest first so the surplus can be deleted.
      File[] files = directory.listFiles(item -> item.getName().length() == 43 && item.isFile());
      if (files != null && files.length > 96) {
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int index = 0; index < files.length - 96; index++) {
          new AtomicFile(files[index]).delete();
        }
      }
    } catch (IOException | RuntimeException ignored) {
      if (output != null) file.failWrite(output);
    }
  }
}
