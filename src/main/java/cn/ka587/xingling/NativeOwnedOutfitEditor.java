/*
 * Builds the Android screen where a user edits their own persona's default background and its
 * image or dynamic outfits. open makes a new studio page and load fetches the editor state with a
 * GET to the persona's outfit-editor path. render rebuilds the whole body from that JSON state.
 * Each action either posts a form through send or picks and uploads a file through upload, and
 * both end in finish, which swaps in the server's returned state and renders again. One busy flag
 * keeps these requests one at a time, and alive() drops any callback that arrives after the page
 * has closed or the account has changed.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOwnedOutfitEditor {
  private final NativeAuthorStudio studio;
    /**
     * editor is the endpoint used for every GET, POST and upload, and the prefix that owned media
     * URLs must carry. account is fixed at construction so that alive() can detect a switch of
     * account.
     */
    private final String persona, editor, account;

    /**
     * Latest data returned by the server; null until the first successful load, and replaced
     * wholesale by each successful finish.
     */
    private JSONObject state;

    /**
     * Set when a load, post or upload starts and cleared in its callback; every entry point and
     * dialog button returns early while it is set.
     */
    private boolean busy;
    /**
     * status and transfer are recreated by each render, so they always belong to the views
     * currently shown.
     */
    private TextView status;
    private NativeOutfitLoading.Upload transfer;
    /**
     * Parallel to MOOD_NAMES by index: the tag sent to the server sits at the same position as its
     * displayed name, and both moodPicker and showGroup depend on that order.
     */
    private static final String[] MOODS = {
        "happy", "sad", "angry", "worried", "gentle", "surprised"
    };

    private static final String[] MOOD_NAMES = {
        "开心", "伤心", "生气", "担心", "温柔", "惊讶"
    };

    static void open(NativeAuthorStudio shell, String persona, Button entry,
      Runnable refresh) {
        // Nothing opens unless the calling page is still alive and the persona passes validation.
        // The calling page's resume hook is set to refresh so that it can update when the user
        // returns to it.
        if (shell.page.alive() && NativeOutfitChat.validPersona(persona)) {
            NativeAuthorStudio studio = new NativeAuthorStudio(shell.host,
              shell.host.authorStudioPage("编辑背景与装扮", entry));
            NativeOutfitGlass.pageChrome(studio);
            shell.page.resume = refresh;
            new NativeOwnedOutfitEditor(studio, persona).load();
        }
    }

    private NativeOwnedOutfitEditor(NativeAuthorStudio studio, String persona) {
        this.studio = studio;

        this.persona = persona;
        editor = NativeAuthorOutfitUse.path(persona) + "/outfit-editor";
        account = NativeAuthorOutfitUse.account(studio);
    }


    /**
     * A null account at construction makes this always false, so such an editor never loads or
     * sends anything.
     */
    private boolean alive() {
        return studio.page.alive() && account != null
            && Objects.equals(account, NativeAuthorOutfitUse.account(studio));
    }

  private void load() {
        if (!alive() || busy) {
            return;
        }

        // busy is cleared in the callback before the alive check, so a late reply never leaves the
        // flag stuck.
        busy = true;
        studio.page.body.removeAllViews();
        NativeOutfitLoading.page(studio, studio.page.body,
          "正在加载背景和装扮…", true);
        studio.api.get(editor, response -> {
            busy = false;
            if (!alive()) {
                return;
            }

            if (NativeAuthorStudio.ok(response)) {
                state = response.data;
                render("");
            } else {
                studio.page.body.removeAllViews();
                studio.note(studio.page.body, NativeAuthorStudio.error(response));
                NativeOutfitGlass.action(studio, studio.page.body, "重新加载",
                  false, this::load);
            }
        });
    }

    /**
     * Rebuilds the page from state; message becomes the status line and is hidden when empty, as
     * on the first render after load.
     */
    private void render(String message) {

        LinearLayout body = studio.page.body;
        body.removeAllViews();
        status = studio.text(message, 14, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        studio.add(body, status, 4);
        transfer = new NativeOutfitLoading.Upload(studio, body, 1);
        studio.note(body, "只编辑自己的自建角色。这里保存的是本角色的装扮；"
          + "上架广场需另行提交审核。");
        LinearLayout baseCard = NativeOutfitGlass.card(studio, body, false);
        studio.heading(baseCard, "默认背景图");
        String defaultBackground = state.optString("background");
        // The preview is drawn only when the background counts as the persona's default poster,
        // and "无" is shown otherwise. The button label, however, depends only on whether the
        // background string is empty.
        boolean usesDefaultBackground =
          NativeAuthorOutfitUse.defaultPoster(defaultBackground, persona);
        if (usesDefaultBackground) {
            NativeAuthorOutfitUse.cover(studio, baseCard, defaultBackground,
              "当前角色的默认背景图", this::alive);
        } else {
            studio.note(baseCard, "无");
        }
        // The request has no outfit, so it carries only the action and csrf token. upload(false,
        // …) opens the image picker.
        NativeOutfitGlass.action(studio, baseCard,
            defaultBackground.isEmpty() ? "上传背景图" : "替换背景图", true,
          () -> upload(false, "background", request("background", null),
            "默认背景图已保存。"));

        studio.heading(body, "我的装扮");
        studio.note(body, "图片装扮每套 1 张。动态装扮需要 1 张封面图及至少 "
          + "4 段不同的 MP4：入场和呼吸各 1 段（免费）、情绪和关键词各至少 1 段。"
          + "单段小于 50 MB。");
        NativeOutfitGlass.actions(studio, body,
            NativeOutfitGlass.button(studio, "新建图片装扮", false,
            () -> outfitForm("image", null)),
            NativeOutfitGlass.button(studio, "新建动态装扮", true,
            () -> outfitForm("dynamic", null)));
        // A missing outfits array or non-object entries are skipped, leaving just the two create
        // buttons.
        JSONArray outfits = state.optJSONArray("outfits");
        for (int i = 0; outfits != null && i < outfits.length(); i++) {
            JSONObject outfit = outfits.optJSONObject(i);
            if (outfit != null) {
                outfit(body, outfit);
            }

        }

    }

    /**
     * Draws one outfit card. Example: published false, replacement 12 and price 30 give the badge
     * "… · 30 星灵币 · 更新草稿", while price 0 shows 免费.
     */
    private void outfit(LinearLayout body, JSONObject outfit) {
        LinearLayout card = NativeOutfitGlass.card(studio, body, false);
        studio.heading(card, outfit.optString("title", "装扮"));
        boolean saved = outfit.optBoolean("published");
        boolean dynamic = "dynamic".equals(outfit.optString("form"));
        String price = outfit.optInt("price") == 0
          ? "免费" : outfit.optInt("price") + " 星灵币";
        String status = saved ? "已保存"
          : outfit.optLong("replacement") > 0 ? "更新草稿" : "草稿";
        NativeOutfitGlass.badge(studio, card, (dynamic ? "动态装扮" : "图片装扮")
          + " · " + price + " · " + status);
        JSONArray clips = outfit.optJSONArray("clips");
        // A saved outfit is never edited in place: outfit_edit asks the server for an update
        // draft. Only drafts get the name and price form.
        if (saved) {
            NativeOutfitGlass.action(studio, card, "创建更新草稿", false,
              () -> send(request("outfit_edit", outfit),
              "更新草稿已就绪。原装扮在保存前仍可用。"));
        } else {
            NativeOutfitGlass.action(studio, card, "编辑名称和价格", false,
              () -> outfitForm(outfit.optString("form"), outfit));
        }
        if (!dynamic) {
            showGroup(card, outfit, clips, "图片素材", "background");

        } else {
            showGroup(card, outfit, clips, "装扮封面图", "background");

            showGroup(card, outfit, clips, "基础动态", "entrance", "idle");

            showGroup(card, outfit, clips, "情绪动态", "emotion");

            showGroup(card, outfit, clips, "关键词动态", "keyword");

        }

        JSONArray errors = outfit.optJSONArray("errors");
        // ready is true when the errors array is absent or empty. Errors are listed only on
        // drafts, and the same check enables the publish button.
        boolean ready = errors == null || errors.length() == 0;
        if (!saved) {
            for (int i = 0; errors != null && i < errors.length(); i++) {
                studio.note(card, errors.optString(i));
            }

        }

        // Removal always goes through a confirm dialog, whose wording differs for saved outfits
        // and drafts.
        Button remove = NativeOutfitGlass.button(studio,
            saved ? "移除装扮" : "移除草稿", false, () -> NativeOutfitGlass.confirm(
              studio, saved ? "移除这套装扮？" : "移除这份装扮草稿？",
              saved ? "如果这套装扮是当前背景，将回到默认背景图。" : "草稿中的修改不会保存。",
            "确认移除", () -> send(request("outfit_remove", outfit),
            "已移除。")));
        if (saved) {
            NativeOutfitGlass.actions(studio, card, remove);
        } else {
            Button publish = NativeOutfitGlass.button(studio,
                "保存并启用装扮", true,
                () -> send(request("outfit_publish", outfit),
                "装扮已保存，可设为当前角色的聊天背景。"));
            publish.setEnabled(ready);
            NativeOutfitGlass.actions(studio, card, remove, publish);
        }

    }


    /**
     * Lists the clips of each given kind for one outfit, with its progress label, preview and edit
     * buttons, and an add button where allowed. Published outfits get no edit, remove or add
     * actions.
     */
    private void showGroup(LinearLayout card, JSONObject outfit,
            JSONArray clips, String title, String... kinds) {
        studio.heading(card, title);
        boolean published = outfit.optBoolean("published");
        JSONObject progress = outfit.optJSONObject("progress");
        for (String kind : kinds) {
            String label;
            // A published outfit whose background progress is 0 gets a fixed legacy note in place
            // of the computed label.
            if (published && "background".equals(kind)
                    && progress != null && progress.optInt(kind) == 0) {
                label = "旧版动态装扮，没有独立封面图。";
            } else {
                label = OutfitMaterialStatus.label(progress, kind);
            }
            if (!label.isEmpty()) {
                studio.note(card, label);
            }
            int existing = 0;
            for (int j = 0; clips != null && j < clips.length(); j++) {
                JSONObject clip = clips.optJSONObject(j);
                if (clip == null || !kind.equals(clip.optString("kind"))) {
                    continue;
                }
                existing++;
                String clipTitle = clip.optString("title", caption(kind));
                String trigger = clip.optString("trigger_key");
                // Known emotion keys are shown by their display name (for example "sad" becomes
                // 伤心); unknown keys are shown as they are.
                if ("emotion".equals(kind)) {
                    int emotionIndex =
                        Arrays.asList(MOODS).indexOf(trigger);
                    if (emotionIndex >= 0) {
                        trigger = MOOD_NAMES[emotionIndex];
                    }
                }
                studio.note(card, (("entrance".equals(kind)
                        || "idle".equals(kind))
                        ? caption(kind) + " · " : "")
                        + clipTitle
                        + (trigger.isEmpty() ? "" : " · " + trigger));
                String asset = clip.optString("asset");
                String ownedAssetPrefix = editor + "/media/";
                ArrayList<Button> mediaActions = new ArrayList<>(3);
                // Preview is offered only for assets under this editor's media path whose
                // remainder is a positive integer with no leading zero. For example
                // "…/outfit-editor/media/42" qualifies, while "/media/042", "/media/0" or any
                // other URL does not.
                if (asset.startsWith(ownedAssetPrefix)
                        && asset.substring(ownedAssetPrefix.length())
                          .matches("[1-9][0-9]*")) {
                    Button preview = NativeOutfitGlass.button(studio,
                        "background".equals(kind) ? "查看图片" : "预览",
                        false, null);
                    preview.setContentDescription(
                        ("background".equals(kind) ? "查看图片 " : "预览 ")
                        + clipTitle);
                    preview.setOnClickListener(ignored -> {
                        if (alive() && !busy) {
                            NativeAuthorOutfitPreviews.showOwnerMedia(studio,
                              persona, clip, preview);
                        }
                    });
                    mediaActions.add(preview);
                }
                if (!published) {
                    // Background clips can be removed but not edited, because clipForm only
                    // handles video kinds.
                    if (!"background".equals(kind)) {
                        mediaActions.add(clipAction("编辑", clipTitle,
                          () -> clipForm(outfit, kind, clip)));
                    }
                    // The alive and busy check is repeated here because the button can be pressed
                    // long after the card was drawn.
                    mediaActions.add(clipAction("移除", clipTitle, () -> {
                        if (alive() && !busy) {
                        NativeOutfitGlass.confirm(studio, "移除此素材？",
                          clipTitle, "移除", () -> send(
                          NativeAuthorStudio.with(request("media_remove",
                          outfit), "media_id", clip.optLong("id")),
                          "已移除素材。"));
                    }
                    }));
                }
                NativeOutfitGlass.actions(studio, card,
                  mediaActions.toArray(new Button[0]));
            }

            boolean background = "background".equals(kind);
            // The "未添加" note is skipped for an empty background whose progress label already said
            // something.
            if (existing == 0 && (!background || label.isEmpty())) {
                studio.note(card, caption(kind) + " · 未添加");
            }

            // On drafts an add button appears when the kind has no clips yet, and always for
            // emotion and keyword, which can hold several clips. A background goes straight to the
            // image picker; the other kinds open clipForm first.
            if (!published
                    && (existing == 0 || "emotion".equals(kind)
                        || "keyword".equals(kind))) {
                String action = background
                    ? ("dynamic".equals(outfit.optString("form")) ? "选择装扮封面图"
                        : "选择图片")
                    : "添加" + caption(kind);
                NativeOutfitGlass.action(studio, card, action, false, () -> {
                    if (background) {
                        upload(false, "media",
                            NativeAuthorStudio.with(request("media_add", outfit),
                            "kind", "background"), "图片已添加。");
                    } else {
                        clipForm(outfit, kind, null);
                    }
                });
            }
        }
    }


    /**
     * The content description joins the verb with the clip title, so screen readers can tell apart
     * the many identical 编辑 and 移除 buttons.
     */
    private Button clipAction(String visibleText, String clipTitle,
            Runnable action) {
        Button button = NativeOutfitGlass.button(studio, visibleText, false, action);
        button.setContentDescription(visibleText + " " + clipTitle);
        return button;
    }

    /**
     * Creates or renames an outfit. current is null for a new one, which sends outfit_new without
     * an outfit_id, and otherwise outfit_save.
     */
    private void outfitForm(String form, JSONObject current) {
        if (!alive() || busy) {
            return;
        }
        AlertDialog.Builder builder = NativeOutfitGlass.dialog(studio);
        LinearLayout body = form(builder);
        boolean dynamic = "dynamic".equals(form);
        EditText titleField = field(body, "装扮名称",
          current == null ? "" : current.optString("title"), 80, false);
        // The price field accepts up to 7 digits, so values such as 9999999 are possible and still
        // need the range check below.
        int maxPrice = dynamic ? 1000000 : 10;
        EditText priceField = field(body,
          "售价（星灵币，0 为免费）",
          current == null ? "0" : current.optString("price"), 7, true);
        formText(body, "可设 0–" + maxPrice + " 星灵币。这里保存后不会自动上架广场。",
          14, false, 6);
        showForm(builder, current == null ? (dynamic ? "新建动态装扮" : "新建图片装扮")
          : "编辑装扮", body, "保存", () -> {
            if (value(titleField).isEmpty()) {
                titleField.setError("请填写装扮名称");
                return false;
            }
            int price = -1;
            try {
                // Unparsable input such as "" or "abc" leaves price at -1, so it fails the range
                // check. Example: "11" on an image outfit fails against the maximum of 10.
                price = Integer.parseInt(value(priceField));
            } catch (NumberFormatException ignored) {
                        // price is already -1
            }

            if (price < 0 || price > maxPrice) {
                priceField.setError("请输入 0 到 " + maxPrice + " 的整数");
                // Returning false keeps the dialog open with the field error showing.
                return false;
            }

            send(NativeAuthorStudio.with(
              request(current == null ? "outfit_new" : "outfit_save", current),
              "form", form, "title", value(titleField), "price", price,
              "preview_seconds", current == null ? 5
              : current.optInt("preview_seconds", 5)),
              current == null ? "草稿已建立，请添加所需素材后保存。" : "草稿信息已保存。");
            return true;
        });
    }

    /**
     * Adds a video clip when clip is null, otherwise edits that clip's title, mood or keywords.
     * Only emotion kinds get the mood picker, and only keyword kinds get the keyword field.
     */
    private void clipForm(JSONObject outfit, String kind, JSONObject clip) {
        if (!alive() || busy) {
            return;
        }
        AlertDialog.Builder builder = NativeOutfitGlass.dialog(studio);
        LinearLayout body = form(builder);
        EditText titleField = field(body, "视频名称",
          clip == null ? caption(kind) : clip.optString("title"), 80, false);
        String triggerKey = clip == null ? "" : clip.optString("trigger_key");
        RadioGroup emotionGroup = "emotion".equals(kind)
          ? moodPicker(body, triggerKey) : null;
        EditText keywordField = "keyword".equals(kind)
          ? field(body, "触发词（逗号分隔，每个最多 20 字）",
          triggerKey, 190, false) : null;
        if (clip == null) {
            formText(body, "请选择小于 50 MB 的 MP4。同一个视频不能同时用作多个分类。",
                14, false, 6);
        }
        showForm(builder, caption(kind), body,
          clip == null ? "选择 MP4" : "保存", () -> {
            if (keywordField != null && value(keywordField).isEmpty()) {
                keywordField.setError("请填写触发词");
                return false;
            }
            JSONObject fields = NativeAuthorStudio.with(
                request(clip == null ? "media_add" : "media_edit", outfit),
                "kind", kind,
                "clip_title", value(titleField), "rank",
                clip == null ? 0 : clip.optInt("rank_order"));
            if (emotionGroup != null) {
              RadioButton selected = emotionGroup.findViewById(
                emotionGroup.getCheckedRadioButtonId());
              // Without a checked mood the dialog just stays open. moodPicker always checks one,
              // so this should not happen normally.
              if (selected == null) {
                        return false;
                    }
              NativeAuthorStudio.with(fields, "mood", selected.getTag());
            }
            if (keywordField != null) {
              NativeAuthorStudio.with(fields, "keywords", value(keywordField));
            }
            // A new clip submits by opening the MP4 picker; the dialog is dismissed at once, and
            // the upload only starts once a file is chosen.
            if (clip == null) {
                upload(true, "media", fields, "视频已添加到草稿。");
            } else {
                send(NativeAuthorStudio.with(fields, "media_id",
                  clip.optLong("id")), "素材信息已保存。");
            }
            return true;
        });
    }


    /**
     * Radio group for the six moods, tagged with their server keys. If current is not a known key,
     * indexOf gives -1, and max(0, -1) preselects the first mood; "sad" preselects index 1.
     */
    private RadioGroup moodPicker(LinearLayout container, String current) {
        TextView heading = formText(container, "情绪快捷选择",
          17, true, 12);
        heading.setAccessibilityHeading(true);
        RadioGroup group = new RadioGroup(container.getContext());
        int checked = Arrays.asList(MOODS).indexOf(current);
        for (int i = 0; i < MOODS.length; i++) {
            RadioButton mood = new RadioButton(container.getContext());
            // Generated IDs are what let group.check() and getCheckedRadioButtonId() find each
            // button.
            mood.setId(View.generateViewId());
            mood.setText(MOOD_NAMES[i]);
            mood.setTag(MOODS[i]);
            // The 48 dp minimum sizes keep each option a full touch target.
            mood.setMinHeight(studio.d(48));
            mood.setMinWidth(studio.d(48));
            group.addView(mood, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (i == Math.max(0, checked)) {
                group.check(mood.getId());
            }

        }
        studio.add(container, group, 4);
        return group;
    }


    private LinearLayout form(AlertDialog.Builder builder) {
        LinearLayout body = DirectoryUi.column(builder.getContext());
        body.setPaddingRelative(studio.d(20), studio.d(8), studio.d(20), studio.d(12));
        return body;
    }

    /**
     * Adds a label-style text view to a form body; sizeSp is applied after the Material text
     * appearance, so it overrides that style's size.
     */
    private TextView formText(LinearLayout container, String value, int sizeSp,
            boolean bold, int top) {
        TextView view = new TextView(container.getContext());
        view.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        view.setText(value);
        view.setTextSize(sizeSp);
        if (bold) {
            view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        }
        studio.add(container, view, top);
        return view;
    }

    /**
     * The field gets a generated ID so its label can point at it with setLabelFor for
     * accessibility. The label is added before the field, and maximum caps the characters the user
     * can type.
     */
    private EditText field(LinearLayout container, String label, String value,
            int maximum, boolean numeric) {
        EditText field = new EditText(container.getContext());
        field.setId(View.generateViewId());
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT);
        field.setSingleLine(true);
        field.setMinHeight(studio.d(48));
        field.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(maximum)
        });
        field.setText(value);
        TextView fieldLabel = formText(container, label, 14, true, 8);
        fieldLabel.setLabelFor(field.getId());
        studio.add(container, field, 4);
        return field;
    }

    private void showForm(AlertDialog.Builder builder, String title,
            LinearLayout body, String confirm, BooleanSupplier action) {
        ScrollView scroll = new ScrollView(builder.getContext());
        scroll.addView(body);
        // A one-element array lets the listeners reach the dialog, which is only assigned after
        // they are written.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        dialogRef[0] = builder.setTitle(title).setView(scroll)
            .setNegativeButton("取消", null).setPositiveButton(confirm, null).create();
        dialogRef[0].setOnShowListener(ignored -> {
            NativeOutfitGlass.dialogButtons(dialogRef[0], studio);
            // The positive button's click handler is replaced after show, because the builder's
            // default would dismiss the dialog even when validation fails.
            dialogRef[0].getButton(AlertDialog.BUTTON_POSITIVE)
              .setOnClickListener(view -> {
                        // The action runs only while the page is alive and idle, and the dialog
                        // closes only when the action returns true.
                        if (alive() && !busy && action.getAsBoolean()) {
                            dialogRef[0].dismiss();
                        }
                    });
        });
        dialogRef[0].show();
    }


    private static String value(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Any kind not listed, including "background", falls back to 图片.
     */
    static String caption(String kind) {
        switch (kind) {
            case "entrance": return "入场";
            case "idle": return "呼吸";
            case "emotion": return "情绪动态";
            case "keyword": return "关键词动态";
            default: return "图片";
        }

    }

    /**
     * Every request carries the csrf token from the latest state. With an outfit it also carries
     * its id and its updated_at as "expected", so the server can compare it with the outfit's
     * current version.
     */
    private JSONObject request(String action, JSONObject outfit) {
        JSONObject form =
          NativeAuthorStudio.fields("action", action, "_csrf", state.optString("csrf_token"));
        return outfit == null ? form : NativeAuthorStudio.with(form,
          "outfit_id", outfit.optLong("id"), "expected",
          outfit.optString("updated_at"));
    }

    /**
     * Shows text in the status line and scrolls the page to the top, where that line sits.
     */
    private void message(String text) {
        status.setVisibility(View.VISIBLE);
        status.setText(text);
        studio.page.scroll.smoothScrollTo(0, 0);
    }

  private void send(JSONObject form, String done) {
        if (!alive() || busy) {
            return;
        }

        busy = true;
        // Publishing shows its wait message in the transfer widget and hides the status line;
        // other posts use the status line.
        boolean publishing = "outfit_publish".equals(form.optString("action"));
        if (publishing) {
            status.setVisibility(View.GONE);
            transfer.waiting("正在校验并保存装扮…");
            studio.page.scroll.smoothScrollTo(0, 0);
        } else {
            message("正在保存…");
        }
        studio.api.post(editor, form, state.optString("csrf_token"),
          response -> finish(response, done));
    }

    /**
     * Picks an image, or an MP4 when video is true, and uploads it with the form. A cancelled pick
     * (null source) changes nothing, and busy is set only once a file has been chosen.
     */
    private void upload(boolean video, String kind, JSONObject form, String done) {
        if (!alive() || busy) {
            return;
        }

        NativePersonaMedia.pick(studio.activity, video, source -> {
            // alive and busy are checked again because the picker returns asynchronously.
            if (!alive() || busy || source == null) {
                return;
            }

            busy = true;
            status.setVisibility(View.GONE);
            transfer.waiting(video ? "正在读取视频文件…" : "正在读取图片文件…");
            studio.page.scroll.smoothScrollTo(0, 0);
            AuthorStudioUpload.send(studio.activity, studio.api, editor, source,
              video, kind, form, transfer, response -> finish(response, done));
        });
    }

    /**
     * Shared end of send and upload. busy is cleared before the alive check, and the transfer
     * indicator is stopped either way.
     */
    private void finish(NativeApiClient.Response response, String done) {
        busy = false;
        if (!alive()) {
            return;
        }

        if (transfer != null) {
            transfer.done();
        }

        // On error the old state and page stay as they are, and only the error text is shown.
        if (!NativeAuthorStudio.ok(response)) {
            message(NativeAuthorStudio.error(response));
            if (response != null) {
                Objects.requireNonNull(response);
            }

            return;
        }

        // On success the page is redrawn from the returned state with the done message, and the
        // chat side for this persona is refreshed.
        state = response.data;
        render(done);
        NativeOutfitChat.refresh(studio.api, persona, false);
    }
}
