package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryWorld {

    private static final class Cover {
        final ImageView view; final String path; boolean requested;
        Cover(ImageView view, String path) { this.view = view; this.path = path; }
    }

    static final class Screen {
        final Activity a; final NativeApiClient api; final PanelDialog dialog; final Palette p = new Palette();
        LinearLayout root, bar, body; ScrollView scroll; int stamp; boolean returning, busy; Runnable back;
        private AlertDialog voicePicker; private boolean bookVoiceLoading;
        final ArrayList<Cover> covers = new ArrayList<>();
        final ArrayList<GlowCard> featuredCards;
        /**
         * A null book yields an empty View. With reflow the card stacks a full-width cover above
         * the text. Otherwise it puts a 100dp column holding an 86dp cover beside the text.
         */
        private View card(JSONObject w, boolean reflow) {
            if (w == null) return new View(a);
            GlowCard c = new GlowCard(a, p); c.setOrientation(reflow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            padding(c, a, reflow ? 0 : 10, reflow ? 0 : 10, reflow ? 0 : 10, reflow ? 2 : 10);
            FrameLayout art = coverArt(w, reflow ? 0 : 86); c.addView(art, new LinearLayout.LayoutParams(reflow ? FrameLayout.LayoutParams.MATCH_PARENT : dp(a, 100), LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout copy = column(a); padding(copy, a, 12, 5, 10, 6); c.addView(copy, new LinearLayout.LayoutParams(reflow ? FrameLayout.LayoutParams.MATCH_PARENT : 0, LinearLayout.LayoutParams.WRAP_CONTENT, reflow ? 0 : 1));
            TextView eyebrow = text(a, w.optString("category"), 11, p.primary, true); eyebrow.setMaxLines(1); copy.addView(eyebrow);
            TextView title = text(a, w.optString("title"), reflow ? 16 : 18, p.text, true); title.setMaxLines(reflow ? 2 : 1); title.setEllipsize(TextUtils.TruncateAt.END); copy.addView(title);
            TextView about = text(a, w.optString("description"), 12, p.muted, false); about.setMaxLines(2); about.setEllipsize(TextUtils.TruncateAt.END); copy.addView(about);
            // cast_count falls back to the length of reviewed_cast. For 3 identities, 5 roles and
            // 2 endings, the line reads "3 种身份 · 5 位角色 · 2 个结局". Zero counts are left out, and
            // open-ended books show "开放故事".
            int choices = array(w, "identity_options").length(), roles = w.optInt("cast_count", array(w, "reviewed_cast").length());
            copy(copy, (choices > 0 ? choices + " 种身份 · " : "") + (roles > 0 ? roles + " 位角色 · " : "") + ("open".equals(w.optString("ending_mode")) ? "开放故事" : w.optInt("endings_count") + " 个结局"), 12);
            if (featured(w)) markFeatured(c); c.setFocusable(true); c.setOnClickListener(v -> { remember(); details(w, rect(v), () -> library(true)); }); return c;
        }
        private FrameLayout coverArt(JSONObject w, int fixedDp) {
            FrameLayout holder = new FrameLayout(a); padding(holder, a, 6, 6, 6, 7);
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{p.panel, p.glass}); bg.setCornerRadius(dp(a, 13)); holder.setBackground(bg);
            ImageView art = cover(w, fixedDp); holder.addView(art, new FrameLayout.LayoutParams(fixedDp > 0 ? dp(a, fixedDp) : FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The 11 colour stops are spread evenly across the width. Only the first tenth goes
            // from dark to light, and everything from 20% onward is transparent.
            art.setForeground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x53000000, 0x33ffffff, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
            art.setElevation(dp(a, 2)); return holder;
        }

        private ImageView cover(JSONObject w, int fixedDp) {
            // Portrait 3:4 cover, capped at fixedDp when one is given.
            ImageView art = new ImageView(a) { @Override protected void onMeasure(int widthSpec, int heightSpec) { int width = MeasureSpec.getSize(widthSpec); if (fixedDp > 0) width = Math.min(width, dp(Screen.this.a, fixedDp)); super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(width * 4f / 3f), MeasureSpec.EXACTLY)); } };
            art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            GradientDrawable round = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{p.glass, p.panel, p.bg}); round.setCornerRadius(dp(a, 12));
            art.setBackground(round); art.setClipToOutline(true); art.setImageDrawable(new Placeholder(p));
            // Only covers with a non-empty path are queued. The others keep the placeholder.
            String path = bookCover(w); if (!path.isEmpty()) covers.add(new Cover(art, path));
            return art;
        }
        private static String bookCover(JSONObject w) {
            return WorldbookCoverArt.path(w);
        }
        /**
         * Starts loading only the covers that are attached, shown and at least partly on screen,
         * and each cover at most once. Covers further down stay on their placeholder until a later
         * call finds them visible.
         */
        private void loadCovers() {
            for (Cover cover : covers) {
                if (cover.requested || !cover.view.isShown() || !cover.view.getLocalVisibleRect(new Rect())) continue;
                cover.requested = true; int runToken = stamp; String sessionKey = api.worldbookSessionKey();
                api.loadDrawable(cover.path, drawable -> {
                    // The stamp and session key are read before the request. A result that arrives
                    // after the screen was rebuilt or the session changed is dropped, and so is a
                    // null drawable.
                    if (WorldbookWorkspaceUi.alive(this, runToken, sessionKey) && drawable != null) {
                        WorldbookWorkspaceUi.showImage(cover.view, drawable);
                    }
                });
            }
        }

        /**
         * Only the unarchived "earth-online" book gets the featured treatment.
         */
        private boolean featured(JSONObject w) { return "earth-online".equals(w.optString("id")) && !w.optBoolean("archived"); }
        private void markFeatured(GlowCard c) { c.featured = true; featuredCards.add(c); }
        Dialog homeSearchDialog() { return dialog; }
        private void openDetails(JSONObject w, Runnable again) { details(w, null, again); }

        void renderPersonalHero(JSONObject w, Rect from, Runnable again) {
            fresh("世界书详情", again);
            GlowCard hero = new GlowCard(a, p); hero.setOrientation(LinearLayout.VERTICAL); padding(hero, a, 13, 13, 13, 14);
            hero.addView(coverArt(w, 180), new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            copy(hero, w.optString("category") + "  /  " + ("personal".equals(w.optString("source")) ? "私人世界书" : "内置世界书"), 13);
            heading(hero, w.optString("title"), 28);
            if (w.optBoolean("archived") || revised(w)) copy(hero, editionLabel(w), 13);
            copy(hero, w.optString("description"), 15);
            if (w.optInt("start_chapter") > 0) heading(hero, "从第 " + w.optInt("start_chapter") + " 章【故事段】开始这个故事", 17);
            int cast = w.optInt("cast_count", array(w, "reviewed_cast").length());
            copy(hero, w.optInt("nodes_count") + " 章 · " + (cast > 0 ? cast + " 位角色 · " : "")
                    + ("open".equals(w.optString("ending_mode")) ? "开放故事" : w.optInt("endings_count") + " 个结局")
                    + " · " + w.optInt("characters") + " 汉字", 13);
            JSONArray tags = array(w, "tags"); StringBuilder line = new StringBuilder();
            // Tags are joined with three spaces. For example, ["a","b"] becomes "#a   #b".
            for (int i = 0; i < tags.length(); i++) line.append(i > 0 ? "   " : "").append("#").append(tags.optString(i));
            copy(hero, line.toString(), 13); gap(body, hero, 12);
            JSONArray identities = array(w, "identity_options");
            if (identities.length() > 0) {
                LinearLayout box = section(); heading(box, identities.length() + " 种身份 · 不同剧情", 17);
                for (int i = 0; i < identities.length(); i++) {
                    JSONObject option = identities.optJSONObject(i);
                    if (option != null) { heading(box, option.optString("name"), 15); copy(box, option.optString("overview"), 13); }
                }
                gap(body, box, 10);
            }
            // The returning flag makes back collapse the hero only once, even if it is triggered
            // repeatedly.
            if (featured(w)) markFeatured(hero); back = () -> { if (returning) return; returning = true; collapse(hero, from, again); };
            bar.getChildAt(0).setOnClickListener(v -> back.run()); expand(hero, from);
            // When expanding from a tapped card, covers are loaded after the 235 ms animation,
            // because loadCovers skips views that are not yet shown. Without a source rect they
            // load at once.
            int token = stamp; scroll.postDelayed(() -> { if (current(token)) loadCovers(); }, from == null ? 0 : 235);
        }
        private void startBookChat(JSONObject w, Runnable returnToList) {
            launchBookChat(w, "", returnToList);
        }

        private void startBookChatAgain(JSONObject w, Runnable returnToList) {
            launchBookChat(w, "", returnToList);
        }

        private void rosterOrReplace(String removeUsername, JSONObject w, Runnable f) {
            // A null username opens the persona list at page 1 with an empty query. Otherwise the
            // given persona goes straight to replacement.
            if (removeUsername == null) roster(w, "", 1, f);
            else chooseReplacement(removeUsername, w, f, "当前人设");
        }

        private void loadPrivateBookDetails(JSONObject book, LinearLayout cast, LinearLayout actions, Runnable again) {
            int token = stamp; cast.removeAllViews(); loading(cast, "正在读取参与角色…");
            String bookId = book.optString("id");
            // The id is URL-encoded and followed by the version. For example, "my book" at version
            // 2 becomes "my%20book/2".
            String id = Uri.encode(bookId) + "/" + book.optInt("version");
            api.get("/api/story-worlds/books/" + id, r -> {
                if (!current(token)) return;
                JSONObject data = r.data.optJSONObject("book");
                if (r.isSuccessful() && data != null) {
                    renderBookCast(cast, data);
                    // The edit action is offered only when the server marks the book editable and
                    // the format is "chapters-v1".
                    if (data.optBoolean("editable") && "chapters-v1".equals(data.optString("format"))) {
                        gap(actions, NativeStoryWorld.button(a, p, "编辑自己创作的世界书", false,
                                () -> editPrivateBook(bookId, book.optInt("version"), again)), 4);
                    }
                    return;
                }
                cast.removeAllViews(); copy(cast, "未能读取参与角色，请重试。", 14);
                gap(cast, NativeStoryWorld.button(a, p, "重新读取参与角色", false,
                        () -> loadPrivateBookDetails(book, cast, actions, again)), 8);
            });
        }

        private void editPrivateBook(String bookId, int version, Runnable returnToList) {
            // busy blocks a second draft request while one is pending.
            if (busy) return;
            busy = true; int token = stamp; error("正在读取创作草稿…");
            api.get("/api/story-worlds/private-library/" + Uri.encode(bookId) + "/" + version, r -> {
                if (!current(token)) return; busy = false; error("");
                if (!r.isSuccessful()) { error(r.message("无法打开创作草稿，请刷新书架后重试。")); return; }
                JSONObject draft = r.data.optJSONObject("draft");
                // A false return means the draft cannot be edited here. After a save, the details
                // reopen only if the screen is still current.
                if (!NativeStoryWorld.openPrivateAuthor(a, api, draft, r.data.optJSONArray("cast_media"),
                        bookId, version, r.data.optLong("account_id"), saved -> {
                    if (current(token)) details(saved, null, returnToList);
                })) error("这本世界书目前无法在此编辑。");
            });
        }

        /**
         * Does nothing when the cast has no id, a picker is already open, a page is still loading,
         * or the owning dialog has closed. This keeps repeated taps from stacking pickers.
         */
        private void bookVoicePicker(JSONObject book, JSONObject cast, int after, AlertDialog ownerDialog, Runnable refresh) {
            int runToken = stamp; String speaker = cast.optString("id"); if (speaker.isEmpty() || voicePicker != null || bookVoiceLoading || !ownerDialog.isShowing()) return;
            String voiceUrl = "/api/story-worlds/books/" + Uri.encode(book.optString("id")) + "/" + book.optInt("version") + "/voices";
            bookVoiceLoading = true;
            api.get(voiceUrl + "?after=" + after, r -> {
                // The loading flag is cleared only after the stamp check passes. The owner dialog
                // and picker are checked again because either may have changed while the request
                // was running.
                if (!current(runToken)) return; bookVoiceLoading = false; if (!ownerDialog.isShowing() || voicePicker != null) return;
                if (!r.isSuccessful()) { toast(r.message("无法加载角色音色")); return; }
                JSONArray voices = array(r.data, "voices"); JSONObject savedMap = r.data.optJSONObject("preferences"); int savedProfile = savedMap == null ? 0 : savedMap.optInt(speaker);
                // Index 0 is always "default voice" with id 0, so no saved profile means row 0 is
                // checked. The labels and ids lists stay parallel, so a checked position maps
                // directly to ids.get(position).
                int checked = savedProfile == 0 ? 0 : -1; ArrayList<String> labels = new ArrayList<>(); ArrayList<Integer> ids = new ArrayList<>();
                labels.add("使用默认音色"); ids.add(0);
                for (int i = 0; i < voices.length(); i++) {
                    JSONObject voice = voices.optJSONObject(i); if (voice == null) continue; int profileId = voice.optInt("id");
                    if (profileId <= 0) continue; if (savedProfile == profileId) checked = ids.size();
                    labels.add(voice.optString("display_name", "音色 " + profileId)); ids.add(profileId);
                }
                // A saved voice missing from this page is kept as an extra choice.
                if (checked < 0) { checked = ids.size(); ids.add(savedProfile); labels.add("保留当前音色"); }
                int nextAfter = r.data.optInt("next_after");
                AlertDialog.Builder builder = alert().setTitle(cast.optString("name") + " · 角色声音")
                        .setSingleChoiceItems(labels.toArray(new String[0]), checked, null)
                        .setNegativeButton("取消", null).setPositiveButton("保存", null);
                // "More" appears while the server reports a next page. On the last page reached by
                // paging, the same button returns to the first page, because Math.max(0, 0)
                // requests after=0.
                if (nextAfter > 0 || after > 0) builder.setNeutralButton(nextAfter > 0 ? "更多音色" : "返回第一页", null);
                AlertDialog picker = builder.create(); voicePicker = picker;
                picker.setOnDismissListener(d -> { if (voicePicker == picker) voicePicker = null; });
                // Button listeners are attached only after the dialog is shown, because getButton
                // has nothing to return before that. Replacing the builder's null listeners also
                // keeps a tap from dismissing the picker on its own.
                showAlert(picker); if (nextAfter > 0 || after > 0) {
                    // voicePicker is cleared before dismiss so the recursive call gets past the
                    // "picker already open" guard. It cannot wait for the dismiss listener.
                    picker.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { voicePicker = null; picker.dismiss();
                        bookVoicePicker(book, cast, Math.max(0, nextAfter), ownerDialog, refresh); });
                }
                picker.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // A position below zero means no row is checked, so nothing is saved.
                    int position = picker.getListView().getCheckedItemPosition(); if (position < 0) return;
                    // While the save is in flight, every button is disabled and the picker cannot
                    // be cancelled. A failed save turns them all back on.
                    v.setEnabled(false); picker.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    Button skip = picker.getButton(AlertDialog.BUTTON_NEUTRAL); if (skip != null) skip.setEnabled(false); picker.setCancelable(false);
                    api.put(voiceUrl, NativeStoryWorld.json(new Object[]{"speaker", speaker, "profile_id", ids.get(position)}), save -> {
                        // A reply is ignored if this picker is no longer the current one, for
                        // example after paging replaced it.
                        if (!current(runToken) || voicePicker != picker) return;
                        if (save.isSuccessful()) { picker.dismiss(); toast("角色声音已保存"); refresh.run(); return; }
                        picker.setCancelable(true); v.setEnabled(true); picker.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        if (skip != null) skip.setEnabled(true); toast(save.message("保存音色失败，请重试"));
                    });
                });
            });
        }

        private void renderBookCast(LinearLayout host, JSONObject book) {
            host.removeAllViews(); castStrip(host, book, array(book, "reviewed_cast"), null);
        }

        private void roster(JSONObject w, String query, int page, Runnable f) {
            fresh("替换一位主要角色", f);
            copy(body, "可选：只在此替换版会话生效，保留原剧情规则和其他角色。原版存档不变。", 14);
            LinearLayout search = row(a); padding(search, a, 16, 0, 16, 8);
            // Each search restarts at page 1 with the trimmed query.
            EditText box = edit(a, p, "搜索我创建的人设", 80, false); box.setText(query); box.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // The search row is inserted at index 1 of root, so it sits between the first child
            // and the rest of the screen.
            search.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); Runnable run = () -> {
                hideKeys(box); roster(w, box.getText().toString().trim(), 1, f);
            };
            // Only the IME search action triggers a search. Other editor actions are passed on.
            box.setOnEditorActionListener((v, action, ev) -> { if (action != EditorInfo.IME_ACTION_SEARCH) return false; run.run(); return true; });
            search.addView(button(a, p, "搜索", false, run)); root.addView(search, 1); loading(body, "正在读取人设…"); int token = stamp;
            api.get("/api/story-worlds/personas?page=" + page + "&q=" + Uri.encode(query), r -> {
                if (!current(token)) return; body.removeAllViews(); if (!r.isSuccessful()) { failure(body, r, "无法读取人设", () -> roster(w, query, page, f)); return; }
                JSONArray items = array(r.data, "items"); if (items.length() == 0) copy(body, "没有匹配的人设。可先在人设页面创建一个。", 15);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i); if (item == null) continue;
                    String id = item.optString("id");
                    String name = item.optString("name", id);
                    gap(body, button(a, p, name + "  ›", false,
                            () -> chooseReplacementThenRoster(id, w, query, page, f, name)), 8);
                }
                LinearLayout pager = row(a);
                if (page > 1) pager.addView(button(a, p, "上一页", false, () -> roster(w, query, page - 1, f)));
                if (r.data.optBoolean("has_more")) pager.addView(button(a, p, "下一页", false, () -> roster(w, query, page + 1, f)));
                body.addView(pager);
            });
        }

        void chooseReplacementThenRoster(String personaUsername, JSONObject w, String query, int page,
                Runnable f, String preferredName) {
            // After a replacement, the user returns to the same query and page.
            chooseReplacement(personaUsername, w, () -> roster(w, query, page, f), preferredName);
        }

    }
}
