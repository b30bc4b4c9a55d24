/*
 * Holds which model config each role uses. get turns the nullable main id into a RoleChoice, and
 * resolve maps that choice to an effective configId. referenced, reasoningEffort and keepOnly all
 * build on get and resolve. with and keepOnly return new copies and leave the receiver unchanged,
 * so callers must keep the returned value.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ModelRole

/**
 * 各角色（[ModelRole]）各自用哪个模型：主对话用"主模型"那槽，视觉用"视觉"槽，轻量用"轻量"槽；用户可独立改、可指向同一个、可沿用主模型。
 *
 * [vision] / [light] 各存一个 [RoleChoice]（模型 / 沿用主模型 / 关）；[main] 只是一个 configId。
 * **有效模型（[resolve]）**：主=[main]；视觉/轻量=model→那个、沿用主=[main]、**关→无**。
 */
data class RoleChoices(
    val main: String? = null,
    val vision: RoleChoice = RoleChoice.Off,
    val light: RoleChoice = RoleChoice.SameAsMain,
    /** 各角色配的"深度思考"档位（轴 id，如 "high"/"max"/"off"）。**没存=该供应商的默认档**；取值规则见 [reasoningEffort]。 */
    val reasoningEfforts: Map<ModelRole, String> = emptyMap(),
) {
    /**
     * Main has no SameAsMain or Off form, so an unset main comes back as null. Every caller in
     * this class treats that null the same as Off.
     */
    operator fun get(role: ModelRole): RoleChoice? = when (role) {
        ModelRole.Main -> main?.let { RoleChoice.Model(it) }
        ModelRole.Vision -> vision
        ModelRole.Light -> light
    }

    /** 角色的**有效 configId**；null = 无模型用（关，或没有主模型）。见类注释。 */
    fun resolve(role: ModelRole): String? = when (val c = get(role)) {
        is RoleChoice.Model -> c.configId
        // SameAsMain gives no model while main is unset. For example, light = SameAsMain with main
        // = null resolves to null.
        RoleChoice.SameAsMain -> main
        RoleChoice.Off, null -> null
    }

    /** 被本角色配置引用的 configId 集合（验证/清理用）。 */
    val referenced: Set<String> get() = ModelRole.entries.mapNotNull { resolve(it) }.toSet()

    /** 返回改了某角色的 copy；null = 非法改动（主模型只能指定模型，轻量不能关）。**换了该角色的选择**才清掉该角色的思考档位；
     * **点回同一个不清**。 */
    fun with(role: ModelRole, choice: RoleChoice): RoleChoices? {
        val next = when (role) {
            ModelRole.Main -> (choice as? RoleChoice.Model)?.let { copy(main = it.configId) }
            ModelRole.Vision -> copy(vision = choice)
            ModelRole.Light -> if (choice == RoleChoice.Off) null else copy(light = choice)
        } ?: return null
        // Compares the old choice with the new one. Picking Model("a") again for a role already on
        // Model("a") keeps its stored effort. Switching to SameAsMain removes that role's entry.
        // For Main, reselecting the same configId keeps its effort.
        return if (this[role] == choice) next else next.copy(reasoningEfforts = reasoningEfforts - role)
    }

    /**
     * 该角色的深度思考档位（轴 id）：配了独立模型的用本角色的档位，沿用主模型的用 [ModelRole.Main] 的（有主模型时），关的无；
     * **没存=null=该供应商的默认档**。
     */
    fun reasoningEffort(role: ModelRole): String? = when (val c = this[role]) {
        is RoleChoice.Model -> reasoningEfforts[role]
        // A role following the main model reads Main's stored effort and ignores any entry under
        // its own key.
        RoleChoice.SameAsMain -> if (main != null) reasoningEfforts[ModelRole.Main] else null
        RoleChoice.Off, null -> null
    }

    /** 此角色选择是否因 [valid] 没这模型而失效（沿用 / 关没模型，不算）。 */
    private fun RoleChoice.isGone(valid: Set<String>) = this is RoleChoice.Model && configId !in valid

    /**
     * 模型被删后清理**失效**的角色：沿用/关本身不失效；指着被删模型的才变——
     * [main] 没了 → null；[vision] 没了 → 关；[light] 没了 → 沿用主模型；
     * [reasoningEfforts] 只留下当前指定的模型仍在 [valid] 里的角色的档位。
     */
    fun keepOnly(valid: Set<String>): RoleChoices {
        val newMain = main?.takeIf { it in valid }
        val newVision = if (vision.isGone(valid)) RoleChoice.Off else vision
        val newLight = if (light.isGone(valid)) RoleChoice.SameAsMain else light
        // Filters on the current choices, not the new ones. An entry survives only if its role is
        // on a Model whose id is still in valid. Entries for SameAsMain or Off roles are dropped.
        val filtered = reasoningEfforts.filterKeys { role -> (get(role) as? RoleChoice.Model)?.configId in valid }
        return RoleChoices(newMain, newVision, newLight, filtered)
    }
}
