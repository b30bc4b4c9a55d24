package cn.ka587.xingling;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.Normalizer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryWorld {

    static final class Screen {
        boolean busy;
        private AlertDialog castDialog;
        boolean closed;
        int stamp;
        private AlertDialog storyPicker;
        final Palette p = new Palette();
        String settingsPerson;
        String storySession;
        final Activity a;
        final NativeApiClient api;
        final PanelDialog dialog;

        private void showCastList(JSONObject story, JSONArray chapterCast,
                                  JSONObject session, View anchor) {
            if (closed || busy || castDialog != null) return;
            // Both lists are filled in the same loop, and null entries are skipped in both. This
            // keeps the index from setItems pointing at the matching role in playable. The title
            // count also leaves out nulls.
            ArrayList<JSONObject> playable = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (int index = 0; index < chapterCast.length(); index++) {
                JSONObject role = chapterCast.optJSONObject(index);
                if (role == null) continue;
                playable.add(role);
                names.add(role.optString("name", "角色"));
            }
            showCastDialog(alert().setTitle("全部角色 · " + playable.size() + " 位")
                    .setItems(names.toArray(new String[0]), (box, index) ->
                            {
                                // castDialog is cleared before opening the role view, because
                                // showCastRole refuses to run while castDialog is non-null.
                                castDialog = null;
                                box.dismiss();
                                showCastRole(story, playable.get(index), session, anchor);
                            })
                    .setNegativeButton("关闭", null)
                    .create(), anchor);
        }

        private void showCastRole(JSONObject story, JSONObject role,
                                  JSONObject session, View anchor) {
            // Only one cast dialog may be open at a time, and nothing opens while closed or busy.
            if (closed || busy || castDialog != null) return;
            String roleId = role.optString("id");
            String displayName = role.optString("name", "角色");
            LinearLayout body = section();
            LinearLayout header = NativeStoryWorld.column(a);
            gap(body, header, 10);
            String identity = role.optString("identity", role.optString("role"));
            heading(body, "故事身份", 15);
            copy(body, identity.isEmpty() ? "未设置故事身份" : identity, 15);
            String profile = role.optString("bio");
            heading(body, "人物简介与性格", 15);
            copy(body, profile.isEmpty() ? "暂无人物简介" : profile, 15);
            if (session != null) {
                JSONArray active = NativeStoryWorld.array(session, "chapter_cast");
                boolean onStage = false;
                for (int position = 0; position < active.length(); position++) {
                    JSONObject entry = active.optJSONObject(position);
                    if (entry != null && roleId.equals(entry.optString("id"))) {
                        onStage = true;
                        break;
                    }
                }
                copy(body, onStage ? "目前在场" : "目前未在场", 14);
                JSONObject affection = session.optJSONObject("affection");
                if (affection != null && affection.has(roleId)) {
                    copy(body, "好感 " + affection.optInt(roleId)
                            + " / 100", 14);
                }
            }
            heading(body, "角色声音", 15);
            // The per-role voice lookup runs only with a session and a non-empty settingsPerson.
            // settingsPerson must not be null here.
            boolean generatedRole = session != null
                    && !settingsPerson.isEmpty();
            TextView status = NativeStoryWorld.text(a, generatedRole
                            ? "正在读取角色音色…"
                            : "未单独设置时使用世界书默认音色。",
                    14, NativeStoryWorld.readable(p.muted, p.panel), false);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            gap(body, status, 3);
            ScrollView scroll = new ScrollView(a);
            scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
            AlertDialog detail = alert().setTitle(displayName)
                    .setView(scroll)
                    .setNegativeButton("关闭", null)
                    .create();
            // Callbacks compare against this captured stamp through current(), so a settings reply
            // that arrives after the screen has moved on is dropped.
            int generation = stamp;
            Button voiceButton = NativeStoryWorld.button(a, p,
                    "设置角色音色", false, null);
            // For story roles the button starts hidden. It is shown only after the settings reply
            // finds the role in cast and story is non-null. Otherwise it is visible at once, and
            // refreshVoice does nothing.
            voiceButton.setVisibility(generatedRole ? View.GONE : View.VISIBLE);
            AlertDialog detailPanel = detail;
            Button sharedVoiceButton = voiceButton;
            boolean storyRole = generatedRole;
            Runnable refreshVoice = () -> {
                // refreshVoice is also handed to bookVoicePicker so it can rerun after a change.
                // It must bail out once the dialog has closed.
                if (!storyRole || !detailPanel.isShowing()) {
                    return;
                }
                api.get(chatPath(settingsPerson, "/settings"),
                        settings -> {
                    // The reply is applied only while this detail dialog is still the one held in
                    // castDialog. A late reply for a closed or replaced dialog must not touch its
                    // views.
                    if (!current(generation) || castDialog != detail) {
                        return;
                    }
                    if (!settings.isSuccessful()) {
                        status.setText(settings.message("无法读取角色音色"));
                        return;
                    }
                    String speaker = settings.data.optString("main_voice");
                    // The role counts as using the persona voice when persona_voice_speaker names
                    // it. When that key is absent, only the "character" role with a non-empty
                    // main_voice inherits. With no key and main_voice "A", roleId "character"
                    // inherits and any other id does not.
                    boolean inherited = roleId.equals(
                            settings.data.optString("persona_voice_speaker"))
                            || (!settings.data.has("persona_voice_speaker")
                            && "character".equals(roleId)
                            && !speaker.isEmpty());
                    if (inherited) {
                        status.setText(speaker.isEmpty()
                                ? "沿用人设音色，可在人设设置中修改。"
                                : "人设音色 · " + speaker);
                        sharedVoiceButton.setVisibility(View.GONE);
                        return;
                    }
                    status.setText("未单独设置时使用世界书默认音色。");
                    JSONArray characters = NativeStoryWorld.array(settings.data,
                            "cast");
                    for (int position = 0; position < characters.length();
                         position++) {
                        JSONObject character = characters.optJSONObject(position);
                        if (character == null
                                || !roleId.equals(character.optString("id"))) {
                            continue;
                        }
                        String voice = character.optString("voice_name");
                        status.setText(!voice.isEmpty()
                                ? (character.optInt("profile_id") > 0
                                ? "已选音色 · "
                                : "默认音色 · ") + voice
                                : "未单独设置时使用世界书默认音色。");
                        if (story != null) {
                            sharedVoiceButton.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                });
            };
            if (story != null) {
                sharedVoiceButton.setOnClickListener(value ->
                        bookVoicePicker(story, role, 0, detailPanel,
                                refreshVoice));
                gap(body, sharedVoiceButton, 8);
            }
            // With a session, the avatar book comes from the session. Without one, it comes from
            // the story itself.
            JSONObject avatarBook = session != null
                    ? session.optJSONObject("avatar_book") : story;
            // The avatar editor needs a personal book with a positive version and a role other
            // than the narrator. Outside a session the book must also be editable. Every other
            // case shows the static image.
            if (avatarBook != null
                    && avatarBook.optString("id").startsWith("personal-")
                    && avatarBook.optInt("version") > 0
                    && !roleId.equals("narrator")
                    && (session != null || avatarBook.optBoolean("editable"))) {
                new CastAvatarEditor(detailPanel, header, avatarBook,
                        story, role, session).mount();
            } else {
                String art = safeCastArt(role.optString("avatar_url"));
                // The roster artwork is used only when the role has no usable avatar_url.
                String fallback = rosterArtwork(role, session);
                header.addView(roleImage(art.isEmpty() ? fallback : art, bookCover(story)),
                        new LinearLayout.LayoutParams(NativeStoryWorld.dp(a, 64), NativeStoryWorld.dp(a, 64)));
            }
            showCastDialog(detailPanel, anchor);
            // This must run after showCastDialog, because refreshVoice returns early while
            // detailPanel is not showing.
            refreshVoice.run();
        }

        private RadioButton storyRadio(String text) {
            RadioButton item = new RadioButton(a);
            // RadioGroup tracks checks by view id, and the gender check compares against
            // male.getId().
            item.setId(View.generateViewId());
            item.setText(text);
            item.setTextColor(p.text);
            item.setTextSize(15);
            item.setMinHeight(NativeStoryWorld.dp(a, 48));
            NativeStoryWorld.padding(item, a, 8, 8, 9, 8);
            // The first matching state set wins, so checked must come before the empty set, which
            // matches everything else.
            item.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[]{}},
                    new int[]{p.primary, p.muted}));
            item.setBackground(NativeStoryWorld.ripple(p, p.panel, NativeStoryWorld.dp(a, 13)));
            return item;
        }

        private LinearLayout identityForm(String story, Runnable refresh,
                                          JSONObject unfinished, JSONObject previous) {
            JSONObject world = unfinished.optJSONObject("book");
            JSONArray options = world == null
                    ? new JSONArray() : NativeStoryWorld.array(world, "identity_options");
            boolean selectable = options.length() > 0;
            LinearLayout body = section();
            TextView mark = NativeStoryWorld.text(a, "旁白", 13, p.primary, true);
            NativeStoryWorld.padding(mark, a, 2, 0, 0, 5);
            body.addView(mark);
            TextView question = NativeStoryWorld.text(a, "请问应该怎么称呼你？", 19,
                    p.onGlass, true);
            question.setBackground(NativeStoryWorld.glassSurface(p, a, true, 17));
            NativeStoryWorld.padding(question, a, 14, 8, 14, 8);
            body.addView(question, new LinearLayout.LayoutParams(-2, -2));
            TextView nameLabel = NativeStoryWorld.text(a, "剧情称呼", 16, p.text, true);
            EditText nameInput = NativeStoryWorld.edit(a, p,
                    "输入你在剧情中的名字", 32, false);
            nameInput.setId(View.generateViewId());
            nameLabel.setLabelFor(nameInput.getId());
            if (previous != null) {
                nameInput.setText(previous.optString("player_name", ""));
            }
            gap(body, nameLabel, 8);
            gap(body, nameInput, 8);
            EditText profileInput = playerProfileField(body, previous);
            copy(body, "选择只影响本次剧情存档，不会修改你的账号资料。", 13);
            RadioGroup identityGroup = new RadioGroup(a);
            identityGroup.setOrientation(LinearLayout.VERTICAL);
            if (selectable) {
                heading(body, "你想以什么身份开局？", 16);
                gap(body, identityGroup, 8);
                for (int index = 0; index < options.length(); index++) {
                    JSONObject identity = options.optJSONObject(index);
                    if (identity == null) {
                        continue;
                    }
                    String overview = identity.optString("overview");
                    // The label is numbered from 1 and adds the overview on a second line when it
                    // is present. The tag carries the id that becomes identity_id.
                    RadioButton option = storyRadio((index + 1) + ". " + identity.optString("name") + (overview.isEmpty() ? "" : "\n" + overview));
                    option.setTag(identity.optString("id"));
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(-1, -2);
                    params.bottomMargin = NativeStoryWorld.dp(a, 8);
                    identityGroup.addView(option, params);
                }
            }
            heading(body, "你的性别", 16);
            RadioGroup genderGroup = new RadioGroup(a);
            genderGroup.setOrientation(LinearLayout.HORIZONTAL);
            gap(body, genderGroup, 8);
            RadioButton male = storyRadio("男");
            RadioButton female = storyRadio("女");
            // Zero width with weight 1 on both buttons splits the row evenly.
            RadioGroup.LayoutParams maleParams = new RadioGroup.LayoutParams(
                    0, -2, 1);
            RadioGroup.LayoutParams femaleParams = new RadioGroup.LayoutParams(
                    0, -2, 1);
            femaleParams.leftMargin = NativeStoryWorld.dp(a, 8);
            genderGroup.addView(male, maleParams);
            genderGroup.addView(female, femaleParams);
            int generation = stamp;
            EditText nameBox = nameInput;
            EditText profileBox = profileInput;
            Button submit = NativeStoryWorld.button(a, p, previous == null ? "开始剧情" : "以此身份重开", true, () ->
            {
                // This repeats the enable rule so a click that races a state change cannot submit
                // without a gender.
                if (!current(generation) || busy
                        || genderGroup.getCheckedRadioButtonId() == -1) {
                    return;
                }
                // With nothing checked the id is -1, so this lookup yields null. When no identity
                // options exist, the group stays empty and identity_id is never sent.
                View selectedIdentity = identityGroup.findViewById(identityGroup.getCheckedRadioButtonId());
                if (selectable && selectedIdentity == null) {
                    return;
                }
                // The name is trimmed and then NFC-normalised, so composed and decomposed input
                // yield the same text. A name that is only whitespace is rejected.
                String name = Normalizer.normalize(nameBox.getText().toString().trim(),
                        Normalizer.Form.NFC);
                if (name.isEmpty()) {
                    nameBox.setError("请填写剧情称呼");
                    nameBox.requestFocus();
                    return;
                }
                // A first start sends only the unfinished run's revision. A restart rebuilds the
                // payload from the previous run.
                JSONObject body2 = previous == null
                        ? NativeStoryWorld.json("revision", unfinished.optInt("revision"))
                        : runPayload(previous);
                NativeStoryWorld.put(body2, "player_name", name);
                NativeStoryWorld.put(body2, "player_profile", Normalizer.normalize(
                        profileBox.getText().toString().trim(), Normalizer.Form.NFC));
                NativeStoryWorld.put(body2, "player_gender",
                        genderGroup.getCheckedRadioButtonId() == male.getId()
                                ? "male" : "female");
                if (selectedIdentity != null) {
                    NativeStoryWorld.put(body2, "identity_id", String.valueOf(
                            selectedIdentity.getTag()));
                }
                hideKeys(nameBox);
                progress(story,
                        previous == null ? "start" : "restart",
                        body2, refresh);
            });
            Button finalSubmit = submit;
            RadioGroup genderLock = genderGroup;
            RadioGroup identityLock = identityGroup;
            boolean requireIdentity = selectable;
            // Submit is enabled once a gender is chosen, and also an identity when options exist.
            // It runs once here for the initial state and again on every check change.
            Runnable enableSubmit = () -> finalSubmit.setEnabled(
                    genderLock.getCheckedRadioButtonId() != -1
                            && (!requireIdentity || identityLock.getCheckedRadioButtonId() != -1));
            enableSubmit.run();
            identityGroup.setOnCheckedChangeListener((group, checked) -> enableSubmit.run());
            genderGroup.setOnCheckedChangeListener((group, checked) -> enableSubmit.run());
            gap(body, finalSubmit, 0);
            return body;
        }

        private EditText playerProfileField(LinearLayout section, JSONObject previous) {
            TextView label = NativeStoryWorld.text(a, "身份与性格（选填）", 16,
                    p.text, true);
            EditText input = NativeStoryWorld.edit(a, p,
                    "如：从外地来的书生，善于观察，不擅长打斗", 400, true);
            input.setId(View.generateViewId());
            label.setLabelFor(input.getId());
            input.setMinLines(3);
            input.setText(previous == null
                    ? "" : previous.optString("player_profile", ""));
            gap(section, label, 9);
            gap(section, input, 6);
            // The 400 stated here matches the limit passed to edit above.
            copy(section, "最多 400 字。只用于对话中的人物设定，不改变剧情条件、好感或金币。", 13);
            return input;
        }

        private void editPlayerProfile(JSONObject state, View anchor) {
            // Editing is refused while busy, while a turn is pending, without a session, or after
            // the story has expired.
            if (busy || state.optBoolean("pending") || storySession.isEmpty()
                    || storyExpired()) return;
            dismissStoryPicker();
            LinearLayout body = section();
            JSONObject identity = state.optJSONObject("identity");
            if (identity != null) {
                copy(body, "当前剧情身份："
                        + identity.optString("name") + "（保留不变）", 14);
            }
            TextView nameLabel = NativeStoryWorld.text(a, "剧情称呼", 16,
                    p.text, true);
            EditText nameInput = NativeStoryWorld.edit(a, p,
                    "输入剧情中的名字", 32, false);
            nameInput.setId(View.generateViewId());
            nameLabel.setLabelFor(nameInput.getId());
            nameInput.setText(state.optString("player_name", ""));
            body.addView(nameLabel);
            gap(body, nameInput, 6);
            EditText profileInput = playerProfileField(body, state);
            TextView status = NativeStoryWorld.text(a, "", 14,
                    NativeStoryWorld.readable(p.text, p.panel), false);
            status.setVisibility(View.GONE);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            gap(body, status, 6);
            int generation = stamp;
            // The path is fixed to the person at open time, so the save targets the same chat even
            // if settingsPerson changes meanwhile.
            String book = settingsPerson;
            Button submit = NativeStoryWorld.button(a, p, "保存身份",
                    true, null);
            gap(body, submit, 6);
            showStoryPicker("编辑我的身份", body, anchor);
            // showStoryPicker may leave no dialog. The captured instance lets later callbacks
            // ignore a picker that has since been replaced.
            AlertDialog picker = storyPicker;
            if (picker == null) return;
            submit.setOnClickListener(ignored -> {
                if (!current(generation) || busy || storyExpired()
                        || storyPicker != picker) {
                    return;
                }
                String name = Normalizer.normalize(nameInput.getText().toString().trim(),
                        Normalizer.Form.NFC);
                if (name.isEmpty()) {
                    nameInput.setError("请填写剧情称呼");
                    nameInput.requestFocus();
                    return;
                }
                JSONObject payload = runPayload(state);
                NativeStoryWorld.put(payload, "story_session_id", storySession);
                NativeStoryWorld.put(payload, "player_name", name);
                NativeStoryWorld.put(payload, "player_profile", Normalizer.normalize(
                        profileInput.getText().toString().trim(), Normalizer.Form.NFC));
                hideKeys(nameInput);
                // Everything that could resend or close the dialog is locked until the reply
                // arrives, and it is unlocked again on failure.
                lockReply(true);
                submit.setEnabled(false);
                picker.setCancelable(false);
                picker.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setEnabled(false);
                nameInput.setEnabled(false);
                profileInput.setEnabled(false);
                status.setText("正在保存…");
                status.setVisibility(View.VISIBLE);
                api.post(chatPath(book,
                        "/player-profile"), payload, response ->
                        {
                            if (!current(generation) || storyPicker != picker) {
                                return;
                            }
                            // An ended presence closes the whole screen, whether or not the rest
                            // of the reply reports success.
                            if ("story_presence_ended".equals(
                                    response.data.optString("code"))) {
                                close();
                                return;
                            }
                            // A failed update of the presence counts as a failed save, so the form
                            // is unlocked for a retry.
                            if (!response.isSuccessful()
                                    || !updatePresence(response.data)) {
                                if (current(generation)) {
                                    lockReply(false);
                                    picker.setCancelable(true);
                                    picker.getButton(DialogInterface.BUTTON_NEGATIVE)
                                            .setEnabled(true);
                                    submit.setEnabled(true);
                                    nameInput.setEnabled(true);
                                    profileInput.setEnabled(true);
                                    status.setText(response.message("未能保存身份，请重试。"));
                                }
                                return;
                            }
                            // Local state takes the server's stored values. It falls back to the
                            // submitted name, or an empty profile, when the server omits them.
                            NativeStoryWorld.put(state, "player_name", response.data.optString(
                                    "player_name", name));
                            NativeStoryWorld.put(state, "player_profile", response.data.optString(
                                    "player_profile", ""));
                            lockReply(false);
                            picker.dismiss();
                            toast("身份已保存，剧情进度不变");
                        });
            });
        }

        private void manage(String book, JSONObject story, Runnable refresh) {
            if (busy) return;
            showAlert(alert().setTitle("管理剧情绑定")
                    .setMessage("当前：《" + story.optString("title") + "》")
                    .setPositiveButton("更换世界书",
                            (pick, which)
                                    -> selectFor(book, refresh))
                    .setNeutralButton("解除绑定", (ask, which) -> bind(book, null, refresh, null))
                    .setNegativeButton("返回", null).create());
        }
    }
}
