package cn.ka587.xingling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class NativeExecutorGuard {
    private NativeExecutorGuard() {}

    // Silently drops tasks once the executor is shut down; other rejections still propagate.
    public static void execute(ExecutorService executor, Runnable task) {
        if (executor.isShutdown()) {
            return;
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            if (!executor.isShutdown()) {
                throw e;
            }
        }
    }
}
