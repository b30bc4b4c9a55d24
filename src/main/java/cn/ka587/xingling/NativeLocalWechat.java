/*
 * Connects a host account and role screen to one locally stored phone chat account, and reaches
 * the screen only through reflection on its private fields and methods. A QR login runs on a
 * background executor and polls until the user confirms, then saves the account in the
 * process-wide NativeWechatStore. accounts() merges that account into the screen's cloud list, and
 * the other entry points bind a persona, rename, disconnect or unlink it through the screen's
 * NativeApiClient while starting or stopping NativeLocalWechatService. The bindings map serves as
 * a per-account lock: each change puts a fresh marker before its request, and its callback acts
 * only if that same marker is still present. Work that touches views is posted to the main
 * Handler, and two label updaters keep counts and online state current.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeLocalWechat {
    /**
     * Main-thread handler. Worker results and the once-per-second status ticker post through it,
     * so view changes run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread for QR fetching and polling. If several logins start, their loops run
     * one after another.
     */
    private static final ExecutorService QR = Executors.newSingleThreadExecutor();
    /**
     * Login currently registered for each host screen. Keys are weak, so a screen that is gone
     * does not pin its Login. choose() checks this map to avoid a second concurrent login on the
     * same screen.
     */
    private static final Map<Object, Login> logins = new WeakHashMap<>();
    /**
     * Bot ids from the cloud list each screen last passed to accounts(). Login.complete uses them
     * to avoid storing an account the cloud already lists.
     */
    private static final Map<Object, Set<String>> cloudBots = new WeakHashMap<>();
    // Account id -> marker of the connection change currently in flight for it.
    private static final Map<String, Object> bindings = new HashMap<>();
    /**
     * One SettingsSummary per settings screen. It is created on the first settingsCount call and
     * reused afterwards.
     */
    private static final Map<Object, SettingsSummary> summaries = new WeakHashMap<>();
    /**
     * Created lazily by store() and shared by every caller in the process.
     */
    private static NativeWechatStore singleton;
    /**
     * Last API client passed through rememberApi. logout uses it to ask the server to drop the
     * relay session, then clears it.
     */
    private static NativeApiClient foregroundApi;

    /**
     * Returns the connection count for the settings screen: the cloud count clamped at 0, plus one
     * when a local account exists that the cloud list lacks. Example: cloudCount 2 with local bot
     * "b1" missing from data.accounts gives 3; if "b1" is listed it gives 2. Any failure,
     * including missing reflected fields, falls back to the clamped cloud count.
     */
    public static int settingsCount(Object fragment, JSONObject data, int cloudCount) {
        try {
            SettingsSummary summary = summaries.get(fragment);
            if (summary == null) {
                TextView label = (TextView) field(fragment, "connectionSummary");
                summary = new SettingsSummary((Context) field(fragment, "context"), label);
                summaries.put(fragment, summary);
                label.addOnAttachStateChangeListener(summary);
            }
            // The cloud list and base count are stored on the summary, so later posted runs and
            // reattachments use the latest values.
            summary.cloud = data.optJSONArray("accounts");
            summary.base = Math.max(0, cloudCount);
            // The label is rewritten in a posted run rather than now, so the host can first write
            // its own text and run() then replaces the number prefix.
            if (summary.label.isAttachedToWindow()) summary.label.post(summary);
            return summary.count();
        } catch (Exception ignored) {
            return Math.max(0, cloudCount);
        }
    }

    /**
     * Keeps the leading number of the connection summary label equal to count(). Because it
     * listens for attach events, the number is corrected again whenever the label is shown.
     */
    private static final class SettingsSummary
            implements View.OnAttachStateChangeListener, Runnable {
        final Context context;
        final TextView label;
        JSONArray cloud;
        int base;

        SettingsSummary(Context context, TextView label) {
            // Holds the application context rather than the screen's own context.
            this.context = context.getApplicationContext();
            this.label = label;
        }

        int count() throws Exception {
            JSONObject account = store(context).get("account");
            // No local account, or one with an empty bot id, adds nothing to the base count.
            if (account == null || account.optString("bot").isEmpty()) return base;
            if (cloud != null) {
                for (int i = 0; i < cloud.length(); i++) {
                    JSONObject item = cloud.optJSONObject(i);
                    // A cloud entry with the same bot id means the account is already included in
                    // base.
                    if (item != null && account.optString("bot").equals(item.optString("bot_id"))) {
                        return base;
                    }
                }
            }
            return base + 1;
        }

        @Override
        public void run() {
            if (!label.isAttachedToWindow()) return;
            try {
                // Only text shaped like "<digits> 微信…" is touched: the split point must be past
                // index 0 and everything before it must be digits. Example: "2 微信账号" with count 3
                // becomes "3 微信账号", while any other text is left alone.
                String text = label.getText().toString();
                int split = text.indexOf(" 微信");
                if (split <= 0 || !text.substring(0, split).matches("[0-9]+")) return;
                String next = count() + text.substring(split);
                // setText is called only when the number actually differs.
                if (!next.equals(text)) label.setText(next);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // The host may rewrite the label while it is detached, so the count is recomputed each
            // time the label is attached again.
            label.post(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Drops any pending recompute so nothing runs against a detached label.
            label.removeCallbacks(this);
        }
    }

    /**
     * Synchronized lazy creation, so the worker thread and the main thread get the same instance.
     * Context arguments after the first call are ignored.
     */
    static synchronized NativeWechatStore store(Context context) throws Exception {
        if (singleton == null) singleton = new NativeWechatStore(context.getApplicationContext());
        return singleton;
    }

    /**
     * Writes a status message on a best-effort basis; any store error is swallowed.
     */
    static void status(Context context, String status) {
        try {
            store(context).status(status);
        } catch (Exception ignored) {
        }
    }

    // Reflection helpers for the host screen's private members.
    private static Object field(Object target, String name) throws Exception {
        // Looks only at fields declared on the runtime class itself, not inherited ones, so the
        // host must declare these members directly.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Matches on name and argument count only, and the first declared method that fits is invoked,
     * so same-arity overloads are not told apart. Throws NoSuchMethodException when nothing
     * matches.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name)
                    || method.getParameterTypes().length != args.length) continue;
            method.setAccessible(true);
            return method.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Asks the host screen to reload its data. A missing or failing load method is ignored.
     */
    private static void reload(Object fragment) {
        try {
            call(fragment, "load");
        } catch (Exception ignored) {
        }
    }

    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a toast through the screen's context, and does nothing if that context cannot be read.
     */
    private static void failure(Object fragment, String message) {
        try {
            toast((Context) field(fragment, "context"), message);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the client's endpoints, agent and device id into the store's "api" entry.
     * saveAllowedPersona later reads "device" from there, and logout uses the client kept in
     * foregroundApi.
     */
    private static void rememberApi(Context context, NativeApiClient api) throws Exception {
        store(context).put("api", new JSONObject()
                .put("base", field(api, "baseUrl")).put("media", field(api, "mediaBaseUrl"))
                .put("session", field(api, "sessionBaseUrl")).put("agent", field(api, "userAgent"))
                .put("device", field(api, "deviceId")));
        foregroundApi = api;
    }

    /**
     * Anything that is not a NativeApiClient is ignored. When local relay is enabled and an
     * account is stored, the background service is started again, so opening the screen resumes
     * it.
     */
    public static void attach(Context context, Object api) {
        if (!(api instanceof NativeApiClient)) return;
        try {
            rememberApi(context, (NativeApiClient) api);
            if (store(context).enabled() && store(context).get("account") != null) {
                NativeLocalWechatService.start(context);
            }
        } catch (Exception ignored) {
            // Failures are recorded as a status message instead of being thrown to the host.
            status(context, "微信连接配置不可用");
        }
    }

    /**
     * Teardown runs in this order: pending background-access work is cancelled, all locks are
     * dropped, the service is disabled and stopped, the server is asked to release the relay
     * session, and local data is cleared. The disconnect response is ignored, and local state is
     * cleared whatever the outcome.
     */
    public static void logout(Context context) {
        NativeWechatBackgroundAccess.cancel();
        // Clearing every marker makes in-flight save and disconnect callbacks see a mismatch and
        // back off. A save that succeeds anyway releases its new server session.
        bindings.clear();
        try {
            store(context).enabled(false);
        } catch (Exception ignored) {
        }
        NativeLocalWechatService.stop(context);
        try {
            NativeWechatStore store = store(context);
            JSONObject account = store.get("account");
            // Needs both a remembered client and a relay id. The credentials are built here,
            // before clearConnection erases them.
            if (account != null && foregroundApi != null && !account.optString("relay").isEmpty()) {
                foregroundApi.post("/api/local-wechat/disconnect", credentials(account),
                        response -> {
                        });
            }
            store.clearConnection();
            store.remove("api");
        } catch (Exception ignored) {
        }
        foregroundApi = null;
    }

    /**
     * Returns hex text twice the byte count, so random(16) gives 32 characters. Masking with 0xff
     * makes each byte format as exactly two digits, even for negative values.
     */
    private static String random(int bytesLength) {
        byte[] bytes = new byte[bytesLength];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Builds a stable id: "phone:" plus the first 24 characters of the bot id's hash. Every public
     * entry point uses the "phone:" prefix to tell the local account from cloud ones.
     */
    private static String accountId(JSONObject account) {
        return "phone:" + NativeWechatPolicy.hash(account.optString("bot")).substring(0, 24);
    }

    /**
     * Returns the stored account only if it is the one this id names. It returns null when nothing
     * is stored or a different bot is stored, and callers treat null as logged out.
     */
    private static JSONObject local(Object fragment, String id) throws Exception {
        JSONObject account = store((Context) field(fragment, "context")).get("account");
        return account == null || !accountId(account).equals(id) ? null : account;
    }

    /**
     * Relay session id and key, as the disconnect endpoint expects them.
     */
    private static JSONObject credentials(JSONObject account) throws Exception {
        return new JSONObject().put("session", account.optString("relay"))
                .put("key", account.optString("relay_key"));
    }

    /**
     * Also records this screen's cloud bot ids and runs attach as side effects. If the cloud list
     * already holds the local bot, that list is returned unchanged; otherwise a copy with a built
     * local entry appended is returned. Example: cloud [A, B] with local bot C gives [A, B,
     * C-local]; with local bot B it gives [A, B].
     */
    public static JSONArray accounts(Object fragment, JSONArray cloud) {
        NativeDesktopWechat.schedule(fragment);
        try {
            Context context = (Context) field(fragment, "context");
            attach(context, field(fragment, "api"));
            Set<String> bots = new HashSet<>();
            if (cloud != null) {
                for (int i = 0; i < cloud.length(); i++) {
                    JSONObject item = cloud.optJSONObject(i);
                    if (item != null) bots.add(item.optString("bot_id"));
                }
            }
            cloudBots.put(fragment, bots);
            JSONObject account = store(context).get("account");
            if (account == null) return cloud;
            JSONArray result = new JSONArray();
            boolean cloudOwns = false;
            if (cloud != null) {
                for (int i = 0; i < cloud.length(); i++) {
                    JSONObject item = cloud.optJSONObject(i);
                    if (item != null && account.optString("bot").equals(item.optString("bot_id"))) {
                        cloudOwns = true;
                        break;
                    }
                    // Entries are copied until a match is found. On a match the partial copy is
                    // discarded and the original list is returned.
                    result.put(cloud.get(i));
                }
            }
            if (cloudOwns) return cloud;
            result.put(new JSONObject()
                    .put("account_id", accountId(account)).put("bot_id", account.optString("bot"))
                    .put("note", account.optString("note")).put("linked_persona_id", account.optString("persona"))
                    .put("linked_persona_name", account.optString("persona_name"))
                    .put("online", NativeLocalWechatService.isOnline()));
            return result;
        } catch (Exception ignored) {
            // On any error the screen still gets its cloud list, or null if it passed null.
            return cloud;
        }
    }

    /**
     * Rewrites an account row's leading status word every second while the label is attached. Weak
     * references let the screen and the view be collected while a tick is still queued.
     */
    private static final class AccountStatus implements Runnable, View.OnAttachStateChangeListener {
        final WeakReference<Object> owner;
        final WeakReference<TextView> label;
        final JSONObject account;
        final String suffix;

        AccountStatus(Object fragment, TextView label, JSONObject account) {
            owner = new WeakReference<>(fragment);
            this.label = new WeakReference<>(label);
            this.account = account;
            // Keeps everything after the two-character status word, for example " · note" from "在线
            // · note", so only that word changes.
            suffix = label.getText().toString().substring(2);
        }

        @Override
        public void run() {
            TextView view = label.get();
            Object fragment = owner.get();
            if (view == null || fragment == null || !view.isAttachedToWindow()) return;
            try {
                // A destroyed screen ends the ticker for good: it unregisters and does not repost.
                if (Boolean.TRUE.equals(field(fragment, "destroyed"))) {
                    view.removeOnAttachStateChangeListener(this);
                    return;
                }
            } catch (Exception ignored) {
                return;
            }
            boolean online = NativeLocalWechatService.isOnline();
            String next = (online ? "在线" : "离线") + suffix;
            if (!next.contentEquals(view.getText())) view.setText(next);
            // Updates the account JSON held by the screen so it matches the label.
            try { account.put("online", online); } catch (JSONException ignored) { }
            // Removing first leaves exactly one pending tick, even when run() is called directly
            // as well as from the handler.
            MAIN.removeCallbacks(this);
            MAIN.postDelayed(this, 1000);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // Reattaching restarts the loop at once with a single pending callback.
            MAIN.removeCallbacks(this);
            run();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Ticking stops while the label is off screen, and the attach callback resumes it.
            MAIN.removeCallbacks(this);
        }
    }

    /**
     * Only local ("phone:") accounts get a ticker. The code expects the row just added to be the
     * last child of the screen's content container, holding a label that starts with a status
     * word. An empty container or a missing label leaves things unchanged.
     */
    public static void watchAccount(Object fragment, JSONObject account) {
        if (account == null || !account.optString("account_id").startsWith("phone:")) return;
        try {
            ViewGroup content = (ViewGroup) field(fragment, "content");
            if (content.getChildCount() == 0) return;
            TextView label = statusLabel(content.getChildAt(content.getChildCount() - 1));
            if (label == null) return;
            AccountStatus watcher = new AccountStatus(fragment, label, account);
            label.addOnAttachStateChangeListener(watcher);
            if (label.isAttachedToWindow()) watcher.run();
        } catch (Exception ignored) {
        }
    }

    /**
     * Depth-first search for the first TextView whose text starts with either status word followed
     * by " ·".
     */
    private static TextView statusLabel(View view) {
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            String text = label.getText().toString();
            if (text.startsWith("在线 ·") || text.startsWith("离线 ·")) return label;
        }
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView label = statusLabel(group.getChildAt(i));
            if (label != null) return label;
        }
        return null;
    }

    /**
     * An unreadable destroyed flag counts as closed, so callers skip their work.
     */
    private static boolean screenOpen(Object fragment) {
        try {
            return !Boolean.TRUE.equals(field(fragment, "destroyed"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The actual start runs inside NativeWechatBackgroundAccess.run. There it checks that the
     * screen is still open and has no active Login, remembers the API client, registers a new
     * Login and starts it. Errors before or inside that step show a retry toast.
     */
    public static void choose(Object fragment) {
        try {
            Context context = (Context) field(fragment, "context");
            NativeWechatBackgroundAccess.run(context, () -> {
                try {
                    if (!screenOpen(fragment)) return;
                    Login active = logins.get(fragment);
                    if (active != null && active.active) return;
                    NativeApiClient api = (NativeApiClient) field(fragment, "api");
                    rememberApi(context, api);
                    Login login = new Login(fragment, context, api);
                    logins.put(fragment, login);
                    login.start();
                } catch (Exception ignored) {
                    failure(fragment, "微信二维码获取失败，请重试");
                }
            });
        } catch (Exception ignored) {
            failure(fragment, "微信二维码获取失败，请重试");
        }
    }

    /**
     * Called when the QR dialog closes. It unregisters the login, clears active so the poll loop
     * exits at its next check, and cancels the client.
     */
    public static void dismissed(Object fragment) {
        Login login = logins.remove(fragment);
        if (login != null) {
            login.active = false;
            login.client.cancel();
        }
    }

    /**
     * Has no completion callback, so the one-persona-per-account refusal in saveAllowedPersona
     * does not apply here.
     */
    public static boolean savePersona(Object fragment, String accountId, String personaId) {
        return savePersona(fragment, accountId, personaId, null);
    }

    /**
     * Returns false only for non-local ids, so the host handles cloud accounts itself. True means
     * the call was handled here, whether it was refused with a toast, failed, or is still in
     * progress.
     */
    private static boolean savePersona(Object fragment, String accountId, String personaId,
            Runnable onSaved) {
        if (accountId == null || !accountId.startsWith("phone:")) return false;
        try {
            Context context = (Context) field(fragment, "context");
            // Another change already holds this account's lock, so the call reports handled
            // without starting a second one.
            if (bindings.containsKey(accountId)) return true;
            if (personaId == null || personaId.trim().isEmpty()) {
                toast(context, "角色不可用，请返回后重试");
                return true;
            }
            if (local(fragment, accountId) == null) {
                toast(context, "微信账号已退出，请刷新后重试");
                return true;
            }
            // The save runs later, so saveAllowedPersona checks the account and the lock again.
            NativeWechatBackgroundAccess.run(context, () -> {
                if (!screenOpen(fragment)) return;
                saveAllowedPersona(fragment, context, accountId, personaId, onSaved, "");
            });
        } catch (Exception ignored) {
            failure(fragment, "微信人设连接失败，请重试");
        }
        return true;
    }

    /**
     * Binds personaId using a claim. A random claim id and key are stored locally first and sent
     * to the server. Only if the response still matches the stored claim is the relay saved and
     * the claim removed. expectedClaim is empty on a first attempt. On a retry after the user
     * confirmed replacement, it carries the earlier claim id, and the request then asks the server
     * to replace the existing connection.
     */
    private static void saveAllowedPersona(Object fragment, Context context, String accountId,
            String personaId, Runnable onSaved, String expectedClaim) {
        try {
            NativeWechatStore store = store(context);
            JSONObject current = local(fragment, accountId);
            if (bindings.containsKey(accountId)) return;
            if (current == null) {
                toast(context, "微信账号已退出，请刷新后重试");
                return;
            }
            String existingPersona = current.optString("persona").trim();
            // During a replacement retry, any change since the dialog aborts the retry: an
            // existing persona or relay, a different claim id, or a different claimed persona.
            if (!expectedClaim.isEmpty() && (
                    !existingPersona.isEmpty() || !current.optString("relay").isEmpty()
                            || !expectedClaim.equals(current.optString("claim_id"))
                            || !personaId.equals(current.optString("claim_persona")))) {
                toast(context, "微信连接状态已变化，请重新选择人设");
                return;
            }
            // Only the role path, where onSaved is given, refuses to move a bound account to
            // another persona. The plain settings path may switch.
            boolean roleFlow = onSaved != null;
            if (roleFlow && !existingPersona.isEmpty() && !personaId.equals(existingPersona)) {
                toast(context, "一个微信只能连接一个角色，请先断开已绑定人设");
                return;
            }
            NativeApiClient api = (NativeApiClient) field(fragment, "api");
            rememberApi(context, api);
            // Already bound to this persona with a relay and no open claim: the service is
            // re-enabled and the call completes without any request.
            if (personaId.equals(existingPersona) && !current.optString("relay").isEmpty()
                    && current.optString("claim_id").isEmpty()) {
                store.enabled(true);
                NativeLocalWechatService.start(context);
                reload(fragment);
                if (onSaved != null) onSaved.run();
                return;
            }
            // Switching is refused while the store reports queued or in-progress messages.
            if (store.pending() != 0 || store.inFlight()) {
                toast(context, "消息正在处理，请稍后切换");
                return;
            }
            // A deep copy made through text, so changes to it leave current untouched until the
            // server answers.
            JSONObject updated = new JSONObject(current.toString());
            updated.put("persona", personaId)
                    .put("persona_name", personaName(fragment, personaId));
            String relayId = current.optString("relay");
            // An open claim for the same persona is reused, so a retry sends the same claim id. A
            // different persona gets a new 16-byte id and a new 32-byte key.
            if (updated.optString("claim_id").isEmpty()
                    || !personaId.equals(updated.optString("claim_persona"))) {
                updated.put("claim_id", random(16)).put("claim_key", random(32))
                        .put("claim_persona", personaId);
            }
            // Only the claim is saved now; persona and relay change only after the server
            // confirms.
            current.put("claim_id", updated.getString("claim_id"))
                    .put("claim_key", updated.getString("claim_key"))
                    .put("claim_persona", personaId);
            store.put("account", current);
            JSONObject body = new JSONObject().put("persona", personaId)
                    .put("claim_id", updated.getString("claim_id"))
                    .put("claim_key", updated.getString("claim_key"));
            boolean previousEnabled = store.enabled();
            // With no relay, the request creates a session and sends bot, owner and device id.
            // With a relay, it moves the existing session to the new persona using the relay key.
            if (relayId.isEmpty()) {
                body.put("bot", current.getString("bot")).put("owner", current.getString("owner"))
                        .put("device", store.get("api").getString("device"))
                        .put("confirm_cloud_stop", false);
                // Set only on the retry after the user confirmed replacement.
                if (!expectedClaim.isEmpty()) body.put("replace", true);
            } else {
                body.put("session", relayId).put("key", current.getString("relay_key"));
            }
            String path = relayId.isEmpty() ? "/api/local-wechat/sessions"
                    : "/api/local-wechat/sessions/" + relayId + "/persona";
            // Moving an existing relay stops the service until the answer arrives. previousEnabled
            // lets a failure turn it back on.
            if (!relayId.isEmpty()) {
                store.enabled(false);
                NativeLocalWechatService.stop(context);
            }
            // A fresh object compared with ==, so only this request's marker counts as owning the
            // lock.
            Object marker = new Object();
            bindings.put(accountId, marker);
            api.post(path, body, response -> {
                try {
                    JSONObject latest = store.get("account");
                    // The response is applied only if this request still holds the lock and the
                    // stored account has the same id and the same claim id and key. Logout, unlink
                    // or a newer save would break at least one of these.
                    if (bindings.get(accountId) != marker || latest == null
                            || !accountId.equals(accountId(latest))
                            || !updated.optString("claim_id").equals(latest.optString("claim_id"))
                            || !updated.optString("claim_key").equals(latest.optString("claim_key"))) {
                        // The local state moved on; release the session the server just created.
                        if (response.isSuccessful()) {
                            api.post("/api/local-wechat/disconnect", new JSONObject()
                                    .put("session", response.data.getString("id"))
                                    .put("key", response.data.getString("key")), compensated -> {
                                    });
                        }
                        return;
                    }
                    // On failure the service is turned back on only if this call had stopped it
                    // and it was enabled before.
                    if (!response.isSuccessful()) {
                        if (previousEnabled && !relayId.isEmpty()) {
                            store.enabled(true);
                            NativeLocalWechatService.start(context);
                        }
                        // A first create refused with status 409 and code local_connection_exists
                        // asks the user whether to replace the connection. The retry keeps the
                        // same claim id.
                        if (relayId.isEmpty() && expectedClaim.isEmpty()
                                && response.status == 409
                                && "local_connection_exists".equals(
                                        response.data.optString("code"))
                                && screenOpen(fragment)) {
                            confirmRelayReplacement(fragment, context, accountId, personaId,
                                    onSaved, updated.getString("claim_id"));
                            return;
                        }
                        toast(context, response.message("微信人设连接失败，请重试"));
                        return;
                    }
                    // On success the new session id and key are stored, the claim fields are
                    // removed, and the service and screen are refreshed.
                    updated.put("relay", response.data.getString("id"))
                            .put("relay_key", response.data.getString("key"));
                    updated.remove("claim_id");
                    updated.remove("claim_key");
                    updated.remove("claim_persona");
                    store.replaceAccount(updated, true);
                    NativeLocalWechatService.start(context);
                    reload(fragment);
                    if (onSaved != null) onSaved.run();
                } catch (Exception ignored) {
                    toast(context, "微信连接保存失败，请重试");
                } finally {
                    // The lock is released only if it still holds this marker.
                    // confirmRelayReplacement sets its own marker inside this callback, so in that
                    // case the lock passes to the dialog instead of being released.
                    if (bindings.get(accountId) == marker) bindings.remove(accountId);
                }
            });
        } catch (Exception ignored) {
            failure(fragment, "微信人设连接失败，请重试");
        }
    }

    /**
     * The dialog keeps the account locked with its own marker. Confirming releases the lock and
     * reruns saveAllowedPersona with the claim id; any other dismissal just releases it.
     */
    private static void confirmRelayReplacement(Object fragment, Context context,
            String accountId, String personaId, Runnable onSaved, String claimId) {
        Object marker = new Object();
        AlertDialog confirmation = new AlertDialog.Builder(context)
                .setTitle("替换已有手机微信连接？")
                .setMessage("服务器仍保留此微信账号或所选人设的手机绑定，即使旧手机不在线。"
                        + "替换会停止冲突的旧手机连接，并在本机连接「"
                        + personaName(fragment, personaId)
                        + "」。不会退出云端微信或清空聊天和记忆。")
                .setNegativeButton("保留旧连接", null)
                .setPositiveButton("替换并连接", (dialog, ignored) -> {
                    // Does nothing if something else, such as logout or unlink, has cleared or
                    // replaced the lock meanwhile.
                    if (bindings.get(accountId) != marker) return;
                    bindings.remove(accountId);
                    if (!screenOpen(fragment)) return;
                    saveAllowedPersona(fragment, context, accountId, personaId, onSaved,
                            claimId);
                })
                .create();
        // Dismiss also fires after the positive button, but by then the marker is already gone, so
        // this only releases the lock on cancel.
        confirmation.setOnDismissListener(dialog -> {
            if (bindings.get(accountId) == marker) bindings.remove(accountId);
        });
        confirmation.show();
        // Runs inside the 409 callback before its finally block, which then finds this marker and
        // leaves it in place.
        bindings.put(accountId, marker);
    }

    /**
     * Finds a display name in three steps. It first searches pageData personas, matching
     * persona_id or else id and preferring persona_name or else name. It then tries the screen's
     * own personaId and personaName. As a last resort it returns the id.
     */
    private static String personaName(Object fragment, String personaId) {
        try {
            JSONArray personas = ((JSONObject) field(fragment, "pageData")).optJSONArray("personas");
            if (personas != null) {
                for (int i = 0; i < personas.length(); i++) {
                    JSONObject persona = personas.optJSONObject(i);
                    if (persona != null && personaId.equals(persona.optString("persona_id",
                            persona.optString("id")))) {
                        return persona.optString("persona_name", persona.optString("name", personaId));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            if (personaId.equals(field(fragment, "personaId"))) {
                return (String) field(fragment, "personaName");
            }
        } catch (Exception ignored) {
        }
        return personaId;
    }

    /**
     * Binds the screen's current persona to a local account. Once the save succeeds it marks the
     * screen as wechatLinked and runs onLinked. Returns false for non-local accounts, so the host
     * handles those.
     */
    public static boolean connectRole(Object fragment, JSONObject account, Runnable onLinked) {
        String accountId = account == null ? "" : account.optString("account_id");
        if (!accountId.startsWith("phone:")) return false;
        try {
            Context context = (Context) field(fragment, "context");
            JSONObject current = local(fragment, accountId);
            if (current == null) {
                toast(context, "微信账号已退出，请刷新后重试");
                return true;
            }
            String personaId = (String) field(fragment, "personaId");
            if (personaId == null || personaId.trim().isEmpty()) {
                toast(context, "角色不可用，请返回后重试");
                return true;
            }
            String linkedPersona = current.optString("persona").trim();
            // Checks the one-persona rule early, before any work is scheduled.
            if (!linkedPersona.isEmpty() && !personaId.equals(linkedPersona)) {
                toast(context, "一个微信只能连接一个角色，请先断开已绑定人设");
                return true;
            }
            return savePersona(fragment, accountId, personaId, () -> {
                try {
                    if (Boolean.TRUE.equals(field(fragment, "destroyed"))) return;
                    set(fragment, "wechatLinked", true);
                    if (onLinked != null) onLinked.run();
                    toast(context, "已链接到微信");
                } catch (Exception ignored) {
                    toast(context, "微信已连接，请重新进入角色页面查看");
                }
            });
        } catch (Exception ignored) {
            failure(fragment, "微信人设连接失败，请重试");
            return true;
        }
    }

    /**
     * Returns false when the local account is not bound to this screen's persona, so the host
     * performs its own unbind. Otherwise it takes the account lock and stops the service. The link
     * and claim fields are then cleared immediately when there is no relay, or after the server
     * confirms the disconnect.
     */
    public static boolean disconnectRole(Object fragment) {
        try {
            Context context = (Context) field(fragment, "context");
            NativeWechatStore store = store(context);
            JSONObject account = store.get("account");
            String personaId = (String) field(fragment, "personaId");
            if (account == null || !personaId.equals(account.optString("persona"))) return false;
            String accountId = accountId(account);
            if (bindings.containsKey(accountId)) {
                toast(context, "微信连接正在更新，请稍后重试");
                return true;
            }
            if (store.pending() != 0 || store.inFlight()) {
                toast(context, "消息正在处理，请稍后断开");
                return true;
            }
            NativeApiClient api = (NativeApiClient) field(fragment, "api");
            boolean previousEnabled = store.enabled();
            Object marker = new Object();
            bindings.put(accountId, marker);
            store.enabled(false);
            NativeLocalWechatService.stop(context);
            // Shared completion that checks the stored account again, since its persona or relay
            // may have changed while the request was pending.
            Runnable complete = () -> {
                try {
                    JSONObject current = local(fragment, accountId);
                    if (bindings.get(accountId) != marker || current == null
                            || !personaId.equals(current.optString("persona"))
                            || !account.optString("relay").equals(current.optString("relay"))) return;
                    // Every persona, relay and claim field is removed, leaving the login fields in
                    // place.
                    String[] links = {"persona", "persona_name", "relay", "relay_key",
                            "claim_id", "claim_key", "claim_persona"};
                    for (String link : links) current.remove(link);
                    store.replaceAccount(current, false);
                    if (!Boolean.TRUE.equals(field(fragment, "destroyed"))) {
                        set(fragment, "wechatLinked", false);
                    }
                    toast(context, "已断开微信链接");
                } catch (Exception ignored) {
                    toast(context, "微信断开状态保存失败，请重试");
                } finally {
                    if (bindings.get(accountId) == marker) bindings.remove(accountId);
                }
            };
            if (account.optString("relay").isEmpty()) {
                complete.run();
                return true;
            }
            api.post("/api/local-wechat/disconnect", credentials(account), response -> {
                // On failure the service is restarted only if the same binding is still stored and
                // it was enabled before.
                if (!response.isSuccessful()) {
                    try {
                        if (bindings.get(accountId) != marker) return;
                        JSONObject current = local(fragment, accountId);
                        if (current != null && personaId.equals(current.optString("persona"))
                                && account.optString("relay").equals(current.optString("relay"))
                                && previousEnabled) {
                            store.enabled(true);
                            NativeLocalWechatService.start(context);
                        }
                        toast(context, response.message("微信解绑失败，请重试"));
                    } catch (Exception ignored) {
                        toast(context, "微信解绑失败，请重试");
                    } finally {
                        if (bindings.get(accountId) == marker) bindings.remove(accountId);
                    }
                    return;
                }
                complete.run();
            });
            return true;
        } catch (Exception ignored) {
            failure(fragment, "微信解绑失败，请重试");
            return true;
        }
    }

    /**
     * Saves a trimmed note and closes the dialog. A missing account is thrown so it reaches the
     * same failure path, which re-enables the confirm button for another try.
     */
    public static boolean rename(Object fragment, String accountId, String name,
            AlertDialog dialog, View confirm) {
        if (accountId == null || !accountId.startsWith("phone:")) return false;
        try {
            Context context = (Context) field(fragment, "context");
            JSONObject account = local(fragment, accountId);
            if (account == null) throw new IllegalStateException();
            account.put("note", name.trim());
            store(context).put("account", account);
            dialog.dismiss();
            reload(fragment);
        } catch (Exception ignored) {
            failure(fragment, "备注保存失败，请重试");
            if (confirm != null) confirm.setEnabled(true);
        }
        return true;
    }

    /**
     * Logs out the local account. It drops any lock, so pending callbacks ignore their responses,
     * and stops the service. The stored connection is cleared at once when there is no relay, or
     * after the server confirms the disconnect.
     */
    public static boolean unlink(Object fragment, String accountId) {
        if (accountId == null || !accountId.startsWith("phone:")) return false;
        try {
            Context context = (Context) field(fragment, "context");
            NativeApiClient api = (NativeApiClient) field(fragment, "api");
            JSONObject account = local(fragment, accountId);
            if (account == null) {
                reload(fragment);
                return true;
            }
            bindings.remove(accountId);
            NativeWechatStore store = store(context);
            store.enabled(false);
            NativeLocalWechatService.stop(context);
            if (account.optString("relay").isEmpty()) {
                store.clearConnection();
                reload(fragment);
                return true;
            }
            api.post("/api/local-wechat/disconnect", credentials(account), response -> {
                if (!response.isSuccessful()) {
                    toast(context, response.message("退出微信失败，请重试"));
                    return;
                }
                try {
                    JSONObject latest = local(fragment, accountId);
                    // Clears local data only if the stored relay is still the one that was
                    // disconnected.
                    if (latest != null && account.optString("relay").equals(latest.optString("relay"))) {
                        store.clearConnection();
                    }
                    reload(fragment);
                } catch (Exception ignored) {
                    toast(context, "退出微信失败，请重试");
                }
            });
        } catch (Exception ignored) {
            failure(fragment, "退出微信失败，请重试");
        }
        return true;
    }

    /**
     * One QR login attempt for one screen. The volatile fields are shared by the worker and the
     * main thread: active ends the loop, waiting pauses polling while the code dialog is open, and
     * verify carries the entered code. generation must match the screen's wechatQrGeneration, so
     * once a newer attempt starts an older one stops touching the UI.
     */
    private static final class Login {
        final Object owner;
        final Context context;
        final NativeApiClient api;
        final NativeWechatClient client = new NativeWechatClient();
        volatile boolean active = true;
        volatile String verify = "";
        volatile boolean waiting;
        AlertDialog dialog;
        TextView state;
        int generation;

        Login(Object owner, Context context, NativeApiClient api) {
            this.owner = owner;
            this.context = context;
            this.api = api;
        }

        /**
         * Live only while active, the screen is not destroyed, generation still matches, and any
         * Activity context is not finishing. Reflection errors count as not live.
         */
        boolean live() {
            if (!active) return false;
            try {
                return !Boolean.TRUE.equals(field(owner, "destroyed"))
                        && generation == (int) field(owner, "wechatQrGeneration")
                        && (!(context instanceof Activity) || !((Activity) context).isFinishing());
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Posts status text to the main thread, where it is dropped once the attempt is no longer
         * live.
         */
        void state(String value) {
            MAIN.post(() -> {
                if (live() && state != null) state.setText(value);
            });
        }

        void start() throws Exception {
            // Bumping the screen's counter makes live() false for any earlier Login on the same
            // screen.
            generation = ((int) field(owner, "wechatQrGeneration")) + 1;
            set(owner, "wechatQrGeneration", generation);
            QR.execute(() -> {
                try {
                    JSONArray previous = new JSONArray();
                    JSONObject account = NativeLocalWechat.store(context).get("account");
                    // The stored account's token, if there is one, is sent along with the QR
                    // request.
                    if (account != null && !account.optString("token").isEmpty()) {
                        previous.put(account.optString("token"));
                    }
                    JSONObject qr = client.qr(previous);
                    String code = qr.optString("qrcode");
                    String image = qr.optString("qrcode_img_content");
                    // Rejects an empty code or image, and images longer than 32768 characters,
                    // before decoding.
                    if (code.isEmpty() || image.isEmpty() || image.length() > 32768) {
                        throw new IllegalStateException();
                    }
                    Bitmap bitmap = qrBitmap(image);
                    // The worker waits up to 10 seconds for the dialog to appear before polling.
                    // The latch is counted down even when showing fails, and in that case active
                    // is false, so the loop does not run.
                    CountDownLatch ready = new CountDownLatch(1);
                    MAIN.post(() -> {
                        try {
                            // If the screen closed or was superseded during the fetch, this
                            // attempt stops and unregisters itself, but only if it is still the
                            // registered one.
                            if (!live()) {
                                active = false;
                                client.cancel();
                                if (logins.get(owner) == this) logins.remove(owner);
                                return;
                            }
                            // The host method receives the bitmap, the code and the generation.
                            // The dialog and its status label are then read back from the host's
                            // fields.
                            call(owner, "showWechatQrDialog", bitmap, code, generation);
                            dialog = (AlertDialog) field(owner, "wechatQrDialog");
                            state = (TextView) field(owner, "wechatQrStatus");
                            dialog.setCanceledOnTouchOutside(false);
                            if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("返回");
                            }
                            // Clearing FLAG_SECURE allows the QR dialog's window to be captured in
                            // screenshots.
                            if (dialog.getWindow() != null) {
                                dialog.getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_SECURE);
                            }
                        } catch (Exception ignored) {
                            active = false;
                            toast(context, "微信二维码显示失败，请重试");
                        } finally {
                            ready.countDown();
                        }
                    });
                    if (!ready.await(10, TimeUnit.SECONDS)) throw new IllegalStateException();
                    String base = "https://ilinkai.weixin.qq.com";
                    int failures = 0;
                    int redirects = 0;
                    // Polling lasts at most 180 seconds from this point.
                    long deadline = System.currentTimeMillis() + 180000L;
                    while (active && System.currentTimeMillis() < deadline) {
                        if (waiting) {
                            Thread.sleep(500);
                            continue;
                        }
                        JSONObject qrStatus;
                        try {
                            qrStatus = client.qrStatus(base, code, verify);
                        } catch (NativeWechatClient.Failure error) {
                            // Up to three retryable errors in a row are allowed, waiting 2, 4 and
                            // then 8 seconds. A fourth failure in a row, or any non-retryable
                            // error, ends the attempt.
                            if (!NativeWechatPolicy.qrPollRetryable(error.code)
                                    || ++failures > 3) throw error;
                            // Exponential backoff between retries.
                            Thread.sleep(2000L << (failures - 1));
                            continue;
                        }
                        // A successful poll resets the failure streak.
                        failures = 0;
                        String status = qrStatus.optString("status");
                        if ("confirmed".equals(status)) {
                            String token = qrStatus.optString("bot_token");
                            String bot = qrStatus.optString("ilink_bot_id");
                            String owner = qrStatus.optString("ilink_user_id");
                            // Bot id and owner must be present, and the token must be non-empty
                            // and at most 8192 characters.
                            if (token.isEmpty() || bot.isEmpty() || owner.isEmpty()
                                    || token.length() > 8192) {
                                throw new IllegalStateException();
                            }
                            // Empty cursor and context start the account fresh. base comes from
                            // the server's baseurl if given, else from the current poll host,
                            // passed through NativeWechatPolicy.base.
                            JSONObject linked = new JSONObject().put("token", token).put("bot", bot)
                                    .put("owner", owner)
                                    .put("base", NativeWechatPolicy.base(qrStatus.optString("baseurl", base)))
                                    .put("cursor", "").put("context", "");
                            MAIN.post(() -> {
                                if (live()) complete(linked);
                            });
                            return;
                        }
                        if ("expired".equals(status) || "verify_code_blocked".equals(status)
                                || "binded_redirect".equals(status)) {
                            state("expired".equals(status) ? "二维码已过期，请重新添加"
                                    : "微信未允许继续登录，请在微信中检查");
                            // Each of these statuses ends the loop, leaving the dialog open with
                            // the message.
                            return;
                        }
                        // Polling pauses until the code dialog fills verify and clears waiting, or
                        // aborts the attempt.
                        if ("need_verifycode".equals(status)) {
                            waiting = true;
                            MAIN.post(this::verifyDialog);
                        } else if ("scaned_but_redirect".equals(status)) {
                            // At most three host switches are allowed; a fourth throws, and the
                            // catch below reports the failure.
                            if (++redirects > 3) {
                                throw new SecurityException();
                            }
                            base = NativeWechatPolicy.redirect(qrStatus.getString("redirect_host"));
                        } else if ("scaned".equals(status)) state("已扫码，请在微信中确认");
                        // One-second pause between polls.
                        Thread.sleep(1000L);
                    }
                    // Reached when the deadline passes or active was cleared.
                    state("二维码已过期，请重新添加");
                } catch (Exception ignored) {
                    // If the dialog exists, the error appears in it. Otherwise nothing was shown,
                    // so the attempt ends, unregisters and shows a toast.
                    MAIN.post(() -> {
                        if (!active) return;
                        if (state != null) {
                            state.setText("微信连接失败，请重试");
                        } else {
                            active = false;
                            logins.remove(owner);
                            toast(context, "微信二维码获取失败，请重试");
                        }
                    });
                }
            });
        }

        /**
         * Runs on the main thread after confirmation. A bot already in the screen's cloud list is
         * not stored, and the dialog simply closes. Only one local account is allowed, so an
         * existing one blocks saving.
         */
        void complete(JSONObject account) {
            try {
                if (!live()) return;
                Set<String> bots = cloudBots.get(owner);
                if (bots != null && bots.contains(account.optString("bot"))) {
                    if (dialog != null) dialog.dismiss();
                    reload(owner);
                    return;
                }
                NativeWechatStore store = NativeLocalWechat.store(context);
                if (store.get("account") != null) {
                    state("当前手机已有微信账号，请先退出后再添加");
                    return;
                }
                store.replaceAccount(account, false);
                if (dialog != null) dialog.dismiss();
                reload(owner);
            } catch (Exception ignored) {
                state("微信账号保存失败，请重试");
            }
        }

        /**
         * Cancel, or any dismissal while still waiting, aborts the whole login. A valid code
         * resumes polling with that code.
         */
        void verifyDialog() {
            if (!live()) return;
            // Passed as the varargs array itself, so styleDialog receives the dialog as its single
            // argument.
            final Object[] holder = new Object[1];
            EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setHint("微信验证码");
            AlertDialog child = new AlertDialog.Builder(context).setTitle("输入微信验证码")
                    .setView(input)
                    .setNegativeButton("取消", (sender, which) -> {
                        active = false;
                        client.cancel();
                        if (dialog != null) dialog.dismiss();
                    }).setPositiveButton("确认", null).create();
            holder[0] = child;
            child.setOnDismissListener(sender -> {
                if (waiting) {
                    active = false;
                    client.cancel();
                    if (dialog != null) dialog.dismiss();
                }
            });
            child.show();
            child.setCanceledOnTouchOutside(false);
            try {
                call(owner, "styleDialog", holder);
            } catch (Exception ignored) {
            }
            if (child.getWindow() != null) {
                child.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            // Attached after show(), since the button exists only then. Replacing the click
            // listener keeps the dialog open on invalid input.
            child.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String value = input.getText().toString().trim();
                // Accepts 4 to 12 digits only.
                if (!value.matches("[0-9]{4,12}")) {
                    input.setError("请输入有效验证码");
                    return;
                }
                verify = value;
                // Cleared before dismissing, so the dismiss listener does not treat the
                // confirmation as a cancel.
                waiting = false;
                child.dismiss();
            });
        }

        /**
         * Takes two input forms. A data URI image is decoded after a bounds-only pass that rejects
         * sides outside 1 to 2048 pixels. Any other string is encoded as a 720 by 720 QR code with
         * a margin of 3.
         */
        Bitmap qrBitmap(String content) throws Exception {
            if (content.startsWith("data:image/")) {
                // The base64 payload starts after the first comma.
                byte[] data = Base64.decode(content.substring(content.indexOf(',') + 1), Base64.DEFAULT);
                BitmapFactory.Options probe = new BitmapFactory.Options();
                probe.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, probe);
                if (probe.outWidth < 1 || probe.outHeight < 1 || probe.outWidth > 2048
                        || probe.outHeight > 2048) throw new IOException();
                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (image == null) throw new IOException();
                return image;
            }
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 3);
            BitMatrix matrix = new MultiFormatWriter().encode(content,
                    BarcodeFormat.QR_CODE, 720, 720, hints);
            // Fills ARGB pixels row by row: black for set modules, white for the rest.
            int[] pixels = new int[720 * 720];
            for (int y = 0; y < 720; y++) {
                for (int x = 0; x < 720; x++) {
                    pixels[y * 720 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, 720, 720, Bitmap.Config.ARGB_8888);
        }
    }
}
