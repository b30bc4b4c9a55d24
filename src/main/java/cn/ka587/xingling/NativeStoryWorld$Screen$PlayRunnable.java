/*
 * Defers one call: run forwards the stored text, callback and both JSON objects to a Screen method
 * in the order they were given. The objects are shared references, so later edits to them are
 * visible to that method.
 */
package cn.ka587.xingling;

import org.json.JSONObject;

public final class NativeStoryWorld$Screen$PlayRunnable implements Runnable {
	public final NativeStoryWorld.Screen screen;
	public final String text;
	public final Runnable callback;
	public final JSONObject object;
	public final JSONObject otherObject;

	public NativeStoryWorld$Screen$PlayRunnable(NativeStoryWorld.Screen screen, String text, Runnable callback, JSONObject object, JSONObject otherObject) {
		this.screen = screen;
		this.text = text;
		this.callback = callback;
		this.object = object;
		this.otherObject = otherObject;
	}

	@Override
	public final void run() {
		if (!screen.busy) screen.switchToRevision(text, callback, object, otherObject);
	}
}
