package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryWorld {
    private static final String[] ART_IDS = {"original", "cg", "guoman", "2d"};
    private static final String[] ART_LABELS = {"人设原图", "3D CG", "3D 国漫", "2D"};
    
    static final class Screen {
        JSONObject activePlay;
        boolean backgroundLoading;
        int backgroundRequest;
        ChatHost managementHost;
        JSONObject personaPortraits;
        JSONObject playback;
        long portraitVisibleAt;
        LinearLayout root;
        JSONObject scenePortraits;
        AlertDialog settingsDialog;
        int stamp;
        ImageView storyBackground;
        private AlertDialog voicePicker;
        final Palette p = new Palette();
        final LinkedHashSet<String> tags = new LinkedHashSet<>();
        String genre;
        String genreName;
        String settingsPerson;
        String activeSpeaker;
        String backgroundPersona;
        String visibleArt;
        String requestedArt;
        final Activity a;
        final NativeApiClient api;
        final ChatHost embedded;
        final SharedPreferences prefs;
        final FrameLayout window;
        final PanelDialog dialog;

        private void showPlaybackSettings(JSONObject story) {
            // Captured so that callbacks arriving after the screen has moved on can be dropped
            // through current(currentStamp).
            final int currentStamp = stamp;
            final int themeId = p.light
                ? android.R.style.Theme_Material_Light
                : android.R.style.Theme_Material;
            final Context themed = new ContextThemeWrapper(a, themeId);
            final LinearLayout panel = column(themed);
            padding(panel, a, 22, 10, 22, 12);
            panel.setBackgroundColor(p.bg);
            final JSONObject settings = story == null
                ? null
                : story.optJSONObject("playback");
            final Switch sound = settingSwitch(
                themed, "自动朗读对话", settings != null && settings.optBoolean("sound", false));
            final Switch background = settingSwitch(
                themed, "显示角色背景图", settings != null && settings.optBoolean("background", false));
            final ArrayList<String> providerIds = new ArrayList<>();
            final ArrayList<String> providerNames = new ArrayList<>();
            // Index 0 is automatic selection, with an empty id. Its label gains the provider name
            // when that provider is the story's default.
            providerIds.add("");
            providerNames.add("自动选择");
            if (settings != null) {
                panel.addView(sound);
                panel.addView(background);
                panel.addView(text(themed, "对话服务商", 14,
                    readable(p.text, p.bg), true));
                final JSONArray providers = array(story, "providers");
                for (int index = 0; index < providers.length(); index++) {
                    final JSONObject provider = providers.optJSONObject(index);
                    if (provider != null && !provider.optString("id").isEmpty()) {
                        providerIds.add(provider.optString("id"));
                        providerNames.add(provider.optString("name"));
                        if (provider.optString("id").equals(story.optString("default_provider_id"))) {
                            providerNames.set(0, "自动 · " + provider.optString("name"));
                        }
                    }
                }
            }
            final Spinner service = spinner(themed, "对话服务商", providerNames);
            if (settings != null) {
                // A stored provider that is not in the list falls back to automatic selection.
                service.setSelection(Math.max(0, providerIds.indexOf(settings.optString("provider_id"))));
                panel.addView(service, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                copy(panel, "使用自定义聊天 API 的人设仍优先使用自己的配置。", 13);
            }
            panel.addView(text(themed, "人物画风", 14,
                readable(p.text, p.bg), true));
            final ArrayList<String> artStyles = new ArrayList<>();
            for (String label : ART_LABELS) {
                artStyles.add(label);
            }
            final Spinner art = spinner(themed, "人物画风", artStyles);
            // ART_IDS and ART_LABELS are parallel, so a spinner position maps straight to a stored
            // id. An unknown stored style leaves the spinner at its first entry.
            for (int index = 0; index < ART_IDS.length; index++) {
                if (ART_IDS[index].equals(prefs.getString("story_art_style", "original"))) {
                    art.setSelection(index);
                }
            }
            panel.addView(art, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            copy(panel, "没有对应角色图时使用普通聊天外观；内心文字不朗读。", 13);
            if (settings != null) {
                final String mainVoice = story.optString("main_voice");
                heading(panel, "角色音色", 17);
                if (story.optBoolean("uses_persona_voice", !mainVoice.isEmpty())) {
                    copy(panel, "主角色 · " + (mainVoice.isEmpty() ? "未设置" : mainVoice)
                        + "（在人设音色设置中修改）", 14);
                }
                final JSONArray cast = array(story, "cast");
                for (int index = 0; index < cast.length(); index++) {
                    final JSONObject voiceCast = cast.optJSONObject(index);
                    if (voiceCast == null) {
                        continue;
                    }
                    final Button voiceButton = button(themed, p,
                        voiceLabel(voiceCast), false, null);
                    voiceButton.setOnClickListener(view -> openVoicePicker(
                        story, voiceCast, voiceButton, story, currentStamp));
                    gap(panel, voiceButton, 6);
                }
            }
            final TextView status = text(themed, "", 13,
                readable(p.text, p.bg), false);
            status.setVisibility(View.GONE);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            panel.addView(status);
            final ScrollView scroll = new ScrollView(themed);
            scroll.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final AlertDialog settingsDialog = alert()
                .setTitle("世界书设置")
                .setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
            this.settingsDialog = settingsDialog;
            // Clears the field only if it still points to this dialog, so dismissing an older
            // dialog never drops a newer one.
            settingsDialog.setOnDismissListener(dialog -> {
                if (this.settingsDialog == settingsDialog) {
                    this.settingsDialog = null;
                }
            });
            showAlert(settingsDialog);
            settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    // The positive button's listener is replaced after showAlert because getButton
                    // returns null before the dialog is shown. Replacing it also stops the dialog
                    // from closing by itself, so it stays open while the save is in flight and can
                    // show an error.
                    final int selectedArt = Math.max(0, art.getSelectedItemPosition());
                    // Without story playback settings, only the local art style is saved, and no
                    // request is made.
                    if (settings == null) {
                        prefs.edit().putString("story_art_style", ART_IDS[selectedArt]).apply();
                        settingsDialog.dismiss();
                        return;
                    }
                    view.setEnabled(false);
                    settingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                    panel.setEnabled(false);
                    status.setText("正在保存…");
                    status.setVisibility(View.VISIBLE);
                    final boolean savingSound = sound.isChecked();
                    // Voice playback stops as soon as saving starts with sound off, before the
                    // server answers.
                    if (!savingSound) {
                        stopRoundVoice();
                    }
                    api.post(chatPath(settingsPerson, "/settings"), json(
                        "sound", savingSound,
                        "background", background.isChecked(),
                        "provider_id", providerIds.get(Math.max(
                            0, service.getSelectedItemPosition())),
                        "binding_revision", story.optInt("binding_revision")
                    ), response -> {
                        // A reply for an earlier screen state is ignored. The art style is written
                        // only after the server accepts the save, so a failed save leaves both
                        // settings unchanged.
                        if (!current(currentStamp)) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            prefs.edit().putString(
                                "story_art_style", ART_IDS[selectedArt]).apply();
                            applyPlayback(response.data);
                            settingsDialog.dismiss();
                            return;
                        }
                        // On failure the controls are re-enabled only if this dialog is still the
                        // live one. A dismissed or replaced dialog is left alone.
                        if (this.settingsDialog != settingsDialog) {
                            return;
                        }
                        view.setEnabled(true);
                        settingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                        panel.setEnabled(true);
                        status.setText(response.message("保存失败，请重试"));
                    });
                });
        }

        private void applyPlayback(JSONObject result) {
            final JSONObject updated = result.optJSONObject("playback");
            if (updated == null) {
                return;
            }
            playback = updated;
            // Playback that is already running stops when the updated settings turn sound off.
            if (!soundEnabled()) {
                stopRoundVoice();
            }
            // Copies the new settings into the running play and refreshes the speaker display. The
            // same result is then passed on to the managing host's story screen.
            final JSONObject play = activePlay == null ? null : activePlay.optJSONObject("run");
            if (play != null) {
                put(play, "playback", playback);
                showSpeaker(settingsPerson, play, activeSpeaker);
            }
            if (managementHost != null && managementHost.story != null) {
                managementHost.story.applyPlayback(result);
            }
        }

        private String voiceLabel(JSONObject character) {
            final String voice = character.optString("voice_name");
            // profile_id 0 means no voice was picked for this character. Any voice_name then shown
            // is the automatic choice.
            return character.optString("name", "角色") + " · " + (character.optInt("profile_id") == 0
                ? (voice.isEmpty() ? "使用默认音色" : "自动：" + voice)
                : voice);
        }

        private void openVoicePicker(JSONObject story, JSONObject character, Button target,
                JSONObject catalog, int currentStamp) {
            // Opens only while this screen's settings dialog is showing, and only when no other
            // picker is open.
            if (!current(currentStamp)
                || settingsDialog == null
                || !settingsDialog.isShowing()
                || voicePicker != null) {
                return;
            }
            final JSONArray voices = array(catalog, "voices");
            final ArrayList<String> labels = new ArrayList<>();
            final ArrayList<Integer> ids = new ArrayList<>();
            labels.add("使用默认音色");
            // labels and ids are parallel lists. Id 0 means the default voice and id -1 means load
            // the next page. A profile_id missing from ids yields -1, so no row starts checked.
            ids.add(0);
            for (int index = 0; index < voices.length(); index++) {
                final JSONObject voice = voices.optJSONObject(index);
                if (voice != null && voice.optInt("id") > 0) {
                    labels.add(voice.optString("display_name"));
                    ids.add(voice.optInt("id"));
                }
            }
            final int nextVoiceAfter = catalog.optInt("next_after", 0);
            if (nextVoiceAfter > 0) {
                // A negative id marks the entry that loads the next page of voices.
                labels.add("更多音色…");
                ids.add(-1);
            }
            final AlertDialog picker = alert()
                .setTitle(character.optString("name") + "的音色")
                .setSingleChoiceItems(labels.toArray(new String[0]),
                    ids.indexOf(character.optInt("profile_id")), null)
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", null)
                .create();
            voicePicker = picker;
            picker.setOnDismissListener(dialog -> {
                if (voicePicker == picker) {
                    voicePicker = null;
                }
            });
            showAlert(picker);
            final Button apply = picker.getButton(DialogInterface.BUTTON_POSITIVE);
            apply.setOnClickListener(view -> {
                final int checked = picker.getListView().getCheckedItemPosition();
                // With nothing checked, the click does nothing.
                if (checked < 0) {
                    return;
                }
                final int profileId = ids.get(checked);
                view.setEnabled(false);
                if (profileId < 0) {
                    // The next page is requested with next_after as the cursor. Its response
                    // becomes the catalog for a fresh picker.
                    api.get(chatPath(settingsPerson, "/settings")
                        + "&after=" + nextVoiceAfter, response -> {
                            if (current(currentStamp) && voicePicker == picker) {
                                if (!response.isSuccessful()) {
                                    view.setEnabled(true);
                                    toast(response.message("无法读取更多音色"));
                                    return;
                                }
                                picker.dismiss();
                                openVoicePicker(story, character, target, response.data, currentStamp);
                                return;
                            }
                        });
                    return;
                }
                api.put("/api/story-worlds/books/"
                    + Uri.encode(story.optString("book_id")) + "/" + story.optInt("version")
                    + "/voices", json(
                        "speaker", character.optString("id"),
                        "profile_id", profileId), response -> {
                        if (current(currentStamp) && voicePicker == picker) {
                            if (!response.isSuccessful()) {
                                view.setEnabled(true);
                                toast(response.message("保存音色失败"));
                                return;
                            }
                            put(character, "profile_id", profileId);
                            // Choosing the default voice clears voice_name. Otherwise the chosen
                            // row's label is stored, and the button text is rebuilt from the
                            // updated entry.
                            put(character, "voice_name",
                                profileId == 0 ? "" : labels.get(checked));
                            target.setText(voiceLabel(character));
                            picker.dismiss();
                        }
                    });
            });
        }

        private void clearStoryBackground() {
            // Keeps only the topmost child, which holds the screen content.
            while (window.getChildCount() > 1) {
                window.getChildAt(0).animate().cancel();
                window.removeViewAt(0);
            }
            storyBackground = null;
            visibleArt = "";
            root.setBackgroundColor(embedded != null ? Color.TRANSPARENT : p.bg);
            window.setBackgroundColor(embedded != null ? Color.TRANSPARENT : p.bg);
        }

        private JSONObject speakerArtwork(JSONObject play, String speaker) {
            // Resolution order: a per-speaker portrait object; then a plain string under
            // cast_portraits, treated as cg art; then the scene portraits, but only for an empty
            // speaker, for narrator when there is no scene cast, or for the scene cast speaker
            // itself.
            final JSONObject specific = play.optJSONObject("cast_portraits") == null
                ? null
                : play.optJSONObject("cast_portraits").optJSONObject(speaker);
            JSONObject resolved = specific;
            if (resolved == null && play.optJSONObject("cast_portraits") != null) {
                final String legacy = safeCastArt(
                    play.optJSONObject("cast_portraits").optString(speaker));
                if (!legacy.isEmpty()) {
                    resolved = json("cg", legacy);
                }
            }
            final String sceneCast = play.optString("scene_cast");
            final boolean explicitNarrator = "narrator".equals(speaker)
                && sceneCast.isEmpty();
            return resolved != null ? resolved : (speaker.isEmpty() || explicitNarrator
                || speaker.equals(sceneCast)) ? play.optJSONObject("scene_portraits") : null;
        }

        private String defaultArtwork(JSONObject portraits) {
            if (portraits == null) {
                return "";
            }
            // Used for the original style and as a fallback: the first non-empty entry among cg,
            // guoman and 2d.
            final String[] styles = {"cg", "guoman", "2d"};
            for (String style : styles) {
                final String art = portraits.optString(style);
                if (!art.isEmpty()) {
                    return art;
                }
            }
            return "";
        }

        private void applyStoryBackground() {
            // Each call takes a new request number. loadStoryBackground drops any result whose
            // number is no longer current, so only the latest request can change the background.
            final int request = ++backgroundRequest;
            final String specificRoot = backgroundPersona.isEmpty()
                ? ""
                : "/api/personas/" + Uri.encode(backgroundPersona)
                    + "/background?variant=portrait&poster=1";
            final String selectedArt = prefs.getString("story_art_style", "original");
            String resolvedArtwork = safeCastArt("original".equals(selectedArt)
                ? defaultArtwork(scenePortraits)
                : scenePortraits == null ? "" : scenePortraits.optString(selectedArt));
            if (resolvedArtwork.isEmpty()) {
                resolvedArtwork = safeCastArt(defaultArtwork(scenePortraits));
            }
            // With a persona set, the persona background endpoint wins. Imported art is used only
            // for the cg, guoman or 2d styles, and only when personaPortraits holds exactly the
            // expected art path for that style.
            if (!specificRoot.isEmpty()) {
                final String imported = personaPortraits == null
                    ? ""
                    : personaPortraits.optString(selectedArt);
                final String importedRoot = "/api/story-worlds/personas/"
                    + Uri.encode(backgroundPersona) + "/art/" + selectedArt;
                resolvedArtwork = selectedArt.matches("cg|guoman|2d")
                    && importedRoot.equals(imported)
                        ? importedRoot
                        : specificRoot;
            }
            requestedArt = resolvedArtwork;
            backgroundLoading = false;
            if (!backgroundEnabled() || requestedArt.isEmpty()) {
                requestedArt = "";
                clearStoryBackground();
                return;
            }
            // The image already on screen is kept rather than cleared and faded in again.
            if (requestedArt.equals(visibleArt)) {
                return;
            }
            clearStoryBackground();
            backgroundLoading = true;
            // If the first image fails to load, the persona endpoint is tried as a fallback. It is
            // empty when there is no persona.
            final String fallback = specificRoot;
            loadStoryBackground(requestedArt, fallback, stamp, request);
        }

        private void loadStoryBackground(String art, String fallback, int currentStamp, int request) {
            api.loadDrawable(art, background -> {
                if (!current(currentStamp) || backgroundRequest != request) {
                    return;
                }
                // A failed load retries once with the fallback, which is passed an empty fallback
                // of its own so there is no second retry. A fallback that is already visible is
                // left in place.
                if (background == null) {
                    if (!fallback.isEmpty() && !fallback.equals(art)
                        && !fallback.equals(visibleArt)) {
                        loadStoryBackground(fallback, "", currentStamp, request);
                    } else {
                        backgroundLoading = false;
                        if (fallback.isEmpty() || !fallback.equals(visibleArt)) {
                            clearStoryBackground();
                        }
                    }
                    return;
                }
                backgroundLoading = false;
                final ImageView previous = storyBackground;
                // Trims the window to at most the previous background plus the topmost content
                // view, so that rapid reloads never stack more than one fading image.
                while (window.getChildCount() > 2) {
                    window.getChildAt(0).animate().cancel();
                    window.removeViewAt(0);
                }
                if (previous != null) {
                    previous.animate().cancel();
                    previous.setAlpha(0.42f);
                }
                final ImageView next = new ImageView(a);
                storyBackground = next;
                visibleArt = art;
                next.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                next.setScaleType(ImageView.ScaleType.CENTER_CROP);
                next.setImageDrawable(background);
                final boolean animate = ValueAnimator.areAnimatorsEnabled();
                // The moment the new image finishes fading in: 220 ms from now, or at once when
                // system animations are off.
                portraitVisibleAt = SystemClock.uptimeMillis() + (animate ? 220 : 0);
                next.setAlpha(animate ? 0f : 0.42f);
                // The new image goes at index 1, between the previous background and the content,
                // when there is a previous one. Otherwise it goes at index 0, beneath the content.
                window.addView(next, previous == null ? 0 : 1,
                    new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The window keeps the palette colour behind the 0.42-alpha image, and root turns
                // transparent so the image shows through the content.
                window.setBackgroundColor(p.bg);
                root.setBackgroundColor(Color.TRANSPARENT);
                if (animate) {
                    next.animate().alpha(0.42f).setDuration(220).start();
                    if (previous != null) {
                        previous.animate().alpha(0f).setDuration(220)
                            .withEndAction(() -> {
                                // The faded view is removed only if a later load has not made it
                                // the current background again.
                                if (previous != storyBackground) {
                                    window.removeView(previous);
                                }
                            }).start();
                    }
                } else if (previous != null) {
                    window.removeView(previous);
                }
            });
        }

        private void discovery(JSONArray genres) {
            // Slot 0 is every theme, with an empty id. If the current genre is not found, that
            // slot starts checked, and genreName is left empty when it is chosen.
            final String[] names = new String[genres.length() + 1];
            final String[] ids = new String[names.length];
            names[0] = "全部主题";
            ids[0] = "";
            int checked = 0;
            for (int index = 1; index < names.length; index++) {
                final JSONObject item = genres.optJSONObject(index - 1);
                names[index] = item == null ? "" : item.optString("name");
                ids[index] = item == null ? "" : item.optString("id");
                if (genre.equals(ids[index])) {
                    checked = index;
                }
            }
            showAlert(alert()
                .setTitle("按主题探索")
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    genre = ids[which];
                    genreName = which == 0 ? "" : names[which];
                    resetLibrary();
                })
                .setNegativeButton("取消", null)
                .create());
        }

        private void filter(JSONArray options) {
            if (options.length() == 0) {
                error("暂时没有可筛选的标签");
                return;
            }
            final String[] names = new String[options.length()];
            final boolean[] checked = new boolean[names.length];
            for (int index = 0; index < names.length; index++) {
                names[index] = options.optString(index);
                checked[index] = tags.contains(names[index]);
            }
            // Choices are made on a copy, so cancelling leaves the active tags untouched. Clear
            // takes effect at once.
            final LinkedHashSet<String> selected = new LinkedHashSet<>(tags);
            showAlert(alert()
                .setTitle("标签筛选 · 同时匹配")
                .setMultiChoiceItems(names, checked, (dialog, which, value) -> {
                    // At most 10 tags at once. A row ticked beyond that is unticked again.
                    if (value && selected.size() >= 10) {
                        ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        toast("最多同时选择 10 个标签");
                    } else if (value) {
                        selected.add(names[which]);
                    } else {
                        selected.remove(names[which]);
                    }
                })
                .setNeutralButton("清空", (dialog, which) -> {
                    tags.clear();
                    resetLibrary();
                })
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", (dialog, which) -> {
                    tags.clear();
                    tags.addAll(selected);
                    resetLibrary();
                })
                .create());
        }

    }
}
