/*
 * Runs a foreground screen-sharing session that mirrors the display into a small ImageReader and
 * turns accepted frames into Base64 JPEGs handed to NativeScreenCompanion under a lease string.
 * onStartCommand builds the notification, worker thread, projection, reader and virtual display in
 * that order, then reports the lease as started. Each frame callback, resize and watchdog tick
 * runs on the single worker looper, so they never overlap and can share reader, display and
 * sequence without locks. Frames are throttled, withheld with a text observation when the shared
 * area is hidden, usage access is missing, the app is unknown or private, or the frame is black. A
 * stop action, screen-off broadcast, locked keyguard, lost lease or projection stop all end in
 * onDestroy, which tears the session down on the worker.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class NativeScreenCaptureService extends Service {
  private static final String CHANNEL = "xingling_screen_companion";
  /**
   * Built once per start; resize replaces reader while display is kept.
   */
  private MediaProjection projection; private VirtualDisplay display; private ImageReader reader;
  private HandlerThread worker; private Handler handler; private String lease = ""; private int sequence;
  private long lastFrame; private String lastPackage = ""; private boolean registered;
  /**
   * Written from the projection callback or onDestroy and read by capture, hence volatile.
   */
  private volatile boolean ending; private volatile boolean contentVisible = true;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null || "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
    String requestedLease = intent.getStringExtra("lease");
    // A second start while a projection exists, or a lease the companion does not report as
    // pending, ends the service instead of replacing the session.
    if (!NativeScreenCompanion.pending(requestedLease) || projection != null) { stopSelf(); return START_NOT_STICKY; }
    lease = requestedLease;
    try {
      NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "屏幕陪伴", NotificationManager.IMPORTANCE_LOW));
      PendingIntent stop = PendingIntent.getService(this, 7242, new Intent(this, NativeScreenCaptureService.class)
        .setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(getApplicationInfo().icon).setContentTitle("屏幕陪伴 · 正在共享")
        .setContentText("AI可读取所选画面，点击停止共享").setContentIntent(stop).setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "停止共享", stop).build());
      // The foreground service with the media projection type is started before
      // getMediaProjection, which recent Android versions require.
      if (Build.VERSION.SDK_INT >= 29) startForeground(7242, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      else startForeground(7242, builder.build());
      worker = new HandlerThread("xingling-screen-latest"); worker.start();
      handler = new Handler(worker.getLooper());
      MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      projection = manager.getMediaProjection(intent.getIntExtra("result", Activity.RESULT_CANCELED),
        (Intent) intent.getParcelableExtra("projection"));
      // Callbacks arrive on the worker handler, so resize never runs concurrently with capture.
      projection.registerCallback(new MediaProjection.Callback() {
        @Override public void onStop() { stopSelf(); }
        @Override public void onCapturedContentVisibilityChanged(boolean visible) { contentVisible = visible; }
        @Override public void onCapturedContentResize(int width, int height) {
          if (!ending && display != null) resize(width, height);
        }
      }, handler);
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      // The reader is created before the display because the display takes its size and surface.
      createReader(metrics.widthPixels, metrics.heightPixels);
      display = projection.createVirtualDisplay("XinglingScreenCompanion", reader.getWidth(), reader.getHeight(),
        metrics.densityDpi, android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        reader.getSurface(), null, handler);
      registerReceiver(locked, new IntentFilter(Intent.ACTION_SCREEN_OFF));
      registered = true;
      NativeScreenCompanion.started(lease);
      // First watchdog tick; it reschedules itself every 1500 ms.
      handler.postDelayed(watchdog, 1500);
    } catch (RuntimeException error) {
      NativeScreenCompanion.finish(lease, "屏幕共享启动失败，请重新授权");
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  private void createReader(int width, int height) {
    // Caps the longer side at 768 px and never upscales: 1080x2400 gives scale 0.32 and a 345x768
    // reader. The Math.max(2, …) keeps both sides at least 2 px for extreme ratios.
    float scale = Math.min(1f, 768f / Math.max(width, height));
    reader = ImageReader.newInstance(Math.max(2, (int) (width * scale)), Math.max(2, (int) (height * scale)),
      PixelFormat.RGBA_8888, 2);
    reader.setOnImageAvailableListener(this::capture, handler);
  }

  private void resize(int width, int height) {
    if (width <= 0 || height <= 0) return;
    // The display is detached first so it never draws into a reader that is about to close; the
    // old reader is closed only after the new surface is attached.
    ImageReader old = reader; display.setSurface(null); createReader(width, height);
    display.resize(reader.getWidth(), reader.getHeight(), getResources().getDisplayMetrics().densityDpi);
    display.setSurface(reader.getSurface()); if (old != null) old.close();
  }

  private String foregroundPackage() {
    AppOpsManager ops = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
    int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
    if (mode != AppOpsManager.MODE_ALLOWED) return "";
    UsageStatsManager usage = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
    // Scans the last 120 s of usage events and keeps the last ACTIVITY_RESUMED package. If none is
    // found, the cached lastPackage from an earlier call is returned, so a quiet app keeps its
    // identity.
    long now = System.currentTimeMillis(); UsageEvents events = usage.queryEvents(now - 120000, now);
    String current = ""; UsageEvents.Event event = new UsageEvents.Event();
    while (events.hasNextEvent()) { events.getNextEvent(event); if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) current = event.getPackageName(); }
    if (!current.isEmpty()) lastPackage = current;
    return lastPackage;
  }

  private boolean privateApp(String pkg) {
    String value = pkg.toLowerCase(Locale.ROOT);
    // Because && binds tighter than ||, the protect_chats setting, defaulting to true, only gates
    // the fixed chat package list. This app's own package and the keyword matches are always
    // private.
    return pkg.equals(getPackageName()) || NativeScreenCompanion.settings(this).getBoolean("protect_chats", true) && (
      value.equals("com.tencent.mm") || value.startsWith("com.tencent.mobileqq") || value.equals("com.tencent.tim")
      || value.equals("com.tencent.wework")
    ) || value.contains("bank") || value.contains("alipay") || value.contains("wallet")
      || value.contains("authenticator") || value.contains("password") || value.contains("keyguard");
  }

  private void capture(ImageReader source) {
    Image image = null; Bitmap full = null, scaled = null;
    try {
      // acquireLatestImage runs before the throttle check so skipped frames are still drained and
      // closed in finally, keeping the two-image reader from stalling.
      image = source.acquireLatestImage(); long instant = SystemClock.elapsedRealtime();
      // At most one frame per 2500 ms of elapsed time.
      if (image == null || ending || !NativeScreenCompanion.active(lease) || instant - lastFrame < 2500) return;
      if (((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked()) { stopSelf(); return; }
      // Each observation below also consumes a time slot and a sequence number, so masked and real
      // frames share one ordering.
      lastFrame = instant;
      if (!contentVisible) { NativeScreenCompanion.observation(lease, ++sequence, instant, "共享范围不可见"); return; }
      if (!NativeScreenCompanion.usageGranted(this)) { NativeScreenCompanion.observation(lease, ++sequence, instant, "应用识别未授权，画面已遮挡"); return; }
      String pkg = foregroundPackage();
      if (pkg.isEmpty()) { NativeScreenCompanion.observation(lease, ++sequence, instant, "正在识别软件，画面已遮挡"); return; }
      if (privateApp(pkg)) { NativeScreenCompanion.observation(lease, ++sequence, instant, "隐私遮挡，AI无法查看"); return; }
      Image.Plane plane = image.getPlanes()[0]; ByteBuffer buffer = plane.getBuffer();
      // Row stride can exceed width times pixel stride, so the bitmap is built at the padded width
      // and cropped. With a 1408-byte stride and 4-byte pixels, the bitmap is 352 wide and is
      // cropped to 345.
      full = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
      full.copyPixelsFromBuffer(buffer); scaled = Bitmap.createBitmap(full, 0, 0, image.getWidth(), image.getHeight());
      // Sample a coarse grid; an all-black frame means the system blanked protected content.
      boolean lit = false;
      // About 12 steps per axis: a 345x768 frame samples every 28th column of every 64th row,
      // stopping at the first non-black pixel.
      for (int y = 0; y < scaled.getHeight() && !lit; y += Math.max(1, scaled.getHeight() / 12))
        for (int x = 0; x < scaled.getWidth(); x += Math.max(1, scaled.getWidth() / 12)) if ((scaled.getPixel(x, y) & 0xffffff) != 0) { lit = true; break; }
      if (!lit) { NativeScreenCompanion.observation(lease, ++sequence, instant, "系统保护画面，AI无法查看"); return; }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Tries quality 50, 35, then 20 and keeps the first encoding of at most 42000 bytes. If even
      // quality 20 is larger, the next line drops the frame with no observation.
      for (int quality : new int[] { 50, 35, 20 }) { bytes.reset(); scaled.compress(Bitmap.CompressFormat.JPEG, quality, bytes); if (bytes.size() <= 42000) break; }
      if (bytes.size() > 42000 || ending) return;
      // The label lookup is best effort; a missing package leaves the name empty.
      String name = ""; try { name = pkg.isEmpty() ? "" : getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)).toString(); }
      catch (Exception ignored) {}
      NativeScreenCompanion.emit(lease, ++sequence, instant, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), name);
    } catch (RuntimeException ignored) {} finally {
      // createBitmap may return its source when the crop covers the whole bitmap, so scaled is
      // recycled only when it is a distinct object.
      if (scaled != null && scaled != full) scaled.recycle(); if (full != null) full.recycle(); if (image != null) image.close();
    }
  }

  private final Runnable watchdog = new Runnable() { @Override public void run() {
    if (ending) return; KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // Polling catches a lock or lost lease even when no frames arrive.
    if (!NativeScreenCompanion.active(lease) || keyguard.isKeyguardLocked()) { stopSelf(); return; }
    handler.postDelayed(this, 1500);
  }};

  private final BroadcastReceiver locked = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) { stopSelf(); }
  };

  @Override public void onDestroy() {
    // ending is set first so any capture already queued on the worker returns without emitting.
    ending = true; NativeScreenCompanion.finish(lease, "屏幕共享已停止");
    if (registered) { try { unregisterReceiver(locked); } catch (RuntimeException ignored) {} }
    // Pending watchdog ticks and queued callbacks are cleared before the teardown task is posted,
    // so teardown is the last work on the looper.
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (handler != null) handler.post(() -> {
      // Release runs on the worker, after any capture in progress, and quitSafely lets this task
      // finish before the thread exits.
      if (display != null) display.release(); if (reader != null) reader.close(); if (projection != null) projection.stop(); worker.quitSafely();
    });
    stopForeground(true); super.onDestroy();
  }
}
