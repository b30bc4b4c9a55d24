/*
 * Captures two strings, an index, a long value and a callback, and forwards them in that order to
 * a Screen method on each run. The fields are final, so every run passes the same values.
 */
package cn.ka587.xingling;

public final class NativeStoryWorld$Screen$WorkingDraftsRunnable implements Runnable {
	public final NativeStoryWorld.Screen screen;
	public final String draftId;
	public final int session;
	public final String owner;
	public final long account;
	public final Runnable exit;

	public NativeStoryWorld$Screen$WorkingDraftsRunnable(NativeStoryWorld.Screen screen, String draftId, int session, String owner, long account, Runnable exit) {
		this.screen = screen;
		this.draftId = draftId;
		this.session = session;
		this.owner = owner;
		this.account = account;
		this.exit = exit;
	}

	@Override
	public final void run() {
		screen.openWorkingDraft(draftId, session, owner, account, exit);
	}
}
