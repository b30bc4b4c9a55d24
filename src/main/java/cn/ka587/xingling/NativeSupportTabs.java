/*
 * Builds the two-tab switch between the FAQ and live chat support pages and can move the FAQ rows
 * into a scroll view sized to the visible window. Tab taps and colors go through reflection on
 * NativeSettingsDetailView$Actions and NativeUi, falling back to built-in colors and doing nothing
 * when a lookup fails. add appends the switch at the current end of content. wrapFaqs moves rows
 * from an index to the end, so it runs after those rows are added.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class NativeSupportTabs {
    /**
     * chatActive picks the highlighted tab; only the other tab gets a listener, so tapping the
     * current page does nothing while the other opens settingsSupport or settingsSupportChat.
     */
    public static void add(Context context, LinearLayout content, Object actions,
        boolean chatActive) {
        if (context == null || content == null) return;
        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        int outer = dp(context, 3);
        tabs.setPadding(outer, outer, outer, outer);
        int surface = uiColor("CONTROL", 0xFF253440);
        tabs.setBackground(shape(context, surface, 8));
        tabs.setContentDescription("客服页面切换");

        TextView faq = tab(context, "常见问题", !chatActive);
        TextView live = tab(context, "在线客服", chatActive);
        faq.setContentDescription(!chatActive ? "常见问题（当前）" : "常见问题");
        live.setContentDescription(chatActive ? "在线客服（当前）" : "在线客服");
        // Zero width with weight 1 splits the row into equal halves.
        tabs.addView(faq, new LinearLayout.LayoutParams(0, dp(context, 46), 1f));
        tabs.addView(live, new LinearLayout.LayoutParams(0, dp(context, 46), 1f));

        int gap = dp(context, 10);
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.bottomMargin = gap;
        content.addView(tabs, row);

        if (chatActive) {
            faq.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View value) {
                    openPage(actions, "settingsSupport");
                }
            });
        } else {
            live.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View value) {
                    openPage(actions, "settingsSupportChat");
                }
            });
        }
    }

    public static void wrapFaqs(Context context, LinearLayout content, int firstQuestionIndex) {
        if (context == null || content == null || firstQuestionIndex < 0
            || firstQuestionIndex >= content.getChildCount()) return;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Removing at the same index shifts the next row into place, so the loop drains every
        // child from firstQuestionIndex on, keeping each one's layout params; the scroll view then
        // takes their place at the end.
        while (content.getChildCount() > firstQuestionIndex) {
            View child = content.getChildAt(firstQuestionIndex);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            content.removeViewAt(firstQuestionIndex);
            list.addView(child, params);
        }
        FaqScrollView scroll = new FaqScrollView(context);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setContentDescription("常见问题列表，可上下滑动");
        scroll.addView(list, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static TextView tab(Context context, String label, boolean active) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextSize(15f);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setLetterSpacing(0f);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setTextColor(active ? Color.WHITE : uiColor("TEXT", 0xFFF4F7FB));
        view.setBackground(shape(context, active ? uiColor("ACCENT", 0xFF00BD6B) : Color.TRANSPARENT, 7));
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    /**
     * Any lookup or invocation failure is swallowed, so with a missing method a tap simply does
     * nothing.
     */
    private static void openPage(Object actions, String key) {
        if (actions == null) return;
        try {
            Method open = Class.forName("cn.ka587.xingling.NativeSettingsDetailView$Actions")
                .getDeclaredMethod("openPage", String.class);
            open.setAccessible(true);
            open.invoke(actions, key);
        } catch (Exception ignored) { }
    }

    private static int uiColor(String name, int fallback) {
        try {
            Field color = Class.forName("cn.ka587.xingling.NativeUi").getDeclaredField(name);
            color.setAccessible(true);
            // A null target reads a static field; an absent or non-int field yields fallback.
            return color.getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static GradientDrawable shape(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel: 46 at density 2.75 gives 126.5, rounded to 127.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private NativeSupportTabs() {}

    static final class FaqScrollView extends ScrollView {
        private boolean requestedFinalLayout;

        FaqScrollView(Context context) { super(context); }

        /**
         * onMeasure depends on the view's position in the window, known only after a layout pass,
         * so one extra layout is posted on the first attach.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (!requestedFinalLayout) {
                requestedFinalLayout = true;
                post(new Runnable() {
                    @Override public void run() { requestLayout(); }
                });
            }
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Rect visible = new Rect();
            getWindowVisibleDisplayFrame(visible);
            int[] location = new int[2];
            getLocationInWindow(location);
            // A top at or above the visible frame, as when the view is not yet placed, is replaced
            // by 112dp below the frame top.
            int top = Math.max(visible.top, location[1]);
            if (top <= visible.top) top = visible.top + dp(getContext(), 112);
            int available = visible.bottom - top - dp(getContext(), 8);
            // Keeps at least 240dp; at density 2 with frame bottom 2000 and top 600, available is
            // 2000 - 600 - 16 = 1384, and a parent limit of 1800 leaves 1384.
            available = Math.max(dp(getContext(), 240), available);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int requested = MeasureSpec.getSize(heightMeasureSpec);
            int height = mode != MeasureSpec.UNSPECIFIED && requested > 0
                ? Math.min(available, requested) : available;
            // EXACTLY fixes the scroll view's height so the list scrolls inside it instead of
            // growing the page.
            super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
