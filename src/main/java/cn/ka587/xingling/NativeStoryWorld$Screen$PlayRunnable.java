/*
 * Defers one call: run forwards the stored text, callback and both JSON objects to a Screen method
 * in the order they were given. The objects are shared references, so later edits to them are
 * visible to that method.
 */
package cn.ka587.xingling;

import org.json.JSONObject;

public final class NativeStoryWorld$Screen$PlayRunnable implements Runnable {
	public final NativeStoryWorld.Screen screen;
	public final String persona;
	public final Runnable after;
	public final JSONObject binding;
	public final JSONObject book;

	public NativeStoryWorld$Screen$PlayRunnable(NativeStoryWorld.Screen screen, String persona, Runnable after, JSONObject binding, JSONObject book) {
		this.screen = screen;
		this.persona = persona;
		this.after = after;
		this.binding = binding;
		this.book = book;
	}

	@Override
	public final void run() {
		if (!screen.busy) screen.switchToRevision(persona, after, binding, book);
	}
}
