package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The voice-clone page: the user's cloned voices, then the sample form (name, accent hint,
 * gender, purpose, the sample file, the rights confirmation and the upload). The text designer,
 * the recorder and the studio layout install themselves into this page by its field names
 * (displayName, api, fileButton, confirmation, list, root) and onAudioPicked.
 */
final class NativeVoiceCloneView {
    interface Actions {
        void close();
        void chooseAudio();
    }

    static final class Screen {
        final View root;
        private final Context context;
        private final NativeApiClient api;
        private final NativeAudioController audio;
        private final LinearLayout list;
        private final EditText displayName;
        private final EditText accentHint;
        private final Spinner gender;
        private final TextView fileButton;
        private final CheckBox confirmation;
        private final TextView upload;
        private Uri sample;
        private boolean uploading;
        private boolean destroyed;

        Screen(Context context, View root, NativeApiClient api, NativeAudioController audio,
               LinearLayout list, EditText displayName, EditText accentHint, Spinner gender,
               TextView fileButton, CheckBox confirmation, TextView upload) {
            this.context = context;
            this.root = root;
            this.api = api;
            this.audio = audio;
            this.list = list;
            this.displayName = displayName;
            this.accentHint = accentHint;
            this.gender = gender;
            this.fileButton = fileButton;
            this.confirmation = confirmation;
            this.upload = upload;
        }

        void load() {
            list.removeAllViews();
            list.addView(note("正在读取克隆音色…"));
            api.get(NativePayloadProtection.s(""), response -> {
                if (destroyed) return;
                list.removeAllViews();
                if (!response.isSuccessful()) {
                    TextView retry = note(response.message("克隆音色读取失败") + "，点击重试");
                    NativeUi.clickable(retry, this::load);
                    list.addView(retry);
                    return;
                }
                NativeAudioTheme.updateClonePolicy(response.data.optJSONObject("policy"));
                NativeCloneRecorder.applyPolicy(this, response.data);
                NativeVoiceStudio.applyPolicy(this, response.data);
                JSONArray profiles = response.data.optJSONArray("profiles");
                if (profiles == null || profiles.length() == 0) {
                    list.addView(note("还没有克隆音色"));
                    return;
                }
                for (int index = 0; index < profiles.length(); index++) {
                    JSONObject profile = profiles.optJSONObject(index);
                    if (profile != null) list.addView(profileRow(profile));
                }
            });
        }

        void destroy() {
            destroyed = true;
            audio.stop();
        }

        /** A picked or recorded sample; null clears it. */
        void onAudioPicked(Uri uri) {
            sample = uri;
            confirmation.setChecked(false);
            fileButton.setText(uri == null ? "选择录音文件" : "已选择：" + sampleName(uri));
        }

        private void submit() {
            if (uploading) return;
            String name = displayName.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(context, "请填写音色名称", Toast.LENGTH_SHORT).show();
                return;
            }
            if (sample == null) {
                Toast.makeText(context, "请先录音或选择录音文件", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!confirmation.isChecked()) {
                Toast.makeText(context, "请先确认录音符合要求", Toast.LENGTH_SHORT).show();
                return;
            }
            uploading = true;
            upload.setEnabled(false);
            upload.setText("正在上传…");
            String[] genders = {"female", "male", "neutral"};
            int position = Math.max(0, Math.min(2, gender.getSelectedItemPosition()));
            api.uploadVoiceClone(sample, name, accentHint.getText().toString().trim(), genders[position],
                    NativeVoiceStudio.uploadCategory(this, "克隆音色"), response -> {
                        uploading = false;
                        if (destroyed) return;
                        upload.setEnabled(true);
                        upload.setText("上传并开始克隆");
                        if (!response.isSuccessful()) {
                            Toast.makeText(context, response.message("克隆失败，请稍后重试"),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(context, "已提交：" + NativeAudioTheme.cloneTitle(response.data, name),
                                Toast.LENGTH_LONG).show();
                        onAudioPicked(null);
                        load();
                    });
        }

        private View profileRow(JSONObject profile) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(NativeUi.dp(context, 4), NativeUi.dp(context, 8), NativeUi.dp(context, 4), NativeUi.dp(context, 8));
            String name = profile.optString("name", profile.optString("display_name", "克隆音色"));
            TextView label = NativeUi.text(context, name, 15, NativeUi.TEXT, true);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            String preview = profile.optString("preview_url", profile.optString("sample_url", "")).trim();
            if (!preview.isEmpty()) {
                TextView play = NativeVoiceStudio.nativeButton(context, "试听", 1);
                play.setOnClickListener(view -> audio.play(api, preview));
                row.addView(play, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return row;
        }

        private TextView note(String message) {
            TextView view = NativeUi.text(context, message, 14, NativeUi.MUTED, false);
            view.setPadding(NativeUi.dp(context, 4), NativeUi.dp(context, 10), NativeUi.dp(context, 4), NativeUi.dp(context, 10));
            return view;
        }

        private String sampleName(Uri uri) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
            } catch (RuntimeException ignored) {
            }
            String last = uri.getLastPathSegment();
            return last == null ? "录音" : last;
        }
    }

    private NativeVoiceCloneView() {
    }

    static Screen create(Activity activity, NativeApiClient api, NativeAudioController audio, Actions actions) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(NativeUi.screenBackground(activity));
        LinearLayout toolbar = NativeVoiceStudio.toolbar(activity, "音色克隆", actions::close);
        ImageButton refresh = NativeVoiceStudio.refreshButton(activity);
        toolbar.addView(refresh, new LinearLayout.LayoutParams(NativeUi.dp(activity, 48), NativeUi.dp(activity, 48)));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = NativeUi.dp(activity, 16);
        body.setPadding(pad, 0, pad, pad);
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout heading = new LinearLayout(activity);
        heading.addView(NativeUi.text(activity, "我的克隆音色", 16, NativeUi.TEXT, true));
        body.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(0, NativeUi.dp(activity, 16), 0, 0);
        EditText displayName = field(activity, "音色名称");
        form.addView(displayName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 46)));
        EditText accentHint = field(activity, "口音或风格提示（可选）");
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 46));
        accentParams.topMargin = NativeUi.dp(activity, 8);
        form.addView(accentHint, accentParams);
        TextView genderLabel = NativeUi.text(activity, "声音性别", 14, NativeUi.TEXT, true);
        genderLabel.setPadding(0, NativeUi.dp(activity, 12), 0, NativeUi.dp(activity, 4));
        form.addView(genderLabel);
        Spinner gender = NativeVoiceStudio.sampleGender(activity, genderLabel);
        form.addView(gender, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        NativeAudioTheme.addClonePurpose(form);

        LinearLayout sampleRow = new LinearLayout(activity);
        sampleRow.setPadding(0, NativeUi.dp(activity, 12), 0, NativeUi.dp(activity, 4));
        TextView fileButton = NativeVoiceStudio.recorderButton(activity, "选择录音文件");
        NativeUi.clickable(fileButton, actions::chooseAudio);
        sampleRow.addView(fileButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 48)));
        form.addView(sampleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        CheckBox confirmation = new CheckBox(activity);
        confirmation.setText("我确认录音为 5–30 秒的单人人声，我拥有该声音的使用权利。");
        confirmation.setTextColor(NativeUi.TEXT);
        form.addView(confirmation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView upload = NativeVoiceStudio.nativeButton(activity, "上传并开始克隆", 2);
        LinearLayout.LayoutParams uploadParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(activity, 48));
        uploadParams.topMargin = NativeUi.dp(activity, 12);
        form.addView(upload, uploadParams);
        body.addView(form, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Screen screen = new Screen(activity, root, api, audio, list, displayName, accentHint, gender,
                fileButton, confirmation, upload);
        NativeUi.clickable(upload, screen::submit);
        refresh.setOnClickListener(view -> screen.load());
        // Text designer entry, in-app recorder, then the studio layout over them.
        NativeVoiceWorkbenchDesigner.install(screen);
        NativeCloneRecorder.install(screen);
        NativeVoiceStudio.install(screen);
        return screen;
    }

    private static EditText field(Context context, String hint) {
        EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setHintTextColor(NativeUi.MUTED);
        field.setTextColor(NativeUi.TEXT);
        field.setTextSize(15f);
        field.setPadding(NativeUi.dp(context, 12), 0, NativeUi.dp(context, 12), 0);
        field.setBackground(NativeUi.round(NativeUi.CONTROL, NativeUi.dp(context, 8), 1, NativeUi.BORDER));
        return field;
    }
}
