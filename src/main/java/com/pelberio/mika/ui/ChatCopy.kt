/*
 * Turns chat state into the localized strings the chat screen shows: greetings by hour, example
 * prompts, conversation and branch titles, status subtitles, progress and evidence lines, timers
 * and input hints. Text comes from tr on each call or getter read, so nothing here caches a
 * translation. Status handling is split in two: subtitle picks a text and Tone for working, queued
 * and waiting states, while paused decides whether progressLine shows the paused text instead of
 * the live line. title and plainTitle pass text through the AttachedPage, QuoteMessage,
 * AttachmentMessage and ScreenCopy helpers in that order, then keep the first non-blank line.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural

/** 聊天界面的文案与判定。 */
object ChatCopy {
  const val APP_TITLE = "Mika"

  /** 收起时露出的最近步数。 */
  const val VISIBLE_STEPS = 5

  /** 时段问候。5‑11 早、11‑13 午、13‑18 下午、18‑23 晚、其余夜。 */
  fun greeting(hour: Int): String = when (hour) {
    in 5..10 -> tr(R.string.chat_greeting_morning)
    in 11..12 -> tr(R.string.chat_greeting_noon)
    in 13..17 -> tr(R.string.chat_greeting_afternoon)
    in 18..22 -> tr(R.string.chat_greeting_evening)
    else -> tr(R.string.chat_greeting_night)
  }

  /** 空状态输入框的 hint。 */
  val EMPTY_PROMPT: String get() = tr(R.string.chat_empty_prompt)

  /** 首页建议用的例子。 */
  enum class ExampleKind { App, Web, File, Schedule, Device }
  data class Example(val kind: ExampleKind, val text: String)

  /**
   * The list is built anew on each read, so the texts follow the current language. Its order is
   * the display order, and App appears four times, so kind is not a unique key.
   */
  val examples: List<Example> get() = listOf(
    Example(ExampleKind.App, tr(R.string.chat_example_follow)),
    Example(ExampleKind.App, tr(R.string.chat_example_group_summary)),
    Example(ExampleKind.Web, tr(R.string.chat_example_jobs)),
    Example(ExampleKind.App, tr(R.string.chat_example_multi_step)),
    Example(ExampleKind.Device, tr(R.string.chat_example_alarms)),
    Example(ExampleKind.App, tr(R.string.chat_example_ai_apps)),
  )

  /** 侧栏里的会话标题：取首个非空目标清成一行；没有就回 ""。 */
  fun title(exchanges: List<Exchange>): String =
    exchanges.firstOrNull { it.goal.isNotBlank() }?.goal?.let { plainTitle(it) }.orEmpty()

  /** 展示标题只取可读单行：先剥掉页面附件、引用、附件与屏幕块，再取首个非空行。 */
  fun plainTitle(text: String): String =
    ScreenCopy.plain(AttachmentMessage.plain(QuoteMessage.words(AttachedPage.words(text))))
      .lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()

  /**
   * Fits base plus suffix into max, but room counts code points of base and UTF-16 chars of
   * suffix. For example, base "Weekly report" with suffix " (2)" and max 10 gives room 6, stem
   * "Weekly" and the result "Weekly (2)". If suffix is at least max long, room is 0 and only the
   * suffix is returned.
   */
  fun branchTitle(base: String, suffix: String, max: Int = 24): String {
    val room = (max - suffix.length).coerceAtLeast(0)
    // 按代码点截取，多字节不劈
    var end = 0
    var taken = 0
    while (end < base.length && taken < room) {
      // codePointAt at a high surrogate reads the whole pair and charCount returns 2, so end never
      // lands inside a surrogate pair.
      end += Character.charCount(base.codePointAt(end))
      taken++
    }
    val stem = base.substring(0, end)
    // trimEnd drops a space left by the cut, so a stem of "Weekly " becomes "Weekly" before the
    // suffix is added.
    return stem.trimEnd() + suffix
  }

  /** 弹窗副标题。 */
  val KEPT_PAGE: String get() = tr(R.string.kept_chat_sub)

  /** 观察摘要：执行中、排队用强调色，需回应用警示色；其他状态不显示。 */

  fun subtitle(ex: Exchange?, place: String?): Pair<String, Tone>? = when (ex?.status) {
    ExchangeStatus.Working ->
      (if (place.isNullOrBlank()) tr(R.string.chat_working)
       else tr(R.string.chat_working_on, place)) to Tone.Accent
    // WaitingUnlock also counts as paused in paused(), so progressLine says paused while this
    // subtitle names the unlock wait.
    ExchangeStatus.WaitingUnlock -> tr(R.string.chat_wait_unlock) to Tone.Warn
    is ExchangeStatus.Queued -> tr(R.string.chat_queued) to Tone.Accent
    is ExchangeStatus.NeedsTakeover,
    is ExchangeStatus.NeedsInput,
    is ExchangeStatus.NeedsConfirmation,
    is ExchangeStatus.Paused -> tr(R.string.chat_waiting_for_you) to Tone.Warn
    else -> null
  }

  /** 进行中气泡的进度行：暂停时显示"已暂停"，否则取实时行，没有时显示"工作中"。 */
  fun progressLine(ex: Exchange): String =
    if (paused(ex.status)) tr(R.string.chat_paused) else liveLine(ex) ?: tr(R.string.chat_working)

  /** 实时行：进行中的那行文字，没有时给等待原因；都没有为 null。 */
  fun liveLine(ex: Exchange): String? =
    ex.pendingText.takeIf { it.isNotBlank() } ?: ex.waitingReason?.takeIf { it.isNotBlank() }

  fun paused(status: ExchangeStatus) = status is ExchangeStatus.NeedsTakeover ||
    status is ExchangeStatus.NeedsInput || status is ExchangeStatus.NeedsConfirmation ||
    status is ExchangeStatus.Paused || status == ExchangeStatus.WaitingUnlock

  enum class Tone { Accent, Warn, Ok }

  /** 计时：0:07 / 4:04 / 1:02:03。 */
  /** A run's state as the timeline says it: "running" reads as working, an outcome label as it is. */
  fun statusPhrase(outcome: String): String = if (outcome == "running") tr(R.string.chat_working) else outcome

  fun clock(ms: Long): String {
    // Integer division truncates, so 1999 ms shows 0:01, and negative input clamps to 0:00.
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
  }

  /** "更早的 N 步"（含复数）——给折叠条用。 */
  fun earlierSteps(n: Int): String = trPlural(R.plurals.chat_earlier_steps, n)

  /** 后台相关的提示文案。 */
  val BACKGROUND_NOTE: String get() = tr(R.string.chat_background_note)

  /** 一步机械证据的内部结论码 → 人话结果。未知码显示"失败"。 */

  fun effectLabel(effect: String?): String = when (effect) {
    "changed", "done" -> tr(R.string.result_effective)
    "no_effect", "unchanged" -> tr(R.string.result_unchanged)
    "completed" -> tr(R.string.result_completed)
    "place_changed" -> tr(R.string.result_effective)
    "small_change" -> tr(R.string.effect_small_change)
    // An empty result lets actionLine drop the field, while any other unknown non-empty code reads
    // as failed.
    null, "" -> ""
    else -> tr(R.string.step_failed)
  }

  /** 一步证据行：动作 · 目标 · 结果，字段缺失就省略。 */
  fun actionLine(a: StepAction): String = listOfNotNull(
    a.label,
    a.target?.takeIf { it.isNotBlank() },
    effectLabel(a.effect).takeIf { it.isNotBlank() },
  ).joinToString(" · ")

  /** 输入框 placeholder：按状态给动作提示。 */
  fun placeholder(mode: ComposerMode, hasHistory: Boolean): String = when (mode) {
    ComposerMode.Busy -> tr(R.string.chat_placeholder_busy)
    ComposerMode.Answer -> tr(R.string.chat_placeholder_answer)
    // With no history, the idle hint is the same text as the empty-state EMPTY_PROMPT.
    ComposerMode.Idle -> if (hasHistory) tr(R.string.chat_placeholder_more) else EMPTY_PROMPT
  }

  /** 语音输入 sheet 的提示，按当前状态给动作意图。 */
  fun voicePlaceholder(mode: ComposerMode): String = when (mode) {
    ComposerMode.Busy -> tr(R.string.voice_placeholder_busy)
    ComposerMode.Answer -> tr(R.string.voice_placeholder_answer)
    ComposerMode.Idle -> tr(R.string.voice_placeholder_idle)
  }
}
