/*
 * Allows one retry, only on attempt 0, only for "csrf_failed", and only for three read scopes.
 * Null arguments simply return false.
 */
package cn.ka587.xingling;

final class NativeQqReadRetryPolicy {
    private NativeQqReadRetryPolicy() {
    }

    static boolean shouldRetry(String scope, String error, int attempt) {
        if (attempt != 0 || !"csrf_failed".equals(error)) return false;
        return "groups".equals(scope)
                || "history".equals(scope)
                || "history_cleanup_settings".equals(scope);
    }
}
