/*
 * Binds a provider spinner and a model spinner to a persona catalog that PersonaCatalogReads
 * delivers through the options and status callbacks. Every update is checked against the login
 * session first. The constructor records the spinners' starting selections as drafts, registers
 * for attach and window-focus events, and starts observing the catalog route. options fills both
 * spinners and keeps the current pick even when the catalog no longer lists it, and status shows,
 * updates or removes a retry notice under the provider spinner. Once current() fails, lostSession
 * disables both spinners permanently, and close cancels pending optional reads and detaches every
 * listener.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePersonaCatalogPicker implements PersonaCatalogReads.Client, View.OnAttachStateChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener {
    /**
     * Cooldown runnables go through this main-looper handler so that clearCooldown can remove them
     * with the same handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    final NativeApiClient api;
    final PersonaCatalogReads.Session session;
    final View root;
    final Spinner provider;
    final Spinner model;
    final String route;
    /**
     * Optional reads still in flight. Each one removes itself when it completes, and close cancels
     * whatever remains.
     */
    private final ArrayList<NativeReadBudget.Call> optionalCalls = new ArrayList<>(4);
    /**
     * Selections captured at construction. status falls back to showing only these after a 403 or
     * -1 result.
     */
    private final NativePersonaEditorView.Screen.ValueOption draftProvider;
    private final NativePersonaEditorView.Screen.ValueOption draftModel;
    private Button retry;
    /**
     * At most one pending runnable that re-enables the retry notice once retryAt has passed.
     */
    private Runnable cooldown;
    /**
     * The last options object rendered. options compares by reference, so passing the same object
     * again skips the rebuild.
     */
    private JSONObject shown;
    private boolean optionsAvailable;
    /**
     * destroyed is set only by close and terminal only by lostSession. Neither is ever cleared, so
     * current() stays false once either is set.
     */
    private boolean destroyed;
    private boolean terminal;
    private ViewTreeObserver observer;

    NativePersonaCatalogPicker(NativeApiClient api, View root, Spinner provider, Spinner model, String route) {
        this.api = api;
        this.root = root;
        this.provider = provider;
        this.model = model;
        this.route = route;
        session = new PersonaCatalogReads.Session(api);
        // Drafts are read before start(false) registers for catalog updates, while the spinners
        // still hold their initial adapters.
        draftProvider = selected(provider);
        draftModel = selected(model);
        root.addOnAttachStateChangeListener(this);
        // Adding an attach listener does not fire it for a view that is already attached, so that
        // case is handled here by hand.
        if (root.isAttachedToWindow()) {
            onViewAttachedToWindow(root);
        }
        start(false);
    }

    /**
     * Runs one of four Screen loaders once, through NativeViewportReads.once on the anchor: 0
     * images, 1 emoji groups, 2 generation policy, 3 system instructions. Any other value runs
     * nothing.
     */
    static void defer(NativePersonaEditorView.Screen screen, View anchor, int load) {
        NativeViewportReads.once(anchor, () -> {
            switch (load) {
                case 0:
                    screen.loadImageProviders();
                    break;
                case 1:
                    screen.loadEmojiGroups();
                    break;
                case 2:
                    screen.loadPersonaGenerationPolicy();
                    break;
                case 3:
                    screen.loadDefaultSystemInstructions();
                    break;
            }
        });
    }

    private boolean current() {
        return !destroyed && !terminal && session.matches(api);
    }

    boolean allowSave() {
        if (current()) return true;
        lostSession();
        Toast.makeText(root.getContext(), "登录状态已变更，请重新打开角色编辑", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * manual is true only when the retry notice is clicked.
     */
    private void start(boolean manual) {
        if (!current()) {
            lostSession();
            return;
        }
        PersonaCatalogReads.observe(root.getContext(), api, route, this, manual);
    }

    void optional(String route, NativeApiClient.JsonCallback callback) {
        if (!current()) {
            lostSession();
            return;
        }
        // A one-element array lets the lambda refer to the call it belongs to, so it can remove
        // that call from optionalCalls. The callback is dropped, and the session marked lost, if
        // current() fails by the time the response arrives.
        final NativeReadBudget.Call[] call = new NativeReadBudget.Call[1];
        call[0] = NativeReadBudget.optional(api, route, response -> {
            optionalCalls.remove(call[0]);
            if (current()) callback.onResult(response);
            else lostSession();
        });
        optionalCalls.add(call[0]);
    }

    @Override
    public void options(JSONObject options) {
        if (!current()) {
            lostSession();
            return;
        }
        if (shown != options) render(options);
        shown = options;
        // Enablement is applied even when rendering was skipped, so it always follows the latest
        // optionsAvailable.
        provider.setEnabled(optionsAvailable);
        model.setEnabled(optionsAvailable);
    }

    /**
     * A selection that is not a ValueOption, such as with no adapter or an empty adapter, yields a
     * placeholder with an empty value and an empty label.
     */
    private static NativePersonaEditorView.Screen.ValueOption selected(Spinner spinner) {
        Object value = spinner.getSelectedItem();
        return value instanceof NativePersonaEditorView.Screen.ValueOption
                ? (NativePersonaEditorView.Screen.ValueOption) value
                : new NativePersonaEditorView.Screen.ValueOption("", "");
    }

    /**
     * Compares by managedId unless both ids are empty, and then by value. Example: ids "" and ""
     * with values "A" and "A" match, while ids "m1" and "" do not match whatever the values are.
     */
    private static boolean matches(NativePersonaEditorView.Screen.ValueOption option, NativePersonaEditorView.Screen.ValueOption selected) {
        return option.managedId.isEmpty() && selected.managedId.isEmpty()
                ? option.value.equals(selected.value)
                : option.managedId.equals(selected.managedId);
    }

    private void render(JSONObject options) {
        final NativePersonaEditorView.Screen.ValueOption selectedProvider = selected(provider);
        final NativePersonaEditorView.Screen.ValueOption selectedModel = selected(model);
        ArrayList<NativePersonaEditorView.Screen.ValueOption> providers = new ArrayList<>();
        final HashMap<String, ArrayList<NativePersonaEditorView.Screen.ValueOption>> models = new HashMap<>();
        // Index 0 is always the platform-default row with an empty value. optionsAvailable
        // therefore requires at least one real provider beyond it.
        providers.add(new NativePersonaEditorView.Screen.ValueOption("", "跟随平台默认服务商"));
        JSONArray array = options.optJSONArray("providers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry == null) continue;
                String value = entry.optString("name");
                if (value.isEmpty()) continue;
                NativePersonaEditorView.Screen.ValueOption option = new NativePersonaEditorView.Screen.ValueOption(
                        value, value, entry.optString("managed_provider_id"));
                String key = key(option);
                if (models.containsKey(key)) continue; // The first entry for a provider key wins.
                providers.add(option);
                ArrayList<NativePersonaEditorView.Screen.ValueOption> rows = new ArrayList<>();
                JSONArray names = entry.optJSONArray("models");
                // Models may be objects with id and name, or plain strings. An object's id falls
                // back to its name and its label to its id, and entries with neither are dropped.
                if (names != null) for (int j = 0; j < names.length(); j++) {
                    Object raw = names.opt(j);
                    if (raw instanceof JSONObject) {
                        JSONObject item = (JSONObject) raw;
                        String id = item.optString("id");
                        String title = item.optString("name");
                        if (id.isEmpty()) id = title;
                        if (!id.isEmpty()) rows.add(new NativePersonaEditorView.Screen.ValueOption(
                                id, title.isEmpty() ? id : title));
                    } else if (raw instanceof String && !((String) raw).isEmpty()) {
                        rows.add(new NativePersonaEditorView.Screen.ValueOption(
                                (String) raw, (String) raw));
                    }
                }
                models.put(key, rows);
            }
        }
        optionsAvailable = providers.size() > 1;
        int index = -1;
        for (int i = 0; i < providers.size(); i++) {
            if (matches(providers.get(i), selectedProvider)) {
                index = i;
                break;
            }
        }
        // Fallback by display name for a selection that has no managed id. The search starts at 1
        // so that the default row is skipped.
        if (index < 0 && selectedProvider.managedId.isEmpty() && !selectedProvider.value.isEmpty()) {
            // Display names are not durable managed identities. If one legacy
            // label now matches two different entries, leave it unresolved.
            int found = -1;
            for (int i = 1; i < providers.size(); i++) {
                if (providers.get(i).value.equals(selectedProvider.value)) {
                    if (found >= 0) {
                        found = -1;
                        break;
                    }
                    found = i;
                }
            }
            index = found;
        }
        // An unmatched selection is appended at the end with the current-selection suffix. The
        // check prevents adding the suffix twice when an option appended earlier is matched again.
        if (index < 0) {
            index = providers.size();
            providers.add(new NativePersonaEditorView.Screen.ValueOption(
                    selectedProvider.value, selectedProvider.label.endsWith("（当前选择）")
                            ? selectedProvider.label : selectedProvider.label + "（当前选择）",
                    selectedProvider.managedId));
        }
        // The listener is removed before the adapter is swapped, so the programmatic selection
        // cannot reset the model list.
        provider.setOnItemSelectedListener(null);
        provider.setAdapter(NativePersonaEditorView.optionAdapter(provider.getContext(), providers));
        provider.setSelection(index, false);
        final NativePersonaEditorView.Screen.ValueOption current = providers.get(index);
        // For an appended provider, models.get returns null, so only the default model row is
        // offered, plus the preserved model value.
        renderModels(models.get(key(current)), selectedModel.value);
        provider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // last starts at the rendered provider's key, so a later onItemSelected for the same
            // provider is ignored and does not wipe the restored model choice.
            private String last = NativePersonaCatalogPicker.key(current);
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String next = key(selected(provider));
                if (next.equals(last)) return;
                last = next;
                // A real provider change resets the model to the new list's first row.
                renderModels(models.get(next), "");
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * The prefixes keep a name and an id that share the same text apart. For example, name "x"
     * gives "name:x" and managedId "x" gives "id:x".
     */
    private static String key(NativePersonaEditorView.Screen.ValueOption option) {
        return option.managedId.isEmpty() ? "name:" + option.value : "id:" + option.managedId;
    }

    /**
     * A null or empty list becomes a single default row. An empty value selects index 0. A value
     * that is not found is appended: for rows [a, b] and value "c", index is 2 and "c（当前选择）" is
     * added.
     */
    private void renderModels(ArrayList<NativePersonaEditorView.Screen.ValueOption> rows, String value) {
        ArrayList<NativePersonaEditorView.Screen.ValueOption> available = new ArrayList<>();
        if (rows == null || rows.isEmpty()) {
            available.add(new NativePersonaEditorView.Screen.ValueOption("", "跟随平台默认模型"));
        } else {
            available.addAll(rows);
        }
        int index = 0;
        if (!value.isEmpty()) {
            index = available.size();
            for (int i = 0; i < available.size(); i++) {
                if (value.equals(available.get(i).value)) {
                    index = i;
                    break;
                }
            }
            // Preserve a configured model if its provider catalog omits it.
            if (index == available.size()) {
                available.add(new NativePersonaEditorView.Screen.ValueOption(value, value + "（当前选择）"));
            }
        }
        model.setAdapter(NativePersonaEditorView.optionAdapter(model.getContext(), available));
        model.setSelection(index, false);
    }

    @Override
    public void status(int httpStatus, long retryAt) {
        // Any earlier cooldown is cancelled first, so a stale runnable cannot re-enable the notice
        // for a newer status.
        clearCooldown();
        if (destroyed || httpStatus == 401 || !current()) {
            lostSession();
            return;
        }
        // For 403 and -1 the catalog is discarded. The provider spinner shows only the draft, and
        // the models show only the draft model.
        if (httpStatus == 403 || httpStatus == -1) {
            provider.setOnItemSelectedListener(null);
            ArrayList<NativePersonaEditorView.Screen.ValueOption> draft = new ArrayList<>();
            draft.add(draftProvider);
            provider.setAdapter(NativePersonaEditorView.optionAdapter(provider.getContext(), draft));
            renderModels(null, draftModel.value);
            shown = null;
            optionsAvailable = false;
        }
        provider.setEnabled(optionsAvailable);
        model.setEnabled(optionsAvailable);
        // With options available, status 200 or 0 removes the notice entirely.
        if ((httpStatus == 200 && optionsAvailable)
                || (httpStatus == 0 && optionsAvailable)) {
            removeNotice();
            return;
        }
        String label;
        if (httpStatus == 0) {
            label = "正在读取对话服务商…";
        } else if (httpStatus == 200) {
            label = "暂无可选服务商";
        } else if (httpStatus == 408) {
            label = "读取服务商超时";
        } else if (httpStatus == 429) {
            label = "请求太频繁";
        } else if (httpStatus == 403) {
            label = "无法访问服务商目录";
        } else if (httpStatus == -1) {
            label = "服务商列表已更新";
        } else {
            label = "服务商目录暂不可用";
        }
        // Whenever options are already shown, this fixed label replaces the status-specific one.
        if (optionsAvailable) label = "使用本机服务商列表";
        final String finalLabel = label + " · 重试";
        Button row = notice();
        // Milliseconds left until retryAt on the elapsedRealtime clock. For example, retryAt equal
        // to now plus 5000 keeps the button disabled for 5000 ms, and then cooldown enables it.
        // Status 0 keeps it disabled.
        long remaining = Math.max(0L, retryAt - SystemClock.elapsedRealtime());
        row.setEnabled(httpStatus != 0 && remaining == 0L);
        row.setText(httpStatus == 0 ? label : remaining > 0L ? label + " · 请稍候" : finalLabel);
        if (remaining > 0L) {
            cooldown = () -> {
                // retry == row skips the update if the notice has since been removed or recreated.
                if (retry == row && current()) {
                    row.setEnabled(true);
                    row.setText(finalLabel);
                }
            };
            MAIN.postDelayed(cooldown, remaining);
        }
    }

    /**
     * Idempotent teardown of the spinners. The notice it leaves is disabled with no cooldown, so
     * no retry can start again.
     */
    private void lostSession() {
        if (destroyed || terminal) return;
        terminal = true;
        optionsAvailable = false;
        shown = null;
        PersonaCatalogReads.unobserve(api, this);
        provider.setOnItemSelectedListener(null);
        provider.setAdapter(null);
        model.setAdapter(null);
        provider.setEnabled(false);
        model.setEnabled(false);
        clearCooldown();
        Button row = notice();
        row.setEnabled(false);
        row.setText("登录状态已变更，请重新打开编辑页");
    }

    /**
     * Creates the notice lazily and inserts it directly after the provider spinner. If the
     * spinner's parent is not a LinearLayout, the button is returned but never added to the
     * layout.
     */
    private Button notice() {
        if (retry != null) return retry;
        Context context = provider.getContext();
        retry = new Button(context, null, android.R.attr.borderlessButtonStyle);
        retry.setTag("pe-provider-retry");
        retry.setAllCaps(false);
        retry.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        retry.setTextColor(NativeUi.TEXT);
        retry.setTextSize(14);
        retry.setMinHeight(NativeUi.dp(context, 48));
        retry.setMinimumHeight(NativeUi.dp(context, 48));
        retry.setSingleLine(false);
        retry.setPaddingRelative(NativeUi.dp(context, 12), NativeUi.dp(context, 6),
                NativeUi.dp(context, 12), NativeUi.dp(context, 6));
        retry.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // A click restarts observation with manual set to true.
        retry.setOnClickListener(view -> start(true));
        if (provider.getParent() instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) provider.getParent();
            parent.addView(retry, parent.indexOfChild(provider) + 1, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return retry;
    }

    private void clearCooldown() {
        if (cooldown != null) {
            MAIN.removeCallbacks(cooldown);
            cooldown = null;
        }
    }

    private void removeNotice() {
        if (retry != null && retry.getParent() instanceof LinearLayout) {
            ((LinearLayout) retry.getParent()).removeView(retry);
        }
        retry = null;
    }

    void close() {
        // destroyed is set first so that callbacks arriving during teardown fail current().
        destroyed = true;
        for (NativeReadBudget.Call call : optionalCalls) call.cancel();
        optionalCalls.clear();
        PersonaCatalogReads.unobserve(api, this);
        root.removeOnAttachStateChangeListener(this);
        unobserveWindow();
        clearCooldown();
        removeNotice();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Any previous registration is dropped first, because the tree observer can differ between
        // attachments.
        unobserveWindow();
        observer = root.getViewTreeObserver();
        observer.addOnWindowFocusChangeListener(this);
        if (!current()) lostSession();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        unobserveWindow();
    }

    private void unobserveWindow() {
        // Removing a listener from a ViewTreeObserver that is no longer alive throws
        // IllegalStateException, so dead observers are only dropped.
        if (observer != null && observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(this);
        }
        observer = null;
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The session is checked again whenever the window regains focus.
        if (focused && !current()) lostSession();
    }
}
