package com.pelberio.mika.core.bridge

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.ranges.coerceAtMost

/**
 * Summarises the run's tool results per action kind as counts of
 * succeeded / failed / unknown, each capped at 1000. The action kind comes from the
 * tool's verb only; tools without a known verb count as `other`.
 *
 * A result is a success when its `ok` field is `true`, a failure when it is `false`,
 * and unknown otherwise (missing, a string, or unparsable JSON). Results carrying a
 * call id are counted once per step, tool and call id.
 */
fun phoneOperationFacts(
    events: List<RunEvent>,
    verbOf: (String) -> Verb?,
): JsonObject {
    val counts = LinkedHashMap<String, IntArray>() // [succeeded, failed, unknown]
    val counted = HashSet<String>()
    for (event in events.filterIsInstance<RunEvent.ToolResult>()) {
        val callId = event.callId
        // Results without a call id are never deduplicated. A repeat of the same step, tool and
        // call id is skipped, so each call counts once.
        if (callId != null && !counted.add("${event.step}:${event.tool}:$callId")) continue
        val verb = verbOf(event.tool)
        val actionKind = when (verb) {
            Verb.Observe, Verb.ListElements, Verb.Query, Verb.Collect, Verb.Screenshot,
            Verb.PhoneFind, Verb.PhoneExtract, Verb.Describe, Verb.ReadPage,
            Verb.ViewPastScreens -> "observe"
            Verb.LaunchApp -> "open_app"
            Verb.Tap -> "tap"
            Verb.TypeText, Verb.ClearText -> "type_text"
            Verb.Scroll, Verb.Swipe, Verb.PhoneGesture -> "scroll"
            Verb.Back, Verb.PressKey -> "back"
            Verb.OpenLink, Verb.Navigate -> "open_link"
            Verb.SetAlarm, Verb.SetTimer, Verb.ShowAlarms -> "alarm"
            Verb.AddCalendarEvent -> "calendar"
            Verb.ShareText, Verb.ShareFile -> "share"
            Verb.Wait, Verb.WaitFor -> "wait"
            Verb.AskUser, Verb.RequestConfirmation, Verb.HandToUser -> "ask_user"
            else -> "other"
        }
        val status = runCatching {
            // A body that is not an object, or an `ok` that is an object or array, throws here and
            // counts as unknown, like unparsable JSON.
            val ok = Json.parseToJsonElement(event.resultJson).jsonObject["ok"]?.jsonPrimitive
            // The isString check stops a quoted "true" from counting as success. A JSON null `ok`
            // also gives unknown.
            if (ok?.isString == true) null else ok?.booleanOrNull
        }.getOrNull()
        // The map keeps insertion order, so kinds appear in `actions` in the order first seen.
        val array = counts.getOrPut(actionKind) { IntArray(3) }
        when (status) {
            // Counts saturate: once a count reaches 1000, further results leave it at 1000.
            true -> array[0] = (array[0] + 1).coerceAtMost(1000)
            false -> array[1] = (array[1] + 1).coerceAtMost(1000)
            null -> array[2] = (array[2] + 1).coerceAtMost(1000)
        }
    }
    return buildJsonObject {
        put("version", 1)
        putJsonArray("actions") {
            for ((actionKind, array) in counts) {
                add(
                    buildJsonObject {
                        put("kind", actionKind)
                        put("succeeded", array[0])
                        put("failed", array[1])
                        put("unknown", array[2])
                    },
                )
            }
        }
    }
}
