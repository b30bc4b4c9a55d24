/*
 * Builds and runs a daily check-in screen. `create` lays out a scrolling column of summary, mood,
 * gender, period and AI-role cards, wraps those views in a `Screen`, wires the submit and date
 * taps, and fills the mood and gender rows before any reply arrives. `load` fetches today's state
 * through `NativeApiClient` and passes it to `render`, which copies the server profile into
 * `Screen`'s fields and rebuilds the option rows. Taps change those fields and restyle buttons;
 * `submit` posts them and sends the reply back through `render`, so `render` is where server state
 * replaces local choices.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the static `create` factory produces a working screen; the private constructor keeps the
 * outer class from being instantiated.
 */
final class NativeCheckinView {
    /**
     * Callback to the host; the header's back action calls `close(false)`.
     */
    interface Actions {
        void close(boolean refresh);
    }

    /**
     * Holds the views built by `create` plus the selection state that click handlers change and
     * that `render` overwrites from server data.
     */
    static final class Screen {
        final View root;
        private final Context context;
        private final NativeApiClient api;
        private final Actions actions;
        private final LinearLayout moodList;
        private final LinearLayout genderList;
        private final TextView genderHint;
        private final LinearLayout periodCard;
        private final Switch periodEnabled;
        private final LinearLayout periodFields;
        private final TextView periodStart;
        private final EditText periodCycleDays;
        private final EditText periodLengthDays;
        private final LinearLayout personaCard;
        private final TextView personaSelector;
        private final TextView personaStatus;
        private final TextView selectedStatus;
        private final TextView summaryText;
        private final TextView submit;
        /**
         * Keyed by mood value in insertion order; `submit` walks this map to rebuild the mood list
         * it hands back to `render`.
         */
        private final Map<String, TextView> moodButtons = new LinkedHashMap<>();
        private final Map<String, TextView> genderButtons = new LinkedHashMap<>();
        /**
         * `selectedMood` is the user's current pick; `savedMood` is the mood `render` last
         * accepted, and mood taps compare against it to pick the submit label.
         */
        private String selectedMood = "calm";
        private String savedMood = "calm";
        /**
         * Empty means no gender chosen yet, which blocks a first check-in in both `render` and
         * `submit`.
         */
        private String selectedGender = "";
        private String selectedPersonaId = "";
        private String selectedPeriodStart = "";
        private JSONArray personas = new JSONArray();
        /**
         * Guards `loadPersonas` so the role list is fetched once; the retry tap clears it before
         * reloading.
         */
        private boolean personasLoaded;
        private boolean submitting;
        /**
         * Switches `submit` between the "checkin" and "update_mood" actions, and switches the
         * button labels to match.
         */
        private boolean todayChecked;
        /**
         * The lock state, the remaining days and the available date come from the profile in
         * `render`; they decide which gender buttons stay enabled and what the hint says.
         */
        private boolean genderChangeLocked;
        private int genderChangeRemainingDays;
        private String genderChangeAvailableAt = "";
        private NativeCheckinRoleLink accountCareRoleLink;

        /**
         * The role-link helper is installed last because it reads `context`, `api` and the persona
         * views, which must already be assigned.
         */
        Screen(Context context, View root, NativeApiClient api, Actions actions, LinearLayout moodList, LinearLayout genderList, TextView genderHint, LinearLayout periodCard, Switch periodEnabled, LinearLayout periodFields, TextView periodStart, EditText periodCycleDays, EditText periodLengthDays, LinearLayout personaCard, TextView personaSelector, TextView personaStatus, TextView selectedStatus, TextView summaryText, TextView submit) {
            this.context = context; this.root = root; this.api = api; this.actions = actions; this.moodList = moodList; this.genderList = genderList; this.genderHint = genderHint;
            this.periodCard = periodCard; this.periodEnabled = periodEnabled; this.periodFields = periodFields; this.periodStart = periodStart;
            this.periodCycleDays = periodCycleDays; this.periodLengthDays = periodLengthDays; this.personaCard = personaCard;
            this.personaSelector = personaSelector; this.personaStatus = personaStatus;
            this.selectedStatus = selectedStatus; this.summaryText = summaryText; this.submit = submit;
            installAccountCareRoleLink();
        }

        /**
         * Shows a loading text and disables submit until a reply arrives, so nothing can be posted
         * against stale state.
         */
        void load() {
            summaryText.setText("正在读取今天的签到状态…");
            submit.setEnabled(false);
            api.get(NativePayloadProtection.decryptString(""), response -> {
                if (!response.isSuccessful()) {
                    summaryText.setText(response.message(""));
                    // On failure the summary text becomes a tap target that re-runs `load`; submit
                    // stays disabled until a later successful `render`.
                    NativeUi.clickable(summaryText, this::load);
                    return;
                }
                render(response.data);
            });
        }

        /** 打开页面时立即显示心情与性别选项，不依赖远程数据。 */
        void prepareOptions() {
            // Passing null makes `buildMoodOptions` use its five built-in moods; `render` later
            // rebuilds the row from the server list.
            buildMoodOptions(null);
            buildGenderOptions();
            updateMoodSelection();
            updateGenderSelection();
        }

        private void render(JSONObject data) {
            // The role-link helper gets the full response before the summary is unpacked.
            accountCareRoleLink.initial(data);
            // A missing summary becomes an empty object, so every read below falls back to its
            // default instead of failing.
            JSONObject summary = data.optJSONObject("summary") != null ? data.optJSONObject("summary") : new JSONObject();
            JSONObject profile = summary.optJSONObject("profile");
            selectedGender = profile != null ? profile.optString("gender", "") : "";
            genderChangeLocked = profile != null && profile.optBoolean("gender_change_locked", false);
            // A negative remaining-day count is shown as 0.
            genderChangeRemainingDays = profile != null ? Math.max(0, profile.optInt("gender_change_remaining_days", 0)) : 0;
            genderChangeAvailableAt = profile != null ? profile.optString("gender_change_available_at", "") : "";
            selectedPersonaId = profile != null ? profile.optString("linked_persona_id", "") : "";
            periodEnabled.setChecked(profile != null && profile.optBoolean("period_enabled", false));
            selectedPeriodStart = profile != null ? profile.optString("period_start_date", "") : "";
            periodStart.setText(selectedPeriodStart.isEmpty() ? "选择最近经期开始日期  ›" : "最近开始日期  " + selectedPeriodStart + "  ›");
            // The cycle length is clamped to 21–45 with a default of 28; for example, 50 becomes
            // 45 and 15 becomes 21.
            periodCycleDays.setText(String.valueOf(profile != null ? Math.max(21, Math.min(45, profile.optInt("period_cycle_days", 28))) : 28));
            // The period length is clamped to 2–10 with a default of 5, the same range `submit`
            // uses through `parseClamped`.
            periodLengthDays.setText(String.valueOf(profile != null ? Math.max(2, Math.min(10, profile.optInt("period_length_days", 5))) : 5));
            String boundName = profile != null ? profile.optString("linked_persona_name", "").trim() : "";
            personaSelector.setText(boundName.isEmpty() ? "选择关心我的 AI 角色" : boundName + "  ›");
            todayChecked = summary.optBoolean("today_checked", false);
            JSONArray recent = summary.optJSONArray("recent");
            // Only after today's check-in does the first entry of `recent` replace the selected
            // mood; otherwise the current pick, "calm" at first, stays.
            if (todayChecked && recent != null && recent.length() > 0) {
                JSONObject latest = recent.optJSONObject(0);
                if (latest != null) selectedMood = latest.optString("mood", "calm");
            }
            // Taking the mood as saved here makes the next mood tap label submit as unchanged
            // until it really differs.
            savedMood = selectedMood;
            buildMoodOptions(data.optJSONArray("moods"));
            buildGenderOptions();
            // Runs after `selectedGender` and the switch are set, because the period card's
            // visibility depends on both.
            updateProfileVisibility();
            // A negative streak or reward is displayed as 0.
            int streak = Math.max(0, summary.optInt("streak_days", 0));
            int reward = Math.max(0, summary.optInt("today_reward", 0));
            String praise = summary.optString("today_message", "").trim();
            if (todayChecked) {
                summaryText.setText("今天已签到 · 连续 " + streak + " 天 · 获得 " + reward + " 聊天余额" + (praise.isEmpty() ? "" : "\n" + praise));
                // Once checked in, submit always stays enabled, so profile edits can be saved.
                submit.setText("保存签到资料"); submit.setEnabled(true);
            } else {
                summaryText.setText("已连续签到 " + streak + " 天\n选择今天的心情后即可签到");
                // Before the first check-in, submit is enabled only when a gender is already on
                // record.
                submit.setText("确认签到"); submit.setEnabled(!selectedGender.isEmpty());
            }
            // The rebuilt buttons start out in their unselected style, so they are restyled here
            // to show the restored selection.
            updateMoodSelection(); updateGenderSelection();
        }

        /**
         * Clears both the row and the map, so rebuilding never leaves stale buttons. Each button
         * has weight 1, so they share the width equally.
         */
        private void buildMoodOptions(JSONArray moods) {
            moodList.removeAllViews(); moodButtons.clear();
            if (moods == null || moods.length() == 0) {
                moods = new JSONArray();
                for (String[] fallback : new String[][] {{"low", "有点低落"}, {"tired", "有些疲惫"}, {"calm", "平静安稳"}, {"happy", "心情不错"}, {"energetic", "元气满满"}}) {
                    // `put` declares a checked exception, so it is caught even though these fixed
                    // string pairs are valid.
                    JSONObject item = new JSONObject(); try { item.put("value", fallback[0]); item.put("label", fallback[1]); moods.put(item); } catch (Exception ignored) {}
                }
            }
            for (int index = 0; index < moods.length(); index++) {
                // Null entries are skipped. A missing value becomes "calm" and a missing label
                // shows the value. A repeated value replaces the earlier map entry, so only the
                // later button is restyled.
                JSONObject mood = moods.optJSONObject(index); if (mood == null) continue;
                String value = mood.optString("value", "calm"); String label = mood.optString("label", value);
                TextView choice = NativeUi.text(context, "♡\n" + label, 13, NativeUi.TEXT, true);
                choice.setGravity(Gravity.CENTER); choice.setPadding(NativeUi.dp(context, 4), NativeUi.dp(context, 8), NativeUi.dp(context, 4), NativeUi.dp(context, 8)); choice.setMinHeight(NativeUi.dp(context, 82));
                // The label is stored with this prefix in the content description;
                // `updateMoodSelection` and `submit` strip the same prefix to recover it, so all
                // three must match.
                choice.setContentDescription("今日心情 " + label);
                // Before check-in, a tap only restyles the buttons. After check-in, it also
                // relabels submit by comparing with `savedMood`.
                NativeUi.clickable(choice, () -> { choice.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); selectedMood = value; updateMoodSelection(); if (todayChecked) { boolean changed = !selectedMood.equals(savedMood); submit.setText(changed ? "保存资料和今日心情" : "保存签到资料"); submit.setEnabled(true); } });
                // Every button except the first gets a 6dp left margin, so gaps appear only
                // between buttons.
                moodButtons.put(value, choice); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, NativeUi.dp(context, 86), 1f); if (moodList.getChildCount() > 0) params.leftMargin = NativeUi.dp(context, 6); moodList.addView(choice, params);
            }
        }

        private void buildGenderOptions() {
            genderList.removeAllViews(); genderButtons.clear();
            // The three gender values are fixed on the client, unlike moods, which can come from
            // the server.
            addGender("male", "男生"); addGender("female", "女生"); addGender("private", "暂不透露");
        }

        private void addGender(String value, String label) {
            TextView choice = NativeUi.text(context, label, 14, NativeUi.TEXT, true); choice.setGravity(Gravity.CENTER);
            NativeUi.clickable(choice, () -> {
                // While locked, tapping a different gender only shows a toast. `Math.max(1, …)`
                // keeps the toast from saying 0 days when the server reports 0.
                if (genderChangeLocked && !value.equals(selectedGender)) {
                    Toast.makeText(context, "性别选定满 7 天后可再次修改，当前还需 " + Math.max(1, genderChangeRemainingDays) + " 天", Toast.LENGTH_LONG).show();
                    return;
                }
                choice.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                // Choosing a gender updates the period card, which shows only for "female", and
                // enables a first check-in.
                selectedGender = value; updateGenderSelection(); updateProfileVisibility(); if (!todayChecked) submit.setEnabled(true);
            });
            genderButtons.put(value, choice); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, NativeUi.dp(context, 44), 1f); if (genderList.getChildCount() > 0) params.leftMargin = NativeUi.dp(context, 8); genderList.addView(choice, params);
        }

        /**
         * Rebuilds each button's text from its content description, using a filled heart for the
         * active one. If `selectedMood` matches no button, none is active and the status falls
         * back to "平静安稳".
         */
        private void updateMoodSelection() {
            String selectedLabel = "";
            for (Map.Entry<String, TextView> entry : moodButtons.entrySet()) {
                boolean active = entry.getKey().equals(selectedMood); TextView choice = entry.getValue();
                String cleanLabel = choice.getContentDescription().toString().replace("今日心情 ", "");
                choice.setText((active ? "♥\n" : "♡\n") + cleanLabel);
                choice.setTextColor(active ? Color.WHITE : NativeUi.TEXT);
                choice.setBackground(NativeUi.round(active ? NativeUi.ACCENT : NativeUi.PANEL_STRONG, NativeUi.dp(context, 9), NativeUi.dp(context, 1), active ? NativeUi.ACCENT : NativeUi.BORDER));
                choice.setSelected(active); if (active) selectedLabel = cleanLabel;
            }
            selectedStatus.setText("已选择：" + (selectedLabel.isEmpty() ? "平静安稳" : selectedLabel));
            selectedStatus.setTextColor(NativeUi.ACCENT);
        }

        private void updateGenderSelection() {
            for (Map.Entry<String, TextView> entry : genderButtons.entrySet()) {
                boolean active = entry.getKey().equals(selectedGender); TextView choice = entry.getValue();
                // While locked, every button except the current gender is disabled and dimmed to
                // alpha 0.46.
                boolean enabled = !genderChangeLocked || active; choice.setEnabled(enabled); choice.setAlpha(enabled ? 1f : 0.46f);
                // Any existing check mark is stripped before one is added, so repeated calls never
                // stack marks; for example, "✓ 男生" becomes "男生" and then "✓ 男生" again.
                choice.setText((active ? "✓ " : "") + choice.getText().toString().replace("✓ ", ""));
                choice.setTextColor(active ? Color.WHITE : NativeUi.TEXT);
                choice.setBackground(NativeUi.round(active ? NativeUi.CYAN : NativeUi.CONTROL, NativeUi.dp(context, 8), NativeUi.dp(context, 1), active ? NativeUi.CYAN : NativeUi.BORDER)); choice.setSelected(active);
            }
            if (genderChangeLocked) {
                // The extra sentence is appended only when the server gave an available-at value.
                genderHint.setText("性别选定满 7 天后可再次修改，当前还需 " + Math.max(1, genderChangeRemainingDays) + " 天" + (genderChangeAvailableAt.isEmpty() ? "" : "。其他签到资料仍可随时保存")); genderHint.setTextColor(NativeUi.ACCENT);
            } else {
                genderHint.setText("只用于个性化关心，不公开展示。性别选定满 7 天后可再次修改"); genderHint.setTextColor(NativeUi.MUTED);
            }
        }

        /**
         * Also called from the switch listener. The card needs the "female" gender, and its input
         * fields also need the switch on.
         */
        private void updateProfileVisibility() {
            boolean female = "female".equals(selectedGender);
            boolean privateOnly = "male".equals(selectedGender) || female;
            periodCard.setVisibility(female ? View.VISIBLE : View.GONE);
            periodFields.setVisibility(female && periodEnabled.isChecked() ? View.VISIBLE : View.GONE);
        }

        /**
         * Returns at once when already loaded. The flag is set only on success, so a failure
         * leaves it false.
         */
        private void loadPersonas() {
            if (personasLoaded) return;
            personaStatus.setText("正在读取可绑定角色…");
            api.get("/checkin/personas", response -> {
                if (!response.isSuccessful()) {
                    personaStatus.setText(response.message(""));
                    // The status text becomes a retry tap that clears the flag and fetches again.
                    NativeUi.clickable(personaStatus, () -> { personasLoaded = false; loadPersonas(); });
                    return;
                }
                // A missing personas array becomes an empty list, so later indexing stays in
                // range.
                JSONArray loaded = response.data.optJSONArray("personas"); personas = loaded != null ? loaded : new JSONArray(); personasLoaded = true;
                updatePersonaSelectionText();
                // With no roles available, the status text is cleared instead of showing the
                // binding hint.
                personaStatus.setText(personas.length() == 0 ? "" : "绑定后，角色会结合签到、心情和经期状态自然关心你");
            });
        }

        private void choosePersona() {
            // Does nothing for "private" or an unset gender. Before the list has loaded, it starts
            // the fetch and shows a toast instead of a dialog.
            if ("private".equals(selectedGender) || selectedGender.isEmpty()) return;
            if (!personasLoaded) { loadPersonas(); Toast.makeText(context, "正在读取可绑定角色", Toast.LENGTH_SHORT).show(); return; }
            // Slot 0 is "不关联角色", so role `i` appears at slot `i + 1`; for example, a matching id
            // at role index 2 pre-checks slot 3, and no match keeps slot 0.
            String[] names = new String[personas.length() + 1]; names[0] = "不关联角色"; int checked = 0;
            for (int index = 0; index < personas.length(); index++) {
                JSONObject persona = personas.optJSONObject(index); String id = persona != null ? persona.optString("id", "") : "";
                names[index + 1] = persona != null ? persona.optString("name", "未命名角色") : "未命名角色";
                if (id.equals(selectedPersonaId)) checked = index + 1;
            }
            new AlertDialog.Builder(context).setTitle("选择关心我的 AI 角色").setSingleChoiceItems(names, checked, (dialog, which) -> {
                // Slot 0 or below clears the link; otherwise `which - 1` maps back to the role
                // index.
                if (which <= 0) selectedPersonaId = ""; else { JSONObject selected = personas.optJSONObject(which - 1); selectedPersonaId = selected != null ? selected.optString("id", "") : ""; }
                updatePersonaSelectionText();
                dialog.dismiss();
            }).setNegativeButton("取消", null).show();
        }

        /**
         * Shows the name of the first role whose id equals `selectedPersonaId`, or the placeholder
         * prompt when none matches.
         */
        private void updatePersonaSelectionText() {
            String selectedName = "";
            for (int index = 0; index < personas.length(); index++) {
                JSONObject persona = personas.optJSONObject(index);
                if (persona != null && selectedPersonaId.equals(persona.optString("id", ""))) {
                    selectedName = persona.optString("name", "未命名角色"); break;
                }
            }
            personaSelector.setText(selectedName.isEmpty() ? "选择关心我的 AI 角色" : selectedName + "  ›");
        }

        /**
         * Opens the picker on the stored date when it parses as yyyy-MM-dd; otherwise the parse
         * error is ignored and the picker opens on today.
         */
        private void choosePeriodStart() {
            Calendar calendar = Calendar.getInstance();
            try { String text = selectedPeriodStart; if (text != null && !text.isEmpty()) calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(text)); } catch (Exception ignored) {}
            DatePickerDialog dialog = new DatePickerDialog(context, (picker, year, month, day) -> {
                // The picker's month is zero-based, so 1 is added; for example, month 0 with day 5
                // gives "-01-05" zero-padded.
                selectedPeriodStart = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);
                periodStart.setText("最近开始日期  " + selectedPeriodStart + "  ›");
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Capping at the current time keeps future start dates from being picked.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis()); dialog.show();
        }

        /**
         * The `submitting` flag drops repeat taps until the reply clears it. A first check-in is
         * refused with a toast until a gender is chosen.
         */
        void submit() {
            if (submitting) return;
            if (!todayChecked && selectedGender.isEmpty()) { Toast.makeText(context, "首次签到请先选择性别或暂不透露", Toast.LENGTH_SHORT).show(); return; }
            submitting = true; submit.setEnabled(false);
            submit.setText(todayChecked ? "正在保存心情…" : "正在签到…");
            JSONObject payload = new JSONObject();
            try { payload.put("action", todayChecked ? "update_mood" : "checkin");
                // All values are sent as strings, including the "1"/"0" flags.
                payload.put("checkin_mood", selectedMood); payload.put("profile_present", "1");
                payload.put("checkin_gender", selectedGender);
                // The period flag is "1" only for "female" with the switch on; the start date and
                // lengths are sent either way.
                payload.put("checkin_period_enabled", "female".equals(selectedGender) && periodEnabled.isChecked() ? "1" : "0");
                payload.put("checkin_period_start_date", selectedPeriodStart);
                // The typed text is clamped; for example, "60" becomes 45, while empty or
                // non-numeric text falls back to 28.
                payload.put("checkin_period_cycle_days", String.valueOf(parseClamped(periodCycleDays, 28, 21, 45)));
                payload.put("checkin_period_length_days", String.valueOf(parseClamped(periodLengthDays, 5, 2, 10)));
            } catch (Exception ignored) {}
            api.post(NativePayloadProtection.decryptString(""), payload, response -> {
                // A failure clears `submitting`, re-enables submit with a retry label, and shows
                // the server message, or a default, in both the summary and a toast.
                submitting = false; if (!response.isSuccessful()) { submit.setText(todayChecked ? "重新保存今日心情" : "重新签到"); submit.setEnabled(true); summaryText.setText(response.message(todayChecked ? "今日心情保存失败，请稍后重试" : "签到失败，请稍后重试")); Toast.makeText(context, response.message(todayChecked ? "今日心情保存失败" : "签到失败"), Toast.LENGTH_LONG).show(); return; }
                // Builds `render` input from the reply's summary plus the current mood buttons, so
                // the mood row is rebuilt with the same options rather than the fallback list.
                JSONObject nextData = new JSONObject(); try { JSONObject nextSummary = response.data.optJSONObject("summary"); nextData.put("summary", nextSummary != null ? nextSummary : new JSONObject()); JSONArray moodData = new JSONArray(); for (Map.Entry<String, TextView> entry : moodButtons.entrySet()) { JSONObject mood = new JSONObject(); mood.put("value", entry.getKey()); mood.put("label", entry.getValue().getContentDescription().toString().replace("今日心情 ", "")); moodData.put(mood); } nextData.put("moods", moodData); } catch (Exception ignored) {}
                // The success toast checks "saved" first, then "already", and otherwise reports
                // the `reward_tokens` count.
                render(nextData); String successMessage = response.data.optBoolean("saved", false) ? "今日心情已保存" : response.data.optBoolean("already", false) ? "今天已经签到过了" : "签到成功，获得 " + response.data.optInt("reward_tokens", 0) + " 聊天余额";
                Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
            });
        }

        /**
         * Trims, parses and clamps the text, returning `fallback` unclamped when parsing fails;
         * for example, " 0 " with range 2–10 gives 2.
         */
        private int parseClamped(EditText input, int fallback, int min, int max) {
            try { return Math.max(min, Math.min(max, Integer.parseInt(input.getText().toString().trim()))); } catch (Exception ignored) { return fallback; }
        }

        private void installAccountCareRoleLink() {
            accountCareRoleLink = new NativeCheckinRoleLink(context, api, personaCard, personaSelector, personaStatus);
        }
    }

    private NativeCheckinView() {}

    /**
     * Builds every view first, constructs `Screen`, then wires the click and switch listeners that
     * need it. Fetching state is left to a later `load` call.
     */
    static Screen create(Context context, NativeApiClient api, Actions actions) {
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(NativeUi.screenBackground(context));
        // Back from the header closes without asking for a refresh.
        root.addView(NativeUi.detailHeader(context, "每日签到", () -> actions.close(false)));
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true);
        // The content uses `FrameLayout` params because `ScrollView` lays out its child as a
        // `FrameLayout`.
        LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 8), NativeUi.dp(context, 16), NativeUi.dp(context, 32)); scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout summaryCard = NativeUi.card(context); summaryCard.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 16), NativeUi.dp(context, 16), NativeUi.dp(context, 16));
        summaryCard.addView(NativeUi.text(context, "今日状态", 17, NativeUi.TEXT, true));
        TextView summary = NativeUi.text(context, "正在读取今天的签到状态…", 13, NativeUi.MUTED, false); summary.setPadding(0, NativeUi.dp(context, 8), 0, 0); summary.setLineSpacing(0, 1.22f); summaryCard.addView(summary); content.addView(summaryCard, matchWithBottom(context, 12));

        LinearLayout moodCard = NativeUi.card(context); moodCard.setPadding(NativeUi.dp(context, 14), NativeUi.dp(context, 14), NativeUi.dp(context, 14), NativeUi.dp(context, 10));
        moodCard.addView(NativeUi.text(context, "今天的心情", 17, NativeUi.TEXT, true));
        TextView selectedStatus = NativeUi.text(context, "已选择：平静安稳", 12, NativeUi.ACCENT, true); selectedStatus.setPadding(0, NativeUi.dp(context, 5), 0, NativeUi.dp(context, 12)); moodCard.addView(selectedStatus);
        LinearLayout moodList = new LinearLayout(context); moodList.setOrientation(LinearLayout.HORIZONTAL); moodCard.addView(moodList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); content.addView(moodCard, matchWithBottom(context, 12));

        LinearLayout genderCard = NativeUi.card(context); genderCard.setPadding(NativeUi.dp(context, 14), NativeUi.dp(context, 14), NativeUi.dp(context, 14), NativeUi.dp(context, 14));
        genderCard.addView(NativeUi.text(context, "我的性别", 16, NativeUi.TEXT, true));
        TextView genderHint = NativeUi.text(context, "只用于个性化关心，不公开展示。性别选定满 7 天后可再次修改", 12, NativeUi.MUTED, false); genderHint.setPadding(0, NativeUi.dp(context, 5), 0, NativeUi.dp(context, 12)); genderCard.addView(genderHint);
        LinearLayout genderList = new LinearLayout(context); genderList.setOrientation(LinearLayout.HORIZONTAL); genderCard.addView(genderList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); content.addView(genderCard, matchWithBottom(context, 12));

        LinearLayout periodCard = NativeUi.card(context); periodCard.setOrientation(LinearLayout.VERTICAL); periodCard.setPadding(NativeUi.dp(context, 14), NativeUi.dp(context, 14), NativeUi.dp(context, 14), NativeUi.dp(context, 14)); content.addView(periodCard, matchWithBottom(context, 12));
        LinearLayout periodRow = new LinearLayout(context); periodRow.setGravity(Gravity.CENTER_VERTICAL); periodRow.addView(NativeUi.text(context, "经期关怀", 16, NativeUi.TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Switch periodEnabled = new Switch(context); periodEnabled.setContentDescription("开启经期生活提醒"); periodRow.addView(periodEnabled, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(context, 42))); periodCard.addView(periodRow);
        TextView periodHint = NativeUi.text(context, "仅女生可设置，只用于生活提醒，不替代医疗建议", 12, NativeUi.MUTED, false); periodHint.setPadding(0, NativeUi.dp(context, 3), 0, NativeUi.dp(context, 10)); periodCard.addView(periodHint);
        LinearLayout periodFields = new LinearLayout(context); periodFields.setOrientation(LinearLayout.VERTICAL);
        TextView periodStart = NativeUi.text(context, "选择最近经期开始日期  ›", 14, NativeUi.TEXT, true); periodStart.setGravity(Gravity.CENTER_VERTICAL); periodStart.setPadding(NativeUi.dp(context, 12), 0, NativeUi.dp(context, 12), 0); periodStart.setBackground(NativeUi.ripple(context, NativeUi.CONTROL, 8)); periodStart.setContentDescription("最近经期开始日期"); periodFields.addView(periodStart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 46)));
        LinearLayout periodNumberRow = new LinearLayout(context); periodNumberRow.setOrientation(LinearLayout.HORIZONTAL); periodNumberRow.setPadding(0, NativeUi.dp(context, 9), 0, 0);
        // The starting values 28 and 5 match the defaults that `render` and `submit` use.
        EditText cycle = numberInput(context, "平均周期 21-45 天", 28); EditText length = numberInput(context, "持续 2-10 天", 5);
        periodNumberRow.addView(cycle, new LinearLayout.LayoutParams(0, NativeUi.dp(context, 48), 1f)); LinearLayout.LayoutParams lengthParams = new LinearLayout.LayoutParams(0, NativeUi.dp(context, 48), 1f); lengthParams.leftMargin = NativeUi.dp(context, 8); periodNumberRow.addView(length, lengthParams); periodFields.addView(periodNumberRow); periodCard.addView(periodFields);

        LinearLayout personaCard = NativeUi.card(context); personaCard.setOrientation(LinearLayout.VERTICAL); personaCard.setPadding(NativeUi.dp(context, 14), NativeUi.dp(context, 14), NativeUi.dp(context, 14), NativeUi.dp(context, 14));
        personaCard.addView(NativeUi.text(context, "绑定关心我的 AI 角色", 16, NativeUi.TEXT, true));
        TextView personaHint = NativeUi.text(context, "绑定后，角色会结合签到、性别和经期状态自然关心你", 12, NativeUi.MUTED, false); personaHint.setPadding(0, NativeUi.dp(context, 4), 0, NativeUi.dp(context, 10)); personaCard.addView(personaHint);
        TextView personaSelector = NativeUi.text(context, "选择关心我的 AI 角色", 14, NativeUi.TEXT, true); personaSelector.setGravity(Gravity.CENTER_VERTICAL); personaSelector.setPadding(NativeUi.dp(context, 12), 0, NativeUi.dp(context, 12), 0); personaSelector.setBackground(NativeUi.ripple(context, NativeUi.CONTROL, 8)); personaSelector.setContentDescription("选择关心我的 AI 角色"); personaCard.addView(personaSelector, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 46))); content.addView(personaCard, matchWithBottom(context, 14));
        TextView submit = AccountCareChrome.checkinButton(context, "确认签到", 140); submit.setTextSize(16); content.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 50)));
        // Height 0 with weight 1 lets the scroll area fill everything below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // `personaHint` is passed as the persona status view, so role-loading messages replace the
        // hint text.
        Screen screen = new Screen(context, root, api, actions, moodList, genderList, genderHint, periodCard, periodEnabled, periodFields, periodStart, cycle, length, personaCard, personaSelector, personaHint, selectedStatus, summary, submit);
        NativeUi.clickable(submit, screen::submit); NativeUi.clickable(periodStart, screen::choosePeriodStart);
        // Toggling the switch re-runs the visibility check, so the period fields appear or hide at
        // once.
        periodEnabled.setOnCheckedChangeListener((button, checked) -> screen.updateProfileVisibility());
        // Fills the mood and gender rows immediately, so they show before `load` returns.
        screen.prepareOptions();
        return screen;
    }

    private static EditText numberInput(Context context, String hint, int value) {
        // Single-line numeric input; `parseClamped` still handles empty text or values out of
        // range.
        EditText input = new EditText(context); input.setSingleLine(true); input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); input.setHint(hint); input.setHintTextColor(NativeUi.MUTED); input.setTextColor(NativeUi.TEXT); input.setTextSize(13); input.setText(String.valueOf(value)); input.setPadding(NativeUi.dp(context, 11), 0, NativeUi.dp(context, 11), 0); input.setBackground(NativeUi.round(NativeUi.CONTROL, NativeUi.dp(context, 8), 1, NativeUi.BORDER)); return input;
    }

    private static LinearLayout.LayoutParams matchWithBottom(Context context, int bottomDp) {
        // Full width and wrapped height, with a bottom margin in dp to space the stacked cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = NativeUi.dp(context, bottomDp); return params;
    }
}
