package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryWorld {
    private static final PathInterpolator EASE = new PathInterpolator(0.2F, 0.76F, 0.28F, 1.0F);

    static final class Screen {
        final Activity a;
        final NativeApiClient api;
        final ChatHost embedded;
        int stamp;
        final Palette p = new Palette();
        LinearLayout body;
        String source;
        int page;
        String query;
        final LinkedHashSet<String> tags = new LinkedHashSet<>();
        boolean busy;
        JSONObject activePlay;
        JSONObject playback;
        LinearLayout receiptActions;
        String storySession;
        TurnRecovery activeTurn;
        String talkId, talkKey;
        boolean closed;
        Runnable catalogSaveReturn;
        int libraryOffset;

        void newEditor(Runnable exit) {
            fresh("新建世界书", exit);
            loading(body, "正在准备默认草稿…", WorldbookWorkspaceUi.LoadShape.EDITOR);
            // The session stamp and owner key are captured now. The callback then gives up unless
            // alive() still accepts both after the reply arrives.
            int session = stamp;
            String owner = api.worldbookSessionKey();
            api.get("/api/story-worlds/drafts/template", response -> {
                if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
                long account = response.data.optLong("account_id");
                JSONObject defaults = response.data.optJSONObject("draft");
                // A missing account or draft template shows a failure with a retry that restarts
                // newEditor with the same exit.
                if (!response.isSuccessful() || account <= 0 || defaults == null) {
                    body.removeAllViews();
                    failure(body, response, "暂时无法新建世界书", () -> newEditor(exit));
                    return;
                }
                NativeStoryWorldAuthor editor = new NativeStoryWorldAuthor(this, exit, defaults,
                        null, null, account, item -> {
                        });
                editor.bindDraftRecovery(owner, false);
                editor.show();
            });
        }

        /** Lists the account's unfinished drafts with resume and delete actions. */
        private void showWorkingDrafts(int session, String owner, Runnable exit,
                                       NativeApiClient.Response response) {
            if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
            body.removeAllViews();
            long account = response.data.optLong("account_id");
            if (!response.isSuccessful() || account <= 0) {
                failure(body, response, "无法读取草稿", () -> workingDrafts(exit));
                return;
            }
            JSONArray items = NativeStoryWorld.array(response.data, "items");
            if (items.length() == 0) {
                copy(body, "没有未完成草稿。新建世界书并点击「保存草稿」，即可在这里继续编辑。", 15);
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id");
                int revision = item.optInt("revision");
                // Only well-formed draft ids are placed into request paths.
                if (!id.matches("[a-z0-9][a-z0-9_-]{0,63}") || revision < 1) continue;
                LinearLayout card = section();
                heading(card, item.optString("title", "未命名世界书"), 18);
                String updated = item.optString("updated_at");
                if (!updated.isEmpty()) copy(card, "更新：" + updated, 13);
                card.addView(NativeStoryWorld.button(a, p, "继续编辑", true,
                        () -> openWorkingDraft(id, session, owner, account, exit)));
                card.addView(NativeStoryWorld.button(a, p, "删除草稿", false, () -> {
                    // busy is checked here and again after confirmation, because another request
                    // can start while the dialog is open.
                    if (busy) return;
                    confirm("删除草稿？", "仅移除这份未完成草稿，不影响已保存的世界书。", "删除", () -> {
                        if (!WorldbookWorkspaceUi.alive(this, session, owner) || busy) return;
                        busy = true;
                        // Both revision and account travel with the delete, for example
                        // "/api/story-worlds/drafts/d1?revision=3&account_id=42".
                        api.delete("/api/story-worlds/drafts/" + id + "?revision=" + revision
                                + "&account_id=" + account, deleted -> {
                            if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
                            busy = false;
                            if (deleted.isSuccessful()) workingDrafts(exit);
                            else error(deleted.message("未能删除，请刷新草稿列表后再试。"));
                        });
                    });
                }));
                gap(body, card, 10);
            }
        }

        private void talk(String worldId, Runnable exit, JSONObject book, JSONObject run, EditText input) {
            // Sending is refused while busy, closed, expired, unable to compose, or without a
            // story session.
            if (closed || busy || storyExpired() || input == null || !canCompose()
                    || storySession.isEmpty()) return;
            String message = input.getText().toString().trim();
            if (message.isEmpty()) {
                input.setError("请输入消息");
                return;
            }
            // Length is counted in code points, so a character outside the Basic Multilingual
            // Plane counts once toward the 900 limit.
            if (message.codePointCount(0, message.length()) > 900) {
                input.setError("剧情消息最多 900 字");
                return;
            }
            discardHint();
            stopRoundVoice();
            lockReply(true);
            // The input and the embedded chat draft are cleared before the request is sent. The
            // text survives only in message and in the recovery object.
            input.setText("");
            if (embedded != null) embedded.storyDraft = "";
            // Resending the same message on the same run revision reuses its command id.
            String key = run.optString("id") + ":" + run.optInt("revision") + ":" + message;
            // A new UUID is made only when run id, revision or text change. For example, run "r1"
            // at revision 4 sending "hi" gives key "r1:4:hi" and keeps the same talkId on every
            // retry.
            if (!key.equals(talkKey)) {
                talkKey = key;
                talkId = UUID.randomUUID().toString();
            }
            TurnRecovery recovery = new TurnRecovery(worldId, exit, book, run, talkId, message, false);
            activeTurn = recovery;
            // submitting is set before begin() so the recovery starts in the submitting state.
            recovery.submitting = true;
            recovery.begin();
            scrollToStoryTail();
            JSONObject payload = runPayload(run);
            NativeStoryWorld.put(payload, "story_session_id", storySession);
            NativeStoryWorld.put(payload, "text", message);
            NativeStoryWorld.put(payload, "command_id", recovery.command);
            NativeStoryWorld.put(payload, "include_state", true);
            NativeStoryWorld.put(payload, "preview", true);
            api.post(chatPath(worldId, "/talk"), payload, recovery::submitted);
        }

        void openWorkingDraft(String draftId, int session, String owner, long account, Runnable exit) {
            if (busy) return;
            busy = true;
            error("正在打开草稿…");
            api.get("/api/story-worlds/drafts/" + draftId, response -> {
                if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
                busy = false;
                JSONObject draft = response.data.optJSONObject("draft");
                JSONObject entry = response.data.optJSONObject("entry");
                // The draft opens only when the response's account matches the account the list
                // was loaded for.
                if (response.isSuccessful() && response.data.optLong("account_id") == account
                        && draft != null && entry != null) {
                    NativeStoryWorldAuthor editor = new NativeStoryWorldAuthor(this,
                            () -> workingDrafts(exit), draft, null, null, account, item -> {
                            });
                    editor.resumeDraft(draftId, entry.optInt("revision"));
                    editor.show();
                    return;
                }
                error(response.message("草稿无法打开，请重试。"));
            });
        }

        /** Applies the story state returned with a reply, re-reading the play when it is missing. */
        private void applyReplyState(String worldId, Runnable exit, JSONObject run, JSONObject reply,
                                     int token) {
            JSONObject state = reply.optJSONObject("state");
            JSONObject latest = state == null ? null : state.optJSONObject("run");
            // The returned state is applied only when it describes the run that was sent. A
            // missing state or a different run id falls through to re-reading the play.
            if (latest != null && run.optString("id").equals(latest.optString("id"))) {
                // Read before any turns are appended, so the view follows new content only if the
                // reader was already at the bottom.
                boolean atTail = atStoryTail();
                activePlay = state;
                playback = latest.optJSONObject("playback");
                // A changed revision on a run that has not ended means a new scene. Only the first
                // opening turn for that revision is shown.
                if (latest.optInt("revision") != run.optInt("revision") && !latest.optBoolean("ended")) {
                    appendSceneMarker(latest);
                    JSONArray turns = NativeStoryWorld.array(latest, "turns");
                    for (int i = 0; i < turns.length(); i++) {
                        JSONObject turn = turns.optJSONObject(i);
                        if (turn != null && turn.optBoolean("opening")
                                && turn.optInt("revision") == latest.optInt("revision")) {
                            String speaker = appendStoredTurn(latest, turn);
                            if (!speaker.isEmpty()) showSpeaker(worldId, latest, speaker);
                            break;
                        }
                    }
                }
                if (latest.optBoolean("ended")) appendEnding(worldId, exit, state, latest);
                lockReply(false);
                showAction(reply);
                if (atTail) scrollToStoryTail();
                return;
            }
            lockReply(true);
            error("正在同步剧情…");
            // When the re-read returns the same run, it is stored as reply.state. The recursive
            // call then finds a matching run and takes the first branch, so it re-reads at most
            // once per call.
            readPlay(worldId, token, 0, response -> {
                if (response.isSuccessful() && response.data.optJSONObject("run") != null) {
                    JSONObject loaded = response.data.optJSONObject("run");
                    if (run.optString("id").equals(loaded.optString("id"))) {
                        NativeStoryWorld.put(reply, "state", response.data);
                        applyReplyState(worldId, exit, run, reply, token);
                        return;
                    }
                }
                // The refresh action removes its own button before retrying, so repeated failures
                // do not stack buttons.
                failureWithRefresh(response, "回复已保存，请重新读取剧情", () -> {
                    View refresh = receiptActions.findViewWithTag("story-refresh");
                    if (refresh != null) receiptActions.removeView(refresh);
                    applyReplyState(worldId, exit, run, reply, token);
                });
            });
        }

        void saveBook(JSONObject payload) {
            // Catalog-editor permission is checked both before sending and when the reply arrives.
            // If it is lost meanwhile, the reply is dropped.
            if (busy || !WorldbookShelves.allowCatalogEditor(this)) return;
            String owner = api.worldbookSessionKey();
            busy = true; error("正在校验并保存私人世界书…");
            int session = stamp;
            api.post("/api/story-worlds/books", payload, response -> {
                if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
                if (!WorldbookShelves.allowCatalogEditor(this)) return;
                // busy is cleared only after the session and permission checks pass.
                busy = false;
                JSONObject saved = response.data.optJSONObject("book");
                if (response.isSuccessful() && saved != null) openSavedBook(saved);
                else error(response.message("没能保存世界书，请检查节点是否连通"));
            });
        }

        void openSavedBook(JSONObject saved) {
            if (!WorldbookShelves.allowCatalogEditor(this)) return;
            // catalogSaveReturn is one-shot and is cleared before it runs. A save started from
            // inside it therefore falls through to the personal shelf.
            Runnable catalog = catalogSaveReturn;
            if (catalog != null) {
                catalogSaveReturn = null;
                catalog.run();
                return;
            }
            // Browsing state is reset to the first personal page with no query, tags or offset, so
            // Back from details lands on a fresh library.
            source = "personal";
            page = 1;
            query = "";
            tags.clear();
            libraryOffset = 0;
            details(saved, null, this::library);
        }

        AlertDialog.Builder alert() {
            return new AlertDialog.Builder(a, p.light
                    ? android.R.style.Theme_Material_Light_Dialog_Alert
                    : android.R.style.Theme_Material_Dialog_Alert);
        }

        /** Shows the dialog and colours its buttons with the theme's primary text colour. */
        void showAlert(AlertDialog dialog) {
            // Nothing is shown once the screen is closed or the activity is finishing or
            // destroyed.
            if (closed || a.isFinishing() || a.isDestroyed()) return;
            // The dialog is shown first because AlertDialog only creates its buttons on show().
            dialog.show();
            TypedArray attributes = dialog.getContext().obtainStyledAttributes(
                    new int[]{android.R.attr.textColorPrimary});
            // The finally block recycles the TypedArray on the early return as well.
            try {
                ColorStateList text = attributes.getColorStateList(0);
                if (text == null) return;
                for (int button : new int[]{DialogInterface.BUTTON_POSITIVE,
                        DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button view = dialog.getButton(button);
                    if (view != null) view.setTextColor(text);
                }
            } finally { attributes.recycle(); }
        }

        void confirm(String title, String body, String action, Runnable ok) {
            showAlert(alert().setTitle(title).setMessage(body).setNegativeButton("取消", null).setPositiveButton(action, (d, n) -> ok.run())
                    .create());
        }

        private View dialogPanel(AlertDialog dialog) {
            return dialog.getWindow() == null ? null : dialog.getWindow().findViewById(android.R.id.content);
        }

        /** Show a confirmation bubble and keep its scrim blocking until the bubble closes. */
        private void showAt(AlertDialog dialog, Rect source, Runnable positive) {
            if (!current(stamp)) return;
            boolean animate = canAnimate() && source != null;
            // Window animations are turned off and outside touches are ignored, so the custom
            // expand and collapse are the only motion. Every dismissal then goes through
            // closeAlert.
            if (animate && dialog.getWindow() != null) dialog.getWindow().setWindowAnimations(0);
            if (animate) dialog.setCanceledOnTouchOutside(false);
            showAlert(dialog);
            int session = stamp;
            if (animate) {
                expand(dialogPanel(dialog), source);
                // This replaces the default dismiss, so Cancel plays the collapse before the
                // dialog is removed.
                if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setOnClickListener(view -> closeAlert(dialog, source, null));
                // System Back is routed through the animated path too.
                dialog.setOnKeyListener((ignored, keyCode, event) -> {
                    if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                    // Both key actions for Back are consumed so the default cancel never runs. The
                    // close starts only on release.
                    if (event.getAction() == KeyEvent.ACTION_UP) closeAlert(dialog, source, null);
                    return true;
                });
            }
            // The positive action runs after the collapse, and only if the screen session is
            // unchanged by then.
            if (positive != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view ->
                        closeAlert(dialog, source, () -> { if (current(session)) positive.run(); }));
        }

        /** Play the reverse of {@link #expand} before the modal window is removed. */
        private void closeAlert(AlertDialog dialog, Rect source, Runnable after) {
            if (!dialog.isShowing()) return;
            View panel = dialogPanel(dialog);
            if (panel != null) {
                // The tag marks a close in progress, so a second tap or Back during the collapse
                // is ignored. expand also reads this tag so it does not start growing a panel that
                // is already closing.
                if (Boolean.TRUE.equals(panel.getTag())) return;
                panel.setTag(Boolean.TRUE);
            }
            // With no panel, collapse calls done at once and the dialog is dismissed without
            // animation.
            collapse(panel, source, () -> {
                dialog.dismiss();
                if (after != null) after.run();
            });
        }

        private void confirmAt(String title, String body, String action, Rect source,
                               Runnable ok) {
            showAt(alert().setTitle(title).setMessage(body).setNegativeButton("取消", null)
                    .setPositiveButton(action, null).create(), source, ok);
        }

        void toast(String text) {
            Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
        }

        LinearLayout section() {
            LinearLayout panel = column(a);
            panel.setBackground(shape(p.panel, p.edge, dp(a, 19)));
            padding(panel, a, 15, 12, 15, 14);
            return panel;
        }

        void heading(LinearLayout parent, String value, int size) {
            TextView label = text(a, value, size, p.text, true);
            padding(label, a, 0, 3, 0, 3);
            parent.addView(label);
        }

        void copy(LinearLayout parent, String value, int size) {
            // Empty text adds no view.
            if (value.isEmpty()) return;
            TextView label = text(a, value, size, p.muted, false);
            label.setLineSpacing(dp(a, 2), 1.08f);
            padding(label, a, 0, 4, 0, 4);
            parent.addView(label);
        }

        void gap(LinearLayout parent, View child, int marginDp) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams bottom = new LinearLayout.LayoutParams(-1, -2);
            bottom.bottomMargin = dp(a, marginDp);
            parent.addView(child, bottom);
        }

        /** Coordinates are captured on screen, including animation translations. */
        private Rect rect(View view) {
            // Screen coordinates are used so the source button and the dialog panel, which sit in
            // different windows, share one coordinate space.
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            return new Rect(location[0], location[1],
                    location[0] + view.getWidth(), location[1] + view.getHeight());
        }

        /** Map a source rectangle to translation and scale values for this view. */
        private float[] frame(View panel, Rect source) {
            // With pivots at 0,0 the result is {dx, dy, scaleX, scaleY} that lays the panel over
            // the source. Example: source (100,800) 200×60, panel on screen at (50,400) 600×300
            // with no translation gives {50, 400, 0.333, 0.2}. The current translation is added
            // back because the on-screen rect already includes it.
            if (panel == null || source == null || source.isEmpty()
                    || panel.getWidth() == 0 || panel.getHeight() == 0) return null;
            Rect local = rect(panel);
            return new float[]{
                    source.left - local.left + panel.getTranslationX(),
                    source.top - local.top + panel.getTranslationY(),
                    source.width() / (float) panel.getWidth(),
                    source.height() / (float) panel.getHeight()};
        }

        /** Invert the panel from its source button frame to the restored centred window. */
        private void expand(View panel, Rect source) {
            if (panel == null || source == null || source.isEmpty() || !canAnimate()) return;
            int session = stamp;
            // The panel stays invisible until its first pre-draw, when its laid-out size is known.
            // The listener removes itself, so this runs once.
            panel.setAlpha(0f);
            panel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    panel.getViewTreeObserver().removeOnPreDrawListener(this);
                    // A stale session or a close already in progress restores full opacity and
                    // skips the animation.
                    if (!current(session) || Boolean.TRUE.equals(panel.getTag())) {
                        panel.setAlpha(1f); return true;
                    }
                    float[] inverse = frame(panel, source);
                    if (inverse == null || !canAnimate()) { panel.setAlpha(1f); return true; }
                    panel.setPivotX(0f); panel.setPivotY(0f);
                    panel.setTranslationX(inverse[0]); panel.setTranslationY(inverse[1]);
                    panel.setScaleX(inverse[2]); panel.setScaleY(inverse[3]);
                    panel.setAlpha(.56f);
                    panel.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
                            .alpha(1f).setInterpolator(EASE).setDuration(275).withLayer().start();
                    return true;
                }
            });
        }

        /** Reverse the expansion, then run done. */
        private void collapse(View panel, Rect source, Runnable done) {
            int session = stamp;
            // A panel that is not visible on screen, or whose frame cannot be computed, is
            // dismissed without animating.
            if (!canAnimate() || panel == null
                    || !panel.getGlobalVisibleRect(new Rect())) { done.run(); return; }
            float[] inverse = frame(panel, source);
            if (inverse == null) { done.run(); return; }
            // Any running expand is cancelled so the collapse starts from the panel's current
            // position.
            panel.animate().cancel();
            panel.setPivotX(0f); panel.setPivotY(0f);
            panel.animate().translationX(inverse[0]).translationY(inverse[1])
                    .scaleX(inverse[2]).scaleY(inverse[3]).alpha(.35f)
                    .setInterpolator(new PathInterpolator(.42f, 0f, .72f, .44f))
                    .setDuration(195).withLayer().withEndAction(() -> {
                        // done is skipped if the screen session changed during the 195 ms
                        // animation.
                        if (current(session)) done.run();
                    }).start();
        }

        private void details(JSONObject book, Rect source, Runnable back) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        private void launchBookChat(JSONObject book, String preferredCharacterId,
                                    Runnable back) {
            WorldbookPersonalEntry.open(this, book, null, back);
        }
        private void details(JSONObject book, Rect source, Runnable back, Runnable play) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        private void plazaBook(JSONObject book, Rect source, long shown, Runnable back) {
            details(book, source, back);
        }

        void openCatalogDetails(JSONObject book, Rect source, Runnable back) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        void openCatalogDetails(JSONObject book, Rect source, Runnable back, Runnable gallery) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        void openHomeSearchDetails(JSONObject book, Rect source, Runnable back) {
            WorldbookPersonalEntry.openHome(this, book, source, back);
        }

        final void plazaDetails(JSONObject book, Rect source, Runnable back) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        void renderPersonalCast(LinearLayout content, JSONObject book) {
            renderBookCast(content, book);
        }

        void workingDrafts(Runnable exit) {
            HomeWorkingDrafts.showNative(this, exit);
        }
    }
}
