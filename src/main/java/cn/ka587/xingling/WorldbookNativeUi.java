/*
 * Shared helpers for the worldbook native UI. They find a live Activity behind a Context, build
 * dp-sized layouts and text through NativeStoryWorld, make rounded and ripple drawables, set the
 * assist request timeout, derive a hashed session key, read JSON tolerantly and hide the keyboard.
 * Panel wraps a Dialog with a title row, a close button and a scrolling body column. Callers build
 * it, call show, then fill body. reset reuses the same dialog for a new page, and active reports
 * whether it is still showing on a live activity.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorldbookNativeUi {
    static final String API = "/api/story-worlds";
    static final String SEARCH = "/api/plugins/web-search";

    private WorldbookNativeUi() {
    }

    /**
     * Walks the ContextWrapper chain until it meets an Activity. A finishing or destroyed activity
     * yields null, as does a chain that ends in a non-wrapper context.
     */
    static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                return activity.isFinishing()
                        || activity.isDestroyed()
                        ? null : activity;
            }
            Context next = ((ContextWrapper) context)
                    .getBaseContext();
            // A wrapper whose base is itself would loop forever, so it ends the search with null.
            if (next == context) return null;
            context = next;
        }
        return null;
    }

    static int dp(Context context, int value) {
        return NativeStoryWorld.dp(context, value);
    }

    static LinearLayout col(Context context) {
        return NativeStoryWorld.column(context);
    }

    static LinearLayout row(Context context) {
        return NativeStoryWorld.row(context);
    }

    /**
     * dx is applied to left and right and dy to top and bottom, both converted from dp.
     */
    static void pad(View view, int dx, int dy) {
        int horizontal = dp(view.getContext(), dx);
        int vertical = dp(view.getContext(), dy);
        view.setPadding(
                horizontal, vertical,
                horizontal, vertical
        );
    }

    /**
     * The child fills the parent's width, wraps its height, and gets a top margin of top dp.
     */
    static void add(
            LinearLayout parent, View child, int top
    ) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        params.topMargin = dp(parent.getContext(), top);
        parent.addView(child, params);
    }

    static TextView text(
            Context context, String value, int sp,
            int color, boolean bold
    ) {
        TextView text = NativeStoryWorld.text(
                context, value, sp, color, bold
        );
        text.setGravity(
                Gravity.START | Gravity.CENTER_VERTICAL
        );
        return text;
    }

    static TextView heading(
            LinearLayout parent, NativeStoryWorld.Palette p,
            String value, int top
    ) {
        TextView text = text(
                parent.getContext(), value, 18,
                p.text, true
        );
        text.setAccessibilityHeading(true);
        add(parent, text, top);
        return text;
    }

    static TextView note(
            LinearLayout parent, NativeStoryWorld.Palette p,
            String value, int top
    ) {
        TextView text = text(
                parent.getContext(), value, 14,
                p.muted, false
        );
        text.setLineSpacing(dp(parent.getContext(), 3), 1f);
        add(parent, text, top);
        return text;
    }

    static void limit(TextView text, int lines) {
        text.setMaxLines(lines);
        text.setEllipsize(TextUtils.TruncateAt.END);
    }

    static Button button(
            Context context, NativeStoryWorld.Palette p,
            String label, boolean accent, Runnable action
    ) {
        return NativeStoryWorld.button(
                context, p, label, accent, action
        );
    }

    /**
     * A stroke colour of 0 means no border, so a fully transparent stroke is skipped. Any other
     * colour draws a 1dp border.
     */
    static GradientDrawable shape(
            Context context, int fill, int stroke, int radius
    ) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) {
            drawable.setStroke(dp(context, 1), stroke);
        }
        return drawable;
    }

    /**
     * The white shape is the ripple mask, so the ripple stays inside the same rounded corners as
     * the visible shape.
     */
    static RippleDrawable ripple(
            Context context, int ripple, int fill,
            int stroke, int radius
    ) {
        return new RippleDrawable(
                ColorStateList.valueOf(ripple),
                shape(context, fill, stroke, radius),
                shape(context, Color.WHITE, 0, radius)
        );
    }

    /**
     * Only a POST to the exact assist path gets a 95-second read timeout. Every other request
     * keeps whatever timeout it already had, so this must run before the response is read.
     */
    static void applyAssistTimeout(
            HttpURLConnection connection, String method
    ) {
        if ("POST".equalsIgnoreCase(method)
                && "/api/story-worlds/creation/assist"
                .equals(connection.getURL().getPath())) {
            connection.setReadTimeout(95_000);
        }
    }

    /**
     * Scans a semicolon-separated cookie string. An xingling_session entry wins and ends the scan.
     * The native-login marker is kept only if no xingling_session entry follows it. The whole
     * name=value entry is hashed with SHA-256 and prefixed with indexVersion, so version 3 gives
     * "3:<base64>". The key changes when either the session or the version changes. Null or empty
     * input, no match, or a missing algorithm gives "".
     */
    static String sessionKey(String raw, int indexVersion) {
        if (raw == null || raw.isEmpty()) return "";
        String session = "";
        String[] parts = raw.split(";");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.startsWith("xingling_session=")) {
                session = trimmed;
                break;
            }
            if (trimmed.equals("session=native-login-present")) {
                session = trimmed;
            }
        }
        if (session.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest
                    .getInstance("SHA-256")
                    .digest(session.getBytes(
                            StandardCharsets.UTF_8
                    ));
            return indexVersion + ":" + Base64.encodeToString(
                    digest, Base64.NO_WRAP
            );
        } catch (NoSuchAlgorithmException exception) {
            return "";
        }
    }

    static boolean sameSession(
            NativeApiClient client, String key
    ) {
        // An empty or null key never counts as the same session, even if the client also reports
        // an empty key.
        return key != null && !key.isEmpty()
                && Objects.equals(
                key, client.worldbookSessionKey()
        );
    }

    /**
     * Treats the int as hundredths and drops trailing zeros: 1250 gives "12.5", 1200 gives "12", 5
     * gives "0.05", and -150 gives "-1.5".
     */
    static String amount(int cents) {
        return BigDecimal.valueOf(cents, 2)
                .stripTrailingZeros().toPlainString();
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both return "". Other values go
     * through optString, which turns numbers into their text.
     */
    static String getText(
            JSONObject value, String key
    ) {
        return value != null && !value.isNull(key)
                ? value.optString(key) : "";
    }

    /**
     * Never returns null. A missing object, a missing key or a non-array value all give a new
     * empty array.
     */
    static JSONArray list(
            JSONObject value, String key
    ) {
        JSONArray array = value == null
                ? null : value.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    static boolean good(
            NativeApiClient.Response response, Object data
    ) {
        return response.isSuccessful() && data != null;
    }

    /**
     * Does nothing when the anchor is not attached to a window and so has no token.
     */
    static void hide(
            Activity activity, View anchor
    ) {
        IBinder token = anchor.getWindowToken();
        InputMethodManager input = activity
                .getSystemService(InputMethodManager.class);
        if (input != null && token != null) {
            input.hideSoftInputFromWindow(token, 0);
        }
    }

    static void hideIf(View view) {
        Activity activity = activity(view.getContext());
        if (activity != null) hide(activity, view);
    }

    /**
     * Every field is final. reset changes the title and body contents but never replaces the
     * dialog or views.
     */
    static final class Panel {
        final Activity a;
        final Dialog dialog;
        final LinearLayout root;
        final TextView title;
        final ScrollView scroll;
        final LinearLayout body;
        /**
         * Each panel builds its own default Palette for its text and buttons.
         */
        final NativeStoryWorld.Palette p =
                new NativeStoryWorld.Palette();

        Panel(Activity activity, String titleText) {
            this.a = activity;
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            root = col(activity);
            root.setBackground(NativeUi.screenBackground(activity));
            pad(root, 16, 12);
            // Lets show move focus onto root, away from any input field.
            root.setFocusableInTouchMode(true);
            LinearLayout top = row(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            title = text(
                    activity, titleText, 20, p.text, true
            );
            title.setAccessibilityHeading(true);
            // Zero width with weight 1 gives the title all space left after the close button wraps
            // its label.
            top.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ));
            top.addView(button(
                            activity, p, "关闭", false,
                            this::dismiss
                    ),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            add(root, top, 0);
            scroll = new ScrollView(activity);
            scroll.setFillViewport(false);
            scroll.setClipToPadding(false);
            body = col(activity);
            pad(body, 0, 8);
            scroll.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // Zero height with weight 1 makes the scroll fill everything below the title row.
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            ));
            dialog.setContentView(root);
        }

        void show() {
            // Skips showing on a finishing or destroyed activity, so show is a no-op then.
            if (a.isFinishing()
                    || a.isDestroyed()) return;
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(
                        android.R.color.transparent
                );
                int width = a.getResources()
                        .getDisplayMetrics().widthPixels;
                int height = a.getResources()
                        .getDisplayMetrics().heightPixels;
                // Width is the smaller of 620dp and the screen minus 24dp. Height is the smaller
                // of 720dp and 87% of the screen. At density 3 on a 1080x2340 screen this gives
                // 1008 by 2035 pixels.
                window.setLayout(
                        Math.min(dp(a, 620), width
                                - dp(a, 24)),
                        Math.min(dp(a, 720),
                                (int) (height * 0.87f))
                );
                // The window resizes for the keyboard, and the keyboard starts hidden.
                window.setSoftInputMode(
                        WindowManager.LayoutParams
                                .SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams
                                .SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
                window.addFlags(
                        WindowManager.LayoutParams
                                .FLAG_DIM_BEHIND
                );
                window.setDimAmount(0.48f);
            }
            root.requestFocus();
        }

        void dismiss() {
            // The keyboard is hidden before dismissing, while root still has a window token to
            // hide it from.
            hide(a, root);
            dialog.dismiss();
        }

        boolean active() {
            return dialog.isShowing()
                    && !a.isFinishing()
                    && !a.isDestroyed();
        }

        void reset(String titleText) {
            title.setText(titleText);
            body.removeAllViews();
            // The body has just been emptied, so the scroll returns to the top for the new
            // content.
            scroll.scrollTo(0, 0);
        }

        void inlineRetry(String message, Runnable action) {
            // The polite live region makes screen readers announce the message. Existing body
            // content is not cleared, so the note and retry button are appended below it.
            note(body, p, message, 8)
                    .setAccessibilityLiveRegion(
                            View.ACCESSIBILITY_LIVE_REGION_POLITE
                    );
            add(body, button(
                    a, p, "重试", false, action
            ), 12);
        }
    }
}
