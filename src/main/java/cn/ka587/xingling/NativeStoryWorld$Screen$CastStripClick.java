/*
 * Click listener that forwards the stored story, chapter cast, session and anchor button to a Screen
 * method; the clicked View is not passed on. One instance can fire repeatedly; each click passes the
 * same captured values.
 */
package cn.ka587.xingling;

import android.view.View;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeStoryWorld$Screen$CastStripClick implements View.OnClickListener {
	public final NativeStoryWorld.Screen screen;
	public final JSONObject story;
	public final JSONArray chapterCast;
	public final JSONObject session;
	public final Button anchor;

	public NativeStoryWorld$Screen$CastStripClick(NativeStoryWorld.Screen screen, JSONObject story, JSONArray chapterCast, JSONObject session, Button anchor) {
		this.screen = screen;
		this.story = story;
		this.chapterCast = chapterCast;
		this.session = session;
		this.anchor = anchor;
	}

	@Override
	public final void onClick(View view) {
		screen.showCastList(story, chapterCast, session, anchor);
	}
}
