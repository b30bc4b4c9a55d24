/*
 * Hosts one of two screens, chosen by the persona extra: a live video call run by `ViduCall`, or
 * the configuration screen run by `ViduSetup` under a title row with a back button. Both share a
 * `ViduControls` instance for theming. The activity forwards lifecycle, picker and permission
 * callbacks to whichever helper exists. A call is not restored after recreation, and it is closed
 * when the activity stops.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;

public final class ViduVideoActivity extends Activity {
    private ViduSetup setup;
    private ViduCall call;
    /**
     * True between `onResume` and `onPause`.
     */
    private boolean foreground;

    @Override
    protected void onCreate(Bundle saved) {
        // The theme must be set before `super.onCreate` for it to apply to the window.
        boolean light = getIntent().getBooleanExtra("cn.ka587.xingling.vidu.LIGHT",
                NativeViduVideo.light(this));
        setTheme(light ? android.R.style.Theme_Material_Light_NoActionBar
                : android.R.style.Theme_Material_NoActionBar);
        super.onCreate(saved);
        String persona = getIntent().getStringExtra("cn.ka587.xingling.vidu.PERSONA");
        boolean call = persona != null && !persona.isEmpty();
        // A call screen with an invalid persona, or one recreated from saved state, finishes
        // instead of resuming a stale call.
        if (call && (!NativeViduVideo.validPersona(persona) || saved != null)) {
            finish();
            return;
        }
        ViduControls controls = new ViduControls(this, light);
        ViewGroup root;
        if (call) {
            this.call = new ViduCall(this, controls, persona);
            root = this.call.view;
            // Volume keys adjust media volume while a call is shown.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } else {
            LinearLayout column = controls.column();
            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            Button back = controls.button("‹", false, this::exit);
            back.setTextSize(26);
            back.setContentDescription("返回 MCP 插件");
            titleRow.addView(back, new LinearLayout.LayoutParams(
                    controls.dp(56), ViewGroup.LayoutParams.WRAP_CONTENT));
            titleRow.addView(controls.heading("实时视频通话配置", 18),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            column.addView(titleRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The setup screen receives the saved bundle, so its state survives recreation.
            setup = new ViduSetup(this, controls, saved);
            column.addView(setup.view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            root = column;
        }
        root.setBackgroundColor(controls.bg);
        getWindow().setStatusBarColor(controls.bg);
        getWindow().setNavigationBarColor(controls.bg);
        // The window draws edge to edge. The listener below pads the root by the system bars,
        // cutout and keyboard insets, so content stays clear of them.
        getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        if (light) {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        setContentView(root);
        // Runs after `setContentView`, so the setup view is attached before it is refreshed.
        if (setup != null) setup.refresh();
    }

    /**
     * Reports true only while resumed and while `NativeViduVideo.live` also agrees.
     */
    boolean foreground() {
        return foreground && NativeViduVideo.live(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        if (call != null) call.resume();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the call pauses, so `foreground()` is already false during
        // `pause()`.
        foreground = false;
        if (call != null) call.pause();
        super.onPause();
    }

    private void exit() {
        if (call != null) call.close();
        finish();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onStop() {
        // A call ends once the activity is no longer visible, and only setup screens outlive
        // `onStop`.
        if (call != null) exit();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases whichever helper was created. After `exit`, `close` may reach the call again
        // here.
        if (setup != null) setup.close();
        if (call != null) call.close();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only setup state is saved, because a call screen refuses saved state in `onCreate`.
        if (setup != null) setup.save(state);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (setup != null) setup.picked(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (call != null) call.permissionResult(request, results);
    }
}
