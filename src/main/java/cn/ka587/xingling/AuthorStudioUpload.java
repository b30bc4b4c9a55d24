/*
 * Uploads one file from a content Uri as a multipart POST on the client's executor and delivers
 * the parsed response on the main thread. send reaches the client's cookie, executor, connection
 * opener and JSON reader by reflection through NativePersonaMedia. It streams the form through
 * NativePersonaMultipart and turns size or other failures into locally built error responses.
 * Progress and result callbacks run only while the Activity is neither finishing nor destroyed.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class AuthorStudioUpload {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Transfer {
        void written(long value, long total);
        void processing();
    }

    static void send(Activity activity, NativeApiClient client, String endpoint, Uri uri,
            boolean video, String field, JSONObject fields, NativeApiClient.JsonCallback callback) {
        // With a null Transfer, neither byte-count nor processing callbacks are sent.
        send(activity, client, endpoint, uri, video, field, fields, null, callback);
    }

    static void send(Activity activity, NativeApiClient client, String endpoint, Uri uri,
            boolean video, String field, JSONObject fields,
            Transfer progress, NativeApiClient.JsonCallback callback) {
        // Limits in bytes are 49,999,999 for video, 5,000,000 for the "image" field, 12 MiB
        // (12,582,912) for "avatar" and 20 MiB (20,971,520) for any other field; limitText states
        // the matching figure.
        int imageMb = "avatar".equals(field) ? 12 : 20;
        long uploadLimit = video ? 49999999L
                : "image".equals(field) ? 5000000L
                : imageMb * 1024L * 1024L;
        String limitText = video ? "每段 MP4 必须小于 50 MB（50,000,000 字节）"
                : "文件不能超过 " + ("image".equals(field) ? 5 : imageMb) + " MB";
        try {
            // If any reflective lookup here fails, the callback gets the busy error at once on the
            // calling thread and no task is queued.
            String cookie = (String) NativePersonaMedia.call(client, "sessionCookie", new Class<?>[0]);
            ExecutorService executor =
                    (ExecutorService) NativePersonaMedia.field(client, "executor");
            executor.execute(() -> {
                NativeApiClient.Response response;
                HttpURLConnection connection = null;
                try {
                    // The size is checked before any connection is opened, so an oversized file
                    // never reaches the network and yields status 413.
                    if (NativePersonaMedia.size(activity, uri) > uploadLimit) {
                        throw new NativePersonaMultipart.SizeLimitException();
                    }
                    String boundary = "XinglingStudio"
                            + UUID.randomUUID().toString().replace("-", "");
                    connection = (HttpURLConnection) NativePersonaMedia.call(client, "open",
                            new Class<?>[]{String.class, String.class, String.class},
                            client.absolute(endpoint), "POST", cookie);
                    // Redirects are not followed, and the read timeout is 150 seconds to allow for
                    // server-side processing of large media.
                    connection.setInstanceFollowRedirects(false);
                    connection.setDoOutput(true);
                    connection.setReadTimeout(150000);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    // The CSRF header is sent only when the fields carry a non-empty _csrf value.
                    if (!fields.optString("_csrf").isEmpty()) {
                        connection.setRequestProperty("X-CSRF-Token",
                                fields.optString("_csrf"));
                    }
                    // try-with-resources closes the media stream and the prepared multipart before
                    // the response is read.
                    try (InputStream media = activity.getContentResolver().openInputStream(uri);
                         NativePersonaMultipart multipart = NativePersonaMultipart.prepare(
                                 media, activity.getCacheDir(), uploadLimit)) {
                        NativePersonaMultipart.Progress reporter = progress == null ? null
                                : new NativePersonaMultipart.Progress() {
                            private long updated;
                            private MergeUploadProgress mergeProgress =
                                    new MergeUploadProgress(activity, progress);

                            @Override
                            public void written(long value, long total) {
                                mergeProgress.written(value, total);
                            }
                        };
                        multipart.writeForm(connection, boundary,
                                NativePersonaMedia.filename(activity, uri),
                                activity.getContentResolver().getType(uri), field, fields,
                                reporter);
                    }
                    // Once the body has been written, the UI is told the server is processing,
                    // still guarded by the Activity check.
                    if (progress != null) MAIN.post(() -> {
                        if (active(activity)) progress.processing();
                    });
                    response = (NativeApiClient.Response) NativePersonaMedia.call(client,
                            "readJsonResponse", new Class<?>[]{HttpURLConnection.class},
                            connection);
                } catch (NativePersonaMultipart.SizeLimitException error) {
                    response = error(413, limitText);
                } catch (Exception error) {
                    response = error(0, "上传未完成，请检查网络和文件后重试");
                } finally {
                    // Runs on every path, so the connection is released whether the upload
                    // succeeded or failed.
                    if (connection != null) connection.disconnect();
                }
                // response is assigned in several branches and so is not effectively final;
                // copying it lets the posted lambda capture it.
                NativeApiClient.Response outcome = response;
                MAIN.post(() -> {
                    if (active(activity)) callback.onResult(outcome);
                });
            });
        } catch (Exception error) {
            callback.onResult(error(0, "当前上传繁忙，请稍后重试"));
        }
    }

    private static boolean active(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Builds a response with an error field and the message; status 0 marks failures other than
     * the size limit.
     */
    private static NativeApiClient.Response error(int status, String message) {
        return new NativeApiClient.Response(status, NativeAuthorStudio.fields("error", message), message, false);
    }
}
