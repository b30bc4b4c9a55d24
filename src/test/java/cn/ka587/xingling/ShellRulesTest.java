package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The rules the start-up jobs rest on: which update is offered, when the agreement asks again, which links leave. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    @Test
    public void anUpdateIsOfferedOnlyWhenEnabledNewerAndDownloadableOverHttps() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("the installed version is the manifest's", "1.5.610", NativeAppUpdate.installedVersion(ctx));
        JSONObject offer = new JSONObject().put("update_enabled", true).put("update_version", "1.5.611")
                .put("update_download_url", "https://dl.example/a.apk");
        assertEquals("1.5.611", NativeAppUpdate.newerVersion(ctx, offer));
        assertEquals("", NativeAppUpdate.newerVersion(ctx, new JSONObject(offer.toString()).put("update_enabled", false)));
        assertEquals("", NativeAppUpdate.newerVersion(ctx, new JSONObject(offer.toString()).put("update_version", "1.5.610")));
        assertEquals("plain http is never offered", "",
                NativeAppUpdate.newerVersion(ctx, new JSONObject(offer.toString()).put("update_download_url", "http://dl.example/a.apk")));
        assertEquals("https://dl.example/b.apk", NativeAppUpdate.primaryDownload(new JSONObject()
                .put("update_download_url", "http://dl.example/a.apk").put("download_url", "https://dl.example/b.apk")));
        assertEquals("a backup equal to the primary is not offered twice", "", NativeAppUpdate.backupDownload(new JSONObject()
                .put("update_download_url", "https://dl.example/a.apk").put("update_backup_url", "https://dl.example/a.apk")));
        assertTrue("parts compare as numbers", NativeAppUpdate.isNewer("1.5.610", "1.5.61"));
        assertFalse("a missing part counts as 0", NativeAppUpdate.isNewer("1.5.0", "1.5"));
        assertFalse(NativeAppUpdate.isNewer("v2", "1.5.610"));
    }

    @Test
    public void aChangedAgreementTextAsksAgainWhileABlankOneKeepsTheBuiltIn() throws Exception {
        String builtIn = NativeAgreement.fingerprint(NativeAgreement.text(new JSONObject()));
        assertEquals(builtIn, NativeAgreement.fingerprint(NativeAgreement.text(new JSONObject().put("user_agreement", "  "))));
        assertNotEquals(builtIn, NativeAgreement.fingerprint(NativeAgreement.text(new JSONObject().put("user_agreement", "v2 terms"))));
        assertEquals(NativeAgreement.fingerprint("v2 terms"), NativeAgreement.fingerprint(" v2 terms\n"));
    }

    @Test
    public void linksLeavingTheAppOpenInTheBrowserOnlyOverHttps() {
        MainActivity a = AppTestSupport.start();
        assertTrue(a.documentOpenExternal(Uri.parse("http://example.org/x")));
        assertNull("plain http is refused", Shadows.shadowOf(a).getNextStartedActivity());
        assertEquals("\u4ec5\u5141\u8bb8\u5b89\u5168 HTTPS \u9875\u9762", ShadowToast.getTextOfLatestToast());
        assertTrue(a.documentOpenExternal(Uri.parse("https://example.org/x")));
        Intent browser = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/x", browser.getDataString());
    }
}
