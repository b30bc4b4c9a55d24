/*
 * Lays out the phone setup checklist as one StepRow per SetupStep, each wrapping a
 * PhoneSetupStepDetail body. The class stores the view state and callbacks from its caller and
 * passes them down unchanged. Whether a row offers a revisit action is decided per step by
 * phoneSetupContentRevisitable.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView

/** Renders a row for every setup step, with a revisit action when allowed. */
class PhoneSetupStepList(
    private val view: SetupView,
    private val onRevisit: (SetupStep) -> Unit,
    private val canRevisit: Boolean,
    private val onStepAction: (SetupStep) -> Unit,
    private val onFailureFix: (BuiltinShellFix) -> Unit,
    private val onAllowNotifications: () -> Unit,
    private val onOpenPairingChannel: () -> Unit,
    private val headsUpLowered: Boolean,
    private val onOpenHeadsUp: () -> Unit,
    private val onConfirmStep: (SetupStep) -> Unit,
    private val onSubmit: (String, Int) -> Unit,
    private val onAppInfo: () -> Unit,
    private val onSkipAccessibility: () -> Unit,
    private val onDiagnostics: () -> Unit,
    private val onConnectPort: (Int) -> Unit,
    private val scanning: Boolean,
    private val usbCommand: String,
    private val onCopyUsbCommand: () -> Unit,
    private val onAskUsb: () -> Unit,
) {
    /**
     * As a ColumnScope extension, the rows become children of the caller's Column, so this must be
     * called inside one.
     */
    @Composable
    fun ColumnScope.invoke() {
        // Steps render in enum declaration order. getValue throws if a step has no entry, so
        // view.marks must hold a mark for every SetupStep.
        SetupStep.entries.forEach { step ->
            val mark = view.marks.getValue(step)
            // Only the step with ordinal 0 is flagged first, and only the step equal to
            // view.current is flagged current.
            StepRow(
                step = step,
                mark = mark,
                isCurrent = step == view.current,
                isFirst = step.ordinal == 0,
                onRevisit =
                    if (phoneSetupContentRevisitable(canRevisit, view, step)) {
                        // Keyed on the callback and the ordinal, the same lambda instance is
                        // reused across recompositions and is rebuilt only when either key
                        // changes.
                        remember(onRevisit, step.ordinal) { { onRevisit(step) } }
                    } else {
                        // A null callback tells StepRow to show no revisit action for this step.
                        null
                    },
            ) {
                // The detail body gets the ungated onRevisit, not the per-step value chosen above.
                PhoneSetupStepDetail(
                    step = step,
                    view = view,
                    onStepAction = onStepAction,
                    onFailureFix = onFailureFix,
                    onAllowNotifications = onAllowNotifications,
                    onOpenPairingChannel = onOpenPairingChannel,
                    headsUpLowered = headsUpLowered,
                    onOpenHeadsUp = onOpenHeadsUp,
                    onConfirmStep = onConfirmStep,
                    onSubmit = onSubmit,
                    onAppInfo = onAppInfo,
                    onSkipAccessibility = onSkipAccessibility,
                    onRevisit = onRevisit,
                    onDiagnostics = onDiagnostics,
                    onConnectPort = onConnectPort,
                    scanning = scanning,
                    usbCommand = usbCommand,
                    onCopyUsbCommand = onCopyUsbCommand,
                    onAskUsb = onAskUsb,
                )
            }
        }
    }
}
