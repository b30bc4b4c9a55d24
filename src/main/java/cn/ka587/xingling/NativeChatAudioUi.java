/*
 * Links voice rows to the audio store. observe and prefetch request a clip and write its duration
 * into the row's state, then re-render, but only while the view still carries that state. play
 * fetches the clip and hands its file, or null, to the controller.
 */
package cn.ka587.xingling;

import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Applies resolved durations from NativeChatAudioStore to voice rows that still show the same state.
 */
final class NativeChatAudioUi {
	private NativeChatAudioUi() {
	}

	static void observe(NativeVoiceMessages.State state) {
		// A row that already knows its duration needs no lookup.
		if (state.duration > 0) return;
		NativeChatAudioStore.inspect(state.api, state.url, observer(state));
	}

	// Only voice rows without a title are warmed.
	static void prefetch(TextView view) {
		if (view == null || !(view.getTag() instanceof NativeVoiceMessages.State)) return;
		NativeVoiceMessages.State state = (NativeVoiceMessages.State) view.getTag();
		if (!state.title.isEmpty()) return;
		NativeChatAudioStore.prefetch(state.api, state.url, observer(state));
	}

	static void play(NativeCachedAudioController controller, NativeApiClient api, String title, int maximum) {
		NativeChatAudioStore.get(api, title,
				clip -> controller.acceptLocalVoice(clip == null ? null : clip.file, api, title, maximum));
	}

	private static NativeChatAudioStore.Result observer(NativeVoiceMessages.State state) {
		// Held weakly so a pending callback does not keep a discarded row alive.
		WeakReference<NativeVoiceMessages.State> reference = new WeakReference<>(state);
		return clip -> {
			NativeVoiceMessages.State current = reference.get();
			// A view whose tag changed was reused for another row, so the result is dropped.
			if (clip == null || clip.duration <= 0 || current == null || current.view.getTag() != current) return;
			if (current.duration != clip.duration) {
				current.duration = clip.duration;
				current.render();
			}
		};
	}
}
