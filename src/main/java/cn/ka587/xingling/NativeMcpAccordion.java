/*
 * Builds collapsible section groups inside a parent LinearLayout. group keeps per-parent state in
 * the parent's tag, append adds a header row and a body, and show applies the open or closed look.
 * Two flag arrays are kept: one used when the query is empty and one used while searching. A
 * change of query reopens both search sections. The header's click listener flips the chosen
 * array's entry and calls show again, so a section's state survives rebuilding the list for the
 * same parent and query mode.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeMcpAccordion {
    /**
     * Open flags used when no query is active; each array holds two entries, so index must be 0 or
     * 1.
     */
    private final boolean[] opened = {true, true};
    /**
     * Separate flags for search mode, so collapsing a section during a search leaves the
     * non-search layout unchanged.
     */
    private final boolean[] searchOpened = {true, true};
    /**
     * Last query seen; group compares against it to detect a new search.
     */
    private String query = "";

    static LinearLayout group(LinearLayout parent, int index, String query) {
        Object value = parent.getTag();
        // Reuses the state stored as the parent's tag, or replaces whatever tag was there with a
        // fresh state; the tag is written only when a new state was made.
        NativeMcpAccordion state = value instanceof NativeMcpAccordion
                ? (NativeMcpAccordion) value : new NativeMcpAccordion();
        if (value != state) parent.setTag(state);
        // Any different query, including going from empty to non-empty, reopens both search
        // sections; typing "a" and then "ab" resets them each time.
        if (!state.query.equals(query)) {
            state.query = query;
            state.searchOpened[0] = true;
            state.searchOpened[1] = true;
        }
        // An empty query selects opened, otherwise searchOpened; the click listener captures the
        // same array, so toggles are stored there.
        return state.append(parent, index, query.isEmpty() ? state.opened : state.searchOpened);
    }

    private LinearLayout append(LinearLayout parent, int index, boolean[] states) {
        Context context = parent.getContext(); boolean light = NativePhonePages.light(); int ink = NativePhonePages.Glass.ink(); int muted = NativePhonePages.Glass.muted();
        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(context, 48)); // 48dp minimum touch target.
        header.setPaddingRelative(dp(context, 12), 0, dp(context, 12), 0);
        header.setBackground(new RippleDrawable(ColorStateList.valueOf(light ? 0x140a5c50 : 0x2276ead4),
                NativePhonePages.Glass.shape(context, light ? 0x0b12483e : 0x12ddfffc, 16, light ? 0x2012483e : 0x24e1fffa), null));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = dp(context, 12); headerParams.bottomMargin = dp(context, 6); parent.addView(header, headerParams);
        // Index 0 gets the first label and any other index the second.
        String label = index == 0 ? "协作能力" : "设备与手机"; TextView text = NativePhonePages.Glass.text(context, label, 14, ink); // Keep the whole row as one focusable button.
        text.setTypeface(null, Typeface.BOLD); header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ImageView chevron = new ImageView(context); chevron.setImageDrawable(NativePhonePages.icon("进入", muted)); header.addView(chevron, new LinearLayout.LayoutParams(dp(context, 16), dp(context, 16))); chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout body = NativePhonePages.Glass.group(parent); header.setContentDescription(label); header.setFocusable(true); header.setAccessibilityDelegate(new View.AccessibilityDelegate() { // Keep TalkBack action identity as a button.
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName("android.widget.Button"); }
        }); show(header, chevron, body, label, states[index], false);
        // The listener toggles the captured array entry, so the flip persists into later rebuilds;
        // animation runs only when system animators are enabled.
        header.setOnClickListener(click -> { states[index] ^= true; show(header, chevron, body, label, states[index], ValueAnimator.areAnimatorsEnabled()); }); return body;
    }

    private static void show(View header, View chevron, View body, String label, boolean open, boolean animate) {
        // Running animations are cancelled first so a quick second tap starts from a settled
        // state, and alpha is reset to 1 so an interrupted fade never leaves the body dim; the
        // chevron targets 90 degrees when open and 0 when closed.
        body.animate().cancel(); chevron.animate().cancel(); header.setStateDescription(open ? "已展开" : "已折叠"); body.setVisibility(open ? View.VISIBLE : View.GONE); body.setAlpha(1f); float target = open ? 90f : 0f;
        if (animate) {
            chevron.animate().rotation(target).setDuration(150).start();
            // Only opening fades the body in from 0.65; closing hides it at once through GONE
            // above.
            if (open) { body.setAlpha(0.65f); body.animate().alpha(1f).setDuration(130).start(); }
        } else chevron.setRotation(target);
    }

    /**
     * Converts dp to whole pixels by rounding; 48 at density 2.75 gives 132.
     */
    private static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
}
