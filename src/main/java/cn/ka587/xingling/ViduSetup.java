/*
 * Builds and drives a scrollable screen that configures real-time interactive video for one
 * contact persona: pick the persona, upload a cropped reference image, choose or clone a voice,
 * then bind. Every remote action goes through task(). It sets busy, runs the job on one background
 * worker, then on the UI thread applies the returned Result (profile JSON plus an optional decoded
 * portrait) and calls render(). render() rebuilds each control's enabled and visible state from
 * profile, busy, the consent boxes and the chosen sample. The host must call refresh() to load the
 * catalog, forward picker results to picked(), keep state through save(Bundle) and the
 * constructor, and call close() on teardown.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

// 单人设配置控制器。
final class ViduSetup {
    /**
     * Request codes for the two system pickers; the same values are stored in picking while a
     * picker is open, and 0 means none is open.
     */
    private static final int IMAGE = 901;
    private static final int AUDIO = 902;

    private final Activity owner;
    private final ViduControls ui;
    private final ViduRequest api;
    /**
     * worker runs every task() job one at a time; previewWorker only decodes the full-size
     * preview, so that job can be cancelled on dismiss without interrupting a task job.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService previewWorker = Executors.newSingleThreadExecutor();
    final ScrollView view;
    private final TextView price;
    private final ProgressBar progress;
    private final TextView notice;
    private final Button refresh;
    private final LinearLayout fields;
    private final Button choosePersona;
    private final TextView bound;
    private final Button previewImage;
    private final TextView portraitState;
    private final ImageView portrait;
    private final CheckBox portraitConsent;
    private final Button chooseImage;
    private final Button removeImage;
    private final Button voices;
    private final Button chooseVoice;
    private final Button saveVoice;
    private final Button showClone;
    private final LinearLayout cloneFields;
    private final Button language;
    private final Button chooseAudio;
    private final TextView selectedAudio;
    private final CheckBox audioConsent;
    private final Button clone;
    private final Button bind;
    private final Button unbind;

    /**
     * Last profile JSON returned for the selected persona; null until one loads. render() and most
     * guards key off it, and csrf() reads the token from it.
     */
    private JSONObject profile;
    /**
     * Set from the catalog's enabled flag; while false, render() keeps the whole fields column
     * hidden.
     */
    private boolean catalog;
    private JSONArray personas = new JSONArray();
    /**
     * Selected persona id. A value restored from the bundle survives refresh() only if the catalog
     * is enabled and still lists it.
     */
    private String persona = "";
    /**
     * True from the start of a task() job until its result or error is handled on the UI thread;
     * task() refuses to start a second job while set.
     */
    private boolean busy;
    private boolean closed;
    private ViduPortraitPreview preview;
    private Future<?> previewJob;
    /**
     * Non-null while the crop dialog is open; pickFile() and openCrop() refuse to start another
     * crop meanwhile.
     */
    private AlertDialog cropDialog;
    /**
     * Locally chosen voice id. It differs from the profile's voice_choice while an unsaved choice
     * (a draft) exists.
     */
    private String voice = "";
    private Uri sample;
    private boolean cloneOpen;
    private String lang = "zh";
    /**
     * Idempotency id for a clone request, created on first confirm and kept across failed
     * attempts. It is cleared when a new sample or language is chosen, or after a successful
     * clone.
     */
    private String operation = "";
    /**
     * Persona and portrait revision of the bitmap now shown in portrait; load() compares against
     * them to skip downloading an unchanged image.
     */
    private String imagePersona = "";
    private String imageRevision = "";
    /**
     * Request code of the open picker. It is saved in the bundle, so a result delivered after the
     * activity is recreated still matches in picked().
     */
    private int picking;
    /**
     * Scroll offset restored once, after the first successful refresh(); -1 means none.
     */
    private int restoreScroll = -1;

    ViduSetup(Activity octx, ViduControls uictx, Bundle bundle) {
        owner = octx;
        ui = uictx;
        api = new ViduRequest(octx);
        // Keys must match those written by save(); missing keys fall back to no persona, no
        // picker, collapsed clone section and Chinese.
        if (bundle != null) {
            persona = bundle.getString("vidu.persona", "");
            picking = bundle.getInt("vidu.picking");
            cloneOpen = bundle.getBoolean("vidu.showClone");
            lang = bundle.getString("vidu.language", "zh");
            restoreScroll = bundle.getInt("vidu.scroll", -1);
        }

        view = new ScrollView(octx);
        LinearLayout root = ui.scroller(view);
        LinearLayout intro = ui.card(root, "独立计费 · 消费较高");
        intro.setBackground(ui.shape(ui.tint, ui.outline, 22));
        ui.add(intro, ui.text("实时交互视频与普通通话分开计费。视频按秒、音色克隆按次；扣费前会先展示报价并请你确认。", 15, false), 8);
        price = ui.text("开启后显示报价。", 14, true);
        ui.add(intro, price, 8);

        progress = new ProgressBar(octx, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setContentDescription("正在处理实时视频设置");
        ui.add(root, progress, 4);
        notice = ui.text("正在读取通讯录…", 14, false);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(root, notice, 10);
        refresh = button(root, "刷新配置", false, this::refresh);
        fields = ui.column();
        ui.add(root, fields, 0);

        LinearLayout personaCard = ui.card(fields, "1. 选择通讯录人设");
        choosePersona = button(personaCard, "选择通讯录人设", false, this::pickPersona);
        ui.add(personaCard, ui.text("只使用所选人设原文的前 5,000 字符，不读取聊天记录。默认不开启；只有为此人设开启后，通话菜单才显示实时视频。", 14, true), 8);
        bound = ui.text("未开启", 15, false);
        bound.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(personaCard, bound, 8);

        LinearLayout imageCard = ui.card(fields, "");
        LinearLayout imageTitle = new LinearLayout(octx);
        imageTitle.setGravity(Gravity.CENTER_VERTICAL);
        imageTitle.addView(ui.heading("2. 参考图", 18), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        previewImage = ui.button("查看当前参考图", false, this::showPortrait);
        previewImage.setMaxWidth(ui.dp(160));
        LinearLayout.LayoutParams previewLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewLayout.setMarginStart(ui.dp(8));
        imageTitle.addView(previewImage, previewLayout);
        ui.add(imageCard, imageTitle, 0);
        ui.add(imageCard, ui.text("横图、方图、竖图都可以选。支持 JPG、PNG 或 WebP；确认裁剪后才上传一张竖屏图并替换旧图。", 14, true), 6);
        portraitState = ui.text("未上传参考图", 14, true);
        ui.add(imageCard, portraitState, 8);
        portrait = new ImageView(octx);
        portrait.setScaleType(ImageView.ScaleType.FIT_CENTER);
        portrait.setContentDescription("当前人设的参考图预览");
        imageCard.addView(portrait, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(152)));
        portrait.setVisibility(View.GONE);
        portraitConsent = consent(imageCard, "裁剪后的画面中只有一人，且我有权使用这张图");
        chooseImage = button(imageCard, "选择图片并裁剪", true, () -> pickFile(IMAGE));
        // Confirmation precedes the DELETE. change(..., false) then resets voice to the saved
        // choice from the returned profile.
        removeImage = button(imageCard, "移除参考图", false, () -> ui.confirm("移除这张参考图？", "移除后将关闭此人设的实时视频，通话菜单不再显示此选项。", "移除", () -> change("正在移除…", "参考图已移除。", () -> api.send("DELETE", path() + "/portrait", csrf(), null), false)));

        LinearLayout voiceCard = ui.card(fields, "3. 选择实时视频音色");
        ui.add(voiceCard, ui.text("可拉取预设音色和此人设可用的克隆音色，不改动普通通话音色。", 14, true), 6);
        // keepVoice true, so fetching the voice list leaves an unsaved local voice pick in place.
        voices = button(voiceCard, "拉取可用音色", false, () -> change("正在拉取音色…", "已更新可用音色。", () -> api.send("POST", path() + "/voices", csrf(), null), true));
        chooseVoice = button(voiceCard, "选择音色", false, this::pickVoice);
        // Sends the local voice id. keepVoice false then re-syncs voice from the saved profile,
        // which clears the draft.
        saveVoice = button(voiceCard, "保存所选音色", true, () -> change("正在保存音色…", "已保存所选音色。", () -> api.send("PATCH", path(), csrf(), new JSONObject().put("voice_choice", voice)), false));
        // Purely local toggle; no request is made, and the flag is persisted by save().
        showClone = button(voiceCard, "展开上传录音克隆", false, () -> { cloneOpen = !cloneOpen; render(); });
        cloneFields = ui.column();
        ui.add(voiceCard, cloneFields, 0);
        ui.add(cloneFields, ui.text("只用于实时视频。上传自己的录音，或已获得录音者明确授权的录音。支持 WAV、MP3 或 M4A，建议 10–20 秒。", 14, true), 8);
        language = button(cloneFields, "录音语言：中文", false, () -> new AlertDialog.Builder(owner).setTitle("录音语言")
            .setSingleChoiceItems(new String[] { "中文", "英语" }, "zh".equals(lang) ? 0 : 1, (dialog, index) -> {
                // Clearing operation makes the next clone use a fresh idempotency id for the new
                // language.
                lang = index == 0 ? "zh" : "en";
                operation = "";
                dialog.dismiss();
                render();
            }).show());
        chooseAudio = button(cloneFields, "选择一段本地录音", false, () -> pickFile(AUDIO));
        selectedAudio = ui.text("未选择录音", 14, true);
        ui.add(cloneFields, selectedAudio, 4);
        audioConsent = consent(cloneFields, "我有权使用这段录音，并同意克隆专用音色");
        clone = button(cloneFields, "查看报价并克隆…", true, this::confirmClone);

        LinearLayout bindCard = ui.card(fields, "4. 开启实时交互视频");
        ui.add(bindCard, ui.text("只保存参考图或音色不会开启。开启并绑定不收费；换图或更换已保存的音色后，需要重新开启。", 14, true), 6);
        bind = button(bindCard, "开启并绑定", true, () -> setBind(true));
        unbind = button(bindCard, "关闭并解除绑定…", false, () -> ui.confirm("关闭此人设的实时交互视频？", "关闭后，通话菜单不再显示该选项。参考图和音色仍会保留。", "关闭并解除绑定", () -> setBind(false)));
        // Sets the initial state: with catalog false and no profile, the fields column is hidden
        // and most controls are disabled.
        render();
    }

    private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button result = ui.button(label, primary, action);
        ui.add(parent, result, 8);
        return result;
    }

    private CheckBox consent(LinearLayout parent, String label) {
        CheckBox result = new CheckBox(owner);
        result.setText(label);
        result.setTextSize(14);
        result.setMinHeight(ui.dp(48));
        // Re-renders on every toggle because chooseImage and clone are enabled only while their
        // consent box is checked.
        result.setOnCheckedChangeListener((button, checked) -> render());
        ui.add(parent, result, 8);
        return result;
    }

    /**
     * Loads the catalog and, in the same background job, the profile of the current persona. This
     * happens only if the catalog is enabled and still lists that persona; otherwise persona
     * becomes "" and profile null. Example: a restored persona removed from the list yields
     * Loaded(catalog, "", null), so apply(null) also clears the portrait.
     */
    void refresh() {
        task("正在读取通讯录…", () -> {
            JSONObject base = api.get("/api/vidu/realtime/catalog/list");
            JSONArray choices = base.optJSONArray("personas");
            // Reading persona on the worker is paired with writing loaded.persona back on the UI
            // thread. A persona that is no longer valid is therefore dropped rather than kept.
            String current = base.optBoolean("enabled") && contains(choices, persona) ? persona : "";
            return new Loaded(base, current, current.isEmpty() ? null : load(current, api.get(ViduRequest.path(current))));
        }, value -> {
            Loaded loaded = (Loaded) value;
            catalog = loaded.catalog.optBoolean("enabled");
            personas = loaded.catalog.optJSONArray("personas");
            if (personas == null) personas = new JSONArray();
            persona = loaded.persona;
            apply(loaded.profile, true);
            say(!catalog ? "实时视频尚未对你的账号开放，请联系管理员。" : personas.length() == 0 ? "通讯录暂无可绑定人设。请先添加或创建人设。" : profile == null ? "请选择要配置实时视频的人设。" : "已读取当前人设配置。");
            if (restoreScroll >= 0) {
                int position = restoreScroll;
                restoreScroll = -1;
                // Posted so the scroll runs after layout has measured the newly shown fields;
                // scrolling earlier could be clamped to a shorter height.
                view.post(() -> view.scrollTo(0, position));
            }
        }, false);
    }

    /**
     * Returns false for a null list or an id rejected by NativeViduVideo.validPersona. Otherwise
     * it scans for an item whose id equals selected.
     */
    private static boolean contains(JSONArray choices, String selected) {
        if (choices == null || !NativeViduVideo.validPersona(selected)) return false;
        for (int index = 0; index < choices.length(); index++) {
            JSONObject item = choices.optJSONObject(index);
            if (item != null && selected.equals(item.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Re-picking the persona already loaded does nothing. A different one is loaded first, and
     * persona, sample, operation and both consents change only in the success callback, so a
     * failed load leaves the old selection intact.
     */
    private void pickPersona() {
        if (busy || personas.length() == 0) return;
        String[] labels = new String[personas.length()];
        for (int index = 0; index < labels.length; index++) labels[index] = personas.optJSONObject(index).optString("name");
        new AlertDialog.Builder(owner).setTitle("选择通讯录人设").setItems(labels, (dialog, index) -> {
            String id = personas.optJSONObject(index).optString("id");
            if (id.equals(persona) && profile != null) return;
            task("正在读取人设设置…", () -> load(id, api.get(ViduRequest.path(id))), value -> {
                persona = id;
                sample = null;
                operation = "";
                audioConsent.setChecked(false);
                portraitConsent.setChecked(false);
                apply((Result) value, true);
                say("已切换到 " + displayName() + "。");
            }, false);
        }).show();
    }

    /**
     * Falls back to the picker's prompt text when the persona id is not in the list, such as when
     * persona is empty.
     */
    private String displayName() {
        for (int index = 0; index < personas.length(); index++) {
            JSONObject item = personas.optJSONObject(index);
            if (persona.equals(item.optString("id"))) return item.optString("name");
        }
        return "选择通讯录人设";
    }

    /**
     * Fills labels in parallel with the returned ids: presets in server order, then the "clone"
     * pseudo-id if the profile reports clone_available. Both are empty when no profile is loaded.
     */
    private ArrayList<String> voiceChoices(ArrayList<String> labels) {
        ArrayList<String> ids = new ArrayList<>();
        JSONArray presets = profile == null ? null : profile.optJSONArray("voice_presets");
        if (presets != null) {
            for (int index = 0; index < presets.length(); index++) {
                JSONObject item = presets.optJSONObject(index);
                if (item != null) {
                    ids.add(item.optString("id"));
                    labels.add(item.optString("label"));
                }
            }
        }
        if (profile != null && profile.optBoolean("clone_available")) {
            ids.add("clone");
            labels.add("我的专用克隆音色");
        }
        return ids;
    }

    private void pickVoice() {
        if (busy || profile == null) return;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> ids = voiceChoices(labels);
        if (ids.isEmpty()) {
            say("暂无可选音色，请先拉取。");
            return;
        }
        new AlertDialog.Builder(owner).setTitle("选择实时视频音色")
            .setSingleChoiceItems(labels.toArray(new String[0]), ids.indexOf(voice), (dialog, index) -> {
                voice = ids.get(index);
                dialog.dismiss();
                render();
            }).show();
    }

    private void setBind(boolean enabled) {
        // Binding requires canBind(); unbinding only needs a loaded profile.
        if (busy || profile == null || enabled && !canBind()) return;
        change(enabled ? "正在开启并绑定…" : "正在关闭…", enabled ? "已为此人设开启。打开此人设的语音电话菜单即可选择实时交互视频。" : "已关闭。实时视频不会在此人设的通话菜单显示。", () -> api.send("PATCH", path(), csrf(), new JSONObject().put("bind", enabled)), false);
    }

    private boolean isBound() {
        // Compares with Boolean.TRUE so only a real JSON true counts; optBoolean would also accept
        // the string "true".
        return profile != null && Boolean.TRUE.equals(profile.opt("bound"));
    }

    private boolean callReady() {
        return isBound() && Boolean.TRUE.equals(profile.opt("enabled")) && Boolean.TRUE.equals(profile.opt("ready"));
    }

    /**
     * Binding needs a configured profile that is not already live and no unsaved voice draft, so a
     * changed voice must be saved first.
     */
    private boolean canBind() {
        return profile != null && profile.optBoolean("configured") && !callReady() && !draft();
    }

    private boolean draft() {
        // An empty voice, or one equal to the saved voice_choice, is not a draft.
        return profile != null && !voice.isEmpty() && !voice.equals(profile.optString("voice_choice"));
    }

    private String path() {
        return ViduRequest.path(persona);
    }

    /**
     * Needs a non-null profile; every caller reaches this only after checking profile.
     */
    private String csrf() {
        return profile.optString("csrf");
    }

    private void pickFile(int requestCode) {
        // Allows one picker at a time. picking is set before launch so picked() can match the
        // result, and reset if the launch throws.
        if (picking != 0 || busy || cropDialog != null || profile == null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false).setType(requestCode == IMAGE ? "image/*" : "audio/*");
        if (requestCode == IMAGE) intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png", "image/webp" });
        picking = requestCode;
        try {
            owner.startActivityForResult(intent, requestCode);
        } catch (RuntimeException ignored) {
            picking = 0;
            say("系统文件选择器暂不可用。");
        }
    }

    void picked(int requestCode, int resultCode, Intent data) {
        // Ignores results for a picker this screen did not open, and clears picking even when the
        // user cancels.
        if (requestCode != picking || requestCode != IMAGE && requestCode != AUDIO) return;
        picking = 0;
        if (resultCode != Activity.RESULT_OK || data == null) return;
        // A clip with more than one item is rejected. When getData() is null, the single clip
        // item's URI is used instead.
        if (data.getClipData() != null && data.getClipData().getItemCount() != 1) {
            say("每次只能选择一个文件。");
            return;
        }
        Uri source = data.getData();
        if (source == null && data.getClipData() != null) source = data.getClipData().getItemAt(0).getUri();
        // Only content: URIs are accepted, which rules out file: and other schemes.
        if (source == null || !"content".equals(source.getScheme())) {
            say("请选择一个本地文件。");
            return;
        }
        if (requestCode == IMAGE) {
            // Consent is checked again because it could have changed while the picker was open.
            if (profile == null || busy || !portraitConsent.isChecked()) {
                say("请确认参考图授权后重新选择图片。");
                return;
            }
            // Captures the persona so openCrop() can drop the bitmap if the user switched personas
            // while decoding.
            String selected = persona;
            Uri selectedSource = source;
            task("正在本地读取图片，尚未上传…", () -> ViduPortraitCrop.decode(owner.getContentResolver(), selectedSource), value -> openCrop(selected, (Bitmap) value), false);
        } else {
            // Storing the URI starts nothing. Clearing operation gives a clone of the new sample a
            // fresh idempotency id.
            sample = source;
            operation = "";
            selectedAudio.setText("已选择一段录音");
            say("已选择录音。查看并确认报价前，不会开始克隆。");
            render();
        }
    }

    private void openCrop(String selected, Bitmap bitmap) {
        // Opens only if the screen is open, no crop is showing, the persona is unchanged, its
        // profile is enabled and consent is still checked.
        if (closed || cropDialog != null || !persona.equals(selected) || profile == null || !profile.optBoolean("enabled") || !portraitConsent.isChecked()) return;
        // The token and scroll offset are captured now, so the upload uses the csrf of the profile
        // shown when cropping began.
        String token = csrf();
        int scroll = view.getScrollY();
        // One-element array so the crop callback lambda can record acceptance for the dismiss
        // listener to read.
        boolean[] accepted = { false };
        say("请调整裁剪范围。确认前不会上传。");
        AlertDialog dialog = ViduPortraitCrop.open(ui, bitmap, crop -> {
            // Checks run again at confirm time, since state may change while the dialog is open.
            // The upload goes through task() and replaces the shown portrait on success.
            if (closed || busy || !persona.equals(selected) || !portraitConsent.isChecked()) return;
            accepted[0] = true;
            task("正在上传裁剪后的参考图…", () -> load(selected, api.uploadPortrait(selected, token, crop.jpeg())), value -> {
                apply((Result) value, true);
                say("参考图已保存。请确认音色后，在下方为此人设开启并绑定。");
            }, false);
        });
        cropDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            // A stale listener from an earlier dialog must not clear a newer cropDialog.
            if (cropDialog != dialog) return;
            cropDialog = null;
            // After a confirmed crop or on close, no cancel message is shown. Otherwise focus and
            // scroll are restored after a post, once the dialog has gone.
            if (accepted[0] || closed || !NativeViduVideo.live(owner)) return;
            say("已取消裁剪，旧参考图没有改变。");
            view.post(() -> {
                if (closed || busy || cropDialog != null || !view.isAttachedToWindow() || !persona.equals(selected)) return;
                if (chooseImage.isShown() && chooseImage.isEnabled()) {
                    chooseImage.requestFocus();
                    AccessibilityManager accessibility = owner.getSystemService(AccessibilityManager.class);
                    if (accessibility != null && accessibility.isTouchExplorationEnabled()) chooseImage.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }
                view.scrollTo(0, scroll);
            });
        });
    }

    /**
     * Needs a profile, a chosen sample and audio consent. The server quote is read before
     * confirming and sent with the upload, so the request names the price the user saw.
     */
    private void confirmClone() {
        if (busy || profile == null || sample == null || !audioConsent.isChecked()) return;
        JSONObject pricing = profile.optJSONObject("pricing");
        if (pricing == null || pricing.optString("quote").isEmpty()) {
            say("报价暂不可用，请刷新。");
            return;
        }
        Uri selectedSample = sample;
        String quote = pricing.optString("quote");
        ui.confirm("确认克隆专用音色？", "本次 ¥" + pricing.optString("clone_yuan") + "，约 " + coins(pricing.optLong("clone_hundredths")) + " 星灵币。成功后保存到此人设，仅供实时交互视频使用。", "确认克隆", () -> {
            // Re-checked inside the confirm callback: if the sample changed while the dialog was
            // open (compared by reference), nothing is sent.
            if (busy || sample != selectedSample || !audioConsent.isChecked()) return;
            if (operation.isEmpty()) operation = UUID.randomUUID().toString().replace("-", "");
            // Same sample and language give the same key on retries, for example an id followed by
            // ":zh"; operation is cleared only after a successful clone.
            String key = operation + ":" + lang;
            task("正在上传录音并克隆，请稍候…", () -> load(persona, api.upload(path() + "/voice", csrf(), api.local(selectedSample), quote, key)), value -> {
                Result result = (Result) value;
                // The sample, key and consent are cleared only when the returned profile reports a
                // clone. Otherwise they stay for another attempt.
                if (result.profile.optBoolean("clone_available")) {
                    sample = null;
                    operation = "";
                    selectedAudio.setText("未选择录音");
                    audioConsent.setChecked(false);
                }
                apply(result, true);
                say("专用音色已保存。请检查素材，再为此人设开启并绑定。");
            }, true);
        });
    }

    /**
     * Converts hundredths to a two-decimal string, e.g. 1234 becomes "12.34". Locale.ROOT keeps
     * the decimal point a period whatever the device locale.
     */
    private static String coins(long hundredths) {
        return String.format(Locale.ROOT, "%.2f", hundredths / 100.0);
    }

    /**
     * Runs remote through task() and load() for the current persona. keepVoice true leaves a local
     * voice draft alone; false resets voice to the saved choice.
     */
    private void change(String pending, String done, Remote remote, boolean keepVoice) {
        task(pending, () -> load(persona, remote.run()), value -> {
            apply((Result) value, !keepVoice);
            say(done);
        }, false);
    }

    /**
     * Returns the portrait id only when has_portrait is set and the id is 32 lowercase hex
     * characters. Elsewhere the empty result means "no saved portrait".
     */
    private static String savedPortrait(JSONObject source) {
        if (source == null || !source.optBoolean("has_portrait")) return "";
        String id = source.optString("portrait_id");
        return id.matches("[0-9a-f]{32}") ? id : "";
    }

    /**
     * The first pass reads dimensions only. Images not strictly taller than wide, or over 8192
     * pixels tall, are rejected. The sample size then doubles until the height fits maxHeight,
     * e.g. 2400 tall with max 640 gives 1→2400, 2→1200, 4→600, so size 4.
     */
    private static Bitmap decodePortrait(byte[] data, int maxHeight) throws ViduRequest.Failure {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= bounds.outWidth || bounds.outHeight > 8192) throw new ViduRequest.Failure("这张参考图无法预览。");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outHeight / options.inSampleSize > maxHeight) options.inSampleSize *= 2;
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (result == null) throw new ViduRequest.Failure("这张参考图无法预览。");
        return result;
    }

    /**
     * Runs on the worker. The image is downloaded and decoded at most 640 tall only when the
     * persona or revision differs from the one shown. Any failure yields a null bitmap rather than
     * failing the whole load.
     */
    private Result load(String selected, JSONObject source) {
        String revision = savedPortrait(source);
        Bitmap cached = null;
        if (!revision.isEmpty() && (!selected.equals(imagePersona) || !revision.equals(imageRevision))) {
            try {
                cached = decodePortrait(api.image(selected, revision), 640);
            } catch (Exception ignored) {
                cached = null;
            }
        }
        return new Result(source, selected, revision, cached);
    }

    /**
     * Runs on the UI thread. keepVoice true resets voice to the saved choice.
     */
    private void apply(Result source, boolean keepVoice) {
        profile = source == null ? null : source.profile;
        if (keepVoice) voice = profile == null ? "" : profile.optString("voice_choice");
        // The portrait is left alone when the same persona and revision are already shown, since
        // load() returned no bitmap for that case. Otherwise it shows the new bitmap or hides the
        // view. On failure the markers are cleared, so the next load retries the download.
        if (source == null || source.revision.isEmpty() || !source.persona.equals(imagePersona) || !source.revision.equals(imageRevision)) {
            Bitmap selected = source == null ? null : source.bitmap;
            imagePersona = selected == null ? "" : source.persona;
            imageRevision = selected == null ? "" : source.revision;
            portrait.setImageBitmap(selected);
            portrait.setVisibility(selected == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Opens only with a saved portrait, a listed persona and no other preview. The full image,
     * decoded at most 1920 tall on previewWorker, reaches the panel only if isCurrentPreview still
     * holds.
     */
    private void showPortrait() {
        String selected = persona;
        String revision = savedPortrait(profile);
        if (closed || busy || preview != null || !previewImage.isEnabled() || revision.isEmpty() || !contains(personas, selected) || !NativeViduVideo.live(owner)) return;
        int scroll = view.getScrollY();
        ViduPortraitPreview panel = new ViduPortraitPreview(ui);
        preview = panel;
        panel.setOnDismissListener(ignored -> {
            // Dismissal cancels the decode, then restores focus to the button and the old scroll
            // offset after a post, as the crop dialog does.
            if (preview != panel) return;
            preview = null;
            if (previewJob != null) previewJob.cancel(true);
            previewJob = null;
            if (closed || !NativeViduVideo.live(owner)) return;
            view.post(() -> {
                if (closed || preview != null || !view.isAttachedToWindow() || !persona.equals(selected)) return;
                if (previewImage.isShown() && previewImage.isEnabled()) {
                    previewImage.requestFocus();
                    AccessibilityManager accessibility = owner.getSystemService(AccessibilityManager.class);
                    if (accessibility != null && accessibility.isTouchExplorationEnabled()) previewImage.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }
                view.scrollTo(0, scroll);
            });
        });
        panel.show();
        previewJob = previewWorker.submit(() -> {
            try {
                Bitmap bitmap = decodePortrait(api.image(selected, revision), 1920);
                owner.runOnUiThread(() -> { if (isCurrentPreview(panel, selected, revision)) panel.display(bitmap); });
            } catch (Exception ignored) {
                owner.runOnUiThread(() -> { if (isCurrentPreview(panel, selected, revision)) panel.message("无法查看参考图。请返回并刷新配置，确认图片仍已保存后再试。"); });
            }
        });
    }

    /**
     * Stops a late decode from painting a panel that was dismissed or replaced, or that belongs to
     * another persona or an older portrait revision.
     */
    private boolean isCurrentPreview(ViduPortraitPreview panel, String selected, String revision) {
        return !closed && NativeViduVideo.live(owner) && preview == panel && panel.isShowing() && selected.equals(persona) && revision.equals(savedPortrait(profile));
    }

    /**
     * job runs on worker. Both outcomes return to the UI thread, clear busy and render.
     * ViduRequest.Failure messages are shown as is; other errors get a generic message, and for a
     * clone one that says nothing is retried automatically. After close() neither callback touches
     * state.
     */
    private void task(String pending, Job job, Success success, boolean clone) {
        if (busy || closed) return;
        busy = true;
        say(pending);
        render();
        worker.execute(() -> {
            try {
                Object value = job.run();
                owner.runOnUiThread(() -> {
                    if (closed || !NativeViduVideo.live(owner)) return;
                    busy = false;
                    success.accept(value);
                    render();
                });
            } catch (Exception error) {
                String message = error instanceof ViduRequest.Failure ? error.getMessage() : clone ? "克隆结果未返回。请先刷新配置并核对钱包，不会自动重试。" : "未能完成操作。请检查网络并重试。";
                owner.runOnUiThread(() -> {
                    if (closed || !NativeViduVideo.live(owner)) return;
                    busy = false;
                    say(message);
                    render();
                });
            }
        });
    }

    private void say(String message) {
        notice.setText(message);
    }

    /**
     * Every control state is derived here, so it must run after any field change. access gates
     * most controls: catalog enabled, profile loaded and enabled, and no job running.
     */
    private void render() {
        boolean access = catalog && profile != null && profile.optBoolean("enabled") && !busy;
        boolean live = callReady();
        boolean portraitReady = !savedPortrait(profile).isEmpty();
        fields.setVisibility(catalog && personas.length() > 0 ? View.VISIBLE : View.GONE);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        refresh.setEnabled(!busy);
        choosePersona.setEnabled(catalog && !busy && personas.length() > 0);
        choosePersona.setText(persona.isEmpty() ? "选择通讯录人设" : displayName() + " · 切换人设");
        bound.setText(profile == null ? "请先选择人设" : live ? "已开启 · 通话菜单显示实时视频" : isBound() ? "暂不可用 · 请检查素材" : "未开启 · 通话菜单不显示实时视频");
        portraitState.setText(portraitReady ? "已保存参考图" : "未上传参考图");
        previewImage.setVisibility(portraitReady ? View.VISIBLE : View.GONE);
        previewImage.setEnabled(access && portraitReady);
        portraitConsent.setEnabled(access);
        chooseImage.setEnabled(access && portraitConsent.isChecked());
        removeImage.setVisibility(portraitReady ? View.VISIBLE : View.GONE);
        removeImage.setEnabled(access);
        voices.setEnabled(access);
        chooseVoice.setEnabled(access);
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> ids = voiceChoices(labels);
        int current = ids.indexOf(voice);
        chooseVoice.setText(current < 0 ? "选择实时视频音色" : labels.get(current) + " · 切换音色");
        // Saving a voice needs the local voice to be in the current list and to differ from the
        // saved choice.
        saveVoice.setEnabled(access && current >= 0 && draft());
        showClone.setEnabled(access);
        showClone.setText(cloneOpen ? "收起上传录音克隆" : "展开上传录音克隆");
        cloneFields.setVisibility(cloneOpen ? View.VISIBLE : View.GONE);
        language.setEnabled(access);
        language.setText("录音语言：" + ("en".equals(lang) ? "英语" : "中文"));
        chooseAudio.setEnabled(access);
        audioConsent.setEnabled(access);
        clone.setEnabled(access && sample != null && audioConsent.isChecked());
        selectedAudio.setText(sample == null ? "未选择录音" : "已选择一段录音");
        JSONObject pricing = profile == null ? null : profile.optJSONObject("pricing");
        price.setText(pricing == null ? "选择人设后显示报价。" : "视频 ¥" + pricing.optString("video_yuan_per_second") + "/秒 · 上限 " + pricing.optInt("max_seconds") + " 秒\n克隆 ¥" + pricing.optString("clone_yuan") + "/次");
        clone.setText(pricing == null ? "查看报价并克隆…" : "查看报价并克隆 · ¥" + pricing.optString("clone_yuan"));
        // Bind is hidden once the persona is fully live; unbind shows whenever it is bound, even
        // if not ready.
        bind.setVisibility(live ? View.GONE : View.VISIBLE);
        bind.setEnabled(access && canBind());
        unbind.setVisibility(isBound() ? View.VISIBLE : View.GONE);
        unbind.setEnabled(access);
    }

    /**
     * Writes the keys the constructor reads; the scroll offset comes back through restoreScroll
     * after the next refresh().
     */
    void save(Bundle out) {
        out.putString("vidu.persona", persona);
        out.putInt("vidu.picking", picking);
        out.putBoolean("vidu.showClone", cloneOpen);
        out.putString("vidu.language", lang);
        out.putInt("vidu.scroll", view.getScrollY());
    }

    /**
     * closed is set first, so dismiss listeners and UI callbacks that run later exit early.
     * shutdownNow then interrupts any running job.
     */
    void close() {
        closed = true;
        if (cropDialog != null) cropDialog.dismiss();
        if (preview != null) preview.dismiss();
        previewWorker.shutdownNow();
        worker.shutdownNow();
    }

    /**
     * Functional types whose run may throw checked exceptions, which Runnable and Supplier do not
     * allow.
     */
    private interface Remote {
        JSONObject run() throws Exception;
    }

    private interface Job {
        Object run() throws Exception;
    }

    private interface Success {
        void accept(Object value);
    }

    /**
     * Result of refresh(): the catalog JSON, the persona kept from it (or ""), and that persona's
     * Result or null.
     */
    private static final class Loaded {
        final JSONObject catalog;
        final String persona;
        final Result profile;

        Loaded(JSONObject catalog, String persona, Result profile) {
            this.catalog = catalog;
            this.persona = persona;
            this.profile = profile;
        }
    }

    /**
     * Profile JSON with the persona it belongs to, its portrait revision (empty if none), and a
     * decoded preview bitmap. The bitmap is null when the revision was unchanged or decoding
     * failed.
     */
    private static final class Result {
        final JSONObject profile;
        final String persona;
        final String revision;
        final Bitmap bitmap;

        Result(JSONObject profile, String persona, String revision, Bitmap bitmap) {
            this.profile = profile;
            this.persona = persona;
            this.revision = revision;
            this.bitmap = bitmap;
        }
    }

}
