package com.pelberio.mika.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.accessibilityservice.AccessibilityService
import cn.ka587.xingling.Shots
import com.pelberio.mika.mikaApp
import com.pelberio.mika.R
import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.task.TaskService
import stubs.llm.ModelStubServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test support: Compose read and driven through its semantics tree (ui-test-junit4 is not served). Every window the
 * process has open is walked (dialogs and popups are windows of their own).
 */
object Ui {
    val app get() = mikaApp()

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
            .invoke(Robolectric.setupService(MikaAccessibilityService::class.java))
        return start(MainActivity::class.java)
    }

    const val KEY = "sk-test"

    /** Opens the chat drawer's entry [label] (a string id) and waits until the chat has left. */
    fun drawer(label: Int) {
        idle(1500) // the drawer's history loads first: an entry tapped while it lays out is lost
        click(s(R.string.drawer_open))
        idle(1000)
        click(s(label))
        until(5000, "the drawer's page") { nodes().none { it.config.getOrNull(SemanticsProperties.TestTag) == "chat" } }
    }

    fun back() = click(s(R.string.back))

    private var shown: org.robolectric.android.controller.ActivityController<*>? = null

    /** Starts [cls] as the only screen: the one started before it is destroyed. */
    fun <A : Activity> start(cls: Class<A>, intent: Intent = Intent(app, cls)): A {
        shown?.takeIf { it.get().application === app && !it.get().isDestroyed }?.let { it.pause().stop().destroy() }
        val c = Robolectric.buildActivity(cls, intent).setup()
        shown = c
        idle()
        return c.get()
    }

    /** Lets the main looper run [ms] of fake time, and background threads a little real time. */
    fun idle(ms: Long = 200) {
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (services) startServices()
            Thread.sleep(5)
        }
    }

    /** Whether the task service the app starts is run (as Android would) while idling. */
    var services = true
    private var running = mutableMapOf<Class<*>, android.app.Service>()
    private var runningFor: Any? = null

    private fun startServices() {
        if (runningFor !== app) { running = mutableMapOf(); runningFor = app }
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className != TaskService::class.java.name) continue
            running.getOrPut(TaskService::class.java) { Robolectric.buildService(TaskService::class.java, i).create().get() }.onStartCommand(i, 0, 1)
        }
    }

    /** Holds a finger on [s] for [ms] (fake time), checking [during] before it lifts. */
    fun press(s: String, ms: Long, during: () -> Unit = {}) {
        val n = find(s)
        val view = roots().first { r -> r.semanticsOwner.unmergedRootSemanticsNode.let { root -> generateSequence(n) { it.parent }.any { it.id == root.id } } }.view
        val c = n.boundsInRoot.center
        fun ev(action: Int) = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, c.x, c.y, 0).also { view.dispatchTouchEvent(it) }
        ev(android.view.MotionEvent.ACTION_DOWN)
        idle(ms)
        during()
        ev(android.view.MotionEvent.ACTION_UP)
        idle()
    }

    private fun roots(): List<ViewRootForTest> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null))
        fun find(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        return (views as List<*>).toList().filterIsInstance<View>().flatMap(::find)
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
        var n: SemanticsNode? = find(s)
        while (n != null && !n.config.contains(key)) n = n.parent
        val action = n?.config?.getOrNull(key)?.action ?: throw AssertionError("\"$s\" is not clickable")
        action()
        idle()
    }

    /** The text field at or under [s], else the nearest one around it. */
    private fun field(s: String): SemanticsNode {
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
