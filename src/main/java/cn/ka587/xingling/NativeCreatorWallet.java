/*
 * Runs a creator's earnings wallet: a summary entry that can sit on another page, and a full page
 * for transfers, withdrawals, payout details and records. load fetches the summary and checks it.
 * If it passes, the response is kept in data and render rebuilds the whole page from it, while
 * renderEarnings draws the entry from whatever data its caller passes. A transfer goes amount →
 * confirm → execute. A withdrawal goes amount → quote → confirm → execute. execute saves the
 * request body in SharedPreferences before posting and deletes it only when the server confirms,
 * so pending() can bring back a request with no clear result and retry it with the same
 * request_key. message carries a one-shot notice into the next render, and loadId drops
 * out-of-date summary responses.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance backs one open wallet page. Its data and recoveryKey stay null until a summary
 * passes load's checks.
 */
final class NativeCreatorWallet {
    /**
     * Base path for the summary, recipient, quote, withdraw and transfer endpoints. Its absolute
     * form also starts the recovery key.
     */
    private static final String API = "/api/creator-studio";
    /**
     * Name of the private preferences file that holds unconfirmed transfer and withdrawal bodies.
     */
    private static final String PREFS = "native_creator_pending_v1";
    /**
     * Package-visible so other screens can fetch the same earnings summary that load requests.
     */
    static final String SUMMARY = API + "/summary?earnings_only=1";
    /**
     * Index-aligned with METHOD_LABELS and with the radio buttons built in recipients. That code
     * relies on index 0 being the account method and indexes 1 and 2 being the two QR-code
     * methods.
     */
    private static final String[] METHODS = {
            "alipay_account", "alipay_qr", "wechat_qr"
    };
    private static final String[] METHOD_LABELS = {
            "支付宝账号", "支付宝收款码", "微信收款码"
    };

    /**
     * Supplies the page, API client, host and theme for the main wallet page. Child pages get
     * their own NativeAuthorStudio.
     */
    private final NativeAuthorStudio ui;
    /**
     * Last summary that passed load's checks, and the source for every render helper. It is set to
     * null when a load fails, and those failures show only a retry button, so render never runs on
     * null.
     */
    private JSONObject data;
    /**
     * Increases on every load. A response whose captured id no longer matches belongs to a
     * superseded request and is ignored.
     */
    private int loadId;
    /**
     * One-shot notice set after a successful recipient save, transfer or withdrawal. render shows
     * it once and clears it.
     */
    private String message;
    /**
     * Absolute API URL plus "#" plus account_id, so each server and account gets its own slot for
     * a pending attempt. Until the first accepted load it is null, and pending() reports nothing.
     */
    private String recoveryKey;

    /**
     * Builds the wallet page with back as the view it was opened from. It registers load as the
     * page's resume hook and starts the first load straight away.
     */
    static void open(NativeCreatorCommunity host, View back) {
        NativeCreatorCommunity.Page page =
                host.authorStudioPage("收益钱包", back);
        NativeCreatorWallet wallet = new NativeCreatorWallet(
                new NativeAuthorStudio(host, page));
        CreatorPortfolioChrome.pageTitle(wallet.ui);
        page.resume = wallet::load;
        wallet.load();
    }

    private NativeCreatorWallet(NativeAuthorStudio ui) {
        this.ui = ui;
    }

    /**
     * Groups digits with the Chinese locale's integer format, for example 1234567 becomes
     * "1,234,567". Fractions are never shown because the input is a long.
     */
    static String number(long value) {
        return NumberFormat.getIntegerInstance(Locale.CHINA)
                .format(value);
    }

    static String coins(long value) {
        return number(value) + " 星灵币";
    }

    /**
     * Reads the long as cents at scale 2. For example, 12345 becomes "¥123.45" and 5 becomes
     * "¥0.05". Plain-string output avoids scientific notation.
     */
    private static String yuan(long cents) {
        return "¥" + BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * Basis points become a percent with trailing zeros removed. For example, 150 → 1.50 → "1.5%",
     * and 1000 → 10.00 → "10%". toPlainString stops the stripped 1E+1 form of 10 from showing.
     */
    private static String percent(int basisPoints) {
        return BigDecimal.valueOf(basisPoints, 2)
                .stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Accepts only an OK response whose wallet has both balance and total_earned present and
     * non-negative. A missing field falls back to -1 and so fails the check.
     */
    static boolean valid(NativeApiClient.Response response) {
        if (!NativeAuthorStudio.ok(response)) return false;
        JSONObject wallet = response.data.optJSONObject("wallet");
        return wallet != null && wallet.optLong("balance", -1) >= 0
                && wallet.optLong("total_earned", -1) >= 0;
    }

    /**
     * A null object, or a missing or negative sold or earned_coins, makes the sales block invalid.
     */
    private static boolean validSales(JSONObject sales) {
        return sales != null && sales.optLong("sold", -1) >= 0
                && sales.optLong("earned_coins", -1) >= 0;
    }

    /**
     * True only when an availability object exists and the key is explicitly false. A missing
     * object or a missing key both count as available.
     */
    private static boolean unavailable(
            JSONObject data, String key) {
        JSONObject bounded = data.optJSONObject("availability");
        return bounded != null && !bounded.optBoolean(key, true);
    }

    /**
     * Needs a positive account_id and valid role sales. The wallet must also be valid, or the
     * server must mark it unavailable, so an old server without a wallet can still show earnings.
     */
    static boolean hasEarnings(NativeApiClient.Response response) {
        if (!NativeAuthorStudio.ok(response)) return false;
        JSONObject sales = response.data.optJSONObject("sales");
        return response.data.optLong("account_id", -1) > 0
                && sales != null
                && validSales(sales.optJSONObject("roles"))
                && (valid(response) || unavailable(
                        response.data, "wallet"));
    }

    /**
     * A top-level "earned" field wins when present. Otherwise the larger of wallet.total_earned
     * and sales.total_earned_coins is used, and the result is clamped at zero. For example, with
     * no earned field, a wallet of 500 and sales of 700 give 700. An earned value of -3 gives 0.
     */
    private static long earned(JSONObject data) {
        JSONObject wallet = data.optJSONObject("wallet");
        JSONObject sales = data.optJSONObject("sales");
        return Math.max(0, data.optLong("earned", Math.max(
                wallet == null ? 0 : wallet.optLong("total_earned"),
                sales == null ? 0
                        : sales.optLong("total_earned_coins"))));
    }

    /**
     * Draws the role, world-book and wallet entries into a parent owned by another page. It
     * expects data.sales to be present, as hasEarnings requires, because sales is read without a
     * null check.
     */
    static void renderEarnings(NativeAuthorStudio ui,
            LinearLayout parent, JSONObject data) {
        JSONObject sales = data.optJSONObject("sales");
        JSONObject roles = sales.optJSONObject("roles");
        JSONObject worlds = sales.optJSONObject("worlds");
        JSONObject wallet = data.optJSONObject("wallet");
        // The wallet counts as open only when its object exists and availability does not switch
        // it off. A closed wallet shows no balance, held amount or totals.
        boolean walletOpen = wallet != null
                && !unavailable(data, "wallet");
        // Role earnings are skipped entirely if invalid. When the wallet is closed, the subtitle
        // adds that past earnings went into ordinary coins.
        if (validSales(roles)) {
            CreatorPortfolioChrome.metric(ui, parent,
                    "角色卡收益",
                    roles.optLong("earned_coins"),
                    "已售出 " + number(roles.optLong("sold"))
                            + " 张角色卡"
                            + (walletOpen ? ""
                            : " · 历史收益已记入普通星灵币"),
                    CreatorPortfolioChrome.Mark.ROLE,
                    false);
        }
        // World-book sales need both availability and valid numbers. Otherwise a placeholder
        // section says the statistics are not open yet.
        if (!unavailable(data, "worlds") && validSales(worlds)) {
            CreatorPortfolioChrome.metric(ui, parent,
                    "世界书收益",
                    worlds.optLong("earned_coins"),
                    "已售出 " + number(
                            worlds.optLong("sold"))
                            + " 本世界书",
                    CreatorPortfolioChrome.Mark.WORLD,
                    false);
        } else {
            CreatorPortfolioChrome.note(ui,
                    CreatorPortfolioChrome.section(ui, parent,
                            "世界书收益",
                            CreatorPortfolioChrome.Mark.WORLD),
                    "世界书收益统计尚未开放。", 6);
        }
        // A closed wallet forces balance and held to zero, so no amounts from an unavailable
        // wallet appear.
        long balance = walletOpen ? wallet.optLong("balance") : 0;
        String detail = walletOpen
                ? "可用 " + coins(balance)
                : "打开查看当前钱包状态";
        long held = walletOpen
                ? Math.max(0, data.optLong("held")) : 0;
        if (held > 0) {
            detail += " · 审核中 " + coins(held);
        }
        String total = "累计赚取 " + coins(earned(data));
        // The spoken label holds the totals only when the wallet is open. Otherwise it is just the
        // title and the "enter" action.
        String accessibilityLabel = "收益钱包，"
                + (walletOpen ? total + "，" + detail + "，" : "")
                + "进入收益钱包";
        // An open wallet gets a metric card with the total earned. A closed one gets a plain
        // section. Both return the LinearLayout that receives the action note and the touch
        // handling.
        LinearLayout entry = walletOpen
                ? CreatorPortfolioChrome.metric(ui, parent,
                        "收益钱包", earned(data),
                        "累计赚取 · " + detail,
                        CreatorPortfolioChrome.Mark.WALLET,
                        true)
                : CreatorPortfolioChrome.section(ui, parent,
                        "收益钱包",
                        CreatorPortfolioChrome.Mark.WALLET);
        TextView action = CreatorPortfolioChrome.note(ui, entry,
                "进入收益钱包 ›", walletOpen ? 10 : 6);
        action.setTextColor(CreatorPortfolioChrome.ink(ui.theme,
                CreatorPortfolioChrome.Mark.WALLET));
        // Keeps the entry at least 48dp tall as a touch target.
        entry.setMinimumHeight(ui.d(48));
        entry.setTag("creator_income_wallet_entry");
        entry.setScreenReaderFocusable(true);
        entry.setContentDescription(accessibilityLabel);
        // Reports the entry row to accessibility services as a Button, since the whole
        // LinearLayout acts as one control.
        View.AccessibilityDelegate semantics =
                new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        };
        entry.setAccessibilityDelegate(semantics);
        // Tapping opens a new wallet page with the entry as its opener, through the same open path
        // used elsewhere.
        CreatorGlass.touch(entry, false, () -> open(ui.host, entry));
    }

    /**
     * Clears the page and shows a loading status. Then it fetches the summary and either stores it
     * and renders, or shows an error with a retry button.
     */
    private void load() {
        final int id = ++loadId;
        ui.page.body.removeAllViews();
        TextView status = status(ui, ui.page.body);
        status.setText("正在读取收益钱包…");
        ui.api.get(SUMMARY, res -> {
            // Drops the response if the page is gone or a newer load has started since this
            // request was sent.
            if (!ui.page.alive() || id != loadId) return;
            // An OK response that explicitly switches the wallet off gets its own message and a
            // retry button rather than the generic error.
            if (NativeAuthorStudio.ok(res)
                    && unavailable(res.data, "wallet")) {
                data = null;
                status.setText("当前服务端尚未开通收益钱包。历史收益不会重复入账。");
                walletAction(ui, ui.page.body, "重试", false,
                        this::load);
                return;
            }
            // Every field later read without further checks is required here. coins_per_yuan must
            // be positive because the withdrawal estimate divides by it. max_operation_coins sets
            // the input limit, and the CSRF token is sent with every write.
            if (!valid(res) || res.data.optJSONObject("rule") == null
                    || res.data.optLong("account_id", 0) <= 0
                    || res.data.optInt("max_operation_coins") <= 0
                    || res.data.optInt("coins_per_yuan") <= 0
                    || res.data.optString(
                            "csrf_token").isEmpty()) {
                data = null;
                // An OK response that is missing wallet fields is reported as an outdated server.
                // A failed response shows the client's error text.
                status.setText(NativeAuthorStudio.ok(res)
                        ? "服务端尚未更新收益钱包接口，请稍后重试。"
                        : NativeAuthorStudio.error(res));
                walletAction(ui, ui.page.body, "重试", false,
                        this::load);
                return;
            }
            data = res.data;
            // Recomputed on every accepted load, so switching accounts or servers points pending()
            // at a different stored attempt.
            recoveryKey = ui.api.absolute(API)
                    + "#" + data.optLong("account_id");
            render();
        });
    }

    /**
     * Never null after an accepted load, because load rejects summaries without a rule object.
     */
    private JSONObject rule() {
        return data.optJSONObject("rule");
    }

    /**
     * Safe to dereference because data is only ever set from responses that passed valid().
     */
    private long balance() {
        return data.optJSONObject("wallet").optLong("balance");
    }

    private long held() {
        return Math.max(0, data.optLong("held"));
    }

    /**
     * Accepts the flag as numeric 1 or as boolean true. The int lookup alone would not match a
     * JSON boolean.
     */
    private boolean openForWithdrawal() {
        return rule().optInt("withdrawals") == 1
                || rule().optBoolean("withdrawals");
    }

    private int feeBp() {
        return rule().optInt("fee_bp");
    }

    private String csrf() {
        return data.optString("csrf_token");
    }

    /**
     * Rebuilds the whole page from data on every call. Nothing from an earlier render is kept.
     */
    private void render() {
        LinearLayout body = ui.page.body;
        body.removeAllViews();
        // The notice is cleared as soon as it is shown, so a later refresh does not repeat it.
        if (message != null) {
            status(ui, body).setText(message);
            message = null;
        }

        LinearLayout wallet = CreatorPortfolioChrome.metric(ui,
                body, "可用收益", balance(),
                "累计赚取 " + coins(earned(data)),
                CreatorPortfolioChrome.Mark.WALLET, true);
        // The held amount is always shown, including zero, so the user can see no withdrawal is
        // under review.
        CreatorPortfolioChrome.note(ui, wallet,
                "提现审核中 · " + coins(held()), 6);
        // Coins already paid into ordinary coins are noted so they are not mistaken for a
        // transferable balance.
        long legacy = data.optJSONObject("sales") == null
                ? 0
                : data.optJSONObject("sales")
                        .optLong("legacy_earned_coins");
        if (legacy > 0) {
            CreatorPortfolioChrome.note(ui, wallet,
                    "其中 " + coins(legacy)
                            + " 已记入普通星灵币，不可重复划转或提现。",
                    6);
        }
        // While an unconfirmed attempt is stored, transfer and withdraw are replaced by a single
        // retry button. A second operation cannot start until the first is settled.
        JSONObject pending = pending();
        if (pending != null) {
            LinearLayout panel = CreatorPortfolioChrome.section(ui,
                    body, "上一笔操作待确认",
                    CreatorPortfolioChrome.Mark.TOTAL);
            CreatorPortfolioChrome.note(ui, panel,
                    "上次请求未收到明确结果。请用同一笔编号重试，避免重复划转或提现。", 6);
            TextView action = status(ui, panel);
            Button confirm = walletButton(ui,
                    "确认上一笔操作", true);
            // Passes the main page's ui as the child. execute then sees child.page equal to
            // ui.page and reloads in place on success rather than going back.
            confirm.setOnClickListener(x -> resolve(
                    ui, pending, action, confirm));
            ui.add(panel, confirm, 8);
        } else {
            Button transfer = walletButton(ui,
                    "划转为长期星灵币", true);
            transfer.setOnClickListener(x -> amount(
                    transfer, false));
            // A zero balance leaves the transfer button visible but disabled. amount checks the
            // balance again.
            transfer.setEnabled(balance() > 0);
            ui.add(wallet, transfer, 8);
            if (openForWithdrawal()) {
                Button withdraw = walletButton(ui,
                        "申请提现", false);
                // With no recipient on file, the withdraw button opens payout setup first rather
                // than the amount page.
                withdraw.setOnClickListener(x -> {
                    if (data.optJSONObject("recipient") == null) {
                        recipients(withdraw);
                    } else {
                        amount(withdraw, true);
                    }
                });
                // Only one withdrawal can be under review at a time. Any held coins disable the
                // button.
                withdraw.setEnabled(balance() > 0
                        && held() == 0);
                ui.add(wallet, withdraw, 8);
                if (held() > 0) {
                    CreatorPortfolioChrome.note(ui, wallet,
                            "上一笔提现审核结束后，可以继续申请。", 6);
                }
            } else {
                CreatorPortfolioChrome.note(ui, wallet,
                        "当前未开放提现，仍可将可用收益划转为长期星灵币。", 6);
            }
        }

        LinearLayout recipient = CreatorPortfolioChrome.section(
                ui, body, "收款信息",
                CreatorPortfolioChrome.Mark.WALLET);
        CreatorPortfolioChrome.note(ui, recipient,
                recipientLabel(data.optJSONObject(
                        "recipient")), 6);
        // For example, coins_per_yuan 100 and fee_bp 150 read "100 星灵币 = ¥1.00 · 当前提现手续费 1.5%".
        CreatorPortfolioChrome.note(ui, recipient,
                data.optInt("coins_per_yuan")
                        + " 星灵币 = ¥1.00 · 当前提现手续费 "
                        + percent(feeBp()), 6);
        Button set = walletButton(ui, "设置收款方式", false);
        set.setOnClickListener(x -> recipients(set));
        ui.add(recipient, set, 8);
        renderWithdrawals(body);
        renderHistory(body);

        walletAction(ui, body, "刷新钱包", false, this::load);
    }

    /**
     * A null recipient and an unknown method each get their own text. A blank or whitespace-only
     * account shows just the method name.
     */
    private static String recipientLabel(JSONObject recipient) {
        if (recipient == null) return "尚未设置收款方式";
        switch (recipient.optString("method")) {
            case "alipay_account":
                String account = recipient.optString(
                        "account", "").trim();
                return account.isEmpty() ? "支付宝账号"
                        : "支付宝账号 · " + account;
            case "alipay_qr":
                return "支付宝收款码";
            case "wechat_qr":
                return "微信收款码";
            default:
                return "收款方式不可用";
        }
    }

    /**
     * Shows at most three withdrawal rows inline. If there are more, a button opens a child page
     * that lists them all with the same retention note.
     */
    private void renderWithdrawals(LinearLayout body) {
        LinearLayout section = CreatorPortfolioChrome
                .section(ui, body, "提现记录",
                        CreatorPortfolioChrome.Mark.TOTAL);
        // A positive day count from the server produces the exact retention text. Zero or a
        // missing value falls back to a general note.
        int days = data.optInt("withdrawal_history_days");
        String retention = days > 0
                ? "提现成功或驳回后，记录在此保留 "
                        + days + " 天，到期自动清理。审核中的申请不受影响；结算与对账记录仍会保留。"
                : "这里只显示近期提现记录；审核中的申请不受影响。";
        CreatorPortfolioChrome.note(ui, section,
                retention, 6);
        JSONArray withdrawals = data.optJSONArray("withdrawals");
        if (withdrawals == null || withdrawals.length() == 0) {
            CreatorPortfolioChrome.note(ui, section,
                    "还没有提现记录。", 6);
            return;
        }
        for (int i = 0; i < Math.min(withdrawals.length(), 3); i++) {
            withdrawalRow(ui, section, withdrawals.optJSONObject(i));
        }
        if (withdrawals.length() > 3) {
            walletAction(ui, section, "查看最近的提现记录",
                    false, () -> {
                // The child page is built on click from the array captured in this render. It
                // shows the records as they were at that moment, not after a refresh.
                NativeAuthorStudio child = new NativeAuthorStudio(
                        ui.host, ui.host.authorStudioPage(
                                "提现记录", section));
                CreatorPortfolioChrome.pageTitle(child);
                CreatorPortfolioChrome.note(child, child.page.body,
                        retention, 6);
                for (int i = 0; i < withdrawals.length(); i++) {
                    withdrawalRow(child, child.page.body,
                            withdrawals.optJSONObject(i));
                }
            });
        }
    }

    /**
     * Null entries are skipped. Any state other than pending, paid or rejected gets a neutral "to
     * be confirmed" label, while the amount line still uses the expected-arrival wording.
     */
    private static void withdrawalRow(NativeAuthorStudio ui,
            LinearLayout parent, JSONObject item) {
        if (item == null) return;
        String state = item.optString("state");
        String status = "pending".equals(state) ? "审核中"
                : "paid".equals(state) ? "提现成功"
                : "rejected".equals(state) ? "已驳回" : "状态待确认";
        LinearLayout row = ui.panel(parent);
        CreatorPortfolioChrome.heading(ui, row,
                status + " · " + coins(item.optLong("coins")),
                15, 4);
        String amount = "paid".equals(state)
                ? "到账 " + yuan(item.optLong("net_cents"))
                : "rejected".equals(state)
                ? "原预计到账 " + yuan(item.optLong("net_cents"))
                : "预计到账 " + yuan(item.optLong("net_cents"));
        amount += " · 手续费 "
                + yuan(item.optLong("fee_cents"));
        CreatorPortfolioChrome.note(ui, row, amount,
                6);
        if ("rejected".equals(state)) {
            // Checking isNull first makes an explicit JSON null produce an empty reason, not the
            // string form of null. Only a non-empty reason is appended.
            String reason = item.isNull("reason") ? ""
                    : item.optString("reason").trim();
            CreatorPortfolioChrome.note(ui, row,
                    "星灵币已退回收益钱包。"
                            + (reason.isEmpty() ? "" : "驳回原因：" + reason),
                    6);
        }
        String created = item.optString("created_at");
        if (!created.isEmpty()) {
            CreatorPortfolioChrome.note(ui, row,
                    "申请时间：" + created, 6);
        }
        // An explicit null or an empty review time leaves out the review line, which is the case
        // for requests still under review.
        String review = item.isNull("reviewed_at") ? ""
                : item.optString("reviewed_at");
        if (!review.isEmpty()) {
            CreatorPortfolioChrome.note(ui, row,
                    "审核时间：" + review, 6);
        }
    }

    /**
     * When there is no history, no button is added. Otherwise the entries are built only when the
     * user opens the child page.
     */
    private void renderHistory(LinearLayout body) {
        JSONArray history = data.optJSONArray("history");
        if (history == null || history.length() == 0) return;
        ui.action(body, "查看收益与划转流水", false, () -> {
            NativeAuthorStudio child = new NativeAuthorStudio(
                    ui.host, ui.host.authorStudioPage(
                            "收益流水", body));
            CreatorPortfolioChrome.pageTitle(child);
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                LinearLayout row = child.panel(child.page.body);
                long amount = item.optLong("amount");
                CreatorPortfolioChrome.heading(child, row,
                        item.optString("label", "收益变动"), 15, 4);
                // Positive amounts get an explicit plus sign. Negative amounts already carry a
                // minus from number formatting, for example 50 → "+50 星灵币" and -20 → "-20 星灵币".
                CreatorPortfolioChrome.note(child, row,
                        (amount > 0 ? "+" : "")
                                + coins(amount) + " · 余额 "
                                + coins(item.optLong(
                                        "balance_after")),
                        6);
                CreatorPortfolioChrome.note(child, row,
                        item.optString("created_at"),
                        6);
            }
        });
    }

    /**
     * Opens a child page where the user picks one of the three methods. Choosing the account
     * method shows the account form. Either QR method shows the image picker instead. Each save
     * goes through recipientWrite.
     */
    private void recipients(View opener) {
        NativeAuthorStudio child = new NativeAuthorStudio(
                ui.host, ui.host.authorStudioPage(
                        "收款信息", opener));
        CreatorPortfolioChrome.pageTitle(child);
        LinearLayout body = child.page.body;
        CreatorPortfolioChrome.heading(child, body,
                "当前收款方式", 17, 10);
        CreatorPortfolioChrome.note(child, body,
                recipientLabel(data.optJSONObject(
                        "recipient")), 6);

        LinearLayout method = CreatorPortfolioChrome
                .section(child, body, "选择收款方式",
                        CreatorPortfolioChrome.Mark.WALLET);
        RadioGroup group = new RadioGroup(walletContext(child));
        group.setOrientation(RadioGroup.VERTICAL);
        child.add(method, group, 4);
        RadioButton[] radios = new RadioButton[METHODS.length];
        JSONObject current = data.optJSONObject("recipient");
        // Defaults to the account method when no recipient exists or the stored method matches
        // none of METHODS.
        int selected = 0;
        for (int i = 0; i < METHODS.length; i++) {
            RadioButton radio = new RadioButton(group.getContext());
            radio.setId(View.generateViewId());
            radio.setText(METHOD_LABELS[i]);
            radio.setTextColor(CreatorPortfolioChrome.primary(
                    child.theme));
            radio.setMinHeight(child.d(48));
            // A ColorStateList uses the first state set that matches. Listing disabled first keeps
            // a disabled radio in the supporting colour even when it is checked. The empty set is
            // the fallback.
            radio.setButtonTintList(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_checked},
                            new int[0]
                    },
                    new int[]{
                            CreatorPortfolioChrome.supporting(child.theme),
                            CreatorTheme.readableOn(child.theme.accent,
                                    child.theme.opposite, 3.0,
                                    child.theme.strong,
                                    child.theme.glass),
                            CreatorPortfolioChrome.primary(child.theme)
                    }));
            group.addView(radio, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radios[i] = radio;
            if (current != null && METHODS[i].equals(
                    current.optString("method"))) selected = i;
        }

        LinearLayout account = CreatorPortfolioChrome
                .section(child, body, "支付宝账号",
                        CreatorPortfolioChrome.Mark.WALLET);
        CreatorPortfolioChrome.note(child, account,
                "填写用于收款的支付宝登录手机号或邮箱。不要填密码。", 6);
        android.widget.EditText alipay = input(child, account,
                "支付宝登录手机号或邮箱", "手机号或邮箱",
                InputType.TYPE_CLASS_TEXT, 100);
        // Keeps autofill from offering saved credentials in the payout account field.
        alipay.setImportantForAutofill(
                View.IMPORTANT_FOR_AUTOFILL_NO);
        if (current != null && "alipay_account".equals(
                current.optString("method"))) {
            alipay.setText(current.optString("account"));
        }
        TextView accountStatus = status(child, account);
        Button accountSave = walletButton(child,
                "保存支付宝账号", true);
        child.add(account, accountSave, 8);

        LinearLayout qr = CreatorPortfolioChrome
                .section(child, body, "使用收款二维码",
                        CreatorPortfolioChrome.Mark.WORLD);
        CreatorPortfolioChrome.note(child, qr,
                "从相册选择所选平台的收款码。收款信息仅用于提现审核，不会公开展示。", 6);
        TextView qrStatus = status(child, qr);
        Button chooseAlipay = walletButton(child,
                "选择支付宝收款码", true);
        child.add(qr, chooseAlipay, 8);

        // Controls disabled together while a recipient write is in flight.
        View[] managed = {radios[0], radios[1], radios[2],
                accountSave, chooseAlipay, alipay};
        // Shows exactly one of the account and QR sections and relabels the picker button for
        // WeChat. It also clears the old QR status and drops focus from the account field when
        // that field is hidden.
        group.setOnCheckedChangeListener((ignored, id) -> {
            boolean alipayAccount = id == radios[0].getId();
            account.setVisibility(alipayAccount ? View.VISIBLE
                    : View.GONE);
            qr.setVisibility(alipayAccount ? View.GONE
                    : View.VISIBLE);
            chooseAlipay.setText(id == radios[2].getId()
                    ? "选择微信收款码" : "选择支付宝收款码");
            qrStatus.setText("");
            if (!alipayAccount && alipay.hasFocus()) {
                alipay.clearFocus();
            }
        });
        // Checking after the listener is attached runs it once, so the initial section visibility
        // matches the preselected method.
        group.check(radios[selected].getId());

        accountSave.setOnClickListener(x -> {
            String text = alipay.getText().toString().trim();
            // A blank or whitespace-only entry is rejected locally with a field error, and no
            // request is sent.
            if (text.isEmpty()) {
                alipay.setError("请输入支付宝登录手机号或邮箱");
                alipay.requestFocus();
                return;
            }
            recipientWrite(child, accountStatus, managed,
                    done -> ui.api.post(API + "/recipient",
                            NativeAuthorStudio.fields("method",
                                    "alipay_account",
                                    "account", text,
                                    "account_id", data.optLong(
                                            "account_id")),
                            csrf(), done));
        });
        // Index 2 means the WeChat radio is checked. Anything else uploads as the Alipay QR code
        // at index 1.
        chooseAlipay.setOnClickListener(x -> {
            int checked = group.getCheckedRadioButtonId();
            final int requestedMethod = checked
                    == radios[2].getId() ? 2 : 1;
            // The checked radio id is captured before picking. If the page closed or the selection
            // changed while the picker was open, the picked image is dropped.
            ui.host.pickSquareProfileAvatar(child.page, uri -> {
                if (!child.page.alive()
                        || checked != group.getCheckedRadioButtonId()) {
                    return;
                }
                confirm(child, "保存"
                                + METHOD_LABELS[requestedMethod]
                                + "？",
                        "保存后将替换当前收款方式，不影响已经提交的提现申请。", "保存收款码",
                        () -> recipientWrite(child, qrStatus, managed,
                                done -> ui.api.uploadImage(API
                                        + "/recipient/qr/"
                                        + METHODS[requestedMethod]
                                        + "?account_id="
                                        + data.optLong(
                                                "account_id"),
                                        uri, "qr", done)));
            });
        });
    }

    /**
     * Runs one recipient save with every managed control disabled. The first control's disabled
     * state doubles as the in-flight flag that rejects a second tap. Success stores the notice and
     * goes back. Failure re-enables the controls and shows the error in place.
     */
    private void recipientWrite(NativeAuthorStudio child,
            TextView feedback, View[] managed, Send send) {
        if (!child.page.alive() || !managed[0].isEnabled()) return;
        for (View control : managed) control.setEnabled(false);
        feedback.setText("正在保存收款方式…");
        preventBack(child, feedback);
        send.start(res -> {
            if (!child.page.alive()) return;
            // The back-blocking handler set by preventBack is removed once the response arrives.
            child.page.dismissOverlay = null;
            for (View control : managed) control.setEnabled(true);
            if (NativeAuthorStudio.ok(res)) {
                message = "收款方式已保存。";
                child.host.authorStudioBack();
            } else {
                feedback.setText(NativeAuthorStudio.error(res));
            }
        });
    }

    /**
     * Opens the amount page for a transfer or a withdrawal. It does nothing if the balance is
     * empty, an attempt is pending, or a withdrawal would break the recipient, open-window or held
     * rules.
     */
    private void amount(View opener, boolean withdraw) {
        if (balance() < 1 || pending() != null) return;
        if (withdraw && (!openForWithdrawal()
                || data.optJSONObject("recipient") == null
                || held() > 0)) return;
        NativeAuthorStudio child = new NativeAuthorStudio(
                ui.host, ui.host.authorStudioPage(
                        withdraw ? "申请提现" : "划转收益", opener));
        CreatorPortfolioChrome.pageTitle(child);
        LinearLayout panel = CreatorPortfolioChrome.section(
                child, child.page.body,
                withdraw ? "提现金额" : "划转金额",
                withdraw
                        ? CreatorPortfolioChrome.Mark.TOTAL
                        : CreatorPortfolioChrome.Mark.WALLET);
        // For example, a balance of 5000 with a limit of 2000 gives 2000 and shows the per-request
        // limit. A balance of 800 gives 800 with no limit note.
        long max = Math.min(balance(),
                data.optInt("max_operation_coins"));
        CreatorPortfolioChrome.note(child, panel,
                "可用 " + coins(balance())
                        + (max < balance()
                        ? " · 单笔最多 " + coins(max) : ""),
                6);
        if (withdraw) {
            CreatorPortfolioChrome.note(child, panel,
                    data.optInt("coins_per_yuan")
                            + " 星灵币 = ¥1.00 · 手续费 "
                            + percent(feeBp())
                            + "。以确认页为准。", 6);
        } else {
            CreatorPortfolioChrome.note(child, panel,
                    "划转后将等额计入长期星灵币余额，不可转回收益钱包。", 6);
        }
        // The input length is capped at the digit count of max_operation_coins, so a limit of 2000
        // allows 4 characters. Range checks still decide validity.
        android.widget.EditText input = input(child, panel,
                withdraw ? "提现星灵币" : "划转星灵币",
                "输入正整数",
                InputType.TYPE_CLASS_NUMBER,
                String.valueOf(
                        data.optInt("max_operation_coins"))
                        .length());
        TextView estimate = null;
        if (withdraw) {
            estimate = CreatorPortfolioChrome.note(child,
                    panel, "预计到账 —", 8);
            estimate.setTypeface(
                    estimate.getTypeface(), Typeface.BOLD);
            estimate.setTag(
                    "creator_income_withdraw_estimate");
            TextView callbackEstimate = estimate;
            input.addTextChangedListener(
                    new TextWatcher() {
                @Override public void beforeTextChanged(
                        CharSequence text, int start,
                        int count, int after) {}
                @Override public void onTextChanged(
                        CharSequence text, int start,
                        int before, int count) {
                    // For example, 250 coins at 100 coins per yuan gives 25000/100 = 250 gross
                    // cents. A fee_bp of 150 gives (37500 + 5000)/10000 = 4 cents, shown as
                    // arrival ¥2.46 and fee ¥0.04. Gross uses floor division, so 1 coin at 3 per
                    // yuan gives 33 cents.
                    long coins = parsedCoins(text);
                    if (coins < 1 || coins > max) {
                        callbackEstimate.setText(
                                "预计到账 —");
                        return;
                    }
                    // Amounts in cents; the fee is rounded half up from basis points.
                    long gross = coins * 100
                            / data.optInt(
                                    "coins_per_yuan");
                    long fee = (
                            feeBp() * gross + 5000)
                            / 10000;
                    callbackEstimate.setText(
                            "预计到账 "
                                    + yuan(gross - fee)
                                    + " · 手续费 "
                                    + yuan(fee));
                }
                @Override public void afterTextChanged(
                        Editable text) {}
            });
        }
        TextView feedback = status(child, panel);
        Button next = walletButton(child,
                withdraw ? "核对收款与金额" : "下一步",
                true);
        child.add(panel, next, 8);
        // Checks the amount against 1..max. A withdrawal then goes to the server quote. A transfer
        // builds its body here and asks for confirmation.
        next.setOnClickListener(x -> {
            if (!next.isEnabled()) return;
            long coins = parsedCoins(input.getText());
            if (coins < 1 || coins > max) {
                input.setError("请输入 1 至 "
                        + number(max) + " 之间的星灵币数量");
                input.requestFocus();
                return;
            }
            if (withdraw) {
                quote(child, coins, input, next,
                        feedback);
                return;
            }
            // The UUID without hyphens is 32 lowercase hex characters, which is the only
            // request_key form pending() accepts when it reads back a stored attempt.
            JSONObject body = NativeAuthorStudio.fields(
                    "kind", "transfer",
                    "coins", coins,
                    "request_key",
                    UUID.randomUUID().toString()
                            .replace("-", ""));
            confirm(child, "确认划转收益",
                    "将 " + coins(coins)
                            + " 等额划转到长期星灵币余额。",
                    "确认划转", () -> execute(child, body,
                            input, next, feedback));
        });
    }

    /**
     * Empty, non-numeric or overflowing text becomes 0, which then fails the range check. A parsed
     * negative fails the same way.
     */
    private static long parsedCoins(CharSequence text) {
        try {
            return Long.parseLong(text.toString().trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Locks the form while the server prices the withdrawal. It accepts only a quote that echoes
     * the requested coins, has a positive net amount, and includes a request_key, a recipient
     * revision and every fee field. The confirm dialog shows the quoted figures rather than the
     * local estimate.
     */
    private void quote(NativeAuthorStudio child, long coins,
            android.widget.EditText input, Button next,
            TextView feedback) {
        input.setEnabled(false);
        next.setEnabled(false);
        feedback.setText("正在获取预计到账金额…");
        ui.api.post(API + "/withdraw/quote",
                NativeAuthorStudio.fields("coins", coins,
                        "account_id", data.optLong(
                                "account_id")),
                csrf(), res -> {
            if (!child.page.alive()) return;
            input.setEnabled(true);
            next.setEnabled(true);
            JSONObject quote = NativeAuthorStudio.ok(res)
                    ? res.data : null;
            JSONObject recipient = quote == null ? null
                    : quote.optJSONObject("recipient");
            if (quote == null || recipient == null
                    || quote.optLong("coins") != coins
                    || quote.optLong(
                            "net_cents") <= 0
                    || quote.optString(
                            "request_key").isEmpty()
                    || recipient.optString(
                            "revision").isEmpty()
                    || !quote.has("fee_bp")
                    || !quote.has("fee_cents")
                    || !quote.has("gross_cents")) {
                feedback.setText(quote == null
                        ? NativeAuthorStudio.error(res)
                        : "未取得完整提现报价，请重试。");
                return;
            }
            feedback.setText("");
            // The server's request_key, fee_bp and recipient revision go into the body, so execute
            // submits exactly what the user confirmed.
            JSONObject body = NativeAuthorStudio.fields(
                    "kind", "withdraw",
                    "coins", coins,
                    "request_key",
                    quote.optString("request_key"),
                    "fee_bp",
                    quote.optInt("fee_bp"),
                    "recipient_revision",
                    recipient.optString("revision"));
            confirm(child, "确认提现",
                    "提现收款信息\n"
                            + recipientLabel(recipient)
                            + "\n\n"
                            + coins(coins)
                            + " · 折合 "
                            + yuan(quote.optLong(
                                    "gross_cents"))
                            + "\n手续费 "
                            + yuan(quote.optLong(
                                    "fee_cents"))
                            + "（"
                            + percent(quote.optInt(
                                    "fee_bp"))
                            + "）\n预计到账 "
                            + yuan(quote.optLong(
                                    "net_cents"))
                            + "\n\n提交后进入审核，并非即时到账。",
                    "提交提现", () -> execute(child, body,
                            input, next, feedback));
        });
    }

    /**
     * Every wallet widget here is built with the context of the host's user profile dialog, not
     * the page's own context.
     */
    private static Context walletContext(
            NativeAuthorStudio ui) {
        return ui.host.userProfileDialog().getContext();
    }

    /**
     * State lists use the first matching set: disabled, then focused, then default. Focused text
     * is adjusted for 4.5 contrast on the pressed tint, and disabled text for 3.0 on the glass
     * tint.
     */
    private static Button walletButton(NativeAuthorStudio ui,
            String text, boolean primary) {
        Button button = new Button(walletContext(ui));
        button.setAllCaps(false);
        button.setText(text);
        button.setMinHeight(ui.d(48));
        button.setMinimumHeight(ui.d(48));
        CreatorTheme theme = ui.theme;
        int background = primary ? theme.action : theme.control;
        int foreground = primary ? theme.actionInk
                : CreatorPortfolioChrome.primary(theme);
        // The pressed tint moves 12% of the way from the background toward its contrasting ink. It
        // is used for the focused state.
        int pressed = CreatorTheme.mix(background,
                CreatorTheme.contrastInk(background), .12f);
        int glass = CreatorTheme.mix(background,
                theme.glass, .56f);
        int[][] states = {new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_focused},
                new int[]{}};
        button.setBackgroundTintList(new ColorStateList(states,
                new int[]{glass, pressed, background}));
        button.setTextColor(new ColorStateList(states,
                new int[]{CreatorTheme.readable(CreatorTheme.mix(
                                foreground, glass, .22f), glass,
                                CreatorTheme.contrastInk(glass), 3.0),
                        CreatorTheme.readable(foreground, pressed,
                                CreatorTheme.contrastInk(pressed), 4.5),
                        foreground}));
        return button;
    }

    private static void walletAction(NativeAuthorStudio ui,
            LinearLayout parent, String label, boolean primary,
            Runnable action) {
        Button button = walletButton(ui, label, primary);
        button.setOnClickListener(x -> action.run());
        ui.add(parent, button, 8);
    }

    /**
     * Builds and shows a two-button dialog. The positive action runs only if the page is still
     * alive when the button is pressed.
     */
    private static void confirm(NativeAuthorStudio ui, String title,
            String message, String positive, Runnable action) {
        if (!ui.page.alive()) return;
        AlertDialog dialog = ui.dialog()
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton(positive, (d, w) -> {
                    if (ui.page.alive()) action.run();
                })
                .create();
        dialog.setOnShowListener(d -> {
            Context context = dialog.getContext();
            TypedValue surfaceValue = new TypedValue();
            // Tries the floating background first and falls back to the general background when
            // the theme does not define it.
            if (!context.getTheme().resolveAttribute(
                    android.R.attr.colorBackgroundFloating,
                    surfaceValue, true)) {
                context.getTheme().resolveAttribute(
                        android.R.attr.colorBackground,
                        surfaceValue, true);
            }
            // Only recolor the buttons when the dialog surface resolved to a plain color.
            boolean light = surfaceValue.type
                    >= TypedValue.TYPE_FIRST_COLOR_INT
                    && surfaceValue.type
                    <= TypedValue.TYPE_LAST_COLOR_INT;
            int[] buttonIds = {DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_POSITIVE};
            for (int id : buttonIds) {
                Button button = dialog.getButton(id);
                // Both dialog buttons get 48dp minimum heights whether or not their text colour
                // changes.
                button.setMinHeight(ui.d(48));
                button.setMinimumHeight(ui.d(48));
                if (light) {
                    button.setTextColor(CreatorTheme.readable(
                            ui.theme.accent, surfaceValue.data,
                            CreatorTheme.contrastInk(surfaceValue.data),
                            4.5));
                }
            }
        });
        dialog.show();
    }

    /**
     * Starts empty. The polite live region makes screen readers announce later status text without
     * interrupting.
     */
    private static TextView status(NativeAuthorStudio ui,
            LinearLayout parent) {
        TextView view = CreatorPortfolioChrome.note(ui, parent,
                "", 4);
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }

    /**
     * Adds a labelled single-line field. The label is linked to the field through setLabelFor, and
     * the length filter caps input at max characters.
     */
    static android.widget.EditText input(NativeAuthorStudio ui,
            LinearLayout parent, String label, String hint, int type,
            int max) {
        android.widget.EditText input = new android.widget.EditText(
                walletContext(ui));
        DirectoryUi.field(input, ui.theme);
        TextView labelView = CreatorPortfolioChrome.type(ui.context, label,
                14, CreatorPortfolioChrome.primary(ui.theme), true);
        labelView.setLabelFor(input.getId());
        ui.add(parent, labelView, 8);
        input.setSingleLine();
        input.setInputType(type);
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(max)});
        input.setHint(hint);
        ui.add(parent, input, 4);
        return input;
    }

    // Persisted in-flight operations, so an unconfirmed request can be retried with the same key.
    private SharedPreferences attempts() {
        // Each recoveryKey holds a single entry, so saving a new attempt for the same account
        // replaces the previous one.
        return ui.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored body only if it has a known kind, a positive coin count and a
     * 32-character lowercase hex request_key. Malformed JSON or any other shape reads as no
     * pending attempt but stays in storage.
     */
    private JSONObject pending() {
        if (recoveryKey == null) return null;
        String raw = attempts().getString(recoveryKey, "");
        if (raw.isEmpty()) return null;
        try {
            JSONObject item = new JSONObject(raw);
            String kind = item.optString("kind");
            if (("withdraw".equals(kind)
                    || "transfer".equals(kind))
                    && item.optInt("coins") > 0
                    && item.optString("request_key").matches(
                            "[a-f0-9]{32}")) return item;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Confirms, then resends the stored body unchanged. Reusing its request_key lets the server
     * recognise a repeat of an operation that already went through.
     */
    private void resolve(NativeAuthorStudio child, JSONObject pending,
            TextView feedback, Button control) {
        child.confirm("确认上一笔操作", ("withdraw".equals(
                        pending.optString("kind"))
                                ? "申请提现 "
                                : "划转 ")
                        + coins(pending.optLong("coins"))
                        + "。会使用原请求编号核对结果，不会重复扣除。",
                "确认并重试",
                () -> execute(child, pending, null, control,
                        feedback));
    }

    /**
     * The handler returns true and announces a wait message. Each response handler resets it to
     * null once its page is still alive.
     */
    private static void preventBack(NativeAuthorStudio ui,
            TextView feedback) {
        ui.page.dismissOverlay = () -> {
            feedback.announceForAccessibility(
                    "正在提交，请等待结果");
            return true;
        };
    }

    /**
     * Saves the body under the recovery key, posts it, and removes the saved body only on a
     * confirmed result. Anything else leaves the saved body and turns the button into a retry with
     * the same body.
     */
    private void execute(NativeAuthorStudio child, JSONObject body,
            android.widget.EditText input, Button next,
            TextView feedback) {
        if (!child.page.alive() || !next.isEnabled()) return;
        JSONObject pending = pending();
        // A different stored attempt blocks this one, so only one unconfirmed operation per
        // account can exist.
        if (pending != null
                && !pending.optString("request_key").equals(
                        body.optString("request_key"))) {
            feedback.setText("请先返回钱包确认上一笔操作。");
            return;
        }
        // commit() writes synchronously and reports success. Refusing to send when the save fails
        // means every request sent has a stored copy to retry.
        if (!attempts().edit().putString(
                recoveryKey, body.toString()).commit()) {
            feedback.setText("暂时无法保存请求编号，本次未提交。请重试。");
            return;
        }
        JSONObject request = NativeAuthorStudio.fields(
                "coins", body.optLong("coins"),
                "request_key", body.optString("request_key"),
                "account_id", data.optLong("account_id"));
        boolean withdraw = "withdraw".equals(
                body.optString("kind"));
        if (withdraw) {
            // A withdrawal also carries the quoted fee_bp and the recipient revision that were
            // confirmed.
            NativeAuthorStudio.with(request,
                    "fee_bp", body.optInt("fee_bp"),
                    "recipient_revision",
                    body.optString(
                            "recipient_revision"));
        }
        next.setEnabled(false);
        if (input != null) input.setEnabled(false);
        feedback.setText("正在提交，请稍候…");
        preventBack(child, feedback);
        // Captured so the removal after the response targets the key this request was saved under,
        // even if a reload changes recoveryKey meanwhile.
        String key = recoveryKey;
        ui.api.post(API
                        + (withdraw
                        ? "/withdraw" : "/transfer"),
                request, csrf(), res -> {
            // A withdrawal counts as done only with a positive record id, and a transfer only when
            // an updated wallet comes back. Any other outcome is treated as unknown, not as
            // failed.
            boolean handled = NativeAuthorStudio.ok(res)
                    && (withdraw
                    ? res.data.optLong("id") > 0
                    : res.data.optJSONObject(
                            "wallet") != null);
            // Removal happens before the page-alive check, so a confirmed result clears the stored
            // attempt even if the user has left.
            if (handled) attempts().edit().remove(key)
                    .commit();
            if (!child.page.alive()) return;
            child.page.dismissOverlay = null;
            if (handled) {
                message = withdraw
                        ? "提现申请已提交，可在记录中查看状态。"
                        : "收益已划转到长期星灵币。";
                // The resume path runs on the main page and reloads there. The amount pages are
                // children and go back instead.
                if (child.page == ui.page) load();
                else child.host.authorStudioBack();
            } else {
                next.setEnabled(true);
                feedback.setText("未能确认是否提交成功。"
                        + "请使用原请求编号重试，或返回收益钱包查看记录。");
                // The stored body stays in preferences. Retrying through resolve reuses its
                // request_key, and a reloaded wallet shows the pending panel.
                next.setText("确认上一笔操作");
                next.setOnClickListener(x -> resolve(
                        child, body, feedback, next));
            }
        });
    }

    /**
     * Hides whether a recipient write is a form post or an image upload, so recipientWrite handles
     * both the same way through one callback.
     */
    private interface Send {
        void start(NativeApiClient.JsonCallback done);
    }
}
