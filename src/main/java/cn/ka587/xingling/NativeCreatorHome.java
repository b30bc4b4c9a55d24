/*
 * Builds the signed-in creator's own home page. The top holds a cover banner, an avatar and
 * nickname row, five count tiles, a bio, and a status line with a retry button. Below it, three
 * tabs list published role cards, world books or earnings. show() builds the views and installs a
 * resume hook, then refreshProfile() fetches the self profile and loadContent() fetches the chosen
 * tab. Each async callback compares a per-kind request counter and the login session captured at
 * request time, and drops stale results. TextEditor and CoverEditor run on separate pages, get a
 * CSRF token before enabling writes, and push saved values back into the header.
 */
package cn.ka587.xingling;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.Normalizer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds every header view plus the request and session state for one home page. Instances are made
 * only through attach(), and callbacks check page.alive() or page.front() before touching views.
 */
final class NativeCreatorHome {
    static final String TITLE = "我的主页";
    /**
     * Self-profile endpoint. refreshProfile accepts its data only when data.self is true and
     * author.id is positive and equals data.viewer_id.
     */
    private static final String SELF = "/api/mobile/community/self-profile?section=profile";
    private static final String PROFILE = "/api/mobile/community/profile";
    private static final String COMMUNITY = "/api/mobile/community";
    /**
     * Portfolio query prefix. Callers append roles or worlds, and fetchWorks also appends an
     * encoded cursor parameter.
     */
    private static final String PORTFOLIO =
            "/api/creator-studio/portfolio?kind=";
    /**
     * Index-aligned with COUNT_TITLES and counts. Index 2 (likes) is never read from the counts
     * object; paintCounts takes it from CreatorReceivedLikes, and openCount opens a likes summary
     * for it instead of a relationship list.
     */
    private static final String[] COUNT_KEYS = {
            "followers", "following", "likes", "mutual", "mutual_likes"
    };
    private static final String[] COUNT_TITLES = {
            "粉丝", "关注", "点赞", "互关", "互赞"
    };

    private final NativeCreatorCommunity.Page page;
    private final NativeAuthorStudio ui;
    private final LinearLayout list;
    /**
     * One value view per count key, filled by buildCounts. Each view's parent is the tappable
     * tile, whose content description and enabled state are updated through getParent().
     */
    private final TextView[] counts = new TextView[COUNT_KEYS.length];
    private FrameLayout portrait;
    private ImageView avatarView;
    private View avatarFallback;
    private TextView name;
    private TextView profileStatus;
    private Button retryProfile;
    private Button editBio;
    private ImageView cover;
    private CreatorProfileHeader.Hero banner;
    private CreatorProfileHeader.Biography bio;
    private LinearLayout privateLibraryRow;
    /**
     * Login session the shown header belongs to. refreshProfile wipes all profile fields when it
     * differs from the api's current session, and canEdit requires the two to match.
     */
    private String session = "";
    /**
     * Account id confirmed by the last accepted self-profile response. Zero means nothing is
     * confirmed, which disables every edit control.
     */
    private long profileAccount;
    /**
     * In updateCover a non-empty user-set cover always wins over workCover, the first published
     * role card's cover.
     */
    private String customCover = "";
    private String workCover = "";
    /**
     * Text currently shown as the nickname. refreshProfile reads it so that a name found by
     * readAccountName is not replaced by the no-nickname placeholder on a later refresh.
     */
    private String currentLabel = "";
    private CreatorReceivedLikes receivedLikes;
    /**
     * Bumped by each refresh and by successful edits. A profile callback whose captured number
     * differs is discarded, so an older in-flight fetch cannot overwrite a freshly saved value.
     */
    private int profileRequest;
    private int coverRequest;
    /**
     * Path of the cover last asked for, used to skip reloading the same image. It is reset to
     * empty when a load yields no bitmap, so the next update retries.
     */
    private String requestedCover = "";
    private int contentRequest;
    /**
     * Set by contentCurrent when a current content response arrives after the page died; the
     * resume hook then reloads.
     */
    private boolean contentInterrupted;
    /**
     * Value of NativeAuthorStudio.changes() when content was last loaded. A different value on
     * resume triggers a reload.
     */
    private long contentRevision;
    private int tab;
    /**
     * Token returned by NativeAccountAvatar.bind on each refresh. An avatar upload captures it and
     * checks it with sameScope before and after uploading, so a result is not applied to another
     * account's avatar.
     */
    private Object avatarScope;
    private boolean uploadingAvatar;

    /**
     * The NativeAuthorStudio helper is created first because list is built from its context.
     */
    private NativeCreatorHome(NativeCreatorCommunity screen,
            NativeCreatorCommunity.Page page, int initialTab) {
        ui = new NativeAuthorStudio(screen, page);
        this.page = page;
        tab = initialTab;
        list = DirectoryUi.column(ui.context);
    }

    static void attach(NativeCreatorCommunity screen,
            NativeCreatorCommunity.Page page, int tab) {
        new NativeCreatorHome(screen, page, tab).show();
    }

    /**
     * Rebuilds the whole page from an empty body. The header must exist before loadContent and
     * refreshProfile run, because both write into its views.
     */
    private void show() {
        page.body.removeAllViews();
        CreatorPortfolioChrome.pageTitle(ui);
        Button messages = CreatorPortfolioChrome.button(
                ui, "消息", false, () -> {});
        messages.setTag("creator_home_messages");
        // Opens the inbox only while this page is in front, so a late tap on a covered page does
        // nothing.
        Runnable open = () -> {
            if (page.front()) ui.host.showCreatorInbox(messages);
        };
        // The tap handler comes from NativeCareInbox.bindMessages, which is given the button, the
        // api and the open action. The empty lambda passed to button() is therefore never the real
        // action.
        CreatorGlass.touch(messages, false,
                NativeCareInbox.bindMessages(messages, ui.api, open));
        page.head.addView(messages,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buildHeader();
        privateLibraryRow = CreatorPrivateLibrary.attach(ui, this);
        String[] titles = {"角色卡", "世界书", "创作者收益"};
        Configuration configuration = ui.context.getResources()
                .getConfiguration();
        // At a font scale above 1.25x or a width under 320dp, the custom HomeVisitorTabs view is
        // replaced by plain weighted buttons built below.
        boolean textLargeRestore = configuration.fontScale > 1.25f;
        if (!textLargeRestore && configuration.screenWidthDp >= 320) {
            View restoredTabs = new HomeVisitorTabs(
                    ui.context, titles, tab, this::select, ui.theme);
            restoredTabs.setBackground(HomeProfileRestore.profilePanel(
                    ui.theme, ui.context, 20));
            // Tab height is 48dp, or 1.6 times a 13-unit bold text size plus 12dp if that is
            // larger. For example, a 39px text size gives round(62.4) = 62px plus d(12).
            int minimumHeight = Math.max(ui.d(48), Math.round(
                    ui.text("", 13, true).getTextSize() * 1.6f)
                    + ui.d(12));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, minimumHeight);
            params.topMargin = ui.d(16);
            page.body.addView(restoredTabs, params);
        } else {
            LinearLayout tabs = new LinearLayout(ui.context);
            tabs.setBaselineAligned(false);
            tabs.setBackground(HomeProfileRestore.profilePanel(
                    ui.theme, ui.context, 20));
            for (int i = 0; i < titles.length; i++) {
                final int choice = i;
                // Plain buttons share no selection group, so each tap restyles every sibling. The
                // cast relies on tabs holding only these buttons, in title order.
                Button item = ui.button(titles[i], i == tab, () -> {
                    for (int index = 0; index < titles.length; index++) {
                        Button sibling = (Button) tabs.getChildAt(index);
                        sibling.setSelected(index == choice);
                        styleTab(sibling, index == choice);
                    }
                    select(choice);
                });
                styleTab(item, i == tab);
                item.setPaddingRelative(
                        ui.d(3), ui.d(6), ui.d(3), ui.d(6));
                tabs.addView(item,
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
            ui.add(page.body, tabs, 16);
        }
        ui.add(page.body, list, 6);
        // Resume always refreshes the header. It reloads the list only if the login session
        // changed, a load was cut off or NativeAuthorStudio reports changes since the last load.
        page.resume = () -> {
            boolean switched = !session.equals(ui.api.personaImportSession());
            refreshProfile();
            if (switched || contentInterrupted || contentRevision
                    != NativeAuthorStudio.changes()) {
                loadContent();
            }
        };
        CreatorHomePublish.attach(ui);
        refreshProfile();
        loadContent();
    }

    /**
     * Repeated taps on the active tab are ignored, so they don't restart the current load.
     */
    private void select(int value) {
        if (tab == value) return;
        tab = value;
        loadContent();
    }

    /**
     * Nests the avatar and name row inside the Hero banner, then adds an owner card with counts,
     * bio, status and retry. It ends with updateControls, so every edit control starts disabled
     * until a profile is confirmed.
     */
    private void buildHeader() {
        LinearLayout row = new LinearLayout(ui.context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        portrait = new FrameLayout(ui.context);
        portrait.setBackground(CreatorGlass.round(ui.context,
                ui.theme.control, 30, ui.theme.line));
        portrait.setClipToOutline(true);
        portrait.setTag("creator_home_avatar");
        portrait.setContentDescription("修改头像");
        buttonRole(portrait);
        CreatorGlass.touch(portrait, false, this::pickAvatar);
        row.addView(portrait, new LinearLayout.LayoutParams(
                ui.d(60), ui.d(60)));
        avatarFallback = new CreatorGlass.Icon(
                ui.context, "profile", ui.theme.muted, 28);
        avatarFallback.setImportantForAccessibility(
                ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        portrait.addView(avatarFallback,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        avatarView = new ImageView(ui.context);
        avatarView.setImportantForAccessibility(
                ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added after the fallback icon so it stacks above it in the FrameLayout.
        portrait.addView(avatarView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        name = CreatorPortfolioChrome.type(ui.context, TITLE, 23,
                CreatorPortfolioChrome.primary(ui.theme), true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTag("creator_home_name");
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        name.setMinHeight(ui.d(48));
        name.setAccessibilityHeading(true);
        buttonRole(name);
        // Tapping the name opens the nickname editor. editField checks canEdit again, because
        // enabled state can lag behind a session change.
        CreatorGlass.touch(name, false, () -> editField(true, name));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        nameParams.setMarginStart(ui.d(12));
        row.addView(name, nameParams);
        banner = new CreatorProfileHeader.Hero(
                page, ui.theme, row, name);
        banner.setTag("creator_home_banner");
        // Kept so that CoverEditor can copy the currently shown banner image into its preview.
        cover = banner.photo;
        banner.onOpen("主页背景图，点击预览或更换", () -> chooseCover(banner));
        page.body.addView(banner,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout branding = DirectoryUi.column(ui.context);
        branding.setBackground(HomeProfileRestore.profilePanel(
                ui.theme, ui.context, 22));
        branding.setPaddingRelative(ui.d(12), ui.d(12),
                ui.d(12), ui.d(12));
        banner.attachOwnerCard(branding);
        Configuration screenConfiguration = ui.context.getResources()
                .getConfiguration();
        // Below 340dp wide or above 1.25x font scale, the five tiles are split into a row of three
        // and a row of two.
        boolean compactCounts = screenConfiguration.screenWidthDp < 340
                || screenConfiguration.fontScale > 1.25f;
        if (compactCounts) {
            buildCounts(branding, 0, 3);
            buildCounts(branding, 3, COUNT_TITLES.length);
        } else {
            buildCounts(branding, 0, COUNT_TITLES.length);
        }
        LinearLayout introduction = new LinearLayout(ui.context);
        introduction.setBaselineAligned(false);
        introduction.setGravity(Gravity.TOP);
        ui.add(branding, introduction, 8);
        // As with the messages button, the real action is attached through CreatorGlass.touch
        // rather than the empty constructor lambda.
        editBio = CreatorPortfolioChrome.button(
                ui, "编辑主页", false, () -> {});
        editBio.setTextSize(12);
        editBio.setTextColor(CreatorPortfolioChrome.ink(
                ui.theme, CreatorPortfolioChrome.Mark.WALLET));
        editBio.setPaddingRelative(
                ui.d(8), ui.d(4), ui.d(8), ui.d(4));
        editBio.setBackground(CreatorGlass.round(
                ui.context, ui.theme.control, 14, ui.theme.line));
        editBio.setContentDescription("编辑主页简介");
        CreatorGlass.touch(editBio, false,
                () -> editField(false, editBio));
        introduction.addView(editBio,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bio = new CreatorProfileHeader.Biography(
                ui.context, ui.theme, 14);
        bio.setBiography(CreatorCatalog.bio(""));
        LinearLayout.LayoutParams bioParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        bioParams.setMarginStart(ui.d(12));
        bioParams.topMargin = ui.d(10);
        introduction.addView(bio, bioParams);
        profileStatus = CreatorPortfolioChrome.note(
                ui, branding, "", 8);
        profileStatus.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        profileStatus.setVisibility(View.GONE);
        // Retry calls refreshProfile directly, so it also rebinds the avatar and clears stale
        // state if the session has changed.
        retryProfile = CreatorPortfolioChrome.button(
                ui, "重新加载主页资料", false, this::refreshProfile);
        ui.add(branding, retryProfile, 8);
        retryProfile.setVisibility(View.GONE);
        updateControls();
    }

    /**
     * Builds the tiles for indices start (inclusive) to end (exclusive) into one row; for example,
     * (0,3) gives followers, following and likes. Tiles show a dash until paintCounts fills them.
     */
    private void buildCounts(LinearLayout parent, int start, int end) {
        LinearLayout countRow = new LinearLayout(ui.context);
        countRow.setBaselineAligned(false);
        for (int i = start; i < end; i++) {
            LinearLayout button = DirectoryUi.column(ui.context);
            button.setGravity(Gravity.CENTER);
            button.setMinimumHeight(ui.d(58));
            button.setPaddingRelative(ui.d(2), ui.d(4),
                    ui.d(2), ui.d(4));
            button.setBackground(HomeProfileRestore.statTile(
                    ui.context, ui.theme, 12, 0));
            button.setTag("creator_count_" + COUNT_KEYS[i]);
            TextView count = CreatorPortfolioChrome.type(
                    ui.context, "—", 16,
                    HomeProfileRestore.statPrimary(ui.theme), true);
            count.setGravity(Gravity.CENTER);
            count.setImportantForAccessibility(
                    ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Stored by absolute index, so paintCounts and openCount work the same whether the
            // tiles sit in one row or two.
            counts[i] = count;
            ui.add(button, count, 0);
            TextView label = CreatorPortfolioChrome.type(
                    ui.context, COUNT_TITLES[i], 12,
                    HomeProfileRestore.statSupporting(ui.theme), false);
            label.setGravity(Gravity.CENTER);
            label.setImportantForAccessibility(
                    ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ui.add(button, label, 1);
            buttonRole(button);
            final int choice = i;
            CreatorGlass.touch(button, false,
                    () -> openCount(choice, button));
            button.setContentDescription(
                    COUNT_TITLES[i] + "，统计未读取");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // Only tiles after the first in each row get a start margin, so both rows line up at
            // the same edge.
            if (i != start) params.setMarginStart(ui.d(4));
            countRow.addView(button, params);
        }
        ui.add(parent, countRow, 8);
    }

    /**
     * Makes screen readers announce a non-button view as a button by reporting Button as its class
     * name.
     */
    private static void buttonRole(View view) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
    }

    /**
     * Index 2 opens the received-likes summary with the data from the last paintCounts. The other
     * indices map to relationship lists with the likes slot removed: 0→0, 1→1, 3→2, 4→3.
     */
    private void openCount(int index, View source) {
        if (!page.front() || !canEdit()) return;
        if (index == 2) {
            ProfileLikesSummary.showReceived(
                    ui.context, source, "我", receivedLikes);
        } else {
            // Relationship lists skip the received-likes slot.
            ProfileRelationships.openFromCreator(
                    ui.host, index > 2 ? index - 1 : index, source);
        }
    }

    /**
     * A missing counts object or a negative value shows a dash and an "unavailable" description;
     * other values pass through compactCount. Likes always come from receivedLikes.total, not from
     * counts.
     */
    private void paintCounts(JSONObject profile) {
        receivedLikes = CreatorReceivedLikes.read(profile);
        JSONObject values = profile == null
                ? null : profile.optJSONObject("counts");
        for (int i = 0; i < counts.length; i++) {
            long value = i == 2 ? receivedLikes.total
                    : values == null ? -1 : values.optLong(COUNT_KEYS[i], -1);
            counts[i].setText(value < 0 ? "—" : NativeProfileView.compactCount(value));
            View parent = (View) counts[i].getParent();
            parent.setContentDescription(COUNT_TITLES[i] + "，"
                    + (value < 0 ? "统计暂不可用" : value));
        }
    }

    private boolean canEdit() {
        return profileAccount > 0
                && session.equals(ui.api.personaImportSession());
    }

    private void updateControls() {
        boolean enabled = canEdit();
        // Null while buildHeader runs, because the private library row is attached only after
        // buildHeader returns.
        if (privateLibraryRow != null) {
            CreatorPrivateLibrary.visibility(
                    privateLibraryRow, privateLibraryAccount());
        }
        banner.coverAction.setEnabled(enabled);
        name.setEnabled(enabled);
        editBio.setEnabled(enabled);
        // The avatar additionally needs no upload in progress and an avatar binding from the
        // latest refresh.
        portrait.setEnabled(enabled && !uploadingAvatar
                && avatarScope != null);
        for (TextView value : counts) {
            ((View) value.getParent()).setEnabled(enabled);
        }
    }

    /**
     * An empty message hides the status line. The retry button's visibility is set separately, so
     * callers pass showRetry explicitly every time.
     */
    private void status(String message, boolean showRetry) {
        profileStatus.setText(message);
        profileStatus.setVisibility(
                message.isEmpty() ? View.GONE : View.VISIBLE);
        NativeLoadingFeedback.profileLine(profileStatus);
        retryProfile.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    private void nickname(String display) {
        currentLabel = display;
        name.setText(display);
        name.setContentDescription(display + "，点击修改主页昵称");
    }

    /**
     * Bumps profileRequest, then clears every header field when the api's session differs from the
     * shown one, so the previous account's data is never shown under a new login. The avatar is
     * rebound on every call, not only on a session change.
     */
    private void refreshProfile() {
        int request = ++profileRequest;
        String expectedSession = ui.api.personaImportSession();
        if (!session.equals(expectedSession)) {
            session = expectedSession;
            profileAccount = 0;
            customCover = "";
            workCover = "";
            updateCover();
            nickname(TITLE);
            bio.setBiography(CreatorCatalog.bio(""));
            paintCounts(null);
        }
        avatarScope = NativeAccountAvatar.bind(
                ui.api, avatarView, avatarFallback);
        updateControls();
        // The loading note appears only when no account is confirmed, so resume refreshes don't
        // flash it over data already shown.
        if (profileAccount <= 0) status("正在读取主页资料…", false);
        ui.api.get(SELF, response -> {
            // Drops the response if the page died, a newer refresh started, or the login session
            // changed since the request was sent.
            if (!page.alive() || request != profileRequest
                    || !java.util.Objects.equals(expectedSession, ui.api.personaImportSession())) return;
            JSONObject author = NativeAuthorStudio.ok(response)
                    && response.data.optBoolean("self")
                    ? response.data.optJSONObject("author") : null;
            long account = author == null ? 0 : author.optLong("id");
            // Accepts the author only with a positive id that equals viewer_id. Otherwise it
            // resets to the empty header and shows retry, appending the api error only when the
            // request itself failed.
            if (account <= 0 || response.data.optLong("viewer_id") != account) {
                profileAccount = 0;
                customCover = "";
                workCover = "";
                updateCover();
                nickname(TITLE);
                bio.setBiography(CreatorCatalog.bio(""));
                paintCounts(null);
                updateControls();
                status("主页资料暂未加载。"
                        + (NativeAuthorStudio.ok(response) ? "" : NativeAuthorStudio.error(response)), true);
                return;
            }
            // A different account under the same session invalidates workCover, which came from
            // the previous account's works.
            if (profileAccount > 0 && profileAccount != account) workCover = "";
            profileAccount = account;
            customCover = CreatorProfileHeader.coverPath(author);
            updateCover();
            updateControls();
            String display = CreatorCatalog.profileDisplay(author);
            // The no-nickname placeholder replaces the label only when the label is empty or still
            // the default title, so a name found by readAccountName survives later refreshes.
            if (!display.equals("该用户未填写昵称")
                    || currentLabel.isEmpty() || currentLabel.equals(TITLE)) {
                nickname(display);
            }
            // When the community profile has no nickname, the account profile is asked for a name
            // under the same request and session guard.
            if ("该用户未填写昵称".equals(display)) readAccountName(request,
                    expectedSession);
            bio.setBiography(CreatorCatalog.bio(
                    CreatorCatalog.value(author, "bio")));
            paintCounts(response.data);
            status("", false);
        });
        // Off the role tab, fetchWorks never calls coverFrom, so the role list is fetched here
        // just to derive the work cover.
        if (tab != 0) ui.api.get(PORTFOLIO + "roles", response -> {
            if (!page.alive() || request != profileRequest
                    || !java.util.Objects.equals(expectedSession, ui.api.personaImportSession())
                    || !NativeAuthorStudio.ok(response)) return;
            coverFrom(response.data.optJSONArray("items"));
        });
    }

    /**
     * A null array leaves workCover unchanged. An empty array or a first item without an
     * acceptable cover_url clears it, and updateCover then shows the custom cover or none.
     */
    private void coverFrom(JSONArray items) {
        if (items == null) return;
        JSONObject first = items.optJSONObject(0);
        String path = first == null ? "" : first.optString("cover_url");
        workCover = artPath(path) ? path : "";
        updateCover();
    }

    /**
     * Prefers name, then display_name. An empty result, or one equal to the generic "me" label,
     * becomes the no-nickname placeholder.
     */
    private void readAccountName(int request, String expectedSession) {
        ui.api.get("/api/profile", response -> {
            if (!page.alive() || request != profileRequest
                    || !java.util.Objects.equals(expectedSession, ui.api.personaImportSession())) return;
            if (!NativeAuthorStudio.ok(response)) return;
            String profileName = CreatorCatalog.value(response.data, "name");
            if (profileName.isEmpty()) {
                profileName = CreatorCatalog.value(response.data, "display_name");
            }
            nickname(profileName.isEmpty() || profileName.equals("我")
                    ? "该用户未填写昵称" : profileName);
        });
    }

    /**
     * Re-checks editability at both steps, because the picker returns asynchronously. The cropper
     * receives this object and the name uploadCreatorAvatar as a string.
     */
    private void pickAvatar() {
        if (!canEdit() || !page.front() || uploadingAvatar
                || avatarScope == null) return;
        ui.host.pickSquareProfileAvatar(page, image -> {
            if (page.alive() && canEdit()) NativeAvatarCropper.show(
                    ui.context, image, this, "uploadCreatorAvatar");
        });
    }

    /**
     * Captures avatarScope before uploading and checks it again when the reply comes.
     * uploadingAvatar is cleared whenever the page is alive, even when the scope or account no
     * longer match, so the portrait becomes tappable again.
     */
    public void uploadCreatorAvatar(Uri image) {
        Object scope = avatarScope;
        if (image == null || !page.alive() || !canEdit() || uploadingAvatar
                || !NativeAccountAvatar.sameScope(ui.api, scope)) return;
        uploadingAvatar = true;
        updateControls();
        status("正在上传头像…", false);
        ui.api.uploadImage("/api/profile/avatar", image, "avatar",
                response -> {
                    if (!page.alive()) return;
                    uploadingAvatar = false;
                    updateControls();
                    if (!NativeAccountAvatar.sameScope(ui.api, scope)
                            || !canEdit()) return;
                    if (NativeAuthorStudio.ok(response)) {
                        // The elapsedRealtime query value makes each new avatar path differ from
                        // the previous one.
                        NativeAccountAvatar.select(ui.api, avatarView,
                                "/api/profile/avatar?v="
                                        + SystemClock.elapsedRealtime());
                        status("头像已更新。", false);
                    } else status(NativeAuthorStudio.error(response), false);
                });
    }

    /**
     * Shows the custom cover if set, otherwise the work cover. An unchanged path returns at once.
     * An empty path bumps coverRequest and clears the banner synchronously, so any pending load is
     * discarded.
     */
    private void updateCover() {
        boolean custom = !customCover.isEmpty();
        String path = custom ? customCover : workCover;
        if (path.equals(requestedCover)) return;
        requestedCover = path;
        final int request = ++coverRequest;
        if (path.isEmpty()) {
            banner.setCover(null, false);
            return;
        }
        ui.api.loadBitmap(path, bitmap -> {
            if (!page.alive() || request != coverRequest) return;
            banner.setCover(bitmap, custom);
            // Forgets a failed path so a later call with the same path loads it again instead of
            // returning early.
            if (bitmap == null) requestedCover = "";
        });
    }

    private void chooseCover(View anchor) {
        if (canEdit() && page.front()) {
            new CoverEditor(ui.host.authorStudioPage("主页背景图", anchor),
                    profileAccount);
        }
    }

    /**
     * Records the change revision and clears the interrupted flag before requesting. Bumping
     * contentRequest also invalidates pending "load more" chains, which reuse their original
     * request number.
     */
    private void loadContent() {
        contentInterrupted = false;
        contentRevision = NativeAuthorStudio.changes();
        final int request = ++contentRequest;
        String expectedSession = ui.api.personaImportSession();
        list.removeAllViews();
        NativeLoadingFeedback.works(list,
                CreatorPortfolioChrome.note(ui, list,
                        tab == 2 ? "正在读取创作者收益…" : "正在加载已发布作品…", 6));
        if (tab == 2) {
            // The earnings tab is a single request and has no paging. A response without earnings
            // falls back to failed().
            ui.api.get("/api/creator-studio/summary?earnings_only=1", response -> {
                if (!contentCurrent(request, expectedSession)) return;
                list.removeAllViews();
                if (!NativeCreatorWallet.hasEarnings(response)) {
                    failed(response);
                    return;
                }
                NativeCreatorWallet.renderEarnings(ui, list, response.data);
            });
        } else fetchWorks(request, expectedSession, "", null);
    }

    /**
     * A successful response that lacks the needed data gets a generic "not yet returned" note; a
     * failed one shows the api error. Retry reloads the whole tab.
     */
    private void failed(NativeApiClient.Response response) {
        CreatorPortfolioChrome.note(ui, list, NativeAuthorStudio.ok(response)
                ? "当前服务器尚未返回所需数据，请稍后重试。" : NativeAuthorStudio.error(response), 6);
        ui.action(list, "重试", false, this::loadContent);
    }

    /**
     * An empty cursor marks the first page, and pendingMore is null there. Later pages pass the
     * load-more button that triggered them, so only that button is replaced and the items already
     * loaded stay.
     */
    private void fetchWorks(int request, String expectedSession,
            String cursor, Button pendingMore) {
        final boolean roles = tab == 0;
        String kind = roles ? "roles" : "worlds";
        ui.api.get(PORTFOLIO + kind + "&cursor=" + Uri.encode(cursor), (NativeApiClient.Response response) -> {
            if (!contentCurrent(request, expectedSession)) return;
            boolean success = NativeAuthorStudio.ok(response);
            // available defaults to true when absent. When it is false, the list is replaced by a
            // notice and nothing else is rendered.
            if (success && !response.data.optBoolean("available", true)) {
                list.removeAllViews();
                LinearLayout panel = ui.panel(list);
                CreatorPortfolioChrome.heading(ui, panel,
                        roles ? "角色卡暂不可用" : "世界书发布尚未开放", 16, 4);
                if (!roles) CreatorPortfolioChrome.note(ui, panel,
                        "仍可在应用内查看和使用自己的世界书。", 6);
                return;
            }
            JSONArray items = success ? response.data.optJSONArray("items") : null;
            // On a later page a failure re-enables the button with retry text. On the first page
            // the list is replaced by the failure note and retry action.
            if (items == null) {
                if (pendingMore != null) {
                    pendingMore.setEnabled(true);
                    pendingMore.setText("加载失败，重试");
                } else {
                    list.removeAllViews();
                    failed(response);
                }
                return;
            }
            // management_available defaults to true. It decides whether the drafts action appears
            // and whether opened role cards are read-only.
            boolean manageable = response.data.optBoolean("management_available", true);
            if (pendingMore == null) {
                list.removeAllViews();
                if (manageable) addActions(roles);
                if (roles) coverFrom(items);
            } else list.removeView(pendingMore);
            // The empty-state panel appears only for an empty first page. An empty later page just
            // adds nothing.
            if (items.length() == 0 && cursor.isEmpty()) {
                LinearLayout panel = ui.panel(list);
                CreatorPortfolioChrome.heading(ui, panel,
                        roles ? "暂无已发布角色卡" : "暂无已发布世界书", 16, 4);
                CreatorPortfolioChrome.note(ui, panel, roles
                        ? "审核通过的角色卡会展示在这里。" : "发布的世界书会展示在这里。", 6);
            }
            if (roles) {
                addRoleGrid(items, manageable);
                if (!manageable && pendingMore == null) CreatorPortfolioChrome.note(
                        ui, list, "此处可查看已发布作品；新版发布和审核入口尚未开放。", 8);
            } else for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Each world entry gets a name fallback, the viewer's account id and the
                // publication price limit, which is -1 when absent.
                if (item != null) ui.world(list, NativeAuthorStudio.with(item, "name",
                        item.optString("title", "世界书"), "viewer_account_id",
                        response.data.optLong("account_id"),
                        "publication_price_limit",
                        response.data.optInt("publication_price_limit", -1)), true);
            }
            String next = response.data.optString("next", "");
            // A next cursor equal to the current one would request the same page forever, so
            // load-more is offered only when the cursor advances.
            if (!next.isEmpty() && !next.equals(cursor)) {
                Button more = ui.button("加载更多", false, () -> {});
                CreatorGlass.touch(more, false, () -> {
                    // The disabled state doubles as an in-flight flag, so double taps don't fetch
                    // the same page twice.
                    if (!more.isEnabled()) return;
                    more.setEnabled(false);
                    more.setText("正在加载…");
                    fetchWorks(request, expectedSession, next, more);
                });
                ui.add(list, more, 8);
            }
        });
    }

    /**
     * Builds a tappable role card with a cover, name and price. A zero price_tokens shows the free
     * label. The body is hidden from accessibility because the card's own description already
     * carries the title and price.
     */
    private View role(JSONObject item, boolean manageable) {
        String title = item.optString("role_name", "角色卡");
        LinearLayout card = DirectoryUi.column(ui.context);
        card.setBackground(ui.theme.panel(ui.context, 18));
        card.setClipToOutline(true);
        card.addView(CreatorCardFog.profileCover(ui, item),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout body = DirectoryUi.column(ui.context);
        body.setPaddingRelative(ui.d(10), ui.d(7), ui.d(10), ui.d(9));
        body.setBackgroundColor(ui.theme.glass);
        ui.add(card, body, 0);
        TextView roleName = CreatorPortfolioChrome.type(
                ui.context, title, 15, CreatorPortfolioChrome.primary(ui.theme), true);
        roleName.setMaxLines(18);
        roleName.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(body, roleName, 0);
        String price = item.optLong("price_tokens") == 0
                ? "免费" : NativeCreatorWallet.coins(item.optLong("price_tokens"));
        CreatorPortfolioChrome.note(
                ui, body, price, 4);
        body.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        RoleCardEffects.install(card, 18, false);
        card.setContentDescription(title + "，" + price + "，查看角色卡");
        RoleCardEffects.installPlaza(card);
        // Opens the card with a name fallback, and marks it read-only when management is
        // unavailable.
        CreatorGlass.touch(card, false, () -> ui.openCard(NativeAuthorStudio.with(
                item, "name", title, "portfolio_read_only", !manageable)));
        card.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return card;
    }

    /**
     * Uses the given bitmap when present. Otherwise it loads url only when url differs from owner
     * and passes artPath, and sets the image only if the page is still alive.
     */
    private void applyCover(ImageView target, String owner, String url, Bitmap bitmap) {
        if (!page.alive()) return;
        if (bitmap != null) target.setImageBitmap(bitmap);
        else if (!owner.equals(url) && artPath(url)) ui.api.loadBitmap(url, loaded -> {
            if (page.alive() && loaded != null) target.setImageBitmap(loaded);
        });
    }

    /**
     * Accepts only paths under the listings prefix that contain neither ".." nor a backslash. Null
     * is rejected.
     */
    private static boolean artPath(String value) {
        return value != null && value.startsWith("/persona-square/listings/")
                && !value.contains("..") && !value.contains("\\");
    }

    /**
     * Opens the nickname or bio editor on a new page, bound to the currently confirmed account.
     */
    private void editField(boolean publicName, View anchor) {
        if (!canEdit() || !page.front()) return;
        new TextEditor(ui.host.authorStudioPage(
                publicName ? "修改昵称" : "编辑主页简介", anchor),
                publicName, profileAccount);
    }

    /**
     * Edits one profile field on its own page. key captures the session at creation, and current()
     * rejects any response after a session change. Input and save stay disabled until load()
     * obtains a CSRF token.
     */
    private final class TextEditor {
        private final NativeAuthorStudio form;
        private final String key = session;
        private final long account;
        private final String field;
        private final int limit;
        private final EditText input;
        private final TextView counter;
        private final TextView hint;
        private final Button save;
        private final Button retry;
        private String csrf = "";
        private String saved = "";
        private boolean saving;

        TextEditor(NativeCreatorCommunity.Page targetPage,
                boolean nickname, long accountId) {
            form = new NativeAuthorStudio(ui.host, targetPage);
            account = accountId;
            // The nickname maps to public_name with a 30-character limit; the bio maps to bio with
            // a limit of 50.
            field = nickname ? "public_name" : "bio";
            limit = nickname ? 30 : 50;
            CreatorPortfolioChrome.pageTitle(form);
            if (!nickname) NativePrivateBirthday.attach(
                    targetPage.body, form.api, accountId);
            LinearLayout section = CreatorPortfolioChrome.section(form, targetPage.body,
                    nickname ? "主页昵称" : "个人简介", CreatorPortfolioChrome.Mark.WALLET);
            CreatorPortfolioChrome.note(form, section, nickname
                    ? "显示在创作者主页，不修改登录账号。最多 30 字。"
                    : "显示在创作者主页。最多 50 字，清空后保存可移除简介。", 8);
            input = new EditText(form.context);
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | (nickname ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE));
            if (nickname) input.setSingleLine();
            input.setHint(nickname ? "填写主页昵称" : "介绍一下自己");
            input.setTag("creator_field_" + field);
            DirectoryUi.field(input, form.theme);
            if (!nickname) {
                input.setGravity(Gravity.TOP | Gravity.START);
                input.setMinLines(3);
                input.setMaxLines(6);
                input.setFilters(new android.text.InputFilter[] {
                        CreatorProfileHeader.bioFilter()
                });
            }
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            form.add(section, input, 12);
            // Only the bio editor has a live character counter; for the nickname, counter stays
            // null and every use checks for that.
            counter = nickname ? null : CreatorPortfolioChrome.note(
                    form, section, "0 / " + limit, 4);
            if (counter != null) counter.setTag("creator_bio_count");
            hint = CreatorPortfolioChrome.note(form, section, "", 8);
            hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            save = CreatorPortfolioChrome.button(form, "保存", true, this::save);
            form.add(section, save, 8);
            retry = CreatorPortfolioChrome.button(form, "重新读取", false, this::load);
            form.add(section, retry, 8);
            // Any text change clears a validation error and recomputes the counter and the save
            // button's state.
            DirectoryUi.watch(input, text -> {
                input.setError(null);
                controls();
            });
            load();
        }

        /**
         * Clears csrf first, so controls() disables input until a fresh token arrives. The
         * response is accepted only when it is for the same account id, allows partial updates,
         * and carries a non-empty token.
         */
        private void load() {
            csrf = "";
            controls();
            retry.setVisibility(View.GONE);
            hint.setText("正在读取资料…");
            form.api.get(PROFILE, response -> {
                if (!current()) return;
                JSONObject profile = NativeAuthorStudio.ok(response)
                        ? response.data.optJSONObject("profile") : null;
                if (profile == null || profile.optLong("id") != account
                        || !response.data.optBoolean("partial_update")
                        || response.data.optString("csrf_token").isEmpty()) {
                    hint.setText(profile == null ? NativeAuthorStudio.error(response)
                            : "当前服务不支持安全地单独修改此项，请稍后重试。");
                    retry.setVisibility(View.VISIBLE);
                    return;
                }
                // The bio is read from the nested profile object, while public_name is read from
                // the top-level data.
                saved = field.equals("bio")
                        ? CreatorCatalog.value(profile, "bio")
                        : CreatorCatalog.value(response.data, "public_name");
                // previewBio may shorten an older bio. When the shown text differs from the saved
                // one, the hint warns that only the first 50 characters are displayed.
                String shown = field.equals("bio")
                        ? CreatorProfileHeader.previewBio(saved) : saved;
                input.setText(shown);
                csrf = response.data.optString("csrf_token");
                hint.setText(saved.equals(shown)
                        ? "" : "旧简介仅显示前 50 字，保存后才会更新原简介。");
                controls();
            });
        }

        private boolean current() {
            return form.page.alive()
                    && key.equals(form.api.personaImportSession());
        }

        /**
         * Save is enabled only with a token, when no save is running, and when the trimmed text
         * differs from the saved value.
         */
        private void controls() {
            boolean enabled = !csrf.isEmpty() && !saving;
            input.setEnabled(enabled);
            if (counter != null) {
                int used = CreatorProfileHeader.bioLength(input.getText());
                counter.setText(used + " / " + limit);
                counter.setContentDescription("已输入 " + used
                        + " 字，最多 " + limit + " 字");
            }
            save.setEnabled(enabled && !saved.equals(
                    input.getText().toString().trim()));
        }

        /**
         * Trims and NFC-normalizes the input before comparing and validating it. A nickname must
         * be at most 30 code points with no newline or tab, so an emoji counts as one character;
         * the bio goes through fitsBio.
         */
        private void save() {
            if (!current() || !form.page.front() || saving || csrf.isEmpty()) return;
            String value = Normalizer.normalize(input.getText().toString().trim(),
                    Normalizer.Form.NFC);
            if (value.equals(saved)) return;
            boolean limitOnly = field.equals("bio");
            boolean valid = limitOnly ? CreatorProfileHeader.fitsBio(value)
                    : value.codePointCount(0, value.length()) <= limit
                            && !value.contains("\n") && !value.contains("\t");
            if (!valid) {
                input.setError(limitOnly
                        ? "简介最多 " + limit + " 字" : "昵称须为一行，最多 30 字");
                input.requestFocus();
                return;
            }
            saving = true;
            controls();
            hint.setText("正在保存…");
            NativeAccountDisplayName.postCreatorProfile(
                    form.api, account, NativeAuthorStudio.fields(field, value), csrf,
                    response -> {
                        if (!current()) return;
                        saving = false;
                        JSONObject profile = NativeAuthorStudio.ok(response)
                                ? response.data.optJSONObject("profile") : null;
                        if (profile == null || profile.optLong("id") != account) {
                            hint.setText(profile == null ? NativeAuthorStudio.error(response)
                                    : "登录账号已变化，请重新进入主页。");
                            controls();
                            return;
                        }
                        // The home header is updated only if that page is alive and still shows
                        // the same account. Bumping profileRequest makes an in-flight refresh drop
                        // its possibly older value.
                        if (page.alive() && profileAccount == account) {
                            profileRequest++;
                            if (field.equals("bio")) bio.setBiography(CreatorCatalog.bio(
                                    CreatorCatalog.value(profile, "bio")));
                            else nickname(CreatorCatalog.profileDisplay(profile));
                        }
                        // saved is updated even when the home page is gone, so controls() disables
                        // save for the value just stored.
                        saved = value;
                        controls();
                        hint.setText("已保存。");
                        if (form.page.front()) form.host.closeSquareProfile(form.page);
                    });
        }
    }

    /**
     * Edits the profile cover on its own page for the account captured at creation. It fetches
     * editability and a CSRF token first, then either uploads a cropped file or posts a removal,
     * and writes a confirmed result back into customCover.
     */
    private final class CoverEditor {
        private final NativeAuthorStudio form;
        private final CreatorProfileHeader.Preview preview;
        private final Button choose;
        private final Button remove;
        private final TextView feedback;
        private final String key = session;
        private final long account;
        private String csrf = "";
        private String current = "";
        private int imageRequest;
        private boolean saving;

        CoverEditor(NativeCreatorCommunity.Page targetPage, long expectedAccount) {
            account = expectedAccount;
            form = new NativeAuthorStudio(ui.host, targetPage);
            CreatorPortfolioChrome.pageTitle(form);
            preview = CreatorProfileHeader.addPreview(
                    targetPage.body, form.theme);
            // Copies the banner's current image as a placeholder. newDrawable gives the preview
            // its own Drawable instance instead of sharing the banner's.
            if (!requestedCover.isEmpty() && cover.getDrawable() != null) {
                Drawable.ConstantState state = cover.getDrawable().getConstantState();
                if (state != null) preview.photo.setImageDrawable(state.newDrawable());
            }
            LinearLayout section = CreatorPortfolioChrome.section(form,
                    targetPage.body, "背景设置", CreatorPortfolioChrome.Mark.PHOTO);
            CreatorPortfolioChrome.note(form, section,
                    "选图后可缩放和拖动，确认后才会更新背景。能查看你主页的人也能预览这张图。", 8);
            choose = CreatorPortfolioChrome.button(
                    form, "从相册选择头图", true, this::pick);
            remove = CreatorPortfolioChrome.button(
                    form, "恢复默认背景", false, () ->
                    form.confirm("恢复默认背景", "移除自定义头图后，主页将使用默认背景。",
                            "恢复默认", () -> save(null, null)));
            form.add(section, choose, 12);
            form.add(section, remove, 8);
            feedback = CreatorPortfolioChrome.note(
                    form, section, "正在读取主页设置…", 8);
            feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            controls();
            form.api.get(PROFILE, response -> {
                if (!targetPage.alive() || !key.equals(
                        form.api.personaImportSession())) return;
                JSONObject self = NativeAuthorStudio.ok(response)
                        ? response.data.optJSONObject("profile") : null;
                if (self == null || self.optLong("id") != account) {
                    feedback.setText(self == null ? NativeAuthorStudio.error(response)
                            : "当前账号已切换，请重新进入主页设置。");
                    return;
                }
                // Writing needs both the server's profile_cover_editable flag and a non-empty
                // token; without either, csrf stays empty and both buttons stay disabled.
                if (!response.data.optBoolean("profile_cover_editable")
                        || response.data.optString("csrf_token").isEmpty()) {
                    feedback.setText("服务器暂不支持修改主页头图，请稍后重试。");
                    return;
                }
                csrf = response.data.optString("csrf_token");
                setPreview(CreatorProfileHeader.coverPath(self));
                feedback.setText("");
                controls();
            });
        }

        private void pick() {
            if (form.page.front() && choose.isEnabled() && writable()) {
                form.host.pickSquareProfileAvatar(form.page, this::picked);
            }
        }

        private void picked(Uri image) {
            if (image != null && writable() && form.host.isCreatorTop(form.page)) {
                // The crop screen re-checks writable before use and hands the cropped file to save
                // along with a completion callback.
                CreatorCoverCropScreen.open(form, choose, image, this::writable, this::save);
            }
        }

        /**
         * Requires both pages alive, the home page still on the same account, and an unchanged
         * login session.
         */
        private boolean sameProfile() {
            return form.page.alive() && page.alive() && profileAccount == account
                    && key.equals(form.api.personaImportSession());
        }

        private boolean writable() {
            return sameProfile() && !saving && !csrf.isEmpty();
        }

        /**
         * A null crop means removing the custom cover; removal is refused when no custom cover is
         * set. complete receives null on success or an error message otherwise.
         */
        private void save(File crop, Consumer<String> complete) {
            boolean remove = crop == null;
            if (!writable() || (remove && current.isEmpty())) {
                if (complete != null) complete.accept(
                        "当前账号或页面已变更，请返回后重试。");
                return;
            }
            saving = true;
            controls();
            if (remove) feedback.setText("正在恢复默认背景…");
            // saving is reset before anything else, so the buttons recover on every path. Success
            // needs an ok response for the same account with a cover field. A removal must then
            // return an empty cover; an upload must resolve to a non-empty path.
            NativeApiClient.JsonCallback callback = response -> {
                saving = false;
                String message;
                if (!sameProfile()) {
                    message = "当前账号或页面已变更，请返回后重试。";
                } else {
                    boolean success = NativeAuthorStudio.ok(response)
                            && response.data.optLong("account_id") == account
                            && response.data.has("cover");
                    String value = success ? CreatorCatalog.value(response.data,
                            "cover") : "";
                    String saved = CreatorProfileHeader.coverPath(account, value);
                    if (success && (remove ? value.isEmpty() : !saved.isEmpty())) {
                        // Bumping profileRequest makes an in-flight refresh drop, so it can't
                        // restore the old customCover.
                        profileRequest++;
                        customCover = saved;
                        updateCover();
                        setPreview(saved);
                        feedback.setText(remove ? "已恢复默认背景。" : "主页背景图已更新。");
                        message = null;
                    } else {
                        message = NativeAuthorStudio.ok(response)
                                ? "未取得更新后的背景图，请返回主页刷新确认。"
                                : NativeAuthorStudio.error(response);
                        if (remove) feedback.setText(message);
                    }
                    controls();
                }
                if (complete != null) complete.accept(message);
            };
            // A runtime exception while starting the request is passed to the callback as a null
            // response, so the same cleanup and completion path runs.
            try {
                if (remove) {
                    form.api.post("/api/mobile/community/profile/cover/remove?account_id="
                            + account, new JSONObject(), csrf, callback);
                } else {
                    form.api.uploadImage("/api/mobile/community/profile/cover?account_id="
                            + account, Uri.fromFile(crop), "cover", callback);
                }
            } catch (RuntimeException error) {
                callback.onResult(null);
            }
        }

        /**
         * The remove button is shown only while a custom cover is set.
         */
        private void controls() {
            boolean ready = writable();
            choose.setEnabled(ready);
            remove.setEnabled(ready);
            remove.setVisibility(current.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * current tracks only the custom path; when it is empty the preview falls back to
         * workCover. imageRequest discards bitmaps from older calls.
         */
        private void setPreview(String value) {
            current = value;
            String display = value.isEmpty() ? workCover : value;
            final int request = ++imageRequest;
            if (display.isEmpty()) {
                preview.photo.setImageDrawable(null);
                return;
            }
            form.api.loadBitmap(display, bitmap -> {
                if (form.page.alive() && request == imageRequest) {
                    preview.photo.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Adds the drafts and review-records entry only when the server allows management.
     */
    private void addActions(boolean management) {
        if (management) {
            ui.action(list, "草稿与审核记录", false,
                    () -> NativeAuthorStudio.openManagedRoles(ui.host));
        }
    }

    private void addRoleGrid(JSONArray items, boolean manageable) {
        CreatorOwnerCards.portfolio(ui, list, items, manageable);
    }

    /**
     * Stale request numbers and session changes are checked first, so an outdated response returns
     * silently without marking the page interrupted. Only a current response that finds the page
     * dead sets the flag.
     */
    private boolean contentCurrent(int request, String expectedSession) {
        if (request != contentRequest
                || !java.util.Objects.equals(expectedSession, ui.api.personaImportSession())) {
            return false;
        }
        if (!page.alive()) {
            // Reload this content when the page resumes.
            contentInterrupted = true;
            return false;
        }
        return true;
    }

    private void styleTab(Button item, boolean selected) {
        HomeProfileRestore.profileTab(
                item, selected, ui.theme);
    }

    /**
     * Returns the confirmed account only while editing is allowed and the session is non-empty,
     * otherwise 0.
     */
    long privateLibraryAccount() {
        return canEdit() && !session.isEmpty() ? profileAccount : 0;
    }
}
