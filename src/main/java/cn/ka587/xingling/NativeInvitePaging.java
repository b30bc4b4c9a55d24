/*
 * Reads the context, reward RadioGroup, submissions view and API client out of a host fragment by
 * reflection, then changes that screen. bind lets the reward buttons wrap over several lines and
 * greys out first-publish options when the task isn't available. It then adds a bordered records
 * panel under the submissions area, and render fills that panel from the JSON page data. The page
 * buttons call load, which fetches the requested page and calls render again on the same panel.
 * bind logs failures, while load reports them as toasts.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adjusts the invitation reward options and adds paginated invitation records below them. */
public final class NativeInvitePaging {
    // Reads a private field of the host screen by name.
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so every name
        // must be declared on the fragment's own class; a NoSuchFieldException goes to the
        // caller's catch.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static TextView text(Context context, String value) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(14f);
        view.setTextColor(NativeAudioTheme.color("text", 0xffeeeeee));
        // Converts 10dp to pixels; for example, a density of 2.0 gives 20 px.
        int pad = Math.round(10f * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    public static void bind(Object fragment, JSONObject data) {
        try {
            Context context = (Context) field(fragment, "context");
            RadioGroup rewards = (RadioGroup) field(fragment, "rewardGroup");
            rewards.setOrientation(RadioGroup.VERTICAL);
            JSONObject task = data.optJSONObject("first_publish_task");
            // A missing task object and a missing "available" key both count as unavailable.
            boolean publishAvailable = task != null && task.optBoolean("available", false);
            for (int index = 0; index < rewards.getChildCount(); index++) {
                View child = rewards.getChildAt(index);
                if (!(child instanceof RadioButton)) continue;
                RadioButton button = (RadioButton) child;
                button.setSingleLine(false);
                button.setMaxLines(3);
                button.setEllipsize(null);
                button.setLayoutParams(new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // String.valueOf turns a null tag into "null", so an untagged button never counts
                // as a first-publish option.
                boolean firstPublishOption = String.valueOf(button.getTag()).startsWith("first_publish_");
                button.setEnabled(!firstPublishOption || publishAvailable);
                button.setAlpha(firstPublishOption && !publishAvailable ? 0.5f : 1f);
                // A checked option that has just been disabled is unchecked, so the fallback below
                // can pick another button.
                if (firstPublishOption && !publishAvailable && button.isChecked()) {
                    rewards.clearCheck();
                }
            }
            // -1 is RadioGroup's value for no selection, which covers both the clear above and a
            // group that started with nothing checked.
            if (rewards.getCheckedRadioButtonId() == -1 && rewards.getChildCount() > 0) {
                rewards.check(rewards.getChildAt(0).getId());
            }
            ViewGroup records = (ViewGroup) field(fragment, "submissions");
            // The panel goes into the grandparent of the submissions view; a wrong cast or a
            // missing parent is caught by the outer catch.
            ViewGroup content = (ViewGroup) records.getParent().getParent();
            // The tag lets a repeated bind remove the earlier panel instead of stacking a new one
            // under it.
            View existing = content.findViewWithTag("invite-bottom-records");
            if (existing != null) content.removeView(existing);
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setTag("invite-bottom-records");
            int pad = Math.round(12f * context.getResources().getDisplayMetrics().density);
            GradientDrawable border = new GradientDrawable();
            border.setColor(NativeAudioTheme.color("panel", 0xff263341));
            // The 12dp pixel padding is reused as the corner radius, and the stroke below is 1 px
            // wide.
            border.setCornerRadius(pad);
            border.setStroke(1, NativeAudioTheme.color("text", 0xffeeeeee));
            container.setBackground(border);
            container.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = pad;
            content.addView(container, params);
            render(fragment, container, data);
        } catch (Exception e) {
            Log.e("NativeInvitePaging", "Unable to bind invitation controls", e);
        }
    }

    private static void render(Object fragment, LinearLayout container, JSONObject data) throws Exception {
        Context context = container.getContext();
        // Clearing first lets load call render again on the same panel without leaving old rows
        // behind.
        container.removeAllViews();
        JSONObject pager = data.optJSONObject("pagination");
        if (pager == null) pager = new JSONObject();
        // Missing pagination gives page 1 of 1, which disables both page buttons.
        int page = pager.optInt("page", 1);
        int pages = pager.optInt("total_pages", 1);
        container.addView(text(context, pager.optInt("total", 0) + " 条 · 每页最多5条"));
        JSONArray records = data.optJSONArray("records");
        if (records == null || records.length() == 0) {
            container.addView(text(context, "暂无邀请记录"));
        } else {
            // At most five records are shown, even if the response has more.
            for (int index = 0; index < Math.min(5, records.length()); index++) {
                JSONObject record = records.optJSONObject(index);
                if (record == null) continue;
                // For example, {username:"a", status_text:"ok", referrer_tokens:3, created_at:"t"}
                // gives the text "a · ok · +3" with "t" on a second line.
                container.addView(text(context,
                    record.optString("username", "***") + " · " + record.optString("status_text")
                        + " · +" + record.optInt("referrer_tokens") + "\n"
                        + record.optString("created_at")));
            }
        }
        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(controls, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button previous = new Button(context);
        previous.setText("上一页");
        // With page 2 of 3, both buttons are enabled; with page 1 of 1, neither is.
        previous.setEnabled(page > 1);
        controls.addView(previous);
        TextView indicator = text(context, page + " / " + pages);
        controls.addView(indicator, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button next = new Button(context);
        next.setText("下一页");
        next.setEnabled(page < pages);
        controls.addView(next);
        // Each lambda keeps the page value of this render; after a reload the new buttons keep the
        // new page.
        previous.setOnClickListener(view -> load(fragment, container, page - 1));
        next.setOnClickListener(view -> load(fragment, container, page + 1));
    }

    private static void load(Object fragment, LinearLayout container, int page) {
        try {
            NativeApiClient api = (NativeApiClient) field(fragment, "api");
            // Only direct children of the panel are toggled, disabled while the request is pending
            // and enabled again in the callback whatever the outcome.
            for (int index = 0; index < container.getChildCount(); index++) {
                container.getChildAt(index).setEnabled(false);
            }
            // The request path is the result of decryptString followed by the page number.
            api.get(NativePayloadProtection.decryptString("")
                    + page, response -> {
                for (int index = 0; index < container.getChildCount(); index++) {
                    container.getChildAt(index).setEnabled(true);
                }
                if (response.isSuccessful()) {
                    // On success the panel is rebuilt from the new page's data, which also resets
                    // the buttons for that page.
                    try { render(fragment, container, response.data); }
                    catch (Exception ignored) {
                        Toast.makeText(container.getContext(), "", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(container.getContext(), response.message(""),
                        Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ignored) {
            Toast.makeText(container.getContext(), "", Toast.LENGTH_SHORT).show();
        }
    }
}
