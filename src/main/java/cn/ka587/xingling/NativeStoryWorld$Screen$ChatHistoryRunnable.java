/*
 * Stores two strings, an index and a callback at construction and hands them to a Screen method
 * each time run is called. The call keeps the same argument order as the constructor.
 */
package cn.ka587.xingling;

public final class NativeStoryWorld$Screen$ChatHistoryRunnable implements Runnable {
	public final NativeStoryWorld.Screen screen;
	public final String persona;
	public final String runId;
	public final int page;
	public final Runnable after;

	public NativeStoryWorld$Screen$ChatHistoryRunnable(NativeStoryWorld.Screen screen, String persona, String runId, int page, Runnable after) {
		this.screen = screen;
		this.persona = persona;
		this.runId = runId;
		this.page = page;
		this.after = after;
	}

	@Override
	public final void run() {
		screen.openStandalone(persona, runId, () -> screen.chatHistory(page, after));
	}
}
