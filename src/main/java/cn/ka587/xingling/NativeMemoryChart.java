/*
 * A custom Android view that draws memory rows as planets and chat rows as stars in a rotatable 3D
 * star chart, linked by curved arcs with moving light heads. setRows turns JSON rows into Node and
 * Edge objects and marks the projection dirty. When it is dirty, onDraw calls project() to place
 * every node and cache the camera; on each frame orbitNodes then moves stars and planets along
 * their orbits before the layers are painted back to front. Drags rotate the chart and two-finger
 * gestures pan, zoom and turn it. A tap reports the row under it through the Listener, and a
 * double tap on empty space toggles the tools. Bitmap art is decoded on a shared background thread
 * and handed back on the main thread.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeMemoryChart extends View {
    /**
     * show receives the JSON row of the tapped planet, star or arc head; toggleTools fires on a
     * quick double tap on empty space.
     */
    interface Listener { void show(JSONObject item); void toggleTools(); }
    /**
     * setRows keeps at most this many memory rows, and at most CHAT_PREVIEW chat rows.
     */
    static final int MEMORY_PAGE = 37;
    static final int CHAT_PAGE = 64;
    static final int CHAT_PREVIEW = 128;
    /**
     * One worker thread for every chart instance, so asset decodes run one at a time and never on
     * the UI thread.
     */
    private static final ExecutorService ART_LOADER = Executors.newSingleThreadExecutor();
    /**
     * Process-wide caches, so a new chart reuses bitmaps that another chart already decoded until
     * they are garbage collected. They are volatile because the worker thread writes them and the
     * main thread reads them.
     */
    private static volatile WeakReference<Art> sharedArt = new WeakReference<>(null);
    private static volatile WeakReference<Bitmap> sharedStar = new WeakReference<>(null);
    private static final float CONTENT_FRACTION = .86f, TURN = (float) (Math.PI * 2);
    /**
     * Number of background dust specks baked into the field bitmap.
     */
    private static final int FAR = 1080;
    /**
     * Marks a timestamp that was missing or failed to parse; lightAt treats a node with it as
     * never fading.
     */
    private static final long UNKNOWN_TIME = Long.MIN_VALUE;
    /**
     * Eight glow colours; glow and stars hold one pre-rendered bitmap per entry, and a chat node's
     * color indexes this array.
     */
    private static final int[] PALETTE = {0xff7fdcff, 0xffbe9aff, 0xffff89c8, 0xffffd291, 0xff73f5da,
            0xffff937f, 0xffb7ef7a, 0xffffaf6d};
    /**
     * Ascending depth means far to near, because place() gives larger depth a larger perspective
     * factor, so nearer nodes are painted last and sit on top.
     */
    private static final Comparator<Node> BACK_TO_FRONT = Comparator.comparingDouble(node -> node.depth);

    /**
     * Any of the three bitmaps may be null when its asset is missing or fails the size check;
     * every drawing path checks before use.
     */
    private static final class Art { final Bitmap atlas, nebula, vortexMap; Art(Bitmap atlas, Bitmap nebula, Bitmap vortexMap) { this.atlas = atlas; this.nebula = nebula; this.vortexMap = vortexMap; } }
    /**
     * A tilted elliptical ring drawn around a memory planet. Its fixed traits are derived from the
     * node seed and ring index through chance, so a row always gets the same rings.
     */
    private static final class Orbit {
        final boolean primary; final int direction, period; final float phase, radius, roll, initialSquash;
        float rotation, squash;
        Orbit(int seed, int ring) {
            // Only ring 0 is primary (thicker, brighter). Direction flips with the parity of seed
            // + ring, so a second ring spins opposite to the first.
            primary = ring == 0; direction = ((seed + ring) & 1) == 0 ? 1 : -1;
            // Marker period falls between 2150 and 5900 ms, because chance returns values in [0,
            // 1).
            period = (int) (chance(seed, ring + 63) * 3750) + 2150;
            phase = chance(seed, ring + 29);
            // Radius is a multiple of the planet radius: 1.29 to 1.56 for ring 0, plus 0.41 for
            // each further ring.
            radius = 1.29f + chance(seed, 39) * .27f + ring * .41f;
            roll = ring * 1.17f + (chance(seed, 15) - .5f) * 1.68f;
            initialSquash = .32f + chance(seed, ring + 53) * .29f;
        }
        /**
         * Turns camera yaw and pitch into a canvas rotation in degrees (57.29578 is 180/π). The
         * clamp keeps the ellipse between 0.24 and 0.69 of its width, so it never collapses to a
         * line or grows too round.
         */
        void project(float yaw, float pitch) {
            rotation = (roll + (float) Math.sin(yaw + phase * TURN) * .64f
                    + (float) Math.sin(pitch) * .33f) * 57.29578f;
            squash = clamp(initialSquash + (float) Math.sin(pitch + phase * TURN) * .13f, .24f, .69f);
        }
    }
    /**
     * A memory or chat row in the chart. The final fields are fixed from the seed; depth, screenX,
     * screenY, radius and luminance are rewritten by project() and orbitNodes on every projection.
     */
    static final class Node {
        final float starSize, planetSize; final int orbitPeriod, spinPeriod, direction; final long fadeAt, expiresAt;
        final JSONObject data; final boolean memory, anchor; final float x, y, z; final int color, variant, seed; final long time; final int type; final Orbit[] rings; final float pulsePhase, cloud; final int pulsePeriod;
        float depth, screenX, screenY, radius, luminance = 1f;
        Node(JSONObject data, boolean memory, boolean anchor, float x, float y, float z, int color, int variant, int seed) {
            // Star sizes range from 1.71 to 2.79 and planet sizes from 13 to 16.2; both are later
            // scaled by starScale or planetScale and perspective.
            starSize = 1.71f + chance(seed, 22) * 1.08f; planetSize = 13f + chance(seed, 21) * 3.2f;
            orbitPeriod = 66000 + (int) (chance(seed, 37) * 115000); spinPeriod = 14000 + (int) (chance(seed, 48) * 15000); direction = (seed & 1) == 0 ? 1 : -1;
            // Only chat nodes can fade. Memory nodes skip parsing and keep UNKNOWN_TIME, so
            // lightAt always returns 1 for them.
            fadeAt = memory ? UNKNOWN_TIME : parseTime(data.optString("fade_starts_at", "")); expiresAt = memory ? UNKNOWN_TIME : parseTime(data.optString("expires_at", ""));
            this.data = data; this.memory = memory; this.anchor = anchor; this.x = x; this.y = y; this.z = z; this.color = color; this.variant = variant; this.seed = seed;
            // floorMod keeps the sprite shape in 0..5 even when the id hash is negative.
            time = parseTime(data.optString("created_at", "")); type = Math.floorMod(seed, 6);
            // Anchors and chat nodes get no rings. Other memory nodes get two rings when the seed
            // is divisible by 3 and one otherwise.
            int count = memory && !anchor ? (seed % 3 == 0 ? 2 : 1) : 0; rings = new Orbit[count];
            for (int i = 0; i < rings.length; i++) rings[i] = new Orbit(seed, i);
            // Chat stars pulse with a period of 1680 to 5680 ms, starting at a seeded phase.
            pulsePhase = memory ? 0 : chance(seed, 23) * TURN; pulsePeriod = 1680 + (int) (chance(seed, 31) * 4000);
            // Only chat stars with cloud of at least 0.44 get a wake in drawStarWakes.
            cloud = memory ? 0 : chance(seed, 69);
        }
        /**
         * Returns full light until fadeAt, then eases down with smoothstep to 0.16 at expiresAt
         * and stays there. Halfway through, t = 0.5 gives smoothstep 0.5 and light 1 − 0.42 =
         * 0.58. An unknown fade start, or an expiry not after it, keeps the node at 1.
         */
        float lightAt(long realNow) {
            if (fadeAt == UNKNOWN_TIME || expiresAt <= fadeAt || realNow <= fadeAt) return 1;
            float t = clamp((realNow - fadeAt) / (float) (expiresAt - fadeAt), 0, 1);
            return 1 - .84f * t * t * (3 - 2 * t);
        }
    }
    /**
     * A curved link between two nodes along which animated heads travel. Spine edges chain
     * consecutive memory nodes; the others join a chat star to its chosen memory parent.
     */
    private static final class Edge {
        /**
         * headX and headY keep the head positions from the last frame so hit() can match taps on
         * them. NaN marks an empty slot, and its NaN distance never beats a score.
         */
        final Node a, b; final boolean spine, reverse; final int period; final float phase, bow; final NativeMemorySpectrum.Effect profile; final Path arc = new Path(); final float[] headX = {Float.NaN, Float.NaN}, headY = new float[2]; float cx, cy;
        Edge(Node a, Node b, boolean spine) {
            // The hash mixes both endpoint seeds, so every pair gets its own phase; a phase under
            // 0.45 makes the heads run from b towards a.
            this.a = a; this.b = b; this.spine = spine; int s = a.seed ^ Integer.rotateLeft(b.seed, 13); phase = chance(s, 73); reverse = phase < .45f;
            profile = NativeMemorySpectrum.effect((a.color + (int) (chance(s, 97) * 12)) % 12, (int) (chance(s, 81) * 6));
            // The cycle length is 2450 to 6200 ms before scaling by the profile's pace. Bow moves
            // the control point sideways by up to ±0.095 of the span for spine edges and ±0.165
            // for others.
            period = (int) ((2450 + chance(s, 77) * 3750) * profile.pace); bow = (chance(s, 89) - .5f) * (spine ? .19f : .33f);
        }
        void clearHeads() { headX[0] = headX[1] = Float.NaN; }
        /**
         * A quadratic curve stays inside the triangle of its endpoints and control point, so
         * testing that triangle's bounding box against the view is enough to cull the arc.
         */
        boolean onScreen(int width, int height) {
            return Math.max(Math.max(a.screenX, b.screenX), cx) >= 0 && Math.min(Math.min(a.screenX, b.screenX), cx) <= width
                    && Math.max(Math.max(a.screenY, b.screenY), cy) >= 0 && Math.min(Math.min(a.screenY, b.screenY), cy) <= height;
        }
        /**
         * The control point is the midpoint pushed along the perpendicular (−dy, dx) by bow. For a
         * = (0, 0), b = (100, 0) and bow 0.1 it lands at (50, 10).
         */
        void project() {
            float dx = b.screenX - a.screenX, dy = b.screenY - a.screenY;
            cx = a.screenX + dx * .5f - bow * dy; cy = a.screenY + dy * .5f + bow * dx;
            arc.rewind(); arc.moveTo(a.screenX, a.screenY); arc.quadTo(cx, cy, b.screenX, b.screenY);
        }
    }

    private final Listener listener;
    private final float density, slop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final NativeMemoryVortex vortex = new NativeMemoryVortex();
    private final NativeMemoryGalaxyFlow flow = new NativeMemoryGalaxyFlow();
    private final NativeMemoryMotion motionFx = new NativeMemoryMotion();
    /**
     * Layer switches set through setLayers; planets also hides ordinary memory nodes and the edges
     * attached to them.
     */
    private boolean asteroids = true, planets = true, particles = true, trails = true;
    private final RectF box = new RectF();
    private Art art;
    /**
     * field holds the baked dust layer, rebuilt by bakeField only after a size change.
     */
    private android.graphics.Bitmap starArt, field;
    private final android.graphics.Bitmap[] glow = new android.graphics.Bitmap[PALETTE.length];
    private final android.graphics.Bitmap[][] stars = new android.graphics.Bitmap[PALETTE.length][6];
    private final Rect tile = new Rect();
    private LinearGradient dim;
    /**
     * ordered holds both lists and is sorted back to front; onDraw paints in this order and hit()
     * scans it in reverse, nearest first.
     */
    private final List<Node> memory = new ArrayList<>(), chat = new ArrayList<>(), ordered = new ArrayList<>();
    private final List<Edge> edges = new ArrayList<>();
    /**
     * Each dust speck stores an x fraction, a y fraction and a 0..1 value that sets both its size
     * and its opacity.
     */
    private final float[][] dust = new float[FAR][3];
    /**
     * The two Attempted flags ensure each chart instance asks for each art set only once.
     */
    private boolean fieldDirty = true, artAttempted = false, starArtAttempted = false, active = false, animate = false;
    private final Runnable frame = this::invalidate;

    /**
     * origin is the permanent memory row drawn as the central vortex rather than as a planet.
     */
    private JSONObject origin;
    private JSONObject selected;
    /**
     * pressed is the row hit on ACTION_DOWN; it is reported on ACTION_UP only if the finger never
     * moved past slop.
     */
    private JSONObject pressed;
    private boolean projectionDirty = true, lines = true, moved;
    /**
     * pairLength and pairAngle hold the two-finger span and angle from the previous update; a
     * pairLength of 0 means no baseline yet.
     */
    private float downX, downY, yaw = .16f, pitch = .13f, zoom = 1, lastX, lastY, pairLength, pairAngle;
    /**
     * Position and event time of the last tap on empty space, used to detect a double tap; a
     * blankTime of 0 means none is pending.
     */
    private float panX, panY, blankX, blankY;
    /**
     * sceneTime is the animation clock and advances only while animating; a previousFrame of 0
     * tells onDraw to restart timing without adding a step.
     */
    private long previousFrame, sceneTime, blankTime;
    /**
     * Camera values cached by project() for place(): screen centre, half extents, and the cosine
     * and sine of yaw and pitch.
     */
    private float camX, camY, camWidth, camHeight, camCy, camSy, camCp, camSp, starScale, planetScale;

    /**
     * Pre-renders a 72 px glow and six 48 px star shapes for each palette colour, 56 bitmaps in
     * all. It also seeds the dust from the index alone, so the field looks the same every time a
     * chart is built.
     */
    NativeMemoryChart(Context context, Listener listener) {
        super(context);
        this.listener = listener; density = context.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop(); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        int s = 72;
        for (int color = 0; color < PALETTE.length; color++) {
            // Each glow is opaque colour at the centre, about one third alpha at 26% of the
            // radius, and transparent at the edge.
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(s, s, android.graphics.Bitmap.Config.ARGB_8888); glow[color] = bitmap;
            Canvas map = new Canvas(bitmap);
            paint.setShader(new RadialGradient(36, 36, 36, new int[]{PALETTE[color], alpha(PALETTE[color], 85), alpha(PALETTE[color], 0)}, new float[]{0, .26f, 1}, Shader.TileMode.CLAMP));
            map.drawRect(0, 0, s, s, paint); paint.setShader(null);
            for (int shape = 0; shape < 6; shape++) stars[color][shape] = makeStar(PALETTE[color], shape);
        }
        for (int i = 0; i < dust.length; i++) { dust[i][0] = chance(i, 13); dust[i][1] = chance(i, 37); dust[i][2] = chance(i, 71); }
    }
    /**
     * Shapes 2 to 5 get a cross of two flare ovals, tilted for shape 4. Shape 1 shifts its core
     * left and shape 2 enlarges it, and shapes 1 and 5 add a small second core at (33, 17).
     */
    private android.graphics.Bitmap makeStar(int color, int shape) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888); Canvas map = new Canvas(bitmap);
        if (shape != 0 && shape != 1) {
            // The shared paint keeps its shader, so each drawing helper clears it again
            // afterwards.
            int[] flare = {alpha(color, 0), alpha(color, 117), 0xfffbfbff, alpha(color, 117), alpha(color, 0)}; paint.setShader(new LinearGradient(3, 24, 45, 24, flare, null, Shader.TileMode.CLAMP));
            map.save(); map.rotate(shape == 4 ? 38 : 0, 24, 24); map.drawOval(3, 22.6f, 45, 25.4f, paint); map.rotate(shape == 4 ? 70 : 90, 24, 24); map.drawOval(9, 23, 39, 25, paint); map.restore(); paint.setShader(null);
        }
        core(map, color, shape == 1 ? 19 : 24, 24, shape == 2 ? 12 : 9);
        if (shape == 1 || shape == 5) core(map, color, 33, 17, 6);
        return bitmap;
    }
    private void core(Canvas map, int color, float x, float y, float radius) {
        paint.setShader(new RadialGradient(x, y, radius, new int[]{0xffffffff, 0xfffffbec, alpha(color, 197), alpha(color, 0)}, new float[]{0, .26f, .57f, 1}, Shader.TileMode.CLAMP));
        map.drawCircle(x, y, radius, paint); paint.setShader(null);
    }

    /**
     * Reuses the cached art when it is still alive; otherwise decodes the planet atlas, nebula and
     * vortex map on the worker thread. The vortex map is kept only at exactly 1344 × 896, and the
     * atlas must be a 6 × 6 grid of 224 px tiles.
     */
    private void loadArt() {
        if (artAttempted) return; artAttempted = true;
        art = sharedArt.get(); if (art != null) return;
        AssetManager assets = getContext().getAssets(); Handler handler = new Handler(Looper.getMainLooper());
        WeakReference<NativeMemoryChart> holder = new WeakReference<>(this);
        ART_LOADER.execute(() -> {
            // The cache is checked again because another chart's queued task may have filled it
            // before this one ran.
            Art loaded = sharedArt.get();
            if (loaded == null) {
                Bitmap atlas = decodeAtlas(assets, "planets-spectrum-v1.webp", 224, 6, 36); Bitmap vortexMap = decode(assets, "origin-vortex-v2.webp", 1);
                if (vortexMap != null && (vortexMap.getWidth() != 1344 || vortexMap.getHeight() != 896)) { vortexMap.recycle(); vortexMap = null; }
                loaded = new Art(atlas, decode(assets, "nebula-spectrum-v2.webp", 1), vortexMap); sharedArt = new WeakReference<>(loaded);
            }
            // The result is posted to the main thread. The weak reference lets the view be
            // collected while decoding, and a redraw is requested only while attached.
            Art publish = loaded; handler.post(() -> { NativeMemoryChart target = holder.get(); if (target != null) { target.art = publish; if (target.isAttachedToWindow()) target.changed(); } });
        });
    }
    /**
     * The star atlas is needed only when zoomed to at least 1.18 and there are chat stars to draw.
     */
    private boolean wantsStars() { return zoom >= 1.18f && !chat.isEmpty(); }
    private boolean resolvedStars() { return starArt != null && wantsStars(); }

    /**
     * Any failure while opening or decoding returns null, so a missing asset only drops that layer
     * or falls back to simpler drawing.
     */
    private static android.graphics.Bitmap decode(AssetManager assets, String name, int sample) {
        try (InputStream input = assets.open("static/assets/memory-story/" + name)) {
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception ignored) { return null; }
    }
    /**
     * Accepts the sheet only when it is exactly the grid implied by the tile count. For 39 tiles
     * of 112 px in 6 columns that means 7 rows: 672 × 784.
     */
    private static android.graphics.Bitmap decodeAtlas(AssetManager assets, String name, int size, int columns, int count) {
        android.graphics.Bitmap bitmap = decode(assets, name, 1);
        if (bitmap != null && (bitmap.getWidth() != size * columns || bitmap.getHeight() != size * ((count + columns - 1) / columns))) { bitmap.recycle(); return null; }
        return bitmap;
    }
    /**
     * Parses an ISO-8601 timestamp with an offset into epoch milliseconds; empty, malformed or
     * overflowing text yields UNKNOWN_TIME.
     */
    static long parseTime(String value) { try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); } catch (DateTimeParseException | ArithmeticException ignored) { return UNKNOWN_TIME; } }
    /**
     * Replaces the alpha byte of an ARGB colour; value is expected to be in 0..255.
     */
    private static int alpha(int color, int value) { return (color & 0x00ffffff) | (value << 24); }
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Hashes seed and salt into a value in [0, 1) in steps of 1/65536. The same pair always gives
     * the same value, so layouts, sizes and timings stay stable between sessions.
     */
    private static float chance(int seed, int salt) { int value = (seed ^ salt) * 0x45d9f3b; value = (value ^ (value >>> 16)) * 0x45d9f3b; return ((value ^ (value >>> 16)) & 65535) / 65536f; }
    /**
     * Keeps only the fractional part, mapping negatives upward; −0.25 becomes 0.75.
     */
    private static float wrap(float value) { return value - (float) Math.floor(value); }

    JSONObject origin() { return origin; }
    /**
     * Clears the memory nodes while keeping the given origin. With no rows and full false, origin
     * survives unless total is 0, in which case the loop finds no permanent row and sets it to
     * null.
     */
    void seedOrigin(JSONObject first, int total) { origin = first; setRows("memory", Collections.emptyList(), false, total); }
    /**
     * Rebuilds either the memory list or the chat list from rows, then rebuilds ordered and every
     * edge from both lists.
     */
    void setRows(String type, List<JSONObject> rows, boolean full, int total) {
        boolean first = "memory".equals(type);
        List<Node> target = first ? memory : chat; motionFx.reset(sceneTime); target.clear();
        // origin is re-derived only on a full load or an empty result; the first row flagged
        // permanent wins.
        if (first && (full || total == 0)) { origin = null; for (JSONObject item : rows) if (item.optBoolean("permanent")) { origin = item; break; } }
        // A slot becomes the node's variant, its tile in the 36-tile planet atlas or the 39-tile
        // star atlas; memory slots also pick the planet hue.
        int slots = first ? 36 : 39; boolean[] occupied = new boolean[slots]; int openOrbits = slots;
        // An origin missing from this page is still placed at the centre as an anchor, so the
        // vortex stays on screen.
        if (first && origin != null && !rows.contains(origin)) target.add(new Node(origin, true, true, 0, 0, 0, 7, 0, origin.optString("id", "first-memory").hashCode()));
        for (int i = 0; i < Math.min(rows.size(), first ? MEMORY_PAGE : CHAT_PREVIEW); i++) {
            JSONObject item = rows.get(i); boolean anchor = first && item == origin;
            int seed = item.optString("id", type + i).hashCode();
            // var is the distance from the centre. Memory rows spread outward with their index,
            // for example i = 0 of 3 rows gives 0.2 + √0.25 × 0.65 = 0.525, while chat stars sit
            // in a ring from 0.79 to 1.11.
            float var = anchor ? 0 : first ? .2f + (float) Math.sqrt((i + 1) / (float) (rows.size() + 1)) * .65f : .79f + (float) Math.sqrt(chance(seed, 3)) * .32f;
            // Memory rows fall on three spiral arms 120° (2.0944 rad) apart; chat rows step by the
            // golden angle, about 2.4 rad, so neighbours never line up.
            double angle = first ? var * 4.45 + i % 3 * 2.0944 + .16 + (chance(seed, 1) - .5) * .74
                    : i * 2.399963229728653 + (chance(seed, 1) - .5) * .36 + Math.sin(var * 13) * .2;
            int slot = first ? Math.floorMod(seed, slots) : (int) (chance(seed, 83) * slots);
            // Each slot is handed out once while free ones remain; a taken slot moves on to the next one.
            if (!anchor && openOrbits > 0) { while (occupied[slot]) slot = (slot + 1) % slots; occupied[slot] = true; openOrbits--; }
            // Positions are flattened on y (×0.76 for planets, ×0.94 for stars) and given a seeded
            // z spread; the anchor sits at the origin with colour 7 and slot 0.
            target.add(new Node(item, first, anchor, (float) Math.cos(angle) * var, (float) Math.sin(angle) * var * (first ? .76f : .94f), anchor ? 0 : (chance(seed, 2) - .5f) * (first ? .56f + var * .5f : .45f), anchor ? 7 : first ? NativeMemorySpectrum.PLANET_HUES[slot] : Math.floorMod(seed, PALETTE.length), slot, seed));
        }
        // Art is requested only while running and only once there is something for it to draw.
        if (active && !memory.isEmpty()) loadArt();
        ordered.clear(); ordered.addAll(memory); ordered.addAll(chat); edges.clear();
        // Consecutive memory nodes are chained in list order; a prepended anchor at index 0 links
        // to the first row.
        for (int i = 1; i < memory.size(); i++) edges.add(new Edge(memory.get(i - 1), memory.get(i), true));
        // Each chat star attaches to the memory node with the lowest score: squared 3D distance
        // plus a time penalty of 0.55·days/(days + 10), for example 0.275 at 10 days, or 0.4 when
        // a time is unknown. The anchor is skipped unless it is the only memory node, and with no
        // memory nodes the star gets no edge.
        for (Node child : chat) {
            Node parent = null; double score = Double.POSITIVE_INFINITY;
            for (Node candidate : memory) {
                if (candidate.anchor && memory.size() > 1) continue;
                float dx = candidate.x - child.x, dy = candidate.y - child.y, dz = candidate.z - child.z; double days = child.time == UNKNOWN_TIME || candidate.time == UNKNOWN_TIME ? Double.NaN : Math.abs(candidate.time - (double) child.time) / 86_400_000d;
                double value = dx * dx + dy * dy + dz * dz + (Double.isNaN(days) ? .4 : .55 * days / (days + 10));
                if (value < score) { score = value; parent = candidate; }
            }
            if (parent != null) edges.add(new Edge(parent, child, false));
        }
        loadStarArt(); changed();
    }
    void select(JSONObject item) { selected = item; invalidate(); }
    /**
     * Does nothing when the state is unchanged. Otherwise it zeroes previousFrame so the paused
     * gap is not added to sceneTime, and cancels any pending frame before possibly restarting.
     */
    void setRunning(boolean live, boolean motion) { if (active == live && animate == motion) return; if (animate != motion) motionFx.reset(sceneTime); active = live; animate = motion; previousFrame = 0; removeCallbacks(frame); if (active) { loadArt(); loadStarArt(); invalidate(); } }

    void reset() { yaw = .16f; pitch = .13f; zoom = 1; panX = panY = 0; changed(); }
    /**
     * norm keeps both angles in (−π, π] so repeated drags cannot let them grow without bound.
     */
    void rotate(float deltaYaw, float deltaPitch) { yaw = norm(yaw + deltaYaw); pitch = norm(pitch + deltaPitch); changed(); }
    /**
     * Zoom is held between 0.56 and 3.7; crossing 1.18 may trigger the star atlas load.
     */
    void magnify(float factor) { zoom = clamp(zoom * factor, .56f, 3.7f); loadStarArt(); changed(); }
    /**
     * Clearing heads stops hit() from matching arc heads that are no longer drawn.
     */
    void showLines(boolean on) { if (lines == on) return; lines = on; for (Edge edge : edges) edge.clearHeads(); invalidate(); }
    void setDustDensity(int amount) { flow.setDensity(amount); if (particles) invalidate(); }
    /**
     * The arguments map onto fields as affairs→asteroids, agents→planets, dust→particles and
     * wakes→trails. Hiding or showing planets also resets the motion effects, forgets arc heads
     * and drops a pending press on a now-hidden node.
     */
    void setLayers(boolean affairs, boolean agents, boolean dust, boolean wakes) {
        asteroids = affairs; particles = dust; trails = wakes;
        if (planets != agents) { planets = agents; motionFx.reset(sceneTime); for (Edge edge : edges) edge.clearHeads(); pressed = null; }
        invalidate();
    }
    /**
     * Chat stars and the anchor are always drawn; other memory nodes only while the planets layer
     * is on.
     */
    private boolean layerVisible(Node node) { return !node.memory || node.anchor || planets; }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); loadStarArt(); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(frame); previousFrame = 0; super.onDetachedFromWindow(); }
    /**
     * Bails out before setting the flag, so the load is retried later by attach, setRunning,
     * setRows or magnify once all the conditions hold.
     */
    private void loadStarArt() {
        if (starArtAttempted || !active || !isAttachedToWindow() || !wantsStars()) return; starArtAttempted = true;
        starArt = sharedStar.get(); if (starArt != null) return; final WeakReference<NativeMemoryChart> holder = new WeakReference<>(this); Handler handler = new Handler(Looper.getMainLooper()); AssetManager assets = getContext().getAssets();
        ART_LOADER.execute(() -> { Bitmap loaded = sharedStar.get(); if (loaded == null) { loaded = decodeAtlas(assets, "stars-spectrum-v2.webp", 112, 6, 39); sharedStar = new WeakReference<>(loaded); } final Bitmap atlas = loaded; handler.post(() -> { NativeMemoryChart target = holder.get(); if (target != null) { target.starArt = atlas; target.invalidate(); } }); });
    }

    private void changed() { projectionDirty = true; invalidate(); }
    /**
     * The dim gradient darkens the top and bottom and leaves the middle clear; it is rebuilt
     * whenever the height is positive.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); fieldDirty = true; if (height > 0) dim = new LinearGradient(0, 0, 0, height, new int[]{0xd8050a16, 0x00050a16, 0xe2050a16}, new float[]{0, .48f, 1}, Shader.TileMode.CLAMP); changed(); }
    /**
     * Recomputes the camera, scales and the rest positions of every node, only when something
     * marked the projection dirty. orbitNodes later overwrites the positions of chat stars and
     * orbiting planets on every frame.
     */
    private void project(int width, int height) {
        if (!projectionDirty) return;
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw), cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        // Half-extents of the chart fitted to the view, for example 0.44 of the width horizontally
        // unless that exceeds 0.92 of the height.
        float fitX = Math.min(width * .44f, height * .92f), fitY = Math.min(width * .84f, height * .42f);
        float baseX = fitX * zoom, baseY = fitY * zoom;
        if (origin != null) vortex.project(cy, sy, cp, sp);
        camX = width * .5f + panX; camY = height * .5f + panY; camWidth = baseX; camHeight = baseY; camCy = cy; camSy = sy; camCp = cp; camSp = sp;
        flow.camera(camX, camY, baseX, baseY, cy, sy, cp, sp);
        // Size factor relative to a 430 dp reference, clamped to 0.8–1.56 and then converted to
        // pixels. At 1080 × 2000 px with density 2.7: 1015.2 / 1161 ≈ 0.874, so the scale is about
        // 2.36 px.
        float scale = clamp(Math.min(width * .94f, height) / (density * 430), .8f, 1.56f) * density;
        // Stars grow with zoom more slowly than planets (exponent 0.68 against 0.94), so zooming
        // in brings out planets more than stars.
        starScale = (float) Math.pow(zoom, .68) * scale;
        planetScale = (float) Math.pow(zoom, .94) * scale;
        motionFx.camera(camX, camY, baseX, baseY, cy, sy, cp, sp, density);
        for (int i = 0; i < ordered.size(); i++) {
            Node node = ordered.get(i); float far = place(node, node.x, node.y);
            // The anchor radius is capped at 32% of the shorter view side so the vortex never
            // fills the screen.
            node.radius = node.anchor ? Math.min(Math.min(width, height) * .32f, 81 * scale * (float) Math.pow(zoom, .84)) : far * (node.memory ? node.planetSize * planetScale : node.starSize * starScale);
            for (Orbit orbit : node.rings) orbit.project(yaw, pitch);
        }
        // Edges are projected only after the nodes have their screen positions, and the sort uses
        // the fresh depths.
        for (Edge edge : edges) edge.project(); ordered.sort(BACK_TO_FRONT); projectionDirty = false;
    }
    /**
     * Rotates the point about the vertical axis by yaw, then about the horizontal axis by pitch,
     * and applies perspective 1/(1 − 0.37·depth): depth 1 gives about 1.59 and depth −1 about
     * 0.73. It returns that factor so callers can scale the node radius.
     */
    private float place(Node node, float x, float y) {
        float rotX = camCy * x - camSy * node.z, rotZ = camSy * x + camCy * node.z, rotY = camCp * y - camSp * rotZ;
        node.depth = camSp * y + camCp * rotZ; float perspective = 1 / (1 - node.depth * .37f);
        node.screenX = camX + rotX * camWidth * perspective; node.screenY = camY + rotY * camHeight * perspective; return perspective;
    }
    /**
     * Chat stars turn together once every 146 s. Dividing and multiplying by the 0.94 squash
     * rotates them on the unflattened circle, so they stay on their ellipse.
     */
    private void orbitNodes(long now, long realNow, int width, int height) {
        float angle = (now % 146000) / 146000f * TURN, cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        for (int i = 0; i < chat.size(); i++) { Node node = chat.get(i); float x = node.x * cos - node.y * sin / .94f, y = node.y * cos + node.x * sin * .94f; node.radius = node.starSize * starScale * place(node, x, y); node.luminance = node.lightAt(realNow); }
        if (planets) {
            // Each planet circles on its own 66–181 s period and in its own direction, with the
            // same unsquash-and-rotate trick for the 0.76 squash.
            for (int i = 0; i < memory.size(); i++) { Node node = memory.get(i); if (node.anchor) continue; float phase = ((float) (now % node.orbitPeriod)) / node.orbitPeriod * TURN * node.direction, c = (float) Math.cos(phase), s = (float) Math.sin(phase); node.radius = node.planetSize * planetScale * place(node, node.x * c - node.y * s / .76f, node.y * c + node.x * s * .76f); }
            if (animate && active) motionFx.update(now, memory, chat, width, height);
        }
        // Only edges whose endpoints are both visible are reprojected, matching the ones onDraw
        // paints.
        if (lines) for (int i = 0; i < edges.size(); i++) { Edge edge = edges.get(i); if (layerVisible(edge.a) && layerVisible(edge.b)) edge.project(); }
    }
    /**
     * Detail rises from 0 at zoom 0.92 to 1 at zoom 2.1; zoom 1.51 gives 0.5.
     */
    private float detail() { return clamp((zoom - .92f) / 1.18f, 0, 1); }

    /**
     * Bakes the dust at no more than 0.75 scale and about 450,000 pixels. At 1080 × 2400 the scale
     * is √(450000/2592000) ≈ 0.417, giving a 450 × 1000 bitmap that is stretched back over the
     * view.
     */
    private void bakeField(int width, int height) {
        if (!fieldDirty) return; fieldDirty = false;
        float scale = Math.min(.75f, (float) Math.sqrt(450000d / ((long) width * height)));
        int w = Math.max(1, Math.round(width * scale));
        int h = Math.max(1, Math.round(height * scale));
        if (field == null || field.getWidth() != w || field.getHeight() != h) field = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        field.eraseColor(Color.TRANSPARENT); Canvas map = new Canvas(field); map.scale(w / (float) width, h / (float) height);
        for (int i = 0; i < dust.length; i++) {
            float x = dust[i][0] * width, y = dust[i][1] * height, r = dust[i][2];
            // Colours cycle through the palette by (i/9 + i) % 8, and opacity ranges from 36 to
            // 157 according to the size value.
            paint.setColor(alpha(PALETTE[((i / 9) + i) % PALETTE.length], (int) (36 + r * r * 121)));
            map.drawCircle(x, y, (.29f + r * .47f) * density, paint); }
    }
    /**
     * Draws the nebula twice in a unit box, once rotating every 118 s and once counter-rotating
     * every 70 s, both scaled past the view edges. Without animation both stay at their fixed
     * offsets.
     */
    private void drawNebula(Canvas canvas, long now, int width, int height) {
        if (art == null || art.nebula == null) return; int size = Math.min(width, height);
        float spin = animate ? now % 118000 * 360f / 118000 : 0, counter = animate ? now % 70000 * -360f / 70000 : 0;
        canvas.save(); canvas.translate(width * .5f, height * .5f); canvas.scale(Math.max(width, size * 1.28f) * 1.61f, Math.max(height, size * 1.05f) * 1.45f);
        canvas.save(); canvas.rotate(spin + 20); box.set(-.5f, -.5f, .5f, .5f); paint.setColor(0xbdffffff); canvas.drawBitmap(art.nebula, null, box, paint); canvas.restore();
        canvas.rotate(counter + 125); box.set(-.56f, -.56f, .56f, .56f); paint.setColor(0x64ffffff); canvas.drawBitmap(art.nebula, null, box, paint); canvas.restore();
    }
    /**
     * The margin is the larger of 16 dp and 4.5 radii, so glows that reach past a node's centre
     * are not cut at the edges.
     */
    private boolean visible(Node node, int width, int height) { float margin = Math.max(16 * density, node.radius * 4.5f); return node.screenX >= -margin && node.screenX <= width + margin && node.screenY >= -margin && node.screenY <= height + margin; }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); int width = getWidth(), height = getHeight(); if (width < 1 || height < 1) return;
        paint.setShader(dim); paint.setColor(Color.BLACK); canvas.drawRect(0, 0, width, height, paint); paint.setShader(null);
        // uptimeMillis drives the frame step and does not jump when the wall clock changes.
        project(width, height); long real = SystemClock.uptimeMillis();
        // A step is capped at 110 ms so a stall or a resumed session cannot make the scene leap.
        if (animate && active) { if (previousFrame > 0) sceneTime += Math.min(110, real - previousFrame); previousFrame = real; }
        // With animation off, now stays 0 and every pose is frozen. Fading uses wall-clock time
        // because the row timestamps are epoch values.
        long now = animate ? sceneTime : 0, realNow = System.currentTimeMillis(); orbitNodes(now, realNow, width, height); drawNebula(canvas, now, width, height); bakeField(width, height);
        if (field != null) { paint.setColor(Color.WHITE); box.set(0, 0, width, height); canvas.drawBitmap(field, null, box, paint); }
        float r = detail(); flow.draw(canvas, now, animate, particles, density);
        if (asteroids) motionFx.drawAsteroids(canvas, now, trails, animate, width, height);
        drawStarWakes(canvas, now, width, height);
        // Heads are cleared on every frame and refilled only by the edges drawn, so taps match
        // only heads that are visible.
        if (lines) for (Edge edge : edges) { edge.clearHeads(); if (layerVisible(edge.a) && layerVisible(edge.b) && edge.onScreen(width, height)) drawEdge(canvas, edge, now, r, width, height); }
        if (planets && animate) motionFx.drawEncounter(canvas, now);
        for (Node node : ordered) if (!node.anchor && layerVisible(node) && visible(node, width, height)) drawNode(canvas, node, now, r);
        // The anchor is skipped in the loop above and painted last, so the vortex sits on top of
        // everything.
        if (origin != null) for (Node node : memory) if (node.anchor && visible(node, width, height)) { drawOrigin(canvas, node, now); break; }
        // Reposting every 33 ms gives roughly 30 frames per second while running and attached.
        removeCallbacks(frame); if (animate && active && isAttachedToWindow()) postDelayed(frame, 33);
    }

    /**
     * One coordinate of a quadratic Bézier; for t = 0.5 with a = 0, b = 10, c = 0 it returns 5.
     */
    private static float curve(float t, float a, float b, float c) { float inverse = 1 - t; return inverse * inverse * a + 2 * t * inverse * b + t * t * c; }
    private void drawEdge(Canvas canvas, Edge edge, long now, float detail, int width, int height) {
        Node a = edge.a, b = edge.b; NativeMemorySpectrum.Effect profile = edge.profile; boolean active = selected != null && (a.data == selected || b.data == selected);
        // Line alpha follows the child's luminance, so a fading chat star also dims its link.
        paint.setStyle(Paint.Style.STROKE); paint.setColor(alpha(profile.mid, (int) ((active ? 221 : edge.spine ? 87 : 76) * b.luminance))); paint.setStrokeWidth((active ? 1.8f : edge.spine ? .9f : .72f) * density); canvas.drawPath(edge.arc, paint); paint.setStyle(Paint.Style.FILL);
        // Heads are drawn only while animating and when the ends are at least 16 dp apart (256 =
        // 16²).
        float dx = b.screenX - a.screenX, dy = b.screenY - a.screenY; if (!animate || dx * dx + dy * dy < density * 256 * density) return;
        float base = wrap(((float) (now % edge.period)) / edge.period + edge.phase);
        for (int h = 0; h < profile.heads; h++) {
            // Heads are spaced 0.43 of a cycle apart. For motif 4 the second head runs against the
            // edge's usual direction.
            float clock = wrap(h * .43f + base); boolean backward = edge.reverse != (profile.motif == 4 && h == 1); float t = backward ? 1 - clock : clock;
            float px = curve(t, a.screenX, edge.cx, b.screenX), py = curve(t, a.screenY, edge.cy, b.screenY);
            if (px < -12 * density || py < -12 * density || px > width + 12 * density || py > height + 12 * density) continue;
            // Heads fade in over the first ninth of the cycle and out over the last ninth; clock
            // 0.05 gives 0.45.
            float fade = Math.min(1, Math.min(clock * 9, (1 - clock) * 9));
            if (profile.motif == 3 || profile.motif == 5) { float wave = (float) Math.sin((clock + edge.phase) * TURN); fade *= .59f + .41f * wave * wave; }
            boolean sparkle = fade > .34f; float light = fade * b.luminance, direction = backward ? 1 : -1;
            for (int i = 0; i < 3; i++) {
                // Three trail segments stretch back from the head over profile.span, farthest
                // first, each one brighter and wider. Motif 3 shortens every segment so gaps
                // appear between them.
                float start = clamp(t + direction * profile.span * (1 - i / 3f), 0, 1), end = clamp(t + direction * profile.span * (1 - (i + (profile.motif == 3 ? .46f : 1)) / 3f), 0, 1);
                paint.setColor(alpha(profile.stripe[i], (int) (light * (137 + i * 36)))); paint.setStrokeWidth((.75f + i * .34f) * (active ? 1.6f : profile.glow) * density);
                canvas.drawLine(curve(start, a.screenX, edge.cx, b.screenX), curve(start, a.screenY, edge.cy, b.screenY), curve(end, a.screenX, edge.cx, b.screenX), curve(end, a.screenY, edge.cy, b.screenY), paint);
            }
            float glowRadius = (active ? 9f : 5.25f + detail * 4) * profile.glow * density;
            paint.setColor(alpha(0xffffffff, (int) (255 * light))); sprite(canvas, glow[profile.tint % glow.length], px, py, glowRadius);
            paint.setColor(alpha(profile.tip, (int) (255 * light))); canvas.drawCircle(px, py, (.78f + detail * .65f) * profile.glow * density, paint);
            if (detail > .48f) { paint.setColor(alpha(0xffffffff, (int) (255 * light))); sprite(canvas, stars[profile.tint % stars.length][profile.motif], px, py, glowRadius * .85f); }
            // Only heads bright enough to sparkle are stored for hit-testing.
            if (sparkle) { edge.headX[h] = px; edge.headY[h] = py; }
        }
    }
    private void sprite(Canvas canvas, android.graphics.Bitmap bitmap, float x, float y, float radius) { box.set(x - radius, y - radius, x + radius, y + radius); canvas.drawBitmap(bitmap, null, box, paint); }
    /**
     * Picks the tile at column variant % columns and row variant / columns; variant 8 in a
     * 6-column 224 px sheet starts at (448, 224).
     */
    private void tileSprite(Canvas canvas, android.graphics.Bitmap bitmap, int variant, int size, int columns, float x, float y, float radius) {
        int left = variant % columns * size, top = variant / columns * size; tile.set(left, top, left + size, top + size); box.set(x - radius, y - radius, x + radius, y + radius);
        canvas.drawBitmap(bitmap, tile, box, paint);
    }
    /**
     * Stars with enough cloud get a soft glow stretched 2.64 × 1.44 wake-lengths, breathing at
     * half their pulse speed and dimmed by luminance.
     */
    private void drawStarWakes(Canvas canvas, long now, int width, int height) { for (int i = 0; i < chat.size(); i++) { Node node = chat.get(i); if (node.cloud < .44f || !visible(node, width, height)) continue; int period = node.pulsePeriod * 2; float wave = .5f + .5f * (float) Math.sin(node.pulsePhase + (animate ? now % period * TURN / period : 0)); float length = node.radius * (4.8f + node.cloud * 3.4f); paint.setColor(alpha(0xffffffff, (int) ((16 + wave * 43 * node.cloud) * node.luminance))); box.set(node.screenX - length * 1.32f, node.screenY - length * .72f, node.screenX + length * 1.32f, node.screenY + length * .72f); canvas.drawBitmap(glow[node.color], null, box, paint); } }

    /**
     * Memory nodes draw as ringed planets, using an atlas tile or a star sprite if the atlas is
     * missing. Chat nodes use the star atlas once resolvedStars allows it, and a coloured dot with
     * a white core otherwise.
     */
    private void drawNode(Canvas canvas, Node node, long now, float detail) {
        float x = node.screenX, y = node.screenY, radius = node.radius; int color = PALETTE[node.color]; float pulse = node.memory ? 0 : .5f + .5f * (float) Math.sin(node.pulsePhase + (animate ? now % node.pulsePeriod * TURN / node.pulsePeriod : 0));
        paint.setColor(alpha(0xffffffff, node.memory ? 64 : (int) ((143 + pulse * 102) * node.luminance))); sprite(canvas, glow[node.color], x, y, radius * (node.memory ? 2.25f : 2.4f + pulse * .85f));
        if (selected == node.data) { paint.setColor(0xfff6e3b9); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density * .85f); canvas.drawCircle(x, y, Math.max(10 * density, radius * 1.28f), paint); paint.setStyle(Paint.Style.FILL); }
        if (node.memory) {
            // The back halves of the rings are drawn before the planet and the front halves after
            // it, so the rings appear to pass behind and in front.
            drawOrbits(canvas, node, now, false); float rotation = (float) (now % node.spinPeriod) / node.spinPeriod;
            if (art != null && art.atlas != null) { canvas.save(); canvas.rotate(node.direction * 360 * rotation, x, y); paint.setColor(0xffffffff); tileSprite(canvas, art.atlas, node.variant, 224, 6, x, y, radius / .86f); canvas.restore(); }
            else { paint.setColor(0xffffffff); sprite(canvas, stars[node.color][node.type], x, y, radius * .78f); }
            drawOrbits(canvas, node, now, true);
        } else if (resolvedStars()) {
            paint.setColor(alpha(0xffffffff, (int) (255 * node.luminance))); tileSprite(canvas, starArt, node.variant, 112, 6, x, y, radius * (2.22f + detail * 1.99f + pulse * .23f) * 1.22f);
        } else { paint.setColor(alpha(color, (int) (node.luminance * 255))); canvas.drawCircle(x, y, Math.max(.8f * density, radius * .72f), paint); paint.setColor(alpha(0xfff8fbff, (int) (node.luminance * 255))); canvas.drawCircle(x, y, .5f * density, paint); }
    }
    private void drawOrigin(Canvas canvas, Node node, long now) { vortex.draw(canvas, node.screenX, node.screenY, node.radius, density, art != null ? art.vortexMap : null, now, animate, glow, PALETTE); }
    /**
     * Front means angles 0–180 of the ellipse, the lower half on screen, and back means 180–360. A
     * four-part trail, dimming along its length, follows a marker that moves around each ring.
     */
    private void drawOrbits(Canvas canvas, Node node, long now, boolean front) {
        float x = node.screenX, y = node.screenY; int color = PALETTE[node.color]; float start = front ? 0 : 180, span = 180;
        for (Orbit orbit : node.rings) {
            float width = node.radius * orbit.radius, height = width * orbit.squash; box.set(x - width, y - height, x + width, y + height);
            canvas.save(); canvas.rotate(orbit.rotation, x, y); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((orbit.primary ? 1.08f : .7f) * density); paint.setColor(alpha(color, front ? orbit.primary ? 103 : 67 : 66)); canvas.drawArc(box, start, span, false, paint);
            float marker = wrap(orbit.phase + (animate ? ((float) (now % orbit.period)) / orbit.period * orbit.direction : 0)) * 360; float size = orbit.primary ? 48 : 32;
            for (int i = 0; i < 4; i++) {
                // from and to are swapped so from ≤ to whatever the ring direction, which orbitArc
                // needs.
                float from = marker - orbit.direction * size * i / 4, to = marker - orbit.direction * size * (i + 1) / 4; if (from > to) { float temp = from; from = to; to = temp; }
                paint.setStrokeWidth((orbit.primary ? 2.1f : 1.3f) * (1 - i * .14f) * density); paint.setColor(alpha(color, 225 - i * 52)); orbitArc(canvas, start, start + span, from, to);
                // Copies shifted by 360° cover trails that cross 0°. Marker 10 with a 12° first
                // segment spans −2..10: it shows 0..10 on the front pass and 358..360 on the back
                // pass.
                if (from < 0) orbitArc(canvas, start, start + span, from + 360, to + 360); if (to > 360) orbitArc(canvas, start, start + span, from - 360, to - 360);
            }
            // The marker dot is drawn only during the pass that owns its angle, so it disappears
            // behind the planet.
            paint.setStyle(Paint.Style.FILL); if (marker >= start && marker < start + span) { double radians = marker * Math.PI / 180; float px = x + width * (float) Math.cos(radians), py = y + height * (float) Math.sin(radians); paint.setColor(0xddffffff); sprite(canvas, glow[node.color], px, py, clamp(node.radius * .34f, 3.5f * density, 14 * density)); paint.setColor(0xfffffcf1); canvas.drawCircle(px, py, .86f * density, paint); }
            canvas.restore();
        }
    }
    /**
     * Clips an arc to the half being drawn; an empty intersection draws nothing.
     */
    private void orbitArc(Canvas canvas, float start, float end, float from, float to) { float s = Math.max(start, from), e = Math.min(end, to); if (e > s) canvas.drawArc(box, s, e - s, false, paint); }

    /**
     * The anchor's vortex is tested first. Nodes are then scanned nearest first: a tap inside a
     * visible planet returns at once, otherwise the lowest distance/tolerance ratio below 1 wins,
     * with a tolerance of at least 12 dp. Arc heads within 10 dp compete too and resolve to the
     * edge's child row.
     */
    private JSONObject hit(float x, float y) {
        if (origin != null) for (Node node : memory) if (node.anchor) { if (vortex.hit(x - node.screenX, y - node.screenY, node.radius, density)) return node.data; break; }
        JSONObject best = null; double score = 1;
        for (int i = ordered.size() - 1; i >= 0; i--) {
            Node node = ordered.get(i); if (node.anchor || !layerVisible(node)) continue; double distance = Math.hypot(x - node.screenX, y - node.screenY);
            if (node.memory && distance < node.radius * .98f) return node.data; double value = distance / Math.max(12 * density, node.radius + 6 * density); if (value < score) { score = value; best = node.data; }
        }
        if (lines && animate) for (Edge edge : edges) for (int i = 0; i < edge.profile.heads; i++) { double value = Math.hypot(x - edge.headX[i], y - edge.headY[i]) / (10 * density); if (value < score) { score = value; best = edge.b.data; } }
        return best;
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            // Touch down resets gesture state and remembers what was under the finger for the
            // later tap.
            case MotionEvent.ACTION_DOWN: lastX = downX = x; lastY = downY = y; moved = false; pairLength = 0; pressed = hit(x, y); return true;
            // A second finger makes the gesture a non-tap; this call only records the baseline
            // span, angle and midpoint.
            case MotionEvent.ACTION_POINTER_DOWN: moved = true; blankTime = 0; updatePair(event, false); return true;
            case MotionEvent.ACTION_MOVE:
                // Two fingers pan, zoom and turn. One finger past slop rotates by 0.009 rad per dp
                // of movement.
                if (event.getPointerCount() > 1) updatePair(event, true);
                else if (moved || Math.hypot(x - downX, y - downY) > slop) { moved = true; blankTime = 0; rotate((x - lastX) * .009f / density, (y - lastY) * .009f / density); lastX = x; lastY = y; }
                return true;
            // When one of two fingers lifts, the other becomes the drag origin so rotation
            // continues without a jump.
            case MotionEvent.ACTION_POINTER_UP: moved = true; pairLength = 0; int source = event.getActionIndex() == 0 ? 1 : 0; lastX = event.getX(source); lastY = event.getY(source); return true;
            case MotionEvent.ACTION_UP: if (!moved) {
                // A tap on a node shows it. Two taps on empty space within 350 ms and 26 dp toggle
                // the tools; otherwise the tap is remembered as the first of a pair.
                if (pressed != null) { blankTime = 0; performClick(); listener.show(pressed); }
                else if (blankTime > 0 && event.getEventTime() - blankTime <= 350 && Math.hypot(x - blankX, y - blankY) < 26 * density) { blankTime = 0; performClick(); listener.toggleTools(); }
                else { blankTime = event.getEventTime(); blankX = x; blankY = y; }
            } pressed = null; return true;
            // A cancelled gesture clears any pending tap and double tap.
            case MotionEvent.ACTION_CANCEL: moved = true; blankTime = 0; pressed = null; return true;
        }
        return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }
    /**
     * Midpoint movement pans, clamped to ±55% of the view. The span ratio zooms and the change in
     * angle turns the yaw. Both spans must exceed slop so a tiny previous span cannot blow up the
     * zoom ratio.
     */
    private void updatePair(MotionEvent event, boolean live) {
        float x = (event.getX(0) + event.getX(1)) / 2, y = (event.getY(0) + event.getY(1)) / 2, dx = event.getX(1) - event.getX(0), dy = event.getY(1) - event.getY(0);
        float angle = (float) Math.atan2(dy, dx), distance = (float) Math.hypot(dx, dy);
        if (live && pairLength > slop && distance > slop) { panX = clamp(panX + x - lastX, -getWidth() * .55f, getWidth() * .55f); panY = clamp(panY + y - lastY, -getHeight() * .55f, getHeight() * .55f); magnify(distance / pairLength); rotate(norm(angle - pairAngle), 0); }
        lastX = x; lastY = y; pairLength = distance; pairAngle = angle;
    }
    /**
     * Wraps any angle into (−π, π]; 4 rad becomes 4 − 2π ≈ −2.283.
     */
    private static float norm(float value) { return (float) Math.atan2(Math.sin(value), Math.cos(value)); }
}
