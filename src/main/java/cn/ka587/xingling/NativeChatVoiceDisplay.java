/*
 * Drives the chat screen's voice bubble through reflection on a pending-reply callback and its
 * chat object. A callback counts as current when its chat is not destroyed, still has the same
 * pending message active, and is on the same poll generation; prepared and finish act only then.
 * prepared collapses the pending bubble into a voice bubble and records the message in a weak map
 * that isVoiceOnly reads. finish clears the playback flags and completes the message when its
 * reply is final.
 */
package cn.ka587.xingling;

import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

public final class NativeChatVoiceDisplay {
    /**
     * Weak keys let an entry vanish once the pending message is no longer referenced elsewhere.
     */
    private static final Map<Object, Boolean> voiceOnly = new WeakHashMap<>();

    private NativeChatVoiceDisplay() {
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones. A missing field
     * throws, which callers turn into false or a logged warning.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean current(
            Object pendingCallback,
            Object pending,
            long request) throws Exception {
        return !Boolean.TRUE.equals(get(pendingCallback, "destroyed"))
            && get(pendingCallback, "activeMessage") == pending
            && ((Number) get(pendingCallback, "pollGeneration"))
                .longValue() == request;
    }

    /**
     * Any reflection failure or wrong field type makes the callback count as stale.
     */
    public static boolean currentCallback(Object callback) {
        try {
            return current(
                get(callback, "this$0"),
                get(callback, "val$pending"),
                ((Number) get(callback, "val$request")).longValue());
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isVoiceOnly(Object activeMessage) {
        return Boolean.TRUE.equals(voiceOnly.get(activeMessage));
    }

    public static void prepared(
            Object pendingCallback,
            Object card,
            boolean voiceReady) {
        if (!voiceReady || card == null
                || !currentCallback(pendingCallback)) {
            return;
        }
        /* Turn the pending bubble into the recorded voice bubble. */
        try {
            Object chat = get(pendingCallback, "this$0");
            Object pending = get(pendingCallback, "val$pending");
            Method collapse = chat.getClass().getDeclaredMethod(
                "collapsePendingToVoice", pending.getClass());
            collapse.setAccessible(true);
            collapse.invoke(chat, pending);
            Method configure = chat.getClass().getDeclaredMethod(
                "configureVoiceBubble",
                TextView.class, card.getClass());
            configure.setAccessible(true);
            // The pending message's waiting field is passed as the TextView that becomes the voice
            // bubble.
            configure.invoke(chat, get(pending, "waiting"), card);
            /* Remember that this message now shows only the voice. */
            voiceOnly.put(pending, Boolean.TRUE);
        } catch (Exception e) {
            Log.w("XinglingChatVoice",
                "Prepared voice display unavailable", e);
        }
    }

    public static void finish(
            Object chat,
            Object pending,
            long request) {
        try {
            if (!current(chat, pending, request)) {
                return;
            }
            /* Clear the playback flags before finishing the reply. */
            for (String field : new String[]{
                    "voicePlaybackStarted", "revealScheduled"}) {
                Field action = pending.getClass().getDeclaredField(field);
                action.setAccessible(true);
                action.setBoolean(pending, false);
            }
            // finishPendingMessage runs only when replyFinal is true; otherwise only the two flags
            // are cleared.
            if (Boolean.TRUE.equals(get(pending, "replyFinal"))) {
                Method finish = chat.getClass().getDeclaredMethod(
                    "finishPendingMessage", long.class);
                finish.setAccessible(true);
                finish.invoke(chat, request);
            }
        } catch (Exception e) {
            Log.w("XinglingChatVoice", "Voice completion unavailable", e);
        }
    }
}
