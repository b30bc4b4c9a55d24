package com.pelberio.mika.core.agent

/** Why a run failed, as far as retrying or reporting it goes. */
enum class FailKind { Environment, Model, Interrupted, GaveUp, StepLimit, Guard }
