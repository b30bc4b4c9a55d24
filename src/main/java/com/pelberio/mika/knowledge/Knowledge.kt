package com.pelberio.mika.knowledge

import android.content.Context
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.memory.MemoryRuntime

/**
 * After a run has learned: app knowledge on trial is weighed against the runs that used it
 * ([AppKnowledgeFiles.recordTrial]). Knowledge that runs kept using without a failure is verified;
 * knowledge that failed in more runs than not is set aside.
 */
object Knowledge {
    private const val TRIALS_TO_VERIFY = 3

    fun reflectAndFold(context: Context) {
        val files = MemoryRuntime.of(context).appKnowledge()
        for (draft in files.all()) {
            if (draft.stage != AppKnowledgeStage.Trial) continue
            when {
                draft.trialFailures * 2 > draft.trials -> files.setStage(draft.id, AppKnowledgeStage.Archived)
                draft.trials >= TRIALS_TO_VERIFY && draft.trialFailures == 0 -> files.setStage(draft.id, AppKnowledgeStage.Verified)
            }
        }
    }
}
