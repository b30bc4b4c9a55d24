/*
 * Builds the native Android screen for creating or editing a chat persona and connects its
 * controls to the server calls that load, save and delete it. NativePersonaEditorView.create lays
 * out a header, a basic-info card and three tabbed panels from a seed JSONObject. It then hands
 * the views it needs later to a Screen instance. Screen keeps the editing state: it fills spinners
 * from provider and catalog responses, runs the memory manager and rollback dialogs, uploads
 * avatar and reference images, and on save merges every control back into a copy of the seed. Many
 * controls are not passed to Screen but found again through root.findViewWithTag, so each tag
 * written in create must match the tag Screen reads. loadChatProviders must run before the catalog
 * loaders, because those loaders only send requests through the picker it creates.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Never instantiated. create is the entry point, the private static helpers build single styled
 * controls, and Screen carries all per-screen state.
 */
final class NativePersonaEditorView {
    /**
     * Returns the Screen whose root view the caller displays. A null or blank personaId selects
     * create mode. Create mode hides the delete button, skips the avatar, reference and voice
     * reads, and can show the AI persona generation card. Actions receives close, voice and
     * image-pick requests, so this code asks the host for images rather than choosing them itself.
     */
    static Screen create(Context ctx, NativeApiClient api, String personaId, JSONObject seed, Actions actions) {
        // A null seed becomes an empty object, so every opt read below falls back to its default.
        // Screen receives this same object as its seed, and save starts from a copy of it.
        final JSONObject persona = seed == null ? new JSONObject() : seed;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(NativeUi.screenBackground(ctx));

        // An id of only whitespace counts as no id, matching the blank checks Screen repeats
        // before memory, upload and save calls.
        boolean createMode = personaId == null || personaId.trim().isEmpty();
        LinearLayout header = RoleEditorActionsChrome.header(ctx, createMode ? "新建角色" : "编辑角色", actions::close);
        TextView save = RoleEditorActionsChrome.save(ctx, "保存", 70);
        header.addView(save, new LinearLayout.LayoutParams(NativeUi.dp(ctx, 76), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(header);

        ScrollView scroll = new ScrollView(ctx);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(NativeUi.dp(ctx, 16), 0, NativeUi.dp(ctx, 16), NativeUi.dp(ctx, 28));
        NativePersonaImport.addArchiveAction(ctx, body, api);
        // A persona counts as a platform default when its id (taken from the seed, else personaId)
        // begins with "commercial_default_" or its commercial_default_slot is positive; for
        // example, slot 2 locks it even with an ordinary id. The flag removes the image upload
        // actions and disables the locked fields further down.
        boolean builtinLocked = persona.optString("id", personaId == null ? "" : personaId).startsWith("commercial_default_")
                || persona.optInt("commercial_default_slot", 0) > 0;
        if (builtinLocked) {
            TextView notice = NativeUi.text(ctx,
                    "平台默认角色的人设正文、头像、人设生图提示和管理员设定上限保持只读；服务商及其他个人配置可以修改。",
                    13, Color.rgb(230, 150, 70), false);
            notice.setPadding(NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 12));
            notice.setBackground(NativeUi.glassPanel(ctx, 10, true));
            body.addView(notice, marginBottom(ctx, 12));
        }

        EditText name = input(ctx, persona.optString("name", ""), "角色名称");
        EditText gender = input(ctx, persona.optString("gender", ""), "性别（female / male）");
        // The provider spinner starts with one option built from the saved provider and its
        // managed id. Saving before the provider list arrives therefore writes the original
        // llm_provider and commercial_llm_provider_id back. An empty saved provider only shows a
        // loading label.
        String chatProvider = persona.optString("llm_provider", "");
        ArrayList<Screen.ValueOption> chatProviderOptions = new ArrayList<>();
        chatProviderOptions.add(new Screen.ValueOption(chatProvider,
                chatProvider.isEmpty() ? "正在加载服务商…" : chatProvider,
                persona.optString("commercial_llm_provider_id", "")));
        Spinner provider = optionSpinner(ctx, chatProviderOptions, chatProvider);
        String chatModel = persona.optString("llm_model", "");
        ArrayList<Screen.ValueOption> chatModelOptions = new ArrayList<>();
        // With an empty saved model the label is empty too, because ValueOption falls back to the
        // value when the label is empty.
        chatModelOptions.add(new Screen.ValueOption(chatModel, chatModel.isEmpty() ? "" : chatModel));
        Spinner model = optionSpinner(ctx, chatModelOptions, chatModel);

        LinearLayout basic = card(ctx, "基础信息");
        ImageView avatar = new ImageView(ctx);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setClipToOutline(true);
        // The placeholder is drawn from the persona name. The real bitmap is loaded further down,
        // only in edit mode, and set as the image over this background.
        avatar.setBackground(NativeUi.circlePlaceholder(ctx, persona.optString("name", "角色"), NativeUi.PANEL_STRONG));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(NativeUi.dp(ctx, 96), NativeUi.dp(ctx, 96));
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        avatarParams.topMargin = NativeUi.dp(ctx, 12);
        avatarParams.bottomMargin = NativeUi.dp(ctx, 6);
        basic.addView(avatar, avatarParams);
        TextView avatarHint = NativeUi.text(ctx, builtinLocked
                ? "默认角色头像由管理员统一维护"
                : "角色头像（聊天与生图参考图）", 12, NativeUi.MUTED, false);
        avatarHint.setGravity(Gravity.CENTER);
        basic.addView(avatarHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(ctx, 30)));
        // Default personas get no upload button, so pickAvatar can only be requested for
        // user-owned personas.
        if (!builtinLocked) {
            Button uploadAvatar = RoleEditorActionsChrome.secondary(ctx, "更换角色头像", 150);
            NativeUi.clickable(uploadAvatar, actions::pickAvatar);
            LinearLayout.LayoutParams uploadParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            uploadParams.leftMargin = NativeUi.dp(ctx, 14);
            uploadParams.rightMargin = NativeUi.dp(ctx, 14);
            uploadParams.bottomMargin = NativeUi.dp(ctx, 8);
            basic.addView(uploadAvatar, uploadParams);
        }
        addLabeled(basic, "角色名称", name);
        addLabeled(basic, "角色性别", gender);
        addLabeled(basic, "对话服务商", provider);
        LinearLayout voiceRow = new LinearLayout(ctx);
        voiceRow.setGravity(Gravity.CENTER_VERTICAL);
        voiceRow.setPadding(NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 11), NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 11));
        LinearLayout voiceText = new LinearLayout(ctx);
        voiceText.setOrientation(LinearLayout.VERTICAL);
        voiceText.addView(NativeUi.text(ctx, "角色音色", 14, NativeUi.TEXT, true));
        // For editable personas this stays blank until the voice read below fills it; in create
        // mode it is cleared again.
        TextView voiceStatus = NativeUi.text(ctx, builtinLocked ? "管理员指定音色，可试听和调节" : "", 11,
                NativeUi.MUTED, false);
        voiceStatus.setPadding(0, NativeUi.dp(ctx, 4), 0, 0);
        voiceText.addView(voiceStatus);
        voiceRow.addView(voiceText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView voiceChevron = NativeUi.text(ctx, "›", 28, NativeUi.MUTED, false);
        voiceChevron.setGravity(Gravity.CENTER);
        voiceRow.addView(voiceChevron, new LinearLayout.LayoutParams(NativeUi.dp(ctx, 32), NativeUi.dp(ctx, 40)));
        // Opening the voice screen is left to the caller; this screen only shows the status text.
        NativeUi.clickable(voiceRow, actions::openVoice);
        basic.addView(voiceRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(basic, marginBottom(ctx, 12));

        // Only one of these panels is visible at a time. Tab index 0 shows roleTab, 1 shows
        // modelTab and 2 shows imageTab, matching the order of titles and tabPanels.
        LinearLayout roleTab = panel(ctx);
        LinearLayout modelTab = panel(ctx);
        LinearLayout imageTab = panel(ctx);
        LinearLayout[] tabPanels = new LinearLayout[] { roleTab, modelTab, imageTab };
        final TextView[] tabButtons = new TextView[3];
        LinearLayout tabs = new LinearLayout(ctx);
        tabs.setGravity(Gravity.CENTER);
        tabs.setBackground(NativeUi.glassPanel(ctx, 9, true));
        String[] titles = new String[] { "角色详情", "角色人设", "生图选项" };
        for (int i = 0; i < titles.length; i++) {
            TextView tab = NativeUi.text(ctx, titles[i], 14, NativeUi.TEXT, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(NativeUi.dp(ctx, 8), NativeUi.dp(ctx, 11), NativeUi.dp(ctx, 8), NativeUi.dp(ctx, 11));
            // A copy is taken on each pass because the lambda cannot capture the changing loop
            // variable i.
            int selected = i;
            NativeUi.clickable(tab, () -> selectPanel(ctx, selected, tabButtons, tabPanels));
            tabButtons[i] = tab;
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        body.addView(tabs, marginBottom(ctx, 12));

        EditText character = area(ctx, persona.optString("character_prompt", ""), "角色人设");
        EditText examples = area(ctx, persona.optString("output_examples", ""), "对话示例");
        EditText systemPrompt = area(ctx, persona.optString("system_instructions", ""), "系统提示词");
        // These stay null unless the generation card is built below. Screen null-checks the
        // request, target, provider and hint before use, and create only binds the button and
        // focus listener when the button exists.
        EditText personaGenerationRequest = null;
        EditText personaGenerationTarget = null;
        Spinner personaGenerationProvider = null;
        TextView personaGenerationHint = null;
        TextView personaGenerationButton = null;
        // The one-click generation card appears only when creating a persona that is not a
        // platform default. It goes at the top of the persona tab, before the persona text card.
        if (createMode && !builtinLocked) {
            LinearLayout generatePersonaCard = card(ctx, "AI 一键生成人设");
            TextView intro = NativeUi.text(ctx,
                    "描述你想创建的角色，AI 会生成完整人设与输出示例，并保存为服务器草稿。",
                    12, NativeUi.MUTED, false);
            intro.setPadding(NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 2), NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 8));
            intro.setLineSpacing(0, 1.25f);
            generatePersonaCard.addView(intro);
            personaGenerationRequest = area(ctx, "",
                    "例如：生成一位外冷内热、会主动关心用户的国漫女主角");
            addLabeled(generatePersonaCard, "生成需求", personaGenerationRequest);
            // The default target is 1000 characters. Screen.personaGenerationTarget clamps
            // whatever is typed to between 1000 and the policy maximum.
            personaGenerationTarget = numberInput(ctx, "1000", "例如 1000");
            addLabeled(generatePersonaCard, "预计生成字数", personaGenerationTarget);
            ArrayList<Screen.ValueOption> personaProviderOptions = new ArrayList<>();
            personaProviderOptions.add(new Screen.ValueOption("", "正在读取平台生成厂商…"));
            // This placeholder has an empty value. loadPersonaGenerationPolicy replaces it with
            // the real list, whose first entry also has an empty value.
            personaGenerationProvider = optionSpinner(ctx, personaProviderOptions, "");
            addLabeled(generatePersonaCard, "生成厂商", personaGenerationProvider);
            personaGenerationHint = NativeUi.text(ctx, "正在读取生成费用…", 12,
                    Color.rgb(232, 142, 75), false);
            personaGenerationHint.setPadding(NativeUi.dp(ctx, 14), 0, NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 10));
            personaGenerationHint.setLineSpacing(0, 1.25f);
            generatePersonaCard.addView(personaGenerationHint);
            personaGenerationButton = NativeUi.button(ctx, "AI 一键生成人设", 180);
            personaGenerationButton.setTextSize(14);
            personaGenerationButton.setBackground(NativeUi.glassRipple(ctx, NativeUi.ACCENT, 8));
            LinearLayout.LayoutParams generateParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(ctx, 46));
            generateParams.leftMargin = NativeUi.dp(ctx, 14);
            generateParams.rightMargin = NativeUi.dp(ctx, 14);
            generateParams.bottomMargin = NativeUi.dp(ctx, 14);
            // The button and its layout params go to NativePersonaImport.addEditorActions rather
            // than being added to the card here.
            NativePersonaImport.addEditorActions(ctx, generatePersonaCard, personaGenerationButton, generateParams, api);
            modelTab.addView(generatePersonaCard, marginBottom(ctx, 12));
        }
        LinearLayout personaCard = card(ctx, "角色人设");
        addLabeled(personaCard, "人设设定", character);
        addLabeled(personaCard, "输出示例", examples);
        addLabeled(personaCard, "系统指令", systemPrompt);
        modelTab.addView(personaCard, marginBottom(ctx, 12));

        // The stored temperature is clamped to 0..2 and converted to tenths for a 0..20 seek bar.
        // For example, 0.7 gives 7, 3.5 clamps to 2.0 and gives 20, and 0.74 gives round(7.4) = 7.
        // save divides the progress by 10 again, so saved temperatures are multiples of 0.1.
        int temperatureUnits = (int) Math.round(Math.max(0d, Math.min(2d, persona.optDouble("temperature", 0.7d))) * 10d);
        SeekBar temperature = new SeekBar(ctx);
        temperature.setMax(20);
        temperature.setProgress(temperatureUnits);
        TextView temperatureValue = NativeUi.text(ctx, String.format(Locale.ROOT, "%.1f", temperatureUnits / 10d),
                13, NativeUi.MUTED, true);
        // Keeps the label beside the bar in step with it, using the same one-decimal format, for
        // user drags and programmatic changes alike.
        temperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                temperatureValue.setText(String.format(Locale.ROOT, "%.1f", progress / 10d));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Shown unclamped from the seed. save later clamps it to 100..100000 and uses 1000 when
        // the text does not parse.
        EditText maxTokens = input(ctx, String.valueOf(persona.optInt("max_tokens", 1000)), "100 - 100000");
        maxTokens.setInputType(InputType.TYPE_CLASS_NUMBER);
        // save clamps this to 1..20, with 3 as the fallback.
        EditText replyLimit = input(ctx, String.valueOf(persona.optInt("reply_message_limit", 3)), "每次回复消息数");
        replyLimit.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout responseCard = card(ctx, "回复设置");
        addLabeled(responseCard, "温度", temperature, temperatureValue);
        addLabeled(responseCard, "最大 Token", maxTokens);
        addLabeled(responseCard, "回复消息上限", replyLimit);
        roleTab.addView(responseCard, marginBottom(ctx, 12));

        // The image_generation object is read here under the name emojiConfig. It feeds the AI
        // image controls in the image tab, not the emoji card below.
        JSONObject emojiConfig = persona.optJSONObject("image_generation");
        if (emojiConfig == null) emojiConfig = new JSONObject();
        LinearLayout emojiCard = card(ctx, "");
        Switch emojiEnabled = new Switch(ctx);
        emojiEnabled.setTag("");
        emojiEnabled.setChecked(persona.optBoolean("emoji_enabled", true));
        addSwitch(emojiCard, "启用表情包", emojiEnabled);
        ArrayList<Screen.ValueOption> emojiGroupOptions = new ArrayList<>();
        // A saved group becomes the only initial option, so the selection survives until
        // loadEmojiGroups replaces the list. With no saved group, the single option is an empty
        // not-selected value.
        String emojiGroup = persona.optString("emoji_group", "");
        if (!emojiGroup.isEmpty()) emojiGroupOptions.add(new Screen.ValueOption(emojiGroup, emojiGroup));
        if (emojiGroupOptions.isEmpty()) {
            emojiGroupOptions.add(new Screen.ValueOption("", "未选择"));
        }
        Spinner emojiGroupSpinner = optionSpinner(ctx, emojiGroupOptions, emojiGroup);
        // Tags like this one are how Screen.save and the loaders find these controls again, since
        // the controls are not passed to the Screen constructor.
        emojiGroupSpinner.setTag("pe-emoji-group");
        addLabeled(emojiCard, "表情包分组", emojiGroupSpinner);
        // Probability is a 0..100 percent seek bar: a stored 140 shows as 100 and -5 as 0. save
        // reads the progress back and uses 25 only if the bar cannot be found.
        SeekBar emojiProbability = seek(ctx, 100, Math.max(0, Math.min(100,
                persona.optInt("emoji_send_probability", 25))));
        emojiProbability.setTag("pe-emoji-probability");
        TextView emojiProbabilityValue = NativeUi.text(ctx, emojiProbability.getProgress() + "%",
                13, NativeUi.MUTED, true);
        bindPercent(emojiProbability, emojiProbabilityValue);
        addLabeled(emojiCard, "发送概率", emojiProbability, emojiProbabilityValue);
        roleTab.addView(emojiCard, marginBottom(ctx, 12));

        JSONObject memory = persona.optJSONObject("memory");
        if (memory == null) memory = new JSONObject();
        LinearLayout memoryCard = card(ctx, "记忆设置");
        // Paired with NativeMemoryLifecycle.saveFade in save, which receives the root view and the
        // memory object being written.
        NativeMemoryLifecycle.attachFade(memoryCard, memory);
        Switch memoryEnabled = new Switch(ctx);
        memoryEnabled.setTag("pe-memory-enabled");
        memoryEnabled.setChecked(memory.optBoolean("enabled", true));
        addSwitch(memoryCard, "启用记忆", memoryEnabled);
        // Shown from the seed. save enforces 1..1000 rounds and 1..500 memories, falling back to
        // 10 and 50 for text that does not parse.
        EditText memoryRounds = numberInput(ctx, String.valueOf(memory.optInt("trigger_rounds", 10)), "1 - 1000");
        memoryRounds.setTag("pe-memory-rounds");
        addLabeled(memoryCard, "触发轮数", memoryRounds);
        EditText memoryMax = numberInput(ctx, String.valueOf(memory.optInt("max_memories", 50)), "1 - 500");
        memoryMax.setTag("pe-memory-max");
        addLabeled(memoryCard, "最大记忆条数", memoryMax);
        Switch memoryInclude = new Switch(ctx);
        memoryInclude.setTag("pe-memory-include");
        memoryInclude.setChecked(memory.optBoolean("include_in_prompt", true));
        addSwitch(memoryCard, "包含在提示词", memoryInclude);
        LinearLayout memoryActions = new LinearLayout(ctx);
        memoryActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        memoryActions.setPadding(NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 2), NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 12));
        // Click handlers for these two buttons are bound after the Screen exists, because they
        // call Screen methods.
        TextView memoryManage = NativeUi.button(ctx, "管理记忆", 108);
        memoryManage.setTag("pe-memory-manage");
        NativeUi.styleSecondaryButton(ctx, memoryManage, 8);
        TextView memoryRollback = NativeUi.button(ctx, "记忆回档", 108);
        memoryRollback.setTag("pe-memory-rollback");
        memoryRollback.setTextColor(NativeUi.TEXT);
        memoryRollback.setBackground(NativeUi.glassRipple(ctx, NativeUi.ACCENT, 8));
        memoryActions.addView(memoryManage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(ctx, 42)));
        LinearLayout.LayoutParams rollbackParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(ctx, 42));
        rollbackParams.leftMargin = NativeUi.dp(ctx, 8);
        memoryActions.addView(memoryRollback, rollbackParams);
        memoryCard.addView(memoryActions);
        roleTab.addView(memoryCard, marginBottom(ctx, 12));

        JSONObject proactive = persona.optJSONObject("proactive");
        if (proactive == null) proactive = new JSONObject();
        JSONObject quiet = proactive.optJSONObject("quiet_hours");
        if (quiet == null) quiet = new JSONObject();
        LinearLayout proactiveCard = card(ctx, "主动消息");
        Switch proactiveEnabled = new Switch(ctx);
        proactiveEnabled.setTag("pe-proactive-enabled");
        proactiveEnabled.setChecked(proactive.optBoolean("enabled", false));
        addSwitch(proactiveCard, "启用主动消息", proactiveEnabled);
        // String.valueOf on a double shows a stored 2 as "2.0". Decimal input allows a fraction,
        // and save clamps both intervals to 0..168 hours.
        EditText proactiveMin = decimalInput(ctx, String.valueOf(proactive.optDouble("min_idle_hours", 2)), "0 - 168 小时");
        proactiveMin.setTag("pe-proactive-min");
        addLabeled(proactiveCard, "最小间隔（小时）", proactiveMin);
        EditText proactiveMax = decimalInput(ctx, String.valueOf(proactive.optDouble("max_idle_hours", 6)), "0 - 168 小时");
        proactiveMax.setTag("pe-proactive-max");
        addLabeled(proactiveCard, "最大间隔（小时）", proactiveMax);
        EditText proactiveConsecutive = numberInput(ctx, String.valueOf(proactive.optInt("max_consecutive", 3)), "1 - 20 条");
        proactiveConsecutive.setTag("pe-proactive-consecutive");
        addLabeled(proactiveCard, "连续上限", proactiveConsecutive);
        // The daily limit is clamped on display as well as on save: a stored 0 shows as 1 and 80
        // as 50.
        EditText dailyLimit = numberInput(ctx, String.valueOf(Math.min(Math.max(proactive.optInt("daily_limit", 15), 1), 50)), "1 - 50 条");
        dailyLimit.setTag("pe-proactive-daily-limit");
        addLabeled(proactiveCard, "每天最多主动消息", dailyLimit);
        Switch quietEnabled = new Switch(ctx);
        quietEnabled.setTag("pe-proactive-quiet");
        quietEnabled.setChecked(quiet.optBoolean("enabled", true));
        addSwitch(proactiveCard, "静默时段", quietEnabled);
        // Quiet hours are free text defaulting to 22:00 and 08:00. They are saved exactly as
        // typed, with no format check here.
        EditText quietStart = input(ctx, quiet.optString("start", "22:00"), "22:00");
        quietStart.setTag("pe-proactive-quiet-start");
        addLabeled(proactiveCard, "静默开始", quietStart);
        EditText quietEnd = input(ctx, quiet.optString("end", "08:00"), "08:00");
        quietEnd.setTag("pe-proactive-quiet-end");
        addLabeled(proactiveCard, "静默结束", quietEnd);
        // An empty prompt is saved as an empty string.
        EditText proactivePrompt = area(ctx, proactive.optString("prompt", ""), "留空使用默认提示");
        proactivePrompt.setTag("pe-proactive-prompt");
        addLabeled(proactiveCard, "自定义提示词", proactivePrompt);
        roleTab.addView(proactiveCard, marginBottom(ctx, 12));

        LinearLayout imageCard = card(ctx, "生图选项");
        TextView imageNotice = NativeUi.text(ctx,
                "开启后角色可根据对话场景调用 AI 生图。生图费用按当前服务商价格浮动，默认平台服务商无需自定义 API。",
                12, NativeUi.MUTED, false);
        imageNotice.setPadding(NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 4), NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 10));
        imageNotice.setLineSpacing(0, 1.25f);
        imageCard.addView(imageNotice);
        Switch imageEnabled = new Switch(ctx);
        imageEnabled.setTag("pe-image-enabled");
        // AI image generation starts off unless the seed enables it.
        imageEnabled.setChecked(emojiConfig.optBoolean("enabled", false));
        addSwitch(imageCard, "启用 AI 生图", imageEnabled);
        String imageProvider = emojiConfig.optString("provider", "");
        ArrayList<Screen.ValueOption> imageProviderOptions = new ArrayList<>();
        // NativeEditorReads.seedImageProvider may add options from the seed. When it adds none, a
        // single empty-valued platform-default option is used.
        NativeEditorReads.seedImageProvider(emojiConfig, imageProvider, imageProviderOptions);
        if (imageProviderOptions.isEmpty()) imageProviderOptions.add(new Screen.ValueOption("", "平台默认服务商"));
        Spinner imageProviderSpinner = optionSpinner(ctx, imageProviderOptions, imageProvider);
        imageProviderSpinner.setTag("pe-image-provider");
        addLabeled(imageCard, "生图服务商", imageProviderSpinner);
        String imageModel = emojiConfig.optString("model", "");
        ArrayList<Screen.ValueOption> imageModelOptions = new ArrayList<>();
        if (!imageModel.isEmpty()) imageModelOptions.add(new Screen.ValueOption(imageModel, imageModel));
        if (imageModelOptions.isEmpty()) imageModelOptions.add(new Screen.ValueOption("", "平台默认模型"));
        Spinner imageModelSpinner = optionSpinner(ctx, imageModelOptions, imageModel);
        imageModelSpinner.setTag("pe-image-model");
        ArrayList<Screen.ValueOption> refModeOptions = new ArrayList<>();
        refModeOptions.add(new Screen.ValueOption("avatar", "使用角色头像（默认）"));
        refModeOptions.add(new Screen.ValueOption("custom", "使用自定义参考图"));
        refModeOptions.add(new Screen.ValueOption("none", "不使用参考图"));
        // There are three fixed reference modes. A stored mode that matches none of them leaves
        // the spinner on its first option, avatar.
        Spinner refModeSpinner = optionSpinner(ctx, refModeOptions, emojiConfig.optString("ref_mode", "avatar"));
        refModeSpinner.setTag("pe-image-ref-mode");
        addLabeled(imageCard, "参考图模式", refModeSpinner);

        ImageView referencePreview = new ImageView(ctx);
        referencePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The preview appears only when the seed says a reference image exists. The bitmap itself
        // is fetched later in edit mode, and picking an image also makes the preview visible.
        referencePreview.setVisibility(persona.optBoolean("has_image_ref", false) ? View.VISIBLE : View.GONE);
        referencePreview.setBackground(NativeUi.round(NativeUi.CONTROL, NativeUi.dp(ctx, 8), 1, NativeUi.BORDER));
        LinearLayout.LayoutParams referenceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(ctx, 180));
        referenceParams.leftMargin = NativeUi.dp(ctx, 14);
        referenceParams.rightMargin = NativeUi.dp(ctx, 14);
        referenceParams.bottomMargin = NativeUi.dp(ctx, 8);
        imageCard.addView(referencePreview, referenceParams);
        // Upload and delete buttons exist only for non-default personas. The delete button is
        // found again by its tag after the Screen is built, so default personas get no delete
        // handler.
        if (!builtinLocked) {
            LinearLayout referenceActions = new LinearLayout(ctx);
            referenceActions.setGravity(Gravity.CENTER);
            TextView uploadReference = NativeUi.button(ctx, "上传 / 替换参考图", 170);
            NativeUi.styleSecondaryButton(ctx, uploadReference, 8);
            NativeUi.clickable(uploadReference, actions::pickReferenceImage);
            TextView deleteReference = NativeUi.button(ctx, "删除参考图", 110);
            deleteReference.setTag("pe-image-ref-delete");
            NativeUi.styleSecondaryButton(ctx, deleteReference, 8);
            referenceActions.addView(uploadReference, new LinearLayout.LayoutParams(0, NativeUi.dp(ctx, 42), 1));
            LinearLayout.LayoutParams deleteReferenceParams = new LinearLayout.LayoutParams(NativeUi.dp(ctx, 116), NativeUi.dp(ctx, 42));
            deleteReferenceParams.leftMargin = NativeUi.dp(ctx, 8);
            referenceActions.addView(deleteReference, deleteReferenceParams);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionParams.leftMargin = NativeUi.dp(ctx, 14);
            actionParams.rightMargin = NativeUi.dp(ctx, 14);
            actionParams.bottomMargin = NativeUi.dp(ctx, 10);
            imageCard.addView(referenceActions, actionParams);
        }
        // save keeps these within 256..4096. When the text does not parse, save falls back to the
        // width or height already in image_generation, else 1024.
        EditText imageWidth = numberInput(ctx, String.valueOf(emojiConfig.optInt("width", 1024)), "宽度，如 1024");
        imageWidth.setTag("pe-image-width");
        EditText imageHeight = numberInput(ctx, String.valueOf(emojiConfig.optInt("height", 1024)), "高度，如 1024");
        imageHeight.setTag("pe-image-height");
        addLabeled(imageCard, "输出宽度", imageWidth);
        addLabeled(imageCard, "输出高度", imageHeight);
        imageTab.addView(imageCard, marginBottom(ctx, 12));

        LinearLayout promptCard = card(ctx, "生图提示词");
        // Style and negative prompts have built-in English defaults, which are shown and saved
        // when the seed has none.
        EditText artStyle = area(ctx, emojiConfig.optString("art_style", "anime style, masterpiece, best quality"), "画面风格");
        artStyle.setTag("pe-image-art-style");
        addLabeled(promptCard, "画面风格", artStyle);
        EditText stylePrefix = area(ctx, emojiConfig.optString("style_prefix", ""), "");
        stylePrefix.setTag("pe-image-style");
        addLabeled(promptCard, "角色形象提示", stylePrefix);
        EditText negative = area(ctx,
                emojiConfig.optString("negative_prompt", "low quality, blurry, watermark, text"), "不希望出现的内容");
        negative.setTag("pe-image-negative");
        Switch negativeEnabled = new Switch(ctx);
        negativeEnabled.setTag("pe-image-negative-enabled");
        negativeEnabled.setChecked(emojiConfig.optBoolean("negative_enabled", true));
        addSwitch(promptCard, "启用负面提示词", negativeEnabled);
        addLabeled(promptCard, "负面提示词", negative);
        imageTab.addView(promptCard, marginBottom(ctx, 12));

        // Bound world books are listed read-only, joined with "、". For example, ["A","B"] shows as
        // "A、B", and an empty or missing array shows the none-bound text.
        JSONArray bound = persona.optJSONArray("bound_worldbooks");
        StringBuilder worldbooks = new StringBuilder();
        if (bound != null) {
            for (int i = 0; i < bound.length(); i++) {
                if (worldbooks.length() > 0) worldbooks.append("、");
                worldbooks.append(bound.optString(i));
            }
        }
        if (worldbooks.length() == 0) worldbooks.append("暂无绑定世界书");
        LinearLayout worldbooksCard = card(ctx, "世界书");
        TextView worldbookText = NativeUi.text(ctx, worldbooks.toString(), 14, NativeUi.MUTED, false);
        worldbookText.setPadding(NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 12));
        worldbookText.setLineSpacing(0, 1.2f);
        worldbooksCard.addView(worldbookText);
        TextView worldbookHint = NativeUi.text(ctx,
                "世界书为空时不会报错；可在发现 > 世界书中管理。",
                12, NativeUi.MUTED, false);
        worldbookHint.setPadding(NativeUi.dp(ctx, 14), 0, NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 12));
        worldbooksCard.addView(worldbookHint);
        // NativeStoryWorld.addPersonaEntry receives the persona id, which is null in create mode.
        NativeStoryWorld.addPersonaEntry(worldbooksCard, api, personaId);
        modelTab.addView(worldbooksCard, marginBottom(ctx, 12));

        // All three panels are added to the body; selectPanel below hides all but the first.
        body.addView(roleTab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(modelTab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(imageTab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView delete = null;
        // Deletion is offered only for an existing persona that is not a platform default.
        // Screen.showPersonaDeleteConfirmation checks the default rule again before asking.
        if (!createMode && !builtinLocked) {
            delete = NativeUi.button(ctx, "删除当前角色", 220);
            delete.setTag("pe-persona-delete");
            NativeUi.styleSecondaryButton(ctx, delete, 8);
            delete.setTextColor(Color.rgb(239, 68, 68));
            body.addView(delete, marginBottom(ctx, 24));
        }
        // The screen starts on the first tab before NativeAuthorContactBridge.attach receives the
        // same button and panel arrays.
        selectPanel(ctx, 0, tabButtons, tabPanels);
        NativeAuthorContactBridge.attach(ctx, api, personaId, tabButtons, tabPanels);

        // Every control is set explicitly so this one list shows what a platform default locks:
        // the persona texts, the memory maximum, the consecutive proactive limit, and the
        // reference mode, size and prompt fields of the image tab. The other controls stay
        // editable for every persona.
        setEnabled(name, true);
        setEnabled(gender, true);
        setEnabled(provider, true);
        setEnabled(model, true);
        setEnabled(character, !builtinLocked);
        setEnabled(examples, !builtinLocked);
        setEnabled(systemPrompt, !builtinLocked);
        setEnabled(maxTokens, true);
        setEnabled(replyLimit, true);
        temperature.setEnabled(true);
        setEnabled(emojiEnabled, true);
        setEnabled(emojiGroupSpinner, true);
        setEnabled(emojiProbability, true);
        setEnabled(memoryEnabled, true);
        setEnabled(memoryRounds, true);
        setEnabled(memoryMax, !builtinLocked);
        setEnabled(memoryInclude, true);
        setEnabled(proactiveEnabled, true);
        setEnabled(proactiveMin, true);
        setEnabled(proactiveMax, true);
        setEnabled(proactiveConsecutive, !builtinLocked);
        setEnabled(quietEnabled, true);
        setEnabled(quietStart, true);
        setEnabled(quietEnd, true);
        setEnabled(proactivePrompt, true);
        // For default personas, the image switch and the provider and model spinners follow two
        // flags in the seed; each flag permits the change when absent. Non-default personas ignore
        // both flags.
        boolean allowImageToggle = !builtinLocked || persona.optBoolean("commercial_image_user_can_disable", true);
        boolean allowImageApi = !builtinLocked || persona.optBoolean("commercial_image_user_can_customize_api", true);
        setEnabled(imageEnabled, allowImageToggle);
        setEnabled(imageProviderSpinner, allowImageApi);
        setEnabled(imageModelSpinner, allowImageApi);
        setEnabled(refModeSpinner, !builtinLocked);
        setEnabled(imageWidth, !builtinLocked);
        setEnabled(imageHeight, !builtinLocked);
        setEnabled(artStyle, !builtinLocked);
        setEnabled(stylePrefix, !builtinLocked);
        setEnabled(negativeEnabled, !builtinLocked);
        setEnabled(negative, !builtinLocked);
        save.setEnabled(true);

        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Weight 1 with zero height lets the scroll area take all the height left under the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Only the views Screen needs directly are passed in; everything else is reached through
        // tags.
        Screen screen = new Screen(ctx, root, api, personaId, persona, actions, name, gender,
                provider, model, character, examples, systemPrompt, maxTokens, replyLimit,
                temperature, temperatureValue, save, avatar, referencePreview,
                personaGenerationRequest, personaGenerationTarget, personaGenerationProvider,
                personaGenerationHint, personaGenerationButton);
        if (delete != null) {
            // The delete button, when present, uses a separate click class that holds the Screen.
            NativeUi.clickable(delete, new NativePersonaEditorView$PersonaDeleteClick(screen));
        }
        // These are bound here rather than where the buttons are made because the handlers are
        // Screen methods.
        NativeUi.clickable(save, screen::save);
        NativeUi.clickable(memoryManage, screen::openMemoryManage);
        NativeUi.clickable(memoryRollback, screen::openMemoryRollback);
        if (personaGenerationButton != null) {
            NativeUi.clickable(personaGenerationButton, screen::confirmPersonaGeneration);
            // Leaving the target field refreshes the hint text.
            personaGenerationTarget.setOnFocusChangeListener((view, hasFocus) -> {if (!hasFocus) screen.updatePersonaGenerationHint();});
        }
        // The avatar path is the role path plus the encoded id and "/avatar". A null or recycled
        // bitmap leaves the placeholder in place.
        if (!createMode) {
            api.loadBitmap(new StringBuilder(NativePayloadProtection.s(""))
                    .append(Uri.encode(personaId)).append("/avatar").toString(), bitmap -> {
                if (bitmap != null && !bitmap.isRecycled()) avatar.setImageBitmap(bitmap);
            });
        }
        // The reference image is requested only when the seed reports one; success also makes the
        // preview visible.
        if (!createMode && persona.optBoolean("has_image_ref", false)) {
            String refPath = new StringBuilder(NativePayloadProtection.s(""))
                    .append(Uri.encode(personaId)).append("/image_ref").toString();
            NativeViewportReads.reference(api, refPath, bitmap -> {
                if (bitmap != null && !bitmap.isRecycled()) {
                    referencePreview.setImageBitmap(bitmap);
                    referencePreview.setVisibility(View.VISIBLE);
                }
            }, referencePreview);
        }
        // Found by tag because the delete button is a local inside an if block. The lookup is null
        // for default personas.
        TextView refDelView = (TextView) root.findViewWithTag("pe-image-ref-delete");
        if (refDelView != null) {
            NativeUi.clickable(refDelView, screen::deleteReferenceImage);
        }
        // Order matters. loadChatProviders creates readPressurePicker, and the loaders for image
        // providers, emoji groups, generation policy and default instructions only issue requests
        // when that picker exists.
        screen.loadChatProviders();
        screen.deferPressureReads();
        // The voice is looked up only for saved personas. A failed read shows a retry prompt, or a
        // fixed label for default personas.
        if (createMode) {
            voiceStatus.setText("");
        } else {
            NativeEditorReads.visibleVoice(api, new StringBuilder(NativePayloadProtection.s(""))
                    .append(Uri.encode(personaId)).toString(),
                    response -> {
                        if (!response.isSuccessful()) {
                            voiceStatus.setText(builtinLocked ? "管理员指定音色" : "音色暂时无法读取，点击重试");
                            return;
                        }
                        // A blank display name shows as no voice selected.
                        String voiceName = response.data.optString("display_name", "").trim();
                        if (voiceName.isEmpty()) {
                            voiceName = "未选择音色";
                        }
                        // When the response omits profile_locked, the local default flag decides.
                        // Locked voices get no try-and-replace suffix.
                        String action = response.data.optBoolean("profile_locked", builtinLocked)
                                ? "" : " · 可试听和替换";
                        voiceStatus.setText(voiceName + action);
                    }, voiceStatus);
        }
        // These attach further editor sections after the Screen is fully built and its loaders
        // have started.
        NativeProactiveCallSettings.attachEditor(screen);
        NativePersonaBackground.attachEditor(screen);
        return screen;
    }

    /**
     * Restyles a dialog's window and text. Callers invoke it from an OnShowListener because
     * AlertDialog.getButton returns null until the dialog has been shown.
     */
    private static void stylePersonaDialog(AlertDialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(NativeUi.glassPanel(dialog.getContext(), 14, true));
        // Every TextView in the window tree is recolored first, then the message and buttons are
        // overwritten. The buttons therefore end with the muted and accent colors rather than the
        // general text color.
        styleDialogTextTree(window.getDecorView());
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(!NativeUi.LIGHT ? Color.WHITE : NativeUi.TEXT);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(NativeUi.MUTED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(NativeUi.ACCENT);
    }

    /**
     * The base single-line field. numberInput, decimalInput and area all start from it, and area
     * undoes the single-line setting. Text and hint colors switch on NativeUi.LIGHT.
     */
    private static EditText input(Context ctx, String text, String hint) {
        EditText edit = new EditText(ctx);
        edit.setSingleLine(true);
        edit.setText(text == null ? "" : text);
        edit.setHint(hint);
        edit.setTextColor(!NativeUi.LIGHT ? Color.WHITE : NativeUi.TEXT);
        edit.setHintTextColor(!NativeUi.LIGHT ? Color.rgb(214, 206, 218) : NativeUi.MUTED);
        edit.setTextSize(15);
        edit.setPadding(NativeUi.dp(ctx, 12), 0, NativeUi.dp(ctx, 12), 0);
        edit.setBackground(NativeUi.round(NativeUi.CONTROL, NativeUi.dp(ctx, 8), 1, NativeUi.BORDER));
        return edit;
    }

    /**
     * Accepts digits only, with no sign or decimal point, so negative values cannot be typed; save
     * still clamps.
     */
    private static EditText numberInput(Context ctx, String text, String hint) {
        EditText edit = input(ctx, text, hint);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        return edit;
    }

    private static EditText decimalInput(Context ctx, String text, String hint) {
        EditText edit = input(ctx, text, hint);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return edit;
    }

    /**
     * Clamps the starting progress into 0..max itself, so callers may pass raw stored values.
     */
    private static SeekBar seek(Context ctx, int max, int progress) {
        SeekBar seek = new SeekBar(ctx);
        seek.setMax(max);
        seek.setProgress(Math.max(0, Math.min(max, progress)));
        return seek;
    }

    /**
     * Writes the value as a percentage; for example, 25 becomes "25%".
     */
    private static void bindPercent(SeekBar seek, TextView value) {
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                value.setText(progress + "%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar bar) {}
            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
    }

    /**
     * A null or empty list becomes a single empty-valued none-available option, so the spinner
     * always has an item. A selected value that matches no option leaves the first item chosen.
     * When values repeat, the first match wins.
     */
    private static Spinner optionSpinner(Context ctx, ArrayList<Screen.ValueOption> options, String selected) {
        Spinner spinner = new Spinner(ctx);
        styleSpinner(ctx, spinner);
        if (options == null) options = new ArrayList<>();
        if (options.isEmpty()) options.add(new Screen.ValueOption("", "暂无可选项"));
        spinner.setAdapter(optionAdapter(ctx, options));
        for (int i = 0; i < options.size(); i++) {
            if (selected != null && selected.equals(options.get(i).value)) {
                spinner.setSelection(i);
                break;
            }
        }
        return spinner;
    }

    private static void styleSpinner(Context ctx, Spinner spinner) {
        spinner.setPopupBackgroundDrawable(NativeUi.round(
                NativeUi.PANEL_STRONG, NativeUi.dp(ctx, 8), 1, NativeUi.BORDER));
        spinner.setDropDownVerticalOffset(NativeUi.dp(ctx, 4));
    }

    /**
     * The shared styling adapter for the option spinners. ArrayAdapter draws each item from
     * toString, which ValueOption maps to its label while the value stays hidden.
     */
    static ArrayAdapter<Screen.ValueOption> optionAdapter(Context ctx,
                                                          ArrayList<Screen.ValueOption> options) {
        return new ArrayAdapter<Screen.ValueOption>(ctx, android.R.layout.simple_spinner_item, options) {
            @Override
            public android.view.View getView(int position, android.view.View convertView,
                                             android.view.ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(NativeUi.TEXT);
                view.setTextSize(14);
                view.setPadding(NativeUi.dp(ctx, 12), 0, NativeUi.dp(ctx, 12), 0);
                return view;
            }

            @Override
            public android.view.View getDropDownView(int position, android.view.View convertView,
                                                     android.view.ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextColor(NativeUi.TEXT);
                view.setTextSize(14);
                view.setPadding(NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10),
                        NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10));
                return view;
            }
        };
    }

    /**
     * A multi-line text area of 4 to 30 lines. Because maxLines is not 1, addLabeled treats it as
     * multi-line and gives it wrap height with a minimum.
     */
    private static EditText area(Context ctx, String text, String hint) {
        EditText edit = input(ctx, text, hint);
        edit.setSingleLine(false);
        edit.setGravity(Gravity.TOP | Gravity.START);
        edit.setMinLines(4);
        edit.setMaxLines(30);
        edit.setHorizontallyScrolling(false);
        edit.setScrollContainer(false);
        edit.setVerticalScrollBarEnabled(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edit.setPadding(NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10), NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10));
        return edit;
    }

    /**
     * Always adds the title view, even for the empty title used by the emoji card.
     */
    private static LinearLayout card(Context ctx, String title) {
        LinearLayout card = NativeUi.card(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        TextView label = NativeUi.text(ctx, title, 16, NativeUi.TEXT, true);
        label.setPadding(NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 14), NativeUi.dp(ctx, 8));
        card.addView(label);
        return card;
    }

    private static LinearLayout panel(Context ctx) {
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        return panel;
    }

    /**
     * buttons and panels are parallel arrays of equal length. The panel at the selected index is
     * shown and the others are set to GONE so they take no space; each button is styled active or
     * not.
     */
    static void selectPanel(Context ctx, int selected, TextView[] buttons, LinearLayout[] panels) {
        for (int i = 0; i < panels.length; i++) {
            boolean active = i == selected;
            panels[i].setVisibility(active ? View.VISIBLE : View.GONE);
            NativePersonaImportGlass.styleEditorTab(buttons[i], active);
        }
    }

    private static void addLabeled(LinearLayout parent, String label, View child) {
        addLabeled(parent, label, child, null);
    }

    /**
     * Places a muted label above the control. With a trailing view, the control and the trailing
     * value share one row, and the control takes the spare width beside a 46 dp value.
     */
    private static void addLabeled(LinearLayout parent, String label, View child, TextView trailing) {
        TextView text = NativeUi.text(parent.getContext(), label, 13, NativeUi.MUTED, false);
        text.setPadding(NativeUi.dp(parent.getContext(), 14), NativeUi.dp(parent.getContext(), 8),
                NativeUi.dp(parent.getContext(), 14), NativeUi.dp(parent.getContext(), 5));
        parent.addView(text);
        if (trailing != null) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                    0, NativeUi.dp(parent.getContext(), 38), 1);
            row.addView(child, childParams);
            row.addView(trailing, new LinearLayout.LayoutParams(NativeUi.dp(parent.getContext(), 46), ViewGroup.LayoutParams.WRAP_CONTENT));
            parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Multi-line is detected from maxLines, which input sets to 1 and area raises to 30.
            // Multi-line fields wrap their content; single-line ones get a fixed 44 dp height.
            boolean multiline = child instanceof EditText && ((EditText) child).getMaxLines() != 1;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, multiline ? ViewGroup.LayoutParams.WRAP_CONTENT : NativeUi.dp(parent.getContext(), 44));
            params.leftMargin = NativeUi.dp(parent.getContext(), 14);
            params.rightMargin = NativeUi.dp(parent.getContext(), 14);
            if (multiline) {
                // 給人設等多行欄位最小高度
                ((EditText) child).setMinHeight(NativeUi.dp(parent.getContext(), 104));
                params.bottomMargin = NativeUi.dp(parent.getContext(), 6);
            }
            parent.addView(child, params);
        }
    }

    /**
     * The label takes the remaining width, so the switch sits at the end of the row.
     */
    private static void addSwitch(LinearLayout parent, String label, Switch toggle) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(NativeUi.dp(parent.getContext(), 14), NativeUi.dp(parent.getContext(), 8),
                NativeUi.dp(parent.getContext(), 8), NativeUi.dp(parent.getContext(), 8));
        row.addView(NativeUi.text(parent.getContext(), label, 14, NativeUi.TEXT, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(toggle);
        parent.addView(row);
    }

    /**
     * Disabled controls are also dimmed to 70 percent opacity, which is how locked fields are
     * shown.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.7f);
    }

    /**
     * Full-width, wrap-height params with only a bottom gap in dp.
     */
    private static LinearLayout.LayoutParams marginBottom(Context ctx, int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = NativeUi.dp(ctx, dp);
        return params;
    }

    /**
     * A depth-first walk that sets the theme text color on every TextView, including buttons,
     * since Button extends TextView.
     */
    private static void styleDialogTextTree(android.view.View view) {
        if (view == null) return;
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(!NativeUi.LIGHT ? Color.WHITE : NativeUi.TEXT);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                styleDialogTextTree(group.getChildAt(index));
            }
        }
    }

    /**
     * Callbacks to the host. close leaves the screen, saved receives the trimmed persona name
     * after a successful save, and the two pick methods ask the host to choose an image.
     */
    interface Actions {
        void close();
        void openVoice();
        void saved(String personaName);
        void pickAvatar();
        void pickReferenceImage();
    }

    /**
     * Holds one editor's state: direct references to the core controls, provider and model caches,
     * pending media for unsaved personas, generation pricing, and the saving, generating and
     * destroyed flags. Other controls are read back by tag from root.
     */
    static final class Screen {
        final android.view.View root;
        private final Context ctx;
        private final NativeApiClient api;
        /**
         * Null or blank means the persona is not saved yet. Memory dialogs and direct uploads
         * check this before building paths.
         */
        private String personaId;
        /**
         * The base for every save. save copies it, so keys that no control edits are sent back
         * unchanged.
         */
        private final JSONObject seed;
        private final Actions actions;
        private final EditText name;
        private final EditText gender;
        private final Spinner provider;
        private final Spinner model;
        private final EditText character;
        private final EditText examples;
        private final EditText system;
        private final EditText maxTokens;
        private final EditText replyLimit;
        private final SeekBar temperature;
        private final TextView temperatureValue;
        private final TextView save;
        private final ImageView avatar;
        private final ImageView referencePreview;

        /**
         * Blocks a second save request while one is in flight; the save callback clears it.
         */
        private boolean saving;
        /**
         * Model lists keyed by provider name. They are filled while providers load and read when
         * the provider spinner changes.
         */
        private final HashMap<String, ArrayList<Screen.ValueOption>> imageModels = new HashMap<>();
        private final ArrayList<Screen.ValueOption> imageProviders = new ArrayList<>();
        private final HashMap<String, ArrayList<Screen.ValueOption>> chatModels = new HashMap<>();
        private final ArrayList<Screen.ValueOption> chatProviders = new ArrayList<>();
        /**
         * Images chosen before the persona exists. uploadPendingMedia sends them once save returns
         * an id.
         */
        private Uri pendingAvatarUri;
        private Uri pendingReferenceImageUri;
        private final EditText personaGenerationRequest;
        private final EditText personaGenerationTarget;
        private final Spinner personaGenerationProvider;
        private final TextView personaGenerationHint;
        private final TextView personaGenerationButton;
        /**
         * Defaults used until the generation policy arrives: a cost of 20 per 1000 characters and
         * a 5000-character maximum.
         */
        private int personaGenerationCostPer1000 = 20;
        private int personaMaximumCharacters = 5000;
        /**
         * Created by loadChatProviders. Each catalog loader sends its request only through it, and
         * save asks it whether saving is allowed.
         */
        private NativePersonaCatalogPicker readPressurePicker;
        /**
         * Passed to CreatorPrivateLibrary.roleSavePath when an existing persona is saved.
         */
        long privateLibraryAccount;
        /**
         * Set by destroy. Callbacks that check it return without touching views after that.
         */
        private boolean destroyed;

        private Screen(Context ctx, android.view.View root, NativeApiClient api, String personaId,
                       JSONObject seed, Actions actions, EditText name, EditText gender,
                       Spinner provider, Spinner model, EditText character, EditText examples,
                       EditText system, EditText maxTokens, EditText replyLimit,
                       SeekBar temperature, TextView temperatureValue, TextView save,
                       ImageView avatar, ImageView referencePreview,
                       EditText personaGenerationRequest, EditText personaGenerationTarget,
                       Spinner personaGenerationProvider, TextView personaGenerationHint,
                       TextView personaGenerationButton) {
            this.ctx = ctx;
            this.root = root;
            this.api = api;
            this.personaId = personaId;
            this.seed = seed;
            this.actions = actions;
            this.name = name;
            this.gender = gender;
            this.provider = provider;
            this.model = model;
            this.character = character;
            this.examples = examples;
            this.system = system;
            this.maxTokens = maxTokens;
            this.replyLimit = replyLimit;
            this.temperature = temperature;
            this.temperatureValue = temperatureValue;
            this.save = save;
            this.avatar = avatar;
            this.referencePreview = referencePreview;
            this.personaGenerationRequest = personaGenerationRequest;
            this.personaGenerationTarget = personaGenerationTarget;
            this.personaGenerationProvider = personaGenerationProvider;
            this.personaGenerationHint = personaGenerationHint;
            this.personaGenerationButton = personaGenerationButton;
        }

        /**
         * A null id is encoded as an empty segment, although the callers return for blank ids
         * before reaching this.
         */
        private String memoryApiPath() {
            return new StringBuilder(NativePayloadProtection.s(""))
                    .append(Uri.encode(personaId == null ? "" : personaId))
                    .append("/memories").toString();
        }

        /**
         * The rollback list is read from this path, and a restore posts to it plus "/restore".
         */
        private String memoryBackupApiPath() {
            return new StringBuilder(NativePayloadProtection.s(""))
                    .append(Uri.encode(personaId == null ? "" : personaId)).toString();
        }

        /**
         * Shortens server times for display: "T" becomes a space, "Z" is dropped, and the result
         * is cut to 16 characters, which for an ISO timestamp ends at the minutes. A blank value
         * shows as no time set.
         */
        private static String memoryTimeLabel(String value) {
            String text = value == null ? "" : value.trim();
            if (text.isEmpty()) return "未设置时间";
            text = text.replace("T", " ").replace("Z", "");
            return text.length() > 16 ? text.substring(0, 16) : text;
        }

        /**
         * Loads the memories and opens the manager dialog. Unsaved personas get a toast instead,
         * since there is no id to build the path.
         */
        void openMemoryManage() {
            if (destroyed || personaId == null || personaId.trim().isEmpty()) {
                Toast.makeText(ctx, "", Toast.LENGTH_SHORT).show();
                return;
            }
            api.get(memoryApiPath(), response -> {
                if (destroyed) return;
                if (!response.isSuccessful()) {
                    Toast.makeText(ctx, response.message(""), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog shows whatever NativeMemoryLifecycle.withFirstContact returns for the
                // response data; null becomes an empty list.
                JSONArray memories = NativeMemoryLifecycle.withFirstContact(response.data);
                if (memories == null) memories = new JSONArray();
                showMemoryManageDialog(memories);
            });
        }

        /**
         * Lists each memory as a clickable card inside a 360 dp scroll area, with an empty-state
         * text when there are none and a shortcut to rollback.
         */
        private void showMemoryManageDialog(JSONArray memories) {
            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(NativeUi.dp(ctx, 16), NativeUi.dp(ctx, 4),
                    NativeUi.dp(ctx, 16), NativeUi.dp(ctx, 4));
            // The summary shows the raw array length. Entries that are not objects are skipped
            // below but still counted here.
            TextView summary = NativeUi.text(ctx, memories.length() + "", 12, NativeUi.MUTED, false);
            summary.setPadding(0, 0, 0, NativeUi.dp(ctx, 10));
            content.addView(summary);
            LinearLayout list = new LinearLayout(ctx);
            list.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < memories.length(); i++) {
                JSONObject memory = memories.optJSONObject(i);
                if (memory == null) continue;
                // The server's own index is preferred over the list position, because edit and
                // delete address the memory by this number in the path.
                int index = memory.optInt("index", i);
                LinearLayout card = NativeUi.card(ctx);
                card.setPadding(NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10),
                        NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10));
                TextView title = NativeUi.text(ctx, memory.optString("summary", "（空记忆）"),
                        14, NativeUi.TEXT, true);
                title.setMaxLines(4);
                TextView meta = NativeUi.text(ctx,
                        "重要度 " + memory.optInt("importance", 3) + " · " + memoryTimeLabel(memory.optString("created_at", "")),
                        12, NativeUi.MUTED, false);
                card.addView(title);
                card.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Each card captures its own memory and index, so each card edits its own entry.
                NativeUi.clickable(card, () -> showMemoryEditDialog(index, memory));
                list.addView(card, marginBottom(ctx, 8));
            }
            if (memories.length() == 0) {
                TextView empty = NativeUi.text(ctx, "暂无记忆，可在对话后自动生成。",
                        14, NativeUi.MUTED, false);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, NativeUi.dp(ctx, 24), 0, NativeUi.dp(ctx, 24));
                list.addView(empty);
            }
            ScrollView scroll = new ScrollView(ctx);
            scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(ctx, 360)));
            LinearLayout buttonRow = new LinearLayout(ctx);
            buttonRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            TextView rollback = NativeUi.button(ctx, "记忆回档", 112);
            NativeUi.styleSecondaryButton(ctx, rollback, 8);
            NativeUi.clickable(rollback, this::openMemoryRollback);
            buttonRow.addView(rollback, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(ctx, 42)));
            content.addView(buttonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog dialog = new AlertDialog.Builder(ctx)
                    .setTitle("记忆管理").setView(content)
                    .setNegativeButton("关闭", null).create();
            dialog.setOnShowListener(value -> NativePersonaEditorView.stylePersonaDialog(dialog));
            dialog.show();
        }

        private void showMemoryEditDialog(int index, JSONObject memory) {
            // NativeMemoryLifecycle.showProtected can take over for a memory, in which case no
            // edit dialog is built.
            if (NativeMemoryLifecycle.showProtected(ctx, memory)) return;
            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(NativeUi.dp(ctx, 16), 0, NativeUi.dp(ctx, 16), 0);
            EditText summary = area(ctx, memory.optString("summary", ""), "记忆内容");
            content.addView(summary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(ctx, 130)));
            EditText importance = numberInput(ctx,
                    String.valueOf(memory.optInt("importance", 3)), "重要度 1 - 5");
            content.addView(importance, marginBottom(ctx, 8));
            AlertDialog dialog = new AlertDialog.Builder(ctx)
                    .setTitle("编辑记忆").setView(content)
                    .setNegativeButton("取消", null)
                    .setNeutralButton("删除", null)
                    .setPositiveButton("保存", null).create();
            // The builder gets null listeners and the real ones are set here, because listeners
            // set through getButton do not dismiss the dialog by themselves. An empty summary can
            // then show its toast while the dialog stays open.
            dialog.setOnShowListener(value -> {
                NativePersonaEditorView.stylePersonaDialog(dialog);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                        .setTextColor(Color.rgb(244, 116, 137));
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                    dialog.dismiss();
                    deleteMemory(index);
                });
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    String text = summary.getText().toString().trim();
                    if (text.isEmpty()) {
                        Toast.makeText(ctx, "记忆内容不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("summary", text);
                        // Importance is clamped to 1..5: "9" saves as 5 and "x" as 3. created_at
                        // is sent back unchanged so the memory keeps its time.
                        payload.put("importance", boundedInt(importance.getText().toString(), 1, 5, 3));
                        payload.put("created_at", memory.optString("created_at", ""));
                    } catch (Exception silent) {}
                    dialog.dismiss();
                    // The dialog closes before the request is sent; the result arrives only as a
                    // toast.
                    api.put(memoryApiPath() + "/" + index, payload, result -> {
                        if (!result.isSuccessful()) {
                            Toast.makeText(ctx, result.message("记忆保存失败"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(ctx, "记忆已保存", Toast.LENGTH_SHORT).show();
                    });
                });
            });
            dialog.show();
        }

        /**
         * Deletes the memory at the given server index and reports the result by toast.
         */
        private void deleteMemory(int index) {
            api.delete(memoryApiPath() + "/" + index, result -> {
                if (!result.isSuccessful()) {
                    Toast.makeText(ctx, result.message("记忆删除失败"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(ctx, "记忆已删除", Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Fetches restore points and lets the user pick one. Without a saved id it returns
         * silently.
         */
        void openMemoryRollback() {
            if (destroyed || personaId == null || personaId.trim().isEmpty()) {
                return;
            }
            api.get(memoryBackupApiPath(), response -> {
                if (destroyed) return;
                if (!response.isSuccessful()) {
                    Toast.makeText(ctx, response.message("灾备时间读取失败，请稍后重试"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONArray points = response.data.optJSONArray("restore_points");
                // When there are no restore points, an explanation names retention_days, or 14
                // when the response omits it.
                if (points == null || points.length() == 0) {
                    AlertDialog alert = new AlertDialog.Builder(ctx)
                            .setTitle("记忆回档")
                            .setMessage("最近 " + response.data.optInt("retention_days", 14)
                                    + " 天没有可用的角色记忆灾备。只能回档到服务器实际存在的灾备时间点。")
                            .setPositiveButton("知道了", null).create();
                    alert.setOnShowListener(value -> NativePersonaEditorView.stylePersonaDialog(alert));
                    alert.show();
                    return;
                }
                String[] labels = new String[points.length()];
                for (int i = 0; i < points.length(); i++) {
                    JSONObject point = points.optJSONObject(i);
                    String time = "";
                    if (point != null) {
                        time = point.optString("backed_up_at", "");
                        // backed_up_at is preferred, with created_at used when it is empty. Each
                        // label also shows the point's memory count, 0 for a missing entry.
                        if (time.isEmpty()) time = point.optString("created_at", "");
                    }
                    labels[i] = memoryTimeLabel(time) + " · "
                            + (point == null ? 0 : point.optInt("memory_count", 0)) + " 条记忆";
                }
                // A one-element array, so the choice lambda can update the selection. It starts at
                // 0, matching the preselected first item.
                int[] selected = {0};
                AlertDialog picker = new AlertDialog.Builder(ctx).setTitle("记忆回档")
                        .setSingleChoiceItems(labels, 0, (dialog, which) -> selected[0] = which)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认回档", null).create();
                picker.setOnShowListener(value -> {
                    NativePersonaEditorView.stylePersonaDialog(picker);
                    picker.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                        // The chosen point's snapshot_id is passed on. A missing id becomes empty,
                        // and restoreMemoryPoint then does nothing.
                        JSONObject selectedPoint = points.optJSONObject(selected[0]);
                        String snapshotId = selectedPoint == null ? "" : selectedPoint.optString("snapshot_id", "");
                        picker.dismiss();
                        restoreMemoryPoint(snapshotId);
                    });
                });
                picker.show();
            });
        }

        /**
         * Asks for a second confirmation before posting the snapshot id; a blank id returns before
         * any dialog.
         */
        private void restoreMemoryPoint(String snapshotId) {
            if (snapshotId == null || snapshotId.trim().isEmpty()) return;
            AlertDialog confirm = new AlertDialog.Builder(ctx)
                    .setTitle("确认记忆回档")
                    .setMessage("回档只替换当前角色的记忆，聊天记录、人设和其他角色不会改变。是否继续？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("继续", null).create();
            confirm.setOnShowListener(value -> {
                NativePersonaEditorView.stylePersonaDialog(confirm);
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    confirm.dismiss();
                    JSONObject payload = new JSONObject();
                    try { payload.put("snapshot_id", snapshotId); } catch (Exception ignored) {}
                    api.post(memoryBackupApiPath() + "/restore", payload, result -> {
                        if (!result.isSuccessful()) {
                            Toast.makeText(ctx, result.message("记忆回档失败，当前记忆未改变"),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The success toast reports memory_count from the response, or 0 when it
                        // is absent.
                        Toast.makeText(ctx, "记忆回档成功，已恢复 "
                                + result.data.optInt("memory_count", 0) + " 条",
                                Toast.LENGTH_LONG).show();
                    });
                });
            });
            confirm.show();
        }

        /**
         * Closes the picker, lets NativePersonaBackground release its part, then sets destroyed
         * for later callbacks.
         */
        void destroy() {
            if (readPressurePicker != null) readPressurePicker.close();
            NativePersonaBackground.destroy(this);
            destroyed = true;
        }

        /**
         * Looks up a view by tag anywhere under root. The return type is inferred from the
         * assignment, so a tag on a view of another type throws ClassCastException there; a
         * missing tag gives null.
         */
        private <T extends android.view.View> T field(String tag) {
            return root.findViewWithTag(tag);
        }

        /**
         * The read helpers accept null or mismatched views: value gives "", checked gives false,
         * progress gives the fallback, and selectedValue gives "".
         */
        private static String value(EditText field) {
            return field == null ? "" : field.getText().toString();
        }

        private static boolean checked(android.view.View view) {
            return view instanceof Switch && ((Switch) view).isChecked();
        }

        private static int progress(android.view.View view, int fallback) {
            return view instanceof SeekBar ? ((SeekBar) view).getProgress() : fallback;
        }

        private static String selectedValue(Spinner spinner) {
            if (spinner == null || !(spinner.getSelectedItem() instanceof Screen.ValueOption)) return "";
            return ((Screen.ValueOption) spinner.getSelectedItem()).value;
        }

        private static Screen.ValueOption selectedOption(Spinner spinner) {
            return spinner == null
                    || !(spinner.getSelectedItem() instanceof Screen.ValueOption)
                    ? null : (Screen.ValueOption) spinner.getSelectedItem();
        }

        /**
         * Clamps the typed target to 1000..personaMaximumCharacters. With the default maximum,
         * "300" becomes 1000 and "8000" becomes 5000; text that does not parse gives 1000.
         */
        private int personaGenerationTarget() {
            if (personaGenerationTarget == null) return 1000;
            return boundedInt(personaGenerationTarget.getText().toString(),
                    1000, personaMaximumCharacters, 1000);
        }

        /**
         * Counts thousand-character blocks rounded up, adds one, caps at the maximum's block
         * count, then multiplies by the cost. A target of 2500 gives 3 blocks, plus one makes 4,
         * under the cap of 5 for 5000 characters, so the result is 4 × 20 = 80.
         */
        private int personaGenerationReserve(int target) {
            int actualChunks = (target + 999) / 1000;
            int maxChunks = (personaMaximumCharacters + 999) / 1000;
            int chunks = Math.min(maxChunks, actualChunks + 1);
            return chunks * personaGenerationCostPer1000;
        }

        /**
         * Reads the generation price, the character maximum and the provider list. It does nothing
         * without the generation card and ignores failed responses, so the defaults stay.
         */
        void loadPersonaGenerationPolicy() {
            if (personaGenerationProvider == null) return;
            NativeApiClient.JsonCallback callback = response -> {
                if (destroyed || !response.isSuccessful()) return;
                // Negative costs are raised to 0 and maximums below 1000 to 1000, so the target
                // range 1000..maximum is never empty.
                personaGenerationCostPer1000 = Math.max(0, response.data.optInt(
                        "persona_generation_token_cost_per_1000",
                        personaGenerationCostPer1000));
                personaMaximumCharacters = Math.max(1000, response.data.optInt(
                        "persona_max_characters", personaMaximumCharacters));
                ArrayList<ValueOption> options = new ArrayList<>();
                String platformName = response.data.optString(
                        "platform_provider_name", "").trim();
                // The first option has an empty value, which generatePersona sends as provider_id.
                // When the platform name is given, it is shown in parentheses.
                options.add(new ValueOption("",
                        "跟随平台自动选择"
                        + (platformName.isEmpty() ? "" : "（" + platformName + "）")));
                JSONArray providers = response.data.optJSONArray(
                        "persona_generation_providers");
                if (providers != null) {
                    for (int index = 0; index < providers.length(); index++) {
                        JSONObject row = providers.optJSONObject(index);
                        if (row == null) continue;
                        // Rows without an id are skipped; a missing name falls back to the id.
                        String id = row.optString("id", "").trim();
                        if (id.isEmpty()) continue;
                        options.add(new ValueOption(id,
                                row.optString("name", id)));
                    }
                }
                personaGenerationProvider.setAdapter(
                        NativePersonaEditorView.optionAdapter(ctx, options));
                updatePersonaGenerationHint();
            };
            String path = NativePayloadProtection.s("");
            // Without the picker, the request is never made.
            if (readPressurePicker != null) readPressurePicker.optional(path, callback);
        }

        /**
         * Fills the system instructions with a server default only if the field is empty. It
         * checks again when the response arrives, so text typed in the meantime is kept.
         */
        void loadDefaultSystemInstructions() {
            if (!system.getText().toString().trim().isEmpty()) return;
            NativeApiClient.JsonCallback callback = response -> {
                if (destroyed || !response.isSuccessful()
                        || !system.getText().toString().trim().isEmpty()) return;
                system.setText(response.data.optString("text", ""));
            };
            String path = NativePayloadProtection.s("");
            if (readPressurePicker != null) readPressurePicker.optional(path, callback);
        }
        /**
         * Requires at least 2 characters of request text after trimming. It writes the clamped
         * target back into the field so the user sees the value actually sent.
         */
        private void confirmPersonaGeneration() {
            if (destroyed || generatingPersona || personaGenerationRequest == null) return;
            String request = personaGenerationRequest.getText().toString().trim();
            if (request.length() < 2) {
                Toast.makeText(ctx, "请先输入至少 2 个字的生成需求",
                        Toast.LENGTH_SHORT).show();
                personaGenerationRequest.requestFocus();
                return;
            }
            int target = personaGenerationTarget();
            personaGenerationTarget.setText(String.valueOf(target));
            generatePersona();
        }

        private boolean generatingPersona;

        /**
         * Builds the generation payload and hands it, with the hint and button, to
         * NativePersonaGenerationTerms.begin. generatingPersona blocks repeated taps until the
         * callback runs.
         */
        private void generatePersona() {
            if (destroyed || generatingPersona || personaGenerationRequest == null) return;
            JSONObject payload = new JSONObject();
            try {
                payload.put("request", personaGenerationRequest.getText()
                        .toString().trim());
                payload.put("target_characters", personaGenerationTarget());
                // The draft key is the same for every new persona.
                payload.put("confirm_charge", true);
                payload.put("draft_key", "persona:new");
                payload.put("provider_id",
                        selectedValue(personaGenerationProvider));
            } catch (Exception ignored) {}
            generatingPersona = true;
            android.view.View generationSurface = this.root;
            personaGenerationButton.setEnabled(false);
            personaGenerationButton.setText("正在核对收费…");
            NativePersonaGenerationTerms.begin(generationSurface, this.api,
                    payload, this.personaMaximumCharacters,
                    this.personaGenerationHint, this.personaGenerationButton, response -> {
                if (destroyed) return;
                // The flag and button are restored before the result is examined, so every
                // outcome, including a null response, allows another attempt.
                generatingPersona = false;
                personaGenerationButton.setEnabled(true);
                personaGenerationButton.setText("AI 一键生成人设");
                // A null response ends without any message. A failed response shows text saying
                // the result could not be confirmed.
                if (response == null) return;
                if (!response.isSuccessful()) {
                    Toast.makeText(ctx, response.message(
                            "暂未确认本次生成结果，请查看草稿或使用原内容重试。"),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Success replaces the persona text and the examples. The name is filled only when
                // the user left it blank.
                character.setText(response.data.optString(
                        "character_prompt", ""));
                examples.setText(response.data.optString(
                        "output_examples", ""));
                if (name.getText().toString().trim().isEmpty()) {
                    name.setText(response.data.optString("name", ""));
                }
                String actualCharge = NativePersonaGenerationTerms
                        .chargeLabel(response.data);
                Toast.makeText(ctx,
                        "人设已生成并保存草稿，实际扣除 " + actualCharge
                        + " 长期星灵币",
                        Toast.LENGTH_LONG).show();
            });
        }

        /**
         * The same default rule create uses for builtinLocked, but read from personaId and the
         * seed's slot.
         */
        private boolean isDefaultPersona() {
            return personaId != null && personaId.startsWith("commercial_default_")
                    || seed.optInt("commercial_default_slot", 0) > 0;
        }

        /**
         * Sets fixed text; the loaded cost values are not shown in it.
         */
        private void updatePersonaGenerationHint() {
            if (personaGenerationHint == null) return;
            personaGenerationHint.setText("生成前会显示当前收费规则，确认后才提交。生成失败不扣文本费。");
        }

        /**
         * Hands NativePersonaCatalogPicker.defer the four views filled by loadImageProviders,
         * loadEmojiGroups, loadPersonaGenerationPolicy and loadDefaultSystemInstructions, with
         * indexes 0 to 3. The generation provider is null outside the generation card.
         */
        final void deferPressureReads() {
            NativePersonaCatalogPicker.defer(this, field("pe-image-provider"), 0);
            NativePersonaCatalogPicker.defer(this, field("pe-emoji-group"), 1);
            NativePersonaCatalogPicker.defer(this, personaGenerationProvider, 2);
            NativePersonaCatalogPicker.defer(this, system, 3);
        }

        /**
         * Deletes the persona together with its conversation, through the query flag appended to
         * the path.
         */
        void deleteCurrentPersona() {
            api.delete(new StringBuilder(NativePayloadProtection.s(""))
                    .append(Uri.encode(personaId))
                    .append("?delete_conversation=true").toString(),
                    new NativePersonaEditorView$PersonaDeleteCallback(this));
        }

        /**
         * On success the screen closes through actions. A failure leaves it open and shows the
         * server message.
         */
        void handleCurrentPersonaDeleteResult(NativeApiClient.Response response) {
            if (!response.isSuccessful()) {
                Toast.makeText(ctx, response.message("删除角色失败"), Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(ctx, "角色已删除", Toast.LENGTH_SHORT).show();
            actions.close();
        }

        /**
         * Creates the picker once, with the chat provider and model spinners; later calls keep the
         * existing picker.
         */
        void loadChatProviders() {
            if (readPressurePicker == null) {
                readPressurePicker = new NativePersonaCatalogPicker(
                        api, root, provider, model, NativePayloadProtection.s(""));
            }
        }

        /**
         * Rebuilds the model spinner from a provider's cached list. It works on a copy, so the
         * cache is not changed; an unknown provider gives a single empty option.
         */
        private void updateChatModels(String providerName, String currentModel) {
            ArrayList<Screen.ValueOption> models = chatModels.get(providerName);
            ArrayList<Screen.ValueOption> current = models == null ? new ArrayList<>() : new ArrayList<>(models);
            if (current.isEmpty()) current.add(new Screen.ValueOption("", ""));
            model.setAdapter(new ArrayAdapter<Screen.ValueOption>(ctx, android.R.layout.simple_spinner_item, current) {
                @Override
                public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setTextColor(NativeUi.TEXT);
                    view.setTextSize(14);
                    view.setPadding(NativeUi.dp(ctx, 12), 0, NativeUi.dp(ctx, 12), 0);
                    return view;
                }

                @Override
                public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                    view.setTextColor(NativeUi.TEXT);
                    view.setTextSize(14);
                    view.setPadding(NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10), NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10));
                    return view;
                }
            });
            String model2 = currentModel == null ? "" : currentModel;
            for (int i = 0; i < current.size(); i++) {
                if (model2.equals(current.get(i).value)) {
                    model.setSelection(i);
                    return;
                }
            }
            // A saved model missing from the list is put first with a current-choice suffix and
            // selected. For example, saved "m1" against ["m2","m3"] gives "m1（当前选择）", "m2", "m3".
            // An empty saved model keeps the first entry.
            if (!model2.isEmpty()) {
                current.add(0, new Screen.ValueOption(model2, model2 + "（当前选择）"));
                model.setAdapter(optionAdapter(ctx, current));
                model.setSelection(0);
            }
        }

        /**
         * Fills the chat provider spinner from a providers response and caches each provider's
         * models. The persona's current provider stays selectable even if the list lacks it.
         */
        private void applyChatProviders(String currentProvider, String currentManagedId,
                                        String currentModel, NativeApiClient.Response response) {
            if (destroyed || !response.isSuccessful()) return;
            ArrayList<Screen.ValueOption> providers = new ArrayList<>();
            JSONArray rows = response.data.optJSONArray("providers");
            String selected = currentProvider;
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    String provider = row.optString("name", "").trim();
                    if (provider.isEmpty()) continue;
                    String managedId = row.optString(
                            "managed_provider_id", "").trim();
                    providers.add(new Screen.ValueOption(
                            provider, provider, managedId));
                    // A matching managed provider id wins over the saved name, so a managed
                    // provider listed under a different name is still selected.
                    if (!currentManagedId.isEmpty()
                            && currentManagedId.equals(managedId)) {
                        selected = provider;
                    }
                    ArrayList<Screen.ValueOption> modelOptions = new ArrayList<>();
                    JSONArray rowModels = row.optJSONArray("models");
                    if (rowModels != null) {
                        for (int j = 0; j < rowModels.length(); j++) {
                            Object item = rowModels.opt(j);
                            String model = "";
                            if (item instanceof JSONObject) {
                                JSONObject modelRow = (JSONObject) item;
                                // Models may be objects, read by id and then name, or plain values
                                // converted to strings; blank entries are dropped.
                                model = modelRow.optString("id", modelRow.optString("name", "")).trim();
                                if (!model.isEmpty()) modelOptions.add(new Screen.ValueOption(model, modelRow.optString("name", model)));
                            } else if (item != null) {
                                model = String.valueOf(item).trim();
                                if (!model.isEmpty()) modelOptions.add(new Screen.ValueOption(model, model));
                            }
                        }
                    }
                    // A later row with the same provider name replaces the earlier cached model
                    // list.
                    chatModels.put(provider, modelOptions);
                }
            }
            boolean selectedExists = false;
            for (Screen.ValueOption option : providers) {
                if (selected.equals(option.value)) {
                    selectedExists = true;
                    break;
                }
            }
            // For example, saved "p1" absent from ["p2"] gives "p1（当前选择）" then "p2". The saved
            // managed id is kept for save.
            if (!selected.isEmpty() && !selectedExists) {
                providers.add(0, new Screen.ValueOption(
                        selected, selected + "（当前选择）", currentManagedId));
            }
            // Even an empty response leaves one option carrying the saved provider and managed id.
            if (providers.isEmpty()) providers.add(new Screen.ValueOption(
                    selected, selected.isEmpty() ? "暂无可用服务商" : selected,
                    currentManagedId));
            chatProviders.clear();
            chatProviders.addAll(providers);
            provider.setAdapter(optionAdapter(ctx, chatProviders));
            for (int i = 0; i < chatProviders.size(); i++) {
                if (selected.equals(chatProviders.get(i).value)) {
                    provider.setSelection(i);
                    break;
                }
            }
            // The saved model is restored only when the user returns to the originally selected
            // provider; any other provider starts with no preferred model.
            final String targetProvider = selected;
            provider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                    String providerName = selectedValue(provider);
                    updateChatModels(providerName, targetProvider.equals(providerName) ? currentModel : "");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // Fills the models for the selection immediately rather than waiting for the listener.
            updateChatModels(selectedValue(provider), currentModel);
        }

        /**
         * Rebuilds the image provider spinner found by tag and caches each provider's models. The
         * selection held before the request is remembered and preferred.
         */
        void loadImageProviders() {
            Spinner spinner = field("pe-image-provider");
            if (spinner == null) return;
            String preferred = selectedValue(spinner);
            JSONObject imageConfig = seed.optJSONObject("image_generation");
            final JSONObject emojiBase = imageConfig == null ? new JSONObject() : imageConfig;
            final String managedId = emojiBase.optString(
                    "managed_provider_id", "").trim();

            NativeApiClient.JsonCallback callback = response -> {
                if (destroyed) return;
                ArrayList<Screen.ValueOption> options = new ArrayList<>();
                String matchedProvider = "";
                try {
                    JSONArray providers = response.data.optJSONArray("providers");
                    if (providers != null) {
                        for (int i = 0; i < providers.length(); i++) {
                            JSONObject row = providers.optJSONObject(i);
                            if (row == null) continue;
                            String provider = row.optString("name", "").trim();
                            if (provider.isEmpty()) continue;
                            String providerManagedId = row.optString(
                                    "managed_provider_id", "").trim();
                            options.add(new Screen.ValueOption(
                                    provider, provider, providerManagedId));
                            if (!managedId.isEmpty()
                                    && managedId.equals(providerManagedId)) {
                                matchedProvider = provider;
                            }
                            ArrayList<Screen.ValueOption> modelOptions = new ArrayList<>();
                            JSONArray models = row.optJSONArray("models");
                            if (models != null) {
                                for (int j = 0; j < models.length(); j++) {
                                    JSONObject modelRow = models.optJSONObject(j);
                                    if (modelRow != null) {
                                        String modelId = modelRow.optString("id", modelRow.optString("name", ""));
                                        if (!modelId.isEmpty()) {
                                            modelOptions.add(new Screen.ValueOption(modelId, modelRow.optString("name", modelId)));
                                        }
                                    }
                                }
                            }
                            imageModels.put(provider, modelOptions);
                        }
                    }
                } catch (Exception ignored) {}
                // A managed-id match overrides the earlier selection. A preference missing from
                // the list is inserted first so it stays saveable.
                String resolvedPreferred = matchedProvider.isEmpty() ? preferred : matchedProvider;
                boolean selectedExists = false;
                for (Screen.ValueOption option : options) {
                    if (resolvedPreferred.equals(option.value)) {
                        selectedExists = true;
                        break;
                    }
                }
                if (!resolvedPreferred.isEmpty() && !selectedExists) {
                    options.add(0, new Screen.ValueOption(
                            resolvedPreferred, resolvedPreferred, managedId));
                }
                if (options.isEmpty()) options.add(new Screen.ValueOption("", "平台默认服务商"));
                // emojiBase is the seed's own image_generation object when one exists, so this
                // write changes what save later copies from the seed. With no such object, the
                // write goes to a new object that nothing else reads.
                if (!matchedProvider.isEmpty()) {
                    try {
                        emojiBase.put("provider", resolvedPreferred);
                    } catch (Exception ignored) {}
                }
                imageProviders.clear();
                imageProviders.addAll(options);
                spinner.setAdapter(new ArrayAdapter<Screen.ValueOption>(ctx, android.R.layout.simple_spinner_item, imageProviders) {
                    @Override
                    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        view.setTextColor(NativeUi.TEXT);
                        view.setTextSize(14);
                        view.setPadding(NativeUi.dp(ctx, 12), 0, NativeUi.dp(ctx, 12), 0);
                        return view;
                    }

                    @Override
                    public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                        view.setTextColor(NativeUi.TEXT);
                        view.setTextSize(14);
                        view.setPadding(NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10), NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10));
                        return view;
                    }
                });
                for (int i = 0; i < imageProviders.size(); i++) {
                    if (resolvedPreferred.equals(imageProviders.get(i).value)) {
                        spinner.setSelection(i);
                        break;
                    }
                }
                // Choosing a different provider reloads the image model list for that name.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                        updateImageModels(selectedValue(spinner));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                updateImageModels(resolvedPreferred);
            };
            String path = NativePayloadProtection.s("");
            if (readPressurePicker != null) readPressurePicker.optional(path, callback);
        }

        /**
         * Does nothing when no view with the model tag is under root. Otherwise it swaps in the
         * cached models and reselects the previous model if the new list has it; if not, the first
         * entry stays selected.
         */
        private void updateImageModels(String providerName) {
            Spinner modelSpinner = field("pe-image-model");
            if (modelSpinner == null) return;
            ArrayList<Screen.ValueOption> current = imageModels.get(providerName);
            if (current == null) current = new ArrayList<>();
            String previous = selectedValue(modelSpinner);
            ArrayAdapter<Screen.ValueOption> adapter = new ArrayAdapter<Screen.ValueOption>(ctx, android.R.layout.simple_spinner_item, current) {
                @Override
                public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setTextColor(NativeUi.TEXT);
                    view.setTextSize(14);
                    view.setPadding(NativeUi.dp(ctx, 12), 0, NativeUi.dp(ctx, 12), 0);
                    return view;
                }

                @Override
                public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                    view.setTextColor(NativeUi.TEXT);
                    view.setTextSize(14);
                    view.setPadding(NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10), NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10));
                    return view;
                }
            };
            modelSpinner.setAdapter(adapter);
            if (!previous.isEmpty()) {
                for (int i = 0; i < current.size(); i++) {
                    if (previous.equals(current.get(i).value)) {
                        modelSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        /**
         * Replaces the emoji group options while keeping the current group selectable. A failed
         * response leaves the initial option.
         */
        void loadEmojiGroups() {
            Spinner spinner = field("pe-emoji-group");
            if (spinner == null) return;
            String selected = selectedValue(spinner);
            NativeApiClient.JsonCallback callback = response -> {
                if (destroyed || !response.isSuccessful()) return;
                ArrayList<Screen.ValueOption> options = new ArrayList<>();
                JSONArray groups = response.data.optJSONArray("groups");
                if (groups != null) {
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject row = groups.optJSONObject(i);
                        if (row == null) continue;
                        String name = row.optString("name", "").trim();
                        if (name.isEmpty()) continue;
                        int total = Math.max(0, row.optInt("total_images", 0));
                        // Labels add the image count when it is positive: group "cat" with 12
                        // images shows "cat（12）", while "cat" is what gets saved.
                        options.add(new Screen.ValueOption(name, total > 0 ? name + "（" + total + "）" : name));
                    }
                }
                if (!selected.isEmpty()) {
                    boolean found = false;
                    for (Screen.ValueOption option : options) {
                        if (selected.equals(option.value)) {
                            found = true;
                            break;
                        }
                    }
                    // A saved group the server no longer lists is kept as the first option, so
                    // saving does not clear it.
                    if (!found) options.add(0, new Screen.ValueOption(selected, selected));
                }
                if (options.isEmpty()) options.add(new Screen.ValueOption("", "未选择"));
                spinner.setAdapter(new ArrayAdapter<Screen.ValueOption>(ctx, android.R.layout.simple_spinner_item, options) {
                    @Override
                    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                        TextView view = (TextView) super.getView(position, convertView, parent);
                        view.setTextColor(NativeUi.TEXT);
                        view.setTextSize(14);
                        view.setPadding(NativeUi.dp(ctx, 12), 0, NativeUi.dp(ctx, 12), 0);
                        return view;
                    }

                    @Override
                    public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                        view.setTextColor(NativeUi.TEXT);
                        view.setTextSize(14);
                        view.setPadding(NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10), NativeUi.dp(ctx, 12), NativeUi.dp(ctx, 10));
                        return view;
                    }
                });
                for (int i = 0; i < options.size(); i++) {
                    if (selected.equals(options.get(i).value)) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            };
            String path = NativePayloadProtection.s("");
            if (readPressurePicker != null) readPressurePicker.optional(path, callback);
        }

        /**
         * Sends the picked image to the cropper and names applyCroppedAvatar as a string, so
         * renaming that method requires changing this string too.
         */
        void onAvatarPicked(Uri uri) {
            if (destroyed || uri == null) return;
            NativeAvatarCropper.show(ctx, uri, this, "applyCroppedAvatar");
        }

        /**
         * Unsaved personas keep the cropped image as pending and preview it. Saved personas upload
         * it at once and update the preview only after the server accepts it.
         */
        public void applyCroppedAvatar(Uri uri) {
            if (destroyed || uri == null) return;
            if (personaId == null || personaId.trim().isEmpty()) {
                pendingAvatarUri = uri;
                avatar.setImageURI(uri);
                Toast.makeText(ctx, "头像已选择，保存角色后上传", Toast.LENGTH_SHORT).show();
                return;
            }
            api.uploadImage(new StringBuilder(NativePayloadProtection.s(""))
                            .append(Uri.encode(personaId)).append("/avatar").toString(),
                    uri, "avatar", response -> {
                if (destroyed) return;
                if (!response.isSuccessful()) {
                    Toast.makeText(ctx, response.message("头像上传失败，请重试"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                avatar.setImageURI(uri);
                Toast.makeText(ctx, "头像已更新", Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Follows the avatar flow without cropping. Unsaved personas keep the image as pending;
         * saved ones upload it at once to the image_ref path, and success shows the preview.
         */
        void onReferenceImagePicked(Uri uri) {
            if (destroyed || uri == null) return;
            if (personaId == null || personaId.trim().isEmpty()) {
                pendingReferenceImageUri = uri;
                referencePreview.setImageURI(uri);
                referencePreview.setVisibility(View.VISIBLE);
                Toast.makeText(ctx, "参考图已选择，保存角色后上传", Toast.LENGTH_SHORT).show();
                return;
            }
            api.uploadImage(new StringBuilder(NativePayloadProtection.s(""))
                            .append(Uri.encode(personaId)).append("/image_ref").toString(),
                    uri, "image", response -> {
                if (destroyed) return;
                if (!response.isSuccessful()) {
                    Toast.makeText(ctx, response.message(""),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                referencePreview.setImageURI(uri);
                referencePreview.setVisibility(View.VISIBLE);
                Toast.makeText(ctx, "参考图已更新", Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Bound only to the delete button, which exists for non-default personas. It clears and
         * hides the preview after the server confirms.
         */
        private void deleteReferenceImage() {
            if (destroyed) return;
            api.delete(new StringBuilder(NativePayloadProtection.s(""))
                    .append(Uri.encode(personaId)).append("/image_ref").toString(), response -> {
                if (destroyed) return;
                if (!response.isSuccessful()) {
                    Toast.makeText(ctx, response.message(""),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                referencePreview.setImageDrawable(null);
                referencePreview.setVisibility(View.GONE);
                Toast.makeText(ctx, "参考图已删除", Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Refuses unsaved and platform-default personas before asking. The confirm button's action
         * is a separate class that holds this Screen.
         */
        void showPersonaDeleteConfirmation() {
            if (personaId == null || personaId.trim().isEmpty()) return;
            if (isDefaultPersona()) {
                Toast.makeText(ctx, "管理员默认角色不能删除", Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(ctx)
                    .setTitle("删除当前角色？")
                    .setMessage("角色、人设、记忆和聊天记录将永久删除，删除后无法找回。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认删除", new NativePersonaEditorView$PersonaDeleteConfirm(this))
                    .show();
        }

        /**
         * Validates the input, merges every control into a copy of the seed, and posts it for a
         * new persona or puts it for an existing one. Pending images are uploaded after the
         * response.
         */
        private void save() {
            if (destroyed || saving) return;
            // The picker can block a save; the method then returns without a message of its own.
            if (readPressurePicker != null && !readPressurePicker.allowSave()) return;
            String trimmedName = value(name).trim();
            if (trimmedName.isEmpty()) {
                Toast.makeText(ctx, "角色名称不能为空", Toast.LENGTH_SHORT).show();
                name.requestFocus();
                return;
            }

            JSONObject payload;
            try {
                // Copying through toString leaves the seed untouched if building fails halfway,
                // and keeps keys that no control edits.
                payload = new JSONObject(seed.toString());
                payload.put("name", trimmedName);
                payload.put("gender", value(gender).trim());
                Screen.ValueOption selectedProvider = selectedOption(provider);
                payload.put("llm_provider", selectedProvider == null ? "" : selectedProvider.value);
                // The managed id is sent only when the selected option has one and is removed
                // otherwise, so choosing a plain provider clears an old link.
                if (selectedProvider != null && !selectedProvider.managedId.isEmpty()) {
                    payload.put("commercial_llm_provider_id", selectedProvider.managedId);
                } else {
                    payload.remove("commercial_llm_provider_id");
                }
                payload.put("llm_model", selectedValue(model));
                payload.put("character_prompt", value(character));
                payload.put("output_examples", value(examples));
                payload.put("system_instructions", value(system));
                payload.put("temperature", temperature.getProgress() / 10d);
                // For example, "250000" saves as 100000, "50" as 100, and "" or "12x" as 1000.
                // Numbers too large for an int fail to parse and also give 1000.
                payload.put("max_tokens", boundedInt(value(maxTokens), 100, 100000, 1000));
                payload.put("reply_message_limit", boundedInt(value(replyLimit), 1, 20, 3));
                payload.put("emoji_enabled", checked(field("")));
                payload.put("emoji_send_probability", progress(field("pe-emoji-probability"), 25));
                payload.put("emoji_group", selectedValue(field("pe-emoji-group")));

                // The nested objects come from the copied payload, so their unedited keys survive.
                // The same pattern follows for proactive and image_generation.
                JSONObject memory = payload.optJSONObject("memory");
                if (memory == null) memory = new JSONObject();
                memory.put("enabled", checked(field("pe-memory-enabled")));
                memory.put("trigger_rounds", boundedInt(value(field("pe-memory-rounds")), 1, 1000, 10));
                memory.put("max_memories", boundedInt(value(field("pe-memory-max")), 1, 500, 50));
                memory.put("include_in_prompt", checked(field("pe-memory-include")));
                // Runs after the four memory fields are written and before memory is put back into
                // the payload.
                NativeMemoryLifecycle.saveFade(root, memory);
                payload.put("memory", memory);

                JSONObject proactive = payload.optJSONObject("proactive");
                if (proactive == null) proactive = new JSONObject();
                proactive.put("enabled", checked(field("pe-proactive-enabled")));
                proactive.put("min_idle_hours", boundedDouble(value(field("pe-proactive-min")), 0d, 168d, 2d));
                proactive.put("max_idle_hours", boundedDouble(value(field("pe-proactive-max")), 0d, 168d, 6d));
                proactive.put("max_consecutive", boundedInt(value(field("pe-proactive-consecutive")), 1, 20, 3));
                proactive.put("daily_limit", boundedInt(value(field("pe-proactive-daily-limit")), 1, 50, 15));
                proactive.put("prompt", value(field("pe-proactive-prompt")));
                JSONObject quiet = proactive.optJSONObject("quiet_hours");
                if (quiet == null) quiet = new JSONObject();
                quiet.put("enabled", checked(field("pe-proactive-quiet")));
                quiet.put("start", value(field("pe-proactive-quiet-start")));
                quiet.put("end", value(field("pe-proactive-quiet-end")));
                proactive.put("quiet_hours", quiet);
                payload.put("proactive", proactive);

                Screen.ValueOption imageProviderOption = selectedOption(field("pe-image-provider"));
                Spinner imageModelSpinner = field("pe-image-model");
                JSONObject emoji = payload.optJSONObject("image_generation");
                if (emoji == null) emoji = new JSONObject();
                emoji.put("enabled", checked(field("pe-image-enabled")));
                // Without a readable selection, the existing provider stays. The managed id
                // follows the same rule as for the chat provider.
                emoji.put("provider", imageProviderOption == null
                        ? emoji.optString("provider", "") : imageProviderOption.value);
                if (imageProviderOption != null && !imageProviderOption.managedId.isEmpty()) {
                    emoji.put("managed_provider_id", imageProviderOption.managedId);
                } else {
                    emoji.remove("managed_provider_id");
                }
                // NativeEditorReads.imageModel resolves the model from the seed, the object being
                // built, and the model spinner, which may be null.
                emoji.put("model", NativeEditorReads.imageModel(seed, emoji, imageModelSpinner));
                emoji.put("ref_mode", selectedValue(field("pe-image-ref-mode")));
                emoji.put("style_prefix", value(field("pe-image-style")));
                emoji.put("art_style", value(field("pe-image-art-style")));
                emoji.put("negative_prompt", value(field("pe-image-negative")));
                emoji.put("negative_enabled", checked(field("pe-image-negative-enabled")));
                // Falls back to the dimension already in the object, so a stored 768 stays 768
                // when the text does not parse. Parsed values are clamped to 256..4096.
                emoji.put("width", boundedInt(value(field("pe-image-width")), 256, 4096,
                        emoji.optInt("width", 1024)));
                emoji.put("height", boundedInt(value(field("pe-image-height")), 256, 4096,
                        emoji.optInt("height", 1024)));
                payload.put("image_generation", emoji);
            } catch (Exception error) {
                Toast.makeText(ctx, "角色内容暂时无法保存", Toast.LENGTH_SHORT).show();
                return;
            }

            // The button is disabled with a saving label until the response returns. A destroyed
            // screen skips restoring it.
            saving = true;
            save.setEnabled(false);
            save.setText("保存中…");
            NativeApiClient.JsonCallback callback = response -> {
                if (destroyed) return;
                saving = false;
                save.setEnabled(true);
                save.setText("保存");
                if (!response.isSuccessful()) {
                    Toast.makeText(ctx, response.message(""), Toast.LENGTH_SHORT).show();
                    return;
                }
                String savedId = response.data.optString("id", "").trim();
                // New personas take the id from the response. If it is missing, the old id is
                // used, which is null for a new persona, and uploadPendingMedia then finishes
                // without uploading.
                String targetId = savedId.isEmpty() ? personaId : savedId;
                uploadPendingMedia(targetId, trimmedName);
            };
            // Saving an existing persona goes through CreatorPrivateLibrary.roleSavePath with
            // privateLibraryAccount.
            if (personaId == null || personaId.trim().isEmpty()) {
                api.post(NativePayloadProtection.s(""), payload, callback);
            } else {
                api.put(CreatorPrivateLibrary.roleSavePath(new StringBuilder(NativePayloadProtection.s(""))
                                .append(Uri.encode(personaId)).toString(), privateLibraryAccount),
                        payload, callback);
            }
        }

        /**
         * Uploads the pending avatar and then the reference image, and reports the save once. The
         * finish step runs whatever the upload results are.
         */
        private void uploadPendingMedia(String id, String savedName) {
            if (destroyed || id == null || id.trim().isEmpty()) {
                Toast.makeText(ctx, "角色已保存", Toast.LENGTH_SHORT).show();
                actions.saved(savedName);
                return;
            }
            // NativePersonaBackground.beforeSaved can take over completion; in that case no
            // uploads or saved callback happen here.
            if (NativePersonaBackground.beforeSaved(this, id, savedName)) return;
            Runnable finish = () -> {
                if (destroyed) return;
                Toast.makeText(ctx, "角色已保存", Toast.LENGTH_SHORT).show();
                actions.saved(savedName);
            };
            Uri avatarUri = pendingAvatarUri;
            String roleApi = NativePayloadProtection.s("");
            if (avatarUri != null) {
                // Pending fields are cleared before the request, so a later save does not send the
                // same image again.
                pendingAvatarUri = null;
                api.uploadImage(roleApi + Uri.encode(id) + "/avatar",
                        avatarUri, "avatar", response -> {
                    Uri referenceUri = pendingReferenceImageUri;
                    if (referenceUri != null) {
                        pendingReferenceImageUri = null;
                        api.uploadImage(NativePayloadProtection.s("") + Uri.encode(id) + "/image_ref",
                                referenceUri, "image", ignored -> finish.run());
                    } else {
                        finish.run();
                    }
                });
                return;
            }
            // Reached when only a reference image is pending.
            Uri referenceUri = pendingReferenceImageUri;
            if (referenceUri != null) {
                pendingReferenceImageUri = null;
                api.uploadImage(roleApi + Uri.encode(id) + "/image_ref",
                        referenceUri, "image", response -> finish.run());
                return;
            }
            finish.run();
        }

        /**
         * Clamps a parsed integer into min..max. Any failure, including null, blank or overflowing
         * text, returns the fallback unclamped.
         */
        private static int boundedInt(String value, int min, int max, int fallback) {
            try {
                return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
            } catch (Exception error) {
                return fallback;
            }
        }

        /**
         * The same rule for decimals: with 0..168, "200" becomes 168, "1.5" stays 1.5, and text
         * that does not parse gives the fallback.
         */
        private static double boundedDouble(String value, double min, double max, double fallback) {
            try {
                return Math.max(min, Math.min(max, Double.parseDouble(value.trim())));
            } catch (Exception error) {
                return fallback;
            }
        }

        /**
         * One spinner entry. value is what gets saved, label is what is shown, and managedId links
         * a managed provider, empty when there is none.
         */
        static final class ValueOption {
            final String value;
            final String label;
            final String managedId;

            ValueOption(String value, String label) {
                this(value, label, "");
            }

            ValueOption(String value, String label, String managedId) {
                this.value = value == null ? "" : value;
                // Nulls become empty strings, and an empty label shows the value instead; for
                // example, ("m1", "") displays "m1".
                this.label = label == null || label.isEmpty() ? this.value : label;
                this.managedId = managedId == null ? "" : managedId;
            }

            /**
             * ArrayAdapter calls toString to draw each row, so this decides the visible text.
             */
            @Override
            public String toString() { return label; }
        }
    }

}
