package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePhonePages {

    /**
     * Keeps one persona's chat screen in step with its phone tasks: polls settings and the task
     * list, places process entries among the messages, and shows handoff prompts and the task
     * composer. Each async step captures generation as seq and rechecks alive(seq) before touching
     * views.
     */
    static final class ChatProcess implements View.OnAttachStateChangeListener {
        final WeakReference<Object> screen;
        final Context c;
        final NativeApiClient api;
        final String persona;
        final String name;
        final View root;
        final LinearLayout messages;
        final ScrollView scroll;
        final NativePhoneProcessSessionArchive archive;

        final NativePhoneProcessSession session;
        final Map<String, JSONObject> receipts = new HashMap<>();
        final Map<String, JSONObject> handoffRequests = new LinkedHashMap<>();
        final Map<String, JSONObject> ongoingTasks = new LinkedHashMap<>();
        String composerTask = "";
        final Map<String, LinearLayout> handoffRows = new LinkedHashMap<>();
        final Set<String> handoffPrompted = new HashSet<>();
        AlertDialog handoffPopup;
        String handoffPopupTask = "";
        boolean handoffOpening;
        LinearLayout taskComposer;
        TextView taskTitle;
        TextView taskPause;
        TextView taskSend;
        boolean composerBusy;
        int generation;
        boolean closed;
        final Runnable tick = this::poll;
        boolean sendShots = true;
        /**
         * Removing the pending tick first keeps at most one poll queued, so repeated calls do not
         * stack into parallel two-second loops.
         */
        void again(int seq) { if (alive(seq)) { root.removeCallbacks(tick); root.postDelayed(tick, 2000);
            } }
        void poll() { int seq = generation; if (!alive(seq)) return;
            // Without window focus or visibility nothing is fetched, but the loop is rescheduled
            // so polling resumes when the screen returns.
            if (!root.hasWindowFocus() || root.getWindowVisibility() != View.VISIBLE) { again(seq); return;
            } api.get("/api/plugins/phone/personas/" + Uri.encode(persona)
                    + "/settings", settings -> { if (!alive(seq)) return;
                // On 401 or 403 the process view is hidden, screenshots are turned off and the
                // task maps are emptied, so no stale prompts or composer remain. Other failures
                // keep the last state.
                if (!settings.isSuccessful()) { if (settings.status == 401 || settings.status
                        == 403) { session.setVisible(false); sendShots = false;
                        handoffRequests.clear();
                        ongoingTasks.clear(); } mount(); again(seq); return;
                } boolean show = settings.data.optBoolean("show_process", true); sendShots =
                        settings.data.optBoolean("send_task_screenshots", true); archive.screenshots(sendShots);
                archive.visible(show); session.setVisible(show); mount(); api.get("/api/"
                    + "plugins/phone/tasks", response -> { if (!alive(seq)) return;
                if (!response.isSuccessful()) { if (response.status == 401
                        || response.status == 403) { handoffRequests.clear(); ongoingTasks.clear(); }
                    mount(); again(seq); return;
                } JSONArray values = response.data.optJSONArray("tasks");
                        List<NativePhoneProcessSession.Task> visible = new ArrayList<>();
                        Map<String, JSONObject> fetched = new HashMap<>(); if (values != null) {
                            // Walks the task list from last to first, so visible holds the tasks
                            // in reverse of the server order.
                            for (int i = values.length() - 1; i >= 0; i--) {
                                JSONObject row = values.optJSONObject(i);
                                if (row != null && persona.equals(row.optString("persona_id"))) {
                                    // Only lowercase hyphenated UUID-form ids are accepted; any
                                    // other row is skipped entirely and never reaches the maps
                                    // below.
                                    String id = row.optString("task_id"); if (!id.matches(
                    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) continue;
                                    visible.add(new NativePhoneProcessSession.Task(id, persona,
                        row.optString("status"), row.optDouble("created_at", 0)
                    ));
                                    fetched.put(id, row);
                                }
                            }
                        }
                // Only tasks on this device that are running or paused can take an interjection.
                // Those on other phones still appear as handoff rows.
                ongoingTasks.clear();
                        for (Map.Entry<String, JSONObject> entry : fetched.entrySet()) { String status
                = entry.getValue().optString("status");
                            if (isCurrentPhone(c, entry.getValue().optString("device_id"))
                                && ("running".equals(status) || "paused".equals(status))) {
                                ongoingTasks.put(entry.getKey(), entry.getValue());
                            }
                        }
                handoffRequests.clear();
                        for (Map.Entry<String, JSONObject> row : fetched.entrySet()) { if (needsHandoff(
                row.getValue().optString("status")
            )) handoffRequests.put(row.getKey(), row.getValue()); }
                        // New entries are anchored after the last message currently shown.
                        // Recovered entries are then moved next to the message nearest their
                        // createdAt.
                        session.observe(visible, lastAnchor()); session.setVisible(show);
                        Set<String> active = new HashSet<>();
                        for (NativePhoneProcessSession.Entry entry : session.entries()) {
                            if (entry.recovered) {
                                session.position(entry.id, recoveredAnchor(entry.createdAt));
                            }
                            active.add(entry.id);
                            if (fetched.containsKey(entry.id)) {
                                receipts.put(entry.id, fetched.get(entry.id));
                                session.details(entry.id, fetched.get(entry.id).optString("goal"));
                            }
                        }
                // Drop receipts for entries the session no longer holds.
                        receipts.keySet().retainAll(active);
                mount(); again(seq);
            }); }); }
        /**
         * Tag 2131720705 holds the message JSON. Children are searched from last to first, so a
         * group resolves to the key of its latest tagged message, or "" if none.
         */
        String messageKey(View view) {
            Object value = view.getTag(2131720705);
            if (value instanceof JSONObject) {
                JSONObject message = (JSONObject) value;
                return NativePhoneProcessSession.messageIdentity(
                    message.optString("id", ""),
                    message.optString("fingerprint", ""),
                    message.optString("__conversationIndex", ""),
                    message.optString("role", ""),
                    message.optString("timestamp", ""),
                    message.optString("content", "")
                );
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    String key = messageKey(group.getChildAt(i));
                    if (!key.isEmpty()) return key;
                }
            }
            return "";
        }
        void collectAnchors(View view, List<NativePhoneProcessSession.MessageAnchor> anchors) {
            Object value = view.getTag(2131720705);
            if (value instanceof JSONObject) {
                try {
                    JSONObject message = (JSONObject) value;
                    // The timestamp must include an offset. Epoch milliseconds become fractional
                    // seconds, e.g. 2500 ms gives 2.5.
                    double time = OffsetDateTime.parse(message.optString("timestamp")).toInstant().toEpochMilli() / 1000.0;
                    anchors.add(new NativePhoneProcessSession.MessageAnchor(
                        messageKey(view), message.optString("role"), time
                    ));
                    // A tagged message is one anchor, so its children are not visited.
                    return;
                } catch (Exception ignored) {
                    // Unparseable timestamp: fall through to the children.
                }
            }
            if (!(view instanceof ViewGroup)) return;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectAnchors(group.getChildAt(i), anchors);
            }
        }
        String recoveredAnchor(double createdAt) {
            List<NativePhoneProcessSession.MessageAnchor> anchors = new ArrayList<>();
            collectAnchors(messages, anchors);
            return NativePhoneProcessSession.recoveryAnchor(anchors, createdAt);
        }
        String lastAnchor() {
            for (int i = messages.getChildCount() - 1; i >= 0; i--) {
                String key = messageKey(messages.getChildAt(i));
                if (!key.isEmpty()) return key;
            }
            return "";
        }
        boolean selecting() {
            // With the chat screen gone this reports true, which makes the mount paths skip their
            // work. A reflection failure reports false.
            Object chat = screen.get(); if (chat == null) return true;
            try {
                Class<?> owner = Class.forName("cn.ka587.xingling.NativeChatSelection");
                return (Boolean) owner.getMethod("isSelecting", Object.class).invoke(null, chat);
            } catch (Exception ignored) {
                return false;
            }
        }
        /**
         * "At bottom" means within 56dp of the end; an empty scroll view counts as at bottom.
         */
        boolean atBottom() { return scroll.getChildCount() == 0 || scroll.getChildAt(0).getHeight() - scroll.getHeight() - scroll.getScrollY() < dp(c, 56); }
        /**
         * Posted so the scroll runs after the new rows are laid out and messages.getHeight()
         * includes them.
         */
        void follow(boolean wasAtBottom) { if (wasAtBottom) { int seq = generation; scroll.post(() -> { if (alive(seq)) scroll.scrollTo(0, messages.getHeight()); }); } }
        void remove(Card card) { if (card.row.getParent() instanceof ViewGroup) ((ViewGroup)
                card.row.getParent()).removeView(card.row); }
        /**
         * handoffOpening blocks a second open while the first is still loading. It is cleared in
         * the callback, where a dialog arriving after the generation moved on is dismissed instead
         * of kept.
         */
        void openHandoff(String taskId) { if (closed || handoffOpening || (handoffPopup != null
                && handoffPopup.isShowing())) return; handoffOpening = true; handoffPopupTask = taskId;
            int seq = generation; openTaskHandoff(c, api, persona, taskId, () -> alive(seq),
                dialog -> { handoffOpening = false; if (!alive(seq)) { if (dialog != null) dialog.dismiss(); return; } handoffPopup = dialog; }); }
        String pendingToken(String taskId) {
            // The token includes the confirmation's run and request, so a new request on the
            // same task id is prompted again.
            try {
                NativePhoneTaskInteraction.Confirmation confirm =
                    NativePhoneTaskInteraction.confirmation(c.getApplicationContext(), taskId);
                return taskId + ":" + confirm.run + ":" + confirm.request;
            } catch (IllegalStateException ignored) {
                // No pending confirmation; try the handoff snapshot.
            }
            try {
                NativePhoneTaskHandoff.Snapshot snapshot =
                    NativePhoneTaskHandoff.read(c.getApplicationContext(), taskId);
                return taskId + ":" + snapshot.run + ":" + snapshot.wait + ":"
                    + snapshot.stage;
            } catch (IllegalStateException ignored) {
                // No handoff snapshot; fall back to the listed status.
            }
            // Fallback token is the task id plus its listed status, so a status change prompts
            // again.
            JSONObject row = handoffRequests.get(taskId);
            return taskId + ":" + (row == null ? "" : row.optString("status"));
        }
        /**
         * Nothing is rebuilt while messages are being selected.
         */
        void mountHandoffs() { if (selecting()) return;
            Set<String> visibleTokens = new HashSet<>();
            for (String taskId : handoffRequests.keySet()) visibleTokens.add(pendingToken(taskId));
            // Tokens that are no longer pending are forgotten, so the same request showing up
            // again prompts once more.
            handoffPrompted.retainAll(visibleTokens);
            // A popup whose task no longer needs handoff is closed.
            if (!handoffPopupTask.isEmpty() && !handoffRequests.containsKey(handoffPopupTask)
                && handoffPopup != null) { handoffPopup.dismiss(); handoffPopup = null; }
            Iterator<Map.Entry<String, LinearLayout>> stale = handoffRows.entrySet()
                .iterator();
            while (stale.hasNext()) { Map.Entry<String, LinearLayout> row = stale.next();
                if (!handoffRequests.containsKey(row.getKey())) {
                    if (row.getValue().getParent() == messages) messages.removeView(row.getValue());
                    stale.remove(); } }
            String firstPrompt = "";
            for (Map.Entry<String, JSONObject> entry : handoffRequests.entrySet()) {
                String taskId = entry.getKey(); JSONObject request = entry.getValue();
                LinearLayout row = handoffRows.get(taskId);
                // Rows are built once per task. Child 0 is the status text and child 1 is the open
                // link; the code below relies on that order.
                if (row == null) { row = new LinearLayout(c); row.setOrientation(LinearLayout.VERTICAL);
                row.setTag("phone_handoff:" + taskId);
                row.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
                TextView text = label(c, "", 14); text.setTypeface(null, Typeface.BOLD);
                row.addView(text); TextView open = label(c, "查看待处理步骤  ›", 15);
                open.setTextColor(accent()); open.setMinHeight(dp(c, 48));
                open.setOnClickListener(ignored -> openHandoff(taskId)); row.addView(open);
                handoffRows.put(taskId, row); } GradientDrawable bg = new GradientDrawable();
                bg.setColor(panel()); bg.setCornerRadius(dp(c, 14)); row.setBackground(bg);
                TextView text = (TextView) row.getChildAt(0); text.setTextColor(textColor());
                text.setText("需要你处理 · "
                    + (isCurrentPhone(c, request.optString("device_id")) ? "当前手机" : request.optString("device_label", "另一台手机"))
                    + "\n" + name + "的任务正在等你处理，点击查看本次确认或接管。");
                row.getChildAt(1).setContentDescription("查看待处理步骤：" + name);
                if (row.getParent() != messages) messages.addView(row);
                // Only the first request whose current token has not been prompted opens
                // automatically.
                if (firstPrompt.isEmpty() && !handoffPrompted.contains(pendingToken(taskId)))
                    firstPrompt = taskId; }
            // The token is recorded before opening, so each request pops up at most once even if
            // the popup is dismissed. Auto-open waits for window focus.
            if (!firstPrompt.isEmpty() && !handoffOpening && (handoffPopup == null || !handoffPopup.isShowing()) && root.hasWindowFocus()) { handoffPrompted.add(pendingToken(firstPrompt)); openHandoff(firstPrompt); } }
        void mountTaskComposer() {
            if (closed) return;
            // Keeps the chosen task while it is still ongoing. Otherwise it auto-selects when
            // exactly one is ongoing, else clears the choice and the user must pick.
            if (!ongoingTasks.containsKey(composerTask)) composerTask = ongoingTasks.size() == 1
                ? ongoingTasks.keySet().iterator().next() : "";
            LinearLayout target = taskComposer;
            // The composer is inserted once, and only after a task becomes ongoing. If no suitable
            // parent is found, it is tried again on the next mount.
            if (target == null && !ongoingTasks.isEmpty()) {
                try {
                    Object chat = screen.get();
                    if (chat == null) return;
                    // A missing or non-EditText input field throws and lands in the catch, leaving
                    // the composer absent.
                    View input = (EditText) field(chat, "input");
                    View hierarchyChild = input;
                    // Insert the composer above the input, inside the nearest vertical container.
                    while (hierarchyChild.getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) hierarchyChild.getParent();
                        if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation()
                            == LinearLayout.VERTICAL && !(parent instanceof ScrollView)) {
                            taskComposer = new LinearLayout(c);
                            taskComposer.setOrientation(LinearLayout.HORIZONTAL);
                            taskComposer.setGravity(Gravity.CENTER_VERTICAL);
                            taskComposer.setTag("xingling_phone_task_composer");
                            taskComposer.setPadding(dp(c, 10), dp(c, 2), dp(c, 8),
                                dp(c, 2));
                            taskTitle = label(c, "", 12);
                            taskTitle.setMaxLines(2);
                            taskTitle.setOnClickListener(ignored -> chooseComposerTask());
                            taskComposer.addView(taskTitle,
                                new LinearLayout.LayoutParams(0, dp(c, 48), 1));
                            taskPause = label(c, "暂停操作", 13);
                            taskPause.setPadding(dp(c, 8), 0, dp(c, 8), 0);
                            taskPause.setGravity(Gravity.CENTER);
                            taskPause.setMinHeight(dp(c, 48));
                            taskPause.setOnClickListener(ignored ->
                                composerAction(false));
                            taskComposer.addView(taskPause);
                            taskSend = label(c, "发送插话", 13);
                            taskSend.setPadding(dp(c, 8), 0, dp(c, 8), 0);
                            taskSend.setGravity(Gravity.CENTER);
                            taskSend.setMinHeight(dp(c, 48));
                            taskSend.setOnClickListener(ignored ->
                                composerAction(true));
                            taskComposer.addView(taskSend);
                            // Adding at the index of the input's branch puts the composer directly
                            // above it.
                            parent.addView(taskComposer, parent.indexOfChild(hierarchyChild));
                            break;
                        }
                        hierarchyChild = parent;
                    }
                } catch (Exception ex) {
                    Log.w("NativePhonePages", "Task composer unavailable", ex);
                }
            }
            target = taskComposer;
            if (target == null) return;
            // The composer stays in the layout but is hidden when nothing is ongoing or during
            // selection.
            target.setVisibility(!ongoingTasks.isEmpty() && !selecting()
                ? View.VISIBLE : View.GONE);
            JSONObject current = ongoingTasks.get(composerTask);
            boolean paused = !composerTask.isEmpty() && NativePhoneTaskInteraction.paused(
                c.getApplicationContext(), composerTask);
            taskTitle.setText(current == null ? "选择插话任务 ›"
                : "本任务 · " + current.optString("goal"));
            taskTitle.setTextColor(textColor());
            taskPause.setText(paused ? "继续操作" : "暂停操作");
            taskSend.setText(paused ? "补充并继续" : "发送插话");
            taskPause.setTextColor(accent());
            taskSend.setTextColor(accent());
            // While an action is in flight all three controls are disabled, so one task cannot get
            // overlapping requests.
            taskTitle.setEnabled(!composerBusy);
            taskPause.setEnabled(!composerBusy);
            taskSend.setEnabled(!composerBusy);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(panel());
            bg.setCornerRadius(dp(c, 12));
            target.setBackground(bg);
        }
        void chooseComposerTask() {
            if (composerBusy || ongoingTasks.isEmpty()) return;
            // ids and labels share one ordering, so the dialog's which index maps straight back to
            // a task id.
            String[] ids = ongoingTasks.keySet().toArray(new String[0]);
            String[] labels = new String[ids.length];
            for (int i = 0; i < ids.length; i++) labels[i] = ongoingTasks.get(ids[i])
                .optString("goal");
            confirm(c).setTitle("选择要插话的当前手机任务")
                .setItems(labels, (dialog, which) -> {
                    composerTask = ids[which];
                    mountTaskComposer();
                })
                .setNegativeButton("取消", null).show();
        }
    }

}
