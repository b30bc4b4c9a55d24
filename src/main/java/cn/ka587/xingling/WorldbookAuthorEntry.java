/*
 * Builds a worldbook's card in an author studio list, the detail page the card opens, and a price
 * page used to send a worldbook to review. row reads the book's JSON once and captures the current
 * play session. Its "view" button rebuilds the detail page from those captured values. If the
 * viewer is the author and a review status exists, the page offers edit, reprice and withdraw.
 * Otherwise it offers likes plus adding to contacts or buying. price checks that the entry is a
 * whole number from 0 to the limit, asks for confirmation, then submits through
 * changeWorldContact. It treats only a returned "pending" status as success.
 */
package cn.ka587.xingling;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONObject;

final class WorldbookAuthorEntry {
    private WorldbookAuthorEntry() {
    }

    static void row(NativeAuthorStudio ui, LinearLayout body, JSONObject book, boolean editionsPage) {
        long viewerId = book.optLong("viewer_account_id");
        // Management needs a review_status key and a positive viewer id equal to author_id. Viewer
        // 7 on author 7 manages; viewer 0 never does.
        boolean authorManage = book.has("review_status") && viewerId > 0L
                && viewerId == book.optLong("author_id");
        NativeCreatorCommunity host = ui.host;
        // Captured now so that taps made after the session changes can be ignored.
        String playSession = ui.api.worldbookSessionKey();
        // Falls back from name to title to the literal "世界书".
        String title = book.optString("name", book.optString("title", "世界书"));
        int priceTokens = book.optInt("price_tokens");
        boolean owned = book.optBoolean("owned");
        boolean contacted = book.optBoolean("saved");
        String browseState = "来自广场" + (book.optBoolean("purchased") ? " · 已购买" : "");
        int cast = book.optInt("cast_count");
        LinearLayout card = ui.panel(body);
        ui.heading(card, title);
        // For example, "来自广场 · 已购买 · 3 位角色" for a purchased book from the plaza.
        ui.note(card, (authorManage ? worldState(book) : browseState) + " · " + cast + " 位角色");
        View summary = ui.button("查看世界书", false, () -> {
            if (!WorldbookNativeUi.sameSession(ui.api, playSession)) {
                return;
            }
            NativeCreatorCommunity.Page detail = host.authorStudioPage("世界书", null);
            NativeAuthorStudio detailUi = new NativeAuthorStudio(host, detail);
            detailUi.heading(detail.body, title);
            // Only the browse view adds the price label; the author view shows review state
            // instead.
            detailUi.note(detail.body, (authorManage ? worldState(book)
                    : browseState + " · " + priceLabel(priceTokens)) + " · " + cast + " 位角色");
            String description = book.optString("description").trim();
            if (!description.isEmpty()) {
                detailUi.note(detail.body, description);
            }
            TextView detailStatus = detailUi.text("", 14, false);
            detailUi.add(detail.body, detailStatus, 8);
            // A polite live region makes screen readers announce later status text changes.
            detailStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            if (authorManage) {
                String rejectNote = book.optString("review_note");
                if ("rejected".equals(book.optString("review_status")) && !rejectNote.isEmpty()) {
                    detailUi.note(detail.body, "审核说明：" + rejectNote);
                }
                detailUi.note(detail.body, "这里编辑广场作品，保存后重新审核；你的通讯录副本不会改变。");
                long viewer = book.optLong("viewer_account_id");
                // Uses review_version when it is positive, otherwise version. So a review_version
                // of 0 with a version of 5 gives 5.
                int version = book.optInt("review_version");
                JSONObject tokenPayload = NativeAuthorStudio.with(
                        NativeAuthorStudio.fields("id", book.optString("id")),
                        "version", version > 0 ? version : book.optInt("version"));
                if (viewer <= 0L || !book.has("review_status")) {
                    return;
                }
                detailUi.action(detail.body, "编辑广场作品", true,
                        () -> WorldbookEditionEditor.open(detailUi.activity, detailUi.api,
                                tokenPayload, viewer, true, () -> {
                                    NativeAuthorStudio.changed();
                                    // The edit callback can fire after this page has closed, so
                                    // the page only navigates back while it is still alive.
                                    if (detail.alive()) {
                                        host.authorStudioBack();
                                    }
                                }));
                // A missing limit reads as -1 and hides the reprice action. A limit of 0 still
                // shows it but allows only a free price.
                int priceLimit = book.optInt("publication_price_limit", -1);
                JSONObject priceTarget = NativeAuthorStudio.with(
                        NativeAuthorStudio.fields("id", book.optString("id")),
                        "version", tokenPayload.optInt("version"),
                        "title", title,
                        "viewer_account_id", viewer,
                        "price_tokens", priceTokens,
                        "review_price_tokens", book.optInt("review_price_tokens", priceTokens));
                if (priceLimit >= 0) {
                    detailUi.action(detail.body, "修改售价并送审", false,
                            () -> price(detailUi, priceTarget, priceLimit, true, ""));
                }
                if (!"withdrawn".equals(book.optString("review_status"))) {
                    // Created with an empty action; the real handler is attached through
                    // CreatorGlass.touch below.
                    Button withdraw = detailUi.button("撤下作品", false, () -> {});
                    detailUi.add(detail.body, withdraw, 8);
                    // Withdrawing asks for confirmation first and, once the change succeeds,
                    // returns to the previous studio page.
                    CreatorGlass.touch(withdraw, false, () -> detailUi.confirm(
                            "撤下这本世界书？",
                            "作品将从广场移除，待审稿也会撤回。不会删除已加入通讯录的副本。",
                            "撤下", () -> detailUi.changeWorldContact(priceTarget, false, false, -1,
                                    "", withdraw, detailStatus, changed -> host.authorStudioBack())));
                }
            } else {
                CreatorWorldLikes.attach(detailUi, book, false);
                if (contacted) {
                    detailUi.action(detail.body, "查看我的世界书", false,
                            () -> NativeStoryWorld.openCatalog(detailUi.activity, detailUi.api, true));
                } else {
                    // Owned books re-add without charge, priced books show their price on the
                    // button, and free books simply join contacts.
                    Button privateAction = detailUi.button(owned ? "重新加入通讯录（不扣费）"
                            : priceTokens > 0 ? "购买并加入通讯录 · " + priceLabel(priceTokens)
                            : "加入通讯录", true, () -> {});
                    // Shared by the direct path and the confirmed-purchase path. On success it
                    // hides the button, notifies the contact pane, reports whether anything was
                    // charged and adds a link to the catalog.
                    Runnable change = () -> detailUi.changeWorldContact(book, true, true,
                            priceTokens, "", privateAction, detailStatus, changed -> {
                                privateAction.setVisibility(View.GONE);
                                WorldbookContactPane.changed();
                                detailStatus.setText(changed.optInt("charged") > 0
                                        ? "已购买并加入通讯录。" : "已加入通讯录，本次未扣费。");
                                detailUi.action(detail.body, "查看我的世界书", false,
                                        () -> NativeStoryWorld.openCatalog(detailUi.activity,
                                                detailUi.api, true));
                            });
                    CreatorGlass.touch(privateAction, false, () -> {
                        // Free or already owned books skip the purchase confirmation.
                        if (priceTokens == 0 || owned) {
                            change.run();
                        } else {
                            detailUi.confirm("确认购买「" + title + "」？",
                                    "将从长期星灵币扣除 " + priceLabel(priceTokens) + "，并加入你的通讯录。",
                                    "确认购买", change);
                        }
                    });
                    detailUi.add(detail.body, privateAction, 8);
                }
            }
        });
        summary.setContentDescription("查看世界书：" + title);
        ui.add(card, summary, 8);
    }

    /**
     * A pending review reads as an edit awaiting review when the book is published, and as a first
     * publication otherwise. Rejected books keep their published state as a prefix, withdrawn
     * books read "已撤下", and any other status shows only published or unpublished.
     */
    private static String worldState(JSONObject world) {
        String published = world.optBoolean("published") ? "已发布" : "未发布";
        return switch (world.optString("review_status")) {
            case "pending" -> world.optBoolean("published") ? "已发布 · 修改待审核" : "首次发布待审核";
            case "rejected" -> published + " · 审核未通过";
            case "withdrawn" -> "已撤下";
            default -> published;
        };
    }

    /**
     * update picks the page title and the explanatory note. pendingId is passed through unchanged
     * to changeWorldContact.
     */
    static void price(NativeAuthorStudio ui, JSONObject target,
                      int maximum, boolean update, String pendingId) {
        NativeCreatorCommunity host = ui.host;
        String playSession = ui.api.worldbookSessionKey();
        // A negative maximum means there is no allowed price, so no page opens.
        if (maximum < 0 || !WorldbookNativeUi.sameSession(ui.api, playSession)) {
            return;
        }
        NativeAuthorStudio editor = new NativeAuthorStudio(host,
                host.authorStudioPage(update ? "修改世界书售价" : "提交世界书审核", null));
        LinearLayout body = editor.panel(editor.page.body);
        String title = target.optString("title", target.optString("name", "世界书"));
        editor.heading(body, title);
        editor.note(body, update
                ? "调价仅影响今后的购买，不影响已保存的副本。"
                : "通过审核后才会在广场展示，不会公开你的聊天记录或存档。请确认你有权发布。");
        TextView priceLabelPrice = editor.text("售价（星灵币）", 14, true);
        EditText priceInput = new EditText(editor.context);
        priceInput.setId(View.generateViewId());
        priceLabelPrice.setLabelFor(priceInput.getId());
        priceInput.setSingleLine(true);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Allows one more digit than the maximum has. With a maximum of 500, "5000" can be typed
        // and is then rejected by the range check.
        priceInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                String.valueOf(maximum).length() + 1)});
        priceInput.setMinHeight(editor.d(48));
        priceInput.setPaddingRelative(editor.d(12), editor.d(6), editor.d(12), editor.d(6));
        priceInput.setBackground(editor.theme.panel(editor.context, 12));
        priceInput.setTextColor(editor.theme.ink);
        priceInput.setHintTextColor(editor.theme.muted);
        // Prefills the pending review price, falling back to the current price.
        priceInput.setText(String.valueOf(target.optInt(
                "review_price_tokens", target.optInt("price_tokens"))));
        editor.add(body, priceLabelPrice, 12);
        editor.add(body, priceInput, 4);
        editor.note(body, "0 表示免费；最高 " + NativeCreatorWallet.coins(maximum) + "。");
        TextView status = editor.text("", 14, false);
        editor.add(body, status, 4);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Button submit = editor.button("提交审核", true, () -> {});
        editor.add(body, submit, 8);
        CreatorGlass.touch(submit, false, () -> {
            int price;
            try {
                // Empty text or a number too large for an int throws here and shows the
                // whole-number error.
                price = Integer.parseInt(priceInput.getText().toString().trim());
            } catch (NumberFormatException invalid) {
                priceInput.setError("请输入整数售价");
                priceInput.requestFocus();
                return;
            }
            if (price < 0 || price > maximum) {
                priceInput.setError("售价须为 0 至 " + maximum + " 星灵币");
                priceInput.requestFocus();
                return;
            }
            editor.confirm("提交《" + title + "》审核？", "售价：" + priceLabel(price)
                            + "。审核通过后才会在广场生效。", "提交审核",
                    () -> {
                        // The confirmation can outlive the page or the session, so both are
                        // checked again before sending.
                        if (!WorldbookNativeUi.sameSession(editor.api, playSession)
                                || !editor.page.alive()) {
                            return;
                        }
                        editor.changeWorldContact(target, true, false, price, pendingId,
                                submit, status, changed -> {
                                    // Any status other than pending leaves the page open and asks
                                    // the author to refresh and check.
                                    if ("pending".equals(changed.optString("review_status"))) {
                                        Toast.makeText(editor.context, "已提交审核",
                                                Toast.LENGTH_SHORT).show();
                                        host.authorStudioBack();
                                    } else {
                                        status.setText("未确认送审状态，请返回刷新后检查。");
                                    }
                                });
                    });
        });
    }

    /**
     * 0 shows as free; any other amount goes through the wallet's coin formatting.
     */
    private static String priceLabel(int tokens) {
        return tokens == 0 ? "免费" : NativeCreatorWallet.coins(tokens);
    }
}
