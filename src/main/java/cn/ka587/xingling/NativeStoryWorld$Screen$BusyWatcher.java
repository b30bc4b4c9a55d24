/*
 * Calls stopRoundVoice on its screen whenever characters are inserted while the screen is not
 * busy. Unlike InputWatcher, it skips the enabled-field and empty-text checks.
 */
package cn.ka587.xingling;

import android.text.Editable;
import android.text.TextWatcher;

class NativeStoryWorld$Screen$BusyWatcher implements TextWatcher {
	final NativeStoryWorld.Screen screen;

	NativeStoryWorld$Screen$BusyWatcher(NativeStoryWorld.Screen screen) {
		this.screen = screen;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void afterTextChanged(Editable s) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!this.screen.busy && count > 0) screen.stopRoundVoice();
	}
}
