package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs on MainActivity.onCreate's path: launch traces, theme, floating dock and its panel, device id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class PhoneStartTest {
    /** Lets the traces play again in this process (they play once per process). */
    private static void replayable() throws Exception {
        java.lang.reflect.Field f = NativeCircuitLaunch.class.getDeclaredField("started");
        f.setAccessible(true);
        f.set(null, false);
    }

    private static boolean playing(FrameLayout overlay) {
        boolean playing = false;
        for (int i = 0; i < overlay.getChildCount(); i++) playing |= overlay.getChildAt(i) instanceof NativeCircuitLaunch;
        return playing;
    }

    @Test
    public void launchTracesPlayThenRemoveThemselves() throws Exception {
        replayable();
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = launch.get();
        FrameLayout overlay = activity.findViewById(R.id.launch_overlay);
        assertTrue("the circuit view is mounted on the launch overlay", playing(overlay));
        // no server: the start-up attempt ends in the connection error at once, which ends these traces (see below);
        // played again on the settled app, with nothing to cut them short, they remove themselves at their limit
        launch.start().postCreate(null).resume().visible();
        AppTestSupport.idle(300);
        replayable();
        NativeCircuitLaunch.play(activity, overlay);
        assertTrue(playing(overlay));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertFalse(playing(overlay));
        // once over, a later hide is no longer deferred to it
        assertFalse(NativeCircuitLaunch.deferDismissal(activity));
    }

    @Test
    public void connectionErrorDuringTheTracesHidesTheOverlayAndResumesDeferredPrompts() throws Exception {
        replayable();
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = launch.get();
        assertTrue("start-up prompts wait for the traces", NativeCircuitLaunch.deferStartupPrompts(activity));
        assertNull(AppTestSupport.dialog());
        // no server: the start-up attempt ends in the app's own connection error while the traces still play, and
        // the remote config comes back (unreachable)
        launch.start().postCreate(null).resume().visible();
        AppTestSupport.idle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_overlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.launch_overlay).getVisibility());
        assertFalse(NativeCircuitLaunch.deferStartupPrompts(activity));
        assertNotNull("the deferred agreement now shows", AppTestSupport.dialog());
    }

    @Test
    public void savedLightThemeIsAppliedAndMapsIcons() {
        Context app = RuntimeEnvironment.getApplication();
        NativeTheme.save(app, "light");
        try {
            AppTestSupport.start();
            assertTrue(NativeUi.LIGHT);
            assertEquals(R.drawable.nav_chat_light, NativeUi.themedIcon(R.drawable.nav_chat));
        } finally {
            NativeTheme.save(app, "cyber-pink");
            NativeUi.applyTheme(app);
        }
        assertEquals(R.drawable.nav_chat, NativeUi.themedIcon(R.drawable.nav_chat));
    }

    @Test
    public void dockMountsUnderTheTabsAndItsPanelSaves() throws Exception {
        MainActivity activity = AppTestSupport.start();
        LinearLayout bar = activity.findViewById(R.id.native_bottom_nav);
        ViewGroup parent = (ViewGroup) bar.getParent();
        View below = parent.getChildAt(parent.indexOfChild(bar) - 1);
        assertEquals("Plane", below.getClass().getSimpleName());
        // settings -> appearance adds the dock button (NativeCardAppearance, as NativeDiyThemeEditor does)
        LinearLayout body = new LinearLayout(activity);
        body.addView(new View(activity));
        NativeCardAppearance.attach(body);
        View open = PhoneLoop.find(body, "\u5e95\u90e8\u6309\u94ae\u81ea\u5b9a\u4e49");
        assertNotNull(open);
        open.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Switch frost = (Switch) PhoneLoop.find(dialog.getWindow().getDecorView(), "\u8f7b\u78e8\u7802");
        assertTrue(frost.isChecked());
        frost.setChecked(false);
        AppTestSupport.idle(50);
        assertFalse(NativeFloatingDock.read(activity).on(NativeFloatingDock.FROST));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(NativeFloatingDock.read(activity).on(NativeFloatingDock.FROST));
    }

    @Test
    public void deviceIdSurvivesRestartAndABadStoredIdIsReplaced() throws Exception {
        MainActivity first = AppTestSupport.start();
        String id = NativeDeviceIdentity.get(first);
        assertEquals(id, PhoneLoop.get(PhoneLoop.get(first, "nativeApi"), "deviceId"));
        MainActivity second = AppTestSupport.start();
        assertEquals(id, PhoneLoop.get(PhoneLoop.get(second, "nativeApi"), "deviceId"));
        first.getSharedPreferences("native_device_identity", Context.MODE_PRIVATE).edit().putString("device_id", "short!").commit();
        String replaced = NativeDeviceIdentity.get(first);
        assertNotEquals("short!", replaced);
        assertTrue(replaced.matches("[0-9a-f]{32}"));
    }
}
