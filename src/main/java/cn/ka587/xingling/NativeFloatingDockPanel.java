/*
 * Adds a button to a settings column that opens a dialog for tuning the floating dock's glass
 * effects, with a live preview. attach finds the hosting Activity, styles the button with a ripple
 * background and two drawn glyphs, and builds an Editor on each tap. Editor reads the stored
 * options and sizes the dialog to the window's safe area. It builds a sample list inside a
 * NativeFloatingDock.Preview, plus switches and sliders, and routes each change through apply().
 * apply() replaces the in-memory options, updates the preview and saves either at once or later,
 * while sync() copies the options back into the controls with their listeners muted.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Static-only helper; the nested Editor holds all per-dialog state, so each tap on the entry
 * button starts from freshly read options.
 */
final class NativeFloatingDockPanel {
    private static final String TITLE = "\u5e95\u90e8\u6309\u94ae\u81ea\u5b9a\u4e49";
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    /**
     * EFFECT and EXPLANATION are parallel arrays, and index i is also bit i of options.flags as
     * toggled in controls() and read back through options.on(i) in sync(), so reordering entries
     * changes which stored bit each switch controls.
     */
    private static final String[] EFFECT = {"\u8f7b\u78e8\u7802", "\u50cf\u7d20\u6298\u5c04", "\u6309\u538b\u6c34\u6ef4", "\u8679\u5f69\u63cf\u8fb9", "\u8ddf\u624b\u5438\u9644\u4e0e\u5f39\u7c27"};
    private static final String[] EXPLANATION = {
            "\u67d4\u5316\u900f\u8fc7\u5e95\u680f\u7684\u5185\u5bb9",
            "\u8ba9\u5e95\u680f\u4e0b\u65b9\u7684\u5185\u5bb9\u4ea7\u751f\u8f7b\u5fae\u5f2f\u66f2",
            "\u6309\u4f4f\u5e95\u90e8\u6309\u94ae\u65f6\u62ac\u8d77\u900f\u955c",
            "\u4e3a\u900f\u955c\u8fb9\u7f18\u589e\u52a0\u7ec6\u5fae\u5f69\u5149",
            "\u900f\u955c\u8ddf\u968f\u624b\u6307\uff0c\u9009\u4e2d\u80f6\u56ca\u5e73\u6ed1\u56de\u5f39"
    };
    /**
     * PARAMETER, MIN and MAX are parallel, and index 0, 1 and 2 map to options.size, prism and
     * spring in range() and sync().
     */
    private static final String[] PARAMETER = {"\u900f\u955c\u5927\u5c0f", "\u5f69\u8fb9\u5f3a\u5ea6", "\u5f39\u7c27\u624b\u611f"};
    /**
     * Sliders run from 0 to MAX minus MIN and the stored value is MIN plus progress; for size,
     * progress 0..60 maps to 75..135, so progress 25 shows 100%.
     */
    private static final int[] MIN = {75, 0, 0};
    private static final int[] MAX = {135, 100, 100};

    /**
     * Inserts the entry button into outer and does nothing when no Activity can be found behind
     * its context, because the dialog needs one for its window metrics and for saving.
     */
    static void attach(LinearLayout outer) {
        Activity owner = activity(outer.getContext());
        if (owner == null) return;
        NativeFeaturePalette p = new NativeFeaturePalette();
        Button open = new Button(outer.getContext());
        open.setAllCaps(false);
        open.setMinHeight(dp(open.getContext(), 56));
        open.setMinimumHeight(dp(open.getContext(), 56));
        open.setTextSize(15f);
        open.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Two-line block: headline + subtle subtitle.
        open.setText(twoLines("\u5e95\u90e8\u6309\u94ae\u81ea\u5b9a\u4e49", "\u6db2\u6001\u73bb\u7483 \u00b7 \u5b9e\u65f6\u9884\u89c8", p));
        open.setTextColor(p.text);
        // The gradient runs from the surface colour to one lightly mixed toward the accent, giving
        // the resting button a slight diagonal tint.
        int pressed = NativeFeaturePalette.mix(p.surface, p.accent, .075);
        // The state animator and the theme's background tint are cleared so the Button's default
        // elevation and tint do not override the custom ripple background.
        open.setStateListAnimator(null);
        open.setBackgroundTintList(null);
        open.setBackground(ripple(open.getContext(), p, p.surface, pressed, p.line, 18));
        open.setPaddingRelative(dp(open.getContext(), 14), dp(open.getContext(), 9), dp(open.getContext(), 14), dp(open.getContext(), 9));
        // Leading dock glyph tinted to accent, trailing muted chevron.
        open.setCompoundDrawablePadding(dp(open.getContext(), 12));
        // Relative start and end slots keep the dock glyph leading and the chevron trailing in
        // right-to-left layouts too.
        open.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new Mark(open.getContext(), p.accent, false),
                null,
                new Mark(open.getContext(), p.muted, true), null);
        open.setOnClickListener(v -> {
            // The listener can fire after the Activity has started finishing; showing a dialog on
            // a finishing or destroyed Activity would fail, so the tap is ignored then.
            if (owner.isFinishing() || owner.isDestroyed()) return;
            new Editor(owner).show();
        });
        LinearLayout.LayoutParams action = new LinearLayout.LayoutParams(MATCH, WRAP);
        action.topMargin = dp(open.getContext(), 10);
        // The button goes just before the last existing child, for example at index 3 when outer
        // has 4 children; Math.max keeps the index at 0 when outer is empty.
        outer.addView(open, Math.max(0, outer.getChildCount() - 1), action);
    }

    /**
     * Walks down the ContextWrapper chain until it meets an Activity, returning null if the chain
     * ends in a non-wrapper context.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context next = ((ContextWrapper) context).getBaseContext();
            // Stops if a wrapper reports itself as its own base, which would otherwise loop
            // forever.
            if (next == context) break;
            context = next;
        }
        return null;
    }

    private static int dp(Context c, int value) { return NativeFeaturePalette.dp(c, value); }
    private static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private static TextView text(Context c, String value, int sp, int color, boolean strong) {
        TextView v = new TextView(c); v.setText(value); v.setTextSize(sp); v.setTextColor(color);
        if (strong) v.setTypeface(v.getTypeface(), Typeface.BOLD); return v;
    }
    private static void add(LinearLayout parent, View child, int gap) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, WRAP); p.topMargin = dp(parent.getContext(), gap); parent.addView(child, p); }
    /** Headline + subdued subtitle as one two-line block. */
    private static SpannableString twoLines(String head, String sub, NativeFeaturePalette p) {
        SpannableString s = new SpannableString(head + "\n" + sub);
        // sa skips the newline, so for a 4-character head the subtitle spans start at 5 and run to
        // the end of the string.
        int sa = head.length() + 1, sb = s.length();
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, head.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.NORMAL), sa, sb, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new android.text.style.RelativeSizeSpan(0.81f), sa, sb, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(p.muted), sa, sb, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** Gradient background with a focus outline and a ripple tinted from the text colour. */
    private static Drawable ripple(Context c, NativeFeaturePalette p, int top, int bottom, int stroke, int radius) {
        GradientDrawable n = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        n.setCornerRadius(dp(c, radius)); if (stroke != 0) n.setStroke(dp(c, 1), stroke);
        StateListDrawable fill = new StateListDrawable();
        fill.addState(new int[]{android.R.attr.state_focused}, NativeFeaturePalette.shape(c, top, radius, p.accent));
        fill.addState(new int[]{}, n);
        return new RippleDrawable(ColorStateList.valueOf((p.text & 0x00ffffff) | 0x24000000), fill, NativeFeaturePalette.shape(c, Color.WHITE, radius, 0));
    }

    /**
     * Order matters: a ColorStateList takes the first matching state set, so the checked entry
     * must come before the empty catch-all.
     */
    private static ColorStateList stateTint(int checked, int unchecked) {
        return new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{checked, unchecked});
    }

    /** Small vector glyph: a dock pill with dots, or a disclosure chevron. */
    private static final class Mark extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int width, height;
        private final boolean chevron;
        Mark(Context c, int color, boolean arrow) {
            chevron = arrow; width = dp(c, arrow ? 16 : 27); height = dp(c, 23);
            paint.setColor(color);
        }
        @Override public int getIntrinsicWidth() { return width; }
        @Override public int getIntrinsicHeight() { return height; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            // With bounds 23dp tall, scale is one dp per design unit, so the pill below is 22 by
            // 11 units and its dots sit 6 units apart.
            float scale = bounds.height() / 23f;
            paint.setStrokeWidth(1.5f * scale); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            if (chevron) {
                // Disclosure chevron pointing right (tap for more).
                path.reset();
                path.moveTo(cx - 2f * scale, cy - 4f * scale);
                path.lineTo(cx + 2f * scale, cy);
                path.lineTo(cx - 2f * scale, cy + 4f * scale);
                canvas.drawPath(path, paint);
            } else {
                // Dock mark: a pill with three dots.
                float halfW = 11f * scale, halfH = 5.5f * scale; float r = 5f * scale;
                canvas.drawRoundRect(cx - halfW, cy - halfH, cx + halfW, cy + halfH, r, r, paint);
                // Style is switched to FILL only after the outline is drawn; draw() resets it to
                // STROKE at the start of every call, so the next frame is not affected.
                paint.setStyle(Paint.Style.FILL);
                for (int i = -1; i <= 1; i++) canvas.drawCircle(cx + i * 6f * scale, cy, 1.35f * scale, paint);
            }
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Translucent because only thin strokes and dots are painted and the rest of the bounds
         * stays clear.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * One instance per opened dialog. updating mutes control listeners while sync() writes into
     * them, and dirty marks options applied to the preview but not yet saved.
     */
    private static final class Editor {
        private final Activity activity; private final Context context; private NativeFloatingDock.Options options;
        private final NativeFeaturePalette p = new NativeFeaturePalette();
        private final Switch[] switches = new Switch[EFFECT.length];
        private final SeekBar[] sliders = new SeekBar[PARAMETER.length];
        private final TextView[] values = new TextView[PARAMETER.length];
        private NativeFloatingDock.Preview preview; private final int width, height, gutter;
        private final boolean compact; private boolean updating, dirty;
        Editor(Activity activity) {
            // The dialog theme is picked from the palette surface: a light alert theme when the
            // surface prefers dark ink, otherwise the dark one, so the stock dialog parts match
            // the custom colours.
            this.activity = activity; context = new ContextThemeWrapper(activity,
                    NativeFeaturePalette.prefersDarkInk(p.surface) ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Material_Dialog_Alert); options = NativeFloatingDock.read(activity);
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            // Insets are measured ignoring visibility so the dialog stays clear of system bars and
            // cutouts even when bars are hidden.
            Insets safe = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Rect bounds = metrics.getBounds();
            int availableWidth = bounds.width() - safe.left - safe.right;
            int availableHeight = bounds.height() - safe.top - safe.bottom;
            // Width is capped at 500dp and leaves a 24dp margin, or 12dp on windows narrower than
            // 344dp; a 360dp-wide safe area gives 336dp.
            width = Math.min(dp(context, 500), availableWidth - dp(context, availableWidth < dp(context, 344) ? 12 : 24));
            height = Math.min(dp(context, 780), availableHeight - dp(context, 24));
            // gutter holds a dp count, not pixels, because every use passes it through dp() again.
            gutter = width < dp(context, 310) ? 8 : 18;
            // Compact mode is used on short windows or large font scales, so the preview scrolls
            // together with the controls instead of staying fixed above them.
            compact = height < dp(context, 615) || context.getResources().getConfiguration().fontScale > 1.35f;
        }

        void show() {
            TextView title = text(context, TITLE, 21, p.text, true); title.setAccessibilityHeading(true);
            title.setPaddingRelative(dp(context, gutter), dp(context, 16), dp(context, gutter), dp(context, 8));
            LinearLayout root = column(context); root.setPaddingRelative(dp(context, gutter), 0, dp(context, gutter), 0);
            // sample() must run before controls() and sync() because it creates the Preview that
            // apply() writes to.
            LinearLayout header = sample(); LinearLayout controls = controls();
            ScrollView scroll = new ScrollView(context);
            scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
            if (compact) {
                LinearLayout stacked = column(context);
                add(stacked, header, 0); add(stacked, controls, 0);
                scroll.addView(stacked, new FrameLayout.LayoutParams(MATCH, WRAP));
            } else {
                add(root, header, 0);
                scroll.addView(controls, new FrameLayout.LayoutParams(MATCH, WRAP));
            }
            // Height 0 with weight 1 lets the scroll view take whatever height the fixed header
            // leaves inside the dialog.
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));
            AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(title).setView(root)
                    .setNeutralButton("\u6062\u590d\u9ed8\u8ba4", null).setPositiveButton("\u5b8c\u6210", null).create();
            // Catches any change still unsaved when the dialog closes by any route, such as back,
            // an outside tap or the positive button.
            dialog.setOnDismissListener(ignored -> { if (dirty) save(); });
            // Background and size are set after show(), because the dialog window applies its own
            // default layout when it is shown.
            dialog.show(); Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(NativeFeaturePalette.shape(context, p.surface, 24, p.line));
                window.setLayout(width, height);
            }
            Button[] buttons = {dialog.getButton(AlertDialog.BUTTON_NEUTRAL), dialog.getButton(AlertDialog.BUTTON_POSITIVE)};
            for (Button b : buttons) { b.setAllCaps(false); b.setMinimumHeight(dp(context, 48)); b.setTextColor(p.accent); }
            // Setting the click listener directly on the button replaces the dialog's handler, so
            // restoring defaults keeps the dialog open. The defaults are applied and saved, then
            // sync() moves the controls to match.
            buttons[0].setOnClickListener(view -> { apply(NativeFloatingDock.DEFAULT, true); sync(); view.announceForAccessibility("\u5df2\u6062\u590d\u9ed8\u8ba4"); });
            // Without this first sync() the switches and sliders would show their widget defaults
            // instead of the stored options.
            sync();
        }

        private LinearLayout sample() {
            LinearLayout layout = column(context);
            LinearLayout title = new LinearLayout(context); title.setGravity(Gravity.CENTER_VERTICAL);
            TextView header = text(context, "\u5b9e\u65f6\u9884\u89c8", 15, p.text, true); header.setAccessibilityHeading(true);
            title.addView(header, new LinearLayout.LayoutParams(0, WRAP, 1f));
            TextView badge = text(context, "\u793a\u4f8b\u5185\u5bb9", 11, NativeFeaturePalette.visible(p.accent, p.selected, 4.8), true);
            badge.setBackground(NativeFeaturePalette.shape(context, p.selected, 10, 0));
            badge.setPaddingRelative(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3)); title.addView(badge);
            add(layout, title, 4);
            FrameLayout preview = new FrameLayout(context);
            int highlight = NativeFeaturePalette.mix(p.inset, p.accent, .16);
            GradientDrawable frame = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{highlight, p.inset, p.surface});
            frame.setCornerRadius(dp(context, 18)); frame.setStroke(dp(context, 1), p.line); preview.setBackground(frame);
            preview.setClipToOutline(true);
            LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(MATCH, dp(context, compact ? 180 : 196));
            frameParams.topMargin = dp(context, 8); layout.addView(preview, frameParams);
            FrameLayout content = new FrameLayout(context); preview.addView(content, new FrameLayout.LayoutParams(MATCH, MATCH));
            // Nested scrolling in the sample list is enabled only in compact mode, where the
            // preview itself sits inside the dialog's outer ScrollView.
            ScrollView body = new ScrollView(context); body.setNestedScrollingEnabled(compact); body.setVerticalScrollBarEnabled(false); body.setPaddingRelative(dp(context, 9), dp(context, 5), dp(context, 9), 0);
            content.addView(body, new FrameLayout.LayoutParams(MATCH, MATCH)); LinearLayout rows = column(context); body.addView(rows, new FrameLayout.LayoutParams(MATCH, WRAP));
            row(rows, "\u661f\u7075\u672d\u8bb0", "\u65e5\u5e38\u7075\u611f", "\u661f", p.accent);
            row(rows, "\u6708\u5149\u7535\u53f0", "\u6df1\u591c\u6545\u4e8b", "\u6708", p.price);
            row(rows, "\u6d77\u8fb9\u6765\u4fe1", "\u65c5\u884c\u624b\u8bb0", "\u6d77", p.good);
            row(rows, "\u843d\u65e5\u5267\u573a", "\u4e92\u52a8\u7247\u6bb5", "\u5e55", p.warn);
            row(rows, "\u53e3\u888b\u661f\u56fe", "\u6536\u85cf\u7247\u523b", "\u56fe", p.forever);
            row(rows, "\u96e8\u5df7\u90ae\u5c40", "\u672a\u8bfb\u6765\u4fe1", "\u96e8", p.accent);
            // The Preview gets both the clipped frame and the content layer, along with the
            // options read at construction, so it can render the dock over the sample rows from
            // the start.
            this.preview = new NativeFloatingDock.Preview(preview, content, options);
            TextView hint = text(context, "\u6309\u4f4f\u6216\u8f7b\u70b9\u5e95\u680f\uff0c\u5411\u4e0a\u6ed1\u52a8\u793a\u4f8b\u5185\u5bb9\u3002", 12, p.muted, false);
            add(layout, hint, 7);
            return layout;
        }

        private void row(LinearLayout parent, String name, String subtitle, String mark, int accent) {
            LinearLayout item = new LinearLayout(context); item.setGravity(Gravity.CENTER_VERTICAL);
            item.setMinimumHeight(dp(context, 43));
            item.setPaddingRelative(dp(context, 8), dp(context, 5), dp(context, 8), dp(context, 5));
            // Each card is the surface tinted 4.5% toward the row's accent; the text colours below
            // are passed through NativeFeaturePalette.visible against that card.
            int card = NativeFeaturePalette.mix(p.surface, accent, .045);
            item.setBackground(NativeFeaturePalette.shape(context, card, 11, 0));
            TextView icon = text(context, mark, 13, p.text, true);
            int chip = NativeFeaturePalette.mix(p.surface, accent, .23);
            icon.setTextColor(NativeFeaturePalette.visible(accent, chip, 4.8)); icon.setGravity(Gravity.CENTER);
            icon.setBackground(NativeFeaturePalette.shape(context, chip, 8, 0));
            // The icon chip is hidden from accessibility so screen readers announce only the row's
            // name and subtitle.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(icon, new LinearLayout.LayoutParams(dp(context, 29), dp(context, 29)));
            TextView primary = text(context, name, 13, NativeFeaturePalette.visible(p.text, card, 5.2), true);
            LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(0, WRAP, 1f);
            primaryParams.setMarginStart(dp(context, 8)); item.addView(primary, primaryParams);
            item.addView(text(context, subtitle, 11, NativeFeaturePalette.visible(p.muted, card, 4.8), false));
            add(parent, item, 5);
        }

        private LinearLayout controls() {
            LinearLayout layout = column(context); layout.setPadding(0, 0, 0, dp(context, 10));
            section(layout, "\u73bb\u7483\u6548\u679c", 14);
            for (int i = 0; i < EFFECT.length; i++) {
                Switch item = new Switch(context); item.setText(twoLines(EFFECT[i], EXPLANATION[i], p));
                item.setTextColor(p.text); item.setTextSize(14f); item.setMinHeight(dp(context, 52));
                item.setPaddingRelative(dp(context, 5), dp(context, 6), dp(context, 5), dp(context, 6));
                item.setSwitchPadding(dp(context, 8)); item.setShowText(false);
                item.setBackground(ripple(context, p, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, 10));
                item.setThumbTintList(stateTint(p.accent, p.muted));
                item.setTrackTintList(stateTint(NativeFeaturePalette.mix(p.surface, p.accent, .34), p.line));
                // bit copies the loop index for the lambda. Checking ORs in 1 << bit and
                // unchecking clears it, so flags 0b00101 with switch 2 unchecked become 0b00001.
                // Every switch change is applied and saved at once.
                int bit = i; item.setOnCheckedChangeListener((v, checked) -> {
                    // The updating check stops sync()'s setChecked calls from feeding straight
                    // back into apply() and saving.
                    if (updating) return; int flags = checked ? options.flags | 1 << bit : options.flags & ~(1 << bit);
                    apply(new NativeFloatingDock.Options(flags, options.size, options.prism, options.spring), true); });
                switches[i] = item; add(layout, item, 1);
            }
            section(layout, "\u900f\u955c\u53c2\u6570", 10);
            for (int i = 0; i < PARAMETER.length; i++) range(layout, i);
            TextView note = text(context, "\u8bbe\u7f6e\u81ea\u52a8\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u989c\u8272\u8ddf\u968f\u5f53\u524d\u4e3b\u9898\u3002\u7cfb\u7edf\u5173\u95ed\u52a8\u753b\u65f6\uff0c\u4ecd\u4fdd\u7559\u9759\u6001\u9009\u4e2d\u6807\u8bb0\u3002", 12, p.muted, false);
            add(layout, note, 6); return layout;
        }

        private void section(LinearLayout parent, String value, int gap) {
            TextView label = text(context, value, 13, p.muted, true); label.setAccessibilityHeading(true); add(parent, label, gap);
            View line = new View(context); line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); line.setBackgroundColor(p.line);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, dp(context, 1)); lp.topMargin = dp(context, 5); parent.addView(line, lp);
        }

        private void range(LinearLayout parent, int index) {
            LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = text(context, PARAMETER[index], 14, p.text, true); row.addView(name, new LinearLayout.LayoutParams(0, WRAP, 1f));
            // The percentage label is hidden from accessibility because the same text is set as
            // the SeekBar's state description.
            TextView value = text(context, "", 13, p.accent, true); value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(value); values[index] = value; add(parent, row, 7);
            // A generated id lets the name label point at the bar, so accessibility services read
            // the parameter name with the slider.
            SeekBar bar = new SeekBar(context); bar.setId(View.generateViewId()); name.setLabelFor(bar.getId());
            bar.setContentDescription(PARAMETER[index]); bar.setMax(MAX[index] - MIN[index]); bar.setKeyProgressIncrement(1);
            bar.setProgressTintList(ColorStateList.valueOf(p.accent)); bar.setThumbTintList(ColorStateList.valueOf(p.accent));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(p.line));
            bar.setBackground(ripple(context, p, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, 10));
            bar.setPaddingRelative(dp(context, 8), 0, dp(context, 8), 0);
            sliders[index] = bar;
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // dragging is per slider. While a finger drags, changes update the preview without
                // saving, and the save happens once on release if anything was applied.
                private boolean dragging;
                @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { dragging = false; if (dirty) save(); }
                // The label is refreshed for every progress change, including those from sync().
                // Only user changes outside sync() build new Options, replacing just the field
                // chosen by index. Keyboard steps arrive with dragging false and so are saved
                // immediately.
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int actual = MIN[index] + progress; String label = actual + "%"; value.setText(label);
                    seekBar.setStateDescription(label);
                    if (fromUser && !updating) apply(new NativeFloatingDock.Options(options.flags, index == 0 ? actual : options.size,
                            index == 1 ? actual : options.prism, index == 2 ? actual : options.spring), !dragging);
                }
            });
            parent.addView(bar, new LinearLayout.LayoutParams(MATCH, dp(context, 48)));
        }

        /**
         * Writes the current options into every switch and slider. The updating flag is set around
         * the writes so the switch listeners and the slider listeners skip apply().
         */
        private void sync() {
            updating = true;
            for (int i = 0; i < switches.length; i++) switches[i].setChecked(options.on(i));
            int[] current = {options.size, options.prism, options.spring};
            for (int i = 0; i < sliders.length; i++) {
                sliders[i].setProgress(current[i] - MIN[i]); String label = current[i] + "%"; values[i].setText(label);
                sliders[i].setStateDescription(label);
            }
            updating = false;
        }

        /**
         * Options are replaced before the preview is told, so later listeners build on the new
         * value; persist false leaves dirty set for a later save on release or dismiss.
         */
        private void apply(NativeFloatingDock.Options value, boolean persist) {
            options = value; preview.apply(value); dirty = true; if (persist) save();
        }

        /**
         * Clears dirty only after writing, so a pending change is never dropped by the release or
         * dismiss checks.
         */
        private void save() { NativeFloatingDock.save(activity, options); dirty = false; }
    }

}
