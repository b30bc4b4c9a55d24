/*
 * Keeps a per-principal, size-capped on-disk store of HTML files. principal turns a cookie header
 * into an identity key, and destination hashes that key with the content hash, MIME type and size
 * into a fixed file name. contains checks whether that file is already present at the expected
 * length. lock maps a destination to one of a fixed set of monitors, and commit moves a temporary
 * file into place after pruning stale previews and evicting the oldest stored files to stay within
 * 64 MiB.
 */
package cn.ka587.xingling;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

final class OfflineHtmlLibrary {
    static final String DIRECTORY = "ai-html-library";
    private static final String SESSION = "xingling_session=";
    private static final int MAX_SESSION = 16 * 1024;
    private static final int MAX_PAYLOAD = 64 * 1024;
    private static final long BUDGET = 64L * 1024 * 1024;
    /**
     * Striped monitors: lock masks a hash with LOCKS.length - 1, so the length must stay a power
     * of two.
     */
    private static final Object[] LOCKS = new Object[16];

    static {
        Arrays.setAll(LOCKS, index -> new Object());
    }

    static String principal(String cookie) {
        if (cookie == null) return null;
        String token = null;
        for (String part : cookie.split(";")) {
            String value = part.trim();
            if (!value.startsWith(SESSION)) continue;
            // A second session entry makes the identity ambiguous, so the whole cookie yields no
            // principal.
            if (token != null) return null;
            token = value.substring(SESSION.length());
        }
        if (token == null || token.isEmpty() || token.length() > MAX_SESSION) return null;
        if ("native-login-present".equals(token)) return null;
        try {
            // A leading dot marks a deflate-compressed payload; the dot is dropped before
            // splitting into three dot-separated segments.
            boolean compressed = token.startsWith(".");
            String[] parts = (compressed ? token.substring(1) : token).split("\\.", -1);
            if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
                // Tokens that are not three non-empty segments are still accepted as an opaque
                // session, keyed by the SHA-256 of the whole cookie pair rather than the raw
                // token.
                return "session:" + sha256(SESSION + token);
            }
            byte[] raw = Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP);
            try (ByteArrayInputStream bytes = new ByteArrayInputStream(raw);
                 InputStream payload = compressed ? new InflaterInputStream(bytes) : bytes;
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = payload.read(buffer)) != -1; ) {
                    // Stops at 64 KiB of decoded output, which bounds how far a small compressed
                    // payload can inflate.
                    if (out.size() + read > MAX_PAYLOAD) return null;
                    out.write(buffer, 0, read);
                }
                Object id = new JSONObject(new String(
                        out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)).opt("user_id");
                // user_id must be a positive decimal of up to 19 digits; 42 yields user:42, while
                // 9999999999999999999 passes here but overflows long, so parseLong throws and the
                // result is null.
                if (id == null || !id.toString().matches("[1-9][0-9]{0,18}")) return null;
                try {
                    return "user:" + Long.parseLong(id.toString());
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        } catch (Exception ignored) {
            // Any decoding or JSON failure falls back to the session hash rather than rejecting
            // the cookie; only the explicit checks above return null.
            return "session:" + sha256(SESSION + token);
        }
    }

    static File destination(File root, String principal, String hash,
                            String mime, long size) {
        if (hash == null) return null;
        // The name is the hex SHA-256 of principal, hash, MIME type and size joined by newlines,
        // so the same content with another type or size, or for another principal, gets its own
        // file.
        return new File(new File(root, DIRECTORY), sha256(
                principal + "\n" + hash + "\n" + mime + "\n" + size) + ".html");
    }

    static boolean contains(File file, long size) {
        return file != null && file.isFile() && file.length() == size;
    }

    static void dispose(File temporary) {
        // A file whose parent directory is the library itself is left alone, so passing a
        // committed destination here does not delete it.
        if (temporary != null && !DIRECTORY.equals(temporary.getParentFile().getName())) {
            temporary.delete();
        }
    }

    static Object lock(File destination) {
        // Equal paths map to the same monitor; distinct paths may share one, which only serializes
        // them.
        return LOCKS[destination.hashCode() & (LOCKS.length - 1)];
    }

    /**
     * Synchronized on the class, so pruning, budgeting and the move happen as one step across all
     * callers.
     */
    static synchronized File commit(File temporary, File destination, long expected)
            throws IOException {
        long now = System.currentTimeMillis();
        File[] files = destination.getParentFile().listFiles();
        if (files == null) throw new IOException("Attachment storage unavailable");
        // Oldest first, so the eviction loop below removes the least recently modified files
        // first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) {
            String name = file.getName();
            // Preview files older than 24 hours (86,400,000 ms) are deleted; previews never count
            // toward the budget.
            if (name.startsWith("preview-") && file.lastModified() < now - 86_400_000L) {
                file.delete();
            }
            // The destination is left out of the total because any old copy of it is replaced by
            // the move.
            if (name.endsWith(".html") && !name.startsWith("preview-")
                    && !file.equals(destination)) total += file.length();
        }
        for (File file : files) {
            if (total + expected <= BUDGET) break;
            // Only names of the 64-hex form that destination produces are evicted, and files
            // modified in the last 10 minutes are kept; with 63 MiB stored and 2 MiB expected, the
            // oldest eligible files go until at most 62 MiB remain.
            if (!file.getName().matches("[a-f0-9]{64}\\.html") || file.equals(destination)
                    || file.lastModified() > now - 10 * 60_000L) {
                continue;
            }
            long length = file.length();
            if (file.delete()) total -= length;
        }
        // If recent or non-evictable files still fill the budget, the temporary file stays where
        // it is and the caller gets an error.
        if (total + expected > BUDGET) throw new IOException("Attachment storage full");
        Files.move(temporary.toPath(), destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // Marking the new file as newest puts it last in the next commit's eviction order.
        destination.setLastModified(now);
        return destination;
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                // Character.forDigit emits lowercase hex, which is what the eviction pattern
                // [a-f0-9]{64} expects.
                builder.append(Character.forDigit((item & 255) >>> 4, 16));
                builder.append(Character.forDigit(item & 15, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }
}
