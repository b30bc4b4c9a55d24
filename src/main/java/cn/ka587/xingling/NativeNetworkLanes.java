/*
 * Routes NativeApiClient jobs onto bounded executors. GET and HEAD reads go to an ordinary lane or
 * a pending-reply lane, file jobs go to a file lane, and other methods go to the caller's
 * executor. Each queued job is paired with a delayed expiry posted to NativeReadBudget.MAIN.
 * Whichever runs first claims the job, so the job and its Miss report never both happen. Failures
 * are reported only while the client's read epoch still matches the value taken at queueing.
 */
package cn.ka587.xingling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

final class NativeNetworkLanes {
    private static final long MAX_QUEUE_WAIT = 6000L;
    private static final ThreadPoolExecutor READ =
        NativeReadBudget.lane("ordinary-read", 6, 24);
    private static final ThreadPoolExecutor REPLY =
        NativeReadBudget.lane("pending-reply", 2, 4);
    /**
     * Holds the client whose read getReply is issuing on this thread. dispatch compares it by
     * identity.
     */
    private static final ThreadLocal<NativeApiClient> GETTING_REPLY =
        new ThreadLocal<NativeApiClient>();
    private static final ThreadPoolExecutor FILE =
        NativeReadBudget.lane("file-read", 2, 12);

    private interface Miss {
        void report(int status);
    }

    // Reads issued for this client on the current thread go to the reply lane.
    static void getReply(
        final NativeApiClient api,
        final String path,
        final NativeApiClient.JsonCallback done) {
        // The previous value is restored afterwards, so a nested getReply for another client
        // leaves the outer choice intact.
        NativeApiClient previous = GETTING_REPLY.get();
        GETTING_REPLY.set(api);
        try {
            api.get(path, done);
        } finally {
            if (previous == null) {
                GETTING_REPLY.remove();
            } else {
                GETTING_REPLY.set(previous);
            }
        }
    }

    static void dispatch(
        ExecutorService workers,
        Runnable job,
        NativeApiClient api,
        String method,
        final NativeApiClient.JsonCallback done) {
        // Only GET and HEAD use the lanes. Other methods run on workers through
        // NativeExecutorGuard, with no queue timeout.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            NativeExecutorGuard.execute(workers, job);
            return;
        }
        // A read is dropped, without calling done, once the client's own executor has been shut
        // down.
        if (workers.isShutdown()) {
            return;
        }
        final NativeApiClient requester = api;
        queue(
            GETTING_REPLY.get() == api ? REPLY : READ,
            api,
            job,
            new Miss() {
                @Override
                public void report(int status) {
                    // The lane status, 408 or 503, becomes a failure response through
                    // NativeReadBudget.failure.
                    requester.deliverVisibleRead(
                        NativeReadBudget.failure(status),
                        done);
                }
            });
    }

    static void file(
        NativeApiClient api,
        Runnable job,
        final NativeApiClient.FileCallback done) {
        queue(FILE, api, job, new Miss() {
            @Override
            public void report(int status) {
                if (done != null) {
                    // A file miss ignores the status and reports a null result.
                    done.onResult(null);
                }
            }
        });
    }

    // Runs the job on the lane unless it waits longer than MAX_QUEUE_WAIT (408),
    // the lane rejects it (503), or the client's read epoch changes meanwhile.
    private static void queue(
        final ThreadPoolExecutor executor,
        final NativeApiClient api,
        final Runnable job,
        final Miss miss) {
        final int epoch = api.readEpoch();
        // Won by whichever of expire and run gets there first; the other then does nothing.
        final AtomicBoolean claim = new AtomicBoolean();
        final class Work implements Runnable {
            final Runnable expire = new Runnable() {
                @Override
                public void run() {
                    if (claim.compareAndSet(false, true)) {
                        // Removing the expired Work frees its queue slot. If a worker already took
                        // it, run sees the claim and returns.
                        executor.remove(Work.this);
                        if (epoch == api.readEpoch()) {
                            miss.report(408);
                        }
                    }
                }
            };

            @Override
            public void run() {
                // Cancels the expiry once a worker picks the job up. A job whose epoch has changed
                // is skipped without any Miss report.
                NativeReadBudget.MAIN.removeCallbacks(expire);
                if (!claim.compareAndSet(false, true) || epoch != api.readEpoch()) {
                    return;
                }
                job.run();
            }
        }
        Work work = new Work();
        try {
            NativeReadBudget.MAIN.postDelayed(work.expire, MAX_QUEUE_WAIT);
            executor.execute(work);
        } catch (RejectedExecutionException e) {
            NativeReadBudget.MAIN.removeCallbacks(work.expire);
            NativeReadBudget.MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (epoch == api.readEpoch()) {
                        miss.report(503);
                    }
                }
            });
        }
    }
}
