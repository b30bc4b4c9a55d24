/*
 * Builds the styled controls of the author studio pages: buttons, a back chevron, tabs, cards,
 * badges, action rows and confirm dialogs, all coloured from a CreatorTheme and sized through
 * CreatorGlass.dp. Button and icon faces go through skin, which moves the gradient ends until the
 * text colour clears a 4.5 contrast ratio before the state drawables are built. Cards draw a
 * Finish background whose fill comes from frost, a search for a translucency that keeps ink and
 * muted text readable over black or white. A finger or mouse pointer over a card moves a glow, and
 * feature cards add a rotating rim beam. Selection paints the animated highlight behind the chosen
 * child of a row. The pointer glow, the beam and the animated Selection moves run only when the
 * canvas or view is hardware accelerated and CreatorGlass.motion allows it.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeOutfitGlass {
private NativeOutfitGlass() {}
private static final int ENABLED = android.R.attr.state_enabled;
private static final int FOCUSED = android.R.attr.state_focused;
/**
 * The empty state set matches every view state, so it must be added last to a StateListDrawable or
 * it would hide the states after it.
 */
private static final int[] DEFAULT = new int[0];

/**
 * A null action leaves the button without a click listener. The primary flag picks a medium font
 * and stronger accent and secondary weights for the two gradient ends (.42 and .22 against .09 and
 * .07), which skin then corrects for contrast.
 */
static Button button(Context context, CreatorTheme theme, String label, boolean primary, Runnable action) {
    Button button = new Button(context);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setLetterSpacing(0);
    button.setTypeface(Typeface.create(primary ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    // TextView.setMinWidth and View.setMinimumWidth are separate limits, so both are set to keep a
    // 48dp target; the same holds for height.
    button.setMinWidth(CreatorGlass.dp(context, 48));
    button.setMinimumWidth(CreatorGlass.dp(context, 48));
    button.setMinHeight(CreatorGlass.dp(context, 48));
    button.setMinimumHeight(CreatorGlass.dp(context, 48));
    button.setFocusable(true);
    int primaryTop = theme.surface(CreatorTheme.mix(theme.strong, theme.accent, primary ? .42f : .09f));
    int primaryBottom = theme.surface(CreatorTheme.mix(theme.control, theme.secondary, primary ? .22f : .07f));
    skin(button, theme, primaryTop, primaryBottom, primary, 15);
    button.setPaddingRelative(CreatorGlass.dp(context, 12), CreatorGlass.dp(context, 7),
            CreatorGlass.dp(context, 12), CreatorGlass.dp(context, 7));
    if (action != null) button.setOnClickListener(view -> action.run());
    return button;
}

static Button button(NativeAuthorStudio page, String label, boolean primary, Runnable action) {
    return button(page.context, page.theme, label, primary, action);
}

/**
 * Spaces the new button 8 from the previous child through page.add.
 */
static void action(NativeAuthorStudio page, LinearLayout section, String label, boolean primary, Runnable click) {
    page.add(section, button(page, label, primary, click), 8);
}

/**
 * Works on copies of top and bottom, so the theme is never changed. The Button branch sets a text
 * colour list and the ImageButton branch tints the icon; other views get only the background.
 */
private static void skin(View view, CreatorTheme theme, int top, int bottom, boolean primary, int radius) {
    Context context = view.getContext();
    int text = theme.opposite;
    // XOR with 0xffffff flips the three colour channels and keeps alpha, giving the opposite of
    // the text colour; for example 0xff202020 becomes 0xffdfdfdf.
    int contrast = text ^ 0xffffff;
    int start = top;
    int end = bottom;
    int brightness = 0;
    boolean adjusted = true;
    int step = 0;
    // Push both gradient ends away from the text colour until the text is readable, at most 16 steps.
    do {
        // Per channel, a light theme keeps the smaller of the two ends and a dark theme the
        // larger, so one colour stands for the harder end of the gradient in each channel.
        int red = theme.light ? Math.min(Color.red(start), Color.red(end)) : Math.max(Color.red(start), Color.red(end));
        int green = theme.light ? Math.min(Color.green(start), Color.green(end)) : Math.max(Color.green(start), Color.green(end));
        int blue = theme.light ? Math.min(Color.blue(start), Color.blue(end)) : Math.max(Color.blue(start), Color.blue(end));
        brightness = Color.rgb(red, green, blue);
        adjusted = CreatorTheme.ratio(text, CreatorTheme.mix(brightness, text, 0.17254902f)) >= 4.5;
        // When the ratio still falls short after 16 moves, the loop stops anyway and the last
        // start and end are used as they are.
        if (adjusted || step == 16) break;
        // Each pass moves both ends 15% of the way toward the flipped text colour, so the gap to
        // the text grows step by step.
        start = CreatorTheme.mix(start, contrast, .15f);
        end = CreatorTheme.mix(end, contrast, .15f);
        step++;
    } while (true);
    // Lists every background the text can sit on, so the normal text colour is chosen against all
    // of them.
    int[] clients = {brightness, CreatorTheme.mix(brightness, text, 0.17254902f), start, end};
    int normal = CreatorTheme.readableOn(theme.ink, text, 4.5, clients);
    int focus = CreatorTheme.readableOn(theme.accent, text, 3.0, start, end, brightness, theme.glass, theme.strong);
    int outline = primary ? CreatorTheme.mix(focus, start, .30f) : CreatorTheme.mix(theme.line, theme.highlight, .26f);
    StateListDrawable face = new StateListDrawable();
    // A StateListDrawable uses the first matching entry: disabled comes first with a flat control
    // face and no stroke, then focused with a 2dp focus stroke, then the default with a 1dp
    // outline.
    face.addState(new int[]{-ENABLED}, face(context, theme.control, theme.control, radius, 0, 0));
    face.addState(new int[]{FOCUSED}, face(context, start, end, radius, focus, 2));
    face.addState(DEFAULT, face(context, start, end, radius, outline, 1));
    // Clearing the state list animator drops the platform button's press elevation, and clearing
    // the tint keeps the theme from recolouring the custom background.
    view.setStateListAnimator(null);
    view.setBackgroundTintList(null);
    // The ripple is transparent when disabled and a faint text colour otherwise; the third
    // drawable is an opaque rounded mask that keeps the ripple inside the face's corners.
    RippleDrawable response = new RippleDrawable(new ColorStateList(
            new int[][]{{-ENABLED}, DEFAULT}, new int[]{Color.TRANSPARENT, CreatorTheme.alpha(text, 22)}),
            face, CreatorGlass.round(context, -1, radius, 0));
    view.setBackground(response);
    if (view instanceof Button) {
        // The disabled text colour is picked against the flat control face that the disabled state
        // shows.
        int muted = CreatorTheme.readableOn(theme.muted, text, 4.5, theme.control);
        ((Button) view).setTextColor(new ColorStateList(new int[][]{{-ENABLED}, DEFAULT},
                new int[]{muted, normal}));
    } else if (view instanceof ImageButton) {
        ((ImageButton) view).setImageTintList(ColorStateList.valueOf(normal));
    }
}

/**
 * A width of zero skips the stroke, which the disabled face relies on.
 */
private static GradientDrawable face(Context context, int top, int bottom, int radius, int stroke, int width) {
    GradientDrawable result = CreatorGlass.gradient(context, top, bottom, radius, 0);
    if (width > 0) result.setStroke(CreatorGlass.dp(context, width), stroke);
    return result;
}

/**
 * Swaps the first child of the page head for a 48dp back button. It returns at once when the head
 * is empty or already starts with an ImageButton, so calling it again does not stack buttons.
 */
static void pageChrome(NativeAuthorStudio page) {
    LinearLayout head = page.page.head;
    if (head.getChildCount() == 0 || head.getChildAt(0) instanceof ImageButton) return;
    Context context = page.context;
    CreatorTheme theme = page.theme;
    ImageButton back = new ImageButton(context);
    back.setScaleType(ImageView.ScaleType.CENTER);
    back.setImageDrawable(new Chevron(context, theme.ink));
    back.setContentDescription("返回");
    back.setFocusable(true);
    back.setMinimumHeight(CreatorGlass.dp(context, 48));
    back.setMinimumWidth(CreatorGlass.dp(context, 48));
    back.setPadding(0, 0, 0, 0);
    // Uses the non-primary skin, so the icon tint is the contrast-checked normal colour rather
    // than the ink passed to the chevron.
    skin(back, theme, theme.strong, theme.control, false, 16);
    back.setOnClickListener(view -> page.host.authorStudioBack());
    head.removeViewAt(0);
    head.addView(back, 0, new LinearLayout.LayoutParams(CreatorGlass.dp(context, 48),
            CreatorGlass.dp(context, 48)));
}

/**
 * Draws a left-pointing open chevron with round caps as a stroked path; the path is built only in
 * onBoundsChange, so nothing shows until bounds are set.
 */
private static final class Chevron extends Drawable {
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    Chevron(Context context, int color) {
        size = CreatorGlass.dp(context, 22);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CreatorGlass.dp(context, 2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        path.reset();
        // The tip sits 17% of the width left of centre, and both arms end 11% right of centre and
        // 22% in from the top and bottom edges.
        path.moveTo(bounds.exactCenterX() + bounds.width() * .11f, bounds.top + bounds.height() * .22f);
        path.lineTo(bounds.exactCenterX() - bounds.width() * .17f, bounds.exactCenterY());
        path.lineTo(bounds.exactCenterX() + bounds.width() * .11f, bounds.bottom - bounds.height() * .22f);
    }

    @Override public void draw(Canvas canvas) { canvas.drawPath(path, paint); }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

/**
 * Adds the card to the section 12 apart from the previous child and returns it so callers can fill
 * it; the Context overload below returns an unattached card.
 */
static LinearLayout card(NativeAuthorStudio page, LinearLayout section, boolean primary) {
    Card card = new Card(page.context, page.theme, primary);
    page.add(section, card, 12);
    return card;
}

static LinearLayout card(Context context, CreatorTheme theme, boolean primary) {
    return new Card(context, theme, primary);
}

/**
 * A vertical LinearLayout whose Finish background follows the pointer; touch and hover handling
 * only moves or clears the glow and always passes the event on to the normal dispatch.
 */
private static final class Card extends LinearLayout {
    private final Finish finish;
    private final int slop;
    private float downX, downY;
    private boolean following;

    Card(Context context, CreatorTheme theme, boolean primary) {
        super(context);
        setOrientation(VERTICAL);
        finish = new Finish(this, theme, primary);
        setBackground(finish);
        int pad = CreatorGlass.dp(context, 16);
        setPaddingRelative(pad, CreatorGlass.dp(context, 6), pad, pad);
        // Touch slop is the distance a finger may drift before the move counts as a drag, used to
        // tell a scroll from a press.
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // The glow is followed only when the view is hardware accelerated and motion is
                // allowed; otherwise MOVE events leave it untouched.
                following = isHardwareAccelerated() && CreatorGlass.motion(getContext());
                if (following) finish.light(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (following) {
                    // A mainly vertical drag past the slop is treated as a scroll and drops the
                    // glow; for example with a 24px slop, dx 5 and dy 30 clears it, while dx 40
                    // and dy 30 keeps following.
                    if (Math.abs(event.getY() - downY) > slop
                            && Math.abs(event.getY() - downY) > Math.abs(event.getX() - downX)) {
                        clear();
                    } else {
                        finish.light(event.getX(), event.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger ends following as well, so the glow never jumps between pointers.
            case MotionEvent.ACTION_POINTER_DOWN:
                clear();
                break;
        }
        boolean handled = super.dispatchTouchEvent(event);
        // If neither the card nor a child took the event, no more events of the gesture will
        // arrive here, so the glow is dropped now instead of staying lit.
        if (!handled && following) clear();
        return handled;
    }

    @Override public boolean dispatchHoverEvent(MotionEvent event) {
        // Only mouse hovers light the card; a hover exit clears the glow.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE) && isHardwareAccelerated()
                && CreatorGlass.motion(getContext())) {
            if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) clear();
            else finish.light(event.getX(), event.getY());
        }
        return super.dispatchHoverEvent(event);
    }

    private void clear() {
        following = false;
        finish.clear();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused) clear();
        // Redraws even on gaining focus, because Finish.draw shows the glow and beam only while
        // the window has focus.
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        // Clears before detaching so a glow does not stay set for the next attach.
        clear();
        super.onDetachedFromWindow();
    }
}

/**
 * Card background: a two-colour frosted fill, a stroked rim, an optional pointer glow over both,
 * and for feature cards a rotating beam along the rim. Shaders are rebuilt per size change in
 * onBoundsChange, and draw does nothing until that has run once with non-empty bounds.
 */
private static final class Finish extends Drawable {
    private final View owner;
    private final CreatorTheme theme;
    private final boolean feature;
    private final int[] colors;
    private final float radius;
    private final float line;
    private final float glowRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF shape = new RectF();
    private final Rect visible = new Rect();
    private final Matrix rotate = new Matrix();
    private Shader fill;
    private Shader rim;
    private Shader spot;
    private SweepGradient beam;

    Finish(View owner, CreatorTheme theme, boolean feature) {
        this.owner = owner;
        this.theme = theme;
        this.feature = feature;
        colors = NativeOutfitGlass.frost(this.theme);
        radius = CreatorGlass.dp(owner.getContext(), 22);
        // Kept at least one pixel so the rim still shows on low-density screens.
        line = Math.max(1, CreatorGlass.dp(owner.getContext(), 1));
        glowRadius = CreatorGlass.dp(owner.getContext(), 156);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        // Empty bounds keep the old shaders, and fill stays null until real bounds arrive, which
        // makes draw return early.
        if (bounds.isEmpty()) return;
        shape.set(bounds);
        // Insetting by half the stroke width keeps the rim stroke fully inside the bounds.
        shape.inset(line / 2, line / 2);
        // Fill and rim run diagonally from the top-left to the bottom-right corner.
        fill = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                colors, null, Shader.TileMode.CLAMP);
        rim = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                new int[]{CreatorTheme.mix(theme.line, theme.highlight, .43f),
                        CreatorTheme.alpha(theme.line, 143), CreatorTheme.mix(theme.line, theme.highlight, .20f)},
                new float[]{0, .52f, 1f}, Shader.TileMode.CLAMP);
        // The sweep is transparent except for one bright arc from 30% to 50% of the turn, peaking
        // at 40%, so rotating it moves a single streak around the rim.
        if (feature) beam = new SweepGradient(shape.centerX(), shape.centerY(),
                new int[]{CreatorTheme.alpha(theme.accent, 0), CreatorTheme.alpha(theme.accent, 0),
                        CreatorTheme.alpha(CreatorTheme.mix(theme.accent, theme.ink, .24f), 180),
                        CreatorTheme.alpha(theme.accent, 0), CreatorTheme.alpha(theme.accent, 0)},
                new float[]{0, .30f, .40f, .50f, 1f});
    }

    /**
     * Allocates a new radial shader centred on the point for each call: accent at alpha 19 in the
     * middle fading to clear at 156dp.
     */
    void light(float x, float y) {
        spot = new RadialGradient(x, y, glowRadius, CreatorTheme.alpha(theme.accent, 19),
                CreatorTheme.alpha(theme.accent, 0), Shader.TileMode.CLAMP);
        invalidateSelf();
    }

    void clear() {
        // Returning early when there is no glow avoids a redraw for every UP or hover exit that
        // comes after the glow is already gone.
        if (spot == null) return;
        spot = null;
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        if (fill == null) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(fill);
        canvas.drawRoundRect(shape, radius, radius, paint);
        // Glow and beam need window focus, a hardware canvas and motion allowed; the fill and rim
        // are drawn in all cases.
        boolean activeLight = (beam != null || spot != null) && owner.hasWindowFocus()
                && canvas.isHardwareAccelerated() && CreatorGlass.motion(owner.getContext());
        if (spot != null && activeLight) {
            paint.setShader(spot);
            canvas.drawRoundRect(shape, radius, radius, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line);
        paint.setShader(rim);
        canvas.drawRoundRect(shape, radius, radius, paint);
        // The glow is laid over the rim again at twice the line width so the edge near the pointer
        // brightens too.
        if (spot != null && activeLight) {
            paint.setShader(spot);
            paint.setStrokeWidth(line * 2);
            canvas.drawRoundRect(shape, radius, radius, paint);
        }
        // The beam only turns while the card is shown and has some visible area; when that fails
        // no new frame is posted and the animation stops until another redraw.
        if (beam != null && activeLight && owner.isShown() && owner.getLocalVisibleRect(visible)) {
            // One turn lasts 8200 ms of uptime; for example 2050 ms into a cycle gives 2050 × 360
            // / 8200 = 90 degrees.
            rotate.setRotate((SystemClock.uptimeMillis() % 8200) * (360f / 8200f),
                    shape.centerX(), shape.centerY());
            beam.setLocalMatrix(rotate);
            paint.setShader(beam);
            paint.setStrokeWidth(line);
            canvas.drawRoundRect(shape, radius, radius, paint);
            // Asking for the next frame from inside draw keeps the beam turning for as long as the
            // conditions above hold.
            owner.postInvalidateOnAnimation();
        }
        // The paint is shared across draws, so its shader is cleared after the last stroke.
        paint.setShader(null);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

/**
 * Tries four tints toward the base colour (0, .34, .67, 1) and, for each, four alphas from 224 up
 * to opaque, returning the first pair where both ends pass legibleGlass. Less tint is preferred
 * over more opacity, and all 16 failures fall back to plain base for both ends.
 */
private static int[] frost(CreatorTheme theme) {
    int top = theme.surface(CreatorTheme.mix(theme.strong, theme.accent, .12f));
    int bottom = theme.surface(CreatorTheme.mix(theme.glass, theme.secondary, .09f));
    for (float tint : new float[]{0f, .34f, .67f, 1f}) {
        int first = CreatorTheme.mix(top, theme.base, tint);
        int second = CreatorTheme.mix(bottom, theme.base, tint);
        for (int alpha : new int[]{224, 238, 250, 255}) if (legibleGlass(theme, first, alpha)
                && legibleGlass(theme, second, alpha))
            return new int[]{CreatorTheme.alpha(first, alpha), CreatorTheme.alpha(second, alpha)};
    }
    return new int[]{theme.base, theme.base};
}

/**
 * Passes only if ink and muted text both reach a 4.5 ratio over four layers: the surface
 * composited at this alpha over black and over white, and each of those with 8% accent mixed in.
 * For alpha 224 the weight is about 0.878, so 12% of the backdrop shows through.
 */
private static boolean legibleGlass(CreatorTheme theme, int surface, int alpha) {
    float weight = alpha / 255f;
    for (int background : new int[]{0xff000000, 0xffffffff}) {
        int filled = CreatorTheme.mix(background, surface, weight);
        for (int layer : new int[]{filled, CreatorTheme.mix(filled, theme.accent, .08f)}) {
            if (CreatorTheme.ratio(theme.ink, layer) < 4.5 || CreatorTheme.ratio(theme.muted, layer) < 4.5) return false;
        }
    }
    return true;
}

/**
 * Paints the rounded highlight for the chosen child of row. select only records the choice; the
 * rectangle is worked out inside draw by sync, once the child has a laid-out size.
 */
static final class Selection extends Drawable {
    private final LinearLayout row;
    private final int top;
    private final int edge;
    private final Rect scratch = new Rect();
    private final RectF current = new RectF();
    private final RectF target = new RectF();
    private final RectF drawn = new RectF();
    private final RectF start = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private View chosen;
    private boolean transition;
    private float stretch;

    Selection(LinearLayout row, CreatorTheme theme) {
        this.row = row;
        top = theme.selectedTop;
        edge = CreatorTheme.readableOn(theme.accent, theme.opposite, 3,
                theme.selectedTop, theme.strong, theme.glass);
    }

    /**
     * Choosing the same view again does nothing; a new choice stops any running move, and animate
     * asks sync to slide from the old rectangle instead of jumping.
     */
    void select(View target, boolean animate) {
        if (chosen == target) return;
        if (animator != null) { animator.cancel(); animator = null; }
        chosen = target;
        transition = animate;
        row.invalidate();
    }

    /**
     * Empties both rectangles, so the next sync snaps to the chosen view without animating; chosen
     * is kept, so select with the same view still returns early.
     */
    void reset() {
        if (animator != null) animator.cancel();
        animator = null;
        stretch = 0f;
        transition = false;
        current.setEmpty();
        target.setEmpty();
        row.invalidate();
    }

    /**
     * Does nothing while chosen is null or has zero width or height, leaving the highlight where
     * it was.
     */
    private void sync() {
        if (chosen == null || chosen.getWidth() == 0 || chosen.getHeight() == 0) return;
        scratch.set(0, 0, chosen.getWidth(), chosen.getHeight());
        // Converts the child's own bounds into row coordinates, then shrinks them 2dp on each
        // side.
        row.offsetDescendantRectToMyCoords(chosen, scratch);
        scratch.inset(CreatorGlass.dp(row.getContext(), 2), CreatorGlass.dp(row.getContext(), 2));
        boolean motion = row.isHardwareAccelerated() && row.hasWindowFocus()
                && CreatorGlass.motion(row.getContext());
        // An unchanged target returns early, except when motion is off while an animation still
        // runs; then it falls through, cancels, and snaps.
        if (target.left == scratch.left && target.top == scratch.top && target.right == scratch.right
                && target.bottom == scratch.bottom && (motion || animator == null)) return;
        if (animator != null) animator.cancel();
        animator = null;
        stretch = 0f;
        target.set(scratch);
        // Slides only when a move was requested, there is an old rectangle to start from and
        // motion is allowed; the request is used up either way.
        boolean smooth = transition && !current.isEmpty() && motion;
        transition = false;
        if (!smooth) {
            current.set(target);
            return;
        }
        start.set(current);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(260);
        animator.setInterpolator(new DecelerateInterpolator(1.35f));
        animator.addUpdateListener(value -> {
            float progress = (float) value.getAnimatedValue();
            // Clears the field on the last frame so a later sync sees no running animation.
            if (progress >= 1f) animator = null;
            current.set(lerp(start.left, target.left, progress),
                    lerp(start.top, target.top, progress),
                    lerp(start.right, target.right, progress),
                    lerp(start.bottom, target.bottom, progress));
            // The overshoot term is 0 at the start, peaks near progress .4 at 5dp × .6 = 3dp,
            // returns to 0 at .8, and ends at 0 because of the (1 − progress) factor.
            stretch = (float) Math.sin(progress * Math.PI * 1.25)
                    * CreatorGlass.dp(row.getContext(), 5) * (1f - progress);
            invalidateSelf();
        });
        animator.start();
    }

    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * progress;
    }

    /**
     * sync runs on every draw, so layout changes of the chosen view are picked up when the row
     * redraws.
     */
    @Override public void draw(Canvas canvas) {
        sync();
        if (current.isEmpty()) return;
        drawn.set(current);
        // The stretch goes along the axis of larger travel from start to target; a negative inset
        // widens the shape on both sides of that axis.
        boolean horizontal = Math.abs(target.centerX() - start.centerX())
                >= Math.abs(target.centerY() - start.centerY());
        drawn.inset(horizontal ? -stretch : 0f, horizontal ? 0f : -stretch);
        float radius = CreatorGlass.dp(row.getContext(), 15);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(top);
        canvas.drawRoundRect(drawn, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CreatorGlass.dp(row.getContext(), 1));
        paint.setColor(edge);
        canvas.drawRoundRect(drawn, radius, radius, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

/**
 * Styles a tab with a transparent resting face and a ripple; when focused it shows only a 2dp
 * selector stroke over a clear fill. Text may wrap to two lines instead of being cut off.
 */
static void tab(Button tab, CreatorTheme theme) {
    Context context = tab.getContext();
    tab.setAllCaps(false);
    tab.setStateListAnimator(null);
    tab.setBackgroundTintList(null);
    tab.setGravity(Gravity.CENTER);
    tab.setSingleLine(false);
    tab.setMaxLines(2);
    tab.setEllipsize(null);
    tab.setMinWidth(CreatorGlass.dp(context, 48));
    tab.setMinimumWidth(CreatorGlass.dp(context, 48));
    tab.setMinHeight(CreatorGlass.dp(context, 48));
    tab.setMinimumHeight(CreatorGlass.dp(context, 48));
    tab.setFocusable(true);
    tab.setLetterSpacing(0);
    int top = theme.selectedTop;
    int selector = CreatorTheme.readableOn(theme.accent, theme.opposite, 3,
            theme.strong, theme.glass, top);
    // The text colour is checked against the plain backgrounds a tab can sit on and against each
    // of them mixed 8.6% toward ink.
    int selected = CreatorTheme.readableOn(theme.ink, theme.opposite, 4.5,
            theme.strong, theme.glass, top, CreatorTheme.mix(top, theme.ink, .086f),
            CreatorTheme.mix(theme.strong, theme.ink, .086f), CreatorTheme.mix(theme.glass, theme.ink, .086f));
    tab.setTextColor(selected);
    StateListDrawable face = new StateListDrawable();
    face.addState(new int[]{FOCUSED}, face(context, 0, 0, 15, selector, 2));
    face.addState(DEFAULT, CreatorGlass.round(context, 0, 15, 0));
    tab.setBackground(new RippleDrawable(ColorStateList.valueOf(CreatorTheme.alpha(selected, 22)),
            face, CreatorGlass.round(context, -1, 15, 0)));
}

/**
 * The builder and its context both take the Material alert theme matching the page's light or dark
 * mode, based on the host's profile dialog context.
 */
static AlertDialog.Builder dialog(NativeAuthorStudio page) {
    int style = page.theme.light
            ? android.R.style.Theme_Material_Light_Dialog_Alert
            : android.R.style.Theme_Material_Dialog_Alert;
    Context context = new ContextThemeWrapper(page.host.userProfileDialog().getContext(), style);
    return new AlertDialog.Builder(context, style);
}

static int dialogAccent(NativeAuthorStudio page) {
    // White serves as the fallback in light mode and dark grey otherwise.
    int fallback = page.theme.light ? 0xffffffff : 0xff303030;
    return CreatorTheme.readable(page.theme.accent, fallback, page.theme.opposite, 4.5);
}

/**
 * Run from the show listener, because AlertDialog buttons only exist once the dialog is shown;
 * absent buttons return null and are skipped. Only positive and negative are styled.
 */
static void dialogButtons(AlertDialog dialog, NativeAuthorStudio page) {
    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
        Button button = dialog.getButton(which);
        if (button == null) continue;
        button.setAllCaps(false);
        button.setTextColor(dialogAccent(page));
        button.setMinHeight(page.d(48));
        button.setMinimumHeight(page.d(48));
        button.setMinWidth(page.d(48));
        button.setMinimumWidth(page.d(48));
    }
}

static void confirm(NativeAuthorStudio page, String title, String message,
                    String action, Runnable apply) {
    // Nothing is shown for a page that is no longer alive, and the same check runs again when the
    // button is pressed, since the page may have gone in the meantime.
    if (!page.page.alive()) return;
    AlertDialog dialog = dialog(page).setTitle(title).setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton(action, (selection, value) -> {
                if (page.page.alive()) apply.run();
            }).create();
    dialog.setOnShowListener(shown -> dialogButtons(dialog, page));
    dialog.show();
}

/**
 * Marking it as a heading lets accessibility services jump between sections.
 */
static void title(NativeAuthorStudio page, LinearLayout section, String text) {
    TextView title = page.text(text, 21, true);
    title.setAccessibilityHeading(true);
    page.add(section, title, 8);
}

/**
 * Added with wrap_content width and its own 8 top margin so the pill hugs its text instead of
 * stretching across the section.
 */
static void badge(NativeAuthorStudio page, LinearLayout section, String text) {
    TextView badge = page.text(text, 13, true);
    int fill = page.theme.surface(CreatorTheme.mix(page.theme.control, page.theme.accent, .19f));
    badge.setTextColor(CreatorTheme.readableOn(page.theme.ink, page.theme.opposite,
            4.5, fill));
    badge.setBackground(CreatorGlass.round(page.context, fill, 12, page.theme.highlight));
    badge.setPaddingRelative(page.d(10), page.d(4), page.d(10), page.d(4));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = page.d(8);
    section.addView(badge, params);
}

/**
 * Holds two or more buttons and chooses on each measure between one equal-width row and a
 * full-width column.
 */
private static final class Actions extends LinearLayout {
    private final int gap;

    Actions(Context context, Button[] buttons) {
        super(context);
        gap = CreatorGlass.dp(context, 8);
        setBaselineAligned(false);
        setOrientation(VERTICAL);
        for (Button button : buttons) addView(button, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override protected void onMeasure(int wide, int tall) {
        int count = getChildCount();
        int available = MeasureSpec.getSize(wide) - getPaddingStart() - getPaddingEnd();
        // The widest label plus its padding and 2dp slack, but never less than 48dp, sets the
        // width every button would need in a row.
        double one = CreatorGlass.dp(getContext(), 48);
        for (int index = 0; index < count; index++) {
            Button button = (Button) getChildAt(index);
            one = Math.max(one, button.getPaint().measureText(button.getText().toString())
                    + button.getPaddingStart() + button.getPaddingEnd()
                    + CreatorGlass.dp(getContext(), 2));
        }
        // A row is used only when the width is bounded and fits count copies of that width plus
        // the gaps; for example three buttons needing 100px each with a 16px gap need 3 × 100 + 2
        // × 16 = 332px.
        boolean row = MeasureSpec.getMode(wide) != MeasureSpec.UNSPECIFIED
                && available >= Math.ceil(one) * count + gap * (count - 1);
        setOrientation(row ? HORIZONTAL : VERTICAL);
        for (int index = 0; index < count; index++) {
            LinearLayout.LayoutParams values = (LayoutParams) getChildAt(index).getLayoutParams();
            // In a row each button gets zero width and weight 1, so they share the width equally,
            // with the gap as a start margin; in a column each fills the width with the gap above.
            values.width = row ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
            values.weight = row ? 1 : 0;
            values.setMarginStart(row && index > 0 ? gap : 0);
            values.topMargin = !row && index > 0 ? gap : 0;
        }
        // The parent measure runs after the orientation and params change, so it uses the layout
        // just chosen.
        super.onMeasure(wide, tall);
    }
}

static void actions(NativeAuthorStudio page, LinearLayout section, Button... choices) {
    if (choices.length == 0) return;
    // A single button goes straight into the section without the Actions wrapper; an empty list
    // adds nothing.
    if (choices.length == 1) page.add(section, choices[0], 8);
    else page.add(section, new Actions(page.context, choices), 8);
}
}
