/*
 * Copies an incoming background or media stream into a size-capped temporary file, then sends that
 * file over an HttpURLConnection as a fixed-length multipart/form-data body. prepare is the only
 * way to get an instance, and the instance owns the temp file. writeTo and writeForm both go
 * through writeParts, which checks its inputs, builds the text preamble, sets the exact content
 * length and streams the file. close marks the instance closed and deletes the file, after which
 * writeParts refuses to run. Interrupting the calling thread stops either copy between chunks with
 * an InterruptedIOException.
 */
package cn.ka587.xingling;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class NativePersonaMultipart implements Closeable {
    /**
     * Thrown by prepare when the source holds more than limitBytes. Because it extends
     * IOException, callers can catch it apart from other read failures.
     */
    public static final class SizeLimitException extends IOException {
        SizeLimitException() {
            super("背景文件不能超过 50MB");
        }
    }

    /**
     * Chunk size for both the disk copy in prepare and the network copy in writeParts.
     */
    private static final int BUFFER_BYTES = 32 * 1024;

    private final File file;
    /**
     * Set by close. writeParts checks it together with whether the file still exists.
     */
    private boolean closed;

    private NativePersonaMultipart(File file) {
        this.file = file;
    }

    /**
     * Called before each chunk, so an interrupt stops a long copy between reads rather than
     * mid-read. The interrupt flag is left set.
     */
    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("上传已取消");
        }
    }

    /**
     * Reads source to its end into a new temp file under parent. File.createTempFile uses the
     * default temp directory when parent is null. The caller owns the returned instance and must
     * close it to delete the file.
     */
    public static NativePersonaMultipart prepare(
            InputStream source, File parent, long limitBytes) throws IOException {
        if (source == null) throw new IOException("文件不可读取");
        if (limitBytes < 0) throw new IllegalArgumentException("maxBytes");
        checkInterrupted();
        File file = File.createTempFile("persona-bg-", ".upload", parent);
        // ready stays false on every exception path, so the finally block deletes the partial
        // file. Only a successful return keeps it.
        boolean ready = false;
        try {
            long total = 0;
            try (OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[BUFFER_BYTES];
                while (true) {
                    checkInterrupted();
                    int count = source.read(buffer);
                    if (count == -1) break;
                    // Checks the chunk against the remaining allowance instead of computing total
                    // + count. Example: with a limit of 100 and total 90, a 20-byte read gives 20
                    // > 10 and throws before that chunk is written. With a limit of 0, any
                    // non-empty read throws.
                    if (count > limitBytes - total) throw new SizeLimitException();
                    output.write(buffer, 0, count);
                    total += count;
                }
            }
            // An empty source is rejected even though a limit of zero or more would allow it.
            if (total == 0) throw new IOException("文件为空");
            ready = true;
            return new NativePersonaMultipart(file);
        } finally {
            if (!ready) file.delete();
        }
    }

    /**
     * The variant is restricted to portrait or landscape. It is sent as the single text field
     * before a file part named background, with no progress reporting.
     */
    public void writeTo(
            HttpURLConnection connection, String boundary, String displayName,
            String mimeType, String variant) throws IOException {
        if (!"portrait".equals(variant) && !"landscape".equals(variant)) {
            throw new IOException("无效背景方向");
        }
        writeParts(
                connection, boundary, displayName, mimeType, "background",
                Collections.singletonMap("variant", variant), null);
    }

    /**
     * Contract used by writeForm: written is first called with 0, then only with counts strictly
     * below total, then once with total after the terminator is sent. beforeFinish runs after
     * every file byte is written but before the closing boundary, so throwing from it aborts the
     * request unfinished.
     */
    public interface Progress {
        void written(long writtenBytes, long totalBytes);

        default void beforeFinish() throws IOException {}
    }

    public void writeForm(
            HttpURLConnection connection, String boundary, String displayName,
            String mimeType, String field, JSONObject json) throws IOException {
        writeForm(connection, boundary, displayName, mimeType, field, json, null);
    }

    public void writeForm(
            HttpURLConnection connection, String boundary, String displayName,
            String mimeType, String field, JSONObject json,
            Progress progress) throws IOException {
        // Only the small text fields are held in memory; the media itself is
        // streamed from the disk-backed file.
        Map<String, String> fields = new LinkedHashMap<>();
        // Key order follows json.keys(), and the LinkedHashMap keeps that order in the request
        // body.
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String name = keys.next();
            fields.put(name, json.optString(name, ""));
        }
        writeParts(
                connection, boundary, displayName, mimeType, field, fields, progress);
    }

    private void writeParts(
            HttpURLConnection connection, String boundary, String displayName,
            String mimeType, String field, Map<String, String> fields,
            Progress progress) throws IOException {
        // Fails after close, or if the temp file is no longer a regular file.
        if (closed || !file.isFile()) throw new IOException("上传缓存已关闭");
        // Allows 1 to 80 ASCII letters and digits only, so the boundary cannot carry CR, LF or
        // quotes into the header lines it is written into.
        if (boundary == null || !boundary.matches("[A-Za-z0-9]{1,80}")) {
            throw new IOException("无效上传边界");
        }
        // Only these four part names are accepted for the file part.
        if (!"background".equals(field) && !"media".equals(field)
                && !"avatar".equals(field) && !"image".equals(field)) {
            throw new IOException("无效素材字段");
        }
        if (displayName == null || displayName.isEmpty()) displayName = field;
        // CR, LF, double quote and backslash become underscores so the name cannot leave its
        // quoted filename value. Example: a"b\c.png becomes a_b_c.png.
        displayName = displayName.replaceAll("[\\r\\n\\\"\\\\]", "_");
        // Only plain image/video MIME types are sent; anything else falls back.
        if (mimeType == null || !mimeType.matches("(?:image|video)/[A-Za-z0-9.+-]+")) {
            mimeType = "application/octet-stream";
        }
        StringBuilder beforeBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Keys must look like identifiers of at most 41 characters, and values are capped at
            // 24000 characters. One bad entry rejects the whole upload before anything is sent.
            if (!entry.getKey().matches("[A-Za-z_][A-Za-z0-9_]{0,40}")
                    || entry.getValue().length() > 24_000) {
                throw new IOException("素材表单字段无效");
            }
            beforeBuilder.append("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"")
                    .append(entry.getKey()).append("\"\r\n\r\n")
                    .append(entry.getValue()).append("\r\n");
        }
        // The preamble holds each text field as its own part, then the file part's headers. It is
        // encoded to UTF-8 bytes so its length below is a byte count.
        byte[] before = beforeBuilder.append("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"")
                .append(field).append("\"; filename=\"")
                .append(displayName).append("\"\r\nContent-Type: ")
                .append(mimeType).append("\r\n\r\n")
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] after = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        long total = file.length();
        // The length is declared before sending and must equal preamble bytes plus file length
        // plus trailer bytes. HttpURLConnection rejects this call once connected, so the
        // connection must not be connected yet.
        connection.setFixedLengthStreamingMode(before.length + total + after.length);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        checkInterrupted();
        long written = 0;
        if (progress != null) progress.written(0, total);
        try (InputStream input = new FileInputStream(file);
             OutputStream output = connection.getOutputStream()) {
            output.write(before);
            byte[] buffer = new byte[BUFFER_BYTES];
            while (true) {
                checkInterrupted();
                int count = input.read(buffer);
                if (count == -1) break;
                output.write(buffer, 0, count);
                written += count;
                // Full progress is reported only after the multipart
                // terminator has been written.
                if (progress != null && written < total) progress.written(written, total);
            }
            // Catches a file whose size changed after total was read, before the trailer is
            // written.
            if (written != total) throw new IOException("上传文件大小发生变化");
            if (progress != null) progress.beforeFinish();
            output.write(after);
        }
        // Reported only after the try block has closed the output stream.
        if (progress != null) progress.written(total, total);
    }

    @Override
    public void close() {
        closed = true;
        file.delete();
    }
}
