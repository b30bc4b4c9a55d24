/*
 * Shows a section of recent world book chats at the top of a given list, paged from the
 * chat-history endpoint. Each row's cover icon loads only once its button is actually on screen.
 * All state follows the API session key: syncAccount wipes rows, queued covers, paging and the
 * on-screen section whenever the key changes. It also bumps generation so that responses to older
 * requests are ignored. refresh posts a first-page load. load merges rows and calls render, which
 * rebuilds every button and starts a pre-draw listener that downloads the visible covers.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorldbookChatHistory {

    private final View root;
    private final LinearLayout list;
    private final NativeApiClient api;
    private final Context context;
    private final LinearLayout section;
    /**
     * Keyed by run_id in server order. A later page that repeats a run id replaces that row in its
     * original position.
     */
    private final Map<String, JSONObject> rows = new LinkedHashMap<>();
    /**
     * Buttons whose cover download has not started yet; an entry is removed as soon as its
     * download begins.
     */
    private final Map<Button, String> covers = new LinkedHashMap<>();
    private final Rect viewport = new Rect();
    private final ViewTreeObserver.OnPreDrawListener visibleCovers = this::loadVisibleCovers;
    private String session = "";
    /**
     * Bumped both on an account change and on each request, so a response only applies if neither
     * has happened since it was sent.
     */
    private int generation;
    /**
     * Zero means there are no more pages to offer.
     */
    private int nextPage;
    /**
     * True while a request is in flight, which allows only one page request at a time.
     */
    private boolean pending;
    private ViewTreeObserver observer;

    WorldbookChatHistory(View root, LinearLayout list, NativeApiClient api) {
        this.root = root;
        this.list = list;
        this.api = api;
        context = root.getContext();
        section = NativeStoryWorld.column(context);
        NativeStoryWorld.padding(section, context, 0, 4, 0, 8);
        // The pre-draw listener is dropped on detach and re-added on attach, because the window's
        // view tree observer does not outlive the window.
        section.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                observeCovers();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                stopObservingCovers();
            }
        });
    }

    /**
     * The section goes in at index 0 only when it has content and no parent. Syncing first removes
     * a section left over from a previous account.
     */
    void mount() {
        syncAccount();
        if (section.getChildCount() > 0 && section.getParent() == null) {
            list.addView(section, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The account is checked now and again inside the posted task, because it can change in
     * between. The load only runs when the root is visible, a session key exists and no request is
     * pending.
     */
    void refresh() {
        syncAccount();
        root.post(() -> {
            syncAccount();
            if (root.isAttachedToWindow() && root.isShown() && !session.isEmpty() && !pending) {
                load(1);
            }
        });
    }

    // Drops all cached rows and pending requests when the signed-in account changes.
    private void syncAccount() {
        String current = api.worldbookSessionKey();
        if (current.equals(session)) {
            return;
        }
        session = current;
        generation++;
        rows.clear();
        covers.clear();
        nextPage = 0;
        pending = false;
        stopObservingCovers();
        section.removeAllViews();
        if (section.getParent() == list) {
            list.removeView(section);
        }
    }

    /**
     * An empty session key or a page below 1 never triggers a request.
     */
    private void load(int page) {
        syncAccount();
        if (pending || session.isEmpty() || page < 1) {
            return;
        }
        pending = true;
        // Example: a request is sent at generation 4, then an account switch makes it 5. The
        // response sees 4 != 5 and is dropped.
        int sent = ++generation;
        api.get("/api/story-worlds/chat-history?page=" + page, response -> {
            // Syncing first means a response that arrives after an account switch sees the bumped
            // generation.
            syncAccount();
            if (sent != generation) {
                return;
            }
            // pending is cleared before the attachment check, so a later refresh can try again
            // even if this response is discarded.
            pending = false;
            if (!root.isAttachedToWindow()) {
                return;
            }
            if (!response.isSuccessful()) {
                // 401, 403 and 404 are treated as having no history: rows are cleared and the
                // now-empty section is removed. Other failures keep the rows and show a retry
                // button for that page.
                if (response.status == 401 || response.status == 403 || response.status == 404) {
                    rows.clear();
                    nextPage = 0;
                    render(0);
                } else {
                    render(page);
                }
                return;
            }
            JSONArray items = response.data.optJSONArray("items");
            // Page 1 replaces the cached rows; later pages add to them.
            if (page == 1) {
                rows.clear();
            }
            if (items != null) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject row = items.optJSONObject(index);
                    // A row is only kept when recentChatId accepts its persona id and run id.
                    if (row != null
                            && NativeStoryWorld.recentChatId(row.optString("persona_id"), row.optString("run_id"))) {
                        rows.put(row.optString("run_id"), row);
                    }
                }
            }
            int incoming = response.data.optInt("next_page");
            // Only the page straight after this one is accepted. Example: on page 2, next_page 3
            // keeps paging, while 0, 2 or 5 all set 0 and end it, so a wrong value cannot loop.
            nextPage = incoming == page + 1 ? incoming : 0;
            render(0);
        });
    }

    // A positive failedPage shows a retry button for that page instead of the "more" button.
    private void render(int failedPage) {
        // Old buttons and their queued covers are discarded, and everything is rebuilt from rows.
        stopObservingCovers();
        covers.clear();
        section.removeAllViews();
        NativeStoryWorld.Palette palette = new NativeStoryWorld.Palette();
        // Captured per render, so a tap on a row left over from another account refreshes the list
        // instead of resuming under the new login.
        String boundSession = session;
        for (JSONObject row : rows.values()) {
            String personaId = row.optString("persona_id");
            String runId = row.optString("run_id");
            String title = row.optString("title", "世界书");
            Button button = NativeStoryWorld.button(context, palette, title + "\n世界书 · 打开存档", false,
                    () -> {
                        if (boundSession.equals(api.worldbookSessionKey())) {
                            NativeStoryWorld.resumeRecentChat(context, api, personaId, runId, this::refresh);
                        } else {
                            refresh();
                        }
                    });
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setTextSize(15);
            button.setMaxLines(3);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumHeight(NativeStoryWorld.dp(context, 56));
            button.setMinHeight(NativeStoryWorld.dp(context, 56));
            NativeStoryWorld.padding(button, context, 14, 8, 12, 8);
            add(button);
            // A cover is queued only when bookImage returns a non-empty address.
            String cover = WorldbookWorkspaceUi.bookImage(row.optString("cover_url"));
            if (!cover.isEmpty()) {
                covers.put(button, cover);
            }
        }
        if (failedPage > 0) {
            add(NativeStoryWorld.button(
                    context,
                    palette,
                    "重新读取世界书聊天",
                    false,
                    () -> load(failedPage)
            ));
        } else if (nextPage > 0) {
            // The page is copied into a local so the button loads the page known when it was
            // drawn.
            int page = nextPage;
            add(NativeStoryWorld.button(context, palette, "更多世界书聊天", false, () -> load(page)));
        }
        // An empty section is detached from the list rather than left as a blank view.
        if (section.getChildCount() == 0) {
            if (section.getParent() == list) {
                list.removeView(section);
            }
            return;
        }
        // mount must come before observeCovers, which does nothing until the section is attached.
        mount();
        observeCovers();
    }

    private void add(View child) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = NativeStoryWorld.dp(context, 8);
        section.addView(child, layout);
    }

    /**
     * At most one registration at a time. It is skipped when nothing is queued or the section is
     * detached, and the attach listener tries again later.
     */
    private void observeCovers() {
        if (observer != null || covers.isEmpty() || !section.isAttachedToWindow()) {
            return;
        }
        observer = section.getViewTreeObserver();
        observer.addOnPreDrawListener(visibleCovers);
    }

    /**
     * The isAlive check is needed because removing a listener from a dead ViewTreeObserver throws
     * IllegalStateException.
     */
    private void stopObservingCovers() {
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(visibleCovers);
        }
        observer = null;
    }

    // Loads cover images lazily, only for buttons that are currently on screen.
    private boolean loadVisibleCovers() {
        // Returning true lets drawing go ahead. While the section is hidden or the account has
        // changed, the queue is left untouched for a later pass.
        if (!section.isShown() || !session.equals(api.worldbookSessionKey())) {
            return true;
        }
        String boundSession = session;
        Iterator<Map.Entry<Button, String>> queued = covers.entrySet().iterator();
        while (queued.hasNext()) {
            Map.Entry<Button, String> entry = queued.next();
            Button view = entry.getKey();
            // getGlobalVisibleRect returns false when no part of the button is visible, so that
            // entry stays queued for a later frame.
            if (!view.getGlobalVisibleRect(viewport)) {
                continue;
            }
            String rawUrl = entry.getValue();
            // The entry is removed before the asynchronous load, so the next pre-draw does not
            // start a duplicate download.
            queued.remove();
            api.loadDrawable(rawUrl, image -> {
                // The image is dropped if it is null, if the button was replaced by a later
                // render, or if the account changed while it was loading.
                if (image == null || view.getParent() != section
                        || !boundSession.equals(api.worldbookSessionKey())) {
                    return;
                }
                // mutate keeps the 36dp bounds and placement set here from affecting other users
                // of the same drawable.
                Drawable copy = image.mutate();
                int size = NativeStoryWorld.dp(context, 36);
                copy.setBounds(0, 0, size, size);
                view.setCompoundDrawablePadding(NativeStoryWorld.dp(context, 12));
                view.setCompoundDrawablesRelative(copy, null, null, null);
            });
        }
        // Once every queued cover has started loading, the listener stops running on each frame.
        if (covers.isEmpty()) {
            stopObservingCovers();
        }
        return true;
    }
}
