package cn.ka587.xingling;

/** Generation and exclusive-write state for the native balance permission card. */
public final class NativeBalanceReaderState {
    private long generation;
    private boolean pending;
    private boolean disposed;
    // Only server-validated permission data may enable dependent controls.
    private boolean ready;

    /** Starts a request and invalidates every older read/save callback. */
    public long begin() {
        if (disposed || pending) return -1;
        ready = false;
        generation++;
        pending = true;
        return generation;
    }

    /** Accepts callbacks for the current live generation only. */
    public boolean accept(long value) {
        return !disposed && pending && value == generation;
    }

    /** Applies a terminal response for its owning generation. */
    public boolean finish(long value, boolean successful) {
        if (!accept(value)) return false;
        pending = false;
        ready = successful;
        return true;
    }

    /** True only while no request is in flight and the server response was accepted. */
    public boolean ready() { return !disposed && !pending && ready; }
    /** Invalidates all current and future generations after page detachment. */
    public void dispose() { disposed = true; pending = false; ready = false; generation++; }
    public static int threshold(String text) {
        if (text == null || !text.trim().matches("[0-9]{1,3}")) return -1;
        int value = Integer.parseInt(text.trim());
        return value >= 1 && value <= 100 ? value : -1;
    }
}
