package com.pelberio.mika.core.shell

/**
 * The checks on a helper offering its binder: it must run as the shell user, be the process it
 * claims to be, run from this app's own package file, and bring a binder. The nonce is checked
 * after these by [HandoffNonces].
 */
object HelperHandoff {
    /** The uid adb's shell runs as. */
    const val SHELL_UID = 2000

    enum class Reject { NotShell, WrongProcess, WrongSigner, NoBinder, BadNonce, BinderElsewhere }

    fun check(
        callingUid: Int,
        callingPid: Int,
        claimedOwnerUid: Int,
        claimedOwnerPid: Int,
        signer: String?,
        expectedSigner: String,
        hasBinder: Boolean,
    ): Reject? = when {
        callingUid != SHELL_UID -> Reject.NotShell
        claimedOwnerUid != callingUid || claimedOwnerPid != callingPid -> Reject.WrongProcess
        signer == null || signer != expectedSigner -> Reject.WrongSigner
        !hasBinder -> Reject.NoBinder
        else -> null
    }

    /** The command a computer runs over USB to start the helper script at [target]. */
    fun usbCommand(target: String): String = "adb shell sh $target"
}
