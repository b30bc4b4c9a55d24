/*
 * Renders an animated tilted disk onto a Canvas and tests touches against its outline. project
 * turns four orientation inputs into a 2D basis stored in fields and in a Matrix; draw, hit and
 * halfHeight all read that state, so project must run first whenever the inputs change. draw works
 * in units of half, layering a back sprite, the back half of the disk, a central lens, a wobbling
 * gradient shadow, the front half and a short arc. When body is null, stroked rings are drawn
 * instead of bitmap regions. One Paint and one RectF are reused by every drawing step, and each
 * stroke section resets the Paint to FILL.
 */
package cn.ka587.xingling;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

final class NativeMemoryVortex {
    /**
     * The DISK and LENS rectangles index a bitmap of this size: DISK is its left 896-pixel square
     * and LENS its top-right 448-pixel square.
     */
    static final int WIDTH = 1344, HEIGHT = 896;
    static final String ASSET = "origin-vortex-v2.webp";
    private static final float DEG = 57.29578f;
    private static final double SLOPE = .42, C = Math.cos(.36), S = Math.sin(.36);
    /**
     * (VX, VY, VZ) is a unit vector: VX² + VY² = .42² = .1764, and .1764 + .8236 = 1.
     */
    private static final double VX = -S * SLOPE, VY = C * SLOPE, VZ = Math.sqrt(.8236);
    /**
     * Each lane holds radius, period in phase units, start as a fraction of a turn, trail length
     * in degrees, and an index into colors and arrows.
     */
    private static final float[][] LANES = {{.432f, 2780, .08f, 37, 3}, {.505f, 3810, .32f, 51, 7}, {.678f, 5500, .72f, 46, 0}, {.818f, 7100, .51f, 38, 5}};
    private static final Rect DISK = new Rect(0, 0, 896, 896), LENS = new Rect(896, 0, 1344, 448);
    private static final int SHADOW_STEPS = 48;
    private final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Matrix m = new Matrix();
    /**
     * These are Matrix values in setValues order, so project's writes to entries 0, 1, 3 and 4 map
     * disk point (x, z) to (ux*x + vx*z, uy*x + vy*z).
     */
    private final float[] v = {0, 0, 0, 0, 0, 0, 0, 0, 1};
    private final float[] sx = new float[SHADOW_STEPS];
    private final float[] sy = new float[SHADOW_STEPS];
    private final Path shadow = new Path();
    private final RadialGradient horizon = new RadialGradient(0, 0, .305f, new int[]{0xff000003, 0xff010006, 0xff080515, 0xff160d24, 0xff231426}, new float[]{0, .3f, .68f, .9f, 1}, Shader.TileMode.CLAMP);
    private final Matrix lm = new Matrix();
    private float ux, uy, vx, vy, flat, determinant, spin, roll;

    NativeMemoryVortex() {
        // Precomputes the unit circle at 7.5-degree steps for the shadow outline.
        for (int i = 0; i < SHADOW_STEPS; i++) {
            double a = 2 * Math.PI * i / SHADOW_STEPS;
            sx[i] = (float) Math.cos(a);
            sy[i] = (float) Math.sin(a);
        }
    }

    // Builds the screen-space basis of the tilted disk plane and the angles derived from it.
    void project(float head, float scroll, float yaw, float pitch) {
        double sc = C * scroll;
        double lift = VX * scroll + VZ * head;
        double px = C * head;
        double py = VX * head - VZ * scroll;
        double qx = S * yaw - sc * pitch;
        double qy = VY * yaw - lift * pitch;
        double rx = S * pitch + sc * yaw;
        double ry = VY * pitch + lift * yaw;
        double len = Math.hypot(rx, ry);
        // Rotates the basis by the angle of (rx, ry); when that vector is almost zero, cs = 1 and
        // sn = 0 keep the basis unrotated instead of dividing by zero.
        double cs = len > 1e-6 ? ry / len : 1, sn = len > 1e-6 ? -rx / len : 0;
        ux = v[0] = (float) (cs * px + sn * py);
        uy = v[3] = (float) (cs * qx + sn * qy);
        vx = v[1] = (float) (cs * py - sn * px);
        vy = v[4] = (float) (cs * qy - sn * qx);
        m.setValues(v);
        // A negative determinant means the disk is mirrored, so draw flips the lens. flat near 0
        // means edge-on, and diskPass draws nothing below .004.
        determinant = ux * vy - uy * vx;
        flat = Math.abs(determinant);
        spin = (float) -Math.atan2(sn, cs) * DEG;
        roll = (float) Math.atan2(uy, ux) * DEG;
    }

    float halfHeight() {
        // hypot(uy, vy) is the largest vertical offset of the projected unit circle, never
        // returned below .44.
        return Math.max(.44f, (float) Math.hypot(uy, vy));
    }

    /**
     * x and y are relative to the center. With half 100, view 1 and flat 0, the core circle has
     * radius 39, and the ellipse axes are 117 along (ux, uy) and 7.884 across, because flat is
     * floored at .028.
     */
    boolean hit(float x, float y, float half, float view) {
        if (half <= 0) return false;
        if (Math.hypot(x, y) < .35f * half + 4 * view) return true;
        return Math.hypot((ux * x + uy * y) / (1.13f * half + 4 * view), (y * ux - x * uy) / (half * Math.max(.028f, flat) * 1.03f + 5 * view)) < 1;
    }

    /**
     * The back half of the disk is drawn before the lens and the shadow, and the front half after
     * them, so the disk seems to pass behind and in front. arrows needs index 7 plus every lane
     * index.
     */
    void draw(Canvas c, float cx, float cy, float half, float view, Bitmap body, long phase, boolean anim, Bitmap[] arrows, int[] colors) {
        c.save();
        c.translate(cx, cy);
        c.scale(half, half);
        p.setColor(0x78ffffff);
        sprite(c, arrows[7], 0, 0, .91f);
        diskPass(c, half, view, body, phase, anim, false, arrows, colors);
        c.save();
        c.rotate(roll);
        c.scale(1, determinant < 0 ? -1 : 1);
        if (body != null) {
            p.setColor(tint(0xffffffff, .94f - flat * .28f));
            r.set(-.64f, -.64f, .64f, .64f);
            c.drawBitmap(body, LENS, r, p);
        } else {
            ring(c, .303f, .073f, 0x85cb6436);
            ring(c, .283f, .022f, 0xffffe1b5);
        }
        c.restore();
        drawShadow(c, phase, anim);
        diskPass(c, half, view, body, phase, anim, true, arrows, colors);

        // When static, the arc ends at 42.4 degrees plus roll. When animated, it turns once per
        // 4660 phase units, and the arc trails 19.5 degrees behind that point.
        float arrival = (anim ? (phase % 4660) / 4660f * 360 : 42.4f) + roll;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        // The canvas is scaled by half, so 1.25 * view / half is about 1.25 view units on screen.
        // For example, half 200 and view 2 give .0125.
        p.setStrokeWidth(clamp(1.25f * view / half, .009f, .029f));
        p.setColor(0x9effe1bd);
        r.set(-.281f, -.281f, .281f, .281f);
        c.drawArc(r, arrival - 19.5f, 19.5f, false, p);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.BUTT);
        c.restore();
    }

    private void drawShadow(Canvas c, long phase, boolean anim) {
        float shadowSpin = anim ? (phase % 8530) / 8530f * 360 : 26;
        float shadowPeak = anim ? (phase % 6110) / 6110f * 360 : 72;
        double sr = shadowSpin / DEG;
        float cs = (float) Math.cos(sr), sn = (float) Math.sin(sr), dx = .012f * cs, dy = .01f * sn, peak = (float) Math.sin(shadowPeak / DEG);
        shadow.rewind();
        // Wobbly outline: base radius plus a two-lobe and a three-lobe ripple.
        for (int i = 0; i < SHADOW_STEPS; i++) {
            // The outline radius is .277 plus a two-lobe ripple (2c2² − 1 is the cosine of twice
            // the angle from shadowSpin) and a three-lobe ripple (3y − 4y³). For example, at i = 0
            // with static spin 26 degrees, amp is about .283.
            float x = sx[i], y = sy[i], c2 = x * cs + y * sn, amp = .277f + .01f * (2 * c2 * c2 - 1) + .0045f * peak * (3 * y - 4 * y * y * y);
            if (i == 0) shadow.moveTo(x * amp + dx, y * amp + dy);
            else shadow.lineTo(x * amp + dx, y * amp + dy);
        }
        shadow.close();
        // The gradient is squashed vertically from .86 when edge-on to .97 when fully open, then
        // turned with the shadow and shifted against the outline's offset.
        lm.setScale(1, .86f + .11f * flat);
        lm.postRotate(shadowSpin + roll);
        lm.postTranslate(-2.45f * dx, -2.65f * dy);
        horizon.setLocalMatrix(lm);
        p.setColor(0xffffffff);
        p.setShader(horizon);
        c.drawPath(shadow, p);
        p.setShader(null);
    }

    private void diskPass(Canvas c, float half, float view, Bitmap body, long phase, boolean anim, boolean front, Bitmap[] arrows, int[] colors) {
        if (flat < .004f) return;
        c.save();
        c.concat(m);
        // Keeps only one side of the disk plane's axis. The two clips overlap by .012, so the
        // halves meet without a gap.
        c.clipRect(-1.2f, front ? -.006f : -1.2f, 1.2f, front ? 1.2f : .006f);
        if (body != null) {
            c.save();
            c.rotate(spin + (anim ? (phase % 27600) / 27600f * 360 : 0));
            p.setColor(front ? 0xffffffff : 0xc9ffffff);
            r.set(-1.2f, -1.2f, 1.2f, 1.2f);
            c.drawBitmap(body, DISK, r, p);
            c.restore();
        } else {
            ring(c, .67f, .35f, 0x9cc8a43a);
            ring(c, .49f, .18f, front ? 0xbcffb572 : 0x6ee08a63);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        for (float[] lane : LANES) {
            float radius = lane[0], origin = head(lane, phase, anim);
            r.set(-radius, -radius, radius, radius);
            for (int i = 0; i < 4; i++) {
                // The four trail segments step back from the head by a quarter of the lane's
                // length each. Each one is 23% fainter and thinner, so the fourth has opacity .31
                // times the base.
                p.setColor(tint(colors[(int) lane[4]], (front ? .83f : .59f) * (1 - .23f * i)));
                p.setStrokeWidth((.022f - .0035f * i) * Math.min(1, 62f * view / half));
                c.drawArc(r, origin - lane[3] * .25f * (i + 1), lane[3] * .25f, false, p);
            }
        }
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.BUTT);
        c.restore();

        for (float[] lane : LANES) {
            float angle = head(lane, phase, anim) / DEG;
            float x = lane[0] * (float) Math.cos(angle);
            float z = lane[0] * (float) Math.sin(angle);
            // The heads are drawn after the Matrix is restored, so each sprite is placed by the
            // basis but not skewed. A head shows in the front pass only when z ≥ 0.
            if ((z >= 0) != front) continue;
            float arrowX = ux * x + vx * z;
            float arrowY = uy * x + vy * z;
            // Heads near the disk's axis line, where |z| * flat is small, fade down to 12% of full
            // opacity.
            float opacity = (front ? .82f : .58f) * clamp(Math.abs(z) * flat * 80, .12f, 1);
            p.setColor(tint(0xffffffff, opacity));
            sprite(c, arrows[(int) lane[4]], arrowX, arrowY, clamp(10 * view / half, .079f, .19f));
            p.setColor(tint(0xfffff1db, opacity));
            c.drawCircle(arrowX, arrowY, clamp(1.03f * view / half, .008f, .026f), p);
        }
    }

    private float head(float[] lane, long phase, boolean anim) {
        int span = (int) lane[1];
        // For example, lane 0 when static gives .08 * 360 = 28.8 degrees plus spin.
        return (lane[2] + (anim ? (float) (phase % span) / span : 0)) * 360 + spin;
    }

    private void ring(Canvas c, float radius, float width, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        c.drawCircle(0, 0, radius, p);
        p.setStyle(Paint.Style.FILL);
    }

    private void sprite(Canvas c, Bitmap b, float x, float y, float half) {
        r.set(x - half, y - half, x + half, y + half);
        c.drawBitmap(b, null, r, p);
    }

    private static int tint(int color, float opacity) {
        // Replaces the alpha with opacity * 255. For example, .83 gives 211, which is 0xd3.
        return (color & 0x00ffffff) | ((int) (opacity * 255) << 24);
    }

    private static float clamp(float value, float min, float max) {
        return Math.min(max, Math.max(min, value));
    }
}
