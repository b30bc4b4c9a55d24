package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Theme jobs: Settings -> theme & system -> theme, all local to the phone. */
@RunWith(RobolectricTestRunner.class)
public class ShellThemeTest {

    private static MainActivity openTheme() {
        MainActivity a = AppTestSupport.startInNativeApp();
        AppTestSupport.tab(a, "settings");
        AppTestSupport.click(a, "\u4e3b\u9898\u4e0e\u7cfb\u7edf");
        AppTestSupport.click(AppTestSupport.topScreen(a), "\u4e3b\u9898");
        return a;
    }

    @Test
    public void presetAppliesPersistsAndRebuildsTheScreens() {
        MainActivity a = openTheme();
        View before = AppTestSupport.topScreen(a);
        NativeTheme.Palette other = NativeTheme.presets()[0].id.equals(NativeTheme.selectedId(a)) ? NativeTheme.presets()[2] : NativeTheme.presets()[0];
        AppTestSupport.click(before, "\u7cfb\u7edf\u4e3b\u9898"); // open the preset list
        AppTestSupport.click(before, other.label);
        assertEquals(other.id, NativeTheme.selectedId(a));
        assertEquals(other.id, a.getSharedPreferences("xingling_native_ui", 0).getString("theme_id", ""));
        assertNotSame("theme screen rebuilt under the new theme", before, AppTestSupport.topScreen(a));
        assertEquals(other.background, NativeTheme.current(a).background);
    }

    @Test
    public void customChatColourAppliesPersistsAndRebuilds() {
        MainActivity a = openTheme();
        View before = AppTestSupport.topScreen(a);
        NativeThemeColorDialog.show(a, new ThemeColorApplied(a)); // what the theme screen's chat-colour action opens
        AppTestSupport.idle();
        EditText input = AppTestSupport.find(AppTestSupport.dialog().getWindow().getDecorView(), EditText.class);
        input.setText("#F0FFF8");
        AppTestSupport.click(a, "\u4fdd\u5b58");
        assertEquals(0xFFF0FFF8, NativeTheme.backgroundOverride(a));
        assertNotSame(before, AppTestSupport.topScreen(a));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo import decodes with ImageDecoder
    public void diyChatThemeWithAWallpaperSavesAndReloads() throws Exception {
        MainActivity a = openTheme();
        AppTestSupport.click(AppTestSupport.topScreen(a), "\u81ea\u5b9a\u4e49\u4e3b\u9898");
        AppTestSupport.click(a, "\u804a\u5929\u80cc\u666f"); // the chat background section
        AppTestSupport.click(a, "\u4ece\u624b\u673a\u9009\u56fe");
        Intent picker = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7"); // what the document picker hands back
        Shadows.shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        Shadows.shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        AppTestSupport.idle();
        AppTestSupport.idle();
        AppTestSupport.click(a, "\u4fdd\u5b58\u5e76\u5e94\u7528");
        assertEquals("\u4e3b\u9898\u5df2\u5e94\u7528\u5230\u804a\u5929", ShadowToast.getTextOfLatestToast());
        assertNotNull(NativeDiyChatTheme.active(a));
        assertFalse("the wallpaper is kept with the theme", NativeDiyChatTheme.savedPhoto(a).isEmpty());
        AppTestSupport.dialog().dismiss();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.texts(AppTestSupport.topScreen(a)).contains("\u5df2\u5e94\u7528 \u00b7 \u70b9\u51fb\u7ee7\u7eed\u7f16\u8f91"));
    }

    @Test
    public void launcherIconSwitchEnablesExactlyOneAliasAndUpdatesTheWidget() {
        MainActivity a = openTheme();
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(a));
        int widget = widgets.createWidget(LauncherPhotoWidget.class, a.getResources().getIdentifier("xl_desktop_icon", "layout", a.getPackageName()));
        android.widget.ImageView tile = widgets.getViewFor(widget).findViewById(android.R.id.icon);
        Object before = tile.getDrawable();
        AppTestSupport.click(AppTestSupport.topScreen(a), "\u684c\u9762\u56fe\u6807");
        AppTestSupport.click(a, NativeLauncherIcons.NAMES[1]);
        AppTestSupport.click(a, "\u4fdd\u5b58\u56fe\u6807");
        PackageManager pm = a.getPackageManager();
        int enabled = 0;
        for (int i = 0; i < NativeLauncherIcons.IDS.length; i++) {
            ComponentName alias = NativeLauncherIcons.component(a, i);
            int state = pm.getComponentEnabledSetting(alias);
            boolean on = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && i == 0);
            if (on) enabled++;
        }
        assertEquals(1, enabled);
        assertEquals(1, NativeLauncherIcons.active(a));
        assertTrue("widget redrawn with the icon", tile.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && tile.getDrawable() != before);
    }
}
