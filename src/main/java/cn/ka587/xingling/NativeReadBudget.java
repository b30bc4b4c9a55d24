/*
 * Runs HTTP reads on bounded worker pools under a per-call deadline and delivers each outcome once
 * on the main thread. A Call posts a timeout to the main handler and submits its task to a pool.
 * While the task runs, the Call sits in a thread-local, so prepare, response, headers and read on
 * that worker can cap socket timeouts, stop reading at the deadline, and record the Retry-After
 * delay and CSRF token. Whichever of the worker result, the timeout or a rejection reaches finish
 * first is delivered; later ones see finished and return.
 */
package cn.ka587.xingling;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeReadBudget {
    /**
     * Largest body read accepts, 2 MiB (2,097,152 bytes).
     */
    private static final int MAX_BODY = 2 * 1024 * 1024;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set only while a Call's task runs on its worker; helpers that find it null treat the read as
     * unscoped and skip deadline handling.
     */
    private static final ThreadLocal<Call> ACTIVE = new ThreadLocal<>();
    /**
     * A lane admits its worker count in flight plus its queue size waiting; for catalog that is 2
     * running and 2 queued, so a fifth concurrent catalog call is rejected and reported as 503.
     */
    private static final ThreadPoolExecutor CATALOG = lane("catalog", 2, 2);
    private static final ThreadPoolExecutor AUX = lane("aux-read", 2, 10);
    private static final ThreadPoolExecutor FOREGROUND = lane("foreground-read", 2, 6);

    interface Done {
        void result(NativeApiClient.Response response, long retryAfter, String csrf);
    }

    final static class Call {
        final Done callback;
        final ThreadPoolExecutor pool;
        final long deadline;
        final FutureTask<Void> task;
        final Runnable timeout;
        /**
         * Set by cancel, so the callback runs at most once; the timeout, worker result and
         * rejection all reach finish through the main handler.
         */
        boolean finished;
        long retryDelay;
        String csrf;
        /**
         * Written on the worker by connectionFailure so a status-0 response after a socket timeout
         * becomes 408 instead of a generic failure.
         */
        boolean timedOut;

        Call(NativeApiClient client, String path, String cookie, Done callback, ThreadPoolExecutor pool,
             long timeoutMs) {
            timeout = () -> finish(failure(408));
            this.callback = callback;
            this.pool = pool;
            deadline = SystemClock.elapsedRealtime() + timeoutMs;
            task = new FutureTask<>(() -> {
                ACTIVE.set(this);
                NativeApiClient.Response response;
                try {
                    response = client.executeVisibleRead(path, cookie);
                } catch (RuntimeException error) {
                    response = failure(502);
                } finally {
                    ACTIVE.remove();
                }
                // Status 0 with timedOut set means the client gave up on a socket timeout rather
                // than receiving an HTTP reply.
                NativeApiClient.Response result = timedOut && response.status == 0
                        ? failure(408) : response;
                MAIN.post(() -> finish(result));
                return null;
            });
            // Scheduled before execute so a task still waiting in the queue is also answered at
            // the deadline.
            MAIN.postDelayed(timeout, timeoutMs);
            try {
                pool.execute(task);
            } catch (RejectedExecutionException error) {
                // Queue full: reported as 503 with a one-second retry delay, posted so the
                // callback never runs inside the constructor.
                MAIN.post(() -> {
                    retryDelay = 1000L;
                    finish(failure(503));
                });
            }
        }

        void cancel() {
            if (finished) return;
            finished = true;
            MAIN.removeCallbacks(timeout);
            // Interrupts a running worker, which prepare and limited check, and drops a task that
            // never left the queue.
            task.cancel(true);
            pool.remove(task);
        }

        void finish(NativeApiClient.Response response) {
            if (finished) return;
            // Read before cancel so a worker result arriving after the deadline is still reported
            // as a timeout, without retry delay or token.
            boolean outOfTime = remaining() <= 0;
            cancel();
            if (outOfTime || response.status == 408) {
                callback.result(failure(408), 0, null);
            } else {
                callback.result(response, retryDelay, csrf);
            }
        }

        long remaining() {
            return deadline - SystemClock.elapsedRealtime();
        }
    }

    static ThreadPoolExecutor lane(String name, int workers, int queue) {
        // Core and maximum are equal, so a pool never grows past its workers; idle threads exit
        // after 20 seconds and are recreated on demand.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(workers, workers, 20L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queue), run -> new Thread(run, "xingling-" + name));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    static Call catalog(NativeApiClient client, String path, String cookie, Done callback) {
        // Catalog reads take the caller's cookie and get 6.5 s; the other lanes get 10 s.
        return new Call(client, path, cookie, callback, CATALOG, 6500L);
    }

    static Call optional(NativeApiClient client, String path, NativeApiClient.JsonCallback callback) {
        return selected(client, path, callback, AUX);
    }

    static Call foreground(NativeApiClient client, String path, NativeApiClient.JsonCallback callback) {
        return selected(client, path, callback, FOREGROUND);
    }

    private static Call selected(NativeApiClient client, String path,
                                 NativeApiClient.JsonCallback callback, ThreadPoolExecutor pool) {
        // Captures the session cookie at dispatch; if the session no longer matches at delivery,
        // the callback gets 499 and the response is dropped.
        PersonaCatalogReads.Session session = new PersonaCatalogReads.Session(client);
        return new Call(client, path, session.cookie, (response, retry, csrf) -> {
            if (!session.matches(client)) {
                if (callback != null) callback.onResult(failure(499));
                return;
            }
            // A CSRF token is adopted only from a successful response that did not ask for login.
            if (response.isSuccessful() && !response.authenticationRequired && csrf != null) {
                client.acceptCatalogCsrf(csrf);
            }
            client.deliverVisibleRead(response, callback);
        }, pool, 10000L);
    }

    static NativeApiClient.Response failure(int status) {
        // Local failure with an empty JSON body, not flagged as needing login; 408 gets the
        // timeout text, every other status the busy text.
        return new NativeApiClient.Response(status, new JSONObject(),
                status == 408 ? "读取超时，请稍后重试" : "读取繁忙，请稍后重试",
                false);
    }

    static void prepare(HttpURLConnection connection) throws IOException {
        Call call = ACTIVE.get();
        if (call == null) return;
        long left = call.remaining();
        // Fails fast when cancelled or under 100 ms remain, since no request could finish.
        if (Thread.currentThread().isInterrupted() || left < 100L) {
            throw new SocketTimeoutException("Read deadline");
        }
        // Each phase is capped by the remaining budget: 2,000 ms left gives 2,000 for both, 10,000
        // ms gives 3,000 and 4,500. The int cast holds because both are at most 4,500.
        connection.setConnectTimeout((int) Math.min(3000L, left));
        connection.setReadTimeout((int) Math.min(4500L, left));
    }

    static boolean scoped() {
        return ACTIVE.get() != null;
    }

    static void connectionFailure(Exception error) {
        Call call = ACTIVE.get();
        if (call != null && error instanceof SocketTimeoutException) call.timedOut = true;
    }

    static NativeApiClient.Response response(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        headers(connection, status);
        String location = connection.getHeaderField("Location");
        // && binds tighter than ||, so this is 401, or a 3xx redirect whose Location contains
        // "login".
        boolean session = status == 401 || status >= 300 && status < 400
                && location != null && location.contains("login");
        // Statuses of 400 and above carry their body on the error stream.
        String text = read(status >= 400 ? connection.getErrorStream()
                : connection.getInputStream());
        JSONObject json;
        try {
            json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException error) {
            String lower = text.trim().toLowerCase(Locale.ROOT);
            // A non-error HTML page mentioning login means the session was lost.
            session |= status < 400 && lower.contains("<!doctype html")
                    && (lower.contains("login") || lower.contains("登录"));
            String message = session ? "登录已失效"
                    : status == 429 || status >= 500 ? "暂时无法读取，请稍后重试"
                    : "服务器返回了页面而不是数据";
            return new NativeApiClient.Response(status, new JSONObject().put("ok", false),
                    message, session);
        }
        // A JSON code for a replaced session is treated like a lost login.
        session |= "mobile_session_replaced".equals(json.optString("code"));
        String csrf = json.optString("csrf_token", "").trim();
        // Stored on the Call so finish passes it to the callback; headers cleared any earlier
        // token for this response.
        if (!csrf.isEmpty()) ACTIVE.get().csrf = csrf;
        return new NativeApiClient.Response(status, json, "", session);
    }

    private static void headers(HttpURLConnection connection, int status) {
        Call call = ACTIVE.get();
        if (call == null) return;
        call.csrf = null;
        // Retry-After counts only for 429 and 503; other statuses reset the delay to zero.
        call.retryDelay = status == 429 || status == 503 ? parseDelay(connection.getHeaderField("Retry-After")) : 0L;
    }

    private static String read(InputStream input) throws IOException {
        Call call = ACTIVE.get();
        if (input == null) return "";
        try (InputStream source = input) {
            return limited(source, MAX_BODY, call);
        }
    }

    static String limited(InputStream input, int max, Call call) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            // Checked before every 4,096-byte read so a slow stream stops at the deadline or on
            // cancel; without a Call only the size cap applies.
            if (call != null && (Thread.currentThread().isInterrupted() || call.remaining() <= 0)) {
                throw new IOException("Read deadline");
            }
            int count = input.read(buffer);
            if (count == -1) break;
            // Rejects the chunk that would cross the cap: with 2,095,000 bytes held only 2,152
            // fit, so a 4,096-byte chunk throws.
            if (count > max - output.size()) throw new IOException("Response exceeds read budget");
            output.write(buffer, 0, count);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    private static long parseDelay(String value) {
        // A missing or over-long header falls back to 2 seconds.
        if (value == null || value.length() > 128) return 2000L;
        try {
            // Seconds are clamped to 1..3600 before scaling, so "0" gives 1,000 ms and "7200"
            // gives 3,600,000 ms.
            return Math.max(1L, Math.min(3600L, Long.parseLong(value.trim()))) * 1000L;
        } catch (NumberFormatException ignored) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                    Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Otherwise tried as an HTTP date in GMT; this parse returns null instead of throwing,
            // and a past date still waits one second.
            Date date = format.parse(value.trim(), new ParsePosition(0));
            return date == null ? 2000L : Math.max(1000L, Math.min(3600000L,
                    date.getTime() - System.currentTimeMillis()));
        }
    }
}
