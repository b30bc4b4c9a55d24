/*
 * Deduplicates cover and avatar loads made through a NativeApiClient, keyed by absolute media path
 * and scoped to one client and its persona import session. request either adds the caller to a
 * load in flight, replays a finished result through the main looper, or starts a new load. When a
 * load finishes, each waiting listener gets the result, or null if the client or session changed
 * meanwhile. Results are held only weakly, and finished entries are trimmed once the map grows
 * past 32.
 */
package cn.ka587.xingling;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.Consumer;

/** Shares cover and avatar loads per client and import session. */
final class CreatorFeedArt {
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Access order means iteration visits the least recently used entries first, so the trimming in
   * finish drops the oldest finished flights.
   */
  private final LinkedHashMap<String, Flight> requests = new LinkedHashMap<>(16, .75f, true);
  private NativeApiClient owner;
  private String session;

  void cover(NativeApiClient client, String value, String kind, NativeApiClient.DrawableCallback callback) {
    request(client, value, kind, result -> callback.onResult(asDrawable(result)));
  }

  void avatar(NativeApiClient client, String value, NativeApiClient.BitmapCallback callback) {
    request(client, value, null, result -> callback.onResult(asBitmap(result)));
  }

  private void request(NativeApiClient client, String value, String kind, Consumer<Object> callback) {
    String generation = client.personaImportSession();
    // A different client or session discards every flight. Loads already started still finish, but
    // stillCurrent makes them deliver null.
    if (owner != client || !Objects.equals(generation, session)) {
      requests.clear();
      owner = client;
      session = generation;
    }
    String key = client.mediaAbsolute(value);
    Flight flight = requests.get(key);
    if (flight != null) {
      if (flight.pending) {
        flight.listeners.add(callback);
        return;
      }
      Object cached = flight.result.get();
      // A failure is replayed as null without retrying until the entry is evicted. A success whose
      // weak reference was cleared falls through and starts a new load that replaces the entry.
      if (flight.failed || cached != null) {
        main.post(() -> callback.accept(stillCurrent(client, generation) ? cached : null));
        return;
      }
    }
    Flight next = new Flight();
    next.listeners.add(callback);
    requests.put(key, next);
    Consumer<Object> finish = result -> {
      boolean current = stillCurrent(client, generation);
      next.pending = false;
      next.failed = result == null;
      next.result = new WeakReference<>(result);
      // size is re-read after each removal, so trimming stops at 32. For example, 35 finished
      // entries lose the three least recently used. Pending flights are never removed.
      requests.entrySet().removeIf(entry -> requests.size() > 32 && !entry.getValue().pending);
      for (Consumer<Object> listener : next.listeners) listener.accept(current ? result : null);
      next.listeners.clear();
    };
    // A null kind marks an avatar request, which takes the bitmap path.
    if (kind == null) client.loadBitmap(value, finish::accept);
    else client.loadCachedDrawable(value, kind, finish::accept);
  }

  /**
   * The result counts only if this cache still belongs to the client, its session is unchanged,
   * and the client still reports that same session.
   */
  private boolean stillCurrent(NativeApiClient client, String generation) {
    return owner == client && Objects.equals(session, generation)
        && Objects.equals(client.personaImportSession(), generation);
  }

  /**
   * A Drawable that already has a callback is cloned through its constant state and mutated, so
   * changes to one copy do not affect the other. A detached one is returned as is. Anything else
   * is rasterized through asBitmap.
   */
  private static Drawable asDrawable(Object value) {
    if (value instanceof Bitmap) return new BitmapDrawable(Resources.getSystem(), (Bitmap) value);
    if (!(value instanceof Drawable)) return null;
    Drawable source = (Drawable) value;
    Drawable.ConstantState state = source.getConstantState();
    if (state != null && source.getCallback() != null) return state.newDrawable().mutate();
    if (source.getCallback() == null) return source;
    Bitmap bitmap = asBitmap(source);
    return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
  }

  /**
   * A non-bitmap Drawable is rendered at 128x128 with its bounds restored afterwards. A
   * RuntimeException during allocation or drawing yields null.
   */
  private static Bitmap asBitmap(Object value) {
    if (value instanceof Bitmap) return (Bitmap) value;
    if (value instanceof BitmapDrawable) return ((BitmapDrawable) value).getBitmap();
    if (!(value instanceof Drawable)) return null;
    Drawable source = (Drawable) value;
    Rect bounds = new Rect(source.getBounds());
    Bitmap bitmap;
    try {
      bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
      source.setBounds(0, 0, 128, 128);
      source.draw(new Canvas(bitmap));
      return bitmap;
    } catch (RuntimeException ignored) {
      return null;
    } finally {
      source.setBounds(bounds);
    }
  }

  /**
   * One load per key: listeners wait while pending is true, and failed records a null result.
   */
  private static final class Flight {
    final ArrayList<Consumer<Object>> listeners = new ArrayList<>(2);
    boolean pending = true;
    boolean failed;
    WeakReference<Object> result = new WeakReference<>(null);
  }
}
