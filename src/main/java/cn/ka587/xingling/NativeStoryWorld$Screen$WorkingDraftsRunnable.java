/*
 * Captures two strings, an index, a long value and a callback, and forwards them in that order to
 * a Screen method on each run. The fields are final, so every run passes the same values.
 */
package cn.ka587.xingling;

public final class NativeStoryWorld$Screen$WorkingDraftsRunnable implements Runnable {
	public final NativeStoryWorld.Screen screen;
	public final String text;
	public final int index;
	public final String otherText;
	public final long value;
	public final Runnable callback;

	public NativeStoryWorld$Screen$WorkingDraftsRunnable(NativeStoryWorld.Screen screen, String text, int index, String otherText, long value, Runnable callback) {
		this.screen = screen;
		this.text = text;
		this.index = index;
		this.otherText = otherText;
		this.value = value;
		this.callback = callback;
	}

	@Override
	public final void run() {
		screen.openWorkingDraft(text, index, otherText, value, callback);
	}
}
