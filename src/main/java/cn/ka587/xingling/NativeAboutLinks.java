/*
 * Builds a contact card with a website row, a group-join row and a hint, and appends it to the
 * layout found in a host object's private fields. The host's context, api and content fields are
 * read reflectively through its class chain. After the card is added, one api request supplies
 * settings that retext, hide or enable the rows. Clicks go through open, and the join row reads
 * its link from its own view tag, which only the api callback fills. Theme colors come from static
 * int fields on NativeUi looked up by name, with built-in fallbacks, and any exception is logged
 * rather than thrown.
 */
package cn.ka587.xingling;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Adds the official website and QQ group links to a native page's content layout.
 */
final class NativeAboutLinks {

  private static final String OFFICIAL_URL = "https://official-site.example";
  private static final String QQ_ID = "123456789";

  private NativeAboutLinks() {
  }

  /**
   * Returns without change when a host field is missing or null, or when a view with the card's
   * tag is already in the layout, so repeated calls add at most one card.
   */
  static void attach(final Object activity) {
    try {
      final Context context = (Context) field(activity, "context");
      final NativeApiClient api = (NativeApiClient) field(activity, "api");
      final LinearLayout content = (LinearLayout) field(activity, "content");
      if (context == null || api == null || content == null ||
          content.findViewWithTag("native-about-contact-card") != null) {
        return;
      }

      final int text = color("TEXT", 0xFFFFFFFF);
      final int muted = color("MUTED", 0xFFAAB7C5);
      final int accent = color("ACCENT", 0xFF49C9D4);
      final LinearLayout card = new LinearLayout(context);
      card.setTag("native-about-contact-card");
      card.setOrientation(LinearLayout.VERTICAL);
      final int padding = dp(context, 16);
      card.setPadding(padding, padding, padding, padding);
      final GradientDrawable background = new GradientDrawable();
      background.setColor(0x1FFFFFFF);
      // Masking with 0x66FFFFFF keeps the accent's RGB and ANDs its alpha with 0x66, so the
      // default 0xFF49C9D4 gives a stroke of 0x6649C9D4.
      background.setStroke(dp(context, 1), 0x66FFFFFF & accent);
      background.setCornerRadius(dp(context, 18));
      card.setBackground(background);
      card.addView(text(context, "关于星灵AI", 17, text, true));

      // Starts with empty text; a host name is shown only after the callback accepts an official
      // URL.
      final TextView website = text(context, "", 15, accent, true);
      website.setPadding(0, dp(context, 15), 0, dp(context, 12));
      website.setContentDescription("打开星灵AI官网 official-site.example");
      website.setOnClickListener(view -> {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        open(context, NativePayloadProtection.s(""), false);
      });
      card.addView(website);

      final TextView qq = text(context, "官方群聊  ·  " + QQ_ID + "  ›", 15, text, true);
      qq.setPadding(0, dp(context, 12), 0, dp(context, 4));
      qq.setContentDescription("加入星灵AI官方群 " + QQ_ID);
      qq.setOnClickListener(view -> {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // The tag stays empty until the callback stores a join link that passes the prefix check,
        // so taps before that show the toast instead of opening anything.
        final String url = qq.getTag() instanceof String ? (String) qq.getTag() : "";
        if (url.trim().isEmpty()) {
          Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
        } else {
          open(context, url, true);
        }
      });
      card.addView(qq);

      final TextView hint = text(context,
          "点击官网将在浏览器打开；点击群号将使用管理员配置的加群链接。",
          12, muted, false);
      hint.setPadding(0, dp(context, 7), 0, 0);
      card.addView(hint);
      content.addView(card, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));

      // The callback only changes rows already added, and a null, failed or data-less response
      // leaves them as built.
      api.get(NativePayloadProtection.s(""), response -> {
        if (response == null || !response.isSuccessful() || response.data == null) return;
        final JSONObject data = response.data;
        final String officialUrl = data.optString("official_url", NativePayloadProtection.s(""));
        // Visibility depends only on emptiness, so a non-empty URL that fails the prefix check
        // keeps the row visible with its earlier text and click action.
        website.setVisibility(officialUrl.isEmpty() ? View.GONE : View.VISIBLE);
        final String allowedPrefix = NativePayloadProtection.s("");
        if (officialUrl.startsWith(allowedPrefix)) {
          website.setText(Uri.parse(officialUrl).getHost() + "  ›");
          website.setContentDescription("打开星灵AI官网 " + officialUrl);
          website.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            open(context, officialUrl, false);
          });
        }
        // A missing qq_group key falls back to QQ_ID, and a blank value hides the row.
        final String qqGroup = data.optString("qq_group", QQ_ID).trim();
        qq.setVisibility(qqGroup.isEmpty() ? View.GONE : View.VISIBLE);
        qq.setText("官方群聊  ·  " + qqGroup + "  ›");
        qq.setContentDescription("加入星灵AI官方群 " + qqGroup);
        final String join = data.optString("qq_join_url", "").trim();
        // A link that fails the prefix check is stored as an empty tag, which the click handler
        // treats as no link.
        qq.setTag(join.startsWith(allowedPrefix) ? join : "");
      });
    } catch (Exception ex) {
      Log.e("NativeAboutLinks", "Unable to add native about links", ex);
    }
  }

  /**
   * With qq set, this first tries a copy of the intent limited to one package, and on
   * ActivityNotFoundException falls through to the unrestricted intent. FLAG_ACTIVITY_NEW_TASK
   * lets startActivity work when context is not an activity.
   */
  private static void open(final Context context, final String url, final boolean qq) {
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (qq) {
        try {
          final Intent qqIntent = new Intent(intent);
          qqIntent.setPackage("com.tencent.mobileqq");
          context.startActivity(qqIntent);
          return;
        } catch (ActivityNotFoundException ignored) {
          // Fall back to any app that can handle the link.
        }
      }
      context.startActivity(intent);
    } catch (Exception ex) {
      // Any other failure, including no handler for the fallback intent, shows a message chosen by
      // qq.
      Toast.makeText(context, qq ? "未找到可打开加群链接的应用" : "无法打开官网链接",
          Toast.LENGTH_SHORT).show();
    }
  }

  private static TextView text(final Context context, final String value, final float sp,
      final int color, final boolean bold) {
    final TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
    return view;
  }

  /**
   * A missing class, a missing field or a non-int field all return fallback.
   */
  private static int color(final String name, final int fallback) {
    try {
      final Class<?> ui = Class.forName("cn.ka587.xingling.NativeUi");
      final Field field = ui.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(null);
    } catch (Exception ignored) {
      return fallback;
    }
  }

  private static int dp(final Context context, final int value) {
    // Rounds dp times density; for example, 16 dp at density 2.75 gives 44 pixels.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Walks from the runtime class up through its superclasses, so a field declared on a parent is
   * found. It returns null when no class declares name, while access errors reach the catch in
   * attach.
   */
  private static Object field(final Object owner, final String name) throws Exception {
    Class<?> type = owner.getClass();
    while (type != null) {
      try {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      } catch (NoSuchFieldException next) {
        type = type.getSuperclass();
      }
    }
    return null;
  }
}
