/*
 * Opens a world book contact from the address book and builds the actions on its detail page.
 * screen() finds a live Activity behind a context and wraps it in a Screen. open needs a positive
 * account id and a matching session key before handing off to WorldbookPersonalEntry.openContact.
 * active() guards each callback: it needs the screen generation to be current, and it closes the
 * screen when the login session has changed. onBookLoaded shows catalog details with buttons to
 * edit, copy or open the private copy and to remove the contact, each request guarded by busy and
 * a captured generation.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class WorldbookContactActions {
    static final String API = "/api/story-worlds";

    private WorldbookContactActions() {
    }

    // Unwraps up to eight context wrappers looking for a live activity to host the screen.
    static NativeStoryWorld.Screen screen(Context context, NativeApiClient api) {
        Context current = context;
        // Example: a wrapper around an Activity finds the Activity on the second pass. The loop
        // gives up on null, on a context that is not a wrapper, on a wrapper whose base is itself,
        // or after eight steps.
        for (int depth = 0; depth < 8 && current != null; depth++) {
            if (current instanceof Activity activity) {
                return activity.isFinishing() || activity.isDestroyed()
                        ? null
                        : new NativeStoryWorld.Screen(activity, api);
            }
            if (!(current instanceof ContextWrapper wrapper)) {
                return null;
            }
            Context base = wrapper.getBaseContext();
            if (base == current) {
                return null;
            }
            current = base;
        }
        return null;
    }

    /**
     * Nothing opens for a zero or negative account, a mismatched session, or a context with no
     * live Activity.
     */
    static void open(Context owner, NativeApiClient api, JSONObject book, long requestedAccount, Runnable refresh) {
        String session = api.worldbookSessionKey();
        if (requestedAccount <= 0 || !WorldbookNativeUi.sameSession(api, session)) {
            return;
        }
        NativeStoryWorld.Screen screen = screen(owner, api);
        if (screen != null) {
            show(screen, book, requestedAccount, session, refresh);
        }
    }

    /**
     * A session mismatch closes the screen as a side effect, so callers only need to return when
     * this is false.
     */
    static boolean active(NativeStoryWorld.Screen screen, int generation, String session) {
        if (!screen.current(generation)) {
            return false;
        }
        if (WorldbookNativeUi.sameSession(screen.api, session)) {
            return true;
        }
        screen.close();
        return false;
    }

    private static void show(
            NativeStoryWorld.Screen screen,
            JSONObject book,
            long account,
            String session,
            Runnable refresh
    ) {
        WorldbookPersonalEntry.openContact(screen, book, account, session, refresh);
    }

    private static void onBookLoaded(
            NativeStoryWorld.Screen screen,
            int generation,
            String session,
            long account,
            JSONObject book,
            Runnable refresh,
            String bookId,
            NativeApiClient.Response response
    ) {
        if (!active(screen, generation, session)) {
            return;
        }
        JSONObject detail = response.data.optJSONObject("book");
        JSONObject contact = detail == null ? null : detail.optJSONObject("contact");
        // The request must succeed, the response account must equal the requested one, and the
        // book must carry a contact object.
        if (!response.isSuccessful()
                || response.data.optLong("account_id") != account
                || contact == null) {
            screen.error(response.message("这本世界书不在通讯录中，请返回刷新。"));
            return;
        }
        screen.openCatalogDetails(detail, null, screen::close,
                () -> show(screen, book, account, session, refresh));
        // The stamp is read after openCatalogDetails, so these buttons belong to the new detail
        // page rather than the generation passed in.
        int catalogGeneration = screen.stamp;
        LinearLayout column = screen.section();
        // The contact section is inserted at index 0, above the catalog details.
        screen.body.addView(column, 0);
        screen.copy(column, contact.optString("label") + " · 通讯录", 14);
        if (detail.optBoolean("editable")) {
            screen.gap(column, WorldbookShelves.glass(
                    screen.a,
                    screen.p,
                    "编辑私有世界书",
                    true,
                    () -> WorldbookEditionEditor.open(
                            screen.a,
                            screen.api,
                            book,
                            account,
                            false,
                            () -> {
                                // The screen is closed only if this detail page is still current,
                                // but the refresh runs either way.
                                if (active(screen, catalogGeneration, session)) {
                                    screen.close();
                                }
                                refresh.run();
                            }
                    )
            ), 5);
        } else {
            // For a read-only book, the contact's book_id decides the button: with none, the user
            // can create a private copy; otherwise the existing copy opens.
            String ownCopyId = contact.optString("book_id");
            if (ownCopyId.isEmpty()) {
                screen.gap(column, WorldbookShelves.glass(
                        screen.a,
                        screen.p,
                        "创建可编辑的私有副本",
                        true,
                        () -> {
                            // The generation check and busy flag stop double taps and stale pages
                            // from posting twice.
                            if (!active(screen, catalogGeneration, session) || screen.busy) {
                                return;
                            }
                            screen.busy = true;
                            screen.error("正在创建私有副本…");
                            screen.api.post(
                                    API + "/books/" + bookId + "/contacts",
                                    NativeStoryWorld.json("account_id", account),
                                    copy -> {
                                        if (!active(screen, catalogGeneration, session)) {
                                            return;
                                        }
                                        screen.busy = false;
                                        JSONObject newBook =
                                                copy.data.optJSONObject("book");
                                        // Success also requires a returned book and a matching
                                        // account. The list is then refreshed and the new copy is
                                        // shown.
                                        if (!copy.isSuccessful()
                                                || newBook == null
                                                || copy.data.optLong("account_id") != account) {
                                            screen.error(copy.message("未能创建私有副本。"));
                                            return;
                                        }
                                        refresh.run();
                                        show(screen, newBook, account, session, refresh);
                                    }
                            );
                        }
                ), 5);
            } else {
                screen.gap(column, WorldbookShelves.glass(
                        screen.a,
                        screen.p,
                        "打开通讯录里的私有副本",
                        true,
                        () -> show(screen, NativeStoryWorld.json(
                                "id",
                                contact.optString("book_id"),
                                "version",
                                contact.optInt("version")
                        ), account, session, refresh)
                ), 5);
            }
        }
        screen.gap(column, WorldbookShelves.glass(
                screen.a,
                screen.p,
                "从通讯录移出",
                false,
                () -> screen.confirm(
                        "移出通讯录？",
                        "不会删除进度或购买记录。重新添加可恢复已保存的私有修改。",
                        "移出",
                        () -> {
                            // Same guard as the copy action. Here busy is set without a progress
                            // message.
                            if (!active(screen, catalogGeneration, session) || screen.busy) {
                                return;
                            }
                            screen.busy = true;
                            screen.api.delete(
                                    API + "/private-library/" + bookId + "?account_id=" + account,
                                    removal -> {
                                        if (!active(screen, catalogGeneration, session)) {
                                            return;
                                        }
                                        screen.busy = false;
                                        // Success requires the response to echo the same account
                                        // id.
                                        if (!removal.isSuccessful()
                                                || removal.data.optLong("account_id") != account) {
                                            screen.error(removal.message("未能移出通讯录。"));
                                            return;
                                        }
                                        // The list refreshes only after the screen has closed.
                                        screen.toast("已从通讯录移出");
                                        screen.close();
                                        refresh.run();
                                    }
                            );
                        }
                )
        ), 0);
    }
}
