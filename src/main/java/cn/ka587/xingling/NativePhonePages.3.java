package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class NativePhonePages {
    /**
     * Owners are weak keys in a WeakHashMap, compared by their equals/hashCode. Processes are held
     * only through WeakReference. A cleared reference is treated like a missing entry.
     */
    private static final Map<Object, WeakReference<ChatProcess>> chatProcesses = new WeakHashMap<>();

    static void openTaskHandoff(Context context, NativeApiClient client, String personaId,
            String taskId, BooleanSupplier isActive, Consumer<AlertDialog> onShown) {
        client.get("/api/plugins/phone/tasks/" + Uri.encode(taskId), response -> {
            // The reply arrives asynchronously, so activity is checked before anything else. Every
            // early exit passes null to onShown, so the caller always gets exactly one callback,
            // whether or not a dialog is shown.
            if (!isActive.getAsBoolean()) {
                onShown.accept(null);
                return;
            }
            // Both persona_id and task_id must match the requested ones. A successful reply for
            // another persona or task is treated like a failure.
            if (!response.isSuccessful() || !personaId.equals(response.data.optString("persona_id"))
                    || !taskId.equals(response.data.optString("task_id"))) {
                Toast.makeText(context,
                        response.message("\u5f53\u524d\u8d26\u53f7\u6216\u89d2\u8272\u4e0d\u80fd\u5904\u7406\u6b64\u4efb\u52a1"),
                        Toast.LENGTH_LONG).show();
                onShown.accept(null);
                return;
            }
            JSONObject task = response.data;
            if (!needsHandoff(task.optString("status"))) {
                Toast.makeText(context, "\u4efb\u52a1\u5df2\u4e0d\u5728\u7b49\u5f85\u672c\u4eba\u5904\u7406\uff0c\u8bf7\u5237\u65b0\uff1b\u4e0d\u4f1a\u91cd\u653e\u65e7\u64cd\u4f5c", Toast.LENGTH_LONG)
                        .show();
                onShown.accept(null);
                return;
            }

            String message = "\u6267\u884c\u624b\u673a\uff1a" + task.optString("device_label", task.optString("device_id")) + "\n\n";
            // On the executing phone, a pending confirmation takes priority over the handoff view.
            // An IllegalStateException from confirmation() drops through to the handoff path.
            if (isCurrentPhone(context, task.optString("device_id"))) {
                try {
                    openTaskConfirmation(context, client, personaId, taskId,
                            NativePhoneTaskInteraction.confirmation(context.getApplicationContext(), taskId),
                            isActive, onShown);
                    return;
                } catch (IllegalStateException ignored) {
                    // No pending confirmation: fall back to the handoff view below.
                }
            }
            // The snapshot stays null on another phone or when read() throws. Null means no
            // positive button and no click handler below.
            NativePhoneTaskHandoff.Snapshot snapshot = null;
            if (!isCurrentPhone(context, task.optString("device_id"))) {
                message += "\u6b64\u4efb\u52a1\u5728\u53e6\u4e00\u53f0\u624b\u673a\u6267\u884c\u3002\u5f53\u524d\u624b\u673a\u4e0d\u80fd\u6279\u51c6\u4ed8\u6b3e"
                        + "\u6216\u79fb\u52a8\u53e6\u4e00\u53f0\u624b\u673a\u7684\u865a\u62df\u7a97\u53e3\uff0c\u8bf7\u5728\u6267\u884c\u624b\u673a\u6253\u5f00"
                        + "\u6b64\u4efb\u52a1\u5e76\u63a5\u7ba1\u3002";
            } else {
                try {
                    snapshot = NativePhoneTaskHandoff.read(context.getApplicationContext(), taskId);
                    message += snapshot.message;
                    if (!snapshot.item.isEmpty()) message += "\n\u5546\u54c1 / \u5bf9\u8c61\uff1a" + snapshot.item;
                    message += "\n\u91d1\u989d\uff1a" + (snapshot.amount.isEmpty()
                            ? "\u5c1a\u672a\u63d0\u4f9b\uff0c\u8bf7\u5728\u5b98\u65b9\u5e94\u7528\u6838\u5bf9"
                            : snapshot.amount);
                    if (!snapshot.address.isEmpty()) message += "\n\u914d\u9001\u4fe1\u606f\uff1a" + snapshot.address;
                    if (!snapshot.problem.isEmpty()) message += "\n\u4e0a\u6b21\u79fb\u52a8\u7a97\u53e3\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u5e76\u68c0\u67e5\u4e3b\u5c4f\u753b\u9762\u3002";
                    message += snapshot.canFinish()
                            ? "\n\n\u6b64\u6b65\u9aa4\u5df2\u4ea4\u7ed9\u4f60\u3002\u8bf7\u5148\u5728\u5b98\u65b9\u5e94\u7528\u4eb2\u81ea\u5904\u7406\uff1b\u70b9\u51fb\u5b8c\u6210\u540e\uff0cAI \u53ea\u6838\u5bf9\u7ed3\u679c\u5e76\u7ed3\u675f\uff0c\u4e0d\u4f1a\u518d\u5c1d\u8bd5\u4ed8\u6b3e\u3002"
                            : "\n\n\u70b9\u51fb\u300c\u6211\u6765\u5904\u7406\u300d\u4f1a\u8bf7\u6c42\u628a\u540c\u4e00\u5e94\u7528\u4ece\u865a\u62df\u5c4f\u79fb\u5230\u624b\u673a\u4e3b\u5c4f\uff0c\u7531\u4f60\u4eb2\u81ea\u64cd\u4f5c\u3002\u4e0d\u4f1a\u6279\u51c6\u81ea\u52a8\u4ed8\u6b3e\uff0c\u4e5f\u4e0d\u4f1a\u8bfb\u53d6\u6216\u4ee3\u8f93\u652f\u4ed8\u5bc6\u7801\u3002";
                } catch (IllegalStateException error) {
                    // The exception message is shown to the user as part of the dialog text.
                    message += error.getMessage()
                            + "\n\u6b64\u5165\u53e3\u4e0d\u4f1a\u628a\u804a\u5929\u91cc\u7684\u201c\u786e\u8ba4\u201d\u5f53\u4f5c\u4ed8\u6b3e\u6388\u6743\uff0c"
                            + "\u4e5f\u4e0d\u4f1a\u91cd\u5efa\u4efb\u52a1\u3002";
                }
            }

            AlertDialog.Builder builder = confirm(context);
            builder.setTitle(snapshot != null && snapshot.canFinish()
                            ? "\u4f60\u5df2\u63a5\u7ba1\u6b64\u6b65\u9aa4"
                            : "\u4efb\u52a1\u9700\u8981\u4f60\u5904\u7406")
                    .setMessage(message)
                    .setNegativeButton("\u6682\u4e0d\u5904\u7406", null);
            // The cancel request is posted while the dialog closes by default. The result toast
            // only shows if the page is still active.
            builder.setNeutralButton("\u8bf7\u6c42\u505c\u6b62\u4efb\u52a1", (dialog, which) -> {
                if (!isActive.getAsBoolean()) return;
                try {
                    client.post("/api/plugins/phone/tasks/" + Uri.encode(taskId) + "/command",
                            new JSONObject().put("kind", "cancel"), commandResponse -> {
                                if (isActive.getAsBoolean()) Toast.makeText(context,
                                        commandResponse.isSuccessful()
                                                ? "\u5df2\u8bf7\u6c42\u505c\u6b62\uff0c\u5b9e\u9645\u505c\u6b62\u4ee5\u624b\u673a\u56de\u6267\u4e3a\u51c6"
                                                : commandResponse.message("\u505c\u6b62\u8bf7\u6c42\u5931\u8d25"),
                                        Toast.LENGTH_LONG).show();
                            });
                } catch (Exception ignored) {
                    Toast.makeText(context, "\u505c\u6b62\u8bf7\u6c42\u672a\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u4efb\u52a1",
                            Toast.LENGTH_LONG).show();
                }
            });

            // The positive button gets a null listener here, and its real handler is set after
            // show(). This keeps a click from auto-dismissing the dialog. getButton returns null
            // before show().
            if (snapshot != null) builder.setPositiveButton(snapshot.canFinish()
                    ? "\u6211\u5df2\u5b8c\u6210\uff0c\u6838\u5bf9\u7ed3\u679c"
                    : "\u6211\u6765\u5904\u7406\uff08\u8f6c\u5230\u4e3b\u5c4f\uff09", null);
            AlertDialog dialog = builder.create();
            trackPage(dialog, context);
            dialog.show();
            onShown.accept(dialog);
            // Without a snapshot there is no positive button to wire up.
            if (snapshot == null) return;

            // This is an effectively final copy for the lambdas, so the action chosen is always
            // based on the snapshot shown to the user.
            NativePhoneTaskHandoff.Snapshot lockedSnapshot = snapshot;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                // The button is disabled to block double submission. It is never re-enabled; every
                // later path either dismisses the dialog or returns.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // The task is fetched again at click time so a dialog left open cannot act on a
                // task that has changed since it was built.
                client.get("/api/plugins/phone/tasks/" + Uri.encode(taskId), currentResponse -> {
                    // The dialog may have been dismissed while the request was in flight. In that
                    // case nothing is dispatched.
                    if (!isActive.getAsBoolean() || !dialog.isShowing()) return;
                    if (!currentResponse.isSuccessful() || !localHandoffTask(
                            context, personaId, taskId, currentResponse.data)) {
                        dialog.dismiss();
                        Toast.makeText(context,
                                "\u4efb\u52a1\u3001\u8d26\u53f7\u6216\u6267\u884c\u624b\u673a\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u67e5\u770b\uff1b\u672a\u6267\u884c\u65e7\u6309\u94ae",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        NativePhoneTaskHandoff.dispatch(context, taskId, lockedSnapshot,
                                lockedSnapshot.canFinish() ? "finishedMyself" : "takeOver");
                        dialog.dismiss();
                        Toast.makeText(context, lockedSnapshot.canFinish()
                                ? "\u5df2\u8bf7\u6c42\u6838\u5bf9\u672c\u4eba\u5904\u7406\u7ed3\u679c\uff0c"
                                + "\u5c1a\u4e0d\u4ee3\u8868\u8ba2\u5355\u6210\u529f"
                                : "\u5df2\u8bf7\u6c42\u79fb\u5230\u624b\u673a\u4e3b\u5c4f\uff0c"
                                + "\u8bf7\u68c0\u67e5\u5b9e\u9645\u753b\u9762\uff1b\u672a\u6267\u884c\u4ed8\u6b3e",
                                Toast.LENGTH_LONG).show();
                    } catch (IllegalStateException error) {
                        dialog.dismiss();
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            });
        });
    }

    static void openTaskConfirmation(Context context, NativeApiClient client, String personaId,
            String taskId, NativePhoneTaskInteraction.Confirmation confirmation,
            BooleanSupplier isActive, Consumer<AlertDialog> onShown) {
        // Any action other than order or pay gets the generic verb.
        String verb = "order".equals(confirmation.action) ? "\u4e0b\u5355"
                : "pay".equals(confirmation.action) ? "\u4ed8\u6b3e" : "\u64cd\u4f5c";
        String appName = confirmation.app;
        try {
            PackageManager pm = context.getPackageManager();
            // getApplicationInfo throws if the package is not installed. The label then stays as
            // the raw package name.
            appName = pm.getApplicationLabel(pm.getApplicationInfo(confirmation.app, 0))
                    .toString();
        } catch (Exception ignored) {
            // Keep the package name as the label.
        }
        String detail = "\u5e94\u7528\uff1a" + appName
                + "\n\u5bf9\u8c61\uff1a" + confirmation.target
                + "\n\u5185\u5bb9\uff1a" + confirmation.content;
        if (!confirmation.amount.isEmpty()) detail += "\n\u91d1\u989d\uff1a" + confirmation.amount;
        detail += "\n\n\u4ec5\u5141\u8bb8\u5f53\u524d\u4efb\u52a1\u7533\u62a5\u7684\u8fd9\u4e00\u6b21\u64cd\u4f5c\uff1b"
                + "\u4e0b\u4e00\u6b21\u9700\u91cd\u65b0\u786e\u8ba4\u3002\u5b9e\u9645\u652f\u4ed8\u82e5\u9700\u672c\u4eba"
                + "\u9a8c\u8bc1\uff0c\u4efb\u52a1\u4f1a\u7b49\u5f85\u4f60\u5904\u7406\u3002";
        AlertDialog dialog = confirm(context)
                .setTitle("\u9700\u8981\u4f60\u540c\u610f\uff1a" + verb)
                .setMessage(detail).setNeutralButton("\u7a0d\u540e\u5904\u7406", null)
                .setNegativeButton("\u62d2\u7edd", null).setPositiveButton("\u5141\u8bb8\u8fd9\u4e00\u6b21", null)
                .create();
        trackPage(dialog, context);
        dialog.show();
        onShown.accept(dialog);
        // Allow and reject share one flow. approved is captured per iteration. The neutral button
        // keeps its default dismiss-only behavior.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            boolean approved = button == AlertDialog.BUTTON_POSITIVE;
            dialog.getButton(button).setOnClickListener(view -> {
                // Both decision buttons are disabled so only one decision can be sent per dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                client.get("/api/plugins/phone/tasks/" + Uri.encode(taskId), response -> {
                    // No decision is sent if the page went inactive or the dialog closed while the
                    // task was refetched.
                    if (!isActive.getAsBoolean() || !dialog.isShowing()) return;
                    if (!response.isSuccessful() || !localHandoffTask(context, personaId, taskId, response.data)) {
                        dialog.dismiss();
                        Toast.makeText(context,
                                "\u4efb\u52a1\u3001\u8d26\u53f7\u6216\u6267\u884c\u624b\u673a\u5df2\u53d8\u5316\uff0c\u672a\u63d0\u4ea4\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u67e5\u770b",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // decide() runs only after the refetched task passes localHandoffTask.
                        NativePhoneTaskInteraction.decide(context, taskId, confirmation, approved);
                        dialog.dismiss();
                        Toast.makeText(context, approved
                                ? "\u5df2\u63d0\u4ea4\u672c\u6b21\u540c\u610f\uff0c\u540e\u7eed\u4ee5\u5b9e\u9645\u6267\u884c\u7ed3\u679c\u4e3a\u51c6"
                                : "\u5df2\u63d0\u4ea4\u62d2\u7edd\uff0c\u4e0d\u4f1a\u653e\u884c\u672c\u6b21\u64cd\u4f5c",
                                Toast.LENGTH_LONG).show();
                    } catch (IllegalStateException error) {
                        dialog.dismiss();
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            });
        }
    }

    public static void attachChat(Object owner) {
        try {
            // Attaching is a no-op for an owner that already has an entry.
            if (chatProcesses.containsKey(owner)) return;
            ChatProcess process = new ChatProcess(owner);
            // The process is registered before start(). Failures are logged, not thrown to the
            // caller.
            chatProcesses.put(owner, new WeakReference<>(process));
            process.start();
        } catch (Exception error) {
            Log.e("NativePhonePages", "Cannot attach local chat process archive", error);
        }
    }

    public static void afterChatRender(Object owner) {
        WeakReference<ChatProcess> reference = chatProcesses.get(owner);
        ChatProcess process = reference == null ? null : reference.get();
        if (process != null) process.mount();
    }

    public static void detachChat(Object owner) {
        // Removing the entry first means a later afterChatRender for this owner finds nothing.
        WeakReference<ChatProcess> reference = chatProcesses.remove(owner);
        ChatProcess process = reference == null ? null : reference.get();
        if (process != null) process.close();
    }

    /**
     * Terminal states get shorter labels here. Everything else uses statusLabel.
     */
    static String compactStatus(String status) {
        if ("done".equals(status)) return "\u5b8c\u6210";
        if ("failed".equals(status)) return "\u5931\u8d25";
        if ("cancelled".equals(status) || "expired".equals(status)) return "\u5df2\u505c\u6b62";
        return statusLabel(status);
    }

    static int statusTone(String status) {
        if ("done".equals(status)) return -9444428;
        if ("failed".equals(status)) return -34166;
        // Cancelled and expired share the same tone as the waiting states.
        if ("cancelled".equals(status) || "expired".equals(status)) return -15253;
        if ("waiting_for_answer".equals(status) || "waiting_on_phone".equals(status)
                || "waiting_confirmation".equals(status)) {
            return -15253;
        }
        // Any status not listed above, including unknown ones, gets Glass.CYAN.
        return Glass.CYAN;
    }

    static String statusLabel(String status) {
        // Switching on a null String throws NullPointerException. Unknown values are returned
        // unchanged.
        switch (status) {
            case "queued":
                return "\u6392\u961f\u4e2d";
            case "starting":
                return "\u51c6\u5907\u4e2d";
            case "leased":
                return "\u624b\u673a\u5df2\u9886\u53d6";
            case "running":
                return "\u6267\u884c\u4e2d";
            case "paused":
                return "\u5df2\u6682\u505c";
            case "waiting_for_answer":
                return "\u7b49\u5f85\u56de\u7b54";
            case "waiting_on_phone":
            case "waiting_confirmation":
                return "\u7b49\u5f85\u672c\u4eba\u5904\u7406";
            case "cancelling":
                return "\u6b63\u5728\u8bf7\u6c42\u505c\u6b62\uff08\u5c1a\u672a\u56de\u6267\uff09";
            case "done":
                return "\u5b8c\u6210\uff08\u662f\u5426\u6838\u9a8c\u8bf7\u89c1\u4e0b\u65b9\uff09";
            case "failed":
                return "\u5931\u8d25";
            case "cancelled":
                return "\u5df2\u505c\u6b62";
            case "expired":
                return "\u5df2\u8fc7\u671f";
            default:
                return status;
        }
    }

    public static void bindPersona(View view, Context context, NativeApiClient client, String personaId) {
        // This runs before the null checks, so it happens even when nothing gets bound.
        rememberOverlayApi(context, client);
        if (view == null || personaId == null || personaId.isEmpty()) return;
        // The fallback name is read once at bind time, not at click time.
        String fallbackName = view instanceof TextView ? ((TextView) view).getText().toString() : "\u89d2\u8272";
        Runnable open = () -> {
            if (view instanceof TextView) {
                openRole(context, personaId, fallbackName);
                return;
            }
            // Non-text anchors look up the persona's current name first.
            client.get("/api/plugins/phone", response -> {
                // The reply's success is not checked. A missing body or missing persona still
                // opens the role with the fallback name.
                JSONObject personas = response.data == null ? null : response.data.optJSONObject("personas");
                JSONObject persona = personas == null ? null : personas.optJSONObject(personaId);
                openRole(context, personaId, persona != null ? persona.optString("name", fallbackName) : fallbackName);
            });
        };
        view.setOnClickListener(clicked -> open.run());
        view.setContentDescription("\u89d2\u8272\u8be6\u60c5\u4e0e\u63d2\u4ef6\u8bbe\u7f6e");
    }

    static void openMcp(Context context) {
        // Unwrap to the hosting activity.
        Context host = context;
        // This walks the wrapper chain until an Activity is found. The self-reference check stops
        // a wrapper whose base is itself from looping forever. A null base ends the loop as a
        // non-Activity.
        while (host instanceof ContextWrapper && !(host instanceof Activity)) {
            Context base = ((ContextWrapper) host).getBaseContext();
            if (base == host) break;
            host = base;
        }
        try {
            // A missing Activity is thrown so it reaches the same fallback toast as a failed
            // reflective call.
            if (!(host instanceof Activity)) throw new IllegalStateException();
            onHostNavigation((Activity) host);
            // getDeclaredMethod only sees methods declared on the runtime class itself, not
            // inherited ones. setAccessible allows a non-public method.
            Method open = host.getClass().getDeclaredMethod("openNativeSettingsPage", String.class);
            open.setAccessible(true);
            open.invoke(host, "settingsPlugins");
        } catch (Exception ignored) {
            Toast.makeText(context,
                    "\u8bf7\u4ece\u8bbe\u7f6e \u2192 MCP \u63d2\u4ef6\u6253\u5f00\u624b\u673a\u63a7\u5236", Toast.LENGTH_LONG).show();
        }
    }

    static void openRole(Context context, String personaId, String name) {
        try {
            // getMethod only finds public methods, including inherited ones. Any failure,
            // including a missing method, falls back to the toast.
            context.getClass().getMethod("showPersonaDetailFromMemory", String.class, String.class)
                    .invoke(context, personaId, name);
        } catch (Exception ignored) {
            Toast.makeText(context,
                    "\u65e0\u6cd5\u6253\u5f00\u89d2\u8272\u8be6\u60c5\uff0c\u8bf7\u4ece\u901a\u8baf\u5f55\u6253\u5f00\u5f53\u524d\u89d2\u8272",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This is a depth-first, pre-order search. The view itself wins over its children, the first
     * match is returned, and null means none was found.
     */
    static ScrollView findScroll(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                ScrollView found = findScroll(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }
}
