/*
 * Runnable that reapplies the native theme to MainActivity, rebuilds its native screens and then
 * shows the theme screen, in that order.
 */
package cn.ka587.xingling;

public final class ThemeColorApplied implements Runnable {
    private final MainActivity activity;

    public ThemeColorApplied(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        NativeUi.applyTheme(activity);
        activity.rebuildNativeScreensForTheme();
        activity.showNativeTheme();
    }
}
