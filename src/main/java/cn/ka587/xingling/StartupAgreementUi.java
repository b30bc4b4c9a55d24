/*
 * Builds the first-launch agreement panel: a scrolling body with headings and the agreement text,
 * then a footer holding the consent checkbox and decline/approve buttons. The constructor fixes
 * the layout once from the screen configuration. The buttons stack vertically when either label
 * cannot fit half the footer width, and the footer moves inside the scroll view when the screen is
 * too short. bind must be called to attach actions; approve stays disabled until the checkbox is
 * checked.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 首启用户协议面板：勾选同意后才能继续。 */
final class StartupAgreementUi {
    /**
     * Root view of the panel, for the caller to show.
     */
    final View content;
    final CheckBox consent;
    private final Button approve, decline;

    StartupAgreementUi(Activity activity, String document) {
        NativeStoryWorld.Palette palette = new NativeStoryWorld.Palette();
        LinearLayout panel = WorldbookNativeUi.col(activity);
        panel.setBackground(WorldbookNativeUi.shape(activity, palette.panel, palette.edge, 14));
        NativeStoryWorld.padding(panel, activity, 16, 12, 16, 12);
        // Makes the panel itself able to take the focus request at the end of the constructor.
        panel.setFocusableInTouchMode(true);
        ScrollView scroller = new ScrollView(activity);
        LinearLayout body = WorldbookNativeUi.col(activity);
        scroller.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WorldbookNativeUi.add(body, WorldbookNativeUi.text(
                activity, "\u9996\u6b21\u4f7f\u7528\u786e\u8ba4", 12, palette.primary, true), 0);
        WorldbookNativeUi.heading(body, palette, "\u7528\u6237\u534f\u8bae\u4e0e\u9690\u79c1\u8bf4\u660e", 4);
        WorldbookNativeUi.note(body, palette,
                "\u8bf7\u5b8c\u6574\u9605\u8bfb\u534f\u8bae\u3002\u534f\u8bae\u66f4\u65b0\u540e\uff0c\u8f6f\u4ef6\u4f1a\u518d\u6b21\u5f81\u6c42\u4f60\u7684\u540c\u610f\u3002",
                8);
        // Selectable so the agreement text can be copied; this TextView is the only place document
        // appears.
        TextView text = WorldbookNativeUi.text(activity, document, 15, palette.text, false);
        text.setTextIsSelectable(true);
        text.setLineSpacing(0f, 1.26f);
        NativeStoryWorld.padding(text, activity, 0, 0, 8, 12);
        WorldbookNativeUi.add(body, text, 12);
        LinearLayout footer = WorldbookNativeUi.col(activity);
        consent = new CheckBox(activity);
        consent.setText("\u6211\u5df2\u6ee118\u5468\u5c81\uff0c\u5e76\u540c\u610f\u4ee5\u4e0a\u5168\u90e8\u6761\u6b3e");
        consent.setTextColor(palette.text);
        consent.setTextSize(14f);
        consent.setMinimumHeight(dp(activity, 48));
        // Checked state uses primary; the empty state array matches every other state, so it must
        // come last to get muted.
        consent.setButtonTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{
                palette.primary, palette.muted}));
        WorldbookNativeUi.add(footer, consent, 4);
        LinearLayout buttons = new LinearLayout(activity);
        // Both buttons start with no-op actions; bind later sets their click listeners.
        decline = NativeStoryWorld.button(activity, palette, "\u4e0d\u540c\u610f\u5e76\u9000\u51fa", false, () -> {});
        approve = NativeStoryWorld.button(activity, palette, "\u540c\u610f\u5e76\u7ee7\u7eed", true, () -> {});
        // approve stays disabled until the checkbox listener set in bind enables it.
        approve.setEnabled(false);
        Configuration configuration = activity.getResources().getConfiguration();
        // Estimates the dialog width as 93% of the screen width and the footer width as that minus
        // 32dp, with a floor of 48dp. For example, a 400dp screen at density 1 gives 372, then
        // 340, then halfWidth 166.
        int dialogWidth = Math.round(dp(activity, configuration.screenWidthDp) * 0.93f);
        int footerWidth = Math.max(dp(activity, 48), dialogWidth - dp(activity, 32));
        int gap = dp(activity, 8);
        float halfWidth = (footerWidth - gap) / 2;
        // Compares each label's text plus horizontal padding against half the footer width before
        // layout; one label that does not fit stacks both buttons.
        boolean stacked = halfWidth < neededWidth(decline) || halfWidth < neededWidth(approve);
        buttons.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams start = actionParams(stacked);
        if (stacked) start.bottomMargin = gap;
        else start.setMarginEnd(gap);
        buttons.addView(decline, start);
        buttons.addView(approve, actionParams(stacked));
        WorldbookNativeUi.add(footer, buttons, 8);
        // Measures the footer at the exact estimated width with unbounded height to get its
        // natural height before choosing where it goes.
        footer.measure(View.MeasureSpec.makeMeasureSpec(footerWidth,
                                View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int dialogHeight = dp(activity, configuration.screenHeightDp);
        // If the screen height is at most the footer height plus 136dp, the footer scrolls with
        // the body. Otherwise the scroller takes the remaining weight and the footer stays pinned
        // below it.
        if (dialogHeight <= footer.getMeasuredHeight() + dp(activity, 136)) {
            panel.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            body.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            panel.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            panel.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        content = panel;
        panel.requestFocus();
    }

    void bind(Runnable onDecline, Runnable onApprove) {
        // The approve handler also checks isChecked, so onApprove runs only while consent is
        // given.
        consent.setOnCheckedChangeListener((ignored, checked) -> approve.setEnabled(checked));
        decline.setOnClickListener(ignored -> onDecline.run());
        approve.setOnClickListener(ignored -> {
            if (consent.isChecked()) onApprove.run();
        });
    }

    private static int dp(Activity activity, int value) {
        return NativeStoryWorld.dp(activity, value);
    }

    private static float neededWidth(Button button) {
        // Width the label needs: measured text at the button's current paint plus start and end
        // padding.
        return button.getPaint().measureText(button.getText().toString())
                + button.getPaddingStart() + button.getPaddingEnd();
    }

    private static LinearLayout.LayoutParams actionParams(boolean stacked) {
        // Stacked buttons span the full width; side-by-side buttons share the row equally through
        // weight 1 and zero width.
        return stacked ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }
}
