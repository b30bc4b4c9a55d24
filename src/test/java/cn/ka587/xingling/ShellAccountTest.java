package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import java.lang.ref.WeakReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Settings/account/wallet jobs, entered from MainActivity's settings tab; no server answers. */
@RunWith(RobolectricTestRunner.class)
public class ShellAccountTest {
    private static final String[] PAGES = {"settingsDevices", "settingsAccountCenter", "settingsHelp", "settingsSupport",
            "settingsSupportChat", "settingsUsage", "settingsBillingRules", "settingsRedeem", "settingsOrders",
            "settingsSecurity", "settingsConnectionsHub", "settingsServicesHub", "settingsConversationHub",
            "settingsSystemHub", "settingsAccounts", "settingsProviders", "settingsImageProviders", "settingsChat",
            "settingsReply", "settingsPlugins", "settingsWeather", "settingsAbout"};

    @Test
    public void settingsTabRowsAndEveryDetailPageOpenAndASaveEndsInTheError() {
        MainActivity a = AppTestSupport.startInNativeApp();
        AppTestSupport.tab(a, "settings");
        AppTestSupport.click(a, "\u4e3b\u9898\u4e0e\u7cfb\u7edf"); // theme & system row -> its hub
        assertTrue(AppTestSupport.texts(AppTestSupport.topScreen(a)).contains("\u8bbe\u5907\u7ba1\u7406"));
        for (String page : PAGES) {
            a.showNativeSettingsDetail(page);
            AppTestSupport.idle();
            View shown = AppTestSupport.topScreen(a);
            assertTrue(page, shown != null && AppTestSupport.texts(shown).startsWith("\u2039|"));
        }
        a.showNativeSettingsDetail("settingsChat");
        AppTestSupport.idle();
        AppTestSupport.click(AppTestSupport.topScreen(a), "\u4fdd\u5b58");
        assertEquals("\u4fdd\u5b58\u5931\u8d25", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileOpensFromTheAccountRowAndShowsItsReadError() {
        MainActivity a = AppTestSupport.startInNativeApp();
        AppTestSupport.tab(a, "settings");
        AppTestSupport.click(a, "\u6211");
        String shown = AppTestSupport.shownTexts(a);
        assertTrue(shown, shown.contains("\u8bf7\u91cd\u8bd5"));
    }

    @Test
    public void walletCardOpensAndItsRechargeShowsTheCatalogError() {
        MainActivity a = AppTestSupport.startInNativeApp();
        AppTestSupport.tab(a, "settings");
        AppTestSupport.click(a, "\u94b1\u5305");
        assertTrue(AppTestSupport.shownTexts(a).contains("\u73b0\u91d1\u4f59\u989d"));
        AppTestSupport.click(a, "\u5145\u503c");
        assertTrue(AppTestSupport.texts(AppTestSupport.topScreen(a)).contains("\u5145\u503c\u4e2d\u5fc3\u8bfb\u53d6\u5931\u8d25"));
    }

    @Test
    public void closedRechargeScreenIsLetGo() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        AppTestSupport.tab(a, "settings");
        AppTestSupport.click(a, "\u5145\u503c");
        WeakReference<Object> screen = new WeakReference<>(PhoneLoop.get(a, "nativeRechargeScreen"));
        AppTestSupport.click(AppTestSupport.topScreen(a), "\u2039");
        assertTrue(collected(screen));
    }

    @Test
    public void closedWeatherPageIsLetGo() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        Object page = PhoneLoop.settingsPage(a, "settingsWeather");
        PhoneLoop.call(page, "renderResponse", new JSONObject("{\"user_enabled\":true,\"platform_enabled\":true}"));
        AppTestSupport.idle();
        WeakReference<Object> weather = new WeakReference<>(PhoneLoop.get(page, "content"));
        page = null;
        AppTestSupport.click(AppTestSupport.topScreen(a), "\u2039");
        assertTrue(collected(weather));
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void rechargeOrderWithAPayUrlOpensItInTheBrowser() {
        // the recharge catalog and order paths are hidden (empty): the wire answers them as a server would
        AppTestSupport.Wire.answer = (method, body) -> "POST".equals(method)
                ? AppTestSupport.Wire.json(200, "{\"pay_url\":\"https://pay.example/o1\",\"order_no\":\"o1\"}")
                : AppTestSupport.Wire.json(200, "{\"token_plans\":[{\"id\":\"t1\",\"tokens\":100,\"amount_cents\":600}]}");
        MainActivity a = AppTestSupport.startInNativeApp();
        AppTestSupport.tab(a, "settings");
        AppTestSupport.click(a, "\u5145\u503c");
        AppTestSupport.click(AppTestSupport.topScreen(a), "100 \u957f\u671f\u661f\u7075\u5e01");
        AppTestSupport.click(AppTestSupport.topScreen(a), "\u7acb\u5373\u652f\u4ed8");
        Intent browser = Shadows.shadowOf(a).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://pay.example/o1", browser.getDataString());
    }

    @Test
    public void providerAddOpensTheEditorWhichShowsItsReadError() {
        MainActivity a = AppTestSupport.startInNativeApp();
        a.showNativeSettingsDetail("settingsProviders");
        AppTestSupport.idle();
        AppTestSupport.click(AppTestSupport.topScreen(a), "+");
        assertTrue(AppTestSupport.texts(AppTestSupport.dialog().getWindow().getDecorView()).contains("\u8bfb\u53d6\u5931\u8d25"));
    }

    private static boolean collected(WeakReference<?> reference) {
        for (int i = 0; i < 20 && reference.get() != null; i++) {
            System.gc();
            AppTestSupport.idle(100);
        }
        return reference.get() == null;
    }
}
