/*
 * Shows up to eight cards, built from JSON objects, on a rotating 3D ring with an "n / count"
 * position label below it. bind turns each unique object into a Card inside the inner Orbit, which
 * places every child from one shared float phase measured in card positions. Auto-rotation runs as
 * a Choreographer frame loop that advances phase while canTurn holds; drags, D-pad keys and
 * accessibility scroll actions move phase instead, through drag tracking or short snap animations.
 * The outer flags (suppressed, touching, scheduled) and Orbit's phase, selected, goal and snap are
 * shared state, and schedule() is re-run after almost every change to start or stop the frame
 * loop.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONObject;

final class CreatorCardCarousel extends LinearLayout {
    /**
     * Caps how many cards bind accepts and sizes Orbit's drawingOrder and depths arrays, so bind's
     * early break is what keeps child indexes inside those arrays.
     */
    static final int LIMIT = 8;
    /**
     * At most 64 ms of elapsed time is counted per frame, so after a stall the ring moves a small
     * step instead of jumping ahead.
     */
    private static final long MAX_FRAME_GAP_NS = 64_000_000L;

    private final CreatorTheme theme;
    private final Function<JSONObject, View> cover;
    private final BiConsumer<JSONObject, View> open;
    private final boolean worldbooks;
    private final Orbit orbit;
    private final TextView position;
    private final AccessibilityManager access;
    /**
     * Reused by canTurn on every frame so measuring the visible part of the orbit does not
     * allocate.
     */
    private final Rect visible = new Rect();
    /**
     * The three listeners are held in fields so the same instances can be removed in
     * onDetachedFromWindow; each one only re-evaluates schedule().
     */
    private final ViewTreeObserver.OnScrollChangedListener scroll = this::schedule;
    private final ViewTreeObserver.OnGlobalFocusChangeListener focus = (old, current) -> schedule();
    private final AccessibilityManager.TouchExplorationStateChangeListener exploration = enabled -> schedule();
    /**
     * Kept as a single instance so stopSchedule can remove exactly the callback that schedule
     * posted.
     */
    private final Choreographer.FrameCallback autoTurn = this::turn;
    /**
     * suppressed hides the widget and stops rotation; touching spans a touch from down to up or
     * cancel; scheduled prevents posting a second frame callback; lastFrameNanos of 0 means no
     * earlier frame has been timed yet.
     */
    private boolean suppressed;
    private boolean touching;
    private boolean scheduled;
    private long lastFrameNanos;

    /**
     * Both actions use the standard scroll backward and forward ids, so any custom-labelled copy
     * built from these ids is still matched by performAccessibilityAction.
     */
    private static final AccessibilityNodeInfo.AccessibilityAction PREVIOUS =
            new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, "上一张角色卡");
    private static final AccessibilityNodeInfo.AccessibilityAction NEXT =
            new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, "下一张角色卡");

    CreatorCardCarousel(Context context, CreatorTheme theme, Function<JSONObject, View> cover,
                        BiConsumer<JSONObject, View> open) {
        // Character-card mode, where only objects with a positive numeric id are shown.
        this(context, theme, cover, open, false);
    }

    CreatorCardCarousel(Context context, CreatorTheme theme, Function<JSONObject, View> cover,
                        BiConsumer<JSONObject, View> open, boolean worldbooks) {
        super(context);
        this.theme = theme;
        this.cover = cover;
        this.open = open;
        this.worldbooks = worldbooks;
        setOrientation(VERTICAL);
        // Lets the scaled and translated cards draw outside the orbit's bounds.
        setClipChildren(false);
        orbit = new Orbit(context);
        addView(orbit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        access = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        position = CreatorGlass.label(context, "", 13, theme.muted, true);
        position.setGravity(Gravity.CENTER);
        // Forced left-to-right so the "n / count" text keeps its order in right-to-left locales.
        position.setTextDirection(View.TEXT_DIRECTION_LTR);
        addView(position, new LayoutParams(LayoutParams.MATCH_PARENT, dp(28)));
        RoleCardEffects.track(this);
        // Stays hidden until bind adds at least one card.
        setVisibility(GONE);
    }

    private int dp(float value) { return CreatorGlass.dp(getContext(), value); }

    /**
     * Rebuilds the ring from the source in iteration order, then selects the first card and
     * updates visibility.
     */
    void bind(Iterable<JSONObject> source) {
        orbit.reset();
        HashSet<String> keys = new HashSet<>();
        Random phases = new Random();
        for (JSONObject card : source) {
            // Objects past the eighth accepted card are ignored.
            if (orbit.getChildCount() == LIMIT) break;
            if (card == null) continue;
            // Worldbook mode keys by carousel_key, falling back to id as a string; character mode
            // keys by a positive int id, else the empty string. Empty or already-seen keys are
            // skipped, so with two objects of id 7 only the first is shown, and an id of 0 or a
            // missing id drops the object.
            String key = worldbooks ? card.optString("carousel_key", card.optString("id"))
                    : card.optInt("id") > 0 ? Integer.toString(card.optInt("id")) : "";
            if (key.isEmpty() || !keys.add(key)) continue;
            // The first card gets phase 0 and each later card a random value from 0 to 3 for
            // installOrbit; the Random is unseeded, so these vary between binds.
            int phase = orbit.getChildCount() == 0 ? 0 : phases.nextInt(4);
            orbit.addView(new Card(card, phase));
        }
        // Run after all children exist so the selection, position text and transforms cover the
        // whole ring.
        orbit.settle(0);
        refreshVisibility();
    }

    /**
     * Repeated calls with the same value do nothing; suppressing also clears touching and aborts
     * any drag or snap so no half-finished turn remains.
     */
    void suppress(boolean value) {
        if (suppressed == value) return;
        suppressed = value;
        if (value) {
            touching = false;
            orbit.abortGesture();
        }
        refreshVisibility();
    }

    /**
     * The position label appears only with two or more cards; the whole widget is visible only
     * when not suppressed and non-empty.
     */
    private void refreshVisibility() {
        int count = orbit.getChildCount();
        position.setVisibility(count > 1 ? VISIBLE : GONE);
        setVisibility(!suppressed && count > 0 ? VISIBLE : GONE);
        schedule();
    }

    /**
     * Rotation needs both effect settings on and touch exploration off; a missing
     * AccessibilityManager counts as exploration being off.
     */
    private boolean allowed() {
        return RoleCardEffects.rotation(getContext()) && RoleCardEffects.motion(getContext())
                && (access == null || !access.isTouchExplorationEnabled());
    }

    /**
     * When motion is turned off, any running snap or drag is dropped and the nearest card
     * selected.
     */
    void effectsChanged() {
        if (!RoleCardEffects.motion(getContext())) orbit.abortGesture();
        schedule();
    }

    /**
     * Rotation runs only with two or more cards, no snap animating, no touch, no keyboard focus
     * inside the ring, an attached, focused and visible window, effects allowed, and at least
     * min(orbit height, 48dp) of the orbit actually on screen, so a ring scrolled mostly out of
     * view stops.
     */
    private boolean canTurn() {
        return !suppressed && !touching && orbit.getChildCount() > 1 && orbit.snap == null
                && !orbit.hasFocus() && isAttachedToWindow() && hasWindowFocus()
                && getWindowVisibility() == VISIBLE && isShown() && allowed()
                && orbit.getHeight() > 0 && orbit.getLocalVisibleRect(visible)
                && visible.height() >= Math.min(orbit.getHeight(), dp(48));
    }

    /**
     * Index of the selected card in worldbook mode; 0 in character mode or when no card is
     * selected.
     */
    int worldbookPosition() {
        if (worldbooks) for (int i = 0; i < orbit.getChildCount(); i++) if (orbit.getChildAt(i).isSelected()) return i;
        return 0;
    }

    /**
     * Clearing lastFrameNanos makes the next run start timing afresh, so time spent paused is
     * never added to the phase.
     */
    private void stopSchedule() {
        if (scheduled) Choreographer.getInstance().removeFrameCallback(autoTurn);
        scheduled = false;
        lastFrameNanos = 0L;
    }

    /**
     * Guards calls that arrive before the constructor has assigned orbit.
     */
    private void schedule() {
        if (orbit == null) return;
        if (!canTurn()) stopSchedule();
        else if (!scheduled) {
            scheduled = true;
            Choreographer.getInstance().postFrameCallback(autoTurn);
        }
    }

    /**
     * Returns null in character mode, and getChildAt gives null for an index outside the children.
     */
    View worldbookCard(int position) {
        return worldbooks ? orbit.getChildAt(position) : null;
    }

    // Auto-rotation: advances the orbit by elapsed time, capping long frame gaps.
    private void turn(long now) {
        // The posted callback has just fired, so it no longer counts as scheduled.
        scheduled = false;
        if (!canTurn()) {
            lastFrameNanos = 0L;
            return;
        }
        // The first frame after a start only records its time; movement begins on the second
        // frame.
        long previous = lastFrameNanos;
        lastFrameNanos = now;
        if (previous > 0 && now > previous) {
            // period is the share of one full revolution elapsed; times the card count it becomes
            // card positions. With a 20 s revolution, a 16 ms frame and 5 cards: 0.016 / 20 =
            // 0.0008, times 5 = 0.004 positions, so the ring turns fully once per 20 s whatever
            // the count.
            double period = Math.min(now - previous, MAX_FRAME_GAP_NS) / (RoleCardEffects.rotationSeconds(getContext()) * 1E09);
            orbit.advance((float) (period * orbit.getChildCount()));
        }
        // Posts the next frame if rotation is still allowed.
        schedule();
    }

    void restoreWorldbookPosition(int position) {
        // Ignored in character mode or for an index outside the current cards.
        if (worldbooks && position >= 0 && position < orbit.getChildCount()) orbit.settle(position);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scroll);
        getViewTreeObserver().addOnGlobalFocusChangeListener(focus);
        if (access != null) access.addTouchExplorationStateChangeListener(exploration);
        // Re-checks effect settings that may have changed while detached and starts the loop if
        // allowed.
        effectsChanged();
    }

    @Override protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scroll);
        getViewTreeObserver().removeOnGlobalFocusChangeListener(focus);
        if (access != null) access.removeTouchExplorationStateChangeListener(exploration);
        stopSchedule();
        // An up event may never arrive after detaching, so touching is cleared here.
        touching = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Size or on-screen area may have changed, which canTurn depends on.
        schedule();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (orbit == null) return;
        // Without window focus the rest of the gesture may not arrive, so the drag is dropped and
        // selection settled.
        if (!hasFocus) {
            touching = false;
            orbit.abortGesture();
        }
        schedule();
    }

    @Override protected void onWindowVisibilityChanged(int value) {
        super.onWindowVisibilityChanged(value);
        schedule();
    }

    @Override public void onVisibilityAggregated(boolean aggregated) {
        super.onVisibilityAggregated(aggregated);
        schedule();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A new touch pauses rotation; a running snap is cut short and jumped straight to its goal
        // so the next drag starts from a whole card position.
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            stopSchedule();
            if (orbit.snap != null) {
                orbit.cancelSnap();
                orbit.settle(orbit.goal);
            }
        }
        boolean handled = super.dispatchTouchEvent(event);
        // Rotation resumes on up or cancel, and also when nothing handled the down, since no
        // further events of that gesture will be delivered.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_DOWN && !handled) {
            touching = false;
            schedule();
        }
        return handled;
    }

    /**
     * One ring card: the cover view, a bottom title strip and a transparent full-size Button that
     * takes clicks, focus, D-pad keys and accessibility actions, with separate backgrounds for the
     * front and resting states.
     */
    private final class Card extends FrameLayout {
        final TextView title;
        final Button action;
        final String name;
        private final GradientDrawable frontSurface;
        private final GradientDrawable restingSurface;

        Card(JSONObject source, int phase) {
            super(CreatorCardCarousel.this.getContext());
            Context context = getContext();
            name = source.optString(worldbooks ? "title" : "name", worldbooks ? "未命名世界书" : "未命名角色");
            frontSurface = CreatorGlass.gradient(context, theme.selectedTop, theme.selectedBottom, 16, Color.TRANSPARENT);
            restingSurface = CreatorGlass.gradient(context, theme.strong, theme.glass, 16, Color.TRANSPARENT);
            // A large camera distance keeps the Y-axis rotation applied by Orbit.apply from
            // exaggerating perspective.
            setCameraDistance(dp(1100));
            setClipToOutline(true);
            setOutlineAmbientShadowColor(CreatorTheme.mix(theme.secondary, Color.BLACK, .67f));
            setOutlineSpotShadowColor(Color.BLACK);
            View cover = CreatorCardCarousel.this.cover.apply(source);
            // The cover is hidden from accessibility; the action button's content description
            // names the card instead.
            cover.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            title = CreatorGlass.label(context, name, 13, Color.WHITE, true);
            title.setGravity(Gravity.CENTER);
            int ink = CreatorTheme.mix(theme.selectedBottom, Color.BLACK, .82f);
            // Fades from transparent to nearly opaque ink so the white title stays readable over
            // any cover.
            title.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    CreatorTheme.alpha(ink, 0), CreatorTheme.alpha(ink, 221), CreatorTheme.alpha(ink, 247)}));
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            title.setPadding(dp(5), dp(13), dp(5), dp(7));
            title.setMinimumHeight(dp(31));
            addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // Scroll actions are offered only on the selected card and only when there is another
            // card to move to.
            action = new Button(context) {
                private boolean switchable() {
                    return Card.this.isSelected() && orbit.getChildCount() > 1;
                }

                @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    if (!switchable()) return;
                    info.setScrollable(true);
                    // Worldbook mode builds actions with the same ids and different labels, so the
                    // id check in performAccessibilityAction handles both modes.
                    info.addAction(worldbooks
                            ? new AccessibilityNodeInfo.AccessibilityAction(PREVIOUS.getId(), "上一张世界书封面") : PREVIOUS);
                    info.addAction(worldbooks
                            ? new AccessibilityNodeInfo.AccessibilityAction(NEXT.getId(), "下一张世界书封面") : NEXT);
                }

                @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
                    if (switchable() && (action == PREVIOUS.getId() || action == NEXT.getId())) {
                        // Backward steps one card back, forward one card on; the action is
                        // consumed.
                        orbit.step(action == PREVIOUS.getId() ? -1 : 1);
                        return true;
                    }
                    return super.performAccessibilityAction(action, arguments);
                }
            };
            action.setContentDescription((worldbooks ? "查看世界书：" : "查看角色：") + name);
            action.setStateListAnimator(null);
            action.setBackgroundTintList(null);
            action.setPadding(0, 0, 0, 0);
            action.setMinWidth(dp(48));
            action.setMinHeight(dp(48));
            // The state list is passed to the ripple as its content, drawing a 2dp light ring only
            // in the focused state; the white rounded gradient is the ripple mask, which keeps the
            // ripple inside the card's corners.
            StateListDrawable mask = new StateListDrawable();
            GradientDrawable focused = CreatorGlass.gradient(context, Color.TRANSPARENT, Color.TRANSPARENT, 16, Color.TRANSPARENT);
            focused.setStroke(dp(2), 0xFFF6EFFF);
            mask.addState(new int[]{android.R.attr.state_focused}, focused);
            mask.addState(new int[0], CreatorGlass.gradient(context, Color.TRANSPARENT, Color.TRANSPARENT, 16, Color.TRANSPARENT));
            action.setBackground(new RippleDrawable(ColorStateList.valueOf(0x46FFFFFF), mask,
                    CreatorGlass.gradient(context, Color.WHITE, Color.WHITE, 16, Color.TRANSPARENT)));
            // The handler receives the card's source object and this Card view.
            action.setOnClickListener(ignored -> open.accept(source, this));
            addView(action, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            RoleCardEffects.installOrbit(this, 16, phase);
            // D-pad left and right turn the ring only on key down; key up and other keys fall
            // through to normal handling.
            action.setOnKeyListener((view, key, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_DPAD_LEFT
                        || key == KeyEvent.KEYCODE_DPAD_RIGHT) && orbit.getChildCount() > 1) {
                    orbit.step(key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                    return true;
                }
                return false;
            });
        }

        /**
         * Skips work when the state already matches, except on the first call, when no background
         * is set yet. Only the selected card's button can take focus and only its descendants are
         * visible to accessibility, so focus and screen readers reach just the front card.
         */
        void select(boolean selected) {
            if (isSelected() == selected && getBackground() != null) return;
            setSelected(selected);
            action.setSelected(selected);
            action.setFocusable(selected);
            setImportantForAccessibility(selected ? IMPORTANT_FOR_ACCESSIBILITY_NO
                    : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            setBackground(selected ? frontSurface : restingSurface);
        }
    }

    /**
     * Lays the cards out on a ring from phase, in card positions: child i is at the front when
     * phase equals i, and auto-rotation, drags and snaps all move the ring by changing phase.
     */
    private final class Orbit extends FrameLayout {
        /**
         * Drag direction states: undecided, horizontal turn, vertical scroll released to the
         * parent, or abandoned after a second finger.
         */
        private static final int PENDING = 0, HORIZONTAL = 1, VERTICAL = 2, MULTI = 3;
        /**
         * drawingOrder lists child indexes from back to front; depths holds each child's frontness
         * from 0 at the back to 1 at the front.
         */
        private final int[] drawingOrder = new int[LIMIT];
        private final float[] depths = new float[LIMIT];
        private final Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG), ground = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int slop, baseElevation, depthElevation;
        /**
         * goal is the unwrapped card index a snap is heading to; pointer is the tracked finger id;
         * desired is the phase implied by the current drag.
         */
        private int cardWidth, cardHeight, selected, direction, pointer = MotionEvent.INVALID_POINTER_ID, goal;
        private float radius, rise, phase, downX, downY, downPhase, desired;
        private boolean animateDrag;
        private ValueAnimator snap;

        Orbit(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            baseElevation = dp(2);
            depthElevation = dp(22);
            setWillNotDraw(false);
            setClipChildren(false);
            setClipToPadding(false);
            // Makes getChildDrawingOrder control stacking, so the front card draws over the rest.
            super.setChildrenDrawingOrderEnabled(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Stops the frame loop and any snap before removing views so no callback or animator acts
         * on removed cards.
         */
        void reset() {
            stopSchedule();
            abortGesture();
            selected = 0;
            phase = 0;
            removeAllViews();
        }

        /**
         * Sizes the cards from the available width. At 360dp wide, not compact: targetHeight =
         * min(276, max(158, 263)) = 263; provisional height = round((263 - 37 - 20) / 1.21) = 170;
         * cardWidth = min(158, 113) = 113; final card height = round(113 * 1.5) = 170; radius =
         * min(186.45, (360 - 113) / 2 - 5) = 118.5.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int maximum = Math.min(width, dp(580));
            boolean compact = getResources().getConfiguration().screenHeightDp < 460;
            int targetHeight = Math.min(dp(compact ? 187 : 276),
                    Math.max(dp(compact ? 124 : 158), Math.round(maximum * (compact ? .61f : .73f))));
            int count = getChildCount();
            int reserve = dp(compact ? 24 : 37);
            int cardHeight = Math.max(dp(48), Math.round((targetHeight - reserve - dp(20)) / 1.21f));
            cardWidth = Math.min(Math.round(maximum * .44f), Math.round(cardHeight * 2 / 3f));
            // The local cardHeight above only bounds the width; the field is rebuilt from the
            // width so cards keep a 2:3 ratio.
            this.cardHeight = Math.round(cardWidth * 1.5f);
            rise = reserve;
            radius = Math.max(0, Math.min(cardWidth * 1.65f, (maximum - cardWidth) / 2f - dp(5)));
            for (int i = 0; i < count; i++) getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(this.cardHeight, MeasureSpec.EXACTLY));
            super.setMeasuredDimension(width, resolveSize(targetHeight, heightSpec));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Every card is placed in the same centred rectangle, shifted down 13 or 17dp; apply
            // then spreads them with translation, scale and rotation.
            int x = (getWidth() - cardWidth) / 2;
            int y = (getHeight() - cardHeight) / 2 + dp(getHeight() < dp(200) ? 13 : 17);
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(x, y, x + cardWidth, y + cardHeight);
            apply();
        }

        // Flattened ground shadow under the cards plus a soft tinted glow behind them.
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float cx = w * .5f, by = h * .89f;
            int shadow = theme.light ? 0xFF3D2854 : Color.BLACK;
            RadialGradient groundShader = new RadialGradient(cx, by, Math.max(1, Math.min(dp(170), w * .42f)),
                    CreatorTheme.alpha(shadow, theme.light ? 64 : 124), Color.TRANSPARENT, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Squashes the circular shadow to 21% of its height around its centre, giving a flat
            // ellipse on the ground line.
            matrix.setScale(1, .21f, cx, by);
            groundShader.setLocalMatrix(matrix);
            ground.setShader(groundShader);
            int radiance = CreatorTheme.mix(theme.secondary, 0xFFB16DF5, .3f);
            wash.setShader(new RadialGradient(cx, h * .55f, Math.max(1, Math.min(w * .49f, h * .72f)),
                    CreatorTheme.alpha(radiance, theme.light ? 39 : 63), CreatorTheme.alpha(radiance, 0),
                    Shader.TileMode.CLAMP));
        }

        /**
         * ViewGroup draws its own content before its children, so the glow and shadow sit behind
         * the cards.
         */
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), wash);
            canvas.drawRect(0, 0, getWidth(), getHeight(), ground);
        }

        @Override protected int getChildDrawingOrder(int childCount, int index) { return drawingOrder[index]; }

        /**
         * Places each child by its angle (i - phase) * 2π / count. With 4 cards at phase 0: child
         * 0 has front 1 and scale 1.21 (the factor onMeasure divides by) and rises 0.72 * rise;
         * child 2 has front 0 and scale 0.54; child 1 sits radius to the right at scale about
         * 0.77. phase need not be wrapped, since shifting it by count turns every angle by 2π.
         */
        private void apply() {
            int count = getChildCount();
            if (count == 0) return;
            double angle = Math.PI * 2 / count;
            for (int i = 0; i < count; i++) {
                double theta = (i - phase) * angle;
                float side = (float) Math.sin(theta), front = ((float) Math.cos(theta) + 1) * .5f;
                // With two cards both would sit at side 0, one hidden behind the other, so the
                // back card is shifted left by 0.48 * radius.
                float x = count == 2 ? radius * (.76f * side - .48f * (1 - front)) : radius * side;
                float depth = front * front * front * front;
                float scale = .54f + .42f * front + .25f * depth;
                View child = getChildAt(i);
                // Invalidates a child only on the frame its scale first rises past 0.76, so its
                // content is redrawn at the larger size.
                boolean promotion = child.getScaleX() <= .76f && scale > .76f;
                child.setTranslationX(x);
                child.setTranslationY(rise * (.28f - depth));
                child.setScaleX(scale);
                child.setScaleY(scale);
                if (promotion) child.invalidate();
                child.setRotationY(-32 * side);
                child.setRotation(4 * side);
                // Elevation runs from 2dp at the back to 24dp at the front, following the steep
                // depth curve.
                child.setElevation(baseElevation + depthElevation * depth);
                depths[i] = front;
                // Insertion sort so cards further back are drawn first.
                int slot = i;
                // Strict comparison keeps equally deep cards in child order.
                while (slot > 0 && depths[drawingOrder[slot - 1]] > front) {
                    drawingOrder[slot] = drawingOrder[slot - 1];
                    slot--;
                }
                drawingOrder[slot] = i;
            }
            invalidate();
        }

        /**
         * Used by auto-rotation; phase stays inside [0, count) and the nearest card is selected.
         */
        void advance(float delta) {
            phase = wrapped(phase + delta);
            selectClosest();
            apply();
        }

        /**
         * Folds a phase into [0, count): with 5 cards, -0.3 becomes 4.7 and 7.2 becomes 2.2; an
         * empty ring gives 0.
         */
        private float wrapped(float value) {
            int count = getChildCount();
            if (count == 0) return 0;
            value %= count;
            return value < 0 ? value + count : value;
        }

        private void selectClosest() {
            int count = getChildCount();
            if (count == 0) return;
            // The card nearest the front wins: with 5 cards, phase 4.6 rounds to 5, which wraps to
            // card 0.
            int next = Math.floorMod(Math.round(phase), count);
            Card previous = (Card) getChildAt(selected);
            if (next == selected && previous.isSelected()) return;
            View focus = getFocusedChild();
            boolean accessibilityFocused = previous.action.isAccessibilityFocused();
            selected = next;
            Card current = (Card) getChildAt(next);
            current.select(true);
            for (int i = 0; i < count; i++) if (i != next) ((Card) getChildAt(i)).select(false);
            // Keyboard focus and accessibility focus follow the front card only if the old front
            // card held them.
            if (focus != null && focus != current) current.action.requestFocus();
            if (accessibilityFocused && previous != current) {
                current.action.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            }
            position.setText((selected + 1) + " / " + count);
            position.setContentDescription("第 " + (selected + 1) + " 张，共 " + count + " 张");
        }

        /**
         * Puts phase exactly on a card; settle(5) with 5 cards lands on card 0. It also restarts
         * the frame loop.
         */
        void settle(int index) {
            phase = wrapped(index);
            goal = (int) phase;
            selectClosest();
            apply();
            schedule();
        }

        private void cancelSnap() {
            ValueAnimator current = snap;
            // snap is cleared before cancel so the end listener, which cancel triggers, sees a
            // stale animation and does not settle.
            snap = null;
            if (current != null) current.cancel();
        }

        /**
         * Drops the drag and any snap; phase is wrapped but not rounded, so the ring stays where
         * it was while the nearest card becomes selected.
         */
        void abortGesture() {
            cancelSnap();
            phase = wrapped(phase);
            selectClosest();
            pointer = MotionEvent.INVALID_POINTER_ID;
            direction = PENDING;
            allowParent(true);
        }

        void step(int direction) {
            stopSchedule();
            if (getChildCount() < 2) return;
            // During a snap the step counts from its goal, so two quick presses from card 2 head
            // to 4 rather than 3.
            int base = snap != null ? goal : Math.round(phase);
            snapTo(base + direction);
        }

        private void snapTo(int target) {
            cancelSnap();
            goal = target;
            // Jumps at once when motion is off or the target is already reached.
            if (!RoleCardEffects.motion(getContext()) || Math.abs(phase - target) < .001f) {
                settle(target);
                return;
            }
            // Animates the unwrapped phase over 330 ms calling only apply, so selection and label
            // change once, when settle runs at the end; 4.8 to 5 with 5 cards ends on card 0.
            ValueAnimator current = ValueAnimator.ofFloat(phase, target);
            snap = current;
            current.setDuration(330);
            current.setInterpolator(new DecelerateInterpolator(1.65f));
            current.addUpdateListener(animator -> {
                phase = (float) animator.getAnimatedValue();
                apply();
            });
            current.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // A snap replaced or cancelled since it started must not settle.
                    if (snap != animation) return;
                    snap = null;
                    settle(target);
                }
            });
            current.start();
        }

        /**
         * Passes the inverse to the parent: allow true lets the parent intercept again.
         */
        private void allowParent(boolean allow) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(!allow);
        }

        /**
         * With fewer than two cards nothing is intercepted, so touches go straight to the card
         * buttons.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (getChildCount() < 2) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pointer = event.getPointerId(0);
                    direction = PENDING;
                    downX = event.getX();
                    downY = event.getY();
                    // The parent is blocked from intercepting until the drag direction is known;
                    // the down is left to the children so a tap can still click.
                    allowParent(false);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    track(event);
                    // Once a direction is decided the gesture is taken from the child button,
                    // cancelling its press.
                    return direction != PENDING;
                case MotionEvent.ACTION_POINTER_DOWN:
                    multiple();
                    return true;
                case MotionEvent.ACTION_UP:
                    track(event);
                    if (direction == HORIZONTAL) finishTurn(event);
                    boolean claim = direction != PENDING;
                    allowParent(true);
                    pointer = MotionEvent.INVALID_POINTER_ID;
                    return claim;
                case MotionEvent.ACTION_CANCEL:
                    allowParent(true);
                    pointer = MotionEvent.INVALID_POINTER_ID;
                    return false;
                default:
                    return false;
            }
        }

        /**
         * dx is positive when the finger moves left, which raises phase and brings the next card
         * forward.
         */
        private void track(MotionEvent event) {
            int index = event.findPointerIndex(pointer);
            if (index < 0) return;
            float dx = downX - event.getX(index), dy = downY - event.getY(index);
            if (direction == PENDING) {
                // Horizontal needs more than the touch slop and at least 1.22 times the vertical
                // distance; a vertical move releases the parent so it can scroll.
                if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.22f) {
                    direction = HORIZONTAL;
                    cancelSnap();
                    downPhase = phase;
                    animateDrag = RoleCardEffects.motion(getContext());
                } else if (Math.abs(dy) > slop) {
                    direction = VERTICAL;
                    allowParent(true);
                }
            }
            if (direction == HORIZONTAL) {
                // Drag distance per card, 31% of the width (capped at 500dp) clamped to 72 to
                // 144dp. At 360dp wide that is 111.6dp, so a 223dp drag left moves two cards.
                float threshold = Math.max(dp(72), Math.min(dp(144),
                        Math.min(getWidth(), dp(500)) * .31f));
                desired = downPhase + dx / threshold;
                // With motion off the ring does not follow the finger; only desired is kept and
                // used on release.
                if (animateDrag) {
                    phase = desired;
                    apply();
                }
            }
        }

        /**
         * A second finger ends the turn at the nearest card; invalidating pointer makes later
         * track calls return early.
         */
        private void multiple() {
            if (direction == HORIZONTAL) {
                phase = wrapped(phase);
                selectClosest();
                apply();
            }
            direction = MULTI;
            pointer = MotionEvent.INVALID_POINTER_ID;
            allowParent(true);
        }

        private void finishTurn(MotionEvent event) {
            // When the ring followed the finger and rotation is allowed, it stays where released
            // and auto-rotation continues from there.
            if (animateDrag && allowed()) {
                phase = wrapped(desired);
                selectClosest();
                apply();
                return;
            }
            int start = Math.round(downPhase), target = Math.round(desired);
            // A short drag still turns one card: with a 111.6dp threshold, a 40dp drag left moves
            // phase only 0.36, which rounds back to start, but since 40 is at least 24dp the
            // target moves one card on.
            if (target == start && Math.abs(event.getX() - downX) >= dp(24)) {
                target += desired > downPhase ? 1 : -1;
            }
            snapTo(target);
        }

        /**
         * Returns true for every event with two or more cards so the orbit keeps receiving the
         * rest of a gesture that no child took.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (getChildCount() < 2) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    multiple();
                    break;
                case MotionEvent.ACTION_MOVE:
                    track(event);
                    break;
                case MotionEvent.ACTION_UP:
                    track(event);
                    if (direction == HORIZONTAL) finishTurn(event);
                    allowParent(true);
                    pointer = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled turn settles on the nearest card instead of staying between
                    // cards.
                    if (direction == HORIZONTAL) {
                        phase = wrapped(phase);
                        selectClosest();
                        apply();
                    }
                    allowParent(true);
                    pointer = MotionEvent.INVALID_POINTER_ID;
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override protected void onDetachedFromWindow() {
            // Stops any snap animator and releases the parent before the view leaves the window.
            abortGesture();
            super.onDetachedFromWindow();
        }
    }
}
