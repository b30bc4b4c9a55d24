/*
 * Runnable that forwards a run call to Actions.chooseChatColor, for places that take a plain
 * Runnable.
 */
package cn.ka587.xingling;

public final class NativeThemeView$ColorClick implements Runnable {

    private final NativeThemeView.Actions actions;

    public NativeThemeView$ColorClick(NativeThemeView.Actions actions) {
        this.actions = actions;
    }

    @Override
    public final void run() {
        actions.chooseChatColor();
    }
}
