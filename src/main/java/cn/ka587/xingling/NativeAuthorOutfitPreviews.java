/*
 * Shows background-outfit previews in two modes. Listing mode, built from a listing id, pages
 * through a listing's public outfits and lists them as buttons. Installed mode, built from a game
 * path, previews one installed outfit or one owner media item. Both modes end in show(), which
 * opens a new page with the cover image and, for dynamic outfits, a video Stage plus clip buttons
 * grouped by kind. Each button downloads its clip to the cache and plays it muted. Every cover or
 * clip URL must first pass isCover() or isSample(). The account captured at construction is
 * checked again at each asynchronous step, so results are dropped after an account change.
 * Stage.sequence drops superseded playback in the same way.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listing and installed-role outfit previews.
 */
final class NativeAuthorOutfitPreviews {
    private final NativeAuthorStudio studio;
    /**
     * Listing id in listing mode; 0 in installed mode.
     */
    private final int listing;
    private final boolean editor;
    /**
     * API base for the listing's outfits; empty in installed mode.
     */
    private final String root;
    /**
     * Non-empty only in installed mode. isCover(), isSample() and the cache name test whether it
     * is empty to tell the two modes apart.
     */
    private final String installedPrefix;
    /**
     * Account seen at construction; currentViewer() compares it with the current one.
     */
    private final String viewer;
    /**
     * Set while a page request is running so that a second load() is ignored until the response
     * arrives.
     */
    private boolean loading;

    private NativeAuthorOutfitPreviews(NativeAuthorStudio studio, int listingId) {
        this.studio = studio;
        listing = listingId;
        root = "/api/creator-studio/roles/" + listing + "/outfits";
        installedPrefix = "";
        editor = false;
        viewer = NativeAuthorOutfitUse.account(studio);
    }

    private NativeAuthorOutfitPreviews(
            NativeAuthorStudio studio, String game, boolean ownerEditor) {
        this.studio = studio;
        listing = 0;
        root = "";
        editor = ownerEditor;
        // Owner-editor media use a separate path, and isCover()/isSample() then accept a bare
        // numeric id instead of a mode/version query.
        installedPrefix = NativeAuthorOutfitUse.path(game) + (ownerEditor ? "/outfit-editor/media/" : "/media/");
        viewer = NativeAuthorOutfitUse.account(studio);
    }

    private boolean currentViewer() {
        return Objects.equals(viewer, NativeAuthorOutfitUse.account(studio));
    }

    /** Shows an installed role outfit in the preview sheet. */
    static void showInstalled(
            NativeAuthorStudio studio, String game, JSONObject item, View opener) {
        JSONObject background = item.optJSONObject("background");
        // Prefers the background's content, then its poster. Without a background object, the
        // item's own poster is used.
        String cover = background == null ? item.optString("poster")
                : background.optString("content", background.optString("poster"));
        // optString with a fallback returns "" when "content" is present but empty, so the poster
        // is tried again here.
        if (cover.isEmpty() && background != null) cover = background.optString("poster");
        JSONObject modal = NativeAuthorStudio.fields(
                "title", item.optString("title"),
                "form", item.optString("form"), "cover", cover);
        JSONArray previews = new JSONArray();
        JSONArray channels = item.optJSONArray("clips");
        if (channels != null) {
            for (int index = 0; index < channels.length(); index++) {
                JSONObject channel = channels.optJSONObject(index);
                if (channel == null) continue;
                String content = channel.optString("content");
                // A clip with full content is stored with seconds 0, so its button reads as a full
                // play. Otherwise the preview URL is used and keeps its trial length.
                boolean full = !content.isEmpty();
                if (!full) content = channel.optString("preview");
                if (!content.isEmpty()) previews.put(NativeAuthorStudio.fields(
                        "title", channel.optString("title"), "kind", channel.optString("kind"),
                        "seconds", full ? 0 : channel.optInt("seconds"),
                        "asset", content));
            }
        }
        NativeAuthorStudio.with(modal, "previews", previews);
        new NativeAuthorOutfitPreviews(studio, game, false).show(modal, opener);
    }

    /** Shows a single owner media item in the preview sheet. */
    static void showOwnerMedia(
            NativeAuthorStudio studio, String game, JSONObject item, View opener) {
        // A "background" kind is shown as a still image with the asset as its cover; any other
        // kind becomes a dynamic outfit with a single clip.
        boolean image = "background".equals(item.optString("kind"));
        JSONObject preview = NativeAuthorStudio.fields(
                "title", item.optString("title"),
                "kind", item.optString("kind"),
                "asset", item.optString("asset"));
        JSONObject modal = NativeAuthorStudio.fields(
                "title", item.optString("title"),
                "form", image
                        ? "image" : "dynamic",
                "cover", image ? item.optString("asset") : "",
                "previews", new JSONArray().put(preview));
        new NativeAuthorOutfitPreviews(studio, game, true).show(modal, opener);
    }

    static void attach(NativeCreatorCommunity host, NativeCreatorCommunity.Page page, int listing,
                       JSONObject detail) {
        // No button for a non-positive listing id or when the detail is marked author_private.
        if (listing <= 0 || detail.optBoolean("author_private")) return;
        NativeAuthorStudio studio = new NativeAuthorStudio(host, page);
        Button button = NativeOutfitGlass.button(studio, "查看背景装扮", false, null);
        // Each click opens a fresh page with its own previews instance and starts from the first
        // page (after = 0).
        button.setOnClickListener(ignored -> {
            if (!page.alive()) return;
            NativeCreatorCommunity.Page modal = host.authorStudioPage("背景装扮", button);
            NativeAuthorStudio modalStudio = new NativeAuthorStudio(host, modal);
            NativeOutfitGlass.pageChrome(modalStudio);
            new NativeAuthorOutfitPreviews(modalStudio, listing).load(0L, null);
        });
        studio.add(page.body, button, 10);
    }

    private void load(long after, Button more) {
        if (loading || !studio.page.alive() || !currentViewer()) return;
        loading = true;
        // This local shadows the path field; this.root below is the API base.
        LinearLayout root = studio.page.body;
        View skeleton;
        // A first page clears the body and shows a full-page skeleton. A later page disables its
        // more button and appends a block skeleton, which is the last child after the append.
        if (after == 0L) {
            root.removeAllViews();
            skeleton = NativeOutfitLoading.page(studio, root, "正在加载装扮…", false);
        } else {
            more.setEnabled(false);
            more.setText("正在加载更多…");
            more.setContentDescription(null);
            NativeOutfitLoading.block(studio, root, 48, true);
            skeleton = root.getChildAt(root.getChildCount() - 1);
        }
        studio.api.get(this.root + "?after=" + after, response -> {
            // Cleared before the liveness checks, so a stale response still unblocks later loads.
            loading = false;
            if (!studio.page.alive() || !currentViewer()) return;
            root.removeView(skeleton);
            if (!NativeAuthorStudio.ok(response)) {
                if (more == null) {
                    studio.note(root, NativeAuthorStudio.error(response));
                    NativeOutfitGlass.action(studio, root, "重新加载装扮", false,
                            () -> load(after, null));
                } else {
                    more.setText("加载失败，点击重试");
                    more.setContentDescription(NativeAuthorStudio.error(response) + "，点击重试");
                    more.setEnabled(true);
                }
                return;
            }
            if (more != null) root.removeView(more);
            if (after == 0L) {
                LinearLayout card = NativeOutfitGlass.card(studio, studio.page.body, false);
                studio.heading(card, "默认背景图");
                String cover = response.data.optString("default_poster");
                String prefix = this.root + "/default-poster?v=";
                // The default poster is shown only as this.root + "/default-poster?v=" followed by
                // 1–128 letters, digits, "_" or "-"; for example "…/default-poster?v=a_1" passes.
                // Anything else shows "none".
                if (cover.startsWith(prefix) && cover.substring(prefix.length())
                        .matches("[a-zA-Z0-9_\\-]{1,128}")) {
                    NativeAuthorOutfitUse.cover(studio, card, cover, "原作者的默认背景图",
                            () -> studio.page.alive() && currentViewer());
                } else {
                    studio.note(card, "无");
                }
            }
            JSONArray items = response.data.optJSONArray("items");
            if (items == null || items.length() == 0) {
                if (after == 0L) {
                    studio.note(studio.page.body, "作者还没有公开的背景装扮。");
                }
                return;
            }
            if (after == 0L) studio.note(studio.page.body,
                    "视频试看默认静音。添加角色后，可在聊天的「更多功能 → 背景装扮」中使用或解锁。");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                boolean video = "dynamic".equals(item.optString("form"));
                String title = item.optString("title", "背景装扮");
                // A price of 0 shows as free; otherwise the raw price is followed by the coin
                // unit.
                String price = item.optLong("price") == 0L ? "免费" : item.optString("price") + " 星灵币";
                String text = title + " · " + (video ? "动态" : "图片") + " · " + price;
                Button entry = NativeOutfitGlass.button(studio, text, false, null);
                entry.setOnClickListener(ignored -> show(item, entry));
                studio.add(studio.page.body, entry, 10);
            }
            long next = response.data.optLong("next");
            // No more button unless the next cursor moves forward; for example, after = 0 and next
            // = 0 ends the list.
            if (next <= after) return;
            Button moreItems = NativeOutfitGlass.button(studio, "加载更多装扮", false, null);
            moreItems.setOnClickListener(ignored -> load(next, moreItems));
            studio.add(studio.page.body, moreItems, 10);
        });
    }

    private void show(JSONObject item, View opener) {
        if (!studio.page.alive() || !currentViewer()) return;
        NativeCreatorCommunity.Page page = studio.host.authorStudioPage(
                item.optString("title", "装扮预览"), opener);
        NativeAuthorStudio host = new NativeAuthorStudio(studio.host, page);
        NativeOutfitGlass.pageChrome(host);
        LinearLayout body = NativeOutfitGlass.card(host, page.body, false);
        String cover = item.optString("cover");
        // Preview height is screenHeightDp / 3 clamped to 130–300dp. For example, 800 gives 266dp,
        // 300 gives 130dp and 1200 gives 300dp.
        int shorter = host.context.getResources().getConfiguration().screenHeightDp;
        int height = host.d(Math.max(130, Math.min(300, shorter / 3)));
        if ("image".equals(item.optString("form"))) {
            // An image outfit without a cover that passes validation shows only a note.
            if (!isCover(cover)) {
                host.note(body, "没有公开预览图。");
                return;
            }
            body.addView(NativeOutfitLoading.image(host, cover, "装扮预览图", false,
                            () -> page.alive() && currentViewer()),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return;
        }

        Stage stage = new Stage(host.context);
        stage.setBackground(host.theme.panel(host.context, 18));
        stage.setClipToOutline(true);
        stage.setContentDescription("装扮视频预览，静音");
        body.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // The cover is inserted at index 0, so it is the first child of the Stage.
        if (isCover(cover)) stage.addView(NativeOutfitLoading.image(host, cover, "装扮封面", false,
                        () -> page.alive() && currentViewer()),
                0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView readiness = host.text("选择下面一段视频开始静音试看。", 14, false);
        // A polite live region makes accessibility services announce status text changes.
        readiness.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        host.add(body, readiness, 8);
        // The click listener is set after stage.stop exists, because the stop button and Stage
        // focus loss share that Runnable.
        Button stop = NativeOutfitGlass.button(host, "停止试看", false, () -> {
        });
        stop.setVisibility(View.GONE);
        host.add(body, stop, 8);
        stage.stop = () -> {
            stage.cancel();
            readiness.setText("已停止试看。");
            stop.setVisibility(View.GONE);
        };
        stop.setOnClickListener(ignored -> stage.stop.run());

        JSONArray clips = item.optJSONArray("previews");
        if (clips == null || clips.length() == 0) {
            readiness.setText("没有公开的视频试看。");
            return;
        }
        String[] groups = {"基础动态", "情绪动态", "关键词动态"};
        // Makes one pass over the clips per group: entrance/idle go to group 0, emotion to 1,
        // keyword to 2, and other kinds are skipped. Clips with unvalidated assets are skipped
        // without counting. At most 16 clips are shown per group, and a group's card and heading
        // are created only for its first shown clip.
        for (int group = 0; group < 3; group++) {
            LinearLayout section = null;
            int shown = 0;
            for (int index = 0; index < clips.length() && shown < 16; index++) {
                JSONObject clip = clips.optJSONObject(index);
                if (clip == null) continue;
                String kind = clip.optString("kind");
                String asset = clip.optString("asset");
                int target = "entrance".equals(kind) || "idle".equals(kind) ? 0
                        : "emotion".equals(kind) ? 1 : "keyword".equals(kind) ? 2 : -1;
                if (target != group || !isSample(asset)) continue;
                if (section == null) {
                    section = NativeOutfitGlass.card(host, page.body, false);
                    host.heading(section, groups[group]);
                }
                shown++;
                addSample(host, page, section, stage, readiness, stop, clip, asset);
            }
        }

    }

    private void addSample(NativeAuthorStudio host, NativeCreatorCommunity.Page page,
                           LinearLayout section, Stage stage, TextView readiness, Button stop,
                           JSONObject clip, String url) {
        String title = clip.optString("title", "视频");
        String label = NativeOwnedOutfitEditor.caption(clip.optString("kind")) + " · " + title;
        int seconds = clip.optInt("seconds");
        // A positive seconds value labels a timed trial (for example, 8 gives "试看 8 秒"); 0 labels
        // a full play.
        String text = label + (seconds > 0 ? " · 试看 " + seconds + " 秒" : " · 播放");
        NativeOutfitGlass.action(host, section, text, false, () -> {
            if (!page.alive() || !currentViewer() || !stage.isAttachedToWindow()) return;
            // cancel() increments the sequence before it is read, so this tap gets a new
            // generation. Callbacks from any earlier tap then see a mismatch and do nothing.
            stage.cancel();
            int generation = stage.sequence;
            stage.running = true;
            stop.setVisibility(View.VISIBLE);
            readiness.setText("正在加载 · " + label);
            // Scrolls to the top so the Stage above the clip lists is in view while it loads.
            page.scroll.smoothScrollTo(0, 0);
            Runnable failed = () -> {
                if (generation != stage.sequence || !page.alive()) return;
                stage.cancel();
                readiness.setText("播放失败，请点击视频重试。");
                stop.setVisibility(View.GONE);
            };
            // Listing mode caches per listing id; installed mode caches per viewer account.
            String cacheName = installedPrefix.isEmpty()
                    ? "listing-outfit-preview-" + listing
                    : "role-outfit-preview-" + viewer;
            host.api.downloadCached(url, cacheName, ".mp4", file -> {
                // The download may finish after another tap, page closure, account change or
                // detachment; any of these drops the result.
                if (generation != stage.sequence || !page.alive() || !currentViewer()
                        || !stage.isAttachedToWindow()) return;
                if (file == null) {
                    failed.run();
                    return;
                }
                // The callbacks run on start, on end and on failure. Each start or end callback
                // first checks its generation.
                stage.player.play(file, false,
                        () -> {
                            if (generation == stage.sequence && page.alive()) {
                                readiness.setText("正在播放 · 静音 · " + label);
                            }
                        },
                        () -> {
                            if (generation != stage.sequence || !page.alive()) return;
                            stage.cancel();
                            readiness.setText("播放结束 · " + label);
                            stop.setVisibility(View.GONE);
                        },
                        failed);
            });
        });
    }

    private boolean isCover(String content) {
        // In listing mode, covers must match the same pattern as preview clips.
        if (installedPrefix.isEmpty()) return isSample(content);
        if (!content.startsWith(installedPrefix)) return false;
        String suffix = content.substring(installedPrefix.length());
        if (editor) return suffix.matches("[1-9][0-9]*");
        // Installed covers need a positive id without a leading zero and either mode=cover or
        // mode=full with a 12-hex version. For example, "7?mode=cover" passes and "07?mode=cover"
        // fails.
        return suffix.matches("[1-9][0-9]*[?](?:mode=cover|mode=full&v=[0-9a-f]{12})");
    }

    private boolean isSample(String content) {
        if (!installedPrefix.isEmpty()) {
            if (!content.startsWith(installedPrefix)) return false;
            String suffix = content.substring(installedPrefix.length());
            // Installed clips need mode=preview or mode=full with a 12-hex version; the owner
            // editor accepts a bare positive id.
            return editor ? suffix.matches("[1-9][0-9]*")
                    : suffix.matches("[1-9][0-9]*[?]mode=(?:preview|full)&v=[0-9a-f]{12}");
        }
        // Listing clips must be root + "/preview/" + a positive id + "?v=" + 12 lowercase hex
        // digits.
        String prefix = root + "/preview/";
        return content.startsWith(prefix)
                && content.substring(prefix.length()).matches("[1-9][0-9]*[?]v=[0-9a-f]{12}");
    }

    /** Hosts the preview player and stops it when detached or unfocused. */
    static final class Stage extends FrameLayout {
        final NativeOutfitPlayer player = new NativeOutfitPlayer(this);
        Runnable stop;
        /**
         * Playback generation. Every cancel() increments it, invalidating pending download and
         * player callbacks.
         */
        int sequence;
        /**
         * True from a clip tap until cancel(); only then does losing window focus trigger stop.
         */
        boolean running;

        Stage(Context context) {
            super(context);
        }

        void cancel() {
            // Increments the generation before clearing the player, so callbacks that arrive
            // during or after the clear are ignored.
            sequence++;
            running = false;
            player.clear();
        }

        @Override protected void onDetachedFromWindow() {
            // Stops playback and invalidates pending callbacks when the Stage leaves the window.
            cancel();
            super.onDetachedFromWindow();
        }

        @Override public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            // Uses stop rather than cancel() alone, so the status text and stop button are reset
            // as well.
            if (!focused && running && stop != null) stop.run();
        }
    }
}
