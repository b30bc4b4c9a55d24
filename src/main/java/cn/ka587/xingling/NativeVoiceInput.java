/*
 * Records audio while a button is held down, shows a floating pulse indicator, uploads the clip
 * for speech recognition and puts the recognised text into an editor. The listener installed by
 * bind drives everything. A press checks permission and then calls start, which opens a temp file
 * and tries audio sources in rotation. Sliding upward toggles a cancel state, and lifting or a
 * cancelled gesture calls finish, which stops the recorder and either uploads or deletes the file.
 * The recorder, the file, the uploading flag and the source indices are shared across these calls,
 * and the upload callback clears uploading so a new press is accepted again.
 */
package cn.ka587.xingling;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/** Push-to-talk voice input. */
final class NativeVoiceInput {
    private static final String TAG = "XinglingVoiceInput";
    /**
     * startRecorder tries these in order, beginning at nextAudioSourceIndex and wrapping around,
     * so after a rotation the preferred source is tried last.
     */
    private static final int[] AUDIO_SOURCES = {
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION
    };

    /**
     * The runnable passed to requestPermission only shows a toast asking the user to press again;
     * recording never starts automatically after a grant.
     */
    interface PermissionDelegate {
        boolean hasPermission();
        void requestPermission(Runnable afterGranted);
    }

    private final Context context;
    private final NativeApiClient api;
    private final PermissionDelegate permission;
    /**
     * May be null. It is handed to NativeVoiceMessages and run after text is inserted. Each bind
     * call overwrites it for every button this instance serves.
     */
    private Runnable voiceInputMarker;

    private MediaRecorder recorder;
    private File recording;
    private long startedAt;
    /**
     * True from the moment an upload begins until its callback runs; presses during that time are
     * consumed and ignored.
     */
    private boolean uploading;
    private boolean cancelling;
    private float touchStartY;
    /**
     * The index that actually started on the latest recording. It is the base for rotation when
     * recognition reports no clear speech or no sound.
     */
    private int selectedAudioSourceIndex;
    /**
     * Changed only after such a recognition failure; otherwise every recording starts its search
     * from the same source.
     */
    private int nextAudioSourceIndex;
    private PopupWindow recordingPopup;
    private ImageView recordingPulse;
    private TextView recordingLabel;
    private AnimatorSet recordingAnimator;

    NativeVoiceInput(Context context, NativeApiClient api, PermissionDelegate permission) {
        this.context = context; this.api = api; this.permission = permission;
    }

    void bind(ImageView button, EditText editor, Runnable afterInsert) {
        bind(button, editor, afterInsert, null);
    }

    void bind(ImageView button, EditText editor, Runnable afterInsert,
              Runnable voiceInputMarker) {
        this.voiceInputMarker = voiceInputMarker;
        button.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Returning true on every action keeps the gesture stream coming to this listener.
                if (uploading) return true;
                if (!permission.hasPermission()) {
                    permission.requestPermission(() -> Toast
                            .makeText(context, "麦克风已开启，请再次按住说话", Toast.LENGTH_SHORT).show());
                    return true;
                }
                touchStartY = event.getRawY();
                cancelling = false;
                start(button);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (recorder == null) return true;
                // Raw screen coordinates are compared with the press position. If 72 converts to
                // 144 pixels, a press at y=1000 enters cancel mode below y=856 and leaves it again
                // on sliding back down.
                boolean nextCancelling =
                        event.getRawY() < touchStartY - NativeUi.dp(context, 72);
                // The indicator is redrawn only when the state flips, not on every move event.
                if (nextCancelling != cancelling) {
                    cancelling = nextCancelling;
                    updateRecordingIndicator(button);
                }
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release while in cancel mode discards the recording instead of sending it.
                finish(button, editor, afterInsert, !cancelling);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A gesture cancelled by the system always discards the recording.
                finish(button, editor, afterInsert, false);
            }
            return true;
        });
    }

    /**
     * Stops and releases any active recorder, ignoring stop errors, and deletes the temp file.
     * When nothing is recording it only hides the indicator, and it leaves the button tint
     * unchanged.
     */
    void cancel() {
        hideRecordingIndicator();
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder.release(); recorder = null;
        }
        if (recording != null) { recording.delete(); recording = null; }
    }

    private void start(ImageView button) {
        // Clears any recorder or file left from an earlier gesture before a new one is opened.
        cancel();
        try {
            recording = File.createTempFile("xingling-voice-", ".m4a", context.getCacheDir());
            recorder = startRecorder(recording);
            startedAt = System.currentTimeMillis();
            button.setColorFilter(NativeUi.ACCENT);
            showRecordingIndicator(button);
        } catch (Exception error) {
            // Drops the half-created file and recorder and restores the idle tint.
            cancel(); button.setColorFilter(Color.WHITE);
            Toast.makeText(context, "无法开始录音，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each source is tried once, and failed candidates are released before moving on. For example,
     * with nextAudioSourceIndex=1 it tries 1, 2, then 0. If every source fails, the last exception
     * is rethrown to start.
     */
    private MediaRecorder startRecorder(File output) throws Exception {
        Exception lastError = null;
        for (int i = 0; i < AUDIO_SOURCES.length; i++) {
            int sourceIndex = (nextAudioSourceIndex + i) % AUDIO_SOURCES.length;
            MediaRecorder candidate = new MediaRecorder();
            try {
                candidate.setAudioSource(AUDIO_SOURCES[sourceIndex]);
                candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // Mono speech settings: AAC in an MPEG-4 container at 16 kHz and 64 kbps.
                candidate.setAudioSamplingRate(16_000); candidate.setAudioEncodingBitRate(64_000);
                candidate.setOutputFile(output.getAbsolutePath());
                candidate.prepare(); candidate.start();
                selectedAudioSourceIndex = sourceIndex;
                return candidate;
            } catch (Exception error) {
                lastError = error;
                Log.w(TAG, "push-to-talk audio source failed index=" + sourceIndex, error);
                try { candidate.release(); } catch (Exception ignored) {}
            }
        }
        throw lastError == null ? new IllegalStateException("no audio source") : lastError;
    }

    private void finish(ImageView button, EditText editor, Runnable afterInsert, boolean send) {
        button.setColorFilter(Color.WHITE); hideRecordingIndicator(); cancelling = false;
        if (recorder == null) return;
        // Elapsed milliseconds since recording began.
        long started = System.currentTimeMillis() - startedAt;
        // MediaRecorder.stop throws when no valid audio was captured, so that clip is never
        // uploaded.
        try { recorder.stop(); } catch (Exception error) { send = false; }
        recorder.release(); recorder = null;
        File audio = recording; recording = null;
        // Clips shorter than 550 ms are dropped. For example, a 400 ms press deletes the file and
        // shows the too-short toast.
        if (send && started >= 550 && audio != null && audio.isFile()) {
            uploading = true; Toast.makeText(context, "正在识别…", Toast.LENGTH_SHORT).show();
            NativeApiClient.JsonCallback callback = response -> {
                // The temp file is deleted once the server answers, whether recognition succeeded
                // or not.
                uploading = false; audio.delete(); if (!response.isSuccessful()) {
                    String message = response.message("语音识别失败");
                    if (message.contains("没有识别到清晰语音")
                            || message.contains("没有检测到声音")) {
                        // The next recording starts one source later. For example, selected 0
                        // gives next 1, and selected 2 wraps to 0.
                        nextAudioSourceIndex = (selectedAudioSourceIndex + 1) % AUDIO_SOURCES.length;
                        message += "，已切换麦克风线路，请再试一次";
                    }
                    Toast.makeText(context, message,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A successful response with blank text is treated as a recognition failure.
                String text = response.data.optString("text", "").trim();
                if (text.isEmpty()) {
                    Toast.makeText(context, "没有识别到清晰语音", Toast.LENGTH_LONG).show();
                    return;
                }
                // Order matters: the response is handed to NativeVoiceMessages first, then the
                // editor is filled with the cursor at the end, then the marker and afterInsert
                // run.
                NativeVoiceMessages.receive(editor, response.data, voiceInputMarker);
                editor.setText(text); editor.setSelection(text.length());
                if (voiceInputMarker != null) voiceInputMarker.run();
                afterInsert.run();
            };
            // Called before the upload begins, with the same file and marker that the callback
            // later uses.
            NativeVoiceMessages.prepare(audio, voiceInputMarker);
            api.uploadAudio(audio, callback);
        } else {
            if (audio != null) audio.delete();
            // The too-short toast appears only when the user meant to send, not when they
            // cancelled.
            if (send && started < 550) Toast.makeText(context, "说话时间太短", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new popup each time, hiding any previous one first so only one indicator exists.
     */
    private void showRecordingIndicator(View anchor) {
        hideRecordingIndicator();
        LinearLayout body = new LinearLayout(context); body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        body.setPadding(NativeUi.dp(context, 24), NativeUi.dp(context, 20),
                NativeUi.dp(context, 24), NativeUi.dp(context, 18));
        body.setBackground(NativeUi.round(Color.argb(244, 31, 22, 39), NativeUi.dp(context, 14), 1,
                Color.argb(170, 255, 255, 255)));
        recordingPulse = new ImageView(context);
        recordingPulse.setImageResource(android.R.drawable.ic_btn_speak_now);
        recordingPulse.setColorFilter(Color.WHITE); int p = NativeUi.dp(context, 15);
        recordingPulse.setPadding(p, p, p, p);
        recordingPulse.setBackground(NativeUi.round(NativeUi.ACCENT, NativeUi.dp(context, 36), 0, 0));
        body.addView(recordingPulse, new LinearLayout.LayoutParams(
                NativeUi.dp(context, 72), NativeUi.dp(context, 72)));
        recordingLabel = NativeUi.text(context, "松开发送 · 上滑取消", 14, Color.WHITE, true);
        recordingLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.topMargin = NativeUi.dp(context, 14); body.addView(recordingLabel, label);
        // Non-focusable and untouchable, so the held touch keeps reaching the button's listener
        // while the popup is shown.
        recordingPopup = new PopupWindow(body, NativeUi.dp(context, 210), NativeUi.dp(context, 168), false);
        recordingPopup.setClippingEnabled(true);
        recordingPopup.setOutsideTouchable(false); recordingPopup.setTouchable(false);
        recordingPopup.setElevation(NativeUi.dp(context, 12));
        // Centred in the window and shifted upward from the centre by 58 scaled units.
        recordingPopup.showAtLocation(anchor, Gravity.CENTER, 0,
                -NativeUi.dp(context, 58));
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(recordingPulse, View.SCALE_X, 1f, 1.2f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(recordingPulse, View.SCALE_Y, 1f, 1.2f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(recordingPulse, View.ALPHA, .72f, 1f);
        for (ObjectAnimator animator : new ObjectAnimator[]{scaleX, scaleY, alpha}) {
            // Each animator reverses every 620 ms and repeats until hideRecordingIndicator cancels
            // the set.
            animator.setDuration(620); animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        recordingAnimator = new AnimatorSet(); recordingAnimator.playTogether(scaleX, scaleY, alpha);
        recordingAnimator.start();
    }

    private void updateRecordingIndicator(ImageView button) {
        // The views are null once the indicator has been hidden, so a late move event changes
        // nothing.
        if (recordingPulse == null || recordingLabel == null) return;
        int color = cancelling ? Color.rgb(220, 73, 93) : NativeUi.ACCENT;
        recordingPulse.setBackground(NativeUi.round(color, NativeUi.dp(context, 36), 0, 0));
        recordingLabel.setText(cancelling ? "松开取消" : "松开发送 · 上滑取消");
        button.setColorFilter(color);
    }

    private void hideRecordingIndicator() {
        if (recordingAnimator != null) { recordingAnimator.cancel(); recordingAnimator = null; }
        if (recordingPopup != null) { try { recordingPopup.dismiss(); } catch (Exception ignored) {}
            recordingPopup = null; }
        // Clearing these references turns updateRecordingIndicator into a no-op until the next
        // showRecordingIndicator.
        recordingPulse = null; recordingLabel = null;
    }
}
