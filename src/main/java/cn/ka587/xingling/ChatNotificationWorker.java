/*
 * Polls the chat server in the background through WorkManager and posts local notifications for
 * new character messages and new character moments. schedule starts a 15-minute periodic job plus
 * one immediate check, checkAfterLeaving queues a delayed one-off check, and cancel stops both and
 * wipes stored state. Each run of doWork reads the WebView session cookies and fetches the
 * conversation list, then the moments list. It compares a hashed key per persona, and one for the
 * first character moment, against keys kept in SharedPreferences, and notifies only when a key
 * changes after the first run. The notification helpers build tap intents into MainActivity and
 * fetch the persona avatar on the worker thread.
 */
package cn.ka587.xingling;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatNotificationWorker extends Worker {
    private static final String BASE_URL = "";
    private static final String SESSION_URL = "";
    /**
     * Unique-work name for the periodic poll; schedule enqueues under it with KEEP and cancel
     * removes it.
     */
    private static final String PERIODIC_WORK = "xingling-character-message-poll";
    /**
     * Shared by schedule and checkAfterLeaving, so at most one one-off check is queued at a time;
     * the two callers use different conflict policies.
     */
    private static final String IMMEDIATE_WORK = "xingling-character-message-check";
    /**
     * Holds "initialized", "moments:initialized", "moments:last_ai" and one "last:<personaId>"
     * entry per conversation; cancel clears all of it.
     */
    private static final String PREFS = "chat_notification_state";
    static final String CHANNEL_ID = "xingling_character_messages";

    public ChatNotificationWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    static void createChannel(Context context) {
        // Notification channels exist only from API 26, so older devices post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "角色消息", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("角色主动消息和聊天回复通知");
        channel.enableVibration(true);
        // Creating a channel whose ID already exists does not reset settings the user changed, so
        // schedule can call this on every start.
        manager.createNotificationChannel(channel);
    }

    static void schedule(Context context) {
        Context appContext = context.getApplicationContext();
        createChannel(appContext);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                ChatNotificationWorker.class,
                15,
                TimeUnit.MINUTES
        ).setConstraints(constraints).build();
        // KEEP leaves an already enqueued periodic chain and its timing untouched, so repeated
        // calls to schedule do not restart it.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                periodic
        );
        // One-off check so polling does not wait for the first periodic run; KEEP below ignores it
        // if a check is already pending.
        OneTimeWorkRequest immediate = new OneTimeWorkRequest.Builder(ChatNotificationWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(appContext).enqueueUniqueWork(
                IMMEDIATE_WORK,
                ExistingWorkPolicy.KEEP,
                immediate
        );
    }

    static void checkAfterLeaving(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ChatNotificationWorker.class)
                .setInitialDelay(20, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();
        // REPLACE drops any pending check under the same name, including one from schedule, so
        // each call restarts the 20-second delay.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                IMMEDIATE_WORK,
                ExistingWorkPolicy.REPLACE,
                request
        );
    }

    static void cancel(Context context) {
        Context appContext = context.getApplicationContext();
        WorkManager manager = WorkManager.getInstance(appContext);
        manager.cancelUniqueWork(PERIODIC_WORK);
        manager.cancelUniqueWork(IMMEDIATE_WORK);
        // With the state cleared, the next run after schedule starts uninitialized and records
        // keys without notifying.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(NativePayloadProtection.s(BASE_URL));
            // Falls back to the cookies of the second URL when the first lookup gives nothing.
            if (cookies == null || cookies.trim().isEmpty()) cookies = cookieManager.getCookie(NativePayloadProtection.s(SESSION_URL));
            // No cookie means no session to poll with, so the run ends as success rather than
            // retry.
            if (cookies == null || cookies.trim().isEmpty()) return Result.success();

            JSONObject response = requestConversations(context, cookies);
            // null comes from a non-2xx status other than 401 or 403, and WorkManager retries the
            // run later.
            if (response == null) return Result.retry();
            // Set only by requestConversations on HTTP 401: all polling is cancelled and stored
            // state cleared.
            if (response.optBoolean("mobile_session_replaced", false)) {
                cancel(context);
                return Result.success();
            }
            JSONArray conversations = response.optJSONArray("conversations");
            // A 403 yields an empty object and ends here, leaving stored state untouched.
            if (conversations == null) return Result.success();

            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // False on the first run: keys are recorded but nothing is announced, so existing
            // history does not produce notifications.
            boolean initialized = prefs.getBoolean("initialized", false);
            // All writes are staged in this editor and applied only at the end; an exception
            // midway discards them and the run is retried.
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < conversations.length(); i++) {
                JSONObject conversation = conversations.optJSONObject(i);
                if (conversation == null) continue;
                String personaId = conversation.optString("persona_id", "").trim();
                JSONObject last = conversation.optJSONObject("last_message");
                if (personaId.isEmpty() || last == null) continue;
                String key = messageKey(last);
                if (key.isEmpty()) continue;
                String stateKey = "last:" + personaId;
                // Read from prefs, not the editor, so it holds the key saved by the previous run.
                String previous = prefs.getString(stateKey, "");
                // Notifies only on a changed key after initialization; a persona seen for the
                // first time (empty previous) is recorded silently. Example: stored key "ab…", new
                // key "cd…" from the assistant gives a notification; the same change from the user
                // is only stored.
                if (initialized && !previous.isEmpty() && !previous.equals(key)) {
                    String role = last.optString("role");
                    // Messages not from the assistant, and chats ChatNotificationState reports as
                    // active, are stored without a notification.
                    if ("assistant".equals(role) && !ChatNotificationState.isActiveChat(personaId)) {
                        String personaName = conversation.optString("persona_name", "").trim();
                        if (personaName.isEmpty()) personaName = "角色";
                        showMessageNotification(context, personaId, personaName, last);
                    }
                }
                // Stored even when nothing is shown, so the same message is not reported on the
                // next run.
                editor.putString(stateKey, key);
            }
            JSONObject moments = null;
            // A failed moments request is swallowed so the conversation keys are still saved.
            try {
                moments = requestMoments(context, cookies);
            } catch (Exception ignored) {
            }
            boolean momentsInitialized = prefs.getBoolean("moments:initialized", false);
            if (moments != null) {
                JSONArray momentsList = moments.optJSONArray("moments");
                // First moment posted by a character rather than the user
                JSONObject latestAi = null;
                if (momentsList != null) {
                    // List order decides: the loop stops at the first entry whose author is set
                    // and is not "user".
                    for (int i = 0; i < momentsList.length(); i++) {
                        JSONObject moment = momentsList.optJSONObject(i);
                        if (moment == null) continue;
                        String author = moment.optString("author", "").trim();
                        if (!author.isEmpty() && !"user".equals(author)) {
                            latestAi = moment;
                            break;
                        }
                    }
                }
                if (latestAi != null) {
                    String momentKey = momentKey(latestAi);
                    String previousKey = prefs.getString("moments:last_ai", "");
                    // initialized is the value read at the start of this run, so both the very
                    // first run and the first run with a moments reply only record the key.
                    if (initialized && momentsInitialized && !previousKey.equals(momentKey)) showMomentsNotification(context, latestAi);
                    editor.putString("moments:last_ai", momentKey);
                }
                // Set only when the moments request answered, so moments stay silent until one
                // successful fetch has recorded a baseline.
                editor.putBoolean("moments:initialized", true);
            }
            // Marks the conversation baseline as recorded and commits every staged write
            // asynchronously.
            editor.putBoolean("initialized", true).apply();
            return Result.success();
        } catch (Exception error) {
            // Any parse or I/O failure asks WorkManager to retry later.
            return Result.retry();
        }
    }

    private static JSONObject requestConversations(Context context, String cookies) throws Exception {
        // Appends the current time in milliseconds, so no two polls request the same URL.
        String url = NativePayloadProtection.s("") +
                System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", cookies);
            connection.setRequestProperty("User-Agent", "XinglingAIApp/1.5.610");
            connection.setRequestProperty("X-Xingling-Native-App", "android");
            connection.setRequestProperty("X-Xingling-Device-ID", NativeDeviceIdentity.get(context));
            int code = connection.getResponseCode();
            // 401 becomes a marker object that doWork treats as a replaced session.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                JSONObject replaced = new JSONObject();
                replaced.put("mobile_session_replaced", true);
                return replaced;
            }
            // 403 returns an empty object: doWork finds no conversations and ends with success,
            // not retry.
            if (code == HttpURLConnection.HTTP_FORBIDDEN) return new JSONObject();
            if (code < 200 || code >= 300) return null;
            try (InputStream stream = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
                return new JSONObject(body.toString());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject requestMoments(Context context, String cookies) throws Exception {
        String url = NativePayloadProtection.s("") + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", cookies);
            connection.setRequestProperty("User-Agent", "XinglingAIApp/1.5.610");
            connection.setRequestProperty("X-Xingling-Native-App", "android");
            connection.setRequestProperty("X-Xingling-Device-ID", NativeDeviceIdentity.get(context));
            int code = connection.getResponseCode();
            // Unlike requestConversations, every non-2xx status, 401 and 403 included, just gives
            // null.
            if (code < 200 || code >= 300) return null;
            try (InputStream stream = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
                return new JSONObject(body.toString());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String messageKey(JSONObject message) {
        String id = message.optString("id", "").trim();
        // Uses "id" and falls back to "message_id"; a blank value counts as missing.
        if (id.isEmpty()) id = message.optString("message_id", "").trim();
        // Without any id, the key combines role, timestamp (or created_at), source and content
        // joined by U+001F, so a change in any of them counts as a new message.
        String source = id.isEmpty()
                ? message.optString("role", "") + "\u001f" + message.optString("timestamp", message.optString("created_at", "")) + "\u001f" + message.optString("source", "") + "\u001f" + message.opt("content")
                : "id:" + id;
        try {
            // SHA-256 gives a fixed 64-character lowercase hex key whatever the content length.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // Masking with 0xff turns each byte into 0 to 255, so byte -1 is written as "ff" and
            // every byte takes exactly two digits.
            for (byte value : digest) builder.append(String.format("%02x", value & 0xff));
            return builder.toString();
        } catch (Exception ignored) {
            // If hashing throws, the unhashed source string serves as the key.
            return source;
        }
    }

    /**
     * Same scheme as messageKey, but only the "id" field counts and the fallback uses author,
     * timestamp and text.
     */
    private static String momentKey(JSONObject moment) {
        String id = moment.optString("id", "").trim();
        String source = id.isEmpty()
                ? moment.optString("author", "") + "\u001f" + moment.optString("timestamp", "") + "\u001f" + moment.optString("text", "")
                : "id:" + id;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) builder.append(String.format("%02x", value & 0xff));
            return builder.toString();
        } catch (Exception ignored) {
            return source;
        }
    }

    private static void showMomentsNotification(Context context, JSONObject moment) {
        // Posts nothing when the user has turned notifications off for the app.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        // Prefers author_label, then author; a blank result falls back to the default name below.
        String name = moment.optString("author_label", moment.optString("author", "角色")).trim();
        if (name.isEmpty()) name = "角色";
        String text = moment.optString("text", "").trim();
        JSONArray images = moment.optJSONArray("images");
        // A moment with only images gets the new-images text; with neither text nor images, the
        // generic new-moment text.
        if (text.isEmpty() && images != null && images.length() > 0) text = "发布了新图片";
        if (text.isEmpty()) text = "发布了一条新朋友圈";
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("native_tab", "discover")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Fixed request code and notification ID 40001: only one moments notification exists, a
        // newer one replaces it, and FLAG_UPDATE_CURRENT refreshes the intent extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                40001,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_message)
                .setContentTitle(name + " 发布了朋友圈")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        try {
            // notify can throw SecurityException when notification permission is not granted; the
            // notification is then dropped.
            NotificationManagerCompat.from(context).notify(40001, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    private static void showMessageNotification(Context context, String personaId, String personaName, JSONObject message) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        // Falls back to the raw "text" field when NativeMessageUtils gives an empty string.
        String text = NativeMessageUtils.messageText(message);
        if (text.isEmpty()) text = message.optString("text", "").trim();
        // A sticker URL overrides any text, so a message with both shows the sticker placeholder.
        if (!NativeMessageUtils.firstEmojiUrl(message).isEmpty()) text = "[表情包]";
        if (text.isEmpty()) text = "发来一条新消息";
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("native_tab", "chat")
                .putExtra("native_persona_id", personaId)
                .putExtra("native_persona_name", personaName)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code from the persona ID keeps each persona's PendingIntent separate, so one
        // persona's extras do not overwrite another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                personaId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_message)
                .setContentTitle(personaName + " 发来消息");
        // Fetched on the worker thread before posting; without an avatar the notification simply
        // has no large icon.
        Bitmap avatar = loadPersonaAvatar(context, personaId);
        if (avatar != null) builder.setLargeIcon(avatar);
        builder
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // The remainder lies in -19999..19999, so the ID falls in 10000..29999, clear of 40001;
        // e.g. hashCode -25000 gives -5000, abs 5000, ID 15000. A new message from the same
        // persona replaces its earlier notification.
        int notificationId = 10000 + Math.abs(personaId.hashCode() % 20000);
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    private static Bitmap loadPersonaAvatar(Context context, String personaId) {
        Bitmap avatar = null;
        try {
            // Uri.encode escapes the persona ID so it stays a single path segment.
            String url = NativePayloadProtection.s("") + Uri.encode(personaId) + "/avatar";
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Short timeouts limit how long a slow avatar delays the notification.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(3000);
            connection.setUseCaches(false);
            CookieManager manager = CookieManager.getInstance();
            String cookies = manager.getCookie(NativePayloadProtection.s(BASE_URL));
            // Falls back only when the first lookup returns null, not when it returns an empty
            // string.
            if (cookies == null) cookies = manager.getCookie(NativePayloadProtection.s(SESSION_URL));
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            connection.setRequestProperty("X-Xingling-Native-App", "android");
            connection.setRequestProperty("X-Xingling-Device-ID", NativeDeviceIdentity.get(context));
            int code = connection.getResponseCode();
            // A non-2xx status, undecodable data or any exception all leave avatar null.
            if (code >= 200 && code < 300) {
                InputStream stream = connection.getInputStream();
                avatar = BitmapFactory.decodeStream(stream);
                stream.close();
            }
            connection.disconnect();
            return avatar;
        } catch (Exception ignored) {
            return avatar;
        }
    }
}
