package com.pelberio.mika.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelberio.mika.R

// Branch above the turn and drop its text into the composer for editing; the
// toast says whether attachments have to be added again or were skipped.
internal suspend fun copyBranchBefore(
    vm: ChatViewModel,
    turn: Int,
    context: Context,
    input: MutableState<String>,
) {
    val seed = vm.branchBefore(turn)
    // Only one toast is shown: needing reattachment outranks skipped attachments.
    val message = when {
        seed == null -> R.string.chat_branch_failed
        seed.reattach -> R.string.chat_branch_attachments_readd
        vm.branchCopy.value?.truncated == true -> R.string.chat_branch_attachments_skipped
        else -> R.string.chat_branch_done
    }
    // On failure the composer keeps its current text.
    if (seed != null) input.value = seed.message
    Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show()
    // Cleared so the next branch starts without this copy's result.
    vm.clearBranchCopy()
}
