/*
 * Click listener that forwards three captured JSON objects, a button and the clicked View to a
 * different Screen method than CastStripClick does. Each click reuses the same captured
 * references, so changes to those objects between clicks are seen by the handler.
 */
package cn.ka587.xingling;

import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public final class NativeStoryWorld$Screen$CastStripAltClick implements View.OnClickListener {
	public final NativeStoryWorld.Screen screen;
	public final JSONObject firstObject;
	public final JSONObject secondObject;
	public final JSONObject thirdObject;
	public final Button button;

	public NativeStoryWorld$Screen$CastStripAltClick(NativeStoryWorld.Screen screen, JSONObject firstObject, JSONObject secondObject, JSONObject thirdObject, Button button) {
		this.screen = screen;
		this.firstObject = firstObject;
		this.secondObject = secondObject;
		this.thirdObject = thirdObject;
		this.button = button;
	}

	@Override
	public final void onClick(View view) {
		screen.showCastRole(firstObject, secondObject, thirdObject, button);
	}
}
