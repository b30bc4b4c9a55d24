package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The creator and community surface: one full-screen window per activity holding a stack of
 * pages (home, profiles, relationships, wallet, author studio, card details, messages). Only the
 * top page is shown; back pops it, and popping the last page closes the window.
 */
final class NativeCreatorCommunity {
    private static final String COMMUNITY = "/api/mobile/community";
    private static final String LISTINGS = COMMUNITY + "/listings/";
    private static final String AUTHORS = COMMUNITY + "/authors/";
    private static final String MESSAGES = COMMUNITY + "/messages";
    private static final WeakHashMap<Activity, NativeCreatorCommunity> OPEN = new WeakHashMap<>();

    /** One page of the stack: a head with back button and title above a scrolling body. */
    static final class Page {
        final NativeCreatorCommunity host;
        final FrameLayout frame;
        final LinearLayout layout;
        final LinearLayout head;
        final TextView title;
        final ScrollView scroll;
        final LinearLayout body;
        final WeakReference<View> origin;
        /** Runs each time the page comes back to the top. */
        Runnable resume;
        /** Runs once when the page leaves the stack. */
        Runnable exit;
        /** Asked before back leaves the page; true keeps the page open. */
        BooleanSupplier dismissOverlay;
        private boolean closed;

        Page(NativeCreatorCommunity host, String text, View origin) {
            this.host = host;
            this.origin = new WeakReference<>(origin);
            Context context = host.dialog.getContext();
            frame = new FrameLayout(context);
            frame.setBackground(host.theme.background(context));
            layout = DirectoryUi.column(context);
            frame.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            head = new LinearLayout(context);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPaddingRelative(CreatorGlass.dp(context, 8), CreatorGlass.dp(context, 6),
                    CreatorGlass.dp(context, 8), CreatorGlass.dp(context, 6));
            head.addView(DirectoryUi.icon(context, "back", "返回", host.theme, () -> {
                if (front()) host.authorStudioBack();
            }), new LinearLayout.LayoutParams(CreatorGlass.dp(context, 48), CreatorGlass.dp(context, 48)));
            title = CreatorGlass.label(context, text == null ? "" : text, 18, host.theme.ink, true);
            title.setMaxLines(1);
            title.setPaddingRelative(CreatorGlass.dp(context, 10), 0, CreatorGlass.dp(context, 6), 0);
            head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            body = DirectoryUi.column(context);
            body.setPaddingRelative(CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 4),
                    CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 24));
            scroll.addView(body, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        boolean alive() {
            return !closed && !host.closed;
        }

        boolean front() {
            return alive() && host.top() == this;
        }
    }

    final Activity activity;
    final NativeApiClient api;
    final CreatorTheme theme = new CreatorTheme();
    private final Dialog dialog;
    private final FrameLayout stack;
    private final ArrayList<Page> pages = new ArrayList<>();
    private final ArrayList<Runnable> afterClose = new ArrayList<>();
    private IntConsumer installer;
    private Page squareProfile;
    private boolean closed;

    private NativeCreatorCommunity(Activity activity, NativeApiClient api) {
        this.activity = activity;
        this.api = api;
        dialog = new Dialog(activity, theme.light ? android.R.style.Theme_Material_Light_NoActionBar
                : android.R.style.Theme_Material_NoActionBar);
        stack = new FrameLayout(activity);
        stack.setBackground(theme.background(activity));
        stack.setFitsSystemWindows(true);
        dialog.setContentView(stack);
        Window window = dialog.getWindow();
        if (window != null) window.setLayout(-1, -1);
        dialog.setOnKeyListener((ignored, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) authorStudioBack();
            return true;
        });
        dialog.setOnDismissListener(ignored -> finish());
        if (activity instanceof MainActivity) installer = ((MainActivity) activity)::installWorldbookRole;
    }

    /** The surface open on this activity, or a new one; null without an activity or client. */
    private static NativeCreatorCommunity host(Context context, NativeApiClient api, Runnable after) {
        Activity activity = RoleCardUi.activity(context);
        if (activity == null || api == null || activity.isFinishing() || activity.isDestroyed()) return null;
        NativeCreatorCommunity community = OPEN.get(activity);
        if (community == null || community.closed) {
            community = new NativeCreatorCommunity(activity, api);
            OPEN.put(activity, community);
            community.dialog.show();
        }
        if (after != null) community.afterClose.add(after);
        return community;
    }

    // ----- entry points -----

    /** Opens the signed-in user's creator home; tab 0 is the role cards, 2 the earnings. */
    static void openCreatorSurface(Context context, NativeApiClient api, int tab) {
        NativeCreatorCommunity community = host(context, api, null);
        if (community == null) return;
        Page page = community.authorStudioPage("我的主页", null);
        if (tab == 0) {
            community.squareProfile = page;
            CreatorSquareProfile.attach(community, page, api);
        } else {
            NativeCreatorHome.attach(community, page, tab);
        }
        WorldbookRecommendations.community(page.body, community, api);
    }

    /** The creator centre row of the wallet settings. */
    static void openSettingsCreator(View row, NativeApiClient api) {
        NativeCreatorCommunity community = host(row.getContext(), api, null);
        if (community != null) NativeAuthorStudio.openSelf(community, row);
    }

    /** The signed-in user's public profile (works, worlds and likes). */
    static void openProfileSection(Context context, NativeApiClient api, int section) {
        NativeCreatorCommunity community = host(context, api, null);
        if (community == null) return;
        NativeUserProfile.show(community, community.authorStudioPage("我的主页", null), -1);
    }

    static void openProfileRelationships(Context context, NativeApiClient api, int kind, View caller,
                                         Runnable exit) {
        NativeCreatorCommunity community = host(context, api, null);
        if (community == null) return;
        ProfileRelationships.open(community, kind, caller, exit);
        // Kinds the relationship page does not offer open nothing, so the empty window goes.
        if (community.pages.isEmpty()) community.dismiss();
    }

    /** A friend's profile from the contacts tab; chat opens the conversation on top of it. */
    static void openContactFriend(Context context, NativeApiClient api, int id, boolean chat,
                                  Runnable after) {
        if (id <= 0) return;
        NativeCreatorCommunity community = host(context, api, after);
        if (community == null) return;
        community.profileRelationshipAuthor(id, null);
        if (chat) community.userProfileMessage(id, null);
    }

    /** The background and outfit page of a persona. */
    static void openAuthorAppearance(Context context, NativeApiClient api, String personaId) {
        NativeCreatorCommunity community = host(context, api, null);
        if (community == null) return;
        NativeAuthorOutfitUse.open(community, community.authorStudioPage("背景装扮", null), personaId);
        if (community.top() != null && community.top().body.getChildCount() == 0) {
            community.authorStudioBack();
        }
    }

    /**
     * A role card from home, search or a world book: suspend runs first, install adds the card,
     * closed runs when the window goes away.
     */
    static void openHomeCard(Context context, NativeApiClient api, JSONObject card, View anchor,
                             IntConsumer install, Runnable suspend, Runnable closed) {
        int id = card.optInt("id");
        if (id <= 0) return;
        suspend.run();
        NativeCreatorCommunity community = host(context, api, closed);
        if (community == null) {
            closed.run();
            return;
        }
        community.installer = install;
        community.openListing(id, card, anchor);
    }

    /** The message inbox, from the settings profile. */
    static void openInbox(Context context, NativeApiClient api) {
        NativeCreatorCommunity community = host(context, api, null);
        if (community != null) community.showCreatorInbox(null);
    }

    static void loadContactAvatar(NativeApiClient api, String path, NativeApiClient.BitmapCallback callback) {
        api.loadBitmap(path, callback);
    }

    static void close(Activity activity) {
        NativeCreatorCommunity community = OPEN.get(activity);
        if (community != null) community.dismiss();
    }

    /** Picker results for pages of this surface (avatars, covers, payment codes). */
    static void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        NativePersonaMedia.onResult(activity, requestCode, resultCode, data);
    }

    // ----- the page stack -----

    private Page top() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    Page authorStudioPage(String title, View origin) {
        Page page = new Page(this, title, origin);
        if (closed) {
            page.closed = true;
            return page;
        }
        Page below = top();
        if (below != null) below.frame.setVisibility(View.GONE);
        pages.add(page);
        stack.addView(page.frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    Page openPrivateLibraryPage(Page parent, String title, Button origin) {
        return parent.front() ? authorStudioPage(title, origin) : null;
    }

    boolean isCreatorTop(Page page) {
        return page != null && page.front();
    }

    /** Back on the top page: its guard may keep it; otherwise it leaves, with the cover flight. */
    void authorStudioBack() {
        Page page = top();
        if (page == null) {
            dismiss();
            return;
        }
        if (page.dismissOverlay != null && page.dismissOverlay.getAsBoolean()) return;
        if (!CreatorSharedCover.back(page, () -> pop(page))) pop(page);
    }

    void backFromPrivateLibrary(Page page) {
        if (isCreatorTop(page)) pop(page);
    }

    void closeSquareProfile(Page page) {
        if (isCreatorTop(page)) pop(page);
    }

    void detachSquareProfile(Page page) {
        if (squareProfile == page) squareProfile = null;
    }

    private void pop(Page page) {
        if (page.closed || !pages.remove(page)) return;
        leave(page);
        Page below = top();
        if (below == null) {
            dismiss();
            return;
        }
        below.frame.setVisibility(View.VISIBLE);
        if (below.resume != null) below.resume.run();
        View origin = page.origin.get();
        if (origin != null && origin.isAttachedToWindow()) origin.requestFocus();
    }

    private void leave(Page page) {
        page.closed = true;
        stack.removeView(page.frame);
        Runnable exit = page.exit;
        page.exit = null;
        if (exit != null) exit.run();
    }

    private void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
        else finish();
    }

    private void finish() {
        if (closed) return;
        closed = true;
        if (OPEN.get(activity) == this) OPEN.remove(activity);
        for (int index = pages.size() - 1; index >= 0; index--) leave(pages.get(index));
        pages.clear();
        ArrayList<Runnable> after = new ArrayList<>(afterClose);
        afterClose.clear();
        for (Runnable action : after) action.run();
    }

    // ----- what the pages ask of their host -----

    NativeApiClient userProfileApi() {
        return api;
    }

    CreatorTheme userProfileTheme() {
        return theme;
    }

    Dialog userProfileDialog() {
        return dialog;
    }

    Activity authorStudioActivity() {
        return activity;
    }

    /** Picks one image for a page; the pick is dropped once the page is gone. */
    void pickSquareProfileAvatar(Page page, Consumer<Uri> picked) {
        NativePersonaMedia.pick(activity, false, uri -> {
            if (page.alive()) picked.accept(uri);
        });
    }

    void authorStudioProfileSettings(Button origin) {
        NativeAuthorStudio.openSelf(this, origin);
    }

    /** The native world-book library, over this surface. */
    void authorStudioOpenWorlds() {
        NativeStoryWorld.open(activity, api);
    }

    /** A round portrait: the name's first letter until the avatar image arrives. */
    FrameLayout userProfilePortrait(String avatar, String name) {
        Context context = dialog.getContext();
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(CreatorGlass.round(context, theme.media, 999, theme.line));
        frame.setClipToOutline(true);
        String label = name == null || name.isEmpty() ? "?" : new String(Character.toChars(name.codePointAt(0)));
        TextView initial = CreatorGlass.label(context, label, 18, theme.ink, true);
        initial.setGravity(Gravity.CENTER);
        frame.addView(initial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (avatar != null && !avatar.isEmpty()) {
            ImageView photo = new ImageView(context);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            api.loadBitmap(avatar, bitmap -> {
                if (closed || bitmap == null) return;
                photo.setImageBitmap(bitmap);
                initial.setVisibility(View.GONE);
            });
        }
        return frame;
    }

    /** Public role cards as rows; a tap opens the card. */
    void userProfileWorks(LinearLayout parent, JSONArray items) {
        Context context = parent.getContext();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || item.optInt("id") <= 0) continue;
            String name = item.optString("role_name", item.optString("name", "角色卡"));
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(theme.panel(context, 18));
            row.setPaddingRelative(CreatorGlass.dp(context, 10), CreatorGlass.dp(context, 10),
                    CreatorGlass.dp(context, 10), CreatorGlass.dp(context, 10));
            String avatar = item.optString("avatar_url", item.optString("avatar"));
            row.addView(userProfilePortrait(avatar, name),
                    new LinearLayout.LayoutParams(CreatorGlass.dp(context, 52), CreatorGlass.dp(context, 52)));
            LinearLayout copy = DirectoryUi.column(context);
            copy.setPaddingRelative(CreatorGlass.dp(context, 10), 0, 0, 0);
            copy.addView(CreatorGlass.label(context, name, 16, theme.ink, true));
            copy.addView(CreatorGlass.label(context, CreatorCommunityChrome.cardAuthor(item) + " · "
                    + price(item), 13, theme.muted, false));
            row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setContentDescription("查看角色卡：" + name);
            CreatorGlass.touch(row, false, () -> openListing(item.optInt("id"), item, row));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = CreatorGlass.dp(context, 8);
            parent.addView(row, params);
        }
    }

    private static String price(JSONObject item) {
        long tokens = item.optLong("price_tokens", item.optLong("price"));
        return "paid".equals(item.optString("sale_type")) && tokens > 0
                ? NativeCreatorWallet.coins(tokens) : "免费";
    }

    /** Opens a listing: what the caller knows shows at once, the server's copy replaces it. */
    private void openListing(int id, JSONObject known, View origin) {
        Page page = authorStudioPage(known.optString("role_name", known.optString("name", "角色卡")), origin);
        if (!page.alive()) return;
        authorStudioRender(page, id, known);
        api.get(LISTINGS + id, response -> {
            if (!page.alive()) return;
            JSONObject item = NativeAuthorStudio.ok(response) ? response.data.optJSONObject("item") : null;
            if (item != null && item.optInt("id") == id) authorStudioRender(page, id, item);
            else {
                NativeAuthorStudio ui = new NativeAuthorStudio(this, page);
                ui.note(page.body, NativeAuthorStudio.error(response));
            }
        });
    }

    /** Draws a role card on the page: cover, name, author, price, tags, text and its actions. */
    void authorStudioRender(Page page, int id, JSONObject card) {
        NativeAuthorStudio ui = new NativeAuthorStudio(this, page);
        Context context = ui.context;
        page.body.removeAllViews();
        FrameLayout cover = new FrameLayout(context);
        cover.setBackground(CreatorGlass.round(context, theme.media, 18, Color.TRANSPARENT));
        cover.setClipToOutline(true);
        ImageView photo = new ImageView(context);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ui.add(page.body, cover, 4);
        cover.getLayoutParams().height = ui.d(220);
        String art = CreatorCatalog.artwork(card);
        if (art.isEmpty()) art = card.optString("avatar_url", card.optString("avatar"));
        if (!art.isEmpty()) api.loadBitmap(art, bitmap -> {
            if (page.alive() && bitmap != null) photo.setImageBitmap(bitmap);
        });
        CreatorSharedCover.destination(page, id, cover);
        String name = card.optString("role_name", card.optString("name", "角色卡"));
        ui.heading(page.body, name);
        int authorId = card.optInt("author_id", -1);
        String authorName = CreatorCatalog.value(card, "author_display_name");
        if (authorName.isEmpty()) authorName = CreatorCatalog.value(card, "author_name");
        TextView author = ui.text("作者：" + CreatorCommunityChrome.cardAuthor(authorId, authorName), 14, false);
        ui.add(page.body, author, 4);
        if (authorId > 0) {
            author.setContentDescription("查看作者主页");
            CreatorGlass.touch(author, false, () -> {
                if (page.front()) profileRelationshipAuthor(authorId, author);
            });
        }
        NativeAuthorStudio.hidePrivateAction(card, author);
        ui.note(page.body, price(card) + (card.optBoolean("purchased") ? " · 已购买" : "")
                + (card.optBoolean("installed_before") ? " · 已添加到通讯录" : ""));
        JSONArray tags = card.optJSONArray("tags");
        if (tags != null && tags.length() > 0) {
            StringBuilder line = new StringBuilder();
            for (int index = 0; index < tags.length(); index++) {
                if (line.length() > 0) line.append(" · ");
                line.append(tags.optString(index));
            }
            ui.note(page.body, line.toString());
        }
        String description = card.optString("description", card.optString("intro")).trim();
        if (!description.isEmpty()) ui.note(page.body, description);
        if (card.optBoolean("can_install", true) && installer != null) {
            ui.action(page.body, card.optBoolean("installed_before") ? "再次添加到通讯录" : "添加到通讯录", true, () -> {
                if (page.front()) installer.accept(id);
            });
        }
        NativeAuthorOutfitPreviews.attach(this, page, id, card);
        WorldbookRecommendations.related(page.body, this, api, id);
    }

    /** A role recommended by a world book. */
    void openRecommendedRole(int id, JSONObject target, View origin) {
        if (id > 0) openListing(id, target, origin);
    }

    // ----- relationships -----

    void profileRelationshipAuthor(int id, View origin) {
        NativeUserProfile.show(this, authorStudioPage("用户主页", origin), id);
    }

    /** A person row: portrait, name and note, the relation action at the end. */
    void profileRelationshipRow(LinearLayout list, String name, String note, String avatar,
                                TextView action, Consumer<View> open) {
        Context context = list.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(theme.panel(context, 18));
        row.setPaddingRelative(CreatorGlass.dp(context, 10), CreatorGlass.dp(context, 8),
                CreatorGlass.dp(context, 8), CreatorGlass.dp(context, 8));
        LinearLayout person = new LinearLayout(context);
        person.setGravity(Gravity.CENTER_VERTICAL);
        person.addView(userProfilePortrait(avatar, name),
                new LinearLayout.LayoutParams(CreatorGlass.dp(context, 44), CreatorGlass.dp(context, 44)));
        LinearLayout copy = DirectoryUi.column(context);
        copy.setPaddingRelative(CreatorGlass.dp(context, 10), 0, CreatorGlass.dp(context, 6), 0);
        copy.addView(CreatorGlass.label(context, name, 15, theme.ink, true));
        TextView sub = CreatorGlass.label(context, note, 12, theme.muted, false);
        sub.setMaxLines(2);
        copy.addView(sub);
        person.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        person.setContentDescription("查看" + name + "的主页");
        CreatorGlass.touch(person, false, () -> open.accept(person));
        row.addView(person, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = CreatorGlass.dp(context, 8);
        list.addView(row, params);
    }

    /** Follow or unfollow from a relationship row; updated gets the server's answer. */
    TextView profileRelationshipAction(Page page, int id, JSONObject row, Consumer<JSONObject> updated) {
        boolean following = row.optBoolean("followed");
        String label = RelationshipSlice.mutual(row) ? "互相关注" : following ? "已关注"
                : row.optBoolean("follows_you") ? "回关" : "关注";
        boolean[] writing = {false};
        Button action = DirectoryUi.button(page.body.getContext(), label, theme, !following, () -> {});
        CreatorGlass.touch(action, !following, () -> {
            if (!page.front() || writing[0] || id <= 0) return;
            writing[0] = true;
            action.setEnabled(false);
            api.post(AUTHORS + id + "/follow", NativeAuthorStudio.fields("followed", !following), response -> {
                writing[0] = false;
                action.setEnabled(true);
                if (!page.alive()) return;
                if (CreatorCatalog.good(response)) updated.accept(response.data);
                else toast(response.message("操作未完成，请重试"));
            });
        });
        return action;
    }

    // ----- messages and tips -----

    /** The conversations of the signed-in user. */
    void showCreatorInbox(Button origin) {
        Page page = authorStudioPage("消息", origin);
        NativeAuthorStudio ui = new NativeAuthorStudio(this, page);
        Runnable load = new Runnable() {
            @Override public void run() {
                page.body.removeAllViews();
                ui.note(page.body, "正在读取消息…");
                api.get(MESSAGES, response -> {
                    if (!page.alive()) return;
                    page.body.removeAllViews();
                    if (!CreatorCatalog.good(response)) {
                        ui.note(page.body, NativeAuthorStudio.error(response));
                        ui.action(page.body, "重试", false, this);
                        return;
                    }
                    JSONArray items = response.data.optJSONArray("items");
                    if (items == null || items.length() == 0) {
                        ui.note(page.body, "还没有私信。");
                        return;
                    }
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        JSONObject peer = item == null ? null : item.optJSONObject("peer");
                        if (peer == null || peer.optInt("id") <= 0) continue;
                        int unread = item.optInt("unread");
                        TextView badge = CreatorInboxEntry.badge(ui.context);
                        CreatorInboxEntry.count(badge, unread);
                        String name = CreatorCatalog.profileDisplay(peer);
                        profileRelationshipRow(page.body, name, item.optString("last_message"),
                                peer.optString("avatar"), badge,
                                view -> userProfileMessage(peer.optInt("id"), null));
                    }
                });
            }
        };
        page.resume = load;
        load.run();
    }

    /** The conversation with one user: history, then a line to write and send. */
    void userProfileMessage(int id, Button origin) {
        if (id <= 0) return;
        Page page = authorStudioPage("私信", origin);
        NativeAuthorStudio ui = new NativeAuthorStudio(this, page);
        LinearLayout history = DirectoryUi.column(ui.context);
        ui.add(page.body, history, 0);
        EditText input = new EditText(ui.context);
        input.setHint("写点什么…");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(4);
        DirectoryUi.field(input, theme);
        ui.add(page.body, input, 12);
        boolean[] sending = {false};
        Runnable load = () -> {
            api.get(MESSAGES + "/" + id, response -> {
                if (!page.alive()) return;
                history.removeAllViews();
                if (!CreatorCatalog.good(response)) {
                    ui.note(history, NativeAuthorStudio.error(response));
                    return;
                }
                JSONObject peer = response.data.optJSONObject("peer");
                if (peer != null) page.title.setText(CreatorCatalog.profileDisplay(peer));
                JSONArray items = response.data.optJSONArray("items");
                if (items == null || items.length() == 0) ui.note(history, "还没有消息，打个招呼吧。");
                else for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    boolean mine = item.optBoolean("mine");
                    TextView line = CreatorGlass.label(ui.context, item.optString("text"), 15,
                            theme.bubbleInk(mine), false);
                    line.setBackground(theme.bubble(ui.context, mine));
                    line.setPaddingRelative(ui.d(12), ui.d(8), ui.d(12), ui.d(8));
                    line.setTextIsSelectable(true);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = ui.d(6);
                    params.gravity = mine ? Gravity.END : Gravity.START;
                    history.addView(line, params);
                }
                page.scroll.post(() -> page.scroll.fullScroll(View.FOCUS_DOWN));
            });
        };
        ui.action(page.body, "发送", true, () -> {
            String text = input.getText().toString().trim();
            if (!page.front() || sending[0] || text.isEmpty()) return;
            sending[0] = true;
            api.post(MESSAGES + "/" + id, NativeAuthorStudio.fields("text", text), response -> {
                sending[0] = false;
                if (!page.alive()) return;
                if (CreatorCatalog.good(response)) {
                    input.setText("");
                    load.run();
                } else toast(NativeAuthorStudio.error(response));
            });
        });
        page.resume = load;
        ui.note(history, "正在读取消息…");
        load.run();
    }

    /** Tips an author after a confirmation; the server settles the payment. */
    void userProfileGift(int id, String name, Button origin) {
        Page page = top();
        if (page == null || !page.front() || id <= 0) return;
        Context context = dialog.getContext();
        EditText amount = new EditText(context);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        amount.setHint("赞赏星灵币数量（1–1000）");
        DirectoryUi.field(amount, theme);
        FrameLayout box = new FrameLayout(context);
        box.setPaddingRelative(CreatorGlass.dp(context, 22), CreatorGlass.dp(context, 8),
                CreatorGlass.dp(context, 22), 0);
        box.addView(amount, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CreatorCommunityChrome.showGiftConfirmation(CreatorCommunityChrome.giftBuilder(context, theme)
                .setTitle("赞赏 " + name)
                .setMessage("赞赏会从你的星灵币余额中扣除，不可撤回。")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认赞赏", (ignored, which) -> {
                    long tokens;
                    try {
                        tokens = Long.parseLong(amount.getText().toString().trim());
                    } catch (NumberFormatException error) {
                        tokens = 0;
                    }
                    if (tokens < 1 || tokens > 1000) {
                        toast("请输入 1–1000 之间的数量");
                        return;
                    }
                    if (origin != null) origin.setEnabled(false);
                    api.post(AUTHORS + id + "/gift", NativeAuthorStudio.fields("tokens", tokens), response -> {
                        if (origin != null) origin.setEnabled(true);
                        if (!page.alive()) return;
                        toast(CreatorCatalog.good(response) ? "赞赏成功，感谢支持创作者"
                                : NativeAuthorStudio.error(response));
                    });
                }), theme);
    }

    private void toast(String text) {
        if (!closed) Toast.makeText(dialog.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
