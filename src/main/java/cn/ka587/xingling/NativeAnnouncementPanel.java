/*
 * Rebuilds an AlertDialog that is already shown into a gradient panel with its own title,
 * scrolling message and buttons. polish collects every non-empty, non-button TextView under the
 * window's decor view in depth-first order. It takes the first as the title and the second as the
 * message, then replaces the dialog's content view. New buttons copy the labels of the negative,
 * neutral and positive buttons and forward taps to them, except "本日关闭", which writes the
 * SharedPreferences key NativeAnnouncement uses and dismisses directly.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class NativeAnnouncementPanel {
    /**
     * Unlike NativeAnnouncement.dp there is no 1-pixel floor, so very small values can round to 0.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Pre-order walk that adds a view before its children, so a parent's text comes before text
     * nested in it; Button subclasses TextView and is kept out by the explicit check.
     */
    private static void textViews(View view, List<TextView> output) {
        if (view instanceof TextView && !(view instanceof Button)) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) output.add(text);
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); ++i) textViews(group.getChildAt(i), output);
    }

    /**
     * Per-channel interpolation like NativeAnnouncement.mix, but amount is not clamped; the result
     * is opaque.
     */
    private static int blend(int first, int second, float amount) {
        return Color.rgb(Math.round(Color.red(first) * (1 - amount) + Color.red(second) * amount),
            Math.round(Color.green(first) * (1 - amount) + Color.green(second) * amount),
            Math.round(Color.blue(first) * (1 - amount) + Color.blue(second) * amount));
    }

    /**
     * Two-stop diagonal gradient from base tinted 12% toward accent to plain base, with a stroke
     * tinted 40% and the radius given in dp.
     */
    private static GradientDrawable glass(Context context, int base, int accent, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { blend(base, accent, .12f), base });
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), blend(base, accent, .40f));
        return drawable;
    }

    public static void polish(AlertDialog dialog) {
        try {
        Window window = dialog.getWindow();
        if (window == null) return;
        List<TextView> texts = new ArrayList<>();
        textViews(window.getDecorView(), texts);
        // With no text there is nothing to rebuild, so the dialog keeps its current layout.
        if (texts.isEmpty()) return;

        Context context = dialog.getContext();
        int fill = NativeAudioTheme.color("panel", -14670287);
        int accent = NativeAudioTheme.color("accent", -7635720);
        // Chooses between two text colours by Rec. 601 luma scaled by 1000, with 128000 matching
        // 128 on a 0..255 scale; rgb(18,15,25) gives 5382+8805+2850=17037, below the threshold, so
        // the first constant.
        int foreground = Color.red(fill) * 299 + Color.green(fill) * 587 + Color.blue(fill) * 114 < 128000
            ? -657412 : -15261645;
        // Array order drives the layout below: index 0 (negative) and index 1 (neutral) share a
        // row, and index 2 (positive) gets a full-width row of its own.
        Button[] buttons = new Button[] {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE),
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL),
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        };
        SharedPreferences prefs = context.getSharedPreferences(
            "native_announcement_state", Context.MODE_PRIVATE);
        // Read once when polish runs; NativeAnnouncement stores today's key before showing, so
        // this holds that key, and the "本日关闭" copy writes it back.
        final String dismissedRevision = prefs.getString(
            "dismissed_day_revision", "");
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(context, 22), dp(context, 24), dp(context, 22), dp(context, 20));
        panel.setBackground(glass(context, fill, accent, 26));
        panel.setElevation(dp(context, 12));

        TextView title = new TextView(context);
        title.setText(texts.get(0).getText());
        title.setTextColor(foreground);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (texts.size() > 1) {
            TextView message = new TextView(context);
            message.setText(texts.get(1).getText());
            message.setTextSize(16);
            message.setTextColor(foreground);
            message.setLineSpacing(dp(context, 5), 1.12f);
            message.setPadding(0, dp(context, 18), 0, dp(context, 20));
            message.setTextIsSelectable(true);
            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(false);
            scroll.addView(message);
            // The scroll height is the message's measured height capped at 52% of the screen
            // height, so short text takes no extra space and long text scrolls; a 2400px-tall
            // screen caps it at 1248px.
            int available = (int) (context.getResources().getDisplayMetrics().heightPixels * .52f);
            // Measured at the screen width less 96dp with unbounded height, to learn how tall the
            // wrapped text will be.
            message.measure(View.MeasureSpec.makeMeasureSpec(
                context.getResources().getDisplayMetrics().widthPixels - dp(context, 96),
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.min(available, message.getMeasuredHeight()));
            panel.addView(scroll, scrollParams);
        }

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER);
        for (int index = 0; index < buttons.length; ++index) {
            final Button source = buttons[index];
            // Buttons that are absent or have an empty label are not copied.
            if (source == null || source.getText().length() == 0) continue;
            Button button = new Button(context);
            button.setText(source.getText());
            button.setTextColor(foreground);
            button.setTextSize(14);
            button.setAllCaps(false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinimumHeight(dp(context, 48));
            button.setPadding(dp(context, 10), 0, dp(context, 10), 0);
            // The positive copy gets a stronger 22% accent tint, against 8% for the other two.
            button.setBackground(glass(context, blend(fill, accent, index == 2 ? .22f : .08f), accent, 15));
            button.setOnClickListener(view -> {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Matched on the visible label. This path stores the key and dismisses, which does
                // not fire the dialog's cancel listener; every other copy calls performClick on
                // its original button, running that button's AlertDialog handling.
                if ("本日关闭".contentEquals(source.getText())) {
                    prefs.edit().putString("dismissed_day_revision",
                        dismissedRevision).apply();
                    dialog.dismiss();
                } else source.performClick();
            });
            // The positive copy goes straight into the panel; since the shared row is attached
            // while index 0 or 1 is handled, it ends up below the pair.
            if (index == 2) {
                LinearLayout.LayoutParams full = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 50));
                full.topMargin = dp(context, 10);
                panel.addView(button, full);
            } else {
                LinearLayout.LayoutParams weighted = new LinearLayout.LayoutParams(0, dp(context, 48), 1f);
                if (index == 1) weighted.leftMargin = dp(context, 10);
                actions.addView(button, weighted);
            }
            // The shared row is attached once: after the neutral button, or after the negative one
            // when the neutral is missing or unlabeled; with neither of them, the row is never
            // added.
            if (index == 1 || (index == 0 && (buttons[1] == null || buttons[1].getText().length() == 0))) {
                panel.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        // Replaces the AlertDialog's whole content, so the original buttons remain only as click
        // targets for the copies.
        dialog.setContentView(panel);
        // Width is the screen width less 36dp, capped at 460dp; at density 3 on a 1080px-wide
        // screen that is min(972, 1380) = 972px.
        window.setLayout(Math.min(context.getResources().getDisplayMetrics().widthPixels - dp(context, 36),
            dp(context, 460)), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(.55f);
        } catch (RuntimeException ignored) {
            // Restyling failed: keep the default dialog as it is.
        }
    }
}
