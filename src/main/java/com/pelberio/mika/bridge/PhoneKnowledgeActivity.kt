/*
 * Shows the memory-and-skills screen for one persona, but only while the phone bridge reports that
 * persona as connected. onCreate checks the persona_id extra against the stored bridge connection,
 * and on a mismatch shows a toast and finishes. Once that check passes, it takes a UI-protection
 * handle from the app that is held until onDestroy. The Compose content builds a MemoryViewModel
 * off the main thread and shows a spinner until it is ready. It then refreshes skills on each note
 * change and finishes if the connection or the bridge endpoint drifts.
 */
package com.pelberio.mika.bridge

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.knowledge.AppKnowledgeDraftStore
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.ui.MemoryScreen
import com.pelberio.mika.ui.MemoryViewModel
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PhoneKnowledgeActivity : ComponentActivity() {
    /**
     * Stays null when validation fails, so the safe call in onDestroy skips closing.
     */
    private var protectedUi: AutoCloseable? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A missing extra becomes empty, which the isBlank check rejects.
        val persona = intent.getStringExtra("persona_id").orEmpty()
        // Snapshot taken at creation; its device_id and url are the baseline the watcher below
        // compares against.
        val bridge = PhoneBridgeVault(this).read()
        val connection = bridge.optJSONObject("connection")
        // A null connection makes the safe call yield null, which differs from a non-blank
        // persona, so the activity finishes; past that clause connection is smart-cast non-null.
        if (persona.isBlank() || connection?.optString("persona_id") != persona ||
            connection.optString("state") != "connected"
        ) {
            Toast.makeText(this, "请先在手机控制中连接要查看的人设", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Acquired only after validation, so the early return never holds a handle.
        protectedUi = (application as MikaApp).appAccess.protectUi()
        setContent {
            MikaTheme {
                val scope = rememberCoroutineScope()
                val role by PhonePersonaConnection.observe(this).collectAsState()
                // Close as soon as the connected persona or bridge endpoint changes.
                LaunchedEffect(role) {
                    val current = JSONObject(role)
                    val live = PhoneBridgeVault(this@PhoneKnowledgeActivity).read()
                    if (current.optString("persona_id") != persona ||
                        current.optString("state") != "connected" ||
                        live.optString("device_id") != bridge.optString("device_id") ||
                        live.optString("url") != bridge.optString("url")
                    ) finish()
                }
                // remember keeps one runtime across recompositions.
                val runtime = remember { MemoryRuntime.forPersona(this@PhoneKnowledgeActivity, persona) }
                val vm by produceState<MemoryViewModel?>(null) {
                    value = withContext(Dispatchers.IO) {
                        val guide = GuideCatalog.loadBundled()
                        // The casts to PersonalSkills and AppKnowledgeDraftStore throw if the
                        // runtime returns other implementations.
                        MemoryViewModel(
                            store = runtime.store(),
                            settings = runtime.settings(),
                            skills = runtime.skills() as PersonalSkills,
                            scope = scope,
                            recoveryNotice = runtime.file().brokenNotice,
                            onDestroyAll = { runtime.scope.launch(Dispatchers.IO) { runtime.wipeAll() } },
                            onRemoveMemory = { runtime.stripMemory(setOf(it)) },
                            guideScripts = guide.runnableScripts(),
                            appKnowledge = runtime.appKnowledge() as AppKnowledgeDraftStore,
                            defaultSkillNames = guide.items.map { it.name }.toSet(),
                        )
                    }
                }
                // A local copy lets the null check below smart-cast for MemoryScreen.
                val model = vm
                // Keyed on model, so the collector starts once the view model exists; the first
                // run with null returns at once.
                LaunchedEffect(model) {
                    val current = vm ?: return@LaunchedEffect
                    // collect suspends for the effect's lifetime, re-reading skills on every notes
                    // emission.
                    runtime.notes.collect { current.refreshSkills() }
                }
                Surface(color = MikaTheme.colors.bg) {
                    if (model != null) MemoryScreen(model, onBack = { finish() }, title = "记忆与技能")
                    else CircularProgressIndicator()
                }
            }
        }
    }

    override fun onDestroy() {
        protectedUi?.close()
        super.onDestroy()
    }
}
