package cn.ka587.xingling;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native pages for the phone plugin. Each Page is one dialog tied to a single persona and its API
 * path.
 */
public final class NativePhonePages {

    /**
     * Page state is touched only from the UI callbacks shown here. Every network callback checks
     * alive() first, so a reply that arrives after the page is gone changes nothing.
     */
    static final class Page {
        /**
         * Set by the history list on the detail page it opens, so the detail page knows which list
         * it came from.
         */
        Page historyParent;
        LinearLayout rows;
        boolean taskHistory = false;
        final Context c;
        final NativeApiClient api;
        final String persona;
        final String name;
        final String path;
        final Dialog dialog;
        final LinearLayout body;
        final TextView state;

        // Loads the plugin overview and this persona's settings, then opens the model settings page.
        void loadModelSettings() {
            info("\u8bfb\u53d6\u5f53\u524d\u4eba\u8bbe\u7684\u670d\u52a1\u5546\u548c\u6a21\u578b\u2026");
            api.get("/api/plugins/phone", response -> {
                // The dialog may have closed while the request was running. In that case the reply
                // is dropped.
                if (!alive()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    info(response.message("\u8bfb\u53d6\u670d\u52a1\u5546\u5931\u8d25"));
                    return;
                }
                // The settings request starts only after the plugin overview succeeds.
                // ModelSettings needs both payloads, and a failure in either stops here with its
                // own message.
                api.get(path + "/settings", settingsResponse -> {
                    if (!alive()) {
                        return;
                    }
                    if (!settingsResponse.isSuccessful()) {
                        info(settingsResponse.message("\u8bfb\u53d6\u89d2\u8272\u8bbe\u7f6e\u5931\u8d25"));
                        return;
                    }
                    new ModelSettings(response.data, settingsResponse.data);
                });
            });
        }

        // Lets a label show its whole text over as many lines as needed.
        static void fullName(TextView view) {
            // All three calls are needed. Turning off single-line alone still leaves a line cap or
            // an ellipsis able to cut the text.
            view.setSingleLine(false);
            view.setMaxLines(Integer.MAX_VALUE);
            view.setEllipsize(null);
        }

        // Builds the form for an immediate task or, when scheduled is true, a timed one.
        void newTask(boolean scheduled) {
            // Without the permissions the form is never built and the dialog closes at once.
            if (!NativePhonePages.requirePermissions(c)) {
                dialog.dismiss();
                return;
            }
            info(scheduled ? "\u5355\u6b21/\u6bcf24\u5c0f\u65f6/\u6bcf7\u5929\u3002\u624b\u673a\u987b\u5728\u8ba1\u5212\u65f6\u95f4\u540e2\u5206\u949f\u5185\u5728\u7ebf\u4e14\u63d2\u4ef6\u5df2\u5f00\u542f\uff1b\u9519\u8fc7\u4e0d\u8865\u8dd1\u3002\u5173\u95ed\u63d2\u4ef6\u4f1a\u6682\u505c\u6240\u6709\u8ba1\u5212\uff0c\u91cd\u65b0\u5f00\u542f\u4e0d\u4f1a\u81ea\u52a8\u6062\u590d\u3002"
                    : "\u65b0\u5efa\u4efb\u52a1\u4e0d\u4f1a\u6e05\u7a7a\u5f53\u524d\u4eba\u8bbe\u8bb0\u5fc6\u548c\u539f\u804a\u5929\uff0c\u53ef\u81ea\u7531\u5207\u6362\u67e5\u770b\u4efb\u52a1\uff1b\u4e0d\u662f\u65b0\u5efa\u804a\u5929\u4f1a\u8bdd\u3002");
            if (!scheduled) {
                row("\u5207\u6362\u67e5\u770b\u4efb\u52a1\u8bb0\u5f55",
                        "\u4fdd\u7559\u5f53\u524d\u4eba\u8bbe\u3001\u539f\u804a\u5929\u548c\u8bb0\u5fc6",
                        () -> new Page(c, api, persona, name, "\u4efb\u52a1\u8bb0\u5f55").tasks());
            }
            api.get("/api/plugins/phone", response -> {
                if (!alive()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    info(response.message("\u8bfb\u53d6\u8bbe\u5907\u5931\u8d25"));
                    return;
                }
                // "personas" and the entry for this persona may each be missing. Either case ends
                // in the "unavailable" branch below.
                JSONObject personas = response.data.optJSONObject("personas");
                JSONObject personaInfo;
                if (personas == null) {
                    personaInfo = null;
                } else {
                    personaInfo = personas.optJSONObject(persona);
                }
                if (personaInfo != null && personaInfo.optBoolean("automation_available")) {
                    // Automation can be available for the persona while the plugin itself is off.
                    // The form is not shown until it is on.
                    if (!response.data.optBoolean("enabled")) {
                        info("\u624b\u673a\u63d2\u4ef6\u5c1a\u672a\u5f00\u542f\u3002\u8bf7\u5148\u5230\u63d2\u4ef6\u9875\u9605\u8bfb\u8bf4\u660e\u5e76\u7531\u672c\u4eba\u5f00\u542f\u3002");
                        return;
                    }
                    JSONArray devices = response.data.optJSONArray("devices");
                    ArrayList<String> deviceLabels = new ArrayList<>();
                    ArrayList<String> deviceIds = new ArrayList<>();
                    if (devices != null) {
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject device = devices.optJSONObject(i);
                            JSONObject connection;
                            if (device == null) {
                                connection = null;
                            } else {
                                connection = device.optJSONObject("connection");
                            }
                            // Only devices connected to this persona; immediate tasks also need them online.
                            if (connection != null && "connected".equals(connection.optString("state"))
                                    && persona.equals(connection.optString("persona_id"))
                                    && (scheduled || device.optBoolean("online"))) {
                                // The link text may span several lines. Newlines become separators
                                // so each spinner entry stays on one line.
                                deviceLabels.add(NativePhonePages.deviceTitle(c, device) + " \u00b7 "
                                        + NativePhonePages.deviceLink(device).replace("\n", " \u00b7 "));
                                deviceIds.add(device.optString("device_id"));
                            }
                        }
                    }
                    // No device passed the filter, so nothing is built. There is no fallback to
                    // another persona's device.
                    if (deviceIds.isEmpty()) {
                        info("\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u6388\u6743\u624b\u673a\u3002\u5373\u65f6\u4efb\u52a1\u8981\u6c42\u624b\u673a\u5728\u7ebf\u4e14\u5df2\u8fde\u63a5\u5f53\u524d\u4eba\u8bbe\uff1b\u8bf7\u5230 MCP \u2192 \u624b\u673a\u63a7\u5236\u68c0\u67e5\uff0c\u4e0d\u4f1a\u81ea\u52a8\u5207\u6362\u5230\u5176\u4ed6\u4eba\u8bbe\u7684\u8bbe\u5907\u3002");
                        return;
                    }
                    // With several devices the user has to pick one explicitly.
                    if (deviceIds.size() > 1) {
                        deviceLabels.add(0,
                                "\u8bf7\u9009\u62e9\u6267\u884c\u8bbe\u5907\uff08\u4e0d\u4f1a\u81ea\u52a8\u5207\u6362\uff09");
                        // The empty id keeps deviceIds aligned with deviceLabels by index. The
                        // submit handler treats it as "no choice made".
                        deviceIds.add(0, "");
                    }
                    body.addView(NativePhonePages.label(c, "\u6267\u884c\u8bbe\u5907", 15));
                    Spinner deviceChoice = choices(deviceLabels);
                    EditText goalInput = edit("\u660e\u786e\u5199\u4e0b\u5e0c\u671b\u5f53\u524d\u89d2\u8272\u5b8c\u6210\u7684\u624b\u673a\u4efb\u52a1");
                    // Defaults to one hour from now (3,600,000 ms). Both values sit in one-element
                    // arrays so the lambdas can change them.
                    long[] runAt = {System.currentTimeMillis() + 3600000L};
                    Spinner[] repeatChoice = {null};
                    if (scheduled) {
                        TextView timeButton = NativePhonePages.action(body, "\u9009\u62e9\u6267\u884c\u65f6\u95f4",
                                formatTime(runAt[0]), () -> pickTime(runAt));
                        // Replaces the action's callback so the button's own text also shows the
                        // newly picked time.
                        timeButton.setOnClickListener(clicked -> pickTime(runAt, timeButton));
                        // The order of these three entries must match the interval array used on
                        // submit.
                        repeatChoice[0] = choices(new ArrayList<>(Arrays.asList(new String[]{"\u4ec5\u6267\u884c\u4e00\u6b21",
                                "\u6bcf24\u5c0f\u65f6", "\u6bcf7\u5929"})));
                    }
                    CheckBox consent = new CheckBox(c);
                    consent.setText(scheduled
                            ? "\u6211\u786e\u8ba4\u5728\u6307\u5b9a\u65f6\u95f4\u5141\u8bb8\u5f53\u524d\u89d2\u8272\u6267\u884c\u4ee5\u4e0a\u624b\u673a\u4efb\u52a1\uff0c\u654f\u611f\u6b65\u9aa4\u4ecd\u7531\u672c\u673a\u786e\u8ba4"
                            : "\u6211\u786e\u8ba4\u73b0\u5728\u5411\u6240\u9009\u624b\u673a\u63d0\u4ea4\u4ee5\u4e0a\u4efb\u52a1\uff1b\u53ef\u80fd\u53d1\u9001\u9875\u9762\u6587\u5b57/\u622a\u56fe\u5230\u6240\u9009\u6a21\u578b\u7684\u670d\u52a1\u5546");
                    consent.setTextColor(NativePhonePages.textColor());
                    consent.setButtonTintList(ColorStateList.valueOf(NativePhonePages.accent()));
                    body.addView(consent);
                    // Created once per form. A retry after a failed submit sends the same
                    // request_id.
                    String requestId = UUID.randomUUID().toString();
                    TextView submit = Glass.button(body,
                            scheduled ? "\u4fdd\u5b58\u5b9a\u65f6\u4efb\u52a1"
                            : "\u63d0\u4ea4\u81ea\u52a8\u64cd\u4f5c\u4efb\u52a1", false, () -> {});
                    submit.setOnClickListener(clicked -> {
                        String problem;
                        if (!consent.isChecked()) {
                            problem = "\u9700\u8981\u672c\u4eba\u52fe\u9009\u786e\u8ba4\u540e\u624d\u80fd\u63d0\u4ea4";
                        } else {
                            // Permissions are checked again because they may have been revoked
                            // since the form opened.
                            if (!NativePhonePages.requirePermissions(c)) {
                                return;
                            }
                            String goal = goalInput.getText().toString().trim();
                            if (!goal.isEmpty()) {
                                // Catches the placeholder entry when several devices are listed.
                                if (deviceIds.get(deviceChoice.getSelectedItemPosition()).isEmpty()) {
                                    info("\u8bf7\u660e\u786e\u9009\u62e9\u76ee\u6807\u624b\u673a\uff0c\u4e0d\u4f1a\u81ea\u52a8\u5207\u6362\u8bbe\u5907");
                                    return;
                                }
                                try {
                                    JSONObject request = new JSONObject()
                                            .put("device_id", deviceIds.get(deviceChoice.getSelectedItemPosition()))
                                            .put("goal", goal);
                                    if (scheduled) {
                                        // Time in seconds; interval in seconds for once / daily / weekly.
                                        request.put("at", runAt[0] / 1000.0)
                                                .put("interval",
                                                (new int[]{0, 86400, 604800})[repeatChoice[0].getSelectedItemPosition()])
                                                .put("consent", true);
                                    } else {
                                        // Only immediate tasks carry persona_id and request_id.
                                        // Scheduled ones are already scoped by path.
                                        request.put("persona_id", persona).put("request_id", requestId);
                                    }
                                    // Disabled while the request is in flight to stop double
                                    // submits. It is enabled again only on failure, so a
                                    // successful form cannot be sent twice.
                                    submit.setEnabled(false);
                                    api.post(scheduled ? path + "/schedules" : "/api/plugins/phone/tasks", request,
                                            result -> {
                                        if (!alive()) {
                                            return;
                                        }
                                        if (!result.isSuccessful()) {
                                            submit.setEnabled(true);
                                            info(result.message("\u63d0\u4ea4\u5931\u8d25"));
                                            return;
                                        }
                                        info(scheduled ? "\u5b9a\u65f6\u4efb\u52a1\u5df2\u4fdd\u5b58\uff0c\u4e0d\u4ee3\u8868\u4efb\u52a1\u5df2\u7ecf\u6267\u884c\u3002"
                                                : "\u4efb\u52a1\u5df2\u53d7\u7406\uff0c\u5c1a\u672a\u5b8c\u6210\u3002\u8bf7\u67e5\u770b\u5b9e\u9645\u8fdb\u5ea6\u3002");
                                        if (scheduled) {
                                            row("\u67e5\u770b\u5b9a\u65f6\u4efb\u52a1", "", () -> {
                                                dialog.dismiss();
                                                new Page(c, api, persona, name, "\u5b9a\u65f6\u4efb\u52a1").schedules();
                                            });
                                        } else {
                                            row("\u67e5\u770b\u4efb\u52a1\u8fdb\u5ea6 / \u505c\u6b62", "",
                                                    () -> new Page(c, api, persona, name, "\u4efb\u52a1\u8be6\u60c5")
                                                    .task(result.data.optString("task_id")));
                                        }
                                    });
                                } catch (Exception e) {
                                    submit.setEnabled(true);
                                    info("\u63d0\u4ea4\u5931\u8d25\uff0c\u672a\u66f4\u6539\u6a21\u578b\u8bbe\u7f6e");
                                }
                                return;
                            }
                            problem = "\u8bf7\u8f93\u5165\u5177\u4f53\u4efb\u52a1";
                        }
                        info(problem);
                    });
                    // Leaves before the "automation unavailable" fallback below.
                    return;
                }
                // Shows the server's reason when the persona entry exists but automation is not
                // available.
                info(personaInfo == null ? "\u5f53\u524d\u89d2\u8272\u4e0d\u53ef\u7528"
                        : personaInfo.optString("automation_reason"));
                row("\u81ea\u52a8\u64cd\u4f5c\u8bbe\u7f6e",
                        "\u9009\u62e9\u53ef\u7528\u5e73\u53f0\u6216\u81ea\u5b9a\u4e49\u6a21\u578b\uff0c\u4e5f\u53ef\u8ddf\u968f\u4eba\u8bbe",
                        () -> {
                    if (NativePhonePages.requirePermissions(c)) {
                        new Page(c, api, persona, name, "\u81ea\u52a8\u64cd\u4f5c\u8bbe\u7f6e").settings();
                    }
                });
            });
        }

        String formatTime(long millis) {
            // Uses the device's default time zone and shows minutes only. Seconds are zeroed by
            // pickTime anyway.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
        }

        void pickTime(long[] time) {
            pickTime(time, null);
        }

        // Asks for a date and then a time; stores the result in time[0] and updates target if given.
        void pickTime(long[] time, TextView target) {
            // Starts from the current value so both pickers open preset to it.
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(time[0]);
            new DatePickerDialog(c, (datePicker, year, month, day) -> new TimePickerDialog(c, (timePicker, hour, minute) -> {
                // The DatePicker month is 0-based, the same as Calendar, so it is passed through
                // unchanged. Seconds and milliseconds are zeroed so the stored time falls on a
                // whole minute.
                instance.set(year, month, day, hour, minute, 0);
                instance.set(Calendar.MILLISECOND, 0);
                time[0] = instance.getTimeInMillis();
                if (target != null) {
                    target.setText("\u9009\u62e9\u6267\u884c\u65f6\u95f4\n" + formatTime(time[0]));
                }
            }, instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE), true).show(),
                    instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH))
                    .show();
        }

        void schedules() {
            row("\u65b0\u5efa\u5b9a\u65f6\u4efb\u52a1",
                    "\u53ea\u7ed1\u5b9a\u5f53\u524d\u89d2\u8272\u4e0e\u6240\u9009\u6388\u6743\u624b\u673a",
                    () -> new Page(c, api, persona, name, "\u65b0\u5efa\u5b9a\u65f6\u4efb\u52a1").newTask(true));
            api.get(path + "/schedules", response -> {
                if (!alive()) {
                    return;
                }
                String message;
                if (!response.isSuccessful()) {
                    message = response.message("\u8bfb\u53d6\u5b9a\u65f6\u4efb\u52a1\u5931\u8d25");
                } else {
                    JSONArray scheduleList = response.data.optJSONArray("schedules");
                    // A missing or empty list falls through to the "no schedules" message.
                    if (scheduleList != null && scheduleList.length() != 0) {
                        for (int i = 0; i < scheduleList.length(); i++) {
                            JSONObject schedule = scheduleList.optJSONObject(i);
                            if (schedule != null) {
                                String scheduleId = schedule.optString("id");
                                String goal = schedule.optString("goal");
                                boolean enabled = schedule.optBoolean("enabled");
                                body.addView(NativePhonePages.label(c,
                                        new StringBuilder()
                                        .append(enabled ? "\u5df2\u542f\u7528 \u00b7 "
                                        : "\u5df2\u6682\u505c/\u5355\u6b21\u5df2\u9886\u53d6 \u00b7 ")
                                        .append(formatTime((long) (schedule.optDouble("next_at") * 1000.0))).append("\n")
                                        .append(goal).append("\n").append(schedule.optString("last_result")).toString(), 15));
                                row(enabled ? "\u6682\u505c\u6b64\u8ba1\u5212"
                                        : "\u91cd\u65b0\u786e\u8ba4\u542f\u7528",
                                        "\u91cd\u65b0\u542f\u7528\u4e0d\u4f1a\u8865\u8dd1\u5df2\u8fc7\u671f\u65f6\u95f4",
                                        () -> NativePhonePages.confirm(c)
                                        .setTitle(enabled ? "\u6682\u505c\u5b9a\u65f6\u4efb\u52a1\uff1f"
                                        : "\u786e\u8ba4\u91cd\u65b0\u542f\u7528\u8ba1\u5212\uff1f").setMessage(goal)
                                        .setNegativeButton("\u53d6\u6d88", null)
                                        .setPositiveButton(enabled ? "\u6682\u505c" : "\u786e\u8ba4\u542f\u7528",
                                        (dialogInterface, which) -> {
                                    try {
                                        // Re-enabling also carries the user's renewed consent.
                                        api.put(path + "/schedules/" + scheduleId,
                                                new JSONObject().put("enabled", !enabled).put("consent", !enabled),
                                                result -> {
                                            if (result.isSuccessful()) {
                                                // On success the dialog is closed and a fresh page
                                                // is opened, which reloads the list rather than
                                                // patching rows in place.
                                                this.dialog.dismiss();
                                                new Page(c, api, persona, name, "\u5b9a\u65f6\u4efb\u52a1").schedules();
                                            } else {
                                                info(result.message("\u4fee\u6539\u5931\u8d25"));
                                            }
                                        });
                                    } catch (Exception e) {
                                        info("\u4fee\u6539\u5931\u8d25");
                                    }
                                }).show());
                                // The progress row appears only when the schedule has run at least
                                // once.
                                if (!schedule.optString("last_task").isEmpty()) {
                                    row("\u67e5\u770b\u6700\u8fd1\u6267\u884c\u8fdb\u5ea6", "",
                                            () -> new Page(c, api, persona, name, "\u4efb\u52a1\u8be6\u60c5")
                                            .task(schedule.optString("last_task")));
                                }
                                row("\u5220\u9664\u6b64\u8ba1\u5212",
                                        "\u4e0d\u5220\u9664\u804a\u5929\u3001\u56de\u5fc6\u6216\u5176\u4ed6\u89d2\u8272\u7684\u4efb\u52a1",
                                        () -> NativePhonePages.confirm(c)
                                        .setTitle("\u5220\u9664\u6b64\u5b9a\u65f6\u4efb\u52a1\uff1f").setMessage(goal)
                                        .setNegativeButton("\u53d6\u6d88", null)
                                        .setPositiveButton("\u5220\u9664",
                                        (dialogInterface, which) -> api.delete(path + "/schedules/" + scheduleId, result -> {
                                    if (result.isSuccessful()) {
                                        this.dialog.dismiss();
                                        new Page(c, api, persona, name, "\u5b9a\u65f6\u4efb\u52a1").schedules();
                                    } else {
                                        info(result.message("\u5220\u9664\u5931\u8d25"));
                                    }
                                })).show());
                            }
                        }
                        return;
                    }
                    message = "\u5f53\u524d\u89d2\u8272\u8fd8\u6ca1\u6709\u5b9a\u65f6\u4efb\u52a1";
                }
                info(message);
            });
        }

        // Lists this persona's task history; tap opens details, long press deletes a record.
        void tasks() {
            // Marks the page as a history list and clears previous content, keeping only the
            // status label.
            taskHistory = true;
            body.removeAllViews();
            body.addView(state);
            rows = null;
            // The endpoint is not scoped to this persona. Records are filtered by persona_id
            // below.
            api.get("/api/plugins/phone/tasks", response -> {
                if (!alive()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    info(response.message("\u8bfb\u53d6\u4efb\u52a1\u8bb0\u5f55\u5931\u8d25"));
                    return;
                }
                JSONArray taskList = response.data.optJSONArray("tasks");
                int shown = 0;
                if (taskList != null) {
                    for (int index = 0; index < taskList.length(); index++) {
                        JSONObject taskInfo = taskList.optJSONObject(index);
                        if (taskInfo != null && persona.equals(taskInfo.optString("persona_id"))) {
                            String taskId = taskInfo.optString("task_id");
                            // Counts only this persona's records, so other personas' tasks still
                            // lead to the empty message.
                            shown++;
                            String status = taskInfo.optString("status");
                            Glass.Row historyRow = row(taskInfo.optString("goal"),
                                    "\u70b9\u51fb\u67e5\u770b \u00b7 \u957f\u6309\u5220\u9664\u8bb0\u5f55", () -> {
                                Page page = new Page(c, api, persona, name, "\u4efb\u52a1\u8be6\u60c5");
                                page.historyParent = this;
                                page.task(taskId);
                            }, NativePhonePages.statusTone(status));
                            historyRow.state(NativePhonePages.compactStatus(status), NativePhonePages.statusTone(status));
                            historyRow.setContentDescription("\u4efb\u52a1\u8bb0\u5f55\uff1a" + taskInfo.optString("goal")
                                    + "\uff1b\u957f\u6309\u5220\u9664");
                            historyRow.setOnLongClickListener(view -> {
                                // 0 is HapticFeedbackConstants.LONG_PRESS.
                                view.performHapticFeedback(0);
                                // Returning true consumes the long press so it does not also fire
                                // the click that opens details.
                                deleteTaskHistory(taskId, taskInfo.optString("status"));
                                return true;
                            });
                        }
                    }
                }
                if (shown == 0) {
                    info("\u5f53\u524d\u89d2\u8272\u6682\u65e0\u624b\u673a\u4efb\u52a1\u8bb0\u5f55\u3002\u5c1a\u672a\u6267\u884c\u7684\u4efb\u52a1\u4e0d\u4f1a\u663e\u793a\u4e3a\u5b8c\u6210\u3002");
                }
            });
        }
    }
}
