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
	public final int generation;
	public final RadioGroup genderGroup;
	public final RadioGroup identityGroup;
	public final boolean selectable;
	public final EditText nameBox;
	public final JSONObject unfinished;
	public final JSONObject previous;
	public final EditText profileBox;
	public final RadioButton male;
	public final String story;
	public final Runnable refresh;

	public NativeStoryWorld$Screen$IdentityFormRunnable(NativeStoryWorld.Screen screen, int generation, RadioGroup genderGroup, RadioGroup identityGroup, boolean selectable, EditText nameBox, JSONObject unfinished, JSONObject previous, EditText profileBox, RadioButton male, String story, Runnable refresh) {
		this.screen = screen;
		this.generation = generation;
		this.genderGroup = genderGroup;
		this.identityGroup = identityGroup;
		this.selectable = selectable;
		this.nameBox = nameBox;
		this.unfinished = unfinished;
		this.previous = previous;
		this.profileBox = profileBox;
		this.male = male;
		this.story = story;
		this.refresh = refresh;
	}

	@Override
	public final void run() {
		screen.submitIdentity(generation, genderGroup, identityGroup, selectable, nameBox, unfinished, previous, profileBox, male, story, refresh);
	}
}
