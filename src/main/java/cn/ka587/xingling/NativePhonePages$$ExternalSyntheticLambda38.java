package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.function.BooleanSupplier;

/**
 * Click listener built with the values known when the task confirmation dialog was opened. It
 * forwards those values, plus the clicked view, to
 * NativePhonePages._lambda$openTaskConfirmation$42. The fields are fixed at construction.
 */
public final class NativePhonePages$$ExternalSyntheticLambda38 implements View.OnClickListener {
	public final AlertDialog dialog;
	public final NativeApiClient client;
	public final String taskId;
	public final BooleanSupplier ready;
	public final Context context;
	public final String message;
	public final NativePhoneTaskInteraction.Confirmation confirmation;
	public final boolean allowed;

	public NativePhonePages$$ExternalSyntheticLambda38(AlertDialog dialog, NativeApiClient client, String taskId, BooleanSupplier ready, Context context, String message, NativePhoneTaskInteraction.Confirmation confirmation, boolean allowed) {
		this.dialog = dialog;
		this.client = client;
		this.taskId = taskId;
		this.ready = ready;
		this.context = context;
		this.message = message;
		this.confirmation = confirmation;
		this.allowed = allowed;
	}

	@Override
	public final void onClick(View view) {
		NativePhonePages._lambda$openTaskConfirmation$42(dialog, client, taskId, ready, context, message, confirmation, allowed, view);
	}
}
