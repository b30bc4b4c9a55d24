/*
 * Builds a full-screen dialog page for renting a custom API server. It reads rental status from
 * one endpoint and shows the entitlement, cash balance, free trial, plans and payment methods. It
 * then posts purchases, online orders, trial claims and auto-renew settings back to the server.
 * show takes a NativeApiClient from the activity by reflection and opens a Page. In Page, load
 * fetches the status, render rebuilds the whole body from it, and submit posts an action and then
 * calls load again. Shared flags on Page (current, loading, busy, closed) block overlapping
 * requests, and updateControls turns them into the enabled state of each control.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 自定义 API 服务器租借独立页。 */
public final class NativeApiRental {
    /**
     * Base path for every request: load adds the plan_schema query, and submit adds the
     * auto-renew, trial claim, purchase or order subpath.
     */
    private static final String PATH = "/api/mobile/custom-api-rental";
    /**
     * Plan id that can mark the buyout plan; Plan still needs the row's own permanent flag before
     * treating it as permanent.
     */
    private static final String PERMANENT = "custom_api_permanent";
    /**
     * Id of the monthly plan; render accepts it only with a positive day count, and the auto-renew
     * request always sends it as plan_id.
     */
    private static final String MONTH = "custom_api_month";
    /**
     * These control constants are not view ids; they are only passed as the tone argument to
     * button, styleButton and styleRadio.
     */
    private static final int BACK_CONTROL = -9865297;
    private static final int REFRESH_CONTROL = -4363996;
    private static final int PAYMENT_CONTROL = -15302254;
    private static final int TRIAL_CONTROL = -13269654;
    private static final int RENEW_CONTROL = -6075510;
    private static final int ONLINE_CONTROL = -8105276;
    private static final int CANCEL_CONTROL = -10390642;
    /**
     * Minute-precision pattern; localDate applies the device's default zone to it before
     * formatting.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA);

    /**
     * Expects an Activity whose own class declares a field named nativeApi holding a
     * NativeApiClient. A failed cast, a missing field or a null client all go to the same catch
     * block, which logs the error and shows a toast.
     */
    public static void show(Object activityObject) {
        try {
            Activity activity = (Activity) activityObject;
            // getDeclaredField searches only the runtime class itself, so a nativeApi field
            // inherited from a superclass would not be found.
            Field apiField = activityObject.getClass().getDeclaredField("nativeApi");
            apiField.setAccessible(true);
            NativeApiClient api = (NativeApiClient) apiField.get(activityObject);
            // Throwing here sends a null client down the same log-and-toast path as a reflection
            // failure.
            if (api == null) throw new IllegalStateException("Native session unavailable");
            new Page(activity, api).show();
        } catch (Exception failure) {
            Log.e("NativeApiRental", "Cannot open rental", failure);
            // Checked again because the failure may be the cast itself, and the toast needs a real
            // Activity as its context.
            if (activityObject instanceof Activity) Toast.makeText((Activity) activityObject, "暂时无法打开租借页面，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the copy column decide the panel's height, then stretches the artwork to exactly the
     * panel's measured size.
     */
    private static final class HeroPanel extends FrameLayout {
        private final View artwork;
        /**
         * The artwork gets a zero height, so it adds nothing when the panel measures itself and
         * only the text copy sets the height.
         */
        HeroPanel(Context context, NativeFeaturePalette palette) { super(context); artwork = new NativeLiquidGlass.Hero(context, palette); addView(artwork, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            // Re-measuring after super.onMeasure forces the artwork to the final panel size, which
            // FrameLayout then uses when it lays the artwork out.
            artwork.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    /**
     * One sellable plan parsed from a row of the status plans array, with display strings worked
     * out once.
     */
    static final class Plan {
        final String id, title, amount, duration, name;
        final boolean permanent;
        Plan(JSONObject row) {
            id = value(row, "id");
            // Both checks must hold: the row id must equal PERMANENT and the row must carry
            // permanent true; anything else is treated as the monthly plan.
            permanent = PERMANENT.equals(id) && row.optBoolean("permanent");
            title = permanent ? "永久买断" : "月租";
            String rawName = value(row, "name");
            // Clears the name when it equals one of two fixed default names or the computed title;
            // stylePlan then leaves out the extra name line.
            name = rawName.equals("自定义API租借服务器（月租）") || rawName.equals("自定义 API 权限（永久）") || rawName.equals(title)
                    ? "" : rawName;
            // Uses the trimmed price text as it is, with no number parsing, so price "30" becomes
            // "¥30".
            amount = "¥" + value(row, "price");
            // A monthly row with days 30 gives "30 天 · 可选自动续费"; rows with zero or missing days are
            // filtered out in render before use.
            duration = permanent ? "一次付费 · 无到期日 · 不续费" : row.optInt("days") + " 天 · 可选自动续费";
        }
    }

    /**
     * One payment choice; an empty channel marks the built-in cash-balance option.
     */
    static final class Method {
        final String label, channel, type;
        Method(String label, String channel, String type) { this.label = label; this.channel = channel; this.type = type; }
        boolean cash() { return channel.isEmpty(); }
        /**
         * Compares only channel and type, not label, so a method chosen earlier can be matched
         * again after a reload even if its label text changed.
         */
        boolean same(Method other) { return other != null && channel.equals(other.channel) && type.equals(other.type); }
    }

    static final class Page {
        final Activity activity;
        final NativeApiClient api;
        final NativeFeaturePalette palette = new NativeFeaturePalette();
        final Dialog dialog;
        final LinearLayout body;
        final TextView refresh, notice;
        /**
         * Rebuilt on every render; plan radio ids are list index plus one.
         */
        final ArrayList<Plan> plans = new ArrayList<>();
        final ArrayList<Method> methods = new ArrayList<>();
        RadioGroup choices;
        Switch renewal;
        LinearLayout renewalCard;
        TextView purchase, payment, trialAction, saveRenewal;
        /**
         * Cleared on every render and set again from the previously chosen id or the server's
         * auto-renew plan.
         */
        Plan selected;
        Method method;
        /**
         * current means the last status load succeeded; loading and busy mark a GET or POST in
         * flight; closed is set on dismiss; leaseActive means the parsed lease end is still in the
         * future.
         */
        boolean busy, loading, current, closed, leaseActive;
        /**
         * Kept across renders so the order number stays visible under the purchase button until
         * the page closes.
         */
        String orderNo = "";

        /**
         * Builds only the fixed chrome: a top bar with back and refresh, a notice strip, and a
         * scrolling body that render fills and clears.
         */
        Page(Activity activity, NativeApiClient api) {
            this.activity = activity;
            this.api = api;
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = column();
            root.setBackgroundColor(palette.page);

            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(dp(12), dp(6), dp(12), dp(6));
            top.setBackground(new NativeLiquidGlass.Surface(activity, palette.surface, palette.accent, 0));
            TextView back = button("‹ 返回", false, BACK_CONTROL);
            back.setContentDescription("返回 AI 服务");
            back.setOnClickListener(ignored -> dialog.dismiss());
            top.addView(back);
            TextView title = text("服务器租借", 18, palette.text, true);
            title.setAccessibilityHeading(true);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            titleParams.setMarginStart(dp(10));
            titleParams.setMarginEnd(dp(6));
            top.addView(title, titleParams);
            refresh = button("刷新", false, REFRESH_CONTROL);
            refresh.setOnClickListener(ignored -> load());
            top.addView(refresh);
            root.addView(top);

            notice = text("", 14, palette.warn, false);
            notice.setPadding(dp(16), dp(10), dp(16), dp(10));
            notice.setBackgroundColor(palette.surface);
            notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            notice.setVisibility(View.GONE);
            root.addView(notice);

            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            body = column();
            body.setPadding(dp(16), dp(14), dp(16), dp(28));
            scroll.addView(body);
            // Zero height with weight 1 makes the scroll area take all space left under the top
            // bar and the notice.
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            dialog.setContentView(root);
            // closed is never reset, so a dismissed Page stays inert: late network callbacks see
            // it and return without touching views.
            dialog.setOnDismissListener(ignored -> closed = true);
        }

        void show() {
            dialog.show();
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(palette.page));
            // -1 is MATCH_PARENT for both width and height, which gives the full-screen page.
            window.setLayout(-1, -1);
            // The first load runs only after the dialog is showing; closed is still false at this
            // point, so the request goes ahead.
            load();
        }

        int dp(int value) { return NativeFeaturePalette.dp(activity, value); }

        LinearLayout column() { LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL); return view; }

        TextView text(String value, int sp, int color, boolean bold) {
            TextView view = new TextView(activity);
            view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setLineSpacing(dp(2), 1.0f);
            if (bold) view.setTypeface(null, Typeface.BOLD);
            return view;
        }

        /**
         * Returns a Button typed as TextView. The 48dp minimum keeps a usable touch target. The
         * state animator and background tint are removed so the background set by styleButton
         * shows unchanged.
         */
        TextView button(String label, boolean primary, int tone) {
            Button view = new Button(activity);
            view.setAllCaps(false); view.setText(label); view.setTextSize(14); view.setMinHeight(dp(48));
            view.setMinimumWidth(dp(48)); view.setMinWidth(dp(48));
            view.setPadding(dp(12), dp(9), dp(12), dp(9)); view.setGravity(Gravity.CENTER); view.setTypeface(null, Typeface.BOLD);
            view.setStateListAnimator(null); view.setBackgroundTintList(null);
            styleButton(view, primary, tone);
            // Only secondary buttons get the touch effect; primary buttons rely on their strong
            // fill.
            if (!primary) NativeLiquidGlass.touch(view);
            return view;
        }

        /**
         * Primary buttons get a strong fill and plain black or white text, chosen by
         * prefersDarkInk on that fill. Secondary buttons get a glass tile with text worked out
         * from the tone against the backlit surface.
         */
        void styleButton(TextView view, boolean primary, int tone) {
            int surface = primary ? NativeFeaturePalette.strongButton(tone, palette.surface)
                    : NativeFeaturePalette.glassTile(palette.surface, tone);
            boolean dark = NativeFeaturePalette.prefersDarkInk(surface);
            int backlit = NativeFeaturePalette.limitingSurface(NativeLiquidGlass.highlight(surface),
                    NativeLiquidGlass.deep(surface, tone), dark);
            view.setTextColor(primary ? dark ? 0xff000000 : 0xffffffff
                    : NativeFeaturePalette.visible(tone, backlit, 6));
            view.setBackground(NativeLiquidGlass.ripple(activity, surface, tone, 15));
        }

        LinearLayout card() {
            LinearLayout view = column();
            view.setPadding(dp(14), dp(12), dp(14), dp(12));
            view.setBackground(new NativeLiquidGlass.Surface(activity, palette.surface, palette.accent, 18));
            return view;
        }

        /**
         * Children span the parent's width at their natural height; topMargin is given in dp.
         */
        void add(LinearLayout parent, View view, int topMargin) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(topMargin);
            parent.addView(view, params);
        }

        void heading(String value) {
            TextView view = text(value, 17, palette.text, true);
            view.setAccessibilityHeading(true);
            add(body, view, 16);
        }

        /**
         * An empty message hides the strip, and warning picks the warn colour over muted.
         */
        void setNotice(String value, boolean warning) {
            notice.setTextColor(warning ? palette.warn : palette.muted);
            notice.setText(value);
            notice.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * Null-safe because most controls exist only after render and only in some states, such as
         * the renewal switch for monthly plans. Disabled views are also dimmed to 0.57 alpha.
         */
        void setInteractive(View view, boolean enabled) {
            if (view == null) return;
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1 : 0.57f);
        }

        void updateControls() {
            // Actions need a successful last load and no request in flight; refresh only needs
            // nothing in flight, so a failed load can still be retried.
            boolean ready = current && !busy && !loading;
            setInteractive(refresh, !busy && !loading);
            // Purchase also needs a plan and a payment method, which exist only after
            // renderPurchase has run.
            setInteractive(purchase, ready && selected != null && method != null);
            setInteractive(payment, ready);
            setInteractive(trialAction, ready);
            setInteractive(saveRenewal, ready);
            setInteractive(renewal, ready);
            if (choices != null) for (int index = 0; index < choices.getChildCount(); index++) {
                setInteractive(choices.getChildAt(index), ready);
            }
        }

        /**
         * Returns early while a GET or POST is in flight or after close, so repeated taps never
         * stack requests.
         */
        void load() {
            if (closed || loading || busy) return;
            loading = true;
            setNotice(current ? "正在刷新…" : "正在读取租借状态…", false);
            updateControls();
            // The callback is moved onto the UI thread before any field or view is touched.
            api.get(PATH + "?plan_schema=2", response -> activity.runOnUiThread(() -> {
                // loading is cleared before the closed check, so the flag is correct even when the
                // page has been dismissed.
                loading = false;
                if (closed) return;
                // Success needs both a successful response and ok true in the payload. On failure
                // current becomes false, which disables every action while the old body stays on
                // screen.
                current = response.isSuccessful() && response.data.optBoolean("ok");
                if (!current) {
                    setNotice(response.message("无法读取租借状态，请点击刷新重试"), true);
                    updateControls();
                    return;
                }
                setNotice("", false);
                render(response.data);
                updateControls();
            }));
        }

        /**
         * Discards the whole body and rebuilds it from the status object, so each section must be
         * rendered again on every successful load.
         */
        void render(JSONObject status) {
            boolean permanent = status.optBoolean("permanent");
            boolean unlimited = status.optBoolean("allowed");
            JSONObject trial = status.optJSONObject("trial");
            boolean longTrial = trial != null && trial.optBoolean("long_term_active");
            Instant until = instant(value(status, "until"));
            leaseActive = until != null && until.isAfter(Instant.now());
            // A plan the user already picked survives a refresh; only a fresh page falls back to
            // the server's auto-renew plan id.
            String renewalId = selected == null ? status.optString("auto_renew_plan_id") : selected.id;
            // All view references from the previous render are dropped so that updateControls and
            // listeners never act on detached views.
            body.removeAllViews(); plans.clear(); methods.clear(); selected = null; choices = null;
            renewalCard = null; renewal = null; purchase = null; payment = null; trialAction = null; saveRenewal = null;
            renderHero();
            renderEntitlement(status, permanent, unlimited, longTrial, until);
            // A claimable trial for a non-permanent user appears above the plans; otherwise the
            // trial card comes after them. Permanent owners get no trial card at all.
            boolean freeFirst = !permanent && trial != null && trial.optBoolean("claimable");
            if (freeFirst) renderTrial(trial);
            if (permanent) {
                add(body, text("永久买断无需购买其他套餐或开启自动续费。", 14, palette.muted, false), 14);
            } else if (!status.optBoolean("enabled")) {
                add(body, text("管理员暂未开放自定义 API 服务器租借。", 14, palette.muted, false), 14);
            } else {
                JSONArray source = status.optJSONArray("plans");
                if (source != null) for (int index = 0; index < source.length(); index++) {
                    JSONObject item = source.optJSONObject(index);
                    // Rows with no price are skipped before parsing, so every Plan has a non-empty
                    // amount.
                    if (item == null || value(item, "price").isEmpty()) continue;
                    Plan plan = new Plan(item);
                    // Keeps only the buyout plan or a monthly plan with positive days, so at most
                    // these two kinds reach the radio list. For example, a month row with days 0
                    // is dropped.
                    if (plan.permanent || (MONTH.equals(plan.id) && item.optInt("days") > 0)) plans.add(plan);
                }
                if (plans.isEmpty()) {
                    add(body, text("暂无在售套餐，请稍后刷新。", 14, palette.muted, false), 14);
                } else {
                    renderPurchase(status, renewalId, longTrial);
                }
            }
            if (!freeFirst && !permanent) renderTrial(trial);
            add(body, text("费用说明", 14, palette.text, true), 16);
            add(body, text("自定义服务商调用不扣平台服务余额。未配置自定义服务的生图、语音等功能，仍使用平台服务并按平台规则扣费。", 13, palette.muted, false), 4);
        }

        void renderHero() {
            FrameLayout hero = new HeroPanel(activity, palette);
            hero.setBackground(new NativeLiquidGlass.Surface(activity, palette.selected, palette.price, 22));
            LinearLayout copy = column();
            // Wide screens (at least 355dp) with font scale under 1.22 get 128dp end padding for
            // the copy; other screens get 92dp.
            boolean stackedCopy = activity.getResources().getConfiguration().screenWidthDp >= 355
                    && activity.getResources().getConfiguration().fontScale < 1.22f;
            copy.setMinimumHeight(dp(108));
            copy.setGravity(Gravity.CENTER_VERTICAL);
            copy.setPaddingRelative(dp(17), dp(14), dp(stackedCopy ? 128 : 92), dp(14));
            // Text colours are worked out against palette.selected because that is the hero's
            // background.
            TextView title = text("自定义 API 权限", 22, NativeFeaturePalette.visible(palette.text, palette.selected, 7), true);
            title.setAccessibilityHeading(true);
            add(copy, title, 0);
            add(copy, text("接入你自己的模型与服务商", 13,
                    NativeFeaturePalette.visible(palette.muted, palette.selected, 5.5), false), 6);
            hero.addView(copy, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            add(body, hero, 0);
        }

        void renderEntitlement(JSONObject status, boolean permanent, boolean unlimited, boolean longTrial, Instant until) {
            LinearLayout card = card();
            LinearLayout stats = new LinearLayout(activity);
            // Narrow screens or large fonts stack the entitlement and balance vertically instead
            // of side by side.
            boolean stacked = activity.getResources().getConfiguration().screenWidthDp < 350
                    || activity.getResources().getConfiguration().fontScale >= 1.25f;
            stats.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            LinearLayout entitlement = column();
            LinearLayout wallet = column();
            add(entitlement, text("当前权限", 13, palette.muted, false), 0);
            // When allowed is false and there is no buyout and no live lease, a missing until
            // gives "未开通" and a past until gives "已到期". Any other case where allowed is false
            // gives "当前不可用". When allowed is true, the text is permanent, then long trial, then
            // plain usable, in that order.
            String allowed = !unlimited
                    ? !permanent && !leaseActive ? until == null ? "未开通" : "已到期" : "当前不可用"
                    : permanent ? "永久有效" : longTrial ? "长期免费体验中" : "可使用";
            add(entitlement, text(allowed, 20,
                    unlimited ? palette.good : palette.warn, true), 3);
            String cash = value(status, "cash_balance");
            add(wallet, text("现金余额", 13, palette.muted, false), 0);
            // The server's balance text is shown as it is with a ¥ prefix, or a dash when blank.
            add(wallet, text(cash.isEmpty() ? "—" : "¥" + cash, 20, palette.wallet, true), 3);
            if (stacked) {
                add(stats, entitlement, 0); add(stats, wallet, 9);
            } else {
                // Side by side, each column takes half the width through weight 1, with a 1dp
                // divider between them.
                stats.addView(entitlement, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                View divider = new View(activity); divider.setBackgroundColor(palette.line);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(dp(1), dp(37));
                lineParams.gravity = Gravity.CENTER_VERTICAL; lineParams.setMarginEnd(dp(13)); lineParams.setMarginStart(dp(8));
                stats.addView(divider, lineParams);
                stats.addView(wallet, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            add(card, stats, 0);
            // Prefers the parsed until instant in device time and falls back to the server's
            // display text.
            String expiry = localDate(until, value(status, "until_display"));
            if (permanent) add(card, text("已买断 · 无到期日", 13, palette.muted, false), 7);
            else if (!expiry.isEmpty()) add(card, text((longTrial ? "原租期到期：" : "到期时间：") + expiry, 13, palette.muted, false), 7);
            String statusText = value(status, "status");
            // Server status text is shown only while access is denied and it begins with the
            // administrator-closed prefix.
            if (!unlimited && statusText.startsWith("管理员已关闭")) add(card, text(statusText, 13, palette.muted, false), 5);
            add(body, card, 10);
        }

        void renderPurchase(JSONObject status, String renewalId, boolean longTrial) {
            heading("租借套餐");
            choices = new RadioGroup(activity);
            // Radio ids are list index plus one, so the default id 1 selects the first plan when
            // no plan id matches renewalId.
            int check = 1;
            for (int index = 0; index < plans.size(); index++) {
                Plan plan = plans.get(index);
                RadioButton option = radio(index + 1); stylePlan(option, plan, false); NativeLiquidGlass.touch(option);
                option.setOnCheckedChangeListener((ignored, checked) -> stylePlan(option, plan, checked));
                addRadio(choices, option, 8);
                if (plan.id.equals(renewalId)) check = index + 1;
            }
            // The check happens before the group listener is attached at the end of this method,
            // so selected is set directly here. Each option's own listener still fires and
            // restyles it.
            choices.check(check); selected = plans.get(check - 1); add(body, choices, 1);
            heading("支付方式"); loadMethods(status.optJSONArray("channels"));
            payment = button("", false, PAYMENT_CONTROL); payment.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); labelPayment();
            payment.setOnClickListener(ignored -> choosePayment()); add(body, payment, 7);
            purchase = button("", true, palette.month); purchase.setOnClickListener(ignored -> confirm()); add(body, purchase, 10);
            // Shown only after an online order has set orderNo in submit.
            if (!orderNo.isEmpty()) add(body, text("订单：" + orderNo + "。支付完成后请点击右上角刷新。", 13, palette.muted, false), 8);
            boolean autoRenew = status.optBoolean("auto_renew");
            String renewNotice = value(status, "renewal_notice");
            // 仅在存在月租套餐时显示自动续费设置。
            boolean recurringPlan = false;
            // Looks for at least one non-permanent plan; without one, the renewal card, switch and
            // save button stay null.
            for (Plan plan : plans) if (!plan.permanent) { recurringPlan = true; break; }
            if (recurringPlan) {
                renewalCard = card();
                renewal = new Switch(activity); renewal.setText("月租自动续费"); renewal.setTextSize(16); renewal.setTextColor(palette.text); renewal.setTypeface(null, Typeface.BOLD); renewal.setMinimumHeight(dp(48)); renewal.setSwitchPadding(dp(12));
                // The switch starts from the server's saved auto_renew flag, not from any earlier
                // local toggle.
                renewal.setThumbTintList(tint(palette.accent, palette.muted)); renewal.setTrackTintList(tint(palette.selected, palette.line)); renewal.setChecked(autoRenew);
                add(renewalCard, renewal, 0);
                String note = longTrial ? "长期免费体验期间暂停扣款；体验关闭后按已保存的设置执行。" : "到期后从现金余额扣费。余额不足或套餐下架时不扣费，也不会延长租期。";
                add(renewalCard, text(note, 13, palette.muted, false), 2); if (!renewNotice.isEmpty()) add(renewalCard, text(renewNotice, 13, palette.warn, false), 7);
                saveRenewal = button("保存续费设置", false, RENEW_CONTROL);
                saveRenewal.setOnClickListener(ignored -> {
                    // The save button does nothing while the buyout plan is selected; otherwise it
                    // always sends MONTH as plan_id, whatever plan is selected.
                    if (selected == null || selected.permanent) return;
                    JSONObject requestBody = new JSONObject();
                    try { requestBody.put("enabled", renewal.isChecked()).put("plan_id", MONTH); }
                    catch (JSONException cannotHappen) { throw new IllegalStateException(cannotHappen); }
                    submit(PATH + "/auto-renew", requestBody, false);
                });
                add(renewalCard, saveRenewal, 10); add(body, renewalCard, 14);
            }
            // Needs purchase and selected to be set, which is true only after the buttons above
            // are built and the check is done.
            updateSelected();
            choices.setOnCheckedChangeListener((ignored, checked) -> {
                // Guards against ids outside 1..plans.size(), such as -1 when the group is
                // cleared.
                if (checked <= 0 || checked > plans.size()) return;
                selected = plans.get(checked - 1); updateSelected();
            });
        }

        /**
         * Recolours and relabels purchase for the current plan. Buyout reads as a permanent
         * purchase, and a monthly plan reads as renewal when leaseActive is set, otherwise as a
         * new rental. The renewal card is hidden for buyout.
         */
        void updateSelected() {
            int tone = selected.permanent ? palette.forever : palette.month; styleButton(purchase, true, tone);
            purchase.setText(selected.permanent ? "购买永久权限" : leaseActive ? "续租月租" : "开通月租");
            if (renewalCard != null) renewalCard.setVisibility(selected.permanent ? View.GONE : View.VISIBLE);
            updateControls();
        }

        void renderTrial(JSONObject trial) {
            // The card is skipped when trial data is missing, or when the trial is disabled and
            // neither a finite nor a long-term claim time was recorded.
            if (trial == null || (!trial.optBoolean("enabled")
                    && value(trial, "finite_claimed_at").isEmpty() && value(trial, "long_term_claimed_at").isEmpty())) return;
            LinearLayout card = card(); add(card, text("免费体验", 16, palette.text, true), 0);
            String message = value(trial, "message");
            // A scheduled trial replaces the server message; for example, granted_days 7 gives
            // "已领取 7 天体验…" plus the start time when one is known.
            if (trial.optBoolean("scheduled")) {
                String start = localDate(instant(value(trial, "starts_at")), value(trial, "starts_at_display"));
                message = "已领取 " + trial.optInt("granted_days") + " 天体验，将接续现有租期。" + (start.isEmpty() ? "" : "开始时间：" + start);
            } else if (trial.optBoolean("active") && !trial.optBoolean("long_term_active")) {
                message = "正在享受限时免费体验，权限到期时间见上方。";
            }
            if (!message.isEmpty()) add(card, text(message, 14, palette.muted, false), 5);
            // Only a claimable trial gets the claim button, which posts an empty body through
            // submit.
            if (trial.optBoolean("claimable")) {
                add(card, text("领取不扣现金余额或星灵币，不含服务商额度或平台服务费用。", 13, palette.muted, false), 6);
                trialAction = button(trial.optString("claim_label", "领取免费体验"), false, TRIAL_CONTROL);
                trialAction.setOnClickListener(ignored -> submit(PATH + "/trial/claim", new JSONObject(), false));
                add(card, trialAction, 9);
            }
            add(body, card, 14);
        }

        ColorStateList tint(int checked, int unchecked) {
            // The checked state comes first because ColorStateList uses the first matching state
            // set; the empty set matches every other state.
            return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{checked, unchecked});
        }

        RadioButton radio(int id) {
            // The id lets RadioGroup.check select this button; the 15sp size is the base that span
            // scales from.
            RadioButton view = new RadioButton(activity); view.setId(id); view.setTextSize(15); view.setTextColor(palette.text);
            view.setPadding(dp(13), dp(10), dp(13), dp(10)); view.setCompoundDrawablePadding(dp(9)); view.setMinHeight(dp(50));
            view.setButtonTintList(tint(palette.accent, palette.muted)); return view;
        }

        void addRadio(RadioGroup group, RadioButton button, int topMargin) {
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(topMargin); group.addView(button, params);
        }

        /**
         * Fill and text colour depend only on tone; checked changes just the ripple's line colour
         * between ink and palette.line.
         */
        void styleRadio(RadioButton button, boolean checked, int tone) {
            int fill = NativeFeaturePalette.glassTile(palette.surface, tone);
            int ink = NativeFeaturePalette.visible(tone, fill, 6);
            button.setTextColor(NativeFeaturePalette.visible(ink, NativeLiquidGlass.deep(fill, tone), 5.8));
            button.setButtonTintList(tint(ink, palette.muted));
            button.setBackground(NativeFeaturePalette.ripple(activity, fill, 12, checked ? ink : palette.line, tone));
        }

        /**
         * Restyles a plan option whenever it is checked or unchecked: the fill switches between
         * selected and surface, and the accent depends on buyout versus monthly.
         */
        void stylePlan(RadioButton option, Plan plan, boolean checked) {
            int fill = checked ? palette.selected : palette.surface;
            int accentTone = plan.permanent ? palette.forever : palette.month;
            int surface = NativeLiquidGlass.deep(fill, accentTone);
            int title = NativeFeaturePalette.visible(accentTone, surface, 6);
            int price = NativeFeaturePalette.visible(palette.price, surface, 6);
            int muted = NativeFeaturePalette.visible(palette.muted, surface, 5.5);
            String raw = plan.title + "\n" + plan.amount + "\n" + plan.duration + (plan.name.isEmpty() ? "" : "\n" + plan.name);
            SpannableString value = new SpannableString(raw);
            // Offsets follow the layout of raw: with title "月租" (2 chars) and amount "¥30" (3
            // chars), the title span is 0–2, the price span is 3–6, and the muted span runs from 7
            // to the end.
            int priceStart = plan.title.length() + 1, priceEnd = priceStart + plan.amount.length();
            span(value, 0, plan.title.length(), 16, title, true); span(value, priceStart, priceEnd, 22, price, true);
            span(value, priceEnd + 1, raw.length(), 13, muted, false); option.setText(value);
            option.setButtonTintList(tint(NativeFeaturePalette.visible(accentTone, fill, 4.8), muted));
            option.setBackground(NativeLiquidGlass.ripple(activity, fill, accentTone, 17));
        }

        void span(SpannableString value, int start, int end, int size, int color, boolean bold) {
            value.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Sizes are relative to the 15sp base set in radio, so 22 becomes about 1.47 times and
            // 13 about 0.87 times.
            value.setSpan(new RelativeSizeSpan(size / 15f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (bold) value.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Cash balance is always the first method. The previous choice is found again by channel
         * and type; if nothing matches, the selection falls back to cash.
         */
        void loadMethods(JSONArray channels) {
            Method previous = method; method = new Method("现金余额", "", ""); methods.add(method);
            if (channels == null) return;
            for (int channelIndex = 0; channelIndex < channels.length(); channelIndex++) {
                JSONObject channel = channels.optJSONObject(channelIndex);
                // Channels or methods with a blank id are skipped, so every online Method has both
                // a channel and a type.
                if (channel == null || value(channel, "id").isEmpty()) continue;
                JSONArray list = channel.optJSONArray("methods"); if (list == null) continue;
                for (int methodIndex = 0; methodIndex < list.length(); methodIndex++) {
                    JSONObject raw = list.optJSONObject(methodIndex);
                    if (raw == null || value(raw, "id").isEmpty()) continue;
                    Method next = new Method(value(channel, "name") + " · " + value(raw, "label"), value(channel, "id"), value(raw, "id"));
                    if (next.same(previous)) method = next; methods.add(next);
                }
            }
        }

        void labelPayment() {
            // The cash option and online options use different tones, so the button's colour shows
            // which kind is chosen.
            styleButton(payment, false, method.cash() ? PAYMENT_CONTROL : ONLINE_CONTROL);
            payment.setText(method.label + "  ▾"); payment.setContentDescription("支付方式：" + method.label + "，点击选择");
        }

        NativeLiquidGlass.AnchoredDialog prompt(LinearLayout card, View anchor) {
            ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.addView(card);
            // The width is the screen width minus 28dp, capped at 460dp.
            return new NativeLiquidGlass.AnchoredDialog(activity, anchor, scroll, Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(28), dp(460)));
        }

        /**
         * Same gating as the other actions. The anchored dialog is created before the options
         * because each option's click listener needs it to dismiss.
         */
        void choosePayment() {
            if (!current || closed || busy || loading || method == null) return;
            LinearLayout card = card(); add(card, text("选择支付方式", 18, palette.text, true), 0);
            RadioGroup group = new RadioGroup(activity);
            int check = 1;
            NativeLiquidGlass.AnchoredDialog dialog = prompt(card, payment);
            for (int index = 0; index < methods.size(); index++) {
                Method item = methods.get(index);
                RadioButton option = radio(index + 1);
                int tone = item.cash() ? PAYMENT_CONTROL : ONLINE_CONTROL;
                option.setText(item.label); styleRadio(option, false, tone); option.setOnCheckedChangeListener((ignored, selection) -> styleRadio(option, selection, tone));
                // Tapping any option, even the one already chosen, sets method, updates the button
                // and closes the prompt.
                option.setOnClickListener(ignored -> { method = item; labelPayment(); dialog.dismiss(); });
                addRadio(group, option, 6);
                if (item.same(method)) check = index + 1;
            }
            // check only fires the checked-change restyling, not the click listener, so opening
            // the prompt never changes method.
            group.check(check); add(card, group, 5);
            TextView cancel = button("取消", false, CANCEL_CONTROL); cancel.setOnClickListener(ignored -> dialog.dismiss()); add(card, cancel, 10);
            dialog.open();
        }

        void confirm() {
            if (!current || closed || busy || loading || selected == null || method == null) return;
            // The plan and method are captured now, so a later change to selected or method cannot
            // alter what this confirmation pays for.
            Plan plan = selected; Method selectedMethod = method;
            LinearLayout card = card();
            add(card, text(plan.permanent ? "确认永久买断" : "确认月租", 19, palette.text, true), 0);
            add(card, text(plan.amount, 24, NativeFeaturePalette.visible(palette.price, palette.surface, 5), true), 7);
            add(card, text(plan.duration + "\n支付方式：" + selectedMethod.label, 14, palette.muted, false), 6);
            if (!plan.permanent) add(card, text("是否自动续费以单独保存的设置为准。", 13, palette.muted, false), 5);
            NativeLiquidGlass.AnchoredDialog dialog = prompt(card, purchase);
            LinearLayout actions = new LinearLayout(activity); TextView cancel = button("取消", false, CANCEL_CONTROL); TextView confirm = button("确认支付", true, selectedMethod.cash() ? PAYMENT_CONTROL : ONLINE_CONTROL);
            actions.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); yesParams.setMarginStart(dp(8)); actions.addView(confirm, yesParams); add(card, actions, 12);
            cancel.setOnClickListener(ignored -> dialog.dismiss());
            // The prompt is dismissed before pay so it is gone while the request runs.
            confirm.setOnClickListener(ignored -> { dialog.dismiss(); pay(plan, selectedMethod); });
            dialog.open();
        }

        /**
         * Cash buys directly through /purchase with only plan_id. Online methods go through /order
         * with channel and type and expect a payment URL back.
         */
        void pay(Plan plan, Method method) {
            JSONObject requestBody = new JSONObject();
            try { requestBody.put("plan_id", plan.id); if (!method.cash()) requestBody.put("payment_channel", method.channel).put("pay_type", method.type); }
            catch (JSONException cannotHappen) { throw new IllegalStateException(cannotHappen); }
            submit(PATH + (method.cash() ? "/purchase" : "/order"), requestBody, !method.cash());
        }

        /**
         * Shares load's gating and sets busy, so updateControls disables every action until the
         * response arrives.
         */
        void submit(String path, JSONObject requestBody, boolean paymentUrl) {
            if (!current || busy || loading || closed) return;
            busy = true; setNotice("正在提交…", false); updateControls();
            api.post(path, requestBody, response -> activity.runOnUiThread(() -> {
                busy = false;
                if (closed) return;
                // A failed post leaves current unchanged and the body in place, so the user can
                // retry straight away.
                if (!response.isSuccessful() || !response.data.optBoolean("ok")) {
                    setNotice(response.message("操作失败，请重试"), true); updateControls(); return;
                }
                String message = response.data.optString("message", "已保存");
                if (paymentUrl) {
                    // The order number is saved before the URL is checked, so it shows after the
                    // reload even when the URL is rejected.
                    orderNo = value(response.data, "order_no");
                    Uri uri = Uri.parse(value(response.data, "pay_url")); String scheme = uri.getScheme();
                    // Only http or https URLs with a host are opened; anything else replaces the
                    // toast text with an error.
                    if (uri.getHost() == null || (!"https".equals(scheme) && !"http".equals(scheme))) message = "支付地址无效，请联系管理员";
                    else {
                        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                        catch (Exception ignored) { message = "未找到可用浏览器，请安装浏览器后重试"; }
                    }
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                // busy is already false, so this reload runs and shows the state after the change.
                load();
            }));
        }
    }

    /**
     * org.json's isNull is true for both a missing key and JSON null, so both give an empty
     * string; other values are trimmed text.
     */
    private static String value(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key).trim();
    }

    /**
     * A space between date and time is turned into T first. A value with an offset parses as is,
     * one without an offset is read as UTC, and anything else returns null.
     */
    private static Instant instant(String value) {
        if (value.isEmpty()) return null;
        String iso = value.replace(' ', 'T');
        try { return OffsetDateTime.parse(iso).toInstant(); }
        catch (DateTimeParseException ignored) {}
        try { return LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC); }
        catch (DateTimeParseException ignored) { return null; }
    }

    /**
     * A parsed instant is shown in device time and labelled so; otherwise the server's display
     * text is labelled as Beijing time, and an empty fallback gives "".
     */
    private static String localDate(Instant value, String fallback) {
        if (value != null) return DATE.withZone(ZoneId.systemDefault()).format(value) + "（本机时间）";
        return fallback.isEmpty() ? "" : fallback + "（北京时间）";
    }
}
