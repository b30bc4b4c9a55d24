package com.pelberio.mika.core.uistate

/** Sorts a screen by its plain facts into what the agent should know before acting on it. */
object ScreenDiagnosis {
    private val LOGIN = Regex("(?i)登录|登入|sign ?in|log ?in|密码|password")
    private val CAPTCHA = Regex("(?i)验证码|captcha|人机验证|拖动滑块|verify you are human|are you a robot")
    private val ERROR = Regex("(?i)网络(连接)?(错误|异常|不可用)|无法访问|加载失败|出错了|no internet|not available|something went wrong|page not found")

    fun classify(facts: ScreenFacts): ScreenCheck {
        val text = facts.names.joinToString("\n")
        return when {
            !facts.readable -> ScreenCheck("unreadable", "the screen cannot be read")
            facts.meaningfulElements == 0 && facts.moving -> ScreenCheck("loading", "the screen is still changing")
            facts.meaningfulElements == 0 -> ScreenCheck("blank", "nothing on the screen can be read or acted on")
            CAPTCHA.containsMatchIn(text) -> ScreenCheck("captcha", "a human check is shown", barrier = true)
            facts.passwordField || LOGIN.containsMatchIn(text) && facts.meaningfulElements < 40 ->
                ScreenCheck("login", "a sign-in is asked for", barrier = true)
            facts.dialogs.isNotEmpty() -> ScreenCheck("dialog", facts.dialogs.joinToString("; "))
            ERROR.containsMatchIn(text) -> ScreenCheck("error", "the screen shows an error")
            facts.moving -> ScreenCheck("loading", "the screen is still changing")
            else -> ScreenCheck("ok")
        }
    }
}
