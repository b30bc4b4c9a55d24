package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** Voice jobs: voice input and messages, playback, voice calls, incoming calls, ringtones, video calls. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    static final String REF = "0123456789abcdef0123456789abcdef";

    @After
    public void clear() {
        AppTestSupport.Wire.route = null;
        ShadowAudioRecord.clearSource();
        for (String call : new String[] {"acceptedId", "pendingId", "pendingPersona", "ringingId"})
            org.robolectric.util.ReflectionHelpers.setStaticField(NativeIncomingCalls.class, call, "");
        // the incoming-call state is static: a test's ringing overlay and poll must not reach the next test
        org.robolectric.util.ReflectionHelpers.setStaticField(NativeIncomingCalls.class, "dialog", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(NativeIncomingCalls.class, "polling", false);
    }

    static MainActivity withMicrophone() {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return AppTestSupport.startInNativeApp();
    }

    static View byDescription(View v, String description) {
        if (description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = byDescription(((ViewGroup) v).getChildAt(i), description);
            if (hit != null) return hit;
        }
        return null;
    }

    static void touch(View v, int action) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    @Config(shadows = PhoneLoop.ShadowApi.class)
    public void holdToTalkSendsAVoiceMessageWhosePlaybackRunsThroughTheAudioStore() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/voice/transcribe", "{\"text\":\"hi by voice\",\"voice_ref\":\"" + REF
                    + "\",\"audio_url\":\"/api/voice/recordings/" + REF + "\",\"duration_ms\":1200}");
            MainActivity a = withMicrophone();
            Object chat = ChatTest.openChat(a, loop);
            View hold = byDescription((View) PhoneLoop.get(chat, "root"), "按住说话");
            touch(hold, MotionEvent.ACTION_DOWN);
            Thread.sleep(650); // under 550 ms a recording is dropped as too short
            touch(hold, MotionEvent.ACTION_UP);
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/voice/transcribe?voice_message=1")));
            assertTrue("sent as a voice message", PhoneLoop.until(3000, () -> {
                try { String rows = PhoneLoop.get(chat, "latestMessages").toString(); return rows.contains("\"_native_voice_ref\":\"" + REF) && rows.contains("\"type\":\"audio\""); }
                catch (Exception e) { return false; }
            }));
            View voice = withState((View) PhoneLoop.get(chat, "messages"));
            assertNotNull("the bubble plays the recording", voice);
            voice.performClick();
            // playback goes through the chat audio store, whose media prefix is hidden: its own failure shows
            assertTrue(PhoneLoop.until(3000, () -> "语音播放失败，请重试".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
            assertTrue(new File(a.getNoBackupFilesDir(), NativeChatAudioStore.DIRECTORY).isDirectory());
        }
    }

    @Test
    @Config(shadows = PhoneLoop.ShadowApi.class)
    public void aVoiceMessageKeptInTheAudioStorePlaysFromThePhoneWithoutADownload() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            String url = "/api/voice/recordings/" + REF;
            MainActivity a = AppTestSupport.startInNativeApp();
            Object chat = ChatTest.seeded(a, loop, "[{\"id\":\"v1\",\"role\":\"user\",\"content\":[{\"type\":\"audio\",\"mime\":\"audio/mp4\",\"audio_url\":\""
                    + url + "\",\"duration_ms\":1200}],\"timestamp\":\"2026-12-01T10:00:00Z\"}]");
            // the clip as an earlier playback left it in the store, under this account's key for the recording
            File clip = new File(new File(a.getNoBackupFilesDir(), NativeChatAudioStore.DIRECTORY),
                    NativeChatAudioStore.key((NativeApiClient) PhoneLoop.get(chat, "api"), url) + ".audio");
            clip.getParentFile().mkdirs();
            java.nio.file.Files.write(clip.toPath(), new byte[2048]);
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(clip.getAbsolutePath()),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1200, 0));
            View voice = withState((View) PhoneLoop.get(chat, "messages"));
            voice.performClick();
            assertTrue(PhoneLoop.until(3000, () -> ((NativeVoiceMessages.State) voice.getTag()).playing));
            assertTrue("no download", !loop.saw("/api/voice/recordings/"));
        }
    }

    static View withState(View v) {
        if (v.getTag() instanceof NativeVoiceMessages.State) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = withState(((ViewGroup) v).getChildAt(i));
            if (hit != null) return hit;
        }
        return null;
    }

    /** Answers the hidden server's requests on the client's own wire: pairs of "METHOD url" prefix and "[status ]json". */
    static void answer(String... pairs) {
        AppTestSupport.Wire.route = request -> {
            for (int i = 0; i < pairs.length; i += 2) {
                if (!request.startsWith(pairs[i])) continue;
                String v = pairs[i + 1];
                return v.startsWith("{") ? AppTestSupport.Wire.json(200, v) : AppTestSupport.Wire.json(Integer.parseInt(v.substring(0, 3)), v.substring(4));
            }
            return null;
        };
    }

    /** From the chat's tools: voice call, the chooser's voice mode; returns the call screen. */
    static Object call(MainActivity a) throws Exception {
        Object chat = PhoneLoop.chat(a, "p1");
        PhoneLoop.tap((View) PhoneLoop.get(chat, "root"), "更多功能");
        PhoneLoop.tap(PhoneLoop.top(), "语音电话");
        AppTestSupport.click(PhoneLoop.top(), "语音通话");
        return PhoneLoop.get(a, "nativeVoiceCallScreen");
    }

    static String status(Object screen) throws Exception {
        return ((TextView) PhoneLoop.get(screen, "status")).getText().toString();
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void voiceCallConnectsListensHandsFreeThroughTheVadAndHangsUp() throws Exception {
        answer("GET custom&persona_id=p1", "{\"allowed\":true}");
        long[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return -1; }
                boolean loud = reads[0]++ < 25; // about half a second of voice, then silence
                for (int i = 0; i < size; i++) data[offset + i] = loud ? (short) (8000 * Math.sin(i * 0.3)) : 0;
                return size;
            }
        });
        MainActivity a = withMicrophone();
        Object screen = call(a);
        assertNotNull(screen);
        assertTrue(PhoneLoop.until(2000, () -> { try { return status(screen).startsWith("已接通"); } catch (Exception e) { return false; } }));
        assertTrue("the VAD heard speech and the segment went to transcription", PhoneLoop.until(5000, () -> reads[0] > 40
                && !statusOr(screen).startsWith("已接通")));
        PhoneLoop.tap((View) PhoneLoop.get(screen, "root"), "挂断");
        assertNull(PhoneLoop.get(a, "nativeVoiceCallScreen"));
    }

    static String statusOr(Object screen) { try { return status(screen); } catch (Exception e) { return ""; } }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void aCallWithTheScreenCompanionOnAsksToShareTheScreenTakesItsObservationsAndEndsItOnHangUp() throws Exception {
        answer("GET custom&persona_id=p1", "{\"allowed\":true}");
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true); // usage access is held by default here
        MainActivity a = withMicrophone();
        Object screen = call(a);
        assertTrue(PhoneLoop.until(2000, NativeScreenCompanion::isPending));
        android.content.Intent consent;
        do consent = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        while (!NativeScreenConsentActivity.class.getName().equals(consent.getComponent().getClassName()));
        String lease = consent.getStringExtra("lease");
        NativeScreenCompanion.started(lease); // as the capture service reports once sharing runs
        NativeScreenCompanion.observation(lease, 1, 0L, "隐私遮挡，AI无法查看");
        Object live = ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(NativeRealtimeCall.class, "CALLS")).get(screen);
        assertEquals("隐私遮挡，AI无法查看", PhoneLoop.get(live, "screenObservation"));
        PhoneLoop.tap((View) PhoneLoop.get(screen, "root"), "挂断");
        assertTrue(!NativeScreenCompanion.isPending());
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void callTurnGetsItsReplyAndARefusedTurnEndsInTheRechargeMessage() throws Exception {
        boolean[] broke = {false};
        AppTestSupport.Wire.route = request -> request.startsWith("GET custom&persona_id=p1") ? AppTestSupport.Wire.json(200, "{\"allowed\":true}")
                : request.startsWith("POST p1/messages") ? (broke[0] ? AppTestSupport.Wire.json(402, "{\"error\":\"聊天余额不足，请充值\"}") : AppTestSupport.Wire.json(200, "{}"))
                : request.startsWith("GET p1/messages?rounds=8") ? AppTestSupport.Wire.json(200, "{\"messages\":[{\"role\":\"user\",\"content\":\"hello\"},"
                        + "{\"role\":\"assistant\",\"content\":\"hi back\",\"complete\":true}]}") : null;
        MainActivity a = withMicrophone();
        Object screen = call(a);
        EditText heard = (EditText) PhoneLoop.get(screen, "hiddenInput");
        heard.setText("hello");
        PhoneLoop.call(screen, "sendVoiceText");
        TextView transcript = (TextView) PhoneLoop.get(screen, "transcript");
        // the reply's text shows; its voice is synthesised on the hidden service, whose failure keeps the text
        assertTrue(PhoneLoop.until(4000, () -> "hi back".contentEquals(transcript.getText())));
        assertTrue(PhoneLoop.until(3000, () -> statusOr(screen).startsWith("语音生成失败")));
        broke[0] = true;
        PhoneLoop.call(screen, "interruptReply");
        heard.setText("again");
        PhoneLoop.call(screen, "sendVoiceText");
        assertTrue(PhoneLoop.until(3000, () -> statusOr(screen).equals("聊天余额不足，请充值")));
        assertEquals(Boolean.FALSE, PhoneLoop.get(screen, "connected"));
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void incomingPollStartsTheServiceRingsAndIsDeclinedThenAccepted() throws Exception {
        String[] offer = {"c1"};
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // with notifications granted the app schedules its chat worker on resume; androidx.startup does not run here
        if (!androidx.work.WorkManager.isInitialized()) androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
        MainActivity a = withMicrophone();
        AppTestSupport.Wire.route = request -> request.startsWith("GET /api/voice/incoming/poll")
                ? AppTestSupport.Wire.json(200, "{\"enabled\":true,\"listen\":true,\"incoming\":{\"id\":\"" + offer[0]
                        + "\",\"persona_id\":\"p1\",\"persona_name\":\"Mika\",\"expires_at\":\"" + java.time.Instant.now().plusSeconds(60) + "\"}}")
                : request.contains("/api/voice/incoming/") ? AppTestSupport.Wire.json(200, "{\"record_saved\":true}") : null;
        NativeIncomingCalls.pollFromService(a);
        assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(ringing()).contains("Mika\n邀请你语音通话")));
        android.content.Intent started = AppTestSupport.startedService(NativeIncomingPollService.class);
        assertNotNull(started);
        org.robolectric.Robolectric.buildService(NativeIncomingPollService.class, started).create().startCommand(0, 1);
        assertTrue(NativeIncomingPollService.isRunning());
        AppTestSupport.click(ringing(), "拒绝");
        assertNull(ringing());
        offer[0] = "c2";
        NativeIncomingCalls.pollFromService(a);
        assertTrue(PhoneLoop.until(3000, () -> ringing() != null));
        AppTestSupport.click(ringing(), "接听");
        assertTrue("accepting opens the voice call", PhoneLoop.until(3000, () -> { try { return PhoneLoop.get(a, "nativeVoiceCallScreen") != null; } catch (Exception e) { return false; } }));
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void anAcceptedIncomingCallHungUpTellsTheServerItEndedAndTheNextCallOffersTheModesAgain() throws Exception {
        acceptHangUpAndCallAgain("{\"allowed\":true}", "已接通");
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void anAcceptedIncomingCallTheCallPolicyRefusesIsEndedOnHangUpAndFreesTheChooser() throws Exception {
        acceptHangUpAndCallAgain("{\"allowed\":false,\"unavailable_message\":\"语音电话未开启\"}", "语音电话未开启");
    }

    private static void acceptHangUpAndCallAgain(String policy, String status) throws Exception {
        java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        MainActivity a = withMicrophone();
        AppTestSupport.Wire.route = request -> { seen.add(request); return request.startsWith("GET /api/voice/incoming/poll")
                ? AppTestSupport.Wire.json(200, "{\"enabled\":true,\"listen\":true" + (seen.toString().contains("/action") ? "}" : ",\"incoming\":{\"id\":\"c1\","
                        + "\"persona_id\":\"p1\",\"expires_at\":\"" + java.time.Instant.now().plusSeconds(60) + "\"}}"))
                : request.startsWith("GET custom&persona_id=p1") ? AppTestSupport.Wire.json(200, policy)
                : request.startsWith("POST /api/voice/incoming/") ? AppTestSupport.Wire.json(200, "{\"record_saved\":true}") : null; };
        NativeIncomingCalls.pollFromService(a);
        assertTrue(PhoneLoop.until(3000, () -> ringing() != null));
        AppTestSupport.click(ringing(), "接听");
        assertTrue(PhoneLoop.until(3000, () -> { try { return statusOr(PhoneLoop.get(a, "nativeVoiceCallScreen")).startsWith(status); } catch (Exception e) { return false; } }));
        PhoneLoop.tap((View) PhoneLoop.get(PhoneLoop.get(a, "nativeVoiceCallScreen"), "root"), "挂断");
        // accepted, then ended: the second action request for the call
        assertTrue(PhoneLoop.until(3000, () -> seen.stream().filter(r -> r.equals("POST /api/voice/incoming/c1/action")).count() == 2));
        PhoneLoop.tap((View) PhoneLoop.get(PhoneLoop.chat(a, "p1"), "root"), "更多功能");
        PhoneLoop.tap(PhoneLoop.top(), "语音电话");
        assertTrue(PhoneLoop.texts(PhoneLoop.top()).contains("选择通话方式"));
    }

    /** The ringing overlay, while one shows. */
    static View ringing() {
        android.app.Dialog d = org.robolectric.util.ReflectionHelpers.getStaticField(NativeIncomingCalls.class, "dialog");
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    @Test
    public void ringtoneListPreviewsTheBundledDefaultAndThePickerChecksThePickedFile() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        PhoneLoop.call(a, "openNativeSettingsPage", "settingsVoiceService");
        AppTestSupport.idle();
        AppTestSupport.click(AppTestSupport.topScreen(a), "主动来电铃声  ›");
        View list = PhoneLoop.top();
        assertTrue(PhoneLoop.texts(list).contains("默认来电铃声"));
        PhoneLoop.tap(list, "试听");
        File fallback = new File(a.getFilesDir(), "incoming-ringtones/default-v1.mp3");
        assertTrue("the bundled default is kept on the phone", fallback.length() > 1024);
        PhoneLoop.tap(list, "从手机上传 MP3");
        android.content.Intent picker = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(NativeRingtonePickerActivity.class.getName(), picker.getComponent().getClassName());
        NativeRingtonePickerActivity activity = org.robolectric.Robolectric.buildActivity(NativeRingtonePickerActivity.class, picker).setup().get();
        android.content.Intent open = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        android.net.Uri song = android.net.Uri.parse("content://media/external/audio/media/7");
        byte[] mp3 = java.nio.file.Files.readAllBytes(fallback.toPath());
        org.robolectric.Shadows.shadowOf(activity.getContentResolver()).registerInputStream(song, new java.io.ByteArrayInputStream(mp3));
        org.robolectric.Shadows.shadowOf(activity).receiveResult(open, android.app.Activity.RESULT_OK, new android.content.Intent().setData(song));
        // the picked file is copied in and probed for its duration; the probe here reads no MP3, so the check refuses it
        assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(a).contains("无效的 MP3 音频")));
        assertEquals("", NativeIncomingRingtones.pendingId(a));
    }

    @Test
    public void videoCallSetUpAndCallScreensOpen() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        NativeViduVideo.configure(a);
        android.content.Intent setup = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        ViduVideoActivity config = org.robolectric.Robolectric.buildActivity(ViduVideoActivity.class, setup).setup().get();
        assertTrue(PhoneLoop.texts(config.getWindow().getDecorView()).contains("实时视频通话配置"));
        AppTestSupport.idle();
        ViduVideoActivity call = org.robolectric.Robolectric.buildActivity(ViduVideoActivity.class,
                new android.content.Intent(setup).putExtra("cn.ka587.xingling.vidu.PERSONA", "p1")).setup().get();
        assertTrue(!call.isFinishing());
        // without a session for the video service the set-up shows its own sign-in error
        assertTrue(PhoneLoop.texts(config.getWindow().getDecorView()).contains("请返回星灵 AI 重新登录"));
    }

    @Test
    @Config(shadows = PhoneLoop.ShadowApi.class)
    public void aHoldUnder550MsIsDroppedAsTooShort() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity a = withMicrophone();
            Object chat = ChatTest.openChat(a, loop);
            View hold = byDescription((View) PhoneLoop.get(chat, "root"), "按住说话");
            touch(hold, MotionEvent.ACTION_DOWN);
            touch(hold, MotionEvent.ACTION_UP);
            AppTestSupport.idle();
            assertEquals("说话时间太短", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertTrue(!loop.saw("/api/voice/transcribe"));
        }
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void callWithoutTheMicrophoneAsksForItAndADenialLeavesItUnconnected() throws Exception {
        answer("GET custom&persona_id=p1", "{\"allowed\":true}");
        MainActivity a = AppTestSupport.startInNativeApp();
        Object screen = call(a);
        AppTestSupport.idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = org.robolectric.Shadows.shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        AppTestSupport.idle();
        assertEquals("需要麦克风权限才能发送语音", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("连接中…", statusOr(screen));
        assertEquals(Boolean.FALSE, PhoneLoop.get(screen, "connected"));
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void anExpiredIncomingOfferNeverRings() throws Exception {
        answer("GET /api/voice/incoming/poll", "{\"enabled\":true,\"listen\":true,\"incoming\":{\"id\":\"c9\",\"persona_id\":\"p1\","
                + "\"expires_at\":\"" + java.time.Instant.now().minusSeconds(5) + "\"}}");
        MainActivity a = AppTestSupport.startInNativeApp();
        NativeIncomingCalls.pollFromService(a);
        AppTestSupport.idle(2000);
        assertNull(ringing());
        assertEquals("", org.robolectric.util.ReflectionHelpers.getStaticField(NativeIncomingCalls.class, "ringingId"));
    }
}
