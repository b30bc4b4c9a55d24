/*
 * Collects images picked for a chat screen into a draft strip of thumbnails above the message
 * input, then sends them with the typed text as one multipart request. Screens are reached only by
 * reflection, through fields such as context, input, destroyed and outgoingMessages and methods
 * such as appendBubble and processNextMessage. openGallery leads to pick, whose Picker result goes
 * to stageAll; that copies each content Uri to a cache file on the IO thread and then updates the
 * draft on the main thread through render. send moves the draft into QUEUED under a new pending
 * message, upload later streams those files, and detach deletes a closed screen's draft files.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 9-thumbnail image drafting and ordered image+text delivery. */
public final class NativeChatAttachments {
    /**
     * Background work posts its results here, because the draft state and the views built by
     * render are changed only from the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so the stageAll batches and the full-size preview decodes run one at
     * a time, in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Keyed weakly by screen object, so a draft's entry disappears once its screen is unreachable;
     * entries are created lazily by draft().
     */
    private static final Map<Object, Draft> DRAFTS = new WeakHashMap<>();
    /**
     * Maps a pending message object to a copy of its photos, from send until a successful upload
     * removes the entry and deletes the files.
     */
    private static final Map<Object, List<Photo>> QUEUED = new WeakHashMap<>();

    /**
     * Headless fragment that receives the picker result. It is retained across activity
     * recreation, so screen and pending survive a rotation while the system picker is open, and
     * pending stops a second picker from being launched meanwhile.
     */
    public static final class Picker extends Fragment {
        WeakReference<Object> screen; boolean pending;
        @Override public void onCreate(Bundle state) { super.onCreate(state); setRetainInstance(true); }
        @Override public void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            // Only the request code used in pick is handled; any other result is left alone.
            if (request != 8341) return;
            // pending and screen are cleared before the result is checked, so a cancelled pick
            // also frees the picker for the next attempt.
            pending = false; Object target = screen == null ? null : screen.get(); screen = null;
            if (result != Activity.RESULT_OK || data == null) return;
            if (!live(target)) { if (getActivity() != null) toast(getActivity(), "原聊天页已关闭，请重新选择图片"); return; }
            List<Uri> uris = selected(data);
            // A single video is passed to the screen's own onImagePicked handler. If looking up
            // its type throws, control falls through to stageAll, where a file that is not a
            // readable image fails the bounds decode.
            if (uris.size() == 1) try {
                String mime = context(target).getContentResolver().getType(uris.get(0));
                if (mime != null && mime.startsWith("video/")) {
                    Draft d = DRAFTS.get(target);
                    // Videos are not mixed with images: a draft that is loading or already holds
                    // photos blocks the video.
                    if (d != null && (d.loading || !d.photos.isEmpty())) {
                        toast(context(target), "请先发送或移除待发图片，再选择视频"); return;
                    }
                    call(target, "onImagePicked", new Class[] { Uri.class }, uris.get(0));
                    return;
                }
            } catch (Exception ignored) {}
            stageAll(target, uris);
        }
    }

    private NativeChatAttachments() {}

    /**
     * Searches the runtime class and then each superclass, so private fields inherited from a
     * parent are found; throws NoSuchFieldException when no class declares the name.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> cursor = owner.getClass(); cursor != null; cursor = cursor.getSuperclass())
            try { Field value = cursor.getDeclaredField(name); value.setAccessible(true); return value.get(owner); }
            catch (NoSuchFieldException ignored) {}
        throw new NoSuchFieldException(name);
    }

    /**
     * Unlike field, only the exact runtime class is searched, with exact parameter types, so a
     * method declared in a superclass raises NoSuchMethodException.
     */
    private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, types); method.setAccessible(true);
        return method.invoke(owner, args);
    }

    private static Context context(Object screen) throws Exception {
        return (Context) field(screen, "context");
    }

    /**
     * Counts as dead when the screen is null, its destroyed flag is TRUE, or the field cannot be
     * read at all.
     */
    private static boolean live(Object screen) {
        try { return screen != null && !Boolean.TRUE.equals(field(screen, "destroyed")); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Converts dp to pixels with rounding, e.g. 82 dp at density 2.75 is 225.5, which rounds to
     * 226 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    private static int color(String key, int fallback) {
        return NativeAudioTheme.color(key, fallback);
    }

    /**
     * Picks the light system theme when the theme's text colour is dark (luminance below 0.5); the
     * default 0xffeeeeee is bright, so it yields the dark theme.
     */
    private static Context themed(Context context) {
        int style = Color.luminance(color("text", 0xffeeeeee)) < 0.5f ? android.R.style.Theme_DeviceDefault_Light_NoActionBar : android.R.style.Theme_DeviceDefault_NoActionBar;
        return new ContextThemeWrapper(context, style);
    }

    private static Draft draft(Object screen) {
        Draft value = DRAFTS.get(screen);
        if (value == null) { value = new Draft(); DRAFTS.put(screen, value); }
        return value;
    }

    /**
     * The argument is an inner object whose this$0 field holds the enclosing activity; drafts and
     * picks are then keyed by that activity's nativeChatScreen, not by the argument itself.
     */
    public static void openGallery(Object screen) {
        try {
            final Activity activity = (Activity) field(screen, "this$0");
            final Object native_ = field(activity, "nativeChatScreen"); if (!live(native_)) return;
            AlertDialog dialog = new AlertDialog.Builder(themed(activity)).setTitle("添加到当前消息")
                .setItems(new String[]{"选择照片（最多9张）", "浏览相册 / 文件（可多选）", "选择视频"}, (ignored, which) -> pick(activity, native_, which))
                .setNegativeButton("取消", null).create();
            dialog.show();
            // getButton returns the dialog's buttons only once it has been shown, so styling has
            // to follow show().
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color("panel", 0xff202a36)));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color("accent", 0xff07c160));
        } catch (Exception ignored) { Log.w("XinglingAttachments", "Cannot open picker"); }
    }

    /**
     * Maps the dialog item: 0 asks for any images via GET_CONTENT, 1 opens documents with a
     * persistable read grant, 2 asks for one video; only 2 disables multiple selection.
     */
    static Intent pickerIntent(int which) {
        Intent intent = new Intent(which == 1 ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(which == 2 ? "video/*" : "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, which != 2); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (which == 1) intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }

    /**
     * Reuses the tagged Picker if one is already attached. executePendingTransactions attaches a
     * new one at once, because startActivityForResult needs a fragment that is already attached.
     */
    private static void pick(Activity activity, Object screen, int which) {
        Picker fragment = null;
        try {
            fragment = (Picker) activity.getFragmentManager().findFragmentByTag("xingling-chat-attachments");
            if (fragment == null) { fragment = new Picker(); activity.getFragmentManager().beginTransaction().add(fragment, "xingling-chat-attachments").commit(); activity.getFragmentManager().executePendingTransactions(); }
            if (fragment.pending) { toast(activity, "请先完成当前图片选择"); return; }
            final Picker result = fragment;
            result.screen = new WeakReference<>(screen); result.pending = true;
            // When no app handles the GET_CONTENT request, the same intent is retried as
            // OPEN_DOCUMENT with a persistable grant.
            try { result.startActivityForResult(pickerIntent(which), 8341); }
            catch (ActivityNotFoundException ignored) { result.startActivityForResult(pickerIntent(which).setAction(Intent.ACTION_OPEN_DOCUMENT).addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 8341); }
        } catch (Exception ignored) {
            // Resets the fragment so a failed launch does not leave it marked pending and block
            // every later pick.
            if (fragment != null) { fragment.pending = false; fragment.screen = null; }
            toast(activity, "无法打开系统相册，请从“浏览相册 / 文件”重试");
        }
    }

    /**
     * Keeps the first occurrence of each Uri in selection order, looks at no more than 100 clip
     * items, and adds the single data Uri, which is dropped if the clip already held it. Null data
     * gives an empty list.
     */
    static List<Uri> selected(Intent data) {
        LinkedHashSet<Uri> values = new LinkedHashSet<>(); if (data == null) return new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) for (int index = 0; index < Math.min(clip.getItemCount(), 100); index++) {
            Uri value = clip.getItemAt(index).getUri(); if (value != null) values.add(value);
        }
        if (data.getData() != null) values.add(data.getData());
        return new ArrayList<>(values);
    }

    /**
     * Returns false only for a video, leaving it to the caller; true means the Uri was consumed,
     * which includes a null Uri, a dead screen and any failure.
     */
    public static boolean stage(Object screen, Uri uri) {
        if (uri == null || !live(screen)) return true;
        try {
            String mime = context(screen).getContentResolver().getType(uri);
            if (mime != null && mime.startsWith("video/")) return false;
            stageAll(screen, Collections.singletonList(uri));
        } catch (Exception ignored) {} return true;
    }

    /**
     * Refuses while a batch is loading. Uris already drafted or repeated in sources are skipped by
     * their string form, and the whole request fails if the total would pass nine, e.g. 7 drafted
     * plus 3 new distinct images is 10 and nothing is added.
     */
    static void stageAll(Object screen, List<Uri> sources) {
        if (!live(screen) || sources == null || sources.isEmpty()) return;
        try {
            Context app = context(screen).getApplicationContext(); Draft state = draft(screen); if (state.loading) {
                toast(app, "图片正在读取，请稍候"); return;
            }
            Set<String> existing = new HashSet<>(); long queuedBytes = 0;
            for (Photo item : state.photos) { existing.add(item.key); queuedBytes += item.file.length(); }
            List<Uri> accepted = new ArrayList<>(); Set<String> accepts = new HashSet<>(existing);
            for (Uri uri : sources) if (accepts.add(uri.toString())) accepted.add(uri);
            if (state.photos.size() + accepted.size() > 9) {
                toast(app, "每条消息最多9张图片，请减少所选图片"); return;
            }
            // Setting loading before render makes the strip show its loading caption and blocks a
            // second batch or a send until the worker finishes.
            if (accepted.isEmpty()) return; state.loading = true; render(screen, state);
            // The worker holds the screen only weakly and works from snapshots of the drafted byte
            // total and photo count, which the policy checks build on.
            final WeakReference<Object> owner = new WeakReference<>(screen); final long startBytes = queuedBytes; final int already = state.photos.size();
            IO.execute(() -> {
                List<Photo> loaded = new ArrayList<>(); long bytes = startBytes; String warning = null;
                try {
                    for (Uri uri : accepted) {
                        // The batch is all-or-nothing: the first failing Uri aborts it, the files
                        // already copied are deleted and nothing is added.
                        if (!"content".equals(uri.getScheme())) throw new IOException("请选择系统相册或文件中的图片");
                        File file = File.createTempFile("chat-draft-", ".img", app.getCacheDir());
                        Bitmap thumb = null;
                        try {
                            try (InputStream in = app.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                                if (in == null) throw new IOException("无法读取图片，请重新选择");
                                byte[] buffer = new byte[64 * 1024]; long copied = 0; int read;
                                while ((read = in.read(buffer)) != -1) { copied += read;
                                    // The policy is checked on every chunk with the count before
                                    // this image, the bytes already accepted and the bytes copied
                                    // so far, so an oversized stream stops early.
                                    if (!NativeAttachmentPolicy.canAdd(already + loaded.size(), bytes, copied)) throw new IOException("单张图片最多10MB，每条消息合计最多30MB");
                                    out.write(buffer, 0, read);
                                }
                                // Checked again after the stream ends, which also covers a source
                                // that gave no bytes and so never entered the loop.
                                if (!NativeAttachmentPolicy.canAdd(already + loaded.size(), bytes, copied)) throw new IOException("图片为空或超过大小限制");
                            }
                            // A bounds-only decode reads the header, giving the size and the
                            // format the decoder detected from the content, not from the Uri.
                            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getPath(), bounds);
                            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("所选文件不是可读取的图片");
                            String mime = bounds.outMimeType; if (!NativeAttachmentPolicy.safeMime(mime)) throw new IOException("此格式暂不支持，请转换为JPG或PNG");
                            BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = 1;
                            // Doubles the sample size until the long side fits 240 px, e.g. 4000
                            // px goes through 2, 4, 8 and 16 (250 px) to 32, giving 125 px.
                            int long_ = Math.max(bounds.outWidth, bounds.outHeight); while (long_ / decode.inSampleSize > 240) decode.inSampleSize *= 2;
                            thumb = BitmapFactory.decodeFile(file.getPath(), decode); if (thumb == null) throw new IOException("无法预览图片，请重新选择");
                            loaded.add(new Photo(uri.toString(), mime, file, thumb)); bytes += file.length();
                        } catch (Exception failure) {
                            // Removes this image's own file and thumbnail, then rethrows so the
                            // outer handler discards the rest of the batch.
                            file.delete(); if (thumb != null) thumb.recycle(); throw failure;
                        }
                    }
                } catch (IOException failure) { warning = failure.getMessage(); cleanup(loaded); loaded.clear(); }
                catch (Exception ignored) { warning = "图片读取失败，请重新选择"; cleanup(loaded); loaded.clear(); }
                final String finalWarning = warning;
                // loading is always cleared first; if detach closed the draft or the screen died
                // meanwhile, the batch's files are deleted instead of added.
                MAIN.post(() -> {
                    Object current = owner.get(); state.loading = false;
                    if (state.closed || !live(current)) { cleanup(loaded); return; }
                    state.photos.addAll(loaded); render(current, state);
                    if (finalWarning != null) toast(app, finalWarning);
                });
            });
        } catch (Exception ignored) {
            // Setup failures before the worker starts also clear loading, so the draft is not left
            // locked.
            try { Draft state = DRAFTS.get(screen); if (state != null) state.loading = false; toast(context(screen), "暂时无法读取图片，请重试"); } catch (Exception ignoredToo) {}
        }
    }

    /**
     * Builds the strip once per draft, then rebuilds every thumbnail on each call; it first
     * reports the loading flag and photos to NativeDiyChatStyle.attachmentChanged.
     */
    private static void render(Object screen, Draft state) {
        try {
            EditText input = (EditText) field(screen, "input");
            NativeDiyChatStyle.attachmentChanged(input, state.loading, state.photos);
            Context context = input.getContext();
            if (state.strip == null) {
                // Insert the strip above the composer, inside the nearest vertical LinearLayout ancestor.
                View composer = input; ViewGroup parent = (ViewGroup) input.getParent();
                // Climbs until the parent is a vertical LinearLayout; composer ends as that
                // layout's child holding the input, and the strip takes its index so it sits just
                // above it.
                while (parent != null && !(parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.VERTICAL)) {
                    composer = parent; parent = (ViewGroup) parent.getParent();
                }
                if (parent == null) throw new IllegalStateException("Composer parent missing");
                state.strip = new HorizontalScrollView(context); state.strip.setTag(Integer.valueOf(R.id.messageImageStrip)); state.strip.setHorizontalScrollBarEnabled(false);
                state.row = new LinearLayout(context); state.row.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
                state.row.setGravity(Gravity.CENTER_VERTICAL); state.strip.addView(state.row);
                parent.addView(state.strip, parent.indexOfChild(composer), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The strip is hidden only when nothing is drafted and nothing is loading.
            state.row.removeAllViews(); state.strip.setVisibility(state.photos.isEmpty() && !state.loading ? View.GONE : View.VISIBLE);
            List<Photo> rendered = new ArrayList<>(state.photos);
            for (Photo item : rendered) {
                FrameLayout wrap = new FrameLayout(context); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 82), dp(context, 82)); params.rightMargin = dp(context, 8); state.row.addView(wrap, params);
                ImageView thumb = new ImageView(context); thumb.setImageBitmap(item.thumb); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP); thumb.setContentDescription("待发送图片，点击预览"); wrap.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); thumb.setOnClickListener(ignored -> preview(context, item));
                TextView delete = new TextView(context); delete.setText("×"); delete.setTextSize(23); delete.setGravity(Gravity.CENTER); delete.setTextColor(color("text", 0xffeeeeee)); GradientDrawable del = new GradientDrawable(); del.setColor(color("panel", 0xff333333)); del.setCornerRadius(dp(context, 18)); delete.setBackground(del); delete.setContentDescription("移除此图片"); wrap.addView(delete, new FrameLayout.LayoutParams(dp(context, 36), dp(context, 36), Gravity.RIGHT | Gravity.TOP));
                // Removal is refused while a batch loads; otherwise it drops the photo, deletes
                // its cache file and redraws the row.
                delete.setOnClickListener(ignored -> { if (state.loading) { toast(context, "图片正在读取，请稍候"); return; } state.photos.remove(item); cleanup(Collections.singletonList(item)); render(screen, state); });
            }
            TextView caption = new TextView(context); caption.setText(state.loading ? "正在读取图片…" : "已选 " + state.photos.size() + " / 9 张\n输入文字后一起发送"); caption.setTextSize(12); caption.setTextColor(color("muted", 0xffaaaaaa)); state.row.addView(caption);
        } catch (Exception cause) { throw new IllegalStateException("Cannot create image draft row", cause); }
    }

    /**
     * Shows the thumbnail at once, then decodes a larger copy on IO with the long side cut by
     * powers of two to at most 1600 px, e.g. 4000 px gives a sample size of 4 (1000 px). The image
     * is swapped only if the dialog is still showing and decoding succeeded.
     */
    private static void preview(Context context, Photo item) {
        Context themed = themed(context); Dialog dialog = new Dialog(themed); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView image = new ImageView(themed); image.setBackgroundColor(color("panel", 0xff202a36)); image.setContentDescription("图片预览，点击关闭"); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImageBitmap(item.thumb);
        dialog.setContentView(image); image.setOnClickListener(ignored -> dialog.dismiss()); dialog.show(); if (dialog.getWindow() != null) { dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color("panel", 0xff202a36))); dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); }
        IO.execute(() -> { BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(item.file.getPath(), bounds); int long_ = Math.max(bounds.outWidth, bounds.outHeight); bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1; while (long_ / bounds.inSampleSize > 1600) bounds.inSampleSize *= 2; Bitmap full = BitmapFactory.decodeFile(item.file.getPath(), bounds); MAIN.post(() -> { if (dialog.isShowing() && full != null) image.setImageBitmap(full); }); });
    }

    /**
     * Each content part is wrapped as a one-part message so every part yields its own first image.
     * Duplicate URLs are drawn once, and when no part produced an image the whole message is
     * tried.
     */
    public static void appendHistoryImages(Object screen, String sender, JSONObject message, String content) {
        try {
            Class<?> messageUtils = Class.forName("cn.ka587.xingling.NativeMessageUtils");
            Method imageUri = messageUtils.getDeclaredMethod("firstImageUrl", JSONObject.class, String.class);
            Method fallbackUri = messageUtils.getDeclaredMethod("firstImageFallbackUrl", JSONObject.class, String.class);
            imageUri.setAccessible(true); fallbackUri.setAccessible(true);
            Set<String> renderedImages = new LinkedHashSet<>();
            JSONArray parts = message.optJSONArray("content");
            if (parts != null) for (int index = 0; index < parts.length(); index++) {
                JSONObject part = parts.optJSONObject(index); if (part == null) continue;
                appendHistoryImage(screen, sender, message, content, new JSONObject().put("content", new JSONArray().put(part)), imageUri, fallbackUri, renderedImages);
            }
            // Fall back to the whole message when no single part produced an image.
            if (renderedImages.isEmpty()) appendHistoryImage(screen, sender, message, content, message, imageUri, fallbackUri, renderedImages);
        } catch (Exception cause) {
            Log.w("XinglingAttachments", "Cannot render image history", cause);
        }
    }

    /**
     * Skips null, empty and already drawn URLs, then appends the image with its fallback URL and
     * binds the full message to that new row.
     */
    private static void appendHistoryImage(Object screen, String sender, JSONObject message, String content, JSONObject part, Method imageUri, Method fallbackUri, Set<String> renderedImages) throws Exception {
        String uri = (String) imageUri.invoke(null, part, content);
        if (uri == null || uri.isEmpty() || !renderedImages.add(uri)) return;
        call(screen, "appendImage", new Class[] { String.class, String.class, String.class }, sender, uri, (String) fallbackUri.invoke(null, part, content));
        call(screen, "bindLastMessage", new Class[] { JSONObject.class }, message);
    }

    /**
     * Returns false only when there is no draft or it is empty and idle, so the caller sends plain
     * text. Every other case returns true, even when only a toast was shown.
     */
    @SuppressWarnings("unchecked")
    public static boolean send(Object screen) {
        Draft state = DRAFTS.get(screen); if (state == null || (!state.loading && state.photos.isEmpty())) return false; if (!live(screen)) return true;
        try {
            Context context = context(screen); if (state.loading) { toast(context, "图片正在读取，请稍候再发送"); return true; }
            // No more than three messages may wait in the screen's outgoing queue; at three the
            // draft is kept and nothing is sent.
            Deque<Object> queue = (Deque<Object>) field(screen, "outgoingMessages"); if (queue.size() >= 3) { toast(context, "待发送消息较多，请稍候"); return true; }
            // Empty text becomes a placeholder, which is sent as the text field but left out of
            // the user bubble, which shows only the image count.
            EditText input = (EditText) field(screen, "input"); String text = input.getText().toString().trim(); if (text.isEmpty()) text = "[图片]";
            Class<?> messageClass = Class.forName("cn.ka587.xingling.NativeChatView$Screen$PendingMessage");
            Constructor<?> constructor = messageClass.getDeclaredConstructor(String.class, Uri.class, TextView.class); constructor.setAccessible(true);
            TextView userBubble = (TextView) call(screen, "appendBubble", new Class[] { String.class, String.class }, "user", (text.equals("[图片]") ? "" : text + "\n") + "[图片 × " + state.photos.size() + "]");
            TextView statusBubble = (TextView) call(screen, "appendBubble", new Class[] { String.class, String.class }, "assistant", "图片与文字待发送…");
            // The pending message gets the first photo's cache file as its Uri; upload reads the
            // full list from QUEUED instead.
            Object pending = constructor.newInstance(text, Uri.fromFile(state.photos.get(0).file), statusBubble);
            Field mergeField = messageClass.getDeclaredField("mergeTransferTurn"); mergeField.setAccessible(true); mergeField.setBoolean(pending, ((Boolean) call(screen, "beginTransferMerge", new Class[0])).booleanValue());
            // The photos are copied into QUEUED before the message is queued, so upload finds them
            // when processNextMessage runs. The draft is cleared without deleting the files, which
            // now belong to the queued message.
            QUEUED.put(pending, new ArrayList<>(state.photos)); queue.addLast(pending); state.photos.clear(); input.setText(""); render(screen, state); call(screen, "processNextMessage", new Class[0]);
        } catch (Exception ignored) { try { toast(context(screen), "暂时无法发送，请检查聊天记录后重试"); } catch (Exception ignoredToo) {} }
        return true;
    }

    /**
     * Returns false when the pending message has no queued photos. Otherwise it runs on the
     * client's executor, checks each file again against the policy with running totals, and
     * streams the text part, each image and the closing boundary. The callback runs on the main
     * thread.
     */
    public static boolean upload(final Object screen, final Object pending, final NativeApiClient.JsonCallback callback) {
        final List<Photo> photos = QUEUED.get(pending); if (photos == null) return false;
        try {
            final NativeApiClient client = (NativeApiClient) field(screen, "api"); final String personaId = (String) field(screen, "personaId"); final String text = (String) field(pending, "text"); final String requestId = (String) field(pending, "requestId");
            ((ExecutorService) field(client, "executor")).execute(() -> {
                NativeApiClient.Response result; HttpURLConnection connection = null; long length = 0;
                try { for (int i = 0; i < photos.size(); i++) { Photo item = photos.get(i); if (!item.file.isFile() || !NativeAttachmentPolicy.safeMime(item.mime) || !NativeAttachmentPolicy.canAdd(i, length, item.file.length())) throw new IOException("待发图片已失效，请重新选择"); length += item.file.length(); }
                    // The exact body length is summed in advance for fixed-length streaming, e.g.
                    // a 150-byte intro, two images of 1000 and 2000 bytes with 120-byte prefixes
                    // plus 2 bytes each, and a 40-byte end give 3434. A file that changes size
                    // before writing breaks that total and ends in the 503 path.
                    String boundary = "XinglingImages" + UUID.randomUUID().toString().replace("-", ""); long size = 0; List<byte[]> prefixes = new ArrayList<>(); byte[] intro = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"text\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text + "\r\n").getBytes(StandardCharsets.UTF_8); size += intro.length;
                    for (int i = 0; i < photos.size(); i++) { Photo item = photos.get(i); byte[] prefix = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"images\"; filename=\"image-" + i + ext(item.mime) + "\"\r\nContent-Type: " + item.mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8); prefixes.add(prefix); size += prefix.length + item.file.length() + 2; }
                    byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8); size += end.length;
                    String cookie = (String) call(client, "sessionCookie", new Class[0]);
                    connection = (HttpURLConnection) call(client, "open", new Class[] { String.class, String.class, String.class }, client.absolute("/api/conversations/" + Uri.encode(personaId) + "/messages"), "POST", cookie);
                    // The request id is sent under two header names, with a 120-second read
                    // timeout.
                    connection.setReadTimeout(120000); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary); connection.setRequestProperty("X-Pawzo-Message-Event-ID", requestId); connection.setRequestProperty("X-Xingling-Message-ID", requestId); connection.setFixedLengthStreamingMode(size);
                    try (OutputStream out = connection.getOutputStream()) {
                        // Writes the parts in the same order and sizes counted above: text, then
                        // each prefix, file bytes and CRLF, then the end boundary.
                        out.write(intro); byte[] buffer = new byte[64 * 1024]; for (int i = 0; i < photos.size(); i++) { out.write(prefixes.get(i)); try (InputStream in = new FileInputStream(photos.get(i).file)) { int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read); } out.write(new byte[] { 13, 10 }); } out.write(end);
                    }
                    result = (NativeApiClient.Response) call(client, "readJsonResponse", new Class[] { HttpURLConnection.class }, connection);
                } catch (Exception ignored) { result = new NativeApiClient.Response(503, new JSONObject(), "发送结果未确认，请先刷新聊天记录，避免重复发送", false); }
                finally { if (connection != null) connection.disconnect(); }
                final NativeApiClient.Response finalResult = result;
                // Authentication is reported to the client before the callback. The files and the
                // QUEUED entry are released only on success, so a failed send can upload them
                // again.
                MAIN.post(() -> { if (finalResult.authenticationRequired) try { call(client, "notifyAuthenticationRequired", new Class[] { NativeApiClient.Response.class }, finalResult); } catch (Exception ignored) {} callback.onResult(finalResult); if (finalResult.isSuccessful()) { QUEUED.remove(pending); cleanup(photos); } });
            });
        } catch (Exception ignored) { MAIN.post(() -> callback.onResult(new NativeApiClient.Response(503, new JSONObject(), "发送繁忙，请稍后重试", false))); }
        return true;
    }

    /**
     * Chooses the upload filename extension from the MIME type, with .jpg for any type not listed.
     */
    private static String ext(String mime) { return mime.equals("image/png") ? ".png" : mime.equals("image/webp") ? ".webp" : mime.equals("image/gif") ? ".gif" : mime.equals("image/heic") ? ".heic" : mime.equals("image/heif") ? ".heif" : mime.equals("image/avif") ? ".avif" : mime.equals("image/bmp") ? ".bmp" : ".jpg"; }

    /**
     * Deletes each photo's cache file; the result of each delete is ignored.
     */
    private static void cleanup(List<Photo> photos) { for (Photo item : photos) item.file.delete(); }

    /**
     * Setting closed makes an in-flight stageAll discard its batch. Photos already moved into
     * QUEUED by send are not touched.
     */
    public static void detach(Object screen) {
        Draft state = DRAFTS.remove(screen); if (state != null) { state.closed = true; cleanup(state.photos); state.photos.clear(); }
    }

    /**
     * Redraws an existing draft only; unlike draft(), it never creates one.
     */
    static void refreshDraft(Object screen) {
        Draft state = DRAFTS.get(screen); if (state != null) render(screen, state);
    }

    /** Adds an already decoded PNG file to the draft, subject to the usual attachment limits. */
    static boolean stageApprovedImage(Object screen, File file, Bitmap thumbnail) {
        // Rejects a missing file or thumbnail and a dead screen before any draft is touched.
        if (file == null || thumbnail == null || !live(screen)) return false;
        // Refuses while a batch loads, so this image cannot overlap a stageAll batch.
        Draft state = draft(screen); if (state.closed || state.loading) return false;
        long length = file.length(); if (length <= 0) return false;
        long queuedBytes = 0; for (Photo item : state.photos) queuedBytes += item.file.length();
        // Both the count and byte limits come from canAdd, given the current photo count and their
        // total size; no duplicate check is made here.
        if (!NativeAttachmentPolicy.canAdd(state.photos.size(), queuedBytes, length)) return false;
        // The MIME type is fixed as PNG, and the file path stands in for the Uri string as the
        // photo's key.
        state.photos.add(new Photo(file.getPath(), "image/png", file, thumbnail));
        render(screen, state); return true;
    }

    /**
     * photos are kept in send order; strip and row stay null until the first render; loading is
     * true while a batch runs on IO; closed is set by detach.
     */
    private static final class Draft { final List<Photo> photos = new ArrayList<>(); LinearLayout row; HorizontalScrollView strip; boolean loading, closed; }
    /**
     * key is the source Uri string used to skip duplicates, mime comes from the decoder, file is
     * the cache copy and thumb is the small bitmap shown in the strip and preview.
     */
    private static final class Photo { final String key, mime; final File file; final Bitmap thumb; Photo(String key, String mime, File file, Bitmap thumb) { this.key = key; this.mime = mime; this.file = file; this.thumb = thumb; } }
}
