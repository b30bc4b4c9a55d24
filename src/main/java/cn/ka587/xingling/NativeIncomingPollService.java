/*
 * Runs a foreground service that shows a low-importance listener notification and polls
 * NativeIncomingCalls every 10 seconds on the main thread. The static fields instance and running
 * link the static helpers to the live service, so publishIncoming only succeeds after
 * onStartCommand has run. publishIncoming swaps the foreground notification for an incoming-call
 * one, using the call id as its notification id, and finishIncoming swaps it back. onDestroy
 * clears the shared state and the pending poll.
 */
package cn.ka587.xingling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public final class NativeIncomingPollService extends Service {
    /**
     * This one main-looper handler is shared by every service object, and the poll runnable is
     * posted and re-posted on it, so polling runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String CHANNEL = "xingling-incoming-listener";
    /**
     * Serves as the notification id of the listener notification and as the request code of its
     * PendingIntent.
     */
    private static final int ID = 58702;
    /**
     * Set in onStartCommand and cleared in onDestroy; the static helpers reach the live service
     * only through this field.
     */
    private static NativeIncomingPollService instance;
    private static boolean running;
    private Runnable poll;
    /**
     * True while the foreground notification belongs to an incoming call rather than the listener.
     */
    private boolean incomingForeground;
    static boolean isRunning() { return running; }
    // Moves the running service to the incoming-call notification and drops the listener one.
    static boolean publishIncoming(int callId, Notification notification) {
        NativeIncomingPollService service = instance;
        if (service == null || !running) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Calling startForeground with the call id makes the call notification the foreground
            // one, which lets the listener notification be cancelled below.
            service.startForeground(callId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            service.startForeground(callId, notification);
        }
        service.incomingForeground = true;
        NotificationManager manager =
            (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(ID);
        return true;
    }
    static void finishIncoming(int callId) {
        NativeIncomingPollService service = instance;
        // Acts only after publishIncoming has switched the notification; because the flag is
        // cleared at once, a second call returns early.
        if (service == null || !service.incomingForeground) return;
        service.incomingForeground = false;
        // The listener notification is made foreground before the call notification is cancelled,
        // so the service always has a foreground notification.
        service.showListenerNotification();
        NotificationManager manager =
            (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(callId);
    }
    @Override
    public IBinder onBind(Intent intent) { return null; }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        // START_STICKY restarts deliver a null intent, which this check allows for.
        if (intent != null && intent.hasExtra("xingling_decline_call")) {
            NativeIncomingCalls.declineNotification(this,
                intent.getStringExtra("xingling_decline_call"));
        }
        // On a repeated start while a call is showing, the call notification is left in place.
        if (!incomingForeground) showListenerNotification();
        running = true;
        // Removing the old runnable first stops repeated start commands from stacking up several
        // poll loops.
        if (poll != null) MAIN.removeCallbacks(poll);
        poll = new Runnable() {
            @Override public void run() {
                // Ends the loop once onDestroy has cleared running, even if a callback was already
                // queued.
                if (!running) return;
                NativeIncomingCalls.pollFromService(NativeIncomingPollService.this);
                MAIN.postDelayed(this, 10000L);
            }
        };
        MAIN.post(poll);
        // The system may recreate the service after killing it, calling onStartCommand again with
        // a null intent.
        return START_STICKY;
    }
    private void showListenerNotification() {
        // The channel is created on every call; re-creating a channel with the same id updates it
        // rather than adding a second one.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "角色主动来电监听", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("已开启角色主动来电时，保持来电接收运行");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent the notification has no tap action.
        PendingIntent pending = launch == null ? null : PendingIntent.getActivity(
            this, ID, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("星灵主动来电已开启")
            .setContentText("正在等待已开启角色的来电")
            .setOngoing(true);
        if (pending != null) builder.setContentIntent(pending);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ID, builder.build());
        }
    }
    @Override
    public void onDestroy() {
        running = false;
        instance = null;
        incomingForeground = false;
        if (poll != null) MAIN.removeCallbacks(poll);
        poll = null;
        super.onDestroy();
    }
    static void start(Context context) {
        // running only turns true inside onStartCommand, so a second call made before then sends
        // another start intent, which just re-runs onStartCommand.
        if (running) return;
        Intent intent = new Intent(context, NativeIncomingPollService.class);
        // Any RuntimeException from the start request is logged and swallowed, and the service
        // then stays stopped.
        try { context.startForegroundService(intent); } catch (RuntimeException e) {
            Log.w("IncomingCall", "Listener start failed", e);
        }
    }
    static void stop(Context context) {
        try {
            context.stopService(new Intent(context, NativeIncomingPollService.class));
        } catch (RuntimeException ignored) {}
    }
}
