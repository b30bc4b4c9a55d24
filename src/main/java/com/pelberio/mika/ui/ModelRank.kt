package com.pelberio.mika.ui

import com.pelberio.mika.core.usage.ModelUsage
import com.pelberio.mika.core.usage.ProviderUsage

// 模型用量排行：供应商、模型及其占比。
data class ModelRank(val provider: ProviderUsage, val model: ModelUsage, val share: Double)
