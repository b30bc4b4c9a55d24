/*
 * Works out which theme to start with from saved preferences and install state. It also keeps
 * non-empty text-field drafts in a caller-owned map keyed by id, and reapplies a vertical scroll
 * offset once a view has a real layout. selectedTheme is synchronized because it lazily fills the
 * shared static install flag and may write the preference.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

final class NativeThemeContent {
    private static final String PREFS = "xingling_native_ui";
    private static final String THEME = "theme_id";
    private static final String LEGACY_DEFAULT = "wechat-dark";
    private static final String FRESH_DEFAULT = "wechat-light";
    /**
     * Cached for the life of the class after the first lookup. Null means not yet checked, and
     * false also covers a failed package lookup.
     */
    private static Boolean fresh;

    /**
     * A stored id always wins. Without one, preferences that already hold a custom background get
     * LEGACY_DEFAULT. Otherwise a fresh install gets FRESH_DEFAULT, which is persisted so later
     * calls read it back.
     */
    static synchronized String selectedTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(THEME, null);
        if (saved != null) return saved;
        if (prefs.contains("custom_background")) return LEGACY_DEFAULT;
        if (fresh == null) {
            fresh = false;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Equal install and update times mean the app was never updated. For example, 1000
                // and 1000 gives true, while 1000 and 2000 gives false. A zero install time counts
                // as not fresh.
                fresh = info.firstInstallTime > 0
                        && info.firstInstallTime == info.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            }
        }
        // The legacy default is not written back, so this branch is re-evaluated on every call
        // that finds no stored id.
        if (!fresh) return LEGACY_DEFAULT;
        prefs.edit().putString(THEME, FRESH_DEFAULT).apply();
        return FRESH_DEFAULT;
    }

    /**
     * Empty text removes the entry instead of storing an empty string, so the map only holds
     * non-empty drafts.
     */
    static void draft(EditText edit, Map<Integer, String> drafts, int id) {
        String value = edit.getText().toString();
        if (value.isEmpty()) drafts.remove(id);
        else drafts.put(id, value);
    }

    static void restoreScroll(View scrollView, int offset) {
        // A zero or negative offset means there is nothing to restore.
        if (scrollView == null || offset <= 0) return;
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for a pass where the view is shown and has positive width and height. The
                // listener removes itself before scrolling, so it scrolls once.
                if (!view.isShown() || right <= left || bottom <= top) return;
                view.removeOnLayoutChangeListener(this);
                view.scrollTo(0, offset);
            }
        };
        scrollView.addOnLayoutChangeListener(listener);
        // When layout has already settled, no further callback may arrive, so the listener is
        // dropped and the scroll is applied immediately.
        if (scrollView.isShown() && scrollView.isLaidOut()
                && !scrollView.isLayoutRequested()) {
            scrollView.removeOnLayoutChangeListener(listener);
            scrollView.scrollTo(0, offset);
        }
    }
}
