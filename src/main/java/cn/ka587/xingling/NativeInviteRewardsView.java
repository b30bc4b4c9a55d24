package cn.ka587.xingling;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The invitation reward page: the user's invite code, the reward options to claim, the claims
 * already submitted, and (through NativeInvitePaging) the paged invitation records.
 */
final class NativeInviteRewardsView {
    static final class Screen {
        final View root;
        // context, api, rewardGroup and submissions are read by name by NativeInvitePaging.
        private final Context context;
        private final NativeApiClient api;
        private final RadioGroup rewardGroup;
        private final LinearLayout submissions;
        private final TextView summary;
        private final TextView inviteCode;
        private final TextView submit;
        private String code = "";
        private boolean submitting;
        private boolean destroyed;

        Screen(Context context, View root, NativeApiClient api, RadioGroup rewardGroup, LinearLayout submissions,
                TextView summary, TextView inviteCode, TextView submit) {
            this.context = context; this.root = root; this.api = api; this.rewardGroup = rewardGroup;
            this.submissions = submissions; this.summary = summary; this.inviteCode = inviteCode; this.submit = submit;
        }

        void load() {
            summary.setText("正在读取邀请奖励…");
            submit.setEnabled(false);
            api.get(NativePayloadProtection.decryptString("") + 1, response -> {
                if (destroyed) return;
                if (!response.isSuccessful()) {
                    summary.setText(response.message("邀请奖励读取失败，点击重试"));
                    NativeUi.clickable(summary, this::load);
                    return;
                }
                summary.setOnClickListener(null);
                summary.setClickable(false);
                summary.setFocusable(false);
                render(response.data);
            });
        }

        void destroy() {
            destroyed = true;
        }

        private void render(JSONObject data) {
            code = data.optString("invite_code", "").trim();
            inviteCode.setText(code.isEmpty() ? "暂无邀请码" : code);
            int invited = Math.max(0, data.optInt("invited_count", 0));
            int earned = Math.max(0, data.optInt("earned_tokens", 0));
            summary.setText("已邀请 " + invited + " 人 · 累计获得 " + earned + " 长期星灵币");
            rewardGroup.removeAllViews();
            JSONArray options = data.optJSONArray("reward_options");
            for (int index = 0; options != null && index < options.length(); index++) {
                JSONObject option = options.optJSONObject(index);
                if (option == null || option.optString("key", "").isEmpty()) continue;
                RadioButton button = new RadioButton(context);
                button.setId(View.generateViewId());
                button.setTag(option.optString("key"));
                button.setText(option.optString("label", option.optString("key")));
                button.setTextColor(NativeUi.TEXT);
                button.setTextSize(14);
                rewardGroup.addView(button);
            }
            submissions.removeAllViews();
            JSONArray claims = data.optJSONArray("submissions");
            if (claims == null || claims.length() == 0) {
                submissions.addView(NativeUi.text(context, "暂无领取记录", 13, NativeUi.MUTED, false));
            } else {
                for (int index = 0; index < claims.length(); index++) {
                    JSONObject claim = claims.optJSONObject(index);
                    if (claim == null) continue;
                    TextView line = NativeUi.text(context, claim.optString("reward_label", claim.optString("reward"))
                            + " · " + claim.optString("status_text") + "\n" + claim.optString("created_at"),
                            13, NativeUi.TEXT, false);
                    line.setPadding(0, NativeUi.dp(context, 6), 0, NativeUi.dp(context, 6));
                    submissions.addView(line);
                }
            }
            // Adjusts the options (first-publish availability, default choice) and adds the records.
            NativeInvitePaging.bind(this, data);
            submit.setEnabled(rewardGroup.getChildCount() > 0);
        }

        void copyCode() {
            if (code.isEmpty()) return;
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("invite_code", code));
            Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show();
        }

        void submit() {
            if (submitting) return;
            View checked = rewardGroup.findViewById(rewardGroup.getCheckedRadioButtonId());
            if (checked == null) {
                Toast.makeText(context, "请先选择要领取的奖励", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject payload = new JSONObject();
            try { payload.put("reward", String.valueOf(checked.getTag())); } catch (Exception ignored) {}
            submitting = true; submit.setEnabled(false);
            api.post(NativePayloadProtection.decryptString(""), payload, response -> {
                submitting = false;
                if (destroyed) return;
                submit.setEnabled(true);
                Toast.makeText(context, response.isSuccessful() ? response.message("领取申请已提交")
                        : response.message("领取失败，请稍后重试"), Toast.LENGTH_LONG).show();
                if (response.isSuccessful()) load();
            });
        }
    }

    private NativeInviteRewardsView() {}

    static Screen create(Context context, NativeApiClient api, Runnable close) {
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(NativeUi.screenBackground(context));
        root.addView(NativeUi.detailHeader(context, "邀请奖励", close));
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 8), NativeUi.dp(context, 16), NativeUi.dp(context, 32));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout codeCard = padded(context);
        codeCard.addView(NativeUi.text(context, "我的邀请码", 17, NativeUi.TEXT, true));
        TextView inviteCode = NativeUi.text(context, "--", 24, NativeUi.ACCENT, true);
        inviteCode.setPadding(0, NativeUi.dp(context, 8), 0, NativeUi.dp(context, 4));
        codeCard.addView(inviteCode);
        TextView summary = NativeUi.text(context, "正在读取邀请奖励…", 13, NativeUi.MUTED, false);
        codeCard.addView(summary);
        TextView copy = NativeUi.button(context, "复制邀请码", 120);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(context, 42));
        copyParams.topMargin = NativeUi.dp(context, 10);
        codeCard.addView(copy, copyParams);
        content.addView(codeCard, bottom(context, 12));

        LinearLayout rewardCard = padded(context);
        rewardCard.addView(NativeUi.text(context, "选择奖励", 16, NativeUi.TEXT, true));
        RadioGroup rewardGroup = new RadioGroup(context);
        rewardGroup.setPadding(0, NativeUi.dp(context, 8), 0, NativeUi.dp(context, 8));
        rewardCard.addView(rewardGroup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView submit = NativeUi.button(context, "领取奖励", 140);
        rewardCard.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 46)));
        content.addView(rewardCard, bottom(context, 12));

        LinearLayout submissionCard = padded(context);
        submissionCard.addView(NativeUi.text(context, "领取记录", 16, NativeUi.TEXT, true));
        LinearLayout submissions = new LinearLayout(context); submissions.setOrientation(LinearLayout.VERTICAL);
        submissionCard.addView(submissions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(submissionCard, bottom(context, 0));

        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Screen screen = new Screen(context, root, api, rewardGroup, submissions, summary, inviteCode, submit);
        NativeUi.clickable(copy, screen::copyCode);
        NativeUi.clickable(submit, screen::submit);
        return screen;
    }

    private static LinearLayout padded(Context context) {
        LinearLayout card = NativeUi.card(context);
        card.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 14), NativeUi.dp(context, 16), NativeUi.dp(context, 14));
        return card;
    }

    private static LinearLayout.LayoutParams bottom(Context context, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = NativeUi.dp(context, bottomDp); return params;
    }
}
