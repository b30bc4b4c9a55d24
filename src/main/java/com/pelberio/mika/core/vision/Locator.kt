package com.pelberio.mika.core.vision

import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.TreeAdequacy
import com.pelberio.mika.core.uistate.TreeQuality
import com.pelberio.mika.core.uistate.UiElement

import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class Locator(
    private val screen: ScreenPort,
    private val vision: VisionService,
    private val registry: LocateRegistry,
    family: ScreenFamily,
) {
    private val messages = LocateMessages(family)

    /** Resolves [target] (a description, optionally with an exact visible [text]) to a tap target. */
    suspend fun locate(target: String, text: String?): LocateResult {
        // The return inside let leaves locate, not the lambda.
        val first = capture().let { if (it is Shot.Ok) it else return (it as Shot.Missing).asNotFound() }
        val elements = if (text != null) liveElements() else null
        val second = capture().let { if (it is Shot.Ok) it else return (it as Shot.Missing).asNotFound() }
        // The tree only counts when the screen barely changed between the two shots.
        val synced = elements != null && hamming(first.hash, second.hash) <= 8

        if (text != null && synced) {
            exactMatch(elements!!, text)?.let { match ->
                val b = match.bounds
                val x = mid(b[0], b[2])
                val y = mid(b[1], b[3])
                // The ref is tied to the hash of the second shot, the one the tree was checked
                // against.
                val (ref, sid) = registry.put(x, y, second.hash)
                return LocateResult.Found(ref, sid, x, y, intArrayOf(b[0], b[1], b[2], b[3]), null, "elements", null)
            }
        }
        // Refuse to ask the vision about a screen that may not be looked at.
        clearForVision()?.let { return it.asNotFound() }
        val (locatePrompt, confirmPrompt) = PROMPTS
        val box = try {
            val described = if (text != null) "$target (label: \"$text\")" else target
            val raw = vision.ask(locatePrompt, described, listOf(second.png))
            parseBox(raw)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return LocateResult.NotFound("vision_unavailable", "Locating by sight failed this time. ${messages.notFoundNext}")
        } ?: return LocateResult.NotFound(
            "not_found",
            "The described element was not found on the screen. ${messages.notFoundNext}",
        )

        // The text the model read inside its own box must agree with the requested label.
        if (text != null && box.seen != null && disagree(box.seen, text)) {
            return LocateResult.NotFound(
                "name_mismatch",
                "The closest match reads \"${box.seen.take(40)}\", not \"$text\", so it was not used. " +
                    messages.notFoundNext,
            )
        }

        val cx = mid(box.l, box.r)
        val cy = mid(box.t, box.b)
        // When the tree is in sync, the element actually under (cx, cy) decides.
        val at = if (text != null && synced) elementAt(elements!!, cx, cy) else null

        if (at != null && at.name.isNotBlank() && text != null && disagree(at.name, text)) {
            return LocateResult.NotFound(
                "name_mismatch",
                "The spot that looked like it is labelled \"${at.name.take(40)}\", not \"$text\", so it was not used. " +
                    messages.notFoundNext,
            )
        }

        val rect = intArrayOf(box.l, box.t, box.r, box.b)
        // Show the model its own box and ask whether it is the described element.
        val confirmed = try {
            val frame = vision.ops.drawFrame(second.png, rect)
            // Any match of YES within the trimmed reply counts as a yes.
            YES.containsMatchIn(vision.ask(confirmPrompt.replace("{target}", target), "Yes or no?", listOf(frame)).trim())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return LocateResult.NotFound("vision_unavailable", "Locating by sight failed this time. ${messages.notFoundNext}")
        }
        if (!confirmed) {
            return LocateResult.NotFound("not_confirmed", "Something was marked, but a second look did not confirm it is the described element. ${messages.notFoundNext}")
        }
        val labelAnchored = at != null && at.name.isNotBlank()
        // A tree that cannot be read counts as something to check against, so that case goes
        // through the second look rather than being marked vision-only.
        val visionOnly = !vision.groundingVerified && !labelAnchored && nothingToCheckAgainst(text)
        // This runs only when grounding is unverified, no tree label anchors the box, and the tree
        // is usable enough to have been a check.
        if (!vision.groundingVerified && !labelAnchored && !visionOnly) {
            // Unverified grounding with nothing anchoring it: repeat the search and require agreement.
            val again = try {
                secondLook(target, text, box, second.png, locatePrompt, confirmPrompt)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return LocateResult.NotFound("vision_unavailable", "Locating by sight failed this time. ${messages.notFoundNext}")
            }
            if (!again) {
                return LocateResult.NotFound("unverified_grounding", messages.uncorroborated)
            }
        }
        // Registered against the same shot the model was shown.
        val (ref, sid) = registry.put(cx, cy, second.hash)
        if (visionOnly) {
            return LocateResult.Found(ref, sid, cx, cy, rect, box.seen, "vision", messages.visionOnly, true)
        }
        // Unless the tree anchored the label and the model read something, ask the user to check what was seen.
        val note = if (labelAnchored && box.seen != null) null else messages.checkSeen
        return LocateResult.Found(ref, sid, cx, cy, rect, box.seen, "vision", note)
    }

    /**
     * Whether the tree gives nothing to check a vision result against: it is unusable, or it is
     * partial and no element carries [text].
     */
    private suspend fun nothingToCheckAgainst(text: String?): Boolean {
        // Without a tree the answer is false, which forces corroboration.
        val snap = peekOrNull() ?: return false
        return when (TreeAdequacy.ofTree(snap).quality) {
            TreeQuality.Unusable -> true
            TreeQuality.Partial ->
                text == null || snap.elements.none { it.name.isNotBlank() && norm(it.name).contains(norm(text)) }
            else -> false
        }
    }

    /** Locates again from scratch; true only when the new box agrees with [first] and is confirmed. */
    private suspend fun secondLook(
        target: String,
        text: String?,
        first: Box,
        png: ByteArray,
        locatePrompt: String,
        confirmPrompt: String,
    ): Boolean {
        val described = if (text != null) "$target (label: \"$text\")" else target
        val box = parseBox(vision.ask(locatePrompt, described, listOf(png))) ?: return false
        // Boxes without read text cannot be compared, so they never corroborate.
        val seenA = first.seen ?: return false
        val seenB = box.seen ?: return false
        // && binds tighter than ||: the label check applies only when text is given.
        if (disagree(seenA, seenB) || text != null && disagree(seenB, text)) return false
        // Each box must contain the other's centre.
        if (!contains(first, mid(box.l, box.r), mid(box.t, box.b)) ||
            !contains(box, mid(first.l, first.r), mid(first.t, first.b))
        ) {
            return false
        }
        val frame = vision.ops.drawFrame(png, intArrayOf(box.l, box.t, box.r, box.b))
        return YES.containsMatchIn(vision.ask(confirmPrompt.replace("{target}", target), "Yes or no?", listOf(frame)).trim())
    }

    /**
     * Edges are inclusive.
     */
    private fun contains(b: Box, x: Int, y: Int): Boolean = x in b.l..b.r && y in b.t..b.b

    /** Describes the screen against the given task. */
    @Throws(ScreenUnavailable::class)
    suspend fun describe(task: String): String {
        val shot = capture().let {
            if (it is Shot.Ok) {
                it
            } else {
                val missing = it as Shot.Missing
                throw ScreenUnavailable(missing.reason, missing.message)
            }
        }
        clearForVision()?.let { throw ScreenUnavailable(it.reason, it.message) }
        return vision.ask(DESCRIBE_PROMPT, "What I want to do now: $task", listOf(shot.png))
    }

    /** What stops the vision reading the screen now, or null. */
    internal suspend fun visionBlocker(): String? = clearForVision()?.reason

    /** The screen as a PNG with its hash, or why it cannot be had. */
    private suspend fun capture(): Shot {
        if (screen.isProtected()) return Shot.Missing("protected_content", messages.protectedScreen)
        val png = screen.screenshotPng() ?: run {
            // "No app open" only when the tree positively shows nothing; otherwise the shot is just unavailable.
            val tree = peekOrNull()
            // All three must hold. A tree with a window but no package still counts as an
            // unavailable shot.
            val none = tree != null && tree.packageName == null && tree.elements.isEmpty() && !tree.hasWindow
            return if (none) Shot.Missing("no_app_open", messages.noApp)
            else Shot.Missing("screenshot_unavailable", messages.noShot)
        }
        // A mostly black shot may be a protected screen.
        if (vision.ops.isMostlyBlack(png) && screen.isProtected()) {
            return Shot.Missing("protected_content", messages.protectedScreen)
        }
        return Shot.Ok(png, vision.ops.aHash(png))
    }

    /** What stops the vision from looking at the screen, or null when it may look. */
    private suspend fun clearForVision(): Shot.Missing? {
        // Without a tree there is no way to tell whether the content is protected.
        val snap = peekOrNull()
            ?: return Shot.Missing("vision_unavailable", messages.unchecked)
        return if (snap.protected) Shot.Missing("protected_content", messages.protectedScreen) else null
    }

    /** Live tree; a protected one does not arrive. */
    private suspend fun liveElements(): List<UiElement>? =
        peekOrNull()?.takeIf { !it.protected }?.elements

    /** The current tree, or null if it cannot be read; cancellation still propagates. */
    private suspend fun peekOrNull(): ScreenSnapshot? = try {
        screen.peek()
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    /** Exactly one visible element carrying [text] (normalised) as its name or resource id, counting
     *  elements with the same centre or nested in one another only once. Zero or many: null. */
    private fun exactMatch(elements: List<UiElement>, text: String): UiElement? {
        val want = norm(text)
        val hits = elements.filter {
            // A resource id equal to the text also counts, compared after the same normalising.
            onScreen(it) && (norm(it.name) == want || it.resourceId?.let { r -> norm(r) == want } == true)
        }
        // Each hit is compared with all earlier hits, including ones already dropped. So for A,
        // then B nested in A, then C with B's centre, only A is kept.
        val distinct = hits.filterIndexed { i, it ->
            hits.take(i).none { prev -> prev.center() == it.center() || nested(prev, it) }
        }
        return distinct.singleOrNull()
    }

    /** The smallest element that contains (cx, cy), ignoring very large ones. */
    private fun elementAt(elements: List<UiElement>, cx: Int, cy: Int): UiElement? =
        elements
            .filter {
                it.bounds.size == 4 && cx in it.bounds[0]..it.bounds[2] && cy in it.bounds[1]..it.bounds[3] &&
                    area(it) < 499_000L
            }
            .minByOrNull { area(it) }

    /** The box marked by the model on the per-mille grid, plus the text it read there, if any. */
    private class Box(val l: Int, val t: Int, val r: Int, val b: Int, val seen: String?)

    private fun parseBox(raw: String): Box? {
        /**
         * Maps the model's 0..1000 per-mille scale onto the 0..999 grid, for example 1000 becomes
         * 999 and 500 becomes 499.5, which rounds to 500.
         */
        fun scale(v: Double) = (999 * v / 1000).roundToInt()

        /**
         * The "```json" fence is removed before the bare one, or "json" would remain at the front.
         */
        val json = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        if (json == "null") return null
        // A reply holding more than one box is ambiguous.
        if ("bbox_2d".toRegex().findAll(json).count() > 1) return null
        /**
         * A second run of four numbers means a second box, even without a bbox_2d key.
         */
        if (FOUR_NUMBERS.findAll(json).count() > 1) return null
        val numbers = BBOX_2D.find(json) ?: BARE_BOX.find(json) ?: return null
        val g = numbers.groupValues.drop(1).map { it.toDouble() }
        val (l, t, r, b) = g
        // Off the grid or inverted.
        if (listOf(l, t, r, b).any { it > 1000 } || r <= l || b <= t) return null
        // A box within 0..1 uses another convention than per mille.
        if (maxOf(l, t, r, b) <= 1.0) return null
        val seen = SEEN.find(json)?.groupValues?.get(1)
            ?.let { unescape(it).trim().take(120) }
            ?.takeIf { it.isNotEmpty() }
        return Box(scale(l), scale(t), scale(r), scale(b), seen)
    }

    /** JSON-unescapes a fragment of the reply; if that fails, the raw fragment is returned. */
    private fun unescape(raw: String): String = try {
        (Json.parseToJsonElement("\"$raw\"") as JsonPrimitive).content
    } catch (_: Exception) {
        raw
    }

    /** Two labels disagree when, normalised, neither contains the other. */
    private fun disagree(a: String, b: String): Boolean {
        val x = norm(a)
        val y = norm(b)
        // A label that is empty after normalising never disagrees, so whitespace-only names cannot
        // cause a mismatch.
        return x.isNotEmpty() && y.isNotEmpty() && x !in y && y !in x
    }

    /** Entirely within the 0..999 screen grid, with a positive size. */
    private fun onScreen(e: UiElement): Boolean =
        e.bounds.size == 4 && e.bounds[0] >= 0 && e.bounds[1] >= 0 &&
            e.bounds[2] <= 999 && e.bounds[3] <= 999 && e.bounds[2] > e.bounds[0] && e.bounds[3] > e.bounds[1]

    private fun norm(s: String) = s.filterNot { it.isWhitespace() }.lowercase()

    /**
     * Ties round upward, for example mid(3, 4) is 4.
     */
    private fun mid(a: Int, b: Int): Int = ((a + b) / 2.0).roundToInt()

    private fun UiElement.center(): Pair<Int, Int> =
        mid(bounds[0], bounds[2]) to mid(bounds[1], bounds[3])

    private fun area(e: UiElement): Long =
        (e.bounds[2] - e.bounds[0]).toLong() * (e.bounds[3] - e.bounds[1]).toLong()

    /** Whether [a] contains [b] or vice versa. */
    private fun nested(a: UiElement, b: UiElement): Boolean {
        val pa = a.bounds
        val pb = b.bounds
        return (pa[0] <= pb[0] && pa[1] <= pb[1] && pa[2] >= pb[2] && pa[3] >= pb[3]) ||
            (pb[0] <= pa[0] && pb[1] <= pa[1] && pb[2] >= pa[2] && pb[3] >= pa[3])
    }

    /** A screenshot, or why there is none. */
    private interface Shot {
        class Missing(val reason: String, val message: String) : Shot {
            fun asNotFound(): LocateResult.NotFound = LocateResult.NotFound(reason, message)
        }

        class Ok(val png: ByteArray, val hash: Long) : Shot
    }
}
