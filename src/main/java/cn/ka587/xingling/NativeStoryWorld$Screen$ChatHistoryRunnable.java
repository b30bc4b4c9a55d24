/*
 * Stores two strings, an index and a callback at construction and hands them to a Screen method
 * each time run is called. The call keeps the same argument order as the constructor.
 */
package cn.ka587.xingling;

public final class NativeStoryWorld$Screen$ChatHistoryRunnable implements Runnable {
	public final NativeStoryWorld.Screen screen;
	public final String text;
	public final String otherText;
	public final int index;
	public final Runnable callback;

	public NativeStoryWorld$Screen$ChatHistoryRunnable(NativeStoryWorld.Screen screen, String text, String otherText, int index, Runnable callback) {
		this.screen = screen;
		this.text = text;
		this.otherText = otherText;
		this.index = index;
		this.callback = callback;
	}

	@Override
	public final void run() {
		screen.openStandalone(text, otherText, () -> screen.chatHistory(index, callback));
	}
}
