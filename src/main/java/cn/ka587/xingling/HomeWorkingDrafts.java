/*
 * Lists, opens, saves and deletes world-book working drafts, combining the server's draft list
 * with the device's local checkpoints. A user reaches the list through attach, which adds a button
 * to a shelf page, or through showNative. show fetches the cloud list and settles which account is
 * verified, then loads that account's checkpoints, and render builds one card per draft. Opening a
 * card passes the draft to NativeStoryWorldAuthor or HomeChapterAuthor. addSave puts a save button
 * on HomeChapterAuthor pages, and that save sends a PUT that must advance the revision by exactly
 * one. Every async callback checks the screen stamp, and most also check the session, while
 * screen.busy keeps a second operation from starting until the first one finishes.
 */
package cn.ka587.xingling;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance drives one draft-list screen bound to the session and account it was created with.
 * The static members serve the save button and the shelf entry point.
 */
final class HomeWorkingDrafts {
    /**
     * Base endpoint: the GET lists drafts, and each single-draft URL appends "/" plus the draft
     * id.
     */
    private static final String PATH = "/api/story-worlds/drafts";
    private static final String SAVED = "草稿已保存。可在「我的世界书 → 世界书草稿」继续编辑。";
    private final NativeStoryWorld.Screen screen;
    private final String session;
    private final Runnable returnTo;
    /**
     * Chooses which editor edit opens: NativeStoryWorldAuthor when true, otherwise
     * HomeChapterAuthor with a shelf Creation.
     */
    private final boolean nativeAuthor;
    /**
     * A value of 0 means no account is verified yet. show sets it from a usable cloud response and
     * clears it on authentication failures, and this value chooses whose local checkpoints are
     * listed.
     */
    private long verifiedAccount;

    /**
     * Tracks the server identity of a draft being saved: revision is the last revision the server
     * confirmed, so each save sends it and expects one more back.
     */
    static final class State {
        final String id;
        int revision;

        State(String id, int revision) {
            this.id = id;
            this.revision = revision;
        }

        /**
         * The id is a random UUID with its dashes removed, which gives 32 hex characters, and
         * revision 0 marks a draft never confirmed by the server.
         */
        static State fresh() {
            return new State(UUID.randomUUID().toString().replace("-", ""), 0);
        }
    }

    /**
     * For example, "/api/story-worlds/drafts/abc" and "/api/story-worlds/drafts?x=1" match, but
     * "/api/story-worlds/draftsX" does not.
     */
    static boolean isRoute(String endpoint) {
        return endpoint != null && (endpoint.equals(PATH) || endpoint.startsWith(PATH + "/")
                || endpoint.startsWith(PATH + "?"));
    }

    static void addSave(LinearLayout page, HomeChapterAuthor author, NativeStoryWorld.Screen screen,
            JSONObject draft, ArrayList<JSONObject> nodes, long account, State state) {
        HomeWorldbookShelf.Creation shelf = screen.homeShelfCreation;
        // The button is added only while a shelf creation exists for this same account, so drafts
        // are never saved under another account.
        if (shelf == null || shelf.account != account) return;
        Button save = control(screen, "保存草稿", () -> save(author, screen, draft, nodes, shelf, state));
        save.setTag("worldbook-save-working-draft");
        WorldbookNativeUi.add(page, save, 0);
    }

    private static void save(HomeChapterAuthor author, NativeStoryWorld.Screen screen, JSONObject draft,
            ArrayList<JSONObject> nodes, HomeWorldbookShelf.Creation shelf, State state) {
        // The checks are repeated at click time because the screen may have become busy or
        // switched to another creation since the button was built.
        if (screen.busy || screen.homeShelfCreation != shelf
                || !HomeWorldbookShelf.allowCatalogEditor(screen)) return;
        int stamp = screen.stamp;
        if (!screen.current(stamp)) return;
        // Copies the current node list into the draft object before measuring it, so the size
        // check and the body both reflect the latest edits.
        NativeStoryWorld.put(draft, "nodes", new JSONArray(nodes));
        int bytes = draft.toString().getBytes(StandardCharsets.UTF_8).length;
        // The limit counts UTF-8 bytes, not characters. Most Chinese characters take 3 bytes, so
        // about 316,000 of them already pass 950,000.
        if (bytes > 950000) {
            screen.error("草稿不能超过 950 KB。");
            return;
        }
        // The revision is captured here so the response is checked against the revision actually
        // sent, not one changed later.
        int revision = state.revision;
        JSONObject body = NativeStoryWorld.json("account_id", shelf.account,
                "draft", draft, "revision", revision);
        screen.hideKeys(screen.root);
        screen.busy = true;
        ArrayList<View> controls = new ArrayList<>();
        // freeze disables the screen's controls and collects them in this list, so the callback
        // can turn exactly those back on.
        HomeChapterAuthor.freeze(screen.root, controls);
        screen.notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        screen.error("正在保存草稿…");
        screen.api.put(PATH + "/" + state.id, body, response -> {
            if (!screen.current(stamp) || screen.homeShelfCreation != shelf
                    || !HomeWorldbookShelf.allowCatalogEditor(screen)) return;
            screen.busy = false;
            for (View view : controls) view.setEnabled(true);
            JSONObject entry = response.data == null ? null : response.data.optJSONObject("entry");
            // Success needs the same account, the same id and a revision exactly one higher than
            // the one sent. For example, sending 3 must return 4, and any other result counts as a
            // failed save.
            if (!response.isSuccessful() || entry == null
                    || response.data.optLong("account_id") != shelf.account
                    || !state.id.equals(entry.optString("id"))
                    || entry.optInt("revision") != revision + 1) {
                screen.error(response.message("草稿未保存；当前输入仍保留，可以重试。"));
                return;
            }
            author.workingDraftSaved();
            // The stored revision moves forward only on success, so a retry after a failure sends
            // the same revision again.
            state.revision = entry.optInt("revision");
            screen.error(SAVED);
        });
    }

    /**
     * Inserts the drafts button at the given index with 12dp side margins. shelf.added is read at
     * click time so going back restores the shelf in that same mode.
     */
    static void attach(HomeWorldbookShelf.Shelf shelf, LinearLayout page, int index) {
        NativeStoryWorld.Screen screen = shelf.screen;
        Button drafts = control(screen, "世界书草稿", () -> {
            if (!screen.current(shelf.stamp) || screen.busy) return;
            boolean added = shelf.added;
            new HomeWorkingDrafts(screen, shelf.session, shelf.account, () -> shelf.show(added),
                    false).show();
        });
        drafts.setTag("worldbook-working-drafts");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(WorldbookNativeUi.dp(screen.a, 12));
        params.setMarginEnd(WorldbookNativeUi.dp(screen.a, 12));
        page.addView(drafts, index, params);
    }

    static void showNative(NativeStoryWorld.Screen screen, Runnable back) {
        // The account passed in is 0, so the first usable cloud response decides which account is
        // verified.
        new HomeWorkingDrafts(screen, screen.api.worldbookSessionKey(), 0, back, true).show();
    }

    private HomeWorkingDrafts(NativeStoryWorld.Screen screen, String session, long verifiedAccount,
            Runnable returnTo, boolean nativeAuthor) {
        this.screen = screen;
        this.session = session;
        this.verifiedAccount = verifiedAccount;
        this.returnTo = returnTo;
        this.nativeAuthor = nativeAuthor;
    }

    private boolean sessionValid() {
        return WorldbookNativeUi.sameSession(screen.api, session);
    }

    /**
     * A stale stamp only returns false, but a changed session also closes the screen, so no
     * callback keeps working under a different login.
     */
    private boolean current(int stamp) {
        if (!screen.current(stamp)) return false;
        if (sessionValid()) return true;
        screen.close();
        return false;
    }

    /**
     * Goes back only while the session is unchanged, otherwise it closes the screen.
     */
    private void back() {
        if (sessionValid()) returnTo.run();
        else screen.close();
    }

    private void show() {
        if (!sessionValid()) {
            screen.close();
            return;
        }
        // Resets the screen with this title and wires the back action to back().
        screen.fresh("世界书草稿", this::back);
        screen.notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        screen.loading(screen.body, "正在读取草稿…");
        int stamp = screen.stamp;
        screen.api.get(PATH, response -> {
            if (!current(stamp)) return;
            long cloudAccount = response.data == null ? 0 : response.data.optLong("account_id");
            JSONArray cloud = response.data == null ? null : response.data.optJSONArray("items");
            // A mismatch counts only when both accounts are known, so a response without
            // account_id cannot close the screen.
            boolean ownerChanged = cloudAccount > 0 && verifiedAccount > 0
                    && cloudAccount != verifiedAccount;
            if (ownerChanged) {
                screen.close();
                return;
            }
            boolean cloudUsable = response.isSuccessful() && cloudAccount > 0 && cloud != null;
            if (cloudUsable) verifiedAccount = cloudAccount;
            // Authentication failures clear the account, which makes the checkpoint list below
            // empty of any account's drafts and shows the hint to log in.
            if (response.authenticationRequired || response.status == 401 || response.status == 403) {
                verifiedAccount = 0;
            }
            // The account is copied into a local variable so the nested callbacks use the value
            // fixed at this point.
            long checkpointAccount = verifiedAccount;
            WorldbookDraftCheckpoint.list(screen.a, checkpointAccount,
                    checkpoints -> {
                        if (!current(stamp)) return;
                        screen.body.removeAllViews();
                        // On failure, the error, an optional hint and a retry button come first.
                        // render still runs with an empty cloud list so local checkpoints stay
                        // reachable.
                        if (!cloudUsable) {
                    screen.copy(screen.body, response.message("无法读取草稿，请重试。"), 15);
                    if (checkpointAccount <= 0) {
                        screen.copy(screen.body, "登录账号验证后才会显示该账号的本机草稿。",
                                14);
                    }
                    screen.gap(screen.body, control(screen, "重试", this::show), 8);
                        }
                        render(stamp, checkpointAccount, cloudUsable ? cloud : new JSONArray(),
                                checkpoints, cloudUsable);
                    });
        });
    }

    private void render(int stamp, long account, JSONArray cloud,
            ArrayList<WorldbookDraftCheckpoint.Entry> checkpoints, boolean cloudUsable) {
        // Maps each valid cloud id to its positive revision, so each checkpoint can be compared
        // with its cloud copy.
        HashMap<String, Integer> cloudRevisions = new HashMap<>();
        for (int index = 0; index < cloud.length(); index++) {
            JSONObject item = cloud.optJSONObject(index);
            if (item != null && WorldbookDraftCheckpoint.validId(item.optString("id"))
                    && item.optInt("revision") > 0) {
                cloudRevisions.put(item.optString("id"), item.optInt("revision"));
            }
        }
        // Holds the ids whose cloud card is skipped because the local checkpoint card already
        // stands for that draft.
        HashSet<String> hiddenCheckpoints = new HashSet<>();
        int rendered = 0;
        for (WorldbookDraftCheckpoint.Entry checkpoint : checkpoints) {
            String title = draftName(checkpoint.title);
            Integer cloudRevision = cloudRevisions.get(checkpoint.id);
            // A local checkpoint is stale only when the cloud holds a different revision of it.
            boolean stale = cloudRevision != null && cloudRevision != checkpoint.revision;
            // For example, cloud 5 with local 5 shows only the local card, while cloud 6 with
            // local 5 shows both cards, and the local one is marked as different.
            if (!stale) hiddenCheckpoints.add(checkpoint.id);
            renderCard(title, stale ? "本机未同步 · 与云端版本不同" : "本机未同步",
                    "删除本机草稿", () -> openLocal(stamp, account, checkpoint.id,
                            checkpoint.revision), () -> {
                        // Busy and stamp are checked again inside the confirm action, because the
                        // dialog may stay open while another operation starts.
                        if (!current(stamp) || screen.busy) return;
                        screen.confirm("删除本机草稿？",
                                "仅删除「" + title + "」在此设备的未同步修改，不删除云端草稿。",
                                "删除", () -> {
                                    if (!current(stamp) || screen.busy) return;
                                    screen.busy = true;
                                    WorldbookDraftCheckpoint.delete(screen.a, account,
                                            checkpoint.id, checkpoint.revision, deleted -> {
                                                if (!current(stamp)) return;
                                                screen.busy = false;
                                                // After a successful delete the whole list is
                                                // rebuilt with show, so a cloud card hidden by this
                                                // checkpoint can appear again.
                                                if (deleted) show();
                                                else screen.error("未能删除本机草稿，请重试。");
                                            });
                                });
            });
            rendered++;
        }
        // Cloud cards follow the local ones, skipping invalid ids, revisions below 1 and ids
        // already shown by a checkpoint.
        for (int index = 0; index < cloud.length(); index++) {
            JSONObject draft = cloud.optJSONObject(index);
            if (draft == null) continue;
            String id = draft.optString("id");
            int revision = draft.optInt("revision");
            if (!WorldbookDraftCheckpoint.validId(id) || revision < 1
                    || hiddenCheckpoints.contains(id)) continue;
            String title = draftName(draft.optString("title").trim());
            String updated = draft.optString("updated_at");
            renderCard(title, updated.isEmpty() ? "云端草稿" : "云端更新：" + updated,
                    "删除草稿", () -> open(stamp, account, id, revision), () -> {
                        if (!current(stamp) || screen.busy) return;
                        screen.confirm("删除草稿？",
                                "仅删除「" + title + "」的云端草稿，不影响已保存的世界书。",
                                "删除", () -> remove(stamp, account, id, revision));
                    });
            rendered++;
        }
        // The empty message appears only for a usable cloud response, because after a failure the
        // error text already fills the page.
        if (cloudUsable && rendered == 0) {
            screen.copy(screen.body, "没有未完成草稿。新建世界书后，未同步的修改会保存在本机。", 15);
        }
    }

    /**
     * A blank title is shown with a fixed placeholder name.
     */
    private static String draftName(String title) { return title.isEmpty() ? "未命名世界书" : title; }

    /**
     * Builds one card with a heading, a meta line, a resume button and a delete button. Their
     * content descriptions add the title so a screen reader can tell cards apart.
     */
    private void renderCard(String title, String meta, String removeText, Runnable edit,
            Runnable remove) {
        LinearLayout card = screen.section();
        WorldbookNativeUi.heading(card, screen.p, title, 0);
        screen.copy(card, meta, 13);
        Button resume = control(screen, "继续编辑", edit);
        resume.setContentDescription("继续编辑 · " + title + " · " + meta);
        card.addView(resume);
        Button delete = control(screen, removeText, remove);
        delete.setContentDescription(removeText + " · " + title);
        screen.gap(card, delete, 8);
        screen.gap(screen.body, card, 10);
    }

    /**
     * The listed revision picks the checkpoint to open, but the editor receives the revision
     * stored inside that checkpoint.
     */
    private void openLocal(int stamp, long account, String id, int revision) {
        if (!current(stamp) || screen.busy) return;
        screen.busy = true;
        screen.error("正在打开本机草稿…");
        WorldbookDraftCheckpoint.open(screen.a, account, id, revision, checkpoint -> {
            if (!current(stamp)) return;
            screen.busy = false;
            if (checkpoint == null) {
                screen.error("无法打开本机草稿，请刷新列表后重试。");
                return;
            }
            edit(account, id, checkpoint.optInt("revision"),
                    checkpoint.optJSONObject("draft"), true);
        });
    }

    /**
     * The server revision may be newer than the listed one. For example, listed 3 and fetched 4
     * opens, but fetched 2 is rejected because that copy is older than the list showed.
     */
    private void open(int stamp, long account, String id, int revision) {
        if (!current(stamp) || screen.busy) return;
        screen.busy = true;
        screen.error("正在打开草稿…");
        screen.api.get(PATH + "/" + id, response -> {
            if (!current(stamp)) return;
            screen.busy = false;
            JSONObject draft = response.data == null ? null
                    : response.data.optJSONObject("draft");
            JSONObject entry = response.data == null ? null
                    : response.data.optJSONObject("entry");
            if (!response.isSuccessful() || draft == null || entry == null
                    || response.data.optLong("account_id") != account
                    || !id.equals(entry.optString("id"))
                    || entry.optInt("revision") < revision) {
                screen.error(response.message("草稿无法打开，请刷新列表后重试。"));
                return;
            }
            edit(account, id, entry.optInt("revision"), draft, false);
        });
    }

    /**
     * The local flag goes only to the native author's draft recovery. The home editor is resumed
     * with the id and revision alone.
     */
    private void edit(long account, String id, int revision, JSONObject draft, boolean local) {
        if (nativeAuthor) {
            NativeStoryWorldAuthor author = new NativeStoryWorldAuthor(screen, this::show,
                    draft, null, null, account, cloud -> {});
            author.resumeDraft(id, revision);
            author.bindDraftRecovery(session, local);
            author.show();
            return;
        }
        // Registering the Creation on the screen is what makes addSave and save recognise this
        // editing session. The back action clears it only if it is still the active one.
        HomeWorldbookShelf.Creation shelf = new HomeWorldbookShelf.Creation(session, account);
        screen.homeShelfCreation = shelf;
        Runnable back = () -> {
            if (screen.homeShelfCreation == shelf && sessionValid()) {
                screen.homeShelfCreation = null;
                show();
            } else screen.close();
        };
        HomeChapterAuthor author = new HomeChapterAuthor(screen, back, draft, new JSONObject(),
                null, account, cloud -> HomeWorldbookShelf.finishCatalogEditor(screen));
        author.resumeWorkingDraft(id, revision);
        author.show();
    }

    private void remove(int stamp, long account, String id, int revision) {
        if (!current(stamp) || screen.busy) return;
        screen.busy = true;
        screen.error("正在删除草稿…");
        // The revision and account are sent as query parameters, and a failure keeps the list as
        // it is with an error message.
        screen.api.delete(PATH + "/" + id + "?revision=" + revision
                + "&account_id=" + account, response -> {
            if (!current(stamp)) return;
            screen.busy = false;
            if (response.isSuccessful()) show();
            else screen.error(response.message("未能删除，请刷新草稿列表后重试。"));
        });
    }

    /**
     * Every control gets at least a 48dp touch target, is made focusable and important for
     * accessibility, and shows a focus outline in the text colour.
     */
    private static Button control(NativeStoryWorld.Screen screen, String text, Runnable action) {
        Button button = NativeStoryWorld.button(screen.a, screen.p, text, false, action);
        int touch = WorldbookNativeUi.dp(screen.a, 48);
        button.setFocusable(true);
        button.setMinHeight(touch);
        button.setMinimumHeight(touch);
        button.setMinWidth(touch);
        button.setMinimumWidth(touch);
        button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setFocus(button, screen.p.text);
        return button;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the enabled-and-focused outline
     * must come before the empty set, which matches every other state.
     */
    static void setFocus(View view, int color) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable outline = new GradientDrawable();
        outline.setColor(Color.TRANSPARENT);
        outline.setCornerRadius(WorldbookNativeUi.dp(view.getContext(), 12));
        outline.setStroke(WorldbookNativeUi.dp(view.getContext(), 2), color);
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
                outline);
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        view.setForeground(drawable);
    }
}
