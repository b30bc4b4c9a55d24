package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProviderConfig

/**
 * 添加服务商与选择模型（首次设置与模型页共用）的界面文案。每条都是 getter，读时按当前语言取。
 */
object ModelSetupCopy {
    val BASE_URL: String get() = tr(R.string.model_setup_base_url)
    val CANCEL: String get() = tr(R.string.model_setup_cancel)
    val KEY_HINT: String get() = tr(R.string.model_setup_key_hint)
    val KEY_OPTIONAL: String get() = tr(R.string.model_setup_key_optional)
    val KIND: String get() = tr(R.string.model_setup_kind)
    val LEAD: String get() = tr(R.string.model_setup_lead)
    val MANUAL_NOTE: String get() = tr(R.string.model_setup_manual_note)
    val MANUAL_OFF: String get() = tr(R.string.model_setup_manual_off)
    val MANUAL_ON: String get() = tr(R.string.model_setup_manual_on)
    val MODEL_NAME: String get() = tr(R.string.model_setup_model_name)
    val NAME: String get() = tr(R.string.model_setup_name)
    val NAME_HINT: String get() = tr(R.string.model_setup_name_hint)
    val NEXT: String get() = tr(R.string.model_setup_next)
    val NO_LIST_CUSTOM: String get() = tr(R.string.model_setup_no_list_custom)
    val NO_LIST_PRESET: String get() = tr(R.string.model_setup_no_list_preset)
    val ONBOARDING_NOTE: String get() = tr(R.string.model_setup_onboarding_note)
    val PICK_MAIN: String get() = tr(R.string.model_setup_pick_main)
    val SAVE_UNTESTED: String get() = tr(R.string.model_setup_save_untested)
    val SELF_HOSTED_NOTE: String get() = tr(R.string.model_setup_self_hosted_note)
    val SUB_DEPRECATED: String get() = tr(R.string.model_setup_sub_deprecated)
    val SUB_HAS_NOTE: String get() = tr(R.string.model_setup_sub_has_note)
    val TESTING: String get() = tr(R.string.model_setup_testing)
    val TEST_AND_SAVE: String get() = tr(R.string.model_setup_test_and_save)
    val TEST_NOTE: String get() = tr(R.string.model_setup_test_note)
    val TITLE: String get() = tr(R.string.model_setup_title)
    val saveUntestedBody: String get() = tr(R.string.model_setup_save_untested_body)
    val chatGptWelcomeTitle: String get() = tr(R.string.model_setup_chatgpt_welcome_title)
    val chatGptWelcomeNote: String get() = tr(R.string.model_setup_chatgpt_welcome_note)
    val chatGptWelcomeConfirm: String get() = tr(R.string.model_setup_chatgpt_welcome_confirm)

    /** A test or listing that failed, with what the server said. */
    fun failed(message: String): String = tr(R.string.model_setup_failed, message)

    /** A model id to show as an example for a provider kind. */
    fun modelExample(kind: ProviderConfig.Kind): String = when (kind) {
        ProviderConfig.Kind.Anthropic -> "claude-sonnet-4-5"
        ProviderConfig.Kind.Gemini -> "gemini-2.5-flash"
        ProviderConfig.Kind.Xai -> "grok-4"
        ProviderConfig.Kind.ChatGpt, ProviderConfig.Kind.OpenAiResponses -> "gpt-5"
        else -> "gpt-4o-mini"
    }

    /** The form's URL belongs to a known preset: suggest using it. */
    internal fun presetSuggestion(form: AddForm): String = tr(R.string.model_setup_preset_suggestion, form.preset)

    fun usePreset(label: String): String = tr(R.string.model_setup_use_preset, label)

    /** A model's capability tags as (text, strong); seeing images is the strong one. */
    fun tags(o: ModelOption, forVision: Boolean = false): List<Pair<String, Boolean>> = buildList {
        if (ModelOptions.seesImages(o.capabilities.vision, o.visionByUser, forVision)) {
            add(tr(R.string.model_setup_tag_vision) to true)
        }
    }
}
