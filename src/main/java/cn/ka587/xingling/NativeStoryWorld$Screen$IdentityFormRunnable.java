/*
 * Holds the values one identity-form action needs and, when run, passes them unchanged and in
 * constructor order to a Screen method, so the form logic stays on Screen. Fields are final and
 * set once. The groups, inputs, button, JSON objects and callback are kept as references, not
 * copies, so the screen sees whatever state they have when run executes. Each call to run repeats
 * the same forwarding with the same values.
 */
package cn.ka587.xingling;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONObject;

public final class NativeStoryWorld$Screen$IdentityFormRunnable implements Runnable {
	public final NativeStoryWorld.Screen screen;
	public final int index;
	public final RadioGroup firstGroup;
	public final RadioGroup secondGroup;
	public final boolean flag;
	public final EditText firstInput;
	public final JSONObject firstObject;
	public final JSONObject secondObject;
	public final EditText secondInput;
	public final RadioButton button;
	public final String text;
	public final Runnable callback;

	public NativeStoryWorld$Screen$IdentityFormRunnable(NativeStoryWorld.Screen screen, int index, RadioGroup firstGroup, RadioGroup secondGroup, boolean flag, EditText firstInput, JSONObject firstObject, JSONObject secondObject, EditText secondInput, RadioButton button, String text, Runnable callback) {
		this.screen = screen;
		this.index = index;
		this.firstGroup = firstGroup;
		this.secondGroup = secondGroup;
		this.flag = flag;
		this.firstInput = firstInput;
		this.firstObject = firstObject;
		this.secondObject = secondObject;
		this.secondInput = secondInput;
		this.button = button;
		this.text = text;
		this.callback = callback;
	}

	@Override
	public final void run() {
		screen.submitIdentity(index, firstGroup, secondGroup, flag, firstInput, firstObject, secondObject, secondInput, button, text, callback);
	}
}
