/*
 * Holds the user's custom chat theme: a Config is one normalised int per Key plus an optional
 * picture file name. The saved state is an applied config, an editable draft and an enabled flag.
 * It lives in a JSON index under the no-backup files directory and is cached in a static State
 * after the first read. Each successful write replaces that cache. The state methods are
 * synchronized on the class. Pictures come from a content URI or the current chat background, are
 * scaled to at most 1680 px, and are saved as WebP under random names. They are kept in a 24 MiB
 * bitmap cache.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.LruCache;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Native-owned chat theme drafts, applied palettes, and local picture assets. */
final class NativeDiyChatTheme {
    /**
     * Each ordinal indexes Config's value array, while JSON stores values under the constant
     * names, so saved files are matched by name and a missing name keeps its default.
     */
    enum Key {
        OWN, OTHER, BUBBLE_ALPHA, INK, TYPE_SIZE, INPUT, INPUT_ALPHA, SHAPE, RADIUS,
        WALL, WALL_ALPHA, TOP, TOP_END, GRADIENT, ANGLE, FROST, FROST_LEVEL,
        GLASS, GLASS_LEVEL, BUTTON_ALPHA, WALL_END, WALL_GRADIENT, WALL_ANGLE,
        PHOTO_BLUR, WALL_FROST, WALL_FROST_LEVEL, WALL_GLASS, WALL_GLASS_LEVEL
    }

    static final class Config {
        /**
         * All slots start at zero, which is not a usable theme; start from defaults() when a
         * complete config is needed.
         */
        private final int[] values = new int[Key.values().length];
        /**
         * Empty means no picture; when loading from JSON only names accepted by validName are
         * kept.
         */
        String photo = "";

        int get(Key key) { return values[key.ordinal()]; }
        boolean on(Key key) { return get(key) != 0; }

        /**
         * Every value is normalised by key before storing, for example RADIUS 40 becomes 32,
         * TYPE_SIZE 10 becomes 12, a color 0x123456 becomes 0xff123456, and an unlisted percentage
         * key such as BUBBLE_ALPHA 150 becomes 100; returns this for chaining.
         */
        Config set(Key key, int value) {
            switch (key) {
                case SHAPE: value = clamp(value, 0, 3); break;
                case RADIUS: value = clamp(value, 0, 32); break;
                case TYPE_SIZE: value = clamp(value, 12, 28); break;
                case GRADIENT: case FROST: case GLASS:
                case WALL_GRADIENT: case WALL_FROST: case WALL_GLASS: value = clamp(value, 0, 1); break;
                case ANGLE: case WALL_ANGLE: value = clamp(value, 0, 360); break;
                case OWN: case OTHER: case INK: case INPUT:
                case WALL: case WALL_END: case TOP: case TOP_END: value = value | 0xff000000; break;
                default: value = clamp(value, 0, 100);
            }
            values[key.ordinal()] = value;
            return this;
        }

        /**
         * The value array is copied element by element, so editing the copy never alters the
         * cached state.
         */
        Config copy() {
            Config copy = new Config();
            System.arraycopy(values, 0, copy.values, 0, values.length);
            copy.photo = photo;
            return copy;
        }

        boolean same(Config other) {
            return other != null && photo.equals(other.photo) && Arrays.equals(values, other.values);
        }

        JSONObject json() throws JSONException {
            JSONObject out = new JSONObject().put("photo", photo);
            for (Key key : Key.values()) out.put(key.name(), get(key));
            return out;
        }

        /**
         * Starts from defaults so keys absent from the file keep default values, and passes each
         * stored value through set so out-of-range numbers are clamped; a null object yields null,
         * which read treats as no config.
         */
        static Config from(Context context, JSONObject in) {
            if (in == null) return null;
            Config out = defaults(context);
            for (Key key : Key.values()) out.set(key, in.optInt(key.name(), out.get(key)));
            String photo = in.optString("photo");
            if (validName(photo)) out.photo = photo;
            return out;
        }
    }

    /**
     * Cached snapshot of the index file; enabled is only true when applied is present.
     */
    private static final class State {
        Config applied, draft;
        boolean enabled;
    }

    private static final int MAX_SIDE = 1680;
    private static final int MAX_SOURCE = 40 * 1024 * 1024;
    /**
     * Null until the first read; afterwards the state is served from memory and only write
     * replaces it.
     */
    private static State store;
    /**
     * Bounded by total bitmap bytes rather than entry count.
     */
    private static final LruCache<String, Bitmap> PHOTOS =
        new LruCache<String, Bitmap>(24 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
        };

    private NativeDiyChatTheme() {}

    /**
     * Colors are blends of the current palette; for example OWN moves the background 24% toward
     * the accent on light palettes and 32% otherwise, and WALL uses the background override color
     * unless it is zero.
     */
    static Config defaults(Context context) {
        NativeTheme.Palette palette = NativeTheme.current(context);
        int photo = NativeTheme.backgroundOverride(context);
        return new Config()
            .set(Key.OWN, mix(palette.background, palette.accent, palette.light ? .24f : .32f))
            .set(Key.OTHER, mix(palette.background, palette.text, palette.light ? .045f : .12f))
            .set(Key.BUBBLE_ALPHA, 100).set(Key.INK, palette.text).set(Key.TYPE_SIZE, 15)
            .set(Key.INPUT, mix(palette.background, palette.text, palette.light ? 0f : .1f))
            .set(Key.INPUT_ALPHA, 100).set(Key.SHAPE, palette.id.startsWith("wechat-") ? 2 : 0)
            .set(Key.RADIUS, 16).set(Key.WALL, photo == 0 ? palette.background : photo).set(Key.WALL_ALPHA, 100)
            .set(Key.WALL_END, mix(palette.background, palette.accent, palette.light ? .24f : .35f))
            .set(Key.WALL_GRADIENT, 0).set(Key.WALL_ANGLE, 125).set(Key.PHOTO_BLUR, 0)
            .set(Key.WALL_FROST, 0).set(Key.WALL_FROST_LEVEL, 55)
            .set(Key.WALL_GLASS, 0).set(Key.WALL_GLASS_LEVEL, 50)
            .set(Key.TOP, mix(palette.background, palette.accent, palette.light ? .08f : .12f))
            .set(Key.TOP_END, mix(palette.background, palette.accent, palette.light ? .24f : .3f))
            .set(Key.GRADIENT, 0).set(Key.ANGLE, 105).set(Key.FROST, 0).set(Key.FROST_LEVEL, 55)
            .set(Key.GLASS, 0).set(Key.GLASS_LEVEL, 48).set(Key.BUTTON_ALPHA, 100);
    }

    /**
     * Returns the cached instance itself, so a caller that mutates it changes the in-memory theme
     * without saving it.
     */
    static synchronized Config active(Context context) {
        State state = read(context); return state.enabled ? state.applied : null;
    }

    /**
     * Falls back from draft to applied to defaults and always hands out a copy that is free to
     * edit.
     */
    static synchronized Config draft(Context context) {
        State state = read(context); Config source = state.draft != null ? state.draft : state.applied;
        return source == null ? defaults(context) : source.copy();
    }

    static synchronized String savedPhoto(Context context) {
        Config applied = read(context).applied; return applied == null ? "" : applied.photo;
    }

    static synchronized boolean remember(Context context, Config draft) {
        // An unchanged draft counts as success without touching disk; otherwise applied and
        // enabled are carried over unchanged.
        State state = read(context); if (draft.same(state.draft)) return true;
        return write(context, draft.copy(), state.applied, state.enabled);
    }

    static synchronized boolean apply(Context context, Config applied) {
        // One copy is stored as both draft and applied, and the theme becomes enabled.
        applied = applied.copy(); return write(context, applied, applied, true);
    }

    static synchronized boolean disable(Context context) {
        State state = read(context);
        // Already disabled returns true with no write; otherwise draft and applied are kept and
        // only the flag is cleared.
        return !state.enabled || write(context, state.draft, state.applied, false);
    }

    /**
     * A missing or unreadable file gives an empty, disabled State that is still cached, so it is
     * not reread until a write replaces it.
     */
    private static State read(Context context) {
        if (store != null) return store;
        State state = new State();
        AtomicFile file = index(context);
        try (InputStream input = file.openRead();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            // The index is read with a 64 KiB cap.
            transfer(input, buffer, 64 * 1024);
            JSONObject json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            state.applied = Config.from(context, json.optJSONObject("applied"));
            state.draft = Config.from(context, json.optJSONObject("draft"));
            state.enabled = state.applied != null && json.optBoolean("enabled");
        } catch (IOException | JSONException ignored) {}
        return store = state;
    }

    /**
     * AtomicFile writes to a new file and only replaces the old one in finishWrite, after the sync
     * has flushed the data; the cache changes only after that succeeds, so on failure the old
     * state and the old file stay in place.
     */
    private static boolean write(Context context, Config draft, Config applied, boolean enabled) {
        AtomicFile file = index(context);
        FileOutputStream output = null;
        try {
            JSONObject json = new JSONObject().put("schema", 1).put("enabled", enabled);
            if (draft != null) json.put("draft", draft.json());
            if (applied != null) json.put("applied", applied.json());
            File directory = directory(context);
            if (!directory.isDirectory() && !directory.mkdirs()) return false;
            output = file.startWrite();
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync(); file.finishWrite(output); output = null;
            State state = new State();
            state.draft = draft; state.applied = applied; state.enabled = enabled;
            store = state; return true;
        } catch (IOException | JSONException ignored) {
            // failWrite discards the partly written new file.
            if (output != null) file.failWrite(output); return false;
        }
    }

    /**
     * Only generated photo names are considered, and a file still referenced by the applied config
     * or the draft is kept.
     */
    static synchronized void forgetIfUnused(Context context, String photo) {
        if (!validName(photo)) return;
        State state = read(context);
        if (photo.equals(state.applied == null ? null : state.applied.photo)
            || photo.equals(state.draft == null ? null : state.draft.photo)) return;
        PHOTOS.remove(photo); new File(directory(context), photo).delete();
    }

    /**
     * Cache first, then decode from disk; a failed decode returns null and caches nothing.
     */
    static Bitmap photo(Context context, Config config) {
        if (!validName(config.photo)) return null;
        Bitmap cached = PHOTOS.get(config.photo); if (cached != null) return cached;
        Bitmap loaded = BitmapFactory.decodeFile(new File(directory(context), config.photo).getPath());
        if (loaded != null) PHOTOS.put(config.photo, loaded);
        return loaded;
    }

    static String importPhoto(Context context, Uri uri, boolean useCurrentWallpaper) throws IOException {
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot open local theme folder");

        Bitmap source;
        if (useCurrentWallpaper) {
            source = NativeChatBackground.load(context);
        } else {
            // Only content URIs are accepted as picture sources.
            if (uri == null || !"content".equals(uri.getScheme())) {
                throw new IOException("Invalid picture source");
            }
            // The picked data is first copied into a temporary file in the theme folder, capped at
            // 40 MiB, then decoded from there; the finally block removes the temporary file
            // whether decoding succeeds or throws.
            File temporary = File.createTempFile("select-", ".tmp", directory);
            try {
                try (InputStream input = context.getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    if (input == null) throw new IOException("Image unavailable");
                    transfer(input, output, MAX_SOURCE);
                }
                source = ImageDecoder.decodeBitmap(ImageDecoder.createSource(temporary), (decoder, info, ignored) -> {
                    Size size = info.getSize();
                    int width = size.getWidth();
                    int height = size.getHeight();
                    // Sizes are rejected before any pixels are allocated; a 4000 by 3000 image (12
                    // million pixels) passes.
                    if (width <= 0 || height <= 0 || (long) width * height > 160_000_000L) {
                        throw new IllegalArgumentException("Image too large");
                    }
                    // Downscale only: for 4000 by 3000 the scale is 1680/4000 = 0.42, giving 1680
                    // by 1260, while smaller images keep scale 1.
                    float scale = Math.min(1f, MAX_SIDE / (float) Math.max(width, height));
                    decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)));
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                });
            } finally {
                temporary.delete();
            }
        }
        if (source == null) throw new IOException("Unreadable image");
        int max = Math.max(source.getWidth(), source.getHeight());
        // Needed for the current-wallpaper path, which does not pass through the decoder's size
        // limit; for example 2000 by 1000 becomes 1680 by 840.
        if (max > MAX_SIDE) {
            float scale = MAX_SIDE / (float) max;
            source = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        }

        // A UUID string is 36 characters of lowercase hex and dashes, so the name matches
        // validName.
        String name = "photo-" + UUID.randomUUID() + ".webp";
        File target = new File(directory, name);
        try (FileOutputStream output = new FileOutputStream(target)) {
            if (!source.compress(Bitmap.CompressFormat.WEBP_LOSSY, 88, output)) {
                throw new IOException("Cannot save photo");
            }
            output.getFD().sync();
        } catch (IOException error) {
            target.delete();
            throw error;
        }
        // Caching the bitmap now lets an immediate photo() call skip decoding the file.
        PHOTOS.put(name, source);
        return name;
    }

    private static AtomicFile index(Context context) {
        return new AtomicFile(new File(directory(context), "theme.json"));
    }

    private static File directory(Context context) {
        // Files in the no-backup directory are excluded from automatic backup.
        return new File(context.getNoBackupFilesDir(), "chat-theme-diy");
    }

    private static boolean validName(String name) {
        return name != null && name.matches("photo-[a-f0-9-]{36}\\.webp");
    }

    /**
     * Throws once the running total exceeds the limit, before writing that chunk, so the output
     * never holds more than limit bytes.
     */
    private static void transfer(InputStream input, OutputStream output, int limit) throws IOException {
        byte[] buffer = new byte[8192]; int total = 0;
        for (int count; (count = input.read(buffer)) != -1; ) {
            total += count; if (total > limit) throw new IOException("File too large");
            output.write(buffer, 0, count);
        }
    }

    static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Blends each RGB channel linearly and forces full alpha; for example white toward black at
     * 0.25 gives round(255 × 0.75) = 191 per channel, which is 0xffbfbfbf.
     */
    static int mix(int start, int end, float amount) {
        float inverse = 1f - amount;
        int red = Math.round(((start >>> 16) & 255) * inverse + ((end >>> 16) & 255) * amount);
        int green = Math.round(((start >>> 8) & 255) * inverse + ((end >>> 8) & 255) * amount);
        int blue = Math.round((start & 255) * inverse + (end & 255) * amount);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }
}
