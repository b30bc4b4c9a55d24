/*
 * Builds the colours, text, buttons and cards for the creator portfolio and wallet screens. Text
 * colours start from fixed greys blended with the theme, then go through CreatorTheme.readableOn
 * against a set of surface colours and a contrast target. section and metric each create a
 * GlassCard, whose Tones are derived from a Mark, and give it a header row holding a Symbol icon
 * and a bold title; metric adds a spanned coin amount below the title. A GlassCard follows a touch
 * or hover pointer with a glow, a rim stroke and a slight 3D tilt. Prominent cards also spin a
 * sweep-gradient rim while they are on screen and CreatorGlass.motion allows it.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared text, button and card styling for the creator portfolio and wallet screens. */
final class CreatorPortfolioChrome {
    /**
     * Each mark holds a day and a night colour. WALLET and PHOTO share the same pair and differ
     * only in the icon Symbol draws; name() is also used to build view tags.
     */
    enum Mark {
        TOTAL(0xFF985521, 0xFFF6BD79),
        ROLE(0xFF96507C, 0xFFF1A9CE),
        WORLD(0xFF216B63, 0xFF91DFC8),
        WALLET(0xFF584D99, 0xFFC5BAFF),
        PHOTO(0xFF584D99, 0xFFC5BAFF);

        final int day;
        final int night;

        Mark(int day, int night) {
            this.day = day;
            this.night = night;
        }

        /**
         * Light themes take the day colour; all others take the night colour.
         */
        int color(CreatorTheme theme) {
            return theme.light ? day : night;
        }
    }

    /**
     * Colours for a single card, computed once per GlassCard and shared with that card's Symbol.
     */
    static final class Tones {
        final int top;
        final int bottom;
        final int edge;
        final int beam;
        final int glint;
        final int title;
        final int summary;
        final int amount;

        Tones(CreatorTheme theme, Mark mark) {
            int mood = mark.color(theme);
            int gold = theme.accent;
            // Every tone below is tinted toward this colour: the mark colour moved 13% of the way
            // toward the theme accent.
            int mixed = CreatorTheme.mix(mood, gold, 0.13F);
            // Before the mark tint is applied, top and bottom are pushed 30% and 27% toward white
            // on light themes or toward black on dark ones.
            int lightTint = theme.light ? 0xFFFFFFFF : 0xFF000000;
            // Top takes more of the mark tint than bottom (0.075 against 0.030 on light themes,
            // 0.13 against 0.065 on dark), so the card's gradient gets lighter in hue from top to
            // bottom.
            top = theme.surface(CreatorTheme.mix(CreatorTheme.mix(theme.strong, lightTint, 0.30F),
                mixed, theme.light ? 0.075F : 0.13F));
            bottom = theme.surface(CreatorTheme.mix(CreatorTheme.mix(theme.glass, lightTint, 0.27F),
                mixed, theme.light ? 0.030F : 0.065F));
            edge = CreatorTheme.mix(theme.line, mixed, 0.19F);
            beam = CreatorTheme.mix(theme.highlight, mixed, 0.55F);
            // On light themes the glint is plain white; on dark themes it is the mixed tint lifted
            // 36% toward white.
            glint = theme.light ? 0xFFFFFFFF : CreatorTheme.mix(mixed, 0xFFFFFFFF, 0.36F);
            // Samples across the card gradient, with and without the glint, so text stays readable everywhere.
            int[] surface = new int[18];
            // Nine steps, i from 0 to 8, give progress 0, 0.125 … 1 and fill all 18 slots. Slots
            // 0–8 hold plain gradient samples, and slots 9–17 hold the same samples moved 8.1%
            // toward the glint. For example, i = 4 samples the midpoint into slot 4, with its
            // glinted copy in slot 13.
            for (int i = 0; i <= 8; i++) {
                float progress = i / 8.0F;
                int base = CreatorTheme.mix(top, bottom, progress);
                surface[i] = base;
                surface[i + 9] = CreatorTheme.mix(base, glint, 0.081F);
            }
            // Title and summary use the same recipes as page text but are checked against this
            // card's samples. The amount starts from the mixed tint with the CONTRAST target.
            title = primary(theme, surface);
            summary = supporting(theme, surface);
            amount = CreatorTheme.readableOn(mixed, theme.opposite, CONTRAST, surface);
        }
    }

    /**
     * Contrast target for supporting text, mark ink and card amounts; primary text uses the
     * stricter 6.0.
     */
    private static final double CONTRAST = 4.65D;

    private CreatorPortfolioChrome() {
    }

    /**
     * Checked against six theme surfaces: base, strong, glass, control and both selected colours.
     */
    static int primary(CreatorTheme theme) {
        return primary(theme, theme.base, theme.strong, theme.glass, theme.control, theme.selectedTop,
            theme.selectedBottom);
    }

    static int supporting(CreatorTheme theme) {
        return supporting(theme, theme.base, theme.strong, theme.glass, theme.control, theme.selectedTop,
            theme.selectedBottom);
    }

    /**
     * The mark's colour, passed to readableOn with the CONTRAST target and four theme surfaces.
     */
    static int ink(CreatorTheme theme, Mark mark) {
        return CreatorTheme.readableOn(mark.color(theme), theme.opposite, CONTRAST, theme.strong, theme.glass,
            theme.base, theme.control);
    }

    /**
     * Starts near black on light themes or near white on dark ones, blended 35% toward theme.ink,
     * then goes to readableOn with theme.opposite and a target of 6.0.
     */
    private static int primary(CreatorTheme theme, int... surfaces) {
        return CreatorTheme.readableOn(CreatorTheme.mix(theme.light ? 0xFF17151D : 0xFFF8F5FC, theme.ink, 0.35F),
            theme.opposite, 6.0D, surfaces);
    }

    /**
     * Starts from a mid grey, blended 20% toward theme.muted, then goes to readableOn with the
     * CONTRAST target.
     */
    private static int supporting(CreatorTheme theme, int... surfaces) {
        return CreatorTheme.readableOn(CreatorTheme.mix(theme.light ? 0xFF605D66 : 0xFFB8B3BD, theme.muted, 0.20F),
            theme.opposite, CONTRAST, surfaces);
    }

    /**
     * Restyles the studio's existing page title in place: bold, primary colour, and announced as a
     * heading.
     */
    static void pageTitle(NativeAuthorStudio studio) {
        studio.page.title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        studio.page.title.setTextColor(primary(studio.theme));
        studio.page.title.setAccessibilityHeading(true);
    }

    /**
     * Builds the view through CreatorGlass.label with its final flag false, then sets the typeface
     * to bold or normal.
     */
    static TextView type(Context context, String text, int sp, int color, boolean bold) {
        TextView view = CreatorGlass.label(context, text, sp, color, false);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    static TextView heading(NativeAuthorStudio studio, LinearLayout host, String text, int sp, int top) {
        TextView view = type(studio.context, text, sp, primary(studio.theme), true);
        view.setAccessibilityHeading(true);
        studio.add(host, view, top);
        return view;
    }

    /**
     * Inside a GlassCard the note takes that card's summary tone, which was checked against the
     * card's own gradient. Any other host falls back to the theme-wide supporting colour. Notes
     * are 13sp with 2dp of extra line spacing.
     */
    static TextView note(NativeAuthorStudio studio, LinearLayout host, String text, int topDp) {
        int color = host instanceof GlassCard
            ? ((GlassCard) host).tones.summary
            : supporting(studio.theme);
        TextView view = type(studio.context, text, 13, color, false);
        view.setLineSpacing(studio.d(2), 1.0F);
        studio.add(host, view, topDp);
        return view;
    }

    /**
     * The enabled text colour is actionInk for primary buttons and the primary text colour
     * otherwise. The disabled colour is that text colour blended 28% toward the button's own fill
     * (action or control), so it sinks toward the background. The state set without state_enabled
     * comes first because a ColorStateList returns the first match, and the empty set matches
     * every state.
     */
    static Button button(NativeAuthorStudio studio, String text, boolean primary, Runnable action) {
        Button button = studio.button(text, primary, action);
        button.setTypeface(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL);
        int text0 = primary ? studio.theme.actionInk : primary(studio.theme);
        int fill = CreatorTheme.mix(text0, primary ? studio.theme.action : studio.theme.control, 0.28F);
        button.setTextColor(new ColorStateList(
            new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] }, new int[] { fill, text0 }));
        return button;
    }

    /**
     * A card without the spinning beam, added 10 below the previous view, with an icon-and-title
     * header. The card is returned so callers can add content under the header.
     */
    static LinearLayout section(NativeAuthorStudio studio, LinearLayout host, String entry, Mark mark) {
        GlassCard card = new GlassCard(studio, mark, false);
        studio.add(host, card, 10);
        header(studio, card, entry);
        return card;
    }

    /**
     * The card gets the spinning beam only when prominent is true. The balance is 28sp for
     * prominent or TOTAL cards and 24sp otherwise.
     */
    static LinearLayout metric(NativeAuthorStudio studio, LinearLayout host, String entry, long coins,
                               String guide, Mark mark, boolean prominent) {
        GlassCard card = new GlassCard(studio, mark, prominent);
        studio.add(host, card, 10);
        LinearLayout text = header(studio, card, entry);
        Tones tones = card.tones;
        TextView balance = type(studio.context, "", prominent || mark == Mark.TOTAL ? 28 : 24,
            tones.amount, false);
        // The spans treat digits as a prefix of unit. If digits is longer than unit, setSpan
        // throws. For example, with a 3-character digits string and a 9-character unit, characters
        // 0–3 are bold and characters 3–9 take the summary colour at 58% size.
        String digits = NativeCreatorWallet.number(coins);
        String unit = NativeCreatorWallet.coins(coins);
        SpannableString label = new SpannableString(unit);
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, digits.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setSpan(new ForegroundColorSpan(tones.summary), digits.length(), unit.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setSpan(new RelativeSizeSpan(0.58F), digits.length(), unit.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        balance.setText(label);
        // Tag built from the mark name, for example creator_money_TOTAL.
        balance.setTag("creator_money_" + mark.name());
        studio.add(text, balance, 0);
        // The guide is added only when it is non-null and non-empty. Because it goes into the
        // card, note gives it the card's summary tone.
        if (guide != null && !guide.isEmpty()) {
            note(studio, card, guide, 6);
        }
        return card;
    }

    /**
     * A row with a 38dp icon and a text column that takes the remaining width (weight 1, 12dp
     * start margin). Baseline alignment is turned off so the icon and column line up by their
     * tops. The column is returned so metric can stack the balance under the title.
     */
    private static LinearLayout header(NativeAuthorStudio studio, GlassCard card, String entry) {
        LinearLayout row = new LinearLayout(studio.context);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.TOP);
        studio.add(card, row, 0);
        Symbol symbol = new Symbol(studio.context, card.mark, card.tones);
        symbol.setTag("creator_symbol_" + card.mark.name());
        row.addView(symbol, new LinearLayout.LayoutParams(studio.d(38), studio.d(38)));
        LinearLayout text = DirectoryUi.column(studio.context);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        textLp.setMarginStart(studio.d(12));
        row.addView(text, textLp);
        TextView title = type(studio.context, entry, 16, card.tones.title, true);
        title.setAccessibilityHeading(true);
        title.setPaddingRelative(0, studio.d(4), 0, 0);
        studio.add(text, title, 0);
        return text;
    }

    /**
     * A vertical LinearLayout with a gradient background and rounded clipping. The glow is painted
     * behind its children in onDraw, and the rim stroke is painted over them in dispatchDraw.
     */
    private static final class GlassCard extends LinearLayout {
        final Mark mark;
        final Tones tones;
        private final boolean beam;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final Rect visibleFrame = new Rect();
        private final RadialGradient glow;
        private final RadialGradient rim;
        private final int size;
        private final int slop;
        /**
         * Kept in a field so the same listener instance that was registered on attach can be
         * removed on detach.
         */
        private final ViewTreeObserver.OnScrollChangedListener observeScroll =
            (ViewTreeObserver.OnScrollChangedListener) this::updateBeam;
        /**
         * sweep stays null until a beam card gets a positive size. animator is non-null only while
         * the beam spins. phase is the angle in degrees and survives stopBeam, so a restart
         * resumes from the same angle.
         */
        private SweepGradient sweep;
        private ValueAnimator animator;
        private float phase;
        private float downX;
        private float downY;
        /**
         * x and y are the last pointer position in view coordinates. lit is true while the glow
         * and rim are drawn. tracking is true from ACTION_DOWN until reset.
         */
        private float x;
        private float y;
        private boolean lit;
        private boolean tracking;

        GlassCard(NativeAuthorStudio studio, Mark mark, boolean beam) {
            super(studio.context);
            this.mark = mark;
            this.beam = beam;
            tones = new Tones(studio.theme, mark);
            // 20dp, used below as the rim's corner radius.
            size = studio.d(20);
            slop = ViewConfiguration.get(studio.context).getScaledTouchSlop();
            setOrientation(LinearLayout.VERTICAL);
            setPaddingRelative(studio.d(14), studio.d(12), studio.d(14), studio.d(12));
            setBackground(CreatorGlass.gradient(studio.context, tones.top, tones.bottom, 20.0F,
                tones.edge));
            setClipToOutline(true);
            // LinearLayout skips onDraw by default; without this line the glow would never be
            // painted.
            setWillNotDraw(false);
            // A large camera distance keeps the small rotationX/Y tilt from showing strong
            // perspective distortion.
            setCameraDistance(studio.d(8000));
            // Both gradients are centred at the origin and moved to the pointer at draw time
            // through matrix. The glow is faint (alpha 20, radius 124dp); the rim is strong (alpha
            // 215, radius 92dp).
            glow = new RadialGradient(0.0F, 0.0F, studio.d(124),
                CreatorTheme.alpha(tones.glint, 20), CreatorTheme.alpha(tones.glint, 0), Shader.TileMode.CLAMP);
            rim = new RadialGradient(0.0F, 0.0F, studio.d(92),
                CreatorTheme.alpha(tones.beam, 215), CreatorTheme.alpha(tones.beam, 0), Shader.TileMode.CLAMP);
        }

        /**
         * The sweep is rebuilt on each size change, centred on the new middle. It is clear up to
         * 0.12, peaks at 0.21 and is clear again by 0.36, so the lit arc spans about 86° of the
         * turn.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            if (beam && width > 0 && height > 0) {
                int clear = CreatorTheme.alpha(tones.beam, 0);
                sweep = new SweepGradient(width / 2.0F, height / 2.0F,
                    new int[] { clear, clear, tones.beam, clear, clear },
                    new float[] { 0.0F, 0.12F, 0.21F, 0.36F, 1.0F });
                updateBeam();
            }
        }

        /**
         * The glow covers the whole card and only while lit. The shader is cleared afterwards
         * because paint is shared with dispatchDraw.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!lit) {
                return;
            }
            matrix.setTranslate(x, y);
            glow.setLocalMatrix(matrix);
            paint.setShader(glow);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0.0F, 0.0F, getWidth(), getHeight(), paint);
            paint.setShader(null);
        }

        /**
         * The pointer rim takes priority over the spinning sweep; with neither active, nothing is
         * drawn. The stroke is inset by 1dp and is 1.5dp wide, never under 1px. At density 2, for
         * example: inset 2, stroke 3, corner radius 40−2 = 38.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (lit) {
                matrix.setTranslate(x, y);
                rim.setLocalMatrix(matrix);
                paint.setShader(rim);
            } else if (animator != null && sweep != null) {
                matrix.setRotate(phase, getWidth() / 2.0F, getHeight() / 2.0F);
                sweep.setLocalMatrix(matrix);
                paint.setShader(sweep);
            } else {
                return;
            }
            float width = CreatorGlass.dp(getContext(), 1.0F);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.0F, width * 1.5F));
            canvas.drawRoundRect(width, width, getWidth() - width, getHeight() - width,
                size - width, size - width, paint);
            paint.setShader(null);
        }

        /**
         * Sees every event before child views, so the glow follows a finger even over child
         * buttons, and always passes the event on. Vertical movement beyond the touch slop counts
         * as a scroll and resets the card; horizontal movement keeps tracking. A second pointer
         * also resets it.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    tracking = true;
                    press(downX, downY, true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (tracking && Math.abs(event.getY() - downY) > slop) {
                        reset();
                    } else if (tracking) {
                        press(event.getX(), event.getY(), true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    reset();
                    break;
                default:
                    break;
            }
            return super.dispatchTouchEvent(event);
        }

        /**
         * Claiming ACTION_DOWN, and later events while tracking, makes this card the touch target,
         * so it still receives MOVE and UP without a click listener.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN
                || tracking;
        }

        /**
         * Only mouse and stylus hover on pointer 0 is handled. Hover lights the glow without
         * tilting, and HOVER_EXIT resets the card.
         */
        @Override public boolean onHoverEvent(MotionEvent event) {
            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE
                || event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
                    reset();
                } else {
                    press(event.getX(), event.getY(), false);
                }
            }
            return super.onHoverEvent(event);
        }

        /**
         * Does nothing when CreatorGlass.motion reports false. The tilt maps the top edge to
         * rotationX +2.4 and the bottom to −2.4, and the left edge to rotationY −2.4 and the right
         * to +2.4. For example, with height 200 and y = 50: 2.4 − 50×4.8/200 = 1.2. A running
         * return animation is cancelled first.
         */
        private void press(float nextX, float nextY, boolean tilt) {
            if (!CreatorGlass.motion(getContext())) {
                return;
            }
            x = nextX;
            y = nextY;
            lit = true;
            if (tilt && getWidth() > 0 && getHeight() > 0) {
                animate().cancel();
                setRotationX(clamp(2.4F - this.y * 4.8F / getHeight()));
                setRotationY(clamp(this.x * 4.8F / getWidth() - 2.4F));
            }
            invalidate();
        }

        /**
         * Keeps the tilt within ±2.4° when the pointer lies outside the card.
         */
        private static float clamp(float value) {
            return Math.max(-2.4F, Math.min(2.4F, value));
        }

        /**
         * tracking is always cleared; the rest runs only if the card was lit. With motion off the
         * rotation snaps to zero; otherwise it eases back over 165ms.
         */
        private void reset() {
            tracking = false;
            if (!lit) {
                return;
            }
            lit = false;
            invalidate();
            if (!CreatorGlass.motion(getContext())) {
                animate().cancel();
                setRotationX(0.0F);
                setRotationY(0.0F);
                return;
            }
            animate().rotationX(0.0F).rotationY(0.0F).setDuration(165L).start();
        }

        /**
         * The beam spins only when the sweep exists, the card is attached, shown, in a visible
         * window, partly on screen, and motion is allowed; otherwise it stops. This method runs on
         * size change, attach, scroll and visibility change, so scrolling off screen stops the
         * beam. An animator that is already running is left alone.
         */
        private void updateBeam() {
            if (!beam) {
                return;
            }
            boolean moving = sweep != null && isAttachedToWindow() && isShown()
                && getWindowVisibility() == View.VISIBLE && getLocalVisibleRect(visibleFrame)
                && CreatorGlass.motion(getContext());
            if (!moving) {
                stopBeam();
                return;
            }
            if (animator != null) {
                return;
            }
            // Runs from phase to phase+360 every 7.8s, linear and repeating forever. The modulo
            // keeps phase in [0, 360); starting at 300, for example, an animated value of 450
            // becomes 90.
            animator = ValueAnimator.ofFloat(phase, phase + 360.0F);
            animator.setDuration(7800L);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(value -> {
                phase = (Float) value.getAnimatedValue() % 360.0F;
                invalidate();
            });
            animator.start();
        }

        /**
         * Invalidates after cancelling so dispatchDraw stops drawing the sweep rim.
         */
        private void stopBeam() {
            if (animator == null) {
                return;
            }
            animator.cancel();
            animator = null;
            invalidate();
        }

        /**
         * Only beam cards register the scroll listener, and the removal on detach mirrors this
         * registration.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (beam) {
                getViewTreeObserver().addOnScrollChangedListener(observeScroll);
            }
            updateBeam();
        }

        /**
         * Clears pointer and beam state and snaps the rotation back, so a reattached card starts
         * flat and unlit.
         */
        @Override protected void onDetachedFromWindow() {
            if (beam) {
                getViewTreeObserver().removeOnScrollChangedListener(observeScroll);
            }
            stopBeam();
            tracking = false;
            lit = false;
            animate().cancel();
            setRotationX(0.0F);
            setRotationY(0.0F);
            super.onDetachedFromWindow();
        }

        /**
         * Starts or stops the beam as the card's aggregated visibility changes.
         */
        @Override public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            if (visible) {
                updateBeam();
            } else {
                stopBeam();
            }
        }
    }

    /**
     * Draws an icon on a 38-unit design grid scaled to the view's size. It is hidden from
     * accessibility because the title beside it carries the text. The face gradient uses grid
     * units, which works because the canvas is scaled before drawing.
     */
    private static final class Symbol extends View {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final Mark mark;
        private final Tones tones;
        private final LinearGradient face;

        Symbol(Context context, Mark mark, Tones tones) {
            super(context);
            this.mark = mark;
            this.tones = tones;
            face = new LinearGradient(3.0F, 2.0F, 34.0F, 38.0F,
                CreatorTheme.mix(tones.top, tones.amount, 0.10F),
                CreatorTheme.mix(tones.bottom, tones.amount, 0.19F), Shader.TileMode.CLAMP);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            // In the header the view is 38dp square, so one grid unit equals 1dp.
            canvas.scale(getWidth() / 38.0F, getHeight() / 38.0F);
            pen.setShader(face);
            pen.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(0.0F, 0.0F, 38.0F, 38.0F, 12.0F, 12.0F, pen);
            pen.setShader(null);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(1.0F);
            pen.setColor(CreatorTheme.mix(tones.top, tones.amount, 0.30F));
            // The border is inset by half a unit so the 1-unit stroke stays inside the 38-unit
            // box.
            canvas.drawRoundRect(0.5F, 0.5F, 37.5F, 37.5F, 12.0F, 12.0F, pen);
            // The glyphs sit on a 24-unit grid centred by this 7-unit margin: 7 + 24 + 7 = 38.
            canvas.translate(7.0F, 7.0F);
            pen.setColor(tones.amount);
            pen.setStrokeWidth(1.6F);
            pen.setStrokeJoin(Paint.Join.ROUND);
            pen.setStrokeCap(Paint.Cap.ROUND);
            // The path is reset on every draw. Each case may draw shapes directly and add to the
            // path, and the single drawPath below strokes whatever that case added.
            path.reset();
            switch (mark) {
                case TOTAL:
                    canvas.drawLine(4.0F, 20.0F, 20.0F, 20.0F, pen);
                    canvas.drawLine(6.0F, 17.0F, 6.0F, 13.0F, pen);
                    canvas.drawLine(12.0F, 17.0F, 12.0F, 10.0F, pen);
                    canvas.drawLine(18.0F, 17.0F, 18.0F, 5.0F, pen);
                    path.moveTo(14.5F, 7.0F);
                    path.lineTo(18.0F, 3.5F);
                    path.lineTo(21.5F, 7.0F);
                    break;
                case ROLE:
                    canvas.drawRoundRect(4.0F, 2.8F, 20.0F, 21.2F, 3.0F, 3.0F, pen);
                    canvas.drawCircle(12.0F, 9.0F, 2.5F, pen);
                    path.moveTo(7.5F, 17.0F);
                    path.cubicTo(8.0F, 13.0F, 16.0F, 13.0F, 16.5F, 17.0F);
                    break;
                case WORLD:
                    path.moveTo(12.0F, 6.0F);
                    path.cubicTo(9.3F, 3.5F, 5.2F, 3.6F, 3.0F, 5.1F);
                    path.lineTo(3.0F, 18.3F);
                    path.cubicTo(5.5F, 17.0F, 9.0F, 17.0F, 12.0F, 20.0F);
                    path.cubicTo(15.0F, 17.0F, 18.5F, 17.0F, 21.0F, 18.3F);
                    path.lineTo(21.0F, 5.1F);
                    path.cubicTo(18.8F, 3.6F, 14.7F, 3.5F, 12.0F, 6.0F);
                    path.lineTo(12.0F, 20.0F);
                    break;
                case WALLET:
                    canvas.drawRoundRect(3.0F, 6.0F, 20.5F, 19.0F, 3.1F, 3.1F, pen);
                    canvas.drawRoundRect(14.5F, 10.2F, 22.0F, 15.2F, 2.1F, 2.1F, pen);
                    path.moveTo(6.5F, 6.0F);
                    path.lineTo(16.6F, 2.9F);
                    path.lineTo(18.0F, 6.0F);
                    canvas.drawPoint(17.5F, 12.7F, pen);
                    break;
                case PHOTO:
                    canvas.drawRoundRect(3.0F, 4.0F, 21.0F, 20.0F, 3.0F, 3.0F, pen);
                    canvas.drawCircle(8.2F, 9.0F, 1.5F, pen);
                    path.moveTo(3.5F, 16.0F);
                    path.lineTo(8.0F, 13.0F);
                    path.lineTo(11.5F, 16.0F);
                    path.lineTo(16.0F, 10.5F);
                    path.lineTo(21.0F, 16.0F);
                    break;
                default:
                    break;
            }
            canvas.drawPath(path, pen);
            canvas.restore();
        }
    }
}
