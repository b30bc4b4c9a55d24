/*
 * Builds three animated pieces for the custom MCP screen. GlassCard is a rounded panel that
 * follows a finger or mouse with a radial spotlight and a slight 3D tilt, and fades back on
 * release; when highlighted, it also runs a comet-shaped beam around its border. Dock is a bottom
 * bar of up to three icon slots; a pill-shaped Track and a floating caption slide to the slot that
 * is clicked, hovered or focused, and icons near the pill grow. Icon draws stroke glyphs on a
 * 24-unit grid, and DockIcon wraps it so its size and tint can change. Each animator is gated by
 * NativeCustomMcpUi.motion() and is cancelled on detach.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Has no members of its own; it only groups the nested views and drawables so the screen code can
 * use them.
 */
final class NativeCustomMcpMotion {
    /**
     * onSizeChanged builds the gradients and border path that spotlight and onDraw use. Touch and
     * hover events move the light and set strength, and rest or reset fade or clear it. The
     * visibility and focus callbacks start and stop the beam clock that feeds beamPhase.
     */
    static final class GlassCard extends LinearLayout {
        private final NativeCustomMcpUi ui;
        private final boolean highlight;
        /**
         * Fills the card with the moving spot gradient, while lightEdge strokes the border with
         * borderSpot and beam strokes the comet segments.
         */
        private final Paint illumination = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lightEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint beam = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A single translate matrix is shared by both gradients, so the fill light and the edge
         * light stay centred on the same pointer position.
         */
        private final Matrix lightPosition = new Matrix();
        private final RectF edgeBounds = new RectF();
        private final Path border = new Path();
        private final Path segment = new Path();
        private final PathMeasure perimeter = new PathMeasure();
        /**
         * Stays null until the card first gets a positive size; spotlight and onDraw both check it
         * before using the gradients.
         */
        private RadialGradient spot;
        private RadialGradient borderSpot;
        /**
         * Non-null only while the fade-out runs. rest uses it so it does not start a second fade,
         * and spotlight cancels it.
         */
        private ValueAnimator release;
        private ValueAnimator beamClock;
        /**
         * Spotlight intensity from 0 to 1. It scales the alpha of both light paints and, during a
         * fade, the remaining tilt.
         */
        private float strength;
        /**
         * The comet head as a fraction of the perimeter. It runs from .1 to 1.1, and onDraw's
         * modulo wraps the part past 1.
         */
        private float beamPhase = .1F;
        /**
         * The last aggregated visibility; updateBeam needs it to be true before it runs the beam.
         */
        private boolean exposed;

        GlassCard(NativeCustomMcpUi ui, boolean highlight) {
            super(ui.context);
            this.ui = ui;
            this.highlight = highlight;
            setOrientation(LinearLayout.VERTICAL);
            // Clips children and drawing to the outline that the background provides.
            setClipToOutline(true);
            setPadding(ui.dp(16), ui.dp(15), ui.dp(16), ui.dp(15));
            setBackground(ui.shape(ui.glassTop, ui.glassBottom, ui.edge, 22));
            // A LinearLayout skips onDraw by default, and without onDraw neither the spotlight nor
            // the beam would appear.
            setWillNotDraw(false);
            // A large camera distance keeps the small rotationX/rotationY tilt from looking
            // strongly skewed in perspective.
            setCameraDistance(ui.dp(2200));
            lightEdge.setStyle(Paint.Style.STROKE);
            lightEdge.setStrokeWidth(ui.dp(2));
            beam.setColor(ui.light ? -13464203 : -5705254);
            beam.setStyle(Paint.Style.STROKE);
            // Butt caps end each comet segment exactly at its ends, so neighbouring segments with
            // different alpha do not spill into each other.
            beam.setStrokeCap(Paint.Cap.BUTT);
            beam.setStrokeWidth(ui.dp(2));
        }

        /**
         * Setting a click listener makes the card clickable, which sends onTouchEvent down the
         * normal click path; the foreground gets the same 22 corner radius as the background.
         */
        void details(Consumer<View> action) {
            setFocusable(true);
            setForeground(ui.touch(null, 22));
            setOnClickListener(action::accept);
            setScreenReaderFocusable(true);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Zero sizes skip the setup, so spot stays null and the perimeter length stays 0, and
            // the lights and beam draw nothing.
            if (width <= 0 || height <= 0) return;
            // The light radius is about half the width, with ui.dp(76) as the floor; for a width
            // of 400 the radius is 196 unless that floor is larger.
            float radius = Math.max(ui.dp(76), width * .49F);
            // Both gradients are centred at the origin and are moved later through their local
            // matrix. The edge gradient uses 0.79 of the fill radius, and CLAMP keeps the end
            // colour past the radius.
            spot = new RadialGradient(0, 0, radius, ui.light ? 892583066 : 1485170631, 8775623, Shader.TileMode.CLAMP);
            borderSpot = new RadialGradient(0, 0, radius * .79F, ui.light ? -1722634604 : -1463944216, 12450792, Shader.TileMode.CLAMP);
            illumination.setShader(spot);
            lightEdge.setShader(borderSpot);
            // Insetting by ui.dp(1), half of the ui.dp(2) stroke width, keeps the border stroke
            // inside the view. Corner radius 21 stays concentric with the 22-radius background.
            float inset = ui.dp(1);
            edgeBounds.set(inset, inset, width - inset, height - inset);
            border.rewind();
            border.addRoundRect(edgeBounds, ui.dp(21), ui.dp(21), Path.Direction.CW);
            // Measures the closed border once per size. onDraw takes both the beam length and its
            // segments from this measure.
            perimeter.setPath(border, true);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The card reacts in dispatch, before its children, so it still lights up when a child
            // takes the touch. Up and cancel always fade, even when disabled, and super always
            // passes the event on.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    if (isEnabled()) spotlight(event.getX(), event.getY());
                }
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> rest();
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchHoverEvent(MotionEvent event) {
            // Only mouse hover counts. Any hover action other than exit, such as enter or move,
            // moves the light.
            if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_HOVER_EXIT) rest();
                else if (isEnabled()) spotlight(event.getX(), event.getY());
            }
            return super.dispatchHoverEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A card that is not clickable still takes the touch when it is enabled, so it keeps
            // getting the MOVE and UP events that move and release the light.
            return isClickable() ? super.onTouchEvent(event) : isEnabled();
        }

        private void spotlight(float x, float y) {
            if (spot == null) return;
            if (release != null) {
                release.cancel();
                release = null;
            }
            // Moves the light without rebuilding the gradients; the same matrix drives both
            // shaders.
            lightPosition.setTranslate(x, y);
            spot.setLocalMatrix(lightPosition);
            borderSpot.setLocalMatrix(lightPosition);
            strength = 1F;
            if (NativeCustomMcpUi.motion()) {
                // Maps the pointer to -1..1 across the card, clamps it, and scales it to at most
                // 2.6 degrees. With height 200 and y 150, the value is 0.5 and rotationX is -1.3.
                // A pointer dragged outside the card stays at ±2.6.
                setRotationX(unit(y / getHeight() * 2F - 1F) * -2.6F);
                setRotationY(unit(x / getWidth() * 2F - 1F) * 2.6F);
            } else {
                setRotationX(0F);
                setRotationY(0F);
            }
            invalidate();
        }

        private static float unit(float value) {
            return Math.max(-1F, Math.min(1F, value));
        }

        /**
         * Does nothing if a fade is already running or nothing is lit. With motion off or the card
         * detached, an animator would be pointless, so it snaps to zero.
         */
        private void rest() {
            if (release != null || strength <= 0F) return;
            if (!NativeCustomMcpUi.motion() || !isAttachedToWindow()) {
                reset();
                return;
            }
            // The tilt is captured once, so the fade shrinks it in step with strength toward zero.
            float fromX = getRotationX();
            float fromY = getRotationY();
            release = ValueAnimator.ofFloat(1F, 0F);
            release.setDuration(205);
            release.setInterpolator(NativeCustomMcpUi.EASE);
            release.addUpdateListener(animation -> {
                strength = (float) animation.getAnimatedValue();
                setRotationX(fromX * strength);
                setRotationY(fromY * strength);
                invalidate();
                // Clears release once the fade reaches zero, so a later rest or spotlight sees no
                // pending fade.
                if (strength == 0F) release = null;
            });
            release.start();
        }

        /**
         * Drops the light and tilt at once, cancelling any fade. Focus loss, detach and rest with
         * motion off use it.
         */
        private void reset() {
            if (release != null) {
                release.cancel();
                release = null;
            }
            strength = 0F;
            setRotationX(0F);
            setRotationY(0F);
            invalidate();
        }

        @Override
        public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            exposed = visible;
            updateBeam();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Losing window focus drops the light at once; updateBeam then stops the beam, because
            // it needs focus.
            if (!hasFocus) reset();
            updateBeam();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Both animators are cancelled before super, so no listener keeps invalidating a
            // detached view.
            reset();
            stopBeam();
            super.onDetachedFromWindow();
        }

        private void stopBeam() {
            if (beamClock != null) {
                beamClock.cancel();
                beamClock = null;
            }
        }

        private void updateBeam() {
            // The beam runs only when all four conditions hold; if any one fails, a running clock
            // is stopped.
            if (!highlight || !exposed || !hasWindowFocus() || !NativeCustomMcpUi.motion()) {
                stopBeam();
                return;
            }
            // Already running, so this call is a no-op and the beam is not restarted mid-lap.
            if (beamClock != null) return;
            // One lap from .1 to 1.1 takes 8200 ms at constant speed and repeats without end. Each
            // start begins at .1, the same value the field starts with.
            beamClock = ValueAnimator.ofFloat(.1F, 1.1F);
            beamClock.setDuration(8200);
            beamClock.setInterpolator(new LinearInterpolator());
            beamClock.setRepeatCount(ValueAnimator.INFINITE);
            beamClock.addUpdateListener(animation -> {
                beamPhase = (float) animation.getAnimatedValue();
                invalidate();
            });
            beamClock.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Both light paints fade with strength; at strength 0.5 their alpha is 128. The
            // rounded fill is drawn first and the border stroke on top.
            if (strength > 0F && spot != null) {
                illumination.setAlpha(Math.round(strength * 255));
                lightEdge.setAlpha(Math.round(strength * 255));
                canvas.drawRoundRect(edgeBounds, ui.dp(21), ui.dp(21), illumination);
                canvas.drawPath(border, lightEdge);
            }
            // A stopped clock leaves the comet drawn at its last phase. The length check covers a
            // card that has not been sized yet.
            if (!highlight || perimeter.getLength() == 0F) return;
            float length = perimeter.getLength();
            int segments = 20;
            // The comet spans 14% of the perimeter, up to ui.dp(122), split into 20 equal parts.
            // With length 1000 and no cap, the comet is 140 and each part is 7.
            float comet = Math.min(length * .14F, ui.dp(122));
            float start = comet / segments;
            float head = beamPhase * length;
            for (int index = 0; index < segments; index++) {
                // Part 0 ends at the head and each later part sits one step further back. Adding
                // length before the modulo keeps the start non-negative. With head 3 and step 7,
                // part 0 starts at (3-7+1000)%1000 = 996.
                float from = (head - (index + 1) * start + length) % length;
                segment.rewind();
                // A 0.45 overlap closes hairline gaps between neighbouring parts.
                float to = from + start + .45F;
                // A part that crosses the path's seam is split into two pieces in the same path;
                // for example, 996 to 1003.45 becomes 996–1000 and 0–3.45.
                if (to > length) {
                    perimeter.getSegment(from, length, segment, true);
                    perimeter.getSegment(0F, to - length, segment, true);
                } else perimeter.getSegment(from, to, segment, true);
                // fade falls from 1 at the head to 0.05 at the tail and is squared. appear softens
                // the first four parts: 0.125, 0.375, 0.625, 0.875, then 1. In dark mode, part 0
                // gets alpha 21 and part 4 gets 109.
                float fade = 1F - (float) index / segments;
                float appear = Math.min(1F, (index + .5F) / 4F);
                beam.setAlpha(Math.round((ui.light ? 135 : 170) * appear * fade * fade));
                canvas.drawPath(segment, beam);
            }
        }
    }

    /**
     * A caption row sits above a glass bar. Inside the bar, a Track draws the pill behind a row of
     * icon slots. select sets target and animates position, and drawState moves the pill, scales
     * the icons and slides the caption. selected remembers the clicked slot, so the pill returns
     * to it after a hover or focus ends.
     */
    static final class Dock extends LinearLayout {
        private final NativeCustomMcpUi ui;
        /**
         * Index 0 is add, 1 is import and 2 is refresh, as bound in the constructor. Only index 1
         * is ever hidden.
         */
        private final ImageButton[] icons = new ImageButton[3];
        /**
         * Per index, each entry is the caption text and the name passed to ui.iconButton.
         */
        private final String[] names = {"添加插件", "电脑导入", "刷新"};
        private final FrameLayout captions;
        private final TextView caption;
        private final FrameLayout bar;
        private final Track track;
        private final LinearLayout slots;
        /**
         * slot is the width of each icon cell and inset is the side padding of the row. The bar is
         * sized from both, so row and bar coordinates match.
         */
        private final int slot;
        private final int inset;
        private ValueAnimator glide;
        private int selected;
        private int target;
        /**
         * The pill centre in bar coordinates. It starts at 0, which select takes to mean the pill
         * has not been placed yet, so it snaps instead of animating.
         */
        private float position;

        Dock(NativeCustomMcpUi ui, Consumer<View> add, Consumer<View> importer, Consumer<View> refresh) {
            super(ui.context);
            this.ui = ui;
            slot = ui.dp(64);
            inset = ui.dp(6);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setClipChildren(false);
            setPadding(ui.dp(7), ui.dp(4), ui.dp(7), ui.dp(12));

            captions = new FrameLayout(ui.context);
            // The caption is visual only. Accessibility skips the whole caption row, because each
            // button carries its own name.
            captions.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            caption = ui.chip(names[0], Gravity.CENTER_HORIZONTAL);
            caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            captions.addView(caption, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            addView(captions, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            bar = new FrameLayout(ui.context);
            bar.setClipChildren(false);
            bar.setBackground(ui.shape(ui.glassTop, ui.glassBottom, ui.edge, 34));
            bar.setElevation(ui.dp(3));
            track = new Track();
            track.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            bar.addView(track, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            slots = ui.row();
            slots.setPadding(inset, 0, inset, 0);
            bar.addView(slots, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // The bar is exactly three slots plus two insets wide, which matches the centred slot
            // row, so center() values can be used directly as Track x positions. enabled() shrinks
            // it to two slots.
            LayoutParams lift = new LayoutParams(slot * 3 + inset * 2, ui.dp(59));
            lift.topMargin = ui.dp(6);
            addView(bar, lift);

            // The glyph numbers select drawings in Icon.draw.
            bind(0, 2, add);
            bind(1, 3, importer);
            bind(2, 4, refresh);
        }

        private void bind(int index, int glyph, Consumer<View> action) {
            ImageButton button = ui.iconButton(glyph, names[index], false);
            button.setPadding(ui.dp(17), ui.dp(12), ui.dp(17), ui.dp(12));
            // A DockIcon replaces the drawable that ui.iconButton may have set, so drawState can
            // resize the glyph without changing the button's layout.
            button.setImageDrawable(new DockIcon(glyph));
            // The first matching state wins: selected buttons use ui.accent, and the empty state
            // set matches everything else with ui.ink.
            button.setImageTintList(new ColorStateList(
                    new int[][]{{android.R.attr.state_selected}, new int[0]},
                    new int[]{ui.accent, ui.ink}));
            icons[index] = button;
            slots.addView(button, new LayoutParams(slot, ui.dp(50)));
            // selected is set before select runs, so a later hover exit or focus loss returns to
            // this slot; the caller's action runs last.
            button.setOnClickListener(view -> {
                selected = index;
                select(index, true);
                action.accept(view);
            });
            // Hover enter previews this slot and exit returns to the clicked one. Returning false
            // lets normal hover handling go on.
            button.setOnHoverListener((view, event) -> {
                if (!view.isEnabled()) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) select(index, true);
                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) select(selected, true);
                return false;
            });
            button.setOnFocusChangeListener((view, focused) -> {
                // Gaining focus previews this slot and losing it returns to the clicked one;
                // disabled buttons do nothing.
                if (view.isEnabled()) select(focused ? index : selected, true);
            });
        }

        /**
         * desktop shows or hides the import slot and resizes the bar. Add needs warning and not
         * busy, import also needs desktop, and refresh needs only not busy.
         */
        void enabled(boolean warning, boolean desktop, boolean busy) {
            int desired = desktop ? VISIBLE : GONE;
            if (icons[1].getVisibility() != desired) {
                // Slot centres change when the import slot is toggled, so any glide is dropped and
                // the non-animated select below snaps to the new centre. That select bypasses the
                // early return even when target is unchanged.
                if (glide != null) {
                    glide.cancel();
                    glide = null;
                }
                icons[1].setVisibility(desired);
                LayoutParams barLayout = (LayoutParams) bar.getLayoutParams();
                barLayout.width = slot * (desktop ? 3 : 2) + inset * 2;
                bar.setLayoutParams(barLayout);
                // A hidden slot cannot stay selected, so the selection falls back to add.
                if (!desktop && selected == 1) selected = 0;
                select(selected, false);
            }
            NativeCustomMcpUi.enabled(icons[0], warning && !busy);
            NativeCustomMcpUi.enabled(icons[1], warning && desktop && !busy);
            NativeCustomMcpUi.enabled(icons[2], !busy);
        }

        private float center(int index) {
            // With import hidden, refresh moves into the second cell. With inset 6 and slot 64,
            // the centres are 38, 102 and 166, and refresh moves to 102.
            if (index == 2 && icons[1].getVisibility() == GONE) index = 1;
            return inset + (index + .5F) * slot;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // drawState reads bar and caption positions and widths, which are only valid after
            // layout. A running glide keeps its own position, and otherwise the pill rests on
            // target; the current stretch is kept.
            float current = glide != null && glide.isRunning() ? position : center(target);
            drawState(current, track.stretch);
        }

        private void select(int index, boolean animate) {
            // A hidden slot maps to 0. An animated request for the current target is ignored,
            // while a non-animated one always re-applies.
            int desired = icons[index].getVisibility() == VISIBLE ? index : 0;
            if (target == desired && animate) return;
            target = desired;
            caption.setText(names[desired]);
            // The selected state picks the tint through the ColorStateList set in bind.
            for (int current = 0; current < icons.length; current++) icons[current].setSelected(current == desired);
            float from = position;
            float to = center(desired);
            if (glide != null) {
                glide.cancel();
                glide = null;
            }
            // Snaps when no animation is asked for, motion is off, the pill has not been placed,
            // or there is no distance to move.
            if (!animate || !NativeCustomMcpUi.motion() || from == 0F || to == from) {
                drawState(to, 0F);
                return;
            }
            // A linear 0–1 clock; the easing, overshoot and stretch are all derived from its
            // phase.
            glide = ValueAnimator.ofFloat(0F, 1F);
            glide.setDuration(315);
            glide.setInterpolator(new LinearInterpolator());
            glide.addUpdateListener(animation -> {
                float phase = (float) animation.getAnimatedValue();
                // Adds nothing until 66% of the time, then a half sine over the rest that peaks at
                // 4.7% of the travel when phase is 0.83. The pill passes the target slightly and
                // settles back.
                float overshoot = phase < .66F ? 0F : (float) Math.sin((phase - .66F) / .34F * Math.PI) * .047F;
                float spring = NativeCustomMcpUi.EASE.getInterpolation(phase);
                // The stretch follows sin(phase·π) up to ui.dp(13), so it is 0 at both ends and
                // largest mid-move; Track widens by half of it.
                drawState(from + (to - from) * (spring + overshoot), (float) ui.dp(13) * (float) Math.sin(phase * Math.PI));
            });
            glide.start();
        }

        private void drawState(float center, float stretchValue) {
            position = center;
            track.stretch = stretchValue;
            track.invalidate();
            for (int current = 0; current < icons.length; current++) {
                if (icons[current].getVisibility() != VISIBLE) continue;
                float distance = Math.abs(center(current) - center);
                // Icons grow by up to 16% when the pill is on them, falling to none at 1.5 slots
                // away. With slot 64, a distance of 32 gives a scale of about 1.107.
                float scale = 1F + .16F * Math.max(0F, 1F - distance / slot / 1.5F);
                Drawable drawable = icons[current].getDrawable();
                int size = Math.round(ui.dp(22) * scale);
                if (drawable instanceof DockIcon icon) icon.size(size);
            }
            // Converts the pill centre from bar to caption-row coordinates, measured from the
            // row's middle, since the caption is centred by gravity.
            float wanted = bar.getLeft() - captions.getLeft() + center - captions.getWidth() * .5F;
            // The clamp keeps the caption inside the row; when the caption is at least as wide as
            // the row, the limit is 0 and it stays centred.
            float limit = Math.max(0F, (captions.getWidth() - caption.getWidth()) * .5F);
            caption.setTranslationX(Math.max(-limit, Math.min(limit, wanted)));
        }

        @Override
        protected void onDetachedFromWindow() {
            if (glide != null) {
                glide.cancel();
                glide = null;
            }
            super.onDetachedFromWindow();
        }

        /**
         * Its 29-unit intrinsic box keeps the button layout fixed while the drawn glyph side
         * changes. It tints by recolouring the inner Icon's pen, which it can reach because both
         * are nested in the same outer class.
         */
        private final class DockIcon extends Drawable {
            private final Icon icon;
            private int side;
            private ColorStateList tint;

            DockIcon(int glyph) {
                // Starts at the unscaled size that drawState uses, ui.dp(22).
                side = ui.dp(22);
                icon = new Icon(glyph, ui.ink);
            }

            void size(int value) {
                if (side != value) {
                    // Invalidates only on a real change, since drawState calls this on every
                    // animation frame.
                    side = value;
                    invalidateSelf();
                }
            }

            @Override
            public int getIntrinsicWidth() {
                return ui.dp(29);
            }

            @Override
            public int getIntrinsicHeight() {
                return ui.dp(29);
            }

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // Centres a side-by-side square in the bounds; integer halving can shift odd sizes
                // by one pixel.
                int left = bounds.centerX() - side / 2;
                int top = bounds.centerY() - side / 2;
                icon.setBounds(left, top, left + side, top + side);
                icon.draw(canvas);
            }

            @Override
            public void setAlpha(int value) {
                icon.setAlpha(value);
                invalidateSelf();
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
                icon.setColorFilter(filter);
                invalidateSelf();
            }

            @Override
            public void setTintList(ColorStateList value) {
                tint = value;
                // Applies the new tint to the current state at once instead of waiting for the
                // next state change.
                onStateChange(getState());
                invalidateSelf();
            }

            @Override
            public boolean isStateful() {
                // Reporting stateful makes the button forward its selected state to onStateChange.
                return tint != null && tint.isStateful();
            }

            @Override
            protected boolean onStateChange(int[] state) {
                if (tint == null) return false;
                // Falls back to ui.ink for states the list does not cover; returning true asks for
                // a redraw.
                icon.pen.setColor(tint.getColorForState(state, ui.ink));
                return true;
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        }

        /**
         * Draws the pill behind the slots at the Dock's position; drawState writes stretch and
         * invalidates this view.
         */
        private final class Track extends View {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
            float stretch;

            Track() {
                super(ui.context);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // The half-width is ui.dp(25) plus half the stretch, and negative stretch is
                // ignored. The height is twice the radius, so the ends are fully round.
                float width = ui.dp(25) + Math.max(0F, stretch) * .5F;
                float radius = ui.dp(21);
                float y = getHeight() * .5F;
                // Clamps the centre so the pill stays ui.dp(2) inside each end of the track.
                float x = Math.max(ui.dp(2) + width, Math.min(getWidth() - width - ui.dp(2), position));
                pen.setStyle(Paint.Style.FILL);
                // The same rounded rect is filled and then stroked; ui.light picks between two
                // fixed colour pairs.
                pen.setColor(ui.light ? -1630343197 : -1673434783);
                canvas.drawRoundRect(x - width, y - radius, x + width, y + radius, radius, radius, pen);
                pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeWidth(ui.dp(1));
                pen.setColor(ui.light ? -612190554 : -1364268585);
                canvas.drawRoundRect(x - width, y - radius, x + width, y + radius, radius, radius, pen);
            }
        }
    }

    /**
     * glyph picks one drawing, and a value with no case draws nothing. pen is also recoloured by
     * DockIcon.
     */
    static final class Icon extends Drawable {
        private final int glyph;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Icon(int glyph, int color) {
            this.glyph = glyph;
            pen.setColor(color);
            pen.setStyle(Paint.Style.STROKE);
            // The 1.8 stroke is in grid units, so it scales with the bounds along with the glyph.
            pen.setStrokeWidth(1.8F);
            pen.setStrokeJoin(Paint.Join.ROUND);
            pen.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public int getIntrinsicWidth() {
            return 24;
        }

        @Override
        public int getIntrinsicHeight() {
            return 24;
        }

        @Override
        public void setAlpha(int alpha) {
            pen.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            pen.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Save and restore keep the translate and scale from leaking into the caller's canvas.
            int state = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Non-square bounds stretch the glyph unevenly.
            canvas.scale(bounds.width() / 24F, bounds.height() / 24F);
            switch (glyph) {
                case 0 -> {
                    lines(canvas, 19, 12, 5, 12, 11, 6);
                    lines(canvas, 5, 12, 11, 18);
                }
                case 1 -> {
                    canvas.drawRoundRect(3, 4, 9, 10, 1.6F, 1.6F, pen);
                    canvas.drawRoundRect(15, 14, 21, 20, 1.6F, 1.6F, pen);
                    lines(canvas, 9, 7, 17, 7, 17, 11);
                    lines(canvas, 15, 17, 7, 17, 7, 13);
                }
                case 7 -> lines(canvas, 9, 6, 15, 12, 9, 18);
                case 8 -> {
                    canvas.drawCircle(12, 12, 8.5F, pen);
                    lines(canvas, 8.5F, 12, 11, 14.5F, 15.5F, 9.5F);
                }
                case 2 -> {
                    lines(canvas, 12, 5, 12, 19);
                    lines(canvas, 5, 12, 19, 12);
                }
                case 3 -> {
                    canvas.drawRoundRect(3, 4, 21, 16, 2, 2, pen);
                    lines(canvas, 12, 16, 12, 20);
                    lines(canvas, 8, 20, 16, 20);
                }
                case 4 -> {
                    // The arc starts at 41 degrees and sweeps 303 clockwise, ending at 344. That
                    // leaves a gap on the right, where the corner stroke from (19.6, 5.5) down to
                    // (19.6, 10.4) sits.
                    canvas.drawArc(4.5F, 4.5F, 19.5F, 19.5F, 41, 303, false, pen);
                    lines(canvas, 19.6F, 5.5F, 19.6F, 10.4F, 14.6F, 10.4F);
                }
                case 5 -> {
                    lines(canvas, 9, 3, 9, 8, 7, 8, 7, 11);
                    lines(canvas, 15, 3, 15, 8, 17, 8, 17, 11);
                    lines(canvas, 5, 8, 19, 8);
                    canvas.drawArc(7, 6, 17, 16, 0, 180, false, pen);
                    lines(canvas, 12, 16, 12, 21);
                }
                case 6 -> {
                    lines(canvas, 7, 17, 4, 20, 4, 7, 6, 5, 18, 5, 20, 7, 20, 15, 18, 17, 7, 17);
                    lines(canvas, 8, 10, 16, 10);
                    lines(canvas, 8, 13, 13, 13);
                }
            }
            canvas.restoreToCount(state);
        }

        // Draws one open polyline through the given x, y pairs.
        private void lines(Canvas canvas, float... coordinates) {
            // Reuses one Path field for every call. Coordinates must come in x, y pairs with at
            // least one pair.
            path.rewind();
            path.moveTo(coordinates[0], coordinates[1]);
            for (int index = 2; index < coordinates.length; index += 2) {
                path.lineTo(coordinates[index], coordinates[index + 1]);
            }
            canvas.drawPath(path, pen);
        }
    }
}
