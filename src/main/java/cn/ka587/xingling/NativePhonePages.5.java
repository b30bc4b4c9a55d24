package cn.ka587.xingling;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePhonePages {
    static final class ControlPanel implements View.OnAttachStateChangeListener {
        final Context c;
        final NativeApiClient api;
        final LinearLayout body;
        final Switch enabled;
        final TextView connection;
        final TextView feedback;
        final Glass.Row permissionRow;
        final TextView permission;
        final Handler handler = new Handler(Looper.getMainLooper());
        boolean closed = false;
        boolean busy = false;
        boolean changing = false;
        boolean serviceReady = false;
        boolean settingsPending = false;
        String role = "";
        String name = "";
        String serviceHint = "";
        int settingsRevision = 0;
        /**
         * Refreshes every 4 seconds on the main looper, and stops rescheduling once closed is
         * true.
         */
        final Runnable tick = new Runnable() {
            @Override public void run() {
                if (closed) return;
                refresh();
                handler.postDelayed(this, 4000);
            }
        };

        ControlPanel(Context ctx, NativeApiClient client, LinearLayout out) {
            Glass.sync();
            c = ctx;
            api = client;
            rememberOverlayApi(ctx, client);
            body = out;
            LinearLayout hero = Glass.hero(out);
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout copy = Glass.column(ctx);
            Glass.heroTitle(copy, "启用手机控制", "手机");
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            enabled = new Switch(ctx);
            enabled.setContentDescription("开启手机控制插件");
            enabled.setEnabled(false);
            enabled.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Glass.CYAN, 0xffdce7ee}));
            row.addView(enabled);
            hero.addView(row);
            connection = Glass.text(ctx, "当前连接人设：正在读取…", 12, Glass.ink());
            connection.setPadding(0, dp(ctx, 9), 0, dp(ctx, 3));
            connection.setMaxLines(2);
            connection.setEllipsize(TextUtils.TruncateAt.END);
            connection.setOnClickListener(v -> NativePhonePages.confirm(ctx).setTitle("设备与人设连接").setMessage(connection.getText()).setPositiveButton("知道了", null).show());
            hero.addView(connection);
            Glass.note(hero, "仅连接的人设可使用手机，本机执行需要明确开启。切换不清空聊天或记忆；敏感步骤仍需本人确认。");
            LinearLayout heroActions = new LinearLayout(ctx);
            heroActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            TextView tutorial = Glass.text(ctx, "▷  查看视频教程", 14, light() ? 0xff087f5b : 0xff6fe3b4);
            tutorial.setGravity(Gravity.CENTER);
            tutorial.setMinHeight(dp(ctx, 48));
            tutorial.setPadding(dp(ctx, 12), 0, 0, 0);
            tutorial.setContentDescription("查看视频教程，在浏览器中打开");
            tutorial.setOnClickListener(v -> openVideoTutorial());
            heroActions.addView(tutorial);
            hero.addView(heroActions);

            Glass.section(out, "权限准备", "统一授权入口");
            LinearLayout permissionCard = Glass.group(out);
            // Summary and status are read once here, at construction.
            permissionRow = new Glass.Row(permissionCard, "按步骤设置权限", permissionSummary(ctx), permissionsReady(ctx) ? "已就绪" : "待授权", permissionsReady(ctx) ? 0xff6fe3b4 : 0xffffc46b, () -> launchLocal(ctx, "permissions"));
            permission = permissionRow.subtitle;

            Glass.section(out, "设备与连接", "一台手机 \u00b7 一个人设");
            LinearLayout connectionCard = Glass.group(out);
            new Glass.Row(connectionCard, "选择连接人设", "一台手机同时只连接一个人设", "", Glass.VIOLET, () -> {
                // Without the service, persona selection is blocked, while the local settings rows
                // stay usable.
                if (!serviceReady) {
                    feedbackView().setText("手机控制服务未就绪，暂不能连接人设；本机权限设置仍可使用");
                    return;
                }
                if (requirePermissions(ctx)) new Page(ctx, api, "", "手机控制", "选择连接人设").choosePersona();
            });
            NativeSharedSkillsEntry.add(connectionCard, ctx, api);

            Glass.section(out, "本机运行设置", "所有人设共用");
            LinearLayout runtime = Glass.group(out);
            new Glass.Row(runtime, "悬浮胶囊", "关闭、仅有任务时显示或一直显示", "", Glass.VIOLET, () -> launchLocal(ctx, "capsule"));
            new Glass.Row(runtime, "任务运行", "操作节奏、步数上限、屏幕常亮与声音", "", Glass.CYAN, () -> launchLocal(ctx, "runtime"));
            new Glass.Row(runtime, "通知", "任务通知与提醒偏好", "", 0xffffc46b, () -> launchLocal(ctx, "notifications"));
            new Glass.Row(runtime, "应用访问", "默认允许，可搜索应用并单独禁用", "", 0xff6fe3b4, () -> launchLocal(ctx, "apps"));

            Glass.section(out, "高级与诊断", "本机设置");
            LinearLayout advanced = Glass.group(out);
            new Glass.Row(advanced, "开发者选项", "执行优化、实验功能与本地日志", "", Glass.VIOLET, () -> launchLocal(ctx, "developer"));
            new Glass.Row(advanced, "兼容性自检", "实际检测 12 项能力，显示结果与处理建议", "", Glass.CYAN, () -> launchLocal(ctx, "selfcheck"));
            feedback = Glass.text(ctx, "", 12, Glass.muted());
            feedback.setPadding(0, dp(ctx, 8), 0, 0);
            out.addView(feedback);
            Glass.note(out, "任务在本机执行；页面文字或截图可能发送至你选择的模型服务商（平台或自定义）。请勿在敏感页面测试。");

            enabled.setOnCheckedChangeListener((b, checked) -> {
                if (changing) return;
                if (!checked) { saveEnabled(false); return; }
                if (!serviceReady) {
                    setChecked(false);
                    feedback.setText("服务器手机控制服务未就绪，未开启执行");
                    return;
                }
                if (!requirePermissions(ctx)) { setChecked(false); return; }
                // Cancel, back-dismiss and the negative button all revert the switch, so it only
                // stays on through saveEnabled.
                confirm(ctx).setTitle("开启手机控制？")
                        .setMessage("只允许你连接并授权的人设使用手机。首次开启会将当前手机连接到你的账号，无需重复绑定。任务会把页面文字或截图发送给你选择的模型；敏感步骤仍需本人确认。开启同时将技能名称、类型、状态、版本与手机品牌型号同步至管理员后台，不上传技能正文、聊天或登录凭据；原先撤回的同步授权保持不变。可随时关闭插件并停止本机执行。")
                        .setNegativeButton("取消", (d, n) -> setChecked(false))
                        .setOnCancelListener(d -> setChecked(false))
                        .setPositiveButton("同意开启", (d, n) -> {
                            // Permissions are checked again on confirm, since they may have
                            // changed while the dialog was open.
                            if (requirePermissions(ctx)) saveEnabled(true); else setChecked(false);
                        }).show();
            });
            body.addOnAttachStateChangeListener(this);
            // Starts the polling loop with an immediate first refresh.
            handler.post(tick);
        }

        TextView feedbackView() { return feedback; }

        void openNewTask() {
            if (!requirePermissions(c)) return;
            api.get("/api/plugins/phone", r -> {
                if (closed) return;
                if (!r.isSuccessful()) { feedback.setText(r.message("读取失败")); return; }
                JSONArray rows = r.data.optJSONArray("devices");
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONObject d = rows.optJSONObject(i);
                    // Only the entry whose device_id matches this phone counts; a connected
                    // persona on another device is ignored.
                    if (d != null && currentDeviceId(c).equals(d.optString("device_id"))) {
                        JSONObject link = d.optJSONObject("connection");
                        if (link != null && "connected".equals(link.optString("state"))) {
                            new Page(c, api, link.optString("persona_id"), link.optString("persona_name"), "新对话与任务").newTask(false);
                            return;
                        }
                    }
                }
                feedback.setText("请先选择连接人设");
            });
        }

        boolean tutorialLoading = false;

        void openVideoTutorial() {
            if (tutorialLoading) return;
            tutorialLoading = true;
            api.get("/api/plugins/phone/tutorial", r -> {
                // The guard is cleared before the closed check, so a later tap can load again even
                // if this response is dropped.
                tutorialLoading = false;
                if (closed) return;
                if (!r.isSuccessful()) {
                    Toast.makeText(c, r.message("教程链接读取失败，请稍后重试"), Toast.LENGTH_LONG).show();
                    return;
                }
                String source = r.data.optString("tutorial_url", "").trim();
                if (source.isEmpty()) {
                    Toast.makeText(c, "管理员尚未配置视频教程，请稍后再试", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    Uri uri = Uri.parse(source);
                    String scheme = uri.getScheme();
                    // Only plain http(s) links with a host, no credentials and no stray characters are opened.
                    boolean safeShape = source.length() <= 2048
                            && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                            && uri.getHost() != null && !uri.getHost().isEmpty()
                            && uri.getUserInfo() == null && source.indexOf('\\') < 0;
                    // Any whitespace or control character anywhere in the link rejects it.
                    if (safeShape) for (int i = 0; i < source.length(); i++) {
                        char ch = source.charAt(i);
                        if (Character.isWhitespace(ch) || Character.isISOControl(ch)) { safeShape = false; break; }
                    }
                    // Rejected links go to the generic catch below, which shows the unusable-link
                    // toast.
                    if (!safeShape) throw new IllegalArgumentException();
                    Intent open = new Intent(Intent.ACTION_VIEW, uri);
                    open.addCategory(Intent.CATEGORY_BROWSABLE);
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                    ResolveInfo selectedBrowser = c.getPackageManager().resolveActivity(selector, 0);
                    // The link is pinned to the default browser only when one resolves and is
                    // exported; otherwise the system picks a handler.
                    if (selectedBrowser != null && selectedBrowser.activityInfo != null && selectedBrowser.activityInfo.exported) {
                        open.setPackage(selectedBrowser.activityInfo.packageName);
                    }
                    try { c.startActivity(open); }
                    catch (ActivityNotFoundException selectedFailure) { open.setPackage(null); c.startActivity(open); }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(c, "未找到可打开链接的浏览器，请先安装浏览器", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(c, "视频教程链接不可用，请联系管理员检查", Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * The changing flag makes the checked-change listener ignore this programmatic change, so
         * reverting the switch never re-enters the enable flow.
         */
        void setChecked(boolean on) { changing = true; enabled.setChecked(on); changing = false; }
        void saveEnabled(boolean on) {
            // Each call takes a new revision, so only the newest request's response is applied.
            // For example, turning off (revision 1) and then on (revision 2) makes the late reply
            // to revision 1 return without touching the switch.
            int revision = ++settingsRevision;
            settingsPending = true;
            // Turning off stops local execution and unchecks the switch at once, before the server
            // answers, so execution never waits on the network.
            if (!on) {
                localExecution(c, false);
                setChecked(false);
                feedback.setText("已停止本机执行，正在同步服务器设置…");
            }
            enabled.setEnabled(false);
            try { api.post("/api/plugins/phone/settings", new JSONObject().put("enabled", on).put("consent", on), r -> {
                if (closed || revision != settingsRevision) return;
                settingsPending = false;
                enabled.setEnabled(true);
                // The switch shows on only when enabling succeeded; a failed enable falls back to
                // off, and a disable always ends off.
                setChecked(on && r.isSuccessful());
                if (r.isSuccessful()) {
                    if (on) NativeBuiltinPlugins.ensureCurrentPhone(c, api, feedback, () -> {
                        if (closed || revision != settingsRevision) return;
                        // Local execution is turned on only after the server accepted the setting
                        // and the current phone was ensured, and only if no newer toggle happened
                        // meanwhile.
                        boolean ready = localExecution(c, true);
                        feedback.setText(ready ? "已开启手机控制，请选择连接人设" : "未开启本机执行，请检查授权后重试");
                        refresh();
                    });
                    else feedback.setText("已关闭插件并停止本机执行");
                } else feedback.setText(on ? r.message("设置失败") : "已停止本机执行；服务器设置未同步，请恢复连接后重试");
                refresh();
            }); } catch (Exception e) { settingsPending = false; enabled.setEnabled(true); setChecked(false); feedback.setText(on ? "设置失败，请重试" : "已停止本机执行；服务器设置未同步，请恢复连接后重试"); }
        }

    }

}
