/*
 * Swaps a placeholder in a layout for a button that links one persona to daily check-in, or
 * removes the link. A tap fetches the check-in profile for the account id, CSRF token and current
 * link, then the persona list, and opens a sheet with a single-choice list whose first row means
 * no link. Saving posts the choice and refreshes the button label from the reply. `selected` and
 * `label` are shared by `readSelection` and `open`, and every async callback first checks the
 * captured session generation and drops stale results.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCheckinRoleLink {
    private static final String PROFILE = "/api/native/checkin";
    private static final String HELP = "只有你绑定的人设能在与你私聊时读取今日签到。与性别设置无关。";

    private final NativeApiClient api;
    private final AccountCareChrome ui;
    private final Button entry;
    private final TextView status;
    /**
     * True from the start of a load until it succeeds or fails; while set, the entry button is
     * disabled and `reload` does nothing.
     */
    private boolean busy;
    /**
     * Set once a profile has been fetched here, so later `initial` calls cannot overwrite newer
     * server state with an older account-care snapshot.
     */
    private boolean hasOwnState;
    /**
     * Linked persona id, where empty means no link; `open` matches it against the list ids and
     * save compares rows with it.
     */
    private String selected = "";
    private String label = "";

    /**
     * If `placeholder` is not a child of `body`, the entry button is never added to the layout.
     */
    NativeCheckinRoleLink(Context context, NativeApiClient api, LinearLayout body,
                          TextView placeholder, TextView status) {
        this.api = api;
        this.status = status;
        ui = new AccountCareChrome(context);
        entry = ui.button("选择 AI 人设", false, true);
        entry.setOnClickListener(ignored -> reload());
        entry.setTag("native_checkin_role_picker");
        status.setText(HELP);
        status.setTextColor(ui.muted);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        int index = body.indexOfChild(placeholder);
        if (index >= 0) {
            body.removeViewAt(index);
            body.addView(entry, index, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    void initial(JSONObject accountCare) {
        if (!hasOwnState) {
            readSelection(accountCare);
        }
    }

    /**
     * Used both for the account-care snapshot and for profile and save replies, all read through
     * `summary.profile`; when that object is missing, the selection and button text stay
     * unchanged.
     */
    private void readSelection(JSONObject accountCare) {
        JSONObject summary = accountCare.optJSONObject("summary");
        JSONObject checkin = summary == null ? null : summary.optJSONObject("profile");
        if (checkin == null) {
            return;
        }
        selected = checkin.optString("linked_persona_id", "");
        label = checkin.optString("linked_persona_name", "");
        // An empty id shows the choose prompt, an id without a name shows a generic
        // change-or-unlink text, and otherwise the persona name is shown.
        entry.setText(selected.isEmpty() ? "选择 AI 人设"
                : label.isEmpty() ? "已绑定人设 · 更换或解绑"
                : "已绑定：" + label);
    }

    private void reload() {
        if (busy || AccountCareChrome.activity(entry.getContext()) == null) {
            return;
        }
        // Captured once and checked in each nested callback, so a result that arrives after the
        // session changed only clears the busy state and opens nothing.
        String generation = api.personaImportSession();
        setBusy(true, "正在读取通讯录…");
        api.get(PROFILE, profileResponse -> {
            if (!AccountCareChrome.current(entry, api, generation)) {
                setBusy(false, HELP); return;
            }
            if (!profileResponse.isSuccessful()) {
                fail(profileResponse, "签到设置读取失败，点按钮重试");
                return;
            }
            // Both values are needed later for the save post, so if either is missing no sheet is
            // opened.
            long accountId = profileResponse.data.optLong("account_id", 0L);
            String csrfToken = profileResponse.data.optString("csrf_token", "");
            if (accountId <= 0 || csrfToken.isEmpty()) {
                setBusy(false, "当前签到服务未更新，暂时无法保存绑定");
                return;
            }
            // Set before the persona fetch, so a profile that loaded counts as this object's own
            // state even if the list request fails.
            hasOwnState = true;
            readSelection(profileResponse.data);
            String endpoint = "/checkin/personas?account_id=" + accountId;
            api.get(endpoint, roleResponse -> {
                if (!AccountCareChrome.current(entry, api, generation)) {
                    setBusy(false, HELP); return;
                }
                if (!roleResponse.isSuccessful()) {
                    fail(roleResponse, "通讯录读取失败，点按钮重试");
                    return;
                }
                JSONArray personas = roleResponse.data.optJSONArray("personas");
                if (personas == null) {
                    setBusy(false, "通讯录格式异常，点按钮重试");
                    return;
                }
                // Busy is cleared before the sheet opens, so the entry button is enabled again
                // behind it.
                setBusy(false, HELP);
                open(accountId, generation, csrfToken, personas);
            });
        });
    }

    private void fail(NativeApiClient.Response response, String fallback) {
        setBusy(false, response.message(fallback));
    }

    private void setBusy(boolean value, String message) {
        busy = value;
        entry.setEnabled(!value);
        status.setText(message);
    }

    /**
     * `ids` and `rows` are parallel lists, so a list position indexes both. Position 0 is the
     * empty id for no link. Entries that are not objects or have an empty id are skipped, so for
     * personas `[{id:"a",name:"A"},{name:"B"},{id:"c"}]` the ids are `["", "a", "c"]` and `c` gets
     * the default unnamed label.
     */
    private void open(long accountId, String generation, String csrfToken, JSONArray personas) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        ids.add("");
        rows.add("不绑定人设");
        for (int i = 0; i < personas.length(); i++) {
            JSONObject persona = personas.optJSONObject(i);
            if (persona == null) {
                continue;
            }
            String id = persona.optString("id", "");
            if (id.isEmpty()) {
                continue;
            }
            ids.add(id);
            rows.add(persona.optString("name", "未命名人设"));
        }
        Context context = entry.getContext();
        AccountCareChrome.Sheet sheet = ui.sheet(entry, "选择签到关怀人设", false);
        // A size of 1 means only the no-link row exists.
        ui.add(sheet.body, ui.text(ids.size() == 1 ? "通讯录暂无可用人设，可先在通讯录添加。"
                : "来自你的通讯录，可随时更换或解绑。", 13, false), 6);
        // When nothing is linked, `indexOf("")` is 0, so the no-link row starts checked; a stale
        // id gives -1, which shows a warning and leaves no row checked.
        int currentIndex = ids.indexOf(selected);
        if (!selected.isEmpty() && currentIndex < 0) {
            ui.add(sheet.body, ui.text("原绑定角色已不可用，请重新选择或解绑。", 13, false), 8);
        }
        ListView list = new ListView(context);
        list.setTag("checkin_role_list");
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The single-choice layout yields a `CheckedTextView`, which is restyled with the
                // chrome colours and sizes each time a row is bound.
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                row.setTextColor(ui.ink);
                row.setMinimumHeight(ui.d(52));
                row.setTextSize(15);
                row.setPaddingRelative(ui.d(12), ui.d(10), ui.d(12), ui.d(10));
                row.setCheckMarkTintList(ColorStateList.valueOf(ui.accent));
                return row;
            }
        });
        TypedValue background = new TypedValue();
        // The theme's selectable background is used only when it resolves to a real resource.
        if (context.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, background, true)
                && background.resourceId != 0) {
            list.setSelector(background.resourceId);
        }
        if (currentIndex >= 0) {
            list.setItemChecked(currentIndex, true);
            list.setSelection(currentIndex);
        }
        // Shows up to five 56dp rows, but no taller than a third of the screen and never under
        // 56dp. For example, 8 ids at density 2 on a 1920px screen give min(560, max(112, 640)) =
        // 560px.
        int visibleRows = Math.min(5, ids.size());
        int listHeight = Math.min(
                ui.d(visibleRows * 56),
                Math.max(ui.d(56), context.getResources().getDisplayMetrics().heightPixels / 3));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
        listParams.topMargin = ui.d(10);
        sheet.body.addView(list, listParams);
        TextView saveStatus = ui.status("");
        saveStatus.setVisibility(View.GONE);
        ui.add(sheet.body, saveStatus, 8);
        Button saveButton = ui.button("保存绑定", true, false);
        Button cancelButton = ui.button("取消", false, false);
        // Save becomes enabled only after tapping a row whose id differs from the current link;
        // tapping the current row again disables it.
        saveButton.setEnabled(false);
        list.setOnItemClickListener((parent, view, position, id) ->
                saveButton.setEnabled(!selected.equals(ids.get(position))));
        ui.add(sheet.body, saveButton, 10);
        ui.add(sheet.body, cancelButton, 8);
        cancelButton.setOnClickListener(ignored -> sheet.dialog.dismiss());
        saveButton.setOnClickListener(ignored -> {
            // -1 when no row is checked.
            int adapterIndex = list.getCheckedItemPosition();
            if (adapterIndex < 0 || !AccountCareChrome.current(entry, api, generation)) {
                sheet.dialog.dismiss();
                return;
            }
            String persona = ids.get(adapterIndex);
            JSONObject request = new JSONObject();
            try {
                // An empty `checkin_ai_persona_id` is what the no-link row sends, which unlinks.
                request.put("action", "save_profile")
                        .put("persona_link_present", "1")
                        .put("checkin_ai_persona_id", persona);
            } catch (JSONException unused) {
                return;
            }
            // The list, both buttons and back-dismissal are locked while the post is in flight, so
            // the sheet stays open until the reply arrives.
            list.setEnabled(false);
            saveButton.setEnabled(false);
            cancelButton.setEnabled(false);
            sheet.dialog.setCancelable(false);
            saveStatus.setText("正在保存绑定…");
            saveStatus.setVisibility(View.VISIBLE);
            api.post(PROFILE + "?account_id=" + accountId, request, csrfToken, response -> {
                // A reply that arrives after the sheet was closed is ignored.
                if (!sheet.dialog.isShowing()) {
                    return;
                }
                if (!AccountCareChrome.current(entry, api, generation)) {
                    sheet.dialog.dismiss();
                    return;
                }
                if (!response.isSuccessful()) {
                    list.setEnabled(true);
                    // After a 409, save stays disabled until another row is tapped; other failures
                    // allow an immediate retry.
                    saveButton.setEnabled(response.status != 409);
                    cancelButton.setEnabled(true);
                    sheet.dialog.setCancelable(true);
                    saveStatus.setText(response.message("绑定未保存，请重试"));
                    return;
                }
                // The reply is expected to carry the updated profile, which refreshes `selected`,
                // `label` and the button text before the sheet closes.
                readSelection(response.data);
                status.setText(persona.isEmpty()
                        ? "已解绑。可随时重新选择人设。"
                        : "绑定已保存 · 仅在与你私聊时读取今日签到");
                sheet.dialog.dismiss();
            });
        });
        sheet.show();
    }
}
