package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativePhonePages {

    static final class Page {
        final Context c;
        final NativeApiClient api;
        final String persona;
        final String name;
        final String path;
        final Glass.Surface surface;
        final Dialog dialog;
        final LinearLayout body;

        // Model settings page: picks chat models for the main, light and vision roles, searches the
        // catalog and saves the result for the current persona.
        final class ModelSettings {
            /**
             * roles, titles and modelRows are parallel arrays: index 0 is main, 1 is light, 2 is
             * vision.
             */
            final String[] roles = {"Main", "Light", "Vision"}, titles = {"主模型", "轻量模型", "视觉模型"};
            final JSONArray catalog = new JSONArray();
            final Glass.Row[] modelRows = new Glass.Row[3];
            boolean saving, dirty;
            final JSONObject draft;
            final JSONObject personaModel;
            final Switch process;
            final Switch screenshots;

            /**
             * Returns the draft's main model, or else the persona's provider and model. Returns
             * null when neither exists.
             */
            JSONObject inherited() {
                JSONObject main = draft.optJSONObject("Main");
                if (main != null) return main;
                try { return personaModel == null ? null : new JSONObject().put("provider", personaModel.optString("provider")).put("model", personaModel.optString("model")); } catch (Exception ignored) { return null; }
            }
            void refresh() {
                for (int i = 0; i < 3; i++) {
                    JSONObject own = draft.optJSONObject(roles[i]);
                    String value = own == null ? defaultLabel(i) : ref(own);
                    // The main role falls back to the persona's model, the others to the main model.
                    JSONObject fallback = i == 0 ? personaModel : inherited();
                    if (own == null && fallback != null) value += "\n" + ref(fallback);
                    modelRows[i].subtitle.setText(value);
                    modelRows[i].state(own == null ? "跟随" : "已选", own == null ? Glass.CYAN : Glass.VIOLET);
                }
            }
            void changed() {
                dirty = true;
                surface.right.setText("保存");
                info("有未保存的修改 · 点击右上角保存后生效");
            }
            void save() {
                if (saving) return;
                saving = true;
                surface.right.setText("保存中");
                surface.right.setEnabled(false);
                process.setEnabled(false);
                screenshots.setEnabled(false);
                for (Glass.Row row : modelRows) row.setEnabled(false);
                try {
                    // The models are sent as a copy of the draft, so later draft edits do not
                    // change the request body.
                    JSONObject body = new JSONObject().put("models", new JSONObject(draft.toString()))
                        .put("show_process", process.isChecked()).put("send_task_screenshots", screenshots.isChecked());
                    api.put(path + "/settings", body, response -> {
                        // The flag is cleared before the alive check, so a page closed mid-save
                        // does not stay locked in the saving state.
                        saving = false;
                        if (!alive()) return;
                        surface.right.setText("保存");
                        surface.right.setEnabled(true);
                        process.setEnabled(true);
                        screenshots.setEnabled(true);
                        for (Glass.Row row : modelRows) row.setEnabled(true);
                        // On failure, dirty and the draft are kept so the user can retry the same
                        // selection.
                        if (!response.isSuccessful()) { info(response.message("保存失败，当前选择已保留，请重试")); return; }
                        dirty = false;
                        // The server's returned values win. The switch state is used only when the
                        // response omits a field.
                        NativePhoneProcessSessionArchive.display(c, api, persona, response.data.optBoolean("show_process", process.isChecked()));
                        NativePhoneProcessSessionArchive.screenshots(c, api, persona, response.data.optBoolean("send_task_screenshots", screenshots.isChecked()));
                        info("已保存 · 仅对当前人设生效");
                    });
                } catch (Exception failure) {
                    // Request building failed before any call went out. Controls are restored the
                    // same way the response path restores them.
                    saving = false;
                    surface.right.setText("保存");
                    surface.right.setEnabled(true);
                    process.setEnabled(true);
                    screenshots.setEnabled(true);
                    for (Glass.Row row : modelRows) row.setEnabled(true);
                    info("保存失败，当前选择已保留，请重试");
                }
            }
            void picker(int index) {
                Page picker = new Page(c, api, persona, name, "选择" + titles[index]);
                picker.info(index == 2 ? "仅列出已标注支持视觉的聊天模型。选择后返回，点击设置页右上角保存。" : "可选平台或自定义服务商；支持视觉的模型有单独标记。选择后返回，点击设置页右上角保存。");
                EditText search = new EditText(picker.c);
                search.setSingleLine(true);
                search.setHint("搜索模型 / 服务商名称");
                search.setContentDescription("搜索模型或服务商");
                search.setTag("phone_model_search");
                search.setTextColor(textColor());
                search.setHintTextColor(Glass.muted());
                search.setTextSize(14);
                search.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
                search.setBackground(Glass.shape(c, light() ? 0x08000000 : 0x10ffffff, 18, Glass.alpha(Glass.CYAN, 0.18f)));
                LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, -2);
                searchParams.setMargins(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 6));
                // Index 1 places the search field right after the root's first child.
                picker.surface.root.addView(search, 1, searchParams);
                LinearLayout results = Glass.column(picker.c);
                picker.body.addView(results);
                JSONObject current = draft.optJSONObject(roles[index]);
                Handler searchHandler = new Handler(Looper.getMainLooper());
                // Renders the picker list. Matches are counted in full but only the first limit
                // rows are built, so the footer can report both numbers. Each load-more step
                // raises limit by 30 and reruns.
                final class ModelResults implements Runnable { int limit = 30; public void run() {
                    // A delayed render can run after either dialog has closed, so both must still
                    // be alive.
                    if (!picker.alive() || !alive()) return;
                    results.removeAllViews();
                    // Locale.ROOT keeps case folding the same on every device locale.
                    String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                    // The follow-default row appears only with an empty query. Choosing it removes
                    // the role from the draft.
                    if (query.isEmpty()) {
                        LinearLayout head = Glass.group(results);
                        Glass.Row row = new Glass.Row(head, defaultLabel(index), index == 0 ? "始终使用当前 AI 人设选择的服务商和模型" : "未独立指定时使用主模型；视觉能力以模型配置为准", current == null ? "当前" : "", Glass.CYAN, () -> {
                            // Ignored while saving. The save response clears dirty, so an edit
                            // made mid-save would otherwise be shown as saved.
                            if (!alive() || saving) return;
                            draft.remove(roles[index]);
                            changed();
                            refresh();
                            picker.dialog.dismiss();
                        });
                        fullName(row.subtitle);
                    }
                    LinearLayout group = null;
                    int total = 0;
                    for (int i = 0; i < catalog.length(); i++) {
                        JSONObject item = catalog.optJSONObject(i);
                        // The vision role lists only items whose vision flag is true. A missing
                        // flag excludes the item.
                        if (item == null || (index == 2 && !item.optBoolean("vision"))) continue;
                        // Newline separators stop a single-line query from matching across two
                        // fields.
                        String provider = item.optString("provider"), model = item.optString("model"), name = item.optString("display_name", model), haystack = (provider + "\n" + model + "\n" + name).toLowerCase(Locale.ROOT);
                        if (!haystack.contains(query)) continue;
                        total++;
                        // Matches beyond the limit still count toward total but are not rendered.
                        // For example, 75 matches with limit 30 shows "30 / 75". After two
                        // load-more taps, limit is 90 and all 75 rows appear with no footer.
                        if (total > limit) continue;
                        if (group == null) group = Glass.group(results);
                        boolean selected = current != null && provider.equals(current.optString("provider")) && model.equals(current.optString("model"));
                        String kind = item.optString("billing_kind"), detail = ("platform".equals(kind) ? "平台服务商" : "custom".equals(kind) ? "自定义服务商" : "服务商") + "：" + provider;
                        if (!name.equals(model)) detail += "\n" + name;
                        // Three cases: vision true, flag present but false, and flag absent.
                        detail += "\n" + (item.optBoolean("vision") ? "支持视觉 · 可接收图片" : item.has("vision") ? "未标注视觉能力" : "视觉能力未标注，以现有配置为准");
                        Glass.Row row = new Glass.Row(group, model, detail, selected ? "已选" : item.optBoolean("vision") ? "视觉" : "", Glass.CYAN, () -> {
                            if (!alive() || saving) return;
                            try { draft.put(roles[index], new JSONObject().put("provider", provider).put("model", model)); changed(); refresh(); picker.dialog.dismiss(); }
                            catch (Exception ignored) { picker.info("无法选择该模型，请重试"); }
                        }, "自动操作设置");
                        fullName(row.title);
                        fullName(row.subtitle);
                    }
                    if (total == 0) {
                        TextView empty = label(picker.c, query.isEmpty() ? (index == 2 ? "暂无已标注视觉能力的模型。可跟随主模型，或在现有服务商设置中配置模型能力。" : "暂无可用聊天模型，请检查现有服务商设置及使用权限。") : "未找到匹配模型，试试模型 ID 或服务商名称。", 14);
                        empty.setPadding(dp(c, 8), dp(c, 20), dp(c, 8), dp(c, 20));
                        results.addView(empty);
                    }
                    if (total > limit) {
                        TextView more = label(picker.c, "已显示 " + limit + " / " + total + " 个模型，搜索可查找全部", 13);
                        more.setPadding(dp(c, 8), dp(c, 12), dp(c, 8), dp(c, 8));
                        results.addView(more);
                        Glass.button(results, "加载更多模型", false, () -> { limit += 30; run(); });
                    }
                    // Shows all matches, not just the rendered rows.
                    picker.surface.right.setText(total + " 个");
                    picker.surface.right.setVisibility(View.VISIBLE);
                } }
                ModelResults render = new ModelResults();
                search.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    public void onViewAttachedToWindow(View view) {}
                    // Drops a pending debounced render once the search field leaves the window, so
                    // it cannot fire after the picker is gone.
                    public void onViewDetachedFromWindow(View view) { searchHandler.removeCallbacks(render); }
                });
                search.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                    public void onTextChanged(CharSequence value, int start, int before, int count) {
                        render.limit = 30;
                        searchHandler.removeCallbacks(render);
                        // Debounces typing: each keystroke cancels the pending render and
                        // schedules one 180 ms later. The limit resets to 30 so a new query starts
                        // from the first page.
                        searchHandler.postDelayed(render, 180);
                    }
                    public void afterTextChanged(Editable value) {}
                });
                render.run();
                picker.dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }
}
