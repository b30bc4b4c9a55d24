package com.pelberio.mika.core.bridge

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.usage.UsagePurpose
import com.pelberio.mika.core.usage.UsageSink
import com.pelberio.mika.core.usage.UsageSource
import com.pelberio.mika.core.usage.metered

/**
 * The bridge's models, metered for the run they serve. The bridge bills its own calls, so
 * nothing goes to the app's provider ledger: only the run's usage tally hears them.
 */
fun meterBridgeModels(models: Map<ModelRole, ChatModel>): Map<ModelRole, ChatModel> =
    models.mapValues { (role, model) ->
        model.metered(UsageSource(BRIDGE, BRIDGE, model.name, UsagePurpose.of(role)), UsageSink { _, _ -> })
    }

private const val BRIDGE = "bridge"
