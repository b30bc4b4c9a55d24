/*
 * Gives the UI reflective access to one phone-agent run, identified by a task id, for three kinds
 * of interaction: answering a pending single-step confirmation, pausing and resuming, and sending
 * extra instructions. Each public method finds the run by its mcpExternalId field and checks the
 * exact class name of the run's state before acting. It then calls into the run itself or into the
 * task service companion. A Confirmation records the pending request, so decide refuses if the run
 * or state object has since changed. Failures surface as IllegalStateException with user-facing
 * messages, except in paused, which returns false.
 */
package cn.ka587.xingling;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public final class NativePhoneTaskInteraction {

    private NativePhoneTaskInteraction() {}

    /**
     * owner and state are the live run and state objects, kept for identity checks in decide; the
     * public text fields are cleaned, length-capped copies for display.
     */
    public static final class Confirmation {
        public final String task;
        private final Object owner;
        private final Object state;
        public final String run;
        public final int request;
        public final String action;
        public final String app;
        public final String target;
        public final String content;
        public final String amount;

        private Confirmation(String task, Object owner, Object state) throws Exception {
            this.task = task;
            this.owner = owner;
            this.state = state;
            run = NativePhoneTaskInteraction.text(owner, "getKey");
            // The request id is the identity hash of this state instance; approve and decline
            // later receive it as their int argument.
            request = System.identityHashCode(state);
            Object value = NativePhoneTaskInteraction.call(state, "getRequest");
            action = NativePhoneTaskInteraction.text(value, "getAction");
            app = NativePhoneTaskInteraction.text(value, "getApp");
            target = NativePhoneTaskInteraction.text(value, "getTarget");
            content = NativePhoneTaskInteraction.text(value, "getContent");
            amount = NativePhoneTaskInteraction.text(value, "getAmount");
            // action, target and amount may be empty, but an empty run key, app or content rejects
            // the confirmation before any button can use it.
            if (run.isEmpty() || app.isEmpty() || content.isEmpty()) {
                throw new IllegalStateException("本次确认信息不完整，未放行操作");
            }
        }
    }

    private static Object call(Object target, String name) throws Exception {
        if (target == null) throw new IllegalStateException("本机任务通道不存在");
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * is not found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Object run(Object taskService, String task) throws Exception {
        if (task == null || !UUID.fromString(task).toString().equals(task)) {
            throw new IllegalStateException("任务编号无效");
        }
        Object runs = call(call(call(taskService, "getTaskState"), "getRuns"), "getValue");
        if (!(runs instanceof List)) throw new IllegalStateException("本机任务状态不可读");
        Object found = null;
        for (Object value : (List<?>) runs) {
            // The raw field value is compared with String.equals, so a null or non-String id
            // simply does not match.
            if (!task.equals(field(value, "mcpExternalId"))) continue;
            if (found != null) throw new IllegalStateException("任务会话不唯一，请刷新");
            found = value;
        }
        if (found == null) throw new IllegalStateException("本机没有此任务，不会创建或重放任务");
        return found;
    }

    private static Object state(Object run) throws Exception {
        return call(call(run, "getState"), "getValue");
    }

    /**
     * Requires the exact nested class name under TaskState; a null state never matches.
     */
    private static boolean is(Object state, String name) {
        return state != null && state.getClass().getName()
                .equals("com.pelberio.mika.core.agent.TaskState$" + name);
    }

    private static String text(Object target, String name) throws Exception {
        Object value = call(target, name);
        if (value == null) return "";
        // Control characters, zero-width marks and bidirectional formatting characters become
        // spaces, and the result is capped: for example, a 600-character value becomes its first
        // 500 characters followed by an ellipsis.
        String cleaned = value.toString().replaceAll(
                "[\\p{Cntrl}\\u061C\\u200B-\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF]", " ");
        return cleaned.length() > 500 ? cleaned.substring(0, 500) + "…" : cleaned;
    }

    public static Confirmation confirmation(Object taskService, String task) {
        try {
            Object run = run(taskService, task);
            Object state = state(run);
            if (!is(state, "WaitingConfirmation")) {
                throw new IllegalStateException("当前任务没有等待单次确认");
            }
            return new Confirmation(task, run, state);
        } catch (IllegalStateException failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new IllegalStateException("无法读取本次确认，请刷新");
        }
    }

    public static void decide(Context context, String task, Confirmation expected, boolean approve) {
        try {
            // The state is read again through the application context, and the same run and state
            // instances are required, so a confirmation that was answered or replaced cannot be
            // decided through an old button.
            Confirmation current = confirmation(context.getApplicationContext(), task);
            if (expected == null || expected.owner != current.owner || expected.state != current.state
                    || !expected.run.equals(current.run) || !expected.task.equals(task)) {
                throw new IllegalStateException("确认步骤已变化，旧按钮已失效，请重新查看");
            }
            Class<?> service = Class.forName("com.pelberio.mika.task.TaskService");
            Object companion = service.getField("Companion").get(null);
            Method method = companion.getClass().getMethod(
                    approve ? "approve" : "decline", Context.class, int.class, String.class);
            method.invoke(companion, context, current.request, current.run);
        } catch (IllegalStateException failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new IllegalStateException("确认请求未提交，请刷新任务；不代表已执行");
        }
    }

    /**
     * Because && binds tighter than ||, the check fails when the run is neither Running nor a
     * paused Held, or when requirePause is set without a pending pause; a Running run with a
     * pending pause passes either way.
     */
    private static Object runningOrPaused(Object taskService, String task, boolean requirePause)
            throws Exception {
        Object run = run(taskService, task);
        Object state = state(run);
        Object gate = field(run, "gate");
        boolean paused = gate != null && Boolean.TRUE.equals(call(gate, "getUserOnPagePending"));
        // Accept a running task, or a held one that the user paused; requirePause demands the pause.
        if (!is(state, "Running") && !(is(state, "Held") && paused) || requirePause && !paused) {
            throw new IllegalStateException("任务状态已变化，不能通过插话批准确认或重放已结束任务");
        }
        // A Running run with no gate passes the state check, because paused is simply false, and
        // fails only here.
        if (gate == null) throw new IllegalStateException("任务尚未准备好暂停通道");
        return run;
    }

    /**
     * Any failure, including a missing, duplicated or finished run, reads as not paused.
     */
    public static boolean paused(Object taskService, String task) {
        try {
            Object run = runningOrPaused(taskService, task, false);
            return Boolean.TRUE.equals(call(field(run, "gate"), "getUserOnPagePending"));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void pause(Context context, String task) {
        try {
            Object run = runningOrPaused(context.getApplicationContext(), task, false);
            // A second call while already paused returns without invoking userOnPage again.
            if (paused(context.getApplicationContext(), task)) return;
            // getDeclaredMethod with setAccessible lets a non-public userOnPage on the run's own
            // class be called.
            Method pause = run.getClass().getDeclaredMethod("userOnPage");
            pause.setAccessible(true);
            pause.invoke(run);
        } catch (IllegalStateException failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new IllegalStateException("暂停请求失败，请核对实际任务状态");
        }
    }

    public static void resume(Context context, String task) {
        try {
            // Only a run whose gate reports a pending user pause passes the check, so resume is
            // never sent to a run that was not paused.
            call(runningOrPaused(context.getApplicationContext(), task, true), "resume");
        } catch (IllegalStateException failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new IllegalStateException("继续请求失败，不会新建任务");
        }
    }

    public static String steer(Context context, String task, String text, boolean resume) {
        try {
            // The 8000 limit counts UTF-16 units of the untrimmed text; text that is only
            // whitespace is refused.
            if (text == null || text.trim().isEmpty() || text.length() > 8000) {
                throw new IllegalStateException("请填写不超过8000字的任务补充");
            }
            Object run = runningOrPaused(context.getApplicationContext(), task, false);
            if (paused(context.getApplicationContext(), task)) {
                if (!resume) throw new IllegalStateException("任务已暂停，请选择补充并继续");
                call(run, "resume");
                // Polls every 25 ms for up to 2 seconds, blocking the calling thread, until the
                // run reaches Running; it stops early if the run was replaced, left Held for a
                // state other than Running, or was paused again.
                long deadline = System.nanoTime() + 2_000_000_000L;
                while (!is(state(run), "Running")) {
                    Object currentRun = run(context.getApplicationContext(), task);
                    if (currentRun != run || !is(state(run), "Held")
                            || Boolean.TRUE.equals(call(field(run, "gate"), "getUserOnPagePending"))
                            || System.nanoTime() >= deadline) {
                        throw new IllegalStateException("已请求继续，但任务尚未接收补充；草稿已保留，请核对状态");
                    }
                    Thread.sleep(25);
                }
            }
            Method steer = run.getClass().getMethod("steerRemote", String.class);
            // The text is sent trimmed; a null result means the run did not accept it, and any
            // other result is returned as a string.
            Object result = steer.invoke(run, text.trim());
            if (result == null) {
                throw new IllegalStateException(
                        "原任务未接收补充，草稿已保留；请核对状态，不会另建任务");
            }
            return result.toString();
        } catch (IllegalStateException failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new IllegalStateException("插话送达未确认，草稿已保留；请核对任务，不会自动重发");
        }
    }
}
