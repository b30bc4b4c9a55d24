/*
 * Builds the native settings detail screens, one page key at a time. create assembles a header
 * with an optional action button above a scrolling content column, then hands both to a Screen
 * that owns all rendering and network work for that page. Screen.load picks a request path for the
 * page and shows a loading row; on success it stores the body in pageData and dispatches to a
 * per-page renderer, while pages without a path are drawn locally as hub menus. Header taps go to
 * save or add handlers chosen by the page key, and many renderers pass the Screen itself to helper
 * classes that draw or save their own sections. A main-looper Handler runs delayed work such as
 * support chat polling, so destroy must be called when the screen is removed to stop callbacks,
 * polling and open dialogs.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screen factory, the per-page lookup tables (endpoint, title, actionLabel) and small
 * value converters; everything a page shows or does is selected by the page key string given to
 * create.
 */
final class NativeSettingsDetailView {
    /**
     * Navigation callbacks supplied by the host screen: close leaves this detail page, openPage
     * switches to another page key, and openFeedback opens the feedback entry linked from the
     * about page.
     */
    interface Actions {
        void close();
        void openPage(String page);
        void openFeedback();
    }

    private NativeSettingsDetailView() {}

    /**
     * Builds the view tree before any data arrives; the caller must still call load on the
     * returned Screen to fill the content column. When actionLabel gives no label, a blank 46dp
     * spacer takes the action's place on the right of the header.
     */
    static Screen create(Context ctx, NativeApiClient api, String page, Actions actions) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(NativeUi.screenBackground(ctx));
        LinearLayout header = NativeUi.detailHeader(ctx, title(page), actions::close);
        TextView action = null;
        String label = actionLabel(page);
        if (!label.isEmpty()) {
            // A bare plus sign is drawn at 25sp so it reads as an icon; word labels such as the
            // save label use 14sp.
            action = NativeUi.text(ctx, label, "+".equals(label) ? 25 : 14, NativeUi.ACCENT, true);
            action.setGravity(Gravity.CENTER);
            // Accessibility text: the accounts page describes adding a WeChat account, the other
            // plus pages describe adding a custom API, and save pages reuse the visible label.
            action.setContentDescription("settingsAccounts".equals(page)
                    ? "添加微信账号" : "+".equals(label) ? "自定义 API" : label);
            action.setBackground(NativeUi.glassRipple(ctx, NativeUi.CONTROL, 8));
            header.addView(action, new LinearLayout.LayoutParams(NativeUi.dp(ctx, 72), NativeUi.dp(ctx, 42)));
        } else header.addView(new View(ctx),
                new LinearLayout.LayoutParams(NativeUi.dp(ctx, 46), NativeUi.dp(ctx, 42)));
        root.addView(header);

        ScrollView scroll = new ScrollView(ctx);
        // fillViewport lets short content still stretch to the full height of the scroll area.
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(NativeUi.dp(ctx, 16), NativeUi.dp(ctx, 8),
                NativeUi.dp(ctx, 16), NativeUi.dp(ctx, 28));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll view all vertical space left below the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Screen screen = new Screen(ctx, root, api, page, content, action, actions);
        // The click listener is bound after construction so that taps reach this Screen's
        // onHeaderAction; when create added no action view, headerAction is null and nothing is
        // bound.
        screen.bindHeaderAction();
        return screen;
    }

    /**
     * Per-page controller holding the content column and all mutable state of one page. Most
     * fields are filled only by the renderer of a matching page and stay null on every other page,
     * which is why the save methods null-check the views they read.
     */
    static final class Screen {
        private final Context context;
        final View root;
        private final NativeApiClient api;
        private final String page;
        private final LinearLayout content;
        private final TextView headerAction;
        private final Actions actions;
        /**
         * Main-looper handler shared by the support chat poll, the QR poll and the delayed rename
         * dialog; destroy and the QR dialog's dismiss listener both clear every callback on it at
         * once.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Set once by destroy; async callbacks and scheduling methods check it first so a response
         * arriving after teardown does not touch views or queue more work.
         */
        private boolean destroyed;
        /**
         * Last successful response body. It starts as an empty object, so lookups such as the
         * personas array in showWechatPersonaPicker return null rather than failing before the
         * first load.
         */
        private JSONObject pageData = new JSONObject();
        /**
         * Number labels returned by stepperCard on the chat page; saveChat parses their text back,
         * so the label text is the only copy of the chosen value.
         */
        private TextView contextRounds;
        private TextView queueWait;
        /**
         * The two switches returned by NativePrivateReplyProgress.settingsCard; saveReply passes
         * them back to the same helper when saving.
         */
        private Switch replyProgress, innerAside;
        private Switch splitByNewline, typingDelay, typingIndicator,
                webImagePlugin, videoVisionPlugin, weatherPlugin, deepThinking, mergeTransferTurns;
        /**
         * Reply-mode helper created by renderReply; clearReplyMode closes it, and
         * saveReplySettings relies on it to send the reply payload.
         */
        private NativeReplyModeSettings replyMode;
        /**
         * Sliders created by sliderRow; each carries a SliderMeta tag that progressValue uses to
         * turn progress back into a setting value.
         */
        private SeekBar typingSpeed, randomMin, randomMax;
        private AlertDialog wechatQrDialog;
        /**
         * Counter that marks which QR login attempt is current. Any response or dialog callback
         * carrying an older number is ignored, and destroy bumps it so nothing pending still
         * matches.
         */
        private int wechatQrGeneration;
        private TextView wechatQrStatus;
        /**
         * Per-attempt QR login state, reset by showWechatQrDialog each time a new QR dialog opens.
         */
        private String wechatQrCode = "";
        private String wechatQrBaseUrl = "";
        private String wechatVerifyCode = "";
        /**
         * True while the verification code prompt is open, so repeated need_verifycode statuses do
         * not stack a second prompt.
         */
        private boolean waitingForVerifyCode;
        /**
         * Highest support chat message id already drawn; appendSupportChatMessages skips positive
         * ids at or below it, so the initial list, send responses and polls can overlap without
         * duplicate bubbles.
         */
        private int supportChatLastId;
        private boolean supportChatOnline;
        private ScrollView supportChatScroll;
        private LinearLayout supportChatMessageList;
        private EditText supportChatComposer;
        private TextView supportChatSend;
        /**
         * Kept as one Runnable instance so scheduleSupportChatPoll can remove a pending post
         * before adding a new one, leaving at most one poll queued.
         */
        private final Runnable supportChatPoll = this::pollSupportChat;
        /**
         * Index of the usage statement page to request; it starts at zero, and openUsagePage
         * changes it and reloads.
         */
        private int usageStatementPage;

        Screen(Context context, View root, NativeApiClient api, String page,
               LinearLayout content, TextView headerAction, Actions actions) {
            this.context = context; this.root = root; this.api = api; this.page = page;
            this.content = content; this.headerAction = headerAction; this.actions = actions;
        }

        void bindHeaderAction() {
            if (headerAction != null) NativeUi.clickable(headerAction, this::onHeaderAction);
        }

        /**
         * Teardown order matters: destroyed is set first so in-flight callbacks bail out, reply
         * mode is closed, the QR generation is bumped so pending QR work goes stale, all handler
         * callbacks are dropped, then the QR dialog is dismissed. The dialog's dismiss listener
         * still runs afterwards, but its generation check no longer matches, so it does not bump
         * the counter again.
         */
        void destroy() {
            destroyed = true; clearReplyMode();
            wechatQrGeneration++; handler.removeCallbacksAndMessages(null);
            if (wechatQrDialog != null) wechatQrDialog.dismiss();
            wechatQrDialog = null;
        }

        /**
         * Safe to call again for retry or after a save: each call clears the column, shows the
         * loading row and requests fresh data, and does nothing once the screen is destroyed.
         * NativeUsagePagination builds the path from endpoint(page), the page key and
         * usageStatementPage.
         */
        void load() {
            if (destroyed) return;
            content.removeAllViews();
            content.addView(NativeUi.loading(context, "正在读取设置…"));
            String path = NativeUsagePagination.pagePath(
                    endpoint(page), page, usageStatementPage);
            // When the path comes back empty, no request is made and the page is drawn by
            // renderLocal.
            if (path.isEmpty()) { renderLocal(); return; }
            api.get(path, response -> {
                // A response is dropped if the screen was destroyed or its root is no longer
                // attached to a parent, so late replies never draw into a page the user has left.
                if (destroyed || root.getParent() == null) return;
                content.removeAllViews();
                // On failure the column shows one red message ending in a retry hint; tapping it
                // runs load again, which replaces it with the loading row.
                if (!response.isSuccessful()) {
                    TextView error = NativeUi.text(context,
                            response.message("设置读取失败") + "\n点此重试", 14,
                            Color.rgb(230, 76, 103), false);
                    error.setGravity(Gravity.CENTER);
                    error.setPadding(20, 50, 20, 50);
                    NativeUi.clickable(error, this::load);
                    content.addView(error); return;
                }
                // Stored before rendering so handlers used later, such as the persona picker, can
                // read fields from the same response.
                pageData = response.data;
                renderResponse(response.data);
            });
        }

        /**
         * Routes the header button by page key. The seven keys here are exactly the ones
         * actionLabel labels, so pages without a label never reach this method. A null provider
         * opens the editor for a new entry, and the boolean selects the image-provider variant.
         */
        private void onHeaderAction() {
            if ("settingsChat".equals(page)) saveChat();
            else if ("settingsReply".equals(page)) saveReply();
            else if ("settingsPlugins".equals(page)) savePlugins();
            else if ("settingsWeather".equals(page)) saveWeather();
            else if ("settingsAccounts".equals(page)) startWechatLogin();
            else if ("settingsProviders".equals(page)) showProviderDialog(null, false);
            else if ("settingsImageProviders".equals(page)) showProviderDialog(null, true);
        }

        /**
         * Draws the four hub menus from fixed entries without a server request; each row navigates
         * with its key. Any other key that reached here gets a single card with the page title.
         */
        private void renderLocal() {
            content.removeAllViews();
            if ("settingsConnectionsHub".equals(page)) {
                addHubItem(R.drawable.ui_wechat, "微信账号",
                        "", "settingsAccounts");
                addHubItem(R.drawable.ui_qq, "QQ机器人",
                        "", "settingsQQRobot");
                addHubItem(0, "DeepSeek Harness",
                        "我的电脑 · 查看设备与授权", "settingsDeepSeekHarness");
            } else if ("settingsServicesHub".equals(page)) {
                addHubItem(R.drawable.ui_chat_provider, "对话服务商",
                        "平台线路与自定义 API", "settingsProviders");
                addHubItem(R.drawable.ui_image_provider, "生图服务商",
                        "平台生图线路与自定义 API", "settingsImageProviders");
                addHubItem(R.drawable.ui_voice, "语音服务",
                        "平台默认无需配置，可选自定义 API", "settingsVoiceService");
                addHubItem(R.drawable.ui_chat_provider, "服务器租借",
                        "",
                        "customApiRental");
                // The rental lookup is sent after the four service rows are added, so anything
                // appended to the column when it returns appears below them; handleCustomApiRental
                // is the method that appends the expiry notice.
                api.get(NativePayloadProtection.s(""),
                        new NativeSettingsRentalExpiryCallback(this));
            } else if ("settingsConversationHub".equals(page)) {
                addHubItem(R.drawable.ui_chat_settings, "对话设置",
                        "上下文、合并与消息行为", "settingsChat");
                addHubItem(R.drawable.ui_reply_settings, "回复设置",
                        "", "settingsReply");
                addHubItem(R.drawable.ui_image_provider, "MCP 插件",
                        "", "settingsPlugins");
            } else if ("settingsSystemHub".equals(page)) {
                addHubItem(-10, "主题",
                        "", "settingsTheme");
                addHubItem(-11, "设备管理",
                        "已登录设备与在线状态", "settingsDevices");
                addHubItem(-12, "使用权限",
                        "通知、麦克风与后台运行", "settingsPermissions");
                addHubItem(-13, "关于 星灵AI",
                        "", "settingsAbout");
                addHubItem(-7, "常见问题",
                        "查看使用指南与常见问题解答", "settingsSupport");
                addHubItem(-14, "退出登录",
                        "退出当前账户并清除本机登录状态", "logout");
            } else addInfo(title(page), "该设置已由软件原生界面接管，不会再切换到网页版布局。", null);
        }

        /**
         * NativeDeviceManagement gets the first chance at every response and returns true when it
         * has drawn the page itself; otherwise the page key selects a renderer, and a key with no
         * renderer falls into the final list branch.
         */
        private void renderResponse(JSONObject data) {
            if (NativeDeviceManagement.render(this, data)) return;
            if ("settingsAccountCenter".equals(page)) renderAccountCenter(data);
            else if ("settingsHelp".equals(page)) renderHelp(data);
            else if ("settingsSupport".equals(page)) renderSupport(data);
            else if ("settingsSupportChat".equals(page)) renderSupportChat(data);
            else if ("settingsUsage".equals(page)) { renderUsage(data); NativeUsagePagination.addControls(content, data, this); }
            else if ("settingsBillingRules".equals(page)) renderBillingRules(data);
            else if ("settingsRedeem".equals(page)) renderRedeem(data);
            else if ("settingsOrders".equals(page)) renderOrders(data);
            else if ("settingsSecurity".equals(page)) renderSecurity(data);
            else if ("settingsChat".equals(page)) renderChat(data.optJSONObject("chat"));
            else if ("settingsReply".equals(page)) renderReply(data);
            else if ("settingsPlugins".equals(page)) renderPlugins(data.optJSONObject("reply"));
            else if ("settingsWeather".equals(page)) renderWeather(data);
            else if ("settingsAbout".equals(page)) renderAbout(data);
            else {
                // Accounts read the accounts array, both provider pages read providers; a missing
                // array or any other key ends in a generic status card.
                JSONArray items = "settingsAccounts".equals(page) ? data.optJSONArray("accounts")
                        : ("settingsProviders".equals(page) || "settingsImageProviders".equals(page))
                        ? data.optJSONArray("providers") : null;
                if (items != null) renderItems(items);
                else addInfo(title(page), "设置已读取，当前状态正常", null);
            }
        }

        /**
         * Builds the balance summary card from server-formatted display strings, then the
         * navigation rows and a rules card. The plan balance shows the unlimited label when
         * unlimited is true; otherwise the raw remaining value, with a missing or JSON null value
         * shown as 0 (remaining 25 shows 25, absent shows 0).
         */
        private void renderAccountCenter(JSONObject data) {
            String username = data.optString("username", "").trim();
            JSONObject subscription = data.optJSONObject("subscription");
            if (subscription == null) subscription = new JSONObject();
            boolean unlimited = data.optBoolean("subscription_chat_unlimited", false);
            Object remaining = data.opt("subscription_chat_remaining");
            String subscriptionBalance = unlimited ? "无限" :
                    remaining != null && !JSONObject.NULL.equals(remaining)
                            ? String.valueOf(remaining) : "0";
            String planName = subscription.optString("plan_name", "").trim();
            // An active plan with a blank name shows a generic active label; an inactive plan
            // shows the no-plan label whatever its name.
            String plan = subscription.optBoolean("active", false)
                    ? (planName.isEmpty() ? "套餐生效中" : planName)
                    : "当前没有生效套餐";
            LinearLayout hero = SettingsGlassMaterial.detailCard(context);
            hero.setPadding(dp(16), dp(15), dp(16), dp(16));
            hero.addView(NativeUi.text(context, username.isEmpty() ? "我的账户"
                    : "账号 " + username, 19, NativeUi.TEXT, true));
            TextView planText = NativeUi.text(context, plan, 12, NativeUi.CYAN, false);
            planText.setPadding(0, dp(6), 0, dp(14));
            hero.addView(planText);
            addBalanceLine(hero, "现金余额",
                    data.optString("cash_balance_display", "¥0.00"),
                    "用于充值及明确支持现金的功能");
            addBalanceLine(hero, "长期星灵币",
                    data.optString("tokens_display", "0"),
                    "可用于聊天、语音、生图及其他付费功能");
            addBalanceLine(hero, "聊天星灵币",
                    data.optString("chat_dedicated_balance_display", "0"),
                    "仅用于聊天，不能抵扣语音");
            addBalanceLine(hero, "当前套餐余额", subscriptionBalance,
                    "套餐仅用于聊天，额度按套餐周期恢复");
            content.addView(hero, bottom(12));

            TextView recharge = SettingsGlassMaterial.detailButton(context,
                    "进入充值中心", 180);
            recharge.setContentDescription("进入原生充值中心");
            // The recharge button does not load anything here; it only asks the host to open the
            // settingsRecharge page.
            NativeUi.clickable(recharge, () -> actions.openPage("settingsRecharge"));
            content.addView(recharge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            addHubItem(R.drawable.ic_account_usage, "消费明细",
                    "聊天、语音、生图与主动消息消耗", "settingsUsage");
            addHubItem(R.drawable.ic_account_billing, "计费规则",
                    "",
                    "settingsBillingRules");
            addHubItem(R.drawable.ic_account_api, "自定义 API",
                    "平台线路与用户自定义服务商", "settingsProviders");
            addHubItem(R.drawable.ic_account_redeem, "兑换码",
                    "", "settingsRedeem");
            addHubItem(R.drawable.ic_account_orders, "最近订单",
                    "查看充值项目、状态与支付时间", "settingsOrders");
            addHubItem(R.drawable.ic_account_security, "账号安全",
                    "",
                    "settingsSecurity");
            addInfo("余额使用规则",
                    "现金余额和长期星灵币可用于语音等付费功能；聊天星灵币与套餐余额只能用于聊天。",
                    null);
        }

        private void openCheckin() { actions.openPage("settingsCheckin"); }

        /**
         * One balance row: the name takes the remaining width on the left and the value sits on
         * the right, with the hint below. A null or blank value is shown as 0 so the row never has
         * an empty value slot.
         */
        private void addBalanceLine(LinearLayout card, String name,
                                    String value, String hint) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0, dp(9), 0, dp(9));
            LinearLayout line = new LinearLayout(context); line.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(NativeUi.text(context, name, 13, NativeUi.MUTED, false),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            line.addView(NativeUi.text(context, value == null || value.trim().isEmpty() ? "0" : value,
                    18, NativeUi.TEXT, true));
            row.addView(line);
            TextView hint_view = NativeUi.text(context, hint, 11, NativeUi.MUTED, false);
            hint_view.setPadding(0, dp(4), 0, 0); row.addView(hint_view); card.addView(row);
        }
        /**
         * support_enabled defaults to true and operator_online to false, so a body without either
         * field shows the offline message; a disabled support center shows its own message
         * whatever the online flag says.
         */
        private void renderHelp(JSONObject data) {
            boolean enabled = data.optBoolean("support_enabled", true);
            boolean online = data.optBoolean("operator_online", false);
            addInfo("使用帮助", enabled ? online
                    ? "客服当前在线 · 以下内容由平台后台实时更新"
                    : "客服当前离线 · 以下内容由平台后台实时更新"
                    : "客服中心暂未开放，常见问题仍可正常查看", null);
            renderSupportFaqs(data.optJSONArray("faqs"));
        }

        /**
         * Turns each FAQ into a collapsible card whose answer starts hidden. Null entries and
         * entries with a blank question or answer are skipped; a missing or empty list shows one
         * card that reloads the page when tapped.
         */
        private void renderSupportFaqs(JSONArray faqs) {
            if (faqs == null || faqs.length() == 0) {
                addInfo("暂无常见问题",
                        "",
                        this::load);
                return;
            }
            for (int i = 0; i < faqs.length(); i++) {
                JSONObject item = faqs.optJSONObject(i); if (item == null) continue;
                String question = item.optString("question", "").trim();
                String answer = item.optString("answer", "").trim();
                if (question.isEmpty() || answer.isEmpty()) continue;

                LinearLayout card = SettingsGlassMaterial.detailCard(context);
                card.setPadding(dp(15), dp(13), dp(15), dp(13));
                LinearLayout line = new LinearLayout(context);
                line.setGravity(Gravity.CENTER_VERTICAL);
                line.addView(NativeUi.text(context, question, 15, NativeUi.TEXT, true),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView chevron = NativeUi.text(context, "⌄", 19, NativeUi.ACCENT, true);
                chevron.setGravity(Gravity.CENTER); line.addView(chevron,
                        new LinearLayout.LayoutParams(dp(34), dp(38))); card.addView(line);
                LinearLayout answerPanel = new LinearLayout(context);
                answerPanel.setOrientation(LinearLayout.VERTICAL);
                answerPanel.setVisibility(View.GONE); answerPanel.setPadding(0, dp(11), 0, 0);
                TextView answerText = NativeUi.text(context, answer, 13, NativeUi.MUTED, false);
                answerText.setLineSpacing(0, 1.22f); answerPanel.addView(answerText);
                String realAnswerUrl = item.optString("link_url", "").trim();
                String answerButtonLabel = item.optString("link_text", "").trim();
                // A link button is added to the answer only when the trimmed URL begins with one
                // of the two accepted prefixes and a button label is present; otherwise the answer
                // is text only.
                if ((realAnswerUrl.startsWith(NativePayloadProtection.s(""))
                        || realAnswerUrl.startsWith(NativePayloadProtection.s("")))
                        && !answerButtonLabel.isEmpty()) {
                    TextView answerLink = SettingsGlassMaterial.detailButton(context, answerButtonLabel, 140);
                    NativeUi.styleSecondaryButton(context, answerLink, 8);
                    NativeUi.clickable(answerLink, () -> {
                        // If no app can open the URL, startActivity throws and a short toast is
                        // shown instead of crashing.
                        try { context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(realAnswerUrl))); }
                        catch (Exception exception) { Toast.makeText(context, "暂时无法打开链接",
                                Toast.LENGTH_SHORT).show(); }
                    });
                    LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
                    linkParams.topMargin = dp(12); answerPanel.addView(answerLink, linkParams);
                }
                card.addView(answerPanel);
                card.setContentDescription("帮助：" + question);
                // Only the question line toggles, not the whole card, so taps on the link button
                // inside the answer panel do not collapse it; the chevron text flips to match the
                // new state.
                NativeUi.clickable(line, () -> {
                    boolean visible = answerPanel.getVisibility() == View.VISIBLE;
                    answerPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
                    chevron.setText(visible ? "⌄" : "⌃");
                });
                content.addView(card, bottom(9));
            }
        }

        private void openSupportChatOrSecurity(boolean bound) {
            actions.openPage(bound ? "settingsSupportChat" : "settingsSecurity");
        }

        private void openSecurity() { actions.openPage("settingsSecurity"); }

        private void openSecurityFromDialog(DialogInterface dialog, int which) {
            actions.openPage("settingsSecurity");
        }

        private void styleShownDialog(AlertDialog dialog, DialogInterface shown) {
            styleDialog(dialog);
        }

        /**
         * Without a bound email only the status card and a card leading to the security page are
         * shown, and no polling starts. With one, it builds a 430dp chat history, resets
         * supportChatLastId to 0 so the first batch is drawn in full, then adds the composer and
         * send button and starts the 3-second poll.
         */
        private void renderSupportChat(JSONObject data) {
            NativeSupportTabs.add(context, content, actions, true);
            supportChatOnline = data.optBoolean("operator_online", false);
            boolean bound = data.optBoolean("email_bound", false);
            addInfo("客服咨询", supportChatOnline
                            ? "客服当前在线，可以直接发送消息"
                            : "客服当前离线，消息会保存为留言，回复后通过邮箱通知",
                    null);
            if (!bound) {
                addInfo("需要绑定邮箱", "发送消息前请先在账号安全中绑定并验证邮箱。",
                        () -> actions.openPage("settingsSecurity"));
                return;
            }
            LinearLayout conversation = SettingsGlassMaterial.detailCard(context);
            conversation.setOrientation(LinearLayout.VERTICAL);
            conversation.setPadding(dp(10), dp(10), dp(10), dp(10));
            conversation.addView(NativeUi.text(context, "聊天记录", 14, NativeUi.TEXT, true));
            supportChatScroll = new ScrollView(context);
            supportChatScroll.setFillViewport(false);
            supportChatScroll.setNestedScrollingEnabled(false);
            // While a finger is down in the history, the outer page scroll view is told not to
            // intercept, so the drag scrolls the chat list instead of the page; release or cancel
            // hands control back. Returning false keeps the inner ScrollView's own scrolling.
            supportChatScroll.setOnTouchListener((view, event) -> {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    if (view.getParent() != null) view.getParent()
                            .requestDisallowInterceptTouchEvent(true);
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    if (view.getParent() != null) view.getParent()
                            .requestDisallowInterceptTouchEvent(false);
                }
                return false;
            });
            supportChatScroll.setBackground(
                    SettingsGlassMaterial.panel(context, 8, false));
            supportChatMessageList = new LinearLayout(context);
            supportChatMessageList.setOrientation(LinearLayout.VERTICAL);
            supportChatMessageList.setPadding(dp(4), dp(5), dp(4), dp(5));
            supportChatScroll.addView(supportChatMessageList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            conversation.addView(supportChatScroll,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(430)));
            content.addView(conversation, bottom(9));
            supportChatLastId = 0;
            appendSupportChatMessages(data.optJSONArray("messages"), true);

            supportChatComposer = input("输入要咨询的问题", "");
            supportChatComposer.setMinLines(3);
            supportChatComposer.setMaxLines(7);
            supportChatComposer.setGravity(Gravity.TOP);
            content.addView(supportChatComposer, bottom(8));
            supportChatSend = SettingsGlassMaterial.detailButton(context,
                    supportChatOnline ? "发送给在线客服" : "发送留言", 180);
            NativeUi.clickable(supportChatSend, this::sendSupportChatMessage);
            content.addView(supportChatSend, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            scheduleSupportChatPoll();
        }

        /**
         * Appends message bubbles and moves supportChatLastId to the highest id seen. Messages
         * with id 0 or no id are always added because the skip needs a positive id. Example: with
         * lastId 7 and ids 6, 7, 8, 0, bubbles for 8 and 0 are added and lastId becomes 8.
         */
        private void appendSupportChatMessages(JSONArray messages, boolean scrollToEnd) {
            if (messages == null || supportChatMessageList == null) return;
            for (int index = 0; index < messages.length(); index++) {
                JSONObject item = messages.optJSONObject(index);
                if (item == null) continue;
                int id = item.optInt("id", 0);
                if (id > 0 && id <= supportChatLastId) continue;
                // A missing sender counts as the bot; only user and admin get their own labels,
                // and the user's label and timestamp are styled differently from the others.
                String sender = item.optString("sender", "bot");
                String label = "user".equals(sender) ? "我"
                        : "admin".equals(sender) ? "在线客服" : "客服助手";
                String body = item.optString("body", "").trim();
                // A blank body falls back to the type field, and a missing type to a generic
                // message label, so a bubble always has text.
                if (body.isEmpty()) body = item.optString("type", "消息");
                LinearLayout bubble = new LinearLayout(context);
                bubble.setOrientation(LinearLayout.VERTICAL);
                bubble.setPadding(dp(10), dp(9), dp(10), dp(9));
                bubble.addView(NativeUi.text(context, label, 12,
                        "user".equals(sender) ? NativeUi.ACCENT : NativeUi.CYAN, true));
                TextView bodyText = NativeUi.text(context, body, 14, NativeUi.TEXT, false);
                bodyText.setPadding(0, dp(4), 0, 0);
                bodyText.setLineSpacing(0, 1.18f);
                bubble.addView(bodyText);
                TextView timeText = NativeUi.text(context,
                        item.optString("display_time", ""), 10, NativeUi.MUTED, false);
                timeText.setGravity("user".equals(sender) ? Gravity.END : Gravity.START);
                timeText.setPadding(0, dp(4), 0, 0);
                bubble.addView(timeText);
                supportChatMessageList.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (id > supportChatLastId) supportChatLastId = id;
            }
            if (scrollToEnd && supportChatScroll != null) {
                // Scrolling is posted so it runs after layout has measured the new bubbles;
                // scrolling right away would stop short of them.
                supportChatScroll.post(() -> supportChatScroll.fullScroll(View.FOCUS_DOWN));
            }
        }

        /**
         * Disables the send button while the request is out. A failure carrying need_email opens
         * the security page instead of a toast. On success the composer is cleared and the
         * returned messages appended, which raises supportChatLastId so the next poll does not
         * draw them again.
         */
        private void sendSupportChatMessage() {
            if (supportChatComposer == null || supportChatSend == null) return;
            String message = supportChatComposer.getText().toString().trim();
            if (message.isEmpty()) { supportChatComposer.setError("请输入消息"); return; }
            JSONObject payload = new JSONObject();
            try { payload.put("message", message); } catch (Exception ignore) {}
            supportChatSend.setEnabled(false);
            supportChatSend.setText("发送中...");
            api.post(NativePayloadProtection.s(""),
                    payload, response -> {
                if (destroyed || supportChatSend == null) return;
                supportChatSend.setEnabled(true);
                // The idle label is chosen from the current online state, which polling may have
                // changed while the send was in flight.
                supportChatSend.setText(supportChatOnline ? "发送给在线客服" : "发送留言");
                if (!response.isSuccessful()) {
                    if (response.data.optBoolean("need_email", false)) openSecurity();
                    else Toast.makeText(context, response.message("发送失败"),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                supportChatComposer.setText("");
                appendSupportChatMessages(response.data.optJSONArray("messages"), true);
                Toast.makeText(context, supportChatOnline ? "消息已发送" : "留言已保存",
                        Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Removes any queued poll before posting a new one 3000 ms later, so repeated calls never
         * stack; nothing is posted after destroy or on any page but the chat page.
         */
        private void scheduleSupportChatPoll() {
            handler.removeCallbacks(supportChatPoll);
            if (!destroyed && "settingsSupportChat".equals(page))
                handler.postDelayed(supportChatPoll, 3000L);
        }

        /**
         * Asks for messages after supportChatLastId, clamped at zero, and reschedules whenever its
         * callback runs, failure included. A missing online flag keeps the previous state. The
         * send label is refreshed only while the button is enabled, so a send in progress keeps
         * its sending text.
         */
        private void pollSupportChat() {
            if (destroyed || !"settingsSupportChat".equals(page)
                    || supportChatMessageList == null) return;
            api.get(NativePayloadProtection.s("")
                            + Math.max(0, supportChatLastId), response -> {
                if (!destroyed && response.isSuccessful()) {
                    supportChatOnline = response.data.optBoolean("operator_online",
                            supportChatOnline);
                    appendSupportChatMessages(response.data.optJSONArray("messages"), true);
                    if (supportChatSend != null && supportChatSend.isEnabled())
                        supportChatSend.setText(supportChatOnline
                                ? "发送给在线客服" : "发送留言");
                }
                scheduleSupportChatPoll();
            });
        }

        /**
         * Shows a summary card and one card per usage item. The total arrives in hundredths and is
         * divided by 100 with two decimals, so 12345 displays as 123.45; a missing summary counts
         * as zero items and 0.00.
         */
        private void renderUsage(JSONObject data) {
            JSONObject summary = data.optJSONObject("summary"); if (summary == null) summary = new JSONObject();
            addInfo("消费汇总", "共 " + summary.optInt("total_count", 0) + " 笔 · "
                    + String.format(Locale.CHINA, "%.2f",
                    summary.optInt("total_token_hundredths", 0) / 100.0) + " 星灵币", null);
            JSONArray items = data.optJSONArray("items");
            if (items == null || items.length() == 0) {
                addInfo("暂无消费明细", "使用平台聊天、语音、生图或主动消息后会在这里记录。",
                        this::load);
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                // Each line is added only when its field is non-blank: amount and time first, then
                // channel with provider on the same line, then the settlement text on a line of
                // its own.
                String detail = item.optString("amount_display", "0.00 星灵币")
                        + " · " + item.optString("created_at", "");
                String channel = item.optString("channel", "").trim();
                String provider = item.optString("provider", "").trim();
                String settlement = item.optString("settlement_display", "").trim();
                if (!channel.isEmpty()) detail += "\n通道 " + channel;
                if (!provider.isEmpty()) detail += " · 服务商 " + provider;
                if (!settlement.isEmpty()) detail += "\n" + settlement;
                addInfo(item.optString("label", "平台消费"), detail, null);
            }
        }

        /**
         * The code field is limited to 100 characters. An empty value only sets a field error;
         * otherwise the button is disabled until the reply arrives. The toast prefers the server's
         * message over the fallback, and a successful redeem clears the field.
         */
        private void renderRedeem(JSONObject data) {
            addInfo("兑换码", data.optString("message", "输入兑换码后核对到账结果。"), null);
            EditText code = input("请输入兑换码", ""); code.setSingleLine(true);
            code.setFilters(new android.text.InputFilter[]{
                    new android.text.InputFilter.LengthFilter(100)});
            content.addView(code, bottom(10));
            TextView redeem = SettingsGlassMaterial.detailButton(context, "立即兑换", 160);
            NativeUi.clickable(redeem, () -> {
                String value = code.getText().toString().trim();
                if (value.isEmpty()) { code.setError("请输入兑换码"); return; }
                JSONObject payload = new JSONObject(); try { payload.put("code", value); } catch (Exception ignore) {}
                redeem.setEnabled(false);
                api.post(NativePayloadProtection.s(""),
                        payload, response -> {
                    redeem.setEnabled(true);
                    Toast.makeText(context, response.data.optString("message",
                            response.message("兑换失败")), Toast.LENGTH_LONG).show();
                    if (response.isSuccessful()) code.setText("");
                });
            });
            content.addView(redeem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }

        /**
         * Each order becomes a card with amount and status, payment and time, and the trade number
         * on three lines; missing fields leave blanks rather than hiding the line.
         */
        private void renderOrders(JSONObject data) {
            JSONArray orders = data.optJSONArray("orders");
            if (orders == null || orders.length() == 0) { addInfo("暂无订单", "充值或购买套餐后会在这里显示最近订单。", this::load); return; }
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i); if (order == null) continue;
                String sub = order.optString("amount", "") + " · " + order.optString("status", "")
                        + "\n" + order.optString("payment", "") + " · " + order.optString("time", "")
                        + "\n订单号 " + order.optString("trade_no", "");
                addInfo(order.optString("name", "订单"), sub, null);
            }
        }

        /**
         * The email bind form appears only when no email is bound. The send-code button posts
         * purpose bind_email with the typed address; the bind button posts address and code and
         * reloads on success, so the page redraws in its bound state without the form. The
         * password card is always shown.
         */
        private void renderSecurity(JSONObject data) {
            boolean bound = data.optBoolean("email_bound", false);
            addInfo("登录账号", data.optString("username", ""), null);
            addInfo("邮箱", bound ? "已绑定 " + data.optString("email", "") : "", null);
            addInfo("手机号", data.optBoolean("phone_bound", false) ? "已绑定 " + data.optString("phone", "") : "未绑定", null);
            if (!bound) {
                EditText email = input("请输入有效邮箱", "");
                // The numeric code field shares a row with the 118dp send-code button and takes
                // the remaining width.
                EditText code = input("", ""); code.setSingleLine(true); code.setInputType(InputType.TYPE_CLASS_NUMBER);
                LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(code, new LinearLayout.LayoutParams(0, dp(50), 1));
                TextView sendEmailCode = SettingsGlassMaterial.detailButton(context, "发送验证码", 112);
                NativeUi.styleSecondaryButton(context, sendEmailCode, 8);
                LinearLayout.LayoutParams sendEmailCodeParams = new LinearLayout.LayoutParams(dp(118), dp(46));
                sendEmailCodeParams.leftMargin = dp(8); row.addView(sendEmailCode, sendEmailCodeParams);
                content.addView(email, bottom(8)); content.addView(row, bottom(8));
                NativeUi.clickable(sendEmailCode, () -> {
                    JSONObject payload = new JSONObject();
                    try { payload.put("purpose", "bind_email"); payload.put("target", email.getText().toString().trim()); } catch (Exception ignore) {}
                    sendEmailCode.setEnabled(false);
                    api.post(NativePayloadProtection.s(""),
                            payload, response -> {
                        sendEmailCode.setEnabled(true);
                        Toast.makeText(context, response.data.optString("message",
                                response.message("验证码发送失败")), Toast.LENGTH_LONG).show();
                    });
                });
                TextView bind = SettingsGlassMaterial.detailButton(context, "验证并绑定邮箱", 180);
                NativeUi.clickable(bind, () -> {
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("email", email.getText().toString().trim());
                        payload.put("code", code.getText().toString().trim());
                    } catch (Exception ignore) {}
                    bind.setEnabled(false);
                    api.post(NativePayloadProtection.s(""),
                            payload, response -> {
                        bind.setEnabled(true);
                        Toast.makeText(context, response.data.optString("message",
                                response.message("邮箱绑定失败")), Toast.LENGTH_LONG).show();
                        if (response.isSuccessful()) load();
                    });
                });
                content.addView(bind, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            }
            LinearLayout password = SettingsGlassMaterial.detailCard(context);
            password.setPadding(dp(14), dp(14), dp(14), dp(14));
            password.addView(NativeUi.text(context, "修改登录密码", 16, NativeUi.TEXT, true));
            EditText oldPassword = passwordInput("原密码");
            EditText newPassword = passwordInput("");
            EditText confirmPassword = passwordInput("再次输入新密码");
            password.addView(oldPassword, bottom(8));
            password.addView(newPassword, bottom(8));
            password.addView(confirmPassword, bottom(10));
            TextView save = SettingsGlassMaterial.detailButton(context, "修改密码", 160);
            NativeUi.clickable(save, () -> {
                JSONObject payload = new JSONObject();
                try {
                    // Password fields are sent as typed, while the email and code above are
                    // trimmed before sending.
                    payload.put("old_password", oldPassword.getText().toString());
                    payload.put("new_password", newPassword.getText().toString());
                    payload.put("new_password_confirm", confirmPassword.getText().toString());
                } catch (Exception ignore) {}
                save.setEnabled(false);
                api.post(NativePayloadProtection.s(""),
                        payload, response -> {
                    save.setEnabled(true);
                    Toast.makeText(context, response.data.optString("message",
                            response.message("密码修改失败")), Toast.LENGTH_LONG).show();
                    // All three password fields are cleared only on success, so a failed change
                    // keeps what the user typed for correction.
                    if (response.isSuccessful()) { oldPassword.setText(""); newPassword.setText(""); confirmPassword.setText(""); }
                });
            });
            password.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            LinearLayout.LayoutParams passwordParams = bottom(12);
            passwordParams.topMargin = dp(14);
            content.addView(password, passwordParams);
        }
        /**
         * Masked single-line field used for the three password entries.
         */
        private EditText passwordInput(String hint) {
            EditText input = input(hint, ""); input.setSingleLine(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            return input;
        }

        /**
         * NativeProviderActions may draw the list itself and return true; otherwise the accounts
         * page goes to the WeChat list. Provider rows show a model count and a source label, and
         * only providers not managed by the platform can be tapped to open the editor with that
         * item.
         */
        private void renderItems(JSONArray items) {
            if (NativeProviderActions.render(this, items)) return;
            if ("settingsAccounts".equals(page)) { renderWechatAccounts(items); return; }
            boolean providers = "settingsProviders".equals(page) || "settingsImageProviders".equals(page);
            if (items.length() == 0) {
                addInfo(title(page), providers
                        ? "当前没有已配置项目，点击右上角 + 添加自定义 API"
                        : "当前没有已配置项目", null);
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                // The row title is the first non-blank of name, display name, nickname and id, and
                // falls back to a placeholder when all are blank.
                String name = first(item, "name", "display_name", "nickname", "id");
                String subtitle = "已配置";
                String info;
                if (providers) {
                    // A missing models array counts as zero, so a provider with no models shows 0
                    // models rather than failing.
                    int modelCount = item.optJSONArray("models") == null ? 0 : item.optJSONArray("models").length();
                    info = item.optBoolean("managed_by_platform", false)
                            ? modelCount + " 个模型 · 平台统一路由"
                            : modelCount + " 个模型 · " + ("custom".equals(item.optString("preset")) ? "自定义 API" : "已配置");
                } else info = first(item, "status", NativePayloadProtection.s(""),
                        "account_id", "model");
                Runnable action = providers && !item.optBoolean("managed_by_platform", false) ?
                        () -> showProviderDialog(item, "settingsImageProviders".equals(page)) : null;
                addInfo(name.isEmpty() ? "未命名" : name,
                        info.isEmpty() ? subtitle : info, action);
            }
        }

        /**
         * The list shown comes from NativeLocalWechat.accounts, given this Screen and the server
         * array. Each account card is titled by its note, or by the first 12 characters of its bot
         * id, shows online state and linked persona, opens the management dialog on tap, and is
         * passed to NativeLocalWechat.watchAccount.
         */
        private void renderWechatAccounts(JSONArray serverAccounts) {
            JSONArray accounts = NativeLocalWechat.accounts(this, serverAccounts);
            if (accounts.length() == 0) {
                addInfo("还没有微信账号",
                        "",
                        this::startWechatLogin);
                return;
            }
            for (int index = 0; index < accounts.length(); index++) {
                JSONObject item = accounts.optJSONObject(index);
                if (item == null) continue;
                String botId = item.optString("bot_id", "").trim();
                String note = item.optString("note", "").trim();
                // A bot id of 16 characters shows only its first 12; a shorter id is shown whole,
                // and an empty one gets the unnamed label.
                String title = botId.isEmpty() ? "未命名"
                        : "账号 " + botId.substring(0, Math.min(12, botId.length()));
                String personaId = item.optString("linked_persona_id", "").trim();
                String personaName = item.optString("linked_persona_name", "").trim();
                // When the persona has no name, its id is shown in its place.
                if (personaName.isEmpty()) personaName = personaId;
                String state = (item.optBoolean("online", false) ? "在线" : "离线")
                        + (personaId.isEmpty() ? " · 当前未连接人设"
                        : " · 当前连接：" + personaName) + " · 点击管理";
                addInfo(note.isEmpty() ? title : note, state,
                        () -> showWechatAccountDialog(item));
                NativeLocalWechat.watchAccount(this, item);
            }
        }

        /**
         * The account id is the first non-blank of five keys; if all are blank, a toast appears
         * and no dialog opens. Each button dismisses this dialog before opening its next step, so
         * only one of these dialogs is on screen at a time.
         */
        private void showWechatAccountDialog(JSONObject account) {
            String accountId = first(account, "account_id", "bot_id", "id",
                    "wxid", "user_id");
            if (accountId.isEmpty()) {
                Toast.makeText(context, "账号标识无效，请刷新后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            String note = account.optString("note", "").trim();
            String personaId = account.optString("linked_persona_id", "").trim();
            String personaName = account.optString("linked_persona_name", "").trim();
            if (personaName.isEmpty()) personaName = personaId;
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(20), dp(6), dp(20), dp(20));
            TextView sectionTitle = NativeUi.text(context, "连接管理", 12,
                    NativeUi.MUTED, true);
            sectionTitle.setPadding(dp(2), 0, dp(2), dp(10));
            body.addView(sectionTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView connectedPersona = NativeUi.text(context,
                    personaId.isEmpty() ? "当前未连接人设" : "当前连接：" + personaName,
                    14, personaId.isEmpty() ? NativeUi.MUTED : NativeUi.ACCENT, true);
            connectedPersona.setPadding(dp(12), dp(11), dp(12), dp(11));
            connectedPersona.setBackground(NativeUi.glassRipple(
                    context, NativeUi.CONTROL, 8));
            body.addView(connectedPersona, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView accountNote = NativeUi.text(context,
                    (note.isEmpty() ? "微信账号" : note) + " · " + accountId,
                    12, NativeUi.MUTED, false);
            accountNote.setPadding(0, dp(10), 0, dp(12));
            body.addView(accountNote, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView personaButton = SettingsGlassMaterial.detailButton(context,
                    personaId.isEmpty() ? "选择连接人设" : "切换连接人设", 168);
            personaButton.setBackground(NativeUi.glassRipple(
                    context, NativeUi.ACCENT, 8));
            body.addView(personaButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            TextView renameButton = SettingsGlassMaterial.detailButton(context, "修改账号备注", 168);
            NativeUi.styleSecondaryButton(context, renameButton, 8);
            LinearLayout.LayoutParams renameParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            renameParams.topMargin = dp(9);
            body.addView(renameButton, renameParams);

            TextView unlinkButton = SettingsGlassMaterial.detailButton(context, "退出微信登录", 168);
            unlinkButton.setTextColor(Color.rgb(244, 107, 130));
            NativeUi.styleSecondaryButton(context, unlinkButton, 8);
            LinearLayout.LayoutParams unlinkParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            unlinkParams.topMargin = dp(9);
            body.addView(unlinkButton, unlinkParams);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCustomTitle(dialogTitle("微信账号"))
                    .setView(body)
                    .setNegativeButton("关闭", null)
                    .create();
            // Copied into a variable that is never reassigned so the unlink lambda can capture it,
            // since personaName was reassigned above.
            String finalPersonaName = personaName;
            NativeUi.clickable(personaButton, () -> {
                dialog.dismiss(); showWechatPersonaPicker(account);
            });
            NativeUi.clickable(renameButton, () -> {
                dialog.dismiss(); showAccountRenameDialog(account);
            });
            NativeUi.clickable(unlinkButton, () -> {
                dialog.dismiss();
                confirmWechatUnlink(accountId, finalPersonaName);
            });
            // Styling runs in the show listener because the dialog window and its buttons are only
            // ready once the dialog is shown.
            dialog.setOnShowListener(ignored -> styleDialog(dialog));
            dialog.show();
        }

        /**
         * Personas come from pageData, the last response loaded for this page; with none, a toast
         * appears and nothing opens. Entries without a persona id are skipped, the currently
         * linked persona is highlighted and not tappable, and tapping any other entry starts the
         * switch. The list scrolls inside a fixed 360dp area.
         */
        private void showWechatPersonaPicker(JSONObject account) {
            String accountId = first(account, "account_id", "bot_id",
                    "id", "wxid", "user_id");
            String currentPersonaId = account.optString(
                    "linked_persona_id", "").trim();
            String currentPersonaName = account.optString(
                    "linked_persona_name", "").trim();
            JSONArray personas = pageData.optJSONArray("personas");
            if (personas == null || personas.length() == 0) {
                Toast.makeText(context, "当前没有可连接的人设，请先创建角色",
                        Toast.LENGTH_LONG).show();
                return;
            }
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(20), dp(4), dp(20), dp(10));
            TextView hint = NativeUi.text(context,
                    currentPersonaId.isEmpty() ? "选择后，这个微信收到的消息会进入对应人设。"
                            : "选择新人设后会自动解除当前连接。",
                    12, NativeUi.MUTED, false);
            hint.setPadding(dp(2), 0, dp(2), dp(12));
            body.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            for (int index = 0; index < personas.length(); index++) {
                JSONObject item = personas.optJSONObject(index);
                String personaId = item == null ? "" : item.optString(
                        "persona_id", "").trim();
                String personaName = item == null ? "" : item.optString(
                        "persona_name", "").trim();
                if (personaId.isEmpty()) continue;
                boolean selected = personaId.equals(currentPersonaId);
                TextView option = NativeUi.text(context,
                        (personaName.isEmpty() ? personaId : personaName)
                                + (selected ? "\n已连接" : "\n点击切换到此人设"),
                        14, selected ? NativeUi.ACCENT : NativeUi.TEXT, true);
                option.setContentDescription("连接人设："
                        + (personaName.isEmpty() ? personaId : personaName)
                        + (selected ? "，当前已连接" : ""));
                option.setGravity(Gravity.CENTER_VERTICAL);
                option.setPadding(dp(16), dp(11), dp(16), dp(11));
                option.setLineSpacing(0, 1.08f);
                option.setBackground(NativeUi.glassRipple(
                        context, selected ? NativeUi.PANEL_STRONG
                                : NativeUi.CONTROL, 8));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62));
                // The gap is added only when a row already exists, so the first shown row has no
                // top margin even if earlier entries were skipped.
                if (list.getChildCount() > 0) params.topMargin = dp(9);
                list.addView(option, params);
                if (!selected) NativeUi.clickable(option, () ->
                        requestWechatPersonaSwitch(accountId, currentPersonaId,
                                currentPersonaName, item));
            }
            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(360)));
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCustomTitle(dialogTitle(currentPersonaId.isEmpty()
                            ? "选择连接人设" : "切换连接人设"))
                    .setView(body).setNegativeButton("取消", null).create();
            dialog.setOnShowListener(ignored -> styleDialog(dialog));
            dialog.show();
        }

        /**
         * With no persona linked, the save runs at once; otherwise a confirmation dialog names the
         * old and new persona, each falling back to its id, and saves only when confirmed. A
         * target without an id does nothing.
         */
        private void requestWechatPersonaSwitch(String accountId,
                                                String currentPersonaId,
                                                String currentName,
                                                JSONObject target) {
            String targetId = target == null ? "" : target.optString(
                    "persona_id", "").trim();
            String targetName = target == null ? "" : target.optString(
                    "persona_name", "").trim();
            if (targetId.isEmpty()) return;
            if (currentPersonaId.isEmpty()) {
                saveWechatPersona(accountId, targetId); return;
            }
            String oldName = currentName.isEmpty() ? currentPersonaId : currentName;
            String newName = targetName.isEmpty() ? targetId : targetName;
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCustomTitle(dialogTitle("确认切换"))
                    .setMessage("将自动断开「" + oldName + ""
                            + newName + "」。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认切换", (ignored, which) ->
                            saveWechatPersona(accountId, targetId)).create();
            dialog.setOnShowListener(ignored -> styleDialog(dialog));
            dialog.show();
        }

        /**
         * When NativeLocalWechat.savePersona returns true it has handled the change and no request
         * is sent. Otherwise the persona id is sent with PUT to a per-account path with the
         * account id URL-encoded; the success toast tells a switch from a first link, and success
         * reloads the page.
         */
        private void saveWechatPersona(String accountId, String personaId) {
            if (NativeLocalWechat.savePersona(this, accountId, personaId)) return;
            JSONObject payload = new JSONObject();
            try { payload.put("persona_id", personaId); } catch (Exception ignore) {}
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            api.put(NativePayloadProtection.s("")
                            + Uri.encode(accountId) + "/persona",
                    payload, response -> {
                Toast.makeText(context, response.isSuccessful()
                                ? response.data.optBoolean("switched", false)
                                ? "已切换连接人设" : "已连接人设"
                                : response.message("微信人设连接失败"),
                        Toast.LENGTH_LONG).show();
                if (response.isSuccessful()) load();
            });
        }

        /**
         * A blank or null persona name is replaced by a generic current-persona phrase in the
         * confirmation text.
         */
        private void confirmWechatUnlink(String accountId,
                                         String personaName) {
            String name = personaName == null || personaName.trim().isEmpty()
                    ? "当前人设" : "「" + personaName + "」";
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCustomTitle(dialogTitle("断开微信链接"))
                    .setMessage("断开后，该微信的消息将不再进入" + name + "。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认断开", (ignored, which) ->
                            unlinkWechatAccount(accountId)).create();
            dialog.setOnShowListener(ignored -> styleDialog(dialog));
            dialog.show();
        }

        /**
         * Same local-first pattern as saveWechatPersona: NativeLocalWechat.unlink may handle it,
         * otherwise a DELETE goes to the account's encoded logout path and success reloads the
         * list.
         */
        private void unlinkWechatAccount(String accountId) {
            if (NativeLocalWechat.unlink(this, accountId)) return;
            api.delete(NativePayloadProtection.s("")
                    + Uri.encode(accountId) + "/logout", response -> {
                Toast.makeText(context, response.isSuccessful()
                                ? "已退出微信登录"
                                : response.message("退出微信登录失败"),
                        Toast.LENGTH_LONG).show();
                if (response.isSuccessful()) load();
            });
        }

        /**
         * Unlike the management dialog, this reads only bot_id; without it a toast appears and no
         * dialog opens. The note is capped at 30 characters. The save button's listener is
         * replaced after show so a failed save leaves the dialog open; it closes only after a
         * successful save, which also reloads the page.
         */
        private void showAccountRenameDialog(JSONObject account) {
            String accountId = account == null ? "" : account.optString(
                    "bot_id", "").trim();
            if (accountId.isEmpty()) {
                Toast.makeText(context, "账号标识无效，请刷新后重试",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            EditText note = input("输入仅自己可见的备注名",
                    account.optString("note", ""));
            note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(20), dp(8), dp(20), 0);
            TextView hint = NativeUi.text(context,
                    "备注名只用于你自己识别账号，不会修改微信昵称或账号资料。",
                    12, NativeUi.MUTED, false);
            body.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams inputParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
            inputParams.topMargin = dp(14);
            body.addView(note, inputParams);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCustomTitle(dialogTitle("修改账号备注"))
                    .setView(body).setNegativeButton("取消", null)
                    .setPositiveButton("保存", null).create();
            dialog.setOnShowListener(ignored -> {
                styleDialog(dialog);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    // NativeLocalWechat.rename gets the untrimmed text, the dialog and the button
                    // and may finish the rename itself; the server request below trims the note
                    // first.
                    if (NativeLocalWechat.rename(this, accountId,
                            note.getText().toString(), dialog, view)) return;
                    JSONObject payload = new JSONObject();
                    try { payload.put("note", note.getText().toString().trim()); }
                    catch (Exception ignore) {}
                    view.setEnabled(false);
                    api.patch(NativePayloadProtection.s("")
                                    + Uri.encode(accountId), payload, response -> {
                        view.setEnabled(true);
                        if (!response.isSuccessful()) {
                            Toast.makeText(context, response.message("备注保存失败"),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        dialog.dismiss();
                        Toast.makeText(context, "账号备注已保存",
                                Toast.LENGTH_SHORT).show();
                        load();
                    });
                });
            });
            dialog.show();
            // Focus is requested after show so the note field is ready for typing as soon as the
            // dialog appears.
            note.requestFocus();
        }

        private void startWechatLogin() {
            NativeLocalWechat.choose(this);
        }

        /**
         * The header button is re-enabled and reset to the plus label before the generation check,
         * so even a stale response restores it. A response for an older attempt is dropped; a
         * shown dialog needs both a decodable image and a non-blank qrcode.
         */
        private void handleWechatQrResponse(int generation, NativeApiClient.Response response) {
            if (headerAction != null) { headerAction.setEnabled(true); headerAction.setText("+"); }
            if (generation != wechatQrGeneration) return;
            if (!response.isSuccessful()) {
                Toast.makeText(context, response.message("二维码生成失败"), Toast.LENGTH_LONG).show();
                return;
            }
            String encoded = response.data.optString("qr_image", "");
            String qrcode = response.data.optString("qrcode", "").trim();
            Bitmap bitmap = decodeQrBitmap(encoded);
            if (bitmap == null || qrcode.isEmpty()) {
                Toast.makeText(context, "",
                        Toast.LENGTH_LONG).show();
                return;
            }
            showWechatQrDialog(bitmap, qrcode, generation);
        }

        /**
         * Accepts bare Base64 or a data URI: everything up to and including the first comma is cut
         * off, so data:image/png;base64,payload keeps only payload. Any exception during decoding
         * returns null, and bytes that do not form an image also give null from BitmapFactory.
         */
        private Bitmap decodeQrBitmap(String value) {
            try {
                int comma = value == null ? -1 : value.indexOf(',');
                if (comma >= 0) value = value.substring(comma + 1);
                byte[] bytes = Base64.decode(value, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception ignored) { return null; }
        }

        /**
         * Resets the per-attempt state before showing the QR image. The dismiss listener tells
         * NativeLocalWechat, bumps the generation only if this attempt is still current so later
         * work for it goes stale, and clears every handler callback, which also drops a queued
         * support chat poll or rename post.
         */
        private void showWechatQrDialog(Bitmap bitmap, String qrcode, int generation) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setPadding(dp(22), dp(8), dp(22), 0);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
            layout.addView(image, new LinearLayout.LayoutParams(dp(250), dp(250)));
            wechatQrStatus = NativeUi.text(context, "", 14,
                    NativeUi.TEXT, true);
            wechatQrStatus.setGravity(Gravity.CENTER);
            wechatQrStatus.setPadding(0, dp(12), 0, dp(8));
            layout.addView(wechatQrStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            wechatQrCode = qrcode; wechatQrBaseUrl = ""; wechatVerifyCode = "";
            waitingForVerifyCode = false;
            wechatQrDialog = new AlertDialog.Builder(context)
                    .setTitle("扫码登录微信").setView(layout)
                    .setNegativeButton("取消", null).create();
            wechatQrDialog.setOnDismissListener(dialog -> {
                NativeLocalWechat.dismissed(this);
                if (generation == wechatQrGeneration) wechatQrGeneration++;
                handler.removeCallbacksAndMessages(null); wechatQrDialog = null;
            });
            wechatQrDialog.show();
            pollWechatQr(generation);
        }

        private void pollWechatQr(int generation) {}

        /**
         * Ignored unless this attempt is current and its dialog is still showing. On confirmed it
         * closes the dialog, reloads, and when a bot id came back opens the rename dialog 260 ms
         * later. Blocked and expired statuses stop polling; every other status, failures included,
         * schedules another poll.
         */
        private void handleWechatQrPoll(int generation, NativeApiClient.Response response) {
            if (generation != wechatQrGeneration || wechatQrDialog == null
                    || !wechatQrDialog.isShowing()) return;
            if (!response.isSuccessful()) {
                wechatQrStatus.setText(response.message("")); scheduleWechatPoll(generation); return;
            }
            String status = response.data.optString("status", "").trim();
            if ("confirmed".equals(status)) {
                String botId = response.data.optString("bot_id", "").trim();
                wechatQrStatus.setText("登录成功");
                wechatQrDialog.dismiss();
                Toast.makeText(context, "微信账号添加成功",
                        Toast.LENGTH_SHORT).show();
                load();
                if (!botId.isEmpty()) {
                    JSONObject account = new JSONObject();
                    try { account.put("bot_id", botId); } catch (Exception ignore) {}
                    handler.postDelayed(() -> showAccountRenameDialog(account), 260L);
                }
                return;
            }
            // Both spellings of the scanned status are accepted and show the same confirmation
            // prompt.
            if ("scaned".equals(status) || "scanned".equals(status))
                wechatQrStatus.setText("扫描成功，请在手机微信中确认");
            else if ("scaned_but_redirect".equals(status)) {
                wechatQrStatus.setText("扫描成功，正在切换登录线路…");
                String redirectHost = response.data.optString("redirect_host", "").trim();
                // A redirect host that already starts with http is used as the base URL as is; any
                // other host is appended to a fixed prefix.
                if (!redirectHost.isEmpty()) wechatQrBaseUrl = redirectHost.startsWith("http")
                        ? redirectHost : NativePayloadProtection.s("") + redirectHost;
            } else if ("need_verifycode".equals(status)) {
                wechatQrStatus.setText("请输入手机微信中显示的验证码");
                requestWechatVerifyCode(generation);
            } else if ("verify_code_blocked".equals(status)) {
                wechatQrStatus.setText("验证码错误次数过多，请取消后重新添加");
                return;
            } else if ("expired".equals(status)) {
                wechatQrStatus.setText("二维码已过期，请取消后重新添加");
                return;
            }
            scheduleWechatPoll(generation);
        }

        /**
         * Posted on the shared handler, so destroy or dismissing the QR dialog cancels it together
         * with other queued work.
         */
        private void scheduleWechatPoll(int generation) {
            handler.postDelayed(() -> pollWechatQr(generation), 2000L);
        }

        /**
         * The waiting flag keeps repeated need_verifycode statuses from opening a second prompt;
         * it is cleared on the cancel button, on a back-press cancel and on submit. Submit
         * replaces the default listener so empty input only shows a field error and keeps the
         * prompt open; otherwise the trimmed code is stored in wechatVerifyCode. Input is numeric,
         * up to 8 digits.
         */
        private void requestWechatVerifyCode(int generation) {
            if (waitingForVerifyCode || generation != wechatQrGeneration) return;
            waitingForVerifyCode = true;
            EditText input = input("输入验证码", "");
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(dp(20), 0, dp(20), 0);
            layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
            AlertDialog verifyDialog = new AlertDialog.Builder(context)
                    .setTitle("微信登录验证").setView(layout)
                    .setNegativeButton("取消", (dialog, which) -> waitingForVerifyCode = false)
                    .setPositiveButton("提交", null).create();
            verifyDialog.setOnShowListener(dialog ->
                    verifyDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                String value = input.getText().toString().trim();
                if (value.isEmpty()) { input.setError("请输入验证码"); return; }
                wechatVerifyCode = value; waitingForVerifyCode = false;
                verifyDialog.dismiss(); pollWechatQr(generation);
            }));
            verifyDialog.setOnCancelListener(dialog -> waitingForVerifyCode = false);
            verifyDialog.show();
        }

        /**
         * Entry point for pagination controls: it is ignored after destroy, otherwise it stores
         * the target page and reloads so load builds the path for that page.
         */
        void openUsagePage(int target) {
            if (destroyed) return;
            usageStatementPage = target;
            load();
        }

        /**
         * NativeBillingPreferenceHelper draws its section first. Rule sections are used only when
         * chat_billing has version exactly 1, a missing version reading as 0, so any other version
         * shows the unavailable card instead of guessed prices. At most 64 sections are drawn and
         * null entries are skipped.
         */
        private void renderBillingRules(JSONObject data) {
            NativeBillingPreferenceHelper.render(context, content, api, data, this);
            JSONObject billingRules = data.optJSONObject("chat_billing");
            JSONArray sections = billingRules == null
                    || billingRules.optInt("version") != 1
                    ? null : billingRules.optJSONArray("sections");
            if (sections == null || sections.length() == 0) {
                addInfo("当前计费规则暂不可用",
                        "未获取到服务端当前规则，不能按旧固定回复价格推断费用。请重试或在用户后台查看计费规则与消费明细。",
                        null);
                return;
            }
            int limit = Math.min(sections.length(), 64);
            for (int i = 0; i < limit; i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section != null)
                    addInfo(section.optString("title"),
                            section.optString("body"), null);
            }
        }

        /**
         * NativeAboutLinks is attached before the cards are built. The page then shows the app
         * card with version and update button, a tappable feedback row that calls openFeedback,
         * and an agreement card whose text is taken from the response when the page renders.
         */
        private void renderAbout(JSONObject data) {
            NativeAboutLinks.attach(this);
            LinearLayout card = SettingsGlassMaterial.detailCard(context);
            card.setPadding(dp(15), dp(14), dp(15), dp(14));
            card.addView(NativeUi.text(context, "星灵AI", 18, NativeUi.TEXT, true));
            TextView version = NativeUi.text(context, NativeAppUpdate.currentLabel(context),
                    13, NativeUi.MUTED, false);
            version.setPadding(0, dp(6), 0, dp(12)); card.addView(version);
            TextView check = SettingsGlassMaterial.detailButton(context,
                    NativeAppUpdate.aboutAction(context, data), 160);
            NativeUi.clickable(check, () -> checkUpdate(data, check));
            card.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            content.addView(card, bottom(12));
            LinearLayout feedback = SettingsGlassMaterial.detailCard(context);
            feedback.setOrientation(LinearLayout.HORIZONTAL);
            feedback.setGravity(Gravity.CENTER_VERTICAL);
            feedback.setPadding(dp(15), dp(13), dp(13), dp(13));
            ImageView feedbackIcon = new ImageView(context);
            feedbackIcon.setImageResource(R.drawable.ic_nav_support);
            feedbackIcon.setColorFilter(NativeUi.ACCENT); feedbackIcon.setPadding(
                    dp(7), dp(7), dp(7), dp(7));
            feedbackIcon.setBackground(NativeUi.glassRipple(context, NativeUi.CONTROL, 10));
            feedbackIcon.setContentDescription("建议反馈");
            feedback.addView(feedbackIcon, new LinearLayout.LayoutParams(dp(42), dp(42)));
            LinearLayout feedbackText = new LinearLayout(context);
            feedbackText.setOrientation(LinearLayout.VERTICAL);
            feedbackText.setPadding(dp(13), 0, dp(8), 0);
            feedbackText.addView(NativeUi.text(context, "建议反馈", 16, NativeUi.TEXT, true));
            feedbackText.addView(NativeUi.text(context, "提交问题、体验建议或功能想法",
                    12, NativeUi.MUTED, false));
            feedback.addView(feedbackText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView feedbackArrow = NativeUi.text(context, "›", 24, NativeUi.MUTED, false);
            feedbackArrow.setGravity(Gravity.CENTER); feedback.addView(feedbackArrow,
                    new LinearLayout.LayoutParams(dp(28), dp(42)));
            feedback.setContentDescription("打开建议反馈");
            NativeUi.clickable(feedback, actions::openFeedback);
            content.addView(feedback, bottom(12));
            String agreement = NativeAgreement.text(data);
            addInfo("用户协议", "查看当前用户协议与隐私说明",
                    () -> showAgreement(agreement));
        }

        /**
         * The button stays disabled while the request runs. The current time in milliseconds is
         * appended to the path so each check requests a different URL. A failure shows a retry
         * label and a toast; a success hands the body and button to NativeAppUpdate.checked.
         */
        private void checkUpdate(JSONObject data, TextView button) {
            button.setEnabled(false); button.setText("正在检查…");
            api.get(NativePayloadProtection.s("")
                            + System.currentTimeMillis(), response -> {
                button.setEnabled(true);
                if (!response.isSuccessful()) {
                    button.setText("重新检查");
                    Toast.makeText(context, response.message("检查更新失败"),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                NativeAppUpdate.checked(context, response.data, button);
            });
        }

        /**
         * Shows the agreement text in a custom dialog. The scroll height is the smaller of 520dp
         * and 66% of screen height, so a 2000px tall screen caps it at 1320px. The window is made
         * transparent so the rounded panel background shows, and it is resized to 93% of screen
         * width after show.
         */
        private void showAgreement(String agreement) {
            LinearLayout body = new LinearLayout(context); body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(20), dp(18), dp(20), dp(18));
            body.setBackground(SettingsGlassMaterial.panel(context, 14, true));
            TextView title = NativeUi.text(context, "用户协议与隐私说明", 21, NativeUi.TEXT, true);
            title.setPadding(0, 0, 0, dp(12)); body.addView(title);
            TextView text = NativeUi.text(context, agreement, 14, NativeUi.TEXT, false);
            text.setPadding(dp(14), dp(12), dp(14), dp(12));
            text.setLineSpacing(0, 1.3f); text.setTextIsSelectable(true);
            LinearLayout insetCard = new LinearLayout(context);
            insetCard.setBackground(SettingsGlassMaterial.panel(context, 9, false));
            insetCard.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ScrollView scroll = new ScrollView(context); scroll.addView(insetCard,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int maxHeight = Math.round(context.getResources().getDisplayMetrics().heightPixels * .66f);
            body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(520), maxHeight)));
            TextView close = SettingsGlassMaterial.detailButton(context, "关闭", 100);
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
            closeParams.topMargin = dp(12); body.addView(close, closeParams);
            AlertDialog dialog = new AlertDialog.Builder(context).setView(body).create();
            NativeUi.clickable(close, dialog::dismiss); dialog.show();
            Window window = dialog.getWindow();
            if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(Math.round(context.getResources()
                        .getDisplayMetrics().widthPixels * .93f), ViewGroup.LayoutParams.WRAP_CONTENT); }
        }

        private void openUrl(String url) {
            if (url == null || url.trim().isEmpty()) {
                Toast.makeText(context, "下载地址暂不可用", Toast.LENGTH_LONG).show(); return;
            }
            try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception ex) { Toast.makeText(context, "无法打开下载地址", Toast.LENGTH_LONG).show(); }
        }

        private void openUrlFromDialog(String url, DialogInterface dialog, int which) { openUrl(url); }

        /**
         * The child count before the FAQ cards marks where they begin, so
         * NativeSupportTabs.wrapFaqs receives only the cards added after the tabs.
         */
        private void renderSupport(JSONObject data) {
            Context ctx = context; LinearLayout c = content;
            NativeSupportTabs.add(ctx, c, actions, false);
            int start = c.getChildCount();
            renderSupportFaqs(data.optJSONArray("faqs"));
            NativeSupportTabs.wrapFaqs(ctx, c, start);
        }

        /**
         * Missing values default to 10 rounds and 3 seconds. Initial values are clamped only from
         * below, at least 1 round and 0 seconds; the stepper bounds of 1 to 100 and 0 to 60 apply
         * when the buttons are tapped.
         */
        private void renderChat(JSONObject chat) {
            if (chat == null) chat = new JSONObject();
            contextRounds = stepperCard("上下文", "最大上下文轮次",
                    "LLM 每次请求携带的历史对话轮次数",
                    Math.max(1, chat.optInt("max_context_rounds", 10)), 1, 100);
            queueWait = stepperCard("消息队列", "",
                    "收到消息后等待合并的时间",
                    Math.max(0, chat.optInt("queue_wait_seconds", 3)), 0, 60);
        }

        /**
         * Returns the number label, which holds the only copy of the value. Each tap parses the
         * label, falls back to the initial value if parsing fails, and clamps to the bounds; with
         * min 1 a minus tap at 1 stays at 1, and with max 60 a plus tap at 60 stays at 60.
         */
        private TextView stepperCard(String title, String name, String subtitle,
                                     int value, int min, int max) {
            LinearLayout card = SettingsGlassMaterial.detailCard(context);
            card.setPadding(dp(14), dp(14), dp(14), dp(14));
            card.addView(NativeUi.text(context, title, 13, NativeUi.MUTED, true));
            LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(10), 0, dp(8));
            row.addView(NativeUi.text(context, name, 15, NativeUi.TEXT, true),
                    new LinearLayout.LayoutParams(0, dp(44), 1));
            LinearLayout box = new LinearLayout(context); box.setGravity(Gravity.CENTER);
            TextView minus = smallButton("−");
            TextView number = NativeUi.text(context, String.valueOf(value), 15, NativeUi.TEXT, true);
            number.setGravity(Gravity.CENTER); TextView plus = smallButton("+");
            NativeUi.clickable(minus, () -> number.setText(String.valueOf(Math.max(min,
                    intValue(number, value) - 1))));
            NativeUi.clickable(plus, () -> number.setText(String.valueOf(Math.min(max,
                    intValue(number, value) + 1))));
            box.addView(minus, new LinearLayout.LayoutParams(dp(42), dp(40)));
            box.addView(number, new LinearLayout.LayoutParams(dp(54), dp(40)));
            box.addView(plus, new LinearLayout.LayoutParams(dp(42), dp(40)));
            row.addView(box); card.addView(row); addHint(card, subtitle);
            content.addView(card, bottom(12)); return number;
        }

        private TextView smallButton(String text) {
            TextView button = NativeUi.text(context, text, 19, NativeUi.TEXT, true);
            button.setGravity(Gravity.CENTER);
            button.setBackground(NativeUi.glassRipple(context, NativeUi.CONTROL, 7));
            return button;
        }

        /**
         * The tint lists put the checked state first because a ColorStateList uses the first
         * matching state set, and the empty set matches everything, so it must come last as the
         * default.
         */
        private Switch toggleRow(LinearLayout parent, String label, boolean checked) {
            LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(9), 0, dp(5));
            row.addView(NativeUi.text(context, label, 15, NativeUi.TEXT, true),
                    new LinearLayout.LayoutParams(0, dp(45), 1));
            Switch toggle = new Switch(context); toggle.setChecked(checked); toggle.setShowText(false);
            toggle.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},
                    new int[0]}, new int[]{Color.WHITE, NativeUi.MUTED}));
            toggle.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},
                    new int[0]}, new int[]{NativeUi.CYAN, NativeUi.CONTROL}));
            row.addView(toggle, new LinearLayout.LayoutParams(dp(62), dp(45)));
            parent.addView(row); return toggle;
        }

        /**
         * Progress runs from 0 to max minus min, and the shown value is (progress + min) times
         * step. For typing speed with min 1, max 20 and step 0.05, an index of 4 gives progress 3
         * and shows 0.2. SliderMeta on the tag lets the shared listener and progressValue convert
         * back without extra fields.
         */
        private SeekBar sliderRow(LinearLayout parent, String label, int min, int max,
                                  int value, double step, String suffix) {
            LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(7), 0, dp(7));
            row.addView(NativeUi.text(context, label, 14, NativeUi.TEXT, true),
                    new LinearLayout.LayoutParams(dp(105), dp(45)));
            SeekBar seek = new SeekBar(context);
            // The initial index is clamped into range, so an out-of-range value puts the thumb at
            // an end instead of failing.
            seek.setMax(max - min); seek.setProgress(Math.max(0, Math.min(max - min, value - min)));
            seek.setProgressTintList(ColorStateList.valueOf(NativeUi.CYAN));
            TextView number = NativeUi.text(context,
                    formatFloat(value * step) + suffix, 13, NativeUi.MUTED, true);
            number.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            seek.setTag(new SliderMeta(min, step, number, suffix));
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    SliderMeta tag = (SliderMeta) seekBar.getTag();
                    tag.value.setText(formatFloat((progress + tag.min) * tag.step) + tag.suffix);
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            row.addView(seek, new LinearLayout.LayoutParams(0, dp(45), 1));
            row.addView(number, new LinearLayout.LayoutParams(dp(58), dp(45)));
            parent.addView(row); return seek;
        }

        private void addHint(LinearLayout parent, String text) {
            TextView hint = NativeUi.text(context, text, 12, NativeUi.MUTED, false);
            hint.setLineSpacing(0, 1.18f); parent.addView(hint);
        }

        /**
         * Both plugin switches default to on when the server omits them. The weather card only
         * navigates to the weather page. NativeBuiltinPlugins and NativeBalanceReader then add
         * their own cards to this Screen, and the header save goes through
         * NativeBuiltinPlugins.save.
         */
        private void renderPlugins(JSONObject settings) {
            if (settings == null) settings = new JSONObject();
            LinearLayout webImage = SettingsGlassMaterial.detailCard(context);
            webImage.setPadding(dp(14), dp(14), dp(14), dp(14));
            webImage.addView(NativeUi.text(context, "互联网图片", 13, NativeUi.CYAN, true));
            webImagePlugin = toggleRow(webImage, "",
                    settings.optBoolean("web_image_plugin_enabled", true));
            addHint(webImage, "初始状态由平台默认值决定，手动保存后始终以你的选择为准。"
                    + "普通回复、主动消息和朋友圈共用，不扣生图费用。");
            content.addView(webImage, bottom(12));

            LinearLayout video = SettingsGlassMaterial.detailCard(context);
            video.setPadding(dp(14), dp(14), dp(14), dp(14));
            video.addView(NativeUi.text(context, "视频理解", 13, NativeUi.ACCENT, true));
            videoVisionPlugin = toggleRow(video, "允许 AI 查看分享的视频链接",
                    settings.optBoolean("video_vision_plugin_enabled", true));
            addHint(video, "初始状态由平台默认值决定，手动保存后始终以你的选择为准。"
                    + "只有你明确分享视频链接并要求查看时才读取。");
            content.addView(video, bottom(12));
            addInfo("天气插件", "读取手机当前网络所在城市的天气与温度，可单独授权 AI 使用",
                    () -> actions.openPage("settingsWeather"));
            addInfo("隐私与流量", "插件只处理当前对话明确提供的链接。互联网图片由你的手机网络"
                    + "优先直连主服务器缓存，失败时自动切换到聊天节点副本。", null);
            NativeBuiltinPlugins.append(this);
            NativeBalanceReader.append(this);
        }

        private void renderWeather(JSONObject data) {
            NativeWeatherSettings.render(this, data);
        }

        private void savePlugins() { NativeBuiltinPlugins.save(this); }

        private void saveWeather() { NativeWeatherSettings.save(this); }

        /**
         * A null provider means a new entry; the image flag selects the image-provider form in
         * NativeProviderEditor.
         */
        private void showProviderDialog(JSONObject provider, boolean image) {
            NativeProviderEditor.show(this, provider, image);
        }

        /**
         * Standard info card with a title and a muted body; only when an action is given does it
         * get the ripple background and a click handler.
         */
        private void addInfo(String title, String body, Runnable action) {
            LinearLayout row = SettingsGlassMaterial.detailCard(context);
            row.setPadding(dp(15), dp(14), dp(15), dp(14));
            row.addView(NativeUi.text(context, title, 16, NativeUi.TEXT, true));
            TextView text = NativeUi.text(context, body, 12, NativeUi.MUTED, false);
            text.setPadding(0, dp(6), 0, 0); text.setLineSpacing(0, 1.18f); row.addView(text);
            if (action != null) {
                row.setBackground(NativeUi.glassRipple(context, NativeUi.PANEL, 8));
                NativeUi.clickable(row, action);
            }
            content.addView(row, bottom(9));
        }
        /**
         * The icon is chosen from the key by NativeSettingsIcons. A tap on the harness key opens
         * NativeHarnessEntry with the API client instead of a settings page; every other key goes
         * through openPage.
         */
        private void addHubItem(int iconRes, String title, String sub, String key) {
            LinearLayout row = SettingsGlassMaterial.detailCard(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(13), dp(11), dp(13), dp(11));

            ImageView icon = new ImageView(context);
            NativeSettingsIcons.apply(context, icon, key);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setPadding(dp(6), dp(6), dp(6), dp(6));
            row.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(12), 0, dp(8), 0);
            text.addView(NativeUi.text(context, title, 16, NativeUi.TEXT, true));

            TextView subtitle = NativeUi.text(context, sub, 12, NativeUi.MUTED, false);
            subtitle.setPadding(0, dp(4), 0, 0);
            text.addView(subtitle);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            TextView arrow = NativeUi.text(context, "›", 24, NativeUi.MUTED, false);
            arrow.setGravity(Gravity.CENTER);
            row.addView(arrow, new LinearLayout.LayoutParams(dp(28), dp(44)));
            row.setBackground(SettingsGlassMaterial.rowBackground(
                    context, NativeUi.PANEL, 8));
            row.setContentDescription("打开" + title);
            SettingsGlassMaterial.link(row, () -> {
                if ("settingsDeepSeekHarness".equals(key)) {
                    NativeHarnessEntry.open(context, api);
                } else actions.openPage(key);
            });
            content.addView(row, bottom(10));
        }
        /**
         * Shared styled field, single-line by default; callers adjust lines, input type and
         * filters after creating it.
         */
        private EditText input(String hint, String value) {
            EditText input = new EditText(context); input.setHint(hint);
            input.setHintTextColor(NativeUi.MUTED); input.setTextColor(NativeUi.TEXT);
            input.setTextSize(14); input.setSingleLine(true); input.setText(value == null ? "" : value);
            input.setPadding(dp(12), 0, dp(12), 0);
            input.setBackground(NativeUi.round(NativeUi.CONTROL, dp(8), dp(1), NativeUi.BORDER));
            return input;
        }
        private TextView dialogTitle(String value) {
            TextView title = NativeUi.text(context, value, 19, NativeUi.TEXT, true);
            title.setPadding(dp(20), dp(18), dp(20), dp(8));
            return title;
        }

        /**
         * Must run after show, because AlertDialog buttons exist only then; each button is
         * null-checked since a dialog may define only one of them. Dimming is lighter on the light
         * theme, 0.10 against 0.22.
         */
        private void styleDialog(AlertDialog dialog) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(
                        SettingsGlassMaterial.panel(context, 8, true));
                WindowManager.LayoutParams attributes =
                        window.getAttributes();
                attributes.dimAmount = NativeUi.LIGHT ? 0.10f : 0.22f;
                window.setAttributes(attributes);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(NativeUi.MUTED);
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(NativeUi.ACCENT);
        }

        /**
         * Reads both stepper labels back, falling back to 10 and 3 when a label is missing or
         * unparsable, and patches them under the chat key.
         */
        private void saveChat() {
            JSONObject chat = new JSONObject(), payload = new JSONObject();
            try { chat.put("max_context_rounds", intValue(contextRounds, 10));
                chat.put("queue_wait_seconds", intValue(queueWait, 3)); payload.put("chat", chat); }
            catch (Exception ignore) {}
            saveSettings(payload);
        }
        /**
         * NativePrivateReplyProgress builds its card and returns the two switches in order. Any
         * earlier reply-mode helper is closed before a new one is made, because load can redraw
         * this page. Typing sliders use step 0.05 over indexes 1 to 20, covering 0.05 to 1.0, and
         * step 0.01 over 1 to 50 for the random bounds.
         */
        private void renderReply(JSONObject data) {
            Switch[] progressToggles = NativePrivateReplyProgress.settingsCard(content, data, api);
            replyProgress = progressToggles[0];
            innerAside = progressToggles[1];
            JSONObject settings = data.optJSONObject("reply");
            if (settings == null) settings = new JSONObject();
            LinearLayout depth = SettingsGlassMaterial.detailCard(context);
            depth.setPadding(dp(14), dp(14), dp(14), dp(14));
            depth.addView(NativeUi.text(context, "思考模式", 13, NativeUi.MUTED, true));
            deepThinking = toggleRow(depth, "深度思考", false);
            clearReplyMode();
            replyMode = new NativeReplyModeSettings(
                    depth, deepThinking, headerAction, api);
            replyMode.load();
            addHint(depth, "默认关闭。保存后，支持的平台聊天模型从下一轮"
                    + "启用深度思考，回复可能更慢。不支持时保持快速模式，"
                    + "不会因此更换模型。");
            content.addView(depth, bottom(12));

            LinearLayout merge = SettingsGlassMaterial.detailCard(context);
            merge.setPadding(dp(14), dp(14), dp(14), dp(14));
            merge.addView(NativeUi.text(context, "对话合并", 13, NativeUi.MUTED, true));
            mergeTransferTurns = toggleRow(merge, "",
                    settings.optBoolean("merge_transfer_turns", true));
            addHint(merge, "开启后，转账后立即发送的新文字会与转账附言交给同一轮 AI 结合回复");
            content.addView(merge, bottom(12));
            LinearLayout split = SettingsGlassMaterial.detailCard(context);
            split.setPadding(dp(14), dp(14), dp(14), dp(14));
            split.addView(NativeUi.text(context, "回复拆分", 13, NativeUi.MUTED, true));
            splitByNewline = toggleRow(split, "按换行拆分", settings.optBoolean("split_by_newline", false));
            addHint(split, "将 AI 回复按换行符拆分为多条消息存储和发送");
            content.addView(split, bottom(12));

            LinearLayout typing = SettingsGlassMaterial.detailCard(context);
            typing.setPadding(dp(14), dp(14), dp(14), dp(14));
            typing.addView(NativeUi.text(context, "打字模拟", 13, NativeUi.MUTED, true));
            typingDelay = toggleRow(typing, "消息间延迟", settings.optBoolean("typing_delay_enabled", true));
            addHint(typing, "开启后，相邻消息之间按打字速度模拟延迟");
            // floatProgress turns the stored speed into a slider index: 0.2 divided by 0.05 rounds
            // to 4, which lies within 1 to 20.
            typingSpeed = sliderRow(typing, "打字速度", 1, 20, floatProgress(settings.optDouble("typing_speed", .2), .05, 1, 20), .05, "");
            randomMin = sliderRow(typing, "随机下限", 1, 50, floatProgress(settings.optDouble("typing_speed_random_min", .05), .01, 1, 50), .01, "");
            randomMax = sliderRow(typing, "随机上限", 1, 50, floatProgress(settings.optDouble("typing_speed_random_max", .1), .01, 1, 50), .01, "");
            addHint(typing, "");
            typingIndicator = toggleRow(typing, "输入指示器", settings.optBoolean("show_typing_indicator", false));
            addHint(typing, "模型思考和回复时显示“对方正在输入”");
            content.addView(typing, bottom(12));
        }

        private void saveProviderFromDialog(String id, EditText name, EditText base, EditText key,
                                            EditText models, boolean image, DialogInterface dialog, int which) {
            saveProvider(id, name.getText().toString(), base.getText().toString(), key.getText().toString(),
                    models.getText().toString(), image);
        }

        /**
         * A blank name or base URL stops with a toast. Models are split on ASCII commas,
         * full-width commas or newlines with blanks dropped, so "a, b，c" gives three models; image
         * models are typed openai_image, and chat providers get an OpenAI-compatible type and the
         * chat-path flag. A missing id sends POST to the base path, otherwise PUT to the base path
         * plus the encoded id; success reloads after 80 ms.
         */
        private void saveProvider(String id, String name, String base, String key, String modelText, boolean image) {
            String value = name == null ? "" : name.trim();
            String url = base == null ? "" : base.trim();
            if (value.isEmpty() || url.isEmpty()) {
                Toast.makeText(context, "", Toast.LENGTH_LONG).show(); return;
            }
            JSONArray models = new JSONArray();
            for (String part : modelText.split("[,，\\n]")) {
                String modelId = part.trim(); if (modelId.isEmpty()) continue;
                JSONObject model = new JSONObject();
                try { model.put("id", modelId); model.put("name", modelId); if (image) model.put("type", "openai_image"); models.put(model); }
                catch (Exception ignore) {}
            }
            JSONObject payload = new JSONObject();
            try {
                payload.put("name", value); payload.put("preset", "custom");
                payload.put(NativePayloadProtection.s(""), url);
                payload.put(NativePayloadProtection.s(""),
                        key == null ? "" : key); payload.put("models", models);
                if (!image) { payload.put("type", "openai_compatible"); payload.put("append_chat_path", true); }
            } catch (Exception ignore) {}
            String basePath = image
                    ? NativePayloadProtection.s("")
                    : NativePayloadProtection.s("");
            NativeApiClient.JsonCallback callback = response -> {
                if (destroyed || root.getParent() == null) return;
                Toast.makeText(context, response.isSuccessful() ? "自定义 API 已保存"
                        : response.message("保存失败"), Toast.LENGTH_LONG).show();
                if (response.isSuccessful()) content.postDelayed(this::load, 80L);
            };
            if (id == null || id.isEmpty()) api.post(basePath, payload, callback);
            else api.put(basePath + "/" + Uri.encode(id), payload, callback);
        }

        /**
         * The merge flag defaults to on when its switch is missing, while the other toggles
         * default to off. Slider values fall back to one step, 0.05 or 0.01, when the slider is
         * missing. NativePrivateReplyProgress adds its own fields before the payload goes to the
         * reply-mode helper.
         */
        private void saveReply() {
            JSONObject reply = new JSONObject(), payload = new JSONObject();
            try { reply.put("merge_transfer_turns",
                    mergeTransferTurns == null || mergeTransferTurns.isChecked());
                reply.put("split_by_newline", splitByNewline != null && splitByNewline.isChecked());
                reply.put("typing_delay_enabled", typingDelay != null && typingDelay.isChecked());
                reply.put("typing_speed", progressValue(typingSpeed, .05));
                reply.put("typing_speed_random_min", progressValue(randomMin, .01));
                reply.put("typing_speed_random_max", progressValue(randomMax, .01));
                reply.put("show_typing_indicator", typingIndicator != null && typingIndicator.isChecked()); payload.put("reply", reply);
                NativePrivateReplyProgress.saveSettings(
                        payload, reply, replyProgress, innerAside);
            } catch (Exception ignore) {}
            saveReplySettings(payload);
        }

        /**
         * Saving depends on the helper created by renderReply; that helper receives the whole
         * payload.
         */
        private void saveReplySettings(JSONObject payload) {
            if (replyMode != null) replyMode.save(payload);
        }

        /**
         * The header shows a busy label and is disabled for the length of the PATCH, then returns
         * to the page's normal label whatever the result.
         */
        private void saveSettings(JSONObject payload) {
            setHeaderBusy(true);
            api.patch(NativePayloadProtection.s(""),
                    payload, response -> {
                setHeaderBusy(false);
                Toast.makeText(context, response.isSuccessful() ? "设置已保存"
                        : response.message("保存失败"), Toast.LENGTH_LONG).show();
            });
        }
        /**
         * The normal label comes back from actionLabel, so the idle text always matches the label
         * create first gave the button.
         */
        private void setHeaderBusy(boolean busy) {
            if (headerAction == null) return;
            headerAction.setEnabled(!busy);
            headerAction.setText(busy ? "保存中…" : actionLabel(page));
        }

        /**
         * Full-width, wrap-height layout params with only a bottom margin, used to space cards in
         * a column.
         */
        private LinearLayout.LayoutParams bottom(int dpValue) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(dpValue); return params;
        }

        private void clearReplyMode() {
            if (replyMode != null) { replyMode.close(); replyMode = null; }
        }

        private int dp(int value) { return NativeUi.dp(context, value); }

        /**
         * Restores the header, reports the result in a toast, and after a success reloads 80 ms
         * later so the page shows the saved state.
         */
        private void handleWeatherSave(NativeApiClient.Response response) {
            setHeaderBusy(false);
            Toast.makeText(context, response.isSuccessful() ? "天气授权已保存"
                    : response.message("保存失败"), Toast.LENGTH_LONG).show();
            if (response.isSuccessful()) content.postDelayed(this::load, 80L);
        }

        /**
         * Public entry for the rental lookup result. It returns without drawing after destroy, on
         * failure, with no body or with a blank expiry; otherwise it appends one notice at the end
         * of the column.
         */
        public void handleCustomApiRental(NativeApiClient.Response response) {
            if (destroyed || !response.isSuccessful()) return;
            JSONObject data = response.data;
            if (data == null) return;
            String expiry = data.optString("custom_api_until_display", "").trim();
            if (expiry.isEmpty()) return;

            TextView notice = NativeUi.text(context,
                    "服务器租借到期：" + expiry + "（使用自定义 API 不扣平台余额）",
                    13, NativeUi.MUTED, false);
            notice.setPadding(dp(16), dp(8), dp(16), dp(8));
            content.addView(notice);
        }
    }

    /**
     * Maps each page key that loads server data to its request path. The chat, reply and plugins
     * pages share one path and differ only in which part of the body they read. Keys not listed,
     * including the four hub pages, get an empty string.
     */
    private static String endpoint(String page) {
        if ("settingsDevices".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsAccountCenter".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsHelp".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsSupport".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsSupportChat".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsUsage".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsBillingRules".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsRedeem".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsOrders".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsSecurity".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsAccounts".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsProviders".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsImageProviders".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsChat".equals(page) || "settingsReply".equals(page)
                || "settingsPlugins".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsWeather".equals(page)) return
                NativePayloadProtection.s("");
        if ("settingsAbout".equals(page)) return
                NativePayloadProtection.s("");
        return "";
    }

    /**
     * Header title for each page key; any key not listed gets the generic settings title.
     */
    private static String title(String page) {
        if ("settingsDevices".equals(page)) return "设备管理";
        if ("settingsAccountCenter".equals(page)) return "用户后台";
        if ("settingsHelp".equals(page)) return "在线客服";
        if ("settingsSupport".equals(page)) return "常见问题";
        if ("settingsSupportChat".equals(page)) return "客服咨询";
        if ("settingsUsage".equals(page)) return "消费明细";
        if ("settingsBillingRules".equals(page)) return "计费规则";
        if ("settingsRedeem".equals(page)) return "兑换码";
        if ("settingsOrders".equals(page)) return "最近订单";
        if ("settingsSecurity".equals(page)) return "账号安全";
        if ("settingsConnectionsHub".equals(page)) return "账号与连接";
        if ("settingsServicesHub".equals(page)) return "AI 服务";
        if ("settingsConversationHub".equals(page)) return "对话与智能";
        if ("settingsSystemHub".equals(page)) return "主题与系统";
        if ("settingsAccounts".equals(page)) return "微信账号";
        if ("settingsProviders".equals(page)) return "对话服务商";
        if ("settingsImageProviders".equals(page)) return "生图服务商";
        if ("settingsChat".equals(page)) return "对话设置";
        if ("settingsReply".equals(page)) return "回复设置";
        if ("settingsPlugins".equals(page)) return "MCP 插件";
        if ("settingsWeather".equals(page)) return "天气与温度";
        if ("settingsAbout".equals(page)) return "关于 星灵AI";
        return "设置";
    }

    /**
     * The labels must stay in step with onHeaderAction, since a label here is what makes create
     * add the header button, and setHeaderBusy uses it to restore the idle text.
     */
    private static String actionLabel(String page) {
        if ("settingsChat".equals(page) || "settingsReply".equals(page)
                || "settingsPlugins".equals(page)
                || "settingsWeather".equals(page)) return "保存";
        if ("settingsAccounts".equals(page) || "settingsProviders".equals(page)
                || "settingsImageProviders".equals(page)) return "+";
        return "";
    }

    /**
     * Returns the first trimmed, non-empty value among the keys in the given order, or an empty
     * string. optString also turns numbers into text, so a numeric id 42 is returned as 42.
     */
    private static String first(JSONObject item, String... keys) {
        for (String key : keys) {
            String value = item.optString(key, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    private static String modelIds(JSONArray models) {
        if (models == null) return "";
        List<String> ids = new ArrayList<>();
        for (int index = 0; index < models.length(); index++) {
            JSONObject model = models.optJSONObject(index);
            if (model != null && !model.optString("id").trim().isEmpty()) ids.add(model.optString("id").trim());
        }
        StringBuilder builder = new StringBuilder();
        for (String id : ids) { if (builder.length() > 0) builder.append(", "); builder.append(id); }
        return builder.toString();
    }
    /**
     * A null view or text that is not a whole number, including an empty label, returns the
     * fallback.
     */
    private static int intValue(TextView text, int fallback) {
        try { return Integer.parseInt(text == null ? "" : text.getText().toString()); }
        catch (Exception ignore) { return fallback; }
    }

    /**
     * Rounds value over step to the nearest index and clamps it: 0.5 with step 0.05 gives 10, and
     * 2.0 gives 40, which clamps down to a max of 20.
     */
    private static int floatProgress(double value, double step, int min, int max) {
        return Math.max(min, Math.min(max, (int) Math.round(value / step)));
    }

    /**
     * Converts slider progress back to a setting value rounded to two decimals, which removes
     * floating-point noise: progress 3 with min 1 and step 0.05 gives 0.2 exactly. A missing
     * slider or tag returns the fallback.
     */
    private static double progressValue(SeekBar seek, double fallback) {
        if (seek == null || !(seek.getTag() instanceof SliderMeta)) return fallback;
        SliderMeta meta = (SliderMeta) seek.getTag();
        return Math.round((seek.getProgress() + meta.min) * meta.step * 100.0) / 100.0;
    }

    /**
     * Formats to two decimals and then drops trailing zeros and a bare point: 0.20 becomes 0.2,
     * and 1.00 becomes 1. The loop checks for a point first, so 10.00 stops at 10 instead of
     * losing the zero of the whole part.
     */
    private static String formatFloat(double value) {
        String text = String.format(Locale.US, "%.2f", value);
        while (text.contains(".") && text.endsWith("0")) text = text.substring(0, text.length() - 1);
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    private static boolean isNewer(String left, String right) {
        int[] leftParts = versionParts(left); int[] rightParts = versionParts(right);
        for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
            int leftValue = index < leftParts.length ? leftParts[index] : 0;
            int rightValue = index < rightParts.length ? rightParts[index] : 0;
            if (leftValue != rightValue) return leftValue > rightValue;
        }
        return false;
    }

    private static int[] versionParts(String value) {
        String[] parts = String.valueOf(value == null ? "" : value).split("[^0-9]+");
        List<Integer> numbers = new ArrayList<>();
        for (String part : parts) if (!part.isEmpty()) {
            try { numbers.add(Integer.parseInt(part)); } catch (NumberFormatException ignore) { numbers.add(0); }
        }
        int[] result = new int[numbers.size()];
        for (int index = 0; index < numbers.size(); index++) result[index] = numbers.get(index);
        return result;
    }

    /**
     * Attached to each slider as its tag: min is the index offset, step the scale factor, value
     * the label kept in sync with the thumb, and suffix the text appended to that label.
     */
    private static final class SliderMeta {
        final int min; final double step; final TextView value; final String suffix;
        SliderMeta(int min, double step, TextView value, String suffix) {
            this.min = min; this.step = step; this.value = value; this.suffix = suffix;
        }
    }
}
