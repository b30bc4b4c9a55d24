/*
 * Runs the incoming voice call flow: a poll asks the server for a pending call, and a new call is
 * shown as a full-screen dialog over the foreground activity or as an ongoing notification, with a
 * ringtone and an expiry timer. All state is held in static fields, and network callbacks re-post
 * to MAIN before they read or change it. resume and pause track the foreground activity, poll
 * fills the ringing state, and resolve sends the user's answer. After an accept, open and
 * consumeForPersona hand the call to the host's call view, and callEnded reports that the call is
 * over.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

final class NativeIncomingCalls {
    /**
     * Main-looper handler; poll ticks, expiry timers, retries and every network result run through
     * it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String CHANNEL_ID = "xingling-incoming-call";
    private static final int NOTIFICATION_ID = 58701;
    /**
     * Activities are weak keys, so an entry does not keep a finished activity alive.
     */
    private static final WeakHashMap<Activity, NativeApiClient> clients = new WeakHashMap<>();
    /**
     * The foreground activity; null means a new call is shown as a notification instead of a
     * dialog.
     */
    private static Activity active;
    /**
     * The current self-rescheduling poll runnable; resume replaces it and pause removes it.
     */
    private static Runnable tick;
    private static AlertDialog dialog;
    /**
     * polling blocks overlapping requests; pollGeneration rises with each request and on
     * permission changes, so any response carrying an older generation is dropped.
     */
    private static boolean polling;
    private static long pollGeneration;
    /**
     * Timer that resolves the ringing call as missed; dismissRinging removes it.
     */
    private static Runnable expire;
    private static Class<?> activityClass;
    /**
     * An empty ringingId means nothing is ringing; dismissRinging resets all of these fields
     * together.
     */
    private static String ringingId = "", ringingPersona = "", ringingName = "";
    /**
     * A non-empty acceptedId stops polling until callEnded; pendingId and pendingPersona hold the
     * accepted call until consumeForPersona claims it.
     */
    private static String acceptedId = "", pendingId = "", pendingPersona = "";
    private static NativeApiClient ringingClient;
    /**
     * Set when the dialog is hidden by pause, so resume does not reopen it unless it was launched
     * from the notification.
     */
    private static boolean ringingHidden;
    /**
     * Makes the notification permission request happen at most once per process.
     */
    private static boolean notificationRequested;
    /**
     * Cleared by clearNotification so that a late avatar load does not post a notification that is
     * already gone.
     */
    private static boolean notificationVisible;
    /**
     * True when the server reason is "keyword"; permissionSaved uses it to drop the call once
     * listening is turned off.
     */
    private static boolean ringingKeyword;
    /**
     * Shared client for polling; it is nulled after an auth failure or a rejected task, and
     * ensureListeningClient then builds a new one.
     */
    private static NativeApiClient listeningClient;
    private static NativeApiClient acceptedClient;

    private NativeIncomingCalls() {}

    /**
     * Makes owner the foreground activity and restarts the poll loop. The tick first runs after
     * 800 ms and then every 20 s. It polls here only while the background poll service is not
     * running, and it stops rescheduling once another activity is active or owner is finishing.
     */
    static void resume(Activity owner, NativeApiClient client) {
        if (client == null) return;
        active = owner;
        clients.put(owner, client);
        ensureListeningClient(owner.getApplicationContext());
        activityClass = owner.getClass();
        // Removing the old tick first keeps only one poll chain alive across repeated resumes.
        if (tick != null) MAIN.removeCallbacks(tick);
        tick = () -> {
            if (active != owner || owner.isFinishing()) return;
            if (!NativeIncomingPollService.isRunning()) pollFromService(owner);
            MAIN.postDelayed(tick, 20_000);
        };
        Intent intent = owner.getIntent();
        String launchedCall = intent == null ? "" : intent.getStringExtra("xingling_incoming_call");
        // The extra comes from the notification's launch intent. It unhides the call and is
        // removed, so a later resume does not handle it again.
        if (launchedCall != null && !launchedCall.isEmpty()) {
            ringingHidden = false;
            intent.removeExtra("xingling_incoming_call");
            // With no local ringing state, a plain poll runs to fetch the call again.
            if (ringingId.isEmpty()) pollFromService(owner);
        }
        // Shows the dialog only when none is open and the user has not hidden it.
        if (!ringingId.isEmpty() && dialog == null && !ringingHidden) showRinging(owner);
        MAIN.postDelayed(tick, 800);
    }

    /**
     * A late pause from an older activity, after a newer one resumed, is ignored. Setting
     * ringingHidden keeps the dialog closed on return until the notification is tapped.
     */
    static void pause(Activity owner) {
        if (active != owner) return;
        active = null;
        if (tick != null) MAIN.removeCallbacks(tick);
        tick = null;
        ringingHidden = true;
        // The field is cleared before dismiss, so the dismiss listener finds dialog already
        // changed and leaves it alone.
        AlertDialog current = dialog; dialog = null;
        if (current != null && current.isShowing()) current.dismiss();
        // 离开前台时改用通知提醒仍在进行的来电。
        if (!ringingId.isEmpty()) notifyRinging(owner);
    }

    /**
     * Builds the polling client once, identified by the device id; its authentication callback
     * stops the background poll service.
     */
    private static void ensureListeningClient(Context context) {
        if (listeningClient != null) return;
        String device = NativeDeviceIdentity.get(context);
        listeningClient = new NativeApiClient(
                context, "https://api.service.example", "https://api.service.example", "https://assistant.service.example",
                "XinglingAIApp/1.5.610 XinglingDevice/" + device, device, (required,session) -> NativeIncomingPollService.stop(context));
    }

    /**
     * Runs on MAIN. Raising the generation and clearing polling discards any in-flight response
     * and lets a new poll start at once. For a call from this persona, voice off dismisses it, and
     * listening off dismisses it only for a keyword call. Example: voiceEnabled true,
     * listenEnabled false, ringingKeyword false means the call keeps ringing.
     */
    static void permissionSaved(Context context, String personaId, boolean voiceEnabled, boolean listenEnabled) {
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            pollGeneration++; polling = false;
            if (personaId.equals(ringingPersona) && (!voiceEnabled || (ringingKeyword && !listenEnabled))) {
                dismissRinging(app);
            }
            pollFromService(app);
        });
    }

    static void pollFromService(Context context) {
        // No poll runs while one is in flight or while an accepted call is open.
        if (polling || !acceptedId.isEmpty()) return;
        Context app = context.getApplicationContext();
        ensureListeningClient(app);
        try {
            polling = true;
            // Passing the current ringingId turns the request into a status check for that call
            // rather than a search for a new one.
            poll(app, listeningClient, ringingId, ++pollGeneration);
        } catch (RejectedExecutionException ignored) {
            // The client's executor refused the task. The client is dropped so the next poll
            // builds a new one, and polling is cleared so polling is not blocked for good.
            polling = false; listeningClient = null;
        }
    }

    /**
     * Handles the reply on MAIN. Auth failure tears everything down. Any other failure only clears
     * polling, so the next tick retries. A disabled feature dismisses the call and stops the
     * service. A status check may end the ringing call, and a plain poll may adopt a new one.
     */
    private static void poll(Context context, NativeApiClient client, String pollId, long generation) {
        client.get("/api/voice/incoming/poll" + (pollId.isEmpty()?"":"?call_id="+Uri.encode(pollId)), result -> MAIN.post(() -> {
            // Drops replies from a replaced client or from a superseded generation.
            if (client != listeningClient || generation != pollGeneration) return;
            polling = false;
            if (result.authenticationRequired) { dismissRinging(context); listeningClient = null; NativeIncomingPollService.stop(context); return; }
            if (!result.isSuccessful()) return;
            boolean enabled = result.data.optBoolean("enabled") && result.data.optBoolean("listen");
            if (!enabled) { dismissRinging(context); NativeIncomingPollService.stop(context); return; }
            JSONObject incoming = result.data.optJSONObject("incoming");
            if (!pollId.isEmpty()) {
                // Only dismisses when the checked id is still the ringing call and the server no
                // longer reports it as the incoming call.
                if (pollId.equals(ringingId) && (incoming == null || !pollId.equals(incoming.optString("id")))) {
                    dismissRinging(context);
                }
                return;
            }
            // 启动后台轮询服务，离开聊天页后仍能收到来电；Android 13 起需先申请通知权限。
            if (active != null && !NativeIncomingPollService.isRunning()) {
                if (Build.VERSION.SDK_INT >= 33 && active.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // The result is not awaited: once the permission is granted, a later poll
                    // reaches the start branch.
                    if (!notificationRequested) { notificationRequested = true; active.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 58702); }
                } else NativeIncomingPollService.start(active);
            }
            // Only one call rings at a time; a new call is ignored while another is ringing or
            // accepted.
            if (incoming == null || !ringingId.isEmpty() || !acceptedId.isEmpty()) return;
            String id = incoming.optString("id", ""), personaId = incoming.optString("persona_id", "");
            long remaining = remainingMillis(incoming.optString("expires_at", ""));
            // Calls with no id or persona, or with an expiry that is past or cannot be parsed, are
            // ignored.
            if (id.isEmpty() || personaId.isEmpty() || remaining <= 0) return;
            ringingId = id; ringingKeyword = "keyword".equals(incoming.optString("reason")); ringingHidden = false; ringingPersona = personaId;
            ringingName = incoming.optString("persona_name", "角色");
            ringingClient = client;
            // The dialog starts the ringtone itself in showRinging, so only the notification path
            // rings here.
            if (active != null && !active.isFinishing()) {
                showRinging(active);
            } else {
                notifyRinging(context);
                NativeIncomingRingtones.ring(context);
            }
            // The id check stops an old timer from resolving a newer call.
            expire = () -> { if (id.equals(ringingId)) resolve(context, "missed", null); };
            MAIN.postDelayed(expire, remaining);
        }));
    }

    /**
     * Returns how long until expiresAt, capped at 60 s. Example: 90 s ahead gives 60000, 20 s
     * ahead gives 20000, and a past time gives a negative value. A parse failure gives 0, so poll
     * drops the call.
     */
    private static long remainingMillis(String expiresAt) {
        try {
            OffsetDateTime end = OffsetDateTime.parse(expiresAt);
            return Math.min(60_000L, end.toInstant().toEpochMilli() - System.currentTimeMillis());
        } catch (DateTimeException ignored) { return 0; }
    }

    /**
     * Rounds dp to the nearest pixel, e.g. 76 dp at density 2.75 is 209.0 + 0.5, which gives 209.
     */
    private static int dp(Context context, float value) {
        return (int)(value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * setTextSize(float) takes sp units.
     */
    private static TextView label(Context context, String text, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(text); view.setTextSize(sp); view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Builds an icon-over-caption button from an asset under incoming/. If the asset is missing,
     * the error is logged and the image stays empty. The touch listener returns false so the click
     * listener still fires; it only shrinks the icon to 92% while pressed and gives a haptic tap.
     */
    private static LinearLayout incomingButton(Context context, String label, String asset) {
        LinearLayout button = new LinearLayout(context); button.setOrientation(LinearLayout.VERTICAL); button.setGravity(Gravity.CENTER);
        button.setContentDescription(label); button.setClickable(true); button.setFocusable(true);
        ImageView image = new ImageView(context); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream stream = context.getAssets().open("incoming/" + asset)) {
            image.setImageDrawable(Drawable.createFromStream(stream, asset));
        } catch (Exception ex) { android.util.Log.e("IncomingCall", "Missing call button asset", ex); }
        button.addView(image, new LinearLayout.LayoutParams(dp(context,76), dp(context,76)));
        TextView text = label(context, label, 17, 0xffdddddd);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(context, 12);
        button.addView(text, params);
        button.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { image.setScaleX(0.92f); image.setScaleY(0.92f); v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) { image.setScaleX(1f); image.setScaleY(1f); }
            return false;
        });
        return button;
    }

    /**
     * Closes the dialog but keeps the call ringing, so the notification takes over.
     */
    private static void hideRinging(Activity owner) {
        AlertDialog current = dialog; dialog = null;
        if (current != null && current.isShowing()) current.dismiss();
        if (!ringingId.isEmpty()) notifyRinging(owner);
    }

    /**
     * The guard keeps the dialog off activities that are no longer in front. The notification is
     * cleared because the dialog replaces it. persona and name are copied so later callbacks use
     * this call's values.
     */
    private static void showRinging(Activity owner) {
        if (ringingId.isEmpty() || active != owner || owner.isFinishing()) return;
        clearNotification(owner);
        String persona = ringingPersona, name = ringingName;
        FrameLayout root = new FrameLayout(owner);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff14101d,0xff30202b,0xff0d0c16}));
        ImageView backdrop = new ImageView(owner); backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP); root.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        View blurMask = new View(owner); blurMask.setBackgroundColor(0x990d1016); root.addView(blurMask,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView avatar = new ImageView(owner); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); NativeCallPortrait.round(avatar);
        // Starts from the app icon and its blurred backdrop until the persona avatar arrives.
        avatar.setImageResource(owner.getApplicationInfo().icon); backdrop.setImageDrawable(NativeCallPortrait.blurred(owner, avatar.getDrawable()));
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(dp(owner,112),dp(owner,112),Gravity.CENTER); avatarParams.topMargin=-dp(owner,100); root.addView(avatar,avatarParams);
        if (ringingClient != null) ringingClient.loadDrawable("/api/personas/" + Uri.encode(persona) + "/avatar", avatarDrawable -> {
            // Applies the avatar only if the dialog is still open for the same persona.
            if (avatarDrawable != null && dialog != null && persona.equals(ringingPersona)) {
                avatar.setImageDrawable(avatarDrawable); backdrop.setImageDrawable(NativeCallPortrait.blurred(owner,avatarDrawable));
            }
        });
        LinearLayout center = new LinearLayout(owner); center.setOrientation(LinearLayout.VERTICAL); center.setGravity(Gravity.CENTER);
        center.addView(label(owner,name,28,0xffffffff));
        center.addView(label(owner,"邀请你语音通话",16,0xffc4c3ca));
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER); centerParams.topMargin = dp(owner,88); root.addView(center,centerParams);
        TextView hide = label(owner,"♢  隐藏",17,0xffffffff);
        FrameLayout.LayoutParams hideParams = new FrameLayout.LayoutParams(dp(owner,92),dp(owner,48),Gravity.TOP|Gravity.LEFT); hideParams.topMargin=dp(owner,34); hideParams.leftMargin=dp(owner,20); root.addView(hide,hideParams);
        hide.setOnClickListener(view -> hideRinging(owner));
        LinearLayout actions = new LinearLayout(owner); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER);
        LinearLayout decline = incomingButton(owner,"拒绝","incoming-decline.png");
        LinearLayout accept = incomingButton(owner,"接听","incoming-accept.png");
        actions.addView(decline,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
        actions.addView(accept,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); actionParams.bottomMargin=dp(owner,64); root.addView(actions,actionParams);
        decline.setOnClickListener(view -> resolve(owner,"declined",null));
        // The open step runs only if the server confirms the accept while owner is still active.
        accept.setOnClickListener(view -> resolve(owner,"accepted",() -> open(owner,persona,name)));

        AlertDialog current = new AlertDialog.Builder(owner).create();
        dialog = current;
        // Cancelling, for example with back, hides the call instead of declining it. The dismiss
        // listener clears the field only while it still points at this dialog, so a newer dialog
        // is not lost.
        current.setOnCancelListener(item -> hideRinging(owner));
        current.setOnDismissListener(item -> { if (dialog == current) dialog = null; });
        try {
            current.show();
            Window window = current.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // -1 is MATCH_PARENT in both directions; it is set again after setContentView.
                window.setLayout(-1,-1);
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            current.setContentView(root);
            if (window != null) window.setLayout(-1,-1);
            NativeIncomingRingtones.ring(owner);
        } catch (Exception ex) { android.util.Log.w("IncomingCall", "Cannot show call", ex); hideRinging(owner); }
    }

    /**
     * Posts the ongoing call notification, and does nothing when notification permission is
     * missing on API 33+. Its launch intent carries ringingId, which resume reads back. Posting
     * first goes through the poll service and uses NotificationManager directly when that returns
     * false. A later avatar load reuses the builder to add a large icon.
     */
    private static void notifyRinging(Context context) {
        try {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            // Creating an existing channel again does not change it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "语音来电", NotificationManager.IMPORTANCE_HIGH));
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) return;
            intent.putExtra("xingling_incoming_call", ringingId); intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending = PendingIntent.getActivity(context,NOTIFICATION_ID,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context,CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon).setContentTitle(ringingName).setContentText("邀请语音通话")
                .setCategory(Notification.CATEGORY_CALL).setContentIntent(pending).setAutoCancel(false).setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setTimeoutAfter(remainingMillisForNotification());
            builder.setSubText("星灵AI  ·  ✦");
            if (!NativeIncomingPollService.publishIncoming(NOTIFICATION_ID,builder.build())) {
                manager.notify(NOTIFICATION_ID,builder.build());
            }
            notificationVisible = true;
            NativeApiClient notificationClient = ringingClient; String notificationId = ringingId;
            if (notificationClient != null && !notificationId.isEmpty()) {
                notificationClient.loadDrawable("/api/personas/"+Uri.encode(ringingPersona)+"/avatar",avatar -> {
                    // Reposts only while the notification is still shown for the same call.
                    if (avatar == null || !notificationVisible || !notificationId.equals(ringingId)) return;
                    Bitmap icon = NativeCallPortrait.rasterize(context,avatar,dp(context,48)); builder.setLargeIcon(icon);
                    if (!NativeIncomingPollService.publishIncoming(NOTIFICATION_ID,builder.build())) {
                        manager.notify(NOTIFICATION_ID,builder.build());
                    }
                });
            }
        } catch (Exception ex) { android.util.Log.w("IncomingCall", "Cannot show notification", ex); }
    }

    /**
     * A fixed 60 s, equal to the cap in remainingMillis.
     */
    private static long remainingMillisForNotification() {
        return 60_000;
    }

    /**
     * Declines only when the id matches the ringing call; a null or stale id does nothing.
     */
    static void declineNotification(Context context, String callId) {
        if (callId != null && callId.equals(ringingId)) resolve(context,"declined",null);
    }

    /**
     * Marks the notification gone first, so pending avatar loads do not repost it.
     */
    private static void clearNotification(Context context) {
        notificationVisible = false;
        NativeIncomingPollService.finishIncoming(NOTIFICATION_ID);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Local teardown only, and a no-op when nothing rings. It stops the ringtone, the
     * notification, the expiry timer and the dialog; resolve is what tells the server.
     */
    private static void dismissRinging(Context context) {
        if (ringingId.isEmpty()) return;
        ringingId = ""; ringingClient = null; ringingKeyword = false; ringingHidden = false;
        ringingPersona = ""; ringingName = "";
        NativeIncomingRingtones.stop();
        clearNotification(context);
        if (expire != null) MAIN.removeCallbacks(expire); expire = null;
        AlertDialog current = dialog; dialog = null;
        if (current != null && current.isShowing()) current.dismiss();
    }

    private static void resolve(Context context, String action, Runnable opened) {
        if (ringingId.isEmpty()) return;
        // Id and client are saved before dismissRinging clears them. The UI goes away right away,
        // and the server reply comes later.
        String callId = ringingId; NativeApiClient client = ringingClient;
        dismissRinging(context);
        if (client == null) return;
        JSONObject body = new JSONObject();
        try { body.put("action",action); } catch (Exception ignored) {}
        sendResolution(context,client,callId,action,body,opened,0);
    }

    /**
     * A failed decline or missed call, or a reply whose record_saved is false, is retried up to
     * three times after 1.5 s, 3 s and 4.5 s; record_saved counts as true when absent. An accept
     * is sent once. After the last retry, a failure shows a toast and a success goes on normally.
     */
    private static void sendResolution(Context context, NativeApiClient client, String callId, String action, JSONObject body, Runnable opened, int attempt) {
        client.post("/api/voice/incoming/" + callId + "/action", body, result -> MAIN.post(() -> {
            if (!result.isSuccessful() || !result.data.optBoolean("record_saved", true)) {
                if (!"accepted".equals(action) && attempt < 3) {
                    MAIN.postDelayed(() -> sendResolution(context, client, callId, action, body, opened, attempt + 1), 1_500L * (attempt + 1));
                    return;
                }
            }
            // The server reports that the caller cancelled, so nothing more happens.
            if (result.isSuccessful() && "cancelled".equals(result.data.optString("status"))) return;
            if (result.isSuccessful() && "accepted".equals(action) && opened != null && active == context) {
                acceptedId = callId; acceptedClient = client; opened.run();
            } else if (result.isSuccessful() && "accepted".equals(action)) {
                // The accepting activity is gone, so the accepted call is ended on the server.
                acceptedId = callId; acceptedClient = client; callEnded();
            } else if (result.isSuccessful()) {
                // 拒绝/错过只需刷新原生聊天页；消息可能稍后才写入，因此分几次延迟刷新。
                long[] delays = {0, 2_000, 6_000, 12_000, 25_000};
                for (long delay : delays) MAIN.postDelayed(NativeIncomingCalls::refreshConversation, delay);
            }
            else if (active != null) Toast.makeText(active, "来电状态同步失败，请检查网络", Toast.LENGTH_LONG).show();
        }));
    }

    /**
     * Uses reflection to reach the host's nativeChatScreen field and call refreshMessagesSnapshot.
     * Any failure or null is ignored, so an activity without them simply skips the refresh.
     */
    private static void refreshConversation() {
        Activity owner = active;
        if (owner == null || owner.isFinishing()) return;
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField("nativeChatScreen");
            field.setAccessible(true);
            Object chat = field.get(owner);
            if (chat == null) return;
            java.lang.reflect.Method method = chat.getClass().getDeclaredMethod("refreshMessagesSnapshot");
            method.setAccessible(true); method.invoke(chat);
        } catch (Exception ignored) {}
    }

    /**
     * acceptedId was set just before this runs, so pendingId gets the accepted call. The host's
     * private call-view target and showNativeVoiceCall method are reached by reflection, and any
     * failure ends the call on the server.
     */
    private static void open(Activity owner, String personaId, String name) {
        pendingId = acceptedId; pendingPersona = personaId;
        try {
            Class<?> target = Class.forName("cn.ka587.xingling.NativeVoiceCallView$Target");
            Constructor<?> constructor = target.getDeclaredConstructor(String.class,String.class,String.class,String.class,String.class,String.class,String.class,boolean.class,String.class);
            constructor.setAccessible(true);
            Object callTarget = constructor.newInstance("custom",personaId,name,"","","","",false,"");
            // 通过反射调用宿主 Activity 的私有方法打开原生通话界面。
            java.lang.reflect.Method method = owner.getClass().getDeclaredMethod("showNativeVoiceCall", target);
            method.setAccessible(true); method.invoke(owner,callTarget);
        } catch (Exception ex) { android.util.Log.e("IncomingCall", "Cannot open native call", ex); callEnded(); }
    }

    /**
     * One-shot hand-off: returns the pending id only for the matching persona and clears it, so a
     * second call returns "".
     */
    static String consumeForPersona(String personaId) {
        if (pendingId.isEmpty() || !pendingPersona.equals(personaId)) return "";
        String id = pendingId; pendingId = ""; pendingPersona = ""; return id;
    }

    /**
     * Clears accepted and pending state, which lets polling resume, then posts "ended" without
     * looking at the reply. Does nothing if no call was accepted.
     */
    static void callEnded() {
        if (acceptedId.isEmpty()) return;
        String callId = acceptedId; acceptedId = ""; pendingId = ""; pendingPersona = "";
        NativeApiClient client = acceptedClient; acceptedClient = null;
        if (client == null) return;
        JSONObject body = new JSONObject();
        try { body.put("action","ended"); } catch (Exception ignored) {}
        client.post("/api/voice/incoming/" + callId + "/action", body, ignored -> {});
    }
}
