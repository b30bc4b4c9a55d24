package com.pelberio.mika.takeover

import android.app.Activity
import android.os.Bundle
import com.pelberio.mika.task.TaskService

/**
 * The takeover buttons of a task notification land here, an activity, so the system lets the app bring
 * the run's screen to the front; the action goes on to [TaskService] for the run and wait it names,
 * and this page closes at once.
 */
class TakeoverActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val run = intent.getStringExtra(TaskService.EXTRA_RUN)
        val wait = intent.getIntExtra(TaskService.EXTRA_WAIT_KEY, -1).takeIf { it >= 0 }
        when (intent.action) {
            TaskService.ACTION_TAKE_OVER -> TaskService.takeOver(this, wait, run)
            TaskService.ACTION_SKIP -> TaskService.skip(this, wait, run)
            TaskService.ACTION_HAND_BACK -> TaskService.handBack(this, wait, run)
            TaskService.ACTION_FINISHED_MYSELF -> TaskService.finishedMyself(this, wait, run)
        }
        finish()
    }
}
