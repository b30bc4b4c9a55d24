package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePhonePages {

    static final class ChatProcess implements View.OnAttachStateChangeListener {
        boolean closed;
        int generation;
        final Map<String, Card> cards = new LinkedHashMap<>();
        final Map<String, JSONObject> receipts = new HashMap<>();
        boolean sendShots = true;
        final Context c;
        final String name;
        final View root;
        final NativePhoneProcessSession session;

        final class Card {
            final NativePhoneProcessSession.Entry entry;
            final LinearLayout row;
            final LinearLayout bubble;
            final TextView title;
            final TextView role;
            final TextView state;
            final TextView fold;
            final LinearLayout details;
            final TextView goal;
            final TextView preview;
            final TextView hint;
            final TextView open;
            final TextView manage;
            final LinearLayout shots;
            long lastPreview;
            boolean previewBusy;
            int terminalPreviewReads = 0;
            String frameStatus = "";

            void renderVisibility() {
                boolean local = session.visible();
                boolean hasShots = shots.getChildCount() > 0;
                // A card stays visible to a non-local viewer only while screenshots are being sent
                // and at least one frame exists.
                boolean show = local || sendShots && hasShots;
                row.setVisibility(show ? View.VISIBLE : View.GONE);
                ((View) title.getParent()).setVisibility(show ? View.VISIBLE : View.GONE);
                title.setText((local ? "思考 / 执行步骤" : "执行截图")
                        + (entry.expanded ? "" : " · " + compactStatus(entry.status)));
                role.setText(name + (local ? " · 执行过程" : " · 执行截图"));
                role.setVisibility(local && entry.expanded ? View.VISIBLE : View.GONE);
                state.setVisibility(local && entry.expanded ? View.VISIBLE : View.GONE);
                details.setVisibility(show && entry.expanded ? View.VISIBLE : View.GONE);
                goal.setVisibility(local ? View.VISIBLE : View.GONE);
                preview.setVisibility(local ? View.VISIBLE : View.GONE);
                hint.setVisibility(local ? View.VISIBLE : View.GONE);
                open.setVisibility(local ? View.VISIBLE : View.GONE);
                manage.setVisibility(local ? View.VISIBLE : View.GONE);
                // Frames show only when expanded, and either screenshots are sent or the view is
                // local.
                shots.setVisibility(hasShots && entry.expanded && (sendShots || local) ? View.VISIBLE : View.GONE);
            }

            void installLongPress(View target) {
                // Returning true consumes the long press so no click handler also fires.
                target.setOnLongClickListener(v ->{
                    if (closed) return true;
                    confirm(c).setTitle("删除此过程卡片")
                            .setMessage("从本机永久删除此过程卡片，重新进入不会恢复。不删除普通聊天、回忆、手机操作记忆或任务记录，也不会停止正在执行的任务。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除卡片", (d, w) ->{
                                // Removing the receipt alongside the entry keeps the two maps
                                // keyed by the same ids, and mount redraws without the card.
                                session.dismiss(entry.id);
                                receipts.remove(entry.id);
                                mount();
                            }).show();
                    return true;
                });
                // Children with their own touch handling would swallow the press, so the same
                // handler is installed on every descendant.
                if (target instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) target;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        installLongPress(group.getChildAt(i));
                    }
                }
            }

            void update() {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(panel());
                shape.setCornerRadius(dp(c, 14));
                bubble.setBackground(shape);
                title.setTextColor(textColor());
                state.setTextColor(textColor());
                goal.setTextColor(textColor());
                preview.setTextColor(textColor());
                fold.setTextColor(accent());
                open.setTextColor(accent());
                manage.setTextColor(accent());
                hint.setTextColor(color("MUTED", 0xFF929AA8) );
                role.setVisibility(entry.expanded ? View.VISIBLE : View.GONE);
                state.setVisibility(entry.expanded ? View.VISIBLE : View.GONE);
                title.setText((entry.expanded ? "思考 / 执行过程"
                        : "思考 / 执行过程 · " + compactStatus(entry.status)));
                state.setText("手机任务：" + statusLabel(entry.status));
                fold.setText(entry.expanded ? "▾" : "▸");
                fold.setContentDescription(entry.expanded ? "收起执行过程" : "展开执行过程");
                details.setVisibility(entry.expanded ? View.VISIBLE : View.GONE);
                // Goals over 160 characters are cut to 160 plus an ellipsis: a 200-character goal
                // shows its first 160.
                goal.setText(entry.goal.length() > 160 ? entry.goal.substring(0, 160) + "…"
                        : entry.goal);
                if (!entry.preview.isEmpty()) {
                    preview.setText(entry.preview);
                }
                renderVisibility();
                // A collapsed card whose preview and frames already match the current status needs
                // no new read. Skipping it avoids polling every folded card on each update.
                if (!entry.expanded && !entry.preview.isEmpty()
                        && entry.previewStatus.equals(entry.status)
                        && (!sendShots || frameStatus.equals(entry.status))) {
                    return;
                }
                refreshPreview();
            }

            void refreshPreview() {
                boolean local = session.visible();
                // A card that is not shown locally polls only when screenshots are being sent and
                // the task has reached a terminal status. Any card skips a poll while one is still
                // pending or when the last one started under 1800 ms ago.
                if (!local && (!sendShots || !NativePhoneProcessSession.terminal(entry.status))
                        || previewBusy || SystemClock.uptimeMillis() - lastPreview < 1800) {
                    return;
                }
                // Once a terminal task has full text, its preview and frames match the status, and
                // four terminal reads have run, further polls add nothing.
                if (NativePhoneProcessSession.terminal(entry.status) && !entry.fullText.isEmpty()
                        && entry.previewStatus.equals(entry.status)
                        && frameStatus.equals(entry.status) && terminalPreviewReads >= 4) return;
                previewBusy = true;
                lastPreview = SystemClock.uptimeMillis();
                // The generation is captured now so a result that arrives after the process view
                // was closed or rebuilt can be recognised and dropped.
                int expected = generation;
                ValueCallback<String> callback =
                        result ->{
                    // The busy flag is cleared before the staleness check, so a discarded result
                    // still unblocks later polls.
                    previewBusy = false;
                    // The card may have been replaced under the same id by a remount; only the
                    // card currently in the map may apply the result.
                    if (!alive(expected) || cards.get(entry.id) != this) {
                        return;
                    }
                    // Bottom position is read before the text changes, so follow can keep the view
                    // pinned only if the user was already at the bottom.
                    boolean wasBottom = atBottom();
                    try {
                        JSONObject json = new JSONObject(result);
                        updateFrames(json);
                        String text = json.optString("text", "");
                        if (!text.isEmpty()
                                && (json.optBoolean("available", false) || entry.preview.isEmpty())) {
                            session.preview(entry.id, text);
                            session.fullText(entry.id, json.optString("full_text", ""));
                            if (session.visible()) preview.setText(entry.preview);
                        }
                    } catch (Exception ignored) {
                        // On unparseable output the fallback text appears only when there is no
                        // earlier preview to keep.
                        if (entry.preview.isEmpty()) {
                            preview.setText("本机过程暂不可读，可从任务详情查看实际状态。");
                        }
                    }
                    follow(wasBottom);
                    // Terminal tasks get up to four reads in total, spaced 2100 ms apart, to pick
                    // up final text that lands after the status changes.
                    if (NativePhoneProcessSession.terminal(entry.status)
                            && ++terminalPreviewReads < 4) {
                        // The delayed retry rechecks generation and card identity because the card
                        // may be gone by then.
                        root.postDelayed(
                                () ->{
                            if (alive(expected) && cards.get(entry.id) == this) {
                                refreshPreview();
                            }
                        }, 2100);
                    }
                };
                try {
                    // The preview bridge is looked up by name at runtime.
                    Class<?> bridge = Class.forName("com.pelberio.mika.bridge.PhoneProcessPreview");
                    Method load = bridge.getMethod("load", Context.class, String.class,
                            ValueCallback.class);
                    load.invoke(null, c, entry.id, callback);
                } catch (Exception ignored) {
                    previewBusy = false;
                    if (entry.preview.isEmpty()) {
                        preview.setText("本机过程暂不可读，可从任务详情查看实际状态。");
                    }
                }
            }
        }
    }

    static final class Page {
        final Context c;
        final NativeApiClient api;
        final String persona;
        final String name;
        final String path;
        final Glass.Surface surface;
        final Dialog dialog;
        final LinearLayout body;
        final TextView state;
        LinearLayout rows;
        Page historyParent;
        boolean taskHistory = false;
        String ownerDeviceId = "";
        String ownerCapabilityKey = "";
        int ownerRevision = 0;
        boolean ownerSaving = false;
        Page ownerParent;

        Page(Context host, NativeApiClient apiClient, String id, String currentName, String pageTitle) {
            // The page context is themed, while the surface is built from the raw host context.
            c = themed(host);
            api = apiClient;
            persona = id;
            name = currentName;
            // The persona id is URL-encoded because it becomes a path segment.
            path = "/api/plugins/phone/personas/" + Uri.encode(id);
            surface = new Glass.Surface(host, pageTitle, "");
            dialog = surface.dialog;
            body = surface.body;
            state = Glass.text(c,
                            id.isEmpty() ? "请选择下方人设" : "当前人设：" + currentName,
                            12, Glass.muted());
            state.setPadding(dp(c, 3), dp(c, 6), dp(c, 3), dp(c, 12));
            state.setMaxLines(2);
            state.setEllipsize(TextUtils.TruncateAt.END);
            state.setOnClickListener(v -> confirm(c).setTitle("说明").setMessage(state.getText())
                    .setPositiveButton("知道了", null).show());
            body.addView(state);
        }

        /**
         * Async callbacks check this and drop their results once the dialog is gone.
         */
        boolean alive() {
            return dialog.isShowing();
        }

        void info(String message) {
            if (alive()) {
                state.setText((persona.isEmpty() ? "" : "当前人设：" + name + "\n") + message);
            }
        }

        Glass.Row row(String title, String subtitle, Runnable action) {
            // An existing group is reused only while it is still the last child of the body. After
            // any other view is added, the next row opens a new group below it.
            if (rows == null || body.getChildAt(body.getChildCount() - 1) != rows) {
                rows = Glass.group(body);
            }
            return new Glass.Row(rows, title, subtitle, "", Glass.CYAN, action);
        }

        Glass.Row row(String title, String subtitle, Runnable action, int accent) {
            if (rows == null || body.getChildAt(body.getChildCount() - 1) != rows) {
                rows = Glass.group(body);
            }
            return new Glass.Row(rows, title, subtitle, "", accent, action);
        }

        Spinner choices(ArrayList<String> labels) {
            Spinner spinner = new Spinner(c);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, labels) {
                        // Both the closed spinner view and the dropdown items pass through this,
                        // so both follow the current colours and wrap long labels.
                        View tint(View view) {
                            TextView text = (TextView) view;
                            text.setTextColor(textColor());
                            text.setBackgroundColor(panel());
                            text.setPadding(dp(Page.this.c, 12), dp(Page.this.c, 14), dp(Page.this.c, 12),
                                    dp(Page.this.c, 14));
                            text.setSingleLine(false);
                            return view;
                        }

                        @Override
                        public View getView(int position, View convert, ViewGroup parent) {
                            return tint(super.getView(position, convert, parent));
                        }

                        @Override
                        public View getDropDownView(int position, View convert, ViewGroup parent) {
                            return tint(super.getDropDownView(position, convert, parent));
                        }
                    };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            body.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
            return spinner;
        }

        EditText edit(String hint) {
            EditText input = new EditText(c);
            input.setTextColor(textColor());
            input.setHintTextColor(color("MUTED", 0xFF929AA8));
            input.setHint(hint);
            input.setMinLines(3);
            input.setGravity(Gravity.TOP);
            input.setBackgroundTintList(ColorStateList.valueOf(accent()));
            body.addView(input, new LinearLayout.LayoutParams(-1, -2));
            return input;
        }

        void operationMemory() {
            info("这是当前角色独立的手机操作记忆，不是普通聊天回忆。只保存请求主题、实际动作类型与结束/核验状态，不保存截图、屏幕原文、输入内容或内部推理。删除聊天过程卡片不会清除此处；历史记忆不是当前授权。最近保留200条，本页显示最近50条。");
            // Refreshing closes this page and opens a fresh one so rows from the previous load are
            // not duplicated.
            row("刷新操作记忆", "任务结束后自动记录；不补写已清除的历史", () -> {
                dialog.dismiss();
                new Page(c, api, persona, name, "手机操作记忆").operationMemory();
            });
            row("清空当前角色操作记忆", "只清除此类记忆，不删除普通聊天回忆，也不停止任务", () ->
                    confirm(c).setTitle("清空手机操作记忆？")
                            .setMessage("将忘记当前角色已保存的手机操作经历，不会从旧任务记录补写。正在执行的任务结束后仍会生成新的操作记忆。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("清空", (d, w) -> api.delete(path + "/operation-memory", result -> {
                                // The delete result may arrive after the page was closed, and then
                                // nothing is updated.
                                if (!alive()) {
                                    return;
                                }
                                if (result.isSuccessful()) {
                                    dialog.dismiss();
                                    new Page(c, api, persona, name, "手机操作记忆").operationMemory();
                                } else {
                                    info(result.message("清空失败"));
                                }
                            })).show());
            api.get(path + "/operation-memory", result -> {
                if (!alive()) {
                    return;
                }
                if (!result.isSuccessful()) {
                    info(result.message("读取操作记忆失败"));
                    return;
                }
                JSONArray memories = result.data.optJSONArray("memories");
                // A missing or empty array shows the empty-state label and adds no rows.
                if (memories == null || memories.length() == 0) {
                    body.addView(label(c,
                            "暂无手机操作记忆。只有真实任务结束后才会记录，不会凭空生成。",
                            15));
                    return;
                }
                for (int i = 0; i < memories.length(); i++) {
                    JSONObject memory = memories.optJSONObject(i);
                    if (memory == null) {
                        continue;
                    }
                    // The id is captured per row so each delete targets its own memory.
                    String id = memory.optString("task_id");
                    StringBuilder text = new StringBuilder(memory.optString("outcome"));
                    // finished_at arrives in seconds, possibly fractional: 1.5 becomes 1500 ms. A
                    // missing or zero value omits the timestamp line.
                    long finished = (long) (memory.optDouble("finished_at", 0) * 1000.0);
                    if (finished > 0) {
                        text.append("\n").append(DateFormat.format("yyyy-MM-dd HH:mm", finished));
                    }
                    text.append("\n设备：").append(memory.optString("device_id"));
                    JSONArray actions = memory.optJSONArray("actions");
                    // Without per-kind action counts the text says so rather than implying which
                    // actions ran.
                    if (actions != null && actions.length() != 0) {
                        for (int j = 0; j < actions.length(); j++) {
                            JSONObject action = actions.optJSONObject(j);
                            if (action == null) {
                                continue;
                            }
                            text.append("\n").append(operationLabel(action.optString("kind")))
                                    .append(" · 成功回执 ").append(action.optInt("succeeded"))
                                    .append(" / 失败 ").append(action.optInt("failed"))
                                    .append(" / 未知 ").append(action.optInt("unknown"));
                        }
                    } else {
                        text.append("\n无可用的动作类型回执，不推断已做过哪些操作。");
                    }
                    row("请求主题：" + memory.optString("request_topic"), text.toString()
                            + "\n主题不等于已完成；点击可删除这条独立记忆", () ->
                            confirm(c).setTitle("删除这条操作记忆？")
                                    .setMessage("不影响普通聊天、回忆与任务状态；旧任务不会重新补写这条记忆。")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("删除记忆", (d, w) -> api.delete(
                                            path + "/operation-memory/" + Uri.encode(id),
                                            deleted -> {
                                                if (!alive()) {
                                                    return;
                                                }
                                                if (deleted.isSuccessful()) {
                                                    dialog.dismiss();
                                                    new Page(c, api, persona, name, "手机操作记忆")
                                                            .operationMemory();
                                                } else {
                                                    info(deleted.message("删除失败"));
                                                }
                                            }))
                                    .show());
                }
            });
        }
    }

}
