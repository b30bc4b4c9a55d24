/*
 * Adds a cash-balance checkout to an existing recharge panel object, reaching its private fields
 * and its load method by reflection. attach moves the panel's pay button into a column with a new
 * balance button, wraps the panel in a height-capped ScrollView, and remembers the button per
 * host. sync reads the host's category, product and submitting fields each time, so it has to run
 * again after they change for the button to follow. A click passes through confirm, which builds
 * the checkout JSON and shows a styled dialog, then submit, which posts it through the host's
 * client and reports in the host's status text, a toast and a reload.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeRechargeBalance {
    /**
     * Weak keys and weak values, so this map keeps neither a host nor its button alive; once the
     * button is collected, sync does nothing.
     */
    private static final WeakHashMap<Object, WeakReference<Button>> BUTTONS = new WeakHashMap<>();

    private static Object field(Object host, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host);
    }

    private static void setField(Object host, String name, Object value) throws Exception {
        Field field = host.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(host, value);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static void load(Object host) throws Exception {
        // Any exception thrown by the host's load arrives wrapped in InvocationTargetException.
        Method method = host.getClass().getDeclaredMethod("load");
        method.setAccessible(true);
        method.invoke(host);
    }

    public static void attach(Object host) {
        try {
            Context context = (Context) field(host, "context");
            TextView pay = (TextView) field(host, "payButton");
            // The pay button is replaced by a vertical column at the same index with the same
            // layout params, so the surrounding layout keeps its place.
            LinearLayout oldContent = (LinearLayout) pay.getParent();
            int payIndex = oldContent.indexOfChild(pay);
            ViewGroup.LayoutParams payParams = pay.getLayoutParams();
            oldContent.removeView(pay);
            LinearLayout actions = new LinearLayout(context);
            actions.setOrientation(LinearLayout.VERTICAL);
            oldContent.addView(actions, payIndex, payParams);
            actions.addView(pay, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));
            Button balance = new Button(context);
            balance.setText("现金余额支付");
            balance.setTextSize(12f);
            balance.setAllCaps(false);
            balance.setLetterSpacing(0f);
            balance.setMinHeight(dp(context, 48));
            balance.setMinimumHeight(dp(context, 48));
            balance.setMinWidth(0);
            balance.setMinimumWidth(0);
            balance.setPadding(0, 0, 0, 0);
            int accent = NativeAudioTheme.color("accent", 0xFF07C160);
            NativeAudioTheme.color("panel", 0xFF263341);
            NativeAudioTheme.color("text", 0xFFEEEEEE);
            // Accent lightened towards white (3 parts accent, 2 parts white).
            int fill = Color.rgb((Color.red(accent) * 3 + 510) / 5,
                    (Color.green(accent) * 3 + 510) / 5,
                    (Color.blue(accent) * 3 + 510) / 5);
            GradientDrawable background = new GradientDrawable();
            background.setColor(fill);
            background.setCornerRadius(dp(context, 12));
            background.setStroke(dp(context, 1), accent);
            balance.setBackground(background);
            // With the default accent 0xFF07C160 the fill is (106, 217, 159) and luminance is
            // 106*299 + 217*587 + 159*114 = 177,199, above 150,000, so dark text is used; full
            // white would score 255,000.
            int luminance = Color.red(fill) * 299 + Color.green(fill) * 587
                    + Color.blue(fill) * 114;
            balance.setTextColor(luminance > 150000 ? 0xFF15221D : 0xFFFFFFFF);
            LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            balanceParams.topMargin = dp(context, 6);
            actions.addView(balance, balanceParams);
            // These are the params the column was added with; the height becomes wrap-content to
            // fit both buttons and is reapplied so the change takes effect.
            payParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            actions.setLayoutParams(payParams);
            // Registered before the sync below, which needs this entry to find the button.
            BUTTONS.put(host, new WeakReference<>(balance));
            balance.setOnClickListener(view -> confirm(host));

            ViewGroup root = (ViewGroup) field(host, "root");
            // Read before the panel is removed from root.
            LinearLayout columns = (LinearLayout) root.getChildAt(0);
            View panelContent = (View) oldContent.getParent();
            root.removeView(panelContent);
            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(false);
            scroll.addView(panelContent, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollParams.setMargins(dp(context, 10), 0, dp(context, 10), dp(context, 8));
            columns.addView(scroll, scrollParams);
            // After each layout of the columns, the panel is measured at the column width less the
            // two 10 dp margins with unbounded height, then capped at the larger of 160 dp and 48%
            // of the column height. At density 2 a 1,000 px column caps at max(320, 480) = 480 px,
            // so a 600 px panel scrolls inside 480 px.
            columns.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                int width = Math.max(1, r - l - dp(context, 20));
                panelContent.measure(View.MeasureSpec.makeMeasureSpec(width,
                        View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
                int ideal = panelContent.getMeasuredHeight();
                int maximum = Math.max(dp(context, 160), (b - t) * 48 / 100);
                int height = Math.min(ideal, maximum);
                // Layout is requested only when the height changes, so the listener does not keep
                // retriggering itself.
                if (scroll.getLayoutParams().height != height) {
                    scroll.getLayoutParams().height = height;
                    scroll.requestLayout();
                }
            });
            sync(host);
        } catch (Exception error) {
            // A missing field or unexpected view type aborts attach with an unchecked exception;
            // views already moved stay where they are.
            throw new IllegalStateException("Cannot attach native balance checkout", error);
        }
    }

    public static void sync(Object host) {
        // Reflection failures are ignored, leaving the button as it was.
        try {
            WeakReference<Button> reference = BUTTONS.get(host);
            Button button = reference == null ? null : reference.get();
            if (button == null) return;
            // Shown for every category except "cash", and enabled only when a product is selected
            // and no submit is in progress.
            boolean cash = !"cash".equals(field(host, "selectedCategory"));
            button.setVisibility(cash ? View.VISIBLE : View.GONE);
            button.setEnabled(cash && field(host, "selectedProduct") != null
                    && !Boolean.TRUE.equals(field(host, "submitting")));
        } catch (Exception ignored) {
        }
    }

    private static void confirm(Object host) {
        try {
            // The same conditions as sync, read again at click time because the state may have
            // changed since the last sync.
            if (Boolean.TRUE.equals(field(host, "submitting"))) return;
            JSONObject product = (JSONObject) field(host, "selectedProduct");
            if (product == null) return;
            String category = (String) field(host, "selectedCategory");
            if ("cash".equals(category)) return;
            JSONObject checkout = new JSONObject()
                    .put("category", category)
                    .put("product_id", product.optString("id"))
                    .put("payment_source", "cash_balance");
            if ("subscription".equals(category)) {
                JSONArray targets = product.optJSONArray("purchase_targets");
                Spinner spinner = (Spinner) field(host, "purchaseTargetSpinner");
                // A spinner with no selection reports -1, clamped to the first target; without
                // targets or an id the purchase target is "new".
                int index = spinner.getSelectedItemPosition();
                JSONObject target = targets == null
                        ? null : targets.optJSONObject(Math.max(0, index));
                checkout.put("purchase_target", target == null
                        ? "new" : target.optString("id", "new"));
                checkout.put("auto_renew", ((Switch) field(host, "autoRenew")).isChecked());
            }
            TextView selectedAmount = (TextView) field(host, "selectedAmount");
            Context context = (Context) field(host, "context");
            WalletGlass glass = new WalletGlass(context);
            int dialogTheme = glass.light
                    ? android.R.style.Theme_Material_Light_Dialog_Alert
                    : android.R.style.Theme_Material_Dialog_Alert;
            int tokensValue = product.optInt("tokens", 0);
            // Token products with a positive count are labelled by that count, others by their
            // name or the generic fallback.
            String displayName = "tokens".equals(category) && tokensValue > 0
                    ? tokensValue + " 长期星灵币" : product.optString("name", "所选商品");
            CharSequence dialogTitle = new SpannableString("");
            ((SpannableString) dialogTitle).setSpan(
                    new ForegroundColorSpan(glass.strong.ink),
                    0, dialogTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog dialog = new AlertDialog.Builder(context, dialogTheme)
                    .setTitle(dialogTitle)
                    .setMessage("商品：" + displayName
                            + "\n支付金额：" + selectedAmount.getText()
                            + "\n将从现金余额扣款，支付成功后立即生效。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认支付", (ignored, action) -> {
                        submit(host, checkout);
                    })
                    .show();
            // Styling runs after show because getButton returns null until the dialog has been
            // shown.
            Window window = dialog.getWindow();
            if (window != null) {
                // Force-dark is disabled so the colours chosen for the light or dark glass stay as
                // set; a light theme also gets a lighter dim.
                window.getDecorView().setForceDarkAllowed(false);
                window.setBackgroundDrawable(new InsetDrawable(
                        glass.panel(context, 24, true), dp(context, 12)));
                window.setDimAmount(glass.light ? 0.42f : 0.6f);
            }
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) message.setTextColor(glass.strong.ink);
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            glass.primaryButton(positive);
            if (positive.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) positive.getLayoutParams();
                // Keeps at least 8 dp between the two buttons without shrinking a larger margin.
                params.setMarginStart(Math.max(params.getMarginStart(), dp(context, 8)));
                positive.setLayoutParams(params);
            }
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negative.setTextColor(glass.strong.muted);
            negative.setBackgroundTintList(null);
            negative.setBackground(glass.ripple(context, 20,
                    CreatorGlass.round(context, Color.TRANSPARENT, 20f, 0)));
            negative.setMinHeight(dp(context, 48));
            negative.setMinimumHeight(dp(context, 48));
        } catch (Exception error) {
            // Any failure while reading the selection or building the dialog ends in a retry
            // prompt on the status line.
            error(host, "无法读取商品，请重新选择后再试");
        }
    }

    private static void submit(Object host, JSONObject checkout) {
        try {
            // Stops a second confirmation while a payment is in flight; submitting is set before
            // the request so sync disables the balance button immediately.
            if (Boolean.TRUE.equals(field(host, "submitting"))) return;
            setField(host, "submitting", true);
            sync(host);
            ((TextView) field(host, "payButton")).setEnabled(false);
            error(host, "正在使用现金余额支付…");
            ((NativeApiClient) field(host, "api"))
                    .post(NativePayloadProtection.decryptString(""),
                            checkout, response -> {
                        // Runs when the client answers; submitting is cleared first so sync
                        // re-enables the balance button on either outcome.
                        try {
                            setField(host, "submitting", false);
                            sync(host);
                            // The response's own message wins; on success the fixed confirmation
                            // is only a fallback.
                            String message = response.message(response.isSuccessful()
                                    ? "现金余额支付成功" : "");
                            if (response.isSuccessful()) {
                                // The success text is stored on the host before load runs and is
                                // also shown as a toast.
                                setField(host, "pendingStatusMessage", message);
                                load(host);
                                Toast.makeText((Context) field(host, "context"),
                                        message, Toast.LENGTH_LONG).show();
                            } else {
                                ((TextView) field(host, "payButton")).setEnabled(true);
                                // On failure the pay button is re-enabled and the server's message
                                // goes to the status line.
                                error(host, message);
                            }
                        } catch (Exception error) {
                            error(host, "");
                        }
                    });
        } catch (Exception error) {
            // A failure before the request is sent clears submitting so the user can try again.
            try {
                setField(host, "submitting", false);
                sync(host);
            } catch (Exception ignored) {
            }
            error(host, "余额支付暂不可用，请重试");
        }
    }

    private static void error(Object host, String message) {
        // A missing status view is ignored, so error never throws.
        try {
            ((TextView) field(host, "status")).setText(message);
        } catch (Exception ignored) {
        }
    }
}
