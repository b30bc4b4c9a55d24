/*
 * Builds the native recharge screen entirely in code and drives its purchase flow against a JSON
 * catalog fetched through NativeApiClient. create lays out the balance card, category tabs,
 * product list, custom cash editor and a checkout card pinned at the bottom, then hands every view
 * to a Screen, which owns all mutable state. Screen.load fetches the catalog, fills balances, tabs
 * and payment spinners, then reselects the current category, which renders product cards and
 * recomputes the checkout. Tapping a card or typing a cash amount updates the selection through
 * updateCheckout, and the pay button posts an order, reloads the catalog and passes any payment
 * URL to Actions.openPayment. Until load succeeds the catalog is empty, so tabs, products and
 * channels stay unfilled.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated, so callers
 * go through create.
 */
final class NativeRechargeView {
    private NativeRechargeView() {}

    /**
     * Creates every view once and wires them into a Screen; the returned Screen still shows
     * placeholder balances and no products until its load is called. The root is a FrameLayout so
     * the checkout card can float over the bottom of the scrolling column.
     */
    static Screen create(Context context, NativeApiClient client, Actions actions) {
        FrameLayout root = new FrameLayout(context);
        root.setBackground(NativeUi.screenBackground(context));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Header row: back button on the left, the weighted title filling the middle, and the
        // history button on the right, both buttons at the same fixed size so the title stays
        // centred.
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(context, 8), dp(context, 10), dp(context, 10), dp(context, 8));
        TextView back = NativeUi.button(context, "‹", 44);
        back.setTextSize(28f);
        back.setContentDescription("返回");
        NativeUi.styleSecondaryButton(context, back, 8);
        // The back button only delegates to the host through Actions.close; this class never
        // removes itself.
        NativeUi.clickable(back, actions::close);
        header.addView(back, new LinearLayout.LayoutParams(dp(context, 46), dp(context, 42)));
        TextView title = NativeUi.text(context, "充值中心", 19, NativeUi.TEXT, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(context, 48), 1f));
        TextView history = NativeUi.button(context, "◷", 44);
        history.setTextSize(23f);
        history.setContentDescription("充值记录");
        // setTooltipText exists only from API 26, so older devices get the content description
        // alone.
        if (Build.VERSION.SDK_INT >= 26) history.setTooltipText("充值记录");
        NativeUi.styleSecondaryButton(context, history, 8);
        // Its click is attached later in create, because showHistory lives on the Screen, which
        // does not exist yet at this point.
        header.addView(history, new LinearLayout.LayoutParams(dp(context, 46), dp(context, 42)));
        column.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The large bottom padding lets the last product rows and the cash editor scroll up clear
        // of the checkout card, which overlays the bottom of the same FrameLayout rather than
        // sitting below the scroll view.
        content.setPadding(dp(context, 14), dp(context, 4), dp(context, 14), dp(context, 198));

        LinearLayout balanceCard = NativeUi.card(context);
        balanceCard.setPadding(dp(context, 13), dp(context, 12), dp(context, 13), dp(context, 12));
        balanceCard.addView(NativeUi.text(context, "当前余额", 13, NativeUi.MUTED, true));
        LinearLayout balanceRow = new LinearLayout(context);
        balanceRow.setPadding(0, dp(context, 10), 0, 0);
        // balanceValue returns the value TextView, not its labelled wrapper; the wrapper is
        // reached through getParent below, and bindBalances later writes into the returned views.
        TextView balanceTokens = balanceValue(context, "长期星灵币", "--");
        TextView balanceSubscription = balanceValue(context, "套餐余额", "--");
        TextView balanceCash = balanceValue(context, "现金余额", "--");
        balanceRow.addView((View) balanceTokens.getParent(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        balanceRow.addView((View) balanceSubscription.getParent(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        balanceRow.addView((View) balanceCash.getParent(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        balanceCard.addView(balanceRow);
        content.addView(balanceCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout categoryTabs = new LinearLayout(context);
        categoryTabs.setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
        categoryTabs.setBackground(NativeUi.glassPanel(context, 9, false));
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabsParams.topMargin = dp(context, 12);
        content.addView(categoryTabs, tabsParams);
        TextView categoryTitle = NativeUi.text(context, "长期星灵币", 18, NativeUi.TEXT, true);
        categoryTitle.setPadding(0, dp(context, 16), 0, 0);
        content.addView(categoryTitle);
        // Starts empty and is filled from the selected category's description in selectCategory.
        TextView categoryDescription = NativeUi.text(context, "", 12, NativeUi.MUTED, false);
        categoryDescription.setPadding(0, dp(context, 5), 0, 0);
        categoryDescription.setLineSpacing(0f, 1.2f);
        content.addView(categoryDescription);
        // Emptied and refilled by renderProducts on every category change or catalog load.
        LinearLayout productList = new LinearLayout(context);
        productList.setOrientation(LinearLayout.VERTICAL);
        content.addView(productList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Hidden until selectCategory picks the cash category; typing into it drives
        // selectCustomCash through the watcher added at the end of create.
        LinearLayout cashEditor = NativeUi.card(context);
        cashEditor.setPadding(dp(context, 13), dp(context, 12), dp(context, 13), dp(context, 12));
        cashEditor.setVisibility(View.GONE);
        cashEditor.addView(NativeUi.text(context, "自定义充值金额", 14, NativeUi.TEXT, true));
        EditText customCashAmount = new EditText(context);
        customCashAmount.setTextColor(NativeUi.TEXT);
        customCashAmount.setHintTextColor(NativeUi.MUTED);
        customCashAmount.setHint("");
        customCashAmount.setTextSize(15f);
        customCashAmount.setSingleLine(true);
        // Number input with the decimal flag, so amounts like 12.34 can be typed; selectCustomCash
        // still parses defensively because the text can be empty or a lone dot.
        customCashAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        customCashAmount.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        customCashAmount.setBackground(NativeUi.glassPanel(context, 8, false));
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48));
        amountParams.topMargin = dp(context, 8);
        cashEditor.addView(customCashAmount, amountParams);
        TextView cashHint = NativeUi.text(context, "输入后会实时显示预计支付金额和到账内容",
                11, NativeUi.MUTED, false);
        cashHint.setPadding(0, dp(context, 6), 0, 0);
        cashEditor.addView(cashHint);
        LinearLayout.LayoutParams cashParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cashParams.topMargin = dp(context, 10);
        content.addView(cashEditor, cashParams);
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Checkout panel pinned to the bottom of the screen
        LinearLayout checkout = NativeUi.card(context);
        checkout.setElevation(dp(context, 18));
        checkout.setPadding(dp(context, 13), dp(context, 11), dp(context, 13), dp(context, 12));
        LinearLayout summary = new LinearLayout(context);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout summaryText = new LinearLayout(context);
        summaryText.setOrientation(LinearLayout.VERTICAL);
        TextView selectedName = NativeUi.text(context, "", 13, NativeUi.TEXT, true);
        selectedName.setMaxLines(2);
        summaryText.addView(selectedName);
        TextView summaryHint = NativeUi.text(context, "到账内容与金额会在这里确认", 10, NativeUi.MUTED, false);
        summaryHint.setPadding(0, dp(context, 3), 0, 0);
        summaryText.addView(summaryHint);
        summary.addView(summaryText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Shows the price formatted from cents by updateCheckout; starts at zero.
        TextView selectedAmount = NativeUi.text(context, "¥0.00", 19, NativeUi.ACCENT, true);
        summary.addView(selectedAmount);
        checkout.addView(summary);

        // Channel, method, purchase-target and auto-renew controls stay hidden until
        // updateCheckout finds a selection.
        LinearLayout paymentSelectors = new LinearLayout(context);
        paymentSelectors.setOrientation(LinearLayout.VERTICAL);
        paymentSelectors.setVisibility(View.GONE);
        LinearLayout selectorRow = new LinearLayout(context);
        Spinner channelSpinner = spinner(context, "支付通道");
        Spinner methodSpinner = spinner(context, "支付方式");
        selectorRow.addView(labelledSpinner(context, "支付通道", channelSpinner),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams methodParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        methodParams.leftMargin = dp(context, 8);
        selectorRow.addView(labelledSpinner(context, "支付方式", methodSpinner), methodParams);
        paymentSelectors.addView(selectorRow);
        // Only shown for subscription products; its entries come from the selected plan's purchase
        // targets in updateAutoRenewAvailability.
        Spinner purchaseTargetSpinner = spinner(context, "套餐购买方式");
        LinearLayout purchaseTargetBox = labelledSpinner(context, "套餐购买方式", purchaseTargetSpinner);
        purchaseTargetBox.setVisibility(View.GONE);
        LinearLayout.LayoutParams targetParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        targetParams.topMargin = dp(context, 7);
        paymentSelectors.addView(purchaseTargetBox, targetParams);
        // Visible only in the subscription category and enabled only when the chosen plan allows
        // automatic renewal.
        Switch autoRenew = new Switch(context);
        autoRenew.setText("余额自动续费");
        autoRenew.setTextColor(NativeUi.MUTED);
        autoRenew.setTextSize(12f);
        // A single entry with an empty state set applies the accent colour in every state.
        autoRenew.setButtonTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{NativeUi.ACCENT}));
        autoRenew.setVisibility(View.GONE);
        paymentSelectors.addView(autoRenew);
        checkout.addView(paymentSelectors);

        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, dp(context, 8), 0, 0);
        TextView status = NativeUi.text(context, "", 11, NativeUi.MUTED, false);
        status.setMaxLines(2);
        footer.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView payButton = NativeUi.button(context, "立即支付", 126);
        // Disabled until updateCheckout sees a positive amount, a usable payment selection and no
        // order in flight.
        payButton.setEnabled(false);
        LinearLayout.LayoutParams payParams = new LinearLayout.LayoutParams(dp(context, 132), dp(context, 48));
        payParams.leftMargin = dp(context, 8);
        footer.addView(payButton, payParams);
        checkout.addView(footer);
        // Bottom gravity plus margins pins the checkout card to the bottom edge as an overlay
        // above the scroll view.
        FrameLayout.LayoutParams checkoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        checkoutParams.leftMargin = dp(context, 10);
        checkoutParams.rightMargin = dp(context, 10);
        checkoutParams.bottomMargin = dp(context, 8);
        root.addView(checkout, checkoutParams);

        // The Screen keeps references to every view it must update later; its constructor also
        // wires the pay button and attaches NativeRechargeBalance.
        Screen screen = new Screen(root, context, client, actions, categoryTabs, categoryTitle,
                categoryDescription, productList, cashEditor, customCashAmount, paymentSelectors,
                channelSpinner, methodSpinner, purchaseTargetBox, purchaseTargetSpinner, autoRenew,
                selectedName, selectedAmount, status, payButton, balanceTokens, balanceSubscription,
                balanceCash);
        NativeUi.clickable(history, screen::showHistory);
        // onTextChanged fires on user typing and on programmatic setText alike; selectCustomCash
        // ignores it outside the cash category and while selectProduct is writing the field.
        customCashAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                screen.selectCustomCash();
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        });
        return screen;
    }

    /**
     * Callbacks into the host: close leaves the screen, openPayment receives the payment URL
     * returned after an order is created.
     */
    interface Actions {
        void close();
        void openPayment(String paymentUrl);
    }

    /**
     * Holds the loaded catalog, payment channels, order history and current selection, and each
     * refresh method rederives the visible state from these fields rather than reading it back
     * from the views.
     */
    static final class Screen {
        final View root;
        private final Context context;
        private final NativeApiClient api;
        private final Actions actions;
        private final LinearLayout categoryTabs;
        private final TextView categoryTitle;
        private final TextView categoryDescription;
        private final LinearLayout productList;
        private final LinearLayout cashEditor;
        private final EditText customCashAmount;
        private final LinearLayout paymentSelectors;
        private final Spinner channelSpinner;
        private final Spinner methodSpinner;
        private final LinearLayout purchaseTargetBox;
        private final Spinner purchaseTargetSpinner;
        private final Switch autoRenew;
        private final TextView selectedName;
        private final TextView selectedAmount;
        private final TextView status;
        private final TextView payButton;
        private final TextView balanceTokens;
        private final TextView balanceSubscription;
        private final TextView balanceCash;
        /**
         * Category id to its tab view, in catalog order; selectCategory uses the keys to validate
         * an id and to restyle the active tab.
         */
        private final Map<String, TextView> tabViews = new LinkedHashMap<>();
        /**
         * Each rendered product card mapped to its plan JSON, in display order; used to restyle
         * the selected card and to detect an empty list.
         */
        private final Map<View, JSONObject> productViews = new LinkedHashMap<>();
        /**
         * Empty until the first successful load, so catalog lookups before that fall back to their
         * defaults.
         */
        private JSONObject catalog = new JSONObject();
        private JSONArray channels = new JSONArray();
        private JSONArray recentOrders = new JSONArray();
        /**
         * Category id kept across reloads so load can reopen the same tab; falls back to tokens
         * when the id is not among the loaded tabs.
         */
        private String selectedCategory = "tokens";
        /**
         * Chosen plan JSON, or null when nothing is picked; in the cash category it is null while
         * a typed amount is in use.
         */
        private JSONObject selectedProduct;
        private View selectedProductView;
        /**
         * Amount for the cash category in cents, from a fixed-amount card or the typed value; zero
         * or negative means no selection.
         */
        private int selectedCashCents;
        /**
         * True only while selectProduct writes the chosen amount into the editor, so the resulting
         * text change does not clear the card selection just made.
         */
        private boolean updatingCashInput;
        /**
         * Set while an order request is outstanding; blocks a second submit and keeps the pay
         * button disabled.
         */
        private boolean submitting;
        /**
         * Order result text kept across the reload that follows a submit without a payment URL;
         * load shows it once and then clears it.
         */
        private String pendingStatusMessage = "";

        Screen(View root, Context context, NativeApiClient api, Actions actions,
               LinearLayout categoryTabs, TextView categoryTitle, TextView categoryDescription,
               LinearLayout productList, LinearLayout cashEditor, EditText customCashAmount,
               LinearLayout paymentSelectors, Spinner channelSpinner, Spinner methodSpinner,
               LinearLayout purchaseTargetBox, Spinner purchaseTargetSpinner,
               Switch autoRenew, TextView selectedName, TextView selectedAmount,
               TextView status, TextView payButton, TextView balanceTokens,
               TextView balanceSubscription, TextView balanceCash) {
            this.root = root;
            this.context = context;
            this.api = api;
            this.actions = actions;
            this.categoryTabs = categoryTabs;
            this.categoryTitle = categoryTitle;
            this.categoryDescription = categoryDescription;
            this.productList = productList;
            this.cashEditor = cashEditor;
            this.customCashAmount = customCashAmount;
            this.paymentSelectors = paymentSelectors;
            this.channelSpinner = channelSpinner;
            this.methodSpinner = methodSpinner;
            this.purchaseTargetBox = purchaseTargetBox;
            this.purchaseTargetSpinner = purchaseTargetSpinner;
            this.autoRenew = autoRenew;
            this.selectedName = selectedName;
            this.selectedAmount = selectedAmount;
            this.status = status;
            this.payButton = payButton;
            // Payment submission is wired here so the tap calls this instance's submit.
            NativeUi.clickable(payButton, this::submit);
            this.balanceTokens = balanceTokens;
            this.balanceSubscription = balanceSubscription;
            this.balanceCash = balanceCash;
            // Called after every view field is assigned, since it receives this Screen;
            // updateCheckout later calls NativeRechargeBalance.sync around each checkout refresh.
            NativeRechargeBalance.attach(this);
        }

        /**
         * Fetches the catalog and rebuilds all catalog-driven views. It can be called repeatedly,
         * as submit does after each order, because each bind step first clears what it built
         * before.
         */
        void load() {
            // A pending order message stays on screen during the reload instead of being replaced
            // by the loading text.
            if (pendingStatusMessage.isEmpty()) status.setText("正在读取充值商品...");
            // The pay button stays disabled while loading; selectCategory's updateCheckout
            // re-enables it only if a valid selection exists afterwards.
            payButton.setEnabled(false);
            api.get(NativePayloadProtection.s(""), response -> {
                if (!response.isSuccessful()) {
                    status.setText(response.message("充值中心读取失败，点此重试"));
                    // On failure the status line becomes a retry button that calls load again; the
                    // previous catalog and views are left as they were.
                    NativeUi.clickable(status, this::load);
                    return;
                }
                // Removes the retry tap left by an earlier failure.
                status.setOnClickListener(null);
                catalog = response.data;
                // Missing lists are replaced by empty arrays so later length checks and
                // optJSONObject lookups never meet null.
                channels = catalog.optJSONArray("channels");
                if (channels == null) channels = new JSONArray();
                recentOrders = catalog.optJSONArray("recent_orders");
                if (recentOrders == null) recentOrders = new JSONArray();
                // Order matters: channels are bound before selectCategory, because its
                // updateCheckout reads the channel and method spinners through
                // paymentSelectionAvailable.
                bindBalances();
                bindCategories();
                bindChannels();
                // Reselecting rebuilds products and resets the selection, so a product chosen
                // before the reload is dropped.
                selectCategory(selectedCategory);
                // Runs after selectCategory, whose updateCheckout empties the status when nothing
                // is selected; this puts back the pending order message, or leaves the status
                // empty if there is none.
                status.setText(pendingStatusMessage);
                pendingStatusMessage = "";
            });
        }

        /**
         * Detaches the pay handler and spinner listeners so later taps or selection callbacks no
         * longer reach this Screen.
         */
        void destroy() {
            payButton.setOnClickListener(null);
            channelSpinner.setOnItemSelectedListener(null);
            methodSpinner.setOnItemSelectedListener(null);
        }

        /**
         * Builds a dialog of order cards from recentOrders as of the last successful load; no
         * request is made here, so the history only changes after load runs again.
         */
        void showHistory() {
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(dp(context, 14), dp(context, 4), dp(context, 14), dp(context, 8));
            if (recentOrders.length() == 0) {
                TextView empty = NativeUi.text(context, "暂无充值记录", 14, NativeUi.MUTED, false);
                empty.setPadding(0, dp(context, 18), 0, dp(context, 18));
                container.addView(empty);
            } else {
                for (int i = 0; i < recentOrders.length(); i++) {
                    JSONObject order = recentOrders.optJSONObject(i);
                    // Non-object entries are skipped, so the dialog can show fewer cards than the
                    // array length, even none without the empty message.
                    if (order == null) continue;
                    LinearLayout row = NativeUi.card(context);
                    row.setPadding(dp(context, 12), dp(context, 11), dp(context, 12), dp(context, 11));
                    // First line joins the amount and status label; missing fields fall back to a
                    // zero amount and a pending label.
                    row.addView(NativeUi.text(context,
                            "¥" + order.optString("amount", "0.00") + "  ·  " +
                                    order.optString("status_label", "待支付"),
                            14, NativeUi.TEXT, true));
                    TextView meta = NativeUi.text(context,
                            "订单 " + order.optString("order_no", "-") + "\n" + order.optString("created_at", ""),
                            11, NativeUi.MUTED, false);
                    meta.setPadding(0, dp(context, 5), 0, 0);
                    row.addView(meta);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.bottomMargin = dp(context, 8);
                    container.addView(row, params);
                }
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCustomTitle(dialogTitle("充值记录"))
                    .setView(scroll)
                    .setPositiveButton("关闭", null)
                    .create();
            // Window background and button colour are applied in the show listener because
            // getButton returns the dialog's button only once the dialog has been shown.
            dialog.setOnShowListener(item -> {
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(NativeUi.glassPanel(context, 10, true));
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(NativeUi.ACCENT);
            });
            dialog.show();
        }

        /**
         * Custom title view in the screen's own text style, used instead of the platform dialog
         * title.
         */
        private TextView dialogTitle(String text) {
            TextView view = NativeUi.text(context, text, 18, NativeUi.TEXT, true);
            view.setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 10));
            return view;
        }

        /**
         * Copies the three balance strings as the server sent them, prefixing the cash balance
         * with a yuan sign; a missing balances object shows zero defaults instead of the initial
         * dashes.
         */
        private void bindBalances() {
            JSONObject balances = catalog.optJSONObject("balances");
            if (balances == null) balances = new JSONObject();
            balanceTokens.setText(balances.optString("long_term", "0.00"));
            balanceSubscription.setText(balances.optString("subscription", "0"));
            balanceCash.setText("¥" + balances.optString("cash", "0.00"));
        }

        /**
         * Rebuilds the tab strip from the catalog's categories. Each tab captures its own id, so a
         * tap calls selectCategory with that id; entries without an id are treated as tokens.
         */
        private void bindCategories() {
            categoryTabs.removeAllViews();
            tabViews.clear();
            JSONArray categories = catalog.optJSONArray("categories");
            if (categories == null) categories = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject entry = categories.optJSONObject(i);
                if (entry == null) continue;
                String id = entry.optString("id", "tokens");
                TextView tab = NativeUi.text(context, entry.optString("label", id),
                        13, NativeUi.MUTED, true);
                tab.setGravity(Gravity.CENTER);
                tab.setMinHeight(dp(context, 44));
                tab.setPadding(dp(context, 4), 0, dp(context, 4), 0);
                NativeUi.clickable(tab, () -> selectCategory(id));
                tabViews.put(id, tab);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, dp(context, 44), 1f);
                // Only tabs after the first get a left gap, so equal weights split the strip
                // evenly with 5dp between tabs.
                if (categoryTabs.getChildCount() > 0) params.leftMargin = dp(context, 5);
                categoryTabs.addView(tab, params);
            }
        }

        /**
         * Switches category and resets everything tied to the previous one: product selection,
         * cash amount, editor text, tab styling, title, description and the extra controls, then
         * rebuilds products and the checkout.
         */
        private void selectCategory(String category) {
            // Unknown ids fall back to tokens; with no tabs loaded even tokens is not in the map,
            // but it is still used, so token plans are rendered.
            selectedCategory = tabViews.containsKey(category) ? category : "tokens";
            selectedProduct = null;
            selectedProductView = null;
            selectedCashCents = 0;
            // Clearing the editor triggers the watcher; if the new category is cash,
            // selectCustomCash parses the empty text as zero, which matches the reset above.
            customCashAmount.setText("");
            for (Map.Entry<String, TextView> entry : tabViews.entrySet()) {
                boolean active = entry.getKey().equals(selectedCategory);
                entry.getValue().setTextColor(active ? Color.WHITE : NativeUi.MUTED);
                entry.getValue().setBackground(active
                        ? NativeUi.glassRipple(context, NativeUi.ACCENT, 8)
                        : NativeUi.glassRipple(context, NativeUi.CONTROL, 8));
            }
            // Looks up the category object by id for its label and description; a missing object
            // gives the generic product heading and no description.
            JSONObject categories = catalog.optJSONArray("categories") == null ? null :
                    findById(catalog.optJSONArray("categories"), selectedCategory);
            categoryTitle.setText(categories == null ? "充值商品" : categories.optString("label", "充值商品"));
            categoryDescription.setText(categories == null ? "" : categories.optString("description", ""));
            // The custom amount editor appears only for cash and the auto-renew switch only for
            // subscription.
            cashEditor.setVisibility("cash".equals(selectedCategory) ? View.VISIBLE : View.GONE);
            autoRenew.setVisibility("subscription".equals(selectedCategory) ? View.VISIBLE : View.GONE);
            // Purchase targets depend on a chosen plan, so the box stays hidden until
            // selectProduct calls updateAutoRenewAvailability.
            purchaseTargetBox.setVisibility(View.GONE);
            renderProducts();
            updateCheckout();
        }

        /**
         * Picks the plan array by category: tokens and subscription read their own arrays, any
         * other id reads the fixed amounts inside the cash object. Shows an empty message when no
         * card was produced.
         */
        private void renderProducts() {
            productList.removeAllViews();
            productViews.clear();
            if ("tokens".equals(selectedCategory)) {
                renderTwoColumn(catalog.optJSONArray("token_plans"), false);
            } else if ("subscription".equals(selectedCategory)) {
                renderTwoColumn(catalog.optJSONArray("subscription_plans"), true);
            } else {
                JSONObject cash = catalog.optJSONObject("cash");
                renderTwoColumn(cash == null ? null : cash.optJSONArray("fixed_amounts"), false);
            }
            // Checks rendered cards rather than array length, so an array holding only non-object
            // entries also gets the message.
            if (productViews.isEmpty()) {
                TextView empty = NativeUi.text(context, "当前分类暂无可购买商品", 13, NativeUi.MUTED, false);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, dp(context, 24), 0, dp(context, 24));
                productList.addView(empty);
            }
        }

        /**
         * Lays plans out two per row in array order. Example: three plans give one row with cards
         * one and two, then a row with card three and a spacer.
         */
        private void renderTwoColumn(JSONArray plans, boolean subscription) {
            if (plans == null) return;
            LinearLayout row = null;
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
                if (plan == null) continue;
                // A new row starts when there is none yet or the current one already holds two
                // cards.
                if (row == null || row.getChildCount() >= 2) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = dp(context, 9);
                    productList.addView(row, params);
                }
                // Non-subscription plans are available unless they carry enabled set to false.
                boolean available = !plan.has("enabled") || plan.optBoolean("enabled", true);
                // Subscription plans instead use their available flag, defaulting to true, and
                // ignore enabled.
                if (subscription) available = plan.optBoolean("available", true);
                LinearLayout card = createProductCard(plan, subscription, available);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, dp(context, subscription ? 148 : 124), 1f);
                if (row.getChildCount() > 0) params.leftMargin = dp(context, 8);
                row.addView(card, params);
                // Unavailable cards are recorded too, so they are restyled on selection and
                // prevent the empty message, even though they cannot be tapped.
                productViews.put(card, plan);
            }
            // An odd last card gets a weighted spacer, so it keeps half width instead of
            // stretching across the row.
            if (row != null && row.getChildCount() == 1) {
                View spacer = new View(context);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, 1, 1f);
                params.leftMargin = dp(context, 8);
                row.addView(spacer, params);
            }
        }

        /**
         * Builds one product card with a title, price line, detail line and optional badge,
         * choosing the texts by the selected category. Unavailable plans are dimmed and get no tap
         * action.
         */
        private LinearLayout createProductCard(JSONObject plan, boolean subscription,
                                               boolean available) {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(context, 12), dp(context, 11), dp(context, 12), dp(context, 11));
            card.setAlpha(available ? 1f : 0.46f);
            card.setBackground(productBackground(false));
            String title;
            String price;
            String detail;
            // For cash, the title is the amount and the detail reflects the plan's enabled flag
            // directly, separate from the availability computed by the caller.
            if ("cash".equals(selectedCategory)) {
                title = "¥" + plan.optString("price", "0.00");
                price = "现金余额";
                detail = plan.optBoolean("enabled", true) ? "按活动倍率到账" : "超出当前充值范围";
            } else if (subscription) {
                title = plan.optString("name", "聊天套餐");
                price = "¥" + plan.optString("price", "0.00");
                // Detail joins the quota text with the duration on a second line; duration_days 90
                // shows 90, and a missing value defaults to 30.
                detail = plan.optString("quota_text", "仅用于文字聊天") +
                        "\n有效期 " + plan.optInt("duration_days", 30) + " 天";
            } else {
                title = plan.optInt("tokens", 0) + " 长期星灵币";
                price = "¥" + plan.optString("price", "0.00");
                detail = "每枚 ¥" + plan.optString("unit_price", "0.0000");
            }
            TextView label = NativeUi.text(context, title, subscription ? 14 : 17,
                    NativeUi.TEXT, true);
            // Subscription titles additionally get NativePlanStyle applied with the plan JSON.
            if (subscription) NativePlanStyle.apply(label, plan);
            label.setMaxLines(subscription ? 2 : 1);
            card.addView(label);
            TextView amount = NativeUi.text(context, price, 14, NativeUi.ACCENT, true);
            amount.setPadding(0, dp(context, 5), 0, 0);
            card.addView(amount);
            TextView meta = NativeUi.text(context, detail, 11, NativeUi.MUTED, false);
            meta.setPadding(0, dp(context, 5), 0, 0);
            meta.setMaxLines(3);
            card.addView(meta);
            // A badge line is added only when the trimmed badge text is non-empty.
            String badge = plan.optString("badge", "").trim();
            if (!badge.isEmpty()) {
                TextView badgeView = NativeUi.text(context, badge, 10, NativeUi.CYAN, true);
                badgeView.setPadding(0, dp(context, 4), 0, 0);
                card.addView(badgeView);
            }
            if (available) NativeUi.clickable(card, () -> selectProduct(card, plan));
            return card;
        }

        /**
         * Selected cards get the selected glass panel plus a 2dp accent border; others get the
         * plain panel.
         */
        private GradientDrawable productBackground(boolean selected) {
            GradientDrawable background = NativeUi.glassPanel(context, 8, selected);
            if (selected) background.setStroke(dp(context, 2), NativeUi.ACCENT);
            return background;
        }

        /**
         * Records a tapped card as the selection. For cash it also mirrors the card's amount into
         * the editor, then restyles every card, refreshes purchase targets and auto-renew, and
         * recomputes the checkout.
         */
        private void selectProduct(View view, JSONObject plan) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            selectedProductView = view;
            selectedProduct = plan;
            if ("cash".equals(selectedCategory)) {
                // Cash cards carry their amount in cents; 5000 is written into the editor as
                // 50.00, with Locale.US keeping a dot separator.
                selectedCashCents = plan.optInt("amount_cents", 0);
                // The flag brackets setText so the watcher's selectCustomCash returns early;
                // otherwise it would clear the card selection just made.
                updatingCashInput = true;
                customCashAmount.setText(String.format(Locale.US, "%.2f", selectedCashCents / 100.0));
                updatingCashInput = false;
            }
            // Compares each card by identity with the stored view, so only the tapped card gets
            // the border.
            for (View item : productViews.keySet()) item.setBackground(productBackground(item == selectedProductView));
            updateAutoRenewAvailability();
            updateCheckout();
        }

        /**
         * Handles typing in the cash editor: converts the text to cents and drops any card
         * selection, since a typed amount replaces it.
         */
        private void selectCustomCash() {
            if (!"cash".equals(selectedCategory) || updatingCashInput) return;
            String raw = customCashAmount.getText() == null ? "" :
                    customCashAmount.getText().toString().trim();
            try {
                // Example: 12.34 parses to about 1234.0 and rounds to 1234 cents. Empty text, a
                // lone dot or other unparsable input throws and yields zero, which updateCheckout
                // treats as no selection; a negative value also counts as none there.
                selectedCashCents = Math.round(Float.parseFloat(raw) * 100f);
            } catch (Exception e) {
                selectedCashCents = 0;
            }
            // Any edit clears the chosen card, even if the typed value equals a card's amount.
            selectedProduct = null;
            selectedProductView = null;
            for (View item : productViews.keySet()) item.setBackground(productBackground(false));
            updateCheckout();
        }

        /**
         * Fills the channel spinner from channel names and installs the listeners that keep the
         * method spinner and checkout in step. With no channels a single placeholder entry is
         * shown and the spinner is disabled.
         */
        private void bindChannels() {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.optJSONObject(i);
                if (channel != null) names.add(channel.optString("name", "支付通道"));
            }
            if (names.isEmpty()) names.add("人工确认通道");
            channelSpinner.setAdapter(new ThemedSpinnerAdapter(context, names));
            // Disabled exactly when the placeholder stands alone, since there is no real channel
            // to choose.
            channelSpinner.setEnabled(channels.length() > 0);
            channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Changing channel rebuilds the method list for that index and then
                    // revalidates the checkout.
                    bindMethods(position);
                    updateCheckout();
                }

                public void onNothingSelected(AdapterView<?> parent) {}
            });
            methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateCheckout();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    updateCheckout();
                }
            });
            // Fills methods for the first channel at once, since the selection callback only
            // arrives later.
            bindMethods(0);
        }

        /**
         * Rebuilds the method spinner from the given channel's methods; an index past the end, or
         * a channel without methods, leaves only a placeholder entry and a disabled spinner.
         */
        private void bindMethods(int channelIndex) {
            JSONObject channel = channels.optJSONObject(channelIndex);
            JSONArray methods = channel == null ? null : channel.optJSONArray("methods");
            List<String> names = new ArrayList<>();
            if (methods != null) {
                for (int i = 0; i < methods.length(); i++) {
                    JSONObject method = methods.optJSONObject(i);
                    if (method != null) names.add(method.optString("label", "支付方式"));
                }
            }
            if (names.isEmpty()) names.add("管理员人工确认");
            methodSpinner.setAdapter(new ThemedSpinnerAdapter(context, names));
            // Enablement follows the real method count, not the name list, which always holds at
            // least the placeholder.
            methodSpinner.setEnabled(methods != null && methods.length() > 0);
        }

        /**
         * Refreshes the purchase-target spinner and the auto-renew switch for the current plan.
         * Targets come from the plan, with one default label when it lists none; the box is shown
         * only in the subscription category.
         */
        private void updateAutoRenewAvailability() {
            JSONArray targets = selectedProduct == null ? null :
                    selectedProduct.optJSONArray("purchase_targets");
            List<String> names = new ArrayList<>();
            if (targets != null) {
                for (int i = 0; i < targets.length(); i++) {
                    JSONObject target = targets.optJSONObject(i);
                    if (target != null) names.add(target.optString("label", "购买新套餐"));
                }
            }
            if (names.isEmpty()) names.add("购买新套餐");
            purchaseTargetSpinner.setAdapter(new ThemedSpinnerAdapter(context, names));
            purchaseTargetBox.setVisibility("subscription".equals(selectedCategory) ?
                    View.VISIBLE : View.GONE);
            // Auto-renew is offered only when the plan sets auto_renew_supported; otherwise the
            // switch is disabled, unchecked and dimmed, so such a plan is submitted with
            // auto_renew false.
            boolean supported = selectedProduct != null &&
                    selectedProduct.optBoolean("auto_renew_supported", false);
            autoRenew.setEnabled(supported);
            if (!supported) autoRenew.setChecked(false);
            autoRenew.setAlpha(supported ? 1f : 0.48f);
        }

        /**
         * Recomputes the checkout card from the current selection: name, amount, payment control
         * visibility, pay button state and status hint. It runs after every selection, category,
         * channel or method change.
         */
        private void updateCheckout() {
            // NativeRechargeBalance.sync is called both before and after the refresh.
            NativeRechargeBalance.sync(this);
            // A selection means a positive cash amount in the cash category, or a chosen plan
            // elsewhere.
            boolean hasSelection = "cash".equals(selectedCategory) ?
                    selectedCashCents > 0 : selectedProduct != null;
            paymentSelectors.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
            // Without a selection the summary is reset and the status cleared, which also wipes
            // any message shown just before; load restores its pending message afterwards.
            if (!hasSelection) {
                selectedName.setText("");
                selectedAmount.setText("¥0.00");
                payButton.setEnabled(false);
                status.setText("");
                return;
            }
            // Plans carry their price in cents; a plan without amount_cents comes out as zero and
            // keeps the pay button disabled.
            int cents = "cash".equals(selectedCategory) ? selectedCashCents :
                    selectedProduct.optInt("amount_cents", 0);
            if ("cash".equals(selectedCategory)) {
                JSONObject cash = catalog.optJSONObject("cash");
                // For cash the summary shows the catalog's multiplier instead of a product name,
                // defaulting to 1.
                String multiplier = cash == null ? "1" : cash.optString("multiplier", "1");
                selectedName.setText(multiplier + " 倍");
            } else {
                selectedName.setText("tokens".equals(selectedCategory) ?
                        selectedProduct.optInt("tokens", 0) + " 长期星灵币" :
                        selectedProduct.optString("name", "聊天套餐"));
            }
            // Example: 1999 cents is shown as ¥19.99; Locale.US keeps a dot as the decimal
            // separator.
            selectedAmount.setText(String.format(Locale.US, "¥%.2f", cents / 100.0));
            boolean selectionValid = paymentSelectionAvailable();
            payButton.setEnabled(cents > 0 && selectionValid && !submitting);
            // The hint first points at an invalid channel or method, then at manual confirmation
            // when the catalog flags it, and otherwise asks to check the amount.
            status.setText(!selectionValid ? "请选择可用的支付通道和支付方式" :
                    catalog.optBoolean("manual_confirmation", false) ?
                            "提交后等待管理员确认到账" : "支付前请核对金额与到账内容");
            NativeRechargeBalance.sync(this);
        }

        /**
         * Rechecks the selection, builds the order body and posts it. On success it reports the
         * order, reloads the catalog and opens any returned payment URL; on failure it shows the
         * server message and re-enables the button.
         */
        private void submit() {
            // Rejects taps while an order is in flight.
            if (submitting) return;
            // Same selection rule as updateCheckout; without a selection nothing is sent.
            if (("cash".equals(selectedCategory) && selectedCashCents <= 0) ||
                    (!"cash".equals(selectedCategory) && selectedProduct == null)) {
                status.setText("");
                return;
            }
            if (!paymentSelectionAvailable()) {
                status.setText("请选择可用的支付通道和支付方式");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("category", selectedCategory);
                // Cash orders send the amount in cents; other categories send the plan id.
                if ("cash".equals(selectedCategory)) body.put("amount_cents", selectedCashCents);
                else body.put("product_id", selectedProduct.optString("id", ""));
                // Channel and method ids are read back by spinner position; with no channels or no
                // selection these lookups return null and the fields are left out.
                JSONObject channel = channels.optJSONObject(channelSpinner.getSelectedItemPosition());
                if (channel != null) {
                    body.put("payment_channel", channel.optString("id", ""));
                    JSONArray methods = channel.optJSONArray("methods");
                    JSONObject method = methods == null ? null :
                            methods.optJSONObject(methodSpinner.getSelectedItemPosition());
                    if (method != null) body.put("pay_type", method.optString("id", ""));
                }
                // Subscription orders also send the purchase target and the auto-renew state. An
                // unselected target spinner falls back to the first target, and a plan without
                // targets sends new.
                if ("subscription".equals(selectedCategory)) {
                    JSONArray targets = selectedProduct.optJSONArray("purchase_targets");
                    JSONObject target = targets == null ? null :
                            targets.optJSONObject(Math.max(0, purchaseTargetSpinner.getSelectedItemPosition()));
                    body.put("purchase_target", target == null ? "new" : target.optString("id", "new"));
                    body.put("auto_renew", autoRenew.isChecked());
                }
            } catch (Exception ignored) {}
            // Set before posting so the button and repeat taps stay blocked until the response
            // arrives.
            submitting = true;
            payButton.setEnabled(false);
            payButton.setText("正在创建订单...");
            status.setText("正在校验商品与支付通道");
            api.post(NativePayloadProtection.s(""),
                    body, response -> {
                // Cleared first in the callback so either outcome allows another order.
                submitting = false;
                payButton.setText("立即支付");
                // Failure keeps the selection and re-enables paying so the user can retry.
                if (!response.isSuccessful()) {
                    status.setText(response.message(""));
                    payButton.setEnabled(true);
                    return;
                }
                String message = response.data.optString("message", "订单已创建");
                String paymentUrl = response.data.optString("pay_url", "").trim();
                String statusText = message + "\n订单号 " + response.data.optString("order_no", "");
                status.setText(statusText);
                // Without a payment URL the order text must outlive the reload below, which would
                // otherwise clear the status; with a URL the host takes over, so nothing is kept.
                if (paymentUrl.isEmpty()) pendingStatusMessage = statusText;
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                // Reloading refreshes balances and order history and resets the selection through
                // selectCategory.
                load();
                if (!paymentUrl.isEmpty()) actions.openPayment(paymentUrl);
            });
        }

        /**
         * Decides whether the chosen channel and method can be submitted. With no channels at all
         * it returns true, so checkout proceeds without payment fields; otherwise both the channel
         * and the method at the spinner positions must exist and have a non-blank id.
         */
        private boolean paymentSelectionAvailable() {
            if (channels.length() == 0) return true;
            JSONObject channel = selectedChannel();
            if (channel == null || channel.optString("id", "").trim().isEmpty()) return false;
            JSONArray methods = channel.optJSONArray("methods");
            // getSelectedItemPosition can be -1 when nothing is selected, which is mapped to no
            // method.
            int position = methodSpinner.getSelectedItemPosition();
            JSONObject method = methods == null || position < 0 ? null :
                    methods.optJSONObject(position);
            return method != null && !method.optString("id", "").trim().isEmpty();
        }

        /**
         * Channel at the spinner position, or null for -1 or an index past the array.
         */
        private JSONObject selectedChannel() {
            return channels.optJSONObject(channelSpinner.getSelectedItemPosition());
        }

        /**
         * Linear search for the first object whose id string equals the given id; non-objects are
         * skipped, and null comes back when nothing matches or the array is null.
         */
        private static JSONObject findById(JSONArray values, String id) {
            if (values == null) return null;
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value != null && id.equals(value.optString("id", ""))) return value;
            }
            return null;
        }
    }

    /** Theme-correct spinner text without leaking platform dropdown colors. */
    private static final class ThemedSpinnerAdapter extends ArrayAdapter<String> {
        /**
         * Kept for the dp conversions in style.
         */
        private final Context context;

        /**
         * Uses the platform's simple spinner item and dropdown layouts, whose root is a TextView,
         * so the casts in getView and getDropDownView hold.
         */
        ThemedSpinnerAdapter(Context context, List<String> values) {
            super(context, android.R.layout.simple_spinner_item, values);
            this.context = context;
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override public View getView(int position, View cached, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, cached, parent);
            style(view, false);
            return view;
        }

        @Override public View getDropDownView(int position, View cached, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, cached, parent);
            style(view, true);
            return view;
        }

        /**
         * Same text style for the closed spinner and its dropdown rows; only dropdown rows get the
         * strong panel background, while the closed view stays transparent over the spinner's own
         * glass background.
         */
        private void style(TextView view, boolean dropDown) {
            view.setTextColor(NativeUi.TEXT);
            view.setTextSize(14);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(dp(context, 12), 0, dp(context, 12), 0);
            view.setMinHeight(dp(context, 46));
            view.setBackgroundColor(dropDown ? NativeUi.PANEL_STRONG : Color.TRANSPARENT);
        }
    }

    /**
     * Builds a value-over-label column and returns only the value view; the caller adds the
     * wrapper, reached with getParent, to a layout.
     */
    private static TextView balanceValue(Context context, String label, String value) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER);
        TextView mainValue = NativeUi.text(context, value, 17, NativeUi.TEXT, true);
        mainValue.setGravity(Gravity.CENTER);
        wrapper.addView(mainValue);
        TextView title = NativeUi.text(context, label, 10, NativeUi.MUTED, false);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(context, 3), 0, 0);
        wrapper.addView(title);
        return mainValue;
    }

    /**
     * Spinner with glass backgrounds for both the field and its popup, plus a content description
     * for accessibility.
     */
    private static Spinner spinner(Context context, String description) {
        Spinner spinner = new Spinner(context);
        spinner.setContentDescription(description);
        spinner.setPopupBackgroundDrawable(NativeUi.glassPanel(context, 8, true));
        spinner.setBackground(NativeUi.glassPanel(context, 8, false));
        return spinner;
    }

    /**
     * Puts a small label above a spinner of fixed 46dp height; callers add the returned wrapper,
     * so hiding purchaseTargetBox hides label and spinner together.
     */
    private static LinearLayout labelledSpinner(Context context, String label, Spinner spinner) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        TextView title = NativeUi.text(context, label, 10, NativeUi.MUTED, true);
        title.setPadding(0, 0, 0, dp(context, 4));
        wrapper.addView(title);
        wrapper.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 46)));
        return wrapper;
    }

    /**
     * Shorthand used by every layout call; delegates to NativeUi.dp.
     */
    private static int dp(Context context, int value) { return NativeUi.dp(context, value); }
}
