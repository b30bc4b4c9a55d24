/*
 * Runs one call screen: native header, local camera preview, billing text and call buttons laid
 * over a hidden WebView that loads the call page for one session and shows only its video. Once
 * the page loads, an injected script defines a frozen bridge object. Java then reads its state()
 * every few hundred milliseconds through poll and render, and sends button actions through
 * command, so the page keeps the call logic while the native views mirror it. Starting a call runs
 * showQuote, confirmQuote, resolveQuote, and the page checks that the confirmed quote text matches
 * its own. The owning activity must forward pause, resume, permissionResult and close; fail and
 * close are terminal.
 */
package cn.ka587.xingling;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * All methods run on the main thread: view callbacks, handler posts and evaluateJavascript replies
 * all land there, and the WebChromeClient hops over with runOnUiThread, so the plain boolean
 * fields need no locking.
 */
final class ViduCall {
    /**
     * Global name of the frozen object the injected script defines; every call goes through ?. so
     * a page without it answers null instead of throwing.
     */
    private static final String BRIDGE = "window.__xinglingNativeVideo";
    /**
     * Request codes for the two system permission prompts; permissionResult tells the answers
     * apart by these values.
     */
    private static final int MIC_PERMISSION = 803, CAMERA_PERMISSION = 804;
    /**
     * ok is true only when the page's script returned the literal true.
     */
    private interface Reply { void accept(boolean ok); }
    /**
     * Main-looper handler for polls, the load timeout, the delayed destroy and the local camera
     * callbacks; close clears every message on it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ViduVideoActivity owner; private final ViduControls ui; private final String path;
    private final ViduCallChrome chrome; private final CallPreviewDock dock;
    final FrameLayout view; private final FrameLayout media; private final TextView placeholder, clock, stage;
    private final FrameLayout selfie; private final TextView cameraHint; private final ViduLocalCamera localCamera;
    private final LinearLayout footer, billing, controls, secondary; private final TextView price, notice, micLabel, audioLabel, cameraLabel;
    private final Button start, moveCamera, resume;
    private final ImageButton mic, audio, camera, hangup, flip; private final FrameLayout endRow;
    private WebView web; private AlertDialog confirmation; private PermissionRequest permission;
    /**
     * attached is set once the bridge script reports true; closed and failed never reset. active
     * mirrors the page's visible call actions. hangingUp lasts from hangUp until render sees the
     * call end. renderInFlight keeps state reads from overlapping, and quotePending blocks a
     * second quote request or resolution while one is outstanding.
     */
    private boolean attached, closed, failed, active, hangingUp, renderInFlight, quotePending;
    /**
     * cameraWanted is the user's wish to show the preview and survives pause; cameraRequested is
     * true while the camera prompt is open; audioGranted holds a microphone grant until it can be
     * passed to the page in the foreground.
     */
    private boolean audioEnabled = true, audioPending, cameraRequested, cameraWanted, audioGranted;
    /**
     * Deadline on the elapsedRealtime clock; a page microphone request is honoured only before it,
     * and zero closes the window.
     */
    private long micIntentUntil;
    /**
     * One shared Runnable instance, so removeCallbacks(poll) can drop every pending poll before a
     * new one is queued.
     */
    private final Runnable poll = this::poll;

    /**
     * Builds the whole view tree first and calls createWeb last, because the WebView client
     * callbacks touch the labels and buttons created here.
     */
    ViduCall(ViduVideoActivity owner, ViduControls ui, String sessionId) {
        this.owner = owner; this.ui = ui; this.path = "/realtime-video/android/call/" + sessionId;
        chrome = new ViduCallChrome(ui); view = new FrameLayout(owner); view.setFocusableInTouchMode(true);
        media = new FrameLayout(owner); media.setBackgroundColor(ui.card);
        view.addView(media, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        placeholder = ui.text("正在加载人设参考图…", 14, true); placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(ui.dp(16), 0, ui.dp(16), 0); placeholder.setBackgroundColor(ui.card);
        // The placeholder covers the whole media area; createWeb later inserts the WebView at
        // index 0 beneath it, so the page stays hidden until render hides the placeholder. The two
        // shades are 112dp at the top and 246dp at the bottom.
        media.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); fade(GradientDrawable.Orientation.TOP_BOTTOM, 48, 112); fade(GradientDrawable.Orientation.BOTTOM_TOP, 80, 246);
        LinearLayout body = ui.column(); view.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Weight 1 with zero height gives the stage all space the footer leaves.
        FrameLayout stageArea = new FrameLayout(owner); body.addView(stageArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout header = new FrameLayout(owner); header.setPadding(0, ui.dp(10), 0, 0); stageArea.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        LinearLayout headerCapsule = ui.column(); headerCapsule.setGravity(Gravity.CENTER);
        headerCapsule.setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6)); headerCapsule.setBackground(chrome.panel(22));
        // The 65dp side margins keep the centred capsule clear of the 48dp back button and its
        // 10dp start margin.
        FrameLayout.LayoutParams capsuleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL); capsuleParams.setMargins(ui.dp(65), 0, ui.dp(65), 0);
        header.addView(headerCapsule, capsuleParams); clock = ui.heading("实时交互视频通话", 17); clock.setGravity(Gravity.CENTER);
        headerCapsule.addView(clock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); stage = ui.text("正在加载人设", 12, true); stage.setGravity(Gravity.CENTER);
        stage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); headerCapsule.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageButton back = chrome.button(0, "返回聊天，退出实时交互视频通话", owner::onBackPressed);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(ui.dp(48), ui.dp(48), Gravity.TOP | Gravity.START);
        backParams.setMarginStart(ui.dp(10)); header.addView(back, backParams);

        selfie = new FrameLayout(owner); selfie.setBackground(ui.shape(ui.card, ui.outline, 16)); selfie.setForeground(ui.shape(0, ui.outline, 16));
        // Hidden until showCamera; the preview is shown only inside this app and nothing here
        // sends it to the page.
        selfie.setClipToOutline(true); selfie.setElevation(ui.dp(3)); selfie.setContentDescription("我的摄像头，本机预览，不上传"); selfie.setVisibility(View.GONE);
        TextureView cameraPreview = new TextureView(owner); cameraPreview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        selfie.addView(cameraPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cameraHint = ui.text("正在打开摄像头…", 12, false); cameraHint.setBackground(chrome.panel(10)); cameraHint.setGravity(Gravity.CENTER); cameraHint.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER); hintParams.setMargins(ui.dp(4), 0, ui.dp(4), 0); selfie.addView(cameraHint, hintParams);
        TextView caption = ui.text("仅本机预览", 11, false); caption.setGravity(Gravity.CENTER); caption.setBackground(chrome.panel(0));
        caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); selfie.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)); stageArea.addView(selfie, new FrameLayout.LayoutParams(ui.dp(100), ui.dp(144), Gravity.TOP | Gravity.LEFT));
        // The first camera callback stops the camera and tells the user the preview is
        // unavailable. The second hides the opening hint and refreshes the camera label and flip
        // button.
        dock = new CallPreviewDock(stageArea, selfie, header); localCamera = new ViduLocalCamera(cameraPreview, handler, () -> { stopCamera(); tell("本机摄像头不可用，仍可观看 AI 画面。"); }, () -> { cameraHint.setVisibility(View.GONE); updateCameraUi(); updateFlip(); });
        footer = ui.column(); footer.setBackground(chrome.panel(24)); footer.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); footerParams.setMargins(ui.dp(10), 0, ui.dp(10), ui.dp(8)); body.addView(footer, footerParams);
        // Caps the footer's scroll area at two fifths of the offered height, but never below 72dp
        // or above the offered height. At 3x density with 1000px offered: max(216, 400) = 400px;
        // with 300px offered: max(216, 120) = 216px.
        ScrollView footerScroll = new ScrollView(owner) { @Override protected void onMeasure(int width, int height) { int available = MeasureSpec.getSize(height); super.onMeasure(width, MeasureSpec.makeMeasureSpec(Math.min(available, Math.max(ui.dp(72), available * 2 / 5)), MeasureSpec.AT_MOST)); } };
        ui.add(footer, footerScroll, 0);
        LinearLayout footerContent = ui.column(); footerScroll.addView(footerContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        billing = ui.column(); ui.add(footerContent, billing, 0); ui.add(billing, ui.heading("独立计费 · 消费较高", 15), 0);
        price = ui.text("正在获取实时视频报价…", 13, false); ui.add(billing, price, 4); notice = ui.text("正在加载画面与当前绑定状态…", 13, true); notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); ui.add(billing, notice, 5);
        // Stays disabled until render sees the page's own start button enabled.
        start = ui.button("查看费用并开始", true, this::showQuote); ui.add(footer, start, 8); start.setEnabled(false);
        controls = ui.column(); ui.add(footerContent, controls, 0);
        LinearLayout primary = new LinearLayout(owner); ui.add(controls, primary, 0);
        // A tap only opens a seven-second window and clicks the page's mic button; the page's
        // following audio request is accepted by canUseMic only inside that window. The tap is
        // ignored while a camera or microphone prompt is pending.
        mic = chrome.button(2, "开麦克风", () -> { if (active && !hangingUp && owner.foreground() && !cameraRequested && permission == null) { micIntentUntil = SystemClock.elapsedRealtime() + 7000L; command("mic", "", ok -> renderSoon()); } });
        audio = chrome.button(3, "关闭通话声音", this::toggleAudio);
        camera = chrome.button(5, "开摄像头，仅本机预览", this::toggleCamera);
        micLabel = addAction(primary, mic, "麦克风已关"); audioLabel = addAction(primary, audio, "声音已开"); cameraLabel = addAction(primary, camera, "摄像头已关");
        TextView disclosure = ui.text("独立计费 · 实际费用以钱包为准", 12, true); styleCaption(disclosure); ui.add(controls, disclosure, 6);
        // The secondary row and the call controls start hidden: updateSecondary shows the row when
        // either button becomes visible, and render shows the controls when a call is active.
        secondary = new LinearLayout(owner); ui.add(controls, secondary, 4); moveCamera = ui.button("移动小窗", false, dock::switchSide); resume = ui.button("恢复播放声音", false, () -> command("resume-audio", "", ok -> renderSoon())); addSecondary(moveCamera); addSecondary(resume); moveCamera.setVisibility(View.GONE); resume.setVisibility(View.GONE); secondary.setVisibility(View.GONE); controls.setVisibility(View.GONE);
        hangup = chrome.button(6, "挂断", this::hangUp);
        endRow = new FrameLayout(owner); ui.add(footer, endRow, 8); endRow.addView(hangup, new FrameLayout.LayoutParams(ui.dp(70), ui.dp(70), Gravity.CENTER));
        flip = chrome.button(21, "切换前后摄像头", this::flipCamera);
        // The flip button and end row stay hidden until a call is active and a flippable camera is
        // open.
        FrameLayout.LayoutParams flipParams = new FrameLayout.LayoutParams(ui.dp(52), ui.dp(52), Gravity.CENTER_VERTICAL | Gravity.END); flipParams.setMarginEnd(ui.dp(18)); endRow.addView(flip, flipParams); flip.setVisibility(View.GONE); endRow.setVisibility(View.GONE); createWeb();
    }

    // A scrim along one edge keeps labels and controls legible over the picture.
    private void fade(GradientDrawable.Orientation orientation, int gravity, int height) {
        View shade = new View(owner); shade.setBackground(chrome.fade(orientation));
        shade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(height), gravity));
    }

    /**
     * Adds one equal-width cell holding a 52dp icon button and its caption, with an 8dp gap after
     * the first cell. The caption is hidden from accessibility because the button has its own
     * description; it is returned so later updates can rewrite it.
     */
    private TextView addAction(LinearLayout row, ImageButton button, String text) {
        LinearLayout pair = ui.column(); pair.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (row.getChildCount() > 0) cell.setMarginStart(ui.dp(8));
        row.addView(pair, cell); pair.addView(button, new LinearLayout.LayoutParams(ui.dp(52), ui.dp(52)));
        TextView label = ui.text(text, 12, false); styleCaption(label); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ui.add(pair, label, 3); return label;
    }

    private void styleCaption(TextView view) { view.setGravity(Gravity.CENTER); view.setPadding(ui.dp(7), ui.dp(4), ui.dp(7), ui.dp(4)); view.setBackground(chrome.panel(14)); }

    /**
     * Same equal-width layout for text buttons in the secondary row, with smaller text to fit two
     * side by side.
     */
    private void addSecondary(Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (secondary.getChildCount() > 0) params.setMarginStart(ui.dp(8)); button.setTextSize(13); secondary.addView(button, params);
    }

    /**
     * The row collapses only when both of its buttons are hidden.
     */
    private void updateSecondary() { secondary.setVisibility(moveCamera.getVisibility() == View.VISIBLE || resume.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE); }

    /**
     * A hidden hint means the preview is running. The caption has three states: wanted with hint
     * gone is shown, wanted with hint visible is still opening, not wanted is off.
     */
    private void updateCameraUi() {
        boolean showing = cameraWanted && cameraHint.getVisibility() == View.GONE;
        chrome.update(camera, cameraWanted ? 4 : 5, cameraWanted ? "关摄像头，仅本机预览" : "开摄像头，仅本机预览", cameraWanted);
        copy(cameraLabel, showing ? "摄像头已开" : cameraWanted ? "打开摄像头中" : "摄像头已关");
    }

    private void tell(String text) { Toast.makeText(owner, text, Toast.LENGTH_SHORT).show(); }

    /**
     * The speaker flag flips only after the page reports the change applied. The button stays
     * disabled until the reply clears audioPending and render enables it again; a failure is
     * announced only while the call is still active.
     */
    private void toggleAudio() {
        if (!active || hangingUp || audioPending) return;
        boolean target = !audioEnabled; audioPending = true; audio.setEnabled(false);
        command("speaker", target ? "on" : "off", ok -> { audioPending = false;
            if (ok && active && !hangingUp) audioEnabled = target; else if (active) tell("暂时无法切换通话声音。");
            renderSoon(); });
    }

    /**
     * Shows the opening hint before switching lenses. If flip() refuses, the hint is hidden again
     * at once; otherwise it stays until localCamera's ready callback hides it.
     */
    private void flipCamera() {
        if (!active || hangingUp || !cameraWanted || !owner.foreground()) return;
        cameraHint.setVisibility(View.VISIBLE); if (!localCamera.flip() && cameraWanted) cameraHint.setVisibility(View.GONE);
        updateCameraUi(); updateFlip();
    }

    /**
     * Visible only while the preview is wanted and the camera can switch; enabled only once the
     * current preview is running.
     */
    private void updateFlip() { flip.setVisibility(cameraWanted && localCamera.canFlip() ? View.VISIBLE : View.GONE); flip.setEnabled(!hangingUp && cameraHint.getVisibility() == View.GONE); }

    /**
     * Locks every control and stops the preview before asking the page to hang up. A failed
     * command ends the whole screen through fail; on success the next render sees the call end and
     * clears hangingUp.
     */
    private void hangUp() {
        if (!active || hangingUp) return; hangingUp = true; micIntentUntil = 0; hangup.setEnabled(false); mic.setEnabled(false); audio.setEnabled(false); stopCamera(); camera.setEnabled(false);
        command("hangup", "", ok -> { if (!ok) fail("通话已关闭。实际费用以钱包为准。"); else renderSoon(); });
    }

    /**
     * Blocked while either system prompt is open. Without camera permission it asks for it and
     * returns; permissionResult finishes the request.
     */
    private void toggleCamera() {
        if (!active || hangingUp || !owner.foreground() || cameraRequested || permission != null) return;
        if (cameraWanted) { stopCamera(); return; }
        if (owner.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { cameraRequested = true; camera.setEnabled(false); owner.requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION); return; }
        cameraWanted = true; showCamera();
    }

    /**
     * Rechecks every precondition because it is also reached from resume and permissionResult
     * after the state may have changed.
     */
    private void showCamera() {
        if (!active || hangingUp || !owner.foreground() || !cameraWanted || closed) return;
        cameraHint.setVisibility(View.VISIBLE); selfie.setVisibility(View.VISIBLE); dock.layout(); localCamera.start();
        updateCameraUi(); updateFlip(); moveCamera.setVisibility(View.VISIBLE); updateSecondary();
    }

    /**
     * Clears the wish as well as the preview; pause releases the camera without clearing it.
     */
    private void stopCamera() {
        cameraWanted = false; localCamera.stop(); selfie.setVisibility(View.GONE); moveCamera.setVisibility(View.GONE); updateFlip();
        dock.cancelDrag(); updateCameraUi(); updateSecondary();
    }

    // The local camera preview is released while paused; the wish to show it is kept.
    void pause() {
        // Buttons and cameraWanted are left as they are; resume decides whether to reopen.
        localCamera.stop(); selfie.setVisibility(View.GONE); dock.cancelDrag();
    }

    /**
     * Permission is checked again because it may have been revoked while paused; without it the
     * wish is dropped. A microphone grant held back in the background is delivered now.
     */
    void resume() {
        if (closed) return;
        if (cameraWanted && owner.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) showCamera();
        else if (cameraWanted) stopCamera();
        deliverAudioPermission(); renderSoon();
    }

    /**
     * Runs only when idle, attached to the session page and in the foreground. The bridge clicks
     * the page's start button and returns the text of the dialog it opened.
     */
    private void showQuote() {
        if (active || confirmation != null || quotePending || closed || failed || !attached || !own() || !owner.foreground()) return;
        quotePending = true; start.setEnabled(false); start.setText("正在读取费用…");
        // The hidden page opens its own confirmation; the same quote text is confirmed natively.
        web.evaluateJavascript(BRIDGE + "?.requestQuote()", raw -> {
            if (closed || failed) return; quotePending = false; start.setText("查看费用并开始");
            // The reply is JSON such as {"quote":"..."}; a null reply or one without the key
            // leaves the quote empty.
            String quote = ""; try { quote = new JSONObject(raw).optString("quote"); } catch (Exception ignored) {}
            // If the user left or the page changed while waiting, the page's own dialog is
            // cancelled so it is not left open, provided the session page is still loaded.
            if (!owner.foreground() || !own()) { if (own()) web.evaluateJavascript(BRIDGE + "?.command('cancel','')", null);
                renderSoon(); return; }
            if (quote.isEmpty()) { tell("暂时无法读取费用，请稍后重试。"); renderSoon(); return; }
            confirmQuote(quote);
        });
    }

    /**
     * Every exit of the dialog, positive, negative or back press, reaches resolveQuote; the cancel
     * listener covers dismissal by back press or outside touch.
     */
    private void confirmQuote(String quote) {
        confirmation = new AlertDialog.Builder(owner).setTitle("开始实时交互视频？")
            .setMessage("独立功能，消费较高。仅使用长期星灵币，按核实的通话时长结算，多余预留会退回。\n\n" + quote + "\n摄像头默认关闭，打开后仅在本机预览。")
            .setPositiveButton("确认开启", (dialog, which) -> resolveQuote("confirm", quote))
            .setNegativeButton("取消", (dialog, which) -> resolveQuote("cancel", "")).create();
        confirmation.setOnCancelListener(dialog -> resolveQuote("cancel", ""));
        // Runs after any exit, so confirmation is null again before render decides whether start
        // may be re-enabled.
        confirmation.setOnDismissListener(dialog -> { confirmation = null; if (!closed) renderSoon(); }); confirmation.show();
    }

    /**
     * Sends confirm with the quote shown, or cancel. The page closes its dialog with ok only when
     * the text equals its own normalized quote, so a stale quote returns false and produces the
     * expired-fee message.
     */
    private void resolveQuote(String action, String quote) {
        if (quotePending) return; quotePending = true;
        command(action, quote, ok -> { quotePending = false;
            if (!ok && "confirm".equals(action) && owner.foreground()) tell("费用确认已失效，请重新查看费用。");
            // After a cancel, focus returns to the start button so the user can read the fee
            // again.
            if ("cancel".equals(action)) start.requestFocus(); renderSoon(); });
    }

    /**
     * The WebView ignores touches, focus and accessibility and only paints media beneath the
     * native views. File and content access, mixed content and extra windows are off; media may
     * start without a gesture so call audio plays without a tap on the page.
     */
    private void createWeb() {
        web = new WebView(owner); web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); web.setFocusable(false); web.setFocusableInTouchMode(false); web.setOnTouchListener((source, event) -> true); web.setBackgroundColor(Color.TRANSPARENT); web.setVerticalScrollBarEnabled(false); web.setHorizontalScrollBarEnabled(false); media.addView(web, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false); WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setMediaPlaybackRequiresUserGesture(false); settings.setUserAgentString(settings.getUserAgentString() + " " + NativeViduVideo.appAgent(owner));
        web.setWebViewClient(new WebViewClient() {
            // Subframe navigations are always blocked; a main-frame load passes only for this
            // session's path, anything else ends the call through reject.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { if (!request.isForMainFrame()) return true; if (own(request.getUrl())) return false; reject(request.getUrl()); return true; }
            // A fresh load of the session page after the bridge was attached would lose the page's
            // call state, so it is treated as a failure.
            @Override public void onPageStarted(WebView view, String page, Bitmap icon) { if (!own(Uri.parse(page))) reject(Uri.parse(page)); else if (attached) fail("画面连接已刷新，请返回通话菜单重新连接。"); }
            // Injects the bridge once, on the first finished load of this session page by the
            // current WebView. The script checks the page's origin, mode, API path and required
            // element ids, hides everything but the video area, and defines state, command and
            // requestQuote. A true result attaches and starts polling; anything else fails the
            // screen.
            @Override public void onPageFinished(WebView view, String page) { if (failed || closed || attached || !own(Uri.parse(page)) || view != web) return;
                // Installs the bridge object on the page; it returns true once the page is compatible.
                view.evaluateJavascript("/* Native Android transport adapter for the first-party android-call page.\n"
                    + " * Keeps the gateway's media, CSRF, quote and websocket lifecycle unchanged.\n"
                    + " * The WebView exposes only the preview/video. No Java interface is exposed to it.\n"
                    + " */\n"
                    + "(() => {\n"
                    + "  if (window.__xinglingNativeVideo) return true;\n"
                    + "  const by = id => document.getElementById(id);\n"
                    + "  const root = by('video-studio');\n"
                    + "  const ids = ['remote-video','portrait-preview','empty-screen','notice','stage-tag','elapsed','price','start',\n"
                    + "    'confirm','confirm-head','confirm-copy','confirm-action','call-actions','mic','resume-audio','hangup','send-text','text-form','call-text'];\n"
                    + "  if (location.origin !== 'https://ai.example' || root?.dataset.mode !== 'android-call' ||\n"
                    + "      root?.dataset.api !== '/api/vidu/realtime/' || !ids.every(by)) return false;\n"
                    + "  const screen = by('remote-video').parentElement, dialog = by('confirm');\n"
                    + "  if (!screen.classList.contains('screen') || typeof dialog.close !== 'function') return false;\n"
                    + "  // Use the original DOM as a private transport surface. Only the preview may be visible.\n"
                    + "  document.body.style.visibility = 'hidden';\n"
                    + "  document.body.style.margin = '0';\n"
                    + "  document.body.style.overflow = 'hidden';\n"
                    + "  Object.assign(screen.style, {visibility:'visible', position:'fixed', inset:'0', width:'100%', height:'100%',\n"
                    + "    minHeight:'0', maxHeight:'none', aspectRatio:'auto', margin:'0', border:'0', borderRadius:'0', zIndex:'20', pointerEvents:'none'});\n"
                    + "  for (const id of ['remote-video','portrait-preview']) {\n"
                    + "    Object.assign(by(id).style, {width:'100%', height:'100%', maxHeight:'100%', objectFit:'contain'});\n"
                    + "  }\n"
                    + "  const video = by('remote-video'), portrait = by('portrait-preview');\n"
                    + "  // Portrait calls fill the stage; an unusually narrow pane, landscape window,\n"
                    + "  // or landscape provider track keeps the full frame rather than cropping the face.\n"
                    + "  const frameMedia = () => {\n"
                    + "    const aspect = screen.clientWidth / Math.max(1, screen.clientHeight);\n"
                    + "    const immersive = aspect >= 0.38 && aspect <= 0.75;\n"
                    + "    video.style.objectFit = immersive && video.videoHeight > video.videoWidth ? 'cover' : 'contain';\n"
                    + "    portrait.style.objectFit = immersive && portrait.naturalHeight > portrait.naturalWidth ? 'cover' : 'contain';\n"
                    + "  };\n"
                    + "  window.addEventListener('resize', frameMedia);\n"
                    + "  video.addEventListener('resize', frameMedia);\n"
                    + "  portrait.addEventListener('load', frameMedia);\n"
                    + "  frameMedia();\n"
                    + "  // The website uses [hidden] {display:none}. Keep the decoder's element laid out\n"
                    + "  // below the saved portrait until the first decoded/presented frame, not a black flash.\n"
                    + "  video.style.setProperty('display', 'block', 'important');\n"
                    + "  video.style.zIndex = '0';\n"
                    + "  portrait.style.zIndex = '1';\n"
                    + "  by('empty-screen').replaceChildren();\n"
                    + "  dialog.style.display = 'none';\n"
                    + "  const copy = id => (by(id).textContent || '').trim().slice(0, 350);\n"
                    + "  const normalizedQuote = () => copy('confirm-copy').replace('将通过网页播放数字人画面与声音。','将在星灵 AI 内播放数字人画面与声音。');\n"
                    + "  const requestQuote = () => {\n"
                    + "    if (dialog.open || !by('call-actions').hidden || by('start').disabled) return {quote:''};\n"
                    + "    by('start').click();\n"
                    + "    return {quote:dialog.open ? normalizedQuote() : ''};\n"
                    + "  };\n"
                    + "  const command = (name, payload) => {\n"
                    + "    const active = !by('call-actions').hidden;\n"
                    + "    if (name === 'confirm' && !active && dialog.open) {\n"
                    + "      // Positive native action must still correspond to the same quote shown by the page.\n"
                    + "      const matches = payload === normalizedQuote();\n"
                    + "      dialog.close(matches ? 'ok' : 'cancel');\n"
                    + "      return matches;\n"
                    + "    } else if (name === 'cancel' && dialog.open) dialog.close('cancel');\n"
                    + "    else if (name === 'mic' && active && !by('mic').disabled) by('mic').click();\n"
                    + "    else if (name === 'resume-audio' && active && !by('resume-audio').hidden) by('resume-audio').click();\n"
                    + "    else if (name === 'hangup' && active) by('hangup').click();\n"
                    + "    else if (name === 'stop') {\n"
                    + "      if (dialog.open) dialog.close('cancel');\n"
                    + "      window.dispatchEvent(new Event('xingling:stop-call'));\n"
                    + "    } else if (name === 'speaker' && active && !by('mic').disabled) {\n"
                    + "      const detail = {enabled:payload === 'on', applied:false};\n"
                    + "      window.dispatchEvent(new CustomEvent('xingling:call-speaker', {detail}));\n"
                    + "      return detail.applied;\n"
                    + "    } else return false;\n"
                    + "    return true;\n"
                    + "  };\n"
                    + "  const state = () => ({notice:copy('notice'), price:copy('price'),\n"
                    + "    start:!by('start').disabled, active:!by('call-actions').hidden, clock:copy('elapsed'), stage:copy('stage-tag'),\n"
                    + "    mic:!by('mic').disabled, muted:by('mic').getAttribute('aria-pressed')!=='true',\n"
                    + "    resume:!by('resume-audio').hidden,\n"
                    + "    video:!video.hidden && video.videoWidth > 0 && video.readyState >= 2,\n"
                    + "    portrait:!portrait.hidden && portrait.complete && portrait.naturalWidth > 0});\n"
                    + "  Object.defineProperty(window, '__xinglingNativeVideo', {value:Object.freeze({state,command,requestQuote})});\n"
                    + "  return true;\n"
                    + "})();\n",
                    result -> { if (closed || failed || web != view) return; if ("true".equals(result)) { attached = true; renderSoon(); } else fail("当前画面组件与安卓客户端不兼容，请返回后升级重试。"); }); }
            // Only main-frame errors end the call; failed subresources are left to the page.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) fail("实时画面连接失败，请检查网络后重试。"); }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame()) fail("实时画面暂不可用，请返回后重试。"); }
            // Returning true tells the system the app handled the lost renderer, so the app is not
            // killed; fail then closes and destroys the unusable WebView.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { fail("实时组件已断开，通话已结束。费用以钱包为准。"); return true; }
        });
        // Denies any request while one is pending, while the camera prompt is open, or outside the
        // tap window. With microphone permission already granted it grants at once and closes the
        // window; otherwise it keeps the request and asks the system.
        web.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) { owner.runOnUiThread(() -> { if (permission != null || cameraRequested || !canUseMic(request)) { request.deny(); return; }
            if (owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }); micIntentUntil = 0; return; }
            permission = request; owner.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIC_PERMISSION); }); }
            // If the page withdraws the request it is forgotten, together with any grant waiting
            // for delivery.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { owner.runOnUiThread(() -> { if (permission == request) { permission = null; audioGranted = false; } }); } });
        // The page is asked to match the native light or dark theme.
        web.loadUrl("https://ai.example" + path + "?theme=" + (ui.light ? "light" : "dark"));
        // If the bridge is not attached within 15 seconds the screen fails; after close this post
        // is removed with every other handler message.
        handler.postDelayed(() -> { if (!attached && !closed && !failed) fail("实时画面加载超时，请检查网络后重试。"); }, 15_000);
    }

    /**
     * Requires NativeViduVideo.trusted and this session's exact path; the query string is not
     * checked.
     */
    private boolean own(Uri uri) { return NativeViduVideo.trusted(uri) && path.equals(uri.getPath()); }
    private boolean own() { return web != null && web.getUrl() != null && own(Uri.parse(web.getUrl())); }
    /**
     * A login path on an accepted host gets the re-login message; every other rejected address
     * gets the untrusted-address message. Both end the screen.
     */
    private void reject(Uri uri) { fail(NativeViduVideo.trusted(uri) && uri.getPath() != null && uri.getPath().contains("login") ? "登录已失效。请返回星灵 AI 重新登录。" : "实时画面地址不受信任，已关闭。"); }

    /**
     * Checked both when the request arrives and again when it is granted: the call must still be
     * active and not hanging up, the session page loaded, and the request must ask for audio
     * capture alone.
     */
    private boolean micOrigin(PermissionRequest request) {
        String[] resources = request.getResources();
        return !failed && !closed && active && !hangingUp && own() && NativeViduVideo.trusted(request.getOrigin()) && resources.length == 1 && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0]);
    }

    /**
     * A mic tap at elapsedRealtime 100000 sets the deadline to 107000; a page request at 106500
     * passes, one at 107500 is denied.
     */
    private boolean canUseMic(PermissionRequest request) {
        return owner.foreground() && SystemClock.elapsedRealtime() <= micIntentUntil && micOrigin(request);
    }

    /**
     * ok needs exactly one granted result. The camera branch clears its flag and opens the preview
     * only if the call is still active. The microphone branch closes the tap window, denies when
     * refused or no longer eligible, and otherwise marks the grant for delivery.
     */
    void permissionResult(int code, int[] results) { boolean ok = results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (code == CAMERA_PERMISSION && cameraRequested) { cameraRequested = false; camera.setEnabled(active && !hangingUp && !closed); if (!active || closed || hangingUp) return; if (!ok) { tell("没有开启摄像头权限。仍可观看 AI 画面。"); return; } cameraWanted = true; showCamera(); }
        else if (code == MIC_PERMISSION && permission != null) { micIntentUntil = 0; if (!ok || !micOrigin(permission)) { permission.deny(); permission = null; } else { audioGranted = true; deliverAudioPermission(); } } }

    /**
     * Fields are cleared before the grant or deny, so a second call does nothing. The request is
     * checked again because the call may have ended while the prompt or the background delayed
     * delivery.
     */
    private void deliverAudioPermission() {
        if (!audioGranted || permission == null || !owner.foreground()) return;
        PermissionRequest request = permission; permission = null; audioGranted = false;
        if (micOrigin(request)) request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }); else request.deny();
    }

    /**
     * When the bridge cannot be reached the reply gets false at once. JSONObject.quote turns both
     * arguments into JavaScript string literals, so quote text with quotes or line breaks reaches
     * the page intact. Replies are dropped after close or fail.
     */
    private void command(String action, String value, Reply reply) { if (!own() || !attached || !owner.foreground() || failed || closed) { if (reply != null) reply.accept(false); return; }
        web.evaluateJavascript(BRIDGE + "?.command(" + JSONObject.quote(action) + "," + JSONObject.quote(value) + ")", result -> { if (reply != null && !closed && !failed) reply.accept("true".equals(result)); }); }

    /**
     * Drops any delayed poll and queues one now, so a user action is reflected without waiting for
     * the next interval.
     */
    private void renderSoon() { handler.removeCallbacks(poll); if (!closed && !failed) handler.post(poll); }
    private void poll() {
        // Only one state read runs at a time; while one is in flight or the app is in the
        // background, poll retries after 450ms.
        if (closed || failed || !attached || !own()) return; if (renderInFlight || !owner.foreground()) { handler.postDelayed(poll, 450); return; } renderInFlight = true;
        web.evaluateJavascript(BRIDGE + "?.state()", result -> { renderInFlight = false; if (closed || failed) return;
            // A state reply that is not a JSON object, such as null when the bridge is gone, ends
            // the screen.
            try { render(new JSONObject(result)); } catch (Exception ignored) { fail("画面组件返回异常，已结束连接。费用以钱包为准。"); return; }
            // Idle screens poll every 800ms; an active call or pending quote every 350ms.
            handler.removeCallbacks(poll); handler.postDelayed(poll, !active && !quotePending ? 800 : 350); });
    }

    /**
     * Writes only changed text, so a poll with identical text does not set the view again.
     */
    private static void copy(TextView view, String text) { if (!text.contentEquals(view.getText())) view.setText(text); }

    /**
     * Copies one page state snapshot onto the native views; missing keys fall back to false or
     * empty except where a default is given.
     */
    private void render(JSONObject state) { boolean wasActive = active; active = state.optBoolean("active");
        // On a change of call state: keep the screen on only during a call, and switch the header
        // between the title style and a larger monospace timer.
        if (wasActive != active) { view.setKeepScreenOn(active); clock.setTypeface(active ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD); clock.setTextSize(active ? 22 : 17); }
        // When the call ends, the hang-up lock is released and the preview closed.
        if (wasActive && !active) { hangingUp = false; stopCamera(); }
        boolean startEnabled = state.optBoolean("start"), video = state.optBoolean("video"), portrait = state.optBoolean("portrait");
        placeholder.setVisibility(video || portrait ? View.GONE : View.VISIBLE);
        // Placeholder text depends on whether a call is waiting for video, the page can start, or
        // there is nothing to show.
        if (!video && !portrait) copy(placeholder, active ? "正在等待 AI 画面…" : startEnabled ? "暂未加载参考图" : "暂无可显示的人设画面"); copy(price, state.optString("price"));
        // An empty notice keeps the previous text rather than blanking it.
        String nextNotice = state.optString("notice"); if (!nextNotice.isEmpty()) copy(notice, nextNotice);
        // Start needs the page's start enabled, no active call, no pending quote and no open
        // dialog; the billing block shows only outside a call.
        start.setEnabled(startEnabled && !active && !quotePending && confirmation == null); start.setVisibility(active ? View.GONE : View.VISIBLE); billing.setVisibility(active ? View.GONE : View.VISIBLE);
        // The page's first stage text becomes a loading-video label, three other known texts pass
        // through unchanged, and anything else, including an empty string, becomes a generic
        // connecting label.
        String source = state.optString("stage"); String label = "准备中".equals(source) ? "正在加载视频…" : "正在准备 AI 画面…".equals(source) ? "正在准备 AI 画面…" : "正在接通…".equals(source) ? "正在接通…" : "等待视频画面…".equals(source) ? "等待视频画面…" : "正在连接…";
        stage.setVisibility(active && video ? View.GONE : View.VISIBLE); copy(stage, active ? (hangingUp ? "正在挂断…" : label) : portrait ? "AI 人设参考图" : "AI 人设画面");
        // During a call the page's elapsed time is shown only once video is present; before that
        // the timer reads 00:00.
        copy(clock, active ? video ? state.optString("clock", "00:00") : "00:00" : "实时交互视频通话");
        // Outside a call the speaker flag is reset, so the next call starts with sound on.
        if (wasActive != active) footer.setBackground(active ? null : chrome.panel(24)); if (!active) audioEnabled = true;
        // muted defaults to true when the key is missing, so the mic shows as off.
        controls.setVisibility(active ? View.VISIBLE : View.GONE); endRow.setVisibility(active ? View.VISIBLE : View.GONE); boolean muted = state.optBoolean("muted", true);
        chrome.update(mic, muted ? 2 : 1, muted ? "开麦克风" : "关麦克风", !muted); copy(micLabel, muted ? "麦克风已关" : "麦克风已开"); mic.setEnabled(!hangingUp && state.optBoolean("mic"));
        // Audio enablement reads an audio key and falls back to mic; the state object built by the
        // injected script has no audio key, so it follows mic.
        camera.setEnabled(!hangingUp && !cameraRequested); hangup.setEnabled(!hangingUp); chrome.update(audio, audioEnabled ? 3 : 20, audioEnabled ? "关闭通话声音" : "打开通话声音", audioEnabled); audio.setEnabled(!hangingUp && !audioPending && state.optBoolean("audio", state.optBoolean("mic"))); copy(audioLabel, audioEnabled ? "声音已开" : "声音已关");
        // The resume button mirrors the page's resume-audio button, used when the page reports
        // playback needs restarting.
        resume.setVisibility(state.optBoolean("resume") ? View.VISIBLE : View.GONE); updateSecondary();
    }

    /**
     * Runs once: closes everything, then resets the views to the idle layout with the failure
     * text. Start is shown but stays disabled, so the screen cannot start another call.
     */
    private void fail(String text) { if (failed || closed) return; failed = true; close(); price.setText("暂不可用"); notice.setText(text); stage.setText("AI 人设画面"); clock.setText("实时交互视频通话");
        billing.setVisibility(View.VISIBLE); placeholder.setText("当前画面不可用"); start.setEnabled(false); start.setVisibility(View.VISIBLE); placeholder.setVisibility(View.VISIBLE); controls.setVisibility(View.GONE);
        endRow.setVisibility(View.GONE); footer.setBackground(chrome.panel(24)); }

    /**
     * Idempotent. Clears every handler message, closes the dialog and denies a pending microphone
     * request.
     */
    void close() { if (closed) return; closed = true; view.setKeepScreenOn(false); stopCamera(); handler.removeCallbacksAndMessages(null); if (confirmation != null) confirmation.dismiss();
        if (permission != null) { permission.deny(); permission = null; }
        // With an attached session page, the page is asked to stop the call before teardown.
        // Destroy runs on the reply or after 220ms, whichever comes first, and the web == doomed
        // check lets it run only once.
        if (web != null) { WebView doomed = web; if (attached && own() && !failed) { Runnable destroy = () -> { if (web == doomed) { web = null; media.removeView(doomed); doomed.destroy(); } };
            doomed.evaluateJavascript(BRIDGE + "?.command('stop','')", ignored -> destroy.run()); handler.postDelayed(destroy, 220); } else { web = null; media.removeView(doomed); doomed.destroy(); } } }
}
