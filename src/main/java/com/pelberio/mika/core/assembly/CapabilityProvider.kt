package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.run.RunSpec

/** Opens one capability for a run; null when it has nothing to offer this run. */
interface CapabilityProvider {
    val id: String
    fun open(spec: RunSpec): Capability?
}
