package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/** The main screens [MikaRoot] routes between. */
enum class Route {
    Chat, Settings, Models, ModelSetup, SpeechModel, Welcome, PhoneSetup, Usage, About, License,
    Browser, Memory, Run, Source, Plans, Screens,
}

/** The pages inside Settings; [Home] is the list the others open from. */
enum class SettingsPage {
    Home, Advanced, AppAccess, Capsule, ComputerAccess, Developer, DuringWork, Language, McpServers,
    Notifications, PhoneOps, Recovery, RunStats, Sandbox, SelfCheck, Wechat,
}

/** A readiness fix the user can start from a problem row or banner. */
enum class Fix {
    AddModel, AllowNotifications, OpenAttentionChannel, OpenProgressChannel, OpenResultChannel,
    OpenPhoneSetup, RepairPhoneHelper, UnpairPhoneHelper,
}

/**
 * The back stack of [Route]s; Chat is the root. A route opened from the chat drawer reopens the
 * drawer when the user comes back from it.
 */
class NavStack internal constructor(routes: List<Route>, fromDrawer: Boolean) {
    private val stack = mutableStateListOf<Route>().apply { addAll(routes.ifEmpty { listOf(Route.Chat) }) }

    /** The top route came from the drawer. */
    private var openedFromDrawer by mutableStateOf(fromDrawer)

    /** Set when back lands on Chat from a drawer route; cleared by [consumeReopenDrawer]. */
    var reopenDrawer by mutableStateOf(false)
        private set

    val current: Route get() = stack.last()

    val canGoBack: Boolean get() = stack.size > 1

    fun push(route: Route) {
        // Opening the route already on top adds nothing.
        if (current == route) return
        stack.add(route)
        openedFromDrawer = false
    }

    fun pushFromDrawer(route: Route) {
        push(route)
        openedFromDrawer = current == route && stack.size == 2
    }

    /** Shows [route] alone, with nothing to go back to. */
    fun show(route: Route) {
        stack.clear()
        stack.add(route)
        openedFromDrawer = false
    }

    fun back() {
        if (!canGoBack) return
        stack.removeAt(stack.lastIndex)
        if (openedFromDrawer && current == Route.Chat) reopenDrawer = true
        openedFromDrawer = false
    }

    /** Back to the chat alone. */
    fun reset() = show(Route.Chat)

    fun consumeReopenDrawer() {
        reopenDrawer = false
    }

    internal fun saved(): List<String> = stack.map { it.name } + openedFromDrawer.toString()

    companion object {
        internal val Saver: Saver<NavStack, List<String>> = Saver(
            save = { it.saved() },
            restore = { s -> NavStack(s.dropLast(1).map(Route::valueOf), s.last().toBoolean()) },
        )
    }
}

/** A [NavStack] starting at Chat that survives configuration changes. */
@Composable
fun rememberNavStack(): NavStack =
    rememberSaveable(saver = NavStack.Saver) { NavStack(listOf(Route.Chat), false) }
