package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 声音消息发送、转写气泡和播放控制。 */
final class NativeVoiceMessages {
    private static final String REPLY_MARKER = "\u0000voice:";
    private static final String RECORDING_PATH = "/api/voice/recordings/";
    private static final String DURATION_CACHE = "voice-duration-cache";
    private static final Map<File, Boolean> uploads = new WeakHashMap<>();
    private static final Map<EditText, JSONObject> staged = new WeakHashMap<>();
    private static final Map<Object, JSONObject> queued = new WeakHashMap<>();
    private static final Set<String> probing = new HashSet<>();
    private static final int WAVE_BARS = 22;
    private static NativeCachedAudioController player;
    private static State active;

    static synchronized JSONObject pendingRecording(Object owner) {
        return queued.get(owner);
    }

    static synchronized void prepare(File recording, Runnable addInputMarker) {
        uploads.put(recording, addInputMarker != null);
    }

    static synchronized String uploadPath(File recording) {
        return Boolean.TRUE.equals(uploads.remove(recording))
                ? "/api/voice/transcribe?voice_message=1" : "/api/voice/transcribe";
    }

    static synchronized void receive(EditText input, JSONObject result, Runnable addInputMarker) {
        if (addInputMarker == null || result == null) return;
        String ref = result.optString("voice_ref");
        if (ref.matches("[a-f0-9]{32}")) staged.put(input, result);
    }

    static synchronized void capture(EditText input, Object composer) {
        JSONObject voice = staged.remove(input);
        if (voice != null) queued.put(composer, voice);
    }

    static synchronized void attach(Object composer, JSONObject body) {
        JSONObject voice = queued.get(composer);
        if (voice == null) return;
        try {
            body.put("voice_ref", voice.getString("voice_ref"));
            body.put("voice_duration_ms", Math.max(0, voice.optLong("duration_ms", 0)));
            body.put("voice_input", true);
        } catch (Exception error) {
            Log.w("XinglingVoiceMessages", "voice metadata attach failed", error);
        }
    }

    static synchronized String replyMarker(Object composer, String text) {
        JSONObject voice = queued.get(composer);
        return voice == null ? text : REPLY_MARKER + voice.optString("voice_ref");
    }

    static int findReplyMarker(JSONArray prompt, String marker) {
        if (marker == null || !marker.startsWith(REPLY_MARKER)) return -2;
        if (prompt == null || marker.length() != REPLY_MARKER.length() + 32) return -1;
        String ref = marker.substring(REPLY_MARKER.length());
        String path = RECORDING_PATH + ref;
        for (int i = prompt.length() - 1; i >= 0; i--) {
            JSONObject turn = prompt.optJSONObject(i);
            if (turn == null || !"user".equals(turn.optString("role"))) continue;
            JSONArray parts = turn.optJSONArray("content");
            if (parts == null) continue;
            for (int j = 0; j < parts.length(); j++) {
                JSONObject part = parts.optJSONObject(j);
                if (part == null) continue;
                if ("audio".equals(part.optString("type"))
                        && (path.equals(part.optString("audio_url"))
                        || path.equals(part.optString("url")))) return i;
                JSONObject voice = part.optJSONObject("voice_message");
                if (voice != null && ref.equals(voice.optString("voice_ref"))) return i;
            }
        }
        return -1;
    }

    static synchronized void optimistic(TextView bubble, EditText input, NativeApiClient api) {
        JSONObject voice = staged.get(input);
        if (voice == null) return;
        bind(bubble, api, voice.optString("audio_url"),
                voice.optString("transcript", displayTranscript(voice.optString("text"))),
                voice.optLong("duration_ms", 0));
    }

    // 默认的语音提示语不作为转写文字显示
    private static String displayTranscript(String raw) {
        String text = raw.trim();
        if ("请听我发送的原始语音并回复。".equals(text)
                || "请听我发送的原始语音并回复".equals(text)) return "";
        return raw;
    }

    static Object field(Object source, String name) throws Exception {
        Field found = source.getClass().getDeclaredField(name);
        found.setAccessible(true);
        return found.get(source);
    }

    static void bindHistory(TextView bubble, NativeApiClient api, JSONObject message) {
        JSONArray parts = message.optJSONArray("content");
        if (parts == null) return;
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part == null) continue;
            String url = part.optString("audio_url",
                    part.optString("url", part.optString("download_url")));
            if (url.isEmpty() || (!"audio".equals(part.optString("type"))
                    && !part.optString("mime").startsWith("audio/"))) continue;
            long duration = part.optLong("duration_ms",
                    message.optLong("voice_duration_ms", 0));
            if (duration <= 0) duration = part.optLong("voice_duration_ms", 0);
            if (duration <= 0) duration = cachedDuration(bubble.getContext(), url);
            JSONObject song = part.optJSONObject("music");
            String title = song == null ? "" : song.optString("title", song.optString("name"));
            bind(bubble, api, url, displayTranscript(part.optString("transcript")),
                    duration, title);
            return;
        }
    }

    static void bindLegacy(TextView bubble, NativeApiClient api, Object extra) {
        if (bubble == null || extra == null) return;
        try {
            bind(bubble, api, String.valueOf(field(extra, "audioUrl")),
                    String.valueOf(field(extra, "transcript")),
                    ((Number) field(extra, "durationMs")).longValue());
        } catch (Exception error) {
            Log.w("XinglingVoiceMessages", "voice bubble binding failed", error);
        }
    }

    static State findState(View view) {
        Object tag = view.getTag();
        if (tag instanceof State) return (State) tag;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                State found = findState(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static Runnable transcriptAction(Object activity, JSONObject source) {
        try {
            ViewGroup list = (ViewGroup) field(activity, "messages");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row.getTag(R.id.message_body) != source) continue;
                State state = findState(row);
                if (state != null) return () -> {
                    state.expanded = !state.expanded;
                    state.render();
                };
            }
        } catch (Exception ignored) { }
        return null;
    }

    static void bind(TextView bubble, NativeApiClient api, String url,
                     String transcript, long durationMs) {
        bind(bubble, api, url, transcript, durationMs, "");
    }

    static void bind(TextView bubble, NativeApiClient api, String url,
                     String transcript, long durationMs, String songTitle) {
        if (bubble == null || url == null || url.isEmpty()) return;
        State state = new State(bubble, api, url, transcript, durationMs, songTitle);
        bubble.setTag(state);
        bubble.setMinWidth(Math.round(174 * bubble.getResources()
                .getDisplayMetrics().density));
        bubble.setMaxLines(Integer.MAX_VALUE);
        state.render();
        if (state.duration > 0) cacheDuration(bubble.getContext(), url, state.duration);
        else NativeChatAudioUi.observe(state);
        bubble.setOnClickListener(view -> {
            if (!PersonaAudioOwner.claimRecording(view)) return;
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            if (player == null) player = new NativeCachedAudioController(
                    view.getContext().getApplicationContext());
            if (url.equals(player.currentUrl()) && player.isPlaying()) {
                player.pause();
                state.playing = false;
                state.render();
                return;
            }
            if (active != null) {
                active.playing = false;
                if (active.view.getTag() == active) active.render();
            }
            active = state;
            player.play(api, url, new NativeCachedAudioController.Callback() {
                @Override
                public void onReady(long actualMs) {
                    if (actualMs > 0) {
                        state.duration = actualMs;
                        cacheDuration(view.getContext(), url, actualMs);
                    }
                    if (state.pendingSeekFraction >= 0) {
                        float fraction = state.pendingSeekFraction;
                        state.pendingSeekFraction = -1;
                        player.seekToFraction(fraction);
                    }
                    state.playing = true;
                    if (view.getTag() == state) state.render();
                }
                @Override
                public void onProgress(long position, long actual) {
                    if (state.waveDragging) return;
                    state.position = position;
                    if (actual > 0) state.duration = actual;
                    if (view.getTag() == state) state.refreshWave();
                }
                @Override
                public void onAmplitude(float[] levels) {
                    if (!state.playing || state.wave == null
                            || view.getTag() != state) return;
                    state.wave.levels = levels;
                    view.invalidate();
                }
                @Override
                public void onPaused(long position) {
                    state.position = position;
                    state.playing = false;
                    if (view.getTag() == state) state.render();
                }
                @Override
                public void onComplete() {
                    state.playing = false;
                    state.position = 0;
                    if (view.getTag() == state) state.render();
                }
                @Override
                public void onFailed() {
                    state.playing = false;
                    if (view.getTag() == state) state.render();
                    Toast.makeText(view.getContext(), "语音播放失败，请重试",
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
        bubble.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                state.touchX = event.getX();
                state.waveDragging = state.onWave(event.getX(), event.getY());
                if (state.waveDragging) {
                    if (view.getParent() != null) view.getParent()
                            .requestDisallowInterceptTouchEvent(true);
                    state.previewWave(event.getX());
                    return true;
                }
                return false; // 波形之外使用默认点击
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && state.waveDragging) {
                state.previewWave(event.getX());
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && state.waveDragging) {
                state.finishWaveDrag(event.getX());
                if (view.getParent() != null) view.getParent()
                        .requestDisallowInterceptTouchEvent(false);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && player != null
                    && url.equals(player.currentUrl())
                    && state.onRestart(event.getX(), event.getY())) {
                player.fromStart();
                // 未在播放时通过点击开始播放
                if (!player.isPlaying()) view.performClick();
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL && state.waveDragging) {
                state.waveDragging = false;
                state.refreshWave();
                if (view.getParent() != null) view.getParent()
                        .requestDisallowInterceptTouchEvent(false);
                return true;
            }
            return false;
        });
        bubble.setOnLongClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            state.expanded = !state.expanded;
            state.render();
            return true;
        });
    }

    private static String durationKey(String url) {
        return "d_" + Integer.toHexString(String.valueOf(url).hashCode());
    }

    private static long cachedDuration(Context context, String url) {
        try {
            return context.getSharedPreferences(DURATION_CACHE, Context.MODE_PRIVATE)
                    .getLong(durationKey(url), 0);
        } catch (Exception error) {
            return 0;
        }
    }

    private static void cacheDuration(Context context, String url, long durationMs) {
        if (durationMs <= 0) return;
        try {
            context.getSharedPreferences(DURATION_CACHE, Context.MODE_PRIVATE)
                    .edit().putLong(durationKey(url), durationMs).apply();
        } catch (Exception ignored) { }
    }

    // 下载音频后从元数据读取时长并缓存
    private static void resolveDuration(State state) {
        synchronized (probing) { if (!probing.add(state.url)) return; }
        String suffix = state.url.toLowerCase(java.util.Locale.ROOT)
                .matches(".*[.]mp3([?#].*)?$") ? ".mp3" : ".audio";
        state.api.download(state.url, suffix, file -> {
            long resolved = 0;
            if (file != null && file.isFile()) {
                MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                try {
                    metadata.setDataSource(file.getAbsolutePath());
                    String value = metadata.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (value != null) resolved = Long.parseLong(value);
                } catch (Exception ignored) {
                    Log.w("XinglingVoiceMessages", "could not measure audio duration");
                } finally {
                    try { metadata.release(); } catch (Exception ignored) { }
                }
            }
            synchronized (probing) { probing.remove(state.url); }
            if (resolved > 0) {
                cacheDuration(state.view.getContext(), state.url, resolved);
                if (state.view.getTag() == state) {
                    state.duration = resolved;
                    state.view.post(state::render);
                }
            }
        });
    }

    static boolean reservesPlayback() { return player != null && player.reservesPlayback(); }

    static void stopPlayback() {
        if (player != null) player.stop();
        State previous = active;
        active = null;
        if (previous != null) {
            previous.playing = false;
            if (previous.view.getTag() == previous) previous.render();
        }
    }

    static final class State {
        final TextView view;
        final NativeApiClient api;
        final String url;
        final String transcript;
        final String title;
        long duration;
        long position;
        boolean playing;
        boolean expanded;
        int restartOffset;
        int waveOffset;
        WaveformSpan wave;
        float pendingSeekFraction = -1;
        boolean waveDragging;
        float touchX;

        State(TextView view, NativeApiClient api, String url, String transcript,
              long duration, String title) {
            this.view = view;
            this.api = api;
            this.url = url;
            this.transcript = transcript == null ? "" : transcript;
            this.title = title == null ? "" : title.trim();
            this.duration = Math.max(0, duration);
        }

        private String clock(long ms) {
            long seconds = Math.max(0, ms / 1000);
            return (seconds / 60) + ":" + String.format(java.util.Locale.ROOT,
                    "%02d", seconds % 60);
        }

        private float waveWidth() {
            return 112 * view.getResources().getDisplayMetrics().density;
        }

        private float startX() {
            Layout layout = view.getLayout();
            if (layout == null) return 0;
            return view.getTotalPaddingLeft()
                    + layout.getPrimaryHorizontal(waveOffset);
        }

        private boolean onLine(float y) {
            Layout layout = view.getLayout();
            if (layout == null) return false;
            int line = layout.getLineForOffset(waveOffset);
            float top = view.getTotalPaddingTop() + layout.getLineTop(line);
            float bottom = view.getTotalPaddingTop() + layout.getLineBottom(line);
            float density = view.getResources().getDisplayMetrics().density;
            return y >= top - 12 * density && y <= bottom + 12 * density;
        }

        boolean onWave(float x, float y) {
            return onLine(y) && x >= startX() - 8
                    && x <= startX() + waveWidth() + 8;
        }

        float waveFraction(float x) {
            return Math.max(0, Math.min(1, (x - startX()) / waveWidth()));
        }

        void refreshWave() {
            if (wave == null) return;
            wave.progress = duration > 0
                    ? Math.max(0, Math.min(1, (float) position / duration)) : 0;
            view.invalidate();
        }

        void previewWave(float x) {
            if (wave == null) return;
            wave.progress = waveFraction(x);
            view.invalidate();
        }

        void finishWaveDrag(float x) {
            float fraction = waveFraction(x);
            waveDragging = false;
            if (duration > 0) position = Math.round(duration * fraction);
            previewWave(x);
            if (player != null && url.equals(player.currentUrl())
                    && player.isPrepared()) player.seekToFraction(fraction);
            else {
                pendingSeekFraction = fraction;
                view.performClick();
            }
        }

        boolean onRestart(float x, float y) {
            Layout layout = view.getLayout();
            if (!onLine(y) || layout == null) return false;
            float left = view.getTotalPaddingLeft()
                    + layout.getPrimaryHorizontal(restartOffset)
                    - 10 * view.getResources().getDisplayMetrics().density;
            return x >= left;
        }

        void render() {
            String time = duration > 0 ? clock(duration) : "--:--";
            String prefix = title.isEmpty() ? "" : "♫ "
                    + (title.length() > 18 ? title.substring(0, 17) + "…" : title)
                    + "\n";
            SpannableStringBuilder text = new SpannableStringBuilder(
                    prefix + (playing ? "\u2161" : "▶") + "  \uFFFC  " + time + "  ↺");
            waveOffset = text.toString().indexOf('\uFFFC');
            restartOffset = text.toString().lastIndexOf('↺');
            wave = new WaveformSpan(waveWidth(), duration > 0
                    ? (float) position / duration : 0, view.getCurrentTextColor());
            text.setSpan(wave, waveOffset, waveOffset + 1, 0);
            if (expanded) text.append("\n").append(transcript.isEmpty()
                    ? "暂无转写文字" : transcript);
            view.setText(text);
            view.setContentDescription((playing ? "暂停" : "播放") + prefix
                    + "，" + time + "，左右滑动进度条可定位，点右侧可从头播放，长按"
                    + (expanded ? "收起" : "转文字"));
        }
    }

    private static final class WaveformSpan extends ReplacementSpan {
        private final float width;
        private final int color;
        float progress;
        float[] levels = new float[WAVE_BARS];

        WaveformSpan(float width, float progress, int color) {
            this.width = width;
            this.progress = Math.max(0, Math.min(1, progress));
            this.color = color;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) { return Math.round(width); }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int baseline, int bottom, Paint paint) {
            Paint drawing = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawing.setColor(color);
            float centerY = (top + bottom) / 2f, bar = width / WAVE_BARS;
            float maxHeight = paint.getFontMetrics().descent
                    - paint.getFontMetrics().ascent;
            for (int i = 0; i < WAVE_BARS; i++) {
                // 真实响度决定起伏；正弦仅保留静态波形视觉
                float shape = .12f + (float) Math.sin((i + .5)
                        * Math.PI / WAVE_BARS) * .04f;
                float fraction = Math.min(.86f, levels[i] * .86f) + shape;
                float h = maxHeight * fraction;
                drawing.setAlpha(i < progress * WAVE_BARS ? 255 : 185);
                float left = x + i * bar + bar * .27f;
                canvas.drawRoundRect(left, centerY - h / 2, left + bar * .42f,
                        centerY + h / 2, bar * .21f, bar * .21f, drawing);
            }
            drawing.setAlpha(255);
            float playheadX = x + width * progress;
            float playheadHalf = maxHeight * .55f;
            canvas.drawRoundRect(playheadX - 1.2f, centerY - playheadHalf,
                    playheadX + 1.2f, centerY + playheadHalf, 1.2f, 1.2f, drawing);
        }
    }
}
