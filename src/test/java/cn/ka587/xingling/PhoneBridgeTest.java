package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Screen companion consent and capture service; computer bridge page and the harness contact picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class PhoneBridgeTest {
    private static void usageAccess(Context context, int mode) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ReflectionHelpers.callInstanceMethod(ops, "setMode", ClassParameter.from(String.class, AppOpsManager.OPSTR_GET_USAGE_STATS),
                ClassParameter.from(int.class, android.os.Process.myUid()), ClassParameter.from(String.class, context.getPackageName()),
                ClassParameter.from(int.class, mode));
    }

    @Test
    public void screenCompanionAsksConsentThenStartsAndStopsCapture() throws Exception {
        MainActivity activity = AppTestSupport.start();
        List<String> states = new ArrayList<>();
        NativeScreenCompanion.Listener listener = new NativeScreenCompanion.Listener() {
            @Override public void state(boolean active, String lease, String status) { states.add(active + ":" + status); }
            @Override public void frame(String lease, int sequence, long capturedAt, String description, String appBase64) { }
            @Override public void observation(String lease, int sequence, long observedAt, String description) { }
        };
        // without usage access nothing starts and the user is sent to grant it
        usageAccess(activity, AppOpsManager.MODE_IGNORED);
        assertEquals("", NativeScreenCompanion.begin(activity, listener));
        assertTrue(PhoneLoop.texts(PhoneLoop.top()).contains("开启应用识别与隐私保护"));
        usageAccess(activity, AppOpsManager.MODE_ALLOWED);
        String lease = NativeScreenCompanion.begin(activity, listener);
        assertFalse(lease.isEmpty());
        Intent consent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeScreenConsentActivity.class.getName(), consent.getComponent().getClassName());
        Activity prompt = Robolectric.buildActivity(NativeScreenConsentActivity.class, consent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        Intent capture = null;
        while ((next = Shadows.shadowOf(prompt).getNextStartedActivityForResult()) != null) if (next.requestCode >= 0) capture = next.intent;
        assertNotNull(capture);
        Shadows.shadowOf(prompt).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Intent service = AppTestSupport.startedService(NativeScreenCaptureService.class);
        assertNotNull(service);
        assertEquals(lease, service.getStringExtra("lease"));
        assertTrue(NativeScreenCompanion.pending(lease));
        Robolectric.buildService(NativeScreenCaptureService.class, service).create().startCommand(0, 1);
        AppTestSupport.idle(200);
        NativeScreenCompanion.stop(activity);
        assertFalse(NativeScreenCompanion.pending(lease));
        assertEquals(NativeScreenCaptureService.class.getName(),
                Shadows.shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(states.toString(), states.get(states.size() - 1).startsWith("false"));
    }

    @Test
    public void computerBridgeListsTheAccountsComputers() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.start();
            NativeApiClient api = loop.install(activity);
            loop.answers.put("/api/account/computers", "{\"ok\":true,\"csrf_token\":\"c1\",\"devices\":[{\"id\":\""
                    + "0123456789abcdef0123456789abcdef\",\"name\":\"Study PC\",\"status\":\"online\",\"kind\":\"computer\"}],\"tasks\":[]}");
            NativeHarnessEntry.open(activity, api); // the settings hub row "settingsDeepSeekHarness"
            View page = PhoneLoop.top();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("Study PC")));
        }
    }

    @Test
    public void harnessContactsOfferOnlyReadyPersonalComputers() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.start();
            NativeApiClient api = loop.install(activity);
            PhoneLoop.focus(activity);
            String ready = "\"kind\":\"computer\",\"status\":\"online\",\"ready\":true,\"personal_chat\":true";
            loop.answers.put("/api/assistant/devices", "{\"ok\":true,\"devices\":["
                    + "{\"id\":\"0123456789abcdef0123456789abcdef\",\"name\":\"Desk\"," + ready + "},"
                    + "{\"id\":\"fedcba9876543210fedcba9876543210\",\"name\":\"Laptop\"," + ready + "},"
                    + "{\"id\":\"00000000000000000000000000000000\",\"name\":\"Stringly\",\"kind\":\"computer\",\"status\":\"online\",\"ready\":\"true\",\"personal_chat\":true},"
                    + "{\"id\":\"NOT-HEX\",\"name\":\"Bad\"," + ready + "}]}");
            View owner = new View(activity);
            ((FrameLayout) activity.findViewById(R.id.native_content)).addView(owner);
            NativeHarnessContacts.resolve(activity, owner, api);
            assertFalse(owner.isEnabled());
            assertTrue(PhoneLoop.until(3000, () -> ShadowDialog.getLatestDialog() != null
                    && PhoneLoop.texts(PhoneLoop.top()).contains("选择直连电脑")));
            String offered = PhoneLoop.texts(PhoneLoop.top());
            assertTrue(offered.contains("Desk") && offered.contains("Laptop"));
            assertFalse(offered.contains("Stringly") || offered.contains("Bad"));
            ShadowDialog.getLatestDialog().dismiss();
            AppTestSupport.idle(100);
            assertTrue("dismissing the chooser ends the attempt", owner.isEnabled());
        }
    }
}
