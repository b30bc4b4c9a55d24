package cn.ka587.xingling;

import android.app.Activity;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// The Screen nested class drives the story-world binding, save, revision and chat-history screens.
final class NativeStoryWorld {

    static final class Screen {
        ChatHost managementHost;
        /**
         * These are set by openStandalone and reset to "" when the standalone chat is left.
         */
        String standalonePersona;
        String historyRun;
        final Activity a;
        final Palette p = new Palette();
        final NativeApiClient api;
        LinearLayout bar;
        LinearLayout body;
        boolean busy;
        boolean closed;
        /**
         * Each redraw is expected to change stamp. Async callbacks compare the stamp they captured
         * with the current one to drop stale responses.
         */
        int stamp;
        String source;
        String query;
        /**
         * The insertion-ordered set keeps tag selection order and ignores duplicates.
         */
        final LinkedHashSet<String> tags =
                new LinkedHashSet<>();
        /**
         * The persona and callback are set by selectFor, consumed by leavePicker, and reset to
         * null by clearPicker.
         */
        String onlyPersona;
        Runnable afterSelection;

        JSONObject activePlay;
        String storyPersona;

        private void switchToRevision(
                String persona,
                Runnable after,
                JSONObject binding,
                JSONObject book
        ) {
            if (this.busy) return;
            this.busy = true;
            int expected = this.stamp;
            this.error("正在读取修订版…");
            this.api.get(
                    "/api/story-worlds/books/"
                            + Uri.encode(book.optString("id"))
                            + "/"
                            + book.optInt("latest_version"),
                    response -> {
                        // Busy is cleared before confirmBinding is called, because confirmBinding
                        // returns early while busy is set. The fetched revision is passed with no
                        // persona name, so the dialog says "当前人设".
                        if (!this.current(expected)) return;
                        this.busy = false;
                        this.error("");
                        JSONObject revision =
                                response.data.optJSONObject("book");
                        if (!response.isSuccessful() || revision == null) {
                            this.error(response.message("无法读取修订版，请重试"));
                            return;
                        }
                        this.confirmBinding(
                                persona,
                                revision,
                                after,
                                null,
                                binding
                        );
                    });
        }

        private void chooseReplacement(
                String persona,
                JSONObject book,
                Runnable after,
                String personaLabel
        ) {
            // Only the busy flag is checked here. Launching happens only after the replacement is
            // confirmed.
            if (this.busy) return;
            this.confirm(
                    "使用「" + personaLabel + "」游玩",
                    "只替换这本书开场的一位主要角色。其剧情身份和推进规则不变，其他角色与原版存档不受影响。",
                    "打开替换版",
                    () -> launchBookChat(book, persona, after)
            );
        }

        private void bind(
                String persona,
                JSONObject book,
                Runnable after,
                String personaName
        ) {
            // The stamp is read before the busy check. A request that is refused never uses it.
            int expected = this.stamp;
            if (this.busy) return;
            this.busy = true;
            this.error("正在核对当前绑定…");
            this.api.get(
                    this.personPath(persona) + "/binding",
                    response -> {
                        // The response is ignored if the screen has been redrawn since the
                        // request. Busy has to be false again before confirmBinding runs its own
                        // busy check.
                        if (!this.current(expected)) return;
                        this.busy = false;
                        this.error("");
                        JSONObject binding =
                                response.data.optJSONObject("binding");
                        if (!response.isSuccessful() || binding == null) {
                            this.error(
                                    response.message(
                                            "无法获取绑定，请重试"));
                            return;
                        }
                        this.confirmBinding(
                                persona,
                                book,
                                after,
                                personaName,
                                binding
                        );
                    });
        }

        private void confirmBinding(
                String persona,
                JSONObject book,
                Runnable after,
                String personaName,
                JSONObject binding
        ) {
            // Confirming for the edition that is already bound skips the dialog and goes straight
            // back into play. Callers must clear busy first, or this returns without doing
            // anything.
            if (this.busy) return;
            JSONObject currentBook = binding.optJSONObject("book");
            if (NativeStoryWorld.sameEdition(currentBook, book)) {
                this.clearPicker();
                this.play(persona, after);
                return;
            }
            String target =
                    personaName == null
                            ? "当前人设"
                            : personaName;
            boolean archived =
                    book != null && book.optBoolean("archived");
            // Titles and bodies are chosen in the same order: no book means unbinding, then
            // archived, then revised, then first binding, and otherwise switching books.
            String title =
                    book == null
                            ? "解除剧情世界书？"
                            : archived
                                    ? "继续旧版存档？"
                                    : "绑定《" + book.optString("title") + "》？";
            String body =
                    book == null
                            ? "会退出世界书模式，已保存的进度不会删除。"
                            : archived
                                    ? "将继续《"
                                    + book.optString("title")
                                    + "》的"
                                    + NativeStoryWorld.editionLabel(book)
                                    + "存档。其他版本的进度不会受影响。"
                                    : NativeStoryWorld.revised(book)
                                    ? "将绑定《"
                                    + book.optString("title")
                                    + "》"
                                    + NativeStoryWorld.editionLabel(book)
                                    + "。修订版使用独立存档，不继承或覆盖旧版进度；如已有修订版存档，会继续上一次进度。你可以随时从「剧情存档」返回旧版。"
                                    : currentBook == null
                                    ? "绑定给「"
                                    + target
                                    + "」后可选择进入剧情。"
                                    : "「"
                                    + target
                                    + "」当前绑定《"
                                    + currentBook.optString("title")
                                    + "》。换书不会删除已有存档。";
            // The stamp is taken when the dialog opens, not when it is confirmed. A confirmation
            // that arrives after the screen has moved on is dropped.
            int expected = this.stamp;
            this.confirm(
                    title,
                    body,
                    book == null ? "解除绑定" : "确认绑定",
                    () -> {
                        if (!this.current(expected) || this.busy) return;
                        this.busy = true;
                        this.error("正在保存绑定…");
                        // With no book, this sends JSONObject.NULL for both book_id and version,
                        // which asks the server to remove the binding. The binding's revision is
                        // sent back exactly as it was read.
                        JSONObject payload =
                                NativeStoryWorld.json(
                                        "book_id",
                                        book == null
                                                ? JSONObject.NULL
                                                : book.optString("id"),
                                        "version",
                                        book == null
                                                ? JSONObject.NULL
                                                : book.optInt("version"),
                                        "revision",
                                        binding.optInt("revision"));
                        this.api.put(
                                this.personPath(persona)
                                        + "/binding",
                                payload,
                                response -> {
                                    if (!this.current(expected)) {
                                        return;
                                    }
                                    this.busy = false;
                                    if (!response.isSuccessful()) {
                                        this.error(
                                                response.message("未能保存绑定，请再试"));
                                        return;
                                    }
                                    this.clearPicker();
                                    // When opened from a chat host, the host's story is always
                                    // closed. Binding a book then leaves this screen and re-enters
                                    // the host. Unbinding stays here and returns to play.
                                    if (this.managementHost != null) {
                                        ChatHost host = this.managementHost;
                                        if (host.story != null) {
                                            host.story.close();
                                        }
                                        if (book != null) {
                                            this.close();
                                            host.enter(true);
                                        } else {
                                            this.play(persona, after);
                                        }
                                    } else {
                                        this.play(persona, after);
                                    }
                                });
                    }
            );
        }

        private void saves(String persona, Runnable after, int page) {
            this.fresh("剧情存档", () -> this.play(persona, after));
            this.loading(this.body, "正在读取剧情存档…");
            int expected = this.stamp;
            this.bar.addView(
                    NativeStoryWorld.button(
                            this.a,
                            this.p,
                            "刷新列表",
                            false,
                            () -> {
                                // Refresh reloads the same page and is ignored while a request is
                                // in flight.
                                if (!this.busy) this.saves(persona, after, page);
                            }));
            // The path from chatPath is expected to already carry a query string, since the page
            // is added with "&".
            this.api.get(
                    this.chatPath(persona, "/saves") + "&page=" + page,
                    response -> {
                        if (!this.current(expected)) return;
                        this.body.removeAllViews();
                        JSONObject current =
                                response.data.optJSONObject("binding");
                        if (!response.isSuccessful() || current == null) {
                            this.failure(
                                    this.body,
                                    response,
                                    "无法读取存档列表",
                                    () -> this.saves(persona, after, page));
                            return;
                        }
                        this.copy(
                                this.body,
                                "各书和各版本独立保存。切换版本不会覆盖原来的进度。",
                                14);
                        JSONArray items =
                                NativeStoryWorld.array(response.data, "items");
                        // Page 1 and later pages get different empty messages. An empty later page
                        // can happen when saves shift between requests.
                        if (items.length() == 0) {
                            LinearLayout empty = this.section();
                            this.copy(
                                    empty,
                                    page == 1 ? "暂无剧情存档，开启故事后会自动保存进度。" : "这一页暂无存档。",
                                    15);
                            this.gap(this.body, empty, 10);
                        }
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject save = items.optJSONObject(i);
                            if (save == null) continue;
                            JSONObject book =
                                    save.optJSONObject("book");
                            LinearLayout card = this.section();
                            String progress = NativeStoryWorld.storyPosition(book, save);
                            // A save whose book is missing still gets a card, but with no action
                            // button. Its version and progress stay visible.
                            if (book == null) {
                                this.heading(card, "暂不可用的存档", 18);
                                this.copy(
                                        card,
                                        "v"
                                                + save.optInt("version")
                                                + " · "
                                                + progress
                                                + "。此版本暂不可用，存档未被删除。",
                                        13);
                                this.gap(this.body, card, 10);
                                continue;
                            }
                            // A save is current when it is the same edition as the book in the
                            // binding returned alongside the list.
                            boolean isCurrent =
                                    NativeStoryWorld.sameEdition(
                                            book,
                                            current.optJSONObject(
                                                    "book"));
                            this.heading(
                                    card,
                                    book.optString("title"),
                                    18);
                            this.copy(
                                    card,
                                    NativeStoryWorld.editionLabel(book)
                                            + "　·　"
                                            + progress
                                            + (isCurrent ? "　·　当前绑定" : ""),
                                    13);
                            Button action =
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            isCurrent
                                                    ? "返回当前剧情"
                                                    : book.optBoolean("archived")
                                                    ? "继续旧版"
                                                    : "继续此存档",
                                            !isCurrent,
                                            () -> {
                                                if (this.busy) return;
                                                // The current save goes back to the host's chat, or
                                                // to play when there is no host. Any other save goes
                                                // through the rebinding dialog, using the binding
                                                // from this response.
                                                if (isCurrent
                                                        && this.managementHost != null) {
                                                    ChatHost host = this.managementHost;
                                                    this.close();
                                                    host.enter();
                                                } else if (isCurrent) {
                                                    this.play(persona, after);
                                                } else {
                                                    this.confirmBinding(persona, book, after, null, current);
                                                }
                                            });
                            card.addView(action);
                            this.gap(this.body, card, 10);
                        }
                        LinearLayout paging = NativeStoryWorld.row(this.a);
                        // 17 is Gravity.CENTER.
                        paging.setGravity(17);
                        // "Previous" appears from page 2 onward, and "next" only when the server
                        // reports has_more. The row is added only if it holds at least one button.
                        if (page > 1) {
                            paging.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "上一页",
                                            false,
                                            () -> {
                                                if (!this.busy)
                                                    this.saves(
                                                            persona,
                                                            after,
                                                            page - 1);
                                            }));
                        }
                        if (response.data.optBoolean("has_more")) {
                            paging.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "下一页",
                                            false,
                                            () -> {
                                                if (!this.busy)
                                                    this.saves(
                                                            persona,
                                                            after,
                                                            page + 1);
                                            }));
                        }
                        if (paging.getChildCount() > 0)
                            this.body.addView(paging);
                    });
        }

        void worldbookClearPicker() {
            this.clearPicker();
        }

        void worldbookStart(String session, JSONObject payload, Runnable after) {
            // Start is accepted only for the persona the story is showing, and only before the
            // active play has a run. Anything else is ignored silently.
            if (this.activePlay == null
                    || this.activePlay.optJSONObject("run") != null
                    || !session.equals(this.storyPersona)) return;
            this.progress(session, "start", payload, after);
        }

        private void leavePicker() {
            // Both fields are read before clearPicker sets them to null.
            String target = this.onlyPersona;
            Runnable back = this.afterSelection;
            this.clearPicker();
            this.play(target, back);
        }

        private void clearPicker() {
            this.onlyPersona = null;
            this.afterSelection = null;
        }

        /**
         * Picking for one persona resets the library filters to all sources, no tags and an empty
         * query before reloading.
         */
        private void selectFor(String persona, Runnable after) {
            this.onlyPersona = persona;
            this.afterSelection = after;
            this.source = "all";
            this.tags.clear();
            this.query = "";
            this.resetLibrary();
        }

        void launchWorldbookChat(String path, JSONObject payload, Runnable after) {
            if (this.closed || this.busy) return;
            int expected = this.stamp;
            // The session key is captured with the stamp. The reply is dropped if either has
            // changed by the time it arrives.
            String scope = this.api.worldbookSessionKey();
            this.busy = true;
            this.error("正在准备剧情会话…");
            this.api.post(
                    path,
                    payload,
                    response -> {
                        if (!WorldbookWorkspaceUi.alive(this, expected, scope)) return;
                        this.busy = false;
                        String session =
                                response.data.optString("persona_id");
                        // Only a persona id of "worldbook-" followed by 32 lowercase hex digits is
                        // opened. Anything else is reported as unavailable. The new session opens
                        // with an empty run id.
                        if (!response.isSuccessful()
                                || !session.matches("worldbook-[a-f0-9]{32}")) {
                            this.error(response.message("剧情会话暂时不可用，请重试。"));
                            return;
                        }
                        this.openStandalone(session, "", after);
                    });
        }

        /**
         * After must not be null. Leaving the session releases story presence and resets both
         * standalone fields to "" before after runs.
         */
        void openStandalone(String session, String runId, Runnable after) {
            this.standalonePersona = session;
            this.historyRun = runId;
            this.play(
                    session,
                    () -> {
                        this.releaseStoryPresence();
                        this.standalonePersona = "";
                        this.historyRun = "";
                        after.run();
                    });
        }

        void chatHistory(int page, Runnable after) {
            this.fresh("世界书聊天", after);
            this.loading(this.body, "正在读取聊过的世界书…");
            int expected = this.stamp;
            String scope = this.api.worldbookSessionKey();
            this.api.get(
                    "/api/story-worlds/chat-history?page=" + page,
                    response -> {
                        if (!WorldbookWorkspaceUi.alive(this, expected, scope)) return;
                        this.body.removeAllViews();
                        if (!response.isSuccessful()) {
                            this.failure(
                                    this.body,
                                    response,
                                    "聊天记录暂时无法读取",
                                    () -> this.chatHistory(page, after));
                            return;
                        }
                        JSONArray items =
                                NativeStoryWorld.array(
                                        response.data,
                                        "items");
                        if (items.length() == 0) {
                            this.copy(
                                    this.body,
                                    "还没有世界书聊天记录。发送一条剧情消息后，就可以在这里继续聊。",
                                    15);
                        }
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item == null) continue;
                            String persona =
                                    item.optString("persona_id");
                            String run =
                                    item.optString("run_id");
                            String title =
                                    item.optString("title", "世界书");
                            // Entries whose persona or run id fail recentChatId are skipped
                            // without a card.
                            if (!NativeStoryWorld.recentChatId(persona, run)) continue;
                            LinearLayout card =
                                    this.section();
                            this.heading(card, title, 18);
                            card.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "打开存档",
                                            true,
                                            () -> this.openStandalone(persona, run, () -> this.chatHistory(page, after))));
                            this.gap(this.body, card, 8);
                        }
                        if (page > 1) {
                            this.body.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "上一页",
                                            false,
                                            () -> this.chatHistory(page - 1, after)));
                        }
                        // A missing next_page reads as 0. "Next" is shown only when the server
                        // names a page beyond this one.
                        int nextPage = response.data.optInt("next_page", 0);
                        if (nextPage > page) {
                            this.body.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "下一页",
                                            false,
                                            () -> this.chatHistory(nextPage, after)));
                        }
                    });
        }
    }

}
