package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The live session behind a voice call screen. Once the microphone permission is granted it keeps
 * the call alive in a foreground service and hands over to the screen's listening loop; while it
 * runs, back moves the app to the background instead of hanging up and the system bars stay
 * shown. The call ends with the screen (stop).
 */
final class NativeRealtimeCall implements NativeScreenCompanion.Listener {
    private static final Map<NativeVoiceCallView.Screen, NativeRealtimeCall> CALLS = new WeakHashMap<>();
    private static final Map<NativeVoiceCallView.Screen, NativeVoiceInput.PermissionDelegate> MICROPHONES =
            new WeakHashMap<>();

    private final NativeVoiceCallView.Screen screen;
    private final Context context;
    final String personaId;
    private boolean active;
    private boolean wallpaperFrame;
    private String screenLease = "";
    /** The latest screen-companion frame and observation handed to the call. */
    String screenFrame = "", screenApp = "", screenObservation = "";

    private NativeRealtimeCall(NativeVoiceCallView.Screen screen, Context context, String personaId) {
        this.screen = screen;
        this.context = context;
        this.personaId = personaId;
    }

    /** Remembers how the screen's microphone asks for permission, for start. */
    static void bindMicrophone(View microphone, NativeVoiceCallView.Screen screen,
                               NativeVoiceInput.PermissionDelegate permissions) {
        if (screen == null || permissions == null) return;
        MICROPHONES.put(screen, permissions);
        if (microphone != null) microphone.setContentDescription("麦克风");
    }

    static void start(NativeVoiceCallView.Screen screen, NativeApiClient api, Context context,
                      String personaId) {
        if (screen == null || context == null) return;
        stop(screen);
        NativeRealtimeCall call = new NativeRealtimeCall(screen, context, personaId);
        CALLS.put(screen, call);
        if (screen.backgroundVideo != null) screen.backgroundVideo.watchCallFrame(call);
        NativeVoiceInput.PermissionDelegate permissions = MICROPHONES.get(screen);
        Runnable connect = () -> {
            if (CALLS.get(screen) != call) return;
            // A microphone foreground service may only start once the permission is held.
            if (permissions != null && !permissions.hasPermission()) {
                screen.showUnavailable("请允许麦克风权限后继续通话");
                return;
            }
            NativeCallForegroundService.keepAlive(context, false);
            call.active = true;
            screen.markConnected();
            // With the screen-companion plugin on (as its console shows it: both permissions held).
            Activity host = activity(context);
            if (host != null && NativeScreenCompanion.usageGranted(host) && Settings.canDrawOverlays(host)) {
                call.screenLease = NativeScreenCompanion.begin(host, call);
            }
        };
        if (permissions != null && !permissions.hasPermission()) {
            permissions.requestPermission(connect);
        } else {
            connect.run();
        }
    }

    static void stop(NativeVoiceCallView.Screen screen) {
        NativeRealtimeCall call = CALLS.remove(screen);
        if (call == null) return;
        if (call.active) NativeCallForegroundService.end(call.context);
        call.active = false;
        NativeScreenCompanion.finish(call.screenLease, "");
    }

    @Override public void state(boolean active, String lease, String status) {}

    @Override public void frame(String lease, int sequence, long capturedAt, String description, String appBase64) {
        screenFrame = description;
        screenApp = appBase64;
    }

    @Override public void observation(String lease, int sequence, long observedAt, String description) {
        screenObservation = description;
    }

    /** Called by the call's background video when its first frame shows or the frames stop. */
    void onWallpaperFrameChanged(boolean active) {
        wallpaperFrame = active;
    }

    /** During a call, back keeps the call running and moves the app to the background. */
    static boolean handleBack(MainActivity activity, NativeVoiceCallView.Screen screen) {
        NativeRealtimeCall call = screen == null ? null : CALLS.get(screen);
        if (call == null || !call.active || activity == null) return false;
        activity.moveTaskToBack(true);
        return true;
    }

    static boolean keepSystemBars(Context context) {
        Activity activity = activity(context);
        if (activity == null) return false;
        for (NativeRealtimeCall call : new ArrayList<>(CALLS.values())) {
            if (call.active && activity(call.context) == activity) return true;
        }
        return false;
    }

    /** Ends calls whose screen was closed while the app was away. */
    static void onHostResume(Activity activity) {
        for (Map.Entry<NativeVoiceCallView.Screen, NativeRealtimeCall> entry
                : new ArrayList<>(CALLS.entrySet())) {
            NativeRealtimeCall call = entry.getValue();
            if (activity(call.context) == activity && entry.getKey().root.getParent() == null) {
                stop(entry.getKey());
            }
        }
    }

    /** Leaving the app keeps an active call in its foreground service. */
    static void onHostBackground(Activity activity) {
        for (NativeRealtimeCall call : new ArrayList<>(CALLS.values())) {
            if (call.active && activity(call.context) == activity) {
                NativeCallForegroundService.keepAlive(call.context, false);
            }
        }
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
