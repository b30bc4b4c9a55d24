/*
 * Adds an in-app voice-recording path to a voice-clone screen object and adjusts that screen from
 * a server policy response, reaching the screen's private fields and methods by reflection.
 * install wraps the screen's existing file button in a row beside a new record button, whose click
 * opens a Capture dialog. Capture drives a MediaRecorder with a 100 ms main-thread tick that feeds
 * the Waveform view and enforces the chosen length. A finished recording is checked for a 5 to 30
 * second duration, then handed to the screen's onAudioPicked as a file Uri. applyPolicy writes
 * NativeAudioTheme's static clone flags and places a tagged notice above the display-name field.
 */
package cn.ka587.xingling;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;

public final class NativeCloneRecorder {
    /**
     * Request code passed to requestPermissions when microphone access is missing.
     */
    private static final int PERMISSION = 19385;

    private NativeCloneRecorder() {}

    /**
     * Looks up "fileButton" and "confirmation" by reflection, so the screen must declare fields
     * with those names. Any failure is logged and leaves the layout as it was.
     */
    public static void install(Object screen) {
        try {
            TextView file = (TextView) field(screen, "fileButton");
            Context context = file.getContext();
            // The file button is removed and a new horizontal group takes its index and old layout
            // params, so the row keeps the same order and sizing.
            LinearLayout row = (LinearLayout) file.getParent();
            int index = row.indexOfChild(file);
            ViewGroup.LayoutParams old = file.getLayoutParams();
            row.removeView(file);
            LinearLayout group = new LinearLayout(context);
            TextView record = button(context, "在线录音");
            // Both buttons use weight 1 with zero width, splitting the group evenly; the file
            // button gets a 10 dp left margin as a gap.
            group.addView(record, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            fileParams.leftMargin = dp(context, 10);
            group.addView(file, fileParams);
            row.addView(group, index, old);
            // Each click builds a fresh Capture, so no recorder state carries over between
            // dialogs.
            record.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); new Capture(screen, context).show(); });
            ((CheckBox) field(screen, "confirmation")).setText(
                    "我确认录音为 5–30 秒的纯中文单人人声，没有背景音乐、伴奏或明显噪声，格式为 WAV、MP3 或 M4A，文件不超过 10 MB。");
        } catch (Exception error) { Log.e("NativeCloneRecorder", "Cannot bind native recorder", error); }
    }

    /**
     * Without a "policy" object nothing changes. Otherwise custom_voice_available (false when
     * absent) drives both the static customClone flag and the checkbox held weakly in
     * customCloneView. All exceptions are swallowed, so a missing field fails silently.
     */
    public static void applyPolicy(Object screen, JSONObject response) {
        try {
            JSONObject policy = response.optJSONObject("policy");
            if (policy == null) return;
            boolean enabled = policy.optBoolean("custom_voice_available", false);
            var customClone = NativeAudioTheme.class.getDeclaredField("customClone");
            customClone.setAccessible(true); customClone.setBoolean(null, enabled);
            var customCloneView = NativeAudioTheme.class.getDeclaredField("customCloneView");
            customCloneView.setAccessible(true);
            WeakReference<?> ref = (WeakReference<?>) customCloneView.get(null);
            Object view = ref != null ? ref.get() : null;
            // The checkbox is set and then disabled, so the user cannot change what the policy
            // decided.
            if (view instanceof CheckBox box) {
                box.setChecked(enabled); box.setEnabled(false);
                box.setText("已启用自己的 API：本次自动克隆到该 API 账号内");
            }
            // A server-supplied clone_account_notice wins; otherwise the fallback text is picked
            // by the enabled flag.
            EditNotice(screen, policy.optString("clone_account_notice", enabled
                    ? "新音色将创建在您自己的自定义 API 账号内。上游费用由该账号承担，平台克隆服务费按页面价格收取。"
                    : "当前使用平台 API：音色创建在平台服务账号内，仅您本人可选。"));
        } catch (Exception ignored) { }
    }

    /**
     * Finds the notice by tag in the display-name field's parent, creating it at index 0 only on
     * first call, so repeated policy responses update one view instead of stacking new ones.
     */
    private static void EditNotice(Object screen, String text) throws Exception {
        TextView name = (TextView) field(screen, "displayName");
        ViewGroup row = (ViewGroup) name.getParent();
        TextView notice = (TextView) row.findViewWithTag("clone-account-notice");
        if (notice == null) {
            notice = new TextView(name.getContext()); notice.setTag("clone-account-notice");
            notice.setTextSize(14); notice.setTextColor(NativeAudioTheme.color("text", 0xFFEEEEEE));
            notice.setPadding(dp(name.getContext(), 12), dp(name.getContext(), 12),
                    dp(name.getContext(), 12), dp(name.getContext(), 12));
            notice.setBackground(panel(name.getContext(), 12)); row.addView(notice, 0,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        notice.setText(text); notice.setContentDescription("音色创建账号说明：" + text);
    }

    /**
     * Reads a declared field of the target's own class; inherited fields are not found and raise
     * NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        var field = target.getClass().getDeclaredField(name); field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Converts dp to pixels with rounding; with density 2.75, 10 dp gives 27.5, which rounds to
     * 28.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Prefers NativeUi.glassPanel via reflection. If that class or method is unavailable, it falls
     * back to a diagonal gradient built from the theme panel colour.
     */
    static Drawable panel(Context context, int radius) {
        try {
            Class<?> ui = Class.forName("cn.ka587.xingling.NativeUi");
            Method glass = ui.getDeclaredMethod("glassPanel", Context.class, int.class, boolean.class);
            glass.setAccessible(true);
            return (Drawable) glass.invoke(null, context, radius, true);
        } catch (Exception ignored) {
            // Only the RGB bits are kept so the fallback can set its own alpha: 0xEE at the
            // top-left and 0xDD at the bottom-right.
            int rgb = NativeAudioTheme.color("panel", 0xFF263341) & 0xFFFFFF;
            var drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                    0xEE000000 | rgb,
                    0xDD000000 | rgb});
            drawable.setCornerRadius(dp(context, radius));
            drawable.setStroke(dp(context, 1), NativeAudioTheme.color("accent", 0xFF07C160));
            return drawable;
        }
    }

    static TextView button(Context context, String text) {
        return NativeVoiceStudio.recorderButton(context, text);
    }

    /**
     * One recording session per dialog. Non-null recorder means recording is in progress, and file
     * is the temp output that dispose deletes unless a successful hand-off cleared it.
     */
    private static final class Capture {
        final Context context; final Object screen; TextView status; TextView start; Dialog dialog;
        Waveform waveform; SeekBar duration; MediaRecorder recorder; File file; long started;
        boolean closed;
        /**
         * Target length in seconds, kept as seek-bar progress plus 5; the default of 15 matches
         * progress 10.
         */
        int limitSeconds = 15;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Runs every 100 ms while recording. It samples amplitude, updates the counter and stops
         * once the limit is reached.
         */
        final Runnable tick = new Runnable() { @Override public void run() {
            if (closed || recorder == null) return;
            Activity activity = context instanceof Activity ? (Activity) context : null;
            // Losing the host activity or dialog focus aborts the take and deletes the partial
            // file rather than recording in the background.
            if (activity != null && (activity.isFinishing() || activity.isDestroyed()
                    || !dialog.getWindow().getDecorView().hasWindowFocus())) {
                dispose(); status.setText("录音已取消，请保持软件在前台重新录制"); start.setText("开始录音");
                duration.setEnabled(true); return;
            }
            long elapsed = SystemClock.elapsedRealtime() - started;
            try { waveform.sample(recorder.getMaxAmplitude()); } catch (RuntimeException ignored) {}
            status.setText("录音中 " + elapsed / 1000 + " / " + limitSeconds + " 秒");
            // The stop threshold sits just past the limit so the file's measured duration clears
            // it; 15 s stops at 15100 ms. At 30 s it stops early at 29800 ms to stay within the
            // 30000 ms ceiling checked in finishRecording.
            if (elapsed >= (limitSeconds == 30 ? 29_800 : limitSeconds * 1000 + 100)) finishRecording();
            else handler.postDelayed(this, 100);
        }};

        Capture(Object screen, Context context) { this.screen = screen; this.context = context; }

        void show(){
            LinearLayout page = new LinearLayout(context); page.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(context, 20); page.setPadding(pad, pad, pad, pad);
            TextView title = new TextView(context); title.setText("在线录音 · 克隆音色"); title.setTextSize(20);
            title.setTextColor(NativeAudioTheme.color("text", 0xFFEEEEEE)); title.setTypeface(null, Typeface.BOLD);
            title.setPadding(0, 0, 0, dp(context, 14)); page.addView(title);
            status = new TextView(context); status.setText("录音时长：15 秒（可选择 5–30 秒）"); status.setTextSize(16);
            status.setTextColor(NativeAudioTheme.color("text", 0xFFEEEEEE)); page.addView(status);
            waveform = new Waveform(context); page.addView(waveform, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 76)));
            // Progress 0 to 25 maps to 5 to 30 seconds through limitSeconds = p + 5.
            duration = new SeekBar(context); duration.setMax(25); duration.setProgress(10); page.addView(duration);
            int accent = NativeAudioTheme.color("accent", 0xFF07C160);
            duration.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
            duration.setThumbTintList(android.content.res.ColorStateList.valueOf(accent));
            duration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onStartTrackingTouch(SeekBar s){}
                public void onStopTrackingTouch(SeekBar s){s.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);} public void onProgressChanged(SeekBar s,int p,boolean u){limitSeconds=p+5;if(recorder==null)status.setText("录音时长："+limitSeconds+" 秒（至少 5 秒）");}});
            start = button(context, "开始录音"); page.addView(start, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            start.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // The same button starts or ends a take, depending on whether a recorder exists.
                if (recorder == null) begin(); else finishRecording(); });
            TextView cancel = button(context, "取消"); LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            cl.topMargin = dp(context, 10); page.addView(cancel, cl);
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(page);
            dialog.setCanceledOnTouchOutside(false);
            cancel.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); dialog.dismiss(); });
            // Every dismissal, whether by cancel, back or success, marks the session closed and
            // releases the recorder and any remaining file.
            dialog.setOnDismissListener(d -> { closed = true; dispose(); });
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) { window.setBackgroundDrawable(panel(context, 24));
                // Width is the screen width minus 32 dp, capped at 480 dp.
                window.setLayout(Math.min(context.getResources().getDisplayMetrics().widthPixels - dp(context, 32), dp(context, 480)), WindowManager.LayoutParams.WRAP_CONTENT);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.dimAmount = 0.35f;
                // Background blur needs API 31 and above; older devices only get the 0.35 dim.
                if (Build.VERSION.SDK_INT >= 31) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                    attrs.setBlurBehindRadius(dp(context, 18));
                }
                window.setAttributes(attrs);
            }
        }

        /**
         * When permission is missing it only requests it, if the context is an Activity, and
         * returns. The user must tap start again after granting.
         */
        void begin(){
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) {
                    ((Activity)context).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
                    status.setText("请允许麦克风权限，然后点击开始录音");
                }
                return;
            }
            try {
                file = File.createTempFile("clone-recording-", ".m4a", context.getCacheDir());
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // Mono AAC at 24 kHz and 96 kbps in an MPEG-4 container, matching the .m4a temp
                // file.
                recorder.setAudioSamplingRate(24000); recorder.setAudioEncodingBitRate(96000); recorder.setAudioChannels(1);
                recorder.setOutputFile(file.getAbsolutePath()); recorder.prepare(); recorder.start(); started = SystemClock.elapsedRealtime();
                // The length seek bar is locked while recording so limitSeconds cannot change
                // mid-take.
                duration.setEnabled(false); waveform.reset(); start.setText("结束录音"); handler.post(tick);
            } catch (Exception error) { dispose(); status.setText("录音失败，请检查麦克风权限或其他应用占用后重试"); start.setText("开始录音"); duration.setEnabled(true); }
        }

        void finishRecording(){
            handler.removeCallbacks(tick);
            // The recorder field is cleared before stopping, so a second call from the tick or the
            // button returns immediately.
            MediaRecorder finished = recorder; recorder = null;
            if (finished == null) return;
            boolean stopped = false;
            // A failed stop leaves the length at 0, so the take is reported as too short and
            // discarded.
            try { finished.stop(); stopped = true; } catch (RuntimeException ignored) {} finally { finished.release(); }
            MediaMetadataRetriever metadata = new MediaMetadataRetriever(); long length = 0;
            // The duration comes from the written file in milliseconds, not from the elapsed
            // clock.
            try { if (stopped) { metadata.setDataSource(file.getAbsolutePath()); length = Long.parseLong( metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); } } catch (Exception ignored) {}
            finally { try { metadata.release(); } catch (Exception ignored) {} }
            start.setText("开始录音"); duration.setEnabled(true);
            // Duration is checked against 5000 to 30000 ms; a 4200 ms file is rejected as too
            // short.
            if (length < 5000 || length > 30000) {
                dispose(); status.setText(length < 5000 ? "录音不足 5 秒，请重新录制后上传" : "录音超过 30 秒，请重新录制");
                return;
            }
            try {
                // Hands the file to the screen's private onAudioPicked(Uri) as if the user had
                // picked it.
                Method apply = screen.getClass().getDeclaredMethod("onAudioPicked", Uri.class);
                apply.setAccessible(true); apply.invoke(screen, Uri.fromFile(file));
                ((TextView) field(screen, "fileButton")).setText("已录制 " + length / 1000 + " 秒");
                // The file is cleared before dismiss so the dismiss listener's dispose keeps it
                // for the screen.
                file = null; dialog.dismiss(); Toast.makeText(context, "录音已准备好，确认后可上传克隆", Toast.LENGTH_SHORT).show();
            } catch (Exception error) {
                dispose();
                status.setText("录音保存失败，请重新录制");
            }
        }

        /**
         * Safe to call repeatedly: each step checks for null and clears what it released.
         */
        void dispose(){ handler.removeCallbacks(tick); if (waveform != null) waveform.reset(); if (recorder != null) { try { recorder.stop(); } catch (RuntimeException ignored) {} recorder.release(); recorder=null; } if (file != null) { file.delete(); file=null; } }
    }

    /**
     * Scrolling bar meter of the last 36 amplitude samples, each stored as a level from 0 to 1.
     */
    static final class Waveform extends View {
        final float[] levels = new float[36];
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Waveform(Context context) { super(context); reset(); }
        void reset() { Arrays.fill(levels, 0); setContentDescription("麦克风输入：待录音"); invalidate(); }
        void sample(int amplitude) {
            // Shifts all levels left by one; the newest sample goes in the last slot.
            System.arraycopy(levels, 1, levels, 0, levels.length - 1);
            // Log scale against the 16-bit maximum: 0 gives 0, 32767 gives 1, and 181 gives about
            // 5.20 / 10.40 ≈ 0.50.
            float normalized = (float) (Math.log1p(Math.max(0, amplitude)) / Math.log1p(32767));
            levels[levels.length - 1] = Math.min(1f, normalized);
            setContentDescription("麦克风输入：" + Math.round(levels[levels.length - 1] * 100) + "%"); invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); int accent = NativeAudioTheme.color("accent", 0xFF07C160);
            // Each bar gets an equal slot and fills 42 % of it, but is never narrower than 2 dp.
            float step = getWidth() / (float) levels.length; float width = Math.max(dp(getContext(), 2), step * 0.42f);
            float cy = getHeight() / 2f;
            for (int i = 0; i < levels.length; i++) {
                // The half-height grows from 2 dp at silence to nearly the full half-height at
                // level 1, leaving an 8 dp margin. Bars are mirrored around the centre line.
                float height = dp(getContext(), 2) + levels[i] * (cy - dp(getContext(), 8));
                paint.setColor(accent);
                // Alpha rises from 80 at silence to 255 at full level.
                paint.setAlpha(80 + Math.round(levels[i] * 175)); float x = (i + 0.5f) * step;
                canvas.drawRoundRect(x - width / 2, cy - height, x + width / 2, cy + height, width / 2, width / 2, paint);
            }
        }
    }
}
