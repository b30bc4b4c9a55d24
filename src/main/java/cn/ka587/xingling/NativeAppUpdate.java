/*
 * Decides from a remote JSON config whether a newer app version with an HTTPS download is on
 * offer, and supplies the labels shown for it. newerVersion requires update_enabled, an offered
 * version numerically greater than the installed versionName, and a non-empty primaryDownload.
 * checked applies the same tests to set a TextView's text, and when an update exists it finds the
 * MainActivity behind the context to show it. A weak map remembers one update dialog per activity,
 * so isShowing can report whether that dialog is still visible.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeAppUpdate {
    /**
     * Two to six dot-separated groups of 1 to 9 digits, so a bare "3" is rejected; the 9-digit cap
     * keeps every group below Integer.MAX_VALUE, so parseInt in isNewer cannot overflow.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9]{1,9}(?:\\.[0-9]{1,9}){1,5}");
    /**
     * Both the activity key and the dialog are held weakly, so this map keeps neither alive.
     */
    private static final WeakHashMap<Activity, WeakReference<Dialog>> DIALOGS = new WeakHashMap<>();

    private NativeAppUpdate() {}

    /**
     * Returns the trimmed versionName, or an empty string when it is null or the package is not
     * found.
     */
    static String installedVersion(Context context) {
        try {
            String value = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return value == null ? "" : value.trim();
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    static String currentLabel(Context context) {
        String version = installedVersion(context);
        return "当前版本 " + (version.isEmpty() ? "未知" : version);
    }

    static String dialogPrefix(Context context) {
        return currentLabel(context) + "，发现新版本 ";
    }

    /**
     * update_version wins, and version is used only when update_version is blank.
     */
    private static String offeredVersion(JSONObject config) {
        String value = config.optString("update_version", "").trim();
        return value.isEmpty() ? config.optString("version", "").trim() : value;
    }

    /**
     * Compares group by group, counting missing groups as 0: "1.2" against "1.2.0" is not newer,
     * while "1.10" against "1.9" is. Any null or badly formed input gives false.
     */
    static boolean isNewer(String offered, String installed) {
        if (offered == null || installed == null || !VERSION.matcher(offered).matches()
            || !VERSION.matcher(installed).matches()) return false;
        String[] left = offered.split("\\.");
        String[] right = installed.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int a = i < left.length ? Integer.parseInt(left[i]) : 0;
            int b = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    static String newerVersion(Context context, JSONObject config) {
        if (config == null || !config.optBoolean("update_enabled", false)) return "";
        String offered = offeredVersion(config);
        return isNewer(offered, installedVersion(context)) && !primaryDownload(config).isEmpty() ? offered : "";
    }

    /**
     * Tries update_download_url, then download_url, then the backup URL, using each only if it
     * passes the https check; the result is empty when none does.
     */
    static String primaryDownload(JSONObject config) {
        String primary = config.optString("update_download_url", "").trim();
        if (https(primary)) return primary;
        String legacy = config.optString("download_url", "").trim();
        return https(legacy) ? legacy : validBackup(config);
    }

    /**
     * Empty when the backup is already the primary, which happens when neither primary field was
     * usable.
     */
    static String backupDownload(JSONObject config) {
        String backup = validBackup(config);
        return backup.equals(primaryDownload(config)) ? "" : backup;
    }

    private static String validBackup(JSONObject config) {
        String backup = config.optString("update_backup_url", "").trim();
        return https(backup) ? backup : "";
    }

    /**
     * Accepts only a URI that parses, has scheme https in any case, has a host and carries no
     * user-info; a syntax error from URI.create counts as false.
     */
    private static boolean https(String value) {
        try {
            URI uri = URI.create(value.trim());
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null;
        } catch (IllegalArgumentException ignored) { return false; }
    }

    static String aboutAction(Context context, JSONObject config) {
        String version = newerVersion(context, config);
        return version.isEmpty() ? "检查更新" : "发现新版本 " + version;
    }

    static void checked(Context context, JSONObject config, TextView action) {
        // Does nothing once the view is detached or hidden.
        if (!action.isAttachedToWindow() || !action.isShown()) return;
        String installed = installedVersion(context);
        // Version data that either side cannot parse shows a retry prompt instead of a verdict.
        if (config == null || !VERSION.matcher(installed).matches()
            || !VERSION.matcher(offeredVersion(config)).matches()) {
            action.setText("无法确认更新，点此重试");
            return;
        }
        String version = newerVersion(context, config);
        if (version.isEmpty()) {
            // A newer offered version without a usable HTTPS link reads as no downloadable update;
            // otherwise the app is reported as up to date.
            action.setText(isNewer(offeredVersion(config), installed)
                ? "暂无可下载更新" : "已是最新版本 " + installed);
            return;
        }
        action.setText("下载新版本 " + version);
        // Walks base contexts up to MainActivity; a wrapper whose base is itself ends the method,
        // and reaching a context that is not a wrapper ends the walk.
        Context parent = context;
        while (parent instanceof ContextWrapper && !(parent instanceof MainActivity)) {
            Context next = ((ContextWrapper) parent).getBaseContext();
            if (next == parent) return;
            parent = next;
        }
        if (parent instanceof MainActivity) {
            MainActivity host = (MainActivity) parent;
            // Skipped when the activity is finishing or destroyed.
            if (!host.isFinishing() && !host.isDestroyed()) host.showManualAppUpdate(config);
        }
    }

    static boolean isShowing(Activity activity) {
        WeakReference<Dialog> ref = DIALOGS.get(activity);
        Dialog dialog = ref == null ? null : ref.get();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Replaces any dialog stored earlier for the same activity.
     */
    static void remember(Activity activity, Dialog dialog) { DIALOGS.put(activity, new WeakReference<>(dialog)); }
}
