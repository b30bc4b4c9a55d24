package cn.ka587.xingling;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePhonePages {

    /**
     * Lists bound devices with label, online state, link and ID. Each device gets a note-edit row
     * and an unbind button, and a successful change reopens the whole page.
     */
    static void showDeviceConsole(Context c, NativeApiClient client) {
        Glass.Surface p = new Glass.Surface(c, "设备与连接", "");
        Glass.note(p.body, "正在读取设备…");
        client.get("/api/plugins/phone/devices", r -> {
            // Replies can arrive after the dialog is closed, so nothing is drawn into a dismissed
            // page.
            if (!p.dialog.isShowing()) return;
            p.body.removeAllViews();
            if (!r.isSuccessful()) {
                Glass.note(p.body, r.message("读取设备失败"));
                return;
            }
            JSONArray devices = r.data.optJSONArray("devices");
            if (devices == null || devices.length() == 0) {
                Glass.note(p.body, "尚未绑定设备。请返回 MCP 手机控制，完成授权后绑定当前手机。");
                return;
            }
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device == null) continue;
                LinearLayout hero = Glass.hero(p.body);
                Glass.heroTitle(hero, deviceTitle(c, device), "手机");
                Glass.gap(hero, 10);
                if (isCurrentPhone(c, device.optString("device_id")))
                    hero.addView(Glass.pill(c, "当前手机", 0xFF6FE3B4));
                hero.addView(Glass.pill(c,
                        device.optBoolean("online") ? "手机在线" : "手机离线",
                        device.optBoolean("online") ? 0xFF6FE3B4 : 0xFF71808F));
                Glass.note(hero, deviceLink(device));
                Glass.note(hero, "设备 ID：" + device.optString("device_id"));
                LinearLayout actions = Glass.group(p.body);
                new Glass.Row(actions, "编辑手机备注",
                        "备注会同步显示在连接状态与人设选择中", "", Glass.CYAN, () -> editDeviceLabel(c, client, device,
                        () -> { p.dialog.dismiss(); showDeviceConsole(c, client); }));
                // The device ID is URI-encoded because it becomes a path segment. On failure the
                // page stays as it is and only a toast is shown.
                Glass.button(p.body, "解除绑定", true, () -> confirm(c)
                        .setTitle("解除此手机绑定？")
                        .setMessage(deviceLink(device)
                                + "\n撤销该设备使用权并请求停止任务，不清除聊天或记忆。停止以本机回执为准。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("解除绑定", (d, w) -> client.delete("/api/plugins/phone/devices/"
                                        + Uri.encode(device.optString("device_id")),
                                deleted -> {
                                    if (deleted.isSuccessful()) {
                                        p.dialog.dismiss();
                                        showDeviceConsole(c, client);
                                    } else Toast.makeText(
                                            c, deleted.message("撤销失败"), Toast.LENGTH_LONG).show();
                                })).show());
                Glass.gap(p.body, 16);
            }
            Glass.note(p.body, "系统权限与运行偏好统一在 MCP 手机控制管理，"
                    + "不按设备重复显示本机授权状态。不显示或复制一次性配对码；撤销不能撤回已经发生的操作。");
        });
    }

    /**
     * Lists active and finished tasks. It polls every 4 seconds while the dialog is showing and
     * also refreshes on the "刷新" button and after every command.
     */
    static void showTaskConsole(Context c, NativeApiClient client) {
        Glass.Surface p = new Glass.Surface(c, "手机任务", "");
        p.right.setVisibility(View.VISIBLE);
        p.right.setText("刷新");
        // Filled asynchronously and possibly after the first task list is drawn. Until then names
        // fall back to the task's persona_name, then to the raw persona_id.
        Map<String, String> personas = new HashMap<>();
        client.get("/api/plugins/phone", info -> {
            if (!info.isSuccessful() || info.data == null) return;
            JSONObject values = info.data.optJSONObject("personas");
            if (values == null) return;
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject item = values.optJSONObject(id);
                if (item != null) personas.put(id, item.optString("name", id));
            }
        });

        Handler clock = new Handler(Looper.getMainLooper());
        // A one-element holder lets the refresh lambda call itself from the command callbacks
        // nested inside it.
        Runnable[] ref = new Runnable[1];
        // Skips a refresh while one is still in flight, so the 4-second tick and a manual refresh
        // never stack requests.
        boolean[] busy = new boolean[]{false};
        ref[0] = () -> {
            if (!p.dialog.isShowing() || busy[0]) return;
            busy[0] = true;
            client.get("/api/plugins/phone/tasks", response -> {
                busy[0] = false;
                if (!p.dialog.isShowing()) return;
                // Read before removeAllViews, because clearing the content resets the scroll. This
                // requires body to be a direct child of a ScrollView.
                int keepY = ((ScrollView) p.body.getParent()).getScrollY();
                p.body.removeAllViews();
                if (!response.isSuccessful()) {
                    Glass.note(p.body, response.message("读取任务失败"));
                    return;
                }
                JSONArray tasks = response.data.optJSONArray("tasks");
                ArrayList<JSONObject> active = new ArrayList<>();
                ArrayList<JSONObject> finished = new ArrayList<>();
                // Only these four statuses count as finished. Any other value, including an empty
                // or missing status, is listed as running.
                if (tasks != null) for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task = tasks.optJSONObject(i);
                    if (task == null) continue;
                    String status = task.optString("status");
                    if (Arrays.asList("done", "failed", "cancelled", "expired")
                            .contains(status)) finished.add(task); else active.add(task);
                }
                Glass.section(p.body, "正在执行", active.size() + " 个");
                if (active.isEmpty()) Glass.note(p.body, "当前没有执行中的任务");
                for (JSONObject task : active) {
                    LinearLayout hero = Glass.hero(p.body);
                    String pid = task.optString("persona_id");
                    String who = personas.getOrDefault(pid, task.optString("persona_name", pid));
                    String tid = task.optString("task_id");
                    TextView goal = Glass.text(p.c, task.optString("goal"), 15, Glass.ink());
                    goal.setTypeface(null, Typeface.BOLD);
                    goal.setMaxLines(3);
                    hero.addView(goal);
                    Glass.note(hero, statusLabel(task.optString("status")) + " · " + who);
                    ProgressBar progress = new ProgressBar(p.c, null, android.R.attr.progressBarStyleHorizontal);
                    progress.setIndeterminate(true);
                    progress.setProgressTintList(ColorStateList.valueOf(Glass.CYAN));
                    progress.setIndeterminateTintList(ColorStateList.valueOf(Glass.CYAN));
                    hero.addView(progress, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 6)));
                    Glass.note(hero, "进度依据本机回执，不估算完成百分比");
                    new Glass.Row(hero, "查看过程与任务详情", "工具步骤、结果与补充要求", "", Glass.CYAN,
                            () -> new Page(c, client, pid, who, "任务详情").task(tid));
                    Glass.button(hero, "请求停止", true, () -> confirm(c)
                            .setTitle("请求停止此任务？")
                            .setMessage("停止以设备回执为准，不撤回已发生操作。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("请求停止", (d, w) -> {
                                // JSONObject.put declares a checked JSONException. If it is
                                // thrown, no request is sent and nothing is shown.
                                try {
                                    JSONObject body = new JSONObject().put("kind", "cancel");
                                    client.post("/api/plugins/phone/tasks/" + Uri.encode(tid) + "/command", body, command -> {
                                        Toast.makeText(c, command.isSuccessful() ? "已请求停止，等待实际回执"
                                                : command.message("停止失败"), Toast.LENGTH_LONG).show();
                                        // Refreshes whether or not the stop request succeeded, so
                                        // the list reflects the server's state.
                                        ref[0].run();
                                    });
                                } catch (Exception ignored) {
                                }
                            }).show());
                    Glass.gap(p.body, 12);
                }

                // Captured for the deferred scroll restore at the end of this render.
                int finishedScrollY = keepY;
                Glass.section(p.body, "最近", finished.size() + " 条");
                if (!finished.isEmpty()) Glass.button(p.body, "清空最近任务", true, () -> confirm(c)
                        .setTitle("清空最近任务？")
                        .setMessage("仅移除已结束的任务记录。运行中的任务、聊天、已保存的技能和操作记忆都保留。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清空记录", (d, w) -> client.delete("/api/plugins/phone/tasks/history", cleared -> {
                            Toast.makeText(c, cleared.isSuccessful() ? "已清空最近任务"
                                    : cleared.message("清空失败，请重试"), Toast.LENGTH_LONG).show();
                            ref[0].run();
                        })).show());
                LinearLayout history = Glass.group(p.body);
                for (JSONObject task : finished) {
                    String pid = task.optString("persona_id");
                    String who = personas.getOrDefault(pid, task.optString("persona_name", pid));
                    String status = task.optString("status");
                    Glass.Row row = new Glass.Row(history, task.optString("goal"),
                            who + " · " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                                    .format(new Date((long) (task.optDouble("created_at") * 1000))) + " · "
                                    + (task.optBoolean("verified") ? "已核验" : "未核验"),
                            "done".equals(status) ? (task.optBoolean("verified") ? "完成" : "未核验") : statusLabel(status),
                            "done".equals(status) && task.optBoolean("verified") ? 0xFF6FE3B4 : 0xFFFFC46B,
                            () -> new Page(c, client, pid, who, "任务详情").task(task.optString("task_id")),
                            task.optBoolean("verified") ? "确认" : "记录");
                    // Long press deletes one record. The persona_id goes in the query,
                    // URI-encoded, alongside the task ID in the path.
                    row.setOnLongClickListener(view -> {
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        confirm(c).setTitle("删除这条任务记录？")
                                .setMessage("保留已保存的技能与操作记忆。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("删除记录", (d, w) -> client.delete("/api/plugins/phone/tasks/"
                                                + Uri.encode(task.optString("task_id")) + "?persona_id="
                                                + Uri.encode(pid),
                                        deleted -> {
                                            Toast.makeText(c, deleted.isSuccessful() ? "已删除任务记录"
                                                    : deleted.message("删除失败"), Toast.LENGTH_LONG).show();
                                            ref[0].run();
                                        })).show();
                        // Consumes the long press so the row's click action does not also fire.
                        return true;
                    });
                }
                if (finished.isEmpty())
                    Glass.note(p.body, "暂无历史任务，不展示示例记录");
                Glass.note(p.body, "页面文字或截图可能发给所选模型。停止不受权限设置限制。");
                // Posted so the scroll is restored after the new content has been laid out.
                // Restoring it earlier would clamp against an empty body.
                p.body.post(() -> ((ScrollView) p.body.getParent()).scrollTo(0, finishedScrollY));
            });
        };
        p.right.setOnClickListener(v -> ref[0].run());
        // Reschedules itself only while the dialog is showing. A closed dialog ends the loop at
        // the next tick.
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!p.dialog.isShowing()) return;
                ref[0].run();
                clock.postDelayed(this, 4_000);
            }
        };
        p.body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Drops the pending tick when the page leaves the window, so no refresh runs
                // against a detached view.
                clock.removeCallbacksAndMessages(null);
            }
        });
        clock.post(tick);
    }

    /**
     * Opens a native settings or diagnostics screen inside this app and passes the current theme
     * colours as extras.
     */
    public static void launchLocal(Context c, String page) {
        // Every page except permissions, helper and selfcheck is redirected to permissions until
        // permissionsReady passes.
        if (!"permissions".equals(page) && !"helper".equals(page)
                && !"selfcheck".equals(page) && !permissionsReady(c)) {
            page = "permissions";
        }
        // developer and selfcheck go to the diagnostics activity. Everything else goes to the
        // settings activity.
        String cls = "developer".equals(page) || "selfcheck".equals(page)
                ? "com.pelberio.mika.bridge.PhoneDiagnosticsActivity"
                : "com.pelberio.mika.bridge.PhonePluginSettingsActivity";
        Intent intent = new Intent().setClassName(c.getPackageName(), cls)
                .putExtra("page", page);
        intent.putExtra("phone_text", textColor())
                .putExtra("phone_background", background())
                .putExtra("phone_panel", panel())
                .putExtra("phone_accent", accent())
                .putExtra("phone_muted", color("MUTED", 0xFF929AA8));
        // A build without the target activity makes startActivity throw. A toast is shown instead
        // of crashing.
        try {
            c.startActivity(intent);
        } catch (Exception error) {
            Toast.makeText(c, "当前测试包未包含原生设置页", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the live process screen only if the task belongs to personaId and that persona allows
     * showing the process.
     */
    public static void openProcess(Context client, NativeApiClient api,
                                   String personaId, String tid) {
        // Missing IDs return silently with no toast.
        if (personaId == null || personaId.isEmpty() || tid == null || tid.isEmpty()) return;
        api.get("/api/plugins/phone/tasks/" + Uri.encode(tid), tr -> {
            // A failed lookup and a task owned by another persona get the same message, so the
            // reply does not reveal which case happened.
            if (!tr.isSuccessful() || !personaId.equals(tr.data.optString("persona_id"))) {
                Toast.makeText(client, "当前账号或角色不能查看此任务", Toast.LENGTH_LONG).show();
                return;
            }
            api.get("/api/plugins/phone/personas/"
                    + Uri.encode(personaId) + "/settings", sr -> {
                // A missing show_process counts as on. A failed settings request is treated as
                // off.
                if (!sr.isSuccessful() || !sr.data.optBoolean("show_process", true)) {
                    Toast.makeText(client, "过程显示已关闭；可在自动操作设置中单独开启",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent().setClassName(client.getPackageName(),
                        "com.pelberio.mika.bridge.PhoneTaskProcessActivity")
                        .putExtra("task_id", tid).putExtra("show_process", true);
                intent.putExtra("phone_text", textColor())
                        .putExtra("phone_background", background())
                        .putExtra("phone_panel", panel())
                        .putExtra("phone_accent", accent())
                        .putExtra("phone_muted", color("MUTED", 0xFF929AA8));
                try {
                    client.startActivity(intent);
                } catch (Exception error) {
                    Toast.makeText(client, "当前测试包未包含运行过程页", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Only these two statuses need action on the phone itself.
     */
    static boolean needsHandoff(String status) {
        return "waiting_on_phone".equals(status) || "waiting_confirmation".equals(status);
    }

    /**
     * tid and personaId must be non-null because equals is called on them. A null task just yields
     * false.
     */
    static boolean localHandoffTask(Context c, String personaId, String tid, JSONObject task) {
        return task != null
                && tid.equals(task.optString("task_id"))
                && personaId.equals(task.optString("persona_id"))
                && isCurrentPhone(c, task.optString("device_id"))
                && needsHandoff(task.optString("status"));
    }
}
