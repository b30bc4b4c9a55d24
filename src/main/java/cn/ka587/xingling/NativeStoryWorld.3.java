package cn.ka587.xingling;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and rebuilds the story-world pages inside one window. Every asynchronous callback
 * captures stamp and is dropped once fresh() has moved it on.
 */
final class NativeStoryWorld {

    static final class Screen {
        final Activity a;
        final NativeApiClient api;
        final FrameLayout window;
        final SharedPreferences prefs;
        boolean closed;
        boolean returning;
        int stamp;

        final Palette p = new Palette();
        LinearLayout root;
        LinearLayout bar;
        TextView notice;
        ScrollView scroll;
        LinearLayout body;
        LinearLayout actions;

        String source;
        String query;
        String genre;
        String genreName;
        final LinkedHashSet<String> tags =
                new LinkedHashSet<>();
        int page;
        boolean grid;
        boolean backgroundLoading;
        long portraitVisibleAt;
        int backgroundRequest;
        Runnable back;

        String onlyPersona;

        final WeakHashMap castChips;
        final WeakHashMap bubbleSpeakers;

        /** Library cache: returning to the same library page reuses
         * this instead of a network round trip. */
        String libraryDataKey;
        JSONObject libraryData;
        int libraryOffset;

        EditText legacyInput;
        Button legacySend;
        JSONObject activePlay;
        JSONObject personaPortraits;
        JSONObject scenePortraits;
        String backgroundPersona;
        String visibleArt;
        String requestedArt;
        ImageView storyBackground;

        LinearLayout timelineMessages;

        TurnRecovery activeTurn;
        TextView typing;
        LinearLayout receiptActions;
        String activeSpeaker;
        boolean busy;
        final ChatHost embedded;
        HintRequest pendingHint;

        String offeredHint;

        Button hintButton;
        TextView hintStatus;
        TextView voiceStatus;
        private WorldbookReplyActions replyActions;
        AlertDialog settingsDialog;
        String settingsPerson;
        private boolean settingsLoading;
        private boolean bookVoiceLoading;
        private AlertDialog castDialog;
        private AlertDialog voicePicker;
        final ArrayList<Cover> covers =
                new ArrayList<>();
        final ArrayList<GlowCard> featuredCards;

        /** Rebuild the page chrome. keepVoice leaves the current
         * narration playing. */
        private void fresh(String title, Runnable back,
                boolean keepVoice) {
            dismissStoryPicker();
            closeSettings();
            if (!keepVoice) {
                stopRoundVoice();
            }
            /* Invalidate callbacks still pending for the previous page. */
            stamp++;
            busy = false;
            returning = false;
            timelineMessages = null;
            activeTurn = null;
            typing = null;
            receiptActions = null;
            legacyInput = null;
            legacySend = null;
            activePlay = null;
            activeSpeaker = "";
            pendingHint = null;
            offeredHint = "";
            hintButton = null;
            hintStatus = null;
            voiceStatus = null;
            replyActions = null;
            castChips.clear();
            bubbleSpeakers.clear();
            covers.clear();
            featuredCards.clear();
            if (embedded != null)
                embedded.lock(true);
            this.back = back;
            window.removeAllViews();
            backgroundPersona = "";
            personaPortraits = null;
            scenePortraits = null;
            storyBackground = null;
            visibleArt = "";
            requestedArt = "";
            backgroundLoading = false;
            portraitVisibleAt = 0;
            // Background-art requests started for the old page compare against this counter, so
            // their results are ignored once it moves on.
            backgroundRequest++;

            root = column(a);
            root.setFocusableInTouchMode(true);
            // Embedded pages stay transparent so the host's own background shows through.
            root.setBackgroundColor(
                    embedded == null ? p.bg : Color.TRANSPARENT);
            window.setBackgroundColor(
                    embedded == null ? p.bg : Color.TRANSPARENT);
            window.addView(root,
                    new FrameLayout.LayoutParams(-1, -1));

            bar = row(a);
            bar.setBackgroundColor(p.bg);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            padding(bar, a, 12, 4, 12, 6);
            bar.addView(button(a, p, "\u8fd4\u56de",
                    false, back));
            TextView h = text(a, title, 19,
                    themedProse(p.text, p.bg), true);
            padding(h, a, 10, 0, 0, 0);
            h.setMaxLines(2);
            /* The page title is the page's accessibility heading. */
            h.setAccessibilityHeading(true);
            bar.addView(h, new LinearLayout.LayoutParams(
                    0, -2, 1f));
            if (embedded != null) {
                bar.setVisibility(View.GONE);
            }
            root.addView(bar,
                    new LinearLayout.LayoutParams(-1, -2));

            /* Status line for notices; hidden until one is shown. */
            notice = text(a, "", 13,
                    themedProse(p.text, p.bg), false);
            padding(notice, a, 20, 5, 20, 8);
            notice.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
            notice.setVisibility(View.GONE);
            notice.setBackgroundColor(p.bg);
            root.addView(notice);

            // When not embedded, page actions share the top bar. When embedded, the bar is hidden
            // and actions get their own row.
            actions = embedded == null ? bar : row(a);
            if (embedded != null) {
                actions.setGravity(Gravity.CENTER);
                root.addView(actions,
                        new LinearLayout.LayoutParams(-1, -2));
            }

            scroll = new ScrollView(a);
            scroll.setClipToPadding(false);
            scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
                loadCovers();
                for (GlowCard card : featuredCards)
                    card.refreshBeam();
            });
            body = column(a);
            padding(body, a,
                    embedded == null ? 16 : 0, 4,
                    embedded == null ? 16 : 0, 18);
            scroll.addView(body,
                    new FrameLayout.LayoutParams(-1, -2));
            root.addView(scroll,
                    new LinearLayout.LayoutParams(-1, 0, 1f));

            // The embedded actions row was added before the scroll view. Moving it to the end pins
            // it below the scrolling body.
            if (embedded != null) {
                root.removeView(actions);
                root.addView(actions,
                        new LinearLayout.LayoutParams(-1, -2));
            }
            // Root is focusable in touch mode so it can take focus from any leftover input field
            // when a page opens.
            root.requestFocus();
        }

        void hideKeys(View view) {
            InputMethodManager keyboard = (InputMethodManager)
                    a.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService may return null, so the keyboard is hidden only when a service
            // exists.
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /* Keep the library's scroll position so it can be restored. */
        private void remember() {
            libraryOffset = scroll.getScrollY();
        }

        void library() {
            // The native library is built only when WorldbookPlaza.mount does not take over the
            // screen.
            if (!WorldbookPlaza.mount(this)) {
                library(false);
            }
        }

        private void plazaDetailsLoaded(int stamp, String scope,
                JSONObject listed, Rect origin, Runnable back,
                NativeApiClient.Response response) {
            // The details response is ignored if the page or scope has changed since the request
            // was sent.
            if (!WorldbookWorkspaceUi.alive(this, stamp, scope)) {
                return;
            }
            busy = false;
            JSONObject book = response.data.optJSONObject("book");
            // The detail view opens only when the fetched book is the same edition as the listed
            // one. Any other result, including a success without a book, falls through to the
            // error message.
            if (response.isSuccessful() && book != null
                    && sameEdition(listed, book)) {
                WorldbookCoverArt.retainListed(book, listed);
                plazaBook(book, origin,
                        response.data.optLong("account_id"), back);
                return;
            }
            error(response.message("\u65e0\u6cd5\u8bfb\u53d6\u4e16\u754c\u4e66\uff0c\u8bf7\u91cd\u8bd5\u3002"));
        }

        private void reopenPlazaDetails(JSONObject book, Runnable back) {
            // Reopening passes no origin rect.
            plazaDetails(book, null, back);
        }

        private void addPlazaContact(int stamp, String scope,
                Button button, JSONObject book, long accountId,
                View view) {
            // busy blocks a second submit while one is in flight. The button is also disabled
            // until the response arrives.
            if (busy || !WorldbookWorkspaceUi.alive(this, stamp, scope)) {
                return;
            }
            busy = true;
            button.setEnabled(false);
            api.post("/api/story-worlds/books/"
                    + Uri.encode(book.optString("id")) + "/"
                    + book.optInt("version") + "/contacts",
                    json("account_id", accountId), response -> {
                if (!WorldbookWorkspaceUi.alive(this, stamp, scope)) {
                    return;
                }
                busy = false;
                // Success needs the server to echo the same account id. On any other outcome the
                // button is re-enabled so the user can retry.
                if (response.isSuccessful()
                        && response.data.optLong("account_id") == accountId) {
                    WorldbookContactPane.changed();
                    button.setText("\u5df2\u52a0\u5165\u901a\u8baf\u5f55");
                    error("");
                    return;
                }
                button.setEnabled(true);
                error(response.message("\u672a\u80fd\u52a0\u5165\u901a\u8baf\u5f55\u3002"));
            });
        }

        /**
         * Package-visible delegates that expose the private library actions without widening them.
         */
        final void plazaFilter(JSONArray array) {
            filter(array);
        }

        final void plazaAuthor() {
            author();
        }

        final void plazaChooseDocument() {
            chooseDocument();
        }

        final void plazaResetLibrary() {
            resetLibrary();
        }

        final void plazaBindingDock() {
            addSettingsButton();
        }

        /** Build the library page; reuse shows the cached page when
         * its request is unchanged. */
        private void library(boolean reuse) {
            fresh(onlyPersona == null ? "\u4e16\u754c\u4e66" : "\u9009\u62e9\u4e16\u754c\u4e66",
                    onlyPersona == null ? this::close : this::leavePicker);
            bar.addView(button(a, p, "\u4e66\u5e93\u5de5\u5177", false,
                    this::libraryTools));
            addSettingsButton();
            // The filter buttons start disabled. Their click handlers need the tag and discovery
            // arrays from the response, so libraryItems enables them.
            Button tagsButton = button(a, p,
                    tags.isEmpty() ? "\u6807\u7b7e" : "\u6807\u7b7e \u00b7 " + tags.size(),
                    !tags.isEmpty(), () -> {});
            Button genreButton = button(a, p,
                    genreName.isEmpty() ? "\u5168\u90e8\u4e3b\u9898" : genreName,
                    !genre.isEmpty(), () -> {});
            genreButton.setSingleLine(true);
            genreButton.setEllipsize(TextUtils.TruncateAt.END);
            tagsButton.setEnabled(false);
            genreButton.setEnabled(false);

            LinearLayout searchRow = row(a);
            padding(searchRow, a, 16, 0, 16, 6);
            searchRow.setGravity(Gravity.CENTER_VERTICAL);
            EditText search = edit(a, p,
                    "\u641c\u7d22\u4e66\u540d\u3001\u5267\u60c5\u3001\u6807\u7b7e",
                    80, false);
            search.setText(query);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchRow.addView(search,
                    new LinearLayout.LayoutParams(0, -2, 1f));
            Runnable submit = () -> {
                hideKeys(search);
                // A new search always goes back to page 1 at the top.
                query = search.getText().toString().trim();
                resetLibrary();
            };
            searchRow.addView(button(a, p, "\u641c\u7d22", false, submit));
            search.setOnEditorActionListener((v, actionId, event) -> {
                // Only the IME search action submits. Other editor actions are handled by the
                // default behaviour.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                submit.run();
                return true;
            });
            // Fixed indexes place the extra rows under the bar and above the notice and scroll
            // view. Root starts as bar, notice, scroll (plus actions when embedded). After these
            // two inserts it reads bar, search, filter, notice, scroll.
            root.addView(searchRow, 1);

            LinearLayout filterRow = row(a);
            padding(filterRow, a, 16, 0, 16, 4);
            filterRow.setGravity(Gravity.CENTER_VERTICAL);
            filterRow.addView(genreButton,
                    new LinearLayout.LayoutParams(0, -2, 1f));
            LinearLayout.LayoutParams tagsParams =
                    new LinearLayout.LayoutParams(-2, -2);
            tagsParams.leftMargin = dp(a, 8);
            filterRow.addView(tagsButton, tagsParams);
            Button layoutButton = button(a, p,
                    grid ? "\u5217\u8868\u5e03\u5c40" : "\u5c01\u9762\u5e03\u5c40",
                    false, () -> {
                libraryOffset = 0;
                grid = !grid;
                prefs.edit().putBoolean("grid", grid).apply();
                library(true);
            });
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(-2, -2);
            layoutParams.leftMargin = dp(a, 8);
            filterRow.addView(layoutButton, layoutParams);
            root.addView(filterRow, 2);

            if (onlyPersona == null && "personal".equals(source)) {
                LinearLayout draftsRow = column(a);
                padding(draftsRow, a, 16, 0, 16, 4);
                draftsRow.addView(button(a, p,
                        "\u4e16\u754c\u4e66\u8349\u7a3f", false, () -> {
                    remember();
                    workingDrafts(this::library);
                }));
                root.addView(draftsRow, 3);
            }
            if (!tags.isEmpty()) {
                HorizontalScrollView tagScroll = new HorizontalScrollView(a);
                tagScroll.setHorizontalScrollBarEnabled(false);
                LinearLayout tagRow = row(a);
                padding(tagRow, a, 16, 0, 16, 4);
                for (String tag : tags) {
                    // Each remove button captures its own tag. Removing a tag restarts the list
                    // from page 1.
                    Button remove = button(a, p, tag + " \u00d7", true, () -> {
                        tags.remove(tag);
                        resetLibrary();
                    });
                    remove.setContentDescription("\u79fb\u9664\u6807\u7b7e " + tag);
                    tagRow.addView(remove);
                }
                tagScroll.addView(tagRow);
                // This is inserted at the same index as the drafts row, so when both exist the tag
                // row sits above the drafts row.
                root.addView(tagScroll, 3);
            }

            // Captured so that a response arriving after the page changes is discarded.
            int stamp = this.stamp;
            StringBuilder builder = new StringBuilder("/api/story-worlds")
                    .append("?page=").append(page)
                    .append("&source=").append(source)
                    .append("&q=").append(Uri.encode(query));
            if (!genre.isEmpty()) {
                builder.append("&genre=").append(Uri.encode(genre));
            }
            for (String tag : tags) {
                builder.append("&tag=").append(Uri.encode(tag));
            }
            String path = builder.toString();
            if (reuse && path.equals(libraryDataKey) && libraryData != null) {
                libraryItems(libraryData, tagsButton, genreButton, stamp);
                return;
            }
            loading(body, "\u6b63\u5728\u6253\u5f00\u4e66\u5e93\u2026",
                    grid ? WorldbookWorkspaceUi.LoadShape.GRID
                            : WorldbookWorkspaceUi.LoadShape.BOOKS);
            api.get(path, response -> {
                if (!current(stamp)) {
                    return;
                }
                if (!response.isSuccessful()) {
                    body.removeAllViews();
                    failure(body, response,
                            "\u4e66\u5e93\u6682\u65f6\u65e0\u6cd5\u6253\u5f00",
                            this::library);
                    return;
                }
                // Only successful responses are cached, so a failure is fetched again the next
                // time.
                libraryDataKey = path;
                libraryData = response.data;
                libraryItems(response.data, tagsButton, genreButton, stamp);
            });
        }

        private void libraryItems(JSONObject data, Button tagsButton,
                Button genreButton, int stamp) {
            body.removeAllViews();
            tagsButton.setEnabled(true);
            tagsButton.setOnClickListener(v -> filter(array(data, "tags")));
            JSONArray discovery = array(data, "discovery");
            genreButton.setEnabled(discovery.length() > 0);
            genreButton.setOnClickListener(v -> discovery(discovery));
            TextView summary = text(a,
                    new StringBuilder()
                            .append("personal".equals(source)
                                    ? "\u6211\u7684\u521b\u4f5c" : "\u5267\u60c5\u4ed3\u5e93")
                            .append("  /  ").append(data.optInt("total"))
                            .append(" \u672c").toString(), 13,
                    readable(p.muted, p.bg), true);
            padding(summary, a, 3, 4, 2, 10);
            body.addView(summary);

            JSONArray items = array(data, "items");
            if (items.length() == 0) {
                LinearLayout empty = section();
                boolean personal = "personal".equals(source);
                heading(empty,
                        personal ? "\u5199\u4e0b\u4f60\u7684\u7b2c\u4e00\u672c\u4e16\u754c\u4e66"
                                : "\u8fd8\u6ca1\u6709\u5339\u914d\u7684\u6545\u4e8b", 20);
                copy(empty,
                        personal
                                ? "\u521b\u5efa\u5267\u60c5\u65f6\u95f4\u7ebf\uff0c\u6216\u5bfc\u5165\u4f60\u5df2\u6709\u7684\u4e16\u754c\u4e66\u3002"
                                : "\u8bd5\u8bd5\u53d6\u6d88\u6807\u7b7e\u6216\u6362\u4e2a\u641c\u7d22\u8bcd\u3002", 14);
                // With no filters active, an empty list offers creation or import. With filters
                // active, it offers to clear them.
                if (tags.isEmpty() && query.isEmpty() && genre.isEmpty()) {
                    empty.addView(button(a, p, "\u65b0\u5efa\u4e16\u754c\u4e66", true,
                            this::author));
                    empty.addView(button(a, p, "\u5bfc\u5165 JSON", false,
                            this::chooseDocument));
                } else {
                    empty.addView(button(a, p,
                            "\u6e05\u7a7a\u641c\u7d22\u548c\u7b5b\u9009", true, () -> {
                        tags.clear();
                        query = "";
                        genre = "";
                        genreName = "";
                        resetLibrary();
                    }));
                }
                gap(body, empty, 10);
            }
            if (grid) {
                /* Two covers per row; an odd last cover gets a spacer. */
                LinearLayout pair = null;
                for (int index = 0; index < items.length(); index++) {
                    int column = index % 2;
                    if (column == 0) {
                        pair = row(a);
                        pair.setBaselineAligned(false);
                        gap(body, pair, 10);
                    }
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(0, -2, 1f);
                    if (column == 1) {
                        params.leftMargin = dp(a, 10);
                    }
                    pair.addView(card(items.optJSONObject(index), true), params);
                    // An odd last cover gets a spacer of equal weight so it keeps half the width.
                    // For example, 5 items give rows of 2, 2, and 1 cover plus a spacer.
                    if (index == items.length() - 1 && column == 0) {
                        pair.addView(new View(a),
                                new LinearLayout.LayoutParams(0, 1, 1f));
                    }
                }
            } else {
                for (int index = 0; index < items.length(); index++) {
                    gap(body, card(items.optJSONObject(index), false), 10);
                }
            }
            // The pager appears whenever there is a previous or a next page. Each arrow is enabled
            // on its own.
            if (page > 1 || data.optBoolean("has_more")) {
                LinearLayout pager = row(a);
                pager.setGravity(Gravity.CENTER);
                padding(pager, a, 0, 5, 0, 4);
                gap(body, pager, 0);
                // Changing page drops the saved offset, so the new page opens at the top.
                Button previous = button(a, p, "\u4e0a\u4e00\u9875", false, () -> {
                    page--;
                    libraryOffset = 0;
                    library();
                });
                previous.setEnabled(page > 1);
                pager.addView(previous);
                pager.addView(text(a, "  \u7b2c " + page + " \u9875  ", 13,
                        readable(p.muted, p.bg), true));
                Button next = button(a, p, "\u4e0b\u4e00\u9875", false, () -> {
                    page++;
                    libraryOffset = 0;
                    library();
                });
                next.setEnabled(data.optBoolean("has_more"));
                pager.addView(next);
            }
            // Posted so the scroll happens after layout, when the restored offset fits the
            // content. The stamp check skips it if another page has been built in the meantime.
            // Covers are loaded afterwards for what is then visible.
            scroll.post(() -> {
                if (current(stamp)) {
                    scroll.scrollTo(0, libraryOffset);
                    loadCovers();
                }
            });
        }

        private void resetLibrary() {
            page = 1;
            libraryOffset = 0;
            library();
        }

        private void libraryTools() {
            // The picker mode shows only the three source choices, so which never goes past 2
            // there. In both lists, positions 0 to 2 map to the source array below.
            String[] options = onlyPersona == null
                    ? new String[] {"\u5168\u90e8\u4e16\u754c\u4e66", "\u4ec5\u5185\u7f6e\u4e16\u754c\u4e66",
                            "\u6211\u7684\u521b\u4f5c", "\u65b0\u5efa\u4e16\u754c\u4e66",
                            "\u4e16\u754c\u4e66\u8349\u7a3f", "\u5bfc\u5165 JSON"}
                    : new String[] {"\u5168\u90e8\u4e16\u754c\u4e66", "\u4ec5\u5185\u7f6e\u4e16\u754c\u4e66",
                            "\u6211\u7684\u521b\u4f5c"};
            showAlert(alert().setTitle("\u4e66\u5e93\u5de5\u5177").setItems(options, (dialog, which) -> {
                if (which == 3) {
                    remember();
                    author();
                } else if (which == 4) {
                    remember();
                    workingDrafts(this::library);
                } else if (which == 5) {
                    chooseDocument();
                } else {
                    // Switching source also clears genre, tags and query, then reloads page 1.
                    source = (new String[] {"all", "bundled", "personal"})[which];
                    genre = "";
                    genreName = "";
                    tags.clear();
                    query = "";
                    resetLibrary();
                }
            }).setNegativeButton("\u53d6\u6d88", null).create());
        }

        private void addSettingsButton() {
            Button settings = button(a, p, "\u8bbe\u7f6e", false, this::settings);
            settings.setContentDescription("\u4e16\u754c\u4e66\u8bbe\u7f6e");
            bar.addView(settings);
        }

        private void closeSettings() {
            // The loading flags are cleared so that a request cancelled by a page change cannot
            // block the next settings() call.
            settingsLoading = false;
            bookVoiceLoading = false;
            if (castDialog != null) {
                castDialog.dismiss();
                castDialog = null;
            }
            if (voicePicker != null) {
                voicePicker.dismiss();
                voicePicker = null;
            }
            if (settingsDialog != null) {
                settingsDialog.dismiss();
                settingsDialog = null;
            }
        }

        private void settings() {
            // One settings dialog at a time. A request already in flight also blocks a second tap.
            if (closed || settingsDialog != null || settingsLoading) {
                return;
            }
            if (busy) {
                toast("\u7b49\u672c\u8f6e\u6587\u5b57\u663e\u793a\u5b8c\u6bd5\u540e\u518d\u6253\u5f00\u8bbe\u7f6e");
                return;
            }
            // With no settingsPerson there is nothing to fetch, so playback settings open with
            // null data.
            if (settingsPerson.isEmpty()) {
                showPlaybackSettings(null);
                return;
            }
            int stamp = this.stamp;
            settingsLoading = true;
            api.get(chatPath(settingsPerson, "/settings"), response -> {
                if (!current(stamp)) {
                    return;
                }
                // Cleared before the busy check, so a response dropped because a turn started
                // still lets a later tap retry.
                settingsLoading = false;
                // A turn may have started while the request was loading. The dialog then stays
                // closed, just as a tap during busy is refused.
                if (busy) {
                    return;
                }
                if (!response.isSuccessful()) {
                    toast(response.message("\u65e0\u6cd5\u8bfb\u53d6\u4e16\u754c\u4e66\u8bbe\u7f6e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"));
                    return;
                }
                showPlaybackSettings(response.data);
            });
        }

        private Switch settingSwitch(Context context, String label, boolean checked) {
            Switch toggle = new Switch(context);
            toggle.setText(label);
            toggle.setTextColor(p.text);
            // 48dp minimum height keeps the toggle a full touch target.
            toggle.setMinHeight(dp(a, 48));
            toggle.setChecked(checked);
            return toggle;
        }

        private Spinner spinner(Context context, String label, ArrayList<String> list) {
            Spinner spinner = new Spinner(context);
            // The spinner has no visible label, so the label is given as its content description.
            spinner.setContentDescription(label);
            spinner.setMinimumHeight(dp(a, 48));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            return spinner;
        }
    }
}
