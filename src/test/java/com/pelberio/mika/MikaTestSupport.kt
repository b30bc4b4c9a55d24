package com.pelberio.mika

import android.os.Looper
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric starts it from the manifest, with the test stand-in for the AndroidKeyStore installed. */
fun mikaApp(): MikaApp {
    Class.forName("cn.ka587.xingling.WechatKeystore").getDeclaredMethod("install").apply { isAccessible = true }.invoke(null)
    return RuntimeEnvironment.getApplication() as MikaApp
}

/** Runs [block] on a background thread while the main looper keeps running, and returns its result. */
fun <T> offMain(ms: Long = 20_000, block: suspend () -> T): T {
    val done = CompletableFuture<T>()
    Thread { try { done.complete(runBlocking { block() }) } catch (e: Throwable) { done.completeExceptionally(e) } }.start()
    until(ms, "the background call") { done.isDone }
    return try { done.get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause ?: e }
}

/** Runs the main looper (app and real time) until [cond] holds; fails naming [what] after [ms] real ms. */
fun until(ms: Long = 20_000, what: String = "", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** The next service start the app asked for that matches [which] (other starts, such as the sandbox's, are passed over). */
fun MikaApp.started(which: (android.content.Intent) -> Boolean): android.content.Intent {
    var found: android.content.Intent? = null
    until(what = "a service start") {
        found = generateSequence { shadowOf(this).nextStartedService }.firstOrNull(which)
        found != null
    }
    return found!!
}

fun MikaApp.started(service: Class<*>): android.content.Intent = started { it.component?.className == service.name }
