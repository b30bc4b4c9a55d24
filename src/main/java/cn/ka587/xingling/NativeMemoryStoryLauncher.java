/*
 * Builds and wires the views that open a persona's memory story, asking the server for that
 * persona's memory-story status before opening anything. bind, bindEntry and attachEntry attach a
 * launcher as a view's click listener, and open starts one with no view. Each launcher sends a GET
 * through NativeApiClient, with the launcher itself as the callback. In onResult, a successful
 * reply opens NativeMemoryStoryView only if the request was marked for opening and the reply
 * reports the feature enabled. Entry launchers prefetch right away without opening, and a later
 * tap joins a request already in flight rather than sending another.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

final class NativeMemoryStoryLauncher implements View.OnClickListener, NativeApiClient.JsonCallback {
    /**
     * Held weakly so this static field does not keep a finished activity alive; hostActivity()
     * returns null once the activity has been collected or if none was registered.
     */
    private static WeakReference<MainActivity> hostActivity = new WeakReference<>(null);

    private final Context context;
    private final NativeApiClient api;
    private final String personaId;
    private final String personaName;
    private final View target;
    /**
     * Set only by bindEntry, so a successful reply keeps that entry view shown.
     */
    private boolean entryMode;
    /**
     * True while a GET is in flight; request() uses it to merge taps into that GET.
     */
    private boolean loading;
    /**
     * Whether the reply of the current GET should open the story or show errors; a prefetch leaves
     * it false.
     */
    private boolean opening;

    private NativeMemoryStoryLauncher(Context context, NativeApiClient api, String personaId, String personaName, View target) {
        this.context = context;
        this.api = api;
        // Trimmed once here, so the request path uses the trimmed id.
        this.personaId = personaId == null ? "" : personaId.trim();
        this.personaName = personaName == null ? "" : personaName.trim();
        this.target = target;
    }

    static void registerHost(MainActivity activity) {
        if (activity != null) hostActivity = new WeakReference<>(activity);
    }

    static MainActivity hostActivity() {
        return hostActivity.get();
    }

    /**
     * Installs a click-only launcher with no prefetch, taking the title from the view's
     * description or text.
     */
    static void bind(View target, Context context, NativeApiClient api, String personaId) {
        if (target == null || context == null || api == null || personaId == null || personaId.trim().isEmpty()) return;
        target.setOnClickListener(new NativeMemoryStoryLauncher(context, api, personaId, displayNameFromTarget(target), target));
        target.setClickable(true);
    }

    static void bindEntry(View target, Context context, NativeApiClient api, String personaId) {
        bindEntry(target, context, api, personaId, displayNameFromTarget(target));
    }

    private static void bindEntry(View target, Context context, NativeApiClient api, String personaId, String personaName) {
        if (target == null || context == null || api == null || personaId == null || personaId.trim().isEmpty()) return;
        // The entry is shown at once, then checked with a prefetch that does not open the story.
        target.setVisibility(View.VISIBLE);
        NativeMemoryStoryLauncher launcher = new NativeMemoryStoryLauncher(context, api, personaId, personaName, target);
        launcher.entryMode = true;
        target.setOnClickListener(launcher);
        target.setClickable(true);
        launcher.request(false);
    }

    static void attachEntry(LinearLayout panel, Context context, NativeApiClient api, String personaId) {
        // The tag lookup makes repeat calls on the same panel add no second entry.
        if (panel == null || context == null || api == null || personaId == null || personaId.trim().isEmpty() || panel.findViewWithTag("native_memory_story_entry") != null) return;
        String personaName = "";
        // Uses the first TextView child with non-blank text as the persona name, or leaves it
        // empty when none has any.
        for (int index = 0; index < panel.getChildCount(); index++) {
            View child = panel.getChildAt(index);
            if (child instanceof TextView) {
                personaName = ((TextView) child).getText().toString().trim();
                if (!personaName.isEmpty()) break;
            }
        }
        LinearLayout entry = new LinearLayout(context);
        entry.setTag("native_memory_story_entry");
        entry.setOrientation(LinearLayout.HORIZONTAL);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setMinimumHeight(dp(context, 64));
        entry.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        entry.setContentDescription(personaName.isEmpty() ? "打开与当前角色的回忆" : "打开与" + personaName + "的回忆");
        entry.setFocusable(true);
        int memoryColor = NativeUi.LIGHT ? 0xFF0D728A : 0xFF78DCE8;
        TextView icon = new TextView(context);
        icon.setText("✦");
        icon.setTextSize(24);
        icon.setTextColor(memoryColor);
        icon.setGravity(Gravity.CENTER);
        entry.addView(icon, new LinearLayout.LayoutParams(dp(context, 32), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(context, 10), 0, dp(context, 10), 0);
        TextView title = new TextView(context);
        title.setText("回忆");
        title.setTextSize(16);
        title.setTextColor(NativeUi.TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        copy.addView(title);
        TextView detail = new TextView(context);
        detail.setText("查看与这个角色的共同回忆");
        detail.setTextSize(12);
        detail.setTextColor(NativeUi.MUTED);
        detail.setPadding(0, dp(context, 3), 0, 0);
        copy.addView(detail);
        // Zero width with weight 1 lets the text column take the leftover width, which pushes the
        // chevron to the far edge.
        entry.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView chevron = new TextView(context);
        chevron.setText("›");
        chevron.setTextSize(24);
        chevron.setTextColor(NativeUi.MUTED);
        entry.addView(chevron);
        GradientDrawable background = new GradientDrawable();
        background.setColor(NativeUi.LIGHT ? 0x100D728A : 0x1478DCE8);
        background.setCornerRadius(dp(context, 14));
        background.setStroke(dp(context, 1), NativeUi.LIGHT ? 0x400D728A : 0x4078DCE8);
        entry.setBackground(new RippleDrawable(ColorStateList.valueOf(0x333CECFF), background, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 12);
        panel.addView(entry, params);
        bindEntry(entry, context, api, personaId, personaName);
    }

    static void open(Context context, NativeApiClient api, String personaId) {
        if (context == null || api == null || personaId == null || personaId.trim().isEmpty()) return;
        // Has no target view and an empty name, and asks for the story to open when the reply
        // arrives.
        new NativeMemoryStoryLauncher(context, api, personaId, "", null).request(true);
    }

    @Override
    public void onClick(View view) {
        request(true);
    }

    /**
     * While a GET is pending, a tap only sets opening; for example, a tap during an entry's
     * prefetch makes that prefetch's reply open the story.
     */
    private void request(boolean openAfterLoad) {
        if (loading) {
            if (openAfterLoad) opening = true;
            return;
        }
        opening = openAfterLoad;
        loading = true;
        String path = "/api/personas/" + Uri.encode(personaId) + "/memory-story";
        api.get(path, this);
    }

    @Override
    public void onResult(NativeApiClient.Response response) {
        // Cleared first, so a tap after a failed reply can send a new request.
        loading = false;
        if (response == null || !response.isSuccessful()) {
            // Failures stay silent for prefetches and are shown only when the user asked to open.
            if (opening) showToast(response == null ? "暂时无法打开回忆，请稍后再试" : response.message("暂时无法打开回忆，请稍后再试"));
            return;
        }
        // A reply without the "enabled" key counts as disabled.
        boolean enabled = response.data.optBoolean("enabled", false);
        if (entryMode && target != null) target.setVisibility(View.VISIBLE);
        if (!opening) return;
        if (!enabled) {
            showToast("回忆功能暂未开启");
            return;
        }
        NativeMemoryStoryView.show(context, api, personaId, personaName, response.data);
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to pixels and rounds, e.g. 14 at density 2.75 gives 38.5, which rounds to 39.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Strips trailing chevrons, then one known suffix, e.g. "Luna的头像 ›" becomes "Luna的头像", then
     * "Luna". "的头像" is tested before "头像" so the possessive goes too. A label that is only a
     * suffix, or has no known suffix, yields "".
     */
    private static String displayNameFromTarget(View target) {
        if (target == null) return "";
        String label = target.getContentDescription() == null ? "" : target.getContentDescription().toString().trim();
        if (label.isEmpty() && target instanceof TextView) {
            CharSequence text = ((TextView) target).getText();
            label = text == null ? "" : text.toString().trim();
        }
        while (label.endsWith("›") || label.endsWith(">")) {
            label = label.substring(0, label.length() - 1).trim();
        }
        String[] suffixes = new String[] {"的头像", "头像", "的回忆", "回忆"};
        for (String suffix : suffixes) {
            if (label.endsWith(suffix) && label.length() > suffix.length()) {
                return label.substring(0, label.length() - suffix.length()).trim();
            }
        }
        return "";
    }
}
