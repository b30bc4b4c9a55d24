/*
 * Keeps one job poller per MainActivity and refreshes that activity's persona contacts when a role
 * appears or its avatar becomes generated. Entry points post an immediate poll on the main looper,
 * and pause and stop cancel pending polls. Each poll fetches the job list on a shared two-thread
 * pool, then posts the result back to the main looper for apply(). apply() compares role avatar
 * statuses with the previous round, passes the jobs to any attached import dialog, and picks the
 * next delay. That delay is 2.5 s while a job is active, otherwise 8 s while a dialog is attached
 * or follow-up credits remain.
 */
package cn.ka587.xingling;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls persona generation jobs for each MainActivity and refreshes its
 * contacts when a role's avatar status changes.
 */
final class NativePersonaGenerationTracker {
    /**
     * Weak keys let an activity that is never stopped be collected along with its tracker.
     */
    private static final Map<MainActivity, NativePersonaGenerationTracker> hosts =
        new WeakHashMap<>();
    /**
     * Shared by every tracker, so at most two job fetches run at once across all activities.
     */
    private static final ExecutorService network = Executors.newFixedThreadPool(2);

    private final WeakReference<MainActivity> host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks(poll) cancel exactly what schedule() posted.
     */
    private final Runnable poll = this::poll;
    /**
     * Maps each role id to the avatar_status seen in the last successful round, for the current
     * owner and origin only.
     */
    private final Map<String, String> contactStages = new HashMap<>();
    private NativeApiClient api;
    private NativePersonaImport dialog;
    private boolean resumed;
    /**
     * Blocks a second fetch from starting while one is running; apply() clears it.
     */
    private boolean inFlight;
    private boolean stopped;
    /**
     * Extra idle polls allowed when no job is active and no dialog is attached; each idle
     * reschedule spends one.
     */
    private int followUps;
    private long owner;
    private String origin = "";
    private JSONArray latest = new JSONArray();

    private NativePersonaGenerationTracker(MainActivity activity, NativeApiClient api) {
        host = new WeakReference<>(activity);
        this.api = api;
    }

    private static NativePersonaGenerationTracker get(MainActivity activity, NativeApiClient api) {
        NativePersonaGenerationTracker tracker = hosts.get(activity);
        // A different api instance replaces the tracker. stop() marks the old one stopped, so any
        // fetch it still has running is discarded in apply().
        if (tracker == null || tracker.api != api) {
            if (tracker != null) {
                stop(activity);
            }
            tracker = new NativePersonaGenerationTracker(activity, api);
            hosts.put(activity, tracker);
        }
        return tracker;
    }

    static void resume(MainActivity activity, NativeApiClient api) {
        if (api == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        NativePersonaGenerationTracker tracker = get(activity, api);
        tracker.resumed = true;
        // Keep polling a few more times after resuming, even without active jobs.
        tracker.followUps = 3;
        tracker.schedule(0L);
    }

    static void pause(MainActivity activity) {
        NativePersonaGenerationTracker tracker = hosts.get(activity);
        if (tracker == null) {
            return;
        }
        tracker.resumed = false;
        tracker.main.removeCallbacks(tracker.poll);
        if (tracker.dialog != null) {
            tracker.dialog.flushDraft();
        }
    }

    static void stop(MainActivity activity) {
        NativePersonaGenerationTracker tracker = hosts.remove(activity);
        if (tracker == null) {
            return;
        }
        tracker.stopped = true;
        // Pending polls are dropped; results still in flight are ignored once stopped.
        tracker.main.removeCallbacksAndMessages(null);
        tracker.dialog = null;
    }

    /** Attaches the import dialog and polls immediately. */
    static void watch(MainActivity activity, NativeApiClient api, NativePersonaImport controller) {
        NativePersonaGenerationTracker tracker = get(activity, api);
        tracker.dialog = controller;
        tracker.resumed = true;
        // Unlike resume, followUps is left unchanged, because an attached dialog keeps idle
        // polling going by itself.
        tracker.schedule(0L);
    }

    static void forget(MainActivity activity, NativePersonaImport controller) {
        NativePersonaGenerationTracker tracker = hosts.get(activity);
        // Detaches only the matching controller, so an older dialog closing cannot clear a newer
        // one registered by watch.
        if (tracker != null && tracker.dialog == controller) {
            tracker.dialog = null;
        }
    }

    /** Polls immediately and allows two follow-up checks. */
    static void check(MainActivity activity) {
        NativePersonaGenerationTracker tracker = hosts.get(activity);
        if (tracker != null) {
            // Has no effect while paused, because schedule() posts only when resumed.
            tracker.followUps = 2;
            tracker.schedule(0L);
        }
    }

    private void schedule(long delay) {
        // Removing first keeps at most one pending poll, so an immediate request replaces a
        // delayed one.
        main.removeCallbacks(poll);
        if (resumed && !stopped) {
            main.postDelayed(poll, delay);
        }
    }

    private void poll() {
        MainActivity activity = host.get();
        if (!resumed || stopped || inFlight || activity == null ||
            activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        NativePersonaImportClient client = new NativePersonaImportClient(activity, api);
        // No reschedule happens here, so polling stays idle until resume, watch or check schedules
        // again.
        if (!client.hasSession()) {
            if (dialog != null) {
                dialog.onJobCheckFailed("请重新登录后查看或恢复草稿。");
            }
            return;
        }
        inFlight = true;
        // Read on the main thread before the background task starts, so later dialog changes do
        // not affect this round.
        String requestId = dialog == null ? "" : dialog.pendingJob();
        network.execute(() -> {
            NativeApiClient.Response response = null;
            try {
                response = client.jobs();
                // When the dialog's pending job is missing from the list, the job is fetched
                // directly and appended only if its owner and request id match. For example, a
                // list for owner 42 without "r1" gains job r1 only if job("r1") also reports owner
                // 42.
                if (response.isSuccessful() && !requestId.isEmpty()) {
                    JSONArray jobs = response.data.optJSONArray("jobs");
                    long responseOwner = response.data.optLong("draft_owner");
                    if (jobs != null && responseOwner > 0 && find(jobs, requestId) == null) {
                        NativeApiClient.Response job = client.job(requestId);
                        if (job.isSuccessful() &&
                            responseOwner == job.data.optLong("draft_owner") &&
                            requestId.equals(job.data.optString("request_id"))) {
                            jobs.put(job.data);
                        }
                    }
                }
            } catch (Exception ignored) {
                // The response is passed on as far as it got; apply() handles a missing one.
            }
            NativeApiClient.Response finished = response;
            // apply() runs on the main looper, like poll(), so these fields change on that one
            // thread.
            main.post(() -> apply(client, finished));
        });
    }

    private void apply(NativePersonaImportClient client, NativeApiClient.Response response) {
        // Cleared before the guards so a paused tracker can fetch again after resume.
        inFlight = false;
        MainActivity activity = host.get();
        if (stopped || !resumed || activity == null ||
            activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The session changed during the fetch, so the result is dropped and a fresh client polls
        // at once.
        if (!client.isCurrentSession()) {
            schedule(0L);
            return;
        }
        String responseOrigin = client.origin;
        // A failed response, a missing response or an owner of 0 all lead to the failure branch
        // below.
        long responseOwner = response != null && response.isSuccessful() ?
            response.data.optLong("draft_owner") : 0L;
        JSONArray jobs = responseOwner > 0 ?
            response.data.optJSONArray("jobs") : null;
        if (jobs == null) {
            if (dialog != null) {
                String message = response != null && (response.authenticationRequired ||
                    response.status == 401 || response.status == 403) ?
                    "登录已失效，请重新登录后再查看任务和草稿。" :
                    "暂时无法检查草稿账号或生成进度，已保存的内容不会丢失。";
                dialog.onJobCheckFailed(message);
            }
            // active(latest) uses the previous round's jobs. followUps is post-decremented: at 1
            // the test passes and leaves 0, and at 0 it fails and leaves -1, so values below zero
            // keep failing.
            if (dialog != null || active(latest) || followUps-- > 0) {
                schedule(8000L);
            }
            return;
        }
        if (responseOwner != owner ||
            !responseOrigin.equals(origin)) {
            // Stages from another owner or origin are not compared.
            owner = responseOwner;
            origin = responseOrigin;
            contactStages.clear();
        }
        // Saved so a later failed round can still tell whether jobs were active.
        latest = jobs;
        boolean contactChanged = false;
        Map<String, String> nextStages = new HashMap<>();
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.optJSONObject(i);
            JSONObject persona = job == null ? null : job.optJSONObject("role");
            if (persona == null || persona.optString("id").isEmpty()) {
                continue;
            }
            String key = persona.optString("id");
            String status = persona.optString("avatar_status");
            nextStages.put(key, status);
            // A refresh happens when a role is new for this owner and origin, or has just turned
            // "generated". For example, pending followed by generated triggers a refresh, but a
            // role dropping out of the list does not.
            if (!contactStages.containsKey(key) ||
                ("generated".equals(status) && !status.equals(contactStages.get(key)))) {
                contactChanged = true;
            }
        }
        // Replacing instead of merging forgets roles no longer listed, so a role that reappears
        // counts as new.
        contactStages.clear();
        contactStages.putAll(nextStages);
        if (contactChanged) {
            activity.refreshPersonaImportContacts();
        }
        if (dialog != null) {
            dialog.onJobs(responseOrigin, responseOwner, jobs);
        }
        if (active(jobs)) {
            schedule(2500L);
        } else if (dialog != null || followUps-- > 0) {
            // Without active jobs, keep polling while a dialog is attached or follow-ups remain.
            schedule(8000L);
        }
    }

    static JSONObject find(JSONArray jobs, String requestId) {
        // An empty id matches nothing, and the first job with a matching request_id wins.
        if (requestId.isEmpty()) {
            return null;
        }
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject candidate = jobs.optJSONObject(i);
            if (candidate != null && requestId.equals(candidate.optString("request_id"))) {
                return candidate;
            }
        }
        return null;
    }

    static boolean active(JSONObject job) {
        String status = job.optString("status");
        // A missing or empty status counts as inactive, like "failed" and "succeeded".
        return !status.isEmpty() && !"failed".equals(status) && !"succeeded".equals(status);
    }

    /**
     * True if any object entry is active; entries that are not objects are skipped.
     */
    private static boolean active(JSONArray jobs) {
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.optJSONObject(i);
            if (job != null && active(job)) {
                return true;
            }
        }
        return false;
    }
}
