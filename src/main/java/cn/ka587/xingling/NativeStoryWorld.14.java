package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryWorld {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    static final class Screen {
        final class CastAvatarEditor {
            final AlertDialog panel;
            final LinearLayout area;
            final JSONObject book;
            final JSONObject role;
            final JSONObject run;
            final String id;
            final String path;
            final String session = api.worldbookSessionKey();
            /**
             * Captured once at construction. live() checks these values through
             * WorldbookWorkspaceUi.alive and also requires this panel to be current and showing.
             * Every async callback returns early when live() fails.
             */
            final int screen = stamp;
            FrameLayout preview;
            Button pick;
            Button reset;
            TextView status;
            boolean working;

            CastAvatarEditor(AlertDialog panel, LinearLayout area, JSONObject edition, JSONObject book,
                             JSONObject role, JSONObject run) {
                this.panel = panel;
                this.area = area;
                this.book = book;
                this.role = role;
                this.run = run;
                id = role.optString("id");
                // Book id and role id are URI-encoded. The version is written as an integer, so a
                // missing version becomes 0.
                path = "/api/story-worlds/books/" +
                    Uri.encode(edition.optString("id")) + "/" + edition.optInt("version") +
                    "/avatars/" + Uri.encode(id);
            }

            boolean live() {
                return currentPanel(Screen.this) == panel && panel.isShowing() &&
                    WorldbookWorkspaceUi.alive(Screen.this, screen, session);
            }

            void mount() {
                heading(area, "角色头像", 15);
                preview = new FrameLayout(a);
                preview.setBackground(roundedBackground(
                    p.bg, p.edge, dp(a, 12)));
                // Clips the avatar to the rounded background's outline.
                preview.setClipToOutline(true);
                LinearLayout.LayoutParams frame = new LinearLayout.LayoutParams(
                    dp(a, 64), dp(a, 64));
                frame.topMargin = dp(a, 8);
                area.addView(preview, frame);
                pick = button(a, p, "设置角色头像", false, () -> {
                    if (!working && live())
                        pickWorkspaceImage(CastAvatarEditor.this::change);
                });
                reset = button(a, p, "恢复默认头像", false,
                    () -> change(null));
                gap(area, pick, 8);
                gap(area, reset, 4);
                status = text(a, "", 13,
                    accessibleTone(p.text, p.panel), false);
                // A polite live region lets accessibility services announce status changes without
                // interrupting.
                status.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
                status.setVisibility(View.GONE);
                gap(area, status, 6);
                paint();
            }

            void paint() {
                boolean custom = role.optBoolean("personal_avatar");
                String inherited = safeCastArt(role.optString("avatar_url"));
                String own = avatarUrlFor(Screen.this, role, run);
                String base = bookKey(book);
                preview.removeAllViews();
                // The run-specific avatar shows only when the role has no personal avatar and that
                // URL is non-empty. Otherwise the inherited URL is shown.
                preview.addView(avatarView(Screen.this, !custom && !own.isEmpty() ? own : inherited, base),
                    new FrameLayout.LayoutParams(-1, -1));
                reset.setVisibility(custom ? View.VISIBLE : View.GONE);
                pick.setText(custom ? "更换角色头像" : "设置角色头像");
            }

            void state(boolean busy, String message) {
                working = busy;
                pick.setEnabled(!busy);
                reset.setEnabled(!busy);
                status.setText(message);
                // An empty message hides the status line.
                status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
            }

            void change(Uri picked) {
                if (!live() || working) return;
                state(true, picked == null ? "正在恢复头像…" : "正在读取图片…");
                // Every change first confirms the session. A non-positive account id or an empty
                // CSRF token ends the attempt before anything is uploaded or saved.
                api.get("/api/story-worlds/drafts/template", response -> {
                    if (!live()) return;
                    long account = response.data.optLong("account_id");
                    String csrf = response.data.optString("csrf_token");
                    if (!response.isSuccessful() || account <= 0 || csrf.isEmpty()) {
                        state(false, response.message("无法确认登录会话，请重试。"));
                        return;
                    }
                    // A null Uri means reset: save an empty asset id instead of uploading.
                    if (picked == null) {
                        save(account, "");
                        return;
                    }
                    WorldbookWorkspaceUi.uploadOwnedImage(Screen.this, picked, account, csrf,
                        (message, failed) -> {
                            // Progress messages keep the editor busy; only a failure ends the busy
                            // state.
                            if (!live()) return;
                            if (failed) state(false, message);
                            else status.setText(message);
                        },
                        response2 -> {
                            if (!live()) return;
                            JSONObject image2 = response2.data.optJSONObject("image");
                            String image = image2 == null ? "" : image2.optString("id");
                            // The upload is accepted only for the account the session check
                            // returned and an image id of exactly 32 lowercase hex characters.
                            // Otherwise the old avatar stays.
                            if (!response2.isSuccessful() || account != response2.data.optLong("account_id") ||
                                !image.matches("[a-f0-9]{32}")) {
                                state(false, response2.message("上传失败，原头像已保留。"));
                                return;
                            }
                            save(account, image);
                        });
                });
            }

            void save(long account, String image) {
                state(true, "正在保存头像…");
                api.put(path, json(
                    "account_id", account,
                    "asset_id", image
                ), response -> {
                    if (!live()) return;
                    String url = safeCastArt(response.data.optString("avatar_url"));
                    // The save counts only if the reply echoes this account and this role id as
                    // speaker. For an upload, the stored URL must also point at the uploaded image
                    // id. A reset (empty image) skips that URL check.
                    if (!response.isSuccessful() || account != response.data.optLong("account_id") ||
                        !id.equals(response.data.optString("speaker")) ||
                        (!image.isEmpty() && !url.equals("/api/story-worlds/images/" + image))) {
                        state(false, response.message("未能确认头像保存结果，请重试。"));
                        return;
                    }
                    // Spread the new URL to every copy of this role: the role itself, its entries
                    // in the run's cast and chapter cast, attached chat bubbles and the cast
                    // chips. The preview is redrawn after that.
                    setAvatarUrl(role, url);
                    if (run != null) {
                        for (String key : new String[]{"cast", "chapter_cast"}) {
                            JSONArray roles = array(run, key);
                            for (int i = 0; i < roles.length(); i += 1) {
                                JSONObject item = roles.optJSONObject(i);
                                if (item != null && id.equals(item.optString("id")))
                                    setAvatarUrl(item, url);
                            }
                        }
                        // Bubble rows are refreshed only while attached. Detached rows in the weak
                        // map are left as they are.
                        bubbleSpeakers.forEach((row, speaker) -> {
                            if (speaker.equals(id)) {
                                if (row.isAttachedToWindow())
                                    refreshBubbleSpeaker(Screen.this, row, role.optString("name"),
                                        safeCastArt(role.optString("avatar_url")), bookKey(book));
                            }
                        });
                    }
                    castChips.forEach((button, role) -> {
                        if (id.equals(role.optString("id"))) {
                            setAvatarUrl(role, url);
                            refreshCastChip(Screen.this, button, book, role, run);
                        }
                    });
                    paint();
                    state(false, url.isEmpty() ? "已恢复默认头像。" : "角色头像已保存。");
                });
            }
        }

        final Palette p = new Palette();
        final Activity a;
        final NativeApiClient api;
        final WeakHashMap<Button, JSONObject> castChips;
        final WeakHashMap<LinearLayout, String> bubbleSpeakers;
        int stamp;
    }

    static final class Palette {
        final boolean light = NativeUi.LIGHT;
        /**
         * Fields initialize in declaration order, and each derived tone reads only fields above
         * it. Moving one above a field it reads is an illegal forward reference. For example,
         * panel needs bg and raw, text needs panel, and edge needs panel and text.
         */
        final int bg = solid(NativeUi.BACKGROUND, light ? 0xfff3f1fa : 0xff12101a);
        final int raw = solid(NativeUi.ACCENT, light ? 0xff6241b8 : 0xffc5acff);
        final int panel = mix(solid(NativeUi.PANEL, bg), raw, light ? 0.045f : 0.08f);
        final int text = readable(solid(NativeUi.TEXT, light ? 0xff21172c : 0xfff7f1ff), panel);
        final int muted = readable(solid(NativeUi.MUTED, light ? 0xff5f5570 : 0xffc5bad2), panel);
        final int primary = readable(raw, panel);
        final int edge = mix(panel, text, 0.13f);
        final int glass = mix(panel, raw, light ? 0.16f : 0.25f);
        final int onGlass = readable(text, glass);

        // Fixed authoring tones, not taken from the active theme.
        private final int authorTitleTone = light ? 0xff141922 : 0xfff3f5fa;
        private final int authorHelpTone = light ? 0xff505a69 : 0xffbabecb;
        final int authorTitle = readable(authorTitleTone, panel);
        final int authorTitleOnPage = readable(authorTitleTone, bg);
        final int authorHelp = readable(authorHelpTone, panel);
        final int authorHelpOnPage = readable(authorHelpTone, bg);
        final int authorButton = mix(raw, light ? 0xff161923 : 0xffe8e6f0,
            light ? 0.32f : 0.2f);
        final int authorOnButton = readable(light ? 0xffffffff : 0xff161923, authorButton);
    }

    static final class ChatHost implements View.OnAttachStateChangeListener {
        private static final class ViewState {
            final View view;
            final int visibility;
            final int important;
            final boolean enabled;
            final boolean focusable;
            final boolean touch;
            final float alpha;

            ViewState(View view) {
                this.view = view;
                visibility = view.getVisibility();
                important = view.getImportantForAccessibility();
                enabled = view.isEnabled();
                focusable = view.isFocusable();
                touch = view.isFocusableInTouchMode();
                alpha = view.getAlpha();
            }

            void restore() {
                view.setVisibility(visibility);
                view.setEnabled(enabled);
                view.setAlpha(alpha);
                view.setFocusableInTouchMode(touch);
                view.setFocusable(focusable);
                view.setImportantForAccessibility(important);
            }
        }
        final Palette p = new Palette();
        final Activity a;
        final NativeApiClient api;
        final String persona;
        final LinearLayout stack;
        final View original;
        final View timeline;
        final View composer;
        final NativeChatView.Screen chat;
        final EditText input;
        final TextView send;
        final TextView mode;
        final View personaDetails;
        final View storyMore;
        final ArrayList<ViewState> inactive = new ArrayList<>();
        int oldTimeline;
        ViewState savedInput;
        ViewState savedSend;
        int minInput;
        int minSend;
        int sendWidth;
        int sendHeight;
        Button storySend;
        Screen story;
        Screen manager;
        String storyDraft = "";
        String draftRun = "";
        CharSequence normalDraft;
        CharSequence normalHint;
        int modeEpoch;
        int savedStart;
        int savedEnd;
        int oldSend;

        ChatHost(Activity activity, NativeApiClient api, String persona, LinearLayout stack,
                 LinearLayout bar, View original, View timeline, View composer,
                 NativeChatView.Screen chat, EditText input, TextView send) {
            this.a = activity;
            this.api = api;
            this.persona = persona;
            this.stack = stack;
            this.original = original;
            this.timeline = timeline;
            this.composer = composer;
            this.chat = chat;
            this.input = input;
            this.send = send;
            // The bar's second child is taken as the title; it is limited to one ellipsized line.
            TextView title = (TextView) bar.getChildAt(1);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            mode = button(activity, p, "", false, null);
            mode.setTextSize(12);
            mode.setSingleLine(true);
            mode.setMinWidth(dp(activity, 48));
            mode.setMinimumWidth(dp(activity, 48));
            padding(mode, activity, 8, 0, 8, 0);
            mode.setOnClickListener(v -> {
                if (story != null) story.close();
                else open(activity, api);
            });
            // Read before mode is inserted at index 2, which shifts persona details to index 3.
            // Swapping these steps would pick the wrong child.
            personaDetails = bar.getChildAt(2);
            Button more = button(activity, p, "⋯", false, this::showStoryMenu);
            more.setTextSize(21);
            padding(more, activity, 0, 0, 0, 0);
            more.setContentDescription("世界书更多操作");
            storyMore = more;
            bar.addView(mode, 2, new LinearLayout.LayoutParams(-2, -2));
            // Placed right after persona details; paint() shows one of the two and hides the
            // other, depending on the mode.
            bar.addView(storyMore, bar.indexOfChild(personaDetails) + 1, new LinearLayout.LayoutParams(
                dp(activity, 52), dp(activity, 48)));
            paint(false);
            // While story mode is active, every edit refreshes the story input state.
            input.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int from, int count, int after) {}
                @Override public void onTextChanged(CharSequence value, int from, int before, int count) {
                    if (story != null) Screen.refreshStoryInput(story);
                }
                @Override public void afterTextChanged(android.text.Editable value) {}
            });
            original.addOnAttachStateChangeListener(this);
        }

        PopupMenu storyMenu;

        void showStoryMenu() {
            // At most one menu at a time, and only while story mode is active and the host is
            // attached with its activity alive.
            if (story == null || storyMenu != null || !available()) return;
            // Themed wrapper so the popup follows the palette's light or dark choice.
            Context menuContext = new ContextThemeWrapper(a, p.light
                ? android.R.style.Theme_Material_Light
                : android.R.style.Theme_Material);
            PopupMenu menu = new PopupMenu(menuContext, storyMore, Gravity.END);
            menu.getMenu().add("世界书设置").setOnMenuItemClickListener(item -> {
                if (story != null) story.settings();
                return true;
            });
            menu.getMenu().add("人物与目标").setOnMenuItemClickListener(item -> {
                if (story != null) story.playInfo(storyMore);
                return true;
            });
            menu.getMenu().add("管理世界书").setOnMenuItemClickListener(item -> {
                manage();
                return true;
            });
            menu.getMenu().add("角色详情").setOnMenuItemClickListener(item -> {
                personaDetails.performClick();
                return true;
            });
            // The field is cleared only when this menu is still the tracked one. restore() drops
            // the field before dismissing, so the listener then does nothing.
            menu.setOnDismissListener(item -> { if (storyMenu == item) storyMenu = null; });
            storyMenu = menu;
            menu.show();
        }

        boolean available() {
            return original.isAttachedToWindow() && !a.isFinishing() &&
                !a.isDestroyed();
        }

        void paint(boolean active) {
            buttonSkin((Button) mode, p, active);
            mode.setSelected(active);
            mode.setText(active ? "世界书模式" : "对话模式");
            mode.setStateDescription(active ? "已开启世界书" : "普通对话");
            mode.setContentDescription(active
                ? "世界书模式，点击切换到对话模式"
                : "对话模式，点击打开世界书");
            personaDetails.setVisibility(active ? View.GONE : View.VISIBLE);
            storyMore.setVisibility(active ? View.VISIBLE : View.GONE);
        }

        /**
         * Walks the composer's leaves but skips the input and send control, including their
         * subtrees. Each leaf's state is saved in inactive before it is disabled and hidden from
         * accessibility; restore() replays them.
         */
        private void detachAccessories(View node) {
            if (node == input || node == send) return;
            if (node instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) node;
                for (int i = 0; i < group.getChildCount(); i += 1) detachAccessories(group.getChildAt(i));
                return;
            }
            inactive.add(new ViewState(node));
            node.setEnabled(false);
            node.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Clickable accessories sitting beside the input are hidden as well.
            if (node.getParent() == input.getParent() && node.isClickable())
                node.setVisibility(View.GONE);
        }

        void enter() { enter(true); }

        /**
         * Everything changed below is snapshotted first so restore() can put the ordinary composer
         * back.
         */
        void enter(boolean promptForWorld) {
            if (story != null || !available()) return;
            oldTimeline = timeline.getVisibility();
            savedInput = new ViewState(input);
            savedSend = new ViewState(send);
            minInput = input.getMinHeight();
            // Copied into a SpannedString so later edits to the live Editable do not change the
            // saved ordinary draft.
            normalDraft = new android.text.SpannedString(input.getText());
            normalHint = input.getHint();
            // Bumped both on entering and on leaving story mode.
            modeEpoch += 1;
            // getSelectionStart returns -1 when there is no selection; restore() checks for that.
            savedStart = input.getSelectionStart();
            savedEnd = input.getSelectionEnd();
            story = new Screen(a, api, this);
            story.offerEntryPrompt = promptForWorld;
            chat.stopOrdinaryAudioForStory();
            story.hideKeys(input);
            detachAccessories(composer);
            // If present, this tagged view is hidden and recorded so restore() shows it again.
            View smartActions = stack.findViewWithTag(2131720773);
            if (smartActions != null) {
                inactive.add(new ViewState(smartActions));
                smartActions.setVisibility(View.GONE);
            }
            timeline.setVisibility(View.GONE);
            input.setText(storyDraft);
            input.setVisibility(View.VISIBLE);
            input.setMinHeight(Math.max(minInput, dp(a, 48)));
            send.setVisibility(View.GONE);
            input.setError(null);
            storySend = button(a, p, "发送", true,
                () -> { if (story != null) story.sendChatText(input); });
            storySend.setTextSize(15);
            storySend.setTag("story-send");
            // The story send button joins the layout only when the ordinary send control sits in a
            // LinearLayout. It copies that control's params with both sizes set to wrap content
            // and goes right after it.
            if (send.getParent() instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) send.getParent();
                // Start from the ordinary send control's layout params, wrapping content.
                LinearLayout.LayoutParams old =
                    new LinearLayout.LayoutParams((LinearLayout.LayoutParams) send.getLayoutParams());
                old.width = -2;
                old.height = -2;
                row.addView(storySend, row.indexOfChild(send) + 1, old);
            }
            // Height 0 with weight 1 lets the story window take the space the hidden timeline
            // left.
            stack.addView(story.window, stack.indexOfChild(timeline) + 1,
                new LinearLayout.LayoutParams(-1, 0, 1));
            // The composer starts locked. In restore(), savedInput.restore() brings back the
            // input's enabled and focus state.
            lock(true);
            paint(true);
            story.play(persona, story::close);
        }

        void lock(boolean active) {
            composerState(!active, !active);
        }

        void composerState(boolean draft, boolean sending) {
            // Focus clearing, keyboard hiding and restartInput run only when the input goes from
            // enabled to disabled. They must come before setEnabled(false), because the check
            // reads isEnabled().
            if (!draft && input.isEnabled()) {
                input.clearFocus();
                if (story != null) story.hideKeys(input);
                InputMethodManager input2 =
                    (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input2 != null) input2.restartInput(input);
            }
            input.setFocusableInTouchMode(draft);
            input.setFocusable(draft);
            input.setEnabled(draft);
            if (storySend != null) storySend.setEnabled(sending);
        }

        void manage() {
            // While the story screen is busy, management is refused with a toast.
            if (story != null && story.busy) {
                story.toast("等本轮文字显示完成后再管理存档");
                return;
            }
            // && binds tighter than ||, so a new manager opens only if none exists or the previous
            // one has closed.
            if (!available() || manager != null && !manager.closed) return;
            manager = new Screen(a, api);
            manager.managementHost = this;
            manager.play(persona, manager::close);
        }

        void leaveChat() {
            if (manager != null) {
                manager.close();
                manager = null;
            }
            if (story != null) story.close();
        }

        // Only a detach of the original root that persists leaves chat.
        @Override public void onViewAttachedToWindow(View view) {}

        @Override public void onViewDetachedFromWindow(View view) {
            // Posted to the main looper so a detach followed by a re-attach in the same pass does
            // not leave chat.
            UI.post(() -> {
                if (!original.isAttachedToWindow()) leaveChat();
            });
        }

        void restore(Screen closing) {
            // A closing screen that is no longer the active story is ignored.
            if (story != closing) return;
            if (storyMenu != null) {
                PopupMenu menu = storyMenu;
                storyMenu = null;
                menu.dismiss();
            }
            // A busy screen leaves the previously saved story draft untouched.
            if (!closing.busy) storyDraft = input.getText().toString();
            story = null;
            modeEpoch += 1;
            stack.removeView(closing.window);
            timeline.setVisibility(oldTimeline);
            input.setText(normalDraft);
            input.setHint(normalHint);
            input.setError(null);
            // Selection is restored only when both ends are non-negative and within the restored
            // text.
            if (savedStart >= 0 && savedEnd >= 0 && savedStart <= input.length() &&
                savedEnd <= input.length()) input.setSelection(savedStart, savedEnd);
            input.setMinHeight(minInput);
            if (storySend != null && storySend.getParent() instanceof ViewGroup)
                ((ViewGroup) storySend.getParent()).removeView(storySend);
            storySend = null;
            // Accessory views come back before input and send. The input's own saved state then
            // undoes the lock.
            for (ViewState state : inactive) state.restore();
            inactive.clear();
            savedInput.restore();
            savedSend.restore();
            paint(false);
            // Ordinary audio was stopped on entering story mode; let the chat refresh its attachments.
            chat.refreshOrdinaryAttachmentsAfterStory();
        }
    }
}
