/*
 * Builds a tappable bot switcher on a host screen, reaching the host's fields and methods only
 * through reflection by name. prepare reads the host's official bot list and picks the bot whose
 * id matches the stored selection, or else the first valid one. It writes that choice back through
 * choose and appends a trigger row to the host's content layout. Tapping the row opens a
 * single-choice dialog, and picking a different bot runs choose again and then the host's render
 * method. The host fields selectedBotId, selectedBot, creatingNew and destroyed are the shared
 * state, and choose always runs before render.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adds a selector for the official QQ bot to the QQ screen, reaching the host's state by reflection. */
public final class NativeQqBotSelector {

    private NativeQqBotSelector() {}

    /**
     * getDeclaredField searches only the host's own runtime class, so a field inherited from a
     * superclass raises NoSuchFieldException.
     */
    private static Field field(Object host, String name) throws ReflectiveOperationException {
        Field value = host.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value;
    }

    /**
     * An exception thrown inside the invoked method arrives wrapped in InvocationTargetException,
     * which is a ReflectiveOperationException.
     */
    private static void call(Object host, String name) throws ReflectiveOperationException {
        Method method = host.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(host);
    }

    /**
     * A missing or non-numeric id becomes "0", which selected and prepare treat as invalid.
     */
    private static String id(JSONObject bot) {
        return String.valueOf(bot.optLong("id", 0));
    }

    /**
     * The host's selectedBotId must hold a String for the comparison to match; for example, id 42
     * matches only "42". Ids of 0 or below never count as selected, and any reflection failure
     * reads as not selected.
     */
    public static boolean selected(Object host, JSONObject bot) {
        try {
            return bot != null && bot.optLong("id", 0) > 0
                    && id(bot).equals(field(host, "selectedBotId").get(host));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * A blank remark falls back to the app_id, or to the numeric id when app_id is absent.
     */
    private static String name(JSONObject bot) {
        String remark = bot.optString("remark", "").trim();
        return remark.isEmpty() ? "机器人 " + bot.optString("app_id", id(bot)) : remark;
    }

    /**
     * initializePersonaSelection runs last, so it sees the new id and object and a cleared
     * creatingNew.
     */
    private static void choose(Object host, JSONObject bot) throws ReflectiveOperationException {
        field(host, "selectedBotId").set(host, id(bot));
        field(host, "selectedBot").set(host, bot);
        field(host, "creatingNew").setBoolean(host, false);
        call(host, "initializePersonaSelection");
    }

    public static void prepare(Object host, JSONObject bot) {
        try {
            LinearLayout content = (LinearLayout) field(host, "content").get(host);
            JSONArray officials = (JSONArray) field(host, "officials").get(host);
            List<JSONObject> items = new ArrayList<>();
            JSONObject selected = null;
            // A null officials array yields no items, and null entries or ids of 0 or less are
            // skipped.
            for (int i = 0; officials != null && i < officials.length(); i++) {
                JSONObject candidate = officials.optJSONObject(i);
                if (candidate == null || candidate.optLong("id", 0) <= 0) {
                    continue;
                }
                items.add(candidate);
                // If several entries match, the last one wins.
                if (selected(host, candidate)) {
                    selected = candidate;
                }
            }
            // With no valid bots, nothing is chosen and no trigger row is added.
            if (items.isEmpty()) {
                return;
            }
            if (selected == null) {
                selected = items.get(0);
            }
            // The choice is written back even when unchanged, so the host holds a valid selection
            // once prepare returns.
            choose(host, selected);

            Context context = content.getContext();
            // This converts 12 dp to pixels; for example, density 2.0 gives 24 px padding and
            // corners and a 96 px minimum height.
            int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
            TextView trigger = new TextView(context);
            trigger.setText(name(selected) + "  ▾");
            trigger.setTextSize(17);
            trigger.setTextColor(NativeQqGroupManagement.foreground("text", 0xffeef2f7));
            trigger.setSingleLine(true);
            trigger.setEllipsize(TextUtils.TruncateAt.END);
            trigger.setGravity(Gravity.CENTER_VERTICAL);
            trigger.setPadding(padding, padding, padding, padding);
            trigger.setMinHeight(padding * 4);
            trigger.setContentDescription("切换QQ机器人，当前：" + name(selected));
            GradientDrawable field = new GradientDrawable();
            field.setCornerRadius(padding);
            field.setColor(NativeQqGroupManagement.background());
            trigger.setBackground(field);
            NativeQqGlass.apply(trigger, false);
            content.addView(trigger, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // items is captured here, so the dialog lists only bots present when prepare ran.
            trigger.setOnClickListener(clicked -> {
                // Clicks are ignored after the row has left the window.
                if (!trigger.isAttachedToWindow()) {
                    return;
                }
                trigger.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                String[] labels = new String[items.size()];
                // The preselected row is recomputed on each open, because an earlier pick may have
                // changed the host's selection.
                int initial = 0;
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.get(i);
                    labels[i] = name(item) + " · " + item.optString("app_id", id(item));
                    if (selected(host, item)) {
                        initial = i;
                    }
                }
                ArrayAdapter<String> choices = new ArrayAdapter<String>(
                        context, android.R.layout.simple_list_item_single_choice, labels) {
                    @Override
                    public View getView(int position, View convert, ViewGroup parent) {
                        CheckedTextView checkbox = (CheckedTextView) super.getView(
                                position, convert, parent);
                        checkbox.setTextColor(NativeQqGroupManagement.foreground(
                                "text", 0xffeeeeee));
                        checkbox.setCheckMarkTintList(ColorStateList.valueOf(
                                NativeQqGroupManagement.foreground("accent", 0xff07c160)));
                        checkbox.setBackgroundColor(NativeQqGroupManagement.background());
                        checkbox.setMinHeight(Math.round(56 * context.getResources()
                                .getDisplayMetrics().density));
                        checkbox.setMaxLines(3);
                        return checkbox;
                    }
                };

                AlertDialog dialog = NativeQqGroupManagement.themedDialog(context)
                        .setTitle("切换QQ机器人")
                        .setSingleChoiceItems(choices, initial, (chooser, which) -> {
                            // Dismissing first closes the dialog even when the pick is then
                            // ignored or fails.
                            chooser.dismiss();
                            if (!trigger.isAttachedToWindow()) {
                                return;
                            }
                            trigger.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            JSONObject chosen = items.get(which);
                            // Picking the already selected bot does nothing.
                            if (selected(host, chosen)) {
                                return;
                            }
                            try {
                                // Nothing changes once the host reports itself destroyed.
                                if (field(host, "destroyed").getBoolean(host)) {
                                    return;
                                }
                                choose(host, chosen);
                                // render is looked up by its JSONObject parameter type and
                                // receives the bot passed to prepare.
                                Method render = host.getClass().getDeclaredMethod(
                                        "render", JSONObject.class);
                                render.setAccessible(true);
                                render.invoke(host, bot);
                            } catch (ReflectiveOperationException ignored) {
                                Toast.makeText(context, "切换失败，请重新打开QQ页面",
                                        Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                // Glass styling is applied on show, once the dialog's window exists.
                dialog.setOnShowListener(shown -> NativeQqGlass.dialog(dialog));
                dialog.show();
            });
        } catch (ReflectiveOperationException e) {
            // Failures while building the selector surface as an unchecked exception, whereas
            // failures during a dialog pick only show a toast.
            throw new IllegalStateException("QQ screen selection contract changed", e);
        }
    }
}
