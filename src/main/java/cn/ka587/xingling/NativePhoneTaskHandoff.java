/*
 * Reads the phone agent's task state by reflection, finds the single run bound to a task id, and
 * captures it as an immutable Snapshot when that run waits for the user to take over. A later
 * dispatch reads the state again and requires it to match the snapshot the user saw. Only then
 * does it invoke the matching takeOver or finishedMyself method on the task service companion.
 * Every reflective failure becomes an IllegalStateException with a user-facing message, so callers
 * handle that one type.
 */
package cn.ka587.xingling;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public final class NativePhoneTaskHandoff {

    private NativePhoneTaskHandoff() {}

    /**
     * Values copied from one waiting run at read time; state keeps the run's state object itself
     * so that same can compare it by identity.
     */
    public static final class Snapshot {
        public final String task;
        public final String run;
        public final int wait;
        public final String stage;
        private final Object state;
        public final String reason;
        public final String message;
        public final String item;
        public final String amount;
        public final String address;
        public final String problem;

        Snapshot(String task, String run, int wait, String stage, Object state, String reason,
                 String message, String item, String amount, String address, String problem) {
            this.task = task;
            this.run = run;
            this.wait = wait;
            this.stage = stage;
            this.state = state;
            this.reason = reason;
            this.message = message;
            this.item = item;
            this.amount = amount;
            this.address = address;
            this.problem = problem;
        }

        public boolean canTakeOver() {
            return "Waiting".equals(stage);
        }

        public boolean canFinish() {
            return "HandedOver".equals(stage);
        }

        /**
         * The state object is compared with ==, so a fresh state instance of the same kind still
         * counts as changed; reason, message, item, amount, address and problem are not compared.
         */
        boolean same(Snapshot other) {
            return task.equals(other.task) && run.equals(other.run)
                    && wait == other.wait && stage.equals(other.stage) && state == other.state;
        }
    }

    /**
     * Finds only public no-argument methods through getMethod; a null target stops here with the
     * session-gone message instead of a NullPointerException.
     */
    private static Object call(Object target, String name) throws Exception {
        if (target == null) throw new IllegalStateException("本机接管会话已不存在");
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static String text(Object target, String name) throws Exception {
        Object value = call(target, name);
        return value == null ? "" : value.toString();
    }

    /**
     * getDeclaredField searches only the run's own class, not its superclasses, so a run whose
     * class lacks mcpExternalId throws and read reports the generic unreadable message.
     */
    private static String external(Object run) throws Exception {
        Field field = run.getClass().getDeclaredField("mcpExternalId");
        field.setAccessible(true);
        Object value = field.get(run);
        return value == null ? "" : value.toString();
    }

    public static Snapshot read(Object taskService, String task) {
        try {
            // The parse-and-print round trip accepts only the canonical lowercase form, so an
            // uppercase id fails the equality; an unparsable id throws IllegalArgumentException,
            // which the outer catch turns into the generic message.
            if (task == null || !UUID.fromString(task).toString().equals(task)) {
                throw new IllegalStateException("任务编号无效");
            }
            Object state = call(taskService, "getTaskState");
            Object runs = call(call(state, "getRuns"), "getValue");
            if (!(runs instanceof List)) throw new IllegalStateException("本机任务状态不可读");
            Object match = null;
            // Exactly one run may carry this external id; a second match aborts instead of picking
            // one.
            for (Object run : (List<?>) runs) {
                if (!task.equals(external(run))) continue;
                if (match != null) throw new IllegalStateException("同一任务出现多个本机会话，请刷新");
                match = run;
            }
            if (match == null) throw new IllegalStateException("本机没有此任务的待接管会话，请核对执行手机");
            Object runState = call(call(match, "getState"), "getValue");
            // Matches the exact runtime class name, so only the WaitingTakeover state passes and
            // every other state is refused.
            if (runState == null || !runState.getClass().getName()
                    .equals("com.pelberio.mika.core.agent.TaskState$WaitingTakeover")) {
                throw new IllegalStateException("此任务当前不在等待接管；不会批准付款或重放已结束任务");
            }
            Object takeover = call(match, "getTakeover");
            if (takeover == null) throw new IllegalStateException("本机接管通道尚未就绪，请刷新");
            int wait = ((Number) call(takeover, "getWaitKey")).intValue();
            String stage = text(call(match, "getTakeoverStage"), "getValue");
            String run = text(match, "getKey");
            String problem = "";
            // getProblem is optional: only a missing method is tolerated and leaves problem empty,
            // while other reflective errors reach the generic catch.
            try {
                Object value = call(call(takeover, "getProblem"), "getValue");
                if (value != null) problem = value.toString();
            } catch (NoSuchMethodException ignored) {
            }
            // A wait key of zero or less, an empty run key, or any stage other than Waiting or
            // HandedOver is treated as stale.
            if (wait <= 0 || run.isEmpty() || !("Waiting".equals(stage) || "HandedOver".equals(stage))) {
                throw new IllegalStateException("本次接管已失效，请刷新任务");
            }
            return new Snapshot(task, run, wait, stage, runState, text(runState, "getReason"),
                    text(runState, "getMessage"), text(runState, "getItem"), text(runState, "getAmount"),
                    text(runState, "getAddress"), problem);
        } catch (IllegalStateException failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new IllegalStateException("无法读取本机待处理步骤，请刷新；未批准任何操作");
        }
    }

    public static void dispatch(Context context, String task, Snapshot expected, String action) {
        try {
            // The application Context itself is passed as the task service, so its class must
            // expose a public getTaskState method.
            Snapshot current = read(context.getApplicationContext(), task);
            // The run key, wait key, stage and state instance must all be unchanged since the user
            // saw expected, otherwise the old button does nothing.
            if (expected == null || !expected.same(current)) {
                throw new IllegalStateException("任务或本次等待已变化，请重新查看，未执行旧按钮");
            }
            // takeOver is accepted only while the stage is Waiting, and finishedMyself only after
            // it is HandedOver; any other action name is rejected.
            boolean valid = ("takeOver".equals(action) && current.canTakeOver())
                    || ("finishedMyself".equals(action) && current.canFinish());
            if (!valid) throw new IllegalStateException("此入口只能交给本人处理，或核对本人已完成的结果");
            Class<?> service = Class.forName("com.pelberio.mika.task.TaskService");
            Object companion = service.getField("Companion").get(null);
            // The companion method must take exactly Context, Integer and String; the int wait key
            // is boxed when it is passed to invoke.
            Method method = companion.getClass().getMethod(
                    action, Context.class, Integer.class, String.class);
            method.invoke(companion, context, current.wait, current.run);
        } catch (IllegalStateException failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new IllegalStateException("未能提交本机接管请求，请刷新；不代表已付款");
        }
    }
}
