/*
 * Adds page navigation to the usage settings screen. pagePath adds a usage_page query parameter
 * for pages after the first. addControls reads the pagination object from a response, checks that
 * it is consistent, and builds a row with a page label and previous/next buttons. One row goes
 * near the top of the body, and a second goes at the bottom when the list is long. Each enabled
 * button scrolls the nearest enclosing ScrollView to the top and asks the screen to open its
 * target page.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeUsagePagination {
    /**
     * Upper bound on page numbers, applied both when building paths and when offering buttons.
     */
    private static final int MAX_PAGE = 100_000;

    private NativeUsagePagination() {
    }

    /**
     * Example: "/usage" with page 3 gives "/usage?usage_page=3", and "/usage?x=1" gives
     * "/usage?x=1&usage_page=3"; other screens, page 1 or below, and pages over the cap return the
     * path unchanged.
     */
    static String pagePath(String path, String screen, int page) {
        if (!"settingsUsage".equals(screen) || page <= 1
                || page > MAX_PAGE) return path;
        return path + (path.indexOf('?') == -1 ? "?" : "&")
                + "usage_page=" + page;
    }

    static void addControls(LinearLayout body, JSONObject data,
                            final NativeSettingsDetailView.Screen screen) {
        JSONObject pagination = data.optJSONObject("pagination");
        if (pagination == null) return;
        int pages = pagination.optInt("total_pages", 1);
        int current = pagination.optInt("page", 1);
        // No controls are built for a single page or when the current page lies outside 1..pages.
        if (pages <= 1 || current < 1 || current > pages
                || current > MAX_PAGE) return;
        int prev = pagination.optInt("prev_page", 0);
        int next = pagination.optInt("next_page", 0);
        // Neighbours are accepted only when adjacent to current; anything else becomes 0, which
        // disables that button. Example: current 3 of 3 with next_page 4 gives next 0.
        if (prev != current - 1) prev = 0;
        if (next != current + 1 || next > Math.min(pages, MAX_PAGE)) next = 0;
        final int previousPage = prev;
        final int nextPage = next;
        body.addView(controls(body, screen, current, pages, previousPage,
                nextPage, true), Math.min(1, body.getChildCount()));
        JSONArray items = data.optJSONArray("items");
        // The bottom copy is added only when there are more than four items, so short lists keep a
        // single row.
        if (items != null && items.length() > 4) {
            body.addView(controls(body, screen, current, pages, previousPage,
                    nextPage, false));
        }
    }

    /**
     * Builds a vertical block with a centred label showing current and total pages, above two
     * equal-width buttons.
     */
    private static LinearLayout controls(LinearLayout body,
                                         final NativeSettingsDetailView.Screen screen,
                                         int current, int pages,
                                         int previousPage, int nextPage,
                                         boolean label) {
        Context context = body.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = NativeUi.dp(context, 12);
        row.setLayoutParams(params);
        int gap = NativeUi.dp(context, 8);
        TextView text = NativeUi.text(context,
                String.format(Locale.CHINA, "第 %d / %d 页",
                        current, pages), 14, NativeUi.TEXT, false);
        text.setGravity(Gravity.CENTER);
        // Only the top copy announces page changes to accessibility services
        if (label) {
            text.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
        }
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.bottomMargin = gap;
        row.addView(text, textParams);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams previousParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        previousParams.setMarginEnd(gap);
        buttons.addView(button(body, screen, "上一页", previousPage),
                previousParams);
        buttons.addView(button(body, screen, "下一页", nextPage),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private static Button button(final LinearLayout body,
                                 final NativeSettingsDetailView.Screen screen,
                                 String label, final int target) {
        Context context = body.getContext();
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        NativeUi.styleSecondaryButton(context, button, 12);
        button.setMinimumHeight(NativeUi.dp(context, 48));
        button.setMinHeight(NativeUi.dp(context, 48));
        // A target of 0 yields a dimmed, disabled, non-focusable button.
        if (target > 0) {
            button.setOnClickListener(view -> {
                // Clicks are ignored once the button is detached.
                if (!view.isAttachedToWindow()) return;
                ViewParent parent = body.getParent();
                // Walks up from the body to the first ScrollView ancestor and scrolls it to the
                // top before loading the new page.
                while (parent instanceof View) {
                    if (parent instanceof ScrollView) {
                        ((ScrollView) parent).scrollTo(0, 0);
                        break;
                    }
                    parent = parent.getParent();
                }
                screen.openUsagePage(target);
            });
        } else {
            button.setEnabled(false);
            button.setFocusable(false);
            button.setAlpha(0.55f);
        }
        return button;
    }
}
