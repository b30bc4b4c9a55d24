package cn.ka587.xingling;

import android.app.DownloadManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private static final String TAG = "XinglingAI";
    private static final String TAB_HOME = "home";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String NATIVE_UPDATE_PREFS = "native_update_state";
    private static final String SKIPPED_UPDATE_VERSION = "skipped_update_version";
    private static final String NATIVE_RETURN_EDITOR = "native-import-editor";

    private WebView webView;
    private PermissionRequest pendingAudioPermissionRequest;
    private ValueCallback<Uri[]> fileCallback;
    private boolean updateDialogShown;
    private boolean loginRequired;
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean webPageOverride = false;
    private String webPageOverridePath = "";
    private volatile String webOverrideReturnTarget = "";
    private LinearLayout nativeBottomNav;
    private int nativeNavSafeBottom;
    private FrameLayout nativeContent;
    private NativeMarketplaceView.Screen nativeMarketplace;
    private boolean nativePageNavigationInFlight;
    private boolean nativeAppVisible;
    private boolean nativeNavigationWanted;
    private boolean nativeDetailVisible;
    private NativeContactsView.Screen nativeContacts;
    private NativeVoiceService nativeVoice;
    private NativeApiClient nativeApi;
    private NativeAudioController nativeAudio;
    private NativeSettingsView.Screen nativeSettings;
    private NativeSettingsDetailView.Screen nativeSettingsDetailScreen;
    private NativePersonaWriterView.Screen nativePersonaWriterScreen;
    private NativePermissionsView.Screen nativePermissionsScreen;
    private NativePersonaEditorView.Screen nativePersonaEditorScreen;
    private PrimaryDocumentGate primaryDocumentGate;
    private NativePersonaImport personaImportScreen;
    private CreatorRoleEditorHandoff creatorPersonaHandoff;
    private String activeNativeTab = TAB_HOME;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long nativeMarketplaceShowGeneration;
    private Runnable pendingSettingsReturnAction;
    private boolean leftForExternalSettings;

    /**
     * Blocking network I/O. On the main thread, Android throws NetworkOnMainThreadException, which
     * the catch below turns into null. A non-200 status, a timeout or malformed JSON also gives
     * null, never an exception.
     */
    private @Nullable JSONObject requestRemoteConfig(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "XinglingAIApp/1.5.610");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream inputStream = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8)
                 )) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
                return new JSONObject(body.toString());
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void maybeShowAppUpdateDialog(@Nullable JSONObject config) {
        presentAppUpdate(config, false);
    }

    /**
     * force skips only the once-per-instance flag, the agreement check and the skipped-version
     * check. A null config, login, a hidden native app, a finishing activity or an update dialog
     * already showing still block it.
     */
    private void presentAppUpdate(@Nullable JSONObject config, boolean force) {
        if (config == null || loginRequired || !nativeAppVisible
                || isFinishing() || isDestroyed()
                || NativeAppUpdate.isShowing(this)
                || (!force && (updateDialogShown
                    || !hasAcceptedCurrentAgreement(config)))) return;
        String version = NativeAppUpdate.newerVersion(this, config);
        if (version.isEmpty()) return;
        boolean required = config.optBoolean("force_update", false);
        // A required update ignores a version the user chose to skip, so the dialog returns on the
        // next check.
        if (!force && !required && version.equals(getSharedPreferences(
            NATIVE_UPDATE_PREFS, MODE_PRIVATE
        ).getString(SKIPPED_UPDATE_VERSION, ""))) return;

        String primaryUrl = NativeAppUpdate.primaryDownload(config);
        String backupUrl = NativeAppUpdate.backupDownload(config);
        String notes = config.optString("release_notes", "").trim();
        String message = new StringBuilder(NativeAppUpdate.dialogPrefix(this))
            .append(version).append("。").toString();
        if (!notes.isEmpty()) message += "\n\n" + notes;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle("发现新版本 " + version).setMessage(message)
            .setPositiveButton("立即更新", (d, w) ->
                enqueueAppUpdateDownload(primaryUrl)
            );
        if (!backupUrl.isEmpty()) {
            dialog.setNeutralButton("备用下载", (d, w) ->
                enqueueAppUpdateDownload(backupUrl)
            );
        }
        if (!required) {
            dialog.setNegativeButton("跳过本次", (d, w) -> getSharedPreferences(
                NATIVE_UPDATE_PREFS, MODE_PRIVATE
            ).edit().putString(SKIPPED_UPDATE_VERSION, version).apply());
        }
        AlertDialog shown = dialog.create();
        // A required update has no skip button, and back or an outside tap cannot dismiss it.
        shown.setCancelable(!required);
        shown.setCanceledOnTouchOutside(!required);
        shown.show();
        NativeAppUpdate.remember(this, shown);
        // Set only after show(), so a return at any earlier check leaves the next non-forced call
        // free to try again.
        updateDialogShown = true;
    }

    private void enqueueAppUpdateDownload(String rawUrl) {
        // Only https URLs with a host are passed to DownloadManager. Anything else gets a toast
        // and no download.
        if (!isHttpsUrl(rawUrl)) {
            Toast.makeText(this, "下载地址暂不可用", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Uri uri = Uri.parse(rawUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType(APK_MIME);
            request.setTitle("星灵AI 更新包");
            request.setDescription("正在下载最新版本");
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            String fileName = URLUtil.guessFileName(rawUrl, null, APK_MIME);
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, fileName
            );
            DownloadManager manager =
                (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Thrown so a missing service shows the same failure toast as any other enqueue error.
            if (manager == null) {
                throw new IllegalStateException("DownloadManager unavailable");
            }
            manager.enqueue(request);
            Toast.makeText(this, "已开始下载更新包", Toast.LENGTH_SHORT).show();
        } catch (Exception exception) {
            Log.w(TAG, "APP update download failed", exception);
            Toast.makeText(this, "更新包下载失败，请使用备用地址重试",
                Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isHttpsUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return false;
        Uri uri = Uri.parse(rawUrl.trim());
        return "https".equalsIgnoreCase(uri.getScheme())
            && uri.getHost() != null;
    }

    /**
     * Missing trailing parts count as 0, so "1.5" and "1.5.0" are equal and give false. Parts
     * compare numerically, so "1.5.610" is newer than "1.5.61" (610 > 61).
     */
    private static boolean isNewerVersion(String candidate, String installed) {
        int[] candidateParts = versionParts(candidate);
        int[] installedParts = versionParts(installed);
        int length = Math.max(candidateParts.length, installedParts.length);
        for (int i = 0; i < length; i++) {
            int candidateValue = i < candidateParts.length ? candidateParts[i] : 0;
            int installedValue = i < installedParts.length ? installedParts[i] : 0;
            if (candidateValue != installedValue) return candidateValue > installedValue;
        }
        return false;
    }

    /**
     * Splits on every run of non-digits and drops empty pieces, so a null, empty or digit-free
     * string gives an empty array. For example, "v1.5-beta2" gives [1, 5, 2]. A digit run too
     * large for an int parses as 0.
     */
    private static int[] versionParts(String version) {
        String normalised = String.valueOf(version == null ? "" : version);
        String[] rawParts = normalised.split("[^0-9]+");
        ArrayList<Integer> parts = new ArrayList<>();
        for (String part : rawParts) {
            if (part.isEmpty()) continue;
            try {
                parts.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
                parts.add(0);
            }
        }
        int[] output = new int[parts.size()];
        for (int i = 0; i < parts.size(); i++) output[i] = parts.get(i);
        return output;
    }

    private void enterImmersiveMode() {
        // When a call or the dock needs the system bars, immersive mode is left off entirely.
        if (NativeRealtimeCall.keepSystemBars(this)) return;
        if (NativeFloatingDock.keepBackdropBars(nativeBottomNav)) return;
        // Legacy window flags and system UI flags are set alongside WindowInsetsControllerCompat,
        // so both older and newer platform paths hide the bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Short-edges cutout mode exists only from API 28, and it lets content draw into a notch
        // area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hidden bars can return after focus is lost, for example to a dialog, so immersive mode
        // is reapplied each time focus comes back.
        if (hasFocus) {
            enterImmersiveMode();
            NativeContactBadges.focus(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PersonaAudioOwner.resume(this);
        NativeRealtimeCall.onHostResume(this);
        NativeIncomingCalls.resume(this, nativeApi);
        NativeDeviceManagement.resume(this, nativeApi);
        resumePersonaGeneration();
        ChatNotificationState.setForeground(true);
        if (nativePermissionsScreen != null) nativePermissionsScreen.refresh();
        if (nativeSettings != null) nativeSettings.refreshPermissions();
        if (hasNotificationRuntimePermission()) ChatNotificationWorker.schedule(this);
        // The action runs only if a pause happened while it was pending, meaning the user actually
        // left for system settings. It is cleared before posting, so it runs once.
        if (leftForExternalSettings && pendingSettingsReturnAction != null) {
            Runnable action = pendingSettingsReturnAction;
            pendingSettingsReturnAction = null;
            leftForExternalSettings = false;
            mainHandler.postDelayed(action, 350L);
        }
        // Only a visible WebView is resumed, so a hidden one stays paused.
        if (webView != null && webView.getVisibility() == View.VISIBLE) webView.onResume();
        if (nativeMarketplace != null && nativeAppVisible && !nativeDetailVisible
                && TAB_HOME.equals(activeNativeTab)
                && nativeMarketplace.root.getVisibility() == View.VISIBLE) {
            nativeMarketplace.onShown();
        }
        MomentsUnread.resume(this);
        NativeContactBadges.resume(this);
    }

    @Override
    protected void onPause() {
        PersonaAudioOwner.pause(this);
        MomentsUnread.pause(this);
        NativePersonaGenerationTracker.pause(this);
        NativeDeviceManagement.pause(this);
        ChatNotificationState.setForeground(false);
        // Marks that the app left with an action pending, which onResume uses to run that action
        // on return.
        if (pendingSettingsReturnAction != null) leftForExternalSettings = true;
        if (nativeAppVisible && hasNotificationRuntimePermission()) {
            ChatNotificationWorker.checkAfterLeaving(this);
        }
        nativeMarketplaceShowGeneration++;
        if (nativeMarketplace != null) nativeMarketplace.homePauseForActivity();
        if (nativeVoice != null) nativeVoice.cancel();
        if (webView != null) webView.onPause();
        NativeIncomingCalls.pause(this);
        super.onPause();
        NativeContactBadges.pause(this);
    }

    @Override
    protected void onDestroy() {
        cancelDocumentGate();
        NativeHomeSearch.dismiss(nativeMarketplace);
        NativeHomePhotos.forget(this);
        finishCreatorPersonaHandoff(false);
        PersonaAudioOwner.destroy(this);
        MomentsUnread.destroy(this);
        NativeCreatorCommunity.close(this);
        dismissPersonaImport();
        NativePersonaGenerationTracker.stop(this);
        NativeDeviceManagement.pause(this);
        closeNativeVoiceCall();
        if (nativePersonaWriterScreen != null) nativePersonaWriterScreen.destroy();
        if (nativeSettingsDetailScreen != null) nativeSettingsDetailScreen.destroy();
        // A WebView permission request left unanswered stays pending, so it is denied before
        // teardown.
        if (pendingAudioPermissionRequest != null) {
            pendingAudioPermissionRequest.deny();
            pendingAudioPermissionRequest = null;
        }
        // A WebView file chooser expects its callback to be invoked. Passing null reports that
        // nothing was picked.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        // Loading stops and the page is blanked before destroy(). The field is nulled so later
        // null checks skip the destroyed view.
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        if (nativeVoice != null) nativeVoice.cancel();
        if (nativeAudio != null) {
            nativeAudio.stop();
        }
        if (nativeApi != null) nativeApi.shutdown();
        // shutdownNow interrupts any task still running and discards queued ones.
        networkExecutor.shutdownNow();
        super.onDestroy();
        NativeContactBadges.destroy(this);
    }

    /**
     * Rounds to the nearest pixel. For example, 28dp at density 2.75 gives 77px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Insets are read ignoring visibility, so the dock keeps the same bottom gap while immersive
     * mode hides the navigation bar.
     */
    private void applyBottomNavSafeInsets(@NonNull WindowInsetsCompat windowInsets) {
        if (nativeBottomNav == null) return;
        androidx.core.graphics.Insets reliableInsets = windowInsets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.navigationBars()
                        | WindowInsetsCompat.Type.mandatorySystemGestures()
                        | WindowInsetsCompat.Type.systemGestures()
                        | WindowInsetsCompat.Type.tappableElement()
                        | WindowInsetsCompat.Type.displayCutout());
        int reportedBottom = reliableInsets.bottom;
        // On Xiaomi, outside multi-window, the gap has a floor of 28dp when any bottom inset is
        // reported or the device is in portrait. At density 3.0 that is 84px.
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !isInMultiWindowMode()
                && (reportedBottom > 0 || getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT)) {
            reportedBottom = Math.max(reportedBottom, dp(28));
        }
        nativeNavSafeBottom = reportedBottom;
        NativeFloatingDock.safeInsets(nativeBottomNav, nativeNavSafeBottom);
    }

    private void applyNativeGlassTopInset(@NonNull WindowInsetsCompat windowInsets) {
        if (nativeContent == null) return;
        // Status bar insets count only while visible, but the cutout is read ignoring visibility.
        // This keeps content below a notch even when the status bar is hidden.
        int topInset = Math.max(windowInsets.getInsets(
                WindowInsetsCompat.Type.statusBars()).top,
                windowInsets.getInsetsIgnoringVisibility(
                        WindowInsetsCompat.Type.displayCutout()).top);
        topInset = NativeFloatingDock.topInset(nativeBottomNav, nativeContent, topInset);
        if (hasExpandedNativeCall(nativeContent)) topInset = 0;
        // Padding is changed only when the value differs, so an inset pass that changes nothing
        // does not trigger another layout.
        if (topInset == nativeContent.getPaddingTop()) return;
        nativeContent.setPaddingRelative(
            nativeContent.getPaddingStart(), topInset,
            nativeContent.getPaddingEnd(),
            nativeContent.getPaddingBottom()
        );
    }

    private void refreshCallInsets() {
        if (nativeContent == null) return;
        // Root insets are null until the view is attached. In that case, only the requested
        // dispatch below applies them.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(nativeContent);
        if (insets != null) applyNativeGlassTopInset(insets);
        nativeContent.requestApplyInsets();
    }

    private void cancelDocumentGate() {
        if (primaryDocumentGate != null) primaryDocumentGate.cancel();
    }

    private void documentInitial(@Nullable WebView view, @Nullable String url) {
        primaryDocumentGate().initial(view, url);
    }

    private void documentLoad(@Nullable WebView view, @Nullable String url) {
        primaryDocumentGate().load(view, url);
    }

    private void openMarketplacePublisher(@NonNull String seed) {
        NativeMarketplacePublisher.show(this, seed);
    }

    private boolean closePersonaTransfer() {
        if (!isPersonaTransferPage()) return false;
        // Read before the pending navigation is cancelled, so the stopLoading and contacts reload
        // below act on the state at entry.
        boolean loadStarted = nativePageNavigationInFlight;
        cancelPendingNativePageNavigation();
        // The return target must be read before the override fields are reset below.
        boolean returnsToEditor = NATIVE_RETURN_EDITOR.equals(webOverrideReturnTarget);
        webPageOverride = false;
        webOverrideReturnTarget = "";
        webPageOverridePath = "";
        ValueCallback<Uri[]> callback = fileCallback;
        if (callback != null) {
            // The field is cleared before the callback runs, so a re-entrant call cannot deliver a
            // second result.
            fileCallback = null;
            callback.onReceiveValue(null);
        }
        WebView view = webView;
        if (view != null) {
            NativePersonaTransfer.hideKeyboard(view);
            if (loadStarted) view.stopLoading();
        }
        NativePersonaEditorView.Screen editorScreen = returnsToEditor ? nativePersonaEditorScreen : null;
        FrameLayout content = returnsToEditor ? nativeContent : null;
        if (editorScreen != null && content != null) {
            nativeAppVisible = true;
            nativeDetailVisible = true;
            nativeNavigationWanted = false;
            content.setVisibility(View.VISIBLE);
            editorScreen.root.setVisibility(View.VISIBLE);
            hideConnectionError();
            hideLaunchOverlay();
            suspendWebPlayback();
        } else {
            showNativeTab("contacts");
            hideConnectionError();
        }
        // Contacts are reloaded only when no page load was in flight when the transfer closed.
        if (!loadStarted) {
            NativeContactsView.Screen contacts = nativeContacts;
            if (contacts != null) contacts.load();
        }
        return true;
    }

    private void dismissPersonaImport() {
        NativePersonaImport screen = personaImportScreen;
        if (screen != null) screen.dispose();
    }

    private void finishCreatorPersonaHandoff(boolean publishRole) {
        // The field is cleared before finish(), so repeated or re-entrant calls, such as the one
        // from onDestroy, finish the handoff only once.
        CreatorRoleEditorHandoff active = creatorPersonaHandoff;
        if (active == null) return;
        creatorPersonaHandoff = null;
        active.finish(publishRole);
    }

}
