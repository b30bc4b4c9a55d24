/*
 * Restyles the site's account pages shown in a WebView to match the app theme, and sets the system
 * status bar to match. style checks that the URL is still the loaded page and one of the auth
 * paths, caches the stylesheet asset once, builds a colour palette from CreatorTheme, and runs a
 * script that tags the page, sets CSS variables, injects the stylesheet and adds a brand header.
 * The script's result decides the status bar: light or dark when styling applied, otherwise the
 * saved appearance is restored. Saved appearances are kept per WebView and put back when the view
 * detaches.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class CreatorAuth {
  /**
   * Mask for the light status bar bit; only this bit is read, set or restored.
   */
  private static final int LIGHT_STATUS =
      WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
  /**
   * Light-bit value from before the first change to each WebView, with weak keys so a discarded
   * WebView isn't held.
   */
  private static final WeakHashMap<WebView, Integer> previousStatus =
      new WeakHashMap<>();
  /**
   * Stylesheet text, read once and shared by all WebViews.
   */
  private static String css;
  private static final View.OnAttachStateChangeListener restoreOnDetach =
      new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {}

        @Override
        public void onViewDetachedFromWindow(View v) {
          // Only statusBar registers this listener, always on a WebView, so the cast holds.
          statusBar((WebView) v, -1);
        }
      };

  private CreatorAuth() {}

  static void style(WebView browser, String rawUrl) {
    // A URL that is no longer the loaded page is ignored, so a late call can't style a different
    // page.
    if (browser == null || rawUrl == null || !rawUrl.equals(browser.getUrl())) return;
    Uri url = Uri.parse(rawUrl);
    String path = url.getPath();
    if (!("https".equals(url.getScheme()) || "http".equals(url.getScheme()))
        || path == null) {
      statusBar(browser, -1);
      return;
    }
    // Only these auth paths are styled; every other page restores the status bar.
    switch (path) {
      case "/login":
      case "/login/sms":
      case "/register":
      case "/recover-account":
      case "/forgot-password":
        break;
      default:
        statusBar(browser, -1);
        return;
    }
    if (css == null) {
      try (InputStream input =
          browser.getContext().getAssets().open("creator-mobile-auth.css")) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          output.write(buffer, 0, count);
          // Past 32 KB the read stops and returns with css still null, so a later call reads again
          // and the status bar is left as it is.
          if (output.size() > 32_768) return;
        }
        css = new String(output.toByteArray(), StandardCharsets.UTF_8);
      } catch (Exception ignored) {
        statusBar(browser, -1);
        return;
      }
    }
    NativeUi.applyTheme(browser.getContext());
    CreatorTheme theme = new CreatorTheme();
    String mode = theme.light ? "light" : "dark";
    // The subtitle under the brand name depends on the page: one for register, one for both login
    // paths, one for the rest.
    String brand = "/register".equals(path)
        ? "创建你的账号"
        : "/login".equals(path) || "/login/sms".equals(path)
        ? "登录你的账号"
        : "账号与安全";
    // The script re-checks origin, path and the auth page classes itself, returns false on a
    // mismatch, and adds the style element and brand header only once each, so repeated calls
    // don't duplicate them.
    browser.evaluateJavascript("(function(){var b=document.body;if(location.origin!==" +
        JSONObject.quote(url.getScheme() + "://" + url.getEncodedAuthority())
        + "||location.pathname!==" + JSONObject.quote(path)
        + "||!b||!b.matches('.account-page.app-webview.auth-page'))return false;" +
        "document.documentElement.classList.add('xingling-native-app');" +
        "b.dataset.xlAuthTheme=" + JSONObject.quote(mode) + ";var p=" + palette(theme) +
        ";Object.keys(p).forEach(function(k){b.style.setProperty('--xl-auth-'+k,p[k]);});" +
        "if(!document.getElementById('xl-native-auth-v2')){var s=document.createElement('style');" +
        "s.id='xl-native-auth-v2';s.textContent=" + JSONObject.quote(css) +
        ";document.head.appendChild(s);}var w=b.querySelector('.wrap');" +
        "if(w&&!w.querySelector('.app-login-brand')){var h=document.createElement('div');" +
        "h.className='app-login-brand';h.setAttribute('aria-hidden','true');" +
        "var m=document.createElement('span');m.className='app-login-mark';" +
        "var n=document.createElement('strong');n.textContent='星灵 AI';" +
        "var d=document.createElement('small');d.textContent=" + JSONObject.quote(brand) +
        ";h.append(m,n,d);w.insertBefore(h,w.querySelector('.panel'));}return true;})();",
        result -> {
          // The result arrives later as JSON text, "true" only when styling ran; a navigation in
          // between discards it.
          if (!rawUrl.equals(browser.getUrl())) return;
          // Applied pages get a light or dark bar from the theme; any other result restores the
          // saved appearance.
          statusBar(browser, "true".equals(result) ? theme.light ? 1 : 0 : -1);
        });
  }

  /**
   * Returns a JavaScript object literal of names to #rrggbb strings; the script sets each as the
   * custom property --xl-auth-<name> on the body.
   */
  private static String palette(CreatorTheme theme) {
    int contrast = theme.light ? 0xffffffff : 0xff000000;
    int lift = CreatorTheme.mix(theme.glass, 0xffffffff, theme.light ? 0.43f : 0.04f);
    int shell = theme.glass;
    int field = CreatorTheme.mix(theme.base, contrast, 0.15f);
    int brandInk = CreatorTheme.readableOn(theme.ink, theme.opposite, 4.5,
        new int[] {theme.base, lift, shell, field});
    int text = CreatorTheme.readableOn(theme.muted, theme.opposite, 4.5,
        new int[] {theme.base, lift, shell, field});
    int link = CreatorTheme.readableOn(theme.accent, theme.opposite, 4.5,
        new int[] {lift, shell, field});
    // The low action tone mixes toward white unless the action ink is white, in which case it
    // mixes toward black.
    int actionLow = CreatorTheme.mix(theme.action, theme.actionInk != 0xffffffff
        ? 0xffffffff : 0xff000000, 0.12f);
    int notice = CreatorTheme.mix(theme.base,
        theme.light ? 0xffb93f69 : 0xffcb6185, 0.16f);
    int noticeInk = CreatorTheme.readable(theme.light ? 0xff762140
        : 0xffffc4d3, notice, theme.opposite, 4.5);
    return "{" + var("ink", brandInk) + "," + var("muted", text)
        + "," + var("base", theme.base)
        + "," + var("halo", theme.surface(
            CreatorTheme.mix(theme.base, theme.accent, 0.17f)))
        + "," + var("lift", lift) + "," + var("panel-low", shell)
        + "," + var("field", field)
        + "," + var("line", CreatorTheme.readable(
            CreatorTheme.mix(field, brandInk, 0.5f), field, brandInk, 3.0))
        + "," + var("hair", theme.line) + "," + var("link", link)
        + "," + var("action", theme.action) + "," + var("action-low", actionLow)
        + "," + var("action-ink", theme.actionInk)
        + "," + var("shine", CreatorTheme.mix(
            lift, 0xffffffff, theme.light ? 0.65f : 0.12f))
        + "," + var("notice", notice) + "," + var("notice-ink", noticeInk) + "}";
  }

  private static String var(String name, int value) {
    // Alpha is dropped and the value zero-padded: 0xff1a2b3c gives "#1a2b3c" and 0xff00000f gives
    // "#00000f"; both name and value are quoted for the script.
    return JSONObject.quote(name) + ":"
        + JSONObject.quote(String.format(Locale.ROOT, "#%06x", value & 0xffffff));
  }

  // mode: 1 light status bar, 0 dark, negative restores the previous appearance.
  private static void statusBar(WebView browser, int mode) {
    WindowInsetsController controller = browser.getWindowInsetsController();
    if (mode >= 0) {
      // Nothing changes for a WebView that is hidden, detached, or has no controller.
      if (controller == null || !browser.isShown() || !browser.isAttachedToWindow()) return;
      // Only the first change saves the original bit, so later light/dark switches still restore
      // to it.
      if (!previousStatus.containsKey(browser)) {
        previousStatus.put(browser, controller.getSystemBarsAppearance() & LIGHT_STATUS);
        browser.addOnAttachStateChangeListener(restoreOnDetach);
      }
      // The mask argument limits the change to the light status bar bit.
      controller.setSystemBarsAppearance(mode == 1 ? LIGHT_STATUS : 0, LIGHT_STATUS);
    } else {
      Integer previous = previousStatus.remove(browser);
      // Nothing was changed for this view, so there is nothing to restore.
      if (previous == null) return;
      browser.removeOnAttachStateChangeListener(restoreOnDetach);
      if (controller != null) {
        controller.setSystemBarsAppearance(previous, LIGHT_STATUS);
      }
    }
  }
}
