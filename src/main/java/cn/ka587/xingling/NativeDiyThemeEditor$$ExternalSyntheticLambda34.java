/*
 * Carries a theme editor, a Key, an hsv array, a quiet flag array, an input field and a render
 * callback, and on run passes them all to the editor's applyColorControls.
 */
package cn.ka587.xingling;

import android.widget.EditText;

public final /* synthetic */ class NativeDiyThemeEditor$$ExternalSyntheticLambda34 implements Runnable {
    public final /* synthetic */ NativeDiyThemeEditor editor;
    public final /* synthetic */ NativeDiyChatTheme.Key key;
    /**
     * Both arrays are held by reference, so the values written by whoever created this object
     * before it runs are the values applyColorControls receives.
     */
    public final /* synthetic */ float[] hsv;
    public final /* synthetic */ boolean[] quiet;
    public final /* synthetic */ EditText input;
    public final /* synthetic */ Runnable renderColor;

    public /* synthetic */ NativeDiyThemeEditor$$ExternalSyntheticLambda34(NativeDiyThemeEditor editor, NativeDiyChatTheme.Key key, float[] hsv, boolean[] quiet, EditText input, Runnable renderColor) {
        this.editor = editor;
        this.key = key;
        this.hsv = hsv;
        this.quiet = quiet;
        this.input = input;
        this.renderColor = renderColor;
    }

    @Override
    public final void run() {
        this.editor.applyColorControls(this.key, this.hsv, this.quiet, this.input, this.renderColor);
    }
}
