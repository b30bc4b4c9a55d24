/*
 * Connects one WebView page to Android media services. It answers the page's file-chooser and
 * camera or microphone permission requests. Over a WebMessagePort channel that attach() offers to
 * the page, it handles JSON requests for text-to-speech voices, speaking, stopping, sharing text
 * and on-device dictation, and answers each with an envelope that carries the request id and
 * either a result or an error. Most entry points first check current(), so nothing acts once the
 * page has moved away. A headless Picker fragment holds the pending permission and activity-result
 * callbacks, while reset() and dispose() tear down the channel, speech and dictation state.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text-to-speech init and utterance callbacks are reposted with runOnUiThread before they touch
 * any of the fields below.
 */
final class NativeAssistantMedia extends WebChromeClient {
    /**
     * Used as the fragment tag, so picker() finds an already added Picker instead of adding a
     * second one.
     */
    private static final String TAG = "xingling-assistant-media";

    private final Activity activity;
    private final Uri origin;
    private final String document;
    private WebView web;
    private Picker picker;
    private PermissionRequest webPermission;
    private WebMessagePort port;
    private TextToSpeech tts;
    /**
     * Id of the request waiting for the speech engine to initialise, or 0 when none is waiting.
     */
    private int ttsInitializing;
    /**
     * Bumped on each new engine and on each close, so a late init callback from a replaced engine
     * can see that it is stale.
     */
    private int ttsGeneration;
    private boolean ttsReady;
    private String engine;
    /**
     * Id of the speak request whose utterance is playing, or 0; that request is answered exactly
     * once, by completion, stop or close.
     */
    private int speaking;
    private SpeechRecognizer recognizer;
    /**
     * Id of the recognize-begin request still waiting for the recognizer to become ready, or 0.
     */
    private int recognizePending;
    /**
     * Id of the recognize-end request waiting for the final text, or 0.
     */
    private int recognizeEnd;
    private String recognized;
    private String recognitionError;
    /**
     * Set once a result or error has arrived, so a later end request can be answered at once.
     */
    private boolean recognitionDone;
    /**
     * Camera temp files created for this page; launch() caps them at 24 and dispose() deletes
     * them.
     */
    private final List<File> captures = new ArrayList<>();

    NativeAssistantMedia(Activity activity, WebView web, Uri origin, String document) {
        this.activity = activity;
        this.web = web;
        this.origin = origin;
        this.document = document;
    }

    /**
     * Passes only while the WebView is shown, the activity is not finishing and the URL is exactly
     * the document or the document followed by a fragment; with document D, both D and D#x pass,
     * but D?x does not.
     */
    private boolean current() {
        if (web == null || !web.isShown() || activity.isFinishing()) return false;
        String requested = web.getUrl();
        return requested != null && (document.equals(requested) || requested.startsWith(document + "#"));
    }

    void attach() {
        // Does nothing while a channel is already open; ports[0] stays here and ports[1] is
        // transferred to the page.
        if (port != null || !current()) return;
        WebMessagePort[] ports = web.createWebMessageChannel();
        port = ports[0];
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort sender, WebMessage message) {
                // Drops messages from a replaced port, or any that arrive after the page has
                // changed.
                if (sender != port || !current()) return;
                receive(message.getData());
            }
        });
        try {
            // The port is posted only to the configured origin; if posting throws, both ends are
            // closed and port is reset, so a later attach() can try again.
            web.postWebMessage(new WebMessage("xingling.assistant.voice.v1", new WebMessagePort[]{ports[1]}), origin);
        } catch (RuntimeException ignored) {
            port.close();
            port = null;
            ports[1].close();
        }
    }

    /**
     * The port is closed before clearRecognition() and closeTts(), so their cancellation replies
     * are dropped by response(); release() still answers any open chooser with null.
     */
    void reset() {
        if (picker != null) { picker.release(); picker = null; }
        if (webPermission != null) { webPermission.deny(); webPermission = null; }
        if (port != null) { port.close(); port = null; }
        clearRecognition();
        closeTts();
    }

    /**
     * Clearing web makes current() false for any callback that arrives later.
     */
    void dispose() {
        reset();
        web = null;
        for (File file : captures) file.delete();
        captures.clear();
    }

    /**
     * executePendingTransactions attaches a new fragment at once, because requestPermissions and
     * startActivityForResult need it attached.
     */
    private Picker picker() {
        if (picker != null) return picker;
        FragmentManager manager = activity.getFragmentManager();
        Picker created = (Picker) manager.findFragmentByTag(TAG);
        if (created == null) {
            created = new Picker();
            manager.beginTransaction().add(created, TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
        picker = created;
        return picker;
    }

    @Override public boolean onShowFileChooser(
        WebView source,
        ValueCallback<Uri[]> callback,
        FileChooserParams params
    ) {
        // The callback is still answered with null, so the page is not left waiting on a chooser
        // that never opens.
        if (source != web || !current()) {
            callback.onReceiveValue(null);
            return true;
        }
        try {
            boolean camera = params.isCaptureEnabled();
            boolean multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
            String[] types = params.getAcceptTypes();
            boolean image = false;
            boolean audio = false;
            for (String type : types) {
                image |= type.contains("image/") || type.contains("video/");
                audio |= type.startsWith(".") || type.contains("audio/");
            }
            // choose() returns false while an earlier choice is still open, and this callback then
            // gets null.
            if (!picker().choose(this, callback, camera, image && !audio, multiple)) callback.onReceiveValue(null);
        } catch (Exception opening) {
            callback.onReceiveValue(null);
            message("无法打开系统选择器，请重试。");
        }
        return true;
    }

    @Override public void onPermissionRequest(PermissionRequest request) {
        // Only one web permission request is held at a time; requests from another origin or from
        // a page that is no longer current are denied.
        if (!current() || !sameOrigin(request.getOrigin()) || webPermission != null) {
            request.deny();
            return;
        }
        List<String> requested = new ArrayList<>();
        List<String> system = new ArrayList<>();
        for (String resource : request.getResources()) {
            // Audio capture maps to RECORD_AUDIO and video capture to CAMERA; any other resource
            // denies the whole request.
            String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE
                .equals(resource) ? android.Manifest.permission.RECORD_AUDIO
                : PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    .equals(resource) ? android.Manifest.permission.CAMERA : null;
            if (permission == null) { request.deny(); return; }
            requested.add(resource);
            if (!allowed(permission)) system.add(permission);
        }
        if (requested.isEmpty()) { request.deny(); return; }
        // When the app already holds every needed system permission, the page is granted at once
        // without a prompt.
        if (system.isEmpty()) {
            request.grant(requested.toArray(new String[0]));
            return;
        }
        webPermission = request;
        // The identity check covers cancellation or reset having replaced webPermission while the
        // system prompt was shown.
        ask(system.toArray(new String[0]), granted -> {
            if (webPermission != request) return;
            webPermission = null;
            if (current() && granted) request.grant(requested.toArray(new String[0]));
            else request.deny();
        });
    }

    @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        if (webPermission == request) webPermission = null;
    }

    /**
     * Fills in the scheme's default port when the URI has none; any scheme other than https falls
     * back to 80.
     */
    private static int port(Uri value) {
        if (value.getPort() != -1) return value.getPort();
        return "https".equals(value.getScheme()) ? 443 : 80;
    }

    /**
     * Rejects candidates carrying user info; the host comparison ignores case and ports are
     * compared after defaulting, so an https origin with no port matches a candidate with :443.
     */
    private boolean sameOrigin(Uri candidate) {
        return candidate != null && candidate.getUserInfo() == null
            && origin.getScheme().equals(candidate.getScheme())
            && origin.getHost().equalsIgnoreCase(candidate.getHost())
            && port(origin) == port(candidate);
    }

    private boolean allowed(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the Picker cannot be created or attached, the callback is answered as a denial.
     */
    private void ask(String[] permissions, ValueCallback<Boolean> callback) {
        try {
            picker().ask(permissions, callback);
        } catch (RuntimeException ignored) {
            callback.onReceiveValue(false);
        }
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replies go out as {"id":n,"result":...} or {"id":n,"error":text}; a null result is sent as
     * JSON null, and nothing is sent for id 0 or without a port.
     */
    private void response(int id, Object result, String failure) {
        if (id <= 0 || port == null) return;
        try {
            JSONObject envelope = new JSONObject().put("id", id);
            if (failure == null) envelope.put("result", result == null ? JSONObject.NULL : result);
            else envelope.put("error", failure);
            port.postMessage(new WebMessage(envelope.toString()));
        } catch (Exception ignored) { }
    }

    private void error(int id, String text) { response(id, null, text); }

    /**
     * Messages over 100000 characters, unparsable ones and those without a positive id get no
     * reply.
     */
    private void receive(String data) {
        if (data == null || data.length() > 100000) return;
        JSONObject request;
        int id;
        try {
            request = new JSONObject(data);
            id = request.optInt("id");
            if (id <= 0) return;
        } catch (Exception ignored) {
            error(0, "Android 语音服务无法完成此操作。");
            return;
        }
        try {
            String operation = request.optString("op");
            // Only share-text may exceed 8500 characters; any other larger request is dropped
            // without a reply.
            if (!"share-text".equals(operation) && data.length() > 8500) return;
            switch (operation) {
                case "voices": withEngine(id, request.optString("engine"), (speech, actionId) -> voiceList(actionId, speech)); break;
                case "speak": {
                    String text = request.optString("text").trim();
                    String voice = request.optString("voice");
                    // Empty text, text over 4000 characters or a voice name over 240 characters
                    // ends the request without any reply.
                    if (text.isEmpty() || text.length() > 4000 || voice.length() > 240) break;
                    withEngine(id, request.optString("engine"), (speech, actionId) -> speak(actionId, speech, voice, text));
                    break;
                }
                // stopSpeech() first answers the interrupted speak request with true, and then
                // this stop request is answered.
                case "stop": stopSpeech(); response(id, true, null); break;
                case "share-text": {
                    Object text = request.opt("text");
                    // The text must already be a JSON string; numbers or objects are not turned
                    // into text.
                    if (!(text instanceof String value) || value.trim().isEmpty() || value.length() > 16000) error(id, "分享内容无效或过长。");
                    else shareText(id, value);
                    break;
                }
                case "recognize-begin": beginRecognition(id, request.optString("lang")); break;
                case "recognize-end": endRecognition(id, request.optBoolean("keep")); break;
                default: error(id, "不支持该系统语音操作。");
            }
        } catch (Exception ignored) {
            error(id, "Android 语音服务无法完成此操作。");
        }
    }

    /**
     * Runs against a ready engine, together with the id of the request it serves.
     */
    interface EngineAction { void use(TextToSpeech speech, int id) throws Exception; }

    /**
     * An empty name means the system default engine. A ready engine with the same name is reused;
     * otherwise the current engine is closed, which fails any pending init request, and a new one
     * is built for this request.
     */
    private void withEngine(int id, String requested, EngineAction action) throws Exception {
        if (!requested.isEmpty() && !requested.matches("[a-zA-Z0-9_.]{1,180}")) { error(id, "系统语音引擎无效。"); return; }
        if (ttsReady && requested.equals(engine)) { action.use(tts, id); return; }
        closeTts();
        engine = requested;
        int generation = ++ttsGeneration;
        ttsInitializing = id;
        // The init listener is moved to the UI thread, and the generation check discards callbacks
        // from an engine that has since been closed or replaced.
        tts = new TextToSpeech(activity.getApplicationContext(), status -> activity.runOnUiThread(() -> {
            if (generation != ttsGeneration || !current()) return;
            ttsInitializing = 0;
            // Fails when init did not succeed, or when a named engine is not among the installed
            // engines.
            if (status != TextToSpeech.SUCCESS || (!requested.isEmpty()
                && tts.getEngines().stream().noneMatch(info -> requested.equals(info.name)))) {
                closeTts();
                error(id, "所选语音引擎不可用。请检查 Android 的文字转语音设置。");
                return;
            }
            ttsReady = true;
            try { action.use(tts, id); } catch (Exception ignored) { error(id, "无法读取或使用所选系统音色。"); }
        }), requested.isEmpty() ? null : requested);
    }

    /**
     * Success is reported as soon as the chooser opens, not when the user finishes sharing.
     */
    private void shareText(int id, String text) {
        if (!current()) { error(id, "当前页面不能使用系统分享。"); return; }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(send, "分享回复"));
            response(id, true, null);
        } catch (RuntimeException ignored) {
            error(id, "系统分享不可用。");
        }
    }

    /**
     * A voice whose data is not yet downloaded lists the not-installed feature.
     */
    private static boolean needsVoiceData(Voice voice) {
        Set<String> features = voice.getFeatures();
        return features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
    }

    private static String voiceDataIssue() {
        return "所选音色尚未下载。请在 Android 的文字转语音设置中下载对应语音包，或选择其他音色。";
    }

    /**
     * Plain ERROR and any unlisted code fall through to the default message.
     */
    private static String ttsIssue(int code) {
        return switch (code) {
            case TextToSpeech.ERROR_NETWORK -> "系统语音引擎无法联网。请检查网络，或切换为已安装的离线音色。";
            case TextToSpeech.ERROR_NETWORK_TIMEOUT -> "系统语音引擎联网超时。请检查网络，或下载本机语音包后重试。";
            case TextToSpeech.ERROR_OUTPUT -> "系统音频输出失败。请检查媒体音量和播放设备。";
            case TextToSpeech.ERROR_NOT_INSTALLED_YET -> voiceDataIssue();
            default -> "系统引擎未能朗读，请尝试同一引擎的其他音色。";
        };
    }

    /**
     * Lists every installed engine and up to 120 voices. The sort keys are booleans, and false
     * sorts first at each step.
     */
    private void voiceList(int id, TextToSpeech speech) throws Exception {
        JSONArray engines = new JSONArray();
        JSONArray voices = new JSONArray();
        for (TextToSpeech.EngineInfo item : speech.getEngines()) {
            engines.put(new JSONObject().put("id", item.name).put("label", item.label));
        }
        Set<Voice> available = speech.getVoices();
        if (available != null) {
            List<Voice> ordered = new ArrayList<>(available);
            // Chinese and English voices first, then installed, then offline, then by name.
            ordered.sort(Comparator.comparing(
                (Voice voice) -> !voice.getLocale().getLanguage().matches("zh|cmn|yue|en"))
                .thenComparing(NativeAssistantMedia::needsVoiceData)
                .thenComparing(Voice::isNetworkConnectionRequired)
                .thenComparing(Voice::getName));
            for (Voice voice : ordered) {
                // Voices past the first 120 in sorted order are left out.
                if (voices.length() >= 120) break;
                java.util.Locale locale = voice.getLocale();
                // The label joins the locale name, shown in Simplified Chinese, with the voice
                // name.
                voices.put(new JSONObject().put("id", voice.getName()).put("label", locale.getDisplayName(java.util.Locale.SIMPLIFIED_CHINESE) + " · " + voice.getName())
                    .put("lang", locale.toLanguageTag())
                    .put("network", voice.isNetworkConnectionRequired())
                    .put("needsDownload", needsVoiceData(voice)));
            }
        }
        response(id, new JSONObject().put("engines", engines).put("voices", voices), null);
    }

    /**
     * stopSpeech() first answers any earlier utterance with true. An empty voice name uses the
     * default voice; if that is null, setVoice is skipped and the engine keeps its current voice.
     */
    private void speak(int id, TextToSpeech speech, String voiceName, String text) {
        stopSpeech();
        Voice chosen = null;
        if (!voiceName.isEmpty()) {
            Set<Voice> available = speech.getVoices();
            chosen = available == null ? null : available.stream().filter(voice -> voiceName.equals(voice.getName())).findFirst().orElse(null);
            if (chosen == null) { error(id, "所选音色不可用，请重新选择。"); return; }
        } else {
            chosen = speech.getDefaultVoice();
        }
        if (chosen != null && needsVoiceData(chosen)) {
            error(id, voiceDataIssue());
            return;
        }
        if (chosen != null && speech.setVoice(chosen) != TextToSpeech.SUCCESS) {
            error(id, "所选音色不可用，请重新选择。");
            return;
        }
        // Set before speak(), so the progress callbacks can match this request.
        speaking = id;
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            private void done(String utterance, String failure) {
                activity.runOnUiThread(() -> {
                    // The utterance id ties each callback to this request; after a stop or a newer
                    // speak, speaking has changed and the callback is ignored.
                    if (speaking != id || !utterance.equals("assistant-" + id)) return;
                    speaking = 0; response(id, true, failure);
                });
            }
            @Override public void onStart(String utterance) { }
            @Override public void onDone(String utterance) { done(utterance, null); }
            @Override public void onError(String utterance) { done(utterance, ttsIssue(TextToSpeech.ERROR)); }
            @Override public void onError(String utterance, int code) { done(utterance, ttsIssue(code)); }
        });
        // QUEUE_FLUSH discards anything the engine still had queued.
        if (speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "assistant-" + id) == TextToSpeech.ERROR) {
            speaking = 0;
            error(id, "系统引擎未能开始朗读。");
        }
    }

    /**
     * An interrupted utterance counts as finished and is answered with true. An engine still
     * initialising is closed, so its waiting request gets the cancellation error.
     */
    private void stopSpeech() {
        int previous = speaking;
        speaking = 0;
        if (tts != null) tts.stop();
        if (previous != 0) response(previous, true, null);
        if (ttsInitializing != 0) closeTts();
    }

    /**
     * Answers a pending init with an error and a playing utterance with true; the generation bump
     * makes the old engine's init callback return early.
     */
    private void closeTts() {
        if (ttsInitializing != 0) {
            response(ttsInitializing, null, "系统语音初始化已取消。");
            ttsInitializing = 0;
        }
        if (speaking != 0) { response(speaking, true, null); speaking = 0; }
        ttsGeneration++;
        ttsReady = false;
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
    }

    /**
     * Only one dictation session runs at a time, and only with the on-device recognizer on Android
     * 12 or later. recognizePending is set before the permission step, so a second begin is
     * refused meanwhile.
     */
    private void beginRecognition(int id, String language) {
        if (recognizer != null || recognizePending != 0) { error(id, "请先结束当前听写。"); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || !SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) {
            error(id, "本机没有可用的离线听写引擎。安装或启用本机语音识别后重试；个人线路不会调用平台识别。");
            return;
        }
        recognizePending = id;
        ValueCallback<Boolean> afterPermission = granted -> {
            // Returns if clearRecognition() or a timeout already ended this begin request.
            if (recognizePending != id) return;
            if (!granted || !current()) { recognizePending = 0; error(id, "请允许使用麦克风后重试。"); return; }
            try {
                // Result fields are reset here for each session; clearRecognition() leaves them as
                // they are.
                recognitionError = null; recognized = null; recognizeEnd = 0; recognitionDone = false;
                SpeechRecognizer local = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
                recognizer = local;
                local.setRecognitionListener(new android.speech.RecognitionListener() {
                    @Override public void onReadyForSpeech(Bundle params) {
                        // The begin request is answered only once the recognizer reports it is
                        // ready.
                        if (recognizer != local || recognizePending != id) return;
                        recognizePending = 0; response(id, true, null);
                    }
                    @Override public void onBeginningOfSpeech() { }
                    @Override public void onRmsChanged(float level) { }
                    @Override public void onBufferReceived(byte[] buffer) { }
                    @Override public void onEndOfSpeech() { }
                    @Override public void onError(int code) {
                        if (recognizer != local) return;
                        // No match and speech timeout get the retry message; every other code gets
                        // the general failure message.
                        recognitionError = code == SpeechRecognizer.ERROR_NO_MATCH
                            || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                            ? "没有识别到语音，请再说一次。"
                            : "本机离线听写不可用，请检查语种包和麦克风权限。";
                        // An error before ready fails the begin request and tears the session
                        // down; after ready it is stored and goes to the end request, now or
                        // later.
                        if (recognizePending == id) { String text = recognitionError; recognizePending = 0; clearRecognition(); error(id, text); }
                        else deliverRecognition();
                    }
                    @Override public void onResults(Bundle results) {
                        if (recognizer != local) return;
                        ArrayList<String> candidates = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (candidates != null && !candidates.isEmpty()) recognized = candidates.get(0);
                        // Results that arrive before ready also answer the begin request, and the
                        // text is then kept for the end request.
                        if (recognizePending == id) { recognizePending = 0; response(id, true, null); }
                        deliverRecognition();
                    }
                    @Override public void onPartialResults(Bundle partialResults) { }
                    @Override public void onEvent(int eventType, Bundle params) { }
                });
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                // Only tag-shaped languages are passed on; zh-CN or cmn-Hans-CN pass, while
                // anything else leaves the engine default.
                if (language.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,2}")) {
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                }
                local.startListening(intent);
                // If the recognizer is not ready within 8 seconds, the session is torn down and
                // the begin request fails.
                web.postDelayed(() -> {
                    if (recognizer == local && recognizePending == id) {
                        recognizePending = 0;
                        clearRecognition();
                        error(id, "本机听写启动超时，请检查语音识别服务和语言包。");
                    }
                }, 8000);
            } catch (RuntimeException ignored) {
                recognizePending = 0; clearRecognition();
                error(id, "未能启动设备端听写。");
            }
        };
        // With RECORD_AUDIO already held, the session starts at once; otherwise it starts from the
        // Picker's permission result.
        if (allowed(android.Manifest.permission.RECORD_AUDIO)) afterPermission.onReceiveValue(true);
        else ask(new String[]{android.Manifest.permission.RECORD_AUDIO}, afterPermission);
    }

    /**
     * keep false discards the session and answers an empty string. keep true delivers stored
     * results at once, or calls stopListening for the final text and waits up to 8 seconds.
     */
    private void endRecognition(int id, boolean keep) {
        if (!keep) { clearRecognition(); response(id, "", null); return; }
        if (recognizer == null) { error(id, "当前没有听写任务。"); return; }
        recognizeEnd = id;
        if (recognitionDone) { deliverRecognition(); return; }
        recognizer.stopListening();
        web.postDelayed(() -> {
            if (recognizeEnd != id) return;
            recognizeEnd = 0;
            clearRecognition();
            error(id, "听写超时，请重试。");
        }, 8000);
    }

    /**
     * Marks the session done; with no end request waiting, the text stays until one arrives.
     * Otherwise it replies with the text cut to 4000 characters, or with the stored error or the
     * no-speech message.
     */
    private void deliverRecognition() {
        recognitionDone = true;
        if (recognizeEnd == 0) return;
        int id = recognizeEnd;
        String text = recognized;
        String problem = recognitionError;
        recognizeEnd = 0;
        clearRecognition();
        if (text == null || text.isBlank()) error(id, problem == null ? "没有识别到语音，请再说一次。" : problem);
        else response(id, text.substring(0, Math.min(4000, text.length())), null);
    }

    /**
     * Fields are zeroed before each cancellation reply, and the recognizer is cancelled and
     * destroyed last.
     */
    private void clearRecognition() {
        int starting = recognizePending; recognizePending = 0;
        if (starting != 0) error(starting, "已取消启动听写。");
        int ending = recognizeEnd; recognizeEnd = 0;
        if (ending != 0) error(ending, "已取消听写。");
        SpeechRecognizer local = recognizer; recognizer = null;
        if (local != null) { local.cancel(); local.destroy(); }
    }

    // Headless fragment that receives permission and activity results.
    public static final class Picker extends Fragment {
        /**
         * Chooser callback waiting for a result; complete() always takes it and answers it once.
         */
        private ValueCallback<Uri[]> chosen;
        private ValueCallback<Boolean> permission;
        /**
         * Content URI and file for a camera capture in progress; both are null for gallery or
         * document picks.
         */
        private Uri capture;
        private File output;
        /**
         * True while a chooser result is outstanding; it blocks a second choose().
         */
        private boolean waiting;

        /**
         * Only one permission request at a time; a second caller is answered false at once. Code
         * 8347 marks the results that belong to it.
         */
        void ask(String[] permissions, ValueCallback<Boolean> callback) {
            if (permission != null) { callback.onReceiveValue(false); return; }
            permission = callback;
            try {
                requestPermissions(permissions, 8347);
            } catch (RuntimeException ignored) {
                permission = null;
                callback.onReceiveValue(false);
            }
        }

        @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
            super.onRequestPermissionsResult(request, names, results);
            if (request != 8347) return;
            ValueCallback<Boolean> callback = permission;
            permission = null;
            if (callback == null) return;
            // Granted only when every requested permission is granted and the counts match; an
            // empty result array counts as denied.
            boolean granted = results.length > 0 && results.length == names.length;
            for (int value : results) granted &= value == PackageManager.PERMISSION_GRANTED;
            callback.onReceiveValue(granted);
        }

        /**
         * A camera capture without the CAMERA permission asks for it first, then launches
         * camera-only, whatever imagesOnly and multiple say.
         */
        boolean choose(
            NativeAssistantMedia owner,
            ValueCallback<Uri[]> callback,
            boolean camera,
            boolean imagesOnly,
            boolean multiple
        ) {
            if (waiting) return false;
            waiting = true;
            chosen = callback;
            if (camera && !owner.allowed(android.Manifest.permission.CAMERA)) {
                ask(new String[]{android.Manifest.permission.CAMERA}, granted -> {
                    // Ignores the grant if the chooser has already completed or another callback
                    // has replaced it.
                    if (!waiting || chosen != callback) return;
                    if (!granted || !owner.current()) {
                        complete(null);
                        owner.message("请允许使用相机后重试。");
                    } else {
                        launch(owner, true, false, false);
                    }
                });
            } else {
                launch(owner, camera, imagesOnly, multiple);
            }
            return true;
        }

        private void launch(
            NativeAssistantMedia owner,
            boolean camera,
            boolean imagesOnly,
            boolean multiple
        ) {
            try {
                if (camera) {
                    // The temp file is added to captures before the URI is built, so dispose()
                    // deletes it even if the launch then fails.
                    File directory = new File(owner.activity.getCacheDir(), "chat-camera");
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
                    if (owner.captures.size() >= 24) {
                        complete(null);
                        owner.message("相机草稿已达到本次对话页上限，请返回后重新进入。");
                        return;
                    }
                    output = File.createTempFile("assistant-", ".jpg", directory);
                    owner.captures.add(output);
                    // FileProvider is reached by reflection with the package name plus .files as
                    // authority; any failure lands in the catch and completes with null.
                    Class<?> provider = Class.forName("androidx.core.content.FileProvider");
                    capture = (Uri) provider.getMethod("getUriForFile", Context.class, String.class, File.class)
                        .invoke(null, owner.activity, owner.activity.getPackageName() + ".files", output);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, capture)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Putting the URI in ClipData lets the grant flags reach the camera app.
                    intent.setClipData(ClipData.newRawUri("相机拍摄", capture));
                    startActivityForResult(intent, 8348);
                } else {
                    Intent picker = null;
                    // On Android 13 and later, images-only uses the photo picker, limited to 3
                    // when multiple; without a picker activity it falls back to the document
                    // picker.
                    if (imagesOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        picker = new Intent(MediaStore.ACTION_PICK_IMAGES);
                        if (multiple) picker.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 3);
                        try { startActivityForResult(picker, 8348); return; } catch (android.content.ActivityNotFoundException ignored) { }
                    }
                    picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                        .putExtra(Intent.EXTRA_MIME_TYPES, imagesOnly ? new String[]{"image/*", "video/*"} : new String[]{"image/*", "video/*", "audio/*"});
                    startActivityForResult(picker, 8348);
                }
            } catch (Exception ignored) {
                complete(null);
                owner.message(camera ? "系统相机未能打开。" : "系统相册或文件选择器未能打开。");
            }
        }

        /**
         * A camera result counts only if the file is non-empty. Picked items must be content URIs
         * and are de-duplicated; choosing more than 3 rejects all of them with a toast.
         */
        @Override public void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            if (request != 8348 || !waiting) return;
            if (result != Activity.RESULT_OK) { complete(null); return; }
            if (capture != null) {
                complete(output != null && output.length() > 0 ? new Uri[]{capture} : null);
                return;
            }
            List<Uri> values = new ArrayList<>();
            if (data != null) {
                ClipData clip = data.getClipData();
                if (clip == null) add(values, data.getData());
                else if (clip.getItemCount() <= 3) for (int i = 0; i < clip.getItemCount(); i++) add(values, clip.getItemAt(i).getUri());
                else if (getActivity() != null) Toast.makeText(getActivity(), "每条消息最多选择 3 个附件。", Toast.LENGTH_SHORT).show();
            }
            complete(values.isEmpty() ? null : values.toArray(new Uri[0]));
        }

        /**
         * Only content URIs are kept, and a duplicate of a URI already in the list is skipped.
         */
        private static void add(List<Uri> values, Uri value) {
            if (value != null && ContentResolver.SCHEME_CONTENT.equals(value.getScheme()) && !values.contains(value)) values.add(value);
        }

        /**
         * State is cleared before the callback runs, and a camera file that went unused is
         * deleted.
         */
        private void complete(Uri[] values) {
            ValueCallback<Uri[]> callback = chosen;
            chosen = null;
            waiting = false;
            if (values == null && output != null) output.delete();
            capture = null;
            output = null;
            if (callback != null) callback.onReceiveValue(values);
        }

        /**
         * Drops the pending permission callback without answering it, then answers any open
         * chooser with null.
         */
        void release() { permission = null; complete(null); }

        /**
         * Completing the chooser here keeps a page from waiting on a fragment that is gone.
         */
        @Override public void onDetach() {
            release();
            super.onDetach();
        }
    }
}
