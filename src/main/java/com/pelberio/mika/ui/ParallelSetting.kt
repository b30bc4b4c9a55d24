package com.pelberio.mika.ui

import com.pelberio.mika.task.ParallelLimit

/** The parallel-tasks setting as the settings page shows it: the chosen maximum and what this phone allows. */
data class ParallelSetting(val maxTasks: Int, val cap: ParallelLimit)
