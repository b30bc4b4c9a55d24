package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.ui.components.CapabilityTag
import com.pelberio.mika.ui.components.TagTone

/** 模型各能力的短标签。
 *  强标签在 accent 为真时用 Accent，其余用 Neutral——判定逻辑见 [ModelSetupCopy.tags]。*/
@Composable fun Tags(o: ModelOption, forVision: Boolean = false, accent: Boolean = true) {
    // FlowRow wraps tags onto new rows when they overflow the width, with 5dp between tags and 4dp
    // between rows.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each entry is a (text, strong) pair, drawn in the order tags() returns.
        ModelSetupCopy.tags(o, forVision).forEach { (t, strong) ->
            // “待验证”统一走中性灰（不亮醒目色），与“已确认”成对比
            CapabilityTag(t, if (strong && accent) TagTone.Accent else TagTone.Neutral)
        }
    }
}

/**
 * Each helper is a bare get or set on the given MutableState; a write recomposes any composable
 * that reads that state.
 */
private fun readModelContextOpen(v: MutableState<Boolean>): Boolean = v.value
private fun writeModelContextOpen(v: MutableState<Boolean>, value: Boolean) { v.value = value }
private fun readModelContextWindow(v: MutableState<String>): String = v.value
private fun writeModelContextWindow(v: MutableState<String>, value: String) { v.value = value }
private fun readModelContextTrigger(v: MutableState<String>): String = v.value
private fun writeModelContextTrigger(v: MutableState<String>, value: String) { v.value = value }
private fun readModelContextSaveFailed(v: MutableState<Boolean>): Boolean = v.value
private fun writeModelContextSaveFailed(v: MutableState<Boolean>, value: Boolean) { v.value = value }

// Only plain digits are accepted; the result must be greater than zero.
private fun positiveInt(s: String): Int? = s.trim().takeIf { t -> t.all { it in '0'..'9' } }?.toIntOrNull()?.takeIf { it > 0 }

fun getModelIdStyle(): TextStyle = ModelIdStyle
