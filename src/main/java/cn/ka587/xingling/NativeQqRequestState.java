/*
 * Pairs each request with a generation token. finish accepts only the newest token while loading,
 * so late replies from an older begin, or from after a cancel, are dropped.
 */
package cn.ka587.xingling;

public final class NativeQqRequestState {
    private int generation;
    private boolean loading;

    public int begin() {
        loading = true;
        // For example, calling begin twice returns 1 and then 2. After that, finish(1) is false,
        // finish(2) is true, and a repeated finish(2) is false.
        return ++generation;
    }

    public boolean finish(int token) {
        if (!loading || token != generation) return false;
        loading = false;
        return true;
    }

    public void cancel() {
        ++generation;
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }
}
