/*
 * Builds a profile editing screen backed by two server records. The account record at /api/profile
 * holds the display name, has_avatar and avatar uploads; the community profile holds the bio,
 * public_name, avatar path and counts. load() reads both, and per-source request counters plus an
 * avatar scope drop stale or cross-scope replies. save() sends only the changed parts in parallel
 * and counts them down through finishSave(). The host calls load() to fill the screen, passes
 * picked images to onImagePicked(), and calls destroy() so late callbacks stop touching views.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/** Profile editor with one subject and two writers: account identity and the author-public snapshot. */
final class NativeProfileView {
    /**
     * ACCOUNT_AVATAR is both the upload target and the image path used when the account reports
     * its own avatar.
     */
    private static final String ACCOUNT = "/api/profile", ACCOUNT_AVATAR = "/api/profile/avatar";
    /**
     * load() calls this path with include_counts=1 to get the bio, public_name and counts;
     * saveBio() posts to the bare path.
     */
    private static final String COMMUNITY = "/api/mobile/community/profile";
    /**
     * Limit counted in Unicode code points by codePoints(), not in UTF-16 chars.
     */
    private static final int MAX_BIO = 200;
    /**
     * Parallel to COUNT_TITLES. The order matters: openMetric() treats the last index as likes and
     * passes indexes 0 to 2 as relationship tabs.
     */
    private static final String[] COUNT_KEYS = {"followers", "following", "mutual", "likes"};
    private static final String[] COUNT_TITLES = {"粉丝", "关注", "互关", "获赞"};
    /**
     * One shared delegate that makes accessibility services announce non-Button views, such as the
     * avatar frame and count cells, as buttons.
     */
    private static final View.AccessibilityDelegate BUTTON_ROLE = new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(Button.class.getName());
        }
    };

    /**
     * Host callbacks. In this screen, close is wired to the back icon and chooseAvatar to the
     * avatar button.
     */
    interface Actions {
        void close();

        void openAccount();

        void chooseAvatar();

        void logout();
    }

    /**
     * Builds the full view tree at once. Inputs stay disabled until load() is called and its
     * responses arrive.
     */
    static Screen create(Context context, NativeApiClient api, Actions host) {
        return new Screen(context, api, host);
    }

    static final class Screen {
        final View root;
        private final Context context;
        private final NativeApiClient api;
        private final Button saveButton, retryButton;
        private final ImageView avatar;
        private final View avatarPlaceholder;
        private final EditText nameInput, bioInput;
        private final TextView accountStatus, communityStatus, counter;
        private final TextView[] counts = new TextView[COUNT_KEYS.length];
        /**
         * The request counters rise on each read so a callback can tell whether it is still the
         * newest. avatarRequest stays 0 until an upload starts in the current scope. pendingSaves
         * counts the save requests still in flight.
         */
        private int accountRequest, communityRequest, avatarRequest, pendingSaves;
        /**
         * dead is set by destroy() and checked by every callback before it touches views.
         * nameReady and bioReady mean the server value has been loaded into the field.
         */
        private boolean saving, uploading, nameReady, bioReady, dead, partialUpdate;
        /**
         * -1 means the like count is unknown; it is passed as is to the likes summary.
         */
        private long likes = -1L;
        /**
         * savedName and savedBio are the last server values that inputs are compared against.
         * authorName and authorAvatar come from the community read.
         */
        private String savedName = "", savedBio = "", authorName = "", authorAvatar = "";
        /**
         * Object returned by NativeAccountAvatar.bind on the latest load(). A different object
         * resets avatar and name state.
         */
        private Object avatarLoadScope;
        /**
         * Scope captured when an upload starts, so its reply can be checked against the scope it
         * belongs to.
         */
        private Object avatarUploadScope;
        /**
         * True once the account reports has_avatar or an upload succeeds. It then wins over the
         * community avatar path.
         */
        private boolean accountAvatar;

        Screen(Context base, NativeApiClient client, Actions host) {
            context = base; api = client;
            CreatorTheme theme = new CreatorTheme();
            root = DirectoryUi.column(context);
            // A focusable root that takes focus at the end of construction keeps the name field
            // from grabbing focus and raising the keyboard on open.
            root.setFocusableInTouchMode(true);
            root.setBackground(theme.background(context));

            LinearLayout top = new LinearLayout(context);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPaddingRelative(CreatorGlass.dp(context, 12), CreatorGlass.dp(context, 6), CreatorGlass.dp(context, 12), CreatorGlass.dp(context, 6));
            top.addView(DirectoryUi.icon(context, "back", "返回", theme, host::close),
                    new LinearLayout.LayoutParams(CreatorGlass.dp(context, 48), CreatorGlass.dp(context, 48)));
            TextView title = CreatorGlass.label(context, "个人资料", 20, theme.ink, true);
            title.setAccessibilityHeading(true);
            title.setGravity(Gravity.CENTER);
            top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            saveButton = DirectoryUi.button(context, "保存", theme, true, this::save);
            top.addView(saveButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((LinearLayout) root).addView(top);

            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            ((LinearLayout) root).addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            LinearLayout content = DirectoryUi.column(context);
            // On screens wider than 600dp the side padding doubles from 16dp to 32dp.
            boolean wide = context.getResources().getConfiguration().screenWidthDp > 600;
            int side = CreatorGlass.dp(context, wide ? 32 : 16);
            content.setPaddingRelative(side, CreatorGlass.dp(context, 8), side, CreatorGlass.dp(context, 32));
            scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout account = DirectoryUi.column(context);
            account.setBackground(theme.panel(context, 22));
            account.setPadding(CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 14));
            content.addView(account, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout avatarRow = new LinearLayout(context);
            avatarRow.setGravity(Gravity.CENTER_VERTICAL);
            account.addView(avatarRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            CreatorGlass.Spotlight avatarButton = new CreatorGlass.Spotlight(context, true);
            avatarButton.setBackground(theme.selected(context, 20));
            avatarButton.setContentDescription("更换头像");
            // Tapping the avatar only asks the host to pick an image; the result comes back
            // through onImagePicked().
            avatarButton.activate(host::chooseAvatar);
            avatarButton.setAccessibilityDelegate(BUTTON_ROLE);
            avatar = new ImageView(context);
            avatar.setBackground(CreatorGlass.round(context, theme.control, 17, theme.line));
            avatar.setClipToOutline(true);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image and the "+" badge are hidden from accessibility, so the frame's content
            // description is what gets read.
            avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams avatarImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int imageInset = CreatorGlass.dp(context, 3);
            avatarImageParams.setMargins(imageInset, imageInset, imageInset, imageInset);
            avatarButton.addView(avatar, avatarImageParams);
            // The placeholder icon sits over the image; it is meant to be hidden once an avatar
            // bitmap is shown.
            View placeholder = new CreatorGlass.Icon(context, "profile", theme.muted, 36);
            avatarButton.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            avatarPlaceholder = placeholder;
            TextView edit = CreatorGlass.label(context, "+", 16, theme.actionInk, true);
            edit.setGravity(Gravity.CENTER); edit.setIncludeFontPadding(false);
            edit.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            edit.setBackground(CreatorGlass.round(context, theme.action, 12, Color.TRANSPARENT));
            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(CreatorGlass.dp(context, 22), CreatorGlass.dp(context, 22), Gravity.BOTTOM | Gravity.END);
            editParams.setMarginEnd(CreatorGlass.dp(context, 4)); editParams.bottomMargin = CreatorGlass.dp(context, 4);
            avatarButton.addView(edit, editParams);
            avatarRow.addView(avatarButton, new LinearLayout.LayoutParams(
                    CreatorGlass.dp(context, 70), CreatorGlass.dp(context, 70)));
            LinearLayout identity = DirectoryUi.column(context);
            LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            identityParams.setMarginStart(CreatorGlass.dp(context, 12));
            avatarRow.addView(identity, identityParams);
            nameInput = new EditText(context);
            nameInput.setSingleLine(true); nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE); nameInput.setHint("输入你的名称");
            // The name is capped at 50 chars while typing; save() also rejects empty names and
            // ones with newlines or tabs.
            nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            DirectoryUi.field(nameInput, theme);
            fieldLabel(identity, nameInput, "显示名称", theme);
            identity.addView(nameInput, gap(context, 4));
            accountStatus = status(context, theme); account.addView(accountStatus, gap(context, 6));
            // Large fonts (scale 1.45 or more) or very narrow screens (under 320dp) switch the
            // four counts from one row of four to two rows of two.
            boolean twoColumns = context.getResources().getConfiguration().fontScale >= 1.45f
                    || context.getResources().getConfiguration().screenWidthDp < 320;
            // The step equals the row width. With twoColumns the loop builds rows [0,1] and [2,3];
            // otherwise it builds one row [0..3].
            for (int rowStart = 0; rowStart < COUNT_KEYS.length; rowStart += twoColumns ? 2 : 4) {
                LinearLayout row = new LinearLayout(context); row.setBaselineAligned(false);
                account.addView(row, gap(context, 10));
                for (int i = rowStart; i < Math.min(rowStart + (twoColumns ? 2 : 4), COUNT_KEYS.length); i++) {
                    // The loop variable is copied into a final local so the click lambda captures
                    // this cell's index.
                    final int index = i;
                    LinearLayout cell = DirectoryUi.column(context); cell.setGravity(Gravity.CENTER);
                    cell.setMinimumHeight(CreatorGlass.dp(context, 56));
                    cell.setPadding(0, CreatorGlass.dp(context, 8), 0, CreatorGlass.dp(context, 8));
                    cell.setBackground(CreatorGlass.round(context, theme.control, 12, theme.line));
                    cell.setAccessibilityDelegate(BUTTON_ROLE);
                    CreatorGlass.touch(cell, false, () -> openMetric(index, cell));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    // Only cells after the first in a row get a start margin, so rows stay flush
                    // with the panel edges.
                    if (i != rowStart) p.setMarginStart(CreatorGlass.dp(context, 6));
                    row.addView(cell, p);
                    TextView value = CreatorGlass.label(context, "—", 17, theme.ink, true);
                    value.setGravity(Gravity.CENTER); value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    // counts[i] is filled in index order, so paintCounts() can reach each cell
                    // through its value view's parent.
                    counts[i] = value; cell.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    TextView name = CreatorGlass.label(context, COUNT_TITLES[i], 12, theme.muted, false);
                    name.setGravity(Gravity.CENTER); name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    cell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    // Cells start as "—" with an "unknown" description; paintCounts() replaces
                    // both once counts arrive.
                    cell.setContentDescription(COUNT_TITLES[i] + " 暂无统计");
                }
            }

            LinearLayout author = DirectoryUi.column(context);
            author.setBackground(theme.panel(context, 22));
            author.setPadding(CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 14));
            content.addView(author, gap(context, 12));
            LinearLayout inboxWrap = DirectoryUi.column(context);
            content.addView(inboxWrap, gap(context, 12));
            CreatorInboxEntry.addToProfile(inboxWrap, api);
            bioInput = new EditText(context);
            bioInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            bioInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); bioInput.setGravity(Gravity.TOP | Gravity.START);
            // The filter allows 400 chars so that 200 characters outside the BMP (two chars each)
            // still fit. The real 200 code point limit is enforced in save().
            bioInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_BIO * 2)});
            bioInput.setHint("写点什么，让大家认识你");
            DirectoryUi.field(bioInput, theme); bioInput.setMinLines(3); bioInput.setMaxLines(6);
            fieldLabel(author, bioInput, "个人简介", theme);
            author.addView(CreatorGlass.label(context, "显示在你的作者主页。清空后保存即可移除。", 13, theme.muted, false), gap(context, 4));
            author.addView(bioInput, gap(context, 10));
            counter = CreatorGlass.label(context, "0 / " + MAX_BIO, 12, theme.muted, true);
            counter.setGravity(Gravity.END); author.addView(counter, gap(context, 6));
            communityStatus = status(context, theme); author.addView(communityStatus, gap(context, 6));
            // The retry button reruns load(); it is shown only after a read fails.
            retryButton = DirectoryUi.button(context, "重新读取资料", theme, false, this::load);
            author.addView(retryButton, gap(context, 8)); retryButton.setVisibility(View.GONE);

            // Both inputs start disabled and the save button off, because nameReady and bioReady
            // are still false.
            nameInput.setEnabled(false); bioInput.setEnabled(false); setEnabledState();
            DirectoryUi.watch(nameInput, value -> { nameInput.setError(null); setEnabledState(); });
            // Each bio edit clears an earlier error and updates the counter in code points; e.g.
            // three emoji show as "3 / 200", not 6.
            DirectoryUi.watch(bioInput, value -> { bioInput.setError(null); int count = codePoints(value);
                counter.setText(count + " / " + MAX_BIO); counter.setContentDescription("已填写 " + count + " 字，最多 " + MAX_BIO + " 字"); setEnabledState(); });
            // The Done action on the single-line name only hides the keyboard; it does not save.
            nameInput.setOnEditorActionListener((view, action, key) -> {
                if (action != EditorInfo.IME_ACTION_DONE) return false; hideKeyboard(nameInput); return true;
            });
            root.requestFocus();
        }

        private void fieldLabel(LinearLayout parent, EditText input, String text, CreatorTheme theme) {
            TextView label = CreatorGlass.label(context, text, 15, theme.ink, true);
            // Links the label to the input so accessibility services read the label for that
            // field.
            label.setLabelFor(input.getId());
            parent.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private static TextView status(Context context, CreatorTheme theme) {
            TextView view = CreatorGlass.label(context, "", 13, theme.muted, false);
            // A polite live region makes screen readers announce status text changes. It starts
            // hidden until describe() gives it text.
            view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); view.setVisibility(View.GONE); return view;
        }

        private static void describe(TextView view, String text) {
            // Empty text hides the status line, so describe(view, "") clears a message entirely.
            view.setText(text); view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }

        private void openMetric(int index, View anchor) {
            if (dead) return; hideKeyboard(anchor);
            // The last index is likes and opens a summary built from savedName and likes. The
            // other indexes open the relationship list, which reloads the screen on return if it
            // is still shown.
            if (index == COUNT_KEYS.length - 1) {
                ProfileLikesSummary.show(context, anchor, savedName, likes, () ->
                        NativeCreatorCommunity.openProfileSection(context, api, 0));
            } else {
                NativeCreatorCommunity.openProfileRelationships(context, api, index, anchor, () -> {
                    if (!dead && root.isShown()) load();
                });
            }
        }

        private void paintCounts(JSONObject profile) {
            // likes is read from the same counts object as the cells, so a null object resets it
            // to -1 as well.
            likes = profile == null ? -1L : profile.optLong("likes", -1);
            for (int i = 0; i < counts.length; i++) {
                long value = profile == null ? -1L : profile.optLong(COUNT_KEYS[i], -1L);
                // Missing or negative values show "—"; others go through compactCount, e.g. 25300
                // shows "2万".
                counts[i].setText(value < 0 ? "—" : compactCount(value));
                ((View) counts[i].getParent()).setContentDescription(COUNT_TITLES[i] + " " + (value < 0 ? "暂无统计" : value));
            }
        }

        void load() {
            // A reload is skipped while saving so a read cannot overwrite savedName or savedBio
            // mid-save.
            if (dead || saving) return;
            Object avatarScope = NativeAccountAvatar.bind(api, avatar, avatarPlaceholder);
            // When bind returns a new scope, the name is refetched and avatar choice starts over:
            // no account avatar, no upload, no author path.
            if (avatarScope != avatarLoadScope) { avatarLoadScope = avatarScope; accountAvatar = false;
                nameReady = false; avatarRequest = 0; authorAvatar = ""; }
            retryButton.setVisibility(View.GONE);
            if (!nameReady) {
                // Only the name read is skipped once loaded; the community read below always runs,
                // so counts refresh on every load().
                int request = ++accountRequest; describe(accountStatus, "正在读取名称…");
                api.get(ACCOUNT, response -> {
                    // Replies are dropped when the api no longer matches the scope bound by the
                    // latest load, and when a newer name read has started.
                    if (!NativeAccountAvatar.sameScope(api, avatarLoadScope)) return;
                    if (dead || request != accountRequest) return;
                    // A reply without a name field counts as a failure, leaving nameReady false so
                    // retry fetches it again.
                    if (!good(response) || !response.data.has("name")) {
                        describe(accountStatus, "名称暂时无法读取"); retryButton.setVisibility(View.VISIBLE); return;
                    }
                    savedName = response.data.optString("name", "我"); nameReady = true;
                    nameInput.setText(savedName); nameInput.setEnabled(true); describe(accountStatus, "");
                    // The flag only moves from false to true here, so a successful upload is not
                    // undone by an older has_avatar=false.
                    if (!accountAvatar) accountAvatar = response.data.optBoolean("has_avatar", false);
                    // The avatar is chosen here only if no upload happened in this scope. The
                    // account image wins, and the community path is the fallback.
                    if (!uploading && avatarRequest == 0) {
                        if (accountAvatar) loadAvatar(ACCOUNT_AVATAR);
                        else if (!authorAvatar.isEmpty()) loadAvatar(authorAvatar);
                    }
                });
            }
            // The loading text appears only before the bio first arrives; later refreshes keep the
            // bio and only update counts.
            int request = ++communityRequest; if (!bioReady) describe(communityStatus, "正在读取个人简介…");
            api.get(COMMUNITY + "?include_counts=1", response -> {
                if (!NativeAccountAvatar.sameScope(api, avatarLoadScope)) return;
                if (dead || request != communityRequest) return;
                JSONObject profile = good(response) ? response.data.optJSONObject("profile") : null;
                if (profile == null) {
                    // Once the bio is loaded, a failed refresh reports only that counts could not
                    // be refreshed, keeping the user's edits.
                    describe(communityStatus, bioReady ? "暂时无法刷新统计" : message(response, "个人简介读取失败，请重试"));
                    retryButton.setVisibility(View.VISIBLE); return;
                }
                authorName = response.data.optString("public_name", "");
                // Remembered for saveBio(): without partial_update, the bio post also carries
                // public_name.
                partialUpdate = response.data.optBoolean("partial_update");
                authorAvatar = profile.optString("avatar", "");
                // The bio is written into the input only once, so later refreshes never overwrite
                // text the user is editing.
                if (!bioReady) {
                    bioReady = true; savedBio = profile.optString("bio", ""); bioInput.setText(savedBio);
                    bioInput.setEnabled(true);
                }
                JSONObject countData = response.data.optJSONObject("counts");
                paintCounts(countData);
                // A profile without a counts object resets the cells to "—" and shows a note
                // instead of an error.
                describe(communityStatus, countData == null ? "当前服务器暂不提供资料统计" : "");
                // Mirror of the check in the name callback: whichever read finishes second picks
                // the community avatar, and only when the account has none.
                if (nameReady && !accountAvatar && !uploading && avatarRequest == 0 && !authorAvatar.isEmpty()) {
                    loadAvatar(authorAvatar);
                }
            });
        }

        void destroy() { dead = true; }

        /**
         * The cropper receives this screen and the method name "uploadCroppedAvatar" as a string,
         * so that name and this string must stay in step.
         */
        void onImagePicked(Uri uri) { if (!dead && uri != null) NativeAvatarCropper.show(context, uri, this, "uploadCroppedAvatar"); }

        public void uploadCroppedAvatar(Uri uri) {
            // One upload at a time, and only while the api still matches the current load scope.
            if (dead || uri == null || uploading || !NativeAccountAvatar.sameScope(api, avatarLoadScope)) return;
            // Raising avatarRequest above 0 stops later load() replies from replacing the avatar
            // chosen after this upload.
            uploading = true; avatarUploadScope = avatarLoadScope; avatarRequest++;
            describe(accountStatus, "正在上传头像…");
            api.uploadImage(ACCOUNT_AVATAR, uri, "avatar", response -> {
                // If the scope changed during the upload, the reply is discarded and the upload
                // lock released without touching the status.
                if (!NativeAccountAvatar.sameScope(api, avatarUploadScope)) { uploading = false;
                    avatarUploadScope = null; return; }
                if (dead) return; uploading = false;
                if (good(response)) {
                    accountAvatar = true; describe(accountStatus, "头像已更新");
                    // The elapsed-time query makes the path differ from the earlier ACCOUNT_AVATAR
                    // request right after the image has changed.
                    loadAvatar(ACCOUNT_AVATAR + "?v=" + SystemClock.elapsedRealtime());
                } else {
                    describe(accountStatus, message(response, "头像上传失败，请重试"));
                    // On failure, the avatar goes back to the one load() would choose: the account
                    // image first, then the community path.
                    if (accountAvatar) loadAvatar(ACCOUNT_AVATAR);
                    else if (!authorAvatar.isEmpty()) loadAvatar(authorAvatar);
                }
            });
        }

        private void applyAvatar(int request, Bitmap loaded) {
            if (dead || request != avatarRequest || loaded == null || loaded.isRecycled()) return;
            avatar.setImageBitmap(loaded); avatarPlaceholder.setVisibility(View.GONE);
        }

        void save() {
            if (dead || saving) return;
            // Both values are trimmed, so leading or trailing spaces alone never count as a
            // change.
            String name = nameInput.getText().toString().trim(); String intro = bioInput.getText().toString().trim();
            // A field whose server value never loaded is never treated as changed, so an unloaded
            // blank field cannot overwrite server data.
            boolean nameChanged = nameReady && !name.equals(savedName), bioChanged = bioReady && !intro.equals(savedBio);
            if (!nameChanged && !bioChanged) return;
            if (nameChanged && (name.isEmpty() || name.indexOf('\n') >= 0 || name.indexOf('\t') >= 0)) {
                nameInput.requestFocus(); nameInput.setError("请输入一行显示名称"); return;
            }
            if (bioChanged && codePoints(intro) > MAX_BIO) { bioInput.requestFocus(); bioInput.setError("个人简介最多 " + MAX_BIO + " 字"); return; }
            // pendingSaves is set before any request starts so neither reply can bring it to zero
            // early; e.g. with both changed it is 2, and saving clears only after both replies.
            hideKeyboard(root); saving = true; pendingSaves = (nameChanged ? 1 : 0) + (bioChanged ? 1 : 0); setEnabledState();
            if (nameChanged) {
                describe(accountStatus, "正在保存名称…");
                NativeAccountDisplayName.patchAccount(api, ACCOUNT, data("name", name), response -> {
                    if (dead) return;
                    // On failure savedName is kept, so the input still differs and the save button
                    // is enabled again after finishSave().
                    if (good(response)) { savedName = name; describe(accountStatus, "名称已保存"); } else describe(accountStatus, message(response, "名称未保存，请重试"));
                    finishSave();
                });
            }
            if (bioChanged) saveBio(intro);
        }

        private void saveBio(String intro) {
            JSONObject body = data("bio", intro);
            // public_name comes from the last community read; without partial_update, the post
            // carries the public name along with the bio.
            if (!partialUpdate) put(body, "public_name", authorName);
            describe(communityStatus, "正在保存个人简介…");
            api.post(COMMUNITY, body, response -> {
                if (dead) return; JSONObject profile = good(response) ? response.data.optJSONObject("profile") : null;
                // The stored bio is taken from the server reply, falling back to the sent text
                // when the reply has no bio.
                if (profile != null) { savedBio = profile.optString("bio", intro);
                    // The input is rewritten only if the user has not edited since sending; e.g.
                    // typed "hi  " was sent as "hi", and the server's "hi" replaces the raw text
                    // with the cursor at the end.
                    if (bioInput.getText().toString().trim().equals(intro) && !bioInput.getText().toString().equals(savedBio)) {
                        bioInput.setText(savedBio); bioInput.setSelection(bioInput.length());
                    } describe(communityStatus, "个人简介已保存"); }
                else describe(communityStatus, message(response, "个人简介未保存，请重试"));
                finishSave();
            });
        }

        /**
         * Called once per finished save request, success or failure. Only the last one clears
         * saving and refreshes the button.
         */
        private void finishSave() { if (--pendingSaves == 0) { saving = false; setEnabledState(); } }

        private void setEnabledState() {
            // && binds tighter than ||, so each field counts only when its value is loaded and its
            // trimmed text differs from the saved value.
            boolean changed = nameReady && !nameInput.getText().toString().trim().equals(savedName)
                    || bioReady && !bioInput.getText().toString().trim().equals(savedBio);
            // The button is dimmed to 0.6 alpha whenever it is disabled, whether by saving or by
            // having nothing to save.
            saveButton.setEnabled(!saving && changed); saveButton.setAlpha(saveButton.isEnabled() ? 1f : 0.6f);
            saveButton.setText(saving ? "保存中" : "保存");
        }

        private void hideKeyboard(View view) {
            InputMethodManager input = context.getSystemService(InputMethodManager.class);
            // The token of any view in the window works; a missing input service is ignored.
            if (input != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        private void loadAvatar(String path) {
            NativeAccountAvatar.select(api, avatar, path);
        }
    }

    static String compactCount(long value) {
        // Integer division drops the remainder, e.g. 19999 shows "1万". Negative values print as
        // "0".
        return value >= 10000 ? value / 10000 + "万" : Long.toString(Math.max(0, value));
    }
    private static int codePoints(String value) { return value.codePointCount(0, value.length()); }
    /**
     * A response counts as good only if it exists, carries data and reports success; callers read
     * response.data only after this check.
     */
    private static boolean good(NativeApiClient.Response response) { return response != null && response.data != null && response.isSuccessful(); }
    private static String message(NativeApiClient.Response response, String fallback) {
        // A null response, e.g. a failed request, falls back to the caller's default message.
        return response != null ? response.message(fallback) : fallback;
    }
    private static JSONObject data(String key, String value) { JSONObject object = new JSONObject(); put(object, key, value); return object; }
    private static void put(JSONObject object, String key, String value) {
        // Turns the checked JSONException into an unchecked one so builders like data() need no
        // throws clause.
        try { object.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    /**
     * Full-width, wrap-height params with a top margin in dp, used to space stacked rows.
     */
    private static LinearLayout.LayoutParams gap(Context context, int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = CreatorGlass.dp(context, dp); return params;
    }

    /**
     * Holder for static helpers and the Screen type; it is never instantiated.
     */
    private NativeProfileView() {}
}
