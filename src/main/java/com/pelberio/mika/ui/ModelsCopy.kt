package com.pelberio.mika.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.core.oauth.AccountSignInException
import com.pelberio.mika.core.oauth.AccountSignInFailure
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * 模型页（服务商、角色、登录）的界面文案。每条都是 getter，读时按当前语言取。
 */
object ModelsCopy {
    val ACCOUNT_NOT_SIGNED_IN: String get() = tr(R.string.models_account_not_signed_in)
    val ACCOUNT_SIGNED_IN: String get() = tr(R.string.models_account_signed_in)
    val ADD_PROVIDER: String get() = tr(R.string.models_add_provider)
    val BASE_URL: String get() = tr(R.string.models_base_url)
    val CANCEL: String get() = tr(R.string.models_cancel)
    val CHANGE: String get() = tr(R.string.models_change)
    val CHANGE_KEY: String get() = tr(R.string.models_change_key)
    val CHATGPT_ACCOUNT: String get() = tr(R.string.models_chatgpt_account)
    val CHATGPT_CHECKING: String get() = tr(R.string.models_chatgpt_checking)
    val CHATGPT_CONTINUE: String get() = tr(R.string.models_chatgpt_continue)
    val CHATGPT_MANAGE_USAGE: String get() = tr(R.string.models_chatgpt_manage_usage)
    val CHATGPT_PLAN_NOTE: String get() = tr(R.string.models_chatgpt_plan_note)
    val CHATGPT_REVOKE_UNCONFIRMED: String get() = tr(R.string.models_chatgpt_revoke_unconfirmed)
    val CHATGPT_SIGNED_IN: String get() = tr(R.string.models_chatgpt_signed_in)
    val CHATGPT_SIGNED_OUT: String get() = tr(R.string.models_chatgpt_signed_out)
    val CHATGPT_SIGNED_OUT_NOTE: String get() = tr(R.string.models_chatgpt_signed_out_note)
    val CHATGPT_SIGN_OUT: String get() = tr(R.string.models_chatgpt_sign_out)
    val CHATGPT_WAITING: String get() = tr(R.string.models_chatgpt_waiting)
    val CONNECTED: String get() = tr(R.string.models_connected)
    val CONNECTION: String get() = tr(R.string.models_connection)
    val DELETE: String get() = tr(R.string.models_delete)
    val FILTER_HINT: String get() = tr(R.string.models_filter_hint)
    val IN_USE: String get() = tr(R.string.models_in_use)
    val KEY_GROUP: String get() = tr(R.string.models_key_group)
    val KEY_NONE: String get() = tr(R.string.models_key_none)
    val KEY_NOTE: String get() = tr(R.string.models_key_note)
    val KEY_SAVED: String get() = tr(R.string.models_key_saved)
    val KIND: String get() = tr(R.string.models_kind)
    val LISTING: String get() = tr(R.string.models_listing)
    val LIST_FAILED: String get() = tr(R.string.models_list_failed)
    val LIST_NEED_SIGN_IN: String get() = tr(R.string.models_list_need_sign_in)
    val MODELS: String get() = tr(R.string.models_models)
    val MODELS_NOTE: String get() = tr(R.string.models_models_note)
    val MODEL_NAME: String get() = tr(R.string.models_model_name)
    val NOT_LISTED: String get() = tr(R.string.models_not_listed)
    val NO_LIST_NOTE: String get() = tr(R.string.models_no_list_note)
    val NO_MATCH: String get() = tr(R.string.models_no_match)
    val PICKER_NOTE: String get() = tr(R.string.models_picker_note)
    val PICK_FROM: String get() = tr(R.string.models_pick_from)
    val PROVIDERS: String get() = tr(R.string.models_providers)
    val REFRESH: String get() = tr(R.string.models_refresh)
    val RETEST: String get() = tr(R.string.models_retest)
    val ROLES: String get() = tr(R.string.models_roles)
    val ROLE_EMPTY: String get() = tr(R.string.models_role_empty)
    val SAVE: String get() = tr(R.string.models_save)
    val SEES_IMAGES: String get() = tr(R.string.models_sees_images)
    val SET_MAIN: String get() = tr(R.string.models_set_main)
    val SET_MAIN_NOTE: String get() = tr(R.string.models_set_main_note)
    val SIGN_IN_BUSY: String get() = tr(R.string.models_sign_in_busy)
    val SIGN_IN_GROUP: String get() = tr(R.string.models_sign_in_group)
    val SIGN_IN_RUNNING: String get() = tr(R.string.models_sign_in_running)
    val SIGN_IN_USE_KEY: String get() = tr(R.string.models_sign_in_use_key)
    val SIGN_OUT_NOTE: String get() = tr(R.string.models_sign_out_note)
    val SPEECH_LABEL: String get() = tr(R.string.models_speech_label)
    val STATUS: String get() = tr(R.string.models_status)
    val TITLE: String get() = tr(R.string.models_title)
    val UNTESTED_NOTE: String get() = tr(R.string.models_untested_note)
    val UNVERIFIED: String get() = tr(R.string.models_unverified)
    val USE: String get() = tr(R.string.models_use)
    val XAI_403_NOTE: String get() = tr(R.string.models_xai_403_note)
    val XAI_CODE_BODY: String get() = tr(R.string.models_xai_code_body)
    val XAI_CODE_COPY_REOPEN: String get() = tr(R.string.models_xai_code_copy_reopen)
    val XAI_CODE_TITLE: String get() = tr(R.string.models_xai_code_title)
    val XAI_CODE_WAITING: String get() = tr(R.string.models_xai_code_waiting)

    /** Icon of the speech card on the roles list. */
    val SPEECH_ICON: ImageVector get() = MikaIcons.message

    /** What a role card shows: the chosen model (mono) or a dim placeholder, and a second line. */
    data class RoleLine(
        val title: String,
        val subtitle: String = "",
        val unset: Boolean = false,
        val isModel: Boolean = false,
        val subtitleOk: Boolean = false,
    )

    fun roleName(role: ModelRole): String = when (role) {
        ModelRole.Main -> tr(R.string.models_role_main)
        ModelRole.Light -> tr(R.string.models_role_light)
        ModelRole.Vision -> tr(R.string.models_role_vision)
    }

    /** The short label above a role card. */
    fun roleLabel(role: ModelRole): String = roleName(role)

    /** What the role is used for, one line. */
    fun roleWhat(role: ModelRole): String = when (role) {
        ModelRole.Main -> tr(R.string.models_role_main_what)
        ModelRole.Light -> tr(R.string.models_role_light_what)
        ModelRole.Vision -> tr(R.string.models_role_vision_what)
    }

    /** The lead text on a role's model picker. */
    fun roleHint(role: ModelRole): String = when (role) {
        ModelRole.Main -> tr(R.string.models_role_main_hint)
        ModelRole.Light -> tr(R.string.models_role_light_hint)
        ModelRole.Vision -> tr(R.string.models_role_vision_hint)
    }

    fun roleIcon(role: ModelRole): ImageVector = when (role) {
        ModelRole.Main -> MikaIcons.sparkle
        ModelRole.Light -> MikaIcons.spark
        ModelRole.Vision -> MikaIcons.image
    }

    /** The model behind [role] and its provider, or the empty placeholder. */
    internal fun roleLine(ui: ModelSetupUi, role: ModelRole): RoleLine {
        val cfg = ui.configFor(role) ?: return RoleLine(ROLE_EMPTY, unset = true)
        val provider = ui.providerOf(cfg)
        return RoleLine(cfg.model, provider?.let(::providerName).orEmpty(), isModel = true)
    }

    /** The speech recognizer in use, as a role line. */
    internal fun speechLine(ui: ModelSetupUi): RoleLine = when (val s = ui.speech) {
        SpeechChoice.Auto -> RoleLine(tr(R.string.models_speech_auto))
        SpeechChoice.Off -> RoleLine(tr(R.string.models_speech_off), unset = true)
        SpeechChoice.System -> RoleLine(tr(R.string.models_speech_system))
        is SpeechChoice.Doubao -> RoleLine(tr(R.string.models_speech_doubao))
        is SpeechChoice.Provider -> RoleLine(s.model, ui.providers.firstOrNull { it.id == s.providerId }?.let(::providerName).orEmpty(), isModel = true)
        else -> RoleLine(tr(R.string.models_speech_auto))
    }

    fun providerName(p: Provider): String = p.name

    /** The key line of a provider's detail page. */
    fun providerKey(providerId: String): String = tr(R.string.models_provider_key, providerId)

    /** A provider row's second line: listing state first, then the roles it holds, else its host. */
    fun providerLine(p: Provider, listing: ListState?, roles: List<ModelRole>): String = when {
        listing == ListState.Running -> LISTING
        listing is ListState.Failed -> LIST_FAILED
        listing == ListState.Unauthorized -> LIST_NEED_SIGN_IN
        roles.isNotEmpty() -> tr(R.string.models_provider_roles, roles.joinToString(" · ") { roleName(it) })
        else -> shortUrl(p.baseUrl)
    }

    fun kindLabel(kind: ProviderConfig.Kind): String = when (kind) {
        ProviderConfig.Kind.OpenAiCompat -> tr(R.string.models_kind_openai_compat)
        ProviderConfig.Kind.OpenAiResponses -> tr(R.string.models_kind_openai_responses)
        ProviderConfig.Kind.Anthropic -> "Anthropic"
        ProviderConfig.Kind.Gemini -> "Gemini"
        ProviderConfig.Kind.ChatGpt -> "ChatGPT"
        ProviderConfig.Kind.Xai -> "xAI"
        else -> kind.name
    }

    /** A base URL without its scheme and trailing slash. */
    fun shortUrl(url: String): String = url.substringAfter("://").trimEnd('/')

    fun modelCount(n: Int): String = tr(R.string.models_model_count, n)

    fun filterCount(shown: Int, total: Int): String = tr(R.string.models_filter_count, shown, total)

    fun more(n: Int): String = tr(R.string.models_more, n)

    fun viewAll(n: Int): String = tr(R.string.models_view_all, n)

    fun allModelsTitle(provider: String): String = tr(R.string.models_all_models_title, provider)

    fun useAsSubtitle(provider: String): String = tr(R.string.models_use_as_subtitle, provider)

    fun deleteTitle(provider: String): String = tr(R.string.models_delete_title, provider)

    /** The delete warning; names the roles the provider still backs. */
    fun deleteBody(roles: List<ModelRole>): String =
        if (roles.isEmpty()) tr(R.string.models_delete_body)
        else tr(R.string.models_delete_body_roles, roles.joinToString(" · ") { roleName(it) })

    fun unverifiedNote(models: List<String>): String = tr(R.string.models_unverified_note, models.joinToString(", "))

    /** Under the "sees images" switch: the Vision role needs it on. */
    fun seesNote(option: ModelOption, forVision: Boolean): String =
        if (forVision) tr(R.string.models_sees_note_vision) else tr(R.string.models_sees_note)

    fun codeValid(minutes: Int): String = tr(R.string.models_code_valid, minutes)

    fun accountManage(kind: SignInKind): String = tr(R.string.models_account_manage, kind.label)

    fun accountNote(kind: SignInKind, signedIn: Boolean): String =
        tr(if (signedIn) R.string.models_account_note_signed_in else R.string.models_account_note_signed_out, kind.label)

    fun signInRowLine(kind: SignInKind): String = tr(R.string.models_sign_in_row_line, kind.label)

    fun signInTitle(kind: SignInKind): String = tr(R.string.models_sign_in_title, kind.label)

    fun signInBody(kind: SignInKind): String = when (kind) {
        SignInKind.ChatGpt -> tr(R.string.models_sign_in_body_chatgpt)
        else -> tr(R.string.models_sign_in_body, kind.label)
    }

    /** A warning shown before signing in, for accounts that carry a risk. */
    fun signInRisk(kind: SignInKind): String? = when (kind) {
        SignInKind.Xai -> tr(R.string.models_sign_in_risk_xai)
        else -> null
    }

    /** Extra information about how the sign-in works, where there is some. */
    fun signInInfo(kind: SignInKind): String? = when (kind) {
        SignInKind.OpenRouter -> tr(R.string.models_sign_in_info_openrouter)
        SignInKind.Xai -> tr(R.string.models_sign_in_info_xai)
        else -> null
    }

    fun signInStart(kind: SignInKind): String = tr(R.string.models_sign_in_start, kind.label)

    fun signInWaiting(kind: SignInKind): String = tr(R.string.models_sign_in_waiting, kind.label)

    /** An account sign-in that failed, with its reason. */
    fun accountFailure(failure: AccountSignInException): String = chatGptFailure(failure.reason, failure.code)

    /** A ChatGPT sign-in that failed; the code is shown when the server sent one. */
    fun chatGptFailure(reason: Any, code: Any?): String {
        val why = (reason as? Enum<*>)?.name ?: reason.toString()
        return if (code != null) tr(R.string.models_sign_in_failure_code, why, code.toString())
        else tr(R.string.models_sign_in_failure, why)
    }
}
