package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryWorld {

    static final class Screen {
        JSONObject activePlay;
        LinearLayout body;
        boolean busy;
        private AlertDialog castDialog;
        EditText legacyInput;
        JSONObject personaPortraits;
        LinearLayout root;
        ScrollView scroll;
        int stamp;
        final Palette p = new Palette();
        String settingsPerson;
        String offeredHint;
        final LinkedHashMap<String, DialogueAvatar> storyAvatars;
        final WeakHashMap castChips;
        String backgroundPersona;
        final Activity a;
        final NativeApiClient api;
        final ChatHost embedded;
        final SharedPreferences prefs;
        final PanelDialog dialog;

        // Replays one stored turn and returns the speaker of its last spoken part.
        private String appendStoredTurn(JSONObject play, JSONObject turn) {
            appendPlayer(play, turn.optString("user_text"));
            JSONArray parts = spokenParts(turn);
            String speaker = "";
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.optJSONObject(i);
                if (part != null) {
                    // A part with no speaker, or one naming an actor missing from the play's cast,
                    // is attributed to the narrator.
                    speaker = storySpeaker(play, part);
                    displayPart(play, part, speaker, false);
                }
            }
            // Returns "" when the turn has no usable parts.
            return speaker;
        }

        private TextView appendPlayer(JSONObject play, String message) {
            // An empty player text adds no bubble and returns null, so callers must allow a null
            // view.
            if (message.isEmpty()) {
                return null;
            }
            JSONObject identity = play.optJSONObject("identity");
            return appendStoryBubble("user", play.optString("player_name", "\u4f60"), message,
                    identity == null ? "" : safeCastArt(identity.optString("avatar_url")));
        }

        private void fillHint(EditText input, String hint) {
            // The offered hint is cleared before the button refresh, so the button no longer
            // offers the hint that was just used.
            offeredHint = "";
            input.setText(hint);
            input.setSelection(input.length());
            hintMessage("\u5df2\u586b\u5165\uff0c\u53ef\u7f16\u8f91\u540e\u518d\u53d1\u9001\u3002");
            updateHintButton();
        }

        // Unknown speakers fall back to the narrator.
        private String storySpeaker(JSONObject play, JSONObject part) {
            String speaker = part.optString("speaker", "narrator");
            // The id must match the id of an entry in the play's "cast" array; the narrator needs
            // no entry.
            if (!"narrator".equals(speaker) && storyActor(play, speaker) == null) {
                return "narrator";
            }
            return speaker;
        }

        private JSONObject storyActor(JSONObject play, String id) {
            JSONArray cast = NativeStoryWorld.array(play, "cast");
            for (int i = 0; i < cast.length(); i++) {
                JSONObject actor = cast.optJSONObject(i);
                if (actor != null && id.equals(actor.optString("id"))) {
                    return actor;
                }
            }
            return null;
        }

        // Only relative artwork paths on the app's own image routes are accepted.
        static String safeCastArt(String path) {
            // String.matches needs the whole path to match. The path must start with "/api/" or
            // "/persona-square/listings/", so absolute URLs are rejected, and ".." and backslashes
            // are refused before the pattern is tried. Rejected or null input becomes "", which
            // callers treat as no art.
            return path == null || path.contains("..") || path.contains("\\")
                    || !path.matches("/(api/|persona-square/listings/)[A-Za-z0-9_/?&=%.~-]+") ? "" : path;
        }

        private String activeBookCover() {
            JSONObject binding = activePlay == null ? null : activePlay.optJSONObject("binding");
            return bookCover(binding != null ? binding.optJSONObject("book") : null);
        }

        private String rosterArtwork(JSONObject role, JSONObject run) {
            String id = role.optString("id");
            JSONObject portraits = run == null ? null : run.optJSONObject("cast_portraits");
            Object portrait = portraits == null ? null : portraits.opt(id);
            // Only the "character" role of a run with a background persona tries the persona
            // portraits first.
            String persona = "character".equals(id) && run != null ? backgroundPersona : "";
            if (!persona.isEmpty()) {
                String styled = portraitForStyle(personaPortraits, prefs.getString("story_art_style", "original"));
                if (!styled.isEmpty()) {
                    return styled;
                }
            }
            String art = "";
            // A run portrait is either an object keyed by style or a plain path; both go through
            // the same path check.
            if (portrait instanceof JSONObject) {
                art = portraitForStyle((JSONObject) portrait, prefs.getString("story_art_style", "original"));
            } else if (portrait instanceof String) {
                art = safeCastArt((String) portrait);
            }
            // The role's background_url is the last resort when no run portrait gives usable art.
            return art.isEmpty() ? safeCastArt(role.optString("background_url")) : art;
        }

        // Tries the preferred style first, then the fixed fallback styles.
        private String portraitForStyle(JSONObject portraits, String style) {
            if (portraits == null) {
                return "";
            }
            // The preferred style may repeat a fallback name; a repeat only checks the same key
            // twice.
            String[] styles = {style, "original", "cg", "guoman", "2d"};
            for (String candidate : styles) {
                String art = safeCastArt(portraits.optString(candidate));
                if (!art.isEmpty()) {
                    return art;
                }
            }
            return "";
        }

        /**
         * Remembers the dialog as the current one, so its own dismiss listener can tell whether a
         * newer cast dialog has since replaced it.
         */
        private void showCastDialog(AlertDialog castDialog, View anchor) {
            this.castDialog = castDialog;
            int stamp = this.stamp;
            castDialog.setOnDismissListener(di -> {
                // A newer dialog may already be stored here; clearing the field then would lose
                // track of that one, so a stale dismissal does nothing.
                if (this.castDialog != castDialog) {
                    return;
                }
                this.castDialog = null;
                // Focus goes back to the anchor only if the stamp taken when the dialog opened
                // still matches and the anchor is still on screen.
                if (current(stamp) && anchor != null && anchor.isShown()) {
                    anchor.requestFocus();
                }
            });
            showAlert(castDialog);
        }

        private void playInfo(View anchor) {
            // No panel opens while a request is busy or when there is no active play or run.
            if (busy || activePlay == null) {
                return;
            }
            JSONObject run = activePlay.optJSONObject("run");
            if (run == null) {
                return;
            }
            LinearLayout panel = section();
            JSONArray cast = NativeStoryWorld.array(run, "cast");
            JSONObject objective = run.optJSONObject("objective");
            if (objective != null) {
                heading(panel, "\u5267\u60c5\u76ee\u6807", 16);
                copy(panel, objective.optString("text"), 15);
            }
            if (run.has("coins")) {
                copy(panel, "\u5267\u60c5\u91d1\u5e01\uff1a" + run.optInt("coins"), 14);
            }
            JSONObject binding = activePlay.optJSONObject("binding");
            castStrip(panel, binding == null ? null : binding.optJSONObject("book"), cast, run);
            Button profile = NativeStoryWorld.button(a, p, "\u7f16\u8f91\u6211\u7684\u8eab\u4efd", false, null);
            // Identity editing stays disabled while the run is pending.
            profile.setEnabled(!run.optBoolean("pending"));
            profile.setOnClickListener(v -> editPlayerProfile(run, anchor));
            gap(panel, profile, 8);
            // Suggestions fill the embedded host's input when there is one, and the legacy input
            // otherwise.
            EditText input = embedded == null ? legacyInput : embedded.input;
            JSONArray suggestions = NativeStoryWorld.array(run, "suggestions");
            if (input != null && canCompose() && suggestions.length() > 0) {
                heading(panel, "\u53ef\u5c1d\u8bd5\u7684\u53f0\u8bcd", 16);
                copy(panel,
                        "\u70b9\u9009\u53ea\u586b\u5165\u8f93\u5165\u6846\uff0c\u4e0d\u4f1a\u81ea\u52a8\u53d1\u9001\u6216\u8df3\u8fc7\u5267\u60c5\u3002",
                        14);
                for (int i = 0; i < suggestions.length(); i++) {
                    JSONObject suggestion = suggestions.optJSONObject(i);
                    if (suggestion != null) {
                        // A suggestion only fills an empty input; it never sends by itself.
                        gap(panel, NativeStoryWorld.button(a, p, suggestion.optString("label"), false, () -> {
                            // Busy state and input enablement are read again on click, since they
                            // can change after the panel was built.
                            if (busy || !input.isEnabled()) {
                                return;
                            }
                            // Text already in the input is never overwritten; the player is asked
                            // to deal with it first.
                            if (input.getText().length() != 0) {
                                toast("\u8bf7\u5148\u5904\u7406\u8f93\u5165\u6846\u91cc\u7684\u6d88\u606f");
                                return;
                            }
                            dismissStoryPicker();
                            input.setText(suggestion.optString("text"));
                            input.setSelection(input.length());
                            input.requestFocus();
                        }), 4);
                    }
                }
            }
            if (panel.getChildCount() == 0) {
                copy(panel,
                        "\u7ee7\u7eed\u5bf9\u8bdd\uff0c\u6545\u4e8b\u6ee1\u8db3\u6761\u4ef6\u540e\u4f1a\u81ea\u52a8\u63a8\u8fdb\u3002",
                        15);
            }
            showStoryPicker("\u4eba\u7269\u4e0e\u5267\u60c5\u76ee\u6807", panel, anchor);
        }

        // Shows the completion dialog once per finished run.
        private void showCompletion(JSONObject run, JSONObject book) {
            if (!"completed".equals(run.optString("outcome")) || run.optString("id").isEmpty()) {
                return;
            }
            String key = "completed:" + run.optString("id");
            int stamp = this.stamp;
            // Checked again inside the posted task, because the flag may be set between posting
            // and running.
            if (prefs.getBoolean(key, false)) {
                return;
            }
            root.post(() -> {
                if (!current(stamp) || !root.isShown() || prefs.getBoolean(key, false)) {
                    return;
                }
                AlertDialog dialog = alert().setTitle("\u606d\u559c\u901a\u5173\uff01")
                        .setMessage("\u4f60\u8fbe\u6210\u4e86\u300a"
                                + book.optString("title", "\u4e16\u754c\u4e66")
                                + "\u300b\u7684\u7ed3\u5c40\u76ee\u6807\u3002").setPositiveButton("\u5b8c\u6210", null)
                        .create();
                showAlert(dialog);
                // If the dialog did not appear, the flag stays unset, so the dialog is offered
                // again on a later call.
                if (!dialog.isShowing()) {
                    return;
                }
                Button done = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Raises the button to at least a 48dp square touch target without shrinking a
                // larger default.
                done.setMinWidth(Math.max(done.getMinWidth(), NativeStoryWorld.dp(a, 48)));
                done.setMinHeight(Math.max(done.getMinHeight(), NativeStoryWorld.dp(a, 48)));
                // Set only after the dialog is showing, so a run is marked completed exactly when
                // the player has seen the dialog.
                prefs.edit().putBoolean(key, true).apply();
            });
        }

        ImageView roleImage(String url) {
            return roleImage(url, "");
        }

        private ImageView roleImage(String url, String fallback) {
            ImageView view = new ImageView(a);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageDrawable(a.getApplicationInfo().loadIcon(a.getPackageManager()));
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (!url.isEmpty()) {
                // Avatars are kept per URL in storyAvatars, so views showing the same URL share
                // one DialogueAvatar.
                storyAvatars.computeIfAbsent(url, key -> new DialogueAvatar(key)).bind(view, fallback);
            } else if (!fallback.isEmpty()) {
                storyAvatars.computeIfAbsent(fallback, key -> new DialogueAvatar(key)).bind(view);
            }
            return view;
        }

        // First character of a name, or the narrator mark when there is none.
        private String initial(String name) {
            String trimmed = name == null ? "" : name.trim();
            // offsetByCodePoints keeps a surrogate pair whole, so a name starting with an emoji or
            // a supplementary character is not cut in half.
            return trimmed.isEmpty() ? "\u65c1" : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1));
        }

        private void castStrip(LinearLayout panel, JSONObject book, JSONArray cast, JSONObject run) {
            int count = cast.length();
            // The run's cast_count wins over the book's. When the run lacks one, the count falls
            // back to the cast size, not to the book value; with a book count of 5, a run without
            // cast_count and 3 cast entries, count is 3.
            if (book != null) {
                count = book.optInt("cast_count", count);
            }
            if (run != null) {
                count = run.optInt("cast_count", cast.length());
            }
            // The strip is skipped only when both the count and the list are zero; a positive
            // count with an empty list still shows the header and the empty notice.
            if (count == 0 && cast.length() == 0) {
                return;
            }
            LinearLayout header = NativeStoryWorld.row(a);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = NativeStoryWorld.text(a,
                    "\u89d2\u8272\u5217\u8868 \u00b7 " + Math.max(count, cast.length()) + " \u4f4d", 17,
                    NativeStoryWorld.legible(p.text, p.panel), true);
            title.setAccessibilityHeading(true);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            if (cast.length() > 0) {
                Button all = NativeStoryWorld.button(a, p, "\u67e5\u770b\u5168\u90e8", false, null);
                all.setContentDescription("\u67e5\u770b\u5168\u90e8\u89d2\u8272");
                all.setOnClickListener(v -> showCastList(book, cast, run, all));
                header.addView(all);
            }
            gap(panel, header, 4);
            if (cast.length() == 0) {
                copy(panel, "\u6682\u65e0\u89d2\u8272\u8be6\u60c5\u3002", 14);
                return;
            }
            if (cast.length() > 1) {
                copy(panel,
                        "\u5de6\u53f3\u6ed1\u52a8\u6d4f\u89c8\uff0c\u70b9\u6309\u89d2\u8272\u67e5\u770b\u8eab\u4efd\u4e0e\u97f3\u8272\u3002",
                        13);
            }
            HorizontalScrollView scroller = new HorizontalScrollView(a);
            scroller.setHorizontalScrollBarEnabled(true);
            scroller.setScrollbarFadingEnabled(true);
            LinearLayout row = NativeStoryWorld.row(a);
            row.setGravity(Gravity.TOP);
            // Tiles grow with the font scale, capped at 1.65x.
            int width = NativeStoryWorld.dp(a,
                    Math.round(Math.max(1.0F, Math.min(1.65F, a.getResources().getConfiguration().fontScale)) * 76.0F));
            for (int i = 0; i < cast.length(); i++) {
                JSONObject role = cast.optJSONObject(i);
                if (role != null) {
                    String name = role.optString("name", "\u89d2\u8272");
                    Button tile = NativeStoryWorld.button(a, p, name, false, null);
                    tile.setContentDescription(name + "\uff0c\u67e5\u770b\u89d2\u8272\u8be6\u60c5");
                    tile.setTextSize(14.0F);
                    tile.setMaxLines(2);
                    tile.setEllipsize(TextUtils.TruncateAt.END);
                    tile.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    tile.setBackground(NativeStoryWorld.ripple(p, 0, NativeStoryWorld.dp(a, 14)));
                    tile.setStateListAnimator(null);
                    NativeStoryWorld.padding(tile, a, 3, 7, 3, 7);
                    tile.setCompoundDrawablePadding(NativeStoryWorld.dp(a, 5));
                    tile.setOnClickListener(v -> showCastRole(book, role, run, tile));
                    // Each tile is mapped to its role in castChips.
                    castChips.put(tile, role);
                    bindCastThumbnail(tile, book, role, run);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = NativeStoryWorld.dp(a, 2);
                    row.addView(tile, params);
                }
            }
            scroller.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            gap(panel, scroller, 3);
        }

        // Swaps the first image in a bubble row for an initial-letter badge that can later show the avatar.
        private void replaceStoryAvatar(LinearLayout row, String speaker, String url) {
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof ImageView) {
                    // The old view's layout params and index are reused, so the badge takes the
                    // image's exact place and size in the row.
                    ViewGroup.LayoutParams layoutParams = row.getChildAt(i).getLayoutParams();
                    row.removeViewAt(i);
                    int fill = NativeStoryWorld.solid(p.glass, p.bg);
                    FrameLayout frame = new FrameLayout(a);
                    frame.setBackground(NativeStoryWorld.shape(fill, p.edge, NativeStoryWorld.dp(a, 8)));
                    frame.setClipToOutline(true);
                    frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    frame.setTag("story-avatar-" + speaker);
                    TextView letter = NativeStoryWorld.text(a, initial(speaker), 15,
                            NativeStoryWorld.readable(p.onGlass, fill), true);
                    letter.setGravity(Gravity.CENTER);
                    frame.addView(letter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    if (url != null && !url.isEmpty()) {
                        ImageView photo = new ImageView(a);
                        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The photo starts hidden, so the initial letter stays visible unless the
                        // avatar loads.
                        photo.setVisibility(View.GONE);
                        frame.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        storyAvatars.computeIfAbsent(url, key -> new DialogueAvatar(key)).bind(photo);
                    }
                    // Only the first ImageView in the row is replaced; the method returns right
                    // after.
                    row.addView(frame, i, layoutParams);
                    return;
                }
            }
        }

        private void setStoryText(TextView view, String speaker, String text) {
            NativeChatBubbleAppearance.setStoryText(view, speaker, text);
        }

        // Scrolls to the end once the story body has been laid out.
        private void scrollToStoryTail() {
            int stamp = this.stamp;
            // Fields are copied now, so the queued scroll uses the views that existed at call time
            // even if the fields are later reassigned.
            ScrollView scroll = this.scroll;
            LinearLayout body = this.body;
            Runnable align = () -> {
                if (current(stamp)) {
                    scroll.scrollTo(0, body.getBottom());
                }
            };
            // With a finished layout, the bottom is already known and a post is enough; otherwise
            // the scroll waits for the next layout pass.
            if (scroll.isLaidOut() && !scroll.isLayoutRequested()) {
                scroll.post(align);
            } else {
                scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself first, so it aligns only once and does not
                        // fire on every later layout.
                        view.removeOnLayoutChangeListener(this);
                        align.run();
                    }
                });
            }
        }

        private void bindCastThumbnail(Button button, JSONObject book, JSONObject role, JSONObject run) {
            // The button is dropped from every avatar's waiting set before it is bound again.
            for (DialogueAvatar avatar : storyAvatars.values()) {
                avatar.waiting.remove(button);
            }
            boolean own = role.optBoolean("personal_avatar");
            // The app icon is shown until artwork binds; the thumbnail is fixed at 52dp.
            CastThumbnail placeholder = new CastThumbnail(a.getApplicationInfo().loadIcon(a.getPackageManager()),
                    p.panel, own);
            placeholder.setBounds(0, 0, NativeStoryWorld.dp(a, 52), NativeStoryWorld.dp(a, 52));
            button.setCompoundDrawables(null, placeholder, null, null);
            String catalogue = rosterArtwork(role, run);
            String art = safeCastArt(role.optString("avatar_url"));
            String brand = bookCover(book);
            // A role marked personal_avatar shows its own avatar first, with catalogue art and
            // then the book cover as fallbacks. Other roles prefer catalogue art, then avatar_url,
            // then the cover.
            if (own && !art.isEmpty()) {
                storyAvatars.computeIfAbsent(art, key -> new DialogueAvatar(key)).bind(button, catalogue, brand);
            } else if (!catalogue.isEmpty()) {
                storyAvatars.computeIfAbsent(catalogue, key -> new DialogueAvatar(key)).bind(button, art, brand);
            } else if (!art.isEmpty()) {
                storyAvatars.computeIfAbsent(art, key -> new DialogueAvatar(key)).bind(button, brand);
            } else if (!brand.isEmpty()) {
                storyAvatars.computeIfAbsent(brand, key -> new DialogueAvatar(key)).bind(button);
            }
        }
    }
}
