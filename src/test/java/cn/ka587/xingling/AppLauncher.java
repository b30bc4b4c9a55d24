package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (its name does not match Surefire's patterns): "see the app" under Robolectric.
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.seconds=2]
 * Starts the manifest's launcher activity (an activity-alias resolves to its target), follows the activities it starts
 * as Android would, lets the last one run, prints its view tree's texts, writes target/screenshots/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        ActivityController<? extends Activity> c = start(ctx, intent);
        // a trampoline (the launcher alias's target) finishes after starting the real screen: follow it
        for (Intent next; c.get().isFinishing() && (next = Shadows.shadowOf(c.get()).getNextStartedActivity()) != null; ) c = start(ctx, next);
        Class<?> cls = c.get().getClass();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (1000 * Double.parseDouble(System.getProperty("launch.seconds", "1")))));
        View decor = c.get().getWindow().getDecorView();
        System.out.println("launched " + cls.getName());
        dump(decor, "  ");
        System.out.println("screenshot: " + Shots.save(decor, "launch"));
    }

    private static ActivityController<? extends Activity> start(Context ctx, Intent intent) throws Exception {
        android.content.pm.ActivityInfo info = ctx.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    private static void dump(View v, String indent) {
        String id = v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v.getVisibility() == View.VISIBLE) System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private static String safeName(View v) {
        try { return " #" + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { return ""; }
    }
}
