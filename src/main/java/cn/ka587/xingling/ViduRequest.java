/*
 * Performs authenticated HTTP calls to the realtime video API and reads picked local files.
 * `local` turns a content URI into capped bytes for `upload` or `uploadPortrait`. `get`, `send`,
 * `upload` and `uploadPortrait` go through `json`, which parses the reply, while `image` returns
 * raw bytes. All of them call `request`, which attaches the WebView login cookie, adds a CSRF
 * token on non-GET calls and maps HTTP status codes to user-facing messages. Expected problems are
 * thrown as `Failure`, an `IOException` whose message is meant for display.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class ViduRequest {
    /**
     * 10 MiB (10,485,760 bytes) caps both picked files and image replies; `read` compares its
     * limit with this constant to choose which message to raise.
     */
    static final int MAX_FILE = 10 * 1024 * 1024;
    static final String BASE = "/api/vidu/realtime/";
    /**
     * The application context is kept, so holding this object does not keep an activity alive.
     */
    private final Context app;

    ViduRequest(Context context) {
        app = context.getApplicationContext();
    }

    /**
     * Builds `BASE` plus the persona, rejecting anything `validPersona` refuses, so `request`'s
     * path check always sees this prefix.
     */
    static String path(String persona) {
        if (!NativeViduVideo.validPersona(persona)) throw new IllegalArgumentException("persona");
        return BASE + persona;
    }

    /**
     * Only `content` URIs are accepted, so `file` and `http` URIs and null are refused. Empty
     * files are rejected here, and files over `MAX_FILE` are rejected inside `read`.
     */
    byte[] local(Uri uri) throws IOException {
        if (uri == null || !"content".equals(uri.getScheme()))
            throw new Failure("请从系统文件选择器中选择一个本地文件。");
        try (InputStream input = app.getContentResolver()
                .openInputStream(uri)) {
            if (input == null)
                throw new Failure("不能读取所选文件，请重新选择。");
            byte[] bytes = read(input, MAX_FILE);
            if (bytes.length == 0)
                throw new Failure("所选文件为空，请重新选择。");
            return bytes;
        } catch (SecurityException ignored) {
            throw new Failure("文件读取权限已失效，请重新选择。");
        }
    }

    /**
     * An empty CSRF token is allowed because `request` only demands one for non-GET methods.
     */
    JSONObject get(String path) throws Exception {
        return json("GET", path, "", null, null, null, null);
    }

    /**
     * With a null body, neither a Content-Type nor an output stream is set up. Otherwise the JSON
     * is sent as UTF-8.
     */
    JSONObject send(String method, String path, String csrf, JSONObject body) throws Exception {
        byte[] bytes = body == null ? null
                : body.toString().getBytes(StandardCharsets.UTF_8);
        return json(method, path, csrf, bytes,
                body == null ? null : "application/json", null, null);
    }

    /**
     * The octet-stream type makes `request` add the media-consent header. A non-null `clientId`
     * also lengthens the read timeout and changes the parse-failure message.
     */
    JSONObject upload(String path, String csrf, byte[] file, String clientId, String clientKey) throws Exception {
        return json("POST", path, csrf, file, "application/octet-stream",
                clientId, clientKey);
    }

    /**
     * Success needs `has_portrait` to be exactly `Boolean.TRUE` and `portrait_id` to be 32
     * lowercase hex characters. Anything else, or a transport error such as a timeout, is reported
     * as an unknown outcome, since the server may already have stored the image.
     */
    JSONObject uploadPortrait(String persona, String csrf, byte[] file) throws Exception {
        try {
            JSONObject result = upload(path(persona) + "/portrait", csrf,
                    file, null, null);
            if (!Boolean.TRUE.equals(result.opt("has_portrait"))
                    || !result.optString("portrait_id").matches("[0-9a-f]{32}"))
                throw unknownPortraitResult();
            return result;
        } catch (Failure failure) {
            throw failure;
        } catch (IOException connectionFailure) {
            throw unknownPortraitResult();
        }
    }

    private static Failure unknownPortraitResult() {
        return new Failure("未能确认参考图是否已保存。请先刷新配置核对；应用不会自动重传。");
    }

    /**
     * The id is validated before it enters the path. `image=true` asks for JPEG and raises the
     * reply cap to `MAX_FILE`.
     */
    byte[] image(String persona, String portraitId) throws Exception {
        if (!portraitId.matches("[0-9a-f]{32}"))
            throw new Failure("参考图预览暂不可用。");
        return request("GET",
                path(persona) + "/portrait/" + portraitId,
                "", null, null, null, null, true);
    }

    /**
     * When the reply is not JSON, the message depends on the call: portrait POST, clone (non-null
     * `clientId`) or any other call. An `error` field of 1–250 characters is thrown. A longer one
     * does not throw, and the object is returned.
     */
    private JSONObject json(String method, String path, String csrf, byte[] body,
                            String type, String clientId, String clientKey) throws Exception {
        byte[] bytes = request(method, path, csrf, body, type, clientId,
                clientKey, false);
        JSONObject result;
        try {
            result = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException ignored) {
            if ("POST".equals(method) && path.endsWith("/portrait"))
                throw unknownPortraitResult();
            if (clientId != null)
                throw new Failure("克隆结果无法确认。请先刷新设置并核对钱包；应用不会自动重试。");
            throw new Failure("服务返回了无法识别的结果，请先刷新查看。");
        }
        String error = result.optString("error", "");
        if (!error.isEmpty() && error.length() <= 250)
            throw new Failure(error);
        return result;
    }

    private byte[] request(String method, String path, String csrf, byte[] body,
                           String type, String clientId, String clientKey, boolean image) throws Exception {
        // The path must be `BASE` followed by 1–160 characters from `[A-Za-z0-9_/-]`. For example,
        // `/api/vidu/realtime/x/portrait` passes, while any `.`, `?` or `%` fails.
        if (!path.startsWith(BASE) || !path.matches(BASE + "[A-Za-z0-9_/-]{1,160}"))
            throw new IllegalArgumentException("path");
        // The session comes from the WebView cookie store. A missing cookie fails before any
        // connection is opened.
        String cookie = CookieManager.getInstance()
                .getCookie("https://service.example/");
        if (cookie == null || cookie.isEmpty())
            throw new Failure("登录已失效。请返回星灵 AI 重新登录。");
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://service.example" + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Redirects are not followed, so a 3xx reaches the status check below and is treated
            // as an expired login.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000);
            // Calls with a `clientId` get 42 s to read instead of 16 s. The connect timeout stays
            // at 7 s.
            connection.setReadTimeout(clientId != null ? 42000 : 16000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", NativeViduVideo.appAgent(app));
            connection.setRequestProperty("X-Xingling-Vidu", "1");
            connection.setRequestProperty("Accept",
                    image ? "image/jpeg" : "application/json");
            if (!"GET".equals(method)) {
                if (csrf == null || csrf.isEmpty())
                    throw new Failure("设置已过期，请刷新后重试。");
                connection.setRequestProperty("X-CSRF-Token", csrf);
                connection.setRequestProperty("Origin", "https://service.example");
            }
            if (type != null) connection.setRequestProperty("Content-Type", type);
            if ("application/octet-stream".equals(type))
                connection.setRequestProperty("X-Xingling-Media-Consent", "1");
            if (clientId != null)
                connection.setRequestProperty("X-Xingling-Vidu-Quote", clientId);
            if (clientKey != null) {
                // Expects `<32 hex>:<zh|en>`. The `-1` limit keeps empty trailing parts, so
                // `abc…:` yields two parts and then fails the language check. A third
                // colon-separated part also throws.
                String[] parts = clientKey.split(":", -1);
                if (parts.length != 2 || !parts[0].matches("[0-9a-f]{32}")
                        || !parts[1].matches("zh|en"))
                    throw new IllegalArgumentException("clone");
                connection.setRequestProperty("X-Xingling-Operation-Id", parts[0]);
                connection.setRequestProperty("X-Xingling-Voice-Language", parts[1]);
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends Content-Length and writes the body without
                // buffering it again.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (code == 401 || (code >= 300 && code < 400))
                throw new Failure("登录已失效。请返回星灵 AI 重新登录。");
            if (code != 200) {
                if (code == 413)
                    throw new Failure("文件不能超过 10 MB。");
                String error = "";
                // At most 4096 bytes of the error body are read. Any failure, including overflow
                // or bad JSON, is ignored, and the generic message is used.
                try (InputStream stream = connection.getErrorStream()) {
                    if (stream != null)
                        error = new JSONObject(new String(read(stream, 4096),
                                StandardCharsets.UTF_8)).optString("error");
                } catch (Exception ignored) {
                }
                throw new Failure(error.length() > 0 && error.length() <= 250
                        ? error : "操作未完成，请刷新后重试。");
            }
            try (InputStream input = connection.getInputStream()) {
                // JSON replies are capped at 2 MiB (2,097,152 bytes) and images at `MAX_FILE`.
                return read(input, image ? MAX_FILE : 2 * 1024 * 1024);
            }
        } finally {
            // The connection is released on every exit, including thrown `Failure`s.
            connection.disconnect();
        }
    }

    /**
     * Copies in 8 KiB chunks and checks the limit before writing. For example, with limit 4096, a
     * first chunk of 8192 gives 0+8192>4096 and throws. An interrupted thread stops the copy after
     * the current chunk.
     */
    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted())
                throw new IOException("cancelled");
            if (output.size() + read > limit)
                throw new Failure(limit == MAX_FILE ? "文件不能超过 10 MB。"
                        : "服务返回内容超出可读取范围。");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Distinguishes messages meant for the user from plain transport `IOException`s.
     * `uploadPortrait` relies on this split.
     */
    static final class Failure extends IOException {
        Failure(String message) {
            super(message);
        }
    }
}
