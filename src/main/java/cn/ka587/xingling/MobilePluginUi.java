/*
 * Builds the views, dialogs and colors for the plugin screens from the NativeUi palette, raising
 * text colors until they reach a minimum relative-luminance contrast ratio. The constructor
 * derives every palette field once, and the view helpers read those fields, so each instance stays
 * consistent. A small stroked-icon drawable decorates buttons. Identity snapshots the account and
 * server, hashes them into a storage namespace, and lets network callbacks check whether they
 * still belong to the screen that started them. digest supplies the SHA-256 hex string behind that
 * namespace.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

final class MobilePluginUi {
    /**
     * Used to create every view and to convert dp values; the color fields below are opaque ARGB
     * values fixed at construction.
     */
    final Context context;
    final int surface;
    final int card;
    final int highlight;
    final int ink;
    final int muted;
    final int accent;
    final int outline;

    /**
     * surface is the opaque background; card sits 46% of the way toward the strong panel color;
     * highlight nudges card 2.6% toward whichever of white or black contrasts more with it; and
     * ink, muted and accent are raised to at least 4.5:1 against highlight. outline blends card
     * 23% toward ink.
     */
    MobilePluginUi(Context context) {
        this.context = context;
        surface = opaque(NativeUi.BACKGROUND);
        card = mix(surface, opaque(NativeUi.PANEL_STRONG), 0.46);
        int neutral = contrast(Color.WHITE, card) >= contrast(Color.BLACK, card)
                ? Color.WHITE : Color.BLACK;
        highlight = mix(card, neutral, 0.026);
        ink = readable(NativeUi.TEXT, highlight, 4.5);
        muted = readable(NativeUi.MUTED, highlight, 4.5);
        accent = readable(NativeUi.ACCENT, highlight, 4.5);
        outline = mix(card, ink, 0.23);
    }

    /**
     * True while the activity is neither finishing nor destroyed.
     */
    static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    int dp(int value) {
        return NativeUi.dp(context, value);
    }

    /**
     * Forces the alpha byte to 0xff, e.g. 0x80123456 becomes 0xff123456; readable reads the
     * original alpha separately.
     */
    static int opaque(int color) {
        return color | 0xff000000;
    }

    /**
     * Linear per-channel interpolation with an opaque result, e.g. mix(black, white, 0.5) rounds
     * 127.5 to 128 in each channel, giving 0xff808080.
     */
    static int mix(int from, int to, double amount) {
        return Color.rgb(
                (int) Math.round(Color.red(from) * (1 - amount) + Color.red(to) * amount),
                (int) Math.round(Color.green(from) * (1 - amount) + Color.green(to) * amount),
                (int) Math.round(Color.blue(from) * (1 - amount) + Color.blue(to) * amount));
    }

    /**
     * Converts an 8-bit sRGB channel to linear light: 0 maps to 0.0 and 255 to 1.0, with a linear
     * segment below 0.04045.
     */
    private static double channel(int value) {
        double c = value / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double luminance(int color) {
        return 0.2126 * channel(Color.red(color))
                + 0.7152 * channel(Color.green(color))
                + 0.0722 * channel(Color.blue(color));
    }

    /**
     * Order-independent ratio between 1 and 21, e.g. white on black gives (1 + 0.05) / (0 + 0.05)
     * = 21.
     */
    private static double contrast(int foreground, int background) {
        double a = luminance(foreground);
        double b = luminance(background);
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    /** Blend the requested color toward white or black until it reaches the contrast ratio on the panel. */
    static int readable(int requested, int panel, double ratio) {
        int semantic = opaque(requested);
        // The requested alpha is composited onto the panel first, so alpha 0 yields the panel
        // color itself and 255 yields the full color.
        int source = mix(panel, semantic, Color.alpha(requested) / 255.0);
        if (contrast(source, panel) >= ratio) return source;
        int target = contrast(Color.WHITE, panel) >= contrast(Color.BLACK, panel)
                ? Color.WHITE : Color.BLACK;
        // Steps 10% at a time toward the stronger extreme; at i = 10 the candidate equals target,
        // so the final return is reached only when even pure white or black misses the ratio.
        for (int i = 1; i <= 10; i++) {
            int candidate = mix(source, target, i / 10.0);
            if (contrast(candidate, panel) >= ratio) return candidate;
        }
        return target;
    }

    /**
     * A diagonal gradient from highlight to card with a 1dp outline, shared by buttons and the
     * dialog window.
     */
    GradientDrawable panel(int radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{highlight, card});
        g.setCornerRadius(dp(radiusDp));
        g.setStroke(dp(1), outline);
        return g;
    }

    LinearLayout column() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    LinearLayout padded(int paddingDp) {
        LinearLayout root = column();
        root.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp));
        return root;
    }

    ScrollView scroll(LinearLayout content) {
        ScrollView view = new ScrollView(context);
        view.setFillViewport(false);
        view.setBackgroundColor(card);
        view.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Children fill the width, and topDp sets the gap above each one.
     */
    void add(LinearLayout root, View child, int topDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(topDp);
        root.addView(child, layout);
    }

    TextView label(String value, int spSize, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(spSize);
        // Bold labels use ink and plain labels use muted.
        text.setTextColor(bold ? ink : muted);
        text.setLineSpacing(0, 1.12f);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return text;
    }

    Button button(String value, int icon, Runnable action) {
        Button button = new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        // Both minimums are set because TextView and View keep separate minimum heights, giving a
        // 48dp touch target.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        // Disabled buttons show muted text and all other states show ink.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{muted, ink}));
        button.setGravity(icon == 0 ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(14), dp(7), dp(14), dp(7));
        Drawable ripple = new RippleDrawable(
                ColorStateList.valueOf(mix(card, ink, 0.17)), panel(13), null);
        button.setBackground(ripple);
        // Icon 0 means no icon and centered text; any other value draws a 23dp Icon in accent at
        // the start edge.
        if (icon != 0) {
            Icon drawable = new Icon(icon, accent);
            drawable.setBounds(0, 0, dp(23), dp(23));
            button.setCompoundDrawablesRelative(drawable, null, null, null);
            button.setCompoundDrawablePadding(dp(12));
        }
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    void style(CompoundButton value) {
        value.setTextColor(ink);
        value.setMinHeight(dp(48));
        value.setMinimumHeight(dp(48));
        ColorStateList tint = controlColors(outline, accent, muted);
        // Switches get separate thumb and track tints; other compound buttons tint only their
        // button drawable.
        if (value instanceof Switch) {
            Switch input = (Switch) value;
            input.setThumbTintList(tint);
            input.setTrackTintList(controlColors(
                    mix(card, ink, .15), mix(card, accent, .32), mix(card, ink, .25)));
        } else {
            value.setButtonTintList(tint);
        }
    }

    /**
     * ColorStateList takes the first matching state set, so disabled wins over checked, and the
     * empty set is the default.
     */
    private static ColorStateList controlColors(int off, int on, int normal) {
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0]}, new int[]{off, on, normal});
    }

    void style(EditText field) {
        field.setTextColor(ink);
        field.setHintTextColor(muted);
        field.setMinHeight(dp(48));
        field.setBackgroundTintList(ColorStateList.valueOf(accent));
    }

    AlertDialog.Builder dialog(String title) {
        // A dark card, where white contrasts more, selects the dark Material alert theme;
        // otherwise the light one.
        int theme = contrast(Color.WHITE, card) >= contrast(Color.BLACK, card)
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
        TextView heading = new TextView(new ContextThemeWrapper(context, theme));
        heading.setText(title);
        heading.setTextSize(20);
        heading.setTextColor(ink);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setAccessibilityHeading(true);
        heading.setPaddingRelative(dp(20), dp(17), dp(20), dp(8));
        return new AlertDialog.Builder(context, theme).setTitle(title).setCustomTitle(heading);
    }

    /**
     * Must run after show, because the window decoration and buttons exist only then; absent
     * buttons are skipped.
     */
    void shown(AlertDialog dialog) {
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(panel(20));
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(ink);
        int[] buttons = {
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL
        };
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{mix(muted, card, .20), accent});
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(colors);
                button.setMinHeight(dp(48));
            }
        }
    }

    /**
     * Returns the 64-character lowercase hex of the SHA-256 of the UTF-8 bytes. Each byte maps to
     * two characters, high nibble first, e.g. 0xAB to "ab"; & 0xff undoes sign extension so the
     * shift never yields a negative or oversized index.
     */
    static String digest(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                hex[i * 2] = "0123456789abcdef".charAt((digest[i] & 0xff) >>> 4);
                hex[i * 2 + 1] = "0123456789abcdef".charAt(digest[i] & 0xf);
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected.
            throw new AssertionError(impossible);
        }
    }

    /** One-color stroked icons drawn on a 24x24 grid. */
    private static final class Icon extends Drawable {
        private final int type;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Strokes are 1.7 grid units wide, so they scale with the bounds, e.g. 46px bounds give
         * about 3.3px.
         */
        Icon(int type, int color) {
            this.type = type;
            paint.setColor(color);
            paint.setStrokeWidth(1.7f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            // Translates and scales the canvas so the 24x24 grid fills the bounds, and
            // save/restore keeps that transform from leaking into the rest of the button's
            // drawing.
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            // Type 1 is a rounded box with a wedge on its right; type 2 a circle with a diagonal
            // handle; type 3 a screen with a base line and an upward arrow; any other type a small
            // box with two prongs above and a line below.
            if (type == 1) {
                canvas.drawRoundRect(new RectF(3, 6, 15, 18), 2, 2, paint);
                canvas.drawLine(15, 10, 21, 7, paint);
                canvas.drawLine(21, 7, 21, 17, paint);
                canvas.drawLine(21, 17, 15, 14, paint);
            } else if (type == 2) {
                canvas.drawCircle(10, 10, 5.8f, paint);
                canvas.drawLine(14.5f, 14.5f, 20, 20, paint);
            } else if (type == 3) {
                canvas.drawRoundRect(new RectF(3, 4.5f, 21, 17.5f), 2, 2, paint);
                canvas.drawLine(8, 21, 16, 21, paint);
                canvas.drawLine(12, 8, 12, 14, paint);
                canvas.drawLine(9, 11, 12, 8, paint);
                canvas.drawLine(12, 8, 15, 11, paint);
            } else {
                canvas.drawRoundRect(new RectF(7, 8, 17, 16), 2, 2, paint);
                canvas.drawLine(9.5f, 5, 9.5f, 8, paint);
                canvas.drawLine(14.5f, 5, 14.5f, 8, paint);
                canvas.drawLine(12, 16, 12, 20, paint);
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        /**
         * Translucent because only the strokes are painted and the rest stays transparent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Account + storage namespace captured before a network callback can touch UI. */
    static final class Identity {
        final String user;
        final String storage;
        final String origin;
        final String accountOrigin;
        final String session;

        /**
         * A null user becomes "". storage stays empty for no user, the literal "unresolved", or a
         * null or empty origin; otherwise it hashes origin, accountOrigin and user joined by
         * newlines, and a null accountOrigin joins as "null".
         */
        Identity(Context context, NativeApiClient api) {
            String saved = NativeChatBackground.activeUserId(context);
            user = saved == null ? "" : saved;
            origin = api.chatAudioBase();
            accountOrigin = api.personaImportOrigin();
            session = api.personaImportSession();
            storage = user.isEmpty() || "unresolved".equals(user) || origin == null
                    || origin.isEmpty() ? "" : digest(origin + "\n" + accountOrigin + "\n" + user);
        }

        /**
         * An empty storage never counts as current, so a signed-out snapshot rejects every
         * callback. A non-empty storage implies a non-null origin, and Objects.equals accepts null
         * account origin and session values.
         */
        boolean current(Context context, NativeApiClient api) {
            return !storage.isEmpty() && user.equals(NativeChatBackground.activeUserId(context))
                    && origin.equals(api.chatAudioBase())
                    && Objects.equals(accountOrigin, api.personaImportOrigin())
                    && Objects.equals(session, api.personaImportSession());
        }
    }
}
