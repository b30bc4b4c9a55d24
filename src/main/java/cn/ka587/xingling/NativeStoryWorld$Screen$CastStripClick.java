/*
 * Click listener that forwards the stored JSON object, array, second object and button to a Screen
 * method, together with the clicked View. One instance can fire repeatedly; each click passes the
 * same captured values and only the View argument changes.
 */
package cn.ka587.xingling;

import android.view.View;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeStoryWorld$Screen$CastStripClick implements View.OnClickListener {
	public final NativeStoryWorld.Screen screen;
	public final JSONObject object;
	public final JSONArray array;
	public final JSONObject otherObject;
	public final Button button;

	public NativeStoryWorld$Screen$CastStripClick(NativeStoryWorld.Screen screen, JSONObject object, JSONArray array, JSONObject otherObject, Button button) {
		this.screen = screen;
		this.object = object;
		this.array = array;
		this.otherObject = otherObject;
		this.button = button;
	}

	@Override
	public final void onClick(View view) {
		screen.showCastList(object, array, otherObject, button);
	}
}
