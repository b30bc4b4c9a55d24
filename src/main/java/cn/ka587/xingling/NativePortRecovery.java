/*
 * Offers and runs a chat port reassignment after a failed API response, showing Android dialogs
 * throughout. canRecover decides whether a response qualifies, offer asks the user to confirm, and
 * start posts a job request and then polls that job on a main-looper Handler until it reports
 * done, updating a progress dialog as it goes. A finished job leads to complete, which runs the
 * success callback, or to fail, which shows a retry dialog. The generation counter and running
 * flag are shared by every callback so that results from a destroyed or superseded run are
 * dropped. Owners should call destroy when they go away so pending polls and dialogs are cleared.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

final class NativePortRecovery {
    /**
     * Delay between job status polls; with the failure limit below, a run of server or network
     * errors is retried for about 8 × 1.2 s = 9.6 s plus request time.
     */
    private static final long POLL_INTERVAL_MS = 1200L;
    /**
     * Failures 1 through 8 reschedule a poll, and the ninth in a row ends the run through fail;
     * poll and confirmHealth share the same counter.
     */
    private static final int MAX_CONSECUTIVE_POLL_FAILURES = 8;

    private final Context context;
    private final NativeApiClient api;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds whichever single dialog is showing (confirm, progress or retry), so dismissDialog can
     * close it before another one replaces it.
     */
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView progressValue;
    private TextView progressLabel;
    // Bumped on every start/destroy so callbacks from an older run are ignored.
    private int generation;
    private int pollFailures;
    private boolean running;

    NativePortRecovery(Context context, NativeApiClient api) {
        this.context = context;
        this.api = api;
    }

    /**
     * Null and successful responses never qualify; an explicit can_reassign flag or one of two
     * error codes qualifies at once, and otherwise only a status from 500 to 504 is matched
     * against known message texts.
     */
    static boolean canRecover(NativeApiClient.Response response) {
        if (response == null || response.isSuccessful()) return false;
        if (response.data.optBoolean("can_reassign", false)) return true;
        String code = response.data.optString("error_code", "");
        if ("tenant_allocation_failed".equals(code) || "tenant_start_failed".equals(code)) return true;
        String message = response.message("");
        return response.status >= 500 && response.status <= 504
            && (message.contains("聊天端口分配失败")
                || message.contains("用户实例启动失败")
                || message.contains("聊天实例自动修复失败")
                || message.contains("当前所在服务器暂时无法连接")
                || message.contains(""));
    }

    /**
     * Skips the confirm dialog and begins a run directly, unless a run is already in progress.
     */
    void startNow(Runnable success) {
        if (!running) start(success);
    }

    /**
     * Returns true whenever the response qualifies, even when a run is already going, so callers
     * treat it as handled and do not show their own error.
     */
    boolean offer(NativeApiClient.Response response, Runnable success) {
        if (!canRecover(response)) return false;
        if (running) return true;
        dismissDialog();
        AlertDialog confirm = new AlertDialog.Builder(context)
            .setTitle("聊天端口暂不可用")
            .setMessage(response.message("当前聊天端口暂时无法使用") + "\n\n可以保留人设、头像、记忆、聊天记录和配置，更换到可用端口。更换过程会显示实时进度。")
            .setNegativeButton("取消", null)
            .setNeutralButton("重新检测", (d, which) -> { if (success != null) success.run(); })
            .setPositiveButton("", (d, which) -> start(success))
            .create();
        confirm.setOnShowListener(d -> styleDialog(confirm));
        confirm.show();
        // Kept in the field only after show(), so a later dismissDialog or destroy can close it.
        dialog = confirm;
        return true;
    }

    void destroy() {
        generation += 1;
        running = false;
        // Passing null drops every pending delayed poll and the delayed completion step on this
        // handler.
        handler.removeCallbacksAndMessages(null);
        dismissDialog();
    }

    private void start(Runnable success) {
        // The new generation makes isCurrent reject callbacks that still belong to an earlier run.
        int current = ++generation;
        running = true;
        // Each run starts with a fresh failure budget.
        pollFailures = 0;
        showProgress("", 1);
        JSONObject body = new JSONObject();
        try { body.put("confirm_text", ""); } catch (Exception ignored) {}
        api.post(NativePayloadProtection.s(""), body, response -> {
            if (!isCurrent(current)) return;
            if (!response.isSuccessful()) {
                fail(current, response.message(""), success);
                return;
            }
            JSONObject job = response.data.optJSONObject("job");
            String id = response.data.optString("job_id", "").trim();
            // The job id may come as a top-level job_id or inside the job object; the top-level
            // value wins when both are present.
            if (id.isEmpty() && job != null) id = job.optString("id", "").trim();
            if (id.isEmpty()) {
                fail(current, "", success);
                return;
            }
            // Shows 2% if the job object is missing or has no progress field, so the bar moves
            // past the 1% set above.
            updateProgress(job, 2);
            poll(id, current, success);
        });
    }

    private void poll(String id, int current, Runnable success) {
        if (!isCurrent(current)) return;
        // A timestamp query parameter makes each status URL distinct.
        api.get(NativePayloadProtection.s("") + Uri.encode(id)
            + "?t=" + System.currentTimeMillis(), response -> {
            if (!isCurrent(current)) return;
            if (!response.isSuccessful()) {
                // A 404 for the job is not treated as failure; the health check decides whether
                // the reassignment already finished.
                if (response.status == 404) {
                    confirmHealth(current, success, id);
                    return;
                }
                // Status 0 and 5xx are counted as temporary and retried; any other error status
                // ends the run at once.
                if (response.status == 0 || response.status >= 500) {
                    pollFailures += 1;
                    if (pollFailures <= MAX_CONSECUTIVE_POLL_FAILURES) {
                        setProgressText("网络有波动，正在重新读取更换进度", currentProgress());
                        schedulePoll(id, current, success);
                    } else {
                        fail(current, response.message(""), success);
                    }
                    return;
                }
                fail(current, response.message(""), success);
                return;
            }
            // Only a successful poll resets the counter, so the limit counts consecutive failures.
            pollFailures = 0;
            JSONObject job = response.data.optJSONObject("job");
            if (job == null) {
                fail(current, "", success);
                return;
            }
            // Falling back to the current bar value keeps the bar still when the job omits
            // progress.
            updateProgress(job, currentProgress());
            if (job.optBoolean("done", false)) {
                if (job.optBoolean("ok", false)) complete(current, success);
                else fail(current, job.optString("error", job.optString("message", "")), success);
                return;
            }
            schedulePoll(id, current, success);
        });
    }

    /**
     * Completes when the health response is successful with ok true and online not false;
     * otherwise it uses the shared failure budget and returns to polling the same job id.
     */
    private void confirmHealth(int current, Runnable success, String id) {
        api.get(NativePayloadProtection.s("") + System.currentTimeMillis(), response -> {
            if (!isCurrent(current)) return;
            if (response.isSuccessful() && response.data.optBoolean("ok", false) && response.data.optBoolean("online", true)) complete(current, success);
            else {
                pollFailures += 1;
                if (pollFailures <= MAX_CONSECUTIVE_POLL_FAILURES) {
                    // Raises the bar to at least 90%, for example from 40 to 90, because the job
                    // may already be finished.
                    setProgressText("任务正在后台完成，正在确认新端口", Math.max(90, currentProgress()));
                    schedulePoll(id, current, success);
                } else fail(current, response.message(""), success);
            }
        });
    }

    private void schedulePoll(String id, int current, Runnable success) {
        handler.postDelayed(() -> poll(id, current, success), POLL_INTERVAL_MS);
    }

    /**
     * Sets running false first, so any later poll or request callback fails isCurrent and cannot
     * show a retry dialog.
     */
    private void complete(int current, Runnable success) {
        if (!isCurrent(current)) return;
        running = false;
        setProgressText("端口已更换，正在重新进入聊天", 100);
        handler.postDelayed(() -> {
            // Compares only the generation, because running is already false here; destroy or a
            // new start raises the generation and cancels this step.
            if (current != generation) return;
            dismissDialog();
            Toast.makeText(context, "端口已更换，聊天数据已保留", Toast.LENGTH_SHORT).show();
            if (success != null) success.run();
        }, 450L);
    }

    /**
     * Replaces the progress dialog with a retry dialog whose positive button calls start, which
     * starts a new generation.
     */
    private void fail(int current, String message, Runnable success) {
        if (!isCurrent(current)) return;
        running = false;
        dismissDialog();
        // Blank or whitespace-only messages are replaced with a fixed default text; other messages
        // are shown trimmed.
        String text = message == null || message.trim().isEmpty() ? "" : message.trim();
        AlertDialog retry = new AlertDialog.Builder(context)
            .setTitle("端口更换未完成")
            .setMessage(text + "\n\n原有数据没有被清空，可以重新尝试。")
            .setNegativeButton("取消", null)
            .setNeutralButton("重新检测", (d, which) -> { if (success != null) success.run(); })
            .setPositiveButton("重新更换", (d, which) -> start(success))
            .create();
        retry.setOnShowListener(d -> styleDialog(retry));
        retry.show();
        dialog = retry;
    }

    /**
     * Both conditions are needed: running is false once complete or fail ends a run, and the
     * generation changes on each start and on destroy.
     */
    private boolean isCurrent(int current) {
        return running && current == generation;
    }

    /**
     * Builds a non-cancellable dialog and stores its bar and labels in fields, so setProgressText
     * can update them until dismissDialog clears the fields.
     */
    private void showProgress(String text, int progress) {
        dismissDialog();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = NativeUi.dp(context, 22);
        root.setPadding(pad, NativeUi.dp(context, 22), pad, NativeUi.dp(context, 20));
        root.addView(NativeUi.text(context, "", 18, NativeUi.TEXT, true));
        TextView hint = NativeUi.text(context, "人设、头像、记忆、聊天记录和配置都会保留，请勿退出软件。", 12, NativeUi.MUTED, false);
        hint.setPadding(0, NativeUi.dp(context, 8), 0, NativeUi.dp(context, 18));
        root.addView(hint);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(NativeUi.ACCENT));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(NativeUi.CONTROL));
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 9)));
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, NativeUi.dp(context, 12), 0, 0);
        progressLabel = NativeUi.text(context, text, 13, NativeUi.MUTED, false);
        progressValue = NativeUi.text(context, "0%", 14, NativeUi.ACCENT, true);
        row.addView(progressLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(progressValue);
        root.addView(row);
        AlertDialog progressDialog = new AlertDialog.Builder(context).setView(root).setCancelable(false).create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnShowListener(d -> styleDialog(progressDialog));
        progressDialog.show();
        dialog = progressDialog;
        setProgressText(text, progress);
    }

    /**
     * Uses the job's progress and message when present; a null job shows an empty message and the
     * fallback value.
     */
    private void updateProgress(JSONObject job, int fallback) {
        int value = job != null ? job.optInt("progress", fallback) : fallback;
        setProgressText(job != null ? job.optString("message", "") : "", value);
    }

    /**
     * The null checks turn updates that arrive after the dialog is dismissed into no-ops.
     */
    private void setProgressText(String text, int progress) {
        // Clamps to the bar's 0–100 range, so 130 shows as 100% and -5 shows as 0%.
        int safe = Math.max(0, Math.min(100, progress));
        if (progressBar != null) progressBar.setProgress(safe);
        if (progressLabel != null) progressLabel.setText(text == null ? "正在处理" : text);
        if (progressValue != null) progressValue.setText(safe + "%");
    }

    /**
     * Reads back the last value written to the bar, or 0 when no progress dialog is showing.
     */
    private int currentProgress() {
        return progressBar == null ? 0 : progressBar.getProgress();
    }

    /**
     * Clears the view fields even when dismiss throws, so no later update touches views from a
     * closed dialog.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try { dialog.dismiss(); } catch (Exception ignored) {}
        }
        dialog = null;
        progressBar = null;
        progressValue = null;
        progressLabel = null;
    }

    /**
     * Called from each show listener, because getButton only returns buttons once the dialog has
     * been shown; buttons a dialog lacks are null and are skipped.
     */
    private void styleDialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(NativeUi.glassPanel(context, 12, true));
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.72f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(NativeUi.ACCENT);
        if (dialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(NativeUi.CYAN);
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(NativeUi.MUTED);
    }
}
