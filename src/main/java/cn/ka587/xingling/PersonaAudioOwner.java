/*
 * Arbitrates audio between the current activity's native audio controller, its voice service and
 * voice message playback. attach, resume, pause and destroy record which activity owns audio and
 * whether it is in the foreground, holding everything weakly so a finished activity is not kept
 * alive. The claim and play methods grant audio only on the main thread, while the recorded
 * activity is in the foreground, and only to the objects registered with it.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

final class PersonaAudioOwner {
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static WeakReference<NativeVoiceService> voice = new WeakReference<>(null);
    private static WeakReference<NativeAudioController> audio = new WeakReference<>(null);
    private static boolean foreground;

    private PersonaAudioOwner() {
    }

    static void attach(Activity owner, NativeVoiceService service,
                       NativeAudioController controller) {
        // Switching to another activity stops what the previous owner was playing and requires a
        // new resume before audio is allowed.
        if (activity.get() != owner) {
            NativeAudioController old = audio.get();
            if (old != null) old.stop();
            NativeVoiceMessages.stopPlayback();
            foreground = false;
        }
        activity = new WeakReference<>(owner);
        voice = new WeakReference<>(service);
        audio = new WeakReference<>(controller);
    }

    static void resume(Activity owner) {
        if (activity.get() == owner) foreground = true;
    }

    static void pause(Activity owner) {
        if (activity.get() != owner) return;
        foreground = false;
        NativeVoiceMessages.stopPlayback();
    }

    static void destroy(Activity owner) {
        // Calls from a stale activity are ignored so they cannot clear the newer owner's state.
        if (activity.get() != owner) return;
        pause(owner);
        activity.clear();
        voice.clear();
        audio.clear();
    }

    private static boolean allowed() {
        return Looper.myLooper() == Looper.getMainLooper()
                && foreground && activity.get() != null;
    }

    static boolean claimNative(NativeAudioController owner) {
        if (!allowed() || audio.get() != owner) return false;
        // Native playback takes priority, so any voice message playing is stopped.
        NativeVoiceMessages.stopPlayback();
        return true;
    }

    static boolean claimRecording(View anchor) {
        if (!allowed() || !anchor.isAttachedToWindow() || !anchor.isShown()) return false;
        Activity owner = activity.get();
        // The anchor must sit in the owner's own window, not in a dialog or another window.
        if (owner == null || anchor.getWindowToken()
                != owner.getWindow().getDecorView().getWindowToken()) return false;
        NativeAudioController owned = audio.get();
        if (owned != null) owned.interruptForRecording();
        return true;
    }

    static void playAutomatic(NativeVoiceService owner, String text,
                              NativeVoiceService.Callback callback) {
        if (allowed() && voice.get() == owner && !NativeVoiceMessages.reservesPlayback()) {
            owner.playPrepared(text, callback);
            return;
        }
        // Refusal is reported through the callback with an empty message, so a caller with a
        // callback learns that playback did not start.
        if (callback != null) callback.onFailed("");
    }
}
