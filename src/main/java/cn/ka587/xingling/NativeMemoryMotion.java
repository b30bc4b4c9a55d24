/*
 * Animates a starfield layer for the memory chart: a band of drifting asteroids, plus a repeated
 * encounter in which two chart nodes are pulled together and collide. The collision throws sparks
 * that either fade out or, when an anchor node exists, spiral into it and then fly to visible chat
 * nodes. camera() supplies the center, extents, rotation and density that every projection, size
 * and in-view test reads, so it must be set before the other methods run. update() runs the
 * encounter timing and nudges the pair's screen positions; drawEncounter() renders from the same
 * start time and collision point. asteroidPoint() and spark() return through the shared x, y, z
 * fields.
 */
package cn.ka587.xingling;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import cn.ka587.xingling.NativeMemoryChart.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class NativeMemoryMotion {
    private static final float TURN = 6.28318548F;
    private static final int SPARKS = 112;
    /**
     * Spark timeline in milliseconds from impact, which comes APPROACH ms after start: sparks
     * burst outward until BURST, spiral into the anchor until ABSORB, then travel to chat targets
     * until END.
     */
    private static final int BURST = 520;
    private static final int ABSORB = 1660;
    private static final int END = 3990;
    private static final int ASTEROIDS = 19;
    /**
     * Length of the pull that brings the chosen pair into contact before impact.
     */
    private static final int APPROACH = 2150;
    private static final int[] HUES = {
            0xffb9d4ff, 0xff73ebff, 0xffbfa1ff, 0xffffa4dc, 0xffffcc86,
            0xff90ffbd, 0xff759dff, 0xffff9376, 0xffeaf6ff, 0xffa8ead6
    };

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path rock = new Path();
    /**
     * Per-spark chat destination set in choose(); entries stay null when no chat was in view, and
     * those sparks are skipped once absorption ends.
     */
    private final Node[] targets = new Node[SPARKS];
    /**
     * angle, spread and slip are fixed per spark at construction: base heading, burst reach as a
     * fraction of blast, and a 0 to 1 factor that varies delay, spin, thickness and brightness.
     */
    private final float[] angle = new float[SPARKS];
    private final float[] spread = new float[SPARKS];
    private final float[] slip = new float[SPARKS];
    /**
     * Scratch list that choose() fills and clears on every anchored encounter.
     */
    private final ArrayList<Node> visibleChats = new ArrayList<>();

    private float cx;
    private float cy;
    private float halfW;
    private float halfH;
    private float cosY;
    private float sinY;
    private float cosP;
    private float sinP;
    private float density;
    /**
     * Node the sparks are absorbed into; null means sparks only burst and fade.
     */
    private Node anchor;
    private Node first;
    private Node second;
    /**
     * start is when the pair was chosen; next is the earliest time choose() may run again.
     */
    private long start;
    private long next;
    private float blast;
    private float collisionX;
    private float collisionY;
    private int encounter;
    /**
     * Outputs of asteroidPoint() and spark(), overwritten by every call.
     */
    private float x;
    private float y;
    private float z;

    NativeMemoryMotion() {
        ink.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < SPARKS; i++) {
            angle[i] = unit(i, 37) * TURN;
            // The square root biases reach toward the outer end of its 0.28 to 1.06 range.
            spread[i] = 0.28f + (float) Math.sqrt(unit(i, 19)) * 0.78f;
            slip[i] = unit(i, 57);
        }
    }

    void camera(float cx, float cy, float halfW, float halfH, float cosY, float sinY, float cosP, float sinP,
                float density) {
        this.cx = cx;
        this.cy = cy;
        this.halfW = halfW;
        this.halfH = halfH;
        this.cosY = cosY;
        this.sinY = sinY;
        this.cosP = cosP;
        this.sinP = sinP;
        this.density = density;
    }

    /**
     * Each asteroid orbits once every 17 to 50 seconds, every third one in reverse, on a ring of
     * radius 0.58 to 1.52 half-extents. The point is rotated by yaw, then pitch, and scaled by a
     * perspective factor capped at 1 / 0.57, about 1.75, for near points.
     */
    private void asteroidPoint(int i, float time) {
        float speed = 17f + unit(i, 32) * 33f;
        float orbit = (2.3999631f * i + time / speed * TURN * (i % 3 == 0 ? -1f : 1f)) % TURN;
        float major = 0.58f + unit(i, 29) * 0.94f;
        float ox = (float) Math.cos(orbit) * major;
        float oy = (float) Math.sin(orbit) * major;
        float warp = (float) Math.sin(orbit * 2f + i) * 0.13f + (unit(i, 17) - 0.5f) * 0.78f * oy;
        x = cosY * ox - sinY * warp;
        float depth = sinY * ox + cosY * warp;
        z = sinP * oy + cosP * depth;
        float perspective = 1f / Math.max(0.57f, 1f - z * 0.28f);
        x = cx + x * halfW * perspective;
        y = cy + (cosP * oy - sinP * depth) * halfH * 0.88f * perspective;
    }

    void drawAsteroids(Canvas canvas, long now, boolean snakes, boolean motion, int width, int height) {
        // With motion off, every asteroid sits at its time-zero position and no trails are drawn.
        float time = motion ? now / 1000f : 0f;
        for (int i = 0; i < ASTEROIDS; i++) {
            asteroidPoint(i, time);
            // Copied because the trail calls below overwrite x, y and z; these locals shadow the
            // camera center fields, which asteroidPoint() still reads.
            float cx = x;
            float cy = y;
            float perspective = z;
            if (cx < -35f * density || cx > width + 35f * density || cy < -35f * density || cy > height + 35f * density) {
                continue;
            }
            float size = (1.27f + unit(i, 11) * 1.35f) * density * Math.max(0.73f, 1f + perspective * 0.29f);
            int hue = HUES[i % HUES.length];
            if (snakes && motion) {
                float px = cx;
                float py = cy;
                // Six segments sampled 92 ms apart going back in time; alpha falls with tail
                // squared, 136 for the first segment and 3 for the sixth, while width narrows.
                for (int trail = 1; trail <= 6; trail++) {
                    asteroidPoint(i, time - trail * 0.092f);
                    float tail = 1f - (trail - 1) / 6f;
                    ink.setColor(alpha(hue, (int) (0x88 * tail * tail)));
                    ink.setStrokeWidth(size * (0.19f + tail * 0.76f));
                    canvas.drawLine(px, py, x, y, ink);
                    px = x;
                    py = y;
                }
            }
            // The six-point outline is drawn over a faint halo of radius 2.1 × size, so it relies
            // on the paint being in fill style, which drawEncounter() restores after its stroked
            // ring.
            rock.rewind();
            rock.moveTo(cx - size, cy - size * 0.12f);
            rock.lineTo(cx - size * 0.28f, cy - size * 0.91f);
            rock.lineTo(cx + size * 0.79f, cy - size * 0.58f);
            rock.lineTo(cx + size * 0.96f, cy + size * 0.28f);
            rock.lineTo(cx + size * 0.12f, cy + size * 0.88f);
            rock.lineTo(cx - size * 0.74f, cy + size * 0.64f);
            rock.close();
            ink.setColor(alpha(hue, 32));
            canvas.drawCircle(cx, cy, size * 2.1f, ink);
            ink.setColor(alpha(hue, 216));
            canvas.drawPath(rock, ink);
            ink.setStrokeWidth(density * 0.58f);
            ink.setColor(0xdaffffff);
            canvas.drawLine(cx - size * 0.63f, cy - size * 0.14f, cx - size * 0.18f, cy - size * 0.60f, ink);
        }
    }

    /**
     * Clears the pair and targets, so a later encounter with no chats in view leaves every target
     * null.
     */
    void reset(long delay) {
        anchor = null;
        first = null;
        second = null;
        next = delay + 1250;
        Arrays.fill(targets, null);
    }

    /**
     * Idle until next, then choose a pair; while a pair exists, pull it together each call and
     * recompute the collision point and blast radius.
     */
    void update(long now, List<Node> nodes, List<Node> chats, int width, int height) {
        if (first == null) {
            if (now < next) {
                return;
            }
            choose(now, nodes, chats, width, height);
            if (first == null) {
                next = now + 1200;
                return;
            }
        }
        long elapsed = now - start;
        // An encounter lasts 6140 ms with an anchor or 3870 ms without; reset() then schedules the
        // next choice 8750 ms ahead.
        if (elapsed >= APPROACH + (anchor == null ? 1720 : END)) {
            reset(now + 7500);
            return;
        }
        float ax = first.screenX;
        float ay = first.screenY;
        float bx = second.screenX;
        float by = second.screenY;
        float midX = (ax + bx) * 0.5f;
        float midY = (ay + by) * 0.5f;
        float dx = bx - ax;
        float dy = by - ay;
        float distance = (float) Math.hypot(dx, dy);
        // Using 0.91 of the summed radii makes the two circles overlap slightly at contact.
        float touch = (first.radius + second.radius) * 0.91f;
        float nx = distance < 0.01f ? 1f : dx / distance;
        float ny = distance < 0.01f ? 0f : dy / distance;
        // Half the remaining gap, applied to each node in opposite directions, so at full strength
        // the pair closes exactly to touch distance.
        float pull = (distance - touch) * 0.5f;
        // 3550 = APPROACH + 1400: strength eases up during the approach, then down over 1400 ms
        // while a sine overshoot pushes the pair apart by up to 0.48 × touch, peaking 700 ms after
        // impact.
        if (elapsed < 3550) {
            float strength = elapsed < APPROACH ? smooth(elapsed / (float) APPROACH)
                    : 1f - smooth((elapsed - APPROACH) / 1400f);
            float overshoot = elapsed < APPROACH ? 0f
                    : (float) Math.sin(smooth((elapsed - APPROACH) / 1400f) * Math.PI) * touch * 0.48f;
            first.screenX += nx * (pull * strength - overshoot);
            first.screenY += ny * (pull * strength - overshoot);
            second.screenX -= nx * (pull * strength - overshoot);
            second.screenY -= ny * (pull * strength - overshoot);
        }
        // Shifts the midpoint toward the smaller node, close to where the rims meet.
        collisionX = midX + nx * (first.radius - second.radius) * 0.44f;
        collisionY = midY + ny * (first.radius - second.radius) * 0.44f;
        // For radii 20 and 30 at density 1, touch is 45.5 and blast 111.5, inside the 42 to 115 dp
        // clamp.
        blast = Math.max(42f * density, Math.min(115f * density, touch * 2.45f));
    }

    /**
     * Scores every in-view, non-anchor pair and keeps the lowest: separations near 2.35 × summed
     * radii win, depth differences and midpoints near the screen center cost more, and seeded
     * jitter varies repeat choices.
     */
    private void choose(long now, List<Node> sources, List<Node> fragments, int width, int height) {
        // The first node flagged as anchor, if any, becomes the absorbing node.
        Node pinned = null;
        for (Node node : sources) {
            if (node.anchor) {
                pinned = node;
                break;
            }
        }
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < sources.size(); i++) {
            Node a = sources.get(i);
            if (a.anchor || !inView(a, width, height)) {
                continue;
            }
            for (int j = i + 1; j < sources.size(); j++) {
                Node b = sources.get(j);
                if (b.anchor || !inView(b, width, height)) {
                    continue;
                }
                float midX = (a.screenX + b.screenX) * 0.5f - cx;
                float midY = (a.screenY + b.screenY) * 0.5f - cy;
                float gap = (float) Math.hypot(a.screenX - b.screenX, a.screenY - b.screenY);
                float touch = a.radius + b.radius;
                // The penalty area is an ellipse around the camera center, squashed vertically by
                // the 1.9 factor.
                float colony = pinned == null ? 0f
                        : Math.max(0f, pinned.radius * 0.62f - (float) Math.hypot(midX, midY * 1.9f));
                double value = Math.abs(gap - touch * 2.35f) + Math.abs(a.depth - b.depth) * 51f * density
                        + colony * 4f + unit(a.seed ^ b.seed, encounter * 31 + i * 5 + j) * 29f * density;
                if (value < best) {
                    best = value;
                    first = a;
                    second = b;
                }
            }
        }
        if (first == null) {
            return;
        }
        start = now;
        encounter++;
        anchor = pinned;
        if (anchor == null) {
            return;
        }
        // Each spark picks a visible chat through a hash of encounter and index, so targets differ
        // between encounters.
        for (Node chat : fragments) {
            if (inView(chat, width, height)) {
                visibleChats.add(chat);
            }
        }
        if (!visibleChats.isEmpty()) {
            for (int i = 0; i < SPARKS; i++) {
                targets[i] = visibleChats.get((int) (unit(encounter * 97 + i, 81) * visibleChats.size()));
            }
        }
        visibleChats.clear();
    }

    /**
     * Requires the center to sit at least the node radius, and never under 12 dp, inside every
     * edge.
     */
    private boolean inView(Node node, int width, int height) {
        float margin = Math.max(node.radius, 12f * density);
        return node.screenX >= margin && node.screenX < width - margin
                && node.screenY >= margin && node.screenY < height - margin;
    }

    /**
     * Places spark i at t ms after its own start; each phase ends where the next begins, so paths
     * stay continuous.
     */
    private void spark(int i, float t) {
        float heading = angle[i] + encounter * 0.61f;
        float distance = blast * spread[i];
        if (t <= BURST || anchor == null) {
            float phase = t / BURST;
            // Quadratic ease-out: reach climbs fast and stops at 1 when t reaches BURST.
            float outwardRate = 1f - (1f - clamp(phase)) * (1f - clamp(phase));
            if (anchor == null) {
                // Without an anchor, the spark keeps drifting to 1.35 × reach over the next 920
                // ms.
                outwardRate += smooth((t - BURST) / 920f) * 0.35f;
            }
            x = collisionX + (float) Math.cos(heading) * distance * outwardRate;
            y = collisionY + (float) Math.sin(heading) * distance * outwardRate * 0.76f;
            return;
        }
        float ax = anchor.screenX;
        float ay = anchor.screenY;
        // Rotates the burst end position about the anchor by 2.6 to 4.06 radians while shrinking
        // it to zero; 1.38 stretches the spiral horizontally.
        if (t < ABSORB) {
            float bx = collisionX + (float) Math.cos(heading) * distance - ax;
            float by = collisionY + (float) Math.sin(heading) * distance * 0.76f - ay;
            float rate = smooth((t - BURST) / (float) (ABSORB - BURST));
            float rotation = (2.6f + slip[i] * 1.46f) * rate;
            float cos = (float) Math.cos(rotation);
            float sin = (float) Math.sin(rotation);
            float fall = 1f - rate;
            x = ax + (bx * cos - by * 1.38f * sin) * fall;
            y = ay + (bx * sin / 1.38f + by * cos) * fall;
            return;
        }
        Node destination = targets[i];
        if (destination == null) {
            x = ax;
            y = ay;
            return;
        }
        // Straight travel from anchor to destination, bent sideways by a curl term that peaks at
        // 0.25 halfway.
        float rate = smooth((t - ABSORB) / (float) (END - ABSORB));
        float curl = (1f - rate) * rate;
        float bx = destination.screenX - ax;
        float by = destination.screenY - ay;
        float spin = 0.45f + slip[i] * 1.10f;
        x = ax + bx * rate - by * curl * spin;
        y = ay + by * rate + bx * curl * spin * 0.68f;
    }

    void drawEncounter(Canvas canvas, long now) {
        if (first == null) {
            return;
        }
        // t counts from impact.
        float t = now - start - APPROACH;
        if (t < 0 || t >= END) {
            return;
        }
        // A shock ring grows from 0.08 to 0.79 of blast over 380 ms as its alpha and width fall.
        if (t < 380) {
            float ring = t / 380f;
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(density * (1.65f - ring));
            ink.setColor(alpha(0xffdabdff, (int) (152 * (1f - ring) * (1f - ring))));
            canvas.drawCircle(collisionX, collisionY, blast * (0.08f + ring * 0.71f), ink);
            ink.setStyle(Paint.Style.FILL);
        }
        for (int i = 0; i < SPARKS; i++) {
            // Per-spark start delay of up to 240 ms; without an anchor the fade ends at 1480, so
            // the last spark vanishes at 1720, when update() ends the encounter.
            float local = t - slip[i] * 240f;
            boolean absorbing = anchor != null && local >= ABSORB;
            if (local < 0 || absorbing && targets[i] == null) {
                continue;
            }
            // Anchored sparks fade out over 420 ms before ABSORB, fade back in over 280 ms
            // afterward, scaled by target luminance, and fade out over the last 430 ms.
            float fade = anchor == null ? clamp((1480f - local) / 590f)
                    : absorbing ? clamp((local - ABSORB) / 280f) * clamp((END - local) / 430f) * targets[i].luminance
                    : clamp((ABSORB - local) / 420f);
            fade *= 0.65f + slip[i] * 0.35f;
            if (fade < 0.025f) {
                continue;
            }
            spark(i, local);
            float headX = x;
            float headY = y;
            // The tail is the spark 78 ms earlier, never earlier than ABSORB once absorbing, so it
            // never reaches back into the spiral phase.
            spark(i, Math.max(absorbing ? ABSORB : 0f, local - 78f));
            int color = HUES[(encounter + i) % HUES.length];
            ink.setColor(alpha(color, (int) (134 * fade)));
            ink.setStrokeWidth(density * (0.60f + slip[i] * 1.0f));
            canvas.drawLine(x, y, headX, headY, ink);
            ink.setColor(alpha(color, (int) (235 * fade)));
            canvas.drawCircle(headX, headY, density * (0.73f + slip[i] * 0.91f), ink);
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Smoothstep 3p² − 2p³ on the clamped input: 0.5 maps to 0.5, 0.25 to 0.156.
     */
    private static float smooth(float value) {
        float p = clamp(value);
        return p * p * (3f - 2f * p);
    }

    /**
     * Replaces the alpha byte; value must stay within 0 to 255.
     */
    private static int alpha(int color, int value) {
        return (value << 24) | (color & 0xffffff);
    }

    /**
     * Integer hash of seed and salt mapped to [0, 1) in 1/65536 steps; the same inputs give the
     * same value on every frame.
     */
    private static float unit(int seed, int salt) {
        int value = (seed ^ salt * 7919) * 0x45d9f3b;
        value ^= value >>> 16;
        value *= 0x45d9f3b;
        value ^= value >>> 16;
        return (value & 0xffff) / 65536f;
    }
}
