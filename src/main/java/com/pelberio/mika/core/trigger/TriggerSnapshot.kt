/*
 * Bundles trigger definitions and their windows into one kotlinx-serializable value.
 */
package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

@Serializable
data class TriggerSnapshot(val triggers: List<TriggerDefinition>, val windows: List<TriggerWindow>)
