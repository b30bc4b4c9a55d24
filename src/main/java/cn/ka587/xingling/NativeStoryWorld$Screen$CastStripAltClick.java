/*
 * Click listener that forwards the captured story, role, session and anchor button (not the clicked
 * View) to a different Screen method than CastStripClick does. Each click reuses the same captured
 * references, so changes to those objects between clicks are seen by the handler.
 */
package cn.ka587.xingling;

import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public final class NativeStoryWorld$Screen$CastStripAltClick implements View.OnClickListener {
	public final NativeStoryWorld.Screen screen;
	public final JSONObject story;
	public final JSONObject role;
	public final JSONObject session;
	public final Button anchor;

	public NativeStoryWorld$Screen$CastStripAltClick(NativeStoryWorld.Screen screen, JSONObject story, JSONObject role, JSONObject session, Button anchor) {
		this.screen = screen;
		this.story = story;
		this.role = role;
		this.session = session;
		this.anchor = anchor;
	}

	@Override
	public final void onClick(View view) {
		screen.showCastRole(story, role, session, anchor);
	}
}
