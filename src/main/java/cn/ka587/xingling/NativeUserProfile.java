/*
 * Shows a community user's profile page, either the signed-in user's own page (negative id) or
 * another author's page, and handles the follow, block, remove-follower and report actions on it.
 * `show` builds the page and calls `reload`, which fetches the profile and hands a valid response
 * to `render`. `render` lays out the identity card, the stats and then either the self sections or
 * the visitor actions, tabs and paged works list. The `request` counter is shared by every fetch
 * so that only the newest load may draw. The `writing` flag lets only one write (follow, block,
 * remove follower or report) run at a time.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeUserProfile {
    /**
     * Report reasons, in the order shown in the single-choice list; the chosen text itself is sent
     * as the `reason` field.
     */
    private static final String[] REASONS = {
        "骚扰或辱骂", "冒充他人", "诈骗或虚假信息", "不当内容", "其他"
    };

    private final NativeCreatorCommunity owner;
    private final NativeCreatorCommunity.Page page;
    private final Context context;
    private final Context dialogContext;
    private final NativeApiClient api;
    private final CreatorTheme theme;
    private final int id;
    private final String path;
    /**
     * Generation counter for reads. `reload` and `loadSection` increment it, and a callback whose
     * captured value no longer matches drops its response, so a late reply cannot overwrite a
     * newer page.
     */
    private int request;
    /**
     * The "more" icon currently in `page.head`, kept so `reload` can remove it before a new one is
     * added.
     */
    private View options;
    private NativeAuthorHomeSections myWorks;
    /**
     * True while a POST from `mutate` or the report dialog is pending; confirmations, menus and
     * new writes are refused until the callback clears it.
     */
    private boolean writing;
    /**
     * Selected visitor tab: 1 means liked works, and any other value means the author's own works.
     */
    private int section;

    /**
     * Registers `reload` as the page's resume hook before the first load, so returning to the page
     * fetches the profile again.
     */
    static void show(NativeCreatorCommunity owner, NativeCreatorCommunity.Page page, int id) {
        NativeUserProfile profile = new NativeUserProfile(owner, page, id);
        page.resume = profile::reload;
        profile.reload();
    }

    private NativeUserProfile(NativeCreatorCommunity owner, NativeCreatorCommunity.Page page, int id) {
        this.owner = owner;
        this.page = page;
        this.id = id;
        // A negative id selects the signed-in user's own profile; every write later posts to this
        // same base path plus an action suffix.
        this.path = id < 0 ? "/api/mobile/community/self-profile"
            : "/api/mobile/community/authors/" + id;
        this.api = owner.userProfileApi();
        this.theme = owner.userProfileTheme();
        context = page.body.getContext();
        dialogContext = owner.userProfileDialog().getContext();
    }

    private int dp(int value) {
        return CreatorGlass.dp(context, value);
    }

    private TextView label(String text, int sp, boolean strong) {
        return CreatorGlass.label(context, text, sp, strong ? theme.ink : theme.muted, strong);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        return row;
    }

    private void add(LinearLayout parent, View child, int gapDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(gapDp);
        parent.addView(child, params);
    }

    private void weight(LinearLayout parent, View child, int startDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(dp(startDp));
        parent.addView(child, params);
    }

    private void note(LinearLayout parent, String value) {
        TextView text = label(value, 14, false);
        text.setPaddingRelative(dp(12), dp(12), dp(12), dp(12));
        add(parent, text, 4);
        NativeLoadingFeedback.works(parent, text);
    }

    private Button button(String value, boolean primary, Runnable action) {
        Button button = DirectoryUi.button(context, value, theme, primary, action);
        button.setPaddingRelative(dp(8), dp(6), dp(8), dp(6));
        return button;
    }

    /**
     * Appends the query for the current tab, for example
     * `/api/mobile/community/authors/7?section=likes` when `section` is 1.
     */
    private String sectionPath() {
        return path + (section == 1 ? "?section=likes" : "?section=works");
    }

    private void reload() {
        if (!page.alive()) {
            return;
        }
        // Bumping the counter here invalidates any pending section or "load more" response started
        // before this reload.
        int current = ++request;
        if (options != null) {
            page.head.removeView(options);
            options = null;
        }
        CreatorProfileHeader.restoreToolbar(page);
        page.body.removeAllViews();
        note(page.body, "正在加载用户主页…");
        // The own profile asks only for the profile section, while another author's profile asks
        // for the current tab so the first response also carries the first page of works.
        api.get(id < 0 ? path + "?section=profile" : sectionPath(), response -> {
            if (!page.alive() || current != request) {
                return;
            }
            page.body.removeAllViews();
            if (!CreatorCatalog.good(response)) {
                note(page.body, id >= 0 && unavailable(response) ? "此用户主页不可查看。" : error(response));
                if (id >= 0 && unavailable(response)) {
                    return;
                }
                add(page.body, button("重试", false, this::reload), 8);
                return;
            }
            JSONObject data = response.data;
            JSONObject author = data.optJSONObject("author");
            if (data.optBoolean("blocked")) {
                menu(data);
                note(page.body, "你已拉黑该用户。双方都无法查看彼此的主页和作品，也不能发送新私信。");
                add(page.body, button("解除拉黑", false, () -> confirmBlock(true)), 8);
                return;
            }
            // The own profile must be flagged `self` by the server, and another author's profile
            // must report the same id that was requested; otherwise nothing is rendered.
            if (author == null || (id < 0 ? !data.optBoolean("self")
                : author.optInt("id", -1) != id)) {
                note(page.body, "此用户主页不可查看。");
                return;
            }
            render(data, author);
        });
    }

    private void render(JSONObject data, JSONObject author) {
        String name = profileName(author);
        LinearLayout card = DirectoryUi.column(context);
        card.setPaddingRelative(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(HomeProfileRestore.profilePanel(theme, context, 23));
        add(page.body, card, 4);

        LinearLayout identity = row();
        add(card, identity, 0);
        FrameLayout avatar = owner.userProfilePortrait(value(author, "avatar"), name);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        identity.addView(avatar, new LinearLayout.LayoutParams(dp(62), dp(62)));
        TextView displayName = label(name, 22, true);
        displayName.setAccessibilityHeading(true);
        weight(identity, displayName, 12);

        JSONObject counts = data.optJSONObject("counts");
        LinearLayout stats = row();
        add(card, stats, 14);
        String[] statKeys = {"followers", "following", "mutual", "likes"};
        String[] labels = {"粉丝", "关注", "互关", "获赞"};
        // If `counts` is missing, only index 0 passes the loop condition, so only followers are
        // shown, read from the top level of `data`.
        for (int index = 0; index < statKeys.length
            && (index == 0 || counts != null); index++) {
            // The mutual count is hidden unless `CreatorProfileHeader` allows private stats for
            // this viewer; the remaining cells then share the row's width.
            if (index == 2 && !CreatorProfileHeader.showsPrivateStats(data, author)) {
                continue;
            }
            // Negative counts are clamped to 0.
            int value = Math.max(0, counts == null ? data.optInt(statKeys[index])
                : counts.optInt(statKeys[index]));
            LinearLayout cell = DirectoryUi.column(context);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, dp(6), 0, dp(6));
            cell.setBackground(HomeProfileRestore.profilePanel(theme, context, 12));
            // Counts of ten thousand or more use integer division with the 万 suffix, so 25300
            // becomes "2万" and 9999 stays "9999".
            String number = value >= 10000 ? value / 10000 + "万"
                : String.valueOf(value);
            TextView count = label(number, 16, true);
            count.setGravity(Gravity.CENTER);
            TextView title = label(labels[index], 12, false);
            title.setGravity(Gravity.CENTER);
            add(cell, count, 0);
            if (index == 3) {
                CreatorReceivedLikes.bindVisitor(cell, count, data, name);
            }
            add(cell, title, 2);
            // The first cell has no start margin, and each later cell sits 6dp after the previous
            // one.
            weight(stats, cell, index == 0 ? 0 : 6);
        }

        TextView biographyTitle = label("个人简介", 13, true);
        biographyTitle.setAccessibilityHeading(true);
        add(card, biographyTitle, 14);
        appendCreatorBiography(card, author, profileBio(author));

        // The own profile hands the rest of the page to `NativeAuthorHomeSections` and moves the
        // resume hook to its change check, so tabs, actions and the works list below are skipped.
        if (data.optBoolean("self")) {
            myWorks = new NativeAuthorHomeSections(owner, page);
            myWorks.show(page.body, data.optInt("viewer_id", author.optInt("id")));
            page.resume = myWorks::refreshIfChanged;
            return;
        }
        // Id 0 is excluded from contact actions, the menu and the world book button, because only
        // positive ids pass these checks.
        if (id > 0 && data.optBoolean("can_contact")) {
            addActions(data, name);
            menu(data);
        }
        if (id > 0 && data.optInt("world_count") > 0) {
            add(page.body, button("已发布的世界书", false,
                () -> NativeAuthorStudio.openPublishedWorlds(owner, id)), 10);
        }
        LinearLayout content = DirectoryUi.column(context);
        // Profile version 2 or later gets the works/likes tabs; older responses get a single
        // public works heading.
        boolean visitor = data.optInt("profile_version") >= 2;
        if (visitor) {
            HomeVisitorTabs tabs = new HomeVisitorTabs(context,
                new String[] {"角色卡", "点赞作品"}, section, selected -> {
                    section = selected;
                    loadSection(content);
                }, theme);
            tabs.setBackground(HomeProfileRestore.profilePanel(theme, context, 19));
            // The tab height is at least 48dp, or grows with the text: 1.48 times the 13sp text
            // size plus 8dp. At 3x density the text is 39px, so the result is max(144, 58 + 24) =
            // 144px.
            int tabHeight = Math.max(dp(48), Math.round(
                label("", 13, true).getTextSize() * 1.48F) + dp(8));
            LinearLayout.LayoutParams tabsParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabHeight);
            tabsParams.topMargin = dp(16);
            page.body.addView(tabs, tabsParams);
        } else {
            TextView worksTitle = label("公开角色卡", 18, true);
            worksTitle.setAccessibilityHeading(true);
            add(page.body, worksTitle, 16);
        }
        add(page.body, content, 2);
        // The first page of items comes from the same response that drew the profile, so no
        // separate fetch is made here.
        append(content, data, true);
    }

    private void loadSection(LinearLayout content) {
        // Switching tabs bumps the counter, so an older tab fetch or a pending "load more" is
        // discarded.
        int current = ++request;
        content.removeAllViews();
        note(content, "正在加载作品…");
        api.get(sectionPath(), response -> {
            if (!page.alive() || current != request) {
                return;
            }
            // A response that now reports a block rebuilds the whole page through `reload` instead
            // of only this section.
            if (unavailable(response) || response.data.optBoolean("blocked")) {
                reload();
                return;
            }
            content.removeAllViews();
            // A response below profile version 2 is treated as an error here, because the tabs
            // only exist for version 2 or later.
            if (!CreatorCatalog.good(response) || response.data.optInt("profile_version") < 2) {
                note(content, error(response));
                add(content, button("重试", false, () -> loadSection(content)), 8);
                return;
            }
            append(content, response.data, true);
        });
    }

    /**
     * `empty` is true only for a first page, so an empty later page adds no "nothing here" note
     * under items that are already shown.
     */
    private void append(LinearLayout parent, JSONObject data, boolean empty) {
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) {
            if (empty) {
                note(parent, section == 1 ? "还没有可展示的点赞作品。" : "还没有公开角色卡。");
            }
        } else {
            owner.userProfileWorks(parent, items);
        }
        // A positive `next` is the cursor for the following page, and it is passed back as
        // `before`; zero or missing ends paging.
        long next = data.optLong("next");
        if (next <= 0) {
            return;
        }
        Button more = button("加载更多", false, () -> loadMore(parent, next));
        // The tag lets `loadMore` find the one live button, and a disabled button means a page
        // load is already running.
        more.setTag("profile-next");
        add(parent, more, 8);
    }

    private void loadMore(LinearLayout parent, long next) {
        View active = parent.findViewWithTag("profile-next");
        if (!(active instanceof Button) || !active.isEnabled()) {
            return;
        }
        Button more = (Button) active;
        more.setEnabled(false);
        more.setText("正在加载…");
        // The counter is captured without being incremented, so a reload or tab switch during this
        // request makes its result be dropped.
        int current = request;
        api.get(sectionPath() + "&before=" + next, response -> {
            if (!page.alive() || current != request) {
                return;
            }
            if (unavailable(response) || response.data.optBoolean("blocked")) {
                reload();
                return;
            }
            if (!CreatorCatalog.good(response)) {
                // On failure the same button is re-enabled as a retry, and its listener still
                // holds the same cursor.
                more.setEnabled(true);
                more.setText("加载失败，点击重试");
                return;
            }
            // The old button is removed before appending, and `append` adds a new tagged button if
            // another page exists.
            parent.removeView(more);
            append(parent, response.data, false);
        });
    }

    private void addActions(JSONObject data, String name) {
        LinearLayout actions = row();
        add(page.body, actions, 10);
        boolean following = data.optBoolean("followed");
        boolean mutual = following && data.optBoolean("follows_you");
        // Following and followed back gives "互相关注", following only gives "已关注", followed back only
        // gives "回关", and otherwise the label is "关注".
        String label = following ? mutual ? "互相关注" : "已关注"
            : data.optBoolean("follows_you") ? "回关" : "关注";
        // Posts the opposite of the current follow state; the toast text is chosen from the state
        // captured when the buttons were built, which `reload` refreshes after success.
        Runnable follow = () -> mutate("/follow", data("followed", !following),
            following ? "已取消关注" : "已关注");
        // Following needs no confirmation, but unfollowing asks first, and the warning differs
        // when the follow was mutual.
        Button toggle = button(label, !following, () -> {
            if (!following) {
                follow.run();
                return;
            }
            confirm("取消关注？",
                mutual ? "取消后不再是好友，已有私信仍可查看。" : "你将不再关注该用户。",
                "取消关注", follow);
        });
        toggle.setSelected(following);
        if (following) {
            toggle.setContentDescription(label + "，可取消关注");
        }
        weight(actions, toggle, 0);
        // The button's own action is empty; the actual handler is attached through
        // `CreatorGlass.touch` below, as it is for the gift button.
        Button message = button("私信", false, () -> {
        });
        CreatorGlass.touch(message, false,
            () -> owner.userProfileMessage(id, message));
        weight(actions, message, 8);
        Button tips = button("赞赏", false, () -> {
        });
        CreatorGlass.touch(tips, false,
            () -> owner.userProfileGift(id, name, tips));
        weight(actions, tips, 8);
    }

    private void menu(JSONObject data) {
        // There is no menu for one's own or the id 0 profile.
        if (id <= 0 || data.optBoolean("self")) {
            return;
        }
        boolean blocked = data.optBoolean("blocked");
        boolean advanced = data.optInt("profile_version") >= 2;
        FrameLayout more = DirectoryUi.icon(context, "more", "用户更多操作",
            theme, () -> {
            });
        options = more;
        page.head.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        CreatorGlass.touch(more, false, () -> {
            // Taps are ignored while a write is pending or while the icon is not on screen.
            if (writing || !more.isShown()) {
                return;
            }
            PopupMenu menu = new PopupMenu(dialogContext, more);
            // The menu entries use the `blocked`, `advanced` and `data` values captured when the
            // icon was built: removing a follower needs version 2, no block and a follower;
            // reporting needs version 2.
            if (!blocked && advanced && data.optBoolean("follows_you")) {
                menu.getMenu().add("移除粉丝").setOnMenuItemClickListener(item -> {
                    confirm("移除这位粉丝？", "对方将不再关注你。你对对方的关注不会改变。",
                        "移除粉丝", () -> mutate("/remove-follower",
                            new JSONObject(), "已移除粉丝"));
                    return true;
                });
            }
            menu.getMenu().add(blocked ? "解除拉黑" : "拉黑用户")
                .setOnMenuItemClickListener(item -> {
                    confirmBlock(blocked);
                    return true;
                });
            if (advanced) {
                menu.getMenu().add("举报用户").setOnMenuItemClickListener(item -> {
                    report();
                    return true;
                });
            }
            menu.show();
        });
    }

    /**
     * `unblock` is the current blocked state, so the same method confirms both blocking and
     * unblocking, posting `blocked` as its negation.
     */
    private void confirmBlock(boolean unblock) {
        confirm(unblock ? "解除拉黑？" : "拉黑此用户？",
            unblock ? "解除后可以重新关注；原来的关注不会自动恢复。"
                : "双方将解除关注，无法查看彼此的主页、角色卡和点赞作品，也不能发送新私信。",
            unblock ? "解除拉黑" : "拉黑",
            () -> mutate("/block", data("blocked", !unblock),
                unblock ? "已解除拉黑" : "已拉黑"));
    }

    private void confirm(String title, String message, String confirm, Runnable action) {
        // No dialog opens while a write is pending, which keeps a second confirmation from
        // stacking a second POST.
        if (!page.alive() || writing) {
            return;
        }
        new AlertDialog.Builder(dialogContext)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton(confirm, (dialog, which) -> action.run())
            .show();
    }

    private void mutate(String action, JSONObject values, String success) {
        if (!page.alive() || writing) {
            return;
        }
        writing = true;
        api.post(path + action, values, response -> {
            // The flag is cleared before the liveness check, so a closed page cannot leave
            // `writing` stuck.
            writing = false;
            if (!page.alive()) {
                return;
            }
            // Success reloads so the labels, menu and block state come from the server rather than
            // being patched locally.
            if (CreatorCatalog.good(response)) {
                toast(success);
                reload();
            } else if (unavailable(response)) {
                reload();
            } else {
                toast(error(response));
            }
        });
    }

    private void report() {
        if (!page.alive() || writing) {
            return;
        }
        // One-element array so the choice listener can record the selected index from inside the
        // lambda.
        int[] selected = {-1};
        AlertDialog choice = new AlertDialog.Builder(dialogContext)
            .setTitle("选择举报原因")
            .setSingleChoiceItems(REASONS, -1, (dialog, which) -> {
                selected[0] = which;
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(true);
            })
            .setNegativeButton("取消", null)
            .setPositiveButton("下一步", (dialog, which) -> {
                if (selected[0] >= 0) {
                    reportDetails(REASONS[selected[0]]);
                }
            })
            .create();
        choice.show();
        // `getButton` is called only after `show()`, because the dialog's buttons exist only once
        // it is shown; "下一步" stays disabled until a reason is picked.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void reportDetails(String reason) {
        if (!page.alive() || writing) {
            return;
        }
        LinearLayout content = DirectoryUi.column(dialogContext);
        content.setPaddingRelative(dp(22), dp(8), dp(22), 0);
        TextView prompt = label("请填写举报说明（最多 200 字）", 14, true);
        EditText description = new EditText(dialogContext);
        description.setHint("例如：发生了什么？");
        description.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        description.setGravity(Gravity.TOP | Gravity.START);
        description.setMinLines(3);
        description.setMaxLines(5);
        // The length filter caps input at 200 characters to match the prompt.
        description.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
        DirectoryUi.field(description, theme);
        prompt.setLabelFor(description.getId());
        add(content, prompt, 0);
        add(content, description, 8);
        AlertDialog dialog = new AlertDialog.Builder(dialogContext)
            .setTitle("举报用户 · " + reason)
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("提交举报", null)
            .create();
        dialog.show();
        Button submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The click listener replaces the builder's null listener after `show()`, so a failed
        // validation or request keeps the dialog open instead of dismissing it.
        submit.setOnClickListener(view -> {
            if (writing || !page.alive()) {
                return;
            }
            String text = description.getText().toString().trim();
            if (text.isEmpty()) {
                description.setError("请填写举报说明");
                description.requestFocus();
                return;
            }
            JSONObject body = data("reason", reason);
            try {
                body.put("description", text);
            } catch (JSONException error) {
                throw new IllegalArgumentException(error);
            }
            // While posting, the field, both buttons and back-cancel are disabled so the dialog
            // cannot be closed or resubmitted mid-request.
            writing = true;
            submit.setEnabled(false);
            description.setEnabled(false);
            dialog.setCancelable(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            api.post(path + "/report", body, response -> {
                writing = false;
                // A dialog that is already gone gets no update.
                if (!dialog.isShowing()) {
                    return;
                }
                // A dead page or a success both dismiss the dialog, but a toast is shown only when
                // the page is still alive; a `duplicate` flag from the server changes the message.
                if (!page.alive() || CreatorCatalog.good(response)) {
                    dialog.dismiss();
                    if (page.alive()) {
                        toast(response.data.optBoolean("duplicate")
                            ? "你已举报过该用户" : "举报已提交");
                    }
                    return;
                }
                // On failure the error is shown on the text field and all controls are restored so
                // the user can edit and retry.
                description.setEnabled(true);
                description.setError(error(response));
                submit.setEnabled(true);
                dialog.setCancelable(true);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            });
        });
    }

    private String profileName(JSONObject value) {
        // Id 0 always shows a fixed name, whatever the server sent.
        if (id == 0) {
            return "示例官方";
        }
        // Falls back from `display_name` to `public_name`, then to a placeholder when both are
        // blank after trimming.
        String name = value(value, "display_name");
        if (name.isEmpty()) {
            name = value(value, "public_name");
        }
        return name.isEmpty() ? "该用户未填写昵称" : name;
    }

    private static String profileBio(JSONObject value) {
        String bio = value(value, "bio");
        return bio.isEmpty() ? "暂时没有想好写什么呢？" : bio;
    }

    private static String value(JSONObject value, String key) {
        // Missing keys and JSON null both become an empty string, and other values are trimmed.
        return value.isNull(key) ? "" : value.optString(key, "").trim();
    }

    private static boolean unavailable(NativeApiClient.Response response) {
        Objects.requireNonNull(response);
        return false;
    }

    private static String error(NativeApiClient.Response response) {
        Objects.requireNonNull(response);
        // Uses the server's message if the response has one, otherwise a generic connection hint.
        return response.message("暂时无法连接，请稍后重试");
    }

    private void toast(String value) {
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
    }

    private void appendCreatorBiography(LinearLayout card, JSONObject data, String bio) {
        CreatorProfileHeader.appendPublic(owner, page, card, data, bio);
    }

    /**
     * Builds a one-key request body and turns the checked `JSONException` into an unchecked one
     * for callers.
     */
    private static JSONObject data(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
