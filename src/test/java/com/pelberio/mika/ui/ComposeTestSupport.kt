package com.pelberio.mika.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.accessibilityservice.AccessibilityService
import cn.ka587.xingling.Shots
import com.pelberio.mika.MikaApp
import com.pelberio.mika.mikaApp
import com.pelberio.mika.R
import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.memory.RunProfileRuntime
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.wechat.WechatService
import stubs.llm.ModelStubServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Test support: Compose read and driven through its semantics tree (ui-test-junit4 is not served). Every window the
 * process has open is walked (dialogs and popups are windows of their own).
 */
object Ui {
    val app: MikaApp get() = mikaApp()

    fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** An installed app past its first-run steps; with [model] the stand-in serves the main model, with [screen] the accessibility service runs. */
    fun mika(model: ModelStubServer? = null, screen: Boolean = false): MainActivity {
        services = true
        OnboardingState(app).markModelSetupDone()
        PhoneServices.of(app).setupPrompt.markGuideSeen()
        model?.let {
            val p = app.providers.connect("Stub", ProviderConfig.Kind.OpenAiCompat, "${it.url}/v1", KEY, emptyList())
            app.providers.use(ModelRole.Main, p.id, "stub-model", ModelOptions.baseOf(p))
        }
        if (screen) AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
            .invoke(Robolectric.buildService(MikaAccessibilityService::class.java).create().also { screenService = it }.get())
        return start(MainActivity::class.java)
    }

    const val KEY = "sk-test"

    /** Opens the chat drawer's entry [label] (a string id) and waits until the chat has left. */
    fun drawer(label: Int) {
        click(s(R.string.drawer_open))
        click(s(label))
        until(5000, "the drawer's page") { nodes().none { it.config.getOrNull(SemanticsProperties.TestTag) == "chat" } }
    }

    fun back() = click(s(R.string.back))

    private var shown: org.robolectric.android.controller.ActivityController<*>? = null
    private var screenService: org.robolectric.android.controller.ServiceController<*>? = null

    /** Starts [cls] as the only screen: the one started before it is destroyed. */
    fun <A : Activity> start(cls: Class<A>, intent: Intent = Intent(app, cls)): A {
        shown?.takeIf { it.get().application === app && !it.get().isDestroyed }?.let { it.pause().stop().destroy() }
        // Frames come every 16 ms of the fake time idle() runs, as on a phone; unpaused, each vsync would move the clock
        // on by itself, and an animation that never ends (a voice wave, a spinner) would race it seconds ahead.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val c = Robolectric.buildActivity(cls, intent).setup()
        shown = c
        idle()
        return c.get()
    }

    /**
     * Every Compose test class holds this rule. Compose's main dispatcher and its frame clock are one for the whole JVM:
     * a dispatch or frame they have posted when Robolectric clears the main looper after a test is never run, and every
     * later composition then waits for it for ever. So after a test its screen, the accessibility service with its
     * overlay windows and the services started are closed, and the looper is run until no composition is left.
     */
    class Close : org.junit.rules.ExternalResource() {
        /**
         * Each test is a new process of the app: its process-wide singletons of an earlier test's app go, and so do the
         * windows (and with them the compositions) that an earlier test, with or without this rule, left open.
         */
        override fun before() {
            listOf(FeatureFlags::class.java, NetProxyStore::class.java, UserBrowser::class.java, RunProfileRuntime::class.java)
                .forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
            closeWindows()
        }

        private fun closeWindows() =
            windows().forEach { v -> runCatching { v.context.getSystemService(WindowManager::class.java)!!.removeViewImmediate(v) } }

        override fun after() {
            shown?.takeIf { !it.get().isDestroyed }?.let { it.pause().stop().destroy() }
            shown = null
            // The connected service is the app's static instance; its overlay windows go with it, as the system removes
            // them (so do those of a service the test connected itself).
            closeWindows()
            screenService?.destroy()
            screenService = null
            running.values.forEach { it.destroy() }
            running.clear()
            services = true
            until(5000, "the compositions to end") { androidx.compose.runtime.Recomposer.runningRecomposers.value.isEmpty() }
        }
    }

    /** Lets the main looper run [ms] of fake time, and background threads a little real time. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 200) {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Robolectric's windows have no surface, so they are never drawn, and a view never drawn ignores invalidate():
            // the layout Compose asks for that way waits for ever. It is run here, as the next frame would run it.
            roots().forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
            if (services) startServices()
            Thread.sleep(5)
        }
    }

    /** Whether the task and WeChat services the app starts are run (as Android would) while idling. */
    var services = true
    private val run = listOf(TaskService::class.java, WechatService::class.java)
    private val running = mutableMapOf<Class<*>, org.robolectric.android.controller.ServiceController<out android.app.Service>>()

    private fun startServices() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val cls = run.firstOrNull { it.name == i.component?.className } ?: continue
            running.getOrPut(cls) { Robolectric.buildService(cls, i).create() }.get().onStartCommand(i, 0, 1)
        }
    }

    /** Holds a finger on [s] for [ms] of fake and real time (pointer timeouts wait in real time), checking [during] before it lifts. */
    fun press(s: String, ms: Long, during: () -> Unit = {}) {
        val n = find(s)
        val view = roots().first { r -> r.semanticsOwner.unmergedRootSemanticsNode.let { root -> generateSequence(n) { it.parent }.any { it.id == root.id } } }.view
        val c = n.boundsInRoot.center
        fun ev(action: Int) = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, c.x, c.y, 0).also { view.dispatchTouchEvent(it) }
        ev(android.view.MotionEvent.ACTION_DOWN)
        repeat((ms / 50).toInt()) { idle(50); Thread.sleep(45) }
        during()
        ev(android.view.MotionEvent.ACTION_UP)
        idle()
    }

    /** The root views of every window the process has open. */
    private fun windows(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null))
        return (views as List<*>).toList().filterIsInstance<View>()
    }

    private fun roots(): List<ViewRootForTest> {
        fun find(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        return windows().flatMap(::find)
    }

    fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Nodes whose test tag is [s], or whose text or description is (then: holds) [s]. */
    fun all(s: String): List<SemanticsNode> = nodes().let { ns ->
        ns.filter { n -> n.config.getOrNull(SemanticsProperties.TestTag) == s || n.words().any { it == s } } +
            ns.filter { n -> n.words().any { s in it && it != s } }
    }

    fun find(s: String): SemanticsNode = all(s).firstOrNull() ?: throw AssertionError("no \"$s\" among: ${texts()}")

    fun has(s: String) = all(s).isNotEmpty()

    fun texts(): List<String> = nodes().flatMap { it.words() }

    /** All text under [s]'s node (a tagged row, card, field). */
    fun textOf(s: String): String {
        fun under(n: SemanticsNode): List<String> = n.words() + n.children.flatMap(::under)
        return under(find(s)).joinToString(" ")
    }

    fun enabled(s: String): Boolean {
        var n: SemanticsNode? = find(s)
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        return n != null && !n.config.contains(SemanticsProperties.Disabled)
    }

    /** Clicks the nearest clickable node at or above [s]. */
    fun click(s: String, long: Boolean = false) {
        val key = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        see(s) // a page may still be loading or coming in
        var n: SemanticsNode? = find(s)
        while (n != null && !n.config.contains(key)) n = n.parent
        val action = n?.config?.getOrNull(key)?.action ?: throw AssertionError("\"$s\" is not clickable")
        action()
        idle()
    }

    /** Clicks the checkbox or switch on the row of the label [s] (beside it, not around it). */
    fun tick(s: String) {
        val row = find(s).boundsInRoot
        nodes().first { it.config.contains(SemanticsProperties.ToggleableState) && it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** The text field at or under [s], else the nearest one around it. */
    private fun field(s: String): SemanticsNode {
        see(s)
        fun down(n: SemanticsNode): SemanticsNode? =
            if (n.config.contains(SemanticsActions.SetText)) n else n.children.firstNotNullOfOrNull(::down)
        var up: SemanticsNode? = find(s)
        var field = up?.let(::down)
        while (field == null && up != null) { up = up.parent; field = up?.let(::down) }
        return field ?: throw AssertionError("no text field at \"$s\"")
    }

    fun type(s: String, value: String) {
        field(s).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** The keyboard's action key (Go, Search, Send) on the field at [s]. */
    fun ime(s: String) {
        field(s).config[SemanticsActions.OnImeAction].action!!()
        idle()
    }

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Waits (fake and real time) until [cond] holds; fails with the screen's texts after [ms] real ms. */
    fun until(ms: Long = 5000, what: String = "", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; on screen: ${texts()}")
            idle(100)
            Thread.sleep(20)
        }
    }

    fun see(s: String, ms: Long = 5000) = until(ms, s) { has(s) }

    fun shot(a: Activity, name: String) = Shots.save(a.window.decorView, name)
}
