/*
 * Lets the user attach one photo to a home-screen input, picked from the gallery or taken with the
 * camera, and returns it as a bitmap plus a Base64 JPEG. choose shows the source dialog. launch
 * builds a Pick, which opens a selection generation on input.photos, and starts the picker or
 * camera activity, keeping the pick in a per-activity map until permissionResult, onResult or
 * forget takes it out. onResult decodes on a background thread, shrinks the long side to at most
 * 1024 px and recompresses until the JPEG fits the size cap. It then stages the result on the UI
 * thread only if the input still accepts that generation.
 */
package cn.ka587.xingling;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class NativeHomePhotos {
    private static final int CAMERA = 22429;
    private static final int CAMERA_PERMISSION = 22430;
    private static final int GALLERY = 22428;
    /**
     * Upper bound on the encoded JPEG, 614400 bytes; onResult lowers the quality step by step
     * until the output fits under it.
     */
    private static final int MAX_JPEG = 600 * 1024;
    /**
     * Granted on the camera intent so the camera app can write the output file, and revoked again
     * in Pick.clear.
     */
    private static final int URI_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * At most one in-flight pick per activity; weak keys let the entry disappear once its activity
     * is garbage-collected.
     */
    private static final WeakHashMap<Activity, Pick> pending = new WeakHashMap<>();

    private NativeHomePhotos() {
    }

    /**
     * Returns silently when there is no live activity or a pick is already pending, so a second
     * dialog cannot start an overlapping request; item index 1 means camera and index 0 means
     * gallery.
     */
    static void choose(NativeHomeInput input) {
        Activity activity = input.activity();
        if (activity == null || activity.isFinishing() || pending.containsKey(activity)) return;
        new AlertDialog.Builder(activity, theme(input))
                .setTitle("添加照片")
                .setItems(new CharSequence[]{"从相册选择", "拍照"}, (dialog, index) ->
                        launch(activity, input, index == 1))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Chooses the light alert theme when the opaque blend of surface over page prefers dark ink,
     * otherwise the dark theme.
     */
    private static int theme(NativeHomeInput input) {
        return NativeFeaturePalette.prefersDarkInk(NativeFeaturePalette.opaque(
                input.palette.surface, input.palette.page)) ? android.R.style.Theme_Material_Light_Dialog_Alert
                : android.R.style.Theme_Material_Dialog_Alert;
    }

    /**
     * State is checked again here because the dialog click arrives later than choose; a cardId of
     * 0 or less aborts. Building the Pick takes a new generation even before permission is asked,
     * and without camera permission the pick is parked in pending and resumed by permissionResult.
     */
    private static void launch(Activity activity, NativeHomeInput input, boolean camera) {
        if (activity.isFinishing() || activity.isDestroyed()
                || !input.screen.root.isShown() || input.cardId() <= 0) return;
        Pick pick = new Pick(input, camera);
        if (camera && activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pending.put(activity, pick);
            try {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            } catch (RuntimeException ignored) {
                // Removing the parked pick keeps choose from being blocked forever by a request
                // that never started.
                pending.remove(activity);
                input.notice("无法申请相机权限，请从相册选择");
            }
            return;
        }
        launch(activity, input, pick);
    }

    /**
     * The pick is removed whatever the outcome, and the permission is checked again directly
     * rather than read from grant results; a denial only shows a notice.
     */
    static void permissionResult(Activity activity, int request) {
        if (request != CAMERA_PERMISSION) return;
        Pick pick = pending.remove(activity);
        if (pick == null || pick.request != CAMERA) return;
        NativeHomeInput input = pick.entry.get();
        if (input == null || !usable(activity, pick, input)) return;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            input.notice("没有相机权限，可从相册选择照片");
            return;
        }
        launch(activity, input, pick);
    }

    /**
     * A pick may proceed only while the activity is alive, the root is shown, grid mode is off and
     * input.photos still accepts this pick's generation.
     */
    private static boolean usable(Activity activity, Pick pick, NativeHomeInput input) {
        return !activity.isFinishing()
                && !activity.isDestroyed()
                && input.screen.root.isShown()
                && !input.screen.gridMode
                && input.photos.accepts(pick.generation);
    }

    private static void launch(Activity activity, NativeHomeInput input, Pick pick) {
        boolean camera = pick.request == CAMERA;
        try {
            Intent intent;
            if (camera) {
                // The camera writes into a temp JPEG under a private cache subdirectory, exposed
                // through FileProvider with the authority packageName + ".files".
                File directory = new File(activity.getCacheDir(), "chat-camera");
                if (!(directory.isDirectory() || directory.mkdirs())) {
                    throw new IOException("No private cache directory");
                }
                pick.file = File.createTempFile("home-photo-", ".jpg", directory);
                pick.uri = FileProvider.getUriForFile(activity, activity.getPackageName()
                        + ".files", pick.file);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, pick.uri)
                        .addFlags(URI_FLAGS);
                // Grant flags apply to an intent's data and ClipData but not its extras, so the
                // output URI is also attached as ClipData.
                intent.setClipData(ClipData.newRawUri("首页照片", pick.uri));
            } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*");
                // On API 33 and above the system photo picker replaces ACTION_OPEN_DOCUMENT, but
                // only if some activity resolves it.
                if (Build.VERSION.SDK_INT >= 33) {
                    Intent picker = new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
                    if (picker.resolveActivity(activity.getPackageManager()) != null) {
                        intent = picker;
                    }
                }
            }
            // The pick is stored before the activity starts so onResult can match the returning
            // request code.
            pending.put(activity, pick);
            activity.startActivityForResult(intent, pick.request);
        } catch (IOException | RuntimeException ignored) {
            // On failure the pick is dropped and cleaned up, and the notice is posted rather than
            // shown directly.
            pending.remove(activity);
            pick.clear(activity);
            activity.getWindow().getDecorView().post(() -> input.notice(camera
                    ? "无法打开相机，请尝试从相册选择" : "无法打开相册，请稍后重试"));
        }
    }

    /**
     * Ignores unrelated request codes, and also results whose code differs from the pending pick,
     * leaving that pick pending. The camera result uses the stored output URI, while the gallery
     * uses data.getData(); anything that is not a content URI is discarded.
     */
    static void onResult(Activity activity, int request, int result, Intent data) {
        if (request != GALLERY && request != CAMERA) return;
        Pick pick = pending.get(activity);
        if (pick == null || pick.request != request) return;
        pending.remove(activity);
        Uri uri = request == CAMERA ? pick.uri : data == null ? null : data.getData();
        if (result != Activity.RESULT_OK || uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            pick.clear(activity);
            return;
        }
        NativeHomeInput input = pick.entry.get();
        if (input == null || !usable(activity, pick, input)) {
            pick.clear(activity);
            return;
        }
        // Marks the generation as decoding before the worker thread starts.
        input.photos.startDecoding(pick.generation);
        Uri source = uri;
        new Thread(() -> {
            NativeHomeImageDraft.Photo photo = null;
            try {
                ImageDecoder.Source decoded = ImageDecoder.createSource(activity.getContentResolver(), source);
                // The header callback rejects empty or over-150-million-pixel images before any
                // pixel memory is allocated. The scale is capped at 1, so only larger images
                // shrink: 4000x3000 gives scale 0.256 and a target of 1024x768.
                Bitmap bitmap = ImageDecoder.decodeBitmap(decoded, (decoder, info, unusedSource) -> {
                    int width = info.getSize().getWidth();
                    int height = info.getSize().getHeight();
                    if (width <= 0 || height <= 0 || (long) width * height > 150_000_000L) {
                        throw new IllegalArgumentException("Invalid photo size");
                    }
                    float scale = Math.min(1f, 1024f / Math.max(width, height));
                    decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                            Math.max(1, Math.round(height * scale)));
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Quality steps down from 88 to 50 and the first result within MAX_JPEG wins; if
                // every step is too large or compress fails, photo stays null and invalidImage is
                // reported.
                for (int quality : new int[]{88, 77, 64, 50}) {
                    bytes.reset();
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes)) break;
                    if (bytes.size() <= MAX_JPEG) {
                        photo = new NativeHomeImageDraft.Photo(bitmap,
                                Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
                        break;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            } finally {
                // The temp file and URI grant are released once decoding ends, because the bytes
                // are already in memory.
                pick.clear(activity);
            }
            NativeHomeImageDraft.Photo finalPhoto = photo;
            // The result is applied on the UI thread after usable is checked again, since the
            // input may have changed while decoding ran.
            activity.runOnUiThread(() -> {
                NativeHomeInput latest = pick.entry.get();
                if (latest == null || !usable(activity, pick, latest)) return;
                if (finalPhoto == null) latest.photos.invalidImage(pick.generation);
                else latest.photos.stage(pick.generation, finalPhoto);
            });
        }, "xingling-home-photo-preview").start();
    }

    /**
     * Drops any pending pick for the activity and releases its file and grant.
     */
    static void forget(Activity activity) {
        Pick pick = pending.remove(activity);
        if (pick != null) pick.clear(activity);
    }

    /**
     * Binds one selection to its generation and a weak reference to the input; file and uri are
     * set only for camera picks.
     */
    private static final class Pick {
        final WeakReference<NativeHomeInput> entry;
        final long generation;
        final int request;
        File file;
        Uri uri;

        Pick(NativeHomeInput input, boolean camera) {
            entry = new WeakReference<>(input);
            generation = input.photos.beginSelection();
            request = camera ? CAMERA : GALLERY;
        }

        /**
         * May run more than once on the same pick; revoke errors are swallowed and the temp file
         * is deleted after the grant is revoked.
         */
        void clear(Activity activity) {
            if (uri != null) {
                try {
                    activity.revokeUriPermission(uri, URI_FLAGS);
                } catch (RuntimeException ignored) {
                }
            }
            if (file != null) file.delete();
        }
    }
}
