/*
 * Loads run metrics for the given run ids, keeping earlier results still wanted and fetching only
 * the missing ids on the IO dispatcher, retrying after each RETRY_MS wait until every id is found
 * or the list runs out.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.record.RunStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 按 runId 缺啥拉啥，每次补拉后按此间隔等待。
 */
private val RETRY_MS = listOf(300L, 1000L, 2000L, 4000L, 0L)

@Composable
fun rememberRunMetrics(runIds: List<String>): Map<String, RunMetrics> {
    val context = LocalContext.current
    val store = remember { RunStore(context).metrics }
    var found by remember { mutableStateOf<Map<String, RunMetrics>>(emptyMap()) }
    // Keyed on runIds, so a new list cancels any retry loop still running and starts over.
    LaunchedEffect(runIds) {
        val wanted = runIds.toSet()
        if (wanted.isEmpty()) {
            found = emptyMap()
            return@LaunchedEffect
        }
        // 只保留仍需要的已有结果，缺的按 RETRY_MS 间隔补拉
        var result = found.filterKeys { it in wanted }
        // Five entries allow at most five fetches, and the last one waits 0 ms.
        for (delayMs in RETRY_MS) {
            val missing = wanted - result.keys
            if (missing.isEmpty()) break
            result = result + withContext(Dispatchers.IO) { store.byIds(missing) }
            // Published after each fetch so partial results show before the loop ends.
            found = result
            if (result.keys.containsAll(wanted)) break
            delay(delayMs)
        }
        found = result
    }
    return found
}
