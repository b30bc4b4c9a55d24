/*
 * Shows a dialog for editing moments participation rules, which are read from and written to one
 * settings endpoint, and first fills it from a per-identity SharedPreferences cache. A GET loads
 * the policy JSON, and bind rebuilds the image-mode choice plus one Role card per persona; user
 * edits set dirty, and saveRules builds a PUT body that goes through persist. The AI switch goes
 * through requestSwitch, which may ask for confirmation, then setSwitch and the same persist. The
 * shared revision counter drops callbacks from superseded requests or a dismissed dialog, while
 * reading and writing keep a single request in flight.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生朋友圈参与规则编辑器。
 *
 * <p>编辑参与规则和本机缓存。AI 自动参与只能在启用规则可用时通过独立开关请求开启，
 * 可能按 Tokens 扣费时需先确认。</p>
 */
final class MobileMomentsSettings {
    /**
     * Both the GET in read and the PUT in persist use this path.
     */
    private static final String PATH = "/api/moments/settings";
    private final Context context;
    private final View owner;
    private final NativeApiClient api;
    private final MobilePluginUi.Identity identity;
    private final MobilePluginUi ui;
    private final SharedPreferences prefs;
    private final AlertDialog dialog;
    private final TextView status;
    private final Button reload;
    private final CheckBox enabled;
    private final TextView billing;
    private final LinearLayout fields;
    /**
     * Keyed by persona id in the order of the personas array; bind skips repeated ids, so each id
     * has one card.
     */
    private final LinkedHashMap<String, Role> roles = new LinkedHashMap<>();
    /**
     * Policy that was last bound or merged; it stays null until the cache or the server supplies a
     * complete one, and saving and switching do nothing while it is null.
     */
    private JSONObject policy;
    private RadioButton freeImages;
    /**
     * Becomes true only after a server read succeeds, so a cached policy alone never lets the
     * switch be turned on.
     */
    private boolean fresh;
    /**
     * Set while code changes widgets, so the change listeners do not treat those changes as user
     * edits.
     */
    private boolean painting;
    private boolean dirty;
    private boolean reading;
    private boolean writing;
    /**
     * Bumped by every request and by dismissal; each callback compares it with its captured serial
     * and returns if they differ.
     */
    private int revision;

    private MobileMomentsSettings(Context context, View owner, NativeApiClient api) {
        this.context = context;
        this.owner = owner;
        this.api = api;
        identity = new MobilePluginUi.Identity(context, api);
        ui = new MobilePluginUi(context);
        // Cached policies are stored under identity.storage, so each identity gets its own entry.
        prefs = context.getSharedPreferences("native_moments_rule_cache_v1", Context.MODE_PRIVATE);
        LinearLayout root = ui.padded(16);
        ui.add(root, ui.label("参与规则", 17, true), 0);
        status = ui.label("正在同步规则，可随时返回。", 13, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(root, status, 4);
        // Stays hidden until a read fails or finds the session no longer live.
        reload = ui.button("重试同步", 0, this::read);
        reload.setVisibility(View.GONE);
        ui.add(root, reload, 8);
        enabled = new CheckBox(context);
        ui.style(enabled);
        enabled.setText("允许 AI 自动参与朋友圈");
        // Stays disabled until controls() finds a policy whose enabled value is a Boolean.
        enabled.setEnabled(false);
        ui.add(root, enabled, 10);
        billing = ui.label("参与规则的保存不需要开启 AI 或加载收费规则。", 13, false);
        ui.add(root, billing, 0);
        fields = ui.column();
        ui.add(root, fields, 12);
        // The positive button gets no listener here because the default one would close the
        // dialog; open() attaches the real one after show().
        dialog = ui.dialog("朋友圈设置")
                .setView(ui.scroll(root))
                .setNegativeButton("关闭", null)
                .setPositiveButton("保存规则", null)
                .create();
        enabled.setOnCheckedChangeListener((button, checked) -> {
            if (!painting) requestSwitch(checked);
        });
    }

    static void open(Context context, View view, NativeApiClient api) {
        if (!view.isAttachedToWindow() || !view.isShown()) return;
        new MobileMomentsSettings(context, view, api).open();
    }

    private void open() {
        dialog.show();
        ui.shown(dialog);
        // getButton only returns the button after show(). Replacing its click listener keeps the
        // dialog open after Save, so status messages stay visible.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> saveRules());
        View.OnAttachStateChangeListener attach = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
            }
            @Override public void onViewDetachedFromWindow(View view) {
                dialog.dismiss();
            }
        };
        owner.addOnAttachStateChangeListener(attach);
        // Bumping revision on dismiss makes any pending GET or PUT callback return early.
        dialog.setOnDismissListener(item -> {
            revision++;
            owner.removeOnAttachStateChangeListener(attach);
        });
        // A cached policy is bound only if MobileMomentsRules.complete accepts it, and unparsable
        // JSON is ignored. The network read runs either way.
        if (!identity.storage.isEmpty()) {
            try {
                JSONObject cached = new JSONObject(prefs.getString(identity.storage, "{}"));
                if (MobileMomentsRules.complete(cached)) bind(cached);
            } catch (JSONException ignored) {
            }
        }
        controls();
        read();
    }

    /**
     * All three must hold; every request entry point and every callback checks this before acting.
     */
    private boolean live() {
        return dialog.isShowing() && owner.isAttachedToWindow() && identity.current(context, api);
    }

    private void controls() {
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Saving needs a policy, unsaved edits and no request in flight.
        if (save != null) save.setEnabled(policy != null && dirty && !writing && !reading);
        boolean on = policy != null && policy.optBoolean("enabled", false);
        // Turning the switch off is always offered while it is on. Turning it on needs fresh
        // server data that canEnable accepts; for example, a cached policy with enabled=false
        // keeps the switch disabled until a GET succeeds.
        enabled.setEnabled(!writing && !reading && policy != null && policy.opt("enabled") instanceof Boolean
                && (on || (fresh && MobileMomentsRules.canEnable(policy))));
        reload.setEnabled(!reading && !writing);
        if (freeImages != null) fields.setAlpha(writing ? 0.82f : 1f);
        for (Role item : roles.values()) item.enable(!writing);
        if (freeImages != null) {
            RadioGroup group = (RadioGroup) freeImages.getParent();
            for (int i = 0; i < group.getChildCount(); i++) group.getChildAt(i).setEnabled(!writing);
        }
    }

    private void cache() {
        String text = policy.toString();
        // 超过 1 MiB 的规则不写入本机缓存
        if (text.length() <= 1048576 && identity.current(context, api)) {
            prefs.edit().putString(identity.storage, text).apply();
        }
    }

    private void read() {
        if (reading || writing) return;
        if (!live()) {
            status.setText("请先登录，再同步朋友圈设置。");
            return;
        }
        reading = true;
        // The captured serial lets the callback detect a later request or a dismissal.
        int serial = ++revision;
        status.setText(policy == null ? "正在同步参与规则，设置页可立即关闭。"
                : "已显示本机规则，正在同步。 ");
        reload.setVisibility(View.GONE);
        controls();
        api.get(PATH, response -> {
            if (serial != revision) return;
            reading = false;
            if (!live()) {
                reload.setVisibility(View.VISIBLE);
                status.setText("请先登录，再同步朋友圈设置。");
                controls();
                return;
            }
            JSONObject body = response != null && response.isSuccessful() ? response.data : null;
            if (MobileMomentsRules.complete(body)) {
                fresh = true;
                // With no local edits, the server policy replaces the current one and is cached.
                // With edits, only enabled and billing are copied over so the user's changes
                // survive.
                if (!dirty) {
                    bind(body);
                    cache();
                    status.setText("修改后点「保存规则」。");
                } else {
                    try {
                        // If the server omits enabled, opt returns null and put removes the key,
                        // so controls() then disables the switch.
                        policy.put("enabled", body.opt("enabled"));
                        policy.put("billing", body.optJSONObject("billing"));
                    } catch (JSONException ignored) {
                    }
                    switchState();
                    status.setText("已保留当前编辑。点「保存规则」提交。");
                }
            } else {
                reload.setVisibility(View.VISIBLE);
                status.setText(policy == null ? "暂时无法同步角色。请重试，未读取的数据不会被覆盖。"
                        : "暂时无法同步，已保留本机规则和当前编辑。");
            }
            controls();
        });
    }

    /**
     * Sets the checkbox under painting so its listener stays silent. It then picks the billing
     * text in this order: free, then canEnable, then unavailable.
     */
    private void switchState() {
        painting = true;
        enabled.setChecked(policy.optBoolean("enabled", false));
        painting = false;
        if (fresh && MobileMomentsRules.free(policy)) {
            billing.setText("开启后，AI 可按参与规则发布、评论和回复。当前不扣星灵币。");
        } else if (fresh && MobileMomentsRules.canEnable(policy)) {
            billing.setText("平台 API 生成文案、评论和回复可能按实际 Tokens 扣星灵币。保存参与规则不会开启 AI。");
        } else {
            billing.setText("暂未获取启用规则。不影响保存配图方式和角色参与规则。");
        }
    }

    /**
     * Rebuilds every rule widget from item. The object is kept by reference as policy, so later
     * put calls modify it in place.
     */
    private void bind(JSONObject item) {
        policy = item;
        roles.clear();
        fields.removeAllViews();
        switchState();
        // Guards any listener that fires while the widgets are being built.
        painting = true;
        ui.add(fields, ui.label("配图方式", 15, true), 0);
        RadioGroup imageMode = new RadioGroup(context);
        imageMode.setOrientation(LinearLayout.VERTICAL);
        freeImages = new RadioButton(context);
        freeImages.setId(View.generateViewId());
        ui.style(freeImages);
        freeImages.setText("使用免费图库");
        imageMode.addView(freeImages);
        RadioButton text = new RadioButton(context);
        text.setId(View.generateViewId());
        ui.style(text);
        text.setText("不配图");
        imageMode.addView(text);
        // When use_images is missing, the free image library is preselected.
        imageMode.check((item.optBoolean("use_images", true) ? freeImages : text).getId());
        imageMode.setOnCheckedChangeListener((group, id) -> edit());
        ui.add(fields, imageMode, 0);

        ui.add(fields, ui.label("参与角色", 15, true), 10);
        JSONArray personas = item.optJSONArray("personas");
        Set<String> senders = ids(item.optJSONArray("publishers"));
        Set<String> replies = ids(item.optJSONArray("repliers"));
        JSONObject memories = item.optJSONObject("memory_enabled");
        JSONObject chances = item.optJSONObject("reply_probabilities");
        for (int i = 0; i < personas.length(); i++) {
            JSONObject persona = personas.optJSONObject(i);
            if (persona == null) continue;
            String id = persona.optString("id", "");
            // Entries with an empty id or a repeated id are skipped, so the first occurrence wins.
            if (id.isEmpty() || roles.containsKey(id)) continue;
            // The name falls back to the id, memory falls back to false, and the chance falls back
            // to 50 when the map or key is missing; Role clamps the chance to 0–100.
            roles.put(id, new Role(persona.optString("name", id),
                    senders.contains(id), replies.contains(id),
                    memories != null && memories.optBoolean(id, false),
                    chances == null ? 50 : chances.optInt(id, 50)));
        }
        if (roles.isEmpty()) ui.add(fields, ui.label("没有可参与的角色。", 13, false), 6);
        painting = false;
    }

    /**
     * Keeps only String elements, in order and without duplicates; for example, ["a", 3, "a", "b"]
     * yields {a, b}.
     */
    private static Set<String> ids(JSONArray array) {
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) instanceof String) result.add(array.optString(i));
        }
        return result;
    }

    /**
     * Edits are ignored while painting or writing, so only real user input between requests marks
     * the policy dirty.
     */
    private void edit() {
        if (painting || writing) return;
        dirty = true;
        status.setText("有未保存的修改。");
        controls();
    }

    private void saveRules() {
        if (!live() || reading || writing || policy == null || !dirty) return;
        try {
            // Ids in publishers or repliers that have no role card keep their value from next, and
            // only the listed roles are overridden. For example, publishers ["x","a"] with role a
            // unchecked becomes ["x"].
            JSONObject next = MobileMomentsRules.rules(policy);
            Set<String> senders = ids(next.getJSONArray("publishers"));
            Set<String> repliers = ids(next.getJSONArray("repliers"));
            for (Map.Entry<String, Role> entry : roles.entrySet()) {
                String id = entry.getKey();
                Role role = entry.getValue();
                if (role.publish.isChecked()) senders.add(id);
                else senders.remove(id);
                if (role.reply.isChecked()) repliers.add(id);
                else repliers.remove(id);
                // getJSONObject throws if these maps are absent, and that is reported by the catch
                // below.
                next.getJSONObject("memory_enabled").put(id, role.memory.isChecked());
                next.getJSONObject("reply_probabilities").put(id, role.chance.getProgress());
            }
            next.put("publishers", new JSONArray(senders));
            next.put("repliers", new JSONArray(repliers));
            next.put("use_images", freeImages.isChecked());
            // A null target marks this as a rule save rather than a switch change.
            persist(next, null);
        } catch (JSONException error) {
            status.setText("规则格式异常，请重新同步后重试。");
        }
    }

    private void requestSwitch(boolean target) {
        if (policy == null) return;
        // Resets the checkbox to the stored value, so the click shows no change until the server
        // confirms it.
        switchState();
        if (!live() || reading || writing || target && !(fresh && MobileMomentsRules.canEnable(policy))) return;
        // Turning the switch off, or turning it on without token charging, goes straight to the
        // server; otherwise the user must confirm first.
        if (!target || !MobileMomentsRules.tokens(policy)) {
            setSwitch(target);
            return;
        }
        AlertDialog confirm = ui.dialog("开启 AI 自动参与")
                .setMessage("平台 API 生成文案、评论和回复时可能按实际 Tokens 扣除星灵币。配图使用免费图库或不配图。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认开启", (x, y) -> setSwitch(true))
                .create();
        confirm.show();
        ui.shown(confirm);
    }

    private void setSwitch(boolean target) {
        if (!live() || reading || writing) return;
        try {
            // Any JSONException thrown while building the switch body is reported below, and the
            // switch stays as it was.
            persist(MobileMomentsRules.switchBody(policy, target), target);
        } catch (JSONException error) {
            status.setText("暂时不能更改开启状态，可继续保存参与规则。");
        }
    }

    /**
     * A null target means a rule save, and a Boolean means a switch change; the status text and
     * the merge step depend on which one it is.
     */
    private void persist(JSONObject body, Boolean target) {
        writing = true;
        int serial = ++revision;
        controls();
        status.setText(target == null ? "正在保存参与规则。" : "正在更新 AI 参与开关。");
        api.put(PATH, body, response -> {
            if (serial != revision) return;
            writing = false;
            if (!live()) {
                status.setText(target == null ? "保存未完成，修改已保留，可重新保存。"
                        : "开关未更改，可重试。参与规则仍可保存。 ");
                controls();
                return;
            }
            JSONObject result = response != null && response.isSuccessful() ? response.data : null;
            // Success needs a successful response, no "error" key, and ok or success set to true.
            boolean ok = result != null && !result.has("error")
                    && (result.optBoolean("ok", false) || result.optBoolean("success", false));
            // A switch change also fails if the server echoes a different enabled value; for
            // example, target true with enabled false in the result shows the retry message.
            if (!ok || target != null && result.has("enabled") && !target.equals(result.opt("enabled"))) {
                status.setText(target == null ? "保存未完成，修改已保留，可重新保存。"
                        : "开关未更改，可重试。参与规则仍可保存。 ");
            } else {
                try {
                    if (target != null) {
                        policy.put("enabled", target);
                        switchState();
                        status.setText(target ? "AI 自动参与已开启。" : "AI 自动参与已关闭。 ");
                    } else {
                        // Every key of the sent body is merged into policy, so the policy matches
                        // what was saved before it is cached.
                        for (Iterator<String> iterator = body.keys(); iterator.hasNext();) {
                            String key = iterator.next();
                            policy.put(key, body.get(key));
                        }
                        dirty = false;
                        status.setText("参与规则已保存。");
                    }
                    cache();
                } catch (JSONException error) {
                    status.setText("保存成功，请重新同步以确认最新规则。");
                }
            }
            controls();
        });
    }

    /**
     * One card per persona. The constructor adds the card to fields itself, so bind only needs to
     * create the Role.
     */
    private final class Role {
        final CheckBox publish;
        final CheckBox reply;
        final CheckBox memory;
        final SeekBar chance;

        Role(String name, boolean send, boolean answer, boolean remember, int probability) {
            LinearLayout card = ui.padded(12);
            card.setBackground(ui.panel(14));
            ui.add(card, ui.label(name, 15, true), 0);
            publish = check(card, "发布", send);
            reply = check(card, "回复", answer);
            memory = check(card, "写入记忆", remember);
            chance = new SeekBar(context);
            chance.setMax(100);
            chance.setMinHeight(ui.dp(48));
            // Out-of-range values are clamped; for example, 150 becomes 100 and -5 becomes 0.
            chance.setProgress(Math.max(0, Math.min(100, probability)));
            chance.setProgressTintList(ColorStateList.valueOf(ui.accent));
            chance.setThumbTintList(ColorStateList.valueOf(ui.accent));
            TextView label = ui.label("评论概率  " + chance.getProgress() + "%", 13, false);
            chance.setContentDescription("评论概率 · " + name);
            chance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
                    label.setText("评论概率  " + value + "%");
                    // The label always follows the bar, but only a user drag marks the rules
                    // dirty.
                    if (user) edit();
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ui.add(card, label, 0);
            ui.add(card, chance, 0);
            ui.add(fields, card, 8);
        }

        void enable(boolean value) {
            publish.setEnabled(value);
            reply.setEnabled(value);
            memory.setEnabled(value);
            chance.setEnabled(value);
        }

        /**
         * The listener is attached after setChecked, so setting the initial value never calls
         * edit().
         */
        CheckBox check(LinearLayout card, String text, boolean value) {
            CheckBox item = new CheckBox(context);
            ui.style(item);
            item.setText(text);
            item.setChecked(value);
            item.setOnCheckedChangeListener((button, checked) -> edit());
            ui.add(card, item, 0);
            return item;
        }
    }
}
