/*
 * Builds a colour palette from the owning Activity's theme and offers factory methods for buttons,
 * text, scrolling columns, cards and confirm dialogs in that palette. Background, primary text and
 * accent come from theme attributes, with light or dark fallbacks. The other colours are blends of
 * the background toward text or accent. ViduCallChrome reads these fields and calls shape and dp,
 * so its controls match the rest.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ViduControls {
    final Activity owner;
    final boolean light;
    /**
     * muted, card, tint and outline come from blend and so are opaque; bg and text keep whatever
     * alpha the theme supplies.
     */
    final int bg, text, muted, card, tint, outline;
    ViduControls(Activity owner, boolean light) {
        this.owner = owner;
        this.light = light;
        bg = color(android.R.attr.colorBackground, light ? 0xffffffff : 0xff121212);
        text = color(android.R.attr.textColorPrimary, light ? 0xff171717 : 0xfff6f6f6);
        int accent = color(android.R.attr.colorAccent, text);
        // With the light fallbacks, muted red = round(255 * 0.18 + 23 * 0.82) = round(64.76) = 65.
        muted = blend(bg, text, .82f);
        card = blend(bg, text, light ? .035f : .075f);
        // Dark themes use a larger share of the second colour than light themes do, for card and
        // tint alike.
        tint = blend(bg, accent, light ? .11f : .20f);
        outline = blend(bg, text, .22f);
    }
    int dp(int v) { return NativeViduVideo.dp(owner, v); }
    /**
     * A literal colour int is returned as is. A resource reference is loaded as a colour state
     * list and its default colour taken. An unresolved attribute or a failed load yields the
     * fallback.
     */
    private int color(int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!owner.getTheme().resolveAttribute(attr, value, true)) return fallback;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        if (value.resourceId == 0) return fallback;
        try { return owner.getColorStateList(value.resourceId).getDefaultColor(); }
        catch (RuntimeException ignored) { return fallback; }
    }
    /**
     * Linear mix per channel where t is the share of b: 0 gives a, 1 gives b. Alpha of both inputs
     * is discarded.
     */
    private static int blend(int a, int b, float t) {
        return Color.rgb(Math.round(Color.red(a) * (1 - t) + Color.red(b) * t),
                Math.round(Color.green(a) * (1 - t) + Color.green(b) * t),
                Math.round(Color.blue(a) * (1 - t) + Color.blue(b) * t));
    }
    /**
     * Radius is in dp. A stroke of 0 means no border, so fully transparent black cannot serve as a
     * stroke colour.
     */
    GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }
    Button button(String label, boolean active, Runnable action) {
        Button b = new Button(owner);
        b.setAllCaps(false);
        b.setText(label);
        b.setTextSize(15);
        // Both the TextView and View minimums are set so neither limit can leave the button under
        // 48dp.
        b.setMinHeight(dp(48));
        b.setMinimumHeight(dp(48));
        b.setMinWidth(dp(48));
        b.setMinimumWidth(dp(48));
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Shared state order for text colour and background. The first match wins, so disabled
        // overrides focus and the empty set is the default.
        int[][] states = {{-android.R.attr.state_enabled}, {android.R.attr.state_focused}, {}};
        b.setTextColor(new ColorStateList(states, new int[]{blend(bg, text, .5f), text, text}));
        StateListDrawable d = new StateListDrawable();
        d.addState(states[0], shape(card, outline, 14));
        // Focus shows the tint fill with a text-coloured border, whether or not the button is
        // active.
        d.addState(states[1], shape(tint, text, 14));
        d.addState(states[2], shape(active ? tint : card, outline, 14));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf((text & 0x00ffffff) | 0x24000000),
                d, shape(0xffffffff, 0, 14)));
        b.setOnClickListener(v -> action.run());
        return b;
    }
    /**
     * The muted flag picks the muted colour, sp sets the size in scaled pixels, and lines get 3dp
     * of extra spacing.
     */
    TextView text(String value, int sp, boolean muted) {
        TextView v = new TextView(owner);
        v.setText(value);
        v.setTextColor(muted ? this.muted : text);
        v.setTextSize(sp);
        v.setLineSpacing(dp(3), 1);
        return v;
    }
    TextView heading(String value, int sp) {
        TextView v = text(value, sp, false);
        v.setTypeface(null, android.graphics.Typeface.BOLD);
        v.setAccessibilityHeading(true);
        return v;
    }
    LinearLayout column() {
        LinearLayout v = new LinearLayout(owner);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }
    /**
     * Puts a padded column inside the given ScrollView and returns the column for content.
     * fillViewport stretches it to the visible height, and turning clipToPadding off lets content
     * scroll through the padding.
     */
    LinearLayout scroller(ScrollView outer) {
        LinearLayout v = column();
        v.setPadding(dp(16), dp(6), dp(16), dp(24));
        outer.setClipToPadding(false);
        outer.setFillViewport(true);
        outer.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }
    /**
     * Adds the view at full width and wrapped height, with a top margin given in dp.
     */
    void add(LinearLayout parent, android.view.View view, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(top);
        parent.addView(view, p);
    }
    /**
     * Creates a bordered card, appends it to parent with a 12dp top margin and returns it for
     * children. An empty title adds no heading.
     */
    LinearLayout card(LinearLayout parent, String title) {
        LinearLayout v = column();
        v.setBackground(shape(card, outline, 22));
        v.setPadding(dp(16), dp(14), dp(16), dp(16));
        if (!title.isEmpty()) add(v, heading(title, 18), 0);
        add(parent, v, 12);
        return v;
    }
    /**
     * Shows the dialog at once. The negative button only dismisses it, and the positive button
     * calls run.
     */
    void confirm(String title, String body, String action, Runnable run) {
        new AlertDialog.Builder(owner).setTitle(title).setMessage(body)
                .setNegativeButton("取消", null)
                .setPositiveButton(action, (d, w) -> run.run()).show();
    }
}
