/*
 * Runs a foreground Android service that bridges a local messaging client (NativeWechatClient) on
 * the phone with a cloud relay reached through NativeApiClient, with both the relay state and the
 * message queue kept in NativeWechatStore. onStartCommand reads the "api" and "account" JSON from
 * the store, builds the API client, creates wake locks, registers a network callback, and starts
 * the presence and relay loops on a three-thread pool. relay starts the receive loop after the
 * cloud first confirms the session binding. receive pulls updates into the store, relay submits
 * queued events, forwards replies and posts receipts, and presence keeps a lease heartbeat. The
 * shared running flag ends all three loops; stopTransport and pause clear it and wake sleepers
 * through signal and reconnectSignal.
 */
package cn.ka587.xingling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeLocalWechatService extends Service {
    /**
     * Notification channel id, created in notification() on API 26 and later.
     */
    private static final String CHANNEL = "xingling_local_wechat";
    /**
     * Foreground notification id; every notification() call reuses it, so a new text replaces the
     * one already shown.
     */
    private static final int NOTE = 58736;
    private NativeApiClient api;
    private NativeWechatStore store;
    private final NativeWechatClient client = new NativeWechatClient();
    /**
     * Holds at most three long-lived tasks: presence, relay, and receive, which relay submits only
     * once.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * relay waits on this between polls; receive notifies it after each stored batch so new
     * messages are submitted without waiting out the poll delay.
     */
    private final Object signal = new Object();
    /**
     * nap() waits on this, so network callbacks and stopTransport can cut a backoff short.
     */
    private final Object reconnectSignal = new Object();
    private PowerManager.WakeLock wake;
    private PowerManager.WakeLock relayWake;
    private PowerManager.WakeLock presenceWake;
    private volatile boolean running;
    /**
     * Only read and written on the relay thread and never reset, so receive is started at most
     * once per service instance.
     */
    private boolean receiving;
    /**
     * Empty until presence/start returns a lease; while empty, the presence loop retries start
     * every 60 s and stopTransport sends no final heartbeat.
     */
    private volatile String presenceLease = "";
    /**
     * Makes sure the final presence post in stopTransport is sent at most once, even though stop,
     * pause and onDestroy all call stopTransport.
     */
    private volatile boolean presenceEnded;
    /**
     * elapsedRealtime deadline that each successful relay poll moves 60 s ahead; receive stops
     * fetching once it has passed.
     */
    private volatile long authorizedUntil;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Static handle used by isOnline and stop; onDestroy clears it only if it still points at the
     * instance being destroyed.
     */
    static private volatile NativeLocalWechatService activeService;
    /**
     * Values set in this class are connecting, connected, degraded, paused, login_expired and
     * offline; presence heartbeats report the current value.
     */
    private volatile String transportState = "connecting";
    /**
     * elapsedRealtime of the last stored update batch or successful send; 0 means none yet.
     */
    private volatile long lastWechatSuccess;
    /**
     * Incremented for every presence body, including the final one from stopTransport, so the
     * server sees an increasing seq.
     */
    private final AtomicLong presenceSequence = new AtomicLong();

    /**
     * Reports online only for a running service in the connected state whose last success is at
     * most 90 s old; success at 1,000,000 ms and now 1,080,000 gives age 80,000 and true, while
     * now 1,095,000 gives false.
     */
    static boolean isOnline() {
        final NativeLocalWechatService active = activeService;
        if (active == null || !active.running || !"connected".equals(active.transportState)
                || active.lastWechatSuccess <= 0) return false;
        final long age = SystemClock.elapsedRealtime() - active.lastWechatSuccess;
        return age >= 0 && age <= 90_000;
    }

    /**
     * Called after receive stores a batch and after each successful send; the degraded state set
     * by receive failures lasts until the next call.
     */
    private void wechatSucceeded() {
        lastWechatSuccess = SystemClock.elapsedRealtime();
        transportState = "connected";
    }

    /**
     * Skips restoring while the user is still locked, and only starts when the store is enabled
     * and holds both api and account; any store error is swallowed.
     */
    static void restore(Context context) {
        final UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (users != null && !users.isUserUnlocked()) return;
        try {
            final NativeWechatStore store = NativeLocalWechat.store(context);
            if (store.enabled() && store.get("api") != null && store.get("account") != null) start(context);
        } catch (Exception ignored) {
        }
    }

    /**
     * From API 26 a foreground start is required, which is why onStartCommand posts the
     * notification before anything else; if the platform refuses the start, the user gets a status
     * message instead.
     */
    static void start(Context context) {
        final Intent intent = new Intent(context, NativeLocalWechatService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException ignored) {
            NativeLocalWechat.status(context, "Android 未允许启动后台连接，请保持软件在前台后重试");
        }
    }

    /**
     * Stops the transport directly before asking the system to stop the service, so the loops and
     * the final presence post do not wait for onDestroy.
     */
    static void stop(Context context) {
        final NativeLocalWechatService active = activeService;
        if (active != null) active.stopTransport("paused");
        try {
            context.stopService(new Intent(context, NativeLocalWechatService.class));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Start-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * A "pause" action comes from the notification button and disables the store before stopping,
     * so a later restore will not start the service again.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "pause".equals(intent.getAction())) {
            try { NativeLocalWechat.store(this).enabled(false); } catch (Exception ignored) {}
            stopTransport("paused");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        try {
            // Posted before the running check so every start command, repeats included, calls
            // startForeground.
            notification("手机本地连接正在启动，微信凭证仅在本机保存");
            // A repeated start must not launch a second set of loops.
            if (running) return Service.START_STICKY;
            store = NativeLocalWechat.store(this);
            final JSONObject api = store.get("api");
            final JSONObject account = store.get("account");
            if (api == null || account == null || !store.enabled()) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            // Each of the keys base, media, session, agent and device must be present; a missing
            // one throws, and the catch below stops the service. When the callback reports expired
            // auth, the service pauses.
            this.api = new NativeApiClient(getApplicationContext(), api.getString("base"),
                    api.getString("media"), api.getString("session"), api.getString("agent"),
                    api.getString("device"), (authExpired, message) -> {
                        if (authExpired) pause("星灵账号登录已过期，本地微信已暂停，请打开软件登录");
                    });
            // Wake locks stay null without a PowerManager; hold and release both accept null.
            final PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (power != null) {
                wake = workLock(power, "receive");
                relayWake = workLock(power, "relay");
                presenceWake = workLock(power, "presence");
            }
            // running must be true before the loops are submitted, because each loop exits as soon
            // as it sees it false.
            activeService = this;
            running = true;
            watchNetwork();
            // Only presence and relay start here; receive waits until relay has validated the
            // session.
            workers.execute(this::presence);
            workers.execute(this::relay);
        } catch (Exception ignored) {
            NativeLocalWechat.status(this, "本地连接启动失败，请打开微信账号设置重新连接");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // Sticky, so the system may recreate the service; a recreate delivers a null intent, which
        // takes the normal start path.
        return Service.START_STICKY;
    }

    /**
     * Partial wake lock that is not reference-counted, so a single release frees it no matter how
     * many times hold acquired it.
     */
    private PowerManager.WakeLock workLock(PowerManager power, String name) {
        final PowerManager.WakeLock lock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "xingling:local-wechat:" + name);
        lock.setReferenceCounted(false);
        return lock;
    }
    /**
     * The acquire happens under the lock's monitor and only while running, so a hold that races
     * with stopTransport cannot re-take a lock that was just released; the 120 s timeout bounds
     * each hold.
     */
    private void hold(PowerManager.WakeLock lock) {
        if (lock == null) return;
        synchronized (lock) {
            if (running) lock.acquire(120_000L);
        }
    }
    private void release(PowerManager.WakeLock lock) {
        if (lock == null) return;
        synchronized (lock) {
            if (lock.isHeld()) lock.release();
        }
    }
    private void releaseWorkLocks() {
        release(wake);
        release(relayWake);
        release(presenceWake);
    }

    /**
     * Wakes both any nap and relay's poll wait, so retries happen promptly when a network appears
     * and loops see running turn false after a stop.
     */
    private void connectionAvailable() {
        synchronized (reconnectSignal) {
            reconnectSignal.notifyAll();
        }
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    /**
     * Watches the default network: both a newly available network and one that gains validated
     * capability trigger an early retry. If registration throws, networkCallback is left null so
     * onDestroy skips unregistering.
     */
    private void watchNetwork() {
        try {
            connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) return;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    connectionAvailable();
                }
                @Override public void onCapabilitiesChanged(
                        Network network, NetworkCapabilities capabilities) {
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        connectionAvailable();
                    }
                }
            };
            connectivity.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
            networkCallback = null;
        }
    }

    /**
     * Opens the app's details page when the app is already exempt from battery optimization or no
     * PowerManager exists, and otherwise the exemption request. It falls back to the details page
     * when no activity handles the request.
     */
    private Intent backgroundSettings() {
        final PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Intent intent = new Intent(power == null || power.isIgnoringBatteryOptimizations(getPackageName())
                ? Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                : Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Each call rebuilds the whole notification and calls startForeground again, so it also serves
     * to update the text.
     */
    private void notification(String text) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "手机本地微信连接", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("微信由此手机连接").setContentText(text).setOngoing(true)
                .setOnlyAlertOnce(true);
        final Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Distinct request codes 0, 1 and 2 keep the three PendingIntents from replacing one
        // another.
        if (open != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Handled by the "pause" branch at the top of onStartCommand.
        Intent pause = new Intent(this, NativeLocalWechatService.class).setAction("pause");
        builder.addAction(new Notification.Action.Builder(null, "暂停连接",
                PendingIntent.getService(this, 1, pause,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        builder.addAction(new Notification.Action.Builder(null, "后台运行设置",
                PendingIntent.getActivity(this, 2, backgroundSettings(),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        // API 34 and later use the startForeground overload that takes a foreground service type
        // argument.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTE, builder.build(), 512);
        } else {
            startForeground(NOTE, builder.build());
        }
    }

    /**
     * Turns the callback-based post into a blocking call. It throws InterruptedException when not
     * running, so the loops leave through their interrupt branch. A missing response within 30 s
     * becomes an IOException, and a non-null key selects the keyed post overload.
     */
    private NativeApiClient.Response call(String path, JSONObject body, String key) throws Exception {
        if (!running) throw new InterruptedException();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<NativeApiClient.Response> result = new AtomicReference<>();
        NativeApiClient.JsonCallback callback = response -> {
            result.set(response);
            done.countDown();
        };
        if (key == null) api.post(path, body, callback);
        else api.post(path, body, key, callback);
        // The await also throws if the worker is interrupted, for example by shutdownNow in
        // onDestroy.
        if (!done.await(30, TimeUnit.SECONDS) || result.get() == null) {
            throw new IOException("云端中继超时");
        }
        return result.get();
    }

    /**
     * Builds a new object each time so callers can add fields to it; a missing relay or relay_key
     * throws a JSONException.
     */
    private JSONObject credentials(JSONObject account) throws Exception {
        return new JSONObject().put("session", account.getString("relay"))
                .put("key", account.getString("relay_key"));
    }

    /**
     * The age is in whole seconds since the last success, -1 when there has been none, and sent as
     * null outside 0 to 86400; a success 45,500 ms ago gives 45.
     */
    private JSONObject presenceBody(String state) throws Exception {
        final long age = lastWechatSuccess == 0 ? -1 :
                Math.max(0, (SystemClock.elapsedRealtime() - lastWechatSuccess) / 1000);
        return new JSONObject().put("lease", presenceLease)
                .put("seq", presenceSequence.incrementAndGet())
                .put("state", state).put("wechat_ok_age_seconds", age >= 0 && age <= 86400 ? age : JSONObject.NULL);
    }

    /**
     * A timeout throws an IOException, which presence treats as transient. A false return means
     * the service stopped during the wait.
     */
    private boolean awaitPresenceReady(CountDownLatch ready, long timeoutMs)
            throws InterruptedException, IOException {
        if (!ready.await(timeoutMs, TimeUnit.MILLISECONDS)) throw new IOException("账号在线状态预检超时");
        return running;
    }

    /**
     * Loops until stopped: obtains a lease if needed, then sends a heartbeat with the current
     * transportState. The wake lock is held only around the network work.
     */
    private void presence() {
        while (running) {
            try {
                hold(presenceWake);
                if (presenceLease.isEmpty()) {
                    final CountDownLatch ready = new CountDownLatch(1);
                    // Any response, whatever its status, releases the latch; the only thing this
                    // waits for is a reply before presence/start.
                    api.get("/api/mobile-wechat/presence", response -> ready.countDown());
                    if (!awaitPresenceReady(ready, 30_000L)) return;
                    final JSONObject account = store.get("account");
                    if (account == null) return;
                    final NativeApiClient.Response response = call("/api/mobile-wechat/presence/start",
                            new JSONObject().put("connection", account.getString("relay")), null);
                    // 401 or 403 ends presence for this service instance, while relay and receive
                    // keep running.
                    if (response.status == 401 || response.status == 403) return;
                    if (response.isSuccessful() && running) {
                        presenceLease = response.data.optString("lease");
                    }
                }
                if (!presenceLease.isEmpty()) {
                    final NativeApiClient.Response response = call("/api/mobile-wechat/presence",
                            presenceBody(transportState), null);
                    // 409, 401 or 403 ends the heartbeat loop; the lease is kept, so stopTransport
                    // still sends its final post.
                    if (response.status == 409 || response.status == 401
                            || response.status == 403) return;
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ignored) {
            } finally {
                release(presenceWake);
            }
            // Without a lease it retries every 60 s; with a lease the heartbeat repeats every 30
            // s, unless a network change wakes the nap earlier.
            nap(presenceLease.isEmpty() ? 60_000L : 30_000L);
        }
    }

    /**
     * Synchronized so that stop, pause and onDestroy run one at a time. The state is set first so
     * the final heartbeat reports it. running turns false before client.cancel so loops woken by
     * the cancel exit. The waiters are woken last so no sleeper stays parked.
     */
    private synchronized void stopTransport(String nextState) {
        transportState = nextState;
        running = false;
        client.cancel();
        releaseWorkLocks();
        connectionAvailable();
        if (!presenceEnded && !presenceLease.isEmpty() && api != null) {
            presenceEnded = true;
            try {
                // Sent without waiting for or checking the reply.
                api.post("/api/mobile-wechat/presence", presenceBody(nextState),
                        response -> {});
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each round polls with the submitted events, checks the session binding, extends the receive
     * window, applies event states, sends replies, and submits at most one queued message, then
     * waits. Failures back off exponentially.
     */
    private void relay() {
        int failures = 0;
        while (running) {
            try {
                hold(relayWake);
                final JSONObject account = store.get("account");
                if (account == null) return;
                final NativeApiClient.Response response = call("/api/local-wechat/poll",
                        credentials(account).put("events", store.submitted()), null);
                if (!running) return;
                if (!response.isSuccessful()) {
                    // 401, 403, 409 and 404 are taken as lost authorization and pause the service;
                    // any other failed status goes to the transient backoff.
                    if (response.status == 401 || response.status == 403 ||
                            response.status == 409 || response.status == 404) {
                        pause("手机连接授权已失效，请打开软件重新确认；不会自动切回云端");
                        return;
                    }
                    throw new IOException("云端连接暂不可用");
                }
                final JSONObject session = response.data.optJSONObject("session");
                // The cloud session's id, owner and persona must all match the stored account, or
                // the service pauses. An account missing one of these keys throws and is retried
                // as transient.
                if (session == null || !account.getString("relay").equals(session.optString("id")) ||
                        !account.getString("owner").equals(session.optString("owner")) ||
                        !account.getString("persona").equals(session.optString("persona"))) {
                    pause("手机与云端角色绑定不一致，连接已暂停");
                    return;
                }
                // If polls keep failing for more than 60 s, receive stops pulling new updates
                // until a poll succeeds again.
                authorizedUntil = SystemClock.elapsedRealtime() + 60_000;
                if (!receiving) {
                    receiving = true;
                    workers.execute(this::receive);
                }
                final JSONArray events = response.data.optJSONArray("events");
                if (events != null) for (int index = 0; index < events.length(); index++) {
                    final JSONObject status = events.optJSONObject(index); if (status == null) continue;
                    final String state = status.optString("state");
                    // accepted and generated are skipped as still in progress; every other state
                    // is recorded, and anything but delivered also posts a status.
                    if ("accepted".equals(state) || "generated".equals(state)) continue;
                    store.eventState(status.optString("event"), state);
                    if (!"delivered".equals(state)) store.status("有一条请求未完成或发送结果未确认，请在软件内查看，不会重复重放");
                }
                final JSONArray replies = response.data.optJSONArray("replies");
                // Replies are sent in order; if sendReply throws, the rest of this batch is
                // skipped and the exception drives the backoff.
                if (replies != null) for (int index = 0; running && index < replies.length(); index++) {
                    final JSONObject reply = replies.optJSONObject(index); if (reply != null) sendReply(account, reply);
                }
                final JSONObject message = store.next();
                if (message != null && running) {
                    final String eventId = message.getString("id");
                    final JSONObject localWechat = credentials(account)
                            .put("event", eventId).put("peer", account.getString("owner"));
                    final JSONObject body = new JSONObject()
                            .put("text", message.getString("text"))
                            .put("local_wechat", localWechat);
                    // The request key is built from the relay id and the event id.
                    final NativeApiClient.Response accepted = call("/api/conversations/" +
                                    Uri.encode(account.getString("persona")) + "/messages", body,
                            NativeWechatPolicy.stable(account.getString("relay"), eventId));
                    if (!running) return;
                    final String finalStatus = accepted.data.optJSONObject("message") == null
                            ? "" : accepted.data.optJSONObject("message")
                                    .optString("local_wechat_state");
                    // Counts as submitted only when queued, not cancelled, and echoing the same
                    // event id. The message's local state then decides between failed (failed,
                    // interrupted or revoked) and submitted.
                    if (accepted.isSuccessful() && accepted.data.optBoolean("queued") &&
                            !accepted.data.optBoolean("cancelled") &&
                            eventId.equals(accepted.data.optString("local_wechat_event"))) {
                        store.eventState(eventId, "failed".equals(finalStatus) ||
                                "interrupted".equals(finalStatus) ||
                                "revoked".equals(finalStatus) ? "failed" : "submitted");
                        store.status("手机已接收消息，AI 正在处理；微信凭证未上传");
                    } else if (accepted.status == 409 &&
                            "persona_route_busy".equals(accepted.data.optString("code"))) {
                        store.status("角色正在处理软件中的消息，微信稍后重试，不会串线");
                    } else if (accepted.status == 401 || accepted.status == 402 ||
                            accepted.status == 403 || accepted.status == 404 ||
                            accepted.status == 400) {
                        pause("云端拒绝本地消息，请在软件中检查登录、绑定角色或额度");
                        return;
                    } else if (accepted.isSuccessful()) {
                        store.eventState(eventId, "failed"); store.status("AI 未接受这条消息，已停止自动重试，请在软件内查看");
                    } else throw new IOException("AI 中继暂不可用");
                }
                failures = 0;
                release(relayWake);
                // Poll slowly when nothing is queued, pending or in flight.
                synchronized (signal) {
                    // Waits 10 s when nothing was sent, replied or is in flight, otherwise 1.5 s;
                    // receive, network callbacks and shutdown wake it early.
                    signal.wait(message == null && (replies == null || replies.length() <= 0)
                            && !store.inFlight() ? 10_000L : 1_500L);
                }
            } catch (InterruptedException bye) {
                Thread.currentThread().interrupt();
                return;
            } catch (NativeWechatClient.Failure denied) {
                // Failure code -14 pauses with a login-expired message instead of backing off.
                if (denied.code == -14) {
                    pause("微信登录已过期，请手动重新扫码");
                    return;
                }
                store.status(denied.uncertain ? "有一条微信回复发送结果不确定，已停止自动重发以避免重复"
                        : "微信发送失败，请检查手机网络或打开软件查看");
                // The delay is 2,000 << min(failures, 5), capped at 60 s: 2, 4, 8, 16, 32 s, then
                // 64 s clipped to 60 s for the sixth and later failures.
                nap(Math.min(60_000L, 2_000L << Math.min(failures++, 5)));
            } catch (Exception transient_) {
                store.status("手机与 AI 服务器暂时断开，消息已在本机排队，正在退避重连");
                nap(Math.min(60_000L, 2_000L << Math.min(failures++, 5)));
            }
            finally {
                release(relayWake);
            }
        }
    }

    /**
     * Runs only inside the authorization window relay keeps extending and while fewer than 256
     * items are pending. It fetches a batch, stores it, marks success and wakes relay. At least 1
     * s passes between the starts of consecutive fetches.
     */
    private void receive() {
        int failures = 0;
        while (running) {
            try {
                final JSONObject account = store.get("account");
                if (account == null) return;
                if (SystemClock.elapsedRealtime() > authorizedUntil) {
                    nap(5_000L);
                    continue;
                }
                // No fetch happens at 256 or more pending items, so nothing new is taken in until
                // relay drains the queue.
                if (store.pending() >= 256) {
                    store.status("本机待处理消息已满，接收暂缓，不推进微信游标");
                    nap(10_000L);
                    continue;
                }
                final long started = System.currentTimeMillis();
                hold(wake);
                final JSONObject batch = client.updates(account);
                // stopTransport cancels the client, so a fetch that returns during a stop is
                // discarded rather than stored.
                if (!running) return;
                store.batch(account, batch);
                wechatSucceeded();
                failures = 0;
                synchronized (signal) {
                    signal.notifyAll();
                }
                release(wake);
                // A fetch that took 300 ms is followed by a 1 s nap; one that took 2 s goes
                // straight to the next fetch.
                if (System.currentTimeMillis() - started < 1000) nap(1000L);
            } catch (NativeWechatClient.Failure denied) {
                if (denied.code == -14) {
                    pause("微信登录已过期，请手动重新扫码；不会重复申请二维码");
                    return;
                }
                // degraded makes isOnline false until the next success; code -14 instead pauses
                // the service.
                transportState = "degraded";
                store.status("手机直连微信暂时中断，正在退避重连，不会切回云端");
                nap(Math.min(60_000L, 2_000L << Math.min(failures++, 5)));
            } catch (Exception ignored) {
                transportState = "degraded";
                store.status("微信消息本机入队失败，游标未推进，请检查可用空间");
                nap(10_000L);
            }
            finally {
                release(wake);
            }
        }
    }

    /**
     * Streams one reply attachment from the relay into a temp file in the no-backup directory,
     * chunk by chunk, checking each response and the final SHA-256. The caller owns and deletes
     * the returned file; on any failure it is deleted here. A 1,000,000-byte file sent in
     * full-size chunks takes three calls: 393,216, 786,432, then 213,568 to reach the total.
     */
    private File downloadMedia(JSONObject account, String reply, JSONObject descriptor) throws Exception {
        final String id = descriptor.getString("id");
        final long total = descriptor.getLong("size");
        // The id must be 64 lowercase hex characters equal to the descriptor's sha256, and the
        // size must be between 1 and 16,777,216 bytes.
        if (!id.matches("[a-f0-9]{64}") || !id.equals(descriptor.optString("sha256")) ||
                total <= 0 || total > 16_777_216L) throw new IOException("微信附件参数无效");
        final File folder = new File(getNoBackupFilesDir(), "wechat-media-cache");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建微信附件缓存");
        final File file = File.createTempFile("download-", ".bin", folder);
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long position = 0;
            try (OutputStream out = new FileOutputStream(file)) {
                while (position < total) {
                    if (!running) throw new IOException("本地连接已停止");
                    final NativeApiClient.Response response = call("/api/local-wechat/media",
                            credentials(account).put("reply", reply).put("media", id)
                                    .put("offset", position), null);
                    // Each response must echo the requested offset, the expected total and the
                    // same hash, so a stale or mixed-up chunk is rejected.
                    if (!response.isSuccessful() || response.data.optLong("offset", -1) != position ||
                            response.data.optLong("total", -1) != total ||
                            !id.equals(response.data.optString("sha256"))) {
                        throw new IOException("微信附件下载验证失败");
                    }
                    final byte[] chunk = Base64.decode(response.data.getString("data"), Base64.NO_WRAP);
                    // An empty chunk is rejected so the loop cannot spin without making progress;
                    // chunks over 393,216 bytes, or ones that would run past the declared total,
                    // are also refused.
                    if (chunk.length == 0 || chunk.length > 393_216 ||
                            chunk.length + position > total) throw new IOException("微信附件超出安全上限");
                    digest.update(chunk);
                    out.write(chunk);
                    position += chunk.length;
                }
            }
            final StringBuilder actual = new StringBuilder();
            // Formats the digest as lowercase hex so it can be compared directly with the id.
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!id.equals(actual.toString())) throw new IOException("微信附件校验失败");
            return file;
        } catch (Throwable failure) {
            file.delete();
            throw failure;
        }
    }

    /**
     * Sends a reply's outgoing chunks in order, then posts one receipt. The result starts as
     * delivered and only gets worse, with unknown ranking above failed. Once the result is not
     * delivered, unsent chunks are marked failed instead of being sent, so later parts never
     * arrive without earlier ones. Chunks [sent, pending, pending] where the second fails for
     * certain end with the third marked failed and a "failed" receipt.
     */
    private void sendReply(JSONObject account, JSONObject reply) throws Exception {
        final JSONArray chunks = store.outgoing(reply);
        String result = "delivered";
        for (int index = 0; running && index < chunks.length(); index++) {
            final JSONObject chunk = chunks.getJSONObject(index);
            final String state = chunk.getString("state");
            final String id = chunk.getString("id");
            if ("unknown".equals(state)) { result = "unknown"; continue; }
            if ("failed".equals(state)) {
                if (!"unknown".equals(result)) result = "failed";
                continue;
            }
            if ("sent".equals(state) || !"delivered".equals(result)) {
                if (!"sent".equals(state)) store.sentState(id, "failed");
                continue;
            }
            final JSONObject locked = store.get("account");
            // If the account was removed or its relay changed, the method returns without a
            // receipt and without sending further chunks.
            if (locked == null || !running || !locked.optString("relay").equals(account.optString("relay"))) return;
            JSONObject item = chunk.optJSONObject("item");
            // Media is downloaded and uploaded only once: the prepared item is saved with
            // store.prepared, so a later pass over this chunk has an item and skips the download.
            if (item == null && chunk.optJSONObject("media") != null) {
                final File file = downloadMedia(locked, reply.getString("id"),
                        chunk.getJSONObject("media"));
                try {
                    item = client.uploadFile(locked, file, chunk.getJSONObject("media"));
                    store.prepared(id, item);
                } finally {
                    file.delete();
                }
                final JSONObject current = store.get("account");
                if (current == null || !running ||
                        !locked.optString("relay").equals(current.optString("relay"))) return;
            }
            // Recorded before the send so the store shows an attempt in progress; the "xl-" + id
            // value below is passed with each chunk.
            store.sentState(id, "sending");
            try {
                if (item == null) client.send(locked, chunk.getString("text"),
                        locked.optString("context"), "xl-" + id);
                else client.sendItem(locked, item, locked.optString("context"), "xl-" + id);
                wechatSucceeded();
                store.sentState(id, "sent");
            } catch (NativeWechatClient.Failure failed) {
                // An uncertain outcome becomes unknown and is never resent automatically. Code -14
                // pauses before any receipt is posted.
                store.sentState(id, failed.uncertain ? "unknown" : "failed");
                if (failed.code == -14) {
                    pause("微信登录已过期，请手动重新扫码；未确定发送的内容不会重发");
                    return;
                }
                if (failed.uncertain) result = "unknown";
                else if (!"unknown".equals(result)) result = "failed";
                store.status(failed.uncertain
                        ? "一条微信回复发送结果不确定，未自动重发，请在微信核对"
                        : "一条微信回复未发送成功，请在软件中查看");
            }
        }
        // No receipt is sent after a stop. A failed receipt throws, and relay handles it as a
        // transient error with backoff.
        if (!running) return;
        final NativeApiClient.Response receipt = call("/api/local-wechat/receipt", credentials(account)
                .put("reply", reply.getString("id")).put("result", result), null);
        if (!receipt.isSuccessful()) throw new IOException("发送回执未确认");
        final JSONArray eventIds = reply.optJSONArray("events");
        // Every event tied to the reply gets the same final result.
        if (eventIds != null) for (int index = 0; index < eventIds.length(); index++) {
            store.eventState(eventIds.optString(index), result);
        }
        if ("delivered".equals(result)) {
            store.status("微信接口已接受本手机的回复（非已读回执）");
        }
    }

    /**
     * Waits on reconnectSignal only while running, so stopTransport and network callbacks end it
     * early. An interrupt is re-asserted, which makes the next blocking call in the loop throw and
     * end the loop.
     */
    private void nap(long ms) {
        try {
            synchronized (reconnectSignal) {
                if (running) reconnectSignal.wait(ms);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Disables the store and records the message so neither restore nor a sticky restart
     * reconnects. A message containing 过期 reports login_expired; any other reports paused.
     */
    private void pause(String message) {
        try {
            if (store != null) {
                store.enabled(false); store.status(message);
            }
        } catch (Exception ignored) {
        }
        stopTransport(message.contains("过期") ? "login_expired" : "paused");
        stopSelf();
    }

    /**
     * stopTransport runs first; if a stop already happened, its final presence post is skipped.
     * shutdownNow interrupts workers blocked in call's latch wait. activeService is cleared only
     * if it still points here, then relay's wait is woken, the network callback removed and the
     * locks released again.
     */
    @Override public void onDestroy() {
        stopTransport("offline");
        workers.shutdownNow();
        if (activeService == this) activeService = null;
        synchronized (signal) {
            signal.notifyAll();
        }
        if (connectivity != null && networkCallback != null) {
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
            networkCallback = null;
        }
        releaseWorkLocks();
        super.onDestroy();
    }
}
