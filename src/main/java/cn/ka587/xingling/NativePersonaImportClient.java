package cn.ka587.xingling;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Blocking persona-import client for the import dialog and the generation tracker. Files are read
 * and checked on the device; requests go through NativeApiClient's persona-import connection,
 * bound to the origin and session cookie taken when the client is made. Call off the main thread.
 */
final class NativePersonaImportClient {
    private static final String CAPABILITIES = "/api/personas/import/capabilities";
    private static final String CARD = "/api/personas/import/card";
    private static final String JOBS = "/api/personas/import/jobs";
    private static final int MIB = 1024 * 1024;
    private static final int CARD_COPY_LIMIT = 48 * MIB;
    private static final int TXT_BYTES = 256 * 1024;

    /** A problem found on the device; its message is shown to the user as it is. */
    static final class LocalProblem extends IOException {
        LocalProblem(String message) {
            super(message);
        }
    }

    /** One image kept in the encrypted draft, uploaded with the generation request. */
    static final class Image {
        final NativePersonaImportDraft draft;
        final String id;
        final String kind;

        Image(NativePersonaImportDraft draft, String id, String kind) {
            this.draft = draft;
            this.id = id;
            this.kind = kind;
        }
    }

    /** A role card that passed the local check, copied to the app cache. */
    static final class CardSelection {
        final File file;
        final String name;
        final NativePersonaCardCheck.Kind kind;
        final String label;

        CardSelection(File file, String name, NativePersonaCardCheck.Kind kind) {
            this.file = file;
            this.name = name;
            this.kind = kind;
            label = name + " · " + kind.label;
        }
    }

    final Activity activity;
    final NativeApiClient api;
    final String origin;
    private final String session;

    NativePersonaImportClient(Activity activity, NativeApiClient api) {
        this.activity = activity;
        this.api = api;
        origin = text(api.personaImportOrigin());
        session = text(api.personaImportSession());
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    boolean hasSession() {
        return !session.isEmpty();
    }

    boolean isCurrentSession() {
        return hasSession() && session.equals(text(api.personaImportSession()))
                && origin.equals(text(api.personaImportOrigin()));
    }

    /** Only documents handed out by a content provider (the Android file picker) are read. */
    static boolean validUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && uri.getAuthority() != null && !uri.getAuthority().isEmpty();
    }

    NativeApiClient.Response capabilities(boolean card) throws Exception {
        return get(CAPABILITIES + "?mode=" + (card ? "card" : "transcript"));
    }

    NativeApiClient.Response jobs() throws Exception {
        return get(JOBS);
    }

    NativeApiClient.Response job(String requestId) throws Exception {
        if (!NativePersonaImportDraft.isJobId(requestId)) throw new LocalProblem("任务编号无效");
        return get(JOBS + "/" + requestId);
    }

    private NativeApiClient.Response get(String path) throws Exception {
        if (!hasSession()) throw new LocalProblem("请重新登录后再试。");
        HttpURLConnection connection = api.openPersonaImport(path, "GET", session);
        try {
            connection.setRequestProperty("Accept", "application/json");
            return api.readPersonaImport(connection);
        } finally {
            connection.disconnect();
        }
    }

    String imageLabel(Uri uri) {
        String name = displayName(uri);
        return name.isEmpty() ? "图片" : name;
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String name = cursor.getString(0);
                if (name != null) return name;
            }
        } catch (Exception ignored) {
            // Falls back to the path.
        }
        String segment = uri.getLastPathSegment();
        return segment == null ? "" : segment;
    }

    /** Reads a UTF-8 (BOM allowed) TXT transcript on the device. */
    String readTxt(Uri uri) throws Exception {
        if (!validUri(uri)) throw new LocalProblem("请用 Android 文件选择器重新选择文件。");
        byte[] bytes;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new LocalProblem("无法读取所选 TXT，请重新选择。");
            bytes = bounded(input, TXT_BYTES, "TXT 文件过大，请只保留需要的聊天记录。");
        }
        if (bytes.length == 0) throw new LocalProblem("TXT 文件是空的。");
        int start = bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb
                && (bytes[2] & 0xff) == 0xbf ? 3 : 0;
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes, start, bytes.length - start)).toString();
        } catch (CharacterCodingException error) {
            throw new LocalProblem("TXT 需要 UTF-8 编码，请另存为 UTF-8 后再导入。");
        }
    }

    /** Copies the picked card to the cache and checks it with NativePersonaCardCheck. */
    CardSelection inspectCard(Uri uri) throws Exception {
        if (!validUri(uri)) throw new LocalProblem("请用 Android 文件选择器重新选择文件。");
        String name = displayName(uri);
        String mime = activity.getContentResolver().getType(uri);
        File file = new File(activity.getCacheDir(), "persona-card-" + UUID.randomUUID() + ".upload");
        boolean kept = false;
        try {
            try (InputStream input = activity.getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(file)) {
                if (input == null) throw new LocalProblem("无法读取所选文件，请重新选择。");
                byte[] buffer = new byte[32 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > CARD_COPY_LIMIT) throw new LocalProblem("文件过大，无法导入。");
                    output.write(buffer, 0, read);
                }
            }
            NativePersonaCardCheck.Kind kind = NativePersonaCardCheck.inspect(file, name, mime);
            kept = true;
            return new CardSelection(file, name.isEmpty() ? "角色卡" : name, kind);
        } finally {
            if (!kept) file.delete();
        }
    }

    /** Imports a checked card as a new role. */
    NativeApiClient.Response importCard(CardSelection selection) throws Exception {
        if (!hasSession()) throw new LocalProblem("请重新登录后再试。");
        if (!selection.file.isFile()) throw new LocalProblem("所选文件已失效，请重新选择。");
        String boundary = boundary();
        HttpURLConnection connection = api.openPersonaImport(CARD, "POST", session);
        try {
            start(connection, boundary);
            try (OutputStream output = connection.getOutputStream();
                 InputStream input = new FileInputStream(selection.file)) {
                field(output, boundary, "kind", selection.kind.ext);
                fileHead(output, boundary, "file", selection.name, selection.kind.mime);
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            return api.readPersonaImport(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Submits a generation draft: the requested fields, the owner, the request id and the quoted
     * price revision, with every draft image as an "images" part.
     */
    NativeApiClient.Response submit(JSONObject requested, List<Image> images, long owner,
                                    String requestId, String revision) throws Exception {
        if (!hasSession()) throw new LocalProblem("请重新登录后再试。");
        String boundary = boundary();
        HttpURLConnection connection = api.openPersonaImport(JOBS, "POST", session);
        try {
            start(connection, boundary);
            try (OutputStream output = connection.getOutputStream()) {
                for (Iterator<String> keys = requested.keys(); keys.hasNext();) {
                    String key = keys.next();
                    field(output, boundary, key, requested.optString(key, ""));
                }
                field(output, boundary, "draft_owner", Long.toString(owner));
                field(output, boundary, "request_id", requestId);
                field(output, boundary, "pricing_revision", revision == null ? "" : revision);
                for (Image image : images) {
                    byte[] bytes = image.draft.image(image.id);
                    fileHead(output, boundary, "images", image.id + ".img", "application/octet-stream");
                    output.write(bytes);
                    output.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            return api.readPersonaImport(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static String boundary() {
        return "XinglingImport" + UUID.randomUUID().toString().replace("-", "");
    }

    private static void start(HttpURLConnection connection, String boundary) {
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(150000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    private static void field(OutputStream output, String boundary, String name, String value)
            throws IOException {
        output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void fileHead(OutputStream output, String boundary, String name, String filename,
                                 String mime) throws IOException {
        String safe = filename.replaceAll("[\\r\\n\"\\\\]", "_");
        output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + safe + "\"\r\nContent-Type: " + mime + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] bounded(InputStream input, int limit, String tooLarge) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[16 * 1024];
        int read;
        while ((read = input.read(chunk)) != -1) {
            if (read > limit - output.size()) throw new LocalProblem(tooLarge);
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }
}
