/*
 * Bundles the arguments of one roster action and forwards them to a Screen method when run. The
 * call's argument order matches the constructor exactly, with the callback fifth and extraText
 * last. The JSONObject is kept by reference, not copied.
 */
package cn.ka587.xingling;

import org.json.JSONObject;

public final class NativeStoryWorld$Screen$RosterRunnable implements Runnable {
	public final NativeStoryWorld.Screen screen;
	public final String text;
	public final JSONObject object;
	public final String otherText;
	public final int index;
	public final Runnable callback;
	public final String extraText;

	public NativeStoryWorld$Screen$RosterRunnable(NativeStoryWorld.Screen screen, String text, JSONObject object, String otherText, int index, Runnable callback, String extraText) {
		this.screen = screen;
		this.text = text;
		this.object = object;
		this.otherText = otherText;
		this.index = index;
		this.callback = callback;
		this.extraText = extraText;
	}

	@Override
	public final void run() {
		screen.chooseReplacementThenRoster(text, object, otherText, index, callback, extraText);
	}
}
