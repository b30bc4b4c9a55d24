/*
 * Adds a desktop-program section to an existing account page and opens full-screen sheets for the
 * shop catalogue, one product's purchase flow, the order history, a product preview image and the
 * list of authorised computers. schedule reads the host page's context, API client and content
 * container by reflection, builds the section once, and fills in a download address from the
 * server. Every other screen is a Sheet dialog whose body is rebuilt from a GET or POST under
 * ROOT. Response callbacks are posted to MAIN and check Sheet.live before touching views, so a
 * closed sheet or a finishing activity is left untouched. Colours come from palette, which prefers
 * NativeUi's static fields and otherwise uses built-in light and dark values.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Mobile pages for the independent desktop WeChat program. */
public final class NativeDesktopWechat {
    /**
     * Tag set on the injected section; schedule searches the content container for it so repeated
     * calls never add a second copy.
     */
    private static final String TAG = "xingling-desktop-wechat-footer-v1";
    /**
     * Prefix for every API path used here; callers append segments such as "download",
     * "shop/orders?page=2" or "devices/{id}/revoke".
     */
    private static final String ROOT = "/api/desktop-wechat/mobile/";
    /**
     * Handler on the main looper; all view work that follows a network response or the preview
     * thread is posted here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * getDeclaredField searches only the runtime class of owner, not its superclasses, so a field
     * declared on a parent class throws NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Entry point: defers building the section to a later main-loop pass, by which time the
     * owner's fields are expected to be set.
     */
    public static void schedule(Object owner) {
        // The weak reference means the posted runnable does not keep owner reachable; if it has
        // been collected before the runnable runs, nothing is built.
        WeakReference<Object> reference = new WeakReference<>(owner);
        MAIN.post(() -> {
            Object activity = reference.get();
            if (activity == null) return;
            try {
                // The owner must have fields named exactly "context", "api" and "content" of these
                // types; a missing field or a wrong type throws and lands in the catch below,
                // leaving the page unchanged.
                Context context = (Context) field(activity, "context");
                NativeApiClient api = (NativeApiClient) field(activity, "api");
                ViewGroup content = (ViewGroup) field(activity, "content");
                // Makes the method idempotent: a second schedule for the same content container
                // finds the tagged section and stops.
                if (content.findViewWithTag(TAG) != null) return;
                LinearLayout section = column(context);
                section.setTag(TAG);
                // The background is set before any text is added, because text picks its colour by
                // walking up to the nearest coloured background.
                section.setBackground(shape(context, palette(context).panel, 18, palette(context).border));

                LinearLayout header = column(context);
                // The header gets its own dark-brown fill with a gold border, so its two labels
                // are then recoloured to a fixed light gold instead of the palette ink.
                header.setBackground(shape(context, 0xFF3D2A12, 12, 0xFFBD8234));
                section.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                text(header, "电脑端微信", 19, true).setTextColor(0xFFFFD493);
                text(header, "独立电脑程序 · 需自行安装", 12, true).setTextColor(0xFFFFD493);
                text(section, "与上方扫码绑定微信是两个不同的程序，不是同一个连接入口。", 14, true);
                text(section, "使用电脑微信需要自己有电脑。", 14, false);

                text(section, "下载地址（可长按复制）：", 13, false);
                TextView downloadText = text(section, "正在加载下载地址…", 14, false);
                downloadText.setTextIsSelectable(true);

                // One-element array so the async download callback can replace the URL that the
                // copy and open lambdas read later; a plain local would have to be effectively
                // final.
                final String[] downloadUrl = new String[] {""};
                // Both buttons start disabled and stay so until the download response yields a
                // usable http or https address.
                Button copy = desktopButton(section, "复制下载地址",
                        () -> copyDownload(context, downloadUrl[0]));
                copy.setEnabled(false);
                Button open = desktopButton(section, "打开下载地址",
                        () -> open(context, downloadUrl[0]));
                open.setEnabled(false);

                button(section, "在线电脑端授权记录", () -> devices(context, api));
                text(section,
                        "请用电脑打开下载地址，按地址内的视频教程进行安装使用。手机上可长按地址复制，再发送到电脑打开下载。",
                        13, false);
                text(section, "如果没有电脑，可以使用官方AI微信。", 13, false);
                text(section,
                        "平台模型与工具仍按现行规则计费，自定义API服务商也可能收费。",
                        12, false);
                // The callback is posted to MAIN because it updates views; the section may already
                // be attached by then, since addView below runs right after this request is sent.
                api.get(ROOT + "download", response -> MAIN.post(() -> {
                    if (response.isSuccessful() && response.data.optBoolean("ok")) {
                        String url = response.data.optString("download_url", "").trim();
                        Uri parsed = Uri.parse(url);
                        boolean valid = ("https".equalsIgnoreCase(parsed.getScheme())
                                || "http".equalsIgnoreCase(parsed.getScheme()))
                                && parsed.getHost() != null;
                        // An invalid URL is stored as the empty string, which copyDownload ignores
                        // and open rejects, so the disabled buttons stay harmless even if enabled
                        // by other means.
                        downloadUrl[0] = valid ? url : "";
                        downloadText.setText(valid ? url : "管理员尚未设置下载地址");
                        copy.setEnabled(valid);
                        open.setEnabled(valid);
                    } else {
                        // On a failed request the buttons stay disabled and only the message
                        // changes; there is no retry here, re-entering the page calls schedule
                        // again.
                        downloadText.setText("下载地址加载失败，请重新进入此页面重试");
                    }
                }));

                // Appended at the end of the host container, full width and wrapping its height.
                content.addView(section, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } catch (Exception ignored) {
                // The section is optional; any failure leaves the page as it is.
            }
        });
    }

    /**
     * Same as button but with fixed brown-on-gold colours that ignore the accent palette; disabled
     * text and tint still come from palette.
     */
    private static Button desktopButton(LinearLayout parent, String label, Runnable click) {
        Button button = button(parent, label, click);
        Context context = parent.getContext();
        NativeDesktopWechatPalette palette = palette(context);
        int brown = 0xFF3D2A12, border = 0xFFBD8234, gold = 0xFFF2B85F;
        // ColorStateList matches the first entry whose state set fits, so the "not enabled" set
        // must come first and the empty set acts as the default for enabled buttons.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        button.setTextColor(new ColorStateList(states,
                new int[] {palette.disabledInk, brown}));
        // 0x22 alpha over the brown gives a faint press ripple on the gold fill.
        ColorStateList ripple = ColorStateList.valueOf(0x223D2A12);
        button.setBackground(new RippleDrawable(ripple,
                shape(context, gold, 12, border), null));
        // The tint list overrides the gold fill when disabled, so a disabled download button shows
        // the palette's disabled colour instead.
        button.setBackgroundTintList(new ColorStateList(states, new int[] {palette.disabled, gold}));
        return button;
    }

    /**
     * Does nothing for an empty or null URL, which is what downloadUrl holds until a valid address
     * arrives.
     */
    private static void copyDownload(Context context, String downloadUrl) {
        if (downloadUrl == null || downloadUrl.isEmpty()) return;
        try {
            ClipboardManager manager = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The first argument is only the clip's label; the URL itself is the copied text.
            manager.setPrimaryClip(ClipData.newPlainText("电脑微信下载地址", downloadUrl));
            Toast.makeText(context, "下载地址已复制，请在电脑打开", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            // Any failure, including a null clipboard service, falls back to telling the user to
            // long-press the selectable address text.
            Toast.makeText(context, "请长按下载地址复制", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a static int constant from NativeUi by reflection so this class shares its colours
     * without a compile-time link; any missing class or field, or a non-int field, returns
     * fallback.
     */
    private static int themeColor(String name, int fallback) {
        try {
            Field field = Class.forName("cn.ka587.xingling.NativeUi")
                    .getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Builds a new palette on every call, so a night-mode switch is picked up by the next view
     * built; nothing is cached.
     */
    private static NativeDesktopWechatPalette palette(Context context) {
        // Night mode is detected from the UI mode mask; each fallback pair below is dark value
        // first, light value second, and the accent has one value for both.
        boolean dark = (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        return new NativeDesktopWechatPalette(
                themeColor("BACKGROUND", dark ? 0xFF111820 : 0xFFF4F6FA),
                themeColor("PANEL", dark ? 0xFF202A36 : 0xFFFFFFFF),
                themeColor("TEXT", dark ? 0xFFE9EDF4 : 0xFF182333),
                themeColor("MUTED", dark ? 0xFF929AA8 : 0xFF617087),
                themeColor("ACCENT", 0xFF265FC8));
    }

    /**
     * Wraps the context in the device-default light or dark theme chosen by palette.light, so
     * buttons and dialogs created from it match the current colours.
     */
    private static Context themed(Context context) {
        return new ContextThemeWrapper(context, palette(context).light
                ? android.R.style.Theme_DeviceDefault_Light_NoActionBar
                : android.R.style.Theme_DeviceDefault_NoActionBar);
    }

    /**
     * Converts dp to pixels and rounds half up; for example 16 dp at density 2.75 gives 44.0 +
     * 0.5, truncated to 44 px.
     */
    private static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Rounded rectangle with a 1 dp border; radius is given in dp and converted here.
     */
    private static GradientDrawable shape(Context context, int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    /**
     * Vertical LinearLayout with 16 dp padding on all sides; the base of cards, sheet bodies and
     * headers.
     */
    private static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        return layout;
    }

    /**
     * Adds a padded, rounded panel-coloured block to parent with a 14 dp gap below it and returns
     * it so callers can fill it.
     */
    private static LinearLayout card(LinearLayout parent) {
        Context context = parent.getContext();
        NativeDesktopWechatPalette palette = palette(context);
        LinearLayout card = column(context);
        card.setBackground(shape(context, palette.panel, 18, palette.border));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the bottom margin is set, so consecutive cards are spaced evenly and the first one
        // sits flush under the content above it.
        params.bottomMargin = dp(context, 14);
        parent.addView(card, params);
        return card;
    }

    /**
     * Finds the colour text will sit on by walking up from view to the first ancestor with a solid
     * ColorDrawable or a GradientDrawable that has a colour; other drawables, such as a
     * RippleDrawable, are skipped.
     */
    private static int surface(View view) {
        View cursor = view;
        while (cursor != null) {
            Drawable background = cursor.getBackground();
            if (background instanceof ColorDrawable) {
                return ((ColorDrawable) background).getColor();
            }
            // GradientDrawable.getColor can be null when the drawable was built with gradient
            // colours, so that case keeps walking upwards.
            if (background instanceof GradientDrawable) {
                ColorStateList color = ((GradientDrawable) background).getColor();
                if (color != null) return color.getDefaultColor();
            }
            ViewParent parent = cursor.getParent();
            // The walk stops at a parent that is not a View, such as the view root, or when the
            // view is not attached yet.
            cursor = parent instanceof View ? (View) parent : null;
        }
        // When no coloured ancestor is found, for example text added to a layout that has no
        // background and is not attached yet, the palette background is assumed.
        return palette(view.getContext()).background;
    }

    /**
     * Adds a full-width TextView to parent and returns it; strong means bold with the ink colour,
     * otherwise the muted colour.
     */
    private static TextView text(LinearLayout parent, String value, int size, boolean strong) {
        TextView view = new TextView(parent.getContext());
        view.setText(value);
        view.setTextSize(size);
        NativeDesktopWechatPalette palette = palette(parent.getContext());
        // The colour is passed through readable against surface(parent), so parent's background
        // must already be set when this is called; setting it afterwards does not recolour
        // existing text.
        view.setTextColor(NativeDesktopWechatPalette.readable(
                strong ? palette.ink : palette.muted, surface(parent)));
        // Every text is selectable so users can long-press to copy; callers that need their own
        // long-press handling must attach it directly to the TextView.
        view.setTextIsSelectable(true);
        view.setLineSpacing(dp(parent.getContext(), 3), 1f);
        view.setPadding(0, dp(parent.getContext(), 7), 0, dp(parent.getContext(), 7));
        if (strong) view.setTypeface(null, Typeface.BOLD);
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Accent-coloured full-width button with wrapped text, at least 48 dp tall and with 7 dp above
     * and below; the Button is built from the themed context so default button styling follows the
     * light or dark theme.
     */
    private static Button button(LinearLayout parent, String label, Runnable click) {
        Context context = parent.getContext();
        NativeDesktopWechatPalette palette = palette(context);
        // Only the Button uses themed; sizes and colours are still computed from the original
        // context.
        Button button = new Button(themed(context));
        button.setText(label);
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setMinHeight(dp(context, 48));
        button.setTextSize(15);
        button.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        // Disabled state listed first because the first matching set wins; the empty set is the
        // enabled default.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        button.setTextColor(new ColorStateList(states, new int[] {palette.disabledInk, palette.onAccent}));
        GradientDrawable content = shape(context, palette.accent, 12, palette.accent);
        // Keeps the RGB of onAccent and replaces its alpha with 0x22; for example 0xFFFFFFFF
        // becomes 0x22FFFFFF, a faint white ripple.
        ColorStateList ripple = ColorStateList.valueOf((palette.onAccent & 0x00FFFFFF) | 0x22000000);
        button.setBackground(new RippleDrawable(ripple, content, null));
        // The tint list replaces the accent fill with palette.disabled while the button is
        // disabled, since the shape itself has one fixed colour.
        button.setBackgroundTintList(new ColorStateList(states, new int[] {palette.disabled, palette.accent}));
        // The click Runnable runs on every tap with no debounce; callers that must not repeat an
        // action disable the button themselves.
        button.setOnClickListener(view -> click.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = params.bottomMargin = dp(context, 7);
        parent.addView(button, params);
        return button;
    }

    /**
     * Returns a builder whose custom view holds a title and message; callers add their own buttons
     * and pass it to showConfirm.
     */
    private static AlertDialog.Builder confirm(
            Context context, String title, String message) {
        NativeDesktopWechatPalette palette = palette(context);
        LinearLayout layout = column(context);
        layout.setBackgroundColor(palette.panel);
        text(layout, title, 20, true);
        text(layout, message, 15, false);
        // The layout background is set before the two text calls so their colours are judged
        // against the panel colour.
        return new AlertDialog.Builder(themed(context)).setView(layout);
    }

    /**
     * Creates and shows the dialog, then recolours its window and buttons once it is on screen.
     */
    private static void showConfirm(Context themed, AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // The recolouring waits for the show callback because AlertDialog creates its buttons only
        // when it is shown; getButton before that returns null.
        dialog.setOnShowListener(ignored -> {
            NativeDesktopWechatPalette palette = palette(themed);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(palette.panel));
            }
            for (int id : new int[] {AlertDialog.BUTTON_POSITIVE,
                    AlertDialog.BUTTON_NEGATIVE}) {
                android.widget.Button button = dialog.getButton(id);
                // Both the positive and negative button use the palette's price colour.
                if (button != null) button.setTextColor(palette.price);
            }
        });
        dialog.show();
    }

    /**
     * Formats cents as yuan with two decimals; for example 1999 becomes ¥19.99 and 0 becomes
     * ¥0.00.
     */
    private static String money(long cents) {
        return String.format(Locale.CHINA, "¥%.2f", cents / 100D);
    }

    /**
     * Takes Unix time in seconds, possibly fractional; zero or negative gives the placeholder
     * label, and 1.5 becomes 1500 ms before formatting in the device's time zone.
     */
    private static String date(double seconds) {
        return !(seconds > 0) ? "暂无" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new Date((long) (seconds * 1000)));
    }

    /**
     * Opens url in an external browser; anything that is not http or https, or any failure to
     * start the activity, ends in a long toast instead.
     */
    private static void open(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            // A null scheme, as for the empty string, fails both comparisons and is rejected the
            // same way as an unsupported scheme.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    && !"http".equalsIgnoreCase(uri.getScheme())) throw new IllegalArgumentException();
            // NEW_TASK lets this start from a context that is not an Activity, such as the themed
            // wrapper some callers pass.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
            Toast.makeText(context, "无法打开网页，请检查链接或浏览器",
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens a sheet listing product categories, each with a product count and a button into
     * catalogCategory.
     */
    private static void shop(Context context, NativeApiClient api) {
        Sheet sheet = new Sheet(context, "电脑端微信 · 商品分类");
        // The sheet already shows its loading text; the response either replaces the whole body or
        // shows an error card.
        api.get(ROOT + "shop", response -> MAIN.post(() -> {
            if (!sheet.live()) return;
            if (!response.isSuccessful()) {
                sheet.error(response.message("商品加载失败，请重试"));
                return;
            }
            // Clears the loading placeholder before any card is added.
            sheet.body.removeAllViews();
            // The notice card is added even when the notice is empty, in which case it holds an
            // empty text.
            text(card(sheet.body), response.data.optString("notice"), 14, false);
            JSONArray categories = response.data.optJSONArray("categories");
            if (categories == null || categories.length() == 0) {
                text(sheet.body, "暂无可用商品分类", 16, false);
                return;
            }
            // Null entries in categories are skipped rather than failing the list.
            for (int index = 0; index < categories.length(); index++) {
                JSONObject category = categories.optJSONObject(index);
                if (category == null) continue;
                LinearLayout row = card(sheet.body);
                text(row, category.optString("name"), 20, true);
                JSONArray products = category.optJSONArray("products");
                for (int productIndex = 0; products != null
                        && productIndex < products.length(); productIndex++) {
                    JSONObject product = products.optJSONObject(productIndex);
                    if (product != null) {
                        try {
                            // Copies the response's top-level payment_options into every product
                            // object, so the purchase sheet later reads them from the product
                            // alone; a null array stores no key.
                            product.put("payment_options", response.data
                                    .optJSONArray("payment_options"));
                        } catch (JSONException ignored) {
                            // A product without payment options is still listed.
                        }
                    }
                }
                text(row, "商品数量："
                        + (products == null ? 0 : products.length()), 14, false);
                // The lambda keeps this category's JSON object, already holding the copied payment
                // options, for the catalogue sheet.
                button(row, "查看此分类商品", () -> catalogCategory(context, api, category));
            }
        }));
    }

    /**
     * Opens a new sheet titled with the category name and shows its first page of products.
     */
    private static void catalogCategory(Context context, NativeApiClient api, JSONObject category) {
        Sheet sheet = new Sheet(context, category.optString("name", "商品目录"));
        catalogPage(sheet, api, category, 1);
    }

    /**
     * Renders one page of at most 10 products from the category's JSON, already in memory, with no
     * network request; paging buttons call this again on the same sheet.
     */
    private static void catalogPage(Sheet sheet, NativeApiClient api, JSONObject category, int requested) {
        Context context = sheet.themedContext;
        sheet.body.removeAllViews();
        JSONArray products = category.optJSONArray("products");
        if (products == null || products.length() == 0) {
            text(sheet.body, "此分类暂无商品", 16, false);
            return;
        }
        // Ceiling division by 10; for example 23 products give (23 + 9) / 10 = 3 pages, and the
        // max keeps at least 1.
        int pages = Math.max(1, (products.length() + 9) / 10);
        // Clamps requested into 1..pages; with 3 pages a request for 5 shows page 3 and a request
        // for 0 shows page 1.
        int page = Math.max(1, Math.min(requested, pages));
        // The pager text and buttons come first, above the product cards of this page.
        pager(sheet, page, pages, products.length(),
                () -> catalogPage(sheet, api, category, page - 1),
                () -> catalogPage(sheet, api, category, page + 1));
        // For page 3 of 23 products, from is 20 and the loop stops at min(23, 30) = 23, showing
        // three items.
        int from = (page - 1) * 10;
        for (int index = from; index < Math.min(products.length(), page * 10); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product == null) continue;
            LinearLayout row = card(sheet.body);
            text(row, product.optString("name"), 20, true);
            // A product that is not enabled shows the not-yet-available label instead of its
            // price.
            text(row, product.optBoolean("enabled")
                    ? money(product.optLong("amount_cents")) : "暂未开放购买",
                    20, true);
            text(row, "库存状态：" + product.optString("stock_range", "缺货"), 14, false);
            button(row, "查看商品与购买", () -> product(context, api, product));
        }
    }

    /**
     * Opens a product sheet showing price, description and, for enabled products, either an
     * external purchase link or an in-app payment-channel picker that creates an order.
     */
    private static void product(Context context, NativeApiClient api, JSONObject product) {
        Sheet sheet = new Sheet(context, product.optString("name", "商品详情"));
        sheet.body.removeAllViews();
        LinearLayout detail = card(sheet.body);
        text(detail, product.optString("name", "电脑端微信买断版"), 20, true);
        // A price is shown only when the product is enabled and its amount is above zero;
        // otherwise the not-available label is used.
        if (product.optBoolean("enabled")
                && product.optLong("amount_cents") > 0) {
            text(detail, money(product.optLong("amount_cents")), 28, true)
                    .setTextColor(palette(context).price);
        } else {
            text(detail, "暂未开放购买", 18, true);
        }
        text(detail, "电脑本机自定义 API · 云端人设与记忆", 14, false);
        // The information card appears only when there is a description or a preview path; the
        // preview button additionally needs the path.
        if (!product.optString("description").isEmpty()
                || !product.optString("preview_url").isEmpty()) {
            LinearLayout information = card(sheet.body);
            text(information, "商品说明", 18, true);
            text(information, product.optString("description"), 16, false);
            if (!product.optString("preview_url").isEmpty()) {
                button(information, "查看商品预览图",
                        () -> preview(context, product.optString("preview_url")));
            }
        }
        text(card(sheet.body), "电脑端本机自定义API不消耗平台星灵币；"
                + "手机和网页平台模型回复、工具调用仍按平台规则计费。",
                14, false);
        // Disabled products stop after the informational cards, with no purchase controls.
        if (!product.optBoolean("enabled")) return;

        // External-mode products are bought through purchase_url in a browser and skip the in-app
        // order flow entirely.
        if ("external".equals(product.optString("mode"))) {
            text(sheet.body, "此商品由外部商店收款与发货，购买记录以外部商店为准。",
                    14, false);
            button(sheet.body, "前往商品购买页面",
                    () -> open(context, product.optString("purchase_url")));
            return;
        }

        text(detail, "可售库存状态：" + product.optString("stock_range", "缺货"),
                15, false);
        // Created once per opened product sheet, so every order attempt from this sheet, including
        // one after a failed response, sends the same request_id.
        String requestId = UUID.randomUUID().toString();
        // One-element holder because the button's own click lambda must disable it, and the
        // variable is only assigned when button returns.
        Button[] pay = new Button[1];
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Index 0 is a placeholder prompt, keeping ids, types and labels aligned with spinner
        // positions; ids and types at 0 are empty strings.
        ids.add(""); types.add(""); labels.add("请选择支付通道与方式");
        JSONArray options = product.optJSONArray("payment_options");
        // Flattens each channel's list of payment types into one entry per pair; a channel with
        // two types adds two entries, labelled type name then channel name.
        for (int channel = 0; options != null && channel < options.length(); channel++) {
            JSONObject option = options.optJSONObject(channel);
            if (option == null) continue;
            JSONArray orderedTypes = option.optJSONArray("types");
            for (int method = 0; orderedTypes != null
                    && method < orderedTypes.length(); method++) {
                JSONObject type = orderedTypes.optJSONObject(method);
                if (type == null) continue;
                // The channel id is repeated for each of its types, so ids.get(position) and
                // types.get(position) give the pair for any selected spinner row.
                ids.add(option.optString("id"));
                types.add(type.optString("id"));
                labels.add(type.optString("name") + " · "
                        + option.optString("name"));
            }
        }

        text(sheet.body, "选择支付通道", 17, true);
        // The Spinner is built from the context passed in, not from sheet.themedContext.
        Spinner payment = new Spinner(context);
        payment.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, labels) {
            // Builds a fresh multi-line TextView for every position with the palette's ink on
            // panel colours; convertView is not reused, so the spinner and its dropdown share one
            // look.
            private View label(int position, View convertView) {
                TextView view = new TextView(context);
                view.setText(getItem(position));
                view.setTextSize(16);
                view.setTextColor(NativeDesktopWechat.palette(context).ink);
                view.setBackgroundColor(NativeDesktopWechat.palette(context).panel);
                view.setPadding(18, 20, 18, 20);
                view.setSingleLine(false);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return label(position, convertView);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return label(position, convertView);
            }
        });
        payment.setPopupBackgroundDrawable(
                shape(context, palette(context).panel, 12, palette(context).border));
        sheet.body.addView(payment, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only the placeholder entry exists, so no channel can be chosen and the pay button never
        // becomes enabled through selection.
        if (labels.size() == 1) {
            text(sheet.body, "暂无可用支付通道，请联系管理员。", 15, false);
        }

        // The confirmation message states the listed price and whether delivery is manual or
        // automatic, based on delivery_mode.
        pay[0] = button(sheet.body, "确认商品并创建订单", () -> {
            showConfirm(context, confirm(context, "确认购买",
                    product.optString("name") + "\n价格："
                            + money(product.optLong("amount_cents"))
                            + ("manual".equals(product.optString("delivery_mode"))
                            ? "\n完成支付后等待管理员发货，卡密可在购买记录查看。"
                            : "\n完成支付后自动发货，卡密可在购买记录查看。"))
                    .setNegativeButton("取消", null)
                    .setPositiveButton("创建订单", (ignored, which) -> {
                        // Disabled before posting so a second confirmation cannot send another
                        // order while this one is in flight.
                        pay[0].setEnabled(false);
                        try {
                            // The selected spinner position indexes ids and types; position 0
                            // would send empty strings, which the selection listener prevents by
                            // keeping the button disabled there.
                            api.post(ROOT + "shop/orders", new JSONObject()
                                            .put("request_id", requestId)
                                            .put("product_id", product.optLong("id"))
                                            .put("payment_channel",
                                                    ids.get(payment.getSelectedItemPosition()))
                                            .put("pay_type",
                                                    types.get(payment.getSelectedItemPosition())),
                                        response -> MAIN.post(() -> {
                                            // If the sheet was closed meanwhile, nothing is
                                            // touched and the button stays disabled.
                                            if (!sheet.live()) return;
                                            // Re-enabled first so a failed attempt can be retried;
                                            // the success path below disables it again.
                                            pay[0].setEnabled(true);
                                            if (!response.isSuccessful()) {
                                                Toast.makeText(context, response.message("下单暂未完成，请先检查购买记录后重试"),
                                                        Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            JSONObject order = response.data.optJSONObject("order");
                                            // A successful response without an order object leaves
                                            // the button enabled and shows nothing more.
                                            if (order == null) return;
                                            // After an order exists, the pay button and channel
                                            // picker are both locked so this sheet cannot create a
                                            // second order.
                                            pay[0].setEnabled(false);
                                            payment.setEnabled(false);
                                            text(sheet.body,
                                                    "订单已创建，实际金额："
                                            + money(order.optLong("amount_cents"))
                                            + "。请核对金额后支付。", 16, true);
                                            String url = order.optString("pay_url");
                                            // An empty pay_url means no online payment link, so
                                            // the manual-confirmation message is shown instead of
                                            // a payment button.
                                            if (!url.isEmpty()) {
                                                button(sheet.body, "前往所选通道付款",
                                                        () -> open(context, url));
                                            } else {
                                                text(sheet.body,
                                                        "此订单需要管理员确认收款。未确认支付前不会显示卡密。",
                                                        15, false);
                                            }
                                            button(sheet.body, "查看购买与发货记录",
                                                    () -> orders(context, api));
                                        }));
                            } catch (JSONException e) {
                                pay[0].setEnabled(true);
                            }
                        }));
        });
        // Starts disabled until the selection listener sees a real channel and the product is in
        // stock.
        pay[0].setEnabled(false);
        payment.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                    View view, int position, long id) {
                // Enabled only for a real channel row (position above 0) while in_stock is true;
                // in_stock is read from the product JSON as loaded and is not refreshed.
                pay[0].setEnabled(position > 0
                        && product.optBoolean("in_stock"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the selection also disables the pay button.
                pay[0].setEnabled(false);
            }
        });
    }

    /**
     * Opens a floating sheet and downloads the preview PNG on a background thread, with timeouts
     * and a 5 MiB cap.
     */
    private static void preview(Context context, String path) {
        // Accepts only this exact path shape: the fixed prefix, 64 lowercase hexadecimal
        // characters and ".png"; anything else toasts and opens no sheet.
        if (!path.matches(
                "/desktop-wechat/product-preview/[a-f0-9]{64}\\.png")) {
            Toast.makeText(context, "预览图片地址无效，请刷新商品",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Sheet sheet = new Sheet(context, "商品预览图", true);
        sheet.body.removeAllViews();
        TextView status = text(sheet.body, "正在加载图片…", 16, false);
        ImageView view = new ImageView(sheet.themedContext);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription("商品预览大图");
        sheet.body.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Network and decoding run off the main thread; the named thread ends after one attempt,
        // and results return through MAIN.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://app.example" + path)
                        .openConnection();
                // 10 s to connect and 15 s per read; a timeout throws and takes the failure path.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
                connection.setInstanceFollowRedirects(false);
                // getContentLength returns -1 when the length is not declared, which passes this
                // check; the read loop then enforces the same limit.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || connection.getContentLength() > 5 * 1024 * 1024) {
                    throw new IOException();
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] chunk = new byte[16 * 1024];
                    int read;
                    // Stops with an error as soon as the buffered bytes would exceed 5 * 1024 *
                    // 1024 = 5,242,880, before writing the chunk.
                    while ((read = input.read(chunk)) != -1) {
                        if (buffer.size() + read > 5 * 1024 * 1024) throw new IOException();
                        buffer.write(chunk, 0, read);
                    }
                }
                byte[] bytes = buffer.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray returns null for data that is not a decodable image, which is
                // treated like a network failure.
                if (bitmap == null) throw new IOException();
                MAIN.post(() -> {
                    // If the sheet was closed during the download, the decoded bitmap is recycled
                    // instead of shown, releasing its pixel memory.
                    if (sheet.live()) {
                        status.setVisibility(View.GONE);
                        view.setImageBitmap(bitmap);
                    } else {
                        // Only the unused bitmap is recycled; a bitmap handed to the ImageView is
                        // left alone.
                        bitmap.recycle();
                    }
                });
            } catch (Exception ignored) {
                MAIN.post(() -> {
                    if (sheet.live()) {
                        status.setText("图片加载失败，请检查网络后重试");
                        // Retry dismisses this sheet and calls preview again, which opens a new
                        // sheet and starts a new thread.
                        button(sheet.body, "重试加载图片", () -> {
                            sheet.dialog.dismiss();
                            preview(context, path);
                        });
                    }
                });
            } finally {
                // The connection is closed on every path, including the validation failures that
                // throw.
                if (connection != null) connection.disconnect();
            }
        }, "xingling-product-preview").start();
    }

    /**
     * Opens the order-history sheet at page 1.
     */
    private static void orders(Context context, NativeApiClient api) {
        loadOrders(new Sheet(context, "我的购买与发货记录"), api);
    }

    /**
     * Maps the known order status codes to display labels; any other value, including the empty
     * string, is shown as it is.
     */
    private static String state(String value) {
        if ("paid".equals(value)) return "已支付";
        if ("pending".equals(value)) return "待支付";
        if ("creating".equals(value)) return "创建中";
        if ("failed".equals(value)) return "支付未完成";
        if ("expired".equals(value)) return "已过期";
        return "cancelled".equals(value) ? "已取消" : value;
    }

    /**
     * Adds a copy button only for non-empty text, so a missing card code or empty instructions
     * produce no button.
     */
    private static void copy(LinearLayout row, String label, String text) {
        if (text == null || text.isEmpty()) return;
        button(row, label, () -> {
            ClipboardManager manager = (ClipboardManager)
                    row.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                manager.setPrimaryClip(ClipData.newPlainText(label, text));
                Toast.makeText(row.getContext(), "已复制",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds a summary line with the total and page position, then "previous" only when page is
     * above 1 and "next" only when page is below pages.
     */
    private static void pager(Sheet sheet, int page, int pages, int total,
            Runnable previous, Runnable next) {
        text(sheet.body, "共 " + total + " 条 · 每页10条 · 第 " + page + " / "
                + pages + " 页", 14, false);
        // On page 1 of 1 neither button appears; with pages at 3 and page at 2 both appear.
        if (page > 1) button(sheet.body, "上一页", previous);
        if (page < pages) button(sheet.body, "下一页", next);
    }

    /**
     * Convenience overload starting at page 1; the retry buttons use it, so a failed load always
     * retries from the first page.
     */
    private static void loadOrders(Sheet sheet, NativeApiClient api) {
        loadOrders(sheet, api, 1);
    }

    /**
     * Fetches one page of orders from the server and rebuilds the whole sheet body; refresh,
     * paging, hiding and retry all call back into this with the same sheet.
     */
    private static void loadOrders(Sheet sheet, NativeApiClient api, int requested) {
        api.get(ROOT + "shop/orders?page=" + requested,
                response -> MAIN.post(() -> {
            // Responses for a closed sheet or finished activity are dropped.
            if (!sheet.live()) return;
            if (!response.isSuccessful()) {
                sheet.error(response.message("购买记录加载失败"));
                // error clears the body before this button is added, so the error card and the
                // retry button are the only contents.
                button(sheet.body, "重试", () -> loadOrders(sheet, api));
                return;
            }
            // Clears the loading text or the previous page before rebuilding.
            sheet.body.removeAllViews();
            // The page number comes from the server's response rather than requested, so paging
            // and refresh use the page the server actually returned.
            int page = response.data.optInt("page", 1);
            text(sheet.body, "长按记录可删除列表记录；不会取消订单、退款或释放预留卡密。",
                    14, false);
            // Refresh reloads the same page, picking up new payment and delivery states.
            button(sheet.body, "刷新支付与发货状态", () -> loadOrders(sheet, api, page));
            pager(sheet, page, response.data.optInt("pages", 1),
                    response.data.optInt("total"), () -> loadOrders(sheet, api, page - 1),
                    () -> loadOrders(sheet, api, page + 1));
            JSONArray array = response.data.optJSONArray("orders");
            // The hint, refresh button and pager are already added above, so an empty result still
            // has them.
            if (array == null || array.length() == 0) {
                text(sheet.body, "暂无本站购买记录。外部商店的订单请在对应商店查询。", 16, false);
                return;
            }
            for (int index = 0; index < array.length(); index++) {
                JSONObject order = array.optJSONObject(index);
                if (order == null) continue;
                LinearLayout row = card(sheet.body);
                TextView title = text(row, order.optString("name") + " · "
                        + money(order.optLong("amount_cents")), 18, true);
                // Long-pressing a record asks for confirmation, then posts its record_id to the
                // hide endpoint; success reloads the current page.
                View.OnLongClickListener remove = ignored -> {
                    showConfirm(sheet.themedContext, confirm(sheet.themedContext,
                            "删除购买记录？",
                            "只从您的购买列表删除，不取消支付、不退款；管理员仍保留订单和发货审计。"
                                    + "删除后此处不再显示卡密，请先备份。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除记录", (ignored2, which) -> {
                                try {
                                    // The only JSON put here is a string key, so the catch below
                                    // is reached only through the checked JSONException declared
                                    // by put.
                                    api.post(ROOT + "shop/orders/hide", new JSONObject()
                                                    .put("record_id", order.optString("record_id")),
                                                hideResponse -> MAIN.post(() -> {
                                                    if (!sheet.live()) return;
                                                    if (hideResponse.isSuccessful()) {
                                                        // Reloads the same page; if that page is now past
                                                        // the end, the page number the server returns is
                                                        // used for the pager.
                                                        loadOrders(sheet, api, page);
                                                    } else {
                                                        Toast.makeText(sheet.themedContext, hideResponse.message("删除失败，请重试"), Toast.LENGTH_LONG).show();
                                                    }
                                                }));
                                } catch (JSONException e) {
                                    Toast.makeText(sheet.themedContext, "记录参数错误，请刷新", Toast.LENGTH_LONG).show();
                                }
                            }));
                    return true;
                };
                // Both the card and its title get the listener: the title is selectable text,
                // which handles long presses itself and would otherwise swallow them.
                row.setOnLongClickListener(remove);
                // Other texts in the row are selectable too and do not carry this listener, so the
                // long press must land on the card padding or the title.
                title.setOnLongClickListener(remove);
                // delivery_status from the server is preferred; only when it is missing is the
                // label derived from the delivered flag.
                text(row, date(order.optDouble("created_at")) + "\n"
                        + state(order.optString("status")) + " · "
                        + order.optString("delivery_status",
                        order.optBoolean("delivered") ? "已发货" : "未发货"), 14, false);
                // The card code and instructions are shown only for delivered orders; a pending
                // order with a payment link instead gets a button to continue paying.
                if (order.optBoolean("delivered")) {
                    text(row, "卡密：\n" + order.optString("card"), 16, true);
                    copy(row, "复制卡密", order.optString("card"));
                    String instructions = order.optString("instructions");
                    if (!instructions.isEmpty()) {
                        text(row, "使用说明", 18, true);
                        text(row, instructions, 16, false);
                        copy(row, "复制使用说明", instructions);
                    }
                } else if ("pending".equals(order.optString("status"))
                        && !order.optString("pay_url").isEmpty()) {
                    // The order's own pay_url is opened through open, which again rejects anything
                    // that is not http or https.
                    button(row, "继续支付", () -> open(sheet.themedContext,
                            order.optString("pay_url")));
                }
            }
        }));
    }

    /**
     * Opens the authorised-computer sheet at page 1.
     */
    private static void devices(Context context, NativeApiClient api) {
        loadDevices(new Sheet(context, "在线电脑端授权记录"), api);
    }

    private static void loadDevices(Sheet sheet, NativeApiClient api) {
        loadDevices(sheet, api, 1);
    }

    /**
     * Fetches one page of authorised computers with counts and recent deliveries, rebuilding the
     * body each time; refresh, paging and revoke all call back into it.
     */
    private static void loadDevices(Sheet sheet, NativeApiClient api, int requested) {
        api.get(ROOT + "devices?page=" + requested, response ->
                MAIN.post(() -> {
                    if (!sheet.live()) return;
                    if (!response.isSuccessful()) {
                        sheet.error(response.message("授权记录加载失败"));
                        button(sheet.body, "重试", () -> loadDevices(sheet, api));
                        return;
                    }
                    sheet.body.removeAllViews();
                    // As in loadOrders, the page number comes from the response and defaults to 1.
                    int page = response.data.optInt("page", 1);
                    button(sheet.body, "刷新在线状态", () -> loadDevices(sheet, api, page));
                    pager(sheet, page, response.data.optInt("pages", 1), response.data.optInt("total"),
                            () -> loadDevices(sheet, api, page - 1), () -> loadDevices(sheet, api, page + 1));
                    text(card(sheet.body), "有效授权电脑："
                            + response.data.optInt("authorized_count") + " 台 · 当前在线："
                            + response.data.optInt("online_count") + " 台", 18, true);
                    text(sheet.body, "撤销后该电脑无法继续读取人设、写入记忆或接收新的微信投递。手机聊天不受影响。",
                            14, false);
                    JSONArray devices = response.data.optJSONArray("devices");
                    // The empty message is added, but the method continues so recent deliveries
                    // can still be listed below it.
                    if (devices == null || devices.length() == 0) {
                        text(sheet.body, "暂无电脑端授权记录，请先在电脑登录并完成授权。", 16, false);
                    }
                    for (int i = 0; devices != null && i < devices.length(); i++) {
                        JSONObject device = devices.optJSONObject(i);
                        if (device == null) continue;
                        // expires and now are both compared in seconds; currentTimeMillis is
                        // divided by 1000 to match.
                        boolean revoked = device.optBoolean("revoked");
                        boolean expired = device.optDouble("expires")
                                < System.currentTimeMillis() / 1000D;
                        LinearLayout row = card(sheet.body);
                        text(row, device.optString("name", "我的电脑"), 18, true);
                        // Status priority is revoked, then expired, then online or offline; for
                        // example a revoked computer whose authorisation also expired shows as
                        // revoked.
                        text(row, (revoked ? "已撤销" : expired ? "已过期"
                                        : device.optBoolean("online") ? "在线" : "离线")
                                        + "\n最近连接：" + date(device.optDouble("last_seen"))
                                        + "\n授权到期：" + date(device.optDouble("expires")),
                                14, false);
                        // Only computers that are neither revoked nor expired can be revoked
                        // again.
                        if (!revoked && !expired) {
                            // After confirmation, posts an empty JSON body to the device's revoke
                            // path; success reloads the same page so the status updates, failure
                            // shows a toast.
                            button(row, "撤销这台电脑的授权", () -> showConfirm(sheet.themedContext,
                                    confirm(sheet.themedContext,
                                            "撤销电脑授权？",
                                            "该电脑需要重新登录授权才能继续连接，不会删除云端人设和聊天记录。")
                                            .setNegativeButton("取消", null)
                                            .setPositiveButton("撤销授权", (ignored, which) ->
                                                    api.post(ROOT + "devices/" + device.optString("id")
                                                                    + "/revoke", new JSONObject(),
                                                            revokeResponse -> MAIN.post(() -> {
                                                                if (!sheet.live()) return;
                                                                if (revokeResponse.isSuccessful()) loadDevices(sheet, api, page);
                                                                else Toast.makeText(sheet.themedContext, revokeResponse.message("撤销失败，请重试"), Toast.LENGTH_LONG).show();
                                                            })))));
                        }
                    }
                    // Recent deliveries are listed after the computers, each in its own card with
                    // contact, state and time.
                    JSONArray deliveries = response.data.optJSONArray("deliveries");
                    if (deliveries != null && deliveries.length() > 0) {
                        text(sheet.body, "最近电脑投递", 18, true);
                        for (int index = 0; index < deliveries.length(); index++) {
                            JSONObject item = deliveries.optJSONObject(index);
                            if (item != null) {
                                String itemState = item.optString("state");
                                // Known delivery states get fixed labels; any other value,
                                // including an empty one, shows a label saying the state needs
                                // checking and will not be resent automatically.
                                String delivered = "sent".equals(itemState) ? "已发送"
                                        : "queued".equals(itemState) ? "等待电脑接收"
                                        : "claimed".equals(itemState) ? "正在发送"
                                        : "cancelled".equals(itemState) ? "已取消"
                                        : "failed".equals(itemState) ? "未发送"
                                        : "状态待核对（不会自动重复发送）";
                                text(card(sheet.body), item.optString("contact") + " · "
                                        + delivered
                                        + "\n" + date(item.optDouble("created")), 14, false);
                            }
                        }
                    }
                }));
    }

    /**
     * Full-screen dialog with a back header and a scrolling body; every page in this file is shown
     * in one, and callers fill body after construction.
     */
    private static final class Sheet {
        /**
         * owner is the Activity found under the context, or null when none exists; live and
         * setOwnerActivity use it.
         */
        final Activity owner; final Dialog dialog; final LinearLayout body;
        final Context themedContext;
        /**
         * Default sheets use the back-arrow header rather than the close mark.
         */
        Sheet(Context context, String title) {
            this(context, title, false);
        }

        /**
         * Building a Sheet also shows it immediately, with a loading line in the body.
         */
        Sheet(Context context, String title, boolean floatingSurface) {
            Context probe = context;
            // Unwraps ContextWrapper layers until an Activity is found; each step calls
            // getBaseContext.
            while (probe instanceof ContextWrapper
                    && !(probe instanceof Activity)) {
                Context base = ((ContextWrapper) probe).getBaseContext();
                // Stops when a wrapper returns itself as its base, which would otherwise loop
                // forever.
                if (base == probe) break;
                probe = base;
            }
            // If no Activity is reached, owner stays null and live then depends only on the dialog
            // showing.
            owner = probe instanceof Activity ? (Activity) probe : null;
            themedContext = themed(context);
            NativeDesktopWechatPalette palette = palette(themedContext);
            dialog = new Dialog(themedContext, palette.light
                    ? android.R.style.Theme_DeviceDefault_Light_NoActionBar
                    : android.R.style.Theme_DeviceDefault_NoActionBar);
            // The title feature is removed before setContentView, which is when Android requires
            // window features to be requested.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (owner != null) dialog.setOwnerActivity(owner);
            try {
                // Calls NativePhonePages.trackPage by reflection if it exists; any failure is
                // ignored and the sheet still opens.
                Method track = Class.forName("cn.ka587.xingling.NativePhonePages")
                        .getDeclaredMethod("trackPage", Dialog.class, Context.class);
                track.setAccessible(true);
                track.invoke(null, dialog, context);
            } catch (Exception ignored) {
                // Page tracking is optional.
            }
            LinearLayout root = new LinearLayout(themedContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(palette.background);
            LinearLayout header = column(themedContext);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(themedContext, 12), dp(themedContext, 6),
                    dp(themedContext, 16), dp(themedContext, 6));
            // The back button is built with the accent style, then flattened below into a plain
            // header button in the heading colour with a tint matching the background.
            Button back = button(header, floatingSurface ? "×" : "‹ 返回", () -> dialog.dismiss());
            back.setContentDescription(floatingSurface ? "关闭商品预览图" : "返回微信账号");
            back.setElevation(0f); back.setStateListAnimator(null);
            back.setTextColor(palette.heading);
            // Tinting with the background colour in all states hides the accent fill, so the
            // button reads as plain text.
            back.setBackgroundTintList(ColorStateList.valueOf(palette.background));
            back.setLayoutParams(new LinearLayout.LayoutParams(
                    dp(themedContext, 80), dp(themedContext, 48)));
            // The header has no background and is not yet attached, so text measures contrast
            // against the palette background, which is what the root uses.
            TextView titleView = text(header, title, 19, true);
            titleView.setTextColor(palette.heading);
            titleView.setMaxLines(2);
            // Zero width with weight 1 makes the title take the space left after the 80 dp back
            // button.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            titleParams.leftMargin = dp(themedContext, 8);
            titleView.setLayoutParams(titleParams);
            root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ScrollView scroll = new ScrollView(themedContext);
            scroll.setFillViewport(true);
            body = column(themedContext);
            scroll.addView(body);
            // The scroll area takes all height left below the header, and fillViewport stretches
            // the body to at least that height.
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // The window draws under the system bars and cutout, so the root pads itself by their
            // insets to keep the header and content visible.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safeArea = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(safeArea.left, safeArea.top, safeArea.right,
                        safeArea.bottom);
                return insets;
            });
            // Content is set before show, and the window flags below are applied after show, when
            // getWindow is available.
            dialog.setContentView(root);
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                // These flags make the dialog window fill the screen and paint its own system bar
                // backgrounds.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                // Passes the insets to the insets listener instead of fitting the content into the
                // system windows.
                window.setDecorFitsSystemWindows(false);
                window.setLayout(-1, -1);
                window.setBackgroundDrawable(
                        new ColorDrawable(palette.background));
                window.setStatusBarColor(palette.background);
                window.setNavigationBarColor(palette.background);
                // Light status and navigation bar icons are requested only for the light palette,
                // so icons stay readable on the matching bar colour.
                window.getDecorView().setSystemUiVisibility((palette.light
                        ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        : 0)
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                // Insets are requested again after the flag changes so the root gets its padding
                // under the new layout.
                root.requestApplyInsets();
            }
            // Placeholder shown until a caller clears the body with removeAllViews or error.
            text(body, "正在加载…", 14, false);
        }
        /**
         * True while the dialog is showing and its activity, when one was found, is neither
         * finishing nor destroyed; async callbacks check this before touching views.
         */
        boolean live() { return dialog.isShowing() && (owner == null
                || (!owner.isFinishing() && !owner.isDestroyed())); }
        /**
         * Replaces the whole body with one card holding the message; callers may add controls such
         * as a retry button afterwards.
         */
        void error(String message) { body.removeAllViews(); text(card(body), message, 16, false); }
    }
}
