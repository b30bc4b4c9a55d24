/*
 * Builds the Discover tab as two full-size panes stacked in one FrameLayout: a menu of entry rows
 * and a moments feed, with one visible at a time. create assembles both panes, then hands them to
 * a Screen, which owns the pane switch, the optional persona filter and all feed rendering. Feed
 * data comes from MobileMomentsFeed: cached items are shown first, then replaced by a refresh that
 * runs after MomentsUnread.load. Likes, comments, edits and deletes call NativeApiClient and write
 * their results back into the same JSONObject items and NativeMomentsCache before redrawing.
 * Navigation that leaves the tab goes through the host's Actions.
 */
package cn.ka587.xingling;

import static cn.ka587.xingling.NativeUi.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor at the end blocks instances, so callers go
 * through create.
 */
final class NativeDiscoverView {
    /**
     * Callbacks the host supplies for anything that leaves this view. Menu rows, the persona
     * header's message button and the publish composer's image picker call into it.
     */
    interface Actions {
        void openMarketplace();
        void openChat(String personaId, String personaName);
        void openWorldbook();
        void openPersonaWriter();
        void openPersonaDraft();
        void openMyReleases();
        void openFaq();
        void openSupport();
        void openAccount();
        /**
         * The composer passes a callback that replaces its whole selection with the delivered
         * list, keeping at most nine non-null URIs.
         */
        void pickMomentImages(ImageSelectionCallback callback);
    }

    /**
     * Delivers the picked image URIs. The composer accepts a null list and skips null entries.
     */
    interface ImageSelectionCallback { void onSelected(List<Uri> uris); }

    /**
     * Owns the state of one Discover tab: which pane is visible, the persona filter, and in-flight
     * likes. Every feed redraw goes through render, and every card action works on the JSONObject
     * that render was given.
     */
    static final class Screen {
        final View root;
        final View moments;
        final Context context;
        private final NativeApiClient api;
        private final Actions actions;
        private final View menu;
        private final LinearLayout feed;
        private NativeMomentsSettingsLoader momentsSettingsLoader;
        /**
         * An empty string means all authors. A non-empty value makes render keep only items whose
         * trimmed author equals it, and adds the persona header above them.
         */
        String personaFilterId = "";
        private String personaFilterName = "";
        /**
         * True while the moments pane is showing. handleBack reads it to decide whether the back
         * press belongs to this view.
         */
        boolean momentsVisible;
        /**
         * Ids of moments whose like or unlike request has not yet returned. toggleLike ignores
         * taps on these, so a quick double tap cannot send two opposite requests that race.
         */
        private final HashSet<String> pendingMomentLikes = new HashSet<>();
        /**
         * The data of the last settings response. It is handed back unchanged to
         * NativeMomentsPaidConsent.save when settings are saved.
         */
        private JSONObject momentsPaidPolicy;

        /**
         * Only stores references. create builds the views, wires the clicks and calls showMenu
         * after this returns.
         */
        Screen(Context context, View root, NativeApiClient api, Actions actions, View menu, View moments, LinearLayout feed) {
            this.context = context; this.root = root; this.api = api; this.actions = actions;
            this.menu = menu; this.moments = moments; this.feed = feed;
        }

        /**
         * Each time the tab is shown it returns to the menu, so a feed or persona filter left open
         * earlier is not kept.
         */
        void onShown() { showMenu(); }

        /**
         * Returns false while the menu is showing, so the host handles back itself. Otherwise the
         * press is consumed by one step of goBack.
         */
        boolean handleBack() {
            if (!momentsVisible) return false;
            goBack();
            return true;
        }

        /**
         * Back works in two levels. From a persona's feed it returns to the full feed and reloads.
         * From the full feed it returns to the menu. For example, opening a persona and then
         * pressing back twice ends on the menu.
         */
        void goBack() {
            if (!personaFilterId.isEmpty()) {
                personaFilterId = "";
                personaFilterName = "";
                loadMoments();
            } else {
                showMenu();
            }
        }

        void showMenu() {
            // Runs on every return to the menu, including the first call from create, so unread
            // state is invalidated before the moments pane hides.
            MomentsUnread.invalidate(this);
            momentsVisible = false;
            moments.setVisibility(View.GONE);
            menu.setVisibility(View.VISIBLE);
        }

        /**
         * Clears any leftover filter, so entering from the menu always opens the full feed.
         */
        void showMoments() {
            momentsVisible = true;
            personaFilterId = "";
            personaFilterName = "";
            menu.setVisibility(View.GONE);
            moments.setVisibility(View.VISIBLE);
            loadMoments();
        }

        /**
         * Loads in two phases. If MobileMomentsFeed.items returns cached items they are rendered
         * at once; otherwise a loading state is shown. Then MomentsUnread.load runs and its
         * callback asks MobileMomentsFeed.refresh for fresh items. A failed refresh shows the
         * unavailable state, with loadMoments as its retry, only when nothing was rendered from
         * cache. Otherwise the cached cards stay on screen.
         */
        void loadMoments() {
            JSONArray localItems = MobileMomentsFeed.items(context, api, personaFilterId);
            // Captured before the async call, so the callback knows whether cards are already
            // visible.
            boolean hadMoments = localItems != null;
            if (hadMoments) render(localItems);
            else MobileMomentsFeed.loading(feed);
            String scope = NativePayloadProtection.decryptString("");
            // The scope gets one of two fixed suffixes, depending on whether a persona filter is
            // set. The callback reads personaFilterId when it fires, not when the load started, so
            // a filter change in between affects the refresh.
            MomentsUnread.load(api, scope.concat(personaFilterId.isEmpty() ? "20" : "100"), unread -> {
                JSONArray items = MobileMomentsFeed.refresh(context, api, personaFilterId, unread);
                if (items != null) render(items);
                else if (!hadMoments) MobileMomentsFeed.unavailable(feed, this::loadMoments);
            }, this);
        }

        /**
         * Builds and shows the settings dialog from a settings response, or shows a toast with the
         * response message on failure. Each persona adds one entry to five parallel lists, and the
         * save handler reads those lists by shared index.
         */
        private void applyMomentsSettings(NativeApiClient.Response response) {
            if (!response.isSuccessful()) {
                Toast.makeText(context, response.message(""), Toast.LENGTH_SHORT).show();
                return;
            }
            // The same object is both read here and kept as the policy that is passed back on
            // save.
            JSONObject data = momentsPaidPolicy = response.data;
            // Each missing array or object is replaced with an empty one. Lookups below then fall
            // back to their defaults: publish and reply unchecked, memory checked, reply
            // probability 50.
            JSONArray personas = data.optJSONArray("personas"); if (personas == null) personas = new JSONArray();
            JSONArray publishers = data.optJSONArray("publishers");
            JSONArray repliers = data.optJSONArray("repliers");
            JSONObject memory = data.optJSONObject("memory_enabled");
            JSONObject replyProbability = data.optJSONObject("reply_probabilities");
            if (publishers == null) publishers = new JSONArray();
            if (repliers == null) repliers = new JSONArray();
            if (memory == null) memory = new JSONObject();
            if (replyProbability == null) replyProbability = new JSONObject();

            // ids, publishBoxes, replyBoxes, memoryBoxes and probabilityBars must stay the same
            // length and order. They are only appended together at the end of each loop pass,
            // after every skip check has passed.
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<CheckBox> publishBoxes = new ArrayList<>();
            ArrayList<CheckBox> replyBoxes = new ArrayList<>();
            ArrayList<CheckBox> memoryBoxes = new ArrayList<>();
            ArrayList<SeekBar> probabilityBars = new ArrayList<>();
            LinearLayout box = new LinearLayout(context); box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dp(context, 20), dp(context, 8), dp(context, 20), dp(context, 4));
            CheckBox enabled = new CheckBox(context);
            enabled.setText("\u5141\u8bb8 AI \u53d1\u5e03\u3001\u70b9\u8d5e\u548c\u8bc4\u8bba\u670b\u53cb\u5708"); enabled.setTextColor(TEXT); enabled.setTextSize(15);
            // When the key is missing the master switch starts off.
            enabled.setChecked(data.optBoolean("enabled", false));
            box.addView(enabled, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 52)));
            // The paid-consent helper receives the container, the master checkbox and the raw
            // data, before any image or persona rows are added.
            NativeMomentsPaidConsent.configure(box, enabled, data);

            TextView imageTitle = text(context, "\u670b\u53cb\u5708\u914d\u56fe\u65b9\u5f0f", 13, MUTED, true);
            imageTitle.setPadding(0, dp(context, 12), 0, dp(context, 8));
            box.addView(imageTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            RadioGroup imageMode = new RadioGroup(context); imageMode.setOrientation(RadioGroup.VERTICAL);
            // Each radio button gets a generated id, because RadioGroup.check selects buttons by
            // id.
            RadioButton freeMode = new RadioButton(context); freeMode.setId(View.generateViewId());
            freeMode.setText("\u514d\u8d39\u7f51\u7edc\u56fe\u7247\uff08\u9ed8\u8ba4\uff09\n\u4f18\u5148\u4f7f\u7528\u5e73\u53f0\u514d\u8d39\u56fe\u5e93\uff0c\u4e0d\u4ea7\u751f\u751f\u56fe\u8d39\u7528");
            freeMode.setTextColor(TEXT); freeMode.setTextSize(14); freeMode.setLineSpacing(0, 1.18f);
            freeMode.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
            freeMode.setBackground(glassRipple(context, PANEL, 8));
            imageMode.addView(freeMode, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            RadioButton generatedMode = new RadioButton(context); generatedMode.setId(View.generateViewId());
            generatedMode.setText("AI \u751f\u56fe\uff08\u6536\u8d39\uff09\n\u6309\u5f53\u524d\u751f\u56fe\u670d\u52a1\u5546\u4ef7\u683c\u6263\u8d39\uff0c\u5931\u8d25\u6216\u4f59\u989d\u4e0d\u8db3\u65f6\u81ea\u52a8\u4f7f\u7528\u514d\u8d39\u56fe\u7247");
            generatedMode.setTextColor(TEXT); generatedMode.setTextSize(14); generatedMode.setLineSpacing(0, 1.18f);
            generatedMode.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
            generatedMode.setBackground(glassRipple(context, PANEL, 8));
            RadioGroup.LayoutParams generatedParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            generatedParams.topMargin = dp(context, 8);
            imageMode.addView(generatedMode, generatedParams);
            RadioButton noImageMode = new RadioButton(context); noImageMode.setId(View.generateViewId());
            noImageMode.setText("\u4e0d\u4f7f\u7528\u56fe\u7247\n\u53ea\u53d1\u5e03\u6587\u5b57\uff0c\u4e0d\u8c03\u7528\u514d\u8d39\u56fe\u5e93\uff0c\u4e5f\u4e0d\u751f\u6210\u56fe\u7247");
            noImageMode.setTextColor(TEXT); noImageMode.setTextSize(14); noImageMode.setLineSpacing(0, 1.18f);
            noImageMode.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
            noImageMode.setBackground(glassRipple(context, PANEL, 8));
            RadioGroup.LayoutParams noImageParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noImageParams.topMargin = dp(context, 8);
            imageMode.addView(noImageMode, noImageParams);
            // Chooses the starting mode. use_images set to false wins whatever
            // allow_generated_images says. Otherwise allow_generated_images true picks the
            // generated mode, and anything else picks the free mode. For example, a missing
            // use_images (default true) with allow_generated_images true starts on the generated
            // mode.
            imageMode.check(!data.optBoolean("use_images", true) ? noImageMode.getId()
                    : data.optBoolean("allow_generated_images", false) ? generatedMode.getId() : freeMode.getId());
            box.addView(imageMode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView imageNotice = text(context,
                    "\u9009\u62e9 AI \u751f\u56fe\u4f1a\u4ea7\u751f\u751f\u56fe\u8d39\u7528\uff0c\u5177\u4f53\u6263\u8d39\u968f\u5f53\u524d\u670d\u52a1\u5546\u4ef7\u683c\u6d6e\u52a8\u3002", 13, ACCENT, false);
            imageNotice.setLineSpacing(0, 1.25f);
            imageNotice.setPadding(0, dp(context, 10), 0, 0);
            box.addView(imageNotice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView section = text(context, "\u53c2\u4e0e\u89d2\u8272", 15, TEXT, true);
            section.setPadding(0, dp(context, 18), 0, dp(context, 8));
            box.addView(section, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Skips null entries and entries with a blank id; such personas get no panel and no
            // list entries. The display name falls back to the id when the name key is missing.
            for (int i = 0; i < personas.length(); i++) {
                JSONObject persona = personas.optJSONObject(i); if (persona == null) continue;
                String id = persona.optString("id", "").trim(); if (id.isEmpty()) continue;
                String name = persona.optString("name", id).trim();
                LinearLayout panel = new LinearLayout(context); panel.setOrientation(LinearLayout.VERTICAL);
                panel.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
                panel.setBackground(glassPanel(context, 8, true));
                panel.addView(text(context, name, 15, TEXT, true));
                LinearLayout permissions = new LinearLayout(context); permissions.setGravity(Gravity.CENTER_VERTICAL);
                CheckBox publish = compactCheckBox("\u53d1\u5e03", arrayContains(publishers, id));
                CheckBox reply = compactCheckBox("\u56de\u590d", arrayContains(repliers, id));
                // Memory defaults to checked for a persona that has no entry in memory_enabled,
                // unlike publish and reply, which default to unchecked.
                CheckBox memoryBox = compactCheckBox("\u5199\u5165\u8bb0\u5fc6", memory.optBoolean(id, true));
                permissions.addView(publish, new LinearLayout.LayoutParams(0, dp(context, 44), 1));
                permissions.addView(reply, new LinearLayout.LayoutParams(0, dp(context, 44), 1));
                permissions.addView(memoryBox, new LinearLayout.LayoutParams(0, dp(context, 44), 1.35f));
                panel.addView(permissions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout probabilityRow = new LinearLayout(context); probabilityRow.setGravity(Gravity.CENTER_VERTICAL);
                probabilityRow.addView(text(context, "\u8bc4\u8bba\u6982\u7387", 12, MUTED, false), new LinearLayout.LayoutParams(dp(context, 62), ViewGroup.LayoutParams.WRAP_CONTENT));
                SeekBar seek = new SeekBar(context); seek.setMax(100);
                // Clamps the stored probability into the bar's 0 to 100 range, with 50 when none
                // is stored. For example, 140 shows as 100 and -5 as 0.
                seek.setProgress(Math.max(0, Math.min(100, replyProbability.optInt(id, 50))));
                // The label starts from the clamped progress, and the listener keeps it in step as
                // the bar moves.
                TextView value = text(context, seek.getProgress() + "%", 12, ACCENT, true);
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { value.setText(progress + "%"); }
                    @Override public void onStartTrackingTouch(SeekBar bar) {}
                    @Override public void onStopTrackingTouch(SeekBar bar) {}
                });
                probabilityRow.addView(seek, new LinearLayout.LayoutParams(0, dp(context, 38), 1));
                probabilityRow.addView(value, new LinearLayout.LayoutParams(dp(context, 46), ViewGroup.LayoutParams.WRAP_CONTENT));
                panel.addView(probabilityRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                panelLp.bottomMargin = dp(context, 8); box.addView(panel, panelLp);
                // Appended only after all skip checks, so index i refers to the same persona in
                // all five lists.
                ids.add(id); publishBoxes.add(publish); replyBoxes.add(reply);
                memoryBoxes.add(memoryBox); probabilityBars.add(seek);
            }

            ScrollView scroll = new ScrollView(context); scroll.setFillViewport(false); scroll.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The positive button gets a null listener here and a real one in the OnShowListener.
            // That replacement stops the dialog from closing on its own, so it closes only after a
            // successful save.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("\u670b\u53cb\u5708\u8bbe\u7f6e").setView(scroll)
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u4fdd\u5b58", null).create();
            dialog.setOnShowListener(listener -> {
                styleMomentsDialog(dialog);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    // use_images is the inverse of the no-image choice, and allow_generated_images
                    // is true only for the generated choice. For example, the free mode sends
                    // use_images true and allow_generated_images false.
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("enabled", enabled.isChecked());
                        payload.put("use_images", !noImageMode.isChecked());
                        payload.put("allow_generated_images", generatedMode.isChecked());
                        JSONArray publisherArray = new JSONArray(); JSONArray replierArray = new JSONArray();
                        JSONObject memoryObject = new JSONObject(); JSONObject replyProbabilityObject = new JSONObject();
                        // Every listed persona gets a memory flag and a probability. Only checked
                        // personas enter the publishers and repliers arrays, so an unchecked
                        // persona is simply absent from them.
                        for (int i = 0; i < ids.size(); i++) {
                            String id = ids.get(i);
                            if (publishBoxes.get(i).isChecked()) publisherArray.put(id);
                            if (replyBoxes.get(i).isChecked()) replierArray.put(id);
                            memoryObject.put(id, memoryBoxes.get(i).isChecked());
                            replyProbabilityObject.put(id, probabilityBars.get(i).getProgress());
                        }
                        payload.put("publishers", publisherArray); payload.put("repliers", replierArray);
                        payload.put("reply_probabilities", replyProbabilityObject); payload.put("memory_enabled", memoryObject);
                    } catch (Exception ignored) {}
                    // On failure the dialog stays open with its current choices and shows the
                    // server message or a fixed fallback. On success it shows a toast and then
                    // closes.
                    NativeApiClient.JsonCallback saveCallback = saveResponse -> {
                            if (!saveResponse.isSuccessful()) {
                                Toast.makeText(context, saveResponse.message("\u4fdd\u5b58\u5931\u8d25"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(context, "\u670b\u53cb\u5708\u8bbe\u7f6e\u5df2\u4fdd\u5b58", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                    };
                    // Saving goes through the paid-consent helper with the stored policy, not
                    // directly through the API client.
                    NativeMomentsPaidConsent.save(context, api, payload, momentsPaidPolicy, saveCallback);
                });
            });
            dialog.show();
        }

        /**
         * Rebuilds the whole feed from items, unless MobileMomentsFeed.needsRender reports that
         * nothing needs redrawing. Each card is built here, and its like, comment and more buttons
         * share one interactions container, so later actions redraw only that card's likes and
         * replies.
         */
        private void render(JSONArray items) {
            if (!MobileMomentsFeed.needsRender(feed, api, personaFilterId, items)) return;
            feed.removeAllViews();
            // The header is added before the null check, so a filtered view shows it even when no
            // items arrive.
            if (!personaFilterId.isEmpty()) addPersonaMomentsHeader();
            if (items == null) items = new JSONArray();
            int visibleCount = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // With a filter set, items whose trimmed author differs are skipped, and that
                // includes items with no author. visibleCount counts only the cards actually
                // built.
                String author = item.optString("author", "").trim(); if (!personaFilterId.isEmpty() && !personaFilterId.equals(author)) continue;
                visibleCount++;
                LinearLayout card = card(context); card.setBackground(glassPanel(context, 8, true)); card.setElevation(dp(context, 2));
                card.setPadding(dp(context, 14), dp(context, 13), dp(context, 14), dp(context, 13));
                LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.TOP);
                // The label prefers author_label. Without it the label is the author, or a fixed
                // placeholder when the author is empty.
                String authorName = item.optString("author_label", author.isEmpty() ? "\u89d2\u8272" : author);
                FrameLayout head = new FrameLayout(context);
                head.setBackground(round(LIGHT ? CONTROL : Color.rgb(70, 42, 79), dp(context, 9), 1, Color.argb(120, 255, 164, 213)));
                head.setClipToOutline(true);
                // Only persona authors get a clickable avatar. The user's own moments and
                // authorless items do not open a filtered feed.
                if (!"user".equals(author) && !author.isEmpty()) {
                    head.setContentDescription("\u67e5\u770b " + authorName + " \u7684\u670b\u53cb\u5708");
                    clickable(head, () -> showPersonaMoments(author, authorName));
                }
                // The first character of the label sits under the image view and is hidden once an
                // avatar bitmap arrives. A null bitmap leaves the letter showing.
                TextView avatarText = text(context, authorName.isEmpty() ? "?" : authorName.substring(0, 1), 17, LIGHT ? TEXT : Color.WHITE, true);
                avatarText.setGravity(Gravity.CENTER); head.addView(avatarText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView avatarImage = new ImageView(context); avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                head.addView(avatarImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                row.addView(head, new LinearLayout.LayoutParams(dp(context, 46), dp(context, 46)));
                // For an empty author, momentAvatarPath returns an empty path.
                MobileMomentsMedia.load(api, momentAvatarPath(author), bitmap -> {
                    if (bitmap == null) return;
                    avatarImage.setImageBitmap(bitmap);
                    avatarText.setVisibility(View.GONE);
                });

                LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
                TextView name = text(context, authorName, 15, LIGHT ? ACCENT : Color.rgb(255, 164, 213), true);
                content.addView(name);
                TextView body = text(context, item.optString("text", ""), 14, TEXT, false);
                body.setLineSpacing(0, 1.25f);
                LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); bodyLp.topMargin = dp(context, 8);
                // The body view is added only when the trimmed text is non-empty, so image-only
                // moments have no blank gap.
                if (!item.optString("text", "").trim().isEmpty()) content.addView(body, bodyLp);
                addMomentImages(content, item);
                LinearLayout meta = new LinearLayout(context); meta.setOrientation(LinearLayout.VERTICAL);
                TextView time = text(context, momentTime(item.optString("timestamp", "")), 11, MUTED, false);
                LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); timeLp.topMargin = dp(context, 9);
                meta.addView(time, timeLp);
                LinearLayout actionRow = new LinearLayout(context); actionRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                LinearLayout interactionBox = new LinearLayout(context); interactionBox.setOrientation(LinearLayout.VERTICAL);
                // Starts with empty text; updateLikeButton fills in the text, colour and
                // description from the item's likes.
                TextView like = button(context, "", 64); like.setTextSize(12); like.setSingleLine(true);
                like.setGravity(Gravity.CENTER); like.setMinHeight(dp(context, 44));
                like.setContentDescription("\u70b9\u8d5e " + authorName); styleSecondaryButton(context, like, 7);
                updateLikeButton(like, item);
                LinearLayout.LayoutParams likeLp = new LinearLayout.LayoutParams(dp(context, 52), dp(context, 44));
                likeLp.topMargin = dp(context, 3); likeLp.rightMargin = dp(context, 5); actionRow.addView(like, likeLp);
                // toggleLike, openComment and showMomentMenu all receive interactionBox, so they
                // can redraw this card's likes and replies without rebuilding the feed.
                clickable(like, () -> toggleLike(item, like, interactionBox));
                TextView comment = button(context, "\u8bc4\u8bba", 64); comment.setTextSize(12); comment.setSingleLine(true);
                comment.setGravity(Gravity.CENTER); comment.setMinHeight(dp(context, 44));
                comment.setContentDescription("\u8bc4\u8bba " + authorName); styleSecondaryButton(context, comment, 7);
                LinearLayout.LayoutParams commentLp = new LinearLayout.LayoutParams(dp(context, 60), dp(context, 44));
                commentLp.topMargin = dp(context, 3); commentLp.rightMargin = dp(context, 5); actionRow.addView(comment, commentLp);
                // Passing null as the reply target opens a top-level comment on the moment.
                clickable(comment, () -> openComment(item, null, interactionBox));
                TextView more = button(context, "\u22ef", 48); more.setTextSize(18); more.setSingleLine(true);
                more.setGravity(Gravity.CENTER); more.setMinHeight(dp(context, 44));
                more.setContentDescription("\u670b\u53cb\u5708\u64cd\u4f5c"); styleSecondaryButton(context, more, 7);
                LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44));
                moreLp.topMargin = dp(context, 3); actionRow.addView(more, moreLp);
                clickable(more, () -> showMomentMenu(item, interactionBox));
                LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); actionLp.bottomMargin = dp(context, 8); meta.addView(actionRow, actionLp);
                content.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Called before the box is attached. It may leave the box empty when the item has
                // no likes or replies.
                renderInteractions(interactionBox, item);
                content.addView(interactionBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); contentLp.leftMargin = dp(context, 11);
                row.addView(content, contentLp);
                card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cardLp.bottomMargin = dp(context, 9);
                feed.addView(card, cardLp);
            }
            // The empty-state text depends on the filter: one message for the full feed and
            // another for a persona with no moments.
            if (visibleCount == 0) {
                feed.addView(loading(context, personaFilterId.isEmpty() ? "\u8fd8\u6ca1\u6709\u52a8\u6001"
                        : "\u8fd9\u4e2a\u89d2\u8272\u8fd8\u6ca1\u6709\u53d1\u5e03\u670b\u53cb\u5708"));
            }
        }

        /**
         * Trims the id and name and turns null into empty. A blank name falls back to the id, so
         * the header always has a label when an id is set. loadMoments then draws the filtered
         * feed with its header.
         */
        private void showPersonaMoments(String personaId, String personaName) {
            personaFilterId = String.valueOf(personaId == null ? "" : personaId).trim();
            personaFilterName = String.valueOf(personaName == null ? "" : personaName).trim();
            if (personaFilterName.isEmpty()) personaFilterName = personaFilterId;
            loadMoments();
        }

        /**
         * Drawn at the top of a filtered feed. The back button clears the filter exactly as
         * goBack's first branch does. The message button opens a chat with the filtered persona.
         */
        private void addPersonaMomentsHeader() {
            LinearLayout header = card(context); header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(context, 12), dp(context, 10), dp(context, 10), dp(context, 10));
            TextView back = button(context, "\u2039", 38); back.setTextSize(24);
            back.setContentDescription("\u8fd4\u56de\u5168\u90e8\u670b\u53cb\u5708"); styleSecondaryButton(context, back, 8);
            header.addView(back, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));
            clickable(back, () -> {
                personaFilterId = "";
                personaFilterName = "";
                loadMoments();
            });
            LinearLayout info = new LinearLayout(context); info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(dp(context, 11), 0, dp(context, 8), 0);
            info.addView(text(context, personaFilterName, 16, TEXT, true));
            info.addView(text(context, "TA \u7684\u670b\u53cb\u5708", 11, MUTED, false));
            header.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView message = button(context, "\u53d1\u9001\u6d88\u606f", 86); message.setTextSize(12);
            message.setContentDescription("\u7ed9 " + personaFilterName + " \u53d1\u9001\u6d88\u606f");
            message.setBackground(glassRipple(context, ACCENT, 8));
            header.addView(message, new LinearLayout.LayoutParams(dp(context, 92), dp(context, 40)));
            // The lambda reads the fields when clicked. Because render rebuilds the header on each
            // reload, the header always matches the current filter.
            clickable(message, () -> actions.openChat(personaFilterId, personaFilterName));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(context, 10); feed.addView(header, lp);
        }

        /**
         * Three cases. For "user" it returns a fixed path. For a null or blank author it returns
         * an empty string. Otherwise it appends the URL-encoded trimmed author and "/avatar" to a
         * prefix. For example, author " Ann B " becomes prefix + "Ann%20B/avatar".
         */
        private String momentAvatarPath(String author) {
            if ("user".equals(author))
                return NativePayloadProtection.decryptString("");
            return author == null || author.trim().isEmpty() ? ""
                    : new StringBuilder(NativePayloadProtection.decryptString(""))
                    .append(Uri.encode(author.trim())).append("/avatar").toString();
        }

        /**
         * Lays out at most nine images. A single image gets one 188dp tile. Any larger count uses
         * rows of three 76dp tiles. For example, 5 images give rows starting at index 0 and 3,
         * holding 3 and 2 tiles. With 12 images only the first 9 are shown, in three full rows.
         */
        private void addMomentImages(LinearLayout content, JSONObject item) {
            JSONArray images = item.optJSONArray("images");
            if (images == null || images.length() == 0) return;
            LinearLayout grid = new LinearLayout(context); grid.setOrientation(LinearLayout.VERTICAL);
            int count = Math.min(9, images.length());
            int columns = count == 1 ? 1 : 3;
            int size = dp(context, count == 1 ? 188 : 76);
            // The outer loop steps by the column count, and the inner bound stops at count, so the
            // last row may be partly filled.
            for (int row = 0; row < count; row += columns) {
                LinearLayout line = new LinearLayout(context);
                for (int column = 0; column < columns && row + column < count; column++) {
                    int index = row + column;
                    String imageName = images.optString(index, "");
                    ImageView image = new ImageView(context); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setBackground(round(LIGHT ? CONTROL : Color.rgb(40, 27, 46), dp(context, 5), 0, 0));
                    image.setClipToOutline(true);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    // Only tiles after the first in a row get a left gap, so rows stay flush with
                    // the text on the left.
                    if (column > 0) lp.leftMargin = dp(context, 5);
                    lp.bottomMargin = dp(context, 5); line.addView(image, lp);
                    // The image path is a prefix, then the URL-encoded moment id, a slash, and the
                    // URL-encoded image name. MobileMomentsMedia.versioned then derives the URL
                    // that is actually bound.
                    String rawImageUrl = new StringBuilder(NativePayloadProtection.decryptString(""))
                            .append(Uri.encode(item.optString("id", ""))).append("/")
                            .append(Uri.encode(imageName)).toString();
                    // The tap-to-enlarge handler is attached only after a bitmap arrives, so empty
                    // tiles do nothing when tapped.
                    NativeApiClient.BitmapCallback imageCallback = bitmap -> {
                        if (bitmap == null) return;
                        image.setImageBitmap(bitmap);
                        image.setContentDescription("\u67e5\u770b\u670b\u53cb\u5708\u56fe\u7247\u5927\u56fe");
                        clickable(image, () -> showMomentImage(bitmap));
                    };
                    MobileMomentsMedia.bind(image, api,
                            MobileMomentsMedia.versioned(rawImageUrl, item, imageName), imageCallback);
                }
                grid.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(context, 9); content.addView(grid, lp);
        }

        /**
         * Shows the bitmap in an overlay added to the Activity's decor view, with pinch zoom and
         * drag. It returns silently for an empty bitmap or a non-Activity context. The status and
         * navigation bar colours are saved first and restored on close.
         */
        private void showMomentImage(Bitmap bitmap) {
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0
                    || !(context instanceof Activity)) return;
            Window window = ((Activity) context).getWindow();
            ViewGroup decor = (ViewGroup) window.getDecorView();
            int previousStatusBar = window.getStatusBarColor();
            int previousNavigationBar = window.getNavigationBarColor();
            FrameLayout overlay = new FrameLayout(context);
            int overlayColor = LIGHT ? Color.argb(150, 245, 242, 250) : Color.argb(165, 7, 4, 12);
            overlay.setBackgroundColor(overlayColor);
            // The only close path. It runs on a tap outside the image or on back key release,
            // removes the overlay and restores both bar colours.
            Runnable close = () -> {
                decor.removeView(overlay);
                window.setStatusBarColor(previousStatusBar);
                window.setNavigationBarColor(previousNavigationBar);
            };
            overlay.setOnClickListener(view -> close.run());
            // Focusable in touch mode so the key listener receives the back key once requestFocus
            // runs at the end.
            overlay.setFocusableInTouchMode(true);
            overlay.setOnKeyListener((view, keyCode, event) -> {
                // Reacts only to the key-up of back, so the down event does not also close
                // something beneath.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
                close.run();
                return true;
            });

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.MATRIX);
            image.setContentDescription("\u670b\u53cb\u5708\u56fe\u7247\u5927\u56fe");
            image.setImageBitmap(bitmap);
            // The fit box is the screen minus 24dp of width and 96dp of height, scaled by the
            // tighter ratio. For example, at density 3 on a 1080x2340 screen the box is 1008x2052.
            // A 2000x1000 bitmap then gives ratios 0.504 and 2.052, so the view becomes 1008x504.
            int maxWidth = context.getResources().getDisplayMetrics().widthPixels - dp(context, 24);
            int maxHeight = context.getResources().getDisplayMetrics().heightPixels - dp(context, 96);
            float baseScale = Math.min((float) maxWidth / bitmap.getWidth(),
                    (float) maxHeight / bitmap.getHeight());
            // Rounding a tiny bitmap could give zero; the minimum of 1 keeps the view measurable.
            int fittedWidth = Math.max(1, Math.round(bitmap.getWidth() * baseScale));
            int fittedHeight = Math.max(1, Math.round(bitmap.getHeight() * baseScale));
            overlay.addView(image, new FrameLayout.LayoutParams(fittedWidth, fittedHeight, Gravity.CENTER));
            // An empty click listener stops taps on the image from reaching the overlay and
            // closing it.
            image.setOnClickListener(view -> {});

            Matrix matrix = new Matrix();
            // One-element arrays let the listener lambdas change the current zoom and the last
            // touch point.
            float[] zoom = {1f};
            float[] last = {0f, 0f};
            ScaleGestureDetector scale = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override public boolean onScale(ScaleGestureDetector detector) {
                            // Zoom is clamped to between 1x and 5x, and the matrix is scaled by
                            // the change relative to the current zoom, so the total never leaves
                            // that range. For example, at zoom 4 a gesture factor of 1.5 is cut to
                            // 5, so the matrix scales by 1.25.
                            float next = Math.max(1f, Math.min(5f, zoom[0] * detector.getScaleFactor()));
                            float factor = next / zoom[0];
                            zoom[0] = next;
                            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                            image.setImageMatrix(matrix);
                            return true;
                        }
                    });
            // Every event goes to the scale detector first. Dragging happens only with one
            // pointer, when no pinch is in progress, and only above 1x, so an unzoomed image
            // cannot be moved. Returning true keeps these events on the image.
            image.setOnTouchListener((view, event) -> {
                scale.onTouchEvent(event);
                if (event.getPointerCount() == 1 && !scale.isInProgress()) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        last[0] = event.getX();
                        last[1] = event.getY();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoom[0] > 1f) {
                        matrix.postTranslate(event.getX() - last[0], event.getY() - last[1]);
                        image.setImageMatrix(matrix);
                        last[0] = event.getX();
                        last[1] = event.getY();
                    }
                }
                return true;
            });
            // Posted so it runs after layout, when the view has its size. It resets the matrix to
            // a centred fit before any gesture has changed it.
            image.post(() -> {
                float fitScale = Math.min((float) image.getWidth() / bitmap.getWidth(),
                        (float) image.getHeight() / bitmap.getHeight());
                float dx = (image.getWidth() - bitmap.getWidth() * fitScale) / 2f;
                float dy = (image.getHeight() - bitmap.getHeight() * fitScale) / 2f;
                matrix.setScale(fitScale, fitScale);
                matrix.postTranslate(dx, dy);
                image.setImageMatrix(matrix);
            });
            // The bars take the overlay colour, so the dimming covers the whole window.
            window.setStatusBarColor(overlayColor);
            window.setNavigationBarColor(overlayColor);
            decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.bringToFront();
            overlay.requestFocus();
        }

        /**
         * Always clears the box first, and adds nothing when there are no likes and no replies.
         * Otherwise it builds one line listing who liked, then, for replies, a view-all link when
         * there are more than two, followed by the last two replies. For example, 5 replies show
         * the link and the replies at indexes 3 and 4.
         */
        private void renderInteractions(LinearLayout box, JSONObject item) {
            box.removeAllViews();
            JSONArray likes = item.optJSONArray("likes");
            JSONArray replies = item.optJSONArray("replies");
            if ((likes == null || likes.length() == 0) && (replies == null || replies.length() == 0)) return;
            LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(context, 9), dp(context, 7), dp(context, 9), dp(context, 7));
            content.setBackground(round(LIGHT ? CONTROL : Color.rgb(35, 25, 41), dp(context, 6), 0, 0));
            if (likes != null && likes.length() > 0) {
                StringBuilder names = new StringBuilder("\u2665 ");
                for (int i = 0; i < likes.length(); i++) {
                    JSONObject like = likes.optJSONObject(i); if (like == null) continue;
                    // The builder starts with a two-character prefix, so a separator goes in only
                    // once at least one name follows it.
                    if (names.length() > 2) names.append("\u3001");
                    names.append(like.optString("author_label", like.optString("author", "?")));
                }
                TextView likeText = text(context, names.toString(), 12, LIGHT ? ACCENT : Color.rgb(234, 151, 204), false);
                content.addView(likeText);
            }
            if (replies != null) {
                if (replies.length() > 2) {
                    TextView all = text(context, "\u67e5\u770b\u5168\u90e8 " + replies.length() + " \u6761\u8bc4\u8bba  \u203a", 12,
                            LIGHT ? ACCENT : Color.rgb(255, 164, 213), true);
                    all.setPadding(dp(context, 2), dp(context, 7), dp(context, 2), dp(context, 7));
                    all.setContentDescription("\u67e5\u770b\u5168\u90e8\u8bc4\u8bba"); all.setBackground(ripple(context, Color.TRANSPARENT, 4));
                    clickable(all, () -> showAllReplies(item, box));
                    content.addView(all, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // Math.max keeps the start at 0 when there are one or two replies.
                int firstVisibleReply = Math.max(0, replies.length() - 2);
                for (int i = firstVisibleReply; i < replies.length(); i++) {
                    JSONObject reply = replies.optJSONObject(i); if (reply == null) continue;
                    String author = reply.optString("author_label", reply.optString("author", "?"));
                    String targetLabel = replyTargetLabel(replies, reply);
                    String actor = targetLabel.isEmpty() ? author : author + " \u56de\u590d " + targetLabel;
                    TextView replyText = text(context, actor + "\uff1a" + reply.optString("text", ""), 12,
                            TEXT, false);
                    replyText.setLineSpacing(0, 1.18f); replyText.setMaxLines(2); replyText.setEllipsize(TextUtils.TruncateAt.END);
                    replyText.setPadding(dp(context, 2), dp(context, 6), dp(context, 2), dp(context, 6));
                    replyText.setContentDescription("\u56de\u590d " + author);
                    replyText.setBackground(ripple(context, Color.TRANSPARENT, 4));
                    // Tapping a reply opens the comment dialog aimed at that reply, with the same
                    // box, so the card redraws after sending.
                    clickable(replyText, () -> openComment(item, reply, box));
                    content.addView(replyText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(context, 8); box.addView(content, lp);
        }

        /**
         * Shows every reply in a scrollable dialog; an empty or missing list shows nothing. Each
         * row opens a reply to itself on top of this dialog, and passes the card's box so the
         * card, not the dialog, redraws afterwards.
         */
        private void showAllReplies(JSONObject item, LinearLayout box) {
            JSONArray replies = item.optJSONArray("replies"); if (replies == null || replies.length() == 0) return;
            LinearLayout list = new LinearLayout(context); list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(dp(context, 18), dp(context, 6), dp(context, 18), dp(context, 10));
            for (int i = 0; i < replies.length(); i++) {
                JSONObject reply = replies.optJSONObject(i); if (reply == null) continue;
                String author = reply.optString("author_label", reply.optString("author", "?"));
                String target = replyTargetLabel(replies, reply);
                TextView item2 = text(context,
                        (target.isEmpty() ? author : author + " \u56de\u590d " + target) + "\uff1a"
                                + reply.optString("text", ""), 14, TEXT, false);
                item2.setLineSpacing(0, 1.22f); item2.setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10));
                item2.setContentDescription("\u56de\u590d " + author); item2.setBackground(ripple(context, Color.TRANSPARENT, 6));
                clickable(item2, () -> openComment(item, reply, box));
                list.addView(item2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ScrollView scroll = new ScrollView(context); scroll.setFillViewport(false); scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(dialogTitle("\u5168\u90e8\u8bc4\u8bba \u00b7 " + replies.length()))
                    .setView(scroll).setNegativeButton("\u5173\u95ed", null).create();
            dialog.setOnShowListener(listener -> styleMomentsDialog(dialog)); dialog.show();
        }

        /**
         * The user's like is the entry whose author is exactly "user"; setLocalUserLike relies on
         * the same rule.
         */
        private boolean userLiked(JSONObject item) {
            JSONArray likes = item.optJSONArray("likes");
            if (likes == null) return false;
            for (int i = 0; i < likes.length(); i++) {
                JSONObject like = likes.optJSONObject(i);
                if (like != null && "user".equals(like.optString("author", ""))) return true;
            }
            return false;
        }

        /**
         * Counts every entry in the array, whatever its content.
         */
        private int likeCount(JSONObject item) {
            JSONArray likes = item.optJSONArray("likes");
            return likes == null ? 0 : likes.length();
        }

        /**
         * A filled heart marks the user's like. The count appears when above zero, and a fixed
         * word appears otherwise. For example, 3 likes including the user's show a filled heart
         * and " 3". The content description is refreshed too, so accessibility services read the
         * new state after each toggle.
         */
        private void updateLikeButton(TextView like, JSONObject item) {
            boolean active = userLiked(item); int count = likeCount(item);
            like.setText((active ? "\u2665" : "\u2661") + (count > 0 ? " " + count : " \u8d5e"));
            like.setTextColor(active ? (LIGHT ? ACCENT : Color.rgb(255, 145, 204)) : TEXT);
            like.setContentDescription((active ? "\u53d6\u6d88\u70b9\u8d5e" : "\u70b9\u8d5e") + "\uff0c\u5f53\u524d " + count + " \u4e2a\u8d5e");
        }

        private CheckBox compactCheckBox(String labelText, boolean checked) {
            CheckBox box = new CheckBox(context); box.setText(labelText); box.setTextColor(TEXT);
            box.setTextSize(12); box.setChecked(checked); box.setButtonTintList(ColorStateList.valueOf(ACCENT)); return box;
        }

        /**
         * Entries are compared as their string form from optString, so a numeric entry 5 matches
         * the id "5". A null array or null value gives false.
         */
        private boolean arrayContains(JSONArray array, String value) {
            if (array == null || value == null) return false;
            for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i, ""))) return true;
            return false;
        }

        /**
         * Offers edit and delete. Each closes this menu before opening its own dialog, so the two
         * are never stacked.
         */
        private void showMomentMenu(JSONObject item, LinearLayout box) {
            LinearLayout menu = new LinearLayout(context); menu.setOrientation(LinearLayout.VERTICAL);
            menu.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
            TextView edit = button(context, "\u7f16\u8f91", 120); TextView delete = button(context, "\u5220\u9664", 120);
            styleSecondaryButton(context, edit, 8); styleSecondaryButton(context, delete, 8);
            menu.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 46)));
            LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 46));
            deleteLp.topMargin = dp(context, 8); menu.addView(delete, deleteLp);
            AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(dialogTitle("\u670b\u53cb\u5708\u64cd\u4f5c")).setView(menu)
                    .setNegativeButton("\u53d6\u6d88", null).create();
            dialog.setOnShowListener(listener -> styleMomentsDialog(dialog));
            clickable(edit, () -> { dialog.dismiss(); editMoment(item); });
            clickable(delete, () -> { dialog.dismiss(); confirmDeleteMoment(item); });
            dialog.show();
        }

        /**
         * Opens an editor filled with the current text. Empty text is rejected only when the
         * moment also has no images. The text is sent with a PATCH to a prefix plus the encoded
         * id. On success the item takes the server's text, falling back to the submitted one, the
         * cache is updated and the feed reloads. On failure the dialog stays open.
         */
        private void editMoment(JSONObject item) {
            EditText input = new EditText(context); input.setText(item.optString("text", "")); input.setTextColor(TEXT);
            input.setHintTextColor(MUTED); input.setTextSize(15); input.setMinLines(3); input.setMaxLines(8);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setPadding(dp(context, 14), dp(context, 11), dp(context, 14), dp(context, 11));
            input.setBackground(round(LIGHT ? CONTROL : Color.rgb(33, 24, 39), dp(context, 8), 1, BORDER));
            FrameLayout frame = new FrameLayout(context); frame.setPadding(dp(context, 18), dp(context, 8), dp(context, 18), 0);
            frame.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(dialogTitle("\u7f16\u8f91\u670b\u53cb\u5708")).setView(frame)
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u4fdd\u5b58", null).create();
            dialog.setOnShowListener(listener -> {
                styleMomentsDialog(dialog);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    String value = input.getText().toString().trim();
                    JSONArray images = item.optJSONArray("images");
                    // Mirrors the composer's rule that a moment needs text or images; the images
                    // already stored on the item count here.
                    if (value.isEmpty() && (images == null || images.length() == 0)) {
                        input.setError("\u6587\u5b57\u548c\u56fe\u7247\u4e0d\u80fd\u540c\u65f6\u4e3a\u7a7a");
                        return;
                    }
                    JSONObject body = new JSONObject();
                    try { body.put("text", value); } catch (Exception ignored) {}
                    String idPath = NativePayloadProtection.decryptString("");
                    api.patch(idPath + Uri.encode(item.optString("id", "")), body, response -> {
                        if (!response.isSuccessful()) {
                            Toast.makeText(context, response.message("\u4fdd\u5b58\u5931\u8d25"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        try { item.put("text", response.data.optString("text", value)); } catch (Exception ignored) {}
                        NativeMomentsCache.updateMoment(context, item);
                        dialog.dismiss(); loadMoments();
                    });
                });
            }); dialog.show();
        }

        /**
         * The delete button is disabled while the request runs and turned back on after a failure.
         * A 404 counts as success, so a moment that is already gone on the server is still removed
         * from the cache and the feed. A blank id stops before any request is made.
         */
        private void confirmDeleteMoment(JSONObject item) {
            AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(dialogTitle("\u5220\u9664\u670b\u53cb\u5708")).setView(dialogMessage(""))
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u5220\u9664", null).create();
            dialog.setOnShowListener(listener -> {
                styleMomentsDialog(dialog);
                TextView positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(view -> {
                    String id = item.optString("id", "").trim();
                    if (id.isEmpty()) { Toast.makeText(context, "", Toast.LENGTH_SHORT).show(); return; }
                    positive.setEnabled(false); positive.setText("\u5220\u9664\u4e2d\u2026");
                    String idPath = NativePayloadProtection.decryptString("");
                    api.delete(idPath + Uri.encode(id), response -> {
                        if (!response.isSuccessful() && response.status != 404) {
                            positive.setEnabled(true); positive.setText("\u5220\u9664");
                            Toast.makeText(context, "", Toast.LENGTH_LONG).show();
                            return;
                        }
                        dialog.dismiss(); NativeMomentsCache.removeMoment(context, id);
                        Toast.makeText(context, "\u5220\u9664\u6210\u529f", Toast.LENGTH_SHORT).show();
                        loadMoments();
                    });
                });
            }); dialog.show();
        }

        /**
         * Works optimistically. The local like is flipped and the button, likes line and cache are
         * updated before the request. A failure restores the previous state in all three. The
         * request is a DELETE when the user had already liked and a POST otherwise. The pending
         * set blocks further taps on this moment until the callback runs.
         */
        private void toggleLike(JSONObject item, TextView like, LinearLayout box) {
            String id = item.optString("id", "").trim(); if (id.isEmpty() || pendingMomentLikes.contains(id)) return;
            boolean active = userLiked(item);
            String idPath = NativePayloadProtection.decryptString("");
            String path = idPath + Uri.encode(id) + "/like";
            pendingMomentLikes.add(id); setLocalUserLike(item, !active); updateLikeButton(like, item);
            renderInteractions(box, item); NativeMomentsCache.updateMoment(context, item);
            NativeApiClient.JsonCallback callback = response -> {
                // Removed first, so a failed toggle can be retried right away.
                pendingMomentLikes.remove(id);
                if (!response.isSuccessful()) {
                    setLocalUserLike(item, active); updateLikeButton(like, item); renderInteractions(box, item);
                    NativeMomentsCache.updateMoment(context, item);
                    Toast.makeText(context, response.message(active ? "\u53d6\u6d88\u70b9\u8d5e\u5931\u8d25" : "\u70b9\u8d5e\u5931\u8d25"), Toast.LENGTH_SHORT).show();
                }
            };
            if (active) api.delete(path, callback); else api.post(path, new JSONObject(), callback);
        }

        /**
         * Ensures there is at most one user like. It deletes every "user" entry, walking backwards
         * so removals do not shift indexes still to be checked, and then adds a single one if
         * active. It creates the likes array when missing, so the first like on a moment works.
         */
        private void setLocalUserLike(JSONObject item, boolean active) {
            JSONArray likes = item.optJSONArray("likes");
            if (likes == null) { likes = new JSONArray(); try { item.put("likes", likes); } catch (Exception ignored) {} }
            for (int i = likes.length() - 1; i >= 0; i--) {
                JSONObject like = likes.optJSONObject(i);
                if (like != null && "user".equals(like.optString("author", ""))) likes.remove(i);
            }
            if (!active) return;
            JSONObject self = new JSONObject();
            try { self.put("author", "user"); self.put("author_label", "\u6211"); likes.put(self); } catch (Exception ignored) {}
        }

        /**
         * Resolves who a reply answers, in order. A JSON null or the literal string "null" counts
         * as empty. A target meaning the user becomes the fixed self label. A stored label wins
         * next. Otherwise the target id is looked up among replies. An unknown or missing target
         * gives an empty string, and callers then show no target.
         */
        private String replyTargetLabel(JSONArray replies, JSONObject reply) {
            // isNull is needed because optString turns a JSON null into the text "null".
            String targetId = reply.isNull("reply_to") ? "" : reply.optString("reply_to", "").trim();
            String targetLabel = reply.isNull("reply_to_label") ? "" : reply.optString("reply_to_label", "").trim();
            if ("null".equalsIgnoreCase(targetLabel)) targetLabel = "";
            // A target matches the user by the "user" id or by either of two fixed label
            // spellings, the second compared case-insensitively.
            if ("user".equals(targetId) || "\u7528\u6237".equals(targetLabel)
                    || "user".equalsIgnoreCase(targetLabel)) {
                return "\u6211";
            }
            if (!targetLabel.isEmpty() || targetId.isEmpty()) return targetLabel;
            // Without a stored label, look the target reply up by id.
            for (int index = 0; index < replies.length(); index++) {
                JSONObject candidate = replies.optJSONObject(index);
                if (candidate == null || !targetId.equals(candidate.optString("id", ""))) continue;
                if ("user".equals(candidate.optString("author", ""))) return "\u6211";
                String author = candidate.optString("author_label", candidate.optString("author", "")).trim();
                return "null".equalsIgnoreCase(author) ? "" : author;
            }
            return "";
        }

        /**
         * Replaces every 'T' with a space, trims, and keeps at most the first 16 characters. For
         * example, yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm. Shorter values come back
         * unchanged, and null becomes empty.
         */
        private String momentTime(String raw) {
            String value = String.valueOf(raw == null ? "" : raw).replace('T', ' ').trim();
            return value.length() >= 16 ? value.substring(0, 16) : value;
        }

        /**
         * Has three modes. With replyTo set it answers a reply. With no replyTo and a persona
         * author it is a quick comment on that persona's moment. Otherwise it is a plain comment,
         * on the user's own or an authorless moment. The title and hint follow the mode. The
         * comment is posted to a prefix plus the encoded id plus "/replies".
         */
        private void openComment(JSONObject item, JSONObject replyTo, LinearLayout box) {
            EditText input = new EditText(context); input.setTextColor(TEXT); input.setHintTextColor(MUTED); input.setTextSize(15);
            input.setMaxLines(4); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            String author = item.optString("author", "").trim();
            boolean quickComment = replyTo == null && !author.isEmpty() && !"user".equals(author);
            String label = replyTo != null
                    ? replyTo.optString("author_label", replyTo.optString("author", ""))
                    : quickComment ? item.optString("author_label", author) : "";
            String title = replyTo != null ? "\u56de\u590d " + label
                    : quickComment ? "\u8bc4\u8bba " + label : "\u53d1\u8868\u8bc4\u8bba";
            input.setHint(replyTo != null ? "\u56de\u590d " + label + "\u2026"
                    : quickComment ? "\u8bc4\u8bba " + label + "\u2026" : "\u8bc4\u8bba\u2026");
            input.setPadding(dp(context, 14), dp(context, 11), dp(context, 14), dp(context, 11));
            input.setBackground(round(LIGHT ? CONTROL : Color.rgb(33, 24, 39), dp(context, 8), 1, BORDER));
            FrameLayout frame = new FrameLayout(context); frame.setPadding(dp(context, 18), dp(context, 8), dp(context, 18), 0);
            frame.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(dialogTitle(title)).setView(frame)
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u53d1\u9001", null).create();
            dialog.setOnShowListener(listener -> {
                styleMomentsDialog(dialog);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) { input.setError("\u8bf7\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9"); return; }
                    JSONObject body = new JSONObject();
                    try {
                        body.put("text", value);
                        // Answering one of the user's own replies sends no reply_to, so it is
                        // posted as a top-level comment; appendLocalUserReply follows the same
                        // rule.
                        if (replyTo != null && !"user".equals(replyTo.optString("author", "")))
                            body.put("reply_to", replyTo.optString("id", ""));
                    } catch (Exception ignored) {}
                    // Disabled during the request so a second tap cannot post a duplicate. The
                    // failure branch turns it back on.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("\u53d1\u9001\u4e2d\u2026");
                    String idPath = NativePayloadProtection.decryptString("");
                    api.post(idPath + Uri.encode(item.optString("id", "")) + "/replies", body, response -> {
                        if (!response.isSuccessful()) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("\u53d1\u9001");
                            Toast.makeText(context, response.message("\u8bc4\u8bba\u5931\u8d25"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        dialog.dismiss();
                        Toast.makeText(context, "\u8bc4\u8bba\u5df2\u53d1\u5e03", Toast.LENGTH_SHORT).show();
                        // The new reply is added to the item locally rather than by reloading the
                        // feed, so only this card redraws.
                        appendLocalUserReply(item, response.data, value, replyTo);
                        renderInteractions(box, item);
                        // When the server reports a follow-up reply still pending, the card's
                        // likes and replies are fetched again once, 1200 ms later.
                        if (response.data.optBoolean("counter_reply_pending", false)) {
                            box.postDelayed(() -> refreshMomentInteractions(item, box), 1200);
                        }
                    });
                });
            }); dialog.show();
        }

        /**
         * Appends the user's reply to the item, creating the replies array if needed. The id is
         * the server's reply_id, or "local_" plus the current time. The target follows the
         * request's rule, plus a stored label, so replyTargetLabel can resolve it without
         * searching by id.
         */
        private void appendLocalUserReply(
                JSONObject item,
                JSONObject response,
                String text,
                JSONObject replyTo
        ) {
            JSONArray replies = item.optJSONArray("replies");
            if (replies == null) {
                replies = new JSONArray();
                try { item.put("replies", replies); } catch (Exception ignored) {}
            }
            JSONObject local = new JSONObject();
            try {
                local.put("id", response.optString("reply_id", "local_" + System.currentTimeMillis()));
                local.put("author", "user");
                local.put("author_label", "\u6211");
                local.put("text", text);
                if (replyTo != null && !"user".equals(replyTo.optString("author", ""))) {
                    local.put("reply_to", replyTo.optString("id", ""));
                    local.put("reply_to_label", replyTo.optString("author_label", replyTo.optString("author", "")));
                }
                replies.put(local);
            } catch (Exception ignored) {}
        }

        /**
         * Fetches one moment and replaces the item's likes and replies with the server's. It gives
         * up without a message when the id is blank, the request fails or the response has no
         * moment object. A missing array there makes put remove the key, which renderInteractions
         * treats as empty.
         */
        private void refreshMomentInteractions(JSONObject item, LinearLayout box) {
            String id = item.optString("id", "").trim();
            if (id.isEmpty()) return;
            String idPath = NativePayloadProtection.decryptString("");
            api.get(idPath + Uri.encode(id), response -> {
                if (!response.isSuccessful()) return;
                JSONObject refreshed = response.data.optJSONObject("moment");
                if (refreshed == null) return;
                try {
                    item.put("likes", refreshed.optJSONArray("likes"));
                    item.put("replies", refreshed.optJSONArray("replies"));
                } catch (Exception ignored) {}
                renderInteractions(box, item);
            });
        }

        /**
         * Custom dialog titles share one size and padding, so every dialog in this view looks the
         * same.
         */
        private TextView dialogTitle(String value) {
            TextView title = text(context, value, 21, TEXT, true);
            title.setPadding(dp(context, 24), dp(context, 20), dp(context, 24), dp(context, 8));
            return title;
        }

        private TextView dialogMessage(String value) {
            TextView message = text(context, value, 15, TEXT, false);
            message.setPadding(dp(context, 24), dp(context, 8), dp(context, 24), dp(context, 10));
            return message;
        }

        /**
         * Called from each OnShowListener, because an AlertDialog's buttons exist only once it is
         * shown. The null checks cover dialogs built without a positive button.
         */
        private void styleMomentsDialog(AlertDialog dialog) {
            Window window = dialog.getWindow(); if (window != null) window.setBackgroundDrawable(glassPanel(context, 14, true));
            if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MUTED);
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ACCENT);
        }

        /**
         * The selected list lives in this dialog's closures only. Each pick replaces the whole
         * selection, capped at nine, and updates the counter and thumbnails. Publishing needs text
         * or at least one image. While uploading, the publish and pick buttons are disabled. A
         * failure turns them back on and keeps the dialog, and success closes it and reloads the
         * feed.
         */
        void showPublishComposer() {
            ArrayList<Uri> selected = new ArrayList<>();
            LinearLayout form = new LinearLayout(context); form.setOrientation(LinearLayout.VERTICAL);
            form.setPadding(dp(context, 18), dp(context, 8), dp(context, 18), 0);
            EditText input = new EditText(context); input.setHint("\u8fd9\u4e00\u523b\u7684\u60f3\u6cd5\u2026"); input.setTextColor(TEXT);
            input.setHintTextColor(MUTED); input.setTextSize(15); input.setMinLines(5); input.setMaxLines(8); input.setGravity(Gravity.TOP);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
            input.setBackground(round(LIGHT ? CONTROL : Color.rgb(33, 24, 39), dp(context, 8), 1, BORDER));
            form.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            HorizontalScrollView strip = new HorizontalScrollView(context); strip.setHorizontalScrollBarEnabled(false);
            LinearLayout selectedRow = new LinearLayout(context); selectedRow.setGravity(Gravity.CENTER_VERTICAL);
            strip.addView(selectedRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams stripLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 68)); stripLp.topMargin = dp(context, 8);
            form.addView(strip, stripLp);

            TextView picker = button(context, "\u9009\u62e9\u56fe\u7247 0/9", 96); styleSecondaryButton(context, picker, 8);
            LinearLayout.LayoutParams pickerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 42)); pickerLp.topMargin = dp(context, 6);
            form.addView(picker, pickerLp);
            clickable(picker, () -> actions.pickMomentImages(uris -> {
                selected.clear();
                // Skips null URIs and keeps the first nine; a null list empties the selection.
                if (uris != null) for (Uri uri : uris) if (uri != null && selected.size() < 9) selected.add(uri);
                picker.setText("\u9009\u62e9\u56fe\u7247 " + selected.size() + "/9");
                renderSelectedImages(selectedRow, selected);
            }));

            AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(dialogTitle("\u53d1\u5e03\u670b\u53cb\u5708"))
                    .setView(form).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u53d1\u8868", null).create();
            dialog.setOnShowListener(listener -> {
                styleMomentsDialog(dialog);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    String value = input.getText().toString().trim();
                    if (value.isEmpty() && selected.isEmpty()) {
                        input.setError("\u6587\u5b57\u548c\u56fe\u7247\u4e0d\u80fd\u540c\u65f6\u4e3a\u7a7a");
                        return;
                    }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("\u53d1\u5e03\u4e2d\u2026");
                    picker.setEnabled(false);
                    api.uploadMoments(value, selected, response -> {
                        if (!response.isSuccessful()) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("\u53d1\u8868");
                            picker.setEnabled(true);
                            Toast.makeText(context, response.message("\u53d1\u5e03\u5931\u8d25"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        dialog.dismiss();
                        Toast.makeText(context, "\u670b\u53cb\u5708\u5df2\u53d1\u5e03", Toast.LENGTH_SHORT).show();
                        loadMoments();
                    });
                });
            }); dialog.show();
        }

        /**
         * Redraws thumbnails for the current selection. A URI that fails to load leaves a blank
         * tile.
         */
        private void renderSelectedImages(LinearLayout row, List<Uri> uris) {
            row.removeAllViews();
            for (Uri uri : uris) {
                ImageView image = new ImageView(context); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackground(round(LIGHT ? CONTROL : Color.rgb(40, 27, 46), dp(context, 6), 0, 0));
                image.setClipToOutline(true);
                try { image.setImageURI(uri); } catch (Exception ignored) {}
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 58), dp(context, 58));
                lp.rightMargin = dp(context, 6); row.addView(image, lp);
            }
        }

        void refreshMoments() { loadMoments(); }

        /**
         * Settings open through MobileMomentsSettings with the root view, not through
         * applyMomentsSettings.
         */
        void showMomentsSettings() { MobileMomentsSettings.open(context, root, api); }
    }

    /**
     * Builds the menu pane and the moments pane, each filling the root, and the Screen that
     * controls them. Clicks are wired only once the Screen exists, and showMenu leaves only the
     * menu visible.
     */
    static Screen create(Context context, NativeApiClient api, Actions actions) {
        FrameLayout root = new FrameLayout(context); root.setBackground(screenBackground(context));

        LinearLayout menu = new LinearLayout(context); menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackground(screenBackground(context)); menu.addView(header(context, "\u53d1\u73b0", null));
        ScrollView menuScroll = new ScrollView(context); menuScroll.setFillViewport(true);
        menuScroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        LinearLayout menuContent = new LinearLayout(context); menuContent.setOrientation(LinearLayout.VERTICAL);
        menuContent.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 96));
        LinearLayout menuGroup = card(context);
        menuGroup.addView(menuRow(context, -1, "\u4eba\u8bbe\u5e7f\u573a", actions::openMarketplace));
        addSeparator(context, menuGroup);
        // Created with a null action, because its click needs the Screen that is built later.
        View momentsRow = menuRow(context, -2, "\u670b\u53cb\u5708", null);
        MomentsUnread.bindMoments(momentsRow);
        menuGroup.addView(momentsRow);
        addSeparator(context, menuGroup);
        WorldbookShelves.addDiscover(menuGroup, context, api);
        addSeparator(context, menuGroup);
        menuGroup.addView(menuRow(context, -4, "\u65b0\u5efa\u4eba\u8bbe", actions::openPersonaWriter));
        addSeparator(context, menuGroup);
        menuGroup.addView(menuRow(context, -5, "\u4eba\u8bbe\u8349\u7a3f", actions::openPersonaDraft));
        addSeparator(context, menuGroup);
        menuGroup.addView(menuRow(context, -6, "\u6211\u7684\u53d1\u5e03", actions::openMyReleases));
        addSeparator(context, menuGroup);
        menuGroup.addView(menuRow(context, -7, "\u5e38\u89c1\u95ee\u9898", () -> actions.openFaq()));
        addSeparator(context, menuGroup);
        menuGroup.addView(menuRow(context, -8, "\u5728\u7ebf\u5ba2\u670d", actions::openSupport));
        addSeparator(context, menuGroup);
        menuGroup.addView(menuRow(context, -9, "\u7528\u6237\u540e\u53f0", actions::openAccount));
        menuContent.addView(menuGroup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WorldbookRecommendations.discover(menuContent, api);
        menuScroll.addView(menuContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu.addView(menuScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout moments = new LinearLayout(context); moments.setOrientation(LinearLayout.VERTICAL);
        moments.setBackground(screenBackground(context));
        LinearLayout momentsHeader = new LinearLayout(context); momentsHeader.setGravity(Gravity.CENTER_VERTICAL);
        momentsHeader.setPadding(dp(context, 10), dp(context, 16), dp(context, 12), dp(context, 10));
        TextView back = button(context, "\u2039", 42); back.setTextSize(26);
        back.setContentDescription("\u8fd4\u56de\u53d1\u73b0"); styleSecondaryButton(context, back, 8);
        momentsHeader.addView(back, new LinearLayout.LayoutParams(dp(context, 42), dp(context, 40)));
        TextView title = text(context, "\u670b\u53cb\u5708", 22, TEXT, true); title.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, dp(context, 48), 1);
        titleLp.leftMargin = dp(context, 12); momentsHeader.addView(title, titleLp);
        TextView publish = button(context, "\u53d1\u5e03", 62);
        publish.setBackground(glassRipple(context, ACCENT, 8));
        LinearLayout.LayoutParams publishLp = new LinearLayout.LayoutParams(dp(context, 68), dp(context, 40));
        publishLp.rightMargin = dp(context, 8);
        momentsHeader.addView(publish, publishLp);
        ImageView settings = new ImageView(context); settings.setImageResource(R.drawable.ic_nav_settings);
        settings.setColorFilter(TEXT); settings.setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10));
        settings.setBackground(glassRipple(context, PANEL, 8));
        settings.setContentDescription("\u670b\u53cb\u5708\u8bbe\u7f6e"); LinearLayout.LayoutParams settingsLp = new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40));
        settingsLp.rightMargin = dp(context, 8); momentsHeader.addView(settings, settingsLp);
        TextView refresh = button(context, "\u5237\u65b0", 62); styleSecondaryButton(context, refresh, 8);
        momentsHeader.addView(refresh, new LinearLayout.LayoutParams(dp(context, 68), dp(context, 40)));
        moments.addView(momentsHeader);
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true);
        LinearLayout feed = new LinearLayout(context); feed.setOrientation(LinearLayout.VERTICAL);
        feed.setPadding(dp(context, 12), 0, dp(context, 12), dp(context, 92));
        scroll.addView(feed, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        moments.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the menu, so it sits on top. The visibility switches in Screen decide which
        // pane can be seen.
        root.addView(moments, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Screen screen = new Screen(context, root, api, actions, menu, moments, feed);
        // The index counts the children added to menuGroup before momentsRow. Adding or removing
        // anything ahead of it changes which view gets this click.
        clickable(menuGroup.getChildAt(2), screen::showMoments);
        clickable(back, screen::goBack); clickable(publish, screen::showPublishComposer); clickable(settings, screen::showMomentsSettings); clickable(refresh, screen::refreshMoments);
        screen.showMenu();
        return screen;
    }

    /**
     * Thin wrapper so separators in this class come from DiscoverMenuButton.
     */
    private static void addSeparator(Context context, LinearLayout parent) {
        DiscoverMenuButton.addSeparator(context, parent);
    }

    /**
     * Thin wrapper over DiscoverMenuButton.create. The icon id and action are passed through
     * unchanged, and a null action leaves the row to be wired later.
     */
    private static View menuRow(
            Context context,
            int iconId,
            String label,
            Runnable action
    ) {
        return DiscoverMenuButton.create(context, iconId, label, action);
    }

    private NativeDiscoverView() {}
}
