/*
 * Caches background catalogs, which are small JSON bodies, and MP4 clips on disk under a
 * "memory-cloud-v1" subdirectory, naming each file by the SHA-256 hex of its URL. A catalog is
 * fetched with fetchCatalog and stored by saveCatalog, which writes a temp file, renames it into
 * place and then trims old catalogs. The clip method serves a cached file when its length matches,
 * or downloads and validates a new one, evicts old clips to make room and renames the new file
 * into place. Every directory change happens under one static lock, while network transfers run
 * outside it; a Job lets callers cancel between reads.
 */
package cn.ka587.xingling;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

final class MemoryBackgroundCache {
    /**
     * Upper bound that clip accepts for a declared clip length (50 MiB).
     */
    static final long MAX_CLIP = 50L * 1024L * 1024L;
    /**
     * Combined size of all cached clips, the incoming one included, that reserve allows (96 MiB).
     */
    private static final long MAX_CACHE = 96L * 1024L * 1024L;
    /**
     * Age after which ensureDirectory deletes leftover .part temp files.
     */
    private static final long DAY_Millis = 24L * 60L * 60L * 1000L;
    /**
     * reserve evicts until fewer than this many clips remain, so at most ten exist after a commit.
     */
    private static final int MAX_ENTRIES = 10;
    /**
     * Byte cap applied by smallBody to catalogs read from both the network and disk (64 KiB).
     */
    private static final int MAX_CATALOG = 64 * 1024;
    /**
     * Number of catalog files expireCatalogs leaves in place.
     */
    private static final int KEPT_CATALOGS = 8;
    /**
     * Static rather than per instance, so that checks, evictions and renames made by different
     * cache objects on the same directory cannot interleave.
     */
    private static final Object COMMIT = new Object();
    private final File root;

    MemoryBackgroundCache(File base) { root = new File(base, "memory-cloud-v1"); }

    byte[] readCatalog(String url, Job job) throws Exception {
        // Reads the file saveCatalog wrote for the same URL; a missing file surfaces as the
        // FileNotFoundException from FileInputStream.
        return readSmall(new File(root, "catalog-" + sha256(url) + ".json"), MAX_CATALOG, job);
    }

    byte[] fetchCatalog(String url, Job job) throws Exception {
        HttpURLConnection c = open(url, "application/json");
        try {
            // Only 200 is accepted. Because open disables redirects, a 3xx response also fails
            // here.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Background catalog unavailable");
            }
            try (InputStream in = c.getInputStream()) {
                return smallBody(in, MAX_CATALOG, job);
            }
        } finally {
            c.disconnect();
        }
    }

    void saveCatalog(String url, byte[] body, Job job) throws Exception {
        synchronized (COMMIT) {
            job.check();
            ensureDirectory();
            File out = new File(root, "catalog-" + sha256(url) + ".json");
            File tmp = File.createTempFile("catalog-", ".part", root);
            try {
                try (FileOutputStream file = new FileOutputStream(tmp)) {
                    file.write(body);
                }
                // Checked again after the write, so a job cancelled meanwhile never publishes its
                // catalog.
                job.check();
                if (!tmp.renameTo(out)) throw new IOException("Catalog cache unavailable");
                expireCatalogs(out);
            } finally {
                tmp.delete(); // Removes the temp file when it was not renamed.
            }
        }
    }

    /**
     * Reuse rule: a file already at the URL's name is served only when its length equals size, and
     * otherwise it is deleted. The lock is released for the download, so two calls for one URL can
     * both download, and the commit step settles which file stays.
     */
    File clip(String url, long size, String expectedSha, Job job) throws Exception {
        if (size < 12L || size > MAX_CLIP) {
            throw new IOException("Invalid background length");
        }
        File out = new File(root, sha256(url) + ".mp4");
        synchronized (COMMIT) {
            job.check();
            // The cache hit matches on URL hash and length only, so expectedSha is not recomputed
            // here.
            if (out.isFile() && out.length() == size) {
                // Refresh the cache age before serving.
                out.setLastModified(System.currentTimeMillis());
                return out;
            }
            if (out.exists()) {
                out.delete();
            }
            ensureDirectory();
        }

        HttpURLConnection c = open(url, "video/mp4");
        File tmp = null;
        try {
            job.check();
            int code = c.getResponseCode();
            String type = c.getContentType();
            // getContentLength is -1 when the header is absent. In that case only the streamed
            // byte count is compared with size.
            long advertised = c.getContentLength();
            // Parameters after ';' are dropped before the type is compared, so "video/mp4;
            // codecs=x" is accepted.
            if (code != HttpURLConnection.HTTP_OK || type == null
                    || !"video/mp4".equalsIgnoreCase(type.split(";", 2)[0].trim())
                    || (advertised >= 0L && advertised != size)) {
                throw new IOException("Invalid background response");
            }
            // Created inside root, so the later rename stays within one directory.
            tmp = File.createTempFile("clip-", ".part", root);
            long received = 0L;
            // An empty expectedSha turns off hashing.
            MessageDigest digest = expectedSha.isEmpty()
                    ? null : MessageDigest.getInstance("SHA-256");
            byte[] head = new byte[8];
            // A 45-second overall limit on top of the 9-second read timeout from open. It is
            // checked only between reads, so one blocked read can overrun it by up to that read
            // timeout.
            long deadline = System.nanoTime() + 45L * 1000L * 1000L * 1000L;
            try (InputStream in = c.getInputStream(); FileOutputStream file = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[32 * 1024];
                while (true) {
                    job.check();
                    if (System.nanoTime() >= deadline) {
                        throw new IOException("Background download timed out");
                    }
                    int read = in.read(buffer);
                    if (read < 0) break;
                    long total = received + read;
                    // Stops as soon as the stream passes the declared size, without writing the
                    // excess.
                    if (total > size) throw new IOException("Background too large");
                    if (received < 8L) {
                        // Fills head even when the first reads are short. For example, with
                        // received 3 and read 100, keep is 5 and the bytes land in head[3..7].
                        int keep = (int) Math.min(read, 8 - received);
                        System.arraycopy(buffer, 0, head, (int) received, keep);
                    }
                    file.write(buffer, 0, read);
                    if (digest != null) digest.update(buffer, 0, read);
                    received = total;
                }
            }
            // Checks the length, the MP4 'ftyp' box and the optional SHA-256.
            if (received != size || head[4] != 'f' || head[5] != 't' || head[6] != 'y'
                    || head[7] != 'p' || (digest != null && !expectedSha.equals(hex(digest.digest())))) {
                throw new IOException("Incomplete or invalid video");
            }
            // Reserve space and commit under the cache lock.
            synchronized (COMMIT) {
                job.check();
                // Another call may have committed the same URL during this download. If a file of
                // equal length is already there, it is kept and tmp is removed in the finally
                // block.
                if (!out.isFile() || out.length() != received) {
                    reserve(received);
                    if (!tmp.renameTo(out)) throw new IOException("Cannot commit background cache");
                }
                out.setLastModified(System.currentTimeMillis());
            }
            return out;
        } finally {
            c.disconnect();
            // After a successful rename tmp no longer exists, so this delete only matters on
            // failure paths.
            if (tmp != null) tmp.delete();
        }
    }

    /**
     * Returns the path whether or not the file exists, so callers must check it themselves.
     */
    File cachedClip(String url) throws Exception {
        // Lock-free lookup by name only.
        return new File(root, sha256(url) + ".mp4");
    }

    private void ensureDirectory() throws IOException {
        // isDirectory is checked again after mkdirs fails, so a directory created concurrently is
        // not treated as an error.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new IOException("Background cache unavailable");
        }
        // Only .part files older than a day are removed; younger ones may belong to a download
        // still running outside the lock.
        File[] parts = root.listFiles((dir, name) -> name.endsWith(".part"));
        if (parts != null) {
            for (File part : parts) {
                if (System.currentTimeMillis() - part.lastModified() > DAY_Millis) part.delete();
            }
        }
    }

    private void reserve(long incoming) throws IOException {
        // The pattern matches only clip names, so temp and catalog files are neither counted nor
        // evicted.
        File[] files = root.listFiles((dir, name) -> name.matches("[0-9a-f]{64}\\.mp4"));
        if (files == null) throw new IOException("Background cache unavailable");
        long total = incoming;
        int count = files.length;
        for (File old : files) total += old.length();
        // Oldest modification time first. clip refreshes the time on every hit and commit, so this
        // evicts the least recently used clip.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File old : files) {
            // Example: ten clips totalling 80 MiB and 20 MiB incoming gives total 100 MiB and
            // count 10. Deleting a 5 MiB oldest clip leaves 95 MiB and 9 clips, so the loop stops.
            if (count < MAX_ENTRIES && total <= MAX_CACHE) break;
            long bytes = old.length();
            if (old.delete()) {
                total -= bytes;
                count--;
            }
        }
        // A failed delete leaves count and total unchanged, so the limits can still be exceeded
        // here.
        if (count >= MAX_ENTRIES || total > MAX_CACHE) {
            throw new IOException("Background cache is full");
        }
    }

    private void expireCatalogs(File current) {
        File[] files = root.listFiles(
                (dir, name) -> name.matches("catalog-[0-9a-f]{64}\\.json"));
        if (files == null || files.length <= KEPT_CATALOGS) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        int count = files.length;
        for (File old : files) {
            // The just-saved catalog is skipped even when it sorts oldest. With ten catalogs, the
            // two oldest other files are deleted.
            if (count <= KEPT_CATALOGS || current.equals(old)) continue;
            if (old.delete()) count--;
        }
    }

    private static byte[] readSmall(File file, int max, Job job) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return smallBody(in, max, job);
        }
    }

    /**
     * Checks the job before each 4 KiB read. A body of exactly max bytes is allowed, but one byte
     * more throws.
     */
    private static byte[] smallBody(InputStream in, int max, Job job) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            job.check();
            int read = in.read(buffer);
            if (read < 0) return body.toByteArray();
            if (body.size() + read > max) throw new IOException("Background catalog too large");
            body.write(buffer, 0, read);
        }
    }

    private static HttpURLConnection open(String value, String accept) throws IOException {
        URL url = new URL(value);
        String host = url.getHost();
        // HTTPS is allowed to any host, while plain HTTP is allowed only for two fixed hosts; URLs
        // with user info or a fragment are refused.
        if (url.getUserInfo() != null || url.getRef() != null
                || (!"https".equals(url.getProtocol()) && !("http".equals(url.getProtocol())
                && ("127.0.0.1".equals(host) || "10.0.2.2".equals(host))))) {
            throw new IOException("Invalid background server");
        }
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(9000);
        c.setUseCaches(false);
        // With redirects off, the host checked above is the only host contacted.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", accept);
        // Asking for identity encoding keeps received byte counts comparable with Content-Length
        // and the declared size.
        c.setRequestProperty("Accept-Encoding", "identity");
        return c;
    }

    /**
     * Produces 64 lowercase hex characters, which is the form that the name patterns in reserve
     * and expireCatalogs match.
     */
    private static String sha256(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] data) {
        StringBuilder value = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // High nibble first, so the byte 0xA5 becomes "a5".
            value.append("0123456789abcdef".charAt((b & 0xff) >>> 4))
                    .append("0123456789abcdef".charAt(b & 0xf));
        }
        return value.toString();
    }

    /**
     * Shared between the caller and the worker. cancel may be called from any thread thanks to the
     * volatile flag, and check also fails on thread interrupt without clearing the interrupt flag.
     */
    static final class Job {
        private volatile boolean cancelled;
        void cancel() { cancelled = true; }
        void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new IOException("Background request canceled");
            }
        }
    }
}
