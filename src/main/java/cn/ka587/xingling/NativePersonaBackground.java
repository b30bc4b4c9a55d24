/*
 * Adds a background-settings card to an existing persona editor screen, reading and writing that
 * screen's fields (ctx, root, personaId, system, api, save, saving) by reflection through
 * NativePersonaMedia. attachEditor moves the screen's system-prompt field into a card of its own,
 * then builds an Editor card beside it and records it in a weak map keyed by the screen object.
 * The screen's save flow calls beforeSaved once a persona id exists, and the Editor then deletes,
 * uploads or requests generation of a background; its response callback calls back into the
 * screen's uploadPendingMedia. destroy drops the Editor and stops its pending poll and video
 * playback.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class NativePersonaBackground {
    /**
     * Keyed weakly by owner; because each Editor holds its owner only through a WeakReference, the
     * value does not keep its own key reachable, so an unreleased screen can still be collected.
     */
    private static final WeakHashMap<Object, Editor> EDITORS = new WeakHashMap<>();

    /**
     * Any exception from reflection or casts is logged and swallowed, so a partial run can leave
     * the prompt field already moved while no background card exists.
     */
    public static void attachEditor(final Object owner) {
        try {
            final Activity context = (Activity) NativePersonaMedia.field(owner, "ctx");
            final View root = (View) NativePersonaMedia.field(owner, "root");
            // The tag is set in the Editor constructor, so a second call on the same screen
            // returns here instead of adding a duplicate card.
            if (root.findViewWithTag("persona-background-editor") != null) {
                return;
            }
            final TextView basicLabel = NativePersonaMedia.findLabel(root, "");
            // Work happens only when a label was found and its parent is a LinearLayout; otherwise
            // the method falls through with no changes.
            if (!(basicLabel == null || !(basicLabel.getParent() instanceof LinearLayout))) {
            final LinearLayout basicCard = (LinearLayout) basicLabel.getParent();
            if (!(basicCard.getParent() instanceof LinearLayout)) {
                return;
            }
            final LinearLayout parent = (LinearLayout) basicCard.getParent();
            // Both the prompt card and the editor card are inserted at this same index, so the
            // editor card, added second, ends up directly above the prompt card.
            final int index = parent.indexOfChild(basicCard) + 1;
            final String personaId = (String) NativePersonaMedia.field(owner, "personaId");
            final EditText prompt = (EditText) NativePersonaMedia.field(owner, "system");
            // A View can have only one parent, so the prompt and its label (removed only when it
            // is a direct sibling) are detached before the prompt is added to the new card.
            if (prompt != null && prompt.getParent() instanceof ViewGroup) {
                final ViewGroup old = (ViewGroup) prompt.getParent();
                final TextView oldLabel = NativePersonaMedia.findLabel(old, "系统指令");
                if (oldLabel != null && oldLabel.getParent() == old) {
                    old.removeView(oldLabel);
                }
                old.removeView(prompt);
                final LinearLayout promptCard = NativePersonaMedia.card(context, "主动消息与回复说明");
                prompt.setHint("填写主动消息及日常回复的规则、语气与注意事项…");
                promptCard.addView(prompt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                promptCard.addView(NativePersonaMedia.hint(
                        context, "作为系统指令保存；主动消息的触发间隔、每日上限在下方分别设置。"));
                final LinearLayout.LayoutParams promptLayout =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                promptLayout.bottomMargin = NativePersonaMedia.dp(context, 12);
                parent.addView(promptCard, index, promptLayout);
            }
            // Ids with this prefix keep the moved prompt card but get no Editor, so beforeSaved
            // returns false for them.
            if (personaId != null && personaId.startsWith("commercial_default_")) {
                return;
            }
            final Editor editor = new Editor(
                    context, (NativeApiClient) NativePersonaMedia.field(owner, "api"),
                    owner, personaId);
            final LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.bottomMargin = NativePersonaMedia.dp(context, 12);
            parent.addView(editor.card, index, layout);
            // Registered only after the card is in the hierarchy; beforeSaved and destroy find the
            // editor through this map.
            EDITORS.put(owner, editor);
            // A new persona without an id skips the status read; the constructor already shows the
            // save-time text instead.
            if (personaId != null && !personaId.isEmpty()) {
                editor.refresh();
            }
            }
        } catch (Exception ignored) {
            Log.e("PersonaBackground", "Unable to attach native background editor");
        }
    }

    /**
     * Returns false when there is no editor or nothing changed, and otherwise the result of save:
     * true while a request is in flight or a file is still needed, false for the "existing" mode.
     */
    public static boolean beforeSaved(Object owner, String personaId, String saveActionLabel) {
        Editor editor = EDITORS.get(owner);
        if (editor == null || !editor.dirty) {
            return false;
        }
        return editor.save(personaId, saveActionLabel);
    }

    public static void destroy(Object owner) {
        Editor editor = EDITORS.remove(owner);
        if (editor != null) {
            editor.close();
        }
    }

    /**
     * Holds one owner's background widgets plus request state: busy blocks a second save while one
     * is in flight, closed turns late callbacks into no-ops, and dirty records a mode change or
     * picked file since the last successful save.
     */
    static final class Editor {
        final Activity activity;
        final NativeApiClient api;
        final WeakReference<Object> owner;
        final RadioGroup modes;
        final LinearLayout upload;
        final LinearLayout generate;
        final Spinner variant;
        final Button choose;
        final TextView file;
        final Spinner style;
        final TextView status;
        final Button preview;
        final LinearLayout card;
        /**
         * Starts as "" for a persona that was never saved; save and rememberId replace it, and
         * path builds the endpoint from it.
         */
        String personaId;
        Uri uri;
        Runnable poll;
        /**
         * Counts in-progress status responses; it is only ever incremented, so the poll cap in
         * refresh covers the editor's whole lifetime.
         */
        int attempts;
        boolean busy;
        boolean closed;
        boolean dirty;
        VideoView video;

        Editor(Activity activity, NativeApiClient api, Object owner, String personaId) {
            this.activity = activity;
            this.api = api;
            this.owner = new WeakReference<>(owner);
            this.personaId = personaId == null ? "" : personaId;
            this.card = NativePersonaMedia.card(activity, "角色背景");
            this.card.setTag("persona-background-editor");
            this.card.addView(NativePersonaMedia.hint(
                    activity, "不设置、上传图片/视频，或由 AI 生成图片。选择后点击顶部保存；"
                            + "生成成功自动保存，失败不扣费或退回预扣费用。"));

            // The two arrays pair by position; the default is "existing" when editing a saved
            // persona and "none" for a new one.
            this.modes = NativePersonaMedia.choices(activity,
                    new String[]{"保留当前背景", "不设置背景", "上传图片背景",
                            "上传视频背景", "AI 生成图片背景"},
                    new String[]{"existing", "none", "image", "video", "generate"},
                    this.personaId.isEmpty() ? "none" : "existing");
            this.card.addView(this.modes);

            this.upload = NativePersonaMedia.column(activity);
            this.variant = NativePersonaMedia.spinner(activity,
                    new String[]{"手机竖屏背景", "电脑横屏背景"});
            this.upload.addView(this.variant);
            this.choose = NativePersonaMedia.button(activity, "选择背景文件");
            this.upload.addView(this.choose);
            this.file = NativePersonaMedia.hint(activity, "尚未选择文件 · 最大 50MB");
            this.upload.addView(this.file);
            this.upload.addView(NativePersonaMedia.hint(activity, ""));
            this.card.addView(this.upload);

            this.generate = NativePersonaMedia.column(activity);
            this.style = NativePersonaMedia.spinner(activity,
                    new String[]{"2D 插画", "3D 科幻", "真人写实"});
            this.generate.addView(this.style);
            this.generate.addView(NativePersonaMedia.hint(
                    activity, "按已保存人设和头像生成横竖两套图片；仅成功图片计费，后台自动保存。"));
            this.card.addView(this.generate);

            this.status = NativePersonaMedia.hint(activity,
                    this.personaId.isEmpty() ? "保存角色时一并处理背景" : "正在读取当前背景…");
            this.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            this.card.addView(this.status);
            this.preview = NativePersonaMedia.button(activity, "预览已保存背景");
            // Preview needs a persona id to query, so it stays hidden until save makes it visible.
            this.preview.setVisibility(this.personaId.isEmpty() ? View.GONE : View.VISIBLE);
            this.preview.setOnClickListener(view -> showPreview());
            this.card.addView(this.preview);

            // The picker is filtered for video only in "video" mode; the picked Uri is checked
            // again against the current mode and size before it is kept.
            this.choose.setOnClickListener(view -> NativePersonaMedia.pick(
                    activity, "video".equals(NativePersonaMedia.selected(this.modes)),
                    picked -> {
                        if (!NativePersonaMedia.matches(activity, picked,
                                "video".equals(NativePersonaMedia.selected(this.modes)))) {
                            NativePersonaMedia.toast(activity, "请选择对应类型的背景文件");
                            return;
                        }
                        // The limit is 50 × 1024 × 1024 = 52,428,800 bytes; a file of exactly that
                        // size is accepted, one byte more is rejected.
                        if (NativePersonaMedia.size(activity, picked) > 50L * 1024L * 1024L) {
                            NativePersonaMedia.toast(activity, "背景文件不能超过 50MB");
                            return;
                        }
                        this.uri = picked;
                        // Marking dirty makes beforeSaved call save on the next save.
                        this.dirty = true;
                        this.file.setText(NativePersonaMedia.filename(activity, picked)
                                + " · 保存后上传");
                    }));
            // Any mode change, even back to "existing", sets dirty; save then clears it for
            // "existing" without sending a request.
            this.modes.setOnCheckedChangeListener((group, selection) -> {
                this.dirty = true;
                update();
            });
            // Initial call hides the panels that do not match the default mode.
            update();
        }

        /**
         * Drops a picked file that no longer fits the mode, e.g. an image picked before switching
         * to video, so save will ask for a new file.
         */
        void update() {
            final String mode = NativePersonaMedia.selected(modes);
            if (uri != null && ("image".equals(mode) || "video".equals(mode))
                    && !NativePersonaMedia.matches(activity, uri, "video".equals(mode))) {
                uri = null;
                file.setText("尚未选择文件 · 最大 50MB");
            }
            upload.setVisibility("image".equals(mode) || "video".equals(mode)
                    ? View.VISIBLE : View.GONE);
            generate.setVisibility("generate".equals(mode) ? View.VISIBLE : View.GONE);
        }

        /**
         * Uri.encode keeps the id inside one path segment; refresh and showPreview append
         * "/status", generation appends "/generate".
         */
        String path() {
            return NativePayloadProtection.decryptString("") + Uri.encode(personaId) + "/background";
        }

        /**
         * Mode "none" sends a delete, "generate" posts the chosen style, and image/video upload
         * the picked file with its orientation; returning true while busy stops a repeated save
         * from starting a second request.
         */
        boolean save(final String savedPersonaId, final String saveActionLabel) {
            if (busy) {
                return true;
            }
            final String mode = NativePersonaMedia.selected(modes);
            if ("existing".equals(mode)) {
                dirty = false;
                return false;
            }
            // With no file picked, no request is sent and dirty stays true, so the next save comes
            // back here or uploads once a file is chosen.
            if (("image".equals(mode) || "video".equals(mode)) && uri == null) {
                NativePersonaMedia.toast(activity, "角色已保存，请选择背景文件后再保存");
                // Recording the id lets a later save target the persona just created;
                // setSaving(false) re-enables the owner's save button.
                rememberId(savedPersonaId);
                setSaving(false);
                return true;
            }
            personaId = savedPersonaId;
            rememberId(savedPersonaId);
            preview.setVisibility(View.VISIBLE);
            busy = true;
            setSaving(true);
            status.setText("");
            // A closed editor ignores the response; on failure dirty stays true and the selection
            // is kept so the next save retries, and on success the owner's uploadPendingMedia runs
            // with the same id and label.
            final NativeApiClient.JsonCallback callback = response -> {
                if (closed) {
                    return;
                }
                busy = false;
                setSaving(false);
                JSONObject task = response.data.optJSONObject("task");
                // Failure means an unsuccessful HTTP response, ok being false, or a task whose
                // status is "failed" or "cancelled"; a task still "queued" counts as success.
                if (!response.isSuccessful()
                        || !response.data.optBoolean("ok")
                        || task != null && ("failed".equals(task.optString("status"))
                                || "cancelled".equals(task.optString("status")))) {
                    status.setText("角色已保存，背景未完成：" + response.message(
                            task == null ? "请重新保存重试" : task.optString("message", "请重试")));
                    NativePersonaMedia.toast(activity,
                            "角色已保存，背景未完成；保留了选择，可重新保存重试");
                    return;
                }
                dirty = false;
                status.setText("generate".equals(mode)
                        ? "AI 已加入后台队列，成功自动保存；失败退回预扣费用"
                        : response.data.optString("message", "背景已保存"));
                final Object parent = owner.get();
                if (parent != null) {
                    try {
                        NativePersonaMedia.call(parent, "uploadPendingMedia",
                                new Class<?>[]{String.class, String.class},
                                savedPersonaId, saveActionLabel);
                    } catch (Exception ignored) {
                        NativePersonaMedia.toast(activity, "角色与背景设置已保存，请返回查看");
                    }
                }
            };
            if ("none".equals(mode)) {
                api.delete(path(), callback);
            } else if ("generate".equals(mode)) {
                try {
                    // Spinner position maps to the style value: 0 sends "2d", 1 "3d", 2
                    // "realistic".
                    api.post(path() + "/generate", new JSONObject().put("style",
                            new String[]{"2d", "3d", "realistic"}[style.getSelectedItemPosition()]),
                            callback);
                } catch (Exception error) {
                    // Clearing busy and saving here lets the user press save again, since no
                    // callback will arrive.
                    busy = false;
                    setSaving(false);
                }
            } else {
                // Position 1 (the landscape entry) sends "landscape"; position 0 sends "portrait".
                NativePersonaMedia.upload(activity, api, path(), uri,
                        variant.getSelectedItemPosition() == 1 ? "landscape" : "portrait",
                        callback);
            }
            return true;
        }

        /**
         * Writes the id both here and into the owner's personaId field so the owner's later saves
         * see it; reflection failures are ignored.
         */
        void rememberId(String savedPersonaId) {
            personaId = savedPersonaId;
            Object parent = owner.get();
            try {
                if (parent != null) {
                    NativePersonaMedia.set(parent, "personaId", savedPersonaId);
                }
            } catch (Exception ignored) {
                // Reflection failures on the owner are ignored.
            }
        }

        /**
         * Mirrors the in-flight state onto the owner's saving flag and save button; does nothing
         * once the owner has been collected.
         */
        void setSaving(boolean active) {
            Object parent = owner.get();
            if (parent == null) {
                return;
            }
            try {
                NativePersonaMedia.set(parent, "saving", active);
                TextView action = (TextView) NativePersonaMedia.field(parent, "save");
                action.setEnabled(!active);
                action.setText(active ? "保存中…" : "保存");
            } catch (Exception ignored) {
                // Reflection failures on the owner are ignored.
            }
        }

        /**
         * Runs only when open, with an id, and when NativeEditorReads.backgroundVisible allows it;
         * while a task is queued, processing or generating it reposts itself with a delay from
         * nextPoll, and stops when the 35th in-progress response arrives (attempts reaches 35).
         */
        void refresh() {
            if (closed || personaId.isEmpty() || !NativeEditorReads.backgroundVisible(this)) {
                return;
            }
            NativeEditorReads.background(api, path() + "/status", response -> {
                if (closed || !response.isSuccessful()) {
                    return;
                }
                JSONObject task = response.data.optJSONObject("task");
                String taskStatus = task == null ? "" : task.optString("status");
                if ("failed".equals(taskStatus) || "cancelled".equals(taskStatus)) {
                    status.setText("背景处理未完成："
                            + task.optString("message", "失败费用将自动退回"));
                    return;
                }
                if ("queued".equals(taskStatus) || "processing".equals(taskStatus)
                        || "generating".equals(taskStatus)) {
                    status.setText(task.optString("message", "正在后台处理，完成后自动保存"));
                    attempts += 1;
                    if (attempts < 35) {
                        // Stored in poll so close can remove the pending callback before it runs.
                        poll = () -> refresh();
                        NativePersonaMedia.MAIN.postDelayed(poll,
                                NativeEditorReads.nextPoll(attempts));
                    }
                    return;
                }
                // Any other status, including no task at all, reports what is currently saved.
                status.setText(response.data.optBoolean("has_background")
                        ? (response.data.optBoolean("background_is_video")
                        ? "静音动态视频背景已保存" : "图片背景已保存")
                        : "未设置背景 · 使用主题默认样式");
            });
        }

        /**
         * Picks the URL for the variant spinner's orientation, falling back to background_url;
         * video is downloaded as mp4 and played muted and looping, and images load into an
         * ImageView, each only while the dialog is still showing.
         */
        void showPreview() {
            NativeEditorReads.background(api, path() + "/status", response -> {
                if (closed || !response.isSuccessful()) {
                    return;
                }
                final String remote = response.data.optString(
                        variant.getSelectedItemPosition() == 1
                                ? "background_landscape_url" : "background_portrait_url",
                        response.data.optString("background_url"));
                if (remote.isEmpty()) {
                    NativePersonaMedia.toast(activity, "尚未设置背景");
                    return;
                }
                LinearLayout content = NativePersonaMedia.column(activity);
                boolean isVideo = response.data.optBoolean(
                        variant.getSelectedItemPosition() == 1
                                ? "background_landscape_is_video" : "background_portrait_is_video");
                Dialog dialog = NativePersonaMedia.page(activity, "背景预览", content, null);
                if (isVideo) {
                    VideoView player = new VideoView(activity);
                    // Kept in the field so both dismissal and close can stop playback.
                    video = player;
                    content.addView(player, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, NativePersonaMedia.dp(activity, 420)));
                    player.setOnPreparedListener(mediaPlayer -> {
                        mediaPlayer.setVolume(0f, 0f);
                        mediaPlayer.setLooping(true);
                        player.start();
                    });
                    player.setOnErrorListener((mediaPlayer, what, extra) -> {
                        NativePersonaMedia.toast(activity, "视频暂时无法播放，请重试");
                        return true;
                    });
                    api.download(remote, "mp4", downloaded -> {
                        if (!closed && dialog.isShowing() && downloaded != null) {
                            player.setVideoURI(Uri.fromFile(downloaded));
                        }
                    });
                } else {
                    ImageView image = new ImageView(activity);
                    image.setAdjustViewBounds(true);
                    content.addView(image, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    api.loadDrawable(remote, drawable -> {
                        if (dialog.isShowing()) {
                            image.setImageDrawable(drawable);
                        }
                    });
                }
                // Stopping and clearing the field on dismissal means a later close does not touch
                // a finished player.
                dialog.setOnDismissListener(ignored -> {
                    if (video != null) {
                        video.stopPlayback();
                        video = null;
                    }
                });
            });
        }

        /**
         * Setting closed first makes callbacks still in flight return early; the pending poll is
         * removed and any preview video stopped.
         */
        void close() {
            closed = true;
            if (poll != null) {
                NativePersonaMedia.MAIN.removeCallbacks(poll);
            }
            if (video != null) {
                video.stopPlayback();
            }
        }
    }
}
