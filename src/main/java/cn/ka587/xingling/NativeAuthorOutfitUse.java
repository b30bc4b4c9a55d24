/*
 * Builds a page that shows one persona's background outfits and lets the signed-in account set one
 * as its chat background or buy one to unlock it. open runs the page chrome, then load fetches the
 * appearance route. render turns the JSON into cards, each with buttons that send a POST through
 * send and then reload the page. All requests are gated by the busy flag and by alive(). The
 * feedback text view is created by render and later reused by send, so render must have run before
 * any action.
 */
package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 角色背景装扮页：查看、解锁装扮，并设为当前角色的聊天背景。
 */
final class NativeAuthorOutfitUse {

    private final NativeAuthorStudio studio;
    private final String persona;
    /**
     * For persona "p1" this is "/api/creator-studio/personas/p1/appearance". GET loads the page
     * and POST changes the selection; purchases add "/<id>/purchase" to it.
     */
    private final String route;
    /**
     * The account is captured once, when the page is built. alive() compares it with the current
     * account, so if the account changes, pending callbacks and buttons stop acting.
     */
    private final String viewer;
    /**
     * Set before each GET or POST and cleared in its callback, so a second load or send cannot
     * overlap the first.
     */
    private boolean busy;
    /**
     * Set in render; send writes progress and errors here.
     */
    private TextView feedback;

    private NativeAuthorOutfitUse(NativeAuthorStudio studio, String personaId) {
        this.studio = studio;
        this.persona = personaId;
        this.route = path(personaId) + "/appearance";
        this.viewer = account(studio);
    }

    static String path(String personaId) {
        return "/api/creator-studio/personas/" + personaId;
    }

    static String account(NativeAuthorStudio studio) {
        return NativeChatHistoryCache.liveSubject(studio.api.personaImportSession());
    }

    /**
     * Accepts only this persona's own poster path followed by a 1–128 character token of letters,
     * digits, "_" or "-". For persona "7", "/api/creator-studio/personas/7/default-poster?v=ab_1"
     * passes; an empty token, another persona's path or any other URL fails.
     */
    static boolean defaultPoster(String source, String personaId) {
        String prefix = path(personaId) + "/default-poster?v=";
        return source.startsWith(prefix)
                && source.substring(prefix.length()).matches("[a-zA-Z0-9_\\-]{1,128}");
    }

    /**
     * False when the page is closed, when no account was signed in at construction, or when the
     * current account differs from the captured one.
     */
    private boolean alive() {
        return studio.page.alive() && viewer != null && !viewer.isEmpty()
                && Objects.equals(viewer, account(studio));
    }

    /**
     * 在聊天弹窗的操作列表中加入「背景装扮」入口。
     */
    static void addTool(NativeChatView.Screen screen, LinearLayout actions, Dialog dialog) {
        if (!NativeOutfitChat.validPersona(screen.personaId)) {
            return;
        }
        CreatorTheme theme = new CreatorTheme();
        Context context = actions.getContext();
        // The dialog is dismissed before the appearance page opens, so it is not left on screen
        // above that page.
        Button outfit = NativeOutfitGlass.button(context, theme, "背景装扮", false,
                () -> {
                    dialog.dismiss();
                    NativeCreatorCommunity.openAuthorAppearance(actions.getContext(), screen.api,
                            screen.personaId);
                });
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = CreatorGlass.dp(actions.getContext(), 8.0F);
        actions.addView(outfit, layout);
    }

    static void open(NativeCreatorCommunity community, NativeCreatorCommunity.Page page, String personaId) {
        if (!NativeOutfitChat.validPersona(personaId)) {
            return;
        }
        NativeAuthorOutfitUse use = new NativeAuthorOutfitUse(new NativeAuthorStudio(community, page), personaId);
        // The chrome is built before the login check, so the sign-in note also appears inside a
        // proper page.
        NativeOutfitGlass.pageChrome(use.studio);
        if (use.alive()) {
            use.load("");
        } else {
            use.studio.note(page.body, "请登录后查看角色装扮。");
        }
    }

    /**
     * notice is handed to render and shown in the feedback line; an empty notice falls back to the
     * default hint.
     */
    private void load(String notice) {
        if (busy || !alive()) {
            return;
        }
        busy = true;
        LinearLayout body = studio.page.body;
        body.removeAllViews();
        NativeOutfitLoading.page(studio, body, "正在加载装扮…", false);
        studio.api.get(route, result -> {
            // The flag is cleared before the alive check and before any retry button is built, so
            // "重新加载" can start a new load.
            busy = false;
            if (!alive()) {
                return;
            }
            body.removeAllViews();
            if (!NativeAuthorStudio.ok(result)) {
                studio.note(body, NativeAuthorStudio.error(result));
                NativeOutfitGlass.action(studio, body, "重新加载", false, () -> load(""));
                return;
            }
            render(body, result.data, notice);
        });
    }

    /** 按封面高度渲染一张装扮图。 */
    static void cover(
            NativeAuthorStudio studio,
            LinearLayout body,
            String url,
            String contentDescription,
            BooleanSupplier alive) {
        View image = NativeOutfitLoading.image(studio, url, contentDescription, false, alive);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                studio.d(NativeOutfitLoading.coverHeight(studio)));
        layout.topMargin = studio.d(8);
        body.addView(image, layout);
    }

    /**
     * Returns true only when a well-formed 24-hex version differs from a stored, non-empty one.
     * With nothing stored, the version is saved and false is returned. If A is stored and B
     * arrives, B is saved and true is returned. If the same version arrives again, the result is
     * false. A malformed version returns false and leaves storage untouched.
     */
    private boolean newOutfits(String version) {
        if (!version.matches("[a-f0-9]{24}")) {
            return false;
        }
        // 装扮目录版本按账号 + 角色分开保存；首次记录不算作更新。
        SharedPreferences prefs = studio.context.getSharedPreferences(
                "role-outfit-catalog-version", Context.MODE_PRIVATE);
        String key = viewer + ":" + persona;
        String previous = prefs.getString(key, "");
        if (version.equals(previous)) {
            return false;
        }
        prefs.edit().putString(key, version).apply();
        return !previous.isEmpty();
    }

    private void render(LinearLayout body, JSONObject data, String notice) {
        // 0 means the theme background is in use; any other value is the selected outfit id.
        long selected = NativeCareAppearance.catalogSelection(data);
        // This token is captured by every action built in this render; each reload fetches a fresh
        // one.
        String csrf = data.optString("csrf_token");
        String origin = data.optString("origin");
        NativeOutfitGlass.title(studio, body, data.optString("name", "角色") + "的背景装扮");
        feedback = studio.text(notice.isEmpty() ? "设置仅对当前账号的这个角色生效。" : notice, 14, false);
        studio.add(body, feedback, 6);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        if ("marketplace".equals(origin)) {
            studio.note(body, "已添加的人设保持不变。可在这里查看或购买已上架的装扮。");
        } else if ("official".equals(origin)) {
            studio.note(body, "这是官方角色。可查看装扮，不能修改官方素材。");
        }
        if ("self".equals(origin) && data.optBoolean("can_edit")) {
            // 自己的角色可进入装扮编辑器。
            Button edit = NativeOutfitGlass.button(studio, "编辑我的背景与装扮", true, null);
            edit.setOnClickListener(view -> {
                if (!alive() || busy) {
                    return;
                }
                NativeOwnedOutfitEditor.open(studio, persona, edit,
                        () -> load("背景和装扮信息已更新。"));
            });
            studio.add(body, edit, 8);
        }
        if (newOutfits(data.optString("outfit_version"))) {
            LinearLayout card = NativeOutfitGlass.card(studio, body, true);
            studio.heading(card, "装扮有更新");
            studio.note(card, "可查看下方装扮。");
        }
        JSONObject update = data.optJSONObject("role_update");
        // && binds tighter than ||, so either the listing flag or an "unavailable" role_update
        // status shows the note.
        if (data.optBoolean("original_listing_unavailable")
                || update != null && "unavailable".equals(update.optString("status"))) {
            studio.note(body, "原角色卡已下架。已添加的副本和已购装扮仍可使用。");
        }
        LinearLayout card = NativeOutfitGlass.card(studio, body, false);
        studio.heading(card, "默认背景图");
        String poster = data.optString("default_poster");
        if (!defaultPoster(poster, persona)) {
            studio.note(card, "无");
        } else {
            cover(studio, card, poster, "默认背景图", this::alive);
        }
        // Reverting sends enabled=false together with the currently selected id.
        if (selected != 0L) {
            NativeOutfitGlass.action(studio, card, "改用主题背景", false,
                    () -> use(false, selected, csrf));
        } else {
            studio.note(card, "当前使用主题背景");
        }
        studio.heading(body, "可用装扮");
        JSONArray items = data.optJSONArray("items");
        boolean any = false;
        // A missing "items" array skips the loop entirely, which leaves any false.
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Entries without a positive id are dropped and do not count toward any.
            if (item == null || item.optLong("id") <= 0) {
                continue;
            }
            any = true;
            long id = item.optLong("id");
            int price = item.optInt("price");
            boolean owned = item.optBoolean("owned");
            boolean archived = item.optBoolean("archived");
            // 收费、未拥有、未归档且非官方角色的装扮才显示解锁。
            boolean locked = !owned && !archived && price > 0 && !"official".equals(origin);
            LinearLayout itemCard = NativeOutfitGlass.card(studio, body, false);
            studio.heading(itemCard, item.optString("title", "背景装扮"));
            String kind = "dynamic".equals(item.optString("form")) ? "动态装扮" : "图片装扮";
            // Price 0 shows "免费". An owned paid item shows "已解锁". Otherwise, for example, price 30
            // shows "30 星灵币 · 未解锁".
            String cost = price == 0 ? "免费" : (owned ? "已解锁" : price + " 星灵币 · 未解锁");
            NativeOutfitGlass.badge(studio, itemCard, kind + " · " + cost
                    + (archived ? " · 已保留的旧版本" : ""));
            Button preview = NativeOutfitGlass.button(studio, "查看装扮", false, null);
            preview.setOnClickListener(view -> {
                if (!alive() || busy) {
                    return;
                }
                NativeAuthorOutfitPreviews.showInstalled(studio, persona, item, preview);
            });
            if (item.optBoolean("selectable")) {
                // Item ids are positive here, so the theme value 0 can never match.
                if (selected != 0L && selected == id) {
                    NativeOutfitGlass.badge(studio, itemCard, "当前聊天背景");
                }
            }
            // The locked case wins over selectable. A selectable item that is already the current
            // background, or an item that is not selectable, gets only the preview button.
            if (locked) {
                Button[] actions = new Button[]{
                        preview,
                        NativeOutfitGlass.button(studio, "解锁装扮", true, () -> confirmUnlock(price, id, csrf))
                };
                NativeOutfitGlass.actions(studio, itemCard, actions);
            } else if (item.optBoolean("selectable")
                    && (selected == 0L || selected != id)) {
                Button[] actions = new Button[]{
                        preview,
                        NativeOutfitGlass.button(studio, "设为当前角色聊天背景", true, () -> use(true, id, csrf))
                };
                NativeOutfitGlass.actions(studio, itemCard, actions);
            } else {
                NativeOutfitGlass.actions(studio, itemCard, preview);
            }
        }
        if (!any) {
            studio.note(body, "暂无其他装扮。");
        }
        NativeOutfitGlass.action(studio, body, "刷新装扮", false,
                () -> load("已刷新装扮信息。"));
    }

    private void confirmRoleCardUpdate(JSONObject data, String csrf) {
        if (busy || !alive()) {
            return;
        }
        NativeOutfitGlass.confirm(studio, "更新角色卡？", "会同步已审核的角色版本，不影响原来的聊天记录。",
                "立即更新",
                () -> applyRoleCardUpdate(data, csrf));
    }

    private void refreshRoleCard() {
        NativeOutfitChat.refresh(studio.api, persona, false);
        load("角色卡已更新。");
    }

    private void useDefaultBackground(String csrf) {
        use(true, 0L, csrf);
    }

    /** 未解锁时先确认消耗，成功后刷新页面；解锁后可再设为聊天背景。 */
    void confirmUnlock(int price, long id, String csrf) {
        if (busy || !alive()) {
            return;
        }
        NativeOutfitGlass.confirm(studio, "解锁这套装扮？", "将扣除 "
                + price + " 星灵币。解锁后可用作当前角色的聊天背景。", "确认解锁",
                () -> send(route + "/" + id + "/purchase",
                NativeAuthorStudio.fields("price", price), csrf,
                () -> load("装扮已解锁，可设为聊天背景。")));
    }

    /**
     * enabled=true applies outfit id; enabled=false restores the theme background. Only after the
     * server accepts is the local chat preference updated, and then the page reloads with a
     * matching notice.
     */
    private void use(boolean enabled, long id, String csrf) {
        send(route,
                NativeAuthorStudio.fields("enabled", enabled, "outfit_id", id),
                csrf,
                () -> {
                    NativeOutfitChat.preference(studio.context, studio.api, persona, enabled);
                    load(enabled ? "已应用到当前聊天。" : "已恢复主题背景。");
                });
    }

    /**
     * busy is cleared before success runs. The success callbacks call load, which would return
     * early if busy were still set.
     */
    private void send(String sendPath, JSONObject payload, String csrf, Runnable success) {
        if (busy || !alive()) {
            return;
        }
        busy = true;
        feedback.setText("正在处理…");
        studio.api.post(sendPath, payload, csrf, result -> {
            busy = false;
            if (!alive()) {
                return;
            }
            if (!NativeAuthorStudio.ok(result)) {
                feedback.setText(NativeAuthorStudio.error(result));
                // The page scrolls to the top because that is where the feedback line holding the
                // error sits.
                studio.page.scroll.smoothScrollTo(0, 0);
            } else {
                success.run();
            }
        });
    }

    private void applyRoleCardUpdate(JSONObject data, String csrf) {}
}
