package cn.ka587.xingling;

import android.widget.EditText;

/**
 * This Runnable calls applyColorControls on the stored editor with the stored key, arrays, text
 * field and follow-up Runnable. The arrays are passed by reference, so any change made to them
 * stays visible.
 */
public final /* synthetic */ class NativeDiyThemeEditor$$ExternalSyntheticLambda34 implements Runnable {
    public final /* synthetic */ NativeDiyThemeEditor f$0;
    public final /* synthetic */ NativeDiyChatTheme.Key f$1;
    public final /* synthetic */ float[] f$2;
    public final /* synthetic */ boolean[] f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ Runnable f$5;

    public /* synthetic */ NativeDiyThemeEditor$$ExternalSyntheticLambda34(NativeDiyThemeEditor nativeDiyThemeEditor, NativeDiyChatTheme.Key key, float[] fArr, boolean[] zArr, EditText editText, Runnable runnable) {
        this.f$0 = nativeDiyThemeEditor;
        this.f$1 = key;
        this.f$2 = fArr;
        this.f$3 = zArr;
        this.f$4 = editText;
        this.f$5 = runnable;
    }

    @Override
    public final void run() {
        this.f$0.applyColorControls(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
