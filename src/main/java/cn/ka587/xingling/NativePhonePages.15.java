package cn.ka587.xingling;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePhonePages {
    static final class Page {
        final Context c;
        final NativeApiClient api;
        final String persona;
        final String name;
        final String path;
        final Dialog dialog;
        final LinearLayout body;
        String ownerDeviceId = "";
        String ownerCapabilityKey = "";
        int ownerRevision = 0;
        boolean ownerSaving = false;
        Page ownerParent;
        LinearLayout rows;

        /**
         * Each call bumps ownerRevision, so a response from an earlier load or from before a save
         * is dropped by the revision check in the callback.
         */
        void loadOwnerCapability(String deviceId, String capability) {
            ownerDeviceId = deviceId;
            ownerCapabilityKey = capability;
            int revision = ++ownerRevision;
            info("正在读取当前人设与手机的设置…");
            api.get(path + "/owner-mode", res -> {
                if (!alive() || revision != ownerRevision) return;
                if (!res.isSuccessful()) {
                    info(res.message("读取设置失败"));
                    return;
                }
                JSONArray devices = res.data.optJSONArray("devices");
                if (devices != null) for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.optJSONObject(i);
                    if (device != null && deviceId.equals(device.optString("device_id"))) {
                        ownerCapability(device, capability);
                        return;
                    }
                }
                info("当前手机已不再连接此人设，请返回 MCP 核对连接。");
            });
        }

        void saveOwnerCapability(JSONObject device, String capability, Boolean enabled, JSONObject numbers) {
            // Only one save runs at a time. A second tap while a post is in flight is dropped, not
            // queued.
            if (ownerSaving) return;
            ownerSaving = true;
            // This invalidates any load still in flight, so its older device snapshot cannot
            // redraw over the result of this save.
            ownerRevision++;
            // The scopes start from what the device already grants. A null enabled leaves them
            // unchanged, which lets a limit-only change keep the current scopes.
            HashSet<String> scopes = ownerScopes(device);
            if (enabled != null) {
                if (enabled) scopes.add(capability); else scopes.remove(capability);
            }
            JSONArray ordered = new JSONArray();
            // Scopes are sent in this fixed order, and any scope not listed here is dropped from
            // the request.
            for (String key : new String[]{"alarm", "reuse_skills", "self_learning"}) {
                if (scopes.contains(key)) ordered.put(key);
            }
            try {
                JSONObject body = new JSONObject()
                        .put("device_id", device.optString("device_id"))
                        .put("enabled", !scopes.isEmpty())
                        .put("consent", !scopes.isEmpty())
                        .put("scopes", ordered);
                // Numeric limits are merged after the scope fields, so a key with the same name in
                // numbers overrides them.
                if (numbers != null) {
                    Iterator<String> keys = numbers.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        body.put(key, numbers.get(key));
                    }
                }
                api.post(path + "/owner-mode", body, res -> {
                    // This is cleared before the alive check, so a dialog closed mid-save still
                    // unlocks saving.
                    ownerSaving = false;
                    if (!res.isSuccessful()) {
                        if (alive()) info(res.message("设置未保存，请重试"));
                        return;
                    }
                    ownerAccepted(res.data);
                });
            } catch (Exception e) {
                ownerSaving = false;
                info("设置未保存，请重试");
            }
        }

        void ownerAccepted(JSONObject data) {
            // This drops any load started before the accepted result, so the server's reply
            // becomes the displayed state.
            ownerRevision++;
            if (alive()) {
                if (ownerDeviceId.isEmpty()) ownerModeData(data);
                else {
                    JSONObject current = null;
                    JSONArray devices = data.optJSONArray("devices");
                    if (devices != null) for (int i = 0; i < devices.length(); i++) {
                        JSONObject candidate = devices.optJSONObject(i);
                        if (candidate != null && ownerDeviceId.equals(candidate.optString("device_id"))) {
                            current = candidate;
                            break;
                        }
                    }
                    if (current == null) {
                        clearOwnerRows();
                        info("当前手机已不再连接此人设，请返回 MCP 核对连接。");
                    } else if (ownerCapabilityKey.isEmpty()) ownerDevice(current);
                    else ownerCapability(current, ownerCapabilityKey);
                }
            }
            // The result is passed up the chain of parent pages for the same persona, so the
            // device list redraws with the new scopes as well.
            if (ownerParent != null && persona.equals(ownerParent.persona)) ownerParent.ownerAccepted(data);
        }

        void ownerProposal(JSONObject proposal, boolean confirmed) {
            try {
                api.post(path + "/owner-proposals/" + Uri.encode(proposal.optString("proposal_id")),
                        new JSONObject().put("confirm", confirmed), res -> {
                    if (!alive()) return;
                    if (!res.isSuccessful()) {
                        info(res.message("此建议未执行"));
                        return;
                    }
                    dialog.dismiss();
                    // The current dialog is replaced by a fresh owner-mode page rather than
                    // updated in place.
                    new Page(c, api, persona, name, "主人模式").ownerMode();
                });
            } catch (Exception e) {
                info("建议确认失败，未执行");
            }
        }

        String learningSummary(JSONObject device) {
            int times = device.optInt("learning_max_per_24h", 3);
            int seconds = device.optInt("learning_max_seconds", 1800);
            // A value of 0 means no limit. Seconds are shown in whole minutes: 1800 shows as 30,
            // and 90 shows as 1.
            return (times == 0 ? "次数不限" : "每天最多 " + times + " 次") + " · "
                    + (seconds == 0 ? "时长不限" : "每次最多 " + seconds / 60 + " 分钟");
        }

        HashSet<String> ownerScopes(JSONObject device) {
            HashSet<String> values = new HashSet<>();
            // Scopes count only while the device is enabled. A disabled device yields an empty set
            // even if it still lists scopes.
            JSONArray scopes = device.optBoolean("enabled") ? device.optJSONArray("scopes") : null;
            if (scopes == null) return values;
            for (int i = 0; i < scopes.length(); i++) values.add(scopes.optString(i));
            return values;
        }

        void ownerDevice(JSONObject device) {
            ownerDeviceId = device.optString("device_id");
            ownerCapabilityKey = "";
            clearOwnerRows();
            String deviceId = device.optString("device_id");
            boolean current = isCurrentPhone(c, deviceId);
            LinearLayout hero = Glass.hero(body);
            Glass.heroTitle(hero, deviceTitle(c, device), "手机");
            if (current) hero.addView(Glass.pill(c, "当前手机", 0xFF6FE3B4));
            Glass.note(hero, "授权人设：" + name + " · "
                    + (device.optBoolean("online") ? "手机在线" : "手机离线"));
            info("点击能力进入独立设置。统一跟随人设主动消息与免打扰；返回页面不会取消已启动的普通任务。网络始终保持连接。");
            String[] scopes = {"alarm", "reuse_skills", "self_learning"};
            String[] titles = {"主动闹钟", "已学习技能使用", "自主学习"};
            String[] details = {"24 小时最多 " + device.optInt("alarm_max_per_24h", 1) + " 次 · 点击设置",
                    "主动复用本机可用的安全浏览技能", learningSummary(device)};
            HashSet<String> enabledScopes = ownerScopes(device);
            Glass.section(body, "能力授权", "");
            rows = Glass.group(body);
            for (int i = 0; i < scopes.length; i++) {
                final String scope = scopes[i];
                final String title = titles[i];
                boolean enabled = enabledScopes.contains(scope);
                new Glass.Row(rows, title, details[i], enabled ? "已开启" : "已关闭", enabled ? 0xFF6FE3B4 : Glass.CYAN,
                        () -> {
                            Page child = new Page(c, api, persona, name, title);
                            // The child keeps a link to this page so its accepted saves redraw
                            // this list too.
                            child.ownerParent = this;
                            child.loadOwnerCapability(deviceId, scope);
                        }, "alarm".equals(scope) ? "闹钟" : "手机");
            }
        }

        void ownerNumber(JSONObject device, String capability, String key, String title,
                                 int value, int maximum, int scale, boolean unlimited) {
            EditText input = new EditText(c);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setSingleLine(true);
            input.setText(String.valueOf(value));
            input.setTextColor(textColor());
            input.setSelectAllOnFocus(true);
            AlertDialog.Builder dialogBuilder = confirm(c).setTitle(title)
                    .setMessage(unlimited
                            ? "输入 1 至 " + maximum + "，或选择不限。修改自动保存；不限仍受免打扰、撤销授权与安全检查约束。"
                            : "输入 0 至 " + maximum + "，0 表示不主动创建闹钟。修改自动保存，次数按滚动 24 小时统计。")
                    .setView(input)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (d, w) -> {
                        int number;
                        try {
                            // Non-numeric input and values outside the int range both fail here.
                            number = Integer.parseInt(input.getText().toString().trim());
                        } catch (Exception e) {
                            info("请输入有效整数");
                            return;
                        }
                        // When unlimited is allowed, 0 is not typed. It is only sent by the "不限"
                        // button.
                        if (number < (unlimited ? 1 : 0) || number > maximum) {
                            info("请输入范围内的整数");
                            return;
                        }
                        try {
                            saveOwnerCapability(device, capability, null,
                                    new JSONObject().put(key, number * scale));
                        } catch (Exception ignored) {
                        }
                    });
            if (unlimited) dialogBuilder.setNeutralButton("不限", (d, w) -> {
                try {
                    saveOwnerCapability(device, capability, null, new JSONObject().put(key, 0));
                } catch (Exception ignored) {
                }
            });
            dialogBuilder.show();
        }

        void ownerCapability(JSONObject device, String capability) {
            ownerDeviceId = device.optString("device_id");
            ownerCapabilityKey = capability;
            // The first child of body is kept, and everything after it is rebuilt for this
            // capability.
            if (body.getChildCount() > 1) body.removeViews(1, body.getChildCount() - 1);
            rows = null;
            boolean enabled = ownerScopes(device).contains(capability);
            String title = "alarm".equals(capability) ? "主动闹钟"
                    : "self_learning".equals(capability) ? "自主学习" : "已学习技能使用";
            LinearLayout hero = Glass.hero(body);
            Glass.heroTitle(hero, title, "alarm".equals(capability) ? "闹钟" : "手机");
            Glass.note(hero, deviceTitle(c, device) + " · " + name);
            info("沿用当前人设主动消息的触发时机和免打扰。设置自动保存，不会因返回页面中止已创建的普通任务。");
            Glass.section(body, "能力开关", "");
            rows = Glass.group(body);
            new Glass.Row(rows, title, "仅授权当前人设与这台手机",
                    enabled ? "已开启" : "已关闭", enabled ? 0xFF6FE3B4 : Glass.CYAN, () -> {
                        // While the phone is offline, a capability can only be turned off, never
                        // turned on.
                        if (!enabled && !device.optBoolean("online")) {
                            info("手机离线时只能减少已有权限，不能增加授权");
                            return;
                        }
                        confirm(c).setTitle((enabled ? "关闭" : "开启") + title + "？")
                                .setMessage(enabled
                                        ? "关闭会停止此能力的主动任务。已经创建的系统闹钟需在时钟中取消。"
                                        : "授权有效期 24 小时，可随时撤销。仅自动执行安全浏览或主动闹钟；付款、发送及修改数据不在自动授权内。会消耗平台星灵币或自定义 API 额度，不会改变手机联网状态。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton(enabled ? "关闭" : "确认开启", (d, w) -> saveOwnerCapability(device,
                                        capability, !enabled, null))
                                .show();
                    }, "手机");
            if ("alarm".equals(capability)) {
                Glass.section(body, "使用频次", "");
                rows = Glass.group(body);
                int maximum = device.optInt("alarm_max_per_24h", 1);
                new Glass.Row(rows, "24 小时最多次数",
                        "已使用 " + device.optInt("alarm_used_24h", 0) + " 次 · 关闭或删除记录不重置",
                        maximum + " 次", Glass.CYAN, () -> ownerNumber(device, capability,
                        "alarm_max_per_24h", "主动闹钟 · 24 小时上限", maximum, 24, 1, false), "闹钟");
            } else if ("self_learning".equals(capability)) {
                Glass.section(body, "使用额度", "");
                rows = Glass.group(body);
                int times = device.optInt("learning_max_per_24h", 3);
                int seconds = device.optInt("learning_max_seconds", 1800);
                new Glass.Row(rows, "每天最多次数",
                        "已使用 " + device.optInt("learning_used_24h", 0) + " 次 · 滚动 24 小时统计",
                        times == 0 ? "不限" : times + " 次", Glass.CYAN, () -> ownerNumber(device, capability,
                        "learning_max_per_24h", "自主学习 · 每天最多次数", times, 1000, 1, true), "手机");
                new Glass.Row(rows, "每次最长使用时间",
                        "默认 30 分钟，可提前完成；随时可停止",
                        seconds == 0 ? "不限" : seconds / 60 + " 分钟", Glass.CYAN, () -> ownerNumber(device, capability,
                        "learning_max_seconds", "自主学习 · 每次最长分钟", seconds / 60, 1440, 60, true), "闹钟");
                body.addView(label(c, "由人设决定安全浏览与学习目标。不限表示不额外设置次数或时长上限，仍受本次 24 小时授权、人设免打扰、用户新消息、权限及单任务推理安全预算约束。减少时长立即约束正在执行的任务；提高时长只对新任务生效。", 13));
            } else {
                body.addView(label(c, "复用本机已学习的安全浏览技能，每 24 小时最多 2 次，每次最多 3 分钟。需要发送、付款或修改数据的技能须由本人明确发起。", 13));
            }
        }

        void settings() {
            // Without the required permissions, the dialog closes instead of loading settings.
            if (!requirePermissions(c)) {
                dialog.dismiss();
                return;
            }
            loadModelSettings();
        }
    }
}
