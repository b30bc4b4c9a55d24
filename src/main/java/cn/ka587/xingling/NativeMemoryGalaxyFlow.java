/*
 * Builds a three-dimensional spiral-galaxy model once in the constructor and draws one animated
 * frame of it to a Canvas on each draw call. The model has six lanes of sampled points, a current
 * pair for each of the three arms, plus up to MAX_DUST dust points. Every frame, draw turns time
 * into rotation phases, and project rotates each point by them, then views it through the camera()
 * fields and writes the screen result into x, y and depth, which draw reads right after each call.
 * Lanes are stroked band by band, and dust is grouped by colour and near/far depth into batched
 * point draws. camera() must run before draw, since projection scales by halfW and halfH and
 * offsets by cx and cy.
 */
package cn.ka587.xingling;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Arrays;

/**
 * Background model: luminous currents trace the arms of a galaxy, while
 * galactic dust rotating around it gives the scene depth.
 */
final class NativeMemoryGalaxyFlow {
    private static final int ARMS = 3;
    private static final int DUST = 1776;
    private static final int MAX_DUST = DUST * 2;
    private static final int BANDS = 14;
    private static final int STEPS = 3;
    private static final float TAU = (float) (Math.PI * 2d);
    static final int MIN_DENSITY = 25;
    static final int MAX_DENSITY = 200;
    static final int DEFAULT_DENSITY = 100;
    static final int DENSITY_STEP = 5;

    /**
     * Palette used both for the flowing lane colours (see color) and for the dust buckets, one
     * near and one far bucket per entry.
     */
    private static final int[] SPECTRUM = {
            -8284673, -5470209, -2968577, -25378, -7939585,
            -10030088, -6685759, -11632, -23939, -5321985,
            -1642753, -6505217, -5473294, -7622695, -7082497,
            -1460737
    };
    /**
     * Rotation periods in the same units as draw's time argument; each has its own phase slot in
     * phaseCos/phaseSin.
     */
    private static final int[] PERIODS = {
            38000, 54000, 73000, 96000, 123000, 158000
    };

    // Two currents per arm, each sampled at BANDS * STEPS + 1 points.
    private final float[][] lanes = new float[ARMS * 2][(BANDS * STEPS + 1) * 3];
    /**
     * Dust positions as x, y, z triples; only the first dustCount are drawn.
     */
    private final float[] dust = new float[MAX_DUST * 3];
    /**
     * Per-frame screen positions grouped by bucket. Capacity is one more point than MAX_DUST /
     * SPECTRUM.length, and since a bucket only takes indices with the same i % SPECTRUM.length,
     * even dustCount = MAX_DUST fills at most 222 of its 223 slots.
     */
    private final float[][] buckets = new float[2 * SPECTRUM.length][(MAX_DUST / SPECTRUM.length + 1) * 2];
    private int dustCount = DUST;
    /**
     * Floats used in each bucket (two per point), reset every frame.
     */
    private final int[] counts = new int[buckets.length];
    private final float[] phaseCos = new float[PERIODS.length];
    private final float[] phaseSin = new float[PERIODS.length];
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path stroke = new Path();

    private float cx, cy, halfW, halfH, yawCos, yawSin, pitchCos, pitchSin, lean;
    private float x, y, depth;

    NativeMemoryGalaxyFlow() {
        // Lane index arm / 2 picks the galaxy arm and arm % 2 picks which of its two currents; the
        // second current starts slightly farther out (0.086) and is turned 0.12 rad ahead.
        for (int arm = 0; arm < lanes.length; arm++) {
            for (int step = 0; step <= BANDS * STEPS; step++) {
                float t = step / (float) (BANDS * STEPS);
                float lobe = 0.62f + 1.08f * t + 0.086f * (arm % 2);
                float angle = lobe * 3.72f + (arm / 2) * TAU / ARMS + (arm % 2) * 0.12f;
                angle += 0.105f * (float) Math.sin(8.0f * t + arm * 0.67f);
                float thickness = 0.052f + 0.098f * t;
                float elevation = thickness * (float) Math.sin(4.4f * t + arm * 0.62f);
                polar(lanes[arm], step * 3, lobe, angle, elevation);
            }
        }
        // Radius, scatter and base thickness all reuse unit(i, 1), so a particle farther out also
        // scatters wider and sits thicker; every sixth particle is a core particle whose squared
        // random value packs it toward the centre, between 0.27 and 0.94.
        for (int i = 0; i < MAX_DUST; i++) {
            int arm = i % ARMS;
            boolean core = (i % 6) == 0;
            float r = core ? 0.27f + 0.67f * unit(i, 1) * unit(i, 1)
                           : 0.55f + 1.23f * unit(i, 1);
            float scatter = 0.33f + 0.65f * unit(i, 1);
            float angle = r * 3.72f + arm * TAU / ARMS
                    + scatter * (unit(i, 2) + unit(i, 3) - 1.0f);
            float z = 0.21f + 0.31f * unit(i, 1);
            // Multiplying by a value in [-0.5, 0.5) centres the thickness on the galactic plane
            // before the sine warp bends it.
            z *= unit(i, 4) - 0.5f;
            z += 0.10f * (float) Math.sin(7.0f * unit(i, 1) + arm);
            polar(dust, i * 3, r, angle, z);
        }
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
    }

    private static void polar(float[] out, int offset, float radius, float angle, float z) {
        out[offset] = radius * (float) Math.cos(angle);
        out[offset + 1] = radius * (float) Math.sin(angle);
        out[offset + 2] = z;
    }

    /**
     * Deterministic integer hash, so the same seed and salt always give the same value in [0, 1)
     * in steps of 1/65536, and the layout repeats on every construction; int multiplication wraps
     * on overflow as Java defines.
     */
    private static float unit(int seed, int salt) {
        int value = seed + salt * 7919;
        value *= 0x045d9f3b;
        value = (value ^ (value >>> 16)) * 0x045d9f3b;
        return ((value ^ (value >>> 16)) & 0xffff) / 65536f;
    }

    /**
     * Clamps to [MIN_DENSITY, MAX_DENSITY], then snaps to the nearest DENSITY_STEP above
     * MIN_DENSITY, e.g. 37 gives (37-25)/5 = 2.4, rounded to 2, so 35, and 199 gives 34.8, rounded
     * to 35, so 200.
     */
    static int clampDensity(int value) {
        value = Math.max(MIN_DENSITY, Math.min(MAX_DENSITY, value));
        return MIN_DENSITY + DENSITY_STEP
                * Math.round((value - MIN_DENSITY) / (float) DENSITY_STEP);
    }

    /**
     * Scales the dust count linearly with density, so 100 gives 1776 points, 25 gives 444 and 200
     * gives 3552, exactly MAX_DUST, which keeps dustCount inside dust and buckets.
     */
    void setDensity(int density) {
        dustCount = Math.round(clampDensity(density) * DUST / (float) DEFAULT_DENSITY);
    }

    void camera(float cx, float cy, float halfW, float halfH,
                float yawCos, float yawSin, float pitchCos, float pitchSin) {
        this.cx = cx;
        this.cy = cy;
        this.halfW = halfW;
        this.halfH = halfH;
        this.yawCos = yawCos;
        this.yawSin = yawSin;
        this.pitchCos = pitchCos;
        this.pitchSin = pitchSin;
        lean = 0.23f;
    }

    /**
     * Spins the point in its plane by the given phase, lifts z by 0.28 of the spun y, applies yaw
     * and then pitch, and shears y by lean. The perspective divisor is capped at 0.66, so points
     * with larger depth grow up to about 1.52 times and no farther.
     */
    private void project(float[] points, int index, int phase) {
        float px = points[index] * phaseCos[phase] - points[index + 1] * phaseSin[phase];
        float py = points[index] * phaseSin[phase] + points[index + 1] * phaseCos[phase];
        float pz = points[index + 2] + 0.28f * py;
        float vx = yawCos * px - yawSin * pz;
        float vz = px * yawSin + pz * yawCos;
        float vy = py * pitchCos - vz * pitchSin;
        depth = pitchSin * py * 0.54f + pitchCos * vz;
        float depthScale = 1f / Math.max(0.66f, 1f - depth * 0.23f);
        x = cx + halfW * vx * depthScale;
        y = cy + ((vy * 0.80f - vx * lean) * halfH) * depthScale;
    }

    void draw(Canvas canvas, long time, boolean motion, boolean includeDust, float density) {
        for (int i = 0; i < PERIODS.length; i++) {
            // Each period gives a full turn per cycle; without motion every phase is 0, and the
            // 0.32 offset keeps the still frame at a fixed, non-zero angle.
            float phase = motion ? TAU * ((time % PERIODS[i]) / (float) PERIODS[i]) : 0f;
            phase += 0.32f;
            phaseCos[i] = (float) Math.cos(phase);
            phaseSin[i] = (float) Math.sin(phase);
        }
        float flowPhase = motion ? SPECTRUM.length * ((time % 62000L) / 62000f) : 0f;
        float pulse = motion ? TAU * ((time % 10480L) / 10480f) : 0.84f;
        ink.setStyle(Paint.Style.STROKE);
        for (int arm = 0; arm < lanes.length; arm++) {
            float[] path = lanes[arm];
            for (int band = 0; band < BANDS; band++) {
                stroke.rewind();
                float visibility = 0f;
                for (int step = 0; step <= STEPS; step++) {
                    // Lanes use the two longest periods, so they turn slower than most dust; each
                    // band reads STEPS + 1 points and shares its end point with the next band.
                    project(path, (band * STEPS + step) * 3, PERIODS.length - 1 - arm % 2);
                    if (step == 0) {
                        stroke.moveTo(x, y);
                    } else {
                        stroke.lineTo(x, y);
                    }
                    visibility += depth;
                }
                // Fades bands toward both ends of a lane: band 0 gives sin(pi * 0.5 / 14), about
                // 0.11, and band 7 about 1.0.
                float edge = (float) Math.sin(Math.PI * (band + 0.5f) / BANDS);
                float breath = 0.47f + 0.53f
                        * (0.5f + 0.5f * (float) Math.sin(pulse - 0.52f * band + 1.64f * arm));
                int color = color(flowPhase + arm * 0.82f + band * 0.27f);
                // A band whose summed depth is not positive, i.e. mostly facing away, is dimmed to
                // 0.72.
                float light = edge * breath * (visibility > 0f ? 1f : 0.72f);
                // Two passes per band: a wide stroke at alpha up to 21 as a glow, then a thin one
                // at up to 93 as the core.
                ink.setStrokeWidth((3.3f + 1.6f * (arm % 2)) * density);
                ink.setColor(withAlpha(color, (int) (21 * light)));
                canvas.drawPath(stroke, ink);
                ink.setStrokeWidth((0.53f + 0.32f * (arm % 2)) * density);
                ink.setColor(withAlpha(color, (int) (93 * light)));
                canvas.drawPath(stroke, ink);
            }
        }
        ink.setStyle(Paint.Style.FILL);
        if (!includeDust) return;
        Arrays.fill(counts, 0);
        for (int i = 0; i < dustCount; i++) {
            // Dust point i turns with period i % PERIODS.length, so neighbouring particles drift
            // at different speeds.
            project(dust, i * 3, i % PERIODS.length);
            int bucket = i % SPECTRUM.length + (depth > 0.1f ? SPECTRUM.length : 0);
            float[] output = buckets[bucket];
            int count = counts[bucket];
            output[count] = x;
            output[count + 1] = y;
            counts[bucket] = count + 2;
        }
        for (int bucket = 0; bucket < buckets.length; bucket++) {
            if (counts[bucket] == 0) continue;
            boolean near = bucket >= SPECTRUM.length;
            float sparkle = 0.61f + 0.39f
                    * (0.5f + 0.5f * (float) Math.sin(pulse + bucket * 0.77f));
            ink.setStrokeWidth((near ? 1.35f : 0.84f) * density);
            int color = SPECTRUM[bucket % SPECTRUM.length];
            if (near && bucket % 3 == 0) {
                ink.setStrokeWidth(2.7f * density);
                ink.setColor(withAlpha(color, (int) (52 * sparkle)));
                // drawPoints takes a float count, two per point; with the round cap each point
                // draws as a dot sized by stroke width. Near buckets divisible by 3 first get a
                // wide faint halo, then narrow to 1.52 for the core pass.
                canvas.drawPoints(buckets[bucket], 0, counts[bucket], ink);
                ink.setStrokeWidth(1.52f * density);
            }
            ink.setColor(withAlpha(color, (int) ((near ? 238 : 175) * sparkle)));
            canvas.drawPoints(buckets[bucket], 0, counts[bucket], ink);
        }
        ink.setStyle(Paint.Style.FILL);
    }

    /**
     * Integer part picks a palette entry modulo its length and the fraction blends toward the
     * next, e.g. 17.25 gives 75% of entry 1 and 25% of entry 2. The result carries no alpha, so
     * callers go through withAlpha.
     */
    private static int color(float value) {
        int index = (int) value;
        int count = SPECTRUM.length;
        index %= count;
        float ratio = value - (int) value;
        int a = SPECTRUM[index];
        int b = SPECTRUM[(index + 1) % count];
        return (lerp(a >> 16, b >> 16, ratio) << 16)
                | (lerp(a >> 8, b >> 8, ratio) << 8)
                | lerp(a, b, ratio);
    }

    /**
     * Masks each argument to one 8-bit channel and rounds to the nearest integer.
     */
    private static int lerp(int a, int b, float ratio) {
        a &= 255;
        b &= 255;
        return (int) (a * (1f - ratio) + b * ratio + 0.5f);
    }

    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00ffffff);
    }
}
