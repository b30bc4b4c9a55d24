package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePhonePages {

    /**
     * One dialog screen. Navigation builds a new Page, and async callbacks check alive() before
     * touching its views.
     */
    static final class Page {
        LinearLayout rows;
        Page ownerParent;
        int ownerRevision = 0;
        final Context c;
        final NativeApiClient api;
        final Dialog dialog;
        final LinearLayout body;
        final TextView state;
        final String persona, name, path;

        /**
         * Maps an action code to its display label; any unlisted code gets the generic tool label.
         */
        String operationLabel(String action) {
            switch (action) {
                case "observe":
                    return "查看界面";
                case "tap":
                    return "点击";
                case "type_text":
                    return "输入/清除文字（内容不保存）";
                case "scroll":
                    return "滚动/滑动";
                case "open_app":
                    return "打开应用";
                case "open_link":
                    return "打开链接（地址不保存）";
                case "alarm":
                    return "闹钟/计时器工具";
                case "calendar":
                    return "日历工具";
                case "share":
                    return "调用分享入口（不代表已发送）";
                case "wait":
                    return "等待";
                case "ask_user":
                    return "请求本人处理";
                case "back":
                    return "返回/按键";
                default:
                    return "其他工具";
            }
        }

        void hub() {
            info("模型、过程显示、任务与操作记忆仅对当前人设生效。");
            connection();
            row("新任务", "保留当前人设记忆和原聊天；可从任务记录切换查看不同任务", () -> {
                // Permissions are checked on each tap rather than when the hub is built, so a
                // permission revoked later is still caught. The records and memory rows open
                // without this check.
                if (!requirePermissions(c))
                    return;
                new Page(c, api, persona, name, "新任务").newTask(false);
            });
            row("主人模式", "主动闹钟 · 已学习技能使用 · 自主学习", () -> {
                if (!requirePermissions(c)) return;
                new Page(c, api, persona, name, "主人模式").ownerMode();
            });
            row("定时任务", "为当前角色安排手机任务", () -> {
                if (!requirePermissions(c))
                    return;
                new Page(c, api, persona, name, "定时任务").schedules();
            });
            row("自动操作设置", "平台 / 自定义服务商与模型、过程显示", () -> {
                if (!requirePermissions(c))
                    return;
                new Page(c, api, persona, name, "自动操作设置").settings();
            });
            row("任务记录 / 查看过程", "切换查看当前角色的历史任务与执行结果", () -> new Page(c, api, persona, name, "任务记录").tasks());
            row("记忆与技能", "当前人设的本地记忆、个人技能与待确认草稿", () -> {
                // The activity is addressed by explicit class name inside this package. If it
                // fails to start, a toast is shown instead of letting the exception escape the
                // click handler.
                Intent intent = new Intent()
                        .setClassName(c.getPackageName(), "com.pelberio.mika.bridge.PhoneKnowledgeActivity")
                        .putExtra("persona_id", persona);
                try {
                    c.startActivity(intent);
                } catch (Exception error) {
                    Toast.makeText(c, "记忆与技能页面打开失败", Toast.LENGTH_LONG).show();
                }
            });
            row("手机操作记忆", "独立保存手机操作经历，不混入普通聊天回忆", () -> new Page(c, api, persona, name, "手机操作记忆").operationMemory());
            Glass.section(body, "本机设置", "所有人设共用");
            LinearLayout machine = Glass.group(body);
            new Glass.Row(machine, "手机控制 · MCP 插件", "前往 MCP 管理权限、连接人设与悬浮胶囊", "MCP", Glass.VIOLET, () -> openMcp(c));
        }

        // 先二次确认，再把本机连接到当前账号。
        void prepareCurrentPhone() {
            confirm(c).setTitle("连接当前手机？")
                    .setMessage("将本机连接到当前账号后继续选择人设。不会改动其他手机，也不会自行开启任务执行。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton(
                            "继续选择人设",
                            (requestDialog, option) -> NativeBuiltinPlugins.ensureCurrentPhone(c, api, state,
                                    () -> {
                                        if (!alive())
                                            return;
                                        // Runs only after ensureCurrentPhone calls back. The
                                        // persona chooser opens with an empty persona id, since no
                                        // persona is chosen yet.
                                        dialog.dismiss();
                                        new Page(c, api, "", "手机控制", "选择连接人设").choosePersona();
                                    }))
                    .show();
        }

        void choosePersona() {
            // Without permissions the chooser closes rather than staying open with no rows.
            if (!requirePermissions(c)) {
                dialog.dismiss();
                return;
            }
            info("为当前手机选择一个人设。连接后可在自动操作设置中选择平台或已有自定义 API，也可默认跟随人设；切换不会清空聊天或记忆。");
            api.get("/api/plugins/phone", response -> {
                if (!alive())
                    return;
                if (!response.isSuccessful()) {
                    info(response.message("读取人设失败"));
                    return;
                }
                JSONArray devices = response.data.optJSONArray("devices");
                JSONObject connections = response.data.optJSONObject("personas");
                String current;
                // An account with no devices goes straight to connecting this phone. That check
                // runs before the enabled flag, so the enable hint only shows once a device
                // exists.
                if (devices == null || devices.length() == 0) {
                    prepareCurrentPhone();
                    return;
                }
                if (!response.data.optBoolean("enabled")) {
                    info("请返回 MCP 手机控制，完成授权后明确开启账号插件，再选择连接人设。");
                    return;
                }
                current = currentDeviceId(c);
                JSONObject currentDevice = null;
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.optJSONObject(i);
                    if (device != null && current.equals(device.optString("device_id")))
                        currentDevice = device;
                }
                // The empty check is needed because an empty id would equal a device whose
                // device_id is missing, since optString returns an empty string. Both an empty id
                // and an unlisted phone fall back to connecting this phone first.
                if (current.isEmpty() || currentDevice == null) {
                    prepareCurrentPhone();
                    return;
                }
                String deviceTitle = currentDevice.optString("label", Build.MODEL);
                info("当前手机：" + deviceTitle);
                if (connections == null || connections.length() == 0) {
                    info("当前账号没有可用的私人聊天人设，请先在软件里创建。");
                    return;
                }
                Iterator<String> keys = connections.keys();
                while (keys.hasNext()) {
                    String personaId = keys.next();
                    JSONObject personaInfo = connections.optJSONObject(personaId);
                    if (personaInfo == null)
                        continue;
                    String personaName = personaInfo.optString("name", personaId);
                    Glass.Row row = row(
                            personaName,
                            personaInfo.optBoolean("automation_available")
                                    ? "使用现有平台或自定义模型 · "
                                    + personaInfo.optString("provider") + " · " + personaInfo.optString("model")
                                    : "可连接 · 执行任务前请选择可用模型",
                            () -> {
                                if (!requirePermissions(c))
                                    return;
                                confirm(c)
                                        .setTitle("将手机连接给“" + personaName + "”？")
                                        .setMessage("所选手机：" + deviceTitle
                                                + "\n只有此人设可以使用这台手机。原连接人设将自动失去使用权；正在执行的任务会请求停止，等待停止回执后才允许新任务。不会清空聊天或任何人设记忆。")
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("连接此人设", (requestDialog, option) -> {
                                            if (!requirePermissions(c))
                                                return;
                                            try {
                                                // The persona id is URI-encoded so it stays a single
                                                // path segment. JSONObject.put and the post itself
                                                // may throw, and the catch below reports failure
                                                // without claiming a connection.
                                                api.post("/api/plugins/phone/personas/" + Uri.encode(personaId) + "/connection",
                                                        new JSONObject().put("device_id", current).put("consent", true),
                                                        connection -> {
                                                            if (!alive())
                                                                return;
                                                            if (!connection.isSuccessful()) {
                                                                info(connection.message("连接失败，未切换人设"));
                                                                return;
                                                            }
                                                            // The connection is recorded locally before the
                                                            // chooser closes. The hub then opens for the newly
                                                            // connected persona, preferring the server's
                                                            // persona_name over the local one.
                                                            acceptConnection(c, current, connection.data);
                                                            dialog.dismiss();
                                                            new Page(c, api, personaId, connection.data.optString("persona_name", personaName),
                                                                    "插件设置").hub();
                                                        });
                                            } catch (Exception error) {
                                                info("连接失败，请重试；未宣称连接成功");
                                            }
                                        }).show();
                            });
                    // A name-based placeholder is shown at once. The async avatar replaces it only
                    // if the page is still alive and the load produced a drawable.
                    row.avatar(null, personaName);
                    api.loadDrawable("/api/personas/" + Uri.encode(personaId) + "/avatar", avatar -> {
                        if (alive() && avatar != null)
                            row.avatar(avatar, personaName);
                    });
                }
            });
        }

        void connection() {
            final TextView summary = Glass.text(c, "正在读取当前人设的手机连接…", 12, Glass.ink());
            summary.setPadding(dp(c, 3), dp(c, 6), dp(c, 3), dp(c, 14));
            summary.setMaxLines(2);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            // The text is read when tapped, so the dialog shows the full, latest summary rather
            // than the loading text.
            summary.setOnClickListener(view -> confirm(c).setTitle("连接摘要").setMessage(summary.getText())
                    .setPositiveButton("知道了", null).show());
            body.addView(summary);
            api.get("/api/plugins/phone", response -> {
                if (!alive())
                    return;
                if (!response.isSuccessful()) {
                    summary.setText(response.message("连接状态读取失败，请返回后重试"));
                    return;
                }
                JSONArray devices = response.data.optJSONArray("devices");
                StringBuilder text = new StringBuilder();
                if (devices != null)
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject device = devices.optJSONObject(i);
                        JSONObject connection = device == null ? null : device.optJSONObject("connection");
                        // Only entries for this phone that are connected to this page's persona
                        // are listed, one line each. The summary shows at most two lines; the rest
                        // is ellipsized.
                        if (device == null || !currentDeviceId(c).equals(device.optString("device_id"))
                                || connection == null || !persona.equals(connection.optString("persona_id")))
                            continue;
                        if (text.length() > 0)
                            text.append("\n");
                        text.append("当前连接人设：").append(connection.optString("persona_name"))
                                .append(" · ").append(deviceTitle(c, device))
                                .append(device.optBoolean("online") ? " · 手机在线" : " · 手机离线");
                        if ("stopping".equals(connection.optString("state")))
                            text.append(" · 等待停止回执");
                    }
                summary.setText(text.length() > 0 ? text.toString()
                        : "当前人设尚未连接手机，不能使用手机工具。请在 MCP → 手机控制选择手机与人设。");
            });
        }

        /**
         * Keeps only the first child of body and removes everything after it. rows is reset so the
         * next ownerModeData() starts a new group instead of adding to a removed view.
         */
        void clearOwnerRows() {
            if (body.getChildCount() > 1)
                body.removeViews(1, body.getChildCount() - 1);
            rows = null;
        }

        void ownerMode() {
            // Each call bumps the revision, and its response keeps the value it captured. A reply
            // that comes back after a newer ownerMode() call is dropped, so two rebuilds never
            // stack their rows.
            int revision = ++ownerRevision;
            info("正在读取主人模式设置…");
            api.get(path + "/owner-mode", response -> {
                // 只处理最近一次请求的响应
                if (!alive() || revision != ownerRevision)
                    return;
                if (!response.isSuccessful()) {
                    info(response.message("读取主人模式失败"));
                    return;
                }
                ownerModeData(response.data);
            });
        }

        void ownerModeData(JSONObject data) {
            clearOwnerRows();
            info("仅授权当前人设与所选手机，24 小时有效，可随时关闭。统一跟随人设主动消息的触发时机与免打扰；不切换手机，不补跑离线任务。开启自主学习会消耗平台星灵币或自定义 API 额度。");
            JSONArray devices = data.optJSONArray("devices");
            // With no devices, only the MCP entry is shown, and the proactive-message hint at the
            // end is skipped.
            if (devices == null || devices.length() == 0) {
                row("手机控制 · MCP 插件", "请先在 MCP 连接当前人设与授权手机", () -> openMcp(c));
                return;
            }
            for (int index = 0; index < devices.length(); index++) {
                JSONObject device = devices.optJSONObject(index);
                if (device == null)
                    continue;
                String deviceId = device.optString("device_id");
                boolean enabled = device.optBoolean("enabled");
                boolean current = isCurrentPhone(c, deviceId);
                // A device group is reused only while it is still the last child of body. After
                // clearOwnerRows(), or once other views follow it, a fresh group is created below
                // them.
                if (rows == null || body.getChildAt(body.getChildCount() - 1) != rows)
                    rows = Glass.group(body);
                new Glass.Row(rows, deviceTitle(c, device),
                        (device.optBoolean("online") ? "在线" : "离线") + " · "
                                + (enabled ? "已授权 · 有效至 "
                                        + formatTime((long) (device.optDouble("expires_at") * 1000)) : "尚未授权 · 点击分别设置能力"),
                        current ? "当前手机" : (enabled ? "已授权" : "未授权"),
                        current ? 0xFF6FE3B4 : Glass.VIOLET, () -> {
                            Page child = new Page(c, api, persona, name, "主人模式 · 手机权限");
                            // The child device page keeps a reference back to this owner-mode
                            // page.
                            child.ownerParent = this;
                            child.ownerDevice(device);
                        }, "手机");
            }
            // Added after the device rows, so the next clearOwnerRows() removes it along with
            // them.
            info(data.optBoolean("proactive_enabled") ? "已跟随人设主动消息 · 免打扰时间不启动主动操作"
                    : "请先在人设设置中开启主动消息，否则本页授权不会自行执行");
        }
    }
}
