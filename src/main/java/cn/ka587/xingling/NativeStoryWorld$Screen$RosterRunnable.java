/*
 * Bundles the arguments of one roster action and forwards them to a Screen method when run. The
 * call's argument order matches the constructor exactly, with the callback fifth and preferredName
 * last. The JSONObject is kept by reference, not copied.
 */
package cn.ka587.xingling;

import org.json.JSONObject;

public final class NativeStoryWorld$Screen$RosterRunnable implements Runnable {
	public final NativeStoryWorld.Screen screen;
	public final String persona;
	public final JSONObject book;
	public final String query;
	public final int page;
	public final Runnable after;
	public final String preferredName;

	public NativeStoryWorld$Screen$RosterRunnable(NativeStoryWorld.Screen screen, String persona, JSONObject book, String query, int page, Runnable after, String preferredName) {
		this.screen = screen;
		this.persona = persona;
		this.book = book;
		this.query = query;
		this.page = page;
		this.after = after;
		this.preferredName = preferredName;
	}

	@Override
	public final void run() {
		screen.chooseReplacementThenRoster(persona, book, query, page, after, preferredName);
	}
}
