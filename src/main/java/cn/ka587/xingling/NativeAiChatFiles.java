/*
 * Turns a single-item assistant chat message into either a button that opens a validated animation
 * path in a browser, or a file card that downloads, previews, shares and saves a validated
 * attachment. render reads the host's private fields and its appendBubble method by reflection,
 * builds an Attachment and a Session, and swaps the placeholder bubble for a button. A click runs
 * open, which calls receive and download on the IO pool, then show on the main thread. Session
 * snapshots the cookie, account and gateway when the card is built, and async steps recheck live()
 * or currentCookie() so work stops once the room, activity or login changes. The dismiss handler
 * in show and the SaveDocument fragment each decide whether to pass the preview file to
 * OfflineHtmlLibrary.dispose.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 渲染 AI 对话附件：文本预览只接受有界 UTF-8，HTML 用仅允许内联脚本的 srcdoc 解析，
 * 不设置 Web 源，从而阻断外部资源；音视频和下载均复用聊天音频的认证 Cookie，并绑定建卡时的站点与 persona。
 */
public final class NativeAiChatFiles {
    /**
     * Persona ids must be 1 to 180 letters, digits, underscores or hyphens, because the id is
     * spliced directly into the download path in Attachment.
     */
    private static final Pattern PERSONA = Pattern.compile("[A-Za-z0-9_-]{1,180}");
    /**
     * An animation path is the fixed prefix plus two 64-hex-digit segments joined by a dot; any
     * other value falls through to file handling.
     */
    private static final Pattern ANIMATION = Pattern.compile(
        "/chat-animations/[a-f0-9]{64}\\.[a-f0-9]{64}");
    /**
     * Stored names are the literal prefix, 32 hex digits and one of five extensions; group 1
     * captures the extension, which selects the mime type, size limit and preview kind.
     */
    private static final Pattern FILE = Pattern.compile("xl-ai-[a-f0-9]{32}\\.(html|txt|mp3|mp4|wav)");
    /**
     * Tag under which at most one SaveDocument is added; the dismiss handler in show looks it up
     * to see whether a pending save still holds the file.
     */
    private static final String SAVE_TAG = "xingling-ai-file-save";
    /**
     * Main-thread handler that receives results from IO tasks and drives the audio progress ticks.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Shared pool for downloads, warm-ups, share copies and saves: one core thread, at most two,
     * and a queue of four. Once the queue is full, execute throws RejectedExecutionException,
     * which every caller catches as RuntimeException and reports as busy.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
        1, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4));
    /**
     * True while a warm-up download is in flight, so at most one warm-up runs at a time across all
     * cards.
     */
    private static final AtomicBoolean WARMING = new AtomicBoolean();
    /**
     * Elapsed-realtime of the last warm-up start; it is read and written only inside runnables
     * posted to card views, which run on the main thread.
     */
    private static long lastWarm;

    private NativeAiChatFiles() {}

    /**
     * getDeclaredField sees only fields declared on the host's own class, not inherited ones; a
     * missing name surfaces to render as a ReflectiveOperationException.
     */
    private static Field field(Object host, String name) throws NoSuchFieldException {
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Adds a bubble followed by a button that opens the animation externally. The absolute URL
     * reuses the API base's scheme, host and port, substitutes the validated path and clears the
     * query and fragment. A base that is not https, has no host or carries user info returns false
     * before any bubble is appended. Reflection failures propagate to render, which logs them and
     * returns false.
     */
    private static boolean renderAnimation(Object host, String url, String assistantRole)
        throws ReflectiveOperationException {
        Activity activity = activity((Context) field(host, "context").get(host));
        if (activity == null) return false;
        Uri base = Uri.parse(((NativeApiClient) field(host, "api").get(host)).absolute("/"));
        if (!"https".equalsIgnoreCase(base.getScheme()) || base.getHost() == null ||
            base.getEncodedUserInfo() != null) return false;
        Uri absolute = base.buildUpon().encodedPath(url).clearQuery().fragment(null).build();
        // appendBubble is private on the host, so it must be made accessible; its returned
        // TextView supplies the parent and the maximum width for the button.
        Method append = host.getClass().getDeclaredMethod("appendBubble", String.class, String.class);
        append.setAccessible(true);
        TextView placeholder = (TextView) append.invoke(host, assistantRole, "动画画好了");
        ViewGroup transcript = (ViewGroup) placeholder.getParent();
        Button button = new Button(theme(activity));
        button.setText("打开动画 · 浏览器");
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setMinHeight(dp(activity, 48));
        button.setMinWidth(dp(activity, 48));
        button.setMaxWidth(placeholder.getMaxWidth());
        // CATEGORY_BROWSABLE restricts resolution to activities that accept browsable links; a
        // missing handler or a denied launch shows a toast instead of crashing.
        button.setOnClickListener(ignored -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, absolute)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException | SecurityException ignoredError) {
                toast(activity, "未找到可打开动画的浏览器。");
            }
        });
        transcript.addView(button);
        return true;
    }

    /**
     * Called per message; returns true only when it bound an animation button or a file card. Only
     * assistant messages whose content array has exactly one item qualify. Attachment's
     * constructor throws IllegalArgumentException for any invalid item, which maps to false, and
     * missing host fields or methods are logged and also map to false.
     */
    public static boolean render(Object host, JSONObject payload, String role) {
        if (!"assistant".equals(role)) return false;
        JSONArray content = payload.optJSONArray("content");
        if (content == null || content.length() != 1) return false;
        try {
            JSONObject item = content.optJSONObject(0);
            // An animation path takes priority and skips all of the file validation below.
            if (item != null && ANIMATION.matcher(item.optString("animation_path")).matches()) {
                return renderAnimation(host, item.optString("animation_path"), role);
            }
            String personaId = (String) field(host, "personaId").get(host);
            // The attachment is validated before any view work, so an invalid item is rejected
            // before a bubble is appended.
            Attachment attachment = new Attachment(item, personaId);
            View root = (View) field(host, "root").get(host);
            Activity activity = activity((Context) field(host, "context").get(host));
            if (activity == null) return false;
            NativeApiClient api = (NativeApiClient) field(host, "api").get(host);
            Method append = host.getClass().getDeclaredMethod(
                "appendBubble", String.class, String.class);
            append.setAccessible(true);
            // Example: a 2,048-byte notes.txt gives "notes.txt", a newline, then "TXT · 2 KB · "
            // followed by the open word.
            String label = attachment.name + "\n" + attachment.ext.toUpperCase(Locale.ROOT) +
                " · " + sizeLabel(attachment.size) + " · 打开";
            // The placeholder bubble is appended only to borrow its position, layout params and
            // maximum width; it is removed a few lines below.
            TextView placeholder = (TextView) append.invoke(host, role, label);
            ViewGroup transcript = (ViewGroup) placeholder.getParent();
            Button button = new Button(theme(activity));
            button.setText(label);
            button.setAllCaps(false);
            button.setSingleLine(false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setMaxWidth(placeholder.getMaxWidth());
            button.setMinHeight(dp(activity, 48));
            // The glyph takes the button's current text color so it matches the themed text, with
            // a 22dp intrinsic size.
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new FileGlyph(button.getCurrentTextColor(), dp(activity, 22)), null, null, null);
            button.setCompoundDrawablePadding(dp(activity, 10));
            button.setPadding(dp(activity, 12), dp(activity, 7), dp(activity, 12), dp(activity, 7));
            // Session captures the cookie, account and gateway now; every later click and callback
            // compares against this snapshot.
            Session session = new Session(activity, root, api);
            button.setOnClickListener(ignored -> open(session, attachment, button, label));
            // Inserting the button at the placeholder's index with its layout params keeps the
            // card in transcript order.
            int index = transcript.indexOfChild(placeholder);
            ViewGroup.LayoutParams params = placeholder.getLayoutParams();
            transcript.removeViewAt(index);
            transcript.addView(button, index, params);
            // Only HTML attachments with a non-null account start a warm-up; other cards are
            // fetched only on click.
            warmVisible(session, attachment, button);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        } catch (ReflectiveOperationException ex) {
            Log.w("XinglingAiFiles", "Attachment card could not be bound", ex);
            return false;
        }
    }

    /**
     * Walks ContextWrapper layers until an Activity appears; it stops at a non-wrapper or at a
     * wrapper whose base is itself, returning null so callers abort rendering.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return null;
    }

    /**
     * Picks Material dark or light. It starts from the system night flag, then, if
     * NativeAudioTheme.color can be invoked reflectively, uses its panel color and treats
     * luminance under 0.18 as dark; black or white is passed as the fallback to match the night
     * flag. If the class or method is missing, the night flag decides.
     */
    private static Context theme(Context base) {
        int mode = base.getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK;
        boolean dark = mode == Configuration.UI_MODE_NIGHT_YES;
        try {
            Class<?> palette = Class.forName("cn.ka587.xingling.NativeAudioTheme");
            Method color = palette.getDeclaredMethod("color", String.class, int.class);
            color.setAccessible(true);
            int panel = ((Integer) color.invoke(
                null, "panel", dark ? Color.BLACK : Color.WHITE)).intValue();
            dark = Color.luminance(panel) < 0.18f;
        } catch (ReflectiveOperationException ignored) {}
        int style = dark
            ? android.R.style.Theme_Material
            : android.R.style.Theme_Material_Light;
        return new ContextThemeWrapper(base, style);
    }

    /**
     * Converts dp to pixels with rounding; for example, 48dp at density 2.75 becomes 132 pixels.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses binary units with a locale-specific decimal mark: 1023 gives "1023 B", 1536 gives "2
     * KB" because %.0f rounds 1.5 up, and 5,242,880 gives "5.0 MB".
     */
    private static String sizeLabel(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(
            Locale.getDefault(), "%.0f KB", bytes / 1024.0);
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024));
    }

    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 卡片可见后延迟在后台预热 HTML 附件，并限制预热频率。
     */
    private static void warmVisible(Session session, Attachment attachment, View card) {
        // Accounts without a principal have no saved location, so there is nothing to warm.
        if (!attachment.html() || session.account == null) return;
        Runnable warm = () -> {
            // At run time it requires at least two seconds since the last warm-up, a live session,
            // and a card with some part on screen; getGlobalVisibleRect returns false when the
            // card is fully clipped.
            long now = SystemClock.elapsedRealtime();
            if (now - lastWarm < 2_000 || !session.live() ||
                !card.getGlobalVisibleRect(new Rect())) return;
            File file = session.saved(attachment);
            // Skips when the saved copy already exists at the expected size; compareAndSet
            // atomically claims the single warm-up slot or skips.
            if (OfflineHtmlLibrary.contains(file, attachment.size) ||
                !WARMING.compareAndSet(false, true)) return;
            // lastWarm is set only after the slot is claimed, so a skipped attempt does not use up
            // the two-second window.
            lastWarm = now;
            try {
                IO.execute(() -> {
                    try {
                        // receive downloads the HTML and, when it can, commits it to the saved
                        // location; the returned file goes straight to dispose because no dialog
                        // will show it.
                        OfflineHtmlLibrary.dispose(receive(session, attachment));
                    } catch (IOException | RuntimeException ignored) {
                    } finally {
                        // The slot is released whatever the download outcome.
                        WARMING.set(false);
                    }
                });
            } catch (RuntimeException ignored) {
                // A rejection by the full pool must also release the slot, or every later warm-up
                // would be skipped.
                WARMING.set(false);
            }
        };
        // Checks 480 ms after the card is on screen; a card not yet attached defers through a
        // one-shot listener that removes itself on the first attach.
        if (card.isAttachedToWindow()) card.postDelayed(warm, 480);
        else card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                view.postDelayed(warm, 480);
            }
            @Override public void onViewDetachedFromWindow(View view) {}
        });
    }

    /**
     * Click handler. It rechecks liveness, disables the button so a second tap cannot start a
     * parallel fetch, and labels it as opening when a saved copy exists or downloading otherwise.
     * It fetches on IO, then restores the button on the main thread before showing, disposing or
     * reporting a failure.
     */
    private static void open(Session session, Attachment attachment, Button button, String label) {
        if (!session.live()) {
            toast(session.activity, "请重新进入会话，再打开附件。");
            return;
        }
        button.setEnabled(false);
        button.setText(attachment.name + (OfflineHtmlLibrary.contains(
            session.saved(attachment), attachment.size) ? "\n正在打开…" : "\n正在下载…"));
        try {
            IO.execute(() -> {
                File file;
                try {
                    file = receive(session, attachment);
                } catch (IOException | RuntimeException error) {
                    // Every failure collapses to null and the generic network message, whatever
                    // the cause.
                    file = null;
                }
                File result = file;
                UI.post(() -> {
                    button.setEnabled(true);
                    button.setText(label);
                    // If the session died during the fetch, the file is passed to dispose instead
                    // of shown.
                    if (!session.live()) { OfflineHtmlLibrary.dispose(result); return; }
                    if (result == null) {
                        toast(session.activity, "附件下载失败，请检查网络后重试。");
                        return;
                    }
                    show(session, attachment, result, button);
                });
            });
        } catch (RuntimeException error) {
            button.setText(label);
            button.setEnabled(true);
            toast(session.activity, "附件下载繁忙，请稍后重试。");
        }
    }

    /** 已保存的 HTML 优先离线打开；其余内容先下载到临时文件再预览。 */
    private static File receive(Session session, Attachment attachment) throws IOException {
        File saved = session.saved(attachment);
        File cache = new File(session.activity.getCacheDir(), "ai-chat-files");
        if (saved == null) return download(session, attachment, cache);
        synchronized (OfflineHtmlLibrary.lock(saved)) {
            if (OfflineHtmlLibrary.contains(saved, attachment.size)) {
                saved.setLastModified(System.currentTimeMillis());
                return saved;
            }
            File temporary = download(session, attachment, cache);
            try {
                File parent = saved.getParentFile();
                // mkdirs returns false when another thread created the directory first; the second
                // isDirectory check treats that case as success.
                if (parent.isDirectory() || parent.mkdirs() || parent.isDirectory()) {
                    temporary = OfflineHtmlLibrary.commit(temporary, saved, attachment.size);
                }
            } catch (IOException ignored) {
                // 无法写入保存位置时退回临时文件预览。
            }
            // Returns commit's result when it succeeded, otherwise the temporary download, so the
            // preview still works.
            return temporary;
        }
    }

    /**
     * Streams the attachment into a fresh temporary file under the cache. The resolved URL must
     * stay on the https gateway captured by the session, and the cookie must still be current both
     * before and after the body. On any failure, the partial file is deleted and the error is
     * rethrown.
     */
    private static File download(Session session, Attachment attachment, File cache)
        throws IOException {
        if (!cache.isDirectory() && !cache.mkdirs() && !cache.isDirectory()) throw new IOException();
        // Removes preview files older than 24 hours (86,400,000 ms) before adding a new one; files
        // with other names are left alone.
        File[] stale = cache.listFiles();
        if (stale != null) {
            for (File file : stale) {
                if (file.getName().startsWith("preview-") &&
                    file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
            }
        }
        // createTempFile gives each download a unique name with the attachment's extension, so
        // concurrent downloads never share a file.
        File file = File.createTempFile("preview-", "." + attachment.ext, cache);
        HttpURLConnection connection = null;
        try {
            String cookie = session.currentCookie();
            // A null cookie means the login or the gateway changed after the card was built.
            if (cookie == null) throw new IOException("Closed attachment session");
            String absolute = session.api.absolute(attachment.path);
            Uri uri = Uri.parse(absolute);
            Uri base = Uri.parse(session.gateway);
            // The resolved URL must match the gateway's scheme, host and port and carry no user
            // info. getPort returns -1 when no port is written, so an explicit default port on
            // only one side fails the check.
            if (!"https".equalsIgnoreCase(base.getScheme()) || base.getHost() == null ||
                base.getEncodedUserInfo() != null || !base.getScheme().equalsIgnoreCase(
                uri.getScheme()) || !base.getHost().equalsIgnoreCase(uri.getHost()) ||
                base.getPort() != uri.getPort() || uri.getEncodedUserInfo() != null) {
                throw new IOException();
            }
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            connection = session.api.chatAudioOpen(absolute, cookie);
            connection.setInstanceFollowRedirects(false);
            // Requests unencoded bytes so the count that copy checks matches the declared size.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // HTML must arrive as application/octet-stream and other types as their own mime. Only
            // the part before any semicolon is compared, case-insensitively, so "audio/mpeg;
            // charset=x" is accepted for mp3.
            String expected = "html".equals(attachment.ext) ? "application/octet-stream" : attachment.mime;
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
                connection.getContentType() == null ||
                !expected.equalsIgnoreCase(connection.getContentType().split(";", 2)[0].trim())) {
                throw new IOException();
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(file)) {
                copy(input, output, attachment.size);
                // HTML files are synced to disk before returning, because they may be committed as
                // the saved copy.
                if (attachment.html()) output.getFD().sync();
            }
            // A second cookie check after the body keeps data fetched under a changed login from
            // being returned.
            if (session.currentCookie() == null) throw new IOException("Closed attachment session");
            return file;
        } catch (Throwable error) {
            file.delete();
            throw error;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Enforces an exact size. The running total is checked before each write, so a stream that is
     * too long fails without writing the excess. Example: expected 1000 and a first read of 1001
     * bytes throws with nothing written; 999 bytes followed by end of stream fails the final
     * check.
     */
    private static void copy(InputStream input, OutputStream output, long expected)
        throws IOException {
        byte[] buffer = new byte[32768];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            if (total > expected) throw new IOException();
            output.write(buffer, 0, read);
        }
        if (total != expected) throw new IOException();
    }

    /**
     * Builds the preview dialog. txt and html are read whole as UTF-8, which Attachment caps at
     * 512 KiB; html goes into the offline WebView, txt into selectable monospace text, mp4 into a
     * VideoView, and mp3 or wav into audioControls. If building the preview fails, the dialog
     * still opens with its buttons after a toast, so the file can be saved. cleanup holds the
     * teardown for the preview kind and runs on dismiss.
     */
    private static void show(
        Session session, Attachment attachment, File file, View anchor) {
        Context dialogContext = theme(session.activity);
        LinearLayout content = new LinearLayout(dialogContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(dialogContext, 16), dp(dialogContext, 8),
            dp(dialogContext, 16), 0);
        int surface = dialogSurface(dialogContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext)
            .setTitle(attachment.name)
            .setView(content)
            .setNegativeButton("关闭", null)
            .setPositiveButton("保存到…", null);
        if (attachment.html()) builder.setNeutralButton("分享", null);
        AlertDialog dialog = builder.create();
        Runnable cleanup = () -> {};
        try {
            // Height is half the room's height, capped at 580dp; a room not yet laid out reports
            // 0, so 280dp is used instead.
            int height = Math.min(dp(dialogContext, 580), session.room.getHeight() / 2);
            if (height <= 0) height = dp(dialogContext, 280);
            if (attachment.text()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (attachment.html()) {
                    TextView caption = new TextView(dialogContext);
                    // The caption tells a file served from the saved location apart from a
                    // temporary download.
                    caption.setText(file.equals(session.saved(attachment)) ?
                        "已保存在此设备 · 离线预览" : "离线预览 · 不加载外部资源");
                    caption.setPadding(0, 0, 0, dp(dialogContext, 8));
                    content.addView(caption);
                    FrameLayout clip = new FrameLayout(dialogContext);
                    clip.setBackground(rounded(dialogContext, surface, 16));
                    clip.setClipToOutline(true);
                    WebView web = offlineHtml(dialogContext, text, surface);
                    clip.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    content.addView(clip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    // Stops, detaches and destroys the WebView when the dialog is dismissed.
                    cleanup = () -> {
                        web.stopLoading();
                        clip.removeView(web);
                        web.destroy();
                    };
                } else {
                    ScrollView scroll = new ScrollView(dialogContext);
                    TextView textView = new TextView(dialogContext);
                    textView.setTypeface(Typeface.MONOSPACE);
                    textView.setTextIsSelectable(true);
                    textView.setText(text);
                    textView.setTextSize(15);
                    scroll.addView(textView);
                    content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                }
            } else if ("mp4".equals(attachment.ext)) {
                VideoView video = new VideoView(dialogContext);
                video.setContentDescription("附件视频");
                content.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.min(height, dp(dialogContext, 360))));
                MediaController controller = new MediaController(dialogContext);
                controller.setAnchorView(video);
                video.setMediaController(controller);
                video.setOnPreparedListener(player -> {
                    video.start();
                    controller.show(2_500);
                });
                video.setOnErrorListener((player, what, extra) -> {
                    toast(dialogContext, "此设备暂时无法播放该视频，可保存后打开。");
                    // Returning true marks the error as handled, so VideoView shows no built-in
                    // error dialog of its own.
                    return true;
                });
                video.setVideoPath(file.getAbsolutePath());
                cleanup = () -> {
                    controller.hide();
                    video.stopPlayback();
                };
            } else {
                cleanup = audioControls(content, file);
            }
        } catch (IOException | RuntimeException error) {
            toast(dialogContext, "附件无法预览，可以先保存文件。");
        }
        Runnable finalCleanup = cleanup;
        // Teardown runs first. The file is disposed unless a SaveDocument is still holding it for
        // a pending save; in that case finish in SaveDocument disposes it later. Focus then
        // returns to the card if it is still attached.
        dialog.setOnDismissListener(ignored -> {
            finalCleanup.run();
            android.app.Fragment saver = session.activity.getFragmentManager()
                .findFragmentByTag(SAVE_TAG);
            if (!(saver instanceof SaveDocument) || !((SaveDocument) saver).holds(file)) {
                OfflineHtmlLibrary.dispose(file);
            }
            if (anchor.isAttachedToWindow()) anchor.requestFocus();
        });
        // Buttons and window tweaks come after show() because AlertDialog creates its buttons
        // there; getButton returns null before that.
        dialog.show();
        if (attachment.html() && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new InsetDrawable(
                rounded(dialogContext, surface, 24), dp(dialogContext, 14)));
            // Below 600dp of width, the HTML dialog spans the full width (-1 is MATCH_PARENT) with
            // wrapped height (-2).
            if (dialogContext.getResources().getConfiguration().screenWidthDp < 600) {
                dialog.getWindow().setLayout(-1, -2);
            }
            Button share = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            share.setMinHeight(dp(dialogContext, 48));
            share.setMinWidth(dp(dialogContext, 48));
            // Assigning the listener after show() replaces AlertDialog's auto-dismiss, so the
            // dialog stays open while sharing.
            share.setOnClickListener(ignored -> share(session,
                attachment, file, share, dialog));
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setMinHeight(dp(dialogContext, 48));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setMinWidth(dp(dialogContext, 48));
        Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setMinHeight(dp(dialogContext, 48));
        saveButton.setMinWidth(dp(dialogContext, 48));
        // Likewise, the dialog stays open while the picker runs; if the session is no longer live,
        // the tap just closes it.
        saveButton.setOnClickListener(ignored -> {
            if (session.live()) SaveDocument.launch(session, attachment, file, dialog);
            else dialog.dismiss();
        });
    }

    /** 取预览主题的背景色；面板色与之亮度相近时改用面板色。 */
    private static int dialogSurface(Context context) {
        TypedValue value = new TypedValue();
        int fallback = Color.DKGRAY;
        if (context.getTheme().resolveAttribute(
            android.R.attr.colorBackground, value, true) &&
            value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
            value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            fallback = value.data;
        }
        int panel = 0xFF000000 | NativeAudioTheme.color("panel", fallback);
        return Math.abs(Color.luminance(panel) -
            Color.luminance(fallback)) < 0.075f ? panel : fallback;
    }

    private static GradientDrawable rounded(Context context, int color, int dp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(context, dp));
        return background;
    }

    /**
     * Copies the file to cache/webupload/ai-html-shares/<preview file name>/<attachment name>,
     * exposes it through the package's ".webfiles" FileProvider authority, and opens a chooser.
     * Naming the directory after the source file keeps different previews from overwriting each
     * other. The share button stays disabled until the result is posted back.
     */
    private static void share(Session session, Attachment attachment, File file,
        Button button, AlertDialog dialog) {
        if (!session.live()) return;
        button.setEnabled(false);
        try {
            IO.execute(() -> {
                File shared = null;
                Uri uri = null;
                try {
                    File sharedRoot = new File(session.activity.getCacheDir(),
                        "webupload/ai-html-shares");
                    if (!sharedRoot.isDirectory() && !sharedRoot.mkdirs() &&
                        !sharedRoot.isDirectory()) throw new IOException();
                    // Share directories untouched for 24 hours are emptied and removed first; they
                    // hold only files, so a one-level delete suffices.
                    File[] old = sharedRoot.listFiles();
                    if (old != null) {
                        for (File directory : old) {
                            if (directory.lastModified() < System.currentTimeMillis() -
                                86_400_000L) {
                                File[] children = directory.listFiles();
                                if (children != null) for (File child : children) child.delete();
                                directory.delete();
                            }
                        }
                    }
                    File directory = new File(sharedRoot, file.getName());
                    if (!directory.isDirectory() && !directory.mkdir() &&
                        !directory.isDirectory()) throw new IOException();
                    shared = new File(directory, attachment.name);
                    // A copy already present at the expected length is reused instead of copied
                    // again.
                    if (shared.length() != attachment.size) {
                        try (InputStream input = new FileInputStream(file);
                             OutputStream output = new FileOutputStream(shared)) {
                            copy(input, output, attachment.size);
                        }
                    }
                    // Touching the directory keeps it out of the next 24-hour sweep.
                    directory.setLastModified(System.currentTimeMillis());
                    uri = FileProvider.getUriForFile(session.activity,
                        session.activity.getPackageName() + ".webfiles", shared);
                } catch (IOException | RuntimeException error) {
                    // A partial or failed copy is deleted so a wrong length is never reused later.
                    if (shared != null) shared.delete();
                    uri = null;
                }
                Uri ready = uri;
                UI.post(() -> {
                    button.setEnabled(true);
                    // The result is dropped if the session died or the dialog closed while
                    // copying.
                    if (!session.live() || !dialog.isShowing()) return;
                    if (ready == null) {
                        toast(session.activity, "无法分享文件，请重试。");
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType(attachment.mime)
                        .putExtra(Intent.EXTRA_STREAM, ready)
                        .putExtra(Intent.EXTRA_TITLE, attachment.name)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // ClipData carries the same URI so the read grant from
                    // FLAG_GRANT_READ_URI_PERMISSION reaches the receiving app.
                    intent.setClipData(ClipData.newRawUri(attachment.name, ready));
                    try {
                        session.activity.startActivity(Intent.createChooser(
                            intent, "分享 " + attachment.name));
                    } catch (RuntimeException error) {
                        toast(session.activity, "无法打开系统分享。");
                    }
                });
            });
        } catch (RuntimeException error) {
            button.setEnabled(true);
            toast(session.activity, "附件正在处理，请稍后再试。");
        }
    }

    /** 使用独立 srcdoc origin、阻断网络和导航，只允许模型生成的内联脚本在隔离 iframe 中执行。 */
    private static WebView offlineHtml(Context context, String html, int color) {
        WebView web = new WebView(context);
        web.setBackgroundColor(color);
        web.setContentDescription("HTML 离线预览");
        WebSettings settings = web.getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setDomStorageEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !"about:srcdoc".equals(request.getUrl().toString());
            }

            @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                return "about".equals(scheme) || "data".equals(scheme) || "blob".equals(scheme) ? null :
                    new WebResourceResponse("text/plain", "UTF-8", 403, "Offline",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        });
        // Formats the RGB part as lowercase hex, so 0xFF202124 becomes "#202124"; the 0.18
        // luminance threshold matches the one in theme().
        String htmlColor = String.format(Locale.ROOT, "#%06x", color & 0xFFFFFF);
        String scheme = Color.luminance(color) < 0.18f ? "dark" : "light";
        web.loadDataWithBaseURL(null, "<!doctype html><html><meta name=viewport content=" +
            "'width=device-width,initial-scale=1'><meta http-equiv='Content-Security-Policy' content=" +
            "\"default-src 'none'; frame-src 'self' about:; script-src 'unsafe-inline'; " +
            "style-src 'unsafe-inline'; img-src data: blob:; media-src data: blob:; " +
            "connect-src 'none'; form-action 'none'; base-uri 'none'\"><style>html,body," +
            "iframe{width:100%;height:100%;display:block;border:0;margin:0}html{color-scheme:" +
            scheme + "}body{background:" + htmlColor + "}</style><iframe title='生成的网页' " +
            "sandbox='allow-scripts' srcdoc=\"" + TextUtils.htmlEncode(html) + "\"></iframe></html>",
            "text/html", "UTF-8", null);
        return web;
    }

    /**
     * Adds a play button and a seek bar that stay disabled until the MediaPlayer finishes
     * asynchronous preparation from the file descriptor. It returns a cleanup that stops the ticks
     * and releases the player. On setup failure, the player is released and the error is rethrown
     * so show can toast.
     */
    private static Runnable audioControls(LinearLayout holder, File file) throws IOException {
        Context context = holder.getContext();
        Button play = new Button(context);
        play.setMinHeight(dp(context, 48));
        play.setText("加载音频…");
        play.setEnabled(false);
        SeekBar seek = new SeekBar(context);
        seek.setMinimumHeight(dp(context, 48));
        seek.setContentDescription("播放进度");
        seek.setEnabled(false);
        holder.addView(play);
        holder.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        MediaPlayer player = new MediaPlayer();
        // Ticks every 250 ms while playing; the chain ends when playback pauses or completes, or
        // when an error has disabled the button.
        Runnable progress = new Runnable() {
            @Override public void run() {
                if (!play.isEnabled()) return;
                seek.setProgress(player.getCurrentPosition());
                if (player.isPlaying()) UI.postDelayed(this, 250);
            }
        };
        // Closing the stream after setDataSource(FileDescriptor) is allowed; MediaPlayer leaves
        // closing the descriptor to the caller.
        try (FileInputStream input = new FileInputStream(file)) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setDataSource(input.getFD());
            player.setOnPreparedListener(ready -> {
                seek.setMax(ready.getDuration());
                seek.setEnabled(true);
                play.setText("播放");
                play.setEnabled(true);
            });
            player.setOnCompletionListener(done -> {
                play.setText("重播");
                seek.setProgress(0);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                play.setText("无法播放，可保存文件");
                play.setEnabled(false);
                seek.setEnabled(false);
                return true;
            });
            play.setOnClickListener(ignored -> {
                // Any pending tick is removed before toggling, so only one tick chain exists at a
                // time.
                UI.removeCallbacks(progress);
                if (player.isPlaying()) {
                    player.pause();
                    play.setText("继续播放");
                } else {
                    player.start();
                    play.setText("暂停");
                    progress.run();
                }
            });
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                    // Only user drags seek; the ticks' own setProgress calls arrive with user
                    // false and are ignored.
                    if (user && play.isEnabled()) player.seekTo(value);
                }
                @Override public void onStartTrackingTouch(SeekBar bar) {
                    UI.removeCallbacks(progress);
                }
                // Restarts ticking after a drag; the tick reposts itself only while playing.
                @Override public void onStopTrackingTouch(SeekBar bar) { progress.run(); }
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            player.release();
            throw error;
        }
        return () -> {
            UI.removeCallbacks(progress);
            player.release();
        };
    }

    /**
     * Validates one content item and derives everything later code trusts. The path is rebuilt
     * from the persona and the stored name and must equal download_url exactly. Size must be
     * positive and at most 30 MiB for mp4, 512 KiB for txt or html, and 8 MiB for audio. Any
     * violation throws IllegalArgumentException.
     */
    private static final class Attachment {
        final String name;
        final String ext;
        final String mime;
        final String path;
        final long size;

        Attachment(JSONObject value, String personaId) {
            if (value == null || !"file".equals(value.optString("type")) ||
                !PERSONA.matcher(personaId).matches()) {
                throw new IllegalArgumentException();
            }
            String stored = value.optString("path");
            // Rejects long values before matching; a valid stored name is at most 43 characters.
            if (stored.length() > 48) throw new IllegalArgumentException();
            Matcher match = FILE.matcher(stored);
            if (!match.matches()) throw new IllegalArgumentException();
            ext = match.group(1);
            path = "/api/files/" + personaId + "/" + stored;
            if (!path.equals(value.optString("download_url"))) throw new IllegalArgumentException();
            // A missing size becomes -1 and fails the positive check below.
            size = value.optLong("size", -1);
            long max = "mp4".equals(ext) ? 30L * 1024 * 1024 :
                text() ? 512L * 1024 : 8L * 1024 * 1024;
            if (size <= 0 || size > max) throw new IllegalArgumentException();
            mime = "html".equals(ext) ? "text/html" : "txt".equals(ext) ? "text/plain" :
                "mp4".equals(ext) ? "video/mp4" : "mp3".equals(ext) ? "audio/mpeg" : "audio/wav";
            String label = value.optString("name");
            // The display name falls back to a generic name plus the extension when it exceeds 96
            // characters, contains anything other than letters, marks, digits, underscore, space,
            // dot, parentheses or hyphen, or does not end in the real extension.
            name = label.length() > 96 || !label.matches("[\\p{L}\\p{M}\\p{N}_ .()\\-]+") ||
                !label.toLowerCase(Locale.ROOT).endsWith("." + ext) ? "附件." + ext : label;
        }

        boolean text() { return "txt".equals(ext) || html(); }
        boolean html() { return "html".equals(ext); }
    }

    /**
     * Draws a stroked page outline with a folded corner and two text lines on a 24-unit grid,
     * scaled to its bounds.
     */
    private static final class FileGlyph extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        FileGlyph(int color, int size) {
            this.size = size;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(1.6f);
        }

        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Example: 66-pixel bounds scale by 2.75, and the 1.6-unit stroke is scaled with the
            // path.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            Path path = new Path();
            path.moveTo(6, 3);
            path.lineTo(14, 3);
            path.lineTo(19, 8);
            path.lineTo(19, 21);
            path.lineTo(6, 21);
            path.close();
            path.moveTo(14, 3);
            path.lineTo(14, 8);
            path.lineTo(19, 8);
            path.moveTo(9, 13);
            path.lineTo(16, 13);
            path.moveTo(9, 17);
            path.lineTo(16, 17);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override @SuppressWarnings("deprecation")
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Per-card snapshot of the activity, the room view, the API client and the login state at the
     * time the card was built.
     */
    private static final class Session {
        final Activity activity;
        final View room;
        final NativeApiClient api;
        final String cookie;
        final String account;
        final String gateway;

        Session(Activity activity, View room, NativeApiClient api) {
            this.activity = activity;
            this.room = room;
            this.api = api;
            cookie = api.chatAudioCookie();
            account = OfflineHtmlLibrary.principal(cookie);
            gateway = api.absolute("/");
        }

        /**
         * Returns the live chat-audio cookie only when it is non-empty, the gateway is unchanged,
         * and it maps to the same principal as the snapshot, or, when the snapshot had no
         * principal, equals the original cookie exactly; otherwise it returns null.
         */
        String currentCookie() {
            String current = api.chatAudioCookie();
            return current == null || current.isEmpty() || !gateway.equals(api.absolute("/")) ||
                (account != null ? !account.equals(OfflineHtmlLibrary.principal(current)) :
                !current.equals(cookie)) ? null : current;
        }

        /**
         * Combines room visibility, the activity's state and cookie validity; async callbacks
         * check it before touching UI or files.
         */
        boolean live() {
            return room.isAttachedToWindow() && room.isShown() && !activity.isFinishing() &&
                !activity.isDestroyed() && currentCookie() != null;
        }

        /**
         * Only HTML has a saved location, derived from the no-backup directory, gateway, account,
         * path and size; null makes receive always download to a temporary file.
         */
        File saved(Attachment attachment) {
            return attachment.html() ? OfflineHtmlLibrary.destination(activity.getNoBackupFilesDir(),
                gateway, account, attachment.path, attachment.size) : null;
        }
    }

    /**
     * Headless fragment that carries a document-picker result back to a save. It keeps the session
     * and file in fields and clears them in finish. A fragment recreated by the framework has null
     * fields, so its result just ends in finish.
     */
    public static final class SaveDocument extends android.app.Fragment {
        private Session session;
        private Attachment attachment;
        private File local;
        private AlertDialog dialog;

        static void launch(Session session, Attachment attachment,
             File local, AlertDialog dialog) {
            FragmentManager manager = session.activity.getFragmentManager();
            // Does nothing after state is saved, since commitNow would throw then, or while
            // another save is pending under the same tag.
            if (manager.isStateSaved() || manager.findFragmentByTag(SAVE_TAG) != null) return;
            SaveDocument task = new SaveDocument();
            task.session = session;
            task.attachment = attachment;
            task.local = local;
            task.dialog = dialog;
            try {
                manager.beginTransaction().add(task, SAVE_TAG).commitNow();
                // Prefers the platform's mime mapping for the extension and falls back to the
                // attachment's own mime.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachment.ext);
                task.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType(mime == null ? attachment.mime : mime)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_TITLE, attachment.name), 1);
            } catch (RuntimeException error) {
                // finish also removes the fragment that commitNow already added.
                task.finish();
                toast(session.activity, "无法打开系统文件选择器。");
            }
        }

        boolean holds(File file) { return file.equals(local); }

        /**
         * Request code 1 is the only one started. Cancellation, a missing or non-content target,
         * fields lost to recreation, and a dead session all end in finish.
         */
        @Override public void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            if (request != 1) return;
            Session current = session;
            File source = local;
            Uri target = data == null ? null : data.getData();
            if (result != Activity.RESULT_OK || target == null ||
                !ContentResolver.SCHEME_CONTENT.equals(target.getScheme()) ||
                current == null || !current.live() || source == null) {
                finish();
                return;
            }
            // The size is captured on the main thread; like source and current, it is held in
            // locals so the IO task never reads fields that finish clears.
            long expected = attachment.size;
            try {
                IO.execute(() -> {
                    boolean saved = false;
                    try (InputStream input = new FileInputStream(source);
                         OutputStream output = current.activity.getContentResolver()
                             .openOutputStream(target, "w")) {
                        if (output == null) throw new IOException();
                        copy(input, output, expected);
                        saved = true;
                    } catch (IOException | RuntimeException error) {
                    }
                    boolean ready = saved;
                    UI.post(() -> {
                        // finish runs before the toast, so the file may already be disposed if the
                        // dialog has closed.
                        finish();
                        if (!current.activity.isDestroyed()) {
                            toast(current.activity, ready ? "附件已保存。" : "保存失败，请重试。");
                        }
                    });
                });
            } catch (RuntimeException error) {
                finish();
                toast(current.activity, "保存繁忙，请稍后重试。");
            }
        }

        /**
         * Disposes the file only if the dialog is gone. When the dialog is still open, clearing
         * local makes holds() return false, so the dismiss handler disposes the file instead.
         */
        private void finish() {
            if (local != null && (dialog == null || !dialog.isShowing())) {
                OfflineHtmlLibrary.dispose(local);
            }
            session = null;
            attachment = null;
            local = null;
            dialog = null;
            // Removal may happen after state has been saved, hence commitAllowingStateLoss;
            // isAdded guards against a second finish.
            if (isAdded()) getFragmentManager().beginTransaction()
                .remove(this).commitAllowingStateLoss();
        }
    }
}
