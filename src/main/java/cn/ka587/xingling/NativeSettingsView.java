/*
 * Builds the settings screen as a hidden scrolling view tree and then refreshes it from JSON.
 * create() lays out a profile card, a wallet card with a collapsible rules section, and grouped
 * navigation rows, each wired to an Actions callback. It collects the TextViews that show live
 * data into a Screen. The caller is expected to make the Screen's root visible and feed it
 * payloads through update(), which fills in account, weather, balance, service and connection
 * summaries. Static helpers build the views and read JSON, substituting empty objects, zero
 * lengths or "--" for absent data.
 */
package cn.ka587.xingling;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSettingsView {
    /**
     * Callbacks the screen fires from click handlers; openPage receives a page key such as
     * "settingsWeather" or "profileEdit" rather than a view.
     */
    interface Actions {
        void openAccount();
        void openPage(String pageName);
        void openCheckin();
        void openRecharge();
    }

    /**
     * Holds the views that update() and refreshPermissions() rewrite, so a single create() call
     * can be refreshed any number of times without rebuilding the layout.
     */
    static final class Screen {
        final View root;
        final NativeApiClient api;
        private final Context context;
        private final TextView accountSubtitle;
        private final TextView profileName;
        private final ImageView profileAvatar;
        private final TextView weatherSummary;
        private final TextView imagePriceHint;
        private final TextView connectionSummary;
        private final TextView serviceSummary;
        private final TextView systemSummary;
        private final String versionName;
        /**
         * These five views are package-private, unlike the other view fields, so other classes in
         * the package can read or write them directly.
         */
        final TextView cashBalance;
        final TextView walletCaption;
        final TextView longTokens;
        final TextView checkinTokens;
        final TextView subscriptionTokens;
        Screen(
                View root,
                Context context,
                NativeApiClient api,
                TextView accountSubtitle,
                TextView profileName,
                ImageView profileAvatar,
                TextView weatherSummary,
                TextView cashBalance,
                TextView walletCaption,
                TextView imagePriceHint,
                TextView longTokens,
                TextView checkinTokens,
                TextView subscriptionTokens,
                TextView connectionSummary,
                TextView serviceSummary,
                TextView systemSummary,
                String versionName
        ) {
            this.root = root;
            this.context = context;
            this.api = api;
            this.accountSubtitle = accountSubtitle;
            this.profileName = profileName;
            this.profileAvatar = profileAvatar;
            this.weatherSummary = weatherSummary;
            this.cashBalance = cashBalance;
            this.walletCaption = walletCaption;
            this.imagePriceHint = imagePriceHint;
            this.longTokens = longTokens;
            this.checkinTokens = checkinTokens;
            this.subscriptionTokens = subscriptionTokens;
            this.connectionSummary = connectionSummary;
            this.serviceSummary = serviceSummary;
            this.systemSummary = systemSummary;
            this.versionName = versionName;
        }

        /**
         * Each section is rewritten only when its top-level key is present, so a partial payload
         * leaves the other sections showing their previous text; a null payload is parsed as "{}"
         * and changes nothing but the permission line.
         */
        void update(String json) {
            NativePayloadProtection.s("");
            try {
                JSONObject source = new JSONObject(json == null ? "{}" : json);
                // object() never returns null, so me, profile and subscription are empty objects
                // when absent and every later optX call falls back to its default.
                JSONObject me = object(source, "me");
                JSONObject profile = object(source, "profile");
                JSONObject subscription = object(me, "subscription");
                if (source.has("me")) {
                    String username = me.optString("username","").trim();
                    // For username "alice" and versionName "1.2" this shows "账号 alice · v1.2"; a
                    // blank or missing username shows the app name instead.
                    accountSubtitle.setText((username.isEmpty() ? "星灵AI" : "账号 "+username)+" · v"+versionName);
                }
                if (source.has("weather")) {
                    JSONObject weatherRegistry = object(source, "weather");
                    JSONObject weatherSettings = object(weatherRegistry, "weather");
                    JSONObject weather = object(weatherRegistry, "weather");
                    // Checked in priority order: user switch off, then platform off, then live
                    // data, then a locating placeholder; both flags default to true, so missing
                    // flags count as enabled.
                    if (!weatherRegistry.optBoolean("user_enabled", true)) weatherSummary.setText("天气与温度 · 已关闭  ›");
                    else if (!weatherRegistry.optBoolean("platform_enabled", true)) weatherSummary.setText("天气与温度 · 平台暂不可用  ›");
                    else if (weather.length() > 0) weatherSummary.setText(weather.optString("city","当前位置")+" · "+weather.optString("condition","天气")+" · "+String.format(Locale.CHINA,"%.1f℃  ›", weather.optDouble("temperature_c",0)));
                    else weatherSummary.setText("天气与温度 · 正在定位  ›");
                }
                if (source.has("me")) {
                    // Unlimited chat is true when either the me flag or the nested subscription
                    // flag says so.
                    boolean unlimited = me.optBoolean("subscription_chat_unlimited", false) || subscription.optBoolean("unlimited", false);
                    String cash = me.optString("cash_balance_display","").trim();
                    // Used only when the server sends no display string; 12345 cents gives
                    // "¥123.45", and negative cents are clamped to "¥0.00".
                    if (cash.isEmpty()) cash = String.format(Locale.CHINA,"¥%.2f", Math.max(0, me.optLong("cash_balance_cents",0))/100.0);
                    cashBalance.setText(cash);
                    walletCaption.setText("语音等费用在长期星灵币不足时扣除");
                    // Missing cost defaults to 4 and negative values are clamped to 0.
                    int imagePrice = Math.max(0, me.optInt("image_token_cost",4));
                    imagePriceHint.setText("生图价格浮动，默认 "+imagePrice+"");
                    // A server-provided tokens_display wins; otherwise whole tokens are turned
                    // into cents so decimalTokens prints two decimals, e.g. 12 tokens becomes 1200
                    // and then "12.00".
                    longTokens.setText(me.optString("tokens_display", decimalTokens(Math.max(0, me.optLong("tokens",0)*100L))));
                    // Whole check-in tokens become cents and the fractional cents are added before
                    // clamping, so 3 tokens plus 45 fraction cents gives 345 and displays "3.45".
                    long chatCents = Math.max(0, me.optLong("checkin_chat_tokens",0) * 100L + me.optLong("chat_balance_fraction_cents",0));
                    checkinTokens.setText(decimalTokens(chatCents));
                    // number() prints "--" when the field is missing or not numeric, and otherwise
                    // a grouped integer, e.g. 12345 becomes "12,345".
                    subscriptionTokens.setText(unlimited ? "无限" : number(me.opt("subscription_chat_remaining")));
                    // Receives the subscription view and the me object after its text has been set
                    // for this payload.
                    NativeSubscriptionExpiry.update(subscriptionTokens, me);
                }
                // Called on every update, whether or not any section keys are present; its result
                // is used only in the connection summary below.
                int localCount = NativeLocalWechat.settingsCount(this, source, arrayLength(source,"accounts"));
                if (source.has("providers")) {
                    // With 2 chat providers, 1 image provider and custom voice disabled this shows
                    // "2 对话 · 1 生图 · " with an empty tail.
                    serviceSummary.setText(arrayLength(source,"providers")+" 对话 · "+arrayLength(source,"imageProviders")+" 生图 · "+(object(source,"customVoice").optBoolean("enabled",false)?"自定义语音":""));
                }
                if (source.has("qq")) {
                    JSONObject qq = object(source,"qq");
                    JSONObject provider = object(qq,"official");
                    int qqCount = Math.max(0, qq.optInt("official_binding_count",0));
                    // A missing state defaults to "disconnected", which falls through to the
                    // default branch.
                    String status = provider.optString("connection_state","disconnected");
                    String value;
                    int color;
                    // Both "failed" and "service_offline" map to the failure label; any
                    // unrecognised state shows as not connected in the muted colour.
                    switch (status) {
                        case "connected": value = "已连接"; color = Color.rgb(84,221,158); break;
                        case "connecting": value = "同步中"; color = Color.rgb(255,196,102); break;
                        case "failed": case "service_offline": value = "连接失败"; color = Color.rgb(255,116,145); break;
                        default: value = "未连接"; color = NativeUi.MUTED; break;
                    }
                    // With 1 local account, state "connected" and 2 bindings this shows "1 微信 · QQ
                    // 已连接 2"; the count is omitted when it is zero.
                    connectionSummary.setText(localCount+" 微信 · QQ "+value+(qqCount>0?" "+qqCount:""));
                    connectionSummary.setTextColor(color);
                }
            } catch (Exception ignored) {
                accountSubtitle.setText("星灵AI v"+versionName+"");
            }
            // Runs after both the normal path and the exception path, so the permission line is
            // refreshed on every update.
            refreshPermissions();
        }

        /**
         * A null bitmap is ignored, leaving whatever image the avatar already shows.
         */
        private void applyAvatar(android.graphics.Bitmap bitmap) {
            if (bitmap != null) {
                profileAvatar.setImageBitmap(bitmap);
                profileAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        /**
         * Reads the notification and microphone state at call time, so it can be called on its own
         * whenever the user may have changed permissions.
         */
        void refreshPermissions() {
            boolean notifications = NotificationManagerCompat.from(context).areNotificationsEnabled();
            boolean mic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // The text needs both notifications and the microphone permission to read as normal,
            // while the colour below depends on the notification state alone.
            systemSummary.setText(notifications && mic ? "主题 · 权限正常" : "主题 · 权限待检查");
            systemSummary.setTextColor(notifications ? Color.rgb(84,221,158) : Color.rgb(255,196,102));
        }

        void bindAccountAvatar() {
            // The third argument is passed as null here.
            NativeAccountAvatar.bind(api, profileAvatar, null);
            NativeAccountDisplayName.bind(api, profileName);
        }
    }

    private NativeSettingsView() { }

    /**
     * The returned Screen's root is the ScrollView, not the inner column, and it starts GONE, so
     * the caller must attach it and change its visibility before anything shows.
     */
    static Screen create(Context context, NativeApiClient api, Actions actions, String versionName) {
        ScrollView scroll = new ScrollView(context);
        scroll.setId(View.generateViewId());
        // Fill-viewport stretches the column to the screen height when the content is shorter, so
        // the background covers the whole area.
        scroll.setFillViewport(true);
        scroll.setBackground(NativeUi.screenBackground(context));
        scroll.setVisibility(View.GONE);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The 96dp bottom padding, combined with clip-to-padding off, lets the last card scroll
        // clear of anything overlapping the bottom edge.
        root.setPadding(dp(context,16), dp(context,22), dp(context,16), dp(context,96));
        scroll.addView(root,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        TextView title = text(context,"设置",22,NativeUi.TEXT,true);
        title.setGravity(Gravity.CENTER);
        root.addView(title,linearMatch(dp(context,48)));

        LinearLayout account = card(context,false);
        account.setOrientation(LinearLayout.HORIZONTAL);
        account.setGravity(Gravity.CENTER_VERTICAL);
        account.setPadding(dp(context,16),dp(context,14),dp(context,16),dp(context,14));
        ImageView accountAvatar = new ImageView(context);
        accountAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Placeholder until bindAccountAvatar() or applyAvatar() replaces it.
        accountAvatar.setImageDrawable(NativeUi.circlePlaceholder(context,"我",Color.rgb(87,184,196)));
        account.addView(accountAvatar,new LinearLayout.LayoutParams(dp(context,56),dp(context,56)));
        LinearLayout profileText = new LinearLayout(context);
        profileText.setOrientation(LinearLayout.VERTICAL);
        profileText.setPadding(dp(context,14),0,0,0);
        TextView nickname = text(context,"我",18,NativeUi.TEXT,true);
        profileText.addView(nickname);
        TextView accountSubtitle = text(context,"星灵AI v"+versionName,12,NativeUi.MUTED,false);
        profileText.addView(accountSubtitle);
        TextView weather = NativeCareInbox.weather(context,"天气与温度 · 正在定位  ›",12,NativeUi.CYAN,false);
        weather.setPadding(0,dp(context,5),0,0);
        weather.setContentDescription("查看天气与温度");
        makeClickable(context,weather,()->actions.openPage("settingsWeather"));
        profileText.addView(weather);
        account.addView(profileText,weighted());
        account.addView(text(context,"›",25,NativeUi.MUTED,false));
        // The profile card goes through NativeCareInbox.bindProfile, and the view it returns is
        // the one added to the column.
        addWithBottom(root,NativeCareInbox.bindProfile(account,api,()->actions.openPage("profileEdit")),12);

        LinearLayout accountCenter = card(context,false);
        addRow(context,accountCenter,"settingsAccountCenter","我的后台","账户与套餐",actions::openAccount);
        addWithBottom(root,accountCenter,12);

        LinearLayout wallet = card(context,true);
        wallet.setOrientation(LinearLayout.VERTICAL);
        wallet.setPadding(dp(context,16),dp(context,16),dp(context,16),dp(context,15));
        LinearLayout walletHead = new LinearLayout(context);
        walletHead.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout cashText = new LinearLayout(context);
        cashText.setOrientation(LinearLayout.VERTICAL);
        cashText.addView(text(context,"现金余额",13,NativeUi.MUTED,false));
        // The "¥--" and "正在读取余额" placeholders stay until update() receives a payload containing
        // "me".
        TextView cashBalance = text(context,"¥--",28,NativeUi.TEXT,true);
        cashText.addView(cashBalance);
        TextView walletCaption = text(context,"正在读取余额",12,NativeUi.MUTED,false);
        cashText.addView(walletCaption);
        walletHead.addView(cashText,weighted());
        LinearLayout quickActions = new LinearLayout(context);
        quickActions.setGravity(Gravity.CENTER_VERTICAL);
        TextView checkIn = text(context,"签到",14,Color.WHITE,true);
        checkIn.setGravity(Gravity.CENTER);
        checkIn.setBackground(NativeUi.glassRipple(context,NativeUi.CYAN,8));
        makeClickable(context,checkIn,actions::openCheckin);
        LinearLayout.LayoutParams checkInLp=new LinearLayout.LayoutParams(dp(context,68),dp(context,40));
        checkInLp.setMarginEnd(dp(context,8));
        quickActions.addView(checkIn,checkInLp);
        TextView recharge = text(context,"充值",14,Color.WHITE,true);
        recharge.setGravity(Gravity.CENTER);
        recharge.setCompoundDrawablePadding(dp(context,5));
        recharge.setBackground(NativeUi.glassRipple(context,NativeUi.ACCENT,8));
        makeClickable(context,recharge,actions::openRecharge);
        quickActions.addView(recharge,new LinearLayout.LayoutParams(dp(context,68),dp(context,40)));
        walletHead.addView(quickActions);
        wallet.addView(walletHead,linearMatch(ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout walletStats = new LinearLayout(context);
        walletStats.setPadding(0,dp(context,14),0,0);
        // Three metric tiles share the row equally; metric() returns each tile's value view so
        // update() can fill it.
        TextView longMetric = metric(context,walletStats,"长期星灵币");
        TextView checkinMetric = metric(context,walletStats,"聊天星灵币");
        TextView subscriptionMetric = metric(context,walletStats,"当前套餐余额");
        wallet.addView(walletStats,linearMatch(ViewGroup.LayoutParams.WRAP_CONTENT));
        View divider = new View(context);
        divider.setBackgroundColor(NativeUi.BORDER);
        LinearLayout.LayoutParams dividerLp=linearMatch(dp(context,1));
        dividerLp.topMargin=dp(context,13);
        wallet.addView(divider,dividerLp);
        LinearLayout ruleRow = new LinearLayout(context);
        ruleRow.setGravity(Gravity.CENTER_VERTICAL);
        ruleRow.setMinimumHeight(dp(context,44));
        ruleRow.setContentDescription("展开余额使用规则");
        ruleRow.addView(text(context,"余额使用规则",12,NativeUi.TEXT,true),weighted());
        TextView ruleArrow = text(context,"⌄",18,NativeUi.MUTED,false);
        ruleArrow.setGravity(Gravity.CENTER);
        ruleRow.addView(ruleArrow,new LinearLayout.LayoutParams(dp(context,32),dp(context,44)));
        wallet.addView(ruleRow,linearMatch(dp(context,44)));
        LinearLayout ruleBody = new LinearLayout(context);
        ruleBody.setOrientation(LinearLayout.VERTICAL);
        // The rules body starts collapsed; the click handler below is the only thing here that
        // toggles it.
        ruleBody.setVisibility(View.GONE);
        TextView voiceRule = text(context,"语音功能：仅扣长期星灵币；不足时只发送文字，不调用语音服务",11,NativeUi.MUTED,false);
        voiceRule.setPadding(0,dp(context,2),0,0);
        ruleBody.addView(voiceRule,linearMatch(ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView chatRule = text(context,"聊天星灵币和当前套餐余额仅用于聊天，不能抵扣语音",11,NativeUi.MUTED,false);
        chatRule.setPadding(0,dp(context,4),0,0);
        ruleBody.addView(chatRule,linearMatch(ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts empty and is handed to Screen as the image price hint, so its text appears only
        // after update() sees "me".
        TextView imageRule = text(context,"",11,NativeUi.MUTED,false);
        imageRule.setPadding(0,dp(context,12),0,0);
        ruleBody.addView(imageRule,linearMatch(ViewGroup.LayoutParams.WRAP_CONTENT));
        wallet.addView(ruleBody,linearMatch(ViewGroup.LayoutParams.WRAP_CONTENT));
        makeClickable(context,ruleRow,()->{
            // Visibility is read on every click, so the arrow, the body and the accessibility
            // description always flip together from the current state.
            boolean open=ruleBody.getVisibility()!=View.VISIBLE;
            ruleBody.setVisibility(open?View.VISIBLE:View.GONE);
            ruleArrow.setText(open?"⌃":"⌄");
            ruleRow.setContentDescription(open?"收起余额使用规则":"展开余额使用规则");
        });
        addWithBottom(root,wallet,12);

        LinearLayout invite = card(context,false);
        addRow(context,invite,"inviteRewards","邀请奖励","",()->actions.openPage("settingsInviteRewards"));
        addWithBottom(root,invite,12);

        LinearLayout groups = card(context,false);
        // addRow returns each row's value label; three of them become live summaries in Screen,
        // while the rows without summaries discard it.
        TextView connections = addRow(context,groups,"settingsConnectionsHub","账号与连接","微信 · QQ",()->actions.openPage("settingsConnectionsHub"));
        TextView services = addRow(context,groups,"settingsServicesHub","AI 服务","对话 · 生图 · 语音",()->actions.openPage("settingsServicesHub"));
        addRow(context,groups,"settingsConversationHub","对话与智能","",()->actions.openPage("settingsConversationHub"));
        TextView system = addRow(context,groups,"settingsSystemHub","主题与系统","主题 · 权限 · 关于",()->actions.openPage("settingsSystemHub"));
        root.addView(groups,linearMatch(ViewGroup.LayoutParams.WRAP_CONTENT));
        Screen screen=new Screen(scroll,context,api,accountSubtitle,nickname,accountAvatar,weather,cashBalance,walletCaption,
                imageRule,longMetric,checkinMetric,subscriptionMetric,connections,services,system,versionName);
        // Attached only after the Screen exists, because it takes the screen along with the wallet
        // card and callbacks.
        NativeWalletHub.attach(wallet,actions,screen);
        return screen;
    }

    /**
     * Adds one equal-width tile to the parent and returns its value view, which starts as "--".
     */
    private static TextView metric(Context context,LinearLayout parent,String title){
        LinearLayout item=new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(context,9),dp(context,9),dp(context,9),dp(context,9));
        item.setBackground(SettingsGlassMaterial.panel(context,7,false));
        item.addView(text(context,title,10,NativeUi.MUTED,false));
        TextView value=text(context,"--",15,NativeUi.TEXT,true);
        item.addView(value);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
        // The first two tiles get an end margin and the third none, so gaps appear only between
        // tiles and not at the row's end.
        lp.setMarginEnd(parent.getChildCount()<2?dp(context,7):0);
        parent.addView(item,lp);
        return value;
    }

    /**
     * Appends a tappable row to the card and returns its right-hand value label so callers can
     * later replace the summary text.
     */
    private static TextView addRow(Context context,LinearLayout card,String icon,String title,String value,Runnable click){
        // A divider is added before every row except the first, giving separators between rows
        // only.
        if(card.getChildCount()>0){View divider=new View(context);divider.setBackgroundColor(SettingsGlassMaterial.divider());
        // The 58dp start inset keeps the divider clear of the icon column, which takes 13dp
        // padding plus a 34dp icon.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(context,1)); lp.setMarginStart(dp(context,58));card.addView(divider,lp);}
        LinearLayout row=new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(context,13),dp(context,8),dp(context,13),dp(context,8)); row.setMinimumHeight(dp(context,58));
        ImageView iconView=new ImageView(context); NativeSettingsIcons.apply(context,iconView,icon); iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE); iconView.setPadding(dp(context,5),dp(context,5),dp(context,5),dp(context,5));
        row.addView(iconView,new LinearLayout.LayoutParams(dp(context,34),dp(context,34)));
        TextView titleView=text(context,title,15,SettingsGlassMaterial.text(),false); titleView.setPadding(dp(context,12),0,0,0); row.addView(titleView,weighted());
        TextView valueView=text(context,value,12,SettingsGlassMaterial.muted(),false); valueView.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); row.addView(valueView);
        TextView arrow=text(context,"›",21,SettingsGlassMaterial.muted(),false); arrow.setPadding(dp(context,7),0,0,0); row.addView(arrow);
        makeClickable(context,row,click);
        card.addView(row,linearMatch(ViewGroup.LayoutParams.WRAP_CONTENT));
        return valueView;
    }

    /**
     * Clipping to the outline lets child ripples and backgrounds follow the panel's rounded shape.
     */
    private static LinearLayout card(Context context,boolean highlighted){
        LinearLayout card=new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL);
        card.setClipToOutline(true);
        card.setBackground(SettingsGlassMaterial.panel(context,17,highlighted));
        return card;
    }

    private static TextView text(Context context,String value,int sp,int color,boolean bold){
        // Size is given in sp via setTextSize, and font padding is removed so rows keep their
        // fixed heights.
        TextView view=new TextView(context); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setIncludeFontPadding(false); view.setLetterSpacing(0);
        if(bold) view.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return view;
    }

    /**
     * The stroke is drawn only when its width is positive; the radius is used as given, in pixels.
     */
    private static GradientDrawable round(int color,int radius,int stroke,int strokeColor){
        GradientDrawable drawable=new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(radius);
        if(stroke>0) drawable.setStroke(stroke,strokeColor); return drawable;
    }

    /**
     * The margin is given in dp and converted with the parent's context before the child is added
     * at full width.
     */
    private static void addWithBottom(LinearLayout parent,View child,int dpBottom){
        LinearLayout.LayoutParams lp=linearMatch(ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin=dp(parent.getContext(),dpBottom); parent.addView(child,lp);
    }

    private static LinearLayout.LayoutParams weighted(){return new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);}
    private static LinearLayout.LayoutParams linearMatch(int height){return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);}
    /**
     * Rounds to the nearest pixel; at density 2.75, 16dp becomes 44px.
     */
    private static int dp(Context context,int value){return Math.round(value*context.getResources().getDisplayMetrics().density);}
    /**
     * Returns a new detached empty object when the key is missing or not an object, so writes to
     * it never reach the source.
     */
    private static JSONObject object(JSONObject source,String key){JSONObject value=source.optJSONObject(key);return value==null?new JSONObject():value;}
    /**
     * Yields 0 when the key is missing or holds something other than an array.
     */
    private static int arrayLength(JSONObject source,String key){JSONArray array=source.optJSONArray(key);return array==null?0:array.length();}
    /**
     * Only Number values are formatted; negatives are clamped to 0 and fractions truncated by
     * longValue().
     */
    private static String number(Object value){if(!(value instanceof Number))return "--";return NumberFormat.getIntegerInstance(Locale.CHINA).format(Math.max(0L,((Number)value).longValue()));}
    /**
     * Clamps negatives to 0 and divides by 100 with two decimals, so 345 becomes "3.45" and -10
     * becomes "0.00".
     */
    private static String decimalTokens(long cents){return String.format(Locale.CHINA,"%.2f",Math.max(0,cents)/100d);}
    private static void makeClickable(Context context,View view,Runnable action){SettingsGlassMaterial.link(view,action);}
}
