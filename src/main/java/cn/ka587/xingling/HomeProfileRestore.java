/*
 * Builds a small chat preview that floats above one view of a screen column, and the translucent
 * colours used for it and for the profile panels, stat tiles and tabs. attach moves a scroll view
 * and an intro view into an AboveRole frame placed before the column's first child. The frame's
 * height is capped to what that child leaves free. viewport and reserveHeader then feed it a
 * height cap and a header to keep clear. Callers clear the preview with begin, add a question and
 * a reply, then fill the reply with answer (typed out) or restoreAnswer (shown at once), and
 * settle ends any running animation. Glass derives every fill, alpha and text colour from contrast
 * checks against both black and white backdrops.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.icu.text.BreakIterator;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
final class HomeProfileRestore {
    /**
     * Children tagged with this value count as the question: they get fewer lines, fade out when
     * the reply overflows, and sit on the end side in side-by-side layout.
     */
    private static final String USER = "user";
    static final String TYPING = "对方正在输入…";
    /**
     * Cap, in UTF-16 units, on the joined reply text before the trailing ellipsis.
     */
    private static final int PREVIEW_CHARS = 1024;

    private HomeProfileRestore() {
    }

    static LinearLayout column(Context context) {
        return new PreviewColumn(context);
    }

    /**
     * Wraps the scroll in an AboveRole placed at index 0 of the column, with above anchored to the
     * bottom of that frame. A second call returns early because the scroll's parent is then an
     * AboveRole.
     */
    static void attach(ScrollView scroll, LinearLayout column, View above) {
        View only = column.getChildAt(0);
        // Nothing is moved unless every piece is in the expected place, so a partial rearrangement
        // never happens.
        if (!(scroll.getParent() instanceof ViewGroup)
            || scroll.getParent() instanceof AboveRole
            || !(scroll.getChildAt(0) instanceof PreviewColumn)
            || only == null
            || above.getParent() != column
            || !(above.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            return;
        }
        PreviewColumn preview = (PreviewColumn) scroll.getChildAt(0);
        // Above's size and margins are reused for its new FrameLayout params.
        LinearLayout.LayoutParams spacing = (LinearLayout.LayoutParams) above.getLayoutParams();
        ((ViewGroup) scroll.getParent()).removeView(scroll);
        column.removeView(above);
        // The scroll becomes a passive clipping box: no scrollbars, fading edges, overscroll,
        // focus or accessibility node, because PreviewColumn sizes its own content.
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setVerticalFadingEdgeEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setNestedScrollingEnabled(false);
        scroll.setFocusable(false);
        scroll.setFocusableInTouchMode(false);
        scroll.setContentDescription(null);
        scroll.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        scroll.setPadding(0, 0, 0, dp(scroll.getContext(), 4));
        // Any later child added to the preview hides this intro view.
        preview.intro = above;
        // The role view is the column's former first child; AboveRole subtracts its height when
        // measuring.
        AboveRole role = new AboveRole(column.getContext(), only);
        column.addView(role, 0, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        role.addView(scroll, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM));
        // Above keeps its old width, height and horizontal margins. Its bottom margin is the
        // larger of its old vertical margins, so top 8 and bottom 12 give 12.
        FrameLayout.LayoutParams guide = new FrameLayout.LayoutParams(
            spacing.width,
            spacing.height,
            Gravity.BOTTOM);
        guide.setMarginStart(spacing.getMarginStart());
        guide.setMarginEnd(spacing.getMarginEnd());
        guide.bottomMargin = Math.max(spacing.topMargin, spacing.bottomMargin);
        // Added after the scroll, so FrameLayout draws it on top.
        role.addView(above, guide);
    }

    /**
     * Records the view AboveRole keeps clear in landscape. It only requests layout when the header
     * actually changes.
     */
    static void reserveHeader(ScrollView scroll, View header) {
        if (!(scroll.getParent() instanceof AboveRole)) return;
        AboveRole role = (AboveRole) scroll.getParent();
        if (role.speaker != header) {
            role.speaker = header;
            role.requestLayout();
        }
    }

    /**
     * parentHeight is a measure spec, not pixels. Not compact, the cap is half the height but at
     * least 64dp and never above the height. At density 2, 1000px gives 500 and 200px gives 128.
     * Padding is then removed from the cap.
     */
    static void viewport(ScrollView scroll, int parentHeight) {
        if (!(scroll.getChildAt(0) instanceof PreviewColumn)) return;
        PreviewColumn preview = (PreviewColumn) scroll.getChildAt(0);
        int measured = View.MeasureSpec.getMode(parentHeight) == View.MeasureSpec.UNSPECIFIED
            ? Integer.MAX_VALUE
            : View.MeasureSpec.getSize(parentHeight);
        int limit = compact(scroll.getContext())
            ? measured
            : Math.min(measured, Math.max(dp(scroll.getContext(), 64), measured / 2));
        int next = Math.max(0, limit
            - scroll.getPaddingTop()
            - scroll.getPaddingBottom());
        // forceLayout only marks the preview, so the next measure pass recomputes it without
        // requesting layout up the tree.
        if (preview.viewport != next) {
            preview.viewport = next;
            preview.forceLayout();
        }
    }

    /**
     * True only when reply is the column's last child, so an older reply is never re-animated.
     */
    static boolean isCurrent(LinearLayout column, TextView reply) {
        return reply != null
            && reply.getParent() == column
            && column.getChildAt(column.getChildCount() - 1) == reply;
    }

    /**
     * The attention style uses the selected colour and two lines. The normal style uses the
     * surface colour, five lines, and muted colour for aside spans.
     */
    static void decorate(TextView view, NativeFeaturePalette native_, boolean attention) {
        Glass glass = new Glass(attention ? native_.selected : native_.surface,
            native_.text,
            native_.muted,
            150);
        view.setBackground(glass.shape(view.getContext(), 14, native_.line));
        view.setTextColor(glass.ink);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setMaxLines(attention ? 2 : 5);
        view.setPaddingRelative(dp(view.getContext(), 10),
            dp(view.getContext(), 4),
            dp(view.getContext(), 10),
            dp(view.getContext(), 4));
        if (!attention) view.setText(asideText(view.getText(), glass.secondary));
    }

    /**
     * Removing children runs PreviewColumn.onViewRemoved, which cancels typing and fades tied to
     * them.
     */
    static void begin(LinearLayout column) {
        column.removeAllViews();
    }

    /**
     * Types the joined parts into reply only when reply is still the newest child. An empty result
     * removes the reply instead.
     */
    static void answer(LinearLayout column, TextView reply, List<String> parts) {
        if (!(column instanceof PreviewColumn)
            || !isCurrent(column, reply)) return;
        CharSequence text = replyText(reply, parts);
        if (text.length() > 0) ((PreviewColumn) column).answer(reply, text);
        else column.removeView(reply);
    }

    /**
     * Like answer but without the newest-child check and without animation. It still records the
     * reply, so an overflow can hide the question.
     */
    static void restoreAnswer(LinearLayout column, TextView reply, List<String> parts) {
        if (!(column instanceof PreviewColumn)) return;
        CharSequence text = replyText(reply, parts);
        if (text.length() > 0) ((PreviewColumn) column).restore(reply, text);
        else column.removeView(reply);
    }

    static void settle(LinearLayout column) {
        if (column instanceof PreviewColumn) ((PreviewColumn) column).settle();
    }

    /**
     * Stops reading parts once the cap is reached; append trims the part that crosses it.
     */
    private static CharSequence replyText(TextView reply, List<String> parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            append(builder, part);
            if (builder.length() >= PREVIEW_CHARS) break;
        }
        return restyled(reply, builder);
    }

    /**
     * Colours come from a fresh default palette, so the reply ink always matches the plain surface
     * style. The text colour is only set when it differs.
     */
    static CharSequence restyled(TextView reply, CharSequence text) {
        NativeFeaturePalette native_ = new NativeFeaturePalette();
        Glass glass = new Glass(native_.surface, native_.text, native_.muted, 150);
        if (reply.getCurrentTextColor() != glass.ink) reply.setTextColor(glass.ink);
        return asideText(text, glass.secondary);
    }

    /**
     * Parts are joined by newlines, except before a part that opens with a full-width or ASCII
     * closing parenthesis, or when at most one unit of room is left. With the builder at 1020 and
     * part "abcdef", a newline brings it to 1021, take is 3, and "abc…" is added.
     */
    private static void append(StringBuilder builder, String part) {
        if (part.isEmpty()) return;
        char head = part.charAt(0);
        if (builder.length() > 0
            && builder.length() < PREVIEW_CHARS - 1
            && head != '）'
            && head != ')') builder.append('\n');
        int take = Math.min(PREVIEW_CHARS - builder.length(), part.length());
        // When the cut would fall right after a high surrogate, one unit is dropped so a surrogate
        // pair is never split.
        if (take > 0
            && take < part.length()
            && Character.isHighSurrogate(part.charAt(take - 1))) take--;
        builder.append(part, 0, take);
        if (take < part.length()) builder.append('…');
    }

    /**
     * Resets a view to the normal, non-attention style with the default palette.
     */
    static void restoreErrorInk(TextView view) {
        decorate(view, new NativeFeaturePalette(), false);
    }

    /**
     * Text without any opening parenthesis is returned unchanged. Otherwise every range reported
     * by HomeReplyText.Cursor gets the secondary colour.
     */
    private static CharSequence asideText(CharSequence text, int color) {
        if (text.toString().indexOf('（') < 0 && text.toString().indexOf('(') < 0) return text;
        SpannableString styled = new SpannableString(text);
        new HomeReplyText.Cursor().read(text, (start, end) ->
            styled.setSpan(
                new ForegroundColorSpan(color),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
        return styled;
    }

    private static boolean landscape(Context context) {
        return context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Compact means landscape or a screen under 460dp tall; both shrink line limits and the
     * reserved height.
     */
    private static boolean compact(Context context) {
        android.content.res.Configuration configuration =
            context.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            || configuration.screenHeightDp < 460;
    }

    /**
     * Rounds to the nearest pixel, so 4dp at density 2.75 gives 11px.
     */
    private static int dp(Context context, float value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    // Picks a fill, alpha and text colours that stay readable over both dark and light backdrops.
    static final class Glass {
        final int fill;
        final int alpha;
        final int ink;
        final int secondary;

        Glass(int surface, int text, int muted, int startAlpha) {
            // The surface is forced opaque before its luminance is read. Here "white" is the
            // colour on the surface's own side and "black" the opposite one.
            boolean light = Color.luminance(0xFF000000 | surface) > .26f;
            int white = light ? 0xFFFFFFFF : 0xFF000000;
            int black = light ? 0xFF000000 : 0xFFFFFFFF;
            // The fill is pushed 34% toward the surface's own extreme.
            fill = mix(surface, white, .34f);
            int translucent = startAlpha;
            // Alpha grows in steps of 5 from startAlpha until opposite-tone text reaches 5.7:1 on
            // the fill over both backdrops. It stops at 255; from 150, 21 steps reach 255 exactly.
            while (translucent < 255 && minContrast(black, fill, translucent) < 5.7) {
                translucent = Math.min(255, translucent + 5);
            }
            alpha = translucent;
            int opaque = text | 0xFF000000;
            // The theme's text colour is kept only if it reaches 5.7:1 on its own; otherwise the
            // opposite tone is used.
            ink = minContrast(opaque, fill, alpha) >= 5.7 ? opaque : black;
            // Secondary starts 70% toward muted. If that lands on ink or within a 1.12 ratio of
            // it, it is instead nudged 16% or 21% toward the surface's own tone.
            int legible = mix(ink, muted, .70f);
            if (legible == ink || contrast(legible, ink) < 1.12) {
                legible = mix(ink, white, light ? .16f : .21f);
            }
            // Each step moves 22% back toward ink until 4.65:1 is reached. Ink is the fallback.
            while (minContrast(legible, fill, alpha) < 4.65 && legible != ink) {
                legible = mix(legible, ink, .22f);
            }
            secondary = minContrast(legible, fill, alpha) >= 4.65 ? legible : ink;
        }

        /**
         * The stroke is at least one pixel wide and always drawn at alpha 0x89, whatever the
         * stroke colour's own alpha.
         */
        GradientDrawable shape(Context context, float radius, int stroke) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(withAlpha(fill, alpha));
            shape.setCornerRadius(dp(context, radius));
            shape.setStroke(Math.max(1, dp(context, 1)), withAlpha(stroke, 0x89));
            return shape;
        }
    }

    /**
     * Frame holding the preview; its height is limited to what the role view below it leaves free.
     */
    private static final class AboveRole extends FrameLayout {
        private final View role;
        View speaker;

        AboveRole(Context context, View role) {
            super(context);
            this.role = role;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int left = 0;
            int right = 0;
            if (HomeProfileRestore.landscape(getContext())
                && speaker != null
                && speaker.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) speaker.getLayoutParams();
                int gravity = Gravity.getAbsoluteGravity(
                    lp.gravity,
                    speaker.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                int measured = Math.max(dp(getContext(), 48), lp.width)
                    + dp(getContext(), 60);
                if (gravity == Gravity.LEFT) left = measured + lp.leftMargin;
                else right = measured + lp.rightMargin;
            }
            // Vertical padding is always reset to zero. setPadding runs only on change, since it
            // requests layout.
            if (left != getPaddingLeft() || right != getPaddingRight()) {
                setPadding(left, 0, right, 0);
            }
            // A role with a wrap or match height is measured with unbounded height to learn its
            // real size. Its params are LinearLayout ones because it lives in the column.
            if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED
                && role.getVisibility() != GONE) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) role.getLayoutParams();
                int roleHeight = lp.height;
                if (roleHeight < 0) {
                    role.measure(getChildMeasureSpec(widthMeasureSpec,
                        lp.leftMargin + lp.rightMargin,
                        lp.width), View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED));
                    roleHeight = role.getMeasuredHeight();
                }
                // A spec of 800 with a role of 300 and margins of 16 becomes AT_MOST 484.
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0,
                    View.MeasureSpec.getSize(heightMeasureSpec)
                        - roleHeight
                        - lp.topMargin
                        - lp.bottomMargin), View.MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Bottom-anchored pair of a question and a reply that types the reply out and hides the
     * question once the reply needs the room.
     */
    private static final class PreviewColumn extends LinearLayout {
        /**
         * Hidden by onViewAdded whenever any child is added.
         */
        View intro;
        /**
         * Height cap from viewport(); unbounded until that is called.
         */
        int viewport = Integer.MAX_VALUE;
        /**
         * Reply being typed or restored; onLayout checks it for overflow.
         */
        private TextView reply;
        /**
         * Question currently fading out; also blocks a second fade from starting.
         */
        private TextView disappearing;
        /**
         * Full reply text that complete() writes in at once.
         */
        private CharSequence fullReply;
        /**
         * Current typing animator, also used as a token so stale listeners do nothing.
         */
        private ValueAnimator writing;
        /**
         * Set during onMeasure, read by onLayout.
         */
        private boolean sideBySide;

        PreviewColumn(Context context) {
            super(context);
        }

        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            if (intro != null) intro.setVisibility(View.GONE);
        }

        @Override
        public void onViewRemoved(View child) {
            // Typing and fade state tied to the removed child is dropped before it leaves.
            if (child == reply) cancelWriting();
            if (child == disappearing) {
                child.animate().cancel();
                disappearing = null;
            }
            super.onViewRemoved(child);
        }

        void restore(TextView target, CharSequence text) {
            cancelWriting();
            reply = target;
            target.setText(text);
        }

        /**
         * Shows the full reply and finishes any pending fade at once.
         */
        void settle() {
            complete();
            if (disappearing != null) hide(disappearing);
        }

        /**
         * Splits the text into user-perceived characters, so emoji and combined marks appear
         * whole. For "a👍b" (length 4) the ends are 1, 3 and 4, so visible is 3 and offsets begins
         * 0, 1, 3, 4.
         */
        void answer(TextView target, CharSequence text) {
            cancelWriting();
            reply = target;
            fullReply = text;
            // With no visible motion, or under two units, the text is shown in full at once.
            if (!motion() || text.length() < 2) {
                complete();
                return;
            }
            BreakIterator boundaries = BreakIterator.getCharacterInstance(Locale.ROOT);
            boundaries.setText(text.toString());
            // One slot per possible boundary plus offsets[0] = 0, which is always large enough.
            int[] offsets = new int[text.length() + 1];
            int visible = 0;
            for (int offset = boundaries.next(); offset != BreakIterator.DONE; offset = boundaries.next()) {
                offsets[++visible] = offset;
            }
            if (visible < 2) {
                complete();
                return;
            }
            target.setText(text.subSequence(0, offsets[1]));
            ValueAnimator animator = ValueAnimator.ofInt(1, visible);
            animator.setInterpolator(new LinearInterpolator());
            // 29ms per character, clamped to 260–6300ms: 3 characters take 260ms, 100 take 2900ms,
            // 500 take 6300ms.
            animator.setDuration(Math.max(260, Math.min(6300, visible * 29L)));
            animator.addUpdateListener(update -> {
                // Updates from a replaced animator, a different reply, or a removed view are
                // ignored.
                if (writing != update || reply != target || target.getParent() != this) return;
                int shown = (int) update.getAnimatedValue();
                int length = offsets[shown];
                if (target.length() != length) target.setText(text.subSequence(0, length));
                // Once the reply overflows and no question is shown above it, typing ends early,
                // since extra text would only be ellipsized.
                if (moreThanVisible(target)
                    && (getChildCount() == 1
                    || getChildAt(0).getVisibility() == View.GONE)) {
                    complete();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // cancel() also fires onAnimationEnd, but the token is cleared first, so only
                    // a natural end completes.
                    if (writing == animation) complete();
                }
            });
            writing = animator;
            animator.start();
        }

        /**
         * Fields are cleared before cancel() because cancel calls the end listener synchronously.
         */
        private void cancelWriting() {
            ValueAnimator animator = writing;
            writing = null;
            fullReply = null;
            reply = null;
            if (animator != null) animator.cancel();
        }

        /**
         * Cancels typing and writes the full text, but only into a reply still in this column.
         */
        void complete() {
            ValueAnimator animator = writing;
            writing = null;
            if (animator != null) animator.cancel();
            CharSequence text = fullReply;
            fullReply = null;
            if (reply != null && text != null && reply.getParent() == this) {
                reply.setText(text);
            }
        }

        /**
         * Motion needs an attached, visible window and system animations turned on.
         */
        private boolean motion() {
            return isAttachedToWindow()
                && getWindowVisibility() == VISIBLE
                && ValueAnimator.areAnimatorsEnabled();
        }

        @Override
        public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            // Hiding the preview finishes typing and fades, so it never reappears half-written.
            if (!visible) settle();
        }

        @Override
        protected void onDetachedFromWindow() {
            settle();
            super.onDetachedFromWindow();
        }

        private int horizontalPadding() {
            return getPaddingLeft() + getPaddingRight();
        }

        private int verticalPadding() {
            return getPaddingTop() + getPaddingBottom();
        }

        private static int margins(LinearLayout.LayoutParams params) {
            return params.topMargin + params.bottomMargin;
        }

        /**
         * Height of one line: the font box (with or without font padding, matching the view) or
         * the line height, whichever is larger, plus compound padding and margins.
         */
        private static int oneLine(TextView view) {
            Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
            int glyph = view.getIncludeFontPadding()
                ? metrics.bottom - metrics.top
                : metrics.descent - metrics.ascent;
            int line = Math.max(glyph, view.getLineHeight());
            return line
                + view.getCompoundPaddingTop()
                + view.getCompoundPaddingBottom()
                + margins((LinearLayout.LayoutParams) view.getLayoutParams());
        }

        private int fit(TextView view, int parentSpec, int height, int preferredLines) {
            LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) view.getLayoutParams();
            int childSpec = getChildMeasureSpec(
                parentSpec,
                params.leftMargin + params.rightMargin,
                params.width);
            int lines = Math.min(preferredLines,
                Math.max(0, height - oneLine(view)) / Math.max(1, view.getLineHeight()) + 1);
            for (;;) {
                if (view.getMaxLines() != lines) view.setMaxLines(lines);
                view.measure(childSpec, View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED));
                int used = view.getMeasuredHeight() + margins(params);
                if (used <= height || --lines <= 0) return used;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is capped by viewport, by 102dp compact or 172dp otherwise, and by the parent
            // spec.
            boolean compact = HomeProfileRestore.compact(getContext());
            int reserve = compact ? dp(getContext(), 102) : dp(getContext(), 172);
            int fixed = Math.min(viewport, reserve);
            int height = View.MeasureSpec.getMode(heightMeasureSpec)
                == View.MeasureSpec.UNSPECIFIED
                ? fixed
                : Math.min(fixed, View.MeasureSpec.getSize(heightMeasureSpec));
            int available = Math.max(0, height - verticalPadding());
            int width = Math.max(0,
                View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding());
            // Despite the name, this is an AT_MOST width spec.
            int exact = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            TextView first = null;
            TextView second = null;
            // First is the first visible TextView; second ends up as the last visible TextView
            // after it.
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (!(child instanceof TextView) || child.getVisibility() == GONE) continue;
                if (first == null) first = (TextView) child;
                else second = (TextView) child;
            }
            sideBySide = false;
            if (first == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // A user question gets 1 line compact or 2 otherwise; any other first child gets 3 or
            // 6.
            int firstLimit = USER.equals(first.getTag())
                ? compact ? 1 : 2
                : compact ? 3 : 6;
            // One line is held back for the second view while the first is fitted.
            int used = fit(first, exact, available - (second == null ? 0 : oneLine(second)), firstLimit);
            // Side by side is used only in landscape and only when the two stacked views overflow.
            if (second != null
                && used + fit(second, exact, available - used, compact ? 3 : 6) > available
                && landscape(getContext())) {
                sideBySide = true;
                int gap = dp(getContext(), 4);
                // After a 4dp gap the reply gets the smaller half: 601px with an 8px gap gives
                // 593, so the reply gets 296 and the question 297. The question gets one line, the
                // reply three.
                int requested = Math.max(0, width - gap);
                int preview = requested / 2;
                int questionHeight = fit(
                    first,
                    View.MeasureSpec.makeMeasureSpec(
                        requested - preview,
                        View.MeasureSpec.AT_MOST),
                    available,
                    1);
                int replyHeight = fit(
                    second,
                    View.MeasureSpec.makeMeasureSpec(
                        preview,
                        View.MeasureSpec.AT_MOST),
                    available,
                    3);
                setMeasuredDimension(
                    resolveSize(width + horizontalPadding(), widthMeasureSpec),
                    resolveSize(
                        Math.max(questionHeight, replyHeight) + verticalPadding(),
                        heightMeasureSpec));
                return;
            }
            // In stacked mode LinearLayout measures again, keeping the maxLines that fit set.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (sideBySide) {
                boolean overlap = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                for (int index = 0; index < getChildCount(); index++) {
                    View child = getChildAt(index);
                    if (child.getVisibility() == GONE) continue;
                    LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) child.getLayoutParams();
                    int width = child.getMeasuredWidth();
                    int high = child.getMeasuredHeight();
                    // Bottom-aligned. A user-tagged child goes to the right in left-to-right
                    // layout and to the left in right-to-left; other children take the opposite
                    // side.
                    int wantedLeft = USER.equals(child.getTag()) != overlap
                        ? right - left - getPaddingRight() - params.rightMargin - width
                        : getPaddingLeft() + params.leftMargin;
                    int lowEdge = bottom - top - getPaddingBottom() - params.bottomMargin;
                    int highEdge = wantedLeft;
                    child.layout(highEdge, lowEdge - high, highEdge + width, lowEdge);
                }
            } else {
                super.onLayout(changed, left, top, right, bottom);
            }
            // A fade starts only with exactly two children, no fade in progress, the tracked reply
            // second and overflowing, and a visible user question first.
            if (getChildCount() != 2 || disappearing != null) return;
            View child = getChildAt(1);
            if (reply != child || !moreThanVisible(reply)) return;
            View old = getChildAt(0);
            if (!(old instanceof TextView)
                || old.getVisibility() != VISIBLE
                || !USER.equals(old.getTag())) return;
            TextView question = (TextView) old;
            disappearing = question;
            if (!motion()) {
                // Without motion, hiding is posted so visibility does not change inside this
                // layout pass.
                post(() -> {
                    if (disappearing == question) hide(question);
                });
                return;
            }
            question.animate().cancel();
            question.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction(() -> {
                    // The identity check skips hiding if settle or a removal already dealt with
                    // this question.
                    if (disappearing == question) hide(question);
                })
                .start();
        }

        /**
         * Clearing disappearing first lets a later overflow start a new fade. GONE makes the next
         * layout give the reply the freed space.
         */
        private void hide(TextView question) {
            disappearing = null;
            question.animate().cancel();
            if (question.getParent() == this) question.setVisibility(GONE);
        }

        /**
         * Overflow means more lines than maxLines or an ellipsized last line. A null view or a
         * missing or empty layout counts as not overflowing.
         */
        private static boolean moreThanVisible(TextView view) {
            if (view == null) return false;
            Layout layout = view.getLayout();
            if (layout == null || layout.getLineCount() == 0) return false;
            int lastLine = layout.getLineCount() - 1;
            return layout.getLineCount() > view.getMaxLines()
                || layout.getEllipsisCount(lastLine) > 0;
        }
    }

    /**
     * Panel glass starts at alpha 163 from the theme's glass colour.
     */
    static GradientDrawable profilePanel(CreatorTheme theme, Context context, int radius) {
        Glass glass = new Glass(theme.glass, theme.ink, theme.muted, 163);
        return glass.shape(context, radius, theme.line);
    }

    static int statPrimary(CreatorTheme theme) {
        return statGlass(theme).ink;
    }

    static int statSupporting(CreatorTheme theme) {
        return statGlass(theme).secondary;
    }

    /**
     * Stat tiles use the theme's control colour, so their ink and secondary can differ from the
     * panel's.
     */
    private static Glass statGlass(CreatorTheme theme) {
        return new Glass(theme.control, theme.ink, theme.muted, 163);
    }

    static GradientDrawable statTile(Context context, CreatorTheme theme, float radius, int stroke) {
        return statGlass(theme).shape(context, radius, stroke);
    }

    /**
     * A selected tab starts from selectedTop at alpha 185 with bold ink text and the highlight
     * stroke. An unselected tab starts from glass at alpha 133 with secondary text.
     */
    static void profileTab(Button button, boolean selected, CreatorTheme theme) {
        Context context = button.getContext();
        int start = selected ? theme.selectedTop : theme.glass;
        Glass glass = new Glass(start, theme.ink, theme.muted, selected ? 185 : 133);
        button.setSelected(selected);
        button.setTypeface(Typeface.DEFAULT,
            selected ? Typeface.BOLD : Typeface.NORMAL);
        button.setTextColor(selected ? glass.ink : glass.secondary);
        button.setMinHeight(dp(context, 48));
        // Padding is saved because setBackground can replace it with the drawable's own.
        int start_ = button.getPaddingStart();
        int top = button.getPaddingTop();
        int end = button.getPaddingEnd();
        int bottom = button.getPaddingBottom();
        // The ripple tint is the ink at alpha 0x22.
        ColorStateList tint = ColorStateList.valueOf(withAlpha(glass.ink, 0x22));
        GradientDrawable shape = glass.shape(
            context,
            16,
            selected ? theme.highlight : theme.line);
        button.setBackground(new RippleDrawable(tint, shape, null));
        button.setPaddingRelative(start_, top, end, bottom);
    }

    /**
     * Replaces the alpha byte: withAlpha(0xFF112233, 0x89) gives 0x89112233. Alpha is expected in
     * 0–255.
     */
    static int withAlpha(int color, int alpha) {
        return alpha << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Linear blend per channel; fraction 0 returns first, 1 returns second. The result is always
     * opaque.
     */
    private static int mix(int first, int second, float fraction) {
        return Color.rgb(
            Math.round(Color.red(first) * (1f - fraction)
                + Color.red(second) * fraction),
            Math.round(Color.green(first) * (1f - fraction)
                + Color.green(second) * fraction),
            Math.round(Color.blue(first) * (1f - fraction)
                + Color.blue(second) * fraction));
    }

    /**
     * Ratio of (luminance + 0.05) of the lighter colour to the darker one, from 1 upward; argument
     * order does not matter.
     */
    private static double contrast(int first, int second) {
        double over = Color.luminance(first) + .05;
        double under = Color.luminance(second) + .05;
        return Math.max(over, under) / Math.min(over, under);
    }

    /**
     * Composites the fill at the given alpha over pure black and pure white, and returns the worse
     * contrast of ink against the two.
     */
    private static double minContrast(int ink, int fill, int alpha) {
        float opacity = alpha / 255f;
        int dark = mix(0xFF000000, fill, opacity);
        int light = mix(0xFFFFFFFF, fill, opacity);
        return Math.min(contrast(ink, dark), contrast(ink, light));
    }
}
