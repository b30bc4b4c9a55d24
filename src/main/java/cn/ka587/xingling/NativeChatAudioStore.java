/*
 * Caches voice-message audio per signed-in account in a no-backup directory, merging concurrent
 * requests for the same clip and reporting every result on the main thread. Each entry point
 * builds a Request whose key is a SHA-256 of the account and absolute URL. obtain registers a Work
 * in inFlight under LOCK and queues run on a small pool, which reuses the cached file or fetches,
 * measures and publishes it. Listeners get null when the account changed, the work was revoked or
 * the file is gone. FILES guards directory setup, publishing, pruning and deletion.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class NativeChatAudioStore {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Two fixed threads and a queue of 48; once the queue is full, execute throws
	 * RejectedExecutionException, which callers turn into a null result or ignore.
	 */
	private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(48),
			task -> new Thread(task, "xingling-chat-audio"));
	private static final Object LOCK = new Object(), FILES = new Object();
	private static final HashMap<String, Work> inFlight = new HashMap<>();
	/**
	 * Access-ordered, so iteration starts at the least recently used key, which obtain drops once
	 * more than 512 keys are held.
	 */
	private static final LinkedHashMap<String, Boolean> prefetched = new LinkedHashMap<>(32, .75f, true);
	/**
	 * 128 MiB, counted over .audio files only and not their duration sidecars.
	 */
	private static final long BUDGET = 128L << 20;
	private static final int BUFFER = 32 << 10;
	static final String DIRECTORY = "chat-audio-v2";
	/**
	 * Guarded by FILES; becomes true after the first sweep of stale .part files in this process.
	 */
	private static boolean cleaned;

	private NativeChatAudioStore() {
	}

	static {
		IO.allowCoreThreadTimeOut(true);
	}

	/**
	 * Returns 64 lowercase hex characters; the checked digest exception is rethrown unchecked.
	 */
	private static String digest(String value) {
		try {
			byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			char[] out = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				// High nibble, then low nibble: a byte of 0xAF yields "a" then "f".
				out[i * 2] = "0123456789abcdef".charAt(bytes[i] >>> 4 & 15);
				out[i * 2 + 1] = "0123456789abcdef".charAt(bytes[i] & 15);
			}
			return new String(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An empty result means there is no cacheable account: no cookie, no xingling_session part, an
	 * empty token or the placeholder token. Otherwise the value is the service string and the
	 * token's subject joined by a newline.
	 */
	private static String account(NativeApiClient api, String cookie) {
		if (api == null || cookie == null) return "";
		for (String part : cookie.split(";")) {
			part = part.trim();
			if (!part.startsWith("xingling_session=")) continue;
			String token = part.substring("xingling_session=".length());
			if (token.isEmpty() || "native-login-present".equals(token)) return "";
			return api.chatAudioService() + '\n' + NativeChatHistoryCache.subject(token);
		}
		return "";
	}

	private static Request request(NativeApiClient api, String media) {
		// Rejects null, empty or over-long media references (more than 8192 chars) and callers
		// with no session.
		if (api == null || media == null || media.isEmpty() || media.length() > 8192) return null;
		String cookie = api.chatAudioCookie(), account = account(api, cookie);
		return account.isEmpty() ? null : new Request(api, cookie, account, media);
	}

	static String key(NativeApiClient api, String media) {
		Request request = request(api, media);
		return request == null ? "" : request.key;
	}

	/**
	 * Joins running work if any, otherwise reports an existing file without refreshing its
	 * timestamp. When there is no valid request, no file or the queue is full, the result is never
	 * called.
	 */
	static void inspect(NativeApiClient api, String media, Result result) {
		Request request = request(api, media);
		if (request == null) return;
		synchronized (LOCK) {
			Work work = inFlight.get(request.key);
			if (work != null) {
				work.listeners.add(result);
				return;
			}
		}
		if (!request.file.isFile()) return;
		try {
			IO.execute(() -> deliver(request, result, local(request.file, false)));
		} catch (RejectedExecutionException ignored) {
		}
	}

	static void prefetch(NativeApiClient api, String media, Result result) {
		obtain(request(api, media), result, true);
	}

	static void get(NativeApiClient api, String media, Result result) {
		obtain(request(api, media), result, false);
	}

	static void download(NativeApiClient api, String media, NativeApiClient.FileCallback callback) {
		get(api, media, clip -> callback.onResult(clip == null ? null : clip.file));
	}

	/**
	 * Warm requests skip keys already prefetched whose file still exists and only inspect them, so
	 * scrolling does not re-download clips.
	 */
	private static void obtain(Request request, Result result, boolean warm) {
		if (request == null) {
			if (result != null) MAIN.post(() -> result.accept(null));
			return;
		}
		synchronized (LOCK) {
			Work work = inFlight.get(request.key);
			if (work != null) {
				if (result != null) work.listeners.add(result);
				return;
			}
			// Warm requests for clips already prefetched and still on disk only read the existing
			// file, passing the absolute URL back through inspect.
			if (warm && prefetched.containsKey(request.key) && request.file.isFile()) {
				if (result != null) inspect(request.api, request.url, result);
				return;
			}
			Work created = new Work(request);
			if (result != null) created.listeners.add(result);
			inFlight.put(request.key, created);
			try {
				IO.execute(() -> run(created));
				// The prefetch mark is recorded only after the pool accepted the task.
				if (warm) {
					prefetched.put(request.key, Boolean.TRUE);
					if (prefetched.size() > 512) prefetched.remove(prefetched.keySet().iterator().next());
				}
			} catch (RejectedExecutionException e) {
				// Rolls back the registration so a later call can try again.
				inFlight.remove(request.key);
				if (result != null) deliver(request, result, null);
			}
		}
	}

	private static void run(Work work) {
		Request request = work.request;
		Clip clip = null;
		try {
			// local with touch refreshes the modification time, so prune treats a reused clip as
			// recent.
			if (!work.revoked && request.current()) {
				clip = local(request.file, true);
				if (clip == null) clip = fetch(work);
			}
		} catch (Exception e) {
			Log.d("XinglingChatAudio", "Voice cache unavailable: " + e.getClass().getSimpleName());
		} finally {
			synchronized (LOCK) {
				// Removed under LOCK before notifying, so no listener can be added to the list
				// while it is being iterated below.
				inFlight.remove(request.key);
			}
			for (Result result : work.listeners) {
				Clip delivered = clip;
				// Rechecked on the main thread, because eviction, an account switch or pruning may
				// happen between the fetch and delivery.
				MAIN.post(() -> result.accept(work.revoked || !request.current() || delivered == null
						|| !delivered.file.isFile() ? null : delivered));
			}
		}
	}

	private static void deliver(Request request, Result result, Clip clip) {
		MAIN.post(() -> result.accept(request.current() ? clip : null));
	}

	/**
	 * The sidecar "<key>.audio.ms" holds the duration as one 8-byte long.
	 */
	private static File meta(File file) {
		return new File(file.getParentFile(), file.getName() + ".ms");
	}

	private static Clip local(File file, boolean touch) {
		// A missing or empty file is a miss; a missing or unreadable sidecar leaves the duration
		// at 0.
		if (!file.isFile() || file.length() <= 0) return null;
		long duration = 0;
		try (DataInputStream in = new DataInputStream(new FileInputStream(meta(file)))) {
			duration = in.readLong();
		} catch (IOException ignored) {
		}
		if (touch) file.setLastModified(System.currentTimeMillis());
		return new Clip(file, Math.max(0, duration));
	}

	private static Clip fetch(Work work) throws Exception {
		Request request = work.request;
		File dir = request.file.getParentFile(), part = null;
		synchronized (FILES) {
			if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create audio cache");
			if (!cleaned) {
				// Once per process, remove staging files left behind by earlier downloads.
				File[] parts = dir.listFiles((parent, name) -> name.endsWith(".part"));
				if (parts != null) for (File old : parts) old.delete();
				cleaned = true;
			}
		}
		HttpURLConnection connection = null;
		try {
			URL url = new URL(request.url);
			boolean allow = sameOrigin(url, request.api.chatAudioService())
					|| sameOrigin(url, request.api.chatAudioBase()) || sameOrigin(url, request.api.chatAudioMedia());
			// https is always accepted; plain http only for the three API origins; anything else
			// yields no clip.
			if (!"https".equals(url.getProtocol()) && !(allow && "http".equals(url.getProtocol()))) return null;
			if (allow) {
				// API origins open through the client with the session cookie. Other hosts get a
				// bare connection that does not follow redirects, with 8 s connect and 20 s read
				// timeouts.
				connection = request.api.chatAudioOpen(request.url, request.cookie);
			} else {
				request.api.chatAudioIsolate();
				connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(20000);
			}
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept", "audio/*,application/octet-stream;q=0.9,*/*;q=0.4");
			// Non-200 responses and declared lengths above 32 MiB are refused; an unknown length
			// (-1) passes and is capped while streaming.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
					|| connection.getContentLengthLong() > 32 << 20) return null;
			// Staged beside the cache under a .part name, which the startup sweep removes. The
			// finally block deletes it on every exit; after a successful rename the old path no
			// longer exists.
			part = File.createTempFile(request.key + ".", ".part", dir);
			long total = 0;
			try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[BUFFER];
				for (int n; (n = in.read(buffer)) != -1; ) {
					total += n;
					if (total > 32 << 20) return null;
					out.write(buffer, 0, n);
				}
				if (total == 0) return null;
				// Flushed to disk before measuring and renaming, so a published clip is complete.
				out.getFD().sync();
			}
			long duration = measure(part);
			// A duration of 0 means the file has no readable audio track.
			if (duration <= 0 || !request.current()) return null;
			synchronized (FILES) {
				// evict sets revoked before it deletes under FILES, so either the rename is
				// skipped here or the new file is deleted afterwards.
				if (work.revoked || !part.renameTo(request.file)) return null;
				try (DataOutputStream out = new DataOutputStream(new FileOutputStream(meta(request.file)))) {
					out.writeLong(duration);
				} catch (IOException e) {
					// Without a sidecar the clip stays published, and later reads report duration
					// 0.
					meta(request.file).delete();
				}
				prune(dir, request.file);
			}
			return new Clip(request.file, duration);
		} finally {
			if (part != null) part.delete();
			if (connection != null) connection.disconnect();
		}
	}

	private static boolean sameOrigin(URL target, String base) {
		try {
			URL source = new URL(base);
			return target.getProtocol().equalsIgnoreCase(source.getProtocol())
					&& target.getHost().equalsIgnoreCase(source.getHost())
					&& (target.getPort() < 0 ? target.getDefaultPort() : target.getPort())
					== (source.getPort() < 0 ? source.getDefaultPort() : source.getPort());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns milliseconds only when the retriever reports an audio track; every failure yields 0.
	 */
	private static long measure(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		long duration = 0;
		try {
			retriever.setDataSource(file.getAbsolutePath());
			if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)))
				duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception ignored) {
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
		return duration;
	}

	/**
	 * Deletes the oldest-modified clips, never keep, until the total fits the budget. With 130 MiB
	 * cached and an oldest file of 3 MiB, that file goes, leaving 127 MiB, and the loop stops.
	 */
	private static void prune(File dir, File keep) {
		File[] files = dir.listFiles((parent, name) -> name.endsWith(".audio"));
		if (files == null) return;
		long total = 0;
		for (File file : files) total += file.length();
		if (total <= BUDGET) return;
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		for (File file : files) {
			if (total <= BUDGET) break;
			if (file.equals(keep)) continue;
			long size = file.length();
			if (file.delete()) {
				total -= size;
				meta(file).delete();
			}
		}
	}

	/**
	 * Deletes a cached clip and its duration file, if the file belongs to the audio cache.
	 */
	static void invalidate(File file) {
		if (!owns(file)) return;
		synchronized (FILES) {
			file.delete();
			meta(file).delete();
		}
	}

	/**
	 * Revokes a running download for this account and URL, forgets its prefetch mark and deletes the
	 * cached clip.
	 */
	static void evict(NativeApiClient api, String media) {
		// Marks running work revoked under LOCK before deleting, so its result is discarded.
		Request request = request(api, media);
		if (request == null) return;
		synchronized (LOCK) {
			Work work = inFlight.get(request.key);
			if (work != null) work.revoked = true;
			prefetched.remove(request.key);
		}
		invalidate(request.file);
	}

	/**
	 * Checks only the parent directory's name and the .audio suffix, not the full path.
	 */
	private static boolean owns(File file) {
		return file != null && file.getParentFile() != null && DIRECTORY.equals(file.getParentFile().getName())
				&& file.getName().endsWith(".audio");
	}

	/**
	 * Deletes a file only if it is not a published cache entry.
	 */
	static boolean discardTemporary(File file) {
		return file != null && !owns(file) && file.delete();
	}

	/**
	 * Because the key mixes account and URL, two accounts playing the same URL get separate files.
	 */
	private static final class Request {
		final NativeApiClient api;
		final String cookie;
		final String account;
		final String url;
		final String key;
		final File file;

		Request(NativeApiClient api, String cookie, String account, String media) {
			this.api = api;
			this.cookie = cookie;
			this.account = account;
			url = api.mediaAbsolute(media);
			key = digest(account + '\n' + url);
			Context context = api.chatAudioContext();
			file = new File(new File(context.getNoBackupFilesDir(), DIRECTORY), key + ".audio");
		}

		/**
		 * Recomputed from the live cookie, so it turns false after logout or an account switch.
		 */
		boolean current() {
			return account.equals(NativeChatAudioStore.account(api, api.chatAudioCookie()));
		}
	}

	/**
	 * listeners is guarded by LOCK. revoked is volatile because evict sets it while the pool
	 * thread and the main thread read it.
	 */
	private static final class Work {
		final Request request;
		final List<Result> listeners = new ArrayList<>();
		volatile boolean revoked;

		Work(Request request) {
			this.request = request;
		}
	}

	interface Result {
		void accept(Clip clip);
	}

	/**
	 * duration is in milliseconds, 0 when unknown.
	 */
	static final class Clip {
		final File file;
		final long duration;

		Clip(File file, long duration) {
			this.file = file;
			this.duration = duration;
		}
	}
}
