/*
 * Listens to the chat input and calls stopRoundVoice on the host's current story screen when
 * characters are inserted into a non-empty, enabled field while that screen is not busy. Edits
 * that only delete text leave the voice alone.
 */
package cn.ka587.xingling;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class NativeStoryWorld$ChatHost$InputWatcher implements TextWatcher {
	final NativeStoryWorld.ChatHost host;
	final EditText input;

	NativeStoryWorld$ChatHost$InputWatcher(NativeStoryWorld.ChatHost host, EditText input) {
		this.host = host;
		this.input = input;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		NativeStoryWorld.Screen screen = host.story;
		if (screen != null && !screen.busy && input.isEnabled() && count > 0 && s.length() > 0) screen.stopRoundVoice();
	}
	@Override
	public void afterTextChanged(Editable s) {}
}
