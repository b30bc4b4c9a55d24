/*
 * Binds a world book, and optionally one of its recommended cast combinations, to a persona, then
 * opens play for that persona. choose starts a Flow that records the screen stamp and API session
 * key, and each asynchronous callback calls active() so that results arriving for an outdated
 * screen or login are dropped. load reads the persona's current binding, then the chosen book
 * version with its recommendation saves, and shows a panel of options. select and confirm lead to
 * save, which PUTs the binding, and enter hands control to screen.play. screen.busy is set while a
 * request runs, so a second flow or save cannot start.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorldbookBinding {

    private WorldbookBinding() {
    }

    /**
     * Does nothing while the screen is busy, so a tap during another request cannot start a
     * parallel flow. A currentBook without an id turns the flow into an offer to unbind.
     */
    static void choose(NativeStoryWorld.Screen screen, String personaId, JSONObject currentBook, Runnable back,
            String contactName) {
        if (screen.busy) {
            return;
        }
        new Flow(screen, personaId, currentBook, back, contactName).load();
    }

    private static final class Flow {
        final NativeStoryWorld.Screen screen;
        final String persona;
        final Runnable back;
        final String name;
        /**
         * bookId and version name the target book version; an empty bookId means the flow unbinds,
         * and version falls back to 0 when currentBook is null.
         */
        final String bookId;
        final int version;
        /**
         * stamp and session are taken once here, and active() compares them against the live
         * screen and API for the rest of the flow.
         */
        final int stamp;
        final String session;
        final String path;
        JSONObject binding;
        WorldbookNativeUi.Panel panel;

        Flow(NativeStoryWorld.Screen screen, String personaId, JSONObject currentBook, Runnable back,
                String contactName) {
            this.screen = screen;
            persona = personaId;
            this.back = back;
            name = contactName == null || contactName.trim().isEmpty() ? "当前角色" : contactName;
            bookId = WorldbookNativeUi.getText(currentBook, "id");
            version = currentBook == null ? 0 : currentBook.optInt("version");
            stamp = screen.stamp;
            session = screen.api.worldbookSessionKey();
            // The persona id is URI-encoded so that spaces or slashes in it stay inside a single
            // path segment.
            path = "/api/story-worlds/personas/" + Uri.encode(personaId) + "/binding";
        }

        boolean active() {
            return screen.current(stamp) && WorldbookNativeUi.sameSession(screen.api, session);
        }

        void load() {
            if (!active()) {
                screen.error("请重新登录后再绑定世界书。");
                return;
            }
            // busy stays set across both nested requests. Each failure path and the detail
            // callback clear it before anything else can be tapped.
            screen.busy = true;
            screen.error("正在核对当前绑定…");
            screen.api.get(path, response -> {
                if (!active()) {
                    return;
                }
                binding = response.data.optJSONObject("binding");
                if (!WorldbookNativeUi.good(response, binding)) {
                    screen.busy = false;
                    screen.error(response.message("未能读取绑定，请重试"));
                    return;
                }
                // Unbind case: if no book is bound there is nothing to remove, so play opens
                // directly; otherwise the user confirms a save with an empty recommendation id.
                if (bookId.isEmpty()) {
                    screen.busy = false;
                    screen.error("");
                    if (binding.isNull("book")) {
                        enter();
                    } else {
                        confirm("", "解除绑定", "解除「" + name + "」的世界书绑定？已有剧情存档会保留。");
                    }
                    return;
                }
                // The exact version is requested, so the combinations offered belong to the
                // version that will be bound.
                screen.api.get("/api/story-worlds/books/" + Uri.encode(bookId) + "/" + version, detail -> {
                    if (!active()) {
                        return;
                    }
                    screen.busy = false;
                    JSONObject book = detail.data.optJSONObject("book");
                    if (!WorldbookNativeUi.good(detail, book)) {
                        screen.error(detail.message("未能读取世界书，请重试"));
                        return;
                    }
                    screen.error("");
                    String bookTitle = book.optString("title", "世界书");
                    JSONArray combinations = WorldbookNativeUi.list(detail.data, "recommendation_saves");
                    // A book with no recommendation saves skips the panel and binds the book
                    // alone.
                    if (combinations.length() == 0) {
                        select("", bookTitle, "");
                        return;
                    }
                    panel = new WorldbookNativeUi.Panel(screen.a, "选择剧情组合");
                    WorldbookNativeUi.note(
                            panel.body,
                            panel.p,
                            "绑定给「" + name + "」。组合只影响剧情中的角色外貌，不会替换聊天角色或删除存档。",
                            4
                    );
                    // The book-only option always comes first. Saves without an id are skipped, so
                    // the panel can end up holding only this option.
                    option("", "只绑定世界书", bookTitle, "");
                    for (int index = 0; index < combinations.length(); index++) {
                        JSONObject save = combinations.optJSONObject(index);
                        String saveId = WorldbookNativeUi.getText(save, "id");
                        if (!saveId.isEmpty()) {
                            String castNames = WorldbookRecommendations.castNames(WorldbookNativeUi.list(save, "cast"));
                            option(saveId, save.optString("title", bookTitle), bookTitle, castNames);
                        }
                    }
                    panel.show();
                });
            });
        }

        /**
         * All three values must match the server's binding: book id, version and recommendation
         * id. Example: binding has book b1, version 3 and recommendation_id "". With bookId b1,
         * version 3 and choice "", this returns true. It returns false when the binding's book is
         * null.
         */
        boolean already(String recommendationId) {
            JSONObject current = binding.optJSONObject("book");
            return current != null
                    && bookId.equals(WorldbookNativeUi.getText(current, "id"))
                    && version == current.optInt("version")
                    && recommendationId.equals(WorldbookNativeUi.getText(binding, "recommendation_id"));
        }

        void option(String recommendationId, String label, String bookTitle, String cast) {
            // Tags the option that matches the existing binding, so the user can see which choice
            // will skip saving.
            String currentText = already(recommendationId) ? " · 当前绑定" : "";
            Button button = WorldbookNativeUi.button(
                    screen.a,
                    panel.p,
                    label + currentText,
                    false,
                    () -> {
                        // The panel is dismissed first so it does not stay open behind the
                        // confirmation dialog.
                        panel.dismiss();
                        select(recommendationId, bookTitle, label);
                    }
            );
            WorldbookNativeUi.add(panel.body, button, 10);
            if (!cast.isEmpty()) {
                WorldbookNativeUi.note(panel.body, panel.p, cast, 3);
            }
        }

        void select(String recommendationId, String bookTitle, String combinationLabel) {
            if (!active()) {
                return;
            }
            // Re-choosing the binding that is already saved skips the PUT and goes straight into
            // play.
            if (already(recommendationId)) {
                enter();
                return;
            }
            String combination = recommendationId.isEmpty() ? "（不使用角色组合）" : "，使用「" + combinationLabel + "」";
            confirm(recommendationId, "确认绑定", "将《" + bookTitle + "》绑定给「" + name + "」" + combination + "。已有剧情存档会保留。");
        }

        void confirm(String recommendationId, String title, String message) {
            if (active()) {
                screen.confirm(title, message, title, () -> save(recommendationId));
            }
        }

        void save(String recommendationId) {
            // The busy check stops a second confirmation tap from sending a duplicate PUT.
            if (!active() || screen.busy) {
                return;
            }
            // When unbinding, book_id and version are sent as JSON null. revision echoes the value
            // read in load, or 0 if it is absent.
            JSONObject body = NativeStoryWorld.json(
                    "book_id", bookId.isEmpty() ? JSONObject.NULL : bookId,
                    "version", bookId.isEmpty() ? JSONObject.NULL : version,
                    "revision", binding.optInt("revision")
            );
            // recommendation_id is left out of the body entirely when no combination was chosen.
            if (!recommendationId.isEmpty()) {
                NativeStoryWorld.put(body, "recommendation_id", recommendationId);
            }
            screen.busy = true;
            screen.error("正在保存绑定…");
            screen.api.put(path, body, response -> {
                if (!active()) {
                    return;
                }
                screen.busy = false;
                if (!WorldbookNativeUi.good(response, response.data.optJSONObject("binding"))) {
                    // The binding is not read again here. The user has to pick again to start a
                    // new load.
                    screen.error(response.message("未能保存绑定，重新选择可获取最新设置"));
                    return;
                }
                enter();
            });
        }

        /**
         * The worldbook picker is cleared before play starts with the persona and the original
         * back action.
         */
        void enter() {
            if (!active()) {
                return;
            }
            screen.worldbookClearPicker();
            screen.play(persona, back);
        }
    }

}
