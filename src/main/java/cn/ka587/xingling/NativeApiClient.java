/*
 * Sends the app's JSON, multipart-upload and media requests over HttpURLConnection and hands each
 * result back on the main thread through mainHandler. JSON calls go through request, which wraps
 * the callback with several read/write observers and may let a gate or a visible-read queue take
 * the call over; the rest run executeJson on a background lane, and executeJson picks the host and
 * may retry once on the session host. Every connection is built by open, which adds the shared
 * CSRF token, device id and the cookie read from the WebView CookieManager, and readJsonResponse
 * turns replies into Response objects and learns new CSRF tokens. Bitmaps share an LRU memory
 * cache plus an in-flight map so that concurrent loads of one key cause one fetch, while files go
 * to size-trimmed folders under the app cache directory. Auth failures end the pressure session
 * before AuthListener is told, and shutdown stops the pool and empties the bitmap cache.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.webkit.CookieManager;

import com.pelberio.mika.bridge.PhoneLocalControl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Mutable shared state is kept in volatile fields or concurrent and synchronized collections,
 * because it is written on one thread and read on the pool threads that build requests.
 */
final class NativeApiClient {
    private static final String TAG = "XinglingNetwork";
    /**
     * Each connection made by open gets these timeouts first, and
     * WorldbookNativeUi.applyAssistTimeout may then change them for some methods.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 20000;

    /**
     * The methods here pass every result to these callbacks through mainHandler, so the callbacks
     * run on the main looper.
     */
    interface JsonCallback { void onResult(Response response); }
    interface BitmapCallback { void onResult(Bitmap bitmap); }
    interface DrawableCallback { void onResult(Drawable drawable); }
    /**
     * sessionReplaced is true only when the reply's data carries code "mobile_session_replaced";
     * error is the user-facing text chosen in notifyAuthenticationRequired.
     */
    interface AuthListener { void onAuthenticationRequired(boolean sessionReplaced, String error); }
    interface FileCallback { void onResult(File file); }

    private final Context context;
    /**
     * Six worker threads serve the uploads directly and are handed to NativeNetworkLanes for JSON
     * calls; shutdown interrupts them with shutdownNow.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(6);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String baseUrl;
    private final String mediaBaseUrl;
    private final String sessionBaseUrl;
    private final String userAgent;
    private final String deviceId;
    /**
     * Sized in kilobytes: the cache limit and sizeOf below both count KB, so the two must keep the
     * same unit.
     */
    private final LruCache<String, Bitmap> bitmapCache;
    /**
     * Maps a bitmap cache key to the callbacks waiting for it. The first caller for a key puts a
     * fresh list and starts the fetch, later callers append to that list under its own lock, and
     * deliverBitmap removes the entry and notifies each waiter.
     */
    private final ConcurrentHashMap<String, ArrayList<BitmapCallback>> bitmapInFlight =
            new ConcurrentHashMap<>();
    private final AuthListener authListener;
    /**
     * Empty until a JSON reply carries csrf_token or acceptCatalogCsrf sets it;
     * endPressureSession(true) clears it. open sends it only on methods other than GET and HEAD.
     */
    private volatile String csrfToken = "";
    /**
     * Holds the last cookie string that passed the filter in sessionCookie;
     * clearSessionCookieCache resets it to empty.
     */
    private volatile String sessionCookieCache = "";
    /**
     * Raised by clearSessionCookieCache so that worldbookSessionKey changes even when the cookie
     * text stays the same.
     */
    private volatile int worldbookEpoch;
    /**
     * Raised by bumpReadEpoch, which endPressureSession calls, and read by package code through
     * readEpoch.
     */
    private volatile int readPressureEpoch;

    NativeApiClient(Context context, String baseUrl, String mediaBaseUrl, String sessionBaseUrl,
                    String userAgent, String deviceId, AuthListener authListener) {
        this.context = context.getApplicationContext();
        // Trailing slashes are stripped so that absolute can join paths with exactly one slash;
        // for example "host/api//" becomes "host/api".
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        // A null or blank media or session base falls back to the already normalized baseUrl; a
        // non-blank one is trimmed and loses its trailing slashes.
        this.mediaBaseUrl = mediaBaseUrl == null || mediaBaseUrl.trim().isEmpty()
                ? this.baseUrl
                : mediaBaseUrl.trim().replaceAll("/+$", "");
        this.sessionBaseUrl = sessionBaseUrl == null || sessionBaseUrl.trim().isEmpty()
                ? this.baseUrl
                : sessionBaseUrl.trim().replaceAll("/+$", "");
        this.userAgent = userAgent;
        this.deviceId = deviceId == null ? "" : deviceId.trim();
        this.authListener = authListener;

        // One tenth of the maximum heap in KB, but never below 4096 KB; for example a 256 MB heap
        // gives 262144 / 10 = 26214 KB.
        final int cacheKb = Math.max(4096, (int) (Runtime.getRuntime().maxMemory() / 1024L / 10L));
        this.bitmapCache = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The result is in KB with a floor of 1, so even a tiny bitmap counts toward the
                // limit.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
        // Starts the reply-progress store with the application context taken above, so it does not
        // hold on to an activity.
        NativeReplyProgressStore.start(this.context);
    }

    /**
     * GET and DELETE send no body, which is one of the conditions request checks before offering a
     * call to NativeVisibleReads.enqueue.
     */
    void get(String path, JsonCallback callback) {
        request("GET", path, null, callback);
    }

    void post(String path, JSONObject body, JsonCallback callback) {
        post(path, body, "", callback);
    }

    /**
     * POST, PATCH and PUT replace a null body with an empty JSON object, so they always send a
     * JSON body and never take the bodiless visible-read queue.
     */
    void post(String path, JSONObject body, String messageId, JsonCallback callback) {
        request("POST", path, body == null ? new JSONObject() : body, messageId, callback);
    }

    void patch(String path, JSONObject body, JsonCallback callback) {
        request("PATCH", path, body == null ? new JSONObject() : body, callback);
    }

    void put(String path, JSONObject body, JsonCallback callback) {
        request("PUT", path, body == null ? new JSONObject() : body, callback);
    }

    void delete(String path, JsonCallback callback) {
        request("DELETE", path, null, callback);
    }

    /**
     * The cookie is read on the calling thread before the hop to the pool, so the upload uses the
     * session that was current when it was asked for.
     */
    void uploadAudio(File recording, JsonCallback callback) {
        final JsonCallback finalCallback = callback;
        final String cookie = sessionCookie();
        NativeExecutorGuard.execute(executor, () -> uploadAudioOnBackground(recording, finalCallback, cookie));
    }

    /**
     * The recording is sent as one multipart part named "audio", in 32 KB chunks and closed by the
     * final boundary. Any exception becomes a status-0 Response that does not ask for
     * authentication.
     */
    private void uploadAudioOnBackground(File recording, JsonCallback callback, String cookie) {
        Response fallback;
        HttpURLConnection connection = null;
        try {
            long startedAt = System.currentTimeMillis();
            // The boundary only needs to be a string that is unlikely to appear in the body; the
            // millisecond timestamp varies it from call to call.
            String boundary = "----XinglingVoice" + System.currentTimeMillis();
            connection = open(absolute(NativeVoiceMessages.uploadPath(recording)), "POST", cookie);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // A name ending in ".wav", in any case, is labelled voice.wav and audio/wav; every
            // other recording is labelled voice.m4a and audio/mp4.
            boolean wav = recording.getName().toLowerCase(Locale.ROOT).endsWith(".wav");
            String fileName = wav ? "voice.wav" : "voice.m4a";
            String type = wav ? "audio/wav" : "audio/mp4";
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                try (FileInputStream input = new FileInputStream(recording)) {
                    out.writeBytes("--" + boundary + "\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"audio\"; filename=\""
                            + fileName + "\"\r\n");
                    out.writeBytes("Content-Type: " + type + "\r\n\r\n");
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) >= 0) out.write(buffer, 0, read);
                    out.writeBytes("\r\n--" + boundary + "--\r\n");
                    out.flush();
                }
            }
            // The body stream is closed before the reply is read; readJsonResponse then gets the
            // status code and parses the JSON or error body.
            fallback = readJsonResponse(connection);
            Log.i(TAG, "voice upload completed status=" + fallback.status + " bytes="
                    + recording.length() + " elapsed_ms=" + (System.currentTimeMillis() - startedAt));
        } catch (Exception error) {
            Log.w(TAG, "voice upload failed bytes=" + recording.length(), error);
            fallback = new Response(0, new JSONObject(), "\u8bed\u97f3\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", false);
        } finally {
            if (connection != null) connection.disconnect();
        }
        final Response finalResponse = fallback;
        // On the main thread the auth listener runs first and then the caller's callback, so the
        // callback sees the state after the session was ended.
        mainHandler.post(() -> {
            if (finalResponse.authenticationRequired && authListener != null) notifyAuthenticationRequired(finalResponse);
            if (callback != null) callback.onResult(finalResponse);
        });
    }

    void uploadVoiceClone(Uri audio, String displayName, String accentHint, String gender,
                          String category, JsonCallback callback) {
        final JsonCallback finalCallback = callback;
        final String cookie = sessionCookie();
        NativeExecutorGuard.execute(executor, () -> uploadVoiceCloneOnBackground(
                audio, displayName, accentHint, gender, category, finalCallback, cookie));
    }

    /**
     * Posts a voice sample with its text fields to the path given by
     * NativePayloadProtection.decryptString, resolved by absolute. The text parts come first and
     * the file part named "sample" is written last, before the closing boundary.
     */
    private void uploadVoiceCloneOnBackground(Uri audio, String displayName, String accentHint,
                                              String gender, String category,
                                              JsonCallback callback, String cookie) {
        Response fallback;
        HttpURLConnection connection = null;
        try {
            String boundary = "----XinglingVoiceClone" + System.currentTimeMillis();
            connection = open(
                    absolute(NativePayloadProtection.decryptString("")),
                    "POST",
                    cookie);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The content resolver type is kept only if it starts with "audio/"; null, unknown or
            // non-audio types fall back to audio/mp4.
            String type = audio == null ? "audio/mp4" : context.getContentResolver().getType(audio);
            if (type == null || !type.startsWith("audio/")) type = "audio/mp4";
            // The file name suffix follows the type: "audio/wav" gives ".wav", a type with "mpeg"
            // or "mp3" gives ".mp3", and any other type, such as audio/mp4, gives no suffix, so
            // the name is just "voice-clone".
            String suffix = type.contains("wav") ? ".wav"
                    : type.contains("mpeg") || type.contains("mp3") ? ".mp3" : "";
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                 InputStream input = audio == null
                         ? null
                         : context.getContentResolver().openInputStream(audio)) {
                // A null Uri or a stream the resolver cannot open throws here; the catch below
                // turns it into the generic failure Response.
                if (input == null) throw new IllegalArgumentException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u5f55\u97f3");
                writeMultipartText(out, boundary, "display_name", displayName);
                writeMultipartText(out, boundary, "voice_prefix", accentHint);
                writeMultipartText(out, boundary, "gender", gender);
                // For a public upload two extra fields are sent and the category is replaced by a
                // fixed label before the category field is written.
                if (NativeVoiceStudio.publicUpload(category)) {
                    writeMultipartText(out, boundary, "visibility", "public");
                    writeMultipartText(out, boundary, "confirm_public", "1");
                    category = "\u514b\u9686\u97f3\u8272";
                }
                writeMultipartText(out, boundary, "category", category);
                // NativeAudioTheme writes its own part with the same boundary, so it has to come
                // before the file part and the closing boundary.
                NativeAudioTheme.writeClonePurpose(out, boundary);
                writeMultipartText(out, boundary, "confirm_clean_mandarin", "1");
                out.writeBytes("--" + boundary + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"sample\"; "
                        + "filename=\"voice-clone" + suffix + "\"\r\n");
                out.writeBytes("Content-Type: " + type + "\r\n\r\n");
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) >= 0) out.write(buffer, 0, read);
                out.writeBytes("\r\n--" + boundary + "--\r\n");
                out.flush();
            }
            fallback = readJsonResponse(connection);
        } catch (Exception error) {
            Log.w(TAG, "voice clone upload failed", error);
            fallback = new Response(0, new JSONObject(), "\u97f3\u8272\u514b\u9686\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", false);
        } finally {
            if (connection != null) connection.disconnect();
        }
        final Response finalResponse = fallback;
        mainHandler.post(() -> {
            if (finalResponse.authenticationRequired && authListener != null) notifyAuthenticationRequired(finalResponse);
            if (callback != null) callback.onResult(finalResponse);
        });
    }

    /**
     * Header lines go through writeBytes, which keeps only the low byte of each char, so field
     * names must be ASCII; the value goes through write as UTF-8 bytes, so non-ASCII text
     * survives. A null value is sent as an empty part.
     */
    private static void writeMultipartText(DataOutputStream out, String boundary,
                                           String name, String value) throws IOException {
        out.writeBytes("--" + boundary + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
        out.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }

    /**
     * Only the first nine images are kept: for example twelve Uris send images 1 to 9. The sublist
     * is copied into a new list, so later changes to the caller's list do not reach the background
     * task.
     */
    void uploadMoments(String content, List<Uri> images, JsonCallback callback) {
        final JsonCallback finalCallback = callback;
        final String cookie = sessionCookie();
        final List<Uri> selectedImages = images == null
                ? new ArrayList<>()
                : new ArrayList<>(images.subList(0, Math.min(9, images.size())));
        NativeExecutorGuard.execute(executor, () -> uploadMomentsOnBackground(
                content, selectedImages, finalCallback, cookie));
    }

    /**
     * Sends the text part first and then one "images" part per picture, named moment-1, moment-2
     * and so on, to the path given by NativePayloadProtection.decryptString.
     */
    private void uploadMomentsOnBackground(String content, List<Uri> images, JsonCallback callback,
                                           String cookie) {
        Response fallback;
        HttpURLConnection connection = null;
        try {
            String boundary = "----XinglingMoments" + System.currentTimeMillis();
            connection = open(
                    absolute(NativePayloadProtection.decryptString("")),
                    "POST",
                    cookie);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                writeMultipartText(out, boundary, "text", content);
                for (int index = 0; index < images.size(); index++) {
                    Uri image = images.get(index);
                    String type = context.getContentResolver().getType(image);
                    // Non-image or unknown types become image/jpeg; the suffix is .png, .webp or
                    // .gif when the type mentions one of these, otherwise .jpg.
                    if (type == null || !type.startsWith("image/")) type = "image/jpeg";
                    String suffix = type.contains("png") ? ".png"
                            : type.contains("webp") ? ".webp" : type.contains("gif") ? ".gif" : ".jpg";
                    out.writeBytes("--" + boundary + "\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"images\"; "
                            + "filename=\"moment-" + (index + 1) + suffix + "\"\r\n");
                    out.writeBytes("Content-Type: " + type + "\r\n\r\n");
                    try (InputStream input = context.getContentResolver().openInputStream(image)) {
                        // One unreadable image aborts the whole post, and the catch below reports
                        // a single failure for all of it.
                        if (input == null) throw new IllegalArgumentException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u56fe\u7247");
                        byte[] buffer = new byte[32768];
                        int read;
                        while ((read = input.read(buffer)) >= 0) out.write(buffer, 0, read);
                    }
                    // Each file part ends with CRLF so that the next boundary line starts on its
                    // own line.
                    out.writeBytes("\r\n");
                }
                out.writeBytes("--" + boundary + "--\r\n");
                out.flush();
            }
            fallback = readJsonResponse(connection);
        } catch (Exception error) {
            fallback = new Response(0, new JSONObject(), "\u670b\u53cb\u5708\u53d1\u5e03\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", false);
        } finally {
            if (connection != null) connection.disconnect();
        }
        final Response finalResponse = fallback;
        mainHandler.post(() -> {
            if (finalResponse.authenticationRequired && authListener != null) notifyAuthenticationRequired(finalResponse);
            if (callback != null) callback.onResult(finalResponse);
        });
    }

    void uploadConversationImage(String conversationId, Uri image, JsonCallback callback) {
        uploadConversationImage(conversationId, image, "", callback);
    }

    /**
     * NativeChatVideo.uploadIfVideo may handle the Uri itself; when it returns true this method
     * sends nothing more.
     */
    void uploadConversationImage(
            String conversationId,
            Uri image,
            String messageId,
            JsonCallback callback) {
        if (NativeChatVideo.uploadIfVideo(
                this, conversationId, image, messageId, callback)) return;
        final String cookie = sessionCookie();
        final String finalMessageId = messageId;
        NativeExecutorGuard.execute(executor, () -> {
            // The path prefix comes from NativePayloadProtection.decryptString; the conversation
            // id is URI-encoded and followed by "/messages", and a null id gives an empty segment.
            String text = NativePayloadProtection.decryptString("");
            Response fallback;
            HttpURLConnection connection = null;
            try {
                String boundary = "----XinglingChatImage" + System.currentTimeMillis();
                connection = open(absolute(text + Uri.encode(conversationId == null ? "" : conversationId)
                        + "/messages"), "POST", cookie);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The message id header, when it is not blank, goes out with the upload just as it
                // does on JSON posts.
                setMessageId(connection, finalMessageId);
                String type = image == null ? "image/jpeg" : context.getContentResolver().getType(image);
                if (type == null || !type.startsWith("image/")) type = "image/jpeg";
                // Unlike uploadMoments, this suffix has no .gif branch, so a gif is named
                // chat-image.jpg while its Content-Type stays image/gif.
                String suffix = type.contains("png") ? ".png" : type.contains("webp") ? ".webp" : ".jpg";
                try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                    out.writeBytes("--" + boundary + "\r\n");
                    // An empty "text" part is sent first: the extra CRLF after the headers ends
                    // its empty value before the image part begins.
                    out.writeBytes("Content-Disposition: form-data; name=\"text\"\r\n");
                    out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n\r\n");
                    out.writeBytes("--" + boundary + "\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\"images\"; "
                            + "filename=\"chat-image" + suffix + "\"\r\n");
                    out.writeBytes("Content-Type: " + type + "\r\n\r\n");
                    try (InputStream input = image == null ? null : context.getContentResolver().openInputStream(image)) {
                        if (input == null) throw new IllegalArgumentException("无法读取图片");
                        byte[] buffer = new byte[32768];
                        int read;
                        while ((read = input.read(buffer)) >= 0) out.write(buffer, 0, read);
                    }
                    out.writeBytes("\r\n--" + boundary + "--\r\n");
                    out.flush();
                }
                fallback = readJsonResponse(connection);
            } catch (Exception error) {
                fallback = new Response(0, new JSONObject(), "图片发送失败，请稍后重试", false);
            } finally {
                if (connection != null) connection.disconnect();
            }
            final Response finalResponse = fallback;
            mainHandler.post(() -> {
                if (finalResponse.authenticationRequired && authListener != null) notifyAuthenticationRequired(finalResponse);
                if (callback != null) callback.onResult(finalResponse);
            });
        });
    }

    /**
     * Posts a single image to any path, under the given field name or "avatar" when that is null
     * or empty. The file name is always avatar.jpg, while Content-Type keeps the detected image
     * type.
     */
    void uploadImage(String path, Uri imageUri, String fieldName, JsonCallback callback) {
        final String cookie = sessionCookie();
        NativeExecutorGuard.execute(executor, () -> {
            Response fallback;
            HttpURLConnection connection = null;
            try {
                String boundary = "----XinglingImage" + System.currentTimeMillis();
                connection = open(absolute(path), "POST", cookie);
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data; boundary=" + boundary
                );
                String mimeType = imageUri == null
                        ? "image/jpeg"
                        : context.getContentResolver().getType(imageUri);
                if (mimeType == null || !mimeType.startsWith("image/")) {
                    mimeType = "image/jpeg";
                }
                String safeFieldName = fieldName == null || fieldName.isEmpty()
                        ? "avatar"
                        : fieldName;
                try (
                        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                        InputStream imageStream = imageUri == null
                                ? null
                                : context.getContentResolver().openInputStream(imageUri)
                ) {
                    if (imageStream == null) {
                        throw new IllegalArgumentException("无法读取图片");
                    }
                    out.writeBytes("--" + boundary + "\r\n");
                    out.writeBytes("Content-Disposition: form-data; name=\""
                            + safeFieldName + "\"; filename=\"avatar.jpg\"\r\n");
                    out.writeBytes("Content-Type: " + mimeType + "\r\n\r\n");
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = imageStream.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                    }
                    out.writeBytes("\r\n--" + boundary + "--\r\n");
                    out.flush();
                }
                fallback = readJsonResponse(connection);
            } catch (Exception error) {
                fallback = new Response(0, new JSONObject(), "图片上传失败，请稍后重试", false);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            final Response response = fallback;
            mainHandler.post(() -> {
                if (response.authenticationRequired && authListener != null) {
                    notifyAuthenticationRequired(response);
                }
                if (callback != null) callback.onResult(response);
            });
        });
    }

    /**
     * The public form of request sends no message id.
     */
    void request(String method, String path, JSONObject body, JsonCallback callback) {
        request(method, path, body, "", callback);
    }

    /**
     * Builds the callback chain before dispatch: NativeVisibleReads.observeWrite wraps the
     * caller's callback, NativeEditorReads.observeWrite wraps that, and
     * PersonaCatalogReads.invalidateOnWrite wraps the result, so the outer wrapper runs first when
     * a response arrives. The cookie is read once here and reused by every layer and by the
     * request itself.
     */
    private void request(
            String method,
            String path,
            JSONObject body,
            String messageId,
            JsonCallback callback) {
        final String cookie = sessionCookie();
        callback = PersonaCatalogReads.invalidateOnWrite(
                this,
                method,
                path,
                NativeEditorReads.observeWrite(
                        this,
                        method,
                        path,
                        NativeVisibleReads.observeWrite(this, method, path, cookie, callback)),
                context,
                cookie
        );
        // Only non-null callbacks pass through NativePersonaReadGate; a null result means the gate
        // has taken the call, so nothing is sent from here.
        if (callback != null) {
            callback = NativePersonaReadGate.register(
                    this, method, path, cookie, callback);
            if (callback == null) return;
        }
        // Only calls with no body and no message id may be handed to NativeVisibleReads; when
        // enqueue returns true that class owns the call and its delivery.
        if (body == null
                && (messageId == null || messageId.isEmpty())
                && NativeVisibleReads.enqueue(this, method, path, cookie, callback)) return;
        final JsonCallback finalCallback = callback;
        // executeJson runs on the lane chosen by NativeNetworkLanes, and deliverResponse is posted
        // back to the main thread.
        NativeNetworkLanes.dispatch(executor, () -> {
            Response response = executeJson(method, path, body, cookie, messageId);
            mainHandler.post(() -> deliverResponse(response, finalCallback));
        }, this, method, finalCallback);
    }

    private void deliverResponse(Response response, JsonCallback callback) {
        // The auth listener is skipped for StatusCallback and OptionalPageCallback; these still
        // receive the Response with authenticationRequired set and decide for themselves.
        if (!(callback instanceof NativeMainConversation.StatusCallback)
                && !(callback instanceof NativeMemoryStoryView.OptionalPageCallback)
                && response.authenticationRequired && authListener != null) {
            notifyAuthenticationRequired(response);
        }
        if (callback != null) callback.onResult(response);
    }

    /**
     * Ends the pressure session with credentialChanged true, which clears the CSRF token, before
     * the listener runs. A "mobile_session_replaced" code gives sessionReplaced true and the
     * server's message or a fixed default; otherwise response.message with the login-expired
     * default is used, or the fixed text when the response is null.
     */
    private void notifyAuthenticationRequired(Response response) {
        if (authListener == null) return;
        endPressureSession(true);
        boolean replaced = response != null
                && "mobile_session_replaced".equals(response.data.optString("code", ""));
        authListener.onAuthenticationRequired(
                replaced,
                replaced ? response.message("账号已在其他设备登录，本机已下线") : response == null
                        ? "登录已失效"
                        : response.message("登录已失效")
        );
    }

    /**
     * Fetches a bitmap, falls back to a bundled emoji asset, stores a hit under the given path,
     * and posts deliverBitmap for that same path. Failures only log, and deliverBitmap is still
     * posted with null so the waiters are released.
     */
    private void fetchBitmap(String path, String cookie) {
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        try {
            connection = openMedia(path, "GET", cookie);
            int status = connection.getResponseCode();
            String mediaType = String.valueOf(connection.getContentType());
            if (status >= 200 && status < 300) {
                try (InputStream stream = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            }
            // The emoji fallback is tried even after a network error status, so emoji URLs still
            // render offline or on a 404.
            if (bitmap == null) bitmap = loadBundledEmoji(path);
            if (bitmap != null) bitmapCache.put(path, bitmap);
            if (bitmap == null) Log.w(TAG, "Bitmap load failed status=" + status + " type="
                    + mediaType + " path=" + safeLogPath(path));
        } catch (Exception error) {
            Log.w(TAG, "Bitmap load error path=" + safeLogPath(path)
                    + " type=" + error.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final Bitmap finalBitmap = bitmap;
        mainHandler.post(() -> deliverBitmap(path, finalBitmap));
    }

    /**
     * Same fetch as fetchBitmap, but it does not fill the cache itself; deliverBitmap, keyed by
     * the scoped key instead of the path, decides whether the result is kept.
     */
    final void runScopedBitmap(String path, String cookie, String key) {
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        try {
            connection = openMedia(path, "GET", cookie);
            int status = connection.getResponseCode();
            String mediaType = String.valueOf(connection.getContentType());
            if (status >= 200 && status < 300) {
                try (InputStream stream = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            }
            if (bitmap == null) bitmap = loadBundledEmoji(path);
            if (bitmap == null) Log.w(TAG, "Bitmap load failed status=" + status + " type="
                    + mediaType + " path=" + safeLogPath(path));
        } catch (Exception error) {
            Log.w(TAG, "Bitmap load error path=" + safeLogPath(path)
                    + " type=" + error.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final Bitmap finalBitmap = bitmap;
        mainHandler.post(() -> deliverBitmap(key, finalBitmap));
    }

    /**
     * If NativeViewportReads does not own the key, the bitmap is dropped, so it is neither cached
     * nor handed out and every waiter receives null. The waiter list is removed before it is
     * walked, so a load that starts afterwards begins a new fetch instead of joining a finished
     * one.
     */
    void deliverBitmap(String key, Bitmap bitmap) {
        if (!NativeViewportReads.ownsBitmap(this, key)) {
            bitmap = null;
        } else if (bitmap != null) {
            bitmapCache.put(key, bitmap);
            NativeLoadingFeedback.bindKey(
                    NativeViewportReads.bitmapUrl(key), bitmap);
        }
        ArrayList<BitmapCallback> callbacks = bitmapInFlight.remove(key);
        if (callbacks == null) return;
        // Locks the same list object that loadBitmapOn appends to, so an append cannot interleave
        // with this walk.
        synchronized (callbacks) {
            for (BitmapCallback item : callbacks) {
                if (item != null) item.onResult(bitmap);
            }
        }
    }

    /**
     * A cache hit on the viewport key is wrapped in a BitmapDrawable and posted. On a miss the
     * body is read on the drawable lane, decoded with decodeDrawableBytes, and a static result is
     * cached under the absolute URL. Every outcome, including errors, posts exactly one result,
     * null on failure.
     */
    void loadDrawable(String path, DrawableCallback callback) {
        final String url = mediaAbsolute(path);
        final String cookie = sessionCookie();
        callback = NativeViewportReads.guardDrawable(this, callback, cookie);
        final DrawableCallback finalCallback = callback;
        String cacheKey = NativeViewportReads.bitmapKey(this, url, cookie);
        Bitmap cached = bitmapCache.get(cacheKey);
        if (cached != null && !cached.isRecycled()) {
            Drawable drawable = new BitmapDrawable(context.getResources(), cached);
            mainHandler.post(() -> finalCallback.onResult(drawable));
            return;
        }
        final String finalCookie = sessionCookie();
        NativeViewportReads.submitDrawable(() -> {
            HttpURLConnection connection = null;
            Drawable drawable = null;
            Bitmap rasterized = null;
            try {
                connection = openMedia(url, "GET", finalCookie);
                int status = connection.getResponseCode();
                String type = String.valueOf(connection.getContentType());
                int byteCount = 0;
                String signature = "";
                if (status >= 200 && status < 300) {
                    try (InputStream stream = connection.getInputStream();
                         ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[32768];
                        int read;
                        long total = 0L;
                        // Reading stops once the running total passes 16 MB, and the chunk that
                        // crosses the line is not kept: with 32 KB reads, 512 full chunks hit
                        // 16,777,216 bytes exactly, and the 513th read is dropped.
                        while ((read = stream.read(buffer)) >= 0) {
                            total += read;
                            if (total > 16L * 1024L * 1024L) break;
                            bytes.write(buffer, 0, read);
                        }
                        byte[] media = bytes.toByteArray();
                        byteCount = media.length;
                        // The first four bytes are formatted as eight hex digits for the failure
                        // log only; for example bytes 01 02 ab ff give "0102abff".
                        if (media.length >= 4) {
                            signature = String.format(
                                    "%02x%02x%02x%02x",
                                    media[0] & 0xff,
                                    media[1] & 0xff,
                                    media[2] & 0xff,
                                    media[3] & 0xff);
                        }
                        drawable = media.length > 0 ? decodeDrawableBytes(media) : null;
                        // Only BitmapDrawable results are rasterized and cached; an animated
                        // drawable is returned but not cached, so it is fetched again next time.
                        if (drawable instanceof BitmapDrawable) {
                            rasterized = ((BitmapDrawable) drawable).getBitmap();
                        }
                    }
                }
                if (rasterized != null) {
                    bitmapCache.put(url, rasterized);
                }
                if (drawable == null) {
                    Log.w(TAG, "Drawable load failed status=" + status + " type=" + type
                            + " bytes=" + byteCount + " signature=" + signature
                            + " poster=" + url.contains("poster=1") + " path=" + safeLogPath(url));
                }
            } catch (Exception error) {
                Log.w(TAG, "Drawable load error path=" + safeLogPath(url)
                        + " type=" + error.getClass().getSimpleName());
            } finally {
                if (connection != null) connection.disconnect();
            }
            final Drawable finalDrawable = drawable;
            mainHandler.post(() -> finalCallback.onResult(finalDrawable));
        }, finalCallback);
    }

    /**
     * Checks the memory cache first, then lets downloadReadPreview place the file on disk with the
     * ".asset" suffix, and decodes that file on the drawable lane. Static results are cached under
     * the viewport cache key, not under the URL as loadDrawable does.
     */
    void loadCachedDrawable(String path, String cacheName, DrawableCallback callback) {
        String url = mediaAbsolute(path);
        String cookie = sessionCookie();
        callback = NativeViewportReads.guardDrawable(this, callback, cookie);
        DrawableCallback finalCallback = callback;
        String cacheKey = NativeViewportReads.bitmapKey(this, url, cookie);
        Bitmap cached = bitmapCache.get(cacheKey);
        if (cached != null && !cached.isRecycled()) {
            mainHandler.post(() -> finalCallback.onResult(new BitmapDrawable(context.getResources(), cached)));
            return;
        }
        downloadReadPreview(path, cacheName, ".asset", file -> {
            // This runs inside the file callback that downloadReadPreview posts to the main
            // thread, so a missing file is reported to the caller directly.
            if (file == null || !file.isFile()) {
                finalCallback.onResult(null);
                return;
            }
            NativeViewportReads.submitDrawable(() -> {
                Drawable drawable = null;
                Bitmap rasterized = null;
                try (FileInputStream stream = new FileInputStream(file);
                     ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[32768];
                    int read;
                    long total = 0L;
                    while ((read = stream.read(buffer)) >= 0) {
                        total += read;
                        // Same 16 MB cap as loadDrawable: the chunk that crosses the limit is
                        // dropped and decoding uses what came before it.
                        if (total > 16L * 1024L * 1024L) break;
                        bytes.write(buffer, 0, read);
                    }
                    byte[] media = bytes.toByteArray();
                    if (media.length > 0) {
                        drawable = decodeDrawableBytes(media);
                        if (drawable instanceof BitmapDrawable) {
                            rasterized = ((BitmapDrawable) drawable).getBitmap();
                        }
                    }
                } catch (Exception error) {
                    Log.w(TAG, "Cached drawable decode error path=" + safeLogPath(cacheKey)
                            + " type=" + error.getClass().getSimpleName());
                }
                if (rasterized != null) bitmapCache.put(cacheKey, rasterized);
                Drawable finalDrawable = drawable;
                mainHandler.post(() -> finalCallback.onResult(finalDrawable));
            }, finalCallback);
        });
    }

    /**
     * On API 28 and above ImageDecoder handles animated formats, and an AnimatedImageDrawable is
     * started so it plays when shown. Any decoder error falls back to BitmapFactory, which gives a
     * still image; null is returned when neither can decode the bytes.
     */
    private Drawable decodeDrawableBytes(byte[] media) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(
                        ImageDecoder.createSource(ByteBuffer.wrap(media)));
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
                if (drawable != null) return drawable;
            } catch (Exception error) {
                Log.w(TAG, "ImageDecoder fallback type=" + error.getClass().getSimpleName());
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(media, 0, media.length);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Maps the URL path after "/emoji-static/" to the asset "emoji/<rest>.webp"; for example
     * "/s/emoji-static/face/1" loads "emoji/face/1.webp". Backslashes are turned into slashes
     * before the check, so an empty rest, a "../" step or a leading slash is rejected in either
     * form. A missing asset or any other error gives null.
     */
    private Bitmap loadBundledEmoji(String path) {
        try {
            String urlPath = Uri.parse(path == null ? "" : path).getPath();
            int marker = urlPath == null ? -1 : urlPath.indexOf("/emoji-static/");
            if (marker < 0) return null;
            String relative = urlPath.substring(
                    marker + "/emoji-static/".length())
                    .replace('\\', '/');
            if (relative.isEmpty() || relative.contains("../") || relative.startsWith("/")) {
                return null;
            }
            try (InputStream stream = context.getAssets().open("emoji/" + relative + ".webp")) {
                return BitmapFactory.decodeStream(stream);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes the body to a new temp file in the cache directory, named with the "xingling-audio-"
     * prefix and the given suffix; the file is not deleted here. A non-2xx status or any exception
     * yields null.
     */
    void download(String path, String suffix, FileCallback callback) {
        final String cookie = sessionCookie();
        callback = NativeViewportReads.guardFile(this, callback, cookie);
        final FileCallback finalCallback = callback;
        NativeNetworkLanes.file(this, () -> {
            HttpURLConnection connection = null;
            File output = null;
            try {
                connection = openMedia(absolute(path), "GET", cookie);
                if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                    File file = File.createTempFile("xingling-audio-", suffix, context.getCacheDir());
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream stream = new FileOutputStream(file)) {
                        byte[] buffer = new byte[32768];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            stream.write(buffer, 0, read);
                        }
                    }
                    output = file;
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            final File finalOutput = output;
            mainHandler.post(() -> finalCallback.onResult(finalOutput));
        }, finalCallback);
    }

    /**
     * Disk cache for media: the file name is the hex hashCode of the absolute URL plus the suffix
     * (".bin" when missing), inside a cache subfolder named by the group with every character
     * outside letters, digits, "_" and "-" turned into "_"; for example "persona video!" becomes
     * "persona_video_". A hit touches lastModified so that trimming treats the file as fresh.
     */
    void downloadCached(String path, String cacheGroup, String suffix, FileCallback callback) {
        String url = mediaAbsolute(path);
        String cookie = sessionCookie();
        callback = NativeViewportReads.guardFile(this, callback, cookie);
        FileCallback finalCallback = callback;
        NativeNetworkLanes.file(this, () -> {
            HttpURLConnection connection = null;
            File output = null;
            try {
                String rawGroup = cacheGroup == null ? "media" : cacheGroup;
                String group = rawGroup.replaceAll("[^a-zA-Z0-9_-]", "_");
                File directory = new File(context.getCacheDir(), group.isEmpty() ? "media" : group);
                // isDirectory is checked again after mkdirs fails, because another thread may have
                // created the folder in the meantime.
                if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
                    throw new IllegalStateException("cache directory unavailable");
                }
                String name = suffix == null || suffix.isEmpty() ? ".bin" : suffix;
                File target = new File(directory, Integer.toHexString(url.hashCode()) + name);
                if (target.isFile() && target.length() > 0L) {
                    target.setLastModified(System.currentTimeMillis());
                    output = target;
                } else {
                    connection = openMedia(url, "GET", cookie);
                    if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                        // The body goes to a ".part" file first, so a half-written download is
                        // never found by the hit check on target.
                        File part = new File(directory, target.getName() + ".part");
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream stream = new FileOutputStream(part)) {
                            byte[] buffer = new byte[32768];
                            int read;
                            while ((read = input.read(buffer)) >= 0) stream.write(buffer, 0, read);
                        }
                        // Any leftover target, such as a zero-length one that failed the hit
                        // check, is deleted so the rename can take its place; an empty part is
                        // deleted rather than renamed.
                        if (target.exists()) target.delete();
                        if (part.length() > 0L && part.renameTo(target)) {
                            output = target;
                            // Groups starting with persona-video or marketplace-video are trimmed
                            // to 320 MB, all others to 120 MB.
                            boolean video = group.startsWith("persona-video")
                                    || group.startsWith("marketplace-video");
                            trimCacheDirectory(directory, video
                                    ? 320L * 1024L * 1024L
                                    : 120L * 1024L * 1024L);
                        } else {
                            part.delete();
                            output = null;
                        }
                    }
                }
            } catch (Exception ignored) {
                output = null;
            } finally {
                if (connection != null) connection.disconnect();
            }
            File finalOutput = output;
            mainHandler.post(() -> finalCallback.onResult(finalOutput));
        }, finalCallback);
    }

    /**
     * Works like downloadCached, but the folder name comes from NativeViewportReads.previewName
     * for this URL and cookie, the work runs on the viewport asset lane, and the callback passes
     * through the same file guard.
     */
    void downloadReadPreview(
            String path, String cacheGroup, String suffix, FileCallback callback) {
        String url = mediaAbsolute(path);
        String cookie = sessionCookie();
        String group = NativeViewportReads.previewName(cacheGroup, url, cookie);
        callback = NativeViewportReads.guardFile(this, callback, cookie);
        FileCallback finalCallback = callback;
        NativeViewportReads.submitAsset(() -> {
            HttpURLConnection connection = null;
            File output = null;
            try {
                String normalized = group == null ? "media" : group;
                String safeGroup = normalized.replaceAll("[^a-zA-Z0-9_-]", "_");
                File directory = new File(context.getCacheDir(),
                        safeGroup.isEmpty() ? "media" : safeGroup);
                if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
                    throw new IllegalStateException("cache directory unavailable");
                }
                String ext = suffix == null || suffix.isEmpty() ? ".bin" : suffix;
                File target = new File(directory, Integer.toHexString(url.hashCode()) + ext);
                if (target.isFile() && target.length() > 0L) {
                    target.setLastModified(System.currentTimeMillis());
                    output = target;
                } else {
                    connection = openMedia(url, "GET", cookie);
                    if (connection.getResponseCode() >= 200
                            && connection.getResponseCode() < 300) {
                        File part = new File(directory, target.getName() + ".part");
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream stream = new FileOutputStream(part)) {
                            byte[] buffer = new byte[32768];
                            int read;
                            while ((read = input.read(buffer)) >= 0) stream.write(buffer, 0, read);
                        }
                        if (target.exists()) target.delete();
                        if (part.length() > 0L && part.renameTo(target)) {
                            output = target;
                            boolean video = safeGroup.startsWith("persona-video")
                                    || safeGroup.startsWith("marketplace-video");
                            trimCacheDirectory(directory, video
                                    ? 320L * 1024L * 1024L
                                    : 120L * 1024L * 1024L);
                        } else {
                            part.delete();
                        }
                    }
                }
            } catch (Exception ignored) {
                output = null;
            } finally {
                if (connection != null) connection.disconnect();
            }
            File finalOutput = output;
            mainHandler.post(() -> finalCallback.onResult(finalOutput));
        }, finalCallback);
    }

    /**
     * Decodes a poster from the sync frame closest to time zero of a local file; a null, missing
     * or empty file or a decode error gives null. The retriever is released in every case, and its
     * own release errors are ignored.
     */
    void loadVideoFirstFrame(File video, BitmapCallback callback) {
        NativeViewportReads.submitFrame(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap frame = null;
            try {
                if (video != null && video.isFile() && video.length() > 0L) {
                    retriever.setDataSource(video.getAbsolutePath());
                    frame = retriever.getFrameAtTime(
                            0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                }
            } catch (Exception error) {
                Log.w(TAG, "Local video poster error type=" + error.getClass().getSimpleName());
            } finally {
                try { retriever.release(); } catch (Exception ignored) { }
            }
            Bitmap finalFrame = frame;
            mainHandler.post(() -> callback.onResult(finalFrame));
        }, callback);
    }

    /**
     * Sums the sizes of plain files, then deletes the file with the oldest lastModified until the
     * total is at or below the limit; for example 130 MB with a 15 MB oldest file under a 120 MB
     * limit deletes that one file and stops at 115 MB. A deleted file no longer counts as a file,
     * so it is not picked again, and a failed delete ends the loop instead of spinning.
     */
    private static void trimCacheDirectory(File directory, long maximumBytes) {
        File[] children = directory.listFiles();
        if (children == null) return;
        long used = 0L;
        for (File child : children) {
            if (child.isFile()) used += Math.max(0L, child.length());
        }
        while (used > maximumBytes) {
            File oldest = null;
            for (File child : children) {
                if (child.isFile() && (oldest == null
                        || child.lastModified() < oldest.lastModified())) {
                    oldest = child;
                }
            }
            if (oldest == null) break;
            long length = Math.max(0L, oldest.length());
            if (!oldest.delete()) break;
            used -= length;
        }
    }

    String absolute(String path) {
        String value = path == null ? "" : path.trim();
        if (value.startsWith(NativePayloadProtection.decryptString(""))
                || value.startsWith(NativePayloadProtection.decryptString(""))) return value;
        if (value.startsWith("//")) return "https:" + value;
        return baseUrl + (value.startsWith("/") ? value : "/" + value);
    }

    /**
     * Relative paths are joined to mediaBaseUrl. An absolute URL whose host matches the host of
     * baseUrl or sessionBaseUrl, ignoring case, keeps its encoded path and query but moves to
     * mediaBaseUrl, so the fragment is dropped and an empty path becomes "/". URLs on other hosts,
     * with no host, or that fail to parse are returned unchanged.
     */
    String mediaAbsolute(String path) {
        String value = path == null ? "" : path.trim();
        if (value.startsWith("//")) value = "https:" + value;
        if (!value.startsWith(NativePayloadProtection.decryptString(""))
                && !value.startsWith(NativePayloadProtection.decryptString("")))
            return mediaBaseUrl + (value.startsWith("/") ? value : "/" + value);
        try {
            Uri source = Uri.parse(value);
            Uri app = Uri.parse(baseUrl);
            Uri session = Uri.parse(sessionBaseUrl);
            String host = source.getHost();
            if (host == null) return value;
            boolean trusted = (app.getHost() != null && host.equalsIgnoreCase(app.getHost()))
                    || (session.getHost() != null && host.equalsIgnoreCase(session.getHost()));
            if (!trusted) return value;
            String encodedPath = source.getEncodedPath();
            if (encodedPath == null || encodedPath.isEmpty()) encodedPath = "/";
            String encodedQuery = source.getEncodedQuery();
            String rebased = encodedQuery == null
                    ? encodedPath
                    : encodedPath + "?" + encodedQuery;
            return mediaBaseUrl + rebased;
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Logs keep only the URL path, leaving out host and query; a blank or unparsable URL is logged
     * as "/".
     */
    private static String safeLogPath(String url) {
        try {
            String path = Uri.parse(url == null ? "" : url).getPath();
            return path == null || path.trim().isEmpty() ? "/" : path;
        } catch (Exception ignored) {
            return "/";
        }
    }

    /**
     * Ends the pressure session without clearing the CSRF token, tells NativeVisibleReads the
     * session changed, interrupts running work, and empties the bitmap cache.
     */
    void shutdown() {
        endPressureSession(false);
        NativeVisibleReads.sessionChanged(this);
        executor.shutdownNow();
        bitmapCache.evictAll();
    }

    /**
     * Routes a JSON call. Account-gateway paths are sent once through absolute; provider paths are
     * handed to NativeProviderTransport entirely; draft routes and paths matching the decrypted
     * pattern go straight to sessionBaseUrl plus the path, which must then start with "/", and are
     * never retried. All other calls use absolute and may be retried once on the session host.
     */
    private Response executeJson(
            String method,
            String path,
            JSONObject body,
            String cookie,
            String messageId
    ) {
        if (AccountCareRoutes.usesAccountGateway(path)) {
            return executeJsonOnce(absolute(path), method, body, cookie, messageId);
        }
        if (NativeProviderTransport.handles(path)) {
            return NativeProviderTransport.execute(this, path, method, body, sessionBaseUrl);
        }
        String primary = HomeWorkingDrafts.isRoute(path)
                || (path != null && path.matches(NativePayloadProtection.decryptString("")))
                ? sessionBaseUrl + path
                : absolute(path);
        Response response = executeJsonOnce(primary, method, body, cookie, messageId);
        if (HomeWorkingDrafts.isRoute(path)) return response;
        if (path != null && path.matches(NativePayloadProtection.decryptString(""))) return response;
        if (!shouldRetryThroughSessionHost(response) || sessionBaseUrl.equals(baseUrl)) return response;
        String fallbackPath = sessionBaseUrl + (path.startsWith("/") ? path : "/" + path);
        Response fallback = executeJsonOnce(fallbackPath, method, body, cookie, messageId);
        // The retry result wins unless it is a transport failure: a 401 from the app host followed
        // by a 200 from the session host returns the 200, while a retry with status 0 keeps the
        // first response.
        return fallback.status != 0 ? fallback : response;
    }

    /**
     * Runs one request and never throws: any failure is reported to NativeReadBudget, logged with
     * the path only, and returned as status 0 with an empty error and no auth flag.
     */
    private Response executeJsonOnce(
            String url,
            String method,
            JSONObject body,
            String cookie,
            String messageId
    ) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, method, cookie);
            setMessageId(connection, messageId);
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.getOutputStream().write(payload);
            }
            return readJsonResponse(connection);
        } catch (Exception error) {
            NativeReadBudget.connectionFailure(error);
            Log.w(TAG, "JSON request failed method=" + method + " path="
                    + safeLogPath(url) + " type=" + error.getClass().getSimpleName());
            return new Response(0, new JSONObject(), "", false);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every connection installs NativeMediaSessionIsolation first and gets the shared headers in
     * one place. PhoneLocalControl and NativeReadBudget are applied last, after all other headers
     * and settings are in place.
     */
    private HttpURLConnection open(String url, String method, String cookie) throws Exception {
        NativeMediaSessionIsolation.install();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        WorldbookNativeUi.applyAssistTimeout(connection, method);
        connection.setUseCaches(false);
        // Redirects are not followed, because readJsonResponse needs to see a 3xx whose Location
        // points at a login page in order to mark the reply as unauthorized.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        connection.setRequestProperty("X-Xingling-Native-App", "android");
        String token = csrfToken;
        if (!token.isEmpty()
                && !"GET".equalsIgnoreCase(method)
                && !"HEAD".equalsIgnoreCase(method)) {
            connection.setRequestProperty("X-CSRF-Token", token);
        }
        if (!deviceId.isEmpty()) {
            connection.setRequestProperty("X-Xingling-Device-ID", deviceId);
        }
        connection.setRequestProperty("User-Agent", userAgent);
        // A null or blank cookie sends no Cookie header at all instead of an empty one.
        if (cookie != null && !cookie.trim().isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        PhoneLocalControl.attachChatOrigin(context, connection);
        NativeReadBudget.prepare(connection);
        return connection;
    }

    private static void setMessageId(HttpURLConnection connection, String messageId) {
        String safeId = messageId == null ? "" : messageId.trim();
        if (!safeId.isEmpty()) {
            connection.setRequestProperty("X-Xingling-Message-ID", safeId);
        }
    }

    /**
     * The URL first passes through NativeMediaOrigin.localMedia; the headers below replace the
     * Accept and X-Requested-With values set by open, turn on the HTTP cache and allow cached
     * copies up to 86400 s, which is one day.
     */
    private HttpURLConnection openMedia(String url, String method, String cookie)
            throws Exception {
        HttpURLConnection connection = open(
                NativeMediaOrigin.localMedia(url, mediaBaseUrl, method),
                method,
                cookie);
        connection.setUseCaches(true);
        connection.setRequestProperty("X-Requested-With", "Media");
        connection.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
        connection.setRequestProperty("Cache-Control", "max-age=86400");
        return connection;
    }

    /**
     * When NativeReadBudget is scoped it builds the Response itself, and the cookie sync and CSRF
     * learning below are skipped. A reply counts as unauthorized on 401 or on a 3xx whose Location
     * contains "login". Bodies of status 400 and above come from the error stream. Text that is
     * not empty and not valid JSON throws to the caller.
     */
    private Response readJsonResponse(HttpURLConnection connection) throws Exception {
        if (NativeReadBudget.scoped()) return NativeReadBudget.response(connection);
        NativeQqGroupManagement.syncSessionCookie(this, connection);
        int status = connection.getResponseCode();
        NativeCustomMcp.syncSessionCookie(this, connection, status);
        String location = connection.getHeaderField("Location");
        boolean unauthorized = status == 401
                || (status >= 300 && status < 400
                && location != null && location.contains("login"));
        String contentType = String.valueOf(connection.getContentType()).toLowerCase();
        String text = readText(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        // An HTML page where JSON was expected becomes an empty-data Response with an error
        // message, and it asks for authentication only when the page text looks like a login page.
        if (!contentType.contains("json") && text.trim().toLowerCase().contains("<!doctype html")) {
            boolean loginPage = text.contains("登录") || text.toLowerCase().contains("login");
            return new Response(
                    status,
                    new JSONObject(),
                    loginPage ? "登录已失效" : "服务器返回了页面而不是数据",
                    loginPage
            );
        }
        JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        String nextToken = json.optString("csrf_token", "").trim();
        // Any non-blank csrf_token in a reply replaces the stored token, so later state-changing
        // calls send the newest one.
        if (!nextToken.isEmpty()) csrfToken = nextToken;
        return new Response(status, json, "", unauthorized);
    }

    /**
     * Lines are joined with '\n', so CRLF line ends are normalized and a trailing newline is
     * always added; a null stream gives "".
     */
    private static String readText(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) text.append(line).append('\n');
            return text.toString();
        }
    }

    /**
     * Reads the WebView cookie for sessionBaseUrl, falling back to baseUrl when it is empty and
     * the two differ. The value is cached only if it is not blank and either holds
     * "xingling_session=" or lacks the "session=native-login-present" marker; it is returned
     * either way, even when null.
     */
    private String sessionCookie() {
        CookieManager manager = CookieManager.getInstance();
        String value = manager.getCookie(sessionBaseUrl);
        if ((value == null || value.trim().isEmpty()) && !sessionBaseUrl.equals(baseUrl)) {
            value = manager.getCookie(baseUrl);
        }
        if (value != null && !value.trim().isEmpty()
                && (value.contains("xingling_session=")
                || !value.contains("session=native-login-present"))) {
            sessionCookieCache = value;
        }
        return value;
    }

    /**
     * Retry when no usable reply exists: a null Response, an auth failure, transport status 0, or
     * the HTML-instead-of-data error set by readJsonResponse.
     */
    private static boolean shouldRetryThroughSessionHost(Response response) {
        if (response == null || response.authenticationRequired || response.status == 0) return true;
        String error = response.error;
        return "服务器返回了页面而不是数据".equals(error);
    }

    /**
     * Fills the token only when none is held, so a token already learned from a reply is not
     * overwritten.
     */
    final void acceptCatalogCsrf(String token) {
        if (csrfToken.isEmpty()) csrfToken = token;
    }

    Context accountAvatarContext() {
        return context;
    }

    String assistantUserAgent() {
        return userAgent;
    }

    final void bumpReadEpoch() {
        readPressureEpoch += 1;
    }

    String chatAudioBase() {
        return baseUrl;
    }

    Context chatAudioContext() {
        return context;
    }

    /**
     * Reads the cookie fresh on every call instead of returning sessionCookieCache.
     */
    String chatAudioCookie() {
        return sessionCookie();
    }

    void chatAudioIsolate() {
        NativeMediaSessionIsolation.install();
    }

    String chatAudioMedia() {
        return mediaBaseUrl;
    }

    /**
     * Checked exceptions from open leave through sneakyThrow unchanged, so callers can still catch
     * the original type, such as IOException.
     */
    HttpURLConnection chatAudioOpen(String url, String cookie) {
        try {
            return open(url, "GET", cookie);
        } catch (Exception error) {
            throw sneakyThrow(error);
        }
    }

    String chatAudioService() {
        return sessionBaseUrl;
    }

    /**
     * Tells NativeVisibleReads first, then clears the cached cookie and raises worldbookEpoch so
     * that earlier worldbook session keys no longer match.
     */
    public void clearSessionCookieCache() {
        NativeVisibleReads.sessionChanged(this);
        sessionCookieCache = "";
        worldbookEpoch += 1;
    }

    /**
     * Uses the same auth rule as deliverResponse, for package code that delivers a Response
     * itself.
     */
    final void deliverVisibleRead(Response response, JsonCallback callback) {
        if (!(callback instanceof NativeMainConversation.StatusCallback)
                && !(callback instanceof NativeMemoryStoryView.OptionalPageCallback)
                && response.authenticationRequired && authListener != null) {
            notifyAuthenticationRequired(response);
        }
        if (callback != null) callback.onResult(response);
    }

    /**
     * Raising the read epoch lets package code that compares readEpoch recognize earlier reads.
     * The CSRF token is cleared only when credentials changed, as on an auth failure, not at
     * shutdown.
     */
    final void endPressureSession(boolean credentialChanged) {
        bumpReadEpoch();
        if (credentialChanged) {
            csrfToken = "";
        }
        PersonaCatalogReads.end(this, context, credentialChanged);
    }

    /**
     * Runs synchronously on the caller's thread as a bodiless GET, using the same routing and
     * retry as queued calls.
     */
    final Response executeVisibleRead(String path, String cookie) {
        return executeJson("GET", path, null, cookie, null);
    }

    final void finishScopedBitmap(String cacheKey, Bitmap bitmap) {
        deliverBitmap(cacheKey, bitmap);
    }

    void loadBitmap(String path, BitmapCallback callback) {
        loadBitmapOn(path, callback, NativeViewportReads.bitmapExecutor());
    }

    /**
     * A cache hit is posted at once. Otherwise the first caller for a key registers its callback
     * and enqueues the fetch on the given lane, and later callers only append: three views asking
     * for the same URL before it arrives cause one fetch and three callbacks from deliverBitmap.
     */
    void loadBitmapOn(String path, BitmapCallback callback, ExecutorService lane) {
        final String url = mediaAbsolute(path);
        final String cookie = sessionCookie();
        String cacheKey = NativeViewportReads.bitmapKey(this, url, cookie);
        final BitmapCallback finalCallback =
                NativeViewportReads.guardBitmap(this, callback, cookie);
        Bitmap cached = bitmapCache.get(cacheKey);
        if (cached != null && !cached.isRecycled()) {
            mainHandler.post(() -> finalCallback.onResult(cached));
            return;
        }
        ArrayList<BitmapCallback> callbacks = new ArrayList<>();
        callbacks.add(finalCallback);
        ArrayList<BitmapCallback> existing = bitmapInFlight.putIfAbsent(cacheKey, callbacks);
        if (existing != null) {
            synchronized (existing) {
                existing.add(finalCallback);
            }
            return;
        }
        NativeViewportReads.enqueueBitmap(lane, this, url, cookie, cacheKey);
    }

    /**
     * Built like a media connection, but the HTTP cache and redirects are turned off again for
     * this request.
     */
    HttpURLConnection openAccountAvatar(String path, String cookie) {
        try {
            HttpURLConnection connection = openMedia(mediaAbsolute(path), "GET", cookie);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            return connection;
        } catch (Exception error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Refuses to open when the current cookie differs from the one the import began with, throwing
     * LocalProblem. The URL is sessionBaseUrl with the path appended as it is, so the path must
     * start with "/".
     */
    HttpURLConnection openPersonaImport(String path, String method, String cookie) {
        try {
            String currentCookie = sessionCookie();
            if (currentCookie == null || !currentCookie.equals(cookie)) {
                throw new NativePersonaImportClient.LocalProblem(
                        "登录会话已变更，请返回编辑器后重新打开导入。");
            }
            return open(sessionBaseUrl.concat(path), method, cookie);
        } catch (Exception error) {
            throw sneakyThrow(error);
        }
    }

    final HttpURLConnection openProviderRequest(String url, String method, String cookie) {
        try {
            return open(url, method, cookie);
        } catch (Exception error) {
            throw sneakyThrow(error);
        }
    }

    String personaImportOrigin() {
        return sessionBaseUrl;
    }

    String personaImportSession() {
        return sessionCookie();
    }

    final int readEpoch() {
        return readPressureEpoch;
    }

    /**
     * Parses the reply exactly like JSON calls, including cookie sync and CSRF learning; parse
     * errors are rethrown unchanged.
     */
    Response readPersonaImport(HttpURLConnection connection) {
        try {
            return readJsonResponse(connection);
        } catch (Exception error) {
            throw sneakyThrow(error);
        }
    }

    final Response readProviderResponse(HttpURLConnection connection) {
        try {
            return readJsonResponse(connection);
        } catch (Exception error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * The epoch is read before the cookie, and both go to WorldbookNativeUi.sessionKey, so the key
     * changes when either the cookie or the epoch changes.
     */
    final String worldbookSessionKey() {
        int epoch = worldbookEpoch;
        return WorldbookNativeUi.sessionKey(sessionCookie(), epoch);
    }

    // Rethrows the original exception unchanged, even when it is checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Status 0 means no HTTP reply was obtained, either because of a transport or local error;
     * data and error are never null once constructed.
     */
    static final class Response {
        final int status;
        final JSONObject data;
        final String error;
        final boolean authenticationRequired;

        Response(int status, JSONObject data, String error, boolean authenticationRequired) {
            this.status = status;
            this.data = data == null ? new JSONObject() : data;
            this.error = error == null ? "" : error;
            this.authenticationRequired = authenticationRequired;
        }

        /**
         * Missing "ok" counts as true: status 200 with {} succeeds, status 200 with {"ok":false}
         * does not, and any status outside 2xx fails.
         */
        boolean isSuccessful() {
            return status >= 200 && status < 300 && data.optBoolean("ok", true);
        }

        /**
         * Prefers the server's "error" field, then the local error text, then the fallback; blank
         * values are skipped at each step.
         */
        String message(String fallback) {
            String value = data.optString("error", "").trim();
            if (value.isEmpty()) {
                value = error.trim();
            }
            return value.isEmpty() ? fallback : value;
        }
    }
}
