package cn.ka587.xingling;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import org.json.JSONObject;

public final class NativePhonePages {
    static final class SharedSkillsPage {
        final OperationSkillsPage owner;

        final OperationSkillsPage.Binding scope;

        final Glass.Surface page;

        /**
         * Does nothing once the list page is closed. Every later step re-checks its own surface,
         * because the reply can arrive after the user has left.
         */
        void detail(final OperationSkillsPage.Template template) {
            if (!active(page)) { return; }
            final Glass.Surface surface = new Glass.Surface(page.c, "技能详情", "");
            watch(surface);
            final TextView status = paragraph(surface.body, "正在读取技能详情…");
            try {
                post("library-detail", new JSONObject().put("schema", 1).put("name", template.name)
                        .put("revision", template.revision), response -> {
                    // The detail dialog may have been dismissed while the request was in flight.
                    // In that case the reply is dropped.
                    if (!active(surface)) { return; }
                    final JSONObject value = response.data.optJSONObject("skill");
                    // A reply for a different account, phone or persona scope is treated as a
                    // failure. A 404 means this name and revision is no longer served.
                    if (!response.isSuccessful() || !sameScope(response.data) || value == null) {
                        status.setText(response.status == 404 ? "该技能已更新或停用，请返回后重新搜索。" : "读取技能详情失败，请返回重试。");
                        return;
                    }
                    final OperationSkillsPage.Template detail = new OperationSkillsPage.Template(value);
                    final String steps = OperationSkillsPage.string(value, "steps");
                    final String compatibility = OperationSkillsPage.string(value, "compatibility");
                    // The detail must match the listed skill exactly and stay within the size limits.
                    if (!detail.validMetadata() || !template.name.equals(detail.name) || template.revision != detail.revision
                            || template.action != detail.action
                            || steps.codePointCount(0, steps.length()) > 8_000
                            || compatibility.codePointCount(0, compatibility.length()) > 240) {
                        status.setText("技能版本已变化，请返回后重新搜索。");
                        return;
                    }
                    // Drops the loading status line before the detail is rendered.
                    surface.body.removeAllViews();
                    final LinearLayout hero = Glass.hero(surface.body);
                    Glass.heroTitle(hero, detail.title, "技能");
                    if (!detail.summary.isEmpty()) { paragraph(hero, detail.summary); }
                    Glass.section(surface.body, "适用范围", "");
                    paragraph(surface.body, compatibility);
                    final boolean executable = executable(detail);
                    Glass.section(surface.body, "操作说明", executable ? "内置动作" : "仅供参考");
                    paragraph(surface.body, steps).setTextIsSelectable(true);
                    if (executable) {
                        Glass.button(surface.body, "前往使用", false, () -> {
                            // Checked again on tap, since the dialog can stay open while the
                            // action becomes unavailable.
                            if (!active(surface) || !executable(detail)) { return; }
                            // Both dialogs close so the user lands on the owner page, where the
                            // action card must still be tapped and authorised.
                            surface.dialog.dismiss();
                            page.dialog.dismiss();
                            owner.status.setText("点按「打开 " + detail.action.label + "」运行，仍需本次授权。");
                            // Posted so the scroll runs after the dialogs close and the cards have
                            // a laid-out top. It is skipped if the scope changed or the body is
                            // not inside a ScrollView.
                            owner.cards.post(() -> {
                                if (owner.binding != scope || !owner.showing()
                                        || !(owner.page.body.getParent() instanceof ScrollView)) { return; }
                                ((ScrollView) owner.page.body.getParent())
                                        .smoothScrollTo(0, owner.cards.getTop());
                            });
                        });
                    } else {
                        paragraph(surface.body, "此说明只供阅读，不会自动操作手机。");
                    }
                });
            } catch (Exception ignored) { status.setText("读取技能详情失败，请返回重试。"); }
        }

        /**
         * Lets the root take initial focus, so no EditText grabs it and the keyboard does not open
         * when the form appears.
         */
        static void keepKeyboardClosed(final Glass.Surface surface) {
            surface.root.setFocusableInTouchMode(true);
            surface.root.requestFocus();
        }

        /**
         * Returns the TextView so callers can update it later as a status line.
         */
        static TextView paragraph(final LinearLayout body, final String value) {
            final Context context = body.getContext();
            final TextView text = Glass.text(context, value, 14, Glass.ink());
            text.setLineSpacing(dp(context, 4), 1f);
            text.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 5));
            body.addView(text); return text;
        }

        /**
         * The LengthFilter counts UTF-16 chars, not code points. Saved-state restore and autofill
         * are off, so typed text is neither restored by the framework nor suggested.
         */
        static EditText input(final Context context, final String hint, final int maximum, final boolean multiline) {
            final EditText value = new EditText(context);
            value.setSingleLine(!multiline);
            value.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
            value.setTextSize(14f); value.setTextColor(Glass.ink()); value.setHintTextColor(Glass.muted());
            value.setHint(hint); value.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) });
            value.setSaveEnabled(false); value.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            value.setMinHeight(dp(context, 48));
            value.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
            value.setBackground(Glass.shape(context, panel(), 12, Glass.alpha(Glass.CYAN, .3f)));
            if (multiline) { value.setMinLines(4); value.setGravity(Gravity.TOP | Gravity.START); }
            return value;
        }

        static TextView control(final Context context, final String label, final Runnable action) {
            final TextView button = Glass.text(context, label, 14, Glass.ink());
            button.setGravity(Gravity.CENTER); button.setTypeface(null, Typeface.BOLD);
            button.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
            button.setMinHeight(dp(context, 48));
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(Glass.alpha(Glass.CYAN, .25f)),
                    Glass.shape(context, Glass.alpha(Glass.CYAN, .10f), 14, Glass.alpha(Glass.CYAN, .28f)), null));
            button.setFocusable(true); button.setOnClickListener(view -> {
                view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                action.run();
            });
            return button;
        }

        /**
         * Disabled views are also dimmed to half opacity so the state is visible.
         */
        static void available(final View view, final boolean available) {
            view.setEnabled(available); view.setAlpha(available ? 1f : .5f);
        }
        final class Contribution {
            final Glass.Surface form;

            final Switch share;

            final TextView shareNotice;

            final EditText title;

            final EditText summary;

            final EditText compat;

            final EditText steps;

            final CheckBox confirmation;

            final TextView submitNotice;

            final TextView submit;

            // Set while the switch is changed from code, so its listener ignores the change.
            boolean syncingSwitch;

            boolean sending;

            Contribution() {
                form = new Glass.Surface(page.c, "贡献共享技能", "");
                final LinearLayout hero = Glass.hero(form.body);
                Glass.heroTitle(hero, "自动推荐", "技能");
                share = new Switch(form.c);
                share.setText("自动推荐已审核的固定动作"); share.setTextColor(Glass.ink());
                share.setMinHeight(dp(form.c, 48)); share.setChecked(owner.autoRecommend);
                hero.addView(share);
                shareNotice = paragraph(hero, "只在首次保存固定动作的学习草稿时发送模板标识，不上传私人名称、聊天、画面或操作记录。");
                // The user's flip is undone at once. The switch only shows the new value after
                // saveConsent gets a confirmed reply. Cancelling the dialog therefore leaves the
                // old value.
                share.setOnCheckedChangeListener((view, checked) -> {
                    if (syncingSwitch) { return; }
                    syncShareSwitch();
                    if (!active(form) || owner.shareUpdating) { return; }
                    if (checked) {
                        confirm(form.c).setTitle("开启自动推荐？")
                                .setMessage("首次保存已审核固定动作的学习草稿时，将向管理员发送该动作的推荐。不会上传个人技能的名称或内容。可随时关闭，已发送的推荐不会被撤回。")
                                .setNegativeButton("取消", null).setPositiveButton("确认开启",
                                        (dialog, which) -> saveConsent(true)).show();
                    } else { saveConsent(false); }
                });
                Glass.section(form.body, "投稿通用技能", "审核后公开");
                paragraph(form.body, "请手动编写通用说明，不要填写个人账号、密码、聊天内容或私有链接。投稿不会自动执行。");
                // Limits are 80, 240, 240 and 2400 chars. All are below the limits the detail view
                // accepts.
                title = field("技能名称", 80, false);
                summary = field("简短简介", 240, false);
                compat = field("适用设备或系统版本", 240, false);
                steps = field("操作步骤（通用说明）", 2_400, true);
                confirmation = new CheckBox(form.c);
                confirmation.setText("我已脱敏，确认提交给管理员审核");
                confirmation.setTextColor(Glass.ink());
                confirmation.setMinimumHeight(dp(form.c, 48)); form.body.addView(confirmation);
                submitNotice = paragraph(form.body, "");
                submitNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                submit = Glass.button(form.body, "提交审核", false, this::sendGuide);
                // Keeps the keyboard closed so the switch and notice are visible first.
                keepKeyboardClosed(form);
                watch(form);
            }

            EditText field(final String hint, final int maximum, final boolean multiline) {
                final EditText value = input(form.c, hint, maximum, multiline);
                Glass.gap(form.body, 8); form.body.addView(value); return value;
            }

            void syncShareSwitch() {
                syncingSwitch = true; share.setChecked(owner.autoRecommend);
                syncingSwitch = false;
            }

            /**
             * The switch and submit button share one lock. A consent save and a submission never
             * run together.
             */
            void updateControls() {
                available(share, !owner.shareUpdating && !sending); available(submit, !owner.shareUpdating && !sending);
            }

            void saveConsent(final boolean enabled) {
                if (!active(form) || owner.shareUpdating || sending) { return; }
                // The busy flag lives on the owner so its refresh control is held too.
                owner.shareUpdating = true; owner.updateRefresh(); updateControls();
                shareNotice.setText("正在保存推荐设置…");
                try {
                    post("share-consent", scope.request().put("enabled", enabled), response -> {
                        // If the owner page was closed or rebound, the reply is ignored.
                        if (!owner.showing() || owner.binding != scope) { return; }
                        owner.shareUpdating = false; owner.updateRefresh();
                        // When the scope changed during the call, the result is not applied. The
                        // scope is cleared only once the form is closed.
                        if (!owner.scopeCurrent()) {
                            if (!active(form) && owner.binding == scope) {
                                owner.clearScope("账号、手机或人设已变化，请刷新技能列表。");
                            }
                            return;
                        }
                        // Counts as saved only when the request succeeded, the reply has schema 1,
                        // and auto_share echoes the requested value. Anything else pauses
                        // recommendations for this page.
                        boolean saved = response.isSuccessful() && OperationSkillsPage.number(response.data, "schema") == 1L
                                && Boolean.valueOf(enabled).equals(response.data.opt("auto_share"));
                        owner.recommendationPaused = !saved;
                        // The local preference changes only on a confirmed save.
                        if (saved) { owner.autoRecommend = enabled; }
                        // Owner state is updated even if the form has been closed.
                        if (!active(form)) { return; }
                        syncShareSwitch(); updateControls();
                        shareNotice.setText(saved ? enabled ? "已开启；仅推荐已审核的固定动作。" : "已关闭，不会发送新推荐。"
                                : "未能确认设置是否保存，已暂停本页的自动推荐。请重试，或返回刷新。");
                    });
                } catch (Exception ignored) {
                    // Reached when building the request or posting throws. The switch is restored
                    // and recommendations are paused.
                    owner.shareUpdating = false; owner.recommendationPaused = true; owner.updateRefresh();
                    syncShareSwitch(); updateControls();
                    shareNotice.setText("保存失败，已暂停本页的自动推荐，请重试。");
                }
            }

            void sendGuide() {
                if (!active(form) || sending || owner.shareUpdating) { return; }
                final String name = title.getText().toString().trim();
                final String intro = summary.getText().toString().trim();
                final String text = steps.getText().toString().trim();
                final String applies = compat.getText().toString().trim();
                // All four fields are required after trimming. Whitespace-only input counts as
                // empty.
                if (name.isEmpty() || intro.isEmpty() || text.isEmpty() || applies.isEmpty()) {
                    submitNotice.setText("请填写名称、简介、适用范围和操作步骤。"); return;
                }
                if (!confirmation.isChecked()) { submitNotice.setText("请确认说明已脱敏，再提交审核。"); return; }
                // The fields are locked for the whole request so the sent text matches what is
                // shown.
                sending = true; updateControls(); setFormEnabled(false); submitNotice.setText("正在提交…");
                try {
                    post("library-submit", scope.request().put("title", name).put("summary", intro)
                            .put("steps", text).put("compatibility", applies).put("confirmed", true), response -> {
                        if (!active(form)) { return; }
                        sending = false; updateControls(); setFormEnabled(true);
                        // Only a 202 with accepted true counts as submitted. The fields and the
                        // checkbox are reset, so another submission needs fresh confirmation.
                        if (response.status == 202 && Boolean.TRUE.equals(response.data.opt("accepted"))) {
                            for (EditText value : new EditText[] { title, summary, steps, compat }) {
                                value.setText("");
                            }
                            confirmation.setChecked(false);
                            submitNotice.setText("已提交，管理员审核并公开后，其他用户才能查看。");
                        } else {
                            // Uses the server's message when there is one, otherwise the default
                            // text.
                            submitNotice.setText(response.message("投稿未完成，请重试。"));
                        }
                    });
                } catch (Exception ignored) {
                    sending = false; updateControls(); setFormEnabled(true);
                    submitNotice.setText("投稿未完成，请重试。");
                }
            }

            /**
             * The switch and submit button are left out here. updateControls manages them.
             */
            void setFormEnabled(final boolean enabled) {
                for (View value : new View[] { title, summary, steps, compat, confirmation }) {
                    value.setEnabled(enabled);
                }
            }
        }
    }
}
