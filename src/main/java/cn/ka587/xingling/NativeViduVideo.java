/*
 * Decides whether to offer a realtime video call for a custom persona, and launches the video
 * screen. offer takes the persona id from a voice-call target through contactId and runs the ready
 * status probe on the small CHECKS pool, off the main thread. It then returns to the UI thread and
 * adds a choice to the dialog only if the dialog and its row are still showing. That choice
 * dismisses the dialog and calls open. setupEntry builds a separate settings button that opens the
 * same screen with an empty persona through configure. Both launch paths pass the persona and the
 * current light or dark theme as intent extras.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class NativeViduVideo {
    /**
     * Base for both the status URL and the cookie lookup in ready, so the cookie sent is the one
     * CookieManager holds for this origin.
     */
    static final String ORIGIN = "https://ai.service.example";
    static final String PAGE = "/realtime-video/android";
    /**
     * Intent extra keys that open uses for the persona id and for the boolean from light.
     */
    static final String EXTRA = "cn.ka587.xingling.vidu.PERSONA";
    static final String THEME = "cn.ka587.xingling.vidu.LIGHT";
    /**
     * One core thread takes the first probe and the next two wait in the queue. A fourth starts
     * the second thread, and a fifth that arrives while all are busy is rejected. The extra thread
     * is dropped after ten idle seconds.
     */
    private static final ThreadPoolExecutor CHECKS = new ThreadPoolExecutor(
            1, 2, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2));

    /**
     * Accepts 1 to 96 ASCII letters, digits, underscores or hyphens. The id is spliced into the
     * status URL path, so this keeps slashes, dots and query characters out of it; for example
     * "abc_1" passes, while "a/b" and "" fail.
     */
    static boolean validPersona(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,96}");
    }

    /**
     * Requires the https scheme, exactly the host in ORIGIN, no user-info part, and either no
     * explicit port or port 443; a null Uri is rejected.
     */
    static boolean trusted(Uri uri) {
        return uri != null && "https".equals(uri.getScheme())
                && "ai.service.example".equals(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Checked before starting a screen or touching views, so that nothing is started from or added
     * to an activity that is going away.
     */
    static boolean live(Activity activity) {
        return activity != null && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * Opens the video screen with an empty persona, as the settings button from setupEntry does.
     */
    static void configure(Activity activity) {
        open(activity, "");
    }

    /**
     * Both extras are set on every launch, and the theme is read from the activity at the moment
     * it opens.
     */
    private static void open(Activity activity, String persona) {
        if (!live(activity)) return;
        activity.startActivity(new Intent(activity, ViduVideoActivity.class)
                .putExtra(EXTRA, persona)
                .putExtra(THEME, light(activity)));
    }

    /**
     * True only when the night bits of uiMode are exactly UI_MODE_NIGHT_NO, so an undefined night
     * mode does not count as light.
     */
    static boolean light(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_NO;
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; for example, 56 at density 2.75 gives
     * 154.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * If the package lookup throws, the default version string is kept.
     */
    static String appAgent(Context context) {
        String version = "1.5";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            // Falls back to the default version.
        }
        return "XinglingAIApp/" + version + " XinglingDevice/"
                + NativeDeviceIdentity.get(context);
    }

    static String contactId(Object target) {
        // Only custom personas with no listing id and no preview token qualify. Any other target
        // type or an invalid id yields the empty string, which offer treats as no offer.
        if (!(target instanceof NativeVoiceCallView.Target)) return "";
        NativeVoiceCallView.Target item = (NativeVoiceCallView.Target) target;
        return "custom".equals(item.scope)
                && blank(item.listingId) && blank(item.previewToken)
                && validPersona(item.personaId) ? item.personaId : "";
    }

    private static boolean blank(String value) {
        return value == null || value.isEmpty();
    }

    static void offer(Activity activity, Dialog dialog,
            LinearLayout choices, Object target) {
        String persona = contactId(target);
        // Returns before queuing any work when there is no eligible persona or the activity is
        // already finishing.
        if (persona.isEmpty() || !live(activity)) return;
        // The application context and the weak references keep the background probe from holding
        // the activity, dialog or row alive if it outlasts them.
        Context context = activity.getApplicationContext();
        WeakReference<Activity> activityReference = new WeakReference<>(activity);
        WeakReference<Dialog> dialogReference = new WeakReference<>(dialog);
        WeakReference<LinearLayout> choicesReference = new WeakReference<>(choices);
        try {
            CHECKS.execute(() -> {
                Dialog current = dialogReference.get();
                // Checked before the network call, so a dialog that has already closed costs no
                // request.
                if (current == null || !current.isShowing()
                        || !ready(context, persona)) return;
                Activity owner = activityReference.get();
                if (owner == null) return;
                // Views may only change on the UI thread, and by then the dialog may have closed
                // or the activity finished, so every condition is checked again there.
                owner.runOnUiThread(() -> {
                    Dialog visible = dialogReference.get();
                    LinearLayout row = choicesReference.get();
                    if (live(owner) && visible != null && visible.isShowing()
                            && row != null && row.isAttachedToWindow()) {
                        addCallChoice(owner, visible, row, persona);
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // A bounded low-priority probe can be declined synchronously.
        }
    }

    /**
     * Returns true only when the endpoint answers 200 with a JSON body of at most 1024 bytes whose
     * enabled and ready fields are both boolean true. A missing cookie, a non-200 status, an
     * oversized or malformed body, or any exception yields false.
     */
    private static boolean ready(Context context, String persona) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ORIGIN + "/api/vidu/realtime/" + persona + "/status");
            String cookie = CookieManager.getInstance().getCookie(ORIGIN + "/");
            // Without a session cookie, no request is made.
            if (blank(cookie)) return false;
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2_200);
            connection.setReadTimeout(2_800);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", appAgent(context));
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Xingling-Vidu", "1");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[256];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Caps the body at 1024 bytes; for example, after four full 256-byte reads the
                    // size is 1024, and any further byte pushes the sum over the cap.
                    if (output.size() + count > 1024) return false;
                    output.write(buffer, 0, count);
                }
                JSONObject data = new JSONObject(
                        new String(output.toByteArray(), StandardCharsets.UTF_8));
                // opt returns the raw value, so the string "true" or the number 1 does not count;
                // only a JSON boolean true does.
                return Boolean.TRUE.equals(data.opt("enabled"))
                        && Boolean.TRUE.equals(data.opt("ready"));
            }
        } catch (Exception ignored) {
            // Any failure hides the video call choice.
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds a start-aligned button at least 56dp high whose click opens the video screen without
     * a persona; the caller adds it to a layout.
     */
    static Button setupEntry(Activity activity) {
        Button button = new Button(activity);
        button.setText("实时视频通话配置");
        button.setContentDescription("实时视频通话配置，独立计费");
        button.setAllCaps(false);
        button.setTextSize(16f);
        button.setMinHeight(dp(activity, 56));
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(activity, 16), dp(activity, 6),
                dp(activity, 16), dp(activity, 6));
        button.setOnClickListener(view -> configure(activity));
        return button;
    }

    private static void addCallChoice(Activity activity, Dialog dialog,
            LinearLayout choices, String persona) {
        Button button = NativeCallModes.insertViduChoice(activity, choices);
        // A null from insertViduChoice means no choice was added, so no listener is wired.
        if (button == null) return;
        button.setOnClickListener(view -> {
            // A tap that arrives after the dialog is no longer showing does nothing, so only a tap
            // on the live dialog opens the screen.
            if (!dialog.isShowing()) return;
            dialog.dismiss();
            open(activity, persona);
        });
    }
}
