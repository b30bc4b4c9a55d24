/*
 * Shows the reply shortcut row and the hint button only while the user is typing in the given
 * editor. "Typing" is tracked from global focus changes and from the keyboard showing or hiding.
 * bind() must run before setAvailable() or detaching, because refreshVisibility() reads the bound
 * views.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class WorldbookReplyActions extends LinearLayout
        implements ViewTreeObserver.OnGlobalFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private final EditText editor;
    private LinearLayout buttons; private Button hint;
    private TextView hintStatus, voiceStatus;
    private ViewTreeObserver observer;
    private boolean available, editing, imeVisible;

    WorldbookReplyActions(Context context, EditText input) {
        super(context); editor = input; setOrientation(VERTICAL);
    }
    void bind(LinearLayout actionButtons, Button hintButton, TextView hintText, TextView speechStatus) {
        buttons = actionButtons; hint = hintButton; hintStatus = hintText; voiceStatus = speechStatus;
        refreshVisibility();
    }
    void setAvailable(boolean value) {
        available = value; if (!value) editing = false; refreshVisibility();
    }
    void refreshVisibility() {
        // All three must hold; the hint status also needs text before it shows.
        boolean typing = available && editing && editor.isEnabled();
        hint.setVisibility(typing ? VISIBLE : GONE);
        hintStatus.setVisibility(typing && hintStatus.length() > 0 ? VISIBLE : GONE);
        // The shortcut row stays visible outside typing only when it has more than one button.
        boolean shortcuts = typing || buttons.getChildCount() > 1;
        buttons.setVisibility(shortcuts ? VISIBLE : GONE);
        // The whole panel also stays up while the voice status is showing.
        setVisibility(shortcuts || voiceStatus.getVisibility() == VISIBLE ? VISIBLE : GONE);
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); observer = getViewTreeObserver();
        observer.addOnGlobalFocusChangeListener(this); observer.addOnGlobalLayoutListener(this);
    }
    @Override protected void onDetachedFromWindow() {
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalFocusChangeListener(this); observer.removeOnGlobalLayoutListener(this);
        } observer = null; imeVisible = editing = false; refreshVisibility(); super.onDetachedFromWindow();
    }
    @Override public void onGlobalFocusChanged(View old, View now) {
        // Moving focus from the editor to the hint button keeps the typing state, so tapping the
        // hint does not hide it.
        editing = now == editor || (now == hint && editing); refreshVisibility();
    }
    @Override public void onGlobalLayout() {
        WindowInsets insets = editor.getRootWindowInsets();
        if (insets == null) return;
        boolean visible = insets.isVisible(WindowInsets.Type.ime());
        // Acts only on a change in keyboard visibility; with the editor still focused, hiding the
        // keyboard ends typing and showing it starts typing again.
        if (visible == imeVisible) return; imeVisible = visible;
        if (editor.hasFocus()) { editing = visible; refreshVisibility(); }
    }
}
