/*
 * Records the microphone on a background thread, uses a Silero voice-activity detector to find one
 * spoken utterance, stores it as a 16 kHz mono 16-bit WAV in the cache directory, uploads it for
 * transcription and puts the returned text into the bound input before running the send action.
 * Control runs in a cycle: start or resume calls beginSegment, which opens an AudioRecord and
 * launches captureLoop. The loop ends on trailing silence, the length cap, the idle timeout or an
 * error, then posts submitSegment or a retry to the main-thread handler. The generation counter is
 * bumped by pause, stop and each new segment, so stale capture threads and upload callbacks can
 * detect that they are outdated and drop their work. Once text arrives, input and send are used
 * without null checks, so bind must run before start.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;

import com.konovalov.vad.silero.Vad;
import com.konovalov.vad.silero.VadSilero;
import com.konovalov.vad.silero.config.FrameSize;
import com.konovalov.vad.silero.config.Mode;
import com.konovalov.vad.silero.config.SampleRate;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

final class NativeAutoVoiceInput {
    private static final String TAG = "XinglingVoiceInput";
    /**
     * 512 samples at 16000 Hz last 32 ms, so FRAME_DURATION_MS must change together with these two
     * values; it is only used to estimate the logged duration.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SAMPLES = 512;
    private static final int FRAME_DURATION_MS = 32;
    /**
     * Four detector-positive frames, about 128 ms of speech, are needed before a segment is
     * uploaded.
     */
    private static final int MIN_SPEECH_FRAMES = 4;
    private static final int VAD_SPEECH_DURATION_MS = 64;
    private static final int VAD_INTERNAL_SILENCE_MS = 160;
    /**
     * About 15 frames of silence after the last speech frame end a segment.
     */
    private static final long END_SILENCE_MS = 480;
    private static final long MAX_SPEECH_SEGMENT_MS = 15000;
    private static final long RETRY_DELAY_MS = 240;
    /**
     * 3200 bytes is 1600 samples at 2 bytes each, or 0.1 s at 16 kHz; it is compared with the
     * whole WAV file, including its 44-byte header.
     */
    private static final long MIN_AUDIO_BYTES = 3200;
    /**
     * Ten frames, 320 ms, are kept from before speech is detected, so the start of a word is not
     * clipped.
     */
    private static final int PRE_ROLL_FRAMES = 10;
    /**
     * The order in which startRecorder tries capture sources; rotateAudioSource moves the starting
     * point one step along this array.
     */
    private static final int[] AUDIO_SOURCES = new int[]{
        MediaRecorder.AudioSource.MIC,
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        MediaRecorder.AudioSource.VOICE_COMMUNICATION
    };

    interface Listener {
        void onListening();
        void onRecognizing();
        void onPaused();
        void onIdleTimeout(int seconds);
        void onError(String message);
    }

    private final Context context;
    private final NativeApiClient api;
    private final NativeVoiceInput.PermissionDelegate permission;
    /**
     * Retries, submissions and idle handling are posted here so that they change state on the main
     * looper, while captureLoop only reads that state from its own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards recorder and captureThread, which are written both by the caller of beginSegment and
     * by the capture thread when it releases the recorder.
     */
    private final Object captureLock = new Object();
    private ImageView button;
    private EditText input;
    private Runnable send;
    private Listener listener;
    private Thread captureThread;
    private AudioRecord recorder;
    /**
     * Volatile because stopCapture sets it on the calling thread while captureLoop polls it once
     * per frame.
     */
    private volatile boolean captureStopRequested;
    private boolean enabled;
    private long idleTimeoutMs = 15000;
    private long listeningStartedAt;
    private boolean paused = true;
    private boolean uploading;
    /**
     * Identifies the current segment or upload; any work holding an older value discards its
     * result.
     */
    private long generation;
    /**
     * Stays -1 until a recorder has started; selectedAudioSourceIndex is its position in
     * AUDIO_SOURCES, and nextAudioSourceIndex is where the next search begins.
     */
    private int selectedAudioSource = -1;
    private int selectedAudioSourceIndex;
    private int nextAudioSourceIndex;
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;
    private AutomaticGainControl gainControl;

    NativeAutoVoiceInput(Context context, NativeApiClient api, NativeVoiceInput.PermissionDelegate permission) {
        this.context = context;
        this.api = api;
        this.permission = permission;
    }

    void bind(ImageView button, EditText input, Runnable send, Listener listener) {
        this.button = button;
        this.input = input;
        this.send = send;
        this.listener = listener;
        button.setOnClickListener(view -> {
            if (enabled) {
                stopByUser();
            } else {
                start();
            }
        });
        updateButton();
    }

    void setIdleTimeoutSeconds(int seconds) {
        // Clamps the value to 5..300 seconds, so 2 becomes 5000 ms and 600 becomes 300000 ms.
        idleTimeoutMs = Math.max(5, Math.min(300, seconds)) * 1000L;
    }

    void start() {
        // The idle clock starts here and in resume, not at each segment, so retries after silence
        // do not extend the timeout.
        enabled = true;
        paused = false;
        listeningStartedAt = System.currentTimeMillis();
        updateButton();
        // Without permission the state stays enabled but paused, and start itself is handed to the
        // delegate as the continuation.
        if (!permission.hasPermission()) {
            paused = true;
            if (listener != null) listener.onError("请允许麦克风权限后继续通话");
            permission.requestPermission(this::start);
            return;
        }
        beginSegment();
    }

    void pause() {
        paused = true;
        // Bumping the generation makes a running captureLoop exit at its next frame and makes
        // pending callbacks drop their results; removing handler messages cancels queued retries.
        generation++;
        handler.removeCallbacksAndMessages(null);
        stopCapture();
        updateButton();
    }

    void resume() {
        if (!enabled) return;
        paused = false;
        listeningStartedAt = System.currentTimeMillis();
        updateButton();
        beginSegment();
    }

    void stop() {
        enabled = false;
        paused = true;
        // Clears uploading so a later start is not blocked by an upload whose callback will now
        // see a changed generation and return.
        uploading = false;
        generation++;
        handler.removeCallbacksAndMessages(null);
        stopCapture();
        updateButton();
    }

    private void stopByUser() {
        stop();
        if (listener != null) listener.onPaused();
    }

    private void beginSegment() {
        // Nothing starts while an upload is in flight, because submitSegment sets uploading and
        // paused together.
        if (!enabled || paused || uploading) return;
        synchronized (captureLock) {
            // A non-null recorder means a capture is live or still releasing; only the releasing
            // case is retried, otherwise the running segment continues.
            if (recorder != null) {
                // A recorder that is still being released is waited for before a new segment starts.
                if (captureStopRequested) handler.postDelayed(this::beginSegment, RETRY_DELAY_MS);
                return;
            }
        }
        // This value is captured by the new thread and compared with generation on every frame.
        long segmentGeneration = ++generation;
        try {
            AudioRecord localRecorder = startRecorder();
            synchronized (captureLock) {
                recorder = localRecorder;
                captureStopRequested = false;
            }
            captureThread = new Thread(
                () -> captureLoop(localRecorder, segmentGeneration),
                "xingling-call-vad"
            );
            captureThread.start();
            Log.i(TAG, "recording started source=" + audioSourceName(selectedAudioSource));
            if (listener != null) listener.onListening();
        } catch (Exception error) {
            Log.w(TAG, "microphone start failed", error);
            // Each failure moves to the next source and retries after 700 ms; this repeats until
            // pause or stop removes the pending callback.
            rotateAudioSource();
            if (listener != null) listener.onError("麦克风启动失败，正在自动重试");
            handler.postDelayed(this::beginSegment, 700);
        }
    }

    private AudioRecord startRecorder() throws Exception {
        int minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        // getMinBufferSize returns a negative error code on failure, which is treated as 0, so the
        // buffer is always at least 8192 bytes.
        int bufferSize = Math.max(8192, minBuffer <= 0 ? 0 : minBuffer);
        Exception lastError = null;
        // Each source is tried once, starting from nextAudioSourceIndex; for example, with a value
        // of 2 the order is indices 2, 0, 1.
        for (int offset = 0; offset < AUDIO_SOURCES.length; offset++) {
            int sourceIndex = (nextAudioSourceIndex + offset) % AUDIO_SOURCES.length;
            int source = AUDIO_SOURCES[sourceIndex];
            AudioRecord candidate = null;
            try {
                candidate = new AudioRecord(
                    source,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
                );
                if (candidate.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("AudioRecord initialization failed");
                }
                candidate.startRecording();
                if (candidate.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("AudioRecord did not start");
                }
                selectedAudioSource = source;
                selectedAudioSourceIndex = sourceIndex;
                // Pointing the next search at the working source makes later segments reuse it
                // until rotateAudioSource moves on.
                nextAudioSourceIndex = sourceIndex;
                enableAudioEffects(candidate);
                return candidate;
            } catch (Exception error) {
                lastError = error;
                Log.w(TAG, "audio source failed source=" + audioSourceName(source), error);
                // A candidate that failed is released so that it does not keep the microphone.
                if (candidate != null) candidate.release();
            }
        }
        // lastError is null only when AUDIO_SOURCES is empty.
        throw lastError == null ? new IllegalStateException("no audio source") : lastError;
    }

    private void captureLoop(AudioRecord audioRecorder, long segmentGeneration) {
        // The initial capacity of 16000 × 2 × 4 = 128000 bytes holds four seconds of audio; the
        // stream grows beyond that if needed.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream(SAMPLE_RATE * 2 * 4);
        short[] frame = new short[FRAME_SAMPLES];
        ArrayDeque<short[]> preRoll = new ArrayDeque<>(PRE_ROLL_FRAMES + 1);
        long lastSpeechAt = 0;
        long speechStartedAt = 0;
        int frameCount = 0;
        int speechFrames = 0;
        int peak = 0;
        double maxRms = 0;
        boolean speechStarted = false;
        String stopReason = "stopped";
        VadSilero vad = null;
        try {
            vad = Vad.builder()
                .setContext(context.getApplicationContext())
                .setSampleRate(SampleRate.SAMPLE_RATE_16K)
                .setFrameSize(FrameSize.FRAME_SIZE_512)
                .setMode(Mode.NORMAL)
                .setSpeechDurationMs(VAD_SPEECH_DURATION_MS)
                .setSilenceDurationMs(VAD_INTERNAL_SILENCE_MS)
                .build();
            while (!captureStopRequested && segmentGeneration == generation) {
                int read = readFrame(audioRecorder, frame);
                // A short read with a non-negative count is dropped and the loop reads again; a
                // negative error code ends capture with reason error.
                if (read < FRAME_SAMPLES) {
                    if (read < 0) {
                        throw new IOException("microphone read failed: " + read);
                    }
                    continue;
                }
                frameCount++;
                long now = System.currentTimeMillis();
                int currentPeak = framePeak(frame);
                double currentRms = frameRms(frame);
                peak = Math.max(peak, currentPeak);
                maxRms = Math.max(maxRms, currentRms);
                boolean speech = vad.isSpeech(frame);
                if (!speechStarted) {
                    // The frame array is reused for every read, so queued frames must be copies.
                    preRoll.addLast(Arrays.copyOf(frame, frame.length));
                    while (preRoll.size() > PRE_ROLL_FRAMES) {
                        preRoll.removeFirst();
                    }
                    if (speech) {
                        speechFrames++;
                        // The pre-roll already holds the current frame, so continue skips the
                        // write below that would otherwise add it twice.
                        for (short[] queued : preRoll) {
                            writePcmFrame(pcm, queued);
                        }
                        preRoll.clear();
                        Log.i(
                            TAG,
                            "human speech detected wait_ms="
                                + (now - listeningStartedAt)
                        );
                        lastSpeechAt = now;
                        speechStartedAt = now;
                        speechStarted = true;
                        continue;
                    }
                    // Only checked while no speech has been heard; once speech starts, only
                    // silence or the length cap can end the segment.
                    if (now - listeningStartedAt >= idleTimeoutMs) {
                        stopReason = "idle";
                        break;
                    }
                    continue;
                }
                // After speech starts, every frame is kept, silent ones included, so pauses inside
                // the utterance survive.
                writePcmFrame(pcm, frame);
                if (speech) {
                    speechFrames++;
                    lastSpeechAt = now;
                }
                // With speech last seen at time t, the segment ends on the first frame at or after
                // t + 480 ms.
                if (now - lastSpeechAt >= END_SILENCE_MS) {
                    stopReason = "end_silence";
                    break;
                }
                // Caps an utterance at 15 s after its first speech frame, even if the speaker
                // keeps talking.
                if (now - speechStartedAt >= MAX_SPEECH_SEGMENT_MS) {
                    stopReason = "max_speech";
                    break;
                }
            }
        } catch (Exception error) {
            stopReason = "error";
            Log.w(TAG, "voice VAD capture failed", error);
        } finally {
            if (vad != null) {
                try {
                    vad.close();
                } catch (Exception ignored) {
                }
            }
            releaseRecorder(audioRecorder);
        }
        // Results are discarded when the segment was superseded, stopped or paused, because those
        // calls already chose what happens next.
        if (segmentGeneration != generation || captureStopRequested || !enabled || paused) {
            return;
        }
        // Too little speech does not upload: an idle timeout stops the session, and any other
        // ending switches source and listens again.
        if (!speechStarted || speechFrames < MIN_SPEECH_FRAMES) {
            Log.i(
                TAG,
                "recording finished submit=false reason="
                    + stopReason
                    + " speech_frames="
                    + speechFrames
                    + " peak="
                    + peak
                    + " max_rms="
                    + Math.round(maxRms)
            );
            if ("idle".equals(stopReason)) {
                handler.post(() -> {
                    // Checked again on the main thread because the state may change between
                    // posting and running.
                    if (segmentGeneration != generation || !enabled || paused) return;
                    int seconds = (int) (idleTimeoutMs / 1000);
                    stop();
                    if (listener != null) listener.onIdleTimeout(seconds);
                });
                return;
            }
            rotateAudioSource();
            handler.postDelayed(this::beginSegment, RETRY_DELAY_MS);
            return;
        }
        File tempFile = null;
        try {
            // If the WAV cannot be written, the file is deleted but its reference is still passed
            // on; submitSegment then finds no file and treats it as too short.
            tempFile = File.createTempFile("xingling-call-", ".wav", context.getCacheDir());
            writeWav(tempFile, pcm.toByteArray());
        } catch (Exception error) {
            Log.w(TAG, "voice WAV creation failed", error);
            if (tempFile != null) tempFile.delete();
        }
        long size = tempFile != null && tempFile.isFile() ? tempFile.length() : 0;
        Log.i(
            TAG,
            "recording finished submit="
                + (size >= MIN_AUDIO_BYTES)
                + " reason="
                + stopReason
                + " duration_ms="
                + (frameCount * FRAME_DURATION_MS)
                + " speech_frames="
                + speechFrames
                + " bytes="
                + size
                + " peak="
                + peak
                + " max_rms="
                + Math.round(maxRms)
        );
        final File uploadFile = tempFile;
        handler.post(() -> submitSegment(segmentGeneration, uploadFile));
    }

    /**
     * Repeats blocking reads until the frame is full; a zero or negative result is returned as it
     * is, so a partial frame reports 0 and is dropped.
     */
    private static int readFrame(AudioRecord recorder, short[] frame) {
        int offset = 0;
        while (offset < frame.length) {
            int read = recorder.read(frame, offset, frame.length - offset, AudioRecord.READ_BLOCKING);
            if (read <= 0) {
                return read;
            }
            offset += read;
        }
        return offset;
    }

    private void submitSegment(long segmentGeneration, File file) {
        // Stale or paused segments delete their file without reporting anything.
        if (segmentGeneration != generation || !enabled || paused) {
            if (file != null) file.delete();
            return;
        }
        // A missing file, or one under 3200 bytes including its header, is dropped and listening
        // restarts without uploading.
        if (file == null || !file.isFile() || file.length() < MIN_AUDIO_BYTES) {
            if (file != null) file.delete();
            if (listener != null) listener.onError("没有录到清晰人声，正在继续聆听");
            handler.postDelayed(this::beginSegment, RETRY_DELAY_MS);
            return;
        }
        // Setting uploading and paused together keeps beginSegment from opening the microphone
        // while the request is pending.
        uploading = true;
        paused = true;
        updateButton();
        if (listener != null) listener.onRecognizing();
        long submittedGeneration = generation;
        api.uploadAudio(file, response -> {
            uploading = false;
            file.delete();
            if (!enabled || submittedGeneration != generation) {
                // A resume during the upload was held back by the uploading flag, so listening starts here.
                if (enabled && !paused) beginSegment();
                return;
            }
            String text = response.data.optString("text", "").trim();
            Log.i(
                TAG,
                "transcription completed status="
                    + response.status
                    + " ok="
                    + response.isSuccessful()
                    + " text_length="
                    + text.length()
            );
            // On failure, listening resumes after 500 ms; the two no-speech messages also switch
            // the capture source, on the theory that the current one picks up nothing.
            if (!response.isSuccessful()) {
                paused = false;
                updateButton();
                String message = response.message("语音识别失败，正在继续聆听");
                if (message.contains("没有识别到清晰语音")
                    || message.contains("没有检测到声音")) {
                    rotateAudioSource();
                }
                Log.i(TAG, "transcription rejected message=" + message);
                if (listener != null) listener.onError(message);
                handler.postDelayed(this::beginSegment, 500);
                return;
            }
            // An empty transcript restarts listening without telling the listener.
            if (text.isEmpty()) {
                paused = false;
                updateButton();
                handler.postDelayed(this::beginSegment, RETRY_DELAY_MS);
                return;
            }
            // On success paused stays true, so listening does not restart here; a later resume
            // call must restart it.
            input.setText(text);
            input.setSelection(text.length());
            send.run();
        });
    }

    /**
     * Stopping the recorder unblocks the capture thread's read; release is left to that thread's
     * finally block.
     */
    private void stopCapture() {
        captureStopRequested = true;
        AudioRecord current = null;
        synchronized (captureLock) {
            current = recorder;
        }
        if (current != null) {
            try {
                current.stop();
            } catch (Exception ignored) {
            }
        }
    }

    private void releaseRecorder(AudioRecord audioRecorder) {
        try {
            if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecorder.stop();
            }
        } catch (Exception ignored) {
        }
        audioRecorder.release();
        releaseAudioEffects();
        synchronized (captureLock) {
            // The identity checks clear the shared fields only if they still refer to this
            // recorder and this thread.
            if (recorder == audioRecorder) recorder = null;
            if (captureThread == Thread.currentThread()) captureThread = null;
        }
    }

    /**
     * Noise suppression, echo cancellation and gain control are attached to the recorder's audio
     * session only where the device reports them; any failure is logged and recording goes on
     * without that effect.
     */
    private void enableAudioEffects(AudioRecord audioRecorder) {
        // Effects left over from a previous recorder are freed before new ones are created.
        releaseAudioEffects();
        int session = audioRecorder.getAudioSessionId();
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(session);
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
        } catch (Exception error) {
            Log.w(TAG, "noise suppressor unavailable", error);
        }
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(session);
                if (echoCanceler != null) echoCanceler.setEnabled(true);
            }
        } catch (Exception error) {
            Log.w(TAG, "echo canceler unavailable", error);
        }
        try {
            if (AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(session);
                if (gainControl != null) gainControl.setEnabled(true);
            }
        } catch (Exception error) {
            Log.w(TAG, "automatic gain control unavailable", error);
        }
    }

    private void releaseAudioEffects() {
        if (noiseSuppressor != null) noiseSuppressor.release();
        if (echoCanceler != null) echoCanceler.release();
        if (gainControl != null) gainControl.release();
        noiseSuppressor = null;
        echoCanceler = null;
        gainControl = null;
    }

    private void rotateAudioSource() {
        // Computed from the last source that worked, not from the last one tried: if every source
        // keeps failing, selectedAudioSourceIndex stays the same and this picks the same next
        // source each time.
        nextAudioSourceIndex = (selectedAudioSourceIndex + 1) % AUDIO_SOURCES.length;
        Log.i(TAG, "next source=" + audioSourceName(AUDIO_SOURCES[nextAudioSourceIndex]));
    }

    /**
     * Writes each sample low byte first, which is the byte order of WAV PCM data.
     */
    private static void writePcmFrame(
        ByteArrayOutputStream output,
        short[] frame
    ) {
        for (short sample : frame) {
            output.write(sample & 0xFF);
            // The short is widened with its sign before the shift, and the mask keeps the high
            // byte only; for example, -2 (0xFFFE) is written as FE then FF.
            output.write((sample >>> 8) & 0xFF);
        }
    }

    private static int framePeak(short[] frame) {
        int peak = 0;
        // The sample is widened to int before Math.abs, so -32768 gives 32768 instead of
        // overflowing.
        for (short sample : frame) peak = Math.max(peak, Math.abs(sample));
        return peak;
    }

    private static double frameRms(short[] frame) {
        double total = 0;
        for (short sample : frame) total += (double) sample * sample;
        // Math.max prevents a division by zero for an empty frame.
        return Math.sqrt(total / Math.max(1, frame.length));
    }

    /**
     * Writes a 44-byte header: RIFF size 36 + data length, a 16-byte fmt chunk with PCM format 1,
     * one channel, 16000 Hz, byte rate 32000, block align 2 and 16 bits per sample, then the data
     * chunk.
     */
    private static void writeWav(File file, byte[] pcm) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(file))) {
            writeAscii(output, "RIFF");
            writeLittleEndianInt(output, 36 + pcm.length);
            writeAscii(output, "WAVE");
            writeAscii(output, "fmt ");
            writeLittleEndianInt(output, 16);
            writeLittleEndianShort(output, 1);
            writeLittleEndianShort(output, 1);
            writeLittleEndianInt(output, SAMPLE_RATE);
            writeLittleEndianInt(output, SAMPLE_RATE * 2);
            writeLittleEndianShort(output, 2);
            writeLittleEndianShort(output, 16);
            writeAscii(output, "data");
            writeLittleEndianInt(output, pcm.length);
            output.write(pcm);
        }
    }

    /**
     * writeByte keeps only the low eight bits of each character, so only ASCII tags are written
     * correctly.
     */
    private static void writeAscii(DataOutputStream output, String value) throws IOException {
        for (int index = 0; index < value.length(); index++) {
            output.writeByte(value.charAt(index));
        }
    }

    private static void writeLittleEndianInt(
        DataOutputStream output,
        int value
    ) throws IOException {
        output.writeByte(value & 0xFF);
        output.writeByte((value >>> 8) & 0xFF);
        output.writeByte((value >>> 16) & 0xFF);
        output.writeByte((value >>> 24) & 0xFF);
    }

    private static void writeLittleEndianShort(
        DataOutputStream output,
        int value
    ) throws IOException {
        output.writeByte(value & 0xFF);
        output.writeByte((value >>> 8) & 0xFF);
    }

    /**
     * Used only for log messages; unknown sources are logged as their number.
     */
    private static String audioSourceName(int source) {
        if (source == MediaRecorder.AudioSource.VOICE_RECOGNITION) return "voice_recognition";
        if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) return "voice_communication";
        if (source == MediaRecorder.AudioSource.MIC) return "mic";
        return String.valueOf(source);
    }

    private void updateButton() {
        if (button == null) return;
        // The button shows the listening style only when the session is enabled and not paused, so
        // it also looks paused during an upload.
        boolean listening = enabled && !paused;
        button.setContentDescription(listening ? "暂停自动监听" : "继续自动监听");
        button.setColorFilter(Color.WHITE);
        button.setBackground(NativeUi.ripple(
            context,
            listening
                ? Color.rgb(40, 147, 118)
                : Color.rgb(83, 76, 91),
            38
        ));
    }
}
