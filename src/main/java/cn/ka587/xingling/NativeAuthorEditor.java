/*
 * Builds the native screens for creating and editing a creator role card. A new role starts in
 * create(), which collects a name, category, prompt and avatar, fetches a publish session for its
 * CSRF token, and uploads the avatar with the draft fields. On success it replaces the page with a
 * new editor built from the returned id and data, then calls show(). show() lays out four tabbed
 * panes from the draft state JSON, and later saves, outfit edits, clip edits and uploads post to
 * the role path with a body started by base(). A single busy flag allows one request at a time,
 * and page-alive checks drop callbacks that arrive after the page is gone.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one screen, either the creation form or the editor. The editor fields are
 * only filled by show(), so save() and the outfit actions assume show() has run.
 */
final class NativeAuthorEditor {
    /**
     * Owner of the page, API client, theme and view helpers that every method here builds on.
     */
    private final NativeAuthorStudio studio;
    /**
     * Role id on the server, 0 for a role that does not exist yet.
     */
    private final int id;
    /**
     * Endpoint for every save and upload in the editor; the creation form posts to a separate
     * endpoint instead.
     */
    private final String path;
    /**
     * Draft JSON from the server, replaced by the response data after each successful send() or
     * upload(). base() reads revision_id and csrf_token from it, so every request carries the
     * values from the latest response.
     */
    private JSONObject state;
    /**
     * Created by input(); create() makes only name and prompt, so tags, price and examples stay
     * null until show() runs.
     */
    private EditText name, tags, prompt, price, examples;
    /**
     * Index into the two-option category list: 0 sends "female" and 1 sends "male".
     */
    private int gender;
    /**
     * Set while a request is in flight; every entry point that starts a request returns early
     * while it is true.
     */
    private boolean busy;
    private TextView status;
    /**
     * tabButtons and panes are indexed in parallel by select(), and both hold four entries.
     */
    private Button[] tabButtons;
    private LinearLayout[] panes;
    /**
     * Progress indicator, recreated by both create() and show() inside the current body.
     */
    private NativeOutfitLoading.Upload transfer;

    NativeAuthorEditor(
            NativeAuthorStudio studio, int id, JSONObject state) {
        this.studio = studio;
        this.id = id;
        // Built once from the id, so an editor made with id 0 would target role 0; creation
        // therefore builds a new editor once the server returns an id.
        path = "/api/creator-studio/roles/" + id;
        this.state = state;
    }

    /**
     * Starts with an empty state and id 0 and calls create() rather than show(), since no draft
     * exists yet.
     */
    static void newRole(NativeAuthorStudio studio) {
        new NativeAuthorEditor(studio, 0, new JSONObject()).create();
    }

    /**
     * The continue action chains two async calls: first the publish session, then the avatar
     * upload with the form fields.
     */
    private void create() {
        LinearLayout body = studio.page.body;
        status = studio.text(
                "先填写角色设定和头像，再进入编辑器上传背景与装扮。",
                14,
                false);
        studio.add(body, status, 6);
        // Placed right after the status text, which sits at the top of the body; the scroll to
        // position 0 below keeps the progress in view.
        transfer = new NativeOutfitLoading.Upload(studio, body, 1);
        name = input(body, "角色名称", "", 48, false, false);
        choice(body, "角色分类", new String[] {
                "女性", "男性"
        }, 0, value -> gender = value);
        prompt = input(body, "角色设定", "", 12000, true, false);
        // One-element array so the picker callback can store the chosen Uri from inside a lambda.
        Uri[] image = new Uri[1];
        // Generated once per form, so every retry of "continue" from the same form sends the same
        // value. Removing the dashes leaves 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        TextView picked = studio.text("未选择头像", 14, false);
        studio.add(body, picked, 8);
        studio.action(body, "选择头像图片", false,
                () -> NativePersonaMedia.pick(studio.activity, false, uri -> {
                    // The picker result can arrive after the page has closed; the views it would
                    // update are then no longer shown.
                    if (!studio.page.alive()) return;
                    image[0] = uri;
                    picked.setText(NativePersonaMedia.filename(
                            studio.context, uri));
                }));
        studio.action(body, "继续编辑", true, () -> {
            if (busy) return;
            // Inputs are trimmed first. A prompt of "a" fails the two-character minimum, as does a
            // missing avatar even when both text fields are filled.
            if (value(name).isEmpty()
                    || value(prompt).length() < 2
                    || image[0] == null) {
                issue("请填写角色名称和角色设定，并选择头像图片。");
                return;
            }
            // Set before the first async call so repeated taps during the request return at the
            // check above.
            busy = true;
            status.setText("");
            transfer.waiting("正在准备创建草稿…");
            studio.page.scroll.smoothScrollTo(0, 0);
            // A new role has no state and so no CSRF token; this session response supplies the
            // token sent with the upload.
            studio.api.get("/api/mobile/marketplace/publish-session",
                    session -> {
                        if (!studio.page.alive()) return;
                        // On failure the busy flag and the progress are both cleared, so the user
                        // can correct the form and tap again.
                        if (!NativeAuthorStudio.ok(session)) {
                            busy = false;
                            transfer.done();
                            issue(NativeAuthorStudio.error(session));
                            return;
                        }
                        transfer.waiting("正在读取头像文件…");
                        // The avatar image (video flag false) is sent under the field name
                        // "avatar", together with the draft fields built below.
                        AuthorStudioUpload.send(studio.activity,
                                studio.api,
                                "/api/creator-studio/roles/new",
                                image[0],
                                false,
                                "avatar",
                                NativeAuthorStudio.fields("role_name", value(name),
                                        "character_prompt", value(prompt),
                                        "gender", gender == 1
                                                ? "male"
                                                : "female",
                                        "nonce", nonce,
                                        "_csrf", session.data.optString(
                                                "csrf_token")),
                                transfer,
                                response -> {
                                    // Cleared before the alive check, so the flag is reset even
                                    // when the page has already closed.
                                    busy = false;
                                    if (!studio.page.alive()) return;
                                    transfer.done();
                                    // A response counts as failed unless it is ok and also carries
                                    // a positive id; a missing id reads as 0 and is rejected.
                                    if (!NativeAuthorStudio.ok(response)
                                            || response.data.optInt("id")
                                            <= 0) {
                                        issue(NativeAuthorStudio.error(response));
                                        return;
                                    }
                                    // Reported before the page is rebuilt, whatever the outcome of
                                    // the rebuild.
                                    NativeAuthorStudio.changed();
                                    // Clears the creation form. The page title switches from
                                    // creating to editing.
                                    studio.page.body.removeAllViews();
                                    studio.page.title.setText(
                                            "编辑角色卡");
                                    // The creation-form instance is no longer used after this. The
                                    // new editor takes the server's id and its data as the initial
                                    // state.
                                    new NativeAuthorEditor(studio,
                                            response.data.optInt("id"),
                                            response.data).show();
                                });
                    });
        });
    }

    /**
     * Rebuilds the whole body from state. Pane order must match the tab labels in addTabs(): 0
     * details, 1 persona, 2 outfits, 3 image options.
     */
    void show() {
        JSONObject profile = state.optJSONObject("profile");
        // A draft without a profile object shows empty fields, with a price of "0".
        if (profile == null) profile = new JSONObject();
        LinearLayout body = studio.page.body;
        body.removeAllViews();
        status = studio.text("编辑内容仅在审核通过后公开。", 14, false);
        // A polite live region makes screen readers announce the new text when a save or error
        // message replaces it.
        status.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        studio.add(body, status, 4);
        transfer = new NativeOutfitLoading.Upload(studio, body, 1);
        addTabs(body);
        // All four panes are added now, and select() later hides all but one, so field values
        // survive switching tabs.
        panes = new LinearLayout[4];
        for (int index = 0; index < panes.length; index++) {
            panes[index] = DirectoryUi.column(studio.context);
            studio.add(body, panes[index], 5);
        }
        name = input(panes[0], "角色名称",
                profile.optString("role_name"), 48, false, false);
        // Tags are joined with single spaces, so ["cute","cat"] shows as "cute cat". save() sends
        // the edited string back unsplit.
        StringBuilder tagText = new StringBuilder();
        JSONArray tagArray = NativeAuthorStudio.tags(
                profile.optString("tags_json"));
        for (int index = 0; index < tagArray.length(); index++) {
            if (index > 0) tagText.append(' ');
            tagText.append(tagArray.optString(index));
        }
        tags = input(panes[0], "角色标签（用空格分隔）",
                tagText.toString(), 240, false, false);
        // Any stored value other than "male", including a missing one, maps to index 0.
        gender = "male".equals(profile.optString("gender")) ? 1 : 0;
        choice(panes[0], "角色分类", new String[] {
                "女性", "男性"
        }, gender, value -> gender = value);
        // A three-character cap allows at most "100"; the price range rule is enforced in save().
        price = input(panes[0], "角色卡售价（0 免费，2–100 收费）",
                profile.optString("price_tokens", "0"), 3, false, true);
        prompt = input(panes[1], "角色设定",
                profile.optString("character_prompt"), 12000, true, false);
        examples = input(panes[1], "输出示例",
                profile.optString("output_examples"), 8000, true, false);
        // Fills pane 2 from state; the same method rebuilds it after each outfit or media change.
        renderOutfits();
        studio.heading(panes[3], "生图选项");
        studio.note(panes[3], "发布编辑不会覆盖通讯录角色的聊天生图配置。"
                + "背景图和装扮请在「背景装扮」设置。");
        // The extra note appears only when state has no true "standalone" flag.
        if (!state.optBoolean("standalone")) {
            studio.note(panes[3],
                    "聊天生图服务商等选项可在通讯录的原生角色编辑器设置。");
        }
        // Both buttons are added to the body below the panes, so they stay visible on every tab.
        studio.action(body, "保存草稿", false, () -> save(false));
        studio.action(body, "提交审核", true, () -> save(true));
        // Without this call all four panes would be visible at once.
        select(0);
    }

    /**
     * Chooses four tabs in one row or two rows of two, based on screen width and font scale.
     */
    private void addTabs(LinearLayout body) {
        String[] labels = {
                "角色详情", "角色人设", "背景装扮", "生图选项"
        };
        tabButtons = new Button[labels.length];
        Configuration config = studio.context
                .getResources().getConfiguration();
        // Example: a 360dp screen gives width 320. At font scale 1.0, need is max(290, 255) = 290,
        // so there are 4 columns. At 1.3, need is 331.5, which exceeds 320, so there are 2
        // columns.
        int width = config.screenWidthDp - 40;
        float need = Math.max(290,
                255 * config.fontScale);
        int columns = width >= need ? 4 : 2;
        LinearLayout row = null;
        LinearLayout tabs = DirectoryUi.column(studio.context);
        tabs.setBackground(studio.theme.panel(studio.context, 18));
        tabs.setPaddingRelative(studio.d(4), studio.d(4),
                studio.d(4), studio.d(4));
        for (int i = 0; i < labels.length; i++) {
            // A new row starts at every multiple of columns; only the first row gets no top
            // margin.
            if (i % columns == 0) {
                row = new LinearLayout(studio.context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                studio.add(tabs, row, i == 0 ? 0 : 4);
            }
            final int tab = i;
            Button button = studio.button(labels[i], false,
                    () -> select(tab));
            button.setGravity(Gravity.CENTER);
            button.setPaddingRelative(studio.d(4), studio.d(4),
                    studio.d(4), studio.d(4));
            button.setTextSize(13);
            LinearLayout.LayoutParams params
                    = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // The gap goes before every button except the first in its row.
            if (i % columns != 0)
                params.setMarginStart(studio.d(4));
            row.addView(button, params);
            tabButtons[i] = button;
        }
        studio.add(body, tabs, 10);
    }

    /**
     * Does nothing on the creation form, where panes is never set.
     */
    private void select(int selected) {
        if (panes == null) return;
        for (int index = 0; index < panes.length; index++) {
            boolean active = index == selected;
            if (panes[index] != null) {
                panes[index].setVisibility(active
                        ? View.VISIBLE : View.GONE);
            }
            // Uses the same index for tabButtons, which relies on both arrays having the same
            // length.
            tabButtons[index].setSelected(active);
            tabButtons[index].setTextColor(active
                    ? studio.theme.ink : studio.theme.muted);
            tabButtons[index].setBackground(active
                    ? studio.theme.selected(studio.context, 15)
                    : studio.theme.panel(studio.context, 15));
        }
    }

    /**
     * Shows a message in the status line and scrolls to the top where that line sits, so errors
     * raised from lower in the form stay visible.
     */
    private void issue(String text) {
        status.setText(text);
        studio.page.scroll.smoothScrollTo(0, 0);
    }

    /**
     * Builds a bold label and an edit field, links them for accessibility, and appends both to the
     * parent.
     */
    private EditText input(LinearLayout parent, String label,
            String value, int length, boolean multiline,
            boolean integer) {
        TextView title = studio.text(label, 14, true);
        studio.add(parent, title, 10);
        EditText field = new EditText(studio.context);
        field.setId(View.generateViewId());
        title.setLabelFor(field.getId());
        field.setTextColor(studio.theme.ink);
        field.setHintTextColor(studio.theme.muted);
        field.setTextSize(16);
        field.setMinHeight(studio.d(48));
        // Integer fields get the plain number class without sign or decimal flags; text fields
        // gain the multi-line and sentence-capital flags only when multiline.
        field.setInputType(integer ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0));
        if (multiline) {
            field.setMinLines(3);
            field.setMaxLines(8);
            field.setGravity(Gravity.TOP | Gravity.START);
        }
        // The length filter also applies to the setText call below, so an initial value longer
        // than length is cut to that many characters.
        field.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(length)
        });
        field.setBackground(studio.theme.panel(studio.context, 12));
        field.setPaddingRelative(studio.d(12), studio.d(10),
                studio.d(12), studio.d(10));
        field.setText(value);
        studio.add(parent, field, 6);
        return field;
    }

    /**
     * Every validation and request uses this trimmed text, so whitespace-only input counts as
     * empty.
     */
    private String value(EditText input) {
        return input.getText().toString().trim();
    }

    /**
     * fallback only picks the option shown at first; callback runs only on a dialog choice, so
     * callers must set their own initial value.
     */
    private void choice(LinearLayout parent, String label,
            String[] options, int fallback,
            Consumer<Integer> callback) {
        // Built with an empty action; the click listener set next replaces it.
        Button button = studio.button(label + "："
                + options[fallback], false, () -> {});
        button.setOnClickListener(view -> studio.dialog()
                .setTitle(label).setItems(options,
                        (dialog, index) -> {
                            button.setText(label + "："
                                    + options[index]);
                            callback.accept(index);
                        })
                .show());
        studio.add(parent, button, 8);
    }

    /**
     * Every editor request body starts from this: the action name plus revision_id (0 if absent)
     * and the CSRF token from the current state.
     */
    private JSONObject base(String action) {
        return NativeAuthorStudio.fields("action", action,
                "revision_id", state.optLong("revision_id"),
                "_csrf", state.optString("csrf_token"));
    }

    /**
     * Posts body to the role path, then on success replaces state and hands the new state to done.
     * Calls made while busy, or after the page has closed, are dropped without any message.
     */
    private void send(JSONObject body, Consumer<
            JSONObject> done) {
        if (busy || !studio.page.alive()) return;
        busy = true;
        // Publishing shows the progress indicator and scrolls to it; other actions only set a
        // status line.
        if ("publish".equals(body.optString("action"))) {
            status.setText("");
            transfer.waiting("正在校验并提交审核…");
            studio.page.scroll.smoothScrollTo(0, 0);
        } else status.setText("正在保存…");
        // The CSRF token is passed separately as well as inside the body.
        studio.api.post(path, body, body.optString("_csrf"),
                response -> {
                    busy = false;
                    if (!studio.page.alive()) return;
                    transfer.done();
                    // On failure, state keeps its old value and done is not called.
                    if (!NativeAuthorStudio.ok(response)) {
                        issue(NativeAuthorStudio.error(response));
                        return;
                    }
                    state = response.data;
                    NativeAuthorStudio.changed();
                    status.setText("草稿已保存");
                    // done may be null, as for a plain profile save, which leaves the panes
                    // untouched.
                    if (done != null) done.accept(state);
                });
    }

    /**
     * Checks the fields and builds one profile body; a draft is sent at once, while publishing
     * first asks for confirmation.
     */
    private void save(boolean publish) {
        if (busy) return;
        int amount;
        try {
            amount = Integer.parseInt(value(price));
        } catch (NumberFormatException exc) {
            // Empty or non-numeric input becomes -1 so the range check below rejects it.
            amount = -1;
        }
        // Allowed prices are 0 or 2 to 100. "1" fails, "" fails as -1, and "100" passes.
        if (value(name).isEmpty()
                || value(prompt).length() < 2
                || amount < 0 || amount == 1 || amount > 100) {
            issue("请填写角色名称和角色设定；售价填 0 或 2–100。");
            return;
        }
        JSONObject body = NativeAuthorStudio.with(base(publish
                        ? "publish" : "profile"),
                "role_name", value(name),
                "gender", gender == 1 ? "male" : "female",
                "tags", value(tags),
                "price_tokens", amount,
                "character_prompt", value(prompt),
                "output_examples", value(examples));
        // A draft save leaves the screen open and keeps all field values.
        if (!publish) {
            send(body, null);
            return;
        }
        // On a successful publish the toast is shown and the host navigates back; on failure
        // send() shows the error and the screen stays.
        studio.confirm("提交管理员审核？", "已有的公开版本会保持不变，直到此次修改通过审核。",
                "提交审核", () -> send(body, response -> {
                    Toast.makeText(studio.context,
                            "已提交审核", Toast.LENGTH_SHORT).show();
                    studio.host.authorStudioBack();
                }));
    }

    /**
     * Rebuilds pane 2 entirely from state, so it must run after each change to state that touches
     * outfits or media.
     */
    private void renderOutfits() {
        LinearLayout parent = panes[2];
        parent.removeAllViews();
        studio.heading(parent, "角色背景");
        studio.note(parent,
                "不上传时沿用已发布的静态背景或头像；新背景审核通过后才会公开。");
        String background = state.optString("background");
        // A preview is shown only when state holds a non-empty background path.
        if (!background.isEmpty()) art(parent, background, "当前角色背景预览");
        // Picks an image (video false) and uploads it under the field "background" with the
        // "background" action.
        studio.action(parent, "上传角色背景图", false, () -> upload(false,
                "background", base("background")));
        studio.heading(parent, "装扮");
        studio.note(parent, "图片装扮：每套 1 张，0–10 星灵币。"
                + "动态装扮需要 1 张封面图及至少 4 段不同的 MP4："
                + "入场和呼吸各 1 段（免费）、情绪和关键词各至少 1 段。"
                + "单段小于 50 MB。");
        studio.action(parent, "＋ 添加装扮", true,
                () -> outfitForm(null));
        // Null entries in the outfits array are skipped.
        JSONArray outfits = state.optJSONArray("outfits");
        if (outfits != null) {
            for (int index = 0; index < outfits.length(); index++) {
                JSONObject outfit = outfits.optJSONObject(index);
                if (outfit != null) outfit(parent, outfit);
            }
        }
    }

    /**
     * Renders one outfit card: a title, form and price, any server errors, an edit button, then
     * either the dynamic clip sections or the single image, and a delete button.
     */
    private void outfit(
            LinearLayout parent, JSONObject outfit) {
        LinearLayout group = studio.panel(parent);
        long outfitId = outfit.optLong("id");
        // Any form other than "dynamic", including a missing one, is treated as an image outfit.
        boolean dynamic = "dynamic".equals(outfit.optString("form"));
        studio.heading(group,
                outfit.optString("title", "未命名装扮"));
        // A price of 0 (also when absent) shows as free; otherwise the number and currency unit
        // are shown.
        studio.note(group, (dynamic ? "动态装扮" : "图片装扮")
                + " · " + (outfit.optInt("price") == 0
                ? "免费" : outfit.optInt("price")
                + " 星灵币"));
        // Each server error string is shown as its own note inside the card.
        JSONArray errors = outfit.optJSONArray("errors");
        if (errors != null) {
            for (int index = 0; index < errors.length(); index++) {
                studio.note(group, errors.optString(index));
            }
        }
        studio.action(group, "编辑装扮名称和售价", false,
                () -> outfitForm(outfit));
        JSONArray media = outfit.optJSONArray("clips");
        if (dynamic) {
            // When the progress object is present it supplies the per-kind counts; otherwise
            // counts are taken from the clips array below.
            JSONObject readiness = outfit.optJSONObject("progress");
            studio.heading(group, "装扮封面图");
            studio.note(group, OutfitMaterialStatus.label(
                    readiness, "background"));
            showClips(group, media, outfitId, "background");
            // The cover upload is offered only when no clip of kind "background" exists yet.
            boolean hasBackground = false;
            for (int index = 0;
                 media != null && index < media.length();
                 index++) {
                JSONObject clip = media.optJSONObject(index);
                if (clip != null && "background"
                        .equals(clip.optString("kind"))) {
                    hasBackground = true;
                }
            }
            if (!hasBackground) {
                NativeOutfitGlass.action(studio, group, "上传装扮封面图",
                        false, () -> upload(false, "media",
                        NativeAuthorStudio.with(base("media_add"),
                                "outfit_id", outfitId, "kind",
                                "background")));
            }
            // In each row the first entry is the heading and the rest are clip kinds listed under
            // it.
            String[][] sections = {
                    {"基础动态", "entrance", "idle"},
                    {"情绪动态", "emotion"},
                    {"关键词动态", "keyword"}
            };
            for (String[] section : sections) {
                studio.heading(group, section[0]);
                for (int index = 1; index < section.length; index++) {
                    String kind = section[index];
                    int count = 0;
                    if (readiness != null) {
                        count = readiness.optInt(kind);
                    } else {
                        for (int item = 0;
                             media != null && item < media.length();
                             item++) {
                            JSONObject clip = media.optJSONObject(item);
                            if (clip != null && kind.equals(
                                    clip.optString("kind"))) {
                                count++;
                            }
                        }
                    }
                    // Entrance and idle clips may be added repeatedly; other kinds only while none exist
                    boolean required = "entrance".equals(kind)
                            || "idle".equals(kind);
                    studio.note(group, OutfitMaterialStatus.label(
                            readiness, kind));
                    showClips(group, media, outfitId, kind);
                    // The upload button appears for emotion and keyword clips whatever their
                    // count, but for entrance and idle only while the count is 0. An idle count of
                    // 1 therefore hides the idle upload.
                    if (!required || count == 0) {
                        studio.action(group,
                                "上传" + kindLabel(kind) + "视频",
                                false, () -> clipForm(outfitId,
                                        kind, null));
                    }
                }
            }
        } else {
            // An image outfit holds its picture as a clip of kind "background"; the upload button
            // appears only while the outfit has no clips at all.
            showClips(group, media, outfitId, "background");
            if (media == null || media.length() == 0) {
                studio.action(group, "上传装扮图片", false,
                        () -> upload(false, "media",
                                NativeAuthorStudio.with(base("media_add"),
                                        "outfit_id", outfitId,
                                        "kind", "background",
                                        "clip_title",
                                        "装扮图")));
            }
        }
        // Asks for confirmation first; after a successful removal the outfits pane is rebuilt from
        // the new state.
        studio.action(group, "删除此装扮", false,
                () -> studio.confirm("删除装扮？",
                        "仅修改草稿，当前公开装扮仍保留。", "删除",
                        () -> send(NativeAuthorStudio.with(base(
                                "outfit_remove"), "outfit_id",
                                outfitId), response ->
                                renderOutfits())));
    }

    /**
     * Adds a full-width preview 112dp tall, with a "v" query from updated_at so the URL changes
     * whenever the draft does.
     */
    private void art(
            LinearLayout parent, String source, String alt) {
        // Uses "&" when the source already has a query. "/a.png" becomes "/a.png?v=…", while
        // "/a.png?x=1" becomes "/a.png?x=1&v=…".
        String url = source + (source.contains("?")
                ? "&" : "?") + "v=" + Uri.encode(
                state.optString("updated_at"));
        // The image loader is handed the page-alive check, so it can stop work for a closed page.
        View image = NativeOutfitLoading.image(studio, url,
                alt, true, studio.page::alive);
        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                studio.d(112));
        params.topMargin = studio.d(8);
        parent.addView(image, params);
    }

    /**
     * Lists the clips of one kind; a null array adds nothing.
     */
    private void showClips(LinearLayout parent, JSONArray clips,
            long outfitId, String kind) {
        if (clips == null) return;
        for (int index = 0; index < clips.length(); index++) {
            JSONObject clip = clips.optJSONObject(index);
            if (clip == null || !kind.equals(
                    clip.optString("kind"))) continue;
            String title = clip.optString("title",
                    kindLabel(kind));
            String trigger = clip.optString("trigger_key");
            // Image clips get a cover-mode preview and a remove button; the "v" parameter is then
            // appended after "mode=cover" by art().
            if ("background".equals(kind)) {
                String asset = clip.optString("asset");
                if (!asset.isEmpty()) {
                    art(parent, asset + (asset.contains("?")
                                    ? "&" : "?") + "mode=cover",
                            "已上传的装扮图");
                }
                studio.action(parent, "移除装扮图", false, () ->
                        removeClip(outfitId, clip));
                continue;
            }
            // The button label joins the title, the trigger key when present, and a marker when
            // the clip is previewable.
            studio.action(parent, title + (trigger.isEmpty()
                            ? "" : " · " + trigger) + (clip
                            .optBoolean("previewable")
                            ? " · 公开短预览" : ""), false,
                    () -> {
                        // Video clips open a menu to edit or remove; any other clip goes straight
                        // to the remove confirmation.
                        if (clip.optString("mime")
                                .startsWith("video/")) {
                            studio.dialog().setTitle(title).setItems(
                                    new String[] {
                                            "修改名称和触发条件",
                                            "移除此素材"
                                    }, (confirm, choice) -> {
                                        if (choice == 0) {
                                            clipForm(outfitId,
                                                    kind, clip);
                                        } else removeClip(
                                                outfitId, clip);
                                    }).show();
                        } else removeClip(outfitId, clip);
                    });
        }
    }

    /**
     * Asks for confirmation, then sends media_remove with the clip id, which is 0 when absent, and
     * rebuilds the pane on success.
     */
    private void removeClip(
            long outfitId, JSONObject clip) {
        studio.confirm("移除此素材？",
                "提交的新版本将不再包含这个素材。", "移除",
                () -> send(NativeAuthorStudio.with(base("media_remove"),
                        "outfit_id", outfitId, "media_id",
                        clip.optLong("id")),
                        response -> renderOutfits()));
    }

    /**
     * Any kind other than the three named ones, including "keyword", gets the keyword label.
     */
    private String kindLabel(String kind) {
        return switch (kind) {
            case "entrance" -> "入场";
            case "idle" -> "呼吸";
            case "emotion" -> "情绪";
            default -> "关键词";
        };
    }

    /**
     * Shows a dialog to add an outfit when old is null, or to edit old's name and price. The type
     * can only be chosen when adding.
     */
    private void outfitForm(JSONObject old) {
        if (busy) return;
        LinearLayout form = formPanel();
        // One-element array so the type choice callback can change it. For an existing outfit it
        // is fixed by its stored form.
        final boolean[] dynamic = {old != null && "dynamic".equals(
                old.optString("form"))};
        if (old == null) {
            choice(form, "装扮类型", new String[] {
                    "单张图片", "动态视频"
            }, 0, value -> dynamic[0] = value == 1);
        }
        EditText title = input(form, "装扮名称",
                old == null ? "" : old.optString("title"),
                50, false, false);
        EditText cost = input(form, "装扮售价（0 为免费）",
                old == null ? "0" : old.optString("price"),
                7, false, true);
        formDialog(old == null ? "添加装扮" : "编辑装扮", form, "保存",
                () -> {
                    if (value(title).isEmpty()) {
                        title.setError("请输入装扮名称");
                        return false;
                    }
                    // Image outfits cap the price at 10 and dynamic ones at 1000000; the
                    // seven-character field fits exactly "1000000".
                    int limit = dynamic[0] ? 1000000 : 10;
                    int value;
                    try {
                        value = Integer.parseInt(value(cost));
                    } catch (NumberFormatException exc) {
                        value = -1;
                    }
                    // An image outfit priced "11" fails here; the dialog stays open and focus
                    // moves to the price field.
                    if (value < 0 || value > limit) {
                        cost.setError(dynamic[0]
                                ? "请输入 0–1000000 的整数"
                                : "图片装扮售价须为 0–10 星灵币");
                        cost.requestFocus();
                        return false;
                    }
                    JSONObject body = NativeAuthorStudio.with(
                            base(old == null
                                    ? "outfit_new" : "outfit_save"),
                            "title", value(title),
                            "price", value,
                            "form", dynamic[0] ? "dynamic" : "image",
                            "preview_seconds", old == null ? 5
                                    : old.optInt("preview_seconds", 5));
                    // outfit_id is added only when editing, so an outfit_new body carries none.
                    if (old != null) {
                        NativeAuthorStudio.with(body, "outfit_id",
                                old.optLong("id"));
                    }
                    send(body, response -> renderOutfits());
                    // The dialog closes as soon as the request starts. If another request is busy,
                    // send() drops this one without a message.
                    return true;
                });
    }

    /**
     * Builds the clip dialog; the fields shown depend on kind. A new clip goes on to pick and
     * upload an MP4, while an existing one only has its details saved.
     */
    private void clipForm(long outfitId, String kind,
            JSONObject old) {
        if (busy) return;
        LinearLayout form = formPanel();
        EditText title = input(form, "视频名称",
                old == null ? kindLabel(kind)
                        : old.optString("title"), 50, false, false);
        String initialTrigger = old == null ? ""
                : old.optString("trigger_key");
        String[] mood = {"happy"};
        String[] values = {
                "happy", "sad", "angry", "worried", "gentle", "surprised"
        };
        String[] labels = {
                "开心", "难过", "生气", "担忧", "温柔", "惊讶"
        };
        // found is -1 when the stored trigger is not one of the six moods; the choice then shows
        // the first option and mood stays "happy".
        int found = Arrays.asList(values).indexOf(initialTrigger);
        if (found >= 0) mood[0] = values[found];
        if ("emotion".equals(kind)) {
            choice(form, "触发情绪", labels, Math.max(0, found),
                    index -> mood[0] = values[index]);
        }
        // Only keyword clips get a trigger field; for other kinds keywords is null and an empty
        // string is sent.
        EditText triggers = "keyword".equals(kind)
                ? input(form, "触发关键词（用逗号分隔）",
                initialTrigger, 190, false, false) : null;
        // The free-play box appears only for emotion and keyword clips; for other kinds "included"
        // is always "0".
        CheckBox free = null;
        if ("emotion".equals(kind) || "keyword".equals(kind)) {
            free = new CheckBox(studio.context);
            free.setText("无需购买即可播放");
            free.setTextColor(studio.theme.ink);
            free.setMinHeight(studio.d(48));
            free.setChecked(old != null
                    && old.optBoolean("marked_free"));
            studio.add(form, free, 8);
        }
        // Final copies so the submit lambda can read the box and field, which were assigned
        // conditionally.
        CheckBox freeBox = free;
        EditText keywords = triggers;
        formDialog(kindLabel(kind) + "动态",
                form, old == null ? "选择 MP4" : "保存", () -> {
                    // Blank keywords keep the dialog open. The mood is sent for every kind, and is
                    // "happy" unless an emotion was chosen.
                    if (keywords != null
                            && value(keywords).isEmpty()) {
                        keywords.setError("请填写触发关键词");
                        return false;
                    }
                    JSONObject request = NativeAuthorStudio.with(
                            base(old == null ? "media_add"
                                    : "media_edit"), "outfit_id",
                            outfitId, "kind", kind,
                            "clip_title", value(title),
                            "mood", mood[0],
                            "keywords", keywords == null ? ""
                                    : value(keywords),
                            "rank", old == null
                                    ? 0 : old.optInt("rank_order"),
                            "included", freeBox != null
                                    && freeBox.isChecked()
                                    ? "1" : "0");
                    // A new clip has no file yet, so the body becomes the form fields of a video
                    // upload; an edit adds the media id and only posts the changes.
                    if (old == null) {
                        upload(true, "media", request);
                    } else {
                        send(NativeAuthorStudio.with(request, "media_id",
                                old.optLong("id")), response ->
                                renderOutfits());
                    }
                    return true;
                });
    }

    private LinearLayout formPanel() {
        LinearLayout form = DirectoryUi.column(studio.context);
        form.setPaddingRelative(studio.d(18), studio.d(6),
                studio.d(18), studio.d(12));
        return form;
    }

    private void formDialog(String title, LinearLayout form,
                            String action, BooleanSupplier submit) {
        // The form sits in a ScrollView so long forms can scroll inside the dialog.
        ScrollView scroll = new ScrollView(studio.context);
        scroll.addView(form);
        AlertDialog dialog = studio.dialog()
                .setTitle(title).setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton(action, null).create();
        // Keep the dialog open when validation fails
        dialog.setOnShowListener(ignored -> dialog.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                view -> {
                    // The submit callback decides whether to close: true dismisses the dialog,
                    // false leaves it open with the error shown in the form.
                    if (submit.getAsBoolean()) dialog.dismiss();
                }));
        dialog.show();
    }

    /**
     * Opens the picker for an image or video, then uploads the file under field to the role path
     * together with the request fields.
     */
    private void upload(boolean video, String field,
            JSONObject request) {
        // Checked before opening the picker so no picker appears while a request is running.
        if (busy || !studio.page.alive()) return;
        NativePersonaMedia.pick(studio.activity, video, uri -> {
            // Checked again after picking, since the page may have closed or another request may
            // have started. A null uri, as from a cancelled pick, stops here.
            if (!studio.page.alive() || busy || uri == null) {
                return;
            }
            busy = true;
            status.setText("");
            transfer.waiting(video ? "正在读取视频文件…"
                    : "正在读取图片文件…");
            studio.page.scroll.smoothScrollTo(0, 0);
            AuthorStudioUpload.send(studio.activity, studio.api,
                    path, uri, video, field, request, transfer,
                    result -> {
                        busy = false;
                        if (!studio.page.alive()) return;
                        transfer.done();
                        if (!NativeAuthorStudio.ok(result)) {
                            issue(NativeAuthorStudio.error(result));
                            return;
                        }
                        // The response replaces state, and the outfits pane is then rebuilt from
                        // it, like outfit and media changes made through send().
                        state = result.data;
                        NativeAuthorStudio.changed();
                        status.setText("草稿已保存");
                        renderOutfits();
                    });
        });
    }
}
