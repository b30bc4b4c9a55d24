package com.pelberio.mika.core.trigger

/** A plan the user or the model scheduled, or one that came from a recipe. */
enum class TriggerKind { Plan, Recipe }
