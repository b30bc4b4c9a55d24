/*
 * Shows an announcement dialog described by the "announcement" object of a JSON config, at most
 * once per process, with theme colours, coloured and weighted text ranges and up to three buttons.
 * maybeShow trims and limits the fields and builds a revision key stamped with the local day. It
 * skips the dialog when SharedPreferences already hold that key. Otherwise it stores the key
 * before showing, builds a custom panel, shows the dialog and hands it to
 * NativeAnnouncementPanel.polish, which rebuilds the layout from the heading and message text. The
 * button listeners set here then keep the stored key or remove it.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeAnnouncement {
    private static final String PREFS = "native_announcement_state";
    private static final String DISMISSED_REVISION = "dismissed_revision";
    /**
     * Set only after a dialog has been shown and never reset in this class, so later maybeShow
     * calls in the same process return early even when the announcement was closed "this time"
     * only.
     */
    private static boolean shownInProcess;

    private NativeAnnouncement() {}

    /**
     * Returns without showing anything when the activity is finishing, the config or its enabled
     * flag is missing, a dialog already appeared in this process, title and message are both
     * blank, or today's key is already stored.
     */
    public static void maybeShow(Activity activity, JSONObject config) {
        if (activity == null || activity.isFinishing() || config == null) return;
        JSONObject a = config.optJSONObject("announcement");
        if (a == null || !a.optBoolean("enabled", false) || shownInProcess) return;
        JSONArray styles = a.optJSONArray("styles");
        String title = clean(a.optString("title", "重要通知"), 120);
        String message = clean(a.optString("message", ""), 4000);
        if (title.isEmpty() && message.isEmpty()) return;
        String label = clean(a.optString("button_label", ""), 60);
        String url = clean(a.optString("button_url", ""), 500);
        String revision = clean(a.optString("revision", ""), 120);
        // Without an explicit revision the displayed content itself becomes the key, so editing
        // any of the four fields makes the announcement count as new and show again despite an
        // earlier dismissal.
        if (revision.isEmpty()) revision = title + "\n" + message + "\n" + label + "\n" + url;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // The key is the revision plus the local date: for example "v3" becomes "v3|" followed by
        // today's eight-digit yyyyMMdd, so a day's dismissal stops matching once the date changes.
        final String dismissedRevision = dailyRevision(revision);
        if (dismissedRevision.equals(prefs.getString("dismissed_day_revision", ""))) return;
        // Marked as dismissed for today before showing; "close this time" clears the mark again.
        remember(prefs, dismissedRevision);

        // Colours come from the activity theme, with fixed fallbacks used when an attribute is
        // absent or does not resolve to a colour.
        int bg = resolveColor(activity, android.R.attr.colorBackground, Color.rgb(18, 15, 25));
        int fg = resolveColor(activity, android.R.attr.textColorPrimary, Color.rgb(252, 246, 251));
        int muted = resolveColor(activity, android.R.attr.textColorSecondary, Color.rgb(198, 185, 202));
        int accent = resolveColor(activity, android.R.attr.colorAccent, Color.rgb(242, 76, 166));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int hPad = dp(activity, 22), vPad = dp(activity, 20);
        panel.setPadding(hPad, vPad, hPad, dp(activity, 8));
        panel.setBackground(panel(bg, accent, activity));

        TextView heading = new TextView(activity);
        heading.setText(title.isEmpty() ? "重要通知" : title);
        heading.setTextColor(fg);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setIncludeFontPadding(false);
        panel.addView(heading, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView contentScroll = new ScrollView(activity);
        contentScroll.setFillViewport(false);
        contentScroll.setClipToOutline(true);
        TextView content = new TextView(activity);
        content.setText(styledMessage(message, styles));
        content.setTextColor(muted);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        content.setLineSpacing(dp(activity, 3), 1.0f);
        content.setIncludeFontPadding(false);
        content.setPadding(0, dp(activity, 12), 0, dp(activity, 8));
        contentScroll.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The message area gets a fixed 300dp height so long text scrolls inside the panel instead
        // of growing the dialog.
        panel.addView(contentScroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 300)));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setView(panel)
            .setNegativeButton("本次关闭", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // Clears the stored key, so the announcement can appear again in a later
                    // process the same day; shownInProcess still blocks it in this one.
                    dismissThisTime(prefs);
                }
            });
        builder.setNeutralButton("本日关闭", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Rewrites the same key that was stored before showing, keeping today's dismissal
                // in place.
                remember(prefs, dismissedRevision);
            }
        });
        // The action button is added only when both a label and a URL are still non-empty after
        // cleaning.
        if (!label.isEmpty() && !url.isEmpty()) {
            builder.setPositiveButton(label, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The key is stored before leaving for the link, so coming back to the app
                    // does not bring the announcement back today.
                    remember(prefs, dismissedRevision);
                    open(activity, url);
                }
            });
        }
        AlertDialog dialog = builder.create();
        // A back press or an outside tap cancels the dialog, which counts as a dismissal for
        // today.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { remember(prefs, dismissedRevision); }
        });
        // show must come first: the dialog's own views and buttons exist only once it has been
        // shown, and polish and the button lookups below need them.
        dialog.show();
        // polish replaces the content view with its own panel, built from the first two non-empty
        // text views it finds, and the heading and message set up above are such views; if it
        // fails, the panel built here stays.
        NativeAnnouncementPanel.polish(dialog);
        shownInProcess = true;
        // Styles whichever original dialog buttons getButton returns, after polish has run.
        glassButtons(dialog, accent);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded panel corners show; the dim set
            // here overrides the 0.55 applied inside polish because this runs afterwards.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.58f);
        }
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(accent);
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accent);
    }

    /**
     * Converts dp to whole pixels with a floor of 1, so tiny sizes never vanish; for example 22dp
     * at density 2.75 gives 60.5, rounded to 61.
     */
    private static int dp(Activity activity, int value) {
        return Math.max(1, Math.round(value * activity.getResources().getDisplayMetrics().density));
    }

    /**
     * Resolves a theme attribute and follows references. A resource id is loaded through the theme
     * first; otherwise an inline colour held in TypedValue.data is used, and failing both the
     * fallback is returned.
     */
    private static int resolveColor(Activity activity, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(attr, value, true)) {
            if (value.resourceId != 0) {
                try {
                    return activity.getResources().getColor(value.resourceId, activity.getTheme());
                } catch (Resources.NotFoundException ignored) {}
            }
            // Reached when there is no resource id or loading it failed; only the inline colour
            // types carry an ARGB value in data.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        }
        return fallback;
    }

    /**
     * Builds the panel background: a top-left to bottom-right gradient of three slightly
     * translucent stops, 28dp corners and a 1dp stroke tinted from the accent.
     */
    private static GradientDrawable panel(int bg, int accent, Activity activity) {
        // With the fallback background rgb(18,15,25), mixing 8% toward white gives rgb(37,34,43)
        // before alpha 246 is applied.
        int top = withAlpha(mix(bg, Color.WHITE, 0.08f), 246);
        int middle = withAlpha(bg, 238);
        int bottom = withAlpha(mix(bg, accent, 0.12f), 242);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { top, middle, bottom });
        drawable.setCornerRadius(dp(activity, 28));
        drawable.setStroke(dp(activity, 1), withAlpha(mix(accent, Color.WHITE, 0.30f), 185));
        return drawable;
    }


    /**
     * Replaces the colour's alpha with the given value clamped to 0..255, discarding the original
     * alpha.
     */
    private static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Per-channel linear interpolation with amount clamped to 0..1, where 0 returns a and 1
     * returns b; the result is always opaque.
     */
    private static int mix(int a, int b, float amount) {
        float v = Math.max(0f, Math.min(1f, amount));
        return Color.rgb(Math.round(Color.red(a) * (1f - v) + Color.red(b) * v),
            Math.round(Color.green(a) * (1f - v) + Color.green(b) * v),
            Math.round(Color.blue(a) * (1f - v) + Color.blue(b) * v));
    }

    /**
     * Null becomes empty; the value is trimmed and then cut to max UTF-16 chars, which are not
     * code points.
     */
    private static String clean(String value, int max) {
        String cleaned = value == null ? "" : value.trim();
        return cleaned.length() > max ? cleaned.substring(0, max) : cleaned;
    }

    /**
     * Written with apply, so the store happens asynchronously; maybeShow's early check and
     * NativeAnnouncementPanel both read this same key.
     */
    private static void remember(SharedPreferences prefs, String revision) {
        prefs.edit().putString("dismissed_day_revision", revision).apply();
    }

    /**
     * Paths starting with "/" go to MainActivity when it hosts the dialog. From any other activity
     * they are prefixed with the string returned by NativePayloadProtection.decryptString and then
     * handled as a full URL.
     */
    private static void open(Activity activity, String value) {
        String target = value == null ? "" : value.trim();
        if (target.isEmpty()) return;
        if (target.startsWith("/")) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).openAnnouncementUrl(target);
                return;
            }
            target = NativePayloadProtection.decryptString("") + target;
        }
        // Scheme and host are compared in lowercase, and a missing scheme or host becomes empty.
        Uri uri = Uri.parse(target);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        boolean web = "http".equals(scheme) || "https".equals(scheme);
        boolean trusted = "".equals(host) || "".equals(host);
        // Non-web schemes, and web links that pass the host check above, go to
        // MainActivity.openAnnouncementUrl when possible and otherwise to an ACTION_VIEW intent;
        // all other web links use ACTION_VIEW.
        if (!web || trusted) {
            if (activity instanceof MainActivity) ((MainActivity) activity).openAnnouncementUrl(target);
            else try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (Exception ignored) {}
            return;
        }
        // A failure to start an activity, such as no app handling the link, is swallowed, so the
        // tap simply does nothing.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
    }

    /**
     * The date is formatted in the device's default time zone, so the day boundary follows local
     * time.
     */
    private static String dailyRevision(String revision) {
        return revision + "|" + DateFormat.format("yyyyMMdd", System.currentTimeMillis());
    }

    /**
     * Removing the key lets the next maybeShow in a new process show the announcement again,
     * whatever its revision.
     */
    public static void dismissThisTime(SharedPreferences prefs) {
        prefs.edit().remove("dismissed_day_revision").apply();
    }

    /**
     * Runs which from BUTTON_NEUTRAL (-3) up to 0, covering neutral, negative (-2) and positive
     * (-1); 0 names no button, and any null from getButton is skipped.
     */
    private static void glassButtons(AlertDialog dialog, int accent) {
        for (int which = AlertDialog.BUTTON_NEUTRAL; which <= 0; ++which) {
            Button button = dialog.getButton(which);
            if (button == null) continue;
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { withAlpha(Color.WHITE, 59), withAlpha(accent, 65) });
            // Radius, stroke and padding here are raw pixels, not dp.
            shape.setCornerRadius(24f);
            shape.setStroke(1, withAlpha(Color.WHITE, 140));
            button.setBackground(shape);
            button.setPadding(12, 8, 12, 8);
        }
    }

    /**
     * Each style entry gives start and end as code-point offsets into the message (end exclusive),
     * a #RRGGBB colour and an optional weight; at most the first 80 entries are read.
     */
    private static CharSequence styledMessage(String message, JSONArray styles) {
        SpannableString text = new SpannableString(message);
        if (styles == null) return text;
        // Offsets are checked against the trimmed and truncated message, so ranges reaching past
        // its end are dropped.
        int maxIndex = message.codePointCount(0, message.length());
        int limit = Math.min(styles.length(), 80);
        for (int index = 0; index < limit; index++) {
            JSONObject item = styles.optJSONObject(index);
            if (item == null) continue;
            int start = item.optInt("start", -1);
            int end = item.optInt("end", -1);
            // Entries with a missing offset, an empty or reversed range, or an end past the
            // message are skipped whole, colour and weight together.
            if (start < 0 || start >= end || end > maxIndex) continue;
            String color = item.optString("color", "");
            // Only exactly six hex digits pass, so short forms and forms with alpha are ignored.
            if (!color.matches("#[0-9a-fA-F]{6}")) continue;
            // Code points become UTF-16 indices so a surrogate-pair character counts once; if the
            // message is one such character followed by "ab", code points 1..3 map to chars 2..4.
            int startUtf16 = message.offsetByCodePoints(0, start);
            int endUtf16 = message.offsetByCodePoints(0, end);
            text.setSpan(new ForegroundColorSpan(Color.parseColor(color)),
                startUtf16, endUtf16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Only weights from 400 to 900 apply, and anything else leaves just the colour; the
            // default 400 still adds a regular-weight span on API 28 and later.
            int weight = item.optInt("weight", 400);
            if (weight <= 900 && weight >= 400) {
                // API 28 added Typeface.create with a numeric weight and TypefaceSpan taking a
                // Typeface; older versions can only bold, which they do for weight 600 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Typeface typeface = Typeface.create(Typeface.DEFAULT, weight, false);
                    text.setSpan(new TypefaceSpan(typeface), startUtf16, endUtf16,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (weight >= 600) {
                    text.setSpan(new StyleSpan(Typeface.BOLD),
                        startUtf16, endUtf16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return text;
    }
}
