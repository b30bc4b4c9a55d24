package com.pelberio.mika.core.tool

/** Whether a tool may run beside others in one batch. */
enum class Concurrency { Serial, ParallelSafe }
