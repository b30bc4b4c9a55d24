package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelContextSettings
import com.pelberio.mika.settings.ProviderConfig

// 模型配置页的交互回调集合。
class ModelSetupActions(
    val selectPreset: (String) -> Unit = {},
    val setKind: (ProviderConfig.Kind) -> Unit = {},
    val setBaseUrl: (String) -> Unit = {},
    val setApiKey: (String) -> Unit = {},
    val setModel: (String) -> Unit = {},
    val setManual: (Boolean) -> Unit = {},
    val setName: (String) -> Unit = {},
    val testAndSave: () -> Unit = {},
    val saveUntested: () -> Unit = {},
    val openForm: () -> Unit = {},
    val closeForm: () -> Unit = {},
    val openProvider: (String) -> Unit = {},
    val pickRole: (ModelRole) -> Unit = {},
    // 为空时不提供跳转
    val openSpeech: (() -> Unit)? = null,
    val openUsage: (() -> Unit)? = null,
    val next: () -> Unit = {},
    val openSignIn: (SignInKind) -> Unit = {},
    // 设置该角色的推理强度。
    val setReasoningEffort: (ModelRole, String?) -> Unit = { _, _ -> },
    // 按模型覆写上下文设置。
    val setModelContext: (modelId: String, ModelContextSettings) -> Boolean = { _, _ -> false },
)
