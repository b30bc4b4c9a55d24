/*
 * Replaces a legacy settings LinearLayout, in its parent, with a wallet card and a creator-center
 * entry row placed at the same index. The card mirrors the long-term token balance from a settings
 * TextView and offers check-in and recharge buttons. Tapping the card opens a wallet detail page
 * that binds several balances and temporarily takes the legacy view's fourth and fifth children.
 * When that page is dismissed, the collected cleanup steps run: text watchers are removed and the
 * borrowed children go back into the legacy view. At most one detail page is open at a time,
 * tracked by openPage.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** 设置页的钱包卡与创作者中心入口；钱包详情页临时借用旧视图中的明细项，关闭时归还。 */
final class NativeWalletHub {
    /**
     * Corner radius given to glass.panel and glass.beam for every panel on the detail page, so the
     * metric rows, coin row and borrowed region share one shape.
     */
    private static final int DETAIL_RADIUS = 16;

    /**
     * Removed from its parent by attachTo but still referenced afterwards, because open() borrows
     * its children at indexes 3 and 4 and puts them back on dismiss.
     */
    private final LinearLayout legacy;
    private final NativeSettingsView.Actions actions;
    private final NativeSettingsView.Screen settings;
    /**
     * Non-null only while a detail page is showing; set in open() and cleared in that page's
     * dismiss callback.
     */
    private CardSettingsSurface openPage;

    private NativeWalletHub(LinearLayout legacy, NativeSettingsView.Actions actions,
                            NativeSettingsView.Screen settings) {
        this.legacy = legacy;
        this.actions = actions;
        this.settings = settings;
    }

    /**
     * Does nothing unless the parent is a LinearLayout, since attachTo inserts by child index with
     * LinearLayout.LayoutParams. The new hub is held only by the listeners it installs.
     */
    static void attach(LinearLayout legacy, NativeSettingsView.Actions actions,
                       NativeSettingsView.Screen settings) {
        if (!(legacy.getParent() instanceof LinearLayout)) return;
        new NativeWalletHub(legacy, actions, settings)
                .attachTo((LinearLayout) legacy.getParent());
    }

    private void attachTo(LinearLayout parent) {
        // Captured before legacy is removed, so the card and the creator row land exactly in the
        // old slot.
        int index = parent.indexOfChild(legacy);
        Context context = parent.getContext();
        WalletGlass glass = new WalletGlass(context);
        LinearLayout card = CardSettingsSurface.column(context);
        card.setBackground(glass.panel(context, 9, false));
        card.setClipToOutline(true);
        LinearLayout main = CardSettingsSurface.row(context);
        CardSettingsSurface.pad(main, 13, 8);
        main.setMinimumHeight(CreatorGlass.dp(context, 52));
        SettingsEntryArt.add(main, glass, WalletGlyph.Kind.WALLET, 34);
        TextView heading = glass.label(context, "钱包", 16, true, false);
        heading.setAccessibilityHeading(true);
        main.addView(heading, textColumn(context, 12));
        addArrow(main, glass);
        main.setScreenReaderFocusable(true);
        // main is passed to open() as the view the detail page opens from.
        glass.press(main, 9, false, () -> open(main));
        CardSettingsSurface.add(card, main, 0);

        View line = new View(context);
        line.setBackgroundColor(WalletGlass.alpha(glass.divider, 66));
        LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                CreatorGlass.dp(context, 1));
        divider.setMarginStart(CreatorGlass.dp(context, 13));
        divider.setMarginEnd(CreatorGlass.dp(context, 13));
        card.addView(line, divider);

        Configuration configuration = context.getResources().getConfiguration();
        // With fontScale 1.3, or a 340dp-wide screen, the balance stacks as a column and the
        // buttons span the full width; at fontScale 1.0 on a 400dp screen it stays one row.
        boolean verticalBalance = configuration.fontScale >= 1.25f
                || configuration.screenWidthDp < 354;
        LinearLayout balance = verticalBalance
                ? CardSettingsSurface.column(context) : CardSettingsSurface.row(context);
        balance.setPaddingRelative(CreatorGlass.dp(context, 13), CreatorGlass.dp(context, 5),
                CreatorGlass.dp(context, 13), CreatorGlass.dp(context, 8));
        LinearLayout token = CardSettingsSurface.column(context);
        token.setGravity(Gravity.CENTER_VERTICAL);
        token.setMinimumHeight(CreatorGlass.dp(context, 48));
        CardSettingsSurface.add(token,
                glass.label(context, "长期星灵币", 12, false, true), 0);
        TextView longBalance = number(context, glass, 21);
        CardSettingsSurface.add(token, longBalance, 0);
        // Hidden from screen readers because main's content description already reads the balance;
        // touch still opens the page, but the token block takes no focus.
        token.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        token.setOnClickListener(v -> open(main));
        token.setFocusable(false);
        balance.addView(token, verticalBalance
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : textColumn(context, 0));
        // Copies longTokens now and on every change, then rebuilds main's description from the
        // copied text. The returned remover is discarded, so the card keeps following the source.
        bind(settings.longTokens, longBalance, () -> main.setContentDescription("钱包，长期星灵币 "
                + longBalance.getText() + "，查看余额明细"));

        LinearLayout buttons = CardSettingsSurface.row(context);
        // quick adds check-in first and recharge second; here they call the actions directly, with
        // no page to close.
        quick(buttons, glass, verticalBalance, actions::openCheckin, actions::openRecharge);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                verticalBalance ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Stacked layout puts the buttons under the balance with a top gap; side by side, a start
        // margin separates them from it.
        if (verticalBalance) buttonParams.topMargin = CreatorGlass.dp(context, 6);
        else buttonParams.setMarginStart(CreatorGlass.dp(context, 10));
        balance.addView(buttons, buttonParams);
        CardSettingsSurface.add(card, balance, 0);

        // 创作者中心：与钱包卡并列的独立入口。
        LinearLayout creator = creator(context, glass);

        // 钱包卡与创作者入口替换旧视图原来的位置。
        parent.removeView(legacy);
        LinearLayout.LayoutParams cardParams = settingsSlot(context);
        // The card takes the old index and the creator row goes right after it, so siblings below
        // legacy shift down by one.
        parent.addView(card, index, cardParams);
        LinearLayout.LayoutParams creatorParams = settingsSlot(context);
        parent.addView(creator, index + 1, creatorParams);
    }

    private LinearLayout creator(Context context, WalletGlass glass) {
        LinearLayout row = CardSettingsSurface.row(context);
        CardSettingsSurface.pad(row, 13, 8);
        row.setMinimumHeight(CreatorGlass.dp(context, 58));
        row.setBackground(glass.panel(context, 9, false));
        row.setClipToOutline(true);
        row.setScreenReaderFocusable(true);
        SettingsEntryArt.add(row, glass, WalletGlyph.Kind.STUDIO, 34);
        LinearLayout copy = CardSettingsSurface.column(context);
        CardSettingsSurface.add(copy, glass.label(context, "创作者中心", 15, false, false), 0);
        CardSettingsSurface.add(copy,
                glass.label(context, "角色卡 · 世界书 · 创作者收益", 12, false, true), 2);
        row.addView(copy, textColumn(context, 12));
        addArrow(row, glass);
        // Opens the creator page from this row using the settings API object; unlike the wallet
        // card, the press here passes true as its third argument.
        glass.press(row, 9, true, () -> NativeCreatorCommunity.openSettingsCreator(row,
                settings.api));
        return row;
    }

    /**
     * Returns a new params object on each call, since one LayoutParams instance should not be
     * shared by two children; the 10dp bottom margin spaces the stacked entries.
     */
    private static LinearLayout.LayoutParams settingsSlot(Context c) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = CreatorGlass.dp(c, 10);
        return p;
    }

    private static LinearLayout.LayoutParams textColumn(Context context, int startDp) {
        // Width 0 with weight 1 makes the text column take whatever width the glyph and arrow
        // leave in the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(CreatorGlass.dp(context, startDp));
        return params;
    }

    private static void addGlyph(LinearLayout row, WalletGlass glass, WalletGlyph.Kind kind, int dp) {
        Context context = row.getContext();
        row.addView(new WalletGlyph(context, glass, kind),
                new LinearLayout.LayoutParams(CreatorGlass.dp(context, dp), CreatorGlass.dp(context, dp)));
    }

    private static void addArrow(LinearLayout row, WalletGlass glass) {
        Context context = row.getContext();
        View mark = new CreatorGlass.Icon(context, "right", glass.regular.muted, 18);
        // The arrow is decorative, so it is kept out of the accessibility tree and the row's own
        // focus covers it.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(mark, new LinearLayout.LayoutParams(CreatorGlass.dp(context, 23),
                CreatorGlass.dp(context, 28)));
    }

    private static TextView number(Context context, WalletGlass glass, int sp) {
        // Shows a dash until bind copies the real text in; forced LTR direction and tabular
        // figures keep digits aligned and in order even in RTL layouts.
        TextView view = glass.label(context, "—", sp, true, false);
        view.setTextDirection(View.TEXT_DIRECTION_LTR);
        view.setGravity(Gravity.START);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setFontFeatureSettings("tnum");
        return view;
    }

    private static void quick(LinearLayout buttons, WalletGlass glass, boolean fluid,
                              Runnable checkin, Runnable recharge) {
        Context context = buttons.getContext();
        // False then true: the check-in button is built first, then recharge, which is styled by
        // primaryButton and gets an 8dp start gap.
        boolean[] primaries = {false, true};
        for (boolean primary : primaries) {
            Button button = new Button(context);
            button.setAllCaps(false);
            button.setText(primary ? "充值" : "签到");
            if (primary) glass.primaryButton(button);
            else {
                button.setTextSize(13);
                button.setTextColor(glass.regular.ink);
                button.setMinWidth(0);
                // 等宽铺满时不设最小宽度。
                button.setMinimumWidth(fluid ? 0 : CreatorGlass.dp(context, 54));
                button.setMinHeight(CreatorGlass.dp(context, 48));
                button.setMinimumHeight(CreatorGlass.dp(context, 48));
                button.setStateListAnimator(null);
                // Clearing the tint keeps the button's default tint from recoloring the custom
                // ripple-over-panel background set next.
                button.setBackgroundTintList(null);
                button.setBackground(glass.ripple(context, 20,
                        glass.panel(context, 20, false)));
                CardSettingsSurface.pad(button, 9, 4);
            }
            glass.press(button, 20, false, primary ? recharge : checkin);
            // When fluid, width 0 with weight 1 gives both buttons half of the row each; otherwise
            // each wraps its text.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(fluid ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, fluid ? 1 : 0);
            if (primary) lp.setMarginStart(CreatorGlass.dp(context, 8));
            buttons.addView(button, lp);
        }
    }

    private void open(View from) {
        // A second tap while a page is showing is ignored.
        if (openPage != null) return;
        WalletGlass glass = new WalletGlass(from.getContext());
        CardSettingsSurface page = CardSettingsSurface.makeWallet(from, "钱包", glass);
        // If makeWallet cannot build a page, openPage stays null and a later tap can try again.
        if (page == null) return;
        openPage = page;
        // Collects every undo step for this page: watcher removers from bind, then the step that
        // returns the borrowed views. All of them run in order on dismiss.
        ArrayList<Runnable> synced = new ArrayList<>();
        metric(page, glass, WalletGlyph.Kind.CASH, "现金余额", settings.cashBalance,
                settings.walletCaption, synced);
        coinBalances(page, glass, synced);
        metric(page, glass, WalletGlyph.Kind.PACKAGE, "当前套餐余额",
                settings.subscriptionTokens,
                NativeSubscriptionExpiry.source(settings.subscriptionTokens), synced);
        LinearLayout buttons = CardSettingsSurface.row(page.activity);
        // Each button closes the detail page first and passes the settings action to close,
        // instead of running it while the page is still up.
        quick(buttons, glass, true, () -> page.close(actions::openCheckin),
                () -> page.close(actions::openRecharge));
        CardSettingsSurface.add(page.body, buttons, 4);

        // 把旧视图的第 4、5 个子项临时移入详情页，关闭时按原 LayoutParams 放回原位。
        final CardSettingsSurface origin = page;
        // Only borrows when legacy has at least five children; with fewer, the page shows no
        // borrowed region and the undo list holds only watcher removers.
        if (legacy.getChildCount() >= 5) {
            View first = legacy.getChildAt(3), second = legacy.getChildAt(4);
            ViewGroup.LayoutParams firstParams = first.getLayoutParams(),
                    secondParams = second.getLayoutParams();
            legacy.removeView(second);
            legacy.removeView(first);
            LinearLayout region = CardSettingsSurface.column(origin.activity);
            region.setBackground(glass.panel(origin.activity, DETAIL_RADIUS, false));
            CardSettingsSurface.pad(region, 14, 6);
            // The first borrowed view gets a 48dp minimum height inside the detail region.
            first.setMinimumHeight(origin.d(48));
            CardSettingsSurface.add(region, first, 0);
            CardSettingsSurface.add(region, second, 0);
            CardSettingsSurface.add(origin.body, region, 12);
            // Added after the watcher removers, so on dismiss the bindings are dropped before the
            // views move back.
            synced.add(() -> {
                region.removeView(first);
                region.removeView(second);
                // 保持原 LinearLayout.LayoutParams 类型，不能临时替成 LayoutParams。
                legacy.addView(first, 3, firstParams);
                legacy.addView(second, 4, secondParams);
            });
        }

        final ArrayList<Runnable> done = synced;
        page.dismissed(() -> {
            // Cleared before the undo steps run, so a new open() is allowed as soon as the page
            // reports it was dismissed.
            openPage = null;
            for (Runnable runnable : done) runnable.run();
        });
        // Opened only after the dismiss callback is registered, so every way of closing the page
        // runs the cleanup.
        page.open(from);
    }

    private void coinBalances(CardSettingsSurface page, WalletGlass glass,
                              ArrayList<Runnable> synced) {
        Context context = page.activity;
        LinearLayout row = CardSettingsSurface.row(context);
        row.setTag("wallet-coin-balances");
        CardSettingsSurface.pad(row, 14, 12);
        row.setBackground(glass.panel(context, DETAIL_RADIUS, false));
        // 仅窄屏或超大字号时上下叠放。
        boolean stacked = context.getResources().getConfiguration().screenWidthDp < 356
                || context.getResources().getConfiguration().fontScale >= 1.3f;
        // Both tiles have weight 1, and the 12dp end margin here matches the second tile's 12dp
        // start margin, so the 1dp divider sits centered between equal halves.
        LinearLayout.LayoutParams firstParams = textColumn(context, 0);
        firstParams.setMarginEnd(CreatorGlass.dp(context, 12));
        row.addView(coinTile(context, glass, WalletGlyph.Kind.STARS, "长期星灵币",
                settings.longTokens, stacked, synced), firstParams);
        View divider = new View(context);
        divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        divider.setBackgroundColor(WalletGlass.alpha(glass.divider, 110));
        row.addView(divider, new LinearLayout.LayoutParams(
                CreatorGlass.dp(context, 1), ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(coinTile(context, glass, WalletGlyph.Kind.CHAT, "聊天星灵币",
                settings.checkinTokens, stacked, synced), textColumn(context, 12));
        glass.beam(row, DETAIL_RADIUS);
        addMetric(page, row);
    }
    
    /**
     * Copies source text to target at once and again on every text change, running after each copy
     * when it is non-null. Returns a Runnable that removes the watcher, so callers can stop the
     * mirroring.
     */
    private static Runnable bind(TextView source, TextView target, Runnable after) {
        Runnable copy = () -> {
            target.setText(source.getText());
            if (after != null) after.run();
        };
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int added) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { copy.run(); }
            @Override
            public void afterTextChanged(Editable s) {}
        };
        copy.run();
        source.addTextChangedListener(watcher);
        return () -> source.removeTextChangedListener(watcher);
    }

    private static LinearLayout coinTile(Context context, WalletGlass glass,
                                         WalletGlyph.Kind kind, String label,
                                         TextView source, boolean vertical,
                                         ArrayList<Runnable> synced) {
        // Narrow or large-font layouts stack a smaller 27dp glyph above the text; otherwise a 36dp
        // glyph sits beside it.
        LinearLayout tile = vertical ? CardSettingsSurface.column(context)
                : CardSettingsSurface.row(context);
        tile.setGravity(vertical ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        tile.setScreenReaderFocusable(true);
        addGlyph(tile, glass, kind, vertical ? 27 : 36);
        LinearLayout text = CardSettingsSurface.column(context);
        CardSettingsSurface.add(text, glass.label(context, label, 13, false, true), 0);
        TextView value = number(context, glass, 22);
        CardSettingsSurface.add(text, value, 2);
        // The remover goes into synced so that dismissing the page detaches this tile's watcher
        // from the shared settings TextView.
        synced.add(bind(source, value, null));
        if (vertical) CardSettingsSurface.add(tile, text, 6);
        else tile.addView(text, textColumn(context, 9));
        return tile;
    }

    private static void metric(CardSettingsSurface page, WalletGlass glass,
                               WalletGlyph.Kind kind, String name, TextView source,
                               TextView caption, ArrayList<Runnable> synced) {
        Activity context = page.activity;
        LinearLayout row = CardSettingsSurface.row(context);
        row.setGravity(Gravity.TOP);
        CardSettingsSurface.pad(row, 14, 12);
        row.setBackground(glass.panel(context, DETAIL_RADIUS, false));
        row.setScreenReaderFocusable(true);
        addGlyph(row, glass, kind, 42);
        LinearLayout text = CardSettingsSurface.column(context);
        CardSettingsSurface.add(text, glass.label(context, name, 13, false, true), 0);
        TextView value = number(context, glass, 23);
        CardSettingsSurface.add(text, value, 2);
        synced.add(bind(source, value, null));
        // The caption is optional; when present, its line is hidden while the mirrored text is
        // empty and shown again once it has content.
        if (caption != null) {
            TextView note = glass.label(context, "", 12, false, true);
            CardSettingsSurface.add(text, note, 4);
            synced.add(bind(caption, note, () ->
                    note.setVisibility(note.length() == 0 ? View.GONE : View.VISIBLE)));
        }
        row.addView(text, textColumn(context, 12));
        addMetric(page, row);
    }

    private static void addMetric(CardSettingsSurface page, LinearLayout row) {
        // Relies on CardSettingsSurface.add leaving LinearLayout.LayoutParams on the row; the 10dp
        // bottom margin then replaces whatever margin add set.
        CardSettingsSurface.add(page.body, row, 0);
        ((LinearLayout.LayoutParams) row.getLayoutParams()).bottomMargin = page.d(10);
    }
}
