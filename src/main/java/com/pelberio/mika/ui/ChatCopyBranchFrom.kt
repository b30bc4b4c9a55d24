package com.pelberio.mika.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelberio.mika.R

// Branch the conversation from the given turn and report the outcome in a toast.
internal suspend fun copyBranchFrom(
    vm: ChatViewModel,
    turn: Int,
    context: Context,
    input: MutableState<String>,
) {
    val newId = vm.branchFrom(turn)
    // Read after branchFrom returns, so it reflects this branch attempt.
    val copy = vm.branchCopy.value
    // Failure is checked first, so the skipped-attachments toast only follows a successful branch.
    val message = when {
        newId == null -> R.string.chat_branch_failed
        copy?.truncated == true -> R.string.chat_branch_attachments_skipped
        else -> R.string.chat_branch_done
    }
    // Only empty the composer once there's actually a new conversation to land in.
    if (newId != null) input.value = ""
    Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show()
    // Cleared after the toast so a later branch never reads this copy's truncated flag.
    vm.clearBranchCopy()
}
